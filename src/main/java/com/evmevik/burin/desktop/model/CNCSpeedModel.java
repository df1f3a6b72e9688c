package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.CNCSpeedCheck;
import com.evmevik.burin.core.machine.RouterMachine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Cut speeds checked against the job's CNC router.
 */
public final class CNCSpeedModel {
    private CNCSpeedModel() {}

    /** A cut's speed against the job's router, or null without one. */
    public static CNCSpeedCheck.Check check(AppModel m, ToolpathSpec spec) {
        RouterMachine cnc = JobMachinesModel.jobRouter(m);
        // Null when the job has no router.
        return cnc == null ? null : CNCSpeedCheck.check(spec, cnc);
    }

    /** The output router cuts that run faster than the job's router allows. */
    public static List<CNCSpeedCheck.Item> excesses(AppModel m) {
        RouterMachine cnc = JobMachinesModel.jobRouter(m);
        if (cnc == null) return List.of();
        List<ToolpathSpec> specs = new ArrayList<>();
        for (ToolpathSpec s : m.project().toolpaths) {
            // Only output cuts run on a router are checked.
            if (m.project().isToolpathOutput(s) && m.machine(s) == MachineKind.router) specs.add(s);
        }
        return CNCSpeedCheck.over(specs, cnc);
    }

    /**
     * Set the named cuts' speeds to half the machine's limit, in one undo step.
     */
    public static void halveFeedsToJobCNC(AppModel m, List<UUID> ids) {
        RouterMachine cnc = JobMachinesModel.jobRouter(m);
        if (cnc == null) return;
        // A set for constant-time lookup; duplicate ids act once.
        Set<UUID> wanted = new HashSet<>(ids);
        // Units are read before the mutation so the whole edit uses one setting.
        Units u = m.units();
        m.mutate("Set to half the machine's limit", p -> {
            // Every matching cut changes inside one mutate, so a single undo reverts them all.
            for (ToolpathSpec s : p.toolpaths) if (wanted.contains(s.id)) CNCSpeedCheck.halve(s, cnc, u);
        });
    }

    /** Apply a typed speed to the named cuts, in one undo step. */
    public static void applyFeedsToJobCNC(AppModel m, List<UUID> ids, double typed) {
        RouterMachine cnc = JobMachinesModel.jobRouter(m);
        // Without a router nothing is applied and no undo step is added.
        if (cnc == null) return;
        Set<UUID> wanted = new HashSet<>(ids);
        Units u = m.units();
        m.mutate("Apply speed", p -> {
            for (ToolpathSpec s : p.toolpaths) if (wanted.contains(s.id)) CNCSpeedCheck.apply(s, typed, u, cnc);
        });
    }
}
