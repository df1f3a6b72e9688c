package com.evmevik.burin.desktop.assistant;

import com.evmevik.burin.core.BitmapTracer;
import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.TraceOptions;
import com.evmevik.burin.core.TraceResult;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorOptimizer;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.assistant.AssistantCommand;
import com.evmevik.burin.core.assistant.AssistantContext;
import com.evmevik.burin.core.assistant.AssistantPrompt;
import com.evmevik.burin.core.curves.CurveFitter;
import com.evmevik.burin.core.extensions.ImageGenerationError;
import com.evmevik.burin.core.extensions.ImageGenerationRequest;
import com.evmevik.burin.core.extensions.ImageGenerator;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.AssistantModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates a logo and returns it as vector paths, sized for the cut box and
 * cleaned up for the bit.
 *
 * <p>The generated image is traced to outline loops, scaled to the box,
 * cleaned up by the vector optimizer, grown for the bit, and centered on the
 * stated cut box, so it enters the app as ordinary paths.
 */
public final class AssistantArtwork {

    private AssistantArtwork() {}


    /**
     * Builds the artwork runner to hand to {@link AssistantModel}.
     */
    public static AssistantModel.ArtworkRunner runner(AppModel app) {
        return (command, context, onProgress) -> run(command, context, app, onProgress);
    }


    /**
     * Generates the artwork, reporting each stage through {@code onProgress}.
     * Call off the FX thread.
     *
     * <p>The generator is the one picked in the settings, falling back to the
     * first registered one. Cancellation is checked between stages.
     */
    public static List<VectorPath> run(AssistantCommand.Artwork command, AssistantContext context,
            AppModel app, Consumer<String> onProgress) {
        var registry = app.plugins.imageGenerators;
        // Looked up by the provider ID picked in the settings; null when that generator is not
        // registered.
        ImageGenerator generator = registry.generator(app.ai.providerID());
        if (generator == null && !app.plugins.imageGeneratorList().isEmpty()) {
            generator = app.plugins.imageGeneratorList().get(0);
        }
        if (generator == null) {
            throw ImageGenerationError.badResponse("no image provider is set up (Settings → AI Images)");
        }
        ImageGeneratorConfig config = app.ai.config(generator);


        // The prompt names both the artwork box and the job size, in the
        // project's units.
        JobSetup job = context.job();
        String prompt = AssistantPrompt.artwork(command.prompt(),
                context.creativeLicense(),
                new AssistantPrompt.Size(command.box().width(), command.box().height()),
                new AssistantPrompt.Size(job.width, job.height), job.units);
        int[] size = pixelSize(command.box());
        // Example: a 300 × 100 box requests a 1024 × 512 image.
        ImageGenerationRequest request = new ImageGenerationRequest(prompt, "", size[0], size[1], null);


        onProgress.accept("generating with " + generator.name() + "…");
        // Counts retries only: with a limit of 3 the generator is called at most four times.
        int attempt = 0;
        byte[] imageData;
        while (true) {
            try {
                imageData = generator.generate(request, config);
                break;
            } catch (ImageGenerationError e) {
                // A rate limit (HTTP 429) is retried up to three times, waiting
                // as long as the provider asks or 10 s when it does not say.
                if (e.kind != ImageGenerationError.Kind.http || e.status != 429 || attempt >= 3) {
                    throw e;
                }
                Double wait = retryDelay(e.detail != null ? e.detail : "");
                double seconds = wait != null ? wait : 10;
                onProgress.accept(generator.name() + " is busy; retrying in "
                        + (int) seconds + " s…");
                try {
                    // An interrupt during the wait is turned into a cancellation, with the
                    // interrupt flag kept.
                    Thread.sleep((long) (seconds * 1000));
                    attempt++;
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new CancellationException("artwork canceled");
                }
            }
        }
        checkCancellation();
        onProgress.accept("tracing…");


        // Trace the image to outlines, then fit them to the stated cut box.
        GrayImage image = new GrayImage(imageData);
        // Tracing and fitting do not stop once started, which is why cancellation is checked
        // before and after them.
        TraceResult traced = BitmapTracer.trace(image, new TraceOptions());
        checkCancellation();
        onProgress.accept("cleaning up for the bit…");
        return fit(traced, command.box(), context.minFeature());
    }


