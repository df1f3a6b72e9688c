package com.evmevik.burin.core.toolpaths;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.VectorPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The toolpath moves imported from a Vectric VCarve job, kept as a packed byte blob and replayed
 * verbatim.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"packed", "placement", "specID", "vectorsFingerprint"})
public final class ImportedMoves {

    /** The bit VCarve imported the moves for, kept so a later bit change can be reported. */
    public static final class ImportedTool {
        @JsonProperty("name") public String name;
        @JsonProperty("type") public ToolType type;
        @JsonProperty("diameter") public double diameter;
        /** Degrees. */
        @JsonProperty("angle") public double angle;
        @JsonProperty("tipRadius") public double tipRadius;

        ImportedTool() {} // Jackson

        public ImportedTool(Tool tool) {
            this.name = tool.name;
            this.type = tool.type;
            this.diameter = tool.diameter;
            this.angle = tool.angle;
            this.tipRadius = tool.tipRadius;
        }

        static final Set<ToolType> V_SHAPED = EnumSet.of(ToolType.vBit, ToolType.engraving, ToolType.chamfer);

        /** A short description of the bit, as the warnings name it. */
        String summary(Units u) {
            String size = u.format(diameter) + " " + u.abbreviation();
            if (V_SHAPED.contains(type)) return degrees(angle) + " " + type.label() + ", " + size;
            if (type == ToolType.taperedBallNose) {
                return type.label() + ", " + degrees(angle) + ", tip "
                        + u.format(tipRadius * 2) + " " + u.abbreviation();
            }
            return type.label() + ", " + size;
        }

        static String degrees(double a) {
            return Math.abs(a - Math.rint(a)) < 0.05
                    ? Math.round(a) + "°"
                    : String.format(Locale.ROOT, "%.1f°", a);
        }

        @Override public boolean equals(Object o) {
            if (!(o instanceof ImportedTool t)) return false;
            return Objects.equals(name, t.name) && type == t.type
                    && diameter == t.diameter && angle == t.angle && tipRadius == t.tipRadius;
        }

        @Override public int hashCode() { return Objects.hash(name, type, diameter, angle, tipRadius); }
    }

    /** The spec these moves belong to. */
    @JsonProperty("specID") public UUID specID;
    /**
     * The moves as fixed-stride records: one byte {@link MoveKind} raw value then X, Y, Z as
     * little-endian {@code float}.
     */
    @JsonProperty("packed") public byte[] packed;
    /** The geometry the moves were imported against, as {@link #fingerprint}. */
    @JsonProperty("vectorsFingerprint") public String vectorsFingerprint;
    /** The transform applied to the moves since import; null if none. */
    @JsonProperty("placement") public Transform2D placement;
    /** The bit VCarve imported the moves for; may be null. */
    @JsonProperty("importedTool") public ImportedTool importedTool;

    /** Bytes per packed move: 1 kind + three {@code float} coordinates. */
    public static final int stride = 13;

    ImportedMoves() {} // Jackson

    /** From already-packed bytes. */
    public ImportedMoves(UUID specID, byte[] packed) { this(specID, packed, null, null); }

    public ImportedMoves(UUID specID, byte[] packed, String vectorsFingerprint, Transform2D placement) {
        this.specID = specID;
        this.packed = packed;
        this.vectorsFingerprint = vectorsFingerprint;
        this.placement = placement;
    }

    /** From decoded moves. */
    public ImportedMoves(UUID specID, List<Move> moves) { this(specID, moves, null, null); }

