package com.evmevik.burin.desktop.panels;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/**
 * Draws the Makivo mark -- the flat <em>M</em> lettermark with a copper bit -- as vector art on a
 * 1024-unit artboard.
 */
public final class MakivoMark
{
    private MakivoMark() { }

    public static final Color navy   = Color.rgb(0x17, 0x3B, 0x58);
    public static final Color blue   = Color.rgb(0x28, 0x76, 0xB9);
    public static final Color copper = Color.rgb(0xC8, 0x76, 0x35);

    /** A fresh square mark of the given size. */
    public static Canvas node(double size)
    {
        var canvas = new Canvas(size, size);
        canvas.setAccessibleText("Makivo");
        draw(canvas.getGraphicsContext2D(), size, size);
        return canvas;
    }

    static void draw(GraphicsContext g, double wd, double ht)
    {
        // Fit the 1024 artboard into the smaller axis and centre it, like SVG
        // preserveAspectRatio="xMidYMid meet".
        double s = Math.min(wd, ht) / 1024.0;
        // Every step below draws in artboard units; save and restore keep the translate, scale,
        // fill, stroke and line settings from leaking into the caller's context.
        g.save();
        // The leftover space on the longer axis is split evenly. For 200 × 100, s is about 0.098
        // and the artboard is shifted 50 right and 0 down.
        g.translate((wd - 1024.0 * s) / 2.0, (ht - 1024.0 * s) / 2.0);
        g.scale(s, s);

        // Blue stroke under the legs.
        g.setFill(blue);
        // This is filled before the M is stroked so that the navy stroke paints over it.
        g.fillPolygon(new double[] { 509, 645, 770, 634 }, new double[] { 690, 312, 312, 690 }, 4);

        // M: heavy rounded strokes.
        g.setStroke(navy);
        g.setLineWidth(118);
        g.setLineCap(StrokeLineCap.ROUND);
        g.setLineJoin(StrokeLineJoin.ROUND);
        g.beginPath();
        g.moveTo(215, 730);
        g.lineTo(215, 300);
        g.lineTo(520, 735);
        g.stroke();

        // Bit: casing, band, copper tip and shank.
        g.setFill(navy);
        // The band, tip and shank below start where the casing ends at y 310, so the pieces meet
        // with no gaps.
        g.fillRoundRect(772, 150, 176, 160, 44, 44);
        g.setFill(blue);
        g.fillRect(798, 310, 124, 52);
        g.setFill(copper);
        g.fillPolygon(new double[] { 818, 902, 860 }, new double[] { 362, 362, 452 }, 3);
        g.setStroke(navy);
        g.setLineWidth(28);
        g.setLineCap(StrokeLineCap.ROUND);
        g.strokeLine(860, 452, 860, 735);

        // Outline: the two straight flanks joined by the lower half of a 65-radius circle.
        g.setLineWidth(36);
        // Butt caps keep the open ends at y 372 flat against the band.
        g.setLineCap(StrokeLineCap.BUTT);
        g.setLineJoin(StrokeLineJoin.ROUND);
        g.beginPath();
        g.moveTo(795, 372);
        g.lineTo(795, 760);
        // This runs from 180° to 360°, counterclockwise on screen, through the bottom point at (860, 825).
        // It joins the flank at x 795 to the flank at x 925.
        g.arc(860, 760, 65, 65, 180, 180);
        g.lineTo(925, 372);
        g.stroke();

        // A navy ring with a copper core.
        g.setFill(navy);
        // Each oval is inset so all three share the centre (215, 760): rings of radius 92, 64 and
        // 44. The white disc leaves a navy ring 28 units wide.
        g.fillOval(123, 668, 184, 184);
        g.setFill(Color.WHITE);
        g.fillOval(151, 696, 128, 128);
        g.setFill(copper);
        g.fillOval(171, 716, 88, 88);
        g.restore();
    }
}
