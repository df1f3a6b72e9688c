package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolSearch;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.bits.ToolHierarchy;
import com.evmevik.burin.desktop.Icons;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Type-ahead bit search with ranked suggestions, built on {@link
 * com.evmevik.burin.core.ToolSearch}.
 *
 * <p>Suggestions show while the field has text. Up and Down move the
 * highlight, Return picks the highlighted row, and Esc hides the suggestions
 * without clearing the text.
 *
 * <p>By default a pick clears the field. With {@code keepText} the text stays
 * and the suggestions are hidden instead.
 */
public final class ToolSearchField extends VBox {

    /** Most suggestions listed for a query. */
    public static final int maxSuggestions = 12;

    private final Supplier<List<Tool>> tools;
    private final Units units;
    private final boolean keepText;     // keep the query after a pick
    private final Consumer<Tool> onPick;

    private final TextField field = new TextField();
    private final Button clear = new Button("✕");
    private final VBox rows = new VBox();
    private final ScrollPane list = new ScrollPane(rows);
    private final Label none = new Label();

    private final List<Runnable> textListeners = new ArrayList<>();
    private List<Tool> shown = List.of();
    private int highlight = 0;
    private boolean dismissed = false;  // suggestions hidden without clearing

    /**
     * @param tools      the library, re-read on every update so it is never stale
     * @param placeholder prompt text; null for the standard "Search bits by name, size
     *                    or folder"
     * @param keepText   true = keep the query in the field after a pick and hide the
     *                    suggestions; false = clear the field
     * @param onPick     called with the chosen bit
     */
    public ToolSearchField(Supplier<List<Tool>> tools, String placeholder, Units units,
                           boolean keepText, Consumer<Tool> onPick) {
        super(4);
        this.tools = tools;
        this.units = units;
        this.keepText = keepText;
        this.onPick = onPick;
        getStyleClass().add("tool-search");

        field.setPromptText(placeholder != null ? placeholder
                                                : "Search bits by name, size or folder");
        field.getStyleClass().add("tool-search-field");
        HBox.setHgrow(field, Priority.ALWAYS);

        clear.getStyleClass().add("borderless");
        clear.setTooltip(new Tooltip("Clear"));
        clear.setOnAction(e -> field.setText(""));

        var glass = new Label("", Icons.node("magnifyingglass", 14));
        glass.getStyleClass().add("secondary");

        var box = new HBox(6, glass, field, clear);
        box.setAlignment(Pos.CENTER_LEFT);

        list.setFitToWidth(true);
        list.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        list.getStyleClass().add("tool-search-list");
        none.getStyleClass().add("caption");
        none.setPadding(new Insets(0, 0, 0, 4));

        getChildren().add(box);

        // Any text change restarts the highlight at the top and brings dismissed suggestions back.
        field.textProperty().addListener((o, a, b) -> {
            highlight = 0;
            dismissed = false;
            update();
            // Iterates over a copy so a listener may add listeners without a
            // ConcurrentModificationException.
            List.copyOf(textListeners).forEach(Runnable::run);
        });
        field.setOnAction(e -> {       // Return = the highlighted row
            // The bounds check covers an empty list and the dismissed check a hidden one. In
            // those cases Return picks nothing.
            if (!dismissed && highlight >= 0 && highlight < shown.size()) pick(shown.get(highlight));
        });
        field.setOnKeyPressed(e -> {
            switch (e.getCode()) {
                case DOWN -> {
                    // Down also reopens suggestions that Esc had hidden. Up leaves them hidden.
                    if (!shown.isEmpty()) { dismissed = false;
                        highlight = Math.min(highlight + 1, shown.size() - 1); update(); e.consume(); }
                }
                case UP -> {
                    if (!shown.isEmpty()) { highlight = Math.max(highlight - 1, 0); update(); e.consume(); }
                }
                case ESCAPE -> {   // hide the suggestions; once hidden, Esc passes on
                    // Consumed only the first time, so a second Esc can reach a parent, for
                    // example to close a dialog.
                    if (!dismissed && !field.getText().isEmpty()) {
                        dismissed = true; update(); e.consume();
                    }
                }
                default -> { }
            }
        });

        update();
    }

    /** A search field with the standard prompt that clears on a pick. */
    public ToolSearchField(Supplier<List<Tool>> tools, Units units, Consumer<Tool> onPick) {
        this(tools, null, units, false, onPick);
    }

    /** The current query text. */
    public String text() { return field.getText(); }

    /** Set the query text; null clears it. */
    public void setText(String text) { field.setText(text == null ? "" : text); }

    /** Be told every time the query changes. */
    public void addTextListener(Runnable listener) { textListeners.add(listener); }

