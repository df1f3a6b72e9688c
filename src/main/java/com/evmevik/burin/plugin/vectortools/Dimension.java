package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A measurement between two points of the file: aligned, horizontal, or vertical.
 *
 * Endpoints are resolved LIVE rather than stored: an {@link Anchor} carries a path id plus a
 * knot index, so a dimension follows the knot it was placed on when that knot moves.
 */
public record Dimension(UUID id, Anchor a, Anchor b, Kind kind, double offset) {

	public enum Kind {
		aligned,
		horizontal,
		vertical;
	}

	/**
	 * A point on the file, resolved live to a path knot where it can be.
	 *
	 * `pathID`/`index` name the knot an anchor was placed on. `point` is the free case — a point
	 * with no path — and the fallback for a knot whose path or index no longer exists.
	 */
	public record Anchor(Vec2 point, UUID pathID, Integer index) {

		/** A free anchor, for a point that had no knot to follow. */
		public Anchor(Vec2 point) {
			this(point, null, null);
		}

		/**
		 * The point as the file stands now: the knot if both ids still resolve, else the stored
		 * point.
		 */
		public Vec2 resolve(Project project) {
			if (pathID == null || index == null) return point;
			for (VectorPath p : project.paths) {
				if (p.id.equals(pathID)) {
					var k = p.knots();
					// An index that is out of range on a path that still exists also falls back to
					// the stored point.
					return (index >= 0 && index < k.size()) ? k.get(index) : point;
				}
			}
			return point;
		}
	}

	public Dimension(Anchor a, Anchor b, Kind kind, double offset) {
		this(UUID.randomUUID(), a, b, kind, offset);
	}

	public Dimension withOffset(double newOffset) {
		return new Dimension(id, a, b, kind, newOffset);
	}

	public Dimension withKind(Kind kind) {
		return new Dimension(id, a, b, kind, offset);
	}

	/** One straight line of a dimension's drawn form. */
	public record Segment(Vec2 from, Vec2 to) { }

	/** A dimension's drawn form: the dimension line, its extension lines, and the measured value. */
	public record Layout(
			/** Where the dimension line sits. */
			Vec2 start, Vec2 end,
			/// The thin lines back to the anchored points.
			List<Segment> extensions,
			/// The measured distance, computed from the points rather than stored.
			double value) {

		@Override
		public boolean equals(Object o) {
			return (o instanceof Layout l)
					&& start.equals(l.start) && end.equals(l.end) && value == l.value
					&& extensions.equals(l.extensions);
		}

		@Override
		public int hashCode() {
			// The value is left out of the hash. Equal layouts still hash equally, since value is
			// derived from the points.
			return Objects.hash(start, end, extensions);
		}
	}

	/** The layout the dimension has now, with anchors resolved live. */
	public Layout layout(Project project) {
		var pa = a.resolve(project);
		var pb = b.resolve(project);
		return layout(kind, pa, pb, offset);
	}

	/// The offset a drop point would produce for `kind`, measured across that kind's axis.
	public double offset(Vec2 p, Project project) {
		var pa = a.resolve(project);
		var pb = b.resolve(project);
		return switch (kind) {
		case aligned -> {
			// Coincident anchors would leave the direction undefined.
			var dir = pb.minus(pa).normalized();
			var normal = new Vec2(-dir.y(), dir.x());
			yield p.minus(pa).dot(normal);
		}
		// This mirrors the horizontal layout: the offset is measured from the larger y of the two
		// points.
		case horizontal -> p.y() - Math.max(pa.y(), pb.y());
		// This mirrors the vertical layout, which uses the larger x.
		case vertical -> p.x() - Math.max(pa.x(), pb.x());
		};
	}

	/**
	 * The layout for explicit points and an explicit offset.
	 *
	 * `offset` is how far out from the points the dimension line sits; it never changes the kind
	 * of measurement.
	 */
	public static Layout layout(Kind kind, Vec2 pa, Vec2 pb, double offset) {
		switch (kind) {
		case aligned: {
			// The measured direction is the points'; the line sits `offset` along the normal.
			var dir = pb.minus(pa).normalized();
			// The normal is the direction rotated by +90°. For example, points (0,0) and (10,0)
			// with offset 5 put the line at y = 5.
			var normal = new Vec2(-dir.y(), dir.x()).times(offset);
			return new Layout(pa.plus(normal), pb.plus(normal),
					List.of(new Segment(pa, pa.plus(normal)), new Segment(pb, pb.plus(normal))),
					pa.distance(pb));
		}
		case horizontal: {
			// The line sits `offset` beyond the larger y of the two points.
			double y = Math.max(pa.y(), pb.y()) + offset;
			var start = new Vec2(pa.x(), y);
			var end = new Vec2(pb.x(), y);
			return new Layout(start, end,
					List.of(new Segment(pa, start), new Segment(pb, end)),
					Math.abs(pb.x() - pa.x()));
		}
		// Vertical: the line sits `offset` beyond the larger x, and the value is the y distance.
		default: {
			double x = Math.max(pa.x(), pb.x()) + offset;
			var start = new Vec2(x, pa.y());
			var end = new Vec2(x, pb.y());
			return new Layout(start, end,
					List.of(new Segment(pa, start), new Segment(pb, end)),
					Math.abs(pb.y() - pa.y()));
		}
		}
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Dimension d)
				&& id.equals(d.id) && a.equals(d.a) && b.equals(d.b)
				&& kind == d.kind && offset == d.offset;
	}

	@Override
	public int hashCode() {
		// The offset is left out of the hash, which is consistent with equals, since it still
		// compares the offset.
		return Objects.hash(id, a, b, kind);
	}
}
