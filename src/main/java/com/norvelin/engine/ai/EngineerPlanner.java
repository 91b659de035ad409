/*
 * Picks one engineer action: either use the terrain ability to shift a wilderness cell it stands
 * on or beside toward the nearest enemy piece, or move the engineer closer to wilderness. The
 * constructor snapshots enemy memory, visible pieces and terrain. propose gates on a random draw,
 * plan filters targets and wilderness, and planOne hands each engineer to moveTerrain or approach.
 * The occupied set is built once from every visible piece, blocks move destinations and is passed
 * to path validation.
 */
package com.norvelin.engine.ai;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.random.PythonSeededRandom;
import com.norvelin.engine.rules.MovementRules;
import com.norvelin.engine.rules.UnitDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Plans engineer actions that shift wilderness terrain toward enemy pieces, or move engineers toward wilderness. */
public final class EngineerPlanner {
    private final int player;
    /**
     * Only read to exclude enemies remembered as flyers; pieces with no entry stay targetable.
     */
    private final Map<String, SnapshotAi.KnownEnemy> memory;
    private final List<SnapshotAi.VisiblePiece> pieces;
    private final Map<HexCell, String> terrain;
    /**
     * Holds the cells of all visible pieces, own and enemy, including the engineer's own cell.
     */
    private final Set<HexCell> occupied = new HashSet<>();

    EngineerPlanner(
            int player,
            Map<String, SnapshotAi.KnownEnemy> memory,
            List<SnapshotAi.VisiblePiece> pieces,
            Map<HexCell, String> terrain) {
        this.player = player;
        this.memory = Map.copyOf(memory);
        this.pieces = List.copyOf(pieces);
        // Insertion-ordered copy, so the terrain-wide scans in moveTerrain and approach visit
        // cells in the caller's map order, which decides ties.
        this.terrain = new LinkedHashMap<>(terrain);
        for (SnapshotAi.VisiblePiece piece : pieces) occupied.add(piece.cell());
    }

    public AiAction propose(
            List<SnapshotAi.VisiblePiece> own,
            PythonSeededRandom random,
            boolean continuingMove) {
        // A piece is actionable if it has a non-zero move, or if its kind defines an ability that
        // is still available.
        List<SnapshotAi.VisiblePiece> actionable = own.stream()
                .filter(piece -> (piece.move() != null && piece.move() != 0)
                        || (UnitDefinition.forKey(piece.kind()).ability() != null
                                && piece.abilityAvailable()))
                .toList();
        List<SnapshotAi.VisiblePiece> engineers = actionable.stream()
                .filter(piece -> "engineer".equals(piece.kind()))
                .toList();
        // Engineers act only when the random draw over the actionable count returns 0; otherwise
        // null is returned.
        if (engineers.isEmpty() || random.choiceIndex(Math.max(1, actionable.size())) != 0)
            return null;
        return plan(engineers, continuingMove);
    }

