package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.ToolChangeSettings;
import com.evmevik.burin.core.compute.ComputeBudget;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.RouterMachine;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.ExportPlanner;
import com.evmevik.burin.desktop.model.JobMachinesModel;
import com.evmevik.burin.desktop.model.TilingModel;
import com.evmevik.burin.desktop.panels.AdviceCard;

import java.util.Locale;

import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/// The 3D preview of the carved stock. Interaction is the `OrbitCamera`:
/// left-drag orbits, right/middle-drag or shift/alt-drag pans, scroll or pinch
/// zooms, double-click homes.
public final class PreviewView extends StackPane {

    public static final String qualityKey = "preview.quality";

    private final AppModel model;
    private final PreviewBuilder<PreviewScene.Built> builder;

    private final Group world = new Group();
    private final PerspectiveCamera camera = new PerspectiveCamera(true);
    private final OrbitCamera orbit = new OrbitCamera();
    private final SubScene scene;
    private HBox progress;
    private final Label caption = new Label();
    private final VBox adviceBox = new VBox();
    private String adviceShown = "";
    private final Button recalculate = new Button("Recalculate");
    private final ToggleButton dimensionsToggle = new ToggleButton("Dimensions");
    private final ToggleGroup qualityGroup = new ToggleGroup();
    private Group stock;
    private boolean simulate;
    private final CutAnimationController animation = new CutAnimationController();
    private final ToggleButton simulateToggle = new ToggleButton("Simulate");
    private CutAnimationBar animationBar;
    private int previewTile = 0;
    private final HBox tileRow = new HBox(8);
    private int tileRowCount = -1;
    private Group shown;
    private Group dimensions;
    private String dimensionsKey = "";
    private String homedFor = "";
    private boolean active;
    private boolean refreshQueued;

    private double lastX, lastY;
    private int touches;

    /// False where JavaFX has no 3D pipeline and draws with its software
    /// renderer; the view then shows an explanation instead of the scene.
    private final boolean threeD;
    private static boolean unsupportedLogged;

    /// Whether the `BURIN_PREVIEW_TARGET` test hook has already aimed the camera.
    private boolean targetHookDone;

    public static final String playKey = "simulate.play";

