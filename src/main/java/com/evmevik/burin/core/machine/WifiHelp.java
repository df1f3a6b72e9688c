/*
 * Picks the Wi-Fi guidance card for a machine. decide() checks in a fixed order: reachable, then
 * own-network mode, then already on the machine's network, then what the scan found. It turns
 * Inputs into a Card with a state, text and buttons. joining() and joinFailed() build the cards
 * shown during and after a join attempt. probe() tries each address from probeTargets() with
 * Probe, which sends a status query and accepts Grbl-looking replies. reason() tidies raw error
 * text for display.
 */
package com.evmevik.burin.core.machine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

// Decides what the Wi-Fi guidance card says, from whether the machine answered,
// the saved network and what this computer can currently see.
public final class WifiHelp {
    public static final String lookAgainLabel = "Look Again";
    public static final String otherNetworksLabel = "Other networks";
    public static final String openLocationLabel = "Open Location Settings";
    public static final String findOnWifiLabel = "Find on Wi-Fi…";
    public static final String locationSettingsURI = "ms-settings:privacy-location";

    private WifiHelp() {}

    public enum State {
        reachable, wrongNetwork, joinable, severalNearby, notNearby, cannotScan,
        windowsLocationOff, joining, joinFailed, failedPick,
        onLaserNetButNoAnswer, myNetworkUnreachable
    }

    public enum Action { join, pick, lookAgain, openLocationSettings, findOnWifi }

    /**
     * network carries the SSID that join and pick buttons act on; the other actions leave it null.
     */
    public record Button(Action action, String label, boolean prominent, String network) {}

    public enum ScanStatus { listed, cannotScan, noTool, locationOff }

    public record Scan(ScanStatus status, List<String> names) {
        public Scan {
            // A null list becomes empty, and the list is copied into an unmodifiable one.
            names = names == null ? List.of() : List.copyOf(names);
        }
        public static Scan listed(List<String> names) { return new Scan(ScanStatus.listed, names); }
        public static Scan cannotScan() { return new Scan(ScanStatus.cannotScan, List.of()); }
        public static Scan noTool() { return new Scan(ScanStatus.noTool, List.of()); }
        public static Scan locationOff() { return new Scan(ScanStatus.locationOff, List.of()); }
    }

    public record Surroundings(String current, Scan scan) {
        public Surroundings {
            // A blank current network becomes null, so later code only needs a null test for "not
            // on any network".
            if (current != null && current.strip().isEmpty()) current = null;
            if (scan == null) scan = Scan.cannotScan();
        }
        public static Surroundings unknown() { return new Surroundings(null, Scan.cannotScan()); }
    }

    public record Inputs(boolean reachable, MachineConnection.WifiMode mode, String savedSsid, String address,
                         Surroundings surroundings) {
        public Inputs {
            // Missing fields default to the machine's own network, empty strings and an unknown
            // surroundings value, so decide() never sees null.
            if (mode == null) mode = MachineConnection.WifiMode.laserNetwork;
            if (savedSsid == null) savedSsid = "";
            if (address == null) address = "";
            if (surroundings == null) surroundings = Surroundings.unknown();
        }
        public static Inputs of(MachineConnection connection, boolean reachable, Surroundings surroundings) {
            return new Inputs(reachable, connection.wifi, connection.ssid, connection.address, surroundings);
        }
    }

    /**
     * laserNet is the network the card is about. networks and others hold the machine-like and
     * remaining nearby networks offered as picks.
     */
    public record Card(State state, String title, String message, String footnote,
                       List<Button> buttons, String laserNet, List<String> networks, List<String> others) {
        public Card {
            buttons = buttons == null ? List.of() : List.copyOf(buttons);
            networks = networks == null ? List.of() : List.copyOf(networks);
            others = others == null ? List.of() : List.copyOf(others);
        }

        public Card(State state, String title, String message, String footnote,
                    List<Button> buttons, String laserNet, List<String> networks) {
            this(state, title, message, footnote, buttons, laserNet, networks, List.of());
        }

        /**
         * Only these two states carry one pick button per network.
         */
        public boolean picks() {
            return state == State.severalNearby || state == State.failedPick;
        }

        /**
         * When the machine answers, or this computer is already on its network, the card stays
         * hidden.
         */
        public boolean shown() {
            return state != State.reachable && state != State.onLaserNetButNoAnswer;
        }
    }

    public static String title(String noun) { return "Connect to the " + noun + "'s Wi-Fi"; }

    public static String reachableLine(String noun) { return "The " + noun + " is reachable. Click Connect."; }

