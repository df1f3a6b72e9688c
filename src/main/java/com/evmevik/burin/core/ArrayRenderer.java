package com.evmevik.burin.core;

import java.util.List;
import java.util.UUID;

/** Renders an array into concrete {@link VectorPath}s. */
@FunctionalInterface
public interface ArrayRenderer {

    /**
     * Output paths for the array with this id on the given surface.
     */
    List<VectorPath> render(UUID arrayId, String surfaceID);
}
