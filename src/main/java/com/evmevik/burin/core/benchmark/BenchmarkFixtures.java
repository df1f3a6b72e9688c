/*
 * Builds synthetic benchmark projects, each paired with the toolpath specs meant to run on it. The
 * four fixtures are a letter sign with a V-carve and an outside cut, a pocket with circular
 * islands, a sampled terrain relief with roughing and finishing specs, and a noise-textured laser
 * photo. A scale factor sets the sizes, and the grid or letter counts have small minimums. Small
 * helpers supply the tools, rounded rectangles, pseudo letters and a frame rectangle. Each
 * project's toolpaths list gets copies made by ToolpathSpec.copy, while the Fixture keeps the
 * original specs.
 */
package com.evmevik.burin.core.benchmark;

import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.PlacedImage;
import com.evmevik.burin.core.ProfileSide;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.TabSettings;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.relief.Relief3DFinishingStrategy;
import com.evmevik.burin.core.relief.Relief3DRoughingStrategy;
import com.evmevik.burin.core.toolpaths.LaserImageStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Synthetic benchmark fixtures built from fixed shapes and deterministic data;
 * the terrain values are computed through the deterministic {@link DetMath}
 * routines.
 */
public final class BenchmarkFixtures {

    private BenchmarkFixtures() {}

    /**
     * Holds a project together with the specs meant for it. Callers pick specs from it by list
     * index, so the order of the specs matters.
     */
    public static final class Fixture {
        public Project project;
        public List<ToolpathSpec> specs;

        public Fixture(Project project, List<ToolpathSpec> specs) {
            this.project = project;
            this.specs = specs;
        }
    }

    // ---- tools -----------------------------------------------------------

    static Tool endMill(double d) {
        // The name embeds the diameter as a double, so endMill(6.0) is named "End Mill 6.0 mm".
        return new Tool("End Mill " + d + " mm", ToolType.endMill, d, 90, d / 2, 0.4, 1500, 500);
    }

    static Tool ballNose(double d) {
        return new Tool("Ball Nose " + d + " mm", ToolType.ballNose, d, 90, d, 0.1, 2000, 600);
    }

    /**
     * The angle is truncated to an int only in the name, so vBit(60, 12.7) is named "V-Bit 60°".
     */
    static Tool vBit(double angle, double d) {
        return new Tool("V-Bit " + (int) angle + "°", ToolType.vBit, d, angle, 3, 0.1, 1200, 400);
    }

    // ---- shape primitives ------------------------------------------------

    static List<Vec2> roundedRect(double x, double y, double w, double h, double r) {
        // Builds one loop from four quarter arcs of radius r, visiting the corners bottom-right,
        // top-right, top-left, bottom-left with start angles -π/2, 0, π/2 and π. Each arc then
        // begins at the angle where the previous one ended. For (0, 0, 100, 50, 10) the corner
        // centres are (90,10), (90,40), (10,40) and (10,10). Straight edges come only from joining
        // consecutive arcs.
        List<Vec2> pts = new ArrayList<>();
        double[][] corners = {
            {x + w - r, y + r, -Math.PI / 2},
            {x + w - r, y + h - r, 0},
            {x + r, y + h - r, Math.PI / 2},
            {x + r, y + r, Math.PI},
        };
        for (double[] c : corners) {
            pts.addAll(Geometry.arcPoints(new Vec2(c[0], c[1]), r, c[2], Math.PI / 2));
        }
        return pts;
    }

