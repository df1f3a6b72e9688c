/*
 * Stores samples as five parallel arrays that always grow together, so index i in each array
 * describes the same sample; only the first count entries are valid, and copy returns a copy
 * trimmed to that length.
 */
package com.evmevik.burin.core.compute;

import java.util.Arrays;

/**
 * Stamp samples packed as primitive arrays (structure of arrays):
 * {@code x[],y[],z[],r[],plunge[]}. Arrays grow on demand; {@link #count()}
 * is the number of valid entries.
 */
public final class StockSamples {
    public float[] x = new float[0], y = new float[0], z = new float[0], r = new float[0];
    public byte[] plunge = new byte[0];
    private int count;

    public int count() { return count; }

    public void reserveCapacity(int n) {
        if (n <= x.length) return;
        x = Arrays.copyOf(x, n); y = Arrays.copyOf(y, n);
        z = Arrays.copyOf(z, n); r = Arrays.copyOf(r, n);
        plunge = Arrays.copyOf(plunge, n);
    }

    public void append(float sx, float sy, float sz, float sr, boolean isPlunge) {
        // Capacity doubles, starting from at least 16: for example, 0 grows to 16, then 32, then
        // 64.
        if (count == x.length) reserveCapacity(Math.max(16, count * 2));
        x[count] = sx; y[count] = sy; z[count] = sz; r[count] = sr;
        plunge[count] = (byte) (isPlunge ? 1 : 0);
        count++;
    }

    public StockSamples copy() {
        StockSamples s = new StockSamples();
        // The copy's arrays are exactly count long, so its next append grows them.
        s.x = Arrays.copyOf(x, count); s.y = Arrays.copyOf(y, count);
        s.z = Arrays.copyOf(z, count); s.r = Arrays.copyOf(r, count);
        s.plunge = Arrays.copyOf(plunge, count);
        s.count = count;
        return s;
    }
}
