/*
 * Builds the laser image editor's view: a layout that sets a picture preview beside or above a
 * settings node, a pane that draws the placed picture before and after adjustment, and a section
 * of controls for the image adjustment parameters. AdjustSection writes each user edit into the
 * spec's parameters and then runs its changed callback. PicturePane reads the same spec when it
 * renders. A render is debounced by refresh, computed on a background thread by render, and handed
 * back to the FX thread through show. layoutImage then sizes the chosen image by its fit scale
 * times the zoom.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.PlacedImage;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.toolpaths.LaserImagePreview;
import com.evmevik.burin.core.toolpaths.LaserImageStrategy;
import com.evmevik.burin.core.toolpaths.LaserParameters;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.kit.Fields;
import com.evmevik.burin.kit.ParameterForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * The layout, picture preview and adjustment rows of the laser image editor.
 */
final class LaserImageEditor {
    /**
     * Default editor width; the picture pane starts at 46% of it, 0.46 × 940 = 432.4.
     */
    static final double sheetWidth = 940;
    /**
     * Lower bound applied by sheetHeight.
     */
    static final double minSheetHeight = 680;

    static final double sideBySideWidth = 700;

    /**
     * Only static members and nested types live here, so no instance is ever made.
     */
    private LaserImageEditor() {}

    /** The sheet is drawn no smaller than its minimum, and grows with the editor. */
    static double sheetHeight(double openHeight) {
        // For example, an open height of 500 gives 680, and 900 gives 900.
        return Math.max(LaserImageEditor.minSheetHeight, openHeight);
    }

    /**
     * The picture and the settings side by side when the width allows, otherwise the
     * picture stacked above the settings.
     */
    static Region layout(PicturePane pane, Node settings) {
        // The root holds exactly one arrangement at a time, either the side-by-side HBox or the
        // stacked VBox.
        StackPane root = new StackPane();
        Separator vertical = new Separator(Orientation.VERTICAL);
        Separator horizontal = new Separator(Orientation.HORIZONTAL);

        // The same pane and settings nodes move between the two containers rather than being
        // duplicated.
        HBox side =
                new HBox(0, pane, vertical, settings);
        // The settings take whatever width the picture pane leaves.
        HBox.setHgrow(settings, Priority.ALWAYS);

        // Stays empty until the first narrow width arrives.
        VBox stacked = new VBox(0);
        root.getChildren().add(side); // initial layout before the real width is known
        // On every width change the arrangement is switched only when the wanted one is not
        // already the root's child, so an ordinary resize does not re-parent nodes.
        root.widthProperty().addListener((observable, oldWidth, width) -> {
            boolean wide =
                    !LaserImagePreview.stacksPictureAboveSettings(width.doubleValue(), false);
            Node current =
                    root.getChildren().isEmpty() ? null : root.getChildren().get(0);
            if (wide && current != side) {
                // Empties the container being left, so pane and settings belong only to the one
                // being shown.
                stacked.getChildren().clear();
                side.getChildren().setAll(pane, vertical, settings);
                // 46% of the width with a floor of 360: 1000 gives 460, and 700 gives 360 because
                // 322 is below the floor.
                pane.setPrefWidth(Math.max(360, width.doubleValue() * 0.46));
                // -1 is Region.USE_COMPUTED_SIZE, so in this arrangement the height follows the
                // layout.
                pane.setPrefHeight(-1);
                root.getChildren().setAll(side);
            } else if (!wide && current != stacked) {
                side.getChildren().clear();
                stacked.getChildren().setAll(pane, horizontal, settings);
                VBox.setVgrow(settings, Priority.ALWAYS);
                // The width goes back to computed size; in the stacked arrangement only the height
                // is fixed.
                pane.setPrefWidth(-1);
                // 42% of the root's height with a floor of 260: a root 800 tall gives 336. It is
                // set only when switching to stacked, not on later resizes.
                pane.setPrefHeight(Math.max(260, root.getHeight() * 0.42));
                root.getChildren().setAll(stacked);
            } else if (wide) {
                pane.setPrefWidth(Math.max(360, width.doubleValue() * 0.46));
            }
        });
        // Default: picture beside settings.
        pane.setPrefWidth(Math.max(360, sheetWidth * 0.46));
        // Before the first width event, the side-by-side arrangement and this default width apply.
        return root;
    }

    // ---- the picture -------------------------------------------------------------------

    /**
     * The picture the editor works on, drawn before and after: the picture as placed, and
     * the picture with every setting applied.
     *
     * <p>The render runs on a background thread after a short debounce, and its result is
     * shown on the FX thread when it is ready.
     */
    static final class PicturePane extends VBox {
        /**
         * Source of the project, its images and paths, and the selected laser.
         */
        private final AppModel model;
        /**
         * The toolpath being edited; its pathIDs choose the picture and its parameters drive the
         * render.
         */
        private final ToolpathSpec spec;
        /**
         * Queried every time the caption is rebuilt, so the caption can be restated when only the
         * calculated time changes.
         */
        private final java.util.function.Supplier<Double> calculatedSeconds;
        /**
         * Visible from the start of a render until the newest render lands; rendering() reports
         * this visibility.
         */
        private final ProgressBar progress = new ProgressBar();

