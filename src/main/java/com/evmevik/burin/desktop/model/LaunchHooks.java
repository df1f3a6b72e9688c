package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.CustomPost;
import com.evmevik.burin.core.FloatingPanelPlacement;
import com.evmevik.burin.core.GrainDirection;
import com.evmevik.burin.core.JobField;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.RunSheetStep;
import com.evmevik.burin.core.SawCut;
import com.evmevik.burin.core.TextBlock;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.WoodSpecies;
import com.evmevik.burin.core.bits.ToolHierarchy;
import com.evmevik.burin.core.catalog.CloudUser;
import com.evmevik.burin.core.cloudfiles.CloudFileKind;
import com.evmevik.burin.core.compute.ComputeBudget;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.export.CutList;
import com.evmevik.burin.core.extensions.ChatEvent;
import com.evmevik.burin.core.extensions.ImportedTools;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.extensions.ToolCall;
import com.evmevik.burin.core.extensions.ToolImporter;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.laser.LaserPlacement;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.GrblConnection;
import com.evmevik.burin.core.machine.RouterMachine;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.relief.ReliefTrace;
import com.evmevik.burin.core.relief.SurfaceDetail;
import com.evmevik.burin.core.step.FixedSTEPExporter;
import com.evmevik.burin.core.step.FixedSTLConverter;
import com.evmevik.burin.core.step.STEPOutlines;
import com.evmevik.burin.desktop.assistant.ReplayChatProvider;
import com.evmevik.burin.kit.VectorCommand;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/// Environment-variable hooks that let a launch open the app in a given state,
/// for headless checks. Each hook is optional.
///
///   BURIN_OPEN=<path>      open a project file.
///   BURIN_SHEET=<name>     show a sheet or window; the accepted values are in `sheets`.
///   BURIN_BUDGET=mac|ipad|reduced   force a compute budget.
///   BURIN_IMPORT=<path>    import a vector file.
///   BURIN_IMPORT_MODEL=<path>   import a 3D model or picture onto the canvas and
///                          print the placed size and footprint.
///                          Pair with BURIN_IMPORT_MODEL_UNITS=in for a file saved in
///                          inches.
///   BURIN_EXPORT_MODEL=<path>  once the toolpaths are computed, export them as a
///                          3D model (or a STEP file, for a STEP path) to this path.
///                          Pair with BURIN_EXPORT_MODEL_KIND=<kind>,
///                          BURIN_EXPORT_MODEL_DETAIL=<detail> (default `best`) and,
///                          for STEP, BURIN_EXPORT_MODEL_PARTS=all.
///   BURIN_TOOL_LIBRARY=<path>   required by BURIN_IMPORT_TOOLS and tool sync sign-in.
///   BURIN_IMPORT_TOOLS=<path>   import tools through the matching importer.
///   BURIN_TOOL_SEARCH=<query>  prefill the tool browser search.
///   BURIN_TOOL_SELECT=<id>     select a tool in the tool browser.
///   BURIN_BROWSE=1         open the tool browser when a toolpath sheet opens.
///   BURIN_TAB=<tab>        show that sidebar tab.
///   BURIN_SIDEBAR=<value>  library, assistant, ai/chat, or toolpaths.
///   BURIN_PANELS=left|right|both  collapse the sidebar and/or inspector.
///   BURIN_STRIP_HOVER=<value>  set the strip hover state.
///   BURIN_LAYER_OUTPUT_OFF=<name|n>   switch a layer's output off in the open
///                          project (by name, or 1-based number).
///   BURIN_LAYERS_FOLD=<list>   fold layers, comma-separated.
///   BURIN_LAYERS_ADD=<name|n>  target that layer for "add toolpath".
///   BURIN_LAYERS_HOVER=<layer | toolpath>  show the hover state for a
///                          layer or toolpath row.
///   BURIN_LAYERS_MENU=1    open the layers menu.
///   BURIN_COMMAND=<id>     run that registered plugin vector command on
///                          everything.
///   BURIN_COMMAND_APPLY=1  (with BURIN_COMMAND) run it with default parameter values.
///   BURIN_TOOL=<id>        activate that design tool on everything.
///   BURIN_WINDOW=laser|cnc open that controller window.
///   BURIN_LASER=1          open the laser controller window.
///   BURIN_CNC=1            open the CNC controller window.
///   BURIN_CNC=done:N       open it with N finished runs.
///   BURIN_SIMULATE=0..1    show the preview simulated to that progress fraction.
///   BURIN_JOB_PROGRESS=<laser|cnc|router|combined>[:n][:n][:paused]  preview a
///                          job in progress on the controller (development builds only).
///   BURIN_JOB_MATERIAL=<species[:cut[:grain]]>  set the job's wood species
///                          and, given, its saw cut and grain.
///   BURIN_PURCHASE_PREVIEW=<product>  preview that product's purchase in
///                          the license window (development builds only).
///   BURIN_LAYERS_PANEL=docked|collapsed|hidden  place the layers panel.
///   BURIN_FLOATING_COLLAPSED=chat,layers  start the chat and/or layers panel collapsed.
///   BURIN_TOOLPATH_BAR=popover  open the toolpath bar's popover.
///   BURIN_FIELDS=demo      seed the open project with list, number, and
///                          date job fields (development builds only).
///   BURIN_TOOLPATH_STATE=<state>  force the toolpath state shown
///                          (development builds only).
///   BURIN_STREAM_CAPACITY=<n>  force the GRBL link's stream capacity
///                          (development builds only); rejected values are
///                          reported on stderr.
///   BURIN_FAKE_SETTINGS, BURIN_FAKE_FREEZE, BURIN_FAKE_MACHINE  demo machine hooks.
///   BURIN_STEP_VIEW=<view>  3D-model outline view.
///   BURIN_STEP_CLOUD=0|1   switch the STEP hook run off or on.
///   BURIN_DETAIL=emboss|engrave|off|none|laser-line|laser-fill  add or remove the detail.
///   BURIN_TRACE_DETAIL=1   trace the first model's detail.
///   BURIN_TRACE_LEVEL=<height|default>[:sunk]  retrace the first model at a fixed
///                          level without opening the sheet.
///   BURIN_TRACE_MODE=height  with BURIN_SHEET=tracedetail, open the trace sheet at height.
///   BURIN_DETAIL_TEXT=<text>  write that text centered on the first model's frame,
///                          then select it and the frame.
///   BURIN_CONVERT_STUB=<path>   use that local file as the STEP export or
///                          STL conversion result.
///   BURIN_EXPORT_GCODE=<dir>   save the G-code into that directory once toolpaths
///                          are computed, and print the file names.
///   BURIN_TEXT=<string>    the next "Add text" inserts this.
///   BURIN_EDIT_TEXT=1      open the first text block in the editor (development only).
///   BURIN_PLACE=<value>    place a library entry once it loads.
///   BURIN_LIBRARY_SEARCH=<query>, BURIN_LIBRARY_SELECT=<id>  search and select in the library.
///   BURIN_ASSISTANT_PROMPT=<text> open the docked chat and send that message.
///   BURIN_ASSISTANT_REPLAY=<file> use a replay chat provider read from that file.
///   BURIN_ASSISTANT_CREATIVE=1 turn on the assistant's creative license.
///   BURIN_CHAT=<state>     fill the assistant chat with a canned conversation:
///                          empty, conversation, selection, notice, nosetup,
///                          intents, or streaming.
///   BURIN_CHAT_FOCUS=1     focus the chat.
///   BURIN_CHAT_FLOAT=1     show the chat floating instead of docked.
///   BURIN_SELECT=all       select everything.
///   BURIN_VIEW=design|preview  show that view.
///   BURIN_CLOUD_DEMO=<state>|live  show the cloud files from a demo store (or the
///                          live one); with BURIN_SHEET=cloud:<purpose>, open the
///                          matching picker shortly after launch.
public final class LaunchHooks {
    private LaunchHooks() {
    }

    /// The BURIN_SHEET values and prefixes the hooks accept.
    public static final List<String> sheets = List.of(
            "job", "jobsetup", "tools", "toolpath", "toolpath:<kind>", "text", "text-curve", "trace",
            "optimize", "export", "export:laser", "laser", "tracedetail",
            "depthmap", "depthtrace", "export-model", "export-step", "barcode", "materialtest",
            "material-test", "modelimport", "airelief", "relief", "license", "share",
            "settings", "settings:<tab>", "cutorder", "layer-toolpaths", "layer-toolpaths:laser",
            "runsheet", "layer-settings:<name|n>", "about", "delete-account",
            "delete-account:<paid|wrong|many|offline|done|account>", "fields", "fieldask",
            "fieldask:router", "array", "posts", "posts:<template>",
            "cloud", "cloud:<open|vectors|model|image|gcode|browse>"
    );

    /// Seed text from BURIN_TEXT.
    private static String textSeed;

