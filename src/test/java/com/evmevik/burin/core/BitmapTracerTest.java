package com.evmevik.burin.core;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class BitmapTracerTest {

    /** White 40 × 30 picture with a black 20 × 10 bar (a 6 × 4 white window in it) and a 2 × 2 speck. */
    static GrayImage picture() {
        int w = 40, h = 30;
        float[] px = new float[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            boolean bar = x >= 10 && x < 30 && y >= 10 && y < 20;
            boolean window = x >= 17 && x < 23 && y >= 13 && y < 17;
            boolean speck = x >= 2 && x < 4 && y >= 2 && y < 4;
            // 0 marks dark pixels and 1 marks white ones. The bar minus its window and the speck
            // are the dark parts.
            px[y * w + x] = (bar && !window) || speck ? 0 : 1;
        }
        return new GrayImage(w, h, px);
    }

    @Test
    void tracesDarkShapesIntoLoopsWithHolesAndDropsSpecks() {
        TraceResult r = BitmapTracer.trace(picture(), new TraceOptions(0.5, false, 0, 16, 0.05));

        // The speck is dropped, which leaves the bar outline and the window as its hole.
        assertEquals(2, r.loops.size());
        List<Vec2> outer = r.loops.stream().max((a, b) -> Double.compare(
                Math.abs(Geometry.signedArea(a)), Math.abs(Geometry.signedArea(b)))).orElseThrow();
        List<Vec2> hole = r.loops.get(r.loops.get(0) == outer ? 1 : 0);
        // y runs up: image rows 10–19 sit between y = 10 and 20 of the 30-row picture.
        Rect2 b = Geometry.bounds(outer);
        assertEquals(10, b.minX(), 0.01);
        assertEquals(30, b.maxX(), 0.01);
        assertEquals(10, b.minY(), 0.01);
        assertEquals(20, b.maxY(), 0.01);
        Rect2 hb = Geometry.bounds(hole);
        assertEquals(17, hb.minX(), 0.01);
        assertEquals(13, hb.minY(), 0.01);
        // The hole winds the other way, so the areas subtract (each corner is cut by an eighth
        // of a pixel).
        assertTrue(Geometry.signedArea(outer) * Geometry.signedArea(hole) < 0);
        // Bar 20 × 10 = 200 minus 4 corners × 1/8 gives 199.5. Window 6 × 4 = 24 minus 0.5 gives
        // 23.5.
        assertEquals(199.5 - 23.5, Math.abs(Geometry.signedArea(outer) + Geometry.signedArea(hole)), 1e-9);

        // Placed on the page, the loops scale with the picture.
        List<List<Vec2>> placed = r.scaled(80);
        // Scaling the 40-wide picture to 80 doubles coordinates, so the bar's right edge at 30
        // lands at 60.
        assertEquals(60, Geometry.bounds(placed.get(r.loops.indexOf(outer))).maxX(), 0.05);
    }

    @Test
    void invertingTracesTheLightPartsAndSmoothingClosesSmallGaps() {
        TraceResult inv = BitmapTracer.trace(picture(), new TraceOptions(0.5, true, 0, 16, 0.5));
        // The white page with the bar as its hole, and the window inside the bar; the speck's
        // hole is too small to keep.
        assertEquals(3, inv.loops.size());
        Rect2 page = Rect2.empty;
        for (List<Vec2> l : inv.loops) page = page.union(Geometry.bounds(l));
        assertEquals(0, page.minX(), 0.6);
        assertEquals(40, page.maxX(), 0.6);
        assertTrue(inv.loops.stream().anyMatch(l -> Math.abs(Geometry.bounds(l).minX() - 17) < 0.01
                && Math.abs(Geometry.bounds(l).width() - 6) < 0.01));

        // A 1.5 px blur fills the 6 × 4 window and rounds the bar's corners into more points.
        TraceResult soft = BitmapTracer.trace(picture(), new TraceOptions(0.5, false, 1.5, 16, 0.1));
        assertEquals(1, soft.loops.size());
        // A single rectangle with each corner cut once has 8 points, so more than 8 shows the
        // corners were rounded.
        assertTrue(soft.pointCount() > 8, soft.pointCount() + " points");
    }
}
