/*
 * Shows a window-modal dialog for exporting a 3D model, where the user picks the format, the
 * content kind and the detail. The whole body is rebuilt from model state whenever anything
 * changes. Format and detail are stored in model.defaults, while the chosen kind lives only in
 * this instance. Model and license listeners call scheduleRebuild, which merges a burst of changes
 * into one later rebuild; hiding the stage removes those listeners and clears showModelExport. For
 * STEP, the rows below the format selector come from STEPExportSection instead.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.ModelExport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Chooses what to export as 3D (the finished piece or the placed models), in what format, and how
 * fine. STEP export is handled by its own section.
 */
public final class ModelExportDialog {
  private final AppModel model;
  private final Stage stage = new Stage();
  private final VBox body = new VBox(14);
  /**
   * Starts from defaultModelExportKind() and is changed only by the kind radio buttons; unlike
   * format and detail, it is not written to the defaults.
   */
  private ModelExport.Kind kind;
  /** Set while a rebuild is queued, so a burst of changes rebuilds once; see scheduleRebuild. */
  private boolean queued;

  /** STEP controls live in their own helper. */
  private final STEPExportSection stepSection;

  public static void show(Window owner, AppModel model) {
    // The constructor has already registered the listeners and built the first content, so
    // showAndWait only blocks until the stage closes.
    var d = new ModelExportDialog(owner, model);
    d.stage.showAndWait();
  }

  private ModelExportDialog(Window owner, AppModel model) {
    this.model = model;
    if (owner != null) stage.initOwner(owner);
    stage.initModality(Modality.WINDOW_MODAL);
    stage.setTitle("Export 3D Model");
    body.setPadding(new Insets(20));
    body.setPrefWidth(460);
    // The content scrolls instead of the window growing with it.
    var scroll = new ScrollPane(body);
    scroll.setFitToWidth(true);
    // The body is fitted to the viewport width, so it never needs to scroll sideways.
    scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    // Keep the viewport behind the body white.
    scroll.setStyle("-fx-background: white; -fx-background-color: white;");
    var scene = new Scene(scroll, 480, 560);
    // A new window does not inherit the owner's stylesheets.
    if (owner != null && owner.getScene() != null) {
      // This copies the owner's stylesheet list at open time; later changes to the owner's list
      // are not followed.
      scene.getStylesheets().setAll(owner.getScene().getStylesheets());
    }
    stage.setScene(scene);

    kind = model.defaultModelExportKind();
    stepSection = new STEPExportSection(model);
    // Rebuild whenever the model or the license state changes.
    Runnable listener = this::scheduleRebuild;
    model.addListener(listener);
    model.license.addListener(listener);
    stage.setOnHidden(e -> {
      // Removed on hide, whatever closed the window, so a closed dialog gets no further callbacks
      // from the model.
      model.removeListener(listener);
      model.license.removeListener(listener);
      // Closing with the title bar rather than Cancel is the same dismissal.
      model.showModelExport = false;
    });
    // Called directly rather than scheduled, so the content exists before the stage is first
    // shown.
    rebuild();
  }

  /** The format is remembered in the defaults. */
  public static ModelExport.Format format(AppModel m) {
    var f = ModelExport.Format.fromRawValue(m.defaults.string("exportModel.format"));
    // When fromRawValue yields null for the stored string, the format falls back to 3MF.
    return f == null ? ModelExport.Format.threeMF : f;
  }

  public static ModelExport.Detail detail(AppModel m) {
    var d = ModelExport.Detail.fromRawValue(m.defaults.string("exportModel.detail"));
    // When no stored detail is recognised, it falls back to the best detail.
    return d == null ? ModelExport.Detail.best : d;
  }

  /** Queues one rebuild on the FX thread for any number of changes before it runs. */
  private void scheduleRebuild() {
    if (queued) return;
    queued = true;
    Platform.runLater(() -> {
      // Cleared before rebuilding, so a change made during the rebuild can queue another one. For
      // example, three listener calls before this runs still produce a single rebuild.
      queued = false;
      // Skip the rebuild once the dialog has closed.
      if (stage.isShowing()) rebuild();
    });
  }

