package com.evmevik.burin.core.extensions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The set of registered {@link VectorImporter importers}. Resolves a file path to the importer for its extension
 * and lists every extension the registered importers handle via {@link #fileExtensions()}.
 *
 * <p>The singleton {@link #shared} starts with the built-ins {@link SVGVectorImporter},
 * {@link DXFVectorImporter} and {@link BurinProjectImporter} registered. An importer registered later takes
 * precedence on a shared extension. Access is guarded by a lock so it is safe from any thread.
 */
public final class ImporterRegistry {
    public static final ImporterRegistry shared = new ImporterRegistry();

    private final Object lock = new Object();
    private final List<String> order = new ArrayList<>();
    private final Map<String, VectorImporter> importers = new HashMap<>();

    /** Create a registry; {@code withBuiltins} seeds it with {@link SVGVectorImporter},
     *  {@link DXFVectorImporter} and {@link BurinProjectImporter}. */
    public ImporterRegistry(boolean withBuiltins) {
        // Built-ins go in first, so any importer registered later for the same extension wins in
        // lookup.
        if (withBuiltins) {
            register(new SVGVectorImporter());
            register(new DXFVectorImporter());
            register(new BurinProjectImporter());
        }
    }

    public ImporterRegistry() {
        this(true);
    }

    /** Register an importer under its id, appended to the resolution order; a repeated id replaces in place. */
    public void register(VectorImporter importer) {
        synchronized (lock) {
            if (!importers.containsKey(importer.id())) order.add(importer.id());
            importers.put(importer.id(), importer);
        }
    }

    /** Remove a registered importer. */
    public void unregister(String id) {
        synchronized (lock) {
            importers.remove(id);
            order.removeIf(k -> k.equals(id));
        }
    }

    /** All registered importers in registration order. */
    public List<VectorImporter> all() {
        synchronized (lock) {
            List<VectorImporter> out = new ArrayList<>(order.size());
            for (String k : order) {
                VectorImporter i = importers.get(k);
                if (i != null) out.add(i);
            }
            return out;
        }
    }

    /** Every file extension any registered importer handles (lowercased, deduplicated, in registration order). */
    public List<String> fileExtensions() {
        Set<String> seen = new LinkedHashSet<>();
        for (VectorImporter i : all()) {
            // Lowercasing before adding makes "SVG" and "svg" one entry; the first importer to
            // list it sets its place.
            for (String e : i.fileExtensions()) seen.add(e.toLowerCase(Locale.ROOT));
        }
        return new ArrayList<>(seen);
    }

    /** The importer for the given file extension (compared lowercased), searching in reverse registration order so
     *  a more recently registered importer wins on overlap. {@code null} when none handles it. */
    public VectorImporter importer(String forExtension) {
        // Only the query is lowercased; an importer listing an uppercase extension is never
        // matched here.
        String e = forExtension.toLowerCase(Locale.ROOT);
        List<VectorImporter> all = all();
        // Scans from the end so the latest registration wins on a shared extension.
        for (int k = all.size() - 1; k >= 0; k--) {
            if (all.get(k).fileExtensions().contains(e)) return all.get(k);
        }
        return null;
    }

    /** The importer for the given file path, by its extension. {@code null} when none handles it. */
    public VectorImporter importer(Path url) {
        return importer(pathExtension(url));
    }

    public static String pathExtension(Path url) {
        Path f = url.getFileName();
        // A path with no file name, such as a filesystem root, has no extension.
        if (f == null) return "";
        String name = f.toString();
        int dot = name.lastIndexOf('.');
        // A leading dot (".hidden") or trailing dot ("a.") gives no extension; "a.tar.svg" gives
        // "svg".
        return (dot > 0 && dot < name.length() - 1) ? name.substring(dot + 1) : "";
    }
}
