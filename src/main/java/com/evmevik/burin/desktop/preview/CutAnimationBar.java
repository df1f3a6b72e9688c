package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.simulation.CutTimeline;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;

/**
 * One bar for cut simulations, in three compact rows. Top: the transport, the timeline and the
 * current/total clocks. Middle: speed, micro-adjust, the toolpath jump, the job's machines and a Job-Setup link.
 * Bottom: the program, what the machine is doing, the position, the feed and the current G-code line.
 * While the controller has a message, the bar shows only that message and the machine controls.
 */
public final class CutAnimationBar extends VBox {
    private final CutAnimationController controller;
    private final Supplier<String> machines;

    private final Label messageLabel = new Label();
    private final HBox messageRow = new HBox(10);
    private final HBox row1 = new HBox(8);
    private final HBox row2 = new HBox(12);
    private final HBox row3 = new HBox(12);

    private final Button playButton = new Button();
    private final Label timeLabel = new Label();
    private final Label totalLabel = new Label();
    private final ScrubTrack slider;
    private final Pane ticks = new Pane();
    private final MenuButton speedMenu = new MenuButton();
    private final ToggleButton micro = new ToggleButton("Micro");
    private final MenuButton toolpathsMenu = new MenuButton("Toolpaths");
    private final Label machineLabel = new Label();
    private final Hyperlink machinesLink = new Hyperlink("Machines…");

    // Which machine's G-code plays.
    private final ToggleButton playCNC = new ToggleButton("CNC");
    private final ToggleButton playLaser = new ToggleButton("Laser");
    private final HBox playPicker = new HBox(0, playCNC, playLaser);
    /**
     * Until play() is called the picker is hidden, the choice reads as router and setting it does
     * nothing.
     */
    private BooleanSupplier playShown = () -> false;
    private Supplier<MachineKind> play = () -> MachineKind.router;
    private Consumer<MachineKind> setPlay = m -> {};

    // Whole-job playback: the router's toolpaths and then the laser's.
    private final ToggleButton wholeJob = new ToggleButton("Whole job");
    /**
     * Until wholeJob() is called the toggle is hidden, reads as off and setting it does nothing.
     */
    private BooleanSupplier wholeJobShown = () -> false;
    private BooleanSupplier wholeJobOn = () -> false;
    private Consumer<Boolean> setWholeJob = b -> {};

    private final Label programLabel = new Label();
    private final Label movingLabel = new Label();
    private final Label positionLabel = new Label();
    private final Label feedLabel = new Label();
    private final Label lineLabel = new Label();
    private final Region gap2 = new Region();

    private final Node playIcon = CutAnimationBar.icon("M2 1 L13 7 L2 13z");
    private final Node pauseIcon = CutAnimationBar.icon("M2 1h4v12H2z M8 1h4v12H8z");
    private final Tooltip playTip = new Tooltip("Play (Space)");
    private final Tooltip pauseTip = new Tooltip("Pause (Space)");
    private boolean updating;
    private List<CutTimeline.Marker> shownMarkers = List.of();

