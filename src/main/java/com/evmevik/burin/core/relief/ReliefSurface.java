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
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

/// The relief to carve: one or more model frames, each a height map and its
/// mapping rect, carved below a shared top at z = 0. Where frames overlap, the
/// higher surface wins.
///
/// An optional ``background'' carves the board around the models down to a
/// set ``floor''; see ``withBackground(Rect2, double, Double)''. ``z()'' answers
/// only the models; ``toolZ'' includes the background.
public final class ReliefSurface {

    /// One carved frame: model, mapping rect, and depth, plus its surface details.
    ///
    /// ``hMax'' is the emboss height of the details and ``engraveMax'' the
    /// tallest engrave detail; both add to ``depth'' in ``fullDepth''.
    record Entry(HeightMap map, Rect2 rect, double depth, List<DetailField> details,
                 double hMax, double engraveMax) {

        Entry(HeightMap map, Rect2 rect, double depth) {
            this(map, rect, depth, List.of());
        }

        /// Derives ``hMax'' from the details' emboss height and ``engraveMax''
        /// from the tallest engrave detail.
        Entry(HeightMap map, Rect2 rect, double depth, List<DetailField> details) {
            this(map, rect, depth, List.copyOf(details),
                 PlacedModel.embossHeight(detailsOf(details)),
                 largest(details, SurfaceDetail.Carve.engrave));
        }

        private static List<SurfaceDetail> detailsOf(List<DetailField> fields) {
            List<SurfaceDetail> out = new ArrayList<>(fields.size());
            for (DetailField f : fields) out.add(f.detail);
            return out;
        }

        private static double largest(List<DetailField> details, SurfaceDetail.Carve carve) {
            double m = 0; boolean any = false;
            for (DetailField f : details) {
                if (f.detail.carve != carve) continue;
                // The first matching detail seeds the maximum, so a lone negative height is kept
                // rather than raised to zero.
                m = any ? ReliefSurface.swiftMax(m, f.detail.height) : f.detail.height;
                any = true;
            }
            return any ? m : 0;
        }

        /// Depth of the model plus its embossed details.
        double baseDepth() { return depth + hMax; }

        /// Total depth, engraved details included.
        double fullDepth() { return depth + hMax + engraveMax; }

        /// The combined detail offset at one surface point: the largest raise plus the
        /// deepest sink, shifted down by ``hMax''.
        double detailOffset(Vec2 p) {
            if (details.isEmpty()) return 0;
            double raise = 0, sink = 0;
            for (DetailField f : details) {
                double o = f.offset(p);
                // Only the single largest raise and deepest sink count, so overlapping details of
                // one sign do not stack.
                if (o > raise) raise = o;
                else if (o < sink) sink = o;
            }
            // Subtracting hMax puts the highest raise at the model's top level.
            return raise + sink - hMax;
        }

        /// Which detail cells have each sign on the map grid.
        DetailCells detailCells() {
            if (details.isEmpty()) return null;
            int w = map.width, h = map.height;
            boolean[] raised = new boolean[w * h], sunk = new boolean[w * h];
            double cw = rect.width() / w, ch = rect.height() / h;
            for (int y = 0; y < h; ++y) {
                // Row 0 is the top of the rect, so y counts downward from maxY.
                double py = rect.maxY() - (y + 0.5) * ch;
                for (int x = 0; x < w; ++x) {
                    Vec2 p = new Vec2(rect.minX() + (x + 0.5) * cw, py);
                    for (DetailField f : details) {
                        double o = f.offset(p);
                        if (o > 0) raised[y * w + x] = true;
                        else if (o < 0) sunk[y * w + x] = true;
                    }
                }
            }
            return new DetailCells(raised, sunk);
        }
    }

    /// Sign-classified detail cells: ``raised'' where a detail lifts the surface,
    /// ``sunk'' where one lowers it.
    record DetailCells(boolean[] raised, boolean[] sunk) {}

    final List<Entry> entries;

    /// The finest cell size among the models' maps.
    public final double cellSize;

