package com.evmevik.burin.core;

import com.evmevik.burin.core.laser.LaserMachine;

import java.util.List;
import java.util.Objects;

/**
 * How the shared laser post writes a program: the words of a controller family, without the move logic.
 */
public final class LaserLayout {

    /**
     * How power words are written. {@code modal}: set the power once and let every move carry it.
     * {@code everyCut}: every burning move carries the power itself.
     */
    public enum PowerWords {
        /** Set the power once; every move carries it. */
        modal,
        /** Each burning move carries the power itself. */
        everyCut
    }

    /**
     * The power scale: what S means for this controller.
     *
     * @param kind which scale this is
     * @param n a whole scale's maximum; unused otherwise
     */
    public record PowerScale(Kind kind, int n) {
        /** Which power scale a controller uses. */
        public enum Kind {
            /** The machine's own scale (0 to maxPower). */
            profile,
            /** A whole-number scale, 0 to {@code n} (MASSO 1000, Marlin 255). */
            whole,
            /** 0 to 1 (Smoothieware). */
            fraction
        }

        /** The machine's own scale (0 to maxPower). */
        public static final PowerScale profile = new PowerScale(Kind.profile, 0);

        /**
         * A whole-number scale from 0 to {@code n} (MASSO 1000, Marlin 255).
         *
         * @param n the scale's maximum (the full power on it)
         * @return a whole-number scale from 0 to {@code n}
         */
        public static PowerScale whole(int n) { return new PowerScale(Kind.whole, n); }

        /** 0 to 1 (Smoothieware). */
        public static final PowerScale fraction = new PowerScale(Kind.fraction, 0);
    }

    /**
     * How a travel (G0) move carries power.
     * <ul>
     *   <li>{@code s0}: add S0</li>
     *   <li>{@code plain}: plain G0</li>
     * </ul>
     */
    public enum Travel {
        /** Add S0 to travel moves. */
        s0,
        /** Plain G0 travel (no power on the move). */
        plain
    }

    /**
     * How dots are written.
     * <ul>
     *   <li>{@code grbl}: written as for GRBL</li>
     *   <li>{@code leftOut}: left out, under the dotsLeftOutNote note, because this controller
     *       fires the laser only while moving</li>
     * </ul>
     */
    public enum Dots {
        /** Write dots as for GRBL. */
        grbl,
        /** Leave dots out (controllers that fire the laser only while moving). */
        leftOut
    }

    /** The file's extension, without the dot. */
    public final String ext;
    /** Whether lines end CR+LF. */
    public final boolean crlf;
    /** How comments are written. */
    public final CustomPost.CommentStyle commentStyle;
    /** Whether G words are written with two digits (G01). */
    public final boolean twoDigitG;
    /** The start code lines. */
    public final List<String> start;
    /** The focus base: focus at this height less the material thickness; null: none. */
    public final Double focusBase;
    /** The laser-on command. */
    public final String laserOn;
    /** The laser-off command. */
    public final String laserOff;
    /** The end code lines. */
    public final List<String> end;
    /** The end-of-program word; empty: no line. */
    public final String programEnd;
    /** The S-word rule. */
    public final LaserLayout.PowerWords power;
    /** What S means. {@code profile}: the machine's own S values; whole scales: round(power * n). */
    public final LaserLayout.PowerScale scale;
    /** How a travel move carries power. */
    public final LaserLayout.Travel travel;
    /** How dots are written. */
    public final LaserLayout.Dots dots;
    /** Whether travel moves carry a feed word. */
    public final boolean travelFeed;
    /** The header line's power description; null: the default one. */
    public final String powerText;
    /** Whether the controller fires at the S in force without a laser-on command. */
    public final boolean firesWithoutOn;
    /** Header notes for the controller's quirks. */
    public final List<String> notes;
    /** A line-length limit for every emitted line; null: unlimited. */
    public final Integer maxLineLength;
    /** Whether the program must be written in millimeters. */
    public final boolean metricOnly;

    private LaserLayout(Builder b) {
        this.ext = b.ext;
        this.crlf = b.crlf;
        this.commentStyle = b.commentStyle;
        this.twoDigitG = b.twoDigitG;
        // The lists are copied, so later changes to the builder's lists can't alter a built
        // layout.
        this.start = List.copyOf(b.start);
        this.focusBase = b.focusBase;
        this.laserOn = b.laserOn;
        this.laserOff = b.laserOff;
        this.end = List.copyOf(b.end);
        this.programEnd = b.programEnd;
        this.power = b.power;
        this.scale = b.scale;
        this.travel = b.travel;
        this.dots = b.dots;
        this.travelFeed = b.travelFeed;
        this.powerText = b.powerText;
        this.firesWithoutOn = b.firesWithoutOn;
        this.notes = List.copyOf(b.notes);
        this.maxLineLength = b.maxLineLength;
        this.metricOnly = b.metricOnly;
    }

