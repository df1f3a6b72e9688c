package com.evmevik.burin.core.laser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.machine.ControllerChoice;
import com.evmevik.burin.core.machine.ControllerFamily;
import com.evmevik.burin.core.machine.ControllerModel;
import com.evmevik.burin.core.machine.GrblFlavor;
import com.evmevik.burin.core.machine.GrblSettings;
import com.evmevik.burin.core.machine.MachineConnection;
import com.evmevik.burin.core.machine.Macro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** A laser machine profile. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"id", "name", "width", "height", "maxPower", "dynamicPower", "airAssist", "baudRate", "rapidRate", "port", "hasZAxis", "macros", "focusDepth", "connection", "runFromCard", "ratedWatts", "acceleration", "controller", "controllerModel", "curvesAsArcs"})
public final class LaserMachine {
    @JsonProperty("id") public UUID id;
    @JsonProperty("name") public String name;
    @JsonProperty("width") public double width;
    @JsonProperty("height") public double height;
    @JsonProperty("maxPower") public int maxPower;
    @JsonProperty("dynamicPower") public boolean dynamicPower;
    @JsonProperty("airAssist") public AirAssist airAssist;
    public enum AirAssist {
        none, m7, m8;

        public final String rawValue = name();

        public static AirAssist fromRawValue(String raw) {
            for (AirAssist a : values()) {
                if (a.rawValue.equals(raw)) return a;
            }
            return null;
        }

        public String label() {
            return switch (this) {
                case none -> "None";
                case m7 -> "M7 (mist output)";
                case m8 -> "M8 (flood output)";
            };
        }
        /** The code that turns the assist output on, null for none. */
        public String onCode() {
            return switch (this) {
                case none -> null;
                case m7 -> "M7";
                case m8 -> "M8";
            };
        }
    }
    @JsonProperty("baudRate") public int baudRate;
    @JsonProperty("rapidRate") public double rapidRate = 6000;
    /** The serial device the laser uses, null when unset. */
    @JsonProperty("port") @JsonInclude(JsonInclude.Include.NON_NULL) public String port;
    /** Whether the machine has a Z axis to focus with. Absent means no. */
    @JsonProperty("hasZAxis") @JsonInclude(JsonInclude.Include.NON_DEFAULT) public boolean hasZAxis;
    /** The machine's macros. */
    @JsonProperty("macros") public List<Macro> macros = new ArrayList<>();
    /** How far the surface may vary in Z before a laser without a Z axis goes out of focus. */
    @JsonProperty("focusDepth") public double focusDepth = defaultFocusDepth;
    /** How Burin reaches this laser. */
    @JsonProperty("connection") public MachineConnection connection = MachineConnection.usb();
    /** Whether a burn runs from a card loaded on the machine. Defaults on. */
    @JsonProperty("runFromCard") public boolean runFromCard = true;
    /** The laser's rated output in watts, when known. */
    @JsonProperty("ratedWatts") @JsonInclude(JsonInclude.Include.NON_NULL) public Double ratedWatts;
    /** The acceleration the machine reports, from GRBL's $120/$121, null when unknown. */
    @JsonProperty("acceleration") @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double acceleration;

    /** The controller's protocol and command vocabulary. */
    @JsonProperty("controller") public GrblFlavor controller = GrblFlavor.grbl11;

    /** The firmware model inside a family, null for plain GRBL. */
    @JsonProperty("controllerModel") @JsonInclude(JsonInclude.Include.NON_NULL) public ControllerModel controllerModel;

    /** Whether curves are written as arcs rather than runs of flat segments. */
    @JsonProperty("curvesAsArcs") public boolean curvesAsArcs = true;
    /** The focus height, not saved with the profile. */
    @JsonIgnore public double focusHeight = 0;

    /** A missing controller reads as GRBL 1.1; a Next Wave controller has no model. */
    @JsonSetter("controller")
    private void decodeController(GrblFlavor c) {
        // A null or missing controller decodes as GRBL 1.1.
        controller = c == null ? GrblFlavor.grbl11 : c;
        // Clears any model read earlier, since a Next Wave controller has no model.
        if (controller == GrblFlavor.nextWave) controllerModel = null;
    }

    @JsonSetter("controllerModel")
    private void decodeControllerModel(ControllerModel m) {
        // Depends on controller already being set; if the model is read first it is kept, and
        // decodeController clears it afterwards for Next Wave.
        controllerModel = controller == GrblFlavor.nextWave ? null : m;
    }
    @JsonSetter("curvesAsArcs")
    private void decodeCurvesAsArcs(Boolean v) { curvesAsArcs = v == null || v; }

    /** The whole control identifier, its flavor and the model it came from. */
    @JsonIgnore
    public ControllerChoice controllerChoice() { return ControllerChoice.of(controller, controllerModel); }
    // Sets flavor and model together so they stay consistent, bypassing the decode rules above.
    public void controllerChoice(ControllerChoice c) { controller = c.flavor(); controllerModel = c.model(); }

