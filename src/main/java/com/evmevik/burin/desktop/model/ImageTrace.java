package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.TraceOptions;
import com.evmevik.burin.core.TraceResult;
import com.evmevik.burin.core.assistant.AssistantPrompt;
import com.evmevik.burin.core.extensions.ImageGenerationRequest;
import com.evmevik.burin.core.extensions.ImageGenerator;
import com.evmevik.burin.core.extensions.ImagePromptStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** One-shot image trace: generate a picture with AI or pick an image file, then vector-trace it to cut shapes. */
public final class ImageTrace {
    private ImageTrace() {}

    /** Where the source picture comes from. */
    public enum Source {
        generate("Generate with AI"),
        file("Image File");

        public final String rawValue;
        Source(String rawValue) { this.rawValue = rawValue; }
    }

    /** Frame proportions offered for generation. */
    public enum Shape {
        material("Match material"),
        square("Square"),
        landscape("Landscape"),
        portrait("Portrait");

        public final String rawValue;
        Shape(String rawValue) { this.rawValue = rawValue; }
    }

    /** The image-generating plugins offered in the picker. */
    public static List<ImageGenerator> generators(AppModel m) {
        return m.plugins.imageGeneratorList();
    }

    /** The generator with this id, or the first one offered; null when none are offered. */
    public static ImageGenerator generator(List<ImageGenerator> generators, String providerID) {
        for (ImageGenerator g : generators) {
            if (g.id().equals(providerID)) return g;
        }
        // When providerID matches nothing, the first generator is used, so a removed provider
        // falls back silently.
        return generators.isEmpty() ? null : generators.get(0);
    }

    /** The prompt style with this id, defaulting to the stencil style. */
    public static ImagePromptStyle style(String styleID) {
        for (ImagePromptStyle s : ImagePromptStyle.all) {
            if (s.id().equals(styleID)) return s;
        }
        return ImagePromptStyle.stencil;
    }

    /** Generation is allowed once there is a generator and either text or a non-empty style to build a prompt. */
    public static boolean canGenerate(ImageGenerator g, String prompt, ImagePromptStyle style) {
        // A blank prompt is still allowed when the style adds its own suffix text.
        return g != null && (!prompt.strip().isEmpty() || !style.suffix().isEmpty());
    }

    /** Build the request: style the prompt, append a size note, pick the pixel
     * size from the frame shape (long side 1024, short side rounded to a
     * multiple of 64). {@code widthMM} is the picture's cut width; 0 leaves
     * the note describing the material only. */
    public static ImageGenerationRequest request(String prompt, ImagePromptStyle style, JobSetup job,
            double widthMM, Shape shape) {
        ImagePromptStyle.Applied applied = style.apply(prompt);
        // The size the model should assume: the planned cut width within the
        // material when one is set.
        String p = applied.prompt();
        String widthNote = widthMM > 0
                ? "about " + job.units.format(widthMM) + " " + job.units.abbreviation() + " wide"
                : null;
        // sizeNote's wording is rewritten by text replacement; if it stops containing "the
        // material is", the width note is silently left out.
        p = p + ". " + AssistantPrompt.sizeNote(null,
                new AssistantPrompt.Size(job.width, job.height), job.units)
                .replace("the material is", widthNote != null
                        ? "the picture will be cut " + widthNote + " from material measuring"
                        : "the material is").strip();
        int[] wh = pixelSize(shape, job);
        return new ImageGenerationRequest(p, applied.negative(), wh[0], wh[1], null);
    }

    /** Model-compatible pixel dimensions for {@link #request}. Returns {width, height}. */
    public static int[] pixelSize(Shape shape, JobSetup job) {
        double ratio;
        switch (shape) {
            // Height is clamped to at least 1 to avoid dividing by zero for a flat or unset
            // material.
            case material: ratio = job.width / Math.max(1.0, job.height); break;
            case square: ratio = 1.0; break;
            case landscape: ratio = 4.0 / 3.0; break;
            default: ratio = 3.0 / 4.0; break;
        }
        // The ratio is clamped to 0.5..2, so the short side is never below 512 pixels.
        double r = Math.max(0.5, Math.min(2.0, ratio));
        // Example: 4:3 gives 1024/1.333 = 768, /64 = 12, so 768; a 2:1 material gives 512.
        int shortSide = (int) roundHalfAwayFromZero(1024.0 / Math.max(r, 1.0 / r) / 64) * 64;
        return r >= 1
                ? new int[] { 1024, shortSide }
                : new int[] { shortSide, 1024 };
    }

