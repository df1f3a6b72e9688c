package com.evmevik.burin.desktop.platform;

import com.evmevik.burin.core.machine.WifiHelp;
import com.evmevik.burin.core.machine.WifiNetworkJoiner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The desktop Wi-Fi joiner: lists the networks in range and, on request,
 * joins one. It shells out to each OS's own Wi-Fi command and reads its
 * output. macOS has no scan command here, so names are typed there instead.
 * Scans and joins run on a background thread; the callback is delivered
 * back on the UI executor.
 */
public final class SystemWifiJoiner implements WifiNetworkJoiner {

    /** The host OS, as it decides which Wi-Fi command path to take. */
    enum OS { mac, windows, linux, other }

    /** Runs one command line and returns its output. Injected for tests. */
    interface Runner {
        Result run(List<String> command) throws IOException, InterruptedException;
    }

    /** A finished command's combined output and exit status. */
    record Result(int status, String output) {}

    private final OS os;
    private final Executor ui;
    private final Runner runner;

    public SystemWifiJoiner(Executor ui) {
        // When the "os.name" property is missing, the empty default string makes detection fall
        // through to OS.other.
        this(detect(System.getProperty("os.name", "")), ui, SystemWifiJoiner::exec);
    }

    /** Test seam: an explicit OS and runner, so each platform path is testable. */
    SystemWifiJoiner(OS os, Executor ui, Runner runner) {
        this.os = os;
        this.ui = ui;
        this.runner = runner;
    }

    static OS detect(String osName) {
        String n = osName.toLowerCase(Locale.ROOT);
        // This check runs first because "darwin" contains "win"; it is a substring test, so any OS
        // name holding "mac" is treated as macOS.
        if (n.contains("mac")) return OS.mac;
        if (n.contains("win")) return OS.windows;
        if (n.contains("linux")) return OS.linux;
        return OS.other;
    }

    /** Runs a command, merging stderr in, with a timeout. */
    private static Result exec(List<String> command) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        Process p = pb.start();
        // Output is drained before waiting, so a chatty command can't fill the pipe and block
        // forever; as a result, the 20-second limit only starts once the command closes its
        // output.
        byte[] out = p.getInputStream().readAllBytes();
        // On timeout the process is killed and the result carries status -1, which every caller
        // treats as a failure.
        if (!p.waitFor(20, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            return new Result(-1, "timed out");
        }
        return new Result(p.exitValue(), new String(out, StandardCharsets.UTF_8).strip());
    }

    @Override
    public boolean canScan() {
        return os == OS.windows || os == OS.linux;
    }

