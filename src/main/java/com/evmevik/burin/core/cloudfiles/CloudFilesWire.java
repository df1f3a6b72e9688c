package com.evmevik.burin.core.cloudfiles;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.catalog.CloudError;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Encodes request bodies for, and decodes replies from, the cloud-files wire.
 */
public final class CloudFilesWire {

    private CloudFilesWire() {}

    /** A CloudError for a reply the client can't read. */
    public static CloudError unreadable(String what) {
        // The zero status marks a client-side decode failure, not an HTTP status.
        return new CloudError(0, "unreadable",
                "The Makivo server sent a files reply Makivo can't read (" + what + "). Nothing was changed.");
    }

    // --- tree ---

    private static JsonNode tree(byte[] data) {
        // Any parse failure or a non-object root comes back as null, so each caller picks its own
        // fallback or throws.
        try {
            JsonNode n = BurinJson.mapper().readTree(data);
            return (n != null && n.isObject()) ? n : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** StartBody: {path,kind,bytes,sha256,device,baseRev?}. */
    public static byte[] encodeStart(CloudFileUploadRequest r) {
        // A TreeMap sorts the keys, so the same request always encodes to the same bytes.
        Map<String, Object> body = new TreeMap<>();
        body.put("path", r.path());
        body.put("kind", r.kind().rawValue());
        body.put("bytes", r.bytes());
        body.put("sha256", r.sha256());
        body.put("device", r.device());
        if (r.baseRev() != null) body.put("baseRev", r.baseRev());
        return BurinJson.encode(body);
    }

    /** CompleteBody: {"parts":[{partNumber,etag}]}; an empty part list sends {}. */
    public static byte[] encodeComplete(List<CloudFilesServer.PartTag> parts) {
        // When the part list is empty the "parts" key is left out, so the body is {} and not
        // {"parts":[]}.
        Map<String, Object> body = new LinkedHashMap<>();
        if (!parts.isEmpty()) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (CloudFilesServer.PartTag p : parts) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("partNumber", p.number());
                m.put("etag", p.etag());
                list.add(m);
            }
            body.put("parts", list);
        }
        return BurinJson.encode(body);
    }

    // --- decode ---

    /** ChangesEnvelope: {rev, full, files:[…], purged:[id]}. */
    public static CloudFilesChanges parseChanges(byte[] data) {
        JsonNode o = tree(data);
        Long rev = o == null ? null : int64(o.get("rev"));
        // Only rev is required. A reply with no usable rev is rejected as a whole, not read as an
        // empty change set.
        if (rev == null) throw unreadable("changes");
        // Rows come under either "files" or "changes"; take either.
        JsonNode list = (o.get("files") != null && o.get("files").isArray()) ? o.get("files")
                : o.get("changes");
        List<String> purged = new ArrayList<>();
        JsonNode p = o.get("purged");
        if (p != null && p.isArray())
            for (JsonNode id : p) if (id.isTextual()) purged.add(id.textValue());
        List<CloudFile> files = new ArrayList<>();
        if (list != null && list.isArray()) {
            for (JsonNode m : list) {
                if (!m.isObject()) continue;
                // An inline purged entry {id,purged:true}, with no full row.
                JsonNode gone = m.get("purged");
                JsonNode id = m.get("id");
                if (gone != null && gone.isBoolean() && gone.booleanValue() && id != null && id.isTextual()) {
                    purged.add(id.textValue());
                    continue;
                }
                // Rows missing an id, a path or a rev are dropped silently, and the rest of the
                // list is still read.
                CloudFile f = file(m);
                if (f != null) files.add(f);
            }
        }
        JsonNode full = o.get("full");
        // full counts only as a real JSON true. The string "true" or the number 1 reads as false.
        return new CloudFilesChanges(rev, full != null && full.isBoolean() && full.booleanValue(), files, purged);
    }

