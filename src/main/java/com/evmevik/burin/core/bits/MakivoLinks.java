package com.evmevik.burin.core.bits;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.catalog.CatalogBit;
import com.evmevik.burin.core.catalog.ServicesText;
import com.evmevik.burin.core.catalog.URLText;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// A bit's Amazon links, tagged with an affiliate tag when one is set.
///
/// A bit with a product URL in its name links to that product; any other bit
/// links to an Amazon search built from its brand, part number and geometry.
/// The Amazon affiliate disclosure is only offered when there is a tag.
public final class MakivoLinks {

    private MakivoLinks() {}

    /// The default Amazon Associates tag. An empty tag leaves links untagged.
    public static final String amazonAssociateTag = "YOUR_ASSOCIATE_TAG";

    /// Runtime override of the tag.
    public static volatile String tagOverride = null;

    /// The tag to use right now: the override if set, else the default, trimmed;
    /// `null` when it is empty.
    public static String activeTag() {
        // A non-null override always wins, even when it trims to empty, so an override of blanks
        // turns tagging off rather than falling back to the default.
        String t = tagOverride != null ? tagOverride : amazonAssociateTag;
        if (t == null) return null;
        t = ServicesText.trimSpaces(t);
        return t.isEmpty() ? null : t;
    }

    /// The disclosure for a given tag state — `null` if there's no tag.
    public static String disclosure(String tag) {
        return tag == null ? null : associateDisclosure;
    }

    public static String disclosure() { return disclosure(activeTag()); }

    /// The Amazon Associates disclosure text.
    public static final String associateDisclosure =
        "As an Amazon Associate we earn from qualifying purchases.";

    // ---- Building links -----------------------------------------------------

    /// An Amazon search in the tools category for a query, carrying the tag
    /// when one is given.
    public static URI amazonSearch(String query, String tag) {
        String q = formEncode(query);
        StringBuilder s = new StringBuilder("https://www.amazon.com/s?k=").append(q);
        // With no tag, the `tag` parameter is left out entirely rather than sent empty.
        if (tag != null) s.append("&tag=").append(formEncode(tag));
        // The category parameter always comes last, after the optional tag.
        s.append("&i=tools");
        return URI.create(s.toString());
    }

    public static URI amazonSearch(String query) { return amazonSearch(query, activeTag()); }

    /// `application/x-www-form-urlencoded` encoding with `+` for spaces.
    public static String formEncode(String s) {
        StringBuilder out = new StringBuilder();
        for (byte raw : s.getBytes(StandardCharsets.UTF_8)) {
            // Bytes are signed in Java, so mask to 0..255 before range tests; "é" is bytes C3 A9
            // and becomes "%C3%A9".
            int b = raw & 0xFF;
            boolean unreserved = (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')
                || (b >= '0' && b <= '9') || b == '*' || b == '-' || b == '.' || b == '_';
            // Only letters, digits and `*-._` pass through; anything else, `~` included, is
            // percent-encoded with upper-case hex.
            if (unreserved) out.append((char) b);
            else if (b == ' ') out.append('+');
            else out.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                    .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
        return out.toString();
    }

    /// The Amazon hosts we tag a product link's `tag` query parameter on.
    private static final Set<String> taggedHosts = Set.of(
        "amazon.com", "www.amazon.com", "smile.amazon.com");

    /// Make sure a product URL carries the affiliate `tag` query parameter
    /// (replacing any existing one). Returns it unchanged if there's no tag or the
    /// host isn't an Amazon host we tag.
    public static URI tagged(URI url, String tag) {
        // The Amazon check and the null-host guard both come before the host lookup below, so a
        // URL without a host is returned unchanged.
        if (tag == null || !CatalogBit.isAmazon(url) || url.getHost() == null) return url;
        // Host comparison ignores case; Amazon hosts outside this set keep their query untouched.
        if (!taggedHosts.contains(url.getHost().toLowerCase(Locale.ROOT))) return url;
        List<URLText.QueryItem> items = new ArrayList<>();
        // Every existing `tag` is dropped, and the other parameters keep their order; the new tag
        // is always appended last.
        for (URLText.QueryItem q : URLText.queryItems(url)) if (!"tag".equals(q.name())) items.add(q);
        items.add(new URLText.QueryItem("tag", tag));
        return URLText.withQuery(url, items);
    }

    public static URI tagged(URI url) { return tagged(url, activeTag()); }

    /// The first Amazon product URL found in a text, or null when there is none.
    private static final Pattern productPattern = Pattern.compile(
        "https://(www\\.)?amazon\\.com/[^\\s)\\]\"]+", Pattern.UNICODE_CHARACTER_CLASS);
    public static URI productURL(String text) {
        Matcher m = productPattern.matcher(text);
        // Only the first match is used; later product URLs in the text are ignored.
        if (!m.find()) return null;
        // The match stops at whitespace, `)`, `]` or `"`, so a URL inside brackets or quotes ends
        // cleanly. A match that does not parse, or fails the Amazon check, yields null.
        URI url = URLText.url(m.group());
        return (url != null && CatalogBit.isAmazon(url)) ? url : null;
    }

    /// Query terms for a bit search: part # → brand + part # + geometry; otherwise
    /// brand + the bit's short name.
    public static String searchQuery(Tool tool) {
        String brand = ToolNaming.brand(tool);
        List<String> parts = new ArrayList<>();
        if (brand != null) parts.add(brand);
        String pn = ToolNaming.partNumber(tool);
        if (pn != null) {
            parts.add(pn);
            parts.add(ToolNaming.geometry(tool));
        } else {
            String name = ToolNaming.shortName(tool);
            // Avoid a doubled brand if the name already starts with it.
            if (brand != null && name.toLowerCase(Locale.ROOT)
                    .startsWith(brand.toLowerCase(Locale.ROOT) + " ")) {
                name = name.substring(brand.length() + 1);
            }
            parts.add(name);
        }
        return finishQuery(String.join(" ", parts));
    }

    /// Tighten a search query a little: turn inch marks into ` in `
    /// (`1/4" dia` → `1/4 in dia`), collapse the spaces, and append `router bit`
    /// unless the query already mentions a bit.
    public static String finishQuery(String q) {
        // Both the straight double quote and the right curly quote count as inch marks.
        String s = q.replace("\"", " in ").replace("\u201D", " in ");
        // Rejoin on single spaces, because the ` in ` inserts above can leave doubled or trailing
        // spaces.
        s = String.join(" ", ToolNaming.splitOmittingEmpty(s, " "));
        // This is a plain substring test, so any word containing "bit" also suppresses the suffix.
        if (!s.toLowerCase(Locale.ROOT).contains("bit")) s = s + " router bit";
        return s;
    }

    /// The best link for a bit: the product URL in its name, tagged, when there
    /// is one, else a tagged search.
    public static URI amazonLink(Tool tool, String tag) {
        // A product URL in the name takes priority over any search, even when the bit has a part
        // number.
        URI url = productURL(tool.name);
        if (url != null) return tagged(url, tag);
        return amazonSearch(searchQuery(tool), tag);
    }

    public static URI amazonLink(Tool tool) { return amazonLink(tool, activeTag()); }
}
