package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.BurinException;
import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.cloudfiles.CloudFileKind;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.extensions.ImporterRegistry;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.core.relief.ModelFormat;
import com.evmevik.burin.core.step.STEPFile;
import com.evmevik.burin.core.step.STEPMeshConverter;
import com.evmevik.burin.core.step.STEPOutlines;
import com.evmevik.burin.core.step.STEPVectorImporter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;

/** A STEP file read for import: its bytes, the parsed file and the outlines extracted against a
 *  view. The static methods read a file off the main thread and park it for review, then place its
 *  outlines as vectors and/or convert its solid on Burin Cloud and place it as a 3D model. The
 *  in-flight work is the one {@code stepTask} on {@link AppModel}. */
public final class STEPImport {
  public final UUID id = UUID.randomUUID();
  public final Path url;
  public final byte[] data;
  public final STEPFile file;
  public final STEPOutlines.View view;
  public final STEPOutlines.Result analysis;

  /** Preference key remembering that the STEP conversion notice was accepted. */
  public static final String stepCloudNoticeKey = "step.cloudNoticeAccepted";

  public static final String stepMeshTip = "Or export STL or 3MF from your CAD program and import that as a 3D model.";

  public STEPImport(Path url, byte[] data, STEPFile file, STEPOutlines.View view, STEPOutlines.Result analysis) {
    this.url = url;
    this.data = data;
    this.file = file;
    this.view = view;
    this.analysis = analysis;
  }

  /** The number of distinct face depths found (more than one is a 3D part). */
  public int levels() {
    Set<Double> s = new HashSet<>();
    for (STEPOutlines.Face f : analysis.faces) {
      // Depths are rounded to 1e-4 before counting, so 1.00001 and 1.00002 count as one level.
      s.add(CFormat.rounded(f.depth() * 10000.0) + 0.0); // + 0.0 folds -0.0 into 0.0.
    }
    return s.size();
  }

  /** The number of loops over all faces: each face's outer loop plus its holes. */
  public int loopCount() {
    int n = 0;
    for (STEPOutlines.Face f : analysis.faces) {
      n += 1 + f.holes().size();
    }
    return n;
  }

  public boolean hasPaths() {
    return !analysis.faces.isEmpty() || !analysis.outline.isEmpty();
  }

  /** The outlines that are not already the outer loop of a zero-depth face. */
  public int extraOutlines() {
    int n = 0;
    for (PathCurve o : analysis.outline) {
      boolean same = false;
      for (STEPOutlines.Face f : analysis.faces) {
        // Only faces within 1e-6 of zero depth are matched; an outline equal to a deeper face's
        // loop still counts as extra.
        if (f.depth() < 1e-6 && STEPVectorImporter.sameLoop(f.outer(), o)) {
          same = true;
          break;
        }
      }
      if (!same) n++;
    }
    return n;
  }

  /** Whether {@code url} is a STEP file — {@code .step}/{@code .stp}, matched case-insensitively. */
  public static boolean isSTEP(Path url) {
    String e = ImporterRegistry.pathExtension(url).toLowerCase(Locale.ROOT);
    return e.equals("step") || e.equals("stp");
  }

  /** Whether the STEP conversion notice has been accepted. */
  public static boolean stepCloudNoticeAccepted(AppModel m) { return m.defaults.bool(stepCloudNoticeKey); }

  /** Records the STEP conversion notice's acceptance. */
  public static void setStepCloudNoticeAccepted(AppModel m, boolean v) { m.defaults.set(stepCloudNoticeKey, v); }

  /** A user-facing reason the STEP conversion can't run, or {@code null} when it can. */
  public static String stepCloudUnavailableReason(AppModel m) {
    return m.stepConverterOverride != null ? null : cloudUnavailableReason(m, "Sign in to convert 3D shapes");
  }

  /** The shared not-signed-in / unreachable sentences. {@code signIn} is the leading "Sign in to …"
   *  clause used when no account is signed in; {@code null} when the cloud is usable. */
  public static String cloudUnavailableReason(AppModel m, String signIn) {
    // No account is checked before reachability, so a signed-out user is asked to sign in even
    // when offline.
    if (m.license.user == null) return signIn + " (Account in the toolbar).";
    if (!m.license.reachable()) return "Burin Cloud can't be reached.";
    return null;
  }

  /** Reads and extracts a STEP file off the main thread, then parks the result for the review sheet,
   *  or runs the import straight away when {@code stepHookRun} was set. A read failure shows an
   *  alert. */
  public static void prepareSTEPImport(AppModel m, Path url) {
    m.modelLoading = url.getFileName().toString();
    m.changed();
    // The view is read here on the UI thread and captured, so a later change to m.stepHookView
    // does not affect this read.
    STEPOutlines.View view = m.stepHookView;
    var self = new Thread[1];
    var t = new Thread(() -> {
      STEPImport result = null; String failure = null;
      try {
        byte[] data = Files.readAllBytes(url);
        STEPFile file = STEPFile.parse(data);
        STEPOutlines.Result analysis = STEPOutlines.extract(file, view);
        result = new STEPImport(url, data, file, view, analysis);
      } catch (IOException | RuntimeException e) { failure = AppModel.message(e); }
      var imp = result; var why = failure;
      m.ui.execute(() -> {
        if (m.stepTask != self[0]) { // Stopped or superseded — nothing to park or alert.
          if (m.stepTask == null) { m.modelLoading = null; m.changed(); }
          return;
        }
        m.modelLoading = null;
        if (imp != null) {
          m.cloudFiles.imported(url, CloudFileKind.model);
          if (m.stepHookRun != null) {
            // The choice was already made; import outlines and toolpaths, and convert when asked.
            var cloud = m.stepHookRun; m.stepHookRun = null;
            // Conversion runs only when the hook asked for it and a converter exists; otherwise
            // only outlines and toolpaths import.
            runSTEPImport(m, imp, true, true, cloud && m.stepConverter() != null);
          } else m.stepImport = imp;
        } else m.alert = new AlertMessage("Couldn't read the STEP file", why);
        m.changed();
      });
    }, "burin-step-read");
    self[0] = t;
    t.setDaemon(true);
    // Reading takes the same stepTask slot as conversion, so stopSTEPConversion interrupts either
    // one.
    m.stepTask = t;
    t.start();
  }

