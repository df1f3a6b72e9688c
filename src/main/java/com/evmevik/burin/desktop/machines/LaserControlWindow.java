/*
 * Builds and runs the desktop laser window: one stage with a machine picker, connection and Wi-Fi
 * help, controller advice cards, a jog and origin panel, the current job with its placement and
 * run buttons, and a console. The static show method keeps one instance per AppModel and builds a
 * new one when the model changes. Change notices from the model, the LaserController, the machine
 * library and the Wi-Fi checker all go to scheduleRefresh, which merges them into one refresh on
 * the FX thread. refresh reads the selected machine and the controller, pushes that state into
 * each control, and builds the job panel the first time it runs. Machine edits are saved back
 * through the library's update, which then triggers another refresh.
 */
package com.evmevik.burin.desktop.machines;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.cloudfiles.CloudFileKind;
import com.evmevik.burin.core.export.ToolpathReadiness;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.laser.LaserPlacement;
import com.evmevik.burin.core.laser.LaserPreset;
import com.evmevik.burin.core.laser.LaserSettingDifference;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.ControllerFamily;
import com.evmevik.burin.core.machine.ControllerFirmware;
import com.evmevik.burin.core.machine.GrblConnection;
import com.evmevik.burin.core.machine.GrblFlavor;
import com.evmevik.burin.core.machine.JobTimeText;
import com.evmevik.burin.core.machine.JogStream;
import com.evmevik.burin.core.machine.MachineCapabilities;
import com.evmevik.burin.core.machine.MachineFeature;
import com.evmevik.burin.core.machine.ResumeMachine;
import com.evmevik.burin.core.machine.StreamProgram;
import com.evmevik.burin.core.machine.WifiHelp;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.CardMode;
import com.evmevik.burin.desktop.model.CloudPick;
import com.evmevik.burin.desktop.model.Dialogs;
import com.evmevik.burin.desktop.model.ExportPlanner;
import com.evmevik.burin.desktop.model.JobFieldsModel;
import com.evmevik.burin.desktop.model.JobMachinesModel;
import com.evmevik.burin.desktop.model.JobTimes;
import com.evmevik.burin.desktop.model.LaserController;
import com.evmevik.burin.desktop.model.LaserJobs;
import com.evmevik.burin.desktop.model.MachineLibrary;
import com.evmevik.burin.desktop.model.ResumeSources;
import com.evmevik.burin.desktop.model.WifiHelpChecker;
import com.evmevik.burin.desktop.panels.AdviceCard;
import com.evmevik.burin.desktop.panels.CloudFilesDialog;
import com.evmevik.burin.desktop.panels.FieldAskDialog;
import com.evmevik.burin.desktop.panels.LaserMaterialSettingsDialog;
import com.evmevik.burin.desktop.panels.UI;
import com.evmevik.burin.desktop.panels.WifiHelpCard;
import com.evmevik.burin.desktop.platform.SystemWifiJoiner;
import com.evmevik.burin.kit.Fields;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Makes and runs the project's laser job. */
public final class LaserControlWindow {

	/** Key that names this window */
	public static final String id = "laser";

	/** File types offered when picking a G-code file to run */
	public static final Dialogs.FileType gcodeType = new Dialogs.FileType("G-code", List.of(
			"nc", "gcode", "gc", "ngc", "tap", "txt"));

	/** The open window, reused while the model stays the same */
	private static LaserControlWindow shared;

    private final AppModel model;
    private final MachineLibrary<LaserMachine> lasers;
    private final LaserController laser;
    private final Stage stage = new Stage();
    /**
     * Set while a refresh is queued on the FX thread, so further change notices in the meantime
     * queue nothing more. The queued task clears it before it calls refresh.
     */
    private boolean queued;

    // ----------------------- machines ----------------------------------

    private final ComboBox<LaserMachine> machinePicker = new ComboBox<>();
    /**
     * One-line summary under the picker giving size, maximum power, power mode and controller.
     * Written by refresh.
     */
    private final Label machineSummary = new Label();
    private final Button edit;
    private final MenuButton add = new MenuButton("Add Laser");
	/** The same three actions collapsed under one button, for when the window is too
	 * narrow to show them */
	private final MenuButton more = new MenuButton("\u2026");
	/**
	 * The add submenu inside the overflow button. refresh disables it along with the add button
	 * while the laser is connected.
	 */
	private final Menu moreAdd = new Menu("Add Laser");

    // ----------------------- the boxes ---------------------------------

    private final MachineControlParts.StatusChip chip;
    private final MachineControlParts.PositionReadout readout;
    private final MachineControlParts.ConnectionRow connection;
	/** The controller's last problem, in words */
	private final Label problem = new Label();
	/** Wi-Fi connection help */
	private final WifiHelpChecker wifiHelp;
	/** Shows the Wi-Fi help card */
	private final WifiHelpCard wifiCard;
    private final MachineControlParts.ControllerCards controllerCards;

	/** Shows where the laser's settings differ from Makivo's profile */
	private final VBox settingsCard = new VBox();
	/**
	 * What the settings card last showed. refreshSettingsCard compares these with the controller's
	 * current values and rebuilds the card only when one of the three has changed.
	 */
	private List<LaserSettingDifference> shownDifferences = List.of();
	private String shownMatched;
	private String shownName;
	/**
	 * Controls inside the current settings card. They are null when the card lists no differences,
	 * reset on each rebuild and created again by settingsCard.
	 */
	private Button updateMakivo;
	private Label waitForJob;
	/**
	 * Advice card with a Turn On button, shown when laser mode reads off and the firmware isn't
	 * FluidNC. fluidLaserModeRow is the same card without a button, shown for FluidNC.
	 */
	private final Node laserModeRow;
    private final Node fluidLaserModeRow;
    private final Button turnOn;

    /**
     * The four arrow buttons, kept in one list so refresh can enable them together and the close
     * handler can release any that are still held.
     */
    private final List<MachineControlParts.HoldJogButton> jogButtons;
	/** Keyboard jogging */
	private final MachineControlParts.JogKeys jogKeys;
    private final Button goOrigin;
    private final MachineControlParts.JogStepPicker stepPicker;
    private final Fields.NumberField feedRow;
	private final Button setOrigin;
	private final Button home;
	private final Button unlock;
	private final Label originNote = MachineControlParts.caption("");
	/** Notes on features this controller family can't do */
	private final ControllerFamilyViews.UnavailableNotes unavailable =
			new ControllerFamilyViews.UnavailableNotes(MachineFeature.home);
	private final Label jogHint = MachineControlParts.caption("");
	/**
	 * Empty until buildJob fills it on the first refreshJob.
	 */
	private final VBox jobBody = new VBox(10);
	private final MachineControlParts.Console console;
	/**
	 * True while refresh writes the picker's items and value, so the picker's listener doesn't
	 * take that for a user choice and save a selection.
	 */
	private boolean updatingPicker;
	/**
	 * The units the step picker was last given. refresh compares them with the model's units and
	 * passes on any change.
	 */
	private Units shownUnits;

