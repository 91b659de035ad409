/*
 * Builds the list of pieces that would die if the pending combat reveal or the pending ability
 * resolved. If any twins piece dies, every twins piece with the same owner is added at its current
 * position. A LinkedHashMap keyed by piece id keeps the first entry for each piece, in order.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ClassicImpactDeaths {
    private ClassicImpactDeaths() { }

    static List<Map<String, Object>> snapshot(ClassicMatch match) {
        List<ClassicCredits.Death> direct;
        // A combat reveal is checked before a pending ability; with neither, the list is empty.
        if (match.pendingReveal() != null && match.pendingReveal().kind().equals("combat")) {
            direct = ClassicCredits.prospectiveDeaths(match, match.pendingReveal());
        } else if (match.pendingAbility() != null) {
            direct = ClassicAbilities.prospectiveDeaths(match, match.pendingAbility());
        } else {
            return Collections.emptyList();
        }
        Map<String, Map<String, Object>> deaths = new LinkedHashMap<>();
        for (ClassicCredits.Death death : direct) {
            add(deaths, death.piece(), death.cell());
            // Only twins deaths pull in the owner's other twins; the dying twin is skipped by
            // putIfAbsent.
            if (!death.piece().kind().equals("twins")) continue;
            for (ClassicPiece piece : match.pieces()) {
                if (piece.owner() == death.piece().owner() && piece.kind().equals("twins")) {
                    add(deaths, piece, piece.position());
                }
            }
        }
        return List.copyOf(deaths.values());
    }

    private static void add(
        Map<String, Map<String, Object>> deaths, ClassicPiece piece, HexCell cell
    ) {
        // putIfAbsent keeps the first cell recorded, so a direct death's cell wins over a twin's
        // current position.
        deaths.putIfAbsent(piece.id(), ClassicProjection.map(
            "pieceId", piece.id(), "kind", piece.kind(), "q", cell.q(), "r", cell.r()));
    }
}
