package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.Units;

import java.util.function.DoubleConsumer;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * A speed field in the current units, its unit label and a button that hands
 * the typed value to a callback. Pressing Enter in the field does the same.
 */
public final class SpeedApplyRow extends HBox {
    private final TextField field = new TextField();

    public SpeedApplyRow(double prefillMMPerMin, Units units,
                         String button, DoubleConsumer apply) {
        super(4);
        setAlignment(Pos.CENTER_LEFT);
        // The prefill is given in mm per minute and shown in the current units.
        field.setText(text(units.fromMM(prefillMMPerMin)));
        field.setAlignment(Pos.CENTER_RIGHT);
        field.setPrefColumnCount(5);
        field.setMinWidth(72);
        field.setMaxWidth(72);
        // Does nothing when the text is not a number; the value is passed in the current units,
        // not converted back to mm.
        Runnable go = () -> {
            Double typed = typed();
            if (typed != null) apply.accept(typed);
        };
        field.setOnAction(e -> go.run());
        Label unit = new Label(units.feedAbbreviation());
        unit.getStyleClass().add("secondary");
        Button use = UI.button(button, go);
        use.getStyleClass().add("small");
        getChildren().addAll(field, unit, use);
    }

    /** Null if it does not read as a number. */
    public Double typed() {
        // Surrounding spaces are ignored; "NaN" and "Infinity" still parse as numbers.
        try { return Double.parseDouble(field.getText().strip()); }
        catch (NumberFormatException e) { return null; }
    }

    /** Rounded to tenths; a whole number shows as "80", never "80.0". */
    static String text(double v) {
        // For example 79.96 rounds to 80.0 and shows as "80"; 12.34 shows as "12.3".
        double tenths = Math.round(v * 10) / 10.0;
        return tenths == Math.rint(tenths) ? Long.toString((long) tenths) : Double.toString(tenths);
    }
}