    // ----------------------- the job -----------------------------------

    private final Label jobTitle = new Label();
    private final Label burns = MachineControlParts.caption("");
    private final Label estimate = new Label();
	/** A note on running the job on this laser */
	private final Label postNote = MachineControlParts.caption("");

	/** Where the job goes on the material */
	private final ComboBox<LaserPlacement.StartFrom> startFrom = new ComboBox<>();
	private final Label placementNote = MachineControlParts.caption("");
	/** Which point of the job is set at the start */
	private final GridPane anchors = new GridPane();
	/**
	 * One toggle per Anchor value, in enum order. Index i sits at column i mod 3, row i div 3 of
	 * the anchors grid.
	 */
	private final ToggleButton[] anchorButtons = new ToggleButton[LaserPlacement.Anchor.values().length];

	/** Shown when the placement needs the head's position */
	private final Label needsHead = MachineControlParts.caption(
			"\u24d8 Connect to the laser so Makivo knows where the head is.");

	/**
	 * Warning shown when the placed job reaches past the machine's work area.
	 */
	private final Label outside = MachineControlParts.caption("");
	/**
	 * Built in buildJob. refreshJob hides it when there is a program and refreshes it with the
	 * readiness when there isn't.
	 */
	private JobProgressViews.ToolpathReadinessNotices notices;

    /**
     * Null until buildJob runs. refreshJob checks this one button to build the whole job panel
     * exactly once.
     */
    private Button frameButton;
    private Button startButton;
    private Button pauseButton;
    private Button resumeButton;
    private Button stoppingButton;
    private Button stopButton;
    private Button runFileButton;
    private Button resumeFromButton;
	private ResumeViews.OfferCard offerCard;
	private TravelCheckViews.MachineStopCard stopCard;
	private TravelCheckViews.TravelPromptCard travelCard;
	private final JobProgressViews.JobProgressBlock progressBlock = new JobProgressViews.JobProgressBlock();
	private final JobProgressViews.WholeJobLine wholeJob = new JobProgressViews.WholeJobLine();
	private CardModeViews.CardBlock cardBlock;
    private Fields.NumberField frameSpeed;
	private VBox placementBox;

	/** The job program on screen, used by Frame */
	private LaserJobs.LaserProgram program;
    /**
     * Guards the start-from listener while refreshJob sets the combo's value, so syncing it
     * doesn't write the default back and schedule yet another refresh.
     */
    private boolean updatingStart;

	// ------------------------ opening ----------------------------------

	/** Raise the laser window, building it the first time this project asks */
	public static void show(Window owner, AppModel model) {
		// A new window is built when none exists or the project's model has changed. Otherwise the
		// same stage is reused, with its controls' state.
		if (shared == null || shared.model != model) {
			shared = new LaserControlWindow(owner, model);
		}
		shared.wifiHelp.windowOpened();
		shared.stage.show();
		shared.stage.toFront();
		// Refreshed directly rather than through scheduleRefresh, so the window is current the
		// moment it appears.
		shared.connection.refresh();
		shared.refresh();
		// One-shot requests from elsewhere in the app. Each flag is cleared before acting, so a
		// later show doesn't repeat it, and each dialog opens through runLater, after the window
		// is up.
		if (model.laserEditorRequest) {
			model.laserEditorRequest = false;
			// Copied into a local so the deferred task acts on this window even if shared is
			// replaced before the task runs.
			LaserControlWindow w = shared;
			Platform.runLater(() -> w.editLaser(w.machine()));
		}
		if (model.laserMaterialsRequest) {
			model.laserMaterialsRequest = false;
			LaserControlWindow w = shared;
			Platform.runLater(w::editMaterials);
		}
	}