    /** Decodes an {uploadId|id,parts:[{partNumber,request}],partSize,request} start reply, or an unchanged row. */
    public static CloudFileUploadStart parseStart(byte[] data) {
        JsonNode o = tree(data);
        if (o == null) throw unreadable("start");
        // A top-level request that has no url decodes as null, so it does not count as an upload.
        CloudSignedRequest request = (o.get("request") != null && o.get("request").isObject()) ? signed(o.get("request")) : null;
        List<CloudFileUpload.Part> parts = new ArrayList<>();
        JsonNode ps = o.get("parts");
        if (ps != null && ps.isArray()) {
            for (JsonNode p : ps) {
                Long n = int64(p.get("partNumber"));
                CloudSignedRequest r = (p.get("request") != null && p.get("request").isObject()) ? signed(p.get("request")) : null;
                // A part is kept only when it has both a number and a signed request with a url.
                // The number is cut to int, so a value above Integer.MAX_VALUE wraps.
                if (n != null && r != null) parts.add(new CloudFileUpload.Part((int) (long) n, r));
            }
        }
        // With no request and no parts there is nothing to upload, so the reply has to carry a
        // readable row.
        if (request == null && parts.isEmpty()) {
            CloudFile row = row(o); // a server reply already current, or a dedup hit: no bytes to send.
            if (row == null) throw unreadable("start");
            return new CloudFileUploadStart.Unchanged(row);
        }
        // An upload needs an id: uploadId, else id.
        String id = text(o.get("uploadId"));
        if (id == null) id = text(o.get("id"));
        if (id == null) throw unreadable("start");
        Long size = int64(o.get("partSize"));
        // partSize is optional. When present it is cut to int, like the part numbers.
        return new CloudFileUploadStart.Upload(new CloudFileUpload(id, request, size == null ? null : (int) (long) size, parts));
    }

    /** ConflictEnvelope: the winning row under {error:{…}}, else at the top level. */
    public static CloudFile conflictRow(byte[] data) {
        JsonNode o = tree(data);
        if (o == null) return null;
        JsonNode e = o.get("error");
        if (e != null && e.isObject()) {
            // A row nested under error wins. If it doesn't parse, the top-level fields are tried.
            CloudFile r = row(e);
            if (r != null) return r;
        }
        return row(o);
    }

    /** `{url}` or `{request:{url}}` → the authorized URL. null if neither carries one. */
    public static URI parseDownload(byte[] data) {
        JsonNode o = tree(data);
        if (o == null) return null;
        String s = text(o.get("url"));
        // The nested request is only checked when the top-level url is missing or not text.
        if (s == null && o.get("request") != null) s = text(o.get("request").get("url"));
        if (s == null) return null;
        // A malformed URL is treated the same as a missing one.
        try { return new URI(s); } catch (URISyntaxException e) { return null; }
    }

    /** `{status}` of a reply. null if absent. */
    public static String status(byte[] data) {
        JsonNode o = tree(data);
        return o == null ? null : text(o.get("status"));
    }

    /** `{current}`, `{file}`, or a bare file row → CloudFile. null when absent or unreadable (id/path/rev). */
    public static CloudFile row(byte[] data) {
        JsonNode o = tree(data);
        return o == null ? null : row(o);
    }

    static CloudFile row(JsonNode o) {
        // file comes before current. A nested value that fails to parse falls through to the next
        // key, then to the bare row.
        for (String k : List.of("file", "current")) {
            JsonNode m = o.get(k);
            if (m != null && m.isObject()) {
                CloudFile f = file(m);
                if (f != null) return f;
            }
        }
        // A bare row is only tried when a path key exists, so an envelope holding neither key
        // gives null.
        return o.get("path") != null ? file(o) : null;
    }

