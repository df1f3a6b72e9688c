package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.kit.CanvasContext;
import com.evmevik.burin.kit.DesignTool;
import com.evmevik.burin.kit.Palette;
import com.evmevik.burin.kit.ToolEvent;
import com.evmevik.burin.kit.ToolKey;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;

/**
 * Click points and the line curves smoothly through them; click the first point again to close
 * the shape, or double-click or press Return to leave it open. The curve is built by
 * {@link Smoothing}.
 */
public final class CurveTool implements DesignTool {
	public static final String toolID = "com.burin.vector.curve";

	private List<Vec2> points = new ArrayList<>();

	@Override public String id() { return toolID; }
	@Override public String label() { return "Curve"; }
	@Override public String symbol() { return "point.bottomleft.forward.to.point.topright.scurvepath"; }
	@Override
	public String hint() {
		return "Click points; the line curves smoothly through them. Click the first point to close "
				+ "the shape; double-click or Return to finish. Delete removes the last point.";
	}

	@Override public void deactivate(CanvasContext canvas) { points = new ArrayList<>(); }

	/** Distance in view pixels within which a click counts as hitting the first point. */
	private static final double nearRadius = 8;

	/** Closing is offered only once there are at least three points. */
	private boolean nearFirst(Vec2 p, CanvasContext canvas) {
		// The distance is converted to view pixels, so the 8px hit area is the same at any zoom.
		return points.size() >= 3 && p.distance(points.get(0)) * canvas.scale() < nearRadius;
	}

	@Override
	public void mouseDown(ToolEvent e, CanvasContext canvas) {
		// A double-click finishes before anything else. Its click was already added as a point by
		// the first mouseDown of the pair.
		if (e.clickCount() >= 2) {
			finish(false, canvas);
			return;
		}
		if (nearFirst(e.snapped(), canvas)) {
			finish(true, canvas);
			return;
		}
		points.add(e.snapped());
		canvas.requestRedraw();
	}

	@Override
	public boolean keyDown(ToolKey key, CanvasContext canvas) {
		// Keys are consumed only while a curve is in progress, so Delete falls through to the
		// canvas when there are no points.
		if (points.isEmpty() || key.special() == null) return false;
		switch (key.special()) {
		case enter:
			finish(false, canvas);
			break;
		case escape:
			points = new ArrayList<>();
			break;
		case delete:
		case forwardDelete:
			points.remove(points.size() - 1);
			break;
		default:
			return false;
		}
		canvas.requestRedraw();
		return true;
	}

	private void finish(boolean closed, CanvasContext canvas) {
		// The points are cleared before building, so a too-short curve is simply discarded.
		var pts = points;
		points = new ArrayList<>();
		canvas.requestRedraw();
		// A closed shape needs 3 points and an open curve needs 2.
		if (pts.size() < (closed ? 3 : 2)) return;

		PathCurve curve = Smoothing.bezier(pts, closed);
		canvas.host().addPaths(
				List.of(new VectorPath(List.of(), closed).withOutline(curve, closed).cleaned()),
				true);
	}

	@Override
	public void drawOverlay(GraphicsContext ctx, CanvasContext canvas) {
		if (points.isEmpty()) return;
		var pts = new ArrayList<>(points);
		Vec2 hover = canvas.hoverWorld();
		// While hovering over the first point, the preview shows the closed shape and leaves out
		// the hover point.
		boolean closing = (hover != null) && nearFirst(hover, canvas);
		if (hover != null && !closing) pts.add(hover);

		// The preview is the smoothed curve, including the hover point.
		ctx.setStroke(Palette.systemBlue);
		ctx.setLineWidth(1.5);
		ctx.beginPath();
		canvas.addPolyline(Smoothing.curve(pts, closing, .01), closing, ctx);
		ctx.stroke();

		// Anchors, drawn separately from the curve.
		ctx.setFill(Palette.white);
		for (int i = 0; i < points.size(); i++) {
			Point2D v = canvas.toView(points.get(i));
			ctx.fillOval(v.getX() - 3.5, v.getY() - 3.5, 7, 7);
			ctx.setLineWidth((i == 0 && closing) ? 2.5 : 1);
			ctx.strokeOval(v.getX() - 3.5, v.getY() - 3.5, 7, 7);
		}
	}
}