    /// The finest distance-field resolution over this surface's detail fields,
    /// or ``null'' if there are none.
    public final Double detailCellSize;

    /// The material around the models, or ``null'' for a bare relief -- see
    /// ``withBackground(Rect2, double, Double)''.
    public final Background background;

    /// Whether an engraved detail reaches into ground that the shape mask removed
    /// from a model.
    public final boolean engraveOnClearedMargin;

    public ReliefSurface(Project project, List<UUID> frameIDs) {
        List<Entry> list = new ArrayList<>();
        for (UUID id : frameIDs) {
            PlacedModel m = project.model(id);
            VectorPath frame = null;
            for (VectorPath p : project.paths) {
                if (p.id.equals(id)) { frame = p; break; }
            }
            // Frames without a model or without a matching path are dropped.
            if (m == null || frame == null) continue;
            HeightMap map = HeightMap.fromPNG(m.heights, m.mask);
            Rect2 r = frame.bounds();
            // A degenerate frame rect gives no entry, since cell sizes would divide by zero.
            if (r.width() > 0 && r.height() > 0) {
                // The entry's cell size is the finer axis of its map spread over the rect.
                double cell = Math.min(r.width() / map.width, r.height() / map.height);
                list.add(new Entry(map, r, Math.max(0.0, m.depth), detailFields(project, m, cell)));
            }
        }
        this.entries = List.copyOf(list);
        // 0.2 is only the value kept when there are no entries.
        double cs = 0.2; boolean any = false;
        for (Entry e : list) {
            double c = Math.min(e.rect().width() / e.map().width, e.rect().height() / e.map().height);
            cs = any ? Math.min(cs, c) : c;
            any = true;
        }
        this.cellSize = cs;
        Double dc = null;
        for (Entry e : list) {
            for (DetailField f : e.details()) {
                dc = dc == null ? f.field.cellSize : Math.min(dc, f.field.cellSize);
            }
        }
        this.detailCellSize = dc;
        this.background = null;
        this.engraveOnClearedMargin = false;
    }

    private ReliefSurface(ReliefSurface other, List<Entry> entries, Background background) {
        this(other, entries, background, false);
    }

    private ReliefSurface(ReliefSurface other, List<Entry> entries, Background background,
                          boolean engraveOnClearedMargin) {
        this.entries = entries;
        this.cellSize = other.cellSize;
        this.detailCellSize = other.detailCellSize;
        this.background = background;
        this.engraveOnClearedMargin = engraveOnClearedMargin;
    }

    /// Distance fields for one placed model's surface-shaping details: closed paths
    /// form one field, open paths are folded back on themselves into another.
    static List<DetailField> detailFields(Project project, PlacedModel model, double cellSize) {
        List<DetailField> out = new ArrayList<>();
        for (SurfaceDetail d : model.details) {
            if (!d.shapesSurface()) continue;
            List<List<Vec2>> closed = new ArrayList<>(), open = new ArrayList<>();
            for (VectorPath raw : project.detailPaths(d)) {
                VectorPath m = raw.cleaned();
                if (m.closed() && m.points().size() >= 3) closed.add(m.points());
                else if (!m.closed() && m.points().size() >= 2) {
                    List<Vec2> folded = new ArrayList<>(m.points());
                    // An open path is followed by its reverse, making a closed loop whose field
                    // measures distance to the line.
                    for (int i = m.points().size() - 1; i >= 0; --i) folded.add(m.points().get(i));
                    open.add(folded);
                }
            }
            if (!closed.isEmpty()) out.add(new DetailField(d, closed, false, cellSize));
            if (!open.isEmpty()) out.add(new DetailField(d, open, true, cellSize));
        }
        return out;
    }

    public boolean isEmpty() { return entries.isEmpty(); }

    /// Whether any entry carries surface details.
    public boolean hasDetail() {
        for (Entry e : entries) if (!e.details().isEmpty()) return true;
        return false;
    }

    /// The largest detail emboss height among the entries.
    public double embossHeight() {
        double m = 0; boolean any = false;
        for (Entry e : entries) {
            m = any ? swiftMax(m, e.hMax()) : e.hMax();
            any = true;
        }
        return any ? m : 0;
    }

