/*
 * Validates and applies a single move request. It checks the turn, piece ownership, guardian
 * blocking, path legality and the continuation rules. It then either starts a combat reveal, when
 * the destination holds an enemy, or relocates the piece. Every accepted move first claims the
 * action, spends the multi-action budget, and records provenance, route history and
 * lastMovedRound. A plain one-hex move by a two-movement unit that is not a multi-action unit,
 * onto any hex other than forest, opens a "movement" continuation. Other plain moves finish the
 * action through finishAction.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.rules.MovementRules;
import com.norvelin.engine.rules.UnitDefinition;

import java.util.ArrayList;
import java.util.List;

/** Moves and attacks in Classic matches, including the one-hex movement continuation. */
final class ClassicMovementActions {
    private ClassicMovementActions() {}

    static void move(
            ClassicMatch match,
            int playerIndex,
            String pieceId,
            int q,
            int r,
            long monotonicNowMs
    ) {
        match.requireActivePlayer(playerIndex);
        var piece = ClassicTurnQueries.requireOwnPiece(
                match, playerIndex, pieceId, match.continuationPiece()
        );
        var onDestination = match.pieceAt(new HexCell(q, r));
        // During a Chariot continuation, the destination must hold an enemy, so empty or friendly
        // hexes are rejected here.
        if ("chariot".equals(match.continuationKind())
                && (onDestination == null
                || onDestination.owner() == playerIndex)) {
            throw new IllegalArgumentException(
                    "The Chariot's remaining actions must be attacks."
            );
        }
        if (onDestination != null && onDestination.owner() == playerIndex) {
            throw new IllegalArgumentException(
                    "Friendly pieces cannot share a hex."
            );
        }

        // The guardian check runs only on the first step of a turn, not inside a continuation. A
        // block uses up the action without moving the piece.
        if (!"movement".equals(match.continuationKind())
                && !"chariot".equals(match.continuationKind())) {
            var blocker = match.guardianState().blocker(
                    match, piece, monotonicNowMs
            );
            if (blocker != null) {
                match.claimAction(playerIndex);
                match.startGuardianBlock(
                        playerIndex, piece, blocker, monotonicNowMs
                );
                match.advanceRevision();
                return;
            }
        }

        var source = piece.position();
        var destination = new HexCell(q, r);
        // The code below treats the returned path as the steps after the source, ending at the
        // destination, so a size of 1 means an adjacent hex.
        var path = MovementRules.validatePath(
                piece.kind(),
                source,
                destination,
                match.terrain(),
                ClassicTurnQueries.occupied(match),
                match.validCells()
        );
        boolean continuation = "movement".equals(match.continuationKind());
        boolean freshRoadActions = match.multiActions.freshRoadTurn(piece);
        // In a movement continuation, only a single step is allowed, unless this piece has just
        // received the road bonus with both moves unspent.
        if (continuation && !freshRoadActions && path.size() != 1) {
            throw new IllegalArgumentException(
                    "The remaining movement is one adjacent hex."
            );
        }
        match.claimAction(playerIndex);
        match.multiActions.spend(piece, path.size());
        // The source is added at the front so that the history shows the whole route, not just the
        // steps taken.
        List<HexCell> displayPath = new ArrayList<>(path);
        displayPath.add(0, source);
        match.provenance().recordMove(playerIndex, onDestination);
        match.moveHistory().recordUnitRoute(
                playerIndex,
                match.rounds().get(playerIndex),
                piece.id(),
                displayPath,
                onDestination == null ? null : onDestination.id()
        );
        piece.setLastMovedRound(match.rounds().get(playerIndex));
        match.focus(playerIndex, destination);

        if (onDestination != null) {
            // Wilderness counts if the first part of a continuation crossed it, if the source is
            // wilderness, or if any step before the destination is wilderness.
            boolean traversedWilderness =
                    (continuation && match.partialMoveTraversedWilderness)
                            || match.terrain().get(source).equals("wilderness")
                            || path.subList(0, path.size() - 1).stream().anyMatch(
                                    cell -> match.terrain().get(cell).equals(
                                            "wilderness"
                                    )
                            );
            // Example: a flyer that crosses wilderness and attacks a non-forest hex gets a bonus
            // of 2; attacking into forest, or any other unit kind, gets 0.
            int wildernessBonus = piece.kind().equals("flyer")
                    && traversedWilderness
                    && !match.terrain().get(destination).equals("forest")
                    ? 2 : 0;
            // The attacker falls back to the last cell before the defender; for path [A, B, D]
            // that is B, and for an adjacent attack it is the source.
            var aggressorReturn = path.size() == 1 ? source : path.get(path.size() - 2);
            match.pendingReveal = ClassicPendingReveal.combat(
                    piece.id(),
                    onDestination.id(),
                    playerIndex,
                    source,
                    destination,
                    aggressorReturn,
                    wildernessBonus,
                    match.terrain().get(destination).equals("road"),
                    monotonicNowMs
            );
            // While the reveal is pending, the attacker waits on the fallback cell and not on the
            // defender's hex.
            piece.setPosition(aggressorReturn);
            match.creditEvents().recordPendingCombat(
                    match, match.pendingReveal
            );
            match.clearContinuation();
            match.setLastAction(match.players().get(playerIndex).name()
                    + " attacks. Both units are revealed for 4 seconds.");
        } else {
            piece.setPosition(destination);
            match.setLastAction(match.players().get(playerIndex).name()
                    + " moved " + UnitDefinition.forKey(piece.kind()).name()
                    + ". (" + source + " → " + destination + ")");
            // Example: a unit with movement 2 that is not a scout, portal or engineer steps one
            // hex onto grass, so it may take one more step. The same step onto forest ends the
            // action.
            if (!ClassicMultiActions.uses(piece) && !continuation
                    && UnitDefinition.forKey(piece.kind()).movement() == 2
                    && path.size() == 1
                    && !match.terrain().get(destination).equals("forest")) {
                match.continuationPiece = piece.id();
                match.continuationKind = "movement";
                // This remembers wilderness crossed on the first step so that the flyer bonus can
                // still apply if the second step is an attack.
                match.partialMoveTraversedWilderness =
                        match.terrain().get(source).equals("wilderness")
                                || path.stream().anyMatch(
                                        cell -> match.terrain().get(cell).equals(
                                                "wilderness"
                                        )
                                );
                match.lastAction = match.lastAction
                        + " The unit may move one more adjacent hex or end its turn.";
            } else {
                match.clearContinuation();
                match.finishAction(
                        playerIndex,
                        piece,
                        false,
                        match.terrain().get(destination).equals("road"),
                        monotonicNowMs
                );
            }
        }
        match.advanceRevision();
    }

}