    /** One pseudo letter (several closed loops) cycling over four families. */
    static List<List<Vec2>> letter(int kind, Vec2 at, double size) {
        // Only kind mod 4 matters, so kinds 1, 5 and 9 all give the double-bowl shape. Every loop
        // is placed relative to the lower-left origin `at` and scaled by size.
        Vec2 o = at;
        double s = size;
        switch (kind % 4) {
            // The hole is the same centre at radius 0.28·s, reversed so it winds opposite to the
            // outer circle.
            case 0: // O — round: outer + hole
                return List.of(
                    Geometry.circlePoints(o.plus(new Vec2(s / 2, s / 2)), s / 2),
                    Geometry.reversed(
                        Geometry.circlePoints(o.plus(new Vec2(s / 2, s / 2)), s * 0.28)));
            // The outer block is 0.8·s wide and s tall. The two reversed 0.4·s × 0.32·s rectangles
            // sit at heights 0.1·s and 0.58·s and act as holes.
            case 1: { // B — double bowl
                List<Vec2> b1 =
                    Geometry.reversed(
                        roundedRect(o.x() + s * 0.2, o.y() + s * 0.58, s * 0.4, s * 0.32, s * 0.08));
                List<Vec2> b2 =
                    Geometry.reversed(
                        roundedRect(o.x() + s * 0.2, o.y() + s * 0.1, s * 0.4, s * 0.32, s * 0.08));
                return List.of(roundedRect(o.x(), o.y(), s * 0.8, s, s * 0.2), b2, b1);
            }
            // A single seven-point polygon whose inner notch at (0.45·s, 0.25·s) splits the two
            // arms.
            case 2: // V — pure thin tips (reflex corners)
                return List.of(List.of(
                    o.plus(new Vec2(0, s)), o.plus(new Vec2(s * 0.2, s)),
                    o.plus(new Vec2(s * 0.45, s * 0.25)), o.plus(new Vec2(s * 0.7, s)),
                    o.plus(new Vec2(s * 0.9, s)), o.plus(new Vec2(s * 0.55, 0)),
                    o.plus(new Vec2(s * 0.35, 0))));
            // A single eight-point polygon: a bar along the top from 0.8·s to s, and a stem from x
            // 0.35·s to 0.55·s.
            default: // L — straight slab + foot
                return List.of(List.of(
                    o.plus(new Vec2(0, s)), o.plus(new Vec2(s * 0.9, s)),
                    o.plus(new Vec2(s * 0.9, s * 0.8)), o.plus(new Vec2(s * 0.55, s * 0.8)),
                    o.plus(new Vec2(s * 0.55, 0)), o.plus(new Vec2(s * 0.35, 0)),
                    o.plus(new Vec2(s * 0.35, s * 0.8)), o.plus(new Vec2(0, s * 0.8))));
        }
    }

    /**
     * Every job here is in millimetres; other JobSetup fields keep whatever defaults the class
     * gives them.
     */
    private static JobSetup job(String name, double w, double h, double thickness) {
        JobSetup job = new JobSetup();
        job.name = name;
        job.units = Units.millimeters;
        job.width = w;
        job.height = h;
        job.thickness = thickness;
        return job;
    }

    private static List<ToolpathSpec> copies(List<ToolpathSpec> specs) {
        List<ToolpathSpec> out = new ArrayList<>(specs.size());
        for (ToolpathSpec s : specs) out.add(s.copy());
        return out;
    }

    /**
     * The rectangle starts at (10,10). Callers size their jobs at w + 20 by h + 20, which leaves a
     * 10 mm margin on every side.
     */
    private static List<Vec2> frameRect(double w, double h) {
        return List.of(
            new Vec2(10, 10), new Vec2(10 + w, 10),
            new Vec2(10 + w, 10 + h), new Vec2(10, 10 + h));
    }

    // ---- fixtures ---------------------------------------------------------

