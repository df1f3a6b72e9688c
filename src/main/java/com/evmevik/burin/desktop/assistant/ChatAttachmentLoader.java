/*
 * Converts files, clipboard pastes and drag-and-drop payloads into chat attachments, or into typed
 * refusals, using one routing path. A path is size-checked, read, and passed to the byte router,
 * which picks image, PDF or text handling from the file name's extension. Images are sniffed by
 * their magic bytes, then passed through as-is, or decoded, turned upright, scaled and re-encoded.
 * PDFs carry capped extracted text. Outcome lists from pastes, drops or file lists are then merged
 * into the draft's attachment and issue lists, and the limit check sees the attachments already
 * accepted.
 */
package com.evmevik.burin.desktop.assistant;

import com.evmevik.burin.core.extensions.ChatAttachment;
import com.evmevik.burin.core.extensions.ChatAttachmentError;
import com.evmevik.burin.core.extensions.ChatAttachmentLimits;
import com.evmevik.burin.desktop.model.AttachmentIssue;
import com.evmevik.burin.desktop.platform.FxImages;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.Dragboard;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Turns files, dropped files, pasted clipboard content, or dropped bitmaps into
 * {@link ChatAttachment}s — the single check every entry point shares.
 *
 * <p>Images come back <b>normalized</b>: the longest edge is capped at 2048px,
 * the JPEG EXIF rotation is baked into the pixels, PNG and JPEG files that are
 * already small and upright pass through untouched, HEIC is converted by macOS'
 * {@code sips} when it can't be decoded otherwise, and everything else is
 * re-encoded as PNG (when it has alpha and fits) or JPEG.
 */
public final class ChatAttachmentLoader {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ChatAttachmentLoader() {
    }

    /** A {@code Result} whose failure is the typed {@link ChatAttachmentError}. */
    public record Outcome(ChatAttachment attachment, ChatAttachmentError error) {
        /**
         * Exactly one of the two components is non-null: success leaves the error null, and
         * failure leaves the attachment null.
         */
        public static Outcome success(ChatAttachment a) {
            return new Outcome(a, null);
        }

        public static Outcome failure(ChatAttachmentError e) {
            return new Outcome(null, e);
        }

        /**
         * Because this method declares no checked exception, ChatAttachmentError must be
         * unchecked, so a failed outcome throws its error straight to the caller.
         */
        public ChatAttachment get() {
            if (error != null) {
                throw error;
            }
            return attachment;
        }
    }

    // ----- Loading by route -----

    /** Reads one file and turns it into an attachment (or its refusal). */
    public static Outcome load(Path path) {
        // A path with no file-name component, such as a root, falls back to the whole path string
        // as the name.
        String name = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        // The kind comes from the name's extension alone; the bytes are only inspected later, so a
        // mislabelled image still routes to image handling and is then sniffed.
        ChatAttachment.Kind kind = ChatAttachmentLimits.kind(ChatAttachmentLimits.extension(name));
        if (kind == null) {
            return Outcome.failure(ChatAttachmentError.unsupported(name));
        }
        long size;
        try {
            // The size is checked before reading so that an oversized file is refused without
            // being loaded into memory.
            size = Files.size(path);
        } catch (IOException e) {
            return Outcome.failure(ChatAttachmentError.unreadable(name));
        }
        int limit = inputLimit(kind);
        if (size > limit) {
            // The long size is clamped to Integer.MAX_VALUE before the int cast, so a file over 2
            // GiB reports the maximum instead of wrapping to a negative number.
            return Outcome.failure(ChatAttachmentError.tooLarge(name,
                    (int) Math.min(Integer.MAX_VALUE, size), limit));
        }
        byte[] data;
        try {
            data = Files.readAllBytes(path);
        } catch (IOException | OutOfMemoryError e) {
            // An OutOfMemoryError while reading is also reported as unreadable instead of being
            // allowed to escape.
            return Outcome.failure(ChatAttachmentError.unreadable(name));
        }
        return load(data, name);
    }

