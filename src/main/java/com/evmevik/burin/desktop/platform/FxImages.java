package com.evmevik.burin.desktop.platform;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/** JavaFX images to PNG bytes and AWT images, copying the pixels through a {@link PixelReader}. */
public final class FxImages {
    private FxImages() {}

    /** The image encoded as PNG. */
    public static byte[] png(Image image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(toBuffered(image), "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** An ARGB copy of the image. */
    public static BufferedImage toBuffered(Image image) {
        int w = (int) image.getWidth(), h = (int) image.getHeight();
        // BufferedImage rejects a zero side, so an empty image becomes a 1 by 1 transparent one,
        // and the loops below then copy nothing.
        BufferedImage out = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
        PixelReader reader = image.getPixelReader();
        // A JavaFX image without a pixel reader yields the blank transparent copy.
        if (reader == null) return out;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) out.setRGB(x, y, reader.getArgb(x, y));
        return out;
    }
}
