package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.Project;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Local time-stamped snapshots of a project, one directory per project,
 * bounded by {@code maxVersions}.
 */
public final class VersionStore {
    public final Path root;

    public record Version(Path url, Instant date, long size, String label) {
        public Version(Path url, Instant date, long size) {
            this(url, date, size, null);
        }

        public Path id() { return url; }
    }

    public int maxVersions = 50;

    public VersionStore(Path root) { this.root = root; }

    /**
     * Upper-cased with the root locale so the name doesn't depend on the default locale.
     */
    public Path directory(UUID projectID) {
        // Upper-case UUID as the directory name.
        return root.resolve(projectID.toString().toUpperCase(Locale.ROOT));
    }

    /**
     * Persist {@code data} as a versioned copy, pruning to {@code maxVersions}.
     * Writes a dot-hidden temp file and then atomically moves it onto the
     * final name, so {@link #versions} never lists a partially written version.
     *
     * <p>Without a label, when the newest saved version already holds the same
     * state (compared via {@link Project#withoutChangeLog()}), nothing is
     * written and {@code null} is returned.
     *
     * @param date    the time the snapshot is named after
     * @param content optional label, stored in a sidecar file next to the version
     * @return the version's path on disk, or {@code null} when nothing was written
     */
    public Path record(Project project, byte[] data, Instant date, String content) {
        Path dir = directory(project.projectID);
        try {
            Files.createDirectories(dir);
            List<Version> existing = versions(project.projectID);
            // Dedup applies only to unlabeled snapshots; a labeled one is always written.
            if (content == null && !existing.isEmpty()) {
                try {
                    // Index 0 is the newest, since versions() sorts newest first.
                    Project last = load(existing.get(0));
                    if (last.withoutChangeLog().equals(project.withoutChangeLog())) return null;
                } catch (RuntimeException ignored) {
                    // Undecodable newest version: write a new one anyway.
                }
            }
            // Two snapshots with the same millisecond stamp share a name, and the later replaces
            // the earlier.
            Path url = dir.resolve(nameFormatter.format(date) + ".burin");
            // Hidden temp (dot prefix) so the lister never surfaces it; then an
            // atomic move so the final name appears only when fully written.
            Path temp = dir.resolve("." + url.getFileName() + ".tmp");
            Files.write(temp, data);
            Files.move(temp, url,
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // Persist the label next to the version (best effort: a failed
            // label write must not fail the snapshot itself).
            if (content != null) {
                // Label is written after the move, so a listed version may briefly show no label.
                try { Files.write(labelURL(url), content.getBytes(StandardCharsets.UTF_8)); }
                catch (IOException ignored) {}
            }
            // Pruning runs after the new file exists, so it counts toward maxVersions.
            prune(project.projectID);
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** {@link #record(Project, byte[], Instant, String)} with no label. */
    public Path record(Project project, byte[] data, Instant date) {
        return record(project, data, date, null);
    }

    /** {@link #record(Project, byte[], Instant)} reading the clock. */
    public Path record(Project project, byte[] data) {
        return record(project, data, Instant.now());
    }

    /**
     * The sidecar label path for a version file: same basename, {@code .label}
     * extension.
     */
    public static Path labelURL(Path version) {
        String name = version.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // Strips only the last extension; a name without a dot, or starting with one, is kept
        // whole.
        String stem = dot > 0 ? name.substring(0, dot) : name;
        return version.resolveSibling(stem + ".label");
    }

    /** Newest-first; skips hidden dot-files and unparseable names. */
    public List<Version> versions(UUID projectID) {
        Path dir = directory(projectID);
        List<Version> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> listing = Files.list(dir)) {
            for (Path url : (Iterable<Path>) listing::iterator) {
                String name = url.getFileName().toString();
                // The atomic-write temp is dot-prefixed and never listed.
                if (name.startsWith(".") || !name.endsWith(".burin")) continue;
                // Names that don't parse as the stamp format are skipped, so stray .burin files
                // are ignored.
                Instant date = parseName(name.substring(0, name.length() - ".burin".length()));
                if (date == null) continue; // not ours
                long size;
                // A size read failure reports 0 rather than dropping the version.
                try { size = Files.size(url); } catch (IOException e) { size = 0; }
                // A missing or unreadable sidecar just means no label.
                String label = null;
                try {
                    if (Files.exists(labelURL(url))) {
                        label = new String(Files.readAllBytes(labelURL(url)), StandardCharsets.UTF_8);
                    }
                } catch (IOException ignored) {
                    // unreadable label → leave null
                }
                // An empty label file is treated as no label.
                out.add(new Version(url, date, size, (label == null || label.isEmpty()) ? null : label));
            }
        } catch (IOException e) {
            return out; // unreadable directory reads as "no versions"
        }
        // Sorted by parsed date, not listing order, which the file system doesn't fix.
        out.sort(Comparator.comparing(Version::date).reversed());
        return out;
    }

    /** Undecodable version throws rather than silently becoming a fresh project. */
    public Project load(Version version) {
        try {
            // IO failures become unchecked; decode failures propagate from Project.decode.
            return Project.decode(Files.readAllBytes(version.url()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Drops oldest versions beyond {@code maxVersions}. */
    public void prune(UUID projectID) {
        List<Version> all = versions(projectID);
        // Everything from index maxVersions on is deleted, oldest last in the list; a maxVersions
        // of 0 deletes all.
        for (int i = maxVersions; i < all.size(); i++) {
            try {
                Files.deleteIfExists(all.get(i).url());
                // Drop the label sidecar with it (best effort).
                Files.deleteIfExists(labelURL(all.get(i).url()));
            } catch (IOException ignored) {}
        }
    }

    /** Delete every version for a project. */
    public void deleteAll(UUID projectID) {
        Path dir = directory(projectID);
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order deletes children before their directories, so each directory is empty
            // when removed.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        } catch (IOException ignored) {}
    }

    /** Human-friendly version date for the history UI. */
    public static String displayDate(Instant date) {
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault())
            .format(date);
    }

    // MARK: - Filename <-> date (lexicographic == chronological)

    // File names are stamped in UTC so they don't shift with the local time zone.
    private static final DateTimeFormatter nameFormatter =
        DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS", Locale.ROOT)
            .withZone(ZoneOffset.UTC);

    private static Instant parseName(String name) {
        try {
            // The stamp is read as UTC wall time, the inverse of nameFormatter, so names
            // round-trip to the same Instant.
            LocalDateTime dt = LocalDateTime.parse(name, nameFormatter);
            return dt.toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
