/*
 * Runs ClassicMatch actions on a hand-built position. arrangeBoard empties the pieces, sets every
 * cell to grassland and places one flag per player, and each test adds pieces with put. Actions
 * that start a reveal are finished with finishReveal before the next step. Refusals are checked by
 * their exact IllegalArgumentException messages. Piece ids count the pieces placed before, so the
 * flags are p0-flag-0 and p1-flag-1, and later ids such as p0-general-2 follow the order of put
 * calls.
 */
package com.norvelin.engine.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norvelin.engine.geometry.HexCell;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/**
 * Actions that need a set-up position: the pieces are arranged on an all-grassland two-player
 * board, then the same ClassicMatch methods run that the routes call.
 */
public class ClassicActionsTest {
    private final ClassicMatch match = new ClassicMatch("actions", 2, false, false, false, "loadout");
    private final long now = 1_000_000L;

    @Before
    public void arrangeBoard() {
        match.addPlayer("Ann", "", "", "", false);
        match.addPlayer("Bob", "", "", "", false);
        match.pieces().clear();
        match.terrain().replaceAll((cell, kind) -> "grassland");
        put(0, "flag", 0, 11);
        put(1, "flag", 11, 0);
    }

    private ClassicPiece put(int owner, String kind, int q, int r) {
        ClassicPiece piece = new ClassicPiece("p" + owner + "-" + kind + "-" + match.pieces().size(), owner, kind, new HexCell(q, r));
        match.pieces().add(piece);
        return piece;
    }

    private static HexCell c(int q, int r) {
        return new HexCell(q, r);
    }

    private String refusal(Runnable action) {
        // Returns the refusal's message so tests can compare its exact wording.
        return assertThrows(IllegalArgumentException.class, action::run).getMessage();
    }

    /** Ends the 4-second reveal as /api/finish-transition does with the reveal's own end time. */
    private void finishReveal() {
        @SuppressWarnings("unchecked")
        Map<String, Object> reveal = (Map<String, Object>) match.snapshot(0, now).get("reveal");
        long endsAt = ((Number) reveal.get("endsAt")).longValue();
        // An end time other than the reveal's own is refused without resolving it; the matching
        // one resolves it, with the clock 4_000 past now.
        assertFalse(match.resolveReveal(endsAt + 1, now + 4_000));
        assertTrue(match.resolveReveal(endsAt, now + 4_000));
    }

    /** Hands the turn back to player 0 with no continuation open. */
    private void backToAnn() {
        // The do-while ends at least one turn even when player 0 already holds it, so the loop
        // runs round to player 0 again.
        do {
            match.endTurn(match.turn());
        } while (match.turn() != 0);
    }

    @Test
    public void movesFollowTheRules() {
        ClassicPiece general = put(0, "general", 5, 8);
        match.terrain().put(c(4, 7), "wilderness");
        assertEquals("It is not your turn.", refusal(() -> match.move(1, general.id(), 5, 7, now)));
        assertEquals("Choose one of your own pieces.", refusal(() -> match.move(0, "p1-flag-1", 11, 1, now)));
        // Row 12 is past the last row of the 12-row two-player board.
        assertEquals("That hex is outside the board.", refusal(() -> match.move(0, general.id(), 5, 12, now)));
        assertEquals("This unit cannot enter the wilderness.", refusal(() -> match.move(0, general.id(), 4, 7, now)));
        // (5,6) is two cube steps from (5,8) (dx 1, dz -2), while (5,7) is one.
        assertEquals("The General cannot reach that hex this turn.", refusal(() -> match.move(0, general.id(), 5, 6, now)));
        match.move(0, general.id(), 5, 7, now);
        assertEquals(c(5, 7), general.position());
        assertEquals(1, match.turn());
    }

    @Test
    public void attacksResolveThroughTheReveal() {
        ClassicPiece general = put(0, "general", 5, 6);
        ClassicPiece scout = put(1, "scout", 5, 5);
        // Moving onto an enemy starts a reveal rather than resolving at once, so the scout stays
        // and a second action is refused.
        match.move(0, general.id(), 5, 5, now);
        assertEquals("Finish the current reveal first.", refusal(() -> match.move(0, general.id(), 5, 5, now)));
        assertEquals(c(5, 5), scout.position());
        finishReveal();
        assertNull(match.piece(scout.id()));
        assertEquals(c(5, 5), general.position());
        assertEquals(1, match.turn());
    }

    @Test
    public void skipEndsAnOpenContinuation() {
        ClassicPiece spy = put(0, "spy", 5, 8);
        match.move(0, spy.id(), 5, 7, now);
        assertEquals(spy.id(), match.continuationPiece());
        match.skipContinuation(0, now);
        assertNull(match.continuationPiece());
        assertEquals(1, match.turn());
        assertEquals("There is no optional continuation to skip.", refusal(() -> match.skipContinuation(1, now)));
    }

