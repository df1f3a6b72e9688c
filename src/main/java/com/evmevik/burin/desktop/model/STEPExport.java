package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.BurinException;
import com.evmevik.burin.core.export.CutList;
import com.evmevik.burin.core.step.ConversionReport;
import com.evmevik.burin.core.step.STEPDesignExporter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

/** The model's STEP export. It saves the design as a three-dimensional part: the model's toolpaths
 *  are assembled into a {@link CutList}, sent to Burin Cloud through a {@link STEPDesignExporter},
 *  and the STEP file that comes back is written to a {@code .step}. The state fields
 *  ({@code stepExporterOverride}, {@code stepExportTask}, {@code stepExportBusy}) live on
 *  {@link AppModel}. */
public final class STEPExport {
  public static final String stepExportTip = "Or export 3MF or OBJ instead.";

  private STEPExport() {}

  public static final Dialogs.FileType stepType = new Dialogs.FileType("STEP file", List.of("step", "stp"));

  /** The cut list a STEP save converts, built fresh from the project and the current results on
   *  every call. The same list feeds the cloud converter and the completion summary. */
  public static CutList stepCutList(AppModel m, CutList.Parts parts) {
    return CutList.build(m.project(), m.results, parts);
  }

  /** A user-facing reason the STEP export can't run, or {@code null} when it can. */
  public static String stepExportUnavailableReason(AppModel m) {
    // An installed override stands in for the cloud, so the sign-in and reachability checks are
    // skipped.
    if (m.stepExporterOverride != null) return null; // With an override installed no account is needed.
    return m.cloudUnavailableReason("Sign in to save as STEP");
  }

  /** Opens the model-export sheet with STEP chosen as its format. */
  public static void showSTEPExport(AppModel m) {
    m.defaults.set("exportModel.format", ModelExport.Format.step.rawValue);
    m.showModelExport = true;
    m.changed();
  }

  /** Starts the STEP conversion after the export sheet's Save is clicked; a no-op while one is
   *  already running. */
  public static void startSTEPExport(AppModel m, CutList.Parts parts) {
    // A second Save while converting is ignored; the running task owns m.stepExportBusy.
    if (m.stepExportTask != null) return; // Already converting.
    exportSTEP(m, parts, null);
  }

  /** Stops an in-flight STEP conversion. The worker is interrupted, and the task and progress line
   *  clear here, so the worker's completion (which checks the running task is still its own) does
   *  nothing. */
  public static void stopSTEPExport(AppModel m) {
    var t = m.stepExportTask;
    if (t != null) t.interrupt();
    m.stepExportTask = null;
    m.stepExportBusy = null;
    m.changed();
  }

