/*
 * Builds attachments through attach, which picks a kind from the extension, builds the attachment
 * for that kind, and checks it against what is already attached. attach adds the attachment only
 * when the check passes, so a refused file leaves the list unchanged. The tests cover data URLs,
 * token estimates, extracted and wrapped text, per-file and per-message size limits, unknown
 * extensions, and invalid UTF-8.
 */
package com.evmevik.burin.core.extensions;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Attaching files to a chat message: kinds by extension, the size limits, and what a provider is sent. */
class ChatAttachmentTest {

    /** Kind by extension, then the limits against what is already attached, as the composer does. */
    static ChatAttachment attach(String name, byte[] data, String extracted, List<ChatAttachment> into) {
        // Only known extensions reach this helper; a null kind would make the switch throw
        // NullPointerException.
        ChatAttachment.Kind kind = ChatAttachmentLimits.kind(ChatAttachmentLimits.extension(name));
        ChatAttachment a = switch (kind) {
            case image -> new ChatAttachment(name, kind, "image/jpeg", data);
            case pdf -> new ChatAttachment(name, kind, "application/pdf", data, extracted);
            // Text goes through textFile, which decodes the bytes and can itself throw an
            // unreadable error.
            case text -> ChatAttachment.textFile(data, name);
        };
        ChatAttachmentError e = ChatAttachmentLimits.check(a, into);
        // check returns the error rather than throwing it, so it is thrown here, before the add,
        // for assertThrows to catch.
        if (e != null) throw e;
        into.add(a);
        return a;
    }

    @Test
    void imagePdfAndTextFileJoinAMessage() {
        List<ChatAttachment> attached = new ArrayList<>();
        // The upper-case extension still gives the image kind, and these four bytes encode to the
        // base64 checked below.
        ChatAttachment photo = attach("Photo.JPG", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1}, null, attached);
        ChatAttachment plan = attach("plan.pdf", "%PDF-1.7 …".getBytes(StandardCharsets.UTF_8), "Sign: 600 × 300 mm", attached);
        // The leading byte order mark is left out of extractedText, as checked below.
        ChatAttachment notes = attach("notes.md", "\uFEFFOak, 19 mm".getBytes(StandardCharsets.UTF_8), null, attached);

        ChatMessage m = ChatMessage.user("Make this sign", List.of(), attached);
        assertEquals(List.of(photo, plan, notes), m.attachments());
        assertEquals(ChatAttachment.Kind.image, photo.kind());
        assertEquals("data:image/jpeg;base64,/9j/AQ==", photo.dataURL());
        // The estimate is 1000 even though the image holds only four bytes.
        assertEquals(1000, photo.tokenEstimate());
        assertTrue(plan.wrappedText().contains("Sign: 600 × 300 mm"));
        assertEquals("Oak, 19 mm", notes.extractedText());
        assertTrue(notes.wrappedText().contains("notes.md") && notes.wrappedText().contains("\nOak, 19 mm\n"));
        // with() replaces the text and attachments, and an empty list clears them.
        assertTrue(m.with("Make this sign", List.of()).attachments().isEmpty());
    }

    @Test
    void tooLargeFileIsRefused() {
        List<ChatAttachment> attached = new ArrayList<>();
        ChatAttachmentError e = assertThrows(ChatAttachmentError.class,
                () -> attach("log.txt", new byte[1048577], null, attached));
        assertEquals(ChatAttachmentError.Kind.tooLarge, e.kind);
        assertEquals("log.txt", e.fileName);
        assertEquals(1048576, e.limit);
        assertTrue(attached.isEmpty());
    }

    @Test
    void theWholeMessageHasALimitToo() {
        List<ChatAttachment> attached = new ArrayList<>();
        attach("a.pdf", new byte[10485760], "a", attached);
        attach("b.jpg", new byte[4000000], null, attached);
        // 10485760 plus 4000000 bytes fits, but another 400000 exceeds the message limit; the
        // error's size counts the refused file too.
        ChatAttachmentError e = assertThrows(ChatAttachmentError.class,
                () -> attach("c.jpg", new byte[400000], null, attached));
        assertEquals(ChatAttachmentError.Kind.tooLarge, e.kind);
        assertEquals(10485760 + 4000000 + 400000, e.size);
        assertEquals(2, attached.size());
    }

    @Test
    void unknownKindsAndNonUTF8TextAreRefused() {
        assertNull(ChatAttachmentLimits.kind(ChatAttachmentLimits.extension("model.stl")));
        assertNull(ChatAttachmentLimits.kind(ChatAttachmentLimits.extension("README")));
        ChatAttachmentError e = assertThrows(ChatAttachmentError.class,
                () -> ChatAttachment.textFile(new byte[]{'a', (byte) 0xC3, '('}, "bad.txt"));
        assertEquals(ChatAttachmentError.Kind.unreadable, e.kind);
    }
}
