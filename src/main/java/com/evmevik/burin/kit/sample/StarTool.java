package com.evmevik.burin.kit.sample;

import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.kit.ShapeDrawingTool;

/**
 * A star drawn from its center out to its tip: <tt>points</tt> points,
 * alternating between the outer radius (the drag distance) and an
 * inner radius set by <tt>innerRatio</tt>.
 */
public final class StarTool implements ShapeDrawingTool {

    public static final String toolID = "com.burin.sample.star";

    public StarTool() {}

    /** Shared shape-drag state. */
    private com.evmevik.burin.kit.ShapeDrag shapeDrag;
    public com.evmevik.burin.kit.ShapeDrag shapeDrag() { return shapeDrag; }
    public void setShapeDrag(com.evmevik.burin.kit.ShapeDrag d) { shapeDrag = d; }

    /** Number of points, and the inner radius as a fraction of the outer. */
    public int points = 5;
    public double innerRatio = 0.5;

    public String id() { return toolID; }
    public String label() { return "Star"; }
    public String symbol() { return "star"; }
    public String hint() { return "Drag from the center outward. Set the number of points and inner radius below."; }

    public javafx.scene.Node optionsView() {
        javafx.scene.control.Spinner<Integer> count =
                new javafx.scene.control.Spinner<>(3, 32, points);
        count.setPrefWidth(80);
        // These fields are read at each shape() call, so a change applies to the next drag.
        count.valueProperty().addListener((o, old, v) -> points = v);
        javafx.scene.control.Slider ratio = new javafx.scene.control.Slider(0.1, 0.9, innerRatio);
        // The percentage is truncated, so 0.555 shows as "55%".
        javafx.scene.control.Label pct = new javafx.scene.control.Label((int) (innerRatio * 100) + "%");
        ratio.valueProperty().addListener((o, old, v) -> {
            innerRatio = v.doubleValue();
            pct.setText((int) (innerRatio * 100) + "%");
        });
        // This label shadows the points field inside the method; the listener above still writes
        // the field.
        javafx.scene.control.Label points = new javafx.scene.control.Label("Points");
        points.getStyleClass().add("form-label");
        javafx.scene.control.Label inner = new javafx.scene.control.Label("Inner radius");
        inner.getStyleClass().add("form-label");
        javafx.scene.layout.HBox row1 = new javafx.scene.layout.HBox(6, points, count);
        row1.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        javafx.scene.layout.HBox row2 = new javafx.scene.layout.HBox(6, inner, ratio, pct);
        row2.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        return new javafx.scene.layout.VBox(6, row1, row2);
    }

    public Shape shape(Vec2 a, Vec2 b) {
        java.util.List<Vec2> s = star(a, b, points, innerRatio);
        return s == null ? null : new Shape(s, true);
    }

    public String dimensionLabel(Vec2 a, Vec2 b, Units u) { return radiusLabel(a, b, u); }

    /** Vertices of a star centered at <tt>center</tt> with its first point at <tt>tip</tt>,
     *  alternating between outer and inner radii.
     *  Null while the drag is degenerate. */
    public static java.util.List<Vec2> star(Vec2 center, Vec2 tip, int points, double innerRatio) {
        double outer = center.distance(tip);
        // A negated check that also returns null for a NaN distance.
        if (!(outer > 1e-6)) return null;
        // Fewer than 3 points is raised to 3; inner ratio is clamped to 0.05..0.95 below so the
        // star never collapses or inverts.
        int n = Math.max(3, points);
        double inner = outer * Math.min(Math.max(innerRatio, 0.05), 0.95);
        double start = com.evmevik.burin.core.DetMath.atan2(tip.y() - center.y(), tip.x() - center.x());
        java.util.List<Vec2> out = new java.util.ArrayList<>(2 * n);
        // 2n vertices spaced π/n apart, even ones on the outer radius starting at the tip. A
        // 5-point star has 10 vertices 36° apart.
        for (int i = 0; i < 2 * n; i++) {
            double r = (i % 2 == 0) ? outer : inner;
            double t = start + Math.PI * i / n;
            out.add(new Vec2(center.x() + r * com.evmevik.burin.core.DetMath.cos(t), center.y() + r * com.evmevik.burin.core.DetMath.sin(t)));
        }
        return out;
    }
}