	/**
	 * Builds every control except the job panel and lays them out in one scrolling column. It then
	 * installs keyboard jogging and the close handler, subscribes to the four change sources and
	 * draws once.
	 */
	private LaserControlWindow(Window owner, AppModel model) {
		this.model = model;
        lasers = model.lasers;
		this.laser = model.laserController;
		// Lets the controller ask which network to join
		laser.pickNetwork = (names, done) ->
				MachineEditors.pickNetwork(stage, laser.joiner, names, "laser", done);

        // ---- the machines ----

		stage.initOwner(owner);
		stage.setTitle("Laser Control");

		machinePicker.setMaxWidth(320);
		// Both the dropdown rows and the closed picker show only the machine's name.
		machinePicker.setCellFactory(list -> new MachineCell());
		machinePicker.setButtonCell(new MachineCell());
		// Only a real user pick reaches the library. The guard skips values written by refresh,
		// and null, which comes from clearing the list, is ignored.
		machinePicker.valueProperty().addListener((obs, old, selected) -> {
			if (!updatingPicker && selected != null) {
				lasers.setSelectedID(selected.id);
			}
		});
		edit = MachineControlParts.button("Edit\u2026", () -> editLaser(machine()));
		Button materials = MachineControlParts.button("Material Settings\u2026", this::editMaterials);
		UI.help(materials, "Power, speed and beam width by material: what laser toolpaths start from");

		add.getItems().setAll(addLaserItems());

		moreAdd.getItems().setAll(addLaserItems());
		MenuItem moreEdit = new MenuItem("Edit\u2026");
		moreEdit.setOnAction(e -> editLaser(machine()));
		MenuItem moreMaterials = new MenuItem("Material Settings\u2026");
		moreMaterials.setOnAction(e -> editMaterials());
		more.getItems().setAll(moreEdit, moreMaterials, moreAdd);
		more.setMinWidth(Region.USE_PREF_SIZE);
		UI.help(more, "Edit the laser, its settings, or add another");

		machineSummary.getStyleClass().add("caption");

        chip = new MachineControlParts.StatusChip(laser);
		HBox actions = new HBox(8, edit, materials, add);
		// Keeps each toolbar button at least as wide as its text, so narrowing the window makes
		// foldActions switch to the overflow button instead of squeezing the labels.
		for (Node n : actions.getChildren()) {
			((Region) n).setMinWidth(Region.USE_PREF_SIZE);
		}
        actions.setAlignment(Pos.CENTER_LEFT);
        // The spacer takes the free width, pushing the status chip and the buttons to the right
        // edge.
        HBox top = new HBox(12, machinePicker, MachineControlParts.spacer(), chip, actions, more);
        top.setAlignment(Pos.CENTER_LEFT);
		VBox machineRow = new VBox(3, top, machineSummary);

        // ---- the boxes ----

		connection = new MachineControlParts.ConnectionRow(laser, machine().port, "laser", this::connectNow);
        controllerCards = new MachineControlParts.ControllerCards(laser, () -> editLaser(machine()));
		// The checker reads the selected machine's connection each time it asks. It saves a joined
		// network through saveNetwork, reconnects through connectNow, and posts its work back onto
		// the FX thread.
		wifiHelp = new WifiHelpChecker(laser, "laser", () -> machine().connection, this::saveNetwork, this::connectNow,
				Platform::runLater);
		wifiCard = new WifiHelpCard(this::wifiAction);
		String wifiHook = WifiHelpChecker.hook();
		// When the Wi-Fi hook returns a value, the Wi-Fi card shows a preview built from it. The
		// SD-card hook below does the same for the card block and calls a job with an empty name
		// "Job".
		if (wifiHook != null) { wifiHelp.preview(wifiHook); }
		String sdHook = CardMode.hook();
		if (sdHook != null) { laser.card.preview(sdHook,
				model.project().job.name.isEmpty() ? "Job" : model.project().job.name); }
		problem.setWrapText(true);
		problem.setStyle("-fx-text-fill: #c93400;");

		// Sends $32=1 to turn laser mode on, then $$ so the controller reports its settings again.
		// Once laserMode no longer reads false, refresh hides this card.
		turnOn = MachineControlParts.button("Turn On", () -> { laser.send("$32=1"); laser.send("$$"); });
		laserModeRow = new AdviceCard(AdviceCard.Tone.tip, "Laser mode is off ($32=0)",
				"Makivo's files switch the beam off for travel anyway, but GRBL also pauses at "
					+ "every power change without it.", "info.circle", null, new HBox(turnOn));
		// FluidNC sets laser mode in its config file, so this card has no button
            fluidLaserModeRow = new AdviceCard(AdviceCard.Tone.tip, "Laser mode is off ($32=0)",
                    "Makivo's files switch the beam off for travel anyway, but GRBL also pauses at "
                        + "every power change without it. FluidNC turns laser mode on for a spindle of the Laser type "
                        + "in its config file; Makivo can't change $32 there.", "info.circle", null, null);

		// Each arrow passes a unit X or Y direction, scaled by the jog step. Up is +Y and right is
		// +X.
		MachineControlParts.HoldJogButton up = jog("\u2191", 0, 1);
		MachineControlParts.HoldJogButton left = jog("\u2190", -1, 0);
		MachineControlParts.HoldJogButton right = jog("\u2192", 1, 0);
		MachineControlParts.HoldJogButton down = jog("\u2193", 0, -1);
		jogButtons = List.of(up, left, right, down);
		// Switches to absolute mode before the rapid move, so X0 Y0 means the work origin rather
		// than a relative move of zero.
		goOrigin = MachineControlParts.help(MachineControlParts.button("\u25ce", () -> {
			laser.send("G90");
			laser.send("G0X0Y0");
		}), "Go to the job origin");
		HBox pad = MachineControlParts.jogPad(up, left, right, down, goOrigin, null, null);

		Units u = model.units();
		shownUnits = u;
		// Step and speed live in model defaults under laser.jogStep and laser.jogFeed, with 10 and
		// 3000 when unset. The jog buttons and keys read the same keys, so a change here applies
		// to the next jog.
		stepPicker = new MachineControlParts.JogStepPicker("Step",
				() -> model.defaults.doubleValue("laser.jogStep", 10),
				v -> model.defaults.set("laser.jogStep", v), u);
		feedRow = MachineControlParts.feedRow("Jog speed",
				() -> model.defaults.doubleValue("laser.jogFeed", 3000),
				v -> model.defaults.set("laser.jogFeed", v), model::units);

		// On GRBL, G10 L20 P1 X0 Y0 sets the first work coordinate system so the head's current
		// position reads X0 Y0. Other families go through the controller's setWorkPosition with Z
		// left as null.
		setOrigin = MachineControlParts.button("Set Origin Here", () -> {
			if (grbl()) { laser.send("G10L20P1X0Y0"); }
			else { laser.setWorkPosition(0.0, 0.0, null); }
		});
		setOrigin.setMaxWidth(Double.MAX_VALUE);
		// GRBL gets the raw $H command. Other families use the controller's home method.
		home = MachineControlParts.button("Home", () -> {
			if (grbl()) { laser.send("$H"); }
			else { laser.home(); }
		});
		unlock = MachineControlParts.help(MachineControlParts.button("Unlock", () -> {
			if (grbl()) { laser.send("$X"); }
			else { laser.unlock(); }
		}), "Clear an alarm ($X)");

		jogHint.setText(MachineControlParts.holdJogHint(true));
		VBox settings = new VBox(10, stepPicker, feedRow, jogHint);

		MachineControlParts.SideBySide padAndSettings =
				new MachineControlParts.SideBySide(pad, settings, -1, 0, 24, 260);
		readout = new MachineControlParts.PositionReadout(laser, false);

		VBox positionBox = MachineControlParts.card("Position", readout, padAndSettings, new Separator(),
				new VBox(8, setOrigin, new MachineControlParts.ButtonRow(home, unlock)), originNote,
				unavailable);
		VBox jobBox = MachineControlParts.card("Job", null, jobBody);
		MachineControlParts.SideBySide boxes =
				new MachineControlParts.SideBySide(positionBox, jobBox, MachineControlParts.Layout.positionWidth, 624, 16, 0);

        // Macros and family are read from the selected machine each time they are needed. Saving
        // macros copies the machine, gives the copy a fresh list and updates the library, which
        // triggers a refresh.
        console = new MachineControlParts.Console(laser, () -> machine().macros,
				() -> machine().family(), macros -> {
					LaserMachine m = machine().copy();
					m.macros = new ArrayList<>(macros);
					lasers.update(m);
				});

		VBox root = new VBox(16,
				machineRow,
				MachineControlParts.card("Connection", null, connection),
				wifiCard,
				problem,
				controllerCards,
				settingsCard,
				laserModeRow,
				fluidLaserModeRow,
				boxes,
				MachineControlParts.card(null, null, console),
				MachineControlParts.caption(
						"Wear glasses rated for your laser's wavelength, keep a fire extinguisher nearby, "
						+ "and never leave a running laser unattended."));
		root.setPadding(new Insets(MachineControlParts.Layout.padding));
		// The settings card starts hidden. refreshSettingsCard shows it once it has differences or
		// a match to report.
		shown(settingsCard, false);

		ScrollPane scroll = new ScrollPane(root);
		scroll.setFitToWidth(true);

		Scene scene = new Scene(scroll, 860, 760);
		// Takes the owner's stylesheets so the window matches the main window. Without an owner
		// scene the default styling stays.
		if (owner != null && owner.getScene() != null) {
			scene.getStylesheets().setAll(owner.getScene().getStylesheets());
		}
		stage.setScene(scene);
		stage.setMinWidth(560);
		stage.setMinHeight(560);
		// The toolbar folds or unfolds as the content width changes. The call below applies the
		// starting scene width once.
		root.widthProperty().addListener((obs, oldWidth, width) ->
				foldActions(actions, width.doubleValue()));
		foldActions(actions, scene.getWidth());
		MachineControlParts.growToFit(stage, scroll, root, console);

		// Keys jog under the same conditions as the buttons: connected, idle, no alarm and a known
		// controller. Both step suppliers read laser.jogStep, and the speed reads laser.jogFeed.
		jogKeys = MachineControlParts.JogKeys.install(stage, laser, false,
				() -> laser.connected() && !laser.running() && !laser.inAlarm() && !laser.controllerUnknown(),
				() -> model.defaults.doubleValue("laser.jogStep", 10),
				() -> model.defaults.doubleValue("laser.jogStep", 10),
				() -> model.defaults.doubleValue("laser.jogFeed", 3000));
		// On close, stop any jogging and cancel a laser run still waiting on its fields
		stage.setOnHidden(e -> {
			// Releasing the keys and every held button ends any jog in progress when the window
			// goes away.
			jogKeys.letGo(JogStream.StopReason.closed, true);
			for (MachineControlParts.HoldJogButton b : jogButtons) {
				b.release();
			}
			if (model.pendingFieldRun != null && model.pendingFieldRun.machine() == MachineKind.laser) {
				JobFieldsModel.cancelPendingFieldRun(model);
			}
		});

        // One Runnable is shared by all four sources. Each call only queues a refresh, so bursts
        // of notices cost a single redraw.
        Runnable listener = this::scheduleRefresh;
		model.addListener(listener);
        laser.addListener(listener);
        lasers.addListener(listener);
		wifiHelp.addListener(listener);
		refresh();
	}

