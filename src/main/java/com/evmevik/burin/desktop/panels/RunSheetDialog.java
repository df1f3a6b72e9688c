/*
 * Shows the run sheet as a modal JavaFX dialog: a job header card, then one card per file to run,
 * with user-added steps and "Add a step" buttons slotted in before the first file and after each
 * file. The constructor wires listeners on the app model and on both machine controllers. Each
 * listener is coalesced to at most one rebuild or progress refresh per FX pulse through
 * Platform.runLater and a queued flag. rebuild() refreshes the progress line, readiness notices
 * and print button every time, but rebuilds the cards only when a text signature of the sheet
 * changes. Text fields hold typed edits in debounced flush runnables, and every path that drops
 * fields or reads the sheet runs those first: rebuild, print and close.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.RunSheet;
import com.evmevik.burin.core.RunSheetHeader;
import com.evmevik.burin.core.RunSheetStep;
import com.evmevik.burin.core.RunStep;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.export.ToolpathReadiness;
import com.evmevik.burin.core.machine.JobTimeText;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.machines.JobProgressViews;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.ExportPlanner;
import com.evmevik.burin.desktop.model.RunSheetModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * The run sheet: what to run and in what order. A header of the job and its
 * zero, one card per file with the bits it needs and a note under each, and
 * extra steps of your own that can be added and reordered between them, plus
 * a print/PDF of the sheet.
 *
 * All editing flows through {@link RunSheetModel}: fields flush when they
 * lose focus and whenever the dialog closes or rebuilds.
 */
public final class RunSheetDialog {

    /**
     * Preferred width of the dialog; the body is laid out 48 px narrower, so 592 px.
     */
    static final double WIDTH = 640, HEIGHT = 720;
    /**
     * CSS colours reused in inline styles: the add-button text, a done tick, and secondary text or
     * icons.
     */
    private static final String blue = "#2876B9", green = "#34c759", gray = "#8e8e93";

    private final AppModel model;
    private final Dialog<ButtonType> dialog = new Dialog<>();
    /**
     * Holds the rows rebuild() builds, in on-screen order; the rows are replaced wholesale on each
     * rebuild.
     */
    private final VBox cards = new VBox(12);
    private final Button print = new Button("Print / Save PDF\u2026");
    /**
     * A disabled button gets no mouse events and so shows no tooltip; the wait hint is installed
     * on this wrapper instead.
     */
    private final StackPane printWrap = new StackPane(print);
    private final Tooltip waitHelp = new Tooltip("Some ticked toolpaths aren't up to date yet.");
    /**
     * One flush per debounced field on the current cards; it is cleared whenever those cards are
     * discarded.
     */
    private final List<Runnable> flushes = new ArrayList<>();
    /**
     * Last signature the cards were built from, or null before the first build, so the first
     * rebuild always builds.
     */
    private String signature;
    /**
     * Set from scheduling until the runLater task runs, so repeated notifications in one pulse
     * queue a single task.
     */
    private boolean queued, wholeJobQueued;
    private final JobProgressViews.WholeJobLine wholeJob = new JobProgressViews.WholeJobLine();
    private final JobProgressViews.ToolpathReadinessNotices notices;
    /**
     * Files and their ids from the latest rebuild; the print action and the Move Up/Down items
     * read these at click time, not when they were built.
     */
    private List<RunSheetStep> steps = List.of();
    private List<String> ids = List.of();

    public static void show(Window owner, AppModel model) {
        // Blocks until the dialog closes; the instance is only reachable through the dialog's
        // handlers.
        new RunSheetDialog(owner, model).dialog.showAndWait();
    }

