package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.WoodSpecies;
import com.evmevik.burin.core.bits.ToolHierarchy;
import com.evmevik.burin.core.extensions.ImportedTools;
import com.evmevik.burin.core.extensions.ToolImporter;
import com.evmevik.burin.core.extensions.ToolImporterRegistry;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AlertMessage;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.Dialogs;
import com.evmevik.burin.desktop.model.ToolLibrary;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * The tool library dialog: the searchable list of tools on the left, the selected tool's editor on
 * the right. The library is saved on this computer.
 */
public final class ToolLibraryDialog {
    public record ImportOutcome(AlertMessage alert, Tool first) {}

    private final AppModel model;
    private final ToolLibrary lib;
    private final Dialog<ButtonType> dialog = new Dialog<>();
    private final ToolBrowser.ToolListView list;
    private final StackPane editorPane = new StackPane();
    private final Button duplicate, remove;
    private final HBox buttons;
    private final Button removeFolder = new Button("Remove Folder…");
    private final Label count = UI.caption("");
    private UUID selected;

    private ToolLibraryDialog(Window owner, AppModel model) {
        this.model = model;
        lib = model.toolLibrary;
        dialog.initOwner(owner);
        dialog.setTitle("Tool Library");
        dialog.setResizable(true);

        // List on the left — folders, search, and the bits, one click opens its editor.
        list = new ToolBrowser.ToolListView(lib, model.units(), null, this::select, null);
        if (model.toolSearchSeed != null) {
            list.setSearch(model.toolSearchSeed);
            // Seeds are consumed once, so the next opening starts unseeded.
            model.toolSearchSeed = null;
        }
        // Taken after the search seed is applied, so the default selection honors that search. The
        // name seed below only overrides it on a match.
        selected = firstListedId();

        // Open on the first listed tool whose name/folder contains the seed, instead of the top one.
        if (model.toolSelectSeed != null && !model.toolSelectSeed.isEmpty()) {
            String q = model.toolSelectSeed.toLowerCase(java.util.Locale.ROOT);
            // Cleared before matching, so a seed with no match still does not carry over.
            model.toolSelectSeed = null;
            // The name seed is matched against the full list, ignoring the search seed. A match
            // can therefore be selected while hidden by the search.
            for (Tool t : ToolBrowser.listed(lib.tools(), null, null))
                if ((t.name + " " + (t.group != null ? t.group : "")).toLowerCase(java.util.Locale.ROOT).contains(q)) { selected = t.id; break; }
        }
        list.setSelected(selected);

        Button add = iconButton("plus", "New tool");
        add.setOnAction(e -> { Tool t = add(lib); list.setSearch(""); selectAndShow(t.id); });
        duplicate = iconButton("doc.on.doc", "Duplicate");
        duplicate.setOnAction(e -> {
            Tool t = selectedTool(); if (t == null) return;
            Tool copy = duplicate(lib, t); list.setSearch(""); selectAndShow(copy.id);
        });
        remove = iconButton("minus", "Delete tool");
        remove.setOnAction(e -> { if (selected == null) return; remove(lib, selected); selectAndShow(firstListedId()); });
        // Remove-folder acts on the selected tool's folder.
        removeFolder.setOnAction(e -> {
            Tool t = selectedTool();
            if (t != null && t.group != null) confirmRemoveFolder(t.group);
        });
        Region gap = new Region(); HBox.setHgrow(gap, Priority.ALWAYS);
        buttons = new HBox(6, add, duplicate, remove, gap, removeFolder);
        // Importers come from plugins — the dialog offers imports only if some plugin provides them.
        ToolImporterRegistry registry = model.plugins.toolImporters;
        // With no importers registered, no Import button is added at all.
        if (!registry.all().isEmpty()) {
            List<String> names = new ArrayList<>();
            for (ToolImporter i : registry.all()) names.add(i.name());
            Button importButton = UI.help(new Button("Import…"), "Import bits from " + String.join(", ", names));
            importButton.setOnAction(e -> importTools());
            buttons.getChildren().add(importButton);
        }
        buttons.setAlignment(Pos.CENTER_LEFT);
        buttons.setPadding(new Insets(8));

        // "Only bits for <material>" — filters the list to bits suited to the job's material.
        WoodSpecies material = model.project().job.species;
        CheckBox onlyMaterial = new CheckBox("Only bits for " + material.shortLabel());
        onlyMaterial.getStyleClass().add("caption");
        onlyMaterial.setPadding(new Insets(4, 8, 0, 8));
        onlyMaterial.setOnAction(e -> list.setOnly(onlyMaterial.isSelected() ? t -> t.suits(material) : null));
        VBox left = new VBox(list, onlyMaterial, buttons);
        VBox.setVgrow(list, Priority.ALWAYS);
        count.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(count, Priority.ALWAYS);
        HBox footer = new HBox(count);
        footer.setPadding(new Insets(12, 12, 0, 12));
        // Library sync status and account controls.
        ToolSyncControls syncControls = new ToolSyncControls(model.toolSync, model.dialogs,
                () -> { dialog.close(); model.showLicense = true; model.changed(); });
        syncControls.setPadding(new Insets(10, 12, 0, 12));

        BorderPane body = new BorderPane();
        body.setLeft(new HBox(left, new Separator(Orientation.VERTICAL)));
        body.setCenter(editorPane);
        body.setBottom(new VBox(new Separator(), syncControls, footer));
        body.setPrefSize(1100, 700);
        body.setMinSize(860, 500);
        // The list width follows the dialog width, always leaving 320px for the tool-editor pane.
        body.widthProperty().addListener((o, od, nd) -> {
            // Min, pref and max are all pinned to one value so the column has a fixed width and
            // only the editor stretches.
            double lw = listWidth(nd.doubleValue());
            left.setPrefWidth(lw);
            left.setMinWidth(lw);
            left.setMaxWidth(lw);
        });
        // Seeds the column for the 1100 preferred width before the first width change fires.
        double lw0 = listWidth(1100);
        left.setPrefWidth(lw0);
        left.setMinWidth(lw0);
        left.setMaxWidth(lw0);
        dialog.getDialogPane().setContent(body);
        dialog.getDialogPane().getButtonTypes().setAll(new ButtonType("Done", ButtonBar.ButtonData.OK_DONE));
        showEditor();
    }

