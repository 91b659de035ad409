/*
 * Handles a player declining the optional follow-up offered to the piece named by
 * match.continuationPiece. Twins pass the decision to twinTurns, and pieces that
 * ClassicMultiActions uses go through multiActions. Any other piece clears the continuation and
 * then either receives a road continuation or ends the turn. Every path sets lastAction and ends
 * with advanceRevision.
 */
package com.norvelin.engine.match;

final class ClassicContinuationActions {
  private ClassicContinuationActions() {
  }

  static void skip(ClassicMatch match, int player, long nowMs) {
    match.requireActivePlayer(player);
    ClassicPiece piece = match.piece(match.continuationPiece);
    // Only the owner of the continuing piece may skip it, and a continuation kind must be set.
    if (piece == null || piece.owner() != player || match.continuationKind == null) {
      throw new IllegalArgumentException("There is no optional continuation to skip.");
    }
    // Saved before the general path calls clearContinuation, which would otherwise lose the kind.
    String skipped = match.continuationKind;
    if (piece.kind().equals("twins")) {
      match.lastAction = ClassicTurnTexts.skipped(match.players().get(player).name(), skipped, 0);
      match.applyTwinDecision(player, match.twinTurns.skip(match, player, piece, skipped, nowMs), nowMs);
      match.advanceRevision();
      return;
    }
    if (ClassicMultiActions.uses(piece)) {
      if (skipped.equals("movement")) {
        match.lastAction = match.players().get(player).name()
            + " ended the unit's movement after one hex.";
        // When movement is skipped, the multi-action tracker decides whether the piece's road cell
        // grants another unit turn. If it does, the continuation becomes "road" and the turn stays
        // open; otherwise the turn ends.
        if (match.multiActions.skipMovement(
            piece,
            match.terrain().get(piece.position()).equals("road"),
            match.roadBonusUsed)) {
          match.continuationKind = "road";
          match.lastAction += " The Road grants another unit turn.";
        } else {
          match.endTurn(player);
        }
      } else {
        // Any kind other than movement, such as "road", simply ends the turn.
        match.lastAction = match.players().get(player).name()
            + " skipped the Road's extra move.";
        match.endTurn(player);
      }
      match.advanceRevision();
      return;
    }

    match.clearContinuation();
    match.lastAction = ClassicTurnTexts.skipped(
        match.players().get(player).name(), skipped, match.chariotAttacks);
    boolean onRoad = match.terrain().get(piece.position()).equals("road");
    // A skipped chariot continuation may become a road continuation instead of ending the turn.
    if (skipped.equals("chariot") && match.grantRoadContinuation(piece, onRoad)) {
      match.advanceRevision();
      return;
    }
    // roadBonusUsed.add returns false when the piece is already in the set, so the road bonus
    // after skipped movement is granted once per piece for as long as the set keeps it.
    if (skipped.equals("movement") && onRoad && match.roadBonusUsed.add(piece.id())) {
      match.continuationPiece = piece.id();
      match.continuationKind = "road";
      match.lastAction += " The Road grants one optional additional turn.";
    } else {
      // An archer that skips its road turn still adds one to its player's round count, e.g. 3
      // becomes 4.
      if (skipped.equals("road") && piece.kind().equals("archer")) {
        match.rounds().set(player, match.rounds().get(player) + 1);
        match.lastAction += " The skipped stationary turn advances Archer cooldown.";
      }
      match.endTurn(player);
    }
    match.advanceRevision();
  }
}