    AiAction plan(List<SnapshotAi.VisiblePiece> engineers, boolean continuingMove) {
        List<SnapshotAi.VisiblePiece> targets = pieces.stream()
                .filter(piece -> piece.owner() != player)
                .filter(piece -> {
                    SnapshotAi.KnownEnemy known = memory.get(piece.id());
                    return known == null || !"flyer".equals(known.kind());
                })
                .toList();
        List<HexCell> wilderness = terrain.entrySet().stream()
                .filter(entry -> "wilderness".equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .toList();
        if (targets.isEmpty() || wilderness.isEmpty()) return null;
        // Engineers are tried in list order and the first non-null action wins.
        for (SnapshotAi.VisiblePiece engineer : engineers) {
            AiAction candidate = planOne(engineer, targets, wilderness, continuingMove);
            if (candidate != null) return candidate;
        }
        return null;
    }

    private AiAction planOne(
            SnapshotAi.VisiblePiece engineer,
            List<SnapshotAi.VisiblePiece> targets,
            List<HexCell> wilderness,
            boolean continuingMove) {
        // Sources are wilderness cells at distance 0 or 1 from the engineer; with none, the
        // engineer walks toward wilderness instead.
        List<HexCell> movable = wilderness.stream()
                .filter(cell -> cell.equals(engineer.cell())
                        || BoardGeometry.distance(engineer.cell(), cell) == 1)
                .toList();
        return movable.isEmpty()
                ? approach(engineer, wilderness, continuingMove)
                : moveTerrain(engineer, movable, targets);
    }

    private AiAction moveTerrain(
            SnapshotAi.VisiblePiece engineer,
            List<HexCell> sources,
            List<SnapshotAi.VisiblePiece> targets) {
        HexCell bestSource = null;
        SnapshotAi.VisiblePiece bestTarget = null;
        int bestDistance = Integer.MAX_VALUE;
        // Strict less-than keeps the first pair found on ties, so source order and then target
        // order break them.
        for (HexCell source : sources) {
            for (SnapshotAi.VisiblePiece target : targets) {
                int distance = BoardGeometry.distance(source, target.cell());
                if (distance < bestDistance) {
                    bestSource = source;
                    bestTarget = target;
                    bestDistance = distance;
                }
            }
        }
        HexCell destination = null;
        int destinationDistance = Integer.MAX_VALUE;
        // The destination must be adjacent to the source and strictly closer to the target than
        // the source is. For example, a source 3 away with neighbours at 2, 3 and 4 picks the 2,
        // and if no neighbour is closer the result is null.
        for (HexCell cell : terrain.keySet()) {
            if (BoardGeometry.distance(bestSource, cell) != 1) continue;
            int distance = BoardGeometry.distance(cell, bestTarget.cell());
            if (distance < bestDistance && distance < destinationDistance) {
                destination = cell;
                destinationDistance = distance;
            }
        }
        return destination == null
                ? null
                : AiAction.engineerAbility(engineer.id(), destination, bestSource);
    }

    private AiAction approach(
            SnapshotAi.VisiblePiece engineer,
            List<HexCell> wilderness,
            boolean continuingMove) {
        // nearest needs a non-empty list, which plan guarantees by returning early when there is
        // no wilderness.
        int before = nearest(engineer.cell(), wilderness);
        List<Approach> candidates = new ArrayList<>();
        for (HexCell destination : terrain.keySet()) {
            if (occupied.contains(destination)) continue;
            int actorDistance = BoardGeometry.distance(engineer.cell(), destination);
            // A continuing move allows only single steps; a null move sets no range limit.
            if ((continuingMove && actorDistance != 1)
                    || (engineer.move() != null && actorDistance > engineer.move())) {
                continue;
            }
            int distance = nearest(destination, wilderness);
            // Only cells strictly closer to wilderness than the engineer's current cell qualify.
            if (distance < before) candidates.add(new Approach(distance, destination));
        }
        // Closest to wilderness comes first, with the cell's natural order as tie-break, so the
        // choice is deterministic.
        candidates.sort(Comparator.comparingInt(Approach::distance)
                .thenComparing(Approach::cell));
        for (Approach candidate : candidates) {
            try {
                // validatePath reports an illegal route by throwing IllegalArgumentException, so a
                // failing candidate is skipped and the next-best is tried; if all fail the method
                // returns null.
                MovementRules.validatePath(
                        "engineer",
                        engineer.cell(),
                        candidate.cell(),
                        terrain,
                        occupied,
                        terrain.keySet());
                return AiAction.move(engineer.id(), candidate.cell().q(), candidate.cell().r());
            } catch (IllegalArgumentException ignored) {
                continue;
            }
        }
        return null;
    }

    private static int nearest(HexCell cell, List<HexCell> goals) {
        return goals.stream().mapToInt(goal -> BoardGeometry.distance(cell, goal)).min().getAsInt();
    }

    private record Approach(int distance, HexCell cell) {}
}
