package com.evmevik.burin.core.cloudfiles;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Capacity text for file UI: whole KB, one decimal MB, two decimal GB — always «bytes» below 1 KB.
 */
public final class CloudFilesFormat {

    private CloudFilesFormat() {}

    public static String size(long bytes) {
        // Negative sizes keep their sign; only the magnitude picks the unit, so -1 reads "-1
        // byte".
        if (bytes == 0) return "Zero bytes";
        long abs = Math.abs(bytes);
        if (abs == 1) return bytes + " byte";
        if (abs < 1024) return grouped(bytes, 0) + " bytes";
        // Example: 1,572,864 bytes is 1,536 KB, so it falls through to MB and reads "1.5 MB".
        double kb = bytes / 1024.0;
        if (Math.abs(kb) < 1024) return grouped(kb, 0) + " KB";
        double mb = kb / 1024.0;
        if (Math.abs(mb) < 1024) return grouped(mb, 1) + " MB";
        return grouped(mb / 1024.0, 2) + " GB";
    }

    /** US separators so the host locale cannot change digit grouping in displayed capacity. */
    private static String grouped(double v, int decimals) {
        String pattern = decimals == 1 ? "#,##0.#" : decimals == 2 ? "#,##0.##" : "#,##0";
        DecimalFormat f = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        // HALF_EVEN on the exact decimal of the double: 2.25 MB reads "2.2 MB", 2.35 MB reads "2.4
        // MB".
        f.setRoundingMode(RoundingMode.HALF_EVEN);
        return f.format(BigDecimal.valueOf(v));
    }
}
