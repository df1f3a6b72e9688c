/*
 * Shows a modal sheet for one pending STEP import and turns the user's choices into a single call
 * to model.runSTEPImport. The static present takes the import queued on the model, and show builds
 * the sheet and blocks in showAndWait until it closes. Every switch, the cloud notice and license
 * changes write plain fields and then call refresh, which redraws every label, switch state and
 * the Import button from those fields and pending. Choosing another view starts reread, whose
 * worker replaces pending and the suggestion count unless generation has moved on since it
 * started.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.step.STEPOutlines;
import com.evmevik.burin.core.step.STEPVectorImporter;
import com.evmevik.burin.desktop.model.AlertMessage;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.STEPImport;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Modal sheet for importing a STEP file: choose the side to look from,
    whether to import the outlines, the suggested toolpaths and a 3D model
    converted in the cloud. Fields are only touched on the JavaFX thread;
    a view change re-reads the file on a worker thread and hands the result
    back with Platform.runLater. */
public final class STEPImportDialog {

    private final AppModel model;
    /* The import awaiting this decision; replaced when a view change re-reads the file. */
    private STEPImport pending;
    private final Stage stage = new Stage();
    /**
     * Starts on, but present turns it off when the file has no paths, and each successful reread
     * sets it from the new import's hasPaths.
     */
    private boolean outlines = true;
    private boolean toolpaths = true;
    private boolean model3D = false;
    /**
     * Loaded from the model in present and set by the notice's Continue button; canImport and the
     * Import action both require it before a 3D model counts.
     */
    private boolean noticeAccepted = false;
    /**
     * True from the start of a reread until its result arrives on the JavaFX thread; while true
     * the view picker and the Import button are disabled.
     */
    private boolean rereading = false;
    /**
     * Toolpath count from STEPVectorImporter.vectors for the current pending; the toolpaths title
     * shows it only while outlines is on.
     */
    private int suggested = 0;
    /* Bumped on dismiss and on each reread; a worker whose number is stale is ignored. */
    private int generation = 0;

    private final ComboBox<STEPOutlines.View> looking = new ComboBox<>();
    private final ProgressIndicator spinner = new ProgressIndicator();
    private final Label sizeValue = new Label();
    private final Label solidsNote = UI.caption("");

    private final CheckBox outlinesBox = new CheckBox();
    private final CheckBox toolpathsBox = new CheckBox();
    private final CheckBox modelBox = new CheckBox();
    private final Label outlinesTitle = new Label();
    private final Label outlinesNote = UI.caption("");
    private final Label toolpathsTitle = new Label();
    private final Label modelNote = UI.caption("");
    private final VBox notice = new VBox(8);
    private final VBox warnings = new VBox(4);
    /**
     * Assigned during present, after the switch handlers are wired, so refresh skips it while it
     * is still null.
     */
    private Button importButton;

    /**
     * Cap in pixels on the scroll viewport; a taller form scrolls instead of growing the window.
     */
    private static final double MAX_FORM_HEIGHT = 560;

    private STEPImportDialog(AppModel model, STEPImport pending) {
        this.model = model;
        this.pending = pending;
    }

    public static void show(Window owner, AppModel model, STEPImport pending) {
        new STEPImportDialog(model, pending).present(owner);
    }

    private STEPOutlines.Result result() { return pending.analysis; }
    private String cloudReason() { return model.stepCloudUnavailableReason(); }

    /* Import needs importable outlines, or a usable 3D model with the cloud
       notice accepted, and no reread in progress. */
    private boolean canImport() {
        return !rereading
            && ((outlines && pending.hasPaths())
                || (model3D && cloudReason() == null && noticeAccepted));
    }

