package com.evmevik.burin.core;

/**
 * The user's unit system — design data stays millimetres; only what the user sees
 * and types translates.
 */
public enum Units {
    inches,
    millimeters;

    public final String rawValue = name();

    /**
     * Returns null for unknown text, including a null argument.
     */
    public static Units fromRawValue(String raw) {
        for (Units u : values()) if (u.rawValue.equals(raw)) return u;
        return null;
    }

    /** Exact: 1 inch = 25.4 mm by definition. */
    public double mmPerUnit() { return this == inches ? 25.4 : 1.0; }

    public String abbreviation() { return this == inches ? "in" : "mm"; }

    /** Decimal places shown in readouts. */
    public int displayDecimals() { return this == inches ? 4 : 2; }

    public double toMM(double value) { return value * mmPerUnit(); }

    public double fromMM(double mm) { return mm / mmPerUnit(); }

    public String format(double mm) {
        return CFormat.fixed(shown(mm), displayDecimals());
    }

    /** Trimmed text for editable numeric fields ("1.250" → "1.25", "2.000" → "2"). */
    public String trimmed(double mm) {
        String s = format(mm);
        // Only a fractional part is trimmed. Without this check, "100" would lose its zeros.
        if (!s.contains(".")) return s;
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    public double shown(double mm) { return noNegativeZero(fromMM(mm), displayDecimals()); }

    /** Values that round to zero at the displayed precision become +0, so readouts never show -0. */
    public static double noNegativeZero(double value, int decimals) {
        double scale = DetMath.pow(10, decimals);
        // For example, with 2 decimals, -0.004 scales to -0.4 and becomes 0, while -0.005 scales
        // to -0.5 and is kept.
        return Math.abs(value * scale) < 0.5 ? 0 : value;
    }

    /** Feed rates are per-unit-of-time: mm/min vs in/min. */
    public String feedAbbreviation() { return this == inches ? "in/min" : "mm/min"; }
}
