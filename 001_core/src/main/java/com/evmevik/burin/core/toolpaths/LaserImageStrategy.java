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

/**
 * Laser engraving of a placed picture. It fills each selected picture frame with scan lines
 * rather than tracing the frame itself, and it carries no depth (every dot is set by power,
 * never by Z).
 */
public final class LaserImageStrategy implements ToolpathStrategy {

    public static final ToolpathKind kindID = new ToolpathKind("laser-image");

    @Override public ToolpathKind kind() { return kindID; }
    @Override public String label() { return "Laser Image"; }
    @Override public String symbol() { return "photo"; }
    @Override
    public String summary() { return "Engrave a placed picture: select its frame first."; }
    @Override public ToolType preferredToolType() { return ToolType.laser; }
    @Override public MachineKind machine() { return MachineKind.laser; }

    // Advertises none of the optional features.
    @Override public SpecFeatures features() { return SpecFeatures.of(); }

    private static List<ParameterDescriptor.Choice> modeChoices() {
        List<ParameterDescriptor.Choice> out = new ArrayList<>();
        for (LaserImageProcessing.Mode m : LaserImageProcessing.Mode.values()) {
            out.add(new ParameterDescriptor.Choice(m.rawValue, m.label()));
        }
        return out;
    }

    public static final ParameterDescriptor mode = ParameterDescriptor.choice("imageMode", "Mode",
        modeChoices(), LaserImageProcessing.Mode.jarvis.rawValue,
        "Dithering burns dots at full power and works on almost anything. Greyscale varies the power, which suits wood and leather that darken evenly.",
        "Image");
    // Hidden for pass-through, which always uses the file's own pixels.
    public static final ParameterDescriptor interval = ParameterDescriptor.length("lineInterval", "Line interval",
        0.1, new ClosedRange(0.04, 1), "Size of each dot and distance between lines (0.1 mm ≈ 254 DPI). About the beam width is right for most lasers.", "Image");
    public static final ParameterDescriptor dpi = ParameterDescriptor.number("dpi", "DPI", 254, "DPI",
        new ClosedRange(25.4, 635), "The line interval as dots per inch. Editing either one updates the other.", "Image");
    public static final ParameterDescriptor minPower = ParameterDescriptor.percent("minPower", "Lightest power",
        0, new ClosedRange(0, 1), "Greyscale only: power for the palest greys, as a share of the tool's power. Raise it if light tones don't mark at all.", "Image");
    public static final ParameterDescriptor threshold = ParameterDescriptor.percent("threshold", "Threshold",
        0.5, new ClosedRange(0, 1), "Threshold mode only: darkness at which a dot is burnt.", "Image");
    public static final ParameterDescriptor halftoneLPI = ParameterDescriptor.number("halftoneLPI", "Halftone LPI",
        45, "lpi", new ClosedRange(10, 120), "Rows of halftone dots per inch. Fewer gives bigger dots, which survive on rough wood.", "Image");
    public static final ParameterDescriptor halftoneAngle = ParameterDescriptor.angle("halftoneAngle", "Halftone angle",
        45, new ClosedRange(0, 180), "Angle of the rows of dots. 45° hides the pattern best.", "Image");

    // Tone adjustment. Black stays 0, white 1, brightness/contrast 0 and gamma 1, so an image
    // that was never touched is left as it is.
    public static final ParameterDescriptor levelsBlack = ParameterDescriptor.percent("levelsBlack",
        "Levels: black point", 0, new ClosedRange(0, 1), "Greys at or below this become black, and the range above is stretched to fill.", "Adjust");
    public static final ParameterDescriptor levelsWhite = ParameterDescriptor.percent("levelsWhite",
        "Levels: white point", 1, new ClosedRange(0, 1), "Greys at or above this become white (left unburnt).", "Adjust");
    public static final ParameterDescriptor brightness = ParameterDescriptor.percent("brightness",
        "Brightness", 0, new ClosedRange(-1, 1), null, "Adjust");
    public static final ParameterDescriptor contrast = ParameterDescriptor.percent("contrast",
        "Contrast", 0, new ClosedRange(-1, 1), null, "Adjust");
    public static final ParameterDescriptor gamma = ParameterDescriptor.number("gamma", "Gamma", 1,
        null, new ClosedRange(0.2, 5), "Above 1 darkens the mid-tones, below 1 lightens them.", "Adjust");
    public static final ParameterDescriptor sharpen = ParameterDescriptor.percent("sharpen", "Sharpen",
        0, new ClosedRange(0, 1), "Crisps edges one dot wide (an unsharp mask), which a soft photo needs after dithering.", "Adjust");
    public static final ParameterDescriptor invert = ParameterDescriptor.bool("invert", "Invert",
        false, "Burn the light areas instead, e.g. on dark slate or anodised metal.", "Adjust");

