/*
 * Turns a string into a square grid of dark and light QR modules. encode picks the smallest
 * version whose data capacity fits the UTF-8 bytes, packs mode, count, bytes and padding into data
 * codewords, and passes them to interleaved, which adds Reed–Solomon blocks built with rsDivisor,
 * rsRemainder and gfMultiply. A Matrix first draws the fixed patterns, whose cells it marks as
 * function cells that codeword placement and masking then skip. Each of the eight masks is
 * applied, scored and undone before the lowest-scoring one is applied for good.
 */
package com.evmevik.burin.core.barcodes;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * QR Code encoder (ISO/IEC 18004, model 2): the content as UTF-8 in byte mode, the smallest
 * version 1–40 that holds it at the chosen error correction level, Reed–Solomon error correction
 * over GF(256), and the mask with the lowest penalty score.
 */
public final class QRCode {
    /** Error correction level: about 7, 15, 25 and 30 % of codewords can be restored. */
    public enum ECC {
        /**
         * The tables are indexed by ordinal, so the constants must stay in the order low, medium,
         * quartile, high to match their rows; formatBits is a separate value and does not follow
         * that order.
         */
        low(1), medium(0), quartile(3), high(2);

        /** The two format-information bits of the level. */
        final int formatBits;

        ECC(int formatBits) { this.formatBits = formatBits; }
    }

    /** Modules per side: 4 × version + 17. */
    public final int size;
    /** Row-major, true = dark. */
    public final boolean[] modules;

    /**
     * Stores the matrix's own modules array as is, so the result shares it with the Matrix that
     * built it.
     */
    private QRCode(int size, boolean[] modules) {
        this.size = size;
        this.modules = modules;
    }

