/*
 * Runs a modal window that lets the user settle how a pending ModelImport is read, how large it is
 * and how deep it goes, with a shaded preview, before placing it in the model. present() builds a
 * mesh form or a picture form, plus a shared size form. Its controls change fields on pending and
 * then call refresh() for the quick read-outs. Controls that change the reading call reread(), and
 * a new map calls refreshPreview(); both work on background threads and hand results back through
 * Platform.runLater. The generation counter and the identity of pending.map let late results be
 * dropped, and Import hands the clamped sizes to model.placeModel.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.core.relief.HeightMap.Orientation;
import com.evmevik.burin.desktop.model.AlertMessage;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.CarvingImport;
import com.evmevik.burin.desktop.model.CarvingImport.ModelImport;
import com.evmevik.burin.kit.Fields;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Import 3D Model — decide the reading (for meshes: which side the model is seen
 * from and, where the file doesn't say, its units; for pictures: invert and
 * background), choose its size and depth on the material, and look at a live
 * preview before importing.
 *
 * <p>Kind-dispatched: heightmap images get a different form, but the same window,
 * the same preview area, the same single Import exit. Shown as a modal Stage.
 */
public final class ModelImportDialog {

    private final AppModel model;
    private final ModelImport pending;
    private final Stage stage = new Stage();

    // live pick state
    private double width = 100.0;   // mm, the frame's width
    /**
     * suggest() replaces both the width and depth start values before any field is built, so these
     * are only fallbacks.
     */
    private double depth = 6.0;     // mm, the top-to-bottom relief depth
    /**
     * Bumped by each reread() and when the window hides; a background re-read applies its result
     * only if its captured value still matches.
     */
    private int generation = 0;
    /**
     * True from the start of a re-read until its result or failure arrives on the UI thread;
     * refresh() uses it to show the busy overlay and disable Import.
     */
    private boolean rereading = false;

    // views updated by refresh
    private final ImageView preview = new ImageView();
    private final Canvas checkerboard = new Canvas();
    private final HBox busy = new HBox(8);
    private final Label sizeNote = UI.caption("");
    private final Label backgroundNote = UI.caption("");
    private final Label heightValue = new Label();
    private final VBox warnings = new VBox(4);
    private Fields.LengthField widthField;
    private Fields.LengthField depthField;
    private Button importButton;

    private ModelImportDialog(AppModel model, ModelImport pending) {
        this.model = model;
        this.pending = pending;
    }

    /**
     * Width over height of the map in pixels, used to derive the frame height from its width: a
     * 400×200 map at width 100 mm gives a height of 50 mm.
     */
    private double aspect() { return (double) pending.map.width / pending.map.height; }

    /** Present modally over {@code owner}. */
    public static void show(Window owner, AppModel model, ModelImport pending) {
        // Each call builds a fresh dialog with its own Stage; the call returns only after the
        // window closes, because present() ends in showAndWait.
        new ModelImportDialog(model, pending).present(owner);
    }

