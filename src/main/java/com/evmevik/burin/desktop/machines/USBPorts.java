package com.evmevik.burin.desktop.machines;

import com.fazecast.jSerialComm.SerialPort;
import com.evmevik.burin.core.machine.USBSerialLink;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists the USB serial devices attached to this computer, as reported by {@code jSerialComm},
 * with a display name, vendor and USB ID for each.
 */
public final class USBPorts {

	private USBPorts() {}

	/** A listed device: its port path, display name, vendor name (or null) and USB IDs. */
	public record Device(String path, String name, String vendorName, int vendor, int product) {
		public String usbID() {
			return USBPorts.usbID(vendor, product);
		}

		/** The USB-serial bridge chip or board the USB ID implies, or null when it isn't known. */
		public String chip() {
			return knownChips.get(usbID());
		}
	}

	/** Lowercase hex "vendor:product", each zero-padded to four digits. */
	public static String usbID(int vendor, int product) {
		// Masking to 16 bits keeps a sign-extended ID from printing as eight hex digits; 0x1A86
		// and 0x7523 give "1a86:7523".
		return String.format(Locale.ROOT, "%04x:%04x", vendor & 0xffff, product & 0xffff);
	}

	/** USB IDs of common USB-serial bridge chips and boards, mapped to their names. */
	public static final Map<String, String> knownChips = Map.ofEntries(
			Map.entry("1a86:7523", "CH340"),
			Map.entry("1a86:5523", "CH341"),
			Map.entry("1a86:55d3", "CH343"),
			Map.entry("1a86:55d4", "CH9102"),
			Map.entry("10c4:ea60", "CP210x"),
			Map.entry("0483:5740", "STM32"),
			Map.entry("2341:0043", "Arduino Uno"),
			Map.entry("2341:0001", "Arduino Uno"),
			Map.entry("2341:0042", "Arduino Mega"),
			Map.entry("2a03:0043", "Arduino Uno"),
			Map.entry("04d8:000a", "Next Wave Piranha"));

	/** A port after the per-platform read, before the filtering and naming decisions. */
	record PortInfo(String systemName, String systemPath,
			String description, String descriptive, String manufacturer,
			int vendor, int product) {}

	public static List<Device> attachedDevices() {
		List<PortInfo> infos = new ArrayList<>();
		for (SerialPort p : SerialPort.getCommPorts()) {
			infos.add(new PortInfo(p.getSystemPortName(), p.getSystemPortPath(),
					p.getPortDescription(), p.getDescriptivePortName(), p.getManufacturer(),
					p.getVendorID(), p.getProductID()));
		}
		return devices(System.getProperty("os.name", ""), infos);
	}

	/**
	 * @param osName    the {@code os.name} property
	 * @param ports     what the platform read found, in no particular order
	 */
	static List<Device> devices(String osName, List<PortInfo> ports) {
		boolean windows = osName.toLowerCase(Locale.ROOT).contains("win");
		boolean mac = osName.toLowerCase(Locale.ROOT).contains("mac");
		List<Device> out = new ArrayList<>();
		for (PortInfo p : ports) {
			// A negative ID marks a port with no USB IDs (not a USB device), which is skipped.
			if (p.vendor() < 0 || p.product() < 0) continue;
			String sys = p.systemName() == null ? "" : p.systemName();
			// On macOS each serial device appears twice; only the cu. entry is kept.
			if (mac && sys.startsWith("tty.")) continue;       // the dial-out twin of each cu. port
			// Windows names such as "com3" become "COM3"; bare Unix names get a "/dev/" prefix, so
			// "ttyUSB0" becomes "/dev/ttyUSB0".
			String path = windows ? sys.toUpperCase(Locale.ROOT)
					: (sys.startsWith("/") ? sys : "/dev/" + sys);
			String product = p.description() == null ? "" : p.description().strip();
			String id = usbID(p.vendor(), p.product());
			// A known controller's name comes first, with the product string alongside.
			String known = USBSerialLink.knownControllers.get(id);
			// With a known controller and product "USB Serial" the name reads "<controller> · USB
			// Serial"; with neither, it falls back below.
			String name = known != null
					? (product.isEmpty() ? known : known + " · " + product)
					: product;
			if (name.isEmpty()) name = "USB serial device";
			// A blank manufacturer or the literal "unknown" counts as no vendor, so the title gets
			// no dash suffix.
			String vendor = p.manufacturer() != null && !p.manufacturer().isBlank()
					&& !p.manufacturer().equalsIgnoreCase("unknown")
					? p.manufacturer().strip() : null;
			// Masking keeps the stored IDs in the unsigned 16-bit range, matching usbID.
			out.add(new Device(path, name, vendor, p.vendor() & 0xffff, p.product() & 0xffff));
		}
		// Sorted by path so the list order is stable between refreshes.
		out.sort(Comparator.comparing(Device::path));
		return out;
	}

	/** The row title: the device name, then its vendor when known. */
	public static String title(Device d) {
		return d.name() + (d.vendorName() != null ? " — " + d.vendorName() : "");
	}

	/** The monospace detail line: USB ID, known chip and port name. */
	public static String detail(Device d) {
		String chip = d.chip();
		return "USB ID " + d.usbID()
				+ (chip != null ? " · " + chip : "")
				+ " · " + d.path().replace("/dev/", "");
	}
}
