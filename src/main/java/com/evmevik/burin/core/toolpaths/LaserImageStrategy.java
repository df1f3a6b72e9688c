package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.PlacedImage;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.MachineKind;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class LaserImageStrategy implements ToolpathStrategy {

    public static final ToolpathKind kindID = new ToolpathKind("laser-image");

    /** The mode list is derived from {@link LaserImageProcessing.Mode} so the
     *  picker and the engine can't drift apart. */
    private static List<ParameterDescriptor.Choice> modeChoices() {
        List<ParameterDescriptor.Choice> out = new ArrayList<>();
        for (LaserImageProcessing.Mode m : LaserImageProcessing.Mode.values()) {
            out.add(new ParameterDescriptor.Choice(m.rawValue, m.label()));
        }
        return out;
    }

    public static final ParameterDescriptor mode = ParameterDescriptor.choice(
            "imageMode", "Image style", modeChoices(), LaserImageProcessing.Mode.jarvis.rawValue,
            "Dithering burns dots and works on almost anything. Grayscale varies the power.", "Image")
            .withDetail("Dithering burns dots at full power and works on almost anything. Grayscale varies the power, which suits wood and leather that darken evenly.");

    /** Size of each dot and distance between lines. This is the physical
     *  spacing; DPI below is derived from it. */
    public static final ParameterDescriptor interval = ParameterDescriptor.length(
            "lineInterval", "Line interval", 0.1, new ClosedRange(0.04, 1.0),
            "Size of each dot and distance between lines. About the beam width suits most lasers.", "Image")
            .withDetail("0.1 mm \u2248 254 DPI. About the beam width is right for most lasers.");

    /** The same line interval expressed as dots per inch; {@link #sanitize}
     *  keeps it consistent with {@link #interval}. */
    public static final ParameterDescriptor dpi = ParameterDescriptor.number(
            "dpi", "DPI", 254.0, "DPI", new ClosedRange(25.4, 635.0),
            "The line interval as dots per inch. Editing either one updates the other.", "Image");

    /** Grayscale only: the power used for the palest gray. */
    public static final ParameterDescriptor minPower = ParameterDescriptor.percent(
            "minPower", "Lightest power", 0.0, new ClosedRange(0.0, 0.5),
            "Grayscale only: power for the palest grays. Raise it if light tones don't mark.", "Adjust")
            .withDetail("As a share of this toolpath's power. Raise it if light tones don't mark at all.");

    /** Threshold only: the darkness that decides a dot versus a gap. */
    public static final ParameterDescriptor threshold = ParameterDescriptor.percent(
            "threshold", "Threshold", 0.5, new ClosedRange(0.0, 1.0),
            "Threshold only: darkness at which a dot is burned.", "Image");

    public static final ParameterDescriptor halftoneLPI = ParameterDescriptor.number(
            "halftoneLPI", "Halftone LPI", 45.0, "lpi", new ClosedRange(10.0, 120.0),
            "Rows of halftone dots per inch. Fewer gives bigger dots, which survive rough wood.", "Image");

    public static final ParameterDescriptor halftoneAngle = ParameterDescriptor.angle(
            "halftoneAngle", "Halftone angle", 45.0, new ClosedRange(0.0, 180.0),
            "Angle of the rows of dots. 45\u00b0 hides the pattern best.", "Image");

    /** Where the tone curve clips to black and white, as percent keys so
     *  they slide like the other tone controls and map straight onto
     *  {@link LaserImageProcessing.Adjustments#levelsBlack}/{@code levelsWhite}. */
    public static final ParameterDescriptor levelsBlack = ParameterDescriptor.percent(
            "levelsBlack", "Levels: black point", 0.0, new ClosedRange(0.0, 1.0),
            "Grays at or below this become black, and the range above is stretched to fill.", "Adjust");

    public static final ParameterDescriptor levelsWhite = ParameterDescriptor.percent(
            "levelsWhite", "Levels: white point", 1.0, new ClosedRange(0.0, 1.0),
            "Grays at or above this become white (left unburned).", "Adjust");

    // Tone controls: all are read into LaserImageProcessing.Adjustments,
    // which both the engine and the preview render use.
    public static final ParameterDescriptor brightness = ParameterDescriptor.percent(
            "brightness", "Brightness", 0.0, new ClosedRange(-1.0, 1.0), null, "Adjust");
    public static final ParameterDescriptor contrast = ParameterDescriptor.percent(
            "contrast", "Contrast", 0.0, new ClosedRange(-1.0, 1.0), null, "Adjust");
    public static final ParameterDescriptor gamma = ParameterDescriptor.number(
            "gamma", "Gamma", 1.0, null, new ClosedRange(0.2, 5.0),
            "Above 1 darkens the mid-tones, below 1 lightens them.", "Adjust");
    public static final ParameterDescriptor sharpen = ParameterDescriptor.percent(
            "sharpen", "Sharpen", 0.0, new ClosedRange(0.0, 1.0),
            "Crisps edges one dot wide (an unsharp mask), which a soft photo needs after dithering.", "Adjust");
    public static final ParameterDescriptor invert = ParameterDescriptor.bool(
            "invert", "Invert", false,
            "Burns the light areas instead, e.g. on dark slate or anodized metal.", "Adjust");

    // Further photographic controls, also funnelled through the same
    // Adjustments value.
    public static final ParameterDescriptor exposure = ParameterDescriptor.number(
            "exposure", "Exposure", 0.0, "EV", new ClosedRange(-2.0, 2.0),
            "Brightens (+) or darkens (\u2212) the whole picture in stops: +1 is twice as bright.", "Adjust");
    public static final ParameterDescriptor shadows = ParameterDescriptor.percent(
            "shadows", "Shadows", 0.0, new ClosedRange(-1.0, 1.0),
            "Lifts (+) or deepens (\u2212) the dark areas only, leaving the light ones alone.", "Adjust");
    public static final ParameterDescriptor highlights = ParameterDescriptor.percent(
            "highlights", "Highlights", 0.0, new ClosedRange(-1.0, 1.0),
            "Brightens (+) or dims (\u2212) the light areas only, leaving the dark ones alone.", "Adjust");
    public static final ParameterDescriptor blur = ParameterDescriptor.number(
            "blur", "Blur / denoise", 0.0, "px", new ClosedRange(0.0, 5.0),
            "Softens grain and speckle before dithering, in whole dots: 1 is gentle, 5 is strong.", "Adjust");
    public static final ParameterDescriptor dotGain = ParameterDescriptor.percent(
            "dotGain", "Burn compensation", 0.0, new ClosedRange(0.0, 0.5),
            "Lightens the mid-tones to make up for wood burning darker; 20% suits most plywood.", "Adjust")
            .withDetail("Wood darkens more than the picture suggests, so mid-tones burn too dark. Start at 20% for plywood and adjust after a test burn.");
    public static final ParameterDescriptor flipHorizontal = ParameterDescriptor.bool(
            "flipHorizontal", "Flip left\u2013right", false,
            "Mirrors the picture, e.g. to engrave the back of clear acrylic.", "Adjust");
    public static final ParameterDescriptor flipVertical = ParameterDescriptor.bool(
            "flipVertical", "Flip top\u2013bottom", false,
            "Turns the picture upside down without rotating it.", "Adjust");
    public static final ParameterDescriptor rotate = ParameterDescriptor.choice(
            "rotate", "Rotate",
            List.of(new ParameterDescriptor.Choice("0", "None"),
                    new ParameterDescriptor.Choice("90", "90\u00b0 clockwise"),
                    new ParameterDescriptor.Choice("180", "180\u00b0"),
                    new ParameterDescriptor.Choice("270", "90\u00b0 counterclockwise")),
            "0", "Turns the picture inside its frame, before the flips.", "Adjust")
            .withDetail("A quarter turn keeps the picture's proportions; the frame's spare space stays unburned.");

    public static final String adjustSection = "Adjust";

    public static List<ParameterDescriptor> adjustParameters() {
        return List.of(levelsBlack, levelsWhite, exposure, brightness, contrast,
                gamma, shadows, highlights, blur, sharpen, dotGain, minPower,
                invert, flipHorizontal, flipVertical, rotate);
    }

    /** Slider step per control: percent adjustments snap to whole
     *  percents, blur to whole dots; other controls slide freely. */
    public static double sliderStep(ParameterDescriptor d) {
        // Percent controls snap to 0.01, whole percents; blur is keyed by its parameter key.
        if (d.kind().type() == ParameterDescriptor.Kind.Type.percent) return 0.01;
        if (d.key().equals(blur.key())) return 1.0;
        return 0.0;
    }

    /** Scanning: engrave in both directions. On by default. */
    public static final ParameterDescriptor bidirectional = ParameterDescriptor.bool(
            "bidirectional", "Scan both ways", true,
            "Engraves on the way back too. About twice as fast.", "Scanning");

    public static final ParameterDescriptor scanAngle = ParameterDescriptor.choice(
            "scanAngle", "Scan direction",
            List.of(new ParameterDescriptor.Choice("0", "Horizontal (0\u00b0)"),
                    new ParameterDescriptor.Choice("90", "Vertical (90\u00b0)")),
            "0", "Vertical scans up and down the picture: better for a tall, narrow one.", "Scanning")
            .withDetail("Better for a tall, narrow picture, or a machine whose Y moves more smoothly.");

    /** Per-toolpath air assist switch, off by default. */
    static final ParameterDescriptor airOff = ParameterDescriptor.bool(
            "airAssist", "Air assist", false,
            "Turns the air pump on for this toolpath (needs air assist set up for the laser).", "Laser");

    /** Image jobs bigger than this are refused rather than truncated. */
    public static final int maxCells = 16_000_000;

    /** Finest line spacing a laser spot can resolve; pass-through pictures
     *  with finer lines get a warning. */
    public static final double practicalInterval = 0.05;

    public LaserImageStrategy() {}

    @Override public ToolpathKind kind() { return kindID; }
    @Override public String label() { return "Laser Image"; }
    @Override public String symbol() { return "photo"; }
    @Override public String summary() { return "Engrave a placed picture: select its frame first."; }
    @Override public ToolType preferredToolType() { return ToolType.laser; }
    @Override public MachineKind machine() { return MachineKind.laser; }
    @Override public SpecFeatures features() { return SpecFeatures.of(); }

    @Override
    public List<ParameterDescriptor> parameters() {
        List<ParameterDescriptor> out = new ArrayList<>(List.of(
                // The picture part: what the image becomes and how finely.
                mode, interval, dpi, threshold, halftoneLPI, halftoneAngle,
                bidirectional, scanAngle,
                // Scan alignment.
                LaserParameters.overscan, LaserParameters.scanOffset));
        // The Adjust section: the tone path the preview draws too.
        out.addAll(adjustParameters());
        // Laser settings last; there is no depth for a laser image.
        out.addAll(List.of(LaserParameters.passes, LaserParameters.powerMode, airOff));
        return out;
    }

    private static LaserImageProcessing.Mode modeOf(ParameterValues p) {
        var parsed = LaserImageProcessing.Mode.fromRawValue(p.string(mode));
        // An unknown or missing mode string falls back to jarvis, the parameter's default.
        return parsed != null ? parsed : LaserImageProcessing.Mode.jarvis;
    }

    @Override
    public Set<String> hiddenParameters(ToolpathSpec spec) {
        LaserImageProcessing.Mode m = modeOf(spec.parameters);
        Set<String> hidden = new HashSet<>();
        if (m != LaserImageProcessing.Mode.grayscale) hidden.add(minPower.key());
        if (m != LaserImageProcessing.Mode.threshold) hidden.add(threshold.key());
        if (m != LaserImageProcessing.Mode.halftone) {
            hidden.add(halftoneLPI.key());
            hidden.add(halftoneAngle.key());
        }
        // Pass-through takes its line spacing from the picture's own pixels.
        if (m == LaserImageProcessing.Mode.passThrough) {
            hidden.add(interval.key());
            hidden.add(dpi.key());
        }
        return hidden;
    }

    @Override
    public void sanitize(ToolpathSpec spec) {
        // Keep the DPI field consistent with the line interval.
        double step = spec.parameters.doubleValue(interval);
        // 25.4 mm per inch: 0.1 mm gives 254 DPI. A non-positive interval leaves DPI as it was.
        if (step > 0) spec.parameters.set(dpi.key(), 25.4 / step);
    }

    /** Every adjustment control read from the spec — the ONE mapping both the
     *  engine and the preview render use, so they can't drift. */
    public static LaserImageProcessing.Adjustments adjustments(ParameterValues p) {
        LaserImageProcessing.Adjustments a = new LaserImageProcessing.Adjustments(
                p.doubleValue(brightness), p.doubleValue(contrast),
                p.doubleValue(gamma), p.bool(invert));
        a.levelsBlack = p.doubleValue(levelsBlack);
        a.levelsWhite = p.doubleValue(levelsWhite);
        a.sharpen = p.doubleValue(sharpen);
        a.exposure = p.doubleValue(exposure);
        a.shadows = p.doubleValue(shadows);
        a.highlights = p.doubleValue(highlights);
        a.blur = p.doubleValue(blur);
        a.dotGain = p.doubleValue(dotGain);
        return a;
    }

    /** Rotate in quarter turns (clockwise) from the choice key. */
    public static int quarterTurns(ParameterValues p) {
        // Any key other than 90, 180 or 270, including a missing one, means no rotation.
        return switch (p.string(rotate)) {
            case "90" -> 1;
            case "180" -> 2;
            case "270" -> 3;
            default -> 0;
        };
    }

    /** The prepared SOURCE: decoded, rotated, flipped, and padded back to the
     *  frame's aspect when it quarter-turns (so the picture keeps its true
     *  proportions and the frame's spare space stays unburned). Both the
     *  engine and the preview dither THIS, so flips and rotation can never
     *  diverge between them. */
    public static GrayImage sourceImage(PlacedImage img, Rect2 rect, ParameterValues p) {
        // Rotation comes before the flips, matching the order the Rotate control describes.
        GrayImage gray = new GrayImage(img.png, 8192);
        int turns = quarterTurns(p);
        if (turns != 0) gray = gray.rotated(turns);
        if (p.bool(flipHorizontal)) gray = gray.flippedHorizontally();
        if (p.bool(flipVertical)) gray = gray.flippedVertically();
        // Only odd turns swap width and height; the check on height avoids dividing by zero for a
        // flat frame.
        if (turns % 2 == 1 && rect.height() > 0) {
            // A quarter turn swaps width and height; pad back to the frame's aspect.
            gray = gray.padded(rect.width() / rect.height());
        }
        return gray;
    }

    /** Decode one placed picture and convert it into dot darknesses, refusing
     *  pictures with more than {@link #maxCells} dots. */
    public static LaserImageRaster raster(PlacedImage img, Rect2 rect, ParameterValues p) {
        return raster(img, rect, p, maxCells);
    }

    /** Same, refusing pictures with more than {@code limit} dots. */
    public static LaserImageRaster raster(PlacedImage img, Rect2 rect, ParameterValues p, int limit) {
        GrayImage gray = sourceImage(img, rect, p);
        int[] size = outputSize(gray, img.name, rect, p, limit);
        return process(gray, size[0], size[1], rect, p, 1.0);
    }

    /** Where the picture lands: columns and rows at full resolution. Shared
     *  by the engine and the preview so the preview screen can state the
     *  full size before drawing a pixel. */
    static int[] outputSize(GrayImage gray, String name, Rect2 rect, ParameterValues p,
                            int limit) {
        // The interval is floored at 0.04 mm, the bottom of its range, so a zero or negative
        // stored value cannot divide by zero below.
        double step = Math.max(0.04, p.doubleValue(interval));
        LaserImageProcessing.Mode m = modeOf(p);
        int cols, rows;
        if (m == LaserImageProcessing.Mode.passThrough) {
            // One pixel per dot: the imaging interval is whatever the picture
            // has, and the rectangle is only its frame.
            cols = gray.width;
            rows = gray.height;
        } else {
            // One dot per line interval across the frame.
            cols = Math.max(1, (int) CFormat.rounded(rect.width() / step));
            rows = Math.max(1, (int) CFormat.rounded(rect.height() / step));
        }
        // Refuse rather than generate a job too large to send.
        if ((long) cols * rows > limit) {
            if (m == LaserImageProcessing.Mode.passThrough) {
                throw ToolpathError.invalid("“" + name + "” is " + cols + " × " + rows
                    + " pixels, too many dots to send. Use a smaller picture, or a dithered image style.");
            }
            throw ToolpathError.invalid("“" + name + "” at " + CFormat.fixed(step, 2)
                + " mm lines would be " + cols + " × " + rows
                + " dots, too many to send. Use a larger line interval or a smaller picture.");
        }
        return new int[] { cols, rows };
    }

    /** Resample and convert at the given scale (1.0 = full resolution).
     *  The preview passes a smaller scale to get the same processing in
     *  miniature; pass-through at its own size is used as is. */
    static LaserImageRaster process(GrayImage gray, int cols, int rows, Rect2 rect,
                                    ParameterValues p, double scale) {
        double step = Math.max(0.04, p.doubleValue(interval));
        LaserImageProcessing.Mode m = modeOf(p);
        GrayImage source;
        // Pass-through keeps the decoded pixels untouched only when the grid matches them exactly;
        // a scaled preview resamples.
        if (m == LaserImageProcessing.Mode.passThrough && cols == gray.width && rows == gray.height) {
            source = gray;
        } else {
            source = gray.resampled(cols, rows);
        }
        // The halftone screen's interval shrinks with the preview's scale so
        // the screen keeps its size relative to the picture.
        LaserImageProcessing.Halftone screen = new LaserImageProcessing.Halftone(
            p.doubleValue(halftoneLPI), p.doubleValue(halftoneAngle), step / scale);
        float[] dark = LaserImageProcessing.darkness(
            source, m, adjustments(p), p.doubleValue(threshold), screen);
        // Cell size is the frame divided by the grid, so in pass-through it follows the picture's
        // pixel count rather than the interval parameter.
        return new LaserImageRaster(cols, rows, dark,
                rect.width() / cols, rect.height() / rows, m);
    }

    public static LaserImagePreview preview(PlacedImage img, Rect2 rect, ParameterValues p) {
        return preview(img, rect, p, 1000);
    }

    /** At most {@code maxSide} dithered pixels on the longer side. */
    public static LaserImagePreview preview(PlacedImage img, Rect2 rect, ParameterValues p,
                                            int maxSide) {
        GrayImage gray = sourceImage(img, rect, p);
        // Checked against maxCells, not the generation budget, so a preview can be drawn for a job
        // that generate would still refuse under a smaller budget.
        int[] size = outputSize(gray, img.name, rect, p, maxCells);
        int lng = Math.max(size[0], size[1]);
        // Scale shrinks the longer side to maxSide, e.g. 4000 × 2000 with maxSide 1000 gives scale
        // 0.25 and a 1000 × 500 preview.
        double scale = lng > maxSide ? (double) maxSide / lng : 1.0;
        int cols = Math.max(1, (int) CFormat.rounded(size[0] * scale));
        int rows = Math.max(1, (int) CFormat.rounded(size[1] * scale));
        // The render the engine would produce at this scale — same tone
        // pipeline, same screen — so the preview screen's Before/After
        // switch shows what burns rather than two different renders.
        LaserImageRaster raster = process(gray, cols, rows, rect, p, scale);
        // The Before image reuses the decoded picture unchanged only at full scale and the same
        // size; otherwise it is resampled to the preview's grid so Before and After line up pixel
        // for pixel.
        GrayImage before = (!(scale < 1.0) && cols == gray.width && rows == gray.height) ? gray
                : gray.resampled(cols, rows);
        // The reported step is the full-resolution line spacing in mm, not the preview's; it is 0
        // when there are no rows.
        double step = size[1] > 0 ? rect.height() / (double) size[1] : 0;
        return new LaserImagePreview(raster, before, size[0], size[1], step, scale < 1.0);
    }

    // Graver-only concepts (depth per pass); irrelevant to a beam.
    @Override public double defaultCutDepth(JobSetup job) { return 0; }

    @Override
    public void generate(ToolpathInput input, MoveBuilder b, List<String> warnings) {
        // The inputs are the picture's FRAME rectangles, not vectors: the
        // strategy reads the placed image straight off the project record.
        Project project = input.project();
        ParameterValues p = input.spec().parameters;
        List<PlacedImage> images = new ArrayList<>();
        List<Rect2> rects = new ArrayList<>();
        for (UUID id : input.spec().pathIDs) {
            var img = project.image(id);
            // A selected ID counts only if it is both a placed image and a path in the project;
            // the path's bounds become the frame.
            VectorPath frame = project.paths.stream().filter(v -> v.id.equals(id)).findFirst().orElse(null);
            if (img != null && frame != null) { images.add(img); rects.add(frame.bounds()); }
        }
        if (images.isEmpty()) {
            throw ToolpathError.invalid(
                "Laser Image needs a picture. Place one with File → Place Image for Laser…, then select its frame.");
        }
        // Fewer images than selected IDs means some selections were not picture frames; they are
        // skipped with a warning rather than failing.
        if (images.size() < input.spec().pathIDs.size()) {
            warnings.add("Only picture frames are engraved; other selected vectors were ignored.");
        }

        float toolPower = (float) input.tool().laserPower;
        float lightest = (float) p.doubleValue(minPower);
        boolean both = p.bool(bidirectional);
        boolean vertical = p.string(scanAngle).equals("90");
        double overscan = p.doubleValue(LaserParameters.overscan);
        double offset = p.doubleValue(LaserParameters.scanOffset);
        int passes = Math.max(1, p.integer(LaserParameters.passes));
        Vec2 floor = LaserParameters.travelFloor(input.job());
        boolean shortened = false;

        for (int f = 0; f < images.size(); f++) {
            PlacedImage img = images.get(f);
            Rect2 rect = rects.get(f);
            // The cell cap never exceeds the current generation budget.
            LaserImageRaster raster = raster(img, rect, p,
                Math.min(maxCells, GenerationContext.current().budget.maxLaserImageCells()));
            LaserImageProcessing.Mode mode = raster.mode();
            int cols = raster.columns(), rows = raster.rows();
            float[] dark = raster.darkness();

            // Warn when pass-through lines are finer than a laser spot can resolve.
            if (mode == LaserImageProcessing.Mode.passThrough && raster.cellHeight() < practicalInterval) {
                warnings.add("“" + img.name + "” in pass-through gives lines "
                    + CFormat.fixed(raster.cellHeight(), 3) + " mm apart (" + CFormat.fixed(raster.dpi(), 0)
                    + " DPI), finer than a laser spot can resolve (" + CFormat.fixed(practicalInterval, 2)
                    + " mm). Make the picture bigger or use a dithered image style.");
            }

            double cw = raster.cellWidth(), ch = raster.cellHeight();
            int lines = vertical ? cols : rows;
            // Every pass rescans all lines with identical runs; the passes count is clamped to at
            // least 1, so zero or negative values still burn once.
            for (int pass = 0; pass < passes; pass++) {            // 2 passes = 2× exposure
            // Reset per pass, so each pass starts in the forward direction.
            int lineIndex = 0;
            for (int line = 0; line < lines; line++) {
                // Cancellation is polled once every 64 lines to keep the check cheap on large
                // pictures.
                if ((line & 63) == 0) GenerationContext.current().checkCancelled();
                List<LaserParameters.Run> runs;
                if (vertical) {
                    int col = line;
                    // Each scan line runs through the centre of its cell, e.g. with cw = 0.1 the
                    // first column sits at minX + 0.05.
                    double x = rect.minX() + (line + 0.5) * cw;
                    // Vertical scan: i runs bottom to top along one column, so the cell read is
                    // row (rows - 1 - i), because row 0 of the darkness array is the top of the
                    // picture while Y grows upward from rect.minY().
                    runs = runs(rows, i -> dark[(rows - 1 - i) * cols + col],
                        i -> new Vec2(x, rect.minY() + i * ch), mode, toolPower, lightest);
                } else {
                    // Line 0 is the bottom image row (r = rows - 1), so scanning climbs from minY;
                    // y then reduces to minY + (line + 0.5) * ch, the middle of that row.
                    int r = rows - 1 - line;
                    double y = rect.minY() + (rows - 1 - r + 0.5) * ch;
                    runs = runs(cols, i -> dark[r * cols + i],
                        i -> new Vec2(rect.minX() + i * cw, y), mode, toolPower, lightest);
                }
                if (runs.isEmpty()) continue;
                // Direction alternates on lines that actually burned, not on the raw line number,
                // because lineIndex only advances past empty lines are skipped; blank rows
                // therefore never leave two burned lines going the same way.
                if (both && lineIndex % 2 == 1) {
                    List<LaserParameters.Run> rev = new ArrayList<>(runs.size());
                    // Reversing means reversing both the run order and each run's endpoints, so
                    // the head sweeps the whole line back from its far end.
                    for (int k = runs.size() - 1; k >= 0; k--) {
                        var run = runs.get(k);
                        rev.add(new LaserParameters.Run(run.to(), run.from(), run.power()));
                    }
                    runs = rev;
                }
                lineIndex++;
                // Emit the row with its overscan run-ups.
                if (LaserParameters.emitRow(b, runs, overscan, offset,
                        Math.max(10, 4 * overscan), 0, floor)) {
                    shortened = true;
                }
            }
            }
        }
        // One warning covers every shortened run-up across all pictures and passes.
        if (shortened) {
            warnings.add("The run-up before some lines was shortened so the head never travels past the job's origin (the material's bottom-left corner). For the full run-up, move the design in from that edge by the Overscan amount.");
        }
    }

    @FunctionalInterface private interface CellDarkness { float at(int i); }
    @FunctionalInterface private interface CellPoint { Vec2 at(int i); }

    /** Group adjacent cells of one scan line that burn at equal power into
     *  runs. {@code at(i)} maps a scan cell to its travel position. */
    private static List<LaserParameters.Run> runs(
        int n, CellDarkness cell, CellPoint at, LaserImageProcessing.Mode mode,
        float toolPower, float lightest
    ) {
        List<LaserParameters.Run> out = new ArrayList<>();
        int c = 0;
        while (c < n) {
            Float pw = power(cell.at(c), mode, toolPower, lightest);
            if (pw == null) { c++; continue; }
            int e = c + 1;
            while (e < n && pw.equals(power(cell.at(e), mode, toolPower, lightest))) e++;
            // A run spans from the start of cell c to the start of cell e, i.e. the far edge of
            // its last cell. Only grayscale carries a per-run power; dotted modes pass null for
            // the tool's own power.
            out.add(new LaserParameters.Run(
                at.at(c), at.at(e), mode == LaserImageProcessing.Mode.grayscale ? pw : null));
            c = e;
        }
        return out;
    }

    /** The power for one cell, or null for no burn. In the dotted modes a
     *  cell at half darkness or more burns at full tool power; in grayscale
     *  the power is scaled between the lightest power and full. */
    private static Float power(float d, LaserImageProcessing.Mode mode, float toolPower, float lightest) {
        // Dotted modes burn a cell at full tool power once its darkness reaches 0.5; lighter cells
        // are gaps.
        if (mode != LaserImageProcessing.Mode.grayscale) return d >= 0.5f ? toolPower : null;
        // Written as !(d > ...) so a NaN darkness is also treated as no burn; anything at or below
        // one 8-bit level stays unburned.
        if (!(d > 1.0 / 255.0)) return null;
        // Maps darkness onto [lightest, 1]: with lightest 0.2 and d 0.5 this gives 0.6 of tool
        // power.
        float f = lightest + d * (1 - lightest);
        // Power is rounded to three decimals so near-equal neighbouring cells compare equal and
        // merge into one run, e.g. 1000 * 0.6 * 0.3333 becomes 199.98 / 1000 = 0.19998 ... rounded
        // gives 0.2.
        return (float) CFormat.rounded(toolPower * f * 1000) / 1000f;
    }
}
