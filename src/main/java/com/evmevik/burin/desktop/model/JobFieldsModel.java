package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.JobField;
import com.evmevik.burin.core.JobFields;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.TextFieldValues;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.export.ToolpathReadiness;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.RouterMachine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class JobFieldsModel {
    private JobFieldsModel() {}

    /** A pending ask-before-running prompt: fields to confirm before a run. */
    public record AskRequest(UUID id, MachineKind machine, List<JobField> fields, Runnable run) {}

    /** A run waiting for its machine's toolpaths to be ready. */
    public record PendingRun(MachineKind machine, Runnable run) {}

    /** Apply field definitions edited in the sheet and refresh the text
     * that shows field values. */
    public static void applyJobFieldEdits(AppModel m, List<JobField> edited) {
        String file = FieldText.fileName(m);
        m.mutate("Edit Fields", p -> {
            p.setJobFields(edited);
            FieldText.applyFields(p, TextFieldValues.of(p, file), m.arrayLayouts);
        });
    }

    /** Apply values entered in a run-time asking sheet by field id, so the
     * edited fields may be a subset without touching the others. Nothing
     * changes when the entered values match the current ones. */
    public static void applyAskedFieldValues(AppModel m, List<JobField> fields) {
        List<JobField> edited = m.project().copyJobFields();
        for (JobField f : fields) {
            for (int i = 0; i < edited.size(); i++) {
                // Matching is by id; fields in the input with no match in the document are
                // ignored.
                if (edited.get(i).id.equals(f.id)) {
                    edited.set(i, f.copy());
                }
            }
        }
        // Skipping the mutate when nothing changed avoids an empty undo step.
        if (edited.equals(m.project().jobFields)) {
            return;
        }
        String file = FieldText.fileName(m);
        m.mutate("Field Values", p -> {
            p.jobFields = edited;
            FieldText.applyFields(p, TextFieldValues.of(p, file), m.arrayLayouts);
        });
    }

    /** Job fields used by the paths of toolpaths that produce output for a
     * machine (any machine when null). Empty when the document defines none. */
    public static List<JobField> jobFieldsUsedByOutput(AppModel m, MachineKind kind) {
        Project p = m.project();
        // Early return skips walking the toolpaths when no field could match.
        if (p.jobFields.isEmpty()) {
            return List.of();
        }
        Set<UUID> ids = new HashSet<>();
        for (ToolpathSpec s : p.toolpaths) {
            if (p.isToolpathOutput(s) && (kind == null || m.machine(s) == kind)) {
                ids.addAll(s.pathIDs);
            }
        }
        return p.jobFieldsUsedByPaths(ids);
    }

    /** When the fields a run is about to use contain any marked ask-before-running,
     * build the prompt they need. Null = start now. */
    public static AskRequest fieldAskRequest(AppModel m, MachineKind kind, Runnable run) {
        List<JobField> asking = new ArrayList<>();
        for (JobField f : jobFieldsUsedByOutput(m, kind)) {
            if (f.askBeforeRunning) {
                asking.add(f.copy());
            }
        }
        // A fresh random id per request means two asks for the same run are never treated as the
        // same.
        return asking.isEmpty() ? null : new AskRequest(UUID.randomUUID(), kind, asking, run);
    }

    /** Ask for asking fields when any are marked, else run directly. */
    public static void askingFields(AppModel m, MachineKind kind, Consumer<AskRequest> ask, Runnable run) {
        AskRequest r = fieldAskRequest(m, kind, run);
        if (r != null) {
            ask.accept(r);
        } else {
            run.run();
        }
    }

    /** Save the entered values and continue the pending run. */
    public static void continueFieldAsk(AppModel m, AskRequest r, List<JobField> fields) {
        applyAskedFieldValues(m, fields);
        runWhenReady(m, r.machine(), r.run());
    }

    /** Run once the machine's toolpaths are ready. Ready → now; otherwise
     * recalculate stale ones and wait, watching state changes to resume
     * when they finish; failed → warn and drop. A newer intent supersedes
     * the pending one. */
    public static void runWhenReady(AppModel m, MachineKind kind, Runnable run) {
        // Stale toolpaths are queued before the readiness check, so the check sees them as
        // computing rather than stale.
        ExportPlanner.recalculateStale(m, kind);
        // Only one pending run exists at a time; a new request replaces the old one and its
        // listener.
        cancelPendingFieldRun(m);
        if (ExportPlanner.toolpathReadiness(m, kind).canRun()) {
            // The run is posted to the UI executor, not called inline, even when ready now.
            m.ui.execute(run);
            return;
        }
        // The waiter is stored so it can be removed later; listeners are matched by this same
        // instance.
        m.pendingFieldRun = new PendingRun(kind, run);
        Runnable waiter = () -> checkPendingFieldRun(m);
        m.fieldRunWaiter = waiter;
        m.addListener(waiter);
        m.changed();
    }

    /** Drop a pending recalc-then-run and stop watching for it. */
    public static void cancelPendingFieldRun(AppModel m) {
        m.pendingFieldRun = null;
        if (m.fieldRunWaiter != null) {
            Runnable w = m.fieldRunWaiter;
            m.fieldRunWaiter = null;
            // Removal is deferred to the UI executor, probably because this may run inside
            // listener dispatch.
            m.ui.execute(() -> m.removeListener(w));
        }
    }

    private static void checkPendingFieldRun(AppModel m) {
        PendingRun pending = m.pendingFieldRun;
        if (pending == null) {
            return;
        }
        ToolpathReadiness r = ExportPlanner.toolpathReadiness(m, pending.machine());
        if (r.canRun()) {
            // Cancel first so a re-entrant check finds nothing pending.
            cancelPendingFieldRun(m);
            // The run is posted after cancelling, so it cannot see or trigger the old pending
            // state.
            m.ui.execute(pending.run());
        } else if (!r.failed.isEmpty() || (r.computing.isEmpty() && r.stale.isEmpty())) {
            cancelPendingFieldRun(m);
            BitAdvice.showToast(m, "The job didn't start: some toolpaths couldn't be recalculated.", "exclamationmark.triangle", null);
        }
    }

    /** Advance the document's job fields by n runs and show any wrap notes. */
    static void advanceJobFields(AppModel m, Project p, int n) {
        showWrapNotes(m, p.advanceJobFields(n));
    }

    /** Advance the job fields after a finished run and show any wrap notes. */
    static void advanceJobFieldsAfterRun(AppModel m, Project p) {
        showWrapNotes(m, p.advanceJobFieldsAfterRun());
    }

    private static void showWrapNotes(AppModel m, List<String> notes) {
        if (notes.isEmpty()) {
            return;
        }
        // The first note becomes the toast title and the rest its detail; a single note has no
        // detail.
        String detail = notes.size() > 1
            ? String.join("\n", notes.subList(1, notes.size()))
            : null;
        BitAdvice.showToast(m, notes.get(0), "arrow.counterclockwise", detail);
    }

    /** True when every other router run for the machine is already done,
     * so finishing this one leaves no run left to do. */
    public static boolean routerRunCompletesJob(AppModel m, String stepID, RouterMachine machine) {
        Set<String> done = m.project().runSheet.done;
        for (ExportPlanner.RouterRun r : ExportPlanner.routerRuns(m, machine, false)) {
            // The step being finished is skipped, and every other step must be in the done set; no
            // runs means true.
            if (!r.stepID().equals(stepID) && !done.contains(r.stepID())) {
                return false;
            }
        }
        return true;
    }

    /** In-use field values for a file's header comments. */
    public static List<String> fieldHeaderComments(AppModel m, ExportFile f) {
        Set<UUID> ids = new HashSet<>();
        for (PostProcessor.Entry e : f.items) {
            ids.addAll(e.spec().pathIDs);
        }
        return JobFields.headerComments(m.project().jobFieldsUsedByPaths(ids),
            m.fieldValues(), ArraysModel.runCopiesByField(m));
    }

    /** In-use job-field values for the run sheet. */
    public static String runSheetFieldSummary(AppModel m) {
        return JobFields.summary(jobFieldsUsedByOutput(m, null), m.fieldValues(), ArraysModel.runCopiesByField(m));
    }
}
