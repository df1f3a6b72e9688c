package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.WoodSpecies;
import com.evmevik.burin.core.bits.ToolHierarchy;
import com.evmevik.burin.core.bits.ToolNaming;
import com.evmevik.burin.core.bits.ToolShank;
import com.evmevik.burin.core.bits.ToolTreeNode;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.ToolLibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** How the bit list is organized: list models, the searchable tree control, and the chooser dialog. */
public final class ToolBrowser {
    private ToolBrowser() {}

    record Found(Tool tool) {} // a search hit
    public static final String ownTools = "My Tools";

    /** Every selectable bit (laser excluded), narrowed by the material predicate and Shank filter. */
    public static List<Tool> listed(List<Tool> tools, Predicate<Tool> only, Double shank) {
        List<Tool> out = new ArrayList<>();
        // A null predicate admits every material; laser bits are dropped here whatever the filters
        // say, so every list built on this excludes them.
        for (Tool t : tools) if (!t.isLaser() && (only == null || only.test(t)) && ToolShank.matches(t, shank)) out.add(t);
        return out;
    }

    public static List<ToolTreeNode> tree(List<Tool> tools, Predicate<Tool> only, Double shank) { return ToolHierarchy.tree(listed(tools, only, shank)); }

    public static List<Tool> matches(List<Tool> tools, String search, Predicate<Tool> only, Double shank) { return ToolLibrary.matching(listed(tools, only, shank), search); }

    /** The first bit the list would show, over the whole library and every shank. */
    public static Tool firstListed(ToolLibrary library, String search, Predicate<Tool> only) { return firstListed(library.tools(), search, only, null); }

    /** The first bit the list would show: the top search hit, else the first bit of the first folder;
        falls back to any non-laser bit. */
    public static Tool firstListed(List<Tool> tools, String search, Predicate<Tool> only, Double shank) {
        Tool shown = null;
        if (search != null && !search.strip().isEmpty()) {
            var hits = matches(tools, search, only, shank);
            if (!hits.isEmpty()) shown = hits.get(0);
        } else {
            var nodes = tree(tools, only, shank);
            // Only the first top-level folder is tried; if its subtree holds no bits the fallback
            // below is used, not the next folder.
            if (!nodes.isEmpty() && !nodes.get(0).allTools().isEmpty()) shown = nodes.get(0).allTools().get(0);
        }
        if (shown != null) return shown;
        // Fallback ignores search, material and shank, so the result may be a bit the list does
        // not show; null only when the library has nothing but lasers.
        for (Tool t : tools) if (!t.isLaser()) return t;
        return null;
    }

    /** Row title: the bit's short name. */
    public static String rowTitle(Tool t) { return ToolNaming.shortName(t); }

    /** Row detail: the search detail without its last part, plus the shank text and the part number. */
    public static String rowDetail(Tool t, Units units) {
        var parts = new ArrayList<>(Arrays.asList(ToolSearchField.detail(t, units).split(" · ", -1)));
        // The split uses limit -1 so trailing empty parts are kept; the part count is then exact
        // and removing the last index always drops the final segment.
        parts.remove(parts.size() - 1); // drop the last part; the shank text is inserted below
        String shank = ToolShank.rowText(t, units);
        // Math.min keeps the index in range: with fewer than two parts left the shank text is
        // appended instead of throwing IndexOutOfBounds.
        if (shank != null) parts.add(Math.min(2, parts.size()), shank);
        String pn = ToolNaming.partNumber(t);
        // The part number goes first, but only when the short name does not already contain it, so
        // it never appears twice in one row.
        if (pn != null && !rowTitle(t).contains(pn)) parts.add(0, pn); // not already in the title -> show it
        return String.join(" · ", parts);
    }

    /** A tool-list Label whose height is capped at two lines so it can never wrap a third. */
    private static void twoLines(Label l) {
        // Font size times 2.7 allows two lines plus the gap between them; at a 12 px font the cap
        // is ceil(32.4) = 33 px, so a third line never fits.
        Runnable cap = () -> l.setMaxHeight(Math.ceil(l.getFont().getSize() * 2.7)); // 2 lines + line gap
        cap.run();
        // The cap is recomputed when the font changes, because it was derived from the old size.
        l.fontProperty().addListener((o, a, b) -> cap.run());
    }