    /** Routes bytes (a file, a paste) to the normalization their kind needs. */
    public static Outcome load(byte[] data, String name) {
        // The kind is resolved again here because pasted and dropped bytes enter through this
        // method without going through load(Path).
        ChatAttachment.Kind kind = ChatAttachmentLimits.kind(ChatAttachmentLimits.extension(name));
        if (kind == null) {
            return Outcome.failure(ChatAttachmentError.unsupported(name));
        }
        return switch (kind) {
            case image -> image(data, name);
            case pdf -> pdf(data, name);
            default -> {
                try {
                    // Any kind other than image or pdf is handed to ChatAttachment.textFile, which
                    // may itself throw the typed error; that error is returned as a failure
                    // instead of propagating.
                    yield Outcome.success(ChatAttachment.textFile(data, name));
                } catch (ChatAttachmentError e) {
                    yield Outcome.failure(e);
                }
            }
        };
    }

    /** Largest file read from disk per kind, before any normalization. */
    private static int inputLimit(ChatAttachment.Kind kind) {
        // These caps apply to the raw input, not the result: images may be 52428800 bytes (50 MiB)
        // on disk, while their normalized output must fit 5242880 bytes (5 MiB).
        return switch (kind) {
            case image -> 52428800;
            case pdf -> 10485760;
            default -> 1048576;
        };
    }

    // ----- Images -----

    /**
     * Normalizes raw image bytes into an {@link ChatAttachment.Kind#image}
     * attachment: decode, bake EXIF orientation, fit the 2048px edge, re-encode
     * PNG or JPEG, keep images that are already small and upright untouched.
     */
    public static Outcome image(byte[] data, String name) {
        // This repeats the disk cap because bytes can also arrive from a paste or drop, which skip
        // load(Path).
        if (data.length > 52428800) {
            return Outcome.failure(ChatAttachmentError.tooLarge(name, data.length,
                    52428800));
        }
        String type = sniff(data);
        if ("webp".equals(type)) {
            // Pass WebP through only when it is already within limits, with
            // the dimensions read from the container.
            int[] wh = webpSize(data);
            // WebP is never decoded or re-encoded here; it is accepted only if both the container
            // dimensions and the byte length already fit.
            if (wh != null
                    && Math.max(wh[0], wh[1]) <= 2048
                    && data.length <= 5242880) {
                return Outcome.success(new ChatAttachment(name, ChatAttachment.Kind.image,
                        "image/webp", data));
            }
            // Unparseable dimensions count as unreadable; anything else that fails is reported as
            // too large against the 5242880-byte output cap, even when the cause was the
            // 2048-pixel edge.
            return Outcome.failure(wh == null
                    ? ChatAttachmentError.unreadable(name)
                    : ChatAttachmentError.tooLarge(name, data.length, 5242880));
        }
        BufferedImage img = read(data);
        // The sips conversion is tried only for sniffed HEIC data that ImageIO could not decode.
        if (img == null && "heic".equals(type)) {
            img = convertWithSips(data);
        }
        if (img == null) {
            return Outcome.failure(ChatAttachmentError.unreadable(name));
        }
        // EXIF orientation is read only from JPEG; every other type is treated as upright (1).
        int orientation = "jpeg".equals(type) ? exifOrientation(data) : 1;
        // Only PNG and JPEG bytes may be forwarded unchanged; a null here forces re-encoding for
        // GIF, BMP, TIFF and HEIC.
        String keepMime = "png".equals(type) ? "image/png"
                : "jpeg".equals(type) ? "image/jpeg" : null;
        int longSide = Math.max(img.getWidth(), img.getHeight());
        // All four conditions must hold. For example, a 3000×2000 PNG is re-encoded even if it is
        // small on disk, and an upright JPEG of 1600×1200 whose file is 6 MB is also re-encoded.
        if (keepMime != null
                && longSide <= 2048
                && orientation == 1
                && data.length <= 5242880) {
            // Already fit, already upright: send the user's exact bytes.
            return Outcome.success(new ChatAttachment(name, ChatAttachment.Kind.image,
                    keepMime, data));
        }
        // Orientation is applied before scaling, so the 2048 cap is measured on the upright image.
        BufferedImage out = scaled(oriented(img, orientation), 2048);
        boolean photo = "jpeg".equals(type) || "heic".equals(type);
        // Alpha is read from the decoded source, not the scaled copy, and photographic types
        // always go to JPEG whatever their colour model.
        boolean alpha = !photo && img.getColorModel().hasAlpha();
        if (alpha) {
            // If the PNG cannot be encoded or exceeds 5242880 bytes, control falls through to
            // JPEG, and the transparency is flattened onto white.
            byte[] png = encodePNG(out);
            if (png != null && png.length <= 5242880) {
                return Outcome.success(new ChatAttachment(name, ChatAttachment.Kind.image,
                        "image/png", png));
            }
        }
        // Alpha is composited over white first, because the JPEG path writes a plain RGB image.
        byte[] jpeg = encodeJPEG(flattened(out), 0.85);
        if (jpeg == null) {
            return Outcome.failure(ChatAttachmentError.unreadable(name));
        }
        // No lower-quality retry is made; a JPEG still above the cap at quality 0.85 is refused.
        if (jpeg.length > 5242880) {
            return Outcome.failure(ChatAttachmentError.tooLarge(name, jpeg.length,
                    5242880));
        }
        return Outcome.success(new ChatAttachment(name, ChatAttachment.Kind.image,
                "image/jpeg", jpeg));
    }

