package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns {@link ArraySettings} plus a source bounding box and a material bounding box
 * into concrete copy transforms. UI-free.
 */
public final class ArrayLayout {

    private ArrayLayout() {}

    public record Slot(Rect2 box, boolean turned) {}

    public record Plan(Transform2D snap, List<Transform2D> copies) {}

    /** Rounds half away from zero, unlike {@link Math#round}, which rounds half up. */
    static double roundHalfAway(double x) {
        // E.g. -2.5 gives -3 where Math.round gives -2.
        return Math.signum(x) * Math.floor(Math.abs(x) + 0.5);
    }

    /** Exact {@code cos} at whole multiples of 90°, {@link Math#cos} otherwise. */
    public static double cosDeg(double deg) {
        double q = deg / 90;
        if (q == roundHalfAway(q)) {
            // Wrap negative quarter turns into 0..3.
            int k = (int) (((long) q % 4 + 4) % 4);
            return k == 0 ? 1 : k == 2 ? -1 : 0;
        }
        return Math.cos(deg * Math.PI / 180);
    }

    /** {@link #cosDeg}'s companion for {@code sin}, exact at whole multiples of 90°. */
    public static double sinDeg(double deg) {
        double q = deg / 90;
        if (q == roundHalfAway(q)) {
            int k = (int) (((long) q % 4 + 4) % 4);
            return k == 1 ? 1 : k == 3 ? -1 : 0;
        }
        return Math.sin(deg * Math.PI / 180);
    }

    /**
     * A rotation about {@code pivot}, expressed as a {@link Transform2D}. Exact at
     * multiples of 90° via {@link #cosDeg}/{@link #sinDeg}.
     */
    public static Transform2D rotation(double degrees, Vec2 pivot) {
        double c = cosDeg(degrees);
        double s = sinDeg(degrees);
        // p' = R(p - pivot) + pivot -> the translation absorbs the centre term.
        return new Transform2D(c, s, -s, c,
                pivot.x() - (c * pivot.x() - s * pivot.y()),
                pivot.y() - (s * pivot.x() + c * pivot.y()));
    }

    public static Plan plan(ArraySettings settings, Rect2 source, Rect2 material) {
        if (source.isEmpty()) {
            // An empty source gets a single unchanged copy.
            return new Plan(null, List.of(Transform2D.identity));
        }
        return switch (settings.layout) {
            case grid -> new Plan(null, grid(settings, source));
            case circle -> new Plan(null, circle(settings, source));
            case fill -> fill(settings, source, material);
        };
    }

