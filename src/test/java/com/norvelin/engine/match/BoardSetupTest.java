/*
 * Checks board setup against fixed expectations: terrain counts from SeededTerrain, the seat homes
 * from StartingHomes, and how StartingTechnologies reads a null mode and a null loadout. counts
 * tallies every kind but grassland into a sorted map so it can be compared with Map.of.
 */
package com.norvelin.engine.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.junit.Test;

public class BoardSetupTest {
    private static Map<String, Integer> counts(Map<HexCell, String> terrain) {
        Map<String, Integer> counts = new TreeMap<>();
        terrain.values().stream().filter(kind -> !kind.equals("grassland")).forEach(kind -> counts.merge(kind, 1, Integer::sum));
        return counts;
    }

    @Test
    public void seededTerrainHasTheTableSizesCounts() {
        // Asserting the counts for two seeds requires them not to vary with the seed; the check
        // after the loop requires equal seeds to give equal maps.
        for (String seed : List.of("alpha", "9")) {
            assertEquals(Map.of("city", 2, "forest", 6, "road", 8, "wilderness", 12), counts(SeededTerrain.generate(seed, 2)));
            assertEquals(Map.of("city", 4, "forest", 12, "road", 16, "wilderness", 12), counts(SeededTerrain.generate(seed, 4)));
            assertEquals(Map.of("city", 8, "forest", 24, "road", 33, "wilderness", 43), counts(SeededTerrain.generate(seed, 7)));
        }
        assertEquals(SeededTerrain.generate("alpha", 7), SeededTerrain.generate("alpha", 7));
        // The terrain map's keys must iterate in the same order as cells(4).
        assertEquals(List.copyOf(SeededTerrain.generate("alpha", 4).keySet()), BoardGeometry.cells(4));
    }

    @Test
    public void homesAreDisjointAndOnTheBoard() {
        for (int limit : new int[] {2, 4, 7}) {
            Set<HexCell> board = Set.copyOf(BoardGeometry.cells(limit));
            Set<HexCell> taken = new HashSet<>();
            for (int seat = 0; seat < limit; seat++) {
                StartingHomes.Home home = StartingHomes.forSeat(limit, seat);
                boolean centre = limit == 7 && seat == 6;
                assertEquals(centre ? 61 : 48, home.cells().size());
                // subList(0, 12) throws on fewer than 12 cells and equals the whole list only at
                // exactly 12. So every seat except seat 6 of the seven-player board has exactly 12
                // outer cells, and seat 6's outer is the centre cell alone.
                assertEquals(centre ? List.of(BoardGeometry.sevenCenter()) : home.outer().subList(0, 12), home.outer());
                assertTrue(home.cells().containsAll(home.outer()));
                assertTrue(board.containsAll(home.cells()));
                for (HexCell cell : home.cells()) {
                    // add returns false for a cell already claimed, so homes for one player limit
                    // must not share cells.
                    assertTrue(taken.add(cell));
                }
            }
        }
    }

    @Test
    public void startingTechnologiesReadANullModeAndAMissingLoadoutAsEmptyLoadouts() {
        // Arrays.asList allows the null loadout for seat 1, which List.of would refuse.
        List<List<String>> loadouts = Arrays.asList(List.of("credit", "deny:spy"), null);
        List<Map<String, Integer>> inventories = List.of(Map.of(), Map.of());
        assertEquals(5, StartingTechnologies.startingCreditsFor(0, null, loadouts));
        assertEquals(9, StartingTechnologies.effectiveForPlayer("setup", 0, null, loadouts, inventories).size());
        List<String> opponent = StartingTechnologies.effectiveForPlayer("setup", 1, null, loadouts, inventories);
        assertEquals(9, opponent.size());
        assertFalse(opponent.contains("spy"));
    }
}
