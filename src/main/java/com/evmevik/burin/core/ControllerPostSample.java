package com.evmevik.burin.core;

import com.evmevik.burin.core.extensions.ParameterValues;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Sample render inputs for the controller-specific posts: two bits. A 60° V-bit cuts two V-carve
 *  strokes, and a flat endmill on the standard square job cuts a pocket zig-zag, two drilled holes and
 *  a ramped profile circle. */
public final class ControllerPostSample {
    private ControllerPostSample() {}

    /** 60° V-bit, 12.7 mm across, 3 mm of cut. */
    public static Tool vBit() {
        return new Tool(UUID.fromString("5A3B1E0C-0000-4000-8000-000000000011"),
                "60° V-Bit", ToolType.vBit, 12.7, 60.0, 3.0, 0.4, 1524, 508, 16000,
                null, 0, 0, 0, List.of(), 0);
    }

    /** The same cutter as {@link CustomPostSample#tool}. */
    public static Tool endMill() {
        return CustomPostSample.tool();
    }

    /** The standard square job: 100 × 60 × 12. */
    public static JobSetup job(Units units) {
        return CustomPostSample.job(units);
    }

    /**
     * The sample toolpaths differ only in id, name, kind, tool and depth.
     */
    private static ToolpathSpec spec(UUID id, String name, ToolpathKind kind, Tool tool, double cutDepth) {
        return new ToolpathSpec(id, name, kind, tool, List.of(), 0, cutDepth, ProfileSide.outside,
                CutDirection.climb, new TabSettings(), 0, 0.15, true, true, new ParameterValues());
    }

    /** Two V-carve strokes: one down to the full 3 mm and back up, and a shallower straight one. */
    public static List<PostProcessor.Entry> vBitToolpaths() {
        Tool tool = vBit();
        UUID id = UUID.fromString("5A3B1E0C-0000-4000-8000-000000000012");
        ToolpathSpec spec = spec(id, "V-Carve", ToolpathKind.vcarve, tool, 3);
        List<Move> moves = List.of(
            new Move(MoveKind.rapid, new Vec3(10, 40, 5)),
            // one connected V stroke: down to the full 3 mm, and back up
            new Move(MoveKind.plunge, new Vec3(10, 40, 0)),
            new Move(MoveKind.feed, new Vec3(13, 46, -1.5)),
            new Move(MoveKind.feed, new Vec3(16, 52, -3.0)),
            new Move(MoveKind.feed, new Vec3(19, 46, -1.5)),
            new Move(MoveKind.feed, new Vec3(22, 40, 0.0)),
            new Move(MoveKind.rapid, new Vec3(22, 40, 5)),
            // a second line, shallower, at a different heading
            new Move(MoveKind.rapid, new Vec3(13.5, 47, 5)),
            new Move(MoveKind.plunge, new Vec3(13.5, 47, -1.0)),
            new Move(MoveKind.feed, new Vec3(18.5, 47, -1.0)),
            new Move(MoveKind.rapid, new Vec3(18.5, 47, 5)));
        return List.of(new PostProcessor.Entry(spec, new ToolpathResult(id, tool, moves, List.of())));
    }