	/** Save the chosen port to the profile and connect */
	private void connectNow() {
		// Tells the Wi-Fi checker first. Then it stores the controller's current port on the
		// selected profile and saves it, and connects with that profile.
		wifiHelp.connectClicked();
		LaserMachine m = machine();
		m.port = laser.port;
		lasers.update(m);
		laser.connect(m);
	}

	/** Save the network name to this laser's profile */
	private void saveNetwork(String ssid) {
		// Works on a copy, saves it, then hands the saved profile to the controller so it uses the
		// new network name.
		LaserMachine m = machine().copy();
		m.connection.ssid = ssid;
		lasers.update(m);
		laser.use(m);
	}

	private void wifiAction(WifiHelp.Button b) {
		// While a preview is showing, the card's buttons do nothing.
		if (wifiHelp.previewing()) { return; }
		switch (b.action()) {
		case openLocationSettings:
			// Only a SystemWifiJoiner can open location settings. With any other joiner this
			// action does nothing.
			if (laser.joiner instanceof SystemWifiJoiner j) { j.openLocationSettings(); }
			break;
		case findOnWifi:
			// Stores the found host on a copy of the profile, and the port only when one was
			// found, keeping the saved port otherwise.
			MachineEditors.findOnWifi(stage, (host, port) -> {
				LaserMachine m = machine().copy();
				m.connection.address = host;
				if (port != null) { m.connection.port = port; }
				lasers.update(m);
			});
			break;
		default:
			// Every other action is passed to the checker to handle.
			wifiHelp.act(b);
		}
	}

	/** The add-a-laser items, once for the button on the wide toolbar
	 * and once under the overflow button */
	private List<MenuItem> addLaserItems() {
		// GRBL and Marlin entries come first, then a separator, then the presets sorted by title.
		// Picking any entry adds a machine to the library and opens its editor.
		List<MenuItem> items = new ArrayList<>();
		MenuItem generic = new MenuItem("GRBL Laser");
		generic.setOnAction(e -> editLaser(lasers.add()));
		items.add(generic);
		MenuItem marlin = new MenuItem("Marlin Laser (MPCNC, LowRider)");
		marlin.setOnAction(e -> editLaser(lasers.add(LaserMachine.marlinLaser())));
		items.add(marlin);
		items.add(new SeparatorMenuItem());
		for (LaserPreset preset :
				DisplayOrder.sorted(LaserPreset.all, p -> p.title)) {
			MenuItem item = new MenuItem(preset.title);
			item.setOnAction(e -> {
				// A preset also brings its tools, which are merged into the tool library before
				// the machine is added.
				model.toolLibrary.merge(preset.tools);
				editLaser(lasers.add(preset.machine.get()));
			});
			items.add(item);
		}
		return items;
	}

	/** Swap in the overflow button when the window is narrow, and back again when it's
	 * wide. A width of zero means the window hasn't been measured yet */
	private void foldActions(HBox actions, double width) {
		// A width of 0 keeps the full toolbar. Any positive width below Layout.headerButtonsWidth
		// hides the buttons and shows the overflow menu, and a width exactly at the limit shows
		// the full toolbar.
		boolean fold = width > 0 && width < MachineControlParts.Layout.headerButtonsWidth;
		shown(actions, !fold);
		shown(more, fold);
	}

    /**
     * Wraps content in a titled pane that can't be collapsed.
     */
    static TitledPane box(String title, Node content) {
        TitledPane t = new TitledPane(title, content);
        t.setCollapsible(false);
        return t;
    }

    // --------------------- jogging -------------------------------------

	private MachineControlParts.HoldJogButton jog(String glyph, double dx, double dy) {
        // Z movement is 0. Step and speed are read from defaults on each press, so setting changes
        // apply without rebuilding the buttons.
        return new MachineControlParts.HoldJogButton(laser, glyph, dx, dy, 0,
				() -> model.defaults.doubleValue("laser.jogStep", 10),
				() -> model.defaults.doubleValue("laser.jogFeed", 3000));
    }

	// --------------------- reading the machine -------------------------

	/** The machine on screen, or a generic one if none is selected */
	private LaserMachine machine() {
		// Callers always get a usable profile, even when nothing is selected or the library is
		// empty.
		LaserMachine m = lasers.selected();
		return m != null ? m : LaserMachine.generic();
	}

	/** Is this laser's controller GRBL? */
	private boolean grbl() {
		// Decides between sending raw GRBL commands and calling the controller's own methods for
		// origin, homing and unlock.
		return machine().family() == ControllerFamily.grbl;
	}

	/**
	 * Start-from and anchor come from defaults. Where fromRawValue gives null, they fall back to
	 * jobOrigin and bottomLeft.
	 */
	private LaserPlacement placement() {
		LaserPlacement.StartFrom s = LaserPlacement.StartFrom.fromRawValue(
				model.defaults.string("laser.startFrom"));
		LaserPlacement.Anchor a = LaserPlacement.Anchor.fromRawValue(
				model.defaults.string("laser.anchor"));
		return new LaserPlacement(s != null ? s : LaserPlacement.StartFrom.jobOrigin,
				a != null ? a : LaserPlacement.Anchor.bottomLeft);
	}

