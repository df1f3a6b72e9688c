/*
 * Records where new text goes on the app model and highlights the path under the pointer while
 * hovering. Pointer moves keep the id of the hit path in hoverCurve, which drawOverlay reads to
 * stroke that path and deactivate clears. A click on a path stores a placement tied to that path,
 * and a click on empty space stores a placement at the snapped point.
 */
package com.evmevik.burin.desktop.tools;

import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.TextPlacement;
import com.evmevik.burin.kit.CanvasContext;
import com.evmevik.burin.kit.DesignTool;
import com.evmevik.burin.kit.Palette;
import com.evmevik.burin.kit.ToolEvent;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javafx.scene.canvas.GraphicsContext;

/**
 * Places text at the clicked baseline, or, when the click hits a line/circle, text that
 * runs along that path. The path under the pointer is highlighted while hovering.
 */
public final class TextTool implements DesignTool {

    public static final String toolID = "text";

    /**
     * Id of the hovered path, or null when the pointer is over no path.
     */
    private UUID hoverCurve;

    @Override public String id() { return toolID; }

    @Override public String label() { return "Text"; }

    @Override public String symbol() { return "textformat"; }

    @Override
    public String hint() {
        return "Click where the text's baseline should start, or click a line or circle to run"
                + " the text along it.";
    }

    @Override
    public void deactivate(CanvasContext canvas) {
        hoverCurve = null;
    }

    @Override
    public void mouseMoved(ToolEvent e, CanvasContext canvas) {
        UUID hit = canvas.hitTest(e.world());
        // Objects.equals accepts null on either side, so leaving a path clears the highlight once
        // and repeated moves over the same target request no redraw.
        if (!Objects.equals(hit, hoverCurve)) {
            hoverCurve = hit;
            canvas.requestRedraw();
        }
    }

    @Override
    public void mouseDown(ToolEvent e, CanvasContext canvas) {
        // Only an AppModel host can hold a placement; clicks under any other host are ignored.
        if (!(canvas.host() instanceof AppModel model)) {
            return;
        }
        UUID hit = canvas.hitTest(e.world());
        // A hit path takes the raw world point, while empty space takes the snapped point.
        model.textPlacement = hit != null
                ? new TextPlacement(e.world(), hit)
                : new TextPlacement(e.snapped());
        model.changed();
    }

    @Override
    public void drawOverlay(GraphicsContext g, CanvasContext canvas) {
        if (hoverCurve == null) {
            return;
        }
        VectorPath target = null;
        // The path is looked up by id each draw, so if it no longer exists nothing is drawn.
        for (VectorPath p : canvas.host().project().paths) {
            if (p.id.equals(hoverCurve)) {
                target = p;
                break;
            }
        }
        if (target == null) {
            return;
        }
        // save and restore keep this stroke colour and width from carrying into later canvas
        // drawing.
        g.save();
        g.setStroke(Palette.alpha(Palette.controlAccentColor, 0.9));
        g.setLineWidth(3);
        g.beginPath();
        canvas.addPolyline(target.points(), target.closed(), g);
        g.stroke();
        g.restore();
    }
}
