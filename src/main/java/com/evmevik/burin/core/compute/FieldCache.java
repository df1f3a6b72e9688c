package com.evmevik.burin.core.compute;

import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.Vec2;

import java.util.List;
import java.util.function.Supplier;

/**
 * Distance-field reuse. A small bounded cache keyed by a loop-geometry hash
 * hands a previously built field back instead of recomputing it. When full,
 * the oldest entry is evicted.
 */
public final class FieldCache {
    /** Key over the loop geometry + grid parameters. Vertex bits are folded
     *  with a fixed mix. */
    public record Key(long loops, double margin, double cellSize, int maxCells) {}

    /**
     * Loop and vertex counts are mixed in with the coordinates, so [[a,b],[c]] and [[a],[b,c]]
     * hash differently. The key holds only the 64-bit hash of the geometry, so two different
     * geometries with the same hash would share a cached field.
     */
    public static Key key(List<List<Vec2>> loops, double margin, double cellSize, int maxCells) {
        long h = 0xcbf29ce484222325L;
        h = mix(h, loops.size());
        for (List<Vec2> l : loops) {
            h = mix(h, l.size());
            for (Vec2 p : l) {
                // Adding 0.0 turns -0.0 into +0.0, so both zeros give the same bits and the same
                // key.
                h = mix(h, Double.doubleToLongBits(p.x() + 0.0));
                h = mix(h, Double.doubleToLongBits(p.y() + 0.0));
            }
        }
        return new Key(h, margin, cellSize, maxCells);
    }

    private static long mix(long h, long v) {
        h ^= v; h *= 0x100000001b3L; return h ^ (h >>> 29);
    }

    private final Object lock = new Object();
    private final java.util.List<Entry> fields = new java.util.ArrayList<>();

    private record Entry(Key key, DistanceField field) {}

    public final int capacity;

    public FieldCache(int capacity) { this.capacity = capacity; }
    public FieldCache() { this(2); }

    /** Return the cached field for (loops, margin, cellSize, maxCells),
     *  building it (via the given supplier) only on a miss. */
    public DistanceField field(List<List<Vec2>> loops, double margin, double cellSize, int maxCells,
                               Supplier<DistanceField> make) {
        Key k = key(loops, margin, cellSize, maxCells);
        synchronized (lock) {
            // Lookup is a linear scan; this stays cheap because capacity is small (2 by default).
            for (Entry e : fields) if (e.key.equals(k)) return e.field;
        }
        // Build outside the lock, then insert.
        DistanceField f = make.get();
        synchronized (lock) {
            fields.add(new Entry(k, f));
            // Entries leave in insertion order, so a hit does not keep an entry alive; a capacity
            // of 0 keeps nothing.
            if (fields.size() > capacity) fields.remove(0);
        }
        return f;
    }

    public void removeAll() { synchronized (lock) { fields.clear(); } }
}
