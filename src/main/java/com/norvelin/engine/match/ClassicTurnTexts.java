/*
 * Builds the message for skipping an optional continuation, choosing the wording by continuation
 * kind and rejecting any other kind with IllegalArgumentException.
 */
package com.norvelin.engine.match;

/** Text helpers for skipped turn continuations. */
final class ClassicTurnTexts {

    private ClassicTurnTexts() {}

    static String skipped(String player, String kind, int chariotActions) {
        return switch (kind) {
            case "movement" -> player + " ended the unit's movement after one hex.";
            case "road" -> player + " skipped the Road's extra move.";
            // Assumes three Chariot attacks in total; with chariotActions 1 the text says 2
            // remain.
            case "chariot" -> player + " skipped "
                    + (3 - chariotActions) + " remaining Chariot attack(s).";
            case "twins" -> player + " skipped the second Twin action.";
            default -> throw new IllegalArgumentException(
                    "There is no optional continuation to skip.");
        };
    }
}