	/** The traced outline's speed */
	private double frameFeed() {
		// Defaults to 3000 when unset, the same default as the jog speed.
		return model.defaults.doubleValue("laser.frameFeed", 3000);
	}

	private void editLaser(LaserMachine m) {
        // The id is captured now, so the editor's delete action removes the machine that was
        // opened.
        UUID id = m.id;
		MachineEditors.editLaser(stage, m, laser.settings(), laser.identity(), laser.joiner, model.defaults,
				this::editMaterials, lasers::update, () -> lasers.remove(id));
    }

	private void editMaterials() {
		// The dialog opens on the project job's species and the model's current units.
		LaserMaterialSettingsDialog.show(stage, model.toolLibrary, model.units(),
				model.project().job.species, null);
	}

    // --------------------- drawing -------------------------------------

	/** Keeps this from piling up one redraw per change */
    private void scheduleRefresh() {
        // Ten notices in one pulse queue one task. The flag clears before refresh runs, so changes
        // made during refresh queue another. A hidden window skips the refresh but still clears
        // the flag, and show refreshes directly when the window comes back.
        if (queued) { return; }
        queued = true;
        Platform.runLater(() -> {
            queued = false;
            if (stage.isShowing()) { refresh(); }
        });
    }

	/** Put everything on screen the way the controller and the job say */
    private void refresh() {
        LaserMachine machine = machine();
        // Hands the selected profile to the controller on every refresh, so the controller follows
        // the picker and any saved edits.
        laser.use(machine);
		boolean connected = laser.connected();
		boolean running = laser.running();

		// Items are replaced only when the sorted list differs, and the value only when it has
		// changed, so the combo box isn't reset needlessly. The flag covers both writes.
		updatingPicker = true;
		List<LaserMachine> all = DisplayOrder.sorted(lasers.machines(), m -> m.name);
		if (!machinePicker.getItems().equals(all)) {
            machinePicker.getItems().setAll(all);
		}
        LaserMachine sel = null;
		// Matches by id, so the picker selects the list's own object. If the machine in use is the
		// generic fallback, nothing matches and the picker stays empty.
		for (LaserMachine m : all) {
			if (m.id.equals(machine.id)) { sel = m; }
        }
        if (!Objects.equals(machinePicker.getValue(), sel)) {
            machinePicker.setValue(sel);
        }
        updatingPicker = false;
		// While connected, the machine can't be switched and no laser can be added.
		machinePicker.setDisable(connected);
		add.setDisable(connected);
		moreAdd.setDisable(connected);

        chip.refresh();
        readout.refresh();
		boolean marlin = machine.family() == ControllerFamily.marlin;
		// Marlin always shows S max 255 and M3 I. Other families show maxPower, then M4 when
		// dynamic power is on or M3 otherwise, then the controller name when known. For example, a
		// 400 by 400 GRBL laser with maxPower 1000, dynamic power and no controller model reads
		// "400 × 400 mm · S max 1000 · M4".
		machineSummary.setText(CFormat.fixed(machine.width, 0) + " \u00d7 " + CFormat.fixed(machine.height, 0)
				+ " mm \u00b7 S max " + (marlin ? "255 \u00b7 M3 I \u00b7 Marlin"
				: machine.maxPower + " \u00b7 " + (machine.usesDynamicPower() ? "M4" : "M3")
						+ (machine.controller == GrblFlavor.nextWave ? " \u00b7 Shark controller"
								: machine.controllerModel == null ? ""
										: " \u00b7 " + machine.controllerChoice().shortName())));

        connection.refresh();
		wifiHelp.update();
		wifiCard.show(wifiHelp.card(), wifiHelp.showsReachableLine());
		// The problem line is hidden while the Wi-Fi card is shown.
		boolean showProblem = laser.problem != null && !wifiHelp.showsCard();
		problem.setText(showProblem ? "\u26a0 " + laser.problem : "");
		problem.setVisible(showProblem);
		problem.setManaged(showProblem);

        controllerCards.refresh();
		// Laser mode counts as off only once the settings have said so
		boolean modeOff = laser.settings() != null
				&& Boolean.FALSE.equals(laser.settings().laserMode());
		// An unknown identity counts as not FluidNC, so the GRBL card with its Turn On button is
		// the one shown.
		boolean fluid = laser.identity() != null
				&& laser.identity().firmware() == ControllerFirmware.fluidNC;
		laserModeRow.setVisible(modeOff && !fluid);
		laserModeRow.setManaged(modeOff && !fluid);
        fluidLaserModeRow.setVisible(modeOff && fluid);
        fluidLaserModeRow.setManaged(modeOff && fluid);
        refreshSettingsCard(running);
		// Turn On sends settings, so it waits for an idle laser and a known controller.
		turnOn.setDisable(running || laser.controllerUnknown());

		// The step picker follows a change of units
		Units u = model.units();
		if (u != shownUnits) {
			shownUnits = u;
			stepPicker.setUnits(u);
		}
		stepPicker.refresh();
		feedRow.refresh();
		// Jogging needs a connected, idle laser that isn't in alarm and whose controller is known.
		// The same test is used by keyboard jogging.
		boolean canJog = connected && !running && !laser.inAlarm() && !laser.controllerUnknown();
		for (MachineControlParts.HoldJogButton b : jogButtons) {
			b.setDisable(!canJog);
			b.showHeld();
		}
		// Losing the right to jog in the middle of a press stops any key jog at once.
		if (!canJog) { jogKeys.letGo(JogStream.StopReason.disabled, false); }
		goOrigin.setDisable(!canJog);
		String corner = model.project().job.xyOrigin.label().toLowerCase(Locale.ROOT);
		MachineControlParts.help(setOrigin, "Make the head's current position the job's "
				+ corner + " corner");
		setOrigin.setDisable(!canJog);
		// Home is disabled when homing is off in the settings or the family can't home
        boolean homingOff = laser.settings() != null && !laser.settings().homingEnabled();
		// A non-null reason means this family can't home. The help text prefers that reason, then
		// the homing-off note, then the normal description.
		MachineCapabilities caps = MachineCapabilities.of(machine.family());
		String noHome = caps.reason(MachineFeature.home);
		home.setDisable(!connected || running || homingOff || noHome != null);
		MachineControlParts.help(home,
				noHome != null ? noHome
				: homingOff ? "Homing is off in this laser's settings ($22)"
				: "Run the homing cycle ($H)");
		// Unlock only needs a connection and no running job, since its purpose is to clear an
		// alarm.
		unlock.setDisable(!connected || running);
		MachineControlParts.help(unlock, marlin ? "Clear Marlin's stopped state (M999)"
				: "Clear an alarm ($X)");
		unavailable.update(caps);
        jogHint.setText(MachineControlParts.holdJogHint(true, false, caps.reason(MachineFeature.jogHold)));
		originNote.setText("Move the head to the material's " + corner + " corner (the job's XY zero), "
				+ "then Set Origin Here.");

		// Runs last before the console, after the machine and controller state above is up to
		// date.
		refreshJob(machine);

        console.refresh();
    }

