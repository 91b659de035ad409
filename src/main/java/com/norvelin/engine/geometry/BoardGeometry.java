package com.norvelin.engine.geometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Board shapes and hex arithmetic for pointy-top, odd-r offset cells. Distances, lines and
 * rotations go through cube coordinates: x = q - (r - (r & 1)) / 2, z = r, y = -x - z.
 */
public final class BoardGeometry {
    /** Cube steps in the order E, NE, NW, W, SW, SE, as {x, z}. */
    private static final int[][] DIRECTIONS = {{1, 0}, {1, -1}, {0, -1}, {-1, 0}, {-1, 1}, {0, 1}};
    /**
     * Cube x of this centre is 15 - 7 = 8. Rows 15 - 15 to 15 + 15 (radius 11 plus the 4 wing
     * rows) are exactly rows 0 to 30 of the 31-row grid.
     */
    private static final HexCell SEVEN_CENTER = new HexCell(15, 15);
    private static final int SEVEN_RADIUS = 11;
    /**
     * Indexed by seat. Seats 0 and 1 get wings 0 and 3, seats 2 and 3 get 1 and 4, seats 4 and 5
     * get 2 and 5, so each pair is half a turn apart. Seat 6 has no wing.
     */
    private static final int[] SEVEN_SEAT_WINGS = {0, 3, 1, 4, 2, 5};
    /**
     * Static fields initialise in textual order, and board(7) reads SEVEN_CENTER. These three must
     * stay below it, or SEVEN_CENTER is still null when board(7) runs.
     */
    private static final List<HexCell> TWO = board(2);
    private static final List<HexCell> FOUR = board(4);
    private static final List<HexCell> SEVEN = board(7);

    private BoardGeometry() {
    }

    /** The board's cells row by row; any limit but 4 or 7 gives the two-player board. */
    public static List<HexCell> cells(int playerLimit) {
        // Returns shared unmodifiable lists, so callers cannot change a board. Limit 3 or 5 falls
        // back to the two-player board.
        return playerLimit == 4 ? FOUR : playerLimit == 7 ? SEVEN : TWO;
    }

    public static int width(int playerLimit) {
        // 12 x 12 = 144 cells for two players. The four-player 20 x 20 square loses four 4 x 4
        // corners (336 cells). 31 = 2 x 15 + 1 rows for seven players.
        return playerLimit == 4 ? 20 : playerLimit == 7 ? 31 : 12;
    }

    public static int height(int playerLimit) {
        // Every board's grid is square.
        return width(playerLimit);
    }

    public static int distance(HexCell a, HexCell b) {
        int dx = x(b) - x(a);
        int dz = b.r() - a.r();
        // With y = -x - z, |dy| is |dx + dz|. Example: (0,0) to (11,11) gives dx = 6 and dz = 11,
        // so max(6, 11, 17) = 17.
        return Math.max(Math.abs(dx), Math.max(Math.abs(dz), Math.abs(dx + dz)));
    }

    /** The adjacent cells that are in validCells, in the order E, NE, NW, W, SW, SE. */
    public static List<HexCell> neighbors(HexCell cell, Set<HexCell> validCells) {
        List<HexCell> result = new ArrayList<>(6);
        for (int[] direction : DIRECTIONS) {
            // Stepping in cube space covers even and odd rows with one direction table. For
            // example, NE of (3,4) is cube (2,3), which is cell (3,3).
            HexCell next = cube(x(cell) + direction[0], cell.r() + direction[1]);
            if (validCells.contains(next)) {
                result.add(next);
            }
        }
        return result;
    }

    /** The circle range: the cell itself and every cell up to two steps away. */
    public static boolean inCircularRange(HexCell center, HexCell cell) {
        // That is 1 + 6 + 12 = 19 cells on an open board.
        return distance(center, cell) <= 2;
    }

    /**
     * The cells after start up to and including destination along one hex line, or an empty list
     * when there is no such line or a cell on it is not in validCells.
     */
    public static List<HexCell> straightPath(HexCell start, HexCell destination, Set<HexCell> validCells) {
        int steps = distance(start, destination);
        int dx = x(destination) - x(start);
        int dz = destination.r() - start.r();
        // A hex line exists only when dx, dz or dy = -(dx + dz) is zero. Equal cells give no path.
        if (steps == 0 || dx != 0 && dz != 0 && dx + dz != 0) {
            return List.of();
        }
        List<HexCell> path = new ArrayList<>(steps);
        for (int step = 1; step <= steps; step++) {
            // Along a line each nonzero component has magnitude steps, so dx / steps and dz /
            // steps are exact unit steps of -1, 0 or 1.
            HexCell next = cube(x(start) + dx / steps * step, start.r() + dz / steps * step);
            // A single missing cell empties the whole result instead of cutting it short. The
            // start cell itself is never checked.
            if (!validCells.contains(next)) {
                return List.of();
            }
            path.add(next);
        }
        return path;
    }

