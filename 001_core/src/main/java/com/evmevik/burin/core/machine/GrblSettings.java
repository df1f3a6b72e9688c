package com.evmevik.burin.core.machine;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** The values the controller reported for $$ (lines of "$0=10" ...). */
public final class GrblSettings {
    public Map<Integer, String> values;

    public GrblSettings() {
        this(new HashMap<>());
    }

    public GrblSettings(Map<Integer, String> values) {
        // Copies the map, so copy() snapshots the values and the caller's map can change later
        // without affecting this object.
        this.values = new HashMap<>(values);
    }

    public GrblSettings copy() {
        return new GrblSettings(values);
    }

    public Double number(int n) {
        String v = values.get(n);
        return v == null ? null : Grbl.parseDouble(v);
    }

    private boolean is(int n, double value) {
        Double d = number(n);
        // Values are compared as numbers, so "1" and "1.000" both match 1. A missing or unparsable
        // value is always false.
        return d != null && d == value;
    }

    /** $22 — homing cycle enabled. */
    public boolean homingEnabled() {
        return is(22, 1);
    }

    /** $13 — whether reports are in inches rather than millimetres. */
    public boolean reportsInches() {
        return is(13, 1);
    }

    /** $30 — the maximum spindle (S) value. */
    public Double maxSpindle() {
        return number(30);
    }

    /** $32 — laser mode; null when the controller didn't report it. */
    public Boolean laserMode() {
        Double d = number(32);
        // Gives null, not false, when $32 is missing or not a number.
        return d == null ? null : d == 1;
    }

    /** $130/$131 — maximum travel in X and Y, as the firmware reports it. */
    public Double maxTravelX() {
        return number(130);
    }

    public Double maxTravelY() {
        return number(131);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GrblSettings o && o.values.equals(values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(values);
    }

    @Override
    public String toString() {
        return "GrblSettings" + values;
    }
}
