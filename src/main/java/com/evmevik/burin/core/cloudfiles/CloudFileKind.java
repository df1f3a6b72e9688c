package com.evmevik.burin.core.cloudfiles;

import java.util.Locale;
import java.util.Set;

/**
 * The kinds of cloud file, and the extension→kind mapping. Kind follows the path extension and decides which top-level
 * folder a file is filed under.
 */
public enum CloudFileKind {
    design,
    picture,
    vector,
    model,
    crv,
    gcode,
    /**
     * Constant names are the serialized raw values, so renaming one breaks stored and server JSON.
     */
    other;

    public static final Set<String> designExtensions = Set.of("burin");

    public static final Set<String> pictureExtensions =
            Set.of("png", "jpg", "jpeg", "heic", "heif", "tif", "tiff", "bmp", "gif", "webp");
    public static final Set<String> vectorExtensions =
            Set.of("svg", "svgz", "dxf", "eps", "epsf", "epsi", "ps", "pdf", "ai");
    public static final Set<String> modelExtensions = Set.of("stl", "obj", "3mf", "step", "stp");
    public static final Set<String> crvExtensions = Set.of("crv", "crv3d");
    /**
     * Extension sets must not overlap; ofExtension returns the first match in declaration order.
     */
    public static final Set<String> gcodeExtensions = Set.of("nc", "gcode", "gc", "ngc", "tap", "cnc");

    /** The serialized raw value ({@code "vector"}). */
    public String rawValue() {
        return name();
    }

    /** Parse a raw kind, or {@code null} for an unknown string. */
    public static CloudFileKind fromRaw(String raw) {
        // Matching is exact and case-sensitive, unlike ofExtension.
        if (raw == null) return null;
        for (CloudFileKind k : values()) {
            if (k.name().equals(raw)) return k;
        }
        return null;
    }

    /**
     * Kind from a path extension (case-insensitive). Unknown extensions are {@link #other}.
     */
    public static CloudFileKind ofExtension(String ext) {
        // Locale.ROOT keeps lowercasing stable in every locale; an empty extension yields other.
        String e = ext.toLowerCase(Locale.ROOT);
        if (designExtensions.contains(e)) return design;
        if (pictureExtensions.contains(e)) return picture;
        if (vectorExtensions.contains(e)) return vector;
        if (modelExtensions.contains(e)) return model;
        if (crvExtensions.contains(e)) return crv;
        if (gcodeExtensions.contains(e)) return gcode;
        return other;
    }

    /** Kind from a full path's extension. */
    public static CloudFileKind ofPath(String path) {
        return ofExtension(CloudFilePaths.pathExtension(path));
    }

    /** User-facing singular label, e.g. {@code "Picture"}. */
    public String label() {
        return switch (this) {
            case design -> "Design";
            case picture -> "Picture";
            case vector -> "Vectors";
            case model -> "3D model";
            case crv -> "CRV project";
            case gcode -> "G-code";
            case other -> "File";
        };
    }

    /** User-facing plural label for filters, e.g. {@code "Pictures"}. */
    public String filterLabel() {
        return switch (this) {
            case design -> "Designs";
            case picture -> "Pictures";
            case vector -> "Vectors";
            case model -> "3D models";
            case crv -> "CRV projects";
            case gcode -> "G-code";
            case other -> "Other";
        };
    }

    /**
     * The top-level folder a kind files under: {@code Designs} for designs, {@code Imports} for everything else.
     */
    public String folder() {
        // Only designs get their own top-level folder; every import kind shares one.
        return this == design ? "Designs" : "Imports";
    }

    /** The kind whose filter covers this one: {@link #crv} files filter with {@link #vector}. */
    public CloudFileKind filterGroup() {
        return this == crv ? vector : this;
    }
}
