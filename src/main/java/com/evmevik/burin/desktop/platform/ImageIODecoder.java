package com.evmevik.burin.desktop.platform;

import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.ImageDecoder;
import com.evmevik.burin.core.PNGCodec;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/** The desktop's image decoding: every format javax.imageio reads (PNG, JPEG, GIF, BMP, TIFF…),
 *  as 0…1 gray with transparency flattened onto white, the way {@link PNGCodec} decodes. */
public final class ImageIODecoder {
    private ImageIODecoder() {}

    /** Makes this the process-wide {@link ImageDecoder}. */
    public static void install() {
        ImageDecoder.register(ImageIODecoder::decodeGray);
    }

    /**
     * Null data gives null. Bytes ImageIO cannot read go to PNGCodec, and its result is returned
     * as is.
     */
    static GrayImage decodeGray(byte[] data, int maxSide) {
        BufferedImage img;
        try {
            // Runtime exceptions are caught as well, so data ImageIO fails on, whether it returns
            // null or throws, falls through to the PNG codec.
            img = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            img = null;
        }
        // What ImageIO can't read may still be a PNG variant the core codec handles.
        if (img == null) return data == null ? null : PNGCodec.decodeGray(data, maxSide);
        int w = img.getWidth(), h = img.getHeight();
        // The image only ever shrinks: 4000 by 3000 with maxSide 1000 gives scale 0.25 and a 1000
        // by 750 result, and smaller images keep their size.
        double scale = Math.min(1.0, (double) maxSide / Math.max(w, h));
        int ow = Math.max(1, (int) Math.round(w * scale)), oh = Math.max(1, (int) Math.round(h * scale));
        float[] px = new float[ow * oh];
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                // Nearest source pixel; the longest side is clamped to maxSide.
                int argb = img.getRGB(Math.min(w - 1, (int) (x / scale)), Math.min(h - 1, (int) (y / scale)));
                double a = (argb >>> 24) / 255.0;
                double luma = (0.299 * ((argb >> 16) & 0xFF) + 0.587 * ((argb >> 8) & 0xFF) + 0.114 * (argb & 0xFF)) / 255.0;
                // The pixel is blended onto white: alpha 0 gives 1.0 whatever the colour, and
                // half-transparent black gives 0.5.
                px[y * ow + x] = (float) (luma * a + (1 - a));
            }
        }
        return new GrayImage(ow, oh, px);
    }
}
