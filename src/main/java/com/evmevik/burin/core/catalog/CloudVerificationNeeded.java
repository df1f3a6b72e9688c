/*
 * Record pairing an email string with a message string, with no behaviour of its own.
 */
package com.evmevik.burin.core.catalog;

public record CloudVerificationNeeded(String email, String message) {}
