/*
 * Keeps the id of the current Guardian nullifier piece and the time it started. blocker asks
 * ClassicTurnQueries about the actor, records any nullifier it reports, and returns the reported
 * blocker. The static helpers build the reveal and the message for a blocked action.
 */
package com.norvelin.engine.match;

final class ClassicGuardianState {
    private String nullifierId;
    private long startedAt;

    ClassicPiece blocker(ClassicMatch match, ClassicPiece actor, long now) {
        ClassicTurnQueries.GuardianInteraction interaction = ClassicTurnQueries.guardianInteraction(match, actor);
        if (interaction.nullifier() != null) {
            nullifierId = interaction.nullifier().id();
            startedAt = now;
        }
        return interaction.blocker();
    }

    static ClassicPendingReveal blockedReveal(
        ClassicPiece actor, ClassicPiece blocker, int turn, long now
    ) {
        return ClassicPendingReveal.guardian(actor.id(), blocker.id(), turn, now);
    }

    static String blockedText(String actorName) {
        return "An enemy Guardian blocked " + actorName
            + "'s action. The blocked unit is revealed for 4 seconds.";
    }

    boolean active() { return nullifierId != null; }
    void recordNullifier(ClassicPiece piece, long now) { nullifierId = piece.id(); startedAt = now; }
    String nullifierId() { return nullifierId; }
    long startedAt() { return startedAt; }
    /**
     * Returns whether a nullifier was set before the reset, and clears both fields.
     */
    boolean clear() { boolean active = active(); nullifierId = null; startedAt = 0; return active; }
}
