/*
 * Builds and runs the application's main JavaFX window. It lays out a three-pane split (sidebar,
 * central view switch, scrolling inspector) under a menu bar and toolbar, with a toast overlay
 * above the working area. The window keeps no design state of its own: controls read the shared
 * AppModel, write flags, counters or values back to it, and call model.changed(). Change
 * notifications are coalesced into one refresh per FX pulse. Each refresh updates the title,
 * toast, panels, every registered control updater and the plugin Commands menu, then presents at
 * most one pending dialog; each dialog request is a model field that present() consumes.
 */
package com.evmevik.burin.desktop;

import com.evmevik.burin.desktop.canvas.DesignCanvas;
import com.evmevik.burin.desktop.machines.MachineSheets;
import com.evmevik.burin.desktop.model.AlertMessage;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.TraceSeed;
import com.evmevik.burin.desktop.model.ViewMode;
import com.evmevik.burin.desktop.panels.AIReliefDialog;
import com.evmevik.burin.desktop.panels.AboutDialog;
import com.evmevik.burin.desktop.panels.AdviceCard;
import com.evmevik.burin.desktop.panels.ArrayDialog;
import com.evmevik.burin.desktop.panels.BarcodeDialog;
import com.evmevik.burin.desktop.panels.CloudFilesDialog;
import com.evmevik.burin.desktop.panels.CloudStatusMark;
import com.evmevik.burin.desktop.panels.CutOrderDialog;
import com.evmevik.burin.desktop.panels.DepthMapDialog;
import com.evmevik.burin.desktop.panels.FieldAskDialog;
import com.evmevik.burin.desktop.panels.ImageTraceDialog;
import com.evmevik.burin.desktop.panels.Inspector;
import com.evmevik.burin.desktop.panels.JobFieldsDialog;
import com.evmevik.burin.desktop.panels.JobSetupDialog;
import com.evmevik.burin.desktop.panels.LaserLayerToolpathsDialog;
import com.evmevik.burin.desktop.panels.LayerSettingsDialog;
import com.evmevik.burin.desktop.panels.MachineToolbarButtons;
import com.evmevik.burin.desktop.panels.MainToolbar;
import com.evmevik.burin.desktop.panels.OpenDesignUpdateViews;
import com.evmevik.burin.desktop.panels.OptimizeDialog;
import com.evmevik.burin.desktop.panels.PostProcessorsDialog;
import com.evmevik.burin.desktop.panels.RouterLayerToolpathsDialog;
import com.evmevik.burin.desktop.panels.RunSheetDialog;
import com.evmevik.burin.desktop.panels.SettingsWindow;
import com.evmevik.burin.desktop.panels.Sidebar;
import com.evmevik.burin.desktop.panels.TextDialog;
import com.evmevik.burin.desktop.panels.ToolLibraryDialog;
import com.evmevik.burin.desktop.panels.ToolpathEditor;
import com.evmevik.burin.desktop.panels.TraceDetailDialog;
import com.evmevik.burin.desktop.panels.LicenseButton;
import com.evmevik.burin.desktop.panels.LicenseStatus;
import com.evmevik.burin.desktop.preview.ViewSwitch;
import com.evmevik.burin.kit.VectorCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/** The main app window — toolbar, menus, three panels, and modal layers. */
public final class MainWindow {
    /**
     * Owner of every dialog opened from present(), and the source of the scene whose focus owner
     * decides whether edit verbs act on text or on the design.
     */
    private final Stage stage;
    private final AppModel model;
    /**
     * Created from the stage and handed to the model in the constructor, so model code can raise
     * simple alerts through it.
     */
    private final FxDialogs dialogs;
    private final DesignCanvas canvas;
    private final Sidebar sidebar;
    private final Inspector inspector;
    private final ViewSwitch viewSwitch;
    /**
     * Collapses and restores the sidebar and inspector inside the split pane, synced from the
     * model's collapsed flags on every refresh.
     */
    private final SidePanels panels;
    /**
     * Kept as a field so scrollInspectorTo can read its viewport height and set its vertical
     * scroll value.
     */
    private final ScrollPane inspectorScroll;
    /**
     * True while a refresh is queued on the FX thread; further model pings in the meantime add
     * nothing, so a burst of changes yields one refresh.
     */
    private boolean refreshQueued;
    /**
     * Updaters registered while the toolbar and menus are built, each syncing one control's label,
     * selection or enabled state from the model. They run in registration order on every refresh
     * and whenever the File, Edit, AI or View menu opens.
     */
    private final List<Runnable> menuUpdates = new ArrayList<>();
    private Menu commandsMenu;
    /**
     * Count of plugin commands last built into the Commands menu. Starting at -1 forces the first
     * update to build the menu even when there are no commands, since 0 differs from -1.
     */
    private int commandsShown = -1;
    /**
     * Re-entrancy latch for present(): set when a presentation pass is queued and cleared in its
     * finally block, so only one pass is pending at a time.
     */
    private boolean presenting;
    private final MachineSheets machineSheets = new MachineSheets();
    /**
     * Overlay stacked over the split pane; holds at most one toast card, replaced or cleared by
     * refreshToast.
     */
    private final StackPane toastLayer = new StackPane();
    /**
     * Id of the toast currently in the overlay, or null; compared with the model's toast id to
     * skip needless rebuilds.
     */
    private java.util.UUID shownToast;