    /** The hierarchical bit list: a searchable TreeView with the group browsing. Rows are two lines.
        Arrow keys or click to walk; double-click (or Enter) chooses */
    public static final class ToolListView extends VBox {
        private final ToolLibrary library;
        private final Units units;
        private final java.util.function.Consumer<UUID> onSelect;
        private final java.util.function.Consumer<Tool> onChoose;
        /** The search field above the tree. */
        private final ToolSearchField searchField;
        private final TreeView<Object> tree = new TreeView<>(); // TreeItem.value: ToolTreeNode, a bit, or a Found (search)
        /** The Shank chip strip: every size present plus "Any". */
        private final HBox chips = new HBox(6);
        private final javafx.scene.control.ScrollPane chipScroll = new javafx.scene.control.ScrollPane(chips);
        /** Folders remembered across searches/returns ("" is the root). */
        private final java.util.Set<String> expanded = new java.util.HashSet<>(java.util.Set.of(""));
        private UUID selected;
        private boolean rebuilding;
        /** The material gate; null lets every bit pass. */
        private java.util.function.Predicate<Tool> only;

        private static Tool toolOf(Object item) {
            return item instanceof Tool t ? t : item instanceof Found f ? f.tool() : null;
        }

        public UUID selected() { return selected; }

        /** The current material gate; nullable. */
        public java.util.function.Predicate<Tool> only() { return only; }
        /** Filter the list to a material, or null for all. */
        public void setOnly(java.util.function.Predicate<Tool> only) { this.only = only; rebuild(); }

        /** The active Shank filter (0.01 tolerance), or null for every shank. Set from the Shank chips. */
        public Double shank() { return shank; }
        private Double shank;
        public void setShank(Double shank) { this.shank = shank; rebuild(); }

        /** Everything the field may search in the current material context (not just the folder). */
        private List<Tool> searchable() { return listed(library.tools(), only, null); }

        public Tool selectedTool() { if (selected == null) return null; for (Tool t : library.tools()) if (t.id.equals(selected)) return t; return null; }
        /** The search text. */
        public String search() { return searchField.text(); }
        /** Replace the search text. */
        public void setSearch(String text) { searchField.setText(text); }
        /** Select a bit chosen elsewhere and expand its folder chain. */
        public void setSelected(UUID id) {
            selected = id;
            var t = selectedTool();
            if (t != null) expanded.addAll(com.evmevik.burin.core.bits.ToolHierarchy.ancestors(t.group)); // folders remembered across returns
            rebuild();
        }

