package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Registration pins for tiled jobs.
 *
 * <p>Pin positions are tile-local and shared by every tile; each pin offset by each tile's
 * origin gives a global alignment hole, drilled by the first tile that covers it. Tile 0's
 * program drills the spoilboard pin holes.
 */
public final class Registration {
    private Registration() {}

    /** An alignment hole; {@code tile} is the tile it is cut in. */
    public record Hole(Vec2 position, int tile) {}

    public static final class Layout {
        public final List<Vec2> pins;           // tile-local pin positions
        public final List<Hole> holes;          // design-wide alignment holes with their host tiles
        /** Tiles after the first whose own pin holes are drilled in that tile or a later one. */
        public final List<Integer> lateTiles = new ArrayList<>();

        public Layout(List<Vec2> pins, List<Hole> holes) {
            this.pins = new ArrayList<>(pins);
            this.holes = new ArrayList<>(holes);
        }

        public List<Vec2> holes(int tile) {
            List<Vec2> out = new ArrayList<>();
            for (Hole h : holes) {
                if (h.tile() == tile) out.add(h.position());
            }
            return out;
        }

        public boolean isEmpty() { return pins.isEmpty(); }

        @Override public boolean equals(Object o) {
            if (!(o instanceof Layout l)) return false;
            return pins.equals(l.pins) && holes.equals(l.holes) && lateTiles.equals(l.lateTiles);
        }

        @Override public int hashCode() { return Objects.hash(pins, holes, lateTiles); }
    }

    /** The pin layout for a tiled project, or an empty layout for a single tile, no
     * registration settings, or no pin that fits inside the job. */
    public static Layout layout(JobSetup job, TilingSettings s, List<Tile> tiles) {
        // A single tile, or no registration settings, needs no pins.
        if (tiles.size() <= 1 || s.registration == null) return new Layout(List.of(), List.of());
        RegistrationSettings reg = s.registration.sanitized();
        Tile first = tiles.get(0);
        int columns = 0, rows = 0;
        for (Tile t : tiles) {
            // Column and row are taken as zero-based, so the largest index plus one is the count.
            columns = Math.max(columns, t.column());
            rows = Math.max(rows, t.row());
        }
        columns += 1; rows += 1;
        // pin positions in tile-local coordinates, taken from the first tile's size
        double inset = reg.inset;
        List<Vec2> pins = new ArrayList<>();
        // Several columns mean vertical seams, which need two pins down the left edge.
        if (columns > 1) {
            pins.add(new Vec2(inset, inset));
            pins.add(new Vec2(inset, first.rect().height() - inset));
        }
        if (rows > 1) {
            Vec2 corner = new Vec2(inset, inset);
            boolean has = false;
            // The corner pin may already be present from the column pins; adding it twice would
            // drill the same hole twice.
            for (Vec2 p : pins) if (p.distance(corner) < 1e-9) { has = true; break; }
            if (!has) pins.add(corner);
            pins.add(new Vec2(first.rect().width() - inset, inset));
        }
        // keep only pins strictly inside the job
        List<Vec2> onBoard = new ArrayList<>();
        // Pins on or past the job edge are dropped, so a small job can end with no pins at all.
        for (Vec2 p : pins) if (p.x() > 0 && p.y() > 0 && p.x() < job.width && p.y() < job.height) onBoard.add(p);
        pins = onBoard;
        if (pins.isEmpty()) return new Layout(List.of(), List.of());      // no room
        // global hole positions: each pin offset by each tile's origin, deduplicated
        List<Vec2> wanted = new ArrayList<>();
        for (Tile t : tiles) for (Vec2 p : pins) {
            Vec2 q = new Vec2(t.rect().minX() + p.x(), t.rect().minY() + p.y());
            // Holes within 1e-6 of the far job edge would fall outside the stock and are skipped;
            // duplicates from neighbouring tiles are merged.
            if (q.x() < job.width - 1e-6 && q.y() < job.height - 1e-6
                    && !containsPoint(wanted, q)) wanted.add(q);
        }
        // assign each point to the first tile whose rect covers it; uncovered points are dropped
        List<Hole> holes = new ArrayList<>();
        // Tiles are visited in list order, so a hole shared by several tiles goes to the earliest
        // one that covers it.
        for (Tile t : tiles) for (Vec2 q : wanted) {
            if (hole(holes, q) != null) continue;
            if (t.rect().minX() - 1e-6 <= q.x() && q.x() <= t.rect().maxX() + 1e-6
                    && t.rect().minY() - 1e-6 <= q.y() && q.y() <= t.rect().maxY() + 1e-6)
                holes.add(new Hole(q, t.number()));
        }
        var layout = new Layout(pins, holes);
        for (Tile t : tiles) {
            // Tiles are numbered from 1 (Tiling.tiles); tile 1, the first, drills its own holes,
            // so it is skipped.
            if (t.number() <= 1) continue;
            boolean late = false;
            for (Vec2 p : pins) {
                Vec2 q = new Vec2(t.rect().minX() + p.x(), t.rect().minY() + p.y());
                Hole h = hole(holes, q);
                if (h != null && h.tile() >= t.number()) { late = true; break; }   // its pin hole is drilled in this tile or a later one
            }
            if (late) layout.lateTiles.add(t.number());
        }
        return layout;
    }