    private static Button iconButton(String symbol, String help) {
        Button b = new Button();
        b.setGraphic(Icons.node(symbol, 14));
        b.getStyleClass().add("icon-button");
        b.setAccessibleText(help);
        return UI.help(b, help);
    }

    public static void show(Window owner, AppModel model) { show(owner, model, null); }

    /** @param select a tool to open on arrival, if it is in the library; the search is cleared so the
     *               tool is in view. */
    public static void show(Window owner, AppModel model, UUID select) {
        ToolLibraryDialog d = new ToolLibraryDialog(owner, model);
        // A requested id not in the library is ignored, and the dialog keeps its seeded or first
        // selection.
        if (select != null && d.lib.tools().stream().anyMatch(t -> t.id.equals(select))) {
            // Clear the search and open on the wanted tool.
            d.list.setSearch("");
            d.selectAndShow(select);
        }
        // When the library changes, rebuild the list: keep a selected tool that survived,
        // otherwise open the first.
        java.lang.Runnable follow = () -> javafx.application.Platform.runLater(() -> {
            d.list.rebuild();
            if (d.selectedTool() == null) d.selectAndShow(d.firstListedId()); else d.updateButtons();
        });
        d.lib.addListener(follow);
        // Sync runs while the dialog is open; its results reach the list through the library
        // listener above.
        model.toolSync.syncNowAsync(); // start a sync while the dialog is open
        try {
            d.dialog.showAndWait();
        } finally {
            // Removed in finally so a closed dialog never keeps rebuilding a list nobody sees,
            // even if showAndWait throws.
            d.lib.removeListener(follow);
        }
        // Notifies the model once the modal dialog closes, after all edits are done.
        model.changed();
    }

    // MARK: Library operations

    /** Append a fresh, generic endmill and return it. */
    public static Tool add(ToolLibrary lib) {
        Tool t = new Tool("New Tool", ToolType.endMill, 6.35, 90.0, 2.5, 0.4, 1500, 500);
        // The library is replaced with a new list rather than mutated in place, presumably so
        // setTools can notify listeners; duplicate and remove follow the same pattern.
        List<Tool> next = new ArrayList<>(lib.tools()); next.add(t); lib.setTools(next);
        return t;
    }

