package com.evmevik.burin.core.cloudfiles;

/**
 * One pending sync notice: a conflict copy, a too-big file, or rejected work.
 */
public sealed interface CloudFilesNotice
        permits CloudFilesNotice.Conflict, CloudFilesNotice.TooBig, CloudFilesNotice.Rejected {

    /** The two sides were both changed; we kept both, yours is the conflict copy. */
    record Conflict(String name, String copyName, String otherDevice) implements CloudFilesNotice {}

    /** Larger than the per-file limit; the bytes stay safe on this device only. */
    record TooBig(String name, long bytes) implements CloudFilesNotice {}

    /** Some work could not be saved to the account; it stays safe on this device only. */
    record Rejected(String name, String message) implements CloudFilesNotice {}

    /**
     * Key identifying this notice by its kind and content.
     */
    default String id() {
        return switch (this) {
            // Two notices with the same kind and content share one id, so repeats of a notice
            // collapse.
            case Conflict c -> "conflict:" + c.name() + ":" + c.copyName();
            case TooBig t -> "tooBig:" + t.name();
            case Rejected r -> "rejected:" + r.name() + ":" + r.message();
        };
    }

    /** Short title above the body sentence. */
    default String headline() {
        return switch (this) {
            case Conflict ignored -> "Both copies are kept";
            case TooBig ignored -> "Too big for Makivo Cloud";
            case Rejected ignored -> "Not saved to Makivo Cloud";
        };
    }

    /** One plain sentence. */
    default String message() {
        return switch (this) {
            case Conflict c -> "“"
                + stem(c.name())
                + "” was also changed on "
                + (c.otherDevice() != null ? c.otherDevice() : "another device")
                + "; both copies are kept. Yours is “"
                + stem(c.copyName())
                + "”.";
            // The stated limit is the built-in default from a new CloudFilesLimits, not the
            // per-account maxFileBytes in CloudFilesUsage.
            case TooBig t ->
                "“"
                    + t.name()
                    + "” is "
                    + CloudFilesFormat.size(t.bytes())
                    + "; files up to "
                    + CloudFilesFormat.size(new CloudFilesLimits().maxFileBytes)
                    + " go to your account. It's safe on this device.";
            case Rejected r ->
                "“" + r.name() + "” stays on this device only. " + r.message();
        };
    }

    private static String stem(String name) {
        // Conflict text shows names without their extension: "Plan.burin" reads as "Plan".
        return CloudFilePaths.deletingPathExtension(name);
    }
}
