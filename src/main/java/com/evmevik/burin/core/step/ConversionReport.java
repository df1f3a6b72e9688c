package com.evmevik.burin.core.step;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.catalog.CatalogJson;

import java.util.List;

/**
 * The figures that describe what was imported or converted. Mesh conversions report {@link #triangles};
 * STEP imports also carry {@link #sizeMM} (the model's bounding-box dimensions) and {@link #solids}.
 */
public record ConversionReport(String units, List<Double> sizeMM, int solids, int faces,
                               int triangles, double seconds, List<Double> bboxMM, double deflectionMM,
                               int includedCuts, List<String> warnings) {
    /**
     * The lists are copied so the record stays immutable after construction; a null list throws
     * here.
     */
    public ConversionReport { sizeMM = List.copyOf(sizeMM); bboxMM = List.copyOf(bboxMM); warnings = List.copyOf(warnings); }

    /**
     * Short form used by mesh and STEP results; the bbox, deflection, cut and warning fields get
     * empty or zero values.
     */
    public ConversionReport(String units, List<Double> sizeMM, int solids, int faces, int triangles, double seconds) {
        this(units, sizeMM, solids, faces, triangles, seconds, List.of(), 0, 0, List.of());
    }

    public ConversionReport() {
        this("mm", List.of(), 0, 0, 0, 0.0);
    }

    /** A report that just states a mesh's triangle count. */
    public static ConversionReport ofTriangles(int triangles) {
        return new ConversionReport("mm", List.of(), 0, 0, triangles, 0.0);
    }

    /** A report recording how many solids were found. */
    public static ConversionReport ofSolids(int solids) {
        return new ConversionReport("mm", List.of(), solids, 0, 0, 0.0);
    }

    /** This report with {@link #includedCuts} set to {@code n}. */
    public ConversionReport withIncludedCuts(int n) {
        return new ConversionReport(units, sizeMM, solids, faces, triangles, seconds, bboxMM, deflectionMM, n, warnings);
    }

    /**
     * Every field is optional: a missing field falls back to "mm", zero or an empty list, but a
     * non-object node or a non-numeric array entry fails with a DecodingError.
     */
    public static ConversionReport fromJson(JsonNode n) {
        if (n == null || !n.isObject()) throw new CatalogJson.DecodingError("Expected an object.");
        String units = CatalogJson.optString(n, "units");
        List<Double> bbox = numbers(n, "bboxMM");
        List<Double> size = numbers(n, "sizeMM");
        // Without an explicit size, derive it from a six-value bounding box (min xyz, max xyz).
        if (size == null) size = bbox != null && bbox.size() == 6
                ? List.of(bbox.get(3) - bbox.get(0), bbox.get(4) - bbox.get(1), bbox.get(5) - bbox.get(2))
                : List.of();
        Integer solids = CatalogJson.optInteger(n, "solids");
        Integer faces = CatalogJson.optInteger(n, "faces");
        Integer tris = CatalogJson.optInteger(n, "triangles");
        Integer cuts = CatalogJson.optInteger(n, "includedCuts");
        Double seconds = CatalogJson.optNumber(n, "seconds");
        Double defl = CatalogJson.optNumber(n, "deflectionMM");
        List<String> warnings = CatalogJson.optStrings(n, "warnings");
        return new ConversionReport(units != null ? units : "mm", size,
                solids != null ? solids : 0, faces != null ? faces : 0, tris != null ? tris : 0,
                seconds != null ? seconds : 0, bbox != null ? bbox : List.of(),
                defl != null ? defl : 0, cuts != null ? cuts : 0, warnings != null ? warnings : List.of());
    }

    private static List<Double> numbers(JsonNode n, String key) {
        return CatalogJson.optArray(n, key, e -> {
            // One bad entry rejects the whole array instead of being skipped.
            if (!e.isNumber()) throw new CatalogJson.DecodingError("\"" + key + "\" holds something other than numbers.");
            return e.doubleValue();
        });
    }
}
