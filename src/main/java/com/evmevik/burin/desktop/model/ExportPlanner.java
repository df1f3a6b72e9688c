package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.ClearedFloor;
import com.evmevik.burin.core.ControllerProfile;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.PostProcessor.Entry;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Registration;
import com.evmevik.burin.core.RegistrationSettings;
import com.evmevik.burin.core.RunSheetStep;
import com.evmevik.burin.core.Tile;
import com.evmevik.burin.core.Tiling;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolChange;
import com.evmevik.burin.core.ToolChangeSettings;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.XYOrigin;
import com.evmevik.burin.core.ZOrigin;
import com.evmevik.burin.core.ZZeroAdvice;
import com.evmevik.burin.core.export.ToolpathReadiness;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.LaserFocus;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.Grbl;
import com.evmevik.burin.core.machine.RouterMachine;
import com.evmevik.burin.desktop.platform.Preferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Plans G-code export: which toolpaths a post-processor writes, in what order
 * and into how many files, and writes those files.
 */
public final class ExportPlanner {

    private ExportPlanner() {}

    /** Preference key for the tool-change settings. */
    public static final String toolChangeKey = "export.toolChange";

    public static final String arcsKey = "export.arcs";

    // MARK: Application settings

    public static ToolChangeSettings loadToolChangeSettings(Preferences defaults) {
        ToolChangeSettings s = defaults.json(toolChangeKey, ToolChangeSettings.class);
        return s != null ? s : new ToolChangeSettings();
    }

    public static void setToolChangeSettings(AppModel m, ToolChangeSettings s) {
        m.toolChangeSettings = s.copy();
        m.defaults.setJSON(toolChangeKey, m.toolChangeSettings);
        m.changed();
    }

    /** Whether arcs are written as G2/G3. On by default. */
    public static boolean writesArcs(AppModel m) {
        return m.defaults.bool(arcsKey, true);
    }

    // MARK: Readiness

    /**
     * The job's toolpath readiness for a machine, or the preview state's
     * made-up readiness when one is set.
     */
    public static ToolpathReadiness toolpathReadiness(AppModel m, MachineKind kind) {
        if (m.toolpathStateOverride != null) return previewReadiness(m, m.toolpathStateOverride, kind);
        return classify(m, kind);
    }

    private static ToolpathReadiness classify(AppModel m, MachineKind kind) {
        Set<UUID> calculated = new HashSet<>();
        for (var e : m.results.entrySet()) if (e.getValue() != null) calculated.add(e.getKey());
        String noVectors = ToolpathError.noVectors().getMessage();
        Set<UUID> nothingToCut = new HashSet<>();
        // Errors are matched by their message text, so only the no-vectors message counts as
        // nothing to cut.
        for (var e : m.errors.entrySet()) if (noVectors.equals(e.getValue())) nothingToCut.add(e.getKey());
        return ToolpathReadiness.classify(m.project(), kind, m::machine,
                calculated, m.computing, m.errors.keySet(), nothingToCut);
    }

    /** Recalculate the {@code stale} toolpaths that still exist; with none, clear the preview state. */
    public static void recalculate(AppModel m, ToolpathReadiness readiness) {
        List<UUID> ids = new ArrayList<>();
        for (UUID id : readiness.stale) if (m.toolpath(id) != null) ids.add(id);
        // With nothing left to recalculate, the preview state is cleared so that the view stops
        // showing a made-up stale state.
        if (ids.isEmpty()) { m.toolpathStateOverride = null; m.changed(); return; }
        // A toolpath that is already computing isn't queued twice.
        for (UUID id : ids) if (!m.computing.contains(id)) m.scheduler.enqueue(id, false);
    }

    /** Recalculate this machine's stale toolpaths, unless a preview state is set. */
    public static void recalculateStale(AppModel m, MachineKind kind) {
        if (m.toolpathStateOverride != null) return;
        ToolpathReadiness readiness = toolpathReadiness(m, kind);
        if (readiness.stale.isEmpty()) return;
        recalculate(m, readiness);
    }

    /** Ask before deleting the failed toolpaths. */
    public static void confirmDeleteFailed(AppModel m, MachineKind kind) {
        List<UUID> ids = List.copyOf(toolpathReadiness(m, kind).failed);
        if (ids.isEmpty()) return;
        m.dialogs.confirm(
                ToolpathReadiness.deleteFailedTitle(ids.size()),
                "Their settings go too. Edit › Undo brings them back.",
                List.of(
                        new Dialogs.Button("Delete", Dialogs.Button.Role.destructive, () -> deleteFailed(m, kind, ids)),
                        new Dialogs.Button("Cancel", Dialogs.Button.Role.cancel, () -> {}, true)));
    }

