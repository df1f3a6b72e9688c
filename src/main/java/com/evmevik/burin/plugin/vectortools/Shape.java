/*
 * Groups selected vector paths into shapes by group id, and turns result loops back into grouped
 * closed paths. split keeps selection order: the first path of each group id opens a shape, later
 * paths with that id join it, and each ungrouped path becomes a shape of its own. asPaths treats
 * positive-area loops as outers and negative-area loops as holes, and pairs each hole with an
 * enclosing outer by probing a point. copies gives transformed duplicates fresh ids and fresh
 * group ids.
 */
package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** One selected shape: all of its paths, sharing a group id (a 1-path standalone). */
final class Shape {
    /**
     * Paths in selection order; split appends to this list after construction.
     */
    final List<VectorPath> paths = new ArrayList<>();
    final UUID groupID;

    Shape(VectorPath first, UUID groupID) {
        paths.add(first);
        this.groupID = groupID;
    }

    /**
     * Only closed paths bound fill regions, so loops() leaves open paths out.
     */
    List<VectorPath> closed() {
        List<VectorPath> out = new ArrayList<>();
        for (VectorPath p : paths) if (p.closed()) out.add(p);
        return out;
    }

    List<List<Vec2>> loops() {
        List<List<Vec2>> out = new ArrayList<>();
        for (VectorPath p : closed()) out.add(p.points());
        return out;
    }

    Rect2 bounds() {
        Rect2 b = Rect2.empty;
        for (VectorPath p : paths) b = b.union(p.bounds());
        return b;
    }

    List<UUID> ids() {
        List<UUID> out = new ArrayList<>();
        for (VectorPath p : paths) out.add(p.id);
        return out;
    }

    static List<Shape> split(List<VectorPath> selection) {
        List<Shape> shapes = new ArrayList<>();
        // Maps a group id to its shape's index in shapes, so grouped paths scattered through the
        // selection still collect into one shape.
        Map<UUID, Integer> index = new HashMap<>();
        for (VectorPath p : selection) {
            // Ungrouped paths neither look up nor record an index, so each becomes a standalone
            // shape.
            Integer i = p.groupID != null ? index.get(p.groupID) : null;
            if (i != null) shapes.get(i).paths.add(p);
            else {
                if (p.groupID != null) index.put(p.groupID, shapes.size());
                shapes.add(new Shape(p, p.groupID));
            }
        }
        return shapes;
    }

    /** Closed paths from result loops: each hole shares a group with the smallest outer loop containing it. */
    static List<VectorPath> asPaths(List<List<Vec2>> loops) {
        List<Integer> outers = new ArrayList<>();
        for (int i = 0; i < loops.size(); i++)
            if (Geometry.signedArea(loops.get(i)) > 0) outers.add(i);
        Map<Integer, UUID> group = new HashMap<>();
        for (int h = 0; h < loops.size(); h++) {
            // Zero-area loops are neither outers nor holes, so they come out ungrouped.
            if (!(Geometry.signedArea(loops.get(h)) < 0)) continue;
            // The probe is the midpoint of the hole's first edge, so every hole reaching this line
            // needs at least two points.
            Vec2 probe = loops.get(h).get(0).plus(loops.get(h).get(1)).div(2.0);
            int best = -1;
            // Of the outers containing the probe, the one with the smallest absolute area wins;
            // with containing outers of areas 100 and 25, the 25 loop is picked as the nearest
            // enclosing ring.
            for (int o : outers)
                if (Geometry.contains(loops.get(o), probe)
                        && (best < 0 || Math.abs(Geometry.signedArea(loops.get(o)))
                            < Math.abs(Geometry.signedArea(loops.get(best)))))
                    best = o;
            if (best >= 0) {
                // An outer gets a group id lazily, only once it gains a hole, so all holes of one
                // outer share that outer's id.
                UUID g = group.computeIfAbsent(best, k -> UUID.randomUUID());
                group.put(h, g);
            }
        }
        List<VectorPath> out = new ArrayList<>();
        for (int i = 0; i < loops.size(); i++) {
            UUID gid = group.get(i); // outers with holes and their holes; null for the rest
            out.add(new VectorPath(loops.get(i), true, gid));
        }
        return out;
    }

    /** Fresh-id copies of [paths] carrying [t]; one shared group for a multi-path result. */
    static List<VectorPath> copies(List<VectorPath> paths, Transform2D t) {
        // Maps each old group id to a new one, so paths grouped together in the input stay
        // together under a fresh id.
        Map<UUID, UUID> groups = new HashMap<>();
        boolean needsGroup = paths.size() > 1;
        // Used only for ungrouped paths when more than one path is copied; a single ungrouped path
        // stays ungrouped.
        UUID shared = UUID.randomUUID();
        List<VectorPath> out = new ArrayList<>();
        for (VectorPath p : paths) {
            VectorPath c = p.transformed(t);
            // Each copy gets a new random id so it does not reuse its source's id.
            c.id = UUID.randomUUID();
            if (p.groupID != null) c.groupID = groups.computeIfAbsent(p.groupID, k -> UUID.randomUUID());
            else if (needsGroup) c.groupID = shared;
            out.add(c);
        }
        return out;
    }
}
