package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.ContourBuilder;
import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.compute.GenerationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

// The 3D relief of one or more imported heightmaps. Each HeightMap is anchored by a frame path
// and stretched over that frame's bounds. Where frames overlap, the highest surface wins.

/// Heightfield reliefs, several independent ones sharing one machine pass.
public final class ReliefSurface {

    record Entry(HeightMap map, Rect2 rect, double depth, List<DetailField> details,
                 double hMax, double engraveMax) {

        Entry(HeightMap map, Rect2 rect, double depth) {
            this(map, rect, depth, List.of());
        }

        Entry(HeightMap map, Rect2 rect, double depth, List<DetailField> details) {
            this(map, rect, depth, List.copyOf(details),
                    largest(details, SurfaceDetail.Carve.emboss),
                    largest(details, SurfaceDetail.Carve.engrave));
        }

        private static double largest(List<DetailField> details, SurfaceDetail.Carve carve) {
            double m = 0;
            boolean any = false;
            for (DetailField f : details) {
                if (f.detail.carve != carve) continue;
                // The first height seeds the result so a NaN height is not compared against the 0
                // start.
                m = any ? swiftMax(m, f.detail.height) : f.detail.height;
                any = true;
            }
            return any ? m : 0;
        }

        /// Model depth plus the tallest emboss.
        double baseDepth() { return depth + hMax; }

        /// Model depth plus the tallest emboss and the deepest engrave.
        double fullDepth() { return depth + hMax + engraveMax; }

        /// A point's detail offset. The largest raise and the deepest sink over the point add,
        /// less the tallest emboss.
        double detailOffset(Vec2 p) {
            if (details.isEmpty()) return 0;
            double raise = 0, sink = 0;
            for (DetailField f : details) {
                double o = f.offset(p);
                // Only the strongest raise and the deepest sink count, so overlapping details of
                // the same kind never stack.
                if (o > raise) { raise = o; }
                else if (o < sink) { sink = o; }
            }
            // Subtracting hMax keeps the tallest emboss at z 0, so the top of the relief never
            // rises above the model's zero plane. With hMax 1, a 1 raise gives 0 and no detail
            // gives -1.
            return raise + sink - hMax;
        }
    }

    /// One detail's paths turned into a distance field.
    public static final class DetailField {

        public final SurfaceDetail detail;
        public final boolean open;
        public final DistanceField field;
        public final Rect2 bounds;

        /// Padding the field keeps around the paths.
        public static final double fieldMargin = 3;
        /// Ceiling on the grid's cell count, trading resolution for memory on a huge model.
        public static final int maxCells = 4_000_000;

        DetailField(SurfaceDetail detail, List<List<Vec2>> loops, boolean open, double cellSize) {
            this.detail = detail;
            this.open = open;

            // At most 0.2, finer for a bevel or a stroke width, but never below 0.03.
            double cell = Math.min(cellSize, 0.2);
            if (detail.bevel() > 0) cell = Math.min(cell, detail.bevel() / 4);
            if (open) cell = Math.min(cell, detail.lineWidth / 4);
            cell = Math.max(0.03, cell);

            // An open path is inflated by half its line width, so its field needs that much more
            // room.
            double margin = (open ? detail.halfLineWidth() : 0) + fieldMargin;
            this.field = new DistanceField(loops, margin, cell, maxCells);
            Rect2 b = Rect2.empty;
            for (List<Vec2> l : loops) b = b.union(Geometry.bounds(l));
            this.bounds = b.expanded(margin);
        }

        /// The offset here, 0 outside the field's bounds.
        double offset(Vec2 p) {
            if (!bounds.contains(p)) return 0;
            return DetailProfile.offset(field.sample(p), open, detail);
        }

