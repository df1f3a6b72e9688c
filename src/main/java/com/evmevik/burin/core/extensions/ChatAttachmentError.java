package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.BurinException;

/** Why a file could not be attached to a chat message. The message is user-facing and names the file;
 *  {@link #fileName} carries the name on its own. */
public final class ChatAttachmentError extends BurinException {
    private static final long serialVersionUID = 1L;

    public enum Kind {
        /** Not an image, PDF or text file. */
        unsupported,
        /** The file could not be read or decoded. */
        unreadable,
        /** Over a size limit — carries the size and the limit in bytes. */
        tooLarge
    }

    public final Kind kind;
    public final String fileName;
    public final int size;
    public final int limit;

    private ChatAttachmentError(Kind kind, String fileName, int size, int limit, String message) {
        super(message);
        this.kind = kind;
        this.fileName = fileName;
        this.size = size;
        this.limit = limit;
    }

    public static ChatAttachmentError unsupported(String name) {
        return new ChatAttachmentError(Kind.unsupported, name, 0, 0,
                name + " can't be attached: only images, PDFs and text files can.");
    }

    public static ChatAttachmentError unreadable(String name) {
        return new ChatAttachmentError(Kind.unreadable, name, 0, 0, name + " couldn't be read.");
    }

    public static ChatAttachmentError tooLarge(String name, int size, int limit) {
        return new ChatAttachmentError(Kind.tooLarge, name, size, limit,
                name + " is too large (" + ChatAttachment.sizeLabel(size) + "; the limit is "
                        + ChatAttachment.sizeLabel(limit) + ").");
    }
}
