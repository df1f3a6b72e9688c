/*
 * Checks CurveFitter on dense samples. A sampled circle must fit to at most eight arcs. A square
 * sampled along its edges must fit to exactly four lines with its corners as knots. A wavy open
 * run must fit with fewer than 40 segments, keep its end points and stay within the tolerance.
 */
package com.evmevik.burin.core.curves;

import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CurveFitterTest {

    @Test
    void aSampledCircleFitsToAFewExactArcs() {
        List<Vec2> pts = new ArrayList<>();
        // 360 points one degree apart on a circle of radius 10 about (20, 5).
        for (int i = 0; i < 360; i++) {
            double a = Math.toRadians(i);
            pts.add(new Vec2(20 + 10 * Math.cos(a), 5 + 10 * Math.sin(a)));
        }
        VectorPath sampled = new VectorPath(pts, true);
        assertTrue(CurveFitter.looksSampled(sampled));

        VectorPath fitted = CurveFitter.fitted(sampled, 0.01);

        PathCurve c = fitted.curve();
        assertNotNull(c);
        assertTrue(c.segments.size() <= 8, c.toString());
        assertTrue(c.segments.stream().allMatch(s -> s instanceof PathSegment.Arc), c.toString());
        // The 0.011 allows the fit's 0.01 plus the 0.001 flattening tolerance.
        for (Vec2 p : c.flattened(true, 0.001)) assertEquals(10, p.distance(new Vec2(20, 5)), 0.011);
    }

    @Test
    void cornersStayCornersAndStraightRunsStayLines() {
        // A 10 mm square sampled every 0.25 mm.
        List<Vec2> pts = new ArrayList<>();
        Vec2[] corners = {new Vec2(0, 0), new Vec2(10, 0), new Vec2(10, 10), new Vec2(0, 10)};
        // Each edge adds 40 points from i/40 and stops short of the next corner, which starts the
        // next edge, giving 160 points.
        for (int k = 0; k < 4; k++)
            for (int i = 0; i < 40; i++) pts.add(corners[k].lerp(corners[(k + 1) % 4], i / 40.0));

        PathCurve c = CurveFitter.fit(pts, true, 0.01);

        assertEquals(4, c.segments.size());
        assertTrue(c.segments.stream().allMatch(s -> s instanceof PathSegment.Line));
        // Corners must appear exactly as knots, not as points merely close to them.
        assertTrue(c.knots(true).containsAll(List.of(corners)));
    }

    @Test
    void aNoisyCurveIsFittedWithinTheTolerance() {
        // A sine wave with a tiny wobble: no corners, curves everywhere.
        List<Vec2> pts = new ArrayList<>();
        for (int i = 0; i <= 200; i++) {
            double x = i * 0.25;
            // x runs from 0 to 50, and the wobble is -0.002 for even i and +0.002 for odd i.
            pts.add(new Vec2(x, 5 * Math.sin(x / 8) + 0.002 * ((i % 2) * 2 - 1)));
        }
        double tol = 0.05;
        PathCurve c = CurveFitter.fit(pts, false, tol);
        assertTrue(c.segments.size() < 40, c.segments.size() + " segments");
        // The open fit keeps the first and last samples exactly as its ends.
        assertEquals(pts.get(0), c.start);
        assertEquals(pts.get(pts.size() - 1), c.end());
        List<Vec2> flat = c.flattened(false, 0.001);
        for (Vec2 p : pts) {
            double best = Double.POSITIVE_INFINITY;
            // Measures the distance from each sample to the nearest chord of the flattened fit.
            for (int i = 0; i + 1 < flat.size(); i++)
                best = Math.min(best, Math.sqrt(com.evmevik.burin.core.Geometry.distanceSquared(p, flat.get(i), flat.get(i + 1))));
            // The flattened chords may sit up to their own 0.001 tolerance off the curve.
            assertTrue(best <= tol + 0.002, "point " + p + " is " + best + " off the fit");
        }
    }
}
