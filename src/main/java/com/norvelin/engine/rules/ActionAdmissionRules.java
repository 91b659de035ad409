/*
 * Decides whether a player may act with a given piece, returning normally or throwing
 * IllegalArgumentException with a player-facing message at the first failed check. The checks run
 * in a fixed order: match status and pending steps, then pause, elimination, turn, ownership and
 * finally the continuation piece. That order decides which message appears when several conditions
 * fail at once.
 */
package com.norvelin.engine.rules;

public final class ActionAdmissionRules {
    private ActionAdmissionRules() {}

    public static void validatePieceAction(
            ActionAdmissionState match,
            int player,
            int sourcePiece,
            int sourcePieceOwner
    ) {
        if (!match.status().equals("active")) {
            throw new IllegalArgumentException("The match is not active.");
        }
        if (match.timedRevealPending() || match.cityPenaltyPending()) {
            throw new IllegalArgumentException("Finish the current reveal or city penalty first.");
        }
        if (match.wheatPlacementsPending() > 0) {
            throw new IllegalArgumentException("The pending Wheat must be placed first.");
        }
        if (match.purchasePlacementPending()) {
            throw new IllegalArgumentException("Finish placing the purchased units first.");
        }
        if (match.forestMixPending()) {
            throw new IllegalArgumentException("Finish or skip the remaining Forest swaps first.");
        }
        if (match.paused()) {
            throw new IllegalArgumentException("This match is paused.");
        }
        if (match.eliminatedPlayers().contains(player)) {
            throw new IllegalArgumentException("This player has been eliminated.");
        }
        // In a concurrent round the turn field is ignored: any active player who has not completed
        // may act, unless actionPlayer names someone else.
        if (match.concurrent()) {
            boolean authorized = match.activePlayers().contains(player)
                    && !match.completedPlayers().contains(player)
                    && (match.actionPlayer() == null || match.actionPlayer() == player);
            if (!authorized) {
                if (match.completedPlayers().contains(player)) {
                    throw new IllegalArgumentException("Your action for this concurrent round is complete.");
                }
                throw new IllegalArgumentException("Another player is finishing an action.");
            }
        } else if (player != match.turn()) {
            throw new IllegalArgumentException("It is not your turn.");
        }
        // A negative sourcePiece is rejected with the same message as a piece owned by someone
        // else.
        if (sourcePiece < 0 || sourcePieceOwner != player) {
            throw new IllegalArgumentException("Choose one of your own pieces.");
        }
        // When a continuation piece is set, only that piece may act.
        if (match.continuationPiece() != null && sourcePiece != match.continuationPiece()) {
            throw new IllegalArgumentException("The highlighted unit must complete this turn.");
        }
    }
}
