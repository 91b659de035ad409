/*
 * Lets the players of a timed match pause it by agreement. Any active human player may act.
 * "approve" both opens a request and adds an approval, and the clock pauses once every human
 * player who has not been eliminated has approved. "cancel" is allowed only for the requester, and
 * "resume" lets any one eligible player unpause at once. requestedBy and approvals persist between
 * calls, and snapshot exposes them for display.
 */
package com.norvelin.engine.match;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClassicPause {
    private boolean paused;
    /**
     * Null means there is no open request.
     */
    private Integer requestedBy;
    private final Set<Integer> approvals = new HashSet<>();

    boolean paused() { return paused; }

    void action(
            ClassicMatch match, int playerIndex, String action, long monotonicNowMs
    ) {
        if (!match.timed()) {
            throw new IllegalArgumentException(
                    "Pause is available only in timed matches."
            );
        }
        if (!match.status().equals("active")
                || playerIndex < 0
                || playerIndex >= match.players().size()
                || match.lifecycle().isEliminated(playerIndex)
                || match.players().get(playerIndex).ai()) {
            throw new IllegalArgumentException(
                    "Only an active human player can control pausing."
            );
        }
        // Resuming needs no agreement; any eligible player may do it.
        if ("resume".equals(action)) {
            if (!paused) {
                throw new IllegalArgumentException("This match is not paused.");
            }
            paused = false;
            resetRequest();
            match.clock().resume(monotonicNowMs);
            match.setLastAction(
                    match.players().get(playerIndex).name()
                            + " resumed the match."
            );
            match.advanceRevision();
            return;
        }
        // While the match is paused, resume is the only accepted action.
        if (paused) {
            throw new IllegalArgumentException(
                    "Resume the match before requesting another pause."
            );
        }
        if ("cancel".equals(action)) {
            if (!Integer.valueOf(playerIndex).equals(requestedBy)) {
                throw new IllegalArgumentException(
                        "Only the requesting player can cancel this pause request."
                );
            }
            resetRequest();
            match.setLastAction(
                    match.players().get(playerIndex).name()
                            + " cancelled the pause request."
            );
            match.advanceRevision();
            return;
        }
        if (!"approve".equals(action)) {
            throw new IllegalArgumentException("Choose a valid pause action.");
        }
        // Approving is rejected while any interaction, including a movement continuation, is still
        // in progress.
        if (match.hasPendingReveal()
                || match.cityPenalties().active()
                || match.wheatPlacements().pending()
                || match.purchaseActions().active()
                || match.continuationPiece() != null) {
            throw new IllegalArgumentException(
                    "Finish the current action before requesting a pause."
            );
        }
        // Status is checked again after the clock sync, so a match that is no longer active is not
        // paused.
        match.syncClock(monotonicNowMs);
        if (!match.status().equals("active")) {
            throw new IllegalArgumentException("The match is not active.");
        }
        // The first approver becomes the requester.
        if (requestedBy == null) requestedBy = playerIndex;
        approvals.add(playerIndex);
        Set<Integer> required = requiredPlayers(match);
        if (approvals.containsAll(required)) {
            paused = true;
            match.clock().pause();
            match.setLastAction(
                    match.players().get(playerIndex).name()
                            + " completed the pause agreement."
            );
        } else {
            // Example: with three required humans and two approvals, the message reads "waiting
            // for 1 more player".
            int remaining = (int) required.stream().filter(player -> !approvals.contains(player)).count();
            match.setLastAction(
                    match.players().get(playerIndex).name()
                            + " approved pausing; waiting for " + remaining
                            + " more player" + (remaining == 1 ? "" : "s") + "."
            );
        }
        match.advanceRevision();
    }

    /**
     * Elimination drops any open request and its approvals but leaves an existing pause in place.
     */
    void playerEliminated() {
        if (requestedBy != null) {
            resetRequest();
        }
    }
    Map<String, Object> snapshot(ClassicMatch match) {
        var required = requiredPlayers(match);
        List<Integer> sortedRequired = new ArrayList<>(required);
        sortedRequired.sort(Comparator.naturalOrder());
        return ClassicProjection.map(
                "requestedBy",
                requestedBy,
                "approvals",
                approvals.stream().filter(required::contains).sorted().toList(),
                "requiredPlayers",
                sortedRequired
        );
    }

    /**
     * Recomputed on each call, so eliminations change who must approve.
     */
    private Set<Integer> requiredPlayers(ClassicMatch match) {
        Set<Integer> required = new HashSet<>();
        for (int i = 0; i < match.players().size(); ++i) {
            if (!match.lifecycle().isEliminated(i)
                    && !match.players().get(i).ai()) {
                required.add(i);
            }
        }
        return required;
    }

    private void resetRequest() {
        requestedBy = null;
        approvals.clear();
    }

}