    /// Whether ``p'' lies within ``distance'' of any surface detail.
    public boolean detailCovers(Vec2 p, double distance) {
        for (Entry e : entries) {
            if (e.details().isEmpty()) continue;
            for (DetailField f : e.details()) if (f.distanceOutside(p) <= distance) return true;
        }
        return false;
    }

    /// The map for entry ``i'' to carve from, with its details baked in; small maps
    /// are sampled at twice their resolution.
    public PlacedModel.Detailed compositeMap(int i) {
        Entry e = entries.get(i);
        if (e.details().isEmpty()) return new PlacedModel.Detailed(e.map(), e.depth());
        // Doubling resolution multiplies the cell count by four; only maps whose doubled grid
        // stays within 4e6 cells are refined.
        int k = e.map().width * e.map().height * 4 <= 4_000_000 ? 2 : 1;
        int w = e.map().width * k, h = e.map().height * k;
        double full = e.fullDepth();
        float[] values = new float[w * h];
        boolean[] mask = e.map().mask == null ? null : new boolean[w * h];
        double cw = e.rect().width() / w, ch = e.rect().height() / h;
        IntStream.range(0, h).parallel().forEach(row -> {
            double py = e.rect().maxY() - (row + 0.5) * ch;
            for (int col = 0; col < w; ++col) {
                // Integer division maps each fine cell back to its source cell, so the source mask
                // decides coverage for all k by k subcells.
                int sx = col / k, sy = row / k;
                if (!e.map().isCovered(sx, sy)) continue;
                double px = e.rect().minX() + (col + 0.5) * cw;
                // Continuous map coordinates put cell centres at whole numbers, hence the
                // half-cell shift.
                double fx = (px - e.rect().minX()) / e.rect().width() * e.map().width - 0.5;
                double fy = (e.rect().maxY() - py) / e.rect().height() * e.map().height - 0.5;
                // Sample value 1 is the top at z = 0 and 0 is z = -depth, before the detail offset
                // is added.
                double z = (e.map().sample(fx, fy) - 1) * e.depth() + e.detailOffset(new Vec2(px, py));
                // The offset height is normalized over the full depth and clamped to [0, 1]; with
                // full = 10, z = -4 stores 0.6.
                values[row * w + col] = (float) Math.min(1, Math.max(0,
                    (z + full) / full));
            }
        });
        if (mask != null) {
            for (int y = 0; y < h; ++y) for (int x = 0; x < w; ++x) mask[y * w + x] = e.map().isCovered(x / k, y / k);
        }
        return new PlacedModel.Detailed(new HeightMap(w, h, values, mask), full);
    }

    /// Where to anchor a toolpath over this surface: the background's area when
    /// there is one, else one frame rect per model in entry order.
    public List<Rect2> frames() {
        if (background != null) return List.of(background.area);
        List<Rect2> out = new ArrayList<>(entries.size());
        for (Entry e : entries) out.add(e.rect());
        return out;
    }

    /// The largest ``depth + hMax'' among the entries.
    public double modelDepth() {
        double m = 0; boolean any = false;
        for (Entry e : entries) {
            m = any ? swiftMax(m, e.baseDepth()) : e.baseDepth();
            any = true;
        }
        return any ? m : 0;
    }

    /// The deepest the tool can go: the largest full entry depth, or the background
    /// floor's depth if that is deeper.
    public double maxDepth() {
        double m = 0; boolean any = false;
        for (Entry e : entries) {
            m = any ? swiftMax(m, e.fullDepth()) : e.fullDepth();
            any = true;
        }
        return swiftMax(any ? m : 0, background != null ? -background.floor : 0);
    }

