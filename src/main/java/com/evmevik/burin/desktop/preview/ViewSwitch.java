package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.ViewMode;
import com.evmevik.burin.desktop.panels.ContextStrip;
import com.evmevik.burin.desktop.panels.FloatingLayersPanel;
import com.evmevik.burin.desktop.panels.OpenDesignUpdateViews;
import com.evmevik.burin.desktop.panels.ToolpathsBar;
import com.evmevik.burin.desktop.panels.ToolsRail;
import com.evmevik.burin.desktop.panels.UI;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/** View-mode picker, spinners and the floating toolpaths panel. */
public final class ViewSwitch {

    /** Key combinations for the Design and Preview views. */
    public static final String designShortcut = "Shortcut+1";
    public static final String previewShortcut = "Shortcut+2";

    private final AppModel model;
    private final Node canvas;
    private PreviewView preview;
    private final StackPane center;

    private final HBox picker = new HBox();
    private final ToggleGroup group = new ToggleGroup();
    private final HBox loading = new HBox(8);
    private final HBox cloudBadge = new HBox(10);
    private final OpenDesignUpdateViews.Overlay updateCard;
    private final Label loadingText = UI.caption("");
    /** The STEP conversion's badge: a spinner, the model's busy text and a Stop button. */
    private final HBox stepBusy = new HBox(10);
    private final Label stepBusyText = new Label();
    private final FloatingLayersPanel layers;
    private final ToolsRail rail;
    private final ContextStrip strip;
    private final ToolpathsBar toolpathsBar;

    /** The gap between the overlays and the ruler band or pane edges. */
    static final double overlayInset = 8;

    public ViewSwitch(AppModel model, Node canvas) {
        this.model = model;
        this.canvas = canvas;

        var spinner = new ProgressIndicator();
        spinner.setPrefSize(18, 18);
        loading.getChildren().addAll(spinner, loadingText);
        loading.setAlignment(Pos.CENTER);
        loading.setStyle("-fx-background-color: rgba(255,255,255,0.85);"
                + " -fx-background-radius: 8; -fx-padding: 10;");
        loading.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        loading.setMouseTransparent(true);
        loading.setVisible(false);
        StackPane.setAlignment(loading, Pos.TOP_CENTER);
        StackPane.setMargin(loading, new Insets(12, 0, 0, 0));

        /* Says what is happening AND offers a stop. */
        var stepSpinner = new ProgressIndicator();
        stepSpinner.setPrefSize(18, 18);
        stepBusy.getChildren().addAll(stepSpinner, stepBusyText,
                UI.button("Stop", model::stopSTEPConversion));
        stepBusy.setAlignment(Pos.CENTER);
        stepBusy.setStyle("-fx-background-color: rgba(255,255,255,0.92);"
                + " -fx-background-radius: 8; -fx-padding: 10;");
        stepBusy.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        stepBusy.setVisible(false);
        StackPane.setAlignment(stepBusy, Pos.TOP_CENTER);
        StackPane.setMargin(stepBusy, new Insets(12, 0, 0, 0));

        /* The download spinner sits where the read spinner sits. */
        cloudBadge.setAlignment(Pos.CENTER);
        cloudBadge.setStyle("-fx-background-color: rgba(255,255,255,0.92);"
                + " -fx-background-radius: 8; -fx-padding: 10;");
        cloudBadge.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        cloudBadge.setMouseTransparent(true);
        cloudBadge.setVisible(false);
        StackPane.setAlignment(cloudBadge, Pos.TOP_CENTER);
        StackPane.setMargin(cloudBadge, new Insets(12, 0, 0, 0));
        // cloudFiles listeners may fire off the FX thread, so the badge update is posted with
        // runLater.
        model.cloudFiles.addListener(() -> Platform.runLater(this::refreshCloudBadge));

        /* At the top edge with the badges; refresh() moves it below the toolpaths bar. */
        this.updateCard = new OpenDesignUpdateViews.Overlay(model);
        StackPane.setAlignment(updateCard, Pos.TOP_CENTER);
        StackPane.setMargin(updateCard, new Insets(12, 16, 0, 16));

        layers = new FloatingLayersPanel(model);
        rail = new ToolsRail(model);
        strip = new ContextStrip(model);
        StackPane.setAlignment(rail, Pos.TOP_LEFT); // band-inset margins in refresh()
        StackPane.setAlignment(strip, Pos.TOP_RIGHT);
        toolpathsBar = new ToolpathsBar(model);

        /* The toolpaths bar is placed by hand after each layout pass, since its
           position depends on this pane's width. */
        center = new StackPane(canvas, loading, stepBusy, cloudBadge, updateCard, layers, rail, strip, toolpathsBar) {
            @Override protected void layoutChildren() {
                super.layoutChildren();
                // The bar is placed after super.layoutChildren so its manual position overrides
                // where the StackPane would put it.
                placeToolpathsBar();
            }
        };
        center.setMinWidth(400);
        /* The rail is fitted to the live pane height. */
        center.heightProperty().addListener((a, b, c) -> fitRail());

        picker.getStyleClass().add("segmented");
        for (ViewMode m : ViewMode.values()) {
            var b = new ToggleButton(m.rawValue);
            b.setToggleGroup(group);
            b.setUserData(m);
            b.setTooltip(new Tooltip(m == ViewMode.design ? "Draw and edit vectors"
                    : "See the material after the visible toolpaths are cut"));
            b.setOnAction(e -> show(m));
            picker.getChildren().add(b);
        }
        refresh();
    }

    public StackPane center() { return center; }
    public Node picker() { return picker; }

    public PreviewView preview() {
        if (preview == null) {
            preview = new PreviewView(model);
            preview.setVisible(false);
            /* Slot 1: just above the canvas, under the badges. */
            center.getChildren().add(1, preview);
        }
        return preview;
    }

