/*
 * Decodes a seat lease from the server: the lease string plus the license's used and total seat
 * counts, each read with CatalogJson's required readers.
 */
package com.evmevik.burin.core.licensing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.evmevik.burin.core.catalog.CatalogJson;

/** A seat lease plus the license's seat tally. */
@JsonDeserialize(using = SeatLease.SeatLeaseDeserializer.class)
public record SeatLease(String lease, 
                         int seatsUsed, 
                         int seats) {

    public static SeatLease fromNode(JsonNode node) {
        return new SeatLease(CatalogJson.string(node, "lease"),
                CatalogJson.integer(node, "seatsUsed"),
                CatalogJson.integer(node, "seats"));
    }

    static final class SeatLeaseDeserializer extends CatalogJson.NodeDeserializer<SeatLease> {
        SeatLeaseDeserializer() {
            super(SeatLease.class, SeatLease::fromNode);
        }
    }
}