    /**
     * Builder for a {@link LaserLayout}; every field starts at the GRBL-shaped default of {@code grbl}.
     * {@link #build()} copies the lists, so the built layout is immutable.
     */
    public static final class Builder {
        /**
         * These defaults make up the GRBL layout, which is the grbl constant. Changing any of them
         * changes that constant and every catalog profile that does not set the field itself.
         */
        private String ext = "nc";
        private boolean crlf = true;
        private CustomPost.CommentStyle commentStyle = CustomPost.CommentStyle.parentheses;
        private boolean twoDigitG = false;
        private List<String> start = List.of();
        private Double focusBase = null;
        /**
         * With no laser-on command, the laser post falls back to its own GRBL behavior.
         */
        private String laserOn = null;
        private String laserOff = "M5";
        private List<String> end = List.of();
        /**
         * Profiles set an empty string, not null, to drop the end line. LaserProfile.post maps the
         * empty string to null.
         */
        private String programEnd = "M2";
        private LaserLayout.PowerWords power = LaserLayout.PowerWords.modal;
        private LaserLayout.PowerScale scale = LaserLayout.PowerScale.profile;
        private LaserLayout.Travel travel = LaserLayout.Travel.s0;
        private LaserLayout.Dots dots = LaserLayout.Dots.grbl;
        private boolean travelFeed = false;
        private String powerText = null;
        private boolean firesWithoutOn = false;
        private List<String> notes = List.of();
        private Integer maxLineLength = null;
        private boolean metricOnly = false;

        /**
         * Builders come only from builder(), so every builder starts from the GRBL defaults.
         */
        private Builder() { }

        /**
         * Set the file's extension, without the dot.
         *
         * @param v the extension
         * @return this builder
         */
        public Builder ext(String v) { this.ext = v; return this; }

        /**
         * Set whether lines end CR+LF.
         *
         * @param v the crlf flag
         * @return this builder
         */
        public Builder crlf(boolean v) { this.crlf = v; return this; }

        /**
         * Set how comments are written.
         *
         * @param v the comment style
         * @return this builder
         */
        public Builder commentStyle(CustomPost.CommentStyle v) { this.commentStyle = v; return this; }

        /**
         * Set whether two-digit G words are written.
         *
         * @param v the two-digit flag
         * @return this builder
         */
        public Builder twoDigitG(boolean v) { this.twoDigitG = v; return this; }

        /**
         * Set the start code lines.
         *
         * @param v the start code
         * @return this builder
         */
        public Builder start(List<String> v) { this.start = v; return this; }

        /**
         * Set the focus base (focus at the base less the material thickness); null for none.
         *
         * @param v the base, or null
         * @return this builder
         */
        public Builder focusBase(Double v) { this.focusBase = v; return this; }

        /**
         * Set the laser-on command.
         *
         * @param v the command
         * @return this builder
         */
        public Builder laserOn(String v) { this.laserOn = v; return this; }

        /**
         * Set the laser-off command.
         *
         * @param v the command
         * @return this builder
         */
        public Builder laserOff(String v) { this.laserOff = v; return this; }

        /**
         * Set the end code lines.
         *
         * @param v the end code
         * @return this builder
         */
        public Builder end(List<String> v) { this.end = v; return this; }

        /**
         * Set the end-of-program word.
         *
         * @param v the word (empty: no line)
         * @return this builder
         */
        public Builder programEnd(String v) { this.programEnd = v; return this; }

        /**
         * Set the S-word rule.
         *
         * @param v the power words rule
         * @return this builder
         */
        public Builder power(LaserLayout.PowerWords v) { this.power = v; return this; }

        /**
         * Set what S means for this controller.
         *
         * @param v the scale
         * @return this builder
         */
        public Builder scale(LaserLayout.PowerScale v) { this.scale = v; return this; }

        /**
         * Set how a travel (G0) move carries power.
         *
         * @param v the travel rule
         * @return this builder
         */
        public Builder travel(LaserLayout.Travel v) { this.travel = v; return this; }

        /**
         * Set how dots are written.
         *
         * @param v the dot rule
         * @return this builder
         */
        public Builder dots(LaserLayout.Dots v) { this.dots = v; return this; }

        /**
         * Set whether travel moves carry a feed word.
         *
         * @param v the travel-feed flag
         * @return this builder
         */
        public Builder travelFeed(boolean v) { this.travelFeed = v; return this; }

        /**
         * Set the header line's power description (null: the default one).
         *
         * @param v the text, or null
         * @return this builder
         */
        public Builder powerText(String v) { this.powerText = v; return this; }

        /**
         * Set whether the controller fires without a laser-on command.
         *
         * @param v the firesWithoutOn flag
         * @return this builder
         */
        public Builder firesWithoutOn(boolean v) { this.firesWithoutOn = v; return this; }

        /**
         * Set the header notes for the controller's quirks.
         *
         * @param v the notes
         * @return this builder
         */
        public Builder notes(List<String> v) { this.notes = v; return this; }

        /**
         * Set the line-length limit (null: unlimited).
         *
         * @param v the limit, or null
         * @return this builder
         */
        public Builder maxLineLength(Integer v) { this.maxLineLength = v; return this; }

        /**
         * Set whether the program must be metric.
         *
         * @param v the metricOnly flag
         * @return this builder
         */
        public Builder metricOnly(boolean v) { this.metricOnly = v; return this; }