    private RunSheetDialog(Window owner, AppModel model) {
        this.model = model;
        this.notices = new JobProgressViews.ToolpathReadinessNotices(
                model, ToolpathReadiness.Place.control, true);
        dialog.initOwner(owner);
        dialog.setTitle("Run Sheet");
        dialog.setResizable(true);
        ButtonType done = new ButtonType("Done", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(done);

        // Header bar: title, print, and how to use it.
        Label title = new Label("Run Sheet");
        title.setStyle("-fx-font-size: 1.5em; -fx-font-weight: bold;");
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        // The button stays disabled while there are no files or any ticked toolpath is out of
        // date, so this runs only with a ready sheet.
        print.setOnAction(e -> {
            // Print what is on screen, not what was last debounced to the
            // model so far.
            flush();
            // A pane not yet in a scene gives a null owner window for the print job.
            RunSheetPrinter.print(dialog.getDialogPane().getScene() == null
                            ? null : dialog.getDialogPane().getScene().getWindow(),
                    RunSheetModel.header(model, steps), steps, model.project().runSheet);
        });
        UI.help(print, "Print the sheet, or save it as a PDF from the print dialog");
        HBox top = new HBox(10, title, gap, printWrap);
        top.setAlignment(Pos.BASELINE_LEFT);
        Label note = UI.caption("Run the files in this order. Tick each one off as you go; your notes are written into that file's header too.");
        note.setWrapText(true);

        cards.setPadding(new Insets(4, 4, 12, 4));
        ScrollPane scroll = new ScrollPane(cards);
        scroll.setFitToWidth(true);
        scroll.setPrefViewportHeight(530);
        scroll.setStyle("-fx-background-color: transparent; -fx-background-insets: 0; -fx-padding: 0;");

        VBox body = new VBox(8, top, note, wholeJob, notices, scroll);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        body.setPrefWidth(WIDTH - 48);
        dialog.getDialogPane().setContent(body);

        // Start scrolled to the top.
        dialog.setOnShown(e -> scroll.setVvalue(0));

        // Kept in a local so the same instance can be removed in the hidden handler; a fresh
        // method reference would not match.
        Runnable listener = this::scheduleRebuild;
        model.addListener(listener);
        // Whole-job progress follows the controllers directly.
        Runnable progress = this::scheduleWholeJob;
        model.cncController.addListener(progress);
        model.laserController.addListener(progress);
        // Flush runs first so text typed just before closing reaches the model. The listeners are
        // then removed, so the closed dialog stops reacting to model and controller changes.
        dialog.setOnHidden(e -> {
            flush();
            model.removeListener(listener);
            model.cncController.removeListener(progress);
            model.laserController.removeListener(progress);
            model.showRunSheet = false;
        });
        rebuild();
    }

    /** Coalesces the hot controller listeners to one repaint per slice. */
    private void scheduleWholeJob() {
        // For example, ten controller updates before the next pulse queue one refresh; the flag
        // clears inside the task, so the next update queues again.
        if (wholeJobQueued) return;
        wholeJobQueued = true;
        Platform.runLater(() -> {
            wholeJobQueued = false;
            // The dialog may have closed between queuing and running; skip the work then.
            if (dialog.isShowing()) wholeJob.refresh(model);
        });
    }

    /** Every model change can touch the sheet; rebuilding once per slice
     *  keeps a flurry of changes from rebuilding the cards over and over. */
    private void scheduleRebuild() {
        if (queued) return;
        queued = true;
        Platform.runLater(() -> {
            queued = false;
            if (dialog.isShowing()) rebuild();
        });
    }

    private void flush() {
        // Iterates over a copy so the loop cannot fail if the list is changed while commits run.
        for (Runnable r : new ArrayList<>(flushes)) r.run();
    }

    /**
     * Captures only what changes the card layout: each file's id, title, lines and seconds rounded
     * to whole seconds, the done set, and each extra step's id and anchor. Extra-step titles,
     * texts and step notes are not appended here, so committing them rebuilds no cards unless the
     * header text changes.
     */
    private String signature(List<RunSheetStep> steps, RunSheet sheet) {
        StringBuilder b = new StringBuilder();
        for (RunSheetStep s : steps) {
            b.append(s.id()).append('|').append(s.title()).append('|')
                    .append(s.lines()).append('|').append(Math.round(s.seconds())).append(';');
        }
        b.append(sheet.done).append('#');
        for (RunStep e : sheet.extraSteps) b.append(e.id).append('@').append(e.afterStepID).append(';');
        b.append(RunSheetModel.header(model, steps));
        return b.toString();
    }

    private void rebuild() {
        // The whole-job line refreshes before the signature guard, so it
        // updates even when the cards below stay as they are.
        wholeJob.refresh(model);
        // Recomputed on every call, even when the cards are kept, so print and the move actions
        // see the current files.
        steps = RunSheetModel.steps(model);
        ids = new ArrayList<>();
        for (RunSheetStep s : steps) ids.add(s.id());

        ToolpathReadiness readiness = ExportPlanner.toolpathReadiness(model, null);
        // When everything is up to date the notices are hidden and unmanaged, so they take no
        // space in the VBox.
        if (readiness.isUpToDate()) {
            notices.setVisible(false);
            notices.setManaged(false);
        } else {
            notices.refresh(readiness);
        }
        print.setDisable(steps.isEmpty() || !readiness.isUpToDate());
        if (readiness.isUpToDate()) Tooltip.uninstall(printWrap, waitHelp);
        else Tooltip.install(printWrap, waitHelp);

        RunSheet sheet = model.project().runSheet;
        String sig = signature(steps, sheet);
        // An unchanged signature keeps the existing cards and any field that has focus.
        if (sig.equals(signature)) return;
        // Flushing can commit to the model, which only queues a later rebuild through runLater;
        // this one then goes on to rebuild from the current signature.
        flush(); // rebuilding discards the cards, and their fields with them
        flushes.clear();
        signature = sig;

        double total = 0;
        for (RunSheetStep s : steps) total += s.seconds();
        List<Node> rows = new ArrayList<>();
        rows.add(headerCard(RunSheetModel.header(model, steps), steps.size(), total));
        // Extra steps the sheet places before the first file come right after the header, followed
        // by the button that adds one there.
        for (RunStep e : sheet.extraSteps(null, ids)) rows.add(extraCard(e));
        rows.add(addButton(null));
        if (steps.isEmpty()) {
            Label empty = new Label("No files to run yet: calculate and tick a toolpath for export, and its steps show here.");
            empty.setWrapText(true);
            empty.getStyleClass().add("secondary");
            empty.setPadding(new Insets(0, 4, 0, 4));
            rows.add(empty);
        }
        // Each file card gets its display number from one, then the extra steps anchored after
        // that file's id, then an add button for that spot.
        for (int i = 0; i < steps.size(); i++) {
            RunSheetStep s = steps.get(i);
            rows.add(stepCard(s, i + 1, sheet.done.contains(s.id())));
            for (RunStep e : sheet.extraSteps(s.id(), ids)) rows.add(extraCard(e));
            rows.add(addButton(s.id()));
        }
        cards.getChildren().setAll(rows);
    }

    // MARK: - Cards

    private Node headerCard(RunSheetHeader h, int files, double seconds) {
        VBox box = new VBox(6);
        Label name = new Label(h.jobName());
        name.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;");
        name.setWrapText(true);
        box.getChildren().add(name);
        box.getChildren().add(line(h.material(), false));
        box.getChildren().add(line(h.zero(), true));
        // The machine and fields lines appear only when non-empty; material and zero are always
        // shown.
        if (!h.machine().isEmpty()) box.getChildren().add(line(h.machine(), true));
        if (!h.fields().isEmpty()) box.getChildren().add(line("Fields: " + h.fields(), false));
        // The count line is left out when there are no files; 1 gives "1 file", 3 gives "3 files".
        if (files > 0) {
            Label count = UI.caption(files + " file" + (files == 1 ? "" : "s")
                    + " \u00B7 " + JobTimeText.about(seconds) + " of cutting");
            count.setPadding(new Insets(2, 0, 0, 0));
            box.getChildren().add(count);
        }
        box.setPadding(new Insets(16));
        box.setMaxWidth(Double.MAX_VALUE);
        box.setStyle("-fx-background-color: rgba(40,118,185,0.08); -fx-background-radius: 12;");
        return box;
    }

    private static Label line(String text, boolean secondary) {
        Label l = new Label(text);
        l.setWrapText(true);
        l.setStyle("-fx-font-size: 13px;" + (secondary ? " -fx-text-fill: #8e8e93;" : ""));
        // A wrapping label would otherwise be allowed to shrink below its wrapped height and clip
        // lines.
        l.setMinHeight(Region.USE_PREF_SIZE);
        return l;
    }

    // MARK: - Step card

    private Node stepCard(RunSheetStep step, int number, boolean done) {
        // The captured done value is fixed for this card, which is safe because the done set is
        // part of the signature: each toggle rebuilds the card with the new value.
        Button tick = tickBox(done, () -> RunSheetModel.edit(model,
                s -> s.setDone(step.id(), !done)));

        VBox text = new VBox(8);
        Label n = new Label(number + ".");
        n.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #8e8e93;");
        n.getStyleClass().add("monospaced-digits");
        Label title = new Label(step.title());
        title.setWrapText(true);
        title.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        title.setMinHeight(Region.USE_PREF_SIZE);
        if (done) title.getStyleClass().add("struck");
        HBox.setHgrow(title, Priority.ALWAYS);
        title.setMaxWidth(Double.MAX_VALUE);
        HBox head = new HBox(6, n, title);
        head.setAlignment(Pos.BASELINE_LEFT);
        // Files with zero or unknown seconds show no time.
        if (step.seconds() > 0) {
            Label time = new Label(JobTimeText.about(step.seconds()));
            time.setStyle(JobProgressViews.digitsStyle(13, gray));
            time.setMinWidth(Region.USE_PREF_SIZE);
            head.getChildren().add(time);
        }
        text.getChildren().add(head);

        // The bit chips, then the toolpath names beside them.
        Label names = new Label(String.join(", ", step.toolpathNames()));
        names.setWrapText(true);
        names.setStyle("-fx-font-size: 13px; -fx-text-fill: #8e8e93;");
        names.setMinHeight(Region.USE_PREF_SIZE);
        HBox chipRow = new HBox(8);
        for (Tool t : step.tools()) chipRow.getChildren().add(bitChip(t));
        chipRow.getChildren().add(names);
        chipRow.setAlignment(Pos.BASELINE_LEFT);
        text.getChildren().add(chipRow);

        if (!step.lines().isEmpty()) {
            VBox lines = new VBox(4);
            for (String l : step.lines()) {
                Label line = line(l, true);
                line.setLineSpacing(2);
                lines.getChildren().add(line);
            }
            text.getChildren().add(lines);
        }

        // The note commits through the same debounce as other fields, keyed by this file's id.
        text.getChildren().add(notesField("Your notes\u2026", model.project().runSheet.note(step.id()),
                v -> RunSheetModel.edit(model, s -> s.setNote(v, step.id()))));
        HBox.setHgrow(text, Priority.ALWAYS);
        text.setMaxWidth(Double.MAX_VALUE);

        HBox card = new HBox(12, tick, text);
        card.setAlignment(Pos.TOP_LEFT);
        card.setPadding(new Insets(14));
        card.setStyle(cardStyle(false));
        // Done files are dimmed and their titles carry the "struck" style class.
        card.setOpacity(done ? 0.72 : 1);
        card.getStyleClass().add("run-sheet-step");
        return card;
    }

    // MARK: - Extra-step card

    private Node extraCard(RunStep step) {
        Node handle = Icons.node("line.3.horizontal", 16);
        handle.setStyle("-fx-text-base-color: " + gray + "; -fx-text-background-color: " + gray + ";");
        StackPane handleBox = new StackPane(handle);
        handleBox.setPadding(new Insets(6, 0, 0, 0));
        handleBox.setCursor(Cursor.OPEN_HAND);
        Tooltip.install(handleBox, new Tooltip("Drag onto another added step to move this one there"));

        TextField title = new TextField(step.title);
        title.setPromptText("Step title");
        title.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;"
                + " -fx-background-color: transparent; -fx-padding: 2 0 2 0;");
        // The debounce starts from the stored title, so focus leaving an unedited field commits
        // nothing.
        debounce(title.textProperty(), title.focusedProperty(), step.title,
                v -> RunSheetModel.edit(model, s -> s.updateStep(step.id, e -> e.title = v)));
        VBox text = new VBox(8, title, notesField("What to do\u2026", step.text,
                v -> RunSheetModel.edit(model, s -> s.updateStep(step.id, e -> e.text = v))));
        HBox.setHgrow(text, Priority.ALWAYS);
        text.setMaxWidth(Double.MAX_VALUE);

        Button delete = new Button();
        delete.setGraphic(Icons.node("trash", 14));
        delete.getStyleClass().addAll("borderless", "icon-button");
        UI.help(delete, "Delete this step");
        delete.setOnAction(e -> RunSheetModel.edit(model, s -> s.removeStep(step.id)));

        HBox card = new HBox(10, handleBox, text, delete);
        card.setAlignment(Pos.TOP_LEFT);
        card.setPadding(new Insets(14));
        card.setStyle(cardStyle(true));
        card.getStyleClass().add("run-sheet-extra");

        // Drag the handle to move the step; the context menu can move it too.
        handleBox.setOnDragDetected(e -> {
            Dragboard db = card.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent c = new ClipboardContent();
            c.putString("runstep:" + step.id);
            db.setContent(c);
            e.consume();
        });
        card.setOnDragOver(e -> {
            UUID id = dragged(e.getDragboard());
            // Drags of a different added step are accepted and highlighted; anything else,
            // including this card's own step, is ignored.
            if (id != null && !id.equals(step.id)) {
                e.acceptTransferModes(TransferMode.MOVE);
                card.setStyle(cardStyle(true) + " -fx-background-color: rgba(40,118,185,0.12);");
            }
            e.consume();
        });
        // Restores the plain style, whether or not the drag was accepted.
        card.setOnDragExited(e -> card.setStyle(cardStyle(true)));
        card.setOnDragDropped(e -> {
            UUID id = dragged(e.getDragboard());
            // Re-checks the payload on drop, since only an accepted drop should move a step. The
            // result is reported back to the drag source.
            boolean ok = id != null && !id.equals(step.id);
            if (ok) RunSheetModel.edit(model, s -> s.moveStep(id, step.id, false));
            e.setDropCompleted(ok);
            e.consume();
        });

        MenuItem up = new MenuItem("Move Up");
        MenuItem down = new MenuItem("Move Down");
        MenuItem remove = new MenuItem("Delete");
        // Both nudges pass the file ids from the latest rebuild, read when the item is clicked.
        up.setOnAction(e -> RunSheetModel.edit(model, s -> s.nudgeStep(step.id, true, ids)));
        down.setOnAction(e -> RunSheetModel.edit(model, s -> s.nudgeStep(step.id, false, ids)));
        remove.setOnAction(e -> RunSheetModel.edit(model, s -> s.removeStep(step.id)));
        ContextMenu menu = new ContextMenu(up, down, new SeparatorMenuItem(), remove);
        card.setOnContextMenuRequested(e -> menu.show(card, e.getScreenX(), e.getScreenY()));
        return card;
    }

