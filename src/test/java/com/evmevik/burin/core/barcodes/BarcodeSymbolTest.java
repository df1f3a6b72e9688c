/*
 * Encodes QR, Code 128 and Code 39 symbols and checks them by reading the modules back directly:
 * the QR case walks the finders, timing, format bits, the zigzag codeword order and the
 * Reed–Solomon syndromes, and the linear cases check start, stop and check values. The block
 * helper also requires that a BarcodeBlock survives a BurinJson round trip, and content an encoder
 * can't represent must throw BarcodeException.
 */
package com.evmevik.burin.core.barcodes;

import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class BarcodeSymbolTest {

    /**
     * Renders the symbol at (50, 50) with medium error correction, requires at least one path, and
     * returns the block only after its JSON round trip compares equal.
     */
    static BarcodeBlock block(BarcodeKind kind, String content) throws BarcodeException {
        BarcodeSettings s = new BarcodeSettings(kind, content, QRCode.ECC.medium, 0.5, 15, true, true, false);
        BarcodeSymbol symbol = BarcodeSymbol.encode(s.kind, content, s.ecc);
        List<VectorPath> paths = Barcode.paths(symbol, s, new Vec2(50, 50), UUID.randomUUID());
        assertFalse(paths.isEmpty());
        BarcodeBlock b = new BarcodeBlock(UUID.randomUUID(), s, content, new Vec2(50, 50));
        // The block is stored in the project as JSON and must come back whole.
        assertEquals(b, BurinJson.decode(BurinJson.encode(b), BarcodeBlock.class));
        return b;
    }

    @Test
    void qrCodeFollowsTheStandardLayout() throws BarcodeException {
        String text = "https://maker.example/p?id=42";
        block(BarcodeKind.qr, text);
        QRCode q = QRCode.encode(text, QRCode.ECC.medium);
        // 29 bytes in byte mode at level M need version 3 (44 data codewords), 29 modules.
        assertEquals(29, q.size);

        // Finder corners, timing row and the dark module.
        for (int[] corner : new int[][]{{0, 0}, {q.size - 7, 0}, {0, q.size - 7}}) {
            // Each 7-by-7 finder is dark at its own corner and the opposite corner, light one
            // module in, and dark at its centre, offset 3.
            assertTrue(dark(q, corner[0], corner[1]));
            assertTrue(dark(q, corner[0] + 6, corner[1] + 6));
            assertFalse(dark(q, corner[0] + 1, corner[1] + 1));
            assertTrue(dark(q, corner[0] + 3, corner[1] + 3));
        }
        // The horizontal timing row y = 6 alternates between the finders, dark on even x.
        for (int x = 8; x < q.size - 8; x++) assertEquals(x % 2 == 0, dark(q, x, 6));
        // The single dark module sits at (8, size − 8), beside the lower-left finder.
        assertTrue(dark(q, 8, q.size - 8));

        // The format bits read back as level M and the chosen mask, with a valid BCH code.
        int format = 0;
        // Fifteen format bits come from column 8, rows 0–5, 7 and 8, then row 8 from column 7 down
        // to 0 with column 6 skipped, so no timing module is read; the i-th position read becomes
        // bit i.
        for (int i = 0; i <= 5; i++) format |= bit(q, 8, i) << i;
        format |= bit(q, 8, 7) << 6 | bit(q, 8, 8) << 7 | bit(q, 7, 8) << 8;
        for (int i = 9; i < 15; i++) format |= bit(q, 14 - i, 8) << i;
        format ^= 0x5412;
        assertEquals(0, format >> 13, "level M is 00");
        // After the XOR, bits 13–14 hold the level, bits 10–12 the mask and bits 0–9 the check;
        // rem runs the top five bits through ten steps of division by 0x537, and its low ten bits
        // must equal the stored check.
        int mask = (format >> 10) & 7;
        int rem = format >> 10;
        for (int i = 0; i < 10; i++) rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
        assertEquals(format & 0x3FF, rem & 0x3FF);

        // Unmasked and read in zigzag order, the codewords hold the text and a Reed–Solomon
        // block whose syndromes all vanish.
        byte[] codewords = read(q, mask);
        // 70 codewords are the 44 data codewords plus 26 error-correction codewords, one per
        // syndrome below.
        assertEquals(70, codewords.length);
        int[] syndromes = new int[26];
        // Syndrome k evaluates the codeword sequence as a polynomial at 2^k by Horner's rule in
        // QRCode's field; all 26 vanish only for a valid Reed–Solomon block.
        for (int k = 0; k < 26; k++) {
            int s = 0, root = pow2(k);
            for (byte c : codewords) s = QRCode.gfMultiply(s, root) ^ (c & 0xFF);
            syndromes[k] = s;
        }
        assertArrayEquals(new int[26], syndromes);
        assertEquals(0x4, (codewords[0] & 0xFF) >> 4, "byte mode");
        // After the 4-bit mode, the 8-bit length straddles the first two codewords, so each data
        // byte is rebuilt from the low half of one codeword and the high half of the next; here
        // the length is 29.
        int length = ((codewords[0] & 0x0F) << 4) | ((codewords[1] & 0xFF) >> 4);
        assertEquals(text.length(), length);
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) data[i] = (byte) (((codewords[1 + i] & 0x0F) << 4) | ((codewords[2 + i] & 0xFF) >> 4));
        assertEquals(text, new String(data, StandardCharsets.UTF_8));
    }

    @Test
    void linearCodesCarryStartStopAndCheck() throws BarcodeException {
        BarcodeBlock code128 = block(BarcodeKind.code128, "AB-12345678");
        BarcodeSymbol s = BarcodeSymbol.encode(code128.settings.kind, code128.renderedContent, code128.settings.ecc);
        // Start B, A, B, -, then Code C for four digit pairs, check and stop.
        List<Integer> values = Code128.values("AB-12345678");
        // The check weights the start by 1 and each later value by its position, modulo 103: 104 +
        // 33 + 68 + 39 + 396 + 60 + 204 + 392 + 624 = 1920, and 1920 mod 103 = 66.
        assertEquals(List.of(104, 33, 34, 13, 99, 12, 34, 56, 78), values.subList(0, values.size() - 1));
        int sum = 104;
        for (int i = 1; i < values.size() - 1; i++) sum += values.get(i) * i;
        assertEquals(sum % 103, values.get(values.size() - 1));
        // Ten values of 11 modules each plus the 13-module stop give 123 columns.
        assertEquals(11 * values.size() + 13, s.columns());
        assertEquals("11010010000", modules(s, 0, 11), "start B");
        assertEquals("1100011101011", modules(s, s.columns() - 13, 13), "stop");

        BarcodeSymbol c39 = BarcodeSymbol.encode(BarcodeKind.code39, "ab1", QRCode.ECC.low);
        block(BarcodeKind.code39, "ab1");
        // *AB1*: five characters of 15 modules and four gaps.
        assertEquals(5 * 15 + 4, c39.columns());
        // n w n n W n W n n, wide bars and spaces three modules.
        assertEquals("100010111011101", modules(c39, 0, 15), "the * start");
    }

    @Test
    void contentThatCantBeEncodedIsRefused() {
        // The Code 39 text, the accented and the empty Code 128 text, and 1300 characters of QR at
        // the high level all throw.
        assertThrows(BarcodeException.class, () -> BarcodeSymbol.encode(BarcodeKind.code39, "lower_case?", QRCode.ECC.low));
        assertThrows(BarcodeException.class, () -> BarcodeSymbol.encode(BarcodeKind.code128, "caf\u00e9", QRCode.ECC.low));
        assertThrows(BarcodeException.class, () -> BarcodeSymbol.encode(BarcodeKind.code128, "", QRCode.ECC.low));
        assertThrows(BarcodeException.class, () -> QRCode.encode("x".repeat(1300), QRCode.ECC.high));
        // The largest symbol still takes a long text at the lowest level.
        assertDoesNotThrow(() -> QRCode.encode("x".repeat(2900), QRCode.ECC.low));
    }

    /**
     * Modules are stored row by row, so (x, y) sits at index y × size + x.
     */
    static boolean dark(QRCode q, int x, int y) {
        return q.modules[y * q.size + x];
    }

    static int bit(QRCode q, int x, int y) {
        return dark(q, x, y) ? 1 : 0;
    }

    /**
     * Raises 2 to the power k in QRCode's field by repeated doubling; k = 0 gives 1.
     */
    static int pow2(int k) {
        int r = 1;
        for (int i = 0; i < k; i++) r = QRCode.gfMultiply(r, 2);
        return r;
    }

    /**
     * Reads n modules of row 0, starting at column from, as a string of 1s and 0s.
     */
    static String modules(BarcodeSymbol s, int from, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < from + n; i++) b.append(s.module(i, 0) ? '1' : '0');
        return b.toString();
    }

    /** The codewords of a single-block version 2–6 symbol, unmasked, in placement order. */
    static byte[] read(QRCode q, int mask) {
        // Marks the modules to skip: the finder, separator and format areas (9 by 9 at top left, 8
        // by 9 and 9 by 8 at the other corners, which also covers the dark module), both timing
        // lines and the one alignment pattern; version information areas are not marked.
        int n = q.size;
        boolean[] function = new boolean[n * n];
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                boolean finder = (x < 9 && y < 9) || (x >= n - 8 && y < 9) || (x < 9 && y >= n - 8);
                boolean timing = x == 6 || y == 6;
                // One alignment pattern, centred on (n - 7, n - 7).
                boolean align = Math.abs(x - (n - 7)) <= 2 && Math.abs(y - (n - 7)) <= 2;
                function[y * n + x] = finder || timing || align;
            }
        }
        List<Boolean> bits = new ArrayList<>();
        // Columns are read in pairs from the right; when a pair would start on the vertical timing
        // column 6 it shifts to 5, so the pairs go on as (5, 4), (3, 2), (1, 0).
        for (int right = n - 1; right >= 1; right -= 2) {
            if (right == 6) right = 5;
            for (int vert = 0; vert < n; vert++) {
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    // Direction alternates per pair: with n = 29 the first pair, right = 28, goes
                    // up because 29 & 2 is 0, right = 26 goes down, and after the shift right = 5
                    // goes down.
                    boolean upward = ((right + 1) & 2) == 0;
                    int y = upward ? n - 1 - vert : vert;
                    if (function[y * n + x]) continue;
                    // XOR with the mask pattern undoes the masking applied when the bits were
                    // placed.
                    boolean m = dark(q, x, y) ^ masked(mask, x, y);
                    bits.add(m);
                }
            }
        }
        // Leftover bits short of a full byte are dropped; bits fill each byte from its most
        // significant end.
        byte[] out = new byte[bits.size() / 8];
        for (int i = 0; i < out.length * 8; i++) if (bits.get(i)) out[i / 8] |= (byte) (0x80 >>> (i % 8));
        return out;
    }

    /**
     * The eight mask conditions, chosen by the three mask bits; format >> 10 & 7 lies in 0–7, and
     * 7 is the default branch.
     */
    static boolean masked(int mask, int x, int y) {
        return switch (mask) {
            case 0 -> (x + y) % 2 == 0;
            case 1 -> y % 2 == 0;
            case 2 -> x % 3 == 0;
            case 3 -> (x + y) % 3 == 0;
            case 4 -> (x / 3 + y / 2) % 2 == 0;
            case 5 -> x * y % 2 + x * y % 3 == 0;
            case 6 -> (x * y % 2 + x * y % 3) % 2 == 0;
            default -> ((x + y) % 2 + x * y % 3) % 2 == 0;
        };
    }
}
