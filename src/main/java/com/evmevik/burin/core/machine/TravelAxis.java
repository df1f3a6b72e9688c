/*
 * Three travel axes; the ordinal is the index into per-axis arrays and lists.
 */
package com.evmevik.burin.core.machine;

/** A travel axis. */
public enum TravelAxis {
    x, y, z;

    public int index() { return ordinal(); }

    public String letter() {
        return switch (this) {
            case x -> "X";
            case y -> "Y";
            case z -> "Z";
        };
    }
}
