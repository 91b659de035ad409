package com.norvelin.engine.match;

import java.util.ArrayList;
import java.util.List;

/** Keeps removed pieces visible for a short time after the match is won. */
final class ClassicVictoryPresentation {
    private Long endsAt;
    private List<ClassicPiece> removedPieces = List.of();

    void markFinished(Integer winner, long now) {
        // Later finish calls keep the original deadline, so the presentation window is never
        // extended.
        if (winner != null && endsAt == null) {
            // Only the first finish sets the four-second presentation deadline.
            endsAt = now + 4_000L;
        }
    }

    Long endsAt() {
        return endsAt;
    }

    void preserve(List<ClassicPiece> pieces) {
        removedPieces = List.copyOf(pieces);
    }

    List<ClassicPiece> project(List<ClassicPiece> current, long now) {
        // Once the deadline has passed, or before any winner, removed pieces are no longer shown.
        if (endsAt == null || now >= endsAt) return current;
        List<ClassicPiece> pieces = new ArrayList<>(current);
        pieces.addAll(removedPieces);
        return pieces;
    }
}