    public ImportedMoves(UUID specID, List<Move> moves, String vectorsFingerprint, Transform2D placement) {
        this.specID = specID;
        this.vectorsFingerprint = vectorsFingerprint;
        this.placement = placement;
        // Each move takes exactly stride bytes, so 3 moves need 39 bytes, with no header and no
        // count.
        byte[] out = new byte[moves.size() * stride];
        int p = 0;
        for (Move m : moves) {
            out[p++] = (byte) m.kind().rawValue();
            // Coordinates narrow to float here, so a value like 0.1 comes back as the nearest
            // float, not exactly 0.1; a round trip through the blob isn't bit-exact for doubles.
            for (double v : new double[]{m.to().x(), m.to().y(), m.to().z()}) {
                // Each float is written low byte first (little-endian), the order f32 reads it
                // back in.
                int bits = Float.floatToRawIntBits((float) v);
                out[p++] = (byte) bits;
                out[p++] = (byte) (bits >>> 8);
                out[p++] = (byte) (bits >>> 16);
                out[p++] = (byte) (bits >>> 24);
            }
        }
        this.packed = out;
    }

    /** An independent copy of the byte storage. */
    public ImportedMoves copy() {
        // Only the byte array is cloned; placement and importedTool are shared with the original.
        ImportedMoves c = new ImportedMoves(specID, packed == null ? null : packed.clone(),
                vectorsFingerprint, placement);
        c.importedTool = importedTool;
        return c;
    }

    /** Moves in the blob. */
    public int count() { return packed == null ? 0 : packed.length / stride; }