        /// How far a point lies outside the detail's shape, negative inside it.
        public double distanceOutside(Vec2 p) {
            if (bounds.contains(p)) {
                double d = field.sample(p);
                // Very negative samples mark no valid distance; fall through to the bounds distance.
                if (d > -1e8) return open ? Math.abs(d) - detail.halfLineWidth() : -d;
            }
            // Outside the field, the distance to its bounds plus the margin.
            double dx = Math.max(Math.max(bounds.minX() - p.x(), 0), p.x() - bounds.maxX());
            double dy = Math.max(Math.max(bounds.minY() - p.y(), 0), p.y() - bounds.maxY());
            // The margin is added so a point just outside the bounds is never nearer than a
            // sampled point inside the field.
            return Math.sqrt(dx * dx + dy * dy) + fieldMargin;
        }
    }

    final List<Entry> entries;

    /// The finest frame cell, 0.2 with no frame.
    public final double cellSize;

    /// The finest cell any detail field uses, or null with none.
    public final Double detailCellSize;

    /// The flat board the reliefs stand on, or null for a standalone relief.
    public final Background background;

    /// Flat ground around the reliefs, machined down to `floor`, optionally only within `band`
    /// of the model.
    public static final class Background {
        public final Rect2 board;
        /// Machined floor depth, negative below the board.
        public final double floor;
        /// How far from the model the floor is machined, or null for the whole board.
        public final Double band;
        /// The area that gets machined: the reliefs' bounds grown by `band` and clipped to the
        /// board, or the whole board without a band.
        public final Rect2 area;
        final double cell;
        final int nx, ny;
        /// Which grid cells the model covers.
        final boolean[] onModel;
        /// Per cell, the distance to the nearest floor cell and to the nearest model cell.
        final float[] toFloor, toModel;

        Background(ReliefSurface surface, Rect2 board, double floor, Double band) {
            this.board = board;
            this.floor = floor;
            this.band = band;
            // Coarsen the grid until it stays under 8M cells.
            double cell;
            // The starting cell is the frame cell clamped to 0.1..0.5, and each step grows it by
            // 25%. For example, a 4000 by 4000 board starting at 0.5 has 64M cells, and 0.5 x
            // 1.25^3 ≈ 0.98 brings that to about 16.7M, so the loop keeps going.
            for (cell = swiftMax(0.1, swiftMin(0.5, surface.cellSize));
                 board.width() / cell * (board.height() / cell) > 8_000_000;
                 cell *= 1.25) {}
            this.cell = cell;
            // At least one cell on each axis, so a zero-width board still indexes.
            nx = Math.max(1, (int) Math.ceil(board.width() / cell));
            ny = Math.max(1, (int) Math.ceil(board.height() / cell));

            boolean[] on = new boolean[nx * ny];
            for (int j = 0; j < ny; j++) {
                for (int i = 0; i < nx; i++) {
                    on[j * nx + i] = surface.modelCovers(new Vec2(
                            board.minX() + (i + 0.5) * cell, board.minY() + (j + 0.5) * cell));
                }
            }
            onModel = on;
            boolean[] off = new boolean[on.length];
            for (int k = 0; k < on.length; k++) off[k] = !on[k];
            // Model cells measure their distance to the nearest floor cell, and floor cells
            // measure theirs to the nearest model cell, each in units of cells converted to length
            // by `distances`.
            toFloor = distances(DistanceTransform.squaredDistanceToOutside(on, nx, ny, false), cell);
            toModel = distances(DistanceTransform.squaredDistanceToOutside(off, nx, ny, false), cell);

            if (band != null) {
                Rect2 r = Rect2.empty;
                for (Entry e : surface.entries) r = r.union(e.rect());
                double b = band;
                Rect2 grown = new Rect2(r.minX() - b, r.minY() - b, r.maxX() + b, r.maxY() + b);
                area = new Rect2(swiftMax(board.minX(), grown.minX()),
                        swiftMax(board.minY(), grown.minY()),
                        swiftMin(board.maxX(), grown.maxX()),
                        swiftMin(board.maxY(), grown.maxY()));
            } else {
                area = board;
            }
        }

        private static float[] distances(double[] squared, double cell) {
            float[] out = new float[squared.length];
            for (int k = 0; k < squared.length; k++) out[k] = (float) (Math.sqrt(squared[k]) * cell);
            return out;
        }