    /**
     * Builds the whole scene graph, wires the model's callbacks to this window and performs the
     * first refresh. It sets the stage's scene and creates a timeline, so it has to run on the FX
     * application thread.
     */
    public MainWindow(Stage stage, AppModel model) {
        this.stage = stage;
        this.model = model;
        // The model receives this instance below, giving it a way to show alerts without depending
        // on this window.
        this.dialogs = new FxDialogs(stage);
        model.dialogs = dialogs;
        canvas = new DesignCanvas(model);
        viewSwitch = new ViewSwitch(model, canvas);
        sidebar = new Sidebar(model);
        sidebar.setMainWindow(stage);
        sidebar.setCanvas(viewSwitch.center());
        inspector = new Inspector(model);
        // Files opened from outside the app are dropped into the design once the license allows it.
        Main.openFilesWith(urls -> Platform.runLater(
            () -> model.license.whenLicensed(() -> Platform.runLater(() -> model.dropFiles(urls)))));
        // Registers the model's unsaved-changes confirmation as the quit check used by Main.
        Main.quitCheck = model::confirmDiscard;

        // The inspector is a real side panel; dense controls scroll inside it.
        ScrollPane inspectorScroll = new ScrollPane(inspector);
        // Fitting to width with no horizontal bar makes inspector content take the panel's width
        // instead of scrolling sideways.
        inspectorScroll.setFitToWidth(true);
        inspectorScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        inspectorScroll.getStyleClass().add("inspector");
        inspector.setPadding(new Insets(12));

        // Stable side panels with user-adjustable widths.
        sidebar.setMinWidth(280); sidebar.setPrefWidth(300); sidebar.setMaxWidth(360);
        inspectorScroll.setMinWidth(230); inspectorScroll.setPrefWidth(250); inspectorScroll.setMaxWidth(320);
        SplitPane split = new SplitPane(sidebar, viewSwitch.center(), inspectorScroll);
        // Divider positions are fractions of the split's width: in a 1280 px window the first sits
        // near 256 px and the second near 1024 px, with the side panels' min and max widths
        // bounding where they settle.
        split.setDividerPositions(0.20, 0.80);
        // Neither side panel grows when the window is resized, so extra width goes to the central
        // view.
        SplitPane.setResizableWithParent(sidebar, false);
        SplitPane.setResizableWithParent(inspectorScroll, false);
        // The local variable of the same name shadows this field until here; assigning it now lets
        // later methods reach the scroll pane.
        this.inspectorScroll = inspectorScroll;
        panels = new SidePanels(split, sidebar, inspectorScroll);
        // Applies the model's collapsed state once before the scene exists, so the split starts
        // with the right panels shown.
        panels.sync(model.sidebarCollapsed(), model.inspectorCollapsed(), false);

        // The menu bar is built before the toolbar; both add updaters to menuUpdates, and the
        // refresh further down runs them all for the first time.
        MenuBar menus = menuBar();
        // On macOS the menus move to the system menu bar; the menu builder leaves out Exit there
        // for the same platform reason.
        menus.setUseSystemMenuBar(Shortcuts.isMac());
        VBox top = new VBox(menus, toolbar());

        // Toasts float above the bottom edge, over the working area.
        toastLayer.setPickOnBounds(false);
        toastLayer.setAlignment(Pos.BOTTOM_CENTER);
        toastLayer.setPadding(new Insets(0, 0, 24, 0));
        StackPane body = new StackPane(split, toastLayer);

        var root = new BorderPane(body);
        root.setTop(top);
        root.getStyleClass().add("burin-root");
        // An environment variable can override the initial size; see windowSize for the accepted
        // format and the clamping.
        double[] dims = windowSize(System.getenv("BURIN_WINDOW_SIZE"));
        Scene scene = new Scene(root, dims[0], dims[1]);
        Theme.apply(scene);
        // Extra undo/redo keys go on the scene's accelerator map, so they are looked up for the
        // whole scene; the handler itself checks for text focus.
        installExtraShortcuts(scene);
        stage.setScene(scene);
        // A missing icon resource is skipped, so the window still opens without it.
        for (String icon : List.of("makivo-32.png", "makivo-256.png")) {
            var in = MainWindow.class.getResourceAsStream(icon);
            if (in != null) stage.getIcons().add(new Image(in));
        }
        stage.setMinWidth(1000);
        stage.setMinHeight(640);
        // Consuming the close event cancels it when the user declines to discard unsaved changes.
        stage.setOnCloseRequest(e -> { if (!model.confirmDiscard()) e.consume(); });

        // Model changes go through scheduleRefresh rather than refresh, so bursts of notifications
        // collapse into one refresh on the FX thread.
        model.addListener(this::scheduleRefresh);
        // The first refresh runs directly, so the title, panels and controls match the model right
        // away.
        refresh();

        // A 20 s clock that the model starts and stops through onFieldClock.
        var fieldClock = new javafx.animation.Timeline(new javafx.animation.KeyFrame(
            javafx.util.Duration.seconds(20), e -> model.tickFieldClock()));
        // Repeats until the model stops it; the 20 s period means tickFieldClock runs three times
        // a minute while the clock runs.
        fieldClock.setCycleCount(javafx.animation.Timeline.INDEFINITE);
        // The model starts and stops the clock only through this callback; the timeline itself
        // stays local to the constructor.
        model.onFieldClock = running -> {
            if (running) fieldClock.play(); else fieldClock.stop();
        };
        // Honours a clock the model had already started before this callback existed.
        if (model.fieldClockRunning) fieldClock.play();
    }

