package com.evmevik.burin.core;

import com.evmevik.burin.core.machine.RouterMachine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Tiling for jobs that are bigger than the bed. Given the material size, a tile size, an
 * overlap and an origin offset, this produces a grid of rectangles that together cover the
 * material, and clips toolpaths to each of them.
 */
public final class Tiling {
    private Tiling() {
    }

    /**
     * The tiles to cut. Always at least one: an untiled job is a single-element grid that
     * covers the whole material, so the exporter and every consumer have one code path.
     */
    public static List<Tile> tiles(JobSetup job, TilingSettings settings) {
        // A disabled job, or settings that yield a single tile, returns this one tile covering the
        // whole material, numbered 1 at grid cell (0, 0).
        var s = settings;
        var whole = new ArrayList<Tile>();
        whole.add(new Tile(1, 0, 0, job.materialRect()));
        if (!s.enabled) {
            return whole;
        }

        // Tile sides are floored at 10, and the overlap is capped at half the smaller side, so the
        // step (tile less overlap) is always at least half a tile. For example, 300 with 12.7
        // overlap steps 287.3.
        var tw = Math.max(10.0, s.tileWidth);
        var th = Math.max(10.0, s.tileHeight);
        var ov = Math.min(Math.max(0.0, s.overlap), Math.min(tw, th) / 2.0);
        // The offset is reduced against the step, not the tile, because tiles repeat every step.
        var ox = gridOffset(s.offsetX, tw, tw - ov);
        var oy = gridOffset(s.offsetY, th, th - ov);
        var xs = starts(job.width, tw, ox, ov);
        var ys = starts(job.height, th, oy, ov);
        // An offset or tiling that still leaves one cell falls back to the whole-material tile, so
        // the result is identical to tiling being off.
        if (xs.size() * ys.size() <= 1) {
            return whole;
        }

        // Tiles are numbered from 1 in row order: every column of row 0, then row 1, and so on.
        // The column and row indices are stored beside the number.
        var out = new ArrayList<Tile>();
        for (var r = 0; r < ys.size(); r++) {
            var y0 = ys.get(r);
            for (var c = 0; c < xs.size(); c++) {
                var x0 = xs.get(c);
                // A start can be negative after an offset, and the last tile can overhang the far
                // side. Each rectangle is clamped to the material, so edge tiles may be smaller
                // than the tile size.
                out.add(new Tile(
                        out.size() + 1, c, r,
                        new Rect2(
                                Math.max(0.0, x0),
                                Math.max(0.0, y0),
                                Math.min(job.width, x0 + tw),
                                Math.min(job.height, y0 + th))));
            }
        }
        return out;
    }

    /**
     * The start of each tile along one axis, stepping by the tile size less the overlap from
     * the offset until the material is covered. Material no bigger than one tile, with no
     * offset, is a single tile.
     */
    private static List<Double> starts(double size, double tile, double offset, double ov) {
        var out = new ArrayList<Double>();
        // The 1e-6 slack keeps material that is exactly one tile wide, give or take rounding, from
        // spilling into a second, empty tile.
        if (size <= tile + 1e-6 && offset == 0.0) {
            out.add(0.0);
            return out;
        }
        var x = offset;
        // The do-while always emits at least one start. It stops once the last start plus a tile
        // reaches the far edge. For example, size 600, tile 300 and overlap 12.7 give starts 0,
        // 287.3 and 574.6.
        do {
            out.add(x);
            x += tile - ov;
        } while (out.get(out.size() - 1) + tile < size - 1e-6);
        return out;
    }

    /**
     * The grid's origin offset, reduced to a shift of less than one step back from zero. A
     * whole number of steps shifts nothing.
     */
    static double gridOffset(double offset, double tile, double step) {
        // A zero or non-positive step, and NaN, which fails the comparison, mean no shift.
        if (offset == 0.0 || !(step > 0.0)) {
            return 0.0;
        }
        // Java's % keeps the sign of the dividend. A positive remainder is moved one step down, so
        // the result is always in (-step, 0]. For example, offset 50 with step 287.3 gives -237.3,
        // while -50 stays -50.
        var o = offset % step;
        if (o > 1e-9) {
            o -= step;
        }
        // A remainder within 1e-9 of zero is a whole number of steps, so it is treated as no
        // shift.
        if (o > -1e-9) {
            return 0.0;
        }
        // Keep at least the minimum tile size of the first tile on the material.
        if (o + tile < 10) {
            // For example, tile 300 with o = -295 would leave only 5 on the material, so o becomes
            // -290.
            o = 10 - tile;
        }
        return o;
    }

