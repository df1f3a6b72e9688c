/*
 * Runs a modal JavaFX dialog that edits a toolpath draft's spec in place, and on Create or Save
 * clamps the values and hands the draft to the app model. The constructor wires the buttons and
 * sizes the window, then calls rebuild, which clears the form and lays out either the router form
 * (ranked sections) or the laser form. Most field edits call refreshDerived, which updates
 * captions, summaries, reset buttons and advice cards in place. Edits that change which rows exist
 * call rebuild instead, usually through Platform.runLater so it never runs inside the handler that
 * triggered it. Pass counting, relief reach and bit advice run off the UI thread on copies of the
 * spec. Each bumps a request counter and drops any answer whose counter is no longer current.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.CutDirection;
import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.ProfileSide;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.WoodSpecies;
import com.evmevik.burin.core.bits.BitAdvisor;
import com.evmevik.burin.core.extensions.FormSection;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.laser.LaserSettingsPanel;
import com.evmevik.burin.core.laser.LaserSpeedCheck;
import com.evmevik.burin.core.laser.LaserTestAround;
import com.evmevik.burin.core.machine.CNCSpeedCheck;
import com.evmevik.burin.core.machine.LaserModuleOutput;
import com.evmevik.burin.core.machine.RouterMachine;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.relief.Relief3DDetailStrategy;
import com.evmevik.burin.core.relief.Relief3DFinishingStrategy;
import com.evmevik.burin.core.relief.Relief3DRoughingStrategy;
import com.evmevik.burin.core.relief.ReliefDetail;
import com.evmevik.burin.core.toolpaths.AreaClearanceStrategy;
import com.evmevik.burin.core.toolpaths.EndMillForm;
import com.evmevik.burin.core.toolpaths.ImportedMoves;
import com.evmevik.burin.core.toolpaths.ImportedMovesStrategy;
import com.evmevik.burin.core.toolpaths.LaserImageStrategy;
import com.evmevik.burin.core.toolpaths.LaserParameters;
import com.evmevik.burin.core.toolpaths.LaserSwitch;
import com.evmevik.burin.core.toolpaths.PassSummary;
import com.evmevik.burin.core.toolpaths.PocketStrategy;
import com.evmevik.burin.core.toolpaths.ProfileStrategy;
import com.evmevik.burin.core.toolpaths.ToolpathDefaults;
import com.evmevik.burin.core.toolpaths.VCarveStrategy;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.BitAdvice;
import com.evmevik.burin.desktop.model.Dialogs;
import com.evmevik.burin.desktop.model.ExportPlanner;
import com.evmevik.burin.desktop.model.JobMachinesModel;
import com.evmevik.burin.desktop.model.JobTimes;
import com.evmevik.burin.desktop.model.LaserJobs;
import com.evmevik.burin.desktop.model.LaserModuleModel;
import com.evmevik.burin.desktop.model.MaterialTestSettings;
import com.evmevik.burin.desktop.model.ReliefReach;
import com.evmevik.burin.desktop.model.ReliefReachInfo;
import com.evmevik.burin.desktop.model.ToolpathDraft;
import com.evmevik.burin.kit.Fields;
import com.evmevik.burin.kit.ParameterForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.util.Callback;

/**
 * One instance exists per open dialog, made only by show. The row and label fields below are set
 * by the builders during rebuild, nulled at its start, and null-checked by refreshDerived, so a
 * section that was not built is simply skipped.
 */
public final class ToolpathEditor {

    private final AppModel model;
    private final ToolpathDraft draft;
    /**
     * Null when no plugin strategy is registered for the draft's kind; every use below checks for
     * null, and features falls back to the plain depth-range set.
     */
    private final ToolpathStrategy strategy;
    private final SpecFeatures features;

    private final Dialog<ButtonType> dialog = new Dialog<>();
    private final VBox form = new VBox(14);
    private final ScrollPane scroll = UI.dialogScroll(form);
    /**
     * The Create or Save button type; show compares the dialog's result to it by identity to
     * decide whether to commit.
     */
    private final ButtonType commit;

