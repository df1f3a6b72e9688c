/*
 * Stores one Recents entry (a local file, a cloud file, or both) and round-trips it through a
 * sorted JSON map in which only name and date are always present. id() gives each entry a key that
 * prefers the cloud id over the local path, and isCloud() marks entries that have a cloud id but
 * no local path.
 */
package com.evmevik.burin.core.cloudfiles;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** One Recents entry at rest; cloudID is the cloud-card key. */
public record RecentDesign(String name, Instant date, String path, String bookmark, String cloudID, String device) {

    /**
     * A purely local entry has no bookmark, cloud id or device.
     */
    public static RecentDesign local(String name, Instant date, String path) {
        return new RecentDesign(name, date, path, null, null, null);
    }

    /** Identity, platform-agnostic: cloud:<id> > local:<path or name>. */
    public String id() {
        // For example, cloudID "a1" gives "cloud:a1" even when a path is set. With no cloudID, a
        // path "/x" gives "local:/x", and with neither the name is used after "local:".
        return cloudID != null ? "cloud:" + cloudID : "local:" + (path != null ? path : name);
    }

    /** Cloud backing with no local file. */
    public boolean isCloud() { return cloudID != null && path == null; }

    public RecentDesign withDate(Instant d) { return new RecentDesign(name, d, path, bookmark, cloudID, device); }
    public RecentDesign withCloudID(String id) { return new RecentDesign(name, date, path, bookmark, id, device); }

    /**
     * Optional fields are omitted when null, so fromJson's optString reads them back as absent,
     * while name and date are always written.
     */
    public Map<String, Object> json() {
        Map<String, Object> o = new TreeMap<>();
        o.put("name", name);
        o.put("date", CloudFilesJson.iso(date));
        if (path != null) o.put("path", path);
        if (bookmark != null) o.put("bookmark", bookmark);
        if (cloudID != null) o.put("cloudID", cloudID);
        if (device != null) o.put("device", device);
        return o;
    }

    public static RecentDesign fromJson(JsonNode n) {
        return new RecentDesign(CloudFilesJson.string(n, "name"), CloudFilesJson.date(n, "date"),
                CloudFilesJson.optString(n, "path"), CloudFilesJson.optString(n, "bookmark"),
                CloudFilesJson.optString(n, "cloudID"), CloudFilesJson.optString(n, "device"));
    }

    /**
     * Every field is compared. Only the optional ones use null-tolerant checks, so name and date
     * must be non-null here.
     */
    @Override public boolean equals(Object o) {
        return o instanceof RecentDesign r && (name.equals(r.name) && date.equals(r.date)
                && Objects.equals(path, r.path) && Objects.equals(bookmark, r.bookmark)
                && Objects.equals(cloudID, r.cloudID) && Objects.equals(device, r.device));
    }
    @Override public int hashCode() { return Objects.hash(name, date, path, bookmark, cloudID, device); }
}