    /** Content type from the magic bytes, or {@code null} when not a known image. */
    static String sniff(byte[] d) {
        // PNG signature: 0x89 followed by "PNG"; only the first four of its eight bytes are
        // compared, although eight must be present.
        if (d.length >= 8 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "png";
        }
        // JPEG data begins with the SOI marker FF D8 followed by the FF that starts the next
        // marker.
        if (d.length >= 3 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8 && (d[2] & 0xFF) == 0xFF) {
            return "jpeg";
        }
        if (d.length >= 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "gif";
        }
        // A RIFF container whose form type at bytes 8–11 is "WEBP".
        if (d.length >= 12 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F'
                && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') {
            return "webp";
        }
        if (d.length >= 2 && d[0] == 'B' && d[1] == 'M') {
            return "bmp";
        }
        // TIFF stores the 16-bit value 42 after its byte-order mark, so it sits in byte 2 for
        // little-endian "II" and byte 3 for big-endian "MM".
        if (d.length >= 4 && ((d[0] == 'I' && d[1] == 'I' && d[2] == 42) || (d[0] == 'M' && d[1] == 'M' && d[3] == 42))) {
            return "tiff";
        }
        // ISO base-media files carry "ftyp" at offset 4 and a four-character brand at offset 8;
        // only the listed HEIF/HEIC brands count as heic.
        if (d.length >= 12 && d[4] == 'f' && d[5] == 't' && d[6] == 'y' && d[7] == 'p') {
            String brand = new String(d, 8, 4, StandardCharsets.US_ASCII);
            if (Set.of("heic", "heix", "hevc", "hevx", "heim", "heis", "mif1", "msf1").contains(brand)) {
                return "heic";
            }
        }
        return null;
    }

