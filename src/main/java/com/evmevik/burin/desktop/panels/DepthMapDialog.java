/*
 * Builds and runs the modal dialog that collects depth-map save settings for one placed 3D model
 * and hands them to the app model when Save is pressed. show picks the model with placed, finds
 * its frame rectangle among the project's paths and reads its height map once, up front. The four
 * settings live in one-element arrays that the control handlers change, write to the persistent
 * defaults, and then pass to a single refresh routine. That routine redraws every control and the
 * size card from those arrays. The static helpers build the card's text and the options record, so
 * refresh and the Save filter produce the same settings.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.relief.DepthMapImage;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.kit.Fields;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** Save Depth Map…: the settings for saving a model as a depth map. */
public final class DepthMapDialog {
    private DepthMapDialog() {}

    /** The model a depth map saves from: the chosen one, else the selected one, else the first. */
    static PlacedModel placed(AppModel model) {
        // A stored ID that matches no model in the project falls through to the selection, and
        // then to the first model; an empty project with nothing selected gives null.
        if (model.depthMapModelID != null) {
            for (PlacedModel m : model.project().models) {
                if (m.id.equals(model.depthMapModelID)) return m;
            }
        }
        PlacedModel sel = model.selectedModel();
        if (sel != null) return sel;
        return model.project().models.isEmpty() ? null : model.project().models.get(0);
    }

    /** The saved picture's size, as the tile's headline, in whole pixels. */
    static String sizeHeadline(HeightMap map, Rect2 r, DepthMapImage.Options o) {
        // Either value is null while no model is found, when its height map could not be read, or
        // when no path carries the frame's ID.
        if (map == null || r == null) return "Reading the model…";
        int[] px = DepthMapImage.pixelSize(map, r.width(), r.height(), o.dpi);
        return px[0] + " × " + px[1] + " pixels";
    }

    /** The size the picture opens at elsewhere, its DPI, and the depth black to white stands for. */
    static String sizeMessage(HeightMap map, Rect2 r, PlacedModel m, DepthMapImage.Options o, Units u) {
        if (map == null || r == null || m == null) return "";
        int[] px = DepthMapImage.pixelSize(map, r.width(), r.height(), o.dpi);
        // Treats the frame width as millimetres, at 25.4 per inch, so a 254 mm wide frame saved at
        // 2540 pixels reports 254 DPI.
        double shownDPI = px[0] / (r.width() / 25.4);
        return "It opens elsewhere at " + u.format(r.width()) + " × " + u.format(r.height()) + " "
                + u.abbreviation() + ", the model's size (" + CFormat.fixed(shownDPI, 0) + " DPI)."
                + " Black to white is " + u.format(m.depth) + " " + u.abbreviation() + " deep;"
                + " set that depth when you import it.";
    }

    /** Bit depth in plain words: what it buys, and when to make do with 256. */
    static String shadesNote(boolean sixteenBit) {
        return sixteenBit
                ? "65,536 shades of gray keep smooth slopes smooth. Best for most programs."
                : "256 shades of gray. Use this for programs that can't open 16-bit pictures.";
    }

