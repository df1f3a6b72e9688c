/*
 * Feeds short G-code programs to GcodeMotion.parse from a given start point. It checks the
 * resulting segments' kind, end point, duration, arc geometry, source line and spindle power.
 */
package com.evmevik.burin.core.simulation;

import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GcodeMotionTest {

    @Test
    void parsesRapidsCutsAndArcsIntoTimedMotion() {
        String program = "G21 G90\nG0 X10 Y0 Z5\nG1 Z-1 F600\nG1 X20\nG3 X30 Y10 I0 J10\n";
        List<MotionSegment> segs = GcodeMotion.parse(program, new Vec3(0, 0, 5), 3000);

        // G21 G90 only sets modes, so four moves give four segments.
        assertEquals(4, segs.size());
        assertEquals(MotionSegment.Kind.rapid, segs.get(0).kind);
        assertEquals(new Vec3(10, 0, 5), segs.get(0).end);
        assertEquals(MotionSegment.Kind.cut, segs.get(2).kind);
        // 10 mm at 600 mm/min is one second.
        assertEquals(1.0, segs.get(2).seconds, 1e-9);
        MotionSegment arc = segs.get(3);
        // I0 J10 offsets the centre from the arc's start at (20, 0, -1); from there, the end (30,
        // 10) lies a counter-clockwise quarter turn away.
        assertEquals(new Vec3(20, 10, -1), arc.center);
        assertFalse(arc.clockwise);
        assertEquals(Math.PI / 2, arc.sweep(), 1e-9);
        // Line numbers count from zero, so the G3 on the fifth line is 4.
        assertEquals(4, arc.line);
    }

    @Test
    void aRapidKeepsTheSpindleOnOutsideLaserMode() {
        // M3 S500 of a 1000 rated spindle: with laser mode off, G0 moves run at half power too.
        List<MotionSegment> segs = GcodeMotion.parse("M3 S500\nG0 X10\n", new Vec3(0, 0, 0), 3000, 1000.0,
                false, Units.millimeters, false);
        assertEquals(MotionSegment.Kind.rapid, segs.get(0).kind);
        assertEquals(0.5, segs.get(0).power, 1e-9);
    }
}
