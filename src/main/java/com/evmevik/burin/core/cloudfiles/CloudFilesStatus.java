package com.evmevik.burin.core.cloudfiles;

/**
 * User-facing sync status: a {@link Kind} plus an optional {@code message}.
 */
public record CloudFilesStatus(Kind kind, String message) {

    /**
     * Constant names are lowercase, so the name() of each value matches its spelling in the
     * singletons below.
     */
    public enum Kind {
        synced,
        syncing,
        offline,
        overQuota,
        /** A problem; the reason is carried in the message. */
        problem,
        signedOut
    }

    /**
     * Shared instances for message-free kinds; the record's equals compares values, so a new
     * instance with the same kind and no message equals these.
     */
    public static final CloudFilesStatus synced = new CloudFilesStatus(Kind.synced, null);
    public static final CloudFilesStatus syncing = new CloudFilesStatus(Kind.syncing, null);
    public static final CloudFilesStatus offline = new CloudFilesStatus(Kind.offline, null);
    public static final CloudFilesStatus overQuota = new CloudFilesStatus(Kind.overQuota, null);
    public static final CloudFilesStatus signedOut = new CloudFilesStatus(Kind.signedOut, null);

    /** A problem status carrying the given reason. */
    public static CloudFilesStatus problem(String message) {
        return new CloudFilesStatus(Kind.problem, message);
    }

    /**
     * Compares only the kind, so two problem statuses with different messages both pass
     * is(problem).
     */
    public boolean is(Kind k) {
        return kind == k;
    }
}