        /**
         * The picture, shown at an exact size so the zoom is real, not a rescale.
         * {@code view} is the bare image; {@code canvas} is the drawing surface that fills
         * the viewport at the current zoom, and {@code scroll} pans over whatever that is.
         */
        private final javafx.scene.image.ImageView view = new javafx.scene.image.ImageView();
        private final StackPane canvas = new StackPane(view);
        private final ScrollPane scroll = new ScrollPane(canvas);
        /**
         * Shown over the canvas whenever the spec has no engraved picture.
         */
        private final Label placeholder =
                new Label("Select a picture's frame to engrave it.");
        private final ToggleButton beforeButton = new ToggleButton("Before");
        private final ToggleButton afterButton = new ToggleButton("After");
        /**
         * A zoom of 1 means fit to the viewport; clampZoom keeps the same 0.25 to 16 bounds.
         */
        private final Slider zoom = new Slider(0.25, 16.0, 1.0);
        private final Button oneToOneButton = new Button("1:1");
        private final Button fitButton = new Button("Fit");
        private final Label sizeLabel =
                UI.caption("");
        private final Label detailLabel =
                UI.caption("");
        /**
         * Restarted by every refresh, so a burst of edits leads to one render 150 ms after the
         * last one.
         */
        private final PauseTransition settle =
                new PauseTransition(debounce);

        /** Geometry and estimate from the last render, kept to rebuild the caption. */
        private String sizeText = "";
        private String estimateText = "";
        /**
         * Raster size of the last preview, used for the fit scale.
         */
        private int previewColumns;
        private int previewRows;
        /**
         * Output dot counts, which can exceed the preview's; oneToOneZoom uses the columns.
         */
        private int outputColumns;
        private int outputRows;
        /**
         * Selects fullDetailSide rather than previewSide as the raster's longest side.
         */
        private boolean fullDetail;
        /**
         * A 1:1 zoom is pending; show applies it once the full-detail render lands, then clears
         * it.
         */
        private boolean oneToOne;

        /**
         * Renders arrive in whatever order they finish, and a slow one must not overwrite a
         * newer one: every request is stamped, and only the newest lands.
         */
        private int request;
        /**
         * Counts only renders that reached show, not superseded ones.
         */
        private int rendersShown;
        private String lastRenderThread = "";
        /**
         * Null after a render that failed before producing a preview.
         */
        private com.evmevik.burin.core.toolpaths.LaserImagePreview lastPreview;
        /**
         * Both images are null when there is no picture or the last render failed.
         */
        private WritableImage before;
        private WritableImage after;

        /**
         * Pairs a placed image with the bounds of the path that shares its id; the bounds serve as
         * the engraving frame.
         */
        private record Picture(PlacedImage image, Rect2 frame) {}

        /** The longest side of an ordinary preview, in dots. */
        static final int previewSide = 1000;

        /** The longest side of a full-detail (1:1) preview, in dots. */
        static final int fullDetailSide = 3000;

        /**
         * Delay between the last refresh and the render it triggers.
         */
        static final Duration debounce = Duration.millis(150);

