package com.evmevik.burin.desktop.model;

/// One stored file, flattened for display.
record CloudFileRow(
        String id,
        String path,
        long bytes,
        double minutes,
        String device,
        boolean deleted
) {}