    /** Append a copy of {@code t} under a fresh id, named "<name> copy", ungrouped, and return it. */
    public static Tool duplicate(ToolLibrary lib, Tool t) {
        // A fresh id keeps the copy distinct from the original. Clearing the group files it at the
        // top level.
        Tool c = t.copy(); c.id = UUID.randomUUID(); c.name = c.name + " copy"; c.group = null;
        List<Tool> next = new ArrayList<>(lib.tools()); next.add(c); lib.setTools(next);
        return c;
    }

    /** Delete tool {@code id}, keeping at least one bit. Returns the id of the first listed tool
     *  afterwards, or {@code null} if there is none. */
    public static UUID remove(ToolLibrary lib, UUID id) {
        // The guard counts only non-laser tools, so the last cutting bit is never deleted. A laser
        // can always be removed, and an id not in the library changes nothing but still rewrites
        // the list.
        if (bitCount(lib) > 1) {
            List<Tool> next = new ArrayList<>(lib.tools()); next.removeIf(t -> t.id.equals(id));
            lib.setTools(next);
        }
        // The fallback ignores the dialog's current search and filter, so it can differ from the
        // dialog's firstListedId().
        var first = ToolBrowser.firstListed(lib, "", null);
        return first != null ? first.id : null;
    }

    /** Width of the list column for a dialog {@code total} wide: about 39%, kept within 340–480 and
     *  leaving at least 320 for the editor. */
    public static double listWidth(double total) {
        // Worked example: a 1100-wide dialog gives round(429) = 429, inside 340–480, and 1100 −
        // 320 = 780 leaves it at 429. At 600 wide, 234 rounds up to 340, then the editor's 320
        // caps it at 280.
        double preferred = Math.min(480, Math.max(340, Math.round(total * 0.39)));
        // The editor's 320 wins over the 340 floor; below 320 total the list collapses to 0
        // instead of going negative.
        return Math.max(0, Math.min(preferred, total - 320));
    }

    /** Import tools from a file with the registered importer that claims it, and merge the new tools
     *  into {@code lib}. Returns {@code null} when no importer claims the file. */
    public static ImportOutcome importTools(ToolImporterRegistry registry, ToolLibrary lib, Path url) {
        ToolImporter importer = registry.importer(url);
        if (importer == null) return null;
        try {
            ImportedTools r = importer.importTools(url);
            // Imported tools are normalized before merging. merge returns only the tools actually
            // added, and importMessage uses the shortfall to report duplicates.
            List<Tool> fresh = lib.merge(ToolHierarchy.normalizeImported(r.tools));
            // first is null when nothing new was added, e.g. every tool was a duplicate.
            return new ImportOutcome(new AlertMessage("Tool import", importMessage(r, fresh)),
                    fresh.isEmpty() ? null : fresh.get(0));
        } catch (RuntimeException e) {                       // import failed — say why
            String m = e.getMessage() != null ? e.getMessage() : e.toString();
            return new ImportOutcome(new AlertMessage("Couldn't import tools", m), null);
        }
    }

    public static String importMessage(ImportedTools r, List<Tool> fresh) {
        StringBuilder msg = new StringBuilder("Imported " + fresh.size() + " tool"
                + (fresh.size() == 1 ? "" : "s"));
        if (fresh.size() < r.tools.size())
            msg.append(" (").append(r.tools.size() - fresh.size()).append(" already in the library)");
        msg.append(".");
        if (!r.warnings.isEmpty())
            msg.append("\n\n").append(String.join("\n", r.warnings.subList(0, Math.min(12, r.warnings.size()))));
        if (r.warnings.size() > 12) msg.append("\n…and ").append(r.warnings.size() - 12).append(" more notes.");
        return msg.toString();
    }

    /** How many cutting bits the library holds (lasers aren't bits) — delete always keeps at least one. */
    public static int bitCount(ToolLibrary lib) {
        int n = 0; for (Tool t : lib.tools()) if (!t.isLaser()) n++; return n;
    }

    /** Tools filed under {@code group} (full subtree), for the remove-folder prompt. */
    public static int folderCount(ToolLibrary lib, String group) {
        int n = 0;
        for (Tool t : lib.tools())
            if (t.group != null && (t.group.equals(group) || t.group.startsWith(group + " / "))) n++;
        return n;
    }

    // MARK: Selection + forms

    private Tool selectedTool() {
        if (selected == null) return null;
        for (Tool t : lib.tools()) if (t.id.equals(selected)) return t;
        return null;
    }