    /** The initial window size. BURIN_WINDOW_SIZE=WxH overrides it, clamped to
     *  the minimum window size. */
    static double[] windowSize(String override) {
        if (override != null) {
            // Lower-casing accepts an upper-case separator: "1600X900" gives 1600 by 900.
            String[] parts = override.trim().toLowerCase().split("x");
            // Anything but exactly two parts falls back to the default: "1200", "1x2x3" and
            // "1200x" (split drops the trailing empty part) all give 1280 by 800.
            if (parts.length == 2) {
                try {
                    double w = Double.parseDouble(parts[0].trim());
                    double h = Double.parseDouble(parts[1].trim());
                    // Zero or negative sizes fall back to the default, while positive ones are
                    // raised to the stage minimums, so "900x700" gives 1000 by 700.
                    if (w > 0 && h > 0) {
                        return new double[] { Math.max(w, 1000), Math.max(h, 640) };
                    }
                } catch (NumberFormatException ignored) { /* fall through to the default */ }
            }
        }
        return new double[] { 1280, 800 };
    }

    public DesignCanvas canvas() { return canvas; }
    public ViewSwitch viewSwitch() { return viewSwitch; }
    public Stage stage() { return stage; }
    public Sidebar sidebar() { return sidebar; }

    private void scheduleRefresh() {
        if (refreshQueued) return;
        refreshQueued = true;
        // The flag is cleared before refresh runs, so a change made during refresh queues one more
        // pass instead of being dropped.
        Platform.runLater(() -> { refreshQueued = false; refresh(); });
    }

    /** Toasts are transient UI — only rebuild the slot when WHICH toast is showing
     *  changes (shown / replaced / dismissed), never on every model ping. */
    private void refreshToast() {
        // No toast maps to a null id, so a dismissal differs from the shown id and clears the
        // overlay; a set toast keeps the same id across unrelated model pings.
        var id = model.toast == null ? null : model.toast.id();
        if (Objects.equals(id, shownToast)) return;
        shownToast = id;
        var t = AdviceCard.toast(model);
        // When no card is built the overlay is emptied, but the id is still recorded so the next
        // ping does not retry.
        if (t == null) { toastLayer.getChildren().clear(); return; }
        // The new card starts transparent and fades in over 200 ms; the previous card is removed
        // at once with no fade-out.
        t.setOpacity(0);
        toastLayer.getChildren().setAll(t);
        var fade = new javafx.animation.FadeTransition(javafx.util.Duration.millis(200), t);
        fade.setToValue(1);
        fade.play();
    }

    /**
     * Redraws everything derived from the model in a fixed order: title, toast, panel collapse,
     * the three panels, control updaters, plugin commands, a pending inspector scroll and, last,
     * any pending dialog.
     */
    private void refresh() {
        // A job named "Sign" with unsaved changes gives the title "Sign — Edited"; once saved it
        // reads "Sign".
        stage.setTitle(model.project().job.name + (model.dirty ? " — Edited" : ""));
        refreshToast();
        panels.sync(model.sidebarCollapsed(), model.inspectorCollapsed(), true);
        sidebar.refresh();
        viewSwitch.refresh();
        inspector.refresh();
        for (Runnable r : menuUpdates) r.run();
        updateCommandsMenu(); // after menuUpdates so enabled-state stays fresh
        // Runs after inspector.refresh, so the requested section header already exists among the
        // inspector's children.
        scrollInspectorToRequestedSection();
        // Presentation comes last, so any dialog opens over a window that already reflects the
        // model.
        present();
    }

    /** Honour a one-shot request to bring a named inspector section into view.
     *  Consumed on use while the inspector is shown, so it fires once. */
    private void scrollInspectorToRequestedSection() {
        String section = model.inspectorSectionRequest;
        // While the inspector is collapsed the request stays pending and is not consumed, so
        // expanding the inspector later still scrolls to it.
        if (section == null || model.inspectorCollapsed()) return;
        model.inspectorSectionRequest = null;
        // Scroll once the inspector panel is open.
        panels.whenInspectorOpen(() -> Platform.runLater(() -> scrollInspectorTo(section)));
    }

    /** Scroll the inspector so the named section's header sits near the top.
     *  Does nothing when the section isn't in the inspector; scrolls back to
     *  the top when the content already fits. */
    void scrollInspectorTo(String section) {
        Node header = null;
        // Only direct children of the inspector are searched, matched by the section-header style
        // class and case-insensitive text, so "layers" finds a header reading "Layers".
        for (Node n : inspector.getChildren()) {
            if (n instanceof Label l && l.getStyleClass().contains("section-header")
                    && l.getText().equalsIgnoreCase(section)) {
                header = n;
                break;
            }
        }
        if (header == null) return;
        double content = inspector.getHeight();
        double viewport = inspectorScroll.getViewportBounds().getHeight();
        // The scrollable distance; the vertical value 0..1 maps linearly onto it.
        double room = content - viewport;
        if (room <= 0) {
            // Everything fits, so the header is visible — snap back to the top.
            inspectorScroll.setVvalue(0);
            return;
        }
        // With content 1000 px, viewport 400 px (room 600), a header at y 312 and top padding 12,
        // y is 300 and the vertical value 0.5 puts the header at the viewport's top.
        double y = header.getBoundsInParent().getMinY() - inspector.getPadding().getTop();
        // Clamping keeps headers near the end in range: y 700 with room 600 gives 1, scrolled
        // fully down.
        inspectorScroll.setVvalue(Math.max(0, Math.min(1, y / room)));
    }

    SidePanels panels() { return panels; }

