package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.a.CheckoutService;
import com.evmevik.burin.core.a.CheckoutStart;
import com.evmevik.burin.core.a.CheckoutState;
import com.evmevik.burin.core.a.LicenseLease;
import com.evmevik.burin.core.a.LicenseList;
import com.evmevik.burin.core.step.ConversionReport;
import com.evmevik.burin.core.step.STEPDesignExporter;
import com.evmevik.burin.core.step.STEPMeshConversion;
import com.evmevik.burin.core.step.STEPMeshConverter;
import com.evmevik.burin.core.toolsync.ToolSyncChange;
import com.evmevik.burin.core.toolsync.ToolSyncEngine;
import com.evmevik.burin.core.toolsync.ToolSyncJson;
import com.evmevik.burin.core.toolsync.ToolSyncPull;
import com.evmevik.burin.core.toolsync.ToolSyncPushResult;
import com.evmevik.burin.core.toolsync.ToolSyncRecord;
import com.evmevik.burin.core.toolsync.ToolSyncResult;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

/** The client for the Burin Cloud — the HTTPS endpoints and the paged listings. Every request
 * goes over one injected {@link CloudTransport}, sent with a fixed {@code Burin-Client} string
 * (never anything the user typed), JSON in and out, one refresh on a 401 for token-carrying
 * calls, and the typed error on any other failure. The access token rides in a bearer header
 * and the refresh token in a JSON body — never a cookie, never a query. Library calls stay
 * sequential so an expired token is refreshed once and shared. */
public final class CloudSession implements CheckoutService, STEPDesignExporter, STEPMeshConverter {
    /** The account server to talk to. */
    public final URI baseURL;

    private final CloudTransport transport;
    private final String clientHeader;
    private final Consumer<CloudTokens> persist;
    /** Held only after a successful sign-in; cleared on sign-out or when the refresh is
     * rejected. */
    private CloudTokens tokens;
    /** How long to wait between checks when a conversion hands back a job id, and when to give up.
     * Injectable so a test never sleeps through a conversion. */
    private CloudConversions.ConversionPolling conversionPolling =
            new CloudConversions.ConversionPolling();

    /** The cloud's answer to a "like": the state and the running count it settled on. */
    public record LikeState(boolean liked, int likes) {
    }

    /** A session against {@code baseURL}. {@code persist} is handed the new tokens whenever they
     * change, and null when the session is dropped. {@code transport} is injectable so a test
     * answers in memory. */
    public CloudSession(URI baseURL, CloudTokens tokens, String clientVersion, String platform,
                        CloudTransport transport, Consumer<CloudTokens> persist) {
        this.baseURL = baseURL;
        this.tokens = tokens;
        this.transport = transport;
        this.persist = persist;
        /* Version, platform, OS version — never a user name. */
        this.clientHeader = "Burin/" + clientVersion + " (" + platform + " " + osVersion() + ")";
    }

    public CloudSession(URI baseURL, CloudTokens tokens, CloudTransport transport) {
        this(baseURL, tokens, "0.1", "macOS", transport, t -> {
        });
    }

    public CloudSession(URI baseURL) {
        this(baseURL, null, CloudTransports.urlSession);
    }

    /** The OS version the way the client header carries it — a dotted major.minor pair, with
     * "0" for any missing part. */
    static String osVersion() {
        // Splitting on runs of non-digits keeps only the numbers: "14.2.1" gives 14.2, and
        // "10.0-beta" gives 10.0. A leading non-digit leaves an empty first piece, which becomes
        // "0".
        String[] v = System.getProperty("os.version", "0.0").split("[^0-9]+");
        String major = (v.length > 0 && !v[0].isEmpty()) ? v[0] : "0";
        String minor = (v.length > 1 && !v[1].isEmpty()) ? v[1] : "0";
        return major + "." + minor;
    }

    /** The tokens the next call will carry, if anyone is signed in. */
    public synchronized CloudTokens tokens() {
        return tokens;
    }

    /** The signed-in account, or null — a convenience over {@link #tokens}. */
    public synchronized CloudUser user() {
        return tokens == null ? null : tokens.user();
    }