    /// Highest carved z at one drawing-space point (``null'' where no model covers
    /// it); the background is not included.
    public Double z(Vec2 at) {
        Double best = null;
        for (Entry e : entries) {
            if (!e.rect().contains(at)) continue;
            double fx = (at.x() - e.rect().minX()) / e.rect().width() * e.map().width - 0.5;
            double fy = (e.rect().maxY() - at.y()) / e.rect().height() * e.map().height - 0.5;
            // Masked-off cells are skipped before sampling so their heights never reach the
            // maximum.
            if (!covered(e.map(), fx, fy)) continue;
            double z = (e.map().sample(fx, fy) - 1) * e.depth() + e.detailOffset(at);
            // Starting from negative infinity keeps the first covering entry's z; later entries
            // only replace it when higher, which is how overlaps let the higher surface win.
            best = swiftMax(best != null ? best : Double.NEGATIVE_INFINITY, z);
        }
        return best;
    }

    /// A map with no mask covers its whole area; otherwise the nearest cell's mask decides.
    static boolean covered(HeightMap map, double fx, double fy) {
        if (map.mask == null) return true;
        int cx = Math.min(map.width - 1, Math.max(0, CFormat.roundedInt(fx)));
        int cy = Math.min(map.height - 1, Math.max(0, CFormat.roundedInt(fy)));
        return map.mask[cy * map.width + cx];
    }

    /// Whether the surface has a background or any entry's map carries a mask.
    public boolean hasMask() {
        if (background != null) return true;
        for (Entry e : entries) {
            if (e.map().mask != null) return true;
        }
        return false;
    }

    /// Whether ``p'' lies on a model or in the background's machinable area.
    public boolean covers(Vec2 p) {
        if (modelCovers(p)) return true;
        if (background == null) return false;
        return background.machines(p);
    }

    /// Whether ``p'' lies on material of some model, the background left out.
    public boolean modelCovers(Vec2 p) {
        for (Entry e : entries) {
            if (!e.rect().contains(p)) continue;
            double fx = (p.x() - e.rect().minX()) / e.rect().width() * e.map().width - 0.5;
            double fy = (e.rect().maxY() - p.y()) / e.rect().height() * e.map().height - 0.5;
            if (covered(e.map(), fx, fy)) return true;
        }
        return false;
    }

    /// Maximum that keeps ``x'' when ``y'' is not at least as large (so NaN in ``y'' is ignored).
    static double swiftMax(double x, double y) {
        // A NaN in y fails the comparison, so x is kept; callers pass the running value as x for
        // that reason.
        return y >= x ? y : x;
    }

    /// A tool held as its height profile, sampled on a square lattice.
    public static final class Footprint {
        /// A footprint sample.
        public record Point(Vec2 offset, double height) {}

        /// The lattice samples.
        public final List<Footprint.Point> points;
        /// The largest offset length.
        public double radius() {
            double m = 0; boolean any = false;
            for (Footprint.Point p : points) {
                double l = p.offset().length();
                m = any ? swiftMax(m, l) : l;
                any = true;
            }
            return any ? m : 0;
        }
        /// ``tool'' sampled on a ``spacing'' lattice.
        public Footprint(Tool tool, double spacing) {
            double r = Math.max(tool.radius(), spacing);
            int n = (int) Math.ceil(r / spacing);
            List<Footprint.Point> pts = new ArrayList<>();
            for (int j = -n; j <= n; ++j) {
                for (int i = -n; i <= n; ++i) {
                    Vec2 d = new Vec2(i * spacing, j * spacing);
                    if (d.length() <= r + 1e-9) {
                        Double h = tool.profileHeight(Math.min(d.length(), tool.radius()));
                        pts.add(new Point(d, h != null ? h : 0));
                    }
                }
            }
            this.points = List.copyOf(pts);
        }
    }

