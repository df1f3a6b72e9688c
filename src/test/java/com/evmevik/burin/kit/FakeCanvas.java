/*
 * Provides one headless object that serves as both CanvasContext and DesignHost, so tool tests can
 * drive presses, drags and keys and then inspect the project, selection and undo list. The static
 * at and key helpers build events whose view point equals their world point, while toView and
 * toWorld apply the public scale field. The editing calls addPaths (when given paths),
 * deleteSelection, transformSelection and beginLiveEdit each push a project copy onto undo before
 * changing anything. cancelLiveEdit removes the newest copy, and openEdits counts live edits that
 * have been begun but not yet ended or cancelled.
 */
package com.evmevik.burin.kit;

import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;

/**
 * Test stand-in for the desktop's canvas and app model: holds a project and a selection, keeps
 * live edits on an undo list the way the app does, and maps world to view at a fixed scale.
 * Tools get it as both their {@link CanvasContext} and their {@link DesignHost}.
 */
public final class FakeCanvas implements CanvasContext, DesignHost {
    /**
     * Public and mutable so tests can read or replace it directly; setProject writes this same
     * field.
     */
    public Project project;
    /**
     * A LinkedHashSet keeps ids in the order they were added.
     */
    public Set<UUID> selection = new LinkedHashSet<>();
    /**
     * Project copies taken before each edit, oldest first, for tests to count or inspect.
     */
    public final List<Project> undo = new ArrayList<>();
    /**
     * Rises on beginLiveEdit and falls on cancel or end, so it returns to zero after balanced
     * calls.
     */
    public int openEdits;
    public double scale = 1;
    public boolean snapToGrid;
    public String activeTool = "select";

    public FakeCanvas(Project project) { this.project = project; }

    /** A press, drag or release at a world point. */
    public static ToolEvent at(double x, double y) { return at(x, y, KeyModifiers.none, 1); }

    /**
     * World and view positions are given the same coordinates, so scale does not affect events;
     * only toView and toWorld apply it.
     */
    public static ToolEvent at(double x, double y, KeyModifiers m, int clicks) {
        Vec2 w = new Vec2(x, y);
        return new ToolEvent(w, w, new Point2D(x, y), m, clicks);
    }

    /**
     * A special key with empty text and no modifiers.
     */
    public static ToolKey key(ToolKey.Special s) { return new ToolKey(s, "", KeyModifiers.none); }

    /**
     * Linear search by id; returns null when no path matches.
     */
    public VectorPath path(UUID id) {
        for (VectorPath p : project.paths) if (p.id.equals(id)) return p;
        return null;
    }

    // CanvasContext
    @Override public DesignHost host() { return this; }
    @Override public double scale() { return scale; }
    @Override public Vec2 hoverWorld() { return null; }
    @Override public Point2D toView(Vec2 p) { return new Point2D(p.x() * scale, p.y() * scale); }
    @Override public Vec2 toWorld(Point2D v) { return new Vec2(v.getX() / scale, v.getY() / scale); }
    /**
     * Rounds each coordinate to the nearest multiple of gridStep (1), so (2.4, 3.6) becomes (2,
     * 4), but only while snapToGrid is set.
     */
    @Override public Vec2 snap(Vec2 w) {
        double g = gridStep();
        return snapToGrid ? new Vec2(Math.round(w.x() / g) * g, Math.round(w.y() / g) * g) : w;
    }
    @Override public double gridStep() { return 1; }
    @Override public UUID hitTest(Vec2 world) {
        // Scans from the last path down, so the most recently added path wins an overlap; bounds
        // grow by 4 view units turned into world units, giving a margin of 2 at scale 2.
        for (int i = project.paths.size() - 1; i >= 0; i--)
            if (project.paths.get(i).bounds().expanded(4 / scale).contains(world)) return project.paths.get(i).id;
        return null;
    }
    @Override public void requestRedraw() {}
    @Override public void addPolyline(List<Vec2> pointsWorld, boolean closed, GraphicsContext overlay) {}
    @Override public void drawLabel(String text, Point2D viewPoint) {}

    // DesignHost
    @Override public Project project() { return project; }
    @Override public void setProject(Project p) { project = p; }
    @Override public Set<UUID> selection() { return selection; }
    /**
     * Copies the ids so that later changes to the caller's set do not reach the selection.
     */
    @Override public void setSelection(Set<UUID> ids) { selection = new LinkedHashSet<>(ids); }
    @Override public boolean snapToGrid() { return snapToGrid; }
    @Override public Units units() { return Units.millimeters; }
    @Override public Rect2 selectionBounds() {
        // Starts from Rect2.empty and unions the bounds of each selected path.
        Rect2 b = Rect2.empty;
        for (VectorPath p : project.paths) if (selection.contains(p.id)) b = b.union(p.bounds());
        return b;
    }
    @Override public String activeToolID() { return activeTool; }
    @Override public void setActiveToolID(String id) { activeTool = id; }
    /**
     * Works in two passes: first it collects the group ids of the given paths, then it adds every
     * path sharing one of those groups; ungrouped ids pass through unchanged.
     */
    @Override public Set<UUID> expandGroups(Set<UUID> ids) {
        Set<UUID> out = new LinkedHashSet<>(ids);
        Set<UUID> groups = new LinkedHashSet<>();
        for (VectorPath p : project.paths) if (ids.contains(p.id) && p.groupID != null) groups.add(p.groupID);
        for (VectorPath p : project.paths) if (p.groupID != null && groups.contains(p.groupID)) out.add(p.id);
        return out;
    }
    @Override public void addPaths(List<VectorPath> paths, boolean selectAdded) {
        // An empty add returns before pushing undo, so it records no edit.
        if (paths.isEmpty()) return;
        undo.add(project.copy());
        // Adds copies of the given paths; when selectAdded is set, the selection is replaced by
        // the ids of the paths passed in.
        for (VectorPath p : paths) project.paths.add(p.copy());
        if (selectAdded) {
            selection = new LinkedHashSet<>();
            for (VectorPath p : paths) selection.add(p.id);
        }
    }
    @Override public void deleteSelection() {
        undo.add(project.copy());
        project.paths.removeIf(p -> selection.contains(p.id));
        selection = new LinkedHashSet<>();
    }
    @Override public void transformSelection(Transform2D t) {
        undo.add(project.copy());
        project.transformVectors(selection, t);
    }
    @Override public void beginLiveEdit() { undo.add(project.copy()); openEdits++; }
    /**
     * Removes the newest snapshot, if there is one, and closes the edit.
     */
    @Override public void cancelLiveEdit() { if (!undo.isEmpty()) undo.remove(undo.size() - 1); openEdits--; }
    /**
     * Closes the edit and keeps its snapshot on undo; the regenerated project is not stored.
     */
    @Override public void endLiveEdit(Project regenerated) { openEdits--; }
}