    /** Returns how many toolpaths were deleted. */
    public static int deleteFailed(AppModel m, MachineKind kind, List<UUID> ids) {
        // When a preview state is set, the ids are made up and match no real toolpath, so nothing
        // is deleted.
        if (m.toolpathStateOverride != null) {
            // A preview state: clear it instead of deleting anything.
            m.toolpathStateOverride = null;
            m.changed();
            return 0;
        }
        // Ask again with the list as it is now, not as it was when the confirm
        // opened, and never touch a toolpath that's no longer failed.
        Set<UUID> failedNow = new HashSet<>(toolpathReadiness(m, kind).failed);
        List<UUID> doomed = new ArrayList<>();
        // Only ids the caller asked for are deleted, and only if they are still failed; a toolpath
        // that failed later isn't added.
        for (UUID id : ids) if (failedNow.contains(id)) doomed.add(id);
        return m.deleteToolpaths(doomed, "Delete Toolpaths");
    }

    /** A made-up readiness built from a preview state string instead of the real job. */
    static ToolpathReadiness previewReadiness(AppModel m, String state, MachineKind kind) {
        ToolpathReadiness r = new ToolpathReadiness(kind);
        String[] parts = state.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        ToolpathReadiness real = classify(m, kind);
        // At least 1, so a preview of an empty job still shows a row.
        int have = Math.max(1, real.ticked());
        switch (parts[0].toLowerCase(Locale.ROOT)) {
            case "computing" -> {
                List<Integer> nums = new ArrayList<>();
                for (String n : arg.split("/")) {
                    Integer v = parseInt(n);
                    if (v != null) nums.add(v);
                }
                // For "computing:3/5", 3 are shown ready and 2 computing. With a single number,
                // the total is the real ticked count. done is capped at total, so total - done is
                // never negative.
                int total = nums.size() > 1 ? nums.get(1) : have;
                int done = Math.min(total, nums.isEmpty() ? 0 : nums.get(0));
                r.ready.addAll(madeUp(done));
                r.computing.addAll(madeUp(total - done));
            }
            case "stale" -> {
                // A missing or bad count means 1.
                int n = parseInt(arg) != null ? parseInt(arg) : 1;
                r.stale.addAll(madeUp(n));
                // If n is greater than have, madeUp gets a negative count and adds nothing.
                r.ready.addAll(madeUp(have - n));
            }
            case "failed" -> {
                String[] bits = arg.split(":");
                int n = parseInt(bits[0]) != null ? parseInt(bits[0]) : 1;
                r.failed.addAll(madeUp(n));
                // For "failed:2:novectors", the failed ones also show as nothing to cut.
                if (bits.length > 1 && bits[1].strip().equalsIgnoreCase("novectors")) r.nothingToCut.addAll(r.failed);
                r.ready.addAll(madeUp(have - n));
            }
            case "unticked" -> r.unticked.addAll(madeUp(have));
            case "layeroff" -> {
                // First job layer if none is named.
                r.layerOff.addAll(madeUp(have));
                if (arg.isEmpty()) r.offLayerNames.add(m.project().layers.isEmpty()
                        ? "Layer 1" : m.project().layers.get(0).name);
                else r.offLayerNames.addAll(List.of(arg.split(",")));
            }
            // An unknown state word shows the real readiness.
            default -> { return real; }
        }
        return r;
    }

    private static Integer parseInt(String s) {
        try { return Integer.parseInt(s.strip()); } catch (NumberFormatException e) { return null; }
    }

    private static List<UUID> madeUp(int n) {
        List<UUID> ids = new ArrayList<>();
        for (int i = 0; i < n; i++) ids.add(UUID.randomUUID());
        return ids;
    }

    // MARK: Planning

    /** One export group's toolpaths together with their results. */
    public record Group(Tool tool, String file, List<Entry> items) {}

    /** Cut order, grouped by output file (laser) or by bit (router). */
    public record SpecGroup(Tool tool, String file, List<ToolpathSpec> specs) {}

    /** The output toolpaths for the post's machine that have results, grouped in cut order. */
    public static List<Group> exportGroups(AppModel m, PostProcessor post) {
        List<ToolpathSpec> specs = new ArrayList<>();
        for (ToolpathSpec spec : m.project().toolpaths)
            if (m.project().isToolpathOutput(spec) && m.machine(spec) == post.machine()
                    && m.results.get(spec.id) != null) specs.add(spec);
        List<Group> out = new ArrayList<>();
        for (SpecGroup g : cutGroups(m, specs, post.machine(), m.project())) {
            List<Entry> items = new ArrayList<>();
            for (ToolpathSpec s : g.specs()) items.add(new Entry(s, m.results.get(s.id)));
            out.add(new Group(g.tool(), g.file(), items));
        }
        return out;
    }

