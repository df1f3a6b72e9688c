package com.evmevik.burin.core.extensions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Thread-safe registry of {@link ToolImporter}s. Later registrations shadow earlier ones for the
 * same extension. */
public final class ToolImporterRegistry {
    public static final ToolImporterRegistry shared = new ToolImporterRegistry();

    private final Object lock = new Object();
    private final List<String> order = new ArrayList<>();
    private final Map<String, ToolImporter> importers = new HashMap<>();

    public void register(ToolImporter importer) {
        synchronized (lock) {
            // The id is appended once; re-registering keeps its original slot.
            if (!importers.containsKey(importer.id())) order.add(importer.id());
            importers.put(importer.id(), importer);
        }
    }

    public void unregister(String id) {
        synchronized (lock) {
            importers.remove(id);
            order.removeIf(k -> k.equals(id));
        }
    }

    /** All importers, registration order. */
    public List<ToolImporter> all() {
        synchronized (lock) {
            var out = new ArrayList<ToolImporter>(order.size());
            for (String k : order) { var i = importers.get(k); if (i != null) out.add(i); }
            return out;
        }
    }

    /** Lowercased, deduplicated extensions across all importers — for a file-open panel. */
    public List<String> fileExtensions() {
        var seen = new LinkedHashSet<String>();
        for (var i : all()) for (var e : i.fileExtensions()) seen.add(e.toLowerCase(Locale.ROOT));
        return new ArrayList<>(seen);
    }

    /** The importer for a file, matched by extension; later registrations win ties. */
    public ToolImporter importer(Path url) {
        // Only the file's extension is lowercased; importers must list lowercase extensions to
        // match.
        String e = ImporterRegistry.pathExtension(url).toLowerCase(Locale.ROOT);
        var all = all();
        // Searched from newest to oldest, so the last registration claiming an extension wins.
        for (int k = all.size() - 1; k >= 0; k--) if (all.get(k).fileExtensions().contains(e)) return all.get(k);
        return null;
    }
}
