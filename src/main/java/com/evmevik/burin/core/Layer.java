package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.extensions.ParameterDescriptor;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * A layer of the design: a named color group that toolpaths are assigned to.
 * <p>The color helpers take and return RGB components from 0 to 1 as {@code double[]}.</p>
 */
public final class Layer {

    /** Stable identity. */
    @JsonProperty("id")
    public UUID id = UUID.randomUUID();
    /** The layer's display name. */
    @JsonProperty("name")
    public String name = "Layer";
    /** Hex color, "#RRGGBB" (kept normalized: uppercase digits, "#" prefix). */
    @JsonProperty("color")
    public String color = Layer.palette.get(0);
    /** Whether the layer is shown. */
    @JsonProperty("visible")
    public boolean visible = true;
    /** Whether the layer is locked against editing. */
    @JsonProperty("locked")
    public boolean locked;
    /**
     * Cut order: toolpaths on layers with a lower number are cut first. Written through
     * {@link #priorityJson()} and read by the {@code fromJson} creator.
     */
    @JsonIgnore
    public int priority;
    /** Whether toolpaths on this layer go into the G-code. Written through {@link #outputJson()}. */
    @JsonIgnore
    public boolean output = true;
    /** Per-layer laser settings; null: the job's own. */
    @JsonProperty("laser")
    public LayerLaserSettings laser;
    /** The layer's cut depth override; null: the depth is read from the name. */
    @JsonProperty("cutDepth")
    public Double cutDepth;

    public static final String defaultName = "Layer 1";

    /** The layer color palette; the first color is the default. */
    public static final List<String> palette =
            List.of("#000000", "#0000FF", "#FF0000", "#00E000", "#D0D000", "#FF8000",
                    "#00E0E0", "#FF00FF", "#B4B4B4", "#0000A0", "#A00000", "#00A000");

    /**
     * Constructs a layer with every field supplied, validating the color (falling back to the first
     * palette color when the hex string is invalid).
     *
     * @param id the stable identity
     * @param name the display name
     * @param color the hex color, "#RRGGBB"
     * @param visible the visibility flag
     * @param locked the lock flag
     * @param laser the per-layer laser settings, or null
     */
    public Layer(UUID id, String name, String color, boolean visible, boolean locked, LayerLaserSettings laser) {
        // This constructor leaves priority at 0 and output on, which are the same values the JSON
        // writer leaves out.
        this(id, name, color, visible, locked, 0, true, laser);
    }

    /**
     * Constructs a layer with every field supplied, validating the color (falling back to the first
     * palette color when the hex string is invalid).
     *
     * @param id the stable identity
     * @param name the display name
     * @param color the hex color, "#RRGGBB"
     * @param visible the visibility flag
     * @param locked the lock flag
     * @param priority the cut-order priority
     * @param output whether toolpaths go into the G-code
     * @param laser the per-layer laser settings, or null
     */
    public Layer(UUID id, String name, String color, boolean visible, boolean locked, int priority,
                 boolean output, LayerLaserSettings laser) {
        this.id = id;
        this.name = name;
        // An invalid color falls back to black, the first palette color, rather than failing. A
        // null color will throw in normalizedColor, so null-safe paths such as fromJson substitute
        // one first.
        String c = normalizedColor(color);
        this.color = c != null ? c : palette.get(0);
        this.visible = visible;
        this.locked = locked;
        this.priority = priority;
        this.output = output;
        this.laser = laser;
    }