        /// The grid cell a point falls in, -1 off the board.
        private int index(Vec2 p) {
            if (!board.contains(p)) return -1;
            int i = Math.min(nx - 1, Math.max(0, (int) ((p.x() - board.minX()) / cell)));
            int j = Math.min(ny - 1, Math.max(0, (int) ((p.y() - board.minY()) / cell)));
            return j * nx + i;
        }

        /// Whether the floor is machined here: anywhere on the board without a band, only
        /// within the band of the model otherwise.
        boolean machines(Vec2 p) {
            int k = index(p);
            if (k < 0) return false;
            if (band == null) return true;
            return toModel[k] <= band;
        }

        /// The floor for a footprint patch, -inf off the board.
        double toolZ(Vec2 p, Footprint footprint, ReliefSurface surface) {
            int k = index(p);
            if (k < 0) return Double.NEGATIVE_INFINITY;
            // Off the model by both the grid and the exact test, the whole floor depth applies
            // without walking the footprint.
            if (!onModel[k] && !surface.modelCovers(p)) return floor;
            // More than the footprint radius plus two cells from any floor cell, no footprint
            // point can reach the floor, so the board does not limit the tool here.
            if (toFloor[k] > footprint.radius() + 2 * cell) return Double.NEGATIVE_INFINITY;
            // What the whole patch drops to, not just the centre.
            double z = Double.NEGATIVE_INFINITY;
            for (Footprint.Point fp : footprint.points) {
                double h = fp.height();
                // Skip points that cannot lower z, whether z is already at or below what this
                // point gives or a NaN comparison fails.
                if (!(z < floor - h)) continue;
                Vec2 q = p.plus(fp.offset());
                if (board.contains(q) && !surface.modelCovers(q)) z = floor - h;
            }
            return z;
        }

        /// The distance to the nearest relief point, null off the board.
        Double distanceToModel(Vec2 p) {
            int k = index(p);
            return k < 0 ? null : (double) toModel[k];
        }

        /// Loops at `distance` from the model, traced over the grid, so they are smooth to
        /// roughly one cell.
        List<List<Vec2>> offsetLoops(double distance) {
            // Half a cell is added because distances run between cell centres; a level at distance
            // 0 still traces just outside model cells.
            float level = (float) (distance + 0.5 * cell);
            ContourBuilder b = new ContourBuilder(
                    new Vec2(board.minX() - 0.5 * cell, board.minY() - 0.5 * cell), cell, nx + 2, ny + 2);
            // A ring of "below" cells turns a level that runs off the board into a closed loop
            // rather than an open line.
            for (int j = -1; j < ny; j++) {
                for (int i = -1; i < nx; i++) {
                    b.addCell(i + 1, j + 1,
                            node(level, i, j), node(level, i + 1, j),
                            node(level, i + 1, j + 1), node(level, i, j + 1));
                }
            }
            return b.loops(0.02, 0);
        }

        private float node(float level, int i, int j) {
            // Nodes off the grid are far below any level, so contours that leave the board close
            // around its edge.
            if (i < 0 || j < 0 || i >= nx || j >= ny) return -1e30f;
            return level - toModel[j * nx + i];
        }
    }

