/*
 * Builds the JavaFX controls for a machine profile's laser module, plus the card shown while a
 * running file waits at a pause. The section method reads and writes the RouterMachine's
 * laserModule directly through listeners and field getters and setters. It adds each number or
 * length field it makes to the caller's list, and it schedules the caller's rebuild when fitting
 * the module or changing its code set alters which rows apply. The caller refreshes PauseCard from
 * a LaserController, and the card shows a Resume prompt only while atProgramPause is true.
 */
package com.evmevik.burin.desktop.machines;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.machine.LaserModule;
import com.evmevik.burin.core.machine.RouterMachine;
import com.evmevik.burin.desktop.model.LaserController;
import com.evmevik.burin.desktop.panels.AdviceCard;
import com.evmevik.burin.desktop.panels.UI;
import com.evmevik.burin.kit.Fields;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The laser module settings of a machine profile.
 */
public final class LaserModuleViews {
    /**
     * Only static members are used, so no instances are made.
     */
    private LaserModuleViews() {
    }

    /**
     * The whole panel. fields is the caller's registry: every field the module
     * adds joins it. rebuild is run later whenever a change adds or removes
     * rows under this section.
     */
    public static Node section(RouterMachine m, Units units,
            List<Fields.NumberField> fields, Runnable rebuild) {
        List<Node> rows = new ArrayList<>();
        CheckBox fitted = new CheckBox("Fitted");
        // A profile with no module at all shows as unfitted.
        fitted.setSelected(m.laserModule != null && m.laserModule.fitted);
        fitted.selectedProperty().addListener((o, was, on) -> {
            // The first tick on a profile without a module creates one from the controller's
            // starting values. Unticking keeps the module object, so its settings return if it is
            // fitted again.
            if (m.laserModule == null) {
                m.laserModule = LaserModule.starting(m.controller);
            }
            m.laserModule.fitted = on;
            // Deferred so the rows are rebuilt after this listener returns, not while the
            // checkbox's change is still being dispatched.
            Platform.runLater(rebuild);
        });
        rows.add(fitted);

        // The lambdas below capture this module. After a rebuild, a fresh section captures
        // whatever module the machine then holds.
        LaserModule module = m.laserModule;
        if (module != null && module.fitted) {
            rows.add(UI.caption("Jobs can burn with it: choose it as the laser in Job Setup."));
            ComboBox<LaserModule.Codes> codes = new ComboBox<>();
            codes.getItems().setAll(DisplayOrder.sorted(
                    List.of(LaserModule.Codes.values()), LaserModule.Codes::label));
            codes.setValue(module.codes);
            // Cells show each code set's label instead of its default string form.
            codes.setCellFactory(list -> new ListCell<>() {
                @Override
                protected void updateItem(LaserModule.Codes item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(empty || item == null ? null : item.label());
                }
            });
            // The closed box uses the same cell so its shown value also uses the label.
            codes.setButtonCell(codes.getCellFactory().call(null));
            codes.valueProperty().addListener((o, was, now) -> {
                // Ignoring null and a re-pick of the current value avoids a needless rebuild. The
                // setValue above runs before this listener is attached, so it never fires here.
                if (now == null || now == module.codes) {
                    return;
                }
                module.codes = now;
                Platform.runLater(rebuild);
            });
            rows.add(UI.groupRow("Codes", codes));
            // The setter rounds and keeps at least 1, so 0.4 becomes 1 and 999.6 becomes 1000.
            Fields.NumberField power = new Fields.NumberField("Full power S value",
                    () -> module.maxPower, v -> module.maxPower = (int) Math.max(1, Math.round(v)),
                    0, null, 0);
            // Negative widths are stored as 0.
            Fields.LengthField beam = new Fields.LengthField("Beam width",
                    () -> module.beamWidth, v -> module.beamWidth = Math.max(0, v), units);
            fields.add(power);
            fields.add(beam);
            rows.add(power);
            rows.add(beam);
            // Only this code set gets the focus height and M4 rows. The other branch explains its
            // separate-file workflow instead.
            if (module.codes == LaserModule.Codes.grblLaser) {
                Fields.LengthField focus = new Fields.LengthField("Focus height",
                        () -> module.focusHeight, v -> module.focusHeight = Math.max(0, v), units);
                fields.add(focus);
                rows.add(focus);
                rows.add(UI.caption("How far above the material top the head sits with "
                        + "the laser in focus. Z zero stays where the bit set it. To "
                        + "measure it: with Z zero on the material top, jog down until "
                        + "the beam is a small, sharp dot and read Z."));
                CheckBox dynamic = new CheckBox("Dynamic power (M4)");
                dynamic.setSelected(module.dynamicPower);
                // No rebuild is needed here because no rows depend on this flag.
                dynamic.selectedProperty().addListener((o, was, on) ->
                        module.dynamicPower = on);
                rows.add(dynamic);
                rows.add(UI.caption("Power follows the speed, so corners don't burn "
                        + "darker. GRBL's laser mode ($32=1) must be on while the "
                        + "laser is fitted."));
                rows.add(UI.caption("The laser toolpaths go at the end of the CNC's file: "
                        + "the head parks, the spindle stops and the file pauses (M0) so "
                        + "you can fit the module. Press Resume to burn."));
            } else {
                rows.add(UI.caption("Next Wave laser files are .tap in inches with the "
                        + "laser at Z0: set Z zero with the laser focused on the material "
                        + "top (on the machine bed when Job Setup's Z zero is the bed). "
                        + "The Shark's pendant doesn't pause a file, so the laser "
                        + "toolpaths are saved in a file of their own, run after the router's."));
            }
        }
        return UI.group("Laser module", rows.toArray(new Node[0]));
    }

    /**
     * The program-pause card: shown while the machine waits at a pause, with a
     * Resume button. Nothing to show when there is no pause, so it collapses
     * entirely.
     */
    public static final class PauseCard extends VBox {
        /** forModule picks the laser-module wording over the plain pause wording. */
        public void refresh(LaserController cnc, boolean forModule) {
            // Clearing first keeps repeated refreshes from stacking cards.
            getChildren().clear();
            boolean show = cnc.atProgramPause;
            setVisible(show);
            // Unmanaged as well as invisible, so the hidden card takes no layout space.
            setManaged(show);
            if (!show) {
                return;
            }
            Button resume = new Button("Resume");
            // A new button is made on each refresh and calls resume on the controller passed in
            // that time.
            resume.setOnAction(e -> cnc.resume());
            UI.help(resume, "Cycle start: the job carries on from the pause");
            getChildren().add(new AdviceCard(AdviceCard.Tone.tip,
                    forModule ? "Fit the laser module, then Resume"
                            : "The file has paused (M0)",
                    forModule
                            ? "The machine has parked with the spindle off. Fit the "
                            + "laser module without moving X, Y or Z zero, then press "
                            + "Resume to burn the laser toolpaths."
                            : "The machine is waiting. Press Resume to carry on, or Stop.",
                    null, null, new HBox(8, resume)));
        }
    }
}
