/*
 * Builds two pieces of the resume flow: a card offering to resume a recorded job, and a modal
 * dialog for choosing where the job restarts. The card's refresh is polled repeatedly, but it
 * rebuilds only when a key made from the offer and the connection state changes. The dialog loads
 * the chosen file, picks a start line from a radio choice, a boundary list or a typed number, and
 * asks for a ResumePlan. Loading and planning run on one shared worker thread, and results come
 * back through Platform.runLater. Generation counters drop results that a newer file, choice or
 * keystroke has made stale.
 */
package com.evmevik.burin.desktop.machines;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.machine.JobResumeRecord;
import com.evmevik.burin.core.machine.ResumeMachine;
import com.evmevik.burin.core.machine.ResumeMark;
import com.evmevik.burin.core.machine.ResumePlan;
import com.evmevik.burin.core.machine.ResumeText;
import com.evmevik.burin.core.machine.StreamProgram;
import com.evmevik.burin.desktop.model.LaserController;
import com.evmevik.burin.desktop.model.ResumeFromModel;
import com.evmevik.burin.desktop.model.ResumeSources;
import com.evmevik.burin.desktop.panels.AdviceCard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;

/** The resume flow's views: the resume offer card and the "Where should the job start?"
 * dialog. Loading files and planning run on a single-threaded executor off the UI thread. */
public final class ResumeViews {

    private ResumeViews() {}

    /**
     * One daemon thread runs loads and plans one at a time, in the order they are queued, and does
     * not keep the JVM alive on exit. Each task hands its result back through Platform.runLater.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(task -> {
        Thread worker = new Thread(task, "resume-plan");
        worker.setDaemon(true);
        return worker;
    });

    /** Card offering to resume a recorded job. */
    public static final class OfferCard extends VBox {
        private final LaserController controller;
        private final Runnable onResume;
        private final Runnable onStartOver;
        /**
         * The initial empty key equals the key built when there is no offer, so a first refresh
         * with no record changes nothing and the card stays hidden.
         */
        private String key = "";

        public OfferCard(LaserController controller, Runnable onResume, Runnable onStartOver) {
            this.controller = controller;
            this.onResume = onResume;
            this.onStartOver = onStartOver;
            // The card starts hidden and is shown only when refresh finds an offer.
            LaserControlWindow.shown(this, false);
        }

        /** The card's words for a resume record. */
        public static String message(JobResumeRecord r, StreamProgram program) {
            // The toolpath is looked up at index acknowledged minus one, clamped at zero. For
            // example, acknowledged 5 looks up index 4, and acknowledged 0 looks up index 0. A
            // null program passes a null toolpath.
            return ResumeText.offerMessage(r.acknowledged, r.lineCount,
                    program != null ? program.toolpath(Math.max(0, r.acknowledged - 1)) : null, r.fraction);
        }

        public void refresh() {
            JobResumeRecord r = controller.resumeOffer();
            // The Start Over gate follows the connection, so the card rebuilds when
            // either the offer or the connection changes.
            boolean canStart = controller.connected() && !controller.running() && !controller.inAlarm();
            // The connected flag is in the key on its own because it can change while canStart
            // stays false, for example on connecting during a run, and the connect-first caption
            // depends on it.
            String k = r == null ? "" : r.fingerprint + "|" + r.acknowledged + "|" + r.fraction
                    + "|" + canStart + "|" + controller.connected();
            // An unchanged key returns before any node is created, so polling does not recreate
            // the buttons.
            if (k.equals(key)) return;
            key = k;
            if (r == null) {
                getChildren().clear();
                LaserControlWindow.shown(this, false);
                return;
            }
            Button resume = MachineControlParts.button("Resume…", onResume);
            Button over = MachineControlParts.button("Start Over", onStartOver);
            Button dismiss = MachineControlParts.button("Dismiss", controller::dismissResume);
            // Only Start Over is gated on a connected, idle, alarm-free machine. Resume and
            // Dismiss stay enabled.
            over.setDisable(!canStart);
            HBox row = new HBox(10, resume, over, dismiss);
            row.setAlignment(Pos.CENTER_LEFT);
            VBox actions = new VBox(4, row);
            if (!controller.connected()) {
                actions.getChildren().add(
                        MachineControlParts.caption(ResumeText.connectFirst(controller.noun)));
            }
            getChildren().setAll(new AdviceCard(
                    AdviceCard.Tone.tip, "Resume where it stopped?",
                    message(r, controller.resumeProgram()),
                    "arrow.uturn.forward", null, actions));
            LaserControlWindow.shown(this, true);
        }
    }

