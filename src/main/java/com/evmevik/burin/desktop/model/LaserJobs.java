/*
 * Turns picture files and clipboard data into image-backed frames in the project, builds a
 * streamable laser program with placement and time estimate, and adds or removes material-test
 * grids. All changes to the project go through AppModel.mutate so each action is one undoable
 * step, and AppModel.changed is called afterwards so the UI refreshes. The laser program flow runs
 * the export planner, measures the burned area, shifts moves by the placement, then renders text
 * through a post-processor. The material test builds square paths, one toolpath per power and
 * speed pair, and optional outlined text labels, all sharing one group id.
 */
package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.PlacedImage;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.cloudfiles.CloudFileKind;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.laser.LaserPlacement;
import com.evmevik.burin.core.laser.LaserTestAround;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.ResumeMark;
import com.evmevik.burin.core.machine.StreamProgram;
import com.evmevik.burin.core.toolpaths.LaserCutStrategy;
import com.evmevik.burin.core.toolpaths.LaserEngraveStrategy;
import com.evmevik.burin.core.toolpaths.LaserImageStrategy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/// Laser-specific whole-job flows: placing pictures, assembling the laser program with placement and
/// estimated time, and adding or removing material-test grids.
public final class LaserJobs {
    private LaserJobs() {}

    /// File-picker type for images you can place or import.
    public static final Dialogs.FileType imageType = new Dialogs.FileType("Image", List.of("png", "jpg", "jpeg", "gif", "bmp", "tif", "tiff"));

    /**
     * This list is wider than the picker's imageType list: heic, heif and webp also pass here.
     */
    public static boolean isImageFile(Path url) {
        return Set.of("png", "jpg", "jpeg", "gif", "bmp", "tif", "tiff", "heic", "heif", "webp")
                .contains(CarvingImport.extension(url));
    }

    /// Place a picture for laser engraving or tracing — the "Picture" import kind.
    public static void placeImage(AppModel m) {
        // The cloud pick offers only picture files; its local fallback opens a single-selection
        // picker and uses just the first chosen path, while a cloud choice goes straight to
        // placeImage.
        m.choose(new CloudPick("Import Image", "Import", Set.of(CloudFileKind.picture), null,
                () -> {
                    List<Path> urls = m.dialogs.open(List.of(imageType), false,
                            "Choose a picture. It can be engraved with the laser or traced into vectors.");
                    // An empty result means the user cancelled, so nothing is placed.
                    if (!urls.isEmpty()) placeImage(m, urls.get(0));
                },
                url -> placeImage(m, url)));
    }

    /**
     * A null point makes the frame center on the material center.
     */
    public static void placeImage(AppModel m, Path url) { placeImage(m, url, null); }

    public static void placeImage(AppModel m, Path url, Vec2 point) {
        String fileName = url.getFileName().toString();
        byte[] data;
        try {
            // A read failure alerts and returns before the project is touched.
            data = Files.readAllBytes(url);
        } catch (Exception e) {
            m.alert = new AlertMessage("Couldn't place the picture", AppModel.message(e));
            m.changed();
            return;
        }
        // The tab switch and cloud-file record happen only when placement succeeded; on failure
        // the byte-level overload has already shown the alert.
        if (placeImage(m, data, fileName, point, "Place image " + fileName)) {
            m.sidebarTab = SidebarTab.toolpaths;
            m.cloudFiles.imported(url, CloudFileKind.picture);
            m.changed();
        }
    }

    /// Paste picture — the counterpart of {@link #placeImage(AppModel, Path, Vec2)} for image data.
    /// Unlike {@link #placeImage}, it lands on the Design tab with the Select tool. Returns {@code true} on success.
    public static boolean pasteImage(AppModel m, byte[] data, String name, Vec2 point) {
        // Reuses the byte-level placement, which already selects the new frame; only the tab and
        // active tool differ from a file import.
        if (!placeImage(m, data, name, point, "Paste image")) return false;
        m.sidebarTab = SidebarTab.design;
        m.setActiveToolID("select");
        m.changed();
        return true;
    }

