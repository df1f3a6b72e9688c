package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.relief.ReliefDetail;
import com.evmevik.burin.core.relief.ReliefTrace;
import com.evmevik.burin.desktop.model.AlertMessage;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.kit.Fields;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;
import javafx.stage.Window;

/// "Trace Model Detail" — make the vectors that decorate a 3D model: raised and
/// sunken lettering, lines, shapes.
///
/// It has two ways into the same job:
///
///   • At a height. Choose a level along the model's height and get outlines at
///     that level — everything above it, or below it.
///
///   • Find detail. Trace ridges, valleys or both, by sensitivity and line width.
///
/// The vectors are selected afterwards, ready for Emboss & Engrave.
public final class TraceDetailDialog {
    private TraceDetailDialog() {}

    /// How the trace finds the detail.
    enum Mode {
        detail("Find detail"),
        height("At a height");

        final String rawValue;

        Mode(String rawValue) {
            this.rawValue = rawValue;
        }
    }

    /// The model to trace: the one stashed by id, else the current selection,
    /// else the first model.
    static PlacedModel placed(AppModel model) {
        // A stashed id that no longer matches any model falls through to the selection, and then
        // to the first model. With no models at all, this returns null.
        if (model.traceDetailModelID != null) {
            for (PlacedModel m : model.project().models) {
                if (m.id.equals(model.traceDetailModelID)) return m;
            }
        }
        PlacedModel sel = model.selectedModel();
        if (sel != null) return sel;
        return model.project().models.isEmpty() ? null : model.project().models.get(0);
    }

    // MARK: Wording — the plain copy shared by both modes.

    static String subtitle(boolean hasModel, Mode mode) {
        if (!hasModel) return "Select a 3D model first.";
        return mode == Mode.detail
                ? "Finds the lettering, lines and shapes already in this model and makes them vectors."
                : "Outlines everything that stands above a height you pick, or sinks below it, such as raised lettering or a logo.";
    }

    /// The big figure on the result card.
    static String countHeadline(boolean loaded, ReliefTrace.Count c, boolean counting) {
        if (!loaded) return "Reading the model…";
        if (c == null) return counting ? "Looking…" : "Nothing found yet";
        if (c.lines() + c.shapes() == 0) return "Nothing found";
        String l = c.lines() == 1 ? "1 line" : c.lines() + " lines";
        String s = c.shapes() == 1 ? "1 shape" : c.shapes() + " shapes";
        return "About " + l + " and " + s;
    }

    /// The line under the result figure.
    static String countMessage(boolean loaded, ReliefTrace.Count c) {
        if (c == null || !loaded) {
            return "A quick look at a small copy of the model; the trace itself works on every cell.";
        }
        if (c.lines() + c.shapes() == 0) {
            return "Try a lower sensitivity, or a wider line width. A smooth model with no lettering or lines has nothing to trace.";
        }
        return "A quick look at a small copy of the model. Trace works on every cell, so it may find a little more. "
                + "The vectors are selected afterwards, ready for Emboss & Engrave.";
    }

    /// The figure on the preview card — outlines, and how many are holes.
    static String levelHeadline(boolean loaded, List<List<Vec2>> loops, boolean counting) {
        if (!loaded) return "Reading the model…";
        if (loops == null) return counting ? "Looking…" : "Nothing found yet";
        if (loops.isEmpty()) return "Nothing found";
        int holes = 0;
        // Negative signed area counts as a hole. This assumes the outlines come back with holes
        // wound opposite to shapes.
        for (List<Vec2> l : loops) if (Geometry.signedArea(l) < 0) holes++;
        int shapes = loops.size() - holes;
        String s = shapes == 1 ? "1 shape" : shapes + " shapes";
        if (holes == 0) return "About " + s;
        return "About " + s + " and " + (holes == 1 ? "1 hole" : holes + " holes");
    }

