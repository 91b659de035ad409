/*
 * Enumerates the AI player's possible actions in priority order and yields only those whose routes
 * pass the movement rules. Each call to iterator builds a fresh list. It holds an optional
 * engineer action, ability proposals from AbilityCandidates for every own piece, and attack and
 * empty-cell moves scored through ActionScorer, MovementScorer and the CounterPolicy focus bonus.
 * The list is sorted and handed to LazyRoutes, which runs MovementRules.validatePath only on
 * candidates that carry a moving piece. fallbacks builds an unsorted, deduplicated list of plain
 * moves that goes through the same route filter.
 */
package com.norvelin.engine.ai;

import com.norvelin.engine.ai.CounterPolicy.Focus;
import com.norvelin.engine.ai.SnapshotAi.KnownEnemy;
import com.norvelin.engine.ai.SnapshotAi.VisiblePiece;
import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.rules.MovementRules;
import com.norvelin.engine.rules.UnitDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class ActionCandidates implements Iterable<AiAction> {
    private final int player;
    private final Map<String, KnownEnemy> memory;
    private final Focus focus;
    private final Map<String, List<HexCell>> positionHistory;
    private final List<VisiblePiece> pieces;
    private final List<VisiblePiece> own;
    private final Map<HexCell, String> terrain;
    private final Map<HexCell, VisiblePiece> occupied = new HashMap<>();
    /**
     * Cells of every visible piece of either owner, passed to path validation.
     */
    private final Set<HexCell> occupiedCells = new HashSet<>();
    /**
     * Ordinary movement avoids empty cells next to these remembered guardians.
     */
    private final List<HexCell> knownGuardians;
    private final MovementScorer movementScores;
    private final ActionScorer actionScores;
    /**
     * The kind of move being continued: "movement" limits moves to one step and restricts which
     * abilities are allowed, while "chariot" limits proposals to attacks.
     */
    private final String continuationKind;
    private final AiAction engineer;
    private final AbilityCandidates abilities;

    ActionCandidates(int player, Map<String, KnownEnemy> memory,
                     Map<String, List<HexCell>> positionHistory, Focus focus,
                     List<VisiblePiece> pieces, Map<HexCell, String> terrain,
                     MovementScorer movementScores, ActionScorer actionScores, String continuationKind,
                     List<VisiblePiece> own, AiAction engineer) {
        this.player = player;
        this.memory = Map.copyOf(memory);
        this.positionHistory = Map.copyOf(positionHistory);
        this.focus = focus;
        this.pieces = List.copyOf(pieces);
        // terrain and own are held by reference, unlike the copied collections, so changes the
        // caller makes to them show through.
        this.terrain = terrain;
        this.movementScores = movementScores;
        this.actionScores = actionScores;
        this.continuationKind = continuationKind;
        this.own = own;
        this.engineer = engineer;
        this.abilities = new AbilityCandidates(player, memory, focus, pieces,
            terrain, actionScores);
        for (VisiblePiece piece : pieces) {
            occupied.put(piece.cell(), piece);
            occupiedCells.add(piece.cell());
        }
        this.knownGuardians = memory.values().stream()
            .filter(enemy -> "guardian".equals(enemy.kind()))
            .map(KnownEnemy::cell).toList();
    }

    @Override public Iterator<AiAction> iterator() {
        // Candidates are built eagerly; their routes are checked lazily while iterating.
        List<Candidate> candidates = new ArrayList<>();
        // An engineer action, when given, enters at 110_000 and skips the path check.
        if (engineer != null) candidates.add(new Candidate(110_000, engineer, null));
        boolean continuingMove = "movement".equals(continuationKind);
        for (VisiblePiece actor : own) {
            for (AbilityCandidates.Scored ability : abilities.forActor(actor.id(), continuingMove)) {
                candidates.add(new Candidate(ability.score(), ability.action(), null));
            }
        }
        for (VisiblePiece actor : own) movementCandidates(actor, candidates);
        // Only the score comparison is reversed. Order is highest score first, then piece id, r
        // and q ascending, with a null coordinate sorting as -1, so equal scores come out in a
        // fixed order.
        candidates.sort(Comparator
            .comparingInt(Candidate::score).reversed()
            .thenComparing(candidate -> candidate.action().pieceId())
            .thenComparingInt(candidate -> candidate.action().r() == null ? -1 : candidate.action().r())
            .thenComparingInt(candidate -> candidate.action().q() == null ? -1 : candidate.action().q()));
        return new LazyRoutes(candidates);
    }

    /** Low-priority movement proposals for every own piece, without scoring. */
    Iterable<AiAction> fallbacks() {
        List<Candidate> candidates = new ArrayList<>();
        Set<AiAction> proposed = new LinkedHashSet<>();
        for (VisiblePiece actor : own) {
            fallbackMovementCandidates(actor, candidates, proposed);
        }
        // Each iteration gets a new iterator over the same prebuilt list, so the route checks run
        // again but the proposals are not rebuilt.
        return () -> new LazyRoutes(candidates);
    }

    private void fallbackMovementCandidates(VisiblePiece actor, List<Candidate> candidates,
                                            Set<AiAction> proposed) {
        // Runners may move even with a zero or missing move value, and a negative movement limit
        // means no distance cap.
        if ((actor.move() == null || actor.move() == 0) && !"runner".equals(actor.kind())) return;
        int limit = UnitDefinition.forKey(actor.kind()).movement();
        for (HexCell destination : terrain.keySet()) {
            int distance = BoardGeometry.distance(actor.cell(), destination);
            if (distance == 0 || ("movement".equals(continuationKind) && distance != 1)
                || (limit >= 0 && distance > limit)) continue;
            VisiblePiece target = occupied.get(destination);
            // Skips own cells, and any occupied cell for archers. A priest entering an enemy cell
            // yields both an ability against that piece and a plain move.
            if (target != null && (target.owner() == player || "archer".equals(actor.kind()))) continue;
            AiAction action = target != null && "priest".equals(actor.kind())
                ? new AiAction("ability", actor.id(), destination.q(), destination.r(),
                    target.id(), null, null)
                : AiAction.move(actor.id(), destination.q(), destination.r());
            addFallback(actor, action, candidates, proposed);
            if (target != null && "priest".equals(actor.kind())) {
                addFallback(actor, AiAction.move(actor.id(), destination.q(), destination.r()),
                    candidates, proposed);
            }
        }
    }

    private static void addFallback(VisiblePiece actor, AiAction action,
                                    List<Candidate> candidates, Set<AiAction> proposed) {
        if (proposed.add(action)) {
            // Integer.MIN_VALUE marks the lowest priority. The list is never sorted, so order
            // follows own pieces, then terrain iteration.
            candidates.add(new Candidate(Integer.MIN_VALUE, action, actor));
        }
    }

    private void movementCandidates(VisiblePiece actor, List<Candidate> candidates) {
        if ((actor.move() == null || actor.move() == 0) && !"runner".equals(actor.kind())) return;
        // Outside a continued movement, an actor next to a remembered guardian proposes nothing.
        // The actor's own cell passes the distance check but is then skipped as an own-occupied
        // cell.
        if (!"movement".equals(continuationKind) && nearKnownGuardian(actor.cell())) return;
        boolean guardianHold = actionScores.guardianShouldHold(actor.id());
        int limit = UnitDefinition.forKey(actor.kind()).movement();
        for (HexCell destination : terrain.keySet()) {
            int distance = BoardGeometry.distance(actor.cell(), destination);
            if (("movement".equals(continuationKind) && distance != 1) || (limit >= 0 && distance > limit)) continue;
            VisiblePiece target = occupied.get(destination);
            if (target != null && target.owner() == player) continue;
            if (target == null && nearKnownGuardian(destination)) continue;
            if ("chariot".equals(continuationKind) && target == null) continue;
            if (target != null) {
                attackCandidate(actor, target, destination, guardianHold, candidates);
            } else {
                emptyCellCandidate(actor, destination, guardianHold, candidates);
            }
        }
    }

    private void attackCandidate(VisiblePiece actor, VisiblePiece target,
                                 HexCell destination, boolean guardianHold,
                                 List<Candidate> candidates) {
        // Archers attack only through their ranged ability in AbilityCandidates.
        if ("archer".equals(actor.kind())) return;
        Integer attack = actionScores.attackScore(actor.id(), target.id(), 0);
        // A null attack score drops the move. When the actor holds, the target must also be
        // remembered.
        if ((guardianHold && (memory.get(target.id()) == null || attack == null))
            || attack == null) return;
        int score = attack + CounterPolicy.actionBonus(focus, actor, target.id(), null, memory);
        // Priests capture through an ability action that carries the target id.
        String kind = "priest".equals(actor.kind()) ? "ability" : "move";
        candidates.add(new Candidate(score, new AiAction(kind, actor.id(), destination.q(),
            destination.r(), target.id(), null, null), actor));
    }

    private void emptyCellCandidate(VisiblePiece actor, HexCell destination,
                                    boolean guardianHold, List<Candidate> candidates) {
        // While guardianShouldHold is true for this actor, only attacks are proposed.
        if (guardianHold) return;
        List<HexCell> recent = positionHistory.getOrDefault(actor.id(), List.of());
        // Only the last four recorded positions block a move: with history A, B, C, D, E, only B
        // to E are checked, so returning to A stays allowed.
        for (int i = Math.max(0, recent.size() - 4); i < recent.size(); i++) {
            if (recent.get(i).equals(destination)) return;
        }
        int score = movementScores.score(actor.kind(), actor.cell(), destination);
        score += CounterPolicy.actionBonus(focus, actor, null, destination, memory);
        int special = actionScores.specialMovementScore(actor.id(), destination);
        // Portal pieces move only to cells where the special movement score is positive.
        if ("portal".equals(actor.kind()) && special <= 0) return;
        score += special;
        candidates.add(new Candidate(score, AiAction.move(actor.id(),
            destination.q(), destination.r()), actor));
    }

    /**
     * Only distance exactly 1 counts, so the guardian's own cell does not.
     */
    private boolean nearKnownGuardian(HexCell cell) {
        return knownGuardians.stream().anyMatch(guardian ->
            BoardGeometry.distance(cell, guardian) == 1);
    }

    private record Candidate(int score, AiAction action, VisiblePiece pathActor) {}

    /**
     * Keeps one validated action in next, so repeated hasNext calls do not skip it, and cursor
     * only moves forward.
     */
    private final class LazyRoutes implements Iterator<AiAction> {
        private final List<Candidate> candidates;
        private int cursor;
        private AiAction next;

        private LazyRoutes(List<Candidate> candidates) {
            this.candidates = candidates;
        }

        @Override public boolean hasNext() {
            if (next != null) return true;
            while (cursor < candidates.size()) {
                Candidate candidate = candidates.get(cursor++);
                // Ability and engineer candidates have no path actor and are yielded without a
                // route check.
                if (candidate.pathActor() != null) {
                    try {
                        MovementRules.validatePath(candidate.pathActor().kind(),
                            candidate.pathActor().cell(),
                            new HexCell(candidate.action().q(), candidate.action().r()),
                            terrain, occupiedCells, terrain.keySet());
                    } catch (IllegalArgumentException impossibleRoute) {
                        continue; // Skip candidates whose route is not valid.
                    }
                }
                next = candidate.action();
                return true;
            }
            return false;
        }

        @Override public AiAction next() {
            if (!hasNext()) throw new NoSuchElementException();
            AiAction action = next;
            next = null;
            return action;
        }
    }
}
