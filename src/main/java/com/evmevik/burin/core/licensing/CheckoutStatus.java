package com.evmevik.burin.core.licensing;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.catalog.CatalogJson;

/** The server's status for a checkout session. {@code paymentStatus} is
 *  {@code null} when the response has none. */
public record CheckoutStatus(String status, 
                              String paymentStatus, 
                              boolean fulfilled) {

    /**
     * For responses without a payment status; paymentStatus is then null.
     */
    public CheckoutStatus(String status, boolean fulfilled) {
        this(status, null, fulfilled);
    }

    /**
     * status and fulfilled go through the required readers, paymentStatus through the optional
     * one, so only paymentStatus may be absent.
     */
    public static CheckoutStatus fromNode(JsonNode node) {
        return new CheckoutStatus(
                CatalogJson.string(node, "status"),
                CatalogJson.optString(node, "paymentStatus"),
                CatalogJson.bool(node, "fulfilled"));
    }
}
