/*
 * Reads and writes the freehand smoothing preferences through VectorToolsSettings and builds a
 * small JavaFX panel to edit them. The automatic flag falls back to the stored strength when it is
 * unset, and strength is clamped to 1..3 on both read and write. The panel saves each change as
 * soon as it happens through its listeners, and turning automatic off disables the strength picker
 * and swaps the help text.
 */
package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.DisplayOrder;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Smoothing preferences. When no automatic flag is stored, it is derived from the
 * `freehand.smoothing` strength value.
 */
public final class SmoothingSettings {
    static final String autoKey = "smoothing.auto";
    static final String strengthKey = "freehand.smoothing";

    private SmoothingSettings() {}

    public static boolean automatic() {
        Boolean value = VectorToolsSettings.bool(autoKey);
        if (value != null) {
            return value;
        }
        // With no flag stored, a stored strength of 0 turns automatic smoothing off; a missing
        // strength counts as 2, so the default is on.
        Integer legacy = VectorToolsSettings.integer(strengthKey);
        int strength = legacy != null ? legacy : 2;
        return strength != 0;
    }

    public static void setAutomatic(boolean value) {
        VectorToolsSettings.set(autoKey, value);
    }

    public static int strength() {
        Integer value = VectorToolsSettings.integer(strengthKey);
        int strength = value != null ? value : 2;
        // Out-of-range stored values are clamped on read, so 0 reads as 1 and 5 reads as 3, even
        // though automatic() still sees the 0.
        return Math.max(1, Math.min(3, strength));
    }

    public static void setStrength(int value) {
        VectorToolsSettings.set(strengthKey, Math.max(1, Math.min(3, value)));
    }

    /** The smoothing controls, optionally followed by help text. */
    public static Node view(boolean showsHelp) {
        CheckBox automatic = new CheckBox("Smooth freehand drawing automatically");
        automatic.setSelected(automatic());

        ChoiceBox<Integer> strength = new ChoiceBox<>(FXCollections.observableArrayList(
                DisplayOrder.sorted(List.of(1, 2, 3), v -> switch (v) {
                    case 1 -> "Light";
                    case 2 -> "Medium";
                    default -> "Strong";
                })));
        strength.setConverter(new StringConverter<>() {
            @Override
            public String toString(Integer value) {
                if (value == null) {
                    return "";
                }
                return switch (value) {
                    case 1 -> "Light";
                    case 2 -> "Medium";
                    default -> "Strong";
                };
            }

            @Override
            public Integer fromString(String text) { return null; }
        });
        strength.setValue(strength());
        // The picker is only enabled while automatic smoothing is on; the listener below keeps
        // this in step with later toggles.
        strength.setDisable(!automatic.isSelected());

        Label help = new Label();
        help.setWrapText(true);
        help.setStyle("-fx-font-size: 0.85em; -fx-text-fill: -fx-mid-text-color;");
        Runnable updateHelp = () -> help.setText(automatic.isSelected()
                ? "Strokes are smoothed when you finish them; right-click one and choose "
                        + "Remove Smoothing to get the stroke as drawn."
                : "Strokes stay as drawn; right-click a vector and choose Smooth to clean it up.");
        updateHelp.run();

        // Each toggle is written to settings at once, with no separate apply step.
        automatic.selectedProperty().addListener((observable, oldValue, newValue) -> {
            setAutomatic(newValue);
            strength.setDisable(!newValue);
            updateHelp.run();
        });
        strength.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Skips null so that unboxing into setStrength's int parameter cannot throw.
            if (newValue != null) {
                setStrength(newValue);
            }
        });

        // The help label is always built and kept current, but it is only added to the layout when
        // showsHelp is true.
        VBox view = new VBox(6, automatic, new HBox(6, new Label("Strength"), strength));
        if (showsHelp) {
            view.getChildren().add(help);
        }
        return view;
    }
}
