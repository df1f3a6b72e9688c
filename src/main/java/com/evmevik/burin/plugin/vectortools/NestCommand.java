/*
 * Turns the selection into parts, one per group from Shape.split, whose combined point outlines
 * are packed by Nesting.nest inside the material rectangle inset by the margin. The rotation
 * choice is resolved from its stored string, with quarter turns as the fallback. For each
 * placement, every path of that group is transformed by the same transform. The result maps each
 * moved path id to itself and records its transform; parts that didn't fit appear in neither map,
 * and the message reports both counts.
 */
package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.kit.VectorCommand;
import com.evmevik.burin.kit.VectorCommandError;
import com.evmevik.burin.kit.VectorCommandResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Pack the selected parts onto the material.
 *
 * <p>Each group of the selection is one part. Parts move rigidly (turned when
 * allowed, then translated), and each moved path keeps its original id.
 */
public final class NestCommand implements VectorCommand {

    public String id() {
        return "com.burin.vector.nest";
    }

    public String title() {
        return "Nest Parts";
    }

    public String symbol() {
        return "square.grid.3x3.square";
    }

    public String summary() {
        return "Pack the selected parts onto the material, largest first. Each group is one part; "
                + "parts are packed by their bounding boxes.";
    }

    /**
     * Length parameter defaulting to 8 within 0 to 1000; its value is passed to Nesting.nest as
     * the gap between parts.
     */
    static final ParameterDescriptor spacing = ParameterDescriptor.length(
            "spacing", "Space between parts", 8, new ClosedRange(0, 1000),
            "Leave at least the bit diameter plus a little, so the cutter fits between parts.", null);

    static final ParameterDescriptor margin = ParameterDescriptor.length(
            "margin", "Margin from material edge", 10, new ClosedRange(0, 1000), null, null);

    /**
     * Choices are stored as the Rotation rawValue strings, which run parses back with
     * fromRawValue.
     */
    static final ParameterDescriptor rotation = ParameterDescriptor.choice(
            "rotation", "Turn parts",
            List.of(
                    new ParameterDescriptor.Choice(Nesting.Rotation.none.rawValue,
                            "No \u2014 keep as drawn (grain direction)"),
                    new ParameterDescriptor.Choice(Nesting.Rotation.quarter.rawValue, "Quarter turns"),
                    new ParameterDescriptor.Choice(Nesting.Rotation.any.rawValue, "Any angle that fits best")),
            Nesting.Rotation.quarter.rawValue);

    public List<ParameterDescriptor> parameters() {
        return List.of(spacing, margin, rotation);
    }

    public VectorCommandResult run(List<VectorPath> selection, Project project, ParameterValues v) {
        List<Shape> shapes = Shape.split(selection);
        if (shapes.isEmpty()) throw new VectorCommandError("Select the parts to nest.");

        double m = v.doubleValue(margin);
        // Expanding by -m insets the material rectangle by the margin; a margin too large for the
        // material fails the check below, as does a NaN size.
        Rect2 sheet = project.job.materialRect().expanded(-m);
        if (!(sheet.width() > 0 && sheet.height() > 0))
            throw new VectorCommandError("The margin leaves no room on the material.");

        List<Nesting.Part> parts = new ArrayList<>();
        // The part id is the index into shapes, which the placement loop uses to find the group's
        // paths again.
        for (int i = 0; i < shapes.size(); i++) {
            List<Vec2> outline = new ArrayList<>();
            // All points of every path in the group form one outline, so the group is packed by
            // its combined bounding box.
            for (VectorPath p : shapes.get(i).paths) outline.addAll(p.points());
            parts.add(new Nesting.Part(i, outline));
        }

        Nesting.Rotation rot = Nesting.Rotation.fromRawValue(v.string(rotation));
        // A missing or unrecognised choice falls back to quarter turns, the same as the default.
        if (rot == null) rot = Nesting.Rotation.quarter;
        Nesting.Result r = Nesting.nest(parts, sheet, v.doubleValue(spacing), rot);

        List<VectorPath> added = new ArrayList<>();
        Map<UUID, List<UUID>> replacements = new LinkedHashMap<>();
        Map<UUID, Transform2D> transforms = new LinkedHashMap<>();
        for (Nesting.Placement p : r.placed()) {
            for (VectorPath path : shapes.get(p.id()).paths) {
                VectorPath moved = path.transformed(p.transform());
                moved.id = path.id; // the moved path keeps the original id
                added.add(moved);
                // Mapping the id to itself lets the moved path replace the original in place.
                replacements.put(path.id, List.of(path.id));
                transforms.put(path.id, p.transform());
            }
        }
        // Counts parts, not paths; e.g. n = 1 with nothing left over gives "Nested 1 part."
        int n = r.placed().size();
        String message;
        if (r.unplaced().isEmpty()) {
            message = "Nested " + n + " part" + (n == 1 ? "" : "s") + ".";
        } else {
            message = "Nested " + n + " of " + parts.size() + " parts. " + r.unplaced().size()
                    + " didn't fit and were left where they were: use a larger material, a smaller "
                    + "spacing or margin, or allow turning.";
        }
        // No extra entries are passed in the fourth argument; the per-path transforms go last.
        return new VectorCommandResult(replacements, added, message, Map.of(), transforms);
    }
}
