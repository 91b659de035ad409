/*
 * Lets a player swap the positions of two adjacent friendly pieces that both stand on or beside
 * the same Forest cell, and lets them chain more swaps, each Forest usable once per player until
 * resetForTurn. snapshot lists the eligible source and target pieces, or returns null when nothing
 * may be done. mix validates one request, uses up the chosen Forest, swaps the pieces and then
 * calls snapshot again to decide whether the chain stays open or the turn ends through finish. The
 * first swap claims the match action and stores continuingPlayer, which later calls read to skip
 * the normal turn checks.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClassicForestMix {
    /**
     * Sorts cells by q, then by r, so the Forest picked among several shared ones is always the
     * same.
     */
    private static final Comparator<HexCell> ORDER = Comparator.comparingInt(HexCell::q)
        .thenComparingInt(HexCell::r);
    /**
     * Pairs of player and Forest used up this turn; availableForests leaves them out, so each
     * Forest serves a player only once until resetForTurn removes that player's entries.
     */
    private final Set<Used> used = new HashSet<>();
    /**
     * Non-null only between a player's first swap and the end of their chain.
     */
    private Integer continuingPlayer;

    boolean active() { return continuingPlayer != null; }

    Map<String, Object> snapshot(ClassicMatch match, int player) {
        // The Integer is unboxed here because player is an int, so values are compared, not
        // references.
        boolean continuing = continuingPlayer != null && continuingPlayer == player;
        // Nothing is offered while another flow is pending, while a different player holds the
        // chain, or while some other unit continuation runs and this chain has not started.
        if (!match.canPlayerAct(player) || match.hasPendingReveal()
            || match.cityPenalties().active() || match.wheatPlacements().pending()
            || match.purchaseActions().active()
            || (continuingPlayer != null && !continuing) || (!continuing && match.continuationPiece() != null)) {
            return null;
        }
        List<Map<String, Object>> sources = new ArrayList<>();
        for (var piece : match.pieces()) {
            if (piece.owner() != player) continue;
            var targets = targets(match, player, piece);
            // Pieces with no eligible target are left out, so an empty list means no swap is
            // possible.
            if (!targets.isEmpty()) sources.add(Map.of("pieceId", piece.id(), "targetIds",
                targets.stream().map(ClassicPiece::id).toList()));
        }
        if (sources.isEmpty()) return null;
        return Map.of("sources", sources, "continuing", continuing);
    }

    void mix(ClassicMatch match, int player, String sourceId, String targetId) {
        // A null source from the chain holder means skip: a voluntary finish ends the turn.
        if (sourceId == null && continuingPlayer != null && continuingPlayer == player) {
            finish(match, player, true);
            return;
        }
        ClassicPiece source;
        // Inside a chain the action is already claimed, so only pause, status and turn are checked
        // instead of requireActivePlayer.
        if (continuingPlayer != null && continuingPlayer == player) {
            if (match.pause().paused()) throw new IllegalArgumentException("This match is paused.");
            if (!match.status().equals("active") || match.turn() != player) {
                throw new IllegalArgumentException("It is not your turn.");
            }
            source = match.piece(sourceId);
            if (source == null || source.owner() != player) {
                throw new IllegalArgumentException("Choose one of your own pieces.");
            }
        } else {
            match.requireActivePlayer(player);
            source = ClassicTurnQueries.requireOwnPiece(match, player, sourceId, match.continuationPiece());
        }
        if (match.continuationPiece() != null && continuingPlayer == null) {
            throw new IllegalArgumentException("Finish the current unit continuation first.");
        }
        var targetOptions = targets(match, player, source);
        // A null targetId is accepted: the source's Forest is still used up, but no pieces move.
        ClassicPiece target = targetId == null ? null : match.piece(targetId);
        if (targetId != null && !targetOptions.contains(target)) {
            throw new IllegalArgumentException("Choose an adjacent friendly unit beside the same Forest.");
        }
        // The Forest must touch both pieces; with no target, only the source's Forests count.
        Set<HexCell> common = new HashSet<>(availableForests(match, player, source));
        if (target != null) common.retainAll(availableForests(match, player, target));
        if (common.isEmpty()) throw new IllegalArgumentException("That Forest mixing action is no longer available.");
        // For example, shared cells (2,-1) and (1,3) give (1,3), the lowest q.
        HexCell forest = common.stream().min(ORDER).get();
        // The match action is claimed once per chain, on the first swap only.
        if (continuingPlayer == null) {
            match.claimAction(player);
            continuingPlayer = player;
        }
        used.add(new Used(player, forest));
        if (target != null) {
            HexCell sourcePosition = source.position();
            source.setPosition(target.position());
            target.setPosition(sourcePosition);
        }
        match.focusForest(player, forest);
        match.setLastAction(match.players().get(player).name() + " secretly mixed units near a Forest.");
        // snapshot runs after the Forest is marked used: if options remain, the chain stays open;
        // otherwise finish ends the turn without a voluntary message.
        if (snapshot(match, player) != null) {
            match.setLastAction(match.lastAction() + " Continue with another eligible Forest or skip the rest.");
        } else finish(match, player, false);
        // The non-voluntary finish does not advance the revision, so this single call covers it.
        match.advanceRevision();
    }

    void resetForTurn(int player) {
        used.removeIf(entry -> entry.player() == player);
        if (continuingPlayer != null && continuingPlayer == player) continuingPlayer = null;
    }

    private void finish(ClassicMatch match, int player, boolean voluntary) {
        // Rejects a skip from any player who is not holding the chain.
        if (continuingPlayer == null || continuingPlayer != player) {
            throw new IllegalArgumentException("There is no Forest-swap continuation to skip.");
        }
        continuingPlayer = null;
        if (voluntary) {
            match.setLastAction(match.players().get(player).name() + " ended the secret Forest swaps.");
        }
        match.endTurn(player);
        if (voluntary) match.advanceRevision();
    }

    /**
     * Friendly pieces beside the source that share at least one unused Forest with it; empty if
     * the source has no Forest.
     */
    private List<ClassicPiece> targets(ClassicMatch match, int player, ClassicPiece source) {
        Set<HexCell> forests = new HashSet<>(availableForests(match, player, source));
        if (forests.isEmpty()) return Collections.emptyList();
        var adjacent = BoardGeometry.neighbors(source.position(), match.validCells());
        List<ClassicPiece> result = new ArrayList<>();
        for (var piece : match.pieces()) {
            if (piece == source || piece.owner() != player || !adjacent.contains(piece.position())) continue;
            var common = new HashSet<>(availableForests(match, player, piece));
            common.retainAll(forests);
            if (!common.isEmpty()) result.add(piece);
        }
        return result;
    }

    /**
     * Forest cells under the piece or among its valid neighbours that this player has not used,
     * sorted by ORDER.
     */
    private List<HexCell> availableForests(ClassicMatch match, int player, ClassicPiece piece) {
        var adjacent = BoardGeometry.neighbors(piece.position(), match.validCells());
        List<HexCell> result = new ArrayList<>();
        for (var entry : match.terrain().entrySet()) {
            HexCell cell = entry.getKey();
            if (!entry.getValue().equals("forest") || used.contains(new Used(player, cell))
                || (!cell.equals(piece.position()) && !adjacent.contains(cell))) continue;
            result.add(cell);
        }
        result.sort(ORDER);
        return result;
    }

    private record Used(int player, HexCell forest) { }
}
