package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.cloudfiles.CloudFile;
import com.evmevik.burin.core.cloudfiles.CloudFilesFormat;
import com.evmevik.burin.desktop.model.AlertMessage;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.CloudFilesModel;
import com.evmevik.burin.desktop.model.CloudFilesText;
import com.evmevik.burin.desktop.model.CloudPick;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * The chooser for a {@link CloudPick}: the cloud files of the kinds and formats the pick accepts,
 * newest first and the trashed ones after them, with a filter field; the pick's verb downloads the
 * chosen file (when it isn't on this device yet) and hands its path on, and
 * {@link CloudPick#localTitle} turns to the computer's own file dialog instead. A file can be
 * moved to the Trash, and a trashed one restored or deleted for good.
 */
public final class CloudFilesDialog {
    private CloudFilesDialog() {}

    /** Shows the chooser when the cloud offers a file for the pick; otherwise runs its local answer. */
    public static void choose(Window owner, AppModel model, CloudPick pick) {
        // A refresh is requested before the offer check. When nothing is offered, the chooser
        // never opens and the pick's local answer runs instead.
        model.cloudFiles.refresh();
        if (model.cloudFiles.offers(pick.kinds(), pick.extensions())) show(owner, model, pick);
        else pick.local().run();
    }

    /** Shows the chooser and waits for an answer. */
    public static void show(Window owner, AppModel model, CloudPick pick) {
        CloudFilesModel cloud = model.cloudFiles;
        ListView<CloudFile> list = new ListView<>();
        list.setId("cloudFilesList");
        list.setPrefSize(460, 320);
        list.setCellFactory(v -> new FileCell());
        Label status = UI.caption("");
        status.setId("cloudFilesStatus");
        TextField filter = new TextField();
        filter.setPromptText("Filter by name or folder");

        Runnable fill = () -> {
            CloudFile selected = list.getSelectionModel().getSelectedItem();
            list.getItems().setAll(offered(cloud, pick, filter.getText()));
            // The selection follows the file across a refresh of the listing.
            if (selected != null) {
                // Files are matched by id, not by reference, so a new object for the same file in
                // a refreshed listing stays selected.
                for (CloudFile f : list.getItems())
                    if (f.id.equals(selected.id)) list.getSelectionModel().select(f);
            }
            status.setText(CloudFilesText.status(cloud));
            // The placeholder tells an empty listing apart from one not yet loaded.
            list.setPlaceholder(new Label(cloud.listed() || cloud.demo()
                    ? "No files of this kind in the cloud" : "Loading the file list\u2026"));
        };
        filter.textProperty().addListener((o, was, now) -> fill.run());
        Button trash = action("Move to Trash", list, cloud, cloud::trash, "Couldn't move %s to the Trash");
        Button restore = action("Restore", list, cloud, cloud::restore, "Couldn't restore %s");
        Button deleteNow = action("Delete Now", list, cloud, cloud::deleteNow, "Couldn't delete %s");
        // A file in the cloud offers the Trash; a trashed one offers Restore and Delete Now.
        list.getSelectionModel().selectedItemProperty().addListener((o, was, f) -> {
            trash.setVisible(f != null && !f.deleted);
            restore.setVisible(f != null && f.deleted);
            deleteNow.setVisible(f != null && f.deleted);
        });
        cloud.addListener(fill);
        fill.run();

        Dialog<ButtonType> d = new Dialog<>();
        d.initOwner(owner);
        d.setTitle(pick.title());
        ButtonType local = new ButtonType(CloudPick.localTitle, ButtonBar.ButtonData.LEFT);
        ButtonType choose = new ButtonType(pick.verb(), ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().setAll(local, ButtonType.CANCEL, choose);
        // Choosing is disabled while nothing is selected.
        d.getDialogPane().lookupButton(choose).disableProperty()
                .bind(list.getSelectionModel().selectedItemProperty().isNull());
        // A double click on a file chooses it.
        list.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2
                    && list.getSelectionModel().getSelectedItem() != null) {
                // The result is set before closing so showAndWait returns the choose button.
                d.setResult(choose);
                d.close();
            }
        });
        VBox.setVgrow(list, Priority.ALWAYS);
        VBox body = new VBox(8, filter, list, new HBox(8, trash, restore, deleteNow), status);
        body.setAlignment(Pos.TOP_LEFT);
        body.getStyleClass().add("cloud-files-dialog");
        d.getDialogPane().setContent(body);
        d.setResizable(true);
        ButtonType answer;
        try {
            // Closing the window without a button counts as Cancel.
            answer = d.showAndWait().orElse(ButtonType.CANCEL);
        } finally {
            // The listener is removed in finally, so fill stops running on model changes once the
            // dialog is gone, even if showing it throws.
            cloud.removeListener(fill);
        }
        if (answer == local) {
            pick.local().run();
        } else if (answer == choose) {
            CloudFile file = list.getSelectionModel().getSelectedItem();
            if (file != null) open(model, pick, file);
        }
    }

    /** The files the pick accepts, matching the filter, newest first, the trashed ones last. */
    static List<CloudFile> offered(CloudFilesModel cloud, CloudPick pick, String filter) {
        // A null filter counts as empty. Lower-casing with Locale.ROOT keeps matching independent
        // of the default locale.
        String needle = filter == null ? "" : filter.strip().toLowerCase(Locale.ROOT);
        List<CloudFile> out = new ArrayList<>();
        for (CloudFile f : cloud.files()) {
            if (!CloudFilesModel.accepts(f, pick.kinds(), pick.extensions())) continue;
            // The whole path is searched, so a folder name matches too.
            if (!needle.isEmpty() && !f.path.toLowerCase(Locale.ROOT).contains(needle)) continue;
            out.add(f);
        }
        // Files not in the Trash sort before trashed ones, since false sorts before true. Within
        // each group the newest comes first, and a file with no date counts as the epoch and sorts
        // last.
        out.sort(Comparator.comparing((CloudFile f) -> f.deleted).thenComparing(
                Comparator.comparing((CloudFile f) -> f.modified == null ? Instant.EPOCH : f.modified).reversed()));
        return out;
    }

    /**
     * A button, hidden until a file is selected, that runs {@code verb} (the model's trash, restore
     * or delete) on the selected file off the UI thread; the message it returns is an alert.
     */
    private static Button action(String title, ListView<CloudFile> list, CloudFilesModel cloud,
                                 Function<CloudFile, String> verb, String failed) {
        Button b = UI.button(title, () -> {
            CloudFile file = list.getSelectionModel().getSelectedItem();
            if (file == null) return;
            // The verb runs off the UI thread; a null message from it means success, and no alert
            // is shown.
            cloud.async(() -> verb.apply(file), error -> {
                if (error == null) return;
                Alert a = new Alert(Alert.AlertType.INFORMATION, error);
                a.initOwner(list.getScene().getWindow());
                a.setHeaderText(String.format(failed, "\u201c" + file.name() + "\u201d"));
                a.showAndWait();
            });
        });
        b.setVisible(false);
        // A hidden button takes no space in the row.
        b.managedProperty().bind(b.visibleProperty());
        return b;
    }

    /** Downloads the file when needed, then hands its path to the pick; a failure is an alert. */
    private static void open(AppModel model, CloudPick pick, CloudFile file) {
        model.cloudFiles.async(() -> {
            try {
                return model.cloudFiles.download(file);
            } catch (IOException | RuntimeException e) {
                // The failure is the result, so the callback can tell it from a path.
                return e;
            }
        }, result -> {
            if (result instanceof Path path) {
                pick.picked().accept(path);
            } else {
                // The alert is not shown directly; it is set on the model, and changed() notifies
                // its listeners.
                model.alert = new AlertMessage("Couldn't open \u201c" + file.name() + "\u201d",
                        CloudFilesModel.describe((Throwable) result));
                model.changed();
            }
        });
    }

    /** One file: its name, then its folder, size and age. */
    private static final class FileCell extends ListCell<CloudFile> {
        @Override
        protected void updateItem(CloudFile f, boolean empty) {
            super.updateItem(f, empty);
            // Cells are reused, so an empty one clears both its text and its graphic.
            if (empty || f == null) {
                setText(null);
                setGraphic(null);
                return;
            }
            Label name = new Label(f.name());
            List<String> parts = new ArrayList<>();
            if (f.deleted) parts.add("In Trash");
            if (!f.folder().isEmpty()) parts.add(f.folder());
            parts.add(CloudFilesFormat.size(f.bytes));
            if (f.modified != null) parts.add(CloudFilesText.shortDate(f.modified, Instant.now()));
            if (f.device != null && !f.device.isEmpty()) parts.add(f.device);
            Label detail = UI.caption(String.join(" \u00B7 ", parts));
            // The graphic carries both labels, so the cell's own text stays empty.
            setText(null);
            setGraphic(new VBox(2, name, detail));
        }
    }
}