    /** Present any pending alert or modal sheet — each as its own window. */
    private void present() {
        if (presenting) return;   // re-entrancy; runLater below re-pumps
        // Returns early when nothing is pending, which is what ends the refresh, present and
        // changed() cycle.
        if (model.alert == null && model.toolpathDraft == null && model.commandSettings == null
                && model.layerSettingsEdit == null
                && !model.showJobSetup && !model.showToolLibrary && !model.showLicense
                && !vectorSheetWanted() && !machineSheets.wanted(model)
                && !com.evmevik.burin.desktop.panels.ModelImportDialog.wanted(model)
                && !com.evmevik.burin.desktop.panels.STEPImportDialog.wanted(model)
                && !com.evmevik.burin.desktop.panels.ModelExportDialog.wanted(model)
                && !model.showSettings
                && !model.showAbout && !model.showPostProcessors && model.cloudPick == null) return;
        // Set before queuing, so refreshes arriving before the deferred body runs do not queue a
        // second pass.
        presenting = true;
        // Deferring to a later pulse keeps a dialog window from opening inside the refresh that
        // requested it.
        Platform.runLater(() -> {
        try {
        // Branches are tried in priority order and at most one window opens per pass: alerts
        // first, then licensing, command settings, layer settings, toolpath drafts and the rest.
        if (model.alert != null) {
            AlertMessage m = model.alert;
            // Clearing the request before showing the window means the changed() call after this
            // pass cannot present the same alert again.
            model.alert = null;
            if (m.isImportCard()) {
                // Import cards show a title with a list of notes; other alerts show a title and a
                // message.
                dialogs.showImportCard(m.title(), m.notes());
            } else {
                dialogs.show(m.title(), m.message());
            }
        }
        else if (LicenseStatus.wanted(model))
            LicenseStatus.present(stage, model);
        else if (model.commandSettings != null) {
            var r = model.commandSettings;
            model.commandSettings = null;
            CommandSettingsDialog.show(stage, model, r);
        }
        else if (model.layerSettingsEdit != null) {
            LayerSettingsDialog.show(stage, model, model.layerSettingsEdit);
            model.layerSettingsEdit = null;
        }
        else if (model.toolpathDraft != null) {
            var d = model.toolpathDraft;
            model.toolpathDraft = null;
            ToolpathEditor.show(stage, model, d);
            model.assistant.presentNextDraft(); // queued drafts open in turn
        }
        else if (model.showJobSetup) {
            model.showJobSetup = false;
            JobSetupDialog.show(stage, model);
        }
        else if (model.showPostProcessors) {
            model.showPostProcessors = false;
            PostProcessorsDialog.show(stage, model, null);
        }
        else if (model.showToolLibrary) {
            model.showToolLibrary = false;
            ToolLibraryDialog.show(stage, model);
        }
        else if (vectorSheetWanted()) {
            presentVectorSheet();
        }
        else if (machineSheets.wanted(model)) {
            machineSheets.present(stage, model);
        }
        else if (com.evmevik.burin.desktop.panels.ModelExportDialog.wanted(model)) {
            com.evmevik.burin.desktop.panels.ModelExportDialog.present(stage, model);
        }
        else if (com.evmevik.burin.desktop.panels.ModelImportDialog.wanted(model)) {
            com.evmevik.burin.desktop.panels.ModelImportDialog.present(stage, model);
        }
        else if (com.evmevik.burin.desktop.panels.STEPImportDialog.wanted(model)) {
            com.evmevik.burin.desktop.panels.STEPImportDialog.present(stage, model);
        }
        else if (model.showSettings) {
            model.showSettings = false;
            // The requested tab is read and reset together with the flag, so a later plain
            // Settings request opens with no tab named.
            String tab = model.settingsTab;
            model.settingsTab = null;
            SettingsWindow.show(stage, model, tab);
        }
        else if (model.showAbout) {
            model.showAbout = false;
            AboutDialog.show(stage);
        }
        else if (model.cloudPick != null) {
            var p = model.cloudPick;
            model.cloudPick = null;
            CloudFilesDialog.show(stage, model, p);
        }
        } finally {
            // Always release the re-entrancy latch, even if a window throws.
            presenting = false;
        }
        // Runs after the latch is released, so the refresh it triggers can start the next pass for
        // any request still pending.
        model.changed(); // drain anything that queued while presenting
        });
    }

    /** Any of the vector sheets awaiting presentation. */
    private boolean vectorSheetWanted() {
        // Must match the branches of presentVectorSheet; a flag listed here with no branch there would
        // keep present() re-queuing.
        return model.textPlacement != null || model.showJobFields || model.arrayDraft != null
            || model.launchFieldAsk != null || model.showImageTrace || model.showOptimize
            || model.showBarcode || model.showCutOrder
            || model.showRouterLayerToolpaths || model.showLaserLayerToolpaths
            || model.showRunSheet || model.showTraceDetail || model.showDepthMapExport
            || model.showReliefGenerator;
    }

