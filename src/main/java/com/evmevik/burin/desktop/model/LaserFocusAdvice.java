package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.laser.LaserFocus;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.laser.MachineKind;

import java.util.ArrayList;
import java.util.List;

/** Adds a focus warning to a laser toolpath whose relief exceeds the laser's depth of
 *  field. The rule itself is {@link LaserFocus} in core; this only turns it into that warning. */
public final class LaserFocusAdvice {
    private LaserFocusAdvice() {}

    /** Warns when the toolpath has more relief than the selected laser can keep in focus,
     *  adding the warning to the stored result at most once. */
    public static void completeFocusWarning(AppModel app, ToolpathSpec spec, ToolpathResult r) {
        // Only laser toolpaths are checked; other machine kinds get no focus warning.
        if (app.machine(spec) != MachineKind.laser) return;
        LaserMachine laser = app.selectedLaser();
        if (laser == null) return;
        double relief = LaserFocus.reliefRange(r.moves);
        if (!LaserFocus.outOfFocus(relief, laser.focusDepth, laser.hasZAxis)) return;
        // Changes only a result that is already stored; one not yet in results is left alone.
        ToolpathResult stored = app.results.get(spec.id);
        if (stored == null) return;
        // Any focus warning already present stops a second one, so running this again adds no
        // duplicate.
        for (String w : stored.warnings) if (LaserFocus.isFocusWarning(w)) return;
        List<String> warnings = new ArrayList<>(stored.warnings);
        warnings.add(LaserFocus.warning(relief, laser.focusDepth, app.project().job.units));
        // A new result is stored instead of changing the warning list of the existing one.
        app.results.put(spec.id, new ToolpathResult(stored.specID, stored.tool, stored.moves, warnings));
    }
}
