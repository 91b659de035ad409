package com.norvelin.engine.server;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Finds a plain one-step move for the viewing player in a state's JSON text, as a player would. */
public final class Moves {
    /**
     * Kinds skipped so the chosen move is a plain step.
     */
    private static final Set<String> SPECIAL = Set.of("twins", "bomb", "flag", "wheat");

    private Moves() {
    }

    /** The /api/move body for the first single unit that can step onto a free grassland cell (no Road bonus follows). */
    @SuppressWarnings("unchecked")
    public static String firstMove(String token, String stateJson) {
        Map<String, Object> state = JsonReader.object(stateJson);
        // Only free grassland is a target, so no terrain effect or combat follows the step.
        Set<HexCell> open = new HashSet<>();
        for (Object value : (List<Object>) state.get("terrain")) {
            Map<String, Object> cell = (Map<String, Object>) value;
            if ("grassland".equals(cell.get("kind"))) {
                open.add(cell(cell));
            }
        }
        List<Map<String, Object>> pieces = (List<Map<String, Object>>) state.get("pieces");
        pieces.forEach(piece -> open.remove(cell(piece)));
        for (Map<String, Object> piece : pieces) {
            // The owner, the player and move are Long values parsed from JSON. A move of 0 means
            // the piece cannot step.
            if (piece.get("owner").equals(state.get("player")) && piece.get("move") instanceof Long move && move > 0
                    && !SPECIAL.contains(piece.get("kind"))) {
                // Returns the first free neighbour of the first eligible piece.
                for (HexCell step : BoardGeometry.neighbors(cell(piece), open)) {
                    return JsonWriter.write(Map.of("token", token, "pieceId", piece.get("id"), "q", step.q(), "r", step.r()));
                }
            }
        }
        throw new AssertionError("No plain move in " + stateJson);
    }

    private static HexCell cell(Map<String, Object> value) {
        // JsonReader gives integers as Long.
        return new HexCell(((Long) value.get("q")).intValue(), ((Long) value.get("r")).intValue());
    }
}
