/*
 * Tracks eliminated player seats for a match and applies each elimination. It removes the player's
 * pieces, reserves, terrain removals and wheat placements, then either declares the last remaining
 * seat the winner or moves the turn on. resolveFlagLosses finds every active player with a flag
 * weakness who no longer owns a "flag" piece and eliminates each one.
 */
package com.norvelin.engine.match;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ClassicPlayerLifecycle {
    private final Set<Integer> eliminated = new HashSet();

    boolean isEliminated(int player) {
        return eliminated.contains(player);
    }

    List<Integer> snapshot() {
        return eliminated.stream().sorted().toList();
    }

    /**
     * Walks forward cyclically from the seat after from. For example, with 4 players, from 3 and
     * seat 0 eliminated, it checks 0 and then returns 1. Seat from is checked last, and if every
     * seat is eliminated, from is returned anyway.
     */
    int nextActive(ClassicMatch match, int from) {
        for (int offset = 1; offset <= match.players().size(); offset++) {
            int candidate = (from + offset) % match.players().size();
            if (!isEliminated(candidate)) {
                return candidate;
            }
        }
        return from;
    }

    void eliminate(ClassicMatch match, int player) {
        // A repeat call for the same player returns here, so the cleanup runs at most once per
        // player.
        if (!eliminated.add(player)) {
            return;
        }
        // Captured before the removal below so the winner branch can hand the defeated player's
        // pieces to preserveVictoryPieces.
        List<ClassicPiece> defeated = match.pieces().stream().filter(piece -> piece.owner() == player).toList();
        if (match.concurrent()) {
            match.concurrentRounds().remove(player);
        }
        match.pieces().removeIf(piece -> piece.owner() == player);
        match.setup().reserves().get(player).clear();
        match.terrainRemoval().clear(player);
        match.wheatPlacements().removeOwner(player);
        List<Integer> active = new ArrayList();
        for (int index = 0; index < match.players().size(); index++) {
            if (!isEliminated(index)) {
                active.add(index);
            }
        }
        // Exactly one remaining seat becomes the winner. With no seats left, neither branch runs
        // and no winner is set.
        if (active.size() == 1) {
            match.winner = active.get(0);
            match.preserveVictoryPieces(defeated);
            match.wheatPlacements().clear();
            match.purchaseActions().clear();
        } else if (!active.isEmpty()) {
            if (match.concurrent()) {
                ClassicConcurrentTurns.selectTurn(match);
            } else if (match.turn() == player) {
                match.setTurn(nextActive(match, player));
            }
        }
        // The clock and pause are notified of every new elimination, including the one that
        // decides the winner.
        match.clock().playerEliminated(match);
        match.pause().playerEliminated();
    }

    List<Integer> resolveFlagLosses(ClassicMatch match) {
        List<Integer> losses = new ArrayList();
        for (int player = 0; player < match.players().size(); player++) {
            // Already eliminated players are skipped, and only players with a flag weakness can
            // lose this way.
            if (!isEliminated(player) && match.setup().hasFlagWeakness(player)) {
                int owner = player;
                boolean flagExists = match.pieces().stream().anyMatch(piece -> piece.owner() == owner && piece.kind().equals("flag"));
                if (!flagExists) {
                    losses.add(player);
                }
            }
        }
        // Eliminations run after the scan, so the scan sees the match unchanged. The returned list
        // is in seat order.
        for (int lost : losses) {
            eliminate(match, lost);
        }
        return losses;
    }
}