        PicturePane(
                AppModel model,
                ToolpathSpec spec,
                java.util.function.Supplier<Double> calculatedSeconds) {
            // Children are stacked 8 points apart: progress row, scroll pane, controls, caption.
            super(8);
            this.model = model;
            this.spec = spec;
            this.calculatedSeconds = calculatedSeconds;
            setPadding(new Insets(16));
            getStyleClass().add("laser-image-pane");

            progress.setMaxWidth(Double.MAX_VALUE);
            progress.setPrefHeight(4);
            progress.setMinHeight(4);

            // Hidden until a render starts.
            progress.setVisible(false);
            // The wrapper keeps a fixed 4-point row, and since the invisible bar stays managed,
            // the row does not collapse between renders.
            StackPane bar = new StackPane(progress);
            bar.setMinHeight(4);
            bar.setPrefHeight(4);

            // The fit width and height are already in the raster's proportions, so the view is
            // sized to them exactly.
            view.setPreserveRatio(false);
            canvas.setStyle("-fx-background-color: white;");
            canvas.setAlignment(Pos.CENTER);
            placeholder.getStyleClass().add("secondary");
            // The placeholder shares the canvas with the image view, and refresh toggles its
            // visibility.
            canvas.getChildren().add(placeholder);

            scroll.setStyle(
                    "-fx-background-color: white; -fx-border-color: rgba(0,0,0,0.2);");
            // Dragging pans the canvas when it is larger than the viewport.
            scroll.setPannable(true);
            VBox.setVgrow(scroll, Priority.ALWAYS);
            // The fit scale depends on the viewport size, so any viewport change re-lays the
            // image.
            scroll.viewportBoundsProperty().addListener((o, oldValue, newValue) -> layoutImage());

            // A trackpad pinch zooms rather than scrolls; Ctrl + scroll works too.
            scroll.addEventFilter(
                    ZoomEvent.ZOOM,
                    e -> {
                        // The slider's value listener then re-lays the image at the new zoom.
                        zoom.setValue(clampZoom(zoom.getValue() * e.getZoomFactor()));
                        e.consume();
                    });
            scroll.addEventFilter(
                    ScrollEvent.SCROLL,
                    e -> {
                        // A scroll without Ctrl or the shortcut key passes through and pans as
                        // usual.
                        if (!(e.isControlDown() || e.isShortcutDown())) return;
                        // Each notch multiplies or divides by 1.1: 1.0 up twice gives 1.1, then
                        // 1.21.
                        zoom.setValue(
                                clampZoom(
                                        zoom.getValue() * (e.getDeltaY() > 0 ? 1.1 : 1 / 1.1)));
                        // Consumed so the scroll pane does not also scroll for the same event.
                        e.consume();
                    });

            ToggleGroup which = new ToggleGroup();
            beforeButton.setToggleGroup(which);
            afterButton.setToggleGroup(which);
            // The after image is shown by default.
            afterButton.setSelected(true);
            for (ToggleButton b : new ToggleButton[] {beforeButton, afterButton}) {
                b.getStyleClass().add("segment");
                UI.help(b, "Before: the picture as placed. After: as it will burn, with every setting applied.");
            }
            // A segmented control always has one side flipped. Deselecting the selected
            // button does not move the selection, it removes it and leaves nothing drawn.
            which.selectedToggleProperty()
                    .addListener(
                            (o, oldToggle, newToggle) -> {
                                // Reselecting the old toggle fires this listener again with a
                                // non-null toggle, which re-lays the image.
                                if (newToggle == null) {
                                    oldToggle.setSelected(true);
                                } else {
                                    layoutImage();
                                }
                            });
            HBox segments = new HBox(0, beforeButton, afterButton);
            segments.getStyleClass().add("segmented");

            zoom.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(zoom, Priority.ALWAYS);
            UI.help(zoom, "Zoom the preview (pinch or Ctrl + scroll works too)");
            // Any zoom change, whether from the slider, the buttons, a pinch or a scroll, re-lays
            // the image.
            zoom.valueProperty().addListener((o, oldValue, newValue) -> layoutImage());
            oneToOneButton.setOnAction(
                    e -> {
                        // The raster already has full detail, so only the zoom changes.
                        if (fullDetail) {
                            zoom.setValue(oneToOneZoom());
                        } else {
                            // Render at full detail first; show() then applies the 1:1 zoom.
                            fullDetail = true;
                            oneToOne = true;
                            refresh();
                        }
                    });
            UI.help(oneToOneButton, "One output dot per screen point, with every dot rendered");
            // Stays disabled until a render succeeds; show enables it and a failed render disables
            // it again.
            oneToOneButton.setDisable(true);
            fitButton.setOnAction(
                    e -> {
                        // A render is needed only when leaving full detail, to fall back to the
                        // smaller preview raster.
                        boolean rerender = fullDetail;
                        // A zoom of 1 is the fit size.
                        zoom.setValue(1);
                        fullDetail = false;
                        oneToOne = false;
                        if (rerender) {
                            refresh();
                        }
                    });
            UI.help(fitButton, "Fit the whole picture in the pane");
            HBox controls = new HBox(10, segments, zoom, oneToOneButton, fitButton);
            controls.setAlignment(Pos.CENTER_LEFT);

            // Two lines: geometry and estimate on top, preview detail below.
            detailLabel.setStyle("-fx-font-size: 10px;");
            VBox caption = new VBox(2, sizeLabel, detailLabel);
            // From top to bottom: progress row, picture, controls, then the two caption lines.
            getChildren().addAll(bar, scroll, controls, caption);

            // The debounce ends in a render on a background thread.
            settle.setOnFinished(e -> render());
            // First render, or the placeholder when the spec has no picture.
            refresh();
        }

        /**
         * For example, 20 becomes 16 and 0.1 becomes 0.25.
         */
        private static double clampZoom(double z) {
            return Math.min(16.0, Math.max(0.25, z));
        }

        /** The engraved picture in the current spec, if any. */
        private Picture picture() {
            // Walks the spec's ids in order. It returns the first id that names both a placed
            // image and a project path, using that path's bounds as the frame. An id with no image
            // is skipped, and an image with no matching path falls through to the next id.
            for (UUID id : spec.pathIDs) {
                PlacedImage img = model.project().image(id);
                if (img == null) continue;
                for (VectorPath p : model.project().paths) {
                    if (p.id.equals(id)) return new Picture(img, p.bounds());
                }
            }
            return null;
        }

