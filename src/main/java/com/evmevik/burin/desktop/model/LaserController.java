package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.laser.LaserSettingDifference;
import com.evmevik.burin.core.machine.BuildboticsConnection;
import com.evmevik.burin.core.machine.CardJob;
import com.evmevik.burin.core.machine.CommandHistory;
import com.evmevik.burin.core.machine.ConsoleCommand;
import com.evmevik.burin.core.machine.ConsoleEntry;
import com.evmevik.burin.core.machine.ConsoleLog;
import com.evmevik.burin.core.machine.ControllerFamily;
import com.evmevik.burin.core.machine.ControllerFirmware;
import com.evmevik.burin.core.machine.ControllerGate;
import com.evmevik.burin.core.machine.ControllerIdentity;
import com.evmevik.burin.core.machine.ControllerModel;
import com.evmevik.burin.core.machine.ControllerNotice;
import com.evmevik.burin.core.machine.Grbl;
import com.evmevik.burin.core.machine.GrblConnection;
import com.evmevik.burin.core.machine.GrblFlavor;
import com.evmevik.burin.core.machine.GrblPortFinder;
import com.evmevik.burin.core.machine.GrblSettings;
import com.evmevik.burin.core.machine.GrblStatus;
import com.evmevik.burin.core.machine.HoldLift;
import com.evmevik.burin.core.machine.JobProgress;
import com.evmevik.burin.core.machine.JobProgressTracker;
import com.evmevik.burin.core.machine.JobResumeRecord;
import com.evmevik.burin.core.machine.JobResumeStore;
import com.evmevik.burin.core.machine.JobRunClock;
import com.evmevik.burin.core.machine.JobTimeEstimate;
import com.evmevik.burin.core.machine.JobTimeLearning;
import com.evmevik.burin.core.machine.JobTimeText;
import com.evmevik.burin.core.machine.JogStream;
import com.evmevik.burin.core.machine.LaserServerBrowser;
import com.evmevik.burin.core.machine.MachineCapabilities;
import com.evmevik.burin.core.machine.MachineConnection;
import com.evmevik.burin.core.machine.MachineEventLog;
import com.evmevik.burin.core.machine.MachineFeature;
import com.evmevik.burin.core.machine.MachineLink;
import com.evmevik.burin.core.machine.MachineSession;
import com.evmevik.burin.core.machine.MachineStopText;
import com.evmevik.burin.core.machine.Macro;
import com.evmevik.burin.core.machine.MacroRunner;
import com.evmevik.burin.core.machine.Marlin;
import com.evmevik.burin.core.machine.MarlinConnection;
import com.evmevik.burin.core.machine.MarlinGate;
import com.evmevik.burin.core.machine.NetworkController;
import com.evmevik.burin.core.machine.RemoteLaserConnection;
import com.evmevik.burin.core.machine.ResumePlan;
import com.evmevik.burin.core.machine.ResumePoints;
import com.evmevik.burin.core.machine.ResumeStop;
import com.evmevik.burin.core.machine.ResumeText;
import com.evmevik.burin.core.machine.RouterMachine;
import com.evmevik.burin.core.machine.SerialPort;
import com.evmevik.burin.core.machine.StreamProgram;
import com.evmevik.burin.core.machine.TcpLink;
import com.evmevik.burin.core.machine.TravelCheck;
import com.evmevik.burin.core.machine.TravelCheckText;
import com.evmevik.burin.core.machine.TravelReport;
import com.evmevik.burin.core.machine.TravelVerdict;
import com.evmevik.burin.core.machine.WifiNetworkJoiner;
import com.evmevik.burin.desktop.platform.JobKeepAwake;
import com.evmevik.burin.desktop.platform.Preferences;
import com.evmevik.burin.desktop.platform.SystemWifiJoiner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The machine's connection, as the app window sees it: which port or network address to
 * use, whether it's connected, the machine's live status and settings, and the job that's
 * running. The actual talking is done by the {@link MachineSession} in use.
 */
public final class LaserController {

    /**
     * How this controller opens a connection: a USB serial port, a network endpoint, or a
     * given link.
     */
    public interface Transport {
        MachineSession    usb();
        MachineSession    network();
        List<String>      ports();
        void              connectUSB(String port, int baud, GrblFlavor flavor);
        default void      connectUSB(String port, int baud, GrblFlavor flavor, ControllerModel model) {
            connectUSB(port, baud, flavor);
        }
        void              connectNetwork(RemoteLaserConnection.Endpoint endpoint,
                                         String name, GrblFlavor flavor);
        default void      connectLink(MachineLink link, int baud, GrblFlavor flavor) {
        }
        default void      connectLink(MachineLink link, int baud, GrblFlavor flavor, ControllerModel model) {
            connectLink(link, baud, flavor);
        }
        /** The browser for machine servers on the network, or {@code null} if there is none. */
        LaserServerBrowser browser();

        /** Talks over the serial port and over the network to a machine server. */
        static Transport standard() {
            GrblConnection local = new GrblConnection();
            RemoteLaserConnection network = new RemoteLaserConnection();
            LaserServerBrowser browser = new LaserServerBrowser();
            return new Transport() {
                @Override public MachineSession usb() { return local; }
                @Override public MachineSession network() { return network; }
                @Override public List<String> ports() { return SerialPort.available(); }
                @Override public void connectUSB(String port, int baud, GrblFlavor flavor) {
                    local.connect(port, baud, flavor);
                }
                @Override public void connectUSB(String port, int baud, GrblFlavor flavor,
                                                 ControllerModel model) {
                    local.connect(port, baud, flavor, model);
                }
                @Override public void connectNetwork(RemoteLaserConnection.Endpoint endpoint,
                                                     String name, GrblFlavor flavor) {
                    network.connect(endpoint, name, flavor);
                }
                @Override public void connectLink(MachineLink link, int baud, GrblFlavor flavor) {
                    local.connect(link, baud, flavor);
                }
                @Override public void connectLink(MachineLink link, int baud, GrblFlavor flavor,
                                                  ControllerModel model) {
                    local.connect(link, baud, flavor, model);
                }
                @Override public LaserServerBrowser browser() { return browser; }
            };
        }
    }

    public List<String>   ports = new ArrayList<>();

    /** The selected port, or a network address with its prefix. */
    public String port;
    private boolean connected = false;
    private GrblStatus status;
    private GrblSettings settings;
    private String banner;

    private final ConsoleLog console = new ConsoleLog();
    private boolean showStatusPolls;

    private final CommandHistory history = new CommandHistory();
    private String macroRunning;
    private MacroRunner macroRunner;
    private boolean showNextStatus = false;

    private GrblConnection.JobState jobState = GrblConnection.JobState.none;
    private Runnable pendingStart;

    private int acknowledged = 0;
    private int total        = 0;
    private String jobName;
    /** When this run began, on {@link #clock}; {@code null} when nothing is running. */
    private Double jobStarted;
    /** The last problem in plain language, or {@code null}. */
    public String problem;

    /** The job is held at a program pause, waiting for Resume. */
    public boolean atProgramPause;

    /** Who the connected controller says it is; {@code null} while unknown or disconnected. */
    private ControllerIdentity identity;

    /** What was withheld because the controller couldn't be identified; {@code null} otherwise. */
    private ControllerNotice controllerNotice;

    /** The job has stopped at a tool change. */
    public boolean atToolChange;

    private String lastResult;

    /** How many jobs this session has finished, streamed or run from the memory card. */
    private int finishedCount = 0;

    /** The current job's progress, to show in the job panel. */
    private JobProgress progress;
    /** The plan step IDs the current job carries out. */
    private List<String> stepIDs = List.of();
    /** Marks plan steps done when a job finishes. */
    public Consumer<List<String>> onStepsFinished;
    /** The progress calculator for the current job. */
    private JobProgressTracker tracker = new JobProgressTracker(null);
    /** The job's run clock (see {@link JobRunClock}). */
    private JobRunClock runClock = new JobRunClock();
    private ScheduledFuture<?> tickTimer;

    /** Whether this run's actual time should update the learned time factor. */
    private boolean learnsTime = false;
    /** The machine the running job's time is learned for. */
    private UUID jobMachineID;
    /** Drops estimates that finish after another job has started. */
    private int jobToken = 0;
    /** Whether the current job was started from this controller. */
    private boolean startedHere = false;

    /** The machine in use, or {@code null}. */
    private UUID machineID;
    /** The rapid travel rate (mm/min) of the current machine, used to estimate job time. */
    private double rapidRate = 6000;

    /**
     * Asked when the laser rejects a curve; returns whether that laser now sends curves as
     * straight lines.
     */
    public Predicate<UUID> onCurvesRejected;

    /** Keeps the computer awake while a job runs. */
    public JobKeepAwake keepAwake = new JobKeepAwake();

