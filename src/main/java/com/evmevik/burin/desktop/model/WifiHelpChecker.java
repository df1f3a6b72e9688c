package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.machine.MachineConnection;
import com.evmevik.burin.core.machine.WifiHelp;
import com.evmevik.burin.core.machine.WifiNetworkJoiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Keeps the Wi-Fi help card of a controller window: when a machine reached over Wi-Fi doesn't
 * answer, it probes the machine and looks at the networks this computer sees, and lets
 * {@link WifiHelp#decide} say what the card offers; its buttons join the machine's network
 * through the controller's {@link WifiNetworkJoiner} and then connect.
 *
 * <p>The probe and the look run on a background thread; the card changes on the {@code ui}
 * executor, after which the listeners hear of it.
 */
public final class WifiHelpChecker {

    /** The {@code BURIN_WIFI_HELP} preview to show, in development runs only; null otherwise. */
    public static String hook() {
        String v = System.getenv("BURIN_WIFI_HELP");
        // A blank value counts as unset. Outside development runs the variable is ignored.
        return v != null && !v.isBlank() && HookSwitch.development() ? v.strip() : null;
    }

    /** What this computer is called on the card. */
    static final String device = "computer";

    private final LaserController controller;
    private final String noun;
    private final Supplier<MachineConnection> connection;
    private final Consumer<String> saveNetwork;
    private final Runnable connectNow;
    private final Executor ui;

    /** Tells whether the machine answers; replaced in tests. */
    WifiHelp.Probe probe = WifiHelp.Probe.standard;

    private WifiHelp.Card card;
    /**
     * Only one check runs at a time; a request made meanwhile is dropped, not queued.
     */
    private boolean checking = false;
    /** Connect was clicked and its outcome isn't known yet. */
    private boolean attempted = false;
    private boolean previewing = false;
    /** Bumped when the machine or connection changes, so an older check's answer is dropped. */
    private int token = 0;
    /**
     * A copy of the connection last checked. A different one, by equals, means the card no longer
     * applies.
     */
    private MachineConnection checked;

    private final List<Runnable> listeners = new ArrayList<>();

    public WifiHelpChecker(LaserController controller, String noun, Supplier<MachineConnection> connection,
                           Consumer<String> saveNetwork, Runnable connectNow, Executor ui) {
        this.controller = controller;
        this.noun = noun;
        this.connection = connection;
        this.saveNetwork = saveNetwork;
        this.connectNow = connectNow;
        this.ui = ui;
    }

    public void addListener(Runnable r) { listeners.add(r); }

    private void changed() {
        for (Runnable r : List.copyOf(listeners)) r.run();
    }

    /** The card to show, or null. */
    public WifiHelp.Card card() { return card; }

    public boolean previewing() { return previewing; }

    /** Whether the card takes the place of the window's problem line. */
    public boolean showsCard() {
        WifiHelp.Card c = card;
        return c != null && c.shown();
    }

    /** Whether the "reachable, click Connect" line shows. */
    public boolean showsReachableLine() {
        WifiHelp.Card c = card;
        // Hidden once connected, even while the card still says reachable.
        return c != null && c.state() == WifiHelp.State.reachable && !controller.connected();
    }

    /** The window opened: check a Wi-Fi machine that isn't connected. */
    public void windowOpened() {
        if (previewing) return;
        MachineConnection c = wifiConnection();
        if (c != null && !controller.connected()) check(c);
    }

    /** The operator clicked Connect; a failure brings the card up. */
    public void connectClicked() {
        if (previewing) return;
        attempted = true;
        // The card's advice was for before this attempt.
        if (card != null && card.state() == WifiHelp.State.reachable) card = null;
    }

    /** Brings the card in line with the controller: gone once connected, checked after a failed connect. */
    public void update() {
        if (previewing) return;
        MachineConnection c = wifiConnection();
        if (c == null || controller.connected()) {
            boolean had = card != null;
            card = null;
            attempted = false;
            // The token moves on only when the machine is gone or changed. A check still running
            // for the same machine may still deliver its answer.
            if (c == null || !c.equals(checked)) token++;
            checking = false;
            if (had) changed();
            return;
        }
        if (checked != null && !c.equals(checked)) {
            // Another machine or address: the old card says nothing about it.
            token++;
            checking = false;
            card = null;
            checked = null;
        }
        // Cleared before checking, so one failed connect leads to one check.
        if (attempted && controller.problem != null) {
            attempted = false;
            check(c);
        }
    }

    /** Carries out one of the card's buttons. */
    public void act(WifiHelp.Button b) {
        if (previewing) return;
        switch (b.action()) {
            case join -> join(b.network(), false);
            case pick -> join(b.network(), true);
            case lookAgain -> {
                MachineConnection c = wifiConnection();
                if (c != null) check(c);
            }
            // Opening settings and finding the machine are the window's.
            case openLocationSettings, findOnWifi -> {}
        }
    }

    /** The saved Wi-Fi connection of the machine in use, or null when it isn't reached over Wi-Fi. */
    private MachineConnection wifiConnection() {
        MachineConnection c = connection.get();
        return c != null && c.tcpTarget() != null ? c : null;
    }

    private void check(MachineConnection c) {
        if (checking) return;
        checking = true;
        // Any later bump of the token discards this check's answer.
        int mine = ++token;
        // Probes a copy, so edits to the saved connection during the check don't reach the
        // background thread.
        MachineConnection at = c.copy();
        checked = at;
        // Joiner and probe are read here, so the thread uses the ones current when the check
        // started.
        WifiNetworkJoiner joiner = controller.joiner;
        WifiHelp.Probe p = probe;
        // The probe and the scan block, so they run off the ui executor. Card state is only
        // touched back on ui.
        Thread t = new Thread(() -> {
            boolean reachable = WifiHelp.probe(at, p);
            WifiHelp.Surroundings around = joiner != null ? joiner.look() : WifiHelp.Surroundings.unknown();
            WifiHelp.Card decided = WifiHelp.decide(WifiHelp.Inputs.of(at, reachable, around), noun, device);
            ui.execute(() -> {
                if (mine != token) return;
                checking = false;
                card = decided;
                changed();
            });
        }, "wifi-help");
        // A daemon thread, so a pending probe doesn't keep the application from exiting.
        t.setDaemon(true);
        t.start();
    }

    /** Joins the machine's network, then connects; a picked network is remembered. */
    private void join(String ssid, boolean picked) {
        MachineConnection c = wifiConnection();
        WifiNetworkJoiner joiner = controller.joiner;
        if (c == null || ssid == null || joiner == null) return;
        // Joining takes a new token, dropping a running check's answer. checking is cleared so
        // Look again can start a new check.
        int mine = ++token;
        checking = false;
        card = WifiHelp.joining(ssid, noun);
        changed();
        // The stored name is read now, so the comparison uses the network saved when the button
        // was pressed.
        String saved = c.ssid;
        joiner.join(ssid, c.password, outcome -> ui.execute(() -> {
            if (mine != token) return;
            if (outcome.ok()) {
                card = null;
                // The network is stored when it was picked from a list or its name differs from
                // the saved one.
                if (picked || !WifiNetworkJoiner.sameName(ssid, saved)) saveNetwork.accept(ssid);
                changed();
                connectNow.run();
                return;
            }
            WifiNetworkJoiner.Failure failure = outcome.failure();
            // A refused password gets no rescan; that card carries no network list.
            if (failure == WifiNetworkJoiner.Failure.passwordRefused) {
                card = WifiHelp.joinFailed(ssid, noun);
                changed();
                return;
            }
            // Look again so the card can offer the networks that are there.
            Thread t = new Thread(() -> {
                WifiHelp.Surroundings around = joiner.look();
                ui.execute(() -> {
                    if (mine != token) return;
                    card = WifiHelp.joinFailed(ssid, failure, saved, around.scan(), noun);
                    changed();
                });
            }, "wifi-help");
            t.setDaemon(true);
            t.start();
        }));
    }

    /**
     * Shows the card for one {@link WifiHelp.State} ({@code joinable}, {@code severalNearby}, …)
     * without a machine, for checking the views; its buttons do nothing.
     */
    public void preview(String state) {
        // Never cleared, so every other entry point stays inert for the life of this checker.
        previewing = true;
        String laser = "MKS_DLC32_4E2A";
        List<String> nearby = List.of("Home", laser, "MKS_DLC32_91C0", "Office 5G");
        MachineConnection net = MachineConnection.laserNetwork(laser, MachineConnection.defaultAccessPointPassword);
        WifiHelp.Surroundings none = new WifiHelp.Surroundings(null, WifiHelp.Scan.listed(List.of("Home", laser)));
        // Matched case-insensitively. An unknown state shows an unreachable machine whose network
        // isn't current.
        card = switch (state.toLowerCase(Locale.ROOT)) {
            case "reachable" -> WifiHelp.decide(WifiHelp.Inputs.of(net, true, none), noun, device);
            case "wrongnetwork" -> WifiHelp.decide(WifiHelp.Inputs.of(net, false,
                    new WifiHelp.Surroundings("Home", WifiHelp.Scan.listed(List.of("Home", laser)))), noun, device);
            case "severalnearby" -> WifiHelp.severalNearby("MKS", nearby, noun);
            case "notnearby" -> WifiHelp.decide(WifiHelp.Inputs.of(net, false,
                    new WifiHelp.Surroundings(null, WifiHelp.Scan.listed(List.of("Home")))), noun, device);
            case "cannotscan" -> WifiHelp.decide(WifiHelp.Inputs.of(MachineConnection.laserNetwork("MKS", ""), false,
                    new WifiHelp.Surroundings(null, WifiHelp.Scan.cannotScan())), noun, device);
            case "windowslocationoff" -> WifiHelp.decide(WifiHelp.Inputs.of(MachineConnection.laserNetwork("MKS", ""), false,
                    new WifiHelp.Surroundings(null, WifiHelp.Scan.locationOff())), noun, device);
            case "joining" -> WifiHelp.joining(laser, noun);
            case "joinfailed" -> WifiHelp.joinFailed(laser, noun);
            case "failedpick" -> WifiHelp.joinFailed(laser, WifiNetworkJoiner.Failure.notFound, "MKS",
                    WifiHelp.Scan.listed(nearby), noun);
            case "onlasernetbutnoanswer" -> WifiHelp.decide(WifiHelp.Inputs.of(net, false,
                    new WifiHelp.Surroundings(laser, WifiHelp.Scan.listed(List.of(laser)))), noun, device);
            case "mynetworkunreachable" -> WifiHelp.decide(WifiHelp.Inputs.of(
                    MachineConnection.myNetwork("192.168.1.40", MachineConnection.defaultPort), false, none), noun, device);
            default -> WifiHelp.decide(WifiHelp.Inputs.of(net, false, none), noun, device);
        };
        changed();
    }
}