    /** The decoded moves. */
    public List<Move> moves() {
        int n = count();
        List<Move> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int p = i * stride;
            // The kind byte is masked to 0..255 so raw values above 127 don't come out negative.
            MoveKind kind = MoveKind.fromRawValue(packed[p] & 0xff);
            if (kind == null) continue; // unknown kind: skip the move, not the job
            Vec3 to = new Vec3(f32(p + 1), f32(p + 5), f32(p + 9));
            // A move whose coordinates decoded to NaN or infinity is dropped rather than replayed.
            if (!(Double.isFinite(to.x()) && Double.isFinite(to.y()) && Double.isFinite(to.z()))) continue;
            out.add(new Move(kind, to));
        }
        return out;
    }

    // Reassembles the four little-endian bytes at p, p+1, p+2, p+3 into a float, mirroring the
    // packing loop.
    private double f32(int p) {
        int bits = (packed[p] & 0xff)
                | ((packed[p + 1] & 0xff) << 8)
                | ((packed[p + 2] & 0xff) << 16)
                | ((packed[p + 3] & 0xff) << 24);
        return Float.intBitsToFloat(bits);
    }

    /** A copy with every move carried through {@code t}, composed onto {@link #placement}; cutting depths scale with it. */
    public ImportedMoves transformed(Transform2D t) {
        // Only negative (cutting) Z is scaled, by the transform's approximate scale; Z at or above
        // zero keeps its height, so a 0.5 scale turns -4 into -2 but leaves a +5 clearance at +5.
        double s = t.approximateScale();
        List<Move> moved = new ArrayList<>();
        for (Move m : moves()) {
            moved.add(new Move(m.kind(), new Vec3(t.apply(m.to().xy()),
                    m.to().z() < 0 ? m.to().z() * s : m.to().z())));
        }
        ImportedMoves out = new ImportedMoves(specID, moved, vectorsFingerprint,
                t.concatenating(placement != null ? placement : Transform2D.identity));
        out.importedTool = importedTool;
        return out;
    }

    /** A copy with every cutting move's depth times {@code factor}. */
    public ImportedMoves depthsScaled(double factor) {
        List<Move> out = new ArrayList<>();
        for (Move m : moves()) {
            out.add(new Move(m.kind(), new Vec3(m.to().xy(),
                    m.to().z() < 0 ? m.to().z() * factor : m.to().z())));
        }
        ImportedMoves scaled = new ImportedMoves(specID, out, vectorsFingerprint, placement);
        scaled.importedTool = importedTool;
        return scaled;
    }

    /**
     * A fingerprint of the vector geometry these moves were imported against: any moved, added,
     * removed or changed path changes it. FNV-1a over a canonical byte form, so the value is
     * identical on every platform.
     */
    public static String fingerprint(List<VectorPath> paths) {
        // An empty list gives the empty string rather than the FNV offset basis.
        if (paths.isEmpty()) return "";
        long[] h = {0xcbf29ce484222325L}; // FNV-1a offset
        for (VectorPath path : paths) {
            // A null path hashes one 0xff byte, while an empty path hashes a 0 or 1 closed flag
            // and then a zero count, so the two can't collide on that byte alone.
            if (path == null) { fnvByte(h, 0xff); continue; } // keeps null and empty distinct
            fnvByte(h, path.closed() ? 1 : 0);
            // Hashing the point count first keeps one path of four points distinct from two paths
            // of two points.
            fnvWord(h, path.points().size());
            for (Vec2 p : path.points()) {
                fnvWord(h, micrometres(p.x()));
                fnvWord(h, micrometres(p.y()));
            }
        }
        return String.format(Locale.ROOT, "%016x", h[0]);
    }

    // Each step XORs in one byte and multiplies by the 64-bit FNV prime, wrapping on overflow.
    private static void fnvByte(long[] h, int b) { h[0] = (h[0] ^ (b & 0xff)) * 1099511628211L; }

    private static void fnvWord(long[] h, long v) {
        // Words are fed low byte first, so the hash doesn't depend on platform byte order.
        for (int i = 0; i < 8; i++) fnvByte(h, (int) (v >>> (8 * i)));
    }

    /** Coordinate in integer micrometres: immune to the last bits of float noise. */
    private static long micrometres(double v) {
        // Rounds half up to whole micrometres: 1.0004 mm gives 1000 and 1.0005 mm gives 1001.
        double q = Math.floor(v * 1000 + 0.5);
        // Values that are non-finite or too large for a long all map to Long.MIN_VALUE instead of
        // overflowing.
        return Double.isFinite(q) && Math.abs(q) < 9.0e18 ? (long) q : Long.MIN_VALUE;
    }

    /**
     * A warning, in plain words, when the placement scales, skews or mirrors the moves; null when
     * they cut what VCarve recorded.
     */
    public String depthNote() { return depthNote(null); }

    public String depthNote(Tool tool) {
        Transform2D m = placement;
        if (m == null) return null;
        // sx and sy are the lengths of the transform's two column vectors, that is, its scale
        // along each axis.
        double sx = Math.sqrt(m.a() * m.a() + m.b() * m.b());
        double sy = Math.sqrt(m.c() * m.c() + m.d() * m.d());
        // A nonzero dot product of the columns means they aren't perpendicular, which is skew; the
        // tolerance grows with sx*sy so large scales aren't misread as skew.
        boolean skewed = Math.abs(m.a() * m.c() + m.b() * m.d()) > 1e-6 * Math.max(1.0, sx * sy);
        // A negative determinant means the transform mirrors.
        boolean mirrored = m.a() * m.d() - m.b() * m.c() < 0;
        // Any skew counts as scaling even when both axis lengths are 1.
        boolean scaled = skewed || Math.abs(sx - 1) > 1e-6 || Math.abs(sy - 1) > 1e-6;
        if (!scaled && !mirrored) return null;
        List<String> notes = new ArrayList<>();
        if (scaled) {
            // A single percentage is shown only for uniform scaling; otherwise both axes are
            // shown, as in "50% × 75%".
            String size = (!skewed && Math.abs(sx - sy) <= 1e-6 * Math.max(sx, sy))
                    ? percent(sx)
                    : percent(sx) + " × " + percent(sy);
            // V-shaped bits keep their lines in proportion when scaled; other bits don't.
            ToolType type = importedTool != null ? importedTool.type
                    : (tool != null ? tool.type : null);
            if (type != null && ImportedTool.V_SHAPED.contains(type)) {
                notes.add("Scaled to " + size + " of its imported size, depths too, so its V-carved lines "
                        + "keep their proportions. Only the spacing between strokes scaled with it ("
                        + (sx < 1 ? "closer" : "wider apart") + " than VCarve would space them at this "
                        + "size); recalculate it in VCarve for Vectric's own spacing.");
            } else {
                notes.add("Scaled to " + size + " of its imported size, depths included, but the bit wasn't "
                        + "scaled: cut widths and the finish differ from VCarve's. Recalculate it in VCarve "
                        + "at the new size for exact results.");
            }
        }
        if (mirrored)
            notes.add("Mirrored since import: its cuts now run the other way round, so climb and "
                    + "conventional cuts swap. Recalculate it in VCarve for exact results.");
        return String.join(" ", notes);
    }

    /**
     * A warning when {@code tool} differs from the bit VCarve imported the moves for; null when they
     * match or no imported bit was recorded.
     */
    public String toolNote(Tool tool, Units u) {
        ImportedTool was = importedTool;
        if (was == null) return null;
        boolean vShaped = ImportedTool.V_SHAPED.contains(was.type);
        // Diameter and tip radius tolerate 0.05 in job units and angles tolerate 0.5°, so rounding
        // in the import doesn't raise a warning.
        boolean differs = was.type != tool.type || Math.abs(was.diameter - tool.diameter) > 0.05;
        if (vShaped || was.type == ToolType.taperedBallNose)
            differs = differs || Math.abs(was.angle - tool.angle) > 0.5;
        if (was.type == ToolType.taperedBallNose || was.type == ToolType.ballNose
                || was.type == ToolType.radiusedEndMill)
            differs = differs || Math.abs(was.tipRadius - tool.tipRadius) > 0.05;
        if (!differs) return null;
        StringBuilder s = new StringBuilder("Imported for ").append(was.name)
                .append(" (").append(was.summary(u)).append("); this toolpath now uses ")
                .append(tool.name).append(" (").append(new ImportedTool(tool).summary(u)).append("). ")
                .append("The moves were worked out for the imported bit");
        // For a V-bit angle change, the V-line width scales by tan(new/2)/tan(was/2); say by how much.
        if (vShaped && ImportedTool.V_SHAPED.contains(tool.type) && was.angle > 0 && tool.angle > 0
                && Math.abs(was.angle - tool.angle) > 0.5) {
            // A 60° bit replaced by a 90° bit gives tan(45°)/tan(30°) ≈ 1.73, reported as 73%
            // wider.
            double ratio = DetMath.tan(Math.toRadians(tool.angle / 2)) / DetMath.tan(Math.toRadians(was.angle / 2));
            s.append(", so its V-carved lines would cut ").append(Math.round(Math.abs(ratio - 1) * 100))
                    .append("% ").append(ratio > 1 ? "wider" : "narrower");
        }
        return s.append(". Pick the bit VCarve used, or recalculate it in VCarve for this one.").toString();
    }

    /** "50%" for 0.5; one decimal where the factor needs one. */
    private static String percent(double v) {
        double p = v * 100;
        // Whole percentages print without decimals: 0.5 gives "50%" and 0.333 gives "33.3%".
        return Math.abs(p - Math.rint(p)) < 0.05
                ? Math.round(p) + "%"
                : String.format(Locale.ROOT, "%.1f%%", p);
    }

    // Two instances are equal only if their packed bytes match exactly, as well as the spec,
    // fingerprint, placement and bit.
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImportedMoves m)) return false;
        return Objects.equals(specID, m.specID) && Arrays.equals(packed, m.packed)
                && Objects.equals(vectorsFingerprint, m.vectorsFingerprint)
                && Objects.equals(placement, m.placement)
                && Objects.equals(importedTool, m.importedTool);
    }

    @Override public int hashCode() {
        return Objects.hash(specID, Arrays.hashCode(packed), vectorsFingerprint, placement, importedTool);
    }
}
