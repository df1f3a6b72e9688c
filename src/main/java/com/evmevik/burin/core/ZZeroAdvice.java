/*
 * Decides whether a job needs a Z-zero warning, built from the project's toolpaths and cleared
 * floors, in a job whose Z origin is the material top. evaluate takes the run order and finds the
 * first toolpath that has an entry in ClearedFloor.floors. It then picks the toolpath with the
 * deepest clearDepth among those that run before it. It keeps that floor, both tools, the first
 * toolpath's id and the job units, and the text methods build the headline, message and help from
 * those fields.
 */
package com.evmevik.burin.core;

import com.evmevik.burin.core.extensions.ToolpathRegistry;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class ZZeroAdvice {

    public final double floor;
    public final Tool clearingTool;
    public final Tool nextTool;
    public final UUID toolpathID;
    public final Units units;

    public ZZeroAdvice(double floor, Tool clearingTool, Tool nextTool,
                       UUID toolpathID, Units units) {
        this.floor = floor;
        this.clearingTool = clearingTool;
        this.nextTool = nextTool;
        this.toolpathID = toolpathID;
        this.units = units;
    }

    public static ZZeroAdvice evaluate(Project project, List<ToolpathSpec> order,
                                       ToolpathRegistry registry) {
        // Only a material-top Z origin gets advice; any other origin returns null.
        if (project.job.zOrigin != ZOrigin.materialTop) {
            return null;
        }
        // A null order falls back to the order that ClearedFloor.runOrder derives from the project
        // and registry.
        var run = order != null ? order : ClearedFloor.runOrder(project, registry);
        var floors = ClearedFloor.floors(run, project);
        ToolpathSpec first = null;
        for (ToolpathSpec s : run) {
            if (floors.containsKey(s.id)) {
                first = s;
                break;
            }
        }
        if (first == null) {
            return null;
        }
        double floor = floors.get(first.id);
        ToolpathSpec clearing = null;
        // Starting at -1 lets any non-negative clearDepth, even 0, be taken. Because the test is
        // strictly greater, a tie keeps the earlier toolpath.
        double deepest = -1;
        for (ToolpathSpec s : run) {
            // Only toolpaths that run before the first floor toolpath can be the clearing tool.
            if (s.id.equals(first.id)) {
                break;
            }
            Double d = ClearedFloor.clearDepth(s, project);
            if (d != null && d > deepest) {
                deepest = d;
                clearing = s;
            }
        }
        // No earlier toolpath reports a clear depth, so no advice is returned.
        if (clearing == null) {
            return null;
        }
        return new ZZeroAdvice(floor, clearing.tool, first.tool,
                first.id, project.job.units);
    }

    public static ZZeroAdvice evaluate(Project project) {
        return evaluate(project, null, ToolpathRegistry.shared);
    }

    public String depthText() {
        // Formats floor with the units' trimmed form and appends their abbreviation; message uses
        // this text three times.
        return units.trimmed(floor) + " " + units.abbreviation();
    }

    public String headline() {
        return "The material top will be gone before the bit change";
    }

    public String message() {
        return "This job clears the whole board " + depthText() + " deep with "
                + "the " + clearingTool.shortName() + ", so the top of the "
                + "material will be gone when you change to the "
                + nextTool.shortName() + ". Set Z zero to the machine bed, "
                + "or touch the next bit off on the cleared floor and set Z "
                + "to -" + depthText() + ", not 0: the floor is "
                + depthText() + " below the original top.";
    }

    public String help() {
        return "Clears with: " + clearingTool.name + "\nThen: "
                + nextTool.name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZZeroAdvice a
                && (a.floor == floor && a.clearingTool.equals(clearingTool)
                && a.nextTool.equals(nextTool)
                && a.toolpathID.equals(toolpathID) && a.units == units);
    }

    @Override
    public int hashCode() {
        return Objects.hash(floor, clearingTool, nextTool, toolpathID, units);
    }
}
