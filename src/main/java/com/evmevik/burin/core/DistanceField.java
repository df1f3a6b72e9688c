package com.evmevik.burin.core;

import com.evmevik.burin.core.compute.GenerationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A signed distance grid over closed loops. Every grid node holds its distance to the nearest
 * loop edge, positive inside the loops (even-odd, so holes count as outside) and negative
 * outside. The grid covers the loops' bounds grown by a margin, so offsets out to about the
 * margin can be read from it.
 *
 * <p>Each node also keeps the edge it is nearest to. The distances are exact distances to that
 * edge: edges are seeded into the nodes around them, then handed on to neighbouring nodes in two
 * sweeps. The toolpath strategies take offset contours ({@link #contours}), the medial axis
 * ({@link #medialAxis}) and samples from it.
 *
 * <p>Node (i, j) sits {@code (i, j) · cellSize} from the low corner of the grown bounds;
 * {@link #values} is row by row, {@code values[j · nx + i]}.
 */
public final class DistanceField {
    public final double cellSize;
    public final int nx, ny;
    /** Signed distance per node, row by row; positive inside. */
    public final float[] values;
    /** The largest node value: the distance from the edge to the deepest inside node. */
    public final float maxValue;

    private final double ox, oy;
    /** Loop edges a→b, with each edge's neighbours along its loop. */
    private final double[] ax, ay, bx, by;
    private final int[] prevEdge, nextEdge;
    /** The edge each node is nearest to. */
    private final int[] nearest;
    /** Edges by bucket (CSR), for exact nearest-edge queries. */
    private final double bucketSize;
    private final int bucketsX, bucketsY;
    private final int[] bucketStart, bucketEdges;

    /** Medial-axis branches are kept where the two nearest edges are at least this far apart, in
     *  degrees, seen from the axis. */
    private static final double defaultAxisAngle = 20;

    public DistanceField(List<List<Vec2>> loops, double margin, double cellSize) {
        this(loops, margin, cellSize, defaultMaxCells());
    }

    public DistanceField(List<List<Vec2>> loops, double margin, double cellSize, int maxCells) {
        // Edges of every loop with two or more points, closing edge included.
        int count = 0;
        // A loop of n points gives n edges, the closing one included, so a two-point loop gives
        // a→b and b→a. Loops of fewer than two points give none.
        for (List<Vec2> l : loops) if (l.size() >= 2) count += l.size();
        ax = new double[count]; ay = new double[count]; bx = new double[count]; by = new double[count];
        prevEdge = new int[count]; nextEdge = new int[count];
        int e = 0;
        for (List<Vec2> l : loops) {
            int n = l.size();
            if (n < 2) continue;
            int first = e;
            for (int i = 0; i < n; i++, e++) {
                Vec2 a = l.get(i), b = l.get((i + 1) % n);
                ax[e] = a.x(); ay[e] = a.y(); bx[e] = b.x(); by[e] = b.y();
                // Neighbours wrap within the loop: its first edge's previous edge is its last, and
                // its last edge's next is its first.
                prevEdge[e] = i == 0 ? first + n - 1 : e - 1;
                nextEdge[e] = i == n - 1 ? first : e + 1;
            }
        }
        Rect2 b = bounds(loops);
        if (count == 0 || b.isEmpty()) {
            // Nothing to measure from: an empty grid.
            this.cellSize = cellSize;
            nx = 0; ny = 0; ox = 0; oy = 0;
            values = new float[0];
            nearest = new int[0];
            maxValue = 0;
            bucketSize = 1; bucketsX = 0; bucketsY = 0;
            // bucketStart keeps one entry so the bucket offsets stay well formed with no buckets.
            bucketStart = new int[1]; bucketEdges = new int[0];
            return;
        }
        // May be larger than the cellSize asked for, to keep the grid within maxCells nodes.
        double h = cellSize(loops, margin, cellSize, maxCells);
        this.cellSize = h;
        ox = b.minX() - margin;
        oy = b.minY() - margin;
        nx = nodes(b.width() + 2 * margin, h);
        ny = nodes(b.height() + 2 * margin, h);
        int n = nx * ny;
        // d2 holds squared distances until step 3 turns them into signed distances in place.
        float[] d2 = new float[n];
        Arrays.fill(d2, Float.POSITIVE_INFINITY);
        nearest = new int[n];
        Arrays.fill(nearest, -1);

        // 1. Seed: every node within about a cell of an edge measures that edge.
        for (int s = 0; s < count; s++) {
            double len = DetMath.hypot(bx[s] - ax[s], by[s] - ay[s]);
            // Samples half a cell apart, so consecutive samples fall in the same or neighbouring
            // cells: an edge 3 long with h = 1 takes 6 steps, 7 samples.
            int steps = Math.max(1, (int) Math.ceil(len / (0.5 * h)));
            int lastI = Integer.MIN_VALUE, lastJ = Integer.MIN_VALUE;
            for (int t = 0; t <= steps; t++) {
                double px = ax[s] + (bx[s] - ax[s]) * t / steps, py = ay[s] + (by[s] - ay[s]) * t / steps;
                int gi = (int) Math.floor((px - ox) / h), gj = (int) Math.floor((py - oy) / h);
                if (gi == lastI && gj == lastJ) continue;
                lastI = gi; lastJ = gj;
                // A 4×4 block of nodes, from one before the sample's cell to two after, covers the
                // cell's corners and the ring around them.
                for (int j = Math.max(0, gj - 1); j <= Math.min(ny - 1, gj + 2); j++)
                    for (int i = Math.max(0, gi - 1); i <= Math.min(nx - 1, gi + 2); i++)
                        offer(d2, i, j, s);
            }
        }
        // 2. Hand the nearest edges on: a forward and a backward sweep over the 8 neighbours.
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                if (i > 0) offerFrom(d2, i, j, i - 1, j);
                if (j > 0) {
                    if (i > 0) offerFrom(d2, i, j, i - 1, j - 1);
                    offerFrom(d2, i, j, i, j - 1);
                    if (i < nx - 1) offerFrom(d2, i, j, i + 1, j - 1);
                }
            }
            for (int i = nx - 2; i >= 0; i--) offerFrom(d2, i, j, i + 1, j);
        }
        for (int j = ny - 1; j >= 0; j--) {
            for (int i = nx - 1; i >= 0; i--) {
                if (i < nx - 1) offerFrom(d2, i, j, i + 1, j);
                if (j < ny - 1) {
                    if (i < nx - 1) offerFrom(d2, i, j, i + 1, j + 1);
                    offerFrom(d2, i, j, i, j + 1);
                    if (i > 0) offerFrom(d2, i, j, i - 1, j + 1);
                }
            }
            for (int i = 1; i < nx; i++) offerFrom(d2, i, j, i - 1, j);
        }

        // 3. Sign, row by row from the even-odd crossings of the row's line.
        int[] rowCount = new int[ny + 1];
        for (int s = 0; s < count; s++) {
            int[] span = rowSpan(s);
            // rowSpan may include rows the edge misses; crosses() keeps only real crossings.
            for (int j = span[0]; j <= span[1]; j++) if (crosses(s, oy + j * h)) rowCount[j + 1]++;
        }
        for (int j = 0; j < ny; j++) rowCount[j + 1] += rowCount[j];
        double[] xs = new double[rowCount[ny]];
        int[] fill = Arrays.copyOf(rowCount, ny);
        for (int s = 0; s < count; s++) {
            int[] span = rowSpan(s);
            for (int j = span[0]; j <= span[1]; j++) {
                double y = oy + j * h;
                if (crosses(s, y)) xs[fill[j]++] = crossingX(s, y);
            }
        }
        float max = Float.NEGATIVE_INFINITY;
        for (int j = 0; j < ny; j++) {
            int from = rowCount[j], to = rowCount[j + 1];
            Arrays.sort(xs, from, to);
            int passed = from;
            for (int i = 0; i < nx; i++) {
                double x = ox + i * h;
                // Inside when an odd number of crossings lie to the right of the node.
                while (passed < to && xs[passed] <= x) passed++;
                boolean inside = ((to - passed) & 1) == 1;
                int k = j * nx + i;
                float d = (float) Math.sqrt(d2[k]);
                d2[k] = inside ? d : -d;
                // Taken after signing, so when no node is inside maxValue is negative and
                // contours() returns nothing for levels at or above it.
                if (d2[k] > max) max = d2[k];
            }
        }
        values = d2;
        maxValue = max;

        // 4. Buckets of edges for exact queries.
        double w = nx * h, hh = ny * h;
        // Buckets are at least four cells wide, otherwise sized to hold about one edge each,
        // counting at most 65536 edges: w = hh = 100 with h = 0.5 and 100 edges gives buckets 10
        // wide, 10 × 10 of them.
        double bs = Math.max(4 * h, Math.sqrt(w * hh / Math.max(1, Math.min(count, 65536))));
        bucketSize = bs;
        bucketsX = Math.max(1, (int) Math.ceil(w / bs));
        bucketsY = Math.max(1, (int) Math.ceil(hh / bs));
        List<int[]> pairs = new ArrayList<>();
        int[] perBucket = new int[bucketsX * bucketsY + 1];
        for (int s = 0; s < count; s++) {
            double len = DetMath.hypot(bx[s] - ax[s], by[s] - ay[s]);
            // Pieces no longer than a bucket, each marking the buckets under its bounding box;
            // seen keeps an edge once per bucket.
            int pieces = Math.max(1, (int) Math.ceil(len / bs));
            HashSet<Integer> seen = new HashSet<>();
            for (int t = 0; t < pieces; t++) {
                double x0 = ax[s] + (bx[s] - ax[s]) * t / pieces, y0 = ay[s] + (by[s] - ay[s]) * t / pieces;
                double x1 = ax[s] + (bx[s] - ax[s]) * (t + 1) / pieces, y1 = ay[s] + (by[s] - ay[s]) * (t + 1) / pieces;
                int i0 = bucketX(Math.min(x0, x1)), i1 = bucketX(Math.max(x0, x1));
                int j0 = bucketY(Math.min(y0, y1)), j1 = bucketY(Math.max(y0, y1));
                for (int j = j0; j <= j1; j++)
                    for (int i = i0; i <= i1; i++) {
                        int bk = j * bucketsX + i;
                        if (seen.add(bk)) {
                            pairs.add(new int[] {bk, s});
                            perBucket[bk + 1]++;
                        }
                    }
            }
        }
        // Prefix sums: bucket k's edges are bucketEdges[bucketStart[k]] up to bucketStart[k + 1],
        // in ascending edge order.
        for (int k = 0; k < bucketsX * bucketsY; k++) perBucket[k + 1] += perBucket[k];
        bucketStart = perBucket;
        bucketEdges = new int[pairs.size()];
        int[] at = Arrays.copyOf(perBucket, bucketsX * bucketsY);
        for (int[] p : pairs) bucketEdges[at[p[0]]++] = p[1];
    }

    /** The cell size a field over {@code loops} with this margin gets: {@code resolution}, grown
     *  when the grid would otherwise exceed {@code maxCells} nodes (the compute budget's limit when
     *  null). */
    public static double cellSize(List<List<Vec2>> loops, double margin, double resolution, Integer maxCells) {
        // A resolution of zero or less falls back to ToolpathGenerator.fieldResolution.
        double h = resolution > 0 ? resolution : ToolpathGenerator.fieldResolution;
        Rect2 b = bounds(loops);
        if (b.isEmpty()) return h;
        double w = b.width() + 2 * margin, hh = b.height() + 2 * margin;
        // At least 4, the smallest grid nodes() allows (2 × 2). Node counts are multiplied as long
        // so large grids do not overflow.
        long limit = Math.max(4, maxCells != null ? maxCells : defaultMaxCells());
        if ((long) nodes(w, h) * nodes(hh, h) <= limit) return h;
        // Start from the size that spreads the area over the limit, then grow until the count fits.
        h = Math.max(h, Math.sqrt(w * hh / limit));
        while ((long) nodes(w, h) * nodes(hh, h) > limit) h *= 1.02;
        // For w = hh = 100, resolution 0.1 and a limit of 10000: 1001² nodes is too many, the
        // start size 1 gives 101² = 10201, still too many, and 1.02 gives 100² = 10000, which
        // fits.
        return h;
    }

    private static int defaultMaxCells() {
        return GenerationContext.current().budget.maxFieldCells();
    }

    private static int nodes(double extent, double h) {
        // ceil(extent / h) + 1 nodes, at least 2: extent 10 with h = 1 gives 11. The 1e-9 keeps a
        // ratio that only rounding pushes past a whole number from adding a node.
        return Math.max(2, (int) Math.ceil(extent / h - 1e-9) + 1);
    }

    private static Rect2 bounds(List<List<Vec2>> loops) {
        Rect2 b = Rect2.empty;
        for (List<Vec2> l : loops) if (l.size() >= 2) b = b.union(Geometry.bounds(l));
        return b;
    }

    // MARK: - Construction helpers

    private double edgeDistance2(double px, double py, int s) {
        // Clamped to the segment, so this is the distance to the edge, not to its line.
        double t = footParameter(px, py, s);
        double dx = px - ax[s] - (bx[s] - ax[s]) * t, dy = py - ay[s] - (by[s] - ay[s]) * t;
        return dx * dx + dy * dy;
    }

    private void offer(float[] d2, int i, int j, int s) {
        int k = j * nx + i;
        // Already this node's edge: measuring it again cannot improve the node.
        if (nearest[k] == s) return;
        double d = edgeDistance2(ox + i * cellSize, oy + j * cellSize, s);
        if (d < d2[k]) {
            d2[k] = (float) d;
            nearest[k] = s;
        }
    }

    private void offerFrom(float[] d2, int i, int j, int fi, int fj) {
        int s = nearest[fj * nx + fi];
        if (s >= 0) offer(d2, i, j, s);
    }

    /** Rows whose line might cross edge s. */
    private int[] rowSpan(int s) {
        double lo = Math.min(ay[s], by[s]), hi = Math.max(ay[s], by[s]);
        int j0 = Math.max(0, (int) Math.floor((lo - oy) / cellSize));
        int j1 = Math.min(ny - 1, (int) Math.ceil((hi - oy) / cellSize));
        return new int[] {j0, j1};
    }

    /** The half-open crossing test of {@link Geometry#contains}: a vertex on the line counts once. */
    private boolean crosses(int s, double y) {
        // Half-open: a horizontal edge never crosses, so crossingX never divides by zero.
        return (ay[s] > y) != (by[s] > y);
    }

    private double crossingX(int s, double y) {
        return ax[s] + (y - ay[s]) * (bx[s] - ax[s]) / (by[s] - ay[s]);
    }

    private int bucketX(double x) {
        return Math.max(0, Math.min(bucketsX - 1, (int) Math.floor((x - ox) / bucketSize)));
    }

    private int bucketY(double y) {
        return Math.max(0, Math.min(bucketsY - 1, (int) Math.floor((y - oy) / bucketSize)));
    }

    // MARK: - Reading

    /** The field at {@code p}, interpolated between the four surrounding nodes. Off the grid, the
     *  exact distance. */
    public double sample(Vec2 p) {
        // Empty or degenerate grid.
        if (nx < 2 || ny < 2) return exactDistance(p);
        double u = (p.x() - ox) / cellSize, v = (p.y() - oy) / cellSize;
        // Written negated so NaN coordinates also go to exactDistance.
        if (!(u >= 0 && v >= 0 && u <= nx - 1 && v <= ny - 1)) return exactDistance(p);
        // A point on the last row or column uses the last cell with a fraction of 1.
        int i = Math.min(nx - 2, (int) u), j = Math.min(ny - 2, (int) v);
        double fu = u - i, fv = v - j;
        int k = j * nx + i;
        double v00 = values[k], v10 = values[k + 1], v01 = values[k + nx], v11 = values[k + nx + 1];
        return (v00 * (1 - fu) + v10 * fu) * (1 - fv) + (v01 * (1 - fu) + v11 * fu) * fv;
    }

    /** The exact signed distance from {@code p} to the loops, not read off the grid: positive
     *  inside. */
    public double exactDistance(Vec2 p) {
        // No edges: every point is outside.
        if (ax.length == 0) return Double.NEGATIVE_INFINITY;
        double px = p.x(), py = p.y();
        double best = Double.POSITIVE_INFINITY;
        double u = (px - ox) / cellSize, v = (py - oy) / cellSize;
        boolean onGrid = nx >= 2 && ny >= 2 && u >= 0 && v >= 0 && u <= nx - 1 && v <= ny - 1;
        if (onGrid) {
            // The nearest edges of the surrounding nodes, and their neighbours, bound the search.
            int gi = Math.min(nx - 2, (int) u), gj = Math.min(ny - 2, (int) v);
            for (int j = Math.max(0, gj - 1); j <= Math.min(ny - 1, gj + 2); j++)
                for (int i = Math.max(0, gi - 1); i <= Math.min(nx - 1, gi + 2); i++) {
                    int s = nearest[j * nx + i];
                    if (s < 0) continue;
                    best = Math.min(best, edgeDistance2(px, py, s));
                    best = Math.min(best, edgeDistance2(px, py, prevEdge[s]));
                    best = Math.min(best, edgeDistance2(px, py, nextEdge[s]));
                }
            // Then every edge in the buckets within that distance.
            double r = Math.sqrt(best);
            // Any edge closer than r has a point inside the square of half-side r around p, and
            // the piece holding that point marked the bucket under it, so no closer edge is
            // missed.
            int i0 = bucketX(px - r), i1 = bucketX(px + r), j0 = bucketY(py - r), j1 = bucketY(py + r);
            for (int j = j0; j <= j1; j++)
                for (int i = i0; i <= i1; i++) {
                    int bk = j * bucketsX + i;
                    for (int q = bucketStart[bk]; q < bucketStart[bk + 1]; q++)
                        best = Math.min(best, edgeDistance2(px, py, bucketEdges[q]));
                }
        } else {
            for (int s = 0; s < ax.length; s++) best = Math.min(best, edgeDistance2(px, py, s));
        }
        double d = Math.sqrt(best);
        return inside(p) ? d : -d;
    }

    /** Even-odd inside test: from the grid where the point is clearly away from the edges,
     *  otherwise by counting crossings over every edge. */
    private boolean inside(Vec2 p) {
        if (nx >= 2 && ny >= 2) {
            double u = (p.x() - ox) / cellSize, v = (p.y() - oy) / cellSize;
            if (u >= 0 && v >= 0 && u <= nx - 1 && v <= ny - 1) {
                // The point is on the grid here, so sample() reads the nodes and never calls back
                // into exactDistance.
                double s = sample(p);
                // Within three cells of an edge the interpolated sign can be wrong, so the
                // crossings decide.
                if (Math.abs(s) > 3 * cellSize) return s > 0;
            }
        }
        boolean in = false;
        for (int s = 0; s < ax.length; s++) {
            // Counts crossings to the right of p, with the same half-open rule as the grid's
            // signs.
            if (crosses(s, p.y()) && p.x() < crossingX(s, p.y())) in = !in;
        }
        return in;
    }

    // MARK: - Contours

    /** The closed loops where the field equals {@code level}: positive levels lie inside the
     *  loops, negative ones outside. Loops run counter-clockwise around the area above the level,
     *  clockwise around holes in it. */
    public List<List<Vec2>> contours(double level) {
        return contours(level, 0.2 * cellSize);
    }

    /** {@link #contours(double)}, simplified to within {@code tolerance}. */
    public List<List<Vec2>> contours(double level, double tolerance) {
        // Also empty for a NaN level, or when no node rises above the level.
        if (nx < 2 || ny < 2 || !(maxValue > level)) return new ArrayList<>();
        ContourBuilder b = new ContourBuilder(new Vec2(ox, oy), cellSize, nx, ny);
        float lv = (float) level;
        for (int j = 0; j < ny - 1; j++) {
            int row = j * nx;
            for (int i = 0; i < nx - 1; i++) {
                int k = row + i;
                // Shifted so the builder traces the zero crossing.
                float v00 = values[k] - lv, v10 = values[k + 1] - lv;
                float v01 = values[k + nx] - lv, v11 = values[k + nx + 1] - lv;
                // Corners passed going round the cell: (i, j), (i + 1, j), (i + 1, j + 1), (i, j +
                // 1).
                b.addCell(i, j, v00, v10, v11, v01);
            }
        }
        return b.loops(tolerance, 0);
    }

    /** Contours of one field kept by level, so repeated passes trace each level once. */
    public static class ContourCache {
        public final DistanceField field;
        /**
         * Keys compare with Double.equals, so 0.0 and -0.0 are different levels.
         */
        private final Map<Double, List<List<Vec2>>> byLevel = new HashMap<>();

        public ContourCache(DistanceField field) {
            this.field = field;
        }

        public List<List<Vec2>> contours(double level) {
            // Tracing happens under the lock, so concurrent callers wait for it; every caller of a
            // level gets the same list.
            synchronized (byLevel) {
                List<List<Vec2>> c = byLevel.get(level);
                if (c == null) {
                    c = field.contours(level);
                    byLevel.put(level, c);
                }
                return c;
            }
        }
    }

    // MARK: - Medial axis

    /** The centre lines of the inside: branches between free ends and junctions, running into
     *  the loops' sharp corners. A closed branch repeats its first point at the end. */
    public List<List<Vec2>> medialAxis() {
        return medialAxis(defaultAxisAngle, 0);
    }

    /**
     * The centre lines of the inside. They cross a grid edge where its two nodes are nearest to
     * different edges of the loops whose nearest points lie at least {@code minAngle} degrees
     * apart, seen from the middle of the grid edge, and more than a cell apart; the crossing sits
     * where the two are equally far. Crossings closer than {@code minDistance} to the loops are left out. Within a cell two
     * crossings are joined, three or four meet at a junction. With no minimum distance, free ends
     * are carried on into the sharp corners they point at.
     */
    public List<List<Vec2>> medialAxis(double minAngle, double minDistance) {
        List<List<Vec2>> out = new ArrayList<>();
        if (nx < 2 || ny < 2) return out;
        // Two feet seen within minAngle of each other give a cosine at or above cosMax and are
        // rejected.
        double cosMax = DetMath.cos(Math.toRadians(minAngle));
        double floor = Math.max(0, minDistance);
        // Crossings by grid edge: horizontal edges at j·nx + i, vertical ones after them.
        int hEdges = nx * ny;
        Map<Integer, Integer> crossing = new HashMap<>();
        List<Vec2> points = new ArrayList<>();
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                int k = j * nx + i;
                if (i + 1 < nx) addCrossing(crossing, points, k, k + 1, k, cosMax, floor);
                if (j + 1 < ny) addCrossing(crossing, points, k, k + nx, hEdges + k, cosMax, floor);
            }
        }
        if (points.isEmpty()) return out;
        // Join the crossings cell by cell.
        List<List<Integer>> adjacent = new ArrayList<>();
        for (int p = 0; p < points.size(); p++) adjacent.add(new ArrayList<>());
        for (int j = 0; j < ny - 1; j++) {
            for (int i = 0; i < nx - 1; i++) {
                int k = j * nx + i;
                // Bottom, right, top and left grid edges of cell (i, j), in order round the cell.
                int[] edges = {k, hEdges + k + 1, k + nx, hEdges + k};
                List<Integer> here = new ArrayList<>(4);
                for (int e : edges) {
                    Integer p = crossing.get(e);
                    if (p != null) here.add(p);
                }
                if (here.size() == 2) {
                    join(adjacent, here.get(0), here.get(1));
                } else if (here.size() > 2) {
                    double sx = 0, sy = 0;
                    for (int p : here) {
                        sx += points.get(p).x();
                        sy += points.get(p).y();
                    }
                    // The junction is appended after the crossings, so points and adjacent keep
                    // matching indices.
                    int c = points.size();
                    points.add(new Vec2(sx / here.size(), sy / here.size()));
                    adjacent.add(new ArrayList<>());
                    for (int p : here) join(adjacent, c, p);
                }
            }
        }
        List<List<Integer>> branches = trace(adjacent);
        List<List<Vec2>> lines = new ArrayList<>();
        List<int[]> freeEnds = new ArrayList<>();
        for (List<Integer> br : branches) {
            List<Vec2> l = new ArrayList<>(br.size());
            for (int p : br) l.add(points.get(p));
            // A branch that closes on itself has no free end; an end with one neighbour is free.
            // freeEnds entries are {line index, 0 for the start or 1 for the end}.
            int first = br.get(0), last = br.get(br.size() - 1);
            if (first != last) {
                if (adjacent.get(first).size() == 1) freeEnds.add(new int[] {lines.size(), 0});
                if (adjacent.get(last).size() == 1) freeEnds.add(new int[] {lines.size(), 1});
            }
            lines.add(l);
        }
        if (minDistance <= 0) extendIntoCorners(lines, freeEnds, minAngle);
        for (List<Vec2> l : lines) {
            // Ring is judged before simplifying; a ring that simplifies below four points keeps
            // its unsimplified points.
            boolean ring = l.size() >= 4 && l.get(0).distance(l.get(l.size() - 1)) <= 1e-9;
            List<Vec2> s = Geometry.simplifyPolyline(l, 0.1 * cellSize, false);
            if (ring && s.size() < 4) s = l;
            // Open branches need two distinct ends after simplifying; rings are always kept.
            if (s.size() >= 2 && s.get(0).distance(s.get(s.size() - 1)) > 1e-9 || ring) out.add(s);
        }
        return out;
    }

    /** Records where the centre line crosses the grid edge between nodes k and m, if it does. */
    private void addCrossing(Map<Integer, Integer> crossing, List<Vec2> points, int k, int m, int edge,
                             double cosMax, double floor) {
        int s = nearest[k], t = nearest[m];
        // Both nodes strictly inside (NaN fails too), each with a nearest edge, and different
        // ones.
        if (s < 0 || t < 0 || s == t || !(values[k] > 0) || !(values[m] > 0)) return;
        // Node k is at (k % nx, k / nx).
        double kx = ox + (k % nx) * cellSize, ky = oy + (k / nx) * cellSize;
        double mx = ox + (m % nx) * cellSize, my = oy + (m / nx) * cellSize;
        double cx = (kx + mx) / 2, cy = (ky + my) / 2;
        double sk = footParameter(kx, ky, s), tm = footParameter(mx, my, t);
        double fkx = ax[s] + (bx[s] - ax[s]) * sk, fky = ay[s] + (by[s] - ay[s]) * sk;
        double fmx = ax[t] + (bx[t] - ax[t]) * tm, fmy = ay[t] + (by[t] - ay[t]) * tm;
        // Around a reflex corner neighbouring nodes see the corner's two edges at points a cell
        // apart at most; that is no centre line.
        double gx = fkx - fmx, gy = fky - fmy;
        // 2.25·h² is (1.5·h)²: feet within one and a half cells of each other are rejected.
        if (gx * gx + gy * gy <= 2.25 * cellSize * cellSize) return;
        double ux = fkx - cx, uy = fky - cy, vx = fmx - cx, vy = fmy - cy;
        double lu = Math.sqrt(ux * ux + uy * uy), lv = Math.sqrt(vx * vx + vy * vy);
        // A foot at the grid edge's midpoint gives no direction.
        if (lu < 1e-12 || lv < 1e-12 || (ux * vx + uy * vy) / (lu * lv) >= cosMax) return;
        // Where the two edges are equally far: node k is nearer s, node m nearer t.
        // Node k being as far from t as from s (a tie the sweeps broke either way) puts the
        // crossing on k itself, and likewise for m.
        double a;
        if (difference(kx, ky, s, t) >= 0) {
            a = 0;
        } else if (difference(mx, my, s, t) <= 0) {
            a = 1;
        } else {
            // Keeps difference ≤ 0 at lo and > 0 at hi; 30 halvings leave an interval of 2⁻³⁰ of a
            // grid edge.
            double lo = 0, hi = 1;
            for (int it = 0; it < 30; it++) {
                double mid = (lo + hi) / 2;
                if (difference(kx + (mx - kx) * mid, ky + (my - ky) * mid, s, t) <= 0) lo = mid;
                else hi = mid;
            }
            a = (lo + hi) / 2;
        }
        double px = kx + (mx - kx) * a, py = ky + (my - ky) * a;
        // Measured to s, which at the crossing is as far as t.
        if (Math.sqrt(edgeDistance2(px, py, s)) < floor) return;
        crossing.put(edge, points.size());
        points.add(new Vec2(px, py));
    }

    /** How much farther (px, py) lies from edge s than from edge t. */
    private double difference(double px, double py, int s, int t) {
        return Math.sqrt(edgeDistance2(px, py, s)) - Math.sqrt(edgeDistance2(px, py, t));
    }

    /** Where along edge s, from 0 at its start to 1 at its end, the point closest to (px, py)
     *  lies. */
    private double footParameter(double px, double py, int s) {
        double ex = bx[s] - ax[s], ey = by[s] - ay[s];
        double l2 = ex * ex + ey * ey;
        // A zero-length edge gives 0: its start point.
        return l2 > 0 ? Math.max(0, Math.min(1, ((px - ax[s]) * ex + (py - ay[s]) * ey) / l2)) : 0;
    }

    private static void join(List<List<Integer>> adjacent, int a, int b) {
        // No self-loops or repeated neighbours, so a list's size is the point's degree.
        if (a == b || adjacent.get(a).contains(b)) return;
        adjacent.get(a).add(b);
        adjacent.get(b).add(a);
    }

    /** Walks the crossing graph into branches between free ends and junctions, then the closed
     *  rings left over, each repeating its first point at the end. */
    private static List<List<Integer>> trace(List<List<Integer>> adjacent) {
        List<List<Integer>> out = new ArrayList<>();
        HashSet<Long> used = new HashSet<>();
        int n = adjacent.size();
        boolean[] visited = new boolean[n];
        for (int v = 0; v < n; v++) {
            // Branches start only at free ends and junctions; points of degree 2 are interior.
            if (adjacent.get(v).size() == 2 || adjacent.get(v).isEmpty()) continue;
            visited[v] = true;
            for (int w : adjacent.get(v)) {
                // Already walked from its other end.
                if (used.contains(pair(v, w, n))) continue;
                List<Integer> br = new ArrayList<>();
                br.add(v);
                int prev = v, cur = w;
                used.add(pair(prev, cur, n));
                while (true) {
                    br.add(cur);
                    // Stop at the next free end or junction, or at a point another branch took.
                    if (adjacent.get(cur).size() != 2 || visited[cur]) break;
                    visited[cur] = true;
                    List<Integer> a = adjacent.get(cur);
                    int next = a.get(0) == prev ? a.get(1) : a.get(0);
                    if (used.contains(pair(cur, next, n))) break;
                    used.add(pair(cur, next, n));
                    prev = cur;
                    cur = next;
                }
                out.add(br);
            }
        }
        for (int v = 0; v < n; v++) {
            if (visited[v] || adjacent.get(v).size() != 2) continue;
            List<Integer> ring = new ArrayList<>();
            // prev = -1 matches no neighbour, so the walk starts along the first.
            int prev = -1, cur = v;
            while (!visited[cur]) {
                visited[cur] = true;
                ring.add(cur);
                List<Integer> a = adjacent.get(cur);
                int next = a.get(0) == prev ? a.get(1) : a.get(0);
                prev = cur;
                cur = next;
            }
            ring.add(cur);
            if (ring.size() >= 3) out.add(ring);
        }
        return out;
    }

    private static long pair(int a, int b, int n) {
        // Unique for 0 ≤ a, b < n and the same for either order: n = 10 and (7, 3) give 37. Long
        // so that n² cannot overflow.
        return (long) Math.min(a, b) * n + Math.max(a, b);
    }

    /** Carries free branch ends on into the loops' sharp corners: a corner takes the nearest free
     *  end lying on its bisector, at the distance the end's depth puts it from the corner. */
    private void extendIntoCorners(List<List<Vec2>> lines, List<int[]> ends, double minAngle) {
        if (ends.isEmpty()) return;
        boolean[] taken = new boolean[ends.size()];
        for (int s = 0; s < ax.length; s++) {
            // The corner at the end of edge s, between s and the next edge.
            int t = nextEdge[s];
            double vx = bx[s], vy = by[s];
            double inX = bx[s] - ax[s], inY = by[s] - ay[s], outX = bx[t] - ax[t], outY = by[t] - ay[t];
            double li = Math.sqrt(inX * inX + inY * inY), lo = Math.sqrt(outX * outX + outY * outY);
            if (li < 1e-12 || lo < 1e-12) continue;
            // The walls from the corner, and the corner's opening angle.
            double e1x = -inX / li, e1y = -inY / li, e2x = outX / lo, e2y = outY / lo;
            double angle = DetMath.acos(Math.max(-1, Math.min(1, e1x * e2x + e1y * e2y)));
            // Only corners sharper than 180° less minAngle: with 20 degrees, under 160°.
            if (!(angle < Math.PI - Math.toRadians(minAngle))) continue;
            // u is the bisector between the walls; opposite walls (lu near 0) have none.
            double ux = e1x + e2x, uy = e1y + e2y, lu = Math.sqrt(ux * ux + uy * uy);
            if (lu < 1e-12) continue;
            ux /= lu;
            uy /= lu;
            // Only corners the inside opens from.
            double probe = Math.min(0.5 * cellSize, 0.01 * Math.min(li, lo));
            if (!inside(new Vec2(vx + ux * probe, vy + uy * probe))) continue;
            // A point on the bisector d from the corner lies d·sin(angle / 2) from both walls, so
            // an end at depth r is expected r / sin(angle / 2) away: at a 90° corner, depth 1
            // gives about 1.41.
            double sinHalf = DetMath.sin(angle / 2);
            int best = -1;
            double bestD = Double.POSITIVE_INFINITY;
            for (int q = 0; q < ends.size(); q++) {
                if (taken[q]) continue;
                List<Vec2> line = lines.get(ends.get(q)[0]);
                Vec2 e = ends.get(q)[1] == 0 ? line.get(0) : line.get(line.size() - 1);
                double dx = e.x() - vx, dy = e.y() - vy, d = Math.sqrt(dx * dx + dy * dy);
                double depth = sample(e);
                if (!(depth > 0)) continue;
                // On the bisector, at the distance its depth puts it from the corner.
                if (d > depth / sinHalf + 2 * cellSize || dx * ux + dy * uy < 0.5 * d) continue;
                if (d < bestD) {
                    bestD = d;
                    best = q;
                }
            }
            if (best < 0) continue;
            // An end is taken by one corner at most; corners claim ends in edge order.
            taken[best] = true;
            List<Vec2> line = lines.get(ends.get(best)[0]);
            Vec2 corner = new Vec2(vx, vy);
            // Prepended at a branch's start, appended at its end.
            if (ends.get(best)[1] == 0) line.add(0, corner);
            else line.add(corner);
        }
    }
}
