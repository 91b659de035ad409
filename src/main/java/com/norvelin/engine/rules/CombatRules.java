/*
 * Resolves a fight between two pieces in a list of occupants, returning "attacker", "defender", or
 * "both" when the ranks are equal. outcome settles bomb cases first, then ranks each side through
 * combatRank and effectiveRank. combatRank decides which attack context a piece receives, and
 * effectiveRank adds movement, flyer and wizard bonuses to the unit's base rank. Spy cases compare
 * the other side's rank against highestRank, the best rank that side's owner reaches in the same
 * context. Indices must lie within the list, and the terrain map must cover every cell read, or
 * IllegalArgumentException is thrown.
 */
package com.norvelin.engine.rules;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CombatRules {
    private CombatRules() {}

    /**
     * Treats no wizard as suppressed, so every piece's wizard support counts.
     */
    public static String outcome(
            List<CombatPiece> occupants,
            int attacker,
            int defender,
            int movedAttacker,
            HexCell attackerSupport,
            int attackerFlyer,
            boolean attackerFlyerSawWilderness,
            Map<HexCell, String> terrainAt
    ) {
        return outcome(
                occupants,
                attacker,
                defender,
                movedAttacker,
                attackerSupport,
                attackerFlyer,
                attackerFlyerSawWilderness,
                terrainAt,
                Collections.emptySet()
        );
    }

    /**
     * suppressedWizards holds occupant indices whose wizard support is left out of their rank.
     */
    public static String outcome(
            List<CombatPiece> occupants,
            int attacker,
            int defender,
            int movedAttacker,
            HexCell attackerSupport,
            int attackerFlyer,
            boolean attackerFlyerSawWilderness,
            Map<HexCell, String> terrainAt,
            Set<Integer> suppressedWizards
    ) {
        requireIndex(occupants, attacker);
        requireIndex(occupants, defender);
        CombatPiece attackerPiece = occupants.get(attacker);
        CombatPiece defenderPiece = occupants.get(defender);
        // Bombs are settled before ranks: a bomb beats any non-miner, and because the attacker is
        // checked first, bomb against bomb returns "attacker".
        if (attackerPiece.kind().equals("bomb") && !defenderPiece.kind().equals("miner")) {
            return "attacker";
        }
        if (defenderPiece.kind().equals("bomb") && !attackerPiece.kind().equals("miner")) {
            return "defender";
        }
        // combatRank gives the movement bonus and support cell only to the index equal to
        // attacker, so the defender ranked next is evaluated at its own cell.
        int attackRank = combatRank(
                occupants,
                attacker,
                attacker,
                movedAttacker,
                attackerSupport,
                attackerFlyer,
                attackerFlyerSawWilderness,
                terrainAt,
                !suppressedWizards.contains(attacker)
        );
        int defendRank = combatRank(
                occupants,
                defender,
                attacker,
                movedAttacker,
                attackerSupport,
                attackerFlyer,
                attackerFlyerSawWilderness,
                terrainAt,
                !suppressedWizards.contains(defender)
        );
        // An attacking spy wins against a defender whose rank equals its owner's best; for
        // example, a defender at 10 with nothing of its owner ranking higher lifts attackRank to
        // 11.
        if (attackerPiece.kind().equals("spy") && defendRank == highestRank(
                occupants,
                defenderPiece.owner(),
                attacker,
                movedAttacker,
                attackerSupport,
                attackerFlyer,
                attackerFlyerSawWilderness,
                terrainAt,
                suppressedWizards
        )) {
            attackRank = defendRank + 1;
        }
        // This runs after the attacker adjustment, so it compares against the possibly raised
        // attackRank.
        if (defenderPiece.kind().equals("spy") && attackRank == highestRank(
                occupants,
                attackerPiece.owner(),
                attacker,
                movedAttacker,
                attackerSupport,
                attackerFlyer,
                attackerFlyerSawWilderness,
                terrainAt,
                suppressedWizards
        )) {
            defendRank = attackRank + 1;
        }
        if (attackRank > defendRank) return "attacker";
        if (defendRank > attackRank) return "defender";
        return "both";
    }

    /**
     * Ranks each of the owner's pieces in the current attack context and keeps the best; only the
     * attacking index gets the movement bonus.
     */
    private static int highestRank(
            List<CombatPiece> occupants,
            int owner,
            int attacker,
            int movedAttacker,
            HexCell attackerSupport,
            int attackerFlyer,
            boolean attackerFlyerSawWilderness,
            Map<HexCell, String> terrainAt,
            Set<Integer> suppressedWizards
    ) {
        int rank = Integer.MIN_VALUE;
        for (int index = 0; index < occupants.size(); index++) {
            if (occupants.get(index).owner() == owner) {
                rank = Math.max(rank, combatRank(
                        occupants,
                        index,
                        attacker,
                        movedAttacker,
                        attackerSupport,
                        attackerFlyer,
                        attackerFlyerSawWilderness,
                        terrainAt,
                        !suppressedWizards.contains(index)
                ));
            }
        }
        // An owner with no occupant leaves the sentinel untouched and is rejected.
        if (rank == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Combat owner has no pieces.");
        }
        return rank;
    }

    private static int combatRank(
            List<CombatPiece> occupants,
            int pieceIndex,
            int attacker,
            int movedAttacker,
            HexCell attackerSupport,
            int attackerFlyer,
            boolean attackerFlyerSawWilderness,
            Map<HexCell, String> terrainAt
    ) {
        return combatRank(
                occupants,
                pieceIndex,
                attacker,
                movedAttacker,
                attackerSupport,
                attackerFlyer,
                attackerFlyerSawWilderness,
                terrainAt,
                true
        );
    }

    private static int combatRank(
            List<CombatPiece> occupants,
            int pieceIndex,
            int attacker,
            int movedAttacker,
            HexCell attackerSupport,
            int attackerFlyer,
            boolean attackerFlyerSawWilderness,
            Map<HexCell, String> terrainAt,
            boolean wizardSupportCounts
    ) {
        // Only the attacking index gets movedAttacker and the support cell. For that index the
        // flag passed on is true, which turns off the flyer wilderness bonus. Every other piece is
        // ranked at its own cell with no movement bonus.
        boolean moved = pieceIndex == attacker;
        return effectiveRank(
                occupants,
                pieceIndex,
                moved ? movedAttacker : 0,
                moved ? attackerSupport : null,
                moved,
                attackerFlyer,
                attackerFlyerSawWilderness,
                terrainAt,
                wizardSupportCounts
        );
    }

    /**
     * Same as the nine-argument form, with wizard support counted.
     */
    public static int effectiveRank(
            List<CombatPiece> occupants,
            int pieceIndex,
            int movedAttacker,
            HexCell attackerSupport,
            boolean supportKnownUnmovedByUnknownUnit,
            int attackerFlyer,
            boolean attackerFlyerSawWilderness,
            Map<HexCell, String> terrainAt
    ) {
        return effectiveRank(
                occupants,
                pieceIndex,
                movedAttacker,
                attackerSupport,
                supportKnownUnmovedByUnknownUnit,
                attackerFlyer,
                attackerFlyerSawWilderness,
                terrainAt,
                true
        );
    }

    public static int effectiveRank(
            List<CombatPiece> occupants,
            int pieceIndex,
            int movedAttacker,
            HexCell attackerSupport,
            boolean supportKnownUnmovedByUnknownUnit,
            int attackerFlyer,
            boolean attackerFlyerSawWilderness,
            Map<HexCell, String> terrainAt,
            boolean wizardSupportCounts
    ) {
        requireIndex(occupants, pieceIndex);
        CombatPiece piece = occupants.get(pieceIndex);
        // Wilderness and wizard range are measured from the support cell when one is given,
        // otherwise from the piece's own cell.
        HexCell center = attackerSupport == null ? piece.position() : attackerSupport;
        // Because && binds tighter than ||, a flyer without the flag gets the bonus if the center
        // is wilderness, or if it is attackerFlyer and attackerFlyerSawWilderness is set.
        boolean flyerWilderness = piece.kind().equals("flyer") && !supportKnownUnmovedByUnknownUnit
                && (terrainAt(terrainAt, center).equals("wilderness")
                    || pieceIndex == attackerFlyer && attackerFlyerSawWilderness);
        // For example, base rank 5, movedAttacker 1, a flyer wilderness bonus and two supporting
        // wizards give 5 + 1 + 2 + 4 = 12.
        int rank = UnitDefinition.forKey(piece.kind()).rank() + movedAttacker;
        if (flyerWilderness) rank += 2;
        if (wizardSupportCounts) rank += 2 * supportingWizards(occupants, pieceIndex, center, terrainAt);
        return rank;
    }

    private static int supportingWizards(
            List<CombatPiece> occupants,
            int pieceIndex,
            HexCell center,
            Map<HexCell, String> terrainAt
    ) {
        CombatPiece piece = occupants.get(pieceIndex);
        // A forest center cancels all wizard support, and a wizard standing in forest does not
        // count either.
        if (terrainAt(terrainAt, center).equals("forest")) return 0;
        int total = 0;
        for (int index = 0; index < occupants.size(); index++) {
            CombatPiece other = occupants.get(index);
            // The piece never supports itself; other wizards of its owner count if they are in
            // circular range of the center.
            if (index != pieceIndex
                    && other.owner() == piece.owner()
                    && other.kind().equals("wizard")
                    && !terrainAt(terrainAt, other.position()).equals("forest")
                    && BoardGeometry.inCircularRange(other.position(), center)) {
                total++;
            }
        }
        return total;
    }

    /**
     * A cell missing from the map throws rather than defaulting to any terrain.
     */
    private static String terrainAt(Map<HexCell, String> terrainAt, HexCell cell) {
        String terrain = terrainAt.get(cell);
        if (terrain == null) throw new IllegalArgumentException("Combat terrain is incomplete.");
        return terrain;
    }

    private static void requireIndex(List<CombatPiece> occupants, int index) {
        // Checked before list access by index, so a bad index gives the combat error rather than
        // IndexOutOfBoundsException.
        if (index < 0 || index >= occupants.size()) {
            throw new IllegalArgumentException("Combat piece index is invalid.");
        }
    }
}
