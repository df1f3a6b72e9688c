package com.evmevik.burin.core.toolpaths;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.VectorPath;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Imported moves: the recorded moves of a companion toolpath, replayed rather than regenerated.
 *
 * The moves are stored packed: per move one MoveKind rawValue byte followed by x, y and z as Float32
 * little-endian (IEEE-754), a stride of 13 bytes. vectorsFingerprint identifies the carrier the moves were
 * decoded from; placement is the transform applied to them since import; importedTool is the bit they were
 * imported for; zShift is the start-depth lift, absent when the program runs at its imported depths.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"importedTool", "packed", "placement", "specID", "vectorsFingerprint", "zShift"})
public final class ImportedMoves {
    // A snapshot of the bit the moves were imported for, kept so toolNote can compare it with the
    // bit the toolpath uses now.
    public static final class ImportedTool {
        @JsonProperty("name")
        public String name;
        @JsonProperty("type")
        public ToolType type;
        @JsonProperty("diameter")
        public double diameter;
        @JsonProperty("angle")
        public double angle;
        @JsonProperty("tipRadius")
        public double tipRadius;

        ImportedTool() {}

        public ImportedTool(Tool t) {
            name = t.name;
            type = t.type;
            diameter = t.diameter;
            angle = t.angle;
            tipRadius = t.tipRadius;
        }

        /**
         * Bits whose cut width depends on their angle; summary, depthNote and toolNote treat these
         * alike.
         */
        static final Set<ToolType> V_SHAPED = EnumSet.of(ToolType.vBit, ToolType.engraving, ToolType.chamfer);

        /**
         * A tapered ball nose shows its tip as a diameter (twice tipRadius), in line with the
         * bit's own diameter.
         */
        String summary(Units u) {
            var size = u.format(diameter) + " " + u.abbreviation();
            if (V_SHAPED.contains(type)) return degrees(angle) + " " + type.label() + ", " + size;
            if (type == ToolType.taperedBallNose)
                return type.label() + ", " + degrees(angle) + ", tip " + u.format(tipRadius * 2) + " " + u.abbreviation();
            return type.label() + ", " + size;
        }

