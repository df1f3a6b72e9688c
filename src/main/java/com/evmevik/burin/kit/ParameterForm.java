package com.evmevik.burin.kit;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

/**
 * Descriptor-driven parameter forms — builds a parameter form from a list of
 * [ParameterDescriptor]s plus a [ParameterValues] store, grouping rows by
 * section.
 */
public final class ParameterForm {

    private ParameterForm() {}

    /** A titled group of related rows; `null` title means an untitled panel. */
    public record Section(String title, List<ParameterDescriptor> items) {}

    /** Group descriptors into ordered sections, first-appearance order. */
    public static List<Section> sections(List<ParameterDescriptor> descriptors) {
        // Linear scan per descriptor, so grouping is O(n·sections). Sections keep first-appearance
        // order and items keep input order within each section.
        List<Section> out = new ArrayList<>();
        for (ParameterDescriptor d : descriptors) {
            Section found = null;
            for (Section s : out) {
                // Duplicate titles are matched with Objects.equals, so descriptors with a null
                // section all fall into one untitled section. The scan does not break early, but
                // titles are unique in {@code out}, so at most one section can match.
                if (Objects.equals(s.title(), d.section())) { found = s; }
            }
            if (found != null) {
                // Works only because items are always built as a mutable ArrayList here. A Section
                // made elsewhere with List.of would throw on add.
                found.items().add(d);
            } else {
                List<ParameterDescriptor> items = new ArrayList<>();
                items.add(d);
                out.add(new Section(d.section(), items));
            }
        }
        return out;
    }

    /** Build a stacked parameter form with no leading section rows. */
    public static VBox build(List<ParameterDescriptor> descriptors,
                             ParameterValues values, Units units, Runnable onChange) {
        return build(descriptors, values, units, onChange, Map.of());
    }

    /** Build a stacked parameter form with rows injected into named sections.
     *  The injected row renders inside the section panel, above the descriptor
     *  rows. */
    public static VBox build(List<ParameterDescriptor> descriptors,
                             ParameterValues values, Units units, Runnable onChange,
                             Map<String, Node> extraRows) {
        return build(descriptors, values, units, onChange, extraRows, null);
    }

    /** [build] with a custom section header builder.
     *  {@code headerFor} receives the section title and returns a header node,
     *  or {@code null} to use the default title label. */
    public static VBox build(List<ParameterDescriptor> descriptors,
                             ParameterValues values, Units units, Runnable onChange,
                             Map<String, Node> extraRows,
                             Function<String, Node> headerFor) {
        VBox box = new VBox(14);
        box.getStyleClass().add("parameter-form");
        for (Section s : sections(descriptors)) {
            VBox panel = new VBox();
            panel.getStyleClass().add("form-group");
            // Extra rows are looked up by title only, so the untitled section can never get an
            // injected row. A key matching no section is silently ignored.
            Node extra = s.title() != null ? extraRows.get(s.title()) : null;
            if (extra != null) {
                extra.getStyleClass().add("form-group-row");
                panel.getChildren().add(extra);
            }
            for (ParameterDescriptor d : s.items()) {
                // A divider goes before every row except the first child. An injected extra row
                // therefore also gets a divider between it and the first descriptor row.
                if (!panel.getChildren().isEmpty()) {
                    Separator line = new Separator();
                    line.getStyleClass().add("form-group-divider");
                    panel.getChildren().add(line);
                }
                Node r = row(d, values, units, onChange);
                r.getStyleClass().add("form-group-row");
                panel.getChildren().add(r);
            }
            VBox section = new VBox();
            section.getStyleClass().add("form-section");
            if (s.title() != null) {
                // A headerFor that returns null for some titles falls back to the plain label for
                // just those sections.
                Node h = headerFor != null ? headerFor.apply(s.title()) : null;
                if (h == null) {
                    Label l = new Label(s.title());
                    l.getStyleClass().add("form-group-title");
                    h = l;
                }
                section.getChildren().add(h);
            }
            section.getChildren().add(panel);
            box.getChildren().add(section);
        }
        return box;
    }

    /** Build the control for a single descriptor — the row contents.
     *  Most callers want [build]; this is for embedding one row. */
    public static Node row(ParameterDescriptor d, ParameterValues values,
                           Units units, Runnable onChange) {
        return row(d, values, units, onChange, null, null);
    }