    /**
     * Opens one vector-tool sheet per call, trying text placement and array drafts before the
     * flag-driven sheets; each branch consumes the request it acts on.
     */
    private void presentVectorSheet() {
        if (model.textPlacement != null) {
            var t = model.textPlacement;
            model.textPlacement = null;
            TextDialog.show(stage, model, t);
        }
        else if (model.arrayDraft != null) {
            var d = model.arrayDraft;
            model.arrayDraft = null;
            ArrayDialog.show(stage, model, d);
        }
        else if (model.showJobFields) {
            model.showJobFields = false;
            JobFieldsDialog.show(stage, model);
        }
        else if (model.launchFieldAsk != null) {
            var r = model.launchFieldAsk;
            model.launchFieldAsk = null;
            FieldAskDialog.show(stage, model, r);
        }
        else if (model.showImageTrace) {
            model.showImageTrace = false;
            TraceSeed seed = model.imageTraceSeed;
            // The seed is consumed along with the flag, so a later Image to Vectors request from
            // the AI menu gets no seed unless something sets a new one.
            model.imageTraceSeed = null;
            ImageTraceDialog.show(stage, model, seed);
        }
        else if (model.showReliefGenerator) {
            model.showReliefGenerator = false;
            AIReliefDialog.show(stage, model);
        }
        else if (model.showOptimize) {
            model.showOptimize = false;
            OptimizeDialog.show(stage, model);
        }
        else if (model.showBarcode) {
            model.showBarcode = false;
            BarcodeDialog.show(stage, model);
        }
        else if (model.showCutOrder) {
            model.showCutOrder = false;
            CutOrderDialog.show(stage, model);
        }
        else if (model.showRouterLayerToolpaths) {
            model.showRouterLayerToolpaths = false;
            RouterLayerToolpathsDialog.show(stage, model);
        }
        else if (model.showLaserLayerToolpaths) {
            model.showLaserLayerToolpaths = false;
            LaserLayerToolpathsDialog.show(stage, model);
        }
        else if (model.showRunSheet) {
            model.showRunSheet = false;
            RunSheetDialog.show(stage, model);
        }
        else if (model.showTraceDetail) {
            model.showTraceDetail = false;
            TraceDetailDialog.show(stage, model);
            // Traces queued through the detail sheet open the Image Trace
            // dialog one at a time, in order.
            model.presentQueuedImageTrace();
        }
        else if (model.showDepthMapExport) {
            DepthMapDialog.show(stage, model);
            model.showDepthMapExport = false;
        }
    }

    // MARK: – Toolbar

    private Node toolbar() {
        Button undo = iconButton("arrow.uturn.backward");
        undo.setTooltip(new Tooltip("Undo"));
        undo.setOnAction(e -> model.undo());
        Button redo = iconButton("arrow.uturn.forward");
        redo.setTooltip(new Tooltip("Redo"));
        redo.setOnAction(e -> model.redo());
        // Undo and redo buttons are enabled from the model's history on every refresh rather than
        // when clicked.
        menuUpdates.add(() -> { undo.setDisable(!model.canUndo()); redo.setDisable(!model.canRedo()); });

        ToggleButton snap = toggle("Snap", "Snap to grid", () -> model.snapToGrid, v -> model.snapToGrid = v);
        ToggleButton dims = toggle("Dimensions", "Show X and Y coordinate rulers", model::showDimensions, model::setShowDimensions);
        ToggleButton paths = toggle("Toolpaths", "Show toolpaths in 2D view", () -> model.showToolpaths, v -> model.showToolpaths = v);
        snap.setGraphic(Icons.node("grid", 16));
        dims.setGraphic(Icons.node("ruler", 16));
        paths.setGraphic(Icons.node("eye", 16));

        Button fit = new Button("Zoom to Fit");
        fit.setGraphic(Icons.node("arrow.up.left.and.down.right.magnifyingglass", 16));
        fit.setTooltip(new Tooltip("Zoom to fit"));
        fit.setOnAction(e -> zoomToFit());

        // Flexible gaps on both sides of the view picker; the sidebar toggle
        // leads the bar.
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        Region gapLeft = new Region();
        HBox.setHgrow(gapLeft, Priority.ALWAYS);
        Button sidebarToggle = iconButton("sidebar.left");
        sidebarToggle.setOnAction(e -> model.toggleSidebar());

        // Inspector reveal/hide button. Lives at the trailing edge so its icon
        // marks the right-hand panel.
        Button inspectorToggle = iconButton("sidebar.right");
        inspectorToggle.setOnAction(e -> model.toggleInspector());
        menuUpdates.add(() -> {
            // Tooltips are recreated on each refresh so their wording follows the collapsed state
            // of each panel.
            sidebarToggle.setTooltip(new Tooltip(model.sidebarCollapsed()
                ? "Show Sidebar" : "Hide Sidebar"));
            inspectorToggle.setTooltip(new Tooltip(model.inspectorCollapsed()
                ? "Show Inspector" : "Hide Inspector"));
        });

        // Toolbar items in order; the view tools and the machine buttons are
        // registered as compact groups.
        var bar = new MainToolbar(sidebarToggle, new Separator(), undo, redo, gapLeft,
            viewSwitch.picker(), gap,
            new OpenDesignUpdateViews.Chip(model), new CloudStatusMark(model), new LicenseButton(model),
            snap, dims, paths, fit);
        // Machine buttons register their own updaters through the same list, so they follow the
        // refresh cycle too.
        var machines = MachineToolbarButtons.make(model, menuUpdates::add);
        bar.getItems().addAll(machines);
        bar.getItems().addAll(new Separator(), inspectorToggle);
        bar.addCompactGroup(List.of(snap, dims, paths, fit));
        bar.addCompactGroup(machines);
        bar.getStyleClass().add("main-toolbar");
        return bar;
    }

    /**
     * Icon-only button with an 18 px glyph; callers add a tooltip where one is wanted.
     */
    private static Button iconButton(String symbol) {
        Button b = new Button();
        b.setGraphic(Icons.node(symbol, 18));
        b.getStyleClass().add("icon-button");
        return b;
    }

    /**
     * Two-way toggle: a click writes the selection through set and signals a change, and each
     * refresh reads get back, so changes from menus or shortcuts keep it in step.
     */
    private ToggleButton toggle(String title, String help,
                                java.util.function.BooleanSupplier get,
                                java.util.function.Consumer<Boolean> set) {
        ToggleButton t = new ToggleButton(title);
        t.setTooltip(new Tooltip(help));
        t.setOnAction(e -> { set.accept(t.isSelected()); model.changed(); });
        menuUpdates.add(() -> t.setSelected(get.getAsBoolean()));
        return t;
    }

