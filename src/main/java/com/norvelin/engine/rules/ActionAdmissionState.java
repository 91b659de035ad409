/*
 * Holds the match snapshot that ActionAdmissionRules checks, and rejects inconsistent snapshots at
 * construction.
 */
package com.norvelin.engine.rules;

import java.util.Collections;
import java.util.Set;

public record ActionAdmissionState(
        String status,
        boolean paused,
        boolean timedRevealPending,
        boolean cityPenaltyPending,
        int wheatPlacementsPending,
        boolean purchasePlacementPending,
        boolean forestMixPending,
        boolean concurrent,
        int turn,
        Set<Integer> activePlayers,
        Set<Integer> eliminatedPlayers,
        Set<Integer> completedPlayers,
        Integer actionPlayer,
        Integer continuationPiece
) {
    public ActionAdmissionState {
        if (!Set.of("waiting", "active", "finished").contains(status)) {
            throw new IllegalArgumentException("Match status is invalid.");
        }
        if (wheatPlacementsPending < 0) {
            throw new IllegalArgumentException("Pending Wheat count is invalid.");
        }
        // Set.copyOf stores immutable copies, so later changes to the caller's sets cannot alter
        // this record; it throws on null sets or null members.
        activePlayers = Set.copyOf(activePlayers);
        eliminatedPlayers = Set.copyOf(eliminatedPlayers);
        completedPlayers = Set.copyOf(completedPlayers);
        // The cross-set checks run on the copies, after any null has already failed.
        if (!Collections.disjoint(activePlayers, eliminatedPlayers)) {
            throw new IllegalArgumentException("Active and eliminated players overlap.");
        }
        if (!activePlayers.containsAll(completedPlayers)) {
            throw new IllegalArgumentException("Completed players must be active.");
        }
        // A null actionPlayer is allowed; a non-null one must be active.
        if (actionPlayer != null && !activePlayers.contains(actionPlayer)) {
            throw new IllegalArgumentException("The concurrent action player is invalid.");
        }
    }
}
