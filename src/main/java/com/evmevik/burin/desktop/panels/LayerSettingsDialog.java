package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.LayerDepth;
import com.evmevik.burin.core.LayerLaserSettings;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.LayerSettingsEdit;
import com.evmevik.burin.kit.ParameterForm;

import java.util.ArrayList;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

/**
 * The layer Settings dialog: name, color, the cut depth with its note, the output
 * parameters and the laser defaults. Edits a {@link LayerSettingsEdit} working copy
 * and commits it on OK only.
 */
public final class LayerSettingsDialog {

    private LayerSettingsDialog() {}

    /** Shows the dialog and commits the working copy when confirmed. */
    public static void show(Window owner, AppModel model, LayerSettingsEdit edit) {
        var dialog = new Dialog<ButtonType>();
        dialog.initOwner(owner);
        dialog.setTitle("Layer Settings");
        var ok = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ok);

        // Name: a wrapping field so a long name stays readable
        var name = UI.wrappingField(edit.name, v -> edit.name = v);
        name.getStyleClass().add("layer-settings-name");
        // Color: the layer's color, black when it has none
        double[] c = Layer.rgb(edit.color) != null ? Layer.rgb(edit.color) : new double[]{0.0, 0.0, 0.0};
        var color = new ColorPicker(Color.color(c[0], c[1], c[2]));
        color.setOnAction(
                e -> edit.color = Layer.hex(color.getValue().getRed(),
                        color.getValue().getGreen(), color.getValue().getBlue()));
        // The depth's unit follows the model's display units
        var units = model.units();
        // Empty is a real value here: the layer gets no depth
        var depth = new TextField(shownDepthText(edit, units));
        depth.setPromptText("None");
        depth.setPrefColumnCount(6);
        depth.setAlignment(Pos.CENTER_RIGHT);
        depth.setAccessibleText("Cut depth");
        var depthUnit = new Label(units.abbreviation());
        depthUnit.getStyleClass().add("secondary");
        // Clearing is one click on the depth itself, shown only while there is
        // something to clear.
        var clear = new Button("", Icons.node("xmark.circle.fill", 12));
        clear.getStyleClass().add("borderless");
        clear.setAccessibleText("Clear cut depth");
        UI.help(clear, "Clear: this layer has no depth");
        clear.setOnAction(e -> depth.setText(""));
        var depthBox = new HBox(6, depth, depthUnit, clear);
        depthBox.setAlignment(Pos.CENTER_LEFT);
        // The note explains the field and offers one click back to the name's depth
        // when the typed depth differs from it
        var depthNote = UI.caption("");
        var useName = new Button("Use the name's");
        useName.getStyleClass().add("small");
        var depthNoteRow = new HBox(6, depthNote, useName);
        depthNoteRow.setAlignment(Pos.CENTER_LEFT);
        // Field edits record the typed depth text; name edits refill the field only
        // while the depth is untouched and the layer carries no cut depth.
        boolean[] filling = {false}; // our own setText must not count as an edit
        Runnable depthNoteUpdate = () -> {
            var text = depth.getText() == null ? "" : depth.getText().strip();
            var note = depthNote(edit.name, text, units);
            depthNote.setText(note.text());
            depthNote.setStyle(note.warning() ? "-fx-text-fill: #c96a00;" : "");
            useName.setVisible(note.offerName());
            useName.setManaged(note.offerName());
            // The clear button shows only while there is text
            clear.setOpacity(text.isEmpty() ? 0.0 : 1.0);
            clear.setDisable(text.isEmpty());
        };
        // Fills in the name's depth using the same formatting as shownDepthText; the depth
        // listener then records this as an edit.
        useName.setOnAction(e -> depth.setText(AppModel.depthFieldText(
                LayerDepth.parse(edit.name.strip(), units), units)));
        // Any text change that is not a name refill counts as an edit, including the Clear
        // button's empty text, which becomes an explicit "no depth".
        depth.textProperty().addListener((obs, was, text) -> {
            if (!filling[0]) {
                edit.depthText = text == null ? "" : text;
                edit.depthEdited = true;
            }
            // Runs on every change, including our own refills, so the note and clear button always
            // match the text shown.
            depthNoteUpdate.run();
        });
        name.textProperty().addListener((obs, was, text) -> {
            edit.name = text;
            // Refills only while the user has not typed a depth and the layer has no cut depth,
            // matching shownDepthText, so typed text is never overwritten.
            if (!edit.depthEdited && edit.cutDepth == null) {
                // Set before setText and cleared after, because the depth listener runs
                // synchronously inside setText.
                filling[0] = true;
                depth.setText(shownDepthText(edit, units));
                filling[0] = false;
            }
            // Runs even when the field is not refilled, since the note compares the typed depth
            // against the new name.
            depthNoteUpdate.run();
        });
        depthNoteUpdate.run();

        // The body is rebuilt when the laser switch toggles. Rebuilding re-parents the
        // existing field nodes, so their listeners stand.
        var body = new VBox(14);
        body.setPrefWidth(420);
        // Held in an array so the laser toggle callback inside the lambda can call the rebuild it
        // belongs to.
        Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> {
            // Clears first because the same name, color and depth nodes are added again, and a
            // node can have only one parent.
            body.getChildren().clear();
            body.getChildren().add(UI.group(null,
                    UI.groupRow("Name", name),
                    UI.groupRow("Color", color)));
            // The depth note indents under the field
            depthNoteRow.setPadding(new Insets(0, 0, 0, 12));
            var depthGroup = new VBox(4,
                    UI.group(null, UI.groupRow("Cut depth", depthBox)), depthNoteRow);
            UI.help(depth, "How deep Toolpaths from layers cuts this layer, below the"
                    + " top of the material. Empty: no depth.");
            body.getChildren().add(depthGroup);
            // Output parameters, with chip section headers
            body.getChildren().add(ParameterForm.build(Layer.outputParameters,
                    edit.output, model.units(), null, Map.of(), SectionChipHeader::new));
            body.getChildren().add(laserDefaults(edit, model.units(), () -> {
                rebuild[0].run();
                // Resizes the window after the laser rows appear or vanish; the scene exists by
                // then, because the toggle can only fire once the dialog is showing.
                dialog.getDialogPane().getScene().getWindow().sizeToScene();
            }));
        };
        rebuild[0].run();
        var scroll = UI.dialogScroll(body);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        dialog.getDialogPane().setContent(scroll);