    /**
     * Bumps a request counter instead of calling the canvas, so the toolbar button and the
     * Shortcut+0 item take one path through the model; a new value marks a new request.
     */
    private void zoomToFit() {
        model.zoomToFitRequest++;
        model.changed();
    }

    // MARK: – Menu bar

    private MenuItem item(String title, String keys, Runnable action) {
        MenuItem m = new MenuItem(title);
        m.setMnemonicParsing(false);
        if (keys != null) m.setAccelerator(KeyCombination.keyCombination(keys));
        m.setOnAction(e -> action.run());
        return m;
    }

    /**
     * Same two-way pattern as toggle, for menu check items; View's Show Toolpaths and the
     * toolbar's Toolpaths button both read model.showToolpaths, so each follows the other on
     * refresh.
     */
    private CheckMenuItem check(String title, String keys,
                                java.util.function.BooleanSupplier get,
                                java.util.function.Consumer<Boolean> set) {
        CheckMenuItem m = new CheckMenuItem(title);
        if (keys != null) m.setAccelerator(KeyCombination.keyCombination(keys));
        m.setOnAction(e -> { set.accept(m.isSelected()); model.changed(); });
        menuUpdates.add(() -> m.setSelected(get.getAsBoolean()));
        return m;
    }

    /** Resolve a shortcut against the focused text control when a text field
     *  holds focus (so ⌘A/⌘C and friends work inside it, like a native field),
     *  otherwise run the vector-design action. */
    private Runnable textOr(java.util.function.Consumer<javafx.scene.control.TextInputControl> text,
                            Runnable vectors) {
        // The focus owner is read when the shortcut fires, not when the menu item is built.
        return () -> {
            var focus = stage.getScene() != null ? stage.getScene().getFocusOwner() : null;
            if (focus instanceof javafx.scene.control.TextInputControl t) text.accept(t);
            else vectors.run();
        };
    }

    /** Save G-code lives in the app menu as a whole-project command. */
    private MenuItem saveGcodeItem() {
        // The item only raises a request flag and signals a change; it opens nothing itself.
        MenuItem m = item("Save G-code…", "Shortcut+E", () -> {
            model.showExport = true;
            model.changed();
        });
        // Disabled until the project has toolpaths to export.
        menuUpdates.add(() -> m.setDisable(model.project().toolpaths.isEmpty()));
        return m;
    }

    private MenuItem exportModelItem() {
        MenuItem m = item("Export 3D Model…", null, () -> {
            model.showModelExport = true;
            model.changed();
        });
        menuUpdates.add(() -> m.setDisable(!model.canExportModel()));
        return m;
    }

    /** Save-As-STEP is enabled exactly when G-code export is — same "does this
     *  project have toolpaths" question. */
    private MenuItem saveAsSTEPItem() {
        MenuItem m = item("Save as STEP…", null, model::showSTEPExport);
        menuUpdates.add(() -> m.setDisable(model.project().toolpaths.isEmpty()));
        return m;
    }

    /** Extra undo/redo key combinations; ignored while a text control has focus. */
    private void installExtraShortcuts(Scene scene) {
        // Each extra key combination maps to redo or undo by its redo flag, alongside the Edit
        // menu's own accelerators.
        for (var x : Shortcuts.extraUndoRedo(Shortcuts.isMac())) {
            var k = KeyCombination.keyCombination(x.keys());
            scene.getAccelerators().put(k, () -> {
                if (textFocused()) return;  // a text control owns its own undo/redo
                if (x.redo()) model.redo(); else model.undo();
            });
        }
    }

    /** File ▸ Open Recent — rebuilt only when the recent designs change. */
    private Menu openRecentMenu() {
        Menu menu = new Menu("Open Recent");
        menu.setOnShowing(e -> model.cloudFiles.refresh());
        // One-element array so the lambda can remember the key it last built from; it starts null,
        // so the first run always builds the items.
        java.util.List<?>[] shown = { null };
        Runnable rebuild = () -> {
            java.util.List<com.evmevik.burin.core.cloudfiles.RecentDesign> recents =
                model.cloudFiles.recentDesigns();
            // The key pairs the recent list with whether local recents exist, because Clear Menu's
            // enabled state depends on the latter; List.equals compares them element by element.
            java.util.List<Object> key = List.of(recents, model.cloudFiles.recentLocal().isEmpty());
            if (key.equals(shown[0])) return;
            shown[0] = key;
            java.util.List<MenuItem> items = new java.util.ArrayList<>();
            for (var r : recents) {
                MenuItem m = item(recentTitle(r), null, () -> model.openRecent(r));
                m.setGraphic(Icons.node(r.isCloud() ? "cloud" : "doc", 14));
                items.add(m);
            }
            // An empty list shows a disabled placeholder so the submenu is never blank.
            if (recents.isEmpty()) {
                MenuItem none = new MenuItem("No recent designs");
                none.setDisable(true);
                items.add(none);
            }
            items.add(new SeparatorMenuItem());
            MenuItem clear = item("Clear Menu", null, model.cloudFiles::clearRecents);
            // Clear Menu follows the local recents, not the combined list, so with only cloud
            // entries it stays disabled.
            clear.setDisable(model.cloudFiles.recentLocal().isEmpty());
            items.add(clear);
            menu.getItems().setAll(items);
        };
        rebuild.run();
        menuUpdates.add(rebuild);   // refreshes on every model change too
        menu.setOnShowing(e -> rebuild.run());
        return menu;
    }

