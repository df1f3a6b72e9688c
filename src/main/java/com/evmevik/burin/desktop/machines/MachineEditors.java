/*
 * Builds the JavaFX editor dialogs for a laser machine and a router machine, plus the connection
 * and Wi-Fi pickers they share. Each editor copies the machine it is given, binds every control to
 * a field of that copy, and on Save commits any half-typed number fields before passing the copy
 * to the save callback. Delete runs the delete callback, and Cancel drops the copy. Parts that
 * depend on a choice are rebuilt in place through a Runnable held in a one-element array, so a
 * lambda can call itself. The Wi-Fi helpers open their own modal dialogs, and the board lookup
 * result is resolved on a background thread before it comes back to the FX thread.
 */
package com.evmevik.burin.desktop.machines;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.laser.LaserFocus;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.laser.LaserPreset;
import com.evmevik.burin.core.machine.ControllerChoice;
import com.evmevik.burin.core.machine.ControllerFamily;
import com.evmevik.burin.core.machine.ControllerIdentity;
import com.evmevik.burin.core.machine.GrblFlavor;
import com.evmevik.burin.core.machine.GrblSettings;
import com.evmevik.burin.core.machine.MachineCapabilities;
import com.evmevik.burin.core.machine.MachineConnection;
import com.evmevik.burin.core.machine.MachineFeature;
import com.evmevik.burin.core.machine.RouterMachine;
import com.evmevik.burin.core.machine.WifiHelp;
import com.evmevik.burin.core.machine.WifiMachineBrowser;
import com.evmevik.burin.core.machine.WifiNetworkJoiner;
import com.evmevik.burin.desktop.panels.UI;
import com.evmevik.burin.desktop.platform.Preferences;
import com.evmevik.burin.kit.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * The machine editor dialogs for a laser or a router, and the shared parts they are built from.
 * Every editor works on a copy and only hands it back through the save callback.
 */
public final class MachineEditors {

    /**
     * Preset baud rates for the USB picker. The picker re-sorts them through DisplayOrder, so this
     * order is not necessarily the order shown, and a saved rate that is not listed here is added
     * for that picker only.
     */
    static final List<Integer> baudRates = List.of(115200, 250000, 230400, 57600, 9600);

    /** The preferences key recording that the Wi-Fi help card was dismissed. */
    static final String wifiHelpKey = "wifi.helpSeen";

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private MachineEditors() { }

    // ---------------------------------------------------------------- shared parts

    /** A compact summary of what a connected laser reported, shown after connecting. */
    public static String laserSummary(GrblSettings settings) {
        // Each optional setting adds a part only when the controller reported it, so missing
        // values are left out rather than shown as blanks.
        List<String> parts = new ArrayList<>();
        Double x = settings.maxTravelX(), y = settings.maxTravelY();
        // The work area needs both axes, so a report with only X travel adds no size part at all.
        // For example, X 400 and Y 300 give "Work area 400 × 300 mm".
        if (x != null && y != null) {
            parts.add("Work area " + CFormat.fixed(x, 0) + " \u00d7 " + CFormat.fixed(y, 0) + " mm");
        }
        Double maxSpindle = settings.maxSpindle();
        if (maxSpindle != null) parts.add("full power S" + CFormat.fixed(maxSpindle, 0));
        Boolean laserMode = settings.laserMode();
        if (laserMode != null) parts.add(laserMode ? "laser mode on" : "laser mode off ($32=0)");
        // Homing is always added, so the summary is never empty even when nothing else was
        // reported.
        parts.add(settings.homingEnabled() ? "homing on" : "no homing");
        return String.join(", ", parts);
    }

    /** The router's counterpart of {@link #laserSummary}, with lengths in the project's units. */
    public static String routerSummary(GrblSettings settings, Units units) {
        // Built the same way as laserSummary, but lengths go through Units, and the unit
        // abbreviation is written once at the end instead of after each axis.
        List<String> parts = new ArrayList<>();
        Double x = settings.maxTravelX(), y = settings.maxTravelY();
        if (x != null && y != null) {
            // $132: Z max travel
            Double z = settings.number(132);
            parts.add("Travel " + units.format(x) + " \u00d7 " + units.format(y)
                    + (z != null ? " \u00d7 " + units.format(z) : "") + " " + units.abbreviation());
        }
        Double maxSpindle = settings.maxSpindle();
        if (maxSpindle != null) parts.add("full speed S" + CFormat.fixed(maxSpindle, 0));
        Boolean laserMode = settings.laserMode();
        // Laser mode is only mentioned when it is on, as a warning. A router with $32 off or
        // unreported adds nothing here.
        if (laserMode != null && laserMode) parts.add("laser mode is ON ($32=1) \u2014 turn it off for a router");
        parts.add(settings.homingEnabled() ? "homing on" : "no homing");
        return String.join(", ", parts);
    }

    /** Clamps a laser draft into usable ranges before it's saved. */
    public static void sanitize(LaserMachine m) {
        // Width and depth get a floor of 10 mm, and the full-power S value gets a floor of 1.
        // Larger values pass through unchanged, so 0 becomes 10 but 600 stays 600.
        m.width = Math.max(10.0, m.width);
        m.height = Math.max(10.0, m.height);
        m.maxPower = Math.max(1, m.maxPower);
        // Written as !(x > 0) so that zero, negatives and NaN all fall back to null, which means
        // unknown. A plain x <= 0 test would let NaN through.
        if (m.ratedWatts != null && !(m.ratedWatts > 0)) m.ratedWatts = null;
        if (m.acceleration != null && !(m.acceleration > 0)) m.acceleration = null;
        // Clamps the focus depth into LaserMachine.focusDepthRange, with the lower bound applied
        // first and then the upper bound.
        m.focusDepth = Math.min(LaserMachine.focusDepthRange.upperBound(),
                Math.max(LaserMachine.focusDepthRange.lowerBound(), m.focusDepth));
        // A name of only whitespace is replaced with the default name, so the saved laser always
        // has a visible name.
        if (m.name.strip().isEmpty()) m.name = "GRBL Laser";
    }

