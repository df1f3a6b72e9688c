/*
 * Runs a modal dialog that turns a text prompt, plus optional reference images, into a grayscale
 * depth map from an AI image generator, then passes that map on as a relief import. Generate
 * starts a daemon worker thread. The worker publishes its bytes, image, preview and height range
 * back on the FX thread, and refresh then rebuilds the body from those fields. The generation
 * field is non-null while a worker runs, and closing the stage interrupts that worker. Continue
 * writes the bytes to a file, blurs the map on a second thread, and sets the model's import
 * through the UI executor.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.extensions.ChatAttachment;
import com.evmevik.burin.core.extensions.ImageGenerationRequest;
import com.evmevik.burin.core.extensions.ImageGenerator;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;
import com.evmevik.burin.core.extensions.ImagePromptStyle;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.AttachmentIssue;
import com.evmevik.burin.desktop.model.CarvingImport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Generates a 3D relief from a text description. An AI image generator is asked for a depth map (white = high, black = low),
 * which is previewed here and, on Continue, handed to the model as a {@link CarvingImport.ModelImport}.
 */
public final class AIReliefDialog {
    private final AppModel model;
    private final Stage stage = new Stage();
    private final TextArea prompt = new TextArea();
    private final List<ChatAttachment> references = new ArrayList<>();
    private final List<AttachmentIssue> referenceIssues = new ArrayList<>();
    /**
     * Blur sigma applied on Continue, from 0 to 4; its value is stored in the defaults whenever it
     * moves.
     */
    private final Slider smoothing = new Slider(0, 4, 1.5);
    private final VBox body = new VBox(18);
    private Button continueButton;

    private AttachmentControls.ReferenceImages referenceField;
    /**
     * Non-null while a worker runs, and refresh shows the busy row and Stop instead of Generate;
     * only the FX thread sets or clears it.
     */
    private Thread generation;
    /**
     * Shown in red under the body; cleared each time a generation actually starts.
     */
    private String error;
    /**
     * Raw image bytes as returned by the generator; these, not the decoded image, are written to
     * the relief file.
     */
    private byte[] data;
    private GrayImage image;
    private Image preview;
    /**
     * Spread of heights as hi minus lo of the height map, shown as a percentage; null when the
     * height map reports no range.
     */
    private Double range;

    private AIReliefDialog(AppModel model) {
        this.model = model;
    }

    public static void show(Window owner, AppModel model) {
        new AIReliefDialog(model).present(owner);
    }

    /** The provider with the given id, falling back to the first provider; null when there is none. */
    static ImageGenerator generator(List<ImageGenerator> list, String providerID) {
        // Returns the first provider whose id matches; for example, with providers a and b, id "b"
        // gives b, id "c" falls back to a, and an empty list gives null.
        for (ImageGenerator g : list)
            if (g.id().equals(providerID)) return g;
        return list.isEmpty() ? null : list.get(0);
    }

    private ImageGenerator generator() {
        // Re-reads the list and the chosen id on each call, so a provider change made in settings
        // shows up at the next refresh.
        return generator(model.plugins.imageGeneratorList(), model.ai.providerID());
    }

    private void present(Window owner) {
        if (owner != null) stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("Generate 3D Relief with AI");
        String saved = model.defaults.string("relief.prompt");
        prompt.setText(saved != null ? saved : "");
        prompt.setPromptText("Describe the relief, e.g. an oak leaf, a mountain range, a rose");
        prompt.setWrapText(true);
        prompt.setPrefRowCount(3);
        // Each edit saves the prompt and rebuilds the body, which keeps the Generate button's
        // enabled state in step with the text; the listener is added after setText, so restoring
        // the saved prompt does not trigger it.
        prompt.textProperty().addListener((o, a, text) -> { model.defaults.set("relief.prompt", text); refresh(); });
        // The supplier is evaluated when asked, so reference support follows the current provider
        // rather than the one present at opening.
        referenceField = new AttachmentControls.ReferenceImages(model, prompt,
            () -> generator() != null && generator().supportsReferenceImages(), references, referenceIssues);
        smoothing.setValue(model.defaults.doubleValue("relief.smoothing", 1.5));
        smoothing.valueProperty().addListener((o, a, v) -> model.defaults.set("relief.smoothing", v.doubleValue()));

        Label title = new Label("Generate 3D Relief with AI", Icons.node("sparkles", 20));
        title.setGraphicTextGap(10);
        title.setStyle("-fx-font-size: 1.5em; -fx-font-weight: bold;");
        VBox header = new VBox(title);
        header.setPadding(new Insets(20, 20, 10, 20));

        body.setPadding(new Insets(4, 20, 16, 20));
        ScrollPane scroll = new ScrollPane(body);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setStyle("-fx-background: white; -fx-background-color: white;");

        Button cancel = UI.button("Cancel", stage::close);
        cancel.setCancelButton(true);
        Button go = UI.button("Continue…", this::useRelief);
        go.setDefaultButton(true);
        UI.help(go, "Choose the relief's size and depth");
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox buttons = new HBox(8, gap, cancel, go);
        buttons.setPadding(new Insets(20));
        // Kept so refresh can enable Continue only once a depth map exists.
        this.continueButton = go;

        BorderPane root = new BorderPane(scroll);
        root.setTop(header);
        root.setBottom(new VBox(new Separator(), buttons));
        Scene scene = new Scene(root, 480, 640);
        // Copies the owner's stylesheets so classes such as primary-button look the same here.
        if (owner != null && owner.getScene() != null) scene.getStylesheets().addAll(owner.getScene().getStylesheets());
        stage.setScene(scene);

        // Closing by any route interrupts a running worker, which then discards its result as
        // cancelled.
        stage.setOnHidden(e -> {
            if (generation != null) generation.interrupt();
        });

        refresh();
        stage.showAndWait();
    }

