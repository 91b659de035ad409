/*
 * Resolves whatever transition is pending on a match, in a fixed priority: a city penalty choice
 * first, then a pending ability, then a pending reveal. A reveal is either a Guardian block or
 * combat. A pending reveal is written to move history before anything is resolved, and the
 * guardian state is cleared on every path past the city penalty check. Unless a winner exists or
 * the city penalty logic takes over, control returns to finishAction or the purchase flow.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;

/** Resolves the pending reveal, ability or city penalty choice. */
final class ClassicTransitionResolver {
    private ClassicTransitionResolver() {
    }

    static void resolve(ClassicMatch match, long now) {
        // A city penalty choice takes over completely: its reveal is recorded and resolution is
        // delegated, while guardian state and any pending ability are left untouched on this call.
        if (match.cityPenalties().hasChoice()) {
            match.moveHistory().recordCurrentReveal(match, now);
            match.cityPenalties().resolve(match, now);
            return;
        }
        // Recording happens before the pending fields are cleared, so history sees the reveal as
        // it stood.
        if (match.hasPendingReveal()) {
            match.moveHistory().recordCurrentReveal(match, now);
        }
        // clear reports whether it cancelled something; that result only matters when nothing else
        // is pending.
        boolean guardianCancelled = match.guardianState().clear();
        if (match.pendingAbility != null) {
            ClassicTransitionResolver.resolveAbility(match, now);
            return;
        }
        if (match.pendingReveal == null) {
            // With nothing left to resolve, revision changes only if clearing the guardian state
            // changed anything.
            if (guardianCancelled) match.revision++;
            return;
        }
        ClassicPendingReveal reveal = match.pendingReveal;
        // A Guardian reveal ends the blocked player's turn without combat; a blocked purchase is
        // refunded, and the amount is mentioned only when it is positive.
        if (reveal.kind().equals("guardian")) {
            match.pendingReveal = null;
            match.lastAction = "The Guardian ended "
                    + match.players().get(reveal.player()).name() + "'s turn.";
            if (reveal.purchase()) {
                int refunded = match.purchaseActions().refund(match, reveal.attackerId());
                if (refunded > 0) {
                    match.lastAction += " The blocked purchase was refunded ("
                            + refunded + " credits).";
                }
            }
            match.endTurn(reveal.player());
            match.revision++;
            return;
        }
        ClassicTransitionResolver.resolveCombat(match, reveal, now);
    }

    private static void resolveAbility(ClassicMatch match, long now) {
        ClassicPendingAbility pending = match.pendingAbility;
        // Terrain removal skips ClassicAbilities entirely; pendingAbility is cleared before
        // resolveStart ends the turn.
        if (pending.kind().equals("remove_terrain")) {
            match.pendingAbility = null;
            match.terrainRemoval().resolveStart(match, pending);
            match.advanceRevision();
            return;
        }
        // The target's cell is captured before the ability runs, because the ability may move or
        // remove the target, and afterAbility needs the cell as it was before.
        ClassicPiece abilityTarget = match.piece(pending.targetId());
        HexCell vacatedTargetCell = abilityTarget == null ? null : abilityTarget.position();
        ClassicAbilities.Resolution ability = ClassicAbilities.resolve(match, pending, now);
        if (pending.terrainMove() != null) {
            match.terrainLayers().flash(pending.terrainMove());
        }
        match.pendingAbility = null;
        match.lastAction = ability.action();
        ClassicVictoryTexts.appendFlagElimination(match);
        ClassicPiece acting = ability.survivor();
        // The Road check uses the survivor's position after the ability; a null survivor never
        // counts as on a road.
        boolean movedToRoad = acting != null
                && match.terrain().get(acting.position()).equals("road");
        // Because of short-circuiting, afterAbility is not called once a winner is set; either
        // case skips finishAction.
        if (match.winner != null || match.cityPenalties().afterAbility(
                match, pending, vacatedTargetCell, ability
        )) {
            match.revision++;
            return;
        }
        match.finishAction(pending.player(), acting, false, movedToRoad, now);
        match.revision++;
    }

    private static void resolveCombat(ClassicMatch match, ClassicPendingReveal reveal, long now) {
        // The defender and the event outcome are read before combat resolution changes the board.
        ClassicPiece defender = match.piece(reveal.defenderId());
        String eventKind = ClassicCombatEvents.outcome(match, reveal);
        ClassicCombatResolver.Resolution combat = ClassicCombatResolver.resolve(match, reveal, now);
        match.pendingReveal = null;
        // Purchased-unit attacks leave out the player's name and the origin and destination cells.
        match.lastAction = reveal.purchase()
                ? "Purchased-unit attack: " + combat.result() + "."
                : match.players().get(reveal.player()).name() + " attacked: " + combat.result()
                + ". (" + reveal.origin() + " → " + reveal.destination() + ")";
        ClassicVictoryTexts.appendFlagElimination(match);
        if (match.winner != null || match.cityPenalties().afterCombat(
                match, reveal, eventKind, defender, combat.survivor()
        )) {
            match.revision++;
            return;
        }
        // Purchased attacks finish through the purchase flow instead of finishAction.
        if (reveal.purchase()) {
            match.purchaseActions().finish(match, reveal.player());
        } else {
            match.finishAction(
                    reveal.player(),
                    combat.survivor(),
                    true,
                    reveal.landedOnRoad(),
                    now
            );
        }
        match.revision++;
    }
}