    /** Chosen by the dialog: the prepared plan, the program its line numbers refer to, and
     * the file chosen. */
    public interface Start {
        /**
         * Called at most once, after the user presses Start, and only when a plan, a loaded
         * program and a source are all present.
         */
        void start(ResumePlan plan, StreamProgram program, ResumeSources.Source source);
    }

    /** Opens "Where should the job start?". */
    public static void show(Window owner,
                            LaserController controller,
                            ResumeSources.Request request,
                            Units units,
                            BiFunction<Double, Double, ResumeMachine> machine,
                            Start start) {
        // Blocks until the dialog closes, because open uses showAndWait.
        new ResumeDialog(owner, controller, request, units, machine, start).open();
    }

    private static final class ResumeDialog {

        private final LaserController controller;
        private final ResumeSources.Request request;
        private final Units units;
        private final BiFunction<Double, Double, ResumeMachine> machine;
        private final Start start;

        private final Dialog<ButtonType> dialog = new Dialog<>();
        /**
         * open compares the dialog result to this exact instance to tell Start apart from Cancel
         * or closing the window.
         */
        private final ButtonType startType = new ButtonType("Start", ButtonBar.ButtonData.OK_DONE);

        private final Label subtitle = MachineControlParts.caption("");
        private final VBox choicesBox = new VBox(10);
        private final VBox preambleBox = new VBox(8);
        private final Label connectNote = MachineControlParts.caption("");
        private final TextField lineField = new TextField();
        private final VBox linePreview = new VBox(1);
        /**
         * Each edit restarts this timer, so makePlan runs only after 250 ms without typing.
         */
        private final PauseTransition typing = new PauseTransition(Duration.millis(250));

        private ResumeSources.Source source;
        /**
         * Stays null while a file is loading. renderChoices and refreshLinePreview do nothing
         * while it is null.
         */
        private ResumeFromModel.Loaded loaded;
        private ResumeFromModel.Choice choice = ResumeFromModel.Choice.stopped;
        /**
         * The line of the boundary mark picked in the list, or null when the file has no marks.
         */
        private Integer markLine;
        /**
         * Null until the plan for the current choice arrives. While it is null, Start stays
         * disabled.
         */
        private ResumePlan plan;
        /**
         * Each counter is bumped when work starts. A result whose captured number no longer
         * matches is dropped.
         */
        private int loadGeneration = 0;
        private int planGeneration = 0;
        /**
         * Remembers whether the G-code pane was open, because renderPreamble rebuilds that pane on
         * every call.
         */
        private boolean showGcode = false;