    public record Seams(List<Double> vertical, List<Double> horizontal) {
    }

    /**
     * The seam lines, and only those. The material's own edges are not seams.
     */
    public static Seams seams(List<Tile> tiles, Rect2 board) {
        // TreeSets sort the seam positions and drop duplicates. With an overlap, each join gives
        // two seams, one tile's max and the next tile's min, and both are kept.
        var xs = new TreeSet<Double>();
        var ys = new TreeSet<Double>();
        for (var t : tiles) {
            // Edges within 1e-6 of the board's edge are the material's own edges, not seams.
            if (t.rect().minX() > board.minX() + 1e-6) {
                xs.add(t.rect().minX());
            }
            if (t.rect().maxX() < board.maxX() - 1e-6) {
                xs.add(t.rect().maxX());
            }
            if (t.rect().minY() > board.minY() + 1e-6) {
                ys.add(t.rect().minY());
            }
            if (t.rect().maxY() < board.maxY() - 1e-6) {
                ys.add(t.rect().maxY());
            }
        }
        return new Seams(new ArrayList<>(xs), new ArrayList<>(ys));
    }

    /**
     * Retarget the job at one tile. Everything else the user set up stays; the extent is
     * the tile's and the name carries the tile number.
     */
    public static JobSetup job(JobSetup job, Tile tile) {
        // The copy keeps every other job setting. Only the extent and the name change.
        var j = job.copy();
        j.width = tile.rect().width();
        j.height = tile.rect().height();
        j.name = job.name + " tile " + tile.number();
        return j;
    }

    /**
     * The moves that fall inside one tile, in that tile's coordinates (its own corner is
     * the origin). Returns null when nothing is cut inside the tile.
     * <p>
     * A cut that crosses the seam is not lost: each segment is intersected with the tile,
     * and the part inside is kept.
     */
    public static ToolpathResult clip(ToolpathResult result, Rect2 rect, double safeZ) {
        return clip(result, rect, safeZ, false);
    }

    /**
     * {@link #clip(ToolpathResult, Rect2, double)} for a toolpath that runs on a cleared floor:
     * its bit was touched off on the floor, so its first descent is fed, as the toolpath's own.
     */
    public static ToolpathResult clip(ToolpathResult result, Rect2 rect, double safeZ, boolean clearedFloor) {
        // Output coordinates are relative to the tile's min corner, so the tile's own corner
        // becomes the origin.
        var b = new MoveBuilder(safeZ);
        b.feedsFirstDescent = clearedFloor;
        var sx = -rect.minX();
        var sy = -rect.minY();
        // The first segment starts at the first move's XY at safe Z. With no moves the loop does
        // nothing and the method returns null.
        var prev = result.moves.isEmpty() ? new Vec3(0, 0, safeZ) : new Vec3(result.moves.get(0).to().xy(), safeZ);
        var any = false;

        for (var m : result.moves) {
            var cur = prev;
            // prev advances on every move, rapids included, so the next cut segment starts where
            // the tool actually is.
            prev = m.to();
            if (m.kind() == MoveKind.rapid) {
                continue; // rapids are travel between cuts, not cutting
            }
            var tt = clipSegment(cur.xy(), m.to().xy(), rect);
            if (tt == null) {
                continue;
            }
            // Z is interpolated along the cut with the same parameters, so ramps and plunges keep
            // their depth profile at the tile edge.
            var a = cur.lerp3(m.to(), tt[0]);
            var e = cur.lerp3(m.to(), tt[1]);
            var start = new Vec3(a.x() + sx, a.y() + sy, a.z());
            var end = new Vec3(e.x() + sx, e.y() + sy, e.z());

            // A run continuing straight on from the last one gets no second entry move;
            // otherwise plunge directly if below clearance, or retract and travel there.
            if (b.moves.isEmpty() || b.pos.distance(start) > 1e-6) {
                // A start below clearance is plunged to directly. Otherwise the tool retracts,
                // travels at safe Z, and drops to the start.
                if (start.z() < b.clearance) {
                    b.plunge(start.xy(), start.z());
                } else {
                    b.retract();
                    b.emit(MoveKind.rapid, new Vec3(start.xy(), b.safeZ));
                    b.emit(MoveKind.rapid, start);
                }
            }
            b.emit(m.kind(), end, m.power());
            any = true;
        }

        // A tile with no cut moves gets no toolpath at all, so callers must handle null.
        if (!any) {
            return null;
        }
        // finish runs only when something was emitted.
        b.finish();
        return new ToolpathResult(result.specID, result.tool, b.moves, result.warnings);
    }