    private void present(Window owner) {
        // A null owner is allowed; the window then has no owner and no stylesheets are copied.
        if (owner != null) stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("Import 3D Model");
        Units u = model.units();
        // Runs before the length fields are built, so their getters first read the suggested width
        // and depth.
        suggest();

        Label title = new Label("Import 3D Model");
        title.setStyle("-fx-font-size: 1.5em; -fx-font-weight: bold;");
        Label file = new Label(pending.name());
        file.getStyleClass().add("secondary");
        HBox fileRow = new HBox(6, file);
        fileRow.setAlignment(Pos.CENTER_LEFT);
        // The format chip appears only when the import knows its format.
        if (pending.format != null) {
            Label chip = new Label(pending.format.label());
            chip.setStyle("-fx-font-size: 0.85em; -fx-padding: 1 6 1 6; "
                    + "-fx-background-color: #e4e4e4; -fx-background-radius: 8;");
            fileRow.getChildren().add(chip);
        }
        preview.setPreserveRatio(true);
        preview.setFitHeight(220);
        preview.setFitWidth(400);
        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setPrefSize(18, 18);
        busy.getChildren().addAll(spinner, UI.caption("Reading the model…"));
        busy.setAlignment(Pos.CENTER);
        busy.setStyle("-fx-background-color: rgba(255,255,255,0.85); -fx-background-radius: 8; -fx-padding: 10;");
        busy.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        // Hidden until reread() sets rereading and refresh() shows it.
        busy.setVisible(false);
        // A checkerboard behind the preview shows transparent (backdrop) areas instead of
        // black; busy sits centered on top of both.
        checkerboard.setVisible(false);
        checkerboard.setMouseTransparent(true);
        // size the backing checkerboard to the image's actually-rendered bounds.
        preview.boundsInLocalProperty().addListener((obs, oldB, newB) -> drawCheckerboard());
        // Children are stacked in order: the checkerboard at the back, the image over it, and the
        // busy overlay on top.
        StackPane previewBox = new StackPane(checkerboard, preview, busy);
        previewBox.setMinHeight(220);

        VBox form = new VBox(18, previewBox);
        if (pending.isMesh()) {
            ComboBox<Orientation> looking = new ComboBox<>();
            looking.getItems().setAll(DisplayOrder.sorted(List.of(Orientation.values()), Orientation::label));
            looking.setValue(pending.orientation);
            looking.setCellFactory(list -> new OrientationCell());
            looking.setButtonCell(new OrientationCell());
            looking.setOnAction(e -> {
                // Ignores a null value and a re-pick of the current orientation, so only a real
                // change starts a re-read.
                if (looking.getValue() != null && looking.getValue() != pending.orientation) {
                    pending.orientation = looking.getValue();
                    reread();
                }
            });

            List<Node> rows = new ArrayList<>();
            rows.add(UI.groupRow("Looking at", looking));
            if (pending.showsFileUnits()) {
                rows.add(UI.groupRow("File units", unitsPicker()));
                rows.add(UI.caption(pending.format.label()
                        + " files don't say what their numbers mean. Pick what the model was drawn in."));
            }
            rows.add(sizeNote);
            rows.add(UI.caption("Undercuts can't be reached by a 3-axis router, so they are left out: the model is kept "
                    + "as a height map seen from the side you choose."));
            form.getChildren().add(UI.group(null, rows.toArray(n -> new Node[n])));
        } else {
            CheckBox invert = new CheckBox("Dark is high (invert)");
            invert.setSelected(pending.invert);
            // Inverting changes the heights themselves, so it needs a full background re-read.
            invert.setOnAction(e -> { pending.invert = invert.isSelected(); reread(); });

            CheckBox trim = new CheckBox("Leave out the background");
            trim.setSelected(pending.leaveOutBackground);
            // Unlike invert, this is applied to pending directly and only the note and preview are
            // redone, with no background re-read.
            trim.setOnAction(e -> {
                pending.leaveOutBackground = trim.isSelected();
                pending.applyBackgroundChoice();
                refreshBackgroundNote();
                refreshPreview();
            });
            refreshBackgroundNote();

            form.getChildren().add(UI.group(null,
                    invert,
                    UI.caption("White areas are the highest, black the deepest. Whatever grays the picture uses, its lightest "
                            + "level touches the material surface and its darkest is at the full depth."),
                    trim,
                    backgroundNote));
        }

        // Each edit stores the new value and calls refresh(), which recomputes the height read-out
        // and the warnings; the fields display in the user's units u.
        widthField = new Fields.LengthField("Width", () -> width, v -> { width = v; refresh(); }, u);
        depthField = new Fields.LengthField("Depth", () -> depth, v -> { depth = v; refresh(); }, u);
        VBox size = UI.group("Size on the material",
                widthField,
                UI.groupRow("Height", heightValue),
                depthField);
        Label sizeCaption = UI.caption("The model's top touches the material surface and its lowest point is this deep. Move or "
                + "resize its frame later like any vector; change the depth in the Selection panel.");
        sizeCaption.setPadding(new Insets(0, 14, 0, 14));
        warnings.setPadding(new Insets(0, 14, 0, 14));
        form.getChildren().addAll(new VBox(6, size, sizeCaption, warnings),
                UI.groupNote("Then select the frame and add 3D Roughing (end mill) and 3D Finishing (ball nose) toolpaths."));
        form.setPadding(new Insets(4, 20, 16, 20));

        Button cancel = UI.button("Cancel", stage::close);
        cancel.setCancelButton(true);
        // Clamps at placement time, not in the fields: the width is at least 1, the height is at
        // least 1 and the depth at least 0.1. For example, a width of 120 with aspect 2 places a
        // 120×60 frame.
        importButton = UI.button("Import", () -> {
            model.placeModel(pending.placedMap(), pending.name(),
                    Math.max(1.0, width), Math.max(1.0, width / aspect()), Math.max(0.1, depth));
            stage.close();
        });
        // Enter fires Import and Escape fires Cancel, through JavaFX default and cancel buttons.
        importButton.setDefaultButton(true);
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox buttons = new HBox(8, gap, cancel, importButton);
        buttons.setPadding(new Insets(20));

        VBox header = new VBox(2, title, fileRow);
        header.setPadding(new Insets(20, 20, 10, 20));
        ScrollPane scroll = new ScrollPane(form);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setStyle("-fx-background: white; -fx-background-color: white;");
        BorderPane root = new BorderPane(scroll);
        root.setTop(header);
        root.setBottom(new VBox(new Separator(), buttons));

        Scene scene = new Scene(root, 460, 760);
        // Copies the owner's stylesheets so classes such as "segmented" and "secondary" get the
        // same styling here.
        if (owner != null && owner.getScene() != null) scene.getStylesheets().addAll(owner.getScene().getStylesheets());
        stage.setScene(scene);
        stage.setOnHidden(e -> generation++);  // supersede any in-flight read/preview
        // Called only after every control exists, so the read-outs, the warnings and the first
        // preview render are in place before the window blocks in showAndWait.
        refresh();
        refreshPreview();
        stage.showAndWait();
    }