    /** Stops canceled artwork work before it reaches the expensive CPU stages. */
    private static void checkCancellation() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("artwork canceled");
        }
    }


    /**
     * The wait demanded by a provider rate limit, in seconds.
     *
     * <p>Takes the first {@code "N s"} (or {@code "~N sec"}, {@code "N seconds"})
     * in the message and adds a second, clamped to 1–60 s; null when there is
     * none.
     */
    private static final Pattern retry = Pattern.compile(
            "~?(\\d+(?:\\.\\d+)?)\\s*s(?:ec(?:ond)?s?)?\\b");


    public static Double retryDelay(String message) {
        Matcher found = retry.matcher(message);
        if (!found.find()) return null;
        double seconds;
        try {
            seconds = Double.parseDouble(found.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
        // Example: "~90 sec" gives 91, clamped to 60; "0 s" gives 1.
        return Math.min(60, Math.max(1, seconds + 1));
    }


    /**
     * How far strokes are grown: a third of the minimum feature, at least 0.2.
     */
    public static double strokeGrowth(double minFeature) {
        // Example: a minimum feature of 0.9 gives 0.3; 0.3 gives 0.2, the floor.
        return Math.max(0.2, minFeature / 3);
    }


    /**
     * Grows closed paths outward by {@code radius} using a distance field, then
     * curve-fits the resulting contours. Returns the input unchanged when there
     * is nothing to grow or the growth yields no contours.
     */
    public static List<VectorPath> thicken(List<VectorPath> paths, double radius) {
        // Written as !(radius > 0) so that NaN also returns the input unchanged.
        if (!(radius > 0) || paths.isEmpty()) return paths;
        List<List<Vec2>> loops = new ArrayList<>();
        for (VectorPath path : paths) {
            loops.add(path.points());
        }
        // A field with enough margin for the grown lines, at a fine cell size.
        DistanceField field = new DistanceField(loops, radius + 1.0, 0.05);
        List<List<Vec2>> grown = new ArrayList<>();
        for (List<Vec2> contour : field.contours(-radius)) {
            // Degenerate slivers are not toolpaths.
            if (contour.size() >= 3) grown.add(contour);
        }
        // If every grown contour collapses in fitting below, the result is an empty list, not the
        // input.
        if (grown.isEmpty()) return paths;


        // Curve-fit the rasterized contours so they are not staircased, and
        // drop the ones that collapse.
        List<VectorPath> out = new ArrayList<>();
        for (List<Vec2> contour : grown) {
            VectorPath fitted = CurveFitter.fitted(new VectorPath(contour, true), 0.03);
            // Fitted loops under three points, or with an absolute area of 1e-4 or less, are
            // dropped.
            if (fitted.points().size() < 3 || Math.abs(Geometry.signedArea(fitted.points())) <= 1e-4) continue;
            out.add(fitted);
        }
        return out;    }


    /** Pixel size for a generation box: the long side is 1024, the short side
     * follows the box's aspect ratio (clamped to 2:1) and is rounded to a
     * multiple of 64. */
    public static int[] pixelSize(Rect2 box) {
        // The 1e-9 floor avoids dividing by zero for a flat box; the ratio is clamped to 0.5 to 2.
        double ratio = Math.max(0.5, Math.min(2.0, box.width() / Math.max(1e-9, box.height())));
        // Example: a 100 × 150 box gives a ratio of 0.667. 1024 / 1.5 = 682.7, which rounds to 11
        // × 64 = 704, so the result is 704 × 1024.
        int shortSide = (int) Math.round(1024 / Math.max(ratio, 1 / ratio) / 64) * 64;
        return ratio >= 1 ? new int[] { 1024, shortSide } : new int[] { shortSide, 1024 };
    }


    /** Scale the traced geometry to the cut box and center its bounds on it. */
    public static List<VectorPath> fit(TraceResult traced, Rect2 box, double minFeature) {
        List<Vec2> all = new ArrayList<>();
        for (List<Vec2> loop : traced.loops) {
            all.addAll(loop);
        }
        if (all.isEmpty()) {
            return List.of();
        }
        Rect2 bounds = Geometry.bounds(all);
        // Only geometry flat in both directions is rejected. A line that is flat in one direction
        // still scales by its other side, thanks to the 1e-9 floors.
        if (!(bounds.width() > 1e-9) && !(bounds.height() > 1e-9)) {
            return List.of();
        }
        // Leave room inside the box for the strokes grown below.
        double grow = strokeGrowth(minFeature);
        // The growth margin never takes more than half of a side. Example: a 10-wide box with a
        // growth of 0.2 leaves 9.6; a 0.6-wide box leaves 0.3.
        double innerW = Math.max(box.width() - 2 * grow, box.width() * 0.5);
        double innerH = Math.max(box.height() - 2 * grow, box.height() * 0.5);
        // The smaller factor keeps the aspect ratio, and the result fits both inner sides.
        double scale = Math.min(innerW / Math.max(bounds.width(), 1e-9),
                innerH / Math.max(bounds.height(), 1e-9));
        List<VectorPath> paths = new ArrayList<>();
        for (List<Vec2> loop : traced.loops) {
            List<Vec2> scaled = new ArrayList<>(loop.size());
            for (Vec2 point : loop) {
                // Scaling is about the origin; any offset is removed by the centering step at the
                // end.
                scaled.add(point.times(scale));
            }
            paths.add(new VectorPath(scaled, true));
        }


        // Clean up with the default optimizer options.
        VectorOptimizer.Options opts = new VectorOptimizer.Options();
        List<VectorPath> cleaned = new ArrayList<>();
        for (VectorPath path : VectorOptimizer.optimize(paths, opts).paths) {
            // Keep only closed loops with at least three points.
            if (!path.closed() || path.points().size() < 3) {
                continue;
            }
            cleaned.add(path);
        }


        // Grow only after cleanup, so the optimizer works on the traced outline.
        cleaned = thicken(cleaned, grow);


        // Measure the final loops and center them on the box.
        Rect2 cleanedBounds = Rect2.empty;
        for (VectorPath path : cleaned) {
            cleanedBounds = cleanedBounds.union(path.bounds());
        }
        if (cleanedBounds.isEmpty()) {
            return List.of();
        }
        // Centers on the bounds after growth, so the growth appears evenly on every side.
        Transform2D transform = Transform2D.translation(
                box.center().x() - cleanedBounds.center().x(),
                box.center().y() - cleanedBounds.center().y());
        List<VectorPath> out = new ArrayList<>();
        for (VectorPath path : cleaned) {
            out.add(path.transformed(transform));
        }
        return out;    }
}
