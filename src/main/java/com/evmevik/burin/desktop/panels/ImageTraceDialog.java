/*
 * Turns a bitmap into traced vector loops in a modal window and adds them to the design. The image
 * comes from a file, a paste, a drop, or an AI image generator running on a background thread.
 * setImage decodes it into a GrayImage and a JavaFX preview, then calls optionsChanged. Option
 * changes wait 120 ms to settle, then retrace runs BitmapTracer on a daemon thread and posts the
 * result back through Platform.runLater, dropping stale results by comparing a generation counter.
 * refresh rebuilds every visible control from the fields, and draw paints the canvas. With a
 * TraceSeed, the result lands on the seed's frame instead of being placed at widthMM.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.BitmapTracer;
import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.TraceOptions;
import com.evmevik.burin.core.TraceResult;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.cloudfiles.CloudFileKind;
import com.evmevik.burin.core.extensions.ChatAttachment;
import com.evmevik.burin.core.extensions.ImageGenerationRequest;
import com.evmevik.burin.core.extensions.ImageGenerator;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;
import com.evmevik.burin.core.extensions.ImagePromptStyle;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.AttachmentIssue;
import com.evmevik.burin.desktop.model.CloudPick;
import com.evmevik.burin.desktop.model.Dialogs;
import com.evmevik.burin.desktop.model.ImageTrace;
import com.evmevik.burin.desktop.model.TraceSeed;
import com.evmevik.burin.desktop.platform.FxImages;
import com.evmevik.burin.kit.Fields;
import com.evmevik.burin.kit.Palette;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.StringConverter;

/** Image to Vectors. */
public final class ImageTraceDialog {
    private final AppModel model;
    private final Stage stage = new Stage();

    /**
     * Picks which controls sourceBox shows; refresh rebuilds them only when this differs from
     * shownSource.
     */
    private ImageTrace.Source source = ImageTrace.Source.generate;

    private ImageTrace.Shape shape = ImageTrace.Shape.material;

    /**
     * The running generator thread, or null; updateGenerate treats non-null as busy, and only the
     * FX-thread callback of that same thread clears it.
     */
    private Thread generation;

    /**
     * Message for the red preview label; null hides it. Failures set it, and a successful setImage
     * or a started generation clears it.
     */
    private String error;

    /**
     * The raw bytes as received, written back unchanged by Save Image; non-null shows that button.
     */
    private byte[] imageData;

    /**
     * Grayscale input for the tracer; null means there is nothing to trace and traced is cleared.
     */
    private GrayImage image;

    /**
     * JavaFX copy of the image for display, left null when JavaFX cannot decode the bytes.
     */
    private Image preview;

    private String imageName = "";

    private final TraceOptions options = new TraceOptions();

    /**
     * Latest trace result whose generation was current when it arrived; null makes draw show only
     * the faded preview.
     */
    private TraceResult traced;

    /**
     * True from the moment a change schedules a trace until its matching result is applied; passed
     * to the footer summary.
     */
    private boolean tracing = false;

    private boolean showImage = true;

    /**
     * Target width in millimetres; 0 means unset until present fills in the job's default.
     */
    private double widthMM = 0;

    /**
     * Image and options of the last scheduled trace, so a repeated identical change does not
     * retrace.
     */
    private ImageTrace.TraceKey traceKey;

    /**
     * Restarted on every change, so tracing begins only 120 ms after the last slider move.
     */
    private final PauseTransition settle = new PauseTransition(Duration.millis(120));

    /**
     * Bumped for each accepted change; a trace result is applied only if this still equals the
     * value captured when it started.
     */
    private int traceGeneration = 0;

    private static final KeyCombination pasteKey =
        KeyCombination.keyCombination("Shortcut+V");

    private final EnumMap<ImageTrace.Source, ToggleButton> sourceButtons =
        new EnumMap<>(ImageTrace.Source.class);

    private final VBox sourceBox = new VBox(8);

    private final Canvas canvas = new Canvas();

    private final Label placeholder = new Label();

