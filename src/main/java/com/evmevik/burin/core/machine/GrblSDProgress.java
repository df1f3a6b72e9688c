/*
 * Parses an "SD" status field of the form "percent,file" into a percentage clamped to 0–100 and an
 * optional file path. Either part may be missing, but not both. For example, "150,/jobs/a.nc"
 * gives percent 100.0, file "/jobs/a.nc" and fileName "a.nc".
 */
package com.evmevik.burin.core.machine;

import java.util.Locale;

public record GrblSDProgress(Double percent, String file) {
    public static GrblSDProgress parse(String value) {
        if (value == null) {
            return null;
        }

        // Percent and filename are optional in the field value.
        var comma = value.indexOf(',');
        var first = comma >= 0 ? value.substring(0, comma) : value;
        // Only the first comma splits the value, so any commas in the path stay in file.
        var rest = comma >= 0 ? value.substring(comma + 1).strip() : "";

        var p = Grbl.parseDouble(first.strip());
        // A percent that doesn't parse or isn't finite becomes null.
        var percent = p != null && Double.isFinite(p) ? Math.min(100.0, Math.max(0.0, p)) : null;

        return (percent != null || !rest.isEmpty()) ? new GrblSDProgress(percent, rest.isEmpty() ? null : rest) : null;
    }

    public String fileName() {
        if (file == null) {
            return null;
        }
        var slash = file.lastIndexOf('/');
        return slash >= 0 ? file.substring(slash + 1) : file;
    }

    public String toString() {
        return "SD:" + (percent == null ? "" : String.format(Locale.ROOT, "%.1f", percent)) + "," + (file == null ? "" : file);
    }
}
