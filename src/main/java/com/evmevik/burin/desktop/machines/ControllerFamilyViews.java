/*
 * Builds JavaFX connection groups for a serial controller (a baud picker) and a network controller
 * (address plus optional login), and a notes box that lists the features the active machine can't
 * do. The baud group adds the current rate to a preset list and passes each non-null pick to its
 * consumer. In the network group, each field edit re-reads the current controller from the
 * supplier, copies it, changes one field and hands the copy, or null, to the setter.
 * UnavailableNotes turns per-feature reason strings from reasons into caption rows and rebuilds
 * them only when that list changes. Three of the caption constants repeat texts the groups build
 * inline.
 */
package com.evmevik.burin.desktop.machines;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.machine.MachineCapabilities;
import com.evmevik.burin.core.machine.MachineConnection;
import com.evmevik.burin.core.machine.MachineFeature;
import com.evmevik.burin.core.machine.NetworkController;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.panels.UI;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The controller-family connection groups and the notes on features a
 * machine can't do.
 */
public final class ControllerFamilyViews {
    private ControllerFamilyViews() {}

    /** The reasons for the features these capabilities can't do (null omitted). */
    static List<String> reasons(MachineCapabilities capabilities, List<MachineFeature> features) {
        // Reasons keep the order of features, and features with a null reason are skipped, so an
        // empty feature list gives an empty result.
        var out = new ArrayList<String>();
        for (var f : features) {
            var r = capabilities.reason(f);
            if (r != null) out.add(r);
        }
        return out;
    }

    /**
     * Marlin connection group: USB plus a baud picker over the common
     * Marlin rates; a rate outside them is added to the list.
     */
    public static VBox marlinConnectionGroup(
        int baudRate,
        Consumer<Integer> setBaud
    ) {
        var usb = new Label(MachineConnection.Kind.usb.label());
        var baud = new ComboBox<Integer>();
        // Works on a copy because marlinBauds comes from List.of and can't be changed; for
        // example, 9600 gives five entries, while 115200 adds nothing.
        var rates = new ArrayList<>(marlinBauds);
        if (!rates.contains(baudRate)) rates.add(baudRate);
        // DisplayOrder sorts by each rate's decimal text.
        baud.getItems().setAll(DisplayOrder.sorted(rates,
            value -> String.valueOf(value)));
        // Set before the listener is added, so the starting value doesn't call setBaud.
        baud.setValue(baudRate);
        baud.valueProperty().addListener((observable, oldValue, newValue) -> {
            // A cleared selection arrives as null and is not passed on.
            if (newValue != null) setBaud.accept(newValue);
        });
        return UI.group("Connection",
            UI.groupRow("Connection", usb),
            UI.groupRow("Baud rate", baud),
            MachineControlParts.caption("Makivo tries 250000 baud, then 115200, "
                + "the rates Marlin boards use. Pick another rate only if "
                + "your board was built with it; Makivo tries it first."));
    }

    /** Baud presets Marlin boards commonly use. */
    static final List<Integer> marlinBauds = List.of(115200, 250000,
        230400, 57600);

    /**
     * Network controller group: the address plus an optional login.
     * Each edit hands set a fresh copy, or null once every field is empty.
     */
    public static VBox networkControllerGroup(
        Supplier<NetworkController> get,
        Consumer<NetworkController> set
    ) {
        // Read once for the starting text only; a null controller leaves all three fields empty.
        var start = get.get();
        var address = new TextField(start != null ? start.address : "");
        address.setPromptText("onefinity.local or 192.168.1.40");
        address.setPrefColumnCount(16);
        address.setId("networkAddress");
        var user = new TextField(start != null ? start.user : "");
        user.setPromptText("Only if it asks");
        user.setPrefColumnCount(12);
        user.setId("networkUser");
        var password = new PasswordField();
        password.setText(start != null ? start.password : "");
        password.setPromptText("Only if it asks");
        password.setPrefColumnCount(12);
        password.setId("networkPassword");
        // The bindings are added after the fields are filled, so filling them doesn't call set.
        bind(address, get, set, (c, v) -> c.address = v);
        bind(user, get, set, (c, v) -> c.user = v);
        bind(password, get, set, (c, v) -> c.password = v);
        return UI.group("Connection",
            UI.groupRow("Address", address),
            MachineControlParts.caption("The controller's name or IP address, as "
                + "its screen shows it. Makivo uploads each file to the "
                + "controller and starts it there; a job keeps running if this "
                + "connection drops."),
            UI.groupRow("User name", user),
            UI.groupRow("Password", password),
            MachineControlParts.caption("Only a Buildbotics controller with users "
                + "(firmware 2) asks for a login; an Onefinity doesn't. Kept "
                + "with this machine on this device, never in project files."));
    }

