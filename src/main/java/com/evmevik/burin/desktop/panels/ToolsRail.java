/*
 * Builds a floating column of rail buttons and shows or hides it with fades as the model reports
 * the rail as shown or hidden. refresh is the single entry that reads AppModel: it fades the rail
 * in or out, hides every design-only control outside design mode, rebuilds the tool buttons when
 * the tool ids change, and syncs selection and enabled states. fitHeight is called with the space
 * available and switches the rail to a compact style, then caps its height so the inner scroll
 * pane scrolls. It estimates heights from fixed button and gap sizes that follow the tool buttons
 * last built by refresh.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.ViewMode;
import com.evmevik.burin.kit.DesignTool;

import javafx.animation.FadeTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.AccessibleRole;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * The floating Tools rail: a column that fades in and out with the sidebar. It shows the sidebar,
 * focuses chat, and — in design mode — switches drawing tools, duplicates/deletes the selection,
 * and opens the QR-code sheet.
 */
public final class ToolsRail extends VBox {
    public static final double width = 56;
    public static final String qrCodeLabel = "QR Code";
    public static final String qrCodeHelp = "QR code or barcode\u2026";

    private final AppModel model;
    private final Button chevron;
    private final Button chat;
    /**
     * Stays null until the first refresh, so swap can tell the first change apart from later ones.
     */
    private Boolean railIn;
    /**
     * Holds the fade that is running, so a new change can stop it before starting another.
     */
    private FadeTransition fade;
    private final VBox tools = new VBox(4);
    private final VBox column = new VBox(4);
    private final ScrollPane scroller = new ScrollPane(column);
    private final java.util.List<ToggleButton> toolButtons = new java.util.ArrayList<>();
    private final Button duplicate, delete, qrCode;
    /**
     * Holds the tool ids of the buttons last built, joined with '|', so refresh can tell when the
     * set of tools changed.
     */
    private String toolsSignature = "";

    // fade timing: out is a quick fade, in waits for the sidebar slide before fading
    static final Duration sidebarSlide = Duration.millis(180);
    static final Duration fadeIn = Duration.millis(160);
    static final Duration fadeOut = Duration.millis(90);

    public ToolsRail(AppModel model) {
        this.model = model;
        getStyleClass().add("tools-rail");
        setPadding(new Insets(6));
        setAlignment(Pos.TOP_CENTER);
        setMinSize(USE_PREF_SIZE, USE_PREF_SIZE);
        setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
        setEffect(shadow());
        setAccessibleRole(AccessibleRole.PARENT);
        setAccessibleText("Tools rail");

        chevron = railButton("sidebar.left", "Show Sidebar", () -> model.setSidebarCollapsed(false));
        chat = railButton("bubble.left.and.text.bubble.right", "Chat", model::focusChat);
        tools.setAlignment(Pos.TOP_CENTER);
        qrCode = railButton("qrcode", qrCodeHelp, () -> {
            model.showBarcode = true;
            model.changed();
        });
        qrCode.setAccessibleText(qrCodeLabel);
        duplicate = railButton("plus.square.on.square", "Duplicate", model::duplicateSelection);
        delete = railButton("trash", "Delete", model::deleteSelection);

        column.setAlignment(Pos.TOP_CENTER);
        column.getChildren().addAll(chevron, chat, divider(), tools, divider(), duplicate, delete);

        scroller.getStyleClass().add("rail-scroll");
        scroller.setFitToWidth(true);
        scroller.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroller.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroller.setFocusTraversable(false);
        getChildren().add(scroller);
        // Runs once here so the rail starts in the model's shown state with no animation.
        refresh();
    }

    private static Button railButton(String symbol, String help, Runnable action) {
        Button b = new Button();
        b.setGraphic(Icons.node(symbol, 19));
        b.getStyleClass().add("rail-button");
        b.setTooltip(new Tooltip(help));
        b.setAccessibleText(help);
        b.setOnAction(e -> action.run());
        return b;
    }

    private static Region divider() {
        Region d = new Region();
        d.getStyleClass().add("rail-divider");
        d.setMinSize(30, 1);
        d.setPrefSize(30, 1);
        d.setMaxSize(30, 1);
        VBox.setMargin(d, new Insets(4, 0, 4, 0));
        return d;
    }