    /// The z a tool with ``footprint'' holds over ``at'', the background included.
    /// Without a background, points over no model answer ``-modelDepth()''.
    public double toolZ(Vec2 at, Footprint footprint, double modelOffset) {
        double z = Double.NEGATIVE_INFINITY;
        for (Footprint.Point fp : footprint.points) {
            // Each footprint point lowers the surface by its profile height; the tool rests where
            // the highest of these contacts is.
            Double s = z(at.plus(fp.offset()));
            if (s != null) z = swiftMax(z, s - fp.height());
        }
        if (background == null) {
            // With no model under any footprint point and no background, the tool goes to the
            // deepest model level.
            return z == Double.NEGATIVE_INFINITY ? -modelDepth() : z + modelOffset;
        }
        double floorZ = background.toolZ(at, footprint, this);
        if (z == Double.NEGATIVE_INFINITY) {
            // Off every model the background answer is used; negative infinity from it falls back
            // to the floor itself.
            return floorZ == Double.NEGATIVE_INFINITY ? background.floor : floorZ;
        }
        // with ``clip'' the tool never goes below the floor
        return background.clip ? swiftMax(swiftMax(z + modelOffset, floorZ), background.floor)
                               : swiftMax(z + modelOffset, floorZ);
    }

    public double toolZ(Vec2 at, Footprint footprint) {
        return toolZ(at, footprint, 0);
    }

    /// Batch ``toolZ'' with one shared footprint.
    public double[] toolZ(List<Vec2> at, Footprint footprint) {
        return toolZ(at, footprint, 0);
    }

    /// ``toolZ'' over every point, in parallel chunks; each chunk checks for
    /// cancellation before it runs.
    public double[] toolZ(List<Vec2> at, Footprint footprint, double modelOffset) {
        List<Vec2> points = at;
        int chunk = 2048;
        // Ceiling division so a final partial chunk is still processed.
        int chunks = (points.size() + chunk - 1) / chunk;
        GenerationContext ctx = GenerationContext.current();
        double[] out = new double[points.size()];
        IntStream.range(0, chunks).parallel().forEach(c -> {
            // A cancelled run leaves the remaining chunks' outputs at zero.
            if (ctx.isCancelled()) return;
            int s = c * chunk;
            int e = Math.min(points.size(), s + chunk);
            for (int i = s; i < e; ++i) out[i] = toolZ(points.get(i), footprint, modelOffset);
        });
        return out;
    }

    /// The board around the models, cut down to ``floor'', with distance grids to the
    /// models and to the open board.
    public static final class Background {
        public final Rect2 board;
        /// The z of the cleared background.
        public final double floor;
        /// How far from the models the background is machined, or ``null'' for
        /// the whole board.
        public final Double band;

        /// Whether ``toolZ'' keeps the tool from going below the floor.
        public final boolean clip;
        /// The whole board, or, when ``band'' is set, the model frames grown by
        /// ``band'' and clipped to the board.
        public final Rect2 area;

        /// Grid step: the surface cell size clamped to [0.1, 0.5], coarsened
        /// until the grid has at most 8e6 cells.
        final double cell;
        final int nx, ny;
        /// Grid cells on a model.
        final boolean[] onModel;
        /// Distance from each cell to the nearest off-model cell.
        final float[] toFloor;

        /// Distance from each cell to the nearest model cell.
        final float[] toModel;
        Background(ReliefSurface surface, Rect2 board, double floor, Double band) {
            this(surface, board, floor, band, false);
        }
        Background(ReliefSurface surface, Rect2 board, double floor, Double band, boolean clip) {
            this.clip = clip;
            this.board = board;
            this.floor = floor;
            this.band = band;
            double cell = swiftMax(0.1, swiftMin(0.5, surface.cellSize));
            while ((board.width() / cell) * (board.height() / cell) > 8_000_000) cell *= 1.25;
            this.cell = cell;
            nx = Math.max(1, (int) Math.ceil(board.width() / cell));
            ny = Math.max(1, (int) Math.ceil(board.height() / cell));
            boolean[] on = new boolean[nx * ny];
            for (int j = 0; j < ny; ++j)
                for (int i = 0; i < nx; ++i)
                    on[j * nx + i] = surface.modelCovers(new Vec2(
                        board.minX() + (i + 0.5) * cell, board.minY() + (j + 0.5) * cell));
            this.onModel = on;
            boolean[] off = new boolean[on.length];
            for (int k = 0; k < on.length; ++k) off[k] = !on[k];
            this.toFloor = distances(DistanceTransform.squaredDistanceToOutside(on, nx, ny, false), cell);
            this.toModel = distances(DistanceTransform.squaredDistanceToOutside(off, nx, ny, false), cell);
            if (band != null) {
                Rect2 r = Rect2.empty;
                for (Entry e : surface.entries) r = r.union(e.rect());
                double bd = band;
                Rect2 grown = new Rect2(r.minX() - bd, r.minY() - bd, r.maxX() + bd, r.maxY() + bd);
                this.area = new Rect2(
                    swiftMax(board.minX(), grown.minX()), swiftMax(board.minY(), grown.minY()),
                    swiftMin(board.maxX(), grown.maxX()), swiftMin(board.maxY(), grown.maxY()));
            } else this.area = board;
        }