        ResumeDialog(Window owner,
                     LaserController controller,
                     ResumeSources.Request request,
                     Units units,
                     BiFunction<Double, Double, ResumeMachine> machine,
                     Start start) {
            this.controller = controller;
            this.request = request;
            this.units = units;
            this.machine = machine;
            this.start = start;

            if (owner != null) dialog.initOwner(owner);
            dialog.setTitle("Where should the job start?");
            dialog.setResizable(true);
            ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
            dialog.getDialogPane().getButtonTypes().setAll(cancel, startType);

            Label title = new Label("Where should the job start?");
            title.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");
            VBox header = new VBox(4, title, subtitle);

            VBox body = new VBox(16, header);
            // The file picker appears only when there is more than one source. Picking a file
            // calls load, which returns early if that file is already loaded.
            if (request.sources().size() > 1) {
                ComboBox<ResumeSources.Source> files = new ComboBox<>();
                files.getItems().setAll(DisplayOrder.sorted(request.sources(),
                        ResumeSources.Source::title));
                files.setCellFactory(view -> new SourceCell());
                files.setButtonCell(new SourceCell());
                files.setMaxWidth(460);
                // The initial value is set before the listener is attached, so it does not trigger
                // a load. open performs the first load.
                for (ResumeSources.Source s : request.sources()) {
                    if (s.id().equals(request.initial())) files.setValue(s);
                }
                files.valueProperty().addListener((observed, oldSource, newSource) -> {
                    if (newSource != null) load(newSource);
                });
                Label fileLabel = new Label("File");
                fileLabel.getStyleClass().add("form-label");
                HBox fileRow = new HBox(8, fileLabel, files);
                fileRow.setAlignment(Pos.CENTER_LEFT);
                body.getChildren().add(fileRow);
            }
            body.getChildren().addAll(choicesBox, new Separator(), preambleBox,
                    new Separator(), checklist(), connectNote);
            body.setPadding(new Insets(4, 8, 8, 4));
            ScrollPane scroll = new ScrollPane(body);
            scroll.setFitToWidth(true);
            scroll.setPrefSize(640, 640);
            dialog.getDialogPane().setContent(scroll);

            lineField.setPrefColumnCount(8);
            lineField.setMaxWidth(120);
            lineField.setPromptText("Line number");
            typing.setOnFinished(event -> makePlan());
            // Each keystroke updates the preview at once. It also bumps planGeneration so an
            // in-flight plan is discarded, clears the plan, and shows the spinner before the
            // debounce restarts.
            lineField.textProperty().addListener((observed, oldText, newText) -> {
                refreshLinePreview();
                planGeneration++;
                plan = null;
                renderPreamble();
                typing.playFromStart();
            });

            boolean connected = controller.connected();
            // The note is filled and shown only when the controller is not connected at the time
            // the dialog is built.
            connectNote.setText(connected ? "" : ResumeText.connectFirst(controller.noun));
            LaserControlWindow.shown(connectNote, !connected);
        }

        void open() {
            // If no id matches request.initial(), the first source in list order is used. get(0)
            // requires at least one source.
            ResumeSources.Source first = request.sources().get(0);
            for (ResumeSources.Source s : request.sources()) {
                if (s.id().equals(request.initial())) first = s;
            }
            load(first);
            refreshStart();
            // Cancel or closing the window ends here with no callback.
            if (dialog.showAndWait().orElse(null) != startType) return;
            // The fields are read once the dialog has closed. A plan still pending at that point
            // counts as missing, so nothing starts.
            ResumePlan readyPlan = plan;
            ResumeFromModel.Loaded readyLoaded = loaded;
            ResumeSources.Source readySource = source;
            if (readyPlan != null && readyLoaded != null && readySource != null) {
                start.start(readyPlan, readyLoaded.program(), readySource);
            }
        }

        private void load(ResumeSources.Source next) {
            // Loading the id that is already loaded keeps the current choices, typed line and
            // plan.
            if (loaded != null && loaded.sourceID().equals(next.id())) return;
            source = next;
            subtitle.setText(next.name());
            loaded = null;
            plan = null;
            // Bumping both counters makes results from an earlier file and any pending plan stale.
            int generation = ++loadGeneration;
            planGeneration++;
            choicesBox.getChildren().setAll(spinner());
            preambleBox.getChildren().setAll(new Label("Before carrying on, Makivo will"), spinner());
            refreshStart();
            var runProgram = next.load().get();
            // A null program returns before any work is queued.
            if (runProgram == null) return;
            // The record is read on the calling thread and passed into the worker task.
            JobResumeRecord record = controller.resumeRecord();
            WORK.execute(() -> {
                ResumeFromModel.Loaded loadedNow = ResumeFromModel.load(next.id(), runProgram, record);
                Platform.runLater(() -> {
                    if (generation != loadGeneration) return; // superseded by another file
                    loaded = loadedNow;
                    choice = ResumeFromModel.firstChoice(loadedNow);
                    // The first mark's line is the default boundary start. It is null when the
                    // file has no marks.
                    markLine = loadedNow.marks().isEmpty() ? null
                            : loadedNow.marks().get(0).line();
                    // Setting the text fires the text listener, which clears the plan and restarts
                    // the debounce. makePlan then runs directly below, and the debounce runs it
                    // once more after 250 ms.
                    lineField.setText(ResumeFromModel.firstLineText(loadedNow));
                    renderChoices();
                    makePlan();
                });
            });
        }