    // ---- Scanning ----------------------------------------------------------------------------

    public static final ParameterDescriptor bidirectional = ParameterDescriptor.bool("bidirectional",
        "Scan both ways", true, "Engrave on the way back too. About twice as fast.", "Scanning");
    public static final ParameterDescriptor scanAngle = ParameterDescriptor.choice("scanAngle",
        "Scan direction",
        List.of(new ParameterDescriptor.Choice("0", "Horizontal (0°)"),
                new ParameterDescriptor.Choice("90", "Vertical (90°)")),
        "0",
        "Vertical scans up and down the picture: better for a tall narrow picture, or a machine whose Y moves more smoothly.",
        "Scanning");

    /** Air assist for this toolpath. */
    static final ParameterDescriptor airOff = ParameterDescriptor.bool("airAssist",
        "Air assist", false,
        "Switch the air pump on for this toolpath (needs air assist set up for the laser).",
        "Laser");

    /** Largest raster built from one image, in dots, unless the generation budget is lower. */
    public static final int maxCells = 16_000_000;
    /** Finest line a laser spot can actually resolve; a pass-through image finer than this
     *  warns. */
    public static final double practicalInterval = 0.05;

    /** Hides the raster parameters the chosen mode does not use. */
    @Override public Set<String> hiddenParameters(ToolpathSpec spec) {
        LaserImageProcessing.Mode m = modeOf(spec.parameters);
        Set<String> hidden = new HashSet<>();
        // Each parameter is hidden unless the current mode reads it, so switching mode changes
        // which controls show.
        if (m != LaserImageProcessing.Mode.grayscale) hidden.add(minPower.key());
        if (m != LaserImageProcessing.Mode.threshold) hidden.add(threshold.key());
        if (m != LaserImageProcessing.Mode.halftone) {
            hidden.add(halftoneLPI.key());
            hidden.add(halftoneAngle.key());
        }
        // Pass-through uses the image's own pixels: the dot size and its DPI have no meaning.
        if (m == LaserImageProcessing.Mode.passThrough) {
            // The interval is still read by raster(), but in pass-through it feeds only the
            // halftone screen's step.
            hidden.add(interval.key());
            hidden.add(dpi.key());
        }
        return hidden;
    }

    private static LaserImageProcessing.Mode modeOf(ParameterValues p) {
        LaserImageProcessing.Mode parsed = LaserImageProcessing.Mode.fromRawValue(p.string(mode));
        // A missing or unrecognised mode falls back to jarvis, the same default the mode parameter
        // declares.
        return parsed != null ? parsed : LaserImageProcessing.Mode.jarvis;
    }

    // Keeps the DPI in step with the line interval.
    @Override public void sanitize(ToolpathSpec spec) {
        double step = spec.parameters.doubleValue(interval);
        // The step > 0 guard avoids dividing by zero. For example, 0.1 mm gives 25.4 / 0.1 = 254
        // DPI.
        if (step > 0) spec.parameters.set(dpi.key(), 25.4 / step);
    }

    /** Engraving has no cut depth. */
    @Override public double defaultCutDepth(JobSetup job) { return 0; }

    /**
     * The adjustment defaults (0, 1, 0, 0, gamma 1, sharpen 0, no invert) leave the image
     * unchanged.
     */
    public static LaserImageProcessing.Adjustments adjustments(ParameterValues p) {
        LaserImageProcessing.Adjustments adj = new LaserImageProcessing.Adjustments(
            p.doubleValue(brightness), p.doubleValue(contrast), p.doubleValue(gamma), p.bool(invert));
        adj.levelsBlack = p.doubleValue(levelsBlack);
        adj.levelsWhite = p.doubleValue(levelsWhite);
        adj.sharpen = p.doubleValue(sharpen);
        return adj;
    }

    /**
     * Rasterise one image for engraving. Pass-through keeps the file's own pixels (1:1,
     * any size); the other modes resample to the line interval.
     */
    public static LaserImageRaster raster(PlacedImage img, Rect2 rect, ParameterValues p) {
        return raster(img, rect, p, maxCells);
    }

