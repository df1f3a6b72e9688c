/*
 * Builds a settings page that switches Raspberry Pi discovery on both controllers and lists the
 * attached USB serial devices, each with a probe button. reload re-enumerates the devices and then
 * calls refresh, which rebuilds every row from three things: the current device list, the probing
 * set and the stored probe results. identify marks a path as probing, starts ControllerProbe, and
 * records the report through Platform.runLater before refreshing again.
 */
package com.evmevik.burin.desktop.machines;

import com.evmevik.burin.core.machine.ControllerProbe;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.panels.UI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The Machines tab body: the Raspberry Pi connection switch, plus a list of the USB serial
 * devices attached to this computer with a per-device "Identify Controller" probe.
 */
public final class MachinesSettingsPane extends VBox {

	private final AppModel model;
	private final CheckBox usePi = new CheckBox("Raspberry Pi over Wi-Fi");
	private final VBox deviceList = new VBox();
	/**
	 * Stays empty until reload runs; refresh then shows the no-devices caption in place of rows.
	 */
	private List<USBPorts.Device> devices = List.of();

	/** Devices being probed right now, and each one's last result line. */
	private final Set<String> probing = new HashSet<>();
	/**
	 * Both collections are keyed by device path.
	 */
	private final Map<String, String> probeResults = new HashMap<>();

	public MachinesSettingsPane(AppModel model) {
		super(18);
		this.model = model;
		setPadding(new Insets(20));
		// One checkbox drives both controllers, but refresh reads back only the laser controller's
		// setting.
		usePi.setOnAction(e -> {
			model.laserController.setUsePi(usePi.isSelected());
			model.cncController.setUsePi(usePi.isSelected());
		});
		getChildren().addAll(
				UI.group("Connections", usePi, wide(MachineControlParts.caption(
						"Off: Laser Control and CNC Control list only machines on a USB cable. On: "
								+ "they also find Raspberry Pis running Makivo Laser Server on your "
								+ "network (see pi/README.md), and have an Address… button for typing one in."))),
				deviceList);
		// Wrapped in runLater so the rebuild runs on the JavaFX thread, whichever thread the
		// controller notifies from.
		Runnable listener = () -> Platform.runLater(this::refresh);
		model.laserController.addListener(listener);
		model.cncController.addListener(listener);
		reload();
	}

	private static Label wide(Label l) {
		// Lets the label grow to its container's full width instead of stopping at its preferred
		// width.
		l.setMaxWidth(Double.MAX_VALUE);
		return l;
	}

	/** Re-lists the attached USB serial devices and rebuilds the page. */
	private void reload() {
		// An enumeration failure here would otherwise escape onto the JavaFX app thread.
		try {
			devices = USBPorts.attachedDevices();
		} catch (RuntimeException | LinkageError e) {
			// An empty list makes the page show the no-devices caption instead of failing; linkage
			// errors end the same way.
			devices = List.of();
		}
		refresh();
	}

	private void refresh() {
		usePi.setSelected(model.laserController.usePi());
		// A probe is blocked while either controller holds a connection.
		boolean busy = model.laserController.connected() || model.cncController.connected();
		List<Node> rows = new ArrayList<>();
		if (devices.isEmpty())
			rows.add(MachineControlParts.caption("No USB serial devices found."));
		for (USBPorts.Device d : devices) {
			Label title = new Label(USBPorts.title(d));
			Label detail = MachineControlParts.caption(USBPorts.detail(d));
			detail.setStyle("-fx-font-family: monospace;");
			String path = d.path();
			Button identify = MachineControlParts.button(
					probing.contains(path) ? "Checking…" : "Identify Controller",
					() -> identify(path));
			// Disabled while probing this device or while either controller is connected.
			identify.setDisable(probing.contains(path) || busy);
			identify.setTooltip(new Tooltip(
					"Listen on " + path + ", and send only GRBL's status request (?), "
							+ "which never moves a machine"));
			// Keeps the button from shrinking below its label when the result caption beside it
			// grows.
			identify.setMinWidth(Region.USE_PREF_SIZE);
			HBox row = new HBox(8, identify);
			row.setAlignment(Pos.TOP_LEFT);
			String r = probeResults.get(path);
			if (r != null) {
				Label result = MachineControlParts.caption(r);
				HBox.setHgrow(result, Priority.ALWAYS);
				row.getChildren().add(result);
			}
			VBox device = new VBox(2, title, detail, row);
			device.setPadding(new Insets(4, 0, 4, 0));
			rows.add(device);
		}
		HBox refreshRow = new HBox(8, MachineControlParts.button("Refresh", this::reload));
		refreshRow.setAlignment(Pos.CENTER_LEFT);
		rows.add(refreshRow);
		rows.add(wide(MachineControlParts.caption(
				"To identify a machine's controller (for example a Next Wave Shark), plug its "
						+ "USB cable into this computer, switch the machine on and press Refresh. "
						+ "Only devices with a serial port are listed; one without needs its "
						+ "maker's software. Identify Controller listens and sends only GRBL's "
						+ "status request (?), which never moves anything; disconnect Laser "
						+ "Control and CNC Control first.")));
		// setAll replaces the whole group on every refresh, so rows are never updated in place.
		deviceList.getChildren().setAll(
				UI.group("USB serial devices on this computer", rows.toArray(Node[]::new)));
	}

	private void identify(String path) {
		// The path joins the probing set and loses its old result before the refresh, so the row
		// shows "Checking…" with the button disabled. This keeps a second probe from starting on
		// the same path.
		probing.add(path);
		probeResults.remove(path);
		refresh();
		ControllerProbe.run(path, attempts -> {
			String report = ControllerProbe.report(attempts);
			// The report is applied on the JavaFX thread, which is where both collections and the
			// page are changed.
			Platform.runLater(() -> {
				probing.remove(path);
				probeResults.put(path, report);
				refresh();
			});
		});
	}
}
