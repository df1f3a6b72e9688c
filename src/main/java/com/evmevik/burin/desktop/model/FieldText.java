package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.JobField;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.TextBlock;
import com.evmevik.burin.core.TextFieldValues;
import com.evmevik.burin.core.TextFields;
import com.evmevik.burin.core.TextRelayout;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.barcodes.Barcode;
import com.evmevik.burin.core.barcodes.BarcodeBlock;
import com.evmevik.burin.core.barcodes.BarcodeException;
import com.evmevik.burin.core.barcodes.BarcodeSettings;
import com.evmevik.burin.core.barcodes.BarcodeSymbol;
import com.evmevik.burin.core.curves.PathCurve;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Project template fields: text blocks, barcodes and array copies substitute field
 *  references with the project's field values. This wires that up: recomputing
 *  content when the values change and advancing the text counter after a run. */
public final class FieldText {
    private FieldText() {}

    /** The project file's base name: last path component, extension stripped
     *  ("job-042.svg" → "job-042"). Null for an unsaved project. */
    static String fileName(AppModel m) {
        if (m.fileURL == null) return null;
        String n = m.fileURL.getFileName().toString();
        int dot = n.lastIndexOf('.');
        // When the dot is at index 0, as in ".hidden", the whole name is kept.
        return dot > 0 ? n.substring(0, dot) : n;
    }

    public static TextFieldValues fieldValues(AppModel m, Instant date) {
        return TextFieldValues.of(m.project(), fileName(m), date, ZoneId.systemDefault());
    }

    /** Coalesced refresh: the evaluation runs on the next UI-thread turn, and calls
     *  made before then queue only one refresh. */
    public static void scheduleFieldRefresh(AppModel m) {
        // The flag is set here and cleared only inside the queued task, so repeated calls before
        // that task runs queue nothing more.
        if (m.fieldRefreshQueued || !hasFields(m.project())) return;
        m.fieldRefreshQueued = true;
        m.ui.execute(() -> {
            // The flag is cleared before the refresh, so a change made during the refresh can
            // queue another one.
            m.fieldRefreshQueued = false;
            refreshFields(m, Instant.now());
        });
    }

    /** Recompute text blocks, barcodes and array copies with current field values.
     *  Unchanged content keeps its paths; changed text is relaid out. */
    public static void refreshFields(AppModel m, Instant date) { refreshFields(m, date, false); }

    /** {@code fromClock}: the clock timer's own tick — stale results are then
     *  invalidated without automatic recalculation. */
    public static void refreshFields(AppModel m, Instant date, boolean fromClock) {
        // No fields left: stop the clock.
        if (!hasFields(m.project())) { m.setFieldClockRunning(false); return; }
        // The clock timer runs only while something shows the clock. Each refresh turns it on or
        // off again.
        m.setFieldClockRunning(m.project().showsClock());
        // The work is done on a copy. When nothing changed the live project is left untouched and
        // no replacement happens.
        Project p = m.project().copy();
        if (!applyFields(p, fieldValues(m, date), m.arrayLayouts)) return;
        replaceSilently(m, p, !fromClock);
    }

    /** Clock timer tick: refresh the fields, or stop the timer when nothing in the
     *  project shows the clock. */
    public static void tickFieldClock(AppModel m) {
        if (!m.project().showsClock()) { m.setFieldClockRunning(false); return; }
        refreshFields(m, Instant.now(), true);
    }

    /** After a run: advance the text counter by its step, advance job fields that
     *  have a position, and refresh the fields. Marks the project dirty. */
    public static void advanceTextCounter(AppModel m) {
        boolean counts = m.project().usesTextCounter();
        // Only job fields with a position move.
        boolean moves = false;
        // The whole list is scanned even after a match; only whether any field has a position
        // matters.
        for (JobField f : m.project().usedJobFields()) if (f.kind.hasPosition()) moves = true;
        if (!counts && !moves) return;
        Project p = m.project().copy();
        if (counts) p.setTextCounter(p.textCounter() + p.runCounterStep());
        if (moves) JobFieldsModel.advanceJobFieldsAfterRun(m, p);
        // afterRun is true so the arrays regenerate even when no text changed, because counter or
        // position values may feed only the copies.
        applyFields(p, TextFieldValues.of(p, fileName(m)), m.arrayLayouts, true);
        replaceSilently(m, p, true);
        // Unlike a field refresh, advancing the counter is a real edit, so dirty is set after
        // replaceSilently has restored the old flag.
        m.dirty = true;
        m.changed();
    }

