/*
 * Restores selected vectors to their pre-smoothing shapes, using originals loaded from the
 * project's stored smoothing data. The project-aware enable check loads that data and passes only
 * when some selected path id has a stored original. run reloads the data and rebuilds each
 * matching path from a copy that takes the stored points, closed flag and curve. It then drops the
 * used entries and returns the trimmed data under the smoothing key. Whether the command shows in
 * the context menu depends only on the automatic smoothing setting and a non-empty selection.
 */
package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.kit.VectorCommand;
import com.evmevik.burin.kit.VectorCommandError;
import com.evmevik.burin.kit.VectorCommandResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Puts smoothed vectors back the way they were drawn, from the originals stored in the project.
 *  Enabled when originals exist for any selected vector; shown in the context menu only when
 *  smoothing is automatic. */
public final class RemoveSmoothingCommand implements VectorCommand {
    public String id() { return "com.burin.vector.unsmooth"; }
    public String title() { return "Remove Smoothing"; }
    @Override public String symbol() { return "scribble"; }
    public String summary() { return "Put smoothed vectors back the way they were drawn."; }

    /**
     * Project-free check: any non-empty selection passes; the overload taking the project narrows
     * this to paths with stored originals.
     */
    @Override public boolean isEnabled(List<VectorPath> selection) {
        return !selection.isEmpty();
    }

    @Override public boolean isEnabled(List<VectorPath> selection, Project project) {
        SmoothingOriginals originals = SmoothingOriginals.load(project);
        for (VectorPath p : selection) if (originals.shapes.containsKey(p.id)) return true;
        return false;
    }

    @Override public boolean showsInContextMenu(List<VectorPath> selection, Project project) {
        return SmoothingSettings.automatic() && !selection.isEmpty();
    }

    @Override public VectorCommandResult run(List<VectorPath> selection, Project project) {
        SmoothingOriginals originals = SmoothingOriginals.load(project);
        List<VectorPath> added = new ArrayList<>();
        Map<UUID, List<UUID>> replacements = new LinkedHashMap<>();
        for (VectorPath p : selection) {
            SmoothingOriginals.Original o = originals.shapes.get(p.id);
            if (o == null) continue;
            VectorPath restored = p.copy();
            restored.setPoints(o.points());
            restored.setClosed(o.closed());
            // A null stored curve leaves the curve copied from the smoothed path in place.
            if (o.curve() != null) restored.setCurve(o.curve());
            added.add(restored);
            // Id-stable: the restored path keeps the smoothed path's id.
            replacements.put(p.id, List.of(p.id));
            // Once the entry is removed, a second run on the same path finds no original and skips
            // it.
            originals.shapes.remove(p.id);
        }
        // Thrown only when no selected path had an original, so a mixed selection restores
        // whatever it can.
        if (added.isEmpty()) throw new VectorCommandError("These vectors haven't been smoothed.");
        Map<String, byte[]> data = new HashMap<>();
        // This is the same key SmoothCommand uses for its originals.
        data.put("com.burin.vector.smoothing", originals.data());
        return new VectorCommandResult(replacements, added, null, data);
    }
}
