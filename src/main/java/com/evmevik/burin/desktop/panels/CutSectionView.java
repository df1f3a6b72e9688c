package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.ProfileSide;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * A schematic cross-section of the board through the bit, drawn on a canvas inside the Cut form.
 * To screen readers the whole graphic is one sentence: the accessible text is
 * {@link CutSectionModel#spokenDescription()}.
 *
 * <p>{@link #paint(GraphicsContext, CutSectionModel, double, double, boolean, Color)} does all the
 * drawing and is static, so other views can draw the same section.</p>
 */
public final class CutSectionView extends Region {

    /** Fixed panel height. */
    public static final double preferredHeight = 100;

    private final Canvas canvas = new Canvas();
    private CutSectionModel model;
    private boolean dark;
    private Color background;
    /** Caption text size. */
    static final double captionSize = 11;

    public CutSectionView(CutSectionModel model) {
        this.dark = FormCategory.darkTheme();
        this.model = model;
        getChildren().add(canvas);
        setMinHeight(preferredHeight);
        setPrefHeight(preferredHeight);
        setMaxHeight(preferredHeight);
        setMinWidth(160);
        setPrefWidth(320);
        setMaxWidth(Double.MAX_VALUE);
        getStyleClass().add("cut-section-view");
        updateAccessibleText();
    }

    public CutSectionModel model() {
        return model;
    }

    /** Swaps the drawn model and redraws. */
    public void setModel(CutSectionModel model) {
        this.model = model;
        updateAccessibleText();
        draw();
    }

    public void setDark(boolean dark) {
        this.dark = dark;
        draw();
    }

    /** The paint ground; {@code null} falls back to {@link #formBackground(boolean)}. */
    public void setBackgroundColor(Color c) {
        this.background = c;
        draw();
    }

    private void updateAccessibleText() {
        setAccessibleText(model != null ? model.spokenDescription() : "Cut cross-section");
    }

    @Override
    protected void layoutChildren() {
        // The canvas tracks the region's size, and each layout pass redraws it.
        canvas.setWidth(getWidth());
        canvas.setHeight(getHeight());
        draw();
    }

    private void draw() {
        GraphicsContext g = canvas.getGraphicsContext2D();
        g.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        if (model == null) {
            return;
        }
        paint(g, model, canvas.getWidth(), canvas.getHeight(), dark, background);
    }

    // ---- shared canvas tones ---------------------------------------------------------------------------

    /** Material face — the wood tone (light #EEDFC6, dark #5C4B38). */
    public static Color woodTone(boolean dark) {
        return dark ? Color.web("#5C4B38") : Color.web("#EEDFC6");
    }

    /** The default canvas ground — the form-field fill. */
    public static Color formBackground(boolean dark) {
        return dark ? Color.web("#2C2C2E") : Color.web("#F8F8F9");
    }

    /** Primary text color. */
    static Color primary(boolean dark) {
        return dark ? Color.web("#FFFFFF", 0.85) : Color.web("#000000", 0.85);
    }

    /** Secondary text color. */
    static Color secondary(boolean dark) {
        return dark ? Color.rgb(235, 235, 245, 0.6) : Color.rgb(60, 60, 67, 0.6);
    }

    /**
     * A category's ink adapted to the canvas ground: its dark color in dark mode, its chip fill in
     * light mode.
     */
    static Color ink(FormCategory c, boolean dark) {
        return dark ? c.color(true) : c.chipFill(false);
    }

    // ---- geometry ------------------------------------------------------------------------------------

    /**
     * Below this fraction of the board thickness, the drawn depth takes the broken treatment: the
     * section shows only part of the board and its bottom edge is drawn as a break line.
     */
    static final double brokenBelow = 0.45;

    /**
     * One label candidate: an anchor point plus the label box's fractional alignment on it —
     * {@code ax} horizontally, {@code ay} vertically.
     */
    private record Spot(double x, double y, double ax, double ay) {
    }

    private static Spot leading(double x, double y) {
        return new Spot(x, y, 0, 0.5);
    }

    private static Spot trailing(double x, double y) {
        return new Spot(x, y, 1, 0.5);
    }

    private static Spot center(double x, double y) {
        return new Spot(x, y, 0.5, 0.5);
    }

    /**
     * One label's outcome: its text plus its canvas {@link Bounds}, or {@code null} bounds when no
     * candidate spot was free.
     */
    public record PlacedLabel(String text, Bounds bounds) {
        /** Whether the label was placed (and so painted). */
        public boolean shown() {
            return bounds != null;
        }
    }

    /** Caption font, created once and reused. */
    private static final Font captionFont = Font.font(captionSize);

    /**
     * Label placement ledger. Each label tries its candidate spots in order and takes the first one
     * that fits entirely inside {@link #bounds} and whose padded rect does not overlap anything
     * taken ({@link #intersects} — touching is allowed). If none fits, the label is not drawn, but
     * every label is recorded in {@link #placed}, shown or hidden.
     */
    private static final class Labels {
        /** Rects already occupied by marks and placed labels. */
        final List<Bounds> taken;
        /** The area a label must fit within entirely. */
        final Bounds bounds;
        /** Every label in paint order, shown or hidden. */
        final List<PlacedLabel> placed = new ArrayList<>();

        Labels(Bounds bounds, List<Bounds> obstacles) {
            this.bounds = bounds;
            this.taken = new ArrayList<>(obstacles);
        }

        /**
         * Places a {@code w}×{@code h} label at the first candidate that fits and does not overlap
         * anything taken; returns its rect, or {@code null} when every candidate fails.
         */
        Bounds place(double w, double h, List<Spot> candidates) {
            for (Spot s : candidates) {
                Bounds r = new BoundingBox(s.x - w * s.ax, s.y - h * s.ay, w, h);
                if (!contains(bounds, r)) {
                    continue;
                }
                // Only the candidate is padded, by 3 px on each side and 1 px above and below. The
                // stored rect stays unpadded, so the spacing applies once between neighbours.
                Bounds padded = new BoundingBox(r.getMinX() - 3, r.getMinY() - 1, w + 6, h + 2);
                boolean hit = false;
                for (Bounds t : taken) {
                    if (intersects(t, padded)) {
                        hit = true;
                        break;
                    }
                }
                if (!hit) {
                    taken.add(r);
                    return r;
                }
            }
            return null; // every candidate failed — the caller records the label as hidden
        }

        /** True iff {@code r} fits entirely inside {@code outer} (inclusive, epsilon-tolerant). */
        private static boolean contains(Bounds outer, Bounds r) {
            // The 1e-9 tolerance keeps a rect whose edge equals the limit from being rejected by
            // rounding error.
            return r.getMinX() >= outer.getMinX() - 1e-9
                    && r.getMinY() >= outer.getMinY() - 1e-9
                    && r.getMaxX() <= outer.getMaxX() + 1e-9
                    && r.getMaxY() <= outer.getMaxY() + 1e-9;
        }

        /**
         * STRICT overlap: edge-touching is <i>not</i> a collision.
         */
        static boolean intersects(Bounds a, Bounds b) {
            return a.getMinX() < b.getMaxX() && b.getMinX() < a.getMaxX()
                    && a.getMinY() < b.getMaxY() && b.getMinY() < a.getMaxY();
        }
    }

    /**
     * Paints {@code m} into {@code g} — ground, board, cut, bit, overlays and labels. {@link #draw()}
     * calls this for the panel.
     *
     * @param g          the target graphics context
     * @param m          the section model
     * @param w          the drawing width
     * @param h          the drawing height
     * @param dark       whether to use the dark tones
     * @param background the paint ground; {@code null} uses {@link #formBackground(boolean)}
     * @return every label in paint order, with its placed bounds or {@code null} when hidden
     */
    public static List<PlacedLabel> paint(GraphicsContext g, CutSectionModel m, double w, double h,
                                          boolean dark, Color background) {
        g.save();
        try {
            return new Painter(g, m, w, h, dark, background != null ? background : formBackground(dark)).draw();
        } finally {
            g.restore(); // the clip and state set while painting stay local to this call
        }
    }

    /**
     * The board's bottom edge from left to right: a straight line, or a zigzag break line when the
     * section is broken.
     */
    static List<Point2D> bottomEdge(double width, double bottom, boolean broken) {
        List<Point2D> points = new ArrayList<>();
        points.add(new Point2D(0, bottom));
        if (broken) {
            double step = 6;
            double rise = 2.5;
            boolean up = true;
            // Each step alternates between a raised point and the baseline, and the last step is
            // clamped to the width. The zigzag therefore always ends exactly at width, with a 2.5
            // px rise every 6 px.
            for (double x = 0; x < width; ) {
                x = Math.min(width, x + step);
                points.add(new Point2D(x, bottom - (up ? rise : 0)));
                up = !up;
            }
        } else {
            points.add(new Point2D(width, bottom));
        }
        return points;
    }

    /**
     * Whether a section with this drawn depth and board thickness takes the broken treatment (its
     * depth is below {@link #brokenBelow} of the thickness).
     */
    static boolean drawnBroken(double depth, double thickness) {
        // The thickness floor of 0.01 matches the one in Painter.draw(), so both agree on a zero
        // thickness.
        return depth < Math.max(thickness, 0.01) * brokenBelow;
    }

    /** One frame's drawing state. */
    private static final class Painter {
        final GraphicsContext g;
        final CutSectionModel m;
        final double W;
        final double H;
        final boolean dark;
        final Color bg;
        /**
         * boardTop and boardBottom bound the board in canvas y; shown is the depth range they span
         * and s is pixels per unit of depth, all set at the start of draw().
         */
        double boardTop, boardBottom, shown, s;
        boolean broken;

        Painter(GraphicsContext g, CutSectionModel m, double w, double h, boolean dark, Color bg) {
            this.g = g;
            this.m = m;
            this.W = w;
            this.H = h;
            this.dark = dark;
            this.bg = bg;
        }

        /** The closed board face: the top edge left to right, then the bottom points back. */
        void boardPath(List<Point2D> bottomPoints) {
            g.beginPath();
            g.moveTo(0, boardTop);
            g.lineTo(W, boardTop);
            for (int i = bottomPoints.size() - 1; i >= 0; i--) {
                g.lineTo(bottomPoints.get(i).getX(), bottomPoints.get(i).getY());
            }
            g.closePath();
        }

        double y(double depth) { // canvas y of a depth, clamped to a little past the shown range
            // Depth is clamped to [0, shown * 1.08], so a cut deeper than a broken section still
            // lands just below the drawn break line and not off the panel. For example, shown = 10
            // gives a lowest y of boardTop + 10.8 * s.
            return boardTop + Math.min(Math.max(depth, 0), shown * 1.08) * s;
        }

        List<PlacedLabel> draw() {
            g.setFill(bg);
            g.fillRect(0, 0, W, H);
            // Clip to the canvas.
            g.beginPath();
            g.rect(0, 0, W, H);
            g.clip();
            g.setLineDashes(new double[0]);

            // Caption strips above and below the board.
            double captionH = CutSectionView.textSize("Ag")[1];
            double strip = Math.ceil(captionH) + 4;
            boardTop = strip;
            boardBottom = H - strip;
            // The 0.01 floor keeps s finite when the thickness is zero or negative.
            double T = Math.max(m.thickness(), 0.01);
            broken = drawnBroken(m.drawnDepth(), T);
            // A broken section shows only enough board for the drawn depth to fill brokenBelow of
            // the height. For example, a depth of 4.5 gives shown = 10, so the cut bottom sits 45%
            // of the way down.
            shown = broken ? Math.max(m.drawnDepth() / brokenBelow, 0.01) : T;
            s = (boardBottom - boardTop) / shown;

            // Bit silhouette from the tool's profile, scaled so that small bits stay visible and
            // large ones stay narrow enough for the panel.
            Tool tool = m.tool();
            double r = Math.max(tool.radius(), 0.01);
            // The bit scale is the board scale, raised so that the radius is at least 4 px and
            // capped so that the radius is at most 14% of the width. For example, with r = 0.125,
            // s = 20 and W = 320, the floor is 32 and the cap is 358.4, so bs = 32 and the radius
            // is 4 px.
            double bs = Math.min(Math.max(s, 4.0 / r), W * 0.14 / r);
            double rb = r * bs;
            int n = 48;
            List<Point2D> profile = new ArrayList<>(); // half-profile from the bit's axis outward
            double top = 0; // highest profile point so far
            for (int i = 0; i <= n; i++) {
                double x = r * i / n;
                // A null height means no profile at this radius, so the point reuses the highest
                // height so far. This keeps the silhouette monotone and never dips back to the
                // tip.
                Double z = tool.profileHeight(x);
                double zz = z != null ? z : top;
                top = Math.max(top, zz);
                profile.add(new Point2D(x * bs, zz * bs));
            }
            boolean keyhole = tool.type == ToolType.keyhole;
            // The neck is never wider than the cutter head, and a keyhole without a neck diameter
            // falls back to the full radius.
            double neck = keyhole && tool.neckDiameter > 0 ? Math.min(rb, tool.neckDiameter / 2.0 * bs) : rb;
            double cutterTop = keyhole ? Math.max(top * bs, rb * 0.5) : top * bs; // keyhole heads keep some height
            double yCut = y(m.drawnDepth());
            boolean cutThrough = m.activeBottom() == CutSectionModel.Bottom.cutThrough;
            double bottomBandH = cutThrough ? 0 : Math.max(m.bottomThickness() * s, 4); // the skin / last-pass band
            // For a profile, the tip rests on top of the bottom band and not at the model's tip
            // depth, so the band shows as the material left under the bit.
            double tipY = m.isProfile() ? yCut - bottomBandH : y(m.tipDepth()); // profile: the tip sits on the band's top
            double lineX = 0;
            double wallX = 0;
            double cleanW = 0;
            double c0;
            double c1;
            double bitX;
            switch (m.kind()) {
                case profile:
                    lineX = Math.rint(W * 0.42);
                    if (m.side() == ProfileSide.on) {
                        c0 = c1 = bitX = lineX; // centered on the line
                    } else {
                        Double a0 = m.activeLeaveOnWall();
                        double a = a0 != null ? a0 : 0;
                        // Any nonzero allowance is drawn at least 4 px wide. Its sign picks the
                        // side of the line, and zero puts the wall on the line.
                        wallX = lineX + (a == 0 ? 0 : Math.signum(a) * Math.max(Math.abs(a) * s, 4));
                        Double c = m.activeCleanup();
                        cleanW = c != null ? Math.max(c * s, 7) : 0;
                        // An offset profile puts the bit's centre one radius past the wall and
                        // cleanup band, so its edge touches the band.
                        c0 = c1 = bitX = wallX + cleanW + rb;
                    }
                    break;
                case pocket:
                    // The pocket half-width is never narrower than two bit diameters plus 30 px.
                    // This leaves room between the two end positions c0 and c1.
                    double half = Math.max(W * 0.27, rb * 2 + 30);
                    c0 = W * 0.5 - half + rb;
                    c1 = W * 0.5 + half - rb;
                    bitX = c1;
                    break;
                case drill:
                    c0 = c1 = bitX = W * 0.5;
                    break;
                case vcarve:
                    if (m.activeFlatDepth() != null) {
                        // flat-bottomed carve: drawn at a fixed schematic width
                        double vHalf = Math.max(W * 0.11, rb);
                        c0 = W * 0.5 - vHalf;
                        c1 = W * 0.5 + vHalf;
                        bitX = c1;
                    } else {
                        c0 = c1 = bitX = W * 0.5; // sharp point
                    }
                    break;
                default: { // helix
                    double hHalf = Math.max(rb * 2.2, 24);
                    c0 = W * 0.5 - hHalf + rb;
                    c1 = W * 0.5 + hHalf - rb;
                    bitX = c1;
                }
            }
            double slotLeft = c0 - rb;
            double slotRight = c1 + rb;
            List<Point2D> bottomPoints = bottomEdge(W, boardBottom, broken);

            // Board face and edges.
            g.setFill(woodTone(dark));
            boardPath(bottomPoints);
            g.fill();
            g.setStroke(secondary(dark));
            g.setLineWidth(1);
            g.strokeLine(0, boardTop, W, boardTop); // the board's top edge
            // The bottom edge is stroked separately because the closed face path would also stroke
            // its return leg.
            g.beginPath();
            g.moveTo(bottomPoints.get(0).getX(), bottomPoints.get(0).getY());
            for (int i = 1; i < bottomPoints.size(); i++) {
                g.lineTo(bottomPoints.get(i).getX(), bottomPoints.get(i).getY());
            }
            g.stroke();

            // Clear the cut, clipped to the board's vertical band.
            g.save();
            g.beginPath();
            // The clip extends 1 px past each board edge so the cleared notch fully erases the
            // board's top and bottom strokes.
            g.rect(0, boardTop - 1, W, boardBottom - boardTop + 2);
            g.clip();
            notch(profile, c0, c1, tipY, rb);
            g.setFill(bg);
            g.fill();
            g.restore();

            // Outline the cut where it lies inside the board.
            g.save();
            // The second pass clips to the board face so the cut outline appears only where it
            // passes through wood, not above the board.
            boardPath(bottomPoints);
            g.clip();
            notch(profile, c0, c1, tipY, rb);
            g.setStroke(secondary(dark).deriveColor(0, 1, 1, 0.6));
            g.setLineWidth(0.75);
            g.stroke();
            g.restore();

            // Rects that labels must not overlap.
            List<Bounds> obstacles = new ArrayList<>();

            Color wall = ink(FormCategory.wall, dark);
            Color bottom = ink(FormCategory.bottom, dark);
            Color depthInk = ink(FormCategory.depth, dark);
            Color clearing = ink(FormCategory.clearing, dark);
            List<Double> levels = m.passLevels();
            if (!levels.isEmpty()) {
                // Pass levels as dashed lines inside the cut, above the tip.
                g.save();
                // This is a double clip to both the board face and the notch, so the pass lines
                // stay inside the cut.
                boardPath(bottomPoints);
                g.clip();
                notch(profile, c0, c1, tipY, rb);
                g.clip();
                g.setStroke(depthInk);
                g.setLineWidth(0.75);
                g.setLineDashes(3, 2);
                for (double d : levels) {
                    double ly = y(d);
                    // Levels within 1 px of the tip are skipped so they don't sit on the cut
                    // bottom.
                    if (ly < tipY - 1) {
                        g.strokeLine(slotLeft, ly, slotRight, ly);
                    }
                }
                g.setLineDashes(new double[0]);
                g.restore();
            }

            if (m.isProfile()) {
                g.setStroke(wall); // the profile line, dashed
                g.setLineWidth(1.25);
                g.setLineDashes(3, 2.5);
                g.strokeLine(lineX, boardTop - 5, lineX, boardBottom + 3);
                g.setLineDashes(new double[0]);
            }
            // Leave-on-wall and cleanup bands down the wall.
            double wallBottom = Math.min(yCut, boardBottom);
            if (m.activeLeaveOnWall() != null) {
                g.setFill(wall.deriveColor(0, 1, 1, 0.55));
                g.fillRect(Math.min(lineX, wallX), boardTop, Math.abs(wallX - lineX), wallBottom - boardTop);
            }
            if (m.activeCleanup() != null) {
                double bx = wallX, by = boardTop, bw = cleanW, bh = wallBottom - boardTop;
                g.setFill(wall.deriveColor(0, 1, 1, 0.18));
                g.fillRect(bx, by, bw, bh);
                g.save();
                g.beginPath();
                g.rect(bx, by, bw, bh);
                g.clip();
                g.setStroke(wall);
                g.setLineWidth(0.9);
                // The hatch starts one band height to the left so the diagonals cover the whole
                // clipped rect.
                for (double x = bx - bh; x < bx + bw; x += 3.5) { // 45° hatch
                    g.strokeLine(x, by + bh, x + bh, by);
                }
                g.restore();
                g.setStroke(wall.deriveColor(0, 1, 1, 0.8));
                g.setLineWidth(0.8);
                // The stroke is inset 0.4 px horizontally so the border stays inside the band's
                // edges.
                g.strokeRect(bx + 0.4, by, bw - 0.8, bh);
            }

            // Bottom band and tab rectangles (x, y, width, height), drawn after the bit's fill.
            double[] band = {slotLeft, yCut - bottomBandH, slotRight - slotLeft, bottomBandH};
            Double tab = m.activeTab();
            double[] tabRect = null;
            if (tab != null) {
                double th = Math.max(tab * s, 6);
                tabRect = new double[]{slotLeft + 0.5, yCut - th, slotRight - slotLeft - 1, th};
            }

            // Pocket stepover marks along the floor; their spacing follows the last-pass stepover
            // when one is set.
            Bounds markRect = null;
            if (m.kind() == CutSectionModel.Kind.pocket) {
                // Mark spacing is the stepover fraction times the bit diameter, floored at 6 px. A
                // last-pass value scales it by last / stepover, floored at 3 px.
                double regular = Math.max(m.stepover() * 2 * rb, 6);
                Double last = m.activeLastPass();
                double spacing = last != null
                        ? Math.max(regular * (last / Math.max(m.stepover(), 0.01)), 3) : regular;
                double end = bitX - rb - 2;
                boolean on = last != null;
                g.setStroke(on ? clearing : clearing.deriveColor(0, 1, 1, 0.45));
                g.setLineWidth(on ? 1.5 : 1.25);
                // The marks stop 2 px short of the bit's left edge so they are not drawn under the
                // bit.
                for (double x = slotLeft + spacing * 0.5; x < end; x += spacing) {
                    g.strokeLine(x, yCut - 1.5, x, yCut - 6.5);
                }
                double first = slotLeft + spacing * 0.5;
                // markRect covers the whole run of marks. Its width is floored at 0 for the case
                // where the bit sits left of the first mark.
                markRect = new BoundingBox(first - 1, yCut - 7, Math.max(0, end - first + 1), 7);
            }
            List<Double> peckTicks = new ArrayList<>();
            Double peck = m.activePeck();
            if (peck != null) {
                // At most 40 intermediate ticks are drawn, which bounds the loop for a very small
                // peck. The epsilon keeps a tick from landing on the final depth, which is added
                // separately.
                for (double d = m.startDepth() + peck; d < m.drawnDepth() - 1e-6 && peckTicks.size() < 40; d += peck) {
                    peckTicks.add(y(d));
                }
                peckTicks.add(yCut);
                g.setStroke(depthInk);
                g.setLineWidth(1.5);
                for (double t : peckTicks) { // peck ticks just right of the slot
                    g.strokeLine(slotRight + 3, t, slotRight + 10, t);
                }
                // This reserves the tick column from the board top to the cut bottom so labels
                // avoid it.
                obstacles.add(new BoundingBox(slotRight + 2, boardTop, 9, yCut - boardTop + 1));
            }

            if (m.kind() == CutSectionModel.Kind.helix) {
                // Helix path seen from the side: a cosine across the slot, descending to the tip.
                double yTop = y(m.startDepth());
                double turns = 3;
                int steps = 90;
                double mid = (c0 + c1) / 2.0;
                double half = (c1 - c0) / 2.0;
                g.beginPath();
                for (int i = 0; i <= steps; i++) {
                    double t = (double) i / steps;
                    // This is a cosine over three full turns, so the path starts and ends at c1
                    // and touches c0 three times on the way down.
                    double px = mid + half * Math.cos(t * turns * 2 * Math.PI);
                    double py = yTop + (tipY - yTop) * t;
                    if (i == 0) {
                        g.moveTo(px, py);
                    } else {
                        g.lineTo(px, py);
                    }
                }
                g.setStroke(ink(FormCategory.motion, dark));
                g.setLineWidth(1);
                g.stroke();
            }

            // Bit last, on top of the cut.
            Color purple = ink(FormCategory.bit, dark);
            List<Point2D> outline = new ArrayList<>(); // from the canvas top down the left, around the tip, back up
            // The shank runs from the canvas top, so the bit always reads as entering from above.
            outline.add(new Point2D(bitX - neck, 0));
            outline.add(new Point2D(bitX - neck, tipY - cutterTop));
            if (keyhole) {
                outline.add(new Point2D(bitX - rb, tipY - cutterTop)); // the shoulder below the neck
            }
            for (int i = profile.size() - 1; i >= 0; i--) {
                outline.add(new Point2D(bitX - profile.get(i).getX(), tipY - profile.get(i).getY()));
            }
            for (Point2D q : profile) {
                outline.add(new Point2D(bitX + q.getX(), tipY - q.getY()));
            }
            if (keyhole) {
                outline.add(new Point2D(bitX + rb, tipY - cutterTop));
            }
            outline.add(new Point2D(bitX + neck, tipY - cutterTop));
            outline.add(new Point2D(bitX + neck, 0));
            polyline(outline);
            g.closePath();
            g.setFill(purple.deriveColor(0, 1, 1, 0.16));
            g.fill();
            // The band and tab are filled after the bit's translucent fill but before its outline,
            // so they cover the fill while the outline stays on top.
            drawBottom(band, tabRect, bottom);
            polyline(outline); // re-stroke over the bottom fills so the outline stays crisp
            g.setStroke(purple);
            g.setLineWidth(1.25);
            g.setLineJoin(StrokeLineJoin.ROUND);
            g.stroke();
            g.setLineJoin(StrokeLineJoin.MITER);
            // The bit's whole width down to the tip is an obstacle, so labels never sit on the
            // bit.
            obstacles.add(new BoundingBox(bitX - rb - 1, 0, 2 * rb + 2, tipY + 1));

            // Depth dimension: right of a profile cut, inside a pocket's left side, and left of the
            // bit's opening for the other cuts.
            double y0 = y(m.startDepth());
            double dimX;
            boolean dimTextOnRight;
            switch (m.kind()) {
                case profile:
                    dimX = slotRight + 10;
                    dimTextOnRight = true;
                    break;
                case pocket:
                    dimX = slotLeft + 9;
                    dimTextOnRight = true;
                    break;
                default: // drill / vcarve / helix
                    double rise = tipY - boardTop;
                    double opening = rb;
                    for (Point2D q : profile) {
                        // This finds where the profile reaches the board top, so the dimension
                        // clears a V or ball bit at its widest point in the wood. If the profile
                        // never reaches that height, the full radius is used.
                        if (q.getY() >= rise) { // the profile's width where it reaches the board top
                            opening = q.getX();
                            break;
                        }
                    }
                    dimX = c0 - opening - 10;
                    dimTextOnRight = false;
                    break;
            }
            // The dimension is drawn only when the start and cut depths are more than 1 px apart.
            // Otherwise its ticks would overlap.
            if (yCut - y0 > 1) {
                g.setStroke(depthInk);
                g.setLineWidth(1.25);
                g.strokeLine(dimX, y0, dimX, yCut);
                for (double e : new double[]{y0, yCut}) {
                    g.strokeLine(dimX - 3.5, e, dimX + 3.5, e); // end ticks
                }
                obstacles.add(new BoundingBox(dimX - 4, y0, 8, yCut - y0));
            }

            // Labels: each tries its candidate spots in order and is hidden only when none is free.
            if (markRect != null) {
                obstacles.add(markRect);
            }
            // Labels keep a 1 px margin from the side edges but may use the full height, including
            // the caption strips.
            Labels labels = new Labels(new BoundingBox(1, 0, W - 2, H), obstacles);

            double midDepth = (y0 + yCut) / 2.0;
            double topMid = strip / 2.0; // centred in the top caption strip
            double bottomMid = H - strip / 2.0;
            // keep the pocket's depth label above the stepover marks
            double aboveMarks = markRect != null ? Math.min(midDepth, markRect.getMinY() - captionH / 2 - 1) : midDepth;
            List<Spot> depthSpots = m.kind() == CutSectionModel.Kind.pocket
                    ? List.of(leading(dimX + 8, aboveMarks), trailing(slotLeft - 5, midDepth), leading(dimX + 8, topMid))
                    : dimTextOnRight
                    ? List.of(leading(dimX + 8, midDepth),
                    leading(dimX + 8, Math.max(midDepth, boardTop + captionH / 2 + 1)),
                    trailing(dimX - 8, midDepth), leading(dimX + 8, topMid))
                    : List.of(trailing(dimX - 8, midDepth), leading(dimX + 8, midDepth), trailing(dimX - 8, topMid));
            label(labels, m.kind() == CutSectionModel.Kind.vcarve && m.activeFlatDepth() != null
                    ? "flat " + m.depthText() : m.depthText(), false, depthSpots);

            String many = m.passesLabel();
            if (many != null) {
                // This row is one caption height plus 1 px below the depth label's midline.
                double below = midDepth + captionH + 1; // one caption row below the depth label
                label(labels, many, false, !dimTextOnRight && m.kind() != CutSectionModel.Kind.pocket
                        ? List.of(trailing(dimX - 8, below), trailing(dimX - 8, bottomMid), leading(dimX + 8, below))
                        : List.of(leading(dimX + 8, below), leading(dimX + 8, bottomMid), trailing(dimX - 8, below)));
            }

            // Wall-side annotations: leave on wall / past the line, and cleanup.
            double wallEdge = Math.min(lineX, m.activeLeaveOnWall() != null ? wallX : lineX) - 5;
            double wallDepth = wallBottom - boardTop;
            Double a = m.activeLeaveOnWall();
            if (a != null) {
                label(labels, (a > 0 ? "leave on wall " : "past the line ") + m.length(Math.abs(a)), false,
                        List.of(trailing(wallEdge, boardTop + wallDepth * 0.30), trailing(wallEdge, boardTop + captionH / 2 + 2), trailing(wallEdge, topMid)));
            }
            Double c = m.activeCleanup();
            if (c != null) {
                label(labels, "cleanup " + m.length(c), false,
                        List.of(trailing(wallEdge, boardTop + wallDepth * 0.72), trailing(wallEdge, wallBottom - captionH / 2 - 2), trailing(wallEdge, topMid)));
            }

            // Bottom annotations: thin last pass or skin, tab, last-pass stepover, peck.
            double slotMid = (slotLeft + slotRight) / 2.0;
            List<Spot> bottomSpots = List.of(center(slotMid, bottomMid), leading(slotRight + 4, bottomMid),
                    trailing(slotLeft - 4, bottomMid), leading(slotRight + 22, bottomMid));
            switch (m.activeBottom()) {
                case thinLastPass:
                    label(labels, "thin last pass " + m.length(m.bottomThickness()), false, bottomSpots);
                    break;
                case leaveSkin:
                    label(labels, "skin " + m.length(m.bottomThickness()), false, bottomSpots);
                    break;
                default:
                    break;
            }
            // The tab label tries a spot beside the tab first and then the shared bottom spots.
            if (tab != null && tabRect != null) {
                // beside the tab first, then the bottom spots
                List<Spot> spots = new ArrayList<>();
                spots.add(leading(dimX + 8, tabRect[1] + tabRect[3] / 2.0));
                spots.addAll(bottomSpots);
                label(labels, "tab " + m.length(tab), false, spots);
            }
            Double lastPass = m.activeLastPass();
            if (lastPass != null && markRect != null) {
                double mx = (markRect.getMinX() + markRect.getMaxX()) / 2.0;
                label(labels, "last pass stepover " + CutSectionModel.percent(lastPass), false,
                        // below the marks first, then above them, then the bottom strip
                        List.of(center(mx, yCut + captionH / 2 + 3),
                                center(mx, markRect.getMinY() - captionH / 2 - 1),
                                center(mx, bottomMid)));
            }
            if (peck != null && !peckTicks.isEmpty()) {
                double first = peckTicks.get(0);
                label(labels, "peck " + m.length(peck), false,
                        List.of(leading(slotRight + 14, first), leading(slotRight + 14, Math.max(first, boardTop + captionH / 2 + 1)),
                                leading(slotRight + 14, topMid)));
            }

            if (m.wallSide()) {
                // The "part" label has only one spot, so it is hidden whenever that spot is taken.
                label(labels, "part", true, List.of(center(lineX / 2.0, topMid)));
                label(labels, "waste", true,
                        List.of(center((slotRight + W) / 2.0, topMid), leading(slotRight + 6, topMid)));
            } else if (m.isProfile()) {
                label(labels, "on the line", true, List.of(leading(slotRight + 6, topMid)));
            }
            return labels.placed;
        }

        /**
         * The cut's path: from above the board down to the tip profile at {@code c0}, across to
         * {@code c1}, and back up, closed.
         */
        private void notch(List<Point2D> profile, double c0, double c1, double tipY, double rb) {
            g.beginPath();
            // The notch starts and ends above the canvas top, so the clear and stroke never show a
            // top edge.
            g.moveTo(c0 - rb, -20);
            // The left side runs from the outer radius in to the axis, mirrored about c0. The
            // right side then goes back out from c1. When c0 equals c1, the notch is the bit's own
            // profile.
            for (int i = profile.size() - 1; i >= 0; i--) {
                g.lineTo(c0 - profile.get(i).getX(), tipY - profile.get(i).getY());
            }
            for (Point2D q : profile) {
                g.lineTo(c1 + q.getX(), tipY - q.getY());
            }
            g.lineTo(c1 + rb, -20);
            g.closePath();
        }

        /** Starts a new path through the points in order (left open). */
        private void polyline(List<Point2D> pts) {
            g.beginPath();
            for (int i = 0; i < pts.size(); i++) {
                Point2D q = pts.get(i);
                if (i == 0) {
                    g.moveTo(q.getX(), q.getY());
                } else {
                    g.lineTo(q.getX(), q.getY());
                }
            }
        }

        /** Fills the tab, if any, and the bottom band for the active bottom mode. */
        private void drawBottom(double[] band, double[] tabRect, Color bottom) {
            Color wood = woodTone(dark);
            if (tabRect != null) {
                g.setFill(wood);
                // The tab gets an opaque wood fill before the tinted fill, so the translucent bit
                // fill beneath does not show through.
                g.fillRect(tabRect[0], tabRect[1], tabRect[2], tabRect[3]);
                g.setFill(bottom.deriveColor(0, 1, 1, 0.55));
                g.fillRect(tabRect[0], tabRect[1], tabRect[2], tabRect[3]);
                g.setStroke(bottom);
                g.setLineWidth(1);
                g.strokeRect(tabRect[0], tabRect[1], tabRect[2], tabRect[3]);
            }
            switch (m.activeBottom()) {
                case thinLastPass:
                    g.setFill(wood);
                    g.fillRect(band[0], band[1], band[2], band[3]);
                    g.setFill(bottom.deriveColor(0, 1, 1, 0.35));
                    g.fillRect(band[0], band[1], band[2], band[3]);
                    g.setStroke(bottom);
                    g.setLineWidth(1);
                    g.setLineDashes(2.5, 2);
                    g.strokeRect(band[0] + 0.5, band[1] + 0.5, band[2] - 1, band[3] - 1);
                    g.setLineDashes(new double[0]);
                    break;
                case leaveSkin:
                    g.setFill(bottom);
                    g.fillRect(band[0], band[1], band[2], band[3]);
                    break;
                default:
                    break;
            }
        }

        /**
         * Sizes a caption, asks the placement ledger for a spot, records it, and draws it
         * left-aligned only when it was placed. {@code secondaryText} selects the muted color.
         */
        private void label(Labels labels, String text, boolean secondaryText, List<Spot> spots) {
            double[] sz = textSize(text);
            Bounds r = labels.place(sz[0], sz[1], spots);
            // Every label is recorded, including hidden ones, so the returned list follows paint
            // order exactly.
            labels.placed.add(new PlacedLabel(text, r));
            if (r == null) {
                return; // no free spot: recorded as hidden, not drawn
            }
            g.setFill(secondaryText ? secondary(dark) : primary(dark));
            g.setFont(captionFont);
            g.setTextAlign(TextAlignment.LEFT);
            g.setTextBaseline(VPos.CENTER);
            // The text is drawn at the left edge and vertical centre of its rect, to match the
            // LEFT and CENTER settings above.
            g.fillText(text, r.getMinX(), r.getMinY() + r.getHeight() / 2.0);
        }
    }

    /**
     * Width and height of a caption's layout bounds in the caption font.
     */
    static double[] textSize(String s) {
        Text t = new Text(s);
        t.setFont(captionFont);
        Bounds b = t.getLayoutBounds();
        return new double[]{b.getWidth(), b.getHeight()};
    }

    /**
     * Strict overlap test, the same one label placement uses (edge-touching is not overlapping).
     */
    static boolean overlap(Bounds a, Bounds b) {
        return Labels.intersects(a, b);
    }
}
