/*
 * Runs a Wilderness removal that takes five of a player's turns on a tile next to one of their
 * units. start checks the request and then does one of two things: it records a Guardian-blocked
 * reveal, or it sets a pending "remove_terrain" ability. The transition resolver sends that
 * ability back to resolveStart, which saves progress at 1/5 and ends the turn. After that, advance
 * and advanceConcurrentRound spend committed turns through advanceOne. advanceOne re-checks the
 * piece and the tile on every round, drops interrupted commitments and removes the top terrain
 * layer on the fifth turn. The progress map, keyed by player index, is the only state; snapshot
 * reads it and clear empties it.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;

import java.util.HashMap;
import java.util.Map;

/** Owns long Wilderness removal commitments and their per-player progress. */
final class ClassicTerrainRemoval {
    /**
     * Total turns a commitment must reach, counting the one resolveStart records; advanceOne
     * finishes the removal when its incremented count equals this.
     */
    private static final int REQUIRED_TURNS = 5;
    /**
     * Keyed by player index, so each player holds at most one commitment, and a later put replaces
     * the earlier entry.
     */
    private final Map<Integer, Progress> progress = new HashMap<>();

    /** Starts a removal commitment, or turns Guardian coverage into a blocked reveal. */
    void start(ClassicMatch match, int player, String pieceId, HexCell target, long now) {
        match.requireActivePlayer(player);
        // Passing the continuation piece means that, while a continuation is pending, only that
        // highlighted unit may start a removal.
        ClassicPiece acting = ClassicTurnQueries.requireOwnPiece(
                match,
                player,
                pieceId,
                match.continuationPiece()
        );
        // Only a pending movement continuation blocks removal; other continuation kinds get past
        // this check.
        if ("movement".equals(match.continuationKind())) {
            throw new IllegalArgumentException(
                    "Finish or end the unit's remaining movement first."
            );
        }
        if (acting.kind().equals("engineer")) {
            throw new IllegalArgumentException(
                    "Engineers move terrain instead of removing it this way."
            );
        }
        // Adjacency is measured from the acting piece's current cell, limited to the board's valid
        // cells.
        if (!BoardGeometry.neighbors(
                acting.position(),
                match.validCells()
        ).contains(target)) {
            throw new IllegalArgumentException("Choose an adjacent Wilderness tile.");
        }
        // Comparing from the literal means a cell with no terrain entry is rejected instead of
        // throwing.
        if (!"wilderness".equals(match.terrain().get(target))) {
            throw new IllegalArgumentException("Only visible Wilderness can be removed this way.");
        }
        // The Guardian check runs only after every validation passes, so an invalid request never
        // reaches the blocked-reveal path.
        ClassicPiece blocker = match.guardianState().blocker(match, acting, now);
        if (blocker != null) {
            // A blocked attempt still claims the action, but it records no progress and focuses
            // the acting unit's cell instead of the target.
            match.claimAction(player);
            match.pendingReveal = ClassicGuardianState.blockedReveal(
                    acting,
                    blocker,
                    player,
                    now
            );
            match.focus(player, acting.position());
            match.setLastAction(ClassicGuardianState.blockedText(
                    match.players().get(player).name()
            ));
            match.advanceRevision();
            return;
        }
        match.claimAction(player);
        // The "remove_terrain" kind is what ClassicTransitionResolver uses to send this ability to
        // resolveStart instead of the general ability code.
        match.pendingAbility = new ClassicPendingAbility(
                acting.id(),
                null,
                null,
                player,
                "remove_terrain",
                target,
                now,
                null
        );
        match.focus(player, target);
        match.setLastAction(match.players().get(player).name()
                + " works to remove Wilderness. The acting unit is revealed for 4 seconds.");
        match.advanceRevision();
    }

    /** Records the first of the five committed turns after the ability reveal. */
    void resolveStart(ClassicMatch match, ClassicPendingAbility pending) {
        // Starts at 1 because the turn that started the removal counts as the first of the five.
        progress.put(pending.player(), new Progress(
                pending.actorId(),
                pending.destination(),
                1
        ));
        match.setLastAction(match.players().get(pending.player()).name()
                + " committed five turns to removing Wilderness (1/5).");
        // Ending the turn here is what uses up that first committed turn.
        match.endTurn(pending.player());
    }

