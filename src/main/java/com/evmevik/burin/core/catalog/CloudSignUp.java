package com.evmevik.burin.core.catalog;

/**
 * What {@link CloudSession#register} gives back: signed straight in, or the server wants the email
 * address confirmed first and the session stays signed out.
 */
public sealed interface CloudSignUp {

    record SignedIn(CloudUser user) implements CloudSignUp {}

    /**
     * Nothing is signed in here; the session stays signed out until the address is confirmed.
     */
    record CheckEmail(CloudVerificationNeeded needed) implements CloudSignUp {}
}
