/*
 * Holds the fixed owner, unit kind and board cell of one piece in a fight resolved by CombatRules.
 */
package com.norvelin.engine.rules;

import com.norvelin.engine.geometry.HexCell;

public final class CombatPiece {
    private final int owner;
    private final String kind;
    private final HexCell position;

    public CombatPiece(int owner, String kind, HexCell position) {
        if (owner < 0 || kind == null || position == null) {
            throw new IllegalArgumentException("Combat piece data is invalid.");
        }
        // The result is unused; the lookup runs the kind through UnitDefinition when the piece is
        // built.
        UnitDefinition.forKey(kind);
        this.owner = owner;
        this.kind = kind;
        this.position = position;
    }

    public int owner() {
        return owner;
    }

    public String kind() {
        return kind;
    }

    public HexCell position() {
        return position;
    }
}