    private void present(Window owner) {
        if (owner != null) stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("Import STEP");

        // Starts from the acceptance stored on the model, which the Continue button also writes,
        // so an earlier acceptance hides the notice.
        noticeAccepted = model.stepCloudNoticeAccepted();

        /* Without outlines there is nothing to cut, so start with outlines off. */
        if (!pending.hasPaths()) outlines = false;
        // Computed before the first refresh so the toolpaths title shows the right count from the
        // start.
        countSuggestions();

        Label title = new Label("Import STEP");
        title.setStyle("-fx-font-size: 1.5em; -fx-font-weight: bold;");
        Label file = new Label(pending.url.getFileName().toString());
        file.getStyleClass().add("secondary");
        Label chip = new Label("STEP");
        chip.setStyle("-fx-font-size: 0.85em; -fx-padding: 1 6 1 6; -fx-background-color: #e4e4e4; -fx-background-radius: 8;");
        HBox fileRow = new HBox(6, file, chip);
        fileRow.setAlignment(Pos.CENTER_LEFT);

        looking.getItems().setAll(DisplayOrder.sorted(List.of(STEPOutlines.View.values()),
                STEPOutlines.View::label));
        // Set before setOnAction is installed, so the initial value does not start a reread.
        looking.setValue(pending.view);
        // Both the drop-down list and the closed button use ViewCell, so each shows the view's
        // label.
        looking.setCellFactory(list -> new ViewCell());
        looking.setButtonCell(new ViewCell());
        // Also fires when a failed reread restores the old value; reread then returns at once
        // because that view equals pending.view.
        looking.setOnAction(e -> {
            if (looking.getValue() != null) reread(looking.getValue());
        });

        spinner.setPrefSize(16, 16);
        HBox sizeRow = new HBox(6, spinner, sizeValue);
        sizeRow.setAlignment(Pos.CENTER_RIGHT);
        solidsNote.setPadding(new Insets(0, 14, 0, 14));

        VBox part = new VBox(6, UI.group(null,
            UI.groupRow("Looking at", looking), UI.groupRow("Part size", sizeRow)), solidsNote);

        // Each switch only records its state; refresh then reapplies selection and enabling for
        // all three switches together.
        outlinesBox.setOnAction(event -> {
            outlines = outlinesBox.isSelected();
            refresh();
        });
        toolpathsBox.setOnAction(event -> {
            toolpaths = toolpathsBox.isSelected();
            refresh();
        });
        modelBox.setOnAction(event -> {
            model3D = modelBox.isSelected();
            refresh();
        });

        /* Shown before the first cloud conversion; Continue records the acceptance. */
        Label noticeText = new Label("\u2601  The STEP file is uploaded to Burin Cloud, converted, and deleted within an hour. Nothing else is sent.");
        noticeText.setWrapText(true);
        Button cont = UI.button("Continue", () -> {
            model.setStepCloudNoticeAccepted(true);
            noticeAccepted = true;
            refresh();
        });
        notice.getChildren().addAll(noticeText, cont);
        notice.setPadding(new Insets(10));
        notice.setStyle("-fx-background-color: rgba(255,215,0,0.18); -fx-background-radius: 8;");

        VBox importGroup = UI.group("Import",
            toggleRow(outlinesTitle, outlinesNote, outlinesBox),
            toggleRow(toolpathsTitle,
                UI.caption("A Pocket per depth, holes cut through and an outside Profile with tabs. Check the bits and depths before cutting."),
                toolpathsBox),
            toggleRow(new Label("3D model for 3D Roughing and Finishing"), modelNote, modelBox));

        warnings.setPadding(new Insets(0, 14, 0, 14));

        VBox form = new VBox(18, part, new VBox(10, importGroup, notice), warnings);
        form.setPadding(new Insets(4, 20, 16, 20));

        Button cancel = UI.button("Cancel", stage::close);
        cancel.setCancelButton(true);
        // Closing runs the onHidden handler, which bumps generation and drops the license listener
        // before the import runs; the 3D flag is rechecked against the same cloud conditions
        // canImport uses.
        importButton = UI.button("Import", () -> {
            STEPImport imp = pending;
            boolean adopt3D = model3D && cloudReason() == null && noticeAccepted;
            stage.close();
            model.runSTEPImport(imp, outlines, toolpaths, adopt3D);
            model.changed();
        });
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
        root.setPrefWidth(480);
        // Initial viewport height is the form's preferred height at 480 wide, capped; a form
        // wanting 700 gets 560 and scrolls.
        scroll.setPrefViewportHeight(Math.min(form.prefHeight(480), MAX_FORM_HEIGHT));

        /* The viewport follows the form's height up to the cap, and the
           window is resized to match while showing. */
        form.heightProperty().addListener((obs, oldHeight, newHeight) -> {
            double want = Math.min(newHeight.doubleValue(), MAX_FORM_HEIGHT);
            // Changes under one pixel are ignored, so small layout shifts do not reset the
            // viewport or resize the window.
            if (Math.abs(want - scroll.getPrefViewportHeight()) < 1) return;
            scroll.setPrefViewportHeight(want);
            if (stage.isShowing()) stage.sizeToScene();
        });

        Scene scene = new Scene(root);
        // The owner's stylesheets are copied so style classes such as switch and form-label look
        // as they do in the main window.
        if (owner != null && owner.getScene() != null) {
            scene.getStylesheets().addAll(owner.getScene().getStylesheets());
        }
        stage.setScene(scene);

        /* Refresh while open when the license changes; unhook on dismiss. */
        Runnable licenseChanged = this::refresh;
        model.license.addListener(licenseChanged);
        stage.setOnHidden(event -> {
            generation++;   // a reread in flight must find its sheet gone
            model.license.removeListener(licenseChanged);
        });
        // Fills every label before the first layout; showAndWait then blocks until the sheet
        // closes.
        refresh();
        stage.showAndWait();
    }

