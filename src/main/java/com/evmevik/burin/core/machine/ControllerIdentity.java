package com.evmevik.burin.core.machine;

/** What a controller was identified as. */
public record ControllerIdentity(ControllerFirmware firmware, String version, String board,
        ControllerModel model, ControllerIdentity.Source source) {

    /** Where an identity was learned. */
    public enum Source {
        banner,
        info,
        status,
        choice;

        public String rawValue() { return name(); }
    }

    /** An identity without board or model. */
    public ControllerIdentity(ControllerFirmware firmware, String version, Source source) {
        this(firmware, version, null, null, source);
    }

    public ControllerIdentity withFirmware(ControllerFirmware f) {
        return new ControllerIdentity(f, version, board, model, source);
    }

    public ControllerIdentity withVersion(String v) {
        return new ControllerIdentity(firmware, v, board, model, source);
    }

    public ControllerIdentity withBoard(String b) {
        return new ControllerIdentity(firmware, version, b, model, source);
    }

    public ControllerIdentity withModel(ControllerModel m) {
        return new ControllerIdentity(firmware, version, board, m, source);
    }

    public ControllerIdentity withSource(Source s) {
        return new ControllerIdentity(firmware, version, board, model, s);
    }

    /** Whether this is GRBL older than 1.1 (Next Wave always is). */
    public boolean isLegacy() {
        // Next Wave is treated as GRBL 0.9 throughout, so it is always legacy.
        if (firmware == ControllerFirmware.nextWave) return true;
        if (firmware == ControllerFirmware.grbl && version != null) {
            // Read the version the way a banner would show it
            Grbl.Version n = Grbl.bannerVersion("Grbl " + version);
            if (n == null) return false; // unreadable versions are no verdict
            // Example: 0.9 and 1.0 are legacy, 1.1 is not.
            return n.major() < 1 || (n.major() == 1 && n.minor() < 1);
        }
        return false;
    }

    /** The name shown for this controller. */
    public String name() {
        if (firmware == ControllerFirmware.nextWave) return "Next Wave Shark (GRBL 0.9)";
        // The Shapeoko name applies only when the firmware is still plain GRBL.
        if (firmware == ControllerFirmware.grbl && model == ControllerModel.shapeoko)
            return "Shapeoko (GRBL" + (version != null ? " " + version : "") + ")";
        return firmware.label() + (version != null ? " " + version : "")
                + (board != null ? " (" + board + ")" : "");
    }
}
