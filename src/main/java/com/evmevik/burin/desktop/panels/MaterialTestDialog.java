package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.laser.LaserTestAround;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.LaserJobs;
import com.evmevik.burin.desktop.model.MaterialTestSettings;
import com.evmevik.burin.kit.Fields;

import java.util.List;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Lays out a grid of test squares to find the power and speed a material needs: power varies by
 * row and speed by column.
 *
 * <p>The dialog only collects the settings; {@link LaserJobs#addMaterialTest} adds the test to the
 * project, each square as its own toolpath named after its power and speed.
 */
public final class MaterialTestDialog {
  private MaterialTestDialog() {}

  /** The note under the layout fields: how many squares and how large the whole test is. */
  public static String sizeNote(MaterialTestSettings t) {
    var size = t.size();
    // The labels add 10 mm to the height. For example, 5 power steps by 4 speed steps gives 20
    // squares.
    return t.powerSteps * t.speedSteps + " squares in about "
        + CFormat.fixed(size.width(), 0)
        + " × "
        + CFormat.fixed(size.height() + (t.labels ? 10 : 0), 0)
        + " mm, at the material's bottom-left corner. "
        + "Each square is its own toolpath named after its power and speed.";
  }

  public static void show(Window owner, AppModel model) {
    show(owner, model, new MaterialTestSettings());
  }

  public static void show(Window owner, AppModel model, MaterialTestSettings settings) {
    // The dialog edits a copy, so the caller's settings stay unchanged if the dialog is cancelled.
    var t = settings.copy();
    var d = new Dialog<ButtonType>();
    d.initOwner(owner);
    d.setTitle("Material Test");
    var add = new ButtonType("Add Test", ButtonBar.ButtonData.OK_DONE);
    d.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, add);

    var mode = new ToggleGroup();
    var modes = new HBox(0);
    modes.getStyleClass().add("segmented");
    for (var m : MaterialTestSettings.Mode.values()) {
      var b = new ToggleButton(m.label());
      b.setToggleGroup(mode);
      b.setSelected(t.mode == m);
      // Pressing the selected button again keeps it selected.
      b.setOnAction(e -> {
        t.mode = m;
        // Selecting again undoes the toggle group's deselect, so one mode always stays chosen.
        b.setSelected(true);
      });
      modes.getChildren().add(b);
    }

    var note = UI.caption(sizeNote(t));
    Runnable update = () -> note.setText(sizeNote(t));
    // Power is kept as a fraction and shown as a percentage: 0.35 shows as 35 and an entry of 35
    // is stored as 0.35.
    var minPower = new Fields.NumberField("From", () -> t.minPower * 100, v -> {
      t.minPower = v / 100;
      update.run();
    }, 1, "%", 24);
    var maxPower = new Fields.NumberField("To", () -> t.maxPower * 100, v -> {
      t.maxPower = v / 100;
      update.run();
    }, 1, "%", 24);
    var minSpeed = new Fields.NumberField("From", () -> t.minSpeed, v -> {
      t.minSpeed = v;
      update.run();
    }, 3, "mm/min", 52);
    var maxSpeed = new Fields.NumberField("To", () -> t.maxSpeed, v -> {
      t.maxSpeed = v;
      update.run();
    }, 3, "mm/min", 52);
    var cell = new Fields.NumberField("Square size", () -> t.cell, v -> {
      t.cell = v;
      update.run();
    }, 3, "mm", 24);
    var gap = new Fields.NumberField("Gap", () -> t.gap, v -> {
      t.gap = v;
      update.run();
    }, 3, "mm", 24);
    var labels = new CheckBox("Label rows and columns");
    labels.setSelected(t.labels);
    labels.setOnAction(e -> {
      t.labels = labels.isSelected();
      update.run();
    });
    // The minimum height follows the preferred height, so the wrapped note is never cut short.
    note.setMinHeight(Double.NEGATIVE_INFINITY);

    var body = new VBox(
        16,
        UI.group(
            null,
            UI.groupRow("Test", modes)),
        UI.group(
            "Power (rows)",
            minPower,
            maxPower,
            stepper("Steps", t.powerSteps, v -> {
              t.powerSteps = v;
              update.run();
            })),
        UI.group(
            "Speed (columns)",
            minSpeed,
            maxSpeed,
            stepper("Steps", t.speedSteps, v -> {
              t.speedSteps = v;
              update.run();
            })),
        UI.group("Layout", cell, gap, labels, note),
        UI.groupNote(
            t.source != null
                ? LaserTestAround.sheetNote(t.source.name)
                : "Burn it on a scrap of the material, pick the square you like, then open that toolpath "
                    + "and use Save as preset… in its Laser section to keep the setting."));
    body.setPrefWidth(420);
    d.getDialogPane().setContent(body);
    d.showAndWait().ifPresent(b -> {
      if (b != add) return;
      // Commit any field still being edited, then clean up the settings once.
      for (var f : List.of(minPower, maxPower, minSpeed, maxSpeed, cell, gap)) f.field().getOnAction().handle(null);
      // Settings are sanitized once, after all fields are committed, so no cross-field check runs
      // on half-entered values.
      t.sanitize();
      LaserJobs.addMaterialTest(model, t);
    });
  }

  private static HBox stepper(String title, int value, java.util.function.IntConsumer set) {
    // The step counts are limited to 1 to 10, so the grid is at most 100 squares.
    var s = new Spinner<Integer>(1, 10, value);
    s.setPrefWidth(80);
    s.valueProperty().addListener((o, x, y) -> {
      // The spinner value can be null while its editor holds text it cannot parse; that state is
      // skipped.
      if (y != null) set.accept(y);
    });
    return UI.groupRow(title, s);
  }
}
