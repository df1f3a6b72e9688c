package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.CFormat;

/**
 * A placed model's heights as a grey picture: white is the highest part and black the deepest
 * (or the other way round when inverted), resampled to the picture's pixel size.
 */
public final class DepthMapImage {

    private DepthMapImage() {}

    /** Shades per pixel: 256 or 65,536. */
    public enum BitDepth {
        eight, sixteen;

        public final String rawValue = name();
    }

    /** How the picture is written. */
    public static final class Options {
        public BitDepth bitDepth;
        /** Pixels per inch over the frame; null keeps the model's own resolution. */
        public Double dpi;
        /** White deepest instead of highest. */
        public boolean invert;

        public Options(BitDepth bitDepth, Double dpi, boolean invert) {
            this.bitDepth = bitDepth;
            this.dpi = dpi;
            this.invert = invert;
        }

        public Options(BitDepth bitDepth) {
            this(bitDepth, null, false);
        }

        /** 16-bit at the model's own resolution, white highest. */
        public Options() {
            this(BitDepth.sixteen);
        }
    }

    /** Pixels across and down for a {@code width × height} mm frame: at {@code dpi} when given,
     *  else with the map's own cell density along its finer axis. At least one pixel each way. */
    public static int[] pixelSize(HeightMap map, double width, double height, Double dpi) {
        double perMM;
        if (dpi != null && dpi > 0) {
            // 25.4 mm per inch, so 254 dpi gives 10 pixels per mm and a 50 mm frame is 500 pixels.
            perMM = dpi / 25.4;
        } else {
            // Cells per mm along each axis, taking the larger so the finer axis loses no cells.
            // For 1000 cells over 100 mm and 400 over 50 mm this is max(10, 8) = 10.
            perMM = Math.max(map.width / width, map.height / height);
        }
        int pw = Math.max(1, (int) CFormat.rounded(width * perMM));
        int ph = Math.max(1, (int) CFormat.rounded(height * perMM));
        return new int[]{pw, ph};
    }

    /** 16-bit grey levels, row-major from the top: the map sampled at each pixel centre. Cells
     *  outside the footprint read as the lowest height. */
    public static int[] grey(HeightMap map, int pw, int ph, boolean invert) {
        int[] out = new int[pw * ph];
        for (int y = 0; y < ph; y++) {
            // The -0.5 moves into sample()'s cell-centre coordinates, so a pixel centre lying over
            // a cell centre reads that cell's value exactly.
            double my = (y + 0.5) / ph * map.height - 0.5;
            // cy is the cell holding the pixel centre, clamped to the grid. It is used only for
            // the footprint test.
            int cy = Math.min(map.height - 1, Math.max(0, (int) Math.floor((y + 0.5) / ph * map.height)));
            for (int x = 0; x < pw; x++) {
                double mx = (x + 0.5) / pw * map.width - 0.5;
                int cx = Math.min(map.width - 1, Math.max(0, (int) Math.floor((x + 0.5) / pw * map.width)));
                double v = map.isCovered(cx, cy) ? Math.min(1, Math.max(0, map.sample(mx, my))) : 0;
                if (invert) v = 1 - v;
                out[y * pw + x] = (int) CFormat.rounded(v * 65535);
            }
        }
        return out;
    }

    /** The 16-bit levels as samples of the chosen depth (8-bit rounds to the nearest of 256). */
    public static int[] samples(int[] grey, BitDepth bitDepth) {
        if (bitDepth == BitDepth.sixteen) return grey.clone();
        int[] out = new int[grey.length];
        // Adding 32767 before dividing rounds to nearest: 65535 → 255, 0 → 0, 32896 → 128.
        for (int i = 0; i < grey.length; i++) out[i] = (grey[i] * 255 + 32767) / 65535;
        return out;
    }

    /** The note stored in the picture: what black and white stand for and the size it covers. */
    public static String description(boolean invert, double depth, double width, double height) {
        return "Depth map " + mm(width) + " x " + mm(height) + " mm, " + mm(depth) + " mm deep: "
                + (invert ? "black is the highest part, white the deepest."
                          : "white is the highest part, black the deepest.");
    }

    private static String mm(double v) {
        // Trailing zeros, then a bare point, are trimmed: "12.500" → "12.5" and "3.000" → "3".
        // Text without a point is left alone.
        String s = CFormat.fixed(v, 3);
        while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) s = s.substring(0, s.length() - 1);
        return s;
    }
}
