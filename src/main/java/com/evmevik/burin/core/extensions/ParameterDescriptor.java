/*
 * Describes one editable parameter: its key, label, typed kind, default value, optional range,
 * help text, form section, detail and zero meaning. Static factories pair each kind with a
 * ParameterValue of the matching type. The shorter constructors leave the optional fields null.
 * The record is immutable, so withDetail and zero return changed copies, and Kind normalises its
 * options so every kind has a non-null list.
 */
package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.ClosedRange;

import java.util.List;

/** One typed parameter a host knows how to render and bind.
 *  Kind carries only what its type needs: number carries an optional display unit; choice carries
 *  its options; the rest carry nothing. */
public record ParameterDescriptor(String key, String label, ParameterDescriptor.Kind kind, ParameterValue defaultValue,
                                  ClosedRange range, String help, String section, String detail,
                                  ParameterDescriptor.ZeroMeans zero) {

    /** What a zero value means when it is not the number zero, and the value used instead. */
    public sealed interface ZeroMeans permits ZeroMeans.Off, ZeroMeans.Auto {
        /**
         * The value a host puts in place of zero: the on value for Off, the set value for Auto.
         */
        double value();
        /** Zero means off; a switch turns it on at {@code onValue}. */
        record Off(String switchLabel, double onValue) implements ZeroMeans { public double value() { return onValue; } }
        /** Zero means automatic; otherwise {@code setValue} applies. */
        record Auto(String autoLabel, String valueLabel, double setValue) implements ZeroMeans { public double value() { return setValue; } }
    }

    public record Choice(String value, String label) {}

    public record Kind(Kind.Type type, String unit, List<Choice> options) {
        public enum Type { length, feed, angle, percent, number, integer, bool, choice }

        /**
         * Null options become an empty list, and given ones are copied into an unmodifiable list,
         * so options is never null; List.copyOf rejects null elements.
         */
        public Kind { options = options == null ? List.of() : List.copyOf(options); }

        /**
         * Shared instances for the kinds that carry neither a unit nor options; number and choice
         * need per-instance data, so they are built by factories.
         */
        public static final Kind length = new Kind(Type.length, null, null);
        public static final Kind feed = new Kind(Type.feed, null, null);
        public static final Kind angle = new Kind(Type.angle, null, null);
        public static final Kind percent = new Kind(Type.percent, null, null);
        public static final Kind integer = new Kind(Type.integer, null, null);
        public static final Kind bool = new Kind(Type.bool, null, null);

        /**
         * Only number carries a unit, which may be null.
         */
        public static Kind number(String unit) { return new Kind(Type.number, unit, null); }
        public static Kind choice(List<Choice> options) { return new Kind(Type.choice, null, options); }
    }

    // Shorter forms leaving the optional fields null.
    public ParameterDescriptor(String key, String label, Kind kind, ParameterValue defaultValue,
                               ClosedRange range, String help, String section) {
        this(key, label, kind, defaultValue, range, help, section, null, null);
    }
    public ParameterDescriptor(String key, String label, Kind kind, ParameterValue defaultValue) {
        this(key, label, kind, defaultValue, null, null, null, null, null);
    }
    /**
     * Returns a copy with only the detail replaced; the receiver is left unchanged.
     */
    public ParameterDescriptor withDetail(String detail) {
        return new ParameterDescriptor(key, label, kind, defaultValue, range, help, section, detail, zero);
    }
    /**
     * Same copy pattern for the zero meaning; passing null clears it.
     */
    public ParameterDescriptor zero(ZeroMeans meaning) {
        return new ParameterDescriptor(key, label, kind, defaultValue, range, help, section, detail, meaning);
    }

    public String id() { return key; }

    public static ParameterDescriptor length(String key, String label, double mm, ClosedRange range, String help, String section) {
        // The default is wrapped with ParameterValue.ofDouble; range, help and section pass
        // through, and detail and zero stay null.
        return new ParameterDescriptor(key, label, Kind.length, ParameterValue.ofDouble(mm), range, help, section);
    }
    /**
     * Short form with no range, help or section.
     */
    public static ParameterDescriptor length(String key, String label, double mm) { return length(key, label, mm, null, null, null); }

    public static ParameterDescriptor feed(String key, String label, double mmPerMin, ClosedRange range, String help, String section) {
        return new ParameterDescriptor(key, label, Kind.feed, ParameterValue.ofDouble(mmPerMin), range, help, section);
    }
    /**
     * Short form with no range, help or section.
     */
    public static ParameterDescriptor feed(String key, String label, double mmPerMin) { return feed(key, label, mmPerMin, null, null, null); }

    public static ParameterDescriptor angle(String key, String label, double degrees, ClosedRange range, String help, String section) {
        // The degrees are stored as given; the default is not checked against the range here.
        return new ParameterDescriptor(key, label, Kind.angle, ParameterValue.ofDouble(degrees), range, help, section);
    }
    /** Defaults to a 0–360 range. */
    public static ParameterDescriptor angle(String key, String label, double degrees) { return angle(key, label, degrees, new ClosedRange(0.0, 360.0), null, null); }

    /** Fraction, 0–1 by default. */
    public static ParameterDescriptor percent(String key, String label, double fraction, ClosedRange range, String help, String section) {
        return new ParameterDescriptor(key, label, Kind.percent, ParameterValue.ofDouble(fraction), range, help, section);
    }
    /**
     * Defaults the range to 0–1, so a default of 0.5 sits at the middle of that range.
     */
    public static ParameterDescriptor percent(String key, String label, double fraction) { return percent(key, label, fraction, new ClosedRange(0.0, 1.0), null, null); }

    public static ParameterDescriptor number(String key, String label, double value, String unit, ClosedRange range, String help, String section) {
        // Kind.number(unit) builds a fresh Kind carrying the unit, where the other kinds reuse
        // shared instances.
        return new ParameterDescriptor(key, label, Kind.number(unit), ParameterValue.ofDouble(value), range, help, section);
    }
    public static ParameterDescriptor number(String key, String label, double value) { return number(key, label, value, null, null, null, null); }
    /**
     * Unit given, with no range, help or section.
     */
    public static ParameterDescriptor number(String key, String label, double value, String unit) { return number(key, label, value, unit, null, null, null); }

    public static ParameterDescriptor integer(String key, String label, int value, ClosedRange range, String help, String section) {
        // Uses ofInteger rather than ofDouble for the default.
        return new ParameterDescriptor(key, label, Kind.integer, ParameterValue.ofInteger(value), range, help, section);
    }
    public static ParameterDescriptor integer(String key, String label, int value) { return integer(key, label, value, null, null, null); }

    public static ParameterDescriptor bool(String key, String label, boolean value, String help, String section) {
        // Passes a null range, because a boolean has no numeric bounds.
        return new ParameterDescriptor(key, label, Kind.bool, ParameterValue.ofBool(value), null, help, section);
    }
    public static ParameterDescriptor bool(String key, String label, boolean value) { return bool(key, label, value, null, null); }

    public static ParameterDescriptor choice(String key, String label, List<Choice> options, String value, String help, String section) {
        // The selected value is stored with ofString and is not checked against the options; the
        // range is null.
        return new ParameterDescriptor(key, label, Kind.choice(options), ParameterValue.ofString(value), null, help, section);
    }
    /**
     * Short form with no help or section.
     */
    public static ParameterDescriptor choice(String key, String label, List<Choice> options, String value) { return choice(key, label, options, value, null, null); }
}
