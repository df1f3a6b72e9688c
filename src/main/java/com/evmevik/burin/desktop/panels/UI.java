package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.machine.JobTimeText;
import com.evmevik.burin.desktop.Icons;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/** Form building blocks shared by all panels: labelled aligned rows, switch rows, buttons and groups. */
public final class UI {
    private UI() {}

    /** Uppercase section header. */
    public static Label sectionHeader(String title) {
        Label l = new Label(title.toUpperCase(Locale.ROOT));
        l.getStyleClass().add("section-header");
        return l;
    }

    /** Wrap a dialog's content for a ScrollPane viewport: insets live HERE (inside the viewport),
     * so they scroll with the content — and keep their margin whether the content overflows or
     * not. StackPane sizes its child to the viewport, so centered content still centers. */
    public static ScrollPane dialogScroll(javafx.scene.Node form) {
        StackPane margins = new StackPane(form);
        margins.getStyleClass().add("dialog-margins");
        ScrollPane scroll = new ScrollPane(margins);
        scroll.getStyleClass().add("dialog-scroll");
        return scroll;
    }

    /** A bordered group card with hairline-separated rows (system-settings style). */
    public static VBox group(String title, javafx.scene.Node... rows) {
        VBox panel = new VBox();
        panel.getStyleClass().add("form-group");
        for (javafx.scene.Node r : rows) {
            // Null rows are skipped, so callers can pass conditional rows inline without building
            // a list.
            if (r == null) continue;
            r = switchFor(r);
            // A divider goes only between rows: none above the first, none below the last.
            if (!panel.getChildren().isEmpty()) {
                Separator line = new Separator();
                line.getStyleClass().add("form-group-divider");
                panel.getChildren().add(line);
            }
            r.getStyleClass().add("form-group-row");
            panel.getChildren().add(r);
        }
        // With no title the bare card is returned; otherwise the caller gets a wrapper VBox, not
        // the card itself.
        if (title == null) return panel;
        Label h = new Label(title);
        h.getStyleClass().add("form-group-title");
        return new VBox(h, panel);
    }

    /** A group whose title renders as a SectionChipHeader above the card. */
    public static VBox chipGroup(String title, javafx.scene.Node... rows) {
        VBox panel = group(null, rows);
        return title == null ? panel : new VBox(new SectionChipHeader(title), panel);
    }

    /** Rewrite a labelled CheckBox into the left-label-right-switch row form. Mutates the
     * caller's node, then wraps it; a CheckBox already styled as a switch is left alone. */
    private static javafx.scene.Node switchFor(javafx.scene.Node r) {
        // Only a CheckBox with visible text is rewritten; an unlabelled box or one already marked
        // "switch" passes through unchanged, so a second pass is harmless.
        if (!(r instanceof CheckBox cb) || cb.getText() == null || cb.getText().isEmpty()
                || cb.getStyleClass().contains("switch")) return r;
        Label l = new Label(cb.getText());
        l.getStyleClass().add("form-label");
        l.setWrapText(true);
        l.setMaxWidth(Double.MAX_VALUE);
        l.setMinWidth(0);
        // Text set after construction must still reach the label; the box itself hides once empty.
        cb.textProperty().addListener((o, was, now) -> {
            if (now != null && !now.isEmpty()) {
                l.setText(now);
                cb.setText("");
            }
        });
        // Keep the accessible name after clearing the (now hidden-duplicate) visible text.
        cb.setAccessibleText(cb.getText());
        cb.setText("");
        cb.getStyleClass().add("switch");
        l.disableProperty().bind(cb.disableProperty());
        HBox.setHgrow(l, Priority.ALWAYS);
        HBox h = new HBox(12, l, cb);
        h.setAlignment(Pos.CENTER_LEFT);
        // The label acts as part of the hit target, but respects the disabled state so a disabled
        // switch cannot be toggled through its text.
        l.setOnMouseClicked(e -> { if (!cb.isDisabled()) cb.fire(); });
        // Tied to the CheckBox, not the row, so callers marking the control don't hide label + knob.
        h.visibleProperty().bind(cb.visibleProperty());
        h.managedProperty().bind(cb.managedProperty());
        return h;
    }

    /** A label on the left and an arbitrary control at the far right — the row form behind the
     * group cards. */
    public static HBox groupRow(String title, javafx.scene.Node control) {
        Label l = new Label(title);
        l.getStyleClass().add("form-label");
        // USE_PREF_SIZE keeps the label from being truncated when the row is narrow; the gap
        // region absorbs the squeeze instead.
        l.setMinWidth(Region.USE_PREF_SIZE);
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox h = new HBox(12, l, gap, control);
        h.setAlignment(Pos.CENTER_LEFT);
        return h;
    }

