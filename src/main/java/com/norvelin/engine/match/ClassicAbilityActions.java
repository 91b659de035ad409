/*
 * Handles a player's request to use a unit's ability. It checks admission and ownership, then
 * diverts a Priest aimed at Wheat to an ordinary move and a guardian interception to a guardian
 * block. Otherwise it calls ClassicAbilities.begin to validate the request, then claims the
 * action, spends one multi-action point, stores the pending ability on the match, sets focus and
 * the last-action text, and advances the revision. Because begin runs before claimAction, a
 * rejected request leaves the action unclaimed.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.rules.UnitDefinition;

final class ClassicAbilityActions {
  private ClassicAbilityActions() {}

  static void use(
      ClassicMatch match,
      int player,
      String pieceId,
      String targetId,
      Integer destinationQ,
      Integer destinationR,
      Integer terrainSourceQ,
      Integer terrainSourceR,
      long nowMs) {
    match.requireActivePlayer(player);
    ClassicPiece actor = ClassicTurnQueries.requireOwnPiece(
        match,
        player,
        pieceId,
        match.continuationPiece());
    // While a movement continuation is open, only units that take multiple actions may switch to
    // an ability.
    if ("movement".equals(match.continuationKind()) && !ClassicMultiActions.uses(actor)) {
      throw new IllegalArgumentException("Finish or end the unit's remaining movement first.");
    }
    ClassicPiece target = match.piece(targetId);
    // A Priest aimed at Wheat is handled as a move onto the Wheat's hex, and no ability is
    // started.
    if (actor.kind().equals("priest") && target != null && target.kind().equals("wheat")) {
      match.move(player, pieceId, target.position().q(), target.position().r(), nowMs);
      return;
    }
    // A guardian that intercepts still costs the player the action, but no pending ability is
    // created.
    ClassicPiece guardian = match.guardianState().blocker(match, actor, nowMs);
    if (guardian != null) {
      match.claimAction(player);
      match.startGuardianBlock(player, actor, guardian, nowMs);
      match.advanceRevision();
      return;
    }
    ClassicPendingAbility created = ClassicAbilities.begin(
        match,
        player,
        actor,
        targetId,
        destinationQ,
        destinationR,
        terrainSourceQ,
        terrainSourceR,
        nowMs);
    match.claimAction(player);
    // A blocked detonation records no attack. In every other case the attack is recorded against
    // the target named in the request.
    if (!created.kind().equals("detonate_blocked")) {
      match.provenance().recordAttack(player, target);
    }
    match.multiActions.spend(actor, 1);
    if (actor.id().equals(match.continuationPiece()) && ClassicMultiActions.uses(actor)) {
      // For a multi-action continuation piece, the continuation becomes road when the road bonus
      // is active and exactly 2 actions remain, and movement otherwise.
      match.continuationKind = match.multiActions.roadBonus() && match.multiActions.remaining() == 2
          ? "road"
          : "movement";
    }
    match.pendingAbility = created;
    // The requested destination takes precedence for focus, then the target's hex, then the
    // actor's own hex.
    HexCell focus = destinationQ != null && destinationR != null
        ? new HexCell(destinationQ, destinationR)
        : target == null ? actor.position() : target.position();
    match.focus(player, focus);
    match.setLastAction(match.players().get(player).name()
        + " uses "
        + UnitDefinition.forKey(actor.kind()).name()
        + "'s ability. The acting unit is revealed for 4 seconds.");
    match.advanceRevision();
  }
}