    /**
     * The cut order for one job, grouped: by file on the laser; on the router
     * a toolpath joins the latest group for its file when it uses the same
     * bit. Groups without a file come first.
     */
    public static List<SpecGroup> cutGroups(AppModel m, List<ToolpathSpec> specs,
                                            MachineKind kind, Project p) {
        List<SpecGroup> groups = new ArrayList<>();
        List<ToolpathSpec> ordered = kind == MachineKind.router ? p.routerCutOrder(specs) : p.cutOrder(specs);
        for (ToolpathSpec spec : ordered) {
            ToolpathStrategy s = m.plugins.toolpaths.strategy(spec.kind);
            String file = s != null ? s.exportFile(spec) : null;
            if (kind == MachineKind.laser) {
                SpecGroup found = null;
                for (SpecGroup g : groups) if (Objects.equals(g.file(), file)) { found = g; break; }
                if (found != null) found.specs().add(spec);
                else groups.add(new SpecGroup(spec.tool, file, new ArrayList<>(List.of(spec))));
            } else {
                // Only the latest group for this file can take it, and only
                // when it uses the same bit.
                SpecGroup last = null;
                // Walk back from the newest group: a router file can't rejoin an earlier group
                // with the same bit once another bit has cut in between, or the cut order would
                // change.
                for (int i = groups.size() - 1; i >= 0; i--)
                    if (Objects.equals(groups.get(i).file(), file)) { last = groups.get(i); break; }
                // Both the id and the whole tool must match: an edited copy of a bit with the same
                // id counts as a different bit.
                if (last != null && last.tool().id.equals(spec.tool.id) && last.tool().equals(spec.tool)) {
                    last.specs().add(spec);
                } else {
                    groups.add(new SpecGroup(spec.tool, file, new ArrayList<>(List.of(spec))));
                }
            }
        }
        // A stable split: file-less groups move ahead of named ones, and each side keeps its cut
        // order.
        List<SpecGroup> out = new ArrayList<>();
        for (SpecGroup g : groups) if (g.file() == null) out.add(g);
        for (SpecGroup g : groups) if (g.file() != null) out.add(g);
        return out;
    }

    /**
     * One machine's cut order as specs.
     *
     * @param project The project the specs come from. Null means
     *     {@link AppModel#project()}.
     */
    public static List<ToolpathSpec> cutSequence(AppModel m, MachineKind kind, Project project) {
        Project p = project != null ? project : m.project();
        List<ToolpathSpec> specs = new ArrayList<>();
        for (ToolpathSpec s : p.toolpaths)
            if (p.isToolpathOutput(s) && m.machine(s) == kind) specs.add(s);
        List<ToolpathSpec> out = new ArrayList<>();
        for (SpecGroup g : cutGroups(m, specs, kind, p)) out.addAll(g.specs());
        return out;
    }

    /** Each toolpath's 1-based place in its machine's cut order. */
    public static Map<UUID, Integer> cutOrderNumbers(AppModel m) {
        Map<UUID, Integer> n = new HashMap<>();
        for (MachineKind kind : List.of(MachineKind.router, MachineKind.laser)) {
            List<ToolpathSpec> seq = cutSequence(m, kind, null);
            for (int i = 0; i < seq.size(); i++) n.put(seq.get(i).id, i + 1);
        }
        return n;
    }

    /**
     * Where the bit parks for a change: the job router's travel height, or
     * the default machine's for the post.
     */
    public static double toolChangeTravelZ(AppModel m, PostProcessor post) {
        RouterMachine r = JobMachinesModel.jobRouter(m);
        if (r != null) return r.travelZ;
        return (post.dialect == PostProcessor.Dialect.nextWave
                ? RouterMachine.nextWaveShark() : RouterMachine.generic()).travelZ;
    }

    /** The files this post-processor writes for the job. */
    public static List<ExportFile> exportPlan(AppModel m, PostProcessor post) {
        return exportPlan(m, post, null);
    }

    public static List<ExportFile> exportPlan(AppModel m, PostProcessor post, Double travelZ) {
        return LaserModuleModel.applying(m, basicExportPlan(m, post, travelZ), post, travelZ);
    }