    /// Builds a relief from every listed frame that has both a model and a path with a
    /// non-empty bounds, in `frameIDs` order.
    public ReliefSurface(Project project, List<UUID> frameIDs) {
        List<Entry> list = new ArrayList<>();
        for (UUID id : frameIDs) {
            PlacedModel m = project.model(id);
            VectorPath frame = null;
            for (VectorPath p : project.paths) {
                if (p.id.equals(id)) { frame = p; break; }
            }
            if (m == null || frame == null) continue;
            HeightMap map = HeightMap.fromPNG(m.heights, m.mask);
            Rect2 r = frame.bounds();
            if (r.width() > 0 && r.height() > 0) {
                // The size of one source pixel on the frame.
                double cell = Math.min(r.width() / map.width, r.height() / map.height);
                list.add(new Entry(map, r, Math.max(0, m.depth), detailFields(project, m, cell)));
            }
        }
        this.entries = List.copyOf(list);
        double cs = 0.2;
        boolean any = false;
        for (Entry e : list) {
            // This is the same pixel size as the detail cell, and the finest over all entries. 0.2
            // only stays when there is no entry.
            double c = Math.min(e.rect().width() / e.map().width, e.rect().height() / e.map().height);
            cs = any ? Math.min(cs, c) : c;
            any = true;
        }
        this.cellSize = cs;
        Double dc = null;
        for (Entry e : list) for (DetailField f : e.details()) {
            dc = dc == null ? f.field.cellSize : Math.min(dc, f.field.cellSize);
        }
        this.detailCellSize = dc;
        this.background = null;
    }

    /// The same reliefs standing on a board whose floor is machined down to `floor`.
    public ReliefSurface withBackground(Rect2 board, double floor, Double band) {
        // The background samples this surface's model, so it is built from the surface without a
        // background.
        return new ReliefSurface(this, new Background(this, board, floor, band));
    }

    private ReliefSurface(ReliefSurface other, Background background) {
        // The entries list is immutable, so sharing it between both surfaces is fine.
        this.entries = other.entries;
        this.cellSize = other.cellSize;
        this.detailCellSize = other.detailCellSize;
        this.background = background;
    }

    static List<DetailField> detailFields(Project project, PlacedModel model, double cellSize) {
        List<DetailField> out = new ArrayList<>();
        for (SurfaceDetail d : model.details) {
            if (!d.shapesSurface()) continue;
            List<List<Vec2>> closed = new ArrayList<>();
            List<List<Vec2>> open = new ArrayList<>();
            for (VectorPath raw : project.detailPaths(d)) {
                VectorPath m = raw.cleaned();
                if (m.closed() && m.points().size() >= 3) {
                    closed.add(m.points());
                } else if (!m.closed() && m.points().size() >= 2) {
                    // An open path becomes a closed loop by walking it there and back.
                    List<Vec2> folded = new ArrayList<>(m.points());
                    for (int i = m.points().size() - 1; i >= 0; i--) folded.add(m.points().get(i));
                    open.add(folded);
                }
            }
            if (!closed.isEmpty()) out.add(new DetailField(d, closed, false, cellSize));
            if (!open.isEmpty()) out.add(new DetailField(d, open, true, cellSize));
        }
        return out;
    }

    public boolean isEmpty() { return entries.isEmpty(); }

    /// Whether any relief carries a detail that shapes the surface.
    public boolean hasDetail() {
        for (Entry e : entries) if (!e.details().isEmpty()) return true;
        return false;
    }

    /// The tallest emboss over all reliefs, 0 with no entry.
    public double embossHeight() {
        double m = 0; boolean any = false;
        for (Entry e : entries) { m = any ? swiftMax(m, e.hMax()) : e.hMax(); any = true; }
        return any ? m : 0;
    }

    /// Whether any detail reaches `p` within `distance`, across every entry.
    public boolean detailCovers(Vec2 p, double distance) {
        for (Entry e : entries) {
            if (e.details().isEmpty()) continue;
            for (DetailField f : e.details()) if (f.distanceOutside(p) <= distance) return true;
        }
        return false;
    }

