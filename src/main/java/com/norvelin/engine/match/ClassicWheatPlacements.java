/*
 * Holds destroyed pieces in a first-in, first-out queue until their owners put them back on the
 * board. destroyed() awards a capture credit and enqueues the piece. snapshot() offers only the
 * head of the queue, with its legal cells, while the match is active and no city penalty is
 * running. place() checks the chosen cell against legalCells(), returns the piece to
 * match.pieces() and dequeues it, so pieces are placed in the order they were destroyed.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClassicWheatPlacements {
    /**
     * Insertion order is placement order; index 0 is the piece whose owner must act next.
     */
    private final List<ClassicPiece> queue = new ArrayList<>();

    boolean pending() {
        return !queue.isEmpty();
    }

    List<ClassicPiece> queue() {
        // Returns an unmodifiable copy, so callers cannot reorder or drop queued pieces.
        return List.copyOf(queue);
    }

    void clear() {
        queue.clear();
    }

    /**
     * Removing one player's pieces can move another player's piece to the head of the queue.
     */
    void removeOwner(int ownerPlayer) {
        queue.removeIf(piece -> piece.owner() == ownerPlayer);
    }

    void destroyed(ClassicMatch match, ClassicPiece piece, int killerOwner, HexCell cell, long at, boolean showEffect) {
        // A self-inflicted loss is credited to whichever player the provenance rules name rather
        // than to the owner. For example, player 2 destroying its own piece credits
        // friendlyWheatCreditOwner(match, 2), while player 1 destroying it credits player 1.
        int creditOwner = killerOwner == piece.owner()
                ? match.provenance().friendlyWheatCreditOwner(match, piece.owner()) : killerOwner;
        match.credits().set(creditOwner, match.credits().get(creditOwner) + 1);
        if (showEffect) {
            match.creditEvents().record(piece, cell, at, false);
        }
        // The piece is enqueued whether or not an effect is shown, so hiding the visual never
        // skips the placement.
        queue.add(piece);
    }

    Map<String, Object> snapshot(ClassicMatch match) {
        // Null means no placement prompt; the queue itself is kept while the match is paused or
        // inactive.
        if (queue.isEmpty() || !match.status().equals("active") || match.cityPenalties().active()) {
            return null;
        }
        ClassicPiece piece = queue.get(0);
        return ClassicProjection.map(
                "player", piece.owner(),
                "pieceId", piece.id(),
                "legalCells", legalCells(match, piece.owner()).stream().map(ClassicProjection::cell).toList()
        );
    }

    List<HexCell> legalCells(ClassicMatch match, int owner) {
        Set<HexCell> cells = new HashSet<>();
        for (ClassicPiece piece : match.pieces()) {
            if (piece.owner() != owner) {
                continue;
            }
            // A cell qualifies if it is a neighbour of any friendly piece, is empty and is not
            // wilderness. The set drops cells shared by two friendly pieces.
            for (HexCell cell : BoardGeometry.neighbors(piece.position(), match.validCells())) {
                if (match.pieceAt(cell) == null && !"wilderness".equals(match.terrain().get(cell))) {
                    cells.add(cell);
                }
            }
        }
        // Sorting by row, then column, gives the client a stable order; for example (q=3, r=1)
        // comes before (q=0, r=2).
        return cells.stream()
                .sorted(Comparator.comparingInt(HexCell::r).thenComparingInt(HexCell::q))
                .toList();
    }

    void place(ClassicMatch match, int player, HexCell cell) {
        if (!match.status().equals("active") || match.hasPendingReveal() || match.cityPenalties().active()) {
            throw new IllegalArgumentException("The Wheat cannot be placed now.");
        }
        if (queue.isEmpty()) {
            throw new IllegalArgumentException("There is no Wheat awaiting placement.");
        }
        ClassicPiece wheat = queue.get(0);
        if (wheat.owner() != player) {
            throw new IllegalArgumentException("The player who lost the Wheat must place it.");
        }
        // Legal cells are recomputed here, so a cell that is no longer empty or adjacent is
        // rejected even if an earlier snapshot offered it.
        if (!legalCells(match, player).contains(cell)) {
            throw new IllegalArgumentException("Place Wheat on an empty traversable hex beside a friendly unit.");
        }
        wheat.setPosition(cell);
        // Sets the piece's last-moved round to the owner's current round.
        wheat.setLastMovedRound(match.rounds().get(player));
        match.pieces().add(wheat);
        match.moveHistory().recordActivity(player, match.rounds().get(player), List.of(wheat.id()));
        // The piece is dequeued only after every check has passed, so a rejected attempt leaves
        // the same piece at the head.
        queue.remove(0);
        match.focusPlacement(player, cell);
        match.setLastAction(match.players().get(player).name() + " placed Wheat.");
        match.advanceRevision();
    }
}
