package com.evmevik.burin.desktop.machines;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.machine.ConsoleEntry;
import com.evmevik.burin.core.machine.ConsoleLog;
import com.evmevik.burin.core.machine.ControllerFamily;
import com.evmevik.burin.core.machine.ControllerIdentity;
import com.evmevik.burin.core.machine.ControllerNotice;
import com.evmevik.burin.core.machine.ControllerText;
import com.evmevik.burin.core.machine.GrblStatus;
import com.evmevik.burin.core.machine.JogStream;
import com.evmevik.burin.core.machine.Macro;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.LaserController;
import com.evmevik.burin.desktop.panels.AdviceCard;
import com.evmevik.burin.kit.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Building pieces shared by the machine windows: the caption labels, the card
 * headings, the connection row, the jog pad, the hold-to-jog arrows, the console,
 * the adaptive side-by-side layout, and the expand-to-fit height.
 */
public final class MachineControlParts {

    private MachineControlParts() {}

    // ---- The basics every panel starts from ----

    /** A wrapping caption. */
    static Label caption(String text) {
        Label l = new Label(text);
        l.setWrapText(true);
        l.getStyleClass().add("caption");
        return l;
    }

    /** A button that runs the action when pressed. */
    static Button button(String title, Runnable action) {
        Button b = new Button(title);
        // Mnemonic parsing is off so underscores in titles show as typed.
        b.setMnemonicParsing(false);
        b.setOnAction(e -> action.run());
        return b;
    }

    static <T extends Control> T help(T c, String text) {
        // Null or empty text removes any existing tooltip instead of showing an empty one.
        c.setTooltip((text == null || text.isEmpty()) ? null : new Tooltip(text));
        return c;
    }

    static Region spacer() {
        Region r = new Region();
        HBox.setHgrow(r, Priority.ALWAYS);
        return r;
    }

    private static final String cardStyle =
        "-fx-background-color: rgba(128,128,128,0.08); "
            + "-fx-background-radius: 12; "
            + "-fx-border-color: rgba(128,128,128,0.16); "
            + "-fx-border-radius: 12; "
            + "-fx-padding: 14;";

    /** A titled group: the caption over its contents. */
    static VBox card(String title, Node accessory, Node... content) {
        VBox box = new VBox(12.0);
        box.getStyleClass().add("machine-card");
        box.setStyle(cardStyle);
        box.setMaxWidth(Double.MAX_VALUE);
        if (title != null) {
            Label t = new Label(title);
            t.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
            HBox head = accessory == null
                ? new HBox(t)
                : new HBox(8.0, t, spacer(), accessory);
            head.setAlignment(Pos.CENTER_LEFT);
            box.getChildren().add(head);
        }
        box.getChildren().addAll(content);
        return box;
    }

    /**
     * How "nothing is connected" reads: a symbol beside the notices, shown and
     * hidden together with them.
     */
    static HBox emptyState(String symbol, Region notices) {
        Node icon = Icons.node(symbol, 22);
        icon.setOpacity(0.55);
        HBox.setHgrow(notices, Priority.ALWAYS);
        HBox box = new HBox(12.0, icon, notices);
        box.setAlignment(Pos.TOP_LEFT);
        box.setStyle("-fx-background-color: rgba(128,128,128,0.06); "
            + "-fx-background-radius: 10; -fx-padding: 12;");
        // The box is bound to the notices, so hiding the notices hides the icon with them.
        box.visibleProperty().bind(notices.visibleProperty());
        box.managedProperty().bind(notices.managedProperty());
        return box;
    }

    /** Arrows in a plus, with the center button in the middle. Z gets its own pair,
     * to the right, when both of its buttons are given. */
    static HBox jogPad(HoldJogButton up, HoldJogButton left, HoldJogButton right,
        HoldJogButton down, Button center, HoldJogButton zUp, HoldJogButton zDown) {
        center.setMinSize(Layout.jogWidth, Layout.jogHeight);
        center.setPrefSize(Layout.jogWidth, Layout.jogHeight);
        GridPane grid = new GridPane();
        grid.setHgap(8.0);
        grid.setVgap(8.0);
        grid.add(up, 1, 0);
        grid.add(left, 0, 1);
        grid.add(center, 1, 1);
        grid.add(right, 2, 1);
        grid.add(down, 1, 2);
        // Z is laid out only when both buttons are given; a single one is ignored.
        if (zUp != null && zDown != null) {
            Region gap = new Region();
            gap.setMinWidth(6.0);
            grid.add(gap, 3, 1);
            grid.add(zUp, 4, 0);
            grid.add(zDown, 4, 2);
        }
        HBox box = new HBox(grid);
        box.setAlignment(Pos.CENTER);
        return box;
    }

    /** The controller line: its identity when known, otherwise whether it is still
     * being identified. */
    public static String controllerLineText(LaserController controller) {
        ControllerIdentity id = controller.identity();
        if (id != null) {
            return id.name();
        }
        // A notice means identifying has ended without a result; with no notice it is still in
        // progress.
        return controller.controllerNotice() != null ? "Not identified" : "Identifying\u2026";
    }

    /** The arrow hint, for X and Y only. */
    public static String holdJogHint(boolean cancellable) {
        return holdJogHint(cancellable, false);
    }

    /** The arrow hint, optionally mentioning the Z keys. */
    public static String holdJogHint(boolean cancellable, boolean z) {
        return holdJogHint(cancellable, z, null);
    }

    /**
     * The arrow hint.
     *
     * @param stepOnly when not null, the arrows only step, and this text follows
     *                 the step hint in place of the hold hint
     */
    public static String holdJogHint(boolean cancellable, boolean z, String stepOnly) {
        String halfStep = stepOnly != null ? "Tap an arrow to move one step. " + stepOnly
            : cancellable
                ? "Tap an arrow to move one step; hold it to keep moving, and let go to stop."
                : "Tap an arrow to move one step; hold it to keep moving. This controller has "
                    + "no jog cancel, so it travels a moment further after you let go.";
        return halfStep + (z
            ? " The arrow keys work too, with Page Up and Page Down for Z."
            : " The arrow keys work too.");
    }