    /** File units as a mm / inches pair. */
    private HBox unitsPicker() {
        ToggleGroup group = new ToggleGroup();
        HBox box = new HBox();
        box.getStyleClass().add("segmented");
        for (Units unit : List.of(Units.millimeters, Units.inches)) {
            ToggleButton b = new ToggleButton(unit == Units.inches ? "inches" : "mm");
            b.setToggleGroup(group);
            b.setSelected(pending.fileUnits == unit);
            b.setOnAction(e -> {
                if (!b.isSelected()) { b.setSelected(true); return; }  // re-clicking a segment never deselects
                // Only a real change of units refits the size; suggest() overwrites any width and
                // depth the user typed.
                if (pending.fileUnits != unit) {
                    pending.fileUnits = unit;
                    suggest();  // refit the size to the new units
                    refresh();
                }
            });
            box.getChildren().add(b);
        }
        return box;
    }

    private void refreshBackgroundNote() {
        // The "no backdrop" text is shown only when leaving out the background is on but the map
        // has no mask.
        backgroundNote.setText(pending.map.mask == null && pending.leaveOutBackground
                ? "This picture has no backdrop to leave out (its darkest level covers under 1% or over 99% of it), so "
                + "the model fills its rectangle."
                : "The picture's darkest level is taken as backdrop, not part of the model: the frame follows the "
                + "shape and nothing is carved outside it.");
    }

    /** Takes the model's suggested width and depth. */
    private void suggest() {
        var s = model.suggestedModelSize(pending);
        width = s.width();
        depth = s.depth();
    }

    /** The model's size as stored in the file, in mm, and also in inches when the file is read as inches. */
    static String sizeLine(Vec3 size, Units fileUnits) {
        // Sizes are always shown in mm to one decimal; inches add a second reading at two
        // decimals, e.g. 50.8 mm becomes 2.00 in.
        String line = "Model size in the file: " + CFormat.fixed(size.x(), 1) + " × "
                + CFormat.fixed(size.y(), 1) + " × " + CFormat.fixed(size.z(), 1) + " mm";
        if (fileUnits == Units.inches) {
            line += " (" + CFormat.fixed(size.x() / 25.4, 2) + " × " + CFormat.fixed(size.y() / 25.4, 2)
                    + " × " + CFormat.fixed(size.z() / 25.4, 2) + " in)";
        }
        return line;
    }

