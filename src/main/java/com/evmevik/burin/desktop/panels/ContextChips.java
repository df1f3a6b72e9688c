package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.PlacedImage;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.relief.DetailCandidate;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.relief.SurfaceDetail;
import com.evmevik.burin.core.relief.SurfaceDetail.Carve;
import com.evmevik.burin.core.relief.SurfaceDetail.Laser;
import com.evmevik.burin.core.relief.SurfaceDetail.Wall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/// The chip column's content — which chips a selection shows, what each
/// reads, and what its hover card lists — as pure data, so a test can walk
/// every state of it headlessly.
///
/// - **Vector selection** → Layer swatch · Size (W×H) · Outline (the
///   selection's geometry) · Emboss & Engrave when the selection carries a
///   carve or laser detail.
/// - **3D model** → a thumbnail chip whose card starts with the model name
///   and size · Depth · Layer swatch · Emboss & Engrave when the model has
///   details.
/// - **Picture** → a thumbnail chip whose card starts with the picture name
///   and size · Size.
/// - **Nothing selected** → `Subject.none`, with no chips.
public final class ContextChips {

    /// What the selection is — which chip set the strip shows.
    public enum Subject {
        none,
        vectors,
        model,
        picture
    }

    /// One chip, by role: the layer swatch; a size readout; a preview
    /// (outline geometry, thumbnail); a single metric (depth); the surface
    /// detail.
    public enum Kind {
        swatch,
        size,
        outline,
        thumbnail,
        depth,
        detail
    }

    /// One chip. `line1`/`line2` are the readout (empty for preview chips);
    /// `help` is its tooltip; `section` is the inspector section a click on it
    /// opens; `label` is its name, used for accessibility and hover hooks.
    public record Chip(Kind kind, String line1, String line2, String help, String section, String label) {
    }

    /// One hover-card row: a label and its value.
    public record Detail(String label, String value) {
    }

    /// The whole summary: which chips, the card headline (entity name for
    /// models and pictures, count for vectors), the card's detail rows, the
    /// bounds and the paths the preview chips draw, the layer under the
    /// selection, and the model or picture the selection wraps.
    public record Summary(
            Subject subject,
            List<Chip> chips,
            String headline,
            List<Detail> details,
            Rect2 bounds,
            List<VectorPath> paths,
            Layer layer,
            PlacedModel model,
            PlacedImage picture) {

        public static final Summary none = new Summary(Subject.none, List.of(), "", List.of(), Rect2.empty,
                List.of(), null, null, null);
    }

    public static final String selectionSection = "Selection";
    public static final String modelSection = "3D model";
    public static final String pictureSection = "Picture";
    public static final String detailSection = "Emboss & Engrave";

    public static final String sizeLabel = "Size";
    public static final String outlineLabel = "Outline";
    public static final String modelLabel = "3D model";
    public static final String depthLabel = "Depth";
    public static final String pictureLabel = "Picture";
    public static final String layerLabelPrefix = "Layer: ";
    public static final String detailLabel = "Emboss & Engrave";

    private ContextChips() {
    }

