package com.evmevik.burin.core.cloudfiles;

import java.util.Map;

/**
 * A signed URL plus the exact headers to echo. A bare-url-only request implies PUT with no extra headers.
 */
public record CloudSignedRequest(String method, String url, Map<String, String> headers) {
    /**
     * The headers are copied and the copy can't be changed. Null keys or values, and a null map,
     * throw here.
     */
    public CloudSignedRequest { headers = Map.copyOf(headers); }
    public CloudSignedRequest(String url) { this("PUT", url, Map.of()); }
}