    /** Refresh the live height read-out, warnings, and the interactive views after every change. */
    private void refresh() {
        Units u = model.units();
        // The height is not stored anywhere; it is always width / aspect, shown in the user's
        // units.
        heightValue.setText(u.format(width / aspect()) + " " + u.abbreviation());
        Vec3 fs = pending.fileSizeMM();
        if (fs != null) sizeNote.setText(sizeLine(fs, pending.fileUnits));
        // Hidden and unmanaged when the file size is unknown, so it takes no room in the layout.
        sizeNote.setVisible(fs != null);
        sizeNote.setManaged(fs != null);
        warnings.getChildren().clear();
        // Warnings are rebuilt from scratch against the project's job with the current width,
        // derived height and depth.
        for (String w : pending.warnings(model.project().job, width, width / aspect(), depth)) {
            Label l = UI.caption("⚠  " + w);
            l.setStyle("-fx-text-fill: #c96a00;");
            warnings.getChildren().add(l);
        }
        warnings.setVisible(!warnings.getChildren().isEmpty());
        warnings.setManaged(!warnings.getChildren().isEmpty());
        busy.setVisible(rereading);
        if (importButton != null) importButton.setDisable(rereading);

        // Re-reads the fields' getters so values changed by suggest() show up in them.
        if (widthField != null) widthField.refresh();
        if (depthField != null) depthField.refresh();
    }

