package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.extensions.ChatAttachment;
import com.evmevik.burin.desktop.assistant.ChatAttachmentLoader;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * A chip for one attachment: its identity, name, kind and size, plus a thumbnail for images,
 * without the attachment's bytes.
 */
public record AttachmentChip(UUID id, String name, ChatAttachment.Kind kind, int byteCount, byte[] thumbnail) {
	public static AttachmentChip of(ChatAttachment a) {
		return new AttachmentChip(a.id(), a.name(), a.kind(), a.byteCount(),
				a.kind() == ChatAttachment.Kind.image ? ChatAttachmentLoader.thumbnail(a.data(), 96) : null);
	}

	// byte[] gives the record identity equality; thumbnails are derived data, so compare by content
	@Override public boolean equals(Object o) {
		if (!(o instanceof AttachmentChip c)) return false;
		return id.equals(c.id) && name.equals(c.name) && kind == c.kind && byteCount == c.byteCount
				&& Arrays.equals(thumbnail, c.thumbnail);
	}

	@Override public int hashCode() {
		// Mixes in the thumbnail contents so equal chips hash equally, matching equals.
		return 31 * Objects.hash(id, name, kind, byteCount) + Arrays.hashCode(thumbnail);
	}
}
