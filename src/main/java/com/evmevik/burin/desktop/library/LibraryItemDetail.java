package com.evmevik.burin.desktop.library;

import com.evmevik.burin.core.catalog.CatalogLicense;
import com.evmevik.burin.core.catalog.LibraryDesign;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.LibraryModel;
import com.evmevik.burin.desktop.panels.UI;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * One selected library item's details in the inspector: an editable title and tags (changes
 * save back through the library), read-only facts, and the row actions.
 */
public final class LibraryItemDetail extends VBox {

    /**
     * Medium localized date in the computer's own time zone, so the added instant can be formatted
     * directly.
     */
    private static final DateTimeFormatter date =
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault());

    private final LibraryDesign item;
    private final TextField title = new TextField();
    private final TextField tags = new TextField();
    private final LibraryModel library;

    public LibraryItemDetail(AppModel model, LibraryDesign item, Runnable onRemove, Runnable onShare) {
        super(4);
        this.item = item;
        this.library = model.library;
        title.setPromptText("Title");
        title.setText(item.title);
        tags.setPromptText("Tags, separated by commas");
        tags.setText(String.join(", ", item.tags));
        tags.setStyle("-fx-font-size: 11px;");
        title.setOnAction(e -> commit());
        tags.setOnAction(e -> commit());
        // Save on blur as well as Enter.
        title.focusedProperty().addListener((o, was, now) -> { if (!now) commit(); });
        tags.focusedProperty().addListener((o, was, now) -> { if (!now) commit(); });
        getChildren().addAll(title, tags);

        // Size, format and date added, all on the one grey line.
        java.util.List<String> facts = new java.util.ArrayList<>();
        for (String f : java.util.List.of(item.sizeText(model.units()),
                item.format.toUpperCase(java.util.Locale.ROOT), "added " + date.format(item.added))) {
            // Empty parts, such as a blank size text, are skipped so no stray separator is left in
            // the joined line.
            if (!f.isEmpty()) facts.add(f);
        }
        getChildren().add(UI.caption(String.join(" · ", facts)));

        // The design's provenance, shown as a caption when it was saved from the catalog.
        if (item.origin != null) {
            LibraryDesign.Origin o = item.origin;
            getChildren().add(UI.caption("Saved from the catalog"
                    + (o.creator().isEmpty() ? "" : " · by " + o.creator())
                    + (o.license().isEmpty() ? "" : " · " + CatalogLicense.name(o.license()))));
        }

        if (!item.notes.isEmpty()) getChildren().add(UI.caption(item.notes));

        Button add = UI.button("⊕  Add to Design", () -> model.place(item));
        add.setDefaultButton(true);
        add.getStyleClass().add("small");
        HBox row = new HBox(6, add);
        // Only designs not saved from the catalog can be shared; the button is disabled
        // while signed out or while the library is busy.
        if (library.usesServer() && item.origin == null) {
            Button share = UI.button("⇪  Share…", onShare);
            share.getStyleClass().add("small");
            share.setTooltip(new Tooltip(library.account() == null
                    ? "Sign in (Settings → Library) to share designs"
                    : "Publish this design to the Makivo Library"));
            // Computed once at construction; the detail has to be rebuilt for a sign-in or a
            // change in busy state to show here.
            share.setDisable(library.account() == null || library.busy != null);
            row.getChildren().add(share);
        }
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Button trash = UI.button("✕", onRemove);
        trash.getStyleClass().addAll("borderless", "destructive");
        trash.setTooltip(new Tooltip("Remove from My Library"));
        row.getChildren().addAll(spacer, trash);
        getChildren().add(row);
    }

    /** Split comma-separated tags to trimmed, lowercase, non-empty values. */
    public static List<String> parseTags(String text) {
        List<String> out = new ArrayList<>();
        // A limit of -1 keeps trailing empty parts, and the empty check then drops them. Example:
        // " Wood, ,METAL," gives [wood, metal].
        for (String part : text.split(",", -1)) {
            String t = part.strip().toLowerCase(Locale.ROOT);
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    /** Save the editable fields when they changed and the title is non-empty. */
    private void commit() {
        String t = title.getText().strip();
        List<String> tg = parseTags(tags.getText());
        // An empty title is never saved. The unchanged check compares the parsed tags with the
        // item's list in order, so reordered tags still count as a change.
        if (t.isEmpty() || (t.equals(item.title) && tg.equals(item.tags))) return;
        // Errors thrown by update are dropped and the fields keep the typed text.
        try { library.update(item, t, tg, null); } catch (RuntimeException ignored) {}
    }

}