    /** {width, height} from a WebP container's first chunk, or {@code null}. */
    static int[] webpSize(byte[] d) {
        // 30 bytes is the furthest offset read by any branch (VP8 reads bytes 26–29), so shorter
        // data is rejected before indexing.
        if (d.length < 30) {
            return null;
        }
        String chunk = new String(d, 12, 4, StandardCharsets.US_ASCII);
        switch (chunk) {
            case "VP8 " -> {
                // Lossy VP8 stores width and height as little-endian 16-bit values at 26 and 28;
                // the top two bits hold scaling flags and are masked off.
                return new int[]{u16(d, 26) & 0x3FFF, u16(d, 28) & 0x3FFF};
            }
            case "VP8L" -> {
                // Lossless VP8L packs both dimensions into the 32 bits after its signature byte,
                // 14 bits each, little-endian.
                int b = (d[21] & 0xFF) | (d[22] & 0xFF) << 8 | (d[23] & 0xFF) << 16 | (d[24] & 0xFF) << 24;
                // Each field holds size minus one; for example, a width of 2048 is stored as 2047
                // in the low 14 bits.
                return new int[]{(b & 0x3FFF) + 1, ((b >> 14) & 0x3FFF) + 1};
            }
            case "VP8X" -> {
                // Extended VP8X stores the canvas width and height minus one as 24-bit
                // little-endian values at 24 and 27.
                return new int[]{u24(d, 24) + 1, u24(d, 27) + 1};
            }
            default -> {
                return null;
            }
        }
    }