        /**
         * With no picture, the view and captions are cleared at once. Otherwise a render is
         * scheduled after the debounce, and the old image stays shown until then.
         */
        void refresh() {
            if (picture() == null) {
                before = null;
                after = null;
                view.setImage(null);
                placeholder.setVisible(true);
                sizeText = "";
                sizeLabel.setText("");
                detailLabel.setText("");
                return;
            }
            placeholder.setVisible(false);
            settle.playFromStart();
        }

        /**
         * Resolves the picture again, since it may have changed during the debounce.
         */
        private void render() {
            Picture pic = picture();
            if (pic == null) return;
            // Stamps this request; a result lands only if no newer render started after it.
            int mine = ++request;
            // Parameters, feed and rapid rate are captured here on the FX thread, before the
            // thread starts.
            ParameterValues params = spec.parameters.copy();
            double feed = spec.tool.feedRate;
            LaserMachine laser = model.selectedLaser();
            // With no laser selected, the rapid rate of LaserMachine.generic() is used.
            double rapid = (laser != null ? laser : LaserMachine.generic()).rapidRate;
            // The longest side of the preview raster, in dots.
            int side = fullDetail ? fullDetailSide : previewSide;
            // Cleared only when the newest render reaches the FX thread.
            progress.setVisible(true);
            Thread t =
                    new Thread(
                            () -> {
                                LaserImagePreview p = null;
                                String problem = null;
                                WritableImage afterImage = null;
                                WritableImage beforeImage = null;
                                double seconds = 0;
                                String thread = Thread.currentThread().getName();
                                try {
                                    // Builds the adjusted raster, the source image and the output
                                    // size for the picture in its frame.
                                    p =
                                            LaserImageStrategy.preview(
                                                    pic.image(), pic.frame(), params, side);
                                    // After comes from the raster's darkness, and before from the
                                    // unadjusted source.
                                    afterImage = burned(p.raster());
                                    beforeImage = plain(p.source());
                                    // The scan angle counts as vertical only when its value is
                                    // "90". The pass count is at least 1, so 0 passes is estimated
                                    // as one.
                                    seconds =
                                            LaserImagePreview.estimateSeconds(
                                                    p.outputColumns(),
                                                    p.outputRows(),
                                                    pic.frame(),
                                                    feed,
                                                    rapid,
                                                    "90".equals(params.string(
                                                            LaserImageStrategy.scanAngle)),
                                                    params.bool(
                                                            LaserImageStrategy.bidirectional),
                                                    params.doubleValue(
                                                            LaserParameters.overscan),
                                                    Math.max(
                                                            1,
                                                            params.integer(LaserParameters.passes)));
                                } catch (RuntimeException e) {
                                    // A message-less exception is reported by its toString
                                    // instead.
                                    problem = e.getMessage() != null ? e.getMessage() : e.toString();
                                }
                                // Effectively-final copies for capture by the FX-thread lambda.
                                final LaserImagePreview preview = p;
                                final String error = problem;
                                final WritableImage afterShown = afterImage;
                                final WritableImage beforeShown = beforeImage;
                                final double secs = seconds;
                                Platform.runLater(
                                        () -> {
                                            if (mine != request) return; // superseded
                                            progress.setVisible(false);
                                            lastRenderThread = thread;
                                            // Hands the results to show, which either displays the
                                            // images or shows the error.
                                            show(preview, afterShown, beforeShown, error, secs);
                                            rendersShown++;
                                        });
                            },
                            "laser-image-preview");
            // A daemon thread does not keep the application alive if it quits mid-render.
            t.setDaemon(true);
            t.start();
        }

        /** Dark ink on the white stock: full power is black. */
        private static WritableImage burned(
                com.evmevik.burin.core.toolpaths.LaserImageRaster r) {
            // One image pixel per raster dot.
            WritableImage img = new WritableImage(r.columns(), r.rows());
            PixelWriter w = img.getPixelWriter();
            float[] d = r.darkness();
            for (int y = 0; y < r.rows(); y++) {
                for (int x = 0; x < r.columns(); x++) {
                    // Darkness is clamped to 0..1 and inverted: 0.25 gives round(255 × 0.75) =
                    // 191, a light gray, and 1 gives 0, black. Dots are stored row by row, so the
                    // index is y × columns + x.
                    int v = Math.round(255 * (1 - Math.min(1, Math.max(0, d[y * r.columns() + x]))));
                    // Opaque gray, with the same value in red, green and blue.
                    w.setArgb(x, y, 0xFF000000 | (v << 16) | (v << 8) | v);
                }
            }
            return img;
        }