    /** A reading change (orientation / invert) re-reads the file off the UI thread; a newer re-read supersedes an older one. */
    private void reread() {
        // The captured number lets a later reread() or the window hiding make this run's result
        // stale.
        int gen = ++generation;
        // The worker touches only this new ModelImport, built from pending's file and map plus its
        // current reading choices, while the UI thread keeps editing pending.
        ModelImport probe = new ModelImport(pending.url, pending.data, pending.format, pending.map, pending.fileSize);
        probe.orientation = pending.orientation;
        probe.invert = pending.invert;
        probe.leaveOutBackground = pending.leaveOutBackground;
        probe.savedMask = pending.savedMask;  // carry the saved backdrop mask over
        rereading = true;
        refresh();
        background(() -> {
            String failure = null;
            try {
                CarvingImport.reread(probe);
            } catch (RuntimeException e) {
                // Only RuntimeException is caught; the message, or the exception's text when it
                // has none, becomes the alert text.
                failure = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Copied into a final local so the runLater lambda can capture it.
            String f = failure;
            Platform.runLater(() -> {
                if (gen != generation) return;
                rereading = false;
                // On failure pending keeps its previous map and reading result, the busy state
                // clears, and the error goes out as a model alert.
                if (f != null) {
                    refresh();
                    model.alert = new AlertMessage("Couldn't import the 3D model", f);
                    model.changed();
                    return;
                }
                // Results are copied back on the UI thread, so pending is only written there.
                pending.map = probe.map;
                pending.savedMask = probe.savedMask;
                if (pending.isMesh()) {
                    pending.fileSize = probe.fileSize;  // file size follows the reading
                    // Replaces the user's width and depth, because a new viewing side gives the
                    // mesh new proportions.
                    suggest();  // the model's proportions change with the reading
                } else {
                    refreshBackgroundNote();
                }
                refresh();
                refreshPreview();
            });
        });
    }

    /** Re-render the model preview off the UI thread; a change of the map while it works supersedes it. */
    private void refreshPreview() {
        // The map's identity at the start is the staleness check: a reread() that lands first
        // replaces pending.map.
        HeightMap source = pending.map;
        HeightMap m = pending.placedMap();
        // Clears the old image straight away; the bounds listener then shrinks the checkerboard to
        // nothing until the new render arrives.
        preview.setImage(null);
        background(() -> {
            // The factor simplifies to m.width / max(m.width, m.height): 1.0 for a 400×200 map,
            // 0.5 for a 200×400 one.
            GrayImage shade = m.shaded(m.width * 0.25 / Math.max(m.width, m.height) * 4.0);
            Image image = fxImage(shade, m.mask);
            Platform.runLater(() -> {
                if (pending.map != source) return;  // superseded
                // The checkerboard shows only when the map has a mask, since only then are there
                // transparent pixels.
                checkerboard.setVisible(m.mask != null);
                preview.setImage(image);
                drawCheckerboard();  // re-fit to the new image's bounds
            });
        });
    }

    /** 8pt gray checkerboard sized to {@code preview}'s actually-rendered bounds. */
    private void drawCheckerboard() {
        // With no image both sizes are 0, so the canvas is cleared and shrunk.
        double w = preview.getImage() == null ? 0 : preview.getBoundsInLocal().getWidth();
        double h = preview.getImage() == null ? 0 : preview.getBoundsInLocal().getHeight();
        checkerboard.setWidth(w);
        checkerboard.setHeight(h);
        GraphicsContext g = checkerboard.getGraphicsContext2D();
        g.clearRect(0, 0, w, h);
        final double s = 8;
        int row = 0;
        for (double y = 0; y < h; y += s, row++) {
            int col = 0;
            for (double x = 0; x < w; x += s, col++) {
                // Alternating alpha by row + column parity gives the two checker tones.
                g.setFill(Color.gray(0.5, (row + col) % 2 == 0 ? 0.25 : 0.08));
                // Edge cells are clipped to the space left: with w = 20, columns start at 0, 8 and
                // 16, with widths 8, 8 and 4.
                g.fillRect(x, y, Math.min(s, w - x), Math.min(s, h - y));
            }
        }
    }

    // ---- shared async + conversion helpers ----

    /** Run {@code r} on a daemon thread; the caller marshals back via {@link Platform#runLater}. */
    private static void background(Runnable r) {
        // Each call starts a new thread; as a daemon it never keeps the JVM alive after the app
        // exits.
        Thread t = new Thread(r, "burin-model-preview");
        t.setDaemon(true);
        t.start();
    }

    /** Grayscale shown as "high = bright": white = top, built pixel by pixel with a {@link PixelWriter}. */
    public static Image fxImage(GrayImage gray) { return fxImage(gray, null); }

    /** {@code backdrop[p] == false} pixels stay transparent so a {@link Canvas} checkerboard behind them reads as backdrop. */
    public static Image fxImage(GrayImage gray, boolean[] backdrop) {
        // At least 1×1, so an empty gray image still yields a valid WritableImage.
        WritableImage out = new WritableImage(Math.max(1, gray.width), Math.max(1, gray.height));
        PixelWriter writer = out.getPixelWriter();
        for (int y = 0; y < gray.height; y++) {
            for (int x = 0; x < gray.width; x++) {
                // The mask is row-major, indexed y * width + x, and must cover every pixel when
                // given.
                if (backdrop != null && !backdrop[y * gray.width + x]) {
                    writer.setArgb(x, y, 0x00000000);
                    continue;
                }
                // Clamps to 0..1 and scales to 0..255: 0.5 rounds to 128, giving opaque
                // 0xFF808080.
                int v = Math.round(Math.min(1f, Math.max(0f, gray.get(x, y))) * 255);
                writer.setArgb(x, y, 0xFF000000 | (v << 16) | (v << 8) | v);
            }
        }
        return out;
    }

    // ---- workflow entry ----

    /** Whether a model import is waiting to be shown. */
    public static boolean wanted(AppModel m) { return m.modelImport != null; }

    /** Shows the dialog for the waiting model import, if any, and clears it from the model. */
    public static void present(Window owner, AppModel m) {
        // Clears the request before showing, so a listener firing while the dialog is open cannot
        // show it again.
        if (m.modelImport != null) {
            ModelImport p = m.modelImport;
            m.modelImport = null;
            show(owner, m, p);
        }
    }

    /** Shows an orientation by its label. */
    private static final class OrientationCell extends ListCell<Orientation> {
        @Override protected void updateItem(Orientation item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so empty or null items must clear their text.
            setText(empty || item == null ? null : item.label());
        }
    }
}
