/*
 * Keeps one map describing the latest focused action; each set call replaces it and stamps a fresh
 * id from a counter that only grows, so two focuses on the same cell still differ.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;

import java.util.Map;

/** Most recent action focus, numbered by a running sequence. */
final class ClassicActionFocus {
    private Map<String, Object> current;
    private int sequence;

    void set(int player, HexCell position, String kind) {
        // Map.of rejects null values, so the kind entry is added only when a kind is given,
        // leaving a four-key map otherwise.
        current = kind == null
                ? Map.of("id", ++sequence, "player", player, "q", position.q(), "r", position.r())
                : Map.of(
                        "id",
                        ++sequence,
                        "player",
                        player,
                        "q",
                        position.q(),
                        "r",
                        position.r(),
                        "kind",
                        kind);
    }

    /**
     * Null until set has been called once.
     */
    Map<String, Object> snapshot() {
        return current;
    }
}
