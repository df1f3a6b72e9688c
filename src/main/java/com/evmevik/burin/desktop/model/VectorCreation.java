package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.PathSampler;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.TextBlock;
import com.evmevik.burin.core.TextRelayout;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorOptimizer;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.curves.CurveFitter;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.relief.PlacedModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Vector/text operations applied to vector paths: importing traced shapes,
 * adding and editing text blocks, aligning and re-laying out text.
 *
 * Each operation is a static function taking the AppModel it acts on as its
 * first argument.
 */
public final class VectorCreation {

    private VectorCreation() {}

    /**
     * Optimize the selected vector shapes (or whatever the optimizer picks when
     * none is selected), then select the resulting paths.
     */
    public static com.evmevik.burin.core.VectorOptimizer.Report optimizeVectors(
            AppModel model,
            com.evmevik.burin.core.VectorOptimizer.Options options) {
        Set<UUID> ids = new LinkedHashSet<>(model.selection());
        // One-element array so the lambda can hand the result out; a captured local must be
        // effectively final.
        final com.evmevik.burin.core.VectorOptimizer.Result[] result = { null };
        model.mutate("Optimize for CNC", p -> result[0] = com.evmevik.burin.core.VectorOptimizer.apply(p, ids, options));
        com.evmevik.burin.core.VectorOptimizer.Result r = result[0];
        // A null result means the mutation produced nothing, so an empty report is returned and
        // the selection is left alone.
        if (r == null) return new com.evmevik.burin.core.VectorOptimizer.Report();
        // With nothing selected the optimizer chose its own targets, so the selection is not
        // replaced.
        if (!ids.isEmpty()) {
            Set<UUID> sel = new LinkedHashSet<>();
            for (com.evmevik.burin.core.VectorPath p : r.paths) sel.add(p.id);
            model.setSelection(sel);
        }
        return r.report;
    }

    /**
     * Import the polygon loops the image tracer produced, centred on the
     * material, and switch to Design mode.
     *
     * @param loops workspace rings from the tracer
     */
    public static void addTracedVectors(
            AppModel model, List<List<Vec2>> loops, double tolerance) {
        addTracedVectors(model, loops, tolerance, true);
    }

    /**
     * Import traced loops, optionally keeping their position instead of
     * moving them to the material centre.
     */
    public static void addTracedVectors(
            AppModel model, List<List<Vec2>> loops, double tolerance, boolean centred) {
        // Empty input returns before any mode switch or zoom request.
        if (loops.isEmpty()) return;
        Rect2 bounds = Rect2.empty;
        for (List<Vec2> loop : loops)
            for (Vec2 v : loop) bounds = bounds.including(v);
        Vec2 c = model.project().job.materialRect().center();
        // Shifts the loops' bounding-box centre onto the material centre, e.g. bounds centred at
        // (10, 10) on material centred at (50, 40) moves by (40, 30).
        Transform2D t = centred
            ? Transform2D.translation(c.x() - bounds.center().x(), c.y() - bounds.center().y())
            : Transform2D.identity;

        // All loops share one group id so they stay grouped as one traced shape.
        UUID groupID = UUID.randomUUID();
        List<com.evmevik.burin.core.VectorPath> paths = new ArrayList<>();
        for (List<Vec2> loop : loops) {
            List<Vec2> moved = new ArrayList<>(loop.size());
            for (Vec2 v : loop) moved.add(t.apply(v));
            com.evmevik.burin.core.VectorPath p =
                new com.evmevik.burin.core.VectorPath(moved, true, groupID);
            // Refit the polygon as curves within the tolerance.
            paths.add(com.evmevik.burin.core.curves.CurveFitter.fitted(p, tolerance));
        }
        model.addPaths(paths, true, "Image to vectors");
        model.sidebarTab = SidebarTab.design;
        model.viewMode = ViewMode.design;
        // Bumped rather than set, so each import is seen as a new zoom request.
        model.zoomToFitRequest += 1;
        model.changed();
    }

    /** The text blocks whose outlines are part of the selection. */
    public static List<TextBlock> selectedTextBlocks(AppModel model) {
        Set<UUID> groups = new HashSet<>();
        for (VectorPath p : model.selectedPaths()) {
            if (p.groupID != null) groups.add(p.groupID);
        }
        List<TextBlock> out = new ArrayList<>();
        for (TextBlock b : model.project().textBlocks) {
            if (groups.contains(b.id)) out.add(b);
        }
        return out;
    }