    @Test
    public void everyAbilityActsWhereTheRulesAllow() {
        ClassicPiece scout = put(0, "scout", 3, 3);
        ClassicPiece spy = put(1, "spy", 4, 4);
        // The friendly flag is the wrong target, while the spy at (4,4) is one step from the
        // scout.
        assertEquals("Choose an enemy unit within circle range.", refusal(() -> match.useAbility(0, scout.id(), "p0-flag-0", null, null, now)));
        match.useAbility(0, scout.id(), spy.id(), null, null, now);
        finishReveal();
        assertTrue(match.lastAction().startsWith("Scout revealed Spy."));
        backToAnn();

        // Pieces from earlier steps stay on the board, so later steps see the swapped bomb and the
        // converted runner.
        ClassicPiece miner = put(0, "miner", 2, 2);
        ClassicPiece bomb = put(0, "bomb", 8, 8);
        assertEquals("Choose a friendly Bomb.", refusal(() -> match.useAbility(0, miner.id(), scout.id(), null, null, now)));
        match.useAbility(0, miner.id(), bomb.id(), null, null, now);
        finishReveal();
        assertEquals(c(8, 8), miner.position());
        assertEquals(c(2, 2), bomb.position());
        backToAnn();

        ClassicPiece priest = put(0, "priest", 6, 6);
        ClassicPiece runner = put(1, "runner", 7, 6);
        // The spy at (4,4) is three steps from the priest at (6,6), while the runner at (7,6) is
        // beside it on the same row.
        assertEquals("Choose an adjacent enemy unit.", refusal(() -> match.useAbility(0, priest.id(), spy.id(), null, null, now)));
        match.useAbility(0, priest.id(), runner.id(), null, null, now);
        finishReveal();
        assertEquals(0, runner.owner());
        backToAnn();

        ClassicPiece archer = put(0, "archer", 9, 3);
        ClassicPiece guardian = put(1, "guardian", 9, 5);
        // With the guardian's last move at player 1's current round the shot is refused; after the
        // rounds become 5 and 4, a last move in round 3 is accepted.
        guardian.setLastMovedRound(match.rounds().get(1));
        assertEquals("The Archer and target must not have moved last turn.", refusal(() -> match.useAbility(0, archer.id(), guardian.id(), null, null, now)));
        match.rounds().set(0, 5);
        match.rounds().set(1, 4);
        guardian.setLastMovedRound(3);
        match.useAbility(0, archer.id(), guardian.id(), null, null, now);
        finishReveal();
        assertNull(match.piece(guardian.id()));
        backToAnn();

        ClassicPiece portal = put(0, "portal", 1, 10);
        put(0, "portal", 10, 9);
        assertEquals("Choose a hex beside any other friendly Portal.", refusal(() -> match.useAbility(0, portal.id(), "p0-flag-0", 3, 3, now)));
        // (10,10) is one step from the second portal at (10,9), while (3,3) is beside no other
        // portal.
        match.useAbility(0, portal.id(), "p0-flag-0", 10, 10, now);
        finishReveal();
        assertEquals(c(10, 10), match.piece("p0-flag-0").position());
        backToAnn();

        ClassicPiece engineer = put(0, "engineer", 2, 9);
        match.terrain().put(c(3, 9), "forest");
        // (5,9) is two steps east of the forest at (3,9), while (4,9) is one.
        assertEquals("Move the terrain exactly one adjacent hex.", refusal(() -> match.useAbility(0, engineer.id(), null, 5, 9, 3, 9, now)));
        match.useAbility(0, engineer.id(), null, 4, 9, 3, 9, now);
        finishReveal();
        assertEquals("forest", match.terrain().get(c(4, 9)));
        assertEquals("grassland", match.terrain().get(c(3, 9)));
        backToAnn();

        ClassicPiece blast = put(0, "bomb", 6, 1);
        ClassicPiece victim = put(1, "general", 7, 1);
        match.terrain().put(c(2, 2), "forest");
        // bomb now stands on (2,2) after the miner swap, and that cell has just become forest, so
        // only the second bomb can detonate.
        assertEquals("Illegal action: Bomb cannot self-destruct from a Forest.", refusal(() -> match.useAbility(0, bomb.id(), null, null, null, now)));
        match.useAbility(0, blast.id(), null, null, null, now);
        finishReveal();
        assertNull(match.piece(blast.id()));
        // The blast removes the bomb itself and the adjacent enemy general at (7,1).
        assertNull(match.piece(victim.id()));
    }