    private static void bind(
        TextInputControl field,
        Supplier<NetworkController> get,
        Consumer<NetworkController> set,
        BiConsumer<NetworkController, String> apply
    ) {
        field.textProperty().addListener((observable, oldValue, newValue) -> {
            // Re-reads get on every edit so that values already set from the other two fields
            // carry over, and edits a copy rather than the object the supplier returned.
            var c = get.get() != null ? get.get().copy() : new NetworkController();
            // If the address is cleared while the user name is still set, the copy is passed on
            // with an empty address, not null.
            apply.accept(c, newValue);
            // All three emptied means no controller.
            set.accept(c.address.isEmpty() && c.user.isEmpty()
                && c.password.isEmpty() ? null : c);
        });
    }

    /**
     * One quiet line per feature the active machine can't do; hidden and
     * unmanaged when there are none.
     */
    public static final class UnavailableNotes extends VBox {
        /**
         * List.of fixes the feature list when the box is built and rejects null entries.
         */
        private final List<MachineFeature> features;
        /**
         * Starts empty, so a first update with no reasons adds no rows.
         */
        private List<String> shown = List.of();

        public UnavailableNotes(MachineFeature... features) {
            super(4);
            this.features = List.of(features);
            setId("unavailableNotes");
            // Fills the box from a fixed starting capability set so it shows correct notes before
            // any caller passes capabilities.
            update(MachineCapabilities.grbl);
        }

        /** Rebuilds the lines from the active machine's capabilities. */
        public void update(MachineCapabilities capabilities) {
            var reasons = ControllerFamilyViews.reasons(capabilities, features);
            // Equal lists skip the rebuild, so repeated updates with the same reasons keep the
            // existing nodes.
            if (!reasons.equals(shown)) {
                shown = reasons;
                var rows = new ArrayList<Node>();
                for (var r : reasons) {
                    var text = MachineControlParts.caption(r);
                    var row = new HBox(6, Icons.node("info.circle", 12), text);
                    row.setAlignment(Pos.TOP_LEFT);
                    rows.add(row);
                }
                getChildren().setAll(rows);
            }
            // Visibility and managed are both set on every call, even without a rebuild; unmanaged
            // means the hidden box takes no layout space.
            setVisible(!reasons.isEmpty());
            setManaged(!reasons.isEmpty());
        }

        /** The reasons shown now. */
        public List<String> reasons() {
            return shown;
        }
    }

    /** The controller-family captions as constants. */
    public static final class ControllerFamilyText {
        /**
         * Holds only constants, so it can't be created.
         */
        private ControllerFamilyText() {}

        /**
         * Same words as the caption in marlinConnectionGroup, but that caption is a separate
         * literal, so editing one doesn't change the other.
         */
        public static final String marlinConnection = "Makivo tries 250000 baud, "
            + "then 115200, the rates Marlin boards use. Pick another rate "
            + "only if your board was built with it; Makivo tries it first.";
        public static final String networkAddress = "The controller's name or "
            + "IP address, as its screen shows it. Makivo uploads each file "
            + "to the controller and starts it there; a job keeps running if "
            + "this connection drops.";
        public static final String networkLogin = "Only a Buildbotics "
            + "controller with users (firmware 2) asks for a login; an "
            + "Onefinity doesn't. Kept with this machine on this device, "
            + "never in project files.";
        public static final String noLaserModule = "Laser modules are for GRBL and "
            + "Shark CNCs: their laser codes aren't Marlin's or the Onefinity's, "
            + "so this machine has none.";
        public static final String marlinLaserPower = "Marlin's inline mode "
            + "(M3 I): the power rides on each move, S0 to S255. Makivo "
            + "never sends M4 I.";
    }
}
