package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.BitmapTracer;
import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.TraceOptions;
import com.evmevik.burin.core.TraceResult;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Heightmap line detection: ridge and valley centerlines, filled feature shapes,
    and level contours. A spatial difference of Gaussians finds candidate cells and
    labels them ridge (peak) or valley (pit); a wider scale drops broad slopes.
    Features wider than the line trace into filled shapes; the rest trace to
    centerlines. */
public final class ReliefTrace {
	private ReliefTrace() {}

	/** The most grid cells traced at full resolution; larger maps are downsampled. */
	public static final int maxCells = 4_000_000;
	/** The cell budget of a centerline distance field. */
	static final int maxFieldCells = 1_000_000;
	/** Heights closer than this to flat are not ridges or valleys at all, so a flat
	    slab traces nothing. */
	static final double minAmplitude = 0.015;
	/** Components whose wide-scale response reaches this many times their
	    narrow-scale response are dropped. */
	static final double curvatureRatio = 3.5;

	private static boolean isRing(List<Vec2> l) {
		// A ring repeats its first point at the end; it has no free ends and never joins or
		// prunes.
		return l.size() >= 4 && l.get(0).distance(l.get(l.size() - 1)) <= 1e-9;
	}

	private static int[][] nodes(List<List<Vec2>> lines, double joinDistance) {
		List<Vec2> centers = new ArrayList<>();
		int[][] out = new int[lines.size()][2];
		for (int i = 0; i < lines.size(); i++) {
			List<Vec2> l = lines.get(i);
			// End points within joinDistance share a node, matched to the first center found, so
			// the result follows line order.
			out[i][0] = node(centers, l.get(0), joinDistance);
			out[i][1] = node(centers, l.get(l.size() - 1), joinDistance);
		}
		return out;
	}

	private static int node(List<Vec2> centers, Vec2 p, double joinDistance) {
		for (int k = 0; k < centers.size(); k++)
			if (centers.get(k).distance(p) <= joinDistance)
				return k;
		centers.add(p);
		return centers.size() - 1;
	}

	/** Drops short spurs that run from a free end to a junction of three or more,
	    then joins lines that meet end to end in pairs into one path. */
	static List<List<Vec2>> chain(List<List<Vec2>> branches, double joinDistance, double pruneLength) {
		List<List<Vec2>> lines = new ArrayList<>();
		for (List<Vec2> b : branches)
			if (b.size() >= 2)
				lines.add(b);
		if (lines.isEmpty())
			return new ArrayList<>();
		boolean pruned = true;
		while (pruned) {
			pruned = false;
			int[][] ends = nodes(lines, joinDistance);
			Map<Integer, Integer> degree = new HashMap<>();
			for (int i = 0; i < ends.length; i++)
				if (!isRing(lines.get(i))) {
					degree.merge(ends[i][0], 1, Integer::sum);
					degree.merge(ends[i][1], 1, Integer::sum);
				}
			for (int i = 0; i < lines.size(); i++) {
				if (isRing(lines.get(i)) || length(lines.get(i)) >= pruneLength)
					continue;
				int ds = degree.getOrDefault(ends[i][0], 0), de = degree.getOrDefault(ends[i][1], 0);
				// Only a short line from a free end, degree 1, to a junction of three or more is a
				// spur; a short isolated line with two free ends stays.
				if ((ds == 1 && de >= 3) || (de == 1 && ds >= 3)) {
					lines.remove(i);
					pruned = true;
					// Removal shifts indices and changes degrees, so nodes are rebuilt after each
					// drop.
					break;
				}
			}
		}
		boolean joined = true;
		while (joined) {
			joined = false;
			int[][] ends = nodes(lines, joinDistance);
			// The TreeMap walks nodes in order so joining is repeatable from run to run.
			TreeMap<Integer, List<int[]>> at = new TreeMap<>();
			for (int i = 0; i < ends.length; i++)
				if (!isRing(lines.get(i))) {
					at.computeIfAbsent(ends[i][0], k -> new ArrayList<>()).add(new int[] {i, 1});
					at.computeIfAbsent(ends[i][1], k -> new ArrayList<>()).add(new int[] {i, 0});
				}
			for (Map.Entry<Integer, List<int[]>> e : at.entrySet()) {
				List<int[]> list = e.getValue();
				// Only a node with exactly two distinct line ends joins; a line whose both ends
				// meet at one node is not joined to itself.
				if (list.size() != 2 || list.get(0)[0] == list.get(1)[0])
					continue;
				int[] a = list.get(0), b = list.get(1);
				List<Vec2> first = new ArrayList<>(lines.get(a[0])), second = new ArrayList<>(lines.get(b[0]));
				// Each entry holds the index and 1 for a start, 0 for an end; first is turned to
				// end at the node and second to start there, so the shared point is kept once.
				if (a[1] == 1)
					Collections.reverse(first);
				if (b[1] != 1)
					Collections.reverse(second);
				List<Vec2> merged = new ArrayList<>(first);
				merged.addAll(second.subList(1, second.size()));
				int lo = Math.min(a[0], b[0]), hi = Math.max(a[0], b[0]);
				// The higher index goes first so the lower stays valid; the merged line takes the
				// lower slot.
				lines.remove(hi);
				lines.remove(lo);
				lines.add(lo, merged);
				joined = true;
				break;
			}
		}
		return lines;
	}

	public enum Which {
		ridges,
		valleys,
		both;
		public String rawValue() {
			return name();
		}
		public static Which fromRawValue(String raw) {
			for (Which w : values())
				if (w.name().equals(raw))
					return w;
			return null;
		}
	}

