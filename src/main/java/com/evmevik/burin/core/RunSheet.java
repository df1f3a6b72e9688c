package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

/// The run sheet model: the user's per-op notes, the steps they add between ops, and
/// the steps they've marked done, all keyed by string ids.
public final class RunSheet {
    /// Op id → note body.
    public Map<String, String> notes = new LinkedHashMap<>();
    /// User-added steps, each placed after an op id or at the start (`null`).
    public List<RunStep> extraSteps = new ArrayList<>();
    /// Keys of completed steps.
    public Set<String> done = new TreeSet<>();

    public RunSheet() {}

    @JsonCreator
    public RunSheet(@JsonProperty("notes") Map<String, String> notes,
            @JsonProperty("extraSteps") List<RunStep> extraSteps, @JsonProperty("done") Set<String> done) {
        // Inputs are copied into fresh collections, so later changes to the caller's map, list or
        // set don't reach this sheet.
        if (notes != null) this.notes.putAll(notes);
        if (extraSteps != null) {
            for (RunStep s : extraSteps) this.extraSteps.add(s.copy());
        }
        if (done != null) this.done.addAll(done);
    }

    /// JSON field values: empty collections are written as null, and `done` is written sorted.
    @JsonGetter("notes") Map<String, String> notesJson() { return notes.isEmpty() ? null : notes; }
    @JsonGetter("extraSteps") List<RunStep> extraStepsJson() { return extraSteps.isEmpty() ? null : extraSteps; }
    /**
     * Copying into a fresh TreeSet makes the written order sorted even if done has been replaced
     * with an unsorted set.
     */
    @JsonGetter("done") List<String> doneJson() { return done.isEmpty() ? null : new ArrayList<>(new TreeSet<>(done)); }

    @JsonIgnore
    public boolean isEmpty() { return notes.isEmpty() && extraSteps.isEmpty() && done.isEmpty(); }

    public String note(String opID) { String n = notes.get(opID); return n != null ? n : ""; }

    /// Sets a note; a null or empty text removes it entirely.
    public void setNote(String text, String opID) {
        if (text == null || text.isEmpty()) notes.remove(opID);
        else notes.put(opID, text);
    }

    /// Where a step sits: after its anchor op if that op is still in the job, else at the start.
    public String placement(RunStep step, List<String> opIDs) {
        return step.afterStepID != null && opIDs.contains(step.afterStepID) ? step.afterStepID : null;
    }

    /// The steps anchored after `opID` (pass `null` for the steps at the start), in insertion order.
    public List<RunStep> extraSteps(String opID, List<String> opIDs) {
        List<RunStep> out = new ArrayList<>();
        for (RunStep s : extraSteps)
            if (Objects.equals(placement(s, opIDs), opID)) out.add(s);
        return out;
    }

    public RunStep addStep(String opID, String title, String text) {
        RunStep step = new RunStep(opID, title, text);
        extraSteps.add(step);
        return step;
    }

    public RunStep addStep(String opID) { return addStep(opID, "", ""); }

    public void removeStep(UUID id) { extraSteps.removeIf(s -> s.id.equals(id)); }

    public void updateStep(UUID id, Consumer<RunStep> change) {
        for (RunStep s : extraSteps) if (s.id.equals(id)) change.accept(s);
    }

    /// Drag-reorder: move `id` out and back in directly before/after `targetID`, so both steps land
    /// in the target's anchor group. Cross-group drops re-anchor the dragged step to the target's
    /// op (and its group). No-ops for an unknown id or a self-drop.
    public void moveStep(UUID id, UUID targetID, boolean after) {
        if (id.equals(targetID)) return;
        int from = -1;
        RunStep target = null;
        for (int i = 0; i < extraSteps.size(); i++) if (extraSteps.get(i).id.equals(id)) from = i;
        for (RunStep s : extraSteps) if (s.id.equals(targetID)) target = s;
        if (from < 0 || target == null) return;
        // Removing first shifts every later index down by one, so the target's index is looked up
        // only after the removal; an index found earlier would be off by one whenever the target
        // sat after the dragged step.
        RunStep moving = extraSteps.remove(from);
        // Taking the target's raw anchor, not its computed placement, means a drop onto an
        // orphaned start step copies that stale anchor, and both stay at the start until the op
        // returns.
        moving.afterStepID = target.afterStepID;
        int to = -1;
        for (int i = 0; i < extraSteps.size(); i++) if (extraSteps.get(i).id.equals(targetID)) to = i;
        if (to < 0) {
            // Target not found; put the step back where it was.
            extraSteps.add(from, moving);
            return;
        }
        extraSteps.add(after ? to + 1 : to, moving);
    }

