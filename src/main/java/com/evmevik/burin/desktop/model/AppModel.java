/*
 * Central desktop model that holds the open Project and all view, dialog, machine and account
 * state, and routes most edits through a copy-on-write path. In mutate, the change runs on a copy.
 * New vectors then go to the active layer, arrays are regenerated and clearance companions are
 * synced, and the result is kept only if it differs from the old project. invalidateStaleResults
 * compares the before and after projects and drops results whose inputs changed. It then schedules
 * a debounced auto recalculation on GenerationScheduler, and publish rejects any outcome computed
 * from a project state that no longer matches. Read-only mode blocks edits unless they run inside
 * unlocked, and in-place edits are reverted against a remembered snapshot. changed() is the single
 * notification point: it trims the selection, refreshes cached array copy IDs and runs every
 * listener.
 */
package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.ChangeEntry;
import com.evmevik.burin.core.ClearedFloor;
import com.evmevik.burin.core.FloatingPanelPlacement;
import com.evmevik.burin.core.LaserDepthOptions;
import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.LayerDepth;
import com.evmevik.burin.core.LayerLaserSettings;
import com.evmevik.burin.core.LayerToolpathsReport;
import com.evmevik.burin.core.PanelMargins;
import com.evmevik.burin.core.PlacedImage;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.RunSheet;
import com.evmevik.burin.core.RunSheetStep;
import com.evmevik.burin.core.SVGImporter;
import com.evmevik.burin.core.TextBlock;
import com.evmevik.burin.core.TextFieldValues;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolChangeSettings;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.TraceResult;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorClipboard;
import com.evmevik.burin.core.VectorOptimizer;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.licensing.AccountDeletionText;
import com.evmevik.burin.core.barcodes.BarcodeSettings;
import com.evmevik.burin.core.bits.BitAdvisor;
import com.evmevik.burin.core.bits.MakivoLinks;
import com.evmevik.burin.core.catalog.CatalogEntry;
import com.evmevik.burin.core.catalog.CloudSession;
import com.evmevik.burin.core.catalog.LibraryDesign;
import com.evmevik.burin.core.cloudfiles.CloudFile;
import com.evmevik.burin.core.cloudfiles.CloudFileKind;
import com.evmevik.burin.core.cloudfiles.CloudFiles;
import com.evmevik.burin.core.cloudfiles.CloudFilesNotice;
import com.evmevik.burin.core.cloudfiles.RecentDesign;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.export.CutList;
import com.evmevik.burin.core.extensions.ImportNote;
import com.evmevik.burin.core.extensions.ImportedVectors;
import com.evmevik.burin.core.extensions.ImporterRegistry;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.extensions.ToolpathRegistry;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.extensions.VectorImporter;
import com.evmevik.burin.core.laser.LaserFocus;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.JobResumeStore;
import com.evmevik.burin.core.machine.MachineConnection;
import com.evmevik.burin.core.machine.RouterMachine;
import com.evmevik.burin.core.prefs.SyncedPrefsStore;
import com.evmevik.burin.core.relief.DepthMapImage;
import com.evmevik.burin.core.relief.DetailCandidate;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.core.relief.ModelFormat;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.relief.Relief3DDetailStrategy;
import com.evmevik.burin.core.relief.Relief3DFinishingStrategy;
import com.evmevik.burin.core.relief.Relief3DRoughingStrategy;
import com.evmevik.burin.core.relief.ReliefDetail;
import com.evmevik.burin.core.relief.ReliefStock;
import com.evmevik.burin.core.relief.ReliefTrace;
import com.evmevik.burin.core.relief.SurfaceDetail;
import com.evmevik.burin.core.step.STEPDesignExporter;
import com.evmevik.burin.core.step.STEPMeshConverter;
import com.evmevik.burin.core.step.STEPOutlines;
import com.evmevik.burin.core.toolpaths.AreaClearanceStrategy;
import com.evmevik.burin.core.toolpaths.ImportedMoves;
import com.evmevik.burin.core.toolpaths.ImportedMovesStrategy;
import com.evmevik.burin.core.toolpaths.LaserEngraveStrategy;
import com.evmevik.burin.core.toolpaths.VCarveInlayStrategy;
import com.evmevik.burin.core.toolsync.ToolSyncFiles;
import com.evmevik.burin.desktop.CompiledPlugins;
import com.evmevik.burin.desktop.assistant.AssistantArtwork;
import com.evmevik.burin.desktop.assistant.ReliefGeneration;
import com.evmevik.burin.desktop.library.LibraryPlacement;
import com.evmevik.burin.desktop.library.LibrarySettings;
import com.evmevik.burin.desktop.platform.AppPaths;
import com.evmevik.burin.desktop.platform.Preferences;
import com.evmevik.burin.desktop.tools.TextTool;
import com.evmevik.burin.kit.BuiltinDesignTools;
import com.evmevik.burin.kit.BurinPlugin;
import com.evmevik.burin.kit.DesignHost;
import com.evmevik.burin.kit.DesignTool;
import com.evmevik.burin.kit.DesignToolRegistry;
import com.evmevik.burin.kit.PluginHost;
import com.evmevik.burin.kit.SelectTool;
import com.evmevik.burin.kit.VectorCommand;
import com.evmevik.burin.kit.VectorCommandResult;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The whole running app: the project, every open sheet, and every recompute. */
public final class AppModel implements DesignHost {
    /**
     * The current document. mutate, undo, redo and setRunSheet replace this reference with another
     * Project object instead of editing it. A Project taken before such a call may therefore no
     * longer be the current one afterwards.
     */
    private Project project;
    /**
     * When set, mutate, undo and redo refuse every edit, even inside unlocked. setProject,
     * setRunSheet and endLiveEdit refuse only while unlockDepth is zero. Each refusal asks for a
     * license and still calls changed().
     */
    public boolean readOnly = false;
    public boolean showLicense = false;

    /**
     * Nesting count of active unlocked calls. While it is above zero, the read-only checks in
     * setProject, setRunSheet and endLiveEdit let changes through.
     */
    int unlockDepth = 0;

    /**
     * Selected path IDs in the order they were added. Many methods replace this set instead of
     * editing it, and changed() prunes array copies and unselectable paths from it on every
     * notification.
     */
    private Set<UUID> selection = new LinkedHashSet<>();

    /**
     * Layer for new vectors and toolpaths. activeLayer() falls back to the first layer when this
     * is null or unknown, and putNewVectorsOnActiveLayer ignores it when it names the first layer.
     */
    public UUID activeLayerID;

    /**
     * User override for coloring by layer. Null lets colorByLayer() decide from whether the
     * project has more than one layer.
     */
    public Boolean colorByLayerChoice;

    public LayerSettingsEdit layerSettingsEdit;

    /**
     * Layers panel placement, loaded from preferences in the constructor. It is only handed out as
     * a copy, so changes must come back through setLayersPanel to be stored and persisted.
     */
    private FloatingPanelPlacement layersPanel = new FloatingPanelPlacement();
    private boolean sidebarCollapsed;
    private boolean inspectorCollapsed;
    public String inspectorSectionRequest;
    /**
     * IDs of layers folded in the Layers list. toggleLayerFolded flips membership.
     */
    public final Set<UUID> foldedLayerIDs = new HashSet<>();

    public UUID addToolpathLayerID;

    public UUID layersHoverHookID;

    public boolean layersMenuHook;
    /**
     * Computed toolpath results by spec ID. A missing entry means the toolpath needs generating:
     * autoRecalcCandidates, computeAllStale and hasStaleToolpaths all treat a missing result as
     * stale when the ID is also not being computed.
     */
    public final Map<UUID, ToolpathResult> results = new HashMap<>();
    /**
     * Last failure message per toolpath. While an entry exists, autoRecalcCandidates skips that
     * toolpath, so it is retried only after invalidateStaleResults clears the entry or something
     * calls compute for it.
     */
    public final Map<UUID, String> errors = new HashMap<>();

    /**
     * Spec IDs currently being generated. The candidate and stale scans skip these IDs so the same
     * toolpath is not queued twice.
     */
    public final Set<UUID> computing = new HashSet<>();

    /**
     * Runs toolpath generation. The constructor gives it a back-reference to this model, and
     * publish takes its Outcome type to record a finished result or error.
     */
    public final GenerationScheduler scheduler;
    /**
     * ID looked up in the design tool registry. activeTool() tolerates unknown IDs by falling back
     * to select.
     */
    private String activeToolID = "select";
    public ViewMode viewMode = ViewMode.design;

    public Double simulateAt;
    public Integer previewTileRequest;

    public SidebarTab sidebarTab = SidebarTab.design;
    public boolean showToolpaths = true;
    public boolean snapToGrid = false;
    private boolean showDimensions;
    private boolean showWoodGrain;

    /**
     * Location the project was last opened from or saved to. It is null for new, installed and
     * imported projects, which makes saveProject ask for a location.
     */
    public Path fileURL;
    /**
     * Unsaved-changes flag. hasUnsavedWork counts it only when the project holds paths or
     * toolpaths.
     */
    public boolean dirty = false;

    /**
     * Set when the opened file reports a newer format. saveProject then always asks for a location
     * instead of overwriting, and only a save through the dialog clears it.
     */
    private boolean openedNewerFile = false;

    /**
     * Number of point-less pastes since the last copy. Each such paste shifts the pasted paths by
     * this many nudges so repeated copies step diagonally instead of stacking. copySelection
     * resets it to zero.
     */
    private int pasteCount = 0;
    /**
     * Clipboard access. It starts as an in-memory pasteboard and is public so another
     * implementation can be assigned.
     */
    public VectorPasteboard pasteboard = new VectorPasteboard.Memory();
    public Dialogs dialogs = Dialogs.none;
    public boolean showJobSetup = false;
    public boolean showPostProcessors = false;
    public boolean showToolLibrary = false;
    public boolean showExport = false;
    public ToolpathDraft toolpathDraft;
    public TextPlacement textPlacement;
    public boolean showBarcode = false;
    boolean fieldRefreshQueued = false;

    public boolean fieldClockRunning = false;

    /**
     * Listener for the field clock. setFieldClockRunning calls it only when the running state
     * actually flips.
     */
    public java.util.function.Consumer<Boolean> onFieldClock = null;

    public final ArrayLayoutCache arrayLayouts = new ArrayLayoutCache();
    public boolean showJobFields = false;
    public ArraysModel.Draft arrayDraft;
    public ArraysModel.Preview arrayPreview;
    public ArraysModel.PendingDelete pendingArrayDelete;
    public JobFieldsModel.AskRequest launchFieldAsk;
    public JobFieldsModel.PendingRun pendingFieldRun;

    Runnable fieldRunWaiter;

    public boolean showImageTrace = false;
    public boolean showReliefGenerator = false;

    public boolean showOptimize = false;

    public boolean showTraceDetail = false;

    public java.util.UUID traceDetailModelID;

    public boolean traceDetailStartsAtHeight = false;

    public boolean showDepthMapExport = false;

    public java.util.UUID depthMapModelID;

    public TraceSeed imageTraceSeed;

    public TraceSeed queuedImageTraceSeed;

    public boolean showCutOrder = false;

    public boolean showRouterLayerToolpaths = false;
    public boolean showLaserLayerToolpaths = false;

    public boolean showRunSheet = false;

    public CommandSettingsRequest commandSettings;
    public AlertMessage alert;

    /**
     * A counter rather than a flag. Open, install, import and version restore each increment it,
     * so every request is a new value even when the previous one was never reset.
     */
    public int zoomToFitRequest = 0;

    /**
     * Per-toolpath suggestions. They are removed when the toolpath goes stale or disappears.
     */
    public final Map<UUID, ToolpathSuggestion> suggestions = new HashMap<>();

    /**
     * Toolpaths whose suggestion was dismissed. Only resetDocumentState clears this set here.
     */
    public final Set<UUID> dismissedSuggestions = new HashSet<>();

    public boolean zZeroAdviceDismissed = false;

    public int cncRunsDoneHook = 0;

    public String toolpathStateOverride;

    /**
     * Per-toolpath bit findings. They are dropped together with the result when a toolpath goes
     * stale or is deleted.
     */
    public final Map<UUID, List<BitAdvisor.Finding>> bitAdvice = new HashMap<>();

    /**
     * Declared volatile, so a write from one thread is seen by reads on other threads.
     */
    public volatile boolean gcodeExportBusy = false;

    public volatile boolean jobProgressPreviewBusy = false;

    public BitAdvice.Toast toast;

    public String toolSearchSeed;

    public String toolSelectSeed;

    public boolean openToolBrowserOnAppear = false;

    /**
     * Keeps the library tools whose suits check accepts the job's species. Lasers pass through
     * too, so the result may contain only lasers or nothing at all.
     */
    public List<Tool> toolsForMaterial() {
        List<Tool> out = new ArrayList<>();
        for (Tool t : toolLibrary.tools()) {
            if (t.suits(project.job.species)) out.add(t);
        }
        return out;
    }

    /**
     * Router bits only: lasers are always skipped, whether the source is the whole library
     * (allMaterials true) or the species-suited list.
     */
    public List<Tool> bitChoices(boolean allMaterials) {
        List<Tool> out = new ArrayList<>();
        for (Tool t : allMaterials ? toolLibrary.tools() : toolsForMaterial()) {
            if (t.isLaser()) continue;
            out.add(t);
        }
        return out;
    }

    /**
     * Returns the species-suited list if it has at least one non-laser tool, otherwise the whole
     * library. For example, when only a laser suits the species, the caller gets every library
     * tool. newToolpath reads element 0 of this list when nothing else matches.
     */
    public List<Tool> toolsForMaterialOrAll() {
        List<Tool> suited = toolsForMaterial();
        for (Tool t : suited) if (!t.isLaser()) return suited;
        return toolLibrary.tools();
    }

    public boolean showMaterialTest = false;

    public int laserWindowRequest = 0;

    public boolean laserEditorRequest = false;

    public boolean laserMaterialsRequest = false;

    public MachineKind exportMachineRequest;

    public int cncWindowRequest = 0;

    public boolean cncEditorRequest = false;

    /**
     * Plugin host built in the constructor. Built-in design tools and the text tool are registered
     * first, then the given plugins, or the compiled-in set when the list is null.
     */
    public final PluginHost plugins;

    public ToolChangeSettings toolChangeSettings;

    /**
     * Executor for UI-thread work. The auto-recalculation timer hops onto it, and the cloud,
     * library, tool sync and controller models are constructed with it.
     */
    public final Executor ui;

    public final AppPaths paths;

    public final Preferences defaults;

    public final ToolLibrary toolLibrary;

    public final AISettings ai;
    public final MachineLibrary<LaserMachine> lasers;
    public final MachineLibrary<RouterMachine> routers;

    /**
     * One controller class serves both machine kinds. This one is named "laser" and the other
     * "machine", and the constructor wires each to its own machine library.
     */
    public final LaserController laserController;

    /**
     * Router controller. It shares the resume store location and run sheet ticking with the laser
     * controller but has its own router callbacks.
     */
    public final LaserController cncController;

    public final JobTimeCache jobTimes;

    public final LibraryModel library;
    public final AssistantModel assistant;

    public boolean showSettings = false;

    public String settingsTab;
    public boolean showAbout = false;

    public Path traceImageSeed;

    /**
     * Supplies the session, account and server URL used by cloud files, tool sync, live events,
     * synced preferences, the library's shared session and STEP conversion.
     */
    public final HookSwitch license;

    public final ToolSyncModel toolSync;

    public final CloudFilesModel cloudFiles;

    public final OpenDesignUpdates designUpdates;

    public final LiveEventsModel liveEvents;

    public CloudPick cloudPick;

    /**
     * Synced preferences. The constructor backs them with an in-memory store when BURIN_PREFS is
     * "memory".
     */
    public final SyncedPrefsModel syncedPrefs;

    public final CustomPostsModel customPosts;

    public CarvingImport.ModelImport modelImport;

    public String modelLoading;

    public STEPImport stepImport;

    public String stepBusy;

    public volatile Thread stepTask;

    /**
     * When set, stepConverter returns this instead of the license session, so a converter can be
     * supplied without a license client.
     */
    public STEPMeshConverter stepConverterOverride;

    public STEPDesignExporter stepExporterOverride;

    public String stepExportBusy;

    public volatile Thread stepExportTask;

    public Boolean stepHookRun;

    public STEPOutlines.View stepHookView = STEPOutlines.View.top;

    public String chatPrefill;
    public boolean showModelExport = false;

    public boolean modelExportBusy = false;

    /**
     * A project snapshot under an edit label. On the undo stack it is the state before the
     * labelled edit; on the redo stack it is the state that undo moved away from.
     */
    public record UndoEntry(String label, Project project) {}

    /**
     * Asks the UI for a vector command's parameters before it runs. Each request gets its own
     * random id.
     */
    public static final class CommandSettingsRequest {
        public final UUID id = UUID.randomUUID();

        public final VectorCommand command;
        public ParameterValues values;

        public CommandSettingsRequest(VectorCommand command, ParameterValues values) {
            this.command = command;
            this.values = values;
        }
    }

    /**
     * Oldest entry first. mutate caps it at 200 entries, and every new edit clears redoStack.
     */
    private final List<UndoEntry> undoStack = new ArrayList<>();
    private final List<UndoEntry> redoStack = new ArrayList<>();
    public VersionStore versions;

    /**
     * Callbacks run by changed(). They are iterated over a copy, so a callback may add or remove
     * listeners.
     */
    private final List<Runnable> listeners = new ArrayList<>();

    /**
     * Uses a null license argument, so the full constructor creates a default HookSwitch on the UI
     * executor.
     */
    public AppModel(List<? extends BurinPlugin> plugins, AppPaths paths, Executor ui) {
        this(plugins, paths, ui, null);
    }

    /**
     * The BURIN_TOOL_LIBRARY environment variable, when set, replaces the tools file location.
     * Both prefetchFiles and the constructor call this, so they read the same file.
     */
    static java.nio.file.Path toolLibraryFile(AppPaths paths) {
        String override = System.getenv("BURIN_TOOL_LIBRARY");
        return override != null ? java.nio.file.Path.of(override) : paths.toolsFile();
    }

