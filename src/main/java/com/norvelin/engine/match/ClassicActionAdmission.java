/*
 * Rejects an action from a player who cannot act right now, throwing IllegalArgumentException with
 * the first failing reason. The checks run in a fixed order: match status, pause, elimination,
 * then each pending interaction that must finish first, and finally whose turn it is.
 */
package com.norvelin.engine.match;

final class ClassicActionAdmission {
  private ClassicActionAdmission() {}

  static void requireActivePlayer(ClassicMatch match, int player) {
    if (!match.status().equals("active")) throw new IllegalArgumentException("The match is not active.");
    if (match.pause().paused()) throw new IllegalArgumentException("This match is paused.");
    if (match.lifecycle().isEliminated(player)) throw new IllegalArgumentException("This player has been eliminated.");
    if (match.hasPendingReveal()) throw new IllegalArgumentException("Finish the current reveal first.");
    if (match.cityPenalties().active()) throw new IllegalArgumentException("Choose the city penalty first.");
    if (match.wheatPlacements().pending()) throw new IllegalArgumentException("The pending Wheat must be placed first.");
    if (match.purchaseActions().active()) throw new IllegalArgumentException("Place the pending purchased unit first.");
    if (match.forestMix().active()) throw new IllegalArgumentException("Finish or skip the remaining Forest swaps first.");
    // In concurrent mode the decision passes to the round tracker, given the currently active
    // players; otherwise only the player whose turn it is may act.
    if (match.concurrent()) {
      match.concurrentRounds().requireCanAct(player, ClassicConcurrentTurns.activePlayers(match));
    } else if (player != match.turn()) {
      throw new IllegalArgumentException("It is not your turn.");
    }
  }
}
