/*
 * Keeps a most-recent-first list of designs and turns it to and from JSON bytes. noting puts an
 * opened design at the front. merged joins local entries with cloud design files, tags local
 * entries with cloud IDs found through the path-keyed links, sorts everything newest first and
 * cuts it to a limit. encode and decode round-trip the list as a JSON array of each entry's json
 * form.
 */
package com.evmevik.burin.core.cloudfiles;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.BurinJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Pure helpers for the recent designs list: noting an opened design, merging in cloud files, and
    encoding the list. */
public final class RecentDesigns {
    private RecentDesigns() {}

    /**
     * Objects.equals treats two null paths as equal, so a null-path entry also drops earlier
     * null-path ones. Example: list [A, B, C], entry B2 with B's path, keep 2 gives [B2, A].
     */
    public static List<RecentDesign> noting(RecentDesign entry, List<RecentDesign> list, int keep) {
        List<RecentDesign> out = new ArrayList<>();
        out.add(entry);
        for (RecentDesign r : list) if (!Objects.equals(r.path(), entry.path())) out.add(r);
        return new ArrayList<>(out.subList(0, Math.min(keep, out.size())));
    }

    public static List<RecentDesign> noting(RecentDesign entry, List<RecentDesign> list) { return noting(entry, list, 20); }

    public static List<RecentDesign> merged(List<RecentDesign> local, List<CloudFile> cloud, Map<String, CloudFileLink> links, int limit) {
        Map<String, Integer> byCloudID = new HashMap<>();
        List<RecentDesign> out = new ArrayList<>();
        for (var r : local) {
            CloudFileLink link = r.path() == null ? null : links.get(r.path());
            if (link != null && link.fileID() != null) {
                // When two local entries link to the same cloud ID, the first one in local order
                // is kept.
                if (byCloudID.containsKey(link.fileID())) continue;
                r = r.withCloudID(link.fileID());
                // Remembers the entry's index in out so the cloud pass below can update its date.
                byCloudID.put(link.fileID(), out.size());
            }
            out.add(r);
        }
        for (var f : cloud) {
            if (f.kind != CloudFileKind.design || f.deleted || f.isPending()) continue;
            Integer i = byCloudID.get(f.id);
            if (i != null) {
                // The entry takes the cloud modified time only when it is newer.
                if (f.modified.isAfter(out.get(i).date())) out.set(i, out.get(i).withDate(f.modified));
            } else {
                // A cloud-only file becomes an entry with no local path.
                out.add(new RecentDesign(f.name(), f.modified, null, null, f.id, f.device));
            }
        }
        // Sorting before truncating means the limit keeps the newest entries.
        out.sort(Comparator.comparing(RecentDesign::date).reversed());
        return new ArrayList<>(out.subList(0, Math.min(limit, out.size())));
    }

    public static List<RecentDesign> merged(List<RecentDesign> local, List<CloudFile> cloud, Map<String, CloudFileLink> links) {
        return merged(local, cloud, links, 10);
    }

    public static byte[] encode(List<RecentDesign> list) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (var r : list) out.add(r.json());
        return BurinJson.encode(out);
    }

    public static List<RecentDesign> decode(byte[] data) {
        // A non-array document gives an empty list, and any IO or runtime failure, even in one
        // entry, discards the whole list.
        try {
            JsonNode n = BurinJson.mapper().readTree(data);
            List<RecentDesign> out = new ArrayList<>();
            if (n == null || !n.isArray()) return out;
            for (JsonNode r : n) out.add(RecentDesign.fromJson(r));
            return out;
        } catch (IOException | RuntimeException e) { return new ArrayList<>(); }
    }
}
