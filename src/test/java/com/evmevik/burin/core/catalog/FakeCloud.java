/*
 * Answers CloudTransport requests from in-memory maps, routing on method and path: blob/ stores
 * and returns raw bytes, v1/auth/ handles accounts and tokens, v1/search and v1/feed need no
 * sign-in, and every other route needs a current Bearer access token. Designs go from draft to
 * having a file through a validated upload, and only then to published. Cloud files, preferences
 * and tool records each carry a rising revision, so pulls can ask for what changed since a
 * revision. File and preference writes push JSON events to open live sockets. send and the test
 * actions are synchronized on the instance, so requests change state one at a time.
 */
package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test stand-in for the outside cloud server (not part of the program): a small in-memory server
 * behind {@link CloudTransport} that answers accounts, tokens, designs, uploads, files,
 * preferences, the tool library and live events from what each request asks. Shared by the cloud
 * tests.
 */
public final class FakeCloud implements CloudTransport {
    /**
     * Every blob URL handed out is built on this base.
     */
    public static final URI BASE = URI.create("https://cloud.test/");
    static final ObjectMapper JSON = new ObjectMapper();

    /** Every request fails as if the network were down. */
    public volatile boolean offline;
    /** New accounts must confirm their email before they can sign in. */
    public volatile boolean requireVerification;

    /**
     * verified is a one-element array so the flag can change inside the record, from register's
     * setting or setVerified.
     */
    record Account(String id, String email, String password, String name, boolean[] verified) {}

    /**
     * Accounts are keyed by email in creation order; access and refresh map token strings to the
     * account they sign in.
     */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> access = new HashMap<>();
    private final Map<String, Account> refresh = new HashMap<>();
    /**
     * Blobs are keyed by upload id, or by file id plus "-" and revision for stored file versions.
     */
    private final Map<String, byte[]> blobs = new HashMap<>();
    /**
     * Uploads are keyed by upload id and hold the declared metadata plus a status of pending,
     * valid or rejected.
     */
    private final Map<String, ObjectNode> uploads = new HashMap<>();
    private final Map<String, ObjectNode> designs = new LinkedHashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final Map<String, ObjectNode> files = new LinkedHashMap<>();
    private final Map<String, ObjectNode> prefs = new LinkedHashMap<>();
    private final Map<String, ObjectNode> tools = new LinkedHashMap<>();
    /**
     * The three revision counters only rise; serial feeds account, design, upload, file and token
     * numbers, so no two of these share a number.
     */
    private long filesRev, prefsRev, toolsRev;
    private int serial;
    /** "METHOD path" of every request, in order. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    // ---- server-side actions a test can take --------------------------------------------

    /** Every access token runs out, as after an hour. */
    public synchronized void expireAccessTokens() { access.clear(); }

    /** The server forgets every refresh token (a password change elsewhere). */
    public synchronized void revokeRefreshTokens() { refresh.clear(); }

    /** Marks an account's email confirmed or not. */
    public synchronized void setVerified(String email, boolean verified) { accounts.get(email).verified()[0] = verified; }

    // ---- the transport -------------------------------------------------------------------