    /** One CloudFileRecord row. null if it lacks an id/path/rev. */
    public static CloudFile file(JsonNode m) {
        // A numeric row id is tolerated, not dropped.
        JsonNode idNode = m.get("id");
        String id = idNode == null ? null
                : idNode.isTextual() ? idNode.textValue()
                : (idNode.isNumber() ? idNode.asText() : null);
        String path = text(m.get("path"));
        Long rev = int64(m.get("rev"));
        if (id == null || path == null || rev == null) return null;
        // A row without `kind` is classified from its path.
        CloudFileKind kind = CloudFileKind.fromRaw(text(m.get("kind")));
        if (kind == null) kind = CloudFileKind.ofPath(path);
        String thumbnail = null; // a boolean flag derives 'v1/files/{id}/thumbnail'.
        JsonNode t = m.get("thumbnail");
        // thumbnail: false gives no thumbnail and does not fall through to thumbnailUrl. An empty
        // string does fall through.
        if (t != null && t.isBoolean()) thumbnail = t.booleanValue() ? "v1/files/" + id + "/thumbnail" : null;
        else if (t != null && t.isTextual() && !t.textValue().isEmpty()) thumbnail = t.textValue();
        else if (t != null && t.isObject() && text(t.get("url")) != null) thumbnail = text(t.get("url"));
        else if (text(m.get("thumbnailUrl")) != null) thumbnail = text(m.get("thumbnailUrl"));
        // All dates via date() (epoch-ms or ISO-8601).
        Instant modified = date(m.get("modified"));
        if (modified == null) modified = date(m.get("modifiedAt"));
        // A row with no readable date still decodes, stamped with the epoch.
        if (modified == null) modified = Instant.EPOCH;
        JsonNode deleted = m.get("deleted");
        return new CloudFile(id, path, kind,
                Objects.requireNonNullElse(int64(m.get("bytes")), 0L),
                Objects.requireNonNullElse(text(m.get("sha256")), ""),
                modified,
                text(m.get("device")), rev,
                deleted != null && deleted.isBoolean() && deleted.booleanValue(),
                date(m.get("deletedAt")), date(m.get("purgeAt")), thumbnail);
    }

    /** `{usedBytes,quotaBytes,trashBytes,maxFileBytes?}`. Throws if usedBytes is absent or non-numeric. */
    public static CloudFilesUsage parseUsage(byte[] data) {
        JsonNode o = tree(data);
        Long used = o == null ? null : int64(o.get("usedBytes"));
        if (used == null) throw unreadable("usage");
        Long quota = int64(o.get("quotaBytes"));
        Long trash = int64(o.get("trashBytes"));
        // maxFileBytes is optional.
        return new CloudFilesUsage(used,
                quota != null ? quota : 5L * 1024 * 1024 * 1024,
                trash != null ? trash : 0,
                int64(o.get("maxFileBytes")));
    }

    // --- leaves ---

    static CloudSignedRequest signed(JsonNode m) {
        String url = text(m.get("url"));
        if (url == null) return null;
        String method = text(m.get("method"));
        Map<String, String> headers = new LinkedHashMap<>();
        JsonNode h = m.get("headers");
        if (h != null && h.isObject())
            for (Map.Entry<String, JsonNode> e : h.properties()) if (e.getValue().isTextual()) headers.put(e.getKey(), e.getValue().textValue());
        // A missing method defaults to PUT, the same as the url-only constructor.
        return new CloudSignedRequest(method != null ? method : "PUT", url, headers);
    }

    private static String text(JsonNode v) {
        return (v != null && v.isTextual()) ? v.textValue() : null;
    }

    /** A number-or-string number. Wire values can be numbers or strings; normalized to null when absent. */
    static Long int64(JsonNode v) {
        if (v == null) return null;
        if (v.isNumber()) return v.longValue();
        // Text that is not a whole number, such as "12.5" or "", gives null. Fractional JSON
        // numbers are cut toward zero by longValue.
        if (v.isTextual()) try { return Long.parseLong(v.textValue()); } catch (NumberFormatException e) { return null; }
        return null; // boolean/array/object/null
    }

    /** ISO-8601 text, or epoch-ms (>1e11 ms else secs). Malformed input yields null. */
    static Instant date(JsonNode v) {
        if (v == null) return null;
        if (v.isTextual()) try {
            // The text must carry an offset, as in 2020-01-01T00:00:00Z. A local date-time without
            // one gives null.
            return DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(v.textValue(), Instant::from);
        } catch (RuntimeException e) { return null; }
        if (v.isNumber()) {
            double x = v.doubleValue();
            // Values above 1e11 are read as milliseconds, others as seconds. So 1700000000 is
            // seconds and becomes 1700000000000 ms, while 1700000000000 stays as it is.
            return Instant.ofEpochMilli(Math.round(x > 1e11 ? x : x * 1000));
        }
        return null; // boolean/array/object are not dates.
    }
}
