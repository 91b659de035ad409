package com.norvelin.engine.geometry;

/**
 * One board cell in odd-r offset coordinates: odd rows sit half a hex to the right.
 */
public record HexCell(int q, int r) implements Comparable<HexCell> {
    /** Orders by q, then r. */
    @Override
    public int compareTo(HexCell other) {
        // Integer.compare instead of subtraction, so extreme values cannot overflow the result.
        return q != other.q ? Integer.compare(q, other.q) : Integer.compare(r, other.r);
    }
}