    /**
     * An optional feed row, entered in the display units and stored in millimeters. Blank means
     * unknown, so the setter only ever sees a positive value or null. Losing focus commits the
     * same way Return does.
     */
    private static HBox optionalFeed(
            String title, Supplier<Double> get, Consumer<Double> set, Units units) {
        // Converts the stored millimeter value to display units and shows one decimal place. A
        // null value shows as blank, which leaves the "Unknown" prompt visible.
        Function<Double, String> show = v -> v == null
                ? "" : Fields.format(units.fromMM(v), 1);
        TextField field = new TextField(show.apply(get.get()));
        field.setPromptText("Unknown");
        field.setAlignment(Pos.CENTER_RIGHT);
        field.setPrefColumnCount(6);
        field.setMaxWidth(90);
        field.setAccessibleText(title + " (" + units.feedAbbreviation() + ")");
        // Return and focus loss both run this commit, so a Return followed by a focus change runs
        // it twice. The second run finds the text equal to the shown value and writes nothing.
        Runnable commit = () -> {
            Double v = Fields.parse(field.getText());
            // Blank, unparsable, zero or negative input is stored as null. Otherwise the value is
            // converted to millimeters, so the setter never gets display units. Text left as shown
            // keeps the stored value, so its rounding is not written back.
            if (!field.getText().equals(show.apply(get.get())))
                set.accept(v != null && v > 0 ? units.toMM(v) : null);
            // Always reformats from the stored value, so the field ends up showing what was
            // actually kept. For example, typing 0 stores null and the field goes back to blank.
            field.setText(show.apply(get.get()));
        };
        field.setOnAction(e -> commit.run());
        // A listener on focus loss, because a TextField fires its action only on Return. Without
        // it, a value typed and then tabbed away from would never reach the setter.
        field.focusedProperty().addListener((obs, was, now) -> { if (!now) commit.run(); });
        HBox row = new HBox(6, field, unit(units.feedAbbreviation()));
        row.setAlignment(Pos.CENTER_RIGHT);
        return row;
    }

    /**
     * A small unit label with the "secondary" style class, placed after a value field.
     */
    private static Label unit(String unitText) {
        Label label = new Label(unitText);
        label.getStyleClass().add("secondary");
        return label;
    }

