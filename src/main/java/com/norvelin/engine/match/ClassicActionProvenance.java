/*
 * Records who moved last and, for each victim, who last attacked them, then uses those records to
 * pick the player credited when a piece is removed. recordMove counts the displaced piece as an
 * attack before noting the mover.
 */
package com.norvelin.engine.match;

import java.util.HashMap;
import java.util.Map;

/** Tracks the last moving player and the last attacker of each player for wheat-credit rules. */
final class ClassicActionProvenance {
    private Integer lastMovingPlayer;
    private final Map<Integer, Integer> lastAttackerAgainst = new HashMap<>();

    void recordMove(int player, ClassicPiece displaced) {
        recordAttack(player, displaced);
        lastMovingPlayer = player;
    }

    void recordAttack(int player, ClassicPiece defendingPiece) {
        // Attacks on one's own pieces and moves onto empty cells leave the attacker record
        // unchanged.
        if (defendingPiece != null && defendingPiece.owner() != player) {
            lastAttackerAgainst.put(defendingPiece.owner(), player);
        }
    }

    /**
     * Credit goes first to the removed owner's last attacker, but only with more than two players,
     * then to the last mover if that is someone else, and otherwise to the next active player
     * after the removed owner.
     */
    int friendlyWheatCreditOwner(ClassicMatch match, int removedOwner) {
        Integer recentAttacker = lastAttackerAgainst.get(removedOwner);
        if (match.players().size() > 2
                && recentAttacker != null
                && recentAttacker != removedOwner) {
            return recentAttacker;
        }
        if (lastMovingPlayer != null && lastMovingPlayer != removedOwner) {
            return lastMovingPlayer;
        }
        return match.lifecycle().nextActive(match, removedOwner);
    }
}