    private static UUID dragged(Dragboard db) {
        // Returns null for a dragboard without the prefix, so text dragged in from elsewhere is
        // never treated as a step.
        if (!db.hasString() || !db.getString().startsWith("runstep:")) return null;
        try {
            return UUID.fromString(db.getString().substring("runstep:".length()));
        } catch (IllegalArgumentException ignored) {
            // A prefixed string that is not a valid UUID is also treated as no step.
            return null;
        }
    }

    // MARK: - Shared widgets

    private Node addButton(String after) {
        Button b = new Button("Add a step", Icons.node("plus.circle", 13));
        b.getStyleClass().addAll("borderless", "small");
        b.setStyle("-fx-text-fill: " + blue + "; -fx-text-base-color: " + blue
                + "; -fx-text-background-color: " + blue + ";");
        b.setGraphicTextGap(5);
        UI.help(b, after == null ? "Add a step of your own before the first file"
                : "Add a step of your own after this one");
        b.setOnAction(e -> RunSheetModel.edit(model, s -> s.addStep(after)));
        HBox row = new HBox(b);
        row.setPadding(new Insets(0, 0, 0, 4));
        return row;
    }

    /** Circle → green check: the tick box for a step card. */
    static Button tickBox(boolean on, Runnable toggle) {
        Button b = new Button();
        // The icon, colour, help text and accessible text all follow the on flag; the button
        // itself holds no state and only calls toggle.
        Node icon = Icons.node(on ? "checkmark.circle.fill" : "circle", 20);
        String color = on ? green : gray;
        icon.setStyle("-fx-text-base-color: " + color + "; -fx-text-background-color: " + color + ";");
        b.setGraphic(icon);
        b.getStyleClass().addAll("borderless", "icon-button");
        b.setPadding(new Insets(1, 2, 1, 2));
        UI.help(b, on ? "Done; click to untick" : "Tick off when this file has run");
        b.setAccessibleText(on ? "Done" : "Not done");
        b.setOnAction(e -> toggle.run());
        return b;
    }