    @Override
    public synchronized Response send(Request r) {
        // The offline check comes before logging, so a request that fails offline never appears in
        // log.
        if (offline) throw new UncheckedIOException(new IOException("The Internet connection appears to be offline."));
        // The leading slash is dropped, so entries read like POST v1/auth/refresh.
        String path = r.url().getPath().replaceFirst("^/", "");
        log.add(r.method() + " " + path);
        Map<String, String> q = new HashMap<>();
        // A repeated query name keeps its last value.
        for (URLText.QueryItem i : URLText.queryItems(r.url())) q.put(i.name(), i.value());
        JsonNode body;
        try {
            // An empty or unparsable body becomes an empty object, so later path lookups return
            // missing nodes instead of failing.
            body = r.body() == null || r.body().length == 0 ? JSON.createObjectNode() : JSON.readTree(r.body());
        } catch (IOException e) {
            body = JSON.createObjectNode();
        }
        // Blob routes need no token; PUT stores the body and returns the hex SHA-256 in quotes as
        // ETag, and any other method reads the stored bytes or gets 404.
        if (path.startsWith("blob/")) {
            String key = path.substring(5);
            if (r.method().equals("PUT")) {
                blobs.put(key, r.body());
                return new Response(200, Map.of("ETag", "\"" + sha(r.body()) + "\""), new byte[0]);
            }
            byte[] data = blobs.get(key);
            return data == null ? error(404, "not_found", "No such blob.") : new Response(200, Map.of(), data);
        }
        if (path.startsWith("v1/auth/")) return auth(r.method(), path.substring(8), body);
        if (r.method().equals("GET") && path.equals("v1/search")) return ok(page(search(q.get("q")), null));
        if (r.method().equals("GET") && path.equals("v1/feed")) return ok(page(feed(q.get("section")), null));

        // The token is the Authorization header without its Bearer prefix; an unknown or expired
        // one gets 401, which is what prompts the session to refresh.
        String bearer = r.headers().getOrDefault("Authorization", "");
        Account who = access.get(bearer.replaceFirst("^Bearer ", ""));
        if (who == null) return error(401, "unauthorized", "Sign in again.");
        String origin = r.headers().get("X-Makivo-Installation");
        // p[0] is v1, p[1] the resource, p[2] an id and p[3] an action: POST v1/designs/d5/publish
        // switches on POST designs.
        String[] p = path.split("/");
        return switch (r.method() + " " + p[1]) {
            case "GET me" -> ok(user(who));
            case "PUT designs", "DELETE designs", "POST designs" -> designs(r.method(), p, body, who);
            case "POST uploads" -> startUpload(p, body, null);
            case "GET files", "POST files", "DELETE files", "PUT files" -> files(r.method(), p, q, body, origin);
            // Without since the reply is a full one counted from revision 0.
            case "GET prefs" -> ok(prefsReply(q.get("since") == null ? 0 : Long.parseLong(q.get("since")), q.get("since") == null));
            case "PUT prefs" -> putPrefs(body);
            case "GET toolsync" -> ok(toolsPull(Long.parseLong(q.getOrDefault("since", "0"))));
            case "POST toolsync" -> toolsPush(body);
            default -> error(404, "not_found", "No route for " + path);
        };
    }

    // ---- accounts -------------------------------------------------------------------------

    private Response auth(String method, String what, JsonNode body) {
        switch (what) {
            case "register" -> {
                String email = body.path("email").asText();
                // A second sign-up with the same email gets 409, even if the first account was
                // never verified.
                if (accounts.containsKey(email)) return error(409, "email_taken", "That email already has an account.");
                // A displayName that is absent or JSON null falls back to the email.
                Account a = new Account("acct-" + (++serial), email, body.path("password").asText(),
                    body.path("displayName").asText(email), new boolean[] { !requireVerification });
                accounts.put(email, a);
                // The account is kept while unverified, so a later login or refresh gets 403 until
                // it is confirmed.
                if (!a.verified()[0]) return error(403, "email_unverified", "Check your email to confirm " + email + ".");
                return ok(tokens(a));
            }
            case "login" -> {
                Account a = accounts.get(body.path("email").asText());
                if (a == null || !a.password().equals(body.path("password").asText())) {
                    return error(401, "invalid_credentials", "Wrong email or password.");
                }
                if (!a.verified()[0]) return error(403, "email_unverified", "Confirm your email first.");
                return ok(tokens(a));
            }
            case "refresh" -> {
                // Refresh tokens are single-use: remove means a second refresh with the same token
                // gets 401 invalid_refresh.
                Account a = refresh.remove(body.path("refreshToken").asText());
                if (a == null) return error(401, "invalid_refresh", "The session has ended.");
                // The refresh token was already removed, so an unverified account loses it even
                // though it is refused.
                if (!a.verified()[0]) return error(403, "email_unverified", "Confirm your email to keep going.");
                return ok(tokens(a));
            }
            case "revoke" -> {
                // Revoke answers 204 whether or not the token was known.
                refresh.remove(body.path("refreshToken").asText());
                return new Response(204, Map.of(), new byte[0]);
            }
            default -> {
                return error(404, "not_found", "No route.");
            }
        }
    }

    /**
     * One serial number names both tokens of the pair, so at-7 and rt-7 are issued together; the
     * old access token stays valid until expired.
     */
    private ObjectNode tokens(Account a) {
        String n = String.valueOf(++serial);
        access.put("at-" + n, a);
        refresh.put("rt-" + n, a);
        ObjectNode o = JSON.createObjectNode();
        o.put("accessToken", "at-" + n);
        o.put("refreshToken", "rt-" + n);
        o.set("user", user(a));
        return o;
    }

