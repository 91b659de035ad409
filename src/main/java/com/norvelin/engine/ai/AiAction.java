/*
 * Describes one AI decision, either a "move" or an "ability", through factories that fill only the
 * fields each form needs and leave the rest null. Cells are given as q and r coordinate pairs.
 */
package com.norvelin.engine.ai;

import com.norvelin.engine.geometry.HexCell;

public record AiAction(String kind, String pieceId, Integer q, Integer r, String targetId,
                       Integer sourceQ, Integer sourceR) {
    static AiAction ability(String pieceId) {
        return new AiAction("ability", pieceId, null, null, null, null, null);
    }

    static AiAction ability(String pieceId, String targetId) {
        return new AiAction("ability", pieceId, null, null, targetId, null, null);
    }

    static AiAction ability(String pieceId, String targetId, int q, int r) {
        return new AiAction("ability", pieceId, q, r, targetId, null, null);
    }

    /**
     * Only this factory sets sourceQ and sourceR, carrying the bomb cell alongside the
     * destination.
     */
    static AiAction engineerAbility(String pieceId, HexCell destination, HexCell bomb) {
        return new AiAction("ability", pieceId, destination.q(), destination.r(), null, bomb.q(), bomb.r());
    }

    static AiAction move(String pieceId, int q, int r) {
        return new AiAction("move", pieceId, q, r, null, null, null);
    }
}