    public static String joinLabel(String ssid) { return "Join “" + ssid + "”"; }

    /**
     * Example: not reachable, laser-network mode, saved prefix only, no current network and a scan
     * listing two matching names leads to severalNearby with one pick button for each.
     */
    public static Card decide(Inputs inputs, String noun, String device) {
        String title = title(noun);

        // A reachable machine still gets guidance when this computer sits on an unrelated network
        // in laser-network mode.
        if (inputs.reachable() && !onOtherNetwork(inputs)) {
            return new Card(State.reachable, title, reachableLine(noun), null, List.of(), null, List.of());
        }

        // In own-network mode no scanning is involved; the card only questions whether both are on
        // the same Wi-Fi.
        if (inputs.mode() == MachineConnection.WifiMode.myNetwork) {
            String address = inputs.address().strip();
            return new Card(
                    State.myNetworkUnreachable,
                    title,
                    "No answer from " + address + ". Is the " + noun + " on the same Wi-Fi as this " + device + "?",
                    null,
                    List.of(new Button(Action.findOnWifi, "Find on Wi-Fi…", false, null), lookAgain()),
                    null,
                    List.of());
        }

        String saved = inputs.savedSsid().strip();
        // A saved value that is only a prefix can't be joined directly; it must first be matched
        // against scanned names.
        boolean savedFull = !WifiNetworkJoiner.isPrefixOnly(saved);
        String current = inputs.surroundings().current();
        Scan scan = inputs.surroundings().scan();

        // Reaching this point means the machine did not answer while this computer is on what
        // looks like its network. The card reports no answer at a fixed host, and shown() hides
        // it.
        if (current != null && isLaserNet(current, saved, savedFull)) {
            String host = "192.168.4.1";
            return new Card(
                    State.onLaserNetButNoAnswer,
                    title,
                    GrblPortFinder.noAnswer(noun, host, device, current),
                    null,
                    List.of(),
                    current,
                    List.of());
        }

        String laserNet;
        switch (scan.status()) {
            case listed -> {
                // A full saved name is used if the scan resolves it. Otherwise the candidates are
                // every machine-like network (full name saved) or the names matching the prefix.
                // Zero candidates gives notNearby, more than one gives severalNearby, and one
                // becomes the network to join.
                String own = savedFull ? WifiNetworkJoiner.resolve(saved, scan.names()) : null;
                if (own != null) {
                    laserNet = own;
                } else {
                    List<String> matches = savedFull
                            ? WifiNetworkJoiner.laserNetworks(scan.names())
                            : WifiNetworkJoiner.matching(saved, scan.names());
                    if (matches.isEmpty()) return notNearby(noun, title);
                    if (matches.size() > 1) return severalNearby(saved, scan.names(), noun);
                    laserNet = matches.get(0);
                }
            }
            case locationOff -> {
                // With Location off the scan lists nothing. A full saved name is still offered,
                // but only when this computer knows its current network; otherwise the card asks
                // to turn Location on.
                if (!savedFull || current == null) return windowsLocationOff(title);
                laserNet = saved;
            }
            default -> {
                // For cannotScan or noTool, a full saved name is offered without checking that it
                // is nearby. A prefix can't be, so the user is told to join by hand.
                if (!savedFull) return cannotScan(scan.status(), noun, title);
                laserNet = saved;
            }
        }

        Button join = new Button(Action.join, joinLabel(laserNet), true, laserNet);
        // Knowing the current network lets the card warn about losing internet and name the
        // network to rejoin.
        if (current != null) {
            return new Card(
                    State.wrongNetwork,
                    title,
                    "This " + device + " is on “" + current + "”. The " + noun + " has its own network, “" + laserNet + "”.",
                    "While this " + device + " is on the " + noun + "'s network it has no internet. Rejoin “" + current + "” when you're done.",
                    List.of(join),
                    laserNet,
                    List.of());
        }
        return new Card(
                State.joinable,
                title,
                "Makivo can't reach the " + noun + ". Join its Wi-Fi network, “" + laserNet + "”, then connect.",
                null,
                List.of(join),
                laserNet,
                List.of());
    }

    /**
     * Interim card shown while a join is in progress, with laserNet set to the SSID being joined.
     */
    public static Card joining(String ssid, String noun) {
        return new Card(State.joining, title(noun), "Joining “" + ssid + "”…", null, List.of(), ssid, List.of());
    }

    public static String severalNearbyLine(String noun) {
        return "More than one " + noun + " network is nearby. Pick yours; Makivo remembers it.";
    }

