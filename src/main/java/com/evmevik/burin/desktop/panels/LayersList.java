/*
 * Builds the Layers panel's JavaFX rows from the AppModel: a 30 px row per layer, then 28 px rows
 * for that layer's toolpaths unless the layer is folded, plus the footer and menus. signature()
 * gathers every value the rows read, so a caller can compare it with the previous value and call
 * build() only when it differs. Every control writes to the model and often calls model.changed();
 * the inline rename and the "Add toolpath" popup keep their own state in fields that outlive each
 * build. Drags put a string payload under ITEM, and drop targets hand it to model.dropInLayers
 * with a layer id and an optional toolpath to land before.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.CutNumber;
import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.LayerLaserSettings;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.toolpaths.LaserParameters;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.ExportPlanner;
import com.evmevik.burin.desktop.model.LayersDragItem;
import com.evmevik.burin.desktop.model.LayersPanelMenuItem;
import com.evmevik.burin.desktop.model.ViewMode;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Popup;
import javafx.util.Duration;

/**
 * The Layers panel's scrollable rows: each layer followed by its toolpaths, drag targets for reordering and
 * regrouping, plus the panel-wide menu and the "Add toolpath" popup.
 */
final class LayersList {

    /** One clipboard format carries both layer and toolpath payloads. */
    static final DataFormat ITEM = dataFormat("application/x-makivo-layers-item");

    /**
     * Every row action goes through the model, and both signature() and build() read it afresh on
     * each call.
     */
    private final AppModel model;
    /**
     * Asked in build() before a pending popup is scheduled, so a panel that is not showing opens
     * no popup and leaves the request pending.
     */
    private final BooleanSupplier onScreen;
    /**
     * Id of the layer whose name shows as a text field. It lives here rather than in the rows so
     * it survives rebuilds. startRename sets it, the field's commit clears it, and signature()
     * includes it so each change alters the string.
     */
    private UUID renaming;
    /**
     * The popup now showing and the layer it belongs to. showPopup, hidePopup and the popup's own
     * hidden handler always set or clear the two together.
     */
    private Popup popup;
    private UUID popupLayer;

    /** Reuses an already registered format; registering the same MIME type twice throws. */
    private static DataFormat dataFormat(String mime) {
        // lookupMimeType returns null when no format with that MIME type exists yet, and only then
        // is a new one created.
        DataFormat f = DataFormat.lookupMimeType(mime);
        return f != null ? f : new DataFormat(mime);
    }

    LayersList(AppModel model, BooleanSupplier onScreen) {
        this.model = model;
        this.onScreen = onScreen;
    }

    /** Everything the rows show, as one string to compare against the last build. */
    String signature() {
        Project p = model.project();
        StringBuilder sig = new StringBuilder();
        // Maps toolpath ids to cut numbers; a toolpath with no entry appends "null", which still
        // differs from any number.
        Map<UUID, Integer> numbers = ExportPlanner.cutOrderNumbers(model);
        for (Layer l : p.layers) {
            // Each layer value that layerRow shows or branches on is appended, so changing any of
            // them changes the signature; the path count feeds the vector count.
            sig.append(l.id).append(l.name).append(l.color).append(l.visible).append(l.locked)
                    .append(l.output)
                    .append(l.priority).append(l.laser).append(l.cutDepth)
                    .append(p.pathIDsOnLayer(l.id).size())
                    .append(model.foldedLayerIDs.contains(l.id))
                    .append('[');
            // Toolpaths of folded layers are included too, so a change under a folded layer still
            // shows once it is unfolded.
            for (ToolpathSpec s : p.toolpathsOnLayer(l.id)) {
                sig.append(s.id).append(s.name).append(s.kind.rawValue()).append(s.exportEnabled)
                        .append(numbers.get(s.id)).append(',');
            }
            sig.append("]|");
        }
        // The values after the layer loop are the ones that the active styling, footer, laser
        // tooltip units, rename field, popup and add-toolpath menus read.
        Layer active = model.activeLayer();
        sig.append(active != null ? active.id : "").append(model.colorByLayer())
                .append(model.selection().isEmpty()).append(model.units())
                .append(renaming).append(model.addToolpathLayerID).append(model.plugins.toolpathStrategies().size());
        return sig.toString();
    }

    /** Builds the scrollable rows; anchors the "Add toolpath" popup on the screen when one is pending. */
    VBox build() {
        Project p = model.project();
        Map<UUID, Integer> numbers = ExportPlanner.cutOrderNumbers(model);
        Layer active = model.activeLayer();
        // One pixel between rows; layer rows other than the first get 4 more from the margin
        // below.
        VBox rows = new VBox(1);
        rows.getStyleClass().add("layers-rows");
        Node popupAnchor = null;
        Layer popupFor = null;
        for (int i = 0; i < p.layers.size(); i++) {
            Layer l = p.layers.get(i);
            // count is the layer's number of path ids (its vectors), and canDelete is false while
            // the project has a single layer, so the last layer can't be deleted.
            StackPane row = layerRow(l, i, p.pathIDsOnLayer(l.id).size(),
                    active != null && active.id.equals(l.id), p.layers.size() > 1);
            if (i > 0) VBox.setMargin(row, new Insets(4, 0, 0, 0));
            rows.getChildren().add(row);
            // Remembers the row and layer of a pending "Add toolpath" request so the popup can be
            // anchored after the loop.
            if (l.id.equals(model.addToolpathLayerID)) {
                popupAnchor = row;
                popupFor = l;
            }
            // A folded layer keeps its own row, including the toolpath count, but adds no toolpath
            // rows.
            if (!model.foldedLayerIDs.contains(l.id)) {
                for (ToolpathSpec s : p.toolpathsOnLayer(l.id)) {
                    rows.getChildren().add(toolpathRow(s, l, numbers.get(s.id)));
                }
            }
        }
        // No layer matches the pending id, either because there is no request or because the layer
        // is gone, so any open popup closes.
        if (popupFor == null) hidePopup();
        else if (onScreen.getAsBoolean()) {
            Node anchor = popupAnchor;
            Layer layer = popupFor;
            // Deferred because the new rows are not yet in a scene or laid out; showPopup rechecks
            // the scene, window and screen bounds when it runs. The copies give the lambda final
            // values.
            Platform.runLater(() -> showPopup(anchor, layer));
        }
        return rows;
    }

