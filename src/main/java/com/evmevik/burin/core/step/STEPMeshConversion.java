package com.evmevik.burin.core.step;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.catalog.CloudError;

/** Upload size policy for STEP → mesh conversion. */
public final class STEPMeshConversion {

    private STEPMeshConversion() {}

    /** The STEP upload cap (50 MiB). */
    public static final int maxBytes = 50 * 1024 * 1024;

    /** Throws {@code too_large} (HTTP 413) when the body exceeds the cap. */
    public static void checkSize(byte[] data) {
        // Exactly 50 MiB passes; the check happens before any parsing.
        if (data.length <= maxBytes) return;
        // The size is shown in MiB with one decimal, for example 52428801 bytes gives "50.0 MB".
        throw new CloudError(413, "too_large", "The STEP file is "
                + CFormat.fixed(data.length / 1_048_576.0, 1)
                + " MB; Burin Cloud converts files up to 50 MB.");
    }
}