    /** Menu title: the file name without its extension; cloud files also name
     *  the cloud and, when known, their device. */
    static String recentTitle(com.evmevik.burin.core.cloudfiles.RecentDesign r) {
        String stem = com.evmevik.burin.core.cloudfiles.CloudFilePaths.deletingPathExtension(r.name());
        if (!r.isCloud()) return stem;
        return stem + " — Makivo Cloud" + (r.device() != null ? ", " + r.device() : "");
    }

    /**
     * Builds the File, Edit, AI, View and Help menus; items either call the model directly or set
     * a request flag and call changed(), leaving any window to present().
     */
    private MenuBar menuBar() {
        boolean mac = Shortcuts.isMac();

        Menu file = new Menu("File");
        file.getItems().addAll(
            item("New Job", "Shortcut+N", model::newProject),
            item("Open…", "Shortcut+O", model::openProject),
            openRecentMenu(),
            new SeparatorMenuItem(),
            item("Import Vectors (SVG, DXF, EPS)…", "Shortcut+I", model::importVectors),
            item("Import 3D Model…", null, model::importModel),
            item("Import Image…", null, () -> com.evmevik.burin.desktop.model.LaserJobs.placeImage(model)),
            item("Design Library", "Shortcut+L",
                // Opens the sidebar on the library tab.
                () -> model.showSidebarTab(com.evmevik.burin.desktop.model.SidebarTab.library)),
            new SeparatorMenuItem(),
            item("Save", "Shortcut+S", model::saveProject),
            item("Save As…", "Shortcut+Shift+S", () -> model.saveProject(true)),
            new SeparatorMenuItem(),
            saveGcodeItem(),
            exportModelItem(),
            saveAsSTEPItem(),
            item("Laser Control…", "Shortcut+Alt+L", () -> { model.laserWindowRequest++; model.changed(); }),
            item("CNC Control…", "Shortcut+Alt+K", () -> { model.cncWindowRequest++; model.changed(); }),
            item("Material Test…", null, () -> { model.showMaterialTest = true; model.changed(); }),
            new SeparatorMenuItem(),
            item("Job Setup…", "Shortcut+J", () -> { model.showJobSetup = true; model.changed(); }),
            item("Tool Library…", "Shortcut+Shift+T",
                () -> { model.showToolLibrary = true; model.changed(); }),
            new SeparatorMenuItem(),
            item("Settings…", "Shortcut+Comma",
                () -> { model.showSettings = true; model.changed(); })
        );
        if (!mac) {
            // macOS puts quitting in the app menu.
            file.getItems().addAll(new SeparatorMenuItem(),
                item("Exit", Shortcuts.quit(false), () -> {
                    // Exit asks about unsaved changes first and keeps the app running if the user
                    // declines.
                    if (model.confirmDiscard()) javafx.application.Platform.exit();
                }));
        }

        Menu edit = new Menu("Edit");
        // Undo/redo are dual-route: with a text control focused they act on its
        // text, otherwise on the design.
        MenuItem undo = item("Undo", "Shortcut+Z", textOr(javafx.scene.control.TextInputControl::undo, model::undo));
        MenuItem redo = item("Redo", "Shortcut+Shift+Z", textOr(javafx.scene.control.TextInputControl::redo, model::redo));
        // Cut/copy/paste and delete are dual-route too: canvas commands when the
        // canvas has the focus, the focused text control's own behaviour when a
        // field does.
        MenuItem cut = item("Cut", "Shortcut+X", textOr(javafx.scene.control.TextInputControl::cut, model::cutSelection));
        MenuItem copy = item("Copy", "Shortcut+C", textOr(javafx.scene.control.TextInputControl::copy, model::copySelection));
        MenuItem paste = item("Paste", "Shortcut+V", textOr(javafx.scene.control.TextInputControl::paste, model::paste));
        // Duplicate has no text route, so its shortcut acts on the design even while a field has
        // focus.
        MenuItem duplicate = item("Duplicate", "Shortcut+D", model::duplicateSelection);
        // Delete uses the platform's delete key; in a text control it deletes
        // the next character.
        MenuItem delete = item("Delete", Shortcuts.delete(mac),
            textOr(javafx.scene.control.TextInputControl::deleteNextChar, model::deleteSelection));
        // Same dual route: with a text control focused the shortcut selects that
        // field's text, not the design's objects.
        MenuItem selectAll = item("Select All", "Shortcut+A", textOr(javafx.scene.control.TextInputControl::selectAll, model::selectAll));
        MenuItem group = item("Group", "Shortcut+G", model::groupSelection);
        MenuItem ungroup = item("Ungroup", "Shortcut+Shift+G", model::ungroupSelection);
        MenuItem optimize = item("Optimize for CNC…", null,
            () -> { model.showOptimize = true; model.changed(); });
        MenuItem barcode = item("Barcode…", null,
            () -> { model.showBarcode = true; model.changed(); });
        MenuItem traceDetail = item("Trace Model Detail…", null, model::openTraceDetail);
        MenuItem depthMap = item("Save Depth Map…", null, model::openDepthMapExport);
        commandsMenu = new Menu("Commands");
        edit.getItems().addAll(undo, redo, new SeparatorMenuItem(), cut, copy, paste, duplicate,
                delete, new SeparatorMenuItem(), selectAll, group, ungroup,
                new SeparatorMenuItem(), optimize, barcode, traceDetail, depthMap, commandsMenu);
        menuUpdates.add(() -> {
            // Titles name the step when the model gives a label, so a label "Move" reads "Undo
            // Move"; with no label the item reads plain "Undo" or "Redo".
            undo.setText(model.undoLabel() != null ? "Undo " + model.undoLabel() : "Undo");
            redo.setText(model.redoLabel() != null ? "Redo " + model.redoLabel() : "Redo");
            boolean none = model.selection().isEmpty();
            // The text-routed items stay enabled while a text control has focus.
            undo.setDisable(!model.canUndo() && !textFocused());
            redo.setDisable(!model.canRedo() && !textFocused());
            cut.setDisable(none && !textFocused());
            copy.setDisable(none && !textFocused());
            paste.setDisable(!model.canPaste() && !textFocused());
            duplicate.setDisable(none);
            delete.setDisable(none && !textFocused());
            // Grouping needs at least two selected objects; with one or none the item is disabled.
            group.setDisable(model.selection().size() < 2);
            ungroup.setDisable(!model.canUngroupSelection());
            // Optimize depends on the project having paths, not on a selection.
            optimize.setDisable(model.project().paths.isEmpty());
            // Both model tools need a selected 3D model; with none they are disabled.
            traceDetail.setDisable(model.selectedModel() == null);
            depthMap.setDisable(model.selectedModel() == null);
        });

        Menu view = new Menu("View");
        MenuItem sidebarItem = item("Hide Sidebar", "Shortcut+Alt+Open Bracket", model::toggleSidebar);
        MenuItem inspectorItem = item("Hide Inspector", "Shortcut+Alt+Close Bracket", model::toggleInspector);
        menuUpdates.add(() -> {
            sidebarItem.setText(model.sidebarCollapsed() ? "Show Sidebar" : "Hide Sidebar");
            inspectorItem.setText(model.inspectorCollapsed() ? "Show Inspector" : "Hide Inspector");
        });
        view.getItems().addAll(
            item("Zoom In", "Shortcut+Equals", () -> canvas.zoomBy(1.25)),
            item("Zoom Out", "Shortcut+Minus", () -> canvas.zoomBy(0.8)),
            item("Zoom to Fit", "Shortcut+0", this::zoomToFit),
            item("2D Design", "Shortcut+1", () -> viewSwitch.show(ViewMode.design)),
            item("3D Preview", "Shortcut+2", () -> viewSwitch.show(ViewMode.preview)),
            new SeparatorMenuItem(),
            check("Show Toolpaths", null, () -> model.showToolpaths, v -> model.showToolpaths = v),
            check("Snap to Grid", null, () -> model.snapToGrid, v -> model.snapToGrid = v),
            check("Show Dimensions", "Shortcut+Alt+D", model::showDimensions, model::setShowDimensions),
            check("Show Wood Grain on the Canvas", null, model::showWoodGrain,
                model::setShowWoodGrain),
            // Layers panel visibility and floating.
            new SeparatorMenuItem(),
            check("Show Layers", null, model::layersPanelShown, model::setLayersPanelShown),
            check("Float Layers Panel", null, model::layersPanelFloating, model::setLayersPanelFloating),
            new SeparatorMenuItem(),
            sidebarItem,
            inspectorItem,
            // Jump to a sidebar tab.
            new SeparatorMenuItem(),
            item("History", "Shortcut+3",
                () -> model.showSidebarTab(com.evmevik.burin.desktop.model.SidebarTab.history)),
            item("Library", "Shortcut+4",
                () -> model.showSidebarTab(com.evmevik.burin.desktop.model.SidebarTab.library))
        );

        // AI tools.
        Menu ai = new Menu("AI");
        ai.getItems().addAll(
            item("Chat", "Shortcut+5", model::focusChat),
            new SeparatorMenuItem(),
            item("Image to Vectors…", "Shortcut+Shift+I", () -> {
                model.showImageTrace = true;
                model.changed();
            }),
            item("Generate 3D Relief with AI…", null, model::startReliefChat)
        );

        Menu help = new Menu("Help");
        help.getItems().add(item("About Makivo", null, () -> {
            model.showAbout = true;
            model.changed();
        }));

        // Refresh the menu-driven items (labels and enabled states) each time
        // one of these menus opens.
        for (Menu m : List.of(file, edit, ai, view)) {
            m.setOnShowing(e -> { for (Runnable r : menuUpdates) r.run(); });
        }

        return new MenuBar(file, edit, ai, view, help);
    }

