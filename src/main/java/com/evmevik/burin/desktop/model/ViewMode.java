package com.evmevik.burin.desktop.model;

/**
 * The two modes of the document view: 2D design and 3D preview.
 */
public enum ViewMode {
    /**
     * Design mode: the flat 2D design
     */
    design("2D Design"), /**
     * Preview mode: the 3D preview
     */
    preview("3D Preview");

    /**
     * The mode's raw value
     */
    public final String rawValue;

    /**
     * rawValue is a fixed string per mode, for example "3D Preview" for preview.
     */
    ViewMode(String rawValue) {
        this.rawValue = rawValue;
    }
}