    private final Label errorLabel = new Label();

    private final CheckBox showImageBox = new CheckBox("Show image");

    private final Label footerNote = UI.caption("");

    private final Button saveImage = new Button("Save Image\u2026");

    private final Button addButton = new Button("Add to Design");

    private final Label heightLabel = new Label();

    private final Button generateButton = new Button("Generate");

    private final List<ChatAttachment> references = new ArrayList<>();

    private final List<AttachmentIssue> referenceIssues = new ArrayList<>();

    private final HBox generatingRow = new HBox(8);

    private Fields.LengthField widthField;

    /**
     * One runnable per slider that pushes the current option value back into the slider, clamped
     * to its range; run after code changes options directly.
     */
    private final List<Runnable> sliderSync = new ArrayList<>();

    private final TraceSeed seed;

    private HBox heightRow;

    /**
     * Source whose controls sourceBox currently holds; null at first so the first refresh builds
     * them.
     */
    private ImageTrace.Source shownSource;

    private ImageTraceDialog(AppModel model, TraceSeed seed) {
        this.model = model;
        this.seed = seed;
        // Set before the controls exist, so the invert checkbox starts checked for a light-area
        // seed.
        if (seed != null && seed.traceLightAreas()) options.invert = true;
    }

    public static void show(Window owner, AppModel model) {
        new ImageTraceDialog(model, null).present(owner);
    }

    public static void show(Window owner, AppModel model, TraceSeed seed) {
        new ImageTraceDialog(model, seed).present(owner);
    }