    /**
     * Examples: (0, 0) gives "No outlines", (1, 0) gives "1 outline of the part", and (3, 2) gives
     * "3 outlines from 2 flat faces".
     */
    static String outlineTitle(int count, int faces) {
        String outlines = count + " outline" + (count == 1 ? "" : "s");
        if (faces == 0) return count == 0 ? "No outlines" : outlines + " of the part";
        return outlines + " from " + faces + " flat face" + (faces == 1 ? "" : "s");
    }

    /**
     * Example: faces 2, levels 2, extra 1 and "computer" gives "At 2 depths, as exact vectors.
     * Read on this computer, nothing is sent." followed by the sentence about the part's outline;
     * with faces 0 only hasPaths picks the message.
     */
    static String outlineCaption(int faces, int levels, int extra, boolean hasPaths, String deviceNoun) {
        if (faces == 0) return hasPaths
            ? "No flat faces look this way; the part's outline is imported for an outside Profile."
            : "No flat faces look this way; try another side or the 3D model.";
        String strays = extra > 0
            ? " They include the part's outline as seen (wider than its top face), which the outside Profile follows."
            : "";
        return "At " + levels + " depth" + (levels == 1 ? "" : "s") + ", as exact vectors. Read on this "
            + deviceNoun + ", nothing is sent." + strays;
    }

    private static HBox toggleRow(Label title, Label caption, CheckBox box) {
        box.getStyleClass().add("switch");
        title.getStyleClass().add("form-label");
        title.setWrapText(true);
        caption.setMaxWidth(Double.MAX_VALUE);
        VBox text = new VBox(2, title, caption);
        // A zero minimum width lets the text column shrink and wrap rather than push the switch
        // out of the row.
        text.setMinWidth(0);
        /* The text greys out together with its switch. */
        text.disableProperty().bind(box.disableProperty());
        HBox.setHgrow(text, Priority.ALWAYS);
        HBox h = new HBox(12, text, box);
        h.setAlignment(Pos.CENTER_LEFT);
        return h;
    }