    private static DropShadow shadow() {
        return new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.15), 12, 0, 0, 2);
    }

    public void refresh() {
        boolean shown = model.toolsRailShown();
        swap(shown);
        if (!shown) {
            return;
        }
        boolean drawing = model.viewMode == ViewMode.design;
        for (Node n : column.getChildren()) {
            // Every other child, including the tools box, both dividers, duplicate and delete, is
            // shown only in design mode. Unmanaged nodes take no space, so the rail shrinks to two
            // buttons.
            if (n != chevron && n != chat) { // chevron and chat show in every mode
                n.setVisible(drawing);
                n.setManaged(drawing);
            }
        }
        if (!drawing) {
            return;
        }
        // rebuild the tool buttons only when the set of tools changes
        StringBuilder sig = new StringBuilder();
        for (DesignTool t : model.designTools().tools()) {
            sig.append(t.id()).append('|');
        }
        // Existing buttons are kept while the ids match, so an unchanged tool list causes no node
        // churn. For example, tools select and text give the signature "select|text|".
        if (!sig.toString().equals(toolsSignature)) {
            toolsSignature = sig.toString();
            tools.getChildren().clear();
            toolButtons.clear();
            for (DesignTool tool : model.designTools().tools()) {
                ToggleButton b = new ToggleButton();
                b.setGraphic(Icons.node(tool.symbol(), 19));
                b.getStyleClass().add("rail-button");
                b.setTooltip(new Tooltip(tool.label()));
                b.setAccessibleText(tool.label());
                b.setUserData(tool.id());
                b.setOnAction(e -> {
                    model.setActiveToolID(tool.id());
                    // Clicking a toggle that is already on would turn it off, so the button is
                    // selected again to keep the active tool highlighted.
                    b.setSelected(true);
                });
                toolButtons.add(b);
                tools.getChildren().add(b);
                if ("text".equals(tool.id())) { // the QR button follows the text tool
                    tools.getChildren().add(qrCode);
                }
            }
            if (!tools.getChildren().contains(qrCode)) {
                tools.getChildren().add(qrCode); // no text tool: the QR button goes last
            }
        }
        // Selection is reset from the model on every refresh, so a tool changed elsewhere is
        // reflected here too.
        String active = model.activeTool().id();
        for (ToggleButton b : toolButtons) {
            b.setSelected(active.equals(b.getUserData()));
        }
        boolean none = model.selection().isEmpty();
        duplicate.setDisable(none);
        delete.setDisable(none);
    }

    /* fades the rail in or out; the first change, or a rail not yet in a scene, switches at once */
    private void swap(boolean shown) {
        if (railIn != null && railIn == shown) {
            return;
        }
        boolean first = railIn == null;
        railIn = shown;
        // Stopping the old fade matters: without it, a pending fade-out could still hide the rail
        // after it was shown again.
        if (fade != null) {
            fade.stop();
        }
        fade = null;
        if (first || getScene() == null) {
            setOpacity(1);
            setVisible(shown);
            setManaged(shown);
            return;
        }
        FadeTransition f = new FadeTransition(shown ? fadeIn : fadeOut, this);
        if (shown) {
            // Fading in starts from transparent and waits out the 180 ms sidebar slide, then takes
            // 160 ms to reach full opacity.
            setOpacity(0);
            setVisible(true);
            setManaged(true);
            f.setDelay(sidebarSlide);
            f.setToValue(1);
        } else {
            f.setToValue(0);
            f.setOnFinished(e -> {
                setVisible(false);
                setManaged(false);
                // Opacity returns to 1 once hidden, so a later show with no animation is not left
                // transparent.
                setOpacity(1);
            });
        }
        fade = f;
        f.play();
    }

    /** Compacts the rail to fit {@code available}, and caps it to scroll if even compact doesn't fit. */
    public void fitHeight(double available) {
        // Zero or negative space never compacts. For example, in design mode with 5 tools, full
        // size is 514 and compact is 412, so 450 of space compacts without scrolling and 400 also
        // scrolls.
        boolean compact = available > 0 && fullHeight() > available;
        if (compact != getStyleClass().contains("compact")) {
            if (compact) {
                getStyleClass().add("compact");
            } else {
                getStyleClass().remove("compact");
            }
            column.setSpacing(compact ? 2 : 4);
            tools.setSpacing(compact ? 2 : 4);
        }
        // the rail only scrolls once compact
        boolean scroll = compact && compactHeight() > available;
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, the same cap the constructor sets, so
        // the uncapped rail stays at its preferred height.
        double max = scroll ? available : Double.NEGATIVE_INFINITY;
        // An unchanged cap returns early, which skips the layout request.
        if (max == getMaxHeight()) {
            return;
        }
        // While scrolling, a zero minimum lets the rail shrink to the cap below its preferred
        // height.
        setMinHeight(scroll ? 0 : Double.NEGATIVE_INFINITY);
        setMaxHeight(max);
        if (!scroll) {
            // Scrolling goes back to the top whenever the cap is lifted.
            scroller.setVvalue(0);
        }
        requestLayout();
    }

    /** Whether the rail is capped in height and scrolls. */
    public boolean scrolls() {
        // Any cap other than the preferred-size value means fitHeight set a scroll limit.
        return getMaxHeight() != Double.NEGATIVE_INFINITY;
    }

    /** The rail's height at full size (buttons 44, gaps 4). */
    double fullHeight() {
        return height(44, 4);
    }

    /** The rail's height once fitHeight compacts it (buttons 36, gaps 2). */
    double compactHeight() {
        return height(36, 2);
    }

    private double height(double button, double gap) {
        if (model.viewMode != ViewMode.design) {
            // 12 is the 6-pixel padding top and bottom. Outside design mode only chevron and chat
            // remain, one gap apart; for example, at full size that is 12 + 88 + 4 = 104.
            return 12 + 2 * button + gap; // chevron + chat
        }
        // The count comes from the tool buttons last built by refresh, not from the model's
        // current tools.
        int n = toolButtons.size() + 1; // tool buttons + the QR slot
        // + the two dividers with their margins
        return 12 + (4 + n) * button + (6 + Math.max(n - 1, 0)) * gap + 18;
    }

    public ScrollPane scroller() {
        return scroller;
    }

    public java.util.List<ToggleButton> toolButtons() {
        // Returns an unmodifiable copy, so callers cannot change the rail's own list.
        return java.util.List.copyOf(toolButtons);
    }

    public java.util.List<Node> toolColumn() {
        // The copy includes the QR button where refresh placed it among the tool buttons.
        return java.util.List.copyOf(tools.getChildren());
    }

    public Button qrCodeButton() {
        return qrCode;
    }

    public Button deleteButton() {
        return delete;
    }
}
