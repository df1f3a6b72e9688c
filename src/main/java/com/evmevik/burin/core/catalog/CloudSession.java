package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.licensing.AccountDeletionError;
import com.evmevik.burin.core.licensing.CheckoutSession;
import com.evmevik.burin.core.licensing.CheckoutStatus;
import com.evmevik.burin.core.licensing.SeatLease;
import com.evmevik.burin.core.licensing.LicenseList;
import com.evmevik.burin.core.licensing.CheckoutService;
import com.evmevik.burin.core.cloudfiles.CloudFile;
import com.evmevik.burin.core.cloudfiles.CloudFileConflict;
import com.evmevik.burin.core.cloudfiles.CloudFileUploadRequest;
import com.evmevik.burin.core.cloudfiles.CloudFileUploadStart;
import com.evmevik.burin.core.cloudfiles.CloudFilesChanges;
import com.evmevik.burin.core.cloudfiles.CloudFilesServer;
import com.evmevik.burin.core.cloudfiles.CloudFilesUsage;
import com.evmevik.burin.core.cloudfiles.CloudFilesWire;
import com.evmevik.burin.core.cloudfiles.CloudSignedRequest;
import com.evmevik.burin.core.prefs.PrefsServer;
import com.evmevik.burin.core.prefs.RemotePrefs;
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
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;

/**
 * One signed-in-or-out session against a Makivo Library server: REST calls for
 * the catalog, accounts, licenses, tool library, preferences, files and
 * conversions, with the token handling over them.
 *
 * <p>The session state is guarded by the session's monitor; watchers hear
 * every change of the session, and the host can adopt tokens read back from
 * its secret store through {@link #adopt}.
 */