    /**
     * The parameters {@code [t0, t1]} of the part of {@code a -> b} inside {@code r}
     * (Liang-Barsky), or null when the segment misses the rectangle.
     */
    static double[] clipSegment(Vec2 a, Vec2 b, Rect2 r) {
        var dx = b.x() - a.x();
        var dy = b.y() - a.y();
        var t0 = 0.0;
        var t1 = 1.0;
        var eps = 1e-9;
        // Each pair (p, q) is one edge, in the order left, right, bottom, top. When p < 0 the
        // segment is entering across that edge; when p > 0 it is leaving.
        var ps = new double[]{-dx, dx, -dy, dy};
        var qs = new double[]{a.x() - r.minX(), r.maxX() - a.x(), a.y() - r.minY(), r.maxY() - a.y()};
        for (var k = 0; k < 4; k++) {
            var p = ps[k];
            var q = qs[k];
            // A segment parallel to an edge misses the rectangle only if it lies outside that edge
            // by more than eps. Lying exactly on the edge still counts as inside.
            if (Math.abs(p) < 1e-12) {
                if (q < -eps) {
                    return null;
                }
            } else {
                var t = q / p;
                if (p < 0) {
                    t0 = Math.max(t0, t);
                } else {
                    t1 = Math.min(t1, t);
                }
                if (t0 > t1 + 1e-12) {
                    return null;
                }
            }
        }
        return new double[]{t0, t1};
    }

    public record DesignItem(String name, Rect2 bounds, boolean isText) {
    }

    /**
     * The cuttable things in the design, with their bounds in the design's own coordinates.
     * <p>
     * A word is one item however many letters it has. Frame cutouts and plain rectangles
     * are left out.
     */
    public static List<DesignItem> designItems(Project project) {
        var items = new ArrayList<DesignItem>();
        // Each text group is reported once, as a whole word.
        var textGroups = new HashSet<UUID>();
        // The frame paths of placed models and images.
        var frames = new HashSet<UUID>();
        // The frame paths are the paths whose ids are the frame ids of models and images.
        for (var m : project.models) {
            frames.add(m.frameID);
        }
        for (var im : project.images) {
            frames.add(im.frameID);
        }

        // Paths grouped with a frame are its cutouts, not items of their own.
        var holes = new HashSet<UUID>();
        // This is quadratic in the number of paths. A frame path itself is skipped, so only its
        // grouped siblings become holes.
        for (var p : project.paths) {
            if (p.groupID == null || frames.contains(p.id)) {
                continue;
            }
            for (var q : project.paths) {
                if (frames.contains(q.id) && p.groupID.equals(q.groupID)) {
                    holes.add(p.id);
                    break;
                }
            }
        }

        for (var p : project.paths) {
            // Text is checked before holes and rectangles, so grouped letters are never dropped as
            // cutouts.
            var t = p.groupID != null ? project.textBlock(p.groupID) : null;
            if (t != null) {
                if (!textGroups.add(p.groupID)) {
                    continue; // a later letter of the same word
                }
                // The word's bounds are the union of every path in its group, taken when the first
                // letter is seen.
                var b = Rect2.empty;
                for (var q : project.paths) {
                    if (p.groupID.equals(q.groupID)) {
                        b = b.union(q.bounds());
                    }
                }
                items.add(new DesignItem("the word “" + t.displayText() + "”", b, true));
                continue;
            }
            var m = project.model(p.id);
            if (m != null) {
                items.add(new DesignItem("the model “" + m.name + "”", p.bounds(), false));
                continue;
            }
            var im = project.image(p.id);
            if (im != null) {
                items.add(new DesignItem("the picture “" + im.name + "”", p.bounds(), false));
                continue;
            }
            // Holes and plain rectangles are checked only after the text, model and image lookups,
            // so a model's or picture's own path is still listed.
            if (holes.contains(p.id)) {
                continue;
            }
            if (isPlainRectangle(p)) {
                continue;
            }
            items.add(new DesignItem("a shape", p.bounds(), false));
        }
        return items;
    }