	// --------------------- the settings card ---------------------------

	/** Show where Makivo's and the laser's settings differ, with the means of settling them.
	 * The card is rebuilt only when what it lists changes */
	private void refreshSettingsCard(boolean running) {
		// Three outcomes: a card listing the differences, a tick card with the matched message, or
		// an empty, hidden card.
		List<LaserSettingDifference> differences = laser.settingsDifferences();
		String matched = laser.settingsMatched();
		String name = machine().name;
		if (!differences.equals(shownDifferences) || !Objects.equals(matched, shownMatched)
				|| !Objects.equals(name, shownName)) {
			shownDifferences = differences;
			shownMatched = matched;
			shownName = name;
			updateMakivo = null;
			waitForJob = null;
			// Differences take priority over the matched message. With neither, the card is
			// emptied and hidden.
			if (!differences.isEmpty()) {
				settingsCard.getChildren().setAll(settingsCard(differences, name));
			} else if (matched != null) {
				settingsCard.getChildren().setAll(new AdviceCard(AdviceCard.Tone.tip,
						matched, null, "checkmark.circle.fill", null, null));
			} else {
				settingsCard.getChildren().clear();
			}
			shown(settingsCard, !settingsCard.getChildren().isEmpty());
		}
		// These two follow the running state on every refresh, even when the card isn't rebuilt.
		if (waitForJob != null) { shown(waitForJob, running); }
		if (updateMakivo != null) {
			updateMakivo.setDisable(running);
			String tip = running ? "Wait for the job to finish"
					: "Copy the laser's settings into this laser's profile";
			// Only reset the tooltip when its text has changed
			if (updateMakivo.getTooltip() == null
					|| !tip.equals(updateMakivo.getTooltip().getText())) {
				MachineControlParts.help(updateMakivo, tip);
			}
		}
	}

	/** The card itself: one row per difference and two answers */
	private AdviceCard settingsCard(List<LaserSettingDifference> differences, String name) {
		GridPane rows = new GridPane();
		rows.setHgap(18);
		rows.setVgap(4);
		rows.setPadding(new Insets(2, 0, 2, 0));
		// Row i holds the setting's label in column 0 and its change in bold in column 1.
		for (int i = 0; i < differences.size(); i++) {
			LaserSettingDifference d = differences.get(i);
			Label label = new Label(d.label());
			Label change = new Label(d.change());
			label.setStyle("-fx-font-size: 13px;");
			change.setStyle("-fx-font-size: 13px; -fx-font-weight: bold;");
			rows.add(label, 0, i);
			rows.add(change, 1, i);
		}
		Label untouched = new Label("Nothing is changed on the laser.");
		untouched.setWrapText(true);
		untouched.setStyle("-fx-font-size: 13px; -fx-text-fill: rgba(0,0,0,0.55);");
		// Update copies the laser's values into the profile. Not now declines them. Both are
		// handled by the controller.
		updateMakivo = MachineControlParts.button("Update Makivo", laser::updateMakivoToMatch);
		updateMakivo.setStyle("-fx-base: -fx-default-button;");
		Button notNow = MachineControlParts.button("Not now", laser::declineSettings);
		HBox buttons = new HBox(8, updateMakivo, notNow);
		buttons.setAlignment(Pos.CENTER_LEFT);
		buttons.setPadding(new Insets(4, 0, 0, 0));
		waitForJob = new Label("You can update once the job ends.");
		waitForJob.setWrapText(true);
		waitForJob.setStyle("-fx-font-size: 13px; -fx-text-fill: rgba(0,0,0,0.55);");
		// Starts hidden. refreshSettingsCard shows it only while a job is running.
		shown(waitForJob, false);
		VBox actions = new VBox(8, rows, untouched, buttons, waitForJob);
		return new AdviceCard(AdviceCard.Tone.tip,
				"Your laser's settings differ from Makivo's",
				settingsMessage(name),
				"arrow.clockwise.circle", null, actions);
	}

	/** The message naming the profile that will be updated */
	public static String settingsMessage(String laserName) {
		// Public so other code can show the same wording for the profile being updated.
		return "Makivo will update its settings for \u201c" + laserName
				+ "\u201d to match the laser.";
	}

	/** Show or hide a control along with the space it takes */
	static void shown(Node n, boolean visible) {
		// Setting managed along with visible lets hidden controls give up their layout space, not
		// just turn invisible.
		n.setVisible(visible);
		n.setManaged(visible);
	}

    // --------------------- the job -------------------------------------

	private void buildJob() {
		// Builds the job panel once. refreshJob later fills in its text, visibility and enabled
		// states.
		notices = new JobProgressViews.ToolpathReadinessNotices(model,
				ToolpathReadiness.Place.control, false);

		jobTitle.setStyle("-fx-font-weight: bold;");
		// Sorted by label
		startFrom.getItems().setAll(
				DisplayOrder.sorted(List.of(LaserPlacement.StartFrom.values()),
						LaserPlacement.StartFrom::label));
		startFrom.setCellFactory(list -> new ListCell<>() {
			@Override
			protected void updateItem(LaserPlacement.StartFrom item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty || item == null ? null : item.label());
			}
		});
		// The closed combo uses a cell from the same factory, so it shows the label rather than
		// the enum's default text.
		startFrom.setButtonCell(startFrom.getCellFactory().call(null));
		startFrom.setMaxWidth(240);
        // A user choice saves the raw value and redraws. Writes made by refreshJob are skipped by
        // the guard.
        startFrom.valueProperty().addListener((obs, old, value) -> {
            if (!updatingStart && value != null) {
                model.defaults.set("laser.startFrom", value.rawValue);
                scheduleRefresh();
            }
        });

        anchors.setHgap(2);
        anchors.setVgap(2);
        anchors.setPadding(new Insets(3));
        anchors.setStyle("-fx-border-color: #b0b0b0; -fx-border-radius: 3;");
        ToggleGroup g = new ToggleGroup();
        LaserPlacement.Anchor[] all = LaserPlacement.Anchor.values();
		// Anchors fill a grid three wide in enum order. For example, index 4 goes to column 1, row
		// 1, and index 2 to column 2, row 0.
		for (int i = 0; i < all.length; i++) {
            LaserPlacement.Anchor a = all[i];
            ToggleButton b = new ToggleButton("\u25cb");
			b.setToggleGroup(g);
			b.setStyle("-fx-font-size: 9px; -fx-padding: 1 3 1 3; -fx-background-color: transparent;");
            // The click only saves the default. refreshJob sets which button is selected and its
            // filled or hollow circle.
            b.setOnAction(e -> {
                model.defaults.set("laser.anchor", a.rawValue);
                scheduleRefresh();
            });
            anchorButtons[i] = b;
            anchors.add(b, i % 3, i / 3);
        }
		Tooltip.install(anchors, new Tooltip("Which point of the job sits at the start position"));
		Label startLabel = new Label("Start from");
		startLabel.getStyleClass().add("form-label");
		HBox startRow = new HBox(6, startLabel, MachineControlParts.spacer(), startFrom);
		startRow.setAlignment(Pos.CENTER_LEFT);
		VBox left = new VBox(4, startRow, placementNote);
		HBox.setHgrow(left, Priority.ALWAYS);
		HBox placementRow = new HBox(12, left, anchors);
		placementBox = new VBox(placementRow);