    /** Spends the turns of committed players, returning the first player who may act. */
    int advance(ClassicMatch match, int nextPlayer) {
        // Example: players 0 and 1 hold 2/5 and 4/5 and nextPlayer is 0. Player 0 moves to 3/5,
        // player 1 finishes and is removed, and the walk goes on. It stops at a player with no
        // commitment, or at one whose commitment was just interrupted (advanceOne returns false),
        // and that player acts.
        while (progress.containsKey(nextPlayer) && advanceOne(match, nextPlayer)) {
            nextPlayer = match.lifecycle().nextActive(match, nextPlayer);
        }
        return nextPlayer;
    }

    /** Advances one player's commitment by a single round. */
    boolean advanceConcurrentRound(ClassicMatch match, int player) {
        // Applies the same per-player step without walking to the next player; true means this
        // player's round was used up.
        return advanceOne(match, player);
    }

    /**
     * Returns true when the turn was consumed, whether the removal continued or finished, and
     * false when there is no commitment or it was interrupted.
     */
    private boolean advanceOne(ClassicMatch match, int player) {
        Progress active = progress.get(player);
        if (active == null) {
            return false;
        }
        ClassicPiece acting = match.piece(active.pieceId());
        // Re-checked every round: the piece must still exist, still belong to the player, still
        // stand next to the cell, and the cell must still be Wilderness. Moving the unit away or
        // changing the terrain cancels the commitment.
        boolean valid = acting != null
                && acting.owner() == player
                && BoardGeometry.neighbors(
                        acting.position(),
                        match.validCells()
                ).contains(active.cell())
                && "wilderness".equals(match.terrain().get(active.cell()));
        if (!valid) {
            // The interruption message is added to the existing last action text instead of
            // replacing it.
            progress.remove(player);
            match.setLastAction(match.lastAction() + " "
                    + match.players().get(player).name()
                    + "'s Wilderness removal was interrupted.");
            return false;
        }
        int turns = active.turns() + 1;
        // Each consumed turn raises the player's rounds counter as if they had played that turn.
        match.rounds().set(player, match.rounds().get(player) + 1);
        // Example: stored count 4 becomes 5 here, so the tile is cleared; a stored count of 2
        // becomes 3 and is saved.
        if (turns == REQUIRED_TURNS) {
            // removeTop returns the name of the newly exposed layer, and its first letter is
            // capitalised for the message, so "road" becomes "Road".
            String uncovered = match.terrainLayers().removeTop(active.cell());
            progress.remove(player);
            match.focus(player, active.cell());
            match.setLastAction(match.lastAction() + " "
                    + match.players().get(player).name()
                    + " removed Wilderness after five turns; "
                    + Character.toUpperCase(uncovered.charAt(0))
                    + uncovered.substring(1) + " is now visible.");
        } else {
            // Progress is an immutable record, so a new instance carrying the incremented count
            // replaces the old one.
            progress.put(player, new Progress(
                    active.pieceId(),
                    active.cell(),
                    turns
            ));
            match.setLastAction(match.lastAction() + " "
                    + match.players().get(player).name()
                    + " continues removing Wilderness (" + turns + "/5).");
        }
        return true;
    }

    /** Returns the viewer's own removal progress, or null when none is under way. */
    Map<String, Object> snapshot(int viewer) {
        // Only the viewer's own entry is ever returned; other players' commitments stay hidden.
        Progress active = progress.get(viewer);
        if (active == null) {
            return null;
        }
        // The cell is split into q and r, and REQUIRED_TURNS is included so a client can show a
        // fraction such as 3/5.
        return Map.of(
                "pieceId", active.pieceId(),
                "q", active.cell().q(),
                "r", active.cell().r(),
                "turns", active.turns(),
                "requiredTurns", REQUIRED_TURNS
        );
    }

    /**
     * Drops the commitment silently, with no message and no round increment.
     */
    void clear(int player) {
        progress.remove(player);
    }

    private record Progress(String pieceId, HexCell cell, int turns) {
    }
}
