package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.Rect2;

import java.util.Locale;

/**
 * What a laser image tool says about a set of image settings: the output size
 * and a time estimate.
 *
 * @param raster the engrave plan the chosen settings produce
 * @param source the image the preview was built from
 * @param outputColumns the number of output columns
 * @param outputRows the number of output rows
 * @param cellHeight the height of one burn cell in mm
 * @param reduced whether the output was reduced from the source image
 */
public record LaserImagePreview(LaserImageRaster raster, GrayImage source,
                                int outputColumns, int outputRows, double cellHeight,
                                boolean reduced) {

    /** Dots per inch for the cell height, or 0 when the height isn't positive. */
    public double dpi() { return cellHeight > 0 ? 25.4 / cellHeight : 0; }

    /** Below this width the picture is stacked above the settings instead of beside them. */
    public static final double sideBySideWidth = 700;

    public static boolean stacksPictureAboveSettings(double width, boolean upright) {
        // An upright layout always stacks, whatever the width.
        return upright || width < sideBySideWidth;
    }

    /**
     * The size line with its time: a calculated time is shown plain, otherwise
     * a non-empty estimate is marked as an estimate.
     */
    public static String captionText(String size, String estimate, Double calculatedSeconds) {
        if (calculatedSeconds != null) return size + ", " + timeText(calculatedSeconds);
        // A calculated time wins over the estimate; an empty estimate leaves the size alone.
        return estimate.isEmpty() ? size : size + ", " + estimate + " (estimate)";
    }

    public String sizeText() {
        return grouped(outputColumns) + " × " + grouped(outputRows)
                + " dots at " + (int) CFormat.rounded(dpi()) + " dpi";
    }

    /**
     * Rough time: every line burned at the feed rate across the area plus
     * overscan at both ends, with a rapid return per line when scanning one way.
     */
    public static double estimateSeconds(int columns, int rows, Rect2 rect, double feedRate,
                                         double rapidRate, boolean vertical, boolean bidirectional,
                                         double overscan, int passes) {
        double lines = (double) (vertical ? columns : rows);
        double length = (vertical ? rect.height() : rect.width()) + 2 * Math.max(0, overscan);
        // Rates are floored at 1 to avoid dividing by zero, and passes at 1.
        double feed = Math.max(1, feedRate);
        double rapid = Math.max(1, rapidRate);
        double minutes = lines * length / feed;
        // Scanning one way adds a rapid return over the same length for every line.
        if (!bidirectional) minutes += lines * length / rapid;
        // Example: 100 rows, 50 mm wide, 5 mm overscan, feed 600 mm/min and both ways gives 100 ×
        // 60 / 600 = 10 minutes, or 600 s per pass.
        return minutes * 60 * Math.max(1, passes);
    }

    /** Seconds under a minute, minutes and seconds under an hour, else hours and minutes. */
    public static String timeText(double seconds) {
        // NaN, infinite, negative and sub-half-second values all read "under 1 s".
        if (!Double.isFinite(seconds) || seconds < 0.5) return "under 1 s";
        int s = (int) CFormat.rounded(seconds);
        if (s < 60) return "about " + s + " s";
        if (s < 3600) {
            return "about " + (s / 60) + " min" + (s % 60 == 0 ? "" : " " + (s % 60) + " s");
        }
        // Hours round to the whole minute: 3,629 s becomes 60 minutes, shown as "about 1 h 00
        // min".
        int m = (int) CFormat.rounded(seconds / 60.0);
        return "about " + (m / 60) + " h "
                + String.format(Locale.ROOT, "%02d", m % 60) + " min";
    }

    public static String grouped(int n) {
        // Only the magnitude is grouped, so the sign never gets a comma after it; -1234567 gives
        // "-1,234,567".
        String digits = Integer.toString(Math.abs(n));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) out.append(',');
            out.append(digits.charAt(i));
        }
        return (n < 0 ? "-" : "") + out;
    }
}
