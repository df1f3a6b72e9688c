package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.evmevik.burin.core.bits.ToolNaming;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class Tool {
    @JsonProperty("id")
    public UUID id;
    @JsonProperty("name")
    public String name;
    @JsonProperty("type")
    public ToolType type;

    /** Cutter diameter, mm. */
    @JsonProperty("diameter")
    public double diameter;

    /** Point / V angle, degrees. */
    @JsonProperty("angle")
    public double angle = 90.0;

    /** Max axial depth per pass, mm. */
    @JsonProperty("stepdown")
    public double stepdown;

    /** Lateral stepover as fraction of diameter. */
    @JsonProperty("stepover")
    public double stepover = 0.4;

    /** Cutting feed, mm/min. */
    @JsonProperty("feedRate")
    public double feedRate;

    /** Plunge feed, mm/min. */
    @JsonProperty("plungeRate")
    public double plungeRate;

    /** Spindle speed, RPM. */
    @JsonProperty("spindleRPM")
    public int spindleRPM = 18000;

    /** Library group, e.g. "Laser / Wood". */
    @JsonProperty("group")
    public String group;

    /**
     * Tip radius, in mm: the ball of a {@link ToolType#taperedBallNose},
     * the corner of a {@link ToolType#radiusedEndMill}, or the radius of a
     * {@link ToolType#roundover}.
     */
    @JsonProperty("tipRadius")
    public double tipRadius;

    /**
     * Diameter of the flat tip, in mm, for engraving, chamfer and roundover
     * cutters. Zero means a sharp point.
     */
    @JsonProperty("flatDiameter")
    public double flatDiameter;

    /**
     * {@link ToolType#keyhole} only: the neck diameter, in mm — see
     * {@link #sweepRadius()}. Zero means no neck.
     */
    @JsonProperty("neckDiameter")
    public double neckDiameter;

    /**
     * The cutter's own cross-section as a polyline of (radius, height)
     * points, used by {@link #profileHeight} for tool types without a
     * built-in shape.
     */
    @JsonProperty("profile")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public List<Vec2> profile = new ArrayList<>();

    /** Laser power, laser only. */
    @JsonProperty("laserPower")
    public double laserPower;

    private Tool() {
    }

    public Tool(UUID id, String name, ToolType type, double diameter, double angle, double stepdown, double stepover,
            double feedRate, double plungeRate, int spindleRPM, String group, double tipRadius, double flatDiameter,
            double neckDiameter, List<Vec2> profile, double laserPower) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.diameter = diameter;
        this.angle = angle;
        this.stepdown = stepdown;
        this.stepover = stepover;
        this.feedRate = feedRate;
        this.plungeRate = plungeRate;
        this.spindleRPM = spindleRPM;
        this.group = group;
        this.tipRadius = tipRadius;
        this.flatDiameter = flatDiameter;
        this.neckDiameter = neckDiameter;
        // The profile is copied, so later changes to the caller's list do not reach this tool. A
        // null profile throws here.
        this.profile = new ArrayList<>(profile);
        this.laserPower = laserPower;
    }

    public Tool(String name, ToolType type, double diameter, double stepdown, double feedRate, double plungeRate) {
        this(UUID.randomUUID(), name, type, diameter, 90.0, stepdown, 0.4, feedRate, plungeRate, 18000, null, 0.0, 0.0,
                0.0, List.of(), 0.0);
    }

    public Tool(String name, ToolType type, double diameter, double angle, double stepdown, double stepover,
            double feedRate, double plungeRate) {
        this(UUID.randomUUID(), name, type, diameter, angle, stepdown, stepover, feedRate, plungeRate, 18000, null, 0.0,
                0.0, 0.0, List.of(), 0.0);
    }

    /** Copy of every field; the profile and materials lists are copied too. */
    public Tool copy() {
        Tool c = new Tool(id, name, type, diameter, angle, stepdown, stepover, feedRate, plungeRate, spindleRPM, group,
                tipRadius, flatDiameter, neckDiameter, profile, laserPower);
        // These fields are not constructor parameters, so copy() must set them itself. Any new
        // field of this kind needs adding here too.
        c.fluteLength = fluteLength;
        c.materials = materials == null ? null : new ArrayList<>(materials);
        c.copiedFrom = copiedFrom;
        return c;
    }

    public double radius() {
        return diameter / 2.0;
    }

    /**
     * The radius of the tool's tip, in mm: the ball radius of a tapered
     * ball nose, otherwise the full {@link #radius()}.
     */
    public double ballRadius() {
        // The ball can never be wider than the cutter, so tipRadius is capped at radius().
        return type == ToolType.taperedBallNose && tipRadius > 0 ? Math.min(radius(), tipRadius) : radius();
    }

    /** Takes over another tool's cutter shape, keeping this tool's diameter
     *  and cutting data. */
    public void adoptGeometry(Tool other) {
        type = other.type;
        angle = other.angle;
        tipRadius = other.tipRadius;
        flatDiameter = other.flatDiameter;
        neckDiameter = other.neckDiameter;
        // The diameter and cutting data stay as they are; only the fields that define the shape
        // are taken.
        this.profile = new ArrayList<>(other.profile);
    }

    /** Whether the other tool has the same cutter shape and diameter. */
    public boolean sameGeometry(Tool other) {
        // The doubles are compared with ==, so values that differ only by rounding count as
        // different geometry.
        return type == other.type
                && diameter == other.diameter
                && angle == other.angle
                && tipRadius == other.tipRadius
                && flatDiameter == other.flatDiameter
                && neckDiameter == other.neckDiameter
                && profile.equals(other.profile);
    }

    public boolean isLaser() {
        return type == ToolType.laser;
    }

    /**
     * What the tool is suitable for: the custom {@link #materials} if set,
     * otherwise what its {@link #group} names.
     */
    public EnumSet<ToolMaterial> materialSet() {
        // Null means no custom list, while an empty list means a tool that suits nothing. The two
        // are distinct.
        if (materials == null) {
            return ToolMaterial.named(group);
        }
        EnumSet<ToolMaterial> s = EnumSet.noneOf(ToolMaterial.class);
        s.addAll(materials);
        return s;
    }

    /**
     * Whether the tool suits the given material. A laser suits everything.
     */
    public boolean suits(WoodSpecies material) {
        if (isLaser()) return true;
        for (var m : materialSet()) {
            if (material.toolMaterials().contains(m)) return true;
        }
        return false;
    }

    /** Reads a custom material list of {@link ToolMaterial} ids. An
     *  unrecognised id skips just that entry; a non-string entry or a value
     *  that isn't an array reads as null. */
    public static final class MaterialsDecoder extends JsonDeserializer<List<ToolMaterial>> {
        @Override
        public List<ToolMaterial> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = p.readValueAsTree();
            if (node == null || !node.isArray()) return null;
            List<ToolMaterial> out = new ArrayList<>();
            for (JsonNode n : node) {
                // A single non-string entry throws away the entire list, unlike an unknown id,
                // which only skips that one entry.
                if (!n.isTextual()) return null;
                ToolMaterial m = ToolMaterial.fromRawValue(n.asText());
                if (m != null) out.add(m);
            }
            return out;
        }

        @Override
        public List<ToolMaterial> getNullValue(DeserializationContext ctxt) {
            return null;
        }
    }

    /** Reads where a tool was copied from. An {@code id} that isn't a valid
     *  UUID, or a group that isn't a string, makes the whole value read as
     *  null. */
    public static final class OriginDecoder extends JsonDeserializer<ToolOrigin> {
        @Override
        public ToolOrigin deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = p.readValueAsTree();
            if (node == null || !node.isObject()) return null;
            JsonNode id = node.get("id");
            JsonNode group = node.get("group");
            if (id == null || !id.isTextual()) return null;
            UUID uuid;
            try {
                uuid = UUID.fromString(id.asText());
            } catch (IllegalArgumentException e) {
                return null;
            }
            // A missing or null group is allowed; any other non-string value rejects the origin.
            if (group != null && !group.isNull() && !group.isTextual()) return null;
            return new ToolOrigin(uuid, group == null || group.isNull() ? null : group.asText());
        }

        @Override
        public ToolOrigin getNullValue(DeserializationContext ctxt) {
            return null;
        }
    }

    /** Custom materials to honour instead of `group` — see
     *  {@link #materialSet()}. Null means no custom list: fall back to what
     *  `group` names. */
    @JsonProperty("materials")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonDeserialize(using = MaterialsDecoder.class)
    public List<ToolMaterial> materials;

    /** Where this tool was copied from — see {@link ToolOrigin}. Null if it
     *  wasn't copied. */
    @JsonProperty("copiedFrom")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonDeserialize(using = OriginDecoder.class)
    public ToolOrigin copiedFrom;

    /** Largest plausible router cutter diameter, mm (4 in). */
    public static final double maxRouterDiameter = inch(4.0);

    public String shortName() {
        return ToolNaming.shortName(this);
    }

    /** Whether the diameter is a plausible router cutter size. A laser
     *  always is. */
    public boolean hasPlausibleSize() {
        // The 1e-6 slack lets a diameter of exactly 4 in pass despite rounding.
        return isLaser() || (diameter > 0 && diameter <= maxRouterDiameter + 1e-6);
    }

    /* --- cutter shape ----------------------------------------------------
     * Heights are measured up from the cutter's lowest tip; the cutter is
     * rotationally symmetric, so a horizontal distance `r` from the axis is
     * all that matters.
     */

    public double vTan() {
        // The angle is clamped to 1..179 degrees before halving, so tan never reaches 0 or
        // infinity and r / vTan() stays finite. A 90 degree bit gives tan(45) = 1, so the height
        // equals r.
        return DetMath.tan(Math.max(1.0, Math.min(179.0, angle)) * Math.PI / 360.0);
    }

    /**
     * The radius the tool sweeps: a {@link ToolType#keyhole}'s neck when
     * one is set, otherwise the full {@link #radius()}.
     */
    public double sweepRadius() {
        // A neck wider than the cutter is capped at the full radius.
        if (type == ToolType.keyhole && neckDiameter > 0) return Math.min(radius(), neckDiameter / 2.0);
        return radius();
    }

    /** The cutter's height above its lowest tip at horizontal distance
     *  {@code at} from the axis, or {@code null} beyond its radius. */
    public Double profileHeight(double at) {
        double radius = radius();
        // Written as a negated <= so that a NaN distance also returns null; the 1e-9 slack keeps a
        // point exactly on the rim inside despite rounding.
        if (!(at <= radius + 1e-9)) return null;
        double r = Math.max(0.0, at);

        switch (type) {
            case endMill, keyhole, laser -> {
                return 0.0;
            }
            case drill -> {
                // At 179 degrees or more the drill tip counts as flat.
                return angle >= 179.0 ? 0.0 : r / vTan();
            }
            case ballNose -> {
                return radius - Math.sqrt(Math.max(0.0, radius * radius - r * r));
            }
            case vBit -> {
                return r / vTan();
            }
            case engraving, chamfer -> {
                double flat = Math.min(radius, Math.max(0.0, flatDiameter / 2.0));
                return Math.max(0.0, r - flat) / vTan();
            }
            case radiusedEndMill -> {
                // The corner radius is clamped to 0..radius, so a corner larger than the cutter
                // cannot give a negative flat width.
                double c = Math.min(radius, Math.max(0.0, tipRadius));
                if (!(c > 0)) return 0.0;
                double d = r - (radius - c); // distance into the corner arc
                if (d <= 0) return 0.0; // still on the flat bottom
                return c - Math.sqrt(Math.max(0.0, c * c - d * d));
            }
            case taperedBallNose -> {
                double tr = Math.min(radius, Math.max(0.0, tipRadius));
                // The half angle is clamped to 0.25..89.5 degrees so the cone's tan stays finite
                // and non-zero.
                double half = Math.max(0.25, Math.min(89.5, angle / 2.0)) * Math.PI / 180.0;
                if (!(tr > 0)) return r / DetMath.tan(half);
                // The point where the ball meets the cone tangentially. With tr = 1 and a 30
                // degree half angle, rt = cos 30 = 0.866 and zt = 1 - sin 30 = 0.5.
                double rt = tr * DetMath.cos(half);
                double zt = tr - tr * DetMath.sin(half);
                // Inside the tangent point the tip is the sphere; beyond it the straight cone
                // continues from (rt, zt).
                if (r <= rt) return tr - Math.sqrt(Math.max(0.0, tr * tr - r * r));
                return zt + (r - rt) / DetMath.tan(half);
            }
            case roundover -> {
                double flat = Math.min(radius, Math.max(0.0, flatDiameter / 2.0));
                double rr = Math.max(0.0, tipRadius);
                if (!(rr > 0)) return 0.0;
                if (r <= flat) return 0.0;
                // d is the distance still inside the concave arc, measured from its centre at flat
                // + rr. At the flat's edge d = rr and the height is 0; once d reaches 0 the height
                // stays at rr.
                double d = flat + rr - r;
                return d > 0 ? Math.sqrt(Math.max(0.0, rr * rr - d * d)) : rr;
            }
            default -> {
                return profileHeight(profile, r);
            }
        }
    }

    /** Height of the polyline at horizontal distance `at`. Before the first
     *  vertex it reads that vertex's height; past the last, if no vertex
     *  lies further out, the last one's. Otherwise it is the lowest of the
     *  segments covering `at`. */
    public static double profileHeight(List<Vec2> points, double at) {
        if (points.isEmpty()) return 0.0;
        var first = points.get(0);
        var last = points.get(points.size() - 1);
        if (at <= first.x()) return first.y();
        // Only a polyline whose last vertex is also its outermost returns the last height here;
        // otherwise the segment scan below decides.
        if (at >= last.x()) {
            boolean all = true;
            for (var p : points) {
                if (!(p.x() <= last.x() + 1e-9)) {
                    all = false;
                    break;
                }
            }
            if (all) return last.y();
        }

        double best = Double.POSITIVE_INFINITY;
        for (int i = 1; i < points.size(); i++) {
            var prev = points.get(i - 1);
            var next = points.get(i);
            double lo = Math.min(prev.x(), next.x());
            double hi = Math.max(prev.x(), next.x());
            if (at < lo - 1e-9 || at > hi + 1e-9) continue;
            double z;
            // A vertical segment would divide by zero; its lower end is taken instead.
            if (hi - lo < 1e-9) {
                z = Math.min(prev.y(), next.y());
            } else {
                z = prev.y() + (next.y() - prev.y()) * (at - prev.x()) / (next.x() - prev.x());
            }
            best = Math.min(best, z);
        }
        // If no segment covers `at`, for example a gap between out-of-order vertices, the last
        // vertex's height is used.
        return Double.isFinite(best) ? best : last.y();
    }

    public static double inch(double n) {
        return n * 25.4;
    }

    /**
     * A laser preset with the given power, speed and beam width.
     */
    public static Tool laser(String name, String material, double power, double speed, double beam) {
        // The beam width is stored as the diameter. The plunge feed equals the speed and the
        // spindle is 0.
        return new Tool(UUID.randomUUID(), name, ToolType.laser, beam, 90.0, 0.1, 1.0, speed, speed, 0,
                "Laser / " + material, 0.0, 0.0, 0.0, List.of(), power);
    }

    public static Tool laser(String name, String material, double power, double speed) {
        return laser(name, material, power, speed, 0.1);
    }

    public static final List<Tool> laserDefaults = Collections.unmodifiableList(List.of(
            laser("Laser Engrave", "General", 0.3, 3000),
            laser("Laser Score", "General", 0.6, 1500),
            laser("Laser Cut 3 mm Plywood", "Wood", 1.0, 300, 0.15),
            laser("Basswood 3 mm cut", "Wood", 1.0, 400, 0.15),
            laser("Wood engrave", "Wood", 0.3, 3000),
            laser("Wood photo", "Wood", 0.4, 3000),
            laser("Leather engrave", "Leather", 0.2, 3000),
            laser("Cardboard 3 mm cut", "Card & Paper", 0.8, 600, 0.15),
            laser("Paper cut", "Card & Paper", 0.4, 1500),
            laser("Black acrylic 3 mm cut", "Acrylic", 1.0, 150, 0.15),
            laser("Slate engrave", "Stone & Metal", 0.6, 2000),
            laser("Anodised aluminium mark", "Stone & Metal", 0.8, 1500)
    ));

    /**
     * A starter set: two end mills, a ball nose, two V-bits and a drill,
     * followed by the {@link #laserDefaults}.
     */
    public static final List<Tool> defaults;

    static {
        List<Tool> d = new ArrayList<>();
        d.add(new Tool("End Mill 1/4\"", ToolType.endMill, inch(0.25), 90, inch(0.100), 0.4, inch(60), inch(20)));
        d.add(new Tool("End Mill 1/8\"", ToolType.endMill, inch(0.125), 90, inch(0.0625), 0.4, inch(40), inch(15)));
        d.add(new Tool("Ball Nose 1/4\"", ToolType.ballNose, inch(0.25), 90, inch(0.100), 0.1, inch(60), inch(20)));
        d.add(new Tool("V-Bit 60\u00b0 1/2\"", ToolType.vBit, inch(0.5), 60, inch(0.125), 0.1, inch(60), inch(20)));
        d.add(new Tool("V-Bit 90\u00b0 1/2\"", ToolType.vBit, inch(0.5), 90, inch(0.125), 0.1, inch(60), inch(20)));
        d.add(new Tool("Drill 1/4\"", ToolType.drill, inch(0.25), 118, inch(0.125), 0.4, inch(40), inch(15)));
        d.addAll(laserDefaults);
        // The laser presets are shared instances with laserDefaults, not copies.
        defaults = Collections.unmodifiableList(d);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tool t)) return false;
        return Objects.equals(id, t.id)
                && Objects.equals(name, t.name)
                && type == t.type
                && diameter == t.diameter
                && angle == t.angle
                && stepdown == t.stepdown
                && stepover == t.stepover
                && feedRate == t.feedRate
                && plungeRate == t.plungeRate
                && spindleRPM == t.spindleRPM
                && Objects.equals(group, t.group)
                && tipRadius == t.tipRadius
                && flatDiameter == t.flatDiameter
                && neckDiameter == t.neckDiameter
                && Objects.equals(profile, t.profile)
                && laserPower == t.laserPower
                && fluteLength == t.fluteLength
                && Objects.equals(materials, t.materials)
                && Objects.equals(copiedFrom, t.copiedFrom);
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, so the hash matches == equality, where -0.0 == 0.0.
        // fluteLength is left out, which only widens collisions.
        return Objects.hash(id, name, type, diameter + 0.0, angle + 0.0, stepdown + 0.0, stepover + 0.0, feedRate + 0.0,
                plungeRate + 0.0, spindleRPM, group, tipRadius + 0.0, flatDiameter + 0.0, neckDiameter + 0.0, profile,
                laserPower + 0.0, materials, copiedFrom);
    }

    @Override
    public String toString() {
        return "Tool(" + name + ", " + type + ", \u2300" + diameter + ")";
    }

    /** Usable flute length, mm. */
    @JsonProperty("fluteLength")
    public double fluteLength;
}