    private ObjectNode user(Account a) {
        ObjectNode u = JSON.createObjectNode();
        u.put("id", a.id());
        // The handle is the email's part before the @.
        u.put("handle", a.email().replaceFirst("@.*", ""));
        u.put("displayName", a.name());
        u.put("email", a.email());
        u.put("emailVerified", a.verified()[0]);
        return u;
    }

    // ---- designs and uploads ---------------------------------------------------------------

    private Response designs(String method, String[] p, JsonNode body, Account who) {
        // Two path segments, v1/designs, create a new draft; missing fields become empty strings
        // and file stays empty until a version is added.
        if (p.length == 2) {
            ObjectNode d = JSON.createObjectNode();
            String id = "d" + (++serial);
            d.put("id", id);
            for (String k : List.of("title", "summary", "category", "license")) d.put(k, body.path(k).asText());
            d.set("tags", body.path("tags"));
            d.put("file", "");
            d.put("creatorHandle", who.email().replaceFirst("@.*", ""));
            d.put("status", "draft");
            designs.put(id, d);
            return ok(d);
        }
        ObjectNode d = designs.get(p[2]);
        if (d == null) return error(404, "not_found", "No such design.");
        switch (p[3]) {
            case "like" -> {
                Set<String> l = likes.computeIfAbsent(d.get("id").asText(), k -> new HashSet<>());
                // PUT adds this account's like and any other method removes it; the set makes
                // repeated likes count once, and the reply gives the state and count.
                if (method.equals("PUT")) l.add(who.id()); else l.remove(who.id());
                ObjectNode o = JSON.createObjectNode();
                o.put("liked", l.contains(who.id()));
                o.put("likes", l.size());
                return ok(o);
            }
            case "versions" -> {
                // A version needs the first file's upload to be completed as valid; the design's
                // file then points at that upload's blob.
                ObjectNode up = uploads.get(body.path("files").path(0).path("uploadId").asText());
                if (up == null || !"valid".equals(up.path("status").asText())) return error(422, "upload_required", "Upload the file first.");
                d.put("file", BASE + "blob/" + up.get("id").asText());
                String name = up.get("filename").asText();
                // The format is the extension lower-cased, so leaf.svg gives svg; a name with no
                // dot keeps the whole name.
                d.put("format", name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
                d.put("width", body.path("width").asDouble());
                d.put("height", body.path("height").asDouble());
                return ok(d);
            }
            case "media" -> {
                d.put("thumbnail", BASE + "blob/" + body.path("uploadId").asText());
                return ok(d);
            }
            case "publish" -> {
                // Publishing needs a file from a version, otherwise 422.
                if (d.get("file").asText().isEmpty()) return error(422, "no_version", "Add a file first.");
                d.put("status", "published");
                d.put("published", Instant.now().toString());
                return ok(shown(d, who));
            }
            default -> {
                return error(404, "not_found", "No route.");
            }
        }
    }

    /**
     * Only published designs are searched; each whitespace-separated word must occur in the
     * lower-cased title plus the tags' JSON text, and an empty query splits to one empty word,
     * which matches every design.
     */
    private List<ObjectNode> search(String words) {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode d : designs.values()) {
            if (!"published".equals(d.path("status").asText())) continue;
            String hay = (d.path("title").asText() + " " + d.path("tags").toString()).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : (words == null ? "" : words).toLowerCase(Locale.ROOT).split("\\s+")) all &= hay.contains(w);
            if (all) out.add(shown(d, null));
        }
        return out;
    }

    private List<ObjectNode> feed(String section) {
        List<ObjectNode> out = search("");
        // "new" lists the newest first; "popular" by likes.
        if ("popular".equals(section)) out.sort((a, b) -> b.path("counts").path("likes").asInt() - a.path("counts").path("likes").asInt());
        else java.util.Collections.reverse(out);
        return out;
    }

    /**
     * Works on a deep copy so counts and viewer never end up in the stored design; downloads is
     * always 0, and liked is false with no viewer.
     */
    private ObjectNode shown(ObjectNode d, Account viewer) {
        ObjectNode o = d.deepCopy();
        Set<String> l = likes.getOrDefault(d.get("id").asText(), Set.of());
        o.putObject("counts").put("likes", l.size()).put("downloads", 0);
        o.putObject("viewer").put("liked", viewer != null && l.contains(viewer.id()));
        return o;
    }

    /**
     * nextCursor is written only when given; the callers here pass null, so each result is a
     * single page.
     */
    private static ObjectNode page(List<ObjectNode> items, String next) {
        ObjectNode o = JSON.createObjectNode();
        o.putArray("items").addAll(items);
        if (next != null) o.put("nextCursor", next);
        return o;
    }

    /** {@code POST v1/uploads} and {@code POST v1/files}: a signed blob URL for the bytes. */
    private Response startUpload(String[] p, JsonNode body, ObjectNode file) {
        if (p.length == 4 && p[3].equals("complete")) {
            ObjectNode up = uploads.get(p[2]);
            if (up == null) return error(404, "upload_expired", "Start the upload again.");
            byte[] data = blobs.get(up.get("id").asText());
            // A blob never PUT leaves data null, so the upload is rejected.
            boolean good = data != null && sha(data).equals(up.path("sha256").asText());
            up.put("status", good ? "valid" : "rejected");
            if (!good) up.put("reason", "The bytes don't match the declared hash.");
            return ok(up);
        }
        ObjectNode up = ((ObjectNode) body).deepCopy();
        String id = "u" + (++serial);
        up.put("id", id);
        up.put("status", "pending");
        if (file != null) up.set("file", file);
        uploads.put(id, up);
        ObjectNode o = JSON.createObjectNode();
        o.put(file != null ? "uploadId" : "id", id);
        o.putObject("request").put("url", BASE + "blob/" + id).putObject("headers").put("Content-Type", "application/octet-stream");
        return ok(o);
    }

    // ---- cloud files ----------------------------------------------------------------------

    private Response files(String method, String[] p, Map<String, String> q, JsonNode body, String origin) {
        // A listing returns files whose rev exceeds since; since 0 gives every file and full true.
        if (method.equals("GET") && p.length == 2) {
            long since = Long.parseLong(q.getOrDefault("since", "0"));
            ObjectNode o = JSON.createObjectNode();
            o.put("rev", filesRev);
            o.put("full", since == 0);
            ArrayNode list = o.putArray("files");
            for (ObjectNode f : files.values()) if (f.get("rev").asLong() > since) list.add(f);
            return ok(o);
        }
        if (p.length == 3 && p[2].equals("usage")) {
            long used = 0;
            for (ObjectNode f : files.values()) if (!f.get("deleted").asBoolean()) used += f.get("bytes").asLong();
            ObjectNode o = JSON.createObjectNode();
            o.put("usedBytes", used);
            // The quota is 1 << 30, that is 1,073,741,824 bytes.
            o.put("quotaBytes", 1L << 30);
            return ok(o);
        }
        if (method.equals("POST") && p.length == 2) {
            // Finds the live, not deleted, file at the requested path; if several match, the last
            // one wins.
            ObjectNode live = null;
            for (ObjectNode f : files.values()) {
                if (f.get("path").asText().equals(body.path("path").asText()) && !f.get("deleted").asBoolean()) live = f;
            }
            // Same content as the live file: the existing record comes back and no upload is
            // started.
            if (live != null && live.get("sha256").asText().equals(body.path("sha256").asText())) return ok(wrap(live));
            // An absent baseRev reads as 0, and every stored file rev is at least 1, so writing to
            // a path already in use without baseRev always conflicts.
            if (live != null && body.path("baseRev").asLong(0) != live.get("rev").asLong()) {
                ObjectNode e = JSON.createObjectNode();
                e.putObject("error").put("code", "conflict").put("message", "Someone else saved this file.").set("current", live);
                return new Response(409, Map.of(), bytes(e));
            }
            // The live record is attached to the upload, so completing it updates that file rather
            // than making a new one.
            return startUpload(p, body, live);
        }
        // v1/files/uploads/{id}/complete finishes a file upload once the bytes match the declared
        // hash.
        if (p.length == 5 && p[2].equals("uploads")) {
            ObjectNode up = uploads.get(p[3]);
            if (up == null) return error(404, "upload_expired", "Start the upload again.");
            byte[] data = blobs.get(up.get("id").asText());
            if (data == null || !sha(data).equals(up.path("sha256").asText())) return error(422, "upload_rejected", "The bytes don't match.");
            // f is the live record that was attached when the upload started, or a new object
            // given a fresh fileN id.
            ObjectNode f = up.has("file") ? (ObjectNode) up.get("file") : JSON.createObjectNode();
            if (!f.has("id")) f.put("id", "file" + (++serial));
            for (String k : List.of("path", "kind", "sha256", "device")) f.put(k, up.path(k).asText());
            f.put("bytes", data.length);
            f.put("deleted", false);
            f.put("modified", Instant.now().toString());
            f.put("rev", ++filesRev);
            files.put(f.get("id").asText(), f);
            // Each version's bytes are kept under id-rev, so a download points at one exact
            // revision.
            blobs.put(f.get("id").asText() + "-" + f.get("rev").asLong(), data);
            // The event carries origin only when the request sent the installation header.
            broadcast("{\"type\":\"files.changed\",\"rev\":" + filesRev + (origin == null ? "" : ",\"origin\":\"" + origin + "\"")
                + ",\"files\":[{\"fileId\":\"" + f.get("id").asText() + "\",\"rev\":" + filesRev + ",\"path\":"
                + JSON.valueToTree(f.get("path").asText()) + ",\"change\":\"content\"}]}");
            return ok(wrap(f));
        }
        ObjectNode f = files.get(p[2]);
        if (f == null) return error(404, "not_found", "No such file.");
        if (method.equals("GET") && p.length == 4 && p[3].equals("download")) {
            ObjectNode o = JSON.createObjectNode();
            // The download URL points at the blob of the file's current revision.
            o.put("url", BASE + "blob/" + f.get("id").asText() + "-" + f.get("rev").asLong());
            return ok(o);
        }
        // DELETE marks the file deleted and the restore route clears the mark; both raise rev, but
        // neither sends an event.
        if (method.equals("DELETE") || (p.length == 4 && p[3].equals("restore"))) {
            f.put("deleted", method.equals("DELETE"));
            f.put("rev", ++filesRev);
            return ok(wrap(f));
        }
        return error(404, "not_found", "No route.");
    }

    /**
     * Replies take the shape {"file": ...}.
     */
    private static ObjectNode wrap(ObjectNode file) {
        ObjectNode o = JSON.createObjectNode();
        o.set("file", file.deepCopy());
        return o;
    }

    // ---- preferences --------------------------------------------------------------------

    private ObjectNode prefsReply(long since, boolean full) {
        // Includes only keys whose revision exceeds since; the caller decides the full flag.
        ObjectNode o = JSON.createObjectNode();
        o.put("revision", prefsRev);
        o.put("full", full);
        ObjectNode ps = o.putObject("prefs");
        prefs.forEach((k, v) -> { if (v.get("revision").asLong() > since) ps.set(k, v); });
        return o;
    }

    /**
     * Each key in set gets its own next revision: with prefsRev at 3, setting two keys gives them
     * 4 and 5, and the reply, asked from 3, lists just those two. The event is sent even when set
     * is empty.
     */
    private Response putPrefs(JsonNode body) {
        long before = prefsRev;
        List<String> keys = new ArrayList<>();
        body.path("set").properties().forEach(e -> {
            ObjectNode v = JSON.createObjectNode();
            v.set("value", e.getValue());
            v.put("updatedAt", Instant.now().toString());
            v.put("revision", ++prefsRev);
            prefs.put(e.getKey(), v);
            keys.add(e.getKey());
        });
        broadcast("{\"type\":\"prefs.changed\",\"rev\":" + prefsRev + ",\"keys\":" + JSON.valueToTree(keys) + "}");
        return ok(prefsReply(before, false));
    }

    // ---- tool library -------------------------------------------------------------------

    private ObjectNode toolsPull(long since) {
        ObjectNode o = JSON.createObjectNode();
        o.put("libraryId", "lib-1");
        o.put("rev", toolsRev);
        o.put("full", since == 0);
        ArrayNode list = o.putArray("changes");
        for (ObjectNode t : tools.values()) if (t.get("rev").asLong() > since) list.add(t);
        return o;
    }

    /**
     * Each change applies only if its baseRev equals the stored rev, 0 for an unknown id: a new
     * tool pushed with baseRev 0 applies, and a second push still using 0 conflicts and gets back
     * the current rev and tool. Applied changes each take the next rev.
     */
    private Response toolsPush(JsonNode body) {
        long from = toolsRev;
        ObjectNode o = JSON.createObjectNode();
        o.put("libraryId", "lib-1");
        o.put("fromRev", from);
        ArrayNode results = o.putArray("results");
        for (JsonNode c : body.path("changes")) {
            String id = c.path("id").asText();
            ObjectNode cur = tools.get(id);
            long curRev = cur == null ? 0 : cur.get("rev").asLong();
            ObjectNode res = results.addObject();
            res.put("id", id);
            if (c.path("baseRev").asLong() != curRev) {
                res.put("status", "conflict");
                res.put("rev", curRev);
                if (cur != null && cur.has("tool")) res.set("tool", cur.get("tool"));
                continue;
            }
            ObjectNode rec = JSON.createObjectNode();
            rec.put("id", id);
            rec.put("rev", ++toolsRev);
            // A deleted record keeps no tool, so a later conflict on it returns none.
            if (c.path("deleted").asBoolean()) rec.put("deleted", true); else rec.set("tool", c.get("tool"));
            tools.put(id, rec);
            res.put("status", "applied");
            res.put("rev", toolsRev);
            res.put("deleted", c.path("deleted").asBoolean());
        }
        o.put("rev", toolsRev);
        return ok(o);
    }

    // ---- live events --------------------------------------------------------------------

    private final List<LinkedBlockingQueue<LiveEvents.LiveSocketInput>> sockets = new CopyOnWriteArrayList<>();

    /** Opens a live-events socket for a request carrying a current access token. */
    public LiveEvents.LiveSocketOpener liveOpener() {
        // The token check runs under the instance lock: a current token gets hello and joins the
        // broadcast list, while an expired one gets a queued close 4401 and is never registered;
        // offline throws IOException.
        return request -> {
            LinkedBlockingQueue<LiveEvents.LiveSocketInput> inbox = new LinkedBlockingQueue<>();
            synchronized (this) {
                if (offline) throw new IOException("offline");
                String token = String.valueOf(request.header("Authorization")).replaceFirst("^Bearer ", "");
                if (access.containsKey(token)) {
                    inbox.add(new LiveEvents.Text("{\"type\":\"hello\",\"heartbeatSeconds\":25}"));
                    sockets.add(inbox);
                } else {
                    inbox.add(new LiveEvents.Closed(4401, "token_expired"));
                }
            }
            return new LiveEvents.LiveSocket() {
                // Waits up to the given seconds; a timeout yields SILENT, and an interrupt
                // restores the flag and returns close 1001.
                @Override public LiveEvents.LiveSocketInput receive(double seconds) {
                    try {
                        LiveEvents.LiveSocketInput in = inbox.poll((long) (seconds * 1000), TimeUnit.MILLISECONDS);
                        return in == null ? LiveEvents.LiveSocketInput.SILENT : in;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return new LiveEvents.Closed(1001, "interrupted");
                    }
                }

                // Leaves the broadcast list first, then queues a close so a receive that is
                // waiting wakes up.
                @Override public void close(int code) {
                    sockets.remove(inbox);
                    inbox.add(new LiveEvents.Closed(code, ""));
                }
            };
        };
    }

    /**
     * Runs inside send's lock, so every open socket gets the event in the same order the changes
     * were made.
     */
    private void broadcast(String text) {
        for (var s : sockets) s.add(new LiveEvents.Text(text));
    }

    // ---- replies --------------------------------------------------------------------------

    private static Response ok(JsonNode body) {
        return new Response(200, Map.of("Content-Type", "application/json"), bytes(body));
    }

    /**
     * Error bodies take the shape {"error": {"code", "message"}}.
     */
    private static Response error(int status, String code, String message) {
        ObjectNode o = JSON.createObjectNode();
        o.putObject("error").put("code", code).put("message", message);
        return new Response(status, Map.of("Content-Type", "application/json"), bytes(o));
    }

    private static byte[] bytes(JsonNode n) {
        return n.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Lower-case hex SHA-256, used for ETags and for checking completed uploads; a failure to get
     * the digest is rethrown unchecked.
     */
    static String sha(byte[] data) {
        try {
            return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
