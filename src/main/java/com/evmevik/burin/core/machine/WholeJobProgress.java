/*
 * Turns a run sheet's step list, the set of finished step ids and the step now running into one
 * summary line for the whole job. The summary names the current step's position and title, the
 * seconds left, whether the router bit changes again, and whether a router-to-laser switch is
 * still ahead. The text itself comes from JobTimeText.wholeJob. It returns null for single-step
 * jobs, for finished jobs, and for jobs that have not started.
 */
package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.RunSheetStep;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.laser.MachineKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// Builds the whole-job progress line for a run sheet, or null when there is
// nothing worth showing.
public final class WholeJobProgress {
    private WholeJobProgress() {}

    /**
     * Example: with steps A, B and C, done = {A}, B running and 40 s remaining, pending is [2] and
     * current is 1. The line then says step 2 of 3, with C's seconds plus 40 left.
     */
    public static String line(List<RunSheetStep> steps, Set<String> done, String runningID, Double runningRemaining) {
        if (steps.size() <= 1) return null;
        Integer running = null;
        if (runningID != null) {
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i).id().equals(runningID)) {
                    running = i;
                    break;
                }
            }
        }
        // Pending steps are those not in done and not running, kept in sheet order.
        List<Integer> pending = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            if (!done.contains(steps.get(i).id()) && (running == null || i != running)) pending.add(i);
        }
        Integer current = running != null ? running : (pending.isEmpty() ? null : pending.get(0));
        // No running step and nothing pending means every step is done.
        if (current == null) return null;
        // Nothing running and no step's id in done means the job has not started, so no line is
        // shown.
        if (running == null && pending.size() == steps.size()) return null;

        double left = 0;
        for (int index : pending) left += steps.get(index).seconds();
        // The running step adds its live remaining time when known, else its full estimate.
        if (running != null) left += runningRemaining != null ? runningRemaining : steps.get(running).seconds();

        boolean bitChanges = false;
        for (int index : pending) {
            // Index 0 has no previous step to change from.
            if (index <= 0) continue;
            if (steps.get(index).machine() == MachineKind.router
                    && steps.get(index - 1).machine() == MachineKind.router) {
                Tool before = steps.get(index - 1).tool();
                Tool after = steps.get(index).tool();
                // A bit change counts when a pending router step follows a router step (done,
                // running or pending) whose tool differs by id or by equality.
                if (!before.id.equals(after.id) || !before.equals(after)) {
                    bitChanges = true;
                    break;
                }
            }
        }
        // The first laser step is searched over all steps, not only pending ones.
        int firstLaser = -1;
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i).machine() == MachineKind.laser) {
                firstLaser = i;
                break;
            }
        }
        boolean laserSwitch = false;
        // A switch is reported only while that first laser step is still pending and some router
        // step comes before it. A value of 0 (laser first) or -1 (no laser step) never qualifies.
        if (firstLaser > 0 && pending.contains(firstLaser)) {
            for (int i = 0; i < firstLaser; i++) {
                if (steps.get(i).machine() == MachineKind.router) {
                    laserSwitch = true;
                    break;
                }
            }
        }
        return JobTimeText.wholeJob(current + 1, steps.size(), steps.get(current).title(), left,
                bitChanges, laserSwitch);
    }
}
