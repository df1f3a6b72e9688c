package com.evmevik.burin.core.catalog;

/**
 * Why the server ended a session: the account's email still needs verifying, or the refresh token
 * was refused.
 */
public enum CloudSessionEnd {
    EMAIL_UNVERIFIED,
    /**
     * The refresh token was refused, so the session cannot be renewed with it.
     */
    REFUSED
}
