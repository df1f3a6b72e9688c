/*
 * Describes one machining operation: the tool, the vector paths it cuts by ID, the depth range,
 * profile side, cut direction, tabs, extension parameters, and its layer link and project rank.
 * Jackson reads and writes the public fields under the listed keys, and fromLayer goes through a
 * private getter and setter pair. The full constructor and copy give each instance its own path ID
 * list and take the tool, tabs and parameters from their copy methods. equals and hashCode cover
 * every field.
 */
package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValue;
import com.evmevik.burin.core.extensions.ParameterValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class ToolpathSpec {
    /**
     * copy keeps this ID, so a copy equals its source; only the short constructor draws a fresh
     * random ID.
     */
    @JsonProperty("id") public UUID id;
    @JsonProperty("name") public String name;
    @JsonProperty("kind") public ToolpathKind kind;

    @JsonProperty("tool") public Tool tool;

    /** IDs of the vector paths this operation cuts. */
    @JsonProperty("pathIDs") public List<UUID> pathIDs = new ArrayList<>();

    @JsonProperty("startDepth") public double startDepth;  // mm below stock top
    @JsonProperty("cutDepth") public double cutDepth;      // mm below stock top
    @JsonProperty("side") public ProfileSide side = ProfileSide.outside;
    @JsonProperty("direction") public CutDirection direction = CutDirection.climb;
    @JsonProperty("tabs") public TabSettings tabs = new TabSettings();

    @JsonProperty("peckDepth") public double peckDepth;     // mm; 0 = single pass
    /**
     * The short constructor passes the same 0.15, so changing one default means changing both.
     */
    @JsonProperty("vStepover") public double vStepover = 0.15;

    @JsonProperty("exportEnabled") public boolean exportEnabled = true;
    @JsonProperty("visible") public boolean visible = true;

    /**
     * A JSON null leaves the default empty ParameterValues in place, so parameter never calls into
     * null.
     */
    @JsonSetter(nulls = Nulls.SKIP)
    @JsonProperty("parameters") public ParameterValues parameters = new ParameterValues();

    @JsonProperty("layerID") public UUID layerID;
    /**
     * This field is not written directly; the private fromLayer accessors below carry it through
     * JSON.
     */
    @JsonIgnore public boolean fromLayer;

    /** Project-scoped operation rank; null means it has not been ranked yet. */
    @JsonProperty("priority") public Integer priority;

    // Serialized only when set, so the key is omitted for false.
    @JsonProperty("fromLayer")
    private Boolean getIsFromLayerJson() { return fromLayer ? Boolean.TRUE : null; }
    /**
     * A null value reads as false. When the key is absent this setter is not called, and the field
     * keeps false.
     */
    @JsonProperty("fromLayer")
    private void setIsFromLayerJson(Boolean value) { fromLayer = value != null && value; }

    /**
     * Jackson uses this constructor and then fills the fields over their declared defaults.
     */
    private ToolpathSpec() {}

    /**
     * Throws NullPointerException if tool, pathIDs, tabs or parameters is null, because each one
     * is copied.
     */
    public ToolpathSpec(UUID id, String name, ToolpathKind kind, Tool tool, List<UUID> pathIDs,
                        double startDepth, double cutDepth, ProfileSide side, CutDirection direction,
                        TabSettings tabs, double peckDepth, double vStepover,
                        boolean exportEnabled, boolean visible, ParameterValues parameters) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.tool = tool.copy();
        this.pathIDs = new ArrayList<>(pathIDs);
        this.startDepth = startDepth;
        this.cutDepth = cutDepth;
        this.side = side;
        this.direction = direction;
        this.tabs = tabs.copy();
        this.peckDepth = peckDepth;
        this.vStepover = vStepover;
        this.exportEnabled = exportEnabled;
        this.visible = visible;
        this.parameters = parameters.copy();
    }

    /** Creates an operation with a fresh ID and default settings. */
    public ToolpathSpec(String name, ToolpathKind kind, Tool tool, List<UUID> pathIDs, double cutDepth) {
        // The defaults are start depth 0, outside profile, climb, default tabs, single pass (peck
        // 0), stepover 0.15, and exported and visible.
        this(UUID.randomUUID(), name, kind, tool, pathIDs,
                0, cutDepth, ProfileSide.outside, CutDirection.climb,
                new TabSettings(), 0, 0.15, true, true, new ParameterValues());
    }

    public ToolpathSpec copy() {
        ToolpathSpec copy = new ToolpathSpec(id, name, kind, tool, pathIDs, startDepth, cutDepth,
                side, direction, tabs, peckDepth, vStepover, exportEnabled, visible, parameters);
        // The full constructor omits the layer fields and priority. Without these three lines a
        // copy would drop them and no longer equal its source.
        copy.layerID = layerID;
        copy.fromLayer = fromLayer;
        copy.priority = priority;
        return copy;
    }

    /** Resolves the value of an extension parameter. */
    public ParameterValue parameter(ParameterDescriptor d) { return parameters.value(d); }

    /**
     * Depths and stepover are compared with ==, so -0.0 equals 0.0.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ToolpathSpec s)) return false;
        return Objects.equals(id, s.id) && Objects.equals(name, s.name) && Objects.equals(kind, s.kind)
                && Objects.equals(tool, s.tool) && Objects.equals(pathIDs, s.pathIDs)
                && startDepth == s.startDepth && cutDepth == s.cutDepth
                && side == s.side && direction == s.direction && Objects.equals(tabs, s.tabs)
                && peckDepth == s.peckDepth && vStepover == s.vStepover
                && exportEnabled == s.exportEnabled && visible == s.visible
                && Objects.equals(parameters, s.parameters)
                && Objects.equals(layerID, s.layerID) && fromLayer == s.fromLayer
                && Objects.equals(priority, s.priority);
    }
    @Override public int hashCode() {
        // Adding 0.0 folds -0.0 into +0.0 before boxing, which keeps the hash consistent with the
        // == checks in equals.
        return Objects.hash(id, name, kind, tool, pathIDs, startDepth + 0.0, cutDepth + 0.0,
                side, direction, tabs, peckDepth + 0.0, vStepover + 0.0, exportEnabled, visible,
                parameters, layerID, fromLayer, priority);
    }
    @Override public String toString() { return "ToolpathSpec(" + name + ", " + kind + ")"; }
}
