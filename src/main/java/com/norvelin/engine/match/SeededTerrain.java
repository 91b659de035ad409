/*
 * Builds the starting terrain map for a match from a seed string: every board cell starts as
 * grassland, then one of three layouts places wilderness, road, forest and city cells. Each layout
 * gives the same result for the same seed, because candidate lists are put in a fixed order before
 * PythonSeededRandom shuffles them and cells are then taken in shuffled order. The two-player
 * layout places cells in mirrored pairs. The four-player layout mirrors one wilderness pattern
 * into four corners and fills each wing separately. The seven-player layout copies one wing's
 * choices through six rotations, then fills the centre.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.random.PythonSeededRandom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SeededTerrain {
    /**
     * Semicolon-separated "q,r" pairs giving the fixed order in which centre candidates are
     * collected for the seven-player board; the shuffle result depends on this order, so
     * reordering it changes every seeded centre layout.
     */
    private static final String SEVEN_CENTER_ITERATION =
        "15,21;7,17;18,17;18,26;8,9;19,9;11,5;19,18;8,18;11,14;11,23;22,10;22,19;14,15;14,24;"
            + "15,7;26,16;15,16;18,12;7,12;15,25;18,21;7,21;19,4;11,9;10,22;22,14;14,10;22,23;"
            + "14,19;15,11;18,7;7,16;18,16;21,18;11,4;10,8;10,17;25,15;10,26;22,9;14,5;22,18;"
            + "14,14;14,23;15,6;17,25;7,11;18,11;6,15;21,13;21,22;10,12;10,21;22,13;14,9;14,18;"
            + "17,20;9,25;21,8;6,19;21,17;21,26;10,7;10,16;25,14;10,25;22,8;14,4;17,6;17,15;9,11;"
            + "17,24;9,20;6,14;21,12;21,21;10,11;13,13;24,13;13,22;16,18;17,10;9,6;17,19;5,17;9,15;"
            + "9,24;21,7;6,18;21,16;20,20;10,6;12,25;13,8;24,17;13,17;16,13;13,26;16,22;17,5;17,14;"
            + "9,10;17,23;9,19;6,13;20,15;20,24;12,20;23,20;13,12;24,12;16,8;13,21;16,17;16,26;17,9;"
            + "9,5;5,16;9,14;20,10;12,6;20,19;12,15;23,15;12,24;13,7;13,16;24,16;16,12;16,21;17,4;9,9;"
            + "19,13;8,13;8,22;19,22;11,18;20,5;20,14;12,10;23,10;20,23;23,19;12,19;4,15;24,11;"
            + "13,11;16,7;16,16;15,20;18,25;19,8;8,8;8,17;19,17;11,13;19,26;11,22;20,9;12,5;20,18;"
            + "23,14;12,14;12,23;15,15;26,15;15,24;7,20;18,20;8,12;19,12;11,8;19,21;8,21;11,17;"
            + "11,26;20,4;20,13;23,9;12,9;23,18;22,22;15,10;18,6;15,19;7,15;18,15;18,24;19,7;8,7;"
            + "19,16;8,16;11,12;19,25;11,21;12,4;22,17;14,13;14,22;15,5;15,14;26,14;18,10;7,10;"
            + "15,23;18,19;7,19;8,11;19,11;11,7;11,16;10,20;25,18;22,12;14,8;22,21;14,17;14,26;"
            + "15,9;18,5;15,18;7,14;18,14;18,23;19,6;21,25;10,15;25,13;10,24;22,7;22,16;14,12;"
            + "14,21;15,4;15,13;18,9;7,9;18,18;21,11;21,20;10,10;10,19;25,17;22,11;14,7;22,20;"
            + "14,16;14,25;17,18;18,4;9,23;21,6;6,17;21,15;21,24;10,5;10,14;25,12;10,23;22,6;"
            + "13,25;14,11;17,13;17,22;9,18;6,12;21,10;21,19;10,9;10,18;25,16;13,20;24,20;14,6;"
            + "16,25;17,8;17,17;5,15;9,13;17,26;9,22;21,5;6,16;21,14;21,23;10,4;10,13;13,6;24,15;"
            + "13,15;16,11;13,24;16,20;17,12;9,8;17,21;9,17;6,11;21,9;20,22;12,18;24,10;13,10;"
            + "16,6;13,19;24,19;16,15;16,24;17,7;17,16;5,14;9,12;9,21;21,4;20,8;20,17;12,13;23,13;"
            + "20,26;23,22;12,22;13,5;24,14;13,14;16,10;13,23;16,19;17,11;9,7;9,16;8,20;19,20;"
            + "11,25;20,12;12,8;23,8;20,21;12,17;23,17;12,26;13,9;16,5;13,18;24,18;16,14;16,23;"
            + "5,13;8,15;19,15;11,11;19,24;11,20;20,7;20,16;23,12;12,12;20,25;12,21;23,21;13,4;"
            + "16,9;15,22;7,18;19,10;8,10;11,6;8,19;19,19;11,15;11,24;20,11;12,7;23,16;12,16;"
            + "16,4;15,8;15,17;7,13;18,13;15,26;18,22;19,5;19,14;8,14;11,10;8,23;19,23;11,19;"
            + "20,6;23,11;12,11;22,15;22,24;14,20;15,12;18,8";

    /**
     * Cells near one corner that the seven-player layout marks as wilderness and then copies
     * through all six rotations.
     */
    private static final List<HexCell> CORNER = List.of(
        new HexCell(26, 15), new HexCell(25, 15), new HexCell(26, 16),
        new HexCell(24, 15), new HexCell(25, 16), new HexCell(25, 17), new HexCell(24, 17)
    );

    private SeededTerrain() {
    }

    /**
     * The LinkedHashMap keeps the iteration order of BoardGeometry.cells, so every cell is present
     * before a layout overwrites it. Player counts other than 2, 4 or 7 throw
     * IllegalArgumentException.
     */
    public static Map<HexCell, String> generate(String seed, int playerLimit) {
        Map<HexCell, String> terrain = new LinkedHashMap<>();
        for (HexCell cell : BoardGeometry.cells(playerLimit)) {
            terrain.put(cell, "grassland");
        }

        switch (playerLimit) {
            case 2 -> duel(seed, terrain);
            case 4 -> cross(seed, terrain);
            case 7 -> seven(seed, terrain);
            default -> throw new IllegalArgumentException("NorveLin supports two, four, or seven players.");
        }
        return terrain;
    }

    private static void duel(String seed, Map<HexCell, String> terrain) {
        Set<HexCell> wilderness = new HashSet<>();
        for (HexCell cell : List.of(
            new HexCell(2, 5), new HexCell(3, 5), new HexCell(2, 6),
            new HexCell(3, 6), new HexCell(3, 7), new HexCell(4, 6)
        )) {
            wilderness.add(cell);
            // Point reflection through the board centre: (2,5) pairs with (9,6), so the six listed
            // cells give twelve wilderness cells.
            wilderness.add(new HexCell(11 - cell.q(), 11 - cell.r()));
        }
        for (HexCell cell : wilderness) {
            terrain.put(cell, "wilderness");
        }

        List<List<HexCell>> pairs = new ArrayList<>();
        // Starting from the wilderness cells keeps them out of the pairs, and adding each mirror
        // stops a pair being listed twice.
        Set<HexCell> seen = new HashSet<>(wilderness);
        for (HexCell cell : BoardGeometry.cells(2)) {
            HexCell mirror = new HexCell(11 - cell.q(), 11 - cell.r());
            if (seen.contains(cell) || mirror.equals(cell)) {
                continue;
            }
            pairs.add(List.of(cell, mirror));
            seen.add(cell);
            seen.add(mirror);
        }
        // Pairs are listed in board order before the shuffle, so a seed always gives the same
        // shuffled list.
        new PythonSeededRandom(seed).shuffle(pairs);

        // The cursor walks the shuffled pairs in order: pairs 0 to 3 become road, 4 to 6 forest
        // and 7 city, so eight pairs (sixteen cells) are used and the list must hold at least
        // eight.
        int cursor = 0;
        for (String kind : List.of("road", "forest", "city")) {
            int pairCount = switch (kind) {
                case "road" -> 4;
                case "forest" -> 3;
                default -> 1;
            };
            for (int count = 0; count < pairCount; count++) {
                for (HexCell cell : pairs.get(cursor++)) {
                    terrain.put(cell, kind);
                }
            }
        }
    }

    private static void cross(String seed, Map<HexCell, String> terrain) {
        // One generator drives the pattern choice and every later shuffle, so changing the order
        // of these calls changes all results for a seed.
        PythonSeededRandom random = new PythonSeededRandom(seed);
        int[][][] patterns = {
            {{1, 1}, {2, 1}, {1, 2}}, {{1, 1}, {2, 1}, {2, 2}},
            {{1, 1}, {1, 2}, {2, 2}}, {{2, 1}, {1, 2}, {2, 2}}
        };
        // Each pattern is three of the four cells in a 2-by-2 block.
        int[][] pattern = patterns[random.choiceIndex(patterns.length)];

        for (boolean flipQ : new boolean[] {false, true}) {
            for (boolean flipR : new boolean[] {false, true}) {
                for (int[] point : pattern) {
                    // The pattern is mirrored with 11 - x, then shifted by 4 into the central
                    // area. For example, point (1,2) with flipQ only gives q = (11 - 1) + 4 = 14
                    // and r = 2 + 4 = 6, so the four flips place twelve wilderness cells.
                    int q = (flipQ ? 11 - point[0] : point[0]) + 4;
                    int r = (flipR ? 11 - point[1] : point[1]) + 4;
                    terrain.put(new HexCell(q, r), "wilderness");
                }
            }
        }

        // The four 12-by-4 strips around the central 12-by-12 square, using half-open ranges as
        // wing() does.
        List<List<HexCell>> wings = List.of(
            wing(4, 16, 0, 4), wing(4, 16, 16, 20),
            wing(0, 4, 4, 16), wing(16, 20, 4, 16)
        );
        for (List<HexCell> wing : wings) {
            List<HexCell> available = new ArrayList<>(wing);
            random.shuffle(available);
            for (String kind : List.of("city", "forest", "road")) {
                // Each wing gets exactly one city, one forest and one road, taken from the end of
                // its shuffled list.
                terrain.put(available.remove(available.size() - 1), kind);
            }
        }

        List<HexCell> central = new ArrayList<>();
        for (int r = 4; r < 16; r++) {
            for (int q = 4; q < 16; q++) {
                HexCell cell = new HexCell(q, r);
                // Relies on every central cell being in the map. Wilderness cells placed above are
                // skipped here.
                if (terrain.get(cell).equals("grassland")) {
                    central.add(cell);
                }
            }
        }
        // After the shuffle, 12 road and then 8 forest cells are taken from the end of the list.
        random.shuffle(central);
        for (String kind : List.of("road", "forest")) {
            int count = kind.equals("road") ? 12 : 8;
            for (int index = 0; index < count; index++) {
                terrain.put(central.remove(central.size() - 1), kind);
            }
        }
    }

    /**
     * Ranges are half-open. The sort gives a fixed q-then-r order, so the later shuffle depends
     * only on the seed.
     */
    private static List<HexCell> wing(int qStart, int qEnd, int rStart, int rEnd) {
        List<HexCell> cells = new ArrayList<>();
        for (int r = rStart; r < rEnd; r++) {
            for (int q = qStart; q < qEnd; q++) {
                cells.add(new HexCell(q, r));
            }
        }
        cells.sort(Comparator.comparingInt(HexCell::q).thenComparingInt(HexCell::r));
        return cells;
    }

    private static void seven(String seed, Map<HexCell, String> terrain) {
        // Seven corner cells in six rotations give up to 42 wilderness cells.
        for (HexCell corner : CORNER) {
            for (int turns = 0; turns < 6; turns++) {
                terrain.put(BoardGeometry.rotateSevenCell(corner, turns), "wilderness");
            }
        }

        // Wing 0 serves as the template. It is sorted before shuffling so the seed alone decides
        // the picks.
        List<HexCell> available = new ArrayList<>(BoardGeometry.sevenWing(0));
        available.sort(Comparator.comparingInt(HexCell::q).thenComparingInt(HexCell::r));
        new PythonSeededRandom(seed).shuffle(available);
        int cursor = 0;
        for (String kind : List.of("road", "forest", "city")) {
            int perWing = switch (kind) {
                case "road" -> 3;
                case "forest" -> 2;
                default -> 1;
            };
            for (int count = 0; count < perWing; count++) {
                // Each template cell is copied into all six rotations, so one pick gives one
                // matching cell in every wing: 3 roads, 2 forests and 1 city each.
                HexCell template = available.get(cursor++);
                for (int turns = 0; turns < 6; turns++) {
                    terrain.put(BoardGeometry.rotateSevenCell(template, turns), kind);
                }
            }
        }

        List<HexCell> central = new ArrayList<>();
        for (String entry : SEVEN_CENTER_ITERATION.split(";")) {
            String[] coordinates = entry.split(",");
            HexCell cell = new HexCell(Integer.parseInt(coordinates[0]), Integer.parseInt(coordinates[1]));
            // The centre cell itself and cells already given a terrain are left out.
            if (!cell.equals(BoardGeometry.sevenCenter()) && terrain.get(cell).equals("grassland")) {
                central.add(cell);
            }
        }
        // A separate generator with a derived seed shuffles the centre, so the centre layout does
        // not depend on how many random calls the wing step used.
        new PythonSeededRandom(seed + ":centre").shuffle(central);
        String[] kinds = {"road", "forest", "city", "wilderness"};
        // Counts pair with kinds by index: 15 road, 12 forest, 2 city and 1 wilderness, 30 cells
        // in all, taken from the end of the shuffled list.
        int[] counts = {15, 12, 2, 1};
        for (int index = 0; index < kinds.length; index++) {
            for (int count = 0; count < counts[index]; count++) {
                terrain.put(central.remove(central.size() - 1), kinds[index]);
            }
        }
    }
}