    private void refresh() {
        // The body is rebuilt from scratch each time, but the prompt, slider and reference field
        // are reused nodes, so their contents and focus state survive.
        body.getChildren().clear();

        HBox actions = new HBox(8);
        actions.setAlignment(Pos.CENTER_LEFT);
        ImageGenerator g = generator();
        if (generation != null) {
            ProgressIndicator p = new ProgressIndicator();
            p.setPrefSize(16, 16);
            Label busy = new Label("Generating…");
            busy.getStyleClass().add("secondary");
            Region gap = new Region();
            HBox.setHgrow(gap, Priority.ALWAYS);
            actions.getChildren().addAll(p, busy, gap, UI.button("Stop", () -> { if (generation != null) generation.interrupt(); }));
        } else {
            Button gen = UI.button(image == null ? "Generate" : "Generate Again", "sparkles", this::generate);
            gen.getStyleClass().add("primary-button");
            // Blank or whitespace-only prompts count as empty because of strip.
            gen.setDisable(g == null || prompt.getText().strip().isEmpty());
            actions.getChildren().add(gen);
        }
        Label who;
        if (g != null) {
            String m = model.ai.model(g);
            // An empty model name from the settings is shown as "default model".
            who = UI.caption(g.name() + " · " + (m.isEmpty() ? "default model" : m));
        } else {
            who = UI.caption("No AI image provider is set up (Settings › AI Images).");
            who.setStyle("-fx-text-fill: #c96a00;");
        }

        StackPane promptRow = new StackPane(prompt);
        promptRow.setPadding(new Insets(10, 0, 6, 0));

        // Re-evaluated on every refresh, so a change of provider enables or disables the picker.
        referenceField.refresh(g != null && g.supportsReferenceImages());
        body.getChildren().add(UI.group(null, promptRow, referenceField, actions, who));

        if (preview != null) {
            ImageView v = new ImageView(preview);
            v.setPreserveRatio(true);
            v.setFitHeight(260);
            v.setFitWidth(420);
            Label smoothLabel = new Label("Smooth the surface");
            smoothLabel.setMinWidth(Region.USE_PREF_SIZE);
            smoothing.setMaxWidth(Double.MAX_VALUE);
            HBox smooth = new HBox(12, smoothLabel, smoothing);
            smooth.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(smoothing, Priority.ALWAYS);
            HBox picture = new HBox(v);
            picture.setAlignment(Pos.CENTER);
            picture.setPadding(new Insets(8, 0, 8, 0));
            Node note;
            if (range != null) {
                // For example, a range of 0.07 rounds to 7% and takes the flat-relief warning
                // below 0.1, while 0.45 shows 45%.
                long percent = Math.round(range * 100);
                if (range < 0.1) {
                    Label warn = UI.caption("⚠  The depth map has almost no light-to-dark variation (" + percent + "% "
                            + "of black to white), so the relief would be nearly flat. Generate again, or say what should "
                            + "stand up and what should sit low.");
                    warn.setStyle("-fx-text-fill: #c96a00;");
                    note = warn;
                } else {
                    note = UI.caption("Heights use " + percent + "% of black to white; they are stretched to the full "
                            + "depth when the relief is placed.");
                }
                body.getChildren().add(UI.group("Depth map (white is high)", picture, smooth, note));
            } else {
                body.getChildren().add(UI.group("Depth map (white is high)", picture, smooth));
            }
        }

        Label warn = UI.caption("⚠  AI depth maps are artistic guesses, not measured heights: shading can turn "
                + "into bumps and dips. Check the 3D Preview before cutting. For exact repeating patterns such as "
                + "basket weave, use the Texture toolpath.");
        warn.setStyle("-fx-text-fill: #c96a00;");
        VBox note = new VBox(warn);
        note.getStyleClass().addAll("form-group", "form-group-note");
        body.getChildren().add(note);

        if (error != null) {
            Label e = new Label(error);
            e.setWrapText(true);
            e.setStyle("-fx-text-fill: #d70015;");
            body.getChildren().add(e);
        }
        // Continue stays disabled until the first successful generation; a later failed run leaves
        // the earlier image usable.
        if (continueButton != null) continueButton.setDisable(image == null);
    }