    /** Color-by-layer toggle and the "Move selection" menu of the footer. */
    HBox footer() {
        CheckBox colorByLayer = new CheckBox("Color by layer");
        colorByLayer.setSelected(model.colorByLayer());
        colorByLayer.setOnAction(e -> model.setColorByLayer(colorByLayer.isSelected()));
        UI.help(colorByLayer, "Draw vectors in their layer's color");

        MenuButton moveTo = new MenuButton("Move selection", Icons.node("square.and.arrow.down", 12));
        // One item per layer in project order; each captures its own id, and locked layers can't
        // be chosen as targets.
        for (Layer l : model.project().layers) {
            MenuItem item = new MenuItem(l.name);
            // With mnemonic parsing off, an underscore in a layer name shows as typed instead of
            // marking a shortcut key.
            item.setMnemonicParsing(false);
            UUID id = l.id;
            item.setOnAction(e -> model.moveSelectionToLayer(id));
            item.setDisable(l.locked);
            moveTo.getItems().add(item);
        }
        // Nothing to move without a selection, so the whole menu is disabled.
        moveTo.setDisable(model.selection().isEmpty());
        // Keeps the button at its preferred width so a narrow panel squeezes the gap instead of
        // truncating the label.
        moveTo.setMinWidth(Region.USE_PREF_SIZE);
        UI.help(moveTo, "Put the selected vectors on another layer");

        Region gap = new Region();
        // The growing gap pushes the menu button to the right edge while the check box stays left.
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox footer = new HBox(6, colorByLayer, gap, moveTo);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.getStyleClass().add("caption");
        return footer;
    }

    /** The panel-wide menu as a context menu. */
    static ContextMenu panelMenu(AppModel model) {
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("layers-panel-menu");
        menu.getItems().addAll(menuItems(model.layersPanelMenu()));
        return menu;
    }

    /**
     * Converts model menu entries recursively. A divider becomes a separator, an entry with
     * children becomes a submenu (children win over a checked state), an entry with a non-null
     * checked value becomes a check item, and any other entry becomes a plain item.
     */
    static List<MenuItem> menuItems(List<LayersPanelMenuItem> items) {
        List<MenuItem> out = new ArrayList<>();
        for (LayersPanelMenuItem i : items) {
            if (i.isDivider()) {
                out.add(new SeparatorMenuItem());
                continue;
            }
            MenuItem m;
            if (!i.children().isEmpty()) {
                Menu sub = new Menu(i.title());
                sub.getItems().addAll(menuItems(i.children()));
                m = sub;
            } else if (i.checked() != null) {
                CheckMenuItem c = new CheckMenuItem(i.title());
                // checked is non-null on this branch, so it can be unboxed safely to set the
                // initial tick.
                c.setSelected(i.checked());
                c.setOnAction(e -> i.action().run());
                m = c;
            } else {
                m = new MenuItem(i.title());
                m.setOnAction(e -> i.action().run());
            }
            // Applied to every non-divider item, submenus included, so titles show underscores
            // literally.
            m.setMnemonicParsing(false);
            // Disabling a submenu also blocks its children, whatever their own enabled state.
            m.setDisable(!i.enabled());
            out.add(m);
        }
        return out;
    }

    /**
     * hover() sets HOVERED and dropTarget() sets DROP; stylesheet rules on the row classes pick
     * them up.
     */
    static final PseudoClass HOVERED = PseudoClass.getPseudoClass("hovered");
    static final PseudoClass DROP = PseudoClass.getPseudoClass("drop");

    /** A machine of the "Add toolpath" lists: its kind, header title and symbol. */
    record Machine(MachineKind kind, String title, String symbol) {}

    /** Router first. */
    static final List<Machine> machines = List.of(
            new Machine(MachineKind.router, "CNC Router", "gearshape.2"),
            new Machine(MachineKind.laser, "Laser", "rays"));

    /** Machine tints. */
    static final String laserTint = "#E07800";
    static final String routerTint = "#2876B9";

    /** Secondary-ink gray for the row controls and symbols. */
    static final String secondary = "#8E8E93";

    /** Tints an icon's strokes, and the fills of its filled parts. */
    static Node tint(Node icon, String color) {
        // A null color returns the icon unchanged. The inline style replaces any earlier inline
        // style on the matched nodes and takes precedence over stylesheet strokes and fills.
        if (color != null) {
            for (Node n : icon.lookupAll(".burin-icon")) n.setStyle("-fx-stroke: " + color + ";");
            for (Node n : icon.lookupAll(".burin-icon-filled")) {
                n.setStyle("-fx-stroke: " + color + "; -fx-fill: " + color + ";");
            }
        }
        return icon;
    }

    /** One row control: a gray symbol, with a help line and an accessible name. */
    private static Button control(String symbol, String help, String accessible, Runnable action) {
        // The button has no text, so the accessible text set below is its only spoken name.
        Button b = new Button("", tint(Icons.node(symbol, 12), secondary));
        b.getStyleClass().add("row-control");
        // Focus traversal lets the row controls be reached by keyboard even while they are faded
        // out.
        b.setFocusTraversable(true);
        b.setOnAction(e -> action.run());
        b.setAccessibleText(accessible);
        UI.help(b, help);
        return b;
    }