        private static Node spinner() {
            ProgressIndicator p = new ProgressIndicator();
            p.setPrefSize(18, 18);
            return p;
        }

        // --- Choice model

        private Integer chosenLine() {
            // Combines the current choice with the mark line or the typed text. Null means there
            // is no usable start line.
            return ResumeFromModel.chosenLine(loaded, choice, markLine, lineField.getText());
        }

        private void makePlan() {
            // loaded and the chosen line are captured on the FX thread, so the worker sees one
            // consistent pair.
            ResumeFromModel.Loaded l = loaded;
            Integer line = chosenLine();
            int generation = ++planGeneration;
            plan = null;
            renderPreamble();
            // With nothing to plan, renderPreamble has already shown a blank line or a spinner,
            // and no work is queued.
            if (l == null || line == null) {
                return;
            }
            // The machine is built from the file's safe Z and plunge rate. The head position is
            // null when there is no controller status.
            ResumeMachine m = machine.apply(l.safeZ(), l.plungeRate());
            Vec3 head = controller.status() != null ? controller.status().workPosition : null;
            WORK.execute(() -> {
                ResumePlan made = new ResumePlan(l.program(), line, m, head);
                Platform.runLater(() -> {
                    if (generation != planGeneration) return;
                    plan = made;
                    renderPreamble();
                });
            });
        }

        private void choose(ResumeFromModel.Choice c) {
            // Re-selecting the current radio neither rebuilds the rows nor re-plans.
            if (choice == c) return;
            choice = c;
            renderChoices();
            makePlan();
        }

        private void renderChoices() {
            ResumeFromModel.Loaded l = loaded;
            if (l == null) return;
            // A fresh ToggleGroup is made on each rebuild, because the old radio buttons are
            // thrown away.
            ToggleGroup group = new ToggleGroup();
            List<Node> rows = new ArrayList<>();
            // The stopped and pass-start options exist only when the file records a stop. The
            // pass-start option also needs a pass start.
            if (l.stop() != null) {
                rows.add(choiceRow(group, ResumeFromModel.Choice.stopped, "Where it stopped",
                        ResumeText.stoppedDetail(l.stop().line() + 1, l.stop().matchedPosition(), controller.noun)));
                if (l.passStart() != null) {
                    rows.add(choiceRow(group, ResumeFromModel.Choice.passStart,
                            "Start of the pass it stopped in", ResumeText.markDetail(l.passStart())));
                }
            }
            rows.add(choiceRow(group, ResumeFromModel.Choice.boundary,
                    "Start of a toolpath or pass", null));
            // The boundary list and the line box appear only under their selected option, so
            // switching choice rebuilds the rows.
            if (choice == ResumeFromModel.Choice.boundary) rows.add(boundaryList(l));
            rows.add(choiceRow(group, ResumeFromModel.Choice.line, "Line number", null));
            if (choice == ResumeFromModel.Choice.line) rows.add(lineBox());
            choicesBox.getChildren().setAll(rows);
        }

