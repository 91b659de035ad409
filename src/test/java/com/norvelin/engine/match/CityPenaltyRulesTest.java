/*
 * Checks which player and city CityPenaltyRules records for each combat outcome and for an area
 * ability, using a terrain map with two cities and one grassland cell.
 */
package com.norvelin.engine.match;

import static org.junit.Assert.assertEquals;

import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.match.CityPenaltyRules.Penalty;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class CityPenaltyRulesTest {
    private static final HexCell CITY = new HexCell(3, 3);
    private static final HexCell OTHER_CITY = new HexCell(5, 5);
    private static final HexCell GRASS = new HexCell(4, 4);
    private static final Map<HexCell, String> TERRAIN = Map.of(CITY, "city", OTHER_CITY, "city", GRASS, "grassland");

    @Test
    public void combatPenalisesWhoeverKilledOnACity() {
        assertEquals(List.of(new Penalty(0, CITY)), CityPenaltyRules.combat(0, 1, false, "attacker", GRASS, CITY, TERRAIN, List.of()));
        assertEquals(List.of(new Penalty(1, CITY)), CityPenaltyRules.combat(0, 1, false, "defender", CITY, GRASS, TERRAIN, List.of()));
        // With purchase the defender's cell is destination, so the null supportPosition is not
        // consulted; both players get an entry, the defender's first.
        assertEquals(List.of(new Penalty(1, CITY), new Penalty(0, CITY)),
            CityPenaltyRules.combat(0, 1, true, "both", null, CITY, TERRAIN, List.of()));
        assertEquals(List.of(), CityPenaltyRules.combat(0, 1, false, "both", GRASS, GRASS, TERRAIN, List.of()));
    }

    @Test
    public void abilityPenalisesEachCityOnceWithLinkedDeaths() {
        // GRASS adds nothing, and the linked entry equal to the ability's own OTHER_CITY entry is
        // not added a second time.
        assertEquals(List.of(new Penalty(2, CITY), new Penalty(2, OTHER_CITY)),
            CityPenaltyRules.ability("detonate", 2, null, List.of(CITY, GRASS, OTHER_CITY), TERRAIN, List.of(new Penalty(2, OTHER_CITY))));
    }
}
