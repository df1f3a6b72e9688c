package com.evmevik.burin.core.catalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Ranked search over catalog entries — a single query ranks by relevance AND narrows by
 * facets. Ranking scores each word with precedence <em>title token-prefix > title contains >
 * tag prefix > tag contains > other fields</em>, and a missing word excludes the entry.
 */
public final class CatalogSearch {

    private CatalogSearch() {}

    /**
     * Composable facet filters:
     * intersected AND across dimensions (category, format, tag) plus the two boolean gates. A
     * {@code null} or empty dimension value matches everything;
     * {@code none} is the all-permissive default.
     */
    public record Filter(String category, String format, String tag,
                         boolean featuredOnly, boolean commercialOnly) {

        public static final Filter none = new Filter(null, null, null, false, false);

    }

    /** Lowercased — split a query on spaces and commas. */
    public static List<String> words(String query) {
        List<String> out = new ArrayList<>();
        StringBuilder w = new StringBuilder();

        String q = query.toLowerCase(Locale.ROOT);

        // Running one step past the end with a fake space flushes the last word without a separate
        // check.
        for (int i = 0; i <= q.length(); i++) {
            char ch = i < q.length() ? q.charAt(i) : ' ';

            // Only spaces and commas split words; tabs and other punctuation stay part of the
            // word.
            if (ch == ' ' || ch == ',') {
                if (w.length() > 0) {
                    out.add(w.toString());
                }

                w.setLength(0);
            } else {
                w.append(ch);
            }
        }

        return out;
    }

    /** Relevance score for one entry against [words] + [filter]; {@code null} = no match. */
    public static Double score(CatalogEntry e, List<String> words, Filter filter) {
        // Facet filters must all pass.

        if (filter.category() != null && !filter.category().isEmpty() && !e.category.equals(filter.category())) {
            return null;
        }

        if (filter.format() != null && !filter.format().isEmpty() && !e.format.equals(filter.format())) {
            return null;
        }

        if (filter.tag() != null && !filter.tag().isEmpty()
                && e.tags.stream().noneMatch(t -> t.equalsIgnoreCase(filter.tag()))) {
            return null;
        }

        if (filter.featuredOnly() && !e.featured) {
            return null;
        }

        if (filter.commercialOnly() && !CatalogLicense.allowsCommercialUse(e.license)) {
            return null;
        }

        // Featured entries start half a point ahead, which only breaks ties between equal word
        // scores.
        double score = e.featured ? 0.5 : 0.0;

        // An empty query keeps every entry that passes the filters, scored by the featured bonus
        // alone.
        if (words.isEmpty()) {
            return score;
        }

        String title = e.title.toLowerCase(Locale.ROOT);

        List<String> tags = new ArrayList<>();

        for (String t : e.tags) {
            tags.add(t.toLowerCase(Locale.ROOT));
        }

        String rest = (e.category + " " + e.creator + " " + e.summary + " "
                + e.format + " " + e.id).toLowerCase(Locale.ROOT);

        for (String w : words) {
            // A word at the title start or after a space is a token prefix; "pen" in "red pen"
            // scores 3, in "open" only 2.
            if (title.startsWith(w) || title.contains(" " + w)) {
                score += 3;
            } else if (title.contains(w)) {
                score += 2;
            } else if (tags.stream().anyMatch(t -> t.startsWith(w))) {
                score += 2;
            } else if (tags.stream().anyMatch(t -> t.contains(w))) {
                score += 1.5;
            } else if (rest.contains(w)) {
                score += 1;
            } else {
                // Each word must match somewhere, so one unmatched word drops the whole entry.
                return null;      // Every word must match somewhere.
            }
        }

        return score;
    }

    /** Score with no facet filtering - equivalent to {@code score(e, words, Filter.none)}. */
    public static Double score(CatalogEntry e, List<String> words) {
        return score(e, words, Filter.none);
    }

    /**
     * Rank [entries] for [query], optionally narrowed by [filter]: matches ordered by score,
     * ties broken A→Z by title.
     */
    public static List<CatalogEntry> rank(List<CatalogEntry> entries, String query, Filter filter) {
        List<String> words = words(query);

        List<Map.Entry<CatalogEntry, Double>> scored = new ArrayList<>();

        for (CatalogEntry e : entries) {
            Double s = score(e, words, filter);

            if (s != null) {
                scored.add(Map.entry(e, s));
            }
        }

        scored.sort((a, b) -> {
            if (!a.getValue().equals(b.getValue())) {
                // Higher scores come first.
                return a.getValue() > b.getValue() ? -1 : 1;
            }

            // Comparing both ways gives a 0 result when neither title sorts before the other,
            // keeping the comparator consistent.
            return ServicesText.localizedStandardCompare(a.getKey().title, b.getKey().title) < 0 ? -1
                    : ServicesText.localizedStandardCompare(b.getKey().title, a.getKey().title) < 0 ? 1 : 0;
        });

        List<CatalogEntry> out = new ArrayList<>();

        for (Map.Entry<CatalogEntry, Double> e : scored) {
            out.add(e.getKey());
        }

        return out;
    }

    /** Convenience: rank with no facet filtering. */
    public static List<CatalogEntry> rank(List<CatalogEntry> entries, String query) {
        return rank(entries, query, Filter.none);
    }

    /** The most-used tags across [entries], for the facet strip. */
    public static List<String> tags(List<CatalogEntry> entries, int limit) {
        Map<String, Integer> counts = new HashMap<>();

        for (CatalogEntry e : entries) {
            for (String t : e.tags) {
                // Tags are counted after lower-casing, so "Ink" and "ink" count together.
                counts.merge(t.toLowerCase(Locale.ROOT), 1, Integer::sum);
            }
        }

        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());

        // Most-used tags first; equal counts go A→Z so the order stays stable.
        sorted.sort((a, b) -> !a.getValue().equals(b.getValue())
                ? Integer.compare(b.getValue(), a.getValue())
                : a.getKey().compareTo(b.getKey()));

        List<String> out = new ArrayList<>();

        // A limit of zero or below gives an empty list.
        for (int i = 0; i < Math.min(limit, sorted.size()); i++) {
            out.add(sorted.get(i).getKey());
        }

        return out;
    }

    public static List<String> tags(List<CatalogEntry> entries) {
        return tags(entries, 30);
    }

}
