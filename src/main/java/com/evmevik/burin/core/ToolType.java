package com.evmevik.burin.core;

public enum ToolType {
    endMill,
    ballNose,
    vBit,
    drill,
    /**
     * Switches below list constants by name, so a new constant falls to their default branch or,
     * in label, to the raw name.
     */
    radiusedEndMill,   // flat end with a rounded corner — a "bowl" bit
    engraving,   // flat-tipped V-bit
    chamfer,     // V-bit for chamfers
    taperedBallNose,   // round ball tip + conical shaft; tip radius is its own field
    roundover,         // rounds the corner of a part
    keyhole,           // T-slot / "lollipop" cutter: a wide head atop a narrow neck
    form,              // form tool (dovetail/bead/corner-round)
    laser;             // fixed-beam cutter

    /** Stable string used for persistence. */
    public final String rawValue = name();

    public static ToolType fromRawValue(String raw) {
        for (ToolType t : values()) {
            if (t.rawValue.equals(raw)) return t;
        }
        // Unknown or null raw values give null rather than throwing; callers must handle it.
        return null;
    }

    public String label() {
        switch (this) {
            case endMill:         return "End Mill";
            case ballNose:        return "Ball Nose";
            case vBit:            return "V-Bit";
            case drill:           return "Drill";
            case radiusedEndMill: return "Bowl / Radiused End Mill";
            case engraving:       return "Engraving (flat-tip V)";
            case chamfer:         return "Chamfer";
            case taperedBallNose: return "Tapered Ball Nose";
            case roundover:       return "Roundover";
            case keyhole:         return "Keyhole";
            case form:            return "Form Tool";
            case laser:           return "Laser";
        }
        // Reached only if a constant is missing from the switch above.
        return name();
    }

    /** Whether this tool type's angle field is meaningful. */
    public boolean hasAngle() {
        switch (this) {
            case vBit:
            case engraving:
            case chamfer:
            case drill:
            case taperedBallNose:
                return true;
            default:
                return false;
        }
    }

    /** Whether this tool carries its own tip (corner) radius. */
    public boolean hasTipRadius() {
        switch (this) {
            case radiusedEndMill:
            case taperedBallNose:
            case roundover:
                return true;
            default:
                return false;
        }
    }

    /** Whether this tool type shows/uses the flat-diameter field. */
    public boolean hasFlatDiameter() {
        switch (this) {
            case engraving:
            case chamfer:
            case roundover:
                return true;
            default:
                return false;
        }
    }
}
