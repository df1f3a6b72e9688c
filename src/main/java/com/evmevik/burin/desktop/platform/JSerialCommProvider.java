package com.evmevik.burin.desktop.platform;

import com.evmevik.burin.core.machine.SerialPort;

import java.util.List;

/**
 * {@link SerialPort.Provider}, over jSerialComm.
 */
public final class JSerialCommProvider implements SerialPort.Provider {

    /**
     * Registers this provider with the core SerialPort for later port lookups.
     */
    public static void install() {
        SerialPort.install(new JSerialCommProvider());
    }

    /** port system name + description, for filtering and naming. */
    record PortInfo(String systemName, String description) {
    }

    @Override
    public List<String> available() {
        var ports = new java.util.ArrayList<PortInfo>();

        for (var p : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
            ports.add(new PortInfo(p.getSystemPortName(), p.getPortDescription()));
        }

        return offered(System.getProperty("os.name", ""), ports);
    }

    @Override
    public SerialPort port(String path) {
        return new JSerialCommPort(path);
    }

    /**
     * Which of {@code ports} are offered, on {@code osName}.
     *
     * <ul>
     * <li>Windows: COM ports, in numeric order; Bluetooth ports filtered out by
     * description.
     * <li>macOS: {@code cu.*} ports (call-up side), prefixed with {@code /dev/};
     * Bluetooth and debug-console ports are left out.
     * <li>Linux and others: {@code ttyUSB*} and {@code ttyACM*}, prefixed with
     * {@code /dev/}.
     * </ul>
     */
    static List<String> offered(String osName, List<PortInfo> ports) {
        var os = osName.toLowerCase(java.util.Locale.ROOT);
        List<String> out = new java.util.ArrayList<>();

        for (var p : ports) {
            // A null name or description becomes empty, so it fails every prefix test rather than
            // throwing.
            String name = p.systemName == null ? "" : p.systemName;
            String desc = p.description == null ? "" : p.description.toLowerCase(java.util.Locale.ROOT);

            if (os.contains("win")) {
                if (name.toUpperCase(java.util.Locale.ROOT).startsWith("COM") && !desc.contains("bluetooth")) {
                    // Uppercased so "com3" and "COM3" become one entry for the sort and distinct
                    // below.
                    out.add(name.toUpperCase(java.util.Locale.ROOT));
                }
            } else if (os.contains("mac")) {
                // Only cu.* is offered; tty.* devices on macOS wait for carrier detect on open.
                if (name.startsWith("cu.") && !name.contains("Bluetooth") && !name.contains("debug-console")) {
                    out.add("/dev/" + name);
                }
            } else {
                if (name.startsWith("ttyUSB") || name.startsWith("ttyACM")) {
                    out.add("/dev/" + name);
                }
            }
        }

        // On Windows the ordering is numeric: COM10 follows COM9, not COM1.
        out.sort(os.contains("win") ? JSerialCommProvider::compareCOM : String::compareTo);

        // The same path can be listed more than once; offer it once.
        return out.stream().distinct().toList();
    }

    private static int compareCOM(String a, String b) {
        try {
            // Names are already known to start with "COM"; anything after it that isn't a number
            // falls back to text order.
            return Integer.compare(Integer.parseInt(a.substring(3)), Integer.parseInt(b.substring(3)));
        } catch (NumberFormatException notANumber) {
            return a.compareTo(b);
        }
    }
}