    /**
     * True when every selected vector is an outline of a text block.
     */
    public static boolean selectionIsText(AppModel model) {
        List<VectorPath> paths = model.selectedPaths();
        if (paths.isEmpty()) return false;
        Set<UUID> blocks = new HashSet<>();
        for (TextBlock b : model.project().textBlocks) blocks.add(b.id);
        for (VectorPath p : paths) {
            // Any ungrouped path or one grouped under a non-text id makes the whole selection
            // non-text.
            if (p.groupID == null || !blocks.contains(p.groupID)) return false;
        }
        return true;
    }

    /**
     * Add typed text: the glyph paths go into the project, the block spec is
     * stored, and the new paths (plus the selected model's frame) get selected.
     *
     * @param paths the glyph paths of the block
     * @param curveID the path the block was typed onto, if any — it is removed
     *                from the project and from the toolpaths that referenced it
     */
    public static void addText(
            AppModel model,
            TextBlock block,
            List<VectorPath> paths,
            UUID curveID,
            String label) {
        if (paths.isEmpty()) return;
        PlacedModel onModel = model.selectedModel();
        // Copied before mutate so later changes to the caller's block don't reach the stored spec.
        TextBlock stored = block.copy();
        model.mutate(label, p -> {
            if (curveID != null) {
                // The typed-on curve goes, and every toolpath reference to it is dropped too, so
                // no toolpath points at a missing path.
                p.paths.removeIf(path -> path.id.equals(curveID));
                for (ToolpathSpec t : p.toolpaths) {
                    t.pathIDs.removeIf(curveID::equals);
                }
            }
            for (VectorPath path : paths) p.paths.add(path.copy());
            // Remove then add replaces an existing block with the same id, so re-adding never
            // duplicates it.
            p.textBlocks.removeIf(b -> b.id.equals(stored.id));
            p.textBlocks.add(stored.copy());
        });
        Set<UUID> sel = new LinkedHashSet<>();
        for (VectorPath p : paths) sel.add(p.id);
        if (onModel != null) {
            // The model's frame joins the selection so the emboss inspector applies to it.
            sel.add(onModel.frameID);
        }
        model.setSelection(sel);
        if (onModel != null) {
            model.offerDetailTip(onModel.id);
            model.inspectorSectionRequest = "Emboss & Engrave";
        }
    }

    /**
     * Set the alignment of the given text blocks, re-lay out their outlines,
     * and select them.
     */
    public static void setTextAlignment(
            AppModel model, TextAlignment alignment, List<UUID> ids) {
        model.mutate("Align text " + alignment.rawValue(), p -> {
            for (UUID id : ids) {
                TextBlock found = p.textBlock(id);
                if (found == null) continue;
                // Edits a copy; relayoutText stores it only if the relayout succeeds, so a failed
                // block keeps its old alignment.
                TextBlock block = found.copy();
                block.alignment = alignment.rawValue();
                relayoutText(p, block);
            }
        });
        // Selection is rebuilt after mutate so it holds the ids of the freshly laid-out outlines.
        Set<UUID> wanted = new HashSet<>(ids);
        Set<UUID> sel = new LinkedHashSet<>();
        for (VectorPath p : model.project().paths) {
            if (p.groupID != null && wanted.contains(p.groupID)) sel.add(p.id);
        }
        model.setSelection(sel);
    }

    /**
     * The text block to edit: the one owning the path {@code pathID}, if any;
     * otherwise the first text block in the selection, or {@code null}.
     */
    public static TextBlock editableTextBlock(AppModel model, UUID pathID) {
        if (pathID != null) {
            for (VectorPath p : model.project().paths) {
                if (p.id.equals(pathID)) {
                    TextBlock b = model.project().textBlock(p.groupID);
                    if (b != null) return b;
                    // The first path with this id decides; if it isn't text, searching stops and
                    // the selection is used.
                    break; // not text — fall back to the selection
                }
            }
        }
        List<TextBlock> selected = selectedTextBlocks(model);
        return selected.isEmpty() ? null : selected.get(0);
    }

