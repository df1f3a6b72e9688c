/*
 * Checks that the speed limits read from a controller's settings cap a router's feed and plunge.
 * It also checks that a toolpath whose tool goes past those caps is flagged and listed by name,
 * and that halving brings its feed back under the cap.
 */
package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CNCSpeedCheckTest {

    @Test
    void flagsAndCapsSpeedsAboveWhatTheControllerAllows() {
        // The controller's $110-$112 as its $$ reports them: X 3000, Y 2500, Z 600 mm/min.
        GrblSettings settings = new GrblSettings(Map.of(110, "3000.000", 111, "2500.000", 112, "600.000"));
        RouterMachine machine = new RouterMachine("Router").adoptingSpeeds(settings);
        // The feed cap of 2500 is the lower of the X and Y rates, 3000 and 2500, while the plunge
        // cap comes from Z's 600.
        assertEquals(2500.0, machine.maxFeed);
        assertEquals(600.0, machine.maxPlunge);

        ToolpathSpec fast = new ToolpathSpec("Profile", ToolpathKind.profile,
                new Tool("1/4 in end mill", ToolType.endMill, 6.35, 2, 4000, 500), List.of(), 6);
        ToolpathSpec slow = new ToolpathSpec("Pocket", ToolpathKind.pocket,
                new Tool("1/8 in end mill", ToolType.endMill, 3.175, 1, 1200, 300), List.of(), 3);

        // The fast tool's 4000 feed passes the 2500 cap, so its check carries 2500 for feed; its
        // 500 plunge is under 600, so the plunge slot is null. The slow tool's 1200 and 300 are
        // both under the caps, so its check is null and it stays out of the list.
        assertEquals(new CNCSpeedCheck.Check(2500.0, null), CNCSpeedCheck.check(fast, machine));
        assertNull(CNCSpeedCheck.check(slow, machine));
        assertEquals(List.of("Profile"), CNCSpeedCheck.over(List.of(fast, slow), machine).stream()
                .map(CNCSpeedCheck.Item::name).toList());

        // Halving sets the feed to half the limit, rounded to a tidy figure.
        assertTrue(CNCSpeedCheck.halve(fast, machine, Units.millimeters));
        assertEquals(CNCSpeedCheck.recommended(2500, Units.millimeters), fast.tool.feedRate);
        assertNull(CNCSpeedCheck.check(fast, machine));
    }
}