    /** A text control holds the keyboard focus — edit verbs act on its text, not the design. */
    private boolean textFocused() {
        return stage.getScene() != null
            && stage.getScene().getFocusOwner() instanceof javafx.scene.control.TextInputControl;
    }

    /** Rebuild the Commands menu when the number of plugin commands changes,
     *  then refresh the enabled state of every entry. */
    private void updateCommandsMenu() {
        // The rebuild is keyed on the count alone: a list of the same size as the one last built
        // keeps the existing items.
        var commands = model.plugins.vectorCommandList();
        // With no plugin commands the Commands menu is hidden rather than shown empty.
        commandsMenu.setVisible(!commands.isEmpty());
        if (commands.size() != commandsShown) {
            commandsShown = commands.size();
            commandsMenu.getItems().clear();
            for (VectorCommand c : commands) {
                // Commands that take parameters get an ellipsis in their title, the usual mark for
                // an item that asks for input before acting.
                MenuItem m = item(c.parameters().isEmpty() ? c.title() : c.title() + "…", null,
                        () -> model.run(c));
                // The command rides on the item, so the enable pass below can read it back without
                // a parallel list.
                m.setUserData(c);
                commandsMenu.getItems().add(m);
            }
        }
        // Enabled state is cheap to read — refresh it every time.
        for (var m : commandsMenu.getItems()) {
            var c = (VectorCommand) m.getUserData();
            // Each command decides its own enabled state from the selected paths and the project,
            // re-checked on every refresh.
            m.setDisable(!c.isEnabled(model.selectedPaths(), model.project()));
        }
    }
}