  private static <T> HBox segmented(java.util.List<T> choices, T current, java.util.function.Function<T, String> label, java.util.function.Consumer<T> pick) {
    var group = new ToggleGroup();
    var box = new HBox();
    box.getStyleClass().add("segmented");
    for (var c : choices) {
      var b = new ToggleButton(label.apply(c));
      b.setToggleGroup(group);
      b.setSelected(c.equals(current));
      // Pressing the selected button again keeps it selected.
      b.setOnAction(e -> {
        // A ToggleGroup deselects a selected button when it is pressed again. In that case the
        // button is selected again without calling pick, so nothing is rebuilt.
        if (b.isSelected()) pick.accept(c);
        else b.setSelected(true);
      });
      javafx.scene.layout.HBox.setHgrow(b, javafx.scene.layout.Priority.ALWAYS);
      // Together with ALWAYS hgrow, this lets the segments share the row's width instead of
      // keeping their text widths.
      b.setMaxWidth(Double.MAX_VALUE);
      box.getChildren().add(b);
    }
    return box;
  }

  private void rebuild() {
    var rows = new ArrayList<javafx.scene.Node>();
    var format = format(model);
    var detail = detail(model);
    var hasPiece = model.hasCalculatedToolpaths();
    var models = ModelExport.modelsForExport(model, null);
    var missing = ModelExport.uncalculatedRouterToolpaths(model);
    // A piece needs calculated toolpaths and a model export needs at least one model. If the
    // selected kind becomes impossible, its radio button stays selected but disabled, and Export
    // is disabled.
    var canExport = kind == ModelExport.Kind.piece && hasPiece
        || kind == ModelExport.Kind.model && !models.isEmpty();

    var title = new Label(format == ModelExport.Format.step ? "Save as STEP" : "Export 3D Model");
    title.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");
    rows.add(title);
    stage.setTitle(title.getText());

    // Disabled while a STEP export is running.
    var formats = segmented(
        java.util.List.of(ModelExport.Format.values()), format, ModelExport.Format::label, f -> {
          model.defaults.set("exportModel.format", f.rawValue);
          scheduleRebuild();
        });
    // stepExportBusy is non-null while a STEP export is running.
    formats.setDisable(model.stepExportBusy != null);
    rows.add(UI.groupRow("Format", formats));

    if (format == ModelExport.Format.step) {
      // The early return skips every non-STEP row, so the close check also has to be repeated
      // here.
      rows.addAll(stepSection.rows(stage::close, this::scheduleRebuild));
      body.getChildren().setAll(rows);
      if (!model.showModelExport && stage.isShowing()) stage.close();
      return;
    }

    var content = new ArrayList<javafx.scene.Node>();
    var kinds = new ToggleGroup();
    for (var k : ModelExport.Kind.values()) {
      var r = new RadioButton(k.label());
      r.setToggleGroup(kinds);
      r.setSelected(k == kind);
      var possible = k == ModelExport.Kind.piece ? hasPiece : !models.isEmpty();
      // A kind with nothing to export cannot be chosen; the captions below say why.
      r.setDisable(!possible);
      r.setOnAction(e -> {
        kind = k;
        scheduleRebuild();
      });
      content.add(r);
    }
    // Say why a kind is disabled.
    if (!hasPiece)
      content.add(UI.caption(
          missing.isEmpty()
              ? "Finished piece: no router toolpath to show yet; add one and calculate it."
              : "Finished piece: nothing is calculated yet."));
    if (models.isEmpty())
      content.add(UI.caption("3D model only: no 3D model is placed (File ▸ Import 3D Model…)."));
    else if (kind == ModelExport.Kind.model) {
      // This only changes the caption's wording; it is true when any placed model's frameID is in
      // the selection.
      var anySelected = false;
      for (var p : model.project().models) {
        if (model.selection().contains(p.frameID)) anySelected = true;
      }
      content.add(
          UI.caption(
              models.size() == 1
                  ? "One model" + (anySelected ? " (the selected one)" : "") + ": " + models.get(0).name + "."
                  : models.size() + " models" + (anySelected ? " (the selected ones)" : "") + ", one object each."));
    }
    rows.add(UI.group("Content", content.toArray(javafx.scene.Node[]::new)));
    rows.add(UI.groupRow(
        "Detail",
        segmented(java.util.List.of(ModelExport.Detail.values()), detail, ModelExport.Detail::label, d -> {
          model.defaults.set("exportModel.detail", d.rawValue);
          scheduleRebuild();
        })));

    if (canExport) {
      // The estimate is computed only when exporting is possible, since otherwise there may be
      // nothing to measure.
      var e = ModelExport.estimate(model, kind, detail);
      // 3MF files are zipped.
      var bytes = format == ModelExport.Format.threeMF ? e.zippedBytes() : e.modelBytes() * 0.6;
      var est = new Label("About " + String.format(Locale.US, "%,d", e.triangles()) + " triangles, ~"
              + CFormat.fixed(Math.max(1, bytes / (1024.0 * 1024.0)), 0) + " MB.");
      est.getStyleClass().add("callout");
      rows.add(est);
    }

    if (!missing.isEmpty()) {
      var names = new ArrayList<String>();
      for (var s : missing) names.add(s.name);
      var l = new Label("⚠  Not calculated yet: " + String.join(", ", names));
      l.setStyle("-fx-text-fill: #c93400;");
      l.setWrapText(true);
      var gap = new Region();
      HBox.setHgrow(gap, javafx.scene.layout.Priority.ALWAYS);
      var calc = UI.button("Calculate", model::computeAllStale);
      var row = new HBox(8, l, gap, calc);
      row.setAlignment(Pos.CENTER_LEFT);
      rows.add(row);
    }

    rows.add(UI.caption(
        kind == ModelExport.Kind.piece
            ? "The material after every visible, calculated router toolpath, with the walls of through-cuts; laser toolpaths don't change the shape. XY stay in design millimeters; the bottom sits at Z = 0."
            : "Each model as a closed solid: its relief on top, a flat back, placed where its frame is, bottom at Z = 0."));
    rows.add(UI.caption(
        format == ModelExport.Format.threeMF
            ? "3MF opens in PrusaSlicer, Bambu Studio, Cura and Windows 3D Viewer."
            : "OBJ files are written in millimeters. Opens in Blender and most CAD programs."));

    var buttons = new HBox(8);
    buttons.setAlignment(Pos.CENTER_LEFT);
    // The spinner shows only while a mesh is being built, and Export is disabled for that time.
    if (model.modelExportBusy) {
      var p = new ProgressIndicator();
      p.setPrefSize(16, 16);
      buttons.getChildren().addAll(p, UI.caption("Building the mesh…"));
    }
    var gap = new Region();
    HBox.setHgrow(gap, javafx.scene.layout.Priority.ALWAYS);
    var cancel = UI.button("Cancel", stage::close);
    // As the cancel button, it is triggered by Escape; Export, as the default button, is triggered
    // by Enter.
    cancel.setCancelButton(true);
    // Format and detail are read again from the defaults when Export is pressed, not taken from
    // this rebuild's local values.
    var export = UI.button("Export…", () -> model.exportModel(format(model), kind, detail(model), (List) null));
    export.setDefaultButton(true);
    export.setDisable(!canExport || model.modelExportBusy);
    buttons.getChildren().addAll(gap, cancel, export);
    buttons.setPadding(new Insets(4, 0, 0, 0));
    rows.add(buttons);

    body.getChildren().setAll(rows);
    // Close once the model no longer asks for the dialog.
    if (!model.showModelExport && stage.isShowing()) stage.close();
  }

  /** Whether the model asks for the dialog to be shown. */
  public static boolean wanted(AppModel m) {
    // Reads the flag that hiding the stage clears and that rebuild checks to close the dialog.
    return m.showModelExport;
  }

  public static void present(Window owner, AppModel m) {
    // Same as show: it opens the dialog and blocks until it closes.
    show(owner, m);
  }
}