public final class CloudSession implements CheckoutService, CloudFilesServer,
    PrefsServer, STEPDesignExporter, STEPMeshConverter {
    public final URI baseURL;
    private final CloudTransport transport;
    private final String clientHeader;
    private final Consumer<CloudTokens> persist;
    private CloudTokens tokens;
    private CloudSessionEnd ended;
    private final List<BiConsumer<CloudTokens, CloudSessionEnd>> watchers =
        new CopyOnWriteArrayList<>();
    private CloudVerificationNeeded signedOutUnverified;
    private CloudConversions.ConversionPolling conversionPolling =
        new CloudConversions.ConversionPolling();

    /** The app's installation ID, sent as an {@code X-Makivo-Installation}
     * header on every request when set. {@code null} (the default) sends no
     * header. */
    private volatile String installationID;

    public static final double prefsTimeout = 10.0;

    public CloudSession(URI baseURL, CloudTokens tokens, String clientVersion, String platform,
                        CloudTransport transport, Consumer<CloudTokens> persist) {
        this.baseURL = baseURL;
        this.tokens = tokens;
        this.transport = transport;
        this.persist = persist;
        this.clientHeader = "Burin/" + clientVersion + " (" + platform + " " + osVersion() + ")";
    }

    public CloudSession(URI baseURL, CloudTokens tokens, CloudTransport transport) {
        this(baseURL, tokens, "0.1", "macOS", transport, t -> {});
    }

    public CloudSession(URI baseURL) {
        this(baseURL, null, com.evmevik.burin.core.catalog.CloudTransports.urlSession);
    }

    /** The OS version for the client header ("15.3"), from os.version. */
    static String osVersion() {
        // Splits on runs of non-digits: "15.3.1" gives 15.3 and "10.0.19045" gives 10.0; a missing
        // part reads as 0.
        String[] v = System.getProperty("os.version", "0.0").split("[^0-9]+");
        String major = v.length > 0 && !v[0].isEmpty() ? v[0] : "0";
        String minor = v.length > 1 && !v[1].isEmpty() ? v[1] : "0";
        return major + "." + minor;
    }

    public String clientHeader() {
        return clientHeader;
    }

    // The installation ID is set by the host; the session only presents it as
    // a header. Volatile so every thread's requests see it.
    public void setInstallationID(String id) {
        this.installationID = id;
    }

    public String installationID() {
        return installationID;
    }

    /** Live events: renew the access token after the live connection was
     * refused with {@code sentToken}, and report what became of the session.
     * When the current access token already differs from {@code sentToken},
     * another request renewed it meanwhile and nothing is refreshed. */
    public synchronized LiveEvents.LiveTokenRenewal renewAccessToken(String sentToken) {
        // Comparing against the token that was sent avoids a second refresh when a concurrent
        // request already renewed it.
        if (tokens != null && !tokens.accessToken().equals(sentToken)) {
            CloudLog.account.fine("Live events: the access token was renewed meanwhile; using the current one");
            return LiveEvents.LiveTokenRenewal.RENEWED;
        }

        try {
            if (refresh()) return LiveEvents.LiveTokenRenewal.RENEWED;
        } catch (CloudError e) {
            // Only an unverified account turns a refresh failure into SIGNED_OUT here; other
            // failures fall through to the final check, which reports by whether tokens remain.
            if (e.isEmailUnverified()) return LiveEvents.LiveTokenRenewal.SIGNED_OUT;
        } catch (RuntimeException ignored) {
        }

        return tokens == null ? LiveEvents.LiveTokenRenewal.SIGNED_OUT
            : LiveEvents.LiveTokenRenewal.FAILED;
    }

    // A finished-conversion notice wakes that conversion's poll early; without
    // one, every poll still wakes on its own timer and re-reads.
    final CloudConversions.ConversionWakeups conversionWakeups =
        new CloudConversions.ConversionWakeups();

    public void conversionFinished(String id) {
        conversionWakeups.wake(id);
    }

    public void wakeConversionPolls() {
        conversionWakeups.wakeAll();
    }

    public void setLiveEventsConnected(boolean connected) {
        conversionWakeups.setLive(connected);
    }

    public synchronized CloudTokens tokens() {
        return tokens;
    }

    public synchronized CloudUser user() {
        return tokens == null ? null : tokens.user();
    }

    public synchronized CloudSessionEnd ended() {
        return ended;
    }

    public void watch(BiConsumer<CloudTokens, CloudSessionEnd> watcher) {
        watchers.add(watcher);
    }

    /**
     * Adopt a session read again from the secret store: the tokens replace the
     * current ones and the watchers hear about it. A {@code null} read is
     * ignored.
     */
    public synchronized void adopt(CloudTokens t) {
        if (t == null) {
            return;
        }

        CloudUser u = t.user();
        CloudLog.account.info("Session read again from the secret store: account "
            + CloudLog.tag(u == null ? null : u.id()));
        tokens = t;
        // Adopting clears any previous ending and pending verification, the same way a fresh
        // sign-in does.
        ended = null;
        signedOutUnverified = null;
        tell(t, null);
    }

    // ---- the unverified-signup window --------------------------------

    /** The pending verification left by a session that ended unverified, if any. */
    public synchronized CloudVerificationNeeded pendingVerification() {
        return signedOutUnverified;
    }

    /**
     * Does something at this URL speak the Makivo Library wire protocol?
     * Unauthenticated, with a short timeout, and tolerant: any error reads
     * no. It does not go through the session's own calls, so it never touches
     * the session or its watchers.
     */
    public static boolean isServer(URI baseURL, CloudTransport transport) {
        CloudTransport.Request r = new CloudTransport.Request(
            "GET", URLText.appendingPath(baseURL, "v1/categories"),
            Map.of("Accept", "application/json"), null, 10);
        try {
            CloudTransport.Response http = transport.send(r);
            // Anything but a 200 whose body decodes as a category array means no.
            if (http.statusCode() != 200) return false;
            // The decoded list is not kept; decoding only checks that the reply has the right
            // shape.
            CatalogJson.decode(http.body(), n -> array(n, CloudCategory::fromJson));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // The same probe over the default URL-session transport.
    public static boolean isServer(URI baseURL) {
        return isServer(baseURL, com.evmevik.burin.core.catalog.CloudTransports.urlSession);
    }

    // ---- browse (public, no session needed) ---

    public synchronized List<CloudCategory> categories() {
        return get("v1/categories", List.of(), false,
            n -> array(n, CloudCategory::fromJson));
    }

    public synchronized List<CloudLicense> licenses() {
        return get("v1/licenses", List.of(), false,
            n -> array(n, CloudLicense::fromJson));
    }

    public synchronized CloudPage search(String query, String category, boolean commercialOnly,
                                         String sort, String cursor, int limit) {
        List<URLText.QueryItem> q = new ArrayList<>();
        q.add(new URLText.QueryItem("limit", String.valueOf(limit)));

        String words = ServicesText.trimWhitespace(query);
        if (!words.isEmpty()) {
            q.add(new URLText.QueryItem("q", words));
        }

        if (category != null && !category.isEmpty()) {
            q.add(new URLText.QueryItem("category", category));
        }

        if (commercialOnly) {
            q.add(new URLText.QueryItem("commercial", "true"));
        }

        if (sort != null) {
            q.add(new URLText.QueryItem("sort", sort));
        }

        if (cursor != null) {
            q.add(new URLText.QueryItem("cursor", cursor));
        }

        return get("v1/search", q, false, CloudPage::fromJson);
    }

    public CloudPage search(String query, String category, boolean commercialOnly) {
        return search(query, category, commercialOnly, null, null, 48);
    }

    public CloudPage search(String query) {
        return search(query, null, false);
    }

    public CloudPage feed(String section) {
        return feed(section, null, 48);
    }

    public synchronized CloudPage feed(String section, String cursor, int limit) {
        List<URLText.QueryItem> q = new ArrayList<>();
        q.add(new URLText.QueryItem("section", section));
        q.add(new URLText.QueryItem("limit", String.valueOf(limit)));

        if (cursor != null) {
            q.add(new URLText.QueryItem("cursor", cursor));
        }

        return get("v1/feed", q, false, CloudPage::fromJson);
    }

    /** A design by id or slug. */
    public synchronized CloudDesign design(String idOrSlug) {
        return get("v1/designs/" + segment(idOrSlug), List.of(), false, CloudDesign::fromJson);
    }

    // ---- accounts ----------------------------------------------------

    public synchronized CloudSignUp register(String email, String password, String displayName) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("email", email);
        body.put("password", password);
        if (displayName != null && !displayName.isEmpty()) {
            body.put("displayName", displayName);
        }

        try {
            return new CloudSignUp.SignedIn(signIn(call("POST", "v1/auth/register",
                List.of(), body, false)));
        } catch (CloudError e) {
            // An unverified signup leaves the session signed out and returns CheckEmail instead of
            // throwing.
            if (e.isEmailUnverified()) {
                return new CloudSignUp.CheckEmail(new CloudVerificationNeeded(email, e.message));
            }

            throw e;
        }
    }

    public synchronized CloudUser login(String email, String password) {
        return signIn(call("POST", "v1/auth/login", List.of(),
            Map.of("email", email, "password", password), false));
    }

    public synchronized void resendVerification(String email) {
        postSignedOut("v1/auth/resend-verification", Map.of("email", email));
    }

    /** Consume a signed-out pending verification: it is returned once, then cleared. */
    public synchronized CloudVerificationNeeded takeSignedOutUnverified() {
        CloudVerificationNeeded n = signedOutUnverified;
        signedOutUnverified = null;
        return n;
    }

    public synchronized void signOut() {
        // Best-effort revoke of this session's refresh token; the session ends
        // locally either way.
        CloudTokens t = tokens;
        if (t != null) {
            try {
                // The revoke is sent before the tokens are cleared, because it needs the refresh
                // token; its outcome is ignored.
                call("POST", "v1/auth/revoke", List.of(), Map.of("refreshToken", t.refreshToken()), false);
            } catch (RuntimeException ignored) {
            }
        }

        setTokens(null, null, "signed_out");
    }

    /**
     * Forget the session locally. Unlike {@link #signOut()} this makes no call
     * to the server.
     */
    public synchronized void forgetSession() {
        // Forgetting an already empty session does nothing, so watchers hear no extra change.
        if (tokens != null) {
            setTokens(null, null, "forgotten");
        }
    }

    /**
     * Delete the signed-in account. On success the session is forgotten
     * locally; a failure is rethrown, and forgets the session first only when
     * it reports that the session is no longer signed in.
     */
    public synchronized void deleteAccount(String password) {
        try {
            byte[] body = CatalogJson.MAPPER.writeValueAsBytes(Map.of("password", password));
            signedInData("POST", "v1/me/delete", List.of(), body);
        } catch (JsonProcessingException | RuntimeException e) {
            AccountDeletionError failure = AccountDeletionError.of(e);
            if (failure.kind == AccountDeletionError.Kind.NOT_SIGNED_IN) {
                forgetSession();
            }

            throw failure;
        }

        forgetSession();
    }

    public synchronized CloudUser refreshUser() {
        CloudUser u = get("v1/me", List.of(), true, CloudUser::fromJson);
        if (tokens != null) {
            // The tokens are kept and only the user is replaced; watchers and persist hear about
            // the change.
            setTokens(tokens.withUser(u));
        }

        return u;
    }

    public synchronized void resendVerification() {
        call("POST", "v1/auth/verify-email/resend", List.of(), null, true);
    }

    // ---- favourites --------------------------------------------------

    public record LikeState(boolean liked, int likes) {}

    public synchronized LikeState setLiked(boolean liked, String designID) {
        byte[] data = call(liked ? "PUT" : "DELETE",
            "v1/designs/" + segment(designID) + "/like", List.of(), null, true);
        return decode(data, n -> new LikeState(CatalogJson.bool(n, "liked"), CatalogJson.integer(n, "likes")));
    }

    /** The Favourites collection's id, importing the given design ids into it. */
    public synchronized String favouritesCollection(List<String> importing) {
        byte[] data = call("POST", "v1/me/favourites/import", List.of(),
            Map.of("designs", List.copyOf(importing)), true);
        return decode(data, n -> CatalogJson.string(n, "collectionId"));
    }

    public synchronized CloudPage collection(String id, String cursor, int limit) {
        List<URLText.QueryItem> q = new ArrayList<>();
        q.add(new URLText.QueryItem("limit", String.valueOf(limit)));
        if (cursor != null) {
            q.add(new URLText.QueryItem("cursor", cursor));
        }

        return get("v1/collections/" + segment(id), q, true,
            n -> CloudPage.fromJson(CatalogJson.required(n, "designs")));
    }

    public String favouritesCollection() {
        return favouritesCollection(List.of());
    }

    public CloudPage collection(String id) {
        return collection(id, null, 100);
    }

    public synchronized void setInCollection(String collectionID, String designID, boolean included) {
        call(included ? "PUT" : "DELETE",
            "v1/collections/" + segment(collectionID) + "/items/" + segment(designID),
            List.of(), null, true);
    }

    // ---- My Designs + publishing --------------------------------------

    public synchronized CloudPage myDesigns(String cursor) {
        List<URLText.QueryItem> q = new ArrayList<>();
        if (cursor != null) {
            q.add(new URLText.QueryItem("cursor", cursor));
        }

        return get("v1/me/designs", q, true, CloudPage::fromJson);
    }

    public CloudPage myDesigns() {
        return myDesigns(null);
    }

    public CloudDesign publish(CloudSubmission s) {
        return publish(s, p -> {});
    }

    /**
     * Publish a design: draft, version, media, publish.
     */
    public CloudDesign publish(CloudSubmission s, Consumer<String> progress) {
        progress.accept("Creating the design\u2026");
        Map<String, Object> design = new LinkedHashMap<>();
        design.put("title", s.title());
        design.put("summary", s.summary());
        design.put("category", s.category());
        design.put("license", s.license());
        design.put("tags", s.tags());

        String createdID = post("v1/designs", design, n -> CatalogJson.string(n, "id"));
        String id = segment(createdID);

        progress.accept("Uploading " + s.filename() + "\u2026");
        String file = upload(s.file(), s.filename(), "design");

        Map<String, Object> version = new LinkedHashMap<>();
        version.put("files", List.of(Map.of("uploadId", file, "role", "design")));
        // Width and height are sent only when positive; zero leaves them unset.
        if (s.width() > 0) version.put("width", s.width());
        if (s.height() > 0) version.put("height", s.height());
        synchronized (this) {
            call("POST", "v1/designs/" + id + "/versions", List.of(), version, true);
        }

        progress.accept("Uploading the preview\u2026");
        String thumb = upload(s.thumbnailPNG(), "thumbnail.png", "media");
        synchronized (this) {
            call("POST", "v1/designs/" + id + "/media", List.of(),
                Map.of("uploadId", thumb, "kind", "thumbnail"), true);
        }

        progress.accept("Publishing\u2026");
        return post("v1/designs/" + id + "/publish", null, CloudDesign::fromJson);
    }

    /** One whole-file upload: declare, transfer (in one request or in signed
     * parts), complete, then wait out the server's check to a terminal state.
     * Returns the upload id. */
    public String upload(byte[] data, String filename, String purpose) {
        String sha = sha256Hex(data);
        Map<String, Object> start = new LinkedHashMap<>();
        start.put("filename", filename);
        start.put("bytes", data.length);
        start.put("sha256", sha);
        start.put("purpose", purpose);

        Started started = post("v1/uploads", start, Started::fromJson);

        List<Map<String, Object>> parts = new ArrayList<>();
        if (started.request != null) {
            put(data, started.request.url, started.request.headers);
        } else if (started.parts != null && started.partSize != null && started.partSize > 0) {
            int size = started.partSize;
            for (Part p : started.parts) {
                // Parts are numbered from 1: with partSize 5 MiB, part 3 starts at byte 10 MiB.
                // The last part is cut at data.length, so it can be shorter.
                int from = (p.partNumber - 1) * size;
                byte[] chunk = Arrays.copyOfRange(data, from, Math.min(data.length, from + size));
                String etag = put(chunk, p.request.url, p.request.headers);
                Map<String, Object> done = new LinkedHashMap<>();
                done.put("partNumber", p.partNumber);
                done.put("etag", etag);
                parts.add(done);
            }
        }

        String path = "v1/uploads/" + segment(started.id);
        // With no multipart parts (a single request, or nothing to send), complete is sent as an
        // empty object.
        Map<String, Object> complete = parts.isEmpty() ? Map.of() : Map.of("parts", parts);
        UploadView view = post(path + "/complete", complete, UploadView::fromJson);

        int polls = 0;
        while (view.status.equals("checking") || view.status.equals("scanning")) {
            // A cap of 620 polls: 20 at 0.1 s, then 600 at 1 s, about 10 minutes and 2 seconds.
            // Reaching it leaves a non-valid status, which is rejected below.
            if (polls >= 620) break;
            // Short polls first, then one per second.
            try {
                Thread.sleep(polls < 20 ? 100 : 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancellationException("Upload check interrupted");
            }
            view = getSignedIn(path, UploadView::fromJson);
            polls++;
        }

        // Any status other than "valid", including one still being checked when the cap is
        // reached, is reported as a 422 upload_rejected.
        if (!view.status.equals("valid")) {
            throw new CloudError(422, "upload_rejected",
                view.reason != null ? view.reason : "The server did not accept " + filename + ".");
        }

        return started.id;
    }

    // ---- moderation ---------------------------------------------------

    public synchronized void moderate(String targetType, String targetID, String action) {
        call("POST", "internal/moderation/" + segment(targetType) + "/" + segment(targetID)
            + "/" + segment(action), List.of(), null, true);
    }

    // ---- device activation ---------------------------------------------

    /**
     * Lease a seat for the calling device. The seat limit is the server's;
     * the session does not enforce it.
     */
    public synchronized SeatLease lease(String installationID, String deviceName,
                                        String platform, String appVersion) {
        return post("v1/licenses/lease",
            Map.of("installationId", installationID, "deviceName", deviceName,
                "platform", platform, "appVersion", appVersion),
            SeatLease::fromNode);
    }

    /** The signed-in account's licenses. */
    public synchronized LicenseList myLicenses() {
        return getSignedIn("v1/me/licenses", LicenseList::fromNode);
    }

    /** Deactivate a device, freeing its seat. */
    public synchronized void deactivate(String installationID) {
        deleteSignedIn("v1/me/devices/" + segment(installationID));
    }

    /**
     * Ask the server to mail a password-reset link. Sent signed out; a failure
     * is logged and rethrown.
     */
    public synchronized void requestPasswordReset(String email) {
        try {
            postSignedOut("v1/auth/password-reset", Map.of("email", email));
        } catch (CloudError e) {
            CloudLog.account.warning("Password reset: HTTP " + e.status + " " + e.code);

            throw e;
        } catch (RuntimeException e) {
            CloudLog.account.warning("Password reset: no answer (" + e.getClass().getSimpleName() + ")");
            throw e;
        }

        CloudLog.account.info("Password reset requested for " + CloudLog.mask(email));
    }

    // ---- billing ------------------------------------------------------

    @Override
    public synchronized CheckoutSession startCheckout(String product) {
        String[] s = post("v1/billing/checkout", Map.of("product", product),
            n -> new String[]{CatalogJson.string(n, "url"), CatalogJson.optString(n, "sessionId")});
        URI url = null;
        try {
            url = new URI(s[0]);
        } catch (URISyntaxException ignored) {
        }
        // Only http and https checkout addresses are accepted; anything else, or an address that
        // doesn't parse, is rejected with bad_url.
        if (url == null || (!"https".equals(url.getScheme()) && !"http".equals(url.getScheme()))) {
            throw new CloudError(0, "bad_url", "The server sent a checkout address Makivo can't open.");
        }

        return new CheckoutSession(url, s[1]);
    }

    @Override
    public synchronized CheckoutStatus checkoutStatus(String sessionID) {
        return getSignedIn("v1/billing/checkout/" + segment(sessionID), CheckoutStatus::fromNode);
    }

    // ---- tool library sync --------------------------------------

    public synchronized ToolSyncPull toolSyncPull(long since, String library) {
        List<URLText.QueryItem> query = new ArrayList<>();
        query.add(new URLText.QueryItem("since", String.valueOf(since)));
        if (library != null) query.add(new URLText.QueryItem("library", library));
        return parsePull(signedInData("GET", "v1/toolsync", query, null));
    }

    public synchronized ToolSyncPushResult toolSyncPush(String library, String device,
                                                        List<ToolSyncChange> changes) {
        return parsePushResult(signedInData("POST", "v1/toolsync", List.of(),
                encodePush(library, device, changes)));
    }

    /** Erase the whole synced tool library. */
    public synchronized void toolSyncWipe() {
        deleteSignedIn("v1/toolsync");
    }

    // ---- preference sync (the synced subset of settings) ----

    @Override
    public String prefsAccountID() {
        CloudUser u = user();
        return u == null ? null : u.id();
    }

    @Override
    public synchronized RemotePrefs prefsPull(Long since) {
        List<URLText.QueryItem> query = since == null
                ? List.of() : List.of(new URLText.QueryItem("since", String.valueOf(since)));
        return parsePrefs(signedInData("GET", "v1/prefs", query, null, prefsTimeout));
    }

    @Override
    public synchronized RemotePrefs prefsPush(Map<String, String> set, Long baseRevision, String device) {
        return parsePrefs(signedInData("PUT", "v1/prefs", List.of(),
                encodePrefsPush(set, baseRevision, device), prefsTimeout));
    }

    /** Encode a push body: {@code {"baseRevision"?: n, "device"?: "", "set": {key: value}}},
     * each value the stored JSON text re-emitted as one JSON value (unparseable
     * text becomes {@code null}), keys in lexicographic order. */
    public static byte[] encodePrefsPush(Map<String, String> set, Long baseRevision, String device) {
        // The TreeMap gives lexicographic key order, so the same settings always encode to the
        // same bytes.
        Map<String, Object> values = new TreeMap<>();
        for (Map.Entry<String, String> e : set.entrySet()) {
            JsonNode v;
            try {
                // Each value is stored JSON text; readTree returns null for empty text, and both
                // that and a parse error are sent as JSON null.
                v = BurinJson.mapper().readTree(e.getValue());
            } catch (Exception ex) {
                v = null;
            }
            values.put(e.getKey(), v == null ? NullNode.getInstance() : v);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        if (baseRevision != null) body.put("baseRevision", baseRevision);
        if (device != null && !device.isEmpty()) body.put("device", device);
        body.put("set", values);
        return BurinJson.encode(body);
    }

    /**
     * Parse a {@code GET}/{@code PUT /v1/prefs} reply. One malformed entry
     * rejects the whole reply with an {@code unreadable} {@link CloudError}.
     */
    public static RemotePrefs parsePrefs(byte[] data) {
        JsonNode o;
        try {
            o = BurinJson.mapper().readTree(data);
        } catch (Exception e) {
            o = null;
        }
        // A reply whose top-level revision is missing or not a number is rejected before any
        // entries are read.
        if (o == null || !o.isObject() || o.get("revision") == null || !o.get("revision").isNumber()) {
            throw unreadablePrefs("revision");
        }
        Map<String, RemotePrefs.Pref> prefs = new TreeMap<>();
        JsonNode ps = o.get("prefs");
        if (ps != null && ps.isObject()) {
            for (Map.Entry<String, JsonNode> e : ps.properties()) {
                JsonNode p = e.getValue();
                JsonNode rev = p.get("revision");
                Instant at = prefsDate(p.get("updatedAt"));
                // Every entry needs a numeric revision and a readable updatedAt, or the whole
                // reply is rejected and nothing is applied.
                if (!p.isObject() || rev == null || !rev.isNumber() || at == null) {
                    throw unreadablePrefs(e.getKey());
                }
                JsonNode v = p.get("value");
                // An absent value and a JSON null are both kept as the text "null".
                String json = (v == null || v.isNull()) ? "null" : v.toString();
                prefs.put(e.getKey(), new RemotePrefs.Pref(json, at, rev.longValue()));
            }
        }
        return new RemotePrefs(o.get("revision").longValue(), bool(o, "full"), prefs);
    }

    /** The "unreadable" failure for a preferences reply. */
    static CloudError unreadablePrefs(String what) {
        return new CloudError(0, "unreadable",
                "The Makivo server sent a preferences reply Makivo can't read (" + what
                + "). Nothing was changed.");
    }

    /** An instant for a per-key {@code updatedAt}: a JSON number of seconds
     * since 1970 or an ISO-8601 timestamp with offset; anything else
     * {@code null}. */
    static Instant prefsDate(JsonNode v) {
        if (v == null) return null;
        // Fractional seconds are kept to the millisecond: 1.2345 becomes 1234.5 ms, rounded to
        // 1235.
        if (v.isNumber()) return Instant.ofEpochMilli(Math.round(v.doubleValue() * 1000.0));
        if (!v.isTextual()) return null;
        try {
            // The timestamp needs an offset; a local date-time without one is not parsed and reads
            // as null.
            return OffsetDateTime.parse(v.textValue()).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** The "unreadable" failure for a tool-library reply. */
    static CloudError unreadableToolSync(String what) {
        return new CloudError(0, "unreadable",
                "The Makivo server sent a tool library reply Makivo can't read ("
                        + what + "). Nothing was changed.");
    }

    /** Encode a push body: {@code {"device","changes":[{"id","baseRev","tool"|"deleted"}],
     * "library"?: str}}. An upsert carries the tool, a delete carries a
     * {@code deleted: true} marker instead. */
    public static byte[] encodePush(String library, String device, List<ToolSyncChange> changes) {
        List<Map<String, Object>> list = new ArrayList<>(changes.size());
        for (ToolSyncChange c : changes) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", ToolSyncEngine.key(c.id));
            m.put("baseRev", c.baseRev);
            // A change with no tool is sent as a delete.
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

    /**
     * Parse a {@code GET /v1/toolsync} reply. Every record is validated (a
     * malformed id, revision, or tool rejects the whole reply).
     */
    public static ToolSyncPull parsePull(byte[] data) {
        JsonNode o = parseObject(data, "pull");
        JsonNode library = o.get("libraryId");
        JsonNode rev = o.get("rev");
        JsonNode changes = o.get("changes");
        if (library == null || !library.isTextual() || rev == null || !rev.isNumber()
                || changes == null || !changes.isArray()) {
            throw unreadableToolSync("pull");
        }
        List<ToolSyncRecord> records = new ArrayList<>();
        for (JsonNode r : changes) {
            // A non-object entry fails the whole reply; in parsePushResult the same check comes
            // after the field reads, which give null on non-objects.
            if (!r.isObject()) throw unreadableToolSync("pull");
            JsonNode id = r.get("id");
            JsonNode rrev = r.get("rev");
            if (id == null || !id.isTextual() || rrev == null || !rrev.isNumber()) {
                throw unreadableToolSync("record");
            }
            records.add(new ToolSyncRecord(
                id.textValue(),
                rrev.longValue(),
                bool(r, "deleted"),
                toolJSON(r.get("tool"))));
        }
        return new ToolSyncPull(library.textValue(), rev.longValue(), bool(o, "full"),
            intOr(o, "tools", 0), intOr(o, "maxTools", 5000), records);
    }

    /**
     * Parse a {@code POST /v1/toolsync} reply, validated whole like
     * {@link #parsePull}.
     */
    public static ToolSyncPushResult parsePushResult(byte[] data) {
        JsonNode o = parseObject(data, "push");
        JsonNode library = o.get("libraryId");
        JsonNode rev = o.get("rev");
        JsonNode from = o.get("fromRev");
        JsonNode results = o.get("results");
        if (library == null || !library.isTextual() || rev == null || !rev.isNumber()
                || from == null || !from.isNumber() || results == null || !results.isArray()) {
            throw unreadableToolSync("push");
        }
        List<ToolSyncResult> list = new ArrayList<>();
        for (JsonNode r : results) {
            JsonNode id = r.get("id");
            JsonNode status = r.get("status");
            JsonNode rrev = r.get("rev");
            if (!r.isObject() || id == null || !id.isTextual() || status == null
                    || !status.isTextual() || rrev == null || !rrev.isNumber()) {
                throw unreadableToolSync("result");
            }
            list.add(new ToolSyncResult(
                id.textValue(),
                status.textValue(),
                rrev.longValue(),
                bool(r, "deleted"),
                toolJSON(r.get("tool"))));
        }
        return new ToolSyncPushResult(library.textValue(), from.longValue(), rev.longValue(), intOr(o, "tools", 0), list);
    }

    /** Parse a tool-sync reply body, failing closed ({@code unreadable}) when it
     * isn't a JSON object. */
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

    /** A boolean field; absent or non-boolean reads as false. */
    private static boolean bool(JsonNode o, String key) {
        JsonNode v = o.get(key);
        return v != null && v.isBoolean() && v.booleanValue();
    }

    /** An optional integer (absent or non-numeric reads as the fallback). */
    private static int intOr(JsonNode o, String key, int fallback) {
        JsonNode v = o.get(key);
        return v != null && v.isNumber() ? v.intValue() : fallback;
    }

    /** The JSON bytes of a record's tool value. Null for an absent or
     * {@code null} value (a delete); a present value must be an object or
     * array, anything else rejects the whole reply. */
    private static byte[] toolJSON(JsonNode v) {
        if (v == null || v.isNull()) return null;
        if (!v.isObject() && !v.isArray()) throw unreadableToolSync("tool");
        return ToolSyncJson.serialization(v);
    }

    // ---- Public Files (the cloud-files wire, CloudFilesWire) -----------------

    // The data legs (sendUploadBytes, fetchBytes) go to signed URLs without the
    // session's token; start, complete and the download link are tokened JSON
    // calls.

    @Override
    public CloudFilesChanges filesChanges(long since) {
        return CloudFilesWire.parseChanges(signedInData("GET", "v1/files",
                List.of(new URLText.QueryItem("since", String.valueOf(since))), null));
    }

    @Override
    public CloudFileUploadStart startFileUpload(CloudFileUploadRequest request) {
        try {
            return CloudFilesWire.parseStart(signedInData("POST", "v1/files", List.of(),
                    CloudFilesWire.encodeStart(request)));
        } catch (CloudError e) {
            if (e.status == 409) {
                // A 409 becomes CloudFileConflict, carrying the conflicting row parsed from the
                // error body when a body was sent.
                throw new CloudFileConflict(e.body == null ? null : CloudFilesWire.conflictRow(e.body));
            }

            throw e;
        }
    }

    @Override
    public String sendUploadBytes(byte[] data, CloudSignedRequest request) {
        return put(data, request.url(), request.headers());
    }

    @Override
    public CloudFile completeFileUpload(String id, List<CloudFilesServer.PartTag> parts) {
        byte[] json = CloudFilesWire.encodeComplete(parts);
        double waited = 0;
        while (true) {
            byte[] data;
            try {
                data = signedInData("POST", "v1/files/uploads/" + segment(id) + "/complete", List.of(), json);
            } catch (CloudError e) {
                if (e.status == 409) {
                    throw new CloudFileConflict(e.body == null ? null : CloudFilesWire.conflictRow(e.body));
                }

                throw e;
            }

            CloudFile row = CloudFilesWire.row(data);
            if (row != null) return row;
            // Only a "checking" reply is polled again; any other reply with no row, or 600 s of
            // waiting, is unreadable.
            if (!"checking".equals(CloudFilesWire.status(data)) || waited >= 600) {
                throw CloudFilesWire.unreadable("complete");
            }

            // Half-second pauses for the first 5 s of waiting (ten polls), then 2 s each; waited
            // counts sleep time, not time spent on requests.
            double pause = waited < 5 ? 0.5 : 2.0;
            try {
                Thread.sleep((long) (pause * 1000));
                waited += pause;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancellationException("Upload check interrupted");
            }
        }
    }

    @Override
    public URI fileDownloadURL(String id) {
        URI url = CloudFilesWire.parseDownload(signedInData("GET",
                "v1/files/" + segment(id) + "/download", List.of(), null));
        if (url == null) throw CloudFilesWire.unreadable("download");
        return url;
    }

    @Override
    public CloudFile putFileThumbnail(String id, byte[] png) {
        return CloudFilesWire.row(signedInData("PUT", "v1/files/" + segment(id) + "/thumbnail",
                List.of(), png, "image/png"));
    }

    @Override
    public CloudFile trashFile(String id, boolean permanent) {
        List<URLText.QueryItem> q = permanent ? List.of(new URLText.QueryItem("permanent", "true")) : List.of();
        return CloudFilesWire.row(signedInData("DELETE", "v1/files/" + segment(id), q, null));
    }

    @Override
    public CloudFile restoreFile(String id) {
        return CloudFilesWire.row(signedInData("POST", "v1/files/" + segment(id) + "/restore", List.of(), null));
    }

    @Override
    public CloudFilesUsage filesUsage() {
        return CloudFilesWire.parseUsage(signedInData("GET", "v1/files/usage", List.of(), null));
    }

    @Override
    public byte[] fetchBytes(URI url) {
        return fetch(url.toString());
    }

    @Override
    public byte[] fileThumbnail(String id) {
        // The tokened link lookup returns a signed URL, which is then fetched
        // without the token; a reply without a URL is taken as the image itself.
        byte[] data = signedInData("GET", "v1/files/" + segment(id) + "/thumbnail/link",
                List.of(), null);
        URI url = CloudFilesWire.parseDownload(data);
        // The signed URL is fetched without the session's token.
        return url != null ? fetch(url.toString()) : data;
    }

    // ---- transport ----------------------------------------------------

    /** A signed upload/download URL with its headers. */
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
                if (!o.isObject()) throw new CatalogJson.DecodingError("\"headers\" is not an object.");
                for (Map.Entry<String, JsonNode> e : o.properties()) {
                    if (!e.getValue().isTextual()) throw new CatalogJson.DecodingError("A header isn't a string.");
                    h.put(e.getKey(), e.getValue().textValue());
                }
            }

            return new Signed(CatalogJson.string(n, "url"), h);
        }
    }

    /** One part of a multipart upload: its number and signed request. */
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

    /** Upload-start response: {@code id} plus a single {@code request}, or a
     * {@code partSize} and multipart {@code parts}. */
    private static final class Started {
        final String id;
        final Signed request;
        final Integer partSize;
        final List<Part> parts;

        // Each of request, partSize and parts is null when absent; an "id"
        // alone means there is nothing to transfer before completing.
        Started(String id, Signed request, Integer partSize, List<Part> parts) {
            this.id = id;
            this.request = request;
            this.partSize = partSize;
            this.parts = parts;
        }

        static Started fromJson(JsonNode n) {
            // A "request" key that is present but null still goes through Signed.fromJson.
            Signed r = CatalogJson.present(n, "request") ? Signed.fromJson(n.get("request")) : null;
            return new Started(CatalogJson.string(n, "id"), r,
                CatalogJson.optInteger(n, "partSize"), CatalogJson.optArray(n, "parts", Part::fromJson));
        }
    }

    /** Just what the poll needs: the status and the reason, not the whole upload. */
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

    private <T> T get(String path, List<URLText.QueryItem> query, boolean signedIn, Function<JsonNode, T> read) {
        return decode(call("GET", path, query, null, signedIn), read);
    }

    private byte[] call(String method, String path, List<URLText.QueryItem> query,
                        Map<String, Object> body, boolean signedIn) {

        byte[] data = null;
        if (body != null) {
            try {
                data = CatalogJson.MAPPER.writeValueAsBytes(body);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
        }

        return callRaw(method, path, query, data, signedIn, 30);
    }

    private byte[] callRaw(String method, String path, List<URLText.QueryItem> query,
                           byte[] json, boolean signedIn, double timeout) {
        return callRaw(method, path, query, json, signedIn, timeout, Map.of());
    }

    private byte[] callRaw(String method, String path, List<URLText.QueryItem> query,
                           byte[] json, boolean signedIn, double timeout, Map<String, String> headers) {
        // A signed-in call with no session fails here before any network traffic, so nothing
        // reaches the server without a token.
        if (signedIn && tokens == null) {
            throw CloudError.notSignedIn;
        }

        // Present the session's access token (never on v1/auth/ paths). On a
        // 401, first retry with the current token if it changed since this
        // request was sent; if that still fails, refresh once and retry. A
        // public read whose refresh did not renew the session falls back to an
        // anonymous request.
        String sent = (tokens == null || path.startsWith("v1/auth/")) ? null
            : tokens.accessToken();
        CloudTransport.Response first = send(method, path, query, json, sent, timeout, headers);
        // The first retry only re-sends the token that is current now; it costs no refresh when
        // another thread already renewed the session while this request was in flight.
        if (first.statusCode() == 401 && tokens != null && !path.startsWith("v1/auth/")) {
            CloudTokens now = tokens;
            // now is never null here, because the condition above checked tokens and this code
            // holds the monitor, but the check is kept defensively.
            if (now != null && !now.accessToken().equals(sent)) {
                first = send(method, path, query, json, now.accessToken(), timeout, headers);
                if (first.statusCode() != 401) {
                    return check(first);
                }
            }
        }

        // This check runs again because the retry above may also have answered 401; a refresh
        // happens at most once per call.
        if (first.statusCode() == 401 && tokens != null && !path.startsWith("v1/auth/")) {
            boolean renewed = false;
            try {
                renewed = refresh();
            } catch (CloudError e) {
                // An unverified account ended the session; a public read still
                // goes on anonymously, a signed-in request reports the failure.
                if (!(e.isEmailUnverified() && !signedIn)) {
                    throw e;
                }
            }

            if (renewed) {
                CloudTransport.Response retried = send(method, path, query, json,
                    tokens == null ? null : tokens.accessToken(), timeout, headers);
                return check(retried);
            }

            // A public read never fails only because the session went stale: it is sent again
            // without any token.
            if (!signedIn) {
                CloudTransport.Response anon = send(method, path, query, json, null, timeout, headers);
                return check(anon);
            }
        }

        return check(first);
    }

    private CloudTransport.Response send(String method, String path, List<URLText.QueryItem> query,
                                         Map<String, Object> body, String token) {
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

    private CloudTransport.Response send(String method, String path, List<URLText.QueryItem> query,
                                         byte[] data, String token) {
        return send(method, path, query, data, token, 30);
    }

    private CloudTransport.Response send(String method, String path, List<URLText.QueryItem> query,
                                         byte[] data, String token, double timeout) {
        return send(method, path, query, data, token, timeout, Map.of());
    }

    private CloudTransport.Response send(String method, String path, List<URLText.QueryItem> query,
                                         byte[] data, String token, double timeout, Map<String, String> extra) {
        URI url = URLText.withQuery(URLText.appendingPath(baseURL, path), query);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Burin-Client", clientHeader);

        // The app's installation ID, when the host assigned one.
        String installation = installationID;
        if (installation != null) {
            headers.put("X-Makivo-Installation", installation);
        }
        headers.put("Accept", "application/json");

        // Synced data is written from other devices, so these reads must not
        // be answered from a cache.
        if (path.startsWith("v1/toolsync") || path.startsWith("v1/prefs")
            || path.startsWith("v1/files"))
        {
            headers.put("Cache-Control", "no-cache");
        }

        if (token != null) {
            headers.put("Authorization", "Bearer " + token);
        }

        if (data != null) {
            headers.put("Content-Type", "application/json");
        }

        // Extra headers are added last, so a caller's Content-Type replaces the JSON default.
        headers.putAll(extra);

        return transport.send(new CloudTransport.Request(method, url, headers, data, timeout));
    }

    synchronized byte[] signedInData(String method, String path, List<URLText.QueryItem> query, byte[] json) {
        return callRaw(method, path, query, json, true, 30);
    }

    synchronized byte[] signedInData(String method, String path, List<URLText.QueryItem> query,
                                     byte[] json, double timeout) {
        return callRaw(method, path, query, json, true, timeout);
    }

    /** A signed request with a custom content type, which overrides the
     * default JSON one. */
    synchronized byte[] signedInData(String method, String path, List<URLText.QueryItem> query,
                                     byte[] body, String contentType) {
        return callRaw(method, path, query, body, true, 30, Map.of("Content-Type", contentType));
    }

    /**
     * Exchange the session's refresh token for new tokens. Returns {@code true}
     * when the session was renewed. A refusal only ends the session while it
     * still holds the grant that was sent; when the grant changed meanwhile,
     * the answer is whether a session is still held. An unverified account
     * ends the session and the failure is rethrown.
     */
    private boolean refresh() {
        CloudTokens t = tokens;
        if (t == null) return false;

        CloudTransport.Response http;
        try {
            http = send("POST", "v1/auth/refresh", List.of(),
                Map.of("refreshToken", t.refreshToken()), null);
        } catch (RuntimeException e) {
            CloudLog.account.warning("Token refresh: no answer (" + e.getClass().getSimpleName() + ")");

            throw e;
        }

        CloudTokens fresh = null;
        // A 200 whose body does not decode as tokens is handled as a failed refresh, not as an
        // exception.
        if (http.statusCode() == 200) {
            try {
                fresh = CatalogJson.decode(http.body(), CloudTokens::fromJson);
            } catch (RuntimeException ignored) {
                fresh = null;
            }
        }

        if (fresh == null) {
            CloudError e = error(http.statusCode(), http.body());
            CloudLog.account.warning("Token refresh: HTTP " + http.statusCode() + " " + e.code);
            // A refusal of a grant that is no longer held says nothing about the current session,
            // so it must not end it; the answer is just whether any session is still held.
            boolean current = tokens != null && tokens.refreshToken().equals(t.refreshToken());

            if (!current) {
                return tokens != null;
            }

            // The pending verification is recorded before the tokens are cleared, because
            // setTokens(null, ...) keeps it only when no new session is set.
            if (e.isEmailUnverified()) {
                String email = t.user() != null && t.user().email() != null
                    ? t.user().email() : "";

                signedOutUnverified = new CloudVerificationNeeded(email, e.message);
                setTokens(null, CloudSessionEnd.EMAIL_UNVERIFIED, "email_unverified");

                throw e;
            }

            // Only 400 and 401 end the session; any other status (for example a 5xx) leaves the
            // tokens in place so a later refresh can still succeed.
            if (http.statusCode() == 401 || http.statusCode() == 400) {
                setTokens(null, CloudSessionEnd.REFUSED, "refused");
            }

            return false;
        }

        CloudLog.account.info("Token refresh: HTTP " + http.statusCode());

        setTokens(fresh);

        return true;
    }

    private CloudUser signIn(byte[] data) {
        CloudTokens t = decode(data, CloudTokens::fromJson);
        setTokens(t);

        CloudUser u = t.user();
        CloudLog.account.info("Signed in: account " + CloudLog.tag(u == null ? null : u.id())
            + ", " + CloudLog.mask(u == null ? null : u.email()));

        return u;
    }

    private void setTokens(CloudTokens t) {
        if (t == null) {
            throw new IllegalArgumentException("A session ends with setTokens(null, end, why)");
        }

        setTokens(t, null, null);
    }

    /**
     * Ends or replaces the session, persists the result and tells the watchers. ended is set only
     * while no tokens are held, so a new session always clears it.
     */
    private void setTokens(CloudTokens t, CloudSessionEnd end, String why) {
        tokens = t;
        ended = t == null ? end : null;
        // A new session supersedes any pending verification left over from a
        // previous ending, just like `ended`.
        if (t != null) {
            signedOutUnverified = null;
        } else {
            CloudLog.account.log(end == null ? Level.INFO : Level.WARNING,
                "Session cleared: " + why);
        }

        // persist receives null when the session ends, so the host's secret store is cleared along
        // with the tokens.
        persist.accept(t);
        tell(t, ended);
    }

    /**
     * One failing watcher is logged and skipped, so the rest still hear the change and the session
     * state stays set.
     */
    private void tell(CloudTokens t, CloudSessionEnd end) {
        for (BiConsumer<CloudTokens, CloudSessionEnd> w : watchers) {
            try {
                w.accept(t, end);
            } catch (RuntimeException e) {
                CloudLog.account.warning("A session watcher failed: " + e.getClass().getSimpleName());
            }
        }
    }

    private <T> T decode(byte[] data, Function<JsonNode, T> read) {
        try {
            return CatalogJson.decode(data, read);
        } catch (RuntimeException e) {
            // Any decoding failure becomes one "unreadable" CloudError, status 0, carrying the
            // decoder's message.
            throw new CloudError(0, "unreadable",
                "The Library server sent a reply Makivo can't read: " + e.getMessage());
        }
    }

    private static byte[] check(CloudTransport.Response r) {
        if (r.statusCode() >= 200 && r.statusCode() < 300) {
            return r.body();
        }

        throw error(r.statusCode(), r.body());
    }

    static CloudError error(int status, byte[] body) {
        try {
            JsonNode e = CatalogJson.required(CatalogJson.parse(body), "error");
            return new CloudError(status, CatalogJson.string(e, "code"),
                CatalogJson.string(e, "message"), body);
        } catch (RuntimeException ignored) {
            // An error body that does not carry error.code and error.message falls back to the
            // code http_<status>, such as http_502.
            return new CloudError(status, "http_" + status,
                "The Library server returned an error (" + status + ").", body);
        }
    }

    static String segment(String s) {
        // Percent-encodes everything outside RFC 3986 unreserved and sub-delims plus ':' and '@';
        // '/', '?' and '#' are encoded, so an id cannot add path segments or a query.
        return URLText.percentEncode(s, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~!$&'()*+,;=:@");
    }

    static String sha256Hex(byte[] data) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder b = new StringBuilder(64);
            for (byte x : h) {
                // Masking with 0xff stops negative bytes from sign-extending, so every byte prints
                // as exactly two lowercase hex digits.
                b.append(String.format(Locale.ROOT, "%02x", x & 0xff));
            }

            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- conversion transport ------------------------------------------

    /** The timing of conversion polls. */
    public synchronized CloudConversions.ConversionPolling conversionPolling() {
        return conversionPolling;
    }

    public synchronized void setConversionPolling(CloudConversions.ConversionPolling p) {
        conversionPolling = p;
    }

    // Raw bytes from a signed URL: no auth header, error bodies decoded only
    // on failure.
    byte[] fetch(String url) {
        URI u = URLText.url(url);
        if (u == null) {
            throw new CloudError(0, "bad_url", "The server sent a download address Makivo can't use.");
        }

        // Signed URLs get no session headers and a 300 s timeout, since they carry whole files.
        CloudTransport.Response http = transport.send(
            new CloudTransport.Request("GET", u, Map.of(), null, 300));
        if (http.statusCode() >= 200 && http.statusCode() < 300) {
            return http.body();
        }

        throw error(http.statusCode(), http.body());
    }

    /** Whole-file PUT to a signed URL, returning the ETag (empty when the
     * reply has none). */
    private String put(byte[] data, String url, Map<String, String> headers) {
        URI u = URLText.url(url);
        if (u == null) {
            throw new CloudError(0, "bad_url", "The server sent an upload address Makivo can't use.");
        }

        CloudTransport.Response http = transport.send(
            new CloudTransport.Request("PUT", u, headers, data, 300));
        if (!(http.statusCode() >= 200 && http.statusCode() < 300)) {
            throw error(http.statusCode(), http.body());
        }

        String etag = http.header("ETag");
        // An absent ETag comes back as the empty string, and for a multipart upload that empty
        // string is sent in the completion list as it is.
        return etag != null ? etag : "";
    }

    // ---- downloadable conversion -----------------------------------------

    /** Start a conversion of an uploaded file; {@code options} carries the
     * deflection when one is given, and {@code kind} goes as its raw wire
     * value. */
    public CloudConversions.ConversionJob startConversion(String uploadID,
                                                          CloudConversions.ConversionKind kind,
                                                          Double deflectionMM) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("kind", kind.rawValue);
        body.put("uploadId", uploadID);
        if (deflectionMM != null) {
            body.put("options", Map.of("deflectionMM", deflectionMM));
        }

        return post("v1/conversions", body, CloudConversions.ConversionJob::fromJson);
    }

    public CloudConversions.ConversionJob startConversion(String uploadID) {
        return startConversion(uploadID, CloudConversions.ConversionKind.stepToMesh, null);
    }

    // The inline handoff: the design document sent as one JSON value in the
    // body. Unparseable input is rejected before the round trip.
    public CloudConversions.ConversionJob startConversion(byte[] design,
                                                          CloudConversions.ConversionKind kind) {
        JsonNode object;
        try {
            object = CatalogJson.MAPPER.readTree(design);
        } catch (IOException | RuntimeException e) {
            object = null;
        }
        // Empty input can parse to a missing node; it is rejected with bad_design before anything
        // is sent.
        if (object == null || object.isMissingNode()) {
            throw new CloudError(400, "bad_design", "The design couldn't be read.");
        }

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("kind", kind.rawValue);
        body.put("design", object);

        return post("v1/conversions", body, CloudConversions.ConversionJob::fromJson);
    }

    public CloudConversions.ConversionJob startConversion(byte[] design) {
        return startConversion(design, CloudConversions.ConversionKind.designToStep);
    }

    public CloudConversions.ConversionJob conversion(String id) {
        return getSignedIn("v1/conversions/" + segment(id), CloudConversions.ConversionJob::fromJson);
    }

    public void cancelConversion(String id) {
        deleteSignedIn("v1/conversions/" + segment(id));
    }

    // ---- STEPMeshConverter ----------

    @Override
    public STEPMeshConverter.Conversion convertSTEP(byte[] data, String filename,
                                                    Consumer<String> progress) {
        STEPMeshConversion.checkSize(data);

        // Checked before the upload, so a signed-out call sends nothing; any RuntimeException is
        // then passed through ConversionErrors.wrap.
        if (tokens() == null) throw CloudConversions.ConversionErrors.notSignedIn;
        try {
            progress.accept("Uploading " + filename + " to Burin Cloud\u2026");
            String upload = upload(data, filename, "convert");
            // The upload's own interrupt ends with a CancellationException; this check catches an
            // interrupt that arrived once the upload had finished.
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("STEP conversion stopped");
            }

            progress.accept("Starting the conversion\u2026");
            CloudConversions.ConversionJob started = startConversion(upload);

            Finished f = finish(started, "Converting " + filename + " on Burin Cloud\u2026", progress);

            return new STEPMeshConverter.Conversion(f.data,
                    f.job.report() != null ? f.job.report() : new ConversionReport());
        } catch (RuntimeException e) {
            throw CloudConversions.ConversionErrors.wrap(e);
        }
    }

    public STEPMeshConverter.Conversion convertSTEP(byte[] data, String filename) {
        return convertSTEP(data, filename, p -> {});
    }

    // ---- STEPDesignExporter ----------------------------------------------

    /**
     * Export a design as downloadable STEP: start, wait, download, and
     * describe. Requires a signed-in session.
     */
    @Override
    public STEPDesignExporter.Export exportSTEP(byte[] design, Consumer<String> progress) {
        if (tokens() == null) throw CloudConversions.ConversionErrors.notSignedIn;
        try {
            progress.accept("Sending the design to Burin Cloud\u2026");
            CloudConversions.ConversionJob started = startConversion(design);

            Finished f = finish(started, "Building the STEP solid on Burin Cloud\u2026", progress);

            return new STEPDesignExporter.Export(f.data,
                    f.job.report() != null ? f.job.report() : new ConversionReport());
        } catch (RuntimeException e) {
            throw CloudConversions.ConversionErrors.wrap(e);
        }
    }

    public STEPDesignExporter.Export exportSTEP(byte[] design) {
        return exportSTEP(design, p -> {});
    }

    /** A finished conversion's downloaded result and the job that carried it. */
    record Finished(byte[] data, CloudConversions.ConversionJob job) {}

    /** Wait for a started conversion to finish, download its result and
     * release the server record. A failure or interruption while waiting or
     * downloading cancels the job on the server. */
    Finished finish(CloudConversions.ConversionJob started, String working, Consumer<String> progress) {
        CloudConversions.ConversionJob job = started;
        CloudConversions.ConversionPolling polling = conversionPolling();
        double delay = polling.first();
        long began = System.nanoTime();
        try {
            while (!job.isFinished()) {
                progress.accept(
                        job.status().equals("queued") ? "Waiting for Burin Cloud…" : working);
                // The limit is measured from when polling began, in seconds; it is checked before
                // each sleep, so one more sleep and read can follow after the last check.
                if ((System.nanoTime() - began) / 1e9 > polling.limit()) {
                    throw new CloudError(408, "conversion_timeout",
                            CloudConversions.ConversionErrors.messages.get("conversion_timeout"));
                }

                try {
                    conversionWakeups.sleep(job.id(), delay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CancellationException("Conversion stopped");
                }

                job = conversion(job.id());
                // The delay grows geometrically up to polling.max(): with first 1, growth 2 and
                // max 8, the waits are 1, 2, 4, 8, 8...
                delay = Math.min(polling.max(), delay * polling.growth());
            }
        } catch (RuntimeException error) {
            // discard() clears the interrupt flag while cancelling, so the
            // cancellation reaches the server even from an interrupted worker.
            boolean canceled = discard(job.id()) || error instanceof CancellationException;
            if (canceled) {
                throw error instanceof CancellationException ce ? ce
                        : new CancellationException("Conversion stopped");
            }

            throw error;
        }

        return switch (job.status()) {
            case "done" -> {
                progress.accept("Downloading the result…");
                // The one-element array lets downloadResult hand back the job it re-read, so the
                // record that gets released and returned is the newest one.
                CloudConversions.ConversionJob[] current = { job };
                byte[] data;
                try {
                    data = downloadResult(current);
                } catch (RuntimeException error) {
                    if (!discard(current[0].id())
                            && !(error instanceof CancellationException)) {
                        throw error;
                    }
                    throw error instanceof CancellationException ce
                            ? ce : new CancellationException("Conversion stopped");
                }
                try {
                    // Release the server record; the result is already
                    // downloaded, so a failure here is ignored.
                    cancelConversion(current[0].id());
                } catch (RuntimeException ignored) {
                }

                yield new Finished(data, current[0]);
            }
            case "failed" -> {
                String code = job.error() != null ? job.error().code() : "converter_error";
                throw new CloudError(422, code, CloudConversions.ConversionErrors.message(
                        code, job.error() != null ? job.error().message() : null));
            }
            // Any terminal status other than done or failed is reported as 410, with the status as
            // the error code.
            default -> throw new CloudError(410, job.status(),
                    CloudConversions.ConversionErrors.message(job.status(), null));
        };
    }

    private boolean discard(String id) {
        // Cancel with the interrupt flag cleared, then restore it; returns
        // whether the thread had been interrupted.
        boolean interrupted = Thread.interrupted();
        try {
            cancelConversion(id);
        } catch (RuntimeException ignored) {
        }
        if (interrupted) Thread.currentThread().interrupt();

        return interrupted;
    }

    private byte[] downloadResult(CloudConversions.ConversionJob[] job) {
        // One retry with a re-read job when the download answers 403 or 404.
        int attempt = 0;
        while (attempt < 2) {
            // The first attempt uses the job's own download link when it has one; a retry always
            // re-reads the job to get a fresh link.
            if (job[0].download() == null || attempt > 0) {
                job[0] = conversion(job[0].id());
            }

            CloudConversions.ConversionJob.Download d = job[0].download();
            // A job that is no longer done, or that has no link, is reported as expired rather
            // than fetched.
            if (!job[0].status().equals("done") || d == null) {
                throw new CloudError(410, "expired", CloudConversions.ConversionErrors.messages.get("expired"));
            }

            try {
                return fetch(d.url());
            } catch (CloudError e) {
                // Only the first 403 or 404 is retried; any other status, or a second failure, is
                // thrown.
                if (attempt == 0 && (e.status == 403 || e.status == 404)) {
                    attempt++;
                    continue;
                }

                throw e;
            }
        }

        throw new CloudError(410, "expired", CloudConversions.ConversionErrors.messages.get("expired"));
    }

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

    private static <T> List<T> array(JsonNode n, Function<JsonNode, T> read) {
        if (n == null || !n.isArray()) throw new CatalogJson.DecodingError("Expected an array.");
        List<T> out = new ArrayList<>();
        for (JsonNode e : n) {
            out.add(read.apply(e));
        }

        return out;
    }
}
