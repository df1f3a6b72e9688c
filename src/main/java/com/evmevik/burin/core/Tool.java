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
import com.evmevik.burin.core.bits.ToolFolder;
import com.evmevik.burin.core.bits.ToolHierarchy;
import com.evmevik.burin.core.bits.ToolNaming;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A tool in the library: a router bit or a laser preset.
 *
 * <p>Lengths are in millimetres. The profile is kept as an ordered list of {@code (radius, height)}:
 * {@code x} = radius from the axis, {@code y} = height of the cutting surface.
 *
 * <p>The optional fields are omitted entirely while absent.
 */
public final class Tool {

    @JsonProperty("id")
    public UUID id;
    @JsonProperty("name")
    public String name;
    @JsonProperty("type")
    public ToolType type;
    @JsonProperty("diameter")
    public double diameter;
    /** V-bit / cone included angle, degrees. */
    @JsonProperty("angle")
    public double angle = 90.0;
    /** Max Z step per pass, mm. */
    @JsonProperty("stepdown")
    public double stepdown;
    /** Sideways step as a fraction. */
    @JsonProperty("stepover")
    public double stepover = 0.4;
    @JsonProperty("feedRate")
    public double feedRate;
    /** Plunge feed, mm/min. */
    @JsonProperty("plungeRate")
    public double plungeRate;
    @JsonProperty("spindleRPM")
    public int spindleRPM = 18000;
    /** Library group the tool lives in (free text); also gives the materials when none are set. */
    @JsonProperty("group")
    public String group;
    /** Ball / roundover corner radius, mm. */
    @JsonProperty("tipRadius")
    public double tipRadius;
    /** Flat diameter for engraving / chamfer / roundover tools, mm. */
    @JsonProperty("flatDiameter")
    public double flatDiameter;
    /** Neck diameter for key-hole tools, mm. */
    @JsonProperty("neckDiameter")
    public double neckDiameter;
    /** Arbitrary profile, mm. Points with x ≥ 0, from the axis outward. */
    @JsonProperty("profile")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public List<Vec2> profile = new ArrayList<>();
    /** Laser beam power, 0–1. Only meaningful when {@link #type} is {@link ToolType#laser}. */
    @JsonProperty("laserPower")
    public double laserPower;
    /** Flute length, mm. */
    @JsonProperty("fluteLength")
    public double fluteLength;
    /** What this bit is good for (wire form: array of raw strings). Absent = use the group's defaults. */
    @JsonProperty("materials")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonDeserialize(using = MaterialsDecoder.class)
    public List<ToolMaterial> materials;
    /** Provenance: the tool this one was copied from (wire form: {id, group}); absent for hand-made bits. */
    @JsonProperty("copiedFrom")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonDeserialize(using = OriginDecoder.class)
    public ToolOrigin copiedFrom;
    /** The tool's shank, mm; null when not set. */
    @JsonProperty("shank")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonDeserialize(using = ShankDecoder.class)
    public Double shank;

