/*
 * Immutable value describing one pending reveal, built through four factories that fix kind to
 * "combat" or "guardian" and set purchase to true only in the two purchase variants. Fields that a
 * kind does not use are left null, zero or false.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;

public record ClassicPendingReveal(
        String kind,
        String attackerId,
        String defenderId,
        String guardianId,
        int player,
        HexCell origin,
        HexCell destination,
        HexCell supportPosition,
        int attackBonus,
        boolean landedOnRoad,
        boolean purchase,
        long startedAt) {

    /**
     * Non-purchase combat, where guardianId is null and purchase is false, while the support cell,
     * attack bonus and road flag come from the caller.
     */
    public static ClassicPendingReveal combat(String attackerId, String defenderId, int player, HexCell origin, HexCell destination, HexCell supportPosition, int attackBonus, boolean landedOnRoad, long startedAt) {
        return new ClassicPendingReveal("combat", attackerId, defenderId, null, player, origin, destination, supportPosition, attackBonus, landedOnRoad, false, startedAt);
    }

    /**
     * The blocked piece is stored in attackerId, and the defender, all three cells and the bonus
     * stay null or zero.
     */
    public static ClassicPendingReveal guardian(String blockedId, String guardianId, int player, long startedAt) {
        return new ClassicPendingReveal("guardian", blockedId, null, guardianId, player, null, null, null, 0, false, false, startedAt);
    }

    /**
     * Same as combat, but with no support cell, a zero bonus, landedOnRoad false and purchase
     * true.
     */
    public static ClassicPendingReveal purchaseCombat(String attackerId, String defenderId, int player, HexCell origin, HexCell destination, long startedAt) {
        return new ClassicPendingReveal("combat", attackerId, defenderId, null, player, origin, destination, null, 0, false, true, startedAt);
    }

    /**
     * Same layout as guardian, differing only in purchase being true.
     */
    public static ClassicPendingReveal purchaseGuardian(String blockedId, String guardianId, int player, long startedAt) {
        return new ClassicPendingReveal("guardian", blockedId, null, guardianId, player, null, null, null, 0, false, true, startedAt);
    }
}
