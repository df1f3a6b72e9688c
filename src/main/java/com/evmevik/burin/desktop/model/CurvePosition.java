/*
 * Three positions relative to a curve, each stored as its lowercase constant name and shown with a
 * capitalized label.
 */
package com.evmevik.burin.desktop.model;

public enum CurvePosition {
    above, on, below;

    public String rawValue() { return this.name(); }
    public String label() {
        switch (this) {
            case above: return "Above";
            case on:    return "On";
            default:    return "Below";
        }
    }
    /**
     * Matching is exact and case-sensitive, so a label such as "Above", unknown text, or null
     * gives null rather than throwing.
     */
    public static CurvePosition fromRawValue(String raw) {
        if (raw == null) return null;
        for (CurvePosition p : values()) if (p.name().equals(raw)) return p;
        return null;
    }
}