        /** The picture as it came, for the before view. */
        private static WritableImage plain(GrayImage g) {
            // One image pixel per source pixel.
            WritableImage img = new WritableImage(g.width, g.height);
            PixelWriter w = img.getPixelWriter();
            for (int y = 0; y < g.height; y++) {
                for (int x = 0; x < g.width; x++) {
                    // Brightness is clamped to 0..1 and not inverted, so 0 is black and 1 is
                    // white; 0.5 gives round(127.5) = 128.
                    int v = Math.round(255 * Math.min(1, Math.max(0, g.pixels[y * g.width + x])));
                    w.setArgb(x, y, 0xFF000000 | (v << 16) | (v << 8) | v);
                }
            }
            return img;
        }

        /** How many renders this editor has shown. */
        int rendersShown() {
            return rendersShown;
        }

        /** The name of the thread the last shown render ran on. */
        String lastRenderThread() {
            return lastRenderThread;
        }

        /** Whether a render is in flight, and the progress bar says so. */
        boolean rendering() {
            return progress.isVisible();
        }

        /** The last shown render's preview. */
        LaserImagePreview lastPreview() {
            return lastPreview;
        }

        /** What is drawn right now: the before or the after image, by the toggle. */
        javafx.scene.image.Image shownImage() {
            return view.getImage();
        }

        /**
         * The adjusted image, or null when there is no picture or the last render failed.
         */
        javafx.scene.image.Image afterImage() {
            return after;
        }

        /**
         * The unadjusted image, or null in the same cases as the after image.
         */
        javafx.scene.image.Image beforeImage() {
            return before;
        }

        /**
         * The top caption line: the geometry and estimate, or the error message after a failed
         * render.
         */
        String captionText() {
            return sizeLabel.getText();
        }

        /** The geometry, without the estimate it shares its line with. */
        String sizeText() {
            return sizeText;
        }

        /** Whether the last preview has fewer dots than the output. */
        boolean reduced() {
            return lastPreview != null && lastPreview.reduced();
        }

        /**
         * Selecting a toggle fires the group's listener, which redraws the chosen image.
         */
        void showBefore(boolean before) {
            (before ? beforeButton : afterButton).setSelected(true);
        }

        /**
         * Runs on the FX thread, only for the newest request.
         */
        private void show(
                LaserImagePreview p,
                WritableImage afterImage,
                WritableImage beforeImage,
                String problem,
                double seconds) {
            // Stored even on failure, when it may be null.
            lastPreview = p;
            // On failure both images and the detail line are cleared, and the message shows in red
            // in place of the caption.
            if (problem != null) {
                before = null;
                after = null;
                view.setImage(null);
                sizeLabel.setText(problem);
                sizeLabel.setStyle("-fx-text-fill: #d70015;");
                detailLabel.setText("");
                oneToOneButton.setDisable(true);
                return;
            }
            this.after = afterImage;
            this.before = beforeImage;
            // Preview dimensions drive the fit scale, and output dimensions drive the 1:1 zoom.
            previewColumns = p.raster().columns();
            previewRows = p.raster().rows();
            outputColumns = p.outputColumns();
            outputRows = p.outputRows();
            // Clears any red error style left by an earlier failure.
            sizeLabel.setStyle("");
            sizeText = p.sizeText();
            // Kept so refreshCaption can rebuild the line later without a new render.
            estimateText = LaserImagePreview.timeText(seconds);
            refreshCaption();
            detailLabel.setText(
                    p.reduced()
                            ? "Preview at fewer dots than the output; the toolpath uses every dot."
                            : "Every output dot is shown.");
            oneToOneButton.setDisable(false);
            // The flag is set by the 1:1 button before a full-detail render.
            if (oneToOne) {
                // Asked for at 1:1; hand over exactly one output dot per screen point.
                zoom.setValue(oneToOneZoom());
                oneToOne = false;
            }
            layoutImage();
        }

        /** Restate the caption against the program's current calculated time. */
        void refreshCaption() {
            // Nothing to restate until a render has set the geometry; refresh empties it when
            // there is no picture.
            if (sizeText.isEmpty()) return;
            sizeLabel.setText(LaserImagePreview.captionText(
                    sizeText, estimateText, calculatedSeconds.get()));
        }

        /**
         * The fit scale maps preview pixels to screen (viewport) pixels.
         */
        private double[] fitSize() {
            // Dimensions are floored at 1 so the division below cannot be by zero before the first
            // render.
            double cols = Math.max(1, previewColumns);
            double rows = Math.max(1, previewRows);
            Bounds b = scroll.getViewportBounds();
            // Until the viewport has bounds, a 400 by 400 viewport is assumed.
            double w = Math.max(1, (b != null ? b.getWidth() : 400));
            double h = Math.max(1, (b != null ? b.getHeight() : 400));
            // The smaller ratio keeps the whole picture visible: a 1000 × 500 preview in an 800 ×
            // 600 viewport gives min(0.8, 1.2) = 0.8, so it is drawn at 800 × 400.
            double scale = Math.min(w / cols, h / rows);
            return new double[] {Math.max(1, cols * scale), Math.max(1, rows * scale)};
        }

