/*
 * Lists the three ways an array arranges copies, each with a display label and a stored raw string
 * equal to its constant name, which ArraySettings writes to JSON.
 */
package com.evmevik.burin.core;

/** The three ways an array arranges its copies. */
public enum ArrayLayoutKind {
    grid, circle, fill;

    public String id() { return rawValue; }

    public String label() {
        return switch (this) {
            case grid -> "Grid";
            case circle -> "Circle";
            case fill -> "Fill material";
        };
    }

    public final String rawValue;

    ArrayLayoutKind() {
        rawValue = name();
    }

    public static ArrayLayoutKind fromRawValue(String rawValue) {
        for (ArrayLayoutKind v : values()) {
            if (v.rawValue.equals(rawValue)) {
                return v;
            }
        }
        // ArraySettings maps this null to grid.
        return null;
    }
}