    /** Row overload with two extra parameters for zero-rows:
     *  {@code zeroValue} is the default nonzero value used when switching on,
     *  and {@code lastOn} remembers each cleared value by descriptor key so
     *  switching back on restores it rather than resetting to the default. */
    public static Node row(ParameterDescriptor d, ParameterValues values,
                           Units units, Runnable onChange,
                           Double zeroValue, Map<String, Double> lastOn) {
        // Controls call {@code changed} unconditionally, so a null callback is swapped for a
        // no-op.
        Runnable changed = onChange != null ? onChange : () -> {};
        VBox row = new VBox(3);
        row.setAlignment(Pos.CENTER_LEFT);
        if (d.zero() != null) {
            // Without a caller map, remembered values live only as long as this row's closures.
            // They are lost when the row is built again from outside.
            fillZeroRows(row, d, values, units, changed, zeroValue, lastOn != null ? lastOn : new HashMap<>());
        } else {
            row.getChildren().add(withInfo(control(d, d.label(), values, units, changed), d.detail()));
            addCaption(row, d);
        }
        return row;
    }

    /** Append the always-visible [ParameterDescriptor#help] caption under a row;
     *  [ParameterDescriptor#detail] also shows as its tooltip. */
    private static void addCaption(VBox row, ParameterDescriptor d) {
        if (d.help() == null) return;
        Label help = new Label(d.help());
        help.setWrapText(true);
        help.getStyleClass().add("caption");
        if (d.detail() != null) help.setTooltip(infoTooltip(d.detail()));
        row.getChildren().add(help);
    }

    /** (Re)build a zero-row into {@code row}: a switch (zero means off) or an
     *  auto/set segmented picker (zero means auto), with the value control shown
     *  while the value is nonzero. Turning off remembers the last nonzero value
     *  in {@code lastOn} by key; turning back on restores it, clamped to the
     *  descriptor's range, and rebuilds the row. */
    private static void fillZeroRows(VBox row, ParameterDescriptor d,
                                            ParameterValues values, Units units,
                                            Runnable changed, Double zeroValue,
                                            Map<String, Double> lastOn) {
        // The row is cleared and refilled on every toggle, so the value control appears or
        // disappears to match the new on/off state.
        row.getChildren().clear();
        ParameterDescriptor.ZeroMeans zero = d.zero();
        // "On" means strictly positive. A negative stored value shows as off, and turning off will
        // not remember it.
        boolean on = values.doubleValue(d) > 0;
        var turn = (Consumer<Boolean>) turnOn -> {
            if (turnOn) {
                // Restore priority is: the remembered value for this key, then the caller's
                // zeroValue, then the descriptor's own default.
                double v = lastOn.getOrDefault(d.key(),
                        zeroValue != null ? zeroValue : zero.value());
                if (d.range() != null) {
                    // Clamp to the range. For example, with a remembered 12.0 and range [0, 10],
                    // the restored value is 10.0.
                    v = Math.min(Math.max(v, d.range().lowerBound()), d.range().upperBound());
                }
                values.set(d.key(), v);
            } else {
                double v = values.doubleValue(d);
                // Only positive values are remembered, so turning off an already-zero row keeps
                // the earlier remembered value.
                if (v > 0) lastOn.put(d.key(), v);
                values.set(d.key(), 0.0);
            }
            // The store is updated and listeners are notified before the row rebuilds, so the new
            // row reads the updated value.
            changed.run();
            fillZeroRows(row, d, values, units, changed, zeroValue, lastOn);
        };
        Node top;
        String valueLabel;
        if (zero instanceof ParameterDescriptor.ZeroMeans.Off off) {
            CheckBox c = new CheckBox();
            c.getStyleClass().add("switch");
            c.setAccessibleText(off.switchLabel());
            c.setSelected(on);
            c.setOnAction(e -> turn.accept(c.isSelected()));
            Label l = new Label(off.switchLabel());
            l.getStyleClass().add("form-label");
            l.setWrapText(true);
            l.setMaxWidth(Double.MAX_VALUE);
            l.setMinWidth(0);
            // Clicking the label goes through fire(), so it reaches the same onAction path as
            // clicking the switch itself.
            l.setOnMouseClicked(e -> c.fire());
            HBox.setHgrow(l, Priority.ALWAYS);
            HBox h = new HBox(12, l, c);
            h.setAlignment(Pos.CENTER_LEFT);
            top = h;
            valueLabel = d.label();
        } else {
            // Any ZeroMeans that is not Off is treated as Auto. A third variant would throw
            // ClassCastException here.
            ParameterDescriptor.ZeroMeans.Auto auto = (ParameterDescriptor.ZeroMeans.Auto) zero;
            top = labeled(d.label(), segmented(auto.autoLabel(), "Set", on, turn));
            valueLabel = auto.valueLabel();
        }
        row.getChildren().add(withInfo(top, d.detail()));
        if (on) {
            row.getChildren().add(control(d, valueLabel, values, units, changed));
        }
        addCaption(row, d);
    }

