/*
 * Reads the settings and first status that FakeGrbl reports, then checks two jobs against that
 * travel with TravelCheck. The first stays inside the travel. The second is blocked, and its first
 * overrun names the axis, the side, the distance and the line.
 */
package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.Vec2;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TravelCheckTest {

    @Test
    void checksAJobAgainstTheTravelTheControllerReports() {
        // The controller reports soft limits on, 800 × 600 × 100 mm of travel in negative space,
        // and the work zero 400 mm in from its X home.
        FakeGrbl grbl = new FakeGrbl();
        GrblConnection connection = new GrblConnection(0.02, 0.2, 0.3, 2, 5);
        Heard heard = Heard.on(connection);
        connection.connect(grbl, 115200, GrblFlavor.grbl11);
        try {
            GrblSettings settings = heard.await(GrblConnection.Event.Settings.class).settings();
            GrblStatus status = heard.await(GrblConnection.Event.Status.class).status();
            Vec2 area = new Vec2(800, 600);

            // Every move stays between X 10 and 300 and between Y 0 and 200 of the work zero, well
            // inside the travel.
            List<String> fits = List.of("G21", "G90", "G0Z5", "G0X300Y200", "G1Z-1F300", "G1X10", "G0Z5");
            TravelReport ok = TravelCheck.check(fits, status.machinePosition, status.workOffset, settings, null, area, 5000);
            assertEquals(TravelVerdict.OK, ok.verdict());

            // Index 4 is G0X450. With the work zero 400 mm from the X home, the high X side ends
            // at X 400, so this move overruns by 50 mm.
            List<String> tooFar = List.of("G21", "G90", "G0Z5", "G0X300Y200", "G0X450", "G0X0Y0");
            TravelReport blocked = TravelCheck.check(tooFar, status.machinePosition, status.workOffset, settings, null, area, 5000);
            TravelVerdict.Blocked b = assertInstanceOf(TravelVerdict.Blocked.class, blocked.verdict());
            TravelOverrun overrun = b.overruns().getFirst();
            assertEquals(TravelAxis.x, overrun.axis());
            assertTrue(overrun.high());
            assertEquals(50, overrun.distance(), 1e-6);
            assertEquals(4, overrun.line());
        } finally {
            connection.disconnect();
        }
    }
}
