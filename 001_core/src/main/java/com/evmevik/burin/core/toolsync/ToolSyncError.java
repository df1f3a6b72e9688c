/*
 * An unchecked-or-checked sync failure (as BurinException defines) carrying one of two fixed
 * kinds, whose description is both the exception message and the error description.
 */
package com.evmevik.burin.core.toolsync;

import com.evmevik.burin.core.BurinException;

/** An account- or file-level problem that stops tool-library sync. */
public final class ToolSyncError extends BurinException {
    private static final long serialVersionUID = 1L;

    /**
     * Public and final, so the cause can be read from the kind without parsing the text.
     */
    public final Kind kind;

    public enum Kind {
        otherAccount("This tool library was synced with a different Fennwick account. Turn sync on again to merge it into the account you're signed in to."),
        /**
         * This text says a copy of the file was kept; that copy is made elsewhere.
         */
        libraryUnreadable("Fennwick couldn't read this device's tool library file, so it won't sync until that's fixed. A copy of the file was kept next to it.");

        public final String description;

        Kind(String description) {
            this.description = description;
        }
    }

    public ToolSyncError(Kind kind) {
        super(kind.description);
        this.kind = kind;
    }

    @Override
    public String errorDescription() {
        return kind.description;
    }
}