    // Per level (low, medium, quartile, high) and version (index 0 unused).
    private static final int[][] eccCodewordsPerBlock = {
            {-1, 7, 10, 15, 20, 26, 18, 20, 24, 30, 18, 20, 24, 26, 30, 22, 24, 28, 30, 28, 28, 28, 28, 30, 30, 26, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
            {-1, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26, 30, 22, 22, 24, 24, 28, 28, 26, 26, 26, 26, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28},
            {-1, 13, 22, 18, 26, 18, 24, 18, 22, 20, 24, 28, 26, 24, 20, 30, 24, 28, 28, 26, 30, 28, 30, 30, 30, 30, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
            {-1, 17, 28, 22, 16, 22, 28, 26, 26, 24, 28, 24, 28, 22, 24, 24, 30, 28, 28, 26, 28, 30, 24, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
    };
    private static final int[][] errorCorrectionBlocks = {
            {-1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 4, 6, 6, 6, 6, 7, 8, 8, 9, 9, 10, 12, 12, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 24, 25},
            {-1, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16, 17, 17, 18, 20, 21, 23, 25, 26, 28, 29, 31, 33, 35, 37, 38, 40, 43, 45, 47, 49},
            {-1, 1, 1, 2, 2, 4, 4, 6, 6, 8, 8, 8, 10, 12, 16, 12, 17, 16, 18, 21, 20, 23, 23, 25, 27, 29, 34, 34, 35, 38, 40, 43, 45, 48, 51, 53, 56, 59, 62, 65, 68},
            {-1, 1, 1, 2, 4, 4, 4, 5, 6, 8, 8, 11, 11, 16, 16, 18, 16, 19, 21, 25, 25, 25, 34, 30, 32, 35, 37, 40, 42, 45, 48, 51, 54, 57, 60, 63, 66, 70, 74, 77, 81},
    };

    /**
     * Throws when even version 40 cannot hold the bytes; an empty string still encodes, as version
     * 1 with a zero count.
     */
    public static QRCode encode(String content, ECC ecc) throws BarcodeException {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        int version = 0;
        for (int v = 1; v <= 40; v++) {
            // Byte mode needs a 4-bit mode indicator and a count of 8 bits below version 10 or 16
            // bits above it. For example, 5 bytes at low need 4 + 8 + 40 = 52 bits, and version 1
            // holds 19 × 8 = 152, so version 1 is chosen.
            int bits = 4 + (v < 10 ? 8 : 16) + data.length * 8;
            if (bits <= dataCodewords(v, ecc) * 8) {
                version = v;
                break;
            }
        }
        if (version == 0) {
            throw new BarcodeException("Too much text for a QR code at this error correction ("
                    + data.length + " bytes). Shorten it or lower the error correction.");
        }

        // Mode indicator, character count, the bytes, terminator and padding.
        int capacity = dataCodewords(version, ecc) * 8;
        BitBuffer bb = new BitBuffer(capacity);
        bb.append(0b0100, 4);
        bb.append(data.length, version < 10 ? 8 : 16);
        for (byte b : data) bb.append(b & 0xFF, 8);
        // Up to four zero bits end the data, fewer when capacity is nearly reached; zeros then
        // fill out the last byte.
        bb.append(0, Math.min(4, capacity - bb.length));
        bb.append(0, (8 - bb.length % 8) % 8);
        // XOR with 0xEC ^ 0x11 swaps the pad byte each time, giving 0xEC, 0x11, 0xEC, … until the
        // capacity is full.
        for (int pad = 0xEC; bb.length < capacity; pad ^= 0xEC ^ 0x11) bb.append(pad, 8);
        byte[] codewords = new byte[capacity / 8];
        for (int i = 0; i < bb.length; i++) {
            // Packs bits most significant first: bit i goes to byte i / 8, at position 7 − i % 8
            // from the low end.
            if (bb.bit(i)) codewords[i >>> 3] |= (byte) (1 << (7 - (i & 7)));
        }

        Matrix m = new Matrix(version);
        m.drawFunctionPatterns(ecc);
        m.drawCodewords(interleaved(codewords, version, ecc));
        int best = 0;
        long bestPenalty = Long.MAX_VALUE;
        // Format bits are function cells, so applyMask leaves them alone; they are redrawn per
        // mask so the penalty sees the real format area.
        for (int mask = 0; mask < 8; mask++) {
            m.applyMask(mask);
            m.drawFormatBits(ecc, mask);
            long p = m.penalty();
            if (p < bestPenalty) {
                best = mask;
                bestPenalty = p;
            }
            m.applyMask(mask); // XOR again undoes it
        }
        // The last trial's mask was already undone, so the matrix holds the unmasked codewords
        // before the winner is applied.
        m.applyMask(best);
        m.drawFormatBits(ecc, best);
        return new QRCode(m.size, m.modules);
    }

    // MARK: Capacity

    /** Modules left for data and error correction once the function patterns are placed. */
    static int rawDataModules(int version) {
        // Worked for version 1: (16 + 128) × 1 + 64 = 208 modules, or 26 codewords. From version 2
        // the alignment patterns are taken off: version 2 gives 384 − 25 = 359.
        int result = (16 * version + 128) * version + 64;
        if (version >= 2) {
            int align = version / 7 + 2;
            result -= (25 * align - 10) * align - 55;
            if (version >= 7) result -= 36;
        }
        return result;
    }

    /**
     * Version 1 at low: 26 − 7 × 1 = 19 data codewords.
     */
    static int dataCodewords(int version, ECC ecc) {
        return rawDataModules(version) / 8
                - eccCodewordsPerBlock[ecc.ordinal()][version] * errorCorrectionBlocks[ecc.ordinal()][version];
    }

    // MARK: Error correction

    /** Splits the data into blocks, appends each block's error correction, and interleaves. */
    static byte[] interleaved(byte[] data, int version, ECC ecc) {
        int blocks = errorCorrectionBlocks[ecc.ordinal()][version];
        int eccLength = eccCodewordsPerBlock[ecc.ordinal()][version];
        int raw = rawDataModules(version) / 8;
        // When the raw codewords do not split evenly, the first blocks are one codeword shorter.
        // Version 5 quartile: 134 raw codewords in 4 blocks with 18 error correction each, so 2
        // short blocks of 33 and 2 long of 34, carrying 15 and 16 data codewords.
        int shortBlocks = blocks - raw % blocks;
        int shortLength = raw / blocks;
        byte[] divisor = rsDivisor(eccLength);
        byte[][] all = new byte[blocks][];
        for (int i = 0, k = 0; i < blocks; i++) {
            int n = shortLength - eccLength + (i < shortBlocks ? 0 : 1);
            byte[] dat = Arrays.copyOfRange(data, k, k + n);
            k += n;
            byte[] rem = rsRemainder(dat, divisor);
            // Short blocks get a placeholder byte so every row has the same length.
            byte[] block = new byte[shortLength + 1];
            System.arraycopy(dat, 0, block, 0, n);
            // Error correction sits at the end of every row, so it lines up by column whether the
            // block is short or long.
            System.arraycopy(rem, 0, block, shortLength + 1 - eccLength, eccLength);
            all[i] = block;
        }
        byte[] out = new byte[raw];
        int o = 0;
        // Reads the rows column by column; in the version 5 quartile case column 15 is the
        // placeholder in the two short blocks and is left out, giving 134 bytes.
        for (int i = 0; i < shortLength + 1; i++) {
            for (int j = 0; j < blocks; j++) {
                // Skip the placeholder of the short blocks.
                if (i != shortLength - eccLength || j >= shortBlocks) out[o++] = all[j][i];
            }
        }
        return out;
    }

    /** The generator polynomial of the given degree, highest coefficient (1) dropped. */
    static byte[] rsDivisor(int degree) {
        // Starts from the constant polynomial 1 and multiplies in one factor per root, the roots
        // being successive powers of 2 in GF(256); the array holds coefficients from the
        // next-highest term down to the constant.
        byte[] result = new byte[degree];
        result[degree - 1] = 1;
        int root = 1;
        for (int i = 0; i < degree; i++) {
            for (int j = 0; j < degree; j++) {
                result[j] = (byte) gfMultiply(result[j] & 0xFF, root);
                if (j + 1 < degree) result[j] ^= result[j + 1];
            }
            root = gfMultiply(root, 0x02);
        }
        return result;
    }

    static byte[] rsRemainder(byte[] data, byte[] divisor) {
        byte[] result = new byte[divisor.length];
        for (byte b : data) {
            // Polynomial long division: the leading coefficient of the running remainder plus the
            // next data byte becomes the factor, the remainder shifts up one place, and the
            // divisor scaled by that factor is added in.
            int factor = (b ^ result[0]) & 0xFF;
            System.arraycopy(result, 1, result, 0, result.length - 1);
            result[result.length - 1] = 0;
            for (int i = 0; i < result.length; i++) result[i] ^= (byte) gfMultiply(divisor[i] & 0xFF, factor);
        }
        return result;
    }

    /** Product in GF(2^8) modulo x^8 + x^4 + x^3 + x^2 + 1. */
    static int gfMultiply(int x, int y) {
        int z = 0;
        for (int i = 7; i >= 0; i--) {
            // Shift-and-add multiply: each step doubles z, reducing by the field polynomial when
            // bit 7 would overflow, then adds x if bit i of y is set. Both inputs must be in
            // 0–255.
            z = (z << 1) ^ ((z >>> 7) * 0x11D);
            z ^= ((y >>> i) & 1) * x;
        }
        return z & 0xFF;
    }

    // MARK: Bits

    private static final class BitBuffer {
        final boolean[] bits;
        int length;

        BitBuffer(int capacity) { bits = new boolean[capacity]; }

        /**
         * Writes the low count bits of value, most significant first; the buffer has a fixed size
         * and does not grow.
         */
        void append(int value, int count) {
            for (int i = count - 1; i >= 0; i--) bits[length++] = ((value >>> i) & 1) != 0;
        }

        boolean bit(int i) { return bits[i]; }
    }

    // MARK: Symbol

    private static final class Matrix {
        final int version, size;
        final boolean[] modules;
        /**
         * True for cells of finders, separators, timing, alignment, format and version areas. Only
         * set marks them, so every later drawing step that must leave them alone checks this
         * array.
         */
        final boolean[] function;

        Matrix(int version) {
            this.version = version;
            this.size = version * 4 + 17;
            modules = new boolean[size * size];
            function = new boolean[size * size];
        }

        void set(int x, int y, boolean dark) {
            modules[y * size + x] = dark;
            function[y * size + x] = true;
        }

        boolean get(int x, int y) { return modules[y * size + x]; }

        void drawFunctionPatterns(ECC ecc) {
            // Timing lines are drawn first so the finders drawn after them overwrite the cells
            // where the two cross.
            for (int i = 0; i < size; i++) {
                set(6, i, i % 2 == 0);
                set(i, 6, i % 2 == 0);
            }
            finder(3, 3);
            finder(size - 4, 3);
            finder(3, size - 4);
            int[] align = alignmentPositions();
            int n = align.length;
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    // The three corners that overlap a finder stay out.
                    if ((i == 0 && j == 0) || (i == 0 && j == n - 1) || (i == n - 1 && j == 0)) continue;
                    alignment(align[i], align[j]);
                }
            }
            // Reserve the format areas now; the real bits come with the mask.
            drawFormatBits(ecc, 0);
            drawVersion();
        }

        /** Finder with its separator, centred on (x, y). */
        void finder(int x, int y) {
            // Ring by Chebyshev distance: 0–1 dark centre, 2 light, 3 dark border, 4 the light
            // separator, clipped at the symbol's edge.
            for (int dy = -4; dy <= 4; dy++) {
                for (int dx = -4; dx <= 4; dx++) {
                    int dist = Math.max(Math.abs(dx), Math.abs(dy));
                    int xx = x + dx, yy = y + dy;
                    if (xx >= 0 && xx < size && yy >= 0 && yy < size) set(xx, yy, dist != 2 && dist != 4);
                }
            }
        }

        void alignment(int x, int y) {
            for (int dy = -2; dy <= 2; dy++) {
                // A 5 × 5 square: dark centre, light ring at distance 1, dark outer ring.
                for (int dx = -2; dx <= 2; dx++) set(x + dx, y + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
            }
        }

        int[] alignmentPositions() {
            if (version == 1) return new int[0];
            int n = version / 7 + 2;
            // Positions run from size − 7 back in equal steps, and the first is always 6. Version
            // 7: n = 3, size 45, step (28 + 6 + 1) / 4 × 2 = 16, giving 6, 22, 38.
            int step = version == 32 ? 26 : (version * 4 + n * 2 + 1) / (n * 2 - 2) * 2;
            int[] result = new int[n];
            result[0] = 6;
            for (int i = n - 1, pos = size - 7; i >= 1; i--, pos -= step) result[i] = pos;
            return result;
        }

        void drawFormatBits(ECC ecc, int mask) {
            // Five data bits, level then mask; the loop computes a 10-bit remainder by shifting
            // left and XORing 0x537 whenever bit 10 would be set, and the 15-bit result is XORed
            // with a fixed pattern.
            int data = ecc.formatBits << 3 | mask;
            int rem = data;
            for (int i = 0; i < 10; i++) rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
            int bits = (data << 10 | rem) ^ 0x5412;
            // The first copy wraps around the top-left finder and skips row 6 and column 6, the
            // timing lines.
            for (int i = 0; i <= 5; i++) set(8, i, bit(bits, i));
            set(8, 7, bit(bits, 6));
            set(8, 8, bit(bits, 7));
            set(7, 8, bit(bits, 8));
            for (int i = 9; i < 15; i++) set(14 - i, 8, bit(bits, i));
            // The second copy is split between row 8 at the top right and column 8 at the bottom
            // left.
            for (int i = 0; i < 8; i++) set(size - 1 - i, 8, bit(bits, i));
            for (int i = 8; i < 15; i++) set(8, size - 15 + i, bit(bits, i));
            set(8, size - 8, true); // the dark module
        }

        void drawVersion() {
            if (version < 7) return;
            int rem = version;
            // Same division scheme for the version: six version bits followed by a 12-bit
            // remainder, 18 bits in all.
            for (int i = 0; i < 12; i++) rem = (rem << 1) ^ ((rem >>> 11) * 0x1F25);
            int bits = version << 12 | rem;
            for (int i = 0; i < 18; i++) {
                boolean b = bit(bits, i);
                // Fills a 3 × 6 block above the bottom-left finder and, transposed, one left of
                // the top-right finder.
                int a = size - 11 + i % 3, c = i / 3;
                set(a, c, b);
                set(c, a, b);
            }
        }

        /** Codeword bits in the zigzag order, two columns at a time from the bottom right. */
        void drawCodewords(byte[] data) {
            int i = 0;
            // Moving from column 6 to 5 shifts every later pair by one, so no pair straddles the
            // timing column.
            for (int right = size - 1; right >= 1; right -= 2) {
                if (right == 6) right = 5; // the vertical timing column
                for (int vert = 0; vert < size; vert++) {
                    for (int j = 0; j < 2; j++) {
                        int x = right - j;
                        // Pairs alternate direction, the first, at the right edge, running bottom
                        // to top.
                        boolean upward = ((right + 1) & 2) == 0;
                        int y = upward ? size - 1 - vert : vert;
                        // Only free cells take bits; any left over once the data runs out stay
                        // light.
                        if (!function[y * size + x] && i < data.length * 8) {
                            modules[y * size + x] = bit(data[i >>> 3], 7 - (i & 7));
                            i++;
                        }
                        // Remainder bits stay light.
                    }
                }
            }
        }

        void applyMask(int mask) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    boolean invert = switch (mask) {
                        case 0 -> (x + y) % 2 == 0;
                        case 1 -> y % 2 == 0;
                        case 2 -> x % 3 == 0;
                        case 3 -> (x + y) % 3 == 0;
                        case 4 -> (x / 3 + y / 2) % 2 == 0;
                        case 5 -> x * y % 2 + x * y % 3 == 0;
                        case 6 -> (x * y % 2 + x * y % 3) % 2 == 0;
                        default -> ((x + y) % 2 + x * y % 3) % 2 == 0;
                    };
                    int k = y * size + x;
                    // XOR on free cells only, so applying the same mask twice restores the grid,
                    // which the trial loop in encode relies on.
                    if (invert && !function[k]) modules[k] = !modules[k];
                }
            }
        }

