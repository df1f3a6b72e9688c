/*
 * Builds the JavaFX Picture panel for the image attached to a toolpath spec. It finds the picture
 * through the spec's paths, shows its name, and starts a daemon thread that decodes the PNG to
 * learn its pixel size and whether it is black and white. That result comes back on the FX thread
 * and triggers refresh. Refresh recomputes the size caption, the pass-through line-pitch note and
 * warning, and the black-and-white hint. The pass-through button writes the mode parameter and
 * runs the changed callback, and the trace button opens the tracing dialog on the picture and its
 * frame.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.PlacedImage;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.toolpaths.LaserImagePreview;
import com.evmevik.burin.core.toolpaths.LaserImageProcessing;
import com.evmevik.burin.core.toolpaths.LaserImageStrategy;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.TraceSeed;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * The editor's Picture section: the source picture, notes on how the current image style
 * will engrave it, and the way to turn the art into vectors instead.
 */
final class LaserImageSection {

    private final AppModel model;
    private final ToolpathSpec spec;
    private final Supplier<Window> owner;
    /**
     * Runs after the pass-through button rewrites the spec's mode, so the owner can react to the
     * edit.
     */
    private final Runnable changed;
    private final Label sourceName = new Label();
    private final Label sourceSize = UI.caption("");
    private final Label passNote = UI.caption("");
    private final Label passWarning = new Label();
    private final HBox bilevelRow;
    private final VBox node;

    /** The source image's own pixel size, learned once its PNG decodes off the FX thread. */
    private int[] sourcePixels;
    /**
     * False until the background decode reports otherwise, so the black-and-white hint stays
     * hidden until then.
     */
    private boolean bilevel;

    LaserImageSection(AppModel model, ToolpathSpec spec,
                      Supplier<Window> owner, Runnable changed) {
        this.model = model;
        this.spec = spec;
        this.owner = owner;
        this.changed = changed;

        passWarning.setWrapText(true);
        passWarning.setStyle("-fx-text-fill: #c96a00;");

        Button usePass = new Button("Use Pass-through");
        usePass.setOnAction(e -> {
            // Writes the raw mode value straight into the spec's parameters; the next refresh
            // reads it back through mode().
            spec.parameters.set(LaserImageStrategy.mode.key(),
                    LaserImageProcessing.Mode.passThrough.rawValue);
            changed.run();
        });
        var gap = new javafx.scene.layout.Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        bilevelRow = new HBox(8, UI.caption("This picture is already black and white."), gap, usePass);
        bilevelRow.setAlignment(Pos.CENTER_LEFT);

        var trace = new Button("Trace to vectors…");
        trace.setOnAction(e -> trace());
        Tooltip.install(trace, new Tooltip(
                "Open Image to Vectors on this picture; the vectors land on the picture's frame."));

        // With no picture, the panel is only a caption: no decode starts, and sourcePixels stays
        // null for good.
        var pic = picture();
        if (pic == null) {
            node = UI.chipGroup("Picture", UI.caption(
                    "Select a picture's frame to engrave it."));
        } else {
            var sourceLabel = new Label("Source");
            sourceLabel.setMinWidth(Region.USE_PREF_SIZE);
            sourceLabel.getStyleClass().add("form-label");
            var sourceGap = new javafx.scene.layout.Region();
            HBox.setHgrow(sourceGap, Priority.ALWAYS);
            var sourceText = new VBox(2, sourceName, sourceSize);
            sourceText.setAlignment(Pos.CENTER_RIGHT);
            sourceName.setText(pic.image().name);
            Tooltip.install(sourceName, new Tooltip(pic.image().name));
            var sourceRow = new HBox(8, sourceLabel, sourceGap, sourceText);
            sourceRow.setAlignment(Pos.CENTER_LEFT);
            var note = UI.caption(
                    "The picture beside these settings shows exactly what the laser will burn.");
            node = UI.chipGroup("Picture", sourceRow, passNote, passWarning,
                    bilevelRow, note, trace);
            describeSource(pic);
        }
        // Hidden at first, with managed bound to visible so a hidden row takes no layout space;
        // refresh decides when each one shows.
        for (Node n : new Node[] { passNote, passWarning, bilevelRow }) {
            n.setVisible(false);
            n.managedProperty().bind(n.visibleProperty());
        }
        // At this point sourcePixels is still null, so the size caption stays empty and the note
        // stays hidden until the decode reports back.
        refresh();
    }

