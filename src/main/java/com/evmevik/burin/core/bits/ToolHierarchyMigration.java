package com.evmevik.burin.core.bits;

import com.fasterxml.jackson.core.type.TypeReference;
import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.toolsync.ToolSyncFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * One-time library hierarchy migration: runs once per library, and only
 * after a backup has been written; a failed backup aborts without touching
 * the live file. See {@link ToolHierarchy#migrate}.
 */
public final class ToolHierarchyMigration {

    private ToolHierarchyMigration() {}

    /** Key marking the migration done for one library path. */
    public static String defaultsKey(Path libraryURL) {
        // The key includes the full path, so each library file is migrated independently.
        return "library.hierarchyMigrated:" + libraryURL;
    }

    /**
     * {@code <name>.backup-<stamp>-hierarchy.json} beside the library, with
     * collision suffixing ({@code -2}, {@code -3}, …).
     */
    public static Path backupURL(Path libraryURL, Instant now) {
        Path abs = libraryURL.toAbsolutePath();
        String name = abs.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // Only the last extension is removed, and a leading-dot name keeps its whole name as the
        // stem.
        String stem = (dot > 0 ? name.substring(0, dot) : name)
            + ".backup-" + ToolSyncFiles.stamp(now) + "-hierarchy";
        Path url = abs.resolveSibling(stem + ".json");
        int n = 2;
        // The suffix counts upward from -2 until the name is free, so an earlier backup is never
        // overwritten.
        while (Files.exists(url)) {
            url = abs.resolveSibling(stem + "-" + n + ".json");
            n += 1;
        }
        return url;
    }

    /**
     * Run {@link ToolHierarchy#migrate} iff the per-path marker is unset;
     * unchanged libraries are marked done without a file touch, changed ones
     * are backed up (the original bytes when given, otherwise the encoded
     * tools) and only then marked done. Returns the migrated value-copies when
     * the caller should write the live file, null otherwise (marker set,
     * nothing changed, or backup failed — the marker is then left unset so the
     * next open retries).
     */
    public static List<Tool> runOnce(List<Tool> tools,
                                     Path libraryURL,
                                     byte[] original,
                                     Predicate<String> ran,
                                     Consumer<String> markRan,
                                     Instant now) {
        String key = defaultsKey(libraryURL);
        if (ran.test(key)) return null;

        ToolHierarchy.Result r = ToolHierarchy.migrate(tools);
        if (r.changed() == 0) {
            // Nothing to write — mark done so steady-state opens never scan again.
            markRan.accept(key);
            return null;
        }

        try {
            // The original bytes are preferred so the backup matches the file on disk byte for
            // byte, rather than a re-encoding of it.
            byte[] data = original != null
                ? original
                : BurinJson.prettyWriter()
                    .forType(new TypeReference<List<Tool>>() {})
                    .writeValueAsBytes(tools);
            // CREATE_NEW makes the write fail if the file exists; that failure follows the same
            // abort path as any other.
            Files.write(backupURL(libraryURL, now), data,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch (IOException | RuntimeException e) {
            // Backup failed: leave the flag unset and abort without touching
            // the live file — the next open retries.
            return null;
        }

        // The marker is set only after the backup exists, so a crash between the two steps leads
        // to a retry rather than a migration with no backup.
        markRan.accept(key);
        return r.tools();
    }
}