    /// Summarize `selection` over `project`. A null or empty selection, or one
    /// with no paths, yields `Summary.none`. The layer name is that layer's
    /// name when every selected path sits on one layer, "n layers" otherwise.
    public static Summary of(Project project, Set<UUID> selection) {
        // Null and empty selections return before `project` is read.
        if (selection == null || selection.isEmpty())
            return Summary.none;
        List<VectorPath> paths = project.paths(selection);

        // A selection whose ids match no path, such as a stale one, also reads as nothing
        // selected.
        if (paths.isEmpty())
            return Summary.none;
        Units u = project.job.units;
        // Bounds start empty and grow by union, so they cover every selected path.
        Rect2 bounds = Rect2.empty;
        for (VectorPath p : paths)
            bounds = bounds.union(p.bounds());
        // X/Y read relative to the job's origin offset.
        Vec2 origin = project.job.originOffset();
        Layer layer = layerOf(project, paths);
        int layerCount = layerCount(project, paths);
        // Paths with no layer, or a layer the project no longer has, count toward the project's
        // first layer, the same fallback `layerOf` uses.
        String layerName = layerCount == 1 && layer != null ? layer.name : layerCount + " layers";

        PlacedModel model = project.selectedModel(selection);
        // A picture is recognized only for a single-path selection that wraps no model; a model
        // takes priority over a picture.
        PlacedImage picture = paths.size() == 1 && model == null ? project.image(paths.get(0).id) : null;
        // The hover card's rows.
        List<Detail> details = new ArrayList<>();
        // X and Y are the bounds' lower-left corner minus the origin offset. With minX 30 mm and
        // an origin at x 10 mm, X reads 20 mm.
        details.add(new Detail("X", length(bounds.minX() - origin.x(), u)));
        details.add(new Detail("Y", length(bounds.minY() - origin.y(), u)));
        details.add(new Detail("W", length(bounds.width(), u)));
        details.add(new Detail("H", length(bounds.height(), u)));
        // One unit suffix follows both numbers, as in "12.5 × 8 mm".
        String size = shortLength(bounds.width(), u) + " × " + shortLength(bounds.height(), u)
                + " " + u.abbreviation();

        List<Chip> chips = new ArrayList<>();
        // The layer swatch, shared by model and vector selections.
        Chip swatch = new Chip(Kind.swatch, "", "", "Layer: " + layerName, selectionSection,
                layerLabelPrefix + layerName);
        if (model != null) {
            details.add(new Detail(depthLabel, length(model.depth, u)));
            // Only emboss details that shape the surface count, and the card shows the tallest of
            // them. Null means there are none, and then the row is skipped.
            Double emboss = null;
            for (SurfaceDetail d : model.details)
                if (d.carve == Carve.emboss && d.shapesSurface())
                    emboss = emboss == null ? d.height : Math.max(emboss, d.height);
            if (emboss != null)
                details.add(new Detail("Emboss", "+" + length(emboss, u)));
            // Only the first detail with a laser is listed, even when several have one.
            for (SurfaceDetail d : model.details)
                if (d.laser != Laser.none) {
                    details.add(new Detail("Laser", d.laser == Laser.line ? "Line" : "Fill"));
                    break;
                }
            details.add(new Detail("Layer", layerName));
            chips.add(new Chip(Kind.thumbnail, "", "", shortName(model.name) + "\n" + size,
                    modelSection, modelLabel));
            chips.add(
                    new Chip(Kind.depth, shortLength(model.depth, u), u.abbreviation(), depthLabel + " "
                            + length(model.depth, u), modelSection, depthLabel));
            chips.add(swatch);
            // The detail chip shows the first detail that carves, else the
            // first detail.
            if (!model.details.isEmpty()) {
                // Falls back to the first detail, so the chip's line1 can read "none" when no
                // detail carves.
                SurfaceDetail first = model.details.get(0);
                for (SurfaceDetail d : model.details)
                    if (d.carve != Carve.none) {
                        first = d;
                        break;
                    }
                chips.add(new Chip(Kind.detail, first.carve.name(), "", detailLabel, detailSection, detailLabel));
            }
            // Models list the depth and detail rows before the Layer row. The chip list is
            // unmodifiable, but the detail list is passed through as it is.
            return new Summary(Subject.model, Collections.unmodifiableList(chips), shortName(model.name),
                    details, bounds, paths, layer, model, null);
        }
        if (picture != null) {
            // The name leads, then the size.
            chips.add(new Chip(Kind.thumbnail, "", "", shortName(picture.name) + "\n" + size, pictureSection, pictureLabel));
            // For pictures, line1 is the width and line2 the height, with no unit; the unit
            // appears only in the tooltip.
            chips.add(new Chip(Kind.size, shortLength(bounds.width(), u), shortLength(bounds.height(), u),
                    size, pictureSection, sizeLabel));
            return new Summary(Subject.picture, Collections.unmodifiableList(chips), shortName(picture.name),
                    details, bounds, paths, layer, null, picture);
        }
        // Vectors: swatch, size, outline.
        details.add(new Detail("Layer", layerName));
        chips.add(swatch);
        chips.add(
                new Chip(Kind.size, shortLength(bounds.width(), u), shortLength(bounds.height(), u), size,
                        selectionSection, sizeLabel));
        chips.add(
                new Chip(Kind.outline, "", "", paths.size() == 1 ? outlineLabel
                        : paths.size() + " vectors", selectionSection, outlineLabel));
        // The vector branch gets its detail from the project's detail candidate, not from a
        // model's detail list.
        DetailCandidate c = project.detailCandidate(selection);
        if (c != null && c.detail() != null
                && (c.detail().carve != Carve.none || c.detail().laser != Laser.none)) {
            // Emboss & Engrave chip when the selection carries a carve or laser detail.
            SurfaceDetail d = c.detail();
            if (d.carve != Carve.none) {
                // For an engrave the height is shown with no sign, while the model branch prefixes
                // an emboss with "+".
                details.add(new Detail(d.carve == Carve.emboss ? "Emboss" : "Engrave", length(d.height, u)));
                details.add(
                        new Detail("Wall", d.wall == Wall.sloped ? "Sloped " + Math.round(d.wallAngle) + "°"
                                : "Straight"));
            }
            if (d.laser != Laser.none)
                details.add(new Detail("Laser", d.laser == Laser.line ? "Line" : "Fill"));
            // `ContextStrip` picks the arrow icon from line1, the carve enum name, so "engrave"
            // points down.
            chips.add(new Chip(Kind.detail, d.carve.name(), "", detailLabel, detailSection, detailLabel));
        }
        String headline = paths.size() == 1 ? "1 vector" : paths.size() + " vectors";
        return new Summary(Subject.vectors, Collections.unmodifiableList(chips), headline, details, bounds, paths,
                layer, null, null);
    }

