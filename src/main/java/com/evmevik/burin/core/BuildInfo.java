package com.evmevik.burin.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Build provenance for the About box and support lines. {@link #current} reads the bundled
 *  {@code build-info.properties}; when the resource is missing the defaults of {@link #unknown} apply.
 */
public final class BuildInfo {

    /** App name as shown to users. */
    public static final String appName = "Makivo";

    /** Platform token for the support line. */
    public static final String platformToken = "java";

    /** Environment variable holding a display string that replaces the stamped version in an unpackaged
     *  build (see {@link #overrideAllowed()}). */
    public static final String overrideEnv = "BURIN_VERSION_OVERRIDE";

    /** Used when no {@code build-info.properties} was stamped. */
    public static final BuildInfo unknown =
            new BuildInfo("0.1.0", 0, "0000000", false, false, "", "");

    /** {@link #display()} of {@link #unknown}. */
    static final String unknownDisplay = "0.1.0 (build 0 dev, 0000000)";

    /** The user-facing version, e.g. {@code 0.1.0}. */
    public final String version;

    /** Build number. */
    public final int build;

    /** Short commit sha. */
    public final String sha;

    /** {@code true} when stamped from a tree with local modifications ({@code -dirty} in the display). */
    public final boolean dirty;

    /** {@code true} for a CI build; otherwise the display carries a {@code dev} marker. */
    public final boolean ci;

    /** Run id of the build, empty when none was stamped. */
    public final String runID;

    /** Build date, empty when none was stamped. */
    public final String date;

    /** The override display string when one was applied; only set through {@link #withOverride}. */
    private final String override;

    public BuildInfo(String version, int build, String sha, boolean dirty, boolean ci,
                     String runID, String date) {
        this(version, build, sha, dirty, ci, runID, date, null);
    }

    private BuildInfo(String version, int build, String sha, boolean dirty, boolean ci,
                      String runID, String date, String override) {
        this.version = Objects.requireNonNull(version);
        this.build = build;
        this.sha = Objects.requireNonNull(sha);
        this.dirty = dirty;
        this.ci = ci;
        // Normalized so a missing stamp reads as "" not null.
        this.runID = runID == null ? "" : runID;
        this.date = date == null ? "" : date;
        this.override = override;
    }

    /** Loaded lazily once and cached; applies {@link #overrideEnv} when allowed. */
    public static BuildInfo current() {
        // Reads the volatile field once so a concurrent reset cannot make this call return null.
        // Two threads may both load, and the last write wins.
        BuildInfo b = current;
        if (b == null) {
            // Override only in an unpackaged build (see overrideAllowed).
            b = load().withOverride(overrideAllowed() ? System.getenv(overrideEnv) : null);
            current = b;
        }
        return b;
    }

    /** The override is ignored when the {@code burin.packaged} system property is {@code "true"}. */
    static boolean overrideAllowed() {
        // Any other value, or no property at all, permits the override.
        return !"true".equals(System.getProperty("burin.packaged"));
    }

    /** Clears the cache so the next {@link #current} call loads again. */
    static void reset() {
        current = null;
    }

    private static volatile BuildInfo current;

    /** Reads the bundled properties, falling back to defaults when the resource is absent. */
    static BuildInfo load() {
        Properties p = new Properties();
        try (InputStream in = BuildInfo.class.getResourceAsStream(
                "/com/evmevik/burin/core/build-info.properties")) {
            // A missing resource leaves the properties empty, so every field takes its default.
            if (in != null) p.load(in);
        } catch (IOException ignored) {
            // Unreadable resource → fall through to defaults.
        }
        return fromProperties(p);
    }

    /** Builds from a {@link Properties}; a missing key keeps its default and an unparsable build reads 0. */
    static BuildInfo fromProperties(Properties p) {
        int build;
        try {
            // Whitespace around the number is trimmed before parsing; any other malformed value
            // reads as 0.
            build = Integer.parseInt(p.getProperty("build", "0").trim());
        } catch (NumberFormatException e) {
            build = 0;
        }
        return new BuildInfo(
                p.getProperty("version", "0.1.0").trim(),
                build,
                p.getProperty("sha", "0000000").trim(),
                Boolean.parseBoolean(p.getProperty("dirty", "false").trim()),
                Boolean.parseBoolean(p.getProperty("ci", "false").trim()),
                p.getProperty("runID", "").trim(),
                p.getProperty("date", "").trim());
    }

    /** Parses a {@link #display()}-shaped string back to its components — the inverse of {@link #display()},
     *  {@code null} when it doesn't match. */
    private static final Pattern displayPattern = Pattern.compile(
            "(\\d+\\.\\d+\\.\\d+) \\(build (\\d+)( dev)?, ([0-9a-fA-F]{4,40})(-dirty)?\\)");

    public static BuildInfo parse(String display) {
        Matcher m = displayPattern.matcher(display);
        if (!m.matches()) return null;
        // The regex limits group 2 to digits, but a value beyond int range still throws
        // NumberFormatException.
        return new BuildInfo(m.group(1), Integer.parseInt(m.group(2)), m.group(4),
                m.group(5) != null, m.group(3) == null, "", "");
    }

    /**
     * Copy showing a supplied display string, or {@code this} when {@code display} is null/blank. The string
     * is trimmed; one that parses as a standard version line also fills the components, anything else leaves
     * them as in {@link #unknown}. Run id and date are cleared.
     */
    public BuildInfo withOverride(String display) {
        // A blank override counts as none, so an empty environment variable changes nothing.
        if (display == null || display.isBlank()) return this;
        String d = display.trim();
        BuildInfo parsed = parse(d);
        if (parsed != null)
            return new BuildInfo(parsed.version, parsed.build, parsed.sha,
                    parsed.dirty, parsed.ci, "", "", d);
        // A free-form override still shows verbatim through display(), but its components read as
        // unknown.
        return new BuildInfo(unknown.version, unknown.build, unknown.sha, false, false,
                "", "", d);
    }

    /** {@code true} when an override is in effect. */
    public boolean isOverridden() {
        return override != null;
    }

    /** The version line a user sees, e.g. {@code "0.1.0 (build 0 dev, 0000000)"}; an override shows its
     *  raw string. */
    public String display() {
        // An override wins even when it parsed, so display() returns the trimmed string exactly as
        // supplied.
        if (override != null) return override;
        return version + " (build " + build + (ci ? "" : " dev") + ", " + sha
                + (dirty ? "-dirty" : "") + ")";
    }

    /** {@link #display()} with the app name prefixed. */
    public String nameAndDisplay() {
        return appName + " " + display();
    }

    /** {@code "run N"}, or {@code null} when no run id was stamped. */
    public String runLabel() {
        return runID.isEmpty() ? null : "run " + runID;
    }

    /**
     * The one-line build header for a support file:
     * {@code "<App> <display> on <platform> <OS version>[, run <N>]"}.
     */
    public String supportLine(String platform, String osVersion) {
        String run = runLabel();
        return nameAndDisplay() + " on " + platform + " " + osVersion
                + (run != null ? ", " + run : "");
    }

    /** {@code Windows | macOS | Linux}; every other OS reads as {@code Linux}. */
    public static String platformName() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Checked before "mac" because Darwin names contain neither, while any name with "win" is
        // taken as Windows.
        if (os.contains("win")) return "Windows";
        if (os.contains("mac")) return "macOS";
        return "Linux";
    }

    /** The OS version from {@code os.version}. */
    public static String osVersion() {
        return System.getProperty("os.version", "?");
    }

    /** The {@code os.name} value, reported as {@code "macOS"} on a Mac. */
    public static String osName() {
        String os = System.getProperty("os.name", "?");
        return os.toLowerCase(Locale.ROOT).contains("mac") ? "macOS" : os;
    }

    @Override
    public String toString() {
        return nameAndDisplay();
    }
}
