/*
 * Holds one laser machine profile that Jackson reads and writes in a fixed property order,
 * skipping unknown properties on read. The constructors fill the hardware fields, and adopt can
 * later overwrite some of them from the controller's reported settings. copy, equals and hashCode
 * all cover the same thirteen stored fields, so a copy compares equal to its source until either
 * one is edited. AirAssist names the output switched on for air assist and gives its M code.
 */
package com.evmevik.burin.core.laser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.machine.GrblSettings;
import com.evmevik.burin.core.machine.Macro;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** A GRBL laser machine profile. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"id","name","width","height","maxPower","dynamicPower","airAssist","baudRate","rapidRate","port","hasZAxis","macros","focusDepth"})
public final class LaserMachine {
    @JsonProperty("id")
    public UUID id;
    @JsonProperty("name")
    public String name;
    @JsonProperty("width")
    public double width;      // x travel
    @JsonProperty("height")
    public double height;     // y travel
    @JsonProperty("maxPower")
    public int maxPower;      // S value for full power
    @JsonProperty("dynamicPower")
    public boolean dynamicPower;
    @JsonProperty("airAssist")
    public AirAssist airAssist;
    @JsonProperty("baudRate")
    public int baudRate;
    // This default of 6000 only matters when the no-argument constructor is used; the public
    // constructors always set rapidRate from an argument.
    @JsonProperty("rapidRate")
    public double rapidRate = 6000.0;
    @JsonProperty("port")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String port;
    // NON_DEFAULT leaves the property out of the JSON while it is false, and a missing property
    // reads back as false.
    @JsonProperty("hasZAxis")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean hasZAxis;
    @JsonProperty("macros")
    public List<Macro> macros = new ArrayList<>();
    /** How much height the beam stays in focus over. */
    @JsonProperty("focusDepth")
    public double focusDepth = 3.0;

    public static final double defaultFocusDepth = 3.0;
    public static final ClosedRange focusDepthRange = new ClosedRange(0.2, 50.0);

    // Gives deserialization an instance whose field initializers apply, so properties absent from
    // the JSON keep rapidRate 6000, an empty macro list and focusDepth 3.0.
    LaserMachine() {}

    // hasZAxis, macros and focusDepth are not parameters, so they stay false, empty and 3.0 until
    // set directly.
    public LaserMachine(UUID id, String name, double width, double height,
                        int maxPower, boolean dynamicPower, AirAssist airAssist, int baudRate, double rapidRate, String port) {
        this.id = id; this.name = name; this.width = width; this.height = height;
        this.maxPower = maxPower; this.dynamicPower = dynamicPower; this.airAssist = airAssist;
        this.baudRate = baudRate; this.rapidRate = rapidRate; this.port = port;
    }

    // Defaults to 400 by 400 travel, maxPower 1000, dynamic power, no air assist, 115200 baud and
    // a 6000 rapid rate, with no port and a new random id.
    public LaserMachine(String name) { this(UUID.randomUUID(), name, 400, 400, 1000, true, AirAssist.none, 115200, 6000, null); }

    public LaserMachine(String name, double width, double height, int maxPower, boolean dynamicPower, double rapidRate) {
        this(UUID.randomUUID(), name, width, height, maxPower, dynamicPower, AirAssist.none, 115200, rapidRate, null);
    }

    // Keeps the same id. The macro list is new, but its elements are shared with the source.
    public LaserMachine copy() {
        LaserMachine m = new LaserMachine(id, name, width, height, maxPower, dynamicPower, airAssist, baudRate, rapidRate, port);
        m.hasZAxis = hasZAxis;
        m.macros = new ArrayList<>(macros);
        m.focusDepth = focusDepth;
        return m;
    }

    public static LaserMachine generic() { return new LaserMachine("GRBL Laser"); }

    /** The clamped S word this machine answers to for a 0..1 power fraction. */
    public int sValue(double power) { return (int) Math.round(Math.min(1, Math.max(0, power)) * maxPower); }

    /** Takes max power, travel and the lesser of the $110/$111 rates from the controller's settings, where they are positive. */
    public void adopt(GrblSettings settings) {
        Double spindle = settings.maxSpindle();
        // Zero or negative values are ignored. A positive value is rounded, so 1000.4 becomes
        // 1000.
        if (spindle != null && spindle > 0) maxPower = (int) Math.round(spindle);
        Double travelX = settings.maxTravelX();
        if (travelX != null && travelX > 0) width = travelX;
        Double travelY = settings.maxTravelY();
        if (travelY != null && travelY > 0) height = travelY;
        Double rateX = settings.number(110), rateY = settings.number(111);
        // Both rates must be present and positive. For example, $110=8000 and $111=6000 give a
        // rapid rate of 6000, while a missing $111 leaves the rate unchanged.
        if (rateX != null && rateY != null && Math.min(rateX, rateY) > 0) rapidRate = Math.min(rateX, rateY);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LaserMachine m)) return false;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps
        // equals consistent with hashCode.
        return Double.compare(width, m.width) == 0 && Double.compare(height, m.height) == 0
                && maxPower == m.maxPower && dynamicPower == m.dynamicPower && baudRate == m.baudRate
                && Double.compare(rapidRate, m.rapidRate) == 0 && Objects.equals(id, m.id)
                && Objects.equals(name, m.name) && airAssist == m.airAssist && Objects.equals(port, m.port)
                && hasZAxis == m.hasZAxis && Objects.equals(macros, m.macros)
                && Double.compare(focusDepth, m.focusDepth) == 0;
    }
    @Override public int hashCode() {
        return Objects.hash(id, name, width, height, maxPower, dynamicPower, airAssist, baudRate, rapidRate, port,
                hasZAxis, macros, focusDepth);
    }
    @Override @JsonIgnore public String toString() { return "LaserMachine(" + name + ")"; }

    /** Air assist output: none, M7 (mist) or M8 (flood). */
    public enum AirAssist {
        none, m7, m8;
        /**
         * rawValue is the constant's own name, so fromRawValue accepts exactly the serialized
         * names.
         */
        public final String rawValue = name();

        public static AirAssist fromRawValue(String raw) {
            for (AirAssist a : values()) if (a.rawValue.equals(raw)) return a;
            // An unknown or null string gives null, so callers must handle a missing value.
            return null;
        }

        public String label() {
            return switch (this) {
                case none -> "None";
                case m7 -> "M7 (mist output)";
                case m8 -> "M8 (flood output)";
            };
        }

        /** The M code that turns the output on, null for none. */
        public String onCode() {
            // none returns null, so callers must check for null before writing the code.
            return switch (this) {
                case none -> null;
                case m7 -> "M7";
                case m8 -> "M8";
            };
        }
    }
}
