package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.kit.CanvasContext;
import com.evmevik.burin.kit.CanvasDecoration;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Draws every dimension on the project: extension lines, the dimension line, arrowheads, and
 * the measured value.
 *
 * It draws from {@link DimensionSet} only, not from the project's path set, so dimensions are a
 * canvas overlay rather than vectors.
 *
 * The value is measured at draw time rather than read from stored text.
 */
public final class DimensionDecoration implements CanvasDecoration {
	static final Color systemTeal = Color.rgb(48, 176, 199);

	@Override public String id() { return "com.burin.vector.dimensions"; }

	@Override
	public void draw(GraphicsContext ctx, CanvasContext canvas) {
		Project project = canvas.host().project();
		var items = DimensionSet.load(project).items;
		if (items.isEmpty()) return;

		ctx.setStroke(systemTeal);
		ctx.setFill(systemTeal);
		ctx.setLineWidth(1);

		for (var d : items) {
			var l = d.layout(project);

			// Extension lines: starting a little off the anchored point and running a little
			// past the dimension line.
			for (var ext : l.extensions()) {
				var p = ext.from();
				var q = ext.to();
				// Extension lines shorter than one view pixel are skipped. The negated comparison
				// also skips NaN.
				if (!(p.distance(q) * canvas.scale() > 1)) continue;
				var dir = q.minus(p).normalized();
				// Dividing by the scale turns view pixels into world units.
				double gap = 3 / canvas.scale();   // ~3px off the point, at any zoom
				double over = 4 / canvas.scale();
				ctx.beginPath();
				canvas.addPolyline(List.of(p.plus(dir.times(gap)), q.plus(dir.times(over))), false, ctx);
				ctx.stroke();
			}

			// The dimension line itself, with arrowheads at both ends.
			ctx.beginPath();
			canvas.addPolyline(List.of(l.start(), l.end()), false, ctx);
			ctx.stroke();
			arrow(l.start(), l.end(), ctx, canvas);
			arrow(l.end(), l.start(), ctx, canvas);

			// The value, centred above the middle of the line.
			var text = project.job.units.format(l.value()) + " " + project.job.units.abbreviation();
			var mid = canvas.toView(l.start().plus(l.end()).div(2));
			// Code points are counted, so a multi-unit character such as ° counts as one.
			int chars = text.codePointCount(0, text.length());
			// Approximate width in view px: ~4px per character.
			canvas.drawLabel(text, new Point2D(mid.getX() - 4.0 * chars / 2.0, mid.getY() - 16));
		}
	}

	private static void arrow(Vec2 tip, Vec2 other, GraphicsContext ctx, CanvasContext canvas) {
		var t = canvas.toView(tip);
		var o = canvas.toView(other);
		double dx = o.getX() - t.getX();
		double dy = o.getY() - t.getY();
		// The floor avoids dividing by zero when both ends coincide in view.
		double len = Math.max(1e-6, Math.sqrt(dx * dx + dy * dy));
		// Short segments get no arrowhead: below this length there is no room for one.
		if (!(len > 12)) return;
		double ux = dx / len;
		double uy = dy / len;
		double size = 7, half = 2.5;
		ctx.beginPath();
		ctx.moveTo(t.getX(), t.getY());
		// The two base corners lie 7px back along the line and 2.5px to either side of it.
		ctx.lineTo(t.getX() + ux * size - uy * half, t.getY() + uy * size + ux * half);
		ctx.lineTo(t.getX() + ux * size + uy * half, t.getY() + uy * size - ux * half);
		ctx.closePath();
		ctx.fill();
	}
}
