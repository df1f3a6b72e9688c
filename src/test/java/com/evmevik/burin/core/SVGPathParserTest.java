/*
 * Tests the SVG path-data parser. It checks compact, relative and implicit commands and their
 * split into subpaths, and that quadratics become cubics. Arcs stay exact when circular and turn
 * into cubics when elliptical, and a mirroring transform flips an arc's bulge. Bad data ends the
 * command instead of being misread.
 */
package com.evmevik.burin.core;

import com.evmevik.burin.core.curves.PathSegment;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SVGPathParserTest {

    @Test
    void parsesCompactRelativeAndImplicitCommandsIntoSubpaths() {
        // Start at (10,20), line to (30,40), h10 gives (40,40), and v-5 gives (40,35); z closes
        // without repeating the first point.
        List<SVGPathParser.Subpath> s = SVGPathParser.parse(
                "M10,20L30,40h10v-5z m5 5 10 0 0 10Z M0 0q5 10 10 0t10 0", Transform2D.identity);

        assertEquals(3, s.size());
        assertTrue(s.get(0).closed());
        assertEquals(List.of(new Vec2(10, 20), new Vec2(30, 40), new Vec2(40, 40), new Vec2(40, 35)),
                s.get(0).points());
        // After z a relative move starts from the closed subpath's first point; its extra pairs are
        // line-tos.
        assertTrue(s.get(1).closed());
        // The m5 5 is taken from (10,20), giving (15,25); the pairs 10 0 and 0 10 then give
        // (25,25) and (25,35).
        assertEquals(List.of(new Vec2(15, 25), new Vec2(25, 25), new Vec2(25, 35)), s.get(1).points());
        // Quadratics become cubics; the smooth T mirrors the previous control: a wave up then down.
        SVGPathParser.Subpath wave = s.get(2);
        assertFalse(wave.closed());
        assertEquals(2, wave.curve().segments.size());
        assertInstanceOf(PathSegment.Cubic.class, wave.curve().segments.get(1));
        assertEquals(new Vec2(20, 0), wave.points().get(wave.points().size() - 1));
        double top = 0, bottom = 0;
        for (Vec2 p : wave.points()) { top = Math.max(top, p.y()); bottom = Math.min(bottom, p.y()); }
        assertEquals(5, top, 0.01);
        assertEquals(-5, bottom, 0.01);
    }

    @Test
    void circularArcsStayExactAndKeepTheirBendUnderAMirror() {
        // Radius 5 with sweep flag 1, from (0,0) to (10,0), makes a half circle, whose bulge has
        // magnitude 1.
        String d = "M0 0A5 5 0 0 1 10 0";
        SVGPathParser.Subpath half = SVGPathParser.parse(d, Transform2D.identity).get(0);
        assertEquals(1, half.curve().segments.size());
        PathSegment.Arc arc = (PathSegment.Arc) half.curve().segments.get(0);
        assertEquals(new Vec2(10, 0), arc.to());
        assertEquals(1.0, Math.abs(arc.bulge()), 1e-12);
        // Every flattened point lies on the circle of radius 5 about (5, 0).
        for (Vec2 p : half.points()) assertEquals(5, p.distance(new Vec2(5, 0)), 1e-9);

        // Scaling y by -1 mirrors the arc, which reverses its bend, so the bulge changes sign.
        SVGPathParser.Subpath mirrored = SVGPathParser.parse(d, Transform2D.scale(1, -1)).get(0);
        PathSegment.Arc m = (PathSegment.Arc) mirrored.curve().segments.get(0);
        assertEquals(-arc.bulge(), m.bulge(), 1e-12);
        for (int i = 0; i < half.points().size(); i++)
            assertEquals(-half.points().get(i).y(), mirrored.points().get(i).y(), 1e-9);

        // Flags glued to the next number, and an ellipse (which becomes cubics).
        SVGPathParser.Subpath glued = SVGPathParser.parse("M0 0a5 5 0 0110 0", Transform2D.identity).get(0);
        assertEquals(half.curve(), glued.curve());
        // Unequal radii, 10 and 5, make an ellipse, which the parser turns into cubics.
        SVGPathParser.Subpath ellipse = SVGPathParser.parse("M0 0A10 5 0 0 1 20 0", Transform2D.identity).get(0);
        assertTrue(ellipse.curve().segments.stream().allMatch(g -> g instanceof PathSegment.Cubic));
        assertEquals(new Vec2(20, 0), ellipse.points().get(ellipse.points().size() - 1));
    }

    @Test
    void badDataStopsTheCommandInsteadOfMisreadingIt() {
        // "L 5" has no y before the X, and X is no command, so parsing stops with only the first
        // two points.
        List<SVGPathParser.Subpath> s = SVGPathParser.parse("M0 0 L10 0 L 5 X 1 2", Transform2D.identity);
        assertEquals(1, s.size());
        assertEquals(List.of(new Vec2(0, 0), new Vec2(10, 0)), s.get(0).points());
    }
}