    /** Rounds half away from zero. */
    static double roundHalfAwayFromZero(double v) {
        // Unlike Math.round, -2.5 rounds to -3 here, not -2.
        return Math.signum(v) * Math.floor(Math.abs(v) + 0.5);
    }

    /** Starting cut width for a picture: most of the material's smaller dimension. */
    public static double defaultWidth(JobSetup job) {
        return Math.min(job.width, job.height) * 0.8;
    }

    /** Height implied by keeping the trace's aspect at a given cut width. */
    public static double height(TraceResult t, double widthMM) {
        return widthMM * t.imageHeight / Math.max(1, t.imageWidth);
    }

    /** One-line summary of a trace result. */
    public static String summary(TraceResult t, boolean tracing) {
        return t.loops.size() + " shapes, " + t.pointCount() + " nodes" + (tracing ? " — tracing…" : "");
    }

    /** Add the traced outlines to the design at the given cut width. */
    public static void addToDesign(AppModel m, TraceResult t, double widthMM) {
        // px is millimetres per source pixel; width and image width are floored at 1 to avoid a
        // zero scale or division by zero.
        double px = Math.max(1.0, widthMM) / Math.max(1, t.imageWidth);
        // The second argument is 0.6 of a source pixel in mm, floored at 0.05 mm. Example: 100 mm
        // over 1000 px gives 0.06.
        m.addTracedVectors(t.scaled(Math.max(1.0, widthMM)), Math.max(0.05, 0.6 * px));
    }

    /** Place a result in an existing design frame. */
    public static void addToFrame(AppModel m, TraceResult t, Rect2 frame) {
        // The seed carries empty image bytes and an empty name; only the frame matters for
        // placement.
        m.addTracedVectors(t, new TraceSeed(new byte[0], "", frame));
    }

    /** The slider sees edge length (√mm²), not an area. */
    public static double specks(TraceOptions o) {
        return Math.sqrt(o.minArea);
    }

    /** Set speck size from the slider's edge-length value. */
    public static void setSpecks(TraceOptions o, double v) {
        o.minArea = v * v;
    }

    /** Higher = finer: flipped from the engine's simplify tolerance. */
    public static double detail(TraceOptions o) {
        // Detail and tolerance sum to 2.5, so the pair round-trips through setDetail.
        return 2.5 - o.simplifyTolerance;
    }

    /** Set detail from the slider's value. */
    public static void setDetail(TraceOptions o, double v) {
        o.simplifyTolerance = 2.5 - v;
    }

    /** Cache identity: the source image's identity (pixel size + a content sample)
     * plus the options. Two different images can share a size, so a size-only
     * stamp could serve a stale trace; a strided sample of about 64 pixels keeps
     * the identity cheap. */
    public static final class TraceKey {
        final int[] size;
        final float[] sample;
        final TraceOptions options;

        public TraceKey(GrayImage image, TraceOptions options) {
            if (image == null) {
                size = new int[0];
                sample = new float[0];
            } else {
                size = new int[] { image.width, image.height };
                // The stride is length/64, so a sample holds about 64 to 127 values; images under
                // 64 pixels are sampled in full.
                int step = Math.max(1, image.pixels.length / 64);
                List<Float> s = new ArrayList<>();
                for (int i = 0; i < image.pixels.length; i += step) s.add(image.pixels[i]);
                sample = new float[s.size()];
                for (int i = 0; i < sample.length; i++) sample[i] = s.get(i);
            }
            // Options are copied so later edits to the live options cannot change a key already
            // used in a cache.
            this.options = options.copy();
        }

        @Override
        public boolean equals(Object o) {
            // Null images give empty arrays, so all null-image keys with equal options compare
            // equal.
            return o instanceof TraceKey k
                    && Arrays.equals(size, k.size)
                    && Arrays.equals(sample, k.sample)
                    && options.equals(k.options);
        }

        @Override
        public int hashCode() {
            return Objects.hash(Arrays.hashCode(size), Arrays.hashCode(sample), options);
        }
    }
}