    /** Whether {@code baseURL} answers in the shape of the Burin Cloud — decided by the categories
     * resource: if that 200 decodes as the category list, this is a cloud and not anything else
     * that happens to hold the address. Errors (timeouts, refused connections) are simply "no".
     * {@code transport} is injectable. */
    public static boolean isServer(URI baseURL, CloudTransport transport) {
        CloudTransport.Request r = new CloudTransport.Request("GET", URLText.appendingPath(baseURL, "v1/categories"),
                Map.of("Accept", "application/json"), null, 10.0);
        try {
            CloudTransport.Response http = transport.send(r);
            if (http.statusCode() != 200) return false;
            // Only the decode's success matters here; a 200 that isn't a category list throws and
            // counts as "not a cloud".
            CatalogJson.decode(http.body(), n -> array(n, CloudCategory::fromJson));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isServer(URI baseURL) {
        return isServer(baseURL, CloudTransports.urlSession);
    }

    // ----- The public Library -----

    public synchronized List<CloudCategory> categories() {
        return get("v1/categories", List.of(), false, n -> array(n, CloudCategory::fromJson));
    }

    /** The licence types a publisher can choose from. */
    public synchronized List<CloudLicense> licenses() {
        return get("v1/licenses", List.of(), false, n -> array(n, CloudLicense::fromJson));
    }

    /** One page of the public Library. {@code query} is sent trimmed and only when non-empty —
     * an empty query string is not the same request as no query. {@code sort} and an opaque
     * {@code cursor} lifted from the previous page are sent only when non-null; this method never
     * makes a cursor up. {@code limit} is always sent. */
    public synchronized CloudPage search(String query, String category, boolean commercialOnly,
                                         String sort, String cursor, int limit) {
        List<URLText.QueryItem> q = new ArrayList<>();
        q.add(new URLText.QueryItem("limit", String.valueOf(limit)));
        String words = ServicesText.trimWhitespace(query);
        // A query that is blank after trimming sends no "q" at all.
        if (!words.isEmpty()) q.add(new URLText.QueryItem("q", words));
        if (category != null && !category.isEmpty()) {
            q.add(new URLText.QueryItem("category", category));
        }
        if (commercialOnly) q.add(new URLText.QueryItem("commercial", "true"));
        if (sort != null) q.add(new URLText.QueryItem("sort", sort));
        if (cursor != null) q.add(new URLText.QueryItem("cursor", cursor));
        return get("v1/search", q, false, CloudPage::fromJson);
    }

    /** A search with the default page size of 48. */
    public CloudPage search(String query, String category, boolean commercialOnly) {
        return search(query, category, commercialOnly, null, null, 48);
    }

    /** A search with no category and no commercial gate. */
    public CloudPage search(String query) {
        return search(query, null, false);
    }

    /** Featured designs for one front-page section. */
    public CloudPage feed(String section) {
        return feed(section, null, 48);
    }

    /** One cursor-paginated feed page — the same cursor contract as {@link #search}:
     * {@code cursor} comes from the previous page and is left out when null. */
    public synchronized CloudPage feed(String section, String cursor, int limit) {
        List<URLText.QueryItem> q = new ArrayList<>();
        q.add(new URLText.QueryItem("section", section));
        q.add(new URLText.QueryItem("limit", String.valueOf(limit)));
        if (cursor != null) q.add(new URLText.QueryItem("cursor", cursor));
        return get("v1/feed", q, false, CloudPage::fromJson);
    }

    /** One design, by id or slug, sent as a single escaped path segment. */
    public synchronized CloudDesign design(String idOrSlug) {
        return get("v1/designs/" + segment(idOrSlug), List.of(), false, CloudDesign::fromJson);
    }

    // ----- Account -----

    /** Creates an account and signs in. */
    public synchronized CloudUser register(String email, String password, String displayName) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("email", email);
        body.put("password", password);
        if (displayName != null && !displayName.isEmpty()) body.put("displayName", displayName);
        return signIn(call("POST", "v1/auth/register", List.of(), body, false));
    }

    /** Signs in and stores the tokens. */
    public synchronized CloudUser login(String email, String password) {
        return signIn(call("POST", "v1/auth/login", List.of(),
                Map.of("email", email, "password", password), false));
    }

    /** Revokes the refresh token on the server (best effort) and forgets the session here. */
    public synchronized void signOut() {
        // The tokens are copied first, because setTokens(null) always runs afterwards, even when
        // the revoke call fails.
        CloudTokens t = tokens;
        if (t != null) {
            try {
                // Revoke uses an auth path, so it goes without a bearer even though it is a
                // signed-in act; the refresh token in the body identifies the session.
                call("POST", "v1/auth/revoke", List.of(), Map.of("refreshToken", t.refreshToken()), false);
            } catch (RuntimeException ignored) {
                /* Offline or already dead — the tokens are discarded regardless. */
            }
        }
        setTokens(null);
    }

    /** Re-reads the signed-in account and folds it into the stored session — so the host can see
     * that a verification has completed. */
    public synchronized CloudUser refreshUser() {
        CloudUser u = get("v1/me", List.of(), true, CloudUser::fromJson);
        // The user is folded back in only if the session survived; a 401 during the call may have
        // cleared it.
        if (tokens != null) setTokens(tokens.withUser(u));
        return u;
    }

    /** Asks for another verification link. */
    public synchronized void resendVerification() {
        call("POST", "v1/auth/verify-email/resend", List.of(), null, true);
    }

    // ----- The cloud vault -----

    /** Sets the like state for a design, addressed by id or slug. */
    public synchronized LikeState setLiked(boolean liked, String designID) {
        byte[] data = call(liked ? "PUT" : "DELETE",
                "v1/designs/" + segment(designID) + "/like", List.of(), null, true);
        return decode(data, n -> new LikeState(CatalogJson.bool(n, "liked"), CatalogJson.integer(n, "likes")));
    }

    /** Imports existing favourites into the default collection and returns its id. */
    public synchronized String favouritesCollection(List<String> importing) {
        byte[] data = call("POST", "v1/me/favourites/import", List.of(),
                Map.of("designs", List.copyOf(importing)), true);
        return decode(data, n -> CatalogJson.string(n, "collectionId"));
    }

    /** One page of a collection, signed in. */
    public synchronized CloudPage collection(String id, String cursor, int limit) {
        List<URLText.QueryItem> q = new ArrayList<>();
        q.add(new URLText.QueryItem("limit", String.valueOf(limit)));
        if (cursor != null) q.add(new URLText.QueryItem("cursor", cursor));
        return get("v1/collections/" + segment(id), q, true,
                n -> CloudPage.fromJson(CatalogJson.required(n, "designs")));
    }

    /** Imports the empty list — the way to reach for the default collection's id. */
    public String favouritesCollection() {
        return favouritesCollection(List.of());
    }

    /** A collection's designs, signed in. */
    public CloudPage collection(String id) {
        return collection(id, null, 100);
    }

    /** Adds or removes a design in a collection. */
    public synchronized void setInCollection(String collectionID, String designID, boolean included) {
        call(included ? "PUT" : "DELETE",
                "v1/collections/" + segment(collectionID) + "/items/" + segment(designID),
                List.of(), null, true);
    }

    // ----- Publishing -----

    /** The signed-in account's own designs. */
    public synchronized CloudPage myDesigns(String cursor) {
        List<URLText.QueryItem> q = new ArrayList<>();
        if (cursor != null) q.add(new URLText.QueryItem("cursor", cursor));
        return get("v1/me/designs", q, true, CloudPage::fromJson);
    }

    /** The first page of the signed-in account's own designs. */
    public CloudPage myDesigns() {
        return myDesigns(null);
    }

    /** Publishes, progress ignored. */
    public CloudDesign publish(CloudSubmission s) {
        return publish(s, p -> {
        });
    }

    /** Publishes the file as uploaded: creates the design, uploads the file and its preview, then
     * asks to publish. {@code progress} gets one short line per phase, for a status display. */
    public CloudDesign publish(CloudSubmission s, Consumer<String> progress) {
        progress.accept("Creating the design…");
        Map<String, Object> design = new LinkedHashMap<>();
        design.put("title", s.title());
        design.put("summary", s.summary());
        design.put("category", s.category());
        design.put("license", s.license());
        design.put("tags", s.tags());
        String createdID = post("v1/designs", design, n -> CatalogJson.string(n, "id"));
        // The id comes from the server, but it is still escaped before it goes into the later
        // paths.
        String id = segment(createdID);

        progress.accept("Uploading " + s.filename() + "…");
        String file = upload(s.file(), s.filename(), "design");
        Map<String, Object> version = new LinkedHashMap<>();
        version.put("files", List.of(Map.of("uploadId", file, "role", "design")));
        // A width or height of zero or less is left out rather than sent.
        if (s.width() > 0) version.put("width", s.width());
        if (s.height() > 0) version.put("height", s.height());
        synchronized (this) {
            call("POST", "v1/designs/" + id + "/versions", List.of(), version, true);
        }

        progress.accept("Uploading the preview…");
        String thumb = upload(s.thumbnailPNG(), "thumbnail.png", "media");
        synchronized (this) {
            call("POST", "v1/designs/" + id + "/media", List.of(),
                    Map.of("uploadId", thumb, "kind", "thumbnail"), true);
        }

        progress.accept("Publishing…");
        return post("v1/designs/" + id + "/publish", null, CloudDesign::fromJson);
    }

    // ----- Uploads -----

    /** Uploads {@code data} under {@code purpose} ({@code design} for a design's file,
     * {@code media} for a preview, {@code convert} for a conversion input) and waits for the
     * cloud's verdict. Returns the upload id. */
    public String upload(byte[] data, String filename, String purpose) {
        String sha = sha256Hex(data);
        Map<String, Object> start = new LinkedHashMap<>();
        start.put("filename", filename);
        start.put("bytes", data.length);
        start.put("sha256", sha);
        start.put("purpose", purpose);
        Started started = post("v1/uploads", start, Started::fromJson);

        /* Send the bytes to wherever the cloud said: one signed request, or numbered parts whose
         * etags complete the upload. A part starts at the declared part size times its number
         * minus one; without a positive part size, no parts are sent. */
        List<Map<String, Object>> parts = new ArrayList<>();
        // A single signed request takes priority; when neither a request nor a usable part list
        // arrives, no bytes are sent and the complete call decides.
        if (started.request != null) {
            put(data, started.request.url, started.request.headers);
        } else if (started.parts != null && started.partSize != null && started.partSize > 0) {
            int size = started.partSize;
            for (Part p : started.parts) {
                // Part numbers count from 1, so part 1 starts at offset 0; with a part size of
                // 5,242,880, part 3 starts at 10,485,760. The last part is cut short at the end of
                // the data rather than read past it.
                int from = (p.partNumber - 1) * size;
                // A part whose start lies past the end of the data fails here, because copyOfRange
                // rejects a start beyond the array's length.
                byte[] chunk = Arrays.copyOfRange(data, from, Math.min(data.length, from + size));
                String etag = put(chunk, p.request.url, p.request.headers);
                Map<String, Object> done = new LinkedHashMap<>();
                done.put("partNumber", p.partNumber);
                done.put("etag", etag);
                parts.add(done);
            }
        }

        /* Complete — by itself, or naming the parts just uploaded — then poll the status endpoint
         * while the server is still checking or scanning. */
        String uploadPath = "v1/uploads/" + segment(started.id);
        // With no parts sent, the completion body is an empty object rather than no body, so the
        // request is still sent as JSON.
        Map<String, Object> complete = parts.isEmpty() ? Map.of() : Map.of("parts", parts);
        UploadView view = post(uploadPath + "/complete", complete, UploadView::fromJson);
        // The poll budget is 20 checks at 100 ms, then up to 600 at one second: roughly 2 s plus
        // 600 s, a little over ten minutes, before giving up with whatever status was last read.
        for (int waited = 0; (view.status.equals("checking") || view.status.equals("scanning")) && waited < 620; waited++) {
            try {
                // Short sleeps first, so a small file that the server verifies quickly comes back
                // without a full second of waiting.
                Thread.sleep(waited < 20 ? 100 : 1000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the cancellation is raised, so callers
                // further up still see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new CancellationException("Upload check interrupted");
            }
            view = getSignedIn(uploadPath, UploadView::fromJson);
        }
        // Any status other than "valid" counts as a rejection, including "checking" or "scanning"
        // left over when the poll budget runs out.
        if (!view.status.equals("valid")) {
            throw new CloudError(422, "upload_rejected",
                    view.reason != null ? view.reason : "The server did not accept " + filename + ".");
        }
        return started.id;
    }

    /** Issues one moderation action under {@code internal/moderation/…}, signed in. */
    public synchronized void moderate(String targetType, String targetID, String action) {
        call("POST", "internal/moderation/" + segment(targetType) + "/" + segment(targetID) + "/" + segment(action),
                List.of(), null, true);
    }

    // ----- The licence and the vault -----

    /** Leases a licence seat for the calling installation, signed in. */
    public synchronized LicenseLease lease(String installationID, String deviceName,
                                           String platform, String appVersion) {
        return post("v1/licenses/lease",
                Map.of("installationId", installationID, "deviceName", deviceName,
                        "platform", platform, "appVersion", appVersion),
                LicenseLease::fromJson);
    }

    /** The account's own licences and devices. */
    public synchronized LicenseList myLicenses() {
        return getSignedIn("v1/me/licenses", LicenseList::fromJson);
    }

    /** Deactivates one of the account's device seats. */
    public synchronized void deactivate(String installationID) {
        deleteSignedIn("v1/me/devices/" + segment(installationID));
    }

    /** Asks the cloud to send a password-reset link. */
    public synchronized void requestPasswordReset(String email) {
        postSignedOut("v1/auth/password-reset", Map.of("email", email));
    }

    // ----- Checkout (`CheckoutService`) -----

    /** Asks the cloud for a hosted payment page. Returns its address and session id; the
     * address must be http/https, because it gets opened in a browser. */
    @Override
    public synchronized CheckoutStart startCheckout(String product) {
        String[] s = post("v1/billing/checkout", Map.of("product", product),
                n -> new String[] {CatalogJson.string(n, "url"), CatalogJson.optString(n, "sessionId")});
        URI url = null;
        try {
            // A malformed address leaves url null, which the scheme check below rejects.
            url = new URI(s[0]);
        } catch (URISyntaxException ignored) {
        }
        // Only http and https are allowed, so a scheme such as file: or javascript: is never
        // handed to a browser.
        if (url == null || (!"https".equals(url.getScheme()) && !"http".equals(url.getScheme()))) {
            throw new CloudError(0, "bad_url", "The server sent a checkout address Makivo can't open.");
        }
        return new CheckoutStart(url, s[1]);
    }

    /** How the payment page is going — a single signed-in read; polling is the caller's
     * business. */
    @Override
    public synchronized CheckoutState checkoutStatus(String sessionID) {
        return getSignedIn("v1/billing/checkout/" + segment(sessionID), CheckoutState::fromJson);
    }

    // ----- Tool sync -----

    /** Pulls the tool-library changes after {@code since}; a null {@code library} leaves the
     * parameter out. A non-object or a missing required field is treated as unreadable. */
    public synchronized ToolSyncPull toolSyncPull(long since, String library) {
        List<URLText.QueryItem> q = new ArrayList<>();
        q.add(new URLText.QueryItem("since", String.valueOf(since)));
        if (library != null) q.add(new URLText.QueryItem("library", library));
        return parsePull(signedInData("GET", "v1/toolsync", q, null));
    }

    /** Pushes queued changes in one batch. */
    public synchronized ToolSyncPushResult toolSyncPush(String library, String device,
                                                        List<ToolSyncChange> changes) {
        return parsePushResult(signedInData("POST", "v1/toolsync", List.of(),
                encodePush(library, device, changes)));
    }

    /** Erases all of the account's synced tools. */
    public synchronized void toolSyncWipe() {
        deleteSignedIn("v1/toolsync");
    }

    /** The one spelling for a reply the client can't trust: nothing was changed. */
    static CloudError unreadableToolSync(String what) {
        return new CloudError(0, "unreadable",
                "The Makivo server sent a tool library reply Makivo can't read (" + what
                        + "). Nothing was changed.");
    }

    /** Encodes a push request: each change as its id and base revision, with either its tool
     * object or a deletion mark. */
    public static byte[] encodePush(String library, String device, List<ToolSyncChange> changes) {
        List<Map<String, Object>> list = new ArrayList<>(changes.size());
        for (ToolSyncChange c : changes) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", ToolSyncEngine.key(c.id));
            m.put("baseRev", c.baseRev);
            if (c.tool != null) {
                m.put("tool", c.tool);
            } else {
                m.put("deleted", true);
            }
            list.add(m);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("device", device);
        body.put("changes", list);
        if (library != null) body.put("library", library);
        return BurinJson.encode(body);
    }

    /** Parses a pull reply. A non-object or a missing required field is treated as unreadable. */
    public static ToolSyncPull parsePull(byte[] data) {
        JsonNode o = parseObject(data, "pull");
        JsonNode library = o.get("libraryId");
        JsonNode rev = o.get("rev");
        JsonNode changes = o.get("changes");
        if (library == null || !library.isTextual()
                || rev == null || !rev.isNumber()
                || changes == null || !changes.isArray()) {
            throw unreadableToolSync("pull");
        }
        List<ToolSyncRecord> records = new ArrayList<>();
        for (JsonNode r : changes) {
            // A single bad record rejects the whole reply; no partial pull is ever returned.
            if (!r.isObject()) throw unreadableToolSync("pull");
            JsonNode id = r.get("id");
            JsonNode rrev = r.get("rev");
            if (id == null || !id.isTextual() || rrev == null || !rrev.isNumber()) {
                throw unreadableToolSync("record");
            }
            records.add(new ToolSyncRecord(id.textValue(), rrev.longValue(), bool(r, "deleted"),
                    toolJSON(r.get("tool"))));
        }
        return new ToolSyncPull(library.textValue(), rev.longValue(), bool(o, "full"),
                intOr(o, "tools", 0), intOr(o, "maxTools", 5000), records);
    }

    /** Parses a push reply under the same rules as {@link #parsePull}. */
    public static ToolSyncPushResult parsePushResult(byte[] data) {
        JsonNode o = parseObject(data, "push");
        JsonNode library = o.get("libraryId");
        JsonNode rev = o.get("rev");
        JsonNode from = o.get("fromRev");
        JsonNode results = o.get("results");
        if (library == null || !library.isTextual()
                || rev == null || !rev.isNumber()
                || from == null || !from.isNumber()
                || results == null || !results.isArray()) {
            throw unreadableToolSync("push");
        }
        List<ToolSyncResult> list = new ArrayList<>();
        for (JsonNode r : results) {
            JsonNode id = r.get("id");
            JsonNode status = r.get("status");
            JsonNode rrev = r.get("rev");
            // This object check runs after r.get, which on a non-object node returns null rather
            // than throwing, so the rejection still happens here.
            if (!r.isObject() || id == null || !id.isTextual()
                    || status == null || !status.isTextual() || rrev == null || !rrev.isNumber()) {
                throw unreadableToolSync("result");
            }
            list.add(new ToolSyncResult(id.textValue(), status.textValue(), rrev.longValue(),
                    bool(r, "deleted"), toolJSON(r.get("tool"))));
        }
        return new ToolSyncPushResult(library.textValue(), from.longValue(), rev.longValue(),
                intOr(o, "tools", 0), list);
    }

    private static JsonNode parseObject(byte[] data, String what) {
        JsonNode o;
        try {
            o = CatalogJson.MAPPER.readTree(data);
        } catch (IOException | RuntimeException e) {
            throw unreadableToolSync(what);
        }
        if (o == null || !o.isObject()) throw unreadableToolSync(what);
        return o;
    }

    private static boolean bool(JsonNode o, String key) {
        JsonNode v = o.get(key);
        // Only a literal JSON true counts; a missing key, a string or a number all read as false.
        return v != null && v.isBoolean() && v.booleanValue();
    }

    private static int intOr(JsonNode o, String key, int fallback) {
        JsonNode v = o.get(key);
        return (v != null && v.isNumber()) ? v.intValue() : fallback;
    }

    /** A present, non-null {@code tool} value as JSON bytes; absent or null is null. */
    private static byte[] toolJSON(JsonNode v) {
        if (v == null || v.isNull()) return null;
        // A tool must be an object or an array; a string or a number means the whole reply is
        // unreadable.
        if (!v.isObject() && !v.isArray()) throw unreadableToolSync("tool");
        return ToolSyncJson.serialization(v);
    }

    /** Sends one upload body to a signed address and returns its ETag, or an empty string. */
    private String put(byte[] data, String url, Map<String, String> headers) {
        URI u = URLText.url(url);
        if (u == null) throw new CloudError(0, "bad_url", "The server sent an upload address Makivo can't use.");
        // The signed address gets only the headers the server gave, never the session's bearer,
        // with a 300-second timeout for the large body.
        CloudTransport.Response http = transport.send(new CloudTransport.Request("PUT", u, headers, data, 300.0));
        if (http.statusCode() >= 200 && http.statusCode() < 300) {
            String etag = http.header("ETag");
            // A server that sends no ETag yields an empty string, which is still recorded for the
            // part.
            return etag != null ? etag : "";
        }
        throw error(http.statusCode(), http.body());
    }

    // ----- Mesh conversion (`STEPMeshConverter`, `STEPDesignExporter`) -----

    public synchronized CloudConversions.ConversionPolling conversionPolling() {
        return conversionPolling;
    }

    public synchronized void setConversionPolling(CloudConversions.ConversionPolling p) {
        conversionPolling = p;
    }

    /** Downloads from a signed address, without the session's headers. */
    byte[] fetch(String url) {
        URI u = URLText.url(url);
        if (u == null) throw new CloudError(0, "bad_url", "The server sent a download address Makivo can't use.");
        // No bearer goes with this request; the signed URL carries its own authorization.
        CloudTransport.Response http = transport.send(new CloudTransport.Request("GET", u, Map.of(), null, 300.0));
        if (http.statusCode() >= 200 && http.statusCode() < 300) return http.body();
        throw error(http.statusCode(), http.body());
    }

    /** Starts a conversion of an already uploaded file; {@code deflectionMM} is sent only when
     * set. */
    public CloudConversions.ConversionJob startConversion(String uploadID, CloudConversions.ConversionKind kind,
                                                          Double deflectionMM) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("kind", kind.rawValue);
        body.put("uploadId", uploadID);
        if (deflectionMM != null) body.put("options", Map.of("deflectionMM", deflectionMM));
        return post("v1/conversions", body, CloudConversions.ConversionJob::fromJson);
    }

    /** Starts a STEP-to-mesh conversion of an uploaded file. */
    public CloudConversions.ConversionJob startConversion(String uploadID) {
        return startConversion(uploadID, CloudConversions.ConversionKind.stepToMesh, null);
    }

    /** Starts a conversion of a design sent inline as JSON; unreadable design bytes are refused
     * before anything is sent. */
    public CloudConversions.ConversionJob startConversion(byte[] design, CloudConversions.ConversionKind kind) {
        JsonNode object;
        try {
            object = CatalogJson.MAPPER.readTree(design);
        } catch (IOException | RuntimeException e) {
            object = null;
        }
        // A readTree on empty input gives null or a missing node rather than throwing, so both are
        // checked.
        if (object == null || object.isMissingNode()) {
            throw new CloudError(400, "bad_design", "The design couldn't be read.");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("kind", kind.rawValue);
        body.put("design", object);
        return post("v1/conversions", body, CloudConversions.ConversionJob::fromJson);
    }

    /** Starts a design-to-STEP conversion. */
    public CloudConversions.ConversionJob startConversion(byte[] design) {
        return startConversion(design, CloudConversions.ConversionKind.designToStep);
    }

    /** Re-reads a conversion job. */
    public CloudConversions.ConversionJob conversion(String id) {
        return getSignedIn("v1/conversions/" + segment(id), CloudConversions.ConversionJob::fromJson);
    }

    /** Cancels or discards a conversion job on the server. */
    public void cancelConversion(String id) {
        deleteSignedIn("v1/conversions/" + segment(id));
    }

    /** Hands STEP bytes to the external converter and returns the mesh plus the report.
     * {@code progress} reports one status line per stage. */
    @Override
    public STEPMeshConverter.Conversion convertSTEP(byte[] data, String filename, Consumer<String> progress) {
        STEPMeshConversion.checkSize(data);
        // Checked before any upload, so a signed-out user gets the typed not-signed-in error
        // rather than a failed request.
        if (tokens() == null) throw CloudConversions.ConversionErrors.notSignedIn;
        try {
            progress.accept("Uploading " + filename + " to Burin Cloud…");
            String upload = upload(data, filename, "convert");
            // Checks the interrupt flag without clearing it, so the cancellation shows up between
            // the upload and the start of the job.
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("STEP conversion stopped");
            }
            progress.accept("Starting the conversion…");
            CloudConversions.ConversionJob job = startConversion(upload);
            Finished f = finish(job, "Converting " + filename + " on Burin Cloud…", progress);
            return new STEPMeshConverter.Conversion(f.data,
                    f.job.report() != null ? f.job.report() : new ConversionReport());
        } catch (RuntimeException e) {
            // Every failure, cancellation included, passes through the conversion error wrapper
            // before it leaves.
            throw CloudConversions.ConversionErrors.wrap(e);
        }
    }

    /** Hands STEP bytes to the external converter and returns the mesh plus the report. */
    public STEPMeshConverter.Conversion convertSTEP(byte[] data, String filename) {
        return convertSTEP(data, filename, p -> {
        });
    }

    /** Hands a Burin design to the external exporter and returns the STEP file plus the
     * report. */
    @Override
    public STEPDesignExporter.Export exportSTEP(byte[] design, Consumer<String> progress) {
        if (tokens() == null) throw CloudConversions.ConversionErrors.notSignedIn;
        try {
            progress.accept("Sending the design to Burin Cloud…");
            CloudConversions.ConversionJob job = startConversion(design);
            Finished f = finish(job, "Building the STEP solid on Burin Cloud…", progress);
            return new STEPDesignExporter.Export(f.data,
                    f.job.report() != null ? f.job.report() : new ConversionReport());
        } catch (RuntimeException e) {
            throw CloudConversions.ConversionErrors.wrap(e);
        }
    }

    /** Hands a Burin design to the external exporter and returns the STEP file plus the
     * report. */
    public STEPDesignExporter.Export exportSTEP(byte[] design) {
        return exportSTEP(design, p -> {
        });
    }

    /** A finished conversion: the downloaded bytes and the job as last read. */
    record Finished(byte[] data, CloudConversions.ConversionJob job) {
    }

    /** Walks a started job to its bytes: status-poll until it finishes, fetch the download, discard
     * the server-side job. The discard is best effort, but a cancellation raised concurrently
     * during discard is never swallowed. */
    Finished finish(CloudConversions.ConversionJob job, String working, Consumer<String> progress) {
        CloudConversions.ConversionPolling polling = conversionPolling();
        double delay = polling.first();
        double waited = 0;
        try {
            while (!job.isFinished()) {
                progress.accept(job.status().equals("queued") ? "Waiting for Burin Cloud…" : working);
                try {
                    // The delay is in seconds; 0.5 becomes 500,000,000 ns. Each later delay is the
                    // previous one times the growth factor, capped at the maximum: with first 0.5,
                    // growth 2 and max 4, the waits run 0.5, 1, 2, 4, 4, …
                    TimeUnit.NANOSECONDS.sleep((long) (delay * 1_000_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CancellationException("Conversion stopped");
                }
                waited += delay;
                // The check adds up only the time spent sleeping, not time spent in requests, so
                // the real time taken can run past the limit.
                if (waited > polling.limit()) {
                    throw new CloudError(408, "conversion_timeout",
                            CloudConversions.ConversionErrors.messages.get("conversion_timeout"));
                }
                job = conversion(job.id());
                delay = Math.min(polling.max(), delay * polling.growth());
            }
        } catch (RuntimeException error) {
            // The discard runs first, so the server job is dropped even when the error is a plain
            // failure. The thread counts as cancelled if it was interrupted during the discard or
            // if the error was already a cancellation; a cancellation therefore always wins over
            // the original error.
            boolean cancelled = discard(job.id()) || error instanceof CancellationException;
            if (cancelled) {
                throw error instanceof CancellationException ? (CancellationException) error
                        : new CancellationException("Conversion stopped");
            }
            throw error;
        }

        switch (job.status()) {
            case "done": {
                progress.accept("Downloading the result…");
                // A one-element array lets downloadResult swap in the re-read job, so the discard
                // and the returned Finished both see the job as it was last read.
                CloudConversions.ConversionJob[] holder = new CloudConversions.ConversionJob[] {job};
                byte[] data;
                try {
                    data = downloadResult(holder);
                } catch (RuntimeException error) {
                    // Same rule as the polling loop: a failure that raced with an interrupt during
                    // the discard is reported as a cancellation rather than as the download error.
                    if (!discard(holder[0].id()) && !(error instanceof CancellationException)) throw error;
                    throw error instanceof CancellationException ? (CancellationException) error
                            : new CancellationException("Conversion stopped");
                }
                /* The download is complete; the server job is no longer needed. Best effort. */
                try {
                    // This call runs outside discard, so an interrupt raised here is not cleared;
                    // it stays on the thread for the caller.
                    cancelConversion(holder[0].id());
                } catch (RuntimeException ignored) {
                }
                return new Finished(data, holder[0]);
            }
            case "failed": {
                String code = job.error() != null ? job.error().code() : "converter_error";
                throw new CloudError(422, code,
                        CloudConversions.ConversionErrors.message(code, job.error() != null ? job.error().message() : null));
            }
            // Any other final status, such as a cancelled or expired job, is reported as gone
            // (410), with the status itself as the error code.
            default:
                throw new CloudError(410, job.status(),
                        CloudConversions.ConversionErrors.message(job.status(), null));
        }
    }

    /** Discards the conversion server-side, swallowing a failure to reach the server or one
     * rejected there — but recording whether the calling thread was interrupted while discarding,
     * so a concurrent cancellation is never lost; the interrupt status is restored on exit. */
    private boolean discard(String id) {
        // Thread.interrupted clears the flag, so the discard request is not aborted by a pending
        // interrupt; the flag is put back afterwards.
        boolean interrupted = Thread.interrupted();
        try {
            cancelConversion(id);
        } catch (RuntimeException ignored) {
        }
        if (interrupted) Thread.currentThread().interrupt();
        return interrupted;
    }

    /** Downloads a finished job's bytes. A signed download URL that expired in flight (403/404)
     * earns exactly one re-read of the job for a fresh URL; any other failure, or a second one,
     * is the download's own. */
    private byte[] downloadResult(CloudConversions.ConversionJob[] job) {
        for (int attempt = 0; attempt < 2; attempt++) {
            // The first attempt re-reads the job only when it carries no download; the second
            // attempt always re-reads it, to get a fresh signed URL.
            if (job[0].download() == null || attempt > 0) job[0] = conversion(job[0].id());
            CloudConversions.ConversionJob.Download d = job[0].download();
            if (!job[0].status().equals("done") || d == null) {
                throw new CloudError(410, "expired", CloudConversions.ConversionErrors.messages.get("expired"));
            }
            try {
                return fetch(d.url());
            } catch (CloudError e) {
                // Only 403 and 404 on the first attempt are treated as an expired signature; every
                // other status, or the same one a second time, is thrown as it came.
                if (attempt == 0 && (e.status == 403 || e.status == 404)) continue;
                throw e;
            }
        }
        // Unreachable while the loop either returns or throws on every path; it is here to satisfy
        // the compiler.
        throw new CloudError(410, "expired", CloudConversions.ConversionErrors.messages.get("expired"));
    }

    // ----- Signed-in plumbing (shared with the vault and account surfaces) -----

    synchronized <T> T getSignedIn(String path, Function<JsonNode, T> read) {
        return get(path, List.of(), true, read);
    }

    synchronized <T> T post(String path, Map<String, Object> body, Function<JsonNode, T> read) {
        return decode(call("POST", path, List.of(), body, true), read);
    }

    synchronized void deleteSignedIn(String path) {
        call("DELETE", path, List.of(), null, true);
    }

    synchronized void postSignedOut(String path, Map<String, Object> body) {
        call("POST", path, List.of(), body, false);
    }

    /** A top-level JSON array, each element through {@code read}. */
    private static <T> List<T> array(JsonNode n, Function<JsonNode, T> read) {
        if (n == null || !n.isArray()) throw new CatalogJson.DecodingError("Expected an array.");
        List<T> out = new ArrayList<>();
        for (JsonNode e : n) out.add(read.apply(e));
        return out;
    }

    /** The SHA-256 of {@code data}, lowercase hex. */
    static String sha256Hex(byte[] data) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder b = new StringBuilder(64);
            // Masking with 0xff keeps negative bytes as two hex digits, so 0xAB becomes "ab"
            // rather than a sign-extended value.
            for (byte x : h) b.append(String.format(Locale.ROOT, "%02x", x & 0xff));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** A signed request from the server: a URL to send bytes to, and the headers to send with. */
    private static final class Signed {
        final String url;
        final Map<String, String> headers;

        Signed(String url, Map<String, String> headers) {
            this.url = url;
            this.headers = headers;
        }

        static Signed fromJson(JsonNode n) {
            Map<String, String> h = new LinkedHashMap<>();
            if (CatalogJson.present(n, "headers")) {
                JsonNode o = n.get("headers");
                // A missing "headers" gives an empty map; one that is present but not an object,
                // or holds a value that isn't text, rejects the whole reply.
                if (!o.isObject()) throw new CatalogJson.DecodingError("\"headers\" is not an object.");
                for (Map.Entry<String, JsonNode> e : o.properties()) {
                    if (!e.getValue().isTextual()) throw new CatalogJson.DecodingError("A header isn't a string.");
                    h.put(e.getKey(), e.getValue().textValue());
                }
            }
            return new Signed(CatalogJson.string(n, "url"), h);
        }
    }

    private static final class Part {
        final int partNumber;
        final Signed request;

        Part(int partNumber, Signed request) {
            this.partNumber = partNumber;
            this.request = request;
        }

        static Part fromJson(JsonNode n) {
            return new Part(CatalogJson.integer(n, "partNumber"), Signed.fromJson(CatalogJson.required(n, "request")));
        }
    }

    private static final class Started {
        final String id;
        final Signed request;
        final Integer partSize;
        final List<Part> parts;

        Started(String id, Signed request, Integer partSize, List<Part> parts) {
            this.id = id;
            this.request = request;
            this.partSize = partSize;
            this.parts = parts;
        }

        static Started fromJson(JsonNode n) {
            // A request that is absent gives null, which sends the upload down the part path.
            Signed r = CatalogJson.present(n, "request") ? Signed.fromJson(n.get("request")) : null;
            return new Started(CatalogJson.string(n, "id"), r, CatalogJson.optInteger(n, "partSize"),
                    CatalogJson.optArray(n, "parts", Part::fromJson));
        }
    }

    private static final class UploadView {
        final String status;
        final String reason;

        UploadView(String status, String reason) {
            this.status = status;
            this.reason = reason;
        }

        static UploadView fromJson(JsonNode n) {
            return new UploadView(CatalogJson.string(n, "status"), CatalogJson.optString(n, "reason"));
        }
    }

    // ----- Transport, auth, errors -----
    private <T> T get(String path, List<URLText.QueryItem> query, boolean signedIn, Function<JsonNode, T> read) {
        return decode(call("GET", path, query, null, signedIn), read);
    }

    private byte[] call(String method, String path, List<URLText.QueryItem> query, Map<String, Object> body, boolean signedIn) {
        byte[] data = null;
        if (body != null) {
            try {
                data = CatalogJson.MAPPER.writeValueAsBytes(body);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return callRaw(method, path, query, data, signedIn);
    }

    /** A request with an already encoded JSON body, with the one refresh-and-retry on a 401. */
    private byte[] callRaw(String method, String path, List<URLText.QueryItem> query, byte[] json, boolean signedIn) {
        // A signed-in call with no session fails before anything is sent.
        if (signedIn && tokens == null) throw CloudError.notSignedIn;
        /* An auth call presents no bearer even when a session exists: the revoke and refresh
         * calls carry the refresh token in their body. Every other request carries the bearer. */
        boolean usesToken = tokens != null && !path.startsWith("v1/auth/");
        CloudTransport.Response first = send(method, path, query, json, usesToken ? tokens.accessToken() : null);
        // A 401 on an anonymous request, or on an auth path, is never retried; it goes straight to
        // check as an error.
        if (first.statusCode() == 401 && usesToken) {
            if (refresh()) {
                // The retry reads the tokens again, because refresh has just replaced them.
                CloudTransport.Response again = send(method, path, query, json, tokens == null ? null : tokens.accessToken());
                return check(again);
            }
            /* An expired token must not turn a public read into a sign-in-required failure, so it
             * goes ahead anonymously. */
            if (!signedIn) return check(send(method, path, query, json, null));
        }
        return check(first);
    }

    private CloudTransport.Response send(String method, String path, List<URLText.QueryItem> query, Map<String, Object> body, String token) {
        byte[] data = null;
        if (body != null) {
            try {
                data = CatalogJson.MAPPER.writeValueAsBytes(body);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return send(method, path, query, data, token);
    }

    /** A signed-in call over {@link #callRaw} — the same one refresh-retry the JSON gets. */
    synchronized byte[] signedInData(String method, String path, List<URLText.QueryItem> query, byte[] json) {
        return callRaw(method, path, query, json, true);
    }

    /** One HTTP round trip; the response comes back whatever its status. */
    private CloudTransport.Response send(String method, String path, List<URLText.QueryItem> query,
                                         byte[] data, String token) {
        URI url = URLText.withQuery(URLText.appendingPath(baseURL, path), query);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Burin-Client", clientHeader);
        headers.put("Accept", "application/json");
        // Tool-sync reads must not come from a cache, or a pull could miss changes made after a
        // cached revision.
        if (path.startsWith("v1/toolsync")) headers.put("Cache-Control", "no-cache");
        if (token != null) headers.put("Authorization", "Bearer " + token);
        if (data != null) headers.put("Content-Type", "application/json");
        return transport.send(new CloudTransport.Request(method, url, headers, data, 30));
    }

    /** Trades the refresh token for a new pair. Returns whether the session survived: on success
     * the new tokens are persisted; a 400 or 401 answer clears the session, any other failure
     * leaves it. */
    private boolean refresh() {
        CloudTokens t = tokens;
        if (t == null) return false;
        CloudTransport.Response http = send("POST", "v1/auth/refresh", List.of(),
                Map.of("refreshToken", t.refreshToken()), null);
        CloudTokens fresh = null;
        if (http.statusCode() == 200) {
            try {
                fresh = CatalogJson.decode(http.body(), CloudTokens::fromJson);
            } catch (RuntimeException ignored) {
            }
        }
        if (fresh == null) {
            /* The refresh token is spent or revoked: sign out locally rather than hold a session
             * that can no longer be renewed. */
            if (http.statusCode() == 401 || http.statusCode() == 400) setTokens(null);
            return false;
        }
        setTokens(fresh);
        return true;
    }

    private CloudUser signIn(byte[] data) {
        CloudTokens t = decode(data, CloudTokens::fromJson);
        setTokens(t);
        return t.user();
    }

    private void setTokens(CloudTokens t) {
        this.tokens = t;
        // Every change of tokens, including clearing them, reaches persist, so the stored copy
        // never drifts from the one in memory.
        persist.accept(t);
    }

    /** Decodes a 2xx body; any decoding failure becomes an "unreadable" error carrying its
     * message. */
    private <T> T decode(byte[] data, Function<JsonNode, T> read) {
        try {
            return CatalogJson.decode(data, read);
        } catch (RuntimeException e) {
            // Every decoding failure becomes status 0 with code "unreadable", so it can't be
            // mistaken for an HTTP error.
            throw new CloudError(0, "unreadable", "The Library server sent a reply Makivo can't read: " + e.getMessage());
        }
    }

    /** Passes a 2xx body through, and turns anything else into the error. */
    private static byte[] check(CloudTransport.Response r) {
        if (r.statusCode() >= 200 && r.statusCode() < 300) return r.body();
        throw error(r.statusCode(), r.body());
    }

    /** The typed error a non-2xx response becomes. A body without a readable error object falls
     * back to the status alone, so a proxy's plain-text page still means something. */
    static CloudError error(int status, byte[] body) {
        try {
            // The body must be an object with an "error" object holding both "code" and "message";
            // if any part is missing, the fallback is used.
            JsonNode e = CatalogJson.required(CatalogJson.parse(body), "error");
            return new CloudError(status, CatalogJson.string(e, "code"), CatalogJson.string(e, "message"));
        } catch (RuntimeException ignored) {
            // For example, a 502 from a proxy becomes code "http_502".
            return new CloudError(status, "http_" + status, "The Library server returned an error (" + status + ").");
        }
    }

    /** A URL path segment, percent-encoded so a slash cannot act as a separator. */
    static String segment(String s) {
        // The allowed set is RFC 3986 pchar without "/", so "a/b" becomes "a%2Fb" and stays a
        // single segment.
        return URLText.percentEncode(s, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~!$&'()*+,;=:@");
    }
}
