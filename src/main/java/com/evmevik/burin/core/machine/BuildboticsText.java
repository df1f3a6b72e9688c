package com.evmevik.burin.core.machine;

/**
 * What a Buildbotics or Onefinity connection tells the user when the controller's web side
 * fails or says no.
 */
public final class BuildboticsText {

    private BuildboticsText() {}

    /** Nothing answered at the address: {@code display} is the address, {@code reason} why. */
    public static String unreachable(String display, String reason) {
        return "Couldn't reach the controller at " + display + " (" + reason + "). Check that it is on and on "
                + "the same network, and that the address in Edit… matches the one on its screen.";
    }

    /**
     * The controller refused {@code what}: {@code status} is its HTTP status and {@code text} what
     * it said, or 0 and the reason when no answer came.
     */
    public static String refused(String what, int status, String text) {
        // A null text counts as empty. Line breaks become spaces so the message stays on one line.
        String said = text == null ? "" : Marlin.trimSpaces(text.replace("\n", " "));
        // Status 0 means no answer came, so the wording speaks of the request not arriving.
        if (status == 0) return what + " didn't reach the controller" + (said.isEmpty() ? "." : " (" + said + ").");
        return "The controller refused " + what + " (HTTP " + status + (said.isEmpty() ? "" : ": " + prefix(said, 200)) + ").";
    }

    /** The job's upload failed, so nothing was started. */
    public static String uploadFailed(String reason) {
        return "The job couldn't be sent to the controller (" + reason + "), so nothing was started.";
    }

    /** The first {@code n} characters of {@code s}, with an ellipsis when it was cut. */
    public static String prefix(String s, int n) {
        if (s == null) return "";
        // For example, prefix("abcdef", 3) gives "abc…". A string exactly n long is kept whole.
        return s.length() > n ? s.substring(0, n) + "…" : s;
    }
}
