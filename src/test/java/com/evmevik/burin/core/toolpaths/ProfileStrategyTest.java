package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.CutDirection;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.ProfileSide;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.TabSettings;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.VectorPath;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The rules a profile's moves rest on: which side the bit runs, where tabs go, how deep each
 *  pass bites, and the relief cut into sharp corners. */
class ProfileStrategyTest {

    static Project project() {
        JobSetup job = new JobSetup();
        job.units = Units.millimeters;
        job.width = 100;
        job.height = 100;
        job.thickness = 10;
        return new Project(job);
    }

    /**
     * Diameter 6, so profile offsets and dog-bone reach are measured by a radius of 3.
     */
    static final Tool mill = new Tool("6 mm end mill", com.evmevik.burin.core.ToolType.endMill, 6, 90, 2.5, 0.4, 1000, 300);

    /**
     * A 60 × 40 rectangle, counter-clockwise, inside the 100 × 100 job. With tabs off, the bottom
     * pass is one unbroken loop at full depth.
     */
    static ToolpathSpec square(Project p, ProfileSide side) {
        VectorPath v = new VectorPath(List.of(new Vec2(20, 20), new Vec2(80, 20), new Vec2(80, 60), new Vec2(20, 60)), true);
        p.paths.add(v);
        ToolpathSpec s = new ProfileStrategy().defaultSpec("Profile", mill.copy(), List.of(v.id), p.job);
        s.side = side;
        s.tabs.enabled = false;
        p.toolpaths.add(s);
        return s;
    }

    /** The bottom pass's loop. */
    static List<Vec2> bottomLoop(ToolpathResult r, double z) {
        List<Vec2> out = new ArrayList<>();
        for (Move m : r.moves)
            if (m.kind() == MoveKind.feed && Math.abs(m.to().z() - z) < 1e-9) out.add(m.to().xy());
        return out;
    }

    /** How far p lies outside the 20..80 × 20..60 rectangle; negative inside. */
    static double outside(Vec2 p) {
        // dx and dy are how far p lies beyond each pair of sides. Inside, the larger of the two
        // negatives is minus the distance to the nearest side. Outside, the hypot measures to the
        // nearest point of the rectangle, for example 4.24 at (83, 63).
        double dx = Math.max(20 - p.x(), p.x() - 80), dy = Math.max(20 - p.y(), p.y() - 60);
        if (dx <= 0 && dy <= 0) return Math.max(dx, dy);
        return Math.hypot(Math.max(dx, 0), Math.max(dy, 0));
    }

    @Test
    void outsideAndInsideProfilesRunTheRadiusAndAllowanceOffTheLineClimbingUnlessAskedNot() {
        for (ProfileSide side : List.of(ProfileSide.outside, ProfileSide.inside)) {
            for (CutDirection dir : CutDirection.values()) {
                Project p = project();
                ToolpathSpec s = square(p, side);
                s.direction = dir;
                s.parameters.set(ProfileStrategy.allowance.key(), 0.5);
                List<Vec2> loop = bottomLoop(ToolpathGenerator.generate(s, p), -10);
                assertFalse(loop.isEmpty());
                // Radius 3 plus the 0.5 allowance is 3.5 off the line: outward for outside, inward
                // for inside.
                double want = side == ProfileSide.outside ? 3.5 : -3.5;
                for (Vec2 q : loop) assertEquals(want, outside(q), 0.02, side + " " + q);
                // Climb keeps the part on the bit's right: clockwise round the outside,
                // counter-clockwise round the inside.
                boolean clockwise = Geometry.signedArea(loop) < 0;
                // The loop runs clockwise exactly when outside and climb are both true or both
                // false.
                assertEquals(side == ProfileSide.outside == (dir == CutDirection.climb), clockwise, side + " " + dir);
            }
        }
    }