    /** The bit a file needs, as a small pill. */
    static Node bitChip(Tool tool) {
        // Laser bits get a rays icon and all others a wrench; the tooltip gives the tool's full
        // name.
        Label chip = new Label(tool.shortName(),
                Icons.node(tool.isLaser() ? "rays" : "wrench.and.screwdriver", 11));
        chip.setGraphicTextGap(4);
        chip.setStyle("-fx-font-size: 11px; -fx-font-weight: bold;"
                + " -fx-background-color: rgba(0,0,0,0.08); -fx-background-radius: 10;"
                + " -fx-padding: 2 8 2 7;");
        chip.setMinWidth(Region.USE_PREF_SIZE);
        javafx.scene.control.Tooltip.install(chip, new javafx.scene.control.Tooltip(tool.name));
        return chip;
    }

    private TextArea notesField(String prompt, String text, Consumer<String> commit) {
        TextArea area = new TextArea(text);
        area.setPromptText(prompt);
        area.setWrapText(true);
        // The limit -1 keeps trailing empty strings, so the row count follows line breaks exactly:
        // "" gives 1 row, "a\n" gives 2, and ten lines are capped at 6.
        area.setPrefRowCount(Math.max(1, Math.min(6, text.split("\n", -1).length)));
        area.setStyle("-fx-font-size: 13px;");
        area.getStyleClass().add("run-sheet-notes");
        // Keeps the height tracking the text as the user types.
        area.textProperty().addListener((o, ov, nv) ->
                area.setPrefRowCount(Math.max(1, Math.min(6, nv.split("\n", -1).length))));
        debounce(area.textProperty(), area.focusedProperty(), text, commit);
        return area;
    }

