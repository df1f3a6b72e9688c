/*
 * Derives repeatable UUIDs for an array's copies and their paths from the array's own id, so the
 * same inputs always rebuild the same ids.
 */
package com.evmevik.burin.core;

import java.util.UUID;

public final class ArrayIDs {
    private ArrayIDs() {}

    public static UUID copyGroup(UUID array, int k) {
        return derive(array, 0L, k);
    }

    public static UUID copyPath(UUID array, int k, int j) {
        return derive(array, k, (long) j + 1);
    }

    /**
     * Packs the base id big-endian and tag and index little-endian into 32 bytes, then hashes them
     * twice with different starting values to fill both UUID halves.
     */
    public static UUID derive(UUID base, long tag, long index) {
        byte[] bytes = new byte[32];
        long msb = base.getMostSignificantBits();
        long lsb = base.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (msb >>> (8 * (7 - i)));
            bytes[8 + i] = (byte) (lsb >>> (8 * (7 - i)));
            bytes[16 + i] = (byte) (tag >>> (8 * i));
            bytes[24 + i] = (byte) (index >>> (8 * i));
        }
        long hi = fnv(bytes, 0xCBF2_9CE4_8422_2325L);
        long lo = fnv(bytes, 0x8422_2325_CBF2_9CE4L);
        // Forces version 8 into the high half and the IETF variant bits (binary 10) into the low
        // half.
        hi = (hi & ~0xF000L) | 0x8000L;
        lo = (lo & 0x3FFF_FFFF_FFFF_FFFFL) | 0x8000_0000_0000_0000L;
        return new UUID(hi, lo);
    }

    /**
     * Standard 64-bit FNV-1a loop.
     */
    private static long fnv(byte[] bytes, long basis) {
        long h = basis;
        for (byte b : bytes) {
            h ^= (b & 0xFFL);
            h *= 0x0000_0100_0000_01B3L;
        }
        return h;
    }
}
