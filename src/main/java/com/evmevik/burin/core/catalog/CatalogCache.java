package com.evmevik.burin.core.catalog;

import java.nio.file.Path;

/**
 * A folder of catalog files kept on disk, and where such folders live on this system.
 */
public final class CatalogCache {

    /** The cache's folder; relative paths given to {@link #write} resolve beneath it. */
    public final Path root;

    public CatalogCache(Path root) {
        this.root = root;
    }

    /**
     * The per-user application-support folder: the {@code burin.dataDir} property when set,
     * otherwise {@code %APPDATA%} on Windows, {@code ~/Library/Application Support} on macOS and
     * {@code $XDG_CONFIG_HOME} (else {@code ~/.config}) elsewhere.
     */
    public static Path applicationSupport() {
        String override = System.getProperty("burin.dataDir");
        if (override != null && !override.isEmpty()) {
            return Path.of(override);
        }
        String home = System.getProperty("user.home");
        String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            return appData != null && !appData.isEmpty() ? Path.of(appData) : Path.of(home, "AppData", "Roaming");
        }
        if (os.contains("mac")) {
            return Path.of(home, "Library", "Application Support");
        }
        String xdg = System.getenv("XDG_CONFIG_HOME");
        return xdg != null && !xdg.isEmpty() ? Path.of(xdg) : Path.of(home, ".config");
    }

    /**
     * Writes {@code data} to {@code path} (resolved against the root) all at once, creating the
     * folders on the way; a reader never sees half a file.
     */
    public void write(byte[] data, Path path) {
        CatalogBuilder.writeAtomic(data, root.resolve(path));
    }
}