    private void generate() {
        ImageGenerator g = generator();
        if (g == null) return;
        // The depth-map style wraps the user's text into a full prompt and a negative prompt.
        ImagePromptStyle.Applied applied = ImagePromptStyle.reliefDepthMap.apply(prompt.getText());
        ImageGeneratorConfig config;
        try {
            // A configuration error is shown at once and no thread is started.
            config = model.ai.config(g);
        } catch (RuntimeException ex) {
            error = ex.getMessage();
            refresh();
            return;
        }
        error = null;
        // The references are copied so edits made while the worker runs do not reach the request;
        // providers without reference support get an empty list.
        List<ChatAttachment> refs = g.supportsReferenceImages() ? List.copyOf(references) : List.of();
        Thread t = new Thread(() -> {
            byte[] bytes = null;
            GrayImage img = null;
            String failure = null;
            try {
                // Always requests a 1024 by 1024 image; the call blocks this worker thread, not
                // the FX thread.
                bytes = g.generate(new ImageGenerationRequest(applied.prompt(), applied.negative(), 1024, 1024, null, refs), config);
                // The image is decoded only if nobody pressed Stop or closed the dialog during the
                // request.
                if (!Thread.currentThread().isInterrupted()) img = new GrayImage(bytes, 1000);
            } catch (RuntimeException ex) {
                // Errors after an interrupt are dropped; a null message falls back to the
                // exception's toString.
                if (!Thread.currentThread().isInterrupted()) failure = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
            // These final copies let the FX lambda capture the worker's outcome.
            boolean cancelled = Thread.currentThread().isInterrupted();
            byte[] result = bytes;
            GrayImage gray = img;
            String err = failure;
            Thread self = Thread.currentThread();
            // Results are published on the FX thread.
            Platform.runLater(() -> {
                // Clears the marker only if it still names this worker, so a worker never clears
                // another thread's marker.
                if (generation == self) generation = null;
                // A cancelled run leaves the previous image, preview and error as they were.
                if (!cancelled) {
                    if (gray != null) {
                        data = result;
                        image = gray;
                        preview = new Image(new ByteArrayInputStream(result));
                        // The range is measured on the unblurred map inside its footprint mask, so
                        // the percentage ignores the smoothing slider.
                        HeightMap.Range r = HeightMap.fromImage(gray, false, HeightMap.footprintMask(gray)).heightRange();
                        range = r == null ? null : r.hi() - r.lo();
                    } else if (err != null) error = err;
                }
                refresh();
            });
        }, "burin-relief-generation");
        t.setDaemon(true);
        // Set before start so the refresh below already shows the busy row and hides Generate.
        generation = t;
        t.start();
        refresh();
    }

    private void useRelief() {
        GrayImage img = image;
        byte[] bytes = data;
        // Does nothing unless a generation has succeeded.
        if (img == null || bytes == null) return;
        // The relief file is named by the prompt.
        Path url = CarvingImport.reliefFile(prompt.getText());
        // A failed write is ignored, and the import still goes ahead with the bytes held in
        // memory.
        try { Files.write(url, bytes); } catch (IOException ignored) { }

        // The smoothing blur runs off the FX thread; the result is handed to the model on the UI executor.
        double sigma = smoothing.getValue();
        Thread t = new Thread(() -> {
            // Only the height values are blurred; the footprint mask comes from the unblurred
            // image.
            HeightMap map = HeightMap.fromImage(img.blurred(sigma), false, HeightMap.footprintMask(img));
            // The model is changed only through its UI executor, followed by changed so listeners
            // see the new import.
            model.ui.execute(() -> {
                model.modelImport = new CarvingImport.ModelImport(url, bytes, null, map, null);
                model.changed();
            });
        }, "burin-relief-smoothing");
        t.setDaemon(true);
        t.start();
        // Closes without waiting for the blur; if Generate Again was running, the hidden handler
        // also interrupts it.
        stage.close();
    }
}