        /**
         * Dark-light-dark×3-light-dark followed by four light cells; it is matched both forward
         * and reversed.
         */
        private static final boolean[] finderLike = {true, false, true, true, true, false, true, false, false, false, false};

        /** The four penalty rules of the standard: runs, 2×2 blocks, finder-like patterns, balance. */
        long penalty() {
            long result = 0;
            for (int pass = 0; pass < 2; pass++) {
                boolean columns = pass == 1;
                for (int a = 0; a < size; a++) {
                    int run = 1;
                    // Runs to b == size so the run at the end of a line is still scored; a run of
                    // 7 scores 3 + 2 = 5.
                    for (int b = 1; b <= size; b++) {
                        if (b < size && cell(columns, a, b) == cell(columns, a, b - 1)) {
                            run++;
                            continue;
                        }
                        if (run >= 5) result += 3 + (run - 5);
                        run = 1;
                    }
                    for (int b = 0; b + 11 <= size; b++) {
                        boolean forward = true, backward = true;
                        for (int k = 0; k < 11; k++) {
                            boolean v = cell(columns, a, b + k);
                            if (v != finderLike[k]) forward = false;
                            if (v != finderLike[10 - k]) backward = false;
                        }
                        if (forward) result += 40;
                        if (backward) result += 40;
                    }
                }
            }
            // Each 2 × 2 block of one colour scores 3, overlapping blocks counted separately.
            for (int y = 0; y + 1 < size; y++) {
                for (int x = 0; x + 1 < size; x++) {
                    boolean c = get(x, y);
                    if (c == get(x + 1, y) && c == get(x, y + 1) && c == get(x + 1, y + 1)) result += 3;
                }
            }
            // Balance worked for 21 × 21 = 441 modules with 300 dark: |6000 − 4410| = 1590,
            // rounded up to 5 after division by 441, less 1 gives 3 steps, 30 points.
            int dark = 0;
            for (boolean m : modules) if (m) dark++;
            int total = size * size;
            // Ten points for every full 5 % step away from half dark.
            int k = (Math.abs(dark * 20 - total * 10) + total - 1) / total - 1;
            result += (long) k * 10;
            return result;
        }

        /** Row-major when scanning rows; transposed for columns. */
        private boolean cell(boolean columns, int a, int b) {
            return columns ? get(a, b) : get(b, a);
        }
    }

    private static boolean bit(int x, int i) {
        return ((x >>> i) & 1) != 0;
    }
}
