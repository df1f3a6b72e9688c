package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.PNGCodec;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A relief made from a picture: brightness is height, the black background is left out. */
class HeightMapImageTest {

    /** 60 × 40 black picture: a bright 20 px disc on the left, a dimmer 10 px square on the right. */
    static byte[] picture() {
        int w = 60, h = 40;
        byte[] g = new byte[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            double dx = x - 15, dy = y - 20;
            // The disc has radius 10 around (15, 20) at 200. The square covers x 40–49, y 15–24 at
            // 100. Everything else is 0.
            int v = dx * dx + dy * dy <= 100 ? 200 : (x >= 40 && x < 50 && y >= 15 && y < 25 ? 100 : 0);
            g[y * w + x] = (byte) v;
        }
        return PNGCodec.encodeGray8(w, h, g);
    }

    @Test
    void aPictureBecomesAReliefOfItsBrightPartsSplitIntoPieces() {
        // As a picture import reads it: brightness with the background left out, stretched to
        // the full height range.
        HeightMap map = HeightMap.fromImage(new GrayImage(picture(), 1000), false, true).fittedToFullRange();
        assertEquals(60, map.width);
        assertEquals(40, map.height);
        // The last fromImage flag asks for the mask. The inverted map below, with that flag off,
        // has none.
        assertNotNull(map.mask);
        assertFalse(map.isCovered(0, 0));
        assertTrue(map.isCovered(15, 20));
        assertTrue(map.isCovered(45, 20));
        // Only covered levels set the range: 100 … 200 stretches to 0 … 1. So the disc tops out at
        // 1 and the square drops to 0.
        assertEquals(1.0, map.values[20 * 60 + 15], 1e-3);
        assertEquals(0.0, map.values[20 * 60 + 45], 1e-3);

        List<HeightMap.Piece> pieces = map.footprintPieces();
        // The disc spans x 5 … 25 inclusive, which is 21 columns.
        assertEquals(2, pieces.size());
        // Largest first: the disc, then the square with its offset in the picture.
        assertEquals(21, pieces.get(0).map().width);
        assertEquals(40, pieces.get(1).x0());
        assertEquals(15, pieces.get(1).y0());
        assertEquals(10, pieces.get(1).map().width);
        // Every cell of the square's box is covered, so its piece needs no mask.
        assertNull(pieces.get(1).map().mask);

        // Inverted, dark is high: the square stands above the disc.
        HeightMap inv = HeightMap.fromImage(new GrayImage(picture(), 1000), true, false);
        assertNull(inv.mask);
        assertTrue(inv.values[20 * 60 + 45] > inv.values[20 * 60 + 15]);
    }

    @Test
    void cleaningAModelsEdgesTrimsANarrowBumpAndRoundsCornersByTheWidth() {
        // A 30 × 30 block with a bump 2 cells wide and 4 long on its right side; 1 mm cells.
        int w = 34, h = 30;
        float[] v = new float[w * h];
        boolean[] mask = new boolean[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // A 30 × 30 block plus 2 × 4 bump cells makes 908 covered cells in all.
            boolean in = x < 30 || (y >= 14 && y < 16);
            mask[y * w + x] = in;
            v[y * w + x] = in ? 0.5f : 0;
        }
        HeightMap map = new HeightMap(w, h, v, mask);
        JobSetup job = new JobSetup();
        job.width = 100;
        job.height = 100;
        Project p = new Project(job);
        VectorPath frame = new VectorPath(List.of(new Vec2(0, 0), new Vec2(w, 0), new Vec2(w, h),
                new Vec2(0, h)), true);
        p.paths.add(frame);
        PlacedModel m = new PlacedModel(frame.id, map.pngData(), 3, "Block");
        m.mask = map.maskPNGData();
        p.models.add(m);

        Double removed = p.cleanModelEdges(m.id, 4);

        // Opening by a 2-cell disc takes the bump but the cell column the disc still reaches
        // from the block, and 3 cells at each corner.
        assertNotNull(removed);
        // The share removed is 6 bump cells plus 3 at each of 4 corners: 18 of 908.
        assertEquals(18.0 / 908, removed, 1e-9);
        // The frame and the map are cut down to what is left.
        assertEquals(31, p.paths.get(0).bounds().width(), 1e-6);
        assertEquals(30, p.paths.get(0).bounds().height(), 1e-6);
        assertEquals(31, p.models.get(0).heightMap().width);
        // A width that would leave nothing is refused.
        assertNull(p.cleanModelEdges(m.id, 40));
    }
}
