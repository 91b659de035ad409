/*
 * Exercises the rule checks in isolation on one shared board: action admission with its ordered
 * refusal messages, movement paths for ordinary units, flyers and the straight-moving Runner, and
 * combat outcomes. Each refusal is matched by its exact message, so changing a message or the
 * order of checks breaks these tests.
 */
package com.norvelin.engine.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;

public class RulesTest {
    /**
     * Every movement case passes this set as the board, so cells outside it, such as (-1, 0), are
     * refused as off-board.
     */
    private static final Set<HexCell> BOARD = Set.copyOf(BoardGeometry.cells(2));

    private static HexCell c(int q, int r) {
        return new HexCell(q, r);
    }

    /**
     * Arguments come in kind-then-cell pairs that overwrite the grassland default; an odd count
     * throws ArrayIndexOutOfBoundsException and a swapped pair throws ClassCastException.
     */
    private static Map<HexCell, String> grass(Object... kindsAndCells) {
        Map<HexCell, String> terrain = new HashMap<>();
        BOARD.forEach(cell -> terrain.put(cell, "grassland"));
        for (int index = 0; index < kindsAndCells.length; index += 2) {
            terrain.put((HexCell) kindsAndCells[index + 1], (String) kindsAndCells[index]);
        }
        return terrain;
    }

    /**
     * Fills the other constructor arguments with fixed values, among them the player set {0, 1},
     * so each case varies only the flags it tests.
     */
    private static ActionAdmissionState state(String status, boolean paused, boolean reveal, int wheat, boolean purchase,
            boolean forest, Set<Integer> eliminated, Integer continuation) {
        return new ActionAdmissionState(status, paused, reveal, false, wheat, purchase, forest, false, 0,
            Set.of(0, 1), eliminated, Set.of(), null, continuation);
    }

    /**
     * Returns the refusal message, and fails the test if validatePieceAction accepts the action.
     */
    private static String refusal(ActionAdmissionState state, int player, int piece, int owner) {
        return assertThrows(IllegalArgumentException.class,
            () -> ActionAdmissionRules.validatePieceAction(state, player, piece, owner)).getMessage();
    }

    @Test
    public void admissionReportsTheFirstFailedCheck() {
        // Each following line clears the condition that failed on the line before, so together
        // they fix the check order: status, reveal, Wheat, purchases, Forest swaps, pause,
        // elimination, turn, ownership, continuation.
        assertEquals("The match is not active.", refusal(state("waiting", true, true, 1, true, true, Set.of(), null), 0, 1, 0));
        assertEquals("Finish the current reveal or city penalty first.", refusal(state("active", true, true, 1, true, true, Set.of(), null), 0, 1, 0));
        assertEquals("The pending Wheat must be placed first.", refusal(state("active", true, false, 1, true, true, Set.of(), null), 0, 1, 0));
        assertEquals("Finish placing the purchased units first.", refusal(state("active", true, false, 0, true, true, Set.of(), null), 0, 1, 0));
        assertEquals("Finish or skip the remaining Forest swaps first.", refusal(state("active", true, false, 0, false, true, Set.of(), null), 0, 1, 0));
        assertEquals("This match is paused.", refusal(state("active", true, false, 0, false, false, Set.of(), null), 0, 1, 0));
        // Built directly because this case also passes Set.of(0) where the helper passes Set.of(0,
        // 1), with player 1 in the eliminated set.
        assertEquals("This player has been eliminated.", refusal(new ActionAdmissionState("active", false, false, false, 0, false, false,
            false, 0, Set.of(0), Set.of(1), Set.of(), null, null), 1, 1, 1));
        // Everything is clear here except that piece 4 is set as the continuation, which the
        // remaining checks run against.
        ActionAdmissionState open = state("active", false, false, 0, false, false, Set.of(), 4);
        assertEquals("It is not your turn.", refusal(open, 1, 1, 1));
        assertEquals("Choose one of your own pieces.", refusal(open, 0, 1, 1));
        // A negative piece id is refused as not owned even though the owner argument matches the
        // player.
        assertEquals("Choose one of your own pieces.", refusal(open, 0, -1, 0));
        assertEquals("The highlighted unit must complete this turn.", refusal(open, 0, 1, 0));
        ActionAdmissionRules.validatePieceAction(open, 0, 4, 0);
    }