    /// Move `id` one slot up/down *within its anchor group*. Stops at the group's ends.
    public void nudgeStep(UUID id, boolean up, List<String> opIDs) {
        RunStep step = null;
        for (RunStep s : extraSteps) if (s.id.equals(id)) step = s;
        if (step == null) return;
        // The group is computed from placement, so a step whose anchor op was removed is nudged
        // among the start steps, not among other steps that share the stale anchor.
        List<RunStep> group = extraSteps(placement(step, opIDs), opIDs);
        int i = -1;
        for (int k = 0; k < group.size(); k++) if (group.get(k).id.equals(id)) i = k;
        if (i < 0) return;
        int j = up ? i - 1 : i + 1;
        if (j < 0 || j >= group.size()) return;
        // The neighbour is found by its position within the group, so the step swaps past it even
        // when other groups' steps sit between them in the flat list: moving up lands before the
        // neighbour, moving down lands after it.
        moveStep(id, group.get(j).id, !up);
    }

    public void setDone(String key, boolean isDone) {
        if (isDone) done.add(key); else done.remove(key);
    }

    /// Removes the given keys from the done set.
    public void clearDone(Collection<String> keys) { done.removeAll(keys); }

    /// The comment lines to emit just before op `opID`: the op's note (if the op is in the job),
    /// then any step pinned just after it. With `first`, also the steps placed at the start,
    /// including those whose anchor op is no longer in the job.
    public List<String> headerComments(String opID, boolean first, List<String> opIDs) {
        // The note is printed only when the op is still in opIDs, so notes for removed ops are
        // kept in the map but never emitted.
        List<String> lines = new ArrayList<>(opIDs.contains(opID) ? lines(note(opID)) : List.of());
        for (RunStep step : extraSteps) {
            String at = placement(step, opIDs);
            // With first set, orphaned steps are printed once here, at the start, because their
            // placement is null and they never match a real op id.
            if (Objects.equals(at, opID) || (first && at == null)) lines.addAll(step.lines());
        }
        List<String> out = new ArrayList<>(lines.size());
        for (String l : lines) out.add(comment(l));
        return out;
    }

    /// Wraps one note line as a parenthesized GCode comment: parens and typographic punctuation
    /// are replaced by ASCII lookalikes, decomposed accents recomposed (NFC), and the line is
    /// prefixed with `commentPrefix`.
    public static String comment(String line) {
        // Parentheses become brackets because a ")" inside the text would end the GCode comment
        // early.
        String clean = line.replace("(", "[").replace(")", "]")
                .replace("\u00B0", " deg").replace("\u00D7", "x")
                .replace("\u201C", "\"").replace("\u201D", "\"")
                .replace("\u2018", "'").replace("\u2019", "'");
        // Normalizing after the replacements lets a base letter plus combining accent print as one
        // character; for example "e" followed by U+0301 becomes "é".
        clean = Normalizer.normalize(clean, Normalizer.Form.NFC);
        return commentPrefix + clean + ")";
    }
    public static final String commentPrefix = "( Note: ";

    /// A free-text field split into its printed line items: one per line, stripped, blanks
    /// dropped.
    public static List<String> lines(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        // \R splits on any line break, including \r\n, so Windows text yields no stray \r on a
        // line.
        for (String l : text.split("\\R")) {
            String t = l.strip();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    public RunSheet copy() {
        RunSheet c = new RunSheet();
        c.notes = new LinkedHashMap<>(notes);
        for (RunStep s : extraSteps) c.extraSteps.add(s.copy());
        c.done = new TreeSet<>(done);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        // Notes and done are compared as sorted copies, so insertion order never affects equality;
        // extraSteps order does count.
        return o instanceof RunSheet r
                && new TreeMap<>(notes).equals(new TreeMap<>(r.notes))
                && extraSteps.equals(r.extraSteps)
                && new TreeSet<>(done).equals(new TreeSet<>(r.done));
    }
    @Override
    public int hashCode() { return Objects.hash(new TreeMap<>(notes), extraSteps, new TreeSet<>(done)); }
    @Override
    public String toString() { return "RunSheet(notes: " + notes + ", extraSteps: " + extraSteps + ", done: " + done + ")"; }
}
