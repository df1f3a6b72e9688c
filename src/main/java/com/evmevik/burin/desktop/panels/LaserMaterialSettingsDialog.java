/*
 * Shows a modal dialog for browsing and editing the laser tools kept in a ToolLibrary: a list with
 * a heading row before each group, and an editor pane for the chosen tool. The list holds both
 * Heading records and Tool objects. The lasting selection is the selected id, not the list item,
 * and every rebuild looks that id up again through selectedTool. Adding, deleting and editing all
 * write to the library first, then rebuild the list or patch one row. The rebuilding flag is
 * raised around each list change the code makes itself, so the selection listener ignores those
 * changes.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.WoodSpecies;
import com.evmevik.burin.core.bits.ToolHierarchy;
import com.evmevik.burin.core.bits.ToolNaming;
import com.evmevik.burin.core.laser.LaserSettingsPanel;
import com.evmevik.burin.desktop.model.ToolLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** The library of laser material settings: editable power and speed starting points by material. */
public final class LaserMaterialSettingsDialog {

    public static final String title = "Material Settings";

    public static final String intro = "Power and speed starting points by material. A laser toolpath" +
            " picks one in its Laser section (Preset), and “Save as preset…” there adds one here." +
            " Test on scrap: the right settings depend on the module and the material.";

    private final ToolLibrary library;
    private final Units units;
    private final WoodSpecies material;
    private final Dialog<ButtonType> dialog = new Dialog<>();
    private final ListView<Object> list = new ListView<>();
    private final StackPane editorPane = new StackPane();
    private final Button delete = new Button("Delete");

    /**
     * Id of the setting being edited; it may point at a tool that no longer exists or isn't a
     * laser, which selectedTool treats as no selection.
     */
    private UUID selected;
    /**
     * True while the code itself changes the list's items or selection, so the selection listener
     * skips those changes.
     */
    private boolean rebuilding;

    /** Groups under Laser are titled by their tiers below it; other folders keep their full name. */
    public static String folderTitle(String folder) {
        // For example, if tiers yields Laser, Wood, Birch the title is the join of Wood and Birch;
        // a folder whose only tier is Laser, or whose first tier is anything else, is returned
        // unchanged.
        List<String> t = ToolHierarchy.tiers(folder);
        return (!t.isEmpty() && t.get(0).equals("Laser") && t.size() > 1)
                ? ToolHierarchy.join(t.subList(1, t.size())) : folder;
    }

    public static String detail(Tool t, Units units) {
        // Power is stored as a fraction and shown as a whole percent, so 0.3 reads 30%; feed rate
        // is stored in millimetres and converted to the display units, while beam width always
        // reads in mm.
        return String.join(" · ",
                CFormat.fixed(t.laserPower * 100, 0) + "%",
                CFormat.fixed(units.fromMM(t.feedRate), 0) + " " + units.feedAbbreviation(),
                "beam " + ToolNaming.number(t.diameter) + " mm");
    }

