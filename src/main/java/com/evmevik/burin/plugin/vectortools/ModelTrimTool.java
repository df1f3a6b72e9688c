/*
 * A canvas tool that collects a freehand loop in world coordinates while the mouse is dragged,
 * draws it as a filled, dashed red outline, and on release asks a copy of the project to trim its
 * 3D models with that loop. mouseDown starts a new stroke, mouseDragged extends it, and mouseUp
 * runs the trim inside a live edit, then clears the stroke on every exit path. A status note is
 * shared with the options panel, which registers itself as optionsListener so each note change
 * refreshes its label.
 */
package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.kit.CanvasContext;
import com.evmevik.burin.kit.DesignHost;
import com.evmevik.burin.kit.DesignTool;
import com.evmevik.burin.kit.ToolEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public final class ModelTrimTool implements DesignTool {

    public static final String toolID = "com.burin.vector.trim-model";

    /**
     * World-space points of the current loop; it is replaced rather than cleared, and an empty
     * list means no gesture is in progress.
     */
    private List<Vec2> stroke = new ArrayList<>();
    private String note;
    /**
     * Set by the Options constructor, so only the most recently built panel is told of note
     * changes.
     */
    private Runnable optionsListener;

    @Override
    public String id() {
        return "com.burin.vector.trim-model";
    }

    @Override
    public String label() {
        return "Trim";
    }

    @Override
    public String symbol() {
        return "scissors";
    }

    @Override
    public String hint() {
        return "Drag around a bump on a 3D model's edge: the part of the model inside your loop is cut away. Undo puts it back.";
    }

    @Override
    public Node optionsView() {
        return new Options(this).root;
    }

    String note() {
        return note;
    }

    private void setNote(String n) {
        note = n;
        if (optionsListener != null) optionsListener.run();
    }

    @Override
    public void deactivate(CanvasContext canvas) {
        // Drops any partial loop and note so the tool starts fresh when it is next activated.
        stroke = new ArrayList<>();
        setNote(null);
    }

    @Override
    public void mouseDown(ToolEvent e, CanvasContext canvas) {
        stroke = new ArrayList<>();
        stroke.add(e.world());
        setNote(null);
    }

    @Override
    public void mouseDragged(ToolEvent e, CanvasContext canvas) {
        // Drags that arrive without a preceding mouseDown are ignored.
        if (stroke.isEmpty()) return;
        // Distance times scale is the gap in screen pixels; points under one pixel from the last
        // are skipped, e.g. at scale 2 a 0.4-unit move is 0.8 px and is dropped.
        if (stroke.get(stroke.size() - 1).distance(e.world()) * canvas.scale() < 1.0) return;
        stroke.add(e.world());
        canvas.requestRedraw();
    }

    @Override
    public void mouseUp(ToolEvent e, CanvasContext canvas) {
        try {
            // Fewer than three points cannot enclose an area, so release does nothing; the finally
            // block still clears the stroke.
            if (stroke.size() < 3) return;
            // Written as a negation so both a zero-area (collinear) loop and a NaN area are
            // rejected.
            if (!(Math.abs(Geometry.signedArea(stroke)) > 0.0)) return;
            DesignHost host = canvas.host();
            Project project = host.project();
            if (project.models.isEmpty()) {
                setNote("There is no 3D model to trim.");
                return;
            }
            // Snapshot taken before beginLiveEdit and handed to endLiveEdit, so undo can restore
            // the untrimmed project.
            Project before = project.copy();
            host.beginLiveEdit("Trim 3D Model");
            Project p = host.project().copy();
            // trimModels works on the copy and returns the ids it changed; the host's project is
            // untouched until setProject.
            List<UUID> changed = p.trimModels(stroke);
            if (changed.isEmpty()) {
                // Nothing was cut, so the live edit is abandoned and no undo step is recorded.
                host.cancelLiveEdit();
                setNote("Nothing of a 3D model was inside that loop.");
                return;
            }
            host.setProject(p);
            // Keep only selected ids that still name a path.
            Set<UUID> ids = new HashSet<>();
            for (VectorPath v : p.paths) ids.add(v.id);
            // LinkedHashSet keeps the surviving ids in the host's selection order.
            Set<UUID> sel = new LinkedHashSet<>();
            for (UUID id : host.selection()) if (ids.contains(id)) sel.add(id);
            host.setSelection(sel);
            host.endLiveEdit(before);
        } finally {
            // Runs after the early returns and after any exception too, so the overlay always
            // disappears on release.
            stroke = new ArrayList<>();
            canvas.requestRedraw();
        }
    }

    @Override
    public void drawOverlay(GraphicsContext ctx, CanvasContext canvas) {
        if (stroke.size() < 2) return;
        // save and restore keep the fill, stroke colour, width and dashes from leaking into later
        // canvas drawing.
        ctx.save();
        ctx.beginPath();
        canvas.addPolyline(stroke, true, ctx);
        ctx.setFill(Color.color(0.85, 0.1, 0.1, 0.15));
        ctx.fill();
        // The path is rebuilt because beginPath resets it; the second copy is stroked over the
        // fill.
        ctx.beginPath();
        canvas.addPolyline(stroke, true, ctx);
        ctx.setStroke(Color.color(0.85, 0.1, 0.1, 0.9));
        ctx.setLineWidth(1.5);
        ctx.setLineDashes(5, 3);
        ctx.setLineDashOffset(0);
        ctx.stroke();
        ctx.restore();
    }

    private static final class Options {

        final VBox root;

        Options(ModelTrimTool tool) {
            Label help = new Label(
                    "Loop round a bump, staying just outside the model's real edge. "
                            + "Pieces the cut leaves floating are removed too. To shave every small bump at once, "
                            + "right-click the model and choose Clean Up Edges.");
            help.setWrapText(true);
            help.setStyle("-fx-font-size: 0.85em; -fx-text-fill: -fx-mid-text-color;");

            Label noteLabel = new Label();
            noteLabel.setWrapText(true);
            noteLabel.setStyle("-fx-font-size: 0.85em; -fx-text-fill: #ff9500;");

            root = new VBox(6, help, noteLabel);
            // When there is no note, the label is hidden and unmanaged, so it takes no space in
            // the VBox.
            Runnable update = () -> {
                String n = tool.note();
                noteLabel.setText(n == null ? "" : n);
                noteLabel.setVisible(n != null);
                noteLabel.setManaged(n != null);
            };
            update.run();
            // Writable because Options is nested in the tool and may set its private field.
            tool.optionsListener = update;
        }
    }
}
