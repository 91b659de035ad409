/*
 * Mutable piece state with a fixed id, kind and first owner, plus an owner, cell and last-moved
 * round that the setters change in place. combatPiece builds a new CombatPiece from the owner,
 * kind and position held at call time.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.rules.CombatPiece;

public final class ClassicPiece {
    private final String id;
    private int owner;
    /**
     * Set once from the constructor's owner and kept unchanged when setOwner later changes the
     * current owner.
     */
    private final int reserveOwner;
    private final String kind;
    private HexCell position;
    // Sentinel for a piece that has not moved yet
    private int lastMovedRound = -99;

    public ClassicPiece(String id, int owner, String kind, HexCell position) {
        this.id = id;
        this.owner = owner;
        reserveOwner = owner;
        this.kind = kind;
        this.position = position;
    }


    public String id() {
        return id;
    }

    public int owner() {
        return owner;
    }

    public int reserveOwner() {
        return reserveOwner;
    }

    public String kind() {
        return kind;
    }

    public HexCell position() {
        return position;
    }

    public int lastMovedRound() {
        return lastMovedRound;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public void setPosition(HexCell position) {
        this.position = position;
    }

    public void setLastMovedRound(int round) {
        lastMovedRound = round;
    }

    /**
     * A new CombatPiece is built on each call, so repeated calls give separate objects.
     */
    public CombatPiece combatPiece() {
        return new CombatPiece(owner, kind, position);
    }
}