    /// The layer of the selection's first path, falling back to the project's
    /// first layer; null for no paths.
    static Layer layerOf(Project project, List<VectorPath> paths) {
        if (paths.isEmpty())
            return null;
        VectorPath p = paths.get(0);
        // A path whose layer id is missing or unknown falls back to the project's first layer.
        Layer l = p.layerID != null ? project.layer(p.layerID) : null;
        return l != null ? l : project.layer(project.firstLayerID());
    }

    private static int layerCount(Project project, List<VectorPath> paths) {
        Set<UUID> ids = new HashSet<>();
        for (VectorPath p : paths) {
            Layer l = p.layerID != null ? project.layer(p.layerID) : null;
            // The fallback here matches `layerOf`, so one unplaced path and one on the first layer
            // count as a single layer.
            ids.add(l != null ? l.id : project.firstLayerID());
        }
        return ids.size();
    }

    /// A length for display: number plus unit abbreviation, full precision.
    public static String length(double mm, Units u) {
        return u.format(mm) + " " + u.abbreviation();
    }

    /// A chip's length: rounded to one decimal place in the user's unit (two
    /// for inches) and stripped of trailing zeros.
    public static String shortLength(double mm, Units u) {
        // Inches get two decimals because one decimal of an inch is coarse, at about 2.5 mm.
        String s = CFormat.fixed(u.fromMM(mm), u == Units.inches ? 2 : 1);
        // Trailing zeros are trimmed only when a decimal point exists, so a whole number like "10"
        // keeps its zero. For example, "12.50" becomes "12.5" and "3.0" becomes "3".
        if (s.indexOf('.') >= 0) {
            int end = s.length();
            while (end > 0 && s.charAt(end - 1) == '0')
                end--;
            if (end > 0 && s.charAt(end - 1) == '.')
                end--;
            s = s.substring(0, end);
        }
        // Rounding a tiny negative value gives "-0", which is shown as "0".
        return s.equals("-0") || s.isEmpty() ? "0" : s;
    }

    /// A name for the card: stripped of a short file extension and capped at
    /// 24 characters with an ellipsis.
    public static String shortName(String name) {
        String s = name == null ? "" : name.strip();
        int dot = s.lastIndexOf('.');
        // The extension is dropped only when the dot is not the first character and the suffix is
        // at most 5 characters long. "report.final.pdf" becomes "report.final", while ".hidden" is
        // kept whole.
        if (dot > 0 && s.length() - dot <= 6)
            s = s.substring(0, dot); // ".png"/".jpeg": format is metadata
        // Names over 24 characters keep 23 characters plus the ellipsis. Strip removes a space
        // left before the cut, so the result can be shorter than 24.
        return s.length() > 24 ? s.substring(0, 23).strip() + "…" : s;
    }
}
