package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.FloatingPanelPlacement;
import com.evmevik.burin.core.PanelMargins;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.FloatingPanelCollapse;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.AccessibleRole;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * The Layers panel floating over the map: a card holding the layer list, placed by
 * {@link AppModel#layersPanel()}. Visible only when the panel is shown and not docked. When the
 * panel collapses, the card gives way to a draggable "Layers" pill that opens it again.
 */
public final class FloatingLayersPanel extends Pane {

    /** The list's own ceiling; it scrolls beyond it. */
    static final double maxListHeight = 420;
    /** Height of the drag strip at the top of the card. */
    static final double grabHeight = 24;
    /** Room below the last row. */
    static final double bottomPadding = 8;

    private final AppModel model;
    private final LayersList list;
    private final VBox card = new VBox();
    private final Region grab = new Region();
    private final ScrollPane scroll = new ScrollPane();
    private final VBox content = new VBox();
    private final FloatingPill pill;
    private final Button collapse = new Button();
    // Last rendered state, so the list is rebuilt only when it changed.
    private String signature = "";
    /**
     * Null until the first refresh, so the first showing does not play the spring animation.
     */
    private Boolean wasCollapsed;

    // Drag state
    private double pressX, pressY, dragX, dragY;
    private boolean dragging, moved;

    private ContextMenu menu;

    public FloatingLayersPanel(AppModel model) {
        this.model = model;
        list = new LayersList(model, () -> isVisible() && getScene() != null);
        // Only the card and the pill take clicks; empty space in this full-size pane passes them
        // to the map.
        setPickOnBounds(false); // the spread around the panel passes clicks to the map beneath

        getStyleClass().add("floating-layers-host");
        // The whole card is the grab surface; the faint strip is only a centred dash, not a drawn band.
        grab.getStyleClass().add("floating-layers-grab");
        grab.setMinSize(36, 4);
        grab.setPrefSize(36, 4);
        grab.setMaxSize(36, 4);
        grab.setOpacity(0); // revealed on hover
        // Collapses the panel into the pill.
        String collapseHelp = FloatingPanelCollapse.chevronHelp("Layers", false);
        collapse.getStyleClass().add("floating-collapse");
        collapse.setFocusTraversable(false);
        collapse.setTooltip(new Tooltip(collapseHelp));
        collapse.setAccessibleText(collapseHelp);
        collapse.setOnAction(e -> model.setLayersPanelCollapsed(true));
        StackPane grabStrip = new StackPane(grab, collapse);
        StackPane.setAlignment(grab, Pos.TOP_CENTER);
        StackPane.setMargin(grab, new Insets(5, 0, 0, 0));
        StackPane.setAlignment(collapse, Pos.TOP_RIGHT);
        StackPane.setMargin(collapse, new Insets(2, 6, 0, 0));
        grabStrip.setMinHeight(grabHeight);
        grabStrip.setPrefHeight(grabHeight);
        grabStrip.setMaxHeight(grabHeight);
        grabStrip.setCursor(Cursor.OPEN_HAND);
        Tooltip.install(grabStrip, new Tooltip("Drag to move the Layers panel; right-click for more"));

        content.setPadding(new Insets(0, 8, 8, 8));
        content.setFillWidth(true);
        scroll.setContent(content);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        card.getChildren().addAll(grabStrip, scroll);
        card.getStyleClass().add("floating-layers");
        card.setPrefWidth(260);
        card.setMinWidth(260);
        card.setMaxWidth(260);
        card.setEffect(shadow());
        card.setAccessibleRole(AccessibleRole.PARENT);
        card.setAccessibleText("Layers panel");
        // Hover reveals the drag dash.
        card.hoverProperty().addListener((o, was, now) -> fade(grab, (now || dragging) ? 1 : 0));
        movable(card);

        pill = new FloatingPill("square.3.layers.3d", "Layers");
        pill.getStyleClass().add("floating-layers-pill");
        pill.setAccessibleName("Layers panel");
        Tooltip.install(pill, new Tooltip("Layers: click to open, drag to move, right-click for more"));
        movable(pill);

        getChildren().addAll(card, pill);
        refresh();
    }

    /** Two stacked soft shadows under the card. */
    private static DropShadow shadow() {
        DropShadow near = new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.10), 4, 0, 0, 1);
        DropShadow far = new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.13), 26, 0, 0, 8);
        far.setInput(near);
        return far;
    }

    private static void fade(Node n, double to) {
        FadeTransition f = new FadeTransition(Duration.millis(150), n);
        f.setToValue(to);
        f.play();
    }

    /** Re-project the card onto the model's show/dock/collapse flags, then re-render its list when the data changed. */
    public void refresh() {
        FloatingPanelPlacement p = model.layersPanel();
        boolean shown = p.shown && !p.docked;
        setVisible(shown);
        if (!shown) {
            list.hidePopup();
            // Clearing it forces a rebuild the next time the panel is shown.
            signature = "";
            return;
        }
        boolean collapsed = p.collapsed;
        card.setVisible(!collapsed);
        card.setManaged(!collapsed);
        pill.setVisible(collapsed);
        pill.setManaged(collapsed);
        // Only a real change of collapsed state animates; repeated refreshes with the same state
        // do not.
        if (wasCollapsed != null && wasCollapsed != collapsed)
            spring(collapsed ? pill : card); // the card springs into / out of the pill
        wasCollapsed = collapsed;
        pill.setStatus(model.layersPillStatus());
        // The chevron glyph follows whether the panel is pinned to the bottom.
        boolean bottom = FloatingPanelCollapse.pinnedToBottom(p.corner);
        pill.setPinnedToBottom(bottom);
        String sym = FloatingPanelCollapse.chevronSymbol(false, bottom);
        // The graphic is replaced only when the symbol changes, so refresh does not rebuild the
        // icon each time.
        if (!sym.equals(collapse.getUserData())) {
            collapse.setUserData(sym);
            collapse.setGraphic(Icons.node(sym, 11));
        }
        // Rebuild only when the signature changed; it folds in the hover hook id.
        String sig = collapsed + "/" + (collapsed ? "" : list.signature() + "/" + model.layersHoverHookID);
        if (!sig.equals(signature)) {
            signature = sig;
            content.getChildren().clear();
            if (!collapsed) content.getChildren().add(list.build());
            else list.hidePopup();
        }
        // model.layersMenuHook: after a settle delay pop the panel's own context menu at its top-left.
        if (model.layersMenuHook) {
            // Reset before the delay so the menu opens once per request, even if refresh runs
            // again during the wait.
            model.layersMenuHook = false;
            PauseTransition wait = new PauseTransition(Duration.millis(1200));
            wait.setOnFinished(e -> {
                // The collapsed state is read again when the timer fires, since it may have
                // changed during the delay.
                Node target = model.layersPanel().collapsed ? pill : card;
                Bounds b = target.localToScreen(target.getBoundsInLocal());
                // localToScreen returns null when the node is not in a shown window, and then no
                // menu is shown.
                if (b != null) showMenu(target, b.getMinX() + 24, b.getMinY() + 40);
            });
            wait.play();
        }
        requestLayout();
    }

    /** Scale-and-fade pop used when the card and the pill swap. */
    private void spring(Node n) {
        ScaleTransition s = new ScaleTransition(Duration.millis(260), n);
        s.setFromX(0.92);
        s.setFromY(0.92);
        s.setToX(1);
        s.setToY(1);
        s.setInterpolator(Interpolator.EASE_OUT);
        FadeTransition f = new FadeTransition(Duration.millis(180), n);
        f.setFromValue(0);
        f.setToValue(1);
        new ParallelTransition(s, f).play();
    }

    private void showMenu(Node owner, double screenX, double screenY) {
        // Hides any earlier menu so that at most one is open.
        if (menu != null) menu.hide();
        menu = LayersList.panelMenu(model);
        menu.show(owner, screenX, screenY);
    }

    /** The last opened panel menu, if any. */
    ContextMenu panelMenu() {
        return menu;
    }

    private PanelMargins margins() {
        return model.layersPanelMargins();
    }

    private Region shownNode() {
        return model.layersPanel().collapsed ? pill : card;
    }

    /** Size the content first, then clamp the list height to the room left between the margins. */
    @Override
    protected void layoutChildren() {
        Vec2 area = new Vec2(getWidth(), getHeight());
        PanelMargins m = margins();
        if (card.isManaged()) {
            // The width matches the card's fixed 260. The content is measured at 258, less 2,
            // presumably for the borders.
            double w = 260;
            double contentHeight = content.prefHeight(w - 2);
            double room = area.y() - m.top() - m.bottom() - grabHeight - bottomPadding - 8;
            // The viewport is the smaller of the content, the 420 ceiling and the free room, but
            // never below 60. For example, with 300 content and 200 room it is 200; with room -50
            // it is 60.
            double listHeight = Math.max(60.0, Math.min(Math.min(contentHeight, maxListHeight), room));
            scroll.setPrefViewportHeight(listHeight);
            scroll.setMinViewportHeight(listHeight);
        }
        Region n = shownNode();
        double w = (n == pill) ? pill.prefWidth(-1) : 260;
        double h = n.prefHeight(w);
        Vec2 o = model.layersPanel().origin(new Vec2(w, h), area, m);
        // The live drag offset is added on top of the stored origin, so the model changes only on
        // release. Rounding keeps the node on whole pixels.
        n.resizeRelocate(Math.round(o.x() + dragX), Math.round(o.y() + dragY), w, h);
        // Publish the shown node's size to the model.
        model.layersPanelSize = new Vec2(w, h);
    }

    /**
     * Lets the node be dragged to a new place, except from a layer row, a button or the scrollbar.
     * A bare click on the pill opens the panel instead. Right-click outside the rows opens the panel menu.
     */
    private void movable(Region node) {
        node.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            // Only the primary button starts a drag. Right-click goes to the context menu handler.
            if (!e.isPrimaryButtonDown()) return;
            if (onRow(e.getTarget(), node)) return;
            dragging = true;
            moved = false;
            pressX = e.getSceneX();
            pressY = e.getSceneY();
            dragX = dragY = 0;
            node.setCursor(Cursor.CLOSED_HAND);
        });
        node.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            if (!dragging) return;
            dragX = e.getSceneX() - pressX;
            dragY = e.getSceneY() - pressY;
            // Movement under 3 pixels still counts as a click, so a small jitter does not turn
            // into a move.
            if (DetMath.hypot(dragX, dragY) >= 3) moved = true;
            requestLayout();
            // Consumed so that the map beneath does not pan at the same time.
            e.consume();
        });
        node.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
            if (!dragging) return;
            dragging = false;
            node.setCursor(node == pill ? Cursor.HAND : null);
            if (!moved) {
                // A bare click: the pill opens the panel back into place; the card is unaffected.
                dragX = dragY = 0;
                requestLayout();
                if (node == pill && e.getButton() == MouseButton.PRIMARY) {
                    FloatingPanelPlacement p = model.layersPanel();
                    p.collapsed = false;
                    model.setLayersPanel(p);
                }
                return;
            }
            double w = node.getWidth(), h = node.getHeight();
            Vec2 area = new Vec2(getWidth(), getHeight());
            Vec2 size = new Vec2(w, h);
            FloatingPanelPlacement p = model.layersPanel();
            // The drop point is the current origin plus the drag offset. The offset is cleared
            // before the model is updated, so the next layout does not add it twice.
            Vec2 o = p.origin(size, area, margins());
            Vec2 to = new Vec2(o.x() + dragX, o.y() + dragY);
            dragX = dragY = 0;
            model.setLayersPanel(p.moved(to, size, area, margins()));
            requestLayout();
            e.consume();
        });
        // Right-click outside the rows pops the panel's menu.
        node.setOnContextMenuRequested(e -> {
            if (onRow(e.getTarget(), node)) return;
            showMenu(node, e.getScreenX(), e.getScreenY());
            e.consume();
        });
    }

    /** True when the target sits inside a layer row, a button or a scrollbar. */
    private static boolean onRow(Object target, Node stop) {
        // Walks up from the target to the dragged node. A target that is not a Node never counts
        // as a row.
        for (Node n = target instanceof Node t ? t : null; n != null && n != stop; n = n.getParent())
            if (n.getStyleClass().contains("layers-row") || n instanceof ButtonBase
                    || n instanceof ScrollBar) return true;
        return false;
    }

    /** The collapsed pill. */
    FloatingPill pill() {
        return pill;
    }

    /** The shown chrome's bounds inside the panel, card or pill. */
    public Bounds panelBounds() {
        return shownNode().getBoundsInParent();
    }
}
