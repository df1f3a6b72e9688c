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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

/**
 * The on-device sync companions: the {@code .sync.json} state file and a bounded ladder of
 * timestamped backups — all living next to the library file (same folder, same name stem).
 */
public final class ToolSyncFiles {

    public final Path libraryURL;

    public ToolSyncFiles(Path libraryURL) {
        this.libraryURL = libraryURL.toAbsolutePath();
    }

    private Path folder() {
        return libraryURL.getParent();
    }

    private String stem() {
        String name = libraryURL.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // A leading dot is not treated as an extension, so ".tools" keeps its whole name as the
        // stem, and "lib.tools.json" gives "lib.tools".
        return (dot > 0) ? name.substring(0, dot) : name;
    }

    public Path stateURL() {
        return folder().resolve(stem() + ".sync.json");
    }

    /**
     * A missing state file gives a fresh state. An unreadable or newer-format file is different
     * from absent: it is moved aside (never destroyed) and a fresh state marked as such comes back.
     */
    public ToolSyncState loadState() {
        // A prefetched read wins over reading now.
        CompletableFuture<ToolSyncState> ahead = prefetched.remove(stateURL().normalize());
        if (ahead != null) {
            try {
                ToolSyncState s = ahead.join();
                // A null from the background read means it found nothing usable, and the file is
                // read again here, so the set-aside logic still runs.
                if (s != null) return s;
            } catch (RuntimeException ignored) {
                // Fall through to the synchronous read below.
            }
        }
        byte[] data;
        try {
            data = Files.readAllBytes(stateURL());
        } catch (IOException e) {
            // Any read failure, not only a missing file, is treated as absent and gives a fresh
            // state.
            return new ToolSyncState();
        }
        try {
            ToolSyncState s = ToolSyncState.decode(data);
            if (s.format <= 1) return s;   // a newer format falls through to the set-aside
        } catch (RuntimeException ignored) {
            // Damaged contents fall through to the set-aside below.
        }
        // The set-aside name carries a timestamp, so repeated failures don't overwrite earlier
        // copies.
        Path aside = folder().resolve(stem() + ".sync.unreadable-" + stamp(Instant.now()) + ".json");
        try {
            // This is a plain move, not a replacing one, so if the aside name already exists the
            // move fails and the file stays where it is.
            Files.move(stateURL(), aside);
        } catch (IOException ignored) {
            // Leave it in place.
        }
        // The flag tells callers the fresh state replaced an unreadable file, which is different
        // from starting with no file at all.
        return new ToolSyncState(true);
    }

    /** Pending async state reads, keyed by the normalized state file path. */
    private static final java.util.concurrent.ConcurrentHashMap<Path, CompletableFuture<ToolSyncState>>
        prefetched = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Reads the sync state in the background; a later loadState() consumes the result, or reads
     * synchronously if the background read gave nothing usable.
     */
    public void prefetchState(Executor executor) {
        // The key is normalized the same way loadState looks it up, so both calls must derive it
        // from stateURL() for the result to be found.
        final Path url = stateURL().normalize();
        // A later prefetch for the same path replaces an earlier pending one, and loadState
        // consumes only the newest.
        prefetched.put(url, CompletableFuture.supplyAsync(() -> {
            try {
                ToolSyncState s = ToolSyncState.decode(Files.readAllBytes(url));
                return (s.format <= 1) ? s : null;   // a newer format is left to loadState()
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }, executor));
    }

    public void saveState(ToolSyncState state) throws IOException {
        writeAtomically(stateURL(), state.encode());
    }

    /** A timestamped copy of the library file as it is now, or of the given tools if it is missing. */
    public Path backupCurrent(List<Tool> tools, Instant now) throws IOException {
        Path url = nextBackupURL(now);
        // Copying the file keeps its exact bytes; the tools are serialized only when no library
        // file exists.
        if (Files.exists(libraryURL)) {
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

    /** A timestamped image into the ladder. */
    public Path backupTools(List<Tool> tools, Instant now) throws IOException {
        Path url = nextBackupURL(now);
        writeAtomically(url, pretty(tools));
        pruneBackups();
        return url;
    }

    public Path backupTools(List<Tool> tools) throws IOException {
        return backupTools(tools, Instant.now());
    }

    private static final TypeReference<List<Tool>> toolList = new TypeReference<List<Tool>>() { };

    private static byte[] pretty(List<Tool> tools) throws IOException {
        return BurinJson.prettyWriter().forType(toolList).writeValueAsBytes(tools);
    }

    private Path nextBackupURL(Instant now) {
        Path url = folder().resolve(stem() + ".backup-" + stamp(now) + ".json");
        int n = 2;
        // Two backups in the same second become "...-20240101-120000.json" and then
        // "...-20240101-120000-2.json".
        while (Files.exists(url)) {   // a second backup within the same second
            url = folder().resolve(stem() + ".backup-" + stamp(now) + "-" + n + ".json");
            n++;
        }
        return url;
    }

    public static final int backupsKept = 10;

    /** All backup files, oldest first. */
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
        // This relies on every stamp having fixed width. Suffixes are compared as text, so "-10"
        // sorts before "-2" and within one second the order can be wrong once there are ten or
        // more.
        names.sort(null);   // yyyyMMdd-HHmmss[-N] sorts chronologically as text
        List<Path> out = new ArrayList<>();
        for (String n : names) out.add(folder().resolve(n));
        return out;
    }

    /**
     * True when a backup file is one of the ladder's timestamped images and nothing else. Other
     * files sharing the {@code <stem>.backup-} prefix are recognised by their name shape and never
     * pruned.
     */
    static boolean isTimestampOnly(String name, String stem) {
        String prefix = stem + ".backup-";
        if (!(name.startsWith(prefix) && name.endsWith(".json"))) return false;
        String rest = name.substring(prefix.length(), name.length() - ".json".length());
        // Only names like "20240101-120000" or "20240101-120000-3" qualify; any other
        // backup-prefixed file is kept.
        return rest.matches("\\d{8}-\\d{6}(-\\d+)?");
    }

    private void pruneBackups() {
        List<Path> all = backups().stream()
            .filter(backup -> isTimestampOnly(backup.getFileName().toString(), stem()))
            .toList();
        // With 13 prunable backups, the 3 oldest are deleted and 10 remain.
        if (all.size() <= backupsKept) return;
        for (Path p : all.subList(0, all.size() - backupsKept)) {
            // A failed delete is skipped, so pruning never makes a backup call fail.
            try { Files.deleteIfExists(p); } catch (IOException ignored) { }
        }
    }

    public static String stamp(Instant date) {
        // Stamps use the local time zone, so a clock or zone change can break the chronological
        // order of names.
        return DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT)
            .withZone(ZoneId.systemDefault())
            .format(date);
    }

    static void writeAtomically(Path url, byte[] data) throws IOException {
        Path dir = url.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        // The temporary file is hidden and given a unique name in the same folder, so the atomic
        // move stays on one filesystem.
        Path tmp = dir.resolve("." + url.getFileName() + "." + UUID.randomUUID() + ".tmp");
        try {
            Files.write(tmp, data);
            Files.move(tmp, url, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file is gone, so this only cleans up when
            // writing or moving fails.
            Files.deleteIfExists(tmp);
        }
    }

}