    /**
     * A feed box in the chosen unit, showing and saving the value in millimetres
     * per minute. The unit label follows the unit on every refresh.
     */
    public static Fields.NumberField feedRow(String title, DoubleSupplier mmPerMin, DoubleConsumer set,
        Supplier<Units> units) {
        // The box edits the value in the display unit and saves it converted back to millimetres
        // per minute.
        return new Fields.NumberField(title,
            () -> units.get().fromMM(mmPerMin.getAsDouble()),
            v -> set.accept(units.get().toMM(v)),
            1, units.get().feedAbbreviation(), 40) {
            @Override
            public void refresh() {
                // The unit label is updated before the value is reread, so a unit change shows
                // both at once.
                setUnit(units.get().feedAbbreviation());
                super.refresh();
            }
        };
    }

    /**
     * Makes the window tall enough for the whole panel while the console is open,
     * without going past the screen it is on.
     */
    public static void growToFit(Stage stage, ScrollPane scroll, Region root, Console console) {
        // The window's decoration height, measured once the window is showing.
        double[] titleBar = {-1.0};
        // Deferred to the next pulse, so root's size and the stage's geometry have settled after
        // the event that triggered it.
        Runnable grow = () -> Platform.runLater(() -> {
            if (!stage.isShowing() || stage.getScene() == null) {
                return;
            }
            // This is measured on the first run where the stage shows, even if the console is
            // closed, so later growth can add it to the scene's needed height.
            if (titleBar[0] < 0.0) {
                // The result is clamped at zero, since some window systems report a stage no
                // taller than its scene.
                titleBar[0] = Math.max(0.0, stage.getHeight() - stage.getScene().getHeight());
            }
            if (!console.isExpanded()) {
                return;
            }
            // Before the first layout the root has no width yet, so the viewport width stands in.
            double width = root.getWidth() > 0.0 ? root.getWidth() : scroll.getViewportBounds().getWidth();
            double needed = Math.ceil(root.prefHeight(width) + scroll.snappedTopInset()
                + scroll.snappedBottomInset()) + titleBar[0];
            // The stage is given at least 1×1 so a zero-sized window still matches a screen; with
            // no match the primary screen's visual bounds are used.
            Rectangle2D screen = Screen.getScreensForRectangle(stage.getX(), stage.getY(),
                    Math.max(1.0, stage.getWidth()), Math.max(1.0, stage.getHeight()))
                .stream().findFirst().orElse(Screen.getPrimary()).getVisualBounds();
            double height = Math.min(needed, screen.getHeight());
            // Only ever grows.
            if (height <= stage.getHeight() + 0.5) {
                return;
            }
            // This moves the window up so the taller window stays on screen, but never above the
            // screen's top.
            if (stage.getY() + height > screen.getMaxY()) {
                stage.setY(Math.max(screen.getMinY(), screen.getMaxY() - height));
            }
            stage.setHeight(height);
        });
        console.expandedProperty().addListener((o, was, now) -> grow.run());
        // Root height changes re-run the check, so lines added while the console is open keep the
        // window fitting.
        root.heightProperty().addListener((o, was, now) -> grow.run());
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, e -> grow.run());
    }

    // ================ Adaptive layout ================

    /** The layouts' decisions, and their numbers. */
    public static final class Layout {

        public static final double laserWideWidth = 660;

        public static final double cncWideWidth = 700;

        public static final double headerButtonsWidth = 640;

        public static final double cncPositionWidth = 330;

        public static final double spacing = 16.0;
        public static final double padding = 18.0;

        public static final double positionWidth = 310;
        public static final double jogWidth = 46;
        public static final double jogHeight = 32;

        private Layout() {}

        /** Whether a window this wide is at or past the threshold. */
        public static boolean sideBySide(double windowWidth, double threshold) {
            return windowWidth >= threshold;
        }

        /**
         * Whether {@code widths} fit on one row in {@code available}, with half a
         * point to spare for fractional widths.
         */
        public static boolean fitsInRow(double[] widths, double gap, double available) {
            double total = 0;
            for (double w : widths) {
                total += w;
            }
            // The gaps count only between items, so an empty array needs zero width and always
            // fits.
            return total + gap * Math.max(0, widths.length - 1) <= available + 0.5;
        }
    }

    /** Two columns side by side above a width, one above the other below it. */
    public static final class SideBySide extends javafx.scene.layout.Region {

        private final Node left;
        private final Node right;
        private final double leftWidth;
        /**
         * The width to go side by side at, or {@code <= 0} to go side by side once
         * the left column, the gap and {@link #rightMin} fit.
         */
        private final double threshold;
        private final double gap;
        private final double rightMin;

        /**
         * @param leftWidth the left column's width, or {@code <= 0} for its
         *                  preferred width
         * @param threshold the width to go side by side at, or {@code <= 0} to go
         *                  side by side when the left column and {@code rightMin}
         *                  fit
         */
        public SideBySide(Node left, Node right, double leftWidth, double threshold, double gap,
            double rightMin) {
            this.left = left;
            this.right = right;
            this.leftWidth = leftWidth;
            this.threshold = threshold;
            this.gap = gap;
            this.rightMin = rightMin;
            getChildren().addAll(left, right);
        }

        private double lw() {
            return leftWidth > 0 ? leftWidth : left.prefWidth(-1);
        }

        /** Whether an inner width of {@code w} puts the columns side by side. */
        private boolean wide(double w) {
            // A positive threshold overrides the computed fit. Otherwise the left column, the gap
            // and rightMin must all fit.
            return w >= (threshold > 0 ? threshold
                : lw() + gap + rightMin);
        }

        /** Whether the two columns are side by side at the current width. */
        public boolean isWide() {
            return wide(getWidth() - snappedLeftInset() - snappedRightInset());
        }

        @Override
        public Orientation getContentBias() {
            // A horizontal bias lets the parent ask for height at a given width, which matters
            // because the row stacks when it is narrow.
            return Orientation.HORIZONTAL;
        }

        @Override
        protected double computeMinWidth(double height) {
            // The min width is that of the wider column, since when narrow they stack.
            return Math.max(left.minWidth(-1), right.minWidth(-1))
                + snappedLeftInset() + snappedRightInset();
        }

        @Override
        protected double computePrefWidth(double height) {
            return lw() + gap + right.prefWidth(-1)
                + snappedLeftInset() + snappedRightInset();
        }

        @Override
        protected double computePrefHeight(double width) {
            // A negative width means no width yet, so the preferred width is used and the columns
            // come out side by side.
            double w = (width < 0 ? computePrefWidth(-1) : width)
                - snappedLeftInset() - snappedRightInset();
            double h = wide(w)
                ? Math.max(left.prefHeight(lw()), right.prefHeight(w - lw() - gap))
                : left.prefHeight(w) + gap + right.prefHeight(w);
            return h + snappedTopInset() + snappedBottomInset();
        }

        @Override
        protected double computeMinHeight(double width) {
            // Min height equals pref height so the parent never squeezes the stacked columns into
            // overlapping.
            return computePrefHeight(width);
        }

        @Override
        protected void layoutChildren() {
            double x = snappedLeftInset();
            double y = snappedTopInset();
            double w = getWidth() - x - snappedRightInset();
            if (wide(w)) {
                double l = lw();
                // The right column takes whatever width is left after the left column and the gap.
                double r = w - l - gap;
                left.resizeRelocate(x, y, l, left.prefHeight(l));
                right.resizeRelocate(x + l + gap, y, r, right.prefHeight(r));
            } else {
                double lh = left.prefHeight(w);
                left.resizeRelocate(x, y, w, lh);
                right.resizeRelocate(x, y + lh + gap, w, right.prefHeight(w));
            }
        }
    }

    /**
     * Buttons in one row while they fit, stacked once they do not, decided on the
     * width this row is actually given.
     *
     * <p>The fit test has the same 0.5px allowance as {@link Layout#fitsInRow}.
     */
    public static final class ButtonRow extends javafx.scene.layout.Region {

        private final double gap = 8.0;

        public ButtonRow(Node... buttons) {
            getChildren().addAll(buttons);
            for (Node n : buttons) {
                if (n instanceof javafx.scene.layout.Region r) {
                    // Never narrower than the label, and free to stretch.
                    r.setMinWidth(Region.USE_PREF_SIZE);
                    r.setMaxWidth(Double.MAX_VALUE);
                }
            }
        }

        /**
         * Only managed children take part, so hidden buttons that are unmanaged leave no gaps.
         */
        private List<Node> shownChildren() { return getManagedChildren(); }

        private double[] prefWidths() {
            List<Node> c = shownChildren();
            double[] w = new double[c.size()];
            for (int i = 0; i < w.length; i++) { w[i] = c.get(i).prefWidth(-1); }
            return w;
        }

        private double natural() {
            double[] w = prefWidths();
            double t = 0;
            for (double v : w) { t += v; }
            return t + gap * Math.max(0, w.length - 1);
        }

        private double rowHeight() {
            double h = 0;
            for (Node n : shownChildren()) { h = Math.max(h, n.prefHeight(-1)); }
            return h;
        }

        @Override public Orientation getContentBias() { return Orientation.HORIZONTAL; }

        @Override
        protected double computePrefWidth(double height) {
            return natural() + snappedLeftInset() + snappedRightInset();
        }

        @Override
        protected double computeMinWidth(double height) {
            // The widest button.
            double m = 0;
            for (double w : prefWidths()) { m = Math.max(m, w); }
            return m + snappedLeftInset() + snappedRightInset();
        }

        @Override
        protected double computePrefHeight(double width) {
            // Without a width the natural width is assumed, so the buttons count as one row.
            double inner = width < 0 ? natural() : width - snappedLeftInset() - snappedRightInset();
            double h;
            if (Layout.fitsInRow(prefWidths(), gap, inner)) {
                h = rowHeight();
            } else {
                h = 0;
                for (Node n : shownChildren()) { h += n.prefHeight(-1); }
                h += gap * Math.max(0, shownChildren().size() - 1);
            }
            return h + snappedTopInset() + snappedBottomInset();
        }

        @Override
        protected double computeMinHeight(double width) { return computePrefHeight(width); }

        @Override
        protected void layoutChildren() {
            List<Node> c = shownChildren();
            if (c.isEmpty()) { return; }
            double x = snappedLeftInset();
            double y = snappedTopInset();
            double w = getWidth() - x - snappedRightInset();
            double[] pw = prefWidths();

            if (Layout.fitsInRow(pw, gap, w)) {
                // Share whatever is spare, so the row fills its width instead of
                // leaving a ragged gap at the right edge.
                double extra = Math.max(0, w - natural()) / c.size();
                double h = rowHeight();
                for (int i = 0; i < c.size(); i++) {
                    c.get(i).resizeRelocate(x, y, pw[i] + extra, h);
                    x += pw[i] + extra + gap;
                }
            } else {
                // Stacked buttons each take the full inner width.
                for (Node n : c) {
                    double h = n.prefHeight(-1);
                    n.resizeRelocate(x, y, w, h);
                    y += h + gap;
                }
            }
        }
    }

    /** Shows one port entry by the controller's name for it. */
    private static final class PortCell extends ListCell<String> {

        private final LaserController controller;

        PortCell(LaserController controller) { this.controller = controller; }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // An empty cell reads like the combo prompt, so an empty list says "Nothing found".
            setText(empty || item == null ? "Nothing found" : controller.portName(item));
        }
    }

    /**
     * The port picker with its Connect and Disconnect buttons, the notes that go
     * with the chosen connection, and the name of the connected controller.
     */
    public static final class ConnectionRow extends VBox {

        private final LaserController controller;
        private final ComboBox<String> picker = new ComboBox<>();
        private final Button refreshButton;
        private final Button address;
        private final Button connect;
        private final Button disconnect;
        private final Label joiningNote;
        private final Label wifiNote;
        private final Label networkNote;

        private final HBox controllerLine;
        private final Label controllerValue = new Label();
        private final String noun;
        private boolean updating;

        public ConnectionRow(LaserController controller, String savedPort, String noun, Runnable onConnect) {
            super(8.0);
            this.networkNote = caption(
                "Add the controller's address in Edit\u2026 (its screen shows it, e.g. onefinity.local), then press Connect.");
            this.controller = controller;

            picker.setMaxWidth(Double.MAX_VALUE);
            picker.setMinWidth(120.0);
            HBox.setHgrow(picker, Priority.ALWAYS);
            picker.setPromptText("Nothing found");
            picker.setCellFactory(v -> new PortCell(controller));
            picker.setButtonCell(new PortCell(controller));
            // Read the selection only when it was the user's: refreshing replaces
            // the items, and the combo briefly has no value in between.
            picker.valueProperty().addListener((obs, was, now) -> {
                // The updating flag is set by refresh while it replaces items and value. A null
                // value is ignored, so clearing never unsets the chosen port.
                if (!updating && now != null) {
                    controller.port = now;
                }
            });
            refreshButton = help(button("\u21bb", controller::refreshPorts),
                "Look for USB serial ports, Wi-Fi machines and Makivo Laser Servers again");
            address = help(button("Address\u2026", this::askAddress),
                "Connect to a Raspberry Pi running Makivo Laser Server by its name or IP address");
            connect = button("Connect", onConnect);
            connect.setDefaultButton(true);
            disconnect = button("Disconnect", controller::disconnect);
            joiningNote = caption("Joining the " + noun + "'s Wi-Fi\u2026");

            // The buttons never shrink below their labels.
            for (Button b : List.of(refreshButton, address, connect, disconnect)) {
                b.setMinWidth(Region.USE_PREF_SIZE);
            }
            HBox row = new HBox(8.0, picker, refreshButton, address, connect, disconnect);
            row.setAlignment(Pos.CENTER_LEFT);

            wifiNote = caption("");

            Label controllerLabel = new Label("Controller");
            controllerLabel.getStyleClass().add("secondary");
            controllerLabel.setMinWidth(Region.USE_PREF_SIZE);
            controllerValue.setWrapText(true);
            // Baseline, so the value sits with the label it belongs to.
            controllerLine = new HBox(6.0, controllerLabel, controllerValue);
            controllerLine.setAlignment(Pos.BASELINE_LEFT);
            controllerLine.setId("controllerLine");

            getChildren().addAll(row, joiningNote, wifiNote, networkNote, controllerLine);

            this.noun = noun;
            controller.refreshPorts();

            // Restore the saved port when it is still there, but never while
            // something is connected.
            if (savedPort != null && controller.ports.contains(savedPort)
                && !controller.connected()) {
                controller.port = savedPort;
            }

            refresh();
        }

        /** Asks for a Pi's address and points the port at it. */
        private void askAddress() {
            TextInputDialog d = new TextInputDialog(controller.piAddress());
            d.initOwner(getScene() != null ? getScene().getWindow() : null);
            d.setTitle("Makivo Laser Server");
            d.setHeaderText(
                "The name or IP address of a Raspberry Pi running Makivo Laser Server. "
                    + "Pis on the same network usually appear in the Port list by themselves.");
            d.getEditor().setPromptText("raspberrypi.local or 192.168.1.40");
            d.showAndWait().ifPresent(text -> {
                controller.setPiAddress(text.strip());
                // An empty or blank address only clears the stored address and leaves the port
                // alone.
                if (!controller.piAddress().isEmpty()) {
                    // The tcp: prefix marks a network port. refreshPorts is passed false here;
                    // what that flag changes is not decided in this class.
                    controller.port = "tcp:" + controller.piAddress();
                    controller.refreshPorts(false);
                }
            });
        }

        /** Redraws from the controller's state: the port list, the button faces. */
        public void refresh() {
            updating = true;
            // Ports are sorted by their display names, not by their raw ids.
            List<String> ports = DisplayOrder.sorted(controller.ports, controller::portName);
            // Items are reset only when the list actually differs, so an unchanged list does not
            // flicker the combo or reset its selection.
            if (!picker.getItems().equals(ports)) {
                picker.getItems().setAll(ports);
            }
            if (!Objects.equals(picker.getValue(), controller.port)) {
                picker.setValue(controller.port);
            }
            updating = false;

            boolean connected = controller.connected();
            picker.setDisable(connected); // No swapping the port mid-connection
            refreshButton.setDisable(connected);
            address.setVisible(controller.usePi());
            address.setManaged(controller.usePi());
            address.setDisable(connected);
            boolean joining = controller.joining();
            connect.setVisible(!connected && !joining);
            connect.setManaged(!connected && !joining);
            connect.setDisable(!controller.canConnect());

            // A network controller with no address yet lists nothing; say how to
            // add one, so "Nothing found" does not look like a broken list.
            boolean noAddress = controller.family() == ControllerFamily.buildbotics
                && controller.ports.isEmpty() && !connected;
            networkNote.setVisible(noAddress);
            networkNote.setManaged(noAddress);

            joiningNote.setVisible(joining);
            joiningNote.setManaged(joining);

            String note =
                controller.onLaserNetwork()
                    ? "This computer is on the " + noun + "'s own network while connected, so it has no internet. "
                        + "A Wi-Fi drop-out stops the job."
                    :
                    (!connected && controller.port != null && controller.port.startsWith("wifi:"))
                        ? "Direct Wi-Fi: a drop-out stops the job. For long jobs a Raspberry Pi running Makivo Laser Server is safer."
                        : "";
            wifiNote.setText(note);
            wifiNote.setVisible(!note.isEmpty());
            wifiNote.setManaged(!note.isEmpty());

            // The connected controller's name, for local connections only.
            boolean showController = connected && !controller.remote();
            controllerLine.setVisible(showController);
            controllerLine.setManaged(showController);
            String name = controllerLineText(controller);
            controllerValue.setText(name);
            // Grey until the controller has been identified.
            boolean named = controller.identity() != null;
            // The style class is removed before it might be added again, so repeated refreshes
            // never pile up duplicate "secondary" entries.
            controllerValue.getStyleClass().remove("secondary");
            if (!named) {
                controllerValue.getStyleClass().add("secondary");
            }

            disconnect.setVisible(connected);
            disconnect.setManaged(connected);
            disconnect.setDisable(!controller.canDisconnect());
        }
    }

    /**
     * Advice cards that need an action: a controller that could not be identified,
     * with the button that picks one, and a tool change waiting for Resume.
     */
    public static final class ControllerCards extends VBox {

        private final LaserController controller;
        private final Runnable onPick;
        private String shownKey;

        public ControllerCards(LaserController controller, Runnable onPick) {
            super(Layout.spacing);
            this.controller = controller;
            this.onPick = onPick;
            refresh();
        }

        /** Rebuilds the cards when what they show has changed. */
        public void refresh() {
            // The notice counts only while the controller is unknown, so a leftover notice after
            // identification shows no card.
            ControllerNotice n = controller.controllerUnknown() ? controller.controllerNotice() : null;
            boolean tool = controller.atToolChange && controller.connected();
            // The key joins the notice's string form and the tool flag; cards are rebuilt only
            // when either changes, which keeps the buttons from being replaced while pressed.
            String key = n + "|" + tool;
            if (key.equals(shownKey)) {
                return;
            }
            shownKey = key;
            List<Node> cards = new ArrayList<>();
            if (n != null) {
                VBox actions = new VBox(8.0);
                if (n.refused() != null) {
                    actions.getChildren().add(caption(ControllerText.notSent(n.refused())));
                }
                Button pick = button("Pick the Controller\u2026", onPick);
                actions.getChildren().add(new HBox(pick));
                AdviceCard card = new AdviceCard(
                    AdviceCard.Tone.tip, n.headline(), n.message(),
                    "questionmark.circle", null, actions);
                card.setId("controllerReadOnlyCard");
                cards.add(card);
            }
            if (tool) {
                Button resume = button("Resume", controller::resume);
                resume.setStyle("-fx-base: -fx-default-button;");
                AdviceCard card = new AdviceCard(
                    AdviceCard.Tone.tip, "Change the bit, then press Resume",
                    "The file asks for a bit change (M6), so the controller is waiting. "
                        + "Fit the bit the file expects, then press Resume.",
                    "wrench.and.screwdriver", null, new HBox(resume));
                card.setId("toolChangeCard");
                cards.add(card);
            }
            getChildren().setAll(cards);
            setVisible(!cards.isEmpty());
            setManaged(!cards.isEmpty());
        }
    }

    /**
     * An arrow that jogs one step on a tap and keeps jogging while held, lit while
     * it is held.
     */
    public static final class HoldJogButton extends Label {

        private static final String idle =
            "-fx-border-color: #c8c8c8; -fx-border-radius: 6; -fx-background-radius: 6; "
                + "-fx-background-color: #ececec;";

        private static final String lit =
            "-fx-border-color: #c8c8c8; -fx-border-radius: 6; -fx-background-radius: 6; "
                + "-fx-background-color: #9ec5f8;";

        private final LaserController controller;
        private final JogStream.Direction direction;
        private boolean pressed;

        public HoldJogButton(LaserController controller, String glyph, double dx, double dy, double dz, DoubleSupplier step, DoubleSupplier feed) {
            super(glyph);
            this.controller = controller;
            this.direction = JogStream.Direction.of(dx, dy, dz);
            getStyleClass().add("hold-jog");
            setAlignment(Pos.CENTER);
            setMinSize(Layout.jogWidth, Layout.jogHeight);
            setPrefSize(Layout.jogWidth, Layout.jogHeight);
            setStyle(idle);
            setTooltip(new Tooltip("Tap to move one step; hold to keep moving"));
            setAccessibleText("Jog " + glyph);

            setOnMousePressed(e -> {
                // The pressed flag stops a second press from starting another jog while one is
                // held.
                if (isDisabled() || pressed) {
                    return;
                }
                pressed = true;
                setStyle(lit);
                controller.beginJog(dx, dy, dz, step.getAsDouble(), feed.getAsDouble());
            });
            setOnMouseReleased(e -> release(JogStream.StopReason.release));

            // Let go when disabled or taken off the screen, so a jog cannot latch.
            disabledProperty().addListener((o, was, now) -> {
                if (now) {
                    release(JogStream.StopReason.disabled);
                }
            });
            sceneProperty().addListener((o, was, now) -> {
                if (now == null) {
                    release(JogStream.StopReason.closed);
                }
            });
        }

        /** Lets go, as when the window closes. */
        public void release() {
            release(JogStream.StopReason.closed);
        }

        /** Lets go if held, telling the controller why. */
        public void release(JogStream.StopReason reason) {
            // Release is idempotent: a second call, or one with no press, never sends endJog.
            if (!pressed) {
                return;
            }
            pressed = false;
            setStyle(idle);
            // The direction is passed so the controller can end only this arrow's jog.
            controller.endJog(reason, direction);
        }

        /** Lights the arrow while it is pressed or the controller is jogging its
         * direction.
         */
        public void showHeld() {
            // The arrow also lights when a key jog in the same direction is running, not only when
            // it is clicked.
            setStyle(pressed || direction.equals(controller.heldJog()) ? lit : idle);
        }
    }

    /**
     * Arrow keys that jog while held, stopping when the key comes up, the window
     * loses focus or the window is minimised. Key repeats of a held key are
     * swallowed rather than sent as new jogs.
     */
    public static final class JogKeys {

        private final LaserController controller;
        private final boolean z;
        private final BooleanSupplier enabled;
        private final DoubleSupplier stepXY;
        private final DoubleSupplier stepZ;
        private final DoubleSupplier feed;

        private KeyCode held;
        private JogStream.Direction heldDirection;

        private JogKeys(LaserController controller, boolean z, BooleanSupplier enabled,
            DoubleSupplier stepXY, DoubleSupplier stepZ, DoubleSupplier feed) {
            this.controller = controller;
            this.z = z;
            this.enabled = enabled;
            this.stepXY = stepXY;
            this.stepZ = stepZ;
            this.feed = feed;
        }

        /**
         * Installs the filters and the release rules on a window.
         *
         * @param withZ whether Page Up and Page Down jog Z
         */
        public static JogKeys install(Stage stage, LaserController controller, boolean withZ,
            BooleanSupplier enabled, DoubleSupplier stepXY, DoubleSupplier stepZ,
            DoubleSupplier feed) {
            JogKeys keys = new JogKeys(controller, withZ, enabled, stepXY, stepZ, feed);
            stage.addEventFilter(KeyEvent.KEY_PRESSED, keys::pressed);
            stage.addEventFilter(KeyEvent.KEY_RELEASED, keys::released);

            // The key may come up on another window; stop rather than wait for it.
            stage.focusedProperty().addListener((o, was, now) -> {
                if (!now) {
                    keys.letGo(JogStream.StopReason.focusLost, true);
                }
            });
            stage.iconifiedProperty().addListener((o, was, now) -> {
                if (now) {
                    keys.letGo(JogStream.StopReason.background, true);
                }
            });
            return keys;
        }

        /** The direction a key means, or null for one that means nothing. */
        public static JogStream.Direction direction(KeyCode code, boolean withZ) {
            return switch (code) {
                case UP, KP_UP -> new JogStream.Direction(0, 1, 0);
                case DOWN, KP_DOWN -> new JogStream.Direction(0, -1, 0);
                case LEFT, KP_LEFT -> new JogStream.Direction(-1, 0, 0);
                case RIGHT, KP_RIGHT -> new JogStream.Direction(1, 0, 0);
                case PAGE_UP -> withZ ? new JogStream.Direction(0, 0, 1) : null;
                case PAGE_DOWN -> withZ ? new JogStream.Direction(0, 0, -1) : null;
                default -> null;
            };
        }

        private void pressed(KeyEvent e) {
            JogStream.Direction d = direction(e.getCode(), z);
            if (d == null) {
                return;
            }
            // Keys go to a text field that has focus, so arrows still move its caret there.
            Scene scene = (e.getSource() instanceof Stage st) ? st.getScene() : null;
            if (scene != null && scene.getFocusOwner() instanceof TextInputControl) {
                return;
            }
            // Modified arrows are left alone, so shortcuts such as Alt-arrow pass through
            // untouched.
            if (e.isShortcutDown() || e.isControlDown() || e.isAltDown() || e.isMetaDown()) {
                return;
            }
            // This check comes before the enabled test, so repeats are swallowed even if jogging
            // was turned off mid-hold.
            if (e.getCode() == held) {
                // Auto-repeat for a key that is already jogging.
                e.consume();
                return;
            }
            if (!enabled.getAsBoolean()) {
                return;
            }
            held = e.getCode();
            heldDirection = d;
            // Z keys use the Z step and every other key uses the XY step.
            controller.beginJog(d.x(), d.y(), d.z(),
                d.z() != 0 ? stepZ.getAsDouble() : stepXY.getAsDouble(),
                feed.getAsDouble());
            e.consume();
        }

        private void released(KeyEvent e) {
            // Only the release of the key that started the jog ends it; releasing another key does
            // nothing.
            if (held == null || e.getCode() != held) {
                return;
            }
            JogStream.Direction d = heldDirection;
            held = null;
            heldDirection = null;
            controller.endJog(JogStream.StopReason.release, d);
            e.consume();
        }

        /**
         * Lets go of whatever key is held and forgets it. With
         * {@code forgetOwnership}, ends the jog whatever its direction; otherwise
         * only the held key's jog, if there is one.
         */
        public void letGo(JogStream.StopReason reason, boolean forgetOwnership) {
            JogStream.Direction d = heldDirection;
            held = null;
            heldDirection = null;
            // Passing null as the direction lets the controller stop whatever jog is running.
            if (forgetOwnership) {
                controller.endJog(reason, null);
            } else if (d != null) {
                controller.endJog(reason, d);
            }
        }
    }

    /**
     * Jog distance per arrow press, chosen from a short list in the current unit
     * and stored in millimetres.
     */
    public static final class JogStepPicker extends HBox {

        public static final List<Double> inchSteps = List.of(0.005, 0.01, 0.05, 0.1, 1.0);
        public static final List<Double> mmSteps = List.of(0.1, 1.0, 10.0, 50.0);

        private final DoubleSupplier mm;
        private final DoubleConsumer setMM;
        private final ComboBox<Double> menu = new ComboBox<>();
        private Units units;
        private boolean updating;

        public JogStepPicker(String title, DoubleSupplier mm, DoubleConsumer setMM, Units units) {
            super(6.0);
            this.mm = mm;
            this.setMM = setMM;
            setAlignment(Pos.CENTER_LEFT);

            Label label = new Label(title);
            label.getStyleClass().add("form-label");

            menu.setCellFactory(v -> new StepCell());
            menu.setButtonCell(new StepCell());
            menu.setMinWidth(Region.USE_PREF_SIZE);
            menu.valueProperty().addListener((o, was, now) -> {
                if (!updating && now != null) {
                    setMM.accept(this.units.toMM(now));
                }
            });

            getChildren().addAll(label, spacer(), menu);
            setUnits(units);
        }

        public static java.util.List<Double> steps(Units u) {
            return (u == Units.inches) ? inchSteps : mmSteps;
        }

        public static String label(double step, Units u) {
            return CFormat.g(step) + " " + u.abbreviation();
        }

        /** The choice nearest a value, measured by ratio rather than difference. */
        public static double nearest(double v, java.util.List<Double> steps) {
            // The first choice is the fallback, so an empty list throws here. A NaN value gives
            // NaN scores that never beat infinity, so it also lands on the first choice.
            double best = steps.get(0);
            double bestScore = Double.POSITIVE_INFINITY;
            for (double s : steps) {
                // Scoring by the log of the ratio makes 0.5 and 2 times a choice equally far. Both
                // sides are floored at 1e-9 so a zero or negative stored value cannot reach
                // log(0). For example, 3 mm against the mm choices scores log(1/3) ≈ 1.10 for 1
                // and log(10/3) ≈ 1.20 for 10, so 1 wins.
                double score = Math.abs(DetMath.log(Math.max(s, 1e-9) / Math.max(v, 1e-9)));
                if (score < bestScore) {
                    bestScore = score;
                    best = s;
                }
            }
            return best;
        }

        /**
         * Swaps the choices for another unit, and stores the stored distance
         * snapped to the nearest choice in that unit, so the value used always
         * matches the one shown.
         */
        public void setUnits(Units u) {
            // The first call from the constructor always passes this test's else path, because
            // units starts null.
            if (u == units) {
                refresh();
                return;
            }
            units = u;
            // Replacing the items fires the value listener with a null or stale value; the flag
            // stops that from being saved.
            updating = true;
            menu.getItems().setAll(DisplayOrder.sorted(steps(u), s -> label(s, u)));
            updating = false;
            // Writing the snapped value back means a distance chosen in one unit becomes a real
            // choice in the other. For example, 0.1 in (2.54 mm) snaps to 1 mm rather than staying
            // at 2.54.
            setMM.accept(u.toMM(nearest(u.fromMM(mm.getAsDouble()), steps(u))));
            refresh();
        }

        /** Mirrors the current value without writing it back. */
        public void refresh() {
            double current = nearest(units.fromMM(mm.getAsDouble()), steps(units));
            // Boxed Doubles compared with != test identity, not value; a fresh box from autoboxing
            // current is usually a different object, so this branch can run on every refresh. It
            // only rewrites the same value under the updating guard, so nothing is written back.
            if (menu.getValue() == null || menu.getValue() != current) {
                updating = true;
                menu.setValue(current);
                updating = false;
            }
        }

        private final class StepCell extends ListCell<Double> {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                // The label is worked out from the current units when the cell is drawn, so cells
                // follow a unit change.
                setText(empty || item == null ? null : label(item, units));
            }
        }
    }

    // ================ The console ================

    /**
     * Every line exchanged with the machine, a command box and the macro buttons,
     * folded away unless asked for at launch. Sent lines show blue, errors red and
     * everything else grey; status polls are shown only when chosen.
     */
    public static final class Console extends TitledPane {

        private final LaserController controller;
        private final Supplier<List<Macro>> macros;
        private final Consumer<List<Macro>> saveMacros;
        private final Supplier<ControllerFamily> family;
        private ControllerFamily shownFamily;

        private final ListView<ConsoleLog.Line> list = new ListView<>();
        private final TextField command = new TextField();
        private final Button send;
        private final Button clear;
        private final Button copy;
        private final CheckBox showPolls = new CheckBox("Show status polls");
        private final HBox macroRow = new HBox(6.0);
        private final Label macroState = new Label();
        private final List<Button> macroButtons = new ArrayList<>();

        private int shown = -1;
        private int lastShown = -1;

        private List<Macro> shownMacros;

        /** Open at launch only when the environment asks for it. */
        static boolean openAtLaunch() {
            // The console opens when the console variable is exactly "open", or when the
            // fake-machine variable is set to anything.
            return "open".equals(System.getenv("BURIN_CONSOLE"))
                || System.getenv("BURIN_FAKE_MACHINE") != null;
        }

        /** A console for a GRBL machine. */
        public Console(LaserController controller, Supplier<List<Macro>> macros,
            Consumer<List<Macro>> saveMacros) {
            this(controller, macros, () -> ControllerFamily.grbl, saveMacros);
        }

        /** A console whose macros and example command follow {@code family}. */
        public Console(LaserController controller, Supplier<List<Macro>> macros,
            Supplier<ControllerFamily> family, Consumer<List<Macro>> saveMacros) {
            this.controller = controller;
            this.macros = macros;
            this.family = family;
            this.saveMacros = saveMacros;
            setText("Console");
            setExpanded(openAtLaunch());

            list.setPrefHeight(160.0);
            list.setCellFactory(v -> new ListCell<>() {
                @Override
                protected void updateItem(ConsoleLog.Line item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                        setStyle("");
                    } else {
                        setText(item.entry().copyText());
                        setStyle("-fx-font-family: monospace; -fx-font-size: 11px; "
                            + "-fx-text-fill: "
                            + consoleColor(item.entry().kind())
                            + ";");
                    }
                }
            });

            command.setPromptText(placeholder(family.get()));
            command.setStyle("-fx-font-family: monospace;");
            command.setOnAction(e -> send());
            // History, as a terminal has it: up steps back through what was typed.
            command.setOnKeyPressed(e -> {
                String c = null;
                if (e.getCode() == KeyCode.UP) {
                    c = controller.historyPrevious();
                } else if (e.getCode() == KeyCode.DOWN) {
                    c = controller.historyNext();
                } else {
                    return;
                }
                if (c != null) {
                    command.setText(c);
                    command.positionCaret(c.length());
                }
                e.consume();
            });
            help(command,
                "Return sends. Up and down arrows recall earlier commands. "
                    + "While a job runs, only ! (hold), ~ (resume) and ^X (soft reset) are sent.");
            HBox.setHgrow(command, Priority.ALWAYS);
            send = button("Send", this::send);
            clear = button("Clear", controller::clearConsole);
            copy = help(button("Copy", this::copyAll),
                "Copy the console, to paste into a message or a bug report");

            showPolls.setSelected(controller.showStatusPolls());
            showPolls.setOnAction(e -> controller.setShowStatusPolls(showPolls.isSelected()));
            help(showPolls,
                "Also log the ? status requests and the <…> reports they bring back, "
                    + "several a second");

            HBox row = new HBox(6.0, command, send);
            Region gap = new Region();
            HBox.setHgrow(gap, Priority.ALWAYS);
            HBox bottom = new HBox(6.0, showPolls, gap, clear, copy);
            bottom.setAlignment(Pos.CENTER_LEFT);

            macroRow.setAlignment(Pos.CENTER_LEFT);
            macroState.getStyleClass().add("caption");

            VBox body = new VBox(6.0, macroRow, list, row, bottom);
            setContent(body);

            command.textProperty().addListener((o, was, now) -> refreshButtons());
            refresh();
        }

        /** An example of the machine's own dialect, so nobody has to guess which. */
        static String placeholder(ControllerFamily f) {
            return switch (f) {
                case marlin -> "Command, e.g. M114 or G0 X10";
                case buildbotics -> "Command, e.g. G0 X10";
                default -> "Command, e.g. $$ or G0 X10";
            };
        }

        /** Builds the macro buttons for the saved macros and the machine family,
         * each with a context menu to edit it or reset it to its default.
         */
        private void buildMacros(List<Macro> saved) {
            // The snapshot is what refresh compares against to decide whether the buttons need
            // rebuilding.
            shownMacros = List.copyOf(saved);
            ControllerFamily f = family.get();
            shownFamily = f;
            command.setPromptText(placeholder(f));
            List<Macro> defaults = Macro.defaults(f);
            macroButtons.clear();
            List<Macro> buttons = Macro.buttons(saved, f);
            for (int i = 0; i < buttons.size(); i++) {
                int slot = i;
                Macro m = buttons.get(i);
                // An unnamed macro is labelled by its 1-based slot.
                Button b = button(m.name().isEmpty() ? "Macro " + (i + 1) : m.name(),
                    () -> controller.run(m));
                help(b, String.join("  ", m.lines()) + " — right-click to edit");

                // A context menu, so normal use is still one click.
                MenuItem edit = new MenuItem("Edit Macro\u2026");
                edit.setOnAction(e -> editMacro(slot, m));
                // Each slot must have a default at the same index; fewer defaults than buttons
                // would throw here.
                MenuItem reset = new MenuItem("Reset to " + defaults.get(slot).name());
                reset.setDisable(m.equals(defaults.get(slot)));
                reset.setOnAction(e -> {
                    // The list is re-read from storage at click time, not taken from the snapshot
                    // used to build the buttons, so edits made since then are kept.
                    List<Macro> all = new ArrayList<>(Macro.buttons(macros.get(), f));
                    all.set(slot, defaults.get(slot));
                    saveMacros.accept(all);
                });
                b.setContextMenu(new ContextMenu(edit, reset));
                macroButtons.add(b);
            }
            macroRow.getChildren().setAll(macroButtons);
            macroRow.getChildren().add(macroState);
        }

        private void editMacro(int slot, Macro m) {
            Dialog<Macro> d = new Dialog<>();
            d.setTitle("Macro");
            d.setHeaderText(null);
            if (getScene() != null) {
                d.initOwner(getScene().getWindow());
            }

            TextField name = new TextField(m.name());
            name.setPromptText("Name");
            TextArea lines = new TextArea(String.join("\n", m.lines()));
            lines.setStyle("-fx-font-family: monospace;");
            lines.setPrefRowCount(6);

            VBox content = new VBox(8.0, name,
                caption("Lines to send, one per line. "
                    + "Each waits for the controller's ok before the next goes."),
                lines);
            content.setPrefWidth(380);
            d.getDialogPane().setContent(content);
            d.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
            Node ok = d.getDialogPane().lookupButton(ButtonType.OK);
            ((Button) ok).setText("Save");

            // A macro needs a name.
            ok.disableProperty().bind(name.textProperty().map(t -> t.strip().isEmpty()));

            d.setResultConverter(bt -> {
                if (bt != ButtonType.OK) {
                    return null;
                }
                List<String> out = new ArrayList<>();
                // \R splits on any line break, CRLF included. Blank lines are dropped and each
                // line is stripped, so an all-blank body gives a macro with no lines.
                for (String l : lines.getText().split("\\R")) {
                    if (!l.strip().isEmpty()) {
                        out.add(l.strip());
                    }
                }
                return new Macro(name.getText().strip(), out);
            });

            d.showAndWait().ifPresent(edited -> {
                List<Macro> all = new ArrayList<>(Macro.buttons(macros.get(), family.get()));
                all.set(slot, edited);
                saveMacros.accept(all);
            });
        }

        private void send() {
            // Typed text is sent as it stands; only an empty box is refused.
            if (controller.connected() && !command.getText().isEmpty()) {
                controller.sendTyped(command.getText());
                command.clear();
            }
        }

        private void copyAll() {
            ClipboardContent c = new ClipboardContent();
            c.putString(controller.console().text(controller.showStatusPolls()));
            Clipboard.getSystemClipboard().setContent(c);
        }

        private void refreshButtons() {
            send.setDisable(!controller.connected() || command.getText().isEmpty());
            boolean empty = controller.console().isEmpty();
            copy.setDisable(empty);
            clear.setDisable(empty);
            for (Button b : macroButtons) {
                b.setDisable(!controller.connected() || controller.macroRunning() != null);
            }
            macroState.setText(
                controller.macroRunning() != null ? "Running " + controller.macroRunning() + "\u2026" : "");
        }

        public void refresh() {
            List<Macro> saved = macros.get();
            // The macro row is rebuilt when either the saved macros or the family change, since
            // both decide the buttons and the defaults.
            if (!saved.equals(shownMacros) || family.get() != shownFamily) {
                buildMacros(saved);
            }
            showPolls.setSelected(controller.showStatusPolls());

            // Rebuild the list only when something new arrived.
            List<ConsoleLog.Line> lines = controller.console().visible(controller.showStatusPolls());
            // The last line's id is compared as well as the count, because a log that drops old
            // lines can keep the same size while new ones arrive.
            int last = lines.isEmpty() ? -1 : lines.get(lines.size() - 1).id();
            if (lines.size() != shown || last != lastShown) {
                shown = lines.size();
                lastShown = last;
                list.getItems().setAll(lines);
                if (!lines.isEmpty()) {
                    // Scrolls to the newest line only when the list changed, so a user scrolling
                    // back is not pulled down on every refresh.
                    list.scrollTo(lines.size() - 1);
                }
            }
            refreshButtons();
        }
    }

    public static String consoleColor(ConsoleEntry.Kind kind) {
        return switch (kind) {
            case sent -> "#007aff";
            case error -> "#d70015";
            default -> "#8e8e93";
        };
    }

    // ================ State colour ================

    /**
     * The colour a machine's state shows in, by its base state word: Idle green,
     * Run, Jog and Home blue, Hold, Door and Tool amber, Alarm red, anything else
     * grey.
     */
    public static Color stateColor(String baseState) {
        // Null becomes "" so the switch on a string cannot throw, and falls to grey.
        return switch (baseState == null ? "" : baseState) {
            case "Alarm" -> Color.web("#ff3b30");
            case "Hold", "Door", "Tool" -> Color.web("#ff9500");
            case "Run", "Jog", "Home" -> Color.web("#007aff");
            case "Idle" -> Color.web("#34c759");
            default -> Color.GRAY;
        };
    }

    /** The machine's state as a coloured dot and its name on a tinted pill. */
    public static final class StatusChip extends HBox {

        private final LaserController controller;
        private final Circle dot = new Circle(4.0);
        private final Label state = new Label();

        public StatusChip(LaserController controller) {
            super(6.0);
            this.controller = controller;
            setAlignment(Pos.CENTER_LEFT);
            setMinWidth(Region.USE_PREF_SIZE);
            state.setStyle("-fx-font-weight: bold;");
            getChildren().addAll(dot, state);
            refresh();
        }

        public void refresh() {
            GrblStatus s = controller.status();
            Color c = stateColor(s != null ? s.baseState() : null);
            dot.setFill(c);
            state.setText(controller.state());
            // The pill is tinted in the state's colour, stronger while connected.
            setStyle(String.format(
                Locale.ROOT,
                "-fx-background-color: rgba(%d,%d,%d,%.2f); -fx-background-radius: 999; "
                    + "-fx-padding: 4 10 4 10;",
                (int) Math.round(c.getRed() * 255),
                (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255),
                controller.connected() ? 0.16 : 0.10));
        }
    }

    // ================ Position readout ================

    /** The live work position, a dash for each axis while there is none. */
    public static final class PositionReadout extends HBox {

        private final LaserController controller;
        private final boolean showZ;
        private final Label x = new Label();
        private final Label y = new Label();
        private final Label z = new Label();

        public PositionReadout(LaserController controller, boolean showZ) {
            super(10.0);
            this.controller = controller;
            this.showZ = showZ;
            setAlignment(Pos.CENTER_RIGHT);
            setMinWidth(Region.USE_PREF_SIZE);
            getChildren().addAll(axis("X", x), axis("Y", y));
            if (showZ) {
                getChildren().add(axis("Z", z));
            }
            refresh();
        }

        private static HBox axis(String name, Label value) {
            Label n = new Label(name);
            n.getStyleClass().add("secondary");
            value.setStyle("-fx-font-family: monospace;");
            return new HBox(3.0, n, value);
        }

        public void refresh() {
            GrblStatus s = controller.status();
            Vec3 w = (s != null) ? s.workPosition : null;
            x.setText(w == null ? "\u2014" : CFormat.fixed(w.x(), 2));
            y.setText(w == null ? "\u2014" : CFormat.fixed(w.y(), 2));
            if (showZ) {
                z.setText(w == null ? "\u2014" : CFormat.fixed(w.z(), 2));
            }
        }
    }

    /** A position as text, to two decimals, with Z only when asked for. */
    public static String positionText(Vec3 w, boolean showZ) {
        return "X " + CFormat.fixed(w.x(), 2)
            + "  Y " + CFormat.fixed(w.y(), 2)
            + (showZ ? "  Z " + CFormat.fixed(w.z(), 2) : "");
    }
}