    @Override
    public void scan(java.util.function.Consumer<Outcome<List<String>>> completion) {
        if (!canScan()) {
            // Even the refusal is delivered through the UI executor, so callers always get their
            // callback on that executor.
            ui.execute(() -> completion.accept(Outcome.failed(
                "Makivo can't list networks here. Type the name the laser broadcasts "
                    + "(it starts with MKS_DLC32 or Mecpow; your Wi-Fi menu shows it).")));
            return;
        }
        Thread t = new Thread(() -> {
            Outcome<List<String>> out;
            try {
                Result r = runner.run(os == OS.windows
                    ? List.of("netsh", "wlan", "show", "networks")
                    : List.of("nmcli", "-t", "-f", "SSID", "dev", "wifi", "list"));
                // Windows withholds SSIDs until Location is on: name the fix
                // instead of reporting an empty network list.
                out = os == OS.windows && locationError(r.output())
                    ? Outcome.failed(locationOffMessage)
                    : r.status() == 0
                        ? Outcome.of(parseScan(os, r.output()))
                        : Outcome.failed("Couldn't look for networks (" + r.output() + ").");
            } catch (IOException | InterruptedException e) {
                out = Outcome.failed("Couldn't look for networks (" + e.getMessage() + ").");
            }
            // A copy held in a final variable, so the lambda handed to the UI executor can capture
            // it.
            Outcome<List<String>> done = out;
            ui.execute(() -> completion.accept(done));
        }, "wifi scan");
        // A daemon thread so a hung command never keeps the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    /** Shown when Windows withholds the network list until Location is on. */
    static final String locationOffMessage = "Windows hides nearby Wi-Fi networks until Location "
        + "is on. Turn it on in Settings \u203a Privacy & security \u203a Location, then look again.";

    /** Whether `netsh` output says Location is off rather than reporting a radio error. */
    static boolean locationError(String output) {
        String lower = output == null ? "" : output.toLowerCase(Locale.ROOT);
        return lower.contains("ms-settings:privacy-location")
            || lower.contains("location permission")
            || (lower.contains("location services") && lower.contains("wlan"));
    }

    @Override
    public WifiHelp.Surroundings look() {
        try {
            switch (os) {
                case mac -> {
                    Result r = runner.run(List.of("/usr/sbin/networksetup", "-getairportnetwork",
                        macWifiInterface()));
                    // No macOS scanning command, so the scan reads as un-runnable,
                    // never as "nothing".
                    return new WifiHelp.Surroundings(parseMacCurrent(r.output()),
                        WifiHelp.Scan.cannotScan());
                }
                case windows -> {
                    Result r = runner.run(List.of("netsh", "wlan", "show", "interfaces"));
                    // The Location check comes before any parsing, since with Location off the
                    // interface output can't be trusted to name the current network.
                    if (locationError(r.output()))
                        return new WifiHelp.Surroundings(null, WifiHelp.Scan.locationOff());
                    String current = parseWindowsCurrent(r.output());
                    Result n = runner.run(List.of("netsh", "wlan", "show", "networks"));
                    return new WifiHelp.Surroundings(current,
                        locationError(n.output())
                            ? WifiHelp.Scan.locationOff()
                            : n.status() == 0
                                ? WifiHelp.Scan.listed(parseScan(os, n.output()))
                                : WifiHelp.Scan.cannotScan());
                }
                case linux -> {
                    Result r;
                    try {
                        // Only this first call catches IOException as a missing tool; a failure in
                        // the second call falls through to unknown.
                        r = runner.run(List.of("nmcli", "-t", "-f", "ACTIVE,SSID", "dev", "wifi"));
                    } catch (IOException e) {
                        // No NetworkManager CLI: nothing can be listed or read here,
                        // so report the missing tool.
                        return new WifiHelp.Surroundings(null, WifiHelp.Scan.noTool());
                    }
                    // A failed status still goes on to the scan, leaving the current network
                    // unknown (null).
                    String current = r.status() == 0 ? parseLinuxCurrent(r.output()) : null;
                    Result n = runner.run(
                        List.of("nmcli", "-t", "-f", "SSID", "dev", "wifi", "list"));
                    return new WifiHelp.Surroundings(current,
                        n.status() == 0
                            ? WifiHelp.Scan.listed(parseScan(os, n.output()))
                            : WifiHelp.Scan.cannotScan());
                }
                default -> { return WifiHelp.Surroundings.unknown(); }
            }
        } catch (IOException e) {
            return WifiHelp.Surroundings.unknown();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the calling code can still see the interruption.
            Thread.currentThread().interrupt();
            return WifiHelp.Surroundings.unknown();
        }
    }

    /** macOS: "Current Wi-Fi Network: Name", or null when off/none. */
    static String parseMacCurrent(String output) {
        // "\\R" matches any line break, including Windows CRLF.
        for (String raw : output.split("\\R")) {
            String line = raw.strip();
            String prefix = "Current Wi-Fi Network:";
            if (line.startsWith(prefix)) {
                String name = line.substring(prefix.length()).strip();
                // A line with the prefix but no name means not joined, so null is returned instead
                // of an empty name.
                return name.isEmpty() ? null : name;
            }
        }
        return null;
    }

    /** Windows: the joined network's "SSID : Name" line, or null when off/none. */
    static String parseWindowsCurrent(String output) {
        for (String raw : output.split("\\R")) {
            int colon = raw.indexOf(':');
            if (colon < 0) continue;
            // An exact match on the key skips the "BSSID" line and any other key that merely
            // contains "SSID".
            if (!raw.substring(0, colon).strip().equals("SSID")) continue;
            String name = raw.substring(colon + 1).strip();
            if (!name.isEmpty()) return name;
        }
        return null;
    }

    /** Linux nmcli: the "yes:NAME" line of the active network, or null (escaped colons mapped). */
    static String parseLinuxCurrent(String output) {
        for (String raw : output.split("\\R")) {
            String line = raw.strip();
            if (line.startsWith("yes:")) {
                // nmcli's terse mode escapes colons inside a name as "\:", so they are restored
                // after the "yes:" prefix is cut off.
                String name = line.substring(4).replace("\\:", ":").strip();
                if (!name.isEmpty()) return name;
            }
        }
        return null;
    }

    public boolean openLocationSettings() {
        if (os != OS.windows) return false;
        try {
            // "start" is a cmd built-in, so it is run through cmd /c; this returns true once the
            // process launches, without waiting on the Settings page itself.
            new ProcessBuilder(List.of("cmd", "/c", "start", "ms-settings:privacy-location")).start();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Pulls SSIDs from each OS's own wireless listing, in its order, laser networks first. */
    static List<String> parseScan(OS os, String output) {
        List<String> names = new ArrayList<>();
        for (String raw : output.split("\\R")) {
            String line = raw.strip();
            if (line.isEmpty()) continue;
            if (os == OS.windows) {
                // netsh: SSID lines read "SSID 1 : Name"; BSSID lines are skipped.
                if (line.startsWith("SSID")) {
                    int colon = line.indexOf(':');
                    if (colon >= 0) {
                        String name = line.substring(colon + 1).strip();
                        if (!name.isEmpty()) names.add(name);
                    }
                }
            } else {
                // nmcli -t SSID: one name per line (escapes mapped, hidden skipped).
                String name = line.replace("\\:", ":").strip();
                // "--" is how nmcli prints a hidden network with no SSID, so such entries are left
                // out.
                if (!name.isEmpty() && !name.equals("--")) names.add(name);
            }
        }
        return WifiNetworkJoiner.laserFirst(names);
    }

    @Override
    public void join(String ssid, String password, Consumer<Outcome<String>> completion) {
        Thread t = new Thread(() -> {
            Outcome<String> out;
            try {
                out = joinNow(ssid, password);
            } catch (IOException | InterruptedException e) {
                out = Outcome.failed(failed(ssid, e.getMessage()),
                    WifiHelp.reason(e.getMessage()), Failure.other);
            }
            Outcome<String> done = out;
            ui.execute(() -> completion.accept(done));
        }, "wifi join");
        t.setDaemon(true);
        t.start();
    }

    /** The desktop failure line, ending with how to join by hand. */
    private String failed(String ssid, String why) {
        return "Couldn't join \u201c" + ssid + "\u201d (" + why + "). Is the laser switched on? "
            + WifiNetworkJoiner.joinByHand(ssid, "this computer");
    }

    /** Join on the calling thread. Package-private for tests of the command shapes. */
    Outcome<String> joinNow(String ssid, String password) throws IOException, InterruptedException {
        switch (os) {
            case mac -> {
                String iface = macWifiInterface();
                // Joins are case-sensitive: try the name as given, and only fall
                // back to another casing when this one isn't found.
                Outcome<String> first = null;
                for (String name : macVariants(ssid)) {
                    List<String> cmd = new ArrayList<>(List.of(
                        "/usr/sbin/networksetup", "-setairportnetwork", iface, name));
                    // An empty password means an open network, so no password argument is passed.
                    if (!password.isEmpty()) cmd.add(password);
                    Outcome<String> out = outcome(name, runner.run(cmd));
                    // Only a not-found result moves on to the next casing; success or any other
                    // cause (say, a refused password) is final for this attempt.
                    if (out.ok() || out.failure() != Failure.notFound) return out;
                    if (first == null) first = out;  // keep the FIRST (as-given) cause
                }
                // Never null here: macVariants always yields at least the name as given, so the
                // loop runs at least once.
                return first;
            }
            case windows -> {
                // netsh adds profiles only from a file, so the XML goes through a temporary file.
                Path profile = Files.createTempFile("makivo-wifi", ".xml");
                Result added;
                try {
                    Files.writeString(profile, windowsProfile(ssid, password), StandardCharsets.UTF_8);
                    added = runner.run(List.of("netsh", "wlan", "add", "profile",
                        "filename=" + profile, "user=current"));
                } finally {
                    // The profile holds the password in plain text, so it is deleted whether or
                    // not the add succeeded or threw.
                    Files.deleteIfExists(profile);
                }
                // A refused password is the answer; an add that failed any other
                // way still tries the connect.
                if (added.status() != 0
                    && WifiNetworkJoiner.classify(added.output(), ssid) == Failure.passwordRefused) {
                    return outcome(ssid, added);
                }
                // The connect relies on the profile added above, which uses the SSID as its name.
                return outcome(ssid, runner.run(
                    List.of("netsh", "wlan", "connect", "name=" + ssid)));
            }
            case linux -> {
                List<String> cmd = new ArrayList<>(
                    List.of("nmcli", "dev", "wifi", "connect", ssid));
                if (!password.isEmpty()) cmd.addAll(List.of("password", password));
                return outcome(ssid, runner.run(cmd));
            }
            // Unsupported platforms get only the join-by-hand instructions, without running any
            // command.
            default -> { return Outcome.failed(WifiNetworkJoiner.joinByHand(ssid, "this computer")); }
        }
    }

    /** The names to try on macOS: as given, then upper- and lower-cased, without duplicates. */
    static List<String> macVariants(String ssid) {
        List<String> out = new ArrayList<>();
        // The as-given name always comes first; for "Mecpow" this yields ["Mecpow", "MECPOW",
        // "mecpow"], and an all-caps name yields just two entries.
        for (String v : List.of(ssid, ssid.toUpperCase(Locale.ROOT), ssid.toLowerCase(Locale.ROOT)))
            if (!out.contains(v)) out.add(v);
        return out;
    }

    private Outcome<String> outcome(String ssid, Result r) {
        if (joined(r)) return Outcome.of(ssid);
        // When the tool printed nothing, the exit status stands in as the reason shown to the
        // user.
        return Outcome.failed(
            failed(ssid, r.output().isEmpty() ? "exit " + r.status() : r.output()),
            WifiHelp.reason(r.output()), WifiNetworkJoiner.classify(r.output(), ssid));
    }

    /** A join counted only when the tool's words carry no failure and it exited clean. */
    static boolean joined(Result r) {
        String lower = r.output().toLowerCase(Locale.ROOT);
        // A zero exit alone isn't trusted: any of these phrases in the output counts as a failure
        // even with status 0.
        return r.status() == 0
            && !lower.contains("could not")
            && !lower.contains("failed")
            && !lower.contains("error")
            && !lower.contains("not found")
            && !lower.contains("no network")
            && !lower.contains("not available")
            && !lower.contains("there is no profile");
    }

    /** Finds the Wi-Fi interface rather than assuming it, falling back to "en0". */
    String macWifiInterface() throws IOException, InterruptedException {
        Result r = runner.run(List.of("/usr/sbin/networksetup", "-listallhardwareports"));
        boolean wifi = false;
        for (String raw : r.output().split("\\R")) {
            String line = raw.strip();
            if (line.startsWith("Hardware Port:")) {
                // Each "Hardware Port:" line resets the flag, so a later "Device:" line only
                // counts when it belongs to a Wi-Fi or AirPort port.
                wifi = line.contains("Wi-Fi") || line.contains("AirPort");
            } else if (wifi && line.startsWith("Device:")) {
                return line.substring("Device:".length()).strip();
            }
        }
        // Used when no Wi-Fi port is listed, including when the listing command fails and its
        // output is empty.
        return "en0";
    }

    /** A minimal WLAN profile for netsh: WPA2-PSK for a password, open for none. */
    static String windowsProfile(String ssid, String password) {
        String name = escape(ssid);
        // Without a password the profile is open with no encryption; with one it is WPA2-PSK with
        // AES, and the passphrase is stored unprotected.
        String security = password.isEmpty()
            ? "<authentication>open</authentication><encryption>none</encryption><useOneX>false</useOneX>"
            : "<authentication>WPA2PSK</authentication><encryption>AES</encryption><useOneX>false</useOneX>";
        String key = password.isEmpty() ? ""
            : "<sharedKey><keyType>passPhrase</keyType><protected>false</protected>"
                + "<keyMaterial>" + escape(password) + "</keyMaterial></sharedKey>";
        return "<?xml version=\"1.0\"?><WLANProfile "
            + "xmlns=\"http://www.microsoft.com/networking/WLAN/profile/v1\">"
            + "<name>" + name + "</name><SSIDConfig><SSID><name>" + name + "</name></SSID></SSIDConfig>"
            + "<connectionType>ESS</connectionType><connectionMode>manual</connectionMode>"
            + "<autoSwitch>false</autoSwitch><MSM><security><authEncryption>"
            + security + "</authEncryption>" + key + "</security></MSM></WLANProfile>";
    }

    private static String escape(String s) {
        // The ampersand must be replaced first; done later it would re-escape the "&" of every
        // entity just produced, turning "<" into "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }
}
