package com.evmevik.burin.kit;

import com.evmevik.burin.core.Units;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Inspector number-field primitives.
 */
public final class Fields {
    private Fields() {}

    /** Format value to max fraction-digits, '.' decimal separator, no grouping. */
    public static String format(double v, int maxFraction) {
        // NaN and infinities show as an empty field.
        if (!Double.isFinite(v)) return "";
        // new BigDecimal(double) keeps the exact binary value, so rounding happens once at the
        // target scale, e.g. 2.675 with 2 digits gives "2.67".
        BigDecimal d = new BigDecimal(v).setScale(maxFraction, RoundingMode.HALF_EVEN)
                .stripTrailingZeros();
        // Catches values that round to zero, including negative ones such as -0.0001, so they show
        // as "0" and never as "-0".
        if (d.signum() == 0) return "0";
        // stripTrailingZeros can leave a negative scale for integers; normalize.
        if (d.scale() < 0) d = d.setScale(0);
        return d.toPlainString();
    }

    /** Tolerant double parse (accepts '.' or ',' as decimal separator). */
    public static Double parse(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.isEmpty()) return null;
        // A comma is read as the decimal separator only when no '.' is present, so "1,5" parses as
        // 1.5.
        if (s.indexOf('.') < 0) s = s.replace(',', '.');
        try {
            double v = Double.parseDouble(s);
            // Inputs that overflow to infinity, or parse as "NaN", are rejected as null.
            return Double.isFinite(v) ? v : null;
        } catch (NumberFormatException e) { return null; }
    }

    /**
     * A labeled numeric field backed by a getter and setter, with an optional
     * trailing unit label. Applies on Enter / focus-loss; skips no-op edits.
     */
    public static class NumberField extends HBox {
        private final TextField field = new TextField();
        private final DoubleSupplier get;
        private final DoubleConsumer set;
        private final int maxFraction;
        private Label unitLabel;

        public NumberField(String title,
                           DoubleSupplier get, DoubleConsumer set, int maxFraction,
                           String unit, double unitWidth) {
            super(6);
            this.get = get; this.set = set; this.maxFraction = maxFraction;
            setAlignment(Pos.CENTER_LEFT);

            Label l = new Label(title);
            l.setMinWidth(Region.USE_PREF_SIZE);
            l.getStyleClass().add("form-label");

            Region gap = new Region(); gap.getStyleClass().add("form-gap");
            HBox.setHgrow(gap, Priority.ALWAYS);

            field.setAlignment(Pos.CENTER_RIGHT);
            field.setPrefColumnCount(6);
            field.setMinWidth(70);
            field.setOnAction(e -> commit());
            field.focusedProperty().addListener((o, was, now) -> { if (!now) commit(); });

            getChildren().addAll(l, gap, field);
            if (unit != null) {
                Label u = new Label(unit);
                u.getStyleClass().add("secondary");
                u.setMinWidth(unitWidth);
                getChildren().add(u);
                unitLabel = u;
            }
            refresh();
        }

        /** Re-read the value into the field (call when the document changes). */
        public void refresh() {
            // A field being typed into is left alone so a refresh doesn't overwrite the user's
            // edit.
            if (!field.isFocused()) field.setText(format(get.getAsDouble(), maxFraction));
        }

        public TextField field() { return field; }

        /** Update the trailing unit label (for a units switch). */
        public void setUnit(String unit) {
            if (unitLabel != null && !unitLabel.getText().equals(unit)) unitLabel.setText(unit);
        }

        private void commit() {
            Double v = parse(field.getText());
            // Only a real change reaches the setter, so pressing Enter followed by focus loss
            // commits once, and text left as shown keeps the model's unrounded value.
            double cur = get.getAsDouble();
            if (v != null && Math.abs(v - cur) > 0
                    && !field.getText().equals(format(cur, maxFraction))) set.accept(v);
            // Always rewrites the text from the model, which reverts invalid input and shows the
            // value as the setter stored it.
            field.setText(format(get.getAsDouble(), maxFraction)); // normalize
        }
    }

    /** A length field wired to a mm value + display conversion. */
    public static final class LengthField extends NumberField {
        /**
         * The model value stays in mm; the field shows and accepts values in the chosen units.
         */
        public LengthField(String title, DoubleSupplier mm, DoubleConsumer setMM,
                           Units u) {
            super(title,
                    () -> u.fromMM(mm.getAsDouble()),
                    v -> setMM.accept(u.toMM(v)),
                    u.displayDecimals(), u.abbreviation(), 24);
        }
    }

    /** A feed-rate field wired to a mm/min value + display conversion. */
    public static final class FeedField extends NumberField {
        public FeedField(String title, DoubleSupplier mmPerMin, DoubleConsumer setMMPerMin,
                         Units u) {
            // The same length conversion applies to mm/min, since the time unit stays minutes; one
            // decimal place is shown.
            super(title,
                    () -> u.fromMM(mmPerMin.getAsDouble()),
                    v -> setMMPerMin.accept(u.toMM(v)),
                    1, u.feedAbbreviation(), 52);
        }
    }
}
