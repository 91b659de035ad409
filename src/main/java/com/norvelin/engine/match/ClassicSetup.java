/*
 * Builds starting state: delegates terrain to SeededTerrain, lays out each player's starting
 * company on a home area, and picks a player color. The layout comes from a random generator
 * seeded by match id and player, so the same inputs always give the same layout.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.random.PythonSeededRandom;
import com.norvelin.engine.rules.UnitDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClassicSetup {
    private static final List<String> COLORS = List.of(
            "Azure", "Crimson", "Verdant", "Gold", "Lilac", "Tawny",
            "Silver", "Ebony", "Ivory", "Amber", "Fuchsia", "Indigo", "Pine");
    private static final List<String> DEFAULT_COLORS = List.of(
            "Ivory", "Ebony", "Indigo", "Crimson", "Verdant", "Gold", "Tawny");

    private ClassicSetup() {}

    static Map<HexCell, String> terrain(String matchId, int playerLimit) {
        return SeededTerrain.generate(matchId, playerLimit);
    }

    static List<ClassicPiece> company(String matchId, int player, int playerLimit,
                                      Map<HexCell, String> terrain) {
        // Uses the player's own number as the starting seat.
        return company(matchId, player, playerLimit, player, terrain);
    }

    static List<ClassicPiece> company(String matchId, int player, int playerLimit,
                                      int startingSeat, Map<HexCell, String> terrain) {
        StartingHomes.Home startingHome =
                StartingHomes.forSeat(playerLimit, startingSeat);
        List<HexCell> home = new ArrayList<>(startingHome.cells());
        // The seed holds match id and player but not startingSeat.
        PythonSeededRandom random = new PythonSeededRandom(
                matchId + ":player:" + player + ":legacy-deployment");
        HexCell flag = random.choice(startingHome.outer());
        // Drops the chosen flag cell and any wilderness cell from the pool before shuffling. The
        // flag cell is then put back at index 0 whatever its terrain.
        home.removeIf(cell -> cell.equals(flag)
                || terrain.get(cell).equals("wilderness"));
        random.shuffle(home);
        home.add(0, flag);
        List<ClassicPiece> pieces = new ArrayList<>();
        int position = 0;
        // Pieces take cells in UnitDefinition.all() order, count by count, so the first piece
        // created gets the flag cell. The home needs at least as many usable cells as the summed
        // counts, or get throws. Ids read like "p2-<kind>-0".
        for (Map.Entry<String, UnitDefinition> entry : UnitDefinition.all().entrySet()) {
            for (int index = 0; index < entry.getValue().count(); index++) {
                pieces.add(new ClassicPiece(
                        "p" + player + "-" + entry.getKey() + "-" + index,
                        player, entry.getKey(), home.get(position++)));
            }
        }
        return pieces;
    }

    /**
     * Tries the requested color, then the backup. Each is trimmed and matched case-insensitively,
     * so " crimson" gives "Crimson". A non-blank name not in COLORS throws even if the other one
     * is valid. A taken color falls through to the seat default (seat must be 0 to 6), then to the
     * first free color. It throws once all 13 are taken.
     */
    static String chooseColor(List<ClassicPlayer> players, String requested,
                              String backup, int seat) {
        Set<String> used = new HashSet<>();
        for (ClassicPlayer player : players) used.add(player.color());
        for (String value : List.of(requested, backup)) {
            if (value == null || value.isBlank()) continue;
            String match = COLORS.stream()
                    .filter(color -> color.equalsIgnoreCase(value.trim())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Choose a valid player color."));
            if (!used.contains(match)) return match;
        }
        if (!used.contains(DEFAULT_COLORS.get(seat))) return DEFAULT_COLORS.get(seat);
        return COLORS.stream().filter(color -> !used.contains(color)).findFirst().orElseThrow();
    }
}