    @Test
    public void enemyGuardiansBlockGuardiansToo() {
        ClassicPiece guardian = put(0, "guardian", 5, 6);
        put(1, "guardian", 5, 5);
        // The enemy guardian at (5,5) is one step from the mover. The move throws nothing: the
        // guardian stays put and only lastAction reports the block.
        match.move(0, guardian.id(), 5, 7, now);
        assertEquals(c(5, 6), guardian.position());
        assertEquals("An enemy Guardian blocked Ann's action. The blocked unit is revealed for 4 seconds.", match.lastAction());
    }

    @Test
    public void publicHistoryHidesUnitNamesThatContainAPlayerName() {
        ClassicMatch named = new ClassicMatch("chronicle", 2, false, false, false, "loadout");
        named.addPlayer("Gene", "", "", "", false);
        named.addPlayer("Bob", "", "", "", false);
        named.setLastAction("Gene moved General.");
        // Player 1's snapshot replaces General because it contains the name Gene, while the player
        // name itself stays.
        assertEquals("Gene moved unit.", named.snapshot(1, now).get("lastAction"));
    }

    @Test
    public void cityDeathsLetTheNextPlayerChooseAPenalty() {
        match.terrain().put(c(5, 6), "city");
        match.terrain().put(c(5, 5), "city");
        put(0, "general", 5, 6);
        put(1, "general", 5, 5);
        ClassicPiece spy = put(0, "spy", 2, 9);
        // Ids follow put order: p0-general-2 on the city at (5,6) moves onto p1-general-3 on the
        // city at (5,5).
        match.move(0, "p0-general-2", 5, 5, now);
        finishReveal();
        // Player 0 must choose first, and only among player 1's units. Choosing the flag leaves it
        // on the board, and then player 1 removes player 0's spy.
        assertEquals("You are not choosing a city penalty.", refusal(() -> match.chooseCityPenalty(1, "p0-flag-0", now)));
        assertEquals("Choose any unit belonging to the penalized player.", refusal(() -> match.chooseCityPenalty(0, spy.id(), now)));
        match.chooseCityPenalty(0, "p1-flag-1", now);
        finishReveal();
        assertEquals("p1-flag-1", match.piece("p1-flag-1").id());
        match.chooseCityPenalty(1, spy.id(), now);
        finishReveal();
        assertNull(match.piece(spy.id()));
        assertFalse(match.cityPenalties().active());
        assertEquals(1, match.turn());
    }

    @Test
    public void lostWheatIsPlacedBackByItsOwner() {
        put(0, "general", 5, 6);
        put(1, "wheat", 5, 5);
        match.move(0, "p0-general-2", 5, 5, now);
        finishReveal();
        assertEquals("The pending Wheat must be placed first.", refusal(() -> match.move(1, "p1-flag-1", 10, 0, now)));
        assertEquals("The player who lost the Wheat must place it.", refusal(() -> match.placeWheat(0, 10, 0)));
        // (5,4) has no unit of player 1 beside it, while (10,0) lies next to player 1's flag at
        // (11,0).
        assertEquals("Place Wheat on an empty traversable hex beside a friendly unit.", refusal(() -> match.placeWheat(1, 5, 4)));
        match.placeWheat(1, 10, 0);
        assertEquals(c(10, 0), match.piece("p1-wheat-3").position());
    }

    @Test
    public void wildernessIsRemovedAfterFiveCommittedTurns() {
        ClassicPiece general = put(0, "general", 5, 8);
        put(0, "engineer", 6, 8);
        match.terrain().put(c(5, 7), "wilderness");
        assertEquals("Engineers move terrain instead of removing it this way.", refusal(() -> match.removeTerrain(0, "p0-engineer-3", 5, 7, now)));
        assertEquals("Only visible Wilderness can be removed this way.", refusal(() -> match.removeTerrain(0, general.id(), 4, 7, now)));
        match.removeTerrain(0, general.id(), 5, 7, now);
        finishReveal();
        // The removal turn and these four endTurn calls make five. The wilderness is still present
        // before each call and gone after the last.
        for (int turn = 0; turn < 4; turn++) {
            assertEquals("wilderness", match.terrain().get(c(5, 7)));
            match.endTurn(1);
        }
        assertEquals("grassland", match.terrain().get(c(5, 7)));
    }

    @Test
    public void forestMixSwapsUnitsBesideOneForest() {
        ClassicPiece first = put(0, "general", 5, 5);
        ClassicPiece second = put(0, "spy", 6, 5);
        ClassicPiece far = put(0, "scout", 9, 9);
        match.terrain().put(c(6, 4), "forest");
        // (5,5) and (6,5) both touch the forest at (6,4), while the scout at (9,9) does not.
        assertEquals("Choose an adjacent friendly unit beside the same Forest.", refusal(() -> match.mixNearForest(0, first.id(), far.id())));
        match.mixNearForest(0, first.id(), second.id());
        assertEquals(c(6, 5), first.position());
        assertEquals(c(5, 5), second.position());
        assertEquals(1, match.turn());
    }
}