    /** A "..." control opening a menu of the given items. */
    private static MenuButton moreMenu(List<MenuItem> items, String accessible) {
        MenuButton menu = new MenuButton("", tint(Icons.node("ellipsis", 12), secondary));
        // Shares the row-control class with the plain controls so all of them size and color
        // alike.
        menu.getStyleClass().addAll("row-control", "layer-menu");
        menu.setMinWidth(Region.USE_PREF_SIZE);
        menu.setAccessibleText(accessible);
        UI.help(menu, "More");
        menu.getItems().addAll(items);
        return menu;
    }

    /** The row grip: hidden until hover; drags start from anywhere on the row. */
    private static Label handle() {
        Label h = new Label("", tint(Icons.node("line.3.horizontal", 10), secondary));
        h.setMinWidth(14);
        h.setPrefWidth(14);
        h.setAlignment(Pos.CENTER);
        // Transparent rather than removed, so the grip keeps its 14 px and the name does not shift
        // when hover() shows it.
        h.setOpacity(0);
        return h;
    }

    /** True when a mouse event is on a control of the row, so it must not select or start a drag. */
    static boolean onControl(Object target, Node stop) {
        // Walks from the event target up through its parents and stops at the row itself. A target
        // that is not a Node gives false. A click on a button's icon, for example, reaches the
        // ButtonBase one step up and gives true; MenuButton and CheckBox are ButtonBases too.
        for (Node n = target instanceof Node t ? t : null; n != null && n != stop; n = n.getParent()) {
            if (n instanceof ButtonBase || n instanceof TextField) return true;
        }
        return false;
    }

    /**
     * Hovering a row marks it hovered, fades its controls in over the resting right side, shows the grip when the
     * row can be dragged and reserves room for the controls. A row whose id is the model's hover hook shows as
     * hovered without the pointer over it.
     */
    private void hover(StackPane row, HBox content, Node handle, Node rest, Node controls,
                               double controlsWidth, UUID id, boolean canDrag) {
        // Controls start invisible and let mouse events through, so clicks on the resting right
        // side reach the row.
        controls.setOpacity(0);
        controls.setMouseTransparent(true);
        // A one-slot array lets the lambda stop the running fade before starting the next, so a
        // quick enter and exit can't leave two fades fighting over the opacity.
        FadeTransition[] fade = {null};
        java.util.function.Consumer<Boolean> apply = on -> {
            // While the row's id is the model's hover hook, a pointer leaving still counts as hot.
            boolean hot = on || id.equals(model.layersHoverHookID);
            row.pseudoClassStateChanged(HOVERED, hot);
            handle.setOpacity(hot && canDrag ? 1 : 0);
            rest.setOpacity(hot ? 0 : 1);
            controls.setMouseTransparent(!hot);
            // The right padding grows to the controls' width while hot (136 on layer rows, 30 on
            // toolpath rows), so the name and gap shrink rather than run under the controls; at
            // rest it goes back to the 10 px that the rows set.
            content.setPadding(new Insets(0, hot ? controlsWidth : 10, 0, 0));
            if (fade[0] != null) fade[0].stop();
            // No start value is given, so each fade runs from the current opacity to the target
            // over 150 ms.
            FadeTransition f = new FadeTransition(Duration.millis(150), controls);
            f.setToValue(hot ? 1 : 0);
            fade[0] = f;
            f.play();
        };
        row.hoverProperty().addListener((o, was, now) -> apply.accept(now));
        // A hooked row is shown hot at build time, and its controls are set fully opaque at once
        // instead of waiting for the fade.
        if (id.equals(model.layersHoverHookID)) {
            apply.accept(true);
            controls.setOpacity(1);
        }
    }

    /** Starts a drag from the row: the item goes in the clipboard, a mini row renders under the pointer. */
    private void dragSource(StackPane row, String payload, String name, Color color) {
        row.setOnDragDetected(e -> {
            // A press on a row control starts no drag, so buttons and the rename field keep
            // working.
            if (onControl(e.getTarget(), row)) return;
            // Only MOVE is offered, which is the only mode that dropTarget accepts.
            Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent c = new ClipboardContent();
            c.put(ITEM, payload);
            db.setContent(c);
            // The offset (24, 20) puts the pointer inside the mini row: the image has 10 px of
            // wrapper padding, so the pointer sits 14 px in from the box's left edge and 10 px
            // down from its top.
            db.setDragView(dragImage(name, color), 24, 20);
            e.consume();
        });
    }

