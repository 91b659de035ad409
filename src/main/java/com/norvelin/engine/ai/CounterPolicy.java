/*
 * Chooses a focus, a pairing of one own piece with a remembered enemy it can beat, and turns it
 * into large bonuses for that piece's actions. Callers pass the previous focus back into choose,
 * which keeps it while it is still valid and otherwise builds a new one from every valid pair.
 * actionBonus then rewards the focused piece for attacking its target or closing distance to it.
 * Both rely on canCounter and on the remembered cells in memory.
 */
package com.norvelin.engine.ai;

import com.norvelin.engine.ai.SnapshotAi.KnownEnemy;
import com.norvelin.engine.ai.SnapshotAi.VisiblePiece;
import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CounterPolicy {
    /**
     * Kinds that are never chosen as the countering piece.
     */
    private static final Set<String> NON_COUNTERS = Set.of("flag", "wheat", "portal", "engineer", "bomb");

    private CounterPolicy() {
    }

    static Focus choose(Map<String, KnownEnemy> memory, List<VisiblePiece> own, Focus previous) {
        Map<String, VisiblePiece> ownById = new HashMap<>();
        for (VisiblePiece actor : own) ownById.put(actor.id(), actor);
        // The previous pairing survives only while its target is still remembered, its piece is
        // still listed, and the piece can still counter.
        if (previous != null && memory.containsKey(previous.targetId()) && ownById.containsKey(previous.pieceId())
                && canCounter(ownById.get(previous.pieceId()), memory.get(previous.targetId()), memory)) {
            return previous;
        }
        List<Choice> choices = new ArrayList<>();
        for (Map.Entry<String, KnownEnemy> entry : memory.entrySet()) {
            for (VisiblePiece actor : own) {
                if (!canCounter(actor, entry.getValue(), memory)) continue;
                // The rank is negated so that taking the minimum prefers the highest rank, a null
                // rank counting as 0; ties then fall to target id and piece id, so the result does
                // not depend on map order. No valid pair yields null.
                choices.add(new Choice(BoardGeometry.distance(actor.cell(), entry.getValue().cell()),
                        -(entry.getValue().rank() == null ? 0 : entry.getValue().rank()), entry.getKey(), actor.id()));
            }
        }
        // Closest pair first, then the highest-ranked target.
        return choices.stream().min(Comparator.comparingInt(Choice::distance)
                        .thenComparingInt(Choice::negativeRank).thenComparing(Choice::targetId)
                        .thenComparing(Choice::pieceId))
                .map(choice -> new Focus(choice.targetId(), choice.pieceId())).orElse(null);
    }

    static int actionBonus(Focus focus, VisiblePiece actor, String targetId, HexCell destination,
                           Map<String, KnownEnemy> memory) {
        // Only the focused piece receives a bonus.
        if (focus == null || !actor.id().equals(focus.pieceId())) return 0;
        // An attack scores 50,000 only when aimed at the focus target; any other attack scores 0.
        if (targetId != null) return targetId.equals(focus.targetId()) ? 50_000 : 0;
        KnownEnemy target = memory.get(focus.targetId());
        if (target == null || destination == null) return 0;
        int before = BoardGeometry.distance(actor.cell(), target.cell());
        int after = BoardGeometry.distance(destination, target.cell());
        // Closing from 5 to 3 gives 90,000 + 2 × 1,000 − 3 = 91,997; moves that do not get closer
        // score 0.
        return after < before ? 90_000 + (before - after) * 1_000 - after : 0;
    }

    private static boolean canCounter(VisiblePiece actor, KnownEnemy target, Map<String, KnownEnemy> memory) {
        String kind = actor.kind();
        if (NON_COUNTERS.contains(kind)) return false;
        // Bombs, and flags next to a remembered bomb, can be countered only by miners.
        if ("bomb".equals(target.kind())) return "miner".equals(kind);
        if ("flag".equals(target.kind()) && memory.values().stream().anyMatch(item -> "bomb".equals(item.kind())
                && BoardGeometry.distance(item.cell(), target.cell()) == 1)) return "miner".equals(kind);
        Integer targetRank = target.rank();
        if (targetRank == null) return false;
        int rank = actor.effectiveRank() == null || actor.effectiveRank() == 0 ? (actor.rank() == null ? 0 : actor.rank()) : actor.effectiveRank();
        // An archer needs its ability available and reaches three ranks up: rank 4 can counter
        // rank 7.
        if ("archer".equals(kind)) return actor.abilityAvailable() && rank + 3 >= targetRank;
        if ("spy".equals(kind)) return targetRank == memory.values().stream().filter(item -> item.rank() != null).mapToInt(KnownEnemy::rank).max().orElse(-1);
        // Other pieces need a null or positive move value and a rank at least equal to the
        // target's.
        return (actor.move() == null || actor.move() > 0) && rank >= targetRank;
    }

    public record Focus(String targetId, String pieceId) {
    }

    private record Choice(int distance, int negativeRank, String targetId, String pieceId) {
    }
}