    /** A two-segment picker, {@code first} / {@code second}, with the second
     *  segment selected when {@code secondOn}. Picking the segment that isn't
     *  the current one calls {@code changed} with {@code true} for the second,
     *  {@code false} for the first. */
    public static HBox segmented(String first, String second, boolean secondOn,
                                 Consumer<Boolean> changed) {
        ToggleGroup g = new ToggleGroup();
        HBox seg = new HBox();
        seg.getStyleClass().add("segmented");
        for (boolean isSecond : List.of(false, true)) {
            ToggleButton b = new ToggleButton(isSecond ? second : first);
            b.setToggleGroup(g);
            b.setSelected(secondOn == isSecond);
            b.setOnAction(e -> {
                // ToggleGroup lets a click deselect the selected button, so selection is forced
                // back on. That keeps exactly one segment selected.
                b.setSelected(true); // clicking the selected segment again keeps it selected
                // {@code secondOn} is fixed when the picker is built. The callback fires only on a
                // real change, and zero-rows rebuild the picker afterwards.
                if (secondOn != isSecond) changed.accept(isSecond);
            });
            seg.getChildren().add(b);
        }
        return seg;
    }

    private static Node control(ParameterDescriptor d, String label,
                                       ParameterValues values, Units units,
                                       Runnable changed) {
        return switch (d.kind().type()) {
            case length -> new Fields.LengthField(label, () -> values.doubleValue(d),
                    v -> { values.set(d.key(), v); changed.run(); }, units);
            case feed -> new Fields.FeedField(label, () -> values.doubleValue(d),
                    v -> { values.set(d.key(), v); changed.run(); }, units);
            case angle -> new Fields.NumberField(label, () -> values.doubleValue(d),
                    v -> { values.set(d.key(), v); changed.run(); }, 2, "°", 14);
            // Stored as a fraction and edited as a percent. For example, a stored 0.25 shows as
            // 25.0 and typing 40 stores 0.4.
            case percent -> new Fields.NumberField(label, () -> values.doubleValue(d) * 100,
                    v -> { values.set(d.key(), v / 100); changed.run(); }, 1, "%", 14);
            case number -> new Fields.NumberField(label, () -> values.doubleValue(d),
                    v -> { values.set(d.key(), v); changed.run(); }, 3, d.kind().unit(), 14);
            case integer -> {
                ClosedRange r = d.range();
                if (r != null) {
                    // Range bounds are truncated to int. For example, [0.5, 9.9] gives a spinner
                    // over 0..9.
                    Spinner<Integer> sp = new Spinner<>(
                            (int) r.lowerBound(), (int) r.upperBound(), values.integer(d));
                    sp.setPrefWidth(90);
                    sp.valueProperty().addListener((o, a, b) -> {
                        values.set(d.key(), b.intValue()); changed.run();
                    });
                    yield labeled(label, sp);
                }
                // Without a range, input is rounded to the nearest integer. For example, 2.5 is
                // stored as 3.
                yield new Fields.NumberField(label, () -> values.integer(d),
                        v -> { values.set(d.key(), (int) Math.round(v)); changed.run(); },
                        0, null, 0);
            }
            case bool -> {
                CheckBox c = new CheckBox();
                c.getStyleClass().add("switch");
                c.setAccessibleText(label);
                c.setSelected(values.bool(d));
                c.selectedProperty().addListener((o, a, b) -> {
                    values.set(d.key(), b.booleanValue()); changed.run();
                });
                // Clicking the label toggles the switch.
                Label l = new Label(label);
                l.getStyleClass().add("form-label");
                l.setWrapText(true);
                l.setMaxWidth(Double.MAX_VALUE);
                l.setMinWidth(0);
                // The disabled check keeps label clicks from toggling a disabled switch.
                l.setOnMouseClicked(e -> { if (!c.isDisabled()) c.fire(); });
                HBox.setHgrow(l, Priority.ALWAYS);
                HBox h = new HBox(12, l, c);
                h.setAlignment(Pos.CENTER_LEFT);
                yield h;
            }
            case choice -> {
                ComboBox<ParameterDescriptor.Choice> combo = new ComboBox<>();
                List<ParameterDescriptor.Choice> options =
                        d.kind().options() != null ? d.kind().options() : List.of();
                // Listed sorted by label.
                combo.getItems().setAll(DisplayOrder.sorted(options, ParameterDescriptor.Choice::label));
                combo.setCellFactory(lv -> new ChoiceCell());
                combo.setButtonCell(new ChoiceCell());
                String current = values.string(d);
                // Matching runs over the unsorted options. If several values match, the last one
                // wins. With no match the combo stays empty and nothing is written.
                for (var c : options) {
                    if (c.value().equals(current)) { combo.setValue(c); }
                }
                combo.valueProperty().addListener((o, a, b) -> {
                    // A null selection, such as after the items are cleared, is not written to the
                    // store.
                    if (b != null) { values.set(d.key(), b.value()); changed.run(); }
                });
                yield labeled(label, combo);
            }
            default -> new Label(label);
        };
    }