    /// Downsample {@code data} to grayscale, give it an image-backed frame sized to 80% of the job
    /// (keeping the picture's aspect), centered on the Y-up point {@code point} (defaults to the
    /// material center), and select the new frame. Alerts and returns {@code false} on failure.
    public static boolean placeImage(AppModel m, byte[] data, String name, Vec2 point, String label) {
        try {
            GrayImage gray = new GrayImage(data, 3000); // downsample + gray
            byte[] png = gray.pngData();
            // A null PNG is treated as a decode error so the catch below shows the same alert as
            // any other failure.
            if (png == null) throw new GrayImage.DecodeError();
            JobSetup job = m.project().job;
            // Fit to 80% of the job width first, then shrink if too tall: a 300×200 job and a
            // 1000×500 picture (aspect 2) give 240×120, while a 500×1000 picture gives 240×480,
            // capped to 160 high and so 80×160.
            double aspect = (double) gray.width / gray.height;
            double w = job.width * 0.8, h = w / aspect;
            if (h > job.height * 0.8) {
                h = job.height * 0.8;
                w = h * aspect;
            }
            Vec2 c = point != null ? point : job.materialRect().center();
            // Closed rectangle with corners counterclockwise from the bottom-left, in Y-up
            // coordinates.
            VectorPath frame = new VectorPath(List.of(
                    new Vec2(c.x() - w / 2, c.y() - h / 2), new Vec2(c.x() + w / 2, c.y() - h / 2),
                    new Vec2(c.x() + w / 2, c.y() + h / 2), new Vec2(c.x() - w / 2, c.y() + h / 2)), true);
            // The image is tied to its frame through the frame's id.
            PlacedImage image = new PlacedImage(frame.id, png, name);
            // Path and image are added in one labelled mutation so a single undo removes both.
            m.mutate(label, p -> {
                p.paths.add(frame);
                p.images.add(image);
            });
            m.setSelection(Set.of(frame.id));
            m.changed();
            return true;
        } catch (Exception e) {
            m.alert = new AlertMessage("Couldn't place the picture", AppModel.message(e));
            m.changed();
            return false;
        }
    }

    /// Estimated cut time for a computed toolpath — laser toolpaths use the job laser's rapid rate
    /// (6000 when there is none).
    public static double estimatedSeconds(AppModel m, ToolpathResult r) {
        // Laser toolpaths take the laser's rapid rate as a second argument; other tools use only
        // safe Z.
        LaserMachine laser = JobMachinesModel.jobLaser(m);
        return r.tool.isLaser() ? r.estimatedSeconds(m.project().job.safeZ, laser != null ? laser.rapidRate : 6000.0)
                : r.estimatedSeconds(m.project().job.safeZ);
    }

    public static LaserProgram laserProgram(AppModel m, LaserMachine machine) {
        // Default placement, no head position, and full rendering.
        return laserProgram(m, machine, new LaserPlacement(), null, true);
    }

    public static LaserProgram laserProgram(AppModel m, LaserMachine machine, LaserPlacement placement, Vec2 head) {
        return laserProgram(m, machine, placement, head, true);
    }

