/*
 * Holds controller settings as register numbers mapped to their raw text values. Each accessor
 * parses its register on demand and returns null, or false for the boolean ones, when the register
 * is missing or doesn't parse.
 */
package com.evmevik.burin.core.machine;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class GrblSettings {
    public GrblSettings() {
        this(new HashMap<>());
    }

    public GrblSettings(Map<Integer, String> values) {
        // The caller's map is copied, so later changes to it don't show here, though the public
        // values field itself can still be replaced or edited.
        this.values = new HashMap<>(values);
    }

    public GrblSettings copy() {
        return new GrblSettings(values);
    }

    public Double number(int register) {
        var v = values.get(register);
        return v == null ? null : Grbl.parseDouble(v);
    }

    private boolean is(int register, double value) {
        var d = number(register);
        // Compares the parsed number exactly, so any text that parses to exactly the given number
        // matches.
        return d != null && d == value;
    }

    public boolean homingEnabled() {
        return is(22, 1);
    }

    public boolean reportsInches() {
        return is(13, 1);
    }

    public Double maxSpindle() {
        return number(30);
    }

    public Boolean laserMode() {
        var d = number(32);
        // Any parsed value other than 1 counts as false; only a missing or unparseable register
        // gives null.
        return d == null ? null : d == 1;
    }

    public Double maxTravelX() {
        return number(130);
    }

    public Double maxTravelY() {
        return number(131);
    }

    public Double routerMaxFeed() {
        var x = number(110);
        var y = number(111);
        // Returns the smaller of registers 110 and 111, so 2000 and 1500 give 1500. Returns null
        // if either is missing or the smaller is not positive.
        return (x != null && y != null && Math.min(x, y) > 0) ? Math.min(x, y) : null;
    }

    public Double routerMaxPlunge() {
        var z = number(112);
        return z != null && z > 0 ? z : null;
    }

    public boolean equals(Object o) {
        return o instanceof GrblSettings other && other.values.equals(values);
    }

    public int hashCode() {
        return Objects.hash(values);
    }

    public String toString() {
        return "GrblSettings" + values;
    }

    public Map<Integer, String> values;
}