		outside.setStyle("-fx-text-fill: #c93400;");

		// Traces the bounds of the program from the last refreshJob at the frame speed, starting
		// from the head's position. With no program the click does nothing.
		frameButton = MachineControlParts.help(MachineControlParts.button("Frame", () -> {
			if (program != null) {
				laser.frame(program.bounds(), frameFeed(), laser.head());
			}
		}), "Trace the job's outline with the laser off, then come back");
		// Start first asks for any job fields. Then it builds the program again with the last flag
		// true, where refreshJob passes false, and streams it with the job name, step ids and the
		// text-counter callback.
		startButton = MachineControlParts.button("Start", () -> JobFieldsModel.askingFields(model, MachineKind.laser,
			r -> FieldAskDialog.show(stage, model, r),
			() -> {
				LaserJobs.LaserProgram p = LaserJobs.laserProgram(model, machine(), placement(), laser.head(), true);
				if (p != null) {
					laser.run(new StreamProgram(p.lines(), p.toolpathStarts(), null), model.project().job.name,
							JobTimes.laserStepIDs(model, machine()), true, true, model::advanceTextCounter);
				}
			}));
		pauseButton = MachineControlParts.button("Pause", laser::pause);
		resumeButton = MachineControlParts.button("Resume", laser::resume);
		stoppingButton = new Button("Stopping\u2026");
		stoppingButton.setDisable(true);
		stopButton = MachineControlParts.help(MachineControlParts.button("Stop", laser::stop),
				"Stop the machine and switch the laser off");
		stopButton.setStyle("-fx-text-fill: #d70015;");
        for (Button b : List.of(startButton, pauseButton, resumeButton)) {
            b.setStyle("-fx-base: -fx-default-button;");
        }
		resumeFromButton = MachineControlParts.help(
				MachineControlParts.button("Resume from\u2026", this::openResume),
				"Start the job partway through: where it stopped, at a toolpath or pass, or from a line");
		// Offers to resume through the resume dialog, or to start over with no program given.
		offerCard = new ResumeViews.OfferCard(laser, this::openResume, () -> laser.startOver(null));
		stopCard = new TravelCheckViews.MachineStopCard(laser);
		travelCard = new TravelCheckViews.TravelPromptCard(laser);

		MachineControlParts.ButtonRow buttons = new MachineControlParts.ButtonRow(frameButton, startButton,
				pauseButton, resumeButton, stoppingButton, stopButton);
		estimate.setWrapText(true);
		estimate.setStyle(JobProgressViews.digitsStyle(13, "rgba(0, 0, 0, 0.5)"));

        runFileButton = MachineControlParts.button("Run G-code File\u2026", this::runFile);
		frameSpeed = MachineControlParts.feedRow("Frame speed", this::frameFeed,
				v -> model.defaults.set("laser.frameFeed", v), model::units);
		frameSpeed.field().setPrefColumnCount(5);

		MachineControlParts.ButtonRow fileRow = new MachineControlParts.ButtonRow(resumeFromButton, runFileButton);
		// Changing the card option saves runFromCard on a copy of the selected machine.
		cardBlock = new CardModeViews.CardBlock(laser, v -> {
			LaserMachine m = machine().copy();
			m.runFromCard = v;
			lasers.update(m);
		});