        private Node choiceRow(ToggleGroup group, ResumeFromModel.Choice c, String title, String detail) {
            RadioButton radio = new RadioButton(title);
            radio.setToggleGroup(group);
            radio.setSelected(choice == c);
            radio.setStyle("-fx-font-weight: bold;");
            radio.setOnAction(event -> choose(c));
            // Without detail text, the bare radio is the row.
            if (detail == null) return radio;
            Label detailLabel = MachineControlParts.caption(detail);
            detailLabel.setWrapText(true);
            detailLabel.setPadding(new Insets(0, 0, 0, 26));
            return new VBox(2, radio, detailLabel);
        }

        /** Lists the toolpath and pass starts to pick from. */
        private Node boundaryList(ResumeFromModel.Loaded l) {
            if (l.marks().isEmpty()) {
                Label none = MachineControlParts.caption(
                        "Makivo can't find toolpath or pass starts in this file; use a line number.");
                none.setWrapText(true);
                none.setPadding(new Insets(0, 0, 0, 26));
                return none;
            }
            List<Row> rows = new ArrayList<>();
            for (ResumeFromModel.Group g : ResumeFromModel.groups(l.marks())) {
                if (g.toolpath() != null) rows.add(new Row(g.toolpath(), false, null));
                // A group with more than 100 passes gets one note row instead of its passes. Its
                // toolpath row is still listed. Passes are indented only when they sit under a
                // toolpath.
                if (g.passes().size() > 100) {
                    rows.add(new Row(null, true, "Too many passes to list; use a line number."));
                } else {
                    for (ResumeMark p : g.passes()) {
                        rows.add(new Row(p, g.toolpath() != null, null));
                    }
                }
            }
            ListView<Row> list = new ListView<>();
            list.getItems().setAll(rows);
            list.setCellFactory(view -> new ListCell<>() {
                @Override
                protected void updateItem(Row item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                        setStyle("");
                        return;
                    }
                    setText(item.note() != null ? item.note() : ResumeText.row(item.mark(), units));
                    String weight = item.mark() != null
                            && item.mark().kind() == ResumeMark.Kind.toolpath ? "-fx-font-weight: bold;" : "";
                    setStyle(weight + (item.indent() ? " -fx-padding: 3 6 3 20;" : " -fx-padding: 3 6 3 6;")
                            + (item.note() != null ? " -fx-text-fill: rgba(0,0,0,0.5);" : ""));
                }
            });
            // The height is 26 px per row plus 4, capped at 220. For example, 5 rows give 134, and
            // 9 rows would give 238, which is capped to 220.
            list.setPrefHeight(Math.min(220, 26 * rows.size() + 4));
            // Preselection runs before the listener is attached, so it does not start a plan.
            for (Row r : rows) {
                if (r.mark() != null && Objects.equals(markLine, r.mark().line())) {
                    list.getSelectionModel().select(r);
                }
            }
            list.getSelectionModel().selectedItemProperty().addListener((observed, oldRow, newRow) -> {
                // Note rows carry no mark, so selecting one changes nothing.
                if (newRow == null || newRow.mark() == null) return;
                markLine = newRow.mark().line();
                makePlan();
            });
            VBox.setMargin(list, new Insets(0, 0, 0, 26));
            return list;
        }

        /** An explicit line number, with a preview of the lines around it. */
        private Node lineBox() {
            Label cap = MachineControlParts.caption(
                    "Counts the lines sent to the machine; comments and blank lines aren't counted.");
            cap.setWrapText(true);
            // The preview is refreshed on build so it matches text typed while another option was
            // selected.
            refreshLinePreview();
            VBox box = new VBox(6, lineField, cap, linePreview);
            box.setPadding(new Insets(0, 0, 0, 26));
            return box;
        }

