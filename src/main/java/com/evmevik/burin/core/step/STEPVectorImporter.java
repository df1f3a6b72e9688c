package com.evmevik.burin.core.step;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.extensions.ImportedVectors;
import com.evmevik.burin.core.extensions.VectorImporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/** The importer extension itself: STEP in, vector paths, a suggested job and toolpaths out. */
public final class STEPVectorImporter implements VectorImporter {
    public STEPOutlines.View view;
    public boolean suggestToolpaths;

    public STEPVectorImporter(STEPOutlines.View view, boolean suggestToolpaths) {
    this.view = view;
    this.suggestToolpaths = suggestToolpaths;
}

public STEPVectorImporter() {
    this(STEPOutlines.View.top, true);
}

@Override
public String id() {
    return "step";
}

@Override
public String name() {
    return "STEP";
}

@Override
public List<String> fileExtensions() {
    return List.of("step", "stp");
}

@Override
public ImportedVectors importVectors(byte[] data, String filename) {
    var file = STEPFile.parse(data);
    var result = STEPOutlines.extract(file, view);
    return vectors(result, suggestToolpaths);
}

/** Maps an already-extracted outline to imported vectors. */
public static ImportedVectors vectors(STEPOutlines.Result result, boolean suggestToolpaths) {
    // The shift moves the bounds' minimum corner to the drawing origin, so every placed path
    // starts at (0, 0).
    var shift = Transform2D.translation(-result.bounds.minX(), -result.bounds.minY());

    var layers = new ArrayList<Layer>();
    var layerByDepth = new HashMap<Long, UUID>(); // depth key -> layer

    var paths = new ArrayList<VectorPath>();
    var placed = new ArrayList<STEPToolpaths.PlacedFace>();
    for (var face : result.faces) {
        // This is the same 0.1 micron keying as STEPToolpaths.depthKey, so layers line up with
        // pocket levels.
        long key = (long) CFormat.rounded(face.depth() * 10000.0);
        if (!layerByDepth.containsKey(key)) {
            var layer = new Layer(levelName(face.depth(), result.units),
                    Layer.palette.get(layers.size() % Layer.palette.size()));
            layers.add(layer);
            layerByDepth.put(key, layer.id);
        }
        // A face's outer loop and its holes share a group id so they move together.
        var groupID = UUID.randomUUID();
        var outer = new VectorPath(face.outer().transformed(shift), true, groupID);
        outer.layerID = layerByDepth.get(key);
        var holes = new ArrayList<VectorPath>();
        for (var h : face.holes()) {
            var p = new VectorPath(h.transformed(shift), true, groupID);
            p.layerID = layerByDepth.get(key);
            holes.add(p);
        }
        paths.add(outer);
        paths.addAll(holes);
        placed.add(new STEPToolpaths.PlacedFace(face, outer, holes));
    }

    // THE SILHOUETTE: its loops back the exterior profile. A loop that matches a top face reuses
    // that face's path; the others go on their own "Outline" layer.
    var outline = new ArrayList<VectorPath>();
    UUID outlineLayer = null;
    for (var loop : result.outline) {
        var curve = loop.transformed(shift);
        STEPToolpaths.PlacedFace same = null;
        // Only datum faces can match the silhouette. Reusing that face's path avoids a duplicate
        // loop at the same place.
        for (var f : placed) if (f.face().depth() < 1e-6 && sameLoop(f.outer().curve(), curve)) {
            same = f;
            break;
        }
        if (same != null) {
            outline.add(same.outer());
            continue;
        }
        if (outlineLayer == null) {
            var layer = new Layer("Outline", Layer.palette.get(layers.size() % Layer.palette.size()));
            layers.add(layer);
            outlineLayer = layer.id;
        }
        var p = new VectorPath(curve, true);
        p.layerID = outlineLayer;
        paths.add(p);
        outline.add(p);
    }

    var warnings = new ArrayList<>(result.warnings);
    var job = new ImportedVectors.SuggestedJob(result.units,
        Math.max(result.sizeMM.x(), 1), Math.max(result.sizeMM.y(), 1),
        Math.max(result.sizeMM.z(), 0.1));

    List<ToolpathSpec> toolpaths = new ArrayList<>();
    if (suggestToolpaths && (!placed.isEmpty() || !outline.isEmpty())) {
        // The thickness passed here is the part's z size, so holes and the profile are cut that
        // deep.
        var suggestion = STEPToolpaths.suggest(placed, result.sizeMM.z(), result.units, outline);
        toolpaths = suggestion.toolpaths();
        warnings.addAll(suggestion.notes());
    }

    // One level is not a stack: drop the single layer and leave the paths unassigned.
    if (layers.size() == 1) {
        layers = new ArrayList<>();
        for (var p : paths) p.layerID = null;
    }

    return new ImportedVectors(paths, warnings,
        paths.isEmpty() ? null : job, toolpaths, List.of(), null, List.of(), layers);
}

/**
 * Whether two loops trace the same outline: same bounds, the area agrees, and every point of
 * each lies on the other's edges.
 */
    public static boolean sameLoop(PathCurve a, PathCurve b) {
    if (a == null) return false;
    Rect2 ba = a.bounds(), bb = b.bounds();
    double e = 1e-3;
    if (Math.abs(ba.minX() - bb.minX()) >= e || Math.abs(ba.minY() - bb.minY()) >= e
        || Math.abs(ba.maxX() - bb.maxX()) >= e || Math.abs(ba.maxY() - bb.maxY()) >= e)
        return false;
    // The flattening tolerance matches the bounds tolerance, so curved loops compare at the same
    // resolution.
    var pa = a.flattened(true, 1e-3);
    var pb = b.flattened(true, 1e-3);
    double area = Math.abs(Geometry.signedArea(pa));
    // Area is compared with a relative tolerance of 1 in 10,000, with a floor of 1e-6 for tiny
    // loops.
    if (Math.abs(area - Math.abs(Geometry.signedArea(pb))) > Math.max(1e-6, area * 1e-4))
        return false;
    // Points are matched against edges rather than vertices, both ways.
    for (var q : pb) if (!on(q, pa)) return false;
    for (var q : pa) if (!on(q, pb)) return false;
    return true;
}

private static boolean on(Vec2 q, List<Vec2> poly) {
    for (int i = 0; i < poly.size(); i++)
        if (STEPToolpaths.distanceToSegment(q, poly.get(i), poly.get((i + 1) % poly.size()))
            < 0.01) return true;
    return false;
}

/** A layer name for a face level: "Top" at the datum, otherwise its depth. */
    public static String levelName(double depth, Units units) {
    return depth < 1e-6 ? "Top" : "Depth " + STEPToolpaths.length(depth, units);
}
}
