/*
 * Eliminates players who are left with no legal action. It does nothing while the match is
 * inactive or while a reveal, city penalty, wheat placement, purchase or forest mix is pending. A
 * player counts as able to act if they can afford a purchase, if one of their pieces with movement
 * has a legal move, or if the snapshot AI produces any action for them. Passes repeat because one
 * elimination can leave other players stuck.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.ai.SnapshotAi;
import com.norvelin.engine.rules.UnitDefinition;

import java.util.ArrayList;
import java.util.List;

final class ClassicNoMoveLosses {
    private ClassicNoMoveLosses() {}

    static void resolve(ClassicMatch match, long monotonicNowMs) {
        if (!match.status().equals("active")
                || match.hasPendingReveal()
                || match.cityPenalties().active()
                || match.wheatPlacements().pending()
                || match.purchaseActions().active()
                || match.forestMix().active()) {
            return;
        }
        // The number of passes is capped at the player count. Concurrent matches stop after one
        // pass.
        for (int guard = match.players().size();
                guard > 0 && match.status().equals("active");
                --guard) {
            boolean changed = false;
            for (int player : actionablePlayers(match)) {
                if (hasAction(match, player, monotonicNowMs)) continue;
                match.lifecycle().eliminate(match, player);
                match.setLastAction(
                        match.players().get(player).name()
                                + " had no legal action and was eliminated."
                                + (match.winner() == null
                                ? "" : " " + match.players().get(
                                        match.winner()
                                ).name() + " wins.")
                );
                match.advanceRevision();
                changed = true;
                if (!match.status().equals("active")) break;
            }
            // The loop stops early once a pass eliminates nobody.
            if (!changed || match.concurrent()) break;
        }
    }

    private static List<Integer> actionablePlayers(ClassicMatch match) {
        List<Integer> active = new ArrayList<>();
        for (int i = 0; i < match.players().size(); ++i) {
            if (match.canPlayerAct(i)) active.add(i);
        }
        return active;
    }
    private static boolean hasAction(
            ClassicMatch match, int player, long monotonicNowMs
    ) {
        if (match.purchaseActions().hasAffordablePurchase(match, player)) return true;
        for (var piece : match.pieces()) {
            if (piece.owner() != player) continue;
            // While a continuation is open, only the continuation piece is checked for moves,
            // whichever player is being tested.
            if (match.continuationPiece() != null
                    && !piece.id().equals(match.continuationPiece())) {
                continue;
            }
            // Pieces with zero movement are not checked here, but the AI action lists below can
            // still find actions for them.
            if (UnitDefinition.forKey(piece.kind()).movement() != 0
                    && ClassicTurnQueries.hasLegalMove(match, piece)) {
                return true;
            }
        }
        var state = ClassicProjection.snapshot(
                match, player, monotonicNowMs
        );
        var ai = new SnapshotAi(player);
        // Only the first element of each iterable is requested, so the full lists are never built
        // out.
        return hasAny(ai.iterActions(state)) || hasAny(ai.fallbackActions(state));
    }
    private static boolean hasAny(Iterable<?> moves) {
        return moves.iterator().hasNext();
    }
}
