/*
 * Builds the Save G-code, CNC and Laser toolbar buttons. None of them acts directly: each one sets
 * a flag or raises a counter on the shared AppModel and then calls changed(). The save button's
 * enabled state is handed back through onRefresh, as a Runnable the caller runs whenever toolpaths
 * may have changed.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;

import java.util.List;
import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;

/** Project-wide manufacturing controls for the main toolbar. */
public final class MachineToolbarButtons {
  public static final String cncTitle = "CNC";
  public static final String cncHelp = "CNC Control";
  public static final String laserTitle = "Laser";
  public static final String laserHelp = "Laser Control";

  private MachineToolbarButtons() {}

  /** Save G-code, CNC and Laser buttons; the save button is disabled while there are no toolpaths. */
  public static List<Button> make(AppModel model, java.util.function.Consumer<Runnable> onRefresh) {
    var save =
        button(
            "Save G-code",
            "square.and.arrow.down",
            "Save toolpaths as G-code",
            () -> {
              model.showExport = true;
              model.changed();
            });
    // Nothing runs the check here, so the save button stays enabled until the caller first runs
    // it; after that, each run disables it whenever the project has no toolpaths.
    onRefresh.accept(() -> save.setDisable(model.project().toolpaths.isEmpty()));
    var cnc =
        button(
            cncTitle,
            "gearshape.2",
            cncHelp,
            () -> {
              // Incremented rather than set, so every press changes the value, even when a window
              // was requested before.
              model.cncWindowRequest++;
              model.changed();
            });
    var laser =
        button(
            laserTitle,
            "rays",
            laserHelp,
            () -> {
              model.laserWindowRequest++;
              model.changed();
            });
    return List.of(save, cnc, laser);
  }

  private static Button button(
      String title, String symbol, String help, java.lang.Runnable action) {
    var b = new Button(title);
    // With mnemonic parsing off, an underscore in a title shows as text instead of marking an
    // access key.
    b.setMnemonicParsing(false);
    b.setGraphic(Icons.node(symbol, 16));
    b.setTooltip(new Tooltip(help));
    b.setAccessibleText(help);
    b.setOnAction(e -> action.run());
    return b;
  }
}
