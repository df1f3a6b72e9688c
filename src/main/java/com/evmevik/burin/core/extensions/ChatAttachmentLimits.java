package com.evmevik.burin.core.extensions;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Which files can be attached to a chat message, and how large they and the whole message may be. */
public final class ChatAttachmentLimits {
    private ChatAttachmentLimits() {}

    private static final Set<String> imageExtensions =
            Set.of("png", "jpg", "jpeg", "gif", "webp", "heic", "heif", "bmp", "tif", "tiff");

    /** Plain-text files, read as UTF-8. */
    public static final Set<String> textExtensions =
            Set.of("txt", "text", "md", "markdown", "csv", "tsv", "json", "xml", "yaml", "yml", "html", "htm",
                    "log", "svg", "nc", "gcode", "ngc", "tap");

    /** Largest image after normalization. */
    static final int maxImageBytes = 5242880;
    /** Largest PDF. */
    static final int maxPDFBytes = 10485760;
    /** Largest text file. */
    static final int maxTextBytes = 1048576;
    /** Largest total for all of one message's attachments. */
    static final int maxTotalBytes = 14680064;

    /** The lower-cased extension of a file name, without the dot; empty when it has none. */
    public static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The kind of attachment an extension makes, or null when it can't be attached. */
    public static ChatAttachment.Kind kind(String extension) {
        String e = extension.toLowerCase(Locale.ROOT);
        if (imageExtensions.contains(e)) return ChatAttachment.Kind.image;
        if (e.equals("pdf")) return ChatAttachment.Kind.pdf;
        if (textExtensions.contains(e)) return ChatAttachment.Kind.text;
        return null;
    }

    /** The largest attachment of a kind. */
    static int limit(ChatAttachment.Kind kind) {
        return switch (kind) {
            case image -> maxImageBytes;
            case pdf -> maxPDFBytes;
            case text -> maxTextBytes;
        };
    }

    /** Why {@code attachment} can't join {@code existing}, or null when it can. */
    public static ChatAttachmentError check(ChatAttachment attachment, List<ChatAttachment> existing) {
        int limit = limit(attachment.kind());
        if (attachment.byteCount() > limit) {
            return ChatAttachmentError.tooLarge(attachment.name(), attachment.byteCount(), limit);
        }
        long total = attachment.byteCount();
        for (ChatAttachment a : existing) total += a.byteCount();
        if (total > maxTotalBytes) {
            return ChatAttachmentError.tooLarge(attachment.name(), (int) Math.min(Integer.MAX_VALUE, total),
                    maxTotalBytes);
        }
        return null;
    }
}
