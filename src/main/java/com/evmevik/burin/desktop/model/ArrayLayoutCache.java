package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.TextBlock;
import com.evmevik.burin.core.VectorPath;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A least-recently-used cache of laid-out letter paths per text block, with hit and miss counts.
 */
public final class ArrayLayoutCache {
    /**
     * Cap on entries before the least recently used one is evicted; fit() can raise it later
     * without rebuilding the map.
     */
    private int limit = 1024;
    private final LinkedHashMap<TextBlock, List<VectorPath>> entries =
            new LinkedHashMap<TextBlock, List<VectorPath>>(256, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<TextBlock, List<VectorPath>> eldest) {
                    // Reads the current limit on every insert, so a smaller fit() shrinks the map
                    // only as new entries arrive.
                    return size() > limit;
                }
            };
    private int hits;
    private int misses;

    /** Size the cache to hold twice the given number of varying copy layouts, never below 1024. */
    public synchronized void fit(int varyingCopies) {
        // For example 700 varying copies gives 1400, while 300 gives the 1024 floor.
        limit = Math.max(1024, 2 * varyingCopies);
    }

    public synchronized int limit() { return limit; }

    public synchronized int size() { return entries.size(); }

    public synchronized int hits() { return hits; }

    public synchronized int misses() { return misses; }

    public synchronized void clear() { entries.clear(); }

    /**
     * A cached empty list counts as a hit; only an absent key is a miss.
     */
    public synchronized List<VectorPath> get(TextBlock block) {
        List<VectorPath> paths = entries.get(block);
        if (paths == null) misses++;
        else hits++;
        return paths;
    }

    public synchronized void put(TextBlock block, List<VectorPath> paths) {
        // Insertion may evict the eldest entry once size passes the limit.
        entries.put(block, paths);
    }
}
