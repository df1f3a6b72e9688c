package com.evmevik.burin.core.catalog;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * URL text helpers: parsing a string into a URI, adding path segments and reading or replacing the
 * query.
 */
public final class URLText {
    private URLText() {}

    /** One query parameter; a {@code null} value is written as the bare name. */
    public record QueryItem(String name, String value) {}

    /**
     * Letters, digits and "-._~" pass through; every other byte becomes %XX, including '&', '=',
     * '+', '/' and space.
     */
    private static final String unreserved =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";

    /** The URI for a string, or {@code null} when the string is empty or isn't a valid URI. */
    public static URI url(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            // Text that breaks URI syntax, such as an unencoded space, gives null instead of an
            // exception.
            return new URI(text);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * {@code base} with {@code path} added after its path, joined by exactly one '/'. The path is
     * taken as already encoded; the base's query and fragment are kept.
     */
    public static URI appendingPath(URI base, String path) {
        String basePath = base.getRawPath() == null ? "" : base.getRawPath();
        String added = path.startsWith("/") ? path.substring(1) : path;
        // Base "/api" with "/files", and base "/api/" with "files", both give "/api/files"; an
        // empty base path gives "/files".
        String joined = basePath.endsWith("/") ? basePath + added : basePath + "/" + added;
        StringBuilder s = new StringBuilder();
        if (base.getScheme() != null) {
            s.append(base.getScheme()).append(':');
        }
        if (base.getRawAuthority() != null) {
            s.append("//").append(base.getRawAuthority());
        }
        s.append(joined);
        if (base.getRawQuery() != null) {
            s.append('?').append(base.getRawQuery());
        }
        if (base.getRawFragment() != null) {
            s.append('#').append(base.getRawFragment());
        }
        // The path is not encoded here, so a character not allowed in a URI makes URI.create
        // throw.
        return URI.create(s.toString());
    }

    /**
     * {@code url} with its query replaced by {@code items}, each name and value percent-encoded;
     * no items leave the URL without a query.
     */
    public static URI withQuery(URI url, List<QueryItem> items) {
        String text = url.toString();
        // The fragment is cut off first, so a '?' inside it is never taken for the start of the
        // query.
        int hash = text.indexOf('#');
        String fragment = hash < 0 ? "" : text.substring(hash);
        String head = hash < 0 ? text : text.substring(0, hash);
        int question = head.indexOf('?');
        if (question >= 0) {
            head = head.substring(0, question);
        }
        StringBuilder s = new StringBuilder(head);
        for (int i = 0; i < items.size(); i++) {
            QueryItem q = items.get(i);
            s.append(i == 0 ? '?' : '&').append(percentEncode(q.name(), unreserved));
            if (q.value() != null) {
                s.append('=').append(percentEncode(q.value(), unreserved));
            }
        }
        // With no items no '?' is written, so the old query is gone.
        return URI.create(s.append(fragment).toString());
    }

    /** The decoded query parameters of {@code url} in order; a URL without a query has none. */
    public static List<QueryItem> queryItems(URI url) {
        List<QueryItem> items = new ArrayList<>();
        String query = url.getRawQuery();
        if (query == null || query.isEmpty()) {
            return items;
        }
        // The -1 limit keeps empty parts: "a=1&&b" gives three items, the middle one an empty name
        // with no value.
        for (String part : query.split("&", -1)) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                items.add(new QueryItem(percentDecode(part), null));
            } else {
                // Only the first '=' splits, so "t=a=b" has the value "a=b"; a '+' stays a '+'.
                items.add(new QueryItem(percentDecode(part.substring(0, eq)), percentDecode(part.substring(eq + 1))));
            }
        }
        return items;
    }

    /**
     * {@code text} as UTF-8 with every byte outside {@code allowed} written as %XX (upper-case hex).
     */
    public static String percentEncode(String text, String allowed) {
        StringBuilder out = new StringBuilder();
        for (byte raw : text.getBytes(StandardCharsets.UTF_8)) {
            int b = raw & 0xFF;
            // The b < 0x80 test keeps the bytes of multi-byte characters from matching: "é" is C3
            // A9 and becomes "%C3%A9".
            if (b < 0x80 && allowed.indexOf(b) >= 0) {
                out.append((char) b);
            } else {
                out.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                    .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
            }
        }
        return out.toString();
    }

    /** Decodes %XX sequences as UTF-8; a '%' not followed by two hex digits stays as it is. */
    private static String percentDecode(String text) {
        if (text.indexOf('%') < 0) {
            return text;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            // i + 2 < bytes.length makes sure both digits exist, so a trailing "%" or "%4" stays
            // as it is.
            if (bytes[i] == '%' && i + 2 < bytes.length
                && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0) {
                out.write(Character.digit(bytes[i + 1], 16) * 16 + Character.digit(bytes[i + 2], 16));
                i += 2;
            } else {
                out.write(bytes[i]);
            }
        }
        // Decoded bytes that are not valid UTF-8 become the replacement character.
        return out.toString(StandardCharsets.UTF_8);
    }
}
