/*
 * Persists resume state in one directory, keyed by the machine name. Each key gets a
 * pretty-printed JSON record and the program lines as a .nc file, and kept card or stream copies
 * can sit beside them. begin writes the lines and then the record, and save rewrites only the
 * record as progress changes. load hands back both only when the lines on disk still match the
 * record's count and fingerprint. Every write goes to a .tmp sibling first and is then moved into
 * place atomically.
 */
package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.BurinJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class JobResumeStore {
    public final Path directory;

    public JobResumeStore(Path directory) {
        this.directory = directory;
    }

    public record Loaded(JobResumeRecord record, StreamProgram program) {}

    Path recordPath(String key) {
        return directory.resolve(key + ".json");
    }

    Path linesPath(String key) {
        return directory.resolve(key + ".nc");
    }

    /**
     * The lines are written first, so a crash between the two writes leaves lines without a
     * record, which load treats as nothing to resume.
     */
    public void begin(JobResumeRecord record, List<String> lines) throws IOException {
        Files.createDirectories(directory);
        StringBuilder text = new StringBuilder();

        for (String l : lines) {
            text.append(l).append('\n');
        }

        write(linesPath(record.machine), text.toString().getBytes(StandardCharsets.UTF_8));
        save(record);
    }

    public void save(JobResumeRecord record) throws IOException {
        Files.createDirectories(directory);
        write(recordPath(record.machine), BurinJson.prettyWriter().writeValueAsBytes(record.toJson()));
    }

    private static void write(Path path, byte[] data) throws IOException {
        // Readers see either the old file or the new one, never a partial one. If the file system
        // cannot move atomically, the move throws and the .tmp file is left behind.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.write(tmp, data);
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Returns null when either file is missing, the JSON fails to parse or validate, an I/O error
     * occurs, or the lines no longer match the record.
     */
    public Loaded load(String key) {
        try {
            if (!Files.isRegularFile(recordPath(key)) || !Files.isRegularFile(linesPath(key))) return null;
            JobResumeRecord record = JobResumeRecord.fromJson(BurinJson.mapper().readTree(Files.readAllBytes(recordPath(key))));
            if (record == null) return null;
            String text = new String(Files.readAllBytes(linesPath(key)), StandardCharsets.UTF_8);
            // Splitting with limit -1 keeps the empty piece after the final newline, which is then
            // removed. For example, "G0\nG1\n" gives ["G0","G1",""] and then ["G0","G1"], exactly
            // the lines begin wrote, and an empty file gives an empty list.
            List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
            if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
            StreamProgram program = record.program(lines);
            return record.matches(program) ? new Loaded(record, program) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static enum CopyKind { card, stream; }

    public Path copyPath(String key, CopyKind kind) {
        return directory.resolve(key + "-" + kind.name() + ".nc");
    }

    public void keepCopy(byte[] data, String key, CopyKind kind) throws IOException {
        Files.createDirectories(directory);
        write(copyPath(key, kind), data);
    }

    /**
     * Deletes only the record and lines files, leaving kept copies in place; deletion errors are
     * ignored.
     */
    public void clear(String key) {
        try {
            Files.deleteIfExists(recordPath(key));
            Files.deleteIfExists(linesPath(key));
        } catch (IOException e) {
            // swallow
        }
    }
}