    public CutAnimationBar(
            CutAnimationController controller, Supplier<String> machines, Runnable onMachines) {
        this.controller = controller;
        this.machines = machines;
        slider = new ScrubTrack(controller);

        getStyleClass().add("preview-badge");
        setStyle("-fx-background-radius: 10;");
        setSpacing(6);
        setPadding(new Insets(10));
        // Held to its own height rather than growing to fill its parent.
        setMaxHeight(Region.USE_PREF_SIZE);
        setFillWidth(true);

        // ── Top row: transport, timeline, clocks ────────────────────────────
        Button beginning = iconButton("M1 1h2v12H1z M13 1 L4 7 L13 13z", "Back to the start", () -> controller.jump(0));
        Button previous = iconButton("M1 1h2v12H1z M12 1 L4 7 L12 13z", "Previous move", () -> controller.step(-1));
        playButton.getStyleClass().add("flat");
        playButton.setFocusTraversable(false);
        playButton.setOnAction(e -> controller.togglePlay());
        playButton.setMinWidth(30);
        Button next = iconButton("M11 1h2v12h-2z M2 1 L10 7 L2 13z", "Next move", () -> controller.step(1));
        Button end = iconButton(
                "M11 1h2v12h-2z M1 1 L10 7 L1 13z", "To the end: the finished job",
                () -> controller.jump(controller.duration()));

        timeLabel.setStyle("-fx-font-family: monospace;");
        totalLabel.setStyle("-fx-font-family: monospace; -fx-opacity: 0.6;");
        // Clocks keep their full width rather than truncating when the row is squeezed.
        timeLabel.setMinWidth(Region.USE_PREF_SIZE);   // keep the clocks from truncating
        totalLabel.setMinWidth(Region.USE_PREF_SIZE);
        slider.setFocusTraversable(false);
        ticks.setMouseTransparent(true);
        // Ticks are laid out by hand in layoutTicks, and mouse transparency lets drags reach the
        // slider underneath.
        ticks.setManaged(true);
        StackPane timeline = new StackPane(slider, ticks);    // ticks overlay the slider track
        timeline.setMinWidth(160);
        HBox.setHgrow(timeline, Priority.ALWAYS);             // the track takes all the spare width
        ticks.widthProperty().addListener((o, a, b) -> layoutTicks());

        row1.getChildren().addAll(beginning, previous, playButton, next, end, timeLabel, timeline, totalLabel);
        row1.setAlignment(Pos.CENTER_LEFT);

        // ── Middle row: speed, micro-adjust, toolpaths, machines ───────────
        for (double s : DisplayOrder.sorted(
                java.util.Arrays.stream(CutAnimationController.speeds).boxed().toList(),
                CutAnimationBar::speedLabel)) {
            MenuItem item = new MenuItem(CutAnimationBar.speedLabel(s));
            item.setOnAction(e -> controller.setSpeed(s));
            speedMenu.getItems().add(item);
        }
        speedMenu.setTooltip(new Tooltip("Playback speed: 1× is the machine's own speed"));
        speedMenu.setFocusTraversable(false);

        micro.setTooltip(new Tooltip(
                "Micro-adjust: dragging or scrolling the timeline moves the bit 0.01 mm a pixel however fast you drag, "
                        + "to follow a cut line smoothly. Off, a slow drag is this fine and a fast one flies through the job."));
        micro.setFocusTraversable(false);
        // The listener only forwards user changes; refresh itself sets the toggle from the
        // controller.
        micro.selectedProperty().addListener((o, a, b) -> { if (!updating) controller.setMicroAdjust(b); });

        toolpathsMenu.setTooltip(new Tooltip("Jump to the start of a toolpath"));
        toolpathsMenu.setFocusTraversable(false);

        machineLabel.setTooltip(new Tooltip("The job's machines, as Save G-code writes their files"));
        machineLabel.setMinWidth(60);
        machineLabel.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);    // one line, losing the middle
        machinesLink.setTooltip(new Tooltip("Choose the job's CNC and laser in Job Setup"));
        machinesLink.setFocusTraversable(false);
        machinesLink.setMinWidth(Region.USE_PREF_SIZE);               // whole wherever the panel puts it
        machinesLink.setOnAction(e -> onMachines.run());

        var playGroup = new javafx.scene.control.ToggleGroup();
        for (ToggleButton b : List.of(playCNC, playLaser)) {
            b.setToggleGroup(playGroup);
            b.setFocusTraversable(false);
            b.setMinWidth(Region.USE_PREF_SIZE);
            b.setTooltip(new Tooltip("Which machine's G-code to play"));
        }
        playCNC.setOnAction(e -> { if (!updating) setPlay.accept(MachineKind.router); });
        playLaser.setOnAction(e -> { if (!updating) setPlay.accept(MachineKind.laser); });
        playPicker.setMinWidth(Region.USE_PREF_SIZE);

        wholeJob.setTooltip(new Tooltip(
                "Play the router's toolpaths and then the laser's on the same board. "
                        + "Off: pick which machine to play."));
        wholeJob.setFocusTraversable(false);
        wholeJob.setMinWidth(Region.USE_PREF_SIZE);
        wholeJob.selectedProperty().addListener((o, a, b) -> { if (!updating) setWholeJob.accept(b); });

