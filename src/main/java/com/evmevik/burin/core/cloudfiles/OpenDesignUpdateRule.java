package com.evmevik.burin.core.cloudfiles;

import com.evmevik.burin.core.ChangeEntry;
import com.evmevik.burin.core.Project;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The trigger and merge rules the foreground update-reconciliation uses.
 */
public final class OpenDesignUpdateRule {

    private OpenDesignUpdateRule() {}

    /** One newer device revision to report for an open cloud design, or null to stay silent. Stays silent while
     *  the revision is one of this design's own waiting uploads. */
    public static RemoteRevision remoteRevision(OpenDesignCloudState s) {
        CloudFileLink link = s.link();
        CloudFile f = s.file();
        // A doc with no linked file id never reports an update.
        if (link == null || link.fileID() == null) return null;
        // A file that is deleted or belongs to another id is never reported.
        if (f == null || !f.id.equals(link.fileID()) || f.deleted) return null;
        if (f.rev <= link.rev()) return null; // nothing newer yet
        // A matching hash means the content is the same even if the rev moved, so nothing is
        // reported. An empty hash is never reported either.
        if (f.sha256 == null || f.sha256.isEmpty() || f.sha256.equals(link.sha256())) return null;
        if (s.waitingSHAs().contains(f.sha256)) return null; // our own revision: wait for its upload
        return new RemoteRevision(link.fileID(), f.rev, f.device, f.modified, f.name());
    }

    /**
     * The log to commit when loading a remote: yours plus theirs, deduped by entry id, ordered by date, capped to
     * the newest max. Stable sort keeps equal-date entries in their input order (theirs first).
     */
    public static List<ChangeEntry> mergedChangeLog(List<ChangeEntry> mine, List<ChangeEntry> theirs,
            int max) {
        Set<UUID> seen = new HashSet<>();
        List<ChangeEntry> all = new ArrayList<>();
        // theirs is read first, so when ids collide their copy wins. Entries are copied so the
        // result shares nothing with its inputs.
        for (ChangeEntry e : theirs) if (seen.add(e.id)) all.add(e.copy());
        for (ChangeEntry e : mine) if (seen.add(e.id)) all.add(e.copy());
        all.sort(Comparator.comparing((ChangeEntry e) -> e.date)); // List.sort is stable
        // The oldest entries are dropped. With max 500 and 520 entries, indexes 20 to 519 are
        // kept. The result is copied so it doesn't depend on a sublist view.
        return new ArrayList<>(all.subList(Math.max(0, all.size() - max), all.size()));
    }

    public static List<ChangeEntry> mergedChangeLog(List<ChangeEntry> mine, List<ChangeEntry> theirs) {
        return mergedChangeLog(mine, theirs, Project.maxChangeLogEntries);
    }
}