    /// Entry `i`'s height map with its details baked in, scaled to its full depth.
    public PlacedModel.Detailed compositeMap(int i) {
        Entry e = entries.get(i);
        if (e.details().isEmpty()) return new PlacedModel.Detailed(e.map(), e.depth());
        // 2x the source, or the source as-is when that would not fit.
        int k = e.map().width * e.map().height * 4 <= DetailField.maxCells ? 2 : 1;
        int w = e.map().width * k, h = e.map().height * k;
        double full = e.fullDepth();
        float[] values = new float[w * h];
        boolean[] mask = e.map().mask == null ? null : new boolean[w * h];
        double cw = e.rect().width() / w, ch = e.rect().height() / h;
        IntStream.range(0, h).parallel().forEach(y -> {
            // Rows run top-down in the image while y rises upward in the model, so row 0 sits at
            // maxY.
            double py = e.rect().maxY() - (y + 0.5) * ch;
            for (int x = 0; x < w; x++) {
                // Covered wherever the source under it is covered.
                int sx = x / k, sy = y / k;
                if (!e.map().isCovered(sx, sy)) continue;
                double px = e.rect().minX() + (x + 0.5) * cw;
                // The -0.5 maps a point to pixel-centre coordinates, so the centre of pixel 0 is
                // at fx 0.
                double fx = (px - e.rect().minX()) / e.rect().width() * e.map().width - 0.5;
                double fy = (e.rect().maxY() - py) / e.rect().height() * e.map().height - 0.5;
                // A map value of 1 is the surface top at z 0, and 0 lies at -depth.
                double z = (e.map().sample(fx, fy) - 1.0) * e.depth()
                        + e.detailOffset(new Vec2(px, py));
                // z runs from -full to 0, so this normalises it into 0..1 against the full depth,
                // clamped.
                values[y * w + x] = (float) Math.min(1, Math.max(0, (z + full) / full));
            }
        });
        if (mask != null) {
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                mask[y * w + x] = e.map().isCovered(x / k, y / k);
            }
        }
        return new PlacedModel.Detailed(new HeightMap(w, h, values, mask), full);
    }

    public List<Rect2> frames() {
        if (background != null) return List.of(background.area);
        List<Rect2> out = new ArrayList<>(entries.size());
        for (Entry e : entries) out.add(e.rect());
        return out;
    }

    public double modelDepth() {
        double m = 0; boolean any = false;
        for (Entry e : entries) { m = any ? swiftMax(m, e.baseDepth()) : e.baseDepth(); any = true; }
        return any ? m : 0;
    }

    /// The deepest point of any relief, engraving and background floor included.
    public double maxDepth() {
        double m = 0; boolean any = false;
        for (Entry e : entries) { m = any ? swiftMax(m, e.fullDepth()) : e.fullDepth(); any = true; }
        // The floor is negative below the board, so its negation is a depth to compare against the
        // reliefs.
        return swiftMax(any ? m : 0, background != null ? -background.floor : 0);
    }

    /// The highest relief surface z at a point, or null where no relief covers it.
    public Double z(Vec2 at) {
        Double best = null;
        for (Entry e : entries) {
            if (!e.rect().contains(at)) continue;
            double fx = (at.x() - e.rect().minX()) / e.rect().width() * e.map().width - 0.5;
            double fy = (e.rect().maxY() - at.y()) / e.rect().height() * e.map().height - 0.5;
            if (!covered(e.map(), fx, fy)) continue;
            double z = (e.map().sample(fx, fy) - 1.0) * e.depth() + e.detailOffset(at);
            // With overlapping frames the highest surface wins, and only covered pixels take part.
            best = swiftMax(best != null ? best : Double.NEGATIVE_INFINITY, z);
        }
        return best;
    }

    /// Whether the map machines at a map coordinate, nearest pixel clamped into bounds.
    static boolean covered(HeightMap map, double fx, double fy) {
        if (map.mask == null) return true;
        // The nearest pixel is clamped, so points on the frame edge stay inside the mask.
        int cx = Math.min(map.width - 1, Math.max(0, CFormat.roundedInt(fx)));
        int cy = Math.min(map.height - 1, Math.max(0, CFormat.roundedInt(fy)));
        return map.mask[cy * map.width + cx];
    }

    /// Whether any relief carries a mask, or a background limits the machined area.
    public boolean hasMask() {
        if (background != null) return true;
        for (Entry e : entries) if (e.map().mask != null) return true;
        return false;
    }

    /// Whether anything machines here at all.
    public boolean covers(Vec2 p) {
        if (modelCovers(p)) return true;
        if (background == null) return false;
        return background.machines(p);
    }

    /// Whether a relief is present here at all.
    public boolean modelCovers(Vec2 p) {
        for (Entry e : entries) {
            if (!e.rect().contains(p)) continue;
            double fx = (p.x() - e.rect().minX()) / e.rect().width() * e.map().width - 0.5;
            double fy = (e.rect().maxY() - p.y()) / e.rect().height() * e.map().height - 0.5;
            if (covered(e.map(), fx, fy)) return true;
        }
        return false;
    }

    /// Maximum that keeps `x` when `y` is NaN.
    static double swiftMax(double x, double y) { return y >= x ? y : x; }

    /// Minimum that keeps `x` when `y` is NaN.
    static double swiftMin(double x, double y) { return y < x ? y : x; }

    /// Sample points under a tool, each with the tool profile's height there.
    public static final class Footprint {
        public record Point(Vec2 offset, double height) { }
        public final List<Point> points;

        /// Farthest the footprint reaches from its centre, 0 with no points.
        public double radius() {
            double m = 0; boolean any = false;
            for (Point p : points) {
                double l = p.offset().length();
                m = any ? swiftMax(m, l) : l;
                any = true;
            }
            return any ? m : 0;
        }

        public Footprint(Tool tool, double spacing) {
            // The radius is at least one spacing, so a tool thinner than the spacing still samples
            // its neighbours.
            double r = Math.max(tool.radius(), spacing);
            int n = (int) Math.ceil(r / spacing);
            List<Point> pts = new ArrayList<>();
            for (int j = -n; j <= n; j++) for (int i = -n; i <= n; i++) {
                Vec2 d = new Vec2(i * spacing, j * spacing);
                // The small tolerance keeps grid points lying exactly on the radius from dropping
                // out through rounding.
                if (d.length() <= r + 1e-9) {
                    // Points past the tool's radius take the profile height at its edge.
                    Double h = tool.profileHeight(Math.min(d.length(), tool.radius()));
                    pts.add(new Point(d, h != null ? h : 0));
                }
            }
            this.points = List.copyOf(pts);
        }
    }

    /// The tool-tip z at a footprint position: the highest contact over the footprint, or the
    /// model depth where no relief is under it, raised to the background floor when there is one.
    public double toolZ(Vec2 at, Footprint footprint, double modelOffset) {
        double z = Double.NEGATIVE_INFINITY;
        for (Footprint.Point fp : footprint.points) {
            Double s = z(at.plus(fp.offset()));
            if (s != null) z = swiftMax(z, s - fp.height());
        }
        // With no relief under any footprint point, the tool goes to the model's base depth, and
        // modelOffset is not applied.
        double model = z == Double.NEGATIVE_INFINITY ? -modelDepth() : z + modelOffset;
        if (background == null) return model;
        // The background can only raise the result, since it returns -inf where it does not limit
        // the tool.
        return swiftMax(model, background.toolZ(at, footprint, this));
    }

    public double toolZ(Vec2 at, Footprint footprint) { return toolZ(at, footprint, 0); }

    public double[] toolZ(List<Vec2> at, Footprint footprint) { return toolZ(at, footprint, 0); }

    public double[] toolZ(List<Vec2> at, Footprint footprint, double modelOffset) {
        // Points are processed in parallel chunks, each checking for cancellation first.
        final int chunk = 2048;
        int chunks = (at.size() + chunk - 1) / chunk;
        // Captured once on the calling thread, since the chunks run on worker threads.
        GenerationContext ctx = GenerationContext.current();
        double[] out = new double[at.size()];
        IntStream.range(0, chunks).parallel().forEach(c -> {
            // A cancelled chunk leaves its entries at 0, so callers must check cancellation before
            // using the result.
            if (ctx.isCancelled()) return;
            int s = c * chunk;
            int e = Math.min(at.size(), s + chunk);
            for (int i = s; i < e; i++) out[i] = toolZ(at.get(i), footprint, modelOffset);
        });
        return out;
    }
}
