/*
 * Builds fixed sample inputs for the custom posts: one end mill, a 100 × 60 × 12 job in the chosen
 * units, two profile toolpaths that both use that tool, and a tool-change park point, which gcode
 * passes to PostProcessor.render. The fixed UUID strings give every call the same ids.
 */
package com.evmevik.burin.core;

import com.evmevik.burin.core.extensions.ParameterValues;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Shared sample inputs for the custom posts: one bit, two profile toolpaths and a tool change,
 *  small enough to eyeball in any output file. */
public final class CustomPostSample {
    private CustomPostSample() {}

    public static Tool tool() {
        return new Tool(UUID.fromString("5A3B1E0C-0000-4000-8000-000000000001"),
                "1/4 in End Mill", ToolType.endMill, 6.35, 90, 3.0, 0.4,
                1270, 381, 18000, null, 0, 0, 0, List.of(), 0);
    }

    public static JobSetup job(Units units) {
        JobSetup job = new JobSetup();
        job.name = "Sample";
        job.units = units;
        // The numbers are assigned as is for either units value; nothing here converts them.
        job.width = 100;
        job.height = 60;
        job.thickness = 12;
        job.safeZ = 5;
        return job;
    }

    /** Two profiles: a square cut 3 mm deep and a half-circle arch cut 2 mm deep. */
    public static List<PostProcessor.Entry> toolpaths() {
        Tool tool = tool();
        UUID squareID = UUID.fromString("5A3B1E0C-0000-4000-8000-000000000002");
        UUID archID = UUID.fromString("5A3B1E0C-0000-4000-8000-000000000003");
        ToolpathSpec square = new ToolpathSpec(squareID, "Square", ToolpathKind.profile, tool, List.of(),
                0, 3, ProfileSide.outside, CutDirection.climb, new TabSettings(), 0, 0.15, true, true, new ParameterValues());
        ToolpathSpec arch = new ToolpathSpec(archID, "Arch", ToolpathKind.profile, tool, List.of(),
                0, 2, ProfileSide.outside, CutDirection.climb, new TabSettings(), 0, 0.15, true, true, new ParameterValues());

        // Square: a 30 × 30 counter-clockwise square cut at -3, starting at its (5, 5) corner.
        List<Move> sq = new ArrayList<>();
        sq.add(new Move(MoveKind.rapid, new Vec3(5, 5, 5)));
        sq.add(new Move(MoveKind.plunge, new Vec3(5, 5, -3)));
        for (double[] p : new double[][] {{35, 5}, {35, 35}, {5, 35}, {5, 5}})
            sq.add(new Move(MoveKind.feed, new Vec3(p[0], p[1], -3)));
        sq.add(new Move(MoveKind.rapid, new Vec3(5, 5, 5)));

        // Arch: the upper half of a circle of radius 25 around (70, 25), cut counter-clockwise at -2.
        List<double[]> pts = new ArrayList<>();
        // Rational parametrization of a quarter circle: t runs from 0 to 1 and moves the point
        // from (25, 0) to (0, 25). With t = 0.5, d = 1.25 gives (25 · 0.6, 25 · 0.8) = (15, 20),
        // which lies on radius 25.
        for (int k = 0; k <= 32; k++) {
            double t = k / 32.0, d = 1 + t * t;
            pts.add(new double[] { 25 * ((1 - t * t) / d), 25 * (2 * t / d) });
        }
        // Mirrors points 31 down to 0 across the y axis to make the second quarter. Starting at
        // size − 2 leaves out a duplicate (0, 25), so the arch ends at (−25, 0) with 65 points in
        // all.
        for (int k = pts.size() - 2; k >= 0; k--) pts.add(new double[] { -pts.get(k)[0], pts.get(k)[1] });
        List<Move> ar = new ArrayList<>();
        // The rapid and plunge go to point 0, (95, 25), so the feed loop starts at k = 1.
        ar.add(new Move(MoveKind.rapid, new Vec3(70 + 25, 25, 5)));
        ar.add(new Move(MoveKind.plunge, new Vec3(70 + 25, 25, -2)));
        for (int k = 1; k < pts.size(); k++)
            ar.add(new Move(MoveKind.feed, new Vec3(70 + pts.get(k)[0], 25 + pts.get(k)[1], -2)));
        // Retracts above the arch's last point, 70 − 25 = 45.
        ar.add(new Move(MoveKind.rapid, new Vec3(45, 25, 5)));

        return List.of(
            new PostProcessor.Entry(square, new ToolpathResult(squareID, tool, sq, List.of())),
            new PostProcessor.Entry(arch, new ToolpathResult(archID, tool, ar, List.of())));
    }

    /**
     * Names a different bit from tool(), so the render has a change between bits to show.
     */
    public static final ToolChange toolChange = new ToolChange(new Vec3(50, 0, 30), "1/8 in End Mill");

    public static String gcode(PostProcessor post) {
        return post.render(job(post.units), toolpaths(), toolChange);
    }
}
