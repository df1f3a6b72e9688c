package com.evmevik.burin.core.licensing;

import java.util.List;

/** A license entitlement: {@code kind} names the license kind, {@code expires}
 *  is the cutoff and {@code paidUntil}, when present, ends the paid window. */
public record Entitlement(String kind, 
                           String licenseId, 
                           String userId, 
                           java.time.Instant expires, 
                           java.time.Instant paidUntil, 
                           Integer major, 
                           List<String> plugins, 
                           java.time.Instant issued, 
                           String extra) {

    /**
     * Copies plugins so the entitlement cannot change from outside; a null list throws here, so
     * callers pass an empty list instead.
     */
    public Entitlement {
        plugins = List.copyOf(plugins);
    }

    public Entitlement(String kind, 
                        String licenseID, 
                        String userID, 
                        java.time.Instant expires, 
                        java.time.Instant paidUntil, 
                        Integer major, 
                        List<String> plugins, 
                        java.time.Instant issued) {
        // Leaves extra null.
        this(kind, licenseID, userID, expires, paidUntil, major, plugins, issued, null);
    }

    public Entitlement(String kind, 
                        String licenseID, 
                        String userID, 
                        java.time.Instant expires, 
                        java.time.Instant paidUntil, 
                        Integer major, 
                        List<String> plugins) {
        // Leaves issued and extra null.
        this(kind, licenseID, userID, expires, paidUntil, major, plugins,
                null, null);
    }

    /** True for a trial license. */
    public boolean isTrial() {
        return kind.equals("trial");
    }

    public boolean expiresAfter(java.time.Instant now) {
        // Strictly after: at the exact expiry instant the entitlement is no longer active.
        return expires.isAfter(now);
    }

    /** True while the license has not passed its cutoff. */
    public boolean isActive() {
        return expiresAfter(java.time.Instant.now());
    }

    /** True for a license that is not a trial. */
    public boolean isPaid() {
        return !isTrial();
    }

    /** True when the license ends at {@code paidUntil}, as a trial does. */
    public boolean isTimeLimited() {
        return paidUntil != null;
    }

    /** True when {@code now} is before the cutoff and, for a time-limited
     *  license, before {@code paidUntil}. */
    public boolean isValidAt(java.time.Instant now) {
        return expiresAfter(now) && (paidUntil == null || paidUntil.isAfter(now));
    }

    /** Whole days left until {@code paidUntil}, clamped at zero; null when
     *  the entitlement carries no {@code paidUntil}. */
    public Integer daysLeftAt(java.time.Instant now) {
        if (paidUntil == null) {
            return null;
        }
        // Works in milliseconds, then divides down to seconds.
        double seconds = (paidUntil.toEpochMilli() - now.toEpochMilli()) / 1000.0;
        // Floors partial days, so 1.9 days left reads 1; a past paidUntil reads 0, not a negative
        // count.
        return Math.max(0, (int) Math.floor(seconds / 86_400.0));
    }

    public Integer daysLeft() {
        return daysLeftAt(java.time.Instant.now());
    }

    public String kindName() {
        return kind;
    }

    public String licenseIdValue() {
        return licenseId;
    }

    public String userIdValue() {
        return userId;
    }

    public java.time.Instant expiresAt() {
        return expires;
    }

    public java.time.Instant paidUntilValue() {
        return paidUntil;
    }

    public Integer majorValue() {
        return major;
    }

    public List<String> pluginList() {
        return plugins;
    }

    public java.time.Instant issuedAt() {
        return issued;
    }

    public String extraValue() {
        return extra;
    }
}