    @Test
    public void movementFindsPathsWithinTheTerrainRules() {
        Map<HexCell, String> terrain = grass("wilderness", c(4, 4), "forest", c(5, 5));
        // The returned path leaves out the start cell and ends on the target.
        assertEquals(List.of(c(3, 3), c(3, 2)), MovementRules.validatePath("scout", c(3, 4), c(3, 2), terrain, Set.of(), BOARD));
        // Occupying the direct middle cell makes the search take a detour of the same length
        // through (2, 3).
        assertEquals(List.of(c(2, 3), c(3, 2)), MovementRules.validatePath("scout", c(3, 4), c(3, 2), terrain, Set.of(c(3, 3)), BOARD));
        assertEquals("The Scout cannot reach that hex this turn.", assertThrows(IllegalArgumentException.class,
            () -> MovementRules.validatePath("scout", c(3, 4), c(3, 1), terrain, Set.of(), BOARD)).getMessage());
        assertEquals("This unit cannot enter the wilderness.", assertThrows(IllegalArgumentException.class,
            () -> MovementRules.validatePath("scout", c(3, 4), c(4, 4), terrain, Set.of(), BOARD)).getMessage());
        // The flyer enters, in one step, the wilderness that stopped the scout.
        assertEquals(List.of(c(4, 4)), MovementRules.validatePath("flyer", c(3, 4), c(4, 4), terrain, Set.of(), BOARD));
        // With (5, 6) occupied no allowed route is left within reach, and the refusal uses the
        // reach message, not one naming the blocker.
        assertEquals("The Scout cannot reach that hex this turn.", assertThrows(IllegalArgumentException.class,
            () -> MovementRules.validatePath("scout", c(4, 6), c(6, 5), terrain, Set.of(c(5, 6)), BOARD)).getMessage());
        assertEquals("That hex is outside the board.", assertThrows(IllegalArgumentException.class,
            () -> MovementRules.validatePath("scout", c(0, 0), c(-1, 0), terrain, Set.of(), BOARD)).getMessage());
        assertEquals("The Bomb cannot move.", assertThrows(IllegalArgumentException.class,
            () -> MovementRules.validatePath("bomb", c(0, 0), c(1, 0), terrain, Set.of(), BOARD)).getMessage());
    }

    @Test
    public void runnerMovesOnlyInAClearStraightLine() {
        Map<HexCell, String> terrain = grass("forest", c(2, 0));
        // The occupied target is accepted while an occupied middle cell blocks, as the
        // next-but-one assertion shows, so only cells before the destination must be free.
        assertEquals(List.of(c(0, 1), c(1, 2), c(1, 3), c(2, 4)), MovementRules.validatePath("runner", c(0, 0), c(2, 4), terrain, Set.of(c(2, 4)), BOARD));
        assertEquals("The Runner must move in a straight hex line.", assertThrows(IllegalArgumentException.class,
            () -> MovementRules.validatePath("runner", c(0, 0), c(2, 1), terrain, Set.of(), BOARD)).getMessage());
        assertEquals("The Runner's path is blocked.", assertThrows(IllegalArgumentException.class,
            () -> MovementRules.validatePath("runner", c(0, 0), c(2, 4), terrain, Set.of(c(1, 2)), BOARD)).getMessage());
        // The line from (0, 0) to (4, 0) crosses the Forest at (2, 0), and carrying on beyond it
        // is refused.
        assertEquals("The Runner must end its move upon entering a Forest.", assertThrows(IllegalArgumentException.class,
            () -> MovementRules.validatePath("runner", c(0, 0), c(4, 0), terrain, Set.of(), BOARD)).getMessage());
    }

    @Test
    public void combatComparesEffectiveRanks() {
        Map<HexCell, String> terrain = grass("wilderness", c(5, 5), "forest", c(8, 8));
        HexCell at = c(5, 4);
        assertEquals("attacker", outcome(List.of(piece(0, "general", at), piece(1, "chariot", at)), terrain));
        assertEquals("both", outcome(List.of(piece(0, "scout", at), piece(1, "runner", at)), terrain));
        assertEquals("defender", outcome(List.of(piece(0, "general", at), piece(1, "bomb", at)), terrain));
        assertEquals("attacker", outcome(List.of(piece(0, "miner", at), piece(1, "bomb", at)), terrain));
        assertEquals("attacker", outcome(List.of(piece(0, "spy", at), piece(1, "general", at)), terrain));
        // Occupants may include pieces on other cells, like this general at (0, 0) and the wizard
        // on the next line, so outcome receives more than the two contestants.
        assertEquals("defender", outcome(List.of(piece(0, "spy", at), piece(1, "scout", at), piece(1, "general", c(0, 0))), terrain));
        assertEquals("attacker", outcome(List.of(piece(0, "scout", at), piece(1, "miner", at), piece(0, "wizard", c(6, 4))), terrain));
        assertEquals("both", outcome(List.of(piece(0, "chariot", c(5, 5)), piece(1, "flyer", c(5, 5))), terrain));
        // Differs from the helper only in the third argument, 1 instead of 0, and is fought on the
        // Forest cell with a defending wizard listed at (8, 7).
        assertEquals("attacker", CombatRules.outcome(List.of(piece(0, "scout", c(8, 8)), piece(1, "runner", c(8, 8)), piece(1, "wizard", c(8, 7))),
            0, 1, 1, null, -1, false, terrain));
    }

    private static CombatPiece piece(int owner, String kind, HexCell cell) {
        return new CombatPiece(owner, kind, cell);
    }

    /**
     * Fixes every argument but occupants and terrain, so these cases differ only in who stands
     * where.
     */
    private static String outcome(List<CombatPiece> occupants, Map<HexCell, String> terrain) {
        return CombatRules.outcome(occupants, 0, 1, 0, null, -1, false, terrain);
    }
}