    // A grid of settings.rows by settings.columns, growing away from settings.startCorner: the
    // first cell sits over the source. gapX/Y add to the source size (edge-to-edge) unless
    // centreSpacing makes them the centre-to-centre pitch instead.
    static List<Transform2D> grid(ArraySettings settings, Rect2 source) {
        // Counts below one are treated as one.
        int rows = Math.max(1, settings.rows);
        int columns = Math.max(1, settings.columns);
        double pitchX = settings.centreSpacing ? settings.gapX : source.width() + settings.gapX;
        double pitchY = settings.centreSpacing ? settings.gapY : source.height() + settings.gapY;
        double dx = settings.startCorner.isLeft() ? 1 : -1;
        // Top corners grow downward, so y steps negative from a top start.
        double dy = settings.startCorner.isTop() ? -1 : 1;
        List<Transform2D> out = new ArrayList<>(rows * columns);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                out.add(Transform2D.translation(dx * col * pitchX, dy * row * pitchY));
            }
        }
        return out;
    }

    /**
     * count copies spread evenly around the ring from {@link ArraySettings#circleCentre}, the
     * first being the source itself. When faceCentre, each copy is rotated about the centre;
     * otherwise it's a pure translation onto the ring.
     */
    static List<Transform2D> circle(ArraySettings settings, Rect2 source) {
        int count = Math.max(1, settings.count);
        Vec2 src = source.center();
        Vec2 centre = settings.circleCentre(src);
        List<Transform2D> out = new ArrayList<>(count);
        out.add(Transform2D.identity);
        for (int i = 1; i < count; i++) {
            // E.g. count 6 spaces copies 60° apart.
            double step = 360.0 * i / count;
            if (settings.faceCentre) {
                out.add(rotation(step, centre));
            } else {
                // Offset by startAngle so copy 0 stays on the source's own ring position.
                double angle = settings.startAngle + step;
                Vec2 to = new Vec2(centre.x() + settings.radius * cosDeg(angle),
                                   centre.y() + settings.radius * sinDeg(angle));
                out.add(Transform2D.translation(to.x() - src.x(), to.y() - src.y()));
            }
        }
        return out;
    }

    /**
     * Material-fill slot rects for a source of {@code srcW x srcH}, packed row by row from the
     * top of the material box inset by settings.margin, with settings.fillGap between slots.
     * Each row holds upright copies, or turned (90°) ones when turns are allowed and more of
     * those fit. Stops when no further row fits or settings.maxCopies is reached.
     */
    public static List<Slot> fillSlots(ArraySettings settings, double srcW, double srcH, Rect2 material) {
        Rect2 box = new Rect2(material.minX() + settings.margin, material.minY() + settings.margin,
                              material.maxX() - settings.margin, material.maxY() - settings.margin);
        List<Slot> slots = new ArrayList<>();
        // Zero-size source or a margin that empties the box gives no slots.
        if (!(srcW > 1e-9 && srcH > 1e-9) || box.isEmpty()) {
            return slots;
        }
        double gap = Math.max(0, settings.fillGap);
        int copyCap = settings.maxCopies > 0 ? settings.maxCopies : Integer.MAX_VALUE;
        double top = box.maxY();
        double eps = 1e-6;

        while (slots.size() < copyCap) {
            double remaining = top - box.minY();
            // eps lets a size equal to the remaining room still fit despite rounding.
            int upright = srcH <= remaining + eps ? across(srcW, box, gap, eps) : 0;
            int turned = settings.allowTurns && srcW <= remaining + eps ? across(srcH, box, gap, eps) : 0;
            if (upright <= 0 && turned <= 0) {
                break;
            }
            // Ties keep the upright orientation.
            boolean asTurned = turned > upright;
            double w = asTurned ? srcH : srcW;
            double h = asTurned ? srcW : srcH;
            int n = asTurned ? turned : upright;

            // Stop filling the row once the copy cap is reached.
            for (int k = 0; k < n; k++) {
                if (slots.size() >= copyCap) {
                    break;
                }
                double x = box.minX() + k * (w + gap);
                slots.add(new Slot(new Rect2(x, top - h, x + w, top), asTurned));
            }
            // Drops the next row's top by the row height plus the gap.
            top -= h + gap;
        }
        return slots;
    }

    private static int across(double w, Rect2 box, double gap, double eps) {
        return w <= box.width() + eps
                ? (int) Math.floor((box.width() + gap + eps) / (w + gap))
                : 0;
    }

    static Plan fill(ArraySettings settings, Rect2 source, Rect2 material) {
        List<Slot> slots = fillSlots(settings, source.width(), source.height(), material);
        if (slots.isEmpty()) {
            return new Plan(null, List.of(Transform2D.identity));
        }
        // Snap the source onto the first slot; every copy is then translated onto its slot, and
        // a slot whose orientation differs from the anchor's picks up the rotation that makes them
        // match, applied about the anchor's centre.
        Slot anchor = slots.get(0);
        Vec2 sourceCentre0 = source.center();
        Vec2 anchorCentre = anchor.box().center();
        Transform2D snap = Transform2D.translation(anchorCentre.x() - sourceCentre0.x(),
                                                   anchorCentre.y() - sourceCentre0.y());
        if (anchor.turned()) {
            // A turned anchor rotates the source 90° about its own centre before the move.
            snap = snap.concatenating(rotation(90, sourceCentre0));
        }
        List<Transform2D> copies = new ArrayList<>(slots.size());
        for (Slot slot : slots) {
            Vec2 c = slot.box().center();
            Transform2D move = Transform2D.translation(c.x() - anchorCentre.x(), c.y() - anchorCentre.y());
            copies.add(slot.turned() == anchor.turned()
                    ? move
                    : move.concatenating(rotation(slot.turned() ? 90 : -90, anchorCentre)));
        }
        return new Plan(snap, copies);
    }
}
