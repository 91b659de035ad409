/*
 * Ends a classic match at a player's request by eliminating that seat, then discards every pending
 * reveal, choice, placement, purchase and continuation so nothing stale remains after the ending.
 */
package com.norvelin.engine.match;

/** Ending and pending-state cleanup for classic matches. */
final class ClassicMatchEnding {
  private ClassicMatchEnding() {}

  /** Eliminates the player who ends the match. */
  static boolean endByPlayer(ClassicMatch match, int role) {
    // Returns false when the match is not active, the seat is already eliminated, or the seat is
    // out of range.
    if (!match.status().equals("active") || match.lifecycle().isEliminated(role)
        || role < 0 || role >= match.players().size()) return false;
    match.lifecycle().eliminate(match, role);
    clearPending(match);
    match.setLastAction(match.players().get(role).name()
        + " ended the match and was eliminated."
        + (match.winner() == null ? "" : " "
        + match.players().get(match.winner()).name() + " wins."));
    match.advanceRevision();
    return true;
  }

  static void clearPending(ClassicMatch match) {
    match.pendingReveal = null;
    match.pendingAbility = null;
    match.guardianState().clear();
    match.cityPenalties().clear();
    match.wheatPlacements().clear();
    match.purchaseActions().clear();
    match.clearContinuation();
  }
}