        private static float[] distances(double[] squared, double c) {
            float[] out = new float[squared.length];
            for (int k = 0; k < squared.length; ++k) out[k] = (float) (Math.sqrt(squared[k]) * c);
            return out;
        }

        private int index(Vec2 p) {
            if (!board.contains(p)) return -1;
            // Truncation picks the cell containing p; the clamp keeps points on the far board
            // edges in the last cell.
            int i = Math.min(nx - 1, Math.max(0, (int) ((p.x() - board.minX()) / cell)));
            int j = Math.min(ny - 1, Math.max(0, (int) ((p.y() - board.minY()) / cell)));
            return j * nx + i;
        }

        /// Whether ``p'' lies in the machinable background: on the board, and within
        /// ``band'' of a model when a band is set.
        boolean machines(Vec2 p) {
            int k = index(p);
            if (k < 0) return false;
            if (band == null) return true;
            return toModel[k] <= band;
        }

        /// The background's contribution to ``ReliefSurface.toolZ'': the floor off the
        /// models, negative infinity off the board or deep inside a model, otherwise the
        /// highest floor level reached by a footprint point off the models.
        double toolZ(Vec2 p, Footprint footprint, ReliefSurface surface) {
            int k = index(p);
            if (k < 0) return Double.NEGATIVE_INFINITY;
            // Both the grid cell and the exact point must be off the models before the plain floor
            // is answered, since a grid cell can straddle a model edge.
            if (!onModel[k] && !surface.modelCovers(p)) return floor;
            // Beyond the footprint radius plus two cells of slack from any off-model cell, no
            // footprint point can reach the floor.
            if (toFloor[k] > footprint.radius() + 2 * cell) return Double.NEGATIVE_INFINITY;
            double z = Double.NEGATIVE_INFINITY;
            for (Footprint.Point p2 : footprint.points) {
                double h = p2.height();
                // Points that cannot raise the current best floor contact are skipped before the
                // costlier coverage test.
                if (!(z < floor - h)) continue;
                Vec2 q = p.plus(p2.offset());
                if (board.contains(q) && !surface.modelCovers(q)) z = floor - h;
            }
            return z;
        }

        /// Distance to the nearest model cell (``null'' outside the board).
        Double distanceToModel(Vec2 p) {
            int k = index(p);
            return k < 0 ? null : (double) toModel[k];
        }

        /// Loops at ``distance'' from the models, traced on this grid.
        List<List<Vec2>> offsetLoops(double distance) {
            // Half a cell is added to the level, matching cell-centre distances to the traced
            // contour.
            float level = (float) (distance + 0.5 * cell);
            ContourBuilder builder = new ContourBuilder(new Vec2(
                board.minX() - 0.5 * cell, board.minY() - 0.5 * cell), cell, nx + 2, ny + 2);
            for (int j = -1; j < ny; ++j) {
                for (int i = -1; i < nx; ++i) {
                    builder.addCell(i + 1, j + 1,
                        node(level, i, j), node(level, i + 1, j),
                        node(level, i + 1, j + 1), node(level, i, j + 1));
                }
            }
            return builder.loops(0.02, 0);
        }

        private float node(float level, int i, int j) {
            // Nodes outside the grid read far below every level, closing loops along the border.
            if (i < 0 || j < 0 || i >= nx || j >= ny) return -1e30f;  // outside the grid
            return level - toModel[j * nx + i];
        }
    }