        HBox.setHgrow(gap2, Priority.ALWAYS);                 // the gap takes the middle row's spare width
        row2.setAlignment(Pos.CENTER_LEFT);
        for (Label l : List.of(programLabel, movingLabel, positionLabel, feedLabel)) {
            l.setStyle("-fx-font-size: 11px;");
            // Status labels keep their full text, except the program name, which may shrink to 60
            // pixels and ellipsize in the middle.
            l.setMinWidth(Region.USE_PREF_SIZE);              // name modest, the rest whole;
        }
        programLabel.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS); // the name centre-ellipsizes.
        programLabel.setMinWidth(60);
        programLabel.setMaxWidth(320);
        feedLabel.setStyle("-fx-font-size: 11px; -fx-opacity: 0.6;");
        positionLabel.setStyle("-fx-font-size: 11px; -fx-font-family: monospace;");
        lineLabel.setStyle("-fx-font-size: 11px; -fx-font-family: monospace; -fx-opacity: 0.6;");
        lineLabel.setTextOverrun(OverrunStyle.ELLIPSIS);      // a long G-code line is cut short
        lineLabel.setMinWidth(40);
        lineLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(lineLabel, Priority.ALWAYS);
        HBox status = new HBox(10, programLabel, movingLabel, positionLabel, feedLabel);
        status.setAlignment(Pos.CENTER_LEFT);
        row3.getChildren().addAll(status, lineLabel);
        row3.setAlignment(Pos.CENTER_LEFT);

        messageLabel.setWrapText(true);
        HBox.setHgrow(messageLabel, Priority.ALWAYS);
        messageLabel.setMaxWidth(Double.MAX_VALUE);
        messageRow.setAlignment(Pos.CENTER_LEFT);

        controller.addListener(this::refresh);
        refresh();
    }

    /** Update every control from the controller's current state. */
    public void refresh() {
        // The updating flag is raised for the whole refresh so that listeners fired by
        // programmatic setSelected calls (micro, whole job, CNC/Laser) do not echo the change back
        // to the controller or the owner; the finally block lowers it even on the early return for
        // a message.
        updating = true;
        try {
            String msg = controller.message();
            // Machine text and the CNC/Laser choice are refreshed before the layout branch, so
            // they stay current in both the message and the transport layouts.
            refreshMachines();  // in both the message and the transport layouts

            // With a message, the bar collapses to that message and the machine controls, no transport.
            if (msg != null) {
                messageLabel.setText(msg);
                messageRow.getChildren().setAll(machineNodes(messageLabel));
                getChildren().setAll(messageRow);
                return;
            }
            // Rows are rebuilt only when coming back from the message layout, so a normal refresh
            // keeps the existing nodes and their layout.
            if (!getChildren().contains(row1)) getChildren().setAll(row1, row2, row3);

            // Speed, micro-adjust, the toolpath menu when there are markers, then the machines.
            List<Node> row2Nodes = new java.util.ArrayList<>(
                    controller.markers().isEmpty() ? List.<Node>of(speedMenu, micro)
                                                   : List.of(speedMenu, micro, toolpathsMenu));
            row2Nodes.addAll(machineNodes());
            row2Nodes.add(gap2);
            // Children are replaced only when the wanted list differs, which avoids relayout and
            // flicker on every refresh tick; the toolpath menu appears only when there are
            // markers.
            if (!row2.getChildren().equals(row2Nodes)) row2.getChildren().setAll(row2Nodes);

            double d = controller.duration();
            // Swap the glyph and tooltip only when play/pause changes.
            javafx.scene.Node glyph = controller.playing() ? pauseIcon : playIcon;
            // Glyphs are compared by identity, so the graphic and tooltip are swapped only when
            // play and pause actually change.
            if (playButton.getGraphic() != glyph) {
                playButton.setGraphic(glyph);
                playButton.setTooltip(controller.playing() ? pauseTip : playTip);
            }
            timeLabel.setText(CutAnimationBar.clock(controller.time()));
            totalLabel.setText(CutAnimationBar.clock(d));
            slider.setValue(controller.time(), d);
            slider.setMicro(controller.microAdjust());
            slider.setDisable(controller.preparing());
            if (micro.isSelected() != controller.microAdjust()) micro.setSelected(controller.microAdjust());
            speedMenu.setText("Speed " + CutAnimationBar.speedLabel(controller.speed()));

            // Rebuild the jump menu and the ticks only when the markers change.
            if (controller.markers() != shownMarkers) {
                shownMarkers = controller.markers();
                toolpathsMenu.getItems().clear();
                List<String> titles = controller.programTitles();
                for (CutTimeline.Marker m : shownMarkers) {
                    String name = m.name()
                            + (titles.size() > 1 && m.program() < titles.size() ? "  (" + titles.get(m.program()) + ")" : "");
                    MenuItem item = new MenuItem(name);
                    double t = m.time();
                    // The marker's time is copied into a local so each menu item jumps to its own
                    // toolpath start.
                    item.setOnAction(e -> controller.jump(t));
                    toolpathsMenu.getItems().add(item);
                }
                layoutTicks();
            }

            // Readouts: the program and toolpath lead, then the move, position, feed and line.
            CutAnimationController.Readout r = controller.readout();
            // While preparing, and before any program name is known, the readouts are blanked and
            // only a preparing note is shown.
            if (controller.preparing() && r.program().isEmpty()) {
                programLabel.setText("Preparing the animation…");
                movingLabel.setText("");
                positionLabel.setText("");
                feedLabel.setText("");
                lineLabel.setText("");
            } else {
                programLabel.setText(r.program() + " · " + r.toolpath());
                movingLabel.setText(r.moving());
                // Moves whose text starts with Cut or Burn are drawn in orange; everything else is
                // grey.
                boolean active = r.moving().startsWith("Cut") || r.moving().startsWith("Burn");
                movingLabel.setTextFill(active ? Color.rgb(0xE6, 0x78, 0x00) : Color.gray(0.4));
                positionLabel.setText(r.position());
                feedLabel.setText(r.feed());
                feedLabel.setVisible(!r.feed().isEmpty());    // hide the feed when there is none
                // The feed label stops taking space in the row while it is hidden, not just
                // turning invisible.
                feedLabel.setManaged(feedLabel.isVisible());
                lineLabel.setText("Line " + r.lineNumber() + ":  " + r.line());
            }
        } finally {
            updating = false;
        }
    }

    /** Show the whole-job toggle while {@code shown}, reading and setting its state through {@code on} and {@code set}. */
    public void wholeJob(BooleanSupplier shown, BooleanSupplier on, Consumer<Boolean> set) {
        wholeJobShown = shown;
        wholeJobOn = on;
        setWholeJob = set;
        refresh();
    }

    /** Show the CNC/Laser picker while {@code shown}, reading and setting the choice through {@code get} and {@code set}. */
    public void play(BooleanSupplier shown, Supplier<MachineKind> get, Consumer<MachineKind> set) {
        playShown = shown;
        play = get;
        setPlay = set;
        refresh();
    }

    /** The machine block, led by whatever the row wants before it. */
    private List<Node> machineNodes(Node... before) {
        var out = new java.util.ArrayList<Node>(List.of(before));
        if (wholeJobShown.getAsBoolean()) {
            // The toggle is synced from the owner's state before being shown; the updating flag
            // keeps this from calling setWholeJob back.
            if (wholeJob.isSelected() != wholeJobOn.getAsBoolean())
                wholeJob.setSelected(wholeJobOn.getAsBoolean());
            out.add(wholeJob);
        }
        // The picker and whole-job toggle appear only while their suppliers say so; the machine
        // label and link are always added last.
        if (playShown.getAsBoolean()) out.add(playPicker);
        out.add(machineLabel);
        out.add(machinesLink);
        return out;
    }

    /** Follow the machines' text and the CNC/Laser choice. */
    private void refreshMachines() {
        String text = machines.get();
        if (!text.equals(machineLabel.getText())) machineLabel.setText(text);
        // Only the laser choice selects Laser; every other machine kind shows CNC as selected, and
        // the two buttons are kept opposite.
        boolean laser = play.get() == MachineKind.laser;
        if (playLaser.isSelected() != laser) playLaser.setSelected(laser);
        if (playCNC.isSelected() == laser) playCNC.setSelected(!laser);
    }

    /** Lay the toolpath-start ticks along the slider. */
    private void layoutTicks() {
        ticks.getChildren().clear();
        // The duration is floored at 1e-3 so an empty or zero-length timeline does not divide by
        // zero.
        double d = Math.max(controller.duration(), 1e-3);
        double w = ticks.getWidth();
        // Before the pane has a width, no ticks are laid out; the width listener calls back once
        // layout gives it one.
        if (w <= 0) return;
        double inset = 10;                               // inset at each end of the track
        for (CutTimeline.Marker m : shownMarkers) {
            Rectangle tick = new Rectangle(1.5, 7, Color.gray(0.45));
            // Ticks span the track minus a 10-pixel inset at each end and are shifted back half
            // their 1.5-pixel width to centre on the time. For example, with width 220 and a
            // marker halfway through, x = 10 + 200 × 0.5 − 0.75 = 109.25.
            tick.setLayoutX(inset + (w - 2 * inset) * m.time() / d - 0.75);
            tick.setLayoutY(ticks.getHeight() / 2 + 5);
            ticks.getChildren().add(tick);
        }
    }

    private Button iconButton(String path, String help, Runnable action) {
        Button b = new Button();
        b.setGraphic(icon(path));
        b.getStyleClass().add("flat");
        b.setTooltip(new Tooltip(help));
        b.setFocusTraversable(false);
        b.setOnAction(e -> action.run());
        return b;
    }

    /** One transport glyph in a fixed 14-pixel square box. */
    private static Node icon(String path) {
        SVGPath p = new SVGPath();
        p.setContent(path);
        p.setFill(Color.gray(0.25));
        StackPane box = new StackPane(p);
        box.setMinSize(14, 14);
        box.setPrefSize(14, 14);
        return box;
    }

    /** A compact timestamp: m:ss under an hour, h:mm:ss beyond. */
    public static String clock(double s) {
        // Seconds are floored, so 59.9 reads 0:59; 3725 seconds reads 1:02:05 and 125 reads 2:05.
        int t = (int) Math.floor(s);
        return t >= 3600
                ? String.format("%d:%02d:%02d", t / 3600, t / 60 % 60, t % 60)
                : String.format("%d:%02d", t / 60, t % 60);
    }

    public static String speedLabel(double s) {
        // Speeds under 1 are assumed to be 0.25 or 0.5: 0.25 shows ¼× and any other value below 1
        // shows ½×. From 1 up the value is truncated to a whole number, so 1.5 would show 1×.
        return s < 1 ? (s == 0.25 ? "¼×" : "½×") : (int) s + "×";
    }
}