    /** The controller family, GRBL when no model is set. */
    @JsonIgnore
    public ControllerFamily family() { return controllerModel == null ? ControllerFamily.grbl : controllerModel.family(); }

    @Override
    @JsonIgnore
    public String toString() { return "LaserMachine(" + name + ")"; }

    // Declared after the field initializer that reads it; as a compile-time constant it is
    // inlined, so the field still gets 3.
    public static final double defaultFocusDepth = 3;
    // The range focus depth is expected to stay within, 0.2 to 50.
    public static final ClosedRange focusDepthRange = new ClosedRange(0.2, 50);
    // Tolerances below which a reported value is not treated as a difference: 0.5 mm of travel, 1
    // mm/min of speed, 1 mm/s² of acceleration.
    public static final double areaTolerance = 0.5;
    public static final double speedTolerance = 1;
    public static final double accelerationTolerance = 1;

    // For deserialization; leaves id, name and the sizes at their zero defaults until the reader
    // sets them.
    LaserMachine() {}

    public LaserMachine(UUID id, String name, double width, double height, int maxPower, boolean dynamicPower,
                        AirAssist airAssist, int baudRate, double rapidRate, String port) {
        this.id = id; this.name = name; this.width = width; this.height = height; this.maxPower = maxPower;
        this.dynamicPower = dynamicPower; this.airAssist = airAssist; this.baudRate = baudRate;
        this.rapidRate = rapidRate; this.port = port;
    }

    // Defaults: 400 by 400, full power 1000, dynamic power on, no air assist, 115200 baud, 6000
    // rapid rate, no port.
    public LaserMachine(String name) { this(UUID.randomUUID(), name, 400, 400, 1000, true, AirAssist.none, 115200, 6000, null); }

    public LaserMachine(String name, double width, double height, int maxPower, boolean dynamicPower, double rapidRate) {
        this(UUID.randomUUID(), name, width, height, maxPower, dynamicPower, AirAssist.none, 115200, rapidRate, null);
    }

    public LaserMachine copy() {
        LaserMachine m = new LaserMachine(id, name, width, height, maxPower, dynamicPower, airAssist, baudRate, rapidRate, port);
        // Macros get a new list and the connection is copied, so edits to the copy don't reach
        // this profile's list or connection.
        m.hasZAxis = hasZAxis; m.macros = new ArrayList<>(macros); m.focusDepth = focusDepth; m.connection = connection.copy();
        m.runFromCard = runFromCard; m.ratedWatts = ratedWatts; m.acceleration = acceleration; m.controller = controller;
        m.controllerModel = controllerModel;
        m.curvesAsArcs = curvesAsArcs; m.focusHeight = focusHeight; return m;
    }

    /** The default GRBL laser profile, 400 by 400 mm. */
    public static LaserMachine generic() { return new LaserMachine("GRBL Laser"); }

    /** A Marlin laser: a 255-count power scale, no dynamic power, and a 250000 baud link. */
    public static LaserMachine marlinLaser() {
        LaserMachine m = new LaserMachine(UUID.randomUUID(), "Marlin Laser", 400, 400, 255, false, AirAssist.none, 250000, 6000, null);
        // Set after construction so the flavor and model come from the Marlin choice.
        m.controllerChoice(ControllerChoice.marlin);
        return m;
    }

    /** Dynamic power applies only on GRBL 1.1 with the GRBL family. */
    @JsonIgnore
    public boolean usesDynamicPower() {
        // All three must hold; the flag alone is ignored on other flavors or families.
        return controller == GrblFlavor.grbl11 && family() == ControllerFamily.grbl && dynamicPower;
    }
    /** The S word for a fraction of full power: the clamped fraction times maxPower, rounded. */
    public int sValue(double power) { return (int) Math.round(Math.min(1, Math.max(0, power)) * maxPower); }

    /** Adopt the machine's own report: travel limits, full spindle value, rapid rate and acceleration. */
    public void adopt(GrblSettings settings) {
        // Each value is adopted only when reported and positive; otherwise the saved value stays.
        Double s = settings.maxSpindle(); if (s != null && s > 0) maxPower = (int) Math.round(s);
        Double w = settings.maxTravelX(); if (w != null && w > 0) width = w;
        Double h = settings.maxTravelY(); if (h != null && h > 0) height = h;
        // The slower of $110/$111 becomes the rapid rate
        Double y110 = settings.number(110), y111 = settings.number(111);
        // E.g. $110=5000 and $111=3000 give a rapid rate of 3000. Both must be reported and
        // positive.
        if (y110 != null && y111 != null && Math.min(y110, y111) > 0) rapidRate = Math.min(y110, y111);
        Double a = reportedAcceleration(settings);
        // An absent report keeps the known acceleration rather than clearing it.
        if (a != null) acceleration = a;
    }

