/*
 * Holds samples as six parallel arrays indexed 0 to count()-1. The arrays may be longer than
 * count, so readers must stop at count(). append grows every array together when full, and copy
 * returns arrays trimmed to count.
 */
package com.evmevik.burin.core.compute;

import java.util.Arrays;

/** Structure-of-arrays list of stock samples, grown on append or reserved up front. */
public final class StockSamples {
    public float[] x = new float[0];
    public float[] y = new float[0];
    public float[] z = new float[0];
    public float[] r = new float[0];
    /** 1 = plunge, 0 = not. */
    public byte[] plunge = new byte[0];
    public float[] shift = new float[0];
    private int count;

    public int count() { return count; }

    /**
     * Never shrinks. copyOf keeps existing values and zero-fills new slots, so all six arrays keep
     * one length.
     */
    public void reserveCapacity(int n) {
        if (n <= x.length) return;
        x = Arrays.copyOf(x, n);
        y = Arrays.copyOf(y, n);
        z = Arrays.copyOf(z, n);
        r = Arrays.copyOf(r, n);
        plunge = Arrays.copyOf(plunge, n);
        shift = Arrays.copyOf(shift, n);
    }

    public void append(float px, float py, float pz, float pr, boolean isPlunge) {
        append(px, py, pz, pr, isPlunge, 0);
    }

    public void append(float px, float py, float pz, float pr, boolean isPlunge, float columnShift) {
        // Doubles capacity, at least 16: count 0 grows to 16, count 16 to 32.
        if (count == x.length) reserveCapacity(Math.max(16, count * 2));
        x[count] = px;
        y[count] = py;
        z[count] = pz;
        r[count] = pr;
        plunge[count] = (byte) (isPlunge ? 1 : 0);
        shift[count] = columnShift;
        count++;
    }

    /**
     * The copy's arrays are exactly count long, so its next append grows them.
     */
    public StockSamples copy() {
        StockSamples s = new StockSamples();
        s.x = Arrays.copyOf(x, count);
        s.y = Arrays.copyOf(y, count);
        s.z = Arrays.copyOf(z, count);
        s.r = Arrays.copyOf(r, count);
        s.plunge = Arrays.copyOf(plunge, count);
        s.shift = Arrays.copyOf(shift, count);
        s.count = count;
        return s;
    }
}
