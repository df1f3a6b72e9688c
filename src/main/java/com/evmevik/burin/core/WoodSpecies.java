package com.evmevik.burin.core;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/// The job's material: a wood species, a sheet good, or unspecified stock.
///
/// Wire identity is the raw-value string.
public enum WoodSpecies {
    generic,
    mdf,
    balticBirchPlywood,
    hardMaple,
    blackWalnut,
    cherry,
    whiteOak,
    redOak,
    aromaticCedar,
    westernRedCedar,
    pine,
    poplar,
    hickory,
    birch,
    ash,
    mahogany,
    teak,
    zebrawood,
    padauk,
    purpleheart;

    /// The wire identity -- the raw-value string.
    public final String rawValue;

    WoodSpecies() {
        // Constant names are the wire strings, so renaming a constant changes the saved format.
        this.rawValue = this.name();
    }

    /**
     * Matching is exact and case-sensitive, so "MDF" does not find mdf.
     */
    public static WoodSpecies fromRawValue(String raw) {
        for (WoodSpecies s : values()) {
            if (s.rawValue.equals(raw)) return s;
        }
        // Unknown or null input gives null rather than an exception.
        return null;
    }

    /// A colour with components in 0...1.
    public record RGB(double r, double g, double b) {}

    /// A human label for the menu.
    public String label() {
        // No default, so a new constant fails to compile until it is given a label. baseColor
        // works the same way.
        return switch (this) {
            case generic -> "Unspecified wood";
            case mdf -> "MDF";
            case balticBirchPlywood -> "Baltic birch plywood";
            case hardMaple -> "Hard maple";
            case blackWalnut -> "Black walnut";
            case cherry -> "Cherry";
            case whiteOak -> "White oak";
            case redOak -> "Red oak";
            case aromaticCedar -> "Aromatic cedar";
            case westernRedCedar -> "Western red cedar";
            case pine -> "Pine";
            case poplar -> "Poplar";
            case hickory -> "Hickory";
            case birch -> "Birch";
            case ash -> "Ash";
            case mahogany -> "Mahogany";
            case teak -> "Teak";
            case zebrawood -> "Zebrawood";
            case padauk -> "Padauk";
            case purpleheart -> "Purpleheart";
        };
    }

    /// A compact label for dense displays.
    public String shortLabel() {
        return switch (this) {
            case generic -> "Wood";
            case balticBirchPlywood -> "Plywood";
            case hardMaple -> "Maple";
            case blackWalnut -> "Walnut";
            case westernRedCedar -> "Red cedar";
            // Any constant not listed falls back to its full label, for example cherry gives
            // "Cherry".
            default -> label();
        };
    }

    /// Whether the board can be flat-, quarter- or rift-sawn: solid species only, not sheet goods
    /// or unspecified stock.
    public boolean supportsCut() {
        return switch (this) {
            case generic, mdf, balticBirchPlywood -> false;
            // A constant added later counts as solid wood here unless it is added to the false
            // case.
            default -> true;
        };
    }

    /// Whether a real material is named; unspecified stock is not.
    public boolean isWood() {
        // MDF and plywood count as wood here, even though supportsCut is false for them.
        return this != generic;
    }

    /// The tool materials a bit must be marked for to be offered for this job.
    public Set<ToolMaterial> toolMaterials() {
        return switch (this) {
            // Unspecified stock takes any bit marked for wood.
            case generic -> ToolMaterial.woods;
            // Wrapped so that callers cannot change the returned set.
            case mdf -> Collections.unmodifiableSet(EnumSet.of(ToolMaterial.mdf));
            case balticBirchPlywood -> Collections.unmodifiableSet(EnumSet.of(ToolMaterial.plywood));
            case aromaticCedar, westernRedCedar, pine -> Collections.unmodifiableSet(EnumSet.of(ToolMaterial.softwood));
            // A species added later gets hardwood bits unless it is listed in one of the cases
            // above.
            default -> Collections.unmodifiableSet(EnumSet.of(ToolMaterial.hardwood));
        };
    }

    /// The material's typical face colour, for the preview when there is no photograph.
    public RGB baseColor() {
        return switch (this) {
            case generic -> new RGB(0.86, 0.74, 0.56);
            case mdf -> new RGB(0.72, 0.58, 0.42);
            case balticBirchPlywood -> new RGB(0.90, 0.80, 0.64);
            case hardMaple -> new RGB(0.93, 0.85, 0.70);
            case blackWalnut -> new RGB(0.38, 0.26, 0.18);
            case cherry -> new RGB(0.70, 0.42, 0.28);
            case whiteOak -> new RGB(0.78, 0.65, 0.47);
            case redOak -> new RGB(0.80, 0.60, 0.45);
            case aromaticCedar -> new RGB(0.72, 0.42, 0.36);
            case westernRedCedar -> new RGB(0.70, 0.46, 0.32);
            case pine -> new RGB(0.91, 0.80, 0.60);
            case poplar -> new RGB(0.84, 0.80, 0.64);
            case hickory -> new RGB(0.80, 0.66, 0.50);
            case birch -> new RGB(0.91, 0.82, 0.67);
            case ash -> new RGB(0.87, 0.78, 0.62);
            case mahogany -> new RGB(0.58, 0.32, 0.22);
            case teak -> new RGB(0.66, 0.48, 0.28);
            case zebrawood -> new RGB(0.82, 0.70, 0.50);
            case padauk -> new RGB(0.78, 0.30, 0.18);
            case purpleheart -> new RGB(0.48, 0.24, 0.36);
        };
    }

    /// Lenient decoding: a non-scalar, unrecognised or null species reads as [#generic], never an
    /// error, so a file from a newer version with a species this one lacks still opens.
    public static final class Lenient extends JsonDeserializer<WoodSpecies> {
        @Override
        public WoodSpecies deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Only a scalar token is looked up; arrays or objects are skipped whole.
            WoodSpecies s = p.currentToken() != null && p.currentToken().isScalarValue()
                    ? WoodSpecies.fromRawValue(p.getValueAsString()) : null;
            // An unrecognised value has its children skipped, so decoding of the rest continues.
            if (s == null) p.skipChildren();
            // A scalar that names no species, such as the number 3 (read as "3") or true, falls
            // back to generic here.
            return s != null ? s : generic;
        }

        @Override
        public WoodSpecies getNullValue(DeserializationContext ctxt) {
            // An explicit JSON null reaches this method rather than deserialize, so it also reads
            // as generic.
            return generic;
        }
    }
}