    public static String failedPickLine(String ssid, String noun) {
        return "Couldn't join “" + ssid + "”. Pick the " + noun + "'s network; Makivo remembers it.";
    }

    public static String passwordRefusedLine(String ssid, String noun) {
        return "Couldn't join “" + ssid + "”: the password was refused. Check the "
                + noun + "'s Wi-Fi password in Edit…";
    }

    public static Card severalNearby(String saved, List<String> nearby, String noun) {
        // The ordering from WifiNetworkJoiner decides both the button order and the split into
        // networks and others.
        WifiNetworkJoiner.Ordered ordered = WifiNetworkJoiner.ordered(saved, nearby);
        return new Card(
                State.severalNearby,
                title(noun),
                severalNearbyLine(noun),
                null,
                pickButtons(ordered),
                null,
                ordered.laser(),
                ordered.other());
    }

    // The password was refused; no other networks are offered as picks.
    public static Card joinFailed(String ssid, String noun) {
        return new Card(State.joinFailed, title(noun), passwordRefusedLine(ssid, noun), null, List.of(), ssid, List.of());
    }

    /**
     * Other failures rebuild the choice from the latest scan. Listed networks become picks, or a
     * not-nearby card if none are ordered. Location off or an unusable scan give those cards, and
     * a null scan counts as cannotScan.
     */
    public static Card joinFailed(String ssid, WifiNetworkJoiner.Failure failure, String saved, Scan scan, String noun) {
        if (failure == WifiNetworkJoiner.Failure.passwordRefused) return joinFailed(ssid, noun);
        String title = title(noun);
        if (scan == null) scan = Scan.cannotScan();
        switch (scan.status()) {
            case listed -> {
                WifiNetworkJoiner.Ordered ordered = WifiNetworkJoiner.ordered(saved, scan.names());
                if (ordered.isEmpty()) return notNearby(noun, title);
                return new Card(
                        State.failedPick,
                        title,
                        failedPickLine(ssid, noun),
                        null,
                        pickButtons(ordered),
                        ssid,
                        ordered.laser(),
                        ordered.other());
            }
            case locationOff -> {
                return windowsLocationOff(title);
            }
            default -> {
                return cannotScan(scan.status(), noun, title);
            }
        }
    }

    /**
     * Each pick button uses the SSID as both label and target. Look Again always comes last.
     */
    private static List<Button> pickButtons(WifiNetworkJoiner.Ordered ordered) {
        List<Button> out = new ArrayList<>();
        for (String n : ordered.all()) {
            out.add(new Button(Action.pick, n, false, n));
        }
        out.add(lookAgain());
        return out;
    }

    private static Card windowsLocationOff(String title) {
        return new Card(
                State.windowsLocationOff,
                title,
                "Windows hides nearby Wi-Fi networks until Location is on. Turn it on in Settings › Privacy & security › Location, then look again.",
                null,
                List.of(
                        new Button(Action.openLocationSettings, "Open Location Settings", false, null),
                        lookAgain()),
                null,
                List.of());
    }

    private static Card cannotScan(ScanStatus status, String noun, String title) {
        // noTool points to the Wi-Fi settings, and any other status points to the Wi-Fi menu.
        String where = status == ScanStatus.noTool ? "Open your Wi-Fi settings" : "Open the Wi-Fi menu";
        return new Card(
                State.cannotScan,
                title,
                where + " and choose the " + noun + "'s network (it starts with “MECPOW_” or “MKS”), then click Connect.",
                null,
                List.of(lookAgain()),
                null,
                List.of());
    }

    private static Card notNearby(String noun, String title) {
        return new Card(
                State.notNearby,
                title,
                "The " + noun + "'s network isn't nearby. Switch the " + noun + " on and wait about 30 seconds for its Wi-Fi to start, then look again.",
                null,
                List.of(lookAgain()),
                null,
                List.of());
    }

    private static Button lookAgain() {
        return new Button(Action.lookAgain, "Look Again", false, null);
    }

    /**
     * True only in laser-network mode with a known current network that neither looks like a
     * machine network nor matches the saved name.
     */
    static boolean onOtherNetwork(Inputs inputs) {
        if (inputs.mode() != MachineConnection.WifiMode.laserNetwork) return false;
        String current = inputs.surroundings().current();
        if (current == null) return false;
        return !WifiNetworkJoiner.isLaserNetwork(current) && !WifiNetworkJoiner.sameName(current, inputs.savedSsid());
    }