    private static int u16(byte[] d, int i) {
        return (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8;
    }

    private static int u24(byte[] d, int i) {
        return (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8 | (d[i + 2] & 0xFF) << 16;
    }

    private static BufferedImage read(byte[] data) {
        try {
            // Decode failures and runtime errors from ImageIO both become null; ImageIO.read also
            // returns null when no reader recognises the format.
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** HEIC -> PNG through macOS' {@code sips}. {@code null} anywhere else. */
    private static BufferedImage convertWithSips(byte[] data) {
        Path sips = Path.of("/usr/bin/sips");
        // This runs only on macOS with the system sips binary present; on any other platform HEIC
        // stays undecodable and load reports it unreadable.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")
                || !Files.isExecutable(sips)) {
            return null;
        }
        Path in = null;
        Path out = null;
        try {
            in = Files.createTempFile("burin-attach", ".heic");
            out = Files.createTempFile("burin-attach", ".png");
            Files.write(in, data);
            // Output is merged and discarded so that the child cannot stall on a full output pipe
            // while this thread waits for it.
            Process p = new ProcessBuilder(sips.toString(), "-s", "format", "png", in.toString(),
                    "--out", out.toString())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // The process gets 30 seconds; after that it is killed and the conversion is treated
            // as failed.
            if (!p.waitFor(30, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
            // The PNG is read only on a zero exit status; a non-zero status yields null.
            return p.exitValue() == 0 ? ImageIO.read(out.toFile()) : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Cleanup failures are ignored so they never replace the method's result.
            try {
                if (in != null) {
                    Files.deleteIfExists(in);
                }
                if (out != null) {
                    Files.deleteIfExists(out);
                }
            } catch (IOException ignored) {
            }
        }
    }

    /** EXIF orientation (1..8) from a JPEG's APP1 block; 1 when absent. */
    static int exifOrientation(byte[] d) {
        // Scanning starts after the two-byte SOI marker and walks segment by segment, each being
        // FF, a marker byte, and a big-endian length that covers itself but not the two marker
        // bytes.
        int i = 2;
        // The loop stops on any byte that is not a marker prefix, or when no full segment header
        // fits.
        while (i + 4 <= d.length && (d[i] & 0xFF) == 0xFF) {
            int marker = d[i + 1] & 0xFF;
            int len = ((d[i + 2] & 0xFF) << 8) | (d[i + 3] & 0xFF);
            // A length below 2 cannot cover its own field, so the scan stops there as well, which
            // also prevents an endless loop.
            if (marker == 0xDA || len < 2) {
                break; // entropy-coded data starts: no more segments
            }
            // Only an APP1 segment whose payload begins with "Exif" is parsed; the "Exif" tag and
            // two padding bytes take 6 bytes after the length, so the TIFF header starts at offset
            // i + 10.
            if (marker == 0xE1 && i + 10 <= d.length
                    && d[i + 4] == 'E' && d[i + 5] == 'x' && d[i + 6] == 'i' && d[i + 7] == 'f') {
                int t = i + 10; // the TIFF header after "Exif\0\0"
                if (t + 8 > d.length) {
                    return 1;
                }
                // The TIFF byte-order mark "II" selects little-endian; anything else is read
                // big-endian.
                boolean le = d[t] == 'I';
                // The first IFD offset is relative to the TIFF header; a negative or overflowing
                // sum fails the range check below.
                int ifd = t + read32(d, t + 4, le);
                if (ifd < t || ifd > d.length - 2) {
                    return 1;
                }
                // Each IFD entry is 12 bytes: tag, type, count, then a 4-byte value field, and a
                // short value sits in its first two bytes.
                int n = read16(d, ifd, le);
                for (int k = 0; k < n; k++) {
                    int e = ifd + 2 + k * 12;
                    if (e + 12 > d.length) {
                        return 1;
                    }
                    if (read16(d, e, le) == 0x0112) { // Orientation
                        // Values outside 1..8 are treated as upright.
                        int v = read16(d, e + 8, le);
                        return v >= 1 && v <= 8 ? v : 1;
                    }
                }
                return 1;
            }
            // Advance past the marker bytes plus the declared length to the next segment.
            i += 2 + len;
        }
        return 1;
    }

    private static int read16(byte[] d, int i, boolean le) {
        return le ? (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8 : (d[i] & 0xFF) << 8 | (d[i + 1] & 0xFF);
    }

    private static int read32(byte[] d, int i, boolean le) {
        return le
                ? read16(d, i, true) | read16(d, i + 2, true) << 16
                : read16(d, i, false) << 16 | read16(d, i + 2, false);
    }

    /** Draws {@code img} through the EXIF orientation transform (incl. mirrors 2/4/5/7). */
    static BufferedImage oriented(BufferedImage img, int orientation) {
        // 1 and out-of-range values return the same image object instead of a copy.
        if (orientation <= 1 || orientation > 8) {
            return img;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        // Orientations 5–8 turn the image a quarter turn, so the output's width and height are
        // exchanged.
        boolean swap = orientation >= 5;
        AffineTransform t = switch (orientation) {
            case 2 -> new AffineTransform(-1, 0, 0, 1, w, 0);          // mirror horizontal
            case 3 -> new AffineTransform(-1, 0, 0, -1, w, h);         // rotate 180
            case 4 -> new AffineTransform(1, 0, 0, -1, 0, h);          // mirror vertical
            case 5 -> new AffineTransform(0, 1, 1, 0, 0, 0);           // transpose
            case 6 -> new AffineTransform(0, 1, -1, 0, h, 0);          // rotate 90 CW
            case 7 -> new AffineTransform(0, -1, -1, 0, h, w);         // transverse
            default -> new AffineTransform(0, -1, 1, 0, 0, w);         // rotate 90 CCW (8)
        };
        // The output keeps an alpha channel only when the source has one.
        BufferedImage out = new BufferedImage(swap ? h : w, swap ? w : h,
                img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        // Each transform maps the source into the positive quadrant of the output; for example,
        // case 6 maps source pixel (x, y) to (h − y, x).
        g.drawImage(img, t, null);
        g.dispose();
        return out;
    }

    /** Proportionally shrinks so the long edge is at most {@code maxSide} (halving steps). */
    static BufferedImage scaled(BufferedImage img, int maxSide) {
        // The pixel type is chosen once, so every halving step keeps alpha if the source had it.
        int w = img.getWidth();
        int h = img.getHeight();
        int type = img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        // The scale never exceeds 1, so smaller images are copied at their own size and never
        // enlarged.
        double s = Math.min(1.0, (double) maxSide / Math.max(w, h));
        int tw = Math.max(1, (int) Math.round(w * s));
        int th = Math.max(1, (int) Math.round(h * s));
        BufferedImage cur = img;
        // Stepping down by at most half per pass limits the detail lost by one large bicubic jump.
        // For example, 5000×3000 to 2048: the target is 2048×1229, pass one gives 2500×1500, and
        // pass two clamps to 2048×1229.
        do {
            int nw = Math.max(tw, cur.getWidth() / 2);
            int nh = Math.max(th, cur.getHeight() / 2);
            // When the current size already equals the target, as for an image under the cap, one
            // pass copies it into a fresh image of the chosen type.
            if (cur.getWidth() == tw && cur.getHeight() == th) {
                nw = tw;
                nh = th;
            }
            BufferedImage next = new BufferedImage(nw, nh, type);
            Graphics2D g = next.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(cur, 0, 0, nw, nh, null);
            g.dispose();
            cur = next;
        } while (cur.getWidth() != tw || cur.getHeight() != th);
        return cur;
    }

    /** Composites alpha over white for the transparency-less JPEG encoder. */
    private static BufferedImage flattened(BufferedImage img) {
        // The output is always opaque RGB, even when the input has no alpha.
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        // Transparent areas end up white, because the image is drawn over a white fill.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return out;
    }

    /**
     * Returns null when ImageIO has no PNG writer for the image or when encoding throws.
     */
    static byte[] encodePNG(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(img, "png", out) ? out.toByteArray() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Uses the first registered JPEG writer with an explicit quality from 0 to 1; null means no
     * writer exists or the write failed.
     */
    static byte[] encodeJPEG(BufferedImage img, double quality) {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) {
            return null;
        }
        ImageWriter w = writers.next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            w.setOutput(out);
            ImageWriteParam p = w.getDefaultWriteParam();
            // Explicit mode is required for the quality setting to take effect instead of the
            // writer default.
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality((float) quality);
            w.write(null, new IIOImage(img, null, null), p);
        } catch (IOException e) {
            return null;
        } finally {
            // The writer is released on every path, including failure.
            w.dispose();
        }
        return bytes.toByteArray();
    }

    /** A PNG thumbnail (longest edge {@code maxSide}, EXIF-upright). */
    public static byte[] thumbnail(byte[] data, int maxSide) {
        // Unlike image, this does not cap input size or try HEIC conversion; undecodable data
        // yields null.
        BufferedImage img = read(data);
        if (img == null) {
            return null;
        }
        // Sniffing and orientation follow the same rule as image, so the thumbnail matches the
        // normalized attachment's orientation.
        int orientation = "jpeg".equals(sniff(data)) ? exifOrientation(data) : 1;
        return encodePNG(scaled(oriented(img, orientation), maxSide));
    }

    // ----- PDF -----

    /** PDF attachment carrying its extracted text, capped on a UTF-8 boundary. */
    public static Outcome pdf(byte[] data, String name) {
        // Bytes from a paste or drop skip load(Path), so the 10485760-byte PDF limit is enforced
        // again here.
        if (data.length > 10485760) {
            return Outcome.failure(ChatAttachmentError.tooLarge(name, data.length,
                    10485760));
        }
        String text;
        try (PDDocument doc = Loader.loadPDF(data)) {
            // The text of every page is stripped, then surrounding whitespace is trimmed.
            text = new PDFTextStripper().getText(doc).trim();
        } catch (IOException | RuntimeException e) {
            // A document that can't be opened or parsed.
            return Outcome.failure(ChatAttachmentError.unreadable(name));
        }
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        // The cap is counted in UTF-8 bytes, not characters, so text in a multi-byte script keeps
        // fewer characters.
        int cap = 262144;
        if (utf8.length > cap) {
            int end = cap;
            // UTF-8 continuation bytes match 10xxxxxx; backing up over them stops on a lead byte,
            // which is then excluded. For example, if byte cap continues a three-byte character
            // starting at cap − 1, the cut falls at cap − 1.
            while (end > 0 && (utf8[end] & 0xC0) == 0x80) {
                end--; // never split a code point
            }
            // A truncation notice is appended after the cut text.
            text = new String(utf8, 0, end, StandardCharsets.UTF_8) + "\n…(the rest of the text is left out)";
        }
        // The original PDF bytes are always kept; text that is empty after trimming is passed as
        // null.
        return Outcome.success(new ChatAttachment(name, ChatAttachment.Kind.pdf,
                "application/pdf", data, text.isEmpty() ? null : text));
    }

    // ----- Collecting -----

    /**
     * Funnels outcomes into the draft: successes join {@code attachments},
     * failures become {@link AttachmentIssue}s. Kinds not in {@code allowed}
     * are refused with a message instead of joining.
     */
    public static void merge(List<Outcome> outcomes,
                             List<ChatAttachment> attachments,
                             List<AttachmentIssue> issues,
                             Set<ChatAttachment.Kind> allowed) {
        // Outcomes are handled in order, and each accepted attachment is added before the next is
        // checked, so earlier items count toward later items' limits.
        for (Outcome o : outcomes) {
            if (o.attachment() != null) {
                ChatAttachment a = o.attachment();
                // A kind that is not allowed is reported with a fixed message and never reaches
                // the limit check.
                if (!allowed.contains(a.kind())) {
                    issues.add(new AttachmentIssue(a.name(),
                            a.name() + ": only images can be used here."));
                    continue;
                }
                ChatAttachmentError e;
                // The check sees the list as it stands now; a non-null error is recorded as an
                // issue, and the attachment is left out.
                if ((e = ChatAttachmentLimits.check(a, attachments)) != null) {
                    issues.add(new AttachmentIssue(a.name(), e.getMessage()));
                } else {
                    attachments.add(a);
                }
            } else {
                ChatAttachmentError e = o.error();
                // An error without a file name is recorded under an empty name.
                issues.add(new AttachmentIssue(e.fileName != null ? e.fileName : "", e.getMessage()));
            }
        }
    }

    /** Convenience: all three kinds allowed. */
    public static void merge(List<Outcome> outcomes,
                             List<ChatAttachment> attachments,
                             List<AttachmentIssue> issues) {
        // Allowing every kind means only the limit check can refuse an attachment.
        merge(outcomes, attachments, issues,
                Set.of(ChatAttachment.Kind.image, ChatAttachment.Kind.pdf, ChatAttachment.Kind.text));
    }

    /** A clipboard paste: files, a captured image, or nothing to attach. */
    public static List<Outcome> pasted(Clipboard cb) {
        // Files take priority over any text or image also on the clipboard.
        if (cb.hasFiles() && !cb.getFiles().isEmpty()) {
            return files(cb.getFiles());
        }
        // Returns null rather than an empty list, both here and when nothing is attachable, so
        // callers must handle null.
        if (cb.hasString()) {
            // Text in the clipboard is text for the field, not an attachment.
            return null;
        }
        // A bitmap-only paste becomes a single outcome under a fixed PNG name, which routes it to
        // image handling.
        if (cb.hasImage() && cb.getImage() != null) {
            return List.of(bitmap(cb.getImage(), "Pasted image.png"));
        }
        return null;
    }

    /** Dropped files or a bitmap (browser image, drag from another app). */
    public static List<Outcome> dropped(Dragboard db) {
        // Like a paste but without the text check: a drop carrying both text and an image still
        // yields the image.
        if (db.hasFiles() && !db.getFiles().isEmpty()) {
            return files(db.getFiles());
        }
        if (db.hasImage() && db.getImage() != null) {
            return List.of(bitmap(db.getImage(), "Dropped image.png"));
        }
        return null;
    }

    /**
     * Returns one outcome per file in the given order; a file that fails adds a failure, so the
     * count always matches the input.
     */
    public static List<Outcome> files(List<File> files) {
        List<Outcome> out = new ArrayList<>();
        for (File f : files) {
            out.add(load(f.toPath()));
        }
        return out;
    }

    /**
     * The fixed ".png" name makes the byte router pick image handling; the actual format is then
     * sniffed from the encoded bytes.
     */
    private static Outcome bitmap(Image image, String name) {
        try {
            // Any runtime failure while converting the JavaFX image becomes an unreadable outcome
            // instead of escaping.
            return image(FxImages.png(image), name);
        } catch (RuntimeException e) {
            return Outcome.failure(ChatAttachmentError.unreadable(name));
        }
    }
}
