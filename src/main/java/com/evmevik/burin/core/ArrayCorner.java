/*
 * Names the four corners a grid array can grow from, each with a display label and a stored raw
 * string equal to its constant name, used when settings are saved and read back.
 */
package com.evmevik.burin.core;

/** The corner a grid array starts from. */
public enum ArrayCorner {
    topLeft, topRight, bottomLeft, bottomRight;

    public String id() { return rawValue; }

    public String label() {
        return switch (this) {
            case topLeft -> "Top left";
            case topRight -> "Top right";
            case bottomLeft -> "Bottom left";
            case bottomRight -> "Bottom right";
        };
    }

    /**
     * ArrayLayout.grid steps columns rightward from a left corner and rows downward (negative y)
     * from a top one.
     */
    boolean isLeft() { return this == topLeft || this == bottomLeft; }
    boolean isTop() { return this == topLeft || this == topRight; }

    public final String rawValue;

    ArrayCorner() {
        rawValue = name();
    }

    public static ArrayCorner fromRawValue(String rawValue) {
        for (ArrayCorner v : values()) {
            if (v.rawValue.equals(rawValue)) {
                return v;
            }
        }
        // An unknown or null string gives null; ArraySettings then falls back to topLeft.
        return null;
    }
}