        // The working copy is committed only on OK; Cancel or closing the window drops every edit.
        dialog.showAndWait().ifPresent(result -> {
            if (result == ok) {
                model.commitLayerSettings(edit);
            }
        });
        // Clears the pending edit only if it is still this one, so a newer edit the model opened
        // meanwhile is kept; runs after either button or closing the window.
        if (model.layerSettingsEdit == edit) {
            model.layerSettingsEdit = null;
        }
    }

    /**
     * The layer's laser defaults: the hasLaser switch and, while it is on, the
     * shared {@link LayerLaserSettings} rows.
     */
    static Node laserDefaults(LayerSettingsEdit edit, Units units) {
        return laserDefaults(edit, units, null);
    }

    /**
     * The laser-defaults section. {@code toggled}, if given, runs when the switch
     * changes, so the caller can rebuild and resize.
     */
    static Node laserDefaults(LayerSettingsEdit edit, Units units, Runnable toggled) {
        var rows = new ArrayList<Node>();
        // Turning the switch on or off triggers a rebuild, which also refreshes the caption below
        // that is chosen from hasLaser.
        var on = UI.switchRow("Prefill laser toolpaths", edit.hasLaser, v -> {
            edit.hasLaser = v;
            if (toggled != null) toggled.run();
        });
        Tooltip.install(on, new Tooltip(
                "Power, speed and passes a laser toolpath you add on this layer starts"
                + " with (any laser type; the layer never picks the type), and what"
                + " Toolpaths from layers makes"));
        rows.add(new VBox(3, on, ToolpathEditor.caption(
                edit.hasLaser
                        ? "Laser toolpaths you add on this layer start with these settings."
                        : "Off: the layer still sets color, visibility, locking,"
                        + " output and cut order.",
                "Router and laser toolpaths can go on any layer. Laser defaults only"
                + " prefill laser toolpaths, and say what Toolpaths from layers makes.")));
        if (edit.hasLaser) {
            for (var param : LayerLaserSettings.parameters) {
                // The z-step parameter gets the lowering row; all other laser parameters use the
                // generic form row.
                rows.add(param.key().equals(LayerLaserSettings.zStepParameter.key())
                        ? LaserFormRows.loweringRow(param, edit.values, units, null)
                        : ParameterForm.row(param, edit.values, units, null));
            }
        }
        // The section title comes from the first laser parameter, so the list must not be empty.
        var title = LayerLaserSettings.parameters.get(0).section();
        return UI.chipGroup(title != null ? title : "Laser defaults", rows.toArray(new Node[0]));
    }

    /**
     * The text shown in the depth field: the name's depth while the depth is untouched
     * and the layer has no cut depth, else the typed text.
     */
    static String shownDepthText(LayerSettingsEdit edit, Units units) {
        // Once the depth is touched, or the layer has its own cut depth, the typed text is shown,
        // even when it is empty.
        return edit.depthEdited || edit.cutDepth != null
                ? edit.depthText
                : AppModel.depthFieldText(LayerDepth.parse(edit.name.strip(), units), units);
    }

    /**
     * What the depth field means right now, given the name: a warning for text that
     * is no depth, whether the depth matches the name's, and an offer to use the
     * name's depth when they differ.
     */
    public static DepthNote depthNote(String layerName, String text, Units u) {
        var typed = LayerDepth.parseEntry(text, u);
        // The name is stripped before parsing, so surrounding spaces never change the depth read
        // from it.
        var fromName = LayerDepth.parse(layerName.strip(), u);
        // Same as the name's depth if the values match or the field shows the name's text
        var sameAsName = fromName != null
                && ((typed != null && Math.abs(typed - fromName) < 1e-6)
                        || AppModel.depthFieldText(fromName, u).equals(text));
        // The warning takes precedence: text that does not parse is flagged even when the name has
        // a depth.
        if (!text.isEmpty() && typed == null) {
            return new DepthNote(
                    "Type a depth such as " + (u == Units.inches ? "0.125" : "1.5")
                            + ", or leave it empty.",
                    true, false);
        }
        if (sameAsName) {
            return new DepthNote("From the layer name.", false, false);
        }
        // The offer appears only here, when the name has a depth and the field differs from it,
        // including an empty field.
        if (fromName != null) {
            return new DepthNote(text.isEmpty()
                    ? "No depth. The name says "
                            + AppModel.depthLabel(fromName, u) + "."
                    : "Your own depth. The name says "
                            + AppModel.depthLabel(fromName, u) + ".",
                    false, true);
        }
        if (typed != null) {
            return new DepthNote("Toolpaths from layers cuts this layer this deep.", false, false);
        }
        // Reached only when the name gives no depth and the field is empty.
        return new DepthNote("Optional. Toolpaths from layers can cut this layer to a depth.", false, false);
    }

    /** The note under the cut-depth field: {@code offerName} adds the one-click reset. */
    public record DepthNote(String text, boolean warning, boolean offerName) {}
}