    /// `render=false` skips rendering the program lines and returns only the metadata.
    public static LaserProgram laserProgram(AppModel m, LaserMachine machine, LaserPlacement placement, Vec2 head,
                                            boolean render) {
        // Returns null when the laser toolpaths are not ready to run.
        if (!ExportPlanner.toolpathReadiness(m, MachineKind.laser).canRun()) return null;
        PostProcessor post = PostProcessor.streamedLaser(machine).with(ExportPlanner.writesArcs(m));
        List<ExportPlanner.Group> groups = ExportPlanner.exportGroups(m, post);
        // Only the first export group is streamed; null when there is no group or it is empty.
        if (groups.isEmpty() || groups.get(0).items().isEmpty()) return null;
        ExportPlanner.Group group = groups.get(0);
        JobSetup job = m.project().job;
        // Move coordinates have the job origin offset subtracted so bounds are measured without
        // it.
        Vec2 o = job.originOffset();

        // Bounds of just the cutting moves (laser on), then where to put them. `extent` runs through every
        // programmed move.
        Rect2 bounds = Rect2.empty, extent = Rect2.empty;
        for (PostProcessor.Entry item : group.items()) {
            Vec2 prev = null;
            for (Move mv : item.result().moves) {
                Vec2 q = new Vec2(mv.to().x() - o.x(), mv.to().y() - o.y());
                Float power = mv.power();
                // A feed counts as burning when its power is unset or positive; the previous point
                // is also included so the segment's start lies inside the bounds, not just its
                // end.
                if (mv.kind() == MoveKind.feed && (power == null || power > 0)) {
                    if (prev != null) bounds = bounds.including(prev);
                    bounds = bounds.including(q);
                }
                // Rapids and zero-power feeds reach only extent, which covers every move.
                extent = extent.including(q);
                prev = q;
            }
        }
        // A null shift is reported as needsHead and treated as no shift; with a shift of (5, −2),
        // bounds starting at minX 10 become 15.
        Vec2 shift = placement.shift(bounds, head);
        Vec2 s = shift != null ? shift : Vec2.zero;
        Rect2 placed = bounds.isEmpty() ? bounds : new Rect2(bounds.minX() + s.x(), bounds.minY() + s.y(), bounds.maxX() + s.x(), bounds.maxY() + s.y());
        Rect2 placedExtent = extent.isEmpty() ? extent : new Rect2(extent.minX() + s.x(), extent.minY() + s.y(), extent.maxX() + s.x(), extent.maxY() + s.y());
        // Time is taken from the unshifted items, since a shift doesn't change distances, and
        // scaled by the machine's time factor.
        double seconds = JobTimes.gcodeSeconds(m, job, group.items(), post, null, null, machine.rapidRate) * JobTimes.timeFactor(m, machine.id);
        // Metadata-only result: empty lines and no toolpath start marks.
        if (!render) return new LaserProgram(List.of(), placed, placedExtent, group.items().size(), seconds, shift == null);

        // Render with the placement shift applied.
        List<PostProcessor.Entry> items = new ArrayList<>();
        for (PostProcessor.Entry item : group.items()) {
            // With a zero shift the item is reused; otherwise the moves are rewritten on a copy of
            // the result and assigned as a new list, keeping Z.
            if (s.equals(Vec2.zero)) { items.add(item); continue; }
            ToolpathResult r = item.result().copy();
            List<Move> moved = new ArrayList<>(r.moves.size());
            for (Move mv : r.moves) moved.add(mv.withTo(new Vec3(mv.to().x() + s.x(), mv.to().y() + s.y(), mv.to().z())));
            r.moves = moved;
            items.add(new PostProcessor.Entry(item.spec(), r));
        }
        PostProcessor endPost = post;
        // When starting from the current position with a known head, the end position is set on a
        // copy so the shared post-processor is left unchanged.
        if (placement.startFrom == LaserPlacement.StartFrom.currentPosition && head != null) {
            endPost = post.copy();
            endPost.laserEnd = head;
        }
        PostProcessor.Marked r = endPost.renderMarked(job, items);
        List<String> names = new ArrayList<>();
        // Names follow the item order so they line up with the per-toolpath line marks from
        // renderMarked.
        for (PostProcessor.Entry e : items) names.add(e.spec().name);
        StreamProgram program = StreamProgram.ofText(r.text(), r.toolpathLines(), names, null);
        return new LaserProgram(program.lines(), placed, placedExtent, items.size(), seconds, shift == null, program.toolpaths());
    }