    static List<ExportFile> basicExportPlan(AppModel m, PostProcessor post, Double travelZ) {
        JobSetup job = m.project().job;
        List<Tile> tiles = Tiling.tiles(job, job.tiling);
        List<Group> groups = exportGroups(m, post);
        Map<UUID, Double> floors = post.machine() == MachineKind.router
                ? ClearedFloor.floors(m.project(), m.plugins.toolpaths) : Map.of();
        List<ExportFile> files = new ArrayList<>();
        // One tile means no clipping, no tile prefix in titles, no tile number on the files and no
        // registration holes.
        boolean tiled = tiles.size() > 1;
        // Registration holes only for tiled router jobs.
        RegistrationPlan registration = tiled && post.machine() == MachineKind.router
                ? registrationPlan(m, job, tiles) : null;
        // The spoilboard pin holes go first, in their own file.
        if (registration != null && registration.spoilboard() != null) {
            var sp = registration.spoilboard();
            JobSetup sj = job.copy();
            // An empty job name falls back to "Job", so the title never starts with a bare space.
            sj.name = (job.name.isEmpty() ? "Job" : job.name) + " spoilboard pin holes";
            // The pin-hole sheet is sized to the first tile and cut only as deep as the holes,
            // zeroed on the material top at the bottom-left corner.
            sj.width = tiles.get(0).rect().width();
            sj.height = tiles.get(0).rect().height();
            sj.thickness = registration.settings().holeDepth;
            sj.zOrigin = ZOrigin.materialTop;
            sj.xyOrigin = XYOrigin.bottomLeft;
            ExportFile file = new ExportFile("Spoilboard pin holes · " + sp.spec().tool.name, "", sj, List.of(sp),
                    Tiling.spoilboardNotes(registration.layout(), job, registration.settings()));
            // Tile 0 marks the spoilboard sheet, which mergingBitChanges never merges with a
            // neighbouring file.
            file.tile = 0;
            files.add(file);
        }
        boolean isSeamTest = false;
        for (ToolpathSpec s : m.project().toolpaths) if (Tiling.seamTestSpecID.equals(s.id)) { isSeamTest = true; break; }
        for (Tile tile : tiles) {
            List<ExportFile> tileFiles = new ArrayList<>();
            int count = tiles.size();
            List<String> notes = new ArrayList<>();
            if (tiled) notes.add(Tiling.runSheetLine(tile, count, job, registration != null));
            if (tiled && isSeamTest) notes.add("Seam test: the line and the circle must meet at the seam with no step. If they don't, the slide between tiles is off by that much.");
            for (Group g : groups) {
                List<Entry> items;
                if (tiled) {
                    items = new ArrayList<>();
                    for (Entry item : g.items()) {
                        // Each result is clipped to the tile's rectangle; the last argument says
                        // whether the toolpath has a cleared floor. A null clip means nothing of
                        // it falls on this tile.
                        ToolpathResult clipped = Tiling.clip(
                                item.result(), tile.rect(), job.safeZ, floors.get(item.spec().id) != null);
                        if (clipped != null) items.add(new Entry(item.spec(), clipped));
                    }
                } else {
                    items = g.items();
                }
                // A group with nothing on this tile makes no file, so every file that is kept has
                // at least one item, and later steps read items.get(0) on that basis.
                if (items.isEmpty()) continue;
                List<String> parts = new ArrayList<>();
                if (tiled) parts.add("Tile " + tile.number() + " of " + count);
                if (g.file() != null) parts.add(g.file());
                if (post.machine() == MachineKind.router) parts.add(g.tool().name);
                List<String> fileNotes = new ArrayList<>(notes);
                // A laser file that burns on a model gets the carve-first note.
                if (post.machine() == MachineKind.laser) {
                    boolean onModel = false;
                    for (Entry item : items)
                        if (!m.project().modelFrameIDs(item.spec().pathIDs).isEmpty()) onModel = true;
                    if (onModel) fileNotes.add(LaserFocus.carveFirstNote(job));
                }
                ExportFile file = new ExportFile(String.join(" · ", parts), "",
                        tiled ? Tiling.job(job, tile) : job, items, fileNotes);
                if (tiled) file.tileCorner = new Vec2(tile.rect().minX(), tile.rect().minY());
                // The file's cleared floor comes from its first toolpath only.
                file.clearedFloor = floors.get(items.get(0).spec().id);
                file.tile = tiled ? tile.number() : null;
                file.board = g.file();
                tileFiles.add(file);
            }
            // The tile's registration holes join its first file when that uses
            // the pin bit; otherwise they get their own file ahead of the rest.
            Entry holes = registration != null ? Registration.toolpath(tile.number(), registration.layout(),
                    job, tile.rect(), registration.settings(), registration.tool()) : null;
            if (holes != null) {
                Tool pin = registration.tool();
                // The holes join the first file only when it starts with the pin bit, which saves
                // a bit change; otherwise their own file goes first on the tile.
                if (!tileFiles.isEmpty()
                        && tileFiles.get(0).items.get(0).spec().tool.id.equals(pin.id)
                        && tileFiles.get(0).items.get(0).spec().tool.equals(pin)) {
                    // Put at index 0, the holes cut before the rest of that file.
                    tileFiles.get(0).items.add(0, holes);
                } else {
                    JobSetup tj = Tiling.job(job, tile);
                    ExportFile file = new ExportFile("Tile " + tile.number() + " of " + count
                            + " · Registration holes · " + pin.name, "", tj, List.of(holes), notes);
                    file.tileCorner = new Vec2(tile.rect().minX(), tile.rect().minY());
                    file.tile = tile.number();
                    tileFiles.add(0, file);
                }
            }
            files.addAll(tileFiles);
        }
        // Number the bits across the whole plan.
        List<Tool> bits = new ArrayList<>();
        // Tool numbers count from 1 in the order bits first appear across the plan, so a bit that
        // comes back keeps its first number. For example, bits A, B, A get 1, 2, 1.
        for (ExportFile f : files) {
            Tool bit = f.items.get(0).spec().tool;
            int n = -1;
            for (int k = 0; k < bits.size(); k++)
                if (bits.get(k).id.equals(bit.id) && bits.get(k).equals(bit)) { n = k; break; }
            if (n >= 0) { f.toolNumber = n + 1; } else { bits.add(bit); f.toolNumber = bits.size(); }
        }
        // Each file ends with the change to the next file's bit, or with a
        // stop between tiles when the bit stays the same.
        if (post.machine() == MachineKind.router && m.toolChangeSettings.enabled) {
            double travel = travelZ != null ? travelZ : toolChangeTravelZ(m, post);
            // The last file gets no change, because nothing follows it.
            for (int i = 0; i < files.size() - 1; i++) {
                Tool bit = files.get(i).items.get(0).spec().tool;
                Tool next = files.get(i + 1).items.get(0).spec().tool;
                Vec3 park = m.toolChangeSettings.position(files.get(i).job, travel);
                // With the same bit, a change is set only when the next file is on a different
                // tile, and then it is a stop; two files on one tile with the same bit get
                // nothing.
                if (bit.id.equals(next.id) && bit.equals(next)) {
                    if (files.get(i + 1).tile != null && !files.get(i + 1).tile.equals(files.get(i).tile))
                        files.get(i).toolChange = ToolChange.forTile(files.get(i + 1).tile, park, bit.name);
                } else {
                    files.get(i).toolChange = new ToolChange(
                            park, next.name, files.get(i + 1).clearedFloor);
                }
            }
        }
        // Merging comes after the tool changes are set, because each merged part takes its change
        // and floor from the file it came from.
        if (post.machine() == MachineKind.router && oneFileBitChanges(m, post))
            files = mergingBitChanges(files);
        // Several files: number them and add a filename-safe title.
        if (files.size() > 1)
            for (int i = 0; i < files.size(); i++)
                files.get(i).suffix = "-" + (i + 1) + "-"
                        + files.get(i).title.replace("\"", "in").replace(" · ", "-").replaceAll("[/\\\\:?*<>|]", "-");
        // When the other machine has output too, tag the files by machine.
        if (hasOutput(m, post.machine())) {
            // The machine tag goes in front of the number, so a result like "-router-1-…" sorts
            // with its own machine's files.
            for (ExportFile f : files) f.suffix = (post.machine() == MachineKind.laser ? "-laser" : "-router") + f.suffix;
            // The laser runs after the router files.
            if (post.machine() == MachineKind.laser && !files.isEmpty()) {
                // The notes are copied first so the added line doesn't land in a list that other
                // files share, or in one that can't be changed.
                files.get(0).notes = new ArrayList<>(files.get(0).notes);
                files.get(0).notes.add(0, "Router files first. Then switch from the spindle to the laser: stop the spindle, fit the laser and keep the same X and Y zero.");
            }
        }
        // Run-sheet step keys, made unique across the plan.
        List<String> keys = new ArrayList<>(files.size());
        for (ExportFile f : files)
            keys.add(RunSheetStep.key(post.machine(), f.tile, f.items.get(0).spec().tool.id, f.board));
        // Keys can clash, for example when two files share a tile, bit and board, so they are made
        // unique before use. The list order still matches the files.
        keys = RunSheetStep.uniqueKeys(keys);
        for (int i = 0; i < files.size(); i++) files.get(i).stepID = keys.get(i);
        return files;
    }

