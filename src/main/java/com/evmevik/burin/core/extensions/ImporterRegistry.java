package com.evmevik.burin.core.extensions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** All importers the host can use: built-in formats plus anything later registered at runtime.
  *  Thread-safe. A format can be registered, replaced by id, or unregistered. */
public final class ImporterRegistry {
    public static final ImporterRegistry shared = new ImporterRegistry();
    private final Object lock = new Object();

    // Importers keyed by id, with the registration order kept alongside.
    private final List<String> order = new ArrayList<>();
    private final Map<String, VectorImporter> importers = new HashMap<>(); // id -> importer

    public ImporterRegistry(boolean builtins) {
        if (builtins) {
            register(new SVGVectorImporter());
            register(new DXFVectorImporter());
            register(new EPSVectorImporter());
            register(new BurinProjectImporter());
        }
    }
    public ImporterRegistry() { this(true); }

    public void register(VectorImporter importer) {
        synchronized (lock) {
            // Re-registering an id replaces the importer but keeps its first position in the
            // order.
            if (!importers.containsKey(importer.id())) order.add(importer.id());
            importers.put(importer.id(), importer);
        }
    }

    public void unregister(String id) {
        synchronized (lock) {
            importers.remove(id);
            // removeIf clears the id wherever it appears; order holds each id at most once.
            order.removeIf(k -> k.equals(id));
        }
    }

    /** Importers in registration order. */
    public List<VectorImporter> all() {
        synchronized (lock) {
            List<VectorImporter> out = new ArrayList<>(order.size());
            // The null check skips ids with no importer in the map.
            for (String k : order) { VectorImporter i = importers.get(k); if (i != null) out.add(i); }
            return out;
        }
    }

    /** Every extension any registered importer claims, lowercased, without duplicates. */
    public List<String> fileExtensions() {
        // Collected outside the lock through the all() snapshot, so importers' fileExtensions()
        // run unlocked.
        Set<String> seen = new LinkedHashSet<>();
        for (VectorImporter i : all())
            for (String e : i.fileExtensions()) seen.add(e.toLowerCase(Locale.ROOT));
        return new ArrayList<>(seen);
    }

    /** The importer for a file extension: the last registered importer to claim it, so an importer
     *  registered after a built-in takes the extension over. */
    public VectorImporter importer(String forExtension) {
        // Only the query is lowercased; an importer declaring "DXF" in capitals would not match
        // here.
        String ext = forExtension.toLowerCase(Locale.ROOT);
        List<VectorImporter> all = all();
        // Scans from newest to oldest so later registrations win the extension.
        for (int k = all.size() - 1; k >= 0; k--)
            if (all.get(k).fileExtensions().contains(ext)) return all.get(k);
        return null;
    }

    /** Importer for a file path, routed by extension. */
    public VectorImporter importer(Path url) { return importer(pathExtension(url)); }

    /** The extension of the final path component, dot excluded, case kept; empty when there is none. */
    public static String pathExtension(Path url) {
        Path f = url.getFileName();
        // A root path has no file name component.
        if (f == null) return "";
        String name = f.toString();
        int dot = name.lastIndexOf('.');
        // A leading dot is part of the name, not an extension (".gitignore" has none).
        return (dot > 0 && dot < name.length() - 1) ? name.substring(dot + 1) : "";
    }
}