  /** Converts the model's toolpaths to STEP on Burin Cloud on a background thread and, once the file
   *  is back, opens a save panel to write it. If no exporter is available, or there is nothing to
   *  build, it says so in an alert. When {@code url} is non-null the finished STEP is written straight
   *  there instead of through the save panel. The returned future completes {@code true} once a file
   *  was written and {@code false} otherwise. */
  public static CompletableFuture<Boolean> exportSTEP(AppModel m, CutList.Parts parts, Path url) {
    var done = new CompletableFuture<Boolean>();
    // Without an exporter the STEP export is unavailable. Say so rather than silently doing nothing.
    STEPDesignExporter exporter = m.stepExporter();
    if (exporter == null) {
      String reason = stepExportUnavailableReason(m);
      m.alert = new AlertMessage("Couldn't save as STEP",
          (reason != null ? reason : "Burin Cloud isn't available.") + " "
              + "Or export 3MF or OBJ instead.");
      m.changed();
      done.complete(false);
      return done;
    }
    // Refuse cleanly when there's nothing to build rather than sending an empty part.
    var list = stepCutList(m, parts);
    if (list.cuts.isEmpty()) {
      m.alert = new AlertMessage("Nothing to save as STEP",
          "No enabled, calculated Profile, Pocket, Drill or Area Clearance toolpath to build the part "
              + "from. Or export 3MF or OBJ instead.");
      m.changed();
      done.complete(false);
      return done;
    }
    // The JSON is built on the UI thread before the worker starts, so the worker never reads the
    // model.
    byte[] design = list.json();
    // The suggested name comes from the project's job name, falling back to "part".
    String title = m.project().job.name.isEmpty() ? "part" : m.project().job.name;
    m.stepExportBusy = "Sending the design to Burin Cloud…";
    m.changed();

    // The worker runs off the UI thread so the editor stays responsive. Every result lands back on
    // m.ui, and the task check drops the result of a stopped or superseded conversion.
    final Thread[] self = new Thread[1];
    // The worker gets its own Thread in self[0] before start, so every completion can compare
    // m.stepExportTask against itself; a stop sets the task to null and a newer export replaces
    // it, and either way the stale worker's result is dropped.
    Thread t = new Thread(() -> {
      STEPDesignExporter.Export built;
      try {
        built = exporter.exportSTEP(design, line -> m.ui.execute(() -> {
          if (m.stepExportBusy == null || m.stepExportTask != self[0]) return; // Cancelled or superseded.
          m.stepExportBusy = line;
          m.changed();
        }));
        // An interrupt from stopSTEPExport during the conversion only shows up here; it becomes a
        // CancellationException so the stopped run clears state without an alert.
        if (Thread.currentThread().isInterrupted())
          throw new CancellationException("Save as STEP stopped");
      } catch (CancellationException e) {
        m.ui.execute(() -> {
          // A stop has already nulled the task, so null also counts as this run's own
          // cancellation; a newer export's task is left alone, yet the future always completes
          // false.
          if (m.stepExportTask == self[0] || m.stepExportTask == null) {
            m.stepExportTask = null;
            m.stepExportBusy = null;
            m.changed();
          }
          done.complete(false);
        });
        return;
      } catch (RuntimeException e) {
        String why = e instanceof BurinException be ? be.errorDescription() : AppModel.message(e);
        m.ui.execute(() -> {
          if (m.stepExportTask == self[0]) { // A superseded export shows no alert.
            m.stepExportTask = null;
            m.stepExportBusy = null;
            m.alert = new AlertMessage("Couldn't save as STEP",
                why + "\n\n" + "Or export 3MF or OBJ instead.");
            m.changed();
          }
          done.complete(false);
        });
        return;
      }
      // Back on the UI thread: clear the busy state, then write the file. Drop the result if a
      // newer conversion superseded this one.
      m.ui.execute(() -> {
        // Superseded or stopped: the future still completes so a caller waiting on it is never
        // left hanging.
        if (m.stepExportTask != self[0]) { done.complete(false); return; }
        m.stepExportTask = null;
        m.stepExportBusy = null;
        String summary = stepSummary(built.report(), list);
        // A caller-supplied destination skips the save panel.
        if (url != null) {
          try {
            ModelExport.writeModelFile(built.step(), url);
            m.changed();
            done.complete(true);
          } catch (IOException e) {
            m.alert = new AlertMessage("Couldn't save as STEP", AppModel.message(e));
            m.changed();
            done.complete(false);
          }
          return;
        }
        // Slashes, backslashes and colons in the job name become dashes, so "A/B:1" suggests
        // "A-B-1.step" rather than a path.
        String base = title.replaceAll("[/\\\\:]", "-");
        Path chosen = m.dialogs.save(base + ".step", stepType);
        if (chosen == null) { m.changed(); done.complete(false); return; } // Cancelled the save panel.
        // Make sure the saved name ends in .step or .stp.
        String file = chosen.getFileName().toString();
        String lower = file.toLowerCase(Locale.ROOT);
        // A name with neither extension gets ".step" appended, so "part" becomes "part.step" and
        // "part.STP" stays as it is.
        if (!lower.endsWith(".step") && !lower.endsWith(".stp")) {
          chosen = chosen.resolveSibling(file + ".step");
        }
        try {
          ModelExport.writeModelFile(built.step(), chosen);
        } catch (IOException e) {
          m.alert = new AlertMessage("Couldn't save as STEP", AppModel.message(e));
          m.changed();
          done.complete(false);
          return;
        }
        // The sheet closes only after a successful save; on a write failure it stays open so the
        // user can retry.
        m.showModelExport = false;
        m.alert = new AlertMessage("STEP file saved",
            "Saved " + chosen.getFileName() + ". " + summary);
        m.changed();
        done.complete(true);
      });
    }, "burin-step-export");
    // self[0] must be set before start: the lambda reads it on the worker and UI threads, and an
    // unset slot would equal no running task.
    self[0] = t;
    t.setDaemon(true);
    m.stepExportTask = t;
    t.start();
    return done;
  }

  /** The completion alert's text: solids, faces and cuts converted, plus the report's warning lines
   *  when there are any. */
  public static String stepSummary(ConversionReport r, CutList list) {
    // A report with zero included cuts falls back to the cut list's size, so the summary never
    // says "0 cuts" for a non-empty list.
    int cuts = r.includedCuts() > 0 ? r.includedCuts() : list.cuts.size();
    String s = r.solids() + " solid" + (r.solids() == 1 ? "" : "s") + ", "
        + r.faces() + " faces, "
        + cuts + " cut" + (cuts == 1 ? "" : "s") + ", in millimeters. "
        + "Opens in Fusion 360, SolidWorks, Onshape and FreeCAD.";
    if (!r.warnings().isEmpty()) s += "\n\n" + String.join("\n", r.warnings());
    return s;
  }
}