    /** A labelled form row whose field stretches to fill the width (left label, right field). */
    public static HBox fieldRow(String title, javafx.scene.Node field) {
        Label l = new Label(title);
        l.setMinWidth(Region.USE_PREF_SIZE);
        l.getStyleClass().add("form-label");
        HBox.setHgrow(field, Priority.ALWAYS);
        // Only a Region's max width can be lifted; other nodes keep their own maximum and may not
        // stretch despite the hgrow.
        if (field instanceof Region r) r.setMaxWidth(Double.MAX_VALUE);
        HBox h = new HBox(8, l, field);
        h.getStyleClass().add("form-row");
        h.setAlignment(Pos.CENTER_LEFT);
        // Multi-line fields read best top-aligned: the label hugs the first line.
        if (field instanceof TextArea t && !t.getStyleClass().contains("wrapping-field")) {
            h.setStyle("-fx-alignment: top-left; -fx-padding: 6 0 6 0;");
            l.setPadding(new Insets(4, 0, 0, 0));
        }
        return h;
    }

    /** Mark a standalone label as an aligned form label and prevent it from ever shrinking below
     * its text (a truncated label is unreadable and unidentifiable). */
    public static HBox keepWidth(Label label) {
        if (!label.getStyleClass().contains("form-label")) label.getStyleClass().add("form-label");
        HBox box = new HBox(label);
        box.setMinWidth(Region.USE_PREF_SIZE);
        box.setMaxHeight(Region.USE_PREF_SIZE);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    /** A text field that wraps its content like a text view but grows no taller than four lines
     * (then scrolls), and leaves Enter/Tab to navigate the containing form instead of typing. */
    public static TextArea wrappingField(String text, Consumer<String> onChange) {
        TextArea a = new TextArea();
        a.getStyleClass().add("wrapping-field");
        a.setWrapText(true);
        a.setPrefRowCount(1);
        a.setPrefColumnCount(12);
        a.setMinWidth(80);
        // Without this the area could be squeezed below the row count chosen by fit, clipping
        // lines.
        a.setMinHeight(Region.USE_PREF_SIZE);
        a.setTextFormatter(new TextFormatter<>(change -> {
            // Pasted or typed line breaks become spaces, so the value stays single-line, e.g.
            // "a\r\nb" becomes "a b" (CRLF collapses to one space, not two).
            if (change.getText().indexOf('\n') >= 0 || change.getText().indexOf('\r') >= 0)
                change.setText(change.getText().replace("\r\n", " ").replace('\n', ' ').replace('\r', ' '));
            return change;
        }));
        a.setText(text != null ? text : "");
        // An event filter runs before the TextArea's own handling, so Enter never inserts a
        // newline and Tab never inserts a tab.
        a.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ENTER) {
                e.consume();
                focusNeighbor(a, false);
            } else if (e.getCode() == KeyCode.TAB && !e.isControlDown()) {
                e.consume();
                focusNeighbor(a, e.isShiftDown());
            }
        });
        // Size the row count to the text at the current width: short notes stay as compact as a
        // field, long notes grow to four lines and then scroll.
        Runnable fit = () -> {
            // Below 20 px of usable width (e.g. before first layout, when width is 0) the
            // measurement is skipped and one row is used.
            double width = a.getWidth() - 14; // text-area insets + vertical scrollbar slack
            int rows = 1;
            if (width > 20) {
                // An empty text is measured as "X" so an empty field still measures one line
                // rather than zero.
                Text probe = new Text(a.getText().isEmpty() ? "X" : a.getText());
                probe.setFont(a.getFont());
                Text line = new Text("X");
                line.setFont(a.getFont());
                probe.setWrappingWidth(width);
                double lineHeight = line.getLayoutBounds().getHeight();
                // Rows are measured height over single-line height, e.g. 51 px over 17 px gives 3
                // rows; rounding absorbs small line-spacing differences.
                if (lineHeight > 0) rows = (int) Math.round(probe.getLayoutBounds().getHeight() / lineHeight);
            }
            rows = Math.max(1, Math.min(4, rows));
            // Only a change in row count triggers layout, so width listeners firing during the
            // resulting layout do not loop.
            if (a.getPrefRowCount() != rows) {
                a.setPrefRowCount(rows);
                // Every ancestor is asked to relayout, because a change in preferred height must
                // propagate up to the enclosing form.
                for (javafx.scene.Parent p = a.getParent(); p != null; p = p.getParent()) p.requestLayout();
            }
        };
        // onChange also fires for the initial setText above? No: the listener is added after it,
        // so the initial value is not reported.
        a.textProperty().addListener((o, was, now) -> { onChange.accept(now); fit.run(); });
        a.widthProperty().addListener((o, was, now) -> fit.run());
        a.fontProperty().addListener((o, was, now) -> fit.run());
        return a;
    }

    /** Move keyboard focus to the next/previous focusable control in the scene, like Tab does. */
    static void focusNeighbor(Node from, boolean backwards) {
        // A node not yet in a scene has no focus order; the key is consumed but focus stays put.
        if (from.getScene() == null || from.getScene().getRoot() == null) return;
        List<Node> order = new ArrayList<>();
        collectFocusable(from.getScene().getRoot(), order);
        int i = order.indexOf(from);
        // Focus stays put if the field is not itself in the traversal list, or is the only
        // focusable node.
        if (i < 0 || order.size() < 2) return;
        // The index wraps around at both ends; adding size first keeps the index non-negative when
        // stepping back from 0.
        Node next = order.get((i + (backwards ? -1 : 1) + order.size()) % order.size());
        next.requestFocus();
    }

    private static void collectFocusable(Node n, List<Node> out) {
        // Invisible or disabled subtrees are pruned entirely, matching what Tab can reach.
        if (!n.isVisible() || n.isDisabled()) return;
        if (n.isFocusTraversable()) out.add(n);
        // Composite controls (ComboBox, DatePicker, ...) own their internal focus targets;
        // stepping into their children would jump focus straight past the whole control.
        if (n instanceof Parent p && !(n instanceof Control && n.isFocusTraversable()))
            for (Node c : p.getChildrenUnmodifiable()) collectFocusable(c, out);
    }

    /** A label at the leading edge and a switch at the trailing edge of a group row. */
    public static HBox switchRow(String title, boolean on, Consumer<Boolean> changed) {
        CheckBox box = new CheckBox();
        box.getStyleClass().add("switch");
        box.setSelected(on);
        // setOnAction fires only on user toggles, so the initial setSelected does not call
        // changed.
        box.setOnAction(e -> changed.accept(box.isSelected()));
        box.setAccessibleText(title);
        return groupRow(title, box);
    }

    /** An inline explanatory paragraph beneath a settings group — smaller text, secondary
     * colour: the place to explain what a group does. */
    public static VBox groupNote(String text) {
        VBox v = new VBox(caption(text));
        v.getStyleClass().addAll("form-group", "form-group-note");
        return v;
    }

    /** The caption recipe used repeatedly: small, dimmed, wrapping. */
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

    /** A button with a leading icon. */
    public static Button button(String title, String symbol, Runnable action) {
        Button b = button(title, action);
        b.setGraphic(Icons.node(symbol, 16));
        b.setGraphicTextGap(6);
        // Mnemonic parsing is disabled only for this overload; the plain button keeps the default.
        b.setMnemonicParsing(false); // titles are literal; "_" must not become an accelerator
        return b;
    }

    /** An icon-only (no label) button carrying a help tooltip. */
    public static Button iconButton(String symbol, String help, Runnable action) {
        // The empty title leaves the icon as the only visible content.
        Button b = button("", action);
        b.setGraphic(Icons.node(symbol, 16));
        b.getStyleClass().add("icon-button");
        return help(b, help);
    }

    /** Attach the standard help tooltip — safe to call with null/empty text anywhere. */
    public static <T extends Control> T help(T control, String text) {
        if (text != null && !text.isEmpty()) control.setTooltip(new Tooltip(text));
        return control;
    }

    /** A fieldset: an icon+label legend above the given content, laid out in a bordered, padded
     * body. A separate visual from {@link #group}, the rounded settings card. */
    public static VBox fieldset(String title, String symbol, Node... content) {
        Label legend = new Label(title, Icons.node(symbol, 15));
        legend.setGraphicTextGap(6);
        legend.getStyleClass().add("fieldset-title");
        VBox body = new VBox(6, content);
        body.getStyleClass().add("fieldset");
        body.setPadding(new Insets(8));
        return new VBox(4, legend, body);
    }

    /** A job's estimated run time, formatted by the core formatter. */
    public static String formatDuration(double s) {
        return JobTimeText.duration(s);
    }
}
