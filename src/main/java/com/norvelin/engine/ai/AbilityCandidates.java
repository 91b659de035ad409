/*
 * Proposes scored ability actions for one of the AI player's pieces, using a snapshot of visible
 * pieces, remembered enemies and terrain. The constructor builds an id index and a cell index
 * once. forActor then applies the checks that every kind shares and dispatches on the piece kind
 * to a rule for bombs, miners, portals, or scout and archer targeting. Each rule returns zero or
 * more Scored entries in fixed score bands, with enemy values and attack scores taken from the
 * supplied ActionScorer.
 */
package com.norvelin.engine.ai;

import static com.norvelin.engine.geometry.BoardGeometry.distance;

import com.norvelin.engine.ai.CounterPolicy.Focus;
import com.norvelin.engine.ai.SnapshotAi.KnownEnemy;
import com.norvelin.engine.ai.SnapshotAi.VisiblePiece;
import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AbilityCandidates {
    /**
     * Piece kinds a portal never sends through to another portal.
     */
    private static final Set<String> PORTAL_EXCLUSIONS = Set.of("portal", "wheat", "flag", "bomb");

    private final int player;
    private final Map<String, KnownEnemy> memory;
    private final Focus focus;
    private final List<VisiblePiece> pieces;
    private final Map<String, VisiblePiece> byId = new HashMap<>();
    private final Map<HexCell, VisiblePiece> occupied = new HashMap<>();
    private final Map<HexCell, String> terrain;
    private final ActionScorer scores;

    AbilityCandidates(int player, Map<String, KnownEnemy> memory, Focus focus,
                      List<VisiblePiece> pieces, Map<HexCell, String> terrain,
                      ActionScorer scores) {
        this.player = player;
        this.memory = Map.copyOf(memory);
        this.focus = focus;
        this.pieces = List.copyOf(pieces);
        // This copy keeps insertion order, so cell iteration follows the caller's terrain order,
        // and that order decides which portal destination wins a tie.
        this.terrain = new LinkedHashMap<>(terrain);
        this.scores = scores;
        for (VisiblePiece piece : pieces) {
            byId.put(piece.id(), piece);
            occupied.put(piece.cell(), piece);
        }
    }

    /**
     * Throws for an id that is missing or belongs to another player. During a continuing move only
     * scouts, portals and engineers pass the gate, and engineers reach the default branch, so they
     * get an empty list. An actor standing in forest proposes nothing.
     */
    public List<Scored> forActor(String actorId, boolean continuingMove) {
        VisiblePiece actor = byId.get(actorId);
        if (actor == null || actor.owner() != player) {
            throw new IllegalArgumentException("AI actor not found.");
        }
        if (!actor.abilityAvailable()
            || (continuingMove && !Set.of("scout", "portal", "engineer").contains(actor.kind()))
            || "forest".equals(terrain.get(actor.cell()))) return List.of();
        return switch (actor.kind()) {
            case "bomb" -> bomb(actor);
            case "miner" -> miner(actor);
            case "portal" -> portal(actor);
            case "scout", "archer" -> targeted(actor);
            default -> List.of();
        };
    }

    /**
     * Proposes detonation when the adjacent pieces outside forest are all enemies whose enemyValue
     * sum reaches 2. For example, enemies worth 1 and 3 give 120_004. A friendly neighbour cancels
     * the proposal, but a friendly in forest is skipped before the owner check and does not.
     */
    private List<Scored> bomb(VisiblePiece actor) {
        int value = 0;
        for (VisiblePiece piece : pieces) {
            if (piece.id().equals(actor.id()) || distance(actor.cell(), piece.cell()) != 1
                || "forest".equals(terrain.get(piece.cell()))) continue;
            if (piece.owner() == player) return List.of();
            value += scores.enemyValue(piece.id());
        }
        return value < 2 ? List.of()
            : List.of(new Scored(120_000 + value, AiAction.ability(actor.id())));
    }

    private List<Scored> miner(VisiblePiece actor) {
        int enemies = 0;
        // A missing or zero rank counts as 3.
        int rank = actor.rank() == null || actor.rank() == 0 ? 3 : actor.rank();
        boolean threatened = false;
        for (VisiblePiece piece : pieces) {
            if (piece.id().equals(actor.id()) || distance(actor.cell(), piece.cell()) != 1) {
                continue;
            }
            if (piece.owner() == player) return List.of();
            enemies++;
            KnownEnemy known = memory.get(piece.id());
            // An unremembered neighbour threatens, and so does one remembered with a higher rank.
            // A remembered neighbour with no rank does not.
            if (known == null || (known.rank() != null && known.rank() > rank)) {
                threatened = true;
            }
        }
        if (enemies < 2 || !threatened) return List.of();
        // Produces one candidate per own bomb outside forest, sorted by id so the output order is
        // stable.
        return pieces.stream()
            .filter(piece -> piece.owner() == player
                && "bomb".equals(piece.kind())
                && !"forest".equals(terrain.get(piece.cell())))
            .sorted(Comparator.comparing(VisiblePiece::id))
            .map(piece -> new Scored(125_000,
                AiAction.ability(actor.id(), piece.id())))
            .toList();
    }

    /**
     * Targets enemies outside forest within circular range. An unremembered target scores 130_000.
     * For an archer, a remembered target scores attack plus 5_000 plus the focus bonus, and is
     * dropped when the attack score is null. Scouts only ever target unremembered pieces.
     */
    private List<Scored> targeted(VisiblePiece actor) {
        boolean archer = "archer".equals(actor.kind());
        List<Scored> result = new ArrayList<>();
        for (VisiblePiece target : pieces) {
            if (target.owner() == player || "forest".equals(terrain.get(target.cell()))
                || !BoardGeometry.inCircularRange(actor.cell(), target.cell())) continue;
            boolean unknown = !memory.containsKey(target.id());
            Integer attack = archer ? scores.attackScore(actor.id(), target.id(), 3) : 70_000;
            if ((archer && attack == null) || (!archer && !unknown)) continue;
            int score = unknown ? 130_000
                : attack + 5_000 + CounterPolicy.actionBonus(
                    focus, actor, target.id(), null, memory);
            result.add(new Scored(score, AiAction.ability(actor.id(),
                target.id(), target.cell().q(), target.cell().r())));
        }
        return result;
    }

    private List<Scored> portal(VisiblePiece actor) {
        List<VisiblePiece> receivers = pieces.stream()
            .filter(piece -> piece.owner() == player
                && "portal".equals(piece.kind())
                && !piece.id().equals(actor.id())).toList();
        List<VisiblePiece> enemies = pieces.stream().filter(piece -> piece.owner() != player).toList();
        if (receivers.isEmpty() || enemies.isEmpty()) return List.of();
        List<HexCell> destinations = new ArrayList<>();
        // A cell next to two receivers is listed twice, which does not change the minimum.
        for (VisiblePiece receiver : receivers) for (HexCell cell : terrain.keySet()) {
            if (distance(receiver.cell(), cell) == 1 && !occupied.containsKey(cell)
                && !Set.of("forest", "wilderness").contains(terrain.get(cell))) destinations.add(cell);
        }
        if (destinations.isEmpty()) return List.of();
        // Every proposal shares the free cell closest to an enemy. On a tie, the first cell found
        // wins.
        HexCell destination = destinations.stream().min(Comparator.comparingInt(
            cell -> nearestEnemy(cell, enemies))).orElseThrow();
        int after = nearestEnemy(destination, enemies);
        List<Scored> result = new ArrayList<>();
        for (VisiblePiece target : pieces) {
            if (target.owner() != player || target.id().equals(actor.id())
                || PORTAL_EXCLUSIONS.contains(target.kind())
                || distance(actor.cell(), target.cell()) != 1) continue;
            int direct = nearestEnemy(target.cell(), enemies);
            // Requires a gain of at least two steps: direct 3 with after 2 is skipped, while
            // direct 5 with after 2 scores 10_000 + 3 * 500 = 11_500.
            if (after + 1 >= direct) continue;
            result.add(new Scored(10_000 + (direct - after) * 500,
                AiAction.ability(actor.id(), target.id(), destination.q(), destination.r())));
        }
        return result;
    }

    /**
     * portal rejects an empty enemy list first, because getAsInt would throw on it.
     */
    private static int nearestEnemy(HexCell cell, List<VisiblePiece> enemies) {
        return enemies.stream().mapToInt(enemy ->
            distance(cell, enemy.cell())).min().getAsInt();
    }

    public record Scored(int score, AiAction action) {}
}
