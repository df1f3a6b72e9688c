/*
 * Reads PNG bytes into 16-bit grayscale and writes 8- or 16-bit grayscale PNGs. decode walks the
 * chunks to collect the header, palette, transparency and concatenated image data. It then
 * inflates the data, undoes each row's filter once or per interlace pass, and converts every pixel
 * to gray flattened onto white. decodeGray serves as the ImageDecoder, turning that result into
 * 0..1 floats and downsampling to maxSide. The encoders lay out unfiltered rows and deflate them
 * into a single data chunk.
 */
package com.evmevik.burin.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class PNGCodec {

    private PNGCodec() {
    }

    /**
     * gray16 holds width*height values in row order, each 0 to 65535, already flattened onto
     * white.
     */
    public record Image(int width, int height, int[] gray16) {
    }

    public static final ImageDecoder decoder = PNGCodec::decodeGray;

    /**
     * Compared against the first eight input bytes on decode and written first on encode.
     */
    private static final byte[] signature = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    /**
     * Returns null when decode fails. Example: a 4000x2000 image with maxSide 1000 gives scale
     * 0.25 and a 1000x500 result, and a maxSide of zero gives 1x1. Images within maxSide are
     * returned at full size.
     */
    public static GrayImage decodeGray(byte[] data, int maxSide) {
        Image img = decode(data);
        if (img == null) {
            return null;
        }
        float[] px = new float[img.gray16.length];
        for (int i = 0; i < px.length; i++) {
            px[i] = to8(img.gray16[i]) / 255f;
        }
        GrayImage gray = new GrayImage(img.width, img.height, px);
        double scale = Math.min(1.0, (double) maxSide / Math.max(img.width, img.height));
        if (scale >= 1.0) {
            return gray;
        }
        int w = Math.max(1, (int) CFormat.rounded(img.width * scale));
        int h = Math.max(1, (int) CFormat.rounded(img.height * scale));
        GrayImage resized = gray.resampled(w, h);
        float[] quantized = new float[resized.pixels.length];
        for (int i = 0; i < quantized.length; i++) {
            // Resampling yields in-between values; they are clamped to 0..1 and snapped back to
            // multiples of 1/255, matching the unscaled path.
            quantized[i] = Math.round(Math.min(1f, Math.max(0f, resized.pixels[i])) * 255f) / 255f;
        }
        return new GrayImage(w, h, quantized);
    }

    static int to8(int v16) {
        // Rounds to nearest: 65535 maps to 255, 32768 to 128, 0 to 0.
        return (v16 * 255 + 32767) / 65535;
    }

    public static Image decode(byte[] data) {
        try {
            return decodeOrThrow(data);
        } catch (RuntimeException | DataFormatException e) {
            return null;
        }
    }

    private static int readU32(byte[] d, int o) {
        // Big-endian; a value with the top bit set comes back negative, which the length and size
        // checks reject.
        return ((d[o] & 0xFF) << 24) | ((d[o + 1] & 0xFF) << 16) | ((d[o + 2] & 0xFF) << 8) | (d[o + 3] & 0xFF);
    }

    private static Image decodeOrThrow(byte[] data) throws DataFormatException {
        // 33 bytes is the signature plus one chunk length, type, 13-byte header body and CRC.
        if (data == null || data.length < 33) {
            return null;
        }
        for (int i = 0; i < signature.length; i++) {
            if (data[i] != signature[i]) {
                return null;
            }
        }

        int pos = 8, width = 0, height = 0, depth = 0, colorType = 0, interlace = 0;
        byte[] palette = null, trns = null;
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        boolean header = false;

        while (pos + 8 <= data.length) {
            int len = readU32(data, pos);
            // ISO-8859-1 maps each byte to one char, so the four type bytes compare directly with
            // the chunk names.
            String type = new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1);
            int body = pos + 8;
            if (len < 0 || body + len > data.length) {
                return null;
            }
            switch (type) {
                case "IHDR":
                    width = readU32(data, body);
                    height = readU32(data, body + 4);
                    depth = data[body + 8] & 0xFF;
                    colorType = data[body + 9] & 0xFF;
                    interlace = data[body + 12] & 0xFF;
                    header = true;
                    break;
                case "PLTE":
                    palette = Arrays.copyOfRange(data, body, body + len);
                    break;
                case "tRNS":
                    trns = Arrays.copyOfRange(data, body, body + len);
                    break;
                case "IDAT":
                    // Data chunks are concatenated in order, since together they form one
                    // compressed stream.
                    idat.write(data, body, len);
                    break;
                default:
                    // unknown / ancillary (metadata, ICC profile, …) — skipped
                    break;
            }
            pos = body + len + 4; // body + CRC
            if (type.equals("IEND")) {
                break;
            }
        }

        // The cap also keeps width*height*channels within int range: 2^28 pixels times 4 channels
        // is 2^30.
        if (!header || width <= 0 || height <= 0 || (long) width * height > (1L << 28)) {
            return null; // 256 MP cap against a decompression bomb
        }
        int channels;
        switch (colorType) {
            case 0:
                channels = 1;
                break; // gray
            case 2:
                channels = 3;
                break; // RGB
            case 3:
                channels = 1;
                if (palette == null) {
                    return null;
                }
                break; // index
            case 4:
                channels = 2;
                break; // gray + alpha
            case 6:
                channels = 4;
                break; // RGBA
            default:
                return null;
        }
        if (depth != 1 && depth != 2 && depth != 4 && depth != 8 && depth != 16) {
            return null;
        }
        int bitsPerPixel = channels * depth;
        // bpp is the byte distance the filters look back: 8-bit RGBA gives 4, 16-bit RGBA 8, and
        // depths under 8 bits round up to 1.
        int bpp = Math.max(1, bitsPerPixel / 8);

        Inflater inf = new Inflater();
        inf.setInput(idat.toByteArray());
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        // Upper bound on filtered data for the declared size, covering Adam7 per-row overhead;
        // anything past it is never read, so inflation stops there.
        long limit = (long) height * (((long) width * bitsPerPixel + 7) / 8 + 4) + 16;
        // For a 100x10 8-bit gray image the limit is 10*(100+4)+16 = 1056 bytes, against the 1010
        // a non-interlaced image needs.
        while (!inf.finished() && raw.size() < limit) {
            int n = inf.inflate(buf);
            if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
                break; // truncated — use what we have
            }
            raw.write(buf, 0, n);
        }
        inf.end();
        byte[] inflated = raw.toByteArray();

        int[] samples = new int[width * height * channels];
        // One-element array used as a shared read cursor, so each interlace pass continues where
        // the previous one ended.
        int[] zpos = {0};
        if (interlace == 0) {
            unfilterPass(inflated, zpos, width, height, bitsPerPixel, bpp, channels, depth,
                    samples, width, 0, 0, 1, 1);
        } else {
            // Each row gives start column, start row, column step and row step of one pass, as
            // passed to unfilterPass.
            int[][] adam = {{0, 0, 8, 8}, {4, 0, 8, 8}, {0, 4, 4, 8}, {2, 0, 4, 4},
                    {0, 2, 2, 4}, {1, 0, 2, 2}, {0, 1, 1, 2}};
            for (int[] p : adam) {
                // Pixel count of the pass along each axis, rounded up. Width 10 in the second pass
                // gives (10-4+7)/8 = 1 column, at x 4, while width 3 gives 0 and the pass is
                // skipped.
                int pw = (width - p[0] + p[2] - 1) / p[2];
                int ph = (height - p[1] + p[3] - 1) / p[3];
                if (pw > 0 && ph > 0) {
                    unfilterPass(inflated, zpos, pw, ph, bitsPerPixel, bpp, channels, depth,
                            samples, width, p[0], p[1], p[2], p[3]);
                }
            }
        }

        // Largest sample value for the depth, used to scale samples to 0..1; palette entries use
        // 255 instead.
        int max = (1 << depth) - 1;
        int[] gray16 = new int[width * height];
        for (int i = 0; i < width * height; i++) {
            double gray, alpha = 1;
            int o = i * channels;
            switch (colorType) {
                case 0: {
                    int v = samples[o];
                    gray = (double) v / max;
                    // tRNS for gray holds one 16-bit sample value, and pixels equal to it become
                    // fully transparent.
                    if (trns != null && trns.length >= 2
                            && v == (((trns[0] & 0xFF) << 8) | (trns[1] & 0xFF))) {
                        alpha = 0;
                    }
                    break;
                }
                case 2: {
                    int red = samples[o], green = samples[o + 1], blue = samples[o + 2];
                    gray = luma((double) red / max, (double) green / max, (double) blue / max);
                    if (trns != null && trns.length >= 6
                            && red == (((trns[0] & 0xFF) << 8) | (trns[1] & 0xFF))
                            && green == (((trns[2] & 0xFF) << 8) | (trns[3] & 0xFF))
                            && blue == (((trns[4] & 0xFF) << 8) | (trns[5] & 0xFF))) {
                        alpha = 0;
                    }
                    break;
                }
                case 3: {
                    int idx = samples[o];
                    // An index past the palette end makes the whole decode return null.
                    if (idx * 3 + 2 >= palette.length) {
                        return null;
                    }
                    gray = luma((palette[idx * 3] & 0xFF) / 255.0,
                            (palette[idx * 3 + 1] & 0xFF) / 255.0,
                            (palette[idx * 3 + 2] & 0xFF) / 255.0);
                    // Indices beyond the tRNS list stay opaque.
                    if (trns != null && idx < trns.length) {
                        alpha = (trns[idx] & 0xFF) / 255.0;
                    }
                    break;
                }
                case 4:
                    gray = (double) samples[o] / max;
                    alpha = (double) samples[o + 1] / max;
                    break;
                // Only color type 6 can reach here, since other types were rejected earlier.
                default:
                    gray = luma((double) samples[o] / max, (double) samples[o + 1] / max,
                            (double) samples[o + 2] / max);
                    alpha = (double) samples[o + 3] / max;
                    break;
            }
            double v = gray * alpha + (1 - alpha); // flatten onto white
            // Example: black at half alpha gives 0*0.5 + 0.5 = 0.5, stored as 32768.
            gray16[i] = (int) Math.round(Math.min(1.0, Math.max(0.0, v)) * 65535.0);
        }
        return new Image(width, height, gray16);
    }

    private static double luma(double r, double g, double b) {
        // The weights sum to 1, so white stays 1 and black stays 0.
        return 0.299 * r + 0.587 * g + 0.114 * b;
    }

    /**
     * Undoes the per-row filter of one pass of h rows, each a filter byte plus stride bytes. It
     * scatters the samples into the full-size samples array at (x0 + x*dx, y0 + y*dy).
     */
    private static void unfilterPass(byte[] z, int[] zpos, int w, int h, int bitsPerPixel, int bpp,
                                     int channels, int depth, int[] samples, int fullWidth,
                                     int x0, int y0, int dx, int dy) {
        int stride = (w * bitsPerPixel + 7) / 8;
        // prev starts all zero, so the first row of each pass sees 0 above it.
        byte[] prev = new byte[stride];
        byte[] cur = new byte[stride];
        for (int y = 0; y < h; y++) {
            int filter = z[zpos[0]++] & 0xFF;
            System.arraycopy(z, zpos[0], cur, 0, stride);
            zpos[0] += stride;
            for (int i = 0; i < stride; i++) {
                // Bytes left of the first pixel count as 0.
                int left = i >= bpp ? cur[i - bpp] & 0xFF : 0;
                int up = prev[i] & 0xFF;
                int upLeft = i >= bpp ? prev[i - bpp] & 0xFF : 0;
                int value = cur[i] & 0xFF;
                switch (filter) {
                    case 0: break;
                    case 1: value += left; break;
                    case 2: value += up; break;
                    case 3: value += (left + up) >> 1; break;
                    case 4: {
                        // The predictor is whichever of left, up and upper-left lies nearest to
                        // left+up-upLeft, with ties going to left, then up.
                        int p = left + up - upLeft;
                        int pa = Math.abs(p - left), pb = Math.abs(p - up), pc = Math.abs(p - upLeft);
                        value += (pa <= pb && pa <= pc) ? left : (pb <= pc ? up : upLeft);
                        break;
                    }
                    default: throw new IllegalStateException("bad PNG filter");
                }
                // The byte cast keeps the sum modulo 256.
                cur[i] = (byte) value;
            }
            int row = y0 + y * dy;
            for (int x = 0; x < w; x++) {
                int col = x0 + x * dx;
                int base = (row * fullWidth + col) * channels;
                for (int ch = 0; ch < channels; ch++) {
                    int s;
                    if (depth == 16) {
                        int o = (x * channels + ch) * 2;
                        s = ((cur[o] & 0xFF) << 8) | (cur[o + 1] & 0xFF);
                    } else if (depth == 8) {
                        s = cur[x * channels + ch] & 0xFF;
                    } else {
                        int bit = (x * channels + ch) * depth;
                        // Sub-byte samples are packed from the high bit down: depth 2, pixel 3
                        // gives bit 6, byte 0, shift 0, taking the lowest two bits.
                        s = ((cur[bit >> 3] & 0xFF) >> (8 - depth - (bit & 7)))
                                & ((1 << depth) - 1);
                    }
                    samples[base + ch] = s;
                }
            }
            // Swapping reuses both buffers; the next row's copy overwrites the old data in cur.
            byte[] tmp = prev;
            prev = cur;
            cur = tmp;
        }
    }

    /**
     * gray must hold width*height bytes in row order; each row gets filter type 0, so no
     * prediction is needed.
     */
    public static byte[] encodeGray8(int width, int height, byte[] gray) {
        byte[] raw = new byte[(width + 1) * height];
        for (int y = 0; y < height; y++) {
            raw[y * (width + 1)] = 0; // filter None
            System.arraycopy(gray, y * width, raw, y * (width + 1) + 1, width);
        }
        return encode(width, height, 8, raw);
    }

    public static byte[] encodeGray16(int width, int height, int[] gray) {
        int stride = width * 2 + 1;
        byte[] raw = new byte[stride * height];
        for (int y = 0; y < height; y++) {
            raw[y * stride] = 0;
            for (int x = 0; x < width; x++) {
                int v = gray[y * width + x];
                // Samples are written big-endian, and only the low 16 bits of each int are kept.
                raw[y * stride + 1 + x * 2] = (byte) (v >> 8);
                raw[y * stride + 2 + x * 2] = (byte) v;
            }
        }
        return encode(width, height, 16, raw);
    }

    private static byte[] encode(int width, int height, int depth, byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(signature, 0, 8);
        // Header bytes 10 to 12 stay 0: default compression and filtering, no interlace.
        byte[] ihdr = new byte[13];
        put32(ihdr, 0, width);
        put32(ihdr, 4, height);
        ihdr[8] = (byte) depth;
        ihdr[9] = 0; // grayscale
        chunk(out, "IHDR", ihdr);
        Deflater def = new Deflater(Deflater.DEFAULT_COMPRESSION);
        def.setInput(raw);
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        // Loops until the deflater has flushed all output, since one buffer may not hold it.
        while (!def.finished()) {
            int n = def.deflate(buf);
            z.write(buf, 0, n);
        }
        def.end();
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void put32(byte[] b, int o, int v) {
        b[o] = (byte) (v >>> 24);
        b[o + 1] = (byte) (v >>> 16);
        b[o + 2] = (byte) (v >>> 8);
        b[o + 3] = (byte) v;
    }

    /**
     * Writes length, type and body, then a CRC over type and body only.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] len = new byte[4];
        put32(len, 0, body.length);
        out.write(len, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(t, 0, 4);
        out.write(body, 0, body.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        byte[] c = new byte[4];
        // getValue returns the CRC in a long, and the cast keeps its low 32 bits.
        put32(c, 0, (int) crc.getValue());
        out.write(c, 0, 4);
    }
}