    public static void show(Window owner, AppModel model) {
        PlacedModel placed = placed(model);
        Rect2 r = null;
        if (placed != null) {
            // The loop never breaks, so if several paths share the frame ID, the last one's bounds
            // win; with no match the rectangle stays null.
            for (VectorPath p : model.project().paths) {
                if (p.id.equals(placed.frameID)) r = p.bounds();
            }
        }
        final Rect2 frameRect = r;
        HeightMap read = null;
        // A height map that fails with a RuntimeException counts as unreadable: the card then
        // shows its reading message and Save stays disabled.
        try {
            if (placed != null) read = placed.heightMap();
        } catch (RuntimeException e) {
            read = null;
        }
        final HeightMap map = read;
        Units u = model.units();
        // One-element arrays let the handlers below change these values from inside lambdas, which
        // may only capture effectively final locals; each starts from the saved default, so the
        // last choice carries over between openings.
        boolean[] sixteen = {model.defaults.bool("depthMap.sixteenBit", true)};
        boolean[] useDPI = {model.defaults.bool("depthMap.useDPI", false)};
        double[] dpi = {model.defaults.doubleValue("depthMap.dpi", 254)};
        boolean[] invert = {model.defaults.bool("depthMap.invert", false)};

        Dialog<ButtonType> d = new Dialog<>();
        d.initOwner(owner);
        d.setTitle("Save Depth Map");
        ButtonType save = new ButtonType("Save…", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        d.getDialogPane().getButtonTypes().setAll(cancel, save);
        // Fetched after the button types are set, because the pane creates a button only for the
        // types it holds.
        Node saveButton = d.getDialogPane().lookupButton(save);

        Label intro = UI.caption(placed == null
                ? "Select a 3D model first."
                : "A grayscale picture of the model seen from above. Other programs can turn it back into a 3D surface.");
        intro.setWrapText(true); intro.setMinHeight(Region.USE_PREF_SIZE);

        ToggleButton wide = new ToggleButton("16-bit");
        ToggleButton eight = new ToggleButton("8-bit");
        segmented(wide, eight);
        Label shades = UI.caption("");
        shades.setWrapText(true); shades.setMinHeight(Region.USE_PREF_SIZE);

        ToggleButton own = new ToggleButton("Model's own");
        ToggleButton chosen = new ToggleButton("Choose DPI");
        segmented(own, chosen);
        // Filled in below, after every control it touches exists; the handlers read the slot only
        // when they fire, which is after that assignment.
        Runnable[] refresh = new Runnable[1];
        // User input is clamped to 10..2400 before it is stored, so typing 5 keeps 10 and typing
        // 3000 keeps 2400.
        Fields.NumberField dpiField = new Fields.NumberField("Pixels per inch", () -> dpi[0],
                v -> { dpi[0] = Math.min(2400, Math.max(10, v)); model.defaults.set("depthMap.dpi", dpi[0]); refresh[0].run(); },
                1, "DPI", 36);

        CheckBox invertBox = new CheckBox("White is deep");
        invertBox.setSelected(invert[0]);
        Label invertNote = UI.caption(
                "Turn this on for programs that cut the white parts deepest. Off, white is the highest part.");
        invertNote.setWrapText(true); invertNote.setMinHeight(Region.USE_PREF_SIZE);

        VBox card = new VBox();
        wide.setOnAction(e -> { sixteen[0] = true; model.defaults.set("depthMap.sixteenBit", true); refresh[0].run(); });
        eight.setOnAction(e -> { sixteen[0] = false; model.defaults.set("depthMap.sixteenBit", false); refresh[0].run(); });
        own.setOnAction(e -> { useDPI[0] = false; model.defaults.set("depthMap.useDPI", false); refresh[0].run(); });
        chosen.setOnAction(e -> { useDPI[0] = true; model.defaults.set("depthMap.useDPI", true); refresh[0].run(); });
        invertBox.setOnAction(e -> { invert[0] = invertBox.isSelected(); model.defaults.set("depthMap.invert", invert[0]); refresh[0].run(); });
        refresh[0] = () -> {
            DepthMapImage.Options o = options(sixteen[0], useDPI[0], dpi[0], invert[0]);
            // Selection is restored from the state arrays, so a click that deselects the
            // already-selected toggle of a pair still leaves one side shown as chosen.
            wide.setSelected(sixteen[0]); eight.setSelected(!sixteen[0]);
            own.setSelected(!useDPI[0]); chosen.setSelected(useDPI[0]);
            shades.setText(shadesNote(sixteen[0]));
            // Taking the field out of layout as well as hiding it removes the gap it would leave
            // under the Size row.
            dpiField.setVisible(useDPI[0]); dpiField.setManaged(useDPI[0]); dpiField.refresh();
            card.getChildren().setAll(new AdviceCard(AdviceCard.Tone.tip,
                    sizeHeadline(map, frameRect, o), sizeMessage(map, frameRect, placed, o, u), "photo", null, null));
            // Save works only with both a model and a readable height map.
            saveButton.setDisable(placed == null || map == null);
            Window win = d.getDialogPane().getScene() != null ? d.getDialogPane().getScene().getWindow() : null;
            // Before the dialog is shown there is no showing window to resize; once it is shown,
            // the window grows or shrinks to fit the DPI field appearing and the card text
            // changing.
            if (win != null && win.isShowing()) win.sizeToScene();
        };
        // Consume the click when the save doesn't happen, so the dialog stays open.
        saveButton.addEventFilter(ActionEvent.ACTION, e -> {
            // The options are rebuilt from the current arrays at click time, so they match what
            // the card last showed.
            if (placed == null || !model.saveDepthMap(placed.id, options(sixteen[0], useDPI[0], dpi[0], invert[0]))) {
                e.consume();
            }
        });

        VBox box = new VBox(10,
                intro,
                UI.groupRow("Shades", new HBox(wide, eight)),
                shades,
                UI.groupRow("Size", new HBox(own, chosen)),
                dpiField, invertBox, invertNote, card);
        box.setPrefWidth(440);
        d.getDialogPane().setContent(box);
        // The first refresh sets every toggle, the DPI field's visibility and the card before the
        // dialog appears.
        refresh[0].run();
        d.showAndWait();
    }

    /**
     * Without a chosen DPI the options carry null, so the choice of resolution is left to
     * DepthMapImage.
     */
    static DepthMapImage.Options options(boolean sixteenBit, boolean useDPI, double dpi, boolean invert) {
        return new DepthMapImage.Options(
                sixteenBit ? DepthMapImage.BitDepth.sixteen : DepthMapImage.BitDepth.eight,
                useDPI ? dpi : null,
                invert);
    }

    /** The app's pairing: two toggles, one selectable. */
    private static void segmented(ToggleButton a, ToggleButton b) {
        // A fresh group per call keeps each pair's selection separate from the other pair's.
        ToggleGroup g = new ToggleGroup();
        for (ToggleButton t : List.of(a, b)) {
            t.setToggleGroup(g);
            t.setMaxWidth(Double.MAX_VALUE);
            // Both buttons may stretch and grow equally, so in their shared HBox they split the
            // row's width between them.
            HBox.setHgrow(t, Priority.ALWAYS);
        }
    }
}
