package com.evmevik.burin.core.catalog;

import com.evmevik.burin.core.BurinException;

import java.util.Objects;

/**
 * A decoded error response: HTTP status, error code and the user-facing message.
 */
public final class CloudError extends BurinException {
	public final int status;
	public final String code;
	public final String message;
	/** The raw error body as the server sent it, or {@code null} when the error was made locally. */
	public final byte[] body;

	public CloudError(int status, String code, String message) {
		this(status, code, message, null);
	}

	public CloudError(int status, String code, String message, byte[] body) {
		// The message goes to both the superclass and this field, and errorDescription returns
		// this field.
		super(message);
		this.status = status;
		this.code = code;
		this.message = message;
		this.body = body;
	}

	/** The refusal used when no session exists. */
	public static final CloudError notSignedIn =
			new CloudError(401, "not_signed_in", "Sign in to the Makivo Library first (Settings → Library).");

	/** True for every 402 and 409, and for a 403 carrying a specific (non-{@code http_}) code. */
	public boolean isLeaseRefusal() {
		// A 403 with an empty, null or http_ code is a generic refusal and not a lease refusal.
		return switch (status) {
			case 409, 402 -> true;
			case 403 -> code != null && !code.isEmpty() && !code.startsWith("http_");
			default -> false;
		};
	}

	/** The server refused because the account's email address isn't confirmed yet. */
	public boolean isEmailUnverified() { return "email_unverified".equals(code); }

	@Override public String errorDescription() { return message; }

	@Override public boolean equals(Object o) {
		if (!(o instanceof CloudError b)) return false;
		// Code and message must be non-null, or equals throws.
		return status == b.status && code.equals(b.code) && message.equals(b.message);
	}
	@Override public int hashCode() { return Objects.hash(status, code, message); }
}
