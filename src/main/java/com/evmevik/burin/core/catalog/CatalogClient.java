package com.evmevik.burin.core.catalog;

import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Where a catalog is read from: the address the user gives turned into the URL of its
 * {@code index.json}, and the index as it was loaded.
 */
public final class CatalogClient {
    private CatalogClient() {}

    /**
     * A loaded catalog; {@code fromCache} is true when the index came from the last download
     * because the catalog couldn't be reached, and {@code warning} then says why (else null).
     */
    public record Loaded(CatalogIndex index, boolean fromCache, String warning) {}

    /**
     * The index URL for an address: an http(s) or file URL, or a path on disk (a leading "~/" is
     * the home folder). An address naming a .json file is used as it is; any other is taken as the
     * catalog's folder and gets {@code index.json} added.
     *
     * @throws CatalogError badAddress for an empty address or one that isn't a URL or path
     */
    public static URI indexURL(String address) {
        String text = address == null ? "" : address.strip();
        if (text.isEmpty()) {
            throw CatalogError.badAddress(text);
        }
        if (text.contains("://")) {
            URI url = URLText.url(text);
            String scheme = url == null || url.getScheme() == null ? "" : url.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https") && !scheme.equals("file")) {
                throw CatalogError.badAddress(text);
            }
            if (!scheme.equals("file") && url.getHost() == null) {
                throw CatalogError.badAddress(text);
            }
            return namesJson(url.getPath()) ? url : URLText.appendingPath(url, "index.json");
        }
        Path path;
        try {
            path = text.equals("~") || text.startsWith("~/")
                ? Path.of(System.getProperty("user.home"), text.substring(1).replaceFirst("^/", ""))
                : Path.of(text);
        } catch (RuntimeException e) {
            throw CatalogError.badAddress(text);
        }
        if (!namesJson(path.toString())) {
            path = path.resolve("index.json");
        }
        return path.toAbsolutePath().normalize().toUri();
    }

    /** True when the last path component ends in ".json" (in any case) after some name. */
    private static boolean namesJson(String path) {
        if (path == null) {
            return false;
        }
        String last = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = last.lastIndexOf('.');
        return dot > 0 && last.substring(dot + 1).toLowerCase(Locale.ROOT).equals("json");
    }
}
