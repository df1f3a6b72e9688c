/*
 * STAND-IN for the program's backend server (the Makivo Library / Burin Cloud API that
 * core.catalog.CloudSession, CloudTransports, LiveEventsClient, core.cloudfiles, core.prefs,
 * core.toolsync, core.licensing and the desktop licence manager (HookSwitch) talk to). It is not
 * that server: it is written from what the program's own client code sends and reads, keeps
 * everything in memory, and forgets it all when it stops.
 *
 *   java stubs/BackendServer.java PORT [--moderator EMAIL]... [--access-seconds N]
 *
 * Point the program at it with BURIN_LICENSE_SERVER=http://127.0.0.1:PORT (the account session:
 * sign-in, licence, files, preferences, tools, conversions) and BURIN_CATALOG=http://127.0.0.1:PORT
 * (or the library.catalogAddress preference) for the design library.
 *
 * What it does:
 *  - accounts registered here are kept in memory (verified at once: it sends no mail); access
 *    tokens last --access-seconds (900 by default) and a stale one gets a 401; refresh tokens
 *    rotate on every refresh, and revoke drops them;
 *  - licences: the account owns none, and every lease is refused with a 402 (what
 *    CloudError.isLeaseRefusal reads); checkout sessions stay open and unpaid;
 *  - cloud files, synced preferences and the synced tool library are stored per account with the
 *    revisions, cursors, conflicts and limits the client reads; file bytes live at /blob/ URLs;
 *  - the design library: categories, licences, drafts, versions, previews, publishing, search,
 *    feed, likes, collections (Favourites), uploads and moderation (for --moderator accounts);
 *  - STEP conversions: there is no CAD kernel here, so every conversion is answered as failed;
 *  - live events: /v1/me/events is not served (501); the program falls back to its polling path,
 *    which reads v1/files, v1/prefs and v1/toolsync here.
 * Plain JDK, listens on 127.0.0.1 only; uses the shared Json.java and StandIn.java beside it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public final class BackendServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/BackendServer.java PORT [--moderator EMAIL]... [--access-seconds N]");
            System.exit(2);
        }
        BackendServer b = new BackendServer();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--moderator" -> b.moderators.add(args[++i].toLowerCase(Locale.ROOT));
                case "--access-seconds" -> b.accessSeconds = Long.parseLong(args[++i]);
                default -> { System.err.println("unknown option " + args[i]); System.exit(2); }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 50);
        server.createContext("/", b::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("BackendServer stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    // ---- limits and fixed vocabularies ----------------------------------------------------

    static final long MAX_FILE = 512L << 20, QUOTA = 5L << 30, MAX_UPLOAD = 100L << 20;
    static final int MAX_FILES = 10_000, MAX_TOOLS = 5000, TRASH_DAYS = 30;
    static final Set<String> FILE_KINDS = Set.of("design", "picture", "vector", "model", "crv", "gcode", "other");
    static final List<String[]> CATEGORIES = List.of(
        new String[]{"signs", "Signs"}, new String[]{"decor", "Home decor"}, new String[]{"kitchen", "Kitchen"},
        new String[]{"toys", "Toys & games"}, new String[]{"shop", "Shop & jigs"}, new String[]{"seasonal", "Seasonal"},
        new String[]{"other", "Other"});
    static final List<String> LICENSES = List.of("CC0-1.0", "CC-BY-4.0", "CC-BY-SA-4.0", "CC-BY-NC-4.0", "CC-BY-NC-SA-4.0", "MIT", "PERSONAL");
    static final Map<String, String> LICENSE_NAMES = Map.of("CC0-1.0", "Public domain (CC0)", "CC-BY-4.0", "Creative Commons Attribution",
        "CC-BY-SA-4.0", "Creative Commons Attribution-ShareAlike", "CC-BY-NC-4.0", "Creative Commons Non-Commercial",
        "CC-BY-NC-SA-4.0", "Creative Commons Non-Commercial ShareAlike", "MIT", "MIT", "PERSONAL", "Personal use only");

    static boolean commercial(String license) { return !license.contains("NC") && !license.equals("PERSONAL"); }

    // ---- state (every request runs under this object's monitor) -------------------------------

    final Set<String> moderators = new LinkedHashSet<>();
    long accessSeconds = 900;
    final SecureRandom random = new SecureRandom();
    long counter;

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>(); // refresh token -> account id
    final Map<String, Upload> uploads = new HashMap<>();        // design-library and cloud-file uploads by id
    final Map<String, Upload> putTargets = new HashMap<>();     // signed PUT token -> upload
    final Map<String, byte[]> blobs = new HashMap<>();          // signed GET token -> bytes
    final Map<String, Design> designs = new LinkedHashMap<>();
    final Map<String, CollectionList> collections = new HashMap<>();
    final Map<String, Checkout> checkouts = new HashMap<>();
    final Map<String, Map<String, Object>> conversions = new HashMap<>();
    final Map<String, String> conversionOwners = new HashMap<>();

    static final class Account {
        String id, handle, displayName, email, salt, passwordHash, favourites;
        List<String> roles;
        long filesRev, prefsRev, toolRev;
        final Map<String, FileRow> files = new LinkedHashMap<>();
        final Map<String, Long> purged = new LinkedHashMap<>();
        final Map<String, Pref> prefs = new TreeMap<>();
        String libraryId;
        final Map<String, ToolRec> tools = new LinkedHashMap<>();
    }
    record Token(String accountId, String refresh, Instant expires) {}
    static final class FileRow {
        String id, path, kind, sha256, device, blob, thumbBlob;
        long bytes, rev;
        Instant modified, deletedAt, purgeAt;
        boolean deleted;
    }
    record Pref(Object value, Instant updatedAt, long revision) {}
    static final class ToolRec { long rev; boolean deleted; Object tool; }
    static final class Upload {
        String id, owner, filename, sha256, purpose, kind, device, status = "pending", reason, designId;
        long bytes;
        Long baseRev;
        byte[] data;
        boolean files; // a cloud-files upload (v1/files) rather than a design-library one (v1/uploads)
    }
    static final class Design {
        String id, slug, owner, title, summary, category, license, status = "draft", thumbUpload;
        List<String> tags;
        boolean featured;
        Instant created, published;
        final List<Object[]> versions = new ArrayList<>(); // {uploadId, width, height}
        final Set<String> likes = new LinkedHashSet<>();
        int downloads;
    }
    static final class CollectionList { String id, owner, name; final List<String> designs = new ArrayList<>(); }
    record Checkout(String id, String owner, String product, Instant created) {}

    // ---- HTTP plumbing ----------------------------------------------------------------------------

    @SuppressWarnings("serial")
    static final class ApiError extends RuntimeException {
        final int status; final String code; final Map<String, Object> extra;
        ApiError(int status, String code, String message) { this(status, code, message, Map.of()); }
        ApiError(int status, String code, String message, Map<String, Object> extra) {
            super(message); this.status = status; this.code = code; this.extra = extra;
        }
    }
    record Reply(int status, String type, byte[] body, Map<String, String> headers) {
        static Reply json(int status, Object o) { return new Reply(status, "application/json", Json.write(o).getBytes(StandardCharsets.UTF_8), Map.of()); }
        static Reply none() { return new Reply(204, null, new byte[0], Map.of()); }
    }
    static final class Req {
        String method, base; String[] seg; Map<String, String> query = new HashMap<>(); byte[] body; String contentType;
        Account viewer; List<String> args = List.of();
        String arg(int i) { return args.get(i); }
    }

    void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            List<String> seg = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) if (!s.isEmpty()) seg.add(StandIn.decodeSegment(s));
            r.seg = seg.toArray(String[]::new);
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) r.query.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
            r.body = ex.getRequestBody().readAllBytes();
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                try {
                    reply = route(r, auth);
                } catch (ApiError e) {
                    Map<String, Object> err = new LinkedHashMap<>();
                    err.put("code", e.code);
                    err.put("message", e.getMessage());
                    err.putAll(e.extra);
                    reply = Reply.json(e.status, Map.of("error", err));
                }
            }
            System.out.println(r.method + " " + ex.getRequestURI() + " -> " + reply.status);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(500, Map.of("error", Map.of("code", "internal", "message", "The stand-in failed: " + e)));
        }
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        if (reply.type != null) ex.getResponseHeaders().add("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
    }

    /** True when the request is {@code method} on {@code pattern} ("*" matches one segment, kept in args). */
    static boolean at(Req r, String method, String pattern) {
        String[] p = pattern.split("/");
        if (!r.method.equals(method) || p.length != r.seg.length) return false;
        List<String> args = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals("*")) args.add(r.seg[i]);
            else if (!p[i].equals(r.seg[i])) return false;
        }
        r.args = args;
        return true;
    }

    Reply route(Req r, String auth) {
        if (r.seg.length == 0) return new Reply(200, "text/plain; charset=utf-8", "BackendServer stand-in\n".getBytes(StandardCharsets.UTF_8), Map.of());
        switch (r.seg[0]) {
            case "blob" -> { return blob(r); }
            case "files" -> { return libraryFile(r); }
            case "checkout" -> { return checkoutPage(r); }
            case "v1", "internal" -> { }
            default -> throw notFound();
        }
        // The access token is read on every API path but the auth ones; a stale one is a 401,
        // which the client answers with a refresh (or, for a public read, by asking anonymously).
        boolean authPath = r.seg.length > 1 && r.seg[0].equals("v1") && r.seg[1].equals("auth");
        if (auth != null && !authPath) {
            if (!auth.startsWith("Bearer ")) throw new ApiError(401, "unauthorized", "The request's Authorization isn't a bearer token.");
            Token t = accessTokens.get(auth.substring(7).trim());
            if (t == null || Instant.now().isAfter(t.expires) || !accounts.containsKey(t.accountId)) {
                if (t != null) accessTokens.remove(auth.substring(7).trim());
                throw new ApiError(401, "token_expired", "Your session has expired. Sign in again.");
            }
            r.viewer = accounts.get(t.accountId);
        }
        Reply a = accountRoutes(r);
        if (a != null) return a;
        a = syncRoutes(r);
        if (a != null) return a;
        a = libraryRoutes(r);
        if (a != null) return a;
        throw notFound();
    }

    static ApiError notFound() { return new ApiError(404, "not_found", "There's nothing at this address."); }

    static Account need(Req r) {
        if (r.viewer == null) throw new ApiError(401, "unauthorized", "Sign in first.");
        return r.viewer;
    }

    static Map<String, Object> body(Req r) {
        if (r.body.length == 0) return new LinkedHashMap<>();
        Object o;
        try {
            o = Json.parse(new String(r.body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new ApiError(400, "bad_request", "The request body isn't JSON: " + e.getMessage());
        }
        if (!(o instanceof Map<?, ?> m)) throw new ApiError(400, "bad_request", "The request body isn't a JSON object.");
        @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) m;
        return map;
    }

    static String str(Map<String, Object> b, String key, boolean required) {
        Object v = b.get(key);
        if (v instanceof String s && (!required || !s.isBlank())) return s;
        if (v == null && !required) return null;
        throw new ApiError(400, "bad_request", "\"" + key + "\" is missing or isn't text.");
    }

    static Long num(Map<String, Object> b, String key, boolean required) {
        Object v = b.get(key);
        if (v instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())) return n.longValue();
        if (v == null && !required) return null;
        throw new ApiError(400, "bad_request", "\"" + key + "\" is missing or isn't a whole number.");
    }

    String newId(String prefix) { return prefix + (++counter); }

    String secret() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String iso(Instant t) { return t.truncatedTo(ChronoUnit.MILLIS).toString(); }

    /** A stored byte array at a URL that needs no token (a "signed" URL). */
    String blobURL(Req r, String token) { return r.base + "/blob/" + token; }

    // ---- accounts, licences, checkout -----------------------------------------------------------

    Reply accountRoutes(Req r) {
        if (at(r, "POST", "v1/auth/register")) {
            Map<String, Object> b = body(r);
            String email = str(b, "email", true).strip().toLowerCase(Locale.ROOT);
            String password = str(b, "password", true);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "bad_email", "That isn't an email address.");
            if (password.length() < 8) throw new ApiError(400, "weak_password", "Use a password of at least 8 characters.");
            if (byEmail(email) != null) throw new ApiError(409, "email_taken", "There's already an account with this email address. Sign in instead.");
            Account a = new Account();
            a.id = newId("u_");
            a.email = email;
            String base = email.substring(0, email.indexOf('@')).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            if (base.isEmpty()) base = "maker";
            String handle = base;
            for (int n = 2; handleTaken(handle); n++) handle = base + n;
            a.handle = handle;
            String display = str(b, "displayName", false);
            a.displayName = display == null || display.isBlank() ? handle : display.strip();
            a.salt = secret();
            a.passwordHash = sha256((a.salt + password).getBytes(StandardCharsets.UTF_8));
            a.roles = moderators.contains(email) ? List.of("user", "moderator") : List.of("user");
            a.libraryId = "lib_" + secret().substring(0, 16);
            accounts.put(a.id, a);
            return Reply.json(201, issue(a));
        }
        if (at(r, "POST", "v1/auth/login")) {
            Map<String, Object> b = body(r);
            Account a = byEmail(str(b, "email", true).strip().toLowerCase(Locale.ROOT));
            String password = str(b, "password", true);
            if (a == null || !a.passwordHash.equals(sha256((a.salt + password).getBytes(StandardCharsets.UTF_8))))
                throw new ApiError(401, "invalid_credentials", "The email address or password is wrong.");
            return Reply.json(200, issue(a));
        }
        if (at(r, "POST", "v1/auth/refresh")) {
            String refresh = str(body(r), "refreshToken", true);
            String id = refreshTokens.remove(refresh);
            if (id == null || !accounts.containsKey(id)) throw new ApiError(401, "invalid_grant", "This session has ended. Sign in again.");
            accessTokens.values().removeIf(t -> t.refresh.equals(refresh));
            return Reply.json(200, issue(accounts.get(id)));
        }
        if (at(r, "POST", "v1/auth/revoke")) {
            String refresh = str(body(r), "refreshToken", true);
            refreshTokens.remove(refresh);
            accessTokens.values().removeIf(t -> t.refresh.equals(refresh));
            return Reply.none();
        }
        if (at(r, "POST", "v1/auth/password-reset") || at(r, "POST", "v1/auth/resend-verification")) {
            String email = str(body(r), "email", true);
            // Answered alike whether or not the account exists; this stand-in sends no mail.
            System.out.println("  (" + r.seg[2] + " for " + email + ": the stand-in sends no mail)");
            return Reply.none();
        }
        if (at(r, "POST", "v1/auth/verify-email/resend")) {
            need(r);
            throw new ApiError(409, "already_verified", "This email address is already confirmed.");
        }
        if (at(r, "GET", "v1/me")) return Reply.json(200, userJson(need(r)));
        if (at(r, "POST", "v1/me/delete")) {
            Account a = need(r);
            String password = (String) body(r).get("password");
            if (password == null || password.isEmpty()) throw new ApiError(400, "password_required", "Enter your password to delete the account.");
            if (!a.passwordHash.equals(sha256((a.salt + password).getBytes(StandardCharsets.UTF_8))))
                throw new ApiError(403, "wrong_password", "That password is wrong.");
            accounts.remove(a.id);
            accessTokens.values().removeIf(t -> t.accountId.equals(a.id));
            refreshTokens.values().removeIf(id -> id.equals(a.id));
            for (Design d : designs.values()) if (d.owner.equals(a.id)) d.status = "removed";
            collections.values().removeIf(c -> c.owner.equals(a.id));
            return Reply.none();
        }
        if (at(r, "DELETE", "v1/me/devices/*")) {
            need(r);
            // The account holds no licence, so no device holds a seat: freeing one is a no-op.
            return Reply.none();
        }
        if (at(r, "GET", "v1/me/licenses")) {
            need(r);
            return Reply.json(200, Map.of("licenses", List.of()));
        }
        if (at(r, "POST", "v1/licenses/lease")) {
            need(r);
            Map<String, Object> b = body(r);
            for (String k : List.of("installationId", "deviceName", "platform", "appVersion")) str(b, k, true);
            throw new ApiError(402, "no_license", "This account has no Makivo licence. Buy Makivo to keep designing.");
        }
        if (at(r, "GET", "v1/licenses")) {
            List<Object> out = new ArrayList<>();
            for (String id : LICENSES) out.add(ordered("id", id, "name", LICENSE_NAMES.get(id), "commercial", commercial(id)));
            return Reply.json(200, out);
        }
        if (at(r, "POST", "v1/billing/checkout")) {
            Account a = need(r);
            String product = str(body(r), "product", true);
            Checkout c = new Checkout("cs_" + secret().substring(0, 20), a.id, product, Instant.now());
            checkouts.put(c.id, c);
            return Reply.json(200, ordered("url", r.base + "/checkout/" + c.id, "sessionId", c.id));
        }
        if (at(r, "GET", "v1/billing/checkout/*")) {
            Account a = need(r);
            Checkout c = checkouts.get(r.arg(0));
            if (c == null || !c.owner.equals(a.id)) throw new ApiError(404, "not_found", "There's no such checkout.");
            // Nothing is ever paid here: the session stays open until it expires after a day.
            boolean expired = Instant.now().isAfter(c.created.plus(Duration.ofDays(1)));
            return Reply.json(200, ordered("status", expired ? "expired" : "open", "paymentStatus", "unpaid", "fulfilled", false));
        }
        if (r.seg.length >= 3 && r.seg[0].equals("v1") && r.seg[1].equals("me") && r.seg[2].equals("events"))
            throw new ApiError(501, "live_unavailable", "This stand-in has no live events; the app checks for changes every minute instead.");
        return null;
    }

    Reply checkoutPage(Req r) {
        Checkout c = r.seg.length == 2 ? checkouts.get(r.seg[1]) : null;
        if (c == null) throw notFound();
        String html = "<!doctype html><title>Checkout</title><p>Checkout " + c.id + " for <b>" + c.product.replace("<", "&lt;")
            + "</b>.</p><p>This stand-in server takes no payments: the checkout stays open and unpaid.</p>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    Account byEmail(String email) {
        for (Account a : accounts.values()) if (a.email.equals(email)) return a;
        return null;
    }

    boolean handleTaken(String handle) {
        for (Account a : accounts.values()) if (a.handle.equals(handle)) return true;
        return false;
    }

    Map<String, Object> issue(Account a) {
        String access = "at_" + secret(), refresh = "rt_" + secret();
        refreshTokens.put(refresh, a.id);
        accessTokens.put(access, new Token(a.id, refresh, Instant.now().plusSeconds(accessSeconds)));
        return ordered("accessToken", access, "refreshToken", refresh, "user", userJson(a));
    }

    static Map<String, Object> userJson(Account a) {
        return ordered("id", a.id, "handle", a.handle, "displayName", a.displayName, "email", a.email,
            "emailVerified", true, "roles", a.roles);
    }

    static Map<String, Object> ordered(Object... kv) { return Json.object(kv); }

    // ---- cloud files, preferences, tool library, conversions -------------------------------------

    Reply syncRoutes(Req r) {
        if (r.seg.length >= 2 && r.seg[0].equals("v1") && r.seg[1].equals("files")) return files(r, need(r));
        if (at(r, "GET", "v1/prefs")) {
            Account a = need(r);
            String since = r.query.get("since");
            long from = since == null ? -1 : parseLong(since, "since");
            Map<String, Object> prefs = new TreeMap<>();
            a.prefs.forEach((k, p) -> { if (p.revision > from) prefs.put(k, prefJson(p)); });
            return Reply.json(200, ordered("revision", a.prefsRev, "full", since == null, "prefs", prefs));
        }
        if (at(r, "PUT", "v1/prefs")) {
            Account a = need(r);
            if (r.body.length > 256 * 1024) throw new ApiError(413, "too_large", "These settings are too large to sync.");
            Map<String, Object> b = body(r);
            if (!(b.get("set") instanceof Map<?, ?> set)) throw new ApiError(400, "bad_request", "\"set\" is missing or isn't an object.");
            Long baseRevision = num(b, "baseRevision", false);
            long before = a.prefsRev;
            Instant now = Instant.now();
            if (!set.isEmpty()) a.prefsRev++;
            for (Map.Entry<?, ?> e : set.entrySet()) {
                String key = (String) e.getKey();
                if (key.isEmpty() || key.length() > 200) throw new ApiError(400, "bad_request", "A setting's name is empty or too long.");
                a.prefs.put(key, new Pref(e.getValue(), now, a.prefsRev));
            }
            // The reply carries what was just set, and whatever else changed since the base the
            // device named.
            long from = baseRevision != null ? baseRevision : before;
            Map<String, Object> prefs = new TreeMap<>();
            a.prefs.forEach((k, p) -> { if (p.revision > from) prefs.put(k, prefJson(p)); });
            return Reply.json(200, ordered("revision", a.prefsRev, "full", false, "prefs", prefs));
        }
        if (at(r, "GET", "v1/toolsync")) {
            Account a = need(r);
            long since = r.query.containsKey("since") ? parseLong(r.query.get("since"), "since") : 0;
            String library = r.query.get("library");
            boolean full = since == 0 || (library != null && !library.equals(a.libraryId));
            List<Object> changes = new ArrayList<>();
            a.tools.forEach((id, t) -> {
                if (full ? !t.deleted : t.rev > since) changes.add(toolJson(id, t, null));
            });
            return Reply.json(200, ordered("libraryId", a.libraryId, "rev", a.toolRev, "full", full,
                "tools", liveTools(a), "maxTools", MAX_TOOLS, "changes", changes));
        }
        if (at(r, "POST", "v1/toolsync")) return toolPush(r, need(r));
        if (at(r, "DELETE", "v1/toolsync")) {
            Account a = need(r);
            // A wiped library is a new library: every device then merges it whole.
            a.tools.clear();
            a.libraryId = "lib_" + secret().substring(0, 16);
            return Reply.none();
        }
        if (at(r, "POST", "v1/conversions")) {
            Account a = need(r);
            Map<String, Object> b = body(r);
            String kind = str(b, "kind", true);
            if (kind.equals("step-to-mesh")) {
                Upload u = uploads.get(str(b, "uploadId", true));
                if (u == null || u.files || !u.owner.equals(a.id) || !u.status.equals("valid"))
                    throw new ApiError(400, "upload_required", "The STEP file wasn't uploaded. Try again.");
                if (!u.purpose.equals("convert")) throw new ApiError(400, "wrong_purpose", "The STEP file was uploaded for something else. Try again.");
            } else if (kind.equals("design-to-step")) {
                if (!(b.get("design") instanceof Map<?, ?>)) throw new ApiError(400, "bad_design", "The design couldn't be read.");
            } else {
                throw new ApiError(400, "bad_kind", "Burin Cloud doesn't know this kind of conversion.");
            }
            // No CAD kernel stands behind this server: the job is recorded and fails at once.
            String id = newId("cv_");
            Instant now = Instant.now();
            Map<String, Object> job = ordered("id", id, "kind", kind, "status", "failed", "createdAt", iso(now),
                "expiresAt", iso(now.plus(Duration.ofHours(1))),
                "error", ordered("code", "conversion_disabled", "message", "This stand-in server has no CAD kernel, so it can't convert."));
            conversions.put(id, job);
            conversionOwners.put(id, a.id);
            return Reply.json(201, job);
        }
        if (at(r, "GET", "v1/conversions/*") || at(r, "DELETE", "v1/conversions/*")) {
            Account a = need(r);
            Map<String, Object> job = conversions.get(r.arg(0));
            if (job == null || !a.id.equals(conversionOwners.get(r.arg(0)))) throw new ApiError(404, "not_found", "Burin Cloud no longer has this conversion.");
            if (r.method.equals("GET")) return Reply.json(200, job);
            conversions.remove(r.arg(0));
            conversionOwners.remove(r.arg(0));
            return Reply.none();
        }
        return null;
    }

    static long parseLong(String s, String what) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "bad_request", "\"" + what + "\" isn't a number.");
        }
    }

    static Map<String, Object> prefJson(Pref p) {
        return ordered("value", p.value, "updatedAt", iso(p.updatedAt), "revision", p.revision);
    }

    static int liveTools(Account a) {
        int n = 0;
        for (ToolRec t : a.tools.values()) if (!t.deleted) n++;
        return n;
    }

    static Map<String, Object> toolJson(String id, ToolRec t, String status) {
        Map<String, Object> m = ordered("id", id);
        if (status != null) m.put("status", status);
        m.put("rev", t.rev);
        m.put("deleted", t.deleted);
        if (!t.deleted) m.put("tool", t.tool);
        return m;
    }

    Reply toolPush(Req r, Account a) {
        Map<String, Object> b = body(r);
        String library = str(b, "library", false);
        if (library != null && !library.equals(a.libraryId))
            throw new ApiError(409, "library_changed", "The synced tool library was started over on another device. Sync again.");
        if (!(b.get("changes") instanceof List<?> changes)) throw new ApiError(400, "bad_request", "\"changes\" is missing.");
        // Checked whole before anything is applied, so a refused push changes nothing.
        int adding = 0;
        for (Object c : changes) {
            if (!(c instanceof Map<?, ?> m) || !(m.get("id") instanceof String id) || !(m.get("baseRev") instanceof Number))
                throw new ApiError(400, "bad_request", "A change needs an id and a baseRev.");
            boolean delete = Boolean.TRUE.equals(m.get("deleted"));
            if (!delete && !(m.get("tool") instanceof Map<?, ?>)) throw new ApiError(400, "bad_request", "A change needs a tool object or deleted: true.");
            ToolRec t = a.tools.get(id.toLowerCase(Locale.ROOT));
            if (!delete && (t == null || t.deleted)) adding++;
        }
        if (liveTools(a) + adding > MAX_TOOLS)
            throw new ApiError(413, "too_many_tools", "The synced tool library holds at most " + MAX_TOOLS + " tools.");
        long fromRev = a.toolRev;
        List<Object> results = new ArrayList<>();
        for (Object c : changes) {
            Map<?, ?> m = (Map<?, ?>) c;
            String id = ((String) m.get("id")).toLowerCase(Locale.ROOT);
            long baseRev = ((Number) m.get("baseRev")).longValue();
            boolean delete = Boolean.TRUE.equals(m.get("deleted"));
            ToolRec t = a.tools.get(id);
            if (t != null && !t.deleted && t.rev != baseRev) {
                // Someone else changed it since this device last saw it: the newer copy wins.
                results.add(toolJson(id, t, "conflict"));
                continue;
            }
            if (delete) {
                if (t != null && !t.deleted) {
                    t.deleted = true;
                    t.tool = null;
                    t.rev = ++a.toolRev;
                }
                ToolRec gone = t != null ? t : new ToolRec();
                gone.deleted = true;
                results.add(toolJson(id, gone, "ok"));
            } else {
                if (t == null) a.tools.put(id, t = new ToolRec());
                t.deleted = false;
                t.tool = m.get("tool");
                t.rev = ++a.toolRev;
                results.add(ordered("id", id, "status", "ok", "rev", t.rev, "deleted", false));
            }
        }
        return Reply.json(200, ordered("libraryId", a.libraryId, "fromRev", fromRev, "rev", a.toolRev,
            "tools", liveTools(a), "results", results));
    }

    // ---- cloud files ------------------------------------------------------------------------------

    Reply files(Req r, Account a) {
        sweepTrash(a);
        if (at(r, "GET", "v1/files")) {
            long since = r.query.containsKey("since") ? parseLong(r.query.get("since"), "since") : 0;
            List<Object> rows = new ArrayList<>();
            for (FileRow f : a.files.values()) if (since == 0 || f.rev > since) rows.add(row(f));
            List<Object> purged = new ArrayList<>();
            if (since > 0) a.purged.forEach((id, rev) -> { if (rev > since) purged.add(id); });
            return Reply.json(200, ordered("rev", a.filesRev, "full", since == 0, "files", rows, "purged", purged));
        }
        if (at(r, "GET", "v1/files/usage")) {
            long used = 0, trash = 0;
            for (FileRow f : a.files.values()) { if (f.deleted) trash += f.bytes; else used += f.bytes; }
            return Reply.json(200, ordered("usedBytes", used, "quotaBytes", QUOTA, "trashBytes", trash, "maxFileBytes", MAX_FILE));
        }
        if (at(r, "POST", "v1/files")) {
            Map<String, Object> b = body(r);
            String path = str(b, "path", true), kind = str(b, "kind", true), sha = str(b, "sha256", true);
            long bytes = num(b, "bytes", true);
            if (path.startsWith("/") || path.contains("..") || path.contains("//") || path.length() > 1024)
                throw new ApiError(400, "bad_path", "That isn't a file path Makivo can store.");
            if (!FILE_KINDS.contains(kind)) throw new ApiError(400, "bad_kind", "Makivo doesn't know this kind of file.");
            if (!sha.matches("[0-9a-f]{64}") || bytes < 0) throw new ApiError(400, "bad_request", "The size or the SHA-256 isn't valid.");
            if (bytes > MAX_FILE) throw new ApiError(413, "too_large", "Files can be at most " + (MAX_FILE >> 20) + " MB.");
            FileRow live = liveAt(a, path);
            if (live != null && live.sha256.equals(sha)) return Reply.json(200, Map.of("file", row(live)));
            Long baseRev = num(b, "baseRev", false);
            if (live != null && (baseRev == null || baseRev != live.rev)) throw conflict(live);
            long used = 0, count = 0;
            for (FileRow f : a.files.values()) if (!f.deleted) { used += f.bytes; count++; }
            if (live == null && count >= MAX_FILES) throw new ApiError(403, "too_many_files", "Your account holds the most files it can (" + MAX_FILES + ").");
            if (used - (live != null ? live.bytes : 0) + bytes > QUOTA) throw new ApiError(507, "quota_exceeded", "Your Makivo storage is full.");
            Upload u = new Upload();
            u.id = newId("fu_");
            u.files = true;
            u.owner = a.id;
            u.filename = path;
            u.kind = kind;
            u.bytes = bytes;
            u.sha256 = sha;
            u.baseRev = baseRev;
            u.device = str(b, "device", false);
            uploads.put(u.id, u);
            String token = secret();
            putTargets.put(token, u);
            return Reply.json(200, ordered("uploadId", u.id, "request", ordered("method", "PUT", "url", blobURL(r, token),
                "headers", Map.of("Content-Type", "application/octet-stream"))));
        }
        if (at(r, "POST", "v1/files/uploads/*/complete")) {
            Upload u = uploads.get(r.arg(0));
            if (u == null || !u.files || !u.owner.equals(a.id)) throw new ApiError(404, "upload_expired", "This upload has expired. It starts again.");
            if (u.data == null || u.data.length != u.bytes || !sha256(u.data).equals(u.sha256)) {
                uploads.remove(u.id);
                throw new ApiError(422, "upload_rejected", "The bytes that arrived don't match the file that was announced.");
            }
            FileRow live = liveAt(a, u.filename);
            if (live != null && !live.sha256.equals(u.sha256) && (u.baseRev == null || u.baseRev != live.rev)) throw conflict(live);
            uploads.remove(u.id);
            FileRow f = live;
            if (f == null) {
                f = new FileRow();
                f.id = newId("f_");
                f.path = u.filename;
                a.files.put(f.id, f);
            }
            f.kind = u.kind;
            f.bytes = u.bytes;
            f.sha256 = u.sha256;
            f.device = u.device;
            f.blob = secret();
            blobs.put(f.blob, u.data);
            f.modified = Instant.now();
            f.rev = ++a.filesRev;
            return Reply.json(200, Map.of("file", row(f)));
        }
        if (r.seg.length < 3) return null;
        FileRow f = a.files.get(r.seg[2]);
        if (f == null) throw new ApiError(404, "not_found", "That file is no longer in your Makivo account.");
        if (at(r, "GET", "v1/files/*/download")) return Reply.json(200, Map.of("url", blobURL(r, f.blob)));
        if (at(r, "GET", "v1/files/*/thumbnail/link")) {
            if (f.thumbBlob == null) throw new ApiError(404, "not_found", "This file has no thumbnail.");
            return Reply.json(200, Map.of("url", blobURL(r, f.thumbBlob)));
        }
        if (at(r, "PUT", "v1/files/*/thumbnail")) {
            if (!isPNG(r.body)) throw new ApiError(400, "bad_image", "The thumbnail isn't a PNG image.");
            f.thumbBlob = secret();
            blobs.put(f.thumbBlob, r.body);
            f.rev = ++a.filesRev;
            return Reply.json(200, Map.of("file", row(f)));
        }
        if (at(r, "DELETE", "v1/files/*")) {
            if ("true".equals(r.query.get("permanent"))) {
                a.files.remove(f.id);
                blobs.remove(f.blob);
                if (f.thumbBlob != null) blobs.remove(f.thumbBlob);
                a.purged.put(f.id, ++a.filesRev);
                return Reply.json(200, ordered("id", f.id, "purged", true));
            }
            if (!f.deleted) {
                f.deleted = true;
                f.deletedAt = Instant.now();
                f.purgeAt = f.deletedAt.plus(Duration.ofDays(TRASH_DAYS));
                f.rev = ++a.filesRev;
            }
            return Reply.json(200, Map.of("file", row(f)));
        }
        if (at(r, "POST", "v1/files/*/restore")) {
            if (f.deleted) {
                FileRow live = liveAt(a, f.path);
                if (live != null) throw conflict(live);
                f.deleted = false;
                f.deletedAt = null;
                f.purgeAt = null;
                f.rev = ++a.filesRev;
            }
            return Reply.json(200, Map.of("file", row(f)));
        }
        return null;
    }

    static ApiError conflict(FileRow live) {
        return new ApiError(409, "conflict", "Another device saved different bytes at this path.", Map.of("current", row(live)));
    }

    static FileRow liveAt(Account a, String path) {
        for (FileRow f : a.files.values()) if (!f.deleted && f.path.equals(path)) return f;
        return null;
    }

    /** Files past their purge date leave the trash for good. */
    void sweepTrash(Account a) {
        Instant now = Instant.now();
        for (FileRow f : List.copyOf(a.files.values())) {
            if (f.deleted && f.purgeAt != null && !f.purgeAt.isAfter(now)) {
                a.files.remove(f.id);
                blobs.remove(f.blob);
                a.purged.put(f.id, ++a.filesRev);
            }
        }
    }

    static Map<String, Object> row(FileRow f) {
        Map<String, Object> m = ordered("id", f.id, "path", f.path, "kind", f.kind, "bytes", f.bytes, "sha256", f.sha256,
            "modified", iso(f.modified));
        if (f.device != null) m.put("device", f.device);
        m.put("rev", f.rev);
        m.put("deleted", f.deleted);
        if (f.deletedAt != null) m.put("deletedAt", iso(f.deletedAt));
        if (f.purgeAt != null) m.put("purgeAt", iso(f.purgeAt));
        m.put("thumbnail", f.thumbBlob != null);
        return m;
    }

    static boolean isPNG(byte[] b) {
        return b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    /** The storage side of the signed URLs: PUT fills an upload, GET reads stored bytes. */
    Reply blob(Req r) {
        if (r.seg.length != 2) throw notFound();
        if (r.method.equals("PUT")) {
            Upload u = putTargets.get(r.seg[1]);
            if (u == null) throw new ApiError(403, "bad_signature", "This upload address is not valid.");
            if (r.body.length > u.bytes) throw new ApiError(413, "too_large", "More bytes arrived than were announced.");
            u.data = r.body;
            putTargets.remove(r.seg[1]);
            return new Reply(200, null, new byte[0], Map.of("ETag", "\"" + sha256(r.body).substring(0, 32) + "\""));
        }
        byte[] data = blobs.get(r.seg[1]);
        if (data == null || !r.method.equals("GET")) throw new ApiError(404, "not_found", "Nothing is stored at this address.");
        return new Reply(200, "application/octet-stream", data, Map.of());
    }

    // ---- the design library ------------------------------------------------------------------------

    Reply libraryRoutes(Req r) {
        if (at(r, "GET", "v1/categories")) {
            List<Object> out = new ArrayList<>();
            for (String[] c : CATEGORIES) {
                int n = 0;
                for (Design d : designs.values()) if (d.status.equals("published") && d.category.equals(c[0])) n++;
                out.add(ordered("id", c[0], "name", c[1], "designs", n));
            }
            return Reply.json(200, out);
        }
        if (at(r, "GET", "v1/search")) {
            String q = r.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            String category = r.query.get("category");
            boolean commercialOnly = "true".equals(r.query.get("commercial"));
            List<Design> hits = new ArrayList<>();
            for (Design d : designs.values()) {
                if (!d.status.equals("published")) continue;
                if (category != null && !category.equals(d.category)) continue;
                if (commercialOnly && !commercial(d.license)) continue;
                String text = (d.title + " " + d.summary + " " + String.join(" ", d.tags) + " " + owner(d).handle + " " + owner(d).displayName).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : q.split("\\s+")) if (!w.isEmpty() && !text.contains(w)) all = false;
                if (all) hits.add(d);
            }
            sort(hits, r.query.get("sort"));
            return Reply.json(200, page(r, hits));
        }
        if (at(r, "GET", "v1/feed")) {
            String section = r.query.get("section");
            List<Design> list = new ArrayList<>();
            for (Design d : designs.values()) if (d.status.equals("published") && (!"featured".equals(section) || d.featured)) list.add(d);
            switch (section == null ? "" : section) {
                case "featured", "new" -> sort(list, "new");
                case "popular" -> sort(list, "popular");
                default -> throw new ApiError(400, "bad_section", "There's no feed section \"" + section + "\".");
            }
            return Reply.json(200, page(r, list));
        }
        if (at(r, "GET", "v1/me/designs")) {
            Account a = need(r);
            List<Design> mine = new ArrayList<>();
            for (Design d : designs.values()) if (d.owner.equals(a.id)) mine.add(d);
            mine.sort(Comparator.comparing((Design d) -> d.created).reversed());
            return Reply.json(200, page(r, mine));
        }
        if (at(r, "POST", "v1/designs")) {
            Account a = need(r);
            Map<String, Object> b = body(r);
            Design d = new Design();
            d.title = str(b, "title", true).strip();
            d.summary = b.get("summary") instanceof String s ? s : "";
            d.category = str(b, "category", true);
            d.license = str(b, "license", true);
            if (CATEGORIES.stream().noneMatch(c -> c[0].equals(d.category))) throw new ApiError(400, "bad_category", "There's no category \"" + d.category + "\".");
            if (!LICENSES.contains(d.license)) throw new ApiError(400, "bad_license", "The library doesn't offer the licence \"" + d.license + "\".");
            d.tags = new ArrayList<>();
            if (b.get("tags") instanceof List<?> tags) for (Object t : tags) if (t instanceof String s && !s.isBlank()) d.tags.add(s.strip());
            d.id = newId("d_");
            d.owner = a.id;
            d.created = Instant.now();
            String base = d.title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
            if (base.isEmpty()) base = "design";
            String slug = base;
            for (int n = 2; slugTaken(slug); n++) slug = base + "-" + n;
            d.slug = slug;
            designs.put(d.id, d);
            return Reply.json(201, designJson(d, a));
        }
        if (at(r, "GET", "v1/designs/*")) {
            Design d = designs.get(r.arg(0));
            if (d == null) for (Design x : designs.values()) if (x.slug.equals(r.arg(0))) d = x;
            if (d == null || !(d.status.equals("published") || mayEdit(r.viewer, d))) throw new ApiError(404, "not_found", "There's no such design.");
            return Reply.json(200, designJson(d, r.viewer));
        }
        if (at(r, "POST", "v1/designs/*/versions")) {
            Design d = ownDesign(r);
            Map<String, Object> b = body(r);
            String file = null;
            if (b.get("files") instanceof List<?> files) for (Object f : files)
                if (f instanceof Map<?, ?> m && "design".equals(m.get("role")) && m.get("uploadId") instanceof String id) file = id;
            Upload u = file == null ? null : uploads.get(file);
            if (u == null || u.files || !u.owner.equals(d.owner) || !u.status.equals("valid")) throw new ApiError(422, "upload_required", "The design file wasn't uploaded.");
            if (!u.purpose.equals("design")) throw new ApiError(422, "wrong_purpose", "That upload isn't a design file.");
            u.designId = d.id;
            double w = b.get("width") instanceof Number n ? n.doubleValue() : 0, h = b.get("height") instanceof Number n ? n.doubleValue() : 0;
            d.versions.add(new Object[]{u.id, w, h});
            return Reply.json(201, ordered("version", d.versions.size()));
        }
        if (at(r, "POST", "v1/designs/*/media")) {
            Design d = ownDesign(r);
            Map<String, Object> b = body(r);
            Upload u = uploads.get(str(b, "uploadId", true));
            if (!"thumbnail".equals(b.get("kind"))) throw new ApiError(400, "bad_request", "Only a thumbnail can be attached.");
            if (u == null || u.files || !u.owner.equals(d.owner) || !u.status.equals("valid") || !u.purpose.equals("media"))
                throw new ApiError(422, "upload_required", "The preview wasn't uploaded.");
            d.thumbUpload = u.id;
            return Reply.json(201, ordered("kind", "thumbnail"));
        }
        if (at(r, "POST", "v1/designs/*/publish")) {
            Design d = ownDesign(r);
            if (d.versions.isEmpty()) throw new ApiError(409, "no_version", "Add the design file before publishing.");
            if (d.status.equals("removed")) throw new ApiError(409, "removed", "This design was removed and can't be published.");
            d.status = "published";
            if (d.published == null) d.published = Instant.now();
            return Reply.json(200, designJson(d, r.viewer));
        }
        if (at(r, "PUT", "v1/designs/*/like") || at(r, "DELETE", "v1/designs/*/like")) {
            Account a = need(r);
            Design d = designs.get(r.arg(0));
            if (d == null || !d.status.equals("published")) throw new ApiError(404, "not_found", "There's no such design.");
            if (r.method.equals("PUT")) d.likes.add(a.id); else d.likes.remove(a.id);
            return Reply.json(200, ordered("liked", d.likes.contains(a.id), "likes", d.likes.size()));
        }
        if (at(r, "POST", "v1/me/favourites/import")) {
            Account a = need(r);
            Map<String, Object> b = body(r);
            CollectionList c = a.favourites == null ? null : collections.get(a.favourites);
            if (c == null) {
                c = new CollectionList();
                c.id = newId("col_");
                c.owner = a.id;
                c.name = "Favourites";
                collections.put(c.id, c);
                a.favourites = c.id;
            }
            if (b.get("designs") instanceof List<?> ids)
                for (Object id : ids) if (id instanceof String s && designs.containsKey(s) && !c.designs.contains(s)) c.designs.add(0, s);
            return Reply.json(200, ordered("collectionId", c.id));
        }
        if (at(r, "GET", "v1/collections/*")) {
            Account a = need(r);
            CollectionList c = collections.get(r.arg(0));
            if (c == null || !c.owner.equals(a.id)) throw new ApiError(404, "not_found", "There's no such collection.");
            List<Design> list = new ArrayList<>();
            for (String id : c.designs) {
                Design d = designs.get(id);
                if (d != null && d.status.equals("published")) list.add(d);
            }
            return Reply.json(200, ordered("id", c.id, "name", c.name, "designs", page(r, list)));
        }
        if (at(r, "PUT", "v1/collections/*/items/*") || at(r, "DELETE", "v1/collections/*/items/*")) {
            Account a = need(r);
            CollectionList c = collections.get(r.arg(0));
            if (c == null || !c.owner.equals(a.id)) throw new ApiError(404, "not_found", "There's no such collection.");
            if (!designs.containsKey(r.arg(1))) throw new ApiError(404, "not_found", "There's no such design.");
            c.designs.remove(r.arg(1));
            if (r.method.equals("PUT")) c.designs.add(0, r.arg(1));
            return Reply.none();
        }
        if (at(r, "POST", "v1/uploads")) {
            Account a = need(r);
            Map<String, Object> b = body(r);
            Upload u = new Upload();
            u.filename = str(b, "filename", true);
            u.bytes = num(b, "bytes", true);
            u.sha256 = str(b, "sha256", true);
            u.purpose = str(b, "purpose", true);
            if (!Set.of("design", "media", "convert").contains(u.purpose)) throw new ApiError(400, "bad_purpose", "Uploads are for a design, its preview or a conversion.");
            if (u.bytes <= 0 || u.bytes > MAX_UPLOAD) throw new ApiError(413, "too_large", "Uploads can be at most " + (MAX_UPLOAD >> 20) + " MB.");
            u.id = newId("up_");
            u.owner = a.id;
            uploads.put(u.id, u);
            String token = secret();
            putTargets.put(token, u);
            return Reply.json(201, ordered("id", u.id, "request", ordered("url", blobURL(r, token), "headers", Map.of())));
        }
        if (at(r, "POST", "v1/uploads/*/complete") || at(r, "GET", "v1/uploads/*")) {
            Account a = need(r);
            Upload u = uploads.get(r.arg(0));
            if (u == null || u.files || !u.owner.equals(a.id)) throw new ApiError(404, "not_found", "There's no such upload.");
            if (r.method.equals("POST") && u.status.equals("pending")) check(u);
            Map<String, Object> view = ordered("id", u.id, "status", u.status);
            if (u.reason != null) view.put("reason", u.reason);
            return Reply.json(200, view);
        }
        if (at(r, "POST", "internal/moderation/*/*/*")) {
            Account a = need(r);
            if (!a.roles.contains("moderator")) throw new ApiError(403, "forbidden", "Only moderators can do this.");
            if (!r.arg(0).equals("design")) throw new ApiError(400, "bad_target", "Only designs can be moderated here.");
            Design d = designs.get(r.arg(1));
            if (d == null) throw new ApiError(404, "not_found", "There's no such design.");
            switch (r.arg(2)) {
                case "feature" -> d.featured = true;
                case "unfeature" -> d.featured = false;
                case "remove" -> d.status = "removed";
                case "restore" -> d.status = d.versions.isEmpty() || d.published == null ? "draft" : "published";
                default -> throw new ApiError(400, "bad_action", "There's no moderation action \"" + r.arg(2) + "\".");
            }
            return Reply.none();
        }
        return null;
    }

    /** The server's check of an upload: the bytes must be the ones announced, a preview a PNG. */
    static void check(Upload u) {
        if (u.data == null) { u.status = "rejected"; u.reason = "No bytes arrived for " + u.filename + "."; }
        else if (u.data.length != u.bytes || !sha256(u.data).equals(u.sha256)) { u.status = "rejected"; u.reason = "The bytes of " + u.filename + " don't match what was announced."; }
        else if (u.purpose.equals("media") && !isPNG(u.data)) { u.status = "rejected"; u.reason = "The preview isn't a PNG image."; }
        else u.status = "valid";
    }

    Account owner(Design d) {
        Account a = accounts.get(d.owner);
        if (a != null) return a;
        Account gone = new Account();
        gone.id = d.owner;
        gone.handle = "deleted";
        gone.displayName = "Deleted account";
        return gone;
    }

    boolean slugTaken(String slug) {
        for (Design d : designs.values()) if (d.slug.equals(slug)) return true;
        return false;
    }

    static boolean mayEdit(Account a, Design d) {
        return a != null && (a.id.equals(d.owner) || a.roles.contains("moderator"));
    }

    Design ownDesign(Req r) {
        Account a = need(r);
        Design d = designs.get(r.arg(0));
        if (d == null) throw new ApiError(404, "not_found", "There's no such design.");
        if (!a.id.equals(d.owner)) throw new ApiError(403, "forbidden", "This design belongs to another account.");
        return d;
    }

    static void sort(List<Design> list, String sort) {
        Comparator<Design> newest = Comparator.comparing((Design d) -> d.published != null ? d.published : d.created).reversed();
        switch (sort == null ? "new" : sort) {
            case "new" -> list.sort(newest);
            case "popular" -> list.sort(Comparator.comparingInt((Design d) -> d.likes.size()).reversed().thenComparing(newest));
            case "downloads" -> list.sort(Comparator.comparingInt((Design d) -> d.downloads).reversed().thenComparing(newest));
            default -> throw new ApiError(400, "bad_sort", "There's no sort order \"" + sort + "\".");
        }
    }

    /** One page of {@code list} from the request's cursor (an offset) and limit. */
    Map<String, Object> page(Req r, List<Design> list) {
        int limit = r.query.containsKey("limit") ? (int) parseLong(r.query.get("limit"), "limit") : 48;
        if (limit < 1 || limit > 100) throw new ApiError(400, "bad_limit", "Ask for 1 to 100 designs at a time.");
        int from = 0;
        String cursor = r.query.get("cursor");
        if (cursor != null) {
            if (!cursor.matches("o\\d{1,9}")) throw new ApiError(400, "bad_cursor", "That page cursor isn't one this server gave.");
            from = Math.min(list.size(), Integer.parseInt(cursor.substring(1)));
        }
        List<Object> items = new ArrayList<>();
        for (Design d : list.subList(from, Math.min(list.size(), from + limit))) items.add(designJson(d, r.viewer));
        Map<String, Object> m = ordered("items", items);
        m.put("nextCursor", from + limit < list.size() ? "o" + (from + limit) : null);
        return m;
    }

    Map<String, Object> designJson(Design d, Account viewer) {
        Object[] v = d.versions.isEmpty() ? null : d.versions.get(d.versions.size() - 1);
        Upload file = v == null ? null : uploads.get(v[0]);
        Account owner = owner(d);
        Map<String, Object> m = ordered("id", d.id, "slug", d.slug, "title", d.title, "summary", d.summary,
            "creator", owner.displayName, "creatorHandle", owner.handle, "license", d.license, "category", d.category, "tags", d.tags);
        m.put("file", file == null ? "" : "files/" + file.id + "/" + encodeSegment(file.filename));
        if (file != null) {
            String name = file.filename;
            if (name.lastIndexOf('.') > 0) m.put("format", name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            m.put("bytes", file.data.length);
            m.put("width", v[1]);
            m.put("height", v[2]);
        }
        if (d.thumbUpload != null) m.put("thumbnail", "files/" + d.thumbUpload + "/thumbnail.png");
        m.put("featured", d.featured);
        if (d.published != null) m.put("published", iso(d.published));
        m.put("version", Math.max(1, d.versions.size()));
        m.put("counts", ordered("likes", d.likes.size(), "downloads", d.downloads));
        if (viewer != null) m.put("viewer", ordered("liked", d.likes.contains(viewer.id)));
        m.put("status", d.status);
        return m;
    }

    static String encodeSegment(String s) {
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (Character.isLetterOrDigit(c) && c < 128 || "-._~".indexOf(c) >= 0) out.append((char) c);
            else out.append('%').append(String.format(Locale.ROOT, "%02X", c));
        }
        return out.toString();
    }

    /** A design's file or preview, at the relative address its design record names. */
    Reply libraryFile(Req r) {
        Upload u = r.seg.length == 3 && r.method.equals("GET") ? uploads.get(r.seg[1]) : null;
        if (u == null || u.files || u.data == null || !u.status.equals("valid")) throw notFound();
        Design d = u.designId != null ? designs.get(u.designId) : null;
        if (d != null && u.purpose.equals("design")) d.downloads++;
        String type = u.purpose.equals("media") ? "image/png" : "application/octet-stream";
        return new Reply(200, type, u.data, Map.of());
    }
}