    /**
     * Text typed in the bit search field, kept across rebuilds. The constructor seeds it once from
     * model.toolSearchSeed, and picking a bit clears it.
     */
    private String toolQuery = "";
    /** Text typed in the end-mill picker during this edit, restored on rebuild. */
    private String clearanceQuery = "";
    /** "Show bits for every material" switch state, restored on rebuilds. */
    private final BooleanProperty allMaterials = new SimpleBooleanProperty(false);
    /** The laser-settings preset picker's state, kept across the panel's rebuilds. */
    private String presetName = "";
    /**
     * The material text typed in the save-preset form, also used for the "saved" caption after a
     * save.
     */
    private String presetMaterial = "";
    /**
     * Set after a successful preset save so the rebuilt picker row shows the saved caption;
     * opening the save form again clears it.
     */
    private boolean presetSaved;
    /**
     * While true, laserPresetRows shows the name and material fields with Save and Cancel in place
     * of the preset buttons.
     */
    private boolean savingPreset;
    /** Laser-panel readouts and buttons that mirror the spec instead of rebuilding the window. */
    private final List<Runnable> laserUpdaters = new ArrayList<>();
    /** true while the panel writes the preset combo's own value. */
    private boolean showingPreset;
    /** The laser section's title. */
    static final String laserSectionTitle = "Laser";
    /**
     * The caption under the bit name with the bit's size details, refreshed by refreshDerived;
     * only ownBitRows creates it.
     */
    private Label bitDetail;
    /** The Depth section's pass-count summary. */
    private Label passesLabel;
    /** The one-sentence pass summary for strategies without a pass-count choice. */
    private Label plainPassesLabel;
    /**
     * Never placed in the scene: it only remembers the last overrun message, so refreshDerived
     * rebuilds the overrun card only when the text changes. It is set together with overrunBox, so
     * it is non-null whenever overrunBox is.
     */
    private Label overrunText;
    /** The clearance end mill's own pass line. */
    private Label endMillPassesLabel;
    /**
     * The Depth section's bite fields; refreshBiteCaptions disables them while a set pass count
     * overrides the bite.
     */
    private Fields.LengthField biteField;
    private Fields.LengthField endMillBiteField;
    /** The pass-bite rows' captions. */
    private Label biteCaptionLabel;
    /**
     * Shown only while the end mill's passes follow the set count and its bite is unused; hidden
     * otherwise.
     */
    private Label endMillBiteCaptionLabel;
    /** The warning under {@link #passesLabel}, shown only when a pass is deeper than the pass depth. */
    private Label tooDeepLabel;
    /**
     * The end mill's counterpart of tooDeepLabel, created only when the end mill has its own pass
     * line.
     */
    private Label endMillTooDeepLabel;
    /**
     * Holds the "Deeper than the material" card; hidden and unmanaged while the cut stays inside
     * the material.
     */
    private VBox overrunBox;
    private boolean laserShown;
    /**
     * Per-row refreshers registered by the builders during rebuild and cleared at its start;
     * refreshDerived runs them all after each edit.
     */
    private final List<Runnable> resetUpdaters = new ArrayList<>();
    /**
     * Disabled by refreshDerived when no setting differs from its recommended value, so it only
     * lights up when a reset would change something.
     */
    private Node resetAllButton;
    /**
     * The last background-counted pass depths, or null before any count finishes or when the count
     * finds none. Kept across rebuilds so a new diagram and the pass-count switch can start from
     * it.
     */
    private List<Double> passDepths;
    /**
     * Raised by each countPasses run; a finished count is applied only if no newer count has
     * started since.
     */
    private int passRequest;
    /**
     * The inputs of the last started pass count; an equal key with depths already known re-shows
     * them without a new thread.
     */
    private String passKey = "";
    /** The bit advice box under the Bit row, refilled when the settings change. */
    private VBox adviceBox;
    /**
     * Raised by each showReach run; a finished reach is applied only if it is still the latest.
     */
    private int reachRequest;
    /** The inputs the relief reach was last computed for. */
    private String reachKey = "";
    /**
     * The share of the model's detail the bit reaches, or null for other kinds, for a laser, when
     * the computation throws, or while it runs.
     */
    private Double reach;
    /** The most recent background run's findings. */
    private List<BitAdvisor.Finding> advice = List.of();
    /** Which inputs the running check is for; a finished run with a stale request is dropped. */
    private int adviceRequest;
    /**
     * The inputs of the last scheduled advice run; showAdvice does nothing while they are
     * unchanged.
     */
    private String adviceKey = "";
    /** One background thread for every open editor's bit check, off the UI thread. */
    private static final ScheduledExecutorService adviceTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "editor-bit-advisor");
        // A daemon thread, so a pending advice task never keeps the application from exiting;
        // tasks from every editor queue on this one thread in order.
        t.setDaemon(true);
        return t;
    });
    /** The hidden parameter keys when the rows were built: a change rebuilds the form. */
    private Set<String> shownHidden = Set.of();
    /** Dot mode and perforate as last seen: only a turn-on reconciles the two. */
    private boolean lastDotMode;
    /**
     * Perforate as last seen, the partner of lastDotMode.
     */
    private boolean lastPerforate;
    /**
     * The laser image's picture section; built only for the laser-image kind and reset on each
     * laser build.
     */
    private LaserImageSection imageSection;
    /**
     * Made once in the constructor for the laser-image kind and kept across rebuilds, since it
     * sits beside the scroll pane rather than inside the form.
     */
    private LaserImageEditor.PicturePane picturePane;
    /** The interval and dpi last seen, to tell which one the user moved. */
    private double lastInterval;
    /**
     * The dpi last seen; syncDpi compares with these two to tell which of interval or dpi the user
     * changed.
     */
    private double lastDpi;
    /** Parameters the editor draws itself, never through the generic parameter rows. */
    private static final Set<String> editorOwned = Set.of(ToolpathGenerator.passCountParameter.key());
    /** The value each optional parameter held before it was switched off, so it comes back as it was. */
    private final Map<String, Double> lastSet = new HashMap<>();
    /** The cut diagram: rebuilt with the form, refilled on change. */
    private CutSectionView cutView;
    static final String cutStyleSection = "Cut style";
    /** Each laser switch's values picked this session, so toggling it off and on restores the choice. */
    private final Map<String, Double> laserSwitchMemory = new HashMap<>();
    static final String drillingSection = "Drilling";

    /**
     * Resolves the strategy first because the title, the buttons and every builder depend on it,
     * then builds the form once. The dialog is not shown here; show does that.
     */
    private ToolpathEditor(Window owner, AppModel model, ToolpathDraft draft) {
        this.model = model;
        this.draft = draft;
        this.strategy = model.plugins.toolpaths.strategy(draft.spec.kind);
        this.features = strategy != null ? strategy.features() : SpecFeatures.depthRange;
        dialog.initOwner(owner);
        // With no strategy, the kind's raw value names the dialog instead of the strategy's label.
        String kindLabel = strategy != null ? strategy.label() : draft.spec.kind.rawValue();
        dialog.setTitle((draft.isNew ? "New " : "Edit ") + kindLabel + " Toolpath");
        dialog.setResizable(true);
        // Create for a new draft and Save for an existing one, with OK_DONE so the button bar
        // places it as the default action.
        commit = new ButtonType(draft.isNew ? "Create" : "Save", ButtonBar.ButtonData.OK_DONE);
        // Cancel/Create on the right, Delete (and the full reset) on the left.
        List<ButtonType> types = new ArrayList<>();
        ButtonType delete = new ButtonType("Delete…", ButtonBar.ButtonData.LEFT);
        // A new draft has nothing to delete yet, so Delete is offered only when editing.
        if (!draft.isNew) types.add(delete);
        ButtonType resetAll = new ButtonType("Reset All to Recommended", ButtonBar.ButtonData.LEFT);
        types.add(resetAll);
        types.add(ButtonType.CANCEL);
        types.add(commit);
        dialog.getDialogPane().getButtonTypes().setAll(types);
        // The button node exists only after the button types are installed, which is why the
        // lookup comes after setAll.
        resetAllButton = dialog.getDialogPane().lookupButton(resetAll);
        // A laser's reset returns to its preset values, a router's to every recommended setting,
        // so the two get different tooltips; refreshDerived later updates the router text when an
        // end mill is on.
        if (resetAllButton instanceof Button rb) rb.setTooltip(new Tooltip(draft.spec.tool.isLaser()
                ? "Put this toolpath's settings back to the preset's power, speed and beam width"
                : "Put every setting back to its recommended value: passes, depths, stepovers and the bit's feeds and speeds"));
        // The filters consume the event so the dialog stays open.
        resetAllButton.addEventFilter(ActionEvent.ACTION, e -> {
            e.consume();
            // Resets the spec against the library copy of its bit, then the end mill's feeds when
            // one is on, and rebuilds so every field shows its new value.
            ToolpathDefaults.resetAll(draft.spec, libraryTool(), job(), model.plugins.toolpaths);
            if (endMillOn()) ToolpathDefaults.resetFeeds(draft.clearanceTool, libraryEndMill());
            rebuild();
        });
        if (!draft.isNew) {
            Node deleteButton = dialog.getDialogPane().lookupButton(delete);
            // Takes the destructive style class so the button stands apart from Save and Cancel.
            deleteButton.getStyleClass().add("destructive");
            ButtonBar.setButtonUniformSize(deleteButton, false); // natural width, not the equal-width bar
            deleteButton.addEventFilter(ActionEvent.ACTION, e -> {
                e.consume();
                // Runs the confirmation instead of closing the dialog; confirmDelete closes it
                // itself when the deletion goes ahead.
                confirmDelete();
            });
        }
        // The form fits the viewport's width and never scrolls sideways, so long rows wrap
        // instead.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setPrefViewportWidth(480);
        scroll.setPrefViewportHeight(620);
        dialog.getDialogPane().setPrefWidth(700);
        form.setPadding(new Insets(0, 4, 4, 0));
        // A laser image edits beside a live picture. The picture pane gets laserCalculatedSeconds
        // so it can show the job time, and the dialog is widened to hold both panes.
        if (draft.spec.kind.equals(LaserImageStrategy.kindID)) {
            picturePane = new LaserImageEditor.PicturePane(model, draft.spec, this::laserCalculatedSeconds);
            // The scroll pane's viewport is 100 smaller than the picture sheet's height, leaving
            // room for the rest of the dialog.
            scroll.setPrefViewportHeight(LaserImageEditor.sheetHeight(EditorSize.height(owner)) - 100);
            dialog.getDialogPane().setPrefWidth(940);
            dialog.getDialogPane().setContent(LaserImageEditor.layout(picturePane, scroll));
        } else {
            dialog.getDialogPane().setContent(scroll);
            double h = EditorSize.height(owner);
            scroll.setPrefViewportHeight(Math.max(200, h - 90));   // content scrolls instead of pushing the buttons off-screen
            dialog.getDialogPane().setPrefHeight(h);
        }

        // Only a profile's spec is passed through its strategy's sanitize before the first build,
        // so the bottom picker and its rows start from the values that call leaves.
        if (strategy instanceof ProfileStrategy) strategy.sanitize(draft.spec);
        // The search seed is taken once and then cleared on the model, so a later editor does not
        // reuse it.
        if (model.toolSearchSeed != null) {
            toolQuery = model.toolSearchSeed;
            model.toolSearchSeed = null;
        }
        rebuild();
    }

    /**
     * Blocks until the dialog closes. Only Create or Save commits, and only when the spec has
     * vectors or replays imported moves. The delete path sets CANCEL, so it never commits.
     * model.changed runs on every exit, including Cancel and Delete.
     */
    public static void show(Window owner, AppModel model, ToolpathDraft draft) {
        ToolpathEditor e = new ToolpathEditor(owner, model, draft);
        // The flag is consumed here whether or not the browser opens, so it applies to one editor
        // only.
        if (model.openToolBrowserOnAppear) {
            model.openToolBrowserOnAppear = false;
            // A laser toolpath has no bit to browse for.
            if (!draft.spec.tool.isLaser()) Platform.runLater(e::browse);
        }
        ButtonType result = e.dialog.showAndWait().orElse(ButtonType.CANCEL);
        if (result == e.commit && (!draft.spec.pathIDs.isEmpty() || e.replaysMoves())) {
            // The live laser's Z axis decides whether a laser's zStep survives, which the
            // four-argument overload cannot know.
            sanitize(draft.spec, e.strategy, e.features, model.project().job, e.laserHasZAxis());
            model.commitDraft(draft);
        }
        model.changed();
    }

    /** Reconciles parameters with the strategy's descriptors and clamps physical values, in place. */
    public static void sanitize(ToolpathSpec s, ToolpathStrategy strategy, SpecFeatures features, JobSetup job) {
        // Without machine information it assumes no Z axis, so a laser spec with a zStep parameter
        // gets it set to zero.
        sanitize(s, strategy, features, job, false);
    }

    /**
     * The physical values are clamped first, then the parameter values are reconciled with the
     * descriptors, and the strategy's own sanitize runs last, so it sees the clamped fields.
     */
    public static void sanitize(ToolpathSpec s, ToolpathStrategy strategy, SpecFeatures features, JobSetup job, boolean laserHasZAxis) {
        s.startDepth = Math.max(0, s.startDepth);
        if (features.contains(SpecFeatures.flatDepth)) s.cutDepth = Math.max(0, s.cutDepth);
        else s.cutDepth = Math.max(s.startDepth + 0.01, s.cutDepth);
        s.vStepover = Math.max(0.02, s.vStepover);
        s.peckDepth = Math.max(0, s.peckDepth);
        s.tool.stepdown = Math.max(0.05, s.tool.stepdown);
        s.tool.diameter = Math.max(0.1, s.tool.diameter);
        s.tool.feedRate = Math.max(1, s.tool.feedRate);
        s.tool.plungeRate = Math.max(1, s.tool.plungeRate);
        // Stepover is a fraction of the bit's diameter, held between 0.01 and 0.95. Typing 1.2
        // stores 0.95.
        s.tool.stepover = Math.min(Math.max(0.01, s.tool.stepover), 0.95);
        if (features.contains(SpecFeatures.tabs) && !s.tool.isLaser())
            s.tabs.thickness = Math.min(Math.max(0.1, s.tabs.thickness), s.cutDepth);
        // A laser without a Z axis gets no Z step.
        if (s.tool.isLaser() && !laserHasZAxis && strategy != null
                && strategy.parameter(LaserParameters.zStep.key()) != null) {
            // Only strategies that declare a zStep parameter get it written, so router kinds are
            // left untouched.
            s.parameters.set(LaserParameters.zStep.key(), 0.0);
        }
        if (strategy != null) {
            s.parameters.sanitize(strategy.parameters());
            strategy.sanitize(s);
        }
    }

    /** The number of passes a spec will cut: the set pass count, or the depth split by the stepdown. */
    public static int passes(ToolpathSpec s) {
        // A set pass count wins; ToolpathGenerator.passCount gives 0 or less for Auto.
        int count = ToolpathGenerator.passCount(s);
        if (count > 0) return count;
        // Auto splits the depth by the stepdown, with the stepdown floored at 0.01 to avoid
        // dividing by zero. For example, depth 6 with stepdown 2 gives exactly 3. The 1e-9 keeps a
        // rounding error such as 3.0000000001 from rounding up to 4, and a zero depth still counts
        // as one pass.
        return Math.max(1, (int) Math.ceil((s.cutDepth - s.startDepth) / Math.max(0.01, s.tool.stepdown) - 1e-9));
    }

    /** The Depth section's pass summary for the given depths. */
    public static String passesText(ToolpathSpec s, List<Double> depths, Units u) {
        // Measured from ToolpathDefaults.passStart, not startDepth, so the first pass's bite is
        // counted the same way the generator cuts it.
        return PassSummary.line(ToolpathDefaults.passStart(s), depths, u);
    }

    /** True when any pass bites deeper than the bit's pass depth. */
    public static boolean passesTooDeep(ToolpathSpec s, List<Double> depths) {
        // The 1e-6 slack keeps a pass that equals the stepdown, up to rounding, from raising the
        // warning.
        return PassSummary.deepest(ToolpathDefaults.passStart(s), depths) > s.tool.stepdown + 1e-6;
    }

    /** {@link #passesText} computed from the spec's own depths. */
    public static String passesText(ToolpathSpec s, Units u) {
        // A profile's passes depend on its bottom choice, so its strategy writes the summary
        // itself; other kinds split start to cut by the stepdown.
        if (ToolpathKind.profile.equals(s.kind)) return ProfileStrategy.passSummary(s, u);
        return PassSummary.line(s.startDepth, ToolpathGenerator.passDepths(s.startDepth, s.cutDepth, s.tool.stepdown), u);
    }

    /** The warning under a pass summary whose passes are too deep. */
    static String tooDeepWarning(double stepdown, Units u) {
        return "⚠ Each pass is deeper than the bit's pass depth (" + u.format(stepdown) + " " + u.abbreviation()
                + "). Use more passes, or check the bit can take it.";
    }

    /** The warning under the end mill's summary when its bites exceed the mill's pass depth. */
    static String endMillTooDeepWarning(double stepdown, Units u) {
        return "⚠ Each end mill pass is deeper than its pass depth (" + u.format(stepdown) + " " + u.abbreviation()
                + "). Use more passes, or check the end mill can take it.";
    }

    /** The pass lines the depth section shows: the clearance end mill's own line first when it has passes. */
    static List<String> passLines(ToolpathSpec s, List<Double> depths, Tool endMill, Units u) {
        // This bit's line is always last, and showPasses relies on that. The end mill's line comes
        // first only when AreaClearanceStrategy gives it passes, so the list has one or two
        // entries.
        List<String> out = new ArrayList<>();
        String mine = passesText(s, depths, u);
        if (endMill == null) { out.add(mine); return out; }
        List<Double> theirs = AreaClearanceStrategy.passDepths(s, endMill);
        if (!theirs.isEmpty()) out.add("End mill: " + PassSummary.line(AreaClearanceStrategy.passStart(s), theirs, u));
        out.add("This bit: " + mine);
        return out;
    }

    /** True when the end mill's deepest pass is deeper than its pass depth. */
    static boolean endMillTooDeep(ToolpathSpec s, Tool endMill) {
        // Uses the clearance strategy's own pass start and depths, which can differ from this
        // bit's, with the same 1e-6 slack as passesTooDeep.
        List<Double> theirs = AreaClearanceStrategy.passDepths(s, endMill);
        return PassSummary.deepest(AreaClearanceStrategy.passStart(s), theirs) > endMill.stepdown + 1e-6;
    }

    /** Whether the Depth section carries the bite rows. */
    static boolean biteInDepth(ToolpathStrategy strategy, ToolpathSpec s) {
        // When this returns true, feedsRows and endMillFeedsRows leave out their Pass depth fields
        // and biteRows draws them in the Depth section instead. It needs a router strategy that
        // shows a bite and has at least one depth feature.
        if (strategy == null || s.tool.isLaser() || !PassSummary.showsBite(strategy)) return false;
        return !strategy.features().intersection(SpecFeatures.of(
                SpecFeatures.startDepth, SpecFeatures.cutDepth, SpecFeatures.flatDepth)).isEmpty();
    }

    /** How far the cut goes past the bottom of the material, or null when it doesn't. */
    public static Double depthOverrun(ToolpathSpec s, JobSetup job) {
        // A V-carve without a flat depth sinks to the bit's full depth.
        double depth = s.kind == ToolpathKind.vcarve && s.cutDepth <= 0
                ? VCarveStrategy.fullDepth(s.tool, job)
                : ProfileStrategy.effectiveCutDepth(s);
        double over = depth - job.thickness;
        return over > 1e-6 ? over : null;
    }

    /** The bit's label: its short name, marked when only the project carries it. */
    static String bitName(ToolpathSpec s, List<Tool> library) {
        // Matched by id, so a bit edited in the library but with the same id still counts as in
        // the library.
        boolean inLibrary = library.stream().anyMatch(t -> t.id.equals(s.tool.id));
        return s.tool.shortName() + (inLibrary ? "" : " (from project)");
    }

    private Units units() { return model.units(); }
    private JobSetup job() { return model.project().job; }

    /** True for a toolpath that replays moves taken from an imported G-code file. */
    private boolean replaysMoves() {
        return draft.spec.kind.equals(ImportedMovesStrategy.kindID);
    }

    /** True when the selected laser can move in Z. */
    private boolean laserHasZAxis() {
        // Null when no laser is selected, which counts as no Z axis.
        LaserMachine m = model.selectedLaser();
        return m != null && m.hasZAxis;
    }

    /** Parameter keys hidden for this toolpath. */
    private Set<String> hiddenParameters() {
        // Copied into a new set so adding zStep never changes the strategy's own set. zStep is
        // hidden whenever the selected laser cannot move in Z, and this does nothing for
        // strategies without that key.
        Set<String> hidden = new HashSet<>(strategy != null ? strategy.hiddenParameters(draft.spec) : Set.of());
        if (!laserHasZAxis()) hidden.add(LaserParameters.zStep.key());
        return hidden;
    }

    /** The strategy's descriptors minus the ones the editor owns or hides, in order. */
    private List<ParameterDescriptor> visibleParameters() {
        // Keeps the strategy's descriptor order, which the form builders use as row order within
        // each section.
        List<ParameterDescriptor> rest = new ArrayList<>();
        if (strategy == null) return rest;
        Set<String> hidden = hiddenParameters();
        for (ParameterDescriptor d : strategy.parameters()) {
            if (!editorOwned.contains(d.key()) && !hidden.contains(d.key())) rest.add(d);
        }
        return rest;
    }

    /** The project's layers; choosing an unlocked one moves the toolpath to it and rebuilds the window. */
    private Node layerPicker() {
        // Locked layers are listed but disabled. Choosing a locked layer or the current layer does
        // nothing, so the spec changes only on a real move.
        ComboBox<Layer> box = new ComboBox<>();
        box.getItems().setAll(model.project().layers);
        Callback<ListView<Layer>, ListCell<Layer>> cells = lv -> new ListCell<>() {
            @Override protected void updateItem(Layer l, boolean empty) {
                super.updateItem(l, empty);
                setText(empty || l == null ? null : (l.locked ? l.name + " (locked)" : l.name));
                setDisable(!empty && l != null && l.locked);
            }
        };
        box.setCellFactory(cells);
        // The cell factory called with null builds the button cell, so the closed box shows the
        // same "(locked)" text as the list.
        box.setButtonCell(cells.call(null));
        box.getSelectionModel().select(model.project().layer(model.project().layerIDOfToolpath(draft.spec)));
        box.setOnAction(e -> {
            Layer l = box.getValue();
            if (l == null || l.locked || l.id.equals(model.project().layerIDOfToolpath(draft.spec))) return;
            draft.spec.layerID = l.id;
            // Clearing fromLayer marks the layer as chosen for this toolpath, since rebuild
            // redraws the layer-dependent priority row from the new layer.
            draft.spec.fromLayer = false;
            rebuild();
        });
        box.setAccessibleText("Layer");
        UI.help(box, "The layer this toolpath is on: it sets where it comes in the cut order, and whether it is shown and saved with the G-code");
        return box;
    }

    /** A note for the Detail Finishing region choice. */
    private Node detailRegionCard() {
        return new AdviceCard(AdviceCard.Tone.tip, "What Detail Finishing re-cuts",
                "The model's emboss and engrave detail, and the spots the 3D Finishing bit missed because "
                        + "it was too big, such as lettering already in the model. Detail and missed spots is "
                        + "the usual choice.", "scribble.variable", null, null);
    }

    /** The toolpath's priority as a spinner. */
    private Node priorityRow() {
        // The spinner runs from -1000 to 1000 and starts at the effective priority, which is the
        // toolpath's own number or the layer's.
        Layer layer = model.project().layerForToolpath(draft.spec);
        Spinner<Integer> sp = new Spinner<>(-1000, 1000, model.project().priority(draft.spec));
        sp.setEditable(true);
        sp.setPrefWidth(90);
        sp.getEditor().setAlignment(Pos.CENTER_RIGHT);
        sp.setAccessibleText("Priority");
        HBox right = new HBox(6);
        right.setAlignment(Pos.CENTER_RIGHT);
        // Without its own number the toolpath takes the layer's: say so, or offer to go back to it.
        if (draft.spec.priority == null && layer != null && (model.project().layers.size() > 1 || layer.priority != 0)) {
            right.getChildren().add(UI.caption("(from layer " + layer.name + ")"));
        } else if (draft.spec.priority != null && layer != null) {
            Button useLayer = UI.button("Use layer's", () -> {
                draft.spec.priority = null;
                rebuild();
            });
            useLayer.getStyleClass().add("small");
            UI.help(useLayer, "Go back to layer " + layer.name + "'s priority (" + layer.priority + ")");
            right.getChildren().add(useLayer);
        }
        right.getChildren().add(sp);
        // Only a value different from the current one is stored on the toolpath.
        sp.valueProperty().addListener((o, old, v) -> {
            // For example, with the layer at 5 and no own number, moving to 6 stores 6. Moving
            // back to 5 then stores 5 as the toolpath's own value, since 5 differs from the
            // current 6. Only "Use layer's" clears it to null.
            if (v != null && !v.equals(model.project().priority(draft.spec))) draft.spec.priority = v;
        });
        Label title = new Label("Priority");
        title.getStyleClass().add("form-label");
        title.setMinWidth(Region.USE_PREF_SIZE);
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox line = new HBox(12, title, gap, right);
        line.setAlignment(Pos.CENTER_LEFT);
        return new VBox(3, line,
                caption("Lower numbers are cut first. Cut Order… shows the whole run.",
                        "Toolpaths with equal numbers go in the layer order, then in their order on the layer."));
    }

    // MARK: - Form

    private void parameterChanged() {
        // For a laser image, a dpi or interval change updates its partner field's value, so the
        // window is rebuilt to show it, deferred out of the field's handler.
        if (draft.spec.kind.equals(LaserImageStrategy.kindID) && syncDpi()) {
            Platform.runLater(this::rebuild);
            return;
        }
        if (imageSection != null) imageSection.refresh();
        if (picturePane != null) picturePane.refresh();
        // Dot mode and perforate exclude each other: turning one on switches the other off.
        boolean dots = draft.spec.parameters.bool(LaserParameters.dotMode);
        boolean perforate = draft.spec.parameters.bool(LaserParameters.perforate);
        // For example, with perforate on and last seen on, turning dots on switches perforate off.
        // The check below then sees perforate read before the switch-off (on) differ from
        // lastPerforate (now off) and rebuilds, so the perforate row shows its new state.
        if (dots && !lastDotMode && perforate) draft.spec.parameters.set(LaserParameters.perforate.key(), false);
        else if (perforate && !lastPerforate && dots) draft.spec.parameters.set(LaserParameters.dotMode.key(), false);
        lastDotMode = draft.spec.parameters.bool(LaserParameters.dotMode);
        lastPerforate = draft.spec.parameters.bool(LaserParameters.perforate);
        // Refresh in place unless the set of shown rows changes.
        if (hiddenParameters().equals(shownHidden)
                && dots == lastDotMode && perforate == lastPerforate) refreshDerived();
        else Platform.runLater(this::rebuild);
    }

    /** Keeps dpi and interval telling one resolution: the edited one wins, the other follows. */
    private boolean syncDpi() {
        // Uses 25.4 mm per inch: interval 0.1 mm gives 254 dpi, and 300 dpi gives about 0.08467
        // mm. The interval is checked first, so it wins when both moved. The method returns true
        // whenever either one moved, even if its partner already matched, and the baseline is
        // re-read afterwards.
        ParameterValues p = draft.spec.parameters;
        double step = p.doubleValue(LaserImageStrategy.interval);
        double dpi = p.doubleValue(LaserImageStrategy.dpi);
        boolean changed = false;
        if (step != lastInterval && step > 0) {
            if (Math.abs(dpi - 25.4 / step) > 1e-6) p.set(LaserImageStrategy.dpi.key(), 25.4 / step);
            changed = true;
        } else if (dpi != lastDpi && dpi > 0) {
            if (Math.abs(step - 25.4 / dpi) > 1e-9) p.set(LaserImageStrategy.interval.key(), 25.4 / dpi);
            changed = true;
        }
        lastInterval = p.doubleValue(LaserImageStrategy.interval);
        lastDpi = p.doubleValue(LaserImageStrategy.dpi);
        return changed;
    }

    /** Rebuilds the whole window from the spec — called when something structural changed. */
    private void rebuild() {
        // The scroll position is read before the rows are cleared and restored after layout, so a
        // rebuild does not jump the view to the top.
        double v = scroll.getVvalue();
        form.getChildren().clear();
        // The old rows leave the form: never refill one left dangling.
        endMillBiteCaptionLabel = biteCaptionLabel = null;
        endMillPassesLabel = null;
        overrunText = null;
        passesLabel = plainPassesLabel = null;
        bitDetail = null;
        endMillTooDeepLabel = tooDeepLabel = null;
        biteField = endMillBiteField = null;
        adviceBox = null;
        cutView = null;
        // Records whether this build shows the laser form.
        laserShown = draft.spec.tool.isLaser();
        overrunBox = null;
        // With no strategy, the warning leads the form and the spec's fields are still drawn from
        // the features fallback.
        if (strategy == null) {
            Label warn = new Label("⚠ No strategy is installed for “" + draft.spec.kind.rawValue() + "”; its settings are shown as-is.");
            warn.setWrapText(true);
            warn.getStyleClass().add("warning-text");
            form.getChildren().add(warn);
        }
        if (draft.layerNote != null) {
            Label note = new Label(draft.layerNote);
            note.setWrapText(true);
            note.getStyleClass().add("secondary");
            form.getChildren().add(note);
        }
        // A one-layer project has nothing to move between, so the layer row is left out.
        TextArea name = UI.wrappingField(draft.spec.name, s -> draft.spec.name = s);
        // With one layer, the Name row stands alone in its group.
        if (model.project().layers.size() > 1) {
            form.getChildren().add(UI.group(null, ToolEditor.row("Name", name), ToolEditor.row("Layer", layerPicker())));
        } else {
            form.getChildren().add(UI.group(null, ToolEditor.row("Name", name)));
        }
        // A focus warning refers to the saved toolpath, so a new draft never shows one.
        if (!draft.isNew) {
            String focus = model.focusWarning(draft.spec.id);
            if (focus != null) form.getChildren().add(new AdviceCard(
                    AdviceCard.Tone.warning, "Out of focus on the model", focus, "scope", null, null));
        }
        // An unusable imported program gets only the danger card; the depth and bit checks run
        // only when it is usable and its moves are stored.
        if (replaysMoves() && strategy != null) {
            form.getChildren().add(UI.groupNote(strategy.summary()));
            String problem = model.project().importedMovesProblem(draft.spec);
            ImportedMoves stored = model.project().importedMoves(draft.spec.id);
            if (problem != null) form.getChildren().add(new AdviceCard(
                    AdviceCard.Tone.danger, "These moves can't be used", problem));
            else if (stored != null) {
                String note = stored.depthNote(draft.spec.tool);
                if (note != null) form.getChildren().add(new AdviceCard(
                        AdviceCard.Tone.warning, "Check the depth", note));
                String toolNote = stored.toolNote(draft.spec.tool, model.units());
                if (toolNote != null) form.getChildren().add(new AdviceCard(
                        AdviceCard.Tone.warning, "Check the bit", toolNote));
            }
        }
        // The updater lists are cleared before the builders run, because each builder registers
        // new updaters as it makes its rows.
        resetUpdaters.clear();
        laserUpdaters.clear();
        if (draft.spec.tool.isLaser()) buildLaserForm(); else buildRouterForm();
        // Fills the labels the builders left blank, such as the bit detail and pass summaries,
        // from the current values.
        refreshDerived();
        // Matches the check in show: without vectors, and unless the toolpath replays imported
        // moves, Create or Save stays disabled.
        dialog.getDialogPane().lookupButton(commit).setDisable(draft.spec.pathIDs.isEmpty() && !replaysMoves());
        // Deferred until after layout, when the new content has its height and the saved scroll
        // value maps back to the same place.
        Platform.runLater(() -> scroll.setVvalue(v));
    }

    /** Builds the router form into the section accumulator, then emits its groups in ranked order. */
    private void buildRouterForm() {
        // Rows go into RouterSections by title; only the final build call orders the sections,
        // through FormSection.rank with the end-mill flag and kind. So the order of the calls
        // below sets rows within a section, not the order of sections.
        SpecFeatures f = features;
        RouterSections sections = new RouterSections();

        // The end mill cuts first, so its settings come first.
        boolean endMill = endMillOn();
        // The end mill's rows also carry its on-off switch, which is why bitRows shows the switch
        // only while the end mill is off.
        if (endMill) {
            sections.head("End mill").addAll(endMillRows());
            sections.head("End mill feeds & speeds").addAll(endMillFeedsRows());
            if (FormSection.clearingFollowsEndMill(draft.spec.kind))
                sections.head("Clearing").add(caption("The end mill uses these. This bit only cleans up the walls and corners.", null));
        }
        sections.head("Bit").addAll(bitRows());
        sections.head("Feeds & speeds").addAll(feedsRows());

        // Only one Depth source is used: imported moves, then the depth features, then the carved
        // models' depths for a relief strategy without depth fields.
        if (replaysMoves() && draft.imported != null) sections.whole("Depth", importedDepthSection());
        else if (!f.intersection(SpecFeatures.of(SpecFeatures.startDepth, SpecFeatures.cutDepth, SpecFeatures.flatDepth)).isEmpty()) sections.whole("Depth", depthSection());
        else if (!carvedModels().isEmpty()) sections.head("Depth").addAll(carveDepthRows());   // a carving strategy without depth fields: set its models' depths

        if (f.contains(SpecFeatures.side)) sections.head("Wall").add(sideRow());
        if (f.contains(SpecFeatures.tabs)) sections.tail("Bottom").addAll(tabRows());
        if (f.contains(SpecFeatures.vStepover)) sections.head("Clearing").addAll(vStepoverRows());
        if (f.contains(SpecFeatures.peck)) sections.head("Drilling").addAll(peckRows());
        if (f.contains(SpecFeatures.direction)) sections.head("Entry & direction").add(directionRow());

        // The toolpath's priority joins the strategy's own "Cut order" section.
        if (visibleParameters().stream().anyMatch(d -> "Cut order".equals(d.section())))
            sections.head("Cut order").add(priorityRow());

        if (draft.spec.kind.equals(Relief3DDetailStrategy.kindID)) sections.head("Detail").add(detailRegionCard());

        if (parameterKeys().contains(PocketStrategy.finalStepover.key()))
            sections.tail("Clearing").addAll(pocketLastPassRows());

        // Parameters with editor-made rows; an empty supplier means the row is drawn elsewhere.
        if (strategy != null) {
            // Recorded so parameterChanged and the side picker can tell when an edit changes which
            // rows exist.
            shownHidden = hiddenParameters();
            Map<String, Supplier<List<Node>>> custom = new HashMap<>();
            // The lastLayer descriptor draws the whole bottom picker; the other keys map to empty
            // lists because bottomRows, pocketLastPassRows or vCarveStepoverRows draw them.
            custom.put(ProfileStrategy.lastLayer.key(), this::bottomRows);
            custom.put(ProfileStrategy.lastLayerThickness.key(), List::of);
            custom.put(ProfileStrategy.leaveSkin.key(), List::of);
            custom.put(ProfileStrategy.skinThickness.key(), List::of);
            custom.put(PocketStrategy.finalStepover.key(), List::of);
            custom.put(VCarveStrategy.clearStepover.key(), List::of);
            for (ParameterDescriptor d : visibleParameters()) {
                Supplier<List<Node>> own = custom.get(d.key());
                // params registers the section title in head's order before any row is added, so a
                // section made only of parameters still gets a place.
                List<Node> rows = sections.params(d.section());
                if (own != null) rows.addAll(own.get());
                else rows.add(ParameterForm.row(d, draft.spec.parameters, units(), this::parameterChanged, zeroValue(d), lastSet));
            }
        }

        // Area clearance and imported moves are left without the Vectors section.
        if (!draft.spec.kind.equals(AreaClearanceStrategy.kindID) && !replaysMoves()) sections.whole("Vectors", vectorsSection());

        ToolpathKind kind = draft.spec.kind;
        form.getChildren().addAll(sections.build(title -> FormSection.rank(title, endMill, kind)));
    }

    /** Collects a router form's rows by section title, so the rank decides their on-screen order. */
    private static final class RouterSections {

        /** Insertion-ordered: every title that got any rows. */
        private final LinkedHashMap<String, List<Node>> head = new LinkedHashMap<>();
        /**
         * params, tail and whole hold the other parts of a section; every accessor first calls
         * head so each title keeps its first-seen place.
         */
        private final Map<String, List<Node>> params = new HashMap<>();
        private final Map<String, List<Node>> tail = new HashMap<>();
        private final Map<String, Node> whole = new HashMap<>();

        List<Node> head(String title) {
            return head.computeIfAbsent(title, t -> new ArrayList<>());
        }

        List<Node> params(String title) {
            head(title);
            return params.computeIfAbsent(title, t -> new ArrayList<>());
        }

        List<Node> tail(String title) {
            head(title);
            return tail.computeIfAbsent(title, t -> new ArrayList<>());
        }

        void whole(String title, Node section) {
            head(title);
            whole.put(title, section);
        }

        /**
         * Within a section, head rows come first, then parameter rows, then tail rows. For
         * example, "Clearing" shows the V-stepover rows, then the strategy's parameters, then the
         * pocket's last-pass rows. A whole section replaces all of them, and a title with no rows
         * is skipped.
         */
        List<Node> build(ToIntFunction<String> rank) {
            List<Node> out = new ArrayList<>();
            for (String title : FormSection.ordered(new ArrayList<>(head.keySet()), rank, t -> t)) {
                Node w = whole.get(title);
                if (w != null) { out.add(w); continue; }
                List<Node> rows = new ArrayList<>(head.get(title));
                rows.addAll(params.getOrDefault(title, List.of()));
                rows.addAll(tail.getOrDefault(title, List.of()));
                if (rows.isEmpty()) continue;
                out.add(UI.chipGroup(title, rows.toArray(new Node[0])));
            }
            return out;
        }
    }

    /** Lays a laser toolpath out: the laser section, then depth, direction, tabs and the strategy's parameters. */
    private void buildLaserForm() {
        // The laser form is a fixed sequence with no ranking: laser section, depth, direction,
        // tabs, parameters, picture sections and vectors.
        form.getChildren().add(laserSection());
        SpecFeatures f = features;
        if (!f.intersection(SpecFeatures.of(SpecFeatures.startDepth, SpecFeatures.cutDepth, SpecFeatures.flatDepth)).isEmpty())
            form.getChildren().add(depthSection());
        if (f.contains(SpecFeatures.direction)) form.getChildren().add(ToolEditor.section("Cut direction", directionRow()));
        if (f.contains(SpecFeatures.tabs)) form.getChildren().add(ToolEditor.section("Tabs", tabRows().toArray()));
        if (strategy != null) {
            shownHidden = hiddenParameters();
            // The dot-mode and perforate baselines are taken at build time, so parameterChanged
            // sees only later turn-ons.
            lastDotMode = draft.spec.parameters.bool(LaserParameters.dotMode);
            lastPerforate = draft.spec.parameters.bool(LaserParameters.perforate);
            List<ParameterDescriptor> rest = visibleParameters();
            // The laser section above already owns these; don't print them twice.
            if (draft.spec.tool.isLaser()) rest.removeIf(d -> "Laser".equals(d.section()));
            // The picture adjustments have their own section.
            rest.removeIf(d -> LaserImageEditor.AdjustSection.owns(d, draft.spec));
            if (!rest.isEmpty()) {
                // The priority row goes to the strategy's "Cut order" section; the Detail card is
                // added only for the detail-finishing kind.
                Map<String, Node> extraRows = new HashMap<>(draft.spec.kind.equals(Relief3DDetailStrategy.kindID)
                        ? Map.of("Cut order", priorityRow(), "Detail", detailRegionCard())
                        : Map.of("Cut order", priorityRow()));
                form.getChildren().add(ParameterForm.build(rest, draft.spec.parameters, units(), this::parameterChanged,
                        extraRows, SectionChipHeader::new));
            }
        }
        // Cleared before the kind check, so a spec that is not a laser image drops any picture
        // section from an earlier build.
        imageSection = null;
        if (draft.spec.kind.equals(LaserImageStrategy.kindID)) {
            // Bring dpi in line with the interval once, when the panel builds.
            ParameterValues p = draft.spec.parameters;
            double step = p.doubleValue(LaserImageStrategy.interval);
            if (step > 0 && Math.abs(p.doubleValue(LaserImageStrategy.dpi) - 25.4 / step) > 1e-6)
                p.set(LaserImageStrategy.dpi.key(), 25.4 / step);
            // Sets the baseline that syncDpi compares against, after the one-time alignment, so
            // that alignment is not taken for a user edit.
            lastInterval = p.doubleValue(LaserImageStrategy.interval);
            lastDpi = p.doubleValue(LaserImageStrategy.dpi);
            form.getChildren().add(new LaserImageEditor.AdjustSection(draft.spec, this::parameterChanged).node());
            // The window is looked up when needed rather than at build time, and the section's
            // rebuild request is deferred.
            imageSection = new LaserImageSection(model, draft.spec, () -> dialog.getDialogPane().getScene().getWindow(),
                    () -> Platform.runLater(this::rebuild));
            form.getChildren().add(imageSection.node());
            if (picturePane != null) picturePane.refresh();
        }
        if (!draft.spec.kind.equals(AreaClearanceStrategy.kindID) && !replaysMoves()) form.getChildren().add(vectorsSection());
    }

    /** Refreshes the captions, summaries and buttons that follow the live values, without rebuilding the window. */
    private void refreshDerived() {
        // Each block runs only if its rows exist in the current build, so the same call serves
        // router, laser and imported forms.
        Units u = units();
        if (bitDetail != null) bitDetail.setText(ToolSearchField.detail(draft.spec.tool, u));
        // adviceBox exists only in the router bit rows, so a laser form starts neither reach nor
        // advice runs.
        if (adviceBox != null) {
            showReach();
            showAdvice();
        }
        if (passesLabel != null) countPasses();
        if (plainPassesLabel != null) plainPassesLabel.setText(passesText(draft.spec, u));
        refreshBiteCaptions();
        refreshCut();
        for (Runnable r : resetUpdaters) r.run();
        for (Runnable r : laserUpdaters) r.run();
        if (picturePane != null) picturePane.refresh();
        if (resetAllButton != null) {
            // Counts the end mill's feeds only while the end mill is on, so a leftover clearance
            // tool does not enable the button.
            boolean changed = ToolpathDefaults.anyChanged(draft.spec, libraryTool(), job(), model.plugins.toolpaths)
                    || endMillOn() && ToolpathDefaults.feedsChanged(draft.clearanceTool, libraryEndMill());
            resetAllButton.setDisable(!changed);
            // The tooltip names what this reset covers.
            if (resetAllButton instanceof Button rb
                    && !draft.spec.tool.isLaser()) {
                String help = endMillOn()
                        ? "Put every setting back to its recommended value: passes, depths, stepovers and the feeds and speeds of this bit and the end mill"
                        : "Put every setting back to its recommended value: passes, depths, stepovers and the bit's feeds and speeds";
                // The tooltip is replaced only when its text changes, so a refresh does not
                // rebuild it on every keystroke.
                if (rb.getTooltip() == null || !help.equals(rb.getTooltip().getText())) rb.setTooltip(new Tooltip(help));
            }
        }
        if (overrunBox != null) {
            // For example, cut depth 13 in material 12 shows a 1 overrun card, and its button sets
            // the cut depth to 12 and rebuilds.
            Double over = depthOverrun(draft.spec, job());
            overrunBox.setVisible(over != null);
            overrunBox.setManaged(over != null);
            if (over != null) {
                String text = overrunMessage(over, job().thickness, u);
                // overrunText caches the last message, so the card and its button are rebuilt only
                // when the overrun amount or units change.
                if (!text.equals(overrunText.getText())) {
                    overrunText.setText(text);
                    Button through = UI.button("Set depth to material thickness", () -> {
                        draft.spec.cutDepth = job().thickness;
                        rebuild();
                    });
                    through.getStyleClass().add("small");
                    overrunBox.getChildren().setAll(new AdviceCard(
                            AdviceCard.Tone.danger, "Deeper than the material", text, null, null, through));
                }
            }
        }
    }

    /** The depth overrun's message. */
    static String overrunMessage(double over, double thickness, Units u) {
        // Both amounts are formatted in the current units with their abbreviation.
        return "It cuts " + u.format(over) + " " + u.abbreviation() + " past the bottom of the "
                + u.format(thickness) + " " + u.abbreviation()
                + " material, into the spoilboard or machine bed.";
    }

    // MARK: - Sections

    /** The bit rows, with the clearance end-mill switch where the strategy supports it. */
    private List<Node> bitRows() {
        // With the end mill on, the switch lives in the end mill's rows; with it off, the switch
        // and its explanation follow this bit's rows.
        List<Node> rows = new ArrayList<>();
        if (endMillOn()) rows.add(caption("Cuts second: cleans up the walls and corners.", null));
        rows.addAll(ownBitRows());
        if (AreaClearanceStrategy.supportedKinds.contains(draft.spec.kind) && !endMillOn()) {
            rows.add(clearanceSwitchRow());
            rows.add(clearanceOffCaption());
        }
        return rows;
    }

    /** The bit picker rows proper. */
    private List<Node> ownBitRows() {
        Units u = units();

        // The short name is shown, and the full name is on the tooltip; bitName adds "(from
        // project)" when the library lacks the bit.
        Label bit = new Label(bitName(draft.spec, model.toolLibrary.tools()));
        bit.setWrapText(true);   // a long bit name wraps instead of widening the row
        bit.setTooltip(new Tooltip(draft.spec.tool.name));
        bitDetail = UI.caption("");
        VBox bitText = new VBox(2, bit, bitDetail);
        bitText.setAlignment(Pos.CENTER_RIGHT);
        ToolProfileView drawing = new ToolProfileView(draft.spec.tool);
        drawing.setMaxWidth(Double.MAX_VALUE);
        drawing.setMinHeight(72);
        drawing.setPrefHeight(72);
        drawing.setMaxHeight(72);
        // Disabled, with the reason on the tooltip, when the bit is only in the project.
        boolean inLibrary = libraryTool() != null;
        Button edit = UI.button("Edit in Tool Library…", this::editInLibrary);
        edit.setDisable(!inLibrary);
        String editHelp = inLibrary ? "Change this bit's size, shape or name in the Tool Library"
                : "This bit is only in this project, not in the Tool Library";
        UI.help(edit, editHelp);
        // The tool list comes from a supplier, so the material switch changes what the field
        // offers. Picking a bit stores a copy, so later edits here never change the library's bit.
        ToolSearchField search = new ToolSearchField(this::pickableTools,
                "Change bit: type a name, size or folder", u, false, t -> {
            draft.spec.tool = t.copy();
            toolQuery = "";
            rebuild();
        });
        search.setText(toolQuery);
        // The typed text goes into toolQuery as it changes, so a rebuild started by another field
        // keeps it.
        search.addTextListener(() -> toolQuery = search.text());
        search.field().setStyle("-fx-alignment: center-left;");
        HBox.setHgrow(search, Priority.ALWAYS);
        search.setMaxWidth(Double.MAX_VALUE);
        Button browse = UI.button("Browse Tool Library…", this::browse);
        browse.setMinWidth(Region.USE_PREF_SIZE);
        edit.setMinWidth(Region.USE_PREF_SIZE);
        HBox buttons = new HBox(8, browse, edit);
        buttons.setAlignment(Pos.CENTER_LEFT);
        Tooltip.install(buttons, new Tooltip(editHelp));   // the disabled edit button must still say why
        List<Node> rows = new ArrayList<>(List.of(ToolEditor.row("Bit", bitText), drawing));
        rows.add(AdviceCard.amazonBitLink(() -> draft.spec.tool));
        rows.add(search);
        rows.addAll(materialFilterRow());
        // The bit advice sits between the picker and its buttons; empty and hidden until a check answers.
        adviceBox = new VBox(8);
        adviceBox.setPadding(new Insets(2, 0, 2, 0));
        adviceBox.setVisible(false);
        adviceBox.setManaged(false);
        rows.add(adviceBox);
        presentAdvice();   // re-shows the last answer after a rebuild
        rows.add(buttons);
        return rows;
    }

    /** The feeds and speeds rows. */
    private List<Node> feedsRows() {
        // Fields without a clamp here, such as pass depth and feed, are floored by sanitize at
        // commit; stepover and spindle speed clamp as they are typed.
        Units u = units();
        Tool tool = draft.spec.tool;
        List<Node> rows = new ArrayList<>();

        // When the bite sits in the Depth section, it isn't repeated here.
        boolean biteInDepth = biteInDepth(strategy, draft.spec);
        // Each setter calls refreshDerived, so summaries, speed checks and reset buttons follow
        // every keystroke.
        if (!biteInDepth) rows.add(new Fields.LengthField("Pass depth", () -> tool.stepdown, v -> {
            tool.stepdown = v;
            refreshDerived();   // the pass summary counts these depths
        }, u));
        // Typing 120 stores 0.95 and typing 0 stores 0.01: the percent is clamped to 1..95 and
        // then divided by 100.
        if (strategy == null || strategy.usesBitStepover()) rows.add(new Fields.NumberField("Stepover", () -> tool.stepover * 100.0, v -> { tool.stepover = Math.min(95, Math.max(1, v)) / 100.0; refreshDerived(); }, 1, "%", 14.0));
        rows.add(new Fields.FeedField("Feed rate", () -> tool.feedRate, v -> { tool.feedRate = v; refreshDerived(); }, u));
        rows.add(new Fields.FeedField("Plunge rate", () -> tool.plungeRate, v -> { tool.plungeRate = v; refreshDerived(); }, u));
        // Rounded and held between 0 and Integer.MAX_VALUE before the int cast, so a huge or
        // negative entry cannot wrap.
        rows.add(new Fields.NumberField("Spindle speed", () -> tool.spindleRPM, v -> { tool.spindleRPM = (int) Math.max(0, Math.min(Integer.MAX_VALUE, Math.round(v))); refreshDerived(); }, 0, "rpm", 24.0));

        // A copy of the bit-feeds list. The stepdown is dropped when the bite sits in the Depth
        // section, where biteRows has its own reset.
        List<ToolpathDefaults.Setting> feeds = new ArrayList<>(ToolpathDefaults.bitFeeds);
        if (biteInDepth) feeds.remove(ToolpathDefaults.Setting.stepdown);
        Button resetFeeds = UI.button("Reset feeds & speeds to the Tool Library's values", () -> {
            for (ToolpathDefaults.Setting st : feeds) ToolpathDefaults.reset(st, draft.spec, libraryTool(), job());
            rebuild();
        });
        resetFeeds.getStyleClass().add("borderless");
        resetFeeds.setGraphic(Icons.node("arrow.uturn.backward", 14));
        // The reset link is shown only while at least one of its settings differs from the library
        // value.
        resetUpdaters.add(() -> {
            boolean changed = false;
            for (ToolpathDefaults.Setting st : feeds) changed |= ToolpathDefaults.isChanged(st, draft.spec, libraryTool(), job());
            resetFeeds.setVisible(changed);
            resetFeeds.setManaged(changed);
        });
        rows.add(resetFeeds);
        // Checks the live spec against the job's router limits; its updater joins resetUpdaters.
        rows.add(cncSpeedCard(() -> draft.spec));
        return rows;
    }

    /** Opens the Tool Library on this bit and takes its edits over into this toolpath's bit. */
    private void editInLibrary() {
        // Only a bit found in the library can be edited. The snapshot taken before the Tool
        // Library call is compared with the library copy afterwards, so changes are merged only
        // when the library's bit really changed.
        Tool lib = libraryTool();
        if (lib == null) return;
        Tool before = lib.copy();
        ToolLibraryDialog.show(dialog.getDialogPane().getScene().getWindow(), model, before.id);
        Tool after = libraryTool();
        if (after != null && !after.equals(before)) {
            Tool t = takeLibraryEdits(before, after, draft.spec.tool);
            // Replaced only when the merge differs, so an unrelated library change leaves the
            // draft's tool object as it was.
            if (!t.equals(draft.spec.tool)) draft.spec.tool = t;
        }
        rebuild();
    }

    /**
     * The library's edited bit with this toolpath's own values on top: each recipe value that
     * differs here from the library's old one stays, the rest take the library's new one.
     */
    static Tool takeLibraryEdits(Tool before, Tool after, Tool own) {
        // For example, with library feed 1000 before and 1200 after, a toolpath feed of 800 stays
        // 800 while a feed of 1000 becomes 1200. Values are compared exactly. Only these five
        // recipe fields are merged; everything else comes from the edited library bit.
        Tool t = after.copy();
        if (own.stepdown != before.stepdown) t.stepdown = own.stepdown;
        if (own.stepover != before.stepover) t.stepover = own.stepover;
        if (own.feedRate != before.feedRate) t.feedRate = own.feedRate;
        if (own.plungeRate != before.plungeRate) t.plungeRate = own.plungeRate;
        if (own.spindleRPM != before.spindleRPM) t.spindleRPM = own.spindleRPM;
        return t;
    }

    /** The router's speed-limit advice for the spec [checked] supplies. */
    private Node cncSpeedCard(Supplier<ToolpathSpec> checked) {
        // shownKey is a one-element array so the lambda can update it. The key is the message, or
        // "" with no warning, and the first run always fills the box because null never equals a
        // key. The supplier may return null, as endMillSpec does with no end mill, and then no
        // card is shown.
        VBox box = new VBox(10);
        // The box is rewritten only when the answer changes.
        String[] shownKey = {null};
        Runnable update = () -> {
            ToolpathSpec spec = checked.get();
            RouterMachine cnc = JobMachinesModel.jobRouter(model);
            CNCSpeedCheck.Check c = cnc == null || spec == null ? null : CNCSpeedCheck.check(spec, cnc);
            Units u = units();
            String key = "";
            List<Node> cards = new ArrayList<>();
            if (c != null) {
                String message = CNCSpeedCheck.message(c, spec, cnc.name, u);
                key = message;
                // Feed and plunge can both be over the limit; each gets its own fix.
                VBox buttons = new VBox(8);
                if (c.feedLimit() != null) {
                    // Each fix sets the value CNCSpeedCheck.recommended derives from the limit, or
                    // a typed value, and rebuilds later rather than inside the card's own button
                    // handler.
                    double f = c.feedLimit();
                    double half = CNCSpeedCheck.recommended(f, u);
                    Button use = UI.button(CNCSpeedCheck.useFeed(half, u), () -> {
                        CNCSpeedCheck.capFeed(spec, half);
                        Platform.runLater(this::rebuild);
                    });
                    use.getStyleClass().add("small");
                    SpeedApplyRow typed = new SpeedApplyRow(half, u, "Apply", v -> {
                        CNCSpeedCheck.applyFeed(spec, v, u, f);
                        Platform.runLater(this::rebuild);
                    });
                    HBox row = new HBox(8, use, typed);
                    row.setAlignment(Pos.CENTER_LEFT);
                    buttons.getChildren().add(row);
                }
                if (c.plungeLimit() != null) {
                    double p = c.plungeLimit();
                    double half = CNCSpeedCheck.recommended(p, u);
                    Button use = UI.button(CNCSpeedCheck.usePlunge(half, u), () -> {
                        CNCSpeedCheck.capPlunge(spec, half);
                        Platform.runLater(this::rebuild);
                    });
                    use.getStyleClass().add("small");
                    SpeedApplyRow typed = new SpeedApplyRow(half, u, "Apply", v -> {
                        CNCSpeedCheck.applyPlunge(spec, v, u, p);
                        Platform.runLater(this::rebuild);
                    });
                    HBox row = new HBox(8, use, typed);
                    row.setAlignment(Pos.CENTER_LEFT);
                    buttons.getChildren().add(row);
                }
                cards.add(new AdviceCard(AdviceCard.Tone.warning, CNCSpeedCheck.headline(cnc.name), message,
                        null, null, buttons));
            }
            // The cards are replaced only when the message changes, so typing in the card's own
            // Apply field does not destroy it.
            if (key.equals(shownKey[0])) return;
            shownKey[0] = key;
            box.getChildren().setAll(cards);
            box.setVisible(!cards.isEmpty());
            box.setManaged(!cards.isEmpty());
        };
        update.run();
        resetUpdaters.add(update);
        return box;
    }

    /** Recomputes the relief reach on a background thread when its inputs change. */
    private void showReach() {
        // Runs only when the reach inputs change. Each run takes a new request number, so a slower
        // earlier thread cannot overwrite a newer answer.
        if (adviceBox == null) return;
        String key = reachKey();
        if (key.equals(reachKey)) return;
        reachKey = key;
        int request = ++reachRequest;
        if (reachKind(draft.spec.kind) && !draft.spec.tool.isLaser()) {
            // The thread gets copies of the spec and library tools, so edits made while it runs do
            // not change its inputs.
            ToolpathSpec spec = draft.spec.copy();
            Project project = model.project();
            List<Tool> tools = new ArrayList<>();
            for (Tool t : model.toolLibrary.tools()) tools.add(t.copy());
            Thread t = new Thread(() -> {
                Double r;
                try {
                    ReliefReachInfo info = ReliefReach.reliefReach(spec.tool, tools,
                            ReliefReach.reliefModels(spec.pathIDs, project));
                    r = info == null ? null : Double.valueOf(info.reach());
                } catch (RuntimeException e) {
                    // A failed computation shows no reach rather than an error.
                    r = null;
                }
                Double result = r;
                Platform.runLater(() -> {
                    if (request != reachRequest) return;   // a newer request superseded this one
                    reach = result;
                    presentAdvice();
                });
            }, "finishing-reach");
            t.setDaemon(true);
            t.start();
            return;
        }
        // For other kinds and for lasers the reach is cleared at once, and any findings stay in
        // the box.
        reach = null;
        presentAdvice();
    }

    /** The inputs the relief reach depends on. */
    private String reachKey() {
        // Covers the bit's id and geometry, the selected path ids, each carved model's id, depth
        // and frame width, and the library size. For other kinds it returns "", so switching among
        // them does not start a run.
        ToolpathSpec s = draft.spec;
        if (!reachKind(s.kind)) return "";
        StringBuilder models = new StringBuilder();
        for (PlacedModel m : model.project().models) {
            if (!s.pathIDs.contains(m.frameID)) continue;
            double width = 0;
            for (VectorPath p : model.project().paths) {
                if (p.id.equals(m.frameID)) {
                    width = p.bounds().width();
                    // The first path with the model's frame id gives the width; with none found
                    // the width stays 0.
                    break;
                }
            }
            models.append(m.id).append('|').append(m.depth).append('|').append(width).append(',');
        }
        return String.valueOf(s.tool.id) + "|" + s.tool.type.rawValue + "|" + s.tool.diameter + "|" + s.tool.tipRadius
                + "|" + s.tool.angle + "|" + String.valueOf(s.pathIDs) + "|" + models + "|"
                + model.toolLibrary.tools().size();
    }

    /** The inputs the bit advice depends on. */
    private String adviceKey() {
        // Any change to the spec, its paths, the job, the reach inputs, the library size or the
        // result's move count (-1 with no result) starts a new advice run.
        ToolpathSpec s = draft.spec;
        ToolpathResult r = model.results.get(s.id);
        return s.hashCode() + "|" + model.project().paths(s.pathIDs).hashCode() + "|"
                + job().hashCode() + "|" + reachKey() + "|" + model.toolLibrary.tools().size()
                + "|" + (r == null ? -1 : r.moves.size());
    }

    /** Runs the bit advisor in the background, shortly after the last change. */
    private void showAdvice() {
        // Waits 250 ms after the last change. A task whose request was overtaken before it runs
        // skips the advisor, so rapid typing runs the advisor once.
        if (adviceBox == null) return;
        String key = adviceKey();
        if (key.equals(adviceKey)) return;
        adviceKey = key;
        int request = ++adviceRequest;
        ToolpathSpec spec = draft.spec.copy();
        Project project = model.project().copy();
        BitAdvisor.Context context = BitAdvice.advisorContext(model);
        ToolpathSpec saved = model.toolpath(spec.id);
        // The saved result is passed only when it was generated from the same inputs as the draft;
        // otherwise the advisor gets null.
        ToolpathResult result = saved != null && model.sameInputs(saved, spec) ? model.results.get(spec.id) : null;
        // The shared running count goes up once per schedule and comes down exactly once: in the
        // skip branch, or in the UI-thread callback.
        BitAdvice.running.incrementAndGet();
        adviceTimer.schedule(() -> {
            if (request != adviceRequest) {
                BitAdvice.running.decrementAndGet();
                return;
            }
            List<BitAdvisor.Finding> found;
            try {
                found = BitAdvisor.advise(spec, project, result, context);
            } catch (RuntimeException e) {
                // A failing advisor counts as no findings, so the reach caption can still show.
                found = List.of();
            }
            List<BitAdvisor.Finding> answer = found;
            Platform.runLater(() -> {
                BitAdvice.running.decrementAndGet();
                if (request != adviceRequest) return;
                advice = answer;
                presentAdvice();
            });
        }, 250L, TimeUnit.MILLISECONDS);
    }

    /** Fills the advice box from the last findings, or the relief reach when there are none. */
    private void presentAdvice() {
        // Findings come first. The reach caption shows only when there are none, the kind is a
        // relief finishing kind, and a reach is known.
        if (adviceBox == null) return;
        adviceBox.getChildren().clear();
        if (!advice.isEmpty()) {
            for (BitAdvisor.Finding f : advice) {
                adviceBox.getChildren().add(AdviceCard.finding(f, t -> {
                    // The finding's tool is stored as given and the window is rebuilt around the
                    // new bit.
                    draft.spec.tool = t;
                    rebuild();
                }));
            }
        } else if (reachKind(draft.spec.kind) && reach != null) {
            Label l = new Label(reachCaption(reach),
                    Icons.node(reach >= 0.9 ? "checkmark.circle" : "circle.lefthalf.filled", 12));
            l.getStyleClass().add("caption");
            l.setWrapText(true);
            l.setGraphicTextGap(6);
            l.setTooltip(new Tooltip(draft.spec.tool.name));
            adviceBox.getChildren().add(l);
        }
        boolean shown = !adviceBox.getChildren().isEmpty();
        adviceBox.setVisible(shown);
        adviceBox.setManaged(shown);
    }

    private static boolean reachKind(ToolpathKind k) {
        return k.equals(Relief3DFinishingStrategy.kindID) || k.equals(Relief3DDetailStrategy.kindID);
    }

    static String reachCaption(double reach) {
        return "Reaches " + ReliefDetail.percent(reach) + " of the model's detail.";
    }

    // MARK: - Picking

    private void browse() {
        // The browser gets the shared allMaterials property and may flip it. The window is rebuilt
        // when a bit was picked or the switch changed, and a plain Cancel leaves the window as it
        // was.
        boolean allBefore = allMaterials.get();
        Tool t = ToolBrowser.choose(dialog.getDialogPane().getScene().getWindow(), model, draft.spec.tool.id, allMaterials);
        if (t != null) draft.spec.tool = t.copy();
        if (t != null || allMaterials.get() != allBefore) rebuild();   // Cancel without changes leaves the window untouched
    }

    /** The bits on offer now: the material's, or every bit under the switch. */
    private List<Tool> pickableTools() {
        return model.bitChoices(allMaterials.get());
    }

    // MARK: - The material section

    /** The material filter switch and what it hides. */
    private List<Node> materialFilterRow() {
        // Counts the router bits offered for the job's material, and the library's router bits
        // with no material set, for the caption.
        WoodSpecies material = job().species;
        int routerBits = 0;
        int unmarked = 0;
        for (Tool t : model.toolsForMaterial()) if (!t.isLaser()) routerBits++;
        for (Tool t : model.toolLibrary.tools()) if (!t.isLaser() && t.materialSet().isEmpty()) unmarked++;

        List<Node> rows = new ArrayList<>();
        CheckBox every = new CheckBox("Show bits for every material");
        every.setSelected(allMaterials.get());
        every.setOnAction(e -> {
            allMaterials.set(every.isSelected());
            rebuild();
        });
        rows.add(every);

        if (!draft.spec.tool.isLaser()) {
            // For example, one matching bit reads "Showing the 1 bit marked for …". The detail
            // notes how many unmarked bits are hidden, and singular and plural are chosen from the
            // counts.
            if (!allMaterials.get()) rows.add(caption(
                    routerBits == 0
                            ? "No bits in the Tool Library are marked for " + material.shortLabel() + "."
                            : "Showing the " + routerBits + " bit" + (routerBits == 1 ? "" : "s") + " marked for "
                                + material.shortLabel() + ".",
                    "The bits are filtered by the material in Job Setup." + (unmarked > 0
                            ? " " + unmarked + " bit" + (unmarked == 1 ? " isn't" : "s aren't")
                              + " marked for any material and " + (unmarked == 1 ? "is" : "are")
                              + " hidden: mark them in the Tool Library (Materials › Mark…)." : "")));
            // Warns even with the switch on, since the current bit may have been picked from every
            // material.
            if (!draft.spec.tool.suits(material)) {
                Label warn = UI.caption("⚠ This bit isn't marked for " + material.shortLabel() + ".");
                warn.setStyle("-fx-text-fill: #c96a00;");   // amber: advice, not an error
                warn.setWrapText(true);
                warn.setMaxWidth(Double.MAX_VALUE);
                rows.add(warn);
            }
        }
        return rows;
    }

    // MARK: - The cut section drawing

    /** The cut diagram's model for a spec, or null for a kind with no cut shape to draw. */
    static CutSectionModel cutSectionModel(ToolpathSpec s, JobSetup job, Units units) {
        // Uses drawnPasses with no counted depths, so a V-carve's diagram draws no passes here.
        return cutSectionModel(s, job, units, drawnPasses(s, null));
    }

    static CutSectionModel cutSectionModel(ToolpathSpec s, JobSetup job, Units units, List<Double> passes) {
        // Null when the kind has no diagram or the tool is a laser; otherwise the passes are
        // added, and null passes means none are drawn.
        CutSectionModel m = cutSectionModelWithoutPasses(s, job, units);
        return m == null ? null : m.withPasses(passes);
    }

    /**
     * The pass depths the diagram draws: computed for profile and pocket, the already counted
     * ones for a V-carve, null where passes aren't drawn.
     */
    static List<Double> drawnPasses(ToolpathSpec s, List<Double> counted) {
        // A profile and a pocket compute their own depths; a V-carve takes the background count,
        // since its depths depend on its geometry.
        if (s.tool.isLaser()) return null;
        if (ToolpathKind.profile.equals(s.kind)) return ProfileStrategy.passDepths(s);
        if (ToolpathKind.pocket.equals(s.kind)) return ToolpathGenerator.passDepths(
                s.startDepth, s.cutDepth, s.tool.stepdown, ToolpathGenerator.passCount(s));
        if (ToolpathKind.vcarve.equals(s.kind)) return counted;
        return null;
    }

    /** Re-reads the diagram from the current values. */
    private void refreshCut() {
        // A null model leaves the diagram showing its last shape.
        if (cutView == null) return;
        CutSectionModel cut = cutSectionModel(draft.spec, job(), units(), drawnPasses(draft.spec, passDepths));
        if (cut != null) cutView.setModel(cut);
    }

    private static CutSectionModel cutSectionModelWithoutPasses(ToolpathSpec s, JobSetup job, Units units) {
        CutSectionModel.Kind kind = CutSectionModel.Kind.of(s.kind);
        if (kind == null || s.tool.isLaser()) return null;
        ParameterValues p = s.parameters;
        // A V-carve's diagram goes to the bit's full depth; the flat depth is drawn separately
        // below.
        double cutDepth = kind == CutSectionModel.Kind.vcarve ? VCarveStrategy.fullDepth(s.tool, job) : s.cutDepth;
        CutSectionModel m = CutSectionModel.of(kind, job.thickness, s.startDepth, cutDepth, s.tool, units).withSide(s.side);
        switch (kind) {
            case profile -> {
                m = m.withWall(p.doubleValue(ProfileStrategy.allowance),
                        p.bool(ProfileStrategy.finalCut) ? p.doubleValue(ProfileStrategy.finalCutAmount) : null);
                ProfileStrategy.Bottom bottom = ProfileStrategy.bottom(s);
                ParameterDescriptor thickness = bottom.thickness();
                m = m.withBottom(switch (bottom) {
                    case through -> CutSectionModel.Bottom.cutThrough;
                    case thinLastPass -> CutSectionModel.Bottom.thinLastPass;
                    case skin -> CutSectionModel.Bottom.leaveSkin;
                }, thickness != null ? p.doubleValue(thickness) : 0);
                m = m.withTabs(s.tabs.enabled, s.tabs.thickness);
            }
            case pocket -> {
                double last = p.doubleValue(PocketStrategy.finalStepover);
                // A last stepover of 0 means off and is passed as null.
                m = m.withStepovers(s.tool.stepover, last > 0 ? last : null);
            }
            case drill -> m = m.withPeck(s.peckDepth > 0 ? s.peckDepth : null);
            case vcarve -> m = m.withFlatDepth(s.cutDepth > 0 ? VCarveStrategy.flatDepth(s) : null);
            default -> {}
        }
        return m;
    }

    /** The Depth section: the cut diagram, the depth fields, the overrun warning and the pass rows. */
    private Node depthSection() {
        // The diagram starts from the last counted depths, which may be stale until countPasses
        // answers and refreshCut redraws it.
        Units u = units();
        SpecFeatures f = features;
        List<Node> rows = new ArrayList<>();
        CutSectionModel cut = cutSectionModel(draft.spec, job(), u, drawnPasses(draft.spec, passDepths));
        cutView = cut != null ? new CutSectionView(cut) : null;
        if (cutView != null) rows.add(cutView);
        // Each depth field calls refreshDerived, which rechecks the overrun, recounts passes and
        // redraws the diagram.
        if (f.contains(SpecFeatures.startDepth)) rows.add(new Fields.LengthField("Start depth", () -> draft.spec.startDepth, x -> { draft.spec.startDepth = x; refreshDerived(); }, u));
        if (f.contains(SpecFeatures.cutDepth)) rows.add(new Fields.LengthField("Cut depth", () -> draft.spec.cutDepth, x -> { draft.spec.cutDepth = x; refreshDerived(); }, u));
        overrunText = new Label();
        overrunBox = new VBox();
        overrunBox.setPadding(new Insets(4, 0, 4, 0));
        rows.add(overrunBox);
        Node fullNote = null;   // shown under the whole group
        if (f.contains(SpecFeatures.flatDepth)) {
            // Off cuts at the bit's full depth; on defaults to the full depth capped at the material.
            double full = VCarveStrategy.fullDepth(draft.spec.tool, job());
            // For example, with a full depth of 8 in material 6 thick, switching on sets 6.
            // Switching off sets 0, which means the full depth.
            double recommended = Math.min(full, job().thickness);
            rows.add(UI.switchRow("Flat depth", draft.spec.cutDepth > 0, on -> {
                draft.spec.cutDepth = on ? recommended : 0;
                rebuild();   // the field and its caption swap
            }));
            if (draft.spec.cutDepth > 0) {
                rows.add(resettable(new Fields.LengthField("Flat depth", () -> draft.spec.cutDepth, x -> { draft.spec.cutDepth = x; refreshDerived(); }, u),
                        ToolpathDefaults.Setting.flatDepth, u.format(recommended) + " " + u.abbreviation()));
                fullNote = caption("Wide areas stop here with a flat bottom. Full depth for this bit: "
                                + u.format(full) + " " + u.abbreviation() + ".",
                        "A V-bit sinks until it touches both edges, so narrow areas carve shallower on their own. Wider areas stop at this depth with a flat bottom.");
            } else fullNote = caption("Off: wide areas stop at the bit's full depth ("
                            + u.format(full) + " " + u.abbreviation() + ") with a flat bottom.",
                    "Everything narrower than the bit's full width comes to a point.");
        }
        if (biteInDepth(strategy, draft.spec)) rows.addAll(biteRows());
        // A strategy with the pass-count parameter gets the Auto/Set choice and the counted
        // summary; others with a passes feature get the plain summary that refreshDerived fills.
        if (parameterKeys().contains(ToolpathGenerator.passCountParameter.key())) rows.addAll(passCountRows());
        else if (f.contains(SpecFeatures.passes)) { plainPassesLabel = summaryLabel(""); rows.add(plainPassesLabel); }
        VBox group = ToolEditor.section("Depth", rows.toArray(new Node[0]));
        // Runs after ToolEditor.section because it needs the row inside its parent pane; before
        // that, its parent check returns early.
        dividerFollows(overrunBox);
        return fullNote != null ? noted(group, fullNote) : group;
    }

    /** The placed models a relief toolpath carves, in its own order. */
    private List<PlacedModel> carvedModels() {
        // Only the three relief kinds carve models; for them the spec's path ids are read as model
        // ids, and ids with no model are skipped.
        List<PlacedModel> out = new ArrayList<>();
        ToolpathKind k = draft.spec.kind;
        if (!k.equals(Relief3DRoughingStrategy.kindID) && !k.equals(Relief3DFinishingStrategy.kindID)
                && !k.equals(Relief3DDetailStrategy.kindID)) return out;
        for (UUID id : draft.spec.pathIDs) {
            PlacedModel m = model.project().model(id);
            if (m != null) out.add(m);
        }
        return out;
    }

    /**
     * The carve-depth fields of a carving toolpath's models. The depth lives on the model, not
     * the spec: edits go into the draft's model depths.
     */
    private List<Node> carveDepthRows() {
        // Each model gets its own field. Edits go into draft.modelDepths, which wins over the
        // model's stored depth, so nothing changes on the project until the draft is committed.
        Units u = units();
        List<PlacedModel> models = carvedModels();
        double thickness = job().thickness;
        List<Node> rows = new ArrayList<>();
        for (PlacedModel m : models) {
            DoubleSupplier depth = () -> draft.modelDepths.getOrDefault(m.id, m.depth);
            Label note = UI.caption("");
            note.setStyle(note.getStyle() + "; -fx-text-fill: #e67800;");
            note.setWrapText(true);
            note.setMaxWidth(Double.MAX_VALUE);
            VBox overrun = new VBox();
            overrun.setPadding(new Insets(4, 0, 0, 0));
            Runnable refresh = () -> {
                String text = carveProportionNote(m);
                note.setText(text != null ? text : "");
                note.setVisible(text != null);
                note.setManaged(text != null);
                double d = depth.getAsDouble();
                // The same 1e-6 slack as depthOverrun, so a carve equal to the material thickness
                // does not warn.
                boolean over = d > thickness + 1e-6;
                overrun.setVisible(over);
                overrun.setManaged(over);
                if (over) {
                    Button set = UI.button("Set to material thickness", () -> {
                        draft.modelDepths.put(m.id, thickness);
                        rebuild();
                    });
                    set.getStyleClass().add("small");
                    overrun.getChildren().setAll(new AdviceCard(
                            AdviceCard.Tone.danger, "Deeper than the material",
                            "It carves " + u.format(d - thickness) + " " + u.abbreviation()
                                    + " past the bottom of the " + u.format(thickness) + " " + u.abbreviation()
                                    + " material, into the spoilboard or machine bed.", null, null, set));
                } else overrun.getChildren().clear();
            };
            Fields.LengthField field = new Fields.LengthField(
                    models.size() == 1 ? "Carve depth" : "Carve depth: " + m.name,
                    depth, x -> {
                        // A carve depth below 0.1 is raised to 0.1 as it is typed.
                        draft.modelDepths.put(m.id, Math.max(0.1, x));
                        refreshDerived();
                    }, u);
            refresh.run();
            // Registered with the reset updaters so refreshDerived redraws the note and overrun
            // after each edit.
            resetUpdaters.add(refresh);
            rows.add(new VBox(2, field,
                    caption("How deep the relief goes below the material top. Changes the model for every toolpath "
                            + "that carves it.", null),
                    note, overrun));
        }
        return rows;
    }

    /** The model's proportion note, computed for the depth typed here when there is one. */
    private String carveProportionNote(PlacedModel m) {
        // Without a typed depth, the project's own note is used. Otherwise a one-model scratch
        // Project carries a copy of the model and its proportion lock, so the typed depth is
        // tested without touching the real project.
        Double typed = draft.modelDepths.get(m.id);
        if (typed == null) return model.project().modelProportionNote(m);
        VectorPath frame = null;
        // When several paths share the frame id, the last one wins; with none, the scratch project
        // gets no frame.
        for (VectorPath p : model.project().paths) if (p.id.equals(m.frameID)) frame = p;
        PlacedModel shell = new PlacedModel(m.id, m.frameID, null, m.depth, m.name);
        shell.lockProportions = m.lockProportions;
        shell.lockedDepthPerWidth = m.lockedDepthPerWidth;
        Project p = new Project(job(), frame != null ? List.of(frame) : List.of(), List.of());
        p.models = new ArrayList<>(List.of(shell));
        p.setModelCarveDepth(m.id, typed);
        return p.modelProportionNote(shell);
    }

    /** The Depth section of an imported-moves toolpath: the start depth moves the whole program. */
    private Node importedDepthSection() {
        // Only the start depth is editable; the cut depth is a read-out of how far the program
        // reaches below its start, floored at 0.
        Units u = units();
        Label below = UI.caption("");
        below.getStyleClass().remove("caption");
        below.getStyleClass().add("secondary");
        VBox shifted = new VBox();
        shifted.setPadding(new Insets(4, 0, 4, 0));
        VBox overrun = new VBox();
        overrun.setPadding(new Insets(4, 0, 4, 0));
        Runnable refresh = () -> {
            below.setText("Cuts " + u.format(Math.max(0, draft.spec.cutDepth - draft.spec.startDepth)) + " "
                    + u.abbreviation() + " below the start");
            String shiftNote = ImportedMoves.shiftNote(draft.imported != null ? draft.imported.shift : 0.0, u);
            shifted.setVisible(shiftNote != null);
            shifted.setManaged(shiftNote != null);
            if (shiftNote != null) {
                shifted.getChildren().setAll(new AdviceCard(AdviceCard.Tone.tip, "Moved since import", shiftNote,
                        "arrow.up.and.down", null, null));
            } else shifted.getChildren().clear();
            Double over = depthOverrun(draft.spec, job());
            overrun.setVisible(over != null);
            overrun.setManaged(over != null);
            if (over != null) {
                Button up = UI.button("Set depth to material thickness", () -> {
                    // Raises the start by exactly the overrun. For example, start 2 with an
                    // overrun of 0.5 becomes start 1.5, bringing the deepest move to the
                    // material's bottom.
                    draft.setImportedStartDepth(draft.spec.startDepth - over);
                    rebuild();
                });
                up.getStyleClass().add("small");
                overrun.getChildren().setAll(new AdviceCard(AdviceCard.Tone.danger, "Deeper than the material",
                        overrunMessage(over, job().thickness, u), null, null, up));
            } else overrun.getChildren().clear();
        };
        Fields.LengthField start = new Fields.LengthField("Start depth", () -> draft.spec.startDepth, x -> {
            draft.setImportedStartDepth(x);
            refreshDerived();
        }, u);
        refresh.run();
        resetUpdaters.add(refresh);
        VBox group = ToolEditor.section("Depth", start, ToolEditor.row("Cut depth", below), shifted, overrun);
        dividerFollows(shifted);
        dividerFollows(overrun);
        return noted(group,
                caption("Moves the whole imported program up or down so it starts here.",
                        "For example on a pocket's floor. The program's own depths below the start stay as they were."));
    }

    /** Binds the separator next to [row] to the row's visibility. */
    private static void dividerFollows(Node row) {
        // Uses the separator before the row, or after it when the row comes first, and binds its
        // visible and managed flags to the row's managed flag, so hiding the row also hides its
        // divider. A row not in a Pane, or with no separator next to it, is left alone.
        if (!(row.getParent() instanceof Pane panel)) return;
        List<Node> kids = panel.getChildren();
        int i = kids.indexOf(row);
        Node line = i > 0 ? kids.get(i - 1) : i + 1 < kids.size() ? kids.get(i + 1) : null;
        if (!(line instanceof Separator)) return;
        line.visibleProperty().bind(row.managedProperty());
        line.managedProperty().bind(row.managedProperty());
    }

    // MARK: - Sides

    private Node sideRow() {
        // The side is picked from outside, inside and "On the line", in that fixed order.
        ToggleGroup g = new ToggleGroup();
        HBox seg = new HBox();
        seg.getStyleClass().add("segmented");
        seg.setMaxWidth(Double.MAX_VALUE);
        for (ProfileSide s : List.of(ProfileSide.outside, ProfileSide.inside, ProfileSide.on)) {
            ToggleButton b = new ToggleButton(s == ProfileSide.on ? "On the line" : s.label());
            b.setToggleGroup(g);
            b.setSelected(draft.spec.side == s);
            b.setOnAction(e -> {
                draft.spec.side = s;
                // Clicking the selected button of a ToggleGroup would deselect it, so it is
                // selected again to keep one side always chosen.
                b.setSelected(true);
                // Rebuild only when the side changes which parameters are shown.
                if (!hiddenParameters().equals(shownHidden)) Platform.runLater(this::rebuild);
                else refreshDerived();
            });
            b.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(b, Priority.ALWAYS);
            seg.getChildren().add(b);
        }
        return ToolEditor.row("Side", seg);
    }

    // MARK: - Direction

    private Node directionRow() {
        // Directions are listed in display order by label; a null value from the box is ignored.
        ComboBox<CutDirection> c = new ComboBox<>(FXCollections.observableArrayList(DisplayOrder.sorted(List.of(CutDirection.values()), CutDirection::label)));
        c.setCellFactory(lv -> new DirectionCell());
        c.setButtonCell(new DirectionCell());
        c.setValue(draft.spec.direction);
        c.valueProperty().addListener((o, a, v) -> { if (v != null) draft.spec.direction = v; });
        return UI.groupRow("Cut direction", c);
    }

    // MARK: - Tabs

    private List<Node> tabRows() {
        // The tab rows below the switch exist only while tabs are on, so toggling rebuilds.
        Units u = units();
        List<Node> rows = new ArrayList<>();
        CheckBox on = new CheckBox("Add tabs (hold the part in place)");
        on.setSelected(draft.spec.tabs.enabled);
        on.setOnAction(e -> {
            draft.spec.tabs.enabled = on.isSelected();
            rebuild();   // the rows beneath appear or disappear with the switch
        });
        rows.add(on);
        if (!draft.spec.tool.isLaser() && ProfileStrategy.bottomSkin(draft.spec) != null) {
            rows.add(UI.caption("The skin holds the parts; tabs are optional."));
        }

        if (draft.spec.tabs.enabled) {
            // The spinner's first value is clamped into 1..20, so a stored 0 shows as 1; the spec
            // changes only when the spinner moves.
            Spinner<Integer> count = new Spinner<>(1, 20, Math.max(1, Math.min(20, draft.spec.tabs.countPerShape)));
            count.setPrefWidth(80);
            count.valueProperty().addListener((o, a, v) -> draft.spec.tabs.countPerShape = v);
            rows.add(UI.groupRow("Tabs per shape", count));
            rows.add(new Fields.LengthField("Tab width", () -> draft.spec.tabs.width, x -> draft.spec.tabs.width = x, u));
            // A laser tab is a gap, so it has no thickness.
            if (draft.spec.tool.isLaser()) {
                Label gapNote = UI.caption("A laser tab is a gap left uncut, where a router profile would leave a bridge.");
                gapNote.setWrapText(true);
                gapNote.setMaxWidth(Double.MAX_VALUE);
                rows.add(gapNote);
            } else {
                // The thickness refreshes derived views because the cut diagram draws the tabs'
                // thickness.
                rows.add(new Fields.LengthField("Tab thickness", () -> draft.spec.tabs.thickness, x -> { draft.spec.tabs.thickness = x; refreshDerived(); }, u));
            }
        }
        return rows;
    }

    /**
     * The bottom-of-the-cut segmented picker, and the thickness field the chosen bottom needs.
     * Owns the profile's bottom parameters, so the form doesn't print them again.
     */
    private List<Node> bottomRows() {
        // Each bottom choice sets its parameters through ProfileStrategy.setBottom and rebuilds,
        // since the thickness field and caption change with it.
        ProfileStrategy.Bottom current = ProfileStrategy.bottom(draft.spec);
        ToggleGroup g = new ToggleGroup();
        HBox seg = new HBox();
        seg.getStyleClass().add("segmented");
        seg.setMaxWidth(Double.MAX_VALUE);
        for (ProfileStrategy.Bottom b : ProfileStrategy.Bottom.values()) {
            ToggleButton t = new ToggleButton(b.label());
            t.setToggleGroup(g);
            t.setSelected(b == current);
            t.setOnAction(e -> {
                t.setSelected(true);
                // Clicking the current bottom does nothing, unless both leaveSkin and lastLayer
                // are on. Then setBottom runs again to settle the two flags on that bottom.
                if (b == ProfileStrategy.bottom(draft.spec)
                        && (!draft.spec.parameters.bool(ProfileStrategy.leaveSkin)
                        || !draft.spec.parameters.bool(ProfileStrategy.lastLayer))) return;
                ProfileStrategy.setBottom(draft.spec, b);
                Platform.runLater(this::rebuild);   // a layout swap, never inside the handler
            });
            t.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(t, Priority.ALWAYS);
            seg.getChildren().add(t);
        }
        Node caption = switch (current) {
            case through -> caption("Every pass steps down to the cut depth.", null);
            case thinLastPass -> caption(ProfileStrategy.lastLayer.help(), null);
            case skin -> caption(ProfileStrategy.leaveSkin.help(), ProfileStrategy.leaveSkin.detail());
        };
        List<Node> rows = new ArrayList<>();
        rows.add(new VBox(3, ToolEditor.row("Bottom of the cut", seg), caption));

        // The field for the chosen bottom's own thickness parameter, if it has one; cutting
        // through has none.
        ParameterDescriptor thickness = current.thickness();
        if (thickness != null) rows.add(ParameterForm.row(thickness, draft.spec.parameters, units(), this::parameterChanged));
        return rows;
    }

    // MARK: - End mill

    /** True when a clearance end mill is set and the strategy supports one. */
    private boolean endMillOn() { return draft.clearanceTool != null && AreaClearanceStrategy.supportedKinds.contains(draft.spec.kind); }

    /** The library copy of the clearance end mill, or null when it isn't in the library. */
    private Tool libraryEndMill() {
        // Found by id, so a library bit edited since it was picked still counts.
        Tool t = draft.clearanceTool;
        if (t == null) return null;
        for (Tool l : model.toolLibrary.tools()) {
            if (l.id.equals(t.id)) return l;
        }
        return null;
    }

    /** The switch that adds or removes the clearance end mill. */
    private Node clearanceSwitchRow() {
        // Switching on picks the first clearance candidate among the offered bits, or the first
        // default tool when there is none, as a copy so later edits stay on this draft.
        return UI.switchRow("Clear the bulk first with a bigger end mill", draft.clearanceTool != null, selected -> {
            if (selected) {
                List<Tool> c = AppModel.clearanceCandidates(pickableTools());
                draft.clearanceTool = (c.isEmpty() ? Tool.defaults.get(0) : c.get(0)).copy();
            } else {
                draft.clearanceTool = null;
            }
            rebuild();
        });
    }

    private Node clearanceOffCaption() {
        EndMillForm.Caption c = EndMillForm.offCaption(draft.spec.kind);
        return caption(c.caption(), c.detail());
    }

    /** The clearance end mill's drawing, name and picker. */
    private List<Node> endMillRows() {
        // The picker offers only non-laser end mills from the current bit list, collected once per
        // build.
        Units u = units();
        Tool t = draft.clearanceTool;
        List<Tool> endMills = new ArrayList<>();
        for (Tool c : pickableTools()) {
            if (c.type == ToolType.endMill && !c.isLaser()) endMills.add(c);
        }
        List<Node> rows = new ArrayList<>();
        rows.add(clearanceSwitchRow());
        rows.add(caption("Cuts first: clears the bulk.", EndMillForm.offCaption(draft.spec.kind).detail()));
        ToolProfileView drawing = new ToolProfileView(t);
        drawing.setMinSize(48, 56);
        drawing.setPrefSize(48, 56);
        drawing.setMaxSize(48, 56);
        Label name = new Label(t.shortName());
        name.setWrapText(true);
        name.setTooltip(new Tooltip(t.name));
        Label detail = UI.caption(ToolSearchField.detail(t, u));
        VBox text = new VBox(2, name, detail);
        text.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(text, Priority.ALWAYS);
        HBox mill = new HBox(12, drawing, text);
        mill.setAlignment(Pos.CENTER_LEFT);
        mill.setAccessibleText(t.name + ", " + ToolSearchField.detail(t, u));
        ToolSearchField search = new ToolSearchField(() -> endMills, "Change end mill: type a name or size", u, false,
                picked -> {
                    // Stores a copy and clears the typed query before rebuilding around the new
                    // end mill.
                    draft.clearanceTool = picked.copy();
                    clearanceQuery = "";
                    rebuild();
                });
        search.setText(clearanceQuery);
        search.addTextListener(() -> clearanceQuery = search.text());
        search.field().setStyle("-fx-alignment: center-left;");
        rows.add(mill);
        rows.add(search);
        return rows;
    }

    /** The clearance end mill's feeds and speeds. */
    private List<Node> endMillFeedsRows() {
        // Unlike the main bit's rows, these clamp as they are typed: pass depth to at least 0.05,
        // feeds to at least 1, stepover to 1..95 percent.
        Units u = units();
        Tool t = draft.clearanceTool;
        List<Node> rows = new ArrayList<>();
        if (!biteInDepth(strategy, draft.spec)) {
            rows.add(new Fields.LengthField("Pass depth", () -> t.stepdown, v -> {
                t.stepdown = Math.max(0.05, v);
                refreshDerived();
            }, u));
        }
        rows.add(new Fields.NumberField("Stepover", () -> t.stepover * 100.0, v -> {
            t.stepover = Math.min(95, Math.max(1, v)) / 100.0;
            refreshDerived();
        }, 1, "%", 14.0));
        rows.add(new Fields.FeedField("Feed rate", () -> t.feedRate, v -> {
            t.feedRate = Math.max(1, v);
            refreshDerived();
        }, u));
        rows.add(new Fields.FeedField("Plunge rate", () -> t.plungeRate, v -> {
            t.plungeRate = Math.max(1, v);
            refreshDerived();
        }, u));
        rows.add(new Fields.NumberField("Spindle speed", () -> t.spindleRPM, v -> {
            t.spindleRPM = (int) Math.max(0, Math.min(Integer.MAX_VALUE, Math.round(v)));
            refreshDerived();
        }, 0, "rpm", 24.0));
        Button reset = UI.button("Reset feeds & speeds to the Tool Library's values", () -> {
            // Restores the end mill's feeds from its library copy and rebuilds so the fields show
            // them.
            ToolpathDefaults.resetFeeds(t, libraryEndMill());
            rebuild();
        });
        reset.getStyleClass().add("borderless");
        reset.setGraphic(Icons.node("arrow.uturn.backward", 14));
        resetUpdaters.add(() -> {
            boolean changed = ToolpathDefaults.feedsChanged(t, libraryEndMill());
            reset.setVisible(changed);
            reset.setManaged(changed);
        });
        rows.add(reset);
        // Checks the end mill through a throwaway clearance spec, so its own feed limits are
        // tested.
        rows.add(cncSpeedCard(this::endMillSpec));
        return rows;
    }

    /** A clearance spec carrying the end mill, for the speed check. */
    private ToolpathSpec endMillSpec() {
        // No end mill gives null, which cncSpeedCard reads as "no card". Assigning the tool again
        // makes the spec hold the draft's own end-mill object, so the check sees live edits.
        Tool t = draft.clearanceTool;
        if (t == null) return null;
        ToolpathSpec s = new ToolpathSpec(draft.spec.name, AreaClearanceStrategy.kindID, t, List.of(), 0.0);
        s.tool = t;
        return s;
    }

    // MARK: - Laser

    /** The selected laser, or a generic one for the captions. */
    private LaserMachine captionLaser() {
        // With no laser selected, a generic machine supplies the power captions and time estimate.
        LaserMachine m = model.selectedLaser();
        return m != null ? m : LaserMachine.generic();
    }

    /** The laser section: preset, power, speed, passes, beam width and the laser parameters. */
    private Node laserSection() {
        // Fixed order: preset, power, speed, passes, speed cards, module note, air assist, power
        // mode, beam width, lowering, surface and focus, then remaining laser rows, time and
        // tests. Keys in placed are drawn at their own spot and skipped in the generic loop.
        Units u = units();
        LaserMachine laser = captionLaser();
        List<ParameterDescriptor> visible = visibleParameters();
        List<ParameterDescriptor> laserRows = new ArrayList<>();
        for (ParameterDescriptor d : visible) {
            if ("Laser".equals(d.section())) laserRows.add(d);
        }
        // Keys drawn in their own place below rather than in the generic rows.
        Set<String> placed = Set.of(LaserParameters.passes.key(), LaserParameters.passTable.key(),
                LaserParameters.powerMode.key(), LaserParameters.airAssist.key(), LaserParameters.zStep.key(),
                LaserParameters.followSurface.key(), LaserParameters.focusOffset.key());
        List<Node> rows = new ArrayList<>(laserPresetRows());
        Label powerCaption = UI.caption("");
        Label speedCaption = UI.caption("");
        Fields.NumberField power = new Fields.NumberField("Power", () -> draft.spec.tool.laserPower * 100.0, v -> {
            // A percent clamped to 0..100 and stored as a fraction. For example, typing 55 stores
            // 0.55.
            draft.spec.tool.laserPower = Math.min(100, Math.max(0, v)) / 100.0;
            refreshDerived();
        }, 1, "%", 14.0);
        rows.add(new VBox(3, power, powerCaption));
        Fields.FeedField speed = new Fields.FeedField("Speed", () -> draft.spec.tool.feedRate, v -> {
            draft.spec.tool.feedRate = v;
            refreshDerived();
        }, u);
        rows.add(new VBox(3, speed, speedCaption));
        rows.addAll(laserPassesRows());
        rows.add(laserSpeedCards());
        LaserModuleOutput.Card moduleCard = LaserModuleModel.card(model, draft.spec);
        if (moduleCard != null) {
            rows.add(new AdviceCard(AdviceCard.Tone.tip, moduleCard.headline(), moduleCard.message(), "info.circle",
                    null, null));
        }
        for (ParameterDescriptor d : laserRows) {
            if (d.key().equals(LaserParameters.airAssist.key())) {
                rows.add(ParameterForm.row(d, draft.spec.parameters, u, this::parameterChanged));
            }
        }
        if (parameterKeys().contains(LaserParameters.powerMode.key())) {
            ComboBox<LaserParameters.PowerMode> mode = new ComboBox<>(FXCollections.observableArrayList(DisplayOrder.sorted(
                    List.of(LaserParameters.PowerMode.values()), m -> LaserSettingsPanel.powerModeLabel(m, laser))));
            Callback<ListView<LaserParameters.PowerMode>, ListCell<LaserParameters.PowerMode>> cells = lv -> new ListCell<>() {
                @Override protected void updateItem(LaserParameters.PowerMode m, boolean empty) {
                    super.updateItem(m, empty);
                    setText(!empty && m != null ? LaserSettingsPanel.powerModeLabel(m, laser) : null);
                }
            };
            mode.setCellFactory(cells);
            mode.setButtonCell(cells.call(null));
            mode.setValue(LaserParameters.PowerMode.of(draft.spec.parameters.string(LaserParameters.powerMode)));
            mode.setAccessibleText(LaserParameters.powerMode.label());
            // Stored as the enum constant's name; a null value from the box is ignored.
            mode.valueProperty().addListener((o, a, b) -> {
                if (b == null) return;
                draft.spec.parameters.set(LaserParameters.powerMode.key(), b.name());
                parameterChanged();
            });
            rows.add(new VBox(3,
                    ParameterForm.withInfo(UI.groupRow(LaserParameters.powerMode.label(), mode),
                            LaserParameters.powerMode.detail()),
                    UI.caption(LaserParameters.powerMode.help())));
        }
        Fields.LengthField beam = new Fields.LengthField("Beam width (kerf)", () -> draft.spec.tool.diameter, v -> {
            // The beam width is kept in the tool's diameter field.
            draft.spec.tool.diameter = v;
            refreshDerived();
        }, u);
        rows.add(new VBox(3, beam,
                UI.caption("Width of the burned line (kerf). Inside and outside laser cuts are offset by half of it.")));
        for (ParameterDescriptor d : laserRows) {
            if (d.key().equals(LaserParameters.zStep.key())) {
                rows.add(LaserFormRows.loweringRow(d, draft.spec.parameters, u, this::parameterChanged));
            }
        }
        for (ParameterDescriptor d : laserRows) {
            if (!d.key().equals(LaserParameters.followSurface.key())
                    && !d.key().equals(LaserParameters.focusOffset.key())) continue;
            rows.add(ParameterForm.row(d, draft.spec.parameters, u, this::parameterChanged));
        }
        for (ParameterDescriptor d : laserRows) {
            if (!placed.contains(d.key())) {
                rows.add(ParameterForm.row(d, draft.spec.parameters, u, this::parameterChanged));
            }
        }
        Label time = new Label("", Icons.node("clock", 12));
        time.getStyleClass().add("secondary");
        time.setGraphicTextGap(6);
        time.setWrapText(true);
        // A laser image shows its time in the picture pane instead.
        if (!draft.spec.kind.equals(LaserImageStrategy.kindID)) rows.add(time);
        rows.addAll(laserTestRows());
        // Registered with laserUpdaters so refreshDerived updates the captions and time without a
        // rebuild.
        laserUpdaters.add(() -> {
            LaserMachine l = captionLaser();
            powerCaption.setText(LaserSettingsPanel.powerCaption(draft.spec.tool.laserPower, l));
            speedCaption.setText(LaserSettingsPanel.speedCaption(draft.spec.tool.feedRate));
            time.setText(laserTimeText());
            if (picturePane != null) picturePane.refreshCaption();
        });
        VBox out = new VBox(14, ToolEditor.section("Laser", rows.toArray(new Node[0])));
        // Sends rows owned by LaserFormRows to their own sections below, except the Adjust ones
        // the picture section draws.
        List<ParameterDescriptor> own = new ArrayList<>();
        for (ParameterDescriptor d : visible) {
            if (LaserFormRows.owns(d, draft.spec) && !"Adjust".equals(d.section())) own.add(d);
        }
        out.getChildren().addAll(laserToolpathSections(own, laserSideRows()));
        return out;
    }

    /** The side picker, placed in the "Cut style" section when the strategy has one. */
    private Map<String, List<Node>> laserSideRows() {
        // Without the side feature, no leading rows. Otherwise the side picker leads "Cut style"
        // when the strategy has that section, or a new "Side" section.
        if (!features.contains(SpecFeatures.side)) return Map.of();
        boolean ownsCutStyle = visibleParameters().stream().anyMatch(d -> "Cut style".equals(d.section()));
        return Map.of(ownsCutStyle ? "Cut style" : "Side", List.of(sideRow()));
    }

    /** The laser strategy's own sections, each led by its editor-made rows. */
    private List<Node> laserToolpathSections(List<ParameterDescriptor> descriptors, Map<String, List<Node>> leadingRows) {
        // Leading-row titles with no matching group become empty sections, added in sorted order
        // so the layout does not depend on the map's iteration order.
        List<Node> out = new ArrayList<>();
        List<ParameterForm.Section> sections = new ArrayList<>(LaserFormRows.grouped(descriptors));
        for (String title : new TreeSet<>(leadingRows.keySet())) {
            if (sections.stream().noneMatch(x -> title.equals(x.title()))) {
                sections.add(new ParameterForm.Section(title, new ArrayList<>()));
            }
        }
        for (ParameterForm.Section s : sections) {
            Set<String> keys = new HashSet<>();
            for (ParameterDescriptor d : s.items()) keys.add(d.key());
            List<Node> rows = new ArrayList<>(s.title() != null ? leadingRows.getOrDefault(s.title(), List.of())
                    : List.of());
            for (ParameterDescriptor d : s.items()) {
                LaserSwitch sw = LaserParameters.laserSwitchStartingAt(d.key());
                if (sw != null) {
                    // A switch's rows are drawn together. Its first callback always rebuilds; its
                    // second rebuilds only when the switch ends up off.
                    rows.addAll(LaserFormRows.switchRows(sw, keys, draft.spec, units(), laserSwitchMemory, () -> {
                        parameterChanged();
                        Platform.runLater(this::rebuild);
                    }, () -> {
                        parameterChanged();
                        if (!sw.isOn(draft.spec.parameters)) Platform.runLater(this::rebuild);
                    }));
                    continue;
                }
                // Rows a switch shows are drawn by that switch.
                if (LaserParameters.laserSwitchShowing(d.key()) == null) {
                    rows.add(ParameterForm.row(d, draft.spec.parameters, units(), this::parameterChanged));
                }
            }
            out.add(ToolEditor.section(s.title(), rows.toArray(new Node[0])));
        }
        return out;
    }

    /** The laser's top-speed and overscan advice. */
    private Node laserSpeedCards() {
        // The key joins both messages, so the cards are rebuilt only when either message changes.
        VBox box = new VBox(10);
        String[] shownKey = {null};
        Runnable update = () -> {
            LaserMachine laser = model.selectedLaser();
            Units u = units();
            List<Node> cards = new ArrayList<>();
            StringBuilder key = new StringBuilder();
            if (laser != null) {
                Double top = LaserSpeedCheck.topSpeedExceeded(draft.spec, laser);
                if (top != null) {
                    String message = LaserSpeedCheck.tooFastMessage(laser.name, top, u);
                    key.append(message);
                    double t = top;
                    double half = LaserSpeedCheck.recommended(t, u);
                    Button use = UI.button(LaserSpeedCheck.useTopSpeed(half, u), () -> {
                        LaserSpeedCheck.capSpeeds(draft.spec, half);
                        Platform.runLater(this::rebuild);
                    });
                    use.getStyleClass().add("small");
                    SpeedApplyRow typed = new SpeedApplyRow(half, u, "Apply", v -> {
                        LaserSpeedCheck.apply(draft.spec, v, u, t);
                        Platform.runLater(this::rebuild);
                    });
                    HBox row = new HBox(8, use, typed);
                    row.setAlignment(Pos.CENTER_LEFT);
                    cards.add(new AdviceCard(AdviceCard.Tone.warning, "Faster than your laser can go", message, null,
                            null, row));
                }
                LaserSpeedCheck.EdgeCheck edge = LaserSpeedCheck.edgeCheck(draft.spec, laser);
                if (edge != null) {
                    String message = LaserSpeedCheck.darkEdgesMessage(edge, u);
                    key.append('|').append(message);
                    Button set = null;
                    // The overscan button appears only when the suggestion is above the current
                    // overscan.
                    if (edge.suggested() > edge.overscan() + 1e-9) {
                        set = UI.button(LaserSpeedCheck.setOverscan(edge.suggested(), u), () -> {
                            draft.spec.parameters.set(LaserParameters.overscan.key(), edge.suggested());
                            Platform.runLater(this::rebuild);
                        });
                        set.getStyleClass().add("small");
                    }
                    cards.add(new AdviceCard(AdviceCard.Tone.tip, "Edges may burn darker", message, null, null, set));
                }
            }
            if (key.toString().equals(shownKey[0])) return;
            shownKey[0] = key.toString();
            box.getChildren().setAll(cards);
            box.setVisible(!cards.isEmpty());
            box.setManaged(!cards.isEmpty());
        };
        update.run();
        laserUpdaters.add(update);
        return box;
    }

    /** The material-test rows: pick the best test square, burn a new test, or remove it. */
    private List<Node> laserTestRows() {
        // The picker lists the test squares around this toolpath behind a null "Choose…" entry,
        // sorted by label.
        List<Node> rows = new ArrayList<>();
        List<ToolpathSpec> squares = LaserTestAround.squares(draft.spec.id, model.project().toolpaths);
        if (!squares.isEmpty()) {
            List<ToolpathSpec> items = new ArrayList<>();
            items.add(null);   // the "Choose…" entry
            items.addAll(DisplayOrder.sorted(squares, sq -> LaserTestAround.squareLabel(sq, units())));
            ComboBox<ToolpathSpec> best = new ComboBox<>(FXCollections.observableArrayList(items));
            Callback<ListView<ToolpathSpec>, ListCell<ToolpathSpec>> cells = lv -> new ListCell<>() {
                @Override protected void updateItem(ToolpathSpec sq, boolean empty) {
                    super.updateItem(sq, empty);
                    setText(empty ? null : sq == null ? "Choose…" : LaserTestAround.squareLabel(sq, units()));
                }
            };
            best.setCellFactory(cells);
            best.setButtonCell(cells.call(null));
            best.setAccessibleText("Best test square");
            ToolpathSpec current = null;
            // Preselects the square whose power and speed match the spec's, within small
            // tolerances; with no match, "Choose…" stays shown.
            for (ToolpathSpec sq : squares) {
                if (Math.abs(sq.tool.laserPower - draft.spec.tool.laserPower) < 1e-9
                        && Math.abs(sq.tool.feedRate - draft.spec.tool.feedRate) < 1e-6) {
                    current = sq;
                    break;
                }
            }
            best.setValue(current);
            best.valueProperty().addListener((o, a, b) -> {
                // Choosing "Choose…" changes nothing; a square copies its settings in and the
                // window rebuilds later.
                if (b == null) return;
                LaserTestAround.applyBest(b, draft.spec);
                Platform.runLater(this::rebuild);
            });
            Node row = ToolEditor.row("Best test square", best);
            Tooltip.install(best,
                    new Tooltip("Copies that square's power and speed into this toolpath. Passes with their own values keep them."));
            rows.add(row);
        }
        Button test = UI.button("Test around these settings…", () -> {
            LaserMachine laser = model.selectedLaser();
            MaterialTestSettings t = MaterialTestSettings.around(draft.spec,
                    laser == null ? null : Double.valueOf(laser.rapidRate));
            MaterialTestDialog.show(dialog.getDialogPane().getScene().getWindow(), model, t);
            // Rebuilds after the dialog so new test squares appear in the picker.
            rebuild();
        });
        test.getStyleClass().add("small");
        Tooltip.install(test,
                new Tooltip("Burn a grid of squares from 0.7× to 1.3× this power and speed, made with this toolpath's settings. Pick the best one here afterwards."));
        HBox buttons = new HBox(8, test);
        buttons.setAlignment(Pos.CENTER_LEFT);
        if (!squares.isEmpty()) {
            Button remove = UI.button("Remove the test", () -> {
                LaserJobs.removeMaterialTest(model, draft.spec.id);
                rebuild();
            });
            remove.getStyleClass().add("small");
            buttons.getChildren().add(remove);
        }
        rows.add(buttons);
        return rows;
    }

    /** The passes row, and the per-pass table when it is switched on. */
    private List<Node> laserPassesRows() {
        // Only descriptors still visible are drawn, and the per-pass table appears while its
        // switch is on.
        List<Node> out = new ArrayList<>();
        List<ParameterDescriptor> visible = visibleParameters();
        for (ParameterDescriptor d : visible) {
            if (d.key().equals(LaserParameters.passes.key())) {
                out.add(ParameterForm.row(d, draft.spec.parameters, units(), this::parameterChanged));
            }
        }
        for (ParameterDescriptor d : visible) {
            if (!d.key().equals(LaserParameters.passTable.key())) continue;
            out.add(ParameterForm.row(d, draft.spec.parameters, units(), this::parameterChanged));
            if (draft.spec.parameters.bool(LaserParameters.passTable)) {
                out.add(new LaserPassTable(draft.spec.parameters, draft.spec.tool.laserPower, draft.spec.tool.feedRate,
                        units(), this::parameterChanged).node());
            }
        }
        return out;
    }

    /** The preset picker, grouped by folder, with saving and editing presets. */
    private List<Node> laserPresetRows() {
        // The list is a bold, disabled header per folder, then that folder's presets by name, then
        // "Custom" last.
        List<Tool> library = model.toolLibrary.tools();
        PresetItem custom = new PresetItem(null, null);
        List<PresetItem> items = new ArrayList<>();
        for (LaserSettingsPanel.Group g : DisplayOrder.sorted(LaserSettingsPanel.groups(library,
                job().species), LaserSettingsPanel.Group::folder)) {
            items.add(new PresetItem(g.folder(), null));
            for (Tool t : DisplayOrder.sorted(g.tools(), x -> x.name)) {
                items.add(new PresetItem(null, t));
            }
        }
        items.add(custom);
        ComboBox<PresetItem> picker = new ComboBox<>(FXCollections.observableArrayList(items));
        picker.setVisibleRowCount(16);
        Callback<ListView<PresetItem>, ListCell<PresetItem>> cells = lv -> new ListCell<>() {
            @Override protected void updateItem(PresetItem item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so the disable flag and style are reset before each item.
                setDisable(false);
                setStyle(null);
                if (empty || item == null) {
                    setText(null);
                    return;
                }
                if (item.header()) {
                    setText(item.folder());
                    setDisable(true);
                    setStyle("-fx-font-weight: bold;");
                } else {
                    // Presets are indented under their folder in the list, not in the button.
                    setText(item.tool() == null ? "Custom" : (lv == null ? "" : "    ") + item.tool().name);
                }
            }
        };
        picker.setCellFactory(cells);
        picker.setButtonCell(cells.call(null));
        picker.setAccessibleText("Preset");
        // Selects the preset matching the current tool, or "Custom". showingPreset is set around
        // setValue, so the listener ignores this change.
        Runnable show = () -> {
            Tool match = LaserSettingsPanel.matching(draft.spec.tool, library);
            PresetItem want = custom;
            if (match != null) {
                for (PresetItem i : items) {
                    if (i.tool() != null && i.tool().id.equals(match.id)) {
                        want = i;
                        break;
                    }
                }
            }
            if (picker.getValue() != want) {
                showingPreset = true;
                picker.setValue(want);
                showingPreset = false;
            }
        };
        show.run();
        laserUpdaters.add(show);
        picker.valueProperty().addListener((o, a, b) -> {
            if (showingPreset || b == null) return;
            if (b.tool() == null) {
                // "Custom" is not a choice: the picker goes back to what the settings match.
                Platform.runLater(show);
                return;
            }
            // Stores a copy of the preset, so later edits stay on this toolpath, and rebuilds
            // after the event.
            draft.spec.tool = b.tool().copy();
            Platform.runLater(this::rebuild);
        });
        List<Node> rows = new ArrayList<>(List.of(ToolEditor.row("Preset", picker)));
        if (savingPreset) {
            TextArea name = UI.wrappingField(presetName, v -> presetName = v);
            name.setPromptText(draft.spec.tool.name);
            TextArea material = UI.wrappingField(presetMaterial, v -> presetMaterial = v);
            material.setPromptText("e.g. Walnut 6 mm");
            Button save = UI.button("Save", () -> {
                // The library saves the preset and the returned tool's copy becomes the spec's
                // tool, so the picker matches the new preset.
                draft.spec.tool = model.toolLibrary.saveLaserPreset(draft.spec.tool, presetName, presetMaterial).copy();
                presetSaved = true;
                savingPreset = false;
                rebuild();
            });
            Button cancel = UI.button("Cancel", () -> {
                savingPreset = false;
                rebuild();
            });
            save.getStyleClass().add("small");
            cancel.getStyleClass().add("small");
            HBox buttons = new HBox(8, save, cancel);
            buttons.setAlignment(Pos.CENTER_LEFT);
            rows.addAll(List.of(ToolEditor.row("Name", name), ToolEditor.row("Material", material), buttons));
        } else {
            Button open = UI.button("Save as preset…", () -> {
                savingPreset = true;
                presetSaved = false;
                rebuild();
            });
            open.getStyleClass().add("small");
            Button editPresets = UI.button("Edit presets…", () -> {
                Tool current = LaserSettingsPanel.matching(draft.spec.tool, model.toolLibrary.tools());
                LaserMaterialSettingsDialog.show(dialog.getDialogPane().getScene().getWindow(), model.toolLibrary,
                        model.units(), model.project().job.species, current != null ? current.id : null);
                rebuild();
            });
            editPresets.getStyleClass().add("small");
            UI.help(editPresets,
                    "Change, add or delete the laser's material settings (power, speed and beam width by material)");
            HBox row = new HBox(12, open, editPresets);
            row.setAlignment(Pos.CENTER_LEFT);
            if (presetSaved) row.getChildren().add(UI.caption(LaserSettingsPanel.saved(presetMaterial)));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Shows a prompt until a result for these exact settings exists.
     */
    private String laserTimeText() {
        Double seconds = laserCalculatedSeconds();
        return seconds == null ? "Calculate to see the time" : LaserSettingsPanel.time(seconds);
    }

    /** The job time of the saved toolpath's result, or null when there is none for these settings. */
    private Double laserCalculatedSeconds() {
        // Gives a time only when the saved toolpath has a result and the draft's inputs match it,
        // so an edited draft shows the prompt instead.
        ToolpathSpec saved = model.toolpath(draft.spec.id);
        ToolpathResult r = saved == null ? null : model.results.get(saved.id);
        if (saved != null && r != null && model.sameInputs(saved, draft.spec)) {
            LaserMachine laser = captionLaser();
            PostProcessor post = PostProcessor.streamedLaser(laser).with(ExportPlanner.writesArcs(model));
            return JobTimes.gcodeSeconds(model, job(), List.of(new PostProcessor.Entry(saved, r)), post, null, null,
                    laser.rapidRate);
        }
        return null;
    }

    // MARK: - Vectors

    private Node vectorsSection() {
        // Counts the spec's vectors; the button swaps them for the current selection.
        int n = draft.spec.pathIDs.size();
        Label count = new Label(n + " vector" + (n == 1 ? "" : "s"));
        count.getStyleClass().add("secondary");
        Button use = UI.button("Use current selection (" + model.selection().size() + ")", () -> {
            // In the project's path order.
            List<UUID> ids = new ArrayList<>();
            for (VectorPath p : model.project().paths) {
                if (model.selection().contains(p.id)) ids.add(p.id);
            }
            draft.spec.pathIDs = ids;
            rebuild();
        });
        // Disabled with an empty selection, so a click cannot empty the toolpath's vectors.
        use.setDisable(model.selection().isEmpty());
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox row = new HBox(12, count, gap, use);
        row.setAlignment(Pos.CENTER_LEFT);
        return ToolEditor.section("Vectors", row);
    }

    // MARK: - Helpers

    private Set<String> parameterKeys() {
        // Every key the strategy declares, including owned and hidden ones, unlike
        // visibleParameters.
        Set<String> keys = new HashSet<>();
        if (strategy != null) {
            for (ParameterDescriptor d : strategy.parameters()) keys.add(d.key());
        }
        return keys;
    }

    /** The library's copy of this toolpath's bit, or null when it is only in the project. */
    private Tool libraryTool() {
        // Matched by id against the live library; null for a bit that only the project carries.
        for (Tool t : model.toolLibrary.tools()) {
            if (t.id.equals(draft.spec.tool.id)) return t;
        }
        return null;
    }

    /**
     * Checks and resets through ToolpathDefaults against the library bit and job; the recommended
     * text goes into the reset button's tooltip.
     */
    private Node resettable(Node row, ToolpathDefaults.Setting setting, String recommended) {
        return resettable(row, () -> ToolpathDefaults.isChanged(setting, draft.spec, libraryTool(), job()),
                () -> ToolpathDefaults.reset(setting, draft.spec, libraryTool(), job()), recommended);
    }

    /** [row] with a reset button shown only while the value differs from the recommended one. */
    private Node resettable(Node row, BooleanSupplier changed, Runnable reset, String recommended) {
        // The reset rebuilds the form, since the field shows its value only when built.
        Button resetButton = UI.iconButton("arrow.uturn.backward", "Reset to recommended: " + recommended, () -> {
            reset.run();
            rebuild();
        });
        resetButton.getStyleClass().add("borderless");
        HBox.setHgrow(row, Priority.ALWAYS);
        if (row instanceof Region r) r.setMaxWidth(Double.MAX_VALUE);
        HBox h = new HBox(6, row, resetButton);
        h.setAlignment(Pos.CENTER_LEFT);
        // Refreshed on each refreshDerived, so the button appears as soon as the value moves off
        // its recommended value.
        resetUpdaters.add(() -> {
            boolean on = changed.getAsBoolean();
            resetButton.setVisible(on);
            resetButton.setManaged(on);
        });
        return h;
    }

    /** The deepest-bite rows of the Depth section, for this bit and the end mill. */
    private List<Node> biteRows() {
        Units u = units();
        List<Node> rows = new ArrayList<>();
        biteField = new Fields.LengthField("Deepest bite per pass", () -> draft.spec.tool.stepdown, v -> {
            draft.spec.tool.stepdown = v;
            refreshDerived();
        }, u);
        biteCaptionLabel = UI.caption("The most this bit takes in one pass. Cut depth always wins: the cut is split into equal passes no deeper than this.");
        biteCaptionLabel.setMaxWidth(Double.MAX_VALUE);
        // With no library copy, the tooltip's recommended text is empty.
        Tool lib = libraryTool();
        Node bite = resettable(biteField, ToolpathDefaults.Setting.stepdown,
                lib != null ? u.format(lib.stepdown) + " " + u.abbreviation() : "");
        rows.add(new VBox(3, bite, biteCaptionLabel));
        if (endMillOn()) {
            Tool t = draft.clearanceTool;
            endMillBiteField = new Fields.LengthField("End mill: deepest bite per pass", () -> t.stepdown, v -> {
                t.stepdown = Math.max(0.05, v);
                refreshDerived();
            }, u);
            endMillBiteCaptionLabel = UI.caption("");
            endMillBiteCaptionLabel.setMaxWidth(Double.MAX_VALUE);
            // The library end mill is looked up once per build; with none, the reset is never
            // shown and does nothing. The 1e-9 slack ignores rounding.
            Tool libMill = libraryEndMill();
            Node mill = resettable(endMillBiteField,
                    () -> libMill != null && Math.abs(t.stepdown - libMill.stepdown) > 1e-9, () -> {
                        if (libMill != null) t.stepdown = libMill.stepdown;
                    }, libMill != null ? u.format(libMill.stepdown) + " " + u.abbreviation() : "");
            rows.add(new VBox(3, mill, endMillBiteCaptionLabel));
        }
        return rows;
    }

    /** A set pass count overrides the bite: the bite fields are disabled and their captions say why. */
    private void refreshBiteCaptions() {
        // Does nothing unless the bite rows exist. A count only applies when the strategy has the
        // pass-count parameter.
        if (biteField == null) return;
        Units u = units();
        int count = parameterKeys().contains(ToolpathGenerator.passCountParameter.key())
                ? ToolpathGenerator.passCount(draft.spec) : 0;
        boolean set = count > 0;
        String text = "The most this bit takes in one pass. Cut depth always wins: the cut is split into equal passes no deeper than this.";
        if (set) {
            // With drawn depths, the caption names the depths actually cut; otherwise it uses only
            // the count.
            List<Double> depths = drawnPasses(draft.spec, passDepths);
            text = depths != null ? PassSummary.notUsedCaption(ToolpathDefaults.passStart(draft.spec), depths, u)
                    : PassSummary.notUsedCaption(count);
        }
        biteField.setDisable(set);
        if (!text.equals(biteCaptionLabel.getText())) biteCaptionLabel.setText(text);
        if (endMillBiteField != null && draft.clearanceTool != null) {
            // The end mill's bite is overridden only when its clearance follows the set pass
            // count.
            boolean millSet = set && AreaClearanceStrategy.followsPassCount(draft.spec);
            String millText = millSet
                    ? PassSummary.notUsedCaption(AreaClearanceStrategy.passStart(draft.spec),
                    AreaClearanceStrategy.passDepths(draft.spec, draft.clearanceTool), u) : "";
            endMillBiteField.setDisable(millSet);
            endMillBiteCaptionLabel.setText(millText);
            endMillBiteCaptionLabel.setVisible(millSet);
            endMillBiteCaptionLabel.setManaged(millSet);
        }
    }

    /** The pass-count choice (Auto or a set number) and the pass summary. */
    private List<Node> passCountRows() {
        // Switching to Set seeds the count with the passes last counted, at least 2. For example,
        // Auto counted 3 gives 3, and no count gives 2. Auto stores 0.
        String key = ToolpathGenerator.passCountParameter.key();
        int count = ToolpathGenerator.passCount(draft.spec);
        HBox seg = autoSetRow(ToolpathGenerator.passCountParameter.label(), "Auto", "Set", count > 0, set -> {
            draft.spec.parameters.set(key,
                    set ? Math.max(2, passDepths != null ? passDepths.size() : 2) : 0);
            rebuild();
        });
        List<Node> rows = new ArrayList<>();
        rows.add(resettable(ParameterForm.withInfo(seg, ToolpathGenerator.passCountParameter.detail()),
                ToolpathDefaults.Setting.passCount, "Auto"));
        if (count > 0) {
            // The spinner runs from 1 to 100 and updates the summary in place; only the Auto/Set
            // switch rebuilds.
            Spinner<Integer> n = new Spinner<>(1, 100, count);
            n.setEditable(true);
            n.setPrefWidth(90);
            n.valueProperty().addListener((o, a, b) -> {
                if (b != null) {
                    draft.spec.parameters.set(key, b.intValue());
                    refreshDerived();
                }
            });
            rows.add(UI.groupRow("Passes", n));
        }
        VBox summary = new VBox(3);
        // The end mill's own pass line exists only when its bite is in the Depth section too.
        if (endMillOn() && biteInDepth(strategy, draft.spec)) {
            endMillPassesLabel = summaryLabel("");
            summary.getChildren().add(endMillPassesLabel);
        }
        passesLabel = summaryLabel("Counting passes…");
        tooDeepLabel = warningLabel();
        summary.getChildren().addAll(passesLabel, tooDeepLabel);
        if (endMillPassesLabel != null) {
            endMillTooDeepLabel = warningLabel();
            summary.getChildren().add(endMillTooDeepLabel);
        }
        rows.add(summary);
        // An empty key makes the next countPasses start a fresh count, which fills the new labels.
        passKey = "";   // the new label needs the count again
        return rows;
    }

    static Label summaryLabel(String text) {
        Label l = new Label(text);
        l.setWrapText(true);
        l.setMaxWidth(Double.MAX_VALUE);
        l.getStyleClass().add("pass-summary");
        return l;
    }

    private static Label warningLabel() {
        Label l = UI.caption("");
        l.getStyleClass().add("warning-text");
        l.setMaxWidth(Double.MAX_VALUE);
        l.setVisible(false);
        l.setManaged(false);
        return l;
    }

    /** Shows [text] on [l], or hides it when there is none. */
    private static void show(Label l, String text) {
        boolean on = text != null && !text.isEmpty();
        l.setText(on ? text : "");
        l.setVisible(on);
        l.setManaged(on);
    }

    /** Counts the real pass depths on a background thread when their inputs change. */
    private void countPasses() {
        // The key holds every input that changes the pass depths. With the same key and known
        // depths, it only redraws.
        ToolpathSpec spec = draft.spec.copy();
        String key = String.valueOf(spec.pathIDs) + "|" + spec.startDepth + "|" + spec.cutDepth + "|"
                + spec.tool.stepdown + "|" + spec.tool.diameter + "|" + spec.tool.angle + "|"
                + ToolpathGenerator.passCount(spec);
        if (key.equals(passKey) && passDepths != null) {
            showPasses();
            return;
        }
        passKey = key;
        int request = ++passRequest;
        Project project = model.project();
        // The summary shows "Counting passes…" while the thread runs on a copy of the spec.
        passesLabel.setText("Counting passes…");
        Thread t = new Thread(() -> {
            List<Double> depths = ToolpathDefaults.passDepths(spec, project);
            Platform.runLater(() -> {
                if (request != passRequest) return;   // a newer count superseded this one
                passDepths = depths;
                showPasses();
            });
        }, "pass-count");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Also refreshes the bite captions and diagram, which read the new depths.
     */
    private void showPasses() {
        if (passesLabel == null) return;
        refreshBiteCaptions();
        refreshCut();
        Units u = units();
        Tool mill = endMillPassesLabel != null ? draft.clearanceTool : null;
        if (passDepths == null) {
            // With no counted depths, the prompt is shown and both warnings are hidden.
            passesLabel.setText("Select closed vectors to count the passes.");
            if (endMillPassesLabel != null) endMillPassesLabel.setText("");
            show(tooDeepLabel, null);
            if (endMillTooDeepLabel != null) show(endMillTooDeepLabel, null);
            return;
        }
        List<String> lines = passLines(draft.spec, passDepths, mill, u);
        // The last line is this bit's, as passLines guarantees; a first line, when present, is the
        // end mill's.
        passesLabel.setText(lines.get(lines.size() - 1));
        if (endMillPassesLabel != null) {
            String theirs = lines.size() > 1 ? lines.get(0) : "";
            endMillPassesLabel.setText(theirs);
            endMillPassesLabel.setVisible(!theirs.isEmpty());
            endMillPassesLabel.setManaged(!theirs.isEmpty());
        }
        show(tooDeepLabel, passesTooDeep(draft.spec, passDepths) ? tooDeepWarning(draft.spec.tool.stepdown, u) : null);
        if (endMillTooDeepLabel != null && mill != null) {
            show(endMillTooDeepLabel, endMillTooDeep(draft.spec, mill) ? endMillTooDeepWarning(mill.stepdown, u) : null);
        }
    }

    /** The V-carve's spacing for clearing floors before the last pass: Auto or a set value. */
    private List<Node> vCarveStepoverRows() {
        Units u = units();
        ParameterDescriptor d = VCarveStrategy.clearStepover;
        String key = d.key();
        double value = draft.spec.parameters.doubleValue(d);
        // For example, a last-pass stepover of 0.15, stepdown 2 and vTan 0.5 give 1.0, the larger
        // of 0.15 and 2 × 0.5.
        double auto = Math.max(draft.spec.vStepover, draft.spec.tool.stepdown * draft.spec.tool.vTan());
        List<Node> rows = new ArrayList<>();
        rows.add(resettable(autoSetRow(d.label(), "Auto", "Set", value > 0, set -> {
            draft.spec.parameters.set(key, set ? auto : 0.0);
            rebuild();
        }), ToolpathDefaults.Setting.clearStepover, "Auto"));
        if (value > 0) {
            rows.add(new Fields.LengthField("Spacing", () -> draft.spec.parameters.doubleValue(d), x -> {
                // A typed spacing below 0.02 is raised to 0.02.
                draft.spec.parameters.set(key, Math.max(0.02, x));
                refreshDerived();
            }, u));
            rows.add(caption(d.help(), d.detail()));
        } else {
            rows.add(caption("The floors before the last pass are cleared " + u.format(auto) + " " + u.abbreviation()
                    + " apart.", d.detail()));
        }
        return rows;
    }

    private List<Node> vStepoverRows() {
        Units u = units();
        List<Node> rows = new ArrayList<>();
        // The floor-clearing rows come first, only for strategies that declare that parameter.
        if (parameterKeys().contains(VCarveStrategy.clearStepover.key())) rows.addAll(vCarveStepoverRows());
        rows.add(resettable(new Fields.LengthField("Last pass stepover", () -> draft.spec.vStepover, x -> {
            draft.spec.vStepover = x;
            refreshDerived();
        }, u), ToolpathDefaults.Setting.finalStepover, u.format(0.15) + " " + u.abbreviation()));
        rows.add(caption("Spacing on the last pass, which leaves the floor you see. Smaller is smoother.",
                "The bit follows the center line of each shape. Areas too wide to reach at the flat depth get a flat floor, cleared on the last pass with passes this far apart. Smaller is smoother but slower."));
        return rows;
    }

    /** Pocket's last pass as a switch plus a percent field. */
    private List<Node> pocketLastPassRows() {
        ParameterDescriptor d = PocketStrategy.finalStepover;
        String key = d.key();
        double last = draft.spec.parameters.doubleValue(d);
        List<Node> rows = new ArrayList<>();
        rows.add(resettable(UI.switchRow(d.label(), last > 0, on -> {
            // Switching on sets half the bit's stepover, at least 0.05. For example, 0.4 gives 0.2
            // and 0.08 gives 0.05. Off stores 0.
            draft.spec.parameters.set(key, on ? Math.max(0.05, draft.spec.tool.stepover / 2.0) : 0.0);
            rebuild();
        }), ToolpathDefaults.Setting.finalStepover, "Off"));
        if (last > 0) {
            rows.add(percentField("Last pass", () -> draft.spec.parameters.doubleValue(d), x -> {
                // Held between 0.01 and 0.95 of the bit's diameter.
                draft.spec.parameters.set(key, Math.min(Math.max(x, 0.01), 0.95));
                refreshDerived();
            }));
        }
        rows.add(caption(d.help(), d.detail()));
        return rows;
    }

    /** The drilling rows: a peck switch, then the peck depth. */
    private List<Node> peckRows() {
        List<Node> rows = new ArrayList<>();
        rows.add(UI.switchRow("Peck drilling", draft.spec.peckDepth > 0, on -> {
            if (on) {
                // Switching on restores the remembered depth, or the bit's stepdown floored at
                // 0.1.
                draft.spec.peckDepth = lastSet.getOrDefault("peckDepth", Math.max(0.1, draft.spec.tool.stepdown));
            } else {
                // Remember the depth so switching back on restores it.
                if (draft.spec.peckDepth > 0) lastSet.put("peckDepth", draft.spec.peckDepth);
                draft.spec.peckDepth = 0;
            }
            rebuild();
        }));
        if (draft.spec.peckDepth > 0) {
            // Stays shown only while pecking is on; typing 0 keeps the row until the next rebuild.
            rows.add(new Fields.LengthField("Peck depth", () -> draft.spec.peckDepth, x -> {
                draft.spec.peckDepth = Math.max(0, x);
                refreshDerived();
            }, units()));
        }
        rows.add(caption("Drills once at the center of each selected closed vector.",
                "Peck drilling lifts the bit out after each peck depth to clear the chips. Off drills each hole in one go."));
        return rows;
    }

    /** The value a zero background depth stands for: the deepest base of the carved models. */
    private Double zeroValue(ParameterDescriptor d) {
        // Only the background-depth parameter has a meaning for zero. It is the deepest base among
        // the carved models, or null when none has a base.
        if (!d.key().equals(Relief3DRoughingStrategy.backgroundDepth.key())) return null;
        double base = 0;
        for (UUID id : draft.spec.pathIDs) {
            PlacedModel m = model.project().model(id);
            if (m != null) base = Math.max(base, m.baseDepth());
        }
        return base > 0 ? base : null;
    }

    /** A caption line, with an info button carrying [detail] when there is one. */
    static Node caption(String text, String detail) {
        // Without detail the label fills the width; with detail it can shrink so the info button
        // stays in view.
        Label l = UI.caption(text);
        if (detail == null) {
            l.setMaxWidth(Double.MAX_VALUE);
            return l;
        }
        l.setTooltip(ParameterForm.infoTooltip(detail));
        l.setMinWidth(0);
        HBox h = new HBox(4, l, ParameterForm.infoButton(detail));
        h.setAlignment(Pos.CENTER_LEFT);
        return h;
    }

    private static HBox autoSetRow(String title, String first, String second, boolean secondOn,
            Consumer<Boolean> changed) {
        // A two-way segmented choice; the callback gets true when the second option is picked.
        return UI.groupRow(title, ParameterForm.segmented(first, second, secondOn, changed));
    }

    /** A percent field over a fraction. */
    private static Node percentField(String title, DoubleSupplier get, DoubleConsumer set) {
        // Shows a fraction as a percent. For example, 0.25 reads as 25 and typing 40 stores 0.4.
        return new Fields.NumberField(title, () -> get.getAsDouble() * 100.0, x -> set.accept(x / 100.0), 1, "%", 8.0);
    }

    /** [group] with [caption] under it. */
    private static VBox noted(Node group, Node caption) {
        // The caption's side padding lines it up with the group's content.
        if (caption instanceof Region r) r.setPadding(new Insets(0, 14, 0, 14));
        return new VBox(6, group, caption);
    }

    private void confirmDelete() {
        // The saved copy if there is one, else the draft.
        ToolpathSpec spec = model.toolpath(draft.spec.id);
        ToolpathSpec target = spec != null ? spec : draft.spec;
        // The clearance companion is deleted with its toolpath; the confirmation says so.
        ToolpathSpec clearance = AreaClearanceStrategy.companion(target.id, model.project());
        String message = clearance != null
                ? "Its clearance toolpath \"" + clearance.name + "\" is deleted too. You can undo this."
                : "You can undo this.";
        model.dialogs.confirm("Delete \"" + target.name + "\"?", message, List.of(
                new Dialogs.Button("Delete", Dialogs.Button.Role.destructive, () -> {
                    model.deleteToolpath(target.id);
                    // Setting CANCEL before closing keeps show from committing a draft whose
                    // toolpath was just deleted.
                    dialog.setResult(ButtonType.CANCEL);   // the toolpath is already gone
                    dialog.close();
                }),
                new Dialogs.Button("Cancel", Dialogs.Button.Role.cancel)));
    }

    /** The editor window's height, kept inside the owner's screen. */
    static final class EditorSize {

        private EditorSize() {}

        static final double minHeight = 560;

        static final double maxHeight = 940;

        static final double windowMargin = 100;

        static final double screenMargin = 40;

        static final double chrome = 90;

        /** The height the window asks for, kept inside its screen, never below 400. */
        static double height(double window, double screen) {
            // For example, a 1000 window gives 900, within 560 to 940. A 760 screen height then
            // caps it at 720, and a 420 screen gives 380, raised to the 400 floor.
            double wanted = Math.min(Math.max(window - windowMargin, minHeight), maxHeight);
            return Math.max(Math.min(wanted, screen - screenMargin), 400);
        }

        /** The height for [owner]'s window and screen; defaults stand in when there is no owner. */
        static double height(Window owner) {
            // With no owner or a zero height, a 720 window stands in; with no screen, 900.
            double window = owner != null && owner.getHeight() > 0 ? owner.getHeight() : 720;
            Screen screen = Screen.getPrimary();
            if (owner != null) {
                // The dialog opens over its owner, so the owner's screen is the one that matters.
                ObservableList<Screen> screens = Screen.getScreensForRectangle(
                        owner.getX(), owner.getY(), Math.max(1, owner.getWidth()), Math.max(1, owner.getHeight()));
                if (!screens.isEmpty()) screen = screens.get(0);
            }
            return height(window, screen != null ? screen.getVisualBounds().getHeight() : 900);
        }

    }

    /** One preset picker entry: a folder header, a preset, or "Custom" when both are null. */
    private record PresetItem(String folder, Tool tool) {
        /**
         * A header has a folder and no tool; a preset has a tool; "Custom" has neither.
         */
        boolean header() { return folder != null; }
    }

    /**
     * Shows each direction's label in the list and the closed box, and blank for empty cells.
     */
    private static final class DirectionCell extends ListCell<CutDirection> {
        @Override protected void updateItem(CutDirection item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty || item == null ? null : item.label());
        }
    }
}
