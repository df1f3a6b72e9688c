/*
 * Builds a small millimetre project with rectangular paths, makes each toolpath spec from its
 * strategy's own defaults through spec, runs ToolpathGenerator.generate, and checks the moves
 * geometrically against the shape and the bit. A test calls rect first, since spec needs the path
 * ids it returns; spec then adds the spec to p.toolpaths, where generation and the area-clearance
 * lookup find it. The helpers lowest, cuts, within and nearPath turn a result into depths, cut
 * points and reach checks. Other test classes in the package reuse project, rect, tool and spec.
 */
package com.evmevik.burin.core;

import com.evmevik.burin.core.extensions.ToolpathRegistry;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.relief.Relief3DDetailStrategy;
import com.evmevik.burin.core.relief.Relief3DFinishingStrategy;
import com.evmevik.burin.core.relief.Relief3DRoughingStrategy;
import com.evmevik.burin.core.toolpaths.AreaClearanceStrategy;
import com.evmevik.burin.core.toolpaths.ImportedMoves;
import com.evmevik.burin.core.toolpaths.ImportedMovesStrategy;
import com.evmevik.burin.core.toolpaths.LaserCutStrategy;
import com.evmevik.burin.core.toolpaths.LaserEngraveStrategy;
import com.evmevik.burin.core.toolpaths.LaserImageStrategy;
import com.evmevik.burin.core.toolpaths.VCarveInlayStrategy;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Every built-in toolpath kind, generated through {@link ToolpathGenerator#generate}. */
class ToolpathGeneratorTest {

    /**
     * A 120 by 120 job, 10 thick, in millimetres; safe Z is left at JobSetup's default.
     */
    static Project project() {
        JobSetup job = new JobSetup();
        job.units = Units.millimeters;
        job.width = 120;
        job.height = 120;
        job.thickness = 10;
        return new Project(job);
    }

    /**
     * Adds a closed path with corners (x0,y0), (x1,y0), (x1,y1), (x0,y1) to the project and
     * returns its id, which specs use to refer to it.
     */
    static UUID rect(Project p, double x0, double y0, double x1, double y1) {
        VectorPath v = new VectorPath(List.of(new Vec2(x0, y0), new Vec2(x1, y0), new Vec2(x1, y1), new Vec2(x0, y1)), true);
        p.paths.add(v);
        return v.id;
    }

    /**
     * Matches the exact default tool name; an unknown name fails the test with that name as its
     * message.
     */
    static Tool tool(String name) {
        for (Tool t : Tool.defaults) if (t.name.equals(name)) return t.copy();
        throw new AssertionError(name);
    }

    /** A spec as the program makes it: the strategy's own defaults, added to the project. */
    static ToolpathSpec spec(Project p, ToolpathKind kind, Tool tool, UUID... paths) {
        // The registered strategy for the kind supplies the spec, keyed by kind.rawValue(), for
        // these paths and this job; adding it to p.toolpaths makes it one of the project's
        // toolpaths.
        ToolpathSpec s = ToolpathRegistry.shared.strategy(kind).defaultSpec(kind.rawValue(), tool, List.of(paths), p.job);
        p.toolpaths.add(s);
        return s;
    }

    /**
     * The smallest z over every move, rapids included; a result with no moves gives positive
     * infinity.
     */
    static double lowest(ToolpathResult r) {
        double z = Double.POSITIVE_INFINITY;
        for (Move m : r.moves) z = Math.min(z, m.to().z());
        return z;
    }

    /**
     * The targets of all plunges and feeds, in order; rapids are left out.
     */
    static List<Vec3> cuts(ToolpathResult r) {
        List<Vec3> out = new ArrayList<>();
        for (Move m : r.moves) if (m.kind() != MoveKind.rapid) out.add(m.to());
        return out;
    }

    /**
     * An inclusive box test on x and y with 1e-6 of slack on each side; z is not looked at.
     */
    static boolean within(Vec3 p, double x0, double y0, double x1, double y1) {
        return p.x() >= x0 - 1e-6 && p.x() <= x1 + 1e-6 && p.y() >= y0 - 1e-6 && p.y() <= y1 + 1e-6;
    }

    @Test
    void profileCutsAroundTheShapeThroughTheMaterialAndStepsOverItsTabs() {
        // A 60 square cut with a 1/4" end mill, with four tabs set on the default spec.
        Project p = project();
        UUID sq = rect(p, 20, 20, 80, 80);
        ToolpathSpec s = spec(p, ToolpathKind.profile, tool("End Mill 1/4\""), sq);
        s.tabs.countPerShape = 4;
        ToolpathResult r = ToolpathGenerator.generate(s, p);

        // The deepest move goes the full 10 of the job's thickness.
        assertEquals(-10, lowest(r), 1e-6);
        // The tab top is the thickness less the tab height, as a depth: a tab 3 thick on this 10
        // job gives -7.
        double tabTop = -(10 - s.tabs.thickness);
        int onTabs = 0;
        for (Vec3 c : cuts(r)) {
            // The bit runs its radius outside the square, round its corners.
            double dx = Math.max(Math.max(20 - c.x(), c.x() - 80), 0), dy = Math.max(Math.max(20 - c.y(), c.y() - 80), 0);
            assertEquals(s.tool.radius(), Math.hypot(dx, dy), 0.02, c.toString());
            // Counts cut points that sit exactly at the tab top.
            if (Math.abs(c.z() - tabTop) < 1e-6) onTabs++;
        }
        // Each of the four tabs is lifted over: a move onto the tab and one along it.
        assertTrue(onTabs >= 8, "moves at the tab top: " + onTabs);
        // The profile raises no warnings for this plain square.
        assertTrue(r.warnings.isEmpty(), r.warnings.toString());
    }

    @Test
    void pocketClearsEveryPointTheBitCanReach() {
        // A 30 by 20 pocket cleared with a 1/8" end mill at the spec's default depth.
        Project p = project();
        UUID sq = rect(p, 10, 10, 40, 30);
        Tool t = tool("End Mill 1/8\"");
        ToolpathSpec s = spec(p, ToolpathKind.pocket, t, sq);
        ToolpathResult r = ToolpathGenerator.generate(s, p);

        // The deepest move reaches the default cut depth and no further.
        assertEquals(-s.cutDepth, lowest(r), 1e-6);
        List<Vec3> floor = new ArrayList<>();
        for (Vec3 c : cuts(r)) {
            // Every cut stays inside the rectangle shrunk by the bit's radius, with 0.02 of slack.
            assertTrue(within(c, 10 + t.radius() - 0.02, 10 + t.radius() - 0.02, 40 - t.radius() + 0.02, 30 - t.radius() + 0.02), c.toString());
            // Floor points are the cuts at full depth, kept in move order.
            if (Math.abs(c.z() + s.cutDepth) < 1e-6) floor.add(c);
        }
        // Every floor point clear of the walls lies under the bit somewhere on the last pass.
        for (double x = 10 + t.radius(); x <= 40 - t.radius(); x += 0.5)
            for (double y = 10 + t.radius(); y <= 30 - t.radius(); y += 0.5)
                assertTrue(nearPath(floor, new Vec2(x, y), t.radius()), "uncut at " + x + ", " + y);
    }

    /**
     * True when q is within r of a segment between two consecutive points of the list, compared on
     * squared distances; a list with fewer than two points gives false. Consecutive floor points
     * need not be consecutive moves, so a segment may bridge a step off the floor.
     */
    static boolean nearPath(List<Vec3> path, Vec2 q, double r) {
        for (int i = 1; i < path.size(); i++)
            if (Geometry.distanceSquared(q, path.get(i - 1).xy(), path.get(i).xy()) <= r * r + 1e-9) return true;
        return false;
    }

    @Test
    void vcarveFollowsTheCentreLineAtTheDepthTheWidthAllowsAndReachesTheCorners() {
        // A 30 by 6 bar carved with a 90° V-bit at the spec's default settings.
        Project p = project();
        UUID bar = rect(p, 10, 10, 40, 16);
        Tool v = tool("V-Bit 90\u00b0 1/2\"");
        ToolpathSpec s = spec(p, ToolpathKind.vcarve, v, bar);
        ToolpathResult r = ToolpathGenerator.generate(s, p);

        // A 90° bit carves a 6 wide bar 3 deep along its middle.
        assertEquals(-3, lowest(r), 0.02);
        boolean corner = false;
        List<Vec3> cuts = cuts(r);
        for (Vec3 c : cuts) {
            // No cut leaves the bar's outline.
            assertTrue(within(c, 10, 10, 40, 16), c.toString());
            // The depth is the distance to the nearest edge: the V meets both walls.
            double d = Math.min(Math.min(c.x() - 10, 40 - c.x()), Math.min(c.y() - 10, 16 - c.y()));
            // Allows 0.03 between the depth and the distance to the nearest edge.
            assertEquals(-d, c.z(), 0.03, c.toString());
            // Any cut within 0.05 of the bottom-left corner counts as reaching it.
            if (c.xy().distance(new Vec2(10, 10)) < 0.05) corner = true;
        }
        assertTrue(corner, "the V runs out into the corner");
        List<Vec3> deepest = new ArrayList<>();
        // Collects the cuts at the full 3 depth, within 0.02.
        for (Vec3 c : cuts) if (Math.abs(c.z() + 3) < 0.02) deepest.add(c);
        // The bar's centre (25, 13) must lie within 0.03 of the full-depth cuts' path.
        assertTrue(nearPath(deepest, new Vec2(25, 13), 0.03), "the middle of the bar is cut full depth");
    }

    @Test
    void vcarveInlayPocketAndPlugCutToTheInlayDepthTheMirroredPlugLowered() {
        // A 20 square inlaid with a 60° V-bit; pocket and plug share the same shape and bit.
        Project p = project();
        UUID sq = rect(p, 30, 30, 50, 50);
        Tool v = tool("V-Bit 60\u00b0 1/2\"");
        ToolpathSpec pocket = spec(p, VCarveInlayStrategy.kindID, v, sq);
        // The inlay depth is set through the strategy's parameter key, overriding its default.
        pocket.parameters.set(VCarveInlayStrategy.depth.key(), 3.0);
        ToolpathResult rp = ToolpathGenerator.generate(pocket, p);
        // The pocket's walls reach the inlay depth where the square is wide enough: a flat floor.
        assertEquals(-3, lowest(rp), 1e-6);

        ToolpathSpec plug = spec(p, VCarveInlayStrategy.kindID, v, sq);
        // Switches this second spec from the default part to the plug, by the part's raw value.
        plug.parameters.set(VCarveInlayStrategy.part.key(), VCarveInlayStrategy.Part.plug.rawValue);
        plug.parameters.set(VCarveInlayStrategy.depth.key(), 3.0);
        ToolpathResult rl = ToolpathGenerator.generate(plug, p);
        // Carved down by the start depth (inlay depth less the glue gap) plus the inlay depth.
        assertEquals(-(VCarveInlayStrategy.startDepth(plug) + 3), lowest(rl), 1e-6);
        // The plug must produce at least one plunge or feed.
        assertFalse(cuts(rl).isEmpty());
    }

    @Test
    void areaClearanceClearsTheVcarveFloorWithTheBiggerBit() {
        // A 40 square V-carved 3 deep, with a 1/4" end mill clearing its floor.
        Project p = project();
        UUID sq = rect(p, 20, 20, 60, 60);
        Tool v = tool("V-Bit 90\u00b0 1/2\"");
        ToolpathSpec carve = spec(p, ToolpathKind.vcarve, v, sq);
        carve.cutDepth = 3;
        Tool mill = tool("End Mill 1/4\"");
        // The clearance spec is built from the V-carve spec and the end mill.
        ToolpathSpec clear = AreaClearanceStrategy.make(carve, mill);
        // Inserted at the front of p.toolpaths, ahead of the V-carve spec that spec() added.
        p.toolpaths.add(0, clear);
        ToolpathResult r = ToolpathGenerator.generate(clear, p);

        assertEquals(-3, lowest(r), 1e-6);
        // At full depth the end mill keeps the V's reach plus its radius plus 0.1 from the walls.
        double keep = 3 * v.vTan() + mill.radius() + 0.1;
        for (Vec3 c : cuts(r)) {
            // Only cuts at the full depth of 3 are held to the margin.
            if (Math.abs(c.z() + 3) < 1e-6)
                assertTrue(within(c, 20 + keep - 0.03, 20 + keep - 0.03, 60 - keep + 0.03, 60 - keep + 0.03), c.toString());
        }
        // The V-carve knows the clearance is there and stops its own floor near it.
        assertEquals(mill.radius(), AreaClearanceStrategy.clearanceRadius(carve.id, p), 1e-9);
    }

    @Test
    void drillPecksAtTheCentreOfEachShape() {
        // Two 4 square shapes whose centres are (12, 12) and (52, 12).
        Project p = project();
        UUID a = rect(p, 10, 10, 14, 14);
        UUID b = rect(p, 50, 10, 54, 14);
        ToolpathSpec s = spec(p, ToolpathKind.drill, tool("Drill 1/4\""), a, b);
        // A 6 deep hole in pecks of 2.
        s.cutDepth = 6;
        s.peckDepth = 2;
        ToolpathResult r = ToolpathGenerator.generate(s, p);

        List<Vec2> holes = new ArrayList<>();
        int bottoms = 0;
        for (Move m : r.moves) {
            if (m.kind() == MoveKind.rapid) continue;
            Vec2 xy = m.to().xy();
            // Every plunge and feed sits exactly over one of the two centres.
            assertTrue(xy.distance(new Vec2(12, 12)) < 1e-9 || xy.distance(new Vec2(52, 12)) < 1e-9, xy.toString());
            // Collects each distinct centre once, by Vec2 equality.
            if (!holes.contains(xy)) holes.add(xy);
            if (Math.abs(m.to().z() + 6) < 1e-9) bottoms++;
        }
        assertEquals(2, holes.size());
        // Exactly one move per hole reaches the bottom at -6; the pecks above it do not count.
        assertEquals(2, bottoms);
        assertEquals(-6, lowest(r), 1e-9);
    }

    @Test
    void importedMovesReplayLoweredByTheirShiftWithTravelKeptClearOfTheTop() {
        // Stored moves replayed through the imported-moves strategy for a spec on a 20 square.
        Project p = project();
        UUID sq = rect(p, 10, 10, 30, 30);
        ToolpathSpec s = spec(p, ImportedMovesStrategy.kindID, tool("End Mill 1/4\""), sq);
        List<Move> stored = List.of(
                new Move(MoveKind.rapid, new Vec3(12, 12, 1)),
                new Move(MoveKind.plunge, new Vec3(12, 12, -1)),
                new Move(MoveKind.feed, new Vec3(28, 12, -1)),
                new Move(MoveKind.feed, new Vec3(28, 28, -1.5)));
        // The stored moves are attached to the spec by its id.
        ImportedMoves record = new ImportedMoves(s.id, stored);
        // The program is lowered by 2: the travel at 1 would sink to -1.
        record.setShift(-2);
        p.importedMoves.add(record);
        ToolpathResult r = ToolpathGenerator.generate(s, p);

        List<Vec3> cuts = cuts(r);
        // Each cut is the stored one lowered by 2: -1 becomes -3 and -1.5 becomes -3.5; the rapid
        // at 1 is not among the cuts.
        assertEquals(List.of(new Vec3(12, 12, -3), new Vec3(28, 12, -3), new Vec3(28, 28, -3.5)), cuts);
        // No rapid ends below 0.5, though the stored rapid at 1 lowered by 2 would sit at -1.
        for (Move m : r.moves) if (m.kind() == MoveKind.rapid) assertTrue(m.to().z() >= 0.5 - 1e-9, m.toString());
        // Raising that travel is reported through the strategy's warning.
        assertTrue(r.warnings.contains(ImportedMovesStrategy.travelRaisedWarning), r.warnings.toString());
    }

    @Test
    void laserCutTracesTheOutlineWithTheBeamOn() {
        // A 20 square cut with the default plywood laser setting.
        Project p = project();
        UUID sq = rect(p, 10, 10, 30, 30);
        Tool laser = tool("Laser Cut 3 mm Plywood");
        ToolpathSpec s = spec(p, LaserCutStrategy.kindID, laser, sq);
        ToolpathResult r = ToolpathGenerator.generate(s, p);

        List<Vec3> burns = new ArrayList<>();
        for (Move m : r.moves) if (m.kind() == MoveKind.feed) burns.add(m.to());
        assertFalse(burns.isEmpty());
        for (Vec3 c : burns) {
            // The distance to the nearest of the square's four edge lines; every burn must lie
            // closer than the beam's diameter.
            double off = Math.min(Math.min(Math.abs(c.x() - 10), Math.abs(c.x() - 30)), Math.min(Math.abs(c.y() - 10), Math.abs(c.y() - 30)));
            assertTrue(off < laser.diameter, c.toString());
        }
    }

    @Test
    void laserFillHatchesTheInsideOfTheShape() {
        // A 20 by 10 rectangle hatched with the default engrave setting.
        Project p = project();
        UUID sq = rect(p, 10, 10, 30, 20);
        ToolpathSpec s = spec(p, LaserEngraveStrategy.kindID, tool("Laser Engrave"), sq);
        ToolpathResult r = ToolpathGenerator.generate(s, p);

        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        int burns = 0;
        for (Move m : r.moves) {
            // Skips non-feed moves and feeds whose power is explicitly 0; a feed with no power set
            // counts as a burn.
            if (m.kind() != MoveKind.feed || m.power() != null && m.power() == 0) continue;
            burns++;
            assertTrue(within(m.to(), 10, 10, 30, 20), m.to().toString());
            minY = Math.min(minY, m.to().y());
            maxY = Math.max(maxY, m.to().y());
        }
        // Lines fill the shape from bottom to top.
        assertTrue(burns > 20, "burns " + burns);
        // The burns reach within half a unit of the bottom edge at 10 and the top edge at 20.
        assertTrue(minY < 10.5 && maxY > 19.5, minY + " " + maxY);
    }

    @Test
    void laserImageBurnsTheDarkHalfOfThePicture() {
        Project p = project();
        UUID frame = rect(p, 10, 10, 30, 30);
        // Left half black, right half white.
        int w = 40, h = 40;
        // A 40 by 40 grey image stored row by row: columns 0 to 19 are 0, columns 20 to 39 are
        // 255.
        byte[] gray = new byte[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) gray[y * w + x] = (byte) (x < w / 2 ? 0 : 255);
        // The image is placed on the 20 square frame, so its dark half covers x from 10 to 20.
        p.images.add(new PlacedImage(frame, PNGCodec.encodeGray8(w, h, gray), "halves"));
        // Burned with the default wood photo setting.
        ToolpathSpec s = spec(p, LaserImageStrategy.kindID, tool("Wood photo"), frame);
        ToolpathResult r = ToolpathGenerator.generate(s, p);

        int left = 0, right = 0;
        Vec2 prev = null;
        for (Move m : r.moves) {
            Vec2 xy = m.to().xy();
            // Beam-off run-ups and gaps carry power 0; burns the laser's own power or more.
            if (m.kind() == MoveKind.feed && prev != null && (m.power() == null || m.power() > 0)) {
                // Each burn is judged by its midpoint, the halfway point from the previous move's
                // position.
                Vec2 mid = prev.lerp(xy, 0.5);
                // A band of 0.5 either side of the dividing line at x 20 is ignored, so a burn
                // ending right on the boundary is not counted.
                if (mid.x() < 20 - 0.5) left++;
                if (mid.x() > 20 + 0.5) right++;
            }
            prev = xy;
        }
        assertTrue(left > 0, "no burn on the dark half");
        assertEquals(0, right, "burned the white half");
    }

    /** A dome relief placed on a 40 square frame. */
    static UUID dome(Project p) {
        // The dome's frame is the 40 square from 20 to 60, centred on (40, 40).
        UUID frame = rect(p, 20, 20, 60, 60);
        int n = 64;
        byte[] gray = new byte[n * n];
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                // d is the distance from the image centre as a fraction of half its width: 0 at
                // the centre, 1 at the middle of each edge, more in the corners.
                double d = Math.hypot(x - n / 2.0, y - n / 2.0) / (n / 2.0);
                // Grey is 255 times (1 - d²), clamped at 0: 255 at the centre, 191 at d 0.5, 0
                // from d 1 outwards.
                gray[y * n + x] = (byte) Math.round(255 * Math.max(0, 1 - d * d));
            }
        // The model's depth of 4 is what the -4 floor below checks against.
        p.models.add(new PlacedModel(frame, PNGCodec.encodeGray8(n, n, gray), 4, "dome"));
        return frame;
    }

    @Test
    void reliefRoughingFinishingAndDetailCarveTheDome() {
        Project p = project();
        UUID frame = dome(p);
        ToolpathSpec rough = spec(p, Relief3DRoughingStrategy.kindID, tool("End Mill 1/4\""), frame);
        ToolpathSpec finish = spec(p, Relief3DFinishingStrategy.kindID, tool("Ball Nose 1/4\""), frame);
        ToolpathSpec detail = spec(p, Relief3DDetailStrategy.kindID, tool("V-Bit 60\u00b0 1/2\""), frame);
        // Each strategy is generated on its own against the same project and checked the same way.
        for (ToolpathSpec s : List.of(rough, finish, detail)) {
            ToolpathResult r = ToolpathGenerator.generate(s, p);
            assertFalse(cuts(r).isEmpty(), s.kind.rawValue());
            // Nothing goes below the model's depth, and the top of the dome is left standing.
            assertTrue(lowest(r) >= -4 - 1e-6, s.kind.rawValue() + " " + lowest(r));
            for (Vec3 c : cuts(r))
                if (c.xy().distance(new Vec2(40, 40)) < 1) assertTrue(c.z() > -1, s.kind.rawValue() + " " + c);
        }
    }
}
