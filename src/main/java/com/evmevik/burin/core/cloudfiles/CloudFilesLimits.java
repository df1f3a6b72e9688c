package com.evmevik.burin.core.cloudfiles;

/**
 * Quotas and cache budgets for CloudFiles.
 */
public final class CloudFilesLimits {
    /**
     * 250 MiB; the int product fits, unlike a GiB-scale product, which must start from a long
     * literal.
     */
    public long maxFileBytes = 250 * 1024 * 1024;
    public long cacheBytes = 1024 * 1024 * 1024;
    public int maxThumbnailBytes = 256 * 1024;
    public int trashDays = 30;

    /** Nearly-full warning threshold, as a fraction of the quota. */
    public static final double nearlyFullFraction = 0.9;

    /** The default quota before the first usage refresh arrives. */
    public static final long defaultQuotaBytes = 5L * 1024 * 1024 * 1024;

    /**
     * Gives an independent copy, since the fields are public and mutable.
     */
    public CloudFilesLimits copy() {
        CloudFilesLimits l = new CloudFilesLimits();
        l.maxFileBytes = maxFileBytes;
        l.cacheBytes = cacheBytes;
        l.maxThumbnailBytes = maxThumbnailBytes;
        l.trashDays = trashDays;
        return l;
    }
}