    /// Forces the compute budget named by BURIN_BUDGET.
    public static void applyBudget(Map<String, String> env) {
        String b = env.get("BURIN_BUDGET");
        if (b == null) {
            return;
        }
        switch (b) {
            case "mac" -> ComputeBudget.force(ComputeBudget.mac);
            case "ipad" -> ComputeBudget.force(ComputeBudget.ipad);
            case "reduced" -> ComputeBudget.force(ComputeBudget.defaultBudget().reduced());
            default -> {
            }
        }
    }

    /// BURIN_JOB_MATERIAL=<species>[:<cut>[:<grain>]] sets the job's wood
    /// species and, given, its saw cut (`flat` meaning none) and grain
    /// (default `x`). Every field is set each time.
    /// 
    /// Returns whether it applied, for the run() result.
    static boolean applyJobMaterial(AppModel m, String spec) {
        if (spec == null) {
            return false;
        }
        // A limit of -1 keeps trailing empty parts, so "oak:" yields two parts and the cut is
        // looked up from "".
        String[] parts = spec.split(":", -1);
        WoodSpecies species = WoodSpecies.fromRawValue(parts[0]);
        // An unknown species leaves the job untouched and reports nothing applied.
        if (species == null) {
            return false;
        }
        JobSetup job = m.project().job;
        job.species = species;
        SawCut cut = parts.length > 1 ? SawCut.fromRawValue(parts[1]) : null;
        // A `flat` cut is stored as no cut.
        job.cut = cut == SawCut.flat ? null : cut;
        GrainDirection g = parts.length > 2 ? GrainDirection.fromRawValue(parts[2]) : null;
        // Grain falls back to x whenever it is missing or unknown, so an earlier grain is always
        // overwritten.
        job.grainDirection = g != null ? g : GrainDirection.x;
        m.changed();
        return true;
    }