    Node node() { return node; }

    private record Picture(PlacedImage image, Rect2 frame) {}

    /**
     * Walks the spec's path IDs in order and returns the first one that has both a project image
     * and a path with the same ID; that path's bounds become the frame. Returns null when none
     * matches.
     */
    private Picture picture() {
        for (UUID id : spec.pathIDs) {
            var img = model.project().image(id);
            if (img == null) continue;
            for (var p : model.project().paths) {
                if (p.id.equals(id)) return new Picture(img, p.bounds());
            }
        }
        return null;
    }

    private LaserImageProcessing.Mode mode() {
        var m = LaserImageProcessing.Mode.fromRawValue(
                spec.parameters.string(LaserImageStrategy.mode));
        // A missing or unrecognised raw value falls back to jarvis.
        return m != null ? m : LaserImageProcessing.Mode.jarvis;
    }

    /** Decode the source's pixel size and black-and-white check off the FX thread. */
    private void describeSource(Picture pic) {
        byte[] png = pic.image().png;
        Thread t = new Thread(() -> {
            int[] size = null;
            boolean bi = false;
            // Any RuntimeException from decoding leaves size null and bi false, so refresh shows
            // no size and never offers the black-and-white hint.
            try {
                var g = new GrayImage(png, 8192);
                size = new int[] { g.width, g.height };
                bi = g.isBilevel();
            } catch (RuntimeException ignored) {
                // An image the decoder rejects gets no description.
                size = null;
            }
            // Copied into effectively final locals so the runLater lambda can capture them.
            int[] found = size;
            boolean isBilevel = bi;
            // The fields are written only on the FX thread, the same thread refresh reads them on.
            Platform.runLater(() -> {
                sourcePixels = found;
                bilevel = isBilevel;
                refresh();
            });
        }, "laser-image-source");
        // As a daemon, the decode thread does not hold the JVM open on exit.
        t.setDaemon(true);
        t.start();
    }

    /** Re-read the state every edit can change: the size, the note, the warning, the hint. */
    void refresh() {
        var pic = picture();
        if (pic == null) return;
        Units u = model.units();
        if (sourcePixels != null) {
            sourceSize.setText(LaserImagePreview.grouped(sourcePixels[0]) + " × "
                    + LaserImagePreview.grouped(sourcePixels[1]) + " px, "
                    + u.format(pic.frame().width()) + " × " + u.format(pic.frame().height())
                    + " " + u.abbreviation() + " on the material");
        }
        var m = mode();
        // Note and warning speak of the same thing: the line pitch of the pass-through lines
        // on the material. Sideways art has one line per picture column instead.
        Double spacing = null;
        if (m == LaserImageProcessing.Mode.passThrough && sourcePixels != null) {
            // An odd number of quarter turns swaps the axes, so the rows come from the picture's
            // width. For example, a 1200 × 800 picture turned once has 1200 rows; in a 60-high
            // frame that gives a spacing of 0.05.
            boolean turned = LaserImageStrategy.quarterTurns(spec.parameters) % 2 == 1;
            int rows = turned ? sourcePixels[0] : sourcePixels[1];
            // The zero guard keeps the frame height from being divided by zero rows.
            if (rows > 0) {
                spacing = pic.frame().height() / rows;
            }
        }
        passNote.setVisible(spacing != null);
        passWarning.setVisible(spacing != null && spacing < 0.05);
        if (spacing != null) {
            passNote.setText("One line per picture row: lines " + u.format(spacing) + " "
                    + u.abbreviation() + " apart (" + (int) CFormat.rounded(25.4 / spacing) + " DPI).");
            passWarning.setText("\u26a0 That's finer than a laser spot can resolve ("
                    + u.format(0.05) + " " + u.abbreviation()
                    + "): the dots will run together. Make the picture bigger on the material,"
                    + " or use a dithered image style.");
        }
        // The hint appears only outside pass-through, once the decode has found the picture to be
        // black and white.
        bilevelRow.setVisible(spacing == null && m != LaserImageProcessing.Mode.passThrough && bilevel);
    }

    private void trace() {
        var pic = picture();
        // Looks the picture up again so the trace gets the current frame; it does nothing if the
        // picture is gone.
        if (pic == null) return;
        ImageTraceDialog.show(owner.get(), model,
                new TraceSeed(pic.image().png, pic.image().name, pic.frame()));
    }
}
