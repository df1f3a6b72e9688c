package com.evmevik.burin.plugin.crv;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Little-endian primitives and byte scanning for the CRV payloads (package-private).
 * Out-of-range reads return a zero or `NaN` sentinel instead of throwing.
 */
final class CRVBytes {
  private CRVBytes() {}

  /** Unsigned little-endian 32-bit; 0 outside the buffer. */
  static long u32(byte[] d, int o) {
    // Widened to long so an offset near Integer.MAX_VALUE cannot overflow past the check.
    if (o < 0 || o + 4L > d.length) return 0;
    // Masking with 0xFFL stops sign extension, so bytes 01 00 00 80 give 2147483649.
    return (d[o] & 0xFFL) | ((d[o + 1] & 0xFFL) << 8) | ((d[o + 2] & 0xFFL) << 16) | ((d[o + 3] & 0xFFL) << 24);
  }

  static int i32(byte[] d, int o) {
    // Reinterprets as signed: FF FF FF FF gives -1, and an out-of-range read still gives 0.
    return (int) u32(d, o);
  }

  /** Little-endian IEEE binary64; `NaN` outside the buffer. */
  static double f64(byte[] d, int o) {
    if (o < 0 || o + 8L > d.length) return Double.NaN;
    long v = 0;
    for (int k = 0; k < 8; k++) v |= (long) (d[o + k] & 0xFF) << (8 * k);
    return Double.longBitsToDouble(v);
  }

  static int u8(byte[] d, int o) {
    // Unchecked: callers keep o inside the buffer.
    return d[o] & 0xFF;
  }

  /** First index of [pattern] within `[from, to)`, or -1. */
  static int indexOf(byte[] d, byte[] pattern, int from, int to) {
    // Last start at which the whole pattern still fits; negative when it cannot fit, so the loop
    // never runs.
    int end = Math.min(to, d.length) - pattern.length;
    nextByte:
    for (int i = Math.max(0, from); i <= end; i++) {
      for (int k = 0; k < pattern.length; k++) {
        if (d[i + k] != pattern[k]) continue nextByte;
      }
      return i;
    }
    return -1;
  }

  static int indexOf(byte[] d, byte[] pattern) {
    return indexOf(d, pattern, 0, d.length);
  }

  static boolean contains(byte[] d, byte[] pattern) {
    return indexOf(d, pattern) >= 0;
  }

  static byte[] ascii(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  /**
   * Builds a byte array from [Int] constants. Values are reduced mod 256 to two's complement,
   * so high values compare against payload bytes as the same bytes.
   */
  static byte[] bytes(int... values) {
    byte[] out = new byte[values.length];
    for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
    return out;
  }

  /** Concatenates byte arrays. */
  static byte[] concat(byte[]... parts) {
    int n = 0;
    for (byte[] p : parts) n += p.length;
    byte[] out = new byte[n];
    int o = 0;
    for (byte[] p : parts) {
      System.arraycopy(p, 0, out, o, p.length);
      o += p.length;
    }
    return out;
  }

  static byte[] sub(byte[] d, int from, int to) {
    return Arrays.copyOfRange(d, from, to);
  }

  /** Hex-string form of the bytes at `[from, to)`. */
  static String key(byte[] d, int from, int to) {
    return HexFormat.of().formatHex(d, from, to);
  }

  static String key(byte[] d) {
    return HexFormat.of().formatHex(d);
  }

  static byte[] unkey(String hex) {
    return HexFormat.of().parseHex(hex);
  }

  /** UTF-16LE text at `[from, to)`. */
  static String utf16le(byte[] d, int from, int to) {
    return new String(d, from, to - from, StandardCharsets.UTF_16LE);
  }

  /**
   * An MFC CString's text and the offset just past it. The string opens with the mark
   * `FF FE FF`, then a one-byte length in UTF-16 units, or `FF` followed by a two-byte length.
   */
  record Str(String value, int end) {}

  /** Reads the MFC CString at [o]. */
  static Str mfcString(byte[] d, int o) {
    // o + 4 makes sure the one-byte length after the mark is readable.
    if (o < 0 || o + 4 > d.length || u8(d, o) != 0xFF || u8(d, o + 1) != 0xFE || u8(d, o + 2) != 0xFF) {
      return null;
    }
    int p = o + 3;
    int len = u8(d, p++);
    // FF in the length byte escapes to a two-byte little-endian length: FF 2C 01 means 300 units,
    // 600 bytes.
    if (len == 0xFF) {
      if (p + 2 > d.length) return null;
      len = u8(d, p) | (u8(d, p + 1) << 8);
      p += 2;
    }
    if (p + len * 2 > d.length) return null;
    return new Str(utf16le(d, p, p + len * 2), p + len * 2);
  }
}
