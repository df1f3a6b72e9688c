package com.evmevik.burin.desktop.library;

import java.net.URI;
import java.util.function.Consumer;

/** Opens web pages and folders in the system's own browser or file manager. */
public final class Links {
    private Links() {}

    /** Set by the application at start to the host's document opener; until then links do nothing. */
    public static volatile Consumer<URI> opener;

    /** Opens {@code uri}; a null link, or no opener yet, does nothing. */
    public static void open(URI uri) {
        // Read once into a local, so the null check and the call see the same opener even if
        // another thread replaces it.
        Consumer<URI> o = opener;
        if (uri != null && o != null) o.accept(uri);
    }
}