    private void present(Window owner) {
        stage.initOwner(owner);
        // Window-modal, so the owner stays blocked until this closes.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("Image to Vectors");

        if (widthMM == 0) widthMM = ImageTrace.defaultWidth(model.project().job);
        // The debounce ends by starting a background trace.
        settle.setOnFinished(e -> retrace());

        VBox controls = controls();
        ScrollPane scroll = new ScrollPane(controls);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setStyle("-fx-background: white; -fx-background-color: white;");
        scroll.setPrefWidth(340);
        scroll.setMinWidth(340);
        StackPane previewPane = previewPane();
        HBox.setHgrow(previewPane, Priority.ALWAYS);
        HBox top = new HBox(scroll, new Separator(Orientation.VERTICAL), previewPane);
        VBox.setVgrow(top, Priority.ALWAYS);
        BorderPane root = new BorderPane();
        root.setCenter(top);
        VBox bottom = new VBox(new Separator(), footer());
        root.setBottom(bottom);

        Scene scene = new Scene(root, 900, 720);
        // Reuses the owner's stylesheets so the dialog matches it; with no owner scene none are
        // added.
        scene.getStylesheets()
            .addAll(owner != null && owner.getScene() != null
                ? owner.getScene().getStylesheets()
                : List.of());
        stage.setScene(scene);
        // Off the text controls, the paste shortcut pastes an image (text
        // fields keep their own paste).
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (pasteKey.match(e) && !(scene.getFocusOwner() instanceof TextInputControl)) {
                pasteImage();
                e.consume();
            }
        });
        // Interrupting makes the generator thread treat its result as canceled, so nothing is
        // applied after closing.
        stage.setOnHidden(e -> { if (generation != null) generation.interrupt(); });

        // The first refresh builds the source controls and toggle state before any seed or
        // handed-over image is applied.
        refresh();
        if (seed != null) {
            // The seed's bitmap traces onto its frame.
            source = ImageTrace.Source.file;
            widthMM = seed.frame().width();
            setImage(seed.png(), seed.name());
            if (seed.threshold() != null) {
                // Clamped to the slider's 0.05 to 0.95 range, e.g. 1.2 becomes 0.95. This runs
                // after setImage reset the threshold to 0.5, so the seed's value wins and the
                // second optionsChanged reschedules the trace.
                options.threshold =
                    Math.min(0.95, Math.max(0.05, seed.threshold().doubleValue()));
                for (Runnable r : sliderSync) r.run();
                optionsChanged();
            }
            refresh();
        } else if (model.traceImageSeed != null) {
            // A one-shot image path handed over by the model.
            var url = model.traceImageSeed;
            model.traceImageSeed = null;
            source = ImageTrace.Source.file;
            load(url);
            refresh();
        }
        // Blocks until the window closes.
        stage.showAndWait();
    }

    private List<ImageGenerator> generators() { return ImageTrace.generators(model); }

    private ImageGenerator generator() {
        // Chooses among installed generators by the AI provider id.
        return ImageTrace.generator(generators(), model.ai.providerID());
    }

    private String prompt() {
        // The last prompt, persisted in defaults; empty when none was saved.
        var s = model.defaults.string("trace.prompt");
        return s != null ? s : "";
    }

    private ImagePromptStyle style() {
        var id = model.defaults.string("trace.style");
        // Falls back to the stencil style when no style was saved.
        return ImageTrace.style(id != null ? id : ImagePromptStyle.stencil.id());
    }

    // MARK: Controls

    private VBox controls() {
        var group = new ToggleGroup();
        var picker = new HBox();
        // One toggle per source; the handler writes source and lets refresh swap the controls.
        for (var s : ImageTrace.Source.values()) {
            ToggleButton b = new ToggleButton(s.rawValue);
            b.setToggleGroup(group);
            b.setSelected(s == source);
            b.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(b, Priority.ALWAYS);
            b.setOnAction(e -> {
                // Clicking the selected toggle keeps it selected.
                if (!b.isSelected()) b.setSelected(true);
                source = s;
                refresh();
            });
            picker.getChildren().add(b);
            sourceButtons.put(s, b);
        }

        var invert = new CheckBox("Trace light areas instead");
        invert.setSelected(options.invert);
        invert.setOnAction(e -> {
            options.invert = invert.isSelected();
            optionsChanged();
        });
        // Specks and detail read and write through ImageTrace helpers rather than TraceOptions
        // fields directly.
        var trace = UI.group("Trace",
            slider("Threshold", 0.05, 0.95,
                () -> options.threshold, v -> options.threshold = v),
            slider("Smoothing", 0, 4,
                () -> options.smoothing, v -> options.smoothing = v),
            slider("Ignore specks", 0, 30,
                () -> ImageTrace.specks(options), v -> ImageTrace.setSpecks(options, v)),
            slider("Detail", 0, 2.4,
                () -> ImageTrace.detail(options), v -> ImageTrace.setDetail(options, v)),
            invert);

        // Size: width + read-only height, units-aware. With a seed the
        // vectors land on its frame, so only the frame's facts show.
        widthField = new Fields.LengthField("Width",
            () -> widthMM, v -> { widthMM = v; refresh(); }, model.units());
        heightRow = UI.groupRow("Height", heightLabel);
        VBox size;
        if (seed != null) {
            var u = model.units();
            size = UI.group("Size", UI.caption(
                "The vectors land on " + seed.frameName() + ": "
                    + u.format(seed.frame().width()) + " \u00d7 "
                    + u.format(seed.frame().height()) + " " + u.abbreviation() + "."));
        } else {
            size = UI.group("Size", widthField, heightRow);
            // Ties the row before heightRow to its visibility, so both leave the layout while no
            // trace exists.
            hideWithRow(heightRow);
        }

        VBox box = new VBox(18, picker, sourceBox, trace, size);
        box.setPadding(new Insets(14));
        return box;
    }

    /** A titled slider row that keeps its model value. */
    private HBox slider(String title, double min, double max, DoubleSupplier get, DoubleConsumer set) {
        Label l = new Label(title);
        l.getStyleClass().add("form-label");
        l.setPrefWidth(96);
        l.setMinWidth(96);
        // The starting value is clamped so an out-of-range option cannot place the knob outside
        // the track.
        Slider s = new Slider(min, max, Math.max(min, Math.min(max, get.getAsDouble())));
        s.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(s, Priority.ALWAYS);
        // Fires for user drags and for programmatic setValue from sliderSync whenever the value
        // actually changes, so both paths reach optionsChanged.
        s.valueProperty().addListener((obs, o, n) -> {
            set.accept(n.doubleValue());
            optionsChanged();
        });
        sliderSync.add(() -> s.setValue(Math.max(min, Math.min(max, get.getAsDouble()))));
        HBox h = new HBox(12, l, s);
        h.setAlignment(Pos.CENTER_LEFT);
        return h;
    }

    private static void hideWithRow(javafx.scene.Node row) {
        // Works only when the row sits in a Pane and has a preceding sibling; otherwise nothing is
        // bound.
        if (!(row.getParent() instanceof javafx.scene.layout.Pane panel)) return;
        int i = panel.getChildren().indexOf(row);
        if (i < 1) return;
        javafx.scene.Node line = panel.getChildren().get(i - 1);
        // The preceding node follows the row's visibility, and both stop taking space when hidden.
        line.visibleProperty().bind(row.visibleProperty());
        line.managedProperty().bind(row.visibleProperty());
        row.managedProperty().bind(row.visibleProperty());
    }

    private void rebuildSourceBox() {
        // Cleared and rebuilt whole on each source switch, so controls never accumulate.
        sourceBox.getChildren().clear();
        if (source == ImageTrace.Source.file) {
            var note = UI.caption(
                "PNG, JPEG, GIF, BMP\u2026 Dark areas become shapes. Drop an image "
                    + "or image file on the preview, or paste one.");
            note.setWrapText(true);
            var paste = UI.help(UI.button("Paste Image", this::pasteImage),
                pasteKey.getDisplayText() + " pastes the clipboard's image or image file.");
            sourceBox.getChildren()
                .add(UI.group(null,
                    new HBox(8, UI.button("Choose Image\u2026", this::chooseFile), paste),
                    note));
            return;
        }

        // Generate: prompt + references + style + shape + generator.
        var prompt = new TextArea(prompt());
        prompt.setPromptText("e.g. a leaping trout");
        prompt.setPrefRowCount(3);
        prompt.setWrapText(true);
        // Every keystroke persists the prompt and re-checks whether Generate may be enabled.
        prompt.textProperty().addListener((obs, o, n) -> {
            model.defaults.set("trace.prompt", n);
            updateGenerate();
        });
        var style = new ComboBox<ImagePromptStyle>();
        style.getItems().setAll(DisplayOrder.sorted(ImagePromptStyle.all, ImagePromptStyle::name));
        style.setConverter(new StringConverter<>() {
            public String toString(ImagePromptStyle s) { return s == null ? "" : s.name(); }
            // Only the display direction is needed; nothing converts text back into a style.
            public ImagePromptStyle fromString(String s) { return null; }
        });
        style.setValue(style());
        style.setOnAction(e -> {
            if (style.getValue() != null)
                model.defaults.set("trace.style", style.getValue().id());
            updateGenerate();
        });
        var shapeBox = new ComboBox<ImageTrace.Shape>();
        shapeBox.getItems().setAll(
            DisplayOrder.sorted(List.of(ImageTrace.Shape.values()), s -> s.rawValue));
        shapeBox.setConverter(new StringConverter<>() {
            public String toString(ImageTrace.Shape s) { return s == null ? "" : s.rawValue; }
            public ImageTrace.Shape fromString(String s) { return null; }
        });
        shapeBox.setValue(shape);
        shapeBox.setOnAction(e -> {
            // Stored only; the shape is read when the next generation request is built.
            if (shapeBox.getValue() != null) shape = shapeBox.getValue();
        });

        // generateButton is a field reused across rebuilds, so its setup is reapplied each time.
        generateButton.setText("Generate");
        generateButton.setGraphic(Icons.node("sparkles", 14));
        generateButton.setGraphicTextGap(6);
        generateButton.setDefaultButton(false);
        generateButton.setOnAction(e -> generate());
        var spin = new ProgressIndicator();
        spin.setPrefSize(16, 16);
        Button stop = new Button("Stop");
        stop.setOnAction(e -> { if (generation != null) generation.interrupt(); });
        // setAll replaces the row's children, so rebuilding does not duplicate the spinner or Stop
        // button.
        generatingRow.getChildren()
            .setAll(spin, UI.caption("Generating\u2026"), stop);
        generatingRow.setAlignment(Pos.CENTER_LEFT);

        var promptRow = new StackPane(prompt);
        promptRow.setPadding(new Insets(10, 0, 6, 0));
        var actions = new HBox(generateButton, generatingRow);
        actions.setAlignment(Pos.CENTER_LEFT);
        var g = generator();
        Label who;
        if (g != null) {
            String m = model.ai.model(g);
            // Shows the configured model, or "server default" when the model string is empty.
            who = UI.caption(g.name() + " · " + (m.isEmpty() ? "server default" : m));
        } else {
            who = UI.caption(
                "No image generator is installed. Turn on the AI plugin to generate images.");
            who.setWrapText(true);
        }
        // The reference lists are fields, so attachments survive switching sources; the support
        // check runs each time it is asked.
        var refs = new AttachmentControls.ReferenceImages(model, prompt,
            () -> generator() != null && generator().supportsReferenceImages(),
            references, referenceIssues);
        sourceBox.getChildren()
            .add(UI.group(null, promptRow, refs,
                UI.groupRow("Style", style), UI.groupRow("Shape", shapeBox),
                actions, who));
        updateGenerate();
    }

    private void updateGenerate() {
        // Swaps the Generate button for the spinner row while a generation thread exists.
        boolean busy = generation != null;
        generateButton.setVisible(!busy);
        generateButton.setManaged(!busy);
        generatingRow.setVisible(busy);
        generatingRow.setManaged(busy);
        generateButton.setDisable(!ImageTrace.canGenerate(generator(), prompt(), style()));
    }

    // MARK: Preview

    private StackPane previewPane() {
        var holder = new Pane(canvas);
        // The canvas tracks its holder's size and redraws on every resize.
        canvas.widthProperty().bind(holder.widthProperty());
        canvas.heightProperty().bind(holder.heightProperty());
        canvas.widthProperty().addListener(o -> draw());
        canvas.heightProperty().addListener(o -> draw());
        placeholder.getStyleClass().add("secondary");
        errorLabel.setWrapText(true);
        errorLabel.setTextFill(Color.WHITE);
        errorLabel.setPadding(new Insets(10));
        errorLabel.setStyle(
            "-fx-background-color: rgba(255,59,48,0.85); -fx-background-radius: 8;");
        showImageBox.setSelected(showImage);
        showImageBox.setOnAction(e -> { showImage = showImageBox.isSelected(); draw(); });
        // Stacking order puts the canvas at the bottom, with placeholder, error and checkbox drawn
        // above it.
        StackPane pane = new StackPane(holder, placeholder, errorLabel, showImageBox);
        StackPane.setAlignment(errorLabel, Pos.BOTTOM_CENTER);
        StackPane.setMargin(errorLabel, new Insets(16));
        StackPane.setAlignment(showImageBox, Pos.TOP_RIGHT);
        StackPane.setMargin(showImageBox, new Insets(10));
        pane.setStyle("-fx-background-color: white;");
        pane.setMinWidth(460);
        // A drop on the preview works in any source mode.
        pane.setOnDragOver(e -> {
            var db = e.getDragboard();
            // Copy is accepted only when files or an image are offered; the drop handler then lets
            // take decide.
            if (db.hasFiles() || db.hasImage())
                e.acceptTransferModes(TransferMode.COPY);
            e.consume();
        });
        pane.setOnDragDropped(e -> {
            var db = e.getDragboard();
            // The drop counts as completed only when take used a file or a valid bitmap.
            e.setDropCompleted(take(db.hasFiles() ? db.getFiles() : List.of(),
                db.hasImage() ? db.getImage() : null, "Dropped image"));
            e.consume();
        });
        return pane;
    }

    private void draw() {
        GraphicsContext g = canvas.getGraphicsContext2D();
        double w = canvas.getWidth(), h = canvas.getHeight();
        g.clearRect(0, 0, w, h);
        double inset = 16;
        if (traced == null) {
            if (preview != null) {
                // Before a trace exists, the preview is fitted inside a 16 px inset at 60% alpha.
                // On an 800×600 canvas a 1000×500 image gets s = min(768/1000, 568/500) = 0.768,
                // so it is drawn 768×384 at (16, 108).
                double s = Math.min((w - 2 * inset) / preview.getWidth(),
                    (h - 2 * inset) / preview.getHeight());
                double iw = preview.getWidth() * s, ih = preview.getHeight() * s;
                g.setGlobalAlpha(0.6);
                g.drawImage(preview, (w - iw) / 2, (h - ih) / 2, iw, ih);
                g.setGlobalAlpha(1);
            }
            return;
        }
        double iw = traced.imageWidth, ih = traced.imageHeight;
        // Scales the trace's own image size the same way, so paths and preview share one mapping.
        double s = Math.min((w - 2 * inset) / iw, (h - 2 * inset) / ih);
        // Stops when the canvas is too small or not yet laid out, since zero, negative and NaN
        // scales all fail s > 0.
        if (!(s > 0)) return;
        double ox = (w - iw * s) / 2, oy = (h - ih * s) / 2;
        // Sheet with a page shadow, then the source faded beneath the paths.
        g.save();
        g.setEffect(new DropShadow(3, Color.rgb(0, 0, 0, 0.15)));
        g.setFill(Color.WHITE);
        g.fillRect(ox, oy, iw * s, ih * s);
        g.restore();
        boolean withImage = showImage && preview != null;
        if (withImage) {
            g.setGlobalAlpha(0.35);
            g.drawImage(preview, ox, oy, iw * s, ih * s);
            g.setGlobalAlpha(1);
        }
        // All loops go into one path so a single even-odd fill can cut holes.
        g.beginPath();
        for (List<Vec2> loop : traced.loops) {
            // Loops of two points or fewer enclose no area and are skipped.
            if (loop.size() <= 2) continue;
            for (int i = 0; i < loop.size(); i++) {
                double x = ox + loop.get(i).x() * s;
                // Trace y is up; canvas y is down.
                double y = oy + (ih - loop.get(i).y()) * s;
                if (i == 0) g.moveTo(x, y);
                else g.lineTo(x, y);
            }
            g.closePath();
        }
        // Even-odd makes a loop inside another a hole rather than a second fill.
        g.setFillRule(FillRule.EVEN_ODD);
        // The fill is lighter over the image so the source stays visible through the shapes.
        g.setFill(Color.rgb(0, 0, 0, withImage ? 0.6 : 0.9));
        g.fill();
        g.setStroke(Palette.controlAccentColor);
        g.setLineWidth(1);
        g.stroke();
    }

    // MARK: Footer

    private HBox footer() {
        saveImage.setOnAction(e -> saveImage());
        Button cancel = new Button("Cancel");
        cancel.setCancelButton(true);
        cancel.setOnAction(e -> stage.close());
        addButton.setDefaultButton(true);
        addButton.setOnAction(e -> {
            // A seeded trace goes onto the seed's frame; otherwise it is scaled to widthMM. With
            // no trace the dialog only closes.
            if (traced != null && seed != null)
                model.addTracedVectors(traced, seed);
            else if (traced != null)
                ImageTrace.addToDesign(model, traced, widthMM);
            stage.close();
        });
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox f = new HBox(8, footerNote, saveImage, gap, cancel, addButton);
        f.setAlignment(Pos.CENTER_LEFT);
        f.setPadding(new Insets(12));
        return f;
    }

    private void refresh() {
        rebuildSourceBoxIfNeeded();
        ToggleButton picked = sourceButtons.get(source);
        // Re-selects the toggle when code, such as take or a seed, changed source without a click.
        if (picked != null && !picked.isSelected()) picked.setSelected(true);
        if (traced != null) {
            // Height follows from the trace's aspect and the current width.
            heightLabel.setText(model.units().format(ImageTrace.height(traced, widthMM))
                    + " " + model.units().abbreviation());
            heightRow.setVisible(true);
            footerNote.setText(ImageTrace.summary(traced, tracing));
        } else {
            heightRow.setVisible(false);
            footerNote.setText(imageName);
        }
        saveImage.setVisible(imageData != null);
        // Adding needs at least one loop.
        addButton.setDisable(traced == null || traced.loops.isEmpty());
        // The placeholder shows only when there is neither a trace nor a preview.
        placeholder.setVisible(traced == null && preview == null);
        placeholder.setText(source == ImageTrace.Source.generate
            ? "Describe what you want and click Generate."
            : "Choose, drop or paste an image.");
        errorLabel.setVisible(error != null);
        errorLabel.setText(error != null ? error : "");
        showImageBox.setVisible(preview != null);
        updateGenerate();
        draw();
    }

    private void rebuildSourceBoxIfNeeded() {
        if (shownSource == source) return;
        shownSource = source;
        rebuildSourceBox();
    }

    private void generate() {
        var g = generator();
        if (g == null) return;
        // The shared request carries prompt, style, size and shape; references are attached only
        // if the generator accepts them.
        var base = ImageTrace.request(prompt(), style(), model.project().job, widthMM, shape);
        var request = new ImageGenerationRequest(base.prompt(), base.negativePrompt(),
            base.width(), base.height(), base.seed(),
            g.supportsReferenceImages() ? references : List.of());
        ImageGeneratorConfig config;
        try {
            // Reading the generator's configuration may throw; its message is shown and no thread
            // starts.
            config = model.ai.config(g);
        } catch (RuntimeException e) {
            error = e.getMessage();
            refresh();
            return;
        }
        error = null;
        var t = new Thread(() -> {
            byte[] data = null;
            String failure = null;
            try {
                data = g.generate(request, config);
            } catch (RuntimeException e) {
                // A failure is recorded only if the thread was not interrupted, so Stop shows no
                // error.
                if (!Thread.currentThread().isInterrupted())
                    failure = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Read after generate returns; a canceled run applies neither image nor error.
            boolean canceled = Thread.currentThread().isInterrupted();
            var result = data;
            var err = failure;
            var self = Thread.currentThread();
            // All state changes happen back on the FX thread.
            Platform.runLater(() -> {
                // Clears generation only if it still points at this thread.
                if (generation == self) generation = null;
                if (!canceled) {
                    if (result != null) setImage(result, "Generated by " + g.name());
                    else if (err != null) error = err;
                }
                refresh();
            });
        }, "burin-image-generation");
        // Daemon, so an unfinished request does not keep the application running.
        t.setDaemon(true);
        // Recorded before the refresh so the busy row shows immediately.
        generation = t;
        t.start();
        refresh();
    }

    /** Choose an image from the cloud files, or from disk through the file dialog. */
    private void chooseFile() {
        // Offers cloud pictures first; the fallback opens a disk dialog for common image types and
        // loads the first selected file.
        CloudFilesDialog.choose(stage, model,
            new CloudPick("Choose a Picture", "Choose", Set.of(CloudFileKind.picture),
                null,
                () -> {
                    var urls = model.dialogs.open(
                        List.of(new Dialogs.FileType("Image",
                            List.of("png", "jpg", "jpeg", "gif", "bmp", "tif", "tiff"))),
                        false, null);
                    if (!urls.isEmpty()) load(urls.get(0));
                },
                this::load));
    }

    /** Paste an image file, else an image, from the clipboard. */
    private void pasteImage() {
        var cb = Clipboard.getSystemClipboard();
        // A clipboard file takes precedence over a clipboard bitmap; if neither is usable an error
        // is shown.
        if (!take(cb.hasFiles() ? cb.getFiles() : List.of(),
            cb.hasImage() ? cb.getImage() : null, "Pasted image")) {
            error = "The clipboard has no image or image file.";
            refresh();
        }
    }

    /**
     * Take the first image-ish thing: a load if a file was offered, else
     * the bitmap. Switches the source so the image can be seen.
     */
    private boolean take(List<File> files, Image bitmap, String name) {
        // The first file wins over any bitmap; either way the source switches to file so its
        // controls and preview match.
        if (!files.isEmpty()) {
            source = ImageTrace.Source.file;
            load(files.get(0).toPath());
        } else if (bitmap != null && !bitmap.isError() && !(bitmap.getWidth() < 1)) {
            source = ImageTrace.Source.file;
            setImage(FxImages.png(bitmap), name);
        } else {
            return false;
        }
        return true;
    }

    private void load(Path url) {
        try {
            // Reads the whole file, then records it as an imported picture; read errors become the
            // shown error.
            setImage(Files.readAllBytes(url), url.getFileName().toString());
            model.cloudFiles.imported(url, CloudFileKind.picture);
        } catch (Exception e) {
            error = e.getMessage();
            refresh();
        }
    }

    private void setImage(byte[] data, String name) {
        try {
            // GrayImage may throw on undecodable bytes; then only error is set and the previous
            // image, preview and name stay.
            image = new GrayImage(data);
            Image p = new Image(new ByteArrayInputStream(data));
            // JavaFX decoding can fail separately, leaving the trace usable without a preview.
            preview = p.isError() ? null : p;
            imageData = data;
            imageName = name;
            error = null;
            // Each new image starts from the middle threshold, and sliderSync moves the slider to
            // match.
            options.threshold = 0.5;
            for (Runnable r : sliderSync) r.run();
            // The new image changes the trace key, so this always schedules a fresh trace.
            optionsChanged();
        } catch (RuntimeException e) {
            error = e.getMessage();
        }
        // Runs on success and failure, so either the new image or the error appears.
        refresh();
    }

    private void saveImage() {
        if (imageData == null) return;
        // A canceled save dialog returns null and nothing is written.
        var url = model.dialogs.save("burin-image.png",
            new Dialogs.FileType("PNG image", List.of("png")));
        if (url == null) return;
        String name = url.getFileName().toString();
        // Adds a missing extension, e.g. "logo" becomes "logo.png", while "logo.PNG" is kept as
        // is.
        if (!name.toLowerCase(Locale.ROOT).endsWith(".png")) {
            url = url.resolveSibling(name + ".png");
        }
        try {
            // Writes the original bytes; write failures are shown as the error.
            Files.write(url, imageData);
        } catch (Exception e) {
            error = e.getMessage();
            refresh();
        }
    }

    // MARK: Tracing

    private void optionsChanged() {
        // Equal keys mean the same image and options were already scheduled, so nothing restarts.
        var key = new ImageTrace.TraceKey(image, options);
        if (key.equals(traceKey)) return;
        traceKey = key;
        // Makes any trace still in flight stale before scheduling the next.
        traceGeneration++;
        // Without an image the result is cleared at once rather than traced.
        if (image == null) {
            traced = null;
            refresh();
            return;
        }
        tracing = true;
        // Restarts the 120 ms wait; the old trace stays on screen until a new result arrives.
        settle.playFromStart();
        refresh();
    }

    private void retrace() {
        // Captures the image and a copy of the options so later edits cannot change the inputs of
        // this run.
        var img = image;
        if (img == null) return;
        // The generation this run belongs to; its result is dropped if a newer change arrived
        // before it finishes.
        int mine = traceGeneration;
        var opts = options.copy();
        var t = new Thread(() -> {
            TraceResult result = BitmapTracer.trace(img, opts);
            Platform.runLater(() -> {
                if (mine != traceGeneration) return;  // a newer option set arrived.
                traced = result;
                tracing = false;
                refresh();
            });
        }, "burin-trace");
        t.setDaemon(true);
        t.start();
    }
}