    /**
     * JSON creator. Also reads the older form, where {@code priority} and an {@code enabled} switch sat
     * inside the laser object; the top-level values win.
     */
    @JsonCreator
    static Layer fromJson(@JsonProperty("id") UUID id,
                          @JsonProperty("name") String name,
                          @JsonProperty("color") String color,
                          @JsonProperty("visible") Boolean visible,
                          @JsonProperty("locked") Boolean locked,
                          @JsonProperty("priority") Integer priority,
                          @JsonProperty("output") Boolean output,
                          @JsonProperty("laser") JsonNode laser,
                          @JsonProperty("cutDepth") Double cutDepth) {
        LayerLaserSettings settings = null;
        Integer legacyPriority = null;
        Boolean legacyEnabled = null;
        // A laser value that is not an object, such as null or a string, is ignored, and the layer
        // keeps the job's own settings.
        if (laser != null && laser.isObject()) {
            try {
                settings = BurinJson.mapper().treeToValue(laser, LayerLaserSettings.class);
            } catch (JsonProcessingException e) {
                // Malformed laser settings reject the whole layer rather than being dropped
                // quietly.
                throw new IllegalArgumentException("laser: " + e.getOriginalMessage(), e);
            }
            JsonNode p = laser.get("priority");
            if (p != null && p.isIntegralNumber()) {
                // Older form: the priority inside the laser object.
                legacyPriority = p.intValue();
            }
            JsonNode en = laser.get("enabled");
            if (en != null && en.isBoolean()) {
                // Older form: the output switch as the laser object's enabled flag.
                legacyEnabled = en.booleanValue();
            }
        }
        // Top-level priority and output win over the older values nested in the laser object. With
        // neither present, priority is 0 and output is on.
        Layer l = new Layer(
                id != null ? id : UUID.randomUUID(),
                name != null ? name : "Layer",
                color == null ? palette.get(0) : color,
                visible == null || visible,
                locked != null && locked,
                priority != null ? priority : (legacyPriority != null ? legacyPriority : 0),
                output != null ? output : (legacyEnabled == null || legacyEnabled),
                settings);
        // A negative depth clamps to 0; a non-finite one is dropped.
        l.cutDepth = (cutDepth == null || !Double.isFinite(cutDepth)) ? null : Math.max(0.0, cutDepth);
        return l;
    }

    /** Writes the priority, only when not 0. */
    @JsonProperty("priority")
    private Integer priorityJson() {
        // Priority 0 is left out of the JSON, and fromJson reads a missing priority back as 0, so
        // the value round-trips.
        return priority != 0 ? priority : null;
    }

    /** Writes the include-in-G-code switch, only when off. */
    @JsonProperty("output")
    private Boolean outputJson() {
        // Only output == false is written, and a missing value reads back as true.
        return output ? null : Boolean.FALSE;
    }

    /**
     * Convenience constructor with a random identity and the default palette color.
     *
     * @param name the display name
     */
    public Layer(String name) {
        this(UUID.randomUUID(), name, palette.get(0), true, false, null);
    }

    /**
     * Convenience constructor with a random identity and default visibility/locking.
     *
     * @param name the display name
     * @param color the hex color, "#RRGGBB"
     */
    public Layer(String name, String color) {
        this(UUID.randomUUID(), name, color, true, false, null);
    }

    /**
     * A copy with every field (id included) equal to this one, the laser settings copied too.
     *
     * @return the copy
     */
    public Layer copy() {
        // The copy keeps the same id, so it is equal to the original; laser settings are copied so
        // that edits to the copy don't reach the original.
        Layer c = new Layer(id, name, color, visible, locked, priority, output, laser == null ? null : laser.copy());
        c.cutDepth = cutDepth;
        return c;
    }

    // ---- per-layer cut depth ----

    /** Whether no depth override is set, so the name decides. */
    public boolean depthIsFromName() {
        return cutDepth == null;
    }

    /** The depth read from the layer's name in job units, or null. */
    public Double nameDepth(Units jobUnits) {
        return LayerDepth.parse(name, jobUnits);
    }

    /**
     * The depth this layer cuts at: a positive override wins, a zero override gives null, without an
     * override the name decides.
     *
     * @param jobUnits the job's units
     * @return the effective cut depth in job units, or null
     */
    public Double effectiveDepth(Units jobUnits) {
        if (cutDepth != null) {
            // An override of 0 means "no depth" and is not replaced by the name's depth.
            return cutDepth > 0 ? cutDepth : null;
        }
        return nameDepth(jobUnits);
    }

