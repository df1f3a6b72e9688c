package com.evmevik.burin.core.toolsync;

import com.evmevik.burin.core.BurinException;

/**
 * Failures the sync engine reports in human terms, rather than as raw Cloud error codes.
 */
public final class ToolSyncError extends BurinException {

    private static final long serialVersionUID = 1L;

    /**
     * Each kind carries its own user-facing text, so the exception message and errorDescription()
     * always match the kind that was thrown.
     */
    public enum Kind {
        /** The on-device sync state belongs to a different account than the one signed in. */
        otherAccount(
            "This tool library was synced with a different Makivo account. It will be merged into the account you're signed in to; nothing is deleted."),
        /** The device's saved tool library could not be read. */
        libraryUnreadable(
            "Makivo couldn't read this device's tool library file, so it won't sync until that's fixed. A copy of the file was kept next to it.");

        public final String description;

        Kind(String description) {
            this.description = description;
        }
    }

    public final Kind kind;

    /**
     * The message handed to the superclass is the kind's description, so getMessage() and
     * errorDescription() return the same text.
     */
    public ToolSyncError(Kind kind) {
        super(kind.description);
        this.kind = kind;
    }

    @Override
    public String errorDescription() {
        return kind.description;
    }
}