    @Test
    void tabsAreSpreadEvenlyAndFewerFitOnASmallShape() {
        // Enabled, four tabs, 6 wide and 3 high. The 6 passed below is the bit diameter.
        TabSettings tabs = new TabSettings(true, 4, 6, 3);
        List<Vec2> big = List.of(new Vec2(0, 0), new Vec2(100, 0), new Vec2(100, 100), new Vec2(0, 100));
        List<ClosedRange> four = ProfileStrategy.tabIntervals(big, tabs, 6);
        // Centres at the middle of each quarter of the 400 long loop, each spanning the tab and the
        // bit: 6 + 6.
        assertEquals(List.of(new ClosedRange(44, 56), new ClosedRange(144, 156), new ClosedRange(244, 256),
                new ClosedRange(344, 356)), four);
        // 60 of loop holds only three tabs with room between.
        assertEquals(3, ProfileStrategy.tabsThatFit(60, tabs, 6));
        // 10 of loop is shorter than one tab plus the bit, 12.
        assertEquals(0, ProfileStrategy.tabsThatFit(10, tabs, 6));

        // A through cut with tabs lifts over each one at the tab top.
        Project p = project();
        ToolpathSpec s = square(p, ProfileSide.outside);
        // Lifts are counted as feeds from -10 up to -7, the full depth less the tab height of 3.
        s.tabs = new TabSettings(true, 2, 6, 3);
        ToolpathResult r = ToolpathGenerator.generate(s, p);
        int lifts = 0;
        Vec3 prev = null;
        for (Move m : r.moves) {
            if (prev != null && m.kind() == MoveKind.feed && Math.abs(prev.z() + 10) < 1e-9 && Math.abs(m.to().z() + 7) < 1e-9) lifts++;
            prev = m.to();
        }
        assertEquals(2, lifts);
    }

    @Test
    void passesStepDownInEqualBitesNoDeeperThanTheBitTakes() {
        assertEquals(List.of(2.5, 5.0, 7.5, 10.0), ToolpathGenerator.passDepths(0, 10, 2.5));
        // 10 / 3 needs four passes; they are made equal rather than three full and a sliver.
        assertEquals(List.of(2.5, 5.0, 7.5, 10.0), ToolpathGenerator.passDepths(0, 10, 3));
        assertEquals(List.of(3.0, 5.0), ToolpathGenerator.passDepths(1, 5, 0, 2));
        // A start equal to the end gives no passes.
        assertEquals(List.of(), ToolpathGenerator.passDepths(5, 5, 1));

        Project p = project();
        ToolpathSpec s = square(p, ProfileSide.outside);
        s.parameters.set(ProfileStrategy.lastLayer.key(), true);
        s.parameters.set(ProfileStrategy.lastLayerThickness.key(), 0.5);
        // The thin last pass is cut on its own after the passes down to 9.5.
        assertEquals(List.of(2.375, 4.75, 7.125, 9.5, 10.0), ProfileStrategy.passDepths(s));
        // A skin of 1.0 stops the passes at 9 and leaves 1 of the 10 uncut.
        ProfileStrategy.setBottom(s, ProfileStrategy.Bottom.skin);
        s.parameters.set(ProfileStrategy.skinThickness.key(), 1.0);
        ToolpathResult r = ToolpathGenerator.generate(s, p);
        double lowest = 0;
        for (Move m : r.moves) lowest = Math.min(lowest, m.to().z());
        assertEquals(-9, lowest, 1e-9);
    }

    @Test
    void dogBonesReachTheCornerTipsOfAnInsideProfileAndTabsKeepClearOfThem() {
        Project p = project();
        ToolpathSpec s = square(p, ProfileSide.inside);
        s.parameters.set(CornerRelief.style.key(), CornerRelief.Shape.dogbone.rawValue());
        s.tabs = new TabSettings(true, 4, 6, 3);
        ToolpathResult r = ToolpathGenerator.generate(s, p);
        assertTrue(r.warnings.isEmpty(), r.warnings.toString());

        // The passes at -7 cover the tab stretches the -10 pass lifts over.
        List<Vec2> loop = bottomLoop(r, -7);
        loop.addAll(bottomLoop(r, -10));
        for (Vec2 corner : List.of(new Vec2(20, 20), new Vec2(80, 20), new Vec2(80, 60), new Vec2(20, 60))) {
            double nearest = Double.POSITIVE_INFINITY;
            for (Vec2 q : loop) nearest = Math.min(nearest, q.distance(corner));
            // The bit's edge touches the tip: its centre one radius from it, along the bisector.
            assertEquals(3, nearest, 0.05, corner.toString());
        }
        // No tab is lifted onto inside a relief move: at tab height the bit stays on the walls.
        for (Move m : r.moves)
            if (Math.abs(m.to().z() + 7) < 1e-9) assertEquals(-3, outside(m.to().xy()), 0.05, m.toString());

        // A T-bone runs along the longer wall into the shorter one.
        s.parameters.set(CornerRelief.style.key(), CornerRelief.Shape.tbone.rawValue());
        // Tabs off, so the bottom pass is whole.
        s.tabs.enabled = false;
        List<Vec2> tbone = bottomLoop(ToolpathGenerator.generate(s, p), -10);
        // At the corner (20, 20) the bottom wall is 60 long and the left wall 40. The bit slides
        // along the bottom from (23, 23) until its centre is on the left wall at x = 20.
        assertTrue(tbone.stream().anyMatch(q -> q.distance(new Vec2(20, 23)) < 0.05), "reaches the short wall at the tip");
    }
}