    /**
     * A full saved name is compared case-insensitively with the stripped current name; the caller
     * has already stripped saved. A prefix is checked by matching a one-item list.
     */
    static boolean isLaserNet(String current, String saved, boolean savedFull) {
        if (savedFull) return current.strip().equalsIgnoreCase(saved);
        return !WifiNetworkJoiner.matching(saved, List.of(current)).isEmpty();
    }

    /**
     * Example: "\n error: Error: no network" gives "no network" after both prefixes are removed
     * case-insensitively. A period is then added and the first letter capitalised, giving "No
     * network.". Null, blank or prefix-only text gives "".
     */
    public static String reason(String raw) {
        if (raw == null) return "";
        String line = "";
        for (String candidate : raw.split("\\R")) {
            if (!candidate.strip().isEmpty()) {
                line = candidate.strip();
                break;
            }
        }
        while (line.toLowerCase(Locale.ROOT).startsWith("error:")) {
            line = line.substring(6).strip();
        }
        if (line.isEmpty()) return "";
        char last = line.charAt(line.length() - 1);
        if (last != '.' && last != '!' && last != '?') line = line + ".";
        return Character.toUpperCase(line.charAt(0)) + line.substring(1);
    }

    /**
     * Each target in probe() gets this much time for its connect and again for its reply window.
     */
    public static final int probeTimeoutMs = 1500;

    // Connects, sends a Grbl status query and reports whether the reply looks
    // like Grbl.
    public interface Probe {
        boolean reachable(String host, int port, int timeoutMs);

        /**
         * Sends the '?' status query, then reads until the deadline, 4096 chars, end of stream or
         * a read timeout. It returns true as soon as the text so far looks like Grbl. The socket
         * timeout is at least 1 because 0 would make reads wait forever. ISO-8859-1 maps every
         * byte to one char, so decoding never fails. Any IO or runtime error means false.
         */
        Probe standard = (host, port, timeoutMs) -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), timeoutMs);
                socket.setSoTimeout(Math.max(1, timeoutMs));
                OutputStream out = socket.getOutputStream();
                out.write('?');
                out.flush();

                InputStream input = socket.getInputStream();
                StringBuilder got = new StringBuilder();
                byte[] buf = new byte[512];
                long end = System.currentTimeMillis() + timeoutMs;
                while (System.currentTimeMillis() < end && got.length() < 4096) {
                    int n;
                    try {
                        n = input.read(buf);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    if (n < 0) break;
                    got.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                    if (grblAnswered(got.toString())) return true;
                }
                return grblAnswered(got.toString());
            } catch (IOException | RuntimeException e) {
                return false;
            }
        };
    }

    /**
     * Matches a status report such as "<Idle|MPos:…" or "<Hold:0|…": a '<', a known state, then
     * '|', ',', ':' or '>'.
     */
    private static final Pattern grblStatus = Pattern.compile("^<(Idle|Run|Hold|Jog|Alarm|Door|Check|Home|Sleep|Queue)[|,:>]");

    /**
     * Each stripped line is checked. A status report, a line starting "Grbl" or "[MSG:", or a bare
     * "ok" counts as an answer.
     */
    public static boolean grblAnswered(String text) {
        if (text == null) return false;
        for (String raw : text.split("\\R")) {
            String line = raw.strip();
            if (grblStatus.matcher(line).find()) return true;
            if (line.startsWith("Grbl") || line.startsWith("[MSG:") || line.equals("ok")) return true;
        }
        return false;
    }

    /**
     * Empty when there is no connection or no TCP target. The configured target comes first.
     * Connections that join the machine's network then add the same host on each common port other
     * than the configured one.
     */
    public static List<MachineConnection.Target> probeTargets(MachineConnection connection) {
        List<MachineConnection.Target> out = new ArrayList<>();
        MachineConnection.Target tcp = connection == null ? null : connection.tcpTarget();
        if (tcp == null) return out;
        out.add(tcp);

        if (connection.joinsLaserNetwork()) {
            for (int port : GrblPortFinder.commonPorts) {
                if (port != tcp.port()) out.add(new MachineConnection.Target(tcp.host(), port));
            }
        }
        return out;
    }

    /**
     * Targets are tried in order and the first Grbl reply wins. The worst case spends a full
     * timeout on every target.
     */
    public static boolean probe(MachineConnection connection, Probe probe) {
        for (MachineConnection.Target t : probeTargets(connection)) {
            if (probe.reachable(t.host(), t.port(), probeTimeoutMs)) return true;
        }
        return false;
    }
}
