/*
 * Read-only checks that other match classes use before letting a piece act; none of them changes
 * the match. hasLegalAttack and hasLegalMove try MovementRules.validatePath against candidate
 * cells, treat its IllegalArgumentException as unreachable, and return at the first success.
 * guardianInteraction decides whether an enemy Guardian blocks a piece and whether an allied
 * Guardian cancels that block. requireOwnPiece checks ownership and any pending continuation.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.rules.MovementRules;

import java.util.HashSet;
import java.util.Set;

/** Shared read-only gameplay checks. */
final class ClassicTurnQueries {
    private ClassicTurnQueries() {}

    /**
     * Returns true at the first enemy piece whose cell validatePath accepts, so each call costs at
     * most one path check per enemy piece.
     */
    static boolean hasLegalAttack(ClassicMatch match, ClassicPiece attacker) {
        Set<HexCell> occupied =
                new HashSet<>();
        for (ClassicPiece piece : match.pieces()) {
            occupied.add(piece.position());
        }
        // The occupied set includes the defender's own cell, so validatePath decides whether
        // ending on an enemy-held cell is allowed.
        for (ClassicPiece defender : match.pieces()) {
            if (defender.owner() == attacker.owner()) continue;
            try {
                MovementRules.validatePath(
                        attacker.kind(),
                        attacker.position(),
                        defender.position(),
                        match.terrain(),
                        occupied,
                        match.validCells()
                );
                return true;
            } catch (IllegalArgumentException unreachable) {
                // Try every enemy target; reachability is target-specific.
            }
        }
        return false;
    }

    static boolean hasLegalMove(ClassicMatch match, ClassicPiece piece) {
        // Reuse movement rules; any one legal destination is enough.
        Set<HexCell> occupied = occupied(match);
        // Cells held by the player's own pieces, including the piece's own cell, are skipped;
        // empty cells and enemy-held cells are both tried.
        for (HexCell cell : match.validCells()) {
            ClassicPiece occupant = match.pieceAt(cell);
            if (occupant != null && occupant.owner() == piece.owner()) continue;
            try {
                MovementRules.validatePath(
                        piece.kind(),
                        piece.position(),
                        cell,
                        match.terrain(),
                        occupied,
                        match.validCells()
                );
                return true;
            } catch (IllegalArgumentException unreachable) {
                // Try the next hex.
            }
        }
        return false;
    }

    static GuardianInteraction guardianInteraction(ClassicMatch match, ClassicPiece piece) {
        // A piece standing in forest cannot be blocked, so both fields come back null.
        if (match.terrain().get(piece.position()).equals("forest")) {
            return new GuardianInteraction(null, null);
        }
        // The blocker is the first enemy Guardian outside forest on a neighbouring cell; when
        // several qualify, the order of match.pieces() decides.
        ClassicPiece blocker = match.pieces().stream()
                .filter(candidate -> candidate.owner() != piece.owner()
                        && candidate.kind().equals("guardian")
                        && !match.terrain().get(candidate.position()).equals("forest")
                        && BoardGeometry.neighbors(piece.position(), match.validCells())
                        .contains(candidate.position()))
                .findFirst()
                .orElse(null);
        if (blocker == null) return new GuardianInteraction(null, null);
        // The nullifier must be a different allied Guardian outside forest and within
        // inCircularRange of the piece; the identity check stops a Guardian from cancelling its
        // own block.
        ClassicPiece nullifier = match.pieces().stream()
                .filter(candidate -> candidate.owner() == piece.owner()
                        && candidate != piece
                        && candidate.kind().equals("guardian")
                        && !match.terrain().get(candidate.position()).equals("forest")
                        && BoardGeometry.inCircularRange(
                                candidate.position(),
                                piece.position()
                        ))
                .findFirst()
                .orElse(null);
        // At most one field is set, because a nullifier hides the blocker. Example: an adjacent
        // enemy Guardian plus an allied Guardian in range gives (null, nullifier).
        return nullifier == null
                ? new GuardianInteraction(blocker, null)
                : new GuardianInteraction(null, nullifier);
    }

    static Set<HexCell> occupied(ClassicMatch match) {
        Set<HexCell> occupied =
                new HashSet<>();
        // Builds a new set on each call, so callers may change it freely.
        for (ClassicPiece piece : match.pieces()) occupied.add(piece.position());
        return occupied;
    }

    static ClassicPiece requireOwnPiece(
            ClassicMatch match,
            int player,
            String pieceId,
            String continuationPiece
    ) {
        ClassicPiece piece = match.piece(pieceId);
        // Ownership is checked first; after that, with a continuation pending, any other piece of
        // the player is rejected.
        if (piece == null || piece.owner() != player) {
            throw new IllegalArgumentException("Choose one of your own pieces.");
        }
        if (continuationPiece != null && !continuationPiece.equals(piece.id())) {
            throw new IllegalArgumentException(
                    "The highlighted unit must complete this turn.");
        }
        return piece;
    }

    /** The opposing Guardian blocking the unit, or the allied Guardian nullifying that block. */
    record GuardianInteraction(ClassicPiece blocker, ClassicPiece nullifier) {}
}
