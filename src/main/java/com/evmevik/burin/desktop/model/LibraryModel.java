package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.catalog.CatalogCache;
import com.evmevik.burin.core.catalog.CatalogCategory;
import com.evmevik.burin.core.catalog.CatalogClient;
import com.evmevik.burin.core.catalog.CatalogEntry;
import com.evmevik.burin.core.catalog.CatalogError;
import com.evmevik.burin.core.catalog.CatalogFetch;
import com.evmevik.burin.core.catalog.CatalogIndex;
import com.evmevik.burin.core.catalog.CatalogSearch;
import com.evmevik.burin.core.catalog.CatalogTransport;
import com.evmevik.burin.core.catalog.CloudCategory;
import com.evmevik.burin.core.catalog.CloudDesign;
import com.evmevik.burin.core.catalog.CloudError;
import com.evmevik.burin.core.catalog.CloudLicense;
import com.evmevik.burin.core.catalog.CloudPage;
import com.evmevik.burin.core.catalog.CloudSession;
import com.evmevik.burin.core.catalog.CloudSignUp;
import com.evmevik.burin.core.catalog.CloudSubmission;
import com.evmevik.burin.core.catalog.CloudTransport;
import com.evmevik.burin.core.catalog.CloudTransports;
import com.evmevik.burin.core.catalog.CloudUser;
import com.evmevik.burin.core.catalog.CloudVerificationNeeded;
import com.evmevik.burin.core.catalog.DesignLibrary;
import com.evmevik.burin.core.catalog.LibraryDesign;
import com.evmevik.burin.core.catalog.LibraryFavorite;
import com.evmevik.burin.core.catalog.VectorThumbnail;
import com.evmevik.burin.core.extensions.ImporterRegistry;
import com.evmevik.burin.desktop.library.LibrarySettings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * The design library behind the Library tab: the catalog (a folder or web catalog read through its
 * {@code index.json}, or a Makivo Library server), My Library ({@link DesignLibrary}) and the
 * favourites, with the search, thumbnails, sharing and the Library account the tab offers.
 *
 * <p>The fields the panel sets ({@link #source}, {@link #query}, {@link #category}, …) are read on
 * the UI thread; network and disk work runs on a private pool and its results are handed back
 * through the UI executor, after which the listeners hear {@link #changed()}.
 */
public final class LibraryModel {

    /** Which list the tab shows. */
    public enum Source {
        catalog("Catalog"), mine("My Library"), favorites("Favorites");

        public final String rawValue;

        Source(String rawValue) { this.rawValue = rawValue; }
    }

    /** The largest catalog file Makivo downloads. */
    static final int downloadLimit = 50 << 20;

    // ----- What the panel sets -----

    public Source source = Source.catalog;
    public String query = "";
    /** The category filter, or null for every category. */
    public String category;
    /** Only designs whose license allows selling what you make. */
    public boolean commercialOnly = false;
    public String selectedEntryID;
    public UUID selectedItemID;
    /** The running operation's text ("Adding Star…"), or null when idle. */
    public volatile String busy;
    /** A catalog entry to place once the catalog has loaded (BURIN_PLACE). */
    public String placeOnLoad;

    // ----- What the app wires -----

    /** The app's own account session for a Library address on the same site, or null. */
    public Function<URI, CloudSession> sharedSession;
    /** Told the server's address after its account was deleted. */
    public Consumer<URI> onAccountDeleted;
    /** Opens Settings › Library. */
    public Runnable openSettings = () -> {};

    // ----- The parts it joins -----

    public final LibrarySettings settings;
    public final DesignLibrary store;
    private final ImporterRegistry importers;
    private final Path cacheRoot;
    private final Executor ui;
    private final Executor work;

    /** Reads catalog URLs; replaced in tests. */
    CatalogFetch fetch = CatalogTransport.urlSession;
    /** Talks to a Library server; replaced in tests. */
    CloudTransport transport = CloudTransports.urlSession;

    // ----- The catalog -----

    private volatile CatalogClient.Loaded loaded;
    private volatile URI loadedIndexURL;
    private volatile String loadedAddress;
    private volatile boolean loading = false;
    private volatile String loadError;
    private volatile CompletableFuture<Void> load;
    /** Drops a load that finishes after a newer one began. */
    private int loadToken = 0;

    // ----- The Library server -----

    private volatile CloudSession server;
    private volatile List<CloudLicense> serverLicenses = List.of();
    private volatile List<CloudDesign> results = List.of();
    private volatile String nextCursor;
    private volatile boolean searching = false;
    private int searchToken = 0;
    private volatile List<CloudDesign> remoteFavorites = List.of();
    private volatile String favoritesCollection;
    private volatile CloudVerificationNeeded verification;
    /** Server designs seen so far, by id, so favourites and look-ups find them again. */
    private final Map<String, CloudDesign> known = new ConcurrentHashMap<>();

    // ----- Thumbnails -----

    private final Map<String, byte[]> thumbnails = new ConcurrentHashMap<>();
    private final Set<String> requested = ConcurrentHashMap.newKeySet();

    private final List<Runnable> listeners = new ArrayList<>();

    /**
     * @param libraryDir My Library's folder; null reads BURIN_LIBRARY_DIR, else the default
     * @param catalogCache the folder for downloaded catalog files; null reads BURIN_CATALOG_CACHE,
     *                     else the default
     */
    public LibraryModel(LibrarySettings settings, ImporterRegistry importers, Path libraryDir,
                        Path catalogCache, Executor ui) {
        this.settings = settings;
        this.importers = importers;
        this.store = new DesignLibrary(libraryDir != null ? libraryDir
                : envPath("BURIN_LIBRARY_DIR", DesignLibrary.defaultRoot()));
        this.cacheRoot = catalogCache != null ? catalogCache
                : envPath("BURIN_CATALOG_CACHE",
                CatalogCache.applicationSupport().resolve("Burin").resolve("CatalogCache"));
        this.ui = ui;
        // The threads are daemons so that an unfinished download doesn't keep the app from
        // exiting.
        this.work = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "burin-library");
            t.setDaemon(true);
            return t;
        });
    }

    private static Path envPath(String name, Path fallback) {
        String v = System.getenv(name);
        // An empty variable counts as unset.
        return v != null && !v.isEmpty() ? Path.of(v) : fallback;
    }

    // ----- Listeners -----

    public void addListener(Runnable r) { synchronized (listeners) { listeners.add(r); } }
    public void removeListener(Runnable r) { synchronized (listeners) { listeners.remove(r); } }

    /** Tells every listener that something changed; call on the UI thread. */
    public void changed() {
        List<Runnable> copy;
        // The listeners are copied, so one may add or remove listeners while it is being told.
        synchronized (listeners) { copy = List.copyOf(listeners); }
        for (Runnable r : copy) r.run();
    }

    /** Runs {@code call} off the UI thread and completes on the UI executor. */
    private <T> CompletableFuture<T> async(Supplier<T> call) {
        CompletableFuture<T> out = new CompletableFuture<>();
        // The whenComplete callback runs on a worker thread. It hops to the UI executor before
        // completing out, so stages chained right away run on the UI thread. The exception arrives
        // wrapped in a CompletionException, which cause strips.
        CompletableFuture.supplyAsync(call, work).whenComplete((v, e) -> ui.execute(() -> {
            if (e != null) out.completeExceptionally(cause(e));
            else out.complete(v);
        }));
        return out;
    }

    // ----- Loading the catalog -----

    public CatalogClient.Loaded loaded() { return loaded; }
    public CatalogIndex index() { CatalogClient.Loaded l = loaded; return l == null ? null : l.index(); }
    public boolean loading() { return loading; }
    public String loadError() { return loadError; }

    /** Loads the catalog unless the current address is already loaded or loading. */
    public CompletableFuture<Void> loadIfNeeded() {
        CompletableFuture<Void> running = load;
        // A finished load also counts, failed or not, so only reload retries an address that is
        // already loaded.
        if (Objects.equals(settings.catalogAddress(), loadedAddress) && running != null) return running;
        return reload(false);
    }

    /**
     * Loads the catalog at the settings' address: a Library server when one answers there, else
     * the index. A failed download falls back to the last downloaded copy.
     *
     * @param force skip the last download and ask the catalog again
     */
    public CompletableFuture<Void> reload(boolean force) {
        String address = settings.catalogAddress();
        int token = ++loadToken;
        // The address is recorded before the load ends, so loadIfNeeded returns this same future
        // while it runs.
        loadedAddress = address;
        loading = true;
        loadError = null;
        changed();
        // The token is taken on the UI thread and checked in handle, which runs on the UI
        // executor, so only the newest reload writes the state. An older load finishing later
        // changes nothing and completes its own future with null.
        CompletableFuture<Void> f = async(() -> loadNow(force)).handle((r, e) -> {
            // A newer reload owns the state now.
            if (token != loadToken) return null;
            loading = false;
            if (e != null) {
                loaded = null;
                loadError = message(cause(e));
            } else {
                loaded = r.loaded;
                loadedIndexURL = r.indexURL;
                // Sessions are compared by identity. sessionFor hands back the current session for
                // the same base, so results and favourites survive a reload of the same server and
                // are dropped when it changes.
                if (server != r.server) {
                    results = List.of();
                    nextCursor = null;
                    remoteFavorites = List.of();
                    favoritesCollection = null;
                }
                server = r.server;
                serverLicenses = r.licenses;
            }
            changed();
            return null;
        });
        load = f;
        return f;
    }

    private record LoadResult(CatalogClient.Loaded loaded, URI indexURL, CloudSession server,
                              List<CloudLicense> licenses) {}

    private LoadResult loadNow(boolean force) {
        URI base = settings.serverCandidate();
        // A server that answers at the candidate address wins over any index URL in the settings.
        if (base != null && CloudSession.isServer(base, transport)) {
            CloudSession s = sessionFor(base);
            List<CatalogCategory> categories = new ArrayList<>();
            // A failure reading categories fails the whole load. Licenses, below, may fail and
            // come back empty.
            for (CloudCategory c : s.categories()) categories.add(c.catalogCategory());
            List<CloudLicense> licenses;
            try {
                // A server that can't list licenses still loads, with none to offer.
                licenses = s.licenses();
            } catch (RuntimeException e) {
                licenses = List.of();
            }
            // The server's index lists no entries. What the tab shows comes from the search
            // results instead.
            CatalogIndex index = new CatalogIndex(CatalogIndex.currentFormatVersion,
                    serverName(base), "", null, base.toString(), categories, List.of());
            return new LoadResult(new CatalogClient.Loaded(index, false, null), base, s, licenses);
        }
        URI url = settings.indexURL();
        if (url == null) {
            throw CatalogError.missingFile("the starter catalog (build/catalog/index.json) isn't installed."
                    + " Enter a catalog address in Settings › Library.");
        }
        Path cached = cacheFile(url, "index.json");
        try {
            byte[] data = fetch.fetch(url);
            CatalogIndex index = decodeIndex(data);
            try {
                // A failure to write the copy doesn't fail a download that succeeded.
                new CatalogCache(cacheRoot).write(data, cached);
            } catch (RuntimeException ignored) {
                // The copy only serves a later offline load.
            }
            return new LoadResult(new CatalogClient.Loaded(index, false, null), url, null, List.of());
        } catch (RuntimeException failure) {
            // The last downloaded copy stands in while the catalog can't be reached; a forced
            // reload still falls back, so the tab never goes empty for a flaky connection.
            if (Files.isRegularFile(cached)) {
                try {
                    CatalogIndex index = decodeIndex(Files.readAllBytes(cached));
                    return new LoadResult(new CatalogClient.Loaded(index, true, failure.getMessage()), url, null, List.of());
                } catch (IOException | RuntimeException ignored) {
                    // An unreadable copy is no fallback; report the download's failure.
                }
            }
            // With no readable copy, the original download error is what the tab reports.
            throw failure;
        }
    }

    private static CatalogIndex decodeIndex(byte[] data) {
        try {
            return CatalogIndex.decode(data);
        } catch (CatalogError e) {
            throw e;
        } catch (RuntimeException e) {
            throw CatalogError.unreadableIndex(message(e));
        }
    }

    /** The session for a Library server: the app's own when it is the same site, else one of its own. */
    private CloudSession sessionFor(URI base) {
        CloudSession current = server;
        // The existing session is kept for the same server, so its sign-in and its identity are
        // kept for the reload comparison.
        if (current != null && current.baseURL.equals(base)) return current;
        Function<URI, CloudSession> shared = sharedSession;
        // A session the app shares takes precedence over a new one with the accounts stored here.
        CloudSession s = shared != null ? shared.apply(base) : null;
        if (s != null) return s;
        return new CloudSession(base, LibraryAccounts.load(base), LibraryAccounts.appVersion(),
                LibraryAccounts.platformName(), transport, t -> LibraryAccounts.save(t, base));
    }

    private static String serverName(URI url) {
        String host = url.getHost() != null ? url.getHost() : url.toString();
        // The port appears only when the address names one. Host h with port 8080 gives
        // "(h:8080)". Without a port, getPort is -1 and it is left out.
        return "Makivo Library" + " (" + host + (url.getPort() >= 0 ? ":" + url.getPort() : "") + ")";
    }

    // ----- The Library server -----

    /** The Library server's session, or null for a folder or web catalog. */
    public CloudSession server() { return server; }

    public boolean usesServer() { return server != null; }

    public List<CloudLicense> serverLicenses() { return serverLicenses; }

    public List<CloudDesign> results() { return results; }

    public String nextCursor() { return nextCursor; }

    public boolean searching() { return searching; }

    public List<CloudDesign> remoteFavorites() { return remoteFavorites; }

    /** Everything a server search depends on; a change means search again. */
    public String serverSearchKey() {
        CloudSession s = server;
        CloudUser u = account();
        // The user id is part of the key, so signing in or out also calls for a new search. A null
        // category reads "null".
        return (s == null ? "-" : s.baseURL.toString()) + "|" + query + "|" + category + "|"
                + commercialOnly + "|" + (u == null ? "" : u.id());
    }

    /** Searches the server for the query and filters; replaces the results. */
    public CompletableFuture<Void> searchServer() {
        return search(null);
    }

    /** Asks the server for the next page of the current search. */
    public CompletableFuture<Void> loadMore() {
        String cursor = nextCursor;
        // This guards against two searches at once, so the same page is never appended twice. No
        // cursor means the last page was reached.
        if (cursor == null || searching) return CompletableFuture.completedFuture(null);
        return search(cursor);
    }

    private CompletableFuture<Void> search(String cursor) {
        CloudSession s = server;
        if (s == null) return CompletableFuture.completedFuture(null);
        int token = ++searchToken;
        String q = query, c = category;
        boolean commercial = commercialOnly;
        searching = true;
        changed();
        // The query and filters are copied on the UI thread first, because the panel may change
        // them while the search runs.
        return this.<CloudPage>async(() -> s.search(q, c, commercial, null, cursor, 48)).handle((page, e) -> {
            // A search started later owns the results. This one's page, or its failure, is dropped
            // silently.
            if (token != searchToken) return null;
            searching = false;
            if (e == null) {
                for (CloudDesign d : page.items()) known.put(d.id(), d);
                // With no cursor the page replaces the results. With one it is appended after what
                // is already shown.
                List<CloudDesign> next = new ArrayList<>(cursor == null ? List.of() : results);
                next.addAll(page.items());
                results = List.copyOf(next);
                nextCursor = page.nextCursor();
            }
            changed();
            // A failure keeps the earlier results. It is rethrown only after listeners have seen
            // searching go false.
            if (e != null) throw new CompletionException(cause(e));
            return null;
        });
    }

    /** Loads the account's Favorites collection, moving this computer's favourites into it. */
    public CompletableFuture<Void> loadFavorites() {
        CloudSession s = server;
        if (s == null || account() == null) return CompletableFuture.completedFuture(null);
        // This key is captured on the UI thread, before server can change under the worker.
        String catalog = catalogKey();
        return this.<CloudPage>async(() -> {
            List<String> local = new ArrayList<>();
            for (LibraryFavorite f : store.favorites()) if (f.catalog().equals(catalog)) local.add(f.entryID());
            // This only returns once the server has taken the local ids. After that they are
            // cleared here, so they exist only in the account. If the following collection read
            // fails, they are already gone locally.
            String id = s.favouritesCollection(local);
            // It is written from the worker thread, which is why the field is volatile.
            favoritesCollection = id;
            // Imported into the account, so they now live there.
            for (String e : local) store.setFavorite(false, catalog, e);
            return s.collection(id);
        }).thenAccept(page -> {
            for (CloudDesign d : page.items()) known.put(d.id(), d);
            remoteFavorites = List.copyOf(page.items());
            changed();
        });
    }

    /** The server's design for a catalog entry, when the server has shown it. */
    public CloudDesign cloudDesign(CatalogEntry e) {
        return server == null ? null : known.get(e.id);
    }

    // ----- What the catalog shows -----

    /** The catalog's entries for the query and filters. */
    public List<CatalogEntry> entries() {
        if (usesServer()) {
            List<CatalogEntry> out = new ArrayList<>();
            for (CloudDesign d : results) out.add(d.entry);
            return out;
        }
        CatalogIndex index = index();
        if (index == null) return List.of();
        return CatalogSearch.rank(index.entries, query, filter());
    }

    private CatalogSearch.Filter filter() {
        return new CatalogSearch.Filter(category, null, null, false, commercialOnly);
    }

    /** The favourite entries of this catalog, for the query and filters. */
    public List<CatalogEntry> favoriteEntries() {
        List<CatalogEntry> all = new ArrayList<>();
        // Signed in to a server, the account's favourites are used. On a server without an
        // account, only local favourites the server has already shown can be listed. From an
        // index, the index's own entries are filtered.
        if (usesServer() && account() != null) {
            for (CloudDesign d : remoteFavorites) all.add(d.entry);
        } else if (usesServer()) {
            for (LibraryFavorite f : store.favorites()) {
                CloudDesign d = f.catalog().equals(catalogKey()) ? known.get(f.entryID()) : null;
                if (d != null) all.add(d.entry);
            }
        } else {
            CatalogIndex index = index();
            if (index == null) return List.of();
            for (CatalogEntry e : index.entries) if (isFavorite(e)) all.add(e);
        }
        return CatalogSearch.rank(all, query, filter());
    }

    public CatalogEntry selectedEntry() {
        String id = selectedEntryID;
        if (id == null) return null;
        CatalogIndex index = index();
        // The index is tried first, then server designs seen so far.
        CatalogEntry e = index != null ? index.entry(id) : null;
        if (e != null) return e;
        CloudDesign d = known.get(id);
        return d != null ? d.entry : null;
    }

    /** The entry with this id: from the index, or asked of the server; null when unknown. */
    public CompletableFuture<CatalogEntry> lookUp(String id) {
        CatalogIndex index = index();
        CatalogEntry e = index != null ? index.entry(id) : null;
        if (e != null || server == null) return CompletableFuture.completedFuture(e);
        CloudDesign d = known.get(id);
        if (d != null) return CompletableFuture.completedFuture(d.entry);
        CloudSession s = server;
        return this.<CatalogEntry>async(() -> {
            try {
                CloudDesign found = s.design(id);
                known.put(found.id(), found);
                return found.entry;
            } catch (CloudError notFound) {
                return null;
            }
        });
    }

    /** Whether an installed importer reads the entry's format. */
    public boolean canOpen(CatalogEntry e) {
        return importers.importer(e.format.toLowerCase(Locale.ROOT)) != null;
    }

    /** The key favourites and saved copies are filed under: the server's or the index's address. */
    private String catalogKey() {
        CloudSession s = server;
        if (s != null) return s.baseURL.toString();
        URI u = loadedIndexURL;
        // Before any index has loaded, the typed address stands in as the key.
        return u != null ? u.toString() : settings.catalogAddress();
    }

    /** The design file's address. */
    private URI fileURL(CatalogEntry e) {
        URI url = catalogURL(e.file);
        if (url == null) throw CatalogError.missingFile(e.file);
        return url;
    }

    /** A path the catalog names, under the server's address or beside the index; null when it has none. */
    private URI catalogURL(String path) {
        CloudSession s = server;
        // The base is made to end in a slash, since relative resolution drops a last segment that
        // lacks one.
        URI base = s != null ? URI.create(s.baseURL.toString().endsWith("/") ? s.baseURL.toString()
                : s.baseURL + "/") : loadedIndexURL;
        return base == null ? null : CatalogIndex.url(path, base);
    }

    /** Downloads the entry's design file, kept in the catalog cache for the next time. */
    public CompletableFuture<byte[]> fileAsync(CatalogEntry e) {
        URI url;
        try {
            url = fileURL(e);
        } catch (RuntimeException failure) {
            return CompletableFuture.failedFuture(failure);
        }
        // The name carries the version, so a new version downloads afresh while an old one keeps
        // its cached file. For example, id "star", version 2 and format "SVG" give "star-v2.svg".
        String name = e.id + "-v" + e.version + "." + e.format.toLowerCase(Locale.ROOT);
        return async(() -> {
            Path cached = cacheFile(url, name);
            // A cached copy is used without asking the catalog again.
            if (Files.isRegularFile(cached)) {
                try {
                    return Files.readAllBytes(cached);
                } catch (IOException ignored) {
                    // Downloaded again below.
                }
            }
            byte[] data = fetch.fetch(url);
            // The size is checked once the whole body is in memory. A file over the limit is
            // neither cached nor returned.
            if (data.length > downloadLimit) throw CatalogError.tooLarge(data.length, downloadLimit);
            try {
                new CatalogCache(cacheRoot).write(data, cached);
            } catch (RuntimeException ignored) {
                // Only the next download is slower.
            }
            return data;
        });
    }

    // ----- Favourites and likes -----

    public boolean isFavorite(CatalogEntry e) {
        if (usesServer() && account() != null) {
            for (CloudDesign d : remoteFavorites) if (d.id().equals(e.id)) return true;
            return false;
        }
        return store.isFavorite(catalogKey(), e.id);
    }

    /** Stars or unstars an entry: in the account's Favorites when signed in to a server, else here. */
    public CompletableFuture<Void> toggleFavorite(CatalogEntry e) {
        // The new state is decided from the current one before any work starts. A second click
        // before the first finishes computes from the old state.
        boolean on = !isFavorite(e);
        CloudSession s = server;
        if (s != null && account() != null) {
            return this.<Void>async(() -> {
                String id = favoritesCollection;
                if (id == null) {
                    id = s.favouritesCollection(List.of());
                    favoritesCollection = id;
                }
                s.setInCollection(id, e.id, on);
                return null;
            }).thenAccept(v -> {
                List<CloudDesign> next = new ArrayList<>(remoteFavorites);
                next.removeIf(d -> d.id().equals(e.id));
                // The server's full design is used when one has been seen. Otherwise one is built
                // from the entry. New stars go first.
                if (on) next.add(0, known.getOrDefault(e.id, new CloudDesign(e)));
                remoteFavorites = List.copyOf(next);
                changed();
            });
        }
        try {
            store.setFavorite(on, catalogKey(), e.id);
        } catch (RuntimeException failure) {
            // A store failure is returned as a failed future rather than thrown, matching the
            // server path.
            return CompletableFuture.failedFuture(failure);
        }
        changed();
        return CompletableFuture.completedFuture(null);
    }

    /** Likes or unlikes a server design; needs an account. */
    public CompletableFuture<Void> toggleLike(CatalogEntry e) {
        CloudSession s = server;
        CloudDesign d = cloudDesign(e);
        if (s == null || d == null) return CompletableFuture.completedFuture(null);
        if (account() == null) return CompletableFuture.failedFuture(CloudError.notSignedIn);
        boolean like = !d.liked;
        return this.<CloudSession.LikeState>async(() -> s.setLiked(like, e.id)).thenAccept(state -> {
            // A copy is edited, so the object the lists and known hold is only swapped by
            // replaced, never changed in place.
            CloudDesign next = d.copy();
            next.liked = state.liked();
            next.likes = state.likes();
            known.put(next.id(), next);
            results = replaced(results, next);
            remoteFavorites = replaced(remoteFavorites, next);
            changed();
        });
    }

    private static List<CloudDesign> replaced(List<CloudDesign> list, CloudDesign d) {
        List<CloudDesign> out = new ArrayList<>(list);
        // Each design keeps its position in the list.
        out.replaceAll(x -> x.id().equals(d.id()) ? d : x);
        return List.copyOf(out);
    }

    // ----- My Library -----

    /** Every saved design, newest first. */
    public List<LibraryDesign> items() { return store.items(); }

    /** The saved designs matching the query. */
    public List<LibraryDesign> libraryItems() { return store.items(query); }

    /** This computer's favourites. */
    public List<LibraryFavorite> favorites() { return store.favorites(); }

    public LibraryDesign selectedItem() {
        UUID id = selectedItemID;
        return id == null ? null : store.item(id);
    }

    /** The saved copy of a catalog entry, or null. */
    public LibraryDesign savedItem(CatalogEntry e) {
        return store.item(catalogKey(), e.id);
    }

    /** Keeps a copy of a catalog entry in My Library, so it can be placed offline. */
    public CompletableFuture<LibraryDesign> saveToLibrary(CatalogEntry e) {
        // An entry already saved returns the existing item without downloading.
        LibraryDesign saved = savedItem(e);
        if (saved != null) return CompletableFuture.completedFuture(saved);
        // The key is taken now, so the copy is filed under the catalog it came from even if the
        // catalog changes during the download.
        String catalog = catalogKey();
        busy = "Saving " + e.title + "…";
        changed();
        return fileAsync(e).thenApply(data -> store.add(data, e.format, e.title, e.tags, e.summary,
                        new LibraryDesign.Origin(catalog, e.id, e.version, e.creator, e.license), importers))
                .whenComplete((item, failure) -> {
                    busy = null;
                    changed();
                });
    }

    /** Files vector paths in My Library as a design. */
    public LibraryDesign saveDesign(List<VectorPath> paths, String title) {
        LibraryDesign item = store.add(paths, title, List.of(), importers);
        changed();
        return item;
    }

    /** Copies a design file into My Library; the same file again gives the item already there. */
    public LibraryDesign addFile(Path url) {
        return store.add(url, null, formatTags(ImporterRegistry.pathExtension(url)), importers);
    }

    public void update(LibraryDesign item, String title, List<String> tags, String notes) {
        store.update(item.id, title, tags, notes);
        changed();
    }

    public void remove(LibraryDesign item) {
        store.remove(item.id);
        if (item.id.equals(selectedItemID)) selectedItemID = null;
        // Both keys are dropped, so a later request reads the preview again instead of using stale
        // bytes.
        thumbnails.remove("item:" + item.id);
        requested.remove("item:" + item.id);
        changed();
    }

    // ----- Thumbnails -----

    public byte[] thumbnail(CatalogEntry e) { return thumbnails.get("entry:" + catalogKey() + "#" + e.id); }

    public byte[] thumbnail(LibraryDesign d) { return thumbnails.get("item:" + d.id); }

    /** Starts loading an entry's preview once; the listeners hear when it arrives. */
    public void requestThumbnail(CatalogEntry e) {
        if (e.thumbnail == null || e.thumbnail.isEmpty()) return;
        // The catalog key is part of the key, so the same entry id in two catalogs keeps two
        // previews.
        String key = "entry:" + catalogKey() + "#" + e.id;
        // The key is marked before the download and never unmarked, so a preview is tried at most
        // once per catalog and entry this session. That holds even when it has no usable address
        // or the fetch fails.
        if (!requested.add(key)) return;
        URI url;
        try {
            url = catalogURL(e.thumbnail);
        } catch (RuntimeException bad) {
            url = null;
        }
        if (url == null) return;
        URI at = url;
        async(() -> {
            Path cached = cacheFile(at, "thumb.png");
            try {
                if (Files.isRegularFile(cached)) return Files.readAllBytes(cached);
            } catch (IOException ignored) {
                // Downloaded again below.
            }
            byte[] png = fetch.fetch(at);
            try {
                new CatalogCache(cacheRoot).write(png, cached);
            } catch (RuntimeException ignored) {
                // Kept in memory either way.
            }
            return png;
        }).whenComplete((png, failure) -> {
            // A failed preview stays a blank card; it isn't asked for again this session.
            if (png != null) {
                thumbnails.put(key, png);
                changed();
            }
        });
    }

    /** Reads a saved design's preview once. */
    public void requestThumbnail(LibraryDesign d) {
        String key = "item:" + d.id;
        if (!requested.add(key)) return;
        Path file = store.thumbnailURL(d);
        async(() -> {
            try {
                if (Files.isRegularFile(file)) return Files.readAllBytes(file);
            } catch (IOException ignored) {
                // Drawn from the design below.
            }
            // No stored preview: draw one from the design itself.
            try {
                // Any failure here, including a format no importer reads, leaves the card blank
                // rather than failing the future.
                return drawnThumbnail(d, Files.readAllBytes(store.fileURL(d)));
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }).whenComplete((png, failure) -> {
            if (png != null) {
                thumbnails.put(key, png);
                changed();
            }
        });
    }

    /** A preview drawn from a saved design's file; null when no importer reads its format. */
    private byte[] drawnThumbnail(LibraryDesign d, byte[] file) {
        var importer = importers.importer(d.format);
        return importer == null ? null : VectorThumbnail.png(importer.importVectors(file, d.title + "." + d.format).paths);
    }

    // ----- The catalog cache -----

    private Path cacheFile(URI url, String name) {
        // Each URL gets its own folder, named by the first 16 characters of its hash. So the same
        // file name, such as "thumb.png" or "index.json", never collides between addresses.
        String h = DesignLibrary.hash(url.toString().getBytes(StandardCharsets.UTF_8));
        return cacheRoot.resolve(h.substring(0, 16)).resolve(name);
    }

    /** Bytes of downloaded catalog files on disk. */
    public long cacheSize() {
        if (!Files.isDirectory(cacheRoot)) return 0;
        try (Stream<Path> files = Files.walk(cacheRoot)) {
            return files.filter(Files::isRegularFile).mapToLong(p -> {
                try {
                    return Files.size(p);
                } catch (IOException e) {
                    // An unreadable file counts as zero bytes rather than failing the total.
                    return 0;
                }
            }).sum();
        } catch (IOException | UncheckedIOException e) {
            return 0;
        }
    }

    /** Deletes the downloaded catalog files; the catalog downloads them again when needed. */
    public void clearCache() {
        if (!Files.isDirectory(cacheRoot)) return;
        try (Stream<Path> files = Files.walk(cacheRoot)) {
            // Reverse order lists children before their folders, so each folder is empty when
            // deleted. The cache root itself goes too.
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        changed();
    }

    // ----- Sharing -----

    /** Publishes a saved design to the Library server. */
    public CompletableFuture<CloudDesign> share(LibraryDesign item, String title, String summary,
                                                String category, String license, List<String> tags) {
        CloudSession s = server;
        if (s == null || account() == null) return CompletableFuture.failedFuture(CloudError.notSignedIn);
        busy = "Sharing " + title + "…";
        changed();
        return this.<CloudDesign>async(() -> {
            byte[] file;
            try {
                file = Files.readAllBytes(store.fileURL(item));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            byte[] thumb = null;
            try {
                Path t = store.thumbnailURL(item);
                if (Files.isRegularFile(t)) thumb = Files.readAllBytes(t);
            } catch (IOException ignored) {
                // Drawn from the design below.
            }
            // With no stored or drawable preview, an empty array is sent rather than null.
            if (thumb == null) thumb = drawnThumbnail(item, file);
            CloudSubmission submission = new CloudSubmission(title, summary, category, license, tags,
                    item.title + "." + item.format, file, thumb != null ? thumb : new byte[0],
                    item.width, item.height);
            // Progress steps arrive off the UI thread and are posted to it before busy changes.
            return s.publish(submission, step -> ui.execute(() -> {
                busy = step;
                changed();
            }));
        }).whenComplete((d, failure) -> {
            busy = null;
            if (d != null) known.put(d.id(), d);
            changed();
        });
    }

    // ----- The Library account -----

    /** The signed-in Library account, or null. */
    public CloudUser account() {
        CloudSession s = server;
        return s == null ? null : s.user();
    }

    /** The email confirmation the server asks for before signing in, or null. */
    public CloudVerificationNeeded verification() {
        CloudVerificationNeeded v = verification;
        // A confirmation noted here comes before the session's own.
        if (v != null) return v;
        CloudSession s = server;
        return s == null ? null : s.pendingVerification();
    }

    public void dismissVerification() {
        verification = null;
        CloudSession s = server;
        // Both the model's and the session's pending confirmation are cleared.
        if (s != null) s.takeSignedOutUnverified();
        changed();
    }

    /** Signs in; false when the server first wants the email address confirmed. */
    public CompletableFuture<Boolean> signIn(String email, String password) {
        CloudSession s = server;
        if (s == null) return CompletableFuture.failedFuture(CloudError.notSignedIn);
        return this.<Boolean>async(() -> {
            try {
                s.login(email, password);
                return true;
            } catch (CloudError e) {
                // Only the unverified-email error becomes false and a pending confirmation. Every
                // other error fails the future.
                if (!e.isEmailUnverified()) throw e;
                verification = new CloudVerificationNeeded(email, e.message);
                return false;
            }
        }).whenComplete((signedIn, failure) -> {
            // A successful sign-in clears any earlier pending confirmation.
            if (Boolean.TRUE.equals(signedIn)) verification = null;
            changed();
        });
    }

    /** Creates an account; false when the server first wants the email address confirmed. */
    public CompletableFuture<Boolean> createAccount(String email, String password, String name) {
        CloudSession s = server;
        if (s == null) return CompletableFuture.failedFuture(CloudError.notSignedIn);
        return this.<CloudSignUp>async(() -> s.register(email, password, name)).thenApply(r -> {
            boolean signedIn = r instanceof CloudSignUp.SignedIn;
            // Signing straight in also clears any earlier pending confirmation.
            verification = r instanceof CloudSignUp.CheckEmail c ? c.needed() : null;
            changed();
            return signedIn;
        });
    }

    /** Sends the confirmation link again for the account waiting to be confirmed. */
    public CompletableFuture<Void> resendVerificationEmail() {
        CloudSession s = server;
        CloudVerificationNeeded v = verification();
        if (s == null || v == null) return CompletableFuture.completedFuture(null);
        return async(() -> {
            s.resendVerification(v.email());
            return null;
        });
    }

    /** Sends the signed-in account's confirmation link again. */
    public CompletableFuture<Void> resendVerification() {
        CloudSession s = server;
        if (s == null) return CompletableFuture.failedFuture(CloudError.notSignedIn);
        return async(() -> {
            s.resendVerification();
            return null;
        });
    }

    /** Reads the account again, e.g. after its email was confirmed. */
    public CompletableFuture<CloudUser> refreshAccount() {
        CloudSession s = server;
        if (s == null) return CompletableFuture.failedFuture(CloudError.notSignedIn);
        return this.<CloudUser>async(s::refreshUser).whenComplete((u, e) -> changed());
    }

    public CompletableFuture<Void> signOut() {
        CloudSession s = server;
        if (s == null) return CompletableFuture.completedFuture(null);
        return this.<Void>async(() -> {
            s.signOut();
            return null;
        }).whenComplete((v, e) -> {
            // Favourites are cleared even when the server's sign-out fails.
            remoteFavorites = List.of();
            favoritesCollection = null;
            changed();
        });
    }

    /** Whether the account owns a paid Makivo license; unknown reads false. */
    public CompletableFuture<Boolean> holdsPaidLicense() {
        CloudSession s = server;
        if (s == null) return CompletableFuture.completedFuture(false);
        return async(() -> {
            try {
                return s.myLicenses().hasPerpetualLicense();
            } catch (RuntimeException e) {
                // Any failure, including no account, reads as not holding one.
                return false;
            }
        });
    }

    /** Deletes the account on the server, then tells the app (or forgets it here). */
    public CompletableFuture<Void> deleteAccount(String password) {
        CloudSession s = server;
        if (s == null) return CompletableFuture.failedFuture(CloudError.notSignedIn);
        return this.<Void>async(() -> {
            s.deleteAccount(password);
            return null;
        }).thenRun(() -> {
            Consumer<URI> tell = onAccountDeleted;
            if (tell != null) tell.accept(s.baseURL);
            else forgetDeletedAccount();
        });
    }

    /** Drops what this computer knows of a deleted account. */
    public void forgetDeletedAccount() {
        CloudSession s = server;
        if (s != null) s.forgetSession();
        verification = null;
        remoteFavorites = List.of();
        favoritesCollection = null;
        changed();
    }

    // ----- Helpers the views share -----

    /** The failure under a completion's wrapping. */
    public static Throwable cause(Throwable e) {
        Throwable t = e;
        // It stops at the first throwable that isn't a completion wrapper, or at a wrapper with no
        // cause.
        while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    private static String message(Throwable e) {
        String s = e.getMessage();
        // An exception without a message gives its class name, for example "NullPointerException".
        return s != null && !s.isEmpty() ? s : e.getClass().getSimpleName();
    }

    /** The design files in a folder and its subfolders with one of {@code exts}, by path. */
    public static List<Path> designFiles(Path folder, Set<String> exts) {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile)
                    .filter(p -> !p.getFileName().toString().startsWith("."))
                    .filter(p -> exts.contains(ImporterRegistry.pathExtension(p).toLowerCase(Locale.ROOT)))
                    .sorted()
                    .toList();
        } catch (IOException | UncheckedIOException e) {
            return List.of();
        }
    }

    /**
     * The tags a kept file of this format carries; empty for a format My Library doesn't keep on
     * import. Project files of other programs are kept, so their toolpaths can be placed again.
     */
    public static List<String> formatTags(String ext) {
        // The lookup ignores case: "CRV" and "crv" give the same tags.
        return formatTags.getOrDefault(ext.toLowerCase(Locale.ROOT), List.of());
    }

    private static final Map<String, List<String>> formatTags = new HashMap<>(Map.of(
            "crv", List.of("project", "vcarve"),
            "crv3d", List.of("project", "vcarve", "3d")));
}