    private static boolean containsPoint(List<Vec2> points, Vec2 q) {
        for (Vec2 p : points) if (p.distance(q) < 1e-6) return true;
        return false;
    }

    private static Hole hole(List<Hole> holes, Vec2 q) {
        for (Hole h : holes) if (h.position().distance(q) < 1e-6) return h;
        return null;
    }

    /** The bit that cuts the pin holes: an explicit pick if one exists, else the largest
     * end mill that still fits in the pin, else the smallest end mill, else any non-laser tool. */
    public static Tool pinBit(RegistrationSettings reg, List<Tool> tools) {
        if (reg.pinBitID != null) {
            for (Tool t : tools) if (reg.pinBitID.equals(t.id)) return t;
        }
        List<Tool> mills = new ArrayList<>();
        for (Tool t : tools) if (t.type == ToolType.endMill && t.diameter > 0) mills.add(t);
        mills.sort((a, b) -> Double.compare(a.diameter, b.diameter));
        // Walks from the largest diameter down, picking the biggest mill no wider than the pin.
        for (int i = mills.size() - 1; i >= 0; i--)
            if (mills.get(i).diameter <= reg.pinDiameter + 1e-9) return mills.get(i);
        if (!mills.isEmpty()) return mills.get(0);
        for (Tool t : tools) if (!t.isLaser()) return t;
        return null;
    }

    /** One pin hole: spiral down to depth when the pin is bigger than the bit, else a
     * pecked plunge in stepdown increments. */
    public static void bore(MoveBuilder b, Vec2 center, double diameter, double depth, Tool tool) {
        // Radial offset of the helix: e.g. a 6.35 pin with a 3.175 bit gives r ≈ 1.59.
        double r = Math.max(0, (diameter - tool.diameter) / 2);
        // A floor of 0.5 keeps a zero or tiny stepdown from looping almost forever.
        double down = Math.max(0.5, tool.stepdown);
        b.retract();
        // When the bit is essentially the pin size there is no room to spiral, so it pecks
        // straight down, lifting to clearance between pecks.
        if (r < 0.05) {
            b.emit(MoveKind.rapid, new Vec3(center, b.safeZ));
            b.emit(MoveKind.rapid, new Vec3(center, b.clearance));
            double z = 0;
            while (z < depth - 1e-9) {
                z = Math.min(depth, z + down);
                b.emit(MoveKind.plunge, new Vec3(center, -z));
                if (z < depth - 1e-9) b.emit(MoveKind.rapid, new Vec3(center, b.clearance));
            }
            b.retract();
            return;
        }
        int segments = 36;
        b.emit(MoveKind.rapid, new Vec3(ring(center, r, 0, segments), b.safeZ));
        b.emit(MoveKind.rapid, new Vec3(ring(center, r, 0, segments), b.clearance));
        b.emit(MoveKind.plunge, new Vec3(ring(center, r, 0, segments), 0));
        double z = 0;
        int k = 0;
        while (z < depth - 1e-9) {                                                           // helical descent
            // One full turn descends by one stepdown, spread over 36 segments.
            z = Math.min(depth, z + down / segments);
            k++;
            b.emit(MoveKind.feed, new Vec3(ring(center, r, k, segments), -z));
        }
        for (int i = 1; i <= segments; i++)
            b.emit(MoveKind.feed, new Vec3(ring(center, r, k + i, segments), -depth)); // finish pass
        // Ends at the center so the retract does not drag along the wall.
        b.emit(MoveKind.feed, new Vec3(center, -depth));
        b.retract();
    }