    /** Swap in a recomputed project without changing the dirty flag. The selection
     *  keeps surviving paths plus every path of a group that had a selected member. */
    private static void replaceSilently(AppModel m, Project p, boolean autoRecalc) {
        Project before = m.project();
        boolean wasDirty = m.dirty;
        Set<UUID> groups = new HashSet<>();
        // Groups are gathered before the swap, because regenerated paths may have new ids while
        // keeping their groupID.
        for (VectorPath path : m.selectedPaths()) if (path.groupID != null) groups.add(path.groupID);
        // setProject would change the dirty flag, so the flag is saved and then restored just
        // below.
        m.unlocked(() -> m.setProject(p));
        m.dirty = wasDirty;
        Set<UUID> ids = new HashSet<>();
        for (VectorPath path : m.project().paths) ids.add(path.id);
        Set<UUID> sel = new LinkedHashSet<>();
        for (UUID id : m.selection()) if (ids.contains(id)) sel.add(id);
        for (VectorPath path : m.project().paths)
            if (path.groupID != null && groups.contains(path.groupID)) sel.add(path.id);
        // This uses the project from before the swap to decide which results are stale.
        m.invalidateStaleResults(before, autoRecalc);
        m.setSelection(sel);
    }

    /** Whether anything in the project depends on fields: arrays with job fields or
     *  varying copies, barcodes, or text blocks with field references or rendered
     *  text. */
    public static boolean hasFields(Project p) {
        if (!p.arrays.isEmpty() && (!p.jobFields.isEmpty() || p.arrayCopiesVary())) return true;
        if (p.pluginData.get("burin.barcodes") != null) return true;
        for (TextBlock b : p.textBlocks) if (b.renderedText != null || TextFields.containsFields(b.text, p.jobFields)) return true;
        return false;
    }

    /** Substitute field values into text blocks and barcodes and regenerate arrays.
     *  Returns whether anything changed; blocks with unchanged content keep their
     *  paths and layouts. */
    public static boolean applyFields(Project p, TextFieldValues values, ArrayLayoutCache layouts) { return applyFields(p, values, layouts, false); }

    /** {@code afterRun}: regenerate arrays even when no text block or barcode
     *  changed. */
    public static boolean applyFields(Project p, TextFieldValues values, ArrayLayoutCache layouts, boolean afterRun) {
        boolean changed = false;
        for (int i = 0; i < p.textBlocks.size(); i++) {
            TextBlock previous = p.textBlocks.get(i);
            TextBlock block = previous.copy();
            // renderedText is null when the text has no fields, which marks the block as plain.
            block.renderedText = TextFields.containsFields(block.text, values) ? TextFields.substitute(block.text, values) : null;
            // When the displayed text is unchanged, no relayout is done. Only the record is
            // replaced, and only if other fields differ.
            if (block.displayText().equals(previous.displayText())) {
                if (!block.equals(previous)) { p.textBlocks.set(i, block); changed = true; }
                continue;
            }
            VectorCreation.relayoutText(p, block);
            p.textBlocks.set(i, block);
            changed = true;
        }
        List<BarcodeBlock> barcodes = p.barcodes();
        Set<UUID> groups = new HashSet<>();
        for (VectorPath path : p.paths) if (path.groupID != null) groups.add(path.groupID);
        List<BarcodeBlock> kept = new ArrayList<>();
        // A barcode is kept only while some path still carries its id as a groupID.
        for (BarcodeBlock b : barcodes) if (groups.contains(b.id)) kept.add(b); // drop barcodes whose group is gone
        if (kept.size() != barcodes.size()) { barcodes = kept; changed = true; }
        for (BarcodeBlock b : barcodes) {
            String content = TextFields.substitute(b.settings.content, values);
            // Content equal to the last render means the outlines are current and are left alone.
            if (content.equals(b.renderedContent)) continue;
            List<VectorPath> was, now;
            try {
                was = barcodePaths(b.settings, b.renderedContent, b.center, b.id);
                now = barcodePaths(b.settings, content, b.center, b.id);
            } catch (BarcodeException e) { continue; }
            p.replaceGroupOutlines(b.id, was, now, TextRelayout.Fallback.bounds);
            b.renderedContent = content;
            changed = true;
        }
        if (changed) p.setBarcodes(barcodes);
        // Array copies regenerate when anything above changed, and always after a run.
        if (changed || afterRun) changed |= ArraysModel.regenerateArrays(p, values, layouts);
        return changed;
    }

