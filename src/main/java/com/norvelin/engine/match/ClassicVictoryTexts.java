/*
 * Asks the lifecycle which players lost a Flag, and if any did, adds their comma-joined names and,
 * once a winner is set, the winner's name to the last action text.
 */
package com.norvelin.engine.match;

import java.util.List;

/** Builds the Flag elimination and winner text. */
final class ClassicVictoryTexts {
    private ClassicVictoryTexts() {}

    static void appendFlagElimination(ClassicMatch match) {
        List<Integer> eliminated = match.lifecycle().resolveFlagLosses(match);
        // With no eliminations the text is left unchanged.
        if (eliminated.isEmpty()) return;
        String names = String.join(
                ", ",
                eliminated.stream()
                        .map(player -> match.players().get(player).name())
                        .toList()
        );
        // The winner is read after resolveFlagLosses, so an elimination that decides the match is
        // announced in the same message.
        match.setLastAction(match.lastAction() + " " + names
                + " lost a Flag and was eliminated."
                + (match.winner() == null ? ""
                        : " " + match.players().get(match.winner()).name()
                                + " wins."));
    }

}