    /** The drag-under-the-pointer image: a small drawn copy of a row. */
    private static Image dragImage(String name, Color color) {
        HBox box = new HBox(8);
        // Toolpath drags pass a null color, so their image has no dot.
        if (color != null) box.getChildren().add(new Circle(4, color));
        Label l = new Label(name);
        l.setStyle("-fx-font-size: 13px; -fx-font-weight: 600; -fx-text-fill: #1C1C1E;");
        box.getChildren().add(l);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setPadding(new Insets(0, 12, 0, 12));
        box.setPrefSize(200, 30);
        box.setStyle("-fx-background-color: white; -fx-background-radius: 8; "
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.22), 14, 0, 0, 4);");
        StackPane wrap = new StackPane(box);
        // The transparent padding gives the drop shadow room around the box in the image.
        wrap.setPadding(new Insets(10));
        wrap.setStyle("-fx-background-color: transparent;");
        // The wrapper gets a scene of its own with a transparent fill before the snapshot; the
        // transparent snapshot fill keeps everything outside the box and its shadow see-through.
        Scene scene = new Scene(wrap);
        scene.setFill(Color.TRANSPARENT);
        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.TRANSPARENT);
        // A null image makes snapshot allocate a new one sized to the node's bounds.
        return wrap.snapshot(sp, null);
    }

    /**
     * Makes the row a drop target for dragged items, handing drops to the model with the row's layer and the
     * toolpath to land before (null on a layer row).
     */
    private void dropTarget(Region target, UUID layer, UUID before) {
        target.setOnDragOver(e -> {
            // Only drags carrying ITEM get a transfer mode; the event is consumed either way so it
            // does not bubble further.
            if (e.getDragboard().hasContent(ITEM)) e.acceptTransferModes(TransferMode.MOVE);
            e.consume();
        });
        target.setOnDragEntered(e -> {
            // Only our own payload lights the drop highlight, while exiting clears it for any
            // drag.
            if (e.getDragboard().hasContent(ITEM)) target.pseudoClassStateChanged(DROP, true);
        });
        target.setOnDragExited(e -> target.pseudoClassStateChanged(DROP, false));
        target.setOnDragDropped(e -> {
            Object v = e.getDragboard().getContent(ITEM);
            // A payload that is not a String, or one the model rejects, reports the drop as not
            // completed.
            boolean done = v instanceof String s && model.dropInLayers(s, layer, before);
            e.setDropCompleted(done);
            e.consume();
        });
    }

    /**
     * index is the layer's position in project order, used by Move Up and Move Down; count is the
     * layer's vector count, not its toolpaths.
     */
    private StackPane layerRow(Layer layer, int index, int count, boolean active, boolean canDelete) {
        UUID id = layer.id;
        boolean folded = model.foldedLayerIDs.contains(id);
        int toolpathCount = model.project().toolpathsOnLayer(id).size();
        double[] c = layer.rgb();
        // Color.color takes each component in the range 0 to 1 and throws outside it, so rgb()
        // must stay within that range.
        Color color = Color.color(c[0], c[1], c[2]);

        Label handle = handle();

        Circle dot = new Circle(4, color);
        dot.setStroke(Color.gray(0, 0.12));
        dot.setStrokeWidth(0.5);
        // A hidden layer's dot is dimmed to 40% but stays clickable.
        dot.setOpacity(layer.visible ? 1 : 0.4);
        StackPane dotBox = new StackPane(dot);
        dotBox.setMinSize(16, 30);
        dotBox.setPrefSize(16, 30);
        dotBox.setMaxSize(16, 30);
        dotBox.setCursor(Cursor.HAND);
        // Consuming the click keeps it from reaching the row handler, so selecting vectors does
        // not also make the layer active.
        dotBox.setOnMouseClicked(e -> {
            model.selectLayer(id);
            e.consume();
        });
        // The tooltip depends on the locked and visible flags, but the click always calls
        // selectLayer and leaves the outcome to the model.
        Tooltip.install(dotBox, new Tooltip(!layer.locked && layer.visible
                ? "Select this layer's vectors" : "Show and unlock the layer to select its vectors"));
        HBox.setMargin(dotBox, new Insets(0, 6, 0, 0));

        Node name = nameField(layer);

        HBox content = new HBox(0, handle, dotBox, name);
        Label depth = depthLabel(layer, model.project().job.units);
        if (depth != null) content.getChildren().add(depth);
        // The status marks are built only when there is something to show, so a plain layer row
        // has none.
        if (!layer.visible || layer.locked) {
            HBox marks = new HBox(4);
            if (!layer.visible) marks.getChildren().add(mark("eye.slash",
                    "Hidden: its vectors and previews aren't drawn (it still cuts)"));
            if (layer.locked) marks.getChildren().add(mark("lock.fill",
                    "Locked: its vectors and toolpaths can't be edited or moved"));
            marks.setAlignment(Pos.CENTER_LEFT);
            marks.setMinWidth(Region.USE_PREF_SIZE);
            HBox.setMargin(marks, new Insets(0, 0, 0, 6));
            content.getChildren().add(marks);
        }
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        gap.setMinWidth(6);
        // The count and the fold chevron form the resting right side that hover() fades out under
        // the controls.
        Label n = new Label(countText(toolpathCount));
        n.getStyleClass().add("layers-secondary");
        HBox rest = new HBox(3, n);
        if (folded) rest.getChildren().add(tint(Icons.node("chevron.right", 8), secondary));
        rest.setAlignment(Pos.CENTER_RIGHT);
        rest.setMinWidth(Region.USE_PREF_SIZE);
        // With 2 toolpaths and 1 vector on a folded layer, for example, this reads "2 toolpaths ·
        // 1 vector (folded)".
        Tooltip.install(rest, new Tooltip(countsText(toolpathCount, count)
                + (folded ? " (folded)" : "")));
        content.getChildren().addAll(gap, rest);
        content.setAlignment(Pos.CENTER_LEFT);
        content.setPadding(new Insets(0, 10, 0, 0));

        Button plus = control("plus", layer.locked ? "The layer is locked"
                : "Add a router or laser toolpath on this layer, for its selected vectors (else all of them)",
                "Add toolpath", () -> {
                    // The button does not open the popup itself: it records the request and
                    // signals a change, and the next build anchors the popup on this row.
                    model.addToolpathLayerID = id;
                    model.changed();
                });
        plus.setDisable(layer.locked);
        // layer.output is read as it was when the row was built; the flag is part of signature(),
        // so a change gives a new signature.
        Button output = control(layer.output ? "bolt.fill" : "bolt.slash",
                layer.output
                        ? "Output on: this layer's toolpaths are saved with the G-code. Click to leave them out."
                        : "Output off: this layer's toolpaths are left out of Save G-code, Send and Simulate."
                                + " Click to include them.",
                layer.output ? "Turn layer output off" : "Turn layer output on",
                () -> model.setLayerOutput(id, !layer.output));
        Button eye = control(layer.visible ? "eye" : "eye.slash",
                layer.visible ? "Hide this layer's vectors and toolpath previews (they are still cut)"
                        : "Show this layer",
                layer.visible ? "Hide layer" : "Show layer",
                () -> model.setLayerFlag(id, !layer.visible, null));
        Button lock = control(layer.locked ? "lock.fill" : "lock.open",
                layer.locked ? "Unlock: its vectors and toolpaths can be edited again"
                        : "Lock: its vectors and toolpaths can't be edited or moved",
                layer.locked ? "Unlock layer" : "Lock layer",
                () -> model.setLayerFlag(id, null, !layer.locked));
        // A MenuItem can belong to only one menu at a time, so layerMenu is called again below to
        // get a separate set for the context menu.
        MenuButton more = moreMenu(layerMenu(layer, index, canDelete), "Layer menu");
        Button fold = control(folded ? "chevron.right" : "chevron.down",
                folded ? "Show this layer's toolpaths" : "Fold this layer's toolpaths away",
                folded ? "Show toolpaths" : "Fold toolpaths",
                () -> model.toggleLayerFolded(id));

        HBox controls = new HBox(0, plus, output, eye, lock, more, fold);
        controls.setAlignment(Pos.CENTER_RIGHT);
        // Capping the width at the preferred size stops the StackPane from stretching the controls
        // across the row; they overlay only its right end.
        controls.setMaxWidth(Region.USE_PREF_SIZE);
        controls.setPadding(new Insets(0, 4, 0, 0));

        StackPane row = new StackPane(content, controls);
        StackPane.setAlignment(controls, Pos.CENTER_RIGHT);
        row.getStyleClass().addAll("layers-row", "layers-layer-row");
        if (active) row.getStyleClass().add("active");
        row.setMinHeight(30);
        row.setPrefHeight(30);
        row.setMaxHeight(30);
        // Layer rows can always be dragged, even when the layer is locked, since dragSource is
        // attached unconditionally.
        hover(row, content, handle, rest, controls, 136, id, true);
        if (layer.laser != null) {
            LayerLaserSettings s = layer.laser;
            // power is a fraction, so for example 0.35 shows as "35%".
            Tooltip.install(row, new Tooltip("Laser defaults: " + Math.round(s.power * 100) + "%, "
                    + LaserParameters.feedText(s.speed, model.units())
                    + ", Toolpaths from layers makes " + s.mode.label()));
        }
        row.setOnMouseClicked(e -> {
            // Clicks on controls are ignored, and an already active layer is not set again.
            if (!onControl(e.getTarget(), row) && !id.equals(model.activeLayerID)) model.setActiveLayer(id);
        });
        dragSource(row, LayersDragItem.layer(id), layer.name, color);
        // A null "before" marks a drop onto the layer row itself rather than before one of its
        // toolpaths.
        dropTarget(row, id, null);

        ContextMenu context = new ContextMenu();
        context.getItems().addAll(layerMenu(layer, index, canDelete));
        row.setOnContextMenuRequested(e -> {
            context.show(row, e.getScreenX(), e.getScreenY());
            e.consume();
        });

        row.setAccessibleRole(javafx.scene.AccessibleRole.LIST_ITEM);
        // Builds the spoken row summary, for example "Layer Outline, 1 toolpath, 0 vectors,
        // hidden, output off".
        List<String> parts = new ArrayList<>(List.of("Layer " + layer.name));
        Double cut = layer.effectiveDepth(model.project().job.units);
        if (cut != null) parts.add("cut depth " + depthText(cut, model.project().job.units));
        parts.add(toolpathCount + " toolpath" + (toolpathCount == 1 ? "" : "s"));
        parts.add(count + " vector" + (count == 1 ? "" : "s"));
        if (!layer.visible) parts.add("hidden");
        if (layer.locked) parts.add("locked");
        if (!layer.output) parts.add("output off");
        if (active) parts.add("active");
        row.setAccessibleText(String.join(", ", parts));
        return row;
    }

    /** "1 toolpath", "n toolpaths". */
    static String countText(int toolpaths) {
        // Zero takes the plural: "0 toolpaths".
        return toolpaths + " toolpath" + (toolpaths == 1 ? "" : "s");
    }

    /** "1 toolpath · n vectors" for the count tooltips. */
    static String countsText(int toolpaths, int vectors) {
        return toolpaths + " toolpath" + (toolpaths == 1 ? "" : "s") + " · "
                + vectors + " vector" + (vectors == 1 ? "" : "s");
    }

    /** A millimeter cut depth shown in the given units. */
    static String depthText(double mm, Units units) {
        return AppModel.depthLabel(mm, units);
    }

    /** The quiet cut-depth pill on a layer row, or null when no depth resolves. */
    private static Label depthLabel(Layer layer, Units units) {
        // effectiveDepth can come from the layer name or from its settings; depthIsFromName picks
        // the matching tooltip text.
        Double d = layer.effectiveDepth(units);
        if (d == null) return null;
        Label l = new Label(depthText(d, units));
        l.getStyleClass().addAll("layers-secondary", "layer-depth-tag");
        l.setStyle("-fx-background-color: rgba(142,142,147,0.16); -fx-background-radius: 6; "
                + "-fx-padding: 0 5 0 5;");
        l.setMinWidth(Region.USE_PREF_SIZE);
        HBox.setMargin(l, new Insets(0, 0, 0, 6));
        UI.help(l, layer.depthIsFromName()
                ? "Cut depth " + depthText(d, units) + ", from the layer name"
                : "Cut depth " + depthText(d, units) + ", set in Layer Settings");
        return l;
    }

    /** A small status glyph (eye.slash, lock.fill) with its reason a hover tooltip. */
    private static Node mark(String symbol, String help) {
        Label l = new Label("", tint(Icons.node(symbol, 9), secondary));
        l.setTooltip(new Tooltip(help));
        // The mark shows only an icon, so the same help text becomes its spoken name.
        l.setAccessibleText(help);
        return l;
    }

    /**
     * The layer name: a label that double-click turns into an inline field (Return or focus loss commits),
     * a field on the row being renamed.
     */
    private Node nameField(Layer layer) {
        UUID id = layer.id;
        if (id.equals(renaming)) {
            TextField field = new TextField(layer.name);
            field.getStyleClass().add("layer-name");
            // A column count of 1 combined with horizontal growth makes the field's width come
            // from the row's free space rather than from the text length, never below 40 px.
            field.setPrefColumnCount(1);
            field.setMinWidth(40);
            field.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(field, Priority.ALWAYS);
            field.setStyle("-fx-font-size: 13px; -fx-font-weight: 600;");
            field.setAccessibleText("Layer name");
            // Return and focus loss both call finish, and either can follow the other, so the flag
            // makes each field commit at most once.
            boolean[] done = {false};
            Runnable finish = () -> {
                if (done[0]) return;
                done[0] = true;
                // Clearing renaming before the rename and the change signal means the rebuilt row
                // shows a label again.
                renaming = null;
                model.renameLayer(id, field.getText());
                model.changed();
            };
            field.setOnAction(e -> finish.run());
            field.focusedProperty().addListener((o, was, now) -> {
                if (!now) finish.run();
            });
            // The field is not in a scene yet when returned, so focusing waits until later;
            // selecting all makes typing replace the old name.
            Platform.runLater(() -> {
                field.requestFocus();
                field.selectAll();
            });
            return field;
        }
        Label name = new Label(layer.name);
        name.getStyleClass().add("layer-row-name");
        name.setMinWidth(30);
        // Hidden and output-off layers are dimmed, and only output-off layers are also struck
        // through.
        if (!layer.visible || !layer.output) name.getStyleClass().add("dimmed");
        if (!layer.output) name.getStyleClass().add("struck");
        UI.help(name, layer.output ? "Click: new vectors go on this layer. Double-click to rename."
                : "Output off: this layer's toolpaths are left out of Save G-code, Send and Simulate."
                        + " Double-click to rename.");
        // Only the double-click is consumed. A single click, including the first click of a
        // double-click, bubbles to the row and makes the layer active.
        name.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                startRename(id);
                e.consume();
            }
        });
        return name;
    }

    /** Starts renaming a layer in place, rebuilding the list swaps its label for a focused field. */
    private void startRename(UUID id) {
        renaming = id;
        model.changed();
    }

    /**
     * Builds a fresh item list on every call, since one set of items can't be shared between two
     * menus.
     */
    private List<MenuItem> layerMenu(Layer layer, int index, boolean canDelete) {
        UUID id = layer.id;
        List<MenuItem> items = new ArrayList<>();
        MenuItem settings = new MenuItem("Layer Settings…");
        settings.setOnAction(e -> model.editLayerSettings(id));
        MenuItem rename = new MenuItem("Rename");
        rename.setOnAction(e -> startRename(id));
        Menu add = new Menu("Add Toolpath");
        for (Machine m : machines) {
            List<ToolpathStrategy> strategies = strategies(m.kind());
            if (strategies.isEmpty()) continue;
            // A separator goes only between machine groups, never before the first, and a machine
            // with no strategies adds nothing at all.
            if (!add.getItems().isEmpty()) add.getItems().add(new SeparatorMenuItem());
            MenuItem header = new MenuItem(m.title());
            // The disabled header item works as a group label that can't be chosen.
            header.setDisable(true);
            add.getItems().add(header);
            for (ToolpathStrategy s : strategies) {
                MenuItem item = new MenuItem(s.label(), Icons.node(s.symbol(), 14));
                item.setMnemonicParsing(false);
                // Unlike the row's plus button, this creates the toolpath directly without the
                // popup.
                item.setOnAction(e -> model.newToolpath(s.kind(), id));
                add.getItems().add(item);
            }
        }
        add.setDisable(layer.locked);
        MenuItem here = new MenuItem("Move Selection Here");
        here.setOnAction(e -> model.moveSelectionToLayer(id));
        // Moving the selection here needs a non-empty selection and an unlocked layer.
        here.setDisable(model.selection().isEmpty() || layer.locked);
        MenuItem select = new MenuItem("Select Vectors");
        select.setOnAction(e -> model.selectLayer(id));
        // The same conditions that switch the dot's tooltip to "Show and unlock" disable this
        // item.
        select.setDisable(layer.locked || !layer.visible);
        MenuItem show = new MenuItem(layer.visible ? "Hide" : "Show");
        show.setOnAction(e -> model.setLayerFlag(id, !layer.visible, null));
        MenuItem lock = new MenuItem(layer.locked ? "Unlock" : "Lock");
        lock.setOnAction(e -> model.setLayerFlag(id, null, !layer.locked));
        MenuItem output = new MenuItem(layer.output ? "Turn Output Off" : "Turn Output On");
        output.setOnAction(e -> model.setLayerOutput(id, !layer.output));
        MenuItem fold = new MenuItem(model.foldedLayerIDs.contains(id) ? "Show Toolpaths" : "Fold Toolpaths");
        fold.setOnAction(e -> model.toggleLayerFolded(id));
        MenuItem up = new MenuItem("Move Up");
        // Moves by one place, for example index 2 calls moveLayer(2, 1); the top layer can't go up
        // and the last one can't go down.
        up.setOnAction(e -> model.moveLayer(index, index - 1));
        up.setDisable(index == 0);
        MenuItem down = new MenuItem("Move Down");
        down.setOnAction(e -> model.moveLayer(index, index + 1));
        down.setDisable(index == model.project().layers.size() - 1);
        MenuItem delete = new MenuItem("Delete Layer");
        delete.setOnAction(e -> model.deleteLayer(id));
        delete.setDisable(!canDelete);
        // The menu order differs from the creation order: Select Vectors comes before Move
        // Selection Here.
        items.addAll(List.of(settings, rename, add, select, here, new SeparatorMenuItem(),
                show, lock, output, fold, new SeparatorMenuItem(), up, down, new SeparatorMenuItem(), delete));
        return items;
    }

    /** A machine's toolpath strategies, companions left out, in display order by label. */
    private List<ToolpathStrategy> strategies(MachineKind kind) {
        List<ToolpathStrategy> out = new ArrayList<>();
        // Reads the plugin list on every call, so strategies added later show up the next time a
        // menu or the popup is built.
        for (ToolpathStrategy s : model.plugins.toolpathStrategies()) {
            if (!s.isCompanion() && s.machine() == kind) out.add(s);
        }
        return DisplayOrder.sorted(out, ToolpathStrategy::label);
    }

    /**
     * A toolpath nested under its layer: a grip, an indent, the name, its cut number (or "off" when it is not
     * output) and one "..." control. Double-click edits it.
     */
    private StackPane toolpathRow(ToolpathSpec spec, Layer layer, Integer number) {
        // strategy can be null, in which case the kind's raw value stands in for its label.
        ToolpathStrategy strategy = model.plugins.toolpaths.strategy(spec.kind);
        boolean laser = model.machine(spec) == MachineKind.laser;
        boolean output = model.project().isToolpathOutput(spec);
        String kind = (laser ? "Laser" : "CNC router") + ": "
                + (strategy != null ? strategy.label() : spec.kind.rawValue());

        Label handle = handle();
        Region indent = new Region();
        indent.setMinWidth(22);
        indent.setPrefWidth(22);
        Label name = new Label(spec.name);
        name.getStyleClass().add("toolpath-row-name");
        name.setMinWidth(20);
        if (!output) name.getStyleClass().addAll("dimmed", "struck");
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        gap.setMinWidth(6);
        Label rest = new Label();
        rest.getStyleClass().add("layers-secondary");
        rest.setMinWidth(Region.USE_PREF_SIZE);
        if (!output) {
            // An excluded toolpath carries no number: the quiet word is shown instead, and its reason differs
            // (layer output versus the Toolpaths-list checkbox).
            rest.setText("off");
            UI.help(rest, spec.exportEnabled
                    ? "Not saved with the G-code: the layer's output is off"
                    : "Not saved with the G-code: unticked in the Toolpaths list");
        } else if (number != null) {
            rest.setText(CutNumber.text(number, laser));
            UI.help(rest, CutNumber.help(number, laser));
        }
        HBox content = new HBox(0, handle, indent, name, gap, rest);
        content.setAlignment(Pos.CENTER_LEFT);
        content.setPadding(new Insets(0, 10, 0, 0));

        MenuItem edit = new MenuItem("Edit…");
        edit.setOnAction(e -> model.editToolpath(spec.id));
        edit.setDisable(layer.locked);
        MenuItem select = new MenuItem("Select Vectors");
        select.setOnAction(e -> {
            // Switches to the design view before selecting; the LinkedHashSet keeps the path ids
            // in the toolpath's order.
            model.viewMode = ViewMode.design;
            model.setSelection(new LinkedHashSet<>(spec.pathIDs));
        });
        MenuButton more = moreMenu(new ArrayList<>(List.of(edit, select, moveToLayerMenu(model, spec))),
                "Toolpath menu");
        HBox controls = new HBox(more);
        controls.setAlignment(Pos.CENTER_RIGHT);
        controls.setMaxWidth(Region.USE_PREF_SIZE);
        controls.setPadding(new Insets(0, 4, 0, 0));

        StackPane row = new StackPane(content, controls);
        StackPane.setAlignment(controls, Pos.CENTER_RIGHT);
        row.getStyleClass().addAll("layers-row", "layers-toolpath-row");
        row.setMinHeight(28);
        row.setPrefHeight(28);
        row.setMaxHeight(28);
        // On a locked layer the grip stays hidden, matching the drag source being skipped below.
        hover(row, content, handle, rest, controls, 30, spec.id, !layer.locked);
        Tooltip.install(row, new Tooltip(kind + ". Double-click to edit; drag to change the cutting order"
                + " or move it to another layer."));
        row.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && !onControl(e.getTarget(), row)) model.editToolpath(spec.id);
        });
        if (!layer.locked) dragSource(row, LayersDragItem.toolpath(spec.id), spec.name, null);
        // Rows stay drop targets even on locked layers, and model.dropInLayers decides whether a
        // drop is accepted.
        dropTarget(row, layer.id, spec.id);

        ContextMenu context = new ContextMenu();
        // A second set of items for the context menu, because the "..." menu already owns the
        // first set.
        MenuItem edit2 = new MenuItem("Edit…");
        edit2.setOnAction(e -> model.editToolpath(spec.id));
        edit2.setDisable(layer.locked);
        MenuItem select2 = new MenuItem("Select Vectors");
        select2.setOnAction(e -> {
            model.viewMode = ViewMode.design;
            model.setSelection(new LinkedHashSet<>(spec.pathIDs));
        });
        context.getItems().addAll(edit2, select2, moveToLayerMenu(model, spec));
        row.setOnContextMenuRequested(e -> {
            context.show(row, e.getScreenX(), e.getScreenY());
            e.consume();
        });

        row.setAccessibleRole(javafx.scene.AccessibleRole.LIST_ITEM);
        // Reads, for example, "Toolpath Outline cut, CNC router: <label>, not saved with the
        // G-code" when the toolpath is excluded.
        row.setAccessibleText("Toolpath " + spec.name + ", " + kind
                + (output
                        ? (number != null ? ", " + CutNumber.help(number, laser) : "")
                        : ", not saved with the G-code"));
        return row;
    }

    /**
     * Shows the compact "Add toolpath" list in a popup under the layer's row, unless the row is not on screen or
     * the popup already shows for that layer.
     */
    private void showPopup(Node anchor, Layer layer) {
        // The call is deferred, so by now the row may be detached or hidden; then nothing shows
        // and the request stays pending.
        if (anchor.getScene() == null || anchor.getScene().getWindow() == null || !anchor.isVisible()) return;
        // Each rebuild reschedules showPopup while the request is pending; this check stops those
        // calls from reopening an identical popup.
        if (popup != null && popup.isShowing() && layer.id.equals(popupLayer)) return;
        // Any popup for another layer closes first. Its hidden handler compares its own layer with
        // the new request, so the new request survives.
        hidePopup();
        Popup p = new Popup();
        // Auto-hide closes the popup on an outside click, which also runs the hidden handler
        // below.
        p.setAutoHide(true);
        p.getContent().add(addToolpathList(layer, p));
        p.setOnHidden(e -> {
            // Closing by any route clears the pending request.
            if (popup == p) {
                popup = null;
                popupLayer = null;
            }
            // Clearing the request and signaling a change makes the next build find no pending
            // layer.
            if (layer.id.equals(model.addToolpathLayerID)) {
                model.addToolpathLayerID = null;
                model.changed();
            }
        });
        Bounds b = anchor.localToScreen(anchor.getBoundsInLocal());
        // localToScreen gives null when the row is not in a window, so the popup is dropped
        // without being recorded.
        if (b == null) return;
        popup = p;
        popupLayer = layer.id;
        // The x position aligns the popup's 340 px width with the row's right edge: a row ending
        // at screen x 900 places the popup at 560, 4 px below the row.
        p.show(anchor, b.getMaxX() - 340, b.getMaxY() + 4);
    }

    /** Closes the popup, if one is showing. */
    void hidePopup() {
        // The fields are cleared before hide, so the popup's hidden handler sees popup != p and
        // leaves them alone; it still clears the model request if it names that popup's layer.
        Popup p = popup;
        popup = null;
        popupLayer = null;
        if (p != null) p.hide();
    }

    /** The popup body: each machine's strategies in two columns, wrapped for the popup's width. */
    private Node addToolpathList(Layer layer, Popup owner) {
        VBox box = new VBox(8);
        Label title = new Label("Add toolpath on “" + layer.name + "”");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");
        box.getChildren().add(title);
        for (Machine m : machines) {
            List<ToolpathStrategy> strategies = strategies(m.kind());
            if (strategies.isEmpty()) continue;
            Label head = new Label(m.title(), Icons.node(m.symbol(), 12));
            head.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: rgba(0,0,0,0.5);");
            box.getChildren().add(head);
            GridPane grid = new GridPane();
            grid.setHgap(8);
            grid.setVgap(4);
            // Strategies fill two columns row by row: with 5 strategies, indices 0 to 4 land in
            // rows 0, 0, 1, 1, 2, and the last one sits alone in the left column.
            for (int i = 0; i < strategies.size(); i++) {
                ToolpathStrategy s = strategies.get(i);
                Button b = new Button(s.label(), Icons.node(s.symbol(), 14));
                b.getStyleClass().add("borderless");
                b.setMnemonicParsing(false);
                b.setGraphicTextGap(6);
                b.setMaxWidth(Double.MAX_VALUE);
                b.setAlignment(Pos.CENTER_LEFT);
                b.setOnAction(e -> {
                    // Clearing the request before hiding means the hidden handler finds no match
                    // and skips its own change signal; newToolpath then runs with the popup
                    // already closed.
                    model.addToolpathLayerID = null;
                    owner.hide();
                    model.newToolpath(s.kind(), layer.id);
                });
                // Strategies with an empty summary fall back to their label as the tooltip.
                UI.help(b, s.summary().isEmpty() ? s.label() : s.summary());
                GridPane.setHgrow(b, Priority.ALWAYS);
                grid.add(b, i % 2, i / 2);
            }
            box.getChildren().add(grid);
        }
        box.getChildren().add(UI.caption("Uses the layer's selected vectors, else all of them."
                + " Laser types start from the layer's laser defaults."));
        box.setPadding(new Insets(14));
        box.setPrefWidth(340);
        box.setMaxWidth(340);
        box.setStyle("-fx-background-color: white; -fx-background-radius: 10; "
                + "-fx-border-color: rgba(0,0,0,0.15); -fx-border-radius: 10; "
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 12, 0, 0, 3);");
        // The app stylesheet is attached to the box itself, so classes such as borderless are
        // styled from it inside the popup.
        box.getStylesheets().addAll(stylesheets());
        return box;
    }

    private List<String> stylesheets() {
        URL url = LayersList.class.getResource("/com/evmevik/burin/desktop/burin.css");
        // If the resource can't be found, the list is empty and the popup uses default styling.
        return url != null ? List.of(url.toExternalForm()) : List.of();
    }

    /** The layer menu for a toolpath: move it on, with the current layer checked and locked targets disabled. */
    static Menu moveToLayerMenu(AppModel model, ToolpathSpec spec) {
        // The toolpath's current layer is ticked with a check-mark prefix and disabled, and locked
        // layers are disabled as targets.
        UUID current = model.project().layerIDOfToolpath(spec);
        Menu menu = new Menu("Move to Layer");
        for (Layer l : model.project().layers) {
            MenuItem item = new MenuItem(l.id.equals(current) ? "✓ " + l.name : l.name);
            item.setMnemonicParsing(false);
            UUID id = l.id;
            item.setOnAction(e -> model.moveToolpath(spec.id, id));
            item.setDisable(l.id.equals(current) || l.locked);
            menu.getItems().add(item);
        }
        // A locked toolpath disables the whole submenu, whatever the state of its items.
        menu.setDisable(model.project().isToolpathLocked(spec));
        return menu;
    }

}