        /**
         * Build an immutable {@link LaserLayout} from this builder.
         *
         * @return the built layout
         */
        public LaserLayout build() { return new LaserLayout(this); }
    }

    /**
     * A new builder, every field at the GRBL-shaped default.
     *
     * @return a fresh builder
     */
    public static Builder builder() { return new Builder(); }

    /** The GRBL layout: every field at its default. */
    public static final LaserLayout grbl = builder().build();

    /** The note for files whose dots and pierces are left out. */
    public static final String dotsLeftOutNote =
            "Dots and pierces are left out: this controller fires the laser only while moving";

    /**
     * The S word for a burning move at a machine fraction, on the layout's scale.
     *
     * @param fraction the power fraction, clamped to 0 to 1
     * @param machine the machine whose S values a profile scale uses
     * @return the S word as text for the chosen scale
     */
    public String sWord(double fraction, LaserMachine machine) {
        // Clamp first, so out-of-range fractions give the end of the scale: 1.4 writes full power
        // and -0.2 writes zero, whatever the scale.
        double p = Math.min(1.0, Math.max(0.0, fraction));
        return switch (scale.kind()) {
            // A profile scale asks the machine for its own S value at this fraction, so the number
            // written depends on that machine's settings, not on the layout.
            case profile -> String.valueOf(machine.sValue(p));
            // Whole scales round to the nearest integer: 0.35 on a 1000 scale gives S350, and on a
            // 255 scale 0.35 * 255 = 89.25 gives S89.
            case whole -> String.valueOf(CFormat.roundedInt(p * scale.n()));
            case fraction -> {
                // 0.0 to 1.0: at most four fractional digits, trailing zeros trimmed (0.35, not 0.3500),
                // the endpoints bare.
                int n = CFormat.roundedInt(p * 10000);
                // Anything that rounds below 0.00005 becomes a bare 0, not "0.0".
                if (n == 0) {
                    yield "0";
                }
                // Fractions that round up to 10000 write a bare 1, so 0.99996 gives "1" rather
                // than "0.10000" or "1.0".
                if (n >= 10000) {
                    yield "1";
                }
                // Pad to four digits so the value keeps its place after the point: n = 50 (0.005)
                // becomes "0050", giving 0.005 rather than 0.5.
                var digits = new StringBuilder(String.valueOf(n));
                while (digits.length() < 4) {
                    digits.insert(0, '0');
                }
                // This loop always ends, since 1 <= n <= 9999 leaves at least one nonzero digit.
                // For example, 3500 becomes "35", which is written as 0.35.
                while (digits.charAt(digits.length() - 1) == '0') {
                    digits.setLength(digits.length() - 1);
                }
                yield "0." + digits;
            }
        };
    }

    /**
     * The power word at full power.
     *
     * @param machine the machine whose maxPower a profile scale uses
     * @return the full-power S word as text for the chosen scale
     */
    public String fullPowerWord(LaserMachine machine) {
        // This is the same scale that sWord uses, so the full-power word matches what sWord(1.0,
        // machine) writes for whole and fraction scales.
        return switch (scale.kind()) {
            case profile -> String.valueOf(machine.maxPower);
            case whole -> String.valueOf(scale.n());
            case fraction -> "1";
        };
    }

    /**
     * The full power as a number, on the same scale as {@link #fullPowerWord(LaserMachine)}.
     *
     * @param machine the machine whose maxPower a profile scale uses
     * @return the full power on the chosen scale, as a number
     */
    public double fullPower(LaserMachine machine) {
        // These numbers line up case for case with fullPowerWord; change the two switches
        // together.
        return switch (scale.kind()) {
            case profile -> machine.maxPower;
            case whole -> scale.n();
            case fraction -> 1.0;
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LaserLayout l)) {
            return false;
        }
        // Value equality over every field lets LaserProfile.equals compare layouts built
        // separately. Keep this and hashCode in step with the field list.
        return Objects.equals(ext, l.ext)
                && crlf == l.crlf
                && commentStyle == l.commentStyle
                && twoDigitG == l.twoDigitG
                && start.equals(l.start)
                && Objects.equals(focusBase, l.focusBase)
                && Objects.equals(laserOn, l.laserOn)
                && Objects.equals(laserOff, l.laserOff)
                && end.equals(l.end)
                && Objects.equals(programEnd, l.programEnd)
                && power == l.power
                && Objects.equals(scale, l.scale)
                && travel == l.travel
                && dots == l.dots
                && travelFeed == l.travelFeed
                && Objects.equals(powerText, l.powerText)
                && firesWithoutOn == l.firesWithoutOn
                && notes.equals(l.notes)
                && Objects.equals(maxLineLength, l.maxLineLength)
                && metricOnly == l.metricOnly;
    }

    @Override
    public int hashCode() {
        // This uses the same fields as equals. A field added to one must be added to the other.
        return Objects.hash(ext, crlf, commentStyle, twoDigitG, start, focusBase, laserOn, laserOff, end,
                programEnd, power, scale, travel, dots, travelFeed, powerText, firesWithoutOn, notes,
                maxLineLength, metricOnly);
    }
}