    /** The resume record for the current machine (see {@link JobResumeRecord}). */
    private JobResumeRecord resumeRecord;
    /** The program that record describes. */
    private StreamProgram resumeProgram;
    /** Writes resume records (see {@link JobResumeStore}); {@code null} when not set. */
    private JobResumeStore resumeStore;
    /** The resumable job streaming to the board now, or {@code null}. */
    private ResumeJob resumeJob;
    /** Writes resume records one at a time, off the UI thread. */
    private static final ExecutorService RESUME_QUEUE = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread, so queued resume writes don't keep the app from exiting.
        Thread t = new Thread(r, "com.burin.resume"); t.setDaemon(true); return t;
    });
    private static final Logger JOB_LOG = Logger.getLogger("com.burin.app.job");
    /** Seconds between saves of the resume record while a job streams. */
    static final double resumeSaveInterval = 1.0;

    /** The record and program for the job streaming to the board right now (see {@link #beginResumeRecord}). */
    private static final class ResumeJob {
        final StreamProgram program;
        final JobResumeRecord record;
        /** Lines sent ahead of the program when resuming in the middle; they're acknowledged too. */
        final int preamble;
        /** The last save, on {@link #clock}. */
        double lastSave;
        ResumeJob(StreamProgram program, JobResumeRecord record, int preamble, double lastSave) {
            this.program = program; this.record = record; this.preamble = preamble; this.lastSave = lastSave;
        }
    }

    /** Estimates for long jobs, off the UI thread, one job at a time. */
    private static final ExecutorService ESTIMATOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "job-estimate");
        t.setDaemon(true);
        return t;
    });

    /** The address of a machine server, entered by hand. */
    private String piAddress;
    private boolean usePi;
    /** Whether the current connection goes through a machine server on the network. */
    private boolean remote = false;
    /** The Wi-Fi target of the machine in use, or {@code null}. */
    private WifiTarget wifiTarget;
    /** Whether the machine's connection prefers a machine server, so network ports are listed. */
    private boolean preferServer;
    /** Whether a Wi-Fi connect is in progress: scanning for or joining the laser's network. */
    private boolean joining;
    /** Whether the computer joined the laser's own network for this connection. */
    private boolean onLaserNetwork;
    /** Finds and joins the laser's network. */
    public WifiNetworkJoiner joiner;

    /** The machine and connection last passed to {@link #use(MachineConnection, String, UUID)},
     *  so what's learned about the connection can be saved against that machine. */
    private UUID usedID;
    private MachineConnection usedConnection;
    /** Called with a machine's connection when something about it was learned. */
    public BiConsumer<UUID, MachineConnection> onConnectionLearned;

    /** Lets the operator choose between several networks found. */
    public BiConsumer<List<String>, Consumer<String>> pickNetwork;
    /** Why the last attempt to join a network failed, or {@code null}. */
    private JoinFailure joinFailure;

    /** A failed join: which network, and why. */
    public record JoinFailure(String ssid, WifiNetworkJoiner.Failure failure) {}

    /** A machine reached over Wi-Fi, optionally on the laser's own network. */
    public record WifiTarget(String name, String host, int port, String ssid,
                             String password, boolean laserNetwork) {
        /** The port list entry for this target. */
        public String portString() { return "wifi:" + host + ":" + port; }
    }

    /** Used to find the right port when the laser doesn't answer; replaced in tests. */
    GrblPortFinder.HttpFetch      portFinderHTTP = GrblPortFinder::fetch;
    TcpLink.Connector             tcpConnector = TcpLink.Connector.standard;

    /** What the computer is called in messages. */
    static final String deviceWord = "computer";

    /** The memory-card state and rules ({@link CardMode}). */
    public final CardMode card = new CardMode(this);

    /** Whether jobs run from the machine's memory card when it can. */
    private boolean runFromCard = true;

    private final Transport transport;
    /** The session in use now. */
    private MachineSession connection;

    /** Marlin over USB, and Onefinity / Buildbotics over the network. */
    final MarlinConnection marlin;
    final BuildboticsConnection buildbotics;

    /** The controller family of the machine in use. */
    private ControllerFamily family = ControllerFamily.grbl;
    private NetworkController networkController;
    public Function<String, MachineLink> marlinLink;
    private final LaserServerBrowser browser;
    private boolean browsing = false;
    private List<String> pis = new ArrayList<>();

    /** The laser in use, or {@code null} for a router. */
    private LaserMachine usedLaser;
    /** Where the laser's settings differ from the saved ones; empty when they match or weren't checked. */
    private List<LaserSettingDifference> settingsDifferences = List.of();
    /** The message shown after the saved settings were updated to match, or {@code null}. */
    private String settingsMatched;
    /** How long {@link #settingsMatched} stays. */
    long matchedMillis = 4_000;
    /** Keeps an older timer from clearing a newer message. */
    private int matchedToken = 0;
    /** Saves the laser's settings into its record. */
    public BiConsumer<UUID, GrblSettings> onAdoptSettings;
    /** Saves a laser record with unknown values filled in from its settings. */
    public Consumer<LaserMachine> onFillInSettings;
    /** Receives the controller's settings. */
    public Consumer<GrblSettings> onRouterSettings;

    /** Receives the units the controller reports positions in. */
    public BiConsumer<Units, UUID> onRouterUnits;
    private TravelPrompt travelPrompt;
    /** The machine's work area, for checking a job before it's sent. */
    private Vec2 workArea;

    /** A travel check's result to show, with the action that sends the job anyway ({@code null} when blocked). */
    public record TravelPrompt(String title, String message, Runnable proceed) {}

    /** A notice that the machine stopped a job. */
    public record MachineStopAlert(String title, String message, Instant date) {}

    /** The units the interface shows its numbers in. */
    public Supplier<Units> displayUnits = () -> Units.millimeters;

    /** The fingerprint of the program last sent after a travel warning ("Start anyway"). */
    private Integer preflightAccepted;

    /** The last stop notice, until it's dismissed ({@link #dismissStopAlert}). */
    private MachineStopAlert stopAlert;

    /** What the machine is called in messages, "laser" or "router". */
    public final String noun;

    private GrblFlavor flavor = GrblFlavor.grbl11;
    private final Preferences defaults;
    private final Executor ui;

    /** The clock for job times, in seconds. */
    DoubleSupplier clock = () -> System.nanoTime() / 1_000_000_000.0;

    private final List<Runnable> listeners = new ArrayList<>();

    public static final String noNetworkAddress = "Add the controller's address in Edit\u2026 (its screen shows it, e.g. onefinity.local), then press Connect.";

    /** Registers a listener for changes. */
    public void addListener(Runnable r) { listeners.add(r); }
    public void removeListener(Runnable r) { listeners.remove(r); }
    /** Notifies all listeners of a change. */
    public void changed() {
        updateKeepAwake();
        // A copy, so a listener may add or remove listeners while being called.
        for (Runnable r : List.copyOf(listeners)) r.run();
    }

    // ── Constructors ─────────────────────────────────────────────────

    public LaserController(String noun, Preferences defaults, Executor ui) {
        this(noun, defaults, ui, Transport.standard());
    }

    /** A controller that talks over a given transport. */
    public LaserController(String noun, Preferences defaults, Executor ui, Transport transport) {
        this(noun, defaults, ui, transport, new MarlinConnection(), new BuildboticsConnection());
    }

    public LaserController(String noun, Preferences defaults, Executor ui, Transport transport,
                           MarlinConnection marlin, BuildboticsConnection buildbotics) {
        this.noun = noun;
        this.marlin = marlin;
        this.buildbotics = buildbotics;
        this.defaults = defaults;
        this.ui = ui;
        this.transport = transport;
        this.joiner = new SystemWifiJoiner(ui);
        String savedPi = defaults.string("laser.piAddress");
        this.piAddress = savedPi != null ? savedPi : "";
        this.usePi = defaults.bool("laser.usePi");
        this.showStatusPolls = defaults.bool("console.showStatusPolls");
        this.connection = transport.usb();
        // The name is passed only to a GrblConnection; other USB sessions aren't told it.
        if (transport.usb() instanceof GrblConnection local) local.noun(noun);
        marlin.noun(noun);
        buildbotics.noun(noun);
        // Events and console lines arrive on the UI thread; console lines only from the session in use.
        for (MachineSession session : List.of(transport.usb(), transport.network(), marlin, buildbotics)) {
            session.onEvent(e -> ui.execute(() -> handle(e)));
            session.addConsoleListener(e -> ui.execute(() -> {
                // All sessions report through here, but only lines from the session in use reach
                // the console.
                if (connection != session) return;
                log(e);
                changed();
            }));
        }
        this.browser = transport.browser();
        if (this.browser != null) {
            // The browser calls on its own thread, so the list is updated on the UI thread.
            this.browser.onChange = names -> ui.execute(() ->  {
                pis = new ArrayList<>(names);
                refreshPorts();
            });
        }
        // The first listing doesn't start browsing for machine servers.
        refreshPorts(false);
    }

    /** The UI thread's executor. */
    Executor ui() { return ui; }


    /** Whether a machine is connected. */
    public boolean connected() { return connected; }

    /** The most recent status from the controller. */
    public GrblStatus status() { return status; }

    /** The controller's settings, when read. */
    public GrblSettings settings() { return settings; }

    /** The machine's startup message, once connected. */
    public String banner() { return banner; }

    /** Where the laser's settings differ from the saved ones; empty when they match. */
    public List<LaserSettingDifference> settingsDifferences() { return settingsDifferences; }

    /** The message after the saved settings were updated to match. */
    public String settingsMatched() { return settingsMatched; }

    /** The preference key holding the settings a laser's differences were declined for. */
    static String declinedSettingsKey(UUID id) { return "laser.declinedSettings." + id; }

    /**
     * Fills in unknown values of the laser in use from its settings, then compares the two;
     * differences the operator declined for these same settings aren't shown again.
     */
    private void checkSettings() {
        List<LaserSettingDifference> found = List.of();
        if (usedLaser != null && settings != null) {
            LaserMachine filled = usedLaser.fillingUnknowns(settings);
            if (filled != null) {
                usedLaser = filled;
                if (onFillInSettings != null) onFillInSettings.accept(filled.copy());
            }
            List<LaserSettingDifference> all = usedLaser.differences(settings);
            String declined = defaults.string(declinedSettingsKey(usedLaser.id));
            // Differences are silenced only while the settings match the fingerprint declined for
            // them; any change in the settings shows them again.
            boolean asleep = !all.isEmpty()
                    && LaserMachine.settingsFingerprint(settings).equals(declined);
            if (!(all.isEmpty() || asleep)) found = List.copyOf(all);
        }
        // New differences clear the "now matches" message so the two never show together.
        if (!found.isEmpty()) settingsMatched = null;
        settingsDifferences = found;
    }

    /** Updates the saved laser to match the laser's settings, when they differ and nothing runs. */
    public void updateMakivoToMatch() {
        // The saved laser isn't changed while a job runs, because rapidRate feeds the running
        // job's estimate and checks.
        if (usedLaser == null || settings == null || settingsDifferences.isEmpty() || running())
            return;
        usedLaser.adopt(settings);
        rapidRate = usedLaser.rapidRate;
        if (onAdoptSettings != null) onAdoptSettings.accept(usedLaser.id, settings.copy());
        settingsDifferences = List.of();
        settingsMatched = "Makivo now matches your laser.";
        // The timer clears the message only if no newer message or reconnect has bumped the token
        // since.
        int token = ++matchedToken;
        TIMER.schedule(() -> ui.execute(() -> {
            if (token != matchedToken || settingsMatched == null) return;
            settingsMatched = null;  changed();
        }), matchedMillis, TimeUnit.MILLISECONDS);
        changed();
    }

    /** Remembers that the differences for these settings aren't wanted, so they aren't offered again. */
    public void declineSettings() {
        if (usedLaser == null || settings == null)  return;
        defaults.set(declinedSettingsKey(usedLaser.id), LaserMachine.settingsFingerprint(settings));
        settingsDifferences = List.of();
        changed();
    }

    public ConsoleLog console() { return console.copy(); }
    /** Whether {@code ?} status polls also appear in the console. */
    public boolean showStatusPolls() { return showStatusPolls; }
    public void setShowStatusPolls(boolean v) {
        showStatusPolls = v;
        defaults.set("console.showStatusPolls", v);
        changed();
    }
    /** The macro being run right now, or {@code null}. */
    public String macroRunning() { return macroRunning; }

    public GrblConnection.JobState jobState() { return jobState; }
    public int acknowledged() { return acknowledged; }
    public int total()        { return total; }
    public String jobName()   { return jobName; }
    /** How the last job ended. */
    public String lastResult() { return lastResult; }

    /** How many jobs finished this session. */
    public int finishedCount() { return finishedCount; }
    /** Whether the connection goes through a machine server on the network. */
    public boolean remote() { return remote; }
    /** The current job's progress, or {@code null} when no job. */
    public JobProgress progress() { return progress; }

    /** The plan step IDs of the current job. */
    public List<String> stepIDs() { return stepIDs; }
    public UUID machineID() { return machineID; }

    /** The GRBL flavor spoken. */
    public GrblFlavor flavor() { return flavor; }

    /** The identified controller, or {@code null} when unidentified or disconnected. */
    public ControllerIdentity identity() { return identity; }

    /** The identified controller's firmware, or {@code null}. */
    private ControllerFirmware firmware() {
        return identity == null ? null : identity.firmware();
    }

    /** What was withheld because the controller couldn't be identified, or {@code null}. */
    public ControllerNotice controllerNotice() { return controllerNotice; }

    /** A local controller that couldn't be identified. */
    public boolean controllerUnknown() { return connected && !remote && controllerNotice != null; }

    /** A local controller that hasn't been identified yet. */
    public boolean identifying() { return connected && !remote && identity == null && controllerNotice == null; }

    /** Notes that an action was refused because the controller isn't identified. */
    void refuseUnidentified(String refused) {
        MachineEventLog.note("controller: \u201c" + refused + "\u201d refused: the controller isn't identified");
        if (controllerNotice != null) controllerNotice = controllerNotice.withRefused(refused);
    }

    /** The machine server's address, or an empty string when unset. */
    public String piAddress()  { return piAddress; }
    public void setPiAddress(String v) {
        piAddress = v == null ? "" : v;
        defaults.set("laser.piAddress", piAddress);
        refreshPorts();
    }

    /** Whether machine servers on the network are listed. */
    public boolean usePi()     { return usePi; }
    public void setUsePi(boolean v) {
        usePi = v;
        defaults.set("laser.usePi", v);
        if (!v) {
            if (browser != null) browser.stop();
            browsing = false;
            pis = new ArrayList<>();
        }
        refreshPorts();
    }

    /** Whether a job is running, streamed or from the memory card. */
    public boolean running() {
        return jobState != GrblConnection.JobState.none || card.busy();
    }

    /** Whether disconnecting now loses nothing. */
    public boolean canDisconnect() { return !running() || remote || card.runs(); }

    /** Whether jobs run from the memory card when they can. */
    public boolean runFromCard() { return runFromCard; }

    /** Whether the next job will run from the memory card. */
    public boolean cardWillRun() { return card.willRun(runFromCard); }

    /** The machine's state in plain words. */
    public String state() {
        return status != null ? status.baseState()
                : connected ? "Connecting…" : "Not connected";
    }

    /** Whether the controller is in alarm. */
    public boolean inAlarm() { return status != null && "Alarm".equals(status.baseState()); }

    /** Whether the machine is connected, not running anything, and reports Idle. */
    public boolean idle() {
        return connected && !running() && status != null && "Idle".equals(status.baseState());
    }

    /** The head's work position (X, Y), or {@code null} when unknown. */
    public Vec2 head() {
        Vec3 w = status != null ? status.workPosition : null;
        return w == null ? null : new Vec2(w.x(), w.y());
    }

    /** The Wi-Fi target of the machine in use, or {@code null}. */
    public WifiTarget wifiTarget() { return wifiTarget; }

    /** Whether a Wi-Fi connect is underway. */
    public boolean joining() { return joining; }

    /** Why the last attempt to join a network failed, or {@code null}. */
    public JoinFailure joinFailure() { return joinFailure; }

    /** Whether this connection joined the laser's own network. */
    public boolean onLaserNetwork() { return onLaserNetwork; }

    /** Points this controller at a laser. */
    public void use(LaserMachine machine) {
        machineID = machine.id;
        rapidRate = machine.rapidRate;
        workArea = new Vec2(machine.width, machine.height);
        jogLimits = new JogStream.Limits(
            null, null, machine.acceleration,
            null, null);
        usedLaser = machine.copy();
        runFromCard = machine.runFromCard;
        // A laser turns off the arc position check, hold lift and position units that a router may
        // have set on the same sessions.
        transport.usb().arcPositionCheck(false);
        transport.usb().holdLift(null);
        transport.usb().positionUnits(null);
        transport.network().positionUnits(null);
        if (connected) checkSettings();
        useFamily(machine.family(), null);
        // Marlin and network families take the port from the USB list instead of the saved Wi-Fi
        // connection.
        use(machine.family() == ControllerFamily.grbl ? machine.connection
                : MachineConnection.usb(), machine.name, machine.id);
    }

    /** Points this controller at a router. */
    public void use(RouterMachine machine) {
        machineID = machine.id;
        rapidRate = machine.rapidRate;
        workArea = new Vec2(machine.width, machine.height);
        jogLimits = new JogStream.Limits(
            machine.maxFeed, machine.maxPlunge,
            null, null, null);
        usedLaser = null;
        runFromCard = machine.runFromCard;
        settingsDifferences = List.of();
        transport.usb().arcPositionCheck(true);
        transport.usb().holdLift(HoldLift.router(machine));
        transport.usb().positionUnits(machine.positionUnits);
        transport.network().positionUnits(machine.positionUnits);
        useFamily(machine.family(),
                 machine.family() == ControllerFamily.buildbotics ? machine.networkController : null);
        use(machine.family() == ControllerFamily.grbl ? machine.connection
                : MachineConnection.usb(), machine.name, machine.id);
    }

    /** The controller family of the machine in use. */
    public ControllerFamily family() { return family; }

    public MachineCapabilities capabilities() { return MachineCapabilities.of(family); }

    /** Sets the controller family; re-lists ports when it changed and nothing is connected. */
    private void useFamily(ControllerFamily f, NetworkController network) {
        // Only a change of family or network controller while disconnected re-lists the ports, so
        // a connected port isn't swapped out.
        boolean changed = f != family || !Objects.equals(network, networkController);
        family = f;
        // A copy is kept so later edits to the machine record don't change the controller in use.
        networkController = network == null ? null : network.copy();
        if (changed && !connected) refreshPorts(false);
    }

    /** The network controller's port entry ({@code net:} address), or {@code null}. */
    public String networkPort() {
        if (family != ControllerFamily.buildbotics || networkController == null) return null;
        String a = networkController.address.strip();
        return a.isEmpty() ? null : "net:" + a;
    }

    // ── Use ──────────────────────────────────────────────────────────

    /** Uses the given connection for the machine named {@code name}. */
    public void use(MachineConnection c, String name) {
        use(c, name, null);
    }

    /** Uses the given connection for machine {@code id}; what's learned about it is saved against that machine. */
    public void use(MachineConnection c, String name, UUID id) {
        usedID = id;
        usedConnection = c.copy();
        WifiTarget target = null;
        MachineConnection.Target t = c.tcpTarget();
        if ((t != null)) {
            target = new  WifiTarget(name, t.host(),t.port(), c.joinsLaserNetwork() ? c.ssid : "", c.joinsLaserNetwork() ? c.password : "", c.joinsLaserNetwork());
        }
        boolean server = c.kind == MachineConnection.Kind.server;
        // A change of the same target and server preference is ignored, so the port list and
        // selection stay.
        if (Objects.equals(target, wifiTarget) && server == preferServer) return;
        WifiTarget was = wifiTarget;
        wifiTarget = target;
        preferServer = server;
        refreshPorts();
        // Select the Wi-Fi target only when it changed.
        if (target != null && !connected && !target.equals(was)) {
            port = target.portString();
            changed();
        }
    }

    // ── Port list ────────────────────────────────────────────────────

    /** Rebuilds the port list, browsing for machine servers too. */
    public void refreshPorts() { refreshPorts(true); }

    /**
     * Rebuilds the port list and, when the selected port is gone, picks the Wi-Fi target,
     * then a likely USB serial port, then any USB port, then a network one.
     */
    public void refreshPorts(boolean browse) {
        // A network controller has only its address as a port; it's selected outright, and none is
        // selected when the address is empty.
        if (family == ControllerFamily.buildbotics) {
            String n = networkPort();
            ports = n != null ? new ArrayList<>(List.of(n)) : new ArrayList<>();
            port = ports.isEmpty() ? null : ports.get(0);
            changed();
            return;
        }
        // Machine servers are listed only for GRBL, and only when they're in use or the connection
        // prefers one.
        boolean listPi = (usePi || preferServer) && family == ControllerFamily.grbl;
        if (listPi && (browse && !browsing && browser != null)) {
            browsing = true;
            browser.start();
        }

        List<String> usb = new ArrayList<>();
        if (demoPort != null) usb.add(demoPort); // The demo machine comes first.
        usb.addAll(transport.ports());
        String address = piAddress.strip();
        List<String> net = new ArrayList<>();
        if (listPi) {
            for (String p : pis) net.add("pi:" + p);
            if (!address.isEmpty()) net.add("tcp:" + address);
        }
        List<String> all = new ArrayList<>();
        if ((wifiTarget != null)) all.add(wifiTarget.portString());
        all.addAll(usb);
        all.addAll(net);
        ports = all;

        // The port is kept while it's still listed; otherwise the order is the Wi-Fi target, a
        // serial adapter by name, any USB port, then the first network entry.
        if (port == null || !ports.contains(port)) {
            String pick = wifiTarget != null ? wifiTarget.portString() : null;
            for (String u : usb) {
                if (pick != null) break;
                if (u.contains("usbserial") || u.contains("wchusbserial")
                        || u.contains("usbmodem") || u.contains("SLAB")) {
                    pick = u;
                    break;
                }
            }
            if (pick== null && !usb.isEmpty()) pick = usb.get(0);
            if (pick == null && !(net.isEmpty())) pick = net.get(0);
            port = pick;
        }
        changed();
    }

    /** How a port is shown in the port list. */
    public String portName(String port) {
        if (demoPort != null && port.equals(demoPort))
            return "Demo machine (simulated)";
        WifiTarget t = wifiTarget;
        // The target's own name is shown only when the port is exactly the current target's entry;
        // any other wifi: port falls through to the plain host.
        if (port.startsWith("wifi:") && t != null&& port.equals(t.portString())) {
            String where = t.laserNetwork()
                    ? (t.ssid().isEmpty() ? "its own network" : "“" + t.ssid() + "”")
                    : t.host() + (t.port() == 23 ? "" : ":"+t.port());
            return t.name() + " (Wi-Fi, " + where + ")";
        }
        if (port.startsWith("wifi:")) return port.substring(5) + " (Wi-Fi)";
        if (port.startsWith("pi:")) return port.substring(3)+ " (network)";
        if (port.startsWith("net:"))  return port.substring(4) + " (Onefinity / Buildbotics)";
        if (port.startsWith("tcp:")) return port.substring(4) + " (network)";
        return port.replace("/dev/", "");
    }

    // ── Connecting ──────────────────────────────────────────────────

    /** Connects to the laser on the selected port. */
    public void connect(LaserMachine machine) {
        if (connectFamily(machine.family(), machine.baudRate, null)) return;
        connect(machine.baudRate, machine.controller, machine.controllerModel);
    }

    /** Connects to the router on the selected port. */
    public void connect(RouterMachine machine) {
        if (connectFamily(machine.family(), machine.baudRate, machine.networkController)) return;
        connect(machine.baudRate, machine.controller, machine.controllerModel);
    }

    /** Whether there's something to connect to. */
    public boolean canConnect() {
        return family == ControllerFamily.buildbotics ? networkPort() != null : port != null;
    }

    void connect      (int baud, GrblFlavor flavor) { connect(baud, flavor, null); }

    /** Opens {@link #port} at {@code baudRate}, speaking {@code flavor}. */
    void connect(int baudRate, GrblFlavor flavor, ControllerModel model) {
        if (port == null) {
            problem = "No USB serial port found. Plug in the " + noun + ", switch it on,"
                    + " and press Refresh, or set it up for Wi-Fi with Edit….";
            changed();
            return;
        }
        // The demo machine is a router unless this controller's noun is "laser".
        if (demoPort != null && port.equals(demoPort)) {
            connectDemo(new DemoMachine.Link(!"laser".equals(noun)), flavor, model);
            return;
        }
        if (port.startsWith("wifi:")) {
            connectWifi(port, baudRate, flavor, model);
            return;
        }
        this.flavor = flavor;
        problem = null;
        status = null;
        settings = null;
        banner = null;
        card.connecting(null);
        if (port.startsWith("pi:") || port.startsWith("tcp:")) {
            // Through a machine server on the network.
            String name = portName(port).replace(" (network)", "");
            RemoteLaserConnection.Endpoint endpoint = port.startsWith("pi:")
                    ? RemoteLaserConnection.endpointService(name)
                    : RemoteLaserConnection.endpointAddress(name);
            // An entry that isn't an address stops here, before the session in use is switched.
            if (endpoint== null) {
                problem = "“" + name + "” isn't an address. Use the Pi's name (raspberrypi.local) or IP address.";
                changed();
                return;
            }
            connection = transport.network();
            remote = true;
            transport.connectNetwork(endpoint, name, flavor);
        } else {
            connection = transport.usb();
            remote = false;
            transport.connectUSB(port, baudRate, flavor, model);
        }
        changed();
    }

    /** Closes the connection. */
    public void disconnect() { connection.disconnect(); }

    /** Connects a Marlin or network controller; {@code false} for GRBL, which connects through the port. */
    private boolean connectFamily(ControllerFamily f, int baudRate,
                                  NetworkController network) {
        return switch (f) {
            case marlin -> {
                connectMarlin(baudRate);
                yield true;
            }
            case buildbotics -> {
                connectBuildbotics(network != null ? network : new NetworkController());
                yield true;
            }
            default -> false;
        };
    }

    /** Opens the selected USB port as a Marlin connection, trying the baud rates in turn. */
    private void connectMarlin(int baud) {
        String p = port;
        // Marlin opens only a plain serial port; Wi-Fi, server, network and demo entries are
        // refused.
        if (p != null && (!p.startsWith("wifi:") && !p.startsWith("pi:")
                && !p.startsWith("tcp:")&& !p.startsWith("net:")
                && !p.startsWith("demo:"))) {
            resetForConnect();
            connection = marlin;
            // The given baud comes first and the other Marlin rates follow, one after another.
            List<Integer> bauds = Marlin.bauds(baud);
            List<String> rates = new ArrayList<>();
            for (int b : bauds) rates.add(String.valueOf(b));
            MachineEventLog.note("connect: USB (Marlin) "
                    + p + ": trying " + String.join(", then ", rates) + " baud");
            Function<String, MachineLink> make = marlinLink;
            // marlinLink, when set, supplies the link for each try; otherwise the port is opened
            // by name.
            if (make != null) {
                marlin.connect(() -> make.apply(p), bauds);
            } else {
                marlin.connect(p, baud);
            }
            changed();
            return;
        }
        problem = "No USB serial port found. Plug in the " + noun
                + ", switch it on, and press Refresh.";
        changed();
    }

    /** Connects to an Onefinity / Buildbotics controller at its address, with a login when given. */
    private void connectBuildbotics(NetworkController n) {
        String address = n.address.strip();
        if (address.isEmpty()) {
            problem = "Add the controller's address in Edit… (its screen shows it,"
                    + " e.g. onefinity.local), then press Connect.";
            changed();
            return;
        }
        resetForConnect();
        connection = buildbotics;
        MachineEventLog.note("connect: Network (Onefinity / Buildbotics) " + address
                + ": " + (n.user.isEmpty() ? "connecting" : "connecting, with a login"));
        buildbotics.connect(address, n.user, n.password);
        changed();
    }

    /** Clears per-connection state before a connect starts. */
    private void resetForConnect() {
        card.connecting(null);
        flavor = GrblFlavor.grbl11;
        problem = null;
        status = null;
        settings = null;
        banner = null;
        remote = false;
    }

    /** Sets the work position; a {@code null} coordinate is left unchanged. */
    public void setWorkPosition(Double x, Double y, Double z) {
        problem = null;
        connection.setWorkPosition(x, y, z);
        changed();
    }

    /** Homes the machine. */
    public void home() {
        problem =null;
        connection.home();
        changed();
    }

    /** Clears the alarm state. */
    public void unlock() {
        problem = null;
        connection.unlock();
        changed();
    }

    /**
     * Connects to the Wi-Fi target at {@code port}, first joining the laser's own network when
     * the target asks for it.
     */
    private void connectWifi(String port, int baudRate,
                             GrblFlavor flavor, ControllerModel model) {
        WifiTarget target = this.wifiTarget;
        // The Wi-Fi port is trusted only when it's the current target's entry; its port number is
        // the default when the entry gives none.
        MachineConnection.Target parsed =
                (target != null && port.equals(target.portString()))
                ? TcpLink.parse(port.substring(5), target.port())
                : null;

        if (parsed == null) {
            problem = "“" + port.substring(5) + "” isn't an address. Use the " + noun
                    + "'s IP address or name (mecpow.local), with :port if it isn't 23.";
            changed();
            return;
        }
        this.flavor = flavor;
        problem = null;
        status = null;
        settings = null;
        banner = null;
        connection = transport.usb();
        remote = false;
        card.connecting(parsed.host());
        // The machine is fixed now, so what's learned later is saved to this one even if another
        // is chosen meanwhile.
        UUID machineID = this.usedID;
        joinFailure = null;

        Consumer<String> open = network -> {
            onLaserNetwork = target.laserNetwork();
            String hint = "Is the " +noun +" on the same Wi-Fi?";
            String noAnswer = target.laserNetwork()
                    ? GrblPortFinder.noAnswer(noun, parsed.host(), deviceWord,
                    WifiNetworkJoiner.isPrefixOnly(network) ? "" : network)
                    : null;
            TcpLink link = new TcpLink(parsed.host(), parsed.port(), hint)
                    .discovering(new TcpLink.Discovery(
                            noun, noAnswer,
                            found -> ui.execute(() -> portFound(machineID, found)),
                            portFinderHTTP, tcpConnector));
            transport.connectLink(link, baudRate, flavor, model);
            changed();
        };

        final String ssid = target.ssid();
        // A target off the laser's own network opens straight away, with no scan or join.
        if (!target.laserNetwork()) {
            open.accept(ssid);
            return;
        }

        boolean prefixOnly = WifiNetworkJoiner.isPrefixOnly(ssid);

        if (!joiner.canScan()) {
            // Without scanning, a prefix-only name can't be joined, so the link opens from
            // whatever network the computer is on.
            if (prefixOnly) open.accept(ssid);
            else join(machineID, ssid, target.password(), open);
            return;
        }

        joining = true;
        changed();
        joiner.scan(outcome -> {
            // A scan that finishes after the connect was abandoned (joining cleared by a cancelled
            // chooser or a disconnect) does nothing.
            if (!joining) return;
            List<String> nearby = outcome.ok() && outcome.value() != null
                    ? outcome.value() : List.of();

            // A full network name is looked up among the nearby ones first; a prefix-only name
            // never resolves to one network here.
            String own = prefixOnly ? null : WifiNetworkJoiner.resolve(ssid, nearby);
            if (own != null) {
                join(machineID, own, target.password(), open);
                return;
            }

            List<String> matches = prefixOnly
                    ? WifiNetworkJoiner.matching(ssid, nearby)
                    : WifiNetworkJoiner.laserNetworks(nearby);

            if (matches.isEmpty()) {
                // Nothing found nearby: with only a prefix, connect from the current network;
                // otherwise try joining the configured name anyway.
                if (prefixOnly) {
                    joining = false;
                    open.accept(ssid);
                } else {
                    join(machineID, ssid, target.password(), open);
                }
                return;
            }

            Consumer<String> chooser = name -> {
                // A null choice means the operator cancelled: the connect stops here and no link
                // is opened.
                if (name == null) {
                    joining = false;
                    changed();
                    return;
                }
                join(machineID, name, target.password(), open);
            };

            // With a single match, or no way to ask the operator, the first match is joined
            // without a prompt.
            if (matches.size() == 1 || pickNetwork == null) {
                chooser.accept(matches.get(0));
            } else {
                // The chooser gets every nearby network in the joiner's order, not only the
                // matches.
                pickNetwork.accept(WifiNetworkJoiner.ordered(ssid, nearby).all(), chooser);
            }
        });
    }

    private void join(UUID machineID, String ssid, String password, Consumer<String> open) {
        joining = true;
        changed();
        joiner.join(ssid, password, outcome -> {
            // A join outcome that arrives after the connect was abandoned is ignored.
            if (!joining) return;
            joining = false;
            if (outcome.ok()) {
                // When the joiner reports no name or a blank one, the name that was asked for is
                // taken as joined.
                String joined = outcome.value() == null || outcome.value().isBlank() ? ssid : outcome.value();
                // Only a name that differs from the saved one is learned, so an unchanged
                // connection isn't saved again.
                if (usedConnection != null && !joined.equals(usedConnection.ssid)) {
                    learn(machineID, c -> c.ssid = joined);
                }
                open.accept(joined);
            } else {
                // A failure without a reason is recorded as other, so joinFailure always carries
                // one.
                joinFailure = new JoinFailure(ssid, outcome.failure() == null ? WifiNetworkJoiner.Failure.other : outcome.failure());
                problem = outcome.problem();
                changed();
            }
        });
    }

    /** Notes the port the machine answered on and remembers it for the machine. */
    private void portFound(UUID machineID, int found) {
        console.append(new ConsoleEntry(GrblPortFinder.found(noun, found), ConsoleEntry.Kind.received));
        learn(machineID, c -> c.port = found);
        changed();
    }

    private void learn(UUID machineID, Consumer<MachineConnection> change) {
        // What's learned is saved only for the machine that started this connect; a result that
        // arrives after another machine was chosen is dropped.
        if ((machineID == null || usedConnection == null || !machineID.equals(usedID))) return;
        // The change is made to a copy, and a further copy is handed out, so the listener can't
        // alter usedConnection.
        MachineConnection c = usedConnection.copy();
        change.accept(c);
        usedConnection = c;
        if (onConnectionLearned != null) onConnectionLearned.accept(machineID, c.copy());
    }

    /** Connects the demo machine over the given link. */
    void connectDemo(MachineLink link, GrblFlavor flavor) { connectDemo(link, flavor, null); }

    void connectDemo(MachineLink link, GrblFlavor flavor, ControllerModel model) {
        // The demo needs a GrblConnection on USB; without one, or with the demo off, nothing
        // happens.
        if (!DemoMachine.enabled() || !(transport.usb() instanceof GrblConnection local)) return;
        demoPort = "demo:" + noun;
        refreshPorts(false);
        port = demoPort;
        this.flavor = flavor;
        problem = null;
        status = null;
        settings = null;
        banner = null;
        connection = local;
        remote = false;
        card.connecting(null);
        local.positionUnits(Units.millimeters);
        local.connect(link, 115200, flavor, model);
        changed();
    }

    /** Connects to a demo machine listening on a local TCP port. */
    void connectDemo(int tcpPort, GrblFlavor flavor) {
        if (!DemoMachine.enabled()) return;
        use(MachineConnection.myNetwork("127.0.0.1", tcpPort), "Demo machine");
        port = wifiTarget.portString();
        transport.usb().positionUnits(Units.millimeters);
        connect(115_200, flavor);
    }

    /** The demo machine's entry in the port list, or {@code null}. */
    private String demoPort;

    // ── Sending ──────────────────────────────────────────────────────

    /** Sends one line. */
    public void send(String command) {
        problem = null;
        connection.send(command);
        changed();
    }

    /** Sends each of {@code lines}. */
    public void send(List<String> lines) {
        problem = null;
        for (String l : lines) connection.send(l);
        changed();
    }

    // ── Jogging ──────────────────────────────────────────────────────

    /** Jogs the head by {@code dx}/{@code dy}/{@code dz} at {@code feed}. */
    public void jog(double dx, double dy, double dz, double feed) {
        connection.jog(dx, dy, dz, feed);
    }

    /** Jogs the head by {@code dx}/{@code dy} at {@code feed}. */
    public void jog(double dx, double dy, double feed) { jog(dx, dy, 0, feed); }

    /**
     * Shared by every controller: job ticks and the settings-message timer run here and hand their
     * work back to the UI thread.
     */
    private static final ScheduledExecutorService TIMER =
            Executors.newSingleThreadScheduledExecutor(r -> { var t = new Thread(r,
                    "laser-controller timer"); t.setDaemon(true); return t; });
    /** The direction streaming while a jog button is held, or {@code null}. */
    private JogStream.Direction heldJog;

    /** Whether "Cancel jog" is offered on this connection. */
    public boolean canCancelJog() {
        return flavor.hasJogAndOverrides() && capabilities().has(MachineFeature.jogCancel);
    }

    /** The machine's jog limits, set from the machine in use. */
    private JogStream.Limits jogLimits = JogStream.Limits.NONE;

    /** The jog direction currently streaming, or {@code null}. */
    public JogStream.Direction heldJog() { return heldJog; }
    /** The machine's jog limits. */
    public JogStream.Limits jogLimits() { return jogLimits; }

    /** Starts a held jog along X/Y. */
    public void beginJog(double dx, double dy, double step, double feed) {
        beginJog(dx, dy, 0, step, feed);
    }

    /** Starts a held jog, unless the machine can't jog now; a refusal is logged. */
    public void beginJog(double dx, double dy, double dz, double step, double feed) {
        // A refusal is logged with the direction; only an unidentified controller also updates the
        // notice.
        JogStream.Direction d = JogStream.Direction.of(dx, dy ,dz);
        String refusal =
         !connected ? "not connected"
                : controllerUnknown() ? "the controller isn't identified"
                : card.busy() ?"a memory card run is going"
                : running() ?"a job is running"
                : inAlarm() ?"the controller is in alarm"
                : null;
        if (refusal != null) {
            MachineEventLog.note("jog " + d + " refused: " + refusal);
            if (controllerUnknown()) {
                refuseUnidentified("Jog");
                changed();
            }
            return;
        }
        heldJog = d;
        connection.jogPress(d, step, feed, jogLimits);
        changed();
    }

    /** Ends the held jog. */
    public void endJog() {
        endJog(JogStream.StopReason.release, null);
    }

    /** Ends the held jog; with a direction, only when that's the one held. */
    public void endJog(JogStream.StopReason reason, JogStream.Direction d) {
        if (heldJog == null) return;
        // A release for a direction other than the held one is ignored, so a late release can't
        // end a newer jog.
        if (d != null && !d.equals(heldJog)) return;
        heldJog = null;
        connection.jogRelease(d, reason);
        changed();
    }

    /** Sends a single real-time command. */
    public void realtime(Grbl.Realtime r) { connection.realtime(r); }

    /** Cancels a jog. */
    public void cancelJog() { connection.realtime(Grbl.Realtime.jogCancel); }

    // ── Running a job ───────────────────────────────────────────────

    /** Runs a program. */
    public void run(List<String> lines, String name) { run(lines, name, null); }

    /** Runs a program; {@code onStarted} runs once it has started. */
    public boolean run(List<String> lines, String name, Runnable onStarted) {
        return run(lines, name, List.of(), true, onStarted);
    }

    /**
     * Runs a program.
     *
     * @param steps the plan step IDs this program carries out; marked done on completion.
     */
    public boolean run(List<String> lines, String name, List<String> steps,
                       boolean learn, Runnable onStarted) {
        return run(new StreamProgram(lines), name, steps, learn, true, onStarted);
    }

    /**
     * Runs a program from the memory card when it will run there, otherwise streams it;
     * {@code resumable} keeps a resume record while it streams.
     */
    public boolean run(StreamProgram program, String name, List<String> steps,
                       boolean learn, boolean resumable, Runnable onStarted) {
        List<String> lines = program.lines();
        if (!connected || running() || lines.isEmpty()) return false;
        // Only learned jobs can go to the card, so frames and other unlearned runs are always
        // streamed.
        if (learn && cardWillRun()) {
            // A card run waits until the controller is identified.
            if (identity == null) {
                if (controllerUnknown()) refuseUnidentified("Start");
                else problem = "Makivo is still finding out which controller this is."
                        + " Try again in a moment.";
                changed();
                return false;
            }
            problem = null;
            lastResult = null;
            return card.start(new CardMode.Pending(
                    List.copyOf(lines), name, List.copyOf(steps), learn, onStarted));
        }
        return stream(lines, program, 0, 0, name, steps, learn, resumable, onStarted);
    }

    /** Streams a pending card job instead. */
    boolean stream(CardMode.Pending p) {
        // connected and running() are checked again here because the state can change between the
        // card being chosen and this fallback.
        boolean ok = connected && !running()
                && stream(p.lines(), new StreamProgram(p.lines()), 0, 0, p.name(), p.steps(),
                p.learn(), true, p.onStarted());
        if (!ok) changed();
        return ok;
    }

    /**
     * Streams {@code streamed}: the program from {@code startLine} on, after {@code preamble}
     * lines sent ahead of it.
     */
    boolean stream(List<String> streamed, StreamProgram program, int startLine, int preamble,
                   String name, List<String> steps, boolean learn,
                   boolean resumable, Runnable onStarted) {
        // A job is refused while another runs or when there are no lines; nothing is recorded.
        if (!connected || running() || streamed.isEmpty()) return false;
        if (controllerUnknown()) {
            // The refusal names "Frame" for frame runs so the notice shows what was blocked.
            refuseUnidentified("Frame".equals(name) ? "Frame" : "Start");
            changed();
            return false;
        }
        // The travel check; a warned program is sent again once the operator accepts.
        if (!preflight(streamed, name, () -> {
            if (!stream(streamed, program, startLine, preamble, name, steps, learn, resumable, onStarted))
                changed();
        })) {
            changed();
            return false;
        }
        stopAlert = null;
        // The copy kept is the lines actually streamed, preamble included.
        if (resumable) keepJobCopy(streamed, JobResumeStore.CopyKind.stream, name);
        problem = null;
        lastResult = null;
        jobName = name;
        jobStarted = clock.getAsDouble();
        pendingStart = onStarted;
        beginTiming(program.lines(), steps, learn, startLine, preamble);
        // Over a machine server the resume record isn't kept (resumable && !remote).
        beginResumeRecord(program, name, steps, startLine, preamble, resumable && !remote);
        // The laser-start line index is converted from program lines to streamed lines, which
        // include the preamble.
        connection.start(streamed, name, streamedLaserStart(program.laserStart(), startLine, preamble));
        changed();
        return true;
    }

    /** The learned time factor for the machine ({@link JobTimes#timeFactor}). */
    public double timeFactor(UUID machineID) {
        return JobTimes.timeFactor(defaults, machineID);
    }

    private void beginTiming(List<String> lines, List<String> steps, boolean learn) {
        beginTiming(lines, steps, learn, 0, 0);
    }

    /** A G2 or G3 word, in either case. */
    private static final Pattern arcLine =
            Pattern.compile("(?i)(^|[^A-Z0-9.])G0*[23](?![0-9.])");

    /** Whether {@code line} is an arc move (G2 or G3). */
    public static boolean isArcLine(String line) { return arcLine.matcher(line).find(); }

    /**
     * Where the program's first laser-on line falls in the streamed lines: {@code 0} when it's
     * at or before {@code startLine}; {@code null} when there's none.
     */
    static Integer streamedLaserStart(Integer laserStart, int startLine, int preamble) {
        if (laserStart == null) return null;
        // Example: laserStart 40, startLine 30, preamble 5 gives 5 + 10 = 15 in the streamed
        // lines; laserStart 20 with startLine 30 gives 0, because the laser is already on at the
        // start.
        return laserStart <= startLine ? 0 : preamble + (laserStart - startLine);
    }

    /**
     * Starts the progress estimate, tied to this job's token so a stale result is dropped.
     * Short jobs are estimated inline; long ones off the UI thread.
     */
    private synchronized void beginTiming(List<String> lines, List<String> steps,
                                         boolean learn, int startLine, int preamble) {
        // Every new job bumps the token, so a long estimate still running for an older job is
        // thrown away when it arrives.
        jobToken++;
        int token = jobToken;
        double factor = timeFactor(machineID);
        tracker = new JobProgressTracker(null, factor, startLine, preamble);
        runClock = new JobRunClock();
        progress = null;
        stepIDs = List.copyOf(steps);
        learnsTime = learn;
        jobMachineID = machineID;
        startedHere = true;
        // Copied into locals so the background estimate doesn't read fields the UI thread may
        // change.
        double rapid = rapidRate;
        // The estimate starts from the head's work position, or the origin when unknown.
        Vec3 start = status != null && status.workPosition != null
                ? status.workPosition
                : new Vec3(0, 0, 0);
        // Programs under 5000 lines are estimated on the calling thread; longer ones go to
        // ESTIMATOR.
        if (lines.size() < 5_000) {
            tracker = new JobProgressTracker(
                JobTimeEstimate.ofLines(lines, rapid, null, start), factor, startLine, preamble);
            return;
        }
        // A copy is handed to the estimator so later changes to the caller's list can't reach it.
        List<String> copy = List.copyOf(lines);
        ESTIMATOR.execute(() -> {
            JobTimeEstimate estimate = JobTimeEstimate.ofLines(copy, rapid, null, start);
            ui.execute(() -> {
                // Synchronized with beginTiming, which also changes jobToken and tracker.
                synchronized (this) {
                    if (jobToken != token) return; // Another job started: drop that estimate.
                    tracker = new JobProgressTracker(estimate, factor, startLine, preamble);
                    refreshProgress();
                }
                changed();
            });
        });
    }

    /**
     * Shows the job progress for a made-up job without running anything: an even estimate
     * over 1000 lines, at {@code fraction} of {@code seconds}.
     */
    public synchronized void previewJob(String name, double seconds, double fraction,
                                        boolean paused, List<String> steps) {
        int lines = 1000;
        double[] c = new double[lines];
        // Example: seconds 10 over 1000 lines gives 0.01 s, 0.02 s … 10 s; seconds under 1 are
        // counted as 1.
        for (int i = 0; i < lines; i++) c[i] = Math.max(1, seconds) * (i + 1) / lines;
        double f = Math.min(1, Math.max(0, fraction));
        jobToken++;
        tracker = new JobProgressTracker(new JobTimeEstimate(c), 1);
        runClock = new JobRunClock(f * Math.max(1, seconds), null);
        jobName = name;
        jobStarted = clock.getAsDouble(); lastResult = null;
        jobState = paused ? GrblConnection.JobState.paused : GrblConnection.JobState.running;
        total = lines;
        // Set 15 lines past the fraction, capped at the total: fraction 0.5 gives 515.
        acknowledged = Math.min(lines, (int) Math.round(f * lines) + 15);
        stepIDs = List.copyOf(steps);
        startedHere = true; learnsTime = false;
        progress = tracker.update(acknowledged, total, runClock.elapsed(clock.getAsDouble()), paused);
        changed();
    }

    /** Runs the job clock while a job runs and isn't held. */
    private void updateClock() {
        // Hold and Door stop the run clock, so paused time isn't counted as job time.
        boolean held = status != null
                && ("Hold".equals(status.baseState()) || "Door".equals(status.baseState()));
        boolean going = jobState == GrblConnection.JobState.running || card.runs();
        runClock.setRunning(going && !held, clock.getAsDouble());
    }

    /** Recomputes the progress: from the card's percentage for a card run started here, else from lines answered. */
    private synchronized void refreshProgress() {
        // A card run started here has no streamed line counts; its progress comes from the card's
        // reported percentage.
        if (card.startedHere() && jobState == GrblConnection.JobState.none) {
            progress = CardJob.progress(
                    card.sdPercent(),
                    tracker.estimatedTotal(),
                    runClock.elapsed(clock.getAsDouble()),
                    !runClock.isRunning());
            return;
        }
        if (jobState != GrblConnection.JobState.none && total > 0) {
            progress = tracker.update(acknowledged, total,
                    runClock.elapsed(clock.getAsDouble()), !runClock.isRunning());
            return;
        }
    }

    /** Refreshes the progress every second while a job runs. */
    private void startTicking() {
        // Only one tick timer runs; a second start while one is going does nothing.
        if (tickTimer != null) return;
        tickTimer = TIMER.scheduleAtFixedRate(() -> ui.execute(() -> {
            // A tick already queued when the timer was cancelled finds tickTimer null and does
            // nothing.
            if (tickTimer == null) return; // A stale tick after the job ended.
            refreshProgress();
            changed();
        }), 1000, 1000, TimeUnit.MILLISECONDS);
    }

    /** Stops the job timer and clears the job's progress. */
    private void endTiming() {
        if (tickTimer != null) tickTimer.cancel(false);
        tickTimer = null;
        runClock.setRunning(false, clock.getAsDouble());
        progress = null;
        stepIDs = List.of();
        startedHere = false;
        learnsTime = false;
    }

    /**
     * Records the actual time against the estimate, learns the time factor when asked, and
     * marks the job's plan steps done.
     */
    private void finishTiming() {
        double now = clock.getAsDouble();
        runClock.setRunning(false, now);
        double actual = runClock.elapsed(now);
        lastResult = JobTimeText.finished(actual, tracker.estimatedTotal());
        // Only a run that asked to learn, with a known machine and an estimate, updates the time
        // factor.
        if (learnsTime && jobMachineID != null && tracker.estimate != null) {
            String key = JobTimeLearning.key(jobMachineID);
            Double f = JobTimeLearning.updated(
                    defaults.contains(key) ? defaults.doubleValue(key, 1) : null,
                    actual, tracker.estimate.total());
            // A null result leaves the stored factor as it was.
            if (f != null) defaults.set(key, f);
        }
        List<String> steps = stepIDs;
        if (!(steps.isEmpty()) && onStepsFinished != null) onStepsFinished.accept(steps);
    }

    /** Keeps the computer awake while connected and running a job. */
    void updateKeepAwake() {
        if (keepAwake != null)
            keepAwake.set(connected && running(), ResumeText.keepAwakeReason(noun));
    }

    // ── Frame ───────────────────────────────────────────────────────

    /**
     * Lines that trace {@code bounds} with the laser off, at {@code feed}, then go to
     * {@code returnTo} when given.
     */
    static List<String> frameLines(Rect2   bounds, double feed, Vec2 returnTo) {
        String f = CFormat.fixed(feed, 0);
        // The frame turns the laser off (M5) and uses absolute millimetres, whatever modes the
        // machine was left in; the feed is set on the first G1 and carries to the rest.
        List<String> lines = new ArrayList<>(List.of(
                  "G90", "G21", "M5",
                                           "G0 " + xy(bounds.minX(), bounds.minY()),
                            "G1 " + xy(bounds.maxX(), bounds.minY()) +" F" + f,
                                               "G1 " + xy(bounds.maxX(), bounds.maxY()),
                            "G1 " + xy(bounds.minX(), bounds.maxY()),
                            "G1 " + xy(bounds.minX(), bounds.minY())
        ));
        if (returnTo != null) lines.add("G0 " + xy(returnTo.x(), returnTo.y()));
        List<String> out = new ArrayList<>();
        for (String l : lines) {
            // Lines that clean to nothing are left out of the frame.
            String command = Grbl.clean(l);
            if (command != null) out.add(command);
        }
        return out;
    }
    private static String xy(double x, double y) {
        return "X" + CFormat.fixed(x, 3) + " Y" + CFormat.fixed(y, 3);
    }

    /** Traces {@code bounds} at {@code feed}, then returns to {@code returnTo}. */
    public void frame(Rect2 bounds, double feed,Vec2 returnTo) {
        if (bounds.isEmpty()) return;
        // Frames are never learned or made resumable, and learn=false keeps them off the memory
        // card.
        run(new StreamProgram(frameLines(bounds, feed, returnTo)), "Frame", List.of(), false, false, null);
    }

    // ── Job control ─────────────────────────────────────────────────

    /** Pauses the current job. */
    public void pause()  { connection.pause(); }

    /** Resumes a paused job. */
    public void resume() { connection.resume(); }

    /** Stops the current job: a card run through the card, otherwise through the connection. */
    public void stop() {
        // The card decides first; only when it isn't stopping a card run does the connection get
        // the stop.
        if (card.stop()) return;
        connection.stop();
    }

    /** Lets the local connection stay silent for long. */
    void allowLongSilence(boolean allow) {
        if (transport.usb() instanceof GrblConnection local) local.allowLongSilence(allow);
    }

    /** The problem shown when contact is lost while the machine runs a job from its memory card. */
    public static String lostContactDuringCardRun(String noun) {
        return "Makivo lost contact with the " + noun + ". It keeps running the job"
                + " from its memory card; use the " + noun
                + "'s own stop button if you need to stop it. Connect again to follow it.";
    }

    /** Adds a line from the card run to the console. */
    void cardLog(String line) {
        console.append(new ConsoleEntry(line, ConsoleEntry.Kind.received));
        changed();
    }

    /** A card run started from here has begun. */
    void cardBegan(CardMode.Pending p) {
        if (p == null) return;
        jobName = p.name();
        jobStarted = clock.getAsDouble();
        lastResult = null;
        problem = null;
        beginTiming(p.lines(), p.steps(), p.learn());
        updateClock();
        startTicking();
        refreshProgress();
        if (p.onStarted() != null) p.onStarted().run();
        DemoMachine.jobStarted();
    }

    /** Found the machine already running {@code file} from its card; nothing is known about its lines. */
    void cardFoundRunning(String file) {
        jobName = file;
        lastResult = null;
        jobToken++;
        tracker = new JobProgressTracker(null, timeFactor(machineID));
        runClock = new JobRunClock();
        progress = null;
        stepIDs = List.of();
        learnsTime = false;
        startedHere = false;
        updateClock();
        startTicking();
    }

    /** The card run finished. */
    void cardFinished() {
        finishTiming();
        finishedCount++;
        jobStarted = null;
        endTiming();
    }

    /** The card run ended early, for {@code reason}. */
    void cardEnded(String reason) {
        lastResult = (jobName != null ? jobName : "Job") + " ended: " + reason;
        jobStarted = null;
        endTiming();
    }

    /** Drops the state of a card run that's no longer followed. */
    void cardLost() {
        jobStarted = null;
        endTiming();
    }

    /** The card run was stopped; {@code began} tells whether it had begun. */
    void cardStopped(boolean began) {
        if (began) cardEnded("Stopped.");
        else changed();
    }

    // ── Resume ──────────────────────────────────────────────────────

    /** The resume record, or {@code null}. */
    public JobResumeRecord resumeRecord() { return resumeRecord; }

    /** The program the resume record describes, or {@code null}. */
    public StreamProgram resumeProgram() { return resumeProgram; }

    /** The key resume records are stored under. */
    String resumeKey() { return noun; }

    public void resumeStore(JobResumeStore store) { resumeStore = store; }

    /** Shows the given resume record and program. */
    void showResume(JobResumeRecord record, StreamProgram program) {
        resumeRecord = record;
        resumeProgram = program;
        changed();
    }

    /**
     * The resume record to offer, or {@code null}: none, dismissed, a job running, nothing
     * answered yet, or a record for another machine.
     */
    public JobResumeRecord resumeOffer() {
        JobResumeRecord r = resumeRecord;
        // A record with nothing answered has nothing to resume from, so it isn't offered.
        if ((r == null || r.dismissed || running()) || r.acknowledged <= 0) return null;
        // A record with no machine, or a controller with no machine in use, is still offered; only
        // two different IDs rule it out.
        if (r.machineID != null && machineID != null && !r.machineID.equals(machineID)) return null;
        return r;
    }

    /** Where the job stopped ({@link ResumePoints#stopLine}), or {@code null} when the record doesn't match the program. */
    public ResumeStop resumeStop() {
        JobResumeRecord r = resumeRecord;
        StreamProgram p = resumeProgram;
        if ((r == null || p == null) || !r.matches(p)) return null;
        return ResumePoints.stopLine(p, r.acknowledged, r.position, r.startedAt);
    }

    /** Loads the stored resume record off the UI thread, unless a job has begun meanwhile. */
    public void loadResumeRecord() {
        JobResumeStore store = resumeStore;
        if (store == null) return;
        String key = resumeKey();
        RESUME_QUEUE.execute(() -> {
            JobResumeStore.Loaded loaded = store.load(key);
            if ((loaded == null)) return;
            ui.execute(() -> {
                // A record that loads after a resumable job has started would hide that job's own
                // record, so it is dropped.
                if ((resumeJob != null)) return;
                resumeRecord = loaded.record();
                resumeProgram = loaded.program();
                changed();
            });
        });
    }

    // ── Resume record while streaming ────────────────────────────────

    /**
     * Starts the resume record for a streamed job; the program's lines are written again only
     * when they differ from the last record's.
     */
    private void beginResumeRecord(StreamProgram program, String name, List<String> steps, int startLine, int preamble, boolean resumable) {
        if (!resumable) {
            resumeJob = null;
            return;
        }
        JobResumeRecord record = new JobResumeRecord(
                name, resumeKey(), machineID, flavor, steps, program,
                startLine, startLine, Instant.now());
        JobResumeRecord last = resumeRecord;
        // When the fingerprint and line count match the last record's, only the record is saved
        // and the program's lines aren't written again.
        boolean linesSaved = last != null && last.fingerprint.equals(record.fingerprint)
                && last.lineCount == record.lineCount;
        resumeJob = new ResumeJob(program, record, preamble, clock.getAsDouble());
        // The old offer is cleared while this job streams; resumeProgram already points at the new
        // program.
        resumeRecord = null;
        resumeProgram = program;
        JobResumeStore store = resumeStore;
        if (store == null) return;
        // The queue gets a copy, because the live record keeps changing on the UI thread while the
        // write waits.
        JobResumeRecord saved = record.copy();
        List<String> lines = program.lines();
        RESUME_QUEUE.execute(() -> {
            try {
                if (linesSaved) store.save(saved);
                else store.begin(saved, lines);
            } catch (IOException | RuntimeException ex) {
                JOB_LOG.warning("Resume record not saved: " + ex.getMessage());
            }
        });
    }

    /** The program lines answered so far, not counting the preamble. */
    private int programLinesAnswered(ResumeJob job) {
        // Example: startedAt 100, preamble 5, acknowledged 3 gives 100, because preamble answers
        // don't count; acknowledged 50 gives 145. The result never goes past lineCount.
        return Math.min(job.record.lineCount,
                job.record.startedAt + Math.max(0, acknowledged - job.preamble));
    }

    /** Updates the resume record on progress, saving it at most every {@link #resumeSaveInterval} seconds. */
    private void noteResumeProgress() {
        ResumeJob job = resumeJob;
        if (job == null) return;
        job.record.acknowledged = programLinesAnswered(job);
        if (progress != null) job.record.fraction = progress.fraction();
        double now = clock.getAsDouble();
        // Saves are limited to one every resumeSaveInterval seconds; acknowledged and fraction are
        // still updated in memory each time.
        if ((now - job.lastSave < resumeSaveInterval)) return;
        job.lastSave = now;
        job.record.updated = Instant.now();
        saveResumeRecord(job.record);
    }

    /** Saves where the streamed job ended early, and offers it for resuming. */
    private void resumeJobEnded(String reason) {
        ResumeJob job = resumeJob;
        if (job == null) return;
        resumeJob = null;
        job.record.acknowledged = programLinesAnswered(job);
        refreshProgress();
        if (progress != null) job.record.fraction = progress.fraction();
        if (status != null && status.workPosition != null) job.record.position = status.workPosition;
        job.record.ended = reason;
        job.record.updated = Instant.now();
        resumeRecord = job.record;
        resumeProgram = job.program;
        saveResumeRecord(job.record);
        JOB_LOG.info("Resume record: “" + job.record.job + "” stopped after line "
                + job.record.acknowledged + " of " + job.record.lineCount + ": " + reason);
    }

    /** The streamed job finished: its resume record is cleared. */
    private void resumeJobFinished() {
        if (resumeJob == null) return;
        resumeJob = null;
        resumeRecord = null;
        resumeProgram = null;
        JobResumeStore store = resumeStore;
        if (store == null) return;
        String key = resumeKey();
        RESUME_QUEUE.execute(() -> store.clear(key));
    }

    private void saveResumeRecord(JobResumeRecord record) {
        JobResumeStore store = resumeStore;
        if (store == null) return;
        JobResumeRecord copy = record.copy();
        RESUME_QUEUE.execute(() -> {
            try {
                store.save(copy);
            } catch (IOException | RuntimeException ex) {
                JOB_LOG.warning("Resume record not saved: " + ex.getMessage());
            }
        });
    }

    /** Stops offering the resume record; it's marked dismissed and saved. */
    public void dismissResume() {
        JobResumeRecord r = resumeRecord;
        if (r == null) return;
        r.dismissed = true;
        saveResumeRecord(r);
        changed();
    }

    /** Waits until every queued resume write is done. */
    void flushResumeRecord() {
        // The empty task runs after every write queued before it, so waiting on it waits for those
        // writes.
        try { RESUME_QUEUE.submit(() -> {}).get(); }
        catch (InterruptedException | ExecutionException ignored) {
        }
    }

    /** Runs the resume record's program again from the top. */
    public boolean startOver(Runnable onStarted) {
        JobResumeRecord r = resumeRecord;
        StreamProgram p = resumeProgram;
        if ((r == null || p == null) || !r.matches(p)) return false;
        // Worked out before run(), because a started job would make running() true.
        boolean viaCard = connected && !running() && cardWillRun();
        boolean ok = run(p, r.job, r.steps, true, true, onStarted);
        // Only a card run dismisses the record here; a streamed run replaces it through
        // beginResumeRecord.
        if (ok && viaCard) dismissResume();
        return ok;
    }

    /**
     * Runs a resumed job: from the memory card when it will run there, otherwise streamed
     * from the plan's line.
     *
     * @param plan the resumed lines ({@link ResumePoints}).
     * @param program the whole program being resumed.
     */
    public boolean runResumed(ResumePlan plan, StreamProgram program, String name,
                              List<String> steps, Runnable onStarted) {
        if (!connected || running() || plan.lines.isEmpty()) return false;
        if (cardWillRun()) {
            problem = null;
            lastResult = null;
            boolean ok = card.start(new CardMode.Pending(
                    plan.lines, name, List.copyOf(steps), false, onStarted));
            // The resumed card run isn't learned from (learn is false), because its lines are only
            // part of the program.
            if (ok) dismissResume();
            return ok;
        }
        // Streaming skips the card's identity wait and starts from the plan's line, after its
        // preamble lines.
        return stream(plan.lines, program, plan.line, plan.preambleCount(), name, steps, false, true, onStarted);
    }

    /** Program lines answered so far. */
    public synchronized int linesSent()  { return tracker.programLines(acknowledged); }
    /** The program's line total. */
    public synchronized int linesTotal() { return tracker.programLines(total); }

    // ── Console ──────────────────────────────────────────────────────

    /** Adds an entry to the console; status polls only when shown or asked for. */
    private void log(ConsoleEntry e) {
        if (e.isStatusPoll()) {
            // Only the reply to a typed "?" is shown while polls are hidden, and only the first
            // one after it.
            if (showNextStatus && e.kind() == ConsoleEntry.Kind.received) {
                showNextStatus = false;
                e = e.withStatusPoll(false); // The reply to a typed "?".
            } else if (!showStatusPolls) {
                return;
            }
        }
        console.append(e);
    }
    private void logError(String text) {
        console.append(new ConsoleEntry(text, ConsoleEntry.Kind.error));
    }

    /** Clears the console. */
    public void clearConsole() { console.clear(); changed(); }

    /** Sends a typed line and remembers it in the history. */
    public void sendTyped(String typed) {
        // A line goes into history even when it's refused or nothing is connected.
        history.add(typed);
        if (!connected) return;
        String refusal = ConsoleCommand.refusal(typed, running());
        if (refusal != null) { logError(refusal); changed(); return; }
        ConsoleCommand c = ConsoleCommand.parse(typed);
        if (c instanceof ConsoleCommand.Line l) send(l.line());
        else if (c instanceof ConsoleCommand.Realtime r) sendRealtime(r.realtime());
        changed();
    }

    /** The previous line in the history. */
    public String historyPrevious() { return history.previous(); }
    /** The next line in the history. */
    public String historyNext() { return history.next(); }

    /**
     * Sends a real-time command; while a job runs, hold, cycle start and reset go through
     * pause, resume and stop, and others are ignored.
     */
    private void sendRealtime(Grbl.Realtime r) {
        // While a job runs, real-time keys go through pause, resume and stop so the job's own
        // state follows; others are dropped.
        if (running()) {
            switch (r) {
                case feedHold   -> pause();
                case cycleStart -> resume();
                case softReset  -> stop();
                default         -> {}
            }
            return;
        }
        if (r == Grbl.Realtime.status) {
            console.append(new ConsoleEntry("?", ConsoleEntry.Kind.sent));
            showNextStatus = true;
        }
        connection.realtime(r);
    }

    /**
     * Runs a macro. While a job runs only its real-time lines are sent; on a network controller
     * its lines are sent at once; otherwise a {@link MacroRunner} sends them in turn.
     */
    public void run(Macro macro) {
        if (!connected) return;
        if (identifying()) {
            logError("Macro “" + macro.name() + "” wasn't run: Makivo is still finding out"
                    + " which controller this is. Try again in a moment.");
            changed();
            return;
        }
        // An unidentified controller gets only read-only lines and allowed real-time commands.
        if (controllerUnknown() && macro.lines().stream().anyMatch(line -> {
            ConsoleCommand parsed = ConsoleCommand.parse(line);
            if (parsed instanceof ConsoleCommand.Line command) {
                // An unidentified controller takes only read-only lines; Marlin has its own test,
                // and a network controller takes no lines at all.
                return family == ControllerFamily.marlin
                        ? !MarlinGate.isReadOnly(command.line())
                        : family == ControllerFamily.buildbotics
                        || !ControllerGate.isReadOnly(command.line());
            }
            if (parsed instanceof ConsoleCommand.Realtime command) {
                return !ControllerGate.allowsRealtime(command.realtime());
            }
            return false;
        })) {
            logError("Macro “" + macro.name() + "”: " + ControllerGate.refusedLine(macro.name()));
            refuseUnidentified("Macro “" + macro.name() + "”");
            changed();
            return;
        }
        if (macroRunning != null) {
            logError("“" + macro.name() + "” wasn't run: “" + macroRunning + "” is still running.");
            changed();
            return;
        }
        for (String l : macro.lines()) {
            String refused = ConsoleCommand.refusal(l, running());
            if (refused != null) { logError("Macro “" + macro.name() + "”: " + refused); changed(); return; }
        }
        // $ lines are GRBL-only; a macro with one is refused on any other family before anything
        // is sent.
        if (family != ControllerFamily.grbl && macro.lines().stream().anyMatch(l -> l.strip().startsWith("$"))) {
            logError("Macro “" + macro.name()+ "” wasn't run: " + family.label() + " doesn't use $ commands.");
            changed();
            return;
        }
        if (!flavor.answersSettings() && macro.lines().stream().anyMatch(l -> "$$".equals(Grbl.clean(l)))) {
            logError("Macro “" + macro.name() + "” wasn't run: this controller doesn't answer $$ (its settings are locked).");
            changed();
            return;
        }

        // While a job runs, only the macro's real-time lines are sent.
        if (running()) {
            for (String l : macro.lines())
                if (ConsoleCommand.parse(l) instanceof ConsoleCommand.Realtime r) sendRealtime(r.realtime());
            changed();
            return;
        }

        // Show the reply to a "?" in the macro.
        if (macro.lines().stream()
                .anyMatch(l -> ConsoleCommand.parse(l).equals(new ConsoleCommand.Realtime(Grbl.Realtime.status)))) {
            console.append(new ConsoleEntry("?", ConsoleEntry.Kind.sent));
            showNextStatus = true;
        }

        problem = null;

        // A network controller gets every line at once, not through a MacroRunner, and no macro is
        // recorded as running.
        if (family == ControllerFamily.buildbotics) {
            for (String l : macro.lines()) {
                ConsoleCommand c = ConsoleCommand.parse(l);
                if (c instanceof ConsoleCommand.Line x) connection.send(x.line());
                else if (c instanceof ConsoleCommand.Realtime r) sendRealtime(r.realtime());
            }
            changed();
            return;
        }

        macroRunning = macro.name();
        // The runner reports on its own thread; the outcome is handled on the UI thread, which
        // also clears macroRunning.
        MacroRunner runner = new MacroRunner(connection, macro, outcome -> ui.execute(() -> {
            macroRunning = null;
            macroRunner = null;
            if (outcome instanceof MacroRunner.Outcome.Failed f) {
                logError("Macro “" + macro.name() + "”: " + f.reason());
                problem = "Macro “" + macro.name() + "”: " + f.reason();
            }
            changed();
        }));
        macroRunner = runner;
        runner.start();
        changed();
    }

    // ── Travel check ─────────────────────────────────────────────────

    /** The travel prompt showing now, or {@code null}. */
    public TravelPrompt travelPrompt() { return travelPrompt; }

    /** The stop notice showing now, or {@code null}. */
    public MachineStopAlert stopAlert() { return stopAlert; }

    /**
     * Whether {@code lines} may be sent now. A blocked program is refused; a warned one is sent
     * only once accepted, through the prompt's action, which calls {@code retry}.
     */
    boolean preflight(List<String> lines, String name, Runnable retry) {
        GrblStatus s = status;
        TravelReport report = TravelCheck.check(
                lines,
                s != null ? s.machinePosition : null,
                s != null ? s.workOffset : null,
                settings,
                espFirmware(),
                workArea,
                rapidRate,
                timeFactor(machineID));
        MachineEventLog.note(report.logLine() + " (“" + name + "”, " + lines.size() + " lines)");
        Units units = displayUnits.get();

        final TravelVerdict verdict;
        {
            verdict = report.verdict();

            if (verdict instanceof TravelVerdict.Ok) {
                travelPrompt = null;
                return true;
            }

            if (verdict instanceof TravelVerdict.Blocked) {
                travelPrompt = new TravelPrompt(
                        TravelCheckText.blockedTitle(noun),
                        TravelCheckText.message(verdict, noun, units),
                        null);
                logError(TravelCheckText.blockedTitle(noun) + ". Nothing was sent.");
                return false;
            }

            int fingerprint = fingerprint(lines);
            // Only the program the operator last accepted with "Start anyway" passes; any change
            // to its lines gives a new fingerprint and a new warning.
            if (preflightAccepted != null && preflightAccepted == fingerprint) {
                travelPrompt = null;
                return true;
            }

            travelPrompt = new TravelPrompt(
                    TravelCheckText.warningTitle(noun),
                    TravelCheckText.message(verdict, noun, units),
                    () -> {
                        MachineEventLog.note("preflight: Start anyway (“" + name + "”)");
                        preflightAccepted = fingerprint;
                        travelPrompt = null;
                        retry.run();
                        changed();
                    });
        }
        return false;
    }

    /** Closes the travel prompt without acting on it. */
    public void dismissTravelPrompt() {
        travelPrompt = null;
        changed();
    }

    /** {@code true} for a local GRBL 1.1 connection reached over Wi-Fi; otherwise {@code null} (unknown). */
    Boolean espFirmware() {
        // null means unknown: only a local GRBL 1.1 connection to a card host counts as this
        // firmware.
        return card.host() != null && !remote && flavor == GrblFlavor.grbl11 ? Boolean.TRUE : null;
    }

    /** A fingerprint of a program, to recognize one the operator already accepted. */
    static int fingerprint(List<String> lines) {
        // Example: the size is mixed in, so two programs whose list hash codes happen to match
        // still differ unless their lengths match too.
        return 31 * lines.size() + lines.hashCode();
    }

    // ── Job copies and stops ─────────────────────────────────────────

    /** Keeps a copy of the streamed lines in the resume store. */
    void keepJobCopy(List<String> lines, JobResumeStore.CopyKind kind, String name) {
        if (lines.isEmpty()) return;
        StringBuilder text = new StringBuilder();
        for (String l : lines) text.append(l).append('\n');
        keepJobCopy(text.toString().getBytes(StandardCharsets.UTF_8), kind, name, null);
    }

    /** Keeps a copy of {@code data} in the resume store, off the UI thread. */
    void keepJobCopy(byte[] data, JobResumeStore.CopyKind kind, String name, String file) {
        JobResumeStore store = resumeStore;
        if (store == null) return;
        String key = resumeKey();
        RESUME_QUEUE.execute(() -> {
            try {
                store.keepCopy(data, key, kind);
                MachineEventLog.note("job: kept a copy of “" + name + "”"
                        + (file != null ? " (" + file + ")" : "")
                        + " as Resume/" + store.copyPath(key, kind).getFileName()
                        + ", " + data.length + " bytes");
            } catch (IOException | RuntimeException ex) {
                MachineEventLog.note("job: couldn't keep a copy of “" + name + "”: " + ex.getMessage());
            }
        });
    }

    /**
     * The machine stopped the job: an alarm with {@code code}, or a reset when {@code null}.
     * Shows a stop notice and logs where the job was.
     */
    void jobStopped(Integer code) {
        // The elapsed time is read before anything else, so the notice gives the time at the stop.
        double elapsed = runClock.elapsed(clock.getAsDouble());
        String job = card.runs() && card.jobName() != null ? card.jobName()
                : jobName != null ? jobName : "Job";
        String reason = MachineStopText.reason(code, elapsed, firmware());
        stopAlert = new MachineStopAlert(
                MachineStopText.title(noun),
                reason.substring(0, 1).toUpperCase(Locale.ROOT) + reason.substring(1) + ". "
                        + MachineStopText.advice(code, noun),
                Instant.now());
        StringBuilder position = new StringBuilder();
        GrblStatus s = status;
        if (s != null && s.machinePosition != null)
            position.append("; last MPos ").append(xyz(s.machinePosition));
        if (s != null && s.workPosition != null)
            position.append(", WPos ").append(xyz(s.workPosition));
        if (card.runs())
            position.append("; card file ").append(card.file())
                    .append(card.sdPercent() != null
                            ? " at " + CFormat.fixed(card.sdPercent(), 1) + "%"
                            : " (no SD progress reported)");
        else if (total > 0)
            position.append("; line ").append(acknowledged).append('/').append(total)
                    .append(" answered");
        int secs = CFormat.roundedInt(elapsed);
        MachineEventLog.note("job: “" + job + "” stopped: "
                + (code != null ? "ALARM:" + code + " (" + Grbl.alarmText(code, firmware()) + ")"
                : "the controller reset")
                + " at " + (secs / 60) + " min " + String.format(Locale.ROOT, "%02d", secs % 60) + " s"
                + position);
    }

    /** A card run ended while it wasn't followed; shows a stop notice and logs where the board is. */
    void cardEndedWhileAway(String job, String file, GrblStatus s) {
        stopAlert = new MachineStopAlert(MachineStopText.title(noun),
                MachineStopText.whileAway(noun) + " "
                        + MachineStopText.advice(2, noun),
                Instant.now());
        StringBuilder where = new StringBuilder();
        if (s.machinePosition != null) where.append("; MPos ").append(xyz(s.machinePosition));
        if (s.workPosition != null) where.append(", WPos ").append(xyz(s.workPosition));
        MachineEventLog.note("card: “" + job + "” (" + file
                + ") ended while Makivo wasn't watching; the board is in " + s.state + where);
    }

    private static String xyz(Vec3 p) {
        return CFormat.fixed(p.x(), 3) + "," + CFormat.fixed(p.y(), 3)
                + "," + CFormat.fixed(p.z(), 3);
    }

    /** Clears the stop notice. */
    void clearStopAlert() { stopAlert = null; }

    /** Dismisses the stop notice. */
    public void dismissStopAlert() { stopAlert = null; changed(); }

    /** The app came back to the foreground after {@code away} seconds; wakes a local connection. */
    public void appReturnedToForeground(double away) {
        if (!connected || remote) return;
        if (transport.usb() instanceof GrblConnection local) local.wake(away);
    }

    /** Handles a connection event. */
    synchronized void handle(GrblConnection.Event e) {
        if (e instanceof GrblConnection.Event.Connected) {
            connected = true;
            identity = null;
            controllerNotice = null;
            atToolChange = false;
            settingsDifferences = List.of();
            settingsMatched = null;
            matchedToken++;
            card.connected();
        } else if (e instanceof GrblConnection.Event.Disconnected d) {
            // A card run keeps going when the machine only stopped answering.
            boolean cardKeepsRunning = d.stoppedAnswering() && card.runs();
            connected = false;
            heldJog = null;
            settingsDifferences = List.of();
            settingsMatched = null;
            matchedToken++;
            onLaserNetwork = false;
            joining = false;
            pendingStart = null;
            identity = null;
            controllerNotice = null;
            atToolChange = false;
            // A macro still running is cancelled on disconnect; its outcome clears macroRunning.
            if (macroRunner != null) macroRunner.cancel();
            status = null;
            card.disconnected();
            // When the card run goes on, the lost-contact message replaces the connection's
            // reason.
            if ((cardKeepsRunning)) problem = lostContactDuringCardRun(noun);
            else if (d.reason() != null) problem = d.reason();
            // Only a dropped connection goes to the console as an error; a deliberate disconnect
            // doesn't.
            if ((d.stoppedAnswering() && problem != null)) logError(problem);
        } else if (e instanceof GrblConnection.Event.Welcome w) {
            banner = w.banner();
            card.controllerReset();
        } else if (e instanceof GrblConnection.Event.Status s) {
            status = s.status();
            // The last work position is recorded only while a streamed resumable job runs, so a
            // failed resume starts from where the head was.
            if ((resumeJob != null && jobState != GrblConnection.JobState.none) && s.status().workPosition != null) {
                resumeJob.record.position = s.status().workPosition;
            }
            card.status(s.status());
            // A card run is timed from status reports, since it sends no job events.
            if (card.runs() && jobState == GrblConnection.JobState.none) {
                boolean wasRunning = runClock.isRunning();
                updateClock();
                if (wasRunning != runClock.isRunning()) refreshProgress();
            }
            if (jobState != GrblConnection.JobState.none) {
                boolean wasRunning = runClock.isRunning();
                updateClock();
                if (wasRunning != runClock.isRunning()) refreshProgress();
            }
        } else if (e instanceof GrblConnection.Event.Settings settingsEvent) {
            settings = settingsEvent.settings();
            checkSettings();
            if (onRouterSettings != null) onRouterSettings.accept(settingsEvent.settings());
        } else if (e instanceof GrblConnection.Event.Console) {
            // Console lines come through the console listener.
        } else if (e instanceof GrblConnection.Event.Job j) {
            boolean changedState = j.state() != jobState;
            // The demo machine is told only on the change from no job to running.
            if ((changedState && jobState == GrblConnection.JobState.none) && j.state() == GrblConnection.JobState.running)
                DemoMachine.jobStarted();
            jobState        = j.state();
            // The pause and tool-change flags hold only while the job is paused.
            if ((j.state() != GrblConnection.JobState.paused)) { atProgramPause = false; atToolChange = false; }
            if ((j.state() != GrblConnection.JobState.none)) {
                acknowledged = j.acknowledged(); total = j.total();
                updateClock();
                startTicking();
                // Progress is recomputed on a state change or when there is none yet; otherwise
                // the once-a-second tick keeps it fresh.
                if ((changedState || progress == null)) refreshProgress();
                noteResumeProgress();
                // onStarted runs once, on the first job event after the start, then it's cleared.
                if ((pendingStart != null)) {
                    Runnable started = pendingStart;
                    pendingStart = null; started.run();
                }
            } else {
                endTiming();
            }
        } else if (e instanceof GrblConnection.Event.JobFinished) {
            finishTiming();
            finishedCount++;
            jobStarted = null;
            resumeJobFinished();
        } else if (e instanceof GrblConnection.Event.JobEnded endedEvent) {
            // This reason text is how a controller reset is told apart from other job endings, to
            // show a stop notice.
            if ("The controller reset. Start the job again when ready.".equals(endedEvent.reason())) jobStopped(null);
            lastResult = (jobName != null ? jobName : "Job") + " ended: " + endedEvent.reason();
            jobStarted = null;
            resumeJobEnded(endedEvent.reason());
        } else if (e instanceof GrblConnection.Event.LineError l
                && card.busy() && l.line().startsWith("$")) {
            // A rejected $ line during a card run isn't shown as a problem.
        } else if (e instanceof GrblConnection.Event.LineError rejected) {
            // The job counts as paused by the error unless the reason says the hold was lifted.
            boolean held = (jobState == GrblConnection.JobState.running || jobState == GrblConnection.JobState.heldOnError)
                    && !GrblConnection.saysLifted(rejected.reason());
            // A laser rejecting an arc (error 33-35) may switch that laser to straight lines.
            if ("laser".equals(noun) && (rejected.code() == 33 || rejected.code() == 34 || rejected.code() == 35)
                    && isArcLine(rejected.line()) && machineID != null && onCurvesRejected != null && onCurvesRejected.test(machineID)) {
                problem = "The laser rejected a curve ("
                        + "error:" + rejected.code() + ") on “" + rejected.line() + "”. "
                        + "Makivo now sends this laser's curves as short straight lines (Laser settings › "
                        + "Send curves as arcs). Stop this job and start it again.";
            } else {
                problem = "The " + noun + " rejected “" + rejected.line()
                        + "”: " + rejected.reason()
                        + (held ? " The job is paused; Resume to carry on or Stop." : "");
            }
        } else if (e instanceof GrblConnection.Event.Alarm a) {
            heldJog = null;
            problem = "Alarm " + a.code() + ": " + Grbl.alarmText(a.code(), firmware())
                    + " Use Unlock ($X) or Home ($H) to clear it.";
            // A streamed job or a card run that isn't already stopping gets a stop notice; an
            // alarm during a card stop doesn't.
            if ((jobState != GrblConnection.JobState.none && !card.busy())
                    || (card.runs() && !card.stopping()))
                jobStopped(a.code());
            card.alarm(Grbl.alarmText(a.code(), firmware()));
        } else if (e instanceof GrblConnection.Event.JobInfo info) {
            jobName    = info.name();
            // The start time is set back by the elapsed time the board reports, so a job joined
            // part-way shows its real start.
            jobStarted = clock.getAsDouble() - info.elapsed(); lastResult = null;
            // A job not started here is timed from the elapsed time the board reports.
            if (!startedHere) {
                jobToken++;
                tracker = new JobProgressTracker(null, timeFactor(machineID));
                runClock = new JobRunClock(info.elapsed(), null);
                stepIDs = List.of(); learnsTime = false;
            }
        } else if (e instanceof GrblConnection.Event.Problem p) {
            problem = p.message();
            // A problem before any job state arrives cancels the pending onStarted, so it never
            // runs for a start that failed.
            if ((jobState == GrblConnection.JobState.none)) pendingStart = null;
        } else if (e instanceof GrblConnection.Event.ProgramPause) {
            atProgramPause = true;
        } else if (e instanceof GrblConnection.Event.PositionUnits u) {
            if (onRouterUnits != null) onRouterUnits.accept(u.units(), machineID);
        } else if (e instanceof GrblConnection.Event.Identified id) {
            if ((!remote)) MachineEventLog.note("event: controller " + id.identity().name());
            identity = id.identity();
            controllerNotice = null;
        } else if (e instanceof GrblConnection.Event.Unidentified unidentified) {
            if ((!remote)) MachineEventLog.note("event: controller not identified"
                    + (unidentified.notice().refused() != null ? "; refused " + unidentified.notice().refused() : ""));
            controllerNotice = unidentified.notice();
            // When the controller isn't identified, a start that hasn't begun won't have its
            // onStarted run.
            if ((jobState == GrblConnection.JobState.none)) pendingStart = null;
        } else if (e instanceof GrblConnection.Event.ToolChange) {
            atToolChange = true;
        }
        changed();
    }
}
