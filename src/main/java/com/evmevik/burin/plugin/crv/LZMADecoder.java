/*
 * Decompresses a raw LZMA stream into a byte array whose size is known in advance, and throws
 * DecodeError when the settings or the data can't be used. decode splits the first properties byte
 * into lc, lp and pb, then builds a decoder whose adaptive probability tables all start at 1024
 * out of 2048, and runs it. run drives a range decoder. decodeBit, decodeDirectBits and the
 * bit-tree helpers read input through normalize and nextByte. decodeLiteral, decodeLength and
 * decodeDistance turn those bits into literal bytes and back-references copied from output already
 * written.
 */
package com.evmevik.burin.plugin.crv;

import com.evmevik.burin.core.BurinException;

import java.util.Arrays;

final class LZMADecoder {
     private static final long M32 = 0xFFFFFFFFL;
     /**
      * Records which of the two failures happened, so callers can tell unsupported settings from
      * damaged data; each kind has a fixed message.
      */
     static final class DecodeError extends BurinException {
          private static final long serialVersionUID = 1L;
          enum Kind { badProperties, corrupt }
          final Kind kind;
          DecodeError(Kind kind) {
               super(kind == Kind.badProperties
                         ? "The 3D model data uses LZMA settings Makivo doesn't recognize."
                         : "The 3D model data is damaged.");
               this.kind = kind;
          }
     }
     /**
      * Only properties[0] is read; the four dictionary-size bytes are ignored because
      * back-references read straight from the whole output buffer.
      */
     static byte[] decode(byte[] input, byte[] properties, int outputSize) {
          if (properties.length < 5)
               throw new DecodeError(DecodeError.Kind.badProperties);
          // The byte packs (pb * 5 + lp) * 9 + lc, so 225 or more would need pb of 5; for example
          // 0x5D = 93 gives lc 3, lp 0 and pb 2.
          int d = properties[0] & 0xFF;
          if (d >= 225)
               throw new DecodeError(DecodeError.Kind.badProperties);
          int lc = d % 9;
          d /= 9;
          int lp = d % 5;
          int pb = d / 5;
          LZMADecoder decoder = new LZMADecoder(input, lc, lp, pb, outputSize);
          try {
               // Damaged input can make a copy reach outside out; the index exception that results
               // is reported as corrupt data.
               decoder.run();
          } catch (ArrayIndexOutOfBoundsException e) {
               throw new DecodeError(DecodeError.Kind.corrupt);
          }
          return decoder.out;
     }
     private final byte[] input;
     private int inPos = 0;
     /**
      * range and code are unsigned 32-bit values held in longs, masked with M32 after each shift
      * or subtraction.
      */
     private long range = M32;
     private long code = 0;
     private final byte[] out;
     private int outCount = 0;
     private final int outputSize;
     private final int lc, lp, pb;
     private final int[] literalProbs;
     private static final int numStates = 12;
     private static final int probInit = 1024;
     /**
      * Sizes follow the symbol layout: posSlot holds 4 length states of 64 entries, isMatch and
      * isRep0Long hold 12 states of 16 position states, and posDecoders covers the reverse trees
      * of slots 4 to 13.
      */
     private final int[] posSlot = probs(256);
     private final int[] posDecoders = probs(115);
     private final int[] align = probs(16);
     private final int[] isMatch = probs(192);
     private final int[] isRep = probs(numStates);
     private final int[] isRepG0 = probs(numStates);
     private final int[] isRepG1 = probs(numStates);
     private final int[] isRepG2 = probs(numStates);
     private final int[] isRep0Long = probs(192);
     private final LengthCoder lenCoder = new LengthCoder();
     private final LengthCoder repLenCoder = new LengthCoder();
     private LZMADecoder(byte[] input, int lc, int lp, int pb, int outputSize) {
          this.input = input;
          this.lc = lc; this.lp = lp; this.pb = pb; this.outputSize = outputSize;
          // Each literal context takes 0x300 entries: one 256-entry plain tree plus two 256-entry
          // halves for matched literals.
          literalProbs = probs(0x300 << (lc + lp));
          out = new byte[Math.max(0, outputSize)];
     }
     private static int[] probs(int n) {
          int[] result = new int[n];
          Arrays.fill(result, probInit);
          return result;
     }
     private int nextByte() {
          if (inPos >= input.length) return 0;
          return (input[inPos++] & 0xFF);
     }
     private void normalize() {
          // Keeps range at or above 2^24 so the next bound keeps its precision, shifting in one
          // input byte.
          if (range < 0x1000000L) {
               range = (range << 8) & M32;
               code = ((code << 8) | nextByte()) & M32;
          }
     }
     private int decodeBit(int[] probs, int i) {
          long v = probs[i];
          // The chance of a 0 bit is v / 2048, so v 1024 splits range in half; afterwards v moves
          // 1/32 of the way toward 2048 on a 0, or toward 0 on a 1.
          long bound = ((range >>> 11) * v) & M32;
          int bit;
          if (code < bound) {
               probs[i] = (int)(v + ((2048 - v) >> 5));
               range = bound;
               bit = 0;
          } else {
               probs[i] = (int)(v - (v >> 5));
               code = (code - bound) & M32;
               range = (range - bound) & M32;
               bit = 1;
          }
          normalize();
          return bit;
     }
     private long decodeDirectBits(int count) {
          long res = 0;
          for (int k = 0; k < count; k++) {
               // If code was below the halved range, the subtraction wraps and sets bit 31, so t
               // is all ones, range is added back and t + 1 masks to bit 0; otherwise t is 0 and
               // the bit is 1.
               range >>>= 1;
               code = (code - range) & M32;
               long t = (0 - (code >>> 31)) & M32;
               code = (code + (range & t)) & M32;
               normalize();
               res = ((res << 1) + (t + 1)) & M32;
          }
          return res;
     }
     private int bitTree(int[] probs, int base, int bits) {
          // m starts at 1 and gains one bit per step, so for 3 bits it ends between 8 and 15, and
          // subtracting 8 leaves 0 to 7.
          int m = 1;
          for (int k = 0; k < bits; k++) m = (m << 1) + decodeBit(probs, base + m);
          return m - (1 << bits);
     }
     private int reverseBitTree(int[] probs, int base, int bits) {
          // Walks the tree as bitTree does, but the first decoded bit becomes the lowest bit of
          // the symbol.
          int m = 1;
          int symbol = 0;
          for (int i = 0; i < bits; i++) {
               int bit = decodeBit(probs, base + m);
               m = (m << 1) + bit;
               symbol |= bit << i;
          }
          return symbol;
     }
     private static final class LengthCoder {
          final int[] choice = probs(2);
          final int[] low = probs(128);
          final int[] mid = probs(128);
          final int[] high = probs(256);
     }
     private int decodeLength(LengthCoder coder, int posState) {
          // The low and mid ranges use a 3-bit tree per position state; high uses one shared 8-bit
          // tree, giving 16 to 271 before run adds 2.
          if (decodeBit(coder.choice, 0) == 0) return bitTree(coder.low, posState << 3, 3);
          if (decodeBit(coder.choice, 1) == 0) return 8 + bitTree(coder.mid, posState << 3, 3);
          return 16 + bitTree(coder.high, 0, 8);
     }
     private void append(int b) {
          out[outCount++] = (byte) b;
     }
     private void decodeLiteral(int state, long rep0) {
          // With lc 3, lp 0 and a previous byte of 0xC5, the context is 0xC5 >> 5 = 6, so base is
          // 0x300 * 6.
          int prev = outCount > 0 ? out[outCount - 1] & 0xFF : 0;
          int litState = ((outCount & ((1 << lp) - 1)) << lc) + (prev >> (8 - lc));
          int base = 0x300 * litState;
          int symbol = 1;
          // After a match, the byte at rep0 + 1 back guides each bit through the half it selects
          // until a decoded bit differs from it; the plain tree then finishes the byte.
          if (state >= 7 && outCount > rep0) {
               int matchByte = out[(int)(outCount - rep0 - 1)] & 0xFF;
               int matchBit, bit;
               do {
                    matchBit = (matchByte >> 7) & 1;
                    matchByte <<= 1;
                    bit = decodeBit(literalProbs, base + ((1 + matchBit) << 8) + symbol);
                    symbol = (symbol << 1) | bit;
               } while (matchBit == bit && symbol < 0x100);
          }
          while (symbol < 0x100) symbol = (symbol << 1) | decodeBit(literalProbs, base + symbol);
          append(symbol - 0x100);
     }
     private long decodeDistance(int length) {
          int lenState = Math.min(length, 3);
          int slot = bitTree(posSlot, lenState << 6, 6);
          if (slot < 4) return slot;
          // Slot 9 gives 3 extra bits on a base of 3 << 3 = 24, and its reverse tree starts at
          // posDecoders index 24 - 9 = 15; from slot 14 on, the top extra bits are direct and the
          // last 4 come from align.
          int directBits = (slot >> 1) - 1;
          long dist = ((long)(2 | (slot & 1))) << directBits;
          if (slot < 14) {
               dist += reverseBitTree(posDecoders, (int)(dist - slot), directBits);
          } else {
               dist += decodeDirectBits(directBits - 4) << 4;
               dist += reverseBitTree(align, 0, 4);
          }
          return dist;
     }
     private void run() {
          // The stream must begin with a zero byte followed by the first 32-bit code.
          if (nextByte() != 0) throw new DecodeError(DecodeError.Kind.corrupt);
          for (int k = 0; k < 4; k++) code = ((code << 8) | nextByte()) & M32;
          if (code == range) throw new DecodeError(DecodeError.Kind.corrupt);
          int state = 0;
          long rep0 = 0, rep1 = 0, rep2 = 0, rep3 = 0;
          int pbMask = (1 << pb) - 1;
          while (outCount < outputSize) {
               if (inPos > input.length + 8) throw new DecodeError(DecodeError.Kind.corrupt);
               int posState = outCount & pbMask;
               if (decodeBit(isMatch, (state << 4) + posState) == 0) {
                    decodeLiteral(state, rep0);
                    // States 0 to 6 follow a literal and 7 to 11 follow a match; after a literal,
                    // 0 to 3 go to 0, 4 to 9 drop by 3, and 10 and 11 drop by 6.
                    state = state < 4 ? 0 : state < 10 ? state - 3 : state - 6;
                    continue;
               }
               int length;
               if (decodeBit(isRep, state) != 0) {
                    if (outCount == 0) throw new DecodeError(DecodeError.Kind.corrupt);
                    if (decodeBit(isRepG0, state) == 0) {
                         // A short rep copies a single byte from rep0 + 1 back and decodes no
                         // length.
                         if (decodeBit(isRep0Long, (state << 4) + posState) == 0) {
                              state = state < 7 ? 9 : 11;
                              append(out[(int)(outCount - rep0 - 1)]);
                              continue;
                         }
                    } else {
                         // The chosen distance moves to rep0 and the ones ahead of it shift down,
                         // keeping the four most recent distances in order.
                         long dist;
                         if (decodeBit(isRepG1, state) == 0) {
                              dist = rep1;
                         } else {
                              if (decodeBit(isRepG2, state) == 0) {
                                   dist = rep2;
                              } else {
                                   dist = rep3;
                                   rep3 = rep2;
                              }
                              rep2 = rep1;
                         }
                         rep1 = rep0;
                         rep0 = dist;
                    }
                    length = decodeLength(repLenCoder, posState);
                    state = state < 7 ? 8 : 11;
               } else {
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    length = decodeLength(lenCoder, posState);
                    state = state < 7 ? 7 : 10;
                    rep0 = decodeDistance(length);
                    // A distance of all ones is the end marker; the size check after the loop then
                    // decides whether the stream ended at the right length.
                    if (rep0 == M32) break;
                    if (rep0 >= outCount) throw new DecodeError(DecodeError.Kind.corrupt);
               }
               // Copying byte by byte lets a distance shorter than the length repeat output: rep0
               // 0 with length 4 writes the last byte four times.
               length += 2;
               int n = Math.min(length, outputSize - outCount);
               for (int k = 0; k < n; k++) append(out[(int)(outCount - rep0 - 1)]);
          }
          if (outCount != outputSize) throw new DecodeError(DecodeError.Kind.corrupt);
     }
}