        /** At this zoom one output dot is one screen point, so nothing is averaged away. */
        private double oneToOneZoom() {
            double cols = Math.max(1, previewColumns);
            double rows = Math.max(1, previewRows);
            Bounds b = scroll.getViewportBounds();
            double w = Math.max(1, (b != null ? b.getWidth() : 400));
            double h = Math.max(1, (b != null ? b.getHeight() : 400));
            double fitScale = Math.min(w / cols, h / rows);
            // For example, 3000 output columns over a 1000-column preview is 3 output dots per
            // preview dot. With a fit scale of 0.8 the zoom is 3 / 0.8 = 3.75, and the clamp caps
            // it at 16.
            double dotsPerPreviewDot = Math.max(1, outputColumns) / cols;
            // Hand zoom() the factor that makes one output dot one screen point.
            return clampZoom(dotsPerPreviewDot / fitScale);
        }

        /** Size the raster to its fit scale times the zoom, set the image and the canvas. */
        private void layoutImage() {
            // The Before toggle chooses the unadjusted image; otherwise the adjusted one is shown.
            WritableImage shown = beforeButton.isSelected() ? before : after;
            view.setImage(shown);
            // With no image there is nothing to size, and the view has just been cleared.
            if (shown == null) return;
            double[] fit = fitSize();
            double z = zoom.getValue();
            // Fit size times zoom: 800 × 400 at zoom 2 draws 1600 × 800.
            view.setFitWidth(fit[0] * z);
            view.setFitHeight(fit[1] * z);
            // Smooth only when scaling down; upscaled dots stay sharp.
            view.setSmooth(fit[0] * z < previewColumns);
            Bounds b = scroll.getViewportBounds();
            // The canvas is never smaller than the viewport, so a small picture sits centered on
            // white. A larger one extends the canvas so the scroll pane can pan over it.
            if (b != null) {
                canvas.setMinWidth(Math.max(b.getWidth(), fit[0] * z));
                canvas.setMinHeight(Math.max(b.getHeight(), fit[1] * z));
            }
        }
    }

    // ---- the adjustments ---------------------------------------------------------------

    /**
     * The image adjustments, all applied to the preview, grouped under one heading with a
     * reset button.
     */
    static final class AdjustSection {
        /**
         * Shared with the preview; every edit is written into its parameters.
         */
        private final ToolpathSpec spec;
        /**
         * Run after each user edit and after a reset, but not during sync.
         */
        private final Runnable changed;
        /**
         * One runnable per control that copies the spec's current value back into that control.
         */
        private final List<Runnable> syncs = new ArrayList<>();
        private final Button reset = new Button("Reset adjustments");
        private final VBox node;
        /** Every built control row, by parameter key, so the hidden ones can be hidden. */
        private final Map<String, Node> rowsByKey = new LinkedHashMap<>();
        /**
         * True while the sync runnables run, so listeners fired by programmatic updates neither
         * write back nor call changed.
         */
        private boolean syncing = false;

        /** Whether a parameter is shown by this section rather than the generic form. */
        static boolean owns(ParameterDescriptor d, ToolpathSpec spec) {
            // Owned when the spec is the laser image kind and the parameter is in the Adjust
            // section, or when LaserFormRows claims it.
            return (spec.kind.equals(LaserImageStrategy.kindID) && "Adjust".equals(d.section()))
                    || LaserFormRows.owns(d, spec);
        }

        AdjustSection(ToolpathSpec spec, Runnable changed) {
            this.spec = spec;
            this.changed = changed;
            List<Node> rows = new ArrayList<>();
            // Rows are built and kept in the order of adjustParameters, and each is recorded by
            // key for hiding.
            for (ParameterDescriptor d : LaserImageStrategy.adjustParameters()) {
                Node r = row(d);
                rowsByKey.put(d.key(), r);
                rows.add(r);
            }
            reset.getStyleClass().add("small");
            // Writes each adjustment's default, then syncs the controls, and calls changed once
            // rather than once per parameter.
            reset.setOnAction(
                    e -> {
                        for (ParameterDescriptor d : LaserImageStrategy.adjustParameters()) {
                            spec.parameters.put(d.key(), d.defaultValue());
                        }
                        sync();
                        changed.run();
                    });
            UI.help(reset, "Put every adjustment back to its default: the picture as placed");
            Region gap = new Region();
            HBox.setHgrow(gap, Priority.ALWAYS);
            HBox footer = new HBox(8, gap, reset);
            footer.setAlignment(Pos.CENTER_RIGHT);
            rows.add(footer);
            // The rows and the reset footer go under the single Adjust heading.
            VBox group = UI.chipGroup("Adjust", rows.toArray(new Node[0]));
            Label order =
                    UI.caption(
                            "Applied in this order: blur, levels, exposure,"
                                    + " brightness and contrast, gamma, shadows and"
                                    + " highlights, burn compensation, sharpen,"
                                    + " invert. The preview shows the result as you go.");
            order.setPadding(new Insets(4, 14, 0, 14));
            node = new VBox(4, group, order);
            // Brings the hidden rows, bold labels and reset button into line with the spec's
            // current values.
            sync();
        }