    /**
     * True for a closed path of four corners (optionally with the first point repeated)
     * whose edges are all horizontal or vertical.
     */
    public static boolean isPlainRectangle(VectorPath p) {
        if (!p.closed()) {
            return false;
        }
        // The points are copied so that removing the closing duplicate leaves the path untouched.
        var pts = new ArrayList<Vec2>(p.points());
        if (pts.size() == 5 && pts.get(0).distance(pts.get(4)) < 1e-6) {
            pts.remove(4);
        }
        if (pts.size() != 4) {
            return false;
        }
        for (var i = 0; i < 4; i++) {
            var a = pts.get(i);
            var b = pts.get((i + 1) % 4);
            // Within 1e-6, each edge must be either vertical or horizontal. A diagonal edge fails
            // the test.
            if (Math.abs(a.x() - b.x()) > 1e-6 && Math.abs(a.y() - b.y()) > 1e-6) {
                return false;
            }
        }
        return true;
    }

    /**
     * The design items a seam runs through, each listed once. A seam that only touches an
     * item's edge does not count.
     */
    public static List<DesignItem> seamCrossings(Project project, List<Tile> tiles) {
        var out = new ArrayList<DesignItem>();
        // Without at least two tiles there are no seams, so nothing can be crossed.
        if (tiles.size() <= 1) {
            return out;
        }
        var seams = seams(tiles, project.job.materialRect());
        for (var item : designItems(project)) {
            var b = item.bounds();
            if (b.isEmpty()) {
                continue;
            }
            var crossed = false;
            for (var x : seams.vertical()) {
                // Only seams strictly inside the bounds, by more than 1e-6, count. A seam along an
                // item's edge does not.
                if (x > b.minX() + 1e-6 && x < b.maxX() - 1e-6) {
                    crossed = true;
                    break;
                }
            }

            if (!crossed) {
                for (var y : seams.horizontal()) {
                    if (y > b.minY() + 1e-6 && y < b.maxY() - 1e-6) {
                        crossed = true;
                        break;
                    }
                }
            }
            // A vertical crossing is enough, so the horizontal seams are only checked when none
            // was found.
            if (crossed && !out.contains(item)) {
                out.add(item);
            }
        }
        return out;
    }

    /**
     * The seam warning, or null when nothing is crossed. It names the things crossed;
     * shapes collapse into a count, and at most three entries are listed.
     */
    public static String seamMessage(List<DesignItem> crossings) {
        if (crossings.isEmpty()) {
            return null;
        }
        var shapes = 0;
        var names = new ArrayList<String>();
        for (var c : crossings) {
            if (c.name().equals("a shape")) {
                shapes += 1;
            } else {
                names.add(c.name());
            }
        }
        // The shapes entry is appended after the named items, so it is the first to fall into
        // "more". For example, four names give "A, B and C and 2 more" once shapes are counted.
        if (shapes == 1) {
            names.add("a shape");
        } else if (shapes > 1) {
            names.add(shapes + " shapes");
        }
        var shown = names.subList(0, Math.min(3, names.size()));
        var more = names.size() - shown.size();
        String list;
        if (shown.size() == 1) {
            list = shown.get(0);
        } else {
            list = String.join(", ", shown.subList(0, shown.size() - 1))
                    + " and " + shown.get(shown.size() - 1);
        }
        if (more > 0) {
            list += " and " + more + " more";
        }
        return "A seam crosses " + list + ". Move the design, or shift the seams.";
    }

    public record Size(double width, double height) {
    }

    /**
     * The tile size the machine can cut: its travel less the margin, floored at the
     * minimum tile so a large margin cannot produce a zero or negative size.
     */
    public static Size machineTileSize(RouterMachine router, double margin) {
        // A negative margin counts as zero. For example, travel 300 with margin 10 gives 290.
        return new Size(
                Math.max(10.0, router.width - Math.max(0.0, margin)),
                Math.max(10.0, router.height - Math.max(0.0, margin)));
    }

    /**
     * True when the tile does not fit the machine's travel.
     */
    public static boolean exceedsTravel(TilingSettings s, RouterMachine router) {
        // The 1e-6 slack lets a tile exactly equal to the travel count as fitting.
        return s.tileWidth > router.width + 1e-6 || s.tileHeight > router.height + 1e-6;
    }

    public static final UUID seamTestSpecID = UUID.fromString("7E9157A7-0001-4000-8000-000000000003");

