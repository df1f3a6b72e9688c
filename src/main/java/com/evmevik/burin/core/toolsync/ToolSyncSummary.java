package com.evmevik.burin.core.toolsync;

import java.util.Objects;

/**
 * Counts one sync round produces for a status line.
 */
public final class ToolSyncSummary {
    /** Entries added locally. */
    public int added;

    /** Entries updated locally. */
    public int updated;

    /** Entries removed locally. */
    public int removed;

    /** Entries restored. */
    public int restored;

    /** Held changes linked. */
    public int linked;

    /** Local versions kept. */
    public int keptLocal;

    /** Entries held. */
    public int held;

    /** Entries sent to the server. */
    public int sent;

    /** Entries deleted on the server. */
    public int deleted;

    /** Local changes: added, updated, removed and restored entries. */
    public int changedHere() {
        // Counts only changes applied on this side; linked, keptLocal, held, sent and deleted are
        // left out.
        return added + updated + removed + restored;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ToolSyncSummary s)) return false;
        // Every counter is compared, so two rounds with the same total but a different split are
        // not equal.
        return added == s.added&& updated == s.updated
            && removed == s.removed && restored == s.restored
            && linked == s.linked && keptLocal == s.keptLocal&& held == s.held && sent == s.sent
            && deleted == s.deleted;
    }
    @Override
    public int hashCode() {
        // Uses the same nine fields as equals, keeping hashCode consistent with it.
        return Objects.hash(added, updated, removed, restored, linked, keptLocal, held, sent, deleted);
    }
    @Override
    public String toString() {
        return "ToolSyncSummary(added " + added + ", updated " + updated
            + ", removed " + removed + ", restored " + restored + ", linked " + linked
            + ", keptLocal " + keptLocal + ", held " + held + ", sent " + sent
            + ", deleted " + deleted + ")";
    }
}