    /**
     * Open the canvas text-editing session on {@code block} and select its
     * outlines. Read-only models ask for a license instead.
     */
    public static void beginEditText(AppModel model, TextBlock block) {
        // changed() is still posted so the license prompt shows although nothing is edited.
        if (model.readOnly) { model.licenseNeeded(); model.changed(); return; }
        Set<UUID> sel = new LinkedHashSet<>();
        for (VectorPath p : model.project().groupPaths(block.id)) sel.add(p.id);
        model.textPlacement =
            new TextPlacement(block.origin, block.curveID, block.copy());
        model.setSelection(sel);
    }

    /**
     * Enter the text editor on the block owning {@code pathID}. Returns false
     * when the path isn't text.
     */
    public static boolean beginEditTextAtPath(AppModel model, UUID pathID) {
        TextBlock b = null;
        for (VectorPath p : model.project().paths) {
            if (p.id.equals(pathID)) { b = model.project().textBlock(p.groupID); break; }
        }
        if (b == null) return false;
        beginEditText(model, b);
        return true;
    }

    // MARK: - Live canvas text editing

    /**
     * Whether re-laying out {@code id}'s text would change its outlines, i.e.
     * the stored outlines differ from the current layout. A missing block (or
     * one the layout can't place) returns false.
     */
    public static boolean textEditRedrawsShapes(AppModel model, UUID id) {
        TextBlock b = model.project().textBlock(id);
        if (b == null) return false;
        List<com.evmevik.burin.core.curves.PathCurve> loops = layout(b, model.project());
        if (loops == null) return false;
        // Outlines are rebuilt from the fresh layout and compared to the stored group.
        return !model.project().groupMatchesLayout(id, TextGeometry.letterPaths(loops, id));
    }

    /**
     * The scale between the laid-out text and its drawn outlines for
     * {@code id}. Returns 1 for a missing block, an unplaceable layout, or a
     * non-finite or near-zero scale.
     */
    public static double textDrawnScale(AppModel model, UUID id) {
        TextBlock b = model.project().textBlock(id);
        if (b == null) return 1;
        List<com.evmevik.burin.core.curves.PathCurve> loops = layout(b, model.project());
        if (loops == null) return 1;
        boolean onCurve = b.curveID != null || b.curvePoints != null;
        Transform2D t = TextRelayout.placement(
            TextGeometry.letterPaths(loops, id), model.project().groupPaths(id),
            onCurve ? TextRelayout.Fallback.none : TextRelayout.Fallback.bounds
        ).transform();
        double s = t.lengthScale();
        // Guards division-like uses: a NaN, infinite or under 1e-6 scale reads as 1.
        return Double.isFinite(s) && s > 1e-6 ? s : 1;
    }

    /**
     * Re-typeset the edited block and rebuild its outlines in the project,
     * select them, and queue the toolpaths that use the affected paths for
     * recomputation. A block that doesn't lay out leaves the paths untouched.
     */
    public static void updateText(AppModel model, TextBlock block) {
        List<UUID> queued = new ArrayList<>();
        model.mutate("Edit text", p -> {
            Set<UUID> touched = new HashSet<>();
            // Ids collected before the relayout, since replacing outlines may change them.
            for (VectorPath pth : p.groupPaths(block.id)) touched.add(pth.id);

            Boolean matched = relayoutText(p, block);
            if (matched == null) return; // nothing typesets — leave the paths and spec alone

            // Ids after the relayout are added too, so toolpaths using either the old or new
            // outlines are queued.
            for (VectorPath pth : p.groupPaths(block.id)) touched.add(pth.id);
            for (ToolpathSpec t : p.toolpaths) {
                for (UUID pid : t.pathIDs) {
                    if (touched.contains(pid)) { queued.add(t.id); break; }
                }
            }
        });
        Set<UUID> sel = new LinkedHashSet<>();
        for (VectorPath pth : model.project().groupPaths(block.id)) sel.add(pth.id);
        model.setSelection(sel);

        for (UUID id : queued) {
            // Toolpaths already holding a result or being computed aren't enqueued again.
            if (!model.results.containsKey(id) && !model.computing.contains(id)) {
                model.scheduler.enqueue(id, false);
            }
        }
    }

