package com.evmevik.burin.desktop.model;

import java.util.UUID;

/** A file that couldn't be attached, and why, in the words the notice should show. */
public record AttachmentIssue(UUID id, String name, String message) {
	public AttachmentIssue(String name, String message) {
		// A random id keeps two notices for the same file and message distinct.
		this(UUID.randomUUID(), name, message);
	}
}
