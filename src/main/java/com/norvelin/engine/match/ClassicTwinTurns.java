/*
 * Tracks how many actions each Twin has used in the current shared turn and whether a Road bonus
 * has been granted, and decides which Twin acts next. finish and skip charge an action to the
 * acting Twin and may switch on the Road bonus when that Twin stands on a road. They then ask next
 * for the following Twin. next auto-skips Twins with no legal move and reports a Guardian block in
 * place of a continuation. The counts and the road flag persist across calls until clear resets
 * them.
 */
package com.norvelin.engine.match;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Tracks the Twins' shared turn and their Road bonus. */
final class ClassicTwinTurns {
    /**
     * Actions used per Twin id in this shared turn; a Twin may act while its count is below 1, or
     * below 2 once roadActive is set.
     */
    private final Map<String, Integer> actions = new HashMap<>();
    /**
     * Shared by every Twin; once set, it stays set until clear.
     */
    private boolean roadActive;

    Decision finish(
            ClassicMatch match,
            int player,
            ClassicPiece active,
            long now
    ) {
        // The action is charged before the Road check, so a first action that ends on a road
        // leaves the count at 1.
        actions.merge(active.id(), 1, Integer::sum);
        String notice = activateRoad(match, active)
                ? " The Road grants both Twins one extra action." : "";
        // Example: the first action ends on a road, so the count is 1 and roadActive is true, and
        // the same Twin continues with a "road" continuation.
        if (roadActive && actions.get(active.id()) < 2) {
            // Entering a Road after movement queues this same unit's bonus.
            return new Decision(active.id(), "road", notice);
        }
        // Otherwise no Twin is preferred, and the Road notice comes before the text from next.
        Decision next = next(match, player, null, now);
        return new Decision(
                next.nextId(),
                next.kind(),
                notice + next.text(),
                next.guardianId()
        );
    }

    /** Skipping uses up the Twin's action; skipping the Twin continuation forfeits a Road bonus. */
    Decision skip(
            ClassicMatch match,
            int player,
            ClassicPiece active,
            String kind,
            long now
    ) {
        // The skipping Twin's cell can still switch on the Road bonus before its action is
        // charged.
        boolean roadJustActivated = activateRoad(match, active);
        int allowed = roadActive ? 2 : 1;
        // Skipping the twins continuation while the road is active sets the count to the full
        // limit of 2, so both the normal action and the bonus are spent.
        if (kind.equals("twins") && roadActive) {
            actions.put(active.id(), allowed); // Forfeit the added action.
        } else {
            // Any other skip charges one action, capped at the limit so the count never goes above
            // it.
            actions.put(
                    active.id(),
                    Math.min(actions.getOrDefault(active.id(), 0) + 1, allowed)
            );
        }
        // When this skip just switched on the road, the same Twin is preferred so it gets the
        // first chance at the bonus.
        Decision next = next(
                match,
                player,
                roadJustActivated ? active.id() : null,
                now
        );
        return new Decision(
                next.nextId(),
                next.kind(),
                (roadJustActivated
                        ? " The Road grants both Twins one extra action." : "")
                        + next.text(),
                next.guardianId()
        );
    }

    void clear() {
        actions.clear();
        roadActive = false;
    }

    private Decision next(
            ClassicMatch match,
            int player,
            String preferred,
            long now
    ) {
        String extra = "";
        // Each pass either returns or sets one Twin's count to the limit, removing it from the
        // list, so the loop ends; auto-skip text builds up in extra.
        while (true) {
            int allowed = roadActive ? 2 : 1;
            List<ClassicPiece> remaining = new ArrayList<>();
            // Candidates are the player's Twins still under the limit, kept in match.pieces()
            // order.
            for (ClassicPiece piece : match.pieces()) {
                if (piece.owner() == player
                        && piece.kind().equals("twins")
                        && actions.getOrDefault(piece.id(), 0) < allowed) {
                    remaining.add(piece);
                }
            }
            if (preferred != null) {
                String selected = preferred;
                // The sort is stable and false sorts before true, so the preferred Twin moves to
                // the front and the rest keep their order.
                remaining.sort(Comparator.comparing(
                        piece -> !piece.id().equals(selected)
                ));
            }
            if (remaining.isEmpty()) {
                return new Decision(null, null, extra);
            }
            ClassicPiece candidate = remaining.get(0);
            ClassicPiece guardian =
                    match.guardianState().blocker(match, candidate, now);
            // A Guardian block returns the candidate with a null kind and the Guardian's id,
            // without charging an action.
            if (guardian != null) {
                return new Decision(candidate.id(), null, extra, guardian.id());
            }
            if (ClassicTurnQueries.hasLegalMove(match, candidate)) {
                // A Twin that has already acted can only be taking its Road bonus.
                boolean road = actions.getOrDefault(candidate.id(), 0) > 0;
                return new Decision(
                        candidate.id(),
                        road ? "road" : "twins",
                        extra + (road
                                ? " The other Twin may now take its Road bonus."
                                : " The other Twin may now act.")
                );
            }
            // A Twin with no legal destination cannot trap the shared turn.
            if (activateRoad(match, candidate)) {
                extra += " The Road grants both Twins one extra action.";
            }
            actions.put(candidate.id(), roadActive ? 2 : 1);
            extra += " The other Twin cannot move, so its action was skipped.";
            // The preference applies only to the first pass.
            preferred = null;
        }
    }

    private boolean activateRoad(ClassicMatch match, ClassicPiece active) {
        // The Road turns on at most once per shared turn; true only on the call that turns it on,
        // which drives the notice text.
        if (!roadActive && match.terrain().get(active.position())
                .equals("road")) {
            roadActive = true;
            return true;
        }
        return false;
    }

    /** Which Twin acts next, with which continuation, and the text to append. */
    record Decision(
            String nextId,
            String kind,
            String text,
            String guardianId
    ) {
        /**
         * Shorthand for a decision with no Guardian block.
         */
        Decision(String nextId, String kind, String text) {
            this(nextId, kind, text, null);
        }
    }
}