    /// Add a material test: a grid of small squares where each cell is one power% x speed combination,
    /// optionally with text labels. Each cell gets its own laser cut or engrave toolpath with that cell's
    /// power and speed. Always returns true.
    public static boolean addMaterialTest(AppModel m, MaterialTestSettings t) {
        // Tool fallback order: the source toolpath's tool, the first laser in the library, then
        // the first built-in laser default.
        Tool base = t.source != null ? t.source.tool : null;
        if (base == null) {
            for (Tool x : m.toolLibrary.tools()) { if (x.isLaser()) { base = x; break; } }
        }
        if (base == null) base = Tool.laserDefaults.get(0);
        ToolpathKind squareKind = t.mode == MaterialTestSettings.Mode.engrave ? LaserEngraveStrategy.kindID : LaserCutStrategy.kindID;
        // Source parameters are reused only when the source is the same kind as the squares, or a
        // laser image toolpath while engraving.
        ParameterValues sourceParameters = (t.source != null && (t.source.kind.equals(squareKind)
                || (t.source.kind.equals(LaserImageStrategy.kindID) && t.mode == MaterialTestSettings.Mode.engrave)))
                ? LaserTestAround.squareParameters(t.source) : null;
        // One group id shared by every square and label path so they move as one group.
        UUID group = UUID.randomUUID();
        // The grid starts 5 mm in from the corner; the same origin is used in the fit check below.
        Vec2 origin = new Vec2(5, 5);
        List<VectorPath> paths = new ArrayList<>();
        List<ToolpathSpec> specs = new ArrayList<>();
        List<Double> powers = t.powers(), speeds = t.speeds();
        ToolpathStrategy strategy = t.mode == MaterialTestSettings.Mode.engrave
                ? new LaserEngraveStrategy() : new LaserCutStrategy();
        JobSetup job = m.project().job;
        for (int i = 0; i < powers.size(); i++) {
            double power = powers.get(i);
            for (int j = 0; j < speeds.size(); j++) {
                double speed = speeds.get(j);
                // Columns step by speed and rows by power: with cell 10 and gap 2, column j=2
                // starts 24 mm right of origin plus margin.
                double x = origin.x() + t.margin() + j * (t.cell + t.gap);
                double y = origin.y() + i * (t.cell + t.gap);
                VectorPath sq = new VectorPath(List.of(
                        new Vec2(x, y), new Vec2(x + t.cell, y), new Vec2(x + t.cell, y + t.cell), new Vec2(x, y + t.cell)), true, group);
                paths.add(sq);
                Tool tool = base.copy();
                // A power of 0.35 and speed 1200 give "Test 35% 1200 mm/min".
                tool.name = "Test " + CFormat.fixed(power * 100, 0) + "% " + CFormat.fixed(speed, 0) + " mm/min";
                tool.laserPower = power;
                tool.feedRate = speed;
                // Plunge rate is set to the same speed as feed.
                tool.plungeRate = speed;
                ToolpathSpec spec = strategy.defaultSpec(tool.name, tool, List.of(sq.id), job);
                // Each cell gets its own parameter copy so later edits to one cell don't reach the
                // others.
                if (sourceParameters != null) spec.parameters = sourceParameters.copy();
                // testOf links each cell's toolpath back to the source toolpath's id.
                if (t.source != null) spec.parameters.set("testOf", t.source.id.toString());
                specs.add(spec);
            }
        }
        if (t.labels) {
            double cap = 3.0, air = 2.0;                          // label height, mm; clear space, mm
            double gridLeft = origin.x() + t.margin();
            double gridBottom = origin.y();
            // The trailing gap is removed: 3 speeds with cell 10 and gap 2 span 3×12−2 = 34 mm.
            double gridRight = gridLeft + speeds.size() * (t.cell + t.gap) - t.gap;
            double gridTop = gridBottom + powers.size() * (t.cell + t.gap) - t.gap;
            List<PathCurve> labelLoops = new ArrayList<>();
            double rowLeft = gridLeft, columnTop = gridTop;
            for (int i = 0; i < powers.size(); i++) {          // power%, right-aligned in the left margin
                List<PathCurve> loops = labelText(CFormat.fixed(powers.get(i) * 100, 0) + "%", true, cap);
                Rect2 b = labelBounds(loops);
                double rowMid = gridBottom + i * (t.cell + t.gap) + t.cell / 2;
                // Right edge sits air mm left of the grid, vertically centered on the row's cell.
                loops = moved(loops, new Vec2(gridLeft - air - b.maxX(), rowMid - b.center().y()));
                // rowLeft tracks the leftmost label edge so the Power title clears the widest
                // percentage.
                rowLeft = Math.min(rowLeft, labelBounds(loops).minX());
                labelLoops.addAll(loops);
            }
            for (int j = 0; j < speeds.size(); j++) {          // speed, centered above the column
                List<PathCurve> loops = labelText(CFormat.fixed(speeds.get(j), 0), true, cap * 0.8);
                Rect2 b = labelBounds(loops);
                double colMid = gridLeft + j * (t.cell + t.gap) + t.cell / 2;
                // Bottom of each speed label sits air mm above the grid, centered on its column.
                loops = moved(loops, new Vec2(colMid - b.center().x(), gridTop + air - b.minY()));
                // columnTop tracks the highest speed label so the title sits above all of them.
                columnTop = Math.max(columnTop, labelBounds(loops).maxY());
                labelLoops.addAll(loops);
            }
            List<PathCurve> speedTitle = labelText("Speed (mm/min)", false, cap * 0.8);   // top title
            Rect2 st = labelBounds(speedTitle);
            labelLoops.addAll(moved(speedTitle, new Vec2((gridLeft + gridRight) / 2 - st.center().x(),
                    columnTop + air - st.minY())));
            List<PathCurve> powerTitle = new ArrayList<>();    // left title, rotated to read bottom-up
            for (PathCurve c : labelText("Power", false, cap * 0.8)) {
                // Rotating by π/2 turns the text counterclockwise so it reads bottom-up.
                powerTitle.add(c.transformed(Transform2D.rotation(Math.PI / 2)));
            }
            Rect2 pt = labelBounds(powerTitle);
            labelLoops.addAll(moved(powerTitle, new Vec2(rowLeft - air - pt.maxX(),
                    (gridBottom + gridTop) / 2 - pt.center().y())));

            // Label outlines become letter paths in the same group as the squares.
            List<VectorPath> labels = TextGeometry.letterPaths(labelLoops, group);
            paths.addAll(labels);
            Tool tool = null;
            for (Tool x : m.toolLibrary.tools()) {
                // Prefers a library laser tool named exactly "Laser Engrave", copied so the
                // library entry isn't renamed.
                if (x.isLaser() && x.name.equals("Laser Engrave")) { tool = x.copy(); break; }
            }
            if (tool == null) tool = Tool.laserDefaults.get(0).copy();
            tool.name = "Test labels";
            List<UUID> ids = new ArrayList<>();
            for (VectorPath p : labels) ids.add(p.id);
            ToolpathSpec labelSpec = new LaserEngraveStrategy().defaultSpec("Test labels", tool, ids, job);
            // testLabelsOf links the label toolpath to the source toolpath's id.
            if (t.source != null) labelSpec.parameters.set("testLabelsOf", t.source.id.toString());
            specs.add(labelSpec);
        }
        // Paths and toolpaths are added in one undoable change.
        m.mutate("Add material test", p -> {
            p.paths.addAll(paths);
            p.toolpaths.addAll(specs);
        });
        Set<UUID> sel = new LinkedHashSet<>();
        for (VectorPath p : paths) sel.add(p.id);
        m.setSelection(sel);
        m.sidebarTab = SidebarTab.toolpaths;
        // Toolpaths are computed only after the mutation has put their specs in the project.
        for (ToolpathSpec s : specs) m.compute(s.id);
        // Warn (don't block) when the grid may not fit on the material.
        MaterialTestSettings.Size size = t.size();
        JobSetup now = m.project().job;
        // Labels add a flat 10 mm allowance to the height; a 110 mm wide grid on a 100 mm job
        // (110+5 > 100) warns, but the test is still added.
        if (size.width() + origin.x() > now.width || size.height() + origin.y() + (t.labels ? 10 : 0) > now.height) {
            m.alert = new AlertMessage("Material test added",
                    "The grid is about " + CFormat.fixed(size.width(), 0) + " × " + CFormat.fixed(size.height() + (t.labels ? 10 : 0), 0)
                            + " mm, bigger than the material. Make the job larger in Job Setup, or use fewer steps.");
        }
        m.changed();
        return true;
    }