    // MARK: One file with bit changes in it

    /** Per post-processor: another may default differently. */
    public static String oneFileKey(PostProcessor post) {
        return "export.oneFile." + post.id;
    }

    /**
     * Whether bit changes go inside one file, for posts that can write them.
     *
     * @param post The post-processor the setting is stored under, and whose
     *     default applies when it isn't set.
     */
    public static boolean oneFileBitChanges(AppModel m, PostProcessor post) {
        if (!post.writesBitChanges()) return false;
        return m.defaults.bool(oneFileKey(post), post.oneFileByDefault());
    }

    public static void setOneFileBitChanges(AppModel m, boolean on, PostProcessor post) {
        m.defaults.set(oneFileKey(post), on);
        m.changed();
    }

    /**
     * Collapse consecutive files on the same tile and board into one, with
     * a bit part per merged file. Files with a laser part and the spoilboard
     * sheet (tile 0) stand alone.
     */
    public static List<ExportFile> mergingBitChanges(List<ExportFile> files) {
        List<ExportFile> out = new ArrayList<>();
        for (ExportFile f : files) {
            ExportFile last = out.isEmpty() ? null : out.get(out.size() - 1);
            // Merging happens only with the file just before, on the same tile and board. It never
            // merges into tile 0, and never when either file has a laser part.
            if (last != null
                    && Objects.equals(last.tile, f.tile)
                    && Objects.equals(last.board, f.board)
                    && !Objects.equals(last.tile, 0)
                    && last.laserPart == null && f.laserPart == null) {
                // The first merge turns the file's own bit into its first part.
                if (last.bitParts.isEmpty())
                    last.bitParts = new ArrayList<>(List.of(new ExportFile.BitPart(
                            0, last.toolNumber, last.clearedFloor, last.toolChange)));
                // A part starts at the item index where its toolpaths begin in the merged list.
                last.bitParts.add(new ExportFile.BitPart(
                        last.items.size(), f.toolNumber, f.clearedFloor, f.toolChange));
                last.items.addAll(f.items);
                // The merged file ends with the last part's change.
                last.toolChange = f.toolChange;
                last.title = last.title + ", then " + f.items.get(0).spec().tool.name;
            } else {
                out.add(f);
            }
        }
        return out;
    }