    /**
     * Re-typeset a block's outlines in place via
     * {@link Project#replaceGroupOutlines} and store {@code block} in the
     * block list. Called inside an existing mutate.
     *
     * @return the result of {@code replaceGroupOutlines}, or {@code null} when
     *         the block isn't in the project or doesn't lay out, in which case
     *         nothing was changed
     */
    public static Boolean relayoutText(Project p, TextBlock block) {
        int bi = -1;
        for (int i = 0; i < p.textBlocks.size(); i++) {
            if (p.textBlocks.get(i).id.equals(block.id)) { bi = i; break; }
        }
        if (bi < 0) return null;
        TextBlock previous = p.textBlocks.get(bi);

        List<com.evmevik.burin.core.curves.PathCurve> loops = layout(block, p);
        if (loops == null) return null;
        List<VectorPath> fresh = TextGeometry.letterPaths(loops, block.id);
        // An empty layout counts as unplaceable, so blank text never wipes a block's outlines.
        if (fresh.isEmpty()) return null;

        // The previous block's layout is the baseline the stored outlines are matched against; if
        // it can't lay out, an empty list is passed.
        List<com.evmevik.burin.core.curves.PathCurve> wasLoops = layout(previous, p);
        List<VectorPath> was = wasLoops != null
            ? TextGeometry.letterPaths(wasLoops, block.id) : List.of();

        // Text on a curve gets no bounds fallback when matching the old outlines.
        boolean onCurve = block.curveID != null || block.curvePoints != null;
        Boolean matched = p.replaceGroupOutlines(
            block.id, was, fresh,
            onCurve ? TextRelayout.Fallback.none : TextRelayout.Fallback.bounds);
        // The block list is updated only when the outlines were replaced, keeping spec and
        // outlines in step.
        if (matched != null) p.textBlocks.set(bi, block.copy());
        return matched;
    }

    /**
     * Typeset {@code b} as loops in workspace coordinates, or {@code null} if
     * it can't be typeset. A {@code curveID} is resolved against {@code p};
     * when no path has that id, no curve path is passed on.
     */
    public static List<com.evmevik.burin.core.curves.PathCurve> layout(
            TextBlock b, Project p) {
        VectorPath onPath = null;
        if (b.curveID != null) {
            for (VectorPath q : p.paths) {
                if (q.id.equals(b.curveID)) { onPath = q; break; }
            }
        }
        return layout(b, onPath);
    }

    public static List<com.evmevik.burin.core.curves.PathCurve> layout(TextBlock b, VectorPath onPath) {
        TextAlignment align = TextAlignment.fromRawValue(b.alignment);
        if (align == null) align = TextAlignment.left;

        // Without a resolved path, fall back to the block's stored curve points.
        VectorPath flagged = onPath;
        // Stored points are used only when the curve id didn't resolve to a path.
        if (flagged == null && b.curvePoints != null) {
            flagged = new VectorPath(b.curvePoints, b.curveClosed);
        }
        // Plain text when the block has no curve at all, or its curve can neither be resolved nor
        // rebuilt.
        if (b.curveID == null && b.curvePoints == null || flagged == null) {
            return TextGeometry.outlines(
                b.displayText(), b.family, b.bold, b.italic, b.capHeight,
                align, b.origin);
        }

        // On the curve: letter along the oriented arc, anchored at the origin's arc position.
        PathSampler raw = new PathSampler(flagged);
        // A near-zero-length curve has no arc to set letters along.
        if (raw.length() <= 1e-6) return null; // degenerate path

        // The origin is projected onto the curve to give the anchor arc position; reverse flips
        // the direction of travel.
        TextGeometry.Oriented oriented = TextGeometry.orient(raw, raw.arc(b.origin), b.reverse);
        // A block without a stored position is laid out "above" the curve.
        CurvePosition pos = CurvePosition.fromRawValue(
            b.curvePosition != null ? b.curvePosition : "above");
        return TextGeometry.outlinesOnCurve(
            b.displayText(), b.family, b.bold, b.italic, b.capHeight,
            align, oriented.curve(), oriented.anchorArc(),
            pos != null ? pos : CurvePosition.above, b.letterSpacing)
            .loops();
    }
}