    /**
     * Starts reading the tool library and tool sync state ahead of construction on one daemon
     * thread named burin-launch-read. shutdown lets the queued reads finish but accepts no new
     * tasks, and the daemon flag keeps the thread from holding the JVM open.
     */
    public static void prefetchFiles(AppPaths paths) {
        ExecutorService reader = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "burin-launch-read");
            t.setDaemon(true);
            return t;
        });
        java.nio.file.Path tools = toolLibraryFile(paths);
        ToolLibrary.prefetch(tools, reader);
        new ToolSyncFiles(tools).prefetchState(reader);
        reader.shutdown();
    }

    /**
     * Builds the model in dependency order. Preferences come first because many settings read from
     * them, then the tool library, plugin host and scheduler, then the license and the models that
     * take its session and account as method references. The environment variables
     * BURIN_CLOUD_FILES, BURIN_PREFS, BURIN_LIBRARY_DIR and BURIN_CATALOG_CACHE redirect or
     * disable storage. Construction ends by clearing dirty and raising an alert if the tool
     * library dropped tools while loading.
     */
    public AppModel(List<? extends BurinPlugin> plugins, AppPaths paths, Executor ui, HookSwitch license) {
        this.project = Project.newJob();
        this.paths = paths;
        this.defaults = new Preferences(paths.settingsFile());

        this.ai = new AISettings(this.defaults);
        this.showDimensions = this.defaults.bool("preview.dimensions", true);
        this.showWoodGrain = loadShowWoodGrain(this.defaults);
        this.layersPanel = loadLayersPanel(this.defaults);
        this.sidebarCollapsed = this.defaults.bool(sidebarCollapsedKey, false);
        this.inspectorCollapsed = this.defaults.bool(inspectorCollapsedKey, false);
        this.versions = new VersionStore(paths.versionsDirectory());

        // Reads the same path that prefetchFiles warmed up.
        this.toolLibrary = new ToolLibrary(toolLibraryFile(paths), this.defaults);

        // Built-in design tools and the text tool are registered before plugins load, so they are
        // in the registry by the time plugins are added.
        PluginHost host = new PluginHost();
        BuiltinDesignTools.register(host.designTools);
        host.designTools.register(new TextTool());
        host.load(plugins != null ? plugins : CompiledPlugins.all());
        this.plugins = host;

        this.ui = ui;

        this.scheduler = new GenerationScheduler(ui);
        this.scheduler.model = this;

        // A null license argument gets a fresh HookSwitch on the UI executor.
        this.license = license != null ? license : new HookSwitch(ui);

        // Passes method references rather than values, so each use asks the license for its
        // current session and later sign-ins are picked up.
        this.toolSync = new ToolSyncModel(this.toolLibrary, this.license::session, ui);

        HookSwitch lic = this.license;
        // A non-empty BURIN_CLOUD_FILES replaces the app root as the cloud files folder. An empty
        // value counts as unset.
        String cloudFolder = System.getenv("BURIN_CLOUD_FILES");
        this.cloudFiles =
                new CloudFilesModel(
                        lic::session,
                        cloudFolder != null && !cloudFolder.isEmpty()
                                ? Path.of(cloudFolder)
                                : paths.root,
                        ui);
        // Reports the open document's cloud key as pinned, or an empty set with no file. It reads
        // fileURL on every call, so it follows opens and saves without rewiring.
        this.cloudFiles.pinned =
                () -> {
                    Path open = this.fileURL;
                    return open == null ? Set.of() : Set.of(CloudFiles.key(open));
                };
        // Only conflict notices reach the user, as a toast; other notice kinds are ignored here.
        this.cloudFiles.onNotice =
                n -> {
                    if (n instanceof CloudFilesNotice.Conflict)
                        BitAdvice.showToast(this, n.message(), "doc.on.doc", null);
                };

        this.cloudFiles.cloudAccount = lic::account;
        this.toolSync.cloudAccount = lic::account;

        this.designUpdates = new OpenDesignUpdates(this, this.cloudFiles, ui);

        this.liveEvents = new LiveEventsModel(lic::session, lic::liveSession, null);
        this.liveEvents.cloudAccount = lic::account;

        // BURIN_PREFS=memory gives synced preferences an in-memory store and a session supplier
        // that always returns null. Any other value uses the preferences-backed store with the
        // license session.
        boolean memoryPrefs = "memory".equals(System.getenv("BURIN_PREFS"));
        this.syncedPrefs =
                memoryPrefs
                        ? new SyncedPrefsModel(new SyncedPrefsStore.Memory(), () -> null)
                        : new SyncedPrefsModel(SyncedPrefsModel.store(this.defaults), lic::session);
        this.customPosts = new CustomPostsModel(this.syncedPrefs, ui);
        this.customPosts.didChange = this::changed;

        this.liveEvents.routes = LiveEventRoutes.app(this);

        this.assistant = new AssistantModel(this.defaults);
        this.assistant.app = this;
        this.assistant.artwork = com.evmevik.burin.desktop.assistant.AssistantArtwork.runner(this);

        this.assistant.relief = com.evmevik.burin.desktop.assistant.ReliefGeneration.runner(this);

        // Setting BURIN_LIBRARY_DIR or BURIN_CATALOG_CACHE to any value, even an empty one, passes
        // null for that location instead of the app's folder.
        this.library =
                new LibraryModel(
                        new LibrarySettings(this.defaults),
                        host.importers,
                        System.getenv("BURIN_LIBRARY_DIR") != null
                                ? null
                                : paths.libraryDirectory(),
                        System.getenv("BURIN_CATALOG_CACHE") != null
                                ? null
                                : paths.file("CatalogCache"),
                        ui);
        this.library.addListener(this::changed);
        // Lends the license session to library requests only when the URL is on the same site as
        // the license server. Every other URL gets null.
        this.library.sharedSession =
                url -> AccountDeletionText.isSameSite(url, lic.serverURL()) ? lic.session() : null;

        // Account deletion reported by either the license or the library goes to accountDeleted,
        // which decides which parts forget the account.
        this.license.onAccountDeleted = this::accountDeleted;
        this.library.onAccountDeleted = this::accountDeleted;

        this.library.openSettings =
                () -> {
                    this.showSettings = true;
                    this.settingsTab = "library";
                    this.changed();
                };

        this.lasers = MachineLibrary.lasers(paths.lasersFile(), this.defaults);
        this.routers = MachineLibrary.routers(paths.routersFile(), this.defaults);
        this.laserController = new LaserController("laser", this.defaults, ui);
        this.cncController = new LaserController("machine", this.defaults, ui);

        // When a laser rejects curves, turns curvesAsArcs off on the matching machine, saves it
        // and returns true. It returns false if no machine with that ID had the option on, so a
        // repeated rejection changes nothing.
        this.laserController.onCurvesRejected =
                id -> {
                    for (LaserMachine m : this.lasers.machines()) {
                        if (!m.id.equals(id) || !m.curvesAsArcs) continue;
                        m.curvesAsArcs = false;
                        this.lasers.update(m);
                        return true;
                    }
                    return false;
                };
        // Both controllers share the Resume folder under the app root and tick run sheet steps
        // when steps finish. The units supplier reads project() on each call, so a later job unit
        // change is reflected without rewiring.
        for (LaserController c : List.of(this.laserController, this.cncController)) {
            c.onStepsFinished = ids -> RunSheetModel.tick(this, ids);
            c.resumeStore(
                    new com.evmevik.burin.core.machine.JobResumeStore(paths.root.resolve("Resume")));
            c.loadResumeRecord();
            c.displayUnits = () -> this.project().job.units;
        }
        this.jobTimes = new JobTimeCache(ui);
        this.jobTimes.onChange = this::changed;

        // Stores the learned connection on every laser with that ID. learnedPort rewrites only
        // wifi: ports to the connection's TCP host and port.
        this.laserController.onConnectionLearned =
                (id, conn) -> {
                    for (LaserMachine m : this.lasers.machines()) {
                        if (!m.id.equals(id)) continue;
                        m.port = AppModel.learnedPort(m.port, conn);
                        m.connection = conn;
                        this.lasers.update(m);
                    }
                };

        this.laserController.onAdoptSettings =
                (id, s) -> {
                    for (LaserMachine m : this.lasers.machines()) {
                        if (!m.id.equals(id)) continue;
                        m.adopt(s);
                        this.lasers.update(m);
                    }
                };

        // Fills in acceleration only where it is still null, so a value already stored on the
        // machine is never overwritten.
        this.laserController.onFillInSettings =
                filled -> {
                    for (LaserMachine m : this.lasers.machines()) {
                        if (!m.id.equals(filled.id) || m.acceleration != null) continue;
                        m.acceleration = filled.acceleration;
                        this.lasers.update(m);
                    }
                };

        // Applies reported speeds to the selected router only. A null from adoptingSpeeds leaves
        // the library unchanged, and nothing happens when no router is selected.
        this.cncController.onRouterSettings =
                s -> {
                    RouterMachine sel = this.routers.selected();
                    if (sel == null) return;
                    RouterMachine taken = sel.adoptingSpeeds(s);
                    if (taken != null) this.routers.update(taken);
                };
        // Targets the router with the given ID, or the selected router when the ID is null. It
        // updates a copy only when the position units differ, so a repeated report with the same
        // units stores nothing.
        this.cncController.onRouterUnits =
                (units, id) -> {
                    RouterMachine sel = this.routers.selected();
                    UUID want = id != null ? id : sel != null ? sel.id : null;
                    for (RouterMachine m : this.routers.machines()) {
                        if (!m.id.equals(want) || m.positionUnits == units) continue;
                        RouterMachine copy = m.copy();
                        copy.positionUnits = units;
                        this.routers.update(copy);
                    }
                };

        this.cncController.onConnectionLearned =
                (id, conn) -> {
                    for (RouterMachine m : this.routers.machines()) {
                        if (!m.id.equals(id)) continue;
                        m.port = AppModel.learnedPort(m.port, conn);
                        m.connection = conn;
                        this.routers.update(m);
                    }
                };
        // Tool change settings are read once from preferences here.
        this.toolChangeSettings = ExportPlanner.loadToolChangeSettings(this.defaults);
        // A non-empty stored link tag replaces the default used by the links helper. A missing or
        // empty value leaves the default in place.
        String tag = this.defaults.string("links.amazonAssociateTag");
        if (tag != null && !tag.isEmpty()) MakivoLinks.tagOverride = tag;

        this.dirty = false;
        // Lists the tools the library removed while loading. The alert title pluralises by count:
        // one removal gives "Removed 1 broken tool", three give "Removed 3 broken tools".
        List<String> removed = this.toolLibrary.removedImpossible();
        if (!removed.isEmpty()) {
            this.alert =
                    new AlertMessage(
                            "Removed "
                                    + removed.size()
                                    + " broken tool"
                                    + (removed.size() == 1 ? "" : "s"),
                            "These bits had sizes no router bit has (over 4 inches across), because"
                                    + " the vendor's database stored millimeters as inches: "
                                    + String.join(", ", removed)
                                    + ". The correct sizes are still in the library's imperial"
                                    + " folders.");
        }
    }

    /**
     * Only a saved port that starts with "wifi:", paired with a connection that has a TCP target,
     * is rewritten to wifi:host:port. For example, a saved "wifi:cnc:23" with a target at host cnc
     * and port 8080 becomes "wifi:cnc:8080". Serial ports and null pass through unchanged.
     */
    private static String learnedPort(String saved, MachineConnection c) {
        MachineConnection.Target t = c.tcpTarget();
        return saved != null && saved.startsWith("wifi:") && t != null
                ? "wifi:" + t.host() + ":" + t.port()
                : saved;
    }

    public void addListener(Runnable r) {
        this.listeners.add(r);
    }

    public void removeListener(Runnable r) {
        this.listeners.remove(r);
    }

    /**
     * Single notification point. It clears a stale detail tip, filters the selection, refreshes
     * the read-only snapshot and recomputes the cached array copy IDs before running listeners, so
     * every listener sees the same consistent state.
     */
    public void changed() {
        // A detail tip offered for an earlier selection no longer applies.
        if (this.pendingDetailTip != null && !this.selection.equals(this.tipSelection))
            this.pendingDetailTip = null;
        this.filterSelection();
        this.noteLockedProject();
        // Recomputed on every notification so arrayCopyPathIDs() can return it directly. A project
        // with no arrays short-circuits to an empty set.
        this.arrayCopyPathIDs =
                this.project.arrays.isEmpty() ? Set.of() : this.project.arrayCopyPathIDs();
        for (Runnable r : List.copyOf(this.listeners)) r.run();
    }

    private Set<UUID> arrayCopyPathIDs = Set.of();
    /**
     * In read-only mode, lockedCopy is a snapshot of lockedSource, the project object it was taken
     * from. revertInPlaceEdit uses the pair to undo edits made directly on that object.
     */
    private Project lockedCopy, lockedSource;
    public UUID pendingDetailTip;

    public Set<UUID> arrayCopyPathIDs() {
        return this.arrayCopyPathIDs;
    }

    @Override
    public Project project() {
        return this.project;
    }

    /**
     * There are three cases. A different project object is refused in read-only mode unless it
     * equals the current one, and a distinct but equal project is swapped in without marking
     * dirty. Getting the same object back means it was edited in place: in read-only mode that
     * edit is reverted to the snapshot, otherwise the project is simply marked dirty. Every path,
     * including a refusal, calls changed().
     */
    public void setProject(Project p) {
        if (p != this.project) {
            if (this.readOnly && this.unlockDepth == 0 && !p.equals(this.project)) {
                this.licenseNeeded();
                this.changed();
                return;
            }
            if (!p.equals(this.project)) this.dirty = true;
            this.project = p;
        } else if (this.readOnly && this.unlockDepth == 0) {
            if (this.revertInPlaceEdit()) this.licenseNeeded();
        } else {
            this.dirty = true;
        }
        this.changed();
    }

    /**
     * Takes a new snapshot only when the project object itself has changed. Repeated notifications
     * therefore keep the same snapshot, and later in-place edits on that object can be detected
     * against it.
     */
    private void noteLockedProject() {
        if (this.readOnly && this.lockedSource != this.project) {
            this.lockedCopy = this.project.copy();
            this.lockedSource = this.project;
        }
    }

    /**
     * Returns false unless the current project is the snapshotted object and now differs from its
     * snapshot. Otherwise it swaps the snapshot in and stores a fresh copy of it, so the stored
     * snapshot is never the live object that the next edit would touch.
     */
    private boolean revertInPlaceEdit() {
        if (this.lockedSource != this.project
                || this.lockedCopy == null
                || this.lockedCopy.equals(this.project)) return false;
        this.project = this.lockedCopy;
        this.lockedCopy = this.project.copy();
        this.lockedSource = this.project;
        return true;
    }

    /**
     * Unmodifiable view of the current set. Many methods assign a new set to the field, so a view
     * taken earlier keeps showing the old selection.
     */
    public Set<UUID> selection() {
        return Collections.unmodifiableSet(this.selection);
    }

    /**
     * Copies the given IDs, then keeps only those that are paths in the project. If none survive,
     * it falls back to whatever remains of the previous selection.
     */
    public void setSelection(Set<UUID> s) {
        Set<UUID> old = this.selection;
        this.selection = new LinkedHashSet<>(s);
        this.keepSelectionInProject(old);
        this.changed();
    }

    private Set<UUID> tipSelection = Set.of();

    /**
     * Remembers the selection at the moment of the offer. changed() withdraws the tip as soon as
     * the selection differs from it.
     */
    public void offerDetailTip(UUID modelID) {
        this.pendingDetailTip = modelID;
        this.tipSelection = new LinkedHashSet<>(this.selection);
    }

    /**
     * Drops selected IDs that are not paths, with a fallback. For example, selecting {A, Z} where
     * Z is not a path keeps {A}. Selecting only {Z} while {A, B} was selected restores {A, B},
     * minus any that no longer exist.
     */
    private void keepSelectionInProject(Set<UUID> old) {
        if (this.selection.isEmpty()) return;
        Set<UUID> present = new HashSet<>();
        for (VectorPath v : this.project.paths) present.add(v.id);
        if (present.containsAll(this.selection)) return;
        this.selection.retainAll(present);
        if (this.selection.isEmpty()) {
            this.selection = new LinkedHashSet<>(old);
            this.selection.retainAll(present);
        }
    }

    /**
     * First swaps array copy IDs for what the project's array mapping redirects them to. It then
     * removes unselectable paths, but only scans for those when some layer is locked or hidden.
     */
    private void filterSelection() {
        if (this.project == null || this.selection.isEmpty()) return;
        if (!this.project.arrays.isEmpty()) {
            Set<UUID> redirected = this.project.redirectingArrayCopies(this.selection);
            if (!redirected.equals(this.selection))
                this.selection = new LinkedHashSet<>(redirected);
        }
        boolean any = false;
        for (Layer l : this.project.layers) {
            if (l.locked || !l.visible) {
                any = true;
                break;
            }
        }
        if (!any) return;
        this.selection.removeAll(this.project.unselectablePathIDs());
    }

    public static final String woodGrainKey = "canvas.woodGrain";

    /**
     * Defaults to showing the wood grain when the key has never been stored.
     */
    public static boolean loadShowWoodGrain(Preferences defaults) {
        return defaults.bool(woodGrainKey, true);
    }

    public boolean snapToGrid() {
        return this.snapToGrid;
    }

    public Units units() {
        return this.project.job.units;
    }

    public String activeToolID() {
        return this.activeToolID;
    }

    public void setActiveToolID(String id) {
        this.activeToolID = id;
        this.changed();
    }

    public DesignToolRegistry designTools() {
        return this.plugins.designTools;
    }

    /**
     * Falls back to the registered select tool for an unknown ID, and to a new SelectTool if even
     * that is missing, so this never returns null.
     */
    public DesignTool activeTool() {
        DesignTool t = this.designTools().tool(this.activeToolID);
        if (t == null) t = this.designTools().tool("select");
        return t != null ? t : new SelectTool();
    }

    public boolean showDimensions() {
        return this.showDimensions;
    }

    /**
     * Persists the choice under preview.dimensions, the same key the constructor reads with a
     * default of true.
     */
    public void setShowDimensions(boolean v) {
        this.showDimensions = v;
        this.defaults.set("preview.dimensions", v);
        this.changed();
    }

    public boolean showWoodGrain() {
        return this.showWoodGrain;
    }

    public void setShowWoodGrain(boolean v) {
        this.showWoodGrain = v;
        this.defaults.set(woodGrainKey, v);
        this.changed();
    }

    public void startLicensing() {
        this.license.activate(this);
    }

    /**
     * The license, tool sync and cloud files forget the account only when the deleted account's
     * server is on the license server's site. The library is checked separately against its own
     * server, so one deletion can clear either, both or neither.
     */
    public void accountDeleted(URI server) {
        if (AccountDeletionText.isSameSite(server, this.license.serverURL())) {
            this.license.forgetAccount();
            this.toolSync.forgetDeletedAccount();
            this.cloudFiles.forgetDeletedAccount();
        }
        CloudSession lib = this.library.server();
        if (lib != null && AccountDeletionText.isSameSite(server, lib.baseURL))
            this.library.forgetDeletedAccount();
    }

    public void importModel() {
        CarvingImport.importModel(this);
    }

    public void prepareModelImport(Path url) {
        CarvingImport.prepareModelImport(this, url);
    }

    public void prepareSTEPImport(Path url) {
        STEPImport.prepareSTEPImport(this, url);
    }

    public void runSTEPImport(
            STEPImport imp, boolean outlines, boolean toolpaths, boolean model3D) {
        STEPImport.runSTEPImport(this, imp, outlines, toolpaths, model3D);
    }

    public void stopSTEPConversion() {
        STEPImport.stopSTEPConversion(this);
    }

    public String stepCloudUnavailableReason() {
        return STEPImport.stepCloudUnavailableReason(this);
    }

    public boolean stepCloudNoticeAccepted() {
        return STEPImport.stepCloudNoticeAccepted(this);
    }

    public void setStepCloudNoticeAccepted(boolean v) {
        STEPImport.setStepCloudNoticeAccepted(this, v);
    }

    /**
     * The override wins. Otherwise the license session acts as the converter, but only when the
     * license has a client; otherwise the result is null.
     */
    public STEPMeshConverter stepConverter() {
        if (this.stepConverterOverride != null) return this.stepConverterOverride;
        return this.license.client != null ? this.license.session() : null;
    }

    public void setStepConverter(STEPMeshConverter c) {
        this.stepConverterOverride = c;
    }

    public STEPDesignExporter stepExporter() {
        if (this.stepExporterOverride != null) return this.stepExporterOverride;
        return this.license.client != null ? this.license.session() : null;
    }

    public void setStepExporter(STEPDesignExporter e) {
        this.stepExporterOverride = e;
    }

    public String cloudUnavailableReason(String signIn) {
        return STEPImport.cloudUnavailableReason(this, signIn);
    }

    public com.evmevik.burin.core.export.CutList stepCutList(
            com.evmevik.burin.core.export.CutList.Parts parts) {
        return STEPExport.stepCutList(this, parts);
    }

    public com.evmevik.burin.core.export.CutList stepCutList() {
        return stepCutList(null);
    }

    public String stepExportUnavailableReason() {
        return STEPExport.stepExportUnavailableReason(this);
    }

    public void showSTEPExport() {
        STEPExport.showSTEPExport(this);
    }

    public void startSTEPExport(com.evmevik.burin.core.export.CutList.Parts parts) {
        STEPExport.startSTEPExport(this, parts);
    }

    public void stopSTEPExport() {
        STEPExport.stopSTEPExport(this);
    }

    public boolean dropFiles(List<Path> urls) {
        return CarvingImport.dropFiles(this, urls);
    }

    public boolean hasCalculatedToolpaths() {
        return ModelExport.hasCalculatedToolpaths(this);
    }

    public boolean canExportModel() {
        return ModelExport.canExportModel(this);
    }

    public ModelExport.Kind defaultModelExportKind() {
        return ModelExport.defaultKind(this);
    }

    public java.util.concurrent.CompletableFuture<Boolean> exportModel(
            ModelExport.Format format,
            ModelExport.Kind kind,
            ModelExport.Detail detail,
            java.util.List<java.util.UUID> modelIDs) {
        return ModelExport.exportModel(this, format, kind, detail, modelIDs);
    }

    public boolean exportModel(
            ModelExport.Format format, ModelExport.Kind kind, ModelExport.Detail detail, Path url) {
        return ModelExport.exportModel(this, format, kind, detail, url);
    }

    public PlacedModel placeModel(
            com.evmevik.burin.core.relief.HeightMap map,
            String name,
            double width,
            double height,
            double depth) {
        return CarvingImport.placeModel(this, map, name, width, height, depth);
    }

    public PlacedModel placeModel(
            com.evmevik.burin.core.relief.HeightMap map,
            String name,
            double width,
            double height,
            double depth,
            com.evmevik.burin.core.Vec2 center) {
        return CarvingImport.placeModel(this, map, name, width, height, depth, center);
    }

    public CarvingImport.Size suggestedModelSize(CarvingImport.ModelImport m) {
        return CarvingImport.suggestedModelSize(this, m);
    }

    public void setModelDepth(UUID id, double depth) {
        CarvingImport.setModelDepth(this, id, depth);
    }

    public void setModelProportionsLocked(UUID id, boolean locked) {
        CarvingImport.setModelProportionsLocked(this, id, locked);
    }

    /**
     * Does nothing while the license is usable, otherwise raises the license sheet. Callers call
     * changed() themselves so the sheet appears.
     */
    public void licenseNeeded() {
        if (this.license.isUsable()) return;
        if (!this.showLicense) this.showLicense = true;
    }

    /**
     * Opens the read-only gates while change runs. Nesting is counted so an inner call does not
     * close the gate early. When the outermost call ends, the snapshot is dropped and retaken, so
     * edits made here become the new baseline instead of being reverted later. The finally block
     * restores the count even if change throws.
     */
    public void unlocked(Runnable change) {
        this.unlockDepth++;
        try {
            change.run();
        } finally {
            this.unlockDepth--;
            if (this.unlockDepth == 0) {
                this.lockedSource = null;
                this.noteLockedProject();
            }
        }
    }

    /**
     * Copy-on-write edit. The change runs on a copy, then new vectors go to the active layer,
     * arrays are regenerated, text blocks are pruned and clearance companions are synced. All of
     * this happens before the copy is compared with the old project, so an edit that ends up equal
     * leaves no undo entry, no dirty flag and no notification. In read-only mode it refuses even
     * inside unlocked.
     */
    public void mutate(String label, java.util.function.Consumer<Project> change) {
        if (this.readOnly) {
            this.licenseNeeded();
            this.changed();
            return;
        }
        Project before = this.project;
        Project p = this.project.copy();
        change.accept(p);
        // Needs before to tell which unlayered paths are new; paths that already existed keep
        // their layer.
        this.putNewVectorsOnActiveLayer(p, before);

        ArraysModel.regenerateArrays(
                p, TextFieldValues.of(p, FieldText.fileName(this)), this.arrayLayouts);
        p.pruneTextBlocks();
        this.syncClearance(p);
        // An edit that changed nothing returns here without calling changed().
        if (p.equals(before)) return;
        p.appendChange(label);
        // The undo entry holds the previous project object itself. That object is no longer
        // current, so later copy-on-write edits do not touch it.
        this.undoStack.add(new UndoEntry(label, before));
        // Keeps at most 200 undo steps by dropping the oldest; for example, the 201st edit
        // discards the first one.
        if (this.undoStack.size() > 200) this.undoStack.remove(0);
        this.redoStack.clear();
        this.project = p;
        this.dirty = true;
        // Compares the old and new projects to drop stale results and schedule auto recalculation,
        // then refreshes fields that depend on content.
        this.invalidateStaleResults(before);
        this.scheduleFieldRefresh();
        this.changed();
    }

    public void mutate(java.util.function.Consumer<Project> change) {
        this.mutate("Edit", change);
    }

    /**
     * Starts a drag-style edit by pushing a copy of the current project as the undo point.
     * endLiveEdit finishes the edit with the project as edited in place, and cancelLiveEdit pops
     * the entry.
     */
    public void beginLiveEdit() {
        this.beginLiveEdit("Move");
    }

    public void beginLiveEdit(String label) {
        // Takes the snapshot first, so that in read-only mode endLiveEdit can revert whatever the
        // live edit did to the project object.
        this.noteLockedProject();
        this.undoStack.add(new UndoEntry(label, this.project.copy()));
        this.redoStack.clear();
    }

    /**
     * Only pops the undo entry pushed by beginLiveEdit; the project itself is left as it is.
     */
    public void cancelLiveEdit() {
        if (!this.undoStack.isEmpty()) this.undoStack.remove(this.undoStack.size() - 1);
    }

    /**
     * Gives the active layer only to paths that have no layer and did not exist in before, so
     * existing unlayered paths keep their place. For example, a rectangle drawn while Layer 2 is
     * active gets Layer 2, while an older unlayered path stays unlayered. Nothing happens when the
     * active layer is null, unknown or the first layer.
     */
    void putNewVectorsOnActiveLayer(Project p, Project before) {
        UUID active = this.activeLayerID;
        if (active == null || active.equals(p.firstLayerID()) || p.layer(active) == null) return;
        boolean any = false;
        for (VectorPath v : p.paths)
            if (v.layerID == null) {
                any = true;
                break;
            }
        if (!any) return;
        Set<UUID> old = new HashSet<>();
        for (VectorPath v : before.paths) old.add(v.id);
        for (VectorPath v : p.paths) if (v.layerID == null && !old.contains(v.id)) v.layerID = active;
    }

    /**
     * Finishes a live edit. before is the project copy taken when the edit began. In read-only
     * mode without unlock, the in-place changes are reverted instead. Otherwise the top undo label
     * is logged as the change, arrays are regenerated and models are trimmed after node edits.
     * dirty is then set even if the live edit changed nothing.
     */
    public void endLiveEdit(Project before) {
        if (this.readOnly && this.unlockDepth == 0) {

            if (this.revertInPlaceEdit()) this.licenseNeeded();
            this.changed();
            return;
        }
        // Uses the label of the entry pushed by beginLiveEdit as the change-log entry.
        if (!this.undoStack.isEmpty())
            this.project.appendChange(this.undoStack.get(this.undoStack.size() - 1).label());
        this.putNewVectorsOnActiveLayer(this.project, before);

        ArraysModel.regenerateArrays(
                this.project,
                TextFieldValues.of(this.project, FieldText.fileName(this)),
                this.arrayLayouts);
        CarvingImport.trimModelsAfterNodeEdit(this, before);
        this.dirty = true;
        this.invalidateStaleResults(before);
        this.changed();
    }

    public boolean canUndo() {
        return !this.undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !this.redoStack.isEmpty();
    }

    public String undoLabel() {
        return this.undoStack.isEmpty() ? null : this.undoStack.get(this.undoStack.size() - 1).label();
    }

    public String redoLabel() {
        return this.redoStack.isEmpty() ? null : this.redoStack.get(this.redoStack.size() - 1).label();
    }

    public List<String> undoHistory() {
        return reversedLabels(this.undoStack);
    }

    public List<String> redoHistory() {
        return reversedLabels(this.redoStack);
    }

    private static List<String> reversedLabels(List<UndoEntry> stack) {
        List<String> out = new ArrayList<>(stack.size());
        for (int i = stack.size() - 1; i >= 0; i--) out.add(stack.get(i).label());
        return out;
    }

    /**
     * Pushes the current project onto the redo stack and swaps in the snapshot. The current change
     * log is carried into the snapshot so the log keeps growing across undo instead of rewinding,
     * and keepRunState may carry run state such as a text counter. The selection keeps only paths
     * that still exist.
     */
    public void undo() {
        if (this.readOnly) {
            this.licenseNeeded();
            this.changed();
            return;
        }
        if (this.undoStack.isEmpty()) return;
        UndoEntry entry = this.undoStack.remove(this.undoStack.size() - 1);
        // The redo entry keeps the label of the undone edit, so redoLabel shows the same text the
        // undo menu showed.
        this.redoStack.add(new UndoEntry(entry.label(), this.project));

        Project before = this.project;
        Project prev = entry.project();
        // Deep copy, so the restored project and the redo snapshot do not share change entries.
        prev.changeLog = copyLog(this.project.changeLog);
        this.keepRunState(prev);
        prev.appendChange("Undo " + (entry.label()));
        this.project = prev;
        this.dirty = true;
        // Drops selected IDs that no longer exist. Unlike keepSelectionInProject, there is no
        // fallback to an earlier selection.
        this.retainExistingSelection();
        this.invalidateStaleResults(before);
        this.scheduleFieldRefresh();
        this.changed();
    }

    public void redo() {
        if (this.readOnly) {
            this.licenseNeeded();
            this.changed();
            return;
        }
        if (this.redoStack.isEmpty()) return;
        UndoEntry entry = this.redoStack.remove(this.redoStack.size() - 1);
        this.undoStack.add(new UndoEntry(entry.label(), this.project));
        Project before = this.project;
        Project next = entry.project();
        next.changeLog = copyLog(this.project.changeLog);
        this.keepRunState(next);
        next.appendChange("Redo " + (entry.label()));
        this.project = next;
        this.dirty = true;
        this.retainExistingSelection();
        this.invalidateStaleResults(before);
        this.scheduleFieldRefresh();
        this.changed();
    }

    /**
     * When FieldText.keepTextCounter(p, current) returns true, regenerates p's arrays using p's
     * own field values. Otherwise p is left as it is.
     */
    private void keepRunState(Project p) {

        if (!FieldText.keepTextCounter(p, this.project)) return;
        ArraysModel.regenerateArrays(
                p, TextFieldValues.of(p, FieldText.fileName(this)), this.arrayLayouts);
    }

    /**
     * A negative count acts as zero. Each step stops quietly once the stack is empty, and each
     * step calls changed() on its own.
     */
    public void undo(int steps) {
        for (int i = 0; i < Math.max(0, steps); i++) this.undo();
    }

    public void redo(int steps) {
        for (int i = 0; i < Math.max(0, steps); i++) this.redo();
    }

    private static List<ChangeEntry> copyLog(List<ChangeEntry> log) {
        List<ChangeEntry> out = new ArrayList<>(log.size());
        for (ChangeEntry c : log) out.add(c.copy());
        return out;
    }

    private void retainExistingSelection() {
        Set<UUID> ids = new HashSet<>();
        for (VectorPath p : this.project.paths) ids.add(p.id);
        this.selection.retainAll(ids);
    }

    public List<VersionStore.Version> savedVersions() {
        return this.versions.versions(this.project.projectID);
    }

    /**
     * Loads a stored snapshot and copies its content fields into the current project inside one
     * mutate, so the restore is itself undoable. The project ID and change log stay those of the
     * current project. A load or decode failure becomes an alert instead of an exception.
     */
    public void restoreVersion(VersionStore.Version v) {
        try {
            Project snapshot = this.versions.load(v);
            this.mutate(
                    "Restore version from " + (VersionStore.displayDate(v.date())),
                    p -> {
                        UUID id = p.projectID;
                        List<ChangeEntry> log = p.changeLog;
                        Project s = snapshot.copy();
                        // The restored content is stamped with this format version whatever
                        // version the snapshot had.
                        p.formatVersion = 16;
                        p.projectID = id;
                        p.job = s.job;
                        p.paths = s.paths;
                        p.toolpaths = s.toolpaths;
                        p.changeLog = log;
                        p.layers = s.layers;
                        p.arrays = s.arrays;
                        p.importedMoves = s.importedMoves;

                        p.textBlocks = s.textBlocks;
                        p.annotations = s.annotations;
                        p.images = s.images;
                        p.models = s.models;
                        p.pluginData = s.pluginData;
                    });
            // Clears the selection outright because the old IDs may not exist in the restored
            // content, then queues every toolpath without a result.
            this.selection = new LinkedHashSet<>();
            this.zoomToFitRequest++;
            this.computeAllStale();
        } catch (RuntimeException e) {
            this.alert =
                    new AlertMessage(
                            "Couldn't restore version", AppModel.message(e));
        }
        this.changed();
    }

    /**
     * Gives the document a new identity in the project and in every undo and redo snapshot, so
     * stepping through history never brings back the old ID. It runs through unlocked, so it also
     * works in read-only mode.
     */
    public void assignNewProjectID() {
        UUID id = UUID.randomUUID();
        this.unlocked(
                () -> {
                    this.project.projectID = id;
                    this.dirty = true;
                });
        // Snapshots are updated in place; the stacks hold the same entry objects afterwards.
        for (UndoEntry e : this.undoStack) e.project().projectID = id;
        for (UndoEntry e : this.redoStack) e.project().projectID = id;
        this.changed();
    }

    void invalidateStaleResults(Project before) {
        this.invalidateStaleResults(before, true);
    }

    /**
     * Marks a toolpath stale when the job changed (ignoring machines), when it is new or its own
     * inputs changed, or when one of its paths changed (ignoring layer). It is also stale when a
     * model framed by one of its paths changed, when its imported moves changed, or when a
     * roughing or finishing pass it builds on changed. For 3D toolpaths a change in the cleared
     * floor counts, and so does a change in a clearance link. autoRecalc false skips scheduling
     * but still drops stale results.
     */
    void invalidateStaleResults(Project before, boolean autoRecalc) {
        // Comparing the job without machines means that switching machines alone keeps existing
        // results.
        boolean jobChanged = !before.job.withoutMachines().equals(this.project.job.withoutMachines());
        Map<UUID, VectorPath> oldPaths = new HashMap<>(), newPaths = new HashMap<>();

        // The layer is stripped before comparing, so moving a path to another layer does not force
        // a recompute.
        for (VectorPath p : before.paths) oldPaths.put(p.id, AppModel.unlayered(p));
        for (VectorPath p : this.project.paths) newPaths.put(p.id, AppModel.unlayered(p));
        Map<UUID, ToolpathSpec> oldSpecs = new HashMap<>();
        for (ToolpathSpec s : before.toolpaths) oldSpecs.put(s.id, s);
        // Models are keyed by their frame path, so a changed model stales the toolpaths that use
        // its frame even when the path itself is unchanged.
        Map<UUID, PlacedModel> oldModels = new HashMap<>(), newModels = new HashMap<>();
        // putIfAbsent keeps only the first model per frame path.
        for (PlacedModel m : before.models) oldModels.putIfAbsent(m.frameID, m);
        for (PlacedModel m : this.project.models) newModels.putIfAbsent(m.frameID, m);

        // Cleared floors are computed only when some 3D toolpath exists, because only 3D specs
        // read the floor maps.
        boolean any3D = false;
        for (ToolpathSpec s : this.project.toolpaths) if (AppModel.is3D(s)) { any3D = true; break; }
        Map<UUID, Double> floorsBefore =
                any3D ? ClearedFloor.floors(before, this.plugins.toolpaths) : Map.of();
        Map<UUID, Double> floorsAfter =
                any3D ? ClearedFloor.floors(this.project, this.plugins.toolpaths) : Map.of();
        // Run sheet steps are built only when some step is marked done. Null means clearDone below
        // is skipped.
        List<RunSheetStep> steps = this.project.runSheet.done.isEmpty() ? null : RunSheetModel.steps(this);
        Set<UUID> recalculated = new HashSet<>();
        for (ToolpathSpec spec : this.project.toolpaths) {

            boolean stale = jobChanged;

            ToolpathSpec old = oldSpecs.get(spec.id);
            if (old != null) {
                if (!sameInputs(old, spec)) {
                    stale = true;
                }
            } else {
                stale = true;
            }

            for (UUID pid : spec.pathIDs) {
                if (!Objects.equals(oldPaths.get(pid), newPaths.get(pid))) {
                    stale = true;
                } else if (!Objects.equals(oldModels.get(pid), newModels.get(pid))) {
                    stale = true;
                }
            }

            if (!Objects.equals(before.importedMoves(spec.id), this.project.importedMoves(spec.id))) {
                stale = true;
            }

            // A finishing pass depends on the roughing toolpath with exactly the same path set. A
            // missing roughing pass on both sides counts as unchanged, because sameInputs treats
            // two nulls as equal.
            if (spec.kind.equals(Relief3DFinishingStrategy.kindID)) {
                ToolpathSpec oldRough = roughingOf(before, spec);
                ToolpathSpec newRough = roughingOf(this.project, spec);
                if (!sameInputs(oldRough, newRough)) {
                    stale = true;
                }
            }

            // Also compares what ReliefStock reports as the roughing before this finishing pass in
            // each project, so changes to earlier stock removal stale it.
            if (spec.kind.equals(Relief3DFinishingStrategy.kindID)
                    && !sameInputs(
                            ReliefStock.roughingBefore(spec, before),
                            ReliefStock.roughingBefore(spec, this.project))) stale = true;

            // A detail pass depends on the finishing toolpath covering its model frames, and on
            // what ReliefStock reports as the finishing before it.
            if (spec.kind.equals(Relief3DDetailStrategy.kindID)) {
                ToolpathSpec oldFin = finishingOf(before, spec);
                ToolpathSpec newFin = finishingOf(this.project, spec);
                if (!sameInputs(oldFin, newFin)
                        || !sameInputs(
                                ReliefStock.finishingBefore(spec, before),
                                ReliefStock.finishingBefore(spec, this.project))) stale = true;
            }

            // A 3D toolpath goes stale when the floor already cleared beneath it changes.
            if (AppModel.is3D(spec) && !Objects.equals(floorsBefore.get(spec.id),
                    floorsAfter.get(spec.id))) stale = true;

            // The old side of each clearance link comes from before's specs by ID, and the new
            // side from the current project.
            for (UUID link : AppModel.clearanceLinks(spec, this.project))
                if (!sameInputs(oldSpecs.get(link), this.toolpath(link))) stale = true;
            // A stale toolpath loses its result, error, suggestion and bit advice, and supersede
            // is called on the scheduler for its ID. Only toolpaths that had a result are counted
            // as recalculated for the run sheet.
            if (stale) {
                this.scheduler.supersede(spec.id);
                if (this.results.containsKey(spec.id)) recalculated.add(spec.id);
                this.results.remove(spec.id);
                this.errors.remove(spec.id);
                this.suggestions.remove(spec.id);
                this.bitAdvice.remove(spec.id);
            }
        }
        // Clears done marks only on run sheet steps whose toolpaths had a result that was just
        // dropped.
        if (steps != null) RunSheetModel.clearDone(this, recalculated, steps);

        // Drops results, bit advice and suggestions for toolpaths that no longer exist in the
        // project.
        Set<UUID> ids = new HashSet<>();
        for (ToolpathSpec s : this.project.toolpaths) ids.add(s.id);
        this.results.keySet().retainAll(ids);
        this.bitAdvice.keySet().retainAll(ids);
        this.suggestions.keySet().retainAll(ids);
        if (autoRecalc) this.scheduleAutoRecalc();
    }

    /**
     * Taken from the burin.autoRecalcMillis system property, with a default of 500 ms.
     */
    public static final long defaultAutoRecalcMillis = Long.getLong("burin.autoRecalcMillis", 500);

    /**
     * A negative value turns auto recalculation off in scheduleAutoRecalc; zero fires as soon as
     * the clock thread runs.
     */
    public long autoRecalcDelayMillis = AppModel.defaultAutoRecalcMillis;

    /**
     * True while a debounce timer is waiting. It is cleared when the timer's work runs or when
     * scheduling finds nothing stale.
     */
    public boolean autoRecalcPending;
    private java.util.concurrent.ScheduledFuture<?> autoRecalcTimer;
    /**
     * Incremented on every schedule call. A timer acts only if its captured generation still
     * matches, so an older timer that fires after a newer schedule does nothing even if cancel did
     * not stop it in time.
     */
    private long autoRecalcGeneration;
    /**
     * One daemon thread shared by all models. It only hops onto each model's UI executor, so the
     * recalculation itself runs on the UI side.
     */
    private static final java.util.concurrent.ScheduledExecutorService autoRecalcClock =
            Executors.newSingleThreadScheduledExecutor(
                    r -> {
                        Thread t = new Thread(r, "auto recalculation");
                        t.setDaemon(true);
                        return t;
                    });

    /**
     * Debounces recalculation: each call cancels the pending timer and starts a new one. For
     * example, three edits 100 ms apart with a 500 ms delay give one recalculation 500 ms after
     * the third edit.
     */
    void scheduleAutoRecalc() {
        if (this.autoRecalcDelayMillis < 0) return;
        // cancel(false) does not interrupt a timer task that is already running; the generation
        // check covers that case.
        if (this.autoRecalcTimer != null) this.autoRecalcTimer.cancel(false);
        this.autoRecalcTimer = null;

        this.autoRecalcGeneration += 1;
        // With nothing stale no timer is started, and the pending flag is cleared.
        if (this.autoRecalcCandidates().isEmpty()) {
            this.autoRecalcPending = false;
            return;
        }
        long generation = this.autoRecalcGeneration;
        this.autoRecalcPending = true;
        this.autoRecalcTimer =
                AppModel.autoRecalcClock.schedule(
                        () -> {
                            this.ui.execute(
                                    () -> {
                                        // Runs only if no newer schedule call happened between
                                        // this timer starting and its UI task running.
                                        if (generation == this.autoRecalcGeneration)
                                            this.autoRecalculate();
                                    });
                        },
                        this.autoRecalcDelayMillis,
                        TimeUnit.MILLISECONDS);
    }

    /**
     * Toolpaths with no result, no error and no computation in progress, in project order.
     */
    public List<UUID> autoRecalcCandidates() {
        List<UUID> out = new ArrayList<>();
        for (ToolpathSpec s : this.project.toolpaths) {
            if (this.results.containsKey(s.id) || this.errors.containsKey(s.id)
                    || this.computing.contains(s.id)) continue;
            out.add(s.id);
        }
        return out;
    }

    /**
     * Queues each candidate with enqueue(id, false), the same form computeAllStale uses; compute
     * uses true. changed() runs only if something was queued.
     */
    public void autoRecalculate() {
        this.autoRecalcTimer = null;
        this.autoRecalcPending = false;
        boolean queued = false;
        // While a toolpath state override is set, nothing is recalculated automatically.
        if (this.toolpathStateOverride == null)
            for (UUID id : this.autoRecalcCandidates()) {
                this.scheduler.enqueue(id, false);
                queued = true;
            }
        if (queued) this.changed();
    }

    /**
     * Returns p itself when it has no layer, otherwise a copy with the layer cleared, so the
     * project's own path is not modified.
     */
    private static VectorPath unlayered(VectorPath p) {
        if (p.layerID == null) return p;
        VectorPath q = p.copy();
        q.layerID = null;
        return q;
    }

    /**
     * Adds every path that shares a group with an input path, then every detail path of models
     * whose frame is now included. For example, selecting one letter of a grouped word returns all
     * of its letters. Detail paths added in the second step are not expanded by group again.
     */
    public Set<UUID> expandGroups(Set<UUID> ids) {
        Set<UUID> out = new LinkedHashSet<>(ids);
        Set<UUID> groups = new HashSet<>();
        for (VectorPath p : this.project.paths) if (ids.contains(p.id) && p.groupID != null) groups.add(p.groupID);
        if (!groups.isEmpty())
            for (VectorPath p : this.project.paths) if (p.groupID != null && groups.contains(p.groupID)) out.add(p.id);

        for (PlacedModel m : this.project.models) {
            if (m.details.isEmpty() || !out.contains(m.frameID)) continue;
            for (com.evmevik.burin.core.relief.SurfaceDetail d : m.details)
                for (VectorPath p : this.project.detailPaths(d)) out.add(p.id);
        }
        return out;
    }

    public com.evmevik.burin.core.relief.DetailCandidate detailCandidate() {
        return this.project.detailCandidate(this.selection);
    }

    public com.evmevik.burin.core.relief.PlacedModel selectedModel() {
        return this.project.selectedModel(this.selection);
    }

    /**
     * Uses the selected model, or the only model when exactly one exists; otherwise it does
     * nothing.
     */
    public void openTraceDetail() {
        com.evmevik.burin.core.relief.PlacedModel m = this.selectedModel();
        if (m == null && this.project.models.size() == 1) m = this.project.models.get(0);
        if (m == null) return;
        this.traceDetailModelID = m.id;
        this.showTraceDetail = true;
        this.changed();
    }

    public void openDepthMapExport(java.util.UUID modelID) {
        DepthMapExport.openDepthMapExport(this, modelID);
    }

    public void openDepthMapExport() {
        openDepthMapExport(null);
    }

    public boolean saveDepthMap(
            java.util.UUID modelID, com.evmevik.burin.core.relief.DepthMapImage.Options options) {
        return DepthMapExport.saveDepthMap(this, modelID, options);
    }

    public void traceDepthMapAsImage(java.util.UUID modelID, boolean fromSheet) {
        DepthMapExport.traceDepthMapAsImage(this, modelID, fromSheet);
    }

    public void presentQueuedImageTrace() {
        DepthMapExport.presentQueuedImageTrace(this);
    }

    /**
     * Derives the simplification tolerance from pixel size: px is frame width per image pixel, and
     * the tolerance is 0.6 px but at least 0.05. For example, a frame 100 wide over 1000 pixels
     * gives px 0.1 and tolerance 0.06; over 200 pixels, px 0.5 and tolerance 0.3. The max with 1
     * guards a zero image width.
     */
    public void addTracedVectors(
            TraceResult t,
            com.evmevik.burin.desktop.model.TraceSeed seed) {
        double px = seed.frame().width() / Math.max(1, t.imageWidth);
        this.addTracedVectors(t.placed(seed.frame()), Math.max(0.05, 0.6 * px), false);
    }

    public int traceModelDetail() {
        return traceModelDetail(null, new com.evmevik.burin.core.relief.ReliefTrace.Options());
    }

    public int traceModelDetail(java.util.UUID modelID) {
        return traceModelDetail(modelID, new com.evmevik.burin.core.relief.ReliefTrace.Options());
    }

    /**
     * Resolves the model in order: the argument, the trace dialog's model, the selected model,
     * then the first model. Returns how many paths were added. The result is 0 when there is no
     * model, the ID is unknown, nothing is traced, or the trace throws.
     */
    public int traceModelDetail(
            java.util.UUID modelID,
            com.evmevik.burin.core.relief.ReliefTrace.Options options) {
        UUID id = modelID;
        if (id == null) id = this.traceDetailModelID;
        if (id == null) {
            var sm = this.selectedModel();
            if (sm != null) id = sm.id;
        }
        if (id == null && !this.project.models.isEmpty()) id = this.project.models.get(0).id;
        if (id == null) return 0;
        com.evmevik.burin.core.relief.PlacedModel m = null;
        for (var pm : this.project.models)
            if (pm.id.equals(id)) {
                m = pm;
                break;
            }
        if (m == null) return 0;
        List<VectorPath> added;
        try {
            added = this.project.tracedDetailPaths(id, options);
        } catch (RuntimeException e) {
            return 0;
        }
        return addTracedDetail(added, m, "Trace model detail");
    }

    public int traceModelLevel(com.evmevik.burin.core.relief.ReliefTrace.LevelOptions options) {
        return traceModelLevel(null, options);
    }

    /**
     * Same model resolution and zero-on-failure rules as traceModelDetail, but traces a single
     * height level.
     */
    public int traceModelLevel(
            java.util.UUID modelID,
            com.evmevik.burin.core.relief.ReliefTrace.LevelOptions options) {
        UUID id = modelID;
        if (id == null) id = this.traceDetailModelID;
        if (id == null) {
            var sm = this.selectedModel();
            if (sm != null) id = sm.id;
        }
        if (id == null && !this.project.models.isEmpty()) id = this.project.models.get(0).id;
        if (id == null) return 0;
        com.evmevik.burin.core.relief.PlacedModel m = null;
        for (var pm : this.project.models)
            if (pm.id.equals(id)) {
                m = pm;
                break;
            }
        if (m == null) return 0;
        List<VectorPath> added;
        try {
            added = this.project.tracedLevelPaths(id, options);
        } catch (RuntimeException e) {
            return 0;
        }
        return addTracedDetail(added, m, "Trace model at a height");
    }

    /**
     * Any runtime failure while reading the height map or computing the level yields null.
     */
    public Double defaultTraceLevel(com.evmevik.burin.core.relief.PlacedModel model) {
        try {
            return com.evmevik.burin.core.relief.ReliefTrace.defaultLevel(
                    model.heightMap(), model.depth);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Adds the traced paths in one undoable edit. It then selects them together with the model's
     * frame and opens the Emboss & Engrave inspector section. setSelection drops IDs that did not
     * make it into the project, for example when the edit was refused.
     */
    private int addTracedDetail(
            List<VectorPath> added,
            com.evmevik.burin.core.relief.PlacedModel m,
            String label) {
        if (added.isEmpty()) return 0;
        this.pendingDetailTip = null;
        List<VectorPath> copy = List.copyOf(added);
        this.mutate(label, p -> p.paths.addAll(copy));
        Set<UUID> sel = new LinkedHashSet<>();
        for (VectorPath v : copy) sel.add(v.id);
        sel.add(m.frameID);
        this.setSelection(sel);

        this.showInspectorSection("Emboss & Engrave");
        return copy.size();
    }

    /**
     * When the candidate already has a detail whose paths are exactly the candidate's members,
     * only its carve changes. Otherwise a new detail is created that inherits height, line width,
     * wall and wall angle from the existing detail, or uses 0.5, 0.5, straight and 45 when there
     * is none.
     */
    public void addDetail(com.evmevik.burin.core.relief.SurfaceDetail.Carve carve) {
        DetailCandidate c = this.detailCandidate();
        if (c == null) return;
        this.pendingDetailTip = null;

        com.evmevik.burin.core.relief.SurfaceDetail keep = c.detail();
        this.mutate(
                carve == com.evmevik.burin.core.relief.SurfaceDetail.Carve.emboss
                        ? "Emboss"
                        : "Engrave",
                p -> {
                    Set<UUID> members = new HashSet<>(c.members());
                    Set<UUID> have = new HashSet<>();
                    if (keep != null)
                        for (VectorPath v : p.detailPaths(keep)) have.add(v.id);
                    // Membership is compared as sets, so the order of paths does not matter.
                    if (keep != null && have.equals(members)) {

                        com.evmevik.burin.core.relief.SurfaceDetail d = keep.copy();
                        d.carve = carve;
                        p.setDetail(d);
                    } else {

                        p.addDetail(
                                c.members(),
                                c.model().id,
                                carve,
                                keep != null ? keep.height : 0.5,
                                keep != null ? keep.lineWidth : 0.5,
                                keep != null
                                        ? keep.wall
                                        : com.evmevik.burin.core.relief.SurfaceDetail.Wall.straight,
                                keep != null ? keep.wallAngle : 45);
                    }
                });
    }

    public void removeDetail() {
        this.pendingDetailTip = null;
        com.evmevik.burin.core.relief.DetailCandidate c = this.detailCandidate();
        if (c == null || c.detail() == null) return;
        this.mutate("Remove from model", p -> p.removeDetail(c.members()));
    }

    public void setDetail(com.evmevik.burin.core.relief.SurfaceDetail detail) {
        com.evmevik.burin.core.relief.SurfaceDetail d = detail.copy();
        this.mutate("Edit emboss", p -> p.setDetail(d));
    }

    /**
     * Sets the detail's laser mode, reusing or creating the detail as addDetail does. A new detail
     * keeps the old one's carve, or none. It then drafts and commits a laser engrave toolpath on
     * the same members right away. Laser.none is ignored.
     */
    public void addLaserDetail(com.evmevik.burin.core.relief.SurfaceDetail.Laser mode) {
        if (mode == com.evmevik.burin.core.relief.SurfaceDetail.Laser.none) return;
        com.evmevik.burin.core.relief.DetailCandidate c = this.detailCandidate();
        if (c == null) return;
        this.pendingDetailTip = null;

        com.evmevik.burin.core.relief.SurfaceDetail keep = c.detail();
        this.mutate(
                mode == com.evmevik.burin.core.relief.SurfaceDetail.Laser.line
                        ? "Laser line"
                        : "Laser fill",
                p -> {
                    Set<UUID> members = new HashSet<>(c.members());
                    Set<UUID> have = new HashSet<>();
                    if (keep != null)
                        for (VectorPath v : p.detailPaths(keep)) have.add(v.id);
                    com.evmevik.burin.core.relief.SurfaceDetail d;
                    if (keep != null && have.equals(members)) {
                        d = keep.copy();
                    } else {

                        com.evmevik.burin.core.relief.SurfaceDetail added =
                                p.addDetail(
                                        c.members(),
                                        c.model().id,
                                        com.evmevik.burin.core.relief.SurfaceDetail.Carve.none,
                                        keep != null ? keep.height : 0.5,
                                        keep != null ? keep.lineWidth : 0.5,
                                        keep != null
                                                ? keep.wall
                                                : com.evmevik.burin.core.relief.SurfaceDetail.Wall
                                                        .straight,
                                        keep != null ? keep.wallAngle : 45);
                        if (added == null) return;
                        d = added.copy();
                        d.carve =
                                keep != null
                                        ? keep.carve
                                        : com.evmevik.burin.core.relief.SurfaceDetail.Carve.none;
                    }
                    d.laser = mode;
                    p.setDetail(d);
                });

        // The first laser among the suited tools, or the first default laser when there is none.
        Tool tool = null;
        for (Tool t : this.toolsForMaterialOrAll()) if (tool == null && t.isLaser()) tool = t;
        if (tool == null) tool = Tool.laserDefaults.get(0);
        com.evmevik.burin.core.toolpaths.LaserEngraveStrategy strategy =
                new com.evmevik.burin.core.toolpaths.LaserEngraveStrategy();
        int count = 1;
        for (ToolpathSpec s : this.project.toolpaths)
            if (s.kind.equals(strategy.kind())) count++;
        ToolpathSpec spec =
                strategy.defaultSpec(
                        "Laser "
                                + (mode == com.evmevik.burin.core.relief.SurfaceDetail.Laser.line
                                        ? "Line"
                                        : "Fill")
                                + " "
                                + count,
                        tool,
                        c.members(),
                        this.project.job);
        spec.parameters.set(
                com.evmevik.burin.core.toolpaths.LaserEngraveStrategy.mode.key(),
                mode == com.evmevik.burin.core.relief.SurfaceDetail.Laser.line
                        ? com.evmevik.burin.core.toolpaths.LaserEngraveStrategy.Mode.line.rawValue
                        : com.evmevik.burin.core.toolpaths.LaserEngraveStrategy.Mode.fill.rawValue);
        // The layer is chosen from the members and the active layer, and the layer defaults are
        // then applied to the spec.
        spec.layerID = this.project.layerForNewToolpath(c.members(), this.activeLayerID);
        this.project.applyLayerDefaults(spec, true, strategy.parameters());

        this.commitDraft(new ToolpathDraft(spec, true, null));
    }

    public LaserMachine selectedLaser() {
        return JobMachinesModel.jobLaser(this);
    }

    /**
     * Returns the first result warning the laser focus check recognises, or null when there is no
     * result or no warning matches.
     */
    public String focusWarning(UUID id) {
        ToolpathResult r = this.results.get(id);
        if (r == null) return null;
        for (String w : r.warnings) if (com.evmevik.burin.core.laser.LaserFocus.isFocusWarning(w)) return w;
        return null;
    }

    /**
     * Smallest ball radius among the finishing candidates. A tie keeps the earlier tool, and null
     * means none qualifies.
     */
    public static Tool smallestBallNose(List<Tool> tools) {
        Tool best = null;
        for (Tool t : tools) {
            if (!ReliefDetail.isFinishingCandidate(t)) continue;
            if (best == null || t.ballRadius() < best.ballRadius()) best = t;
        }
        return best;
    }

    public List<VectorPath> selectedPaths() {
        List<VectorPath> out = new ArrayList<>();
        for (VectorPath p : this.project.paths) if (this.selection.contains(p.id)) out.add(p);
        return out;
    }

    /**
     * Union of the selected paths' bounds, starting from the empty rectangle, so an empty
     * selection gives an empty result. The selection transforms check isEmpty before using the
     * center.
     */
    public Rect2 selectionBounds() {
        Rect2 b = Rect2.empty;
        for (VectorPath p : this.project.paths) if (this.selection.contains(p.id)) b = b.union(p.bounds());
        return b;
    }

    /**
     * Replaces the selection with every path not in unselectablePathIDs, in project order.
     */
    public void selectAll() {

        Set<UUID> blocked = this.project.unselectablePathIDs();
        this.selection = new LinkedHashSet<>();
        for (VectorPath p : this.project.paths) if (!blocked.contains(p.id)) this.selection.add(p.id);
        this.changed();
    }

    public void deleteSelection() {
        this.deleteSelection(null);
    }

    public void deleteSelection(String label) {
        this.deleteSelection(label, false);
    }

    /**
     * Removes the selected paths and strips their IDs from every toolpath, which can leave a
     * toolpath with no paths. The default label is "Delete vector" for one path, otherwise "Delete
     * 3 vectors" and so on.
     */
    public void deleteSelection(String label, boolean confirmed) {
        if (this.selection.isEmpty()) return;
        Set<UUID> sel = new HashSet<>(this.selection);
        // When not confirmed and confirmingArrayDelete returns true, nothing is deleted here.
        if (!confirmed && ArraysModel.confirmingArrayDelete(this, sel, label)) return;
        this.mutate(
                label != null
                        ? label
                        : sel.size() == 1 ? "Delete vector" : "Delete " + (sel.size()) + " vectors",
                p -> {
                    // sel is a copy taken before the edit, because the lambda runs on the project
                    // copy.
                    p.paths.removeIf(x -> sel.contains(x.id));
                    for (ToolpathSpec t : p.toolpaths) t.pathIDs.removeIf(sel::contains);
                });
        // The selection is cleared even when mutate refused the edit.
        this.selection = new LinkedHashSet<>();
        this.changed();
    }

    public void transformSelection(Transform2D t) {
        this.transformSelection(t, "Move");
    }

    /**
     * Copies the selection first because the lambda reads it while editing the project copy. An
     * empty selection does nothing.
     */
    public void transformSelection(Transform2D t, String label) {
        Set<UUID> sel = new HashSet<>(this.selection);
        if (sel.isEmpty()) return;
        this.mutate(label, p -> p.transformVectors(sel, t));
    }

    public void addPaths(List<VectorPath> paths, boolean select) {
        this.addPaths(paths, select, "Draw");
    }

    public void addPaths(List<VectorPath> paths) {
        this.addPaths(paths, true, "Draw");
    }

    /**
     * Adds copies of the given paths in one edit. When select is true, the selection becomes the
     * given paths' IDs.
     */
    public void addPaths(List<VectorPath> paths, boolean select, String label) {
        if (paths.isEmpty()) return;
        this.mutate(label, p -> {
            for (VectorPath path : paths) p.paths.add(path.copy());
        });
        // The selection is replaced without filtering; the changed() call below filters it.
        if (select) {
            this.selection = new LinkedHashSet<>();
            for (VectorPath x : paths) this.selection.add(x.id);
        }
        this.changed();
    }

    /**
     * True when at least two paths are selected and they are not already exactly one whole group.
     * For example, with a group G of three paths, selecting all three returns false, while
     * selecting two of them, or one path of G plus an ungrouped path, returns true.
     */
    public boolean canGroupSelection() {
        List<VectorPath> paths = this.selectedPaths();
        if (paths.size() <= 1) return false;
        Set<UUID> groups = new HashSet<>();
        boolean anyUngrouped = false;
        for (VectorPath p : paths) {
            if (p.groupID == null) {
                anyUngrouped = true;
            } else {
                groups.add(p.groupID);
            }
        }
        // Any ungrouped path or more than one group means grouping would change something.
        if (anyUngrouped || groups.size() != 1) return true;

        UUID g = groups.iterator().next();
        for (VectorPath p : this.project.paths)
            if ((g.equals(p.groupID)) && !this.selection.contains(p.id)) return true;
        return false;
    }

    public boolean canUngroupSelection() {
        for (VectorPath p : this.selectedPaths()) if (p.groupID != null) return true;
        return false;
    }

    public java.util.List<TextBlock> selectedTextBlocks() {
        return VectorCreation.selectedTextBlocks(this);
    }

    public boolean selectionIsText() {
        return VectorCreation.selectionIsText(this);
    }

    public void addText(TextBlock block, List<VectorPath> paths, String label) {
        VectorCreation.addText(this, block, paths, null, label);
    }

    public void addText(
            TextBlock block, List<VectorPath> paths, UUID removing, String label) {
        VectorCreation.addText(this, block, paths, removing, label);
    }

    public void setTextAlignment(
            TextAlignment alignment, List<UUID> ids) {
        VectorCreation.setTextAlignment(this, alignment, ids);
    }

    public TextBlock editableTextBlock(UUID pathID) {
        return VectorCreation.editableTextBlock(this, pathID);
    }

    public TextBlock editableTextBlock() {
        return VectorCreation.editableTextBlock(this, null);
    }

    public void beginEditText(TextBlock block) {
        VectorCreation.beginEditText(this, block);
    }

    public boolean beginEditTextAtPath(UUID pathID) {
        return VectorCreation.beginEditTextAtPath(this, pathID);
    }

    public boolean openForEditing(UUID pathID) {
        return beginEditTextAtPath(pathID);
    }

    public boolean textEditRedrawsShapes(UUID id) {
        return VectorCreation.textEditRedrawsShapes(this, id);
    }

    public double textDrawnScale(UUID id) {
        return VectorCreation.textDrawnScale(this, id);
    }

    public void updateText(TextBlock block) {
        VectorCreation.updateText(this, block);
    }

    public static Boolean relayoutText(Project p, TextBlock block) {
        return VectorCreation.relayoutText(p, block);
    }

    public static List<PathCurve> layout(TextBlock b, Project p) {
        return VectorCreation.layout(b, p);
    }

    public com.evmevik.burin.core.TextFieldValues fieldValues() {
        return FieldText.fieldValues(this, java.time.Instant.now());
    }

    public void scheduleFieldRefresh() {
        FieldText.scheduleFieldRefresh(this);
    }

    public void refreshFields() {
        FieldText.refreshFields(this, java.time.Instant.now());
    }

    public void tickFieldClock() {
        FieldText.tickFieldClock(this);
    }

    void setFieldClockRunning(boolean running) {
        if (this.fieldClockRunning == running) return;
        this.fieldClockRunning = running;
        if (this.onFieldClock != null) this.onFieldClock.accept(running);
    }

    public void refreshFields(java.time.Instant date) {
        FieldText.refreshFields(this, date);
    }

    public void refreshFields(java.time.Instant date, boolean fromClock) {
        FieldText.refreshFields(this, date, fromClock);
    }

    public void refreshFieldsFromClock() {
        this.refreshFields(java.time.Instant.now(), true);
    }

    public void advanceTextCounter() {
        FieldText.advanceTextCounter(this);
    }

    public String addBarcode(com.evmevik.burin.core.barcodes.BarcodeSettings settings) {
        return FieldText.addBarcode(this, settings);
    }

    public void addTracedVectors(List<List<Vec2>> loops) {
        VectorCreation.addTracedVectors(this, loops, 0.05);
    }

    public void addTracedVectors(List<List<Vec2>> loops, double tolerance) {
        VectorCreation.addTracedVectors(this, loops, tolerance);
    }

    public void addTracedVectors(
            List<List<Vec2>> loops, double tolerance, boolean centred) {
        VectorCreation.addTracedVectors(this, loops, tolerance, centred);
    }

    public com.evmevik.burin.core.VectorOptimizer.Report optimizeVectors(
            com.evmevik.burin.core.VectorOptimizer.Options options) {
        return VectorCreation.optimizeVectors(this, options);
    }

    /**
     * 6.35 when the job is in inches, 5.0 otherwise. Pastes and duplicates offset by this amount
     * right and down.
     */
    private double pasteNudge() {
        return units() == Units.inches ? 6.35 : 5.0;
    }

    /**
     * Writes both the encoded vectors and an SVG rendering. An encoding failure leaves the
     * pasteboard untouched. Resetting pasteCount puts the first paste of the new content one nudge
     * away.
     */
    public void copySelection() {
        List<VectorPath> paths = this.selectedPaths();
        if (paths.isEmpty()) return;
        byte[] data;
        try {
            data = new VectorClipboard(paths).encoded();
        } catch (RuntimeException e) {
            return;
        }
        this.pasteboard.write(data, VectorClipboard.svg(paths));
        this.pasteCount = 0;
        this.changed();
    }

    /**
     * The copy must happen before the delete, which clears the selection.
     */
    public void cutSelection() {
        if (this.selection.isEmpty()) return;
        this.copySelection();
        this.deleteSelection("Cut");
    }

    /**
     * Checks in the same order paste reads its sources: native vectors, SVG text, SVG file, then
     * an image.
     */
    public boolean canPaste() {
        if (this.pasteboard.vectors() != null) return true;
        String s = this.pasteboard.string();
        if (s != null && AppModel.looksLikeSVG(s)) return true;
        return this.pasteboard.svgFile() != null || this.pasteboard.image() != null;
    }

    public void paste() {
        this.paste(null);
    }

    /**
     * Tries the sources in order: native vectors, SVG text, an SVG file, and an image only when no
     * paths came out. With no point, native vectors move by pasteCount nudges; the third paste in
     * an inch job moves by (19.05, -19.05). With a point, the pasted bounds are centered on it. A
     * clipboard that fails to decode is treated as absent.
     */
    public void paste(Vec2 point) {
        List<VectorPath> paths = new ArrayList<>();
        VectorClipboard clip = null;
        byte[] data = this.pasteboard.vectors();
        if (data != null) {
            try {
                clip = VectorClipboard.decode(data);
            } catch (RuntimeException e) {
                clip = null;
            }
        }
        String text = this.pasteboard.string();
        Path svgFile = this.pasteboard.svgFile();
        if (clip != null) {
            // Only point-less pastes advance the counter, so pasting at a point does not change
            // where the next plain paste lands.
            if (point == null) this.pasteCount++;
            Vec2 nudge =
                    point == null ? new Vec2(this.pasteNudge(), -this.pasteNudge()).times(this.pasteCount) : Vec2.zero;
            paths = new ArrayList<>(clip.pastedPaths(nudge));
        } else if (text != null && AppModel.looksLikeSVG(text)) {
            paths = this.pastedSVG(text.getBytes(StandardCharsets.UTF_8), point);
        } else if (svgFile != null) {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(svgFile);
            } catch (IOException e) {
                bytes = null;
            }
            if (bytes != null) paths = this.pastedSVG(bytes, point);
        }
        if (paths.isEmpty()) {
            VectorPasteboard.ImageData image = this.pasteboard.image();
            if (image != null) LaserJobs.pasteImage(this, image.data(), image.name(), point);
            return;
        }
        // Every source is centered on the point; native vectors had a zero nudge in that case.
        if (point != null) {
            Rect2 b = AppModel.bounds(paths);
            Vec2 c = new Vec2((b.minX() + b.maxX()) / 2, (b.minY() + b.maxY()) / 2);
            Transform2D t = Transform2D.translation(point.x() - c.x(), point.y() - c.y());
            paths.replaceAll(p -> p.transformed(t));
        }
        this.addPaths(paths, true, "Paste");
        this.sidebarTab = SidebarTab.design;
        this.activeToolID = "select";
        this.changed();
    }

    /**
     * Puts all pasted SVG paths under one new group ID. With no point, paths lying entirely off
     * the material move so their bounds start one nudge in from the origin. Import warnings become
     * an alert card, and a parse failure returns an empty list.
     */
    private List<VectorPath> pastedSVG(byte[] svg, Vec2 point) {
        List<VectorPath> paths = new ArrayList<>();
        SVGImporter.Result r;
        try {
            r = SVGImporter.importSVG(svg);
        } catch (RuntimeException e) {
            return paths;
        }
        UUID g = UUID.randomUUID();
        for (var p : r.paths) {
            VectorPath c = p.copy();
            c.groupID = g;
            paths.add(c);
        }
        Rect2 b = AppModel.bounds(paths);
        // Empty bounds and paths that overlap the material stay where the SVG placed them.
        if (point == null
                && !b.isEmpty()
                && !this.project.job.materialRect().intersects(b)) {
            double nudge = this.pasteNudge();
            Transform2D t = Transform2D.translation(-b.minX() + nudge, -b.minY() + nudge);
            paths.replaceAll(p -> p.transformed(t));
        }
        if (!r.warnings.isEmpty()) {
            this.alert = AlertMessage.importCard("Pasted", ImportNote.notes(r.warnings));
        }
        return paths;
    }

    /**
     * Always offsets by exactly one nudge, independent of pasteCount, and selects the new copies.
     */
    public void duplicateSelection() {
        List<VectorPath> paths = this.selectedPaths();
        if (paths.isEmpty()) return;
        this.addPaths(new VectorClipboard(paths).pastedPaths(new Vec2(this.pasteNudge(), -this.pasteNudge())), true, "Duplicate");
    }

    /**
     * Only the first 2000 characters are lowercased and scanned for "<svg", so a very long string
     * costs little, but a tag that starts after that point is not found.
     */
    static boolean looksLikeSVG(String s) {
        String head = s.substring(0, Math.min(2000, s.length())).toLowerCase(Locale.ROOT);
        return head.contains("<svg");
    }

    /**
     * Needs at least two selected paths. A fresh group ID replaces any group those paths were in.
     */
    public void groupSelection() {
        Set<UUID> sel = new HashSet<>(this.selection);
        if (sel.size() <= 1) return;
        UUID g = UUID.randomUUID();
        this.mutate("Group", p -> {
            for (VectorPath x : p.paths) if (sel.contains(x.id)) x.groupID = g;
        });
    }

    public void ungroupSelection() {
        Set<UUID> sel = new HashSet<>(this.selection);
        this.mutate("Ungroup", p -> {
            for (VectorPath x : p.paths) if (sel.contains(x.id)) x.groupID = null;
        });
    }

    public void centerSelectionOnMaterial() {
        Rect2 b = this.selectionBounds();
        if (b.isEmpty()) return;
        Vec2 c = this.project.job.materialRect().center();
        this.transformSelection(
                Transform2D.translation(c.x() - b.center().x(), c.y() - b.center().y()),
                "Center on material");
    }

    public void rotateSelection(double degrees) {
        Rect2 b = this.selectionBounds();
        if (b.isEmpty()) return;
        this.transformSelection(
                Transform2D.rotation(degrees * Math.PI / 180, b.center()), "Rotate");
    }

    /**
     * Flips about the selection center by moving the center to the origin, scaling by -1 on one
     * axis and moving back. transformVectors receives true here, which the other selection
     * transforms do not pass.
     */
    public void mirrorSelection(boolean horizontal) {
        Rect2 b = this.selectionBounds();
        if (b.isEmpty()) return;
        Vec2 c = b.center();
        Transform2D t =
                Transform2D.translation(c.x(), c.y())
                        .concatenating(
                                Transform2D.scale(horizontal ? -1 : 1, horizontal ? 1 : -1))
                        .concatenating(Transform2D.translation(-c.x(), -c.y()));
        Set<UUID> sel = new HashSet<>(this.selection);
        this.mutate(
                horizontal ? "Flip horizontal" : "Flip vertical", p -> p.transformVectors(sel, t, true));
    }

    /**
     * Each scale factor is the requested size over the current size. It is ignored for missing or
     * non-positive sizes and for degenerate bounds. With lockAspect, a changed width ratio wins,
     * otherwise a changed height ratio. The old min corner maps to (x, y). For example, 10 by 20
     * bounds at (0,0) resized to width 30 with lockAspect give sx = sy = 3 and a 30 by 60 result.
     */
    public void setSelectionBounds(
            Double x, Double y, Double width, Double height, boolean lockAspect) {
        Rect2 b = this.selectionBounds();
        if (b.isEmpty()) return;
        double sx = 1, sy = 1;
        if (width != null && b.width() > 1e-9 && width > 0) sx = width / b.width();
        if (height != null && b.height() > 1e-9 && height > 0) sy = height / b.height();
        // Ratios within 1e-12 of 1 count as unchanged, so the other dimension's ratio can take
        // over.
        if (lockAspect) {
            if (width != null && Math.abs(sx - 1) > 1e-12) sy = sx;
            else if (height != null && Math.abs(sy - 1) > 1e-12) sx = sy;
        }
        // A zero-width or zero-height selection, such as a horizontal line, is never scaled on
        // that axis.
        if (b.width() <= 1e-9) sx = 1;
        if (b.height() <= 1e-9) sy = 1;
        double nx = x != null ? x : b.minX();
        double ny = y != null ? y : b.minY();
        Transform2D t =
                Transform2D.translation(nx, ny)
                        .concatenating(Transform2D.scale(sx, sy))
                        .concatenating(Transform2D.translation(-b.minX(), -b.minY()));
        this.transformSelection(t, (width == null && height == null) ? "Move" : "Resize");
    }

    /**
     * Linear search by ID. Null or an unknown ID returns null.
     */
    public ToolpathSpec toolpath(UUID id) {
        if (id == null) return null;
        for (ToolpathSpec s : this.project.toolpaths) if (s.id.equals(id)) return s;
        return null;
    }

    public void newToolpath(ToolpathKind kind) {
        this.newToolpath(kind, null);
    }

    /**
     * Refuses with an alert when no strategy is installed, when the strategy is companion-only,
     * when the target layer is locked, or when there are no vectors. The tool is the first suited
     * tool of the preferred type, else the first of the right machine kind, else the first default
     * laser or first suited tool. Finishing and detail kinds then switch to a reach-based or
     * smallest ball-nose pick. The result is only a draft until commitDraft.
     */
    public void newToolpath(ToolpathKind kind, UUID layer) {
        ToolpathStrategy strategy = this.plugins.toolpaths.strategy(kind);
        if (strategy == null) {
            this.alert = new AlertMessage(
                    "Toolpath unavailable",
                    "No strategy is installed for \u201c" + (kind.rawValue()) + "\u201d.");
            this.changed();
            return;
        }
        if (strategy.isCompanion()) {
            this.alert = new AlertMessage(
                    "Add it from another toolpath",
                    "A " + (strategy.label())
                            + " toolpath goes with a V-Carve, V-Carve Inlay or"
                            + " Pocket: turn on \u201cClear the bulk first with a bigger end mill\u201d"
                            + " in that toolpath's settings.");
            this.changed();
            return;
        }

        // With a layer, vectors come from pathIDsForNewToolpath using the layer and selection;
        // otherwise they are the selected paths in project order.
        Layer onLayer = layer != null ? this.project.layer(layer) : null;
        if (onLayer != null && onLayer.locked) {
            this.alert = new AlertMessage(
                    "Layer is locked",
                    "Unlock \u201c" + onLayer.name + "\u201d to add toolpaths to it.");
            this.changed();
            return;
        }
        List<UUID> ids = new ArrayList<>();
        if (layer != null) {

            ids.addAll(this.project.pathIDsForNewToolpath(layer, this.selection));
        } else {
            for (VectorPath p : this.project.paths)
                if (this.selection.contains(p.id)) ids.add(p.id);
        }
        if (ids.isEmpty()) {

            if (onLayer != null) {
                this.alert = new AlertMessage(
                        "No vectors on \u201c" + onLayer.name + "\u201d",
                        "Draw or move vectors onto the layer first, then add the toolpath."
                );
            } else {
                this.alert = new AlertMessage(
                        "Select vectors first",
                        "Select the vectors to machine in the 2D view, then create the toolpath.");
            }
            this.changed();
            return;
        }
        // The last fallback reads element 0 of this list.
        List<Tool> tools = this.toolsForMaterialOrAll();
        ToolType wanted =
                strategy.preferredToolType() != null ? strategy.preferredToolType() : ToolType.endMill;
        boolean laser = strategy.machine() == MachineKind.laser;
        Tool preferred = null;
        for (Tool t : tools) if (preferred == null && t.type == wanted) preferred = t;
        for (Tool t : tools)
            if (preferred == null && (t.isLaser() == laser)) preferred = t;
        if (preferred == null) {
            preferred = laser ? Tool.laserDefaults.get(0) : tools.get(0);
        }

        // A finishing pass takes the best reach-based tool for its paths when one is found.
        if (kind.equals(Relief3DFinishingStrategy.kindID)) {
            com.evmevik.burin.core.relief.ReliefDetail.BestTool best =
                    ReliefReach.bestFinishingTool(tools, ids, this.project);
            if (best != null) preferred = best.tool();
        }

        if (kind.equals(Relief3DDetailStrategy.kindID)) {
            Tool small = AppModel.smallestBallNose(tools);
            if (small != null) preferred = small;
        }
        // Numbered after existing toolpaths of this kind; with two already present, the name ends
        // in 3.
        int count = 1;
        for (ToolpathSpec s : this.project.toolpaths) if (s.kind.equals(strategy.kind())) count++;
        ToolpathSpec spec =
                strategy.defaultSpec(strategy.label() + " " + count, preferred, ids, this.project.job);
        spec.layerID = onLayer != null ? layer : this.project.layerForNewToolpath(ids, this.activeLayerID);
        String note = this.project.applyLayerDefaults(
                spec,
                strategy.machine() == MachineKind.laser,
                strategy.parameters());
        this.toolpathDraft = new ToolpathDraft(spec, true, null);
        this.toolpathDraft.layerNote = note;
        this.changed();
    }

    /**
     * Edits a copy of the spec, so closing the draft without committing leaves the project
     * untouched. The clearance companion's tool is carried along so the editor can show and change
     * it. Toolpaths on locked layers are refused with an alert.
     */
    public void editToolpath(UUID id) {
        ToolpathSpec spec = this.toolpath(id);
        if (spec == null || !this.unlockedToolpath(spec)) return;
        ToolpathSpec companion = AppModel.clearanceCompanion(spec.id, this.project);
        // The false flag marks the draft as an edit rather than a new toolpath; commitDraft uses
        // it for the label and plug creation.
        this.toolpathDraft = new ToolpathDraft(spec.copy(), false, companion != null ? companion.tool.copy() : null);
        this.toolpathDraft.layerNote = this.project.layerNoteEditing(spec);
        if (spec.kind.equals(ImportedMovesStrategy.kindID)) {
            // Start the editor from the depths already stored with the imported moves.
            ImportedMoves stored = this.project.importedMoves(id);
            if (stored != null) {
                this.toolpathDraft.imported = new ToolpathDraft.ImportedDepths(stored);
                this.toolpathDraft.spec.startDepth = stored.startDepth();
                this.toolpathDraft.spec.cutDepth = stored.cutDepth();
            }
        }
        this.changed();
    }

    /**
     * Writes the draft into the project in one undoable edit. It replaces the spec with the same
     * ID or appends it, adds, updates or removes the clearance companion, applies any
     * imported-moves shift, and sets model carve depths. It then recomputes the spec and its
     * links, and for a new inlay pocket adds the matching plug.
     */
    public void commitDraft(ToolpathDraft draft) {
        ToolpathSpec spec = draft.spec.copy();
        Tool clearance = draft.clearanceTool;
        Double shift = draft.imported != null ? Double.valueOf(draft.imported.shift) : null;
        List<Map.Entry<UUID, Double>> depths = new ArrayList<>(draft.modelDepths.entrySet());
        // Sorted by ID string, so depths are applied in a fixed order whatever the draft map's
        // iteration order.
        depths.sort(Comparator.comparing(e -> e.getKey().toString()));
        this.mutate(
                draft.isNew ? "Create toolpath " + spec.name : "Edit toolpath " + spec.name,
                p -> {
                    boolean replaced = false;
                    for (int i = 0; i < p.toolpaths.size(); i++) {
                        if (p.toolpaths.get(i).id.equals(spec.id)) {
                            p.toolpaths.set(i, spec.copy());
                            replaced = true;
                        }
                    }
                    // A spec not found by ID is appended at the end.
                    if (!replaced) p.toolpaths.add(spec.copy());
                    AppModel.setClearance(clearance, spec, p);
                    // Only the imported moves that belong to this spec are shifted; the loop stops
                    // at the first match.
                    if (shift != null) {
                        for (int k = 0; k < p.importedMoves.size(); k++) {
                            if (p.importedMoves.get(k).specID.equals(spec.id)) {
                                ImportedMoves shifted = p.importedMoves.get(k).copy();
                                shifted.setShift(shift);
                                p.importedMoves.set(k, shifted);
                                break;
                            }
                        }
                    }
                    for (Map.Entry<UUID, Double> e : depths)
                        p.setModelCarveDepth(e.getKey(), e.getValue());
                });
        this.toolpathDraft = null;
        this.sidebarTab = SidebarTab.toolpaths;
        this.computeWithLinks(spec.id);
        if (draft.isNew) this.addInlayPlug(spec);
        this.changed();
    }

    /**
     * With a tool and a parent kind that supports clearance, updates the existing companion's
     * tool, or inserts a new companion just before the parent. Otherwise any companion is removed,
     * so passing a null tool is how a companion is dropped.
     */
    static void setClearance(Tool tool, ToolpathSpec parent, Project p) {
        ToolpathSpec existing = AppModel.clearanceCompanion(parent.id, p);
        if (tool != null && AreaClearanceStrategy.supportedKinds.contains(parent.kind)) {
            if (existing != null) {
                for (ToolpathSpec t : p.toolpaths) if (t.id.equals(existing.id)) t.tool = tool.copy();
            } else {
                for (int i = 0; i < p.toolpaths.size(); i++)
                    if (p.toolpaths.get(i).id.equals(parent.id)) {
                        p.toolpaths.add(i, AreaClearanceStrategy.make(parent, tool));
                        break;
                    }
            }
        } else if (existing != null) {
            p.toolpaths.removeIf(t -> t.id.equals(existing.id));
        }
    }

    public void makeInlayTestCut(UUID id) {
        this.makeInlayTestCut(id, 40);
    }

    /**
     * Finds the non-test inlay pocket and plug that share the picked toolpath's paths, and builds
     * any missing part from a copy of the picked spec. It then adds a test copy of each with the
     * given size and makePlug off, keeping each source's clearance tool. The size defaults to 40,
     * and only inlay toolpaths are accepted.
     */
    public void makeInlayTestCut(UUID id, double size) {
        ToolpathSpec picked = this.toolpath(id);
        if (picked == null || !picked.kind.equals(VCarveInlayStrategy.kindID)) return;

        List<ToolpathSpec> pair = new ArrayList<>();
        // Path lists must match exactly, in order, for a toolpath to count as part of the same
        // inlay pair.
        for (ToolpathSpec t : this.project.toolpaths)
            if (t.kind.equals(VCarveInlayStrategy.kindID)
                    && t.pathIDs.equals(picked.pathIDs)
                    && !VCarveInlayStrategy.isTest(t)) pair.add(t);

        // Part.values() order fixes the order in which the test toolpaths are added.
        List<ToolpathSpec> sources = new ArrayList<>();
        for (VCarveInlayStrategy.Part part : VCarveInlayStrategy.Part.values()) {
            ToolpathSpec found = null;
            for (ToolpathSpec t : pair)
                if (VCarveInlayStrategy.part(t) == part) {
                    found = t;
                    break;
                }
            if (found != null) sources.add(found);
            else {
                ToolpathSpec s = picked.copy();
                s.parameters.set(VCarveInlayStrategy.part.key(), part.rawValue);
                s.name = picked.name + (part == VCarveInlayStrategy.Part.plug ? " plug" : " pocket");
                sources.add(s);
            }
        }
        List<UUID> made = new ArrayList<>();
        this.mutate(
                "Make inlay test cut",
                p -> {
                    for (ToolpathSpec source : sources) {
                        ToolpathSpec test = source.copy();
                        test.id = UUID.randomUUID();
                        test.name = source.name + " test";
                        // makePlug is forced off so that committing or editing a test pocket does
                        // not spawn its own plug.
                        test.parameters.set(VCarveInlayStrategy.testSize.key(), size);
                        test.parameters.set(VCarveInlayStrategy.makePlug.key(), false);
                        p.toolpaths.add(test);
                        ToolpathSpec companion = AppModel.clearanceCompanion(source.id, p);
                        AppModel.setClearance(companion != null ? companion.tool : null, test, p);
                        made.add(test.id);
                    }
                });
        for (UUID u : made) this.computeWithLinks(u);
    }

    /**
     * Only runs for an inlay pocket with makePlug on. It adds a plug copy with a new ID and the
     * pocket's clearance tool as a separate undoable edit, then computes it.
     */
    void addInlayPlug(ToolpathSpec pocket) {
        if (!pocket.kind.equals(VCarveInlayStrategy.kindID)
                || VCarveInlayStrategy.part(pocket) != VCarveInlayStrategy.Part.pocket
                || !pocket.parameters.bool(VCarveInlayStrategy.makePlug)) return;
        ToolpathSpec plug = pocket.copy();
        plug.id = UUID.randomUUID();
        plug.name = pocket.name + " plug";
        plug.parameters.set(
                VCarveInlayStrategy.part.key(), VCarveInlayStrategy.Part.plug.rawValue);
        ToolpathSpec companion = AppModel.clearanceCompanion(pocket.id, this.project);
        Tool clearance = companion != null ? companion.tool : null;
        this.mutate(
                "Create inlay plug",
                p -> {
                    p.toolpaths.add(plug.copy());
                    AppModel.setClearance(clearance, plug, p);
                });
        this.computeWithLinks(plug.id);
    }

    /**
     * Always recomputes the spec itself, but computes linked clearance toolpaths only when they
     * have no result yet.
     */
    public void computeWithLinks(UUID id) {
        ToolpathSpec spec = this.toolpath(id);
        if (spec == null) return;
        this.compute(id);
        for (UUID link : AppModel.clearanceLinks(spec, this.project))
            if (!this.results.containsKey(link)) this.compute(link);
    }

    public void deleteToolpath(UUID id) {
        ToolpathSpec s = this.toolpath(id);
        if (s == null || !this.unlockedToolpath(s)) return;
        String name = s.name;
        this.mutate(
                "Delete toolpath " + name,
                p -> {
                    p.toolpaths.removeIf(t -> t.id.equals(id));
                    p.importedMoves.removeIf(m -> m.specID.equals(id));
                });
    }

    /**
     * Deletes every ID that is not locked, or whose layer lookup returns null, in one edit, and
     * shows the locked alert for the first locked one. Returns how many were actually removed; for
     * example, 0 when mutate refused the edit in read-only mode.
     */
    public int deleteToolpaths(Collection<UUID> ids, String label) {
        Set<UUID> doomed = new HashSet<>();
        ToolpathSpec locked = null;
        for (UUID id : ids) {
            ToolpathSpec s = this.toolpath(id);
            if (s == null) continue;

            // A toolpath whose layer lookup returns null counts as deletable even if reported
            // locked.
            if (!this.project.isToolpathLocked(s) || this.project.layerForToolpath(s) == null) {
                doomed.add(id);
            } else if (locked == null) {
                locked = s;
            }
        }
        if (!doomed.isEmpty()) {
            this.mutate(
                    label,
                    p -> {
                        p.toolpaths.removeIf(t -> doomed.contains(t.id));
                        p.importedMoves.removeIf(m -> doomed.contains(m.specID));
                    });
        }
        if (locked != null) this.unlockedToolpath(locked);
        int left = 0;
        for (UUID id : doomed) if (this.toolpath(id) != null) left++;
        // Counts survivors after the edit rather than trusting the doomed set.
        return doomed.size() - left;
    }

    /**
     * Clearance companions cannot be duplicated directly. The copy gets a new ID, a " copy" suffix
     * and fromLayer cleared, and shares the original's imported moves under the new ID.
     */
    public void duplicateToolpath(UUID id) {
        ToolpathSpec found = this.toolpath(id);
        if (found == null
                || found.kind.equals(AreaClearanceStrategy.kindID)
                || !this.unlockedToolpath(found)) return;
        ToolpathSpec spec = found.copy();
        UUID original = spec.id;
        spec.id = UUID.randomUUID();
        spec.name = spec.name + " copy";
        spec.fromLayer = false;
        this.mutate(
                "Duplicate toolpath",
                p -> {
                    p.toolpaths.add(spec.copy());
                    ImportedMoves moves = p.importedMoves(original);
                    if (moves != null) p.importedMoves.add(moves.sharing(spec.id));
                });
        this.compute(spec.id);
    }

    /**
     * Visibility and export flags are changed in place through unlocked, so they leave no undo
     * entry and work in read-only mode. sameInputs ignores both flags, so existing results stay
     * valid.
     */
    public void setToolpathFlag(UUID id, Boolean visible, Boolean export) {
        ToolpathSpec s = this.toolpath(id);
        if (s == null) return;
        this.unlocked(
                () -> {
                    if (visible != null) s.visible = visible;
                    if (export != null) s.exportEnabled = export;
                    this.dirty = true;
                });
        this.changed();
    }

    /**
     * to is an insertion index counted before removal, so moving down subtracts one. For example,
     * moving from 0 to 3 in [A,B,C,D] gives [B,C,A,D]. An out-of-range from leaves the copy equal,
     * so mutate records nothing.
     */
    public void moveToolpath(int from, int to) {
        this.mutate(
                "Reorder toolpaths",
                p -> {
                    if (from < 0 || from >= p.toolpaths.size()) return;
                    ToolpathSpec s = p.toolpaths.remove(from);
                    // to is clamped to the shortened list.
                    int at = to > from ? to - 1 : to;
                    p.toolpaths.add(Math.max(0, Math.min(at, p.toolpaths.size())), s);
                });
    }

    /**
     * Re-queues a single toolpath with enqueue(id, true). If it already had a result, done marks
     * on its run sheet steps are cleared first.
     */
    public void compute(UUID id) {
        if (this.toolpath(id) == null) return;
        // Done steps are cleared only when there is a result that this run will replace.
        if (!this.project.runSheet.done.isEmpty() && this.results.containsKey(id))
            RunSheetModel.clearDone(
                    this, Set.of(id), RunSheetModel.steps(this));
        this.scheduler.enqueue(id, true);
    }

    /**
     * Bypasses mutate, so there is no undo entry and no stale check. It still swaps in a project
     * copy, so undo snapshots keep their own run sheet.
     */
    public void setRunSheet(com.evmevik.burin.core.RunSheet sheet) {
        if (this.readOnly && this.unlockDepth == 0) {
            this.licenseNeeded();
            this.changed();
            return;
        }
        if (sheet.equals(this.project.runSheet)) return;
        Project p = this.project.copy();
        p.runSheet = sheet.copy();
        this.project = p;
        this.dirty = true;
        this.changed();
    }

    /**
     * Accepts an outcome only if everything it was computed from still matches the current
     * project: the spec's inputs, its paths, its imported moves, the job without machines, and
     * each clearance link as it was in the snapshot. Any mismatch drops the outcome silently.
     */
    public void publish(
            GenerationScheduler.Outcome outcome,
            ToolpathSpec spec,
            Project snapshot
    ) {
        UUID id = spec.id;
        ToolpathSpec current = this.toolpath(id);
        // Also drops outcomes for toolpaths deleted since the run started.
        if (current == null || !this.sameInputs(current, spec)) return;
        if (!snapshot.paths(spec.pathIDs).equals(this.project.paths(spec.pathIDs))) return;
        if (!Objects.equals(snapshot.importedMoves(id), this.project.importedMoves(id))) return;

        if (!snapshot.job.withoutMachines().equals(this.project.job.withoutMachines())) return;

        // A link missing from the snapshot and the current project compares as equal, because
        // sameInputs accepts two nulls.
        for (UUID link : AppModel.clearanceLinks(spec, snapshot)) {
            ToolpathSpec linked = null;
            for (ToolpathSpec s : snapshot.toolpaths) if (s.id.equals(link)) linked = s;
            if (!this.sameInputs(linked, (this.toolpath(link)))) return;
        }
        // On success the result is stored and the suggestion, reach, focus and bit advice helpers
        // see it. On failure the message is stored and bit advice runs with a null result.
        if (outcome.error() == null) {
            this.results.put(id, outcome.result());
            ClearanceSuggestions.considerSuggestion(this, spec, outcome.result());
            ReliefReach.completeReachWarning(
                    this, spec, outcome.result());
            LaserFocusAdvice.completeFocusWarning(
                    this, spec, outcome.result());
            BitAdvice.adviseBit(this, spec, outcome.result());
        } else {
            this.errors.put(id, AppModel.message(outcome.error()));
            BitAdvice.adviseBit(this, spec, null);
        }
        this.changed();
    }

    private static boolean is3D(ToolpathSpec s) {
        return s.kind.equals(Relief3DFinishingStrategy.kindID)
                || s.kind.equals(Relief3DRoughingStrategy.kindID)
                || s.kind.equals(Relief3DDetailStrategy.kindID);
    }

    /**
     * Returns the first roughing toolpath whose path set equals this spec's, ignoring order and
     * duplicates.
     */
    private static ToolpathSpec roughingOf(Project p, ToolpathSpec spec) {
        Set<UUID> mine = new HashSet<>(spec.pathIDs);
        for (ToolpathSpec t : p.toolpaths)
            if (t.kind.equals(Relief3DRoughingStrategy.kindID)
                    && new HashSet<>(t.pathIDs).equals(mine)) return t;
        return null;
    }

    /**
     * Narrows the spec's paths to model frames and returns the first finishing toolpath that
     * covers them all. With no frames among its paths, any finishing toolpath matches.
     */
    private static ToolpathSpec finishingOf(Project p, ToolpathSpec spec) {

        Set<UUID> frames = new HashSet<>(spec.pathIDs);
        Set<UUID> models = new HashSet<>();
        for (var m : p.models) models.add(m.frameID);
        frames.retainAll(models);
        for (ToolpathSpec t : p.toolpaths)
            if (t.kind.equals(Relief3DFinishingStrategy.kindID)
                    && new HashSet<>(t.pathIDs).containsAll(frames)) return t;
        return null;
    }

    /**
     * Compares copies with visibility, export, priority, layer and fromLayer reset, so toggling
     * those fields keeps a result valid. Two nulls are equal, and one null is not.
     */
    public boolean sameInputs(
            ToolpathSpec a, ToolpathSpec b) {
        if (a == null || b == null) return a == null && b == null;
        ToolpathSpec x = a.copy(), y = b.copy();
        x.visible = true;
        y.visible = true;
        x.exportEnabled = true;
        y.exportEnabled = true;
        x.priority = null;
        y.priority = null;
        x.layerID = null;
        y.layerID = null;
        x.fromLayer = false;
        y.fromLayer = false;
        return x.equals(y);
    }

    /**
     * Queues every toolpath that has neither a result nor a computation in progress; errored
     * toolpaths are queued too.
     */
    public void computeAllStale() {
        for (ToolpathSpec spec : this.project.toolpaths) {
            if (this.results.containsKey(spec.id) || this.computing.contains(spec.id)) continue;
            this.scheduler.enqueue(spec.id, false);
        }
    }

    public boolean hasStaleToolpaths() {
        for (ToolpathSpec s : this.project.toolpaths) {
            if (!this.results.containsKey(s.id) && !this.computing.contains(s.id)) return true;
        }
        return false;
    }

    /**
     * If anything is stale, queues only those toolpaths and returns their IDs. Otherwise it forces
     * a rerun of the output toolpaths, or of every toolpath when none is an output, after clearing
     * their done run sheet steps. Existing results are kept while the rerun is queued.
     */
    public Set<UUID> recalculateToolpaths() {
        Set<UUID> ids = new LinkedHashSet<>();
        if (this.hasStaleToolpaths()) {
            for (ToolpathSpec s : this.project.toolpaths)
                if (!this.results.containsKey(s.id) && !this.computing.contains(s.id)) ids.add(s.id);
            this.computeAllStale();
            return ids;
        }
        // Returns an empty set for a project with no toolpaths.
        for (ToolpathSpec s : this.project.toolpaths)
            if (this.project.isToolpathOutput(s)) ids.add(s.id);

        if (ids.isEmpty()) for (ToolpathSpec s : this.project.toolpaths) ids.add(s.id);
        if (ids.isEmpty()) return ids;

        if (!this.project.runSheet.done.isEmpty())
            RunSheetModel.clearDone(
                    this, ids, RunSheetModel.steps(this));
        for (UUID id : ids) this.scheduler.enqueue(id, false);
        return ids;
    }

    public double estimatedSeconds(ToolpathResult r) {
        return LaserJobs.estimatedSeconds(this, r);
    }

    /**
     * Uses the registered strategy's machine kind, and falls back to guessing from whether the
     * tool is a laser when the kind has no strategy.
     */
    public MachineKind machine(ToolpathSpec spec) {
        ToolpathStrategy s = this.plugins.toolpaths.strategy(spec.kind);
        return s != null ? s.machine() : (spec.tool.isLaser() ? MachineKind.laser : MachineKind.router);
    }

    /**
     * A command with parameters first raises a settings request prefilled from saved values; a
     * parameterless command runs at once.
     */
    public void run(VectorCommand command) {
        if (command.parameters().isEmpty()) {
            this.run(command, new ParameterValues());
        } else {
            this.commandSettings = new CommandSettingsRequest(command, this.savedValues(command));
            this.changed();
        }
    }

    /**
     * Reads the values stored under "command." plus the command ID and sanitizes them against the
     * command's current parameters. A missing entry gives empty values.
     */
    public ParameterValues savedValues(VectorCommand command) {
        ParameterValues v = this.defaults.json("command." + command.id(), ParameterValues.class);
        if (v == null) return new ParameterValues();
        v.sanitize(command.parameters());
        return v;
    }

    /**
     * Saves the parameters, runs the command on the selected paths, and applies the result in one
     * edit. Plugin data is set, or removed where the value is null. Replaced paths are removed and
     * added paths are inserted where the first replaced path was. Toolpath path lists are
     * rewritten through the replacements, and imported moves follow moved paths. A failure becomes
     * an alert.
     */
    public void run(VectorCommand command, ParameterValues parameters) {
        if (!command.parameters().isEmpty()) this.defaults.setJSON("command." + command.id(), parameters);
        List<VectorPath> selected = this.selectedPaths();
        try {
            VectorCommandResult r = command.run(selected, this.project, parameters);
            this.mutate(
                    command.title(),
                    p -> {
                        // Computed before any path is replaced, so it reflects the project as the
                        // command found it.
                        Set<UUID> inLine = p.importedMovesInLine(r.moved.keySet());
                        for (Map.Entry<String, byte[]> e : r.pluginData.entrySet()) {
                            if (e.getValue() == null) p.pluginData.remove(e.getKey());
                            else p.pluginData.put(e.getKey(), e.getValue());
                        }
                        Set<UUID> removed = r.replacements.keySet();
                        // Defaults to the end; for example, replacing the paths at positions 2 and
                        // 5 of 7 puts the added paths at position 2.
                        int at = p.paths.size();
                        for (int i = 0; i < p.paths.size(); i++)
                            if (removed.contains(p.paths.get(i).id)) {
                                at = i;
                                break;
                            }
                        p.paths.removeIf(x -> removed.contains(x.id));
                        List<VectorPath> added = new ArrayList<>();
                        for (VectorPath v : r.added) added.add(v.copy());
                        p.paths.addAll(Math.min(at, p.paths.size()), added);
                        for (ToolpathSpec t : p.toolpaths) {
                            // Keeps the order and removes duplicates; for example, [A, B] with A
                            // replaced by [C, B] becomes [C, B].
                            LinkedHashSet<UUID> seen = new LinkedHashSet<>();
                            for (UUID pid : t.pathIDs) {
                                List<UUID> repl = r.replacements.get(pid);
                                if (repl != null) seen.addAll(repl);
                                else seen.add(pid);
                            }
                            t.pathIDs = new ArrayList<>(seen);
                        }
                        // Paths moved by the same transform are carried together in one call.
                        Map<Transform2D, Set<UUID>> byTransform = new LinkedHashMap<>();
                        for (Map.Entry<UUID, Transform2D> e : r.moved.entrySet())
                            byTransform.computeIfAbsent(e.getValue(), k -> new HashSet<>())
                                    .add(e.getKey());
                        for (Map.Entry<Transform2D, Set<UUID>> e : byTransform.entrySet())
                            p.carryImportedMoves(e.getValue(), e.getKey(), inLine);
                    });
            // New paths become the selection; otherwise only the replaced IDs are dropped from it.
            if (!r.added.isEmpty()) {
                this.selection = new LinkedHashSet<>();
                for (VectorPath a : r.added) this.selection.add(a.id);
            } else {
                this.selection.removeAll(r.replacements.keySet());
            }
            if (r.message != null) this.alert = new AlertMessage(command.title(), r.message);
        } catch (RuntimeException e) {
            this.alert = new AlertMessage(command.title(), AppModel.message(e));
        }
        this.changed();
    }

    public static final Dialogs.FileType projectType =
            new Dialogs.FileType("Makivo project", List.of("burin"));

    /**
     * Refused in read-only mode. Otherwise it asks about unsaved work before starting a fresh job.
     */
    public void newProject() {
        if (this.readOnly) {
            this.licenseNeeded();
            this.changed();
            return;
        }
        this.confirmDiscard(this::startNewProject);
    }

    /**
     * Installs p as an unsaved document with no file, clearing history and results, and does not
     * ask about discarding. It then refreshes fields and queues every toolpath.
     */
    public void install(Project p) {
        this.unlocked(() -> this.project = p);
        this.resetDocumentState();
        this.activeLayerID = null;
        this.colorByLayerChoice = null;
        this.fileURL = null;
        this.dirty = true;
        this.openedNewerFile = false;
        this.showJobSetup = false;
        this.zoomToFitRequest++;
        this.refreshFields();
        this.computeAllStale();
        this.changed();
    }

    /**
     * The fresh job takes machines from the current settings. dirty stays false, so an untouched
     * new project can be replaced without a prompt, and Job Setup is opened.
     */
    private void startNewProject() {
        Project fresh = Project.newJob();
        JobMachinesModel.applyNewJobMachines(this, fresh.job);
        this.unlocked(() -> this.project = fresh);
        JobMachinesModel.selectJobMachinesInControls(this);
        this.resetDocumentState();
        this.activeLayerID = null;
        this.colorByLayerChoice = null;
        this.fileURL = null;
        this.dirty = false;
        this.openedNewerFile = false;

        this.showJobSetup = true;
        this.changed();
    }

    /**
     * Cancels all scheduled generation and clears the selection, results, errors, suggestions,
     * dismissals, undo and redo history, and array layouts that belonged to the previous document.
     */
    private void resetDocumentState() {
        this.scheduler.cancelAll();
        this.selection = new LinkedHashSet<>();
        this.results.clear();
        this.errors.clear();
        this.suggestions.clear();
        this.dismissedSuggestions.clear();
        this.zZeroAdviceDismissed = false;
        this.undoStack.clear();
        this.redoStack.clear();
        this.arrayLayouts.clear();
    }

    /**
     * Shows the cloud picker when the cloud offers matching kinds or extensions, and otherwise the
     * local open panel. Only the first chosen local file is opened.
     */
    public void openProject() {
        this.confirmDiscard(() -> {
            Set<String> extensions = new HashSet<>(List.of("burin", "step", "stp"));
            extensions.addAll(this.plugins.importers.fileExtensions());
            extensions.addAll(ModelFormat.allExtensions());
            this.choose(
                    new CloudPick(
                            "Open",
                            "Open",
                            java.util.Set.of(
                                    CloudFileKind.design,
                                    CloudFileKind.vector,
                                    CloudFileKind.crv,
                                    CloudFileKind.model),
                            extensions,
                            () -> {
                                List<Dialogs.FileType> types = new ArrayList<>();
                                types.add(new Dialogs.FileType("Makivo project, SVG, DXF or other drawing",
                                        this.startingExtensions()));
                                types.add(projectType);
                                List<Path> urls =
                                        this.dialogs.open(
                                                types,
                                                false,
                                                "A Makivo project, or an SVG, DXF, EPS, CRV, STL,"
                                                        + " OBJ or 3MF file to start a new project from");
                                if (!urls.isEmpty()) this.openFile(urls.get(0));
                            },
                            this::openFile));
        });
    }

    /**
     * Refreshes the cloud listing before asking whether it has anything to offer, then shows the
     * picker or falls back to the local action.
     */
    public void choose(CloudPick pick) {
        this.cloudFiles.refresh();
        if (this.cloudFiles.offers(pick.kinds(), pick.extensions())) {
            this.cloudPick = pick;
            this.changed();
        } else {
            pick.local().run();
        }
    }

    /**
     * Tries the local copy first. If the cloud copy still exists, it is downloaded asynchronously;
     * the background step returns either the downloaded Path or the exception, and the result
     * handler tells them apart with instanceof. If neither copy is found, the recent entry is
     * forgotten and an alert explains why.
     */
    public void openRecent(RecentDesign r) {
        this.confirmDiscard(
                () -> {
                    Path local = this.cloudFiles.localURL(r);
                    if (local != null && Files.exists(local)) {
                        this.openFile(local);
                        return;
                    }

                    CloudFile file = null;
                    for (CloudFile f : this.cloudFiles.files())
                        if (f.id.equals(r.cloudID()) && !f.deleted) file = f;
                    if (r.cloudID() != null && file != null) {
                        CloudFile chosen = file;
                        this.cloudFiles.async(
                                () -> {
                                    try {
                                        return this.cloudFiles.download(chosen);
                                    } catch (IOException | RuntimeException e) {
                                        return e;
                                    }
                                },
                                result -> {
                                    // Anything other than a Path is the exception caught during
                                    // the download.
                                    if (result instanceof Path url) {
                                        this.openFile(url);
                                    } else {
                                        this.alert =
                                                new AlertMessage(
                                                        "Couldn't open \u201c" + chosen.name() + "\u201d",
                                                        CloudFilesModel.describe((Throwable) result));
                                        this.changed();
                                    }
                                });
                        return;
                    }
                    // Reached when there is no cloud ID or the file is gone or deleted.
                    this.cloudFiles.forgetRecent(r);
                    this.alert =
                            new AlertMessage(
                                    "Couldn't find \u201c" + (r.name()) + "\u201d",
                                    "It may have been moved or renamed. Use Open\u2026 to find it.");
                    this.changed();
                });
    }

    /**
     * Unlike openProject, this does not ask about discarding; its local action runs openProject,
     * which does.
     */
    public void browseCloud() {
        this.cloudPick =
                new CloudPick(
                        "Makivo Cloud",
                        "Open",
                        java.util.Set.of(
                                CloudFileKind.design,
                                CloudFileKind.vector,
                                CloudFileKind.crv,
                                CloudFileKind.model,
                                CloudFileKind.picture),
                        null,
                        this::openProject,
                        url -> this.dropFiles(List.of(url)));
        this.changed();
    }

    /**
     * Sorted and unique, so the open panel lists each extension once in a stable order.
     */
    private List<String> startingExtensions() {
        TreeSet<String> ext = new TreeSet<>(List.of("burin", "json"));
        ext.addAll(ModelFormat.allExtensions());
        ext.addAll(this.plugins.importers.fileExtensions());
        return new ArrayList<>(ext);
    }

    /**
     * .burin and .json files open as projects. Any other file starts a new project named after the
     * file name without its last extension, then goes to model, STEP or vector import, in that
     * order of detection. For example, "logo.v2.svg" gives "logo.v2".
     */
    public void openFile(Path url) {
        String ext = ImporterRegistry.pathExtension(url).toLowerCase(Locale.ROOT);
        if (ext.equals("burin") || ext.equals("json")) {
            this.openProject(url);
            return;
        }
        if (this.readOnly) {
            this.licenseNeeded();
            this.changed();
            return;
        }
        this.startNewProject();
        this.showJobSetup = false;
        // A name whose only dot is at position 0, such as ".svg", keeps the whole name.
        String stem = url.getFileName().toString();
        int dot = stem.lastIndexOf('.');
        this.project.job.name = dot > 0 ? stem.substring(0, dot) : stem;
        if (ModelFormat.detect(url) != null) {
            this.prepareModelImport(url);
            this.changed();
        } else if (STEPImport.isSTEP(url)) {
            this.prepareSTEPImport(url);
            this.changed();
        } else {
            this.importVectors(List.of(url));
        }
    }

    /**
     * Reads, decodes and installs the file as a clean document, then queues its toolpaths and
     * selects its machines. A depth reset marks it dirty with an alert; the newer-file alert is
     * set after it and replaces it. A read or decode failure leaves the current project untouched
     * and shows an alert.
     */
    public void openProject(Path url) {
        try {
            byte[] data = Files.readAllBytes(url);
            Project p = Project.decode(data);
            this.unlocked(() -> this.project = p);
            this.resetDocumentState();
            this.activeLayerID = null;
            this.colorByLayerChoice = null;
            this.fileURL = url;
            this.dirty = false;
            // Remembered so saveProject will not silently overwrite the file.
            this.openedNewerFile = p.isFromNewerVersion();
            this.zoomToFitRequest++;
            this.cloudFiles.noteRecent(url);
            this.refreshFields();
            this.computeAllStale();
            JobMachinesModel.selectJobMachinesInControls(this);

            AlertMessage depthReset = CarvingImport.modelDepthResetAlert(data, p);
            if (depthReset != null) {
                this.dirty = true;
                this.alert = depthReset;
            }
            // Set after the depth alert, so it takes its place when both apply.
            if (this.openedNewerFile) {
                this.alert = AppModel.newerFileAlert();
            }
        } catch (IOException | RuntimeException e) {
            this.alert = new AlertMessage("Couldn't open project", AppModel.message(e));
        }
        this.changed();
    }

    public boolean openedNewerFile() {
        return this.openedNewerFile;
    }

    public static AlertMessage newerFileAlert() {
        return new AlertMessage("Saved by a newer Makivo",
                "This file was saved by a newer version of Makivo. Some of its contents may not show,"
                        + " and saving it here could lose them. Update Makivo to edit it safely.");
    }

    public boolean saveProject() {
        return saveProject(false);
    }

    /**
     * Overwrites the known file unless saving as, or unless the file came from a newer version;
     * otherwise it asks for a location. Returns false when the dialog is cancelled.
     */
    public boolean saveProject(boolean as) {

        if (this.fileURL != null && !as && !this.openedNewerFile) {
            return this.writeProject(this.fileURL, false);
        }
        Path chosen = this.dialogs.save(this.project.job.name + ".burin", projectType);
        if (chosen == null) return false;
        String name = chosen.getFileName().toString();
        // Adds .burin when missing, checked case-insensitively: "Sign" becomes "Sign.burin",
        // "Sign.BURIN" is kept.
        Path url =
                name.toLowerCase(Locale.ROOT).endsWith(".burin") ? chosen : chosen.resolveSibling(name + ".burin");
        return this.writeProject(url, true);
    }

    /**
     * Writes to a hidden temporary file beside the target, then moves it into place atomically. A
     * failed write therefore leaves any existing file at url as it was. Returns false with an
     * alert on failure.
     */
    private boolean writeProject(Path url, boolean renaming) {
        try {
            // Saving under a different name gives the document a new identity first, so the new
            // file and the old one keep different project IDs.
            if (renaming && this.fileURL != null && !this.fileURL.equals(url)) {
                this.assignNewProjectID();
            }
            // The save is logged before encoding, so the written file already contains its own
            // save entry.
            this.project.appendChange("Save to " + (url.getFileName()));
            byte[] data = this.project.encoded();
            Path dir = url.toAbsolutePath().getParent();
            // The temporary name is the target's name with a leading dot and a .tmp suffix, in the
            // same folder, which keeps the final move within one directory.
            Path tmp = dir.resolve("." + (url.getFileName()) + ".tmp");
            Files.write(tmp, data);
            Files.move(
                    tmp,
                    url,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            // A failure to record the version is swallowed; the save still counts as successful.
            try {
                this.versions.record(this.project, data);
            } catch (RuntimeException e) {
            }
            this.cloudFiles.designSaved(url, this.project.paths);
            boolean renamed = !url.equals(this.fileURL);
            if (renaming) this.openedNewerFile = false;
            this.fileURL = url;
            this.dirty = false;

            if (renamed) this.scheduleFieldRefresh();
            this.changed();
            return true;
        } catch (IOException | RuntimeException e) {
            this.alert = new AlertMessage("Couldn't save project", AppModel.message(e));
            this.changed();
            return false;
        }
    }

    /**
     * A dirty project with no paths and no toolpaths is not treated as work worth a prompt.
     */
    private boolean hasUnsavedWork() {
        return this.dirty && (!this.project.paths.isEmpty() || !this.project.toolpaths.isEmpty());
    }

    /**
     * Save proceeds only if the save succeeds, Cancel does nothing, and Don't Save proceeds
     * without saving. With no unsaved work, proceed runs immediately.
     */
    public void confirmDiscard(Runnable proceed) {
        if (!this.hasUnsavedWork()) {
            proceed.run();
            return;
        }
        this.dialogs.confirm(
                "Save changes to \u201c" + (this.project.job.name) + "\u201d?",
                "Your changes will be lost if you don't save them.",
                List.of(
                        new Dialogs.Button(
                                "Save",
                                Dialogs.Button.Role.normal,
                                () -> {
                                    if (this.saveProject()) proceed.run();
                                }),
                        new Dialogs.Button("Cancel", Dialogs.Button.Role.cancel),
                        new Dialogs.Button(
                                "Don't Save", Dialogs.Button.Role.destructive, proceed)));
    }

    /**
     * Returns true when nothing needs saving, or when the chosen button has already run proceed by
     * the time confirm returns. The answer therefore depends on whether the dialog runs its action
     * before returning.
     */
    public boolean confirmDiscard() {
        boolean[] proceed = {!this.hasUnsavedWork()};
        if (!proceed[0]) this.confirmDiscard(() -> proceed[0] = true);
        return proceed[0];
    }

    /**
     * Project files are taken out of the offered extensions so they go through Open instead.
     */
    public void importVectors() {
        Set<String> extensions = new HashSet<>(this.plugins.importers.fileExtensions());
        extensions.remove("burin");
        this.choose(
                new CloudPick(
                        "Import Vectors",
                        "Import",
                        java.util.Set.of(
                                CloudFileKind.vector,
                                CloudFileKind.crv,
                                CloudFileKind.model),
                        extensions,
                        () -> {
                            List<String> names = new ArrayList<>();
                            for (VectorImporter i : this.plugins.importers.all())
                                names.add(i.name());
                            List<Path> urls =
                                    this.dialogs.open(
                                            List.of(
                                                    new Dialogs.FileType(
                                                            "Vector drawings",
                                                            this.plugins.importers
                                                                    .fileExtensions())),
                                            true,
                                            "Formats: " + (String.join(", ", names)));
                            if (!urls.isEmpty()) this.importVectors(urls);
                        },
                        url -> this.importVectors(List.of(url))));
    }

    public void importVectors(List<Path> urls) {
        this.importVectors(urls, null, null);
    }

    /**
     * Refused in read-only mode. The finally block reports every file that produced paths to cloud
     * files, even if the import fails partway.
     */
    public void importVectors(
            List<Path> urls, VectorImporter using, byte[] data) {
        if (this.readOnly) {
            this.licenseNeeded();
            this.changed();
            return;
        }
        List<Map.Entry<Path, List<VectorPath>>> originals = new ArrayList<>();
        try {
            importVectorsReading(urls, using, data, originals);
        } finally {
            // Reports the importer's own paths as read, before any ID remapping.
            for (var o : originals) this.cloudFiles.imported(o.getKey(), null, o.getValue());
        }
    }

    /**
     * Imports each file with its importer, or with using for all of them. Path IDs are replaced
     * with fresh ones, and each file's paths go into a new group. Models, images and toolpaths are
     * re-pointed through the ID map and dropped when their frame or paths did not come through.
     * Bits are matched to library geometry. Afterwards the job may be set from the file,
     * off-material paths are moved onto it, and paths, models and toolpaths are added as separate
     * undo steps with a summary card.
     */
    private void importVectorsReading(
            List<Path> urls,
            VectorImporter using,
            byte[] data,
            List<Map.Entry<Path, List<VectorPath>>> originals) {
        List<VectorPath> imported = new ArrayList<>();
        List<Layer> importedLayers = new ArrayList<>();
        List<ToolpathSpec> importedToolpaths = new ArrayList<>();
        List<PlacedModel> importedModels = new ArrayList<>();
        List<PlacedImage> importedImages = new ArrayList<>();
        List<ImportedMoves> importedMoves = new ArrayList<>();
        List<TextBlock> importedTextBlocks = new ArrayList<>();
        Set<UUID> sealed = new HashSet<>();
        List<ImportNote> notes = new ArrayList<>();
        TreeSet<String> matchedBits = new TreeSet<>();
        String suggestedName = null;
        ImportedVectors.SuggestedJob suggested = null;

        for (Path url : urls) {
            String file = url.getFileName().toString();
            VectorImporter importer = using != null ? using : this.plugins.importers.importer(url);
            if (importer == null) {
                notes.add(
                        ImportNote.notImported(
                                file,
                                "Makivo can't read ."
                                        + (ImporterRegistry.pathExtension(url))
                                        + " files"));
                continue;
            }
            try {
                // When data is supplied, the same bytes are used for every URL in the list.
                byte[] bytes = data != null ? data : Files.readAllBytes(url);

                UUID groupID = UUID.randomUUID();
                ImportedVectors r = importer.importVectors(bytes, file, this.project.job.units);
                if (!r.paths.isEmpty()) originals.add(Map.entry(url, List.copyOf(r.paths)));

                Map<UUID, UUID> idMap = new HashMap<>();

                Set<UUID> inLine = r.importedMovesInLine();
                for (VectorPath p : r.paths) {
                    VectorPath c = p.copy();
                    // Fresh IDs let the same file be imported twice without clashes; idMap
                    // translates the importer's references to the new IDs.
                    UUID id = UUID.randomUUID();
                    idMap.put(p.id, id);
                    c.id = id;
                    c.groupID = groupID;
                    imported.add(c);
                }
                // Text from the file is laid out into paths here, and its blocks are kept for
                // editing.
                TextGeometry.ImportedLayout text = TextGeometry.importedText(r.textBlocks);
                imported.addAll(text.paths());

                importedTextBlocks.addAll(text.blocks());
                importedLayers.addAll(r.layers);
                for (PlacedModel m : r.models) {
                    UUID frame = idMap.get(m.frameID);
                    if (frame == null) continue;
                    PlacedModel c = m.copy();
                    c.id = UUID.randomUUID();
                    c.frameID = frame;
                    importedModels.add(c);
                }
                for (PlacedImage img : r.images) {
                    UUID frame = idMap.get(img.frameID);
                    if (frame == null) continue;
                    importedImages.add(
                            new PlacedImage(UUID.randomUUID(), frame, img.png, img.name));
                }
                for (ToolpathSpec t : r.toolpaths) {
                    ToolpathSpec c = t.copy();
                    c.id = UUID.randomUUID();
                    List<UUID> mapped = new ArrayList<>();
                    // References to paths the importer did not produce are dropped.
                    for (UUID pid : c.pathIDs) if (idMap.containsKey(pid)) mapped.add(idMap.get(pid));
                    c.pathIDs = mapped;
                    // An imported-moves toolpath is kept only with its moves and may have no
                    // paths. Any other toolpath whose paths were all dropped is skipped.
                    if (c.kind.equals(ImportedMovesStrategy.kindID)) {

                        ImportedMoves moves = null;
                        for (ImportedMoves m : r.importedMoves)
                            if (m.specID.equals(t.id)) moves = m;
                        if (moves == null) continue;
                        importedMoves.add(moves.sharing(c.id));
                        if (inLine.contains(t.id)) sealed.add(c.id);
                    } else if (c.pathIDs.isEmpty()) {
                        continue;
                    }

                    // A library bit with matching geometry replaces the imported tool's geometry,
                    // and its name is listed in the notes.
                    Tool match = this.toolLibrary.geometryMatch(c.tool);
                    if (match != null && !c.tool.sameGeometry(match)) {
                        c.tool.adoptGeometry(match);
                        matchedBits.add(match.name);
                    }
                    importedToolpaths.add(c);
                }
                notes.addAll(r.allNotes());
                // Only the first file that suggests a job counts, and its name minus extension
                // becomes the job name.
                if (suggested == null && r.suggestedJob != null) {
                    suggested = r.suggestedJob;
                    int dot = file.lastIndexOf('.');
                    suggestedName = dot > 0 ? file.substring(0, dot) : file;
                }
            } catch (IOException | RuntimeException e) {
                notes.add(ImportNote.notImported(file, AppModel.message(e)));
            }
        }

        if (!matchedBits.isEmpty()) {
            notes.add(
                    ImportNote.imported(
                            "Bit shapes from your Tool Library: "
                                    + (String.join(", ", matchedBits))));
        }

        List<ImportNote> leading = new ArrayList<>();
        boolean jobFromFile = false;
        // The suggested job is applied only to a project with no paths and no toolpaths, so
        // importing into existing work never changes the material.
        if (suggested != null && this.project.paths.isEmpty() && this.project.toolpaths.isEmpty()) {
            ImportedVectors.SuggestedJob j = suggested;
            String name = suggestedName;
            this.mutate(
                    "Job setup from " + name,
                    p -> {
                        p.job.name = name;
                        p.job.units = j.units();
                        p.job.width = j.width();
                        p.job.height = j.height();
                        p.job.thickness = j.thickness();
                        if (j.species() != null) p.job.species = j.species();
                    });
            leading.add(ImportNote.imported(AppModel.materialLine(j)));
            jobFromFile = true;
        }
        leading.addAll(AppModel.modelNotes(importedModels, imported, this.project.job.units));
        // The material line and model notes go ahead of the per-file notes.
        notes.addAll(0, leading);
        if (jobFromFile) notes.add(ImportNote.check("Confirm the zero position and safe Z in Job Setup."));

        String cardTitle = ImportNote.title(AppModel.names(urls));

        // A job may already have been set from the file even though no vectors came in.
        if (imported.isEmpty()) {
            this.alert = notes.isEmpty()
                    ? new AlertMessage("Nothing imported", "No usable vectors were found.")
                    : AlertMessage.importCard("Nothing imported", notes);
            this.changed();
            return;
        }

        Rect2 b = AppModel.bounds(imported);
        // Only when the imported bounds miss the material entirely are paths, imported moves and
        // text origins shifted so the min corner lands at the origin. For example, bounds starting
        // at (500, 300) move by (-500, -300).
        if (!this.project.job.materialRect().intersects(b)) {
            Transform2D t = Transform2D.translation(-b.minX(), -b.minY());
            imported.replaceAll(p -> p.transformed(t));
            importedMoves.replaceAll(m -> m.transformed(t));
            for (TextBlock tb : importedTextBlocks) tb.origin = t.apply(tb.origin);
        }
        List<String> names = new ArrayList<>();
        for (Path u : urls) names.add(u.getFileName().toString());

        UUID active = this.activeLayerID;
        Map<UUID, UUID> layerMap = new HashMap<>();
        this.mutate("Import " + (String.join(", ", names)), p -> {
            // mergeLayers returns how imported layer IDs map to project layers; it is used to
            // remap toolpath layers below.
            layerMap.putAll(p.mergeLayers(importedLayers, imported, active));
            for (VectorPath v : imported) p.paths.add(v.copy());
            for (PlacedImage img : importedImages) p.images.add(img.copy());
            for (TextBlock tb : importedTextBlocks) p.textBlocks.add(tb.copy());
        });
        Set<UUID> oldSelection = this.selection;
        this.selection = new LinkedHashSet<>();
        for (VectorPath v : imported) this.selection.add(v.id);
        // If the import edit was refused, this falls back to whatever of the old selection still
        // exists.
        this.keepSelectionInProject(oldSelection);
        // Toolpath layers are remapped after the merge; an imported layer ID with no mapping
        // becomes null.
        for (ToolpathSpec t : importedToolpaths)
            if (t.layerID != null) t.layerID = layerMap.get(t.layerID);
        // Models, then toolpaths, are added as separate undo steps after the paths, so undo
        // removes toolpaths first and paths last.
        if (!importedModels.isEmpty()) {
            this.mutate(
                    "Import 3D model",
                    p -> {
                        for (PlacedModel m : importedModels) p.models.add(m.copy());
                    });
        }

        // Returns a note when imported project files were kept in the library; null adds nothing.
        String keptNote = LibraryPlacement.keepImportedProjects(this, urls);
        if (keptNote != null) notes.add(ImportNote.imported(keptNote));

        this.sidebarTab = SidebarTab.design;
        if (!importedToolpaths.isEmpty()) {
            this.mutate(
                    "Import toolpaths",
                    p -> {
                        for (ToolpathSpec t : importedToolpaths) p.toolpaths.add(t.copy());
                        for (ImportedMoves m : importedMoves) p.importedMoves.add(m.copy());
                        p.sealImportedMoves(sealed);
                    });
            this.sidebarTab = SidebarTab.toolpaths;
            for (ToolpathSpec t : importedToolpaths) this.compute(t.id);
        }
        this.zoomToFitRequest++;
        if (!notes.isEmpty()) {
            this.alert = AlertMessage.importCard(cardTitle, notes);
        }
        this.changed();
    }

    private static List<String> names(List<Path> urls) {
        List<String> out = new ArrayList<>();
        for (Path u : urls) out.add(u.getFileName().toString());
        return out;
    }

    /**
     * Builds the material summary from the suggested size, with the species label in lower case
     * appended after a space when a species is given.
     */
    static String materialLine(ImportedVectors.SuggestedJob j) {
        String wood = j.species() != null ? " " + (j.species().label().toLowerCase(Locale.ROOT)) : "";
        return "Material: "
                + (ImportNote.size(
                        j.units(),
                        new double[] {j.width(), j.height(), j.thickness()}))
                + wood;
    }

    /**
     * Adds one note per model whose frame is among the imported paths. The model's name is shown
     * only when several models came in. The size is the frame's width and height with the model's
     * depth.
     */
    static List<ImportNote> modelNotes(
            List<PlacedModel> models, List<VectorPath> paths, Units units) {
        List<ImportNote> out = new ArrayList<>();
        for (PlacedModel m : models) {
            VectorPath frame = null;
            for (VectorPath p : paths) if (p.id.equals(m.frameID)) { frame = p; break; }
            if (frame == null) continue;
            Rect2 b = frame.bounds();
            String which =
                    models.size() > 1 && m.name != null && !m.name.isBlank()
                            ? "3D model \u201c" + (m.name) + "\u201d"
                            : "3D model";
            out.add(
                    ImportNote.imported(
                            which
                                    + ": "
                                    + (ImportNote.size(
                                            units, new double[] {b.width(), b.height(), m.depth}))
                                    + ", top at the material surface"));
        }
        return out;
    }

    /**
     * The explicit choice wins; otherwise color by layer is on only when there is more than one
     * layer.
     */
    public boolean colorByLayer() {
        return this.colorByLayerChoice != null ? this.colorByLayerChoice : this.project.layers.size() > 1;
    }

    public void setColorByLayer(boolean on) {
        this.colorByLayerChoice = on;
        this.changed();
    }

    /**
     * Falls back to the first layer when the active ID is null or unknown, and to null only when
     * there are no layers.
     */
    public Layer activeLayer() {
        Layer l = this.activeLayerID == null ? null : this.project.layer(this.activeLayerID);
        return l != null ? l : (this.project.layers.isEmpty() ? null : this.project.layers.get(0));
    }

    public void setActiveLayer(UUID id) {
        this.activeLayerID = id;
        this.changed();
    }

    private int layerIndex(UUID id) {
        for (int i = 0; i < this.project.layers.size(); i++)
            if (this.project.layers.get(i).id.equals(id)) return i;
        return -1;
    }

    /**
     * The new layer becomes active only if the edit actually produced it.
     */
    public void addLayer() {
        UUID[] id = new UUID[1];
        this.mutate("Add layer", p -> id[0] = p.addLayer());
        if (id[0] != null && this.project.layer(id[0]) != null) this.activeLayerID = id[0];
        this.changed();
    }

    /**
     * The last remaining layer, or an unknown ID, is left alone. Deleting the active layer resets
     * activeLayerID so activeLayer() falls back to the first layer.
     */
    public void deleteLayer(UUID id) {
        Layer l = this.project.layer(id);
        if (this.project.layers.size() <= 1 || l == null) return;
        this.mutate(
                "Delete layer " + (l.name),
                p -> p.deleteLayer(id));
        if (id.equals(this.activeLayerID)) this.activeLayerID = null;
        this.changed();
    }

    /**
     * Trims the name; a blank, unknown or unchanged name does nothing. Renaming reapplies the
     * layer depth to its toolpaths, because committedCutDepth can take a depth from the name.
     */
    public void renameLayer(UUID id, String name) {
        String n = name.strip();
        int i = this.layerIndex(id);
        if (n.isEmpty() || i < 0 || this.project.layers.get(i).name.equals(n)) return;
        this.mutate(
                "Rename layer",
                p -> {
                    p.layers.get(i).name = n;
                    p.applyLayerDepthToToolpathsOfLayer(id);
                });
    }

    /**
     * normalizedColor returns null for input it cannot use, and that ends the call.
     */
    public void setLayerColor(UUID id, String hex) {
        String c = Layer.normalizedColor(hex);
        int i = this.layerIndex(id);
        if (c == null || i < 0 || this.project.layers.get(i).color.equals(c)) return;
        this.mutate("Layer color", p -> p.layers.get(i).color = c);
    }

    /**
     * Visibility and lock are changed in place through unlocked, with no undo entry. They also
     * decide which paths filterSelection removes on the next changed().
     */
    public void setLayerFlag(UUID id, Boolean visible, Boolean locked) {
        int i = this.layerIndex(id);
        if (i < 0) return;
        this.unlocked(
                () -> {
                    if (visible != null) this.project.layers.get(i).visible = visible;
                    if (locked != null) this.project.layers.get(i).locked = locked;
                    this.dirty = true;
                });
        this.changed();
    }

    /**
     * from is checked here; reorderLayer handles to.
     */
    public void moveLayer(int from, int to) {
        if (from == to || from < 0 || from >= this.project.layers.size()) return;
        this.mutate("Reorder layers", p -> p.reorderLayer(from, to));
    }

    public void setLayerOutput(UUID id, boolean on) {
        int i = this.layerIndex(id);
        if (i < 0 || this.project.layers.get(i).output == on) return;
        this.mutate(
                on ? "Layer output on" : "Layer output off",
                p -> p.layers.get(i).output = on);
    }

    public void moveToolpath(UUID id, UUID layer) {
        this.moveToolpath(id, layer, null);
    }

    /**
     * Refuses with an alert when the toolpath's layer or the target layer is locked. The move is
     * tried on a scratch copy first, and nothing happens if it fails there. The label is "Reorder
     * toolpaths" when the toolpath stays on its layer.
     */
    public void moveToolpath(UUID id, UUID layer, UUID before) {
        ToolpathSpec spec = this.toolpath(id);
        Layer target = this.project.layer(layer);
        if (spec == null || target == null) return;
        if (this.project.isToolpathLocked(spec) || target.locked) {
            Layer l = this.project.isToolpathLocked(spec) ? this.project.layerForToolpath(spec) : target;
            this.alert = new AlertMessage(
                    "Layer is locked", "Unlock \u201c" + l.name + "\u201d to move toolpaths on or off it.");
            this.changed();
            return;
        }

        // Trial run, so a move the project rejects leaves no undo entry.
        Project trial = this.project.copy();
        if (!trial.moveToolpath(id, layer, before)) return;
        // Compares the toolpath's current layer with the target to pick the label.
        boolean same = this.project.layerIDOfToolpath(spec).equals(layer);
        this.mutate(
                same ? "Reorder toolpaths" : "Move " + (spec.name) + " to " + (target.name),
                p -> p.moveToolpath(id, layer, before));
    }

    /**
     * Returns false after showing an alert when the toolpath sits on a locked layer; callers stop
     * when it returns false.
     */
    public boolean unlockedToolpath(ToolpathSpec spec) {
        Layer l = this.project.layerForToolpath(spec);
        if (this.project.isToolpathLocked(spec) && l != null) {
            this.alert = new AlertMessage(
                    "Layer is locked",
                    "\u201c"
                            + spec.name
                            + "\u201d is on the locked layer \u201c"
                            + l.name
                            + "\u201d. Unlock the layer to change it.");
            this.changed();
            return false;
        }
        return true;
    }

    /**
     * The payload names either a layer or a toolpath. A layer moves to the target layer's index,
     * and a toolpath moves onto the layer before the given toolpath. A malformed payload, an
     * unknown layer, or dropping an item onto itself returns false.
     */
    public boolean dropInLayers(String payload, UUID layer, UUID before) {
        LayersDragItem item = LayersDragItem.parse(payload);
        if (item == null) return false;
        if (item.isLayer()) {
            int from = this.layerIndex(item.id()), to = this.layerIndex(layer);
            if (item.id().equals(layer) || from < 0 || to < 0) return false;
            this.moveLayer(from, to);
        } else {
            if (item.id().equals(before)) return false;
            this.moveToolpath(item.id(), layer, before);
        }
        return true;
    }

    /**
     * The selection is copied before the edit; nothing happens with an empty selection or an
     * unknown layer.
     */
    public void moveSelectionToLayer(UUID id) {
        Set<UUID> sel = new HashSet<>(this.selection);
        Layer l = this.project.layer(id);
        if (sel.isEmpty() || l == null) return;
        this.mutate(
                "Move to layer " + (l.name),
                p -> p.moveVectors(sel, id));
    }

    /**
     * Makes the layer active and selects every path on it. changed() then removes any that are
     * unselectable.
     */
    public void selectLayer(UUID id) {
        this.activeLayerID = id;
        this.selection = new LinkedHashSet<>(this.project.pathIDsOnLayer(id));
        this.changed();
    }

    /**
     * Builds an edit buffer from the layer. Laser values come from a fresh settings object when
     * the layer has none, and the depth field shows the effective depth in job units.
     */
    public void editLayerSettings(UUID id) {
        Layer l = this.project.layer(id);
        if (l == null) return;
        ParameterValues output = new ParameterValues();
        output.set(Layer.priorityParameter.key(), l.priority);
        output.set(Layer.outputParameter.key(), l.output);
        this.layerSettingsEdit =
                new LayerSettingsEdit(
                        id,
                        l.name,
                        l.color,
                        l.laser != null,
                        (l.laser != null ? l.laser : new LayerLaserSettings()).parameterValues(),
                        output);

        this.layerSettingsEdit.depthText =
                AppModel.depthFieldText(l.effectiveDepth(this.project.job.units), this.project.job.units);
        this.layerSettingsEdit.cutDepth = l.cutDepth;
        this.changed();
    }

    /**
     * An empty string stands for no depth.
     */
    public static String depthFieldText(Double mm, Units units) {
        return mm == null ? "" : units.trimmed(mm);
    }

    public static String depthLabel(double mm, Units units) {
        return units.trimmed(mm) + " " + units.abbreviation();
    }

    /**
     * Chooses the cutDepth to store. An unedited field keeps the old value. An empty field stores
     * null when the name has no depth, else 0. An unreadable entry keeps the old value. A value
     * equal to the depth parsed from the name stores null, so the name keeps driving the depth;
     * anything else is stored. For example, a name parsing to 3 with the field showing 3 stores
     * null.
     */
    public static Double committedCutDepth(LayerSettingsEdit edit, Units units) {
        if (!edit.depthEdited) return edit.cutDepth;
        Double fromName = com.evmevik.burin.core.LayerDepth.parse(edit.name.strip(), units);
        String text = edit.depthText.strip();
        if (text.isEmpty()) return fromName == null ? null : Double.valueOf(0);
        Double d = com.evmevik.burin.core.LayerDepth.parseEntry(text, units);
        if (d == null) return edit.cutDepth;

        if (fromName != null && Math.abs(fromName - d) < 1e-6) return null;
        if (fromName != null && AppModel.depthFieldText(fromName, units).equals(text)) return null;
        return d;
    }

    /**
     * Reads priority and output from the sanitized output values. A blank name or an unusable
     * color keeps the old one. Laser settings and depth are pushed into the layer's toolpaths in
     * the same edit.
     */
    public void commitLayerSettings(LayerSettingsEdit edit) {
        int i = this.layerIndex(edit.layerID);
        if (i < 0) return;
        LayerLaserSettings laser =
                edit.hasLaser ? LayerLaserSettings.fromParameterValues(edit.values) : null;
        String name = edit.name.strip();
        String color = Layer.normalizedColor(edit.color);
        ParameterValues out = edit.output.copy();
        // Sanitizes against the layer output parameters before reading them.
        out.sanitize(Layer.outputParameters);
        int priority = out.integer(Layer.priorityParameter);
        boolean output = out.bool(Layer.outputParameter);
        ToolpathRegistry registry = this.plugins.toolpaths;
        Double cutDepth = AppModel.committedCutDepth(edit, this.project.job.units);
        this.mutate(
                "Layer settings",
                p -> {
                    p.layers.get(i).laser = laser;
                    p.layers.get(i).cutDepth = cutDepth;
                    p.layers.get(i).priority = priority;
                    p.layers.get(i).output = output;
                    if (!name.isEmpty()) p.layers.get(i).name = name;
                    if (color != null) p.layers.get(i).color = color;
                    p.applyLayerLaserSettings(edit.layerID, registry);
                    p.applyLayerDepthToToolpathsOfLayer(edit.layerID);
                });
        this.layerSettingsEdit = null;
        this.changed();
    }

    public void toolpathsFromLayers() {
        // With layer depths set, ask for the depth options before making the toolpaths.
        if (this.project.hasLayerDepths()) {
            this.showLaserLayerToolpaths = true;
            this.changed();
            return;
        }
        // Without layer depths, goes straight to laser toolpaths with the first laser layerLasers
        // offers and no depth options.
        this.laserToolpathsFromLayers(this.layerLasers().get(0), null);
    }

    /**
     * Order of preference: suited lasers, then every library laser, then the built-in laser
     * defaults.
     */
    public List<Tool> layerLasers() {
        List<Tool> suited = new ArrayList<>();
        for (Tool t : this.toolsForMaterialOrAll()) if (t.isLaser()) suited.add(t);
        if (!suited.isEmpty()) return suited;
        List<Tool> all = new ArrayList<>();
        for (Tool t : this.toolLibrary.tools()) if (t.isLaser()) all.add(t);
        return all.isEmpty() ? new ArrayList<>(Tool.laserDefaults) : all;
    }

    /**
     * Without depth options, at least one output layer must have laser settings, otherwise an
     * alert appears. The single-element array lets the edit lambda hand its report back out.
     */
    public void laserToolpathsFromLayers(Tool tool, LaserDepthOptions depths) {
        this.showLaserLayerToolpaths = false;
        ToolpathRegistry registry = this.plugins.toolpaths;
        boolean any = false;
        for (Layer l : this.project.layers)
            if (l.laser != null && l.output) {
                any = true;
                break;
            }

        // With depth options present, the laser-layer check is skipped.
        if (depths == null && !any) {
            this.alert = new AlertMessage(
                    "No laser layers",
                    "Give a layer laser settings first: in the Design tab's Layers list, choose"
                            + " Layer Settings\u2026 from the layer's menu.");

            this.changed();
            return;
        }
        LayerToolpathsReport[] report = {new LayerToolpathsReport()};
        this.mutate(
                "Toolpaths from layers",
                p -> report[0] = p.toolpathsFromLayers(tool, depths, registry));
        this.finishToolpathsFromLayers(report[0]);
    }

    /**
     * Closes the router layer dialog and builds toolpaths from the chosen layers in one edit.
     * allowTooDeep is passed through to the project unchanged.
     */
    public void routerToolpathsFromLayers(
            ToolpathKind kind, Tool tool, Set<UUID> layerIDs, Set<UUID> allowTooDeep) {
        ToolpathRegistry registry = this.plugins.toolpaths;
        LayerToolpathsReport[] report = {new LayerToolpathsReport()};
        this.mutate(
                "Toolpaths from layers",
                p ->
                        report[0] =
                                p.routerToolpathsFromLayers(
                                        kind, tool, layerIDs, allowTooDeep, registry));
        this.showRouterLayerToolpaths = false;
        this.finishToolpathsFromLayers(report[0]);
    }

    /**
     * Returns the first suited non-laser bit of the strategy's preferred type (end mill when
     * none), else the first suited bit, else the first default tool.
     */
    public Tool defaultLayerToolpathBit(ToolpathKind kind) {
        List<Tool> bits = new ArrayList<>();
        for (Tool t : this.toolsForMaterialOrAll()) if (!t.isLaser()) bits.add(t);
        ToolpathStrategy strategy = this.plugins.toolpaths.strategy(kind);
        ToolType wanted =
                strategy != null && strategy.preferredToolType() != null
                        ? strategy.preferredToolType()
                        : ToolType.endMill;
        for (Tool t : bits) if (t.type == wanted) return t;
        return !bits.isEmpty() ? bits.get(0) : Tool.defaults.get(0);
    }

    /**
     * Queues the created and updated toolpaths and switches to the toolpaths tab. An alert appears
     * only when there are notes or nothing changed; for example, "Made 2 toolpaths." followed by
     * any notes.
     */
    private void finishToolpathsFromLayers(LayerToolpathsReport r) {
        for (UUID id : r.created) this.compute(id);
        for (UUID id : r.updated) this.compute(id);
        this.sidebarTab = SidebarTab.toolpaths;
        List<String> lines = new ArrayList<>();
        if (!r.created.isEmpty())
            lines.add(
                    "Made " + r.created.size() + " toolpath" + (r.created.size() == 1 ? "" : "s") + ".");
        if (!r.updated.isEmpty())
            lines.add(
                    "Updated "
                            + r.updated.size()
                            + " toolpath"
                            + (r.updated.size() == 1 ? "" : "s")
                            + ".");
        boolean nothing = r.created.isEmpty() && r.updated.isEmpty();
        if (nothing) lines.add("The toolpaths already match the layers.");
        lines.addAll(r.notes);
        if (!r.notes.isEmpty() || nothing)
            this.alert = new AlertMessage("Toolpaths from layers", String.join("\n", lines));
        this.changed();
    }

    public static final String layersPanelKey = "layersPanel";
    public static final String layersCollapsedKey = "floating.layers.collapsed";
    /**
     * While true, setLayersPanel keeps placement changes in memory only and writes nothing to
     * preferences.
     */
    public static volatile boolean layersPanelHookActive = false;

    /**
     * Last measured size of the floating Layers panel. Until it is set, chatPanelMargins returns
     * the base margins unchanged.
     */
    public Vec2 layersPanelSize;

    /**
     * A separately stored collapsed key overrides the collapsed value saved inside the JSON
     * placement.
     */
    public static FloatingPanelPlacement loadLayersPanel(Preferences defaults) {
        FloatingPanelPlacement p = defaults.json(layersPanelKey, FloatingPanelPlacement.class);
        if (p == null) p = new FloatingPanelPlacement();
        if (defaults.contains(layersCollapsedKey))
            p.collapsed = defaults.bool(layersCollapsedKey, p.collapsed);
        return p;
    }

    public static void saveLayersPanel(FloatingPanelPlacement p, Preferences defaults) {
        defaults.setJSON(layersPanelKey, p);
        defaults.set(layersCollapsedKey, p.collapsed);
    }

    public void setLayersPanelCollapsed(boolean v) {
        FloatingPanelPlacement p = this.layersPanel();
        p.collapsed = v;
        this.setLayersPanel(p);
    }

    public String layersPillStatus() {
        return FloatingPanelCollapse.layersStatus(this.project.layers.size());
    }

    public FloatingPanelPlacement layersPanel() {
        return this.layersPanel.copy();
    }

    /**
     * Equal placements are ignored. Otherwise a copy is stored, so the caller's object cannot
     * change it later, and it is persisted unless the hook flag is set.
     */
    public void setLayersPanel(FloatingPanelPlacement p) {
        if (p.equals(this.layersPanel)) return;
        this.layersPanel = p.copy();
        if (!AppModel.layersPanelHookActive) AppModel.saveLayersPanel(this.layersPanel, this.defaults);
        this.changed();
    }

    /**
     * Insets the panel's allowed area. Rulers add 22 in design view with dimensions on. A
     * collapsed sidebar adds 72 on the left and top for the tools rail, a collapsed inspector adds
     * 56 on the right, and preview adds 44 at the bottom. For example, design view with dimensions
     * on and the sidebar collapsed gives 94 on the left and top.
     */
    public PanelMargins layersPanelMargins() {
        double ruler = this.rulerMargin();
        double left = ruler + (this.sidebarCollapsed ? toolsRailMargin : 0);
        double right = this.inspectorCollapsed ? contextStripMargin : 0;
        double top = ruler + (this.sidebarCollapsed ? toolsRailMargin : 0);
        return new PanelMargins(
                left, top, right, this.viewMode == ViewMode.preview ? 44 : 0);
    }

    public double rulerMargin() {
        return this.viewMode == ViewMode.design && this.showDimensions() ? 22 : 0;
    }

    /**
     * Only a shown, floating and measured Layers panel pushes the chat margins; otherwise base is
     * returned as given.
     */
    public PanelMargins chatPanelMargins(PanelMargins base, FloatingPanelPlacement chat, Vec2 panel) {
        if (!this.layersPanel.shown || this.layersPanel.docked || this.layersPanelSize == null)
            return base;
        return base.clear(this.layersPanel, this.layersPanelSize, chat, panel);
    }

    public static final String sidebarCollapsedKey = "panels.sidebarCollapsed";
    public static final String inspectorCollapsedKey = "panels.inspectorCollapsed";
    /**
     * While true, collapsing the sidebar or inspector is not written to preferences.
     */
    public static volatile boolean panelsHookActive = false;

    public static final double toolsRailMargin = 72;
    public static final double contextStripMargin = 56;

    public static final double toolbarMargin = AppModel.toolsRailMargin;

    public static final double toolbarInset = 12;

    public String stripHoverHook;

    public boolean sidebarCollapsed() {
        return this.sidebarCollapsed;
    }

    /**
     * The literal key matches sidebarCollapsedKey, which the constructor reads.
     */
    public void setSidebarCollapsed(boolean v) {
        if (v == this.sidebarCollapsed) return;
        this.sidebarCollapsed = v;
        if (!AppModel.panelsHookActive) this.defaults.set("panels.sidebarCollapsed", v);
        this.changed();
    }

    public void toggleSidebar() {
        this.setSidebarCollapsed(!this.sidebarCollapsed);
    }

    /**
     * The tools rail shows exactly when the sidebar is collapsed.
     */
    public boolean toolsRailShown() {
        return this.sidebarCollapsed;
    }

    public boolean inspectorCollapsed() {
        return this.inspectorCollapsed;
    }

    public void setInspectorCollapsed(boolean v) {
        if (v == this.inspectorCollapsed) return;
        this.inspectorCollapsed = v;
        if (!AppModel.panelsHookActive) this.defaults.set("panels.inspectorCollapsed", v);
        this.changed();
    }

    public void toggleInspector() {
        this.setInspectorCollapsed(!this.inspectorCollapsed);
    }

    /**
     * Records the section to reveal and makes sure the inspector is expanded.
     */
    public void showInspectorSection(String section) {
        this.inspectorSectionRequest = section;
        this.setInspectorCollapsed(false);
        this.changed();
    }

    public void showSidebarTab(SidebarTab tab) {
        this.sidebarTab = tab;
        this.setSidebarCollapsed(false);
        this.changed();
    }

    public void focusChat() {
        if (AppModel.chatFocusRoute(!this.sidebarCollapsed, this.assistant.floating())
                == ChatFocusRoute.floating) {
            this.openFloatingChat();
        } else {
            this.focusDockedChat();
        }
    }

    public enum ChatFocusRoute {
        docked,
        floating
    }

    /**
     * A floating chat always wins; otherwise the chat is docked only when the sidebar is shown.
     */
    public static ChatFocusRoute chatFocusRoute(boolean sidebarShown, boolean floating) {
        if (floating) return ChatFocusRoute.floating;
        return sidebarShown ? ChatFocusRoute.docked : ChatFocusRoute.floating;
    }

    public void focusDockedChat() {
        this.assistant.setMessagesCollapsed(false);
        this.assistant.requestFocus();
        this.showSidebarTab(SidebarTab.design);
    }

    public void openFloatingChat() {
        this.assistant.setFloating(true);
        this.assistant.setFloatingCollapsed(false);
        this.assistant.requestFocus();
    }

    public void startReliefChat() {
        this.chatPrefill = "Make a 3D relief of ";
        this.focusChat();
    }

    /**
     * Builds the menu fresh on each call, so the collapse title and color-by-layer check reflect
     * the state at that moment. The Move Selection submenu lists every layer, with locked ones
     * disabled, and is itself disabled when nothing is selected.
     */
    public List<LayersPanelMenuItem> layersPanelMenu() {
        boolean collapsed = this.layersPanel.collapsed;
        List<LayersPanelMenuItem> layers = new ArrayList<>();
        for (Layer l : this.project.layers) {
            UUID id = l.id;
            layers.add(
                    LayersPanelMenuItem.action(
                                    "moveSelection:" + id,
                                    l.name,
                                    "",
                                    () -> this.moveSelectionToLayer(id))
                            .enabled(!l.locked));
        }
        return List.of(
                LayersPanelMenuItem.action(
                        "newLayer",
                        "New Layer",
                        "Add a layer; new vectors go on it",
                        this::addLayer),
                LayersPanelMenuItem.action(
                        "collapse",
                        collapsed ? "Expand Panel" : "Collapse Panel",
                        collapsed
                                ? "Open the Layers panel"
                                : "Fold the Layers panel to a small pill",
                        () -> this.setLayersPanelCollapsed(!collapsed)),
                LayersPanelMenuItem.action(
                        "dock",
                        "Dock in Sidebar",
                        "Put the Layers panel in the sidebar's Design tab",
                        () -> this.setLayersPanelFloating(false)),
                LayersPanelMenuItem.action(
                        "hide",
                        "Hide Layers Panel",
                        "View \u25b8 Show Layers brings it back",
                        () -> this.setLayersPanelShown(false)),
                LayersPanelMenuItem.divider("d1"),
                LayersPanelMenuItem.action(
                                "colorByLayer",
                                "Color by Layer",
                                "Draw vectors in their layer's color",
                                () -> this.setColorByLayer(!this.colorByLayer()))
                        .checked(this.colorByLayer()),
                LayersPanelMenuItem.action(
                                "moveSelection",
                                "Move Selection to Layer",
                                "Put the selected vectors on another layer",
                                () -> {})
                        .enabled(!this.selection.isEmpty())
                        .withChildren(layers));
    }

    public boolean layersPanelShown() {
        return this.layersPanel.shown;
    }

    public void setLayersPanelShown(boolean v) {
        FloatingPanelPlacement p = this.layersPanel();
        p.shown = v;
        this.setLayersPanel(p);
    }

    public boolean layersPanelFloating() {
        return !this.layersPanel.docked;
    }

    /**
     * Docking also switches the sidebar to the Design tab; either choice shows the panel.
     */
    public void setLayersPanelFloating(boolean v) {
        FloatingPanelPlacement p = this.layersPanel();
        p.docked = !v;
        p.shown = true;
        if (!v) this.showSidebarTab(SidebarTab.design);
        this.setLayersPanel(p);
        this.changed();
    }

    /**
     * remove returns false when the ID was absent, and then it is added, so each call flips the
     * fold.
     */
    public void toggleLayerFolded(UUID id) {
        if (!this.foldedLayerIDs.remove(id)) this.foldedLayerIDs.add(id);
        this.changed();
    }

    public boolean toolpathBarPopoverHook;

    public List<VectorPath> placeDesign(byte[] data, String format, String title) {
        return LibraryPlacement.placeDesign(this, data, format, title);
    }

    public CompletableFuture<Void> place(CatalogEntry entry) {
        return LibraryPlacement.place(this, entry);
    }

    public void place(LibraryDesign item) {
        LibraryPlacement.place(this, item);
    }

    public void saveSelectionToLibrary(String title) {
        LibraryPlacement.saveSelectionToLibrary(this, title);
    }

    public void addFilesToLibrary() {
        LibraryPlacement.addFilesToLibrary(this);
    }

    public void addToLibrary(List<Path> urls) {
        LibraryPlacement.addToLibrary(this, urls);
    }

    static Rect2 bounds(List<VectorPath> paths) {
        Rect2 b = Rect2.empty;
        for (VectorPath p : paths) b = b.union(p.bounds());
        return b;
    }

    /**
     * Falls back to the exception's simple class name when the message is null or empty, so alerts
     * always have some reason text.
     */
    static String message(Throwable e) {
        String m = e.getMessage();
        return m != null && !m.isEmpty() ? m : e.getClass().getSimpleName();
    }

    /**
     * Lets AreaClearanceStrategy sync companions, giving it each spec's export file from its
     * strategy, or null when no strategy is registered for the kind.
     */
    private void syncClearance(Project p) {
        ToolpathRegistry registry = this.plugins.toolpaths;
        AreaClearanceStrategy.sync(
                p,
                spec -> {
                    ToolpathStrategy s = registry.strategy(spec.kind);
                    return s != null ? s.exportFile(spec) : null;
                });
    }

    static List<UUID> clearanceLinks(ToolpathSpec spec, Project p) {
        return AreaClearanceStrategy.links(spec, p);
    }

    static ToolpathSpec clearanceCompanion(UUID parentID, Project p) {
        return AreaClearanceStrategy.companion(parentID, p);
    }

    public static ToolpathSpec clearanceParent(ToolpathSpec spec, Project p) {
        return AreaClearanceStrategy.parent(spec, p);
    }

    public static List<Tool> clearanceCandidates(List<Tool> tools) {
        return ClearanceSuggestions.clearanceCandidates(tools);
    }

    public void applySuggestion(UUID id) {
        ClearanceSuggestions.applySuggestion(this, id);
    }

    public void dismissSuggestion(UUID id) {
        ClearanceSuggestions.dismissSuggestion(this, id);
    }

    public boolean runLaunchHooks() {
        return LaunchHooks.run(this, System.getenv());
    }

    /**
     * Opens the given file, then runs launch hooks with the given environment. Job Setup is shown
     * only when no file was given, no hook ran, the project has no paths and editing is allowed.
     */
    public void launchSteps(Path open, Map<String, String> env) {
        if (open != null) this.openFile(open);
        boolean ran = LaunchHooks.run(this, env);
        if (open == null && !ran && this.project.paths.isEmpty() && !this.readOnly) {
            this.showJobSetup = true;
            this.changed();
        }
    }
}