    private LaserMaterialSettingsDialog(Window owner, ToolLibrary library, Units units,
                                        WoodSpecies material, UUID initial) {
        this.library = library;
        this.units = units;
        this.material = material;
        var dialog = this.dialog;
        dialog.initOwner(owner);
        dialog.setTitle(title);
        dialog.setResizable(true);

        var title = new Label(this.title);
        title.getStyleClass().add("title2");
        title.setStyle("-fx-font-size: 20; -fx-font-weight: bold;");
        var summary = UI.caption(intro);
        summary.setWrapText(true);
        var header = new VBox(4.0, title, summary);
        header.setPadding(new Insets(16.0, 20.0, 10.0, 20.0));

        list.setCellFactory(view -> new Cell());
        list.setPrefWidth(300.0);
        // Heading rows and a cleared selection are ignored here, so picking a heading leaves the
        // current editor in place.
        list.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (rebuilding) return;
            if (newValue instanceof Tool t) {
                selected = t.id;
                showEditor();
            }
        });
        var add = new Button("New Setting");
        // The new tool goes into a copy of the tool list handed to setTools, then becomes the
        // selection so the rebuilt list highlights it and opens its editor.
        add.setOnAction(e -> {
            var t = Tool.laser("New setting", "My Materials", 0.3, 3000);
            var next = new ArrayList<>(library.tools());
            next.add(t);
            library.setTools(next);
            selected = t.id;
            rebuild();
        });
        delete.setOnAction(e -> confirmDelete());
        var spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        var buttons = new HBox(8.0, add, delete, spacer);
        buttons.setPadding(new Insets(10.0, 12.0, 0.0, 12.0));
        var editorScroll = new ScrollPane(editorPane);
        editorScroll.setFitToWidth(true);

        var body = new BorderPane();
        body.setTop(new VBox(header, new Separator()));
        body.setLeft(new HBox(list, new Separator(Orientation.VERTICAL)));
        body.setCenter(editorScroll);
        body.setBottom(new VBox(new Separator(), buttons));
        body.setPrefSize(760.0, 560.0);
        dialog.getDialogPane().setContent(body);
        dialog.getDialogPane().getButtonTypes().setAll(new ButtonType("Done", ButtonBar.ButtonData.OK_DONE));
        // Set after the listener is attached and before the first rebuild, which falls back to the
        // first setting if this id is null or doesn't resolve.
        this.selected = initial;
        rebuild();
    }

    public static void show(Window owner, ToolLibrary library, Units units, WoodSpecies material, UUID select) {
        var s = new LaserMaterialSettingsDialog(owner, library, units, material, select);
        // Blocks until the dialog closes; edits are already written to the library by then, so
        // nothing is returned.
        s.dialog.showAndWait();
    }

    private Tool selectedTool() {
        if (selected == null) return null;
        // Matches on id and isLaser together, so a deleted id or the id of a non-laser tool counts
        // as no selection.
        for (var t : library.tools()) if (t.id.equals(selected) && t.isLaser()) return t;
        return null;
    }

    private void rebuild() {
        rebuilding = true;
        try {
            var groups = LaserSettingsPanel.groups(library.tools(), material);
            // When the remembered id no longer resolves, the first tool of the first group is
            // chosen; if there are no groups or that group has no tools, the selection becomes
            // null and the editor shows its placeholder.
            if (selectedTool() == null)
                selected = groups.isEmpty() || groups.get(0).tools().isEmpty() ? null : groups.get(0).tools().get(0).id;
            // Clearing and refilling the list fires selection changes; the rebuilding flag keeps
            // the listener from opening editors mid-build.
            list.getItems().clear();
            Object sel = null;
            for (var g : groups) {
                list.getItems().add(new Heading(folderTitle(g.folder())));
                for (var t : g.tools()) {
                    list.getItems().add(t);
                    if (t.id.equals(selected)) sel = t;
                }
            }
            if (sel != null) list.getSelectionModel().select(sel);
        } finally {
            rebuilding = false;
        }
        // Runs after the flag is reset so the editor matches the final selection.
        showEditor();
    }

    private void showEditor() {
        var t = selectedTool();
        editorPane.getChildren().clear();
        delete.setDisable(t == null);
        if (t == null) {
            var none = new Label("Select a setting");
            none.getStyleClass().add("secondary");
            editorPane.getChildren().add(none);
            return;
        }
        // The editor works on a copy; each change callback writes it to the library and puts a
        // further copy into the list row, so the row holds its own snapshot.
        var working = t.copy();
        var editor = new ToolEditor(working, units, () -> {
            library.update(working);
            int i = list.getSelectionModel().getSelectedIndex();
            rebuilding = true;
            try {
                // Replacing the item refreshes the cell's name and detail text; since the
                // replacement can drop the selection, the same index is selected again, and the
                // flag stops the listener from replacing the editor that is in use.
                if (i >= 0 && list.getItems().get(i) instanceof Tool) list.getItems().set(i, working.copy());
                if (i >= 0) list.getSelectionModel().select(i);
            } finally {
                rebuilding = false;
            }
        });
        editor.setPadding(new Insets(16.0, 20.0, 16.0, 20.0));
        editorPane.getChildren().add(editor);
    }

    private void confirmDelete() {
        var t = selectedTool();
        if (t == null) return;
        var alert = new Alert(Alert.AlertType.CONFIRMATION,
                "Toolpaths that use it keep their own power, speed and beam width.",
                new ButtonType("Delete", ButtonBar.ButtonData.OK_DONE),
                ButtonType.CANCEL);
        alert.initOwner(dialog.getDialogPane().getScene().getWindow());
        alert.setHeaderText("Delete this material setting?");
        alert.showAndWait().ifPresent(b -> {
            if (b.getButtonData() != ButtonBar.ButtonData.OK_DONE) return;
            var next = new ArrayList<>(library.tools());
            // Removes only laser tools with this id, the same test selectedTool uses.
            next.removeIf(x -> x.id.equals(t.id) && x.isLaser());
            library.setTools(next);
            // Clearing the selection lets rebuild fall back to the first remaining setting.
            selected = null;
            rebuild();
        });
    }

    private record Heading(String title) {}

    private final class Cell extends ListCell<Object> {
        @Override protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so text, graphic and disabled state are reset before each item is
            // drawn.
            setText(null);
            setDisable(false);
            if (empty || item == null) { setGraphic(null); return; }
            if (item instanceof Heading h) {
                var l = UI.caption(h.title().toUpperCase(Locale.ROOT));
                l.setPadding(new Insets(8, 0, 2, 0));
                setGraphic(l);
                // A disabled heading cell can't be clicked, so the selection stays on settings.
                setDisable(true);
            } else if (item instanceof Tool t) {
                var name = new Label(t.name);
                name.setWrapText(true);
                name.setMaxWidth(260);
                var detail = UI.caption(LaserMaterialSettingsDialog.detail(t, units));
                setGraphic(new VBox(2.0, name, detail));
            }
        }
    }
}