    /// Remove a material test as one undoable change, then drop selected paths that no longer exist.
    public static void removeMaterialTest(AppModel m, UUID id) {
        // Removal runs as a single mutation before the selection is pruned.
        m.mutate("Remove material test", p -> LaserTestAround.remove(id, p));
        Set<UUID> keep = new LinkedHashSet<>();
        // Keeps each selected id that still matches a project path, in selection order.
        for (UUID s : m.selection()) for (VectorPath p : m.project().paths) if (p.id.equals(s)) { keep.add(s); break; }
        // Selection is reset only when something was dropped.
        if (keep.size() != m.selection().size()) m.setSelection(keep);
        m.changed();
    }

    /// Helvetica outline text for material-test labels.
    private static List<PathCurve> labelText(String s, boolean bold, double cap) {
        // Left-aligned outlines laid out from the origin, to be positioned later by moved.
        return TextGeometry.outlines(s, "Helvetica", bold, false, cap, TextAlignment.left, Vec2.zero);
    }

    private static Rect2 labelBounds(List<PathCurve> loops) {
        Rect2 b = Rect2.empty;
        // Union of each curve's bounds, starting from the empty rectangle; an empty list gives
        // empty bounds.
        for (PathCurve c : loops) b = b.union(c.bounds());
        return b;
    }

    private static List<PathCurve> moved(List<PathCurve> loops, Vec2 d) {
        List<PathCurve> out = new ArrayList<>(loops.size());
        // Each curve is translated by d into a new list; the input list is not modified.
        for (PathCurve c : loops) out.add(c.transformed(Transform2D.translation(d.x(), d.y())));
        return out;
    }

    /// A laser program ready to stream: its lines, placed bounds, and a rough duration.
    /// @param extent placed bounds over every programmed move (laser travel included)
    public record LaserProgram(List<String> lines, Rect2 bounds, Rect2 extent, int toolpaths, double seconds, boolean needsHead, List<ResumeMark> toolpathStarts) {
        /**
         * Metadata-only programs use this form, which sets toolpathStarts to an empty list.
         */
        public LaserProgram(List<String> lines, Rect2 bounds, Rect2 extent, int toolpaths, double seconds, boolean needsHead) {
            this(lines, bounds, extent, toolpaths, seconds, needsHead, List.of());
        }
    }
}
