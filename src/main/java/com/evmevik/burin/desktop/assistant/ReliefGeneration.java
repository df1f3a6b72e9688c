package com.evmevik.burin.desktop.assistant;

import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.assistant.AssistantCommand;
import com.evmevik.burin.core.extensions.ChatAttachment;
import com.evmevik.burin.core.extensions.ImageGenerationError;
import com.evmevik.burin.core.extensions.ImageGenerationRequest;
import com.evmevik.burin.core.extensions.ImageGenerator;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;
import com.evmevik.burin.core.extensions.ImagePromptStyle;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.AssistantModel;
import com.evmevik.burin.desktop.model.AssistantReliefResult;
import com.evmevik.burin.desktop.model.CarvingImport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

/**
 * Generates a depth image and turns it into a relief.
 *
 * <p>What comes back is not placed on the material: it is shown to the user,
 * who hands it to the Import 3D Model sheet to set the size and depth.
 */
public final class ReliefGeneration {

    private ReliefGeneration() {}


    /** Builds the relief runner to hand to {@link AssistantModel}. */
    public static AssistantModel.ReliefRunner runner(AppModel app) {
        return (command, attachments, onProgress) ->
                generate(command, attachments, app, onProgress);
    }


    /** The generator to draw with: the one picked in Settings → AI Images,
     * falling back to the first installed when the pick is gone. */
    public static ImageGenerator generator(AppModel app) {
        for (ImageGenerator candidate : app.plugins.imageGeneratorList()) {
            // Matched by ID; when nothing matches, falls back to the first installed generator, or
            // null when none is installed.
            if (candidate.id().equals(app.ai.providerID())) {
                return candidate;
            }
        }
        List<ImageGenerator> all = app.plugins.imageGeneratorList();
        return all.isEmpty() ? null : all.get(0);
    }


    /**
     * The reference images a call should carry: none when the generator does
     * not support them; otherwise the image attachment whose name matches
     * {@code reference} (case-insensitive), falling back to all image
     * attachments when nothing matches.
     */
    public static List<ChatAttachment> references(List<ChatAttachment> attachments,
            String reference, boolean supported) {
        if (!supported) {
            return List.of();
        }
        List<ChatAttachment> images = new ArrayList<>();
        for (ChatAttachment attachment : attachments) {
            if (attachment.kind() == ChatAttachment.Kind.image) {
                images.add(attachment);
            }
        }
        // Images are matched by name without regard to case. With no match, or no reference given,
        // every image attachment is sent.
        if (reference != null) {
            for (ChatAttachment attachment : images) {
                if (attachment.name().equalsIgnoreCase(reference)) {
                    return List.of(attachment);
                }
            }
        }
        return images;
    }


    /**
     * Generates the depth image and measures its height range. Call off the
     * FX thread.
     */
    public static AssistantReliefResult generate(AssistantCommand.Relief command,
            List<ChatAttachment> attachments, AppModel app, Consumer<String> onProgress) {
        ImageGenerator generator = ReliefGeneration.generator(app);
        if (generator == null) {
            throw ImageGenerationError.badResponse("no image provider is set up (Settings → AI Images)");
        }


        ImageGeneratorConfig config = app.ai.config(generator);
        ImagePromptStyle.Applied prompt = ImagePromptStyle.reliefDepthMap.apply(command.prompt());
        List<ChatAttachment> references = references(attachments, command.reference(),
                generator.supportsReferenceImages());
        onProgress.accept("generating with " + generator.name() + "…");
        // Depth maps are always requested at 1024 × 1024, whatever size the command asks for.
        byte[] imageData = generator.generate(new ImageGenerationRequest(
                prompt.prompt(), prompt.negative(), 1024, 1024, null, references), config);
        // Checked only after the generation call returns, so a cancellation takes effect once the
        // image is in.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        onProgress.accept("reading the depth map…");


        GrayImage image = new GrayImage(imageData, 1000);
        HeightMap.Range band = HeightMap.fromImage(image, false,
                HeightMap.footprintMask(image)).heightRange();
        double smoothing = app.defaults.doubleValue(smoothingKey, defaultSmoothing);


        // The requested size pre-fills the import sheet; nothing here places
        // or carves.
        return new AssistantReliefResult(command.prompt(), imageData, image,
                band == null ? null : band.hi() - band.lo(), command.width(), command.height(),
                smoothing);
    }


    /**
     * The height map of the image blurred by {@code smoothing}, masked by the
     * footprint of the unblurred image.
     */
    public static HeightMap smoothedMap(GrayImage image, double smoothing) {
        // The mask comes from the unblurred image, so blurring softens the heights without
        // spreading the footprint.
        return HeightMap.fromImage(image.blurred(smoothing), false,
                HeightMap.footprintMask(image));
    }


    /**
     * The import-model flow's starting state for a reviewed generated depth map.
     */
    public static CarvingImport.ModelImport modelImport(AssistantReliefResult result) {
        // The import takes a file, so the image is written to the temp directory.
        Path file = Path.of(System.getProperty("java.io.tmpdir"), result.fileName());
        try {
            // Overwrites any file with the same name. If the write fails, the import still holds
            // the PNG bytes in memory.
            Files.write(file, result.png);
        } catch (IOException ignored) {
            // A failed temp write does not block the import.
        }
        HeightMap map = smoothedMap(result.image, result.smoothing);
        CarvingImport.ModelImport out = new CarvingImport.ModelImport(
                file, result.png, null, map, null);
        // The height hint is read only when a width hint is present.
        if (result.widthHint != null) {
            out.sizeHint = new CarvingImport.SizeHint(result.widthHint, result.heightHint);
        }
        return out;
    }


    /** The settings key for the smoothing applied to a generated relief. */
    public static final String smoothingKey = "relief.smoothing";


    /**
     * The default smoothing applied to a generated depth map.
     */
    public static final double defaultSmoothing = 1.5;


    public record RangeNote(String text, boolean warning) {}


    /**
     * One line about the measured depth range, shown on the result card; a
     * warning when the range is nearly flat. Returns null when there is no
     * range.
     */
    public static RangeNote rangeNote(Double range) {
        if (range == null) {
            return null;
        }
        long percent = Math.round(range * 100);
        // Example: a range of 0.08 shows as "8%" and gets the warning; 0.10 and above only get the
        // note.
        if (range < 0.10) {
            return new RangeNote("The depth map has almost no light-to-dark variation ("
                    + percent + "% of black to white), so the relief would be nearly flat."
                    + " Ask again, or say what should stand up and what should sit low.", true);
        }
        return new RangeNote("Heights use " + percent + "% of black to white; they are stretched to"
                + " the full depth when the relief is placed.", false);
    }


    /** The line that goes back to the assistant as the tool result, labeling
     * the image with the start of its prompt. */
    public static String toolResult(AssistantReliefResult result) {
        String label = AssistantModel.prefix(result.prompt, 60);
        String band = result.range == null ? ""
                : " (heights use " + Math.round(result.range * 100) + "% of black to white)";
        return "generated a depth map for “" + label + "”" + band + "; it is shown under"
                + " your reply with a Smooth the surface slider and a “Use this relief…”"
                + " button that opens the Import 3D Model sheet, where the user confirms the"
                + " size and depth. It is not on the material yet.";
    }
}
