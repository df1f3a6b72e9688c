package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.ClosedRange;

import java.util.List;

/**
 * A plugin-tunable setting, described as data. It names the setting, types its value via
 * {@link ParameterDescriptor.Kind}, carries a default {@link ParameterValue}, and optionally a range, help text and
 * section; it does <em>not</em> store a current value or render UI.
 *
 * <p>{@link #key} is the stable identity the setting's value is stored under; {@link #label} is the human-facing
 * text. {@link #id} is an alias for {@link #key}.
 */
public record ParameterDescriptor(
        String key,
        String label,
        ParameterDescriptor.Kind kind,
        ParameterValue defaultValue,
        ClosedRange range,
        String help,
        String section
) {
    /**
     * One selectable value in a choice setting: the stable {@link #value} that is stored and the human
     * {@link #label} shown for it.
     */
    public record Choice(String value, String label) {}

    /**
     * The shape of a descriptor's value: its {@link Type}, a display unit for plain numbers, and the options for a
     * choice. {@code options} is never null.
     */
    public record Kind(Kind.Type type, String unit, List<Choice> options) {
        /**
         * The Type picks how a value is read and shown; only number uses unit and only choice uses
         * options.
         */
        public enum Type { length, feed, angle, percent, number, integer, bool, choice }

        public Kind {
            // A null options list becomes empty and any other is copied unmodifiable, so options
            // is never null.
            options = options == null ? List.of() : List.copyOf(options);
        }

        /** A distance in millimetres. */
        public static final Kind length = new Kind(Type.length, null, null);
        /** A feed rate in mm/min. */
        public static final Kind feed = new Kind(Type.feed, null, null);
        /**
         * An angle in degrees.
         */
        public static final Kind angle = new Kind(Type.angle, null, null);
        /** A 0…1 fraction shown as a percentage. */
        public static final Kind percent = new Kind(Type.percent, null, null);
        /**
         * A whole-number count; its default is stored via ParameterValue.ofInteger rather than as
         * a double.
         */
        public static final Kind integer = new Kind(Type.integer, null, null);
        /**
         * A true/false switch; its descriptors never carry a range.
         */
        public static final Kind bool = new Kind(Type.bool, null, null);

        /**
         * The unit is only a display suffix and may be null for a bare number.
         */
        public static Kind number(String unit) {
            return new Kind(Type.number, unit, null);
        }

        public static Kind choice(List<Choice> options) {
            return new Kind(Type.choice, null, options);
        }
    }

    public ParameterDescriptor(String key, String label, Kind kind, ParameterValue defaultValue) {
        // Range, help and section are left null.
        this(key, label, kind, defaultValue, null, null, null);
    }

    /** Same as {@link #key}. */
    public String id() {
        return key;
    }

    /** A measured distance. {@code defaultMillimetres} is the default in mm. */
    public static ParameterDescriptor length(
            String key, String label, double defaultMillimetres, ClosedRange range, String help, String section) {
        return new ParameterDescriptor(
                key, label, Kind.length, ParameterValue.ofDouble(defaultMillimetres), range, help, section);
    }

    public static ParameterDescriptor length(String key, String label, double defaultMillimetres) {
        return length(key, label, defaultMillimetres, null, null, null);
    }

    /** A cutting feed rate. {@code defaultMillimetresPerMinute} is the default in mm/min. */
    public static ParameterDescriptor feed(
            String key, String label, double defaultMillimetresPerMinute, ClosedRange range, String help, String section) {
        return new ParameterDescriptor(
                key, label, Kind.feed, ParameterValue.ofDouble(defaultMillimetresPerMinute), range, help, section);
    }

    public static ParameterDescriptor feed(String key, String label, double defaultMillimetresPerMinute) {
        return feed(key, label, defaultMillimetresPerMinute, null, null, null);
    }

    /**
     * An angle in degrees. The short form defaults the range to the full 0…360° turn.
     */
    public static ParameterDescriptor angle(
            String key, String label, double defaultDegrees, ClosedRange range, String help, String section) {
        return new ParameterDescriptor(
                key, label, Kind.angle, ParameterValue.ofDouble(defaultDegrees), range, help, section);
    }

    public static ParameterDescriptor angle(String key, String label, double defaultDegrees) {
        // The short form alone supplies a range, 0…360; the long form keeps whatever range is
        // passed, including null.
        return angle(key, label, defaultDegrees, new ClosedRange(0, 360), null, null);
    }

    /** A 0…1 fraction shown as a percentage. The short form defaults the range to 0…1. */
    public static ParameterDescriptor percent(
            String key, String label, double defaultFraction, ClosedRange range, String help, String section) {
        return new ParameterDescriptor(
                key, label, Kind.percent, ParameterValue.ofDouble(defaultFraction), range, help, section);
    }

    public static ParameterDescriptor percent(String key, String label, double defaultFraction) {
        // The short form bounds the fraction to 0…1, shown as 0…100 %.
        return percent(key, label, defaultFraction, new ClosedRange(0, 1), null, null);
    }

    /**
     * A plain number. {@code unit} is an optional display suffix (e.g. "Hz").
     */
    public static ParameterDescriptor number(
            String key, String label, double defaultValue, String unit, ClosedRange range, String help, String section) {
        return new ParameterDescriptor(
                key, label, Kind.number(unit), ParameterValue.ofDouble(defaultValue), range, help, section);
    }

    public static ParameterDescriptor number(String key, String label, double defaultValue) {
        return number(key, label, defaultValue, null, null, null, null);
    }

    public static ParameterDescriptor number(String key, String label, double defaultValue, String unit) {
        return number(key, label, defaultValue, unit, null, null, null);
    }

    /**
     * An integer count. The short form has no range.
     */
    public static ParameterDescriptor integer(
            String key, String label, int defaultValue, ClosedRange range, String help, String section) {
        return new ParameterDescriptor(
                key, label, Kind.integer, ParameterValue.ofInteger(defaultValue), range, help, section);
    }

    public static ParameterDescriptor integer(String key, String label, int defaultValue) {
        // No range, so any int is accepted as far as this descriptor says.
        return integer(key, label, defaultValue, null, null, null);
    }

    public static ParameterDescriptor bool(
            String key, String label, boolean defaultValue, String help, String section) {
        // Range is always null for a boolean.
        return new ParameterDescriptor(key, label, Kind.bool, ParameterValue.ofBool(defaultValue), null, help, section);
    }

    public static ParameterDescriptor bool(String key, String label, boolean defaultValue) {
        return bool(key, label, defaultValue, null, null);
    }

    /** An enumerated setting. {@code defaultValue} is the raw {@link Choice#value}, not the display label. */
    public static ParameterDescriptor choice(
            String key, String label, List<Choice> options, String defaultValue, String help, String section) {
        // Choices carry no range, and the default is stored as its raw value with no check that it
        // is one of the options.
        return new ParameterDescriptor(
                key, label, Kind.choice(options), ParameterValue.ofString(defaultValue), null, help, section);
    }

    public static ParameterDescriptor choice(String key, String label, List<Choice> options, String defaultValue) {
        return choice(key, label, options, defaultValue, null, null);
    }
}
