package com.evmevik.burin.core.licensing;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.evmevik.burin.core.catalog.CloudError;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Why deleting the account failed, sorted into the kinds the delete screen
 * tells apart.
 */
public final class AccountDeletionError extends RuntimeException {

    public enum Kind {
        /** The password was not the account's. */
        WRONG_PASSWORD,
        /** The server turned the attempt away after too many tries. */
        TOO_MANY_ATTEMPTS,
        /** The server could not be reached. */
        OFFLINE,
        /** There is no signed-in session to delete the account with. */
        NOT_SIGNED_IN,
        /** The account must confirm its email address first. */
        EMAIL_UNVERIFIED,
        /** Any other failure; the message says what the server said. */
        FAILED
    }

    /**
     * These three carry fixed text, so one shared instance each serves every failure of that kind;
     * their stack trace is the one taken when the class loaded.
     */
    public static final AccountDeletionError WRONG_PASSWORD = new AccountDeletionError(
            Kind.WRONG_PASSWORD, "That password isn't right. Please try again.");
    public static final AccountDeletionError TOO_MANY_ATTEMPTS = new AccountDeletionError(
            Kind.TOO_MANY_ATTEMPTS, "Too many attempts. Please wait a few minutes, then try again.");
    public static final AccountDeletionError OFFLINE = new AccountDeletionError(
            Kind.OFFLINE, "Makivo couldn't reach the server. Check the connection and try again.");

    public final Kind kind;

    public AccountDeletionError(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    /** The deletion error for a failure of the delete call. */
    public static AccountDeletionError of(Throwable failure) {
        // An already sorted error passes through unchanged, so calling of() twice gives the same
        // result.
        if (failure instanceof AccountDeletionError e) {
            return e;
        }
        if (failure instanceof CloudError e) {
            // Tested first, so an unverified email wins even over a 401 status.
            if (e.isEmailUnverified()) {
                return new AccountDeletionError(Kind.EMAIL_UNVERIFIED, e.message);
            }
            // Any 401 counts as not signed in, whatever its code.
            if (e.status == 401 || CloudError.notSignedIn.code.equals(e.code)) {
                return new AccountDeletionError(Kind.NOT_SIGNED_IN, e.message);
            }
            if ("wrong_password".equals(e.code)) {
                return WRONG_PASSWORD;
            }
            if (e.status == 429 || "too_many_attempts".equals(e.code)) {
                return TOO_MANY_ATTEMPTS;
            }
            return new AccountDeletionError(Kind.FAILED, e.message);
        }
        // A JSON parse failure is also an IOException; it is kept out so a reply that can't be
        // read ends up as FAILED, not OFFLINE.
        if (failure instanceof UncheckedIOException
                || (failure instanceof IOException && !(failure instanceof JsonProcessingException))) {
            return OFFLINE;
        }
        String message = failure.getMessage();
        // Exceptions without a message get the generic text.
        return new AccountDeletionError(Kind.FAILED,
                message != null ? message : "Makivo couldn't delete the account.");
    }
}
