/*
 * Checks that a job's time estimate builds up line by line: each move adds its length divided by
 * its rate, and the running total can be read after any number of lines.
 */
package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JobTimeEstimateTest {

    @Test
    void estimatesTheTimeLineByLine() {
        // 60 mm of rapid at 3000 mm/min, a 1 mm plunge at 60 mm/min, 100 mm of cut at 1200 mm/min.
        List<String> lines = List.of("G21", "G90", "G0X60", "G1Z-1F60", "G1X160F1200", "M5");
        JobTimeEstimate estimate = JobTimeEstimate.ofLines(lines, 3000, null, new Vec3(0, 0, 0));
        assertEquals(lines.size(), estimate.lineCount());
        // G21 and G90 move nothing, so the count stays 0. The 60 mm rapid then adds 1.2 s. The 1
        // mm plunge adds 1 s, giving 2.2 s, and the 100 mm cut adds 5 s, giving 7.2 s.
        assertEquals(0, estimate.secondsAfterLines(2), 1e-9);
        assertEquals(1.2, estimate.secondsAfterLines(3), 1e-6);
        assertEquals(2.2, estimate.secondsAfterLines(4), 1e-6);
        assertEquals(7.2, estimate.total(), 1e-6);
        // A count past the end (99 of 6 lines) reads as the whole total.
        assertEquals(estimate.total(), estimate.secondsAfterLines(99), 1e-9);
    }
}
