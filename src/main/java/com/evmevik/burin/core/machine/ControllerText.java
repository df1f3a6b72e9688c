package com.evmevik.burin.core.machine;

/**
 * The words shown for controller selection, kept in one place so every surface that asks about
 * the controller says them the same way.
 */
public final class ControllerText {

    private ControllerText() {}

    /** The section label. */
    public static final String label = "Controller";
    /** Shown while the controller is being identified. */
    public static final String identifying = "Identifying…";
    /** Shown when no identity was settled. */
    public static final String notIdentified = "Not identified";
    /** The label of the connected controller's field. */
    public static final String connectedLabel = "Connected controller";
    /** The button that opens the controller picker. */
    public static final String pickButton = "Pick the Controller…";

    /**
     * The tool-change (M6) pause: its headline and its instruction.
     */
    public static final String toolChangeHeadline = "Change the bit, then press Resume";
    /**
     * Shown together with the headline when a tool change (M6) pauses the job; it tells the user
     * what to do before pressing Resume.
     */
    public static final String toolChangeMessage =
            "The file asks for a bit change (M6), so the controller is waiting. Fit the bit the file expects, then press Resume.";

    /** The label of the button that resumes after a tool change. */
    public static final String resume = "Resume";

    /** Why laser mode ($32) can't be changed on FluidNC. */
    public static final String fluidNCLaserMode =
            "FluidNC turns laser mode on for a spindle of the Laser type in its config file; Makivo can't change $32 there.";

    /** "Not sent: " followed by what was not sent. */
    public static String notSent(String what) { return "Not sent: " + what; }
}