  /** Re-analyzes an already parsed file against another view. */
  public static STEPImport reextract(STEPImport imp, STEPOutlines.View view) {
    STEPOutlines.Result analysis = STEPOutlines.extract(imp.file, view);
    return new STEPImport(imp.url, imp.data, imp.file, view, analysis);
  }

  /** Runs the chosen import: the extracted outlines place as vectors, and, when asked and a converter
   *  is available, the file converts on Burin Cloud off the main thread and the resulting STL places
   *  as a 3D model. Conversion failures alert and leave the placed vectors in place. */
  public static void runSTEPImport(AppModel m, STEPImport imp, boolean outlines, boolean toolpaths, boolean model3D) {
    boolean hasOutlines = outlines && imp.hasPaths();
    if (hasOutlines) m.importVectors(List.of(imp.url),
        new STEPVectorImporter(imp.view, toolpaths), imp.data);
    var converter = m.stepConverter();
    if (!model3D || converter == null) return;
    String name = imp.url.getFileName().toString();
    // With outlines placed, the model is centered on the outline extents' center; otherwise it gets
    // a plain fit.
    var sizeMM = imp.analysis.sizeMM;
    // sizeMM halved gives the outline extents' center, e.g. 100 × 40 mm centers at (50, 20); null
    // means no outlines, so the model gets a plain fit.
    final Vec2 center = hasOutlines
        ? new Vec2(sizeMM.x() / 2.0, sizeMM.y() / 2.0) : null;
    m.stepBusy = "Converting " + name + " on Burin Cloud…";
    m.changed();
    var self = new Thread[1];
    var t = new Thread(() -> {
      try {
        var converted = converter.convertSTEP(imp.data, name,
            line -> m.ui.execute(() -> { if (m.stepBusy != null && m.stepTask == self[0]) { m.stepBusy = line; m.changed(); } }));
        // Cancellation is checked after each long step, because a stop only sets the interrupt
        // flag.
        checkCancellation();
        var stl = HeightMap.fromSTL(converted.stl(), imp.view.orientation(), 1000);
        checkCancellation();
        m.ui.execute(() -> {
          if (m.stepTask != self[0]) return; // Stopped or superseded — nothing to place.
          m.stepBusy = null;
          placeSTEPModel(m, stl.map(), name, stl.size(), center, hasOutlines);
          m.changed();
        });
      } catch (CancellationException e) {
        // Clear the progress line unless a newer conversion has taken over.
        m.ui.execute(() -> {
          // A null task means this run was stopped, so clearing the line is still fine; a
          // different task means a newer run owns it.
          if (m.stepTask != self[0] && m.stepTask != null) return;
          m.stepBusy = null; m.changed();
        });
      } catch (RuntimeException e) {
        String why = e instanceof BurinException be ? be.errorDescription() : AppModel.message(e);
        m.ui.execute(() -> {
          if (m.stepTask != self[0]) return; // Cancelled or superseded — never surface its outcome.
          m.stepBusy = null;
          m.alert = new AlertMessage("Couldn't convert the 3D shape",
              why + "\n\n" + (hasOutlines ? "The outlines were imported. " : "")
                  + stepMeshTip);
          m.changed();
        });
      }
    }, "burin-step-convert");
    self[0] = t;
    t.setDaemon(true);
    m.stepTask = t;
    t.start();
  }

  /** Throws when the current worker was interrupted by a stop. */
  static void checkCancellation() {
    if (Thread.currentThread().isInterrupted()) {
      throw new CancellationException("STEP conversion stopped");
    }
  }

  /** Places the converted model: at the file's own size (depth capped to the job thickness) when it
   *  should match the placed outlines, otherwise at the model's suggested size. */
  static void placeSTEPModel(AppModel m, HeightMap map, String name, Vec3 fileSize, Vec2 center,
      boolean matchOutlines) {
    double w;
    double h;
    double d;
    // Width and height are at least 1 and depth is clamped to between 0.1 and the job thickness,
    // e.g. a 50 mm-tall part on 19 mm stock places 19 mm deep.
    if (matchOutlines && fileSize != null) {
      w = Math.max(1.0, fileSize.x());
      h = Math.max(1.0, fileSize.y());
      d = Math.max(0.1, Math.min(fileSize.z(), m.project().job.thickness));
    } else {
      // The empty bytes and the file name as a path just wrap the converted map so the shared size
      // suggestion can be reused.
      var mi = new CarvingImport.ModelImport(Path.of(name), new byte[0], ModelFormat.stl, map, fileSize);
      CarvingImport.Size s = m.suggestedModelSize(mi);
      w = s.width();
      h = s.height();
      d = s.depth();
    }
    CarvingImport.placeModel(m, map, name, w, h, d, center);
  }

  /** Interrupts the running STEP worker and clears the task and progress line, so the worker's
   *  completion (which checks the task is still its own) does nothing. */
  public static void stopSTEPConversion(AppModel m) {
    var t = m.stepTask;
    if (t != null) t.interrupt();
    m.stepTask = null;
    m.stepBusy = null;
    m.changed();
  }
}
