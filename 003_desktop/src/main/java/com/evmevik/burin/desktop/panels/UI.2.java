package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.desktop.Icons;

import java.util.Locale;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/** Shared styled building blocks for panels, dialogs and the inspector. */
public final class UI {
    private UI() {}

    /** The small uppercase label that introduces a sidebar section, styled by {@code .section-header}. */
    public static Label sectionHeader(String title) {
        Label l = new Label(title.toUpperCase(Locale.ROOT));
        l.getStyleClass().add("section-header");
        return l;
    }

    /** The body of a dialog or sheet, set inside margins and a scroll pane. */
    public static ScrollPane dialogScroll(Node form) {
        StackPane margins = new StackPane(form);
        margins.getStyleClass().add("dialog-margins");
        ScrollPane scroll = new ScrollPane(margins);
        scroll.getStyleClass().add("dialog-scroll");
        return scroll;
    }

    /** A group with no heading — the card alone — for notes that belong to the switch or
     *  field beside them rather than to the group. */
    public static VBox groupNote(String text) {
        VBox v = new VBox(caption(text));
        v.getStyleClass().addAll("form-group", "form-group-note");
        return v;
    }

    /** A titled section of rows separated by dividers, with an optional heading above it.
     *  {@code null} rows are skipped. */
    public static VBox group(String title, Node... rows) {
        VBox panel = new VBox();
        panel.getStyleClass().add("form-group");
        for (Node r : rows) {
            if (r == null) continue;
            // A check-box written without the row helpers still lays out as a switch row.
            r = switchFor(r);
            // Dividers go only between rows, never before the first one, and skipped nulls leave
            // no gap.
            if (!panel.getChildren().isEmpty()) {
                Separator line = new Separator();
                line.getStyleClass().add("form-group-divider");
                panel.getChildren().add(line);
            }
            r.getStyleClass().add("form-group-row");
            panel.getChildren().add(r);
        }
        // With no title, the card is returned on its own without the heading column.
        if (title == null) return panel;
        Label h = new Label(title);
        h.getStyleClass().add("form-group-title");
        // The heading sits above the card in a plain column.
        return new VBox(h, panel);
    }

    /** A bare check-box with text becomes a settings row: its text as a wrapping label, the
     *  box as a switch beside it. */
    private static Node switchFor(Node r) {
        // Check-boxes that already carry the switch class, or have no text, are left as they are,
        // so a box is never wrapped twice.
        if (r instanceof CheckBox cb
                && cb.getText() != null && !cb.getText().isEmpty()
                && !cb.getStyleClass().contains("switch")) {
            Label l = new Label(cb.getText());
            // A check-box lays out its own text on one line, so a long label runs past the
            // card. The label is ours now; let it wrap.
            l.setWrapText(true);
            l.setMaxWidth(Double.MAX_VALUE);
            // Let the label shrink and wrap rather than push the switch off the row.
            l.setMinWidth(0);
            // Follow text set on the check-box later.
            cb.textProperty().addListener((obs, oldText, newText) -> {
                // Text set later moves to the label and is cleared from the box again; clearing it
                // fires this listener with empty text, which the check skips.
                if (newText != null && !newText.isEmpty()) {
                    l.setText(newText);
                    cb.setText("");
                }
            });
            // The text moves to a Label, so a screen reader has to be told what the switch is.
            cb.setAccessibleText(cb.getText());
            cb.setText("");
            cb.getStyleClass().add("switch");
            // Grey the label out together with the switch.
            l.disableProperty().bind(cb.disableProperty());
            HBox.setHgrow(l, Priority.ALWAYS);
            HBox h = new HBox(12, l, cb);
            h.setAlignment(Pos.CENTER_LEFT);
            // Clicking the label toggles the switch, as clicking a check-box's own text would.
            l.setOnMouseClicked(e -> { if (!cb.isDisabled()) cb.fire(); });
            // The row shows and takes space only while the check-box does.
            h.visibleProperty().bind(cb.visibleProperty());
            h.managedProperty().bind(cb.managedProperty());
            return h;
        }
        return r;
    }

    /** A titled row — label leading, control trailing — for rows that are values
     *  rather than switches. The label cannot wrap, so a title wider than the card
     *  pushes the control off the edge. */
    public static HBox groupRow(String title, Node control) {
        Label l = new Label(title);
        // Keeps the row's name whole; the gap and the control give way first.
        l.setMinWidth(Region.USE_PREF_SIZE);   // never elide or wrap the name of the row
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox h = new HBox(12, l, gap, control);
        h.setAlignment(Pos.CENTER_LEFT);
        return h;
    }

    /** A row with a trailing switch. The switch carries no text of its own; the row's
     *  {@code title} is also the switch's accessible text. */
    public static HBox switchRow(String title, boolean on, Consumer<Boolean> changed) {
        CheckBox box = new CheckBox();
        box.getStyleClass().add("switch");
        box.setSelected(on);
        box.setOnAction(e -> changed.accept(box.isSelected()));
        box.setAccessibleText(title);
        return groupRow(title, box);
    }

    public static Label caption(String text) {
        Label l = new Label(text);
        l.setWrapText(true);
        l.getStyleClass().add("caption");
        return l;
    }

    public static Button button(String title, Runnable action) {
        Button b = new Button(title);
        b.setOnAction(e -> action.run());
        return b;
    }

    /**
     * Icon buttons all use 16-point glyphs set 6 apart from the title.
     */
    public static Button button(String title, String symbol, Runnable action) {
        Button b = button(title, action);
        b.setGraphic(Icons.node(symbol, 16));
        b.setGraphicTextGap(6);
        // Show underscores in the title literally rather than as mnemonics.
        b.setMnemonicParsing(false);
        return b;
    }

    /** A symbol-only button; its help text becomes the tooltip. */
    public static Button iconButton(String symbol, String help, Runnable action) {
        Button b = button("", action);
        b.setGraphic(Icons.node(symbol, 16));
        b.getStyleClass().add("icon-button");
        return help(b, help);
    }

    /** Gives any control its tooltip. A null text or an empty one is skipped, so callers can
     *  pass straight through. */
    public static <T extends Control> T help(T control, String text) {
        if (text != null && !text.isEmpty()) {
            control.setTooltip(new Tooltip(text));
        }
        return control;
    }

    /** A titled block around a set of controls: a legend with a symbol above a padded box. */
    public static VBox fieldset(String title, String symbol, Node... content) {
        Label legend = new Label(title, Icons.node(symbol, 15));
        legend.setGraphicTextGap(6);
        legend.getStyleClass().add("fieldset-title");
        VBox body = new VBox(6, content);
        body.getStyleClass().add("fieldset");
        body.setPadding(new Insets(8));
        return new VBox(4, legend, body);
    }

    /** A CNC job's running time, as hours and minutes, minutes, or seconds. */
    public static String formatDuration(double s) {
        // Whole units are cut off, not rounded: 3725 s gives 62 min, so "1 h 2 min"; 59.9 s reads
        // as "59 s".
        int m = (int)(s / 60), h = m / 60;
        return h > 0 ? h + " h " + (m % 60) + " min"
                : m > 0 ? m + " min" : (int) s + " s";
    }
}
