package com.evmevik.burin.core.machine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmevik.burin.core.catalog.CatalogJson;
import com.evmevik.burin.core.laser.LaserPreset;

import java.util.Objects;

/**
 * The laser module fitted to a machine: whether it is fitted, its
 * maximum power, the codes it takes, the height above the material top
 * at which it is in focus, its beam width and whether its power follows
 * the speed.
 */
public final class LaserModule {

    /**
     * How the module's power reaches the G-code.
     */
    public enum Codes {
        /** M3/M4 S-power moves, $32=1 laser mode: GRBL-family controllers. */
        grblLaser,
        /** Next Wave .tap files in inches. */
        nextWave;

        /**
         * Only grblLaser gets the GRBL label; every other value, present or added later, falls
         * through to the Next Wave label.
         */
        public String label() {
            return this == grblLaser ? "GRBL laser (M3/M4 with S power)"
                                     : "Next Wave laser (.tap)";
        }

        /** Null for an unknown value -> the JSON layer throws. */
        public static Codes fromRawValue(String raw) {
            // Matches the exact enum constant name, case-sensitive, so the raw value must be
            // written as it is spelled in code.
            for (Codes c : values()) if (c.name().equals(raw)) return c;
            return null;
        }
    }

    public boolean fitted;
    public int maxPower;
    public Codes codes;
    /** Height above the material top at which the beam is in focus. */
    public double focusHeight;
    /** Width of the line the beam burns. */
    public double beamWidth;
    public boolean dynamicPower;

    /** Defaults for a module that hasn't been measured yet. */
    public static final double defaultFocusHeight = 20;
    public static final double defaultBeamWidth = 0.1;

    /** Controller used for defaults: Next Wave machines get .tap. */
    public static Codes defaultCodes(GrblFlavor controller) {
        return controller == GrblFlavor.nextWave ? Codes.nextWave : Codes.grblLaser;
    }

    /**
     * A starting laser module for a machine: a Next Wave controller
     * gets the Next Wave HD 520 preset's power and beam width; any
     * other controller gets the defaults.
     */
    public static LaserModule starting(GrblFlavor controller) {
        // Every controller but Next Wave gets the no-argument defaults: fitted, power 1000, GRBL
        // codes, dynamic power on.
        if (controller != GrblFlavor.nextWave) return new LaserModule();
        LaserPreset hd = LaserPreset.nextWaveHD520;
        // get() throws when the preset has no machine entry, so the Next Wave path depends on the
        // preset carrying one.
        var laser = hd.machine.get();
        return new LaserModule(
            true,
            laser.maxPower,
            Codes.nextWave,
            // Next Wave files burn with the laser at Z0
            0.0,
            hd.tools.isEmpty() ? defaultBeamWidth : hd.tools.get(0).diameter,
            // the Next Wave codes have no dynamic power
            false
        );
    }

    /**
     * These defaults are also the base fromJson starts from, so a key missing from the JSON keeps
     * the value set here.
     */
    public LaserModule() {
        fitted = true;
        maxPower = 1000;
        codes = Codes.grblLaser;
        focusHeight = defaultFocusHeight;
        beamWidth = defaultBeamWidth;
        dynamicPower = true;
    }

    public LaserModule(boolean fitted, int maxPower, Codes codes, double focusHeight, double beamWidth, boolean dynamicPower) {
        this.fitted = fitted;
        this.maxPower = maxPower;
        this.codes = codes;
        this.focusHeight = focusHeight;
        this.beamWidth = beamWidth;
        this.dynamicPower = dynamicPower;
    }

    /**
     * All fields are primitives or an enum, so the copy shares no mutable state with the original.
     */
    public LaserModule copy() {
        return new LaserModule(fitted, maxPower, codes, focusHeight, beamWidth, dynamicPower);
    }

    /**
     * Any absent key keeps its constructor default, so an empty object decodes to the same module
     * as new LaserModule().
     */
    public static LaserModule fromJson(JsonNode node) {
        var d = new LaserModule();
        Boolean f = CatalogJson.optBool(node, "fitted");
        if (f != null) d.fitted = f;
        Integer p = CatalogJson.optInteger(node, "maxPower");
        if (p != null) d.maxPower = p;
        String codes = CatalogJson.optString(node, "codes");
        if (codes != null) {
            Codes k = Codes.fromRawValue(codes);
            // An unknown codes string throws rather than falling back, so a misspelt catalog entry
            // fails loudly instead of silently becoming GRBL.
            if (k == null) throw new CatalogJson.DecodingError("Unknown laser module codes \"" + codes + "\".");
            d.codes = k;
        }
        Double fh = CatalogJson.optNumber(node, "focusHeight");
        if (fh != null) d.focusHeight = fh;
        Double bw = CatalogJson.optNumber(node, "beamWidth");
        if (bw != null) d.beamWidth = bw;
        Boolean dyn = CatalogJson.optBool(node, "dynamicPower");
        if (dyn != null) d.dynamicPower = dyn;
        return d;
    }

    public ObjectNode toJson() {
        var o = CatalogJson.object();
        o.put("fitted", fitted);
        o.put("maxPower", maxPower);
        // Writes name(), which fromRawValue reads back, so toJson and fromJson round-trip the
        // codes.
        o.put("codes", codes.name());
        o.set("focusHeight", CatalogJson.num(focusHeight));
        o.set("beamWidth", CatalogJson.num(beamWidth));
        o.put("dynamicPower", dynamicPower);
        return o;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LaserModule b)) return false;
        // Compares the doubles with ==, so NaN never equals itself and 0.0 equals -0.0, while
        // hashCode boxes them and tells those apart.
        return fitted == b.fitted && maxPower == b.maxPower && codes == b.codes && focusHeight == b.focusHeight && beamWidth == b.beamWidth && dynamicPower == b.dynamicPower;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fitted, maxPower, codes, focusHeight, beamWidth, dynamicPower);
    }
}
