/*
 * Gives each seat its home cells and outer edge cells for a two-, four- or seven-player board.
 * forSeat rejects a seat outside 0 to playerLimit - 1, then chooses a layout by player count. Each
 * layout returns a Home record of unmodifiable lists in a fixed order.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class StartingHomes {
    private static final Comparator<HexCell> Q_THEN_R = Comparator.comparingInt(HexCell::q)
        .thenComparingInt(HexCell::r);
    private static final HexCell SEVEN_CENTER = BoardGeometry.sevenCenter();

    private StartingHomes() {
    }

    static Home forSeat(int playerLimit, int seat) {
        if (seat < 0 || seat >= playerLimit) {
            throw new IllegalArgumentException("Starting seat is invalid.");
        }
        return switch (playerLimit) {
            case 2 -> twoPlayer(seat);
            case 4 -> fourPlayer(seat);
            case 7 -> sevenPlayer(seat);
            default -> throw new IllegalArgumentException("NorveLin supports two, four, or seven players.");
        };
    }

    private static Home twoPlayer(int seat) {
        List<HexCell> home = new ArrayList<>();
        List<HexCell> outer = new ArrayList<>();
        // Seat 0 gets rows 8 to 11 with row 11 as its outer edge; seat 1 gets rows 0 to 3 with row
        // 0. Each home is 48 cells.
        int firstRow = seat == 0 ? 8 : 0;
        for (int row = firstRow; row < firstRow + 4; row++) {
            for (int q = 0; q < 12; q++) {
                home.add(new HexCell(q, row));
            }
        }
        for (int q = 0; q < 12; q++) {
            outer.add(new HexCell(q, seat == 0 ? 11 : 0));
        }
        return new Home(List.copyOf(home), List.copyOf(outer));
    }

    private static Home fourPlayer(int seat) {
        List<HexCell> home = new ArrayList<>();
        List<HexCell> outer = new ArrayList<>();
        // Seats 0 and 1 get 12-by-4 bands at the bottom (rows 16 to 19) and top (rows 0 to 3),
        // with q from 4 to 15. Seats 2 and 3 get 4-by-12 bands at the left (q 0 to 3) and right (q
        // 16 to 19). Each outer edge is the band's board-edge row or column.
        if (seat < 2) {
            int start = seat == 0 ? 16 : 0;
            for (int row = start; row < start + 4; row++) {
                for (int q = 4; q < 16; q++) {
                    home.add(new HexCell(q, row));
                }
            }
            for (int q = 4; q < 16; q++) {
                outer.add(new HexCell(q, seat == 0 ? 19 : 0));
            }
        } else {
            int qStart = seat == 2 ? 0 : 16;
            for (int row = 4; row < 16; row++) {
                for (int q = qStart; q < qStart + 4; q++) {
                    home.add(new HexCell(q, row));
                }
            }
            for (int row = 4; row < 16; row++) {
                outer.add(new HexCell(seat == 2 ? 0 : 19, row));
            }
        }
        return new Home(List.copyOf(home), List.copyOf(outer));
    }

    private static Home sevenPlayer(int seat) {
        if (seat < 6) {
            // Seats 0 to 5 map to a wing through BoardGeometry.sevenSeatWing. Both lists are
            // sorted q then r so their order is stable.
            int wing = BoardGeometry.sevenSeatWing(seat);
            return new Home(
                BoardGeometry.sevenWing(wing).stream().sorted(Q_THEN_R).toList(),
                BoardGeometry.sevenOuterEdge(wing).stream().sorted(Q_THEN_R).toList()
            );
        }
        // The seventh seat holds the centre: every cell within four steps of the middle.
        List<HexCell> home = BoardGeometry.sevenCenterCells().stream()
            .filter(cell -> BoardGeometry.distance(SEVEN_CENTER, cell) <= 4)
            .sorted(Comparator.comparingInt((HexCell cell) ->
                BoardGeometry.distance(SEVEN_CENTER, cell)).thenComparingInt(HexCell::r)
                .thenComparingInt(HexCell::q)).toList();
        // The centre seat's outer list holds only the centre cell.
        return new Home(home, List.of(SEVEN_CENTER));
    }

    /**
     * Pairs a seat's home cells with its outer edge cells. Every builder here passes unmodifiable
     * lists.
     */
    record Home(List<HexCell> cells, List<HexCell> outer) {
    }
}
