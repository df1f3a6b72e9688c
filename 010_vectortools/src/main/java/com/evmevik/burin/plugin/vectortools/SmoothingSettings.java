/*
 * Reads and writes two freehand smoothing preferences through VectorToolsSettings: an on/off flag,
 * and a strength kept in the range 1 to 3. It also builds a JavaFX panel whose controls write each
 * change back straight away. When the flag has never been set, it falls back to the stored
 * strength, so the two keys are read together.
 */
package com.evmevik.burin.plugin.vectortools;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/** Freehand smoothing preferences and the settings view that edits them. */
public final class SmoothingSettings {
    static final String autoKey = "smoothing.auto", strengthKey = "freehand.smoothing";

    private SmoothingSettings() {}

    public static boolean automatic() {
        // An explicit flag wins. Without one, the strength key decides: a missing strength counts
        // as 2 and turns smoothing on, and a stored 0 turns it off.
        Boolean v = VectorToolsSettings.bool(autoKey); if (v != null) return v;
        Integer s = VectorToolsSettings.integer(strengthKey); return (s != null ? s : 2) != 0; // clean by default; setting 0 turns it off
    }

    public static void setAutomatic(boolean v) { VectorToolsSettings.set(autoKey, v); }

    public static int strength() {
        // Missing values read as 2 and out-of-range ones are clamped. So a stored 0 reads as 1
        // here while automatic() still reports off.
        Integer s = VectorToolsSettings.integer(strengthKey); return Math.max(1, Math.min(3, s != null ? s : 2));
    }

    /**
     * Clamped before storing, so setStrength(5) saves 3 and setStrength(0) saves 1.
     */
    public static void setStrength(int v) { VectorToolsSettings.set(strengthKey, Math.max(1, Math.min(3, v))); }

    public static Node view(boolean showsHelp) {
        CheckBox auto = new CheckBox("Smooth freehand drawing automatically");
        auto.setSelected(automatic());
        ChoiceBox<Integer> strength = new ChoiceBox<>(FXCollections.observableArrayList(1, 2, 3));
        strength.setConverter(new StringConverter<>() {
            @Override
            public String toString(Integer i) { return i == null ? "" : switch (i) { case 1 -> "Light"; case 2 -> "Medium"; default -> "Strong"; }; }
            @Override
            public Integer fromString(String s) { return null; }
        });
        strength.setValue(strength());
        // Strength can only be edited while automatic smoothing is on; the check box listener
        // keeps this in step.
        strength.setDisable(!auto.isSelected());
        Label help = new Label(); help.setWrapText(true);
        help.setStyle("-fx-font-size: 0.85em; -fx-text-fill: -fx-mid-text-color;");
        Runnable updateHelp = () -> help.setText(auto.isSelected()
                ? "Strokes are smoothed when you finish them; right-click one and choose Remove Smoothing to get the stroke as drawn."
                : "Strokes stay as drawn; right-click a vector and choose Smooth to clean it up.");
        updateHelp.run();
        auto.selectedProperty().addListener((__, ___, v) -> { setAutomatic(v); strength.setDisable(!v); updateHelp.run(); });
        strength.valueProperty().addListener((__, ___, v) -> { if (v != null) setStrength(v); });
        VBox box = new VBox(6, auto, new HBox(6, new Label("Strength"), strength));
        // The help text is still kept current when it is hidden; the label is just not added to
        // the box.
        if (showsHelp) box.getChildren().add(help);
        return box;
    }
}