    /**
     * A controller picker whose list and closed button both show each choice's label. It is used
     * by the laser and router editors with different choice lists.
     */
    private static ComboBox<ControllerChoice> controllerPicker(
            List<ControllerChoice> choices, ControllerChoice value) {
        ComboBox<ControllerChoice> picker = new ComboBox<>();
        picker.getItems().setAll(DisplayOrder.sorted(choices, ControllerChoice::label));
        picker.setValue(value);
        picker.setCellFactory(v -> new ListCell<>() {
            @Override protected void updateItem(ControllerChoice item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.label());
            }
        });
        // The button cell comes from the same factory, so the closed combo shows the label too.
        // Without it, the default button cell would show the value's toString.
        picker.setButtonCell(picker.getCellFactory().call(null));
        return picker;
    }

    /**
     * A read-only row naming the controller that actually answered on connect. Its node id is set
     * to "connectedController".
     */
    private static HBox connectedController(ControllerIdentity identity) {
        Label name = new Label(identity.name());
        name.setWrapText(true);
        HBox row = labeled("Connected controller", name);
        row.setId("connectedController");
        return row;
    }

    /** A titled row holding a control. */
    private static HBox labeled(String title, Node control) {
        return UI.groupRow(title, control);
    }

    /**
     * A wrapping label for long explanatory text, so it grows in height instead of widening the
     * dialog.
     */
    private static Label text(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        return label;
    }

    /** A left-aligned row holding one button. */
    private static HBox buttonRow(Button button) {
        HBox row = new HBox(button);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * The connection settings group, returned in a holder that rebuilds the group in place when
     * the connection kind or Wi-Fi mode changes.
     */
    static VBox connectionGroup(
            Supplier<Window> owner, MachineConnection connection, IntSupplier baud,
            Consumer<Integer> setBaud, String noun, String note, WifiNetworkJoiner joiner,
            Preferences defaults) {
        // The caller keeps this holder. Rebuilds only swap its children, so the holder's place in
        // the editor never changes.
        VBox holder = new VBox();
        // A one-element array because a lambda cannot refer to the local variable it is being
        // assigned to. The kind, Wi-Fi mode and Find callbacks all call rebuild[0] to redraw the
        // group.
        Runnable[] rebuild = new Runnable[1];
        // Each run builds fresh rows from the current fields of connection. Every control writes
        // straight into that object, so nothing is lost when the rows are thrown away.
        rebuild[0] = () -> {
            List<Node> rows = new ArrayList<>();

            ComboBox<MachineConnection.Kind> kind = new ComboBox<>();
            kind.getItems().setAll(DisplayOrder.sorted(
                    List.of(MachineConnection.Kind.values()), MachineConnection.Kind::label));
            // The value is set before the listener is added, so filling the picker does not
            // trigger a rebuild.
            kind.setValue(connection.kind);
            kind.setCellFactory(v -> new ListCell<>() {
                @Override protected void updateItem(MachineConnection.Kind item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(empty || item == null ? null : item.label());
                }
            });
            kind.setButtonCell(kind.getCellFactory().call(null));
            kind.valueProperty().addListener((obs, old, now) -> {
                // A rebuild happens only for a real change of kind. Re-selecting the current kind
                // leaves the rows as they are.
                if (now != null && now != connection.kind) {
                    connection.kind = now;
                    rebuild[0].run();
                }
            });
            rows.add(labeled("Connection", kind));
            if (note != null) rows.add(MachineControlParts.caption(note));

            // usb shows a baud picker, and wifi shows the help card, mode and address or network
            // fields. Every other kind only gets the caption in the default branch.
            switch (connection.kind) {
                case usb -> {
                    rows.add(labeled("Baud rate", baudPicker(baud.getAsInt(), setBaud)));
                    rows.add(MachineControlParts.caption("115200 for almost every GRBL " + noun + "."));
                }
                case wifi -> {
                    // The card appears unless preferences exist and record it as dismissed.
                    // Passing null preferences therefore always shows it.
                    if (defaults == null || !defaults.bool(wifiHelpKey)) {
                        rows.add(wifiHelpCard(noun, defaults, rebuild[0]));
                    }

                    // Built like the kind picker. Switching between joining the machine's own
                    // network and an address on the local network rebuilds the group with that
                    // mode's fields.
                    ComboBox<MachineConnection.WifiMode> mode = new ComboBox<>();
                    mode.getItems().setAll(DisplayOrder.sorted(
                            List.of(MachineConnection.WifiMode.values()), MachineConnection.WifiMode::label));
                    mode.setValue(connection.wifi);
                    mode.setCellFactory(v -> new ListCell<>() {
                        @Override protected void updateItem(MachineConnection.WifiMode item, boolean empty) {
                            super.updateItem(item, empty);
                            setText(empty || item == null ? null : item.label());
                        }
                    });
                    mode.setButtonCell(mode.getCellFactory().call(null));
                    mode.valueProperty().addListener((obs, old, now) -> {
                        if (now != null && now != connection.wifi) {
                            connection.wifi = now;
                            rebuild[0].run();
                        }
                    });
                    rows.add(labeled("Network", mode));

                    if (connection.wifi == MachineConnection.WifiMode.laserNetwork) {
                        TextField ssid = new TextField(connection.ssid);
                        ssid.setPromptText("MKS_DLC32\u2026 or Mecpow\u2026");
                        ssid.setPrefColumnCount(16);
                        // Each keystroke is written into connection.ssid at once. There is no
                        // separate commit, so a rebuild or Save always sees the latest text.
                        ssid.textProperty().addListener((obs, old, now) -> connection.ssid = now);
                        HBox nameRow = new HBox(8, ssid);
                        // The Choose button exists only when the joiner can scan. Without a
                        // scanner the name has to be typed.
                        if (joiner.canScan()) {
                            Button choose = new Button("Choose\u2026");
                            // owner.get() is read at click time, so the picker is owned by the
                            // editor's own window once that window exists.
                            choose.setOnAction(e -> chooseNetwork(
                                    owner.get(), joiner, ssid.getText(), ssid::setText));
                            nameRow.getChildren().add(choose);
                        }
                        rows.add(labeled("Network name", nameRow));

                        TextField password = new TextField(connection.password);
                        password.setPromptText("12345678");
                        password.setPrefColumnCount(12);
                        password.textProperty().addListener((obs, old, now) -> connection.password = now);
                        rows.add(labeled("Password", password));

                        // The port is kept as an int, so the value typed in the field is rounded
                        // when stored. For example, 8080.4 is stored as 8080.
                        Fields.NumberField port = new Fields.NumberField("Port",
                                () -> (double) connection.port, v -> connection.port = (int) Math.round(v),
                                0, null, 0.0);
                        port.field().setPromptText("8080");
                        rows.add(port);
                        rows.add(MachineControlParts.caption("Found automatically if it's wrong."));
                        rows.add(MachineControlParts.caption(
                                "The " + noun + " broadcasts this network when it's on; the name is on its "
                                + "board or in your Wi-Fi list. MKS boards ship with the password "
                                + "12345678. Makivo reaches it at 192.168.4.1."));
                    } else {
                        TextField address = new TextField(connection.address);
                        address.setPromptText("192.168.1.50 or mecpow.local");
                        address.setPrefColumnCount(16);
                        address.textProperty().addListener((obs, old, now) -> connection.address = now);
                        Button find = new Button("Find on Wi-Fi\u2026");
                        // The host is set through the text field, whose listener also stores it in
                        // connection.address. This happens before any rebuild, so the new address
                        // field is created with the found host.
                        find.setOnAction(e -> findOnWifi(owner.get(), (host, port) -> {
                            address.setText(host);
                            // Only telnet entries come back with a port. For web-page entries the
                            // current port is kept and no rebuild happens.
                            if (port != null) {
                                connection.port = port;
                                rebuild[0].run();
                            }
                        }));
                        rows.add(labeled("Address", new HBox(8, address, find)));
                        Fields.NumberField port = new Fields.NumberField("Port",
                                () -> (double) connection.port, v -> connection.port = (int) Math.round(v),
                                0, null, 0.0);
                        rows.add(port);
                        rows.add(MachineControlParts.caption(
                                "Join the " + noun + " to your Wi-Fi first with its own app or web page, "
                                + "then enter its address here. MKS and other ESP32 GRBL boards usually "
                                + "answer on port 23 or 8080; Makivo finds the right one."));
                    }
                }
                default -> rows.add(MachineControlParts.caption(
                        "Pick the Raspberry Pi in the Port list: Pis running Makivo Laser Server on "
                        + "your network appear there by themselves, or type one in with Address\u2026. "
                        + "The Pi streams the job itself, so a Wi-Fi drop-out doesn't stop it."));
            }
            // The whole group is replaced in one setAll, so the old combo boxes and fields are
            // dropped together with their listeners.
            holder.getChildren().setAll(UI.group("Connection", rows.toArray(new Node[0])));
        };
        // Builds the group once before returning, so the holder is never handed back empty.
        rebuild[0].run();
        return holder;
    }

    /** The Wi-Fi help card. "Got it" records the dismissal when preferences are given. */
    static VBox wifiHelpCard(String noun, Preferences defaults, Runnable onDismiss) {
        Label title = new Label("Connecting over Wi-Fi");
        title.setStyle("-fx-font-weight: bold;");
        Label firstLine = text("Switch the " + noun
                + " on. Makivo will join its Wi-Fi network (the " + noun
                + " has no internet, so this computer is offline while connected).");
        Label secondLine = text("Long jobs: a Wi-Fi drop-out stops the "
                + noun + "; a Raspberry Pi running Makivo Laser Server avoids that.");
        Button ok = new Button("Got it");
        ok.setOnAction(e -> {
            if (defaults != null) defaults.set(wifiHelpKey, true);
            onDismiss.run();
        });
        HBox buttons = new HBox(ok);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        VBox card = new VBox(8, title, firstLine, secondLine, buttons);
        card.setStyle("-fx-background-color: rgba(0, 122, 255, 0.08);"
                + " -fx-background-radius: 10; -fx-padding: 14;");
        return card;
    }

    /** "Choose…": lets the user pick a nearby network and passes the pick on, if any. */
    static void chooseNetwork(
            Window owner, WifiNetworkJoiner joiner, String saved, Consumer<String> onPick) {
        // Passes no initial list, so the picker starts a scan at once. The saved name is used to
        // order the results.
        String pick = networkPicker(owner, joiner, saved, null, null);
        if (pick != null) onPick.accept(pick);
    }

    /** The note shown when more than one laser network is nearby. */
    static String severalNetworksMessage(String noun) {
        return WifiHelp.severalNearbyLine(noun);
    }

    /**
     * Returns a note only when the names contain more than one laser network. A null list or a
     * single match gives null, and then the picker shows no note.
     */
    static String networkPickerMessage(List<String> names, String noun) {
        return names != null && WifiNetworkJoiner.laserNetworks(names).size() > 1
                ? severalNetworksMessage(noun) : null;
    }

    /** Lists the given networks and passes on the pick, or null when cancelled. */
    static void pickNetwork(
            Window owner, WifiNetworkJoiner joiner, List<String> names, String noun,
            Consumer<String> done) {
        // Unlike chooseNetwork, this shows the names the caller already has without scanning
        // first. A null result from Cancel is passed to done as well.
        done.accept(networkPicker(
                owner, joiner, null, names, networkPickerMessage(names, noun)));
    }

    private static String networkPicker(
            Window owner, WifiNetworkJoiner joiner, String saved,
            List<String> initial, String message) {
        // The only button is Cancel. A choice is made by clicking a network row, which sets the
        // dialog's result.
        Dialog<String> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("Nearby networks");
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL);
        Label status = MachineControlParts.caption("Looking for networks\u2026");
        VBox rows = new VBox(6);
        rows.setPadding(new Insets(2));
        ScrollPane scroll = new ScrollPane(rows);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(220);
        // Redraws the list from scratch. Networks that WifiNetworkJoiner.ordered puts in the laser
        // list come first, and the others follow under a header that is added only when there are
        // any.
        Consumer<List<String>> show = names -> {
            rows.getChildren().clear();
            WifiNetworkJoiner.Ordered ordered = WifiNetworkJoiner.ordered(saved, names);
            for (String n : ordered.laser()) rows.getChildren().add(networkRow(n, dialog));
            if (!ordered.other().isEmpty()) {
                Label header = new Label("Other networks");
                header.setStyle("-fx-font-size: 11px; -fx-font-weight: bold;"
                        + " -fx-text-fill: rgba(0,0,0,0.5);");
                header.setPadding(new Insets(4, 0, 0, 0));
                rows.getChildren().add(header);
                for (String n : ordered.other()) {
                    rows.getChildren().add(networkRow(n, dialog));
                }
            }
        };
        Button again = new Button("Look Again");
        // Clears the old rows and disables Look Again while a scan runs. The callback turns the
        // button back on, whether the scan succeeded or failed.
        Runnable scan = () -> {
            status.setText("Looking for networks\u2026");
            rows.getChildren().clear();
            again.setDisable(true);
            joiner.scan(outcome -> {
                again.setDisable(false);
                // A successful scan with no networks shows the "switched on?" hint. A failed scan
                // shows the problem text from the outcome instead.
                if (outcome.ok()) {
                    show.accept(outcome.value());
                    status.setText(outcome.value().isEmpty()
                            ? "No networks found. Is the laser switched on?" : "");
                } else {
                    status.setText(outcome.problem());
                }
            });
        };
        again.setOnAction(e -> scan.run());
        // Look Again stays disabled for a joiner that cannot scan. That case only makes sense when
        // an initial list was supplied.
        again.setDisable(!joiner.canScan());
        VBox body = new VBox(10, scroll, status, again);
        if (message != null) {
            Label note = new Label(message);
            note.setWrapText(true);
            note.getStyleClass().add("secondary");
            // Keeps the wrapped note from being squeezed below its preferred height.
            note.setMinHeight(Region.USE_PREF_SIZE);
            // Inserted at index 0, so the note sits above the list, the status and the button.
            body.getChildren().add(0, note);
        }
        body.setPrefWidth(340);
        dialog.getDialogPane().setContent(body);
        // With no initial list the dialog scans as soon as it is built. A given list is shown
        // directly and the "Looking" status is cleared.
        if (initial == null) scan.run(); else { show.accept(initial); status.setText(""); }
        // Maps every button, and here only Cancel exists, to a null result, so showAndWait returns
        // empty and orElse gives null.
        dialog.setResultConverter(b -> null);
        return dialog.showAndWait().orElse(null);
    }

    /**
     * One full-width, left-aligned button per network. Clicking it makes that network the dialog's
     * result.
     */
    private static Button networkRow(String name, Dialog<String> dialog) {
        Button button = new Button(name);
        // Mnemonic parsing is turned off so underscores in network names are shown as written
        // instead of being taken as keyboard shortcut markers.
        button.setMnemonicParsing(false);
        button.setMaxWidth(Double.MAX_VALUE);
        button.setAlignment(Pos.CENTER_LEFT);
        button.setOnAction(e -> dialog.setResult(name));
        return button;
    }

    /** "Find on Wi-Fi…": lists boards that announce themselves; the pick is resolved off the FX thread. */
    static void findOnWifi(Window owner, BiConsumer<String, Integer> onPick) {
        // Browses for boards that announce themselves while the modal dialog is open, then
        // resolves the picked entry on a background thread.
        Dialog<WifiMachineBrowser.Found> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("Find on Wi-Fi");
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL);
        Label intro = MachineControlParts.caption(
                "Boards on your network that announce themselves. Pick the laser; other devices "
                + "(printers, routers) may be listed too.");
        Label status = MachineControlParts.caption("Looking\u2026");
        ListView<WifiMachineBrowser.Found> list = new ListView<>();
        list.setPrefHeight(200);
        list.setCellFactory(v -> new ListCell<>() {
            @Override protected void updateItem(WifiMachineBrowser.Found item, boolean empty) {
                super.updateItem(item, empty);
                // Each row shows the board's name and whether it was announced as telnet or as a
                // web page.
                setText(empty || item == null ? null
                        : item.name() + (item.isTelnet() ? " (telnet)" : " (web page)"));
            }
        });
        // Any click while an item is selected makes that item the result, so a single click on a
        // row picks it.
        list.setOnMouseClicked(e -> {
            if (list.getSelectionModel().getSelectedItem() != null) {
                dialog.setResult(list.getSelectionModel().getSelectedItem());
            }
        });
        WifiMachineBrowser browser = new WifiMachineBrowser();
        // Browser updates are handed to the FX thread with runLater before they touch the list and
        // the status label. While the list is empty, the status keeps showing "Looking".
        browser.onChange = found -> Platform.runLater(() -> {
            list.getItems().setAll(found);
            status.setText(found.isEmpty() ? "Looking\u2026" : "");
        });
        VBox body = new VBox(10, intro, list, status);
        body.setPrefWidth(360);
        dialog.getDialogPane().setContent(body);
        dialog.setResultConverter(b -> null);
        // Browsing starts just before the dialog blocks in showAndWait and stops as soon as it
        // returns, whether or not something was picked.
        browser.start();
        Optional<WifiMachineBrowser.Found> pick = dialog.showAndWait();
        browser.stop();
        pick.ifPresent(found -> {
            // Resolving runs off the FX thread so the editor stays responsive. The thread is a
            // daemon, so it cannot keep the application from exiting.
            Thread resolver = new Thread(() -> {
                MachineConnection.Target target = WifiMachineBrowser.resolve(found);
                // The outcome comes back through runLater, because onPick and the Alert both touch
                // JavaFX nodes. The port is passed only for telnet entries, and a null target
                // shows an alert instead.
                Platform.runLater(() -> {
                    if (target != null) {
                        onPick.accept(target.host(),
                                found.isTelnet() ? target.port() : null);
                    } else {
                        new Alert(Alert.AlertType.INFORMATION, "Couldn't work out \u201c"
                                + found.name() + "\u201d's address. Type it in instead.").showAndWait();
                    }
                });
            }, "wifi resolve");
            resolver.setDaemon(true);
            resolver.start();
        });
    }

    /** A wrapping name field. */
    private static TextArea nameField(String name, Consumer<String> set) {
        // Delegates to UI.wrappingField with the setter, then asks for a width of about 16
        // columns.
        TextArea field = UI.wrappingField(name, set);
        field.setPrefColumnCount(16);
        return field;
    }

    /**
     * A picker for the baud rate that always includes the current rate. For example, a saved 38400
     * is not a preset, so this picker lists six rates with 38400 selected.
     */
    private static ComboBox<Integer> baudPicker(int current, Consumer<Integer> set) {
        ComboBox<Integer> picker = new ComboBox<>();
        List<Integer> rates = new ArrayList<>(baudRates);
        if (!rates.contains(current)) rates.add(current);
        picker.getItems().setAll(DisplayOrder.sorted(rates, String::valueOf));
        picker.setValue(current);
        // Null values are ignored, so clearing the combo never writes null into an int setter.
        picker.valueProperty().addListener((obs, old, now) -> { if (now != null) set.accept(now); });
        return picker;
    }

    /** Edit or add a laser; `onSave` receives the edited copy. */
    public static void editLaser(Window owner, LaserMachine machine, GrblSettings settings,
            Consumer<LaserMachine> onSave, Runnable onDelete) {
        // Uses WifiNetworkJoiner.None and no preferences, then goes through the longer overloads
        // down to the full editor.
        editLaser(owner, machine, settings, new WifiNetworkJoiner.None(), null, onSave, onDelete);
    }

    /** {@link #editLaser} with a way to join the laser's Wi-Fi network. */
    public static void editLaser(Window owner, LaserMachine machine, GrblSettings settings,
            WifiNetworkJoiner joiner, Preferences defaults,
            Consumer<LaserMachine> onSave, Runnable onDelete) {
        editLaser(owner, machine, settings, joiner, defaults, null, onSave, onDelete);
    }

    /** {@link #editLaser} with a button that opens the laser's material settings. */
    public static void editLaser(Window owner, LaserMachine machine, GrblSettings settings,
            WifiNetworkJoiner joiner, Preferences defaults, Runnable materials,
            Consumer<LaserMachine> onSave, Runnable onDelete) {
        // Passes a null identity, so the editor shows no connected-controller row.
        editLaser(owner, machine, settings, null, joiner, defaults, materials,
                onSave, onDelete);
    }

    public static void editLaser(Window owner, LaserMachine machine, GrblSettings settings,
            ControllerIdentity identity, WifiNetworkJoiner joiner, Preferences defaults,
            Runnable materials, Consumer<LaserMachine> onSave, Runnable onDelete) {

        // Every control edits this copy. The caller's machine is never touched by the dialog, and
        // the copy only leaves through onSave.
        LaserMachine draft = machine.copy();
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("Laser");

        ButtonType save = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        ButtonType delete = new ButtonType("Delete Laser", ButtonBar.ButtonData.LEFT);
        dialog.getDialogPane().getButtonTypes().setAll(delete, ButtonType.CANCEL, save);

        VBox body = new VBox(18);
        // Marlin lasers get their own connection group, so this is refilled when the family changes.
        VBox connection = new VBox();
        // Fills the connection slot according to the draft's controller family: Marlin gets a
        // baud-only group, and every other family gets connectionGroup. The laser preset note is
        // read from the name as it is when this runs.
        Runnable connectionRows = () -> connection.getChildren().setAll(draft.family()
                == ControllerFamily.marlin
                ? ControllerFamilyViews.marlinConnectionGroup(
                        draft.baudRate, v -> draft.baudRate = v)
                : connectionGroup(() -> dialog.getDialogPane().getScene() != null
                        ? dialog.getDialogPane().getScene().getWindow() : owner,
                        draft.connection, () -> draft.baudRate, v -> draft.baudRate = v,
                        "laser", LaserPreset.note(draft.name), joiner, defaults));
        connectionRows.run();

        TextInputControl name = nameField(draft.name, v -> draft.name = v);
        Fields.NumberField width = new Fields.NumberField("Width (X)", () -> draft.width,
                v -> draft.width = v, 3, "mm", 24.0);
        Fields.NumberField height = new Fields.NumberField("Depth (Y)", () -> draft.height,
                v -> draft.height = v, 3, "mm", 24.0);
        Fields.NumberField power = new Fields.NumberField("Full power S value", () -> (double) draft.maxPower,
                v -> draft.maxPower = (int) Math.round(v), 0, null, 0.0);

        // Rated power: optional, blank means unknown.
        TextField watts = new TextField(draft.ratedWatts == null ? "" : Fields.format(draft.ratedWatts, 1));
        watts.setPromptText("Unknown");
        watts.setAlignment(Pos.CENTER_RIGHT);
        watts.setPrefColumnCount(6);
        watts.setMaxWidth(90);
        watts.setAccessibleText("Rated power (W)");
        // Blank, unparsable or non-positive input is stored as null, meaning unknown. The text is
        // then reset from the stored value, so 0 turns back into a blank field.
        Runnable commitWatts = () -> {
            Double v = Fields.parse(watts.getText());
            draft.ratedWatts = v != null && v > 0 ? v : null;
            watts.setText(draft.ratedWatts == null ? "" : Fields.format(draft.ratedWatts, 1));
        };
        watts.setOnAction(e -> commitWatts.run());
        watts.focusedProperty().addListener((obs, was, now) -> { if (!now) commitWatts.run(); });

        // Acceleration: optional, blank means unknown.
        TextField accel = new TextField(draft.acceleration == null ? "" : Fields.format(draft.acceleration, 1));
        accel.setPromptText("Unknown");
        accel.setAlignment(Pos.CENTER_RIGHT);
        accel.setPrefColumnCount(6);
        accel.setMaxWidth(90);
        accel.setAccessibleText("Acceleration (mm/s\u00b2)");
        // Works like the rated-power commit. This field is also written directly by "Use Laser's
        // Settings", which bypasses this Runnable.
        Runnable commitAccel = () -> {
            Double v = Fields.parse(accel.getText());
            draft.acceleration = v != null && v > 0 ? v : null;
            accel.setText(draft.acceleration == null ? "" : Fields.format(draft.acceleration, 1));
        };
        accel.setOnAction(e -> commitAccel.run());
        accel.focusedProperty().addListener((obs, was, now) -> { if (!now) commitAccel.run(); });
        HBox accelRow = new HBox(6, accel, unit("mm/s\u00b2"));
        accelRow.setAlignment(Pos.CENTER_RIGHT);

        // Power mode: a picker for GRBL, a fixed label for Marlin's inline mode.
        ComboBox<String> mode = new ComboBox<>();
        mode.getItems().setAll(DisplayOrder.sortedLabels(List.of("Dynamic (M4)", "Constant (M3)")));
        // The initial value comes from the draft and is set before the listener exists, so opening
        // the dialog does not rewrite dynamicPower.
        mode.setValue(draft.dynamicPower ? "Dynamic (M4)" : "Constant (M3)");
        Label modeNote = MachineControlParts.caption("");
        Label inline = new Label("Inline (M3 I)");
        HBox modeRow = new HBox(mode, inline);
        modeRow.setAlignment(Pos.CENTER_RIGHT);
        // Keeps the power-mode row in line with the controller. setManaged(false) together with
        // setVisible(false) means a hidden control leaves no empty gap in the row.
        Runnable modeText = () -> {
            boolean shark = draft.controller == GrblFlavor.nextWave;
            boolean marlin = draft.family() == ControllerFamily.marlin;
            mode.setVisible(!marlin);
            mode.setManaged(!marlin);
            inline.setVisible(marlin);
            inline.setManaged(marlin);
            mode.setDisable(shark);
            // The nextWave controller is forced to show Constant while draft.dynamicPower stays
            // untouched. Switching back to another controller therefore restores the user's
            // earlier choice.
            if (shark) {
                mode.setValue("Constant (M3)");
            } else {
                mode.setValue(draft.dynamicPower ? "Dynamic (M4)" : "Constant (M3)");
            }
            modeNote.setText(marlin
                    ? "Marlin's inline mode (M3 I): the power rides on each move, S0 to S255. Makivo never sends M4 I."
                    : shark
                    ? "The Shark's controller (GRBL 0.9) has no dynamic power mode, so every burn is at constant power."
                    : draft.dynamicPower
                    ? "Power follows the actual speed, so corners and slow-downs don't burn darker. Best for engraving and most cutting."
                    : "Full set power whatever the speed. Some people prefer it for cutting thick material.");
        };
        // For nextWave the stored flag is not changed, so the forced Constant cannot overwrite it.
        // The modeText call then sets the same value again, which fires no further change, so the
        // listener and modeText do not loop.
        mode.valueProperty().addListener((obs, old, now) -> {
            if (draft.controller != GrblFlavor.nextWave) {
                draft.dynamicPower = "Dynamic (M4)".equals(now);
            }
            modeText.run();
        });
        modeText.run();

        ComboBox<ControllerChoice> controller = controllerPicker(
                ControllerChoice.forLasers, draft.controllerChoice());
        Label controllerNote = MachineControlParts.caption("");
        // Three cases: the nextWave note, the automatic note when no controller model is set, or
        // the chosen controller's own note.
        Runnable controllerText = () -> controllerNote.setText(draft.controller == GrblFlavor.nextWave
                ? "The laser module of a Next Wave Shark, such as the HD520, on the Shark's own controller: files are Next Wave .tap in the project's units with the laser at Z0, so zero Z with the laser focused on the material surface (on the machine bed when Job Setup's Z zero is the bed). Connects over USB, as CNC Control does."
                : draft.controllerModel == null
                ? "GRBL 1.1 lasers (most diode lasers): files are GRBL .nc in millimeters. "
                        + ControllerChoice.automatic.note()
                : draft.controllerChoice().note());
        controllerText.run();
        controller.valueProperty().addListener((obs, old, now) -> {
            if (now == null) {
                return;
            }
            // Whether the family was Marlin is recorded before the choice is applied, so the
            // connection group is rebuilt only when the edit crosses into or out of Marlin.
            boolean wasMarlin = draft.family() == ControllerFamily.marlin;
            draft.controllerChoice(now);
            controllerText.run();
            modeText.run();
            if (wasMarlin != (draft.family() == ControllerFamily.marlin)) {
                connectionRows.run();
            }
        });

        ComboBox<LaserMachine.AirAssist> air = new ComboBox<>();
        air.getItems().setAll(
                DisplayOrder.sorted(List.of(LaserMachine.AirAssist.values()), LaserMachine.AirAssist::label));
        air.setValue(draft.airAssist);
        air.setCellFactory(v -> new ListCell<>() {
            @Override protected void updateItem(LaserMachine.AirAssist item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.label());
            }
        });
        air.setButtonCell(air.getCellFactory().call(null));
        // Null is ignored, so the draft always keeps an air-assist value.
        air.valueProperty().addListener((obs, old, now) -> { if (now != null) draft.airAssist = now; });

        CheckBox arcs = new CheckBox("Send curves as arcs (G2/G3)");
        arcs.setSelected(draft.curvesAsArcs);
        Label arcsNote = MachineControlParts.caption("");
        Runnable arcsText = () -> arcsNote.setText(draft.curvesAsArcs
                ? "Smaller files. Turn this off if the laser rejects curves (error:33)."
                : "Curves are sent as short straight lines, which every laser accepts.");
        arcsText.run();
        // Stores the flag and refreshes the note, which explains the trade-off for the current
        // setting.
        arcs.selectedProperty().addListener((obs, old, now) -> {
            draft.curvesAsArcs = now;
            arcsText.run();
        });

        CheckBox zAxis = new CheckBox("Has a Z axis");
        zAxis.setSelected(draft.hasZAxis);
        Label zNote = MachineControlParts.caption("");
        Runnable zText = () -> zNote.setText(draft.hasZAxis
                ? "The head moves up and down: passes can step down, and a burn on a carved 3D model follows its surface."
                : "Fixed focus: no Z is written. A burn on a carved 3D model is flat, so Makivo warns when the surface varies more than the focus depth.");
        zText.run();
        // Stores the flag and refreshes the note describing what a Z axis changes.
        zAxis.selectedProperty().addListener((obs, old, now) -> {
            draft.hasZAxis = now;
            zText.run();
        });

        Fields.NumberField focus = new Fields.NumberField("Focus depth", () -> draft.focusDepth,
                v -> draft.focusDepth = v, 2, "mm", 24.0);
        HBox presets = new HBox(8);
        for (LaserFocus.Preset preset : LaserFocus.presets) {
            Button presetButton = new Button(preset.label() + ": " + Math.round(preset.mm()) + " mm");
            // A preset writes the depth straight into the draft, so focus.refresh() is needed for
            // the field to read it back. The button label shows the depth rounded to whole
            // millimeters.
            presetButton.setOnAction(e -> {
                draft.focusDepth = preset.mm();
                focus.refresh();
            });
            presets.getChildren().add(presetButton);
        }

        // The connection slot is added last. The material-settings insert below depends on that
        // position.
        body.getChildren().addAll(
                UI.group(null, labeled("Name", name)),
                identity != null
                        ? UI.group("Controller", labeled("Controller", controller), controllerNote,
                                connectedController(identity))
                        : UI.group("Controller", labeled("Controller", controller), controllerNote),
                UI.group("Work area", width, height),
                UI.group("Motion",
                        labeled("Acceleration", accelRow),
                        MachineControlParts.caption(
                                "How quickly the head gets up to speed (the lower of GRBL's $120 and $121). "
                                + "Read from the laser when it connects; leave it blank if you don't know. "
                                + "Used to check the overscan on engravings.")),
                UI.group("Power",
                        power,
                        MachineControlParts.caption("The controller's $30 setting. Most GRBL diode "
                                + "lasers use 1000; some older boards use 255."),
                        labeled("Rated power (W)", watts),
                        MachineControlParts.caption("The light the module puts out (its optical watts, e.g. 5 or 10), not the power it draws. "
                                + "Leave it blank if you don't know. "
                                + "Only used to show roughly how many watts a toolpath burns at."),
                        labeled("Power mode", modeRow),
                        modeNote,
                        labeled("Air assist", air),
                        arcs,
                        arcsNote),
                UI.group("Focus",
                        zAxis,
                        zNote,
                        focus,
                        presets,
                        MachineControlParts.caption("How far the surface can be from the focus height and "
                                + "still burn sharp. The lens's depth of field: about 3 mm for a diode "
                                + "module, 5 mm for a CO2 laser with a 2\u2033 lens.")),
                connection);

        // The material settings sit just above the connection group.
        if (materials != null) {
            Button open = new Button("Material Settings\u2026");
            open.setOnAction(e -> materials.run());
            // Inserting at size() - 1 puts this group just before the connection slot. This only
            // works because it runs before the settings note below is appended.
            body.getChildren().add(body.getChildren().size() - 1, UI.group(
                    "Material settings",
                    MachineControlParts.caption("Power, speed and beam width by material: what laser "
                            + "toolpaths start from. They belong to the laser, not the Tool Library."),
                    buttonRow(open)));
        }

        // Reading the work area back only works where the controller reports its settings.
        String noSettings = MachineCapabilities.of(draft.family()).reason(MachineFeature.settingsReport);
        if (noSettings != null) {
            body.getChildren().add(UI.groupNote(noSettings
                    + " Enter the work area by hand."));
        } else if (draft.controller == GrblFlavor.nextWave) {
            body.getChildren().add(UI.groupNote(
                    "The Shark's controller doesn't report its settings, so enter the work area by hand."));
        } else if (settings != null) {
            Button adopt = new Button("Use Laser's Settings");
            // After draft.adopt copies the reported values, the number fields re-read the draft.
            // The acceleration field is a plain TextField, so its text is set by hand.
            adopt.setOnAction(e -> {
                draft.adopt(settings);
                width.refresh();
                height.refresh();
                power.refresh();
                accel.setText(draft.acceleration == null ? "" : Fields.format(draft.acceleration, 1));
            });
            body.getChildren().add(UI.group("Connected laser", text(laserSummary(settings)), buttonRow(adopt)));
        } else {
            body.getChildren().add(UI.groupNote("Connect to the laser to read its work area and full power setting."));
        }

        ScrollPane scroll = UI.dialogScroll(body);
        scroll.setFitToWidth(true);
        scroll.setPrefViewportWidth(440);
        scroll.setPrefViewportHeight(600);
        dialog.getDialogPane().setContent(scroll);

        // showAndWait blocks until the dialog closes. Closing the window or choosing Cancel runs
        // neither callback.
        dialog.showAndWait().ifPresent(choice -> {
            if (choice == save) {
                // Commit any fields still being edited, then save.
                for (Fields.NumberField f : List.of(width, height, power)) {
                    // Fires each number field's action with a null event so that text still being
                    // typed is committed before the draft is checked and handed over.
                    f.field().getOnAction().handle(null);
                }
                // Clamping runs after the commit, so values that were just typed are clamped too.
                sanitize(draft);
                onSave.accept(draft);
            } else if (choice == delete) {
                onDelete.run();
            }
        });
    }

    // ---------------------------------------------------------------- router

    /** Edit or add a router; `onSave` receives the edited copy. */
    public static void editRouter(Window owner, RouterMachine machine, GrblSettings settings,
            Units units, Consumer<RouterMachine> onSave, Runnable onDelete) {
        // Uses WifiNetworkJoiner.None and no preferences, then goes through the longer overloads
        // to the full router editor.
        editRouter(owner, machine, settings, units, new WifiNetworkJoiner.None(),
                null, onSave, onDelete);
    }

    /** {@link #editRouter} with a way to join the machine's Wi-Fi network. */
    public static void editRouter(Window owner, RouterMachine machine, GrblSettings settings,
            Units units, WifiNetworkJoiner joiner, Preferences defaults,
            Consumer<RouterMachine> onSave, Runnable onDelete) {
        // Passes a null identity, so the editor shows no connected-controller row.
        editRouter(owner, machine, settings, null, units, joiner, defaults,
                onSave, onDelete);
    }

    public static void editRouter(Window owner, RouterMachine machine, GrblSettings settings,
            ControllerIdentity identity, Units units, WifiNetworkJoiner joiner,
            Preferences defaults, Consumer<RouterMachine> onSave, Runnable onDelete) {

        // Every control edits this copy. The caller's machine is never touched by the dialog.
        RouterMachine draft = machine.copy();
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("CNC Machine");

        ButtonType save = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        ButtonType delete = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        dialog.getDialogPane().getButtonTypes().setAll(delete, ButtonType.CANCEL, save);

        VBox body = new VBox(18);
        // Rebuilt wholesale when a choice changes what the editor offers.
        Runnable[] rebuild = new Runnable[1];
        // Every number field, so Save can commit text the user is still typing; refilled on
        // each rebuild.
        List<Fields.NumberField> fields = new ArrayList<>();
        // Each run clears the body and the field list, then rebuilds every group from the draft.
        // Values survive a rebuild only because controls write straight into the draft.
        rebuild[0] = () -> {
            body.getChildren().clear();
            fields.clear();

            TextInputControl name = nameField(draft.name, v -> draft.name = v);
            ComboBox<ControllerChoice> controller = controllerPicker(
                    List.of(ControllerChoice.values()), draft.controllerChoice());
            controller.valueProperty().addListener((obs, old, now) -> {
                if (now != null && now != draft.controllerChoice()) {
                    draft.controllerChoice(now);
                    // Choosing Marlin forces the spindle to manual before the rebuild, since the
                    // Marlin layout below offers no spindle speed fields.
                    if (now == ControllerChoice.marlin) {
                        draft.spindle = RouterMachine.Spindle.manual;
                    }
                    // The rebuild is queued with runLater, so it runs after the current change
                    // notification finishes instead of replacing this combo box while its own
                    // listener is still running.
                    Platform.runLater(rebuild[0]);
                }
            });
            List<Node> top = new ArrayList<>(List.of(
                    labeled("Name", name),
                    labeled("Controller", controller),
                    MachineControlParts.caption(draft.controller == GrblFlavor.nextWave
                            ? "Makivo streams the same Next Wave .tap code Save G-code writes, one "
                                    + "line at a time. The Shark's settings are locked, so travel and "
                                    + "spindle values here are only for Makivo's checks."
                            : draft.controllerChoice().note())));
            if (identity != null) top.add(connectedController(identity));
            body.getChildren().add(UI.group(null, top.toArray(new Node[0])));

            Fields.LengthField x = new Fields.LengthField("X", () -> draft.width,
                    v -> draft.width = v, units);
            Fields.LengthField y = new Fields.LengthField("Y", () -> draft.height,
                    v -> draft.height = v, units);
            Fields.LengthField z = new Fields.LengthField("Z", () -> draft.travelZ,
                    v -> draft.travelZ = v, units);
            // Registered so that Save can commit their text. Because the list is cleared on every
            // rebuild, it only ever holds fields that are currently shown.
            fields.addAll(List.of(x, y, z));
            body.getChildren().add(UI.group("Travel", x, y, z));

            ComboBox<RouterMachine.Spindle> spindle = new ComboBox<>();
            spindle.getItems().setAll(
                    DisplayOrder.sorted(List.of(RouterMachine.Spindle.values()), RouterMachine.Spindle::label));
            spindle.setValue(draft.spindle);
            spindle.setCellFactory(v -> new ListCell<>() {
                @Override protected void updateItem(RouterMachine.Spindle item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(empty || item == null ? null : item.label());
                }
            });
            spindle.setButtonCell(spindle.getCellFactory().call(null));
            spindle.valueProperty().addListener((obs, old, now) -> {
                if (now != null && now != draft.spindle) {
                    draft.spindle = now;
                    Platform.runLater(rebuild[0]);
                }
            });
            // A non-null reason from MachineCapabilities means the feature is unavailable, and the
            // reason text is shown to the user.
            MachineCapabilities caps = MachineCapabilities.of(draft.family());
            String noSpindle = caps.reason(MachineFeature.spindleControl);
            List<Node> spindleRows = new ArrayList<>();
            // With no spindle control, a fixed label replaces the picker. The draft's spindle
            // value itself is not changed here.
            if (noSpindle != null) {
                // The controller can't switch the spindle, so it is shown as run by hand.
                Label byHand = new Label(RouterMachine.Spindle.manual.label());
                spindleRows.add(labeled("Spindle", byHand));
                spindleRows.add(MachineControlParts.caption(noSpindle));
            } else {
                spindleRows.add(labeled("Spindle", spindle));
            }
            // Full-speed S value and spin-up wait, not offered on Marlin.
            if (draft.spindle == RouterMachine.Spindle.controlled
                    && draft.family() != ControllerFamily.marlin) {
                // The S value is stored as an int, so input is rounded. For example, 12000.6 is
                // stored as 12001.
                Fields.NumberField rpm = new Fields.NumberField("Full speed S value",
                        () -> (double) draft.maxRPM,
                        v -> draft.maxRPM = (int) Math.round(v),
                        0, null, 0.0);
                Fields.NumberField delay = new Fields.NumberField("Spin-up wait",
                        () -> draft.spindleDelay,
                        v -> draft.spindleDelay = v, 1, "s", 24.0);
                fields.addAll(List.of(rpm, delay));
                spindleRows.addAll(List.of(rpm,
                        MachineControlParts.caption("The controller's $30 setting: 1000 on many "
                                + "small machines, the top rpm on others."),
                        delay));
            }
            body.getChildren().add(UI.group("Spindle", spindleRows.toArray(new Node[0])));

            // Top speeds are optional; blank means unknown.
            body.getChildren().add(UI.group("Speeds",
                    labeled("Top cutting speed", optionalFeed("Top cutting speed",
                            () -> draft.maxFeed, v -> draft.maxFeed = v, units)),
                    labeled("Top plunge speed", optionalFeed("Top plunge speed",
                            () -> draft.maxPlunge, v -> draft.maxPlunge = v, units)),
                    MachineControlParts.caption("The fastest the machine can move while cutting. "
                            + "Bits set faster than this get a warning.")));

            Fields.LengthField plate = new Fields.LengthField("Plate thickness",
                    () -> draft.plateThickness, v -> draft.plateThickness = v, units);
            Fields.LengthField search = new Fields.LengthField("Search distance",
                    () -> draft.probeDistance, v -> draft.probeDistance = v, units);
            Fields.FeedField feed = new Fields.FeedField("Probe speed",
                    () -> draft.probeFeed, v -> draft.probeFeed = v, units);
            // The touch-plate fields join the list so Save commits them.
            fields.addAll(List.of(plate, search, feed));
            body.getChildren().add(UI.group("Touch plate", plate, search, feed));

            // Laser modules aren't offered on Marlin or Buildbotics controllers.
            switch (draft.family()) {
                case marlin, buildbotics -> body.getChildren().add(UI.group("Laser module",
                        MachineControlParts.caption("Laser modules are for GRBL and Shark CNCs: their laser "
                                + "codes aren't Marlin's or the Onefinity's, so this machine has none.")));
                // The laser module section receives the field list and the rebuild hook, so it can
                // register its own fields and redraw the editor.
                default -> body.getChildren().add(LaserModuleViews.section(
                        draft, units, fields, rebuild[0]));
            }

            // Marlin gets the baud-only group, and buildbotics gets the network controller group.
            // Every other family gets the shared connectionGroup.
            switch (draft.family()) {
                case marlin -> body.getChildren().add(ControllerFamilyViews.marlinConnectionGroup(
                        draft.baudRate, v -> draft.baudRate = v));
                case buildbotics -> body.getChildren().add(
                        ControllerFamilyViews.networkControllerGroup(
                                () -> draft.networkController, v -> draft.networkController = v));
                default -> body.getChildren().add(connectionGroup(() -> dialog.getDialogPane().getScene() != null
                        ? dialog.getDialogPane().getScene().getWindow() : owner,
                        draft.connection, () -> draft.baudRate, v -> draft.baudRate = v,
                        "machine", null, joiner, defaults));
            }

            String noSettings = caps.reason(MachineFeature.settingsReport);
            // The nextWave case is checked first and adds nothing, so neither the no-report note
            // nor the adopt button appears for it.
            if (draft.controller == GrblFlavor.nextWave) {
                // Nothing to read back from the Shark.
            } else if (noSettings != null) {
                body.getChildren().add(UI.groupNote(noSettings
                        + " Enter the travel by hand."));
            } else if (settings != null) {
                Button adopt = new Button("Use Machine's Settings");
                // After adopting the reported settings, the whole editor is rebuilt rather than
                // refreshing single fields, so every group re-reads the draft.
                adopt.setOnAction(e -> {
                    draft.adopt(settings);
                    rebuild[0].run();
                });
                body.getChildren().add(UI.group("Connected machine",
                        text(routerSummary(settings, units)), buttonRow(adopt)));
            } else {
                body.getChildren().add(UI.groupNote("Connect to the machine to read its travel and spindle settings."));
            }
        };
        // The first build fills the body before it is wrapped in the scroll pane.
        rebuild[0].run();

        ScrollPane scroll = UI.dialogScroll(body);
        scroll.setFitToWidth(true);
        scroll.setPrefViewportWidth(440);
        scroll.setPrefViewportHeight(600);
        dialog.getDialogPane().setContent(scroll);

        dialog.showAndWait().ifPresent(choice -> {
            if (choice == save) {
                // Commit every field still being edited, then save.
                for (Fields.NumberField f : fields) f.field().getOnAction().handle(null);
                onSave.accept(draft);
            } else if (choice == delete) {
                onDelete.run();
            }
        });
    }

}
