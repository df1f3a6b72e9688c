package com.evmevik.burin.core.machine;

import java.util.Arrays;
import java.util.List;

/**
 * The controller the operator says the machine has, or {@link #automatic} to
 * let Makivo identify it.
 */
public enum ControllerChoice {

    automatic,

    grbl,

    shapeoko,

    grblHAL,

    fluidNC,

    nextWave,

    marlin,

    buildbotics;

    public String label() {
        return switch (this) {
            // Each label must cover every constant; the switch has no default.
            case automatic -> "Automatic (Makivo identifies it)";
            case grbl -> "GRBL 1.1";
            case shapeoko -> "Shapeoko / Nomad (Carbide)";
            case grblHAL -> "grblHAL (LongMill SLB and others)";
            case fluidNC -> "FluidNC";
            // Uses the flavor's own label, so both places show the same text.
            case nextWave -> GrblFlavor.nextWave.label();
            case marlin -> "Marlin (MPCNC, LowRider)";
            case buildbotics -> "Onefinity / Buildbotics";
        };
    }

    /** The choices offered for laser machines: all but Shapeoko and Buildbotics. */
    public static final List<ControllerChoice> forLasers =
            Arrays.stream(values())
                    .filter(c -> c != shapeoko && c != buildbotics)
                    .toList();

    /** Short enough for the status-bar chip. */
    public String shortName() {
        return switch (this) {
            // Automatic shows as "GRBL", matching family(), which treats it as GRBL.
            case automatic -> "GRBL";
            case grbl -> "GRBL 1.1";
            case shapeoko -> "Shapeoko";
            case grblHAL -> "grblHAL";
            case fluidNC -> "FluidNC";
            case nextWave -> "Shark";
            case marlin -> "Marlin";
            case buildbotics -> "Onefinity";
        };
    }

    /** What this choice actually means, said plainly. */
    public String note() {
        return switch (this) {
            case automatic ->
                    "Makivo asks the controller which firmware it runs (GRBL, grblHAL or FluidNC) and only moves the machine once it knows.";
            case grbl ->
                    "For a GRBL board that doesn't say its version: Makivo drives it as GRBL 1.1 once it answers like GRBL.";
            case shapeoko ->
                    "Carbide's board runs GRBL 1.1. Makivo never changes $30 or $32 on it, because Carbide Motion sets them.";
            case grblHAL ->
                    "grblHAL boards such as Sienci's SuperLongBoard. A bit change (M6) in a file pauses for you to change the bit.";
            case fluidNC ->
                    "ESP32 boards running FluidNC. Its $30 and $32 come from its config file, so Makivo reads them but never writes them. Over Wi-Fi it answers on port 23.";
            case nextWave ->
                    "The Shark's Piranha controller: GRBL 0.9 with its settings locked.";
            case marlin ->
                    "Marlin boards on USB (MPCNC, LowRider). Makivo asks the board its name (M115) and sends Marlin's own files, in millimeters, one line at a time. The router is switched by hand.";
            case buildbotics ->
                    "Onefinity (Original, Pro) and Buildbotics controllers on your network. Makivo uploads each file to the controller and starts it there.";
        };
    }

    /** The Next Wave flavor for {@link #nextWave}, GRBL 1.1 for every other choice. */
    public GrblFlavor flavor() {
        // Every other choice, automatic included, gives the GRBL 1.1 flavor.
        return this == nextWave ? GrblFlavor.nextWave : GrblFlavor.grbl11;
    }

    /**
     * The controller model this choice names. {@link #automatic} and
     * {@link #nextWave} map to {@code null}.
     */
    public ControllerModel model() {
        return switch (this) {
            // Null means no model: a caller must check for it before using the model.
            case automatic, nextWave -> null;
            case grbl -> ControllerModel.grbl;
            case shapeoko -> ControllerModel.shapeoko;
            case grblHAL -> ControllerModel.grblHAL;
            case fluidNC -> ControllerModel.fluidNC;
            case marlin -> ControllerModel.marlin;
            case buildbotics -> ControllerModel.buildbotics;
        };
    }

    /** The model's family, or GRBL when the choice names no model. */
    public ControllerFamily family() {
        ControllerModel m = model();
        // Both automatic and nextWave fall back to the GRBL family.
        return m == null ? ControllerFamily.grbl : m.family();
    }

    /** The choice matching a stored flavor and model. */
    public static ControllerChoice of(GrblFlavor flavor, ControllerModel model) {

        // The flavor is checked first: a Next Wave flavor wins whatever the model is.
        if (flavor == GrblFlavor.nextWave)
            return nextWave;

        if (model == null)
            return automatic;

        // The switch has no default, so a new ControllerModel constant stops this from compiling
        // until it is mapped.
        return switch (model) {
            case grbl -> grbl;
            case shapeoko -> shapeoko;
            case grblHAL -> grblHAL;
            case fluidNC -> fluidNC;
            case marlin -> marlin;
            case buildbotics -> buildbotics;
        };
    }
}
