package com.evmevik.burin.core;

/// Deterministic math: the same bits on every platform and JVM, so that toolpaths,
/// fixtures and saved results never depend on the machine that computed them.
/// Backed by `StrictMath`, whose results are specified to the bit.
public final class DetMath {
    /**
     * Only static functions; no instances.
     */
    private DetMath() {}

    public static double sin(double a) { return StrictMath.sin(a); }

    public static double cos(double a) { return StrictMath.cos(a); }

    public static double tan(double a) { return StrictMath.tan(a); }

    public static double acos(double a) { return StrictMath.acos(a); }

    public static double atan(double a) { return StrictMath.atan(a); }

    public static double atan2(double y, double x) { return StrictMath.atan2(y, x); }

    public static double exp(double a) { return StrictMath.exp(a); }

    public static double log(double a) { return StrictMath.log(a); }

    public static double log10(double a) { return StrictMath.log10(a); }

    public static double pow(double a, double b) { return StrictMath.pow(a, b); }

    /**
     * StrictMath.hypot avoids overflow and underflow in the intermediate squares, unlike sqrt(a·a
     * + b·b).
     */
    public static double hypot(double a, double b) { return StrictMath.hypot(a, b); }
}