    /**
     * Safe to call repeatedly: it derives every shown value from the fields and pending and keeps
     * no state of its own.
     */
    private void refresh() {
        Units units = model.units();
        STEPOutlines.Result result = result();

        looking.setDisable(rereading);
        spinner.setVisible(rereading);
        // Unmanaged, the hidden spinner takes no space, so the size text stays right-aligned.
        spinner.setManaged(rereading);

        sizeValue.setText(units.format(result.sizeMM.x()) + " \u00d7 "
            + units.format(result.sizeMM.y()) + " \u00d7 "
            + units.format(result.sizeMM.z()) + " " + units.abbreviation());
        solidsNote.setText(result.solids + " solid" + (result.solids == 1 ? "" : "s")
            + ", drawn in " + (result.units == Units.inches ? "inches" : "millimeters")
            + ". The thickness is along the side you look at.");

        int levels = pending.levels();
        // The count adds the extra outlines to the loops, matching the caption's sentence about
        // the part's outline.
        outlinesTitle.setText(outlineTitle(pending.loopCount() + pending.extraOutlines(), result.faces.size()));
        outlinesNote.setText(outlineCaption(result.faces.size(), levels, pending.extraOutlines(), pending.hasPaths(), "computer"));
        outlinesBox.setSelected(outlines);
        outlinesBox.setDisable(!pending.hasPaths());
        toolpathsTitle.setText("Suggested toolpaths ("
            + (outlines ? suggested : 0) + ")");
        toolpathsBox.setSelected(toolpaths);
        // Disabling keeps the toolpaths choice as it was, so turning outlines back on restores it.
        toolpathsBox.setDisable(!outlines || !pending.hasPaths());

        String reason = cloudReason();
        modelNote.setText(reason != null
            ? reason + " Or export STL or 3MF from your CAD program and import that as a 3D model."
            : "The whole shape, converted by Burin Cloud and placed over the outlines.");
        modelBox.setSelected(model3D);
        // model3D may stay on while the cloud is unavailable; canImport and the Import action then
        // ignore it because reason is not null.
        modelBox.setDisable(reason != null);

        /* The cloud notice shows while a usable 3D model is wanted and not yet accepted. */
        boolean showNotice = model3D && reason == null && !noticeAccepted;
        notice.setVisible(showNotice);
        notice.setManaged(showNotice);

        // Rebuilt on each refresh because a reread can bring a different warning list.
        warnings.getChildren().clear();
        for (String w : result.warnings) {
            Label l = UI.caption("\u26A0  " + w);
            l.setStyle("-fx-text-fill: #c96a00;");
            warnings.getChildren().add(l);
        }
        warnings.setVisible(!result.warnings.isEmpty());
        warnings.setManaged(!result.warnings.isEmpty());

        if (importButton != null) importButton.setDisable(!canImport());

    }

    private void countSuggestions() {
        suggested = pending.hasPaths()
            ? STEPVectorImporter.vectors(result(), true).toolpaths.size()
            : 0;
    }

    /* Re-reads the file for another view on a worker thread; on failure the
       previous view is restored and an alert is shown. */
    private void reread(STEPOutlines.View view) {
        // Returns for the current view, which covers the combo being reset after a failure.
        if (view == pending.view) return;
        STEPImport imp = pending;
        // The worker keeps this number; dismissing the sheet or starting another reread makes it
        // stale.
        int gen = ++generation;
        rereading = true;
        refresh();
        Thread thread = new Thread(() -> {
            STEPImport next = null;
            String failure = null;
            int count = 0;
            try {
                // Re-extraction and the toolpath count both run off the JavaFX thread so the sheet
                // stays responsive.
                next = STEPImport.reextract(imp, view);
                count = next.hasPaths()
                    ? STEPVectorImporter.vectors(next.analysis, true).toolpaths.size() : 0;
            } catch (RuntimeException e) {
                // An exception without a message falls back to its toString so the alert is never
                // empty.
                failure = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Effectively final copies, needed because the lambda passed to runLater can only
            // capture those.
            STEPImport reloaded = next;
            String message = failure;
            int suggestedCount = count;
            Platform.runLater(() -> {
                // Drops the result if the sheet was closed or a newer reread started, so an old
                // view never overwrites a newer one.
                if (gen != generation) return;
                rereading = false;
                if (reloaded != null) {
                    pending = reloaded;
                    // Outlines follow the new view's paths, turning on again when a view with
                    // paths replaces one without.
                    outlines = reloaded.hasPaths();
                    this.suggested = suggestedCount;
                } else {
                    // The import stays unchanged on failure; only the picker is moved back to the
                    // view still in use.
                    looking.setValue(pending.view);
                    model.alert = new AlertMessage(
                        "Couldn't read the STEP file", message);
                    model.changed();
                }
                refresh();
            });
        }, "burin-step-reread");
        // A daemon thread does not keep the application alive if it quits during a reread.
        thread.setDaemon(true);
        thread.start();
    }

    public static boolean wanted(AppModel m) {
        return m.stepImport != null;
    }

    /**
     * The queued import is cleared before showing, so wanted returns false while this sheet is
     * open and the same import is not shown twice.
     */
    public static void present(Window owner, AppModel m) {
        STEPImport p = m.stepImport;
        m.stepImport = null;
        if (p != null) {
            show(owner, m, p);
        }
    }

    /**
     * Shows the view's label, and no text for empty rows.
     */
    private static final class ViewCell extends ListCell<STEPOutlines.View> {
        @Override protected void updateItem(STEPOutlines.View item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty || item == null ? null : item.label());
        }
    }
}