    public static LaserImageRaster raster(PlacedImage img, Rect2 rect, ParameterValues p, int limit) {
        // Clamped to 0.04, the bottom of the interval's range, so a zero or tiny value cannot
        // produce a divide by zero or a huge grid.
        double step = Math.max(0.04, p.doubleValue(interval));
        LaserImageProcessing.Mode m = modeOf(p);

        GrayImage gray = new GrayImage(img.png, 8192);
        int cols, rows;
        // Pass-through takes its grid from the image's pixels, not from the frame size.
        if (m == LaserImageProcessing.Mode.passThrough) {
            cols = gray.width;
            rows = gray.height;
        } else {
            // Each dimension is rounded to whole dots and is at least 1. For example, a 50 mm wide
            // frame at 0.1 mm gives 500 columns.
            cols = Math.max(1, (int) CFormat.rounded(rect.width() / step));
            rows = Math.max(1, (int) CFormat.rounded(rect.height() / step));
        }
        // Pass-through sends one line per pixel and can be millions of lines. The remedy
        // differs: pass-through has no interval to raise.
        if ((long) cols * rows > limit) {
            if (m == LaserImageProcessing.Mode.passThrough) {
                throw ToolpathError.invalid("“" + img.name + "” is " + cols + " × " + rows +
                    " pixels, too many dots to send. Use a smaller picture, or a dithered mode.");
            }
            throw ToolpathError.invalid("“" + img.name + "” at " + CFormat.fixed(step, 2) +
                " mm lines would be " + cols + " × " + rows + " dots, too many to send. " +
                    "Use a larger line interval or a smaller picture.");
        }
        // Only the resampling modes are scaled to the grid. Pass-through keeps its pixels 1:1, as
        // checked against the limit above.
        if (m != LaserImageProcessing.Mode.passThrough) gray = gray.resampled(cols, rows);

        LaserImageProcessing.Halftone screen =
            new LaserImageProcessing.Halftone(p.doubleValue(halftoneLPI),
                p.doubleValue(halftoneAngle), step);
        float[] dark = LaserImageProcessing.darkness(gray, m, adjustments(p), p.doubleValue(threshold), screen);

        // Cell size is the frame size divided by the grid. In pass-through the width and height of
        // a cell can differ when the frame's aspect differs from the image's.
        return new LaserImageRaster(cols, rows, dark, rect.width() / cols, rect.height() / rows, m);
    }

    // MARK: - Generate

