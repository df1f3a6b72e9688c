package com.evmevik.burin.core.catalog;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * The loggers for the account and the cloud services, and the helpers that keep account IDs and
 * email addresses out of the log in readable form.
 */
public final class CloudLog {
    private CloudLog() {}

    /** Sign in, sign out, token renewal and the stored session. */
    public static final Logger account = Logger.getLogger("com.burin.app.account");

    /** Cloud files, tool sync, preferences and live events. */
    public static final Logger cloud = Logger.getLogger("com.burin.app.cloud");

    /**
     * A short tag for an account ID: the first 8 hex digits of its SHA-256, so lines about the same
     * account can be matched up without the ID itself being logged. {@code null} gives "none".
     */
    public static String tag(String id) {
        if (id == null) {
            return "none";
        }
        // Eight hex digits are the first 32 bits of the digest, the same for every call with the
        // same ID.
        return CloudSession.sha256Hex(id.getBytes(StandardCharsets.UTF_8)).substring(0, 8);
    }

    /**
     * An email address for the log: the first letter of the name and the domain, "j***@example.com".
     * {@code null} gives "none"; text without an '@' is masked whole.
     */
    public static String mask(String email) {
        if (email == null) {
            return "none";
        }
        int at = email.lastIndexOf('@');
        // An '@' in first place (at == 0) leaves no name letter to keep, so the text is masked
        // whole like one with no '@'.
        if (at <= 0) {
            return "***";
        }
        return email.charAt(0) + "***" + email.substring(at);
    }

    /**
     * An email address to show on screen: the first and last letters of the name with dots between,
     * and the domain, "j•••e@example.com"; a one-letter name keeps just its letter. Text without an
     * '@' is shown as it is.
     */
    public static String maskForDisplay(String email) {
        if (email == null) {
            return "";
        }
        int at = email.lastIndexOf('@');
        if (at <= 0) {
            return email;
        }
        String name = email.substring(0, at);
        // A name of two or more letters always shows exactly three dots: "jo" becomes "j•••o" and
        // "johanne" becomes "j•••e", so the name's length isn't shown.
        String shown = name.length() == 1 ? name
            : name.charAt(0) + "\u2022\u2022\u2022" + name.charAt(name.length() - 1);
        return shown + email.substring(at);
    }
}