        private void refreshLinePreview() {
            ResumeFromModel.Loaded l = loaded;
            if (l == null) return;
            // Only the typed text is parsed, because the line choice is forced and no mark is
            // given. Null shows the valid range for the program's line count, in red.
            Integer line = ResumeFromModel.chosenLine(l, ResumeFromModel.Choice.line, null, lineField.getText());
            if (line == null) {
                Label range = new Label(ResumeText.lineRange(l.program().lines().size()));
                range.setStyle("-fx-font-size: 11px; -fx-text-fill: #c93400;");
                linePreview.getChildren().setAll(range);
                return;
            }
            List<Node> rows = new ArrayList<>();
            List<String> shown = ResumeFromModel.preview(l.program().lines(), line);
            int first = Math.max(0, line - 2);
            for (int i = 0; i < shown.size(); i++) {
                Label text = new Label(shown.get(i));
                boolean current = first + i == line;
                text.setStyle("-fx-font-family: monospace; -fx-font-size: 11px;"
                        + (current ? " -fx-background-color: rgba(0,122,255,0.15);"
                        : " -fx-text-fill: rgba(0,0,0,0.5);"));
                rows.add(text);
            }
            linePreview.getChildren().setAll(rows);
        }

        // --- What Makivo will do

        private void renderPreamble() {
            Label heading = new Label("Before carrying on, Makivo will");
            heading.setStyle("-fx-font-weight: bold;");
            ResumePlan p = plan;
            if (p == null) {
                preambleBox.getChildren().setAll(heading,
                        loaded != null && chosenLine() == null ? new Label("") : spinner());
                refreshStart();
                return;
            }
            Label words = new Label(ResumeText.describe(p, units));
            words.setWrapText(true);
            words.setLineSpacing(2);
            words.setStyle("-fx-text-fill: rgba(0,0,0,0.6);");
            List<Node> nodes = new ArrayList<>(List.of(heading, words));
            // The warning card is added only when the plan reports warnings.
            if (!p.warnings().isEmpty()) {
                nodes.add(new AdviceCard(AdviceCard.Tone.warning, "Check the start-up moves",
                        ResumeText.checkMessage(p.warnings()), null, null, null));
            }
            // The exact G-code that will be sent.
            List<String> gcode = new ArrayList<>(p.preamble);
            gcode.add(p.firstLine());
            TextArea text = new TextArea(String.join("\n", gcode));
            text.setEditable(false);
            text.setStyle("-fx-font-family: monospace; -fx-font-size: 11px;");
            text.setPrefRowCount(Math.min(14, gcode.size() + 1));
            TitledPane disclosure = new TitledPane("G-code", text);
            // The pane opens as it was last left, and its listener records each toggle for the
            // next rebuild.
            disclosure.setExpanded(showGcode);
            disclosure.expandedProperty().addListener(
                    (observed, wasExpanded, isExpanded) -> showGcode = isExpanded);
            nodes.add(disclosure);
            preambleBox.getChildren().setAll(nodes);
            refreshStart();
        }

        private Node checklist() {
            Label heading = new Label("Before you start");
            heading.setStyle("-fx-font-weight: bold;");
            VBox box = new VBox(6, heading);
            // Only the noun "laser" gets the laser checks. Any other noun gets the router checks.
            // The boxes do not affect the Start button.
            for (String item : "laser".equals(controller.noun)
                    ? ResumeText.laserChecks : ResumeText.routerChecks) {
                box.getChildren().add(new CheckBox(item));
            }
            return box;
        }

        private void refreshStart() {
            var b = dialog.getDialogPane().lookupButton(startType);
            if (b != null) {
                // Start needs a plan and a connected, idle, alarm-free machine. This is checked
                // only when refreshStart is called.
                b.setDisable(plan == null || !controller.connected()
                        || controller.running() || controller.inAlarm());
            }
        }

        /** One row of the drawing-start list; the note marks rows (like "too many passes to
         * list") that are explanations rather than pickable starts. */
        private record Row(ResumeMark mark, boolean indent, String note) {}

        /**
         * Shows each source's title and is used both for the dropdown rows and for the closed box.
         */
        private final class SourceCell extends ListCell<ResumeSources.Source> {
            @Override
            protected void updateItem(ResumeSources.Source item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.title());
            }
        }
    }
}