    @Override
    public void generate(ToolpathInput input, MoveBuilder builder, List<String> warnings) {
        MoveBuilder b = builder;
        Project project = input.project();
        ParameterValues p = input.spec().parameters;

        // The input is the selected vector frames; the images are what actually gets engraved.
        // Anything other than a picture frame is ignored, and a selection with no frame at all
        // is an error.
        List<PlacedImage> images = new ArrayList<>();
        List<Rect2> rects = new ArrayList<>();
        for (java.util.UUID id : input.spec().pathIDs) {
            // Images and frames are looked up by the same UUID. The frame is found by a linear
            // search over all project paths.
            PlacedImage img = project.image(id);
            VectorPath frame = null;
            for (VectorPath vp : project.paths) {
                if (vp.id.equals(id)) { frame = vp; break; }
            }
            // An ID counts only when it names both a placed image and a vector path. The path
            // supplies the frame bounds and the image supplies the pixels.
            if (img != null && frame != null) {
                images.add(img);
                rects.add(frame.bounds());
            }
        }
        if (images.isEmpty()) {
            throw ToolpathError.invalid("Laser Image needs a picture. Place one with File → " +
                "Place Image for Laser…, then select its frame.");
        }
        // This compares counts, so any selected ID that did not pair with an image triggers the
        // warning once.
        if (images.size() < input.spec().pathIDs.size()) {
            warnings.add("Only picture frames are engraved; other selected vectors were ignored.");
        }

        // Powers are carried as float, matching the Run power type used by the emitted rows.
        float toolPower = (float) input.tool().laserPower;
        float lightest = (float) p.doubleValue(minPower);
        boolean both = p.bool(bidirectional);
        // Any scanAngle value other than "90" scans horizontally.
        boolean vertical = p.string(scanAngle).equals("90");
        double overscan = p.doubleValue(LaserParameters.overscan);
        double offset = p.doubleValue(LaserParameters.scanOffset);
        // At least one pass always runs, even if the parameter is zero or negative.
        int passes = Math.max(1, p.integer(LaserParameters.passes));

        for (int f = 0; f < images.size(); f++) {
            PlacedImage img = images.get(f);
            Rect2 rect = rects.get(f);
            // Each image is capped by the smaller of the standalone ceiling and the generation budget.
            int budget = Math.min(maxCells, GenerationContext.current().budget.maxLaserImageCells());
            LaserImageRaster raster = raster(img, rect, p, budget);
            LaserImageProcessing.Mode mode = raster.mode();
            int cols = raster.columns();
            int rows = raster.rows();
            float[] dark = raster.darkness();
            // cellHeight is the line spacing for horizontal scanning. Pass-through can make it
            // finer than practicalInterval when a large image sits in a small frame.
            if (mode == LaserImageProcessing.Mode.passThrough && raster.cellHeight() < practicalInterval) {
                warnings.add("“" + img.name + "” in pass-through gives lines " +
                    CFormat.fixed(raster.cellHeight(), 3) + " mm apart (" + CFormat.fixed(raster.dpi(), 0) +
                    " DPI), finer than a laser spot can resolve (" + CFormat.fixed(practicalInterval, 2) +
                    " mm). Make the picture bigger or use a dithered mode.");
            }

            double cw = raster.cellWidth();
            double ch = raster.cellHeight();
            // Scan whole lines: in vertical mode the lines are columns, each walked from the
            // bottom of the picture up.
            int lines = vertical ? cols : rows;
            // Each pass rescans the whole picture in the same line order.
            for (int pass = 0; pass < passes; pass++) {
            int lineIndex = 0;
            for (int line = 0; line < lines; line++) {
                // Cancellation is checked once every 64 lines to keep the per-line cost low.
                if ((line & 63) == 0) GenerationContext.current().checkCancelled();

                final double x, y;
                int col, r;
                List<LaserParameters.Run> runs;
                if (vertical) {
                    col = line;
                    x = rect.minX() + (col + 0.5) * cw;
                    // Line i = 0 reads the last image row, so each column is walked upward from
                    // rect.minY(). The run ends at at(e), the lower edge of the next cell, so a
                    // run covers cells c to e-1 in full.
                    runs = runs(rows, i -> dark[(rows - 1 - i) * cols + col],
                                i -> new Vec2(x, rect.minY() + i * ch), mode, toolPower, lightest);
                } else {
                    // Image row 0 is the top; the machine's Y grows upward.
                    r = rows - 1 - line;
                    // This reduces to minY + (line + 0.5) * ch, the centre of the cell. For
                    // example, with rows = 100 and line 0, r = 99 and y = minY + 0.5 * ch.
                    y = rect.minY() + (rows - 1 - r + 0.5) * ch;
                    runs = runs(cols, i -> dark[r * cols + i],
                                i -> new Vec2(rect.minX() + i * cw, y), mode, toolPower, lightest);
                }
                // Lines with no burnt cell emit nothing and do not count towards the direction
                // alternation.
                if (runs.isEmpty()) continue;

                // lineIndex counts only lines that burn something, so skipping blank lines never
                // puts two consecutive lines in the same direction. Reversing both the list order
                // and each run's from/to makes the head travel back the way it came.
                if (both && (lineIndex % 2) == 1) {
                    List<LaserParameters.Run> rev = new ArrayList<>(runs.size());
                    for (int k = runs.size() - 1; k >= 0; k--) {
                        LaserParameters.Run run = runs.get(k);
                        rev.add(new LaserParameters.Run(run.to(), run.from(), run.power()));
                    }
                    runs = rev;
                }
                // lineIndex is bumped after the direction check, so the first burnt line of every
                // pass runs forward.
                lineIndex++;
                // The last argument is 10, or four times the overscan when that is larger.
                LaserParameters.emitRow(b, runs, overscan, offset, Math.max(10, 4 * overscan));
            }
            } // passes
        }
    }

    // MARK: - Helpers

    private interface CellDarkness { float at(int i); }
    private interface CellPoint { Vec2 at(int i); }

    /** Coalesce one row/column of cells into runs of equal power. Greyscale varies the power
     *  per pixel; every other mode burns at full power where the darkness is at least 0.5. */
    private static List<LaserParameters.Run> runs(int n, CellDarkness cell, CellPoint at,
                                                  LaserImageProcessing.Mode mode, float toolPower,
                                                  float lightest) {
        List<LaserParameters.Run> out = new ArrayList<>();
        int c = 0;
        while (c < n) {
            Float pw = power(cell.at(c), mode, toolPower, lightest);
            if (pw == null) { c++; continue; }
            int e = c + 1;
            while (e < n && pw.equals(power(cell.at(e), mode, toolPower, lightest))) e++;
            // For non-greyscale modes the run's power is null, while greyscale runs carry their
            // own power.
            out.add(new LaserParameters.Run(at.at(c), at.at(e),
                mode == LaserImageProcessing.Mode.grayscale ? pw : null));
            c = e;
        }
        return out;
    }

    private static Float power(float d, LaserImageProcessing.Mode mode, float toolPower, float lightest) {
        // Every mode except greyscale is on/off: it uses full tool power at darkness 0.5 or more,
        // and otherwise returns null (no burn).
        if (mode != LaserImageProcessing.Mode.grayscale) return d >= 0.5f ? Float.valueOf(toolPower) : null;
        // Anything lighter than one grey level is left unburnt.
        if (!(d > 1.0 / 255.0)) return null;
        float f = lightest + d * (1 - lightest);
        // Rounded to three decimals so neighbouring cells of nearly equal power join one run.
        return (float) CFormat.rounded(toolPower * f * 1000) / 1000f;
    }
}
