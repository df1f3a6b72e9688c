/*
 * Modifier keys as a bit set in one int: shift, control, option and command each own one bit, sets
 * combine with bitwise OR and are tested by masking.
 */
package com.evmevik.burin.kit;

/** Tool-event modifier flags. */
public record KeyModifiers(int rawValue) {
    public static final KeyModifiers none   = new KeyModifiers(0);
    public static final KeyModifiers shift  = new KeyModifiers(1 << 0);
    public static final KeyModifiers control = new KeyModifiers(1 << 1);
    public static final KeyModifiers option = new KeyModifiers(1 << 2);
    public static final KeyModifiers command = new KeyModifiers(1 << 3);

    public static KeyModifiers of(KeyModifiers... members) {
        int r = 0;
        for (KeyModifiers m : members) r |= m.rawValue;
        return new KeyModifiers(r);
    }

    /** Build from JavaFX key/mouse modifier booleans. */
    public static KeyModifiers of(boolean shift, boolean control, boolean alt, boolean meta) {
        int r = 0;
        if (shift) r |= KeyModifiers.shift.rawValue;
        if (control) r |= KeyModifiers.control.rawValue;
        // JavaFX alt maps to the option bit and meta to command.
        if (alt) r |= option.rawValue;
        if (meta) r |= command.rawValue;
        return new KeyModifiers(r);
    }

    /**
     * True only when every bit of m is set here, so the empty set is contained in any value, and
     * shift plus control contains shift.
     */
    public boolean contains(KeyModifiers m) { return (rawValue & m.rawValue) == m.rawValue; }
    public KeyModifiers union(KeyModifiers m) { return new KeyModifiers(rawValue | m.rawValue); }
    public boolean isEmpty() { return rawValue == 0; }
}