		jobBody.setSpacing(12);
		postNote.setWrapText(true);
		VBox summary = new VBox(4, jobTitle, burns, estimate, postNote);
		// The summary box follows jobTitle's visibility, so hiding the title in refreshJob also
		// hides the burns, estimate and note lines.
		summary.visibleProperty().bind(jobTitle.visibleProperty());
		summary.managedProperty().bind(jobTitle.managedProperty());
		jobBody.getChildren().setAll(summary, placementBox,
				needsHead, outside, MachineControlParts.emptyState("rays", notices),
				offerCard, stopCard, travelCard, cardBlock,
				buttons, progressBlock, wholeJob, new Separator(), fileRow, frameSpeed);
	}

	/** Put the job and its buttons on screen */
    private void refreshJob(LaserMachine machine) {
		// The first call builds the panel, so every control below exists from here on.
		if (frameButton == null) { buildJob(); }

		LaserPlacement placement = placement();
		// The preview program is rebuilt on every refresh from the current machine, placement and
		// head position, and is null when there is no job to burn.
		program = LaserJobs.laserProgram(model, machine, placement, laser.head(), false);
		ToolpathReadiness readiness = ExportPlanner.toolpathReadiness(model, MachineKind.laser);
		boolean has = program != null;

		shown(jobTitle, has);
		shown(burns, has);
		shown(estimate, has && !laser.running());
		shown(placementBox, has);
		// With a program the readiness notices are hidden. Without one they explain what is
		// missing.
		if (has) {
            shown(notices, false);
		} else {
            notices.refresh(readiness);
        }
        shown(needsHead, has && program.needsHead());

		boolean out = false;
		if (has) {
			jobTitle.setText(program.toolpaths() + " laser toolpath" + (program.toolpaths() == 1 ? "" : "s")
					+ " from \u201c" + model.project().job.name + "\u201d");
			burns.setText("Burns " + CFormat.fixed(program.bounds().width(), 1) + " \u00d7 "
					+ CFormat.fixed(program.bounds().height(), 1) + " mm");
			estimate.setText(JobTimeText.estimated(program.seconds()));
			// No work-area check when placed at the head's current position or while the head is unknown
			Rect2 b = program.extent();
			// Uses a 0.01 mm tolerance. On a 400 by 300 machine, a max X of 400.01 passes and
			// 400.02 warns, and a min Y of -0.005 passes.
			out = !program.needsHead() && placement.startFrom != LaserPlacement.StartFrom.currentPosition
					&& (b.maxX() > machine.width + 0.01 || b.maxY() > machine.height + 0.01
							|| b.minX() < -0.01 || b.minY() < -0.01);
			outside.setText("\u26a0 Parts of the job are outside the origin's "
					+ (int) machine.width + " \u00d7 " + (int) machine.height
					+ " mm work area. Check the origin and the laser's size.");
		}
		shown(outside, out);

        // A run note appears only with a program, and only when JobMachinesModel has one for this
        // machine.
        String note = has ? JobMachinesModel.laserRunNote(model, machine) : null;
		shown(postNote, note != null);
		if (note != null) { postNote.setText("\u24d8 " + note); }

        // Writes the combo under the guard, and only when the value differs.
        updatingStart = true;
		if (startFrom.getValue() != placement.startFrom) {
			startFrom.setValue(placement.startFrom);
		}
        updatingStart = false;
        placementNote.setText(placementNote(placement.startFrom));
        // Anchors matter only when placing by a point, so they are hidden for jobOrigin.
        shown(anchors, placement.startFrom != LaserPlacement.StartFrom.jobOrigin);
		LaserPlacement.Anchor[] all = LaserPlacement.Anchor.values();
		for (int i = 0; i < all.length; i++) {
            // The selected anchor is shown as a filled circle and the rest as hollow ones.
            anchorButtons[i].setSelected(placement.anchor == all[i]);
            anchorButtons[i].setText(placement.anchor == all[i] ? "\u25cf" : "\u25cb");
        }

        // ready covers the machine alone. runnable also needs a program that doesn't depend on an
        // unknown head position.
        boolean ready = laser.connected() && !laser.running() && !laser.inAlarm();
		boolean runnable = ready && has && !program.needsHead();
		frameButton.setDisable(!runnable);
		// Frame and Start need the same ready machine and placed job
		startButton.setDisable(!runnable);
		// While a field-asking run for the laser is pending, Start says it is waiting. Otherwise
		// the readiness supplies the label.
		startButton.setText(model.pendingFieldRun != null
				&& model.pendingFieldRun.machine() == MachineKind.laser
				? "Starting when ready\u2026" : readiness.buttonLabel("Start"));

		// The buttons follow the job's state
		GrblConnection.JobState state = laser.jobState();
		// Start shows only with no job and an idle SD card. Resume also covers a job held on
		// error.
		shown(startButton, state == GrblConnection.JobState.none && !laser.card.busy());
		shown(pauseButton, state == GrblConnection.JobState.running);
		shown(resumeButton,
				state == GrblConnection.JobState.paused || state == GrblConnection.JobState.heldOnError);
		shown(stoppingButton, state == GrblConnection.JobState.stopping || laser.card.stopping());
		// Stop stays enabled whenever connected, whatever the job state.
		stopButton.setDisable(!laser.connected());
		cardBlock.refresh(machine.runFromCard);
		offerCard.refresh();
		stopCard.refresh();
		travelCard.refresh();

		// Resuming needs a usable job or an earlier program to resume
		resumeFromButton.setDisable(laser.running() || (program == null || program.needsHead())
				&& laser.resumeProgram() == null);

		progressBlock.refresh(laser);
		wholeJob.refresh(model);

		// Running a file of your own needs a ready laser
		runFileButton.setDisable(!ready);

		frameSpeed.refresh();
	}

	/** Plain words for where the job is placed */
	private String placementNote(LaserPlacement.StartFrom s) {
		// The switch covers every StartFrom value. Only jobOrigin names the corner from the
		// project's XY origin.
		return switch (s) {
			case jobOrigin -> "The material's "
					+ model.project().job.xyOrigin.label().toLowerCase(Locale.ROOT)
					+ " corner sits at the origin you set.";
			case userOrigin -> "The marked point of the burn area sits at the origin you set.";
			case currentPosition -> "The marked point of the burn area sits wherever the head is now.";
		};
	}

	/** Open the dialog for starting the job partway through */
	private void openResume() {
		// Returns quietly when ResumeSources offers no request. The machine setup receives only
		// the safe Z, and the resumed run gets the source's name and steps.
		LaserMachine m = machine();
		ResumeSources.Request request =
				ResumeSources.laser(model, m, placement(), laser);
		if (request == null) { return; }
		ResumeViews.show(stage, laser, request, model.project().job.units,
				(safeZ, plunge) -> ResumeMachine.laser(m, safeZ),
				(plan, program, source) -> laser.runResumed(
						plan, program, source.name(), source.steps(), null));
	}

	/** The SD card block */
	public CardModeViews.CardBlock cardBlock() { return cardBlock; }

    // --------------------- running your own file -----------------------

	/** Pick a G-code file, local or from the cloud, and run it */
	private void runFile() {
		// Opens the cloud picker, limited to G-code files. Its local option shows an open dialog
		// and runs the first chosen file, while a cloud pick goes straight to runFile(Path).
		CloudFilesDialog.choose(stage, model, new CloudPick(
				"Run a G-code File", "Run", Set.of(CloudFileKind.gcode), null,
				() -> {
					List<Path> urls = model.dialogs.open(List.of(gcodeType), false,
							"Choose a G-code file to run");
					if (!urls.isEmpty()) { runFile(urls.get(0)); }
				},
				this::runFile));
	}

	/** Read a G-code file and run it as written */
	private void runFile(Path url) {
		// Runs the file as written, with no step ids and no counter callback. The file is recorded
		// as imported G-code only when reading succeeds.
		StreamProgram program = readFile(url, laser);
		if (program == null) { return; }
		laser.run(program, url.getFileName().toString(), List.of(), true, true, null);
		model.cloudFiles.imported(url, CloudFileKind.gcode);
	}

	/** The lines of a G-code file, or null if it can't be used */
	static List<String> readProgram(Path url, LaserController c) {
		// Used by other code that needs just the lines. It reports problems on the controller the
		// same way.
		StreamProgram p = readFile(url, c);
		return p == null ? null : p.lines();
	}

	/** Reads a G-code file as UTF-8, falling back to Latin-1; problems are reported on the controller */
	static StreamProgram readFile(Path url, LaserController c) {
		String text;
		try {
			// The strict decoder throws on malformed bytes, unlike new String with UTF-8. Latin-1
			// maps every byte to a character, so a file in a single-byte encoding still opens.
			byte[] data = Files.readAllBytes(url);
			try {
				text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
			} catch (CharacterCodingException e) {
				text = new String(data, StandardCharsets.ISO_8859_1);
			}
		} catch (IOException e) {
			// The fallback above can't fail, so anything here is a real read failure
			c.problem = "Couldn't read " + url.getFileName() + ".";
			c.changed();
			return null;
		}
		// A file that imports to no lines is treated like a read failure: the problem is set,
		// listeners are told, and null is returned.
		StreamProgram program = StreamProgram.ofImportedText(text);
		if (program.lines().isEmpty()) {
			c.problem = url.getFileName() + " has no G-code in it.";
			c.changed();
			return null;
		}
		return program;
	}

	/** Only the name goes on screen */
	private final class MachineCell extends ListCell<LaserMachine> {
        @Override
        protected void updateItem(LaserMachine item, boolean empty) {
            super.updateItem(item, empty);
			setText(empty || item == null ? null : item.name);
        }
    }
}
