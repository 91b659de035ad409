/*
 * Scores candidate AI actions for one player from a snapshot of visible pieces and remembered
 * enemy identities. The constructor copies the memory and piece list and indexes the pieces by id.
 * Every public method resolves ids through own or enemy, which throw IllegalArgumentException when
 * the id is absent or belongs to the wrong side. attackScore returns null for an attack to refuse
 * and a large number otherwise, specialMovementScore scores a destination by piece kind,
 * enemyValue prices a target, and guardianShouldHold says whether a guardian must stay put.
 */
package com.norvelin.engine.ai;

import com.norvelin.engine.ai.SnapshotAi.KnownEnemy;
import com.norvelin.engine.ai.SnapshotAi.VisiblePiece;
import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.rules.UnitDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ActionScorer {
    private final int player;
    /**
     * Remembered enemy identities keyed by piece id; a visible enemy with no entry is treated as
     * unidentified.
     */
    private final Map<String, KnownEnemy> memory;
    private final List<VisiblePiece> pieces;
    private final int playerRound;
    /**
     * Built from the constructor's list, so a repeated id keeps the last piece.
     */
    private final Map<String, VisiblePiece> byId = new HashMap<>();

    ActionScorer(int player, Map<String, KnownEnemy> memory, List<VisiblePiece> pieces, int playerRound) {
        this.player = player;
        this.memory = Map.copyOf(memory);
        this.pieces = List.copyOf(pieces);
        this.playerRound = playerRound;
        for (VisiblePiece piece : pieces) byId.put(piece.id(), piece);
    }

    /**
     * Checks run in a fixed order and the first match wins, so a known flag (100,000) beats a
     * miner-on-bomb hit (95,000), a spy strike (90,000) and ordinary attacks (60,000 and up); null
     * means do not attack.
     */
    public Integer attackScore(String actorId, String targetId, int rankBonus) {
        VisiblePiece actor = own(actorId);
        VisiblePiece target = enemy(targetId);
        KnownEnemy known = memory.get(target.id());
        // Unidentified targets are refused only by rank-1 actors, with a null rank counting as 0.
        if (known == null) return rank(actor.rank()) == 1 ? null : 50_000;
        if ("flag".equals(known.kind())) return 100_000;
        if ("bomb".equals(known.kind())) return "miner".equals(actor.kind()) ? 95_000 : null;
        Integer targetRank = known.rank();
        int actorRank = effectiveRank(actor) + rankBonus;
        // The spy rule runs before the rank check, so a spy may attack a stronger piece when its
        // rank equals the highest rank anywhere in memory.
        if ("spy".equals(actor.kind()) && targetRank != null && targetRank
                == memory.values().stream().filter(item -> item.rank() != null).mapToInt(KnownEnemy::rank).max().orElse(-1)) return 90_000;
        if (targetRank != null && targetRank > actorRank) return null;
        // A higher margin scores more: actor rank 5 with bonus 1 against rank 3 gives 60,000 + 3 ×
        // 100 = 60,300. Equal ranks and unknown ranks give 60,000.
        return 60_000 + (targetRank == null ? 0 : actorRank - targetRank) * 100;
    }

    /**
     * True only for a guardian with an adjacent enemy that is unidentified or outranks it, null
     * ranks counting as 0.
     */
    public boolean guardianShouldHold(String actorId) {
        VisiblePiece actor = own(actorId);
        if (!"guardian".equals(actor.kind())) return false;
        for (VisiblePiece target : pieces) if (target.owner() != player && BoardGeometry.distance(actor.cell(), target.cell()) == 1) {
            KnownEnemy known = memory.get(target.id());
            if (known == null || rank(known.rank()) > rank(actor.rank())) return true;
        }
        return false;
    }

    public int enemyValue(String targetId) {
        VisiblePiece target = enemy(targetId);
        KnownEnemy known = memory.get(targetId);
        // The remembered kind is preferred over the kind on the visible piece.
        String kind = known == null ? target.kind() : known.kind();
        if ("flag".equals(kind)) return 3;
        UnitDefinition definition = UnitDefinition.all().get(kind);
        // Flags are worth 3, kinds missing from UnitDefinition are worth 1, and all others are
        // worth their cost.
        return definition == null ? 1 : definition.cost();
    }

    /**
     * Rules are tried in order and the first that fires returns; a guardian or wizard that earns
     * nothing falls through to the rank-1 and portal checks.
     */
    public int specialMovementScore(String actorId, HexCell destination) {
        VisiblePiece actor = own(actorId);
        if ("guardian".equals(actor.kind())) for (VisiblePiece target : pieces) {
            if (target.owner() == player) continue;
            KnownEnemy known = memory.get(target.id());
            // Ending next to an unidentified enemy or one of rank 4 or more earns 70,000.
            if ((known == null || rank(known.rank()) >= 4) && BoardGeometry.distance(destination, target.cell()) == 1) return 70_000;
        }
        // Fires on rounds divisible by 4, round 0 included; moving so that coverage grows from 2
        // to 5 gives 35,000 + 3 × 1,000 = 38,000.
        if ("wizard".equals(actor.kind()) && playerRound % 4 == 0) {
            int before = wizardCoverage(actor.cell()), after = wizardCoverage(destination);
            if (after > before) return 35_000 + (after - before) * 1_000;
        }
        // Rank-1 pieces are rewarded for stepping away from an adjacent enemy.
        if (rank(actor.rank()) == 1) {
            int before = nearestEnemy(actor.cell()), after = nearestEnemy(destination);
            if (before == 1 && after > before) return 30_000;
        }
        if ("portal".equals(actor.kind())) return portalPositionScore(actor, destination);
        return 0;
    }

    private int wizardCoverage(HexCell position) {
        int count = 0;
        // Counts own pieces of rank 2 or more within circular range of the position.
        for (VisiblePiece piece : pieces) if (piece.owner() == player && piece.rank() != null && piece.rank() >= 2
                && BoardGeometry.inCircularRange(position, piece.cell())) count++;
        return count;
    }

    // Rewards a portal standing next to a friend that is farther from the enemy than the closest other portal.
    private int portalPositionScore(VisiblePiece actor, HexCell destination) {
        List<VisiblePiece> receivers = pieces.stream().filter(piece -> piece.owner() == player && "portal".equals(piece.kind()) && !piece.id().equals(actor.id())).toList();
        List<VisiblePiece> friends = pieces.stream().filter(piece -> piece.owner() == player && !piece.id().equals(actor.id()) && !List.of("portal", "wheat", "flag", "bomb").contains(piece.kind())).toList();
        // Without an enemy nearestEnemy yields Integer.MAX_VALUE, and adding 1 below would
        // overflow to a negative value; a non-empty receiver list also keeps getAsInt from
        // throwing.
        if (receivers.isEmpty() || friends.isEmpty() || noEnemies()) return 0;
        int receiverDistance = receivers.stream().mapToInt(receiver -> nearestEnemy(receiver.cell())).min().getAsInt();
        // If the closest other portal is 2 steps from an enemy, the friend must be at least 4
        // steps away.
        for (VisiblePiece friend : friends) if (BoardGeometry.distance(destination, friend.cell()) == 1 && nearestEnemy(friend.cell()) > receiverDistance + 1) return 8_000;
        return 0;
    }

    private int nearestEnemy(HexCell cell) {
        // Returns Integer.MAX_VALUE when no enemy is visible.
        return pieces.stream().filter(piece -> piece.owner() != player).mapToInt(piece -> BoardGeometry.distance(cell, piece.cell())).min().orElse(Integer.MAX_VALUE);
    }

    private boolean noEnemies() {
        return pieces.stream().noneMatch(piece -> piece.owner() != player);
    }

    private VisiblePiece own(String id) {
        VisiblePiece piece = byId.get(id);
        if (piece == null || piece.owner() != player) throw new IllegalArgumentException("AI actor not found.");
        return piece;
    }

    private VisiblePiece enemy(String id) {
        VisiblePiece piece = byId.get(id);
        if (piece == null || piece.owner() == player) throw new IllegalArgumentException("AI enemy not found.");
        return piece;
    }

    private static int effectiveRank(VisiblePiece actor) {
        // A null or zero effective rank falls back to the base rank.
        return actor.effectiveRank() == null || actor.effectiveRank() == 0 ? rank(actor.rank()) : actor.effectiveRank();
    }

    private static int rank(Integer value) {
        return value == null ? 0 : value;
    }
}