    private static Vec2 ring(Vec2 center, double r, int k, int segments) {
        // The modulo keeps the angle within one turn however large k grows.
        double a = 2 * Math.PI * (k % segments) / segments;
        return new Vec2(center.x() + r * DetMath.cos(a), center.y() + r * DetMath.sin(a));
    }

    /** One tile's registration program: tile 0 drills the spoilboard pin holes, other tiles
     * drill their registration holes through the stock in tile-local coordinates; null when
     * there is nothing to cut. */
    public static PostProcessor.Entry toolpath(int tile, Layout layout, JobSetup job, Rect2 tileRect,
            RegistrationSettings settings, Tool tool) {
        RegistrationSettings reg = settings.sanitized();
        List<Vec2> points;
        if (tile == 0) {
            points = layout.pins;
        } else {
            points = new ArrayList<>();
            // Holes are stored in design coordinates and are shifted into this tile's local frame.
            for (Vec2 h : layout.holes(tile)) points.add(new Vec2(h.x() - tileRect.minX(), h.y() - tileRect.minY()));
        }
        if (points.isEmpty()) return null;
        // Tile holes go 1 mm past the stock thickness so the pin passes right through.
        double depth = tile == 0 ? reg.holeDepth : job.thickness + 1.0;    // pass THROUGH the stock
        MoveBuilder b = new MoveBuilder(job.safeZ);
        for (Vec2 c : points) bore(b, c, reg.pinDiameter, depth, tool);
        b.finish();
        ToolpathSpec spec = new ToolpathSpec(tile == 0 ? "Spoilboard pin holes" : "Registration holes",
                ToolpathKind.drill, tool, List.of(), depth);
        spec.id = specID(tile);                                            // stable id per tile
        return new PostProcessor.Entry(spec, new ToolpathResult(spec.id, tool, b.moves, List.of()));
    }

    /** Stable op identity for a tile's registration program. */
    public static UUID specID(int tile) {
        // The tile number fills the last UUID field, giving the same id on every run for the same
        // tile.
        return UUID.fromString(String.format(Locale.ROOT, "7E9157A7-0000-4000-8000-%012X", tile));
    }

    /** Names of design items a pin hole would punch through.
     * Conservative by bounding boxes. */
    public static List<String> collisions(Layout layout, Project project, RegistrationSettings reg) {
        // The extra 1 mm adds margin around the pin radius.
        double r = reg.sanitized().pinDiameter / 2 + 1.0;
        List<String> names = new ArrayList<>();
        List<Tiling.DesignItem> items = Tiling.designItems(project);
        for (Hole h : layout.holes) {
            Rect2 box = new Rect2(h.position().x() - r, h.position().y() - r,
                    h.position().x() + r, h.position().y() + r);
            for (var item : items) {
                // Each name is listed once, even if several holes hit it.
                if (item.bounds().intersects(box) && !names.contains(item.name())) names.add(item.name());
            }
        }
        return names;
    }
}