    /** Commits the text half a second after typing stops, and whenever
     *  focus leaves the field. */
    private void debounce(StringProperty text, ReadOnlyBooleanProperty focused,
                          String initial, Consumer<String> commit) {
        // One pause per field; every keystroke restarts it, so it only finishes after 500 ms with
        // no typing.
        PauseTransition pause = new PauseTransition(Duration.millis(500));
        // A one-element array so the lambdas can update the last committed value.
        String[] committed = {initial};
        Runnable flush = () -> {
            // Stops any pending pause, so a flush from focus loss, rebuild or close does not
            // commit a second time when the pause would have finished.
            pause.stop();
            String now = text.get();
            // Commits only real changes: typing "ab" and deleting back to the initial "a" before a
            // flush commits nothing.
            if (!now.equals(committed[0])) {
                committed[0] = now;
                commit.accept(now);
            }
        };
        pause.setOnFinished(e -> flush.run());
        text.addListener((o, ov, nv) -> pause.playFromStart());
        focused.addListener((o, ov, f) -> { if (!f) flush.run(); });
        // Registered so flush() can push pending text before the cards are discarded, printed or
        // closed.
        flushes.add(flush);
    }

    /**
     * Extra steps get a dashed blue border and file cards a faint solid one; both share the white
     * rounded background and shadow.
     */
    private static String cardStyle(boolean extra) {
        return "-fx-background-color: #ffffff; -fx-background-radius: 12;"
                + " -fx-border-radius: 12; -fx-border-width: 1;"
                + (extra ? " -fx-border-color: rgba(40,118,185,0.35); -fx-border-style: segments(4, 3);"
                : " -fx-border-color: rgba(0,0,0,0.06);")
                + " -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 6, 0, 0, 3);";
    }
}