    /// Applies whatever the environment asked for. Returns true if anything ran.
    public static boolean run(AppModel m, Map<String, String> env) {
        boolean ran = false;
        String sheet = env.get("BURIN_SHEET");
        // Lowercased with the root locale, so sheet checks don't depend on the system language.
        // Some hooks still read the raw value to keep the case of an argument.
        String sheetName = sheet != null ? sheet.toLowerCase(Locale.ROOT) : null;
        if (runCloudHooks(m, env)) {
            ran = true;
        }
        if (OpenDesignUpdates.runLaunchHook(m, env)) {
            ran = true;
        }
        if (runLayersPanelHooks(m, env)) {
            ran = true;
        }
        if (TilingModel.runTilingHooks(m, env)) {
            ran = true;
        }
        String stub = env.get("BURIN_CONVERT_STUB");
        if (stub != null) {
            try {
                byte[] data = Files.readAllBytes(Path.of(stub));
                // The stub replaces the STEP exporter for a STEP file, otherwise the STL
                // converter, each with a fixed 500 ms delay. An unreadable file leaves both as
                // they were.
                if (STEPImport.isSTEP(Path.of(stub))) {
                    m.setStepExporter(new FixedSTEPExporter(data, Duration.ofMillis(500)));
                } else {
                    m.setStepConverter(new FixedSTLConverter(data, Duration.ofMillis(500)));
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
        String stepView = env.get("BURIN_STEP_VIEW");
        if (stepView != null) {
            STEPOutlines.View v = STEPOutlines.View.fromRawValue(stepView);
            if (v != null) {
                m.stepHookView = v;
            }
        }
        String cloud = env.get("BURIN_STEP_CLOUD");
        if (cloud != null) {
            // Only exactly "1" turns the run on; any other value turns it off.
            m.stepHookRun = cloud.equals("1");
        }
        String path = env.get("BURIN_OPEN");
        if (path != null && !path.isEmpty()) {
            m.openFile(Path.of(path));
            ran = true;
        }
        runLayersProjectHooks(m, env);
        if (applyJobMaterial(m, env.get("BURIN_JOB_MATERIAL"))) {
            ran = true;
        }
        path = env.get("BURIN_IMPORT");
        if (path != null) {
            m.importVectors(List.of(Path.of(path)));
            // The import's alert is dropped so it doesn't cover the launch state being checked.
            m.alert = null; // drop any alert the import raised
            ran = true;
        }
        path = env.get("BURIN_IMPORT_TOOLS");
        // Tool import needs BURIN_TOOL_LIBRARY as well. An unsupported file or a failing import is
        // skipped silently.
        if (path != null && env.get("BURIN_TOOL_LIBRARY") != null) {
            ToolImporter importer = m.plugins.toolImporters.importer(Path.of(path));
            if (importer != null) {
                try {
                    ImportedTools r = importer.importTools(Path.of(path));
                    m.toolLibrary.merge(ToolHierarchy.normalizeImported(r.tools));
                    ran = true;
                } catch (RuntimeException ignored) {
                }
            }
        }
        if ("text-curve".equals(sheetName) && !m.project().paths.isEmpty()) {
            VectorPath first = m.project().paths.get(0);
            m.textPlacement = new TextPlacement(
                    first.points().isEmpty() ? Vec2.zero : first.points().get(0), first.id);
            ran = true;
        }
        if ("text".equals(sheetName)) {
            Rect2 r = m.project().job.materialRect();
            m.textPlacement = new TextPlacement(r.center(), null);
            ran = true;
        }
        if (env.get("BURIN_EDIT_TEXT") != null && !m.project().textBlocks.isEmpty()
                && HookSwitch.development()) {
            m.beginEditText(m.project().textBlocks.get(0));
            ran = true;
        }
        if ("tools".equals(sheetName)) {
            m.toolSearchSeed = env.get("BURIN_TOOL_SEARCH");
            m.toolSelectSeed = env.get("BURIN_TOOL_SELECT");
            m.showToolLibrary = true;
            ran = true;
        }
        // `sheet != null` must come first: `sheetName` is null whenever `sheet` is.
        if (sheet != null && (sheetName.equals("toolpath") || sheetName.startsWith("toolpath:"))) {
            // "toolpath:" is 9 characters, so "toolpath:vcarve" gives "vcarve" and bare "toolpath"
            // (8 characters) gives the profile kind. The substring is taken from `sheet`, not
            // `sheetName`, so the kind keeps its original case.
            String kind = sheet.length() > 9 ? sheet.substring(9) : ToolpathKind.profile.rawValue();
            m.toolSearchSeed = env.get("BURIN_TOOL_SEARCH");
            m.openToolBrowserOnAppear = env.get("BURIN_BROWSE") != null;
            m.selectAll();
            m.newToolpath(new ToolpathKind(kind));
            ran = true;
        }
        if ("relief".equals(sheetName) || "airelief".equals(sheetName) || "aireliief".equals(sheetName)) {
            m.startReliefChat();
            ran = true;
        }
        if ("modelimport".equals(sheetName)) {
            String model = env.get("BURIN_MODEL");
            if (model != null) {
                m.prepareModelImport(Path.of(model));
            } else {
                m.importModel();
            }
            ran = true;
        }
        if ("license".equals(sheetName)) {
            m.showLicense = true;
            ran = true;
        }
        if ("trace".equals(sheetName)) {
            String t = env.get("BURIN_TRACE");
            m.traceImageSeed = t != null ? Path.of(t) : null;
            m.showImageTrace = true;
            ran = true;
        }
        if ("optimize".equals(sheetName)) {
            m.selectAll();
            m.showOptimize = true;
            ran = true;
        }
        if ("cutorder".equals(sheetName) || "cut-order".equals(sheetName)) {
            m.sidebarTab = SidebarTab.toolpaths;
            m.showCutOrder = true;
            ran = true;
        }
        if ("layer-toolpaths".equals(sheetName) || "layer-toolpaths:laser".equals(sheetName)) {
            m.sidebarTab = SidebarTab.toolpaths;
            if ("layer-toolpaths".equals(sheetName)) {
                m.showRouterLayerToolpaths = true;
            } else {
                m.showLaserLayerToolpaths = true;
            }
            ran = true;
        }
        if ("runsheet".equals(sheetName) || "run-sheet".equals(sheetName)) {
            m.sidebarTab = SidebarTab.toolpaths;
            m.computeAllStale();
            m.showRunSheet = true;
            ran = true;
        }
        if (sheetName != null
                && (sheetName.equals("posts") || sheetName.startsWith("posts:"))) {
            for (CustomPost.Template t : CustomPost.templates) {
                if (sheetName.equals("posts:" + t.id())) {
                    m.customPosts.add(CustomPost.fromTemplate(t));
                }
            }
            m.showPostProcessors = true;
            ran = true;
        }
        if ("job".equals(sheetName) || "jobsetup".equals(sheetName)
                || "job-setup".equals(sheetName)) {
            m.showJobSetup = true;
            ran = true;
        }
        if ("about".equals(sheetName)) {
            m.showAbout = true;
            ran = true;
        }
        // `&&` binds tighter than `||`, so BURIN_SETTINGS alone also opens settings even with no
        // sheet. The inner check then guards the substring.
        if (sheet != null
                && (sheetName.equals("settings") || sheetName.startsWith("settings:"))
                || env.get("BURIN_SETTINGS") != null) {
            m.showSettings = true;
            if (sheet != null && sheetName.startsWith("settings:")) {
                // "settings:" is 9 characters, so "settings:general" gives the tab "general", in
                // its original case.
                m.settingsTab = sheet.substring(9);
            }
            ran = true;
        }
        String sidebar = env.get("BURIN_SIDEBAR");
        if ("toolpaths".equals(sidebar)) {
            m.sidebarTab = SidebarTab.toolpaths;
            ran = true;
        }
        if ("library".equals(sidebar)
                || env.get("BURIN_LIBRARY_SEARCH") != null
                || env.get("BURIN_PLACE") != null) {
            m.sidebarTab = SidebarTab.library;
            String q = env.get("BURIN_LIBRARY_SEARCH");
            if (q != null) {
                m.library.query = q;
            }
            m.library.placeOnLoad = env.get("BURIN_PLACE");
            String id = env.get("BURIN_LIBRARY_SELECT");
            if (id != null) {
                m.library.selectedEntryID = id;
            }
            ran = true;
        }
        if ("assistant".equals(sidebar) || "ai".equalsIgnoreCase(sidebar)
                || "chat".equals(sidebar)
                || env.get("BURIN_ASSISTANT_PROMPT") != null) {
            m.focusDockedChat();
            String file = env.get("BURIN_ASSISTANT_REPLAY");
            ReplayChatProvider replay = file != null ? ReplayChatProvider.fromFile(file) : null;
            if (replay != null) {
                m.plugins.chatProviders.register(replay);
                m.plugins.refresh();
                m.ai.setChatProviderID(replay.id());
            }
            if (env.get("BURIN_ASSISTANT_CREATIVE") != null) {
                m.assistant.setCreativeLicense(true);
            }
            String prompt = env.get("BURIN_ASSISTANT_PROMPT");
            if (prompt != null) {
                m.assistant.setNoticeAccepted(true);
                m.assistant.send(prompt);
            }
            ran = true;
        }
        if (env.get("BURIN_CHAT") != null) {
            chat(m, env.get("BURIN_CHAT"), env.get("BURIN_CHAT_FLOAT") != null);
            ran = true;
        }
        if (env.get("BURIN_CHAT_FLOAT") != null) {
            if (env.get("BURIN_CHAT") == null) {
                chat(m, "empty", true);
            }
            m.assistant.setFloatingForCheck(true);
            ran = true;
        }
        String tab = env.get("BURIN_TAB");
        if (tab != null) {
            SidebarTab t = sidebarTab(tab);
            if (t != null) {
                m.sidebarTab = t;
                ran = true;
            }
        }
        String id = env.get("BURIN_COMMAND");
        VectorCommand c = id != null ? m.plugins.vectorCommands.command(id) : null;
        if (c != null) {
            m.selectAll();
            if (env.get("BURIN_COMMAND_APPLY") != null) {
                m.run(c, new ParameterValues());
            } else {
                m.run(c);
            }
            ran = true;
        }
        id = env.get("BURIN_TOOL");
        if (id != null && m.plugins.designTools.tool(id) != null) {
            m.selectAll();
            m.setActiveToolID(id);
            ran = true;
        }
        String view = env.get("BURIN_VIEW");
        if ("preview".equals(view)) {
            m.viewMode = ViewMode.preview;
            ran = true;
        } else if ("design".equals(view)) {
            m.viewMode = ViewMode.design;
            ran = true;
        }
        String simulate = env.get("BURIN_SIMULATE");
        Double simulateAt = null;
        try {
            if (simulate != null) {
                // An unparseable value leaves the simulation off.
                simulateAt = Double.parseDouble(simulate.strip());
            }
        } catch (NumberFormatException ignored) {
        }
        if (simulateAt != null && !simulateAt.isNaN()) {
            // The fraction is clamped to 0–1, so 1.7 becomes 1.0 and -0.2 becomes 0.0. NaN is
            // excluded first, because min and max would pass it through.
            m.simulateAt = Math.min(1.0, Math.max(0.0, simulateAt));
            m.viewMode = ViewMode.preview; // the simulation shows in the preview
            m.computeAllStale(); // the simulation needs the toolpaths
            ran = true;
        }
        path = env.get("BURIN_IMPORT_MODEL");
        if (path != null) {
            try {
                CarvingImport.ModelImport mi = CarvingImport.read(Path.of(path));
                if (mi != null && mi.map != null) {
                    // BURIN_IMPORT_MODEL_UNITS=in reads the file as inches.
                    String units = env.get("BURIN_IMPORT_MODEL_UNITS");
                    // The units override only applies to formats that show file units, and any
                    // value starting with "in" (any case) means inches.
                    if (mi.showsFileUnits() && units != null
                            && units.toLowerCase(Locale.ROOT).startsWith("in")) {
                        mi.fileUnits = Units.inches;
                    }
                    CarvingImport.Size s = m.suggestedModelSize(mi);
                    PlacedModel placed = m.placeModel(mi.placedMap(), mi.name(),
                            s.width(), s.height(), s.depth());
                    // Report the frame and its measured footprint for the check.
                    String footprint = "";
                    VectorPath frame = null;
                    // The footprint is only reported when the placed model has a mask and its
                    // frame path is found.
                    if (placed != null && placed.mask != null) {
                        for (VectorPath v : m.project().paths) {
                            if (v.id.equals(placed.frameID)) {
                                frame = v;
                                break;
                            }
                        }
                    }
                    if (frame != null) {
                        int holes = 0;
                        for (VectorPath v : m.project().paths) {
                            // Other paths sharing the frame's group are counted as holes.
                            if (!v.id.equals(frame.id) && v.groupID != null
                                    && v.groupID.equals(frame.groupID)) {
                                holes++;
                            }
                        }
                        footprint = ", footprint "
                                + CFormat.fixed(mi.map.coveredFraction() * 100, 0) + "% of the frame ("
                                + frame.points().size() + " points, " + holes + " holes)";
                    }
                    System.err.println("Imported " + mi.name() + " ("
                            + (mi.format != null ? mi.format.label() : "picture")
                            + ", " + mi.map.width + " \u00d7 " + mi.map.height + " cells) at "
                            + CFormat.fixed(s.width(), 2) + " \u00d7 "
                            + CFormat.fixed(s.height(), 2) + " \u00d7 "
                            + CFormat.fixed(s.depth(), 2) + " mm" + footprint);
                }
            } catch (RuntimeException e) {
                m.alert = new AlertMessage("Couldn't import the 3D model",
                        e.getMessage() != null ? e.getMessage() : e.toString());
            }
            ran = true;
        }
        String out = env.get("BURIN_EXPORT_MODEL");
        // A STEP path goes to the STEP exporter; any other path to the model exporter.
        if (out != null && STEPImport.isSTEP(Path.of(out))) {
            m.computeAllStale(); // the STEP export reads the toolpaths
            String partsEnv = env.get("BURIN_EXPORT_MODEL_PARTS");
            // Unset means no parts choice, "all" means every part, and any other value means parts
            // only.
            CutList.Parts parts = partsEnv == null ? null
                    : partsEnv.equals("all") ? CutList.Parts.all : CutList.Parts.partsOnly;
            exportSTEPWhenIdle(m, parts, Path.of(out));
            ran = true;
        } else if (out != null) {
            m.computeAllStale(); // the exporter reads the toolpaths
            ModelExport.Kind kind = ModelExport.Kind.fromRawValue(env.get("BURIN_EXPORT_MODEL_KIND"));
            // An unknown or missing kind falls back to the model's default kind, and an unknown
            // detail to `best`.
            if (kind == null) {
                kind = m.defaultModelExportKind();
            }
            ModelExport.Detail detail = ModelExport.Detail.fromRawValue(
                    env.get("BURIN_EXPORT_MODEL_DETAIL"));
            if (detail == null) {
                detail = ModelExport.Detail.best;
            }
            exportWhenIdle(m, kind, detail, Path.of(out));
            ran = true;
        }
        String gcodeDir = env.get("BURIN_EXPORT_GCODE");
        if (gcodeDir != null) {
            m.computeAllStale(); // the exporter walks the toolpaths
            exportGcodeWhenIdle(m, Path.of(gcodeDir));
            ran = true;
        }
        path = env.get("BURIN_PLACE_IMAGE");
        if (path != null) {
            LaserJobs.placeImage(m, Path.of(path));
            ran = true;
        }
        // A picture file's bytes, placed as if pasted from the clipboard.
        path = env.get("BURIN_PASTE_IMAGE");
        if (path != null) {
            Path url = Path.of(path);
            try {
                LaserJobs.pasteImage(m, Files.readAllBytes(url),
                        url.getFileName().toString(), null);
            } catch (IOException e) {
                m.alert = new AlertMessage("Couldn't place the picture",
                        AppModel.message(e));
            }
            ran = true;
        }
        if ("material-test".equals(sheetName) || "materialtest".equals(sheetName)) {
            m.showMaterialTest = true;
            ran = true;
        }
        if ("export".equals(sheetName) || "export:laser".equals(sheetName)) {
            if ("export:laser".equals(sheetName)) {
                m.exportMachineRequest = MachineKind.laser;
            }
            m.showExport = true;
            ran = true;
        }
        if ("laser".equals(sheetName)) {
            // The laser window, opened on its editor.
            m.laserEditorRequest = true;
            m.laserWindowRequest += 1;
            ran = true;
        }
        if ("laser-materials".equals(sheetName)) {
            // The laser window, opened on its materials.
            m.laserMaterialsRequest = true;
            m.laserWindowRequest += 1;
            ran = true;
        }
        if ("export-model".equals(sheetName)) {
            m.showModelExport = true;
            ran = true;
        }
        if ("export-step".equals(sheetName)) {
            m.showSTEPExport();
            ran = true;
        }
        String window = env.get("BURIN_WINDOW");
        if (env.get("BURIN_LASER") != null || "laser".equalsIgnoreCase(window)) {
            m.laserWindowRequest += 1;
            ran = true;
        }
        if (env.get("BURIN_CNC") != null || "cnc".equalsIgnoreCase(window)) {
            m.cncWindowRequest += 1;
            // `done:N` opens the CNC window with N runs marked done.
            String cnc = env.get("BURIN_CNC");
            if (cnc != null && cnc.startsWith("done:")) {
                try {
                    // A malformed count after "done:" is ignored, and the window still opens.
                    m.cncRunsDoneHook = Integer.parseInt(cnc.substring(5));
                } catch (NumberFormatException ignored) {
                }
            }
            ran = true;
        }
        if ("share".equals(sheetName)) {
            ran = true; // recognised; nothing to open here
        }
        if (runDetailHooks(m, env)) {
            ran = true;
        }
        if (DepthMapExport.runDepthMapHooks(m, env)) {
            ran = true;
        }
        if (runTestHooks(m, env, sheetName)) {
            ran = true;
        }
        if (runFloatingHooks(m, env)) {
            ran = true;
        }
        if (runPanelsHook(m, env)) {
            ran = true;
        }
        if (runChatFocusHook(m, env)) {
            ran = true;
        }
        // changed() is called once at the end, not by each hook.
        if (ran) {
            m.changed();
        }
        return ran;
    }

    /// Saves the G-code for the current plan into a directory once the
    /// scheduler is idle, printing the written file names.
    static void exportGcodeWhenIdle(AppModel m, Path dir) {
        m.gcodeExportBusy = true;
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    // Idle is read on the UI thread, which owns the scheduler. The latch makes the
                    // worker wait for that answer before deciding.
                    boolean[] idle = {false};
                    CountDownLatch gate = new CountDownLatch(1);
                    m.ui.execute(() -> {
                        idle[0] = m.scheduler.isIdle();
                        gate.countDown();
                    });
                    gate.await();
                    if (idle[0]) {
                        break;
                    }
                    // Polls every 100 ms with no time limit, so the export waits as long as
                    // computing takes.
                    Thread.sleep(100);
                }
                m.ui.execute(() -> {
                    try {
                        List<Path> written = ExportPlanner.saveGcodeForHook(
                                m, PostProcessor.sharkInch, dir);
                        List<String> names = new ArrayList<>();
                        for (Path p : written) {
                            names.add(p.getFileName().toString());
                        }
                        System.err.println("Saved G-code: " + String.join(", ", names));
                    } catch (IOException | RuntimeException e) {
                        System.err.println("Saved G-code: failed: " + AppModel.message(e));
                    } finally {
                        m.gcodeExportBusy = false;
                        m.changed();
                    }
                });
            } catch (InterruptedException e) {
                m.gcodeExportBusy = false;
            }
        }, "export-gcode-hook");
        t.setDaemon(true);
        t.start();
    }

    /// Exports the 3D model once the scheduler is idle, writing the bytes to
    /// `url` and printing the size. The job is prepared on the UI thread; the
    /// build, encode and write run on this worker. A failure prints to stderr
    /// and posts an alert.
    static void exportWhenIdle(AppModel m, ModelExport.Kind kind, ModelExport.Detail detail,
                               Path url) {
        m.modelExportBusy = true;
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    boolean[] idle = {false};
                    CountDownLatch gate = new CountDownLatch(1);
                    m.ui.execute(() -> {
                        idle[0] = m.scheduler.isIdle();
                        gate.countDown();
                    });
                    gate.await();
                    if (idle[0]) {
                        break;
                    }
                    Thread.sleep(100);
                }
                // Single-element arrays carry results out of the UI-thread lambda, which can only
                // capture effectively final locals.
                ModelExport.Job[] job = new ModelExport.Job[1];
                String[] failure = new String[1];
                CountDownLatch gate = new CountDownLatch(1);
                m.ui.execute(() -> {
                    try {
                        // The job is prepared on the UI thread, because it reads the model. The
                        // build, encode and write below then run on this worker.
                        job[0] = ModelExport.prepare(m, kind, detail, null);
                    } catch (RuntimeException e) {
                        failure[0] = AppModel.message(e);
                    }
                    gate.countDown();
                });
                gate.await();
                // A null job without a recorded message still reports "unknown error".
                if (job[0] == null) {
                    String why = failure[0] != null ? failure[0] : "unknown error";
                    m.ui.execute(() -> {
                        m.alert = new AlertMessage("Couldn't export the 3D model", why);
                        m.changed();
                    });
                    System.err.println("Export failed: " + why);
                    return;
                }
                ModelExport.Format format = ModelExport.Format.from(url);
                byte[] data = ModelExport.encode(ModelExport.build(job[0]), format, job[0].title());
                ModelExport.writeModelFile(data, url);
                System.err.println("Exported " + kind.rawValue + " (" + detail.rawValue + ") to "
                        + url + ", " + data.length + " bytes");
            } catch (Exception e) {
                String why = AppModel.message(e);
                m.ui.execute(() -> {
                    m.alert = new AlertMessage("Couldn't export the 3D model", why);
                    m.changed();
                });
                System.err.println("Export failed: " + why);
            } finally {
                // Busy is cleared on the UI thread in every case: success, early return after a
                // failed prepare, and exception.
                m.ui.execute(() -> {
                    m.modelExportBusy = false;
                    m.changed();
                });
            }
        }, "burin-export-model-hook");
        t.setDaemon(true);
        t.start();
    }

    /// Writes the STEP file through STEPExport.exportSTEP once the scheduler is
    /// idle, printing the size. The export starts on the UI thread; this worker
    /// waits for its result. A failure prints to stderr.
    static void exportSTEPWhenIdle(AppModel m, CutList.Parts parts, Path url) {
        m.stepExportBusy = "Waiting for the toolpaths…";
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    boolean[] idle = {false};
                    CountDownLatch gate = new CountDownLatch(1);
                    m.ui.execute(() -> {
                        idle[0] = m.scheduler.isIdle();
                        gate.countDown();
                    });
                    gate.await();
                    if (idle[0]) {
                        break;
                    }
                    Thread.sleep(100);
                }
                // The outer future is completed on the UI thread with the export's own future. The
                // worker blocks on both, so the UI thread is never held while the STEP file is
                // written.
                java.util.concurrent.CompletableFuture<java.util.concurrent.CompletableFuture<Boolean>> started =
                        new java.util.concurrent.CompletableFuture<>();
                m.ui.execute(() -> {
                    // The busy text is cleared before the export starts, so the waiting message is
                    // gone by the time the export runs.
                    m.stepExportBusy = null; // the worker is done waiting
                    started.complete(STEPExport.exportSTEP(m, parts, url));
                });
                // A thrown exception from either future lands in the catch below and prints as a
                // failure.
                boolean ok = started.get().get();
                if (ok) {
                    long size = Files.size(url);
                    System.err.println("Exported STEP to " + url + ", " + size + " bytes");
                } else {
                    // Read the alert the export posted, on the UI thread.
                    String[] why = {null};
                    CountDownLatch gate = new CountDownLatch(1);
                    m.ui.execute(() -> {
                        why[0] = m.alert != null ? m.alert.message() : null;
                        gate.countDown();
                    });
                    gate.await();
                    System.err.println("Export failed: "
                            + (why[0] != null ? why[0] : "unknown error"));
                }
            } catch (Exception e) {
                System.err.println("Export failed: " + AppModel.message(e));
            }
        }, "burin-export-step-hook");
        t.setDaemon(true);
        t.start();
    }

    /// Consumes the seeded text once, returning it (or null thereafter).
    public static synchronized String takeTextSeed() {
        // The first caller gets the seed; every later call returns null until a hook seeds it
        // again.
        String s = textSeed;
        textSeed = null;
        return s;
    }

    /// Hooks for checks: toolpath and layer editing, demo job fields, forced
    /// states, demo machines, purchase and account previews, and tool sync
    /// sign-in. Returns whether anything ran.
    static boolean runTestHooks(AppModel m, Map<String, String> env, String sheetName) {
        boolean ran = false;
        String key = env.get("BURIN_EDIT_TOOLPATH");
        ToolpathSpec spec = key != null ? toolpath(key, m.project().toolpaths) : null;
        if (spec != null) {
            m.sidebarTab = SidebarTab.toolpaths;
            m.editToolpath(spec.id);
            ran = true;
        }
        if (sheetName != null && sheetName.startsWith("layer-settings:")) {
            // "layer-settings:" is 15 characters. The key is cut from the raw, stripped value, so
            // a layer name keeps its case for the lookup.
            Layer layer = layer(env.get("BURIN_SHEET").strip().substring(15),
                    m.project().layers);
            if (layer != null) {
                m.editLayerSettings(layer.id);
                ran = true;
            }
        }
        if ("barcode".equals(sheetName)) {
            m.showBarcode = true;
            ran = true;
        }
        // Seed a demo field set onto the open project: a list, a number, and a date.
        if ("demo".equals(env.get("BURIN_FIELDS")) && HookSwitch.development()) {
            JobField names = new JobField("Names", JobField.Kind.list).ask(true).values("Ann, Bob, \"Smith, Cara\", Dev").position(1);
            JobField table = new JobField("Table", JobField.Kind.number).number(1, 1, 3).position(6);
            JobField day = new JobField("Event day", JobField.Kind.date).date("d MMMM yyyy", 1);
            m.mutate("Demo fields", p -> p.jobFields = new ArrayList<>(List.of(names, table, day)));
            ran = true;
        }
        if ("fields".equals(sheetName)) {
            m.showJobFields = true;
            ran = true;
        }
        if ("array".equals(sheetName)) {
            m.selectAll();
            ArraysModel.beginArray(m);
            ran = true;
        }
        // Ask for copies of the ask-flagged fields with a no-op run.
        if (sheetName != null && sheetName.startsWith("fieldask")
                && HookSwitch.development()) {
            // Any fieldask variant other than ":router" asks for the laser.
            MachineKind kind = sheetName.endsWith(":router") ? MachineKind.router : MachineKind.laser;
            List<JobField> asking = new ArrayList<>();
            for (JobField f : m.project().jobFields) {
                if (f.askBeforeRunning) {
                    // Copies are handed to the request, so edits in the ask sheet don't touch the
                    // project's fields directly.
                    asking.add(f.copy());
                }
            }
            // With no ask-flagged fields nothing opens, but the hook still counts as run.
            if (!asking.isEmpty()) {
                m.launchFieldAsk = new JobFieldsModel.AskRequest(UUID.randomUUID(), kind, asking, () -> {
                });
            }
            ran = true;
        }
        String text = env.get("BURIN_TEXT");
        if (text != null) {
            // Written under the class lock, which takeTextSeed also holds, so the seed is handed
            // over exactly once.
            synchronized (LaunchHooks.class) {
                textSeed = text;
                ran = true;
            }
        }
        // Force the toolpath state shown. Development builds only.
        String toolpathState = env.get("BURIN_TOOLPATH_STATE");
        if (toolpathState != null && !toolpathState.isEmpty() && HookSwitch.development()) {
            m.toolpathStateOverride = toolpathState;
            ran = true;
        }
        // Its result is not counted toward `ran`.
        applyStreamCapacity(env.get("BURIN_STREAM_CAPACITY"), HookSwitch.development());
        // Demo machine hooks.
        DemoMachine.overrideSettings(env.get("BURIN_FAKE_SETTINGS"));
        DemoMachine.freezeAfterJobStart(env.get("BURIN_FAKE_FREEZE"));
        String fake = env.get("BURIN_FAKE_MACHINE");
        if (fake != null && DemoMachine.start(m, fake)) {
            ran = true;
        }
        // Wi-Fi help: opens the CNC window unless a controller window was already asked for.
        String wifiHelp = env.get("BURIN_WIFI_HELP");
        if (wifiHelp != null && !wifiHelp.isBlank() && HookSwitch.development()) {
            // The CNC window is only requested here when no laser or CNC window was asked for, so
            // it is never requested twice.
            if (env.get("BURIN_LASER") == null && !"laser".equalsIgnoreCase(env.get("BURIN_WINDOW"))
                    && env.get("BURIN_CNC") == null && !"cnc".equalsIgnoreCase(env.get("BURIN_WINDOW"))) {
                m.cncWindowRequest += 1;
            }
            ran = true;
        }
        // SD card state: opens the laser window unless a controller window was already asked for.
        String sdState = env.get("BURIN_SD_STATE");
        if (sdState != null && !sdState.isBlank() && HookSwitch.development()) {
            // The laser window opens only if neither controller window was requested elsewhere.
            boolean cnc = env.get("BURIN_CNC") != null
                    || "cnc".equalsIgnoreCase(env.get("BURIN_WINDOW"));
            if (!cnc && env.get("BURIN_LASER") == null
                    && !"laser".equalsIgnoreCase(env.get("BURIN_WINDOW"))) {
                m.laserWindowRequest += 1;
            }
            ran = true;
        }
        // Preview a job in progress on the controller. Development builds only.
        String jobProgress = env.get("BURIN_JOB_PROGRESS");
        if (jobProgress != null && HookSwitch.development()) {
            previewJobProgress(m, jobProgress);
            ran = true;
        }
        // Preview a product's purchase in the license window. Development builds only.
        String purchase = env.get("BURIN_PURCHASE_PREVIEW");
        if (purchase != null && HookSwitch.development()) {
            m.license.previewPurchase(purchase);
            m.showLicense = true;
            ran = true;
        }
        // Open the account-deletion view in the named state. Development builds only.
        if (sheetName != null
                && (sheetName.equals("delete-account") || sheetName.startsWith("delete-account:"))
                && HookSwitch.development()) {
            // Leading colons are dropped, so "delete-account" gives the state "" and
            // "delete-account::done" gives "done".
            String which = sheetName.substring("delete-account".length());
            while (which.startsWith(":")) {
                which = which.substring(1);
            }
            m.license.previewAccount(which);
            m.showLicense = true;
            ran = true;
        }
        // Sign the tool-sync account in (`email:password`), then sync.
        String login = env.get("BURIN_TOOL_SYNC_SIGN_IN");
        // indexOf(':') > 0 requires a non-empty email. The password is everything after the first
        // colon, so it may contain colons itself.
        if (login != null && login.indexOf(':') > 0 && toolSyncSignIn(m, login, env)) {
            ran = true;
        }
        return ran;
    }

    /// Applies BURIN_STREAM_CAPACITY: forces the GRBL link's stream capacity,
    /// given a development build. A value GrblConnection.parseCapacityOverride
    /// rejects is reported on stderr and ignored. Returns whether it was set.
    static boolean applyStreamCapacity(String raw, boolean development) {
        if (raw == null || !development) {
            return false;
        }
        Integer n = GrblConnection.parseCapacityOverride(raw);
        if (n == null) {
            System.err.println("BURIN_STREAM_CAPACITY: expected a whole number 1\u202616383, got \"" + raw + "\"");
            return false;
        }
        GrblConnection.forceStreamCapacity(n);
        return true;
    }

    /// BURIN_JOB_PROGRESS: `<kind>[:n][:n][:paused]`. Computes the toolpaths,
    /// waits (up to about a minute) for the scheduler to go idle, shows the
    /// progress preview, then, for the combined run sheet, holds 1.5 s before
    /// opening the run sheet.
    static void previewJobProgress(AppModel m, String spec) {
        // The spec is lowercased and split on every colon, dropping trailing empty parts. The
        // first part is the kind; "paused" anywhere after it sets the pause flag. Every later part
        // that parses as an integer is kept in order, so "combined:3:70:paused" gives kind
        // "combined", numbers [3, 70] and paused.
        String[] parts = spec.toLowerCase(Locale.ROOT).split(":");
        String kind = parts[0];
        boolean paused = false;
        List<Integer> numbers = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].equals("paused")) {
                paused = true;
            }
            // "paused" also reaches this parse, fails and is ignored, so it never adds a number.
            try {
                numbers.add(Integer.parseInt(parts[i]));
            } catch (NumberFormatException ignored) {}
        }
        // The lambda below can only capture effectively final locals, so the flag is copied once
        // its parsing is done.
        boolean pause = paused;
        m.computeAllStale();
        m.jobProgressPreviewBusy = true;
        Thread t = new Thread(() -> {
            try {
                // At most 600 polls at 100 ms each, about a minute. After that the preview is
                // shown even if the scheduler is still busy.
                for (int i = 0; i < 600; i++) {
                    boolean[] idle = {false};
                    CountDownLatch gate = new CountDownLatch(1);
                    m.ui.execute(() -> {
                        idle[0] = m.scheduler.isIdle();
                        gate.countDown();
                    });
                    gate.await();
                    if (idle[0]) {
                        break;
                    }
                    Thread.sleep(100);
                }
                // This is written on the UI thread and read here after `shown.await()`, which
                // orders the write before the read.
                boolean[] sheet = {false};
                CountDownLatch shown = new CountDownLatch(1);
                m.ui.execute(() -> {
                    try {
                        sheet[0] = showJobProgress(m, kind, numbers, pause);
                    } finally {
                        m.changed();
                        shown.countDown();
                    }
                });
                shown.await();
                // The 1.5 s pause only follows the combined kind, the one case where
                // showJobProgress returns true.
                if (sheet[0]) {
                    Thread.sleep(1500);
                }
                m.ui.execute(() -> {
                    if (sheet[0]) {
                        m.showRunSheet = true;
                    }
                    m.jobProgressPreviewBusy = false;
                    m.changed();
                });
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                m.ui.execute(() -> m.jobProgressPreviewBusy = false);
            }
        }, "job-progress-hook");
        t.setDaemon(true);
        t.start();
    }

    /// Shows the job progress preview on the controller the kind names.
    /// Returns true only for the combined run sheet, which then opens.
    static boolean showJobProgress(
            AppModel m, String kind, List<Integer> numbers, boolean paused) {
        // An empty job name is shown as "Job".
        String name = m.project().job.name.isEmpty() ? "Job" : m.project().job.name;
        // With no number the preview sits at 38 %. Dividing by 100.0 keeps the fraction, so 38
        // gives 0.38, not 0.
        double percent = (numbers.isEmpty() ? 38 : numbers.get(0))
                / 100.0;
        switch (kind) {
            case "laser" -> {
                // Without a selected laser the generic one is used. A missing program falls back
                // to 3000 s.
                LaserMachine laser = m.lasers.selected() != null ? m.lasers.selected() : LaserMachine.generic();
                LaserJobs.LaserProgram p = LaserJobs.laserProgram(
                        m, laser, new LaserPlacement(), null, false);
                m.laserController.previewJob(name, p != null ? p.seconds() : 3000,
                        percent, paused, JobTimes.laserStepIDs(m, laser));
                m.laserWindowRequest += 1;
            }
            case "cnc", "router" -> {
                RouterMachine router = m.routers.selected() != null ? m.routers.selected() : RouterMachine.generic();
                List<ExportPlanner.RouterRun> runs = ExportPlanner.routerRuns(m, router, false);
                // Only the first router run is previewed; with none, a 2400 s generic job and no
                // step IDs are used.
                ExportPlanner.RouterRun run = runs.isEmpty() ? null : runs.get(0);
                m.cncController.previewJob(name + " · "
                                + (run == null ? "Router job" : run.title().isEmpty() ? run.tool().name : run.title()),
                        run != null ? run.seconds() : 2400, percent,
                        paused, run != null ? List.of(run.stepID()) : List.of());
                m.cncWindowRequest += 1;
            }
            case "combined" -> {
                List<RunSheetStep> steps = RunSheetModel.steps(m);
                if (steps.isEmpty()) {
                    return false;
                }
                // The step number is clamped to 1 through the step count. With 5 steps, "combined"
                // gives n = 2, and "combined:9" gives 5.
                int n = Math.min(Math.max(1, numbers.isEmpty() ? 2 : numbers.get(0)), steps.size());
                RunSheetModel.edit(m, s -> {
                    // Every step is cleared first, so done marks from an earlier run don't
                    // survive. Then steps before n are marked done. With n = 3, steps 0 and 1 are
                    // done and step 2 is previewed.
                    for (RunSheetStep st : steps) {
                        s.setDone(st.id(), false);
                    }
                    for (int i = 0; i < n - 1; i++) {
                        s.setDone(steps.get(i).id(), true);
                    }
                });
                RunSheetStep step = steps.get(n - 1);
                LaserController controller = step.machine() == MachineKind.laser ? m.laserController : m.cncController;
                // For the combined kind the second number is the percentage; the first already
                // chose the step.
                int pct = numbers.size() > 1 ? numbers.get(1) : 38;
                controller.previewJob(name + " · " + step.title(), step.seconds(), pct / 100.0, paused, List.of(step.id()));
                // Both controller windows are requested, because the previewed step may be on
                // either machine.
                m.cncWindowRequest += 1;
                m.laserWindowRequest += 1;
                return true;
            }
            default -> {
            }
        }
        return false;
    }

    /// Relief detail hooks on the first placed model: trace, retrace at a level,
    /// the trace detail sheet, text on the model's frame, and the detail kind.
    public static boolean runDetailHooks(AppModel m, Map<String, String> env) {
        boolean ran = false;
        // Trace the first model's detail.
        if ("1".equals(env.get("BURIN_TRACE_DETAIL"))
                && !m.project().models.isEmpty()) {
            m.traceModelDetail(m.project().models.get(0).id);
            ran = true;
        }
        // Retrace the first model at a fixed level without opening the sheet.
        // `<level>` is a number, or `default` for the model's default level;
        // `:sunk` turns the `up` option off.
        String levelSpec = env.get("BURIN_TRACE_LEVEL");
        if (levelSpec != null && !m.project().models.isEmpty()) {
            PlacedModel first = m.project().models.get(0);
            String[] parts = levelSpec.split(":", -1);
            String head = parts.length > 0 ? parts[0] : "";
            Double level;
            try {
                level = Double.parseDouble(head);
            } catch (NumberFormatException e) {
                level = head.equals("default") ? m.defaultTraceLevel(first) : null;
            }
            // An unparseable level, other than "default", traces nothing, yet the hook still
            // counts as run.
            if (level != null) {
                // `up` stays on unless the second part is exactly "sunk": "4" and "4:x" trace up,
                // "4:sunk" does not.
                boolean up = parts.length <= 1 || !parts[1].equals("sunk");
                m.traceModelLevel(first.id, new ReliefTrace.LevelOptions((double) level, up));
            }
            ran = true;
        }
        // Open the trace detail sheet on the first model (at height with
        // BURIN_TRACE_MODE=height).
        if ("tracedetail".equals(env.get("BURIN_SHEET"))
                && !m.project().models.isEmpty()) {
            PlacedModel first = m.project().models.get(0);
            m.setSelection(Set.of(first.frameID));
            m.traceDetailStartsAtHeight = "height".equals(env.get("BURIN_TRACE_MODE"));
            m.traceDetailModelID = first.id;
            m.showTraceDetail = true;
            ran = true;
        }
        // Write the text as letter paths centered on the first model's frame,
        // then select the letters with the frame.
        String text = env.get("BURIN_DETAIL_TEXT");
        if (text != null && !text.isEmpty() && !m.project().models.isEmpty()) {
            PlacedModel model = m.project().models.get(0);
            VectorPath frame = null;
            for (VectorPath p : m.project().paths) {
                if (p.id.equals(model.frameID)) {
                    frame = p;
                    break;
                }
            }
            if (frame != null) {
                Rect2 b = frame.bounds();
                UUID g = UUID.randomUUID();
                // Cap height sized to fit the frame, at least 1.
                double cap = Math.max(1, Math.min(b.height() * 0.2,
                        b.width() * 0.7 / Math.max(1, (double) text.length())));
                TextBlock block = new TextBlock(g, text, "Helvetica", true, false, cap,
                        TextAlignment.center.rawValue(), b.center());
                List<PathCurve> loops = AppModel.layout(block, m.project());
                // If the layout yields no loops, nothing is added or selected and this hook
                // reports nothing ran.
                if (loops != null && !loops.isEmpty()) {
                    List<VectorPath> letters = new ArrayList<>(TextGeometry.letterPaths(loops, g));
                    Rect2 lb = Rect2.empty;
                    for (VectorPath p : letters) {
                        lb = lb.union(p.bounds());
                    }
                    // The layout is moved so the letters' own bounds are centered on the frame.
                    // Their center can differ from the block origin.
                    Transform2D shift = Transform2D.translation(
                            b.center().x() - lb.center().x(),
                            b.center().y() - lb.center().y());
                    for (int i = 0; i < letters.size(); i++) {
                        letters.set(i, letters.get(i).transformed(shift));
                    }
                    // The block origin moves by the same offset, so the text block and its letter
                    // paths stay in step.
                    block.origin = new Vec2(block.origin.x() + b.center().x() - lb.center().x(),
                            block.origin.y() + b.center().y() - lb.center().y());
                    m.addText(block, letters, "Add text");
                    Set<UUID> sel = new HashSet<>();
                    for (VectorPath p : letters) {
                        sel.add(p.id);
                    }
                    sel.add(frame.id);
                    m.setSelection(sel);
                    ran = true;
                }
            }
        }
        String which = env.get("BURIN_DETAIL");
        if (which != null) {
            switch (which.toLowerCase(Locale.ROOT)) {
                case "emboss" -> m.addDetail(SurfaceDetail.Carve.emboss);
                case "engrave" -> m.addDetail(SurfaceDetail.Carve.engrave);
                case "off", "none" -> m.removeDetail();
                case "laser-line" -> m.addLaserDetail(SurfaceDetail.Laser.line);
                case "laser-fill" -> m.addLaserDetail(SurfaceDetail.Laser.fill);
                default -> {}
            }
            // The inspector section opens even for an unrecognised value, which changes no detail.
            m.showInspectorSection("Emboss & Engrave");
            ran = true;
        }
        return ran;
    }

    // ---- helpers ----
    //
    /// Signs the tool-sync account in, then syncs the tool library and switches
    /// the cloud files to that user, on the tool sync's background executor.
    /// `email:password` splits at the first colon. Development builds only, and
    /// only with BURIN_TOOL_LIBRARY and BURIN_KEYCHAIN_SERVICE set. Returns
    /// whether a sign-in was started.
    static boolean toolSyncSignIn(AppModel m, String login, Map<String, String> env) {
        if (!HookSwitch.development()
                || env.get("BURIN_TOOL_LIBRARY") == null
                || env.get("BURIN_KEYCHAIN_SERVICE") == null) {
            return false;
        }
        int colon = login.indexOf(':');
        String email = login.substring(0, colon);
        String password = login.substring(colon + 1);
        m.toolSync.pending(true);
        // The sign-in, sync and switch of the cloud user run off the UI thread, in that order. A
        // failed login skips the sync and the switch.
        m.toolSync.background().execute(() -> {
            try {
                CloudUser user = m.license.session().login(email, password);
                m.toolSync.syncNow();
                m.cloudFiles.use(user.id());
            } catch (RuntimeException e) {
                System.err.println("Tool sync sign-in failed: " + e.getMessage());
            } finally {
                // Pending is cleared whether the sign-in succeeded or failed.
                m.toolSync.pending(false);
            }
        });
        return true;
    }

    /// Cloud files hooks: BURIN_CLOUD_DEMO shows the demo store in that state
    /// (default "synced"; `live` keeps the live store), and
    /// BURIN_SHEET=cloud:<purpose> opens the matching picker after a delay
    /// (600 ms, or 6 s when live). Purposes: vectors, model, image, browse,
    /// gcode; anything else opens a project.
    static boolean runCloudHooks(AppModel m, Map<String, String> env) {
        String sheet = env.get("BURIN_SHEET");
        String purpose = null;
        if (sheet != null && (sheet.equals("cloud") || sheet.startsWith("cloud:"))) {
            // "cloud" is 5 characters. Leading colons are then dropped, so "cloud:model" gives
            // "model", and bare "cloud" gives "", which falls to the project picker below. This
            // check reads the raw sheet value, so it is case-sensitive, unlike the lowercased
            // checks in run().
            purpose = sheet.substring(5);
            while (purpose.startsWith(":")) {
                purpose = purpose.substring(1);
            }
        }
        String demo = env.get("BURIN_CLOUD_DEMO");
        if (purpose == null && demo == null) {
            return false;
        }
        // With `live` the demo store is not shown. The picker then waits the longer 6 s before
        // opening.
        boolean live = "live".equals(demo);
        if (!live) {
            m.cloudFiles.showDemo(demo != null ? demo : "synced");
        }
        if (purpose == null) {
            return true;
        }
        m.showJobSetup = false;
        String what = purpose;
        // A one-shot daemon thread, so a pending picker never keeps the app from exiting.
        ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "burin-cloud-hook");
            t.setDaemon(true);
            return t;
        });
        m.cloudFiles.hookPending = true;
        // The delayed task hops onto the UI thread before touching the model.
        later.schedule(() -> m.ui.execute(() -> {
            m.cloudFiles.hookPending = false;
            switch (what) {
                case "vectors" -> m.importVectors();
                case "model" -> m.importModel();
                case "image" -> LaserJobs.placeImage(m);
                case "browse" -> m.browseCloud();
                case "gcode" -> {
                    m.cloudPick = new CloudPick("Run a G-code File", "Run",
                            Set.of(CloudFileKind.gcode), null, () -> {}, (u) -> {});
                    m.changed();
                }
                // Any purpose not listed here, including "", opens a project.
                default -> m.openProject();
            }
        }), live ? 6000 : 600, TimeUnit.MILLISECONDS);
        // Shutting down right after scheduling still lets the delayed task run: a
        // ScheduledThreadPoolExecutor runs existing delayed tasks after shutdown by default. The
        // thread then ends.
        later.shutdown();
        return true;
    }

    /// Places the layers panel docked, collapsed, or hidden; any other value
    /// keeps the default placement.
    static boolean runLayersPanelHooks(AppModel m, Map<String, String> env) {
        String v = env.get("BURIN_LAYERS_PANEL");
        if (v == null) {
            return false;
        }
        AppModel.layersPanelHookActive = true;
        FloatingPanelPlacement p = new FloatingPanelPlacement();
        // There is no default branch: any other value still applies a default placement, sets the
        // hook flag and reports true.
        switch (v) {
            case "docked" -> {
                p.docked = true;
                m.sidebarTab = SidebarTab.design;
            }
            case "collapsed" -> p.collapsed = true;
            case "hidden" -> p.shown = false;
        }
        m.setLayersPanel(p);
        return true;
    }

    /// Collapse either or both panels: BURIN_PANELS=left|right|both.
    static boolean runPanelsHook(AppModel m, Map<String, String> env) {
        boolean ran = false;
        String v = env.get("BURIN_PANELS");
        if (v != null) {
            // Only left, right and both (trimmed, any case) take effect; other values are ignored.
            String which = v.strip().toLowerCase(Locale.ROOT);
            boolean left = which.equals("left") || which.equals("both");
            boolean right = which.equals("right") || which.equals("both");
            if (left || right) {
                AppModel.panelsHookActive = true;
                if (left) {
                    m.setSidebarCollapsed(true);
                }
                if (right) {
                    m.setInspectorCollapsed(true);
                }
                ran = true;
            }
        }
        String hover = env.get("BURIN_STRIP_HOVER");
        if (hover != null && !hover.isBlank()) {
            m.stripHoverHook = hover.strip();
            ran = true;
        }
        return ran;
    }

    /// The toolpath bar's popover (BURIN_TOOLPATH_BAR=popover),
    /// collapsed floating panels (BURIN_FLOATING_COLLAPSED=chat and/or layers),
    /// and selecting everything (BURIN_SELECT=all).
    static boolean runFloatingHooks(AppModel m, Map<String, String> env) {
        boolean ran = false;
        if ("popover".equals(env.get("BURIN_TOOLPATH_BAR"))) {
            m.toolpathBarPopoverHook = true;
            ran = true;
        }
        String v = env.get("BURIN_FLOATING_COLLAPSED");
        if (v != null) {
            Set<String> names = new HashSet<>();
            // Names are comma-separated, trimmed and lowercased, so "Chat, LAYERS" collapses both
            // panels.
            for (String n : v.toLowerCase(Locale.ROOT).split(",")) {
                names.add(n.strip());
            }
            if (names.contains("chat")) {
                m.assistant.setFloatingCollapsedForCheck(true);
            }
            if (names.contains("layers")) {
                AppModel.layersPanelHookActive = true;
                m.setLayersPanelCollapsed(true);
            }
            // Counts as run even if no listed name matched.
            ran = true;
        }
        if ("all".equals(env.get("BURIN_SELECT"))) {
            m.selectAll();
            ran = true;
        }
        return ran;
    }

    /// Focuses the chat, after stopping the assistant's saving.
    static boolean runChatFocusHook(AppModel m, Map<String, String> env) {
        if (env.get("BURIN_CHAT_FOCUS") == null) {
            return false;
        }
        // Saving is stopped before focusing, so the check's chat state isn't written out.
        m.assistant.stopSavingForCheck();
        m.focusChat();
        return true;
    }

    /// Layer hooks on the open project: output off, folds, the add-toolpath
    /// target, the hover target, and the layers menu.
    static void runLayersProjectHooks(AppModel m, Map<String, String> env) {
        String off = env.get("BURIN_LAYER_OUTPUT_OFF");
        Layer l = off != null ? layer(off, m.project().layers) : null;
        if (l != null) {
            Layer target = l;
            // The output flag is written through unlocked(), and the project is marked dirty by
            // hand.
            m.unlocked(() -> {
                target.output = false;
                m.dirty = true;
            });
        }
        String fold = env.get("BURIN_LAYERS_FOLD");
        if (fold != null) {
            for (String k : fold.split(",")) {
                Layer f = layer(k, m.project().layers);
                if (f != null) {
                    m.foldedLayerIDs.add(f.id);
                }
            }
        }
        String add = env.get("BURIN_LAYERS_ADD");
        Layer addLayer = add != null ? layer(add, m.project().layers) : null;
        if (addLayer != null) {
            m.addToolpathLayerID = addLayer.id;
        }
        String hover = env.get("BURIN_LAYERS_HOVER");
        if (hover != null) {
            // Without a break this keeps the last layer whose name matches exactly.
            Layer exact = null;
            for (Layer x : m.project().layers) {
                if (x.name.equalsIgnoreCase(hover.strip())) {
                    exact = x;
                }
            }
            // The hover target is resolved in order: an exact layer name, then any toolpath match,
            // then a loose layer match. A toolpath named like a layer loses only to an exact layer
            // name.
            ToolpathSpec t = exact == null ? toolpath(hover, m.project().toolpaths) : null;
            Layer loose = exact == null && t == null ? layer(hover, m.project().layers) : null;
            m.layersHoverHookID = exact != null ? exact.id : t != null ? t.id
                    : loose != null ? loose.id : null;
        }
        if ("1".equals(env.get("BURIN_LAYERS_MENU"))) {
            m.layersMenuHook = true;
        }
        // changed() runs even when none of these hooks were set.
        m.changed();
    }

    /// Finds a layer by key: exact name (ignoring case) wins, else a 1-based
    /// index, else the first name containing the key.
    public static Layer layer(String key, List<Layer> layers) {
        // Lookup order: exact name ignoring case first, then a 1-based index, then the first name
        // containing the key. A layer named "2" therefore wins over the second layer, and "0" or
        // an out-of-range number falls through to the substring match.
        String k = key.strip();
        for (Layer l : layers) {
            if (l.name.equalsIgnoreCase(k)) {
                return l;
            }
        }
        try {
            int n = Integer.parseInt(k);
            if (n >= 1 && n <= layers.size()) {
                return layers.get(n - 1);
            }
        } catch (NumberFormatException ignored) {
        }
        String lower = k.toLowerCase(Locale.ROOT);
        for (Layer l : layers) {
            if (l.name.toLowerCase(Locale.ROOT).contains(lower)) {
                return l;
            }
        }
        return null;
    }

    /**
     * Same lookup order as layer(): exact name ignoring case, then 1-based index, then first
     * substring match.
     */
    public static ToolpathSpec toolpath(String key, List<ToolpathSpec> toolpaths) {
        String k = key.strip();
        for (ToolpathSpec t : toolpaths) {
            if (t.name.equalsIgnoreCase(k)) {
                return t;
            }
        }
        try {
            int n = Integer.parseInt(k);
            if (n >= 1 && n <= toolpaths.size()) {
                return toolpaths.get(n - 1);
            }
        } catch (NumberFormatException ignored) {
        }
        String lower = k.toLowerCase(Locale.ROOT);
        for (ToolpathSpec t : toolpaths) {
            if (t.name.toLowerCase(Locale.ROOT).contains(lower)) {
                return t;
            }
        }
        return null;
    }

    public static SidebarTab sidebarTab(String name) {
        return SidebarTab.fromRawValue(name);
    }

    public static final List<String> chatStates = List.of(
            "empty", "conversation", "selection", "notice", "nosetup", "intents", "streaming");

    /// Fills the assistant chat through its send path, using a canned replay
    /// provider. States: empty, conversation, selection, notice, nosetup,
    /// intents, streaming. `floating` shows the chat floating instead of docked.
    static void chat(AppModel m, String state, boolean floating) {
        String s = state.strip().toLowerCase(Locale.ROOT);
        // Every state except "notice" marks the notice as already seen.
        m.assistant.setNoticeForCheck(!s.equals("notice"));
        if (floating) {
            m.assistant.setMessagesCollapsed(false);
            m.sidebarTab = SidebarTab.design;
        } else {
            m.focusDockedChat();
        }
        Rect2 job = m.project().job.materialRect();
        double cx = job.center().x();
        double cy = job.center().y();
        // The sign is at most 80 % of the material width and 60 % of its height, capped at 300 ×
        // 150.
        double w = Math.min(job.width() * 0.8, 300);
        double h = Math.min(job.height() * 0.6, 150);
        boolean intents = s.equals("intents");
        ChatEvent sign = replayCall("create_rectangle",
                json("{\"x\":%s,\"y\":%s,\"width\":%s,\"height\":%s,\"cornerRadius\":10,\"intent\":\"" +
                        (intents ? "cut_through" : "none") + "\"}",
                        cx - w / 2, cy - h / 2, w, h));
        ChatEvent name = replayCall("create_text",
                json("{\"text\":\"WORKSHOP\",\"x\":%s,\"y\":%s,\"capHeight\":%s,\"align\":\"center\",\"intent\":\"" +
                        (intents ? "vcarve" : "none") + "\"}", cx, cy - h * 0.12, h * 0.16));
        List<List<ChatEvent>> replies = new ArrayList<>();
        List<String> prompts = new ArrayList<>();
        switch (s) {
            case "conversation", "intents" -> {
                replies.add(List.of(
                        ChatEvent.text("Here's a sign with rounded corners and the name in the middle."),
                        sign,
                        name,
                        ChatEvent.usage(2140, 96),
                        ChatEvent.done("tool_use")
                ));
                prompts.add("A sign for the workshop door with rounded corners");
                if (s.equals("conversation")) {
                    replies.add(List.of(
                            ChatEvent.text("Done. The lettering is a fifth bigger and still centered."),
                            replayCall("transform_group", "{\"ref\":\"G2\",\"scale\":1.2}"),
                            ChatEvent.usage(2380, 41),
                            ChatEvent.done("tool_use")
                    ));
                    prompts.add("Make the lettering a little bigger");
                }
            }
            case "streaming" -> {
                replies.add(List.of(
                        ChatEvent.text("Sure. I'll start with a rounded outline, then put the name in the " +
                                "middle"),
                        ChatEvent.text(" in a bold face so it")
                ));
                prompts.add("A sign for the workshop door with rounded corners");
            }
            case "selection" -> {
                VectorPath r = new VectorPath(List.of(
                        new Vec2(cx - 60, cy - 30), new Vec2(cx + 60, cy - 30),
                        new Vec2(cx + 60, cy + 30), new Vec2(cx - 60, cy + 30)), true);
                // The selection state adds its 120 × 60 rectangle straight to the path list and
                // selects it.
                m.project().paths.add(r);
                m.setSelection(new LinkedHashSet<>(List.of(r.id)));
            }
            default -> {
                // the other states add nothing here
            }
        }
        // nosetup leaves the assistant unconfigured and registers no provider.
        if (s.equals("nosetup")) {
            m.assistant.configuredOverride = false;
            return;
        }
        // Streaming replays its reply unfinished, so the chat stays mid-answer.
        ReplayChatProvider replay = ReplayChatProvider.of(replies, s.equals("streaming"));
        m.plugins.chatProviders.register(replay);
        m.plugins.refresh();
        m.ai.setChatProviderID(replay.id());
        m.assistant.configuredOverride = true;
        if (prompts.isEmpty()) {
            return;
        }
        // The first prompt is sent right away, on the calling thread.
        m.assistant.send(prompts.get(0));
        if (prompts.size() > 1) {
            // Later prompts are sent from a worker, each once the assistant stops running.
            List<String> rest = List.copyOf(prompts.subList(1, prompts.size()));
            Thread t = new Thread(() -> {
                for (String p : rest) {
                    // Each later prompt waits until the assistant stops or 10 s pass, then is sent
                    // on the UI thread. The worker blocks until that send completes.
                    waitIdle(m);
                    CompletableFuture<Void> sent = new CompletableFuture<>();
                    m.ui.execute(() -> {
                        m.assistant.send(p);
                        sent.complete(null);
                    });
                    sent.join();
                }
            }, "BURIN_CHAT");
            t.setDaemon(true);
            t.start();
        }
    }

    /// Waits up to 10 s for the assistant to stop running.
    private static void waitIdle(AppModel m) {
        // A deadline on nanoTime, which is unaffected by changes to the wall clock.
        long end = System.nanoTime() + 10_000_000_000L;
        while (m.assistant.isRunning() && System.nanoTime() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread()
                        .interrupt();
                return;
            }
        }
    }

    /// Formats the values, each rounded to one decimal, into the JSON template.
    private static String json(String format, double... v) {
        Object[] args = new Object[v.length];
        for (int i = 0; i < v.length; i++) {
            // Each value is rounded to one decimal before formatting, so 123.456 becomes 123.5.
            args[i] = CFormat.g(Math.round(v[i] * 10.0) / 10.0);
        }
        return String.format(Locale.ROOT, format, args);
    }

    private static ChatEvent replayCall(String name, String json) {
        return ChatEvent.toolCall(new ToolCall(UUID.randomUUID().toString(), name, json));
    }
}
