/*
 * Stores a strategy's parameter values in an insertion-ordered map from key to ParameterValue, and
 * reads and writes that map directly as a JSON object. There are two families of readers. The
 * string-keyed readers take a default from the caller. The descriptor-keyed readers fall back to
 * the descriptor's default value, and then to 0, false or "". The setters and put write straight
 * into storage, and sanitize later brings each described entry back within its descriptor's type
 * and range.
 */
package com.evmevik.burin.core.extensions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A strategy's parameters: a typed map keyed by descriptor key ({@code storage} is encoded as a plain
 * {@code {key: ParameterValue}} object).
 */
public final class ParameterValues {
    /**
     * Both constructors and copy build a fresh LinkedHashMap, so changes to a copy's entries don't
     * reach the map it was copied from.
     */
    public Map<String, ParameterValue> storage;

    public ParameterValues() { storage = new LinkedHashMap<>(); }
    /**
     * Jackson decodes the whole object as a map of ParameterValue and hands it to this
     * constructor; a JSON null becomes an empty map.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public ParameterValues(Map<String, ParameterValue> storage) {
        this.storage = storage == null ? new LinkedHashMap<>() : new LinkedHashMap<>(storage);
    }
    /**
     * The map itself is serialized, with no wrapping object around it.
     */
    @JsonValue private Map<String, ParameterValue> jsonValue() { return storage; }

    public ParameterValues copy() { return new ParameterValues(storage); }
    public boolean isEmpty() { return storage.isEmpty(); }

    public ParameterValue get(String key) { return storage.get(key); }
    public void put(String key, ParameterValue value) {
        // Passing null deletes the entry, so storage never holds a null value.
        if (value == null) storage.remove(key); else storage.put(key, value);
    }

    public ParameterValue value(ParameterDescriptor d) {
        ParameterValue v = storage.get(d.key());
        // A stored value wins even if its variant doesn't match the descriptor's type.
        return v != null ? v : d.defaultValue();
    }

    // ---- Typed accessors keyed by string ----
    public double  doubleValue(String key, double def) {
        // The variant conversions apply here: a stored IntegerValue(4) reads as 4.0, and a stored
        // StringValue falls back to def.
        var v = storage.get(key); Double d = v == null ? null : v.doubleValue();
        return d != null ? d : def;
    }
    public int     integer(String key, int def) {
        var v = storage.get(key); Integer i = v == null ? null : v.intValue();
        return i != null ? i : def;
    }
    public boolean bool(String key, boolean def) {
        var v = storage.get(key); Boolean b = v == null ? null : v.boolValue();
        return b != null ? b : def;
    }
    public String  string(String key, String def) {
        var v = storage.get(key); String s = v == null ? null : v.stringValue();
        return s != null ? s : def;
    }

    // ---- Typed accessors keyed by descriptor (fall back to d.defaultValue) ----
    public double  doubleValue(ParameterDescriptor d) {
        // The two-step fallback matters when the stored value has the wrong type: a StringValue
        // under a numeric key yields null, so the descriptor's default is tried next, and 0 is
        // used after that.
        Double v = value(d).doubleValue(); if (v != null) return v;
        Double dv = d.defaultValue().doubleValue(); return dv != null ? dv : 0;
    }
    public int     integer(ParameterDescriptor d) {
        Integer v = value(d).intValue(); if (v != null) return v;
        Integer dv = d.defaultValue().intValue(); return dv != null ? dv : 0;
    }
    public boolean bool(ParameterDescriptor d) {
        Boolean v = value(d).boolValue(); if (v != null) return v;
        Boolean dv = d.defaultValue().boolValue(); return dv != null ? dv : false;
    }
    public String  string(ParameterDescriptor d) {
        String v = value(d).stringValue(); if (v != null) return v;
        String dv = d.defaultValue().stringValue(); return dv != null ? dv : "";
    }

    /**
     * These are aliases that delegate to the shorter-named readers.
     */
    public int     integerValue(String key, int def)                  { return integer(key, def); }
    public boolean boolValue(String key, boolean def)                 { return bool(key, def); }
    public String  stringValue(String key, String def)                { return string(key, def); }
    public int     integerValue(ParameterDescriptor d)                { return integer(d); }
    public boolean boolValue(ParameterDescriptor d)                   { return bool(d); }
    public String  stringValue(ParameterDescriptor d)                 { return string(d); }

    // ---- Typed setters writing directly into storage ----
    public void set(String key, double v)  { storage.put(key, ParameterValue.ofDouble(v)); }
    public void set(String key, int v)     { storage.put(key, ParameterValue.ofInteger(v)); }
    public void set(String key, boolean v) { storage.put(key, ParameterValue.ofBool(v)); }
    /**
     * A null string removes the key, like put.
     */
    public void set(String key, String v)  { if (v == null) storage.remove(key); else storage.put(key, ParameterValue.ofString(v)); }

    /** Re-check every described value against its descriptor's type and range: numeric values are
     * clamped to the range, values that don't fit the type (or aren't one of a choice's options) are
     * removed. Keys without a descriptor are left untouched. */
    public void sanitize(List<ParameterDescriptor> descriptors) {
        // Only keys that have a descriptor and a stored value are examined.
        for (ParameterDescriptor d : descriptors) {
            ParameterValue v = storage.get(d.key());
            if (v == null) continue;
            switch (d.kind().type()) {
                // The five numeric kinds share double handling, so an IntegerValue stored under
                // one of them is rewritten as a DoubleValue.
                case length, feed, angle, percent, number -> {
                    Double x = v.doubleValue();
                    if (x == null) { storage.remove(d.key()); }
                    else {
                        double xv = x;
                        // The value is clamped with max first, then min: with range 0 to 10, 12.5
                        // becomes 10.0 and -1 becomes 0.0.
                        if (d.range() != null) xv = Math.min(Math.max(xv, d.range().lowerBound()), d.range().upperBound());
                        storage.put(d.key(), ParameterValue.ofDouble(xv));
                    }
                }
                case integer -> {
                    Integer x = v.intValue();
                    if (x == null) { storage.remove(d.key()); }
                    else {
                        int xv = x;
                        // The bounds are cast to int, which truncates them, so a range of 0.5 to
                        // 9.9 clamps to 0 to 9. A stored DoubleValue is converted through intValue
                        // and saved as an IntegerValue.
                        if (d.range() != null) xv = Math.min(Math.max(xv, (int) d.range().lowerBound()), (int) d.range().upperBound());
                        storage.put(d.key(), ParameterValue.ofInteger(xv));
                    }
                }
                // Any variant other than BoolValue is removed.
                case bool -> { if (v.boolValue() == null) storage.remove(d.key()); }
                case choice -> {
                    String s = v.stringValue();
                    boolean ok = false;
                    // The value is kept only if its string exactly equals one option's value; a
                    // null string or a non-string value is removed.
                    if (s != null) for (var c : d.kind().options()) if (c.value().equals(s)) { ok = true; break; }
                    if (!ok) storage.remove(d.key());
                }
                // Other kinds are not checked, and their values stay as stored.
                default -> { }
            }
        }
    }

    /**
     * Equality compares map entries only, and LinkedHashMap equality ignores insertion order.
     */
    @Override public boolean equals(Object o) { return o instanceof ParameterValues p && p.storage.equals(storage); }
    @Override public int hashCode() { return storage.hashCode(); }
    @Override public String toString() { return storage.toString(); }
}