    /** For JSON decoding. */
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
        // The list is copied, so later edits to the caller's list, or to a copy's list, are not
        // shared.
        this.profile = new ArrayList<>(profile);
        this.laserPower = laserPower;
    }

    public Tool(String name, ToolType type, double diameter, double stepdown, double feedRate, double plungeRate) {
        this(UUID.randomUUID(), name, type, diameter, 90.0, stepdown, 0.4, feedRate, plungeRate, 18000, null,
                0.0, 0.0, 0.0, List.of(), 0.0);
    }

    public Tool(String name, ToolType type, double diameter, double angle, double stepdown, double stepover, double feedRate,
            double plungeRate) {
        this(UUID.randomUUID(), name, type, diameter, angle, stepdown, stepover, feedRate, plungeRate, 18000, null,
                0.0, 0.0, 0.0, List.of(), 0.0);
    }

    public Tool copy() {
        // Passing profile through the main constructor copies it. The same applies to materials
        // below. copiedFrom is shared, not copied.
        Tool c = new Tool(id, name, type, diameter, angle, stepdown, stepover, feedRate, plungeRate,
                spindleRPM, group, tipRadius, flatDiameter, neckDiameter, profile, laserPower);
        c.fluteLength = fluteLength;
        c.materials = materials == null ? null : new ArrayList<>(materials);
        c.copiedFrom = copiedFrom;
        c.shank = shank;
        return c;
    }

    /** Folder this tool sits in, parsed from its group. */
    public ToolFolder folder() {
        return ToolFolder.of(group);
    }

    /** The provider seat of the tool's folder, or null. */
    public String provider() {
        ToolFolder f = folder();
        return f == null ? null : f.provider();
    }

    /** The bit's Standard seat on the shared hierarchy, or null. */
    public ToolHierarchy.Standard standard() {
        ToolFolder f = folder();
        return f == null ? null : f.standard();
    }

    /** The bit's Material seat on the shared hierarchy, or null. */
    public String material() {
        ToolFolder f = folder();
        return f == null ? null : f.material();
    }

    /** The bit's Type seat on the shared hierarchy, or null. */
    public String bitType() {
        ToolFolder f = folder();
        return f == null ? null : f.bitType();
    }

    /** A present shank must be a positive size. */
    public static final class ShankDecoder extends JsonDeserializer<Double> {
        @Override
        public Double deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The whole value is read as a tree first, so a malformed shank is skipped without
            // derailing the rest of the tool.
            JsonNode node = p.readValueAsTree();
            if (node == null || !node.isNumber()) return null;
            double v = node.asDouble();
            // Zero, negative and non-numeric shanks all decode as unset. NaN also fails v > 0.
            return v > 0 ? v : null;
        }

        @Override
        public Double getNullValue(DeserializationContext ctxt) {
            // An explicit JSON null leaves the shank unset, the same as an absent one.
            return null;
        }
    }

    /** A non-string entry drops the whole list; unknown material names are skipped. */
    public static final class MaterialsDecoder extends JsonDeserializer<List<ToolMaterial>> {
        @Override
        public List<ToolMaterial> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = p.readValueAsTree();
            if (node == null || !node.isArray()) return null;
            List<ToolMaterial> out = new ArrayList<>();
            for (var n : node) {
                // Any non-string entry makes the whole field absent, so the group's defaults apply
                // instead of a partial list.
                if (!n.isTextual()) return null;
                ToolMaterial m = ToolMaterial.fromRawValue(n.asText());
                // Unknown names are dropped while the rest are kept, so an all-unknown list
                // decodes as empty, not null.
                if (m != null) out.add(m);
            }
            return out;
        }

        @Override
        public List<ToolMaterial> getNullValue(DeserializationContext ctxt) {
            return null;
        }
    }

    /** Any part of it unreadable treats the whole origin as absent, so the pair is all or nothing. */
    public static final class OriginDecoder extends JsonDeserializer<ToolOrigin> {
        @Override
        public ToolOrigin deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = p.readValueAsTree();
            if (node == null || !node.isObject()) return null;
            var id = node.get("id");
            var group = node.get("group");
            if (id == null || !id.isTextual()) return null;
            UUID uuid;
            try {
                uuid = UUID.fromString(id.asText());
            } catch (IllegalArgumentException e) {
                return null;
            }
            // The group may be absent or null, but any other non-text value discards the whole
            // origin.
            if (group != null && !group.isNull() && !group.isTextual()) return null;
            return new ToolOrigin(uuid, (group == null || group.isNull()) ? null : group.asText());
        }

        @Override
        public ToolOrigin getNullValue(DeserializationContext ctxt) {
            return null;
        }
    }

    /** Short display name for this bit. */
    public String shortName() {
        return ToolNaming.shortName(this);
    }

    /** A laser, or a positive diameter no larger than a router collet can take. */
    public boolean hasPlausibleSize() {
        // The small slack lets a bit entered as exactly 4 in pass after the inch-to-mm rounding.
        return isLaser() || (diameter > 0 && diameter <= Tool.maxRouterDiameter + 1e-6);
    }

    /** {@code tan(half included angle)}, with the angle clamped to 1°…179°. */
    public double vTan() {
        // Halving the clamped angle and converting to radians in one step: 90° gives π/4, so tan
        // is 1 and a V-bit rises 1 mm per mm of reach. The clamp keeps tan finite and non-zero for
        // any stored angle.
        double a = Math.max(1.0, Math.min(179.0, angle)) * Math.PI / 360.0;
        return DetMath.tan(a);
    }

    /** Widest the bit sweeps: key-holes pivot through their neck, everything else through its diameter. */
    public double sweepRadius() {
        // A neck wider than the cutter is ignored; the smaller of the two is taken.
        if (type == ToolType.keyhole && neckDiameter > 0) return Math.min(radius(), neckDiameter / 2.0);
        return radius();
    }

    /**
     * Height of the tool's cutting surface above its lowest point, at a horizontal reach {@code at}
     * (mm) from the axis, from the per-type geometry. Null beyond the tool's radius.
     */
    public Double profileHeight(double at) {
        double r = radius();
        // Written as a negated test so a NaN reach also returns null rather than falling through
        // to the shapes.
        if (!(at <= r + TOL)) return null;  // outside the tool
        // A negative reach is read as the axis, so callers may pass signed offsets.
        double a = Math.max(0.0, at);
        if (type == ToolType.endMill || type == ToolType.keyhole || type == ToolType.laser) return 0.0;
        if (type == ToolType.drill)
            return angle >= 179.0 ? 0.0 : a / vTan();  // a near-180° point is treated as flat
        if (type == ToolType.ballNose) {
            // R - sqrt(R² - a²)
            double under = (r * r) - (a * a);
            return r - Math.sqrt(Math.max(0.0, under));
        }
        if (type == ToolType.vBit) return a / vTan();
        if (type == ToolType.engraving || type == ToolType.chamfer) {
            // (a - f)⁺ / tan(half angle) — the cone starts at the flat's edge
            double flat = Math.min(r, Math.max(0.0, flatDiameter / 2.0));
            return Math.max(0.0, a - flat) / vTan();
        }
        if (type == ToolType.radiusedEndMill) {
            // distance into the corner radius, measured from where the flat bottom ends
            double c = Math.min(r, Math.max(0.0, tipRadius));
            if (!(c > 0)) return 0.0;
            // With R = 3 and c = 1, the corner starts at reach 2; at reach 3, d = 1 and the height
            // is the full c = 1.
            double d = a - (r - c);
            if (d <= 0.0) return 0.0;
            return c - Math.sqrt(Math.max(0.0, (c * c) - (d * d)));
        }
        if (type == ToolType.taperedBallNose) {
            // ball tip up to the tangent point, then the cone
            double tr = Math.min(r, Math.max(0.0, tipRadius));
            // The half angle is clamped to 0.25°…89.5° so tan never reaches 0 or infinity.
            double half = Math.max(0.25, Math.min(89.5, angle / 2.0)) * Math.PI / 180.0;
            if (!(tr > 0)) return a / DetMath.tan(half);
            // The tangent point of ball and cone: for tr = 1 and a 30° half angle, rt ≈ 0.866 and
            // zt = 0.5. The two branches meet there, so the height is continuous.
            double rt = tr * DetMath.cos(half);
            double zt = tr - (tr * DetMath.sin(half));
            if (a <= rt) return tr - Math.sqrt(Math.max(0.0, (tr * tr) - (a * a)));
            return zt + ((a - rt) / DetMath.tan(half));
        }
        if (type == ToolType.roundover) {
            double flat = Math.min(r, Math.max(0.0, flatDiameter / 2.0));
            double rr = Math.max(0.0, tipRadius);
            if (!(rr > 0)) return 0.0;  // no corner radius: flat
            if (a <= flat) return 0.0;
            // d is the reach still left before the quarter circle ends. Past that point the height
            // holds at rr, the top of the roundover.
            double d = flat + rr - a;
            return d > 0.0 ? Math.sqrt(Math.max(0.0, (rr * rr) - (d * d))) : rr;
        }
        // Other shapes read their own profile points.
        return profileHeight(profile, a);
    }

    private static final double TOL = 1e-9;

    /**
     * Height of the profile at radius {@code at} (mm), by linear interpolation between its points:
     * the first point's height before the first point, the last point's height beyond the last,
     * and the lowest segment where several cover the radius.
     */
    public static double profileHeight(List<Vec2> points, double at) {
        // An empty profile reads as a flat bottom.
        if (points.isEmpty()) return 0.0;
        var first = points.get(0);
        var last = points.get(points.size() - 1);
        if (at <= first.x()) return first.y();
        // A profile can double back, with points past the last x. The plain last-point answer is
        // only used when no point lies further out than the last.
        if (at >= last.x()) {
            boolean all = true;
            for (var p : points) {
                if (!(p.x() <= last.x() + TOL)) {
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
            if (!(at >= lo - TOL && at <= hi + TOL)) continue;
            double z;
            // A vertical step, such as two points at the same radius, gives no slope. The lower
            // end is taken, and dividing by a near-zero width is avoided.
            if (hi - lo < TOL) {  // vertical edge: the lowest surface at this radius
                z = Math.min(prev.y(), next.y());
            } else {
                z = prev.y() + (next.y() - prev.y()) * (at - prev.x()) / (next.x() - prev.x());
            }
            // Where segments overlap at this radius, the lowest surface is the one that touches
            // the stock first.
            best = Math.min(best, z);
        }
        // If no segment covers the reach, for example with a single point, the last point's height
        // is used.
        return Double.isFinite(best) ? best : last.y();
    }

    public boolean isLaser() {
        return type == ToolType.laser;
    }

    public double radius() {
        return diameter / 2.0;
    }

    /** Radius of the ball tip: the tip radius (at most R) for tapered ball noses, else the tool radius. */
    public double ballRadius() {
        // A tip radius larger than the tool radius is capped to R.
        return type == ToolType.taperedBallNose && tipRadius > 0 ? Math.min(radius(), tipRadius) : radius();
    }

    /** Take {@code other}'s bit shape over, keeping this tool's diameter, name and feeds. */
    public void adoptGeometry(Tool other) {
        type = other.type;
        angle = other.angle;
        tipRadius = other.tipRadius;
        flatDiameter = other.flatDiameter;
        neckDiameter = other.neckDiameter;
        profile = new ArrayList<>(other.profile);
    }

    public boolean sameGeometry(Tool other) {
        // Exact == on doubles: values that differ by rounding count as different geometry.
        // Diameter is compared even though adoptGeometry leaves it alone.
        return type == other.type && diameter == other.diameter && angle == other.angle && tipRadius == other.tipRadius
                && flatDiameter == other.flatDiameter && neckDiameter == other.neckDiameter && profile.equals(other.profile);
    }

    /** The materials this bit is good for; without its own list, those named by its group. */
    public EnumSet<ToolMaterial> materialSet() {
        if (materials == null) {
            // Null means no list of its own; an empty list means suited to nothing, not the
            // group's defaults.
            return ToolMaterial.named(group);
        }
        EnumSet<ToolMaterial> s = EnumSet.noneOf(ToolMaterial.class);
        s.addAll(materials);
        return s;
    }

    /** Whether this tool can work {@code material}; lasers always can. */
    public boolean suits(WoodSpecies material) {
        // Lasers skip the material check entirely.
        if (isLaser()) {
            return true;
        }
        for (ToolMaterial m : materialSet()) {
            if (material.toolMaterials().contains(m)) {
                return true;
            }
        }
        return false;
    }

    /** Inches to millimetres. */
    public static double inch(double v) {
        return v * 25.4;
    }

    public static Tool laser(String name, String material, double power, double speed) {
        return laser(name, material, power, speed, 0.1);
    }

    public static Tool laser(String name, String material, double power, double speed, double beam) {
        // A laser's diameter is its beam width. Speed is used for both feed and plunge, and the
        // spindle speed is 0. The group "Laser / <material>" is what folder() and the material
        // defaults read.
        return new Tool(UUID.randomUUID(), name, ToolType.laser,
                beam, 90, 0.1, 1.0, speed, speed, 0, "Laser / " + material, 0, 0, 0, List.of(), power);
    }

    /** Largest diameter a router collet can hold, mm (4 in). */
    public static final double maxRouterDiameter = 101.6;

    /** Laser presets: (name, material, power, speed[, beam]). */
    public static final List<Tool> laserDefaults = Collections.unmodifiableList(List.of(
            Tool.laser("Laser Engrave", "General", 0.3, 3000),
            Tool.laser("Laser Score", "General", 0.6, 1500),
            Tool.laser("Laser Cut 3 mm Plywood", "Wood", 1.0, 300, 0.15),
            Tool.laser("Basswood 3 mm cut", "Wood", 1.0, 400, 0.15),
            Tool.laser("Wood engrave", "Wood", 0.3, 3000),
            Tool.laser("Wood photo", "Wood", 0.4, 3000),
            Tool.laser("Leather engrave", "Leather", 0.2, 3000),
            Tool.laser("Cardboard 3 mm cut", "Card & Paper", 0.8, 600, 0.15),
            Tool.laser("Paper cut", "Card & Paper", 0.4, 1500),
            Tool.laser("Black acrylic 3 mm cut", "Acrylic", 1.0, 150, 0.15),
            Tool.laser("Slate engrave", "Stone & Metal", 0.6, 2000),
            Tool.laser("Anodized aluminum mark", "Stone & Metal", 0.8, 1500)));

    /** Starter tools. */
    public static final List<Tool> defaults;

    static {
        List<Tool> d = new ArrayList<>();
        // Feeds and step-downs are given in inches and converted here. The fourth argument, 90, is
        // the angle, which only cone types read.
        d.add(new Tool("End Mill 1/4\"", ToolType.endMill, inch(0.25), 90, inch(0.100), 0.4, inch(60), inch(20)));
        d.add(new Tool("End Mill 1/8\"", ToolType.endMill, inch(0.125), 90, inch(0.0625), 0.4, inch(40), inch(15)));
        d.add(new Tool("Ball Nose 1/4\"", ToolType.ballNose, inch(0.25), 90, inch(0.100), 0.1, inch(60), inch(20)));
        d.add(new Tool("V-Bit 60\u00b0 1/2\"", ToolType.vBit, inch(0.5), 60, inch(0.125), 0.1, inch(60), inch(20)));
        d.add(new Tool("V-Bit 90\u00b0 1/2\"", ToolType.vBit, inch(0.5), 90, inch(0.125), 0.1, inch(60), inch(20)));
        d.add(new Tool("Drill 1/4\"", ToolType.drill, inch(0.25), 118, inch(0.125), 0.4, inch(40), inch(15)));
        // The same laser instances are shared with laserDefaults. They are mutable, so copy() them
        // before editing.
        d.addAll(Tool.laserDefaults);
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
                && Objects.equals(copiedFrom, t.copiedFrom)
                && Objects.equals(shank, t.shank);
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, so values equal under == hash alike.
        return Objects.hash(id, name, type, diameter + 0.0, angle + 0.0, stepdown + 0.0, stepover + 0.0,
                feedRate + 0.0, plungeRate + 0.0, spindleRPM, group, tipRadius + 0.0, flatDiameter + 0.0,
                neckDiameter + 0.0, profile, laserPower + 0.0, materials, copiedFrom, shank);
    }

    @Override
    public String toString() {
        return "Tool(" + name + ", " + type + ", \u2300" + diameter + ")";
    }
}