	public static final class Options {
		/** Detection sensitivity: the share of the height range a feature must stand
		    proud. */
		public double sensitivity;
		/** The widest a line may be to trace as a line; wider features trace as
		    filled shapes. */
		public double maxLineWidth;
		/** The shortest traced run to keep. */
		public double minLength;
		public Which which;

		public static final double sensitivityLow = 0.02, sensitivityHigh = 0.6;
		public static final double maxLineWidthLow = 0.2, maxLineWidthHigh = 20.0;
		public static final double minLengthLow = 0.0, minLengthHigh = 100.0;
		public static final double defaultSensitivity = 0.08, defaultMaxLineWidth = 2.0, defaultMinLength = 2.0;

		public Options() {
			this(defaultSensitivity, defaultMaxLineWidth, defaultMinLength, Which.both);
		}
		public Options(double sensitivity, double maxLineWidth, double minLength, Which which) {
			this.sensitivity = sensitivity;
			this.maxLineWidth = maxLineWidth;
			this.minLength = minLength;
			this.which = which;
		}
		public Options copy() {
			return new Options(sensitivity, maxLineWidth, minLength, which);
		}

		/** The parameters with every control clamped into its range; a non-finite
		    value takes its default. */
		public Options sanitized() {
			Options o = copy();
			o.sensitivity = Math.min(sensitivityHigh,
					Math.max(sensitivityLow, Double.isFinite(sensitivity) ? sensitivity : defaultSensitivity));
			o.maxLineWidth = Math.min(maxLineWidthHigh,
					Math.max(maxLineWidthLow, Double.isFinite(maxLineWidth) ? maxLineWidth : defaultMaxLineWidth));
			o.minLength = Math.min(minLengthHigh,
					Math.max(minLengthLow, Double.isFinite(minLength) ? minLength : defaultMinLength));
			return o;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Options o))
				return false;
			return Double.compare(sensitivity, o.sensitivity) == 0
					&& Double.compare(maxLineWidth, o.maxLineWidth) == 0
					&& Double.compare(minLength, o.minLength) == 0
					&& which == o.which;
		}
		@Override
		public int hashCode() {
			return Objects.hash(sensitivity, maxLineWidth, minLength, which);
		}
	}

	public static final class Result {
		public List<List<Vec2>> ridges;
		public List<List<Vec2>> valleys;
		public List<List<Vec2>> shapes;

		public Result() {
			this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
		}
		public Result(List<List<Vec2>> ridges, List<List<Vec2>> valleys, List<List<Vec2>> shapes) {
			this.ridges = ridges;
			this.valleys = valleys;
			this.shapes = shapes;
		}

		/** All the axis lines, ridges and valleys. */
		public int lineCount() {
			return ridges.size() + valleys.size();
		}
		/** The traced feature shapes. */
		public int shapeCount() {
			return shapes.size();
		}
		public boolean isEmpty() {
			return ridges.isEmpty() && valleys.isEmpty() && shapes.isEmpty();
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Result r))
				return false;
			return ridges.equals(r.ridges) && valleys.equals(r.valleys) && shapes.equals(r.shapes);
		}
		@Override
		public int hashCode() {
			return Objects.hash(ridges, valleys, shapes);
		}
	}

	/** The grid size, cell sizes and world rectangle of a trace. */
	record Frame(int width, int height, double cellX, double cellY, double cell, Rect2 rect) {
		/** Maps a point traced in a crop at (x0, y0) with ch rows to world
		    coordinates, flipping y. */
		Vec2 toWorld(Vec2 p, int x0, int y0, int ch) {
			return new Vec2(rect.minX() + (x0 + p.x()) * cellX, rect.maxY() - (y0 + ch - p.y()) * cellY);
		}
	}

	/** The lines, shapes and plateau cells traced from one mask. */
	record Features(List<List<Vec2>> lines, List<List<Vec2>> shapes, boolean[] plateau) {}

	/** An 8-connected group of mask cells and its bounding box. */
	static final class Component {
		int x0;
		int y0;
		int x1;
		int y1;
		final List<Integer> cells = new ArrayList<>();

		Component(int x0, int y0, int x1, int y1) {
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
		}
	}

	static List<Component> components(boolean[] mask, int w, int h) {
		boolean[] seen = new boolean[w * h];
		List<Component> out = new ArrayList<>();
		List<Integer> queue = new ArrayList<>();
		for (int start = 0; start < w * h; start++) {
			if (!mask[start] || seen[start])
				continue;
			Component c = new Component(w, h, -1, -1);
			queue.clear();
			queue.add(start);
			seen[start] = true;
			int head = 0;
			while (head < queue.size()) {
				int i = queue.get(head++);
				int x = i % w, y = i / w;
				c.cells.add(i);
				if (x < c.x0)
					c.x0 = x;
				if (x > c.x1)
					c.x1 = x;
				if (y < c.y0)
					c.y0 = y;
				if (y > c.y1)
					c.y1 = y;
				for (int dy = -1; dy <= 1; dy++) {
					int ny = y + dy;
					if (ny < 0 || ny >= h)
						continue;
					for (int dx = -1; dx <= 1; dx++) {
						if (dx == 0 && dy == 0)
							continue;
						int nx = x + dx;
						if (nx < 0 || nx >= w)
							continue;
						int j = ny * w + nx;
						if (mask[j] && !seen[j]) {
							seen[j] = true;
							queue.add(j);
						}
					}
				}
			}
			out.add(c);
		}
		return out;
	}

	/** Traces each component of the mask: narrow ones to centerlines, wide ones to
	    filled shapes whose cells are marked as plateau. */
	static Features features(boolean[] mask, Frame frame, Options o, double[] band, double[] band2, double sign,
			float[] heights, boolean[] exclude) {
		List<List<Vec2>> lines = new ArrayList<>();
		List<List<Vec2>> shapes = new ArrayList<>();
		boolean[] plateau = new boolean[frame.width() * frame.height()];
		for (Component c : components(mask, frame.width(), frame.height())) {
			if (c.cells.size() < 3)
				continue;
			double extent = Math.max((c.x1 - c.x0 + 1) * frame.cellX(), (c.y1 - c.y0 + 1) * frame.cellY());
			// Written negated so a NaN extent is skipped rather than kept.
			if (!(extent >= o.minLength))
				continue;
			if (exclude != null) {
				int excluded = 0;
				for (int i : c.cells)
					if (exclude[i])
						excluded++;
				// A component lying mostly, more than half, in the excluded band is skipped.
				if (excluded * 2 > c.cells.size())
					continue;
			}
			double sum1 = 0, sum2 = 0;
			for (int i : c.cells) {
				sum1 += sign * band[i];
				sum2 += sign * band2[i];
			}
			// The component is kept only when its narrow response points the feature's way and the
			// wide-scale response stays under curvatureRatio times it; a broad slope answers as
			// strongly at the wide scale and is dropped.
			if (!(sum1 > 0 && sum2 < curvatureRatio * sum1))
				continue;
			// Two cells of padding keep the traced outline off the crop border so every loop
			// closes; cx0 and cy0 may be negative.
			int pad = 2;
			int cx0 = c.x0 - pad, cy0 = c.y0 - pad;
			int cw = c.x1 - c.x0 + 1 + 2 * pad, ch = c.y1 - c.y0 + 1 + 2 * pad;
			boolean[] crop = new boolean[cw * ch];
			for (int i : c.cells) {
				int x = i % frame.width() - cx0, y = i / frame.width() - cy0;
				crop[y * cw + x] = true;
			}
			fillPlateaus(crop, cw, ch, cx0, cy0, frame, heights, sign);
			float[] pixels = new float[cw * ch];
			// The tracer reads dark as ink, so component cells become 0 and background 1.
			for (int i = 0; i < cw * ch; i++)
				pixels[i] = crop[i] ? 0 : 1;
			GrayImage img = new GrayImage(cw, ch, pixels);
			TraceResult traced = BitmapTracer.trace(img, new TraceOptions(0.5, false, 0.7, 1.0, 0.5));
			List<List<Vec2>> loops = new ArrayList<>();
			for (List<Vec2> l : traced.loops) {
				if (l.size() < 3)
					continue;
				List<Vec2> world = new ArrayList<>(l.size());
				for (Vec2 p : l)
					world.add(frame.toWorld(p, cx0, cy0, ch));
				loops.add(world);
			}
			if (loops.isEmpty())
				continue;
			double[] inside = DistanceTransform.squaredDistanceToOutside(crop, cw, ch);
			double deepest = 0;
			boolean any = false;
			for (double d : inside) {
				// The first value seeds the maximum; a crop always has cells, so deepest is set.
				deepest = any ? Math.max(deepest, d) : d;
				any = true;
			}
			// The half width is the deepest inside distance less half a cell for the cell center,
			// in world units.
			double halfWidth = Math.max(0, Math.sqrt(deepest) - 0.5) * frame.cell();
			// Half a cell of slack lets a component exactly one line width wide still trace as a
			// line.
			if (halfWidth <= o.maxLineWidth / 2 + 0.5 * frame.cell()) {
				// Narrow enough for a line: trace the medial axis.
				DistanceField field = new DistanceField(loops, frame.cell(), frame.cell() * 0.5, maxFieldCells);
				List<List<Vec2>> axis = field.medialAxis(25.0, 0.5 * frame.cell());
				// Spurs shorter than the line width, or three cells, are side branches of the
				// medial axis and are pruned.
				double pruneLength = Math.max(o.maxLineWidth, 3 * frame.cell());
				List<List<Vec2>> chained = chain(axis, frame.cell(), pruneLength);
				double keep = Math.max(o.minLength * 0.5, 2 * frame.cell());
				for (List<Vec2> l : chained)
					if (length(l) >= keep)
						lines.add(l);
				continue;
			}
			// Wide components become filled shapes, and their cells are recorded as plateau for
			// the flank exclusion of the opposite kind.
			shapes.addAll(loops);
			for (int i = 0; i < cw * ch; i++) {
				if (!crop[i])
					continue;
				int x = cx0 + i % cw, y = cy0 + i / cw;
				if (x >= 0 && y >= 0 && x < frame.width() && y < frame.height())
					plateau[y * frame.width() + x] = true;
			}
		}
		return new Features(lines, shapes, plateau);
	}

	/** Fills holes of a component whose mean height lies on the feature's side of
	    the ring's and nearer the ring than the outside. Without a ring or outside
	    height the crop is left alone. */
	static void fillPlateaus(boolean[] crop, int cw, int ch, int x0, int y0, Frame frame, float[] heights, double sign) {
		// Hole heights within this of the ring still count as the feature's side.
		double water = 0.005;
		boolean[] outside = new boolean[cw * ch];
		List<Integer> queue = new ArrayList<>();
		// The flood starts from every border cell that is not in the component; the padding makes
		// the border lie outside.
		for (int x = 0; x < cw; x++) {
			queue.add(x);
			queue.add((ch - 1) * cw + x);
		}
		for (int y = 0; y < ch; y++) {
			queue.add(y * cw);
			queue.add(y * cw + cw - 1);
		}
		for (int i : queue)
			if (!crop[i])
				outside[i] = true;
		int head = 0;
		while (head < queue.size()) {
			int i = queue.get(head++);
			if (!outside[i])
				continue;
			int x = i % cw, y = i / cw;
			int[][] around = {{x - 1, y}, {x + 1, y}, {x, y - 1}, {x, y + 1}};
			for (int[] n : around) {
				int nx = n[0], ny = n[1];
				if (nx < 0 || ny < 0 || nx >= cw || ny >= ch)
					continue;
				int j = ny * cw + nx;
				if (crop[j] || outside[j])
					continue;
				outside[j] = true;
				queue.add(j);
			}
		}
		List<Integer> ringCells = new ArrayList<>(), outCells = new ArrayList<>();
		for (int i = 0; i < cw * ch; i++) {
			if (crop[i]) ringCells.add(i);
			if (outside[i]) outCells.add(i);
		}
		Double ring = mean(ringCells, cw, x0, y0, frame, heights), out = mean(outCells, cw, x0, y0, frame, heights);
		if (ring == null || out == null)
			return;
		// Cells reached neither from the border nor in the component are enclosed holes, found
		// here 4-connected.
		boolean[] seen = outside.clone();
		for (int i : ringCells)
			seen[i] = true;
		for (int start = 0; start < cw * ch; start++) {
			if (seen[start])
				continue;
			List<Integer> hole = new ArrayList<>();
			hole.add(start);
			seen[start] = true;
			int h = 0;
			while (h < hole.size()) {
				int i = hole.get(h++);
				int x = i % cw, y = i / cw;
				int[][] around = {{x - 1, y}, {x + 1, y}, {x, y - 1}, {x, y + 1}};
				for (int[] n : around) {
					int nx = n[0], ny = n[1];
					if (nx < 0 || ny < 0 || nx >= cw || ny >= ch)
						continue;
					int j = ny * cw + nx;
					if (seen[j])
						continue;
					seen[j] = true;
					hole.add(j);
				}
			}
			Double inside = mean(hole, cw, x0, y0, frame, heights);
			if (inside == null)
				continue;
			// A hole is filled only when its mean is on the feature's side of the ring, allowing
			// water, and nearer the ring's height than the outside's, so a crater in a ridge stays
			// open while a flat top fills.
			boolean beyond = sign > 0 ? inside >= ring - water : inside <= ring + water;
			if (beyond && Math.abs(inside - ring) < Math.abs(inside - out))
				for (int i : hole)
					crop[i] = true;
		}
	}

	private static Double height(int i, int cw, int x0, int y0, Frame frame, float[] heights) {
		int x = x0 + i % cw, y = y0 + i / cw;
		// Padding cells off the map have no height and are left out of the means.
		if (x < 0 || y < 0 || x >= frame.width() || y >= frame.height())
			return null;
		return (double) heights[y * frame.width() + x];
	}

	private static Double mean(List<Integer> cells, int cw, int x0, int y0, Frame frame, float[] heights) {
		double s = 0;
		int n = 0;
		for (int i : cells) {
			Double h = height(i, cw, x0, y0, frame, heights);
			if (h != null) {
				s += h;
				n++;
			}
		}
		return n > 0 ? s / n : null;
	}

	static double length(List<Vec2> pts) {
		double s = 0;
		// A list of zero or one point has length 0.
		for (int i = 1; i < Math.max(1, pts.size()); i++)
			s += pts.get(i).distance(pts.get(i - 1));
		return s;
	}

	/** The line and shape counts of a trace. */
	public record Count(int lines, int shapes) {}

	public static Count count(HeightMap map, Rect2 rect, double depth, Options options) {
		return count(map, rect, depth, options, 400);
	}

	/** Traces a copy of the map downsampled to maxSide and counts the result. */
	public static Count count(HeightMap map, Rect2 rect, double depth, Options options, int maxSide) {
		Result r = trace(ReliefDetail.downsample(map, maxSide), rect, depth, options);
		return new Count(r.lineCount(), r.shapeCount());
	}

	// MARK: contour lines (the level tool)

	/** The height at the middle of a histogram bin. */
	private static double levelCenter(int b, double lo, double hi) {
		return lo + ((b + 0.5) / 64) * (hi - lo);
	}

	public static final double levelSimplify = 0.1;
	public static final int levelBins = 64;

	/** Options of the level contour tool. */
	public static final class LevelOptions {
		public double level;
		public boolean raised;
		/** The smallest bounding-box extent a contour must reach to be kept, in
		    domain units. */
		public double minLength;
		public LevelOptions(double level, boolean raised, double minLength) {
			this.level = level;
			this.raised = raised;
			this.minLength = minLength;
		}
		public LevelOptions(double level, boolean raised) {
			this(level, raised, 2.0);
		}
		public LevelOptions(double level) {
			this(level, true, 2.0);
		}

		public LevelOptions copy() {
			return new LevelOptions(level, raised, minLength);
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof LevelOptions o))
				return false;
			return Double.compare(level, o.level) == 0 && raised == o.raised
					&& Double.compare(minLength, o.minLength) == 0;
		}
		@Override
		public int hashCode() {
			return Objects.hash(level, raised, minLength);
		}
	}

	/** The built height band: the minimum and maximum over the covered cells, or
	    null when no cell is covered. */
	public static ClosedRange heightRange(HeightMap map, double depth) {
		double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < map.width * map.height; i++) {
			if (map.mask != null && !map.mask[i])
				continue;
			double h = map.values[i] * depth;
			if (h < lo)
				lo = h;
			if (h > hi)
				hi = h;
		}
		return lo <= hi ? new ClosedRange(lo, hi) : null;
	}

	/** The level the contour tool starts at: midway between the histogram mode and
	    a separate secondary peak above it, else below it, or else the midpoint of
	    the height range. */
	public static Double defaultLevel(HeightMap map, double depth) {
		ClosedRange range = heightRange(map, depth);
		if (range == null)
			return null;
		double lo = range.lowerBound(), hi = range.upperBound();
		double half = lo + 0.5 * (hi - lo);
		// With a range of minAmplitude or less the histogram is not built and the midpoint is
		// returned.
		if (!(hi - lo > minAmplitude))
			return half;

		int[] counts = new int[levelBins];
		int covered = 0;
		for (int i = 0; i < map.width * map.height; i++) {
			if (map.mask != null && !map.mask[i])
				continue;
			double t = (map.values[i] * depth - lo) / (hi - lo);
			// Bin indices are clamped; t = 1 at the maximum would otherwise give bin 64.
			counts[Math.min(levelBins - 1, Math.max(0, (int) (t * levelBins)))]++;
			covered++;
		}
		int mode = 0;
		for (int b = 1; b < levelBins; b++)
			if (counts[b] > counts[mode])
				mode = b;
		// A secondary peak must lie at least three bins from the mode and hold at least 1 in 200
		// covered cells, and at least one.
		int gap = 3, least = Math.max(1, covered / 200);
		if (mode + gap < levelBins) {
			Integer top = levelPlateau(counts, mode, mode + gap, levelBins, least);
			if (top != null)
				return (levelCenter(mode, lo, hi) + levelCenter(top, lo, hi)) / 2;
		}
		if (mode - gap >= 0) {
			Integer base = levelPlateau(counts, mode, 0, mode - gap + 1, least);
			if (base != null)
				return (levelCenter(base, lo, hi) + levelCenter(mode, lo, hi)) / 2;
		}
		return half;
	}

	/** The fullest local-peak bin in [from, to) holding at least least cells and
	    separated from the mode by a dip of at most half its count, or null. */
	private static Integer levelPlateau(int[] counts, int mode, int from, int to, int least) {
		int bins = counts.length;
		Integer best = null;
		for (int b = from; b < to; b++) {
			if (counts[b] < least)
				continue;
			int left = b > 0 ? counts[b - 1] : 0, right = b < bins - 1 ? counts[b + 1] : 0;
			if (counts[b] < left || counts[b] < right)
				continue;
			// The dip is the lowest bin strictly between the mode and the candidate; adjacent bins
			// leave it empty and it counts as 0.
			int lo = b > mode ? mode + 1 : b + 1, hi = b > mode ? b : mode;
			int dip = Integer.MAX_VALUE;
			for (int k = lo; k < hi; k++)
				dip = Math.min(dip, counts[k]);
			if (dip == Integer.MAX_VALUE)
				dip = 0;
			// A candidate is rejected unless the dip falls to half its count or lower; a peak of
			// 40 needs a bin of 20 or fewer between.
			if (dip * 2 > counts[b])
				continue;
			if (best == null || counts[b] > counts[best])
				best = b;
		}
		return best;
	}

	public static List<List<Vec2>> contours(HeightMap map, double depth, LevelOptions options, Rect2 frame) {
		return contours(map, depth, options, frame, 0.0);
	}

	/** Closed marching-squares contours around the area above the level when
	    raised, or below it when not, in the frame's coordinates and turned by
	    rotation about the frame's center. */
	public static List<List<Vec2>> contours(HeightMap map, double depth, LevelOptions options, Rect2 frame,
			double rotation) {
		if (map.width < 2 || map.height < 2 || !(frame.width() > 0) || !(frame.height() > 0) || !(depth > 0)
				|| !Double.isFinite(options.level))
			return new ArrayList<>();
		HeightMap m = map;
		// Large maps are downsampled to about maxCells the same way as tracing.
		if ((long) m.width * m.height > maxCells) {
			int side = (int) Math.floor(Math.max(m.width, m.height) * Math.sqrt((double) maxCells / (m.width * m.height)));
			m = ReliefDetail.downsample(m, Math.max(3, side));
		}
		int w = m.width, h = m.height;
		double cellX = frame.width() / w, cellY = frame.height() / h;
		double cell = Math.min(cellX, cellY);
		double minLength = Math.max(0, Double.isFinite(options.minLength) ? options.minLength : 0);
		// One cell of padding on each side so every loop closes; rows are flipped so y grows upward.
		int nx = w + 2, ny = h + 2;
		double sign = options.raised ? 1 : -1;
		double[] field = new double[nx * ny];
		// Uncovered and padding points stay negative infinity so every loop closes around the
		// covered region.
		Arrays.fill(field, Double.NEGATIVE_INFINITY);
		for (int y = 0; y < h; y++) {
			// Row j = h - y flips rows, leaving padding rows 0 and h + 1.
			int j = h - y;
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				if (m.mask == null || m.mask[i])
					field[j * nx + x + 1] = sign * (m.values[i] * depth - options.level);
			}
		}
		List<List<Vec2>> raw = isoLoops(field, nx, ny);
		Vec2 c = frame.center();
		double cosR = DetMath.cos(rotation), sinR = DetMath.sin(rotation);
		boolean turn = rotation != 0;
		List<List<Vec2>> out = new ArrayList<>();
		for (List<Vec2> loop : raw) {
			List<Vec2> pts = new ArrayList<>(loop.size());
			for (Vec2 p : loop)
				pts.add(new Vec2(frame.minX() + (p.x() - 0.5) * cellX, frame.minY() + (p.y() - 0.5) * cellY));
			pts = Geometry.simplifyPolyline(pts, levelSimplify * cell, true);
			// Loops of a quarter cell's area or less are dropped as noise.
			if (pts.size() < 3 || !(Math.abs(Geometry.signedArea(pts)) > 0.25 * cell * cell))
				continue;
			Rect2 b = Geometry.bounds(pts);
			if (!(Math.max(b.width(), b.height()) >= minLength))
				continue;
			if (turn) {
				List<Vec2> turned = new ArrayList<>(pts.size());
				for (Vec2 p : pts) {
					double dx = p.x() - c.x(), dy = p.y() - c.y();
					turned.add(new Vec2(c.x() + dx * cosR - dy * sinR, c.y() + dx * sinR + dy * cosR));
				}
				pts = turned;
			}
			out.add(pts);
		}
		return out;
	}

	public static List<List<Vec2>> previewContours(HeightMap map, double depth, LevelOptions options, Rect2 frame) {
		return previewContours(map, depth, options, frame, 400);
	}

	/** Contours of a copy of the map downsampled to maxSide, unrotated. */
	public static List<List<Vec2>> previewContours(HeightMap map, double depth, LevelOptions options, Rect2 frame,
			int maxSide) {
		return contours(ReliefDetail.downsample(map, maxSide), depth, options, frame);
	}

	/** Marching squares over the grid points of field: directed crossing edges
	    around the positive region, linked into closed loops. Horizontal edges are
	    numbered first, vertical ones after nx * ny; a saddle follows the sign of
	    the cell's corner sum. */
	public static List<List<Vec2>> isoLoops(double[] field, int nx, int ny) {
		int hEdges = nx * ny;
		Map<Integer, Integer> next = new HashMap<>();
		Map<Integer, Vec2> point = new HashMap<>();
		int[] ids = new int[4];
		double[] vs = new double[4];
		boolean[] ins = new boolean[4];
		Vec2[] cs = new Vec2[4];
		int[] edges = new int[4];
		boolean[] outs = new boolean[4];
		for (int j = 0; j < ny - 1; j++) {
			for (int i = 0; i < nx - 1; i++) {
				double v0 = field[j * nx + i];
				double v1 = field[j * nx + i + 1];
				double v2 = field[(j + 1) * nx + i + 1];
				double v3 = field[(j + 1) * nx + i];
				boolean in0 = v0 > 0, in1 = v1 > 0, in2 = v2 > 0, in3 = v3 > 0;
				if (in0 == in1 && in1 == in2 && in2 == in3)
					continue;
				double x0 = i, y0 = j;
				cs[0] = new Vec2(x0, y0);
				cs[1] = new Vec2(x0 + 1, y0);
				cs[2] = new Vec2(x0 + 1, y0 + 1);
				cs[3] = new Vec2(x0, y0 + 1);
				ids[0] = j * nx + i;
				// Edge ids: horizontal edge below point (i, j) is j * nx + i; vertical edge left
				// of it is nx * ny + j * nx + i, so the two kinds never collide.
				ids[1] = hEdges + j * nx + i + 1;
				ids[2] = (j + 1) * nx + i;
				ids[3] = hEdges + j * nx + i;
				vs[0] = v0;
				vs[1] = v1;
				vs[2] = v2;
				vs[3] = v3;
				ins[0] = in0;
				ins[1] = in1;
				ins[2] = in2;
				ins[3] = in3;
				int n = 0;
				for (int k = 0; k < 4; k++) {
					int a = k, b = (k + 1) % 4;
					if (ins[a] == ins[b])
						continue;
					if (!point.containsKey(ids[k]))
						point.put(ids[k], levelCrossing(vs[a], vs[b], cs[a], cs[b]));
					edges[n] = ids[k];
					// The link leaves an edge where the walk goes from inside to outside, keeping
					// the positive region on one fixed side.
					outs[n] = ins[a];
					n++;
				}
				if (n == 2) {
					if (outs[0])
						next.put(edges[0], edges[1]);
					else
						next.put(edges[1], edges[0]);
				} else if (n == 4) {
					// In a saddle the corner sum decides whether the middle is inside; a negative
					// infinity corner always makes it outside.
					boolean centerInside = v0 + v1 + v2 + v3 > 0;
					for (int k = 0; k < 4; k++)
						if (outs[k])
							next.put(edges[k], edges[centerInside ? (k + 1) % 4 : (k + 3) % 4]);
				}
			}
		}
		int[] starts = new int[next.size()];
		int idx = 0;
		for (int k : next.keySet())
			starts[idx++] = k;
		// Starts are sorted so loop order and start points do not depend on hash order.
		Arrays.sort(starts);
		HashSet<Integer> visited = new HashSet<>();
		List<List<Vec2>> loops = new ArrayList<>();
		for (int start : starts) {
			if (visited.contains(start))
				continue;
			List<Vec2> loop = new ArrayList<>();
			boolean closed = false;
			Integer following;
			for (int e = start; !visited.contains(e); e = following) {
				visited.add(e);
				Vec2 p = point.get(e);
				if (p != null)
					loop.add(p);
				following = next.get(e);
				if (following == null)
					break;
				if (following == start) {
					closed = true;
					break;
				}
			}
			// Open chains are skipped; the padded field closes every loop.
			if (closed && loop.size() >= 3)
				loops.add(loop);
		}
		return loops;
	}

	private static Vec2 levelCrossing(double va, double vb, Vec2 a, Vec2 b) {
		// An infinite corner has no linear crossing and takes the edge midpoint.
		double t = !Double.isInfinite(va) && !Double.isInfinite(vb) ? va / (va - vb) : 0.5;
		return new Vec2(a.x() + (b.x() - a.x()) * t, a.y() + (b.y() - a.y()) * t);
	}

	/** Ridge and valley centerlines and filled feature shapes of a height map laid
	    over rect, with heights scaled by depth. */
	public static Result trace(HeightMap map, Rect2 rect, double depth, Options options) {
		Options o = options.sanitized();
		// Options are sanitized first so every later step sees finite, clamped values; grids under
		// 3 cells on a side or a non-positive rect or depth give an empty result.
		if (map.width < 3 || map.height < 3 || !(rect.width() > 0) || !(rect.height() > 0) || !(depth > 0))
			return new Result();
		HeightMap m = map;
		// The long product avoids int overflow for very large maps; the side scales the longer
		// edge so the total is about maxCells, and never below 3.
		if ((long) m.width * m.height > maxCells) {
			int side = (int) Math.floor(Math.max(m.width, m.height) * Math.sqrt((double) maxCells / (m.width * m.height)));
			m = ReliefDetail.downsample(m, Math.max(3, side));
		}
		int w = m.width, h = m.height;
		double cellX = rect.width() / w, cellY = rect.height() / h;
		double cell = Math.min(cellX, cellY);
		boolean masked = m.mask != null;
		// Uncovered cells weigh zero in the blur; pass divides by the blurred coverage so heights
		// beyond the mask do not pull the edge down.
		float[] covered = new float[w * h];
		for (int i = 0; i < w * h; i++)
			covered[i] = m.mask != null && !m.mask[i] ? 0 : 1;
		float[] weighted;
		if (masked) {
			weighted = new float[w * h];
			for (int i = 0; i < w * h; i++)
				weighted[i] = m.values[i] * covered[i];
		} else {
			weighted = m.values;
		}
		// The wide scale follows the line width in cells, at least 1.5 cells; a 2.0 line over 0.5
		// cells gives sigma 4, so the background pass uses 4 and the slope pass 16.
		double sigma = Math.max(1.5, o.maxLineWidth / cell);
		// The small pass stays at 0.7 cells so the difference of the two blurs keeps features up
		// to about sigma wide.
		float[] small = pass(weighted, masked ? covered : null, w, h, 0.7);
		float[] big = pass(weighted, masked ? covered : null, w, h, sigma);
		float[] wider = widePass(weighted, masked ? covered : null, w, h, 4 * sigma);
		// Cells within 1.5 sigma of the mask edge are no candidates.
		boolean[] eligible = new boolean[w * h];
		for (int i = 0; i < w * h; i++)
			eligible[i] = covered[i] > 0;
		if (masked) {
			// Candidates near the mask edge are dropped because the normalized blur there is
			// averaged over fewer covered cells and bends at the border.
			double[] inside = DistanceTransform.squaredDistanceToOutside(eligible, w, h, false);
			double margin = 1.5 * sigma;
			for (int i = 0; i < w * h; i++)
				if (eligible[i] && inside[i] <= margin * margin)
					eligible[i] = false;
		}
		double[] band = new double[w * h], band2 = new double[w * h];
		double hi = Double.NEGATIVE_INFINITY, lo = Double.POSITIVE_INFINITY;
		for (int i = 0; i < w * h; i++) {
			if (!eligible[i])
				continue;
			double b = (small[i] - big[i]) * depth;
			band[i] = b;
			band2[i] = (small[i] - wider[i]) * depth;
			if (b > hi)
				hi = b;
			if (b < lo)
				lo = b;
		}
		// A flat or fully masked map leaves hi and lo infinite or close together, and tracing
		// returns nothing rather than thresholding noise.
		if (!(Double.isFinite(hi) && Double.isFinite(lo) && hi - lo > minAmplitude))
			return new Result();
		// The threshold is a share of the band's full spread but never below minAmplitude; with
		// spread 1.0 and sensitivity 0.08 a cell must stand 0.08 proud.
		double threshold = Math.max(o.sensitivity * (hi - lo), minAmplitude);
		int reach = (int) Math.ceil(1.5 * sigma);
		double[] highest = extremes(band, w, h, reach, true);
		double[] lowest = extremes(band, w, h, reach, false);
		Result result = new Result();
		Frame frame = new Frame(w, h, cellX, cellY, cell, rect);
		// A ridge cell has no valley nearby deeper than twice its height, and the other way round.
		boolean[] ridgeMask = new boolean[w * h];
		boolean[] valleyMask = new boolean[w * h];
		for (int i = 0; i < w * h; i++) {
			// A ridge cell must stand above threshold and the lowest band value within reach must
			// not fall below minus twice its height; for a band of 0.1 a nearby valley of -0.2 or
			// deeper rules it out.
			ridgeMask[i] = eligible[i] && band[i] > threshold && lowest[i] > -2 * band[i];
			valleyMask[i] = eligible[i] && band[i] < -threshold && highest[i] < -2 * band[i];
		}
		boolean[] plateaus = features(ridgeMask, frame, o, band, band2, 1, small, null).plateau();
		boolean[] pockets = features(valleyMask, frame, o, band, band2, -1, small, null).plateau();
		if (o.which != Which.valleys) {
			// The pass above is run only to learn the plateau and pocket cells; a ridge component
			// is then dropped when more than half of it lies within reach of a pocket, and a
			// valley component the same way near a plateau, so a feature's own flank does not
			// trace as the opposite kind.
			Features f = features(ridgeMask, frame, o, band, band2, 1, small, flankBand(pockets, w, h, reach));
			result.ridges = f.lines();
			result.shapes.addAll(f.shapes());
		}
		if (o.which != Which.ridges) {
			Features f = features(valleyMask, frame, o, band, band2, -1, small, flankBand(plateaus, w, h, reach));
			result.valleys = f.lines();
			result.shapes.addAll(f.shapes());
		}
		return result;
	}

	/** The cells within reach of any set cell, or null when none is set. */
	private static boolean[] flankBand(boolean[] of, int w, int h, int reach) {
		boolean any = false;
		for (boolean b : of)
			if (b) { any = true; break; }
		if (!any)
			return null;
		boolean[] not = new boolean[of.length];
		for (int i = 0; i < of.length; i++)
			not[i] = !of[i];
		double[] d2 = DistanceTransform.squaredDistanceToOutside(not, w, h, false);
		double r = reach;
		boolean[] out = new boolean[of.length];
		for (int i = 0; i < of.length; i++)
			out[i] = d2[i] <= r * r;
		return out;
	}
	private static float[] pass(float[] weighted, float[] covered, int w, int h, double sigma) {
		float[] v = BitmapTracer.gaussianBlur(weighted, w, h, sigma);
		if (covered == null)
			return v;
		float[] c = BitmapTracer.gaussianBlur(covered, w, h, sigma);
		float[] out = new float[w * h];
		for (int i = 0; i < w * h; i++)
			out[i] = c[i] > 1e-4f ? v[i] / c[i] : 0;
		return out;
	}

	/** A masked Gaussian blur for a wide sigma, computed on a grid coarsened by
	    sigma / 4 and bilinearly scaled back up. */
	static float[] widePass(float[] values, float[] covered, int w, int h, double sigma) {
		// The grid shrinks by k = floor(sigma / 4); for sigma 16 it is 4, so the blur runs at
		// sigma 4 on a grid a sixteenth the size.
		int k = Math.max(1, (int) Math.floor(sigma / 4));
		if (k <= 1) {
			float[] v = BitmapTracer.gaussianBlur(values, w, h, sigma);
			if (covered == null)
				return v;
			float[] c = BitmapTracer.gaussianBlur(covered, w, h, sigma);
			float[] out = new float[w * h];
			for (int i = 0; i < w * h; i++)
				out[i] = c[i] > 1e-4f ? v[i] / c[i] : 0;
			return out;
		}
		int cw = (w + k - 1) / k, ch = (h + k - 1) / k;
		float[] sv = new float[cw * ch], sc = new float[cw * ch];
		for (int y = 0; y < ch; y++) {
			for (int x = 0; x < cw; x++) {
				float sum = 0, cnt = 0;
				for (int sy = y * k; sy < Math.min(h, (y + 1) * k); sy++)
					for (int sx = x * k; sx < Math.min(w, (x + 1) * k); sx++) {
						int i = sy * w + sx;
						float c = covered != null ? covered[i] : 1;
						// Values are already weighted by coverage, so summing both and dividing
						// later gives the covered mean.
						sum += values[i];
						cnt += c;
					}
				sv[y * cw + x] = sum;
				sc[y * cw + x] = cnt;
			}
		}
		float[] bv = BitmapTracer.gaussianBlur(sv, cw, ch, sigma / k);
		float[] bc = BitmapTracer.gaussianBlur(sc, cw, ch, sigma / k);
		int n = cw * ch;
		float[] coarse = new float[n];
		for (int i = 0; i < n; i++)
			coarse[i] = bc[i] > 1e-4f ? bv[i] / bc[i] : 0;
		float[] out = new float[w * h];
		for (int y = 0; y < h; y++) {
			// Cell centers map to coarse coordinates, clamped at the borders so edge cells take
			// the nearest coarse value.
			double fy = Math.max(0, Math.min(ch - 1.0, (y + 0.5) / k - 0.5));
			int y0 = (int) fy, y1 = Math.min(ch - 1, y0 + 1);
			float ty = (float) (fy - y0);
			for (int x = 0; x < w; x++) {
				double fx = Math.max(0, Math.min(cw - 1.0, (x + 0.5) / k - 0.5));
				int x0 = (int) fx, x1 = Math.min(cw - 1, x0 + 1);
				float tx = (float) (fx - x0);
				float a = coarse[y0 * cw + x0] * (1 - tx) + coarse[y0 * cw + x1] * tx;
				float b = coarse[y1 * cw + x0] * (1 - tx) + coarse[y1 * cw + x1] * tx;
				out[y * w + x] = a * (1 - ty) + b * ty;
			}
		}
		return out;
	}

	/** The maximum (or minimum) over the square of radius r around each cell. */
	static double[] extremes(double[] v, int w, int h, int r, boolean wantMax) {
		// A radius of 0 returns the input array itself, not a copy.
		if (r <= 0)
			return v;
		// The square maximum is split into a row pass then a column pass, the same result at 2r +
		// 1 reads per cell per pass.
		double[] rows = new double[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double e = v[y * w + x];
				for (int dx = Math.max(0, x - r); dx <= Math.min(w - 1, x + r); dx++) {
					double c = v[y * w + dx];
					if (wantMax ? c > e : c < e)
						e = c;
				}
				rows[y * w + x] = e;
			}
		double[] out = new double[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double e = rows[y * w + x];
				for (int dy = Math.max(0, y - r); dy <= Math.min(h - 1, y + r); dy++) {
					double c = rows[dy * w + x];
					if (wantMax ? c > e : c < e)
						e = c;
				}
				out[y * w + x] = e;
			}
		return out;
	}

}
