package com.evmevik.burin.core.bits;

import java.util.List;

/**
 * A parsed library folder — the segments of a tool group's hierarchy
 * ({@link ToolHierarchy#tiers}), read as {@code provider/standard/material/bit type}.
 *
 * <p>The segment directly under the provider must be a recognized standard;
 * otherwise only the provider is kept. After the standard, a single remaining
 * segment is the bit type; with two or more, the first is the material and the
 * rest are joined into the bit type.
 */
public record ToolFolder(String provider, ToolHierarchy.Standard standard, String material, String bitType) {

    /**
     * Parse a library group path into levels; returns {@code null} for an empty
     * path. An unrecognized standard ends the parse, keeping only the provider.
     */
    public static ToolFolder of(String group) {
        // Each segment in turn can end the parse, giving provider only, provider and standard, or
        // more.
        List<String> t = ToolHierarchy.tiers(group);
        if (t.isEmpty()) {
            return null;
        }
        String provider = t.get(0);
        if (t.size() < 2) {
            return new ToolFolder(provider, null, null, null);
        }
        ToolHierarchy.Standard s = ToolHierarchy.Standard.of(t.get(1));
        if (s == null) {
            // For example, "Acme/Foo/Bar" gives provider Acme only, even if "Bar" names a
            // standard.
            return new ToolFolder(provider, null, null, null); // don't look for the standard in a lower segment
        }
        List<String> rest = t.subList(2, t.size());
        if (rest.size() >= 2) {
            // Everything after the material is joined into the bit type, so "P/S/Wood/V/60" gives
            // material Wood and bit type V/60.
            return new ToolFolder(provider, s, rest.get(0), ToolHierarchy.join(rest.subList(1, rest.size())));
        } else if (rest.size() == 1) {
            return new ToolFolder(provider, s, null, rest.get(0));
        } else {
            return new ToolFolder(provider, s, null, null);
        }
    }
}
