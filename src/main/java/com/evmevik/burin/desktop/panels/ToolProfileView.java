package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.simulation.BitShape;

import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineJoin;

/**
 * The bit seen from the side: its outline from {@link BitShape#outline}, mirrored about the axis,
 * tip down, scaled to fit the region and drawn in the bit ink of the cut section.
 */
public final class ToolProfileView extends Region {

    /** Room around the drawing. */
    private static final double pad = 4;

    private final Canvas canvas = new Canvas();
    private Tool tool;

    public ToolProfileView(Tool tool) {
        getChildren().add(canvas);
        setMinSize(40, 40);
        setPrefSize(120, 72);
        getStyleClass().add("tool-profile-view");
        setTool(tool);
    }

    /** Swaps the drawn bit and redraws. */
    public void setTool(Tool tool) {
        this.tool = tool;
        setAccessibleText(tool != null ? "Side view of " + tool.name : "Bit side view");
        draw();
    }

    @Override
    protected void layoutChildren() {
        // The canvas tracks the region's size, and each layout pass redraws it.
        canvas.setWidth(getWidth());
        canvas.setHeight(getHeight());
        draw();
    }

    private void draw() {
        GraphicsContext g = canvas.getGraphicsContext2D();
        double w = canvas.getWidth(), h = canvas.getHeight();
        g.clearRect(0, 0, w, h);
        // Clears first, so with no tool or no room inside the padding the region is left blank
        // instead of showing a stale bit.
        if (tool == null || w <= 2 * pad || h <= 2 * pad) return;
        // A shaft length of zero keeps only a short stub of shank above the cutting part.
        List<Vec2> outline = BitShape.outline(tool, 0, 24);
        double radius = 0, top = 0;
        for (Vec2 p : outline) {
            radius = Math.max(radius, p.x());
            top = Math.max(top, p.y());
        }
        // A zero radius or height would divide by zero in the scale below, so such an outline
        // draws nothing.
        if (radius <= 0 || top <= 0) return;
        // One scale for both axes, so the bit keeps its proportions.
        double k = Math.min((w - 2 * pad) / (2 * radius), (h - 2 * pad) / top);
        double cx = w / 2;
        // Puts the tip top * k / 2 below the middle, so the bit is centred vertically. For
        // example, w = 120, h = 72, radius 3 and top 16 give k = min(112 / 6, 64 / 16) = 4, the
        // tip at y = 68 and the top at y = 4, right on the padding.
        double tipY = h / 2 + top * k / 2;
        int n = outline.size();
        double[] xs = new double[2 * n];
        double[] ys = new double[2 * n];
        // Up the right side from the tip, then back down the mirrored left side.
        for (int i = 0; i < n; i++) {
            Vec2 p = outline.get(i);
            xs[i] = cx + p.x() * k;
            // Canvas y grows downward, so height is subtracted to keep the tip at the bottom.
            ys[i] = tipY - p.y() * k;
            // Walking the outline backwards for the mirrored half keeps the polygon closed without
            // crossing itself.
            Vec2 q = outline.get(n - 1 - i);
            xs[n + i] = cx - q.x() * k;
            ys[n + i] = tipY - q.y() * k;
        }
        Color ink = CutSectionView.ink(FormCategory.bit, FormCategory.darkTheme());
        // The same ink as the outline at 16% opacity, so the stroke stays the stronger edge.
        g.setFill(ink.deriveColor(0, 1, 1, 0.16));
        g.fillPolygon(xs, ys, 2 * n);
        g.setStroke(ink);
        g.setLineWidth(1.25);
        g.setLineJoin(StrokeLineJoin.ROUND);
        g.strokePolygon(xs, ys, 2 * n);
    }
}