    /** A pocket zig-zag, two drilled holes, and a profile circle that ramps down over its first lap. */
    public static List<PostProcessor.Entry> endMillToolpaths() {
        Tool tool = endMill();
        UUID pocketID = UUID.fromString("5A3B1E0C-0000-4000-8000-000000000013");
        UUID drillID = UUID.fromString("5A3B1E0C-0000-4000-8000-000000000014");
        UUID profileID = UUID.fromString("5A3B1E0C-0000-4000-8000-000000000015");
        ToolpathSpec pocket = spec(pocketID, "Pocket", ToolpathKind.pocket, tool, 3);
        ToolpathSpec drill = spec(drillID, "Drill", ToolpathKind.drill, tool, 6);
        ToolpathSpec profile = spec(profileID, "Profile", ToolpathKind.profile, tool, 3);

        List<Move> pm = new ArrayList<>();
        pm.add(new Move(MoveKind.rapid, new Vec3(54, 34, 5)));
        pm.add(new Move(MoveKind.plunge, new Vec3(54, 34, -3))); // straight plunge to full depth
        // Rows run 4 apart from y = 34 to 46 between x = 54 and 86. The path then steps out to
        // (53, 47) and laps 53–87 × 33–47, ending where the retract rises.
        double[][] zig = {{86, 34}, {86, 38}, {54, 38}, {54, 42}, {86, 42}, {86, 46}, {54, 46}, {53, 47}, {87, 47}, {87, 33}, {53, 33}, {53, 47}};
        for (double[] p : zig) pm.add(new Move(MoveKind.feed, new Vec3(p[0], p[1], -3)));
        pm.add(new Move(MoveKind.rapid, new Vec3(53, 47, 5)));

        List<Move> dm = new ArrayList<>();
        for (double x : new double[] {20, 35}) {
            dm.add(new Move(MoveKind.rapid, new Vec3(x, 15, 5)));
            dm.add(new Move(MoveKind.plunge, new Vec3(x, 15, -6), null, 500.0));
            dm.add(new Move(MoveKind.rapid, new Vec3(x, 15, 5)));
        }

        // A circle of radius 10 around (70, 15), built quarter by quarter from a rational parametrization.
        // The first lap ramps down to -3 in proportion to the distance travelled; the second cuts at -3.
        List<double[]> q = new ArrayList<>();
        // t = k/32 runs from 0 to 1 and traces the first quarter exactly on the circle, from (10,
        // 0) to (0, 10). For example, t = 0.5 gives (6, 8). Points bunch toward the start because
        // the angle is 2·atan(t).
        for (int k = 0; k <= 32; k++) {
            double t = k / 32.0, denom = 1 + t * t;
            q.add(new double[] { 10 * ((1 - t * t) / denom), 10 * (2 * t / denom) });
        }
        List<double[]> all = new ArrayList<>(q);
        // This mirrors the quarter into the second quadrant. It skips k = 32 so that (0, 10) is
        // not repeated, and it ends at (-10, 0).
        for (int k = 31; k >= 0; k--) all.add(new double[] { -q.get(k)[0], q.get(k)[1] });
        // The third quarter starts at k = 1 so that (-10, 0) is not repeated, and it ends at (0,
        // -10).
        for (int k = 1; k <= 32; k++) all.add(new double[] { -q.get(k)[0], -q.get(k)[1] });
        // The fourth quarter ends at k = 0, back on (10, 0). The ring therefore has 129 points and
        // closes on its first one.
        for (int k = 31; k >= 0; k--) all.add(new double[] { q.get(k)[0], -q.get(k)[1] });
        List<Vec2> ring = new ArrayList<>();
        for (double[] p : all) ring.add(new Vec2(70 + p[0], 15 + p[1]));
        // along[k] is the chord length travelled up to point k. along[0] stays 0, and total comes
        // out just under 2π·10 ≈ 62.8.
        double[] along = new double[ring.size()];
        for (int k = 1; k < ring.size(); k++) {
            double dx = ring.get(k).x() - ring.get(k - 1).x(), dy = ring.get(k).y() - ring.get(k - 1).y();
            along[k] = along[k - 1] + Math.sqrt(dx * dx + dy * dy);
        }
        double total = along[along.length - 1];
        List<Move> rm = new ArrayList<>();
        rm.add(new Move(MoveKind.rapid, new Vec3(ring.get(0).x(), ring.get(0).y(), 5)));
        rm.add(new Move(MoveKind.plunge, new Vec3(ring.get(0).x(), ring.get(0).y(), 0)));
        // The ramp uses plunge moves. The last one lands at exactly -3 because along reaches total
        // on the closing point.
        for (int k = 1; k < ring.size(); k++)
            rm.add(new Move(MoveKind.plunge, new Vec3(ring.get(k).x(), ring.get(k).y(), -3 * along[k] / total)));
        // The full-depth lap starts at k = 1 because the ramp already ends over ring[0].
        for (int k = 1; k < ring.size(); k++)
            rm.add(new Move(MoveKind.feed, new Vec3(ring.get(k).x(), ring.get(k).y(), -3)));
        Vec2 end = ring.get(ring.size() - 1);
        rm.add(new Move(MoveKind.rapid, new Vec3(end.x(), end.y(), 5)));

        return List.of(
            new PostProcessor.Entry(pocket, new ToolpathResult(pocketID, tool, pm, List.of())),
            new PostProcessor.Entry(drill, new ToolpathResult(drillID, tool, dm, List.of())),
            new PostProcessor.Entry(profile, new ToolpathResult(profileID, tool, rm, List.of())));
    }

    /**
     * This names the end mill, the bit that follows the V-bit.
     */
    public static final ToolChange park = new ToolChange(new Vec3(50, 0, 30), CustomPostSample.tool().name);

    public static List<String> files(PostProcessor post) {
        JobSetup j = job(post.units);
        // The end-mill file gets no tool change, since no bit follows it.
        return List.of(
            post.render(j, vBitToolpaths(), park, null, 1),
            post.render(j, endMillToolpaths(), null, null, 2));
    }

    public static String oneFile(PostProcessor post) {
        return post.renderOneFile(job(post.units), List.of(
            new PostProcessor.BitSection(1, vBitToolpaths(), park),
            new PostProcessor.BitSection(2, endMillToolpaths())));
    }
}