    /** Whether any output toolpath runs on a machine other than this one. */
    public static boolean hasOutput(AppModel m, MachineKind otherThan) {
        for (ToolpathSpec s : m.project().toolpaths)
            if (m.project().isToolpathOutput(s) && m.machine(s) != otherThan) return true;
        return false;
    }

    // MARK: · Registration

    /** Registration hole layout, settings, pin bit and the spoilboard holes toolpath. */
    public record RegistrationPlan(Registration.Layout layout,
                                   RegistrationSettings settings,
                                   Tool tool,
                                   Entry spoilboard) {}

    /**
     * The registration plan for this job, or {@code null} when registration
     * is off, the layout is empty or no pin bit is found.
     */
    public static RegistrationPlan registrationPlan(AppModel m, JobSetup job, List<Tile> tiles) {
        // Null means off: any of the early returns leaves the plan with no registration holes.
        if (job.tiling.registration == null) return null;
        RegistrationSettings settings = job.tiling.registration.sanitized();
        Registration.Layout layout = Registration.layout(job, job.tiling, tiles);
        if (layout.isEmpty()) return null;
        Tool tool = Registration.pinBit(settings, jobBits(m));
        if (tool == null) return null;
        Entry sp = Registration.toolpath(0, layout, job, tiles.get(0).rect(), settings, tool);
        return new RegistrationPlan(layout, settings, tool, sp);
    }

    /** The job's bits, then the library's: routing bits only, no duplicates. */
    public static List<Tool> jobBits(AppModel m) {
        List<Tool> out = new ArrayList<>();
        for (ToolpathSpec s : m.project().toolpaths)
            if (!s.tool.isLaser() && !hasTool(out, s.tool.id)) out.add(s.tool);
        for (Tool t : m.toolLibrary.tools())
            if (!t.isLaser() && !hasTool(out, t.id)) out.add(t);
        return out;
    }

    private static boolean hasTool(List<Tool> tools, UUID id) {
        for (Tool t : tools) if (t.id.equals(id)) return true;
        return false;
    }

    // MARK: File panel

    public static Dialogs.FileType fileType(PostProcessor post) {
        return new Dialogs.FileType("G-code (." + post.fileExtension + ")",
                List.of(post.fileExtension));
    }

    // MARK: Export

    /** Ask where to save, named after the job by default, then write the plan's files. */
    public static void export(AppModel m, PostProcessor post) {
        if (!toolpathReadiness(m, post.machine()).canRun()) return;
        List<ExportFile> plan = exportPlan(m, post);
        if (plan.isEmpty()) return;
        String base = m.project().job.name.isEmpty() ? "job" : m.project().job.name;
        Path chosen = m.dialogs.save(base + "." + post.fileExtension, fileType(post));
        if (chosen == null) return;
        Path dir = chosen.toAbsolutePath().getParent();
        String file = chosen.getFileName().toString();
        String ext = "." + post.fileExtension;
        // The extension is matched without regard to case, so "Job.NC" gives the stem "Job" and
        // the files don't end up with a doubled extension.
        String stem = file.toLowerCase(Locale.ROOT).endsWith(ext.toLowerCase(Locale.ROOT))
                ? file.substring(0, file.length() - ext.length()) : file;
        List<Path> written = writeGcode(m, plan, post, dir, stem);
        // An empty list means the write failed and writeGcode has set an alert; the export panel
        // stays open.
        if (written.isEmpty()) { m.changed(); return; }
        m.showExport = false;
        reportSaved(m, written, plan, post);
        m.advanceTextCounter();
    }

    /** The same plan, written into {@code dir} without asking, named after the job. */
    public static List<Path> saveGcodeForHook(AppModel m, PostProcessor post, Path dir) throws IOException {
        if (!toolpathReadiness(m, post.machine()).canRun()) return List.of();
        List<ExportFile> plan = exportPlan(m, post);
        if (plan.isEmpty()) return List.of();
        Files.createDirectories(dir);
        String stem = m.project().job.name.isEmpty() ? "job" : m.project().job.name;
        return writeGcode(m, plan, post, dir, stem);
    }

