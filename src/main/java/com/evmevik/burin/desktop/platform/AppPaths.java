package com.evmevik.burin.desktop.platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Where Burin keeps its data files — {@code lasers.json}, {@code routers.json},
 * {@code tools.json}, {@code settings.json} — and the {@code Versions} and
 * {@code Library} folders.
 *
 * <p>The root is {@code %APPDATA%\Burin} on Windows,
 * {@code ~/Library/Application Support/Burin} on macOS, and
 * {@code $XDG_CONFIG_HOME/burin} (else {@code ~/.config/burin}) elsewhere.
 * {@code burin.dataDir} redirects everything under "Burin" beneath that
 * directory.
 */
public final class AppPaths {

    public final Path root;

    public AppPaths(Path root) {
        this.root = root;
    }

    public static AppPaths user() {
        // The override short-circuits the OS lookup, so with burin.dataDir set to /x the root is
        // /x/Burin on every platform.
        var paths = new AppPaths(defaultRoot(System.getProperty("os.name", ""), System.getenv(),
            System.getProperty("user.home"), System.getProperty("burin.dataDir")));
        // Runs after the root is chosen, so the old settings land in the override directory when
        // one is set.
        paths.carryOverJavaFolder(System.getProperty("os.name", ""), System.getProperty("user.home"));
        return paths;
    }

    /**
     * On macOS, copies {@code ~/Library/Application Support/BurinJava/settings.json}
     * into this root. The old file is copied, never moved, and only when there's
     * no settings file here yet.
     */
    void carryOverJavaFolder(String osName, String home) {
        // Only macOS had the old BurinJava folder; without a home directory there is nowhere to
        // look.
        if (!osName.toLowerCase(java.util.Locale.ROOT).contains("mac") || home == null) {
            return;
        }

        var ancestor = Path.of(home, "Library", "Application Support", "BurinJava", "settings.json");
        var settings = root.resolve("settings.json");

        // An existing settings file here always wins, so a later launch never overwrites edits
        // made since the copy.
        if (Files.isRegularFile(ancestor) && !Files.exists(settings)) {
            try {
                Files.createDirectories(root);
                Files.copy(ancestor, settings);
            } catch (IOException settingsMayBeLost) {
                // The app starts with default settings instead.
            }
        }
    }

    static Path defaultRoot(String osName, Map<String, String> env, String home, String dataDirOverride) {
        // An empty override counts as unset, the same as null.
        if (dataDirOverride != null && !dataDirOverride.isEmpty()) {
            return Path.of(dataDirOverride, "Burin");
        }

        var os = osName.toLowerCase(java.util.Locale.ROOT);

        if (os.contains("win")) {
            var appData = env.get("APPDATA");
            // An unset or empty APPDATA falls back to the usual roaming path under home.
            return appData != null && !appData.isEmpty() ? Path.of(appData, "Burin") : Path.of(home, "AppData", "Roaming", "Burin");
        }

        if (os.contains("mac")) {
            return Path.of(home, "Library", "Application Support", "Burin");
        }

        var xdg = env.get("XDG_CONFIG_HOME");
        // An empty XDG_CONFIG_HOME is treated as unset, per the XDG rule. Note the lowercase
        // "burin" here only.
        return xdg != null && !xdg.isEmpty() ? Path.of(xdg, "burin") : Path.of(home, ".config", "burin");
    }

    /** Creates the data folder the first time anything asks for a file in it. */
    public Path file(String name) {
        try {
            // Runs on every call; createDirectories is a no-op when the folder already exists.
            Files.createDirectories(root);
        } catch (IOException missingFolderSurfacesOnWrite) {
            // The caller's write reports it with a better message.
        }

        return root.resolve(name);
    }

    public Path settingsFile() {
        return file("settings.json");
    }

    public Path toolsFile() {
        return file("tools.json");
    }

    public Path lasersFile() {
        return file("lasers.json");
    }

    public Path routersFile() {
        return file("routers.json");
    }

    /**
     * Only the path is returned; the Versions folder itself is not created here, only its parent.
     */
    public Path versionsDirectory() {
        return file("Versions");
    }

    public Path libraryDirectory() {
        return file("Library");
    }
}