    /** True when the preview has settled. An unbuilt preview has nothing left to settle. */
    public boolean previewSettled() { return preview == null || preview.settled(); }

    public void show(ViewMode mode) {
        model.viewMode = mode;
        model.changed();
        refresh();
    }

    public void refresh() {
        ViewMode mode = model.viewMode;
        group.getToggles().forEach(t -> t.setSelected(t.getUserData() == mode));
        boolean is3D = mode == ViewMode.preview;
        canvas.setVisible(!is3D);
        // The check comes first because preview() creates the 3D view on its first call; in design
        // mode with no preview yet, nothing is created.
        if (is3D || preview != null) { // don't spin up the 3D view until it's actually shown
            preview().setVisible(is3D);
            preview.setActive(is3D);
        }

        String reading = model.modelLoading;
        loading.setVisible(reading != null);
        if (reading != null) loadingText.setText("Reading " + reading + "\u2026");

        /* The STEP badge yields to the read spinner. */
        String busy = model.stepBusy;
        // When both are set, only the read spinner shows, because the two badges sit in the same
        // top-centre spot.
        stepBusy.setVisible(busy != null && reading == null);
        // The text is updated even while the badge is hidden, so it is current the moment the read
        // spinner goes away.
        if (busy != null) stepBusyText.setText(busy);

        /* Below the ruler band, inset from the edges. */
        double top = model.rulerMargin() + overlayInset;
        StackPane.setMargin(rail, new Insets(top, 0, 0, top));
        StackPane.setMargin(strip, new Insets(top, overlayInset, 0, 0));

        rail.refresh();
        fitRail();
        strip.refresh();
        layers.refresh();
        toolpathsBar.refresh();

        /* With the toolpaths bar visible, the badges and the update card move below it. */
        double badgeTop = toolpathsBar.isVisible() ? top + ToolpathsBar.height + overlayInset : 12;
        StackPane.setMargin(loading, new Insets(badgeTop, 0, 0, 0));
        StackPane.setMargin(stepBusy, new Insets(badgeTop, 0, 0, 0));
        StackPane.setMargin(updateCard, new Insets(badgeTop, 16, 0, 16));

        /* Re-lay out the pane only when the bar's visibility, layout or the
           layers panel's margins actually changed. */
        String barKey = toolpathsBar.isVisible() + "/" + toolpathsBar.layoutKey()
                + "/" + model.layersPanelMargins();
        // Calling requestLayout on every refresh would run layoutChildren and placeToolpathsBar
        // each time; the key limits that to real changes.
        if (!barKey.equals(toolpathsBarKey)) {
            toolpathsBarKey = barKey;
            center.requestLayout();
        }
    }

    private String toolpathsBarKey = "";

    /**
     * Place the bar below the ruler band, within the span left free by the
     * tools rail and the right-hand overlays, at the width the bar fits to.
     */
    private void placeToolpathsBar() {
        if (!toolpathsBar.isVisible()) return;
        double[] span = barSpan(center.getWidth(), model.rulerMargin(),
                model.toolsRailShown(), model.inspectorCollapsed());
        double width = toolpathsBar.fit(span[1] - span[0]);
        /* Centred within the span. */
        double x = span[0] + Math.max(0, (span[1] - span[0] - width) / 2);
        // Coordinates are rounded to whole pixels, which keeps the bar's edges sharp.
        toolpathsBar.resizeRelocate(Math.round(x), Math.round(model.rulerMargin() + overlayInset),
                Math.round(width), ToolpathsBar.height);
    }

    /** The [left, right] span a top-edge overlay may claim: past the tools rail
     *  when shown, and short of the right-hand overlays. Never inverted: right
     *  is at least left. */
    public static double[] barSpan(double width, double ruler, boolean toolsRail,
            boolean inspectorCollapsed) {
        // For ruler 20 with the rail shown, left is 92; with width 300 and the inspector
        // collapsed, right is 244, so the span is [92, 244].
        double left = ruler + (toolsRail ? AppModel.toolsRailMargin : AppModel.toolbarInset);
        double right = inspectorCollapsed ? AppModel.contextStripMargin : AppModel.toolbarInset;
        // The max keeps a narrow pane from giving a negative span; for width 80 and left 92 the
        // span is [92, 92], with a width of 0.
        return new double[] { left, Math.max(left, width - right) };
    }

    /** What is downloading, and how far along. */
    private void refreshCloudBadge() {
        var f = model.cloudFiles.downloading();
        cloudBadge.setVisible(f != null);
        // The children are cleared so the next download does not briefly show the previous file's
        // bar.
        if (f == null) { cloudBadge.getChildren().clear(); return; }
        Double p = model.cloudFiles.progress(f.id);
        Node bar;
        // A null progress means the size is unknown, so an indeterminate spinner is shown in place
        // of a bar.
        if (p != null) {
            var b = new ProgressBar(p);
            b.setPrefWidth(90);
            bar = b;
        } else {
            var spin = new ProgressIndicator();
            spin.setPrefSize(16, 16);
            bar = spin;
        }
        cloudBadge.getChildren().setAll(bar, new Label("Downloading " + f.name() + "\u2026"));
    }

    /** Limit the rail to the pane height below the ruler band, less the insets. */
    private void fitRail() {
        double top = model.rulerMargin() + overlayInset;
        // This runs on each height change and on each refresh, since the ruler margin may change
        // without the pane being resized.
        rail.fitHeight(center.getHeight() - top - overlayInset);
    }

    public FloatingLayersPanel floatingLayers() { return layers; }
    public ToolsRail toolsRail() { return rail; }
    public ToolpathsBar toolpathsBar() { return toolpathsBar; }
    public ContextStrip contextStrip() { return strip; }
}