        Node node() {
            return node;
        }

        /**
         * Pushes the spec's values into every control, then updates which rows show and whether
         * reset is enabled.
         */
        void sync() {
            syncing = true;
            // The finally clears the flag even if a sync runnable throws, so later user edits are
            // not ignored.
            try {
                for (Runnable r : syncs) r.run();
            } finally {
                syncing = false;
            }
            // Rows for parameters that do not apply are hidden and take no space.
            Set<String> hidden = new LaserImageStrategy().hiddenParameters(spec);
            // The set of hidden keys is read fresh on each sync, since a change to one value can
            // hide or show other rows.
            rowsByKey.forEach(
                    (key, rowNode) -> {
                        boolean shown = !hidden.contains(key);
                        rowNode.setVisible(shown);
                        rowNode.setManaged(shown);
                    });
            // Reset is enabled only when at least one adjustment's value differs, by equals, from
            // its default.
            boolean any = false;
            for (ParameterDescriptor d : LaserImageStrategy.adjustParameters()) {
                if (!spec.parameters.value(d).equals(d.defaultValue())) {
                    any = true;
                    break;
                }
            }
            reset.setDisable(!any);
        }

        /**
         * Called by every control after it writes the spec. Syncing first updates labels, reset
         * and row visibility before the rest of the editor is told.
         */
        private void edited() {
            if (syncing) return;
            sync();
            changed.run();
        }

        /**
         * The control is chosen by the parameter's kind, and the help caption and id are added
         * after it.
         */
        private Node row(ParameterDescriptor d) {
            VBox row = new VBox(3);
            row.setAlignment(Pos.CENTER_LEFT);
            Node control;
            switch (d.kind().type()) {
                // Stored as a fraction and shown times 100 with no decimals, so 0.25 reads as 25%.
                case percent ->
                        control =
                                numberRow(
                                        d,
                                        100,
                                        "%",
                                        0, LaserImageStrategy.sliderStep(d));
                // Shown as stored, with two decimals and the descriptor's unit.
                case number ->
                        control =
                                numberRow(
                                        d,
                                        1,
                                        d.kind().unit(),
                                        2, LaserImageStrategy.sliderStep(d));
                // A switch-styled check box that writes its boolean straight into the spec.
                case bool -> {
                    CheckBox c = new CheckBox();
                    c.getStyleClass().add("switch");
                    c.setAccessibleText(d.label());
                    c.setSelected(spec.parameters.bool(d));
                    c.selectedProperty()
                            .addListener(
                                    (o, a, b) -> {
                                        // Ignored during sync, when the value came from the spec
                                        // itself.
                                        if (!syncing) {
                                            spec.parameters.set(d.key(), b.booleanValue());
                                            edited();
                                        }
                                    });
                    syncs.add(() -> c.setSelected(spec.parameters.bool(d)));
                    // The label toggles the switch when clicked, and wraps instead of clipping.
                    Label l = new Label(d.label());
                    l.setWrapText(true);
                    l.setMaxWidth(Double.MAX_VALUE);
                    l.setMinWidth(0);
                    l.setOnMouseClicked(
                            e -> {
                                // fire toggles the box, and its listener then writes the spec.
                                if (!c.isDisabled()) c.fire();
                            });
                    HBox.setHgrow(l, Priority.ALWAYS);
                    HBox h = new HBox(12, l, c);
                    h.setAlignment(Pos.CENTER_LEFT);
                    control = h;
                }
                case choice -> {
                    ComboBox<ParameterDescriptor.Choice> combo = new ComboBox<>();
                    // A choice with no options gives an empty list, so the combo starts empty.
                    List<ParameterDescriptor.Choice> options =
                            d.kind().options() != null
                                    ? d.kind().options()
                                    : List.of();
                    // Options are listed in DisplayOrder by their labels, independent of the
                    // descriptor's own order.
                    combo.getItems()
                            .setAll(
                                    com.evmevik.burin.core.DisplayOrder.sorted(
                                            options, ParameterDescriptor.Choice::label));
                    // Each choice is displayed by its label.
                    combo.setConverter(
                            new StringConverter<>() {
                                @Override
                                public String toString(ParameterDescriptor.Choice c) {
                                    return c == null ? "" : c.label();
                                }

                                @Override
                                public ParameterDescriptor.Choice fromString(String s) {
                                    return null;
                                }
                            });
                    // Selects the option whose value equals the stored string. If none matches,
                    // the combo keeps whatever it showed before.
                    Runnable pick =
                            () -> {
                                String current = spec.parameters.string(d);
                                for (ParameterDescriptor.Choice choice : options) {
                                    if (choice.value().equals(current)) {
                                        combo.setValue(choice);
                                    }
                                }
                            };
                    pick.run();
                    combo.valueProperty()
                            .addListener(
                                    (o, a, b) -> {
                                        // A null selection is ignored, and so is any change during
                                        // sync.
                                        if (b != null && !syncing) {
                                            spec.parameters.set(d.key(), b.value());
                                            edited();
                                        }
                                    });
                    syncs.add(pick);
                    Label l = new Label(d.label());
                    l.setMinWidth(Region.USE_PREF_SIZE);
                    l.getStyleClass().add("form-label");
                    Region gap = new Region();
                    HBox.setHgrow(gap, Priority.ALWAYS);
                    HBox h = new HBox(8, l, gap, combo);
                    h.setAlignment(Pos.CENTER_LEFT);
                    control = h;
                }
                // Any other kind gets the generic form row in millimeters, wired to edited. It
                // does not register a sync runnable here.
                default ->
                        control =
                                ParameterForm.row(
                                        d,
                                        spec.parameters,
                                        Units.millimeters,
                                        this::edited);
            }
            row.getChildren().add(control);
            // Help text, when present, adds a caption below the control.
            if (d.help() != null) {
                row.getChildren().add(ToolpathEditor.caption(d.help(), d.detail()));
            }
            // The row id is "adjust-" followed by the parameter key.
            row.setId("adjust-" + d.key());
            return row;
        }