    /**
     * A small two-tile project for checking how well the tiles line up: a line and a
     * circle that both cross the seam, cut with a profile on the given tool.
     */
    public static Project seamTestProject(Project project, Tool tool) {
        var job = project.job;
        var s = job.tiling;
        // The smallest job that puts two tiles in the grid.
        var ov = Math.min(Math.max(0.0, s.overlap), 20.0);
        var tw = 20.0 + ov;
        var width = 2.0 * tw - ov;
        // Tall enough for the registration inset on both sides.
        var inset = (s.registration != null) ? s.registration.sanitized().inset : 0.0;
        // The height is at least 60. The tile height equals the job height, so there is one row
        // and the grid has exactly two tiles.
        var height = Math.max(60.0, 2.0 * inset + 20.0);

        var j = job.copy();
        j.name = (job.name.isEmpty() ? "Job" : job.name) + " seam test";
        j.width = width;
        j.height = height;
        j.tiling = new TilingSettings(true, tw, height, ov, 0, 0, s.tileMargin, s.registration);

        // The line is centred on the seam, and the circle straddles it, so both cross it.
        var seamX = tw - ov / 2.0;
        var line = new VectorPath(UUID.fromString("7E9157A7-0001-4000-8000-000000000001"),
                List.of(new Vec2(5, height / 2), new Vec2(width - 5, height / 2)), false, null);
        // A 48-point ring of radius 15 is centred on the seam, 18 above mid-height, so it clears
        // the line.
        var n = 48;
        var ring = new ArrayList<Vec2>(n);
        for (var k = 0; k < n; k++) {
            var a = 2 * Math.PI * k / n;
            ring.add(new Vec2(seamX + 15 * DetMath.cos(a), height / 2 + 18 + 15 * DetMath.sin(a)));
        }
        var circle = new VectorPath(UUID.fromString("7E9157A7-0001-4000-8000-000000000002"),
                ring, true, null);

        var p = new Project(j, List.of(line, circle), List.of());
        // The depth is a quarter of the thickness, kept between 0.5 and 2.
        var spec = new ToolpathSpec(
                "Seam test", ToolpathKind.profile, tool, List.of(line.id, circle.id),
                Math.min(2.0, Math.max(0.5, job.thickness / 4)));
        spec.side = ProfileSide.on;
        // The fixed spec id lets callers recognise this toolpath as the seam test.
        spec.id = seamTestSpecID;
        p.toolpaths = new ArrayList<>(List.of(spec));
        return p;
    }

    /**
     * What the seam test shows and how to read it.
     */
    public static final String seamTestNote =
            "Seam test: the line and the circle must meet at the seam with no step. "
                    + "If they don't, the slide between tiles is off by that much.";

    /**
     * How pin registration is used, step by step.
     */
    public static final String pinsHowTo =
            "Cut the spoilboard holes once (their own file). Tile 1 drills the first holes through "
                    + "the board; drop two dowels in. Each tile then drills the next tile's holes, and "
                    + "you slide the board until they drop onto the dowels.";

    /**
     * The run-sheet line for one tile. In pin mode the board is re-seated on the dowels;
     * otherwise the line says which point of the material to put on the tile's zero.
     */
    public static String runSheetLine(Tile tile, int count, JobSetup job, boolean pins) {
        var u = job.units;
        if (pins) {
            return (tile.number() == 1)
                    ? "Tile 1 of " + count + ": clamp the board by its corner on the XY zero. "
                            + "This file drills the pin holes first; drop the dowels in when it is done."
                    : "Tile " + tile.number() + " of " + count
                            + ": slide the board until its holes drop onto the dowels, then clamp.";
        }
        // The point is the tile's min corner in material coordinates, formatted in the job's
        // units.
        return "Tile " + tile.number() + " of " + count + ": slide the material so the point "
                + u.format(tile.rect().minX()) + " " + u.abbreviation() + " across and "
                + u.format(tile.rect().minY()) + " " + u.abbreviation()
                + " up from its bottom-left corner is the tile's "
                + job.xyOrigin.label().toLowerCase(Locale.ROOT) + " zero.";
    }

    /**
     * The run-sheet notes for cutting the spoilboard pin holes: how to set up, and where
     * the holes are.
     */
    public static List<String> spoilboardNotes(
            Registration.Layout layout, JobSetup job, RegistrationSettings reg) {
        var u = job.units;
        var at = new ArrayList<String>();
        // Each pin becomes one "x across, y up" entry, in layout order.
        for (var p : layout.pins) {
            at.add(u.format(p.x()) + " " + u.abbreviation() + " across, "
                    + u.format(p.y()) + " " + u.abbreviation() + " up");
        }
        return List.of(
                "Spoilboard pin holes: cut once, with the spoilboard's top as Z zero and the job's "
                        + "XY zero. Then push a " + u.format(reg.sanitized().pinDiameter) + " "
                        + u.abbreviation() + " dowel into each.",
                "Holes at " + String.join("; ", at));
    }
}