    /** Whether any file in the plan carries the carve-first note. */
    public static boolean burnsOnAModel(List<ExportFile> plan) {
        for (ExportFile f : plan)
            if (f.notes.stream().anyMatch(LaserFocus::isCarveFirstNote)) return true;
        return false;
    }

    /** The G-code text with the file's notes as a header. */
    public static String text(ExportFile f, PostProcessor post) {
        return text(f, post, List.of());
    }

    /** The file's notes, then the given comments, as a header on the G-code text. */
    public static String text(ExportFile f, PostProcessor post, List<String> runSheetComments) {
        String text = LaserModuleModel.text(f, post);
        List<String> lines = new ArrayList<>();
        // Parentheses inside a note become brackets, because a "(" comment in G-code ends at the
        // first ")".
        for (String n : f.notes) lines.add("(" + n.replace("(", "[").replace(")", "]") + ")");
        lines.addAll(runSheetComments);
        return post.addingHeader(lines, text);
    }

    /** Every comment a file opens with. */
    public static List<String> headerLines(AppModel m, ExportFile f, boolean first) {
        return headerLines(m, f, first, null);
    }

    /**
     * @param stepIDs The run sheet's step IDs in order, or null.
     */
    public static List<String> headerLines(AppModel m, ExportFile f, boolean first, List<String> stepIDs) {
        List<String> lines = new ArrayList<>();
        for (String n : f.notes) lines.add("(" + n.replace("(", "[").replace(")", "]") + ")");
        lines.addAll(JobFieldsModel.fieldHeaderComments(m, f));
        lines.addAll(RunSheetModel.headerComments(m, f, first, stepIDs));
        return lines;
    }

    /**
     * The bytes written, as ASCII: accents are stripped and any other
     * non-ASCII character becomes '?'.
     */
    static byte[] ascii(String s) {
        String plain = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return plain.getBytes(StandardCharsets.US_ASCII);
    }

    /** Write each file through a temporary file. Returns the paths written, or empty on error. */
    public static List<Path> writeGcode(AppModel m, List<ExportFile> plan, PostProcessor post,
                                        Path dir, String stem) {
        List<Path> written = new ArrayList<>();
        try {
            List<String> stepIDs = m.project().runSheet.isEmpty() ? List.of() : RunSheetModel.stepIDs(m);
            for (int i = 0; i < plan.size(); i++) {
                ExportFile f = plan.get(i);
                // Each file goes to a ".tmp" sibling first and is then moved in atomically, so an
                // existing target is never left half-written.
                Path target = dir.resolve(stem + f.suffix + "." + post.fileExtension);
                Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
                List<String> comments = new ArrayList<>(JobFieldsModel.fieldHeaderComments(m, f));
                comments.addAll(RunSheetModel.headerComments(m, f, i == 0, stepIDs));
                Files.write(tmp, ascii(text(f, post, comments)));
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                written.add(target);
            }
            // Bits are marked used only after every file is written; an error partway through
            // skips this step.
            List<Tool> used = new ArrayList<>();
            for (ExportFile f : plan) {
                for (Entry e : f.items) used.add(e.spec().tool);
                if (f.laserPart != null)
                    for (Entry e : f.laserPart.items()) used.add(e.spec().tool);
            }
            BitAdvice.noticeAdded(m, m.toolLibrary.markUsed(used));
            return written;
        } catch (IOException | RuntimeException e) {
            m.alert = new AlertMessage("Couldn't save G-code", AppModel.message(e));
            return List.of();
        }
    }

    /** Tell the operator what was saved and what to check before running it. */
    private static void reportSaved(AppModel m, List<Path> written, List<ExportFile> plan, PostProcessor post) {
        reportSaved(m, written, List.of(new JobMachinesModel.SavePlan(post, plan)));
    }