    /// Adds a background on ``board'' cut down to ``floor'', limited to ``band''
    /// around the models when set.
    public ReliefSurface withBackground(Rect2 board, double floor, Double band) {
        return withBackground(board, floor, band, false);
    }

    public ReliefSurface withBackground(Rect2 board, double floor, Double band, boolean clip) {
        return withBackground(board, floor, band, clip, false);
    }

    /// Adds a background; unless ``keepFrame'' is set, each unmasked entry gets a mask
    /// from ``shapeMask'' so its flat margin becomes background.
    public ReliefSurface withBackground(Rect2 board, double floor, Double band, boolean clip,
                                        boolean keepFrame) {
        List<Entry> list = entries;
        boolean lostEngrave = false;
        if (!keepFrame) {
            List<Entry> shaped = new ArrayList<>(entries.size());
            for (Entry e : entries) {
                DetailCells cells = e.detailCells();
                boolean[] mask = shapeMask(e.map(), e.depth(), cells == null ? null : cells.raised());
                if (mask == null) { shaped.add(e); continue; }
                // an engraved cell outside the new mask lies on the cleared margin
                if (cells != null && !lostEngrave) {
                    for (int i = 0; i < mask.length; ++i) {
                        if (!mask[i] && cells.sunk()[i]) { lostEngrave = true; break; }
                    }
                }
                shaped.add(new Entry(new HeightMap(e.map().width, e.map().height,
                    e.map().values, mask), e.rect(), e.depth(), e.details()));
            }
            list = List.copyOf(shaped);
        }
        // The Background is built from a surface holding the masked entries, so its grids see the
        // cleared margins as off-model.
        ReliefSurface shaped = new ReliefSurface(this, list, null);
        return new ReliefSurface(this, list,
            new Background(shaped, board, floor, band, clip), lostEngrave);
    }

    /// A mask withholding the flat margin connected to the map's border: ``null''
    /// unless the map is unmasked, has positive depth, is at least 3x3, has material
    /// above the border level, and the margin covers between 1% and 99% of the map.
    static boolean[] shapeMask(HeightMap map, double depth) {
        return shapeMask(map, depth, null);
    }

    static boolean[] shapeMask(HeightMap map, double depth, boolean[] raised) {
        // The margin flood fill needs an unmasked map with positive depth and a one-cell interior;
        // otherwise no mask is made and the entry keeps its map as is.
        if (map.mask != null || !(depth > 0) || map.width < 3 || map.height < 3) return null;
        int w = map.width, h = map.height, n = w * h;
        float[] values = map.values;
        float[] edge = new float[2 * w + 2 * (h - 2)];
        int k = 0;
        for (int x = 0; x < w; ++x) { edge[k++] = values[x]; edge[k++] = values[(h - 1) * w + x]; }
        for (int y = 1; y < h - 1; ++y) { edge[k++] = values[y * w]; edge[k++] = values[y * w + w - 1]; }
        Arrays.sort(edge);
        // the median border value, not the minimum
        double level = edge[edge.length / 2];
        // The tolerance is an absolute height of at least 0.15, or 2% of depth when larger,
        // divided by depth so it compares with normalized map values; with depth 10 it is 0.2 / 10
        // = 0.02.
        double tolerance = swiftMax(0.15, 0.02 * depth) / depth;  // height fraction
        float top = Float.NEGATIVE_INFINITY;
        for (float v : values) if (v > top) top = v;
        // Without material at least one tolerance above the border level there is no model to
        // separate from the margin, so no mask is made; the negated test also returns null when
        // the level is NaN.
        if (!(level <= top - tolerance)) return null;

        // flood fill from the border over cells near the border level
        boolean[] margin = new boolean[n];
        // Each cell is queued at most once because seed marks it first, so a queue of n entries
        // never overflows and tail ends as the margin's cell count.
        int[] queue = new int[n];
        int tail = 0;
        for (int x = 0; x < w; ++x) {
            tail = seed(x, values, level, tolerance, raised, margin, queue, tail);
            tail = seed((h - 1) * w + x, values, level, tolerance, raised, margin, queue, tail);
        }
        for (int y = 0; y < h; ++y) {
            tail = seed(y * w, values, level, tolerance, raised, margin, queue, tail);
            tail = seed(y * w + w - 1, values, level, tolerance, raised, margin, queue, tail);
        }
        int head = 0;
        while (head < tail) {
            int i = queue[head++], x = i % w, y = i / w;
            if (x > 0) tail = seed(i - 1, values, level, tolerance, raised, margin, queue, tail);
            if (x + 1 < w) tail = seed(i + 1, values, level, tolerance, raised, margin, queue, tail);
            if (y > 0) tail = seed(i - w, values, level, tolerance, raised, margin, queue, tail);
            if (y + 1 < h) tail = seed(i + w, values, level, tolerance, raised, margin, queue, tail);
        }
        double share = (double) tail / n;
        // Below 1% the margin is too small to clear; above 99% almost nothing would remain of the
        // model.
        if (share < 0.01 || share > 0.99) return null;  // nothing cleared / no model left
        boolean[] mask = new boolean[n];
        for (int i = 0; i < n; ++i) mask[i] = !margin[i];
        return mask;
    }