    /** A barcode's paths: bar/module paths plus — for linear codes with human-readable
     *  text on — the code line beneath, as Helvetica outlines. */
    public static List<VectorPath> barcodePaths(BarcodeSettings s, String content, Vec2 center, UUID group) throws BarcodeException {
        BarcodeSymbol symbol = BarcodeSymbol.encode(s.kind, content, s.ecc);
        List<VectorPath> paths = new ArrayList<>(Barcode.paths(symbol, s, center, group));
        if (s.kind.isLinear() && s.humanReadable) {
            Barcode.Size size = Barcode.size(symbol, s);
            double cap = humanReadableCapHeight(s);
            // The text baseline sits below the bars by half a cap height for the gap plus one cap
            // height for the glyphs.
            Vec2 origin = new Vec2(center.x(), center.y() - size.height() / 2.0 - cap * 0.5 - cap);
            List<PathCurve> loops = TextGeometry.outlines(
                Barcode.humanReadableText(s.kind, content), "Helvetica", false, false, cap, TextAlignment.center, origin);
            paths.addAll(TextGeometry.letterPaths(loops, group));
        }
        return paths;
    }

    /** The code text's cap height: a fifth of the bar height, at least 1. */
    public static double humanReadableCapHeight(BarcodeSettings s) { return Math.max(1, s.barHeight * 0.2); }

    /** Generate a barcode's outlines and insert them at the material's center as a
     *  fresh group plus the block record. Returns an error message, else null. */
    public static String addBarcode(AppModel m, BarcodeSettings settings) {
        String content = TextFields.substitute(settings.content, m.fieldValues());
        UUID g = UUID.randomUUID();
        Rect2 r = m.project().job.materialRect();
        Vec2 center = new Vec2((r.minX() + r.maxX()) / 2, (r.minY() + r.maxY()) / 2);
        List<VectorPath> paths;
        try { paths = barcodePaths(settings, content, center, g); }
        catch (BarcodeException e) { return e.getMessage(); }
        // An empty result adds no group or record, so no empty barcode group can exist.
        if (paths.isEmpty()) return "Nothing to draw.";
        BarcodeSettings stored = settings.copy();
        m.mutate("Add " + settings.kind.label(), p -> {
            for (VectorPath vp : paths) p.paths.add(vp.copy());
            List<BarcodeBlock> all = p.barcodes();
            all.add(new BarcodeBlock(g, stored, content, center));
            p.setBarcodes(all);
        });
        Set<UUID> sel = new LinkedHashSet<>();
        for (VectorPath path : paths) sel.add(path.id);
        m.setSelection(sel);
        return null;
    }

    /** Carries the current text counter and job-field positions over into a restored
     *  project, so undo does not rewind them. Returns whether either differed. */
    static boolean keepTextCounter(Project restored, Project current) {
        byte[] value = current.pluginData.get("burin.textCounter");
        boolean counted = !Arrays.equals(value, restored.pluginData.get("burin.textCounter"));
        // When current has no counter, it is removed from restored too, so the restored project
        // matches instead of keeping an old value.
        if (value == null) restored.pluginData.remove("burin.textCounter");
        else               restored.pluginData.put("burin.textCounter", value);
        boolean moved = restored.keepJobFieldPositions(current);
        return counted || moved;
    }
}