    /// The line under the preview figure. Outlines are drawn on the model above, so
    /// we don't restate them — just what a hole means, and what the Trace button does.
    static String levelMessage(boolean loaded, List<List<Vec2>> loops, boolean raised) {
        if (!loaded || loops == null) {
            return "A quick look at a small copy of the model; the trace itself works on every cell.";
        }
        if (loops.isEmpty()) {
            return raised ? "Nothing stands above this height. Try a lower one."
                    : "Nothing sinks below this height. Try a higher one.";
        }
        return "The outlines are drawn on the model above. Holes, like the middle of an O, are kept. "
                + "The vectors are selected afterwards, ready for Emboss & Engrave.";
    }

    /// A plain caption under the height slider.
    static String rangeCaption(ClosedRange r, Units u) {
        return "Measured up from the model's lowest point. This model is "
                + u.format(r.lowerBound()) + " to " + u.format(r.upperBound()) + " " + u.abbreviation()
                + " tall.";
    }

    /// Present Trace Model Detail modally over `owner`.
    public static void show(Window owner, AppModel model) {
        PlacedModel placed = placed(model);

        // The face under the model: only its footprint matters.
        Rect2 frameBounds = null;
        if (placed != null) {
            for (VectorPath p : model.project().paths) {
                // With no matching path, `frameBounds` stays null. Counting and the preview
                // picture both need it, so they stay off.
                if (p.id.equals(placed.frameID)) frameBounds = p.bounds();
            }
        }
        final Rect2 frameRect = frameBounds;

        // The project's units, so the distance fields read in the user's units.
        final Units units = model.units();

        // Trace's own options. Instance state for the dialog's lifetime; once
        // "Trace" is pressed, the snapshot carries it.
        ReliefTrace.Options options = new ReliefTrace.Options();
        final Mode[] mode = { model.traceDetailStartsAtHeight ? Mode.height : Mode.detail };
        // Reset right after reading, so only this one opening starts in height mode.
        model.traceDetailStartsAtHeight = false; // consumed — don't reopen on height
        // The height-mode state. `level` is the height above the model's lowest
        // point — the same coordinates the slider reports in.
        final double[] level = { 0 };
        final boolean[] raised = { true };
        final ClosedRange[] range = { new ClosedRange(0, 1) };

        Dialog<ButtonType> d = new Dialog<>();
        d.initOwner(owner);
        d.setTitle("Trace Model Detail");
        ButtonType trace = new ButtonType("Trace", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        d.getDialogPane().getButtonTypes().setAll(cancel, trace);
        Node run = d.getDialogPane().lookupButton(trace);

        Label intro = UI.caption("");
        intro.setWrapText(true);
        // A wrapping Label constrains its own height to wrapped text, and that clips
        // its descenders ("g", "y", "p" come off flat). Let it take its full height.
        intro.setMinHeight(Region.USE_PREF_SIZE);

        // The two ways in, side by side so the choice reads as one, not two buttons.
        ToggleButton modeDetail = new ToggleButton(Mode.detail.rawValue);
        ToggleButton modeHeight = new ToggleButton(Mode.height.rawValue);
        ToggleGroup modes = new ToggleGroup();
        for (ToggleButton b : List.of(modeDetail, modeHeight)) {
            b.setToggleGroup(modes);
            b.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(b, Priority.ALWAYS);
        }
        HBox modePicker = new HBox(modeDetail, modeHeight);

        // The live recount, reachable from the fields before it is defined below.
        Runnable[] recountRef = new Runnable[1];
        Runnable recountLater = () -> { if (recountRef[0] != null) recountRef[0].run(); };

        // — Mode cards (detail mode) —
        HBox cards = new HBox(8);

        // — Sensitivity —
        Label sensitivityValue = new Label();
        Slider sensitivity = new Slider(0.02, 0.60, options.sensitivity);
        HBox.setHgrow(sensitivity, Priority.ALWAYS);
        HBox sensitivityRow = new HBox(8, sensitivity, sensitivityValue);

        Fields.LengthField width = new Fields.LengthField("Lines up to",
                () -> options.maxLineWidth, v -> { options.maxLineWidth = v; recountLater.run(); }, units);
        Fields.LengthField minLength = new Fields.LengthField("Ignore shorter than",
                () -> options.minLength, v -> { options.minLength = v; recountLater.run(); }, units);

        VBox countBox = new VBox();

        // — The height row (level mode) —
        // The model's shading, with the outlines found at the chosen height drawn on it.
        Canvas preview = new Canvas(420, 190);
        HBox sideCards = new HBox(8);
        Slider levelSlider = new Slider(0, 1, 0);
        HBox.setHgrow(levelSlider, Priority.ALWAYS);
        Fields.LengthField levelField = new Fields.LengthField("Height above the base",
                () -> level[0],
                v -> { level[0] = v; levelSlider.setValue(Math.min(range[0].upperBound(), Math.max(range[0].lowerBound(), v))); recountLater.run(); },
                units);
        Label rangeNote = UI.caption("");
        rangeNote.setWrapText(true);
        rangeNote.setMinHeight(Region.USE_PREF_SIZE);
        Fields.LengthField levelMinLength = new Fields.LengthField("Ignore shorter than",
                () -> options.minLength, v -> { options.minLength = v; recountLater.run(); }, units);

        VBox levelCountBox = new VBox();

        // Only one of the two sets of controls is ever shown.
        VBox detailBox = new VBox(10, cards,
                UI.groupRow("Sensitivity", sensitivityRow),
                UI.caption("Lower finds fainter detail, and more specks."),
                width,
                wrapped("Lines this wide or narrower come back as center lines; anything wider as an outline."),
                minLength, countBox);
        VBox heightBox = new VBox(10, preview, sideCards,
                UI.groupRow("Height", levelSlider),
                levelField, rangeNote,
                levelMinLength, levelCountBox);

        // The hand-off to Image to Vectors, for tracing the depth map as a picture.
        Label orTitle = new Label("Or trace it as a picture");
        orTitle.setStyle("-fx-font-weight: 600;");
        Label orText = wrapped("Opens the model's depth map in Image to Vectors, high parts in white. "
                + "The vectors land on the model.");
        Button asImage = new Button("Trace as an Image…");
        asImage.setOnAction(e -> {
            if (placed == null) return;
            model.traceDepthMapAsImage(placed.id, true);
            // The result is set to Cancel, so the trace below never runs after handing off to
            // Image to Vectors.
            d.setResult(cancel);
            d.close();
        });
        asImage.setDisable(placed == null);
        VBox orBox = new VBox(2, orTitle, orText);
        HBox.setHgrow(orBox, Priority.ALWAYS);
        HBox orRow = new HBox(12, orBox, asImage);
        orRow.setAlignment(Pos.CENTER_LEFT);
        Label undoNote = UI.caption("Undo removes the traced vectors.");

        // State shared by the recount and the refresh.
        HeightMap[] map = new HeightMap[1];
        WritableImage[] picture = new WritableImage[1];
        ReliefTrace.Count[] count = new ReliefTrace.Count[1];
        List<List<Vec2>>[] loops = new List[1];
        boolean[] counting = new boolean[1];
        AtomicInteger generation = new AtomicInteger();
        Runnable[] refresh = new Runnable[1];

        Runnable recount = () -> {
            // No height map or no face means nothing to count. `counting` stays false, so the
            // cards read "Reading the model…" or "Nothing found yet" instead of spinning.
            if (placed == null || map[0] == null || frameRect == null) return;
            // Snapshot on the UI thread — options and level mutate as the user drags — then
            // count off it.
            HeightMap hm = map[0];
            double depth = placed.depth;
            // The options are copied here so the worker never reads fields the sliders are still
            // writing. The detail run gets this copy, and the height run gets `lo`, which is built
            // from the same values.
            ReliefTrace.Options o = options.copy();
            ReliefTrace.LevelOptions lo = new ReliefTrace.LevelOptions(
                    level[0], raised[0], options.minLength);
            Mode md = mode[0];
            // Every recount bumps the generation. Drags fire many recounts, and their threads may
            // finish in any order, so only the one whose number still matches publishes.
            int gen = generation.incrementAndGet();
            counting[0] = true;
            // The refresh shows "Looking…" at once, before the background count finishes.
            refresh[0].run();

            Thread t = new Thread(() -> {
                // Only the current mode's work is done. The other mode's result keeps its last
                // value, so switching back shows a stale figure until its own recount lands.
                ReliefTrace.Count c = md == Mode.detail
                        ? ReliefTrace.count(hm, frameRect, depth, o, 400) : null;
                // Height mode fetches the outlines themselves, so the preview can draw them.
                List<List<Vec2>> found = md == Mode.height
                        ? ReliefTrace.previewContours(hm, depth, lo, frameRect, 400) : null;
                // Drop a stale result before queuing it: a newer recount has already started, and
                // only the latest generation may reach the UI.
                if (generation.get() != gen) return;
                Platform.runLater(() -> {
                    // Checked again on the FX thread, because a recount can start between the
                    // worker's check and this callback running.
                    if (generation.get() != gen) return; // superseded
                    // Each mode writes only its own slot, so a detail count can never overwrite
                    // the height outlines, and the other way round.
                    if (md == Mode.detail) count[0] = c; else loops[0] = found;
                    counting[0] = false;
                    refresh[0].run();
                });
            }, "trace-detail-count");
            // Daemon, so a count still running when the app quits doesn't keep the JVM alive.
            t.setDaemon(true);
            t.start();
        };
        recountRef[0] = recount;

        refresh[0] = () -> {
            boolean loaded = map[0] != null;
            boolean height = mode[0] == Mode.height;
            intro.setText(subtitle(placed != null, mode[0]));

            modeDetail.setSelected(!height);
            modeHeight.setSelected(height);
            detailBox.setVisible(!height);
            detailBox.setManaged(!height);
            heightBox.setVisible(height);
            heightBox.setManaged(height);

            // — Detail mode —
            cards.getChildren().setAll(
                    DetailSection.choice("Ridges", "arrow.up.to.line.compact", "Stands up",
                            options.which == ReliefTrace.Which.ridges, () -> {
                                options.which = ReliefTrace.Which.ridges; recount.run();
                            }),
                    DetailSection.choice("Valleys", "arrow.down.to.line.compact", "Sinks in",
                            options.which == ReliefTrace.Which.valleys, () -> {
                                options.which = ReliefTrace.Which.valleys; recount.run();
                            }),
                    DetailSection.choice("Both", "arrow.up.and.down", "Either way",
                            options.which == ReliefTrace.Which.both, () -> {
                                options.which = ReliefTrace.Which.both; recount.run();
                            }));
            sideCards.getChildren().setAll(
                    DetailSection.choice("Raised above it", "arrow.up.to.line.compact", "Lettering, logos",
                            raised[0], () -> {
                                raised[0] = true; recount.run();
                            }),
                    DetailSection.choice("Sunk below it", "arrow.down.to.line.compact", "Carved-in shapes",
                            !raised[0], () -> {
                                raised[0] = false; recount.run();
                            }));
            sensitivityValue.setText(String.format(Locale.ROOT, "%.0f%%", options.sensitivity * 100));
            minLength.refresh();

            // — Height mode —
            levelMinLength.refresh();
            levelField.refresh();
            rangeNote.setText(rangeCaption(range[0], units));
            countBox.getChildren().setAll(new AdviceCard(AdviceCard.Tone.tip,
                    countHeadline(loaded, count[0], counting[0]),
                    countMessage(loaded, count[0]), "scribble.variable", null, null));
            levelCountBox.getChildren().setAll(new AdviceCard(AdviceCard.Tone.tip,
                    levelHeadline(loaded, loops[0], counting[0]),
                    levelMessage(loaded, loops[0], raised[0]), "square.on.circle", null, null));

            drawPreview(preview, frameRect, picture[0], loops[0]);

            // Nothing to trace is not a trace we can do.
            boolean nothingFound = height
                    ? (loops[0] != null && loops[0].isEmpty())
                    : (count[0] != null && count[0].lines() + count[0].shapes() == 0);
            run.setDisable(placed == null || nothingFound);

            // The panel grows as the count arrives (several UI regions appear
            // after the load lands) — snap the window to its new preferred size
            // so the footer never ends up pushed below the visible area.
            Window win = d.getDialogPane().getScene() != null
                    ? d.getDialogPane().getScene().getWindow() : null;
            // Only when the window is showing. Before `showAndWait`, there is no window to resize.
            if (win != null && win.isShowing()) win.sizeToScene();
        };

        // — Wiring —
        sensitivity.valueProperty().addListener((obs, was, now) -> {
            options.sensitivity = now.doubleValue();
            recount.run();
        });
        levelSlider.valueProperty().addListener((obs, was, now) -> {
            // Ignore the echo of the slider being set from the level field or from the load.
            // Without this, a typed height outside the range would be replaced by the clamped
            // slider value.
            if (Math.abs(now.doubleValue() - Math.min(range[0].upperBound(), Math.max(range[0].lowerBound(), level[0]))) < 1e-12) return;
            level[0] = now.doubleValue();
            levelField.refresh();
            recount.run();
        });
        modeDetail.setOnAction(e -> { mode[0] = Mode.detail; refresh[0].run(); recount.run(); });
        modeHeight.setOnAction(e -> { mode[0] = Mode.height; refresh[0].run(); recount.run(); });

        VBox box = new VBox(12, intro, modePicker, detailBox, heightBox, new Separator(), orRow, undoNote);
        box.setPrefWidth(460);
        d.getDialogPane().setContent(box);

        if (placed != null) {
            // A height map that fails to build leaves the dialog open with the controls idle. The
            // count cards stay on "Reading the model…".
            try { map[0] = placed.heightMap(); } catch (RuntimeException e) { map[0] = null; }
            if (map[0] != null) {
                ClosedRange r = ReliefTrace.heightRange(map[0], placed.depth);
                // A flat or missing range keeps the 0–1 default, so the slider never gets min
                // equal to max.
                if (r != null && r.upperBound() > r.lowerBound()) range[0] = r;
                Double def = ReliefTrace.defaultLevel(map[0], placed.depth);
                // With no suggested level, start halfway up. For a range of 2 to 6, that is 4.
                level[0] = def != null ? def : (range[0].lowerBound() + range[0].upperBound()) / 2;
                levelSlider.setMin(range[0].lowerBound());
                levelSlider.setMax(range[0].upperBound());
                // The slider gets the clamped level while `level` keeps the unclamped value. The
                // listener's clamped comparison treats the two as equal, so this set triggers no
                // recount of its own.
                levelSlider.setValue(Math.min(range[0].upperBound(), Math.max(range[0].lowerBound(), level[0])));
                // The shaded picture is scaled by the face's width, so it needs a face.
                if (frameRect != null) {
                    // The preview is drawn at most 400 cells across, the same budget the counts
                    // use.
                    picture[0] = shadedPicture(ReliefDetail.downsample(map[0], 400), frameRect, placed.depth);
                }
            }
        }
        // The refresh must run before the recount. `recount` calls `refresh[0]`, which has to be
        // set first, and the first layout needs to exist.
        refresh[0].run();
        recount.run();

        Optional<ButtonType> result = d.showAndWait();
        // `options.minLength` is shared by both modes' "Ignore shorter than" fields, so the height
        // trace uses whichever was edited last.
        if (result.isPresent() && result.get() == trace && placed != null) {
            if (mode[0] == Mode.detail) {
                // A trace that returns zero vectors sets an alert instead of passing silently.
                // `changed()` makes the model publish it.
                if (model.traceModelDetail(placed.id, options.copy()) == 0) {
                    model.alert = new AlertMessage("Trace Model Detail",
                            "Nothing was found at these settings. Try a lower sensitivity or a wider line width.");
                    model.changed();
                }
            } else {
                if (model.traceModelLevel(placed.id, new ReliefTrace.LevelOptions(
                        level[0], raised[0], options.minLength)) == 0) {
                    model.alert = new AlertMessage("Trace Model Detail",
                            raised[0] ? "Nothing stands above that height. Try a lower one."
                                    : "Nothing sinks below that height. Try a higher one.");
                    model.changed();
                }
            }
        }
    }

    /// A wrapping caption, with the height reserved so its descenders survive.
    private static Label wrapped(String text) {
        Label l = UI.caption(text);
        l.setWrapText(true);
        l.setMinHeight(Region.USE_PREF_SIZE);
        return l;
    }

    /// The model as it stands on its face, and what the outlines are drawn over.
    /// An uncovered cell is left transparent rather than painted, so a
    /// non-rectangular footprint shows.
    static WritableImage shadedPicture(HeightMap small, Rect2 frame, double depth) {
        // This is face units per small-map cell. For example, a 200-wide face over a 400-cell map
        // gives 0.5. Dividing depth by it puts the relief in cell units for shading, and the floor
        // keeps that division from going to zero.
        double cell = frame.width() / Math.max(1, small.width);
        GrayImage g = small.shaded(depth / Math.max(cell, 1e-6));
        WritableImage out = new WritableImage(g.width, g.height);
        PixelWriter w = out.getPixelWriter();
        for (int y = 0; y < g.height; y++) {
            for (int x = 0; x < g.width; x++) {
                // Cells outside the footprint get alpha 0, so the preview shows the face's real
                // outline rather than a filled box.
                if (!small.isCovered(x, y)) {
                    w.setArgb(x, y, 0x00000000);
                } else {
                    // Shading is clamped to 0–1 before scaling to 0–255, so an out-of-range value
                    // can't spill into the neighbouring colour channels.
                    int v = Math.round(Math.min(1f, Math.max(0f, g.get(x, y))) * 255);
                    w.setArgb(x, y, 0xFF000000 | (v << 16) | (v << 8) | v);
                }
            }
        }
        return out;
    }

    /// Paint a face's shading, and the traced outlines over it. With no picture
    /// yet the canvas is left clear.
    static void drawPreview(Canvas canvas, Rect2 frame, WritableImage picture, List<List<Vec2>> loops) {
        GraphicsContext g = canvas.getGraphicsContext2D();
        double cw = canvas.getWidth(), ch = canvas.getHeight();
        g.clearRect(0, 0, cw, ch);

        // Fit the face into the canvas, keeping its shape: outlines land where the
        // model is, not where a stretched preview says they should be.
        Rect2 r = frame != null ? frame : new Rect2(0, 0, 1, 1);
        // There is one scale for both axes, the smaller fit. For example, a 100×50 face on a
        // 420×190 canvas gives s = min(4.2, 3.8) = 3.8, centred with side margins.
        double s = Math.min(cw / Math.max(r.width(), 1e-9), ch / Math.max(r.height(), 1e-9));
        double w = r.width() * s, h = r.height() * s;
        double ox = (cw - w) / 2, oy = (ch - h) / 2;

        if (picture != null) g.drawImage(picture, ox, oy, w, h);
        if (loops == null || loops.isEmpty()) return;

        // Model space is Y-up; the canvas is Y-down, so Y is flipped below.
        Color accent = Color.rgb(0, 122, 255);
        // Even-odd fill, so holes (negative-area loops, as counted in `levelHeadline`) stay
        // unfilled inside their shapes.
        g.setFillRule(FillRule.EVEN_ODD);
        g.beginPath();
        for (List<Vec2> loop : loops) {
            // Loops with two points or fewer enclose no area and are skipped.
            if (loop.size() <= 2) continue;
            for (int i = 0; i < loop.size(); i++) {
                Vec2 p = loop.get(i);
                double x = ox + (p.x() - r.minX()) * s;
                double y = oy + (r.maxY() - p.y()) * s;
                if (i == 0) g.moveTo(x, y); else g.lineTo(x, y);
            }
            g.closePath();
        }
        g.setFill(accent.deriveColor(0, 1, 1, 0.22));
        g.fill();
        g.setStroke(accent);
        g.setLineWidth(1.5);
        g.stroke();
    }
}