    /** A copy with the reported acceleration filled in when none was known, null when nothing changes. */
    public LaserMachine fillingUnknowns(GrblSettings settings) {
        Double a = reportedAcceleration(settings);
        // Never overwrites a known acceleration; null tells the caller there is nothing to save.
        if (acceleration != null || a == null) return null;
        LaserMachine adopted = copy();
        adopted.acceleration = a;
        return adopted;
    }

    /** Where the saved profile disagrees with the machine's report, field by field. */
    public List<LaserSettingDifference> differences(GrblSettings settings) {
        List<LaserSettingDifference> out = new ArrayList<>();
        Double w = positive(settings.maxTravelX());
        if (w != null && Math.abs(w - width) > areaTolerance) out.add(new LaserSettingDifference(LaserSettingDifference.Field.width, "Work area width", width, w, "mm"));
        Double h = positive(settings.maxTravelY());
        if (h != null && Math.abs(h - height) > areaTolerance) out.add(new LaserSettingDifference(LaserSettingDifference.Field.height, "Work area depth", height, h, "mm"));
        Double s = positive(settings.maxSpindle());
        // Full power is compared after rounding, with no tolerance.
        if (s != null && Math.round(s) != maxPower) out.add(new LaserSettingDifference(LaserSettingDifference.Field.maxPower, "Full power", maxPower, Math.round(s), ""));
        Double r = reportedRapidRate(settings);
        if (r != null && Math.abs(r - rapidRate) > speedTolerance) out.add(new LaserSettingDifference(LaserSettingDifference.Field.rapidRate, "Travel speed", rapidRate, r, "mm/min"));
        Double a = reportedAcceleration(settings);
        // Acceleration is only compared when the profile already knows one.
        if (acceleration != null && a != null && Math.abs(a - acceleration) > accelerationTolerance) out.add(new LaserSettingDifference(LaserSettingDifference.Field.acceleration, "Acceleration", acceleration, a, "mm/s²"));
        return out;
    }

    /** A stable fingerprint of the reported machine envelope: travel, spindle, rapid rate and acceleration. */
    public static String settingsFingerprint(GrblSettings settings) {
        Double w = positive(settings.maxTravelX()), h = positive(settings.maxTravelY()), s = positive(settings.maxSpindle());
        // Missing values print as "-" so the key set is fixed. canonical strips trailing zeros, so
        // 400.0 and 400 both give "400" and the fingerprint doesn't shift with formatting.
        String f = "w=" + canonical(w) + ";h=" + canonical(h) + ";s=" + (s == null ? "-" : Long.toString(Math.round(s))) + ";r=" + canonical(reportedRapidRate(settings));
        Double a = reportedAcceleration(settings);
        // The acceleration part is appended only when reported, so a report without $120/$121
        // keeps the shorter form.
        return a == null ? f : f + ";a=" + LaserSettingDifference.number(a);
    }

    /** The slower of $120/$121, null when either is missing or not positive. */
    public static Double reportedAcceleration(GrblSettings s) {
        Double x = s.number(120), y = s.number(121);
        // E.g. $120=500 and $121=300 give 300.
        return x != null && y != null && Math.min(x, y) > 0 ? Math.min(x, y) : null;
    }

    private static Double reportedRapidRate(GrblSettings s) {
        Double x = s.number(110), y = s.number(111);
        return x != null && y != null && Math.min(x, y) > 0 ? Math.min(x, y) : null;
    }

    private static Double positive(Double v) { return v != null && v > 0 ? v : null; }

    private static String canonical(Double v) { return v == null ? "-" : BigDecimal.valueOf(v).stripTrailingZeros().toPlainString(); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LaserMachine that)) return false;
        // Compares every field, focusHeight included though it is never saved, so a reloaded
        // profile can differ from the one in memory.
        return Double.compare(this.width, that.width) == 0 && Double.compare(this.height, that.height) == 0 && this.maxPower == that.maxPower && this.dynamicPower == that.dynamicPower && this.baudRate == that.baudRate && Double.compare(this.rapidRate, that.rapidRate) == 0 && Objects.equals(this.id, that.id) && Objects.equals(this.name, that.name) && this.airAssist == that.airAssist && Objects.equals(this.port, that.port) && this.hasZAxis == that.hasZAxis && Objects.equals(this.macros, that.macros) && Double.compare(this.focusDepth, that.focusDepth) == 0 && Objects.equals(this.connection, that.connection) && this.runFromCard == that.runFromCard && Objects.equals(this.ratedWatts, that.ratedWatts) && Objects.equals(this.acceleration, that.acceleration) && this.controller == that.controller && this.controllerModel == that.controllerModel && this.curvesAsArcs == that.curvesAsArcs && Double.compare(this.focusHeight, that.focusHeight) == 0;
    }

    // Hashes the same fields equals compares, so the two stay consistent.
    @Override
    public int hashCode() { return Objects.hash(id, name, width, height, maxPower, dynamicPower, airAssist, baudRate, rapidRate, port, hasZAxis, macros, focusDepth, connection, runFromCard, ratedWatts, acceleration, controller, controllerModel, curvesAsArcs, focusHeight); }
}