        public ToolListView(ToolLibrary library,
                            Units units, UUID selected, java.util.function.Consumer<UUID> onSelect, java.util.function.Consumer<Tool> onChoose) {
            this.library = library;
            this.units = units;
            this.selected = selected;
            this.onSelect = onSelect;
            this.onChoose = onChoose;

            // Everything searchable in the current material context (not just the folder), via the
            // shared control; choosing a result reveals it in the tree (ancestors expanded) with it
            // selected.
            this.searchField = new ToolSearchField(this::searchable, units, t -> { reveal(t); if (onChoose != null) onChoose.accept(t); });
            searchField.setPadding(new javafx.geometry.Insets(8, 8, 4, 8));
            searchField.addTextListener(this::rebuild);

            chips.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            chips.setPadding(new javafx.geometry.Insets(0, 8, 6, 8));
            chipScroll.setFitToHeight(true);
            chipScroll.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
            chipScroll.setPannable(true);
            chipScroll.setVbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
            chipScroll.getStyleClass().add("edge-to-edge");
            chipScroll.setAccessibleText("Shank size filter");

            tree.setShowRoot(false);
            tree.setCellFactory(v -> new Cell());
            VBox.setVgrow(tree, Priority.ALWAYS);
            tree.getSelectionModel().selectedItemProperty().addListener((o, oldItem, newItem) -> {
                // Programmatic selection during rebuild must not echo back through onSelect; a
                // null item comes from clearing the selection.
                if (rebuilding || newItem == null) return; // ignore selection changes made by a rebuild
                Tool t = toolOf(newItem.getValue());
                // Folder rows carry no tool, so selecting one leaves the current bit unchanged.
                if (t != null) this.select(t.id);
            });
            tree.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && onChoose != null) { Tool t = selectedTool(); if (t != null) onChoose.accept(t); }
            });
            tree.setOnKeyPressed(e -> {
                if (e.getCode() == javafx.scene.input.KeyCode.ENTER && onChoose != null) { Tool t = selectedTool(); if (t != null) onChoose.accept(t); }
            });
            getChildren().addAll(searchField, chipScroll, tree);
            var t0 = selectedTool();
            if (t0 != null) expanded.addAll(ToolHierarchy.ancestors(t0.group));
            rebuild();
        }

        private void select(UUID id) { selected = id; onSelect.accept(id); }

        /** Reveal and select a specific Tool: expand its folder chain, select it, and rebuild the tree
            on the next pulse. */
        private void reveal(Tool t) {
            expanded.addAll(ToolHierarchy.ancestors(t.group));
            // ancestors of a null group cannot be relied on to include the root id, so it is added
            // explicitly.
            if (t.group == null) expanded.add(""); // an ungrouped bit lives in the root folder
            select(t.id);
            // Deferred to the next pulse so the rebuild runs after the search field finishes
            // handling the choice that triggered it.
            Platform.runLater(this::rebuild); // redraw with the new selection
        }

        /** Rebuild the size chips from the listed bits: Shank, Any, then each size. Hidden when
            there are no sizes. */
        private void rebuildChips() {
            // Sizes come from the material-filtered list with no shank filter, so choosing one
            // size does not make the other chips vanish.
            List<Double> sizes = ToolShank.sizes(listed(library.tools(), only, null));
            chips.getChildren().clear();
            chipScroll.setVisible(!sizes.isEmpty());
            chipScroll.setManaged(!sizes.isEmpty());
            if (sizes.isEmpty()) return;
            chips.getChildren().add(UI.caption("Shank"));
            chips.getChildren().add(chip("Any", shank == null, () -> setShank(null)));
            for (double s : sizes) {
                // Sizes match within 0.01 rather than by equality, the same tolerance the shank
                // filter uses, so rounding in stored diameters still marks the chip.
                boolean on = shank != null && Math.abs(shank - s) < 0.01;
                // Clicking the active chip clears the filter; clicking another chip switches to
                // it.
                chips.getChildren().add(chip(ToolShank.label(s, units), on, () -> setShank(on ? null : s)));
            }
        }

        private static javafx.scene.control.Button chip(String title, boolean on, Runnable action) {
            var b = new javafx.scene.control.Button(title);
            b.getStyleClass().addAll("caption", "shank-chip");
            b.setStyle(on ? "-fx-background-color: -fx-accent; -fx-text-fill: white; "
                          + "-fx-background-radius: 999; -fx-padding: 2 9 2 9;"
                          : "-fx-background-color: rgba(128,128,128,0.16); "
                          + "-fx-background-radius: 999; -fx-padding: 2 9 2 9;");
            b.setFocusTraversable(false);
            b.setOnAction(e -> action.run());
            b.setAccessibleText(title + (on ? ", selected" : ""));
            return b;
        }

        /** Refill the tree: the search flat list when filtering, the folder tree otherwise. */
        public void rebuild() {
            // Set before anything touches the tree so the selection and expansion listeners ignore
            // the churn from replacing the root; the finally clears it even if a filter throws.
            rebuilding = true;
            try {
            rebuildChips();
            String search = searchField.text();
            TreeItem<Object> root = new TreeItem<>("root");
            // With a search, every matching bit is a flat leaf; without one, the folder tree.
            java.util.concurrent.atomic.AtomicReference<TreeItem<Object>> selectedItem = new java.util.concurrent.atomic.AtomicReference<>();
            if (search != null && !search.strip().isEmpty()) {
                for (Tool t : matches(library.tools(), search, only, shank)) {
                    TreeItem<Object> leaf = new TreeItem<>(new Found(t));
                    root.getChildren().add(leaf);
                    if (t.id.equals(selected)) selectedItem.set(leaf);
                }
            }
            else { var nodes = tree(library.tools(), only, shank); for (var n : nodes) root.getChildren().add(branch(n, nodes.size() == 1, selectedItem)); }
            tree.setRoot(root);
            // Keep the selected bit selected AND on screen, offset from the top. A row inside a
            // collapsed folder is left unselected.
            TreeItem<Object> sel = selectedItem.get();
            // A bit hidden inside a collapsed folder is not selected, since selecting it would
            // expand nothing and point at an unseen row.
            if (sel != null && isShown(sel)) {
                tree.getSelectionModel().select(sel);
                int row = tree.getRow(sel);
                // Scrolling to four rows above the selection keeps some context visible; clamped
                // to 0 near the top.
                tree.scrollTo(Math.max(0, row - 4)); // a few rows of context above the selection
            }
            } finally { rebuilding = false; }
        }

        /** Whether every ancestor folder is expanded — i.e. the row is actually painted on screen. */
        private static boolean isShown(TreeItem<Object> item) {
            // The loop stops before the hidden root, whose expanded state does not affect
            // visibility because showRoot is false.
            for (var p = item.getParent(); p != null && p.getParent() != null; p = p.getParent())
                if (!p.isExpanded()) return false;
            return true;
        }

        private TreeItem<Object> branch(ToolTreeNode node, boolean alwaysOpen, java.util.concurrent.atomic.AtomicReference<TreeItem<Object>> selectedItem) {
            var folder = new TreeItem<Object>(node);
            folder.setExpanded(alwaysOpen || expanded.contains(node.id()));
            // The listener records only user folding, so the expanded set survives searches and
            // rebuilds.
            folder.expandedProperty().addListener((o, wasOpen, open) -> {
                if (rebuilding) return; // programmatic rebuild, not the user folding a folder
                if (open) expanded.add(node.id()); else expanded.remove(node.id());
            });
            for (var c : node.children()) folder.getChildren().add(branch(c, false, selectedItem));
            for (Tool t : node.tools()) {
                TreeItem<Object> leaf = new TreeItem<>(t);
                folder.getChildren().add(leaf);
                if (t.id.equals(selected)) selectedItem.set(leaf);
            }
            return folder;
        }

        private final class Cell extends TreeCell<Object> {
            /** Render indent for this cell's tree depth: one step = the arrow column. */
            private double indent() {
                // Depth is counted from the hidden root: level 1 gets no indent, each deeper level
                // adds 16 px.
                return getTreeItem() == null ? 0 : Math.max(0, tree.getTreeItemLevel(getTreeItem()) - 1) * 16;
            }

            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                if (empty || item == null) { setGraphic(null); return; }
                if (item instanceof ToolTreeNode f) {
                    var title = new Label(f.name());
                    title.setWrapText(true);
                    // Folder titles reserve 96 px plus indent for the arrow and count; bit rows
                    // below reserve 72.
                    title.maxWidthProperty().bind(tree.widthProperty().subtract(96 + indent())); // leave room for the count
                    twoLines(title);
                    // An empty id marks the root folder, and its breadcrumb is asked for with
                    // null.
                    UI.help(title, ToolHierarchy.breadcrumb(f.id().isEmpty() ? null : f.id())); // full location, survives an ellipsis
                    var gap = new Region();
                    HBox.setHgrow(gap, Priority.ALWAYS);
                    Label count = new Label(String.valueOf(f.count()));
                    count.getStyleClass().add("caption");
                    var h = new HBox(6, title, gap, count);
                    h.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                    setGraphic(h);
                } else {
                    Tool t = toolOf(item);
                    var title = new Label(rowTitle(t));
                    title.setWrapText(true);
                    title.maxWidthProperty().bind(tree.widthProperty().subtract(72 + indent()));
                    twoLines(title);
                    UI.help(title, t.name); // the full name
                    var detail = new Label(rowDetail(t, units));
                    detail.getStyleClass().add("caption");
                    detail.maxWidthProperty().bind(tree.widthProperty().subtract(72 + indent()));
                    UI.help(detail, t.name);
                    var box = new VBox(2, title, detail);
                    // Search hits show their folder path, clipped at the left so the nearest
                    // folder names stay readable.
                    if (item instanceof Found) {
                        var crumb = new Label(ToolHierarchy.breadcrumb(t.group));
                        crumb.getStyleClass().add("caption");
                        crumb.setTextOverrun(OverrunStyle.LEADING_ELLIPSIS);
                        crumb.maxWidthProperty().bind(tree.widthProperty().subtract(72 + indent()));
                        box.getChildren().add(crumb);
                    }
                    setGraphic(box);
                }
            }
        }
    }

    /**
        A modal chooser over the bit library, narrowed to the job's material unless every material is
        shown. Returns the chosen bit, or null when cancelled.
    */
    public static Tool choose(javafx.stage.Window owner,
                              AppModel model, UUID current, javafx.beans.property.BooleanProperty allMaterials) {
        var d = new Dialog<ButtonType>();
        d.initOwner(owner);
        d.setTitle("Choose a Bit");
        ButtonType chooseButton = new ButtonType("Choose", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, chooseButton);

        // A one-element array lets the lambda below record the chosen bit, since captured locals
        // must be effectively final.
        final Tool[] chosen = {null};
        Label detail = UI.caption("");
        detail.setMaxHeight(36); // two caption lines, the full spec
        // list and detail are defined together; update is needed before `list` exists (hence the array ref)
        ToolListView[] list = {null};
        Runnable update = () -> {
            Tool t = list[0] != null ? list[0].selectedTool() : null;
            detail.setText(t != null ? ToolSearchField.detail(t, model.units()) : "");
            // Choose is enabled only while a bit is selected; folder rows and an empty list
            // disable it.
            d.getDialogPane().lookupButton(chooseButton).setDisable(t == null);
        };
        list[0] = new ToolListView(model.toolLibrary, model.units(), current, id -> update.run(),
                t -> { chosen[0] = t; ((Button) d.getDialogPane().lookupButton(chooseButton)).fire(); });

        // The material gate: the list narrows to bits suited to the job's species; the checkbox lifts it.
        WoodSpecies material = model.project().job.species;
        CheckBox every = new CheckBox("Show bits for every material");
        every.selectedProperty().bindBidirectional(allMaterials); // the caller's flag
        Label marked = UI.caption("");
        UI.help(marked, "Bits not marked for any material are hidden. Mark them in the Tool Library (Materials › Mark…).");
        Runnable filter = () -> {
            boolean all = allMaterials.get();
            // Changing the gate rebuilds the list immediately, before the count and label are
            // refreshed.
            list[0].setOnly(all ? null : (Tool t) -> t.suits(material)); // laser bits are always hidden by listed()
            int unmarked = 0;
            // Counts across the whole library, not the current list, how many non-laser bits carry
            // no material and are therefore hidden.
            for (Tool t : model.toolLibrary.tools()) if (!t.isLaser() && t.materialSet().isEmpty()) unmarked++;
            marked.setText("Bits marked for " + material.shortLabel() + (unmarked > 0 ? " · " + unmarked + " unmarked hidden" : ""));
            marked.setVisible(!all);
            update.run(); // the spec line goes stale as rows drop out from under the selection
        };
        ChangeListener<Boolean> refilter = (o, a, b) -> filter.run();
        // Registered after the first filter run's dependencies exist; the same listener instance
        // is kept so it can be removed after the dialog closes.
        allMaterials.addListener(refilter);
        filter.run();

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS); // the checkbox LEFT, the message right-aligned
        HBox materialRow = new HBox(8, every, spacer, marked);
        materialRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        materialRow.setPadding(new javafx.geometry.Insets(6, 12, 6, 12));
        VBox body = new VBox(list[0], materialRow, detail);
        VBox.setVgrow(list[0], Priority.ALWAYS); // the list takes the spare height; the spec line stays below it
        body.setPrefSize(520, 500);
        d.getDialogPane().setContent(body);
        d.setResizable(true);
        update.run();

        ButtonType result = d.showAndWait().orElse(ButtonType.CANCEL);
        // the flag outlives this dialog, so the binding and listener are removed
        every.selectedProperty().unbindBidirectional(allMaterials);
        allMaterials.removeListener(refilter);
        if (result != chooseButton) return null;
        // The double-click path sets chosen directly; pressing the button uses the current
        // selection instead.
        return chosen[0] != null ? chosen[0] : list[0].selectedTool();
    }
}
