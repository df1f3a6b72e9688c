/*
 * Holds the values a layer properties dialog edits (identity, name, colour, laser flag, parameter
 * values and output settings), plus the depth text state; the shorter constructor fills the output
 * settings with priority zero and output switched on.
 */
package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.extensions.ParameterValues;

import java.util.UUID;

/** Layer properties dialog values. */
public final class LayerSettingsEdit {
    public final UUID layerID;
    public String name, color;
    public boolean hasLaser;
    public ParameterValues values;
    public ParameterValues output;
    /** Depth edit state. */
    public String depthText = ""; public boolean depthEdited; public Double cutDepth;
    public LayerSettingsEdit(UUID id, String n, String c, boolean l, ParameterValues v, ParameterValues o) {
        layerID = id; name = n; color = c; hasLaser = l; values = v; output = o;
    }
    public LayerSettingsEdit(UUID id, String n, String c, boolean l, ParameterValues v) {
        this(id, n, c, l, v, defaultOutput());
    }
    /**
     * Each call builds a new set, so edits to one dialog's default output don't reach another's.
     */
    private static ParameterValues defaultOutput() {
        ParameterValues v = new ParameterValues();
        v.set(Layer.priorityParameter.key(), 0);
        v.set(Layer.outputParameter.key(), true);
        return v;
    }
}