    // ---- cut order: shared parameter descriptions ----

    /** Cut-order priority. */
    public static final ParameterDescriptor priorityParameter =
            ParameterDescriptor.integer(
                            "priority", "Priority", 0, new ClosedRange(-1000.0, 1000.0),
                            "Cut order: toolpaths on layers with a lower number are cut first.", "Output")
                    .withDetail("Router and laser alike. Equal numbers go in the layer order, then the layer's own order.");

    /**
     * Per-layer include-in-G-code switch: off keeps this layer's toolpaths out of the G-code. Layer
     * visibility and this switch are separate.
     */
    public static final ParameterDescriptor outputParameter =
            ParameterDescriptor.bool(
                            "output", "Include in G-code", true,
                            "Off leaves this layer's toolpaths out of the G-code. Hidden layers still cut.",
                            "Output")
                    .withDetail("Off: this layer's toolpaths (router and laser) are left out of Save G-code, Send and Simulate, and out of Toolpaths from layers. Hiding a layer doesn't do this.");

    /** The layer-output parameters, in order. */
    public static final List<ParameterDescriptor> outputParameters =
            List.of(priorityParameter, outputParameter);

    // ---- color math (0-1) ----

    /** RGB components from 0 to 1, parsed from {@link #color}; black if it is invalid. */
    public double[] rgb() {
        double[] c = rgb(color);
        return c != null ? c : new double[]{0.0, 0.0, 0.0};
    }

    /** Validate and normalize a hex string to "#RRGGBB", or null if invalid. */
    public static String normalizedColor(String s) {
        // The color must not be null. Whitespace and one leading "#" are dropped.
        String h = s.strip();
        if (h.startsWith("#")) {
            h = h.substring(1);
        }
        // Short form doubles each digit: "f80" becomes "FF8800".
        if (h.length() == 3) {
            StringBuilder b = new StringBuilder();
            for (char c : h.toCharArray()) {
                b.append(c).append(c);
            }
            h = b.toString();
        }
        if (h.length() != 6) {
            return null;
        }
        for (char c : h.toCharArray()) {
            // Character.digit accepts any Unicode hex digit. Every digit must pass, or the whole
            // string is rejected.
            if (Character.digit(c, 16) < 0) {
                return null;
            }
        }
        return "#" + h.toUpperCase(Locale.ROOT);
    }

    /** Parse "#RRGGBB" to components from 0 to 1, or null if invalid. */
    public static double[] rgb(String hex) {
        String n = normalizedColor(hex);
        if (n == null) {
            return null;
        }
        // Six hex digits always fit in an int, so the parse cannot overflow.
        int v = Integer.parseInt(n.substring(1), 16);
        return new double[]{(v >> 16 & 0xff) / 255.0, (v >> 8 & 0xff) / 255.0, (v & 0xff) / 255.0};
    }

    /** Build "#RRGGBB" from components from 0 to 1. */
    public static String hex(double r, double g, double b) {
        return String.format(Locale.ROOT, "#%02X%02X%02X", c(r), c(g), c(b));
    }

    private static int c(double x) {
        // Components are clamped to the 0 to 1 range, then scaled and rounded: 0.5 gives 128
        // (0x80), and 1.3 gives 255.
        return (int) Math.round(Math.min(1.0, Math.max(0.0, x)) * 255.0);
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails this instanceof check, so null is never equal to a layer.
        if (!(o instanceof Layer l)) {
            return false;
        }
        return Objects.equals(id, l.id)
                && Objects.equals(name, l.name)
                && Objects.equals(color, l.color)
                && visible == l.visible
                && locked == l.locked
                && priority == l.priority
                && output == l.output
                && Objects.equals(laser, l.laser)
                && Objects.equals(cutDepth, l.cutDepth);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, color, visible, locked, priority, output, laser, cutDepth);
    }

    @Override
    public String toString() {
        return "Layer(" + name + ", " + color + ")";
    }
}