    private static int seed(int i, float[] values, double level, double tolerance,
                            boolean[] raised, boolean[] margin, int[] queue, int tail) {
        // A cell joins the margin only once, never where a detail raises the surface, and only
        // when its height is within tolerance of the border level; the negated comparison keeps
        // NaN heights out.
        if (margin[i] || (raised != null && raised[i]) || !(Math.abs(values[i] - level) <= tolerance)) return tail;
        margin[i] = true;
        queue[tail] = i;
        return tail + 1;
    }

    public static final class DetailField {
        public final SurfaceDetail detail;
        /// Whether the paths are open lines folded back on themselves.
        public final boolean open;
        public final DistanceField field;
        public final Rect2 bounds;

        /// Padding around the detail paths covered by the field.
        public static final double fieldMargin = 3;
        /// Cell limit for the distance field.
        public static final int maxCells = 4_000_000;

        DetailField(SurfaceDetail detail, List<List<Vec2>> loops, boolean open, double cellSize) {
            this.detail = detail;
            this.open = open;
            // finer cells for narrow bevels and lines
            double cell = Math.min(cellSize, 0.2);
            if (detail.bevel() > 0) cell = Math.min(cell, detail.bevel() / 4.0);
            if (open) cell = Math.min(cell, detail.lineWidth / 4.0);
            cell = Math.max(0.03, cell);
            double margin = (open ? detail.halfLineWidth() : 0) + fieldMargin;
            field = new DistanceField(loops, margin, cell, maxCells);
            Rect2 b = Rect2.empty;
            for (List<Vec2> l : loops) b = b.union(Geometry.bounds(l));
            bounds = b.expanded(margin);
        }

        /// The detail's height offset at ``p''; zero outside the field bounds.
        double offset(Vec2 p) {
            if (!bounds.contains(p)) return 0;
            return DetailProfile.offset(field.sample(p), open, detail);
        }

        /// Distance from ``p'' to the detail's area, read from the field inside its
        /// bounds and estimated from the bounds outside them.
        public double distanceOutside(Vec2 p) {
            if (bounds.contains(p)) {
                double d = field.sample(p);
                // samples at or below -1e8 carry no distance
                if (d > -1e8) return open ? Math.abs(d) - detail.halfLineWidth() : -d;
            }
            double dx = Math.max(Math.max(bounds.minX() - p.x(), 0), p.x() - bounds.maxX());
            double dy = Math.max(Math.max(bounds.minY() - p.y(), 0), p.y() - bounds.maxY());
            // Outside the field the distance from the expanded bounds plus the field margin
            // estimates the distance to the detail.
            return Math.sqrt(dx * dx + dy * dy) + fieldMargin;
        }
    }

    /// Minimum that keeps ``x'' unless ``y'' is smaller.
    static double swiftMin(double x, double y) {
        return y < x ? y : x;
    }
}
