/*
 * Builds a regular polygon with its centre at the drag start a and its first vertex exactly at the
 * cursor b, using the side count set in the options spinner.
 */
package com.evmevik.burin.kit;

import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;

/**
 * Draw a regular n-gon: centre at the drag start, radius to the cursor, one
 * vertex directly under the cursor.
 */
public final class PolygonTool implements ShapeDrawingTool {

    private ShapeDrag shapeDrag;
    /**
     * The spinner limits this to 3–64, but the field is public, so shape clamps any value below 3
     * up to 3.
     */
    public int sides = 6;

    @Override public ShapeDrag shapeDrag() { return shapeDrag; }
    @Override public void setShapeDrag(ShapeDrag d) { shapeDrag = d; }

    @Override public String id() { return "polygon"; }
    @Override public String label() { return "Polygon"; }
    @Override public String symbol() { return "hexagon"; }
    @Override public String hint() { return "Drag from the center outward."; }

    @Override
    public Node optionsView() {
        Spinner<Integer> s = new Spinner<>(3, 64, sides);
        s.setPrefWidth(80);
        // The new count only affects shapes built after the change.
        s.valueProperty().addListener((o, a, b) -> sides = b);
        Label l = new Label("Sides");
        l.getStyleClass().add("form-label");
        HBox h = new HBox(6, l, s);
        h.setAlignment(Pos.CENTER_LEFT);
        return h;
    }

    @Override
    public Shape shape(Vec2 a, Vec2 b) {
        double rad = a.distance(b);
        // The negated test also rejects a NaN distance. A drag shorter than 1e-6 produces no
        // shape.
        if (!(rad > 1e-6)) { return null; }
        int n = Math.max(3, sides);
        // Starting the angle sweep at b's direction puts vertex 0 under the cursor. For example,
        // a=(0,0), b=(10,0) and 4 sides give start 0 and vertices (10,0), (0,10), (-10,0),
        // (0,-10).
        double start = DetMath.atan2(b.y() - a.y(), b.x() - a.x());
        List<Vec2> pts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            double t = start + Math.PI * 2 * i / n;
            pts.add(new Vec2(a.x() + rad * DetMath.cos(t),
                    a.y() + rad * DetMath.sin(t)));
        }
        return new Shape(pts, true);
    }

    @Override
    public String dimensionLabel(Vec2 a, Vec2 b, Units units) {
        return radiusLabel(a, b, units);
    }
}
