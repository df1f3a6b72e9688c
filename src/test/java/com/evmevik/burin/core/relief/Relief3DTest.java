/*
 * Builds a project holding a hemispherical height map on a 20 mm frame, with a 4 mm square
 * embossed on its top. It runs 3D roughing, finishing and detail finishing through
 * ToolpathGenerator and checks the depths and positions the moves reach. It also checks that a
 * model deeper than the material is refused, and how emboss and engrave change the composite
 * height map.
 */
package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ToolpathRegistry;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** 3D roughing, finishing and detail finishing of a dome with an embossed square on top. */
class Relief3DTest {

    /**
     * Model depth and detail height in millimetres. With the emboss, the model's base lies 3 + 0.5
     * = 3.5 mm below the top.
     */
    static final double depth = 3, emboss = 0.5;

    static List<Vec2> square(double x0, double y0, double size) {
        return List.of(new Vec2(x0, y0), new Vec2(x0 + size, y0), new Vec2(x0 + size, y0 + size),
                new Vec2(x0, y0 + size));
    }

    /** A 20 mm dome on a 40 × 40 map at (10, 10), 3 mm deep, with a 4 mm emboss square on its top. */
    static Project domeProject() {
        JobSetup job = new JobSetup();
        job.units = Units.millimeters;
        job.width = 40;
        job.height = 40;
        job.thickness = 10;
        Project p = new Project(job);
        // Forty cells over the 20 mm frame make 0.5 mm cells.
        int n = 40;
        float[] v = new float[n * n];
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            // Cell centres map onto -1 … 1, so v is the unit hemisphere height, 1 at the middle.
            // Clamping at 0 keeps the corners outside the unit circle flat; cell 19 gives dx =
            // 19.5 / 40 × 2 − 1 = −0.025.
            double dx = (x + 0.5) / n * 2 - 1, dy = (y + 0.5) / n * 2 - 1;
            v[y * n + x] = (float) Math.sqrt(Math.max(0, 1 - dx * dx - dy * dy));
        }
        VectorPath frame = new VectorPath(square(10, 10, 20), true);
        p.paths.add(frame);
        PlacedModel model = new PlacedModel(frame.id, new HeightMap(n, n, v).pngData(), depth, "Dome");
        p.models.add(model);
        // The mark spans 18 … 22 on each axis, centred on the dome top at (20, 20).
        VectorPath mark = new VectorPath(square(18, 18, 4), true);
        p.paths.add(mark);
        assertNotNull(p.addDetail(List.of(mark.id), model.id, SurfaceDetail.Carve.emboss, emboss, 0.5,
                SurfaceDetail.Wall.straight, 45));
        return p;
    }

    /**
     * Each spec takes the strategy's defaults over the first path, the dome frame, and is added to
     * the project.
     */
    static ToolpathSpec add(Project p, ToolpathStrategy s, Tool tool) {
        ToolpathSpec spec = s.defaultSpec(s.label(), tool, List.of(p.paths.get(0).id), p.job);
        p.toolpaths.add(spec);
        return spec;
    }

    /**
     * Lowest Z of the non-rapid moves; positive infinity if there are none.
     */
    static double lowest(ToolpathResult r) {
        double z = Double.POSITIVE_INFINITY;
        for (Move m : r.moves) if (m.kind() != MoveKind.rapid) z = Math.min(z, m.to().z());
        return z;
    }

    /**
     * Highest Z of the feed moves ending inside the rectangle; negative infinity if none do.
     */
    static double highestFeed(ToolpathResult r, Rect2 within) {
        double z = Double.NEGATIVE_INFINITY;
        for (Move m : r.moves) if (m.kind() == MoveKind.feed && within.contains(m.to().xy())) z = Math.max(z, m.to().z());
        return z;
    }

    @Test
    void roughingFinishingAndDetailCarveTheReliefThroughTheGenerator() {
        Project p = domeProject();
        ToolpathRegistry r = ToolpathRegistry.shared;
        Tool ball = Tool.defaults.get(2);
        Tool smallBall = new Tool("Ball 1 mm", ToolType.ballNose, 1.0, 90, 0.5, 0.2, 1000, 300);
        ToolpathSpec rough = add(p, r.strategy(Relief3DRoughingStrategy.kindID), Tool.defaults.get(0));
        ToolpathSpec finish = add(p, r.strategy(Relief3DFinishingStrategy.kindID), ball);
        ToolpathSpec detail = add(p, r.strategy(Relief3DDetailStrategy.kindID), smallBall);
        // Points the detail strategy at the detail region.
        detail.parameters.set(Relief3DDetailStrategy.region.key(), "detail");
        assertEquals(depth + emboss, p.models.get(0).baseDepth(), 1e-9);

        // Roughing leaves its 0.5 mm allowance above the model's base.
        ToolpathResult rr = ToolpathGenerator.generate(rough, p);
        assertFalse(rr.moves.isEmpty());
        // The lowest Z expected is −3.5 + 0.5 = −3.0.
        assertEquals(-(depth + emboss) + 0.5, lowest(rr), 0.05);

        // Finishing reaches the base and rides on the embossed square, whose top is the
        // material top.
        ToolpathResult fr = ToolpathGenerator.generate(finish, p);
        // A roughing toolpath is in the project, so no warning may start "Run a 3D Roughing".
        assertTrue(fr.warnings.stream().noneMatch(w -> w.startsWith("Run a 3D Roughing")), fr.warnings.toString());
        assertEquals(-(depth + emboss), lowest(fr), 0.05);
        // Over the middle of the square the feeds reach Z 0, the material top.
        assertEquals(0, highestFeed(fr, new Rect2(19.5, 19.5, 20.5, 20.5)), 0.05);

        // Detail finishing stays on the detail and its margin, where the dome lies emboss below.
        ToolpathResult dr = ToolpathGenerator.generate(detail, p);
        assertFalse(dr.moves.isEmpty());
        // The square grown by 1.0, plus the tool radius, plus 0.5 on every side.
        Rect2 reach = new Rect2(18, 18, 22, 22).expanded(1.0 + smallBall.radius() + 0.5);
        for (Move m : dr.moves)
            if (m.kind() == MoveKind.feed) assertTrue(reach.contains(m.to().xy()), m.toString());
        assertEquals(0, highestFeed(dr, new Rect2(19.5, 19, 20.5, 21)), 0.05);
        // At x 16.5, outside the square but inside its margin, dome gives √(1 − 0.35²) ≈ 0.937, so
        // the expected Z is (0.937 − 1) × 3 − 0.5 ≈ −0.69 mm.
        assertEquals((dome(16.5, 20) - 1) * depth - emboss, highestFeed(dr, new Rect2(16.4, 19, 16.6, 21)), 0.05);
    }

    @Test
    void aModelDeeperThanTheMaterialIsRefused() {
        Project p = domeProject();
        // Two millimetres of material is less than the model's 3.5 mm depth.
        p.job.thickness = 2;
        ToolpathSpec rough = add(p, ToolpathRegistry.shared.strategy(Relief3DRoughingStrategy.kindID),
                Tool.defaults.get(0));
        Exception e = assertThrows(RuntimeException.class, () -> ToolpathGenerator.generate(rough, p));
        assertTrue(e.getMessage().contains("deep but the material is only"), e.getMessage());
    }

    @Test
    void anEmbossRaisesTheSurfaceAndAnEngraveSinksIt() {
        Project p = domeProject();
        PlacedModel m = p.models.get(0);
        double full = depth + emboss;
        // The emboss lifts the square to the material top; the rest of the dome sits emboss lower.
        PlacedModel.Detailed up = m.detailedHeightMap(p);
        assertEquals(full, up.depth(), 1e-9);
        assertEquals(1.0, heightAt(up, 20, 20), 0.02);
        // dome(15, 20) = √0.75 ≈ 0.866, giving (−0.402 − 0.5 + 3.5) / 3.5 ≈ 0.742.
        assertEquals(((dome(15, 20) - 1) * depth - emboss + full) / full, heightAt(up, 15, 20), 0.02);

        SurfaceDetail d = m.details.get(0).copy();
        d.carve = SurfaceDetail.Carve.engrave;
        p.setDetail(d);
        // Engraving does not deepen the base, but the composite map still spans the full 3.5 mm.
        assertEquals(depth, m.baseDepth(), 1e-9);
        // Engraved, the square sinks emboss below the dome top, which is now the material top.
        PlacedModel.Detailed down = m.detailedHeightMap(p);
        assertEquals(full, down.depth(), 1e-9);
        // (3.5 − 0.5) / 3.5 ≈ 0.857.
        assertEquals((full - emboss) / full, heightAt(down, 20, 20), 0.02);
        // (−0.402 + 3.5) / 3.5 ≈ 0.885, above the engraved square.
        assertEquals(((dome(15, 20) - 1) * depth + full) / full, heightAt(down, 15, 20), 0.02);
    }

    /** The dome's height (0 … 1) at a point. */
    static double dome(double x, double y) {
        // In millimetres: a radius of 10 around (20, 20), matching the map on the frame.
        double dx = (x - 20) / 10, dy = (y - 20) / 10;
        return Math.sqrt(Math.max(0, 1 - dx * dx - dy * dy));
    }

    /** The composite height (0 base … 1 top) at a point of the 20 mm frame at (10, 10). */
    static double heightAt(PlacedModel.Detailed d, double x, double y) {
        HeightMap map = d.map();
        // Converts millimetres to cell coordinates, with y flipped so rows run down from y = 30.
        // On a 40-cell map, (20, 20) gives (19.5, 19.5), between the two middle cells.
        double fx = (x - 10) / 20 * map.width - 0.5, fy = (30 - y) / 20 * map.height - 0.5;
        return map.sample(fx, fy);
    }
}
