/*
 * Shows a modal dialog that publishes a library design to the server's catalog. A Form holds the
 * editable fields, seeded from the design. One update runnable copies the widget values into the
 * Form, refreshes the commercial-use note and the busy text, and enables Publish only while
 * canPublish holds. The same runnable is registered on the library model for its whole life and
 * removed once showAndWait returns. An event filter intercepts Publish so the press runs the
 * asynchronous share without closing the dialog; on success the content switches to a confirmation
 * with a Done button.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.catalog.LibraryDesign;
import com.evmevik.burin.desktop.library.LibraryItemDetail;
import com.evmevik.burin.desktop.model.LibraryModel;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * Shares a library design to the Makivo Library: title, description,
 * category, license and tags, with a plain note on whether the chosen license
 * allows commercial use.
 */
public final class ShareDesignDialog {

    private ShareDesignDialog() { }

    // A row that holds a label above a full-width field.
    private static javafx.scene.layout.HBox fieldRow(String label, Node field) {
        return UI.fieldRow(label, field);
    }

    /**
     * Blocks in showAndWait until the dialog closes, then detaches the model listener.
     */
    public static void show(Window owner, LibraryModel library, LibraryDesign item) {
        Form f = new Form(item);
        Dialog<ButtonType> d = new Dialog<>();
        if (owner != null) d.initOwner(owner);
        d.setTitle("Share to the Makivo Library");
        ButtonType publish = new ButtonType("Publish", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel  = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        d.getDialogPane().getButtonTypes().setAll(cancel, publish);
        // Gives the node behind the Publish type, which update disables and the filter below
        // intercepts.
        javafx.scene.control.Button run =
                (javafx.scene.control.Button) d.getDialogPane().lookupButton(publish);

        TextField title = new TextField(f.title);
        TextArea summary = new TextArea(f.summary);
        summary.setPromptText("One or two sentences");
        summary.setPrefRowCount(3);
        summary.setWrapText(true);

        // Categories come from the index the library already holds; without
        // one the list only offers the empty choice.
        ComboBox<String> category = new ComboBox<>();
        category.getItems().add("");        // "choose a category"
        com.evmevik.burin.core.catalog.CatalogIndex index = library.index();
        List<com.evmevik.burin.core.catalog.CatalogCategory> cats =
                index == null ? List.of() : index.categories;
        // The list is ordered by category name but holds ids, so the converter maps each id back
        // to its name for display.
        for (var c : DisplayOrder.sorted(cats,
                com.evmevik.burin.core.catalog.CatalogCategory::name)) {
            category.getItems().add(c.id());
        }
        category.setConverter(new StringConverter<>() {
            @Override public String toString(String id) {
                // The empty placeholder and null show "Choose…"; an id missing from the index
                // shows as the raw id.
                if (id == null || id.isEmpty()) return "Choose…";
                for (var c : cats) if (c.id().equals(id)) return c.name();
                return id;
            }
            @Override public String fromString(String s) { return null; }
        });
        // Starting on the empty choice keeps Publish disabled until a category is picked, since
        // canPublish needs a non-empty category.
        category.setValue("");

        // The licenses the server offers.
        List<com.evmevik.burin.core.catalog.CloudLicense> licenses = Form.licenses(library);
        ComboBox<String> license = new ComboBox<>();
        for (var l : DisplayOrder.sorted(licenses,
                com.evmevik.burin.core.catalog.CloudLicense::name)) {
            license.getItems().add(l.id());
        }
        license.setConverter(new StringConverter<>() {
            @Override public String toString(String id) {
                for (var l : licenses) if (l.id().equals(id)) return l.name();
                // The design's own licence may not be in the list; it is then shown by its raw id.
                return id == null ? "" : id;
            }
            @Override public String fromString(String s) { return null; }
        });
        license.setValue(f.license);

        TextField tags = new TextField(f.tags);
        tags.setPromptText("Separated by commas");

        Label note = UI.caption(f.commercialNote());
        Label error = new Label();
        error.setWrapText(true);
        error.getStyleClass().add("error-text");
        error.setVisible(false);
        // Unmanaged as well as invisible, so the hidden error line takes no space in the layout.
        error.setManaged(false);
        Label busy = UI.caption("");

        javafx.scene.layout.VBox form = UI.group(null,
                fieldRow("Title", title),
                fieldRow("Description", summary),
                UI.groupRow("Category", category),
                UI.groupRow("License", license),
                fieldRow("Tags", tags));
        note.setPadding(new Insets(0, 14, 0, 14));
        javafx.scene.layout.VBox body = new javafx.scene.layout.VBox(
                10, form, note, error, busy);
        body.setPadding(new Insets(12));
        body.setPrefWidth(460);
        d.getDialogPane().setContent(body);

        Runnable update = () -> {
            f.title = title.getText();
            f.summary = summary.getText();
            // A null combo value is stored as the empty category, which keeps Publish disabled.
            f.category = category.getValue() == null ? "" : category.getValue();
            // A null licence keeps the previous one, so the Form always holds some licence id.
            f.license = license.getValue() == null ? f.license : license.getValue();
            f.tags = tags.getText();
            note.setText(f.commercialNote());
            // Shows the library's busy message while it is working; busy also blocks publishing
            // through canPublish.
            busy.setText(library.busy == null ? "" : library.busy);
            run.setDisable(!f.canPublish(library));
        };
        title.textProperty().addListener((o, a, b) -> update.run());
        summary.textProperty().addListener((o, a, b) -> update.run());
        tags.textProperty().addListener((o, a, b) -> update.run());
        category.setOnAction(e -> update.run());
        license.setOnAction(e -> update.run());
        // Kept in its own variable so the same reference added here is the one removed after the
        // dialog closes.
        Runnable listener = update;
        library.addListener(listener);
        update.run();

        // The first press publishes and keeps the dialog open; once it has
        // succeeded, the Done button closes it.
        boolean[] done = { false };
        // Consuming the action in a filter stops the dialog's default handling from closing it on
        // the first press.
        run.addEventFilter(javafx.event.ActionEvent.ACTION, e -> {
            if (done[0]) return;
            e.consume();
            error.setVisible(false);
            error.setManaged(false);
            // Disabled so a second press can't start another share while this one runs.
            run.setDisable(true);
            // On failure the error line is shown and update runs again, re-enabling Publish if
            // canPublish still holds.
            f.publish(library, item).whenComplete((published, err) -> {
                if (err != null) {
                    error.setText("⚠  " + LibraryPanel.message(LibraryModel.cause(err)));
                    error.setVisible(true);
                    error.setManaged(true);
                    update.run();
                    return;
                }
                // After success the content and buttons are replaced; the new Done button closes
                // the dialog normally.
                done[0] = true;
                Label ok = new Label("✓  “" + published.entry.title
                        + "” is published. It shows up in searches straight away.");
                ok.setWrapText(true);
                ok.getStyleClass().add("ok-text");
                javafx.scene.layout.VBox doneBody = new javafx.scene.layout.VBox(12, ok);
                doneBody.setPadding(new Insets(12));
                doneBody.setPrefWidth(460);
                d.getDialogPane().setContent(doneBody);
                d.getDialogPane().getButtonTypes().setAll(
                        new ButtonType("Done", ButtonBar.ButtonData.OK_DONE));
            });
        });

        d.showAndWait();
        // Without this the library model would keep calling update on widgets of a closed dialog.
        library.removeListener(listener);
    }

    /**
     * The fields a share sends.
     *
     * <p>Its licence defaults to the one the design came with, if it has one,
     * and to CC-BY-4.0 otherwise.
     */
    public static final class Form {
        /**
         * Public and changed in place by the dialog's update runnable, so it always mirrors the
         * widgets.
         */
        public String title;
        public String summary;
        public String category = "";
        public String license = "CC-BY-4.0";
        public String tags;

        public Form(LibraryDesign item) {
            this.title = item.title;
            this.summary = item.notes;
            // Tags are joined with ", " here and split again by LibraryItemDetail.parseTags when
            // publishing.
            this.tags = String.join(", ", item.tags);
            // The design's origin licence replaces the default only when it is present and
            // non-empty.
            if (item.origin != null && !item.origin.license().isEmpty()) {
                this.license = item.origin.license();
            }
        }

        /** The licences the server is offering, or two defaults when it offers none. */
        public static List<com.evmevik.burin.core.catalog.CloudLicense> licenses(LibraryModel library) {
            // When the server lists no licences, two built-in choices stand in, so the licence
            // combo is never empty.
            return library.serverLicenses().isEmpty()
                    ? List.of(new com.evmevik.burin.core.catalog.CloudLicense("CC0-1.0", "Public domain (CC0)", true),
                              new com.evmevik.burin.core.catalog.CloudLicense("CC-BY-4.0", "Attribution", true))
                    : library.serverLicenses();
        }

        /**
         * Needs three things: no library operation in progress, a title that isn't blank after
         * stripping, and a chosen category. The description and tags may be empty.
         */
        public boolean canPublish(LibraryModel library) {
            return library.busy == null && !title.strip().isEmpty()
                   && !category.isEmpty();
        }

        public String commercialNote() {
            return com.evmevik.burin.core.catalog.CatalogLicense.allowsCommercialUse(license)
                    ? "Others may sell what they make from it."
                    : "Others may not sell what they make from it."
                    ;
        }

        /**
         * Title and description are stripped and tags are parsed before sharing. The returned
         * future completes with the shared design only after the follow-up server search finishes,
         * and it fails if either step fails.
         */
        public java.util.concurrent.CompletableFuture<com.evmevik.burin.core.catalog.CloudDesign> publish(LibraryModel library, LibraryDesign item) {
            return library.share(item, title.strip(), summary.strip(),
                            category, license, LibraryItemDetail.parseTags(tags))
                    // Search the server again so the new design shows up.
                    .thenCompose(d -> library.searchServer().thenApply(v -> d));
        }
    }
}
