/*
 * Tracks a two-move budget for scout, portal and engineer pieces, one piece at a time, plus a road
 * bonus that can refill that budget once. spend switches tracking to a new piece with a fresh
 * budget of 2 and subtracts the path length. finish and skipMovement decide whether ending on a
 * road grants the refill, and finish also decides which continuation kind follows.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.rules.UnitDefinition;

import java.util.Set;

/** Two-move budget and road bonus for multi-action units. */
final class ClassicMultiActions {
    private String pieceId;
    private int remaining;
    private boolean roadBonus;

    static boolean uses(ClassicPiece piece) {
        return piece != null
                && Set.of("scout", "portal", "engineer").contains(piece.kind());
    }

    boolean freshRoadTurn(ClassicPiece piece) {
        return roadBonus && remaining == 2 && piece.id().equals(pieceId);
    }
    int remaining() { return remaining; }
    boolean roadBonus() { return roadBonus; }

    /**
     * Example: a scout that moved one hex has 1 left, so a two-hex path throws "only 1 move left".
     * Other unit kinds are ignored.
     */
    void spend(ClassicPiece piece, int cost) {
        if (!uses(piece)) return;
        if (!piece.id().equals(pieceId)) {
            pieceId = piece.id(); roadBonus = false; remaining = 2;
        }
        if (cost > remaining) {
            throw new IllegalArgumentException(
                    "The " + UnitDefinition.forKey(piece.kind()).name()
                            + " has only " + remaining + " move left."
            );
        }
        remaining -= cost;
    }

    Finish finish(
            ClassicPiece piece,
            boolean resolvedAttack,
            boolean destinationRoad,
            boolean destinationForest,
            Set<String> eligibleIds
    ) {
        // Finishing with an untracked or different piece clears any tracked state and reports that
        // nothing was handled.
        if (!uses(piece) || !piece.id().equals(pieceId)) {
            if (pieceId != null) clear();
            return new Finish(false, false, 0, null);
        }
        if (resolvedAttack) remaining = 0;
        boolean granted = false;
        // The refill happens once per tracked piece: the budget must be spent, the piece must end
        // on a road, and no bonus may have been granted yet.
        if (remaining == 0 && destinationRoad && !roadBonus) {
            roadBonus = true; remaining = 2;
            eligibleIds.add(piece.id()); granted = true;
        }
        // Forest ends the budget even right after a refill.
        if (destinationForest) remaining = 0;
        // "road" marks an unspent refill; every other case continues as "movement".
        String kind = roadBonus && remaining == 2 ? "road" : "movement";
        return new Finish(true, granted, remaining, kind);
    }

    boolean skipMovement(ClassicPiece piece, boolean road, Set<String> eligibleIds) {
        if (!uses(piece) || !piece.id().equals(pieceId) || !road || roadBonus) return false;
        roadBonus = true; remaining = 2;
        eligibleIds.add(piece.id()); return true;
    }

    void clear() { pieceId = null; remaining = 0; roadBonus = false; }

    record Finish(boolean handled, boolean roadGranted, int remaining, String kind) {}
}
