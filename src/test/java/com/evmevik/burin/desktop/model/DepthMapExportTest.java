/*
 * Builds a project holding one placed relief model over a 20 × 20 mm frame and checks the PNG
 * depth map exported for it. A 2 × 2 height map, with one cell masked out, is saved once at the
 * default options, one pixel per cell in 16 bits, and once at 8 bits, 25.4 DPI and inverted. An
 * unknown model id exports nothing.
 */
package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.relief.DepthMapImage;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.core.relief.PlacedModel;
import org.junit.jupiter.api.Test;

import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

class DepthMapExportTest {

    @Test
    void aPlacedModelSavesAsAGreyDepthMap() throws IOException {
        // Two columns, low on the left and high on the right; the bottom-left cell is outside.
        HeightMap map = new HeightMap(2, 2, new float[]{0.25f, 1f, 0.25f, 1f}, new boolean[]{true, true, false, true});
        // A closed square from (0,0) to (20,20); the placed model refers to it by frame.id, and
        // its size sets the image size at a given DPI.
        VectorPath frame = new VectorPath(List.of(new Vec2(0, 0), new Vec2(20, 0), new Vec2(20, 20), new Vec2(0, 20)), true);
        PlacedModel model = new PlacedModel(UUID.randomUUID(), frame.id, map.pngData(), 6, "Rose");
        model.mask = map.maskPNGData();
        Project p = new Project(new JobSetup(), new ArrayList<>(List.of(frame)), new ArrayList<>());
        p.models = new ArrayList<>(List.of(model));

        // Default options give one pixel per height cell, so the 2 × 2 map yields a 2-pixel-wide
        // image.
        Raster own = raster(DepthMapExport.depthMapPNG(p, model.id, new DepthMapImage.Options()));
        assertEquals(2, own.getWidth());
        // Height 0.25 in 16 bits: 0.25 × 65535 = 16383.75, read back as 16384; height 1 reads as
        // 65535.
        assertEquals(16384, own.getSample(0, 0, 0));
        assertEquals(65535, own.getSample(1, 0, 0));
        assertEquals(0, own.getSample(0, 1, 0), "outside the footprint is the floor");

        // At 25.4 DPI one pixel is 1 mm, so the 20 mm frame gives 20 × 20 pixels.
        Raster eight = raster(DepthMapExport.depthMapPNG(p, model.id,
                new DepthMapImage.Options(DepthMapImage.BitDepth.eight, 25.4, true)));
        // One pixel per mm at 25.4 DPI; inverted, white is deepest.
        assertEquals(20, eight.getWidth());
        assertEquals(20, eight.getHeight());
        // The bottom-left block lies outside the mask, so it is the floor, 0, which inversion
        // turns into 255; the top-right cell has height 1, full 255, which inversion turns into 0.
        assertEquals(255, eight.getSample(0, 19, 0));
        assertEquals(0, eight.getSample(19, 0, 0));

        // A model id not in the project yields null rather than an image.
        assertNull(DepthMapExport.depthMapPNG(p, UUID.randomUUID(), new DepthMapImage.Options()));
    }

    /**
     * Checks for null first so a missing export fails as an assertion before decoding; callers
     * read band 0 as the grey value.
     */
    static Raster raster(byte[] png) throws IOException {
        assertNotNull(png);
        return ImageIO.read(new ByteArrayInputStream(png)).getRaster();
    }
}