    /** The text field, for a client that restyles its prompt or width. */
    public TextField field() { return field; }

    /** The ranked bits for a query, at most {@link #maxSuggestions}. */
    public static List<Tool> matches(List<Tool> tools, String query) {
        var out = new ArrayList<Tool>();
        for (var m : ToolSearch.rank(tools, query, maxSuggestions))
            out.add(m.tool());
        return out;
    }

    private void update() {
        String text = field.getText();
        clear.setVisible(!text.isEmpty());
        clear.setManaged(!text.isEmpty());

        // The supplier is re-queried on each update. shown is filled even while dismissed, so the
        // arrow keys still see the matches.
        shown = text.isEmpty() ? List.of() : matches(tools.get(), text);

        // Clears both the list and the empty-state label before deciding which one, if either, to
        // add back.
        getChildren().removeAll(list, none);
        if (text.isEmpty() || dismissed) return;   // nothing to show while empty or dismissed

        if (shown.isEmpty()) {
            none.setText("No bits match “" + text + "”.");
            getChildren().add(none);
            return;
        }
        rows.getChildren().clear();
        for (int i = 0; i < shown.size(); i++) {
            var t = shown.get(i);
            int index = i;
            var name = new Label(t.shortName());
            var detail = new Label(detail(t, units));
            detail.getStyleClass().add("caption");

            // The highlighted row gets the accent background and white text inline.
            var row = new VBox(1, name, detail);
            row.setMinHeight(36);
            row.setPadding(new Insets(2, 8, 2, 8));
            row.getStyleClass().add(i == highlight ? "tool-search-row-highlighted"
                                                   : "tool-search-row");
            if (i == highlight) {
                row.setStyle("-fx-background-color: -fx-accent;");
                name.setStyle("-fx-text-fill: white;");
                detail.setStyle("-fx-text-fill: rgba(255,255,255,0.85);");
            }
            Tooltip.install(row, new Tooltip(
                    t.name + "\n" + folderText(t.group)));
            row.setOnMouseEntered(e -> {
                // The check avoids rebuilding every row on each mouse move within the same row. A
                // rebuild replaces the row node under the pointer.
                if (highlight != index) { highlight = index; update(); }
            });
            row.setOnMouseClicked(e -> pick(t));
            rows.getChildren().add(row);
        }
        // Each row is about 40 px, and the viewport shows at most 6 rows before scrolling. For
        // example, 3 matches give a 120 px viewport and a 124 px maximum.
        list.setPrefViewportHeight(Math.min(shown.size(), 6) * 40);
        list.setMaxHeight(Math.min(shown.size(), 6) * 40 + 4);
        getChildren().add(list);

        // Keep the highlighted row in view while arrowing through a long list.
        if (shown.size() > 6) {
            // Scrolls in proportion to the highlight. For example, row 6 of 12 gives 6 / 11 ≈
            // 0.55. The size ≤ 1 branch cannot run inside this block.
            list.setVvalue(shown.size() <= 1 ? 0 : (double) highlight / (shown.size() - 1));
        }
    }

    private void pick(Tool t) {
        onPick.accept(t);
        // Setting dismissed before update() keeps the text but hides the list. Without keepText,
        // clearing the text fires the listener, which resets the state instead.
        if (keepText) { dismissed = true; update(); }
        else field.setText("");
    }

    /**
     * One secondary line: the bit's type, size, angle and tip radius where they
     * apply, its feed rate, and its folder breadcrumb. A laser shows power, feed
     * and beam size instead.
     */
    public static String detail(Tool t, Units units) {
        if (t.isLaser()) {
            return String.join(" · ", t.type.label(),
                    CFormat.fixed(t.laserPower * 100, 0) + "% power",
                    CFormat.fixed(units.fromMM(t.feedRate), 0) + " " + units.feedAbbreviation(),
                    "beam " + CFormat.g(t.diameter) + " mm",
                    folderText(t.group));
        }
        var parts = new ArrayList<String>();
        parts.add(t.type.label());
        parts.add(units.format(t.diameter) + " " + units.abbreviation());
        if (t.type.hasAngle()) parts.add(CFormat.g(t.angle) + "°");
        // The tip radius is listed only when it is positive, so a zero radius on a type that
        // supports one adds nothing.
        if (t.type.hasTipRadius() && t.tipRadius > 0)
            parts.add("R " + units.format(t.tipRadius));
        parts.add("F " + CFormat.fixed(units.fromMM(t.feedRate), 0)
                + " " + units.feedAbbreviation());
        parts.add(folderText(t.group));
        return String.join(" · ", parts);
    }

    /** The folder breadcrumb for a group. */
    public static String folderText(String group) {
        return ToolHierarchy.breadcrumb(group);
    }
}
