package com.evmevik.burin.core.toolsync;

import com.fasterxml.jackson.core.type.TypeReference;
import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.Tool;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The local-file side of tool sync: the sync state ({@code <library>.sync.json}) next to the tool
 * library, and the safety backups of the library.
 */
public final class ToolSyncFiles {
    /** The tool library file. */
    public final Path libraryURL;

    /** How many safety backups to keep; older ones are pruned when a new one is written. */
    public static final int backupsKept = 10;

    public ToolSyncFiles(Path libraryURL) {
        this.libraryURL = libraryURL.toAbsolutePath();
    }

    private Path folder() {
        return libraryURL.getParent();
    }

    private String stem() {
        String name = libraryURL.getFileName().toString();
        // dot > 0 keeps a leading-dot name such as ".tools" whole instead of leaving an empty
        // stem.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** {@code <library>.sync.json} */
    public Path stateURL() {
        return folder().resolve(stem() + ".sync.json");
    }

    /**
     * Read the sync state, or return a fresh "never synced" record if there is none. An unreadable
     * or newer-format file is moved aside first (so the next save doesn't overwrite it), and a
     * fresh state flagged accordingly is returned.
     */
    public ToolSyncState loadState() {
        byte[] data;
        try {
            data = Files.readAllBytes(stateURL());
        } catch (IOException e) {
            // A missing or unreadable file is treated as never synced, not as an error.
            return new ToolSyncState();
        }
        try {
            ToolSyncState s = ToolSyncState.decode(data);
            // Format 1 or lower is understood; a higher format is moved aside like a corrupt file.
            if (s.format <= 1) return s;
        } catch (RuntimeException e) {
            // fall through to quarantine
        }
        Path aside = folder().resolve(stem() + ".sync.unreadable-" + stamp(Instant.now()) + ".json");
        try {
            // The file is moved aside so the next save can't overwrite a state that could still be
            // recovered.
            Files.move(stateURL(), aside);
        } catch (IOException e) {
            // Best effort.
        }
        // The true flag marks the state as replacing one that was moved aside.
        return new ToolSyncState(true);
    }

    public void saveState(ToolSyncState state) throws IOException {
        writeAtomically(stateURL(), state.encode());
    }

    /**
     * Copy the current tool library to a timestamped backup ({@code <library>.backup-<time>.json})
     * - a straight file copy. If the library file is missing, {@code tools} is written instead.
     */
    public Path backupCurrent(List<Tool> tools, Instant now) throws IOException {
        Path url = nextBackupURL(now);
        if (Files.exists(libraryURL)) {
            // Copies the bytes exactly, even ones this version could not parse; this fails if the
            // target already exists.
            Files.copy(libraryURL, url);
        } else {
            writeAtomically(url, pretty(tools));
        }
        pruneBackups();
        return url;
    }

    public Path backupCurrent(List<Tool> tools) throws IOException {
        return backupCurrent(tools, Instant.now());
    }

    /** Write {@code tools} to a timestamped backup next to the library and return its URL. */
    public Path backupTools(List<Tool> tools, Instant now) throws IOException {
        Path url = nextBackupURL(now);
        writeAtomically(url, pretty(tools));
        pruneBackups();
        return url;
    }

    public Path backupTools(List<Tool> tools) throws IOException {
        return backupTools(tools, Instant.now());
    }

    private static final TypeReference<List<Tool>> toolList = new TypeReference<>() {};

    private static byte[] pretty(List<Tool> tools) throws IOException {
        return BurinJson.prettyWriter().forType(toolList).writeValueAsBytes(tools);
    }

    private Path nextBackupURL(Instant now) {
        Path url = folder().resolve(stem() + ".backup-" + stamp(now) + ".json");
        // Extra backups in the same second get -2, -3 and so on.
        int n = 2;
        // Avoid overwriting the previous backup created in the same second.
        while (Files.exists(url)) {
            url = folder().resolve(stem() + ".backup-" + stamp(now) + "-" + n + ".json");
            n++;
        }
        return url;
    }

    /**
     * The existing safety backups (see {@link #backupCurrent(List)}), oldest first.
     * <p>
     * The {@code yyyyMMdd-HHmmss} stamp sorts chronologically.
     */
    public List<Path> backups() {
        String prefix = stem() + ".backup-";
        List<String> names = new ArrayList<>();
        try (Stream<Path> s = Files.list(folder())) {
            s.forEach(p -> {
                String fileName = p.getFileName().toString();
                if (fileName.startsWith(prefix) && fileName.endsWith(".json")) names.add(fileName);
            });
        } catch (IOException e) {
            return List.of();
        }

        // Sorted by name: the fixed-width stamp gives time order, though a "-2" name sorts before
        // its plain twin.
        names.sort(null);
        List<Path> out = new ArrayList<>();
        for (String n : names) out.add(folder().resolve(n));
        return out;
    }

    private void pruneBackups() {
        List<Path> all = backups();
        if (all.size() <= backupsKept) return;
        // Deletes the oldest, so only the last backupsKept remain; a failed delete is skipped.
        for (Path p : all.subList(0, all.size() - backupsKept)) {
            try {
                Files.deleteIfExists(p);
            } catch (IOException ignored) {
            }
        }
    }

    public static String stamp(Instant date) {
        // Local time zone: stamps follow the device clock, so a zone change can break the order.
        return DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT)
            .withZone(ZoneId.systemDefault())
            .format(date);
    }

    /** Write {@code data} to {@code url} atomically (temp file in the same folder + move). */
    static void writeAtomically(Path url, byte[] data) throws IOException {
        Path dir = url.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        // The temp file is hidden and in the same folder, so the atomic move stays on one file
        // system.
        Path tmp = dir.resolve("." + url.getFileName() + "." + UUID.randomUUID() + ".tmp");
        try {
            Files.write(tmp, data);
            Files.move(tmp, url, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp file is gone; this removes it only after a failure.
            Files.deleteIfExists(tmp);
        }
    }
}
