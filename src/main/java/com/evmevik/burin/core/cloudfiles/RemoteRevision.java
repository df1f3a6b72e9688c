package com.evmevik.burin.core.cloudfiles;

import java.time.Instant;

/** One saved revision of a cloud file. */
public record RemoteRevision(String fileID, long rev, String device, Instant at, String name) {
    /** The same revision with a different device. */
    public RemoteRevision withDevice(String d) { return new RemoteRevision(fileID, rev, d, at, name); }
}
