/*
 * Holds fixed user-facing sentences about laser controllers as string constants only.
 */
package com.evmevik.burin.core.laser;

/** The user-facing sentences about a laser machine profile. */
public final class LaserMachineText {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private LaserMachineText() {}

    public static final String grblController = "GRBL 1.1 lasers (most diode lasers): files are GRBL .nc in millimeters.";

    public static final String sharkController = "The laser module of a Next Wave Shark, such as the HD520, on the Shark's own controller: files are Next Wave .tap in the project's units with the laser at Z0, so zero Z with the laser focused on the material surface (on the machine bed when Job Setup's Z zero is the bed). Connects over USB, as CNC Control does.";

    /**
     * This matches LaserMachine.usesDynamicPower, which returns false whenever the controller is
     * not GRBL 1.1.
     */
    public static final String sharkPowerMode = "The Shark's controller (GRBL 0.9) has no dynamic power mode, so every burn is at constant power.";
}
