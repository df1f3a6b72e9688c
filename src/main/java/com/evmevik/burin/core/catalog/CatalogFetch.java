package com.evmevik.burin.core.catalog;

import java.net.URI;

/**
 * An injectable byte fetcher for catalog URLs.
 */
@FunctionalInterface
public interface CatalogFetch {
    /**
     * Returns the raw bytes for one URL.
     */
    byte[] fetch(URI url);
}
