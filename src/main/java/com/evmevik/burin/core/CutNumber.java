package com.evmevik.burin.core;

/** A cut's number as shown to the user, for the laser and the router. */
public final class CutNumber {
    private CutNumber() {}

    /** {@code "L3"} on the laser, {@code "3."} on the router. */
    public static String text(int position, boolean laser) {
        // The position is printed as given, with no base shift applied.
        return laser ? "L" + position : position + ".";
    }

    /** The same thing in a sentence, for help text. */
    public static String help(int position, boolean laser) {
        return laser ? "Laser: burns #" + position : "Router file: cuts #" + position;
    }
}
