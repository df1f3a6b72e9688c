package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.ArrayLayoutKind;
import com.evmevik.burin.core.ArrayRenderer;
import com.evmevik.burin.core.ArraySettings;
import com.evmevik.burin.core.JobField;
import com.evmevik.burin.core.JobFields;
import com.evmevik.burin.core.PathArray;
import com.evmevik.burin.core.PlacedImage;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.ProjectArrays;
import com.evmevik.burin.core.TextBlock;
import com.evmevik.burin.core.TextFieldValues;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.barcodes.BarcodeBlock;
import com.evmevik.burin.core.barcodes.BarcodeException;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.relief.PlacedModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ArraysModel {
    private ArraysModel() {}

    /** Defaults key for the array editor's last-used settings. */
    public static final String lastSettingsKey = "array.lastSettings";

    /**
     * An array editor session: the array being built or edited, its source shapes and the live
     * settings. The preview is built on a copy of the project; committing applies the settings.
     */
    public static final class Draft {
        public final UUID arrayID;
        public final boolean isNew;
        public final Set<UUID> sourceIDs;
        public ArraySettings settings;
        public final String skippedNote;

        /**
         * Source ids and settings are copied so edits to the draft never reach the caller's set or
         * the project's array settings.
         */
        public Draft(UUID arrayID, boolean isNew, Set<UUID> sourceIDs, ArraySettings settings, String skippedNote) {
            this.arrayID = arrayID;
            this.isNew = isNew;
            this.sourceIDs = new LinkedHashSet<>(sourceIDs);
            this.settings = settings.copy();
            this.skippedNote = skippedNote;
        }

        /**
         * A per-session id, distinct from arrayID, so two drafts of the same array can be told
         * apart.
         */
        public final UUID id = UUID.randomUUID();
    }

    /** The copy counts of an array, with its run split and short-run note. */
    public record Summary(int layout, int made, ArrayLayoutKind kind, String split, String shortRun) {
        /** The copy count as one line. */
        public String headline() {
            // One made copy means only the original is placed.
            if (made <= 1) return "Only the original fits.";
            String s = made + (kind == ArrayLayoutKind.fill ? " copies fit" : " copies");
            // For example made 12 and layout 20 reads "12 copies fit (the layout holds 20)" for a
            // fill layout.
            return made < layout ? s + " (the layout holds " + layout + ")" : s;
        }
    }

    /** A live preview frame: the preview-only shapes, plus every shape they hide. */
    public record Preview(List<VectorPath> paths, Set<UUID> hidden) {}

    /** An array delete awaiting confirmation: the selection and label to delete with. */
    public record PendingDelete(Set<UUID> selection, String label, int copies) {}

    /**
     * Regenerates the copies of every array in the project with the given field values. Returns true
     * if any array changed. No-op for a file with no arrays.
     */
    public static boolean regenerateArrays(Project p, TextFieldValues values, ArrayLayoutCache layouts) {
        // Returns before fitting the cache, so files without arrays leave its limit alone.
        if (p.arrays.isEmpty()) return false;
        // Size the layout cache for the project's varying copy layouts.
        layouts.fit(p.arrayVaryingCopyLayouts());
        return p.regenerateArrays(values, arrayRenderer(p, layouts));
    }

    /**
     * The per-group renderer: lays out a text block or barcode with the given content, returning null
     * when it can't be laid out.
     */
    public static ArrayRenderer arrayRenderer(Project p, ArrayLayoutCache layouts) {
        // Blocks and curves are captured when the renderer is built; later edits to the project
        // aren't seen by it.
        List<TextBlock> blocks = new ArrayList<>(p.textBlocks);
        List<BarcodeBlock> codes = p.barcodes();
        // The curve each curved text block follows, copied once.
        Map<UUID, VectorPath> curves = new HashMap<>();
        for (TextBlock b : blocks) {
            // Shared curve ids are copied only once.
            if (b.curveID == null || curves.containsKey(b.curveID)) continue;
            for (VectorPath x : p.paths) {
                if (x.id.equals(b.curveID)) { curves.put(b.curveID, x.copy()); break; }
            }
        }
        return (group, content) -> {
            TextBlock found = null;
            // Text blocks are searched before barcodes, so a text block wins if both share the
            // group id.
            for (TextBlock b : blocks) if (b.id.equals(group)) { found = b; break; }
            if (found != null) {
                // Works on a copy so setting renderedText never touches the project's block.
                TextBlock b = found.copy();
                // renderedText stays null when the content equals the block's own text, so that
                // block hashes like the unfilled one and shares its cache entry.
                b.renderedText = content.equals(b.text) ? null : content;
                boolean onCurve = b.curveID != null || b.curvePoints != null;
                // Only text not on a curve is cached (the curve is not part of the key).
                if (!onCurve) {
                    List<VectorPath> cached = layouts.get(b);
                    if (cached != null) return cached;
                }
                List<PathCurve> loops = VectorCreation.layout(b, b.curveID != null ? curves.get(b.curveID) : null);
                if (loops == null) return null;
                // Unmodifiable because the same list is handed out to every later cache hit.
                List<VectorPath> paths = Collections.unmodifiableList(TextGeometry.letterPaths(loops, group));
                if (!onCurve) layouts.put(b, paths);
                return paths;
            }
            for (BarcodeBlock code : codes) {
                if (!code.id.equals(group)) continue;
                try {
                    return FieldText.barcodePaths(code.settings, content, code.center, group);
                } catch (BarcodeException e) {
                    // Content that can't be encoded yields null, the same as a group that can't be
                    // laid out.
                    return null;
                }
            }
            return null;
        };
    }

    /** Ids of the frames of placed images and 3D models. */
    private static Set<UUID> frames(Project p) {
        Set<UUID> f = new HashSet<>();
        for (PlacedImage i : p.images) f.add(i.frameID);
        for (PlacedModel m : p.models) f.add(m.frameID);
        return f;
    }

    /** True when any selected shape other than an image or model frame could become an array. */
    public static boolean canArraySelection(AppModel m) {
        // An empty selection can never be arrayed.
        if (m.selection().isEmpty()) return false;
        Set<UUID> f = frames(m.project());
        for (UUID id : m.selection()) if (!f.contains(id)) return true;
        return false;
    }

    /** The array containing the selection, or null. */
    public static PathArray selectedArray(AppModel m) {
        if (m.selection().isEmpty() || m.project().arrays.isEmpty()) return null;
        return m.project().arrayContaining(m.selection());
    }

    public static void beginArray(AppModel m) {
        // An existing array is edited; otherwise a new one is started from the selection.
        PathArray a = selectedArray(m);
        if (a != null) {
            Set<UUID> src = new LinkedHashSet<>();
            for (VectorPath v : m.project().arraySourcePaths(a)) src.add(v.id);
            // Editing starts from the array's current source paths and settings, not the last-used
            // ones.
            m.arrayDraft = new Draft(a.id, false, src, a.settings, null);
            m.changed();
            return;
        }
        if (!canArraySelection(m)) return;
        Set<UUID> f = frames(m.project());
        boolean skipped = false;
        Set<UUID> src = new LinkedHashSet<>();
        for (UUID id : m.selection()) {
            if (f.contains(id)) { skipped = true; continue; }
            src.add(id);
        }
        ArraySettings s = lastArraySettings(m);
        // A circle from saved settings restarts at angle 0 rather than reusing the old start.
        if (s.layout == ArrayLayoutKind.circle) s.startAngle = 0;
        m.arrayDraft = new Draft(UUID.randomUUID(), true, src, s,
                skipped ? "Pictures and 3D models aren't arrayed yet, so they're left out." : null);
        m.changed();
    }

    /** The last array's settings, or defaults when none were saved. */
    public static ArraySettings lastArraySettings(AppModel m) {
        ArraySettings s = m.defaults.json(lastSettingsKey, ArraySettings.class);
        return s != null ? s : new ArraySettings();
    }

    /** A copy of the project with the draft's array added or its settings applied; null when a new
     *  array can't be added. */
    public static Project previewProject(AppModel m, Draft d) {
        // Built on a copy so a preview never changes the real project or its undo history.
        Project p = m.project().copy();
        TextFieldValues values = TextFieldValues.of(p, FieldText.fileName(m));
        ArrayRenderer render = arrayRenderer(p, m.arrayLayouts);
        if (d.isNew) {
            // A new array that can't be added gives no preview project at all.
            if (p.addArray(d.sourceIDs, d.settings, d.arrayID, values, render) == null) return null;
        } else {
            p.setArraySettings(d.arrayID, d.settings, values, render);
        }
        return p;
    }

    private static PathArray find(Project p, UUID id) {
        for (PathArray a : p.arrays) if (a.id.equals(id)) return a;
        return null;
    }

    /** Show a preview frame for the draft, or clear it when the draft is null. */
    public static void previewArray(AppModel m, Draft d) {
        previewArray(m, d, d != null ? previewProject(m, d) : null);
    }

    /** Show the copies from an already built preview project, plus any changed source shapes, hiding
     *  the shapes of the project they stand in for. */
    public static void previewArray(AppModel m, Draft d, Project p) {
        // A null draft, null project or missing array clears the preview.
        PathArray a = p != null && d != null ? find(p, d.arrayID) : null;
        if (a == null) { m.arrayPreview = null; m.changed(); return; }
        Set<UUID> groups = new HashSet<>(a.copyGroupIDs());
        List<VectorPath> shown = new ArrayList<>();
        for (VectorPath v : p.paths) if (v.groupID != null && groups.contains(v.groupID)) shown.add(v);
        Map<UUID, VectorPath> real = new HashMap<>();
        // putIfAbsent keeps the first path for an id if ids repeat.
        for (VectorPath v : m.project().paths) real.putIfAbsent(v.id, v);
        // Source shapes the preview changed are shown too, so edits to them are visible before
        // commit.
        for (VectorPath v : p.arraySourcePaths(a)) if (!v.equals(real.get(v.id))) shown.add(v);
        Set<UUID> hidden = new HashSet<>();
        PathArray old = find(m.project(), d.arrayID);
        if (old != null) {
            Set<UUID> oldGroups = new HashSet<>(old.copyGroupIDs());
            // The real copies of an edited array are hidden so the preview copies don't draw over
            // them.
            for (VectorPath v : m.project().paths) if (v.groupID != null && oldGroups.contains(v.groupID)) hidden.add(v.id);
        }
        // Every shown shape's own id is hidden too, so the real version of a changed source isn't
        // drawn under it.
        for (VectorPath v : shown) hidden.add(v.id);
        m.arrayPreview = new Preview(shown, hidden);
        m.changed();
    }

    /** The summary of the draft's array in a fresh preview project. */
    public static Summary summary(AppModel m, Draft d) {
        return summary(previewProject(m, d), d);
    }

    public static Summary summary(Project p, Draft d) {
        // Null when the preview couldn't be built or the array isn't in it.
        PathArray a = p != null ? find(p, d.arrayID) : null;
        if (a == null) return null;
        ProjectArrays.Copies c = p.arrayCopies(a);
        ProjectArrays.ValuesLeft left = p.arrayValuesLeft(a);
        String split = left != null ? JobFields.runSplit(left.field(), c.layout()) : null;
        String shortRun = left != null ? JobFields.shortRunNote(left.field(), left.left(), c.layout()) : null;
        return new Summary(c.layout(), c.made(), d.settings.layout, split, shortRun);
    }

    public static void commitArray(AppModel m, Draft d) {
        m.arrayPreview = null;
        // Saved before the mutation so the next new array starts from these settings.
        m.defaults.setJSON(lastSettingsKey, d.settings);
        String file = FieldText.fileName(m);
        // The settings are copied so later changes to the draft can't alter what the undoable edit
        // applies.
        ArraySettings s = d.settings.copy();
        m.mutate(d.isNew ? "Array" : "Edit Array", p -> {
            // Values and renderer are rebuilt from the mutated project rather than the pre-edit
            // one.
            TextFieldValues values = TextFieldValues.of(p, file);
            ArrayRenderer render = arrayRenderer(p, m.arrayLayouts);
            if (d.isNew) p.addArray(d.sourceIDs, s, d.arrayID, values, render);
            else p.setArraySettings(d.arrayID, s, values, render);
        });
        // Select the array's source shapes.
        PathArray a = find(m.project(), d.arrayID);
        if (a != null) {
            Set<UUID> sel = new LinkedHashSet<>();
            for (VectorPath v : m.project().arraySourcePaths(a)) sel.add(v.id);
            m.setSelection(sel);
        }
        m.changed();
    }

    public static void cancelArray(AppModel m) {
        m.arrayPreview = null;
        m.changed();
    }

    /**
     * Break Apart: undoably breaks the selected array apart. No-op when the selection isn't an array.
     */
    public static void breakApartSelectedArray(AppModel m) {
        PathArray a = selectedArray(m);
        if (a == null) return;
        m.mutate("Break Apart", p -> p.breakApartArray(a.id));
    }

    /** The short-run notes of every array with job field values left. */
    public static List<String> shortRunNotes(AppModel m) {
        List<String> out = new ArrayList<>();
        Project p = m.project();
        for (PathArray a : p.arrays) {
            ProjectArrays.ValuesLeft left = p.arrayValuesLeft(a);
            if (left == null) continue;
            // Each note uses that array's own layout count.
            String note = JobFields.shortRunNote(left.field(), left.left(), p.arrayCopies(a).layout());
            if (note != null) out.add(note);
        }
        return out;
    }

    /** The run copy count of each job field, by field id. */
    public static Map<UUID, Integer> runCopiesByField(AppModel m) {
        Map<UUID, Integer> out = new HashMap<>();
        for (JobField f : m.project().jobFields) out.put(f.id, m.project().runCopies(f));
        return out;
    }

    /** The inspector's line for an array: its copy count and layout. */
    public static String inspectorLine(PathArray a) {
        int n = a.copyCount;
        // For example a count of 1 gives "1 copy · " followed by the layout label.
        return n + (n == 1 ? " copy · " : " copies · ") + a.settings.layout.label();
    }

    /** True when the selection holds whole arrays and a delete confirmation is now showing. */
    static boolean confirmingArrayDelete(AppModel m, Set<UUID> sel, String label) {
        List<PathArray> arrays = m.project().arraysWholly(sel);
        if (arrays.isEmpty()) return false;
        int copies = 0;
        for (PathArray a : arrays) copies += a.copyCount;
        // The selection is copied so later selection changes don't alter what gets deleted.
        PendingDelete d = new PendingDelete(new LinkedHashSet<>(sel), label, copies);
        m.pendingArrayDelete = d;
        m.dialogs.confirm("Delete the array?",
                "The original and its " + copies + (copies == 1 ? " copy are" : " copies are") + " deleted.",
                List.of(new Dialogs.Button("Cancel", Dialogs.Button.Role.cancel, () -> {
                    m.pendingArrayDelete = null;
                    m.changed();
                }, true),
                new Dialogs.Button("Delete", Dialogs.Button.Role.destructive,
                        () -> ArraysModel.deleteConfirmedArray(m, d))));
        return true;
    }

    /**
     * Restores the selection held when confirming, since it may have changed while the dialog was
     * open.
     */
    public static void deleteConfirmedArray(AppModel m, PendingDelete d) {
        m.pendingArrayDelete = null;
        m.setSelection(d.selection());
        m.deleteSelection(d.label(), true);
    }
}