    /**
     * The message a save shows: the files, how to run them, size warnings
     * and tips.
     *
     * @param paths The files written, for the message.
     * @param plans Per machine, because router and laser files get different tips.
     */
    static void reportSaved(AppModel m, List<Path> paths, List<JobMachinesModel.SavePlan> plans) {
        List<String> written = new ArrayList<>();
        for (Path p : paths) written.add(p.getFileName().toString());
        boolean router = false, laser = false;
        List<ExportFile> plan = new ArrayList<>();
        // Only router files can need the cleared-floor note.
        List<ExportFile> routerPlan = new ArrayList<>();
        for (JobMachinesModel.SavePlan p : plans) {
            if (p.post().machine() == MachineKind.router) { router = true; routerPlan.addAll(p.plan()); }
            else laser = true;
            plan.addAll(p.plan());
        }
        String tip = "";
        if (router) tip += "\n\nTip: do an air cut first (zero Z above the material) to check the job.";
        if (laser) tip += router
                ? "\n\nThen frame the job first (Laser Control → Frame) to check where the laser will burn."
                : "\n\nTip: frame the job first (Laser Control → Frame) to check where it will burn.";
        String advice = "";
        if (plan.size() > 1)
            advice = "\n\nRun the files in order. Each file's first lines say "
                    + "which tile or board it is for" + (router ? "; change the bit and re-zero Z when the bit changes." : ".");
        if (plan.stream().anyMatch(f -> !f.bitParts.isEmpty()))
            advice += "\n\nThe bit changes are in the file: the controller stops at "
                    + "each one for you to fit the next bit.";
        // Warn when the largest written file is over the controller's limit.
        for (JobMachinesModel.SavePlan p : plans) {
            ControllerProfile profile = p.post().controllerProfile();
            if (profile == null || profile.maxFileBytes == null) continue;
            long big = -1;
            for (Path path : paths) {
                // Files are matched to a post by extension, so two posts with the same extension
                // share the largest size.
                if (!path.getFileName().toString().endsWith("." + p.post().fileExtension)) continue;
                // A file that can't be read is skipped. If no file can be read, big stays -1 and
                // there is no warning.
                try { big = Math.max(big, Files.size(path)); }
                catch (IOException ignored) {}
            }
            ControllerProfile.Warning w = big >= 0 ? profile.sizeWarning(big) : null;
            if (w != null) advice += "\n\n" + w.message();
        }
        String note = clearedFloorNote(routerPlan, m.project().job);
        if (note != null) advice += "\n\n" + note;
        m.alert = new AlertMessage("G-code saved", "Saved " + String.join(", ", written) + advice + tip);
        m.changed();
    }

    /**
     * How to set Z after changing to the bit that starts on a cleared floor.
     * Null when Z zero isn't the material top or no file starts on a cleared
     * floor.
     */
    public static String clearedFloorNote(List<ExportFile> plan, JobSetup job) {
        // A bed-zeroed job needs no touch-off advice. Only the first file with a cleared floor
        // gets the note.
        if (job.zOrigin != ZOrigin.materialTop) return null;
        for (ExportFile f : plan) {
            if (f.clearedFloor == null) continue;
            Units u = job.units;
            String depth = u.trimmed(f.clearedFloor) + " " + u.abbreviation();
            return "After the bit change to the " + f.items.get(0).spec().tool.shortName()
                    + ", touch the bit off on the cleared floor and set Z to -" + depth
                    + ", not 0: the first bit cuts the top away, and the floor is "
                    + depth + " below the original top. Or set Z zero to the machine bed in Job Setup.";
        }
        return null;
    }

    /** Z zero advice for the project's router run order. */
    public static ZZeroAdvice zZeroAdvice(AppModel m) {
        return ZZeroAdvice.evaluate(m.project(), ClearedFloor.runOrder(m.project(), m.plugins.toolpaths),
                m.plugins.toolpaths);
    }

    /** One file the router will run, timed and shaped for the export row. */
    public record RouterRun(String title, List<String> lines, int toolpaths, double seconds,
                     Tool tool, Double floor, String stepID) {
        public RouterRun(String title, List<String> lines, int toolpaths, double seconds, Tool tool, Double floor) {
            this(title, lines, toolpaths, seconds, tool, floor, "");
        }
    }

    public static List<RouterRun> routerRuns(AppModel m, RouterMachine machine) {
        return routerRuns(m, machine, true);
    }

    /** An export row doesn't need the program lines; a preview does. */
    public static List<RouterRun> routerRuns(AppModel m, RouterMachine machine, boolean render) {
        ToolpathReadiness readiness = toolpathReadiness(m, MachineKind.router);
        if (!readiness.canRun())
            // Nothing ticked for the router: only the laser runs remain.
            return readiness.ticked() == 0
                    ? LaserModuleModel.laserRuns(m, machine, render) : List.of();
        PostProcessor post = JobMachinesModel.routerRunPost(m, machine);
        List<RouterRun> runs = new ArrayList<>();
        for (ExportFile f : exportPlan(m, post, machine.travelZ)) {
            double seconds = JobTimes.gcodeSeconds(m, f, post, machine.rapidRate)
                    * JobTimes.timeFactor(m, machine.id);
            List<String> lines = render ? Grbl.program(LaserModuleModel.text(f, post)) : List.of();
            runs.add(new RouterRun(f.title, lines,
                    f.items.size() + (f.laserPart != null ? f.laserPart.items().size() : 0), seconds,
                    f.items.get(0).spec().tool,
                    f.job.zOrigin == ZOrigin.materialTop ? f.clearedFloor : null,
                    f.stepID));
        }
        // Laser runs come after the router's.
        runs.addAll(LaserModuleModel.laserRuns(m, machine, render));
        return runs;
    }

}