    /** 300 × 200 sign: 3 rows × 14 letters, V-carve plus outside cut + tabs. */
    public static Fixture signVCarve(double scale) {
        double w = 300 * scale;
        double h = 200 * scale;
        JobSetup job = job("Sign", w, h, 18.0);
        job.safeZ = 5.0;
        List<VectorPath> paths = new ArrayList<>();
        // The border must stay at index 0, because the cut spec, the letter list and signLoops all
        // rely on that position.
        paths.add(new VectorPath(
            roundedRect(5 * scale, 5 * scale, w - 10 * scale, h - 10 * scale, 12 * scale), true));
        int rows = 3;
        // At scale 1 there are 14 letters per row. At scale 0.1, (int) 1.4 is 1, so the floor of 2
        // applies.
        int perRow = Math.max(2, (int) (14 * scale));
        // At scale 1 this gives (200 − 40) / 3 · 0.7 ≈ 37.3 mm per letter and a pitch of 260 / 14
        // ≈ 18.6 mm.
        double size = (h - 40 * scale) / rows * 0.7;
        double pitch = (w - 40 * scale) / perRow;
        int k = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < perRow; c++) {
                // Each letter is shifted right by 10 % of the pitch. Rows start 20·scale up,
                // stacked (h − 40·scale) / 3 apart.
                Vec2 o = new Vec2(
                    20 * scale + c * pitch + pitch * 0.1, 20 * scale + r * (h - 40 * scale) / rows);
                // k keeps counting across rows, so the shapes cycle without restarting; at scale
                // 1, row two begins with k = 14, which is the V shape.
                for (List<Vec2> loop : letter(k, o, size)) {
                    paths.add(new VectorPath(loop, true));
                }
                k++;
            }
        }
        Project project = new Project(job, paths, List.of());
        List<UUID> letters = new ArrayList<>();
        // Starting at 1 skips the border, so the V-carve targets only the letter loops.
        for (int i = 1; i < paths.size(); i++) letters.add(paths.get(i).id);
        ToolpathSpec vc =
            new ToolpathSpec("V-Carve", ToolpathKind.vcarve, vBit(60, 12.7), letters, 0.0);
        vc.vStepover = 0.2;
        ToolpathSpec cut =
            new ToolpathSpec(
                "Cut out", ToolpathKind.profile, endMill(6.0),
                List.of(paths.get(0).id), job.thickness);
        cut.side = ProfileSide.outside;
        TabSettings tabs = new TabSettings();
        tabs.enabled = true;
        cut.tabs = tabs;
        // The project stores copies and the Fixture keeps the originals, so changing one set
        // leaves the other alone.
        project.toolpaths = copies(List.of(vc, cut));
        return new Fixture(project, List.of(vc, cut));
    }

    public static Fixture signVCarve() {
        return signVCarve(1.0);
    }

    /** 400 × 300 pocket with 12 islands, one clearing spec. */
    public static Fixture pocketWithIslands(double scale) {
        double w = 400 * scale;
        double h = 300 * scale;
        JobSetup job = job("Pocket", w, h, 20.0);
        List<VectorPath> paths = new ArrayList<>();
        paths.add(
            new VectorPath(
                roundedRect(10 * scale, 10 * scale, w - 20 * scale, h - 20 * scale, 20 * scale),
                true));
        // This makes a 4 × 3 grid of islands with centres at (60 + 95·i, 60 + 90·j)·scale, each
        // reversed to wind opposite the border.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                Vec2 c = new Vec2(60 * scale + i * 95 * scale, 60 * scale + j * 90 * scale);
                // The radius cycles 10, 15, 20 with (i + j) mod 3; for example i = 1, j = 1 gives
                // 2 · 5 + 10 = 20.
                double r = (10 + (i + j) % 3 * 5) * scale;
                paths.add(
                    new VectorPath(Geometry.reversed(Geometry.circlePoints(c, r)), true));
            }
        }
        Project project = new Project(job, paths, List.of());
        List<UUID> ids = new ArrayList<>();
        // The border and all twelve islands go into the one pocket spec.
        for (VectorPath p : paths) ids.add(p.id);
        ToolpathSpec pocket = new ToolpathSpec("Pocket", ToolpathKind.pocket, endMill(6.0), ids, 9.0);
        project.toolpaths = copies(List.of(pocket));
        return new Fixture(project, List.of(pocket));
    }

    public static Fixture pocketWithIslands() {
        return pocketWithIslands(1.0);
    }

    /** 200 × 150 relief, 1000 × 750 sampled terrain, rough + finish specs. */
    public static Fixture relief3DFinish(double scale) {
        double w = 200 * scale;
        double h = 150 * scale;
        // The 20 mm margin is added unscaled, to fit the 10 mm frame offset.
        JobSetup job = job("Relief", w + 20, h + 20, 20.0);
        // The grid has a floor of 16 × 12 samples; at scale 1 it is 1000 × 750.
        int mw = Math.max(16, (int) (1000 * scale));
        int mh = Math.max(12, (int) (750 * scale));
        float[] values = new float[mw * mh];
        for (int j = 0; j < mh; j++) {
            for (int i = 0; i < mw; i++) {
                // The sample coordinates span [0, 6) across and [0, 4.5) down, whatever the
                // resolution.
                double x = (double) i / mw * 6.0;
                double y = (double) j / mh * 4.5;
                // The wave amplitudes sum to 0.5 around a base of 0.5, so the raw value lies in
                // [0, 1] up to rounding; the clamp pins any overshoot.
                double v = 0.5
                    + 0.25 * DetMath.sin(x * 2.1) * DetMath.cos(y * 1.7)
                    + 0.15 * DetMath.sin(x * 5.3 + y * 3.1)
                    + 0.10 * DetMath.cos(x * 9.0 - y * 7.0);
                v = Math.min(1.0, Math.max(0.0, v));
                // Values are stored row by row, so sample (i, j) sits at j·mw + i.
                values[j * mw + i] = (float) v;
            }
        }
        HeightMap map = new HeightMap(mw, mh, values);
        VectorPath frame = new VectorPath(frameRect(w, h), true);
        Project project = new Project(job, List.of(frame), List.of());
        // The model gets the height map as PNG bytes. An empty array stands in if pngData returns
        // null.
        byte[] png = map.pngData();
        project.models =
            new ArrayList<>(
                List.of(
                    new PlacedModel(frame.id, png != null ? png : new byte[0], 10.0, "Relief")));
        ToolpathSpec finish =
            new ToolpathSpec(
                "3D Finish", Relief3DFinishingStrategy.kindID, ballNose(3.0),
                List.of(frame.id), 0.0);
        // These settings change the tools inside these specs; each call creates new tools, so no
        // other fixture is affected.
        finish.tool.stepover = 0.1;
        ToolpathSpec rough =
            new ToolpathSpec(
                "3D Rough", Relief3DRoughingStrategy.kindID, endMill(6.0), List.of(frame.id), 0.0);
        rough.tool.stepdown = 3.0;
        // Rough comes first and finish second; BenchmarkSuite picks index 0 for roughing and 1 for
        // finishing.
        project.toolpaths = copies(List.of(rough, finish));
        return new Fixture(project, List.of(rough, finish));
    }

    public static Fixture relief3DFinish() {
        return relief3DFinish(1.0);
    }

    /** 150 × 100 photo engrave on a 1500 × 1000 procedural texture. */
    public static Fixture laserPhoto(double scale) {
        double w = 150 * scale;
        double h = 100 * scale;
        JobSetup job = job("Photo", w + 20, h + 20, 3.0);
        int iw = Math.max(16, (int) (1500 * scale));
        int ih = Math.max(12, (int) (1000 * scale));
        float[] px = new float[iw * ih];
        // The multiply and add wrap modulo 2³², so the sequence is the same on every run.
        int seed = 12345; // linear congruential noise, fixed seed
        for (int j = 0; j < ih; j++) {
            for (int i = 0; i < iw; i++) {
                seed = seed * 1664525 + 1013904223;
                // `seed >>> 8` keeps the top 24 bits as a non-negative value in [0, 2²⁴); dividing
                // by 2²⁴ and scaling by 0.3 gives noise in [0, 0.3).
                float noise = (seed >>> 8) / 16777216f * 0.3f;
                // The gradient runs from 0 to below 0.9. After · 0.8 plus noise it can reach about
                // 1.02, which the clamp limits to 1.
                float g = (float) i / iw * 0.7f + (float) j / ih * 0.2f;
                px[j * iw + i] = Math.min(1f, Math.max(0f, g * 0.8f + noise));
            }
        }
        HeightMap map = HeightMap.fromImage(new GrayImage(iw, ih, px));
        byte[] png = map.pngData();
        VectorPath frame = new VectorPath(frameRect(w, h), true);
        Project project = new Project(job, List.of(frame), List.of());
        project.images =
            new ArrayList<>(
                List.of(new PlacedImage(frame.id, png != null ? png : new byte[0], "Photo")));
        Tool laser = Tool.laser("Photo engrave", "Wood", 0.6, 3000);
        ToolpathSpec spec =
            new ToolpathSpec(
                "Laser Image", LaserImageStrategy.kindID, laser, List.of(frame.id), 0.0);
        project.toolpaths = copies(List.of(spec));
        return new Fixture(project, List.of(spec));
    }

    public static Fixture laserPhoto() {
        return laserPhoto(1.0);
    }

    /** The sign's glyph loops alone — DistanceField fixtures at any scale. */
    public static List<List<Vec2>> signLoops(double scale) {
        // Builds the whole sign fixture and returns the point lists of every path except the
        // border at index 0.
        Fixture f = signVCarve(scale);
        List<List<Vec2>> out = new ArrayList<>();
        for (int i = 1; i < f.project.paths.size(); i++) out.add(f.project.paths.get(i).points());
        return out;
    }

    public static List<List<Vec2>> signLoops() {
        return signLoops(1.0);
    }
}