    /** Put an ⓘ info button beside {@code control} when {@code detail} is
     *  non-empty, letting the control grow to fill the row; otherwise return
     *  {@code control} unchanged. */
    public static Node withInfo(Node control, String detail) {
        if (detail == null || detail.isEmpty()) return control;
        HBox.setHgrow(control, Priority.ALWAYS);
        if (control instanceof Region r) r.setMaxWidth(Double.MAX_VALUE);
        HBox h = new HBox(6, control, infoButton(detail));
        h.setAlignment(Pos.CENTER_LEFT);
        return h;
    }

    /** The ⓘ button that opens [detail] in a popover when clicked, with the
     *  same text as a hover tooltip. */
    public static Button infoButton(String detail) {
        Button b = new Button("\u24D8"); // ⓘ
        b.getStyleClass().add("info-button");
        b.setFocusTraversable(false);
        b.setMnemonicParsing(false);
        b.setStyle("-fx-background-color: transparent; -fx-padding: 0 2 0 2;"
                + " -fx-font-size: 14px; -fx-text-fill: -fx-accent;");
        b.setAccessibleText("More about this setting");
        b.setTooltip(infoTooltip(detail));
        b.setOnAction(e -> {
            Label text = new Label(detail);
            text.setWrapText(true);
            text.setMaxWidth(320);
            // Keep the full height of the wrapped text.
            text.setMinHeight(Region.USE_PREF_SIZE);
            VBox body = new VBox(text);
            body.getStyleClass().add("info-popover");
            body.setStyle("-fx-background-color: -fx-control-inner-background;"
                    + " -fx-background-radius: 8; -fx-border-radius: 8;"
                    + " -fx-border-color: rgba(128,128,128,0.35);"
                    + " -fx-padding: 10 12 10 12;"
                    + " -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.25), 12, 0, 0, 3);");
            Popup popup = new Popup();
            popup.setAutoHide(true);
            popup.setHideOnEscape(true);
            popup.getContent().add(body);
            Bounds at = b.localToScreen(b.getBoundsInLocal());
            // A button that is not in a showing scene has no screen bounds, and the click then
            // does nothing.
            if (at != null && b.getScene() != null) {
                // Copy the scene's stylesheets so the popover's colour tokens
                // resolve, then show it below the button, right-aligned to it.
                body.getStylesheets().setAll(b.getScene().getStylesheets());
                // The left edge is the button's right edge minus the 320 label width, clamped at
                // 0. For example, a button ending at x=200 shows the popover at x=0.
                popup.show(b, Math.max(0, at.getMaxX() - 320), at.getMaxY() + 4);
            }
        });
        return b;
    }

    /** The hover tooltip [infoButton] shows besides its click popover. */
    public static Tooltip infoTooltip(String detail) {
        Tooltip t = new Tooltip(detail);
        t.setWrapText(true);
        t.setMaxWidth(360);
        return t;
    }

    private static Node labeled(String title, Node control) {
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        Label l = new Label(title);
        l.getStyleClass().add("form-label");
        // Without this the HBox could shrink the label below its text width, and the gap region
        // absorbs the squeeze instead.
        l.setMinWidth(Region.USE_PREF_SIZE); // never truncate the label
        HBox h = new HBox(12, l, gap, control);
        h.setAlignment(Pos.CENTER_LEFT);
        return h;
    }

    /** A combo-box cell drawing a choice's label; null renders empty. */
    private static final class ChoiceCell
            extends ListCell<ParameterDescriptor.Choice> {
        @Override
        protected void updateItem(ParameterDescriptor.Choice item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty || item == null ? null : item.label());
        }
    }
}
