/*
 * Checks BoardGeometry's odd-r hex arithmetic against hand-worked cells: distances, neighbour
 * order, straight paths, circle range, the three board shapes and turns about the seven-player
 * centre. TWO, FOUR and SEVEN are built once from cells and serve as validCells. all() is a 16 by
 * 16 square around the two-player board, so interior cells keep all six neighbours.
 */
package com.norvelin.engine.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

public class BoardGeometryTest {
    private static final Set<HexCell> TWO = Set.copyOf(BoardGeometry.cells(2));
    private static final Set<HexCell> FOUR = Set.copyOf(BoardGeometry.cells(4));
    private static final Set<HexCell> SEVEN = Set.copyOf(BoardGeometry.cells(7));

    private static HexCell c(int q, int r) {
        return new HexCell(q, r);
    }

    private static Set<HexCell> all() {
        Set<HexCell> cells = new HashSet<>();
        for (int q = -2; q < 14; q++) {
            for (int r = -2; r < 14; r++) {
                cells.add(c(q, r));
            }
        }
        return cells;
    }

    @Test
    public void distancesFollowOddRowOffsets() {
        assertEquals(1, BoardGeometry.distance(c(0, 0), c(0, 1)));
        // (0,0) has cube x 0, z 0 and (1,1) has x 1, z 1, so dx + dz is 2 even though the cells
        // look diagonal.
        assertEquals(2, BoardGeometry.distance(c(0, 0), c(1, 1)));
        assertEquals(7, BoardGeometry.distance(c(2, 5), c(9, 6)));
        assertEquals(17, BoardGeometry.distance(c(0, 0), c(11, 11)));
        assertEquals(15, BoardGeometry.distance(c(15, 15), c(15, 30)));
    }

    @Test
    public void neighborsComeInDirectionOrderAndStayOnTheBoard() {
        // Row 4 is even, so the rows above and below use q 2 and 3; for odd row 5 on the next line
        // they shift to q 3 and 4.
        assertEquals(List.of(c(4, 4), c(3, 3), c(2, 3), c(2, 4), c(2, 5), c(3, 5)), BoardGeometry.neighbors(c(3, 4), all()));
        assertEquals(List.of(c(4, 5), c(4, 4), c(3, 4), c(2, 5), c(3, 6), c(4, 6)), BoardGeometry.neighbors(c(3, 5), all()));
        assertEquals(List.of(c(1, 0), c(0, 1)), BoardGeometry.neighbors(c(0, 0), TWO));
        // The NW step from (4,4) lands on (3,3), which lies in the four-player board's cut corner,
        // so only five neighbours remain.
        assertEquals(List.of(c(5, 4), c(4, 3), c(3, 4), c(3, 5), c(4, 5)), BoardGeometry.neighbors(c(4, 4), FOUR));
        for (HexCell cell : TWO) {
            for (HexCell other : TWO) {
                assertEquals(BoardGeometry.distance(cell, other) == 1, BoardGeometry.neighbors(cell, TWO).contains(other));
            }
        }
    }

    @Test
    public void straightPathsFollowOneLineOrAreEmpty() {
        assertEquals(List.of(c(1, 0), c(2, 0), c(3, 0)), BoardGeometry.straightPath(c(0, 0), c(3, 0), TWO));
        assertEquals(List.of(c(0, 1), c(1, 2), c(1, 3)), BoardGeometry.straightPath(c(0, 0), c(1, 3), TWO));
        assertEquals(List.of(c(3, 3), c(4, 2), c(4, 1), c(5, 0)), BoardGeometry.straightPath(c(3, 4), c(5, 0), TWO));
        assertEquals(List.of(c(3, 1), c(3, 2), c(2, 3), c(2, 4)), BoardGeometry.straightPath(c(4, 0), c(2, 4), TWO));
        // (2,1) is two x and one z from the start, on none of the three cube axes, so no line
        // exists.
        assertEquals(List.of(), BoardGeometry.straightPath(c(0, 0), c(2, 1), TWO));
        // The line that works on the two-player board passes (2,3), which the four-player board
        // lacks, so the whole path is dropped.
        assertEquals(List.of(), BoardGeometry.straightPath(c(4, 0), c(2, 4), FOUR));
        assertEquals(List.of(), BoardGeometry.straightPath(c(3, 3), c(3, 3), TWO));
    }

    @Test
    public void circularRangeReachesTwoSteps() {
        assertTrue(BoardGeometry.inCircularRange(c(3, 4), c(3, 4)));
        assertTrue(BoardGeometry.inCircularRange(c(3, 4), c(5, 4)));
        assertTrue(BoardGeometry.inCircularRange(c(3, 4), c(4, 6)));
        assertFalse(BoardGeometry.inCircularRange(c(3, 4), c(6, 4)));
    }

    @Test
    public void boardsHaveTheirShapes() {
        assertEquals(144, TWO.size());
        assertEquals(336, FOUR.size());
        assertFalse(FOUR.contains(c(3, 3)));
        // 685 is 397 centre cells plus six wings of 48, so with the union check below the centre
        // and the wings cannot overlap.
        assertEquals(685, SEVEN.size());
        assertEquals(c(8, 0), BoardGeometry.cells(7).get(0));
        assertEquals(c(23, 30), BoardGeometry.cells(7).get(684));
        assertEquals(BoardGeometry.cells(2), BoardGeometry.cells(3));
        assertEquals(31, BoardGeometry.width(7));
        assertEquals(397, BoardGeometry.sevenCenterCells().size());
        Set<HexCell> wings = new HashSet<>(BoardGeometry.sevenCenterCells());
        for (int wing = 0; wing < 6; wing++) {
            assertEquals(48, BoardGeometry.sevenWing(wing).size());
            wings.addAll(BoardGeometry.sevenWing(wing));
        }
        assertEquals(SEVEN, wings);
    }

    @Test
    public void sevenBoardTurnsAboutItsCentre() {
        // (26,15) is 11 cube steps east of the centre at cube x 8. One turn moves the offset to x
        // 0, z 11, giving cube (8,26), which is offset (21,26).
        assertEquals(c(21, 26), BoardGeometry.rotateSevenCell(c(26, 15), 1));
        assertEquals(c(20, 25), BoardGeometry.rotateSevenCell(c(25, 15), 1));
        assertEquals(c(20, 26), BoardGeometry.rotateSevenCell(c(26, 16), 1));
        assertEquals(c(4, 15), BoardGeometry.rotateSevenCell(c(26, 15), 3));
        assertEquals(c(26, 15), BoardGeometry.rotateSevenCell(c(26, 15), -6));
        assertEquals(List.of(c(12, 30), c(13, 30), c(14, 30), c(15, 30), c(16, 30), c(17, 30), c(18, 30), c(19, 30),
            c(20, 30), c(21, 30), c(22, 30), c(23, 30)), BoardGeometry.sevenOuterEdge(0));
        // Wing 3 is wing 0 turned half way round, so its outer edge lies on row 0 and sorts (8,0)
        // first.
        assertEquals(c(8, 0), BoardGeometry.sevenOuterEdge(3).get(0));
        assertEquals(3, BoardGeometry.sevenSeatWing(1));
    }
}