        /**
         * Rounds a value to the nearest step, then to nine decimal places so floating-point
         * error from the multiplication does not leave it just off the step.
         */
        static double snapped(double v, double step) {
            // For example, v = 0.30000000000000004 and step 0.1: v / step rounds to 3, and 3 × 0.1
            // is again 0.30000000000000004. × 1e9 rounds to 300000000, and ÷ 1e9 gives 0.3.
            return Math.round(Math.round(v / step) * step * 1e9) / 1e9;
        }

        /**
         * A label, a slider and a number field for one numeric parameter, shown multiplied
         * by {@code scale}.
         */
        private Node numberRow(
                ParameterDescriptor d,
                double scale,
                String unit,
                int fraction,
                double step) {
            // A parameter without a range uses 0 to 1.
            ClosedRange r = d.range();
            double lo = (r != null ? r.lowerBound() : 0);
            double hi = (r != null ? r.upperBound() : 1);
            Label l = new Label(d.label());
            l.setMinWidth(110);
            l.getStyleClass().add("form-label");
            // The starting value is clamped into the range, so a stored 1.5 with range 0..1 starts
            // the slider at 1.
            Slider s =
                    new Slider(
                            lo, hi, Math.max(lo, Math.min(hi, spec.parameters.doubleValue(d))));
            s.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(s, Priority.ALWAYS);
            // With a step, the slider snaps to tick marks one step apart.
            if (step > 0) {
                s.setSnapToTicks(true);
                s.setMajorTickUnit(step);
                s.setMinorTickCount(0);
            }
            Fields.NumberField field =
                    new Fields.NumberField(
                            "",
                            () -> spec.parameters.doubleValue(d) * scale,
                            v -> {
                                // Typed values are divided by the scale and clamped, so typing 150
                                // into a percent field with range 0..1 stores 1.0.
                                spec.parameters.set(d.key(), Math.max(lo, Math.min(hi, v / scale)));
                                edited();
                            },
                            fraction,
                            unit,
                            24);
            // Keep the number field from shrinking below a readable width.
            field.field().setPrefColumnCount(4);
            field.field().setMinWidth(56);
            s.valueProperty()
                    .addListener(
                            (o, a, b) -> {
                                // Ignored when sync moved the slider.
                                if (syncing) return;
                                double v = b.doubleValue();
                                // Snapping keeps stored values on the step even when the slider
                                // reports a value between ticks.
                                if (step > 0) v = snapped(v, step);
                                // An unchanged value is skipped, so no redundant write or changed
                                // call follows.
                                if (Math.abs(spec.parameters.doubleValue(d) - v) < 1e-9) return;
                                // The value is clamped to the range before it is stored.
                                spec.parameters.set(d.key(), Math.max(lo, Math.min(hi, v)));
                                edited();
                            });
            // Sync moves the slider and refreshes the field from the spec. It bolds the label
            // whenever the value differs from its default.
            syncs.add(
                    () -> {
                        double v = spec.parameters.doubleValue(d);
                        s.setValue(Math.max(lo, Math.min(hi, v)));
                        field.refresh();
                        l.setStyle(
                                spec.parameters.value(d).equals(d.defaultValue())
                                        ? ""
                                        : "-fx-font-weight: bold;");
                    });
            // Label, slider and field share one line, and the slider takes the spare width.
            HBox h = new HBox(8, l, s, field);
            h.setAlignment(Pos.CENTER_LEFT);
            return h;
        }
    }
}