        /**
         * Angles within 0.05 of a whole number print with no decimals: 89.97 gives "90°", 89.9
         * gives "89.9°".
         */
        static String degrees(double angle) {
            return Math.abs(angle - Math.rint(angle)) < 0.05
                    ? Math.round(angle) + "\u00B0"
                    : String.format(Locale.ROOT, "%.1f\u00B0", angle);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ImportedTool)) return false;
            var t = (ImportedTool) o;
            // Exact double comparison; toolNote uses tolerances for closeness instead.
            return Objects.equals(name, t.name) && type == t.type
                    && diameter == t.diameter && angle == t.angle && tipRadius == t.tipRadius;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, type, diameter, angle, tipRadius);
        }
    }

    @JsonProperty("specID")
    public UUID specID;

    @JsonProperty("packed")
    public byte[] packed;

    /** The carrier's identity; absent = not recorded. */
    @JsonProperty("vectorsFingerprint")
    public String vectorsFingerprint;

    /** The transform applied since import; absent = none. */
    @JsonProperty("placement")
    public Transform2D placement;

    /** The bit the program was imported for; absent = not recorded. */
    @JsonProperty("importedTool")
    public ImportedTool importedTool;

    /** Start-depth lift; absent = 0 = the program as imported. */
    @JsonProperty("zShift")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double zShift;

    // An absent zShift reads as 0, the program at its imported depths.
    public double shift() {
        return zShift != null ? zShift : 0;
    }

    public void setShift(double value) {
        // Lifts under 1e-9 in size are stored as absent, so a zero shift is never serialized and
        // equals() treats it like no shift.
        zShift = Math.abs(value) < 1e-9 ? null : value;
    }

    /** Non-finite and negligible lifts decode as absent. */
    @JsonSetter("zShift")
    private void decodeZShift(Double decoded) {
        // Jackson routes zShift here, so NaN, infinities and near-zero values from a file become
        // absent rather than reaching depth math.
        zShift = (decoded == null || !Double.isFinite(decoded) || Math.abs(decoded) < 1e-9) ? null : decoded;
    }

    /** One move: kind byte + x/y/z Float32, little-endian. */
    public static final int stride = 13;

    ImportedMoves() {}

    public ImportedMoves(UUID specID, byte[] packed) {
        this(specID, packed, null, null);
    }

    public ImportedMoves(UUID specID, byte[] packed, String vectorsFingerprint, Transform2D placement) {
        this.specID = specID;
        this.packed = packed;
        this.vectorsFingerprint = vectorsFingerprint;
        this.placement = placement;
    }

    public ImportedMoves(UUID specID, List<Move> moves) {
        this(specID, moves, null, null);
    }

    public ImportedMoves(UUID specID, List<Move> moves, String vectorsFingerprint, Transform2D placement) {
        this.specID = specID;
        this.vectorsFingerprint = vectorsFingerprint;
        this.placement = placement;
        // Each move takes exactly stride bytes: 1 kind byte and three 4-byte floats, so 2 moves
        // give 26 bytes.
        byte[] out = new byte[moves.size() * stride];
        int p = 0;
        for (Move m : moves) {
            out[p++] = (byte) m.kind().rawValue();
            // Coordinates narrow to Float32, so a round trip through moves() can differ slightly
            // from the input doubles.
            for (double v : new double[] {m.to().x(), m.to().y(), m.to().z()}) {
                var bits = Float.floatToRawIntBits((float) v);
                // Least significant byte first, matching f32.
                out[p++] = (byte) bits;
                out[p++] = (byte) (bits >>> 8);
                out[p++] = (byte) (bits >>> 16);
                out[p++] = (byte) (bits >>> 24);
            }
        }
        packed = out;
    }

    /** A copy with its own packed array. */
    public ImportedMoves copy() {
        // placement and importedTool are shared, not copied; only the packed bytes are duplicated.
        var c = new ImportedMoves(specID, packed == null ? null : packed.clone(), vectorsFingerprint, placement);
        c.importedTool = importedTool;
        c.zShift = zShift;
        return c;
    }

    /** A copy for another spec that shares this packed array. */
    public ImportedMoves sharing(UUID specID) {
        // The two objects share one packed array, so writing into it changes both.
        var c = new ImportedMoves(specID, packed, vectorsFingerprint, placement);
        c.importedTool = importedTool;
        c.zShift = zShift;
        return c;
    }

    public int count() {
        // Integer division drops any trailing partial move.
        return packed == null ? 0 : packed.length / stride;
    }

    /** The span of what the file itself cut; both non-negative depths-below-top. */
    public record Depths(double start, double cut) {}

    /** The program's own top and deepest cut, as positive depths below the top. */
    public Depths importedDepths() {
        return depths(moves());
    }

    public static Depths depths(List<Move> moves) {
        double top = 0, deepest = 0;
        for (var m : moves) {
            // Only feed moves below the top (z under -1e-9) count; rapids and moves at or above
            // zero are ignored.
            if (m.kind() == MoveKind.rapid || !(m.to().z() < -1e-9)) continue;
            // top is the shallowest cut: the first cutting z seeds it, and because cutting z is
            // never 0, the zero check means only "unset". For cuts at -2 and -5, start is 2 and
            // cut is 5.
            top = top == 0 ? m.to().z() : Math.max(top, m.to().z());
            deepest = Math.min(deepest, m.to().z());
        }
        // With no cutting moves both depths are 0.
        return new Depths(-top, -deepest);
    }

    /** Where the program starts: its imported start depth lifted by the recorded shift, never above the top. */
    public double startDepth() {
        return startDepth(importedDepths().start(), shift());
    }

    /** The lifted deepest cut, never above the top. */
    public double cutDepth() {
        return cutDepth(importedDepths().cut(), shift());
    }

    public static double startDepth(double imported, double shift) {
        // Depths are positive downward, so a positive shift lifts: imported 3 with shift 1 gives
        // 2; a shift of 4 clamps to 0, the top.
        return Math.max(0, imported - shift);
    }

    public static double cutDepth(double imported, double shift) {
        return Math.max(0, imported - shift);
    }

    /** The shift that makes a program imported at importedStart start at depth, rounded to four decimals. */
    public static double shiftToStart(double depth, double importedStart) {
        // Rounds half up to four decimals: importedStart 2 and depth 0.33333 give 1.6667. A
        // negative depth is treated as the top.
        return Math.floor((importedStart - Math.max(0, depth)) * 10000 + 0.5) / 10000;
    }

    /** A note describing the recorded shift, or null when there is none. */
    public String shiftNote(Units u) {
        return shiftNote(shift(), u);
    }

    public static String shiftNote(double shift, Units u) {
        if (Math.abs(shift) < 1e-9) return null;
        return "Moved " + (shift > 0 ? "up" : "down") + " " + u.format(Math.abs(shift)) + " " + u.abbreviation()
                + " from the imported depths, to start at the depth set here; its own depths below the"
                + " start are as imported.";
    }

    /** Records the lift that takes the imported program's start depth to this one. The moves themselves are
     * never written. */
    public void setStartDepth(double depth) {
        // Only zShift changes; packed stays as imported.
        setShift(shiftToStart(depth, importedDepths().start()));
    }

    public List<Move> moves() {
        var n = count();
        var out = new ArrayList<Move>(n);
        for (int i = 0; i < n; i++) {
            var p = i * stride;
            // Unknown kind bytes and non-finite coordinates are skipped, so the result can hold
            // fewer moves than count().
            var kind = MoveKind.fromRawValue(packed[p] & 0xFF);
            if (kind == null) continue;
            var to = new Vec3(f32(p + 1), f32(p + 5), f32(p + 9));
            if (!Double.isFinite(to.x()) || !Double.isFinite(to.y()) || !Double.isFinite(to.z())) continue;
            out.add(new Move(kind, to));
        }
        return out;
    }

    private double f32(int p) {
        // Assembles a little-endian 32-bit word from 4 bytes, masking each to avoid sign
        // extension.
        var bits = (packed[p] & 0xFF) | (packed[p + 1] & 0xFF) << 8
                | (packed[p + 2] & 0xFF) << 16 | (packed[p + 3] & 0xFF) << 24;
        return Float.intBitsToFloat(bits);
    }

    /** The moves with the transform baked in: positions map through the transform; depths below zero scale by
     * its approximate scale. The transform is also recorded on the placement. */
    public ImportedMoves transformed(Transform2D t) {
        // z below zero scales by the same factor as xy so cut depths keep their proportion; travel
        // heights at or above zero stay.
        var s = t.approximateScale();
        var before = moves();
        var moved = new ArrayList<Move>();
        for (var m : before)
            moved.add(new Move(m.kind(),
                    new Vec3(t.apply(m.to().xy()), m.to().z() < 0 ? m.to().z() * s : m.to().z())));
        // The new transform is composed with any earlier placement, so placement records the total
        // since import.
        var out = new ImportedMoves(specID, moved, vectorsFingerprint, t.concatenating(placement != null ? placement : Transform2D.identity));
        out.importedTool = importedTool;
        out.zShift = zShift;
        // Keep the program starting at the same depth it started at before the depths were scaled.
        if (zShift != null) out.setStartDepth(startDepth(depths(before).start(), shift()));
        return out;
    }

    /** The same program with xy positions untouched and depths below zero scaled by {@code factor}; the shift
     * scales with them. */
    public ImportedMoves depthsScaled(double factor) {
        var out = new ArrayList<Move>();
        for (var m : moves())
            out.add(new Move(m.kind(), new Vec3(m.to().xy(), m.to().z() < 0 ? m.to().z() * factor : m.to().z())));
        var scaled = new ImportedMoves(specID, out, vectorsFingerprint, placement);
        scaled.importedTool = importedTool;
        // The shift scales with the depths, so the lifted start scales by the same factor.
        scaled.zShift = zShift != null ? zShift * factor : null;
        return scaled;
    }

    /** A stable identity for a carrier's vectors: closedness, point counts and points in thousandths
     * (round-half-up), hashed with 64-bit FNV-1a and written as hex. */
    public static String fingerprint(List<VectorPath> paths) {
        // An empty list gives "", not the hash of nothing.
        if (paths.isEmpty()) return "";
        // One-element array so the helpers can update the hash in place.
        var h = new long[] {0xcbf29ce484222325L};
        for (var path : paths) {
            if (path == null) {
                fnvByte(h, 0xff); // null paths count too
                continue;
            }
            fnvByte(h, path.closed() ? 1 : 0);
            // Point counts are hashed, so splitting a path changes the fingerprint even when the
            // points stay the same.
            fnvWord(h, path.points().size());
            for (var p : path.points()) {
                fnvWord(h, micrometers(p.x()));
                fnvWord(h, micrometers(p.y()));
            }
        }
        // Zero-padded to 16 hex digits, so the length is fixed.
        return String.format(Locale.ROOT, "%016x", h[0]);
    }

    private static void fnvByte(long[] h, int b) {
        h[0] = (h[0] ^ (b & 0xff)) * 0x100000001b3L;
    }

    private static void fnvWord(long[] h, long v) {
        // Hashes all 8 bytes, least significant first.
        for (int i = 0; i < 8; i++) fnvByte(h, (int) (v >>> (8 * i)));
    }

    /** Thousandths, rounded half up; non-finite or out-of-range values map to Long.MIN_VALUE. */
    private static long micrometers(double v) {
        var q = Math.floor(v * 1000.0 + 0.5);
        // The bound keeps the cast inside long range; all unusable values share Long.MIN_VALUE.
        return Double.isFinite(q) && Math.abs(q) < 9.0e18 ? (long) q : Long.MIN_VALUE;
    }

    /** A note for a program whose placement scaled, skewed or mirrored it since import, or null when it did not. */
    public String depthNote() {
        return depthNote(null);
    }

    /** As depthNote(), using the given tool's type when no imported bit was recorded. */
    public String depthNote(Tool tool) {
        var m = placement;
        if (m == null) return null;
        // sx and sy are the lengths of the transform's two basis vectors; their dot product
        // measures skew and a negative determinant means a mirror.
        var sx = Math.sqrt(m.a() * m.a() + m.b() * m.b());
        var sy = Math.sqrt(m.c() * m.c() + m.d() * m.d());
        // The skew tolerance is relative to sx times sy, so large scales are not reported as skew
        // from rounding.
        var skewed = Math.abs(m.a() * m.c() + m.b() * m.d()) > 1e-6 * Math.max(1.0, sx * sy);
        var mirrored = m.a() * m.d() - m.b() * m.c() < 0;
        var scaled = skewed || Math.abs(sx - 1) > 1e-6 || Math.abs(sy - 1) > 1e-6;
        if (!scaled && !mirrored) return null;
        var notes = new ArrayList<String>();
        if (scaled) {
            // One percent when the scale is uniform, else "x × y"; 1.5 and 2 give "150% × 200%".
            var size = !skewed && Math.abs(sx - sy) <= 1e-6 * Math.max(sx, sy)
                    ? percent(sx) : percent(sx) + " \u00D7 " + percent(sy);
            // The imported bit when one was recorded, else the bit in hand.
            var type = importedTool != null ? importedTool.type : tool != null ? tool.type : null;
            if (type != null && ImportedTool.V_SHAPED.contains(type)) {
                notes.add("Scaled to " + size + " of its imported size, depths too, so its V-carved lines keep"
                        + " their proportions. Only the spacing between strokes scaled with it ("
                        + (sx < 1 ? "closer" : "wider apart") + " than the original program would space them at this"
                        + " size); recalculate it in the program that made the file for the original program's"
                        + " spacing.");
            } else notes.add("Scaled to " + size + " of its imported size, depths included, but the bit wasn't"
                    + " scaled: cut widths and the finish differ from the original program's. Recalculate it in the"
                    + " program that made the file at the new size for exact results.");
        }
        if (mirrored) notes.add("Mirrored since import: its cuts now run the other way round, so climb and conventional"
                + " cuts swap. Recalculate it in the program that made the file for exact results.");
        return String.join(" ", notes);
    }

    /** A note when the toolpath's bit differs from the one the moves were imported for, or null when it matches
     * closely enough or no imported bit was recorded. */
    public String toolNote(Tool tool, Units u) {
        var was = importedTool;
        if (was == null) return null;
        var vShaped = ImportedTool.V_SHAPED.contains(was.type);
        // Tolerances: 0.05 for diameter and tip radius, 0.5 for angle; angle and tip radius count
        // only for bit types that use them.
        var differs = was.type != tool.type || Math.abs(was.diameter - tool.diameter) > 0.05;
        if (vShaped || was.type == ToolType.taperedBallNose) differs = differs || Math.abs(was.angle - tool.angle) > 0.5;
        if (was.type == ToolType.taperedBallNose || was.type == ToolType.ballNose
                || was.type == ToolType.radiusedEndMill)
            differs = differs || Math.abs(was.tipRadius - tool.tipRadius) > 0.05;
        if (!differs) return null;
        var s = "Imported for " + was.name + " (" + was.summary(u) + "); this toolpath now uses " + tool.name
                + " (" + new ImportedTool(tool).summary(u) + "). The moves were worked out for the imported bit";
        if (vShaped && ImportedTool.V_SHAPED.contains(tool.type) && was.angle > 0 && tool.angle > 0
                && Math.abs(was.angle - tool.angle) > 0.5) {
            // A V cut's width at a given depth is proportional to tan(angle/2), so this ratio
            // compares line widths: 60° against 90° gives about 0.577, reported as 42% narrower.
            var ratio = DetMath.tan(Math.toRadians(tool.angle / 2)) / DetMath.tan(Math.toRadians(was.angle / 2));
            // The percentage rounds to the nearest whole number.
            s += ", so its V-carved lines would cut " + Math.round(Math.abs(ratio - 1) * 100) + "% "
                    + (ratio > 1 ? "wider" : "narrower");
        }
        return s + ". Pick the bit the original program used, or recalculate it in the program that made the file for this one.";
    }

    private static String percent(double v) {
        var p = v * 100;
        return Math.abs(p - Math.rint(p)) < 0.05
                ? Math.round(p) + "%" : String.format(Locale.ROOT, "%.1f%%", p);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImportedMoves)) return false;
        var m = (ImportedMoves) o;
        // packed is compared by content, not by reference.
        return Objects.equals(specID, m.specID)
                && java.util.Arrays.equals(packed, m.packed)
                && Objects.equals(vectorsFingerprint, m.vectorsFingerprint)
                && Objects.equals(placement, m.placement)
                && Objects.equals(importedTool, m.importedTool)
                && Objects.equals(zShift, m.zShift);
    }

    @Override
    public int hashCode() {
        return Objects.hash(specID, java.util.Arrays.hashCode(packed), vectorsFingerprint, placement, importedTool, zShift);
    }
}