    public static HexCell sevenCenter() {
        return SEVEN_CENTER;
    }

    /** The centre hexagon of the seven-player board, row by row. */
    public static List<HexCell> sevenCenterCells() {
        List<HexCell> cells = new ArrayList<>();
        for (int r = 0; r < 31; r++) {
            for (int q = 0; q < 31; q++) {
                HexCell cell = new HexCell(q, r);
                // A hexagon of radius 11 holds 1 + 3 x 11 x 12 = 397 cells, and all of them fit
                // inside the 31 x 31 grid.
                if (distance(SEVEN_CENTER, cell) <= SEVEN_RADIUS) {
                    cells.add(cell);
                }
            }
        }
        return cells;
    }

    /**
     * One of the six 12 x 4 wings outside the centre hexagon's sides, sorted q then r. Wing 0 lies
     * below row 26 over the same cube columns; wing k is wing 0 turned k steps.
     */
    public static List<HexCell> sevenWing(int wing) {
        // Only wings 0 to 5 exist. Any other number throws.
        if (wing < 0 || wing > 5) {
            throw new IllegalArgumentException("Wing is invalid.");
        }
        List<HexCell> cells = new ArrayList<>();
        // Rows 27 to 30, the four rows just beyond the hexagon's bottom side.
        for (int r = SEVEN_CENTER.r() + SEVEN_RADIUS + 1; r <= SEVEN_CENTER.r() + SEVEN_RADIUS + 4; r++) {
            // The bottom side spans cube x from 8 - 11 = -3 to 8, which is 12 columns.
            for (int x = x(SEVEN_CENTER) - SEVEN_RADIUS; x <= x(SEVEN_CENTER); x++) {
                cells.add(rotateSevenCell(cube(x, r), wing));
            }
        }
        // Rotation scrambles the row order, so the cells are sorted again by HexCell's q-then-r
        // order.
        cells.sort(Comparator.naturalOrder());
        return cells;
    }

    /** The wing's 12 cells farthest from the centre, sorted q then r. */
    public static List<HexCell> sevenOuterEdge(int wing) {
        return sevenWing(wing).stream()
            .filter(cell -> distance(SEVEN_CENTER, cell) == SEVEN_RADIUS + 4)
            .toList();
    }

    /** Consecutive seats face each other across the centre. */
    public static int sevenSeatWing(int seat) {
        if (seat < 0 || seat >= SEVEN_SEAT_WINGS.length) {
            throw new IllegalArgumentException("Seat has no wing.");
        }
        return SEVEN_SEAT_WINGS[seat];
    }

    /** Turns the cell about the seven-player centre by 60 degrees a turn, clockwise on screen. */
    public static HexCell rotateSevenCell(HexCell cell, int turns) {
        int x = x(cell) - x(SEVEN_CENTER);
        int z = cell.r() - SEVEN_CENTER.r();
        // floorMod lets negative turns work. -6 becomes 0, and -1 becomes 5 turns.
        for (int turn = 0; turn < Math.floorMod(turns, 6); turn++) {
            // One step maps cube (x, y, z) to (-z, -x, -y). Example: (26,15) is relative (11, 0),
            // which becomes (0, 11), which is cell (21,26).
            int y = -x - z;
            x = -z;
            z = -y;
        }
        return cube(x + x(SEVEN_CENTER), z + SEVEN_CENTER.r());
    }

    private static List<HexCell> board(int playerLimit) {
        // The membership set is only filled for seven players. Other limits leave it empty and
        // never read it.
        Set<HexCell> seven = new HashSet<>(playerLimit == 7 ? sevenCenterCells() : List.of());
        for (int wing = 0; playerLimit == 7 && wing < 6; wing++) {
            seven.addAll(sevenWing(wing));
        }
        List<HexCell> cells = new ArrayList<>();
        int size = width(playerLimit);
        for (int r = 0; r < size; r++) {
            for (int q = 0; q < size; q++) {
                HexCell cell = new HexCell(q, r);
                boolean inside = switch (playerLimit) {
                    // A plus shape: a cell is dropped only when both q and r fall in a 4-wide
                    // corner band.
                    case 4 -> q >= 4 && q < 16 || r >= 4 && r < 16;
                    case 7 -> seven.contains(cell);
                    default -> true;
                };
                if (inside) {
                    cells.add(cell);
                }
            }
        }
        // Cells are added row by row (r outer, q inner), so cells(7) starts at (8,0) in the top
        // row.
        return List.copyOf(cells);
    }

    private static int x(HexCell cell) {
        // Subtracting r & 1 makes the numerator even, so Java's truncating division still floors
        // for negative odd rows. For example, r = -1 gives -1.
        return cell.q() - (cell.r() - (cell.r() & 1)) / 2;
    }

    private static HexCell cube(int x, int z) {
        // This is the inverse of x(). Both use the same parity correction on the row.
        return new HexCell(x + (z - (z & 1)) / 2, z);
    }
}