    /** The tool the list shows first, honoring the current search and filter — the fallback selection. */
    private UUID firstListedId() {
        Tool t = ToolBrowser.firstListed(lib, list.search(), list.only());
        return t != null ? t.id : null;
    }

    private void select(UUID id) {
        // Returns early so a row click on the current tool does not rebuild the editor and throw
        // away its working copy.
        if (Objects.equals(id, selected)) return;           // re-select of the same row: no jump
        selected = id;
        showEditor();
    }

    private void selectAndShow(UUID id) {
        selected = id;
        list.setSelected(id);
        showEditor();
    }

    private void showEditor() {
        Tool t = selectedTool();
        editorPane.getChildren().clear();
        if (t == null) {
            Label none = new Label(lib.tools().isEmpty() ? "No tools" : "Select a tool");
            none.getStyleClass().add("secondary");
            editorPane.getChildren().add(none);
        } else {
            // Edit a copy and write it back to the library on every change.
            Tool working = t.copy();
            ToolEditor editor = new ToolEditor(working, model.units(), () -> {
                lib.update(working);
                list.rebuild();
                updateButtons();
            });
            editor.setPadding(new Insets(16, 20, 16, 20));
            ToolMaterialsRow materials = new ToolMaterialsRow(lib, t.id, model.project().job.species,
                    model.dialogs, () -> { list.rebuild(); showEditor(); });
            // Purchase link for the library tool's current state; laser "tools" aren't purchasable,
            // so the link is cutting-bit-only.
            VBox header = new VBox(8, materials);
            if (!t.isLaser()) header.getChildren().add(AdviceCard.amazonBitLink(
                    () -> lib.tools().stream().filter(x -> x.id.equals(t.id)).findFirst().orElse(t)));
            header.setPadding(new Insets(10, 16, 10, 16));
            // Header and editor scroll together.
            var scroll = new javafx.scene.control.ScrollPane(new VBox(header, new Separator(), editor));
            scroll.setFitToWidth(true);
            scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            editorPane.getChildren().add(scroll);
        }
        updateButtons();
    }

    private void updateButtons() {
        Tool t = selectedTool();
        duplicate.setDisable(t == null);
        // Delete is disabled at one cutting bit, matching the guard in remove().
        remove.setDisable(t == null || bitCount(lib) <= 1);
        boolean folder = t != null && t.group != null;
        // Managed is toggled with visibility so a hidden button takes no space in the row.
        removeFolder.setVisible(folder);
        removeFolder.setManaged(folder);
        if (folder) UI.help(removeFolder, "Remove every tool in “" + t.group + "”");
        int n = bitCount(lib);
        count.setText(n + " bit" + (n == 1 ? "" : "s") + ", saved on this computer. Feeds and speeds are starting points — check them for your bits and material.");
    }

    private void confirmRemoveFolder(String group) {
        int n = folderCount(lib, group);
        model.dialogs.confirm("Remove " + n + " tool" + (n == 1 ? "" : "s") + " in “" + group + "”?",
                "Toolpaths that already use these tools keep their own copy.",
                List.of(new Dialogs.Button("Remove", Dialogs.Button.Role.destructive, () -> {
                            lib.removeGroup(group);
                            selectAndShow(firstListedId());
                        }),
                        new Dialogs.Button("Cancel", Dialogs.Button.Role.cancel)));
    }

    private void importTools() {
        ToolImporterRegistry registry = model.plugins.toolImporters;
        List<String> names = new ArrayList<>();
        for (ToolImporter i : registry.all()) names.add(i.name());
        List<Path> urls = model.dialogs.open(
                List.of(new Dialogs.FileType("Tool database", registry.fileExtensions())),
                false, "Import bits from: " + String.join(", ", names));
        if (urls.isEmpty()) return;
        ImportOutcome o = importTools(registry, lib, urls.get(0));
        // A null result means no importer claimed the file, and it closes silently with no alert.
        if (o == null) return;
        // The search is cleared so newly imported tools are not hidden from view.
        list.setSearch("");
        // With nothing new to select, the list is still rebuilt so it reflects the merge.
        if (o.first() != null) selectAndShow(o.first().id); else list.rebuild();
        model.dialogs.confirm(o.alert().title(), o.alert().message(),
                List.of(new Dialogs.Button("OK", Dialogs.Button.Role.cancel)));
    }
}