    public PreviewView(AppModel model) {
        this.model = model;
        this.threeD = supports3D();
        getStyleClass().add("preview-view");

        builder = new PreviewBuilder<>((in, ctx) -> {
            var mesh = PreviewBuilder.simulate(in, ctx);
            // A cancelled or empty simulation yields null, so a stale build is not prepared for
            // display.
            return mesh != null && !ctx.isCancelled() ? PreviewScene.prepare(mesh) : null;
        }, Platform::runLater);
        builder.onBuilt((key, built) -> showStock(built));
        builder.onBuildingChanged(() -> {
            // The progress badge stays hidden while simulating because the animation bar reports
            // its own state.
            if (progress != null) progress.setVisible(builder.building() && !simulate);
        });

        Group root = new Group();
        root.getChildren().addAll(PreviewScene.lights());
        root.getChildren().add(world);
        root.getChildren().add(camera);
        scene = new SubScene(root, 1, 1, true, SceneAntialiasing.BALANCED);
        scene.setFill(Color.rgb(216, 216, 220));
        scene.setCamera(camera);
        scene.widthProperty().bind(widthProperty());
        scene.heightProperty().bind(heightProperty());
        // Unmanaged so the StackPane does not size it; layoutChildren sizes it to the whole view.
        scene.setManaged(false);
        installControls();

        var spinner = new ProgressIndicator();
        spinner.setPrefSize(18, 18);
        progress = new HBox(8, spinner, new Label("Simulating cuts…"));
        progress.getStyleClass().add("preview-badge");
        progress.setAlignment(Pos.CENTER);
        progress.setPadding(new Insets(12));
        progress.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        progress.setVisible(false);
        progress.setMouseTransparent(true);
        StackPane.setAlignment(progress, Pos.CENTER);

        var bar = bottomBar();
        animationBar = new CutAnimationBar(animation,
            () -> JobMachinesModel.simulateTitle(model, model.defaults.bool("simulate.wholeJob", true), simulatePlay()),
            () -> { model.showJobSetup = true; model.changed(); });
        animationBar.wholeJob(
            () -> JobMachinesModel.canSimulateBothMachines(model),
            () -> model.defaults.bool("simulate.wholeJob", true),
            on -> { model.defaults.set("simulate.wholeJob", on); refresh(); });
        // The machine to play can be chosen only when both machines can be
        // simulated and the whole job is not being played.
        animationBar.play(
            () -> JobMachinesModel.canSimulateBothMachines(model) && !model.defaults.bool("simulate.wholeJob", true),
            this::simulatePlay,
            k -> { model.defaults.set("simulate.play", k.name()); refresh(); });
        animationBar.setVisible(false);
        animationBar.setManaged(false);
        VBox.setMargin(animationBar, new Insets(0, 10, 0, 10));
        adviceBox.setPadding(new Insets(0, 10, 0, 10));
        adviceBox.setPickOnBounds(false);
        adviceBox.setMaxWidth(440);
        tileRow.setVisible(false);
        tileRow.setManaged(false);
        tileRow.setPickOnBounds(false);
        tileRow.setAlignment(Pos.CENTER_LEFT);
        tileRow.setMaxWidth(Region.USE_PREF_SIZE);
        VBox.setMargin(tileRow, new Insets(0, 10, 0, 10));
        var bottom = new VBox(adviceBox, animationBar, tileRow, bar);
        bottom.setPickOnBounds(false);
        bottom.setMaxHeight(Region.USE_PREF_SIZE);
        StackPane.setAlignment(bottom, Pos.BOTTOM_CENTER);
        if (threeD) {
            getChildren().addAll(scene, progress, bottom);
        } else {
            getChildren().addAll(unsupportedPane(), bottom);
            simulateToggle.setDisable(true);
            simulateToggle.setTooltip(new Tooltip(
                "Simulate needs 3D graphics, which this computer's JavaFX renderer can't draw"));
            // Static flag so the message is printed once per process, not once per view.
            if (!unsupportedLogged) {
                unsupportedLogged = true;
                System.err.println("Makivo: 3D preview unavailable: JavaFX is using its software "
                    + "renderer, which has no 3D support. Start with -Dprism.verbose=true to see "
                    + "why the GPU pipeline didn't start.");
            }
        }

        /// The shown stock follows the animation's stock whenever it changes.
        animation.addStockListener(this::showShownStock);

        /// Test hook: once the animation settles and the tool is placed, aim the
        /// camera at the tool with the zoom and orbit given in the environment.
        String zoomHook = System.getenv("BURIN_PREVIEW_ZOOM");
        String orbitHook = System.getenv("BURIN_PREVIEW_ORBIT");
        if (zoomHook != null || orbitHook != null) {
            // One-element array so the lambda can flip the flag; the camera is aimed only once.
            boolean[] done = { false };
            animation.addListener(() -> {
                if (done[0] || !animation.settled() || animation.stock() == null) return;
                var tool = animation.toolInScene();
                if (tool == null) return;
                done[0] = true;
                orbit.target = tool;
                try {
                    if (zoomHook != null) orbit.zoom(Double.parseDouble(zoomHook.strip()));
                    if (orbitHook != null) {
                        String[] yp = orbitHook.split(",");
                        orbit.yaw = Double.parseDouble(yp[0].strip());
                        if (yp.length > 1) orbit.pitch = Double.parseDouble(yp[1].strip());
                    }
                } catch (NumberFormatException ignored) {
                    // A malformed hook should not take the view down with it.
                }
                updateCamera();
            });
        }

        /// While simulating: Space plays and pauses, Left and Right step back and
        /// forward, twenty times as far with Shift down.
        addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (!simulate || e.isShortcutDown() || e.isAltDown()) return;
            // Keys typed into a focused text field are left to that field.
            if (getScene() != null
                && getScene().getFocusOwner() instanceof TextInputControl) return;
            // One step is 0.5 with no modifier and 10 with Shift.
            double step = (e.isShiftDown() ? 20 : 1) * 0.5;
            if (e.getCode() == KeyCode.SPACE) animation.togglePlay();
            else if (e.getCode() == KeyCode.LEFT) animation.nudge(-step);
            else if (e.getCode() == KeyCode.RIGHT) animation.nudge(step);
            else return;
            e.consume();
        });

        setMinSize(0, 0);
        model.addListener(this::scheduleRefresh);
    }

    private int tileCount() {
        return TilingModel.tiles(model).size();
    }

    private int shownTile() {
        return PreviewBuilder.clampTile(previewTile, tileCount());
    }

    /// The tile picker row, shown only when the job has more than one tile and
    /// rebuilt only when the tile count changes.
    private void refreshTileRow(int count) {
        boolean show = count > 1;
        tileRow.setVisible(show);
        tileRow.setManaged(show);
        // Visibility is updated on every call, but the buttons are rebuilt only when the count
        // differs; tileRowCount starts at -1 so the first call always builds.
        if (count == tileRowCount) return;
        tileRowCount = count;
        tileRow.getChildren().clear();
        if (!show) return;
        var title = new Label("Tile");
        title.getStyleClass().add("caption");
        var picker = new HBox();
        picker.getStyleClass().add("segmented");
        var group = new ToggleGroup();
        // The loop runs to count inclusive: button 0 is "All" and buttons 1..count pick one tile,
        // so three tiles give four buttons.
        for (int n = 0; n <= count; n++) {
            var b = new ToggleButton(n == 0 ? "All" : Integer.toString(n));
            b.setToggleGroup(group);
            b.setUserData(n);
            b.setSelected(n == shownTile());
            int tile = n;
            b.setOnAction(e -> {
                // Clicking a selected toggle would otherwise deselect it and leave the group
                // empty; the row always keeps one choice.
                b.setSelected(true);
                if (previewTile != tile) { previewTile = tile; refresh(); }
            });
            picker.getChildren().add(b);
        }
        Tooltip.install(picker, new Tooltip(
            "Show one tile's cuts as its files make them; the other tiles are dimmed. "
            + "Simulate plays that tile's files."));
        HBox box = new HBox(8, title, picker);
        box.getStyleClass().add("preview-badge");
        box.setAlignment(Pos.CENTER_LEFT);
        box.setPadding(new Insets(6));
        tileRow.getChildren().add(box);
    }

    private Node bottomBar() {
        caption.getStyleClass().addAll("caption", "preview-badge");
        caption.setPadding(new Insets(6));

        recalculate.setGraphic(Icons.node("arrow.clockwise", 16));
        recalculate.setGraphicTextGap(6);
        recalculate.setMnemonicParsing(false);
        recalculate.setTooltip(new Tooltip(
                "Toolpaths recalculate by themselves after a change. Press to calculate them all again now."));
        recalculate.setOnAction(e -> model.recalculateToolpaths());

        dimensionsToggle.setTooltip(new Tooltip(
                "Show or hide X and Y coordinates along the material edges"));
        dimensionsToggle.setOnAction(e -> model.setShowDimensions(dimensionsToggle.isSelected()));

        HBox quality = new HBox();
        quality.getStyleClass().add("segmented");
        for (PreviewQuality q : PreviewQuality.choices) {
            var b = new ToggleButton(q.label());
            b.setToggleGroup(qualityGroup);
            b.setUserData(q);
            b.setOnAction(e -> { model.defaults.set(qualityKey, q.rawValue); refresh(); });
            quality.getChildren().add(b);
        }
        Tooltip.install(quality, new Tooltip(
            "Preview quality: Best simulates and meshes at higher resolution"));

        var gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);

        simulateToggle.setTooltip(new Tooltip(
                "Watch the bit cut the job, move by move, following the G-code Save G-code writes"));
        simulateToggle.setOnAction(e -> setSimulate(simulateToggle.isSelected()));

        HBox bar = new HBox(8, caption, gap, recalculate, simulateToggle, dimensionsToggle, quality);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(10));
        bar.setPickOnBounds(false);
        bar.setMaxHeight(Region.USE_PREF_SIZE);
        return bar;
    }

    /// Whether the preview has caught up with the job: no build running and the
    /// current key displayed, and (while simulating) the animation settled too.
    public boolean settled() {
        // An inactive view or one without 3D counts as settled, so waiters never block on it; an
        // empty builtKey means nothing has been built yet.
        return !active || !threeD || (!builder.building() && !builder.builtKey().isEmpty()
            && (!simulate || animation.settled()));
    }

    public boolean supports3DPreview() {
        return threeD;
    }

    /// Whether JavaFX reports support for 3D scenes.
    private static boolean supports3D() {
        try {
            return Platform.isSupported(ConditionalFeature.SCENE3D);
        } catch (RuntimeException e) {
            // A failing query is treated as support, so the 3D scene is attempted rather than the
            // explanation shown.
            return true; // Assume support when the query itself fails.
        }
    }

    /// The message when there is no 3D preview, worded for the given operating system.
    public static String unsupportedMessage(String osName) {
        String os = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        var s = new StringBuilder("JavaFX could not start its graphics pipeline on this computer, "
            + "so it is drawing with its software renderer, which has no 3D support. Toolpaths, "
            + "G-code and everything else still work.\n\n");
        if (os.contains("linux")) {
            s.append("To fix it, install the OpenGL libraries (on Debian or Ubuntu: sudo apt "
                + "install libgl1 libglx-mesa0 mesa-utils), check that glxinfo -B names a "
                + "renderer, then restart Makivo. ");
        } else if (os.contains("windows")) {
            s.append("To fix it, install the latest driver for the graphics card from its "
                + "maker's site, then restart Makivo. ");
        } else {
            s.append("To fix it, update the graphics driver, then restart Makivo. ");
        }
        s.append("In a virtual machine, also turn on 3D acceleration in the machine's "
            + "settings. To see what went wrong, start Makivo with -Dprism.verbose=true.");
        return s.toString();
    }

    private Node unsupportedPane() {
        var title = new Label("3D preview not available");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 1.1em;");
        var body = new Label(unsupportedMessage(System.getProperty("os.name")));
        body.setWrapText(true);
        var box = new VBox(8, title, body);
        box.getStyleClass().add("preview-badge");
        box.setPadding(new Insets(16));
        box.setMaxWidth(520);
        box.setMaxHeight(Region.USE_PREF_SIZE);
        box.setId("preview-unsupported");
        StackPane.setAlignment(box, Pos.CENTER);
        return box;
    }

    public boolean simulating() { return simulate; }

    public CutAnimationController animation() { return animation; }

    public void setSimulate(boolean on) {
        // Turning Simulate on is refused without a 3D pipeline; turning it off is always allowed.
        if (simulate == on || (on && !threeD)) return;
        simulate = on;
        simulateToggle.setSelected(on);
        animationBar.setVisible(on);
        animationBar.setManaged(on);
        if (!on) animation.stop();
        // Show the stock that matches the new mode.
        showShownStock();
        refresh();
        if (on) loadAnimation();
    }

    public PreviewQuality chosenQuality() {
        String forced = System.getenv("BURIN_PREVIEW_QUALITY");
        return PreviewQuality.chosen(forced != null ? forced : model.defaults.string(qualityKey));
    }

    /// Leaving the section stops the cut animation; arriving frames the design afresh.
    public void setActive(boolean active) {
        if (this.active == active) return;
        this.active = active;
        if (!active) animation.stop();
        // Clearing homedFor makes the next refresh frame the sheet again even if its size is
        // unchanged.
        if (active) { homedFor = ""; refresh(); }
    }

    private void scheduleRefresh() {
        // Many model changes in a row collapse into one refresh on the next pulse; nothing is
        // queued while the view is inactive.
        if (!active || refreshQueued) return;
        refreshQueued = true;
        Platform.runLater(() -> { refreshQueued = false; refresh(); });
    }

    /// Marks Recalculate as stale through its style class alone.
    private void showStale(boolean stale) {
        if (stale == recalculate.getStyleClass().contains("stale")) return;
        if (stale) recalculate.getStyleClass().add("stale"); else recalculate.getStyleClass().remove("stale");
    }

    /// Reflect the current project and results. The stock rebuilds off the UI
    /// thread only when its key changed.
    public void refresh() {
        if (!active) return;
        var p = model.project();
        var job = p.job;
        if (!threeD) {
            /// Without a 3D pipeline there is nothing to build; only the caption
            /// and the controls are kept current.
            model.simulateAt = null;
            caption.setText(PreviewBuilder.caption(p, model.results, model.computing));
            showAdvice(null);
            showStale(model.hasStaleToolpaths());
            dimensionsToggle.setSelected(model.showDimensions());
            PreviewQuality chosen = chosenQuality();
            qualityGroup.getToggles().forEach(t -> t.setSelected(t.getUserData() == chosen));
            return;
        }

        /// A requested tile is clamped against the tiles that exist now.
        if (model.previewTileRequest != null) {
            // A pending tile request wins over the current tile and is cleared once read, so it
            // applies exactly once.
            previewTile = PreviewBuilder.clampTile(model.previewTileRequest, tileCount());
            model.previewTileRequest = null;
        }
        int count = tileCount();
        // Clamped again every refresh because the number of tiles can shrink after the tile was
        // chosen.
        previewTile = PreviewBuilder.clampTile(previewTile, count);
        refreshTileRow(count);
        int tile = previewTile;

        // The stock is keyed by the project, results, quality and shown tile.
        PreviewQuality q = PreviewBuilder.quality(!model.computing.isEmpty(), chosenQuality());
        String key = PreviewBuilder.key(p, model.results, q, tile);
        // Tile 0 means all tiles and has no rectangle; tile n reads list entry n - 1.
        Rect2 tileRect = tile > 0 ? TilingModel.tiles(model).get(tile - 1).rect() : null;
        builder.request(key, () ->
            new PreviewBuilder.Inputs(job.copy(), TilingModel.previewResults(model, tile), q, tileRect));

        // Frame the sheet again only when its size changes.
        String home = job.width + "x" + job.height + "x" + job.thickness;
        // Homing waits for a nonzero size because the aspect ratio divides by the height;
        // layoutChildren schedules a refresh once a size arrives.
        if (!home.equals(homedFor) && getWidth() > 0 && getHeight() > 0) {
            homedFor = home;
            orbit.home(job, getWidth() / getHeight());
            updateCamera();
        }

        Rect2 sel = selectionForDimensions();
        String dk = model.showDimensions() + "|" + job.width + "x" + job.height + "x" + job.thickness
            + "|" + job.units + "|" + job.xyOrigin + "|" + (sel != null ? sel.toString() : "");
        // The dimensions group is replaced only when any of its inputs change, including the
        // selection and units.
        if (!dk.equals(dimensionsKey)) {
            dimensionsKey = dk;
            if (dimensions != null) world.getChildren().remove(dimensions);
            dimensions = model.showDimensions() ? PreviewScene.makeDimensions(job, sel) : null;
            if (dimensions != null) world.getChildren().add(dimensions);
        }

        /// A pending request to simulate from a given point turns Simulate on.
        if (model.simulateAt != null) {
            // The start point is set before setSimulate, which loads the animation, so the load
            // sees it; simulateAt is cleared first so the nested refresh does not consume it
            // again.
            animation.startFraction = model.simulateAt;
            animation.playWhenReady
                = System.getenv("BURIN_SIMULATE_PLAY") != null;
            model.simulateAt = null;
            setSimulate(true);
        }
        // The animation reloads only when its key changes (see `animationKey`).
        if (simulate && !PreviewBuilder.holdsAnimation(model.computing)) loadAnimation();

        // The tile caption, if any, comes before the main caption.
        String tileCaption = PreviewBuilder.tileCaption(tile, count);
        String base = PreviewBuilder.caption(p, model.results, model.computing);
        caption.setText(tileCaption.isEmpty() ? base : tileCaption + " " + base);
        showAdvice(PreviewBuilder.advice(p, model.results));
        showStale(model.hasStaleToolpaths());
        dimensionsToggle.setSelected(model.showDimensions());
        PreviewQuality chosen = chosenQuality();
        qualityGroup.getToggles().forEach(t -> t.setSelected(t.getUserData() == chosen));
        progress.setVisible(builder.building() && !simulate);
    }

    private void showAdvice(PreviewBuilder.Advice a) {
        String key = a == null ? "" : a.headline() + "\n" + a.message();
        if (key.equals(adviceShown)) return;
        adviceShown = key;
        adviceBox.getChildren().clear();
        if (a != null) {
            adviceBox.getChildren().add(new AdviceCard(
                AdviceCard.Tone.warning, a.headline(), a.message(), null, null, null));
        }
    }

    /// The selection bounds for the dimensions, or null when nothing is selected.
    private Rect2 selectionForDimensions() {
        Rect2 b = model.selectionBounds();
        return model.selection().isEmpty() || b == null || b.isEmpty() ? null : b;
    }

    private void showStock(PreviewScene.Built built) {
        stock = PreviewScene.makeStock(built);
        showShownStock();
        /// Test hook: place the camera over a job-space point given in the environment.
        String target = System.getenv("BURIN_PREVIEW_TARGET");
        if (target != null && !targetHookDone) {
            targetHookDone = true;
            try {
                String[] xy = target.split(",");
                orbit.target = PreviewScene.toScene(built.mesh().job, Double.parseDouble(xy[0].strip()),
                    Double.parseDouble(xy[1].strip()), 0);
                String zoomHook = System.getenv("BURIN_PREVIEW_ZOOM");
                String orbitHook = System.getenv("BURIN_PREVIEW_ORBIT");
                if (zoomHook != null) orbit.zoom(Double.parseDouble(zoomHook.strip()));
                if (orbitHook != null) {
                    String[] yp = orbitHook.split(",");
                    orbit.yaw = Double.parseDouble(yp[0].strip());
                    if (yp.length > 1) orbit.pitch = Double.parseDouble(yp[1].strip());
                }
            } catch (RuntimeException ignored) {
                // Test hook only: a malformed value simply leaves the default camera.
            }
            updateCamera();
        }
    }

    private void showShownStock() {
        // While simulating, the animation's stock is shown once it exists; until then, or when not
        // simulating, the built stock stays on screen.
        Group want = simulate && animation.stock() != null ? animation.stock() : stock;
        // Identity comparison means a repeated call with the same group does not detach and
        // reattach it.
        if (want == shown) return;
        if (shown != null) world.getChildren().remove(shown);
        shown = want;
        // Index 0 keeps the stock beneath the dimensions group, which is added later at the end of
        // the list.
        if (shown != null) world.getChildren().add(0, shown);
        updateSpoilboard();
    }

    /// Everything the loaded animation replays. A change here means different
    /// moves or different G-code, hence a reload.
    private String animationKey() {
        var sb = new StringBuilder();
        for (var spec : model.project().toolpaths) {
            if (!model.project().isToolpathOutput(spec)) continue;
            var r = model.results.get(spec.id);
            if (r == null) { sb.append(spec.id).append("-none,"); continue; }
            // Move count plus the final endpoint stand in for the whole move list, so a change
            // that keeps both the same does not reload the animation.
            var last = r.moves.isEmpty() ? null : r.moves.get(r.moves.size() - 1).to();
            sb.append(spec.id).append('-').append(r.moves.size()).append('-')
                .append(last != null ? last.x() : 0.0).append('-')
                .append(last != null ? last.y() : 0.0).append('-')
                .append(r.tool.hashCode()).append(',');
        }
        var d = model.defaults;
        /// The machines' posts and the tool-change park.
        var rp = JobMachinesModel.jobRouterPost(model);
        var lp = JobMachinesModel.jobLaserPost(model);
        sb.append('|').append(model.project().job.hashCode())
          .append('|').append(rp != null ? rp.hashCode() : 0)
          .append('|').append(lp != null ? lp.hashCode() : 0)
          .append('|').append(ExportPlanner.writesArcs(model))
          .append('|').append(d.bool("export.spindleOn", true))
          .append('|').append(d.doubleValue("export.spindleDelay", 5))
          .append('|').append(simulateParkKey(model.toolChangeSettings, JobMachinesModel.jobRouter(model)))
          /// The selected router.
          .append('|').append(model.routers.selectedID())
          /// The whole-job scope, the machine played and the selected laser.
          .append('|').append(d.bool("simulate.wholeJob", true) && JobMachinesModel.canSimulateBothMachines(model))
          .append('|').append(simulatePlay())
          .append('|').append(model.lasers.selectedID())
          .append("|tile").append(previewTile);
        return sb.toString();
    }

    /// (Re)load the animation when its key changed, with smaller limits when the
    /// compute budget prefers a fast preview.
    private void loadAnimation() {
        String key = animationKey();
        // An unchanged key leaves the loaded animation alone, so refreshes that change nothing
        // else keep the current playback position.
        if (key.equals(animation.builtKey())) return;
        boolean fast = ComputeBudget.defaultBudget().preferFastPreview();
        animation.loadRenders(JobMachinesModel.simulateProgramRenders(model,
                model.defaults.bool("simulate.wholeJob", true), simulatePlay(), shownTile()),
            model.project().job, key, fast ? 300_000 : 800_000, fast ? 360 : 560,
            (fast ? 48 : 160) * (1 << 20), JobMachinesModel.simulateMissingMachineMessage(model));
    }

    /// The machine Simulate plays: the laser when chosen, else the router.
    private MachineKind simulatePlay() {
        return "laser".equals(model.defaults.string("simulate.play"))
            ? MachineKind.laser : MachineKind.router;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        scene.resizeRelocate(0, 0, getWidth(), getHeight());
        /// The first time the viewport gets a real size, refresh so the view is framed.
        if (active && homedFor.isEmpty() && getWidth() > 0 && getHeight() > 0) scheduleRefresh();
    }

    /// Mouse: primary drag orbits, right/middle drag (or shift/alt + drag) pans,
    /// wheel zooms, double-click homes. Touch: two-finger scroll pans, pinch
    /// zooms, and rotation turns.
    private void installControls() {
        addEventFilter(TouchEvent.ANY, e -> touches = e.getTouchCount());
        // A release still counts the lifted finger, so one is subtracted, never going below zero.
        addEventHandler(TouchEvent.TOUCH_RELEASED, e -> touches = Math.max(0, e.getTouchCount() - 1));

        scene.setOnMousePressed(e -> { lastX = e.getX(); lastY = e.getY(); scene.requestFocus(); });
        scene.setOnMouseDragged(this::drag);
        scene.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && e.isStillSincePress()) {
                // Math.max keeps the aspect ratio finite when the height is zero.
                orbit.home(model.project().job, getWidth() / Math.max(1, getHeight())); updateCamera();
            }
        });
        scene.setOnScroll(e -> {
            /// Two-finger or shifted scrolls pan; other scrolls zoom.
            if (e.getTouchCount() >= 2 || e.isShiftDown()) orbit.pan(e.getDeltaX(), e.getDeltaY(), getHeight());
            else orbit.scrollZoom(e.getDeltaY());
            updateCamera(); e.consume();
        });
        // The inverse factor is passed so spreading the fingers zooms in.
        scene.setOnZoom(e -> { orbit.zoom(1 / e.getZoomFactor()); updateCamera(); e.consume(); });
        scene.setOnRotate(e -> { orbit.turn(-e.getAngle()); updateCamera(); e.consume(); });
    }

    private void drag(MouseEvent e) {
        double dx = e.getX() - lastX, dy = e.getY() - lastY;
        lastX = e.getX(); lastY = e.getY();
        /// Synthesized drags during a multi-touch gesture are left to the
        /// gesture handlers.
        if (e.isSynthesized() && touches >= 2) return;
        boolean pan = e.getButton() == MouseButton.SECONDARY || e.getButton() == MouseButton.MIDDLE
            || e.isShiftDown() || e.isAltDown();
        if (pan) orbit.pan(dx, dy, getHeight());
        else orbit.orbit(dx, dy);
        updateCamera();
    }

    private void updateCamera() {
        orbit.apply(camera);
        /// The animation is told the eye position on every camera move.
        animation.setEye(orbit.position());
        updateSpoilboard();
    }

    /// Hides the spoilboard when the camera is below it.
    private void updateSpoilboard() {
        if (shown == null) return;
        Node sb = PreviewScene.spoilboard(shown);
        // The spoilboard shows only while the camera is above its z bound.
        if (sb != null) sb.setVisible(orbit.isAbove(PreviewMesh.spoilboardBounds(model.project().job).z()));
    }

    public OrbitCamera orbit() { return orbit; }

    /// The tool-change settings and router that the replay reads, as a key.
    static String simulateParkKey(ToolChangeSettings s,
            RouterMachine router) {
        // Unset coordinates become "-", so an unset value never equals a numeric one.
        return s.enabled + "|"
            + (s.x != null ? s.x : "-") + "|" + (s.y != null ? s.y : "-") + "|"
            + (s.z != null ? s.z : "-") + "|"
            + (router != null ? router.travelZ + "|" + router.id : "-");
    }
}
