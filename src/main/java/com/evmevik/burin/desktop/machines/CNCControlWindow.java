/*
 * Builds and drives the router control window, kept as one shared instance per AppModel. The
 * constructor lays out the machine picker, connection, position and jog, spindle, job and console
 * sections, then hangs one listener on the model, the controller, the machine library and the
 * Wi-Fi helper. Every change funnels through scheduleRefresh, which queues one refresh on the FX
 * thread. Refresh re-reads the selected machine, hands it to the controller and updates each
 * section; refreshSpindle and refreshJob rebuild their nodes only when a string key of their
 * inputs changes. Starting a run passes through the job's field prompts and a manual-spindle
 * confirmation before the controller streams it.
 */
package com.evmevik.burin.desktop.machines;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.ZOrigin;
import com.evmevik.burin.core.catalog.CatalogEntry;
import com.evmevik.burin.core.cloudfiles.CloudFileKind;
import com.evmevik.burin.core.export.ToolpathReadiness;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.ControllerFamily;
import com.evmevik.burin.core.machine.Grbl;
import com.evmevik.burin.core.machine.GrblConnection;
import com.evmevik.burin.core.machine.GrblFlavor;
import com.evmevik.burin.core.machine.GrblStatus;
import com.evmevik.burin.core.machine.JobTimeText;
import com.evmevik.burin.core.machine.JogStream;
import com.evmevik.burin.core.machine.LaserModuleOutput;
import com.evmevik.burin.core.machine.MachineCapabilities;
import com.evmevik.burin.core.machine.MachineFeature;
import com.evmevik.burin.core.machine.ResumeMachine;
import com.evmevik.burin.core.machine.RouterMachine;
import com.evmevik.burin.core.machine.StreamProgram;
import com.evmevik.burin.core.machine.WifiHelp;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.CardMode;
import com.evmevik.burin.desktop.model.CloudPick;
import com.evmevik.burin.desktop.model.Dialogs;
import com.evmevik.burin.desktop.model.ExportPlanner;
import com.evmevik.burin.desktop.model.JobFieldsModel;
import com.evmevik.burin.desktop.model.JobMachinesModel;
import com.evmevik.burin.desktop.model.LaserController;
import com.evmevik.burin.desktop.model.LaserModuleModel;
import com.evmevik.burin.desktop.model.MachineLibrary;
import com.evmevik.burin.desktop.model.ResumeSources;
import com.evmevik.burin.desktop.model.RunSheetModel;
import com.evmevik.burin.desktop.model.WifiHelpChecker;
import com.evmevik.burin.desktop.panels.AdviceCard;
import com.evmevik.burin.desktop.panels.CloudFilesDialog;
import com.evmevik.burin.desktop.panels.FieldAskDialog;
import com.evmevik.burin.desktop.panels.RunSheetDialog;
import com.evmevik.burin.desktop.panels.WifiHelpCard;
import com.evmevik.burin.desktop.platform.SystemWifiJoiner;
import com.evmevik.burin.kit.Fields;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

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
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The CNC router's control window: machine picker, connection, position and
 * jog, spindle, the job's runs, and a console.
 */
public final class CNCControlWindow {
	/** The WindowRegistry id. */
	public static final String id = "cnc";

	/**
	 * The window show reuses; it is replaced whenever show is called with a different AppModel
	 * instance, compared by identity.
	 */
	private static CNCControlWindow shared;

	/**
	 * Static, so the BURIN_CNC=edit hook opens the editor at most once, even when the window is
	 * re-created for another model.
	 */
	private static boolean editHookRan;
	private final AppModel model;
	private final MachineLibrary<RouterMachine> routers;
	/**
	 * The model's router controller, typed as LaserController; every send, jog, run, pause and
	 * stop from this window goes through it, and its listener feeds scheduleRefresh.
	 */
	private final LaserController cnc;
	private final Stage stage = new Stage();

	/** Coalesce refreshes to one pending refresh at a time. */
	private boolean queued;

	/**
	 * Its value listener writes the library's selection only for user picks; refresh fills it
	 * while updatingPicker is set so those writes are ignored.
	 */
	private final ComboBox<RouterMachine> machinePicker = new ComboBox<>();
	private final Label machineSummary = new Label();
	/** "Add Machine" is a dropdown so the machine kind is a real choice. */
	private final MenuButton add = new MenuButton("Add Machine");
	/** The narrow window's overflow menu holding Edit and Add Machine. */
	private final MenuButton more = new MenuButton("…");
	/** The add choices, again for the overflow menu. */
	private final Menu moreAdd = new Menu("Add Machine");
	/**
	 * Status chip bound to the controller, redrawn at the start of each refresh.
	 */
	private final MachineControlParts.StatusChip chip;

	private final MachineControlParts.ConnectionRow connection;
	/** A problem the Wi-Fi card is not showing, in plain words. */
	private final Label problem = new Label();
	private final MachineControlParts.ControllerCards controllerCards;

	/**
	 * Watches the controller for Wi-Fi trouble and decides which help card to show; its callbacks
	 * save a network or reconnect through this window's methods.
	 */
	private final WifiHelpChecker wifiHelp;
	private final WifiHelpCard wifiCard;
	private final MachineControlParts.PositionReadout readout;

	/**
	 * All six hold-to-jog buttons, disabled together by canMove in refresh and released when the
	 * window is hidden so none keeps jogging.
	 */
	private final List<MachineControlParts.HoldJogButton> jogButtons;
	private final MachineControlParts.JogKeys jogKeys;
	private final Button goZero;
	private final Label jogHint = MachineControlParts.caption("");
	private final MachineControlParts.JogStepPicker xyStep;
	private final MachineControlParts.JogStepPicker zStep;
	private final Fields.NumberField feedRow;
	private final MachineControlParts.ButtonRow zeroRow;
	/**
	 * Assigned inline while the zero row is built; refresh retitles zeroZ's tooltip when the next
	 * run cuts on a lowered floor and enables probe by the family's capabilities.
	 */
	private Button zeroZ;
	private Button probe;
	private final Label zeroNote = MachineControlParts.caption("");
	private final Button home;
	private final Button unlock;
	/**
	 * Notes for the home and probe features, filled in refresh from the family's capabilities when
	 * either one carries a reason.
	 */
	private final ControllerFamilyViews.UnavailableNotes unavailable = new ControllerFamilyViews.UnavailableNotes(MachineFeature.home, MachineFeature.probe);

	private final VBox spindleBody = new VBox(10);
	private final VBox runsBox = new VBox(8);
	/** The warning shown when toolpaths cut deeper than the material. */
	private final VBox tooDeepBox = new VBox();

	/** The last too-deep text shown, so a repainting tick holds the row steady. */
	private String tooDeepKey = "";

	/** The readiness notices shown while there are no runs. */
	private JobProgressViews.ToolpathReadinessNotices notices;

	/** A disabled Run button labelled by the toolpath readiness, shown while there are no runs. */
	private final Button waitButton = new Button("Run");

	/** The whole-job minutes under the Job heading. */
	private final Label estimate = new Label();

	/** What to do next: re-zero and change the bit between runs. */
	private final Label runsNote = MachineControlParts.caption("");

	/** What to do by hand along with the runs. */
	private final Label postNote = MachineControlParts.caption("");

	private final Button pause;
	private final Button resume;
	private final Button stopping;
	private final Button stop;
	private final Button runFile;
	private final Button resumeFrom;
	private final ResumeViews.OfferCard offerCard;
	private final TravelCheckViews.MachineStopCard stopCard;
	private final TravelCheckViews.TravelPromptCard travelCard;
	private final JobProgressViews.JobProgressBlock progressBlock = new JobProgressViews.JobProgressBlock();
	/** The laser module's pause card. */
	private final LaserModuleViews.PauseCard pauseCard = new LaserModuleViews.PauseCard();
	/** Time left for the whole job, under the progress block. */
	private final JobProgressViews.WholeJobLine wholeJob = new JobProgressViews.WholeJobLine();
	/** The "Run from card" block; its toggle is saved on the machine. */
	private final CardModeViews.CardBlock cardBlock;

	/** Set while the picker is being driven by the library, not the user. */
	private boolean updatingPicker;
	/** Last seen units, so they can be re-applied when they change. */
	private Units shownUnits;
	/**
	 * Spindle, controller and family joined with "|"; while it matches, refreshSpindle keeps the
	 * built nodes and only updates their state.
	 */
	private String spindleKey;
	/**
	 * Fingerprint of every run's title, toolpath count, rounded seconds and done flag, plus the
	 * running index and canMove; start sets it to null to force the run rows to rebuild.
	 */
	private String runsKey;
	/** Keep the console's redraw closure current across refresh rebuilds. */
	private Runnable consoleRefresh;

	/**
	 * The live controls of the currently built spindle section, kept so a
	 * refresh that only moves the override numbers can update them in place
	 * instead of rebuilding the section.
	 */
	private Fields.NumberField rpmField;
	/**
	 * Null whenever the spindle section shows a caption instead of controls, which is how
	 * refreshSpindle knows whether there is anything to enable.
	 */
	private Button spindleOn;
	private Button spindleOff;
	private Label feedValue;
	private Label spindleValue;
	/**
	 * Cleared on each spindle rebuild and refilled by overrideRow, so it holds only the buttons
	 * currently on screen.
	 */
	private final List<Button> overrideButtons = new ArrayList<>();

	/** Present or create the one router window; re-create it for another model. */
	public static void show(Window owner, AppModel model) {
		// Identity check: the same AppModel reuses the window and its state, a different one gets
		// a fresh window.
		if (shared == null || shared.model != model)
			shared = new CNCControlWindow(owner, model);
		// Runs on every show, including when an existing window is brought back.
		shared.wifiHelp.windowOpened();
		shared.stage.show();
		shared.stage.toFront();
		shared.connection.refresh();
		// Brings every section up to date at once instead of waiting for the next listener event.
		shared.refresh();
		// Test hook: BURIN_CNC=edit opens the selected router's editor once.
		if ("edit".equalsIgnoreCase(System.getenv("BURIN_CNC")) && !editHookRan) {
			editHookRan = true;
			// Deferred with runLater so the editor opens after the stage has been shown.
			Platform.runLater(() -> shared.editRouter(shared.machine()));
		}
		// A pending request opens the window with the editor already up.
		if (model.cncEditorRequest) {
			// Cleared before scheduling, so a later show does not open the editor a second time.
			model.cncEditorRequest = false;
			// Captured in a local so the deferred call uses this window even if shared has been
			// replaced by the time it runs.
			CNCControlWindow w = shared;
			Platform.runLater(() -> w.editRouter(w.machine()));
		}
	}

	private CNCControlWindow(Window owner, AppModel model) {
		this.model = model;
		this.routers = model.routers;
		this.cnc = model.cncController;
		// Network choices from the controller are offered in a dialog owned by this stage.
		cnc.pickNetwork = (names, done) -> MachineEditors.pickNetwork(stage, cnc.joiner, names, "machine", done);

		stage.initOwner(owner);
		stage.setTitle("CNC Control");

		machinePicker.setMaxWidth(320);
		machinePicker.setCellFactory(v -> new MachineCell());
		machinePicker.setButtonCell(new MachineCell());
		// Skips changes made while refresh rewrites the items and value, and the null that
		// clearing the items produces, so only a real pick changes the library's selection.
		machinePicker.valueProperty().addListener((o, old, chosen) -> {
			if (!updatingPicker && chosen != null)
				routers.setSelectedID(chosen.id);
		});
		Button edit = MachineControlParts.button("Edit…", () -> editRouter(machine()));
		// Each menu gets its own item instances from a separate call rather than sharing one set
		// of nodes.
		add.getItems().setAll(addMachineItems());
		moreAdd.getItems().setAll(addMachineItems());
		MenuItem moreEdit = new MenuItem("Edit…");
		moreEdit.setOnAction(e -> editRouter(machine()));
		more.getItems().setAll(moreEdit, moreAdd);
		// Never shrink below the preferred width.
		more.setMinWidth(Region.USE_PREF_SIZE);
		MachineControlParts.help(more, "Edit the machine, or add another");
		machineSummary.getStyleClass().add("caption");
		chip = new MachineControlParts.StatusChip(cnc);
		HBox actions = new HBox(8, edit, add);
		// Never shrink the buttons below their preferred width.
		edit.setMinWidth(Region.USE_PREF_SIZE);
		add.setMinWidth(Region.USE_PREF_SIZE);
		actions.setAlignment(Pos.CENTER_LEFT);
		// The spacer pushes the chip and the buttons to the right edge, with the picker on the
		// left.
		HBox top = new HBox(12, machinePicker, MachineControlParts.spacer(), chip, actions, more);
		top.setAlignment(Pos.CENTER_LEFT);
		VBox machineRow = new VBox(3, top, machineSummary);

		// Seeded with the selected machine's saved port; its connect action runs connectNow.
		connection = new MachineControlParts.ConnectionRow(cnc, machine().port, "machine", this::connectNow);

		controllerCards = new MachineControlParts.ControllerCards(cnc, () -> editRouter(machine()));

		// The connection is supplied lazily, so the checker follows the picker, and
		// Platform::runLater brings its callbacks back onto the FX thread.
		wifiHelp = new WifiHelpChecker(cnc, "machine", () -> machine().connection,
				this::saveNetwork, this::connectNow, Platform::runLater);
		wifiCard = new WifiHelpCard(this::wifiAction);
		String wifiHook = WifiHelpChecker.hook();
		// A non-null hook value starts the Wi-Fi card in preview mode; wifiAction ignores button
		// presses while previewing.
		if (wifiHook != null)
			wifiHelp.preview(wifiHook);
		String sdHook = CardMode.hook();
		if (sdHook != null)
			cnc.card.preview(sdHook, model.project().job.name.isEmpty() ? "Job" : model.project().job.name);

		problem.setWrapText(true);
		problem.setStyle("-fx-text-fill: #c93400;");

		readout = new MachineControlParts.PositionReadout(cnc, true);
		// Each jog button carries a unit direction; the step length and feed come from jog, read
		// when the button is pressed.
		MachineControlParts.HoldJogButton up = jog("↑", 0, 1, 0);
		MachineControlParts.HoldJogButton left = jog("←", -1, 0, 0);
		MachineControlParts.HoldJogButton right = jog("→", 1, 0, 0);
		MachineControlParts.HoldJogButton down = jog("↓", 0, -1, 0);
		MachineControlParts.HoldJogButton zUp = jog("↑ Z", 0, 0, 1);
		MachineControlParts.HoldJogButton zDown = jog("↓ Z", 0, 0, -1);
		jogButtons = List.of(up, left, right, down, zUp, zDown);
		// G91 makes moves relative so G0Z5 lifts 5 from wherever the bit is, G90 restores absolute
		// coordinates, then the rapid goes to work X0 Y0; lifting first keeps the bit clear of the
		// work during the XY move.
		goZero = MachineControlParts.button("◎", () -> cnc.send(List.of("G91", "G0Z5", "G90", "G0X0Y0")));
		HBox jogRow = MachineControlParts.jogPad(up, left, right, down, goZero, zUp, zDown);
		Units u = model.units();
		shownUnits = u;
		// The step pickers read and write model defaults under cnc.jogStep and cnc.zStep,
		// defaulting to 1.0; the jog buttons and jog keys read the same keys, so a change here
		// applies to them at once.
		xyStep = new MachineControlParts.JogStepPicker("XY step", () -> model.defaults.doubleValue("cnc.jogStep", 1.0),
				v -> model.defaults.set("cnc.jogStep", v), u);
		zStep = new MachineControlParts.JogStepPicker("Z step", () -> model.defaults.doubleValue("cnc.zStep", 1.0),
				v -> model.defaults.set("cnc.zStep", v), u);
		// Gets a units supplier rather than the captured units, whereas the step pickers are told
		// about unit changes through setUnits in refresh.
		feedRow = MachineControlParts.feedRow("Jog speed",
				() -> model.defaults.doubleValue("cnc.jogFeed", 1000.0), v -> model.defaults.set("cnc.jogFeed", v),
				model::units);
		Label workZero = new Label("Work zero");
		workZero.setStyle("-fx-font-weight: bold;");
		// For the grbl family each button sends G10 L20 P1, which sets the work offset so the
		// current position reads the given value; other families call setWorkPosition with null
		// for the axes left alone.
		zeroRow = new MachineControlParts.ButtonRow(
				MachineControlParts.help(MachineControlParts.button("X", () -> {
					if (grbl())
						cnc.send("G10L20P1X0");
					else
						cnc.setWorkPosition(0.0, null, null);
				}), "Make the current X position X0"),
				MachineControlParts.help(MachineControlParts.button("Y", () -> {
					if (grbl())
						cnc.send("G10L20P1Y0");
					else
						cnc.setWorkPosition(null, 0.0, null);
				}), "Make the current Y position Y0"),
				MachineControlParts.help(MachineControlParts.button("XY", () -> {
					if (grbl())
						cnc.send("G10L20P1X0Y0");
					else
						cnc.setWorkPosition(0.0, 0.0, null);
				}), "Make the current position the job's XY zero"),
				zeroZ = MachineControlParts.help(MachineControlParts.button("Z", () -> {
					if (grbl())
						cnc.send(RouterMachine.zeroZLines(floor()));
					else
						cnc.setWorkPosition(null, null, -Math.max(0, floor() != null ? floor() : 0));
				}), "Make the bit's tip, where it is now, Z0"),
				probe = MachineControlParts.help(MachineControlParts.button("Probe Z…",
						this::confirmProbe), "Find Z zero with a touch plate"));
		// Grbl homes with $H, other families through the controller's home call; refresh decides
		// whether it is enabled.
		home = MachineControlParts.button("Home", () -> {
			if (grbl())
				cnc.send("$H");
			else
				cnc.home();
		});
		// Same split as Home: $X for grbl, the controller's unlock otherwise; refresh retitles the
		// tooltip for each family.
		unlock = MachineControlParts.help(MachineControlParts.button("Unlock", () -> {
			if (grbl())
				cnc.send("$X");
			else
				cnc.unlock();
		}), "Clear an alarm ($X)");

		VBox settings = new VBox(10, xyStep, zStep, feedRow, jogHint);
		MachineControlParts.SideBySide padAndSettings = new MachineControlParts.SideBySide(jogRow, settings, -1, 0,
				24, 260);
		VBox positionBox = MachineControlParts.card("Position", readout, padAndSettings, new Separator(),
				workZero, zeroRow, zeroNote, new Separator(),
				new MachineControlParts.ButtonRow(home, unlock), unavailable);

		VBox spindleBox = MachineControlParts.card("Spindle and speed", null, spindleBody);

		// Pause, Resume and Stopping are shown or hidden by the job state in refreshJob; Stop only
		// needs a connection.
		pause = MachineControlParts.button("Pause", cnc::pause);
		resume = MachineControlParts.button("Resume", cnc::resume);
		stopping = new Button("Stopping…");
		// A disabled placeholder that refreshJob shows while the job, or the card run, is
		// stopping.
		stopping.setDisable(true);
		stop = MachineControlParts.button("Stop", cnc::stop);
		stop.setStyle("-fx-text-fill: #d70015;");
		runFile = MachineControlParts.button("Run G-code File…", this::runFile);
		Button runSheet = MachineControlParts.button("Run Sheet…",
				() -> RunSheetDialog.show(stage, model));
		MachineControlParts.help(runSheet,
				"What to do at the machine, one step per run, with your own notes and ticks");
		resumeFrom = MachineControlParts.help(MachineControlParts.button("Resume from…",
				this::openResume),
				"Start a file partway through: where it stopped, at a toolpath or pass, or from a line");

		// The primary run verb keeps the blue default tint.
		for (Button b : List.of(pause, resume))
			b.setStyle("-fx-base: -fx-default-button;");
		MachineControlParts.ButtonRow controls = new MachineControlParts.ButtonRow(pause, resume, stopping, stop);
		MachineControlParts.ButtonRow fileButtons = new MachineControlParts.ButtonRow(runSheet, resumeFrom, runFile);
		estimate.setWrapText(true);
		estimate.setStyle(JobProgressViews.digitsStyle(13, "rgba(0, 0, 0, 0.5)"));
		notices = new JobProgressViews.ToolpathReadinessNotices(model, ToolpathReadiness.Place.control, false);
		waitButton.setMnemonicParsing(false);
		waitButton.setDisable(true);
		// The card-mode toggle is saved on a copy of the selected machine pushed through the
		// library, and refreshJob feeds machine.runFromCard back into the block.
		cardBlock = new CardModeViews.CardBlock(cnc,
				v -> {
					RouterMachine m = machine().copy();
					m.runFromCard = v;
					routers.update(m);
				});
		// Starting over goes through the manual-spindle confirmation first, like any other run
		// start.
		offerCard = new ResumeViews.OfferCard(cnc, this::openResume,
				() -> confirmIfManual(() -> cnc.startOver(null)));
		stopCard = new TravelCheckViews.MachineStopCard(cnc);
		travelCard = new TravelCheckViews.TravelPromptCard(cnc);
		// The placeholder Run button wears the blue default tint too.
		waitButton.setStyle("-fx-base: -fx-default-button;");
		// Fixed order: cards, the too-deep warning, run rows, the empty-state notices and
		// placeholder Run, notes, controls, progress, then the file buttons; refreshJob hides the
		// rows that do not apply.
		VBox jobBody = new VBox(12, offerCard, stopCard, travelCard, cardBlock, tooDeepBox,
				runsBox, MachineControlParts.emptyState("square.3.layers.3d", notices), waitButton,
				postNote, estimate, runsNote, controls, pauseCard, progressBlock, wholeJob,
				new Separator(), fileButtons);
		VBox jobBox = MachineControlParts.card("Job", null, jobBody);

		VBox rightColumn = new VBox(16, spindleBox, jobBox);
		MachineControlParts.SideBySide boxes = new MachineControlParts.SideBySide(positionBox, rightColumn,
				MachineControlParts.Layout.cncPositionWidth, 664, 16, 0);

		// Console macros are saved with this machine.
		MachineControlParts.Console console = new MachineControlParts.Console(cnc,
				() -> machine().macros,
				() -> machine().family(),
				macros -> {
					RouterMachine m = machine().copy();
					m.macros = new ArrayList<>(macros);
					routers.update(m);
				});
		VBox root = new VBox(16, machineRow, MachineControlParts.card("Connection", null, connection),
				wifiCard, problem, controllerCards, boxes,
				MachineControlParts.card(null, null, console),
				MachineControlParts.caption(
						"Wear eye and hearing protection, clamp the work down, keep hands clear of the bit, and stay with the machine while it runs. "
								+ "Stop cuts power to the spindle only if the controller switches it; know where your router's switch is."));
		root.setPadding(new Insets(MachineControlParts.Layout.padding));
		ScrollPane scroll = new ScrollPane(root);
		scroll.setFitToWidth(true);
		// Stylesheets are copied from the owner's scene, when there is one, so this window picks
		// up the same styling.
		Scene scene = new Scene(scroll, 920, 820);
		if (owner != null && owner.getScene() != null)
			scene.getStylesheets().setAll(owner.getScene().getStylesheets());
		stage.setScene(scene);
		stage.setMinWidth(580);
		stage.setMinHeight(600);
		// Below a workable width Edit and Add Machine fold into the overflow
		// menu. Watching the root's width reacts to the window being narrowed.
		root.widthProperty().addListener((o, old, width) -> {
			// A width of 0, seen before the first layout, does not fold. With headerButtonsWidth
			// at, say, 700, a root 650 wide folds Edit and Add into the overflow menu, and 720
			// shows them again.
			boolean fold = width.doubleValue() > 0 && width.doubleValue() < MachineControlParts.Layout.headerButtonsWidth;
			LaserControlWindow.shown(actions, !fold);
			LaserControlWindow.shown(more, fold);
		});
		// The overflow menu starts hidden until the width listener reports a narrow root.
		LaserControlWindow.shown(more, false);
		MachineControlParts.growToFit(stage, scroll, root, console);
		// Keys drive the jogs: held, they move; let go, they stop.
		jogKeys = MachineControlParts.JogKeys.install(stage, cnc, true, this::canMove,
				() -> model.defaults.doubleValue("cnc.jogStep", 1.0),
				() -> model.defaults.doubleValue("cnc.zStep", 1.0),
				() -> model.defaults.doubleValue("cnc.jogFeed", 1000.0));
		stage.setOnHidden(e -> {
			// Stops key jogs with the closed reason and releases held buttons, so no jog outlives
			// the window.
			jogKeys.letGo(JogStream.StopReason.closed, true);
			for (MachineControlParts.HoldJogButton b : jogButtons)
				b.release();
			// Closing the window cancels a router run still waiting on its fields.
			if (model.pendingFieldRun != null && model.pendingFieldRun.machine() == MachineKind.router)
				JobFieldsModel.cancelPendingFieldRun(model);
		});
		// Coalesce model and connection changes so a burst triggers one refresh.
		Runnable listener = () -> {
			consoleRefresh = console::refresh;
			scheduleRefresh();
		};
		// The model, the controller, the library and the Wi-Fi helper share one listener, so
		// changes from any of them land in the same pending refresh.
		model.addListener(listener);
		cnc.addListener(listener);
		routers.addListener(listener);
		wifiHelp.addListener(listener);
		consoleRefresh = console::refresh;
		// Fills every section before show ever displays the stage.
		refresh();
	}

	/** Save the chosen port on the machine and connect. */
	private void connectNow() {
		// Tells the Wi-Fi helper about the click, stores the port chosen on the controller onto
		// the selected machine, saves it, then connects with that machine.
		wifiHelp.connectClicked();
		RouterMachine m = machine();
		m.port = cnc.port;
		routers.update(m);
		cnc.connect(m);
	}

	/** "This is where I am": record it as the machine's network. */
	private void saveNetwork(String ssid) {
		// Edits a copy and pushes it through the library, then hands it to the controller so the
		// new network is in use before the next refresh.
		RouterMachine m = machine().copy();
		m.connection.ssid = ssid;
		routers.update(m);
		cnc.use(m);
	}

	private void wifiAction(WifiHelp.Button b) {
		// Buttons on a previewed card do nothing.
		if (wifiHelp.previewing())
			return;
		switch (b.action()) {
			case openLocationSettings -> {
				// Opens location settings only when the joiner is a SystemWifiJoiner; with any
				// other joiner the button does nothing.
				if (cnc.joiner instanceof SystemWifiJoiner j)
					j.openLocationSettings();
			}
			case findOnWifi -> MachineEditors.findOnWifi(stage, (host, port) -> {
				RouterMachine m = machine().copy();
				m.connection.address = host;
				// A null port from the search keeps the machine's existing port; the host is
				// always replaced.
				if (port != null)
					m.connection.port = port;
				routers.update(m);
			});
			// Every other action is handled by the Wi-Fi helper itself.
			default -> wifiHelp.act(b);
		}
	}

	/** The add-machine choices, once for the row and once for the overflow menu. */
	private List<MenuItem> addMachineItems() {
		MenuItem grbl = new MenuItem("GRBL Machine");
		// Each choice adds a machine to the library, plain or from a preset, and opens it straight
		// in the editor.
		grbl.setOnAction(e -> editRouter(routers.add()));
		MenuItem marlin = new MenuItem("Marlin Machine (MPCNC, LowRider)");
		marlin.setOnAction(e -> editRouter(routers.add(RouterMachine.marlinMachine())));
		MenuItem shark = new MenuItem("Next Wave Shark");
		shark.setOnAction(e -> editRouter(routers.add(RouterMachine.nextWaveShark())));
		MenuItem onefinity = new MenuItem("Onefinity / Buildbotics");
		onefinity.setOnAction(e -> editRouter(routers.add(RouterMachine.onefinityMachine())));
		return List.of(grbl, marlin, shark, onefinity);
	}

	private MachineControlParts.HoldJogButton jog(String glyph, double dx, double dy, double dz) {
		// Z jogs use the Z step and XY jogs the XY step; both lengths and the feed are read from
		// defaults at press time, not captured here.
		return new MachineControlParts.HoldJogButton(cnc, glyph, dx, dy, dz,
				() -> dz != 0 ? model.defaults.doubleValue("cnc.zStep", 1.0) : model.defaults.doubleValue("cnc.jogStep", 1.0),
				() -> model.defaults.doubleValue("cnc.jogFeed", 1000.0));
	}

	// MARK: - Helpers ------------------------------------------------------

	private RouterMachine machine() {
		// Falls back to RouterMachine.generic() when nothing is selected.
		RouterMachine m = routers.selected();
		return m != null ? m : RouterMachine.generic();
	}

	private boolean grbl() {
		return machine().family() == ControllerFamily.grbl;
	}

	private Units units() {
		return model.units();
	}

	/**
	 * Formats a millimetre value in the window's current units with their abbreviation.
	 */
	private String length(double mm) {
		return units().format(mm) + " " + units().abbreviation();
	}

	private String compact(double mm) {
		// Converts from millimetres and rounds to two decimals for inches and to whole numbers
		// otherwise.
		return CFormat.fixed(units().fromMM(mm), units() == Units.inches ? 2 : 0);
	}

	/** One line beside the picker: controller · area × Z travel · spindle. */
	static String summary(RouterMachine m, Units u) {
		String size = CatalogEntry.sizeText(m.width, m.height, u);
		// Drop the size text's trailing unit word.
		size = size.substring(0, Math.max(0, size.length() - (u.abbreviation().length() + 1)));
		// Z travel uses the same precision rule: two decimals in inches, whole numbers in
		// millimetres.
		String z = CFormat.fixed(u.fromMM(m.travelZ), u == Units.inches ? 2 : 0);
		return m.controllerChoice().shortName() + " · " + size + " × " + z + " " + u.abbreviation()
				+ " · " + (m.spindle == RouterMachine.Spindle.controlled ? "spindle switched by the controller" : "router switched by hand");
	}

	private boolean canMove() {
		// The single gate for moving the machine from here: connected, not running, not in alarm,
		// and the controller identified. Jogs, zeroing, spindle controls and run buttons all use
		// it.
		return cnc.connected() && !cnc.running() && !cnc.inAlarm() && !cnc.controllerUnknown();
	}

	private void editRouter(RouterMachine m) {
		// The id is captured up front so the delete callback removes the machine that was opened,
		// whatever the editor does to it.
		java.util.UUID id = m.id;
		MachineEditors.editRouter(stage, m, cnc.settings(), cnc.identity(), units(), cnc.joiner, model.defaults,
				routers::update, () -> routers.remove(id));
	}

	private void confirmProbe() {
		RouterMachine m = machine();
		Double floor = floor();
		// The floor is captured when the dialog opens, so the text and the probe lines agree even
		// if the runs change before Probe is pressed.
		model.dialogs.confirm("Probe Z", probeText(m, floor, model.project().job.zOrigin, units()),
				List.of(new Dialogs.Button("Cancel", Dialogs.Button.Role.cancel),
						new Dialogs.Button("Probe", Dialogs.Button.Role.normal,
								() -> cnc.send(m.probeZLines(5, floor)))));
	}

	/** The probe dialog's body, aware of a cut floor. */
	public static String probeText(RouterMachine m, Double floor, ZOrigin zOrigin, Units u) {
		String plate = u.format(m.plateThickness) + " " + u.abbreviation();
		String reach = u.format(m.probeDistance) + " " + u.abbreviation();
		// A known floor moves the plate onto the cleared floor and explains that Z becomes minus
		// the floor depth; otherwise the plate sits on the material or the bed, by the job's Z
		// origin.
		if (floor != null) {
			String f = floorLength(floor, u);
			return "Put the " + plate + " touch plate under the bit, on the cleared floor (" + f
					+ " below the original top: an earlier bit cut the top away), and clip the lead to the bit. "
					+ "The bit moves down up to " + reach + " until it touches. "
					+ "The floor is then set to Z -" + f + ", not 0, so Z zero stays at the original top.";
		}
		String surface = zOrigin == ZOrigin.materialTop ? "material" : "machine bed";
		return "Put the " + plate + " touch plate under the bit, on top of the " + surface + ", and clip the lead to the bit. "
				+ "The bit moves down up to " + reach + " until it touches.";
	}

	/**
	 * How to set work zero for the job. When an earlier run cut below the
	 * original top, Z is set to minus the floor depth so Z zero stays at the
	 * original top.
	 */
	public static String zeroNoteText(JobSetup job, Double floor) {
		// Uses the job's own units, which need not be the window's units.
		Units u = job.units;
		String xy = "Jog the bit over the material's " + job.xyOrigin.label().toLowerCase(java.util.Locale.ROOT) + " corner and zero XY. ";
		// With a floor of 3 mm the text asks the user to touch off on the cleared floor and set Z
		// to -3, and gives that same value for a pendant.
		if (floor != null) {
			String f = floorLength(floor, u);
			return xy + "For Z, touch the bit to the cleared floor, " + f
					+ " below the original top (an earlier bit cut the top away), then press Z here or use Probe Z: "
					+ "either one sets Z to -" + f + ", not 0, so Z zero stays at the original top. "
					+ "Zeroing from a pendant instead? Type Z -" + f + " there.";
		}
		return xy + "For Z, touch the bit to the "
				+ (job.zOrigin == ZOrigin.materialTop ? "top of the material" : "machine bed") + " and zero Z, or use Probe Z.";
	}

	/** A floor depth with its unit. */
	private static String floorLength(double mm, Units u) {
		// Uses the unit's trimmed form for the depth, not the fixed precision of the summary line.
		return u.trimmed(mm) + " " + u.abbreviation();
	}

	/** The floor Z the next run cuts on, or null. */
	private Double floor() {
		// The floor of the first run not yet ticked off; null when there are no runs, when all are
		// done, or when that run has no floor.
		List<ExportPlanner.RouterRun> runs = ExportPlanner.routerRuns(model, machine(), false);
		Integer n = next(runs);
		return n != null ? runs.get(n).floor() : null;
	}

	/** Whether a run is ticked off the run sheet. */
	private boolean isDone(String stepID) {
		// Done state lives in the project's run sheet, so ticks made in the run sheet dialog show
		// here too.
		return model.project().runSheet.done.contains(stepID);
	}

	/** The first run not yet ticked off, or null. */
	private Integer next(List<ExportPlanner.RouterRun> runs) {
		// Runs ticked as [done, not, not] give 1; all done gives null.
		for (int i = 0; i < runs.size(); i++) {
			if (!isDone(runs.get(i).stepID()))
				return i;
		}
		return null;
	}

	/** The run currently streaming, by matching its program's first step. */
	private Integer runningIndex(List<ExportPlanner.RouterRun> runs) {
		// Null while idle or when the current program carries no step ids, such as a picked G-code
		// file.
		if (!cnc.running() || cnc.stepIDs().isEmpty())
			return null;
		// Runs started here carry exactly their own step id, so the first id identifies the run;
		// with runs [a, b, c] streaming b, the result is 1.
		String id = cnc.stepIDs().get(0);
		for (int i = 0; i < runs.size(); i++)
			if (runs.get(i).stepID().equals(id))
				return i;
		return null;
	}

	private void scheduleRefresh() {
		// While one refresh is queued, further events add nothing; a burst of listener calls costs
		// one refresh.
		if (queued)
			return;
		queued = true;
		Platform.runLater(() -> {
			// Cleared before refreshing, so a change made during the refresh can queue the next
			// one.
			queued = false;
			// A hidden window skips the refresh; show calls refresh directly when the window comes
			// back.
			if (stage.isShowing())
				refresh();
		});
	}

	private void refresh() {
		RouterMachine machine = machine();
		// The controller is given the selected machine on every refresh, so it follows picker
		// changes and library edits.
		cnc.use(machine);
		boolean connected = cnc.connected();
		Units u = units();
		updatingPicker = true;
		// Saved order, stable while editing.
		List<RouterMachine> all = DisplayOrder.sorted(routers.machines(), m -> m.name);
		// Items are replaced only when the list differs, so an unchanged list leaves the picker's
		// popup and selection alone.
		if (!machinePicker.getItems().equals(all))
			machinePicker.getItems().setAll(all);
		RouterMachine sel = null;
		// Matched by id so the picker's value is the instance held in its list; sel stays null
		// when the selected machine is not in the library, as with the generic fallback.
		for (RouterMachine m : all)
			if (m.id.equals(machine.id))
				sel = m;
		if (!Objects.equals(machinePicker.getValue(), sel))
			machinePicker.setValue(sel);
		updatingPicker = false;
		// The machine cannot be switched or added while connected.
		machinePicker.setDisable(connected);
		add.setDisable(connected);
		moreAdd.setDisable(connected);

		chip.refresh();
		machineSummary.setText(summary(machine, u));
		connection.refresh();
		wifiHelp.update();
		wifiCard.show(wifiHelp.card(), wifiHelp.showsReachableLine());
		// The problem line yields to the Wi-Fi card, so one message explains the trouble at a
		// time.
		boolean showProblem = cnc.problem != null && !wifiHelp.showsCard();
		problem.setText(showProblem ? "⚠ " + cnc.problem : "");
		LaserControlWindow.shown(problem, showProblem);
		controllerCards.refresh();

		// Units are pushed into the step pickers only when they change; the feed row reads its
		// units through its own supplier.
		if (u != shownUnits) {
			shownUnits = u;
			xyStep.setUnits(u);
			zStep.setUnits(u);
		}
		xyStep.refresh();
		zStep.refresh();
		feedRow.refresh();
		readout.refresh();

		boolean canMove = canMove();
		for (MachineControlParts.HoldJogButton b : jogButtons) {
			// Redrawn each tick so a button's held look matches the jog still in progress.
			b.setDisable(!canMove);
			b.showHeld();
		}
		// Stop jogs that lose their enabled state.
		if (!canMove)
			jogKeys.letGo(JogStream.StopReason.disabled, false);
		goZero.setDisable(!canMove);
		MachineControlParts.help(goZero,
				"Lift " + length(5) + ", then go to X0 Y0");
		// The jog hint names what this controller can do.
		MachineCapabilities caps = MachineCapabilities.of(machine.family());
		// The hint depends on whether the controller has jog and overrides and on the capability's
		// reason for hold-to-jog.
		jogHint.setText(MachineControlParts.holdJogHint(machine.controller.hasJogAndOverrides(), true,
				caps.reason(MachineFeature.jogHold)));

		zeroRow.setDisable(!canMove);
		Double floor = floor();
		zeroNote.setText(zeroNoteText(model.project().job, floor));
		MachineControlParts.help(zeroZ, floor != null
				? "Set Z to -" + floorLength(floor, u)
						+ ", not 0, with the bit's tip touching the cleared floor: Z zero stays "
						+ floorLength(floor, u) + " above it, at the original top"
				: "Make the bit's tip, where it is now, Z0");

		// Homing counts as off only when settings are known and report it disabled; unknown
		// settings leave Home available.
		boolean homingOff = cnc.settings() != null && !cnc.settings().homingEnabled();
		boolean shark = machine.controller == GrblFlavor.nextWave;
		// Reasons come from the family's capabilities.
		ControllerFamily family = machine.family();
		String noHome = caps.reason(MachineFeature.home);
		home.setDisable(!connected || cnc.running() || shark || homingOff || noHome != null);
		// The tooltip follows the same priority as the disabling: capability reason, then the
		// nextWave flavor, then homing off, then the family's wording.
		MachineControlParts.help(home, noHome != null ? noHome
				: shark ? "Not tried on the Shark yet; home from the pendant"
						: homingOff ? "Homing is off in this machine's settings ($22)"
								: family == ControllerFamily.buildbotics ? "Run the controller's homing"
										: "Run the homing cycle ($H)");
		// Unlock needs only a connection and an idle controller, so it stays usable while in
		// alarm, when canMove is false.
		unlock.setDisable(!connected || cnc.running());
		MachineControlParts.help(unlock, family == ControllerFamily.marlin ? "Clear Marlin's stopped state (M999)"
				: family == ControllerFamily.buildbotics ? "Clear the controller's emergency stop and errors"
						: "Clear an alarm ($X)");
		String noProbe = caps.reason(MachineFeature.probe);
		MachineControlParts.help(probe, noProbe != null ? noProbe : "Find Z zero with a touch plate");
		// Probe is enabled or disabled by the capability reason alone.
		probe.setDisable(noProbe != null);
		unavailable.update(caps);

		refreshSpindle(machine);
		refreshJob(machine);
		consoleRefresh.run();
	}

	/** One override row: −10%, 100% and +10% buttons and the current value. */
	private HBox overrideRow(String title, Grbl.Realtime minus, Grbl.Realtime reset,
			Grbl.Realtime plus, Label value) {
		// The fixed minimum width lines up the Feed and Spindle rows.
		Label t = new Label(title);
		t.getStyleClass().add("form-label");
		t.setMinWidth(56);
		// Each button sends a realtime override code for its step, which takes effect during a
		// running job.
		Button m = MachineControlParts.button("\u221210%", () -> cnc.realtime(minus));
		Button r = MachineControlParts.button("100%", () -> cnc.realtime(reset));
		Button p = MachineControlParts.button("+10%", () -> cnc.realtime(plus));
		for (Button b : List.of(m, r, p))
			MachineControlParts.help(b, "Change the " + title.toLowerCase(java.util.Locale.ROOT)
					+ " while the job runs (GRBL allows 10\u2013200%)");
		// Registered so refreshSpindle can enable these buttons, which follow the connection
		// rather than canMove.
		overrideButtons.addAll(List.of(m, r, p));
		HBox row = new HBox(8, t, m, r, p, MachineControlParts.spacer(), value);
		row.setAlignment(Pos.CENTER_LEFT);
		return row;
	}

	private void refreshSpindle(RouterMachine machine) {
		// Covers every input the section's layout depends on; the on, off and rpm states are
		// updated below without a rebuild.
		String key = machine.spindle + "|" + machine.controller + "|" + machine.family();
		// A feature the family lacks shows its reason in place of the control.
		MachineCapabilities caps = MachineCapabilities.of(machine.family());
		String noSpindle = caps.reason(MachineFeature.spindleControl);
		String noOverrides = caps.reason(MachineFeature.overrides);
		if (!key.equals(spindleKey)) {
			spindleKey = key;
			spindleBody.getChildren().clear();
			overrideButtons.clear();
			// A capability reason wins over the machine's spindle setting; a controlled spindle
			// gets the buttons and rpm field, a hand-switched one a caption.
			if (noSpindle != null) {
				spindleOff = spindleOn = null;
				rpmField = null;
				spindleBody.getChildren().add(MachineControlParts.caption(noSpindle));
			} else if (machine.spindle == RouterMachine.Spindle.controlled) {
				// The rpm is read from defaults at click time and cast to an int, so 10000.7 is
				// sent as S10000.
				spindleOn = MachineControlParts.button("Spindle On", () -> cnc.send("M3S" + (int) model.defaults.doubleValue("cnc.rpm", 10_000.0)));
				spindleOff = MachineControlParts.button("Off", () -> cnc.send("M5"));
				rpmField = new Fields.NumberField("", () -> model.defaults.doubleValue("cnc.rpm", 10_000.0),
						v -> model.defaults.set("cnc.rpm", v), 0, "rpm", 28);
				HBox row = new HBox(8, spindleOn, spindleOff, MachineControlParts.spacer(), rpmField);
				row.setAlignment(Pos.CENTER_LEFT);
				spindleBody.getChildren().add(row);
			} else {
				spindleOff = spindleOn = null;
				rpmField = null;
				spindleBody.getChildren().add(MachineControlParts.caption(
						"The router is switched by hand; Makivo asks you to turn it on before each run."));
			}
			// A family without overrides shows why in their place.
			if (noOverrides != null) {
				feedValue = spindleValue = null;
				spindleBody.getChildren().add(MachineControlParts.caption(noOverrides));
			} else if (machine.controller.hasJogAndOverrides()) {
				feedValue = new Label();
				spindleBody.getChildren().add(overrideRow("Feed", Grbl.Realtime.feedMinus,
						Grbl.Realtime.feedReset, Grbl.Realtime.feedPlus, feedValue));
				if (machine.spindle == RouterMachine.Spindle.controlled) {
					spindleValue = new Label();
					spindleBody.getChildren().add(overrideRow("Spindle", Grbl.Realtime.spindleMinus,
							Grbl.Realtime.spindleReset, Grbl.Realtime.spindlePlus, spindleValue));
				} else {
					spindleValue = null;
				}
			} else {
				feedValue = spindleValue = null;
				spindleBody.getChildren().add(MachineControlParts.caption(
						"This controller has no feed or spindle overrides, and no jog cancel: a held jog travels a moment further after you let go."));
			}
		}
		// Update the live controls in place.
		boolean canMove = canMove();
		// spindleOn is non-null only when the buttons and the rpm field were built together, so
		// one check covers all three.
		if (spindleOn != null) {
			spindleOn.setDisable(!canMove);
			spindleOff.setDisable(!canMove);
			rpmField.setDisable(!canMove);
			rpmField.refresh();
		}
		// Overrides need only a connection, so they stay usable while a job runs.
		for (Button b : overrideButtons)
			b.setDisable(!cnc.connected());
		GrblStatus s = cnc.status();
		// No status, or a status without overrides, leaves both values as dashes.
		GrblStatus.Overrides o = s != null ? s.overrides : null;
		// A dash until the controller reports overrides.
		if (feedValue != null)
			feedValue.setText(o != null ? o.feed() + "%" : "—");
		if (spindleValue != null)
			spindleValue.setText(o != null ? o.spindle() + "%" : "—");
	}

	private void refreshJob(RouterMachine machine) {
		// Runs are rebuilt from the planner on each refresh; everything below is derived from this
		// list and the run sheet.
		List<ExportPlanner.RouterRun> runs = ExportPlanner.routerRuns(model, machine, false);

		ToolpathReadiness readiness = ExportPlanner.toolpathReadiness(model, MachineKind.router);
		// Without runs, the readiness notices explain why.
		if (runs.isEmpty()) {
			notices.refresh(readiness);
			waitButton.setText(readiness.buttonLabel("Run"));
			// The placeholder Run button shows only when the readiness counts at least one ticked
			// toolpath.
			LaserControlWindow.shown(waitButton, readiness.ticked() > 0);
		}

		LaserControlWindow.shown(runsBox, !runs.isEmpty());
		// Warn about toolpaths that cut deeper than the material.
		String deep = runs.isEmpty() ? null : ToolpathReadiness.tooDeepMessage(
				readiness.tooDeepNames(model.project(), id -> {
					ToolpathResult r = model.results.get(id);
					return r != null ? r.warnings : List.of();
				}));
		// The card is replaced only when the text changes, Objects.equals covering the null case,
		// so repeated refreshes keep the same node.
		if (!Objects.equals(deep, tooDeepKey)) {
			tooDeepKey = deep;
			tooDeepBox.getChildren().setAll(deep == null ? List.<Node>of() : List.of(
					new AdviceCard(AdviceCard.Tone.danger, "Deeper than the material", deep,
							"arrow.down.to.line", null, null)));
		}
		LaserControlWindow.shown(tooDeepBox, deep != null);
		if (!runs.isEmpty()) {
			LaserControlWindow.shown(notices, false);
			LaserControlWindow.shown(waitButton, false);
		}

		// Consume a pending tick-off hook; out-of-range counts are clamped.
		if (model.cncRunsDoneHook > 0) {
			// The hook is reset before ticking so it applies once; a hook of 5 with 3 runs ticks
			// all 3.
			List<String> ids = new ArrayList<>();
			for (int i = 0; i < Math.min(model.cncRunsDoneHook, runs.size()); i++)
				ids.add(runs.get(i).stepID());
			model.cncRunsDoneHook = 0;
			RunSheetModel.tick(model, ids);
		}
		boolean canMove = canMove();
		Integer current = runningIndex(runs);
		boolean anyDone = runs.stream().anyMatch(r -> isDone(r.stepID()));
		StringBuilder k = new StringBuilder();
		// Seconds are rounded, so estimate jitter under half a second does not rebuild the rows.
		for (ExportPlanner.RouterRun r : runs)
			k.append(r.title()).append('|').append(r.toolpaths()).append('|').append(Math.round(r.seconds())).append('|').append(isDone(r.stepID())).append(';');
		// The running index and canMove are part of the key, so the running marker and the
		// buttons' enabled state rebuild with them.
		k.append(current).append(canMove);
		String key = k.toString();
		if (!key.equals(runsKey)) {
			runsKey = key;
			runsBox.getChildren().clear();
			for (int i = 0; i < runs.size(); i++) {
				ExportPlanner.RouterRun run = runs.get(i);
				boolean done = isDone(run.stepID());
				boolean running = Objects.equals(current, i);
				// Done beats running: a ticked run that is running again still shows the tick.
				Label icon = new Label(done ? "✔" : (running ? "▶" : "○"));
				icon.setStyle("-fx-text-fill: " + (done ? "#34c759" : (running ? "#007aff" : "#8e8e93")) + ";");
				if (done)
					MachineControlParts.help(icon, "Ticked off on the run sheet");
				icon.setAccessibleText(done
						? "Ticked off on the run sheet"
						: (running ? "Running" : "Not run yet"));
				// Numbered from 1; an empty run title falls back to the tool's name.
				Label title = new Label((i + 1) + ". " + (run.title().isEmpty() ? run.tool().name : run.title()));
				title.setStyle("-fx-font-weight: bold;");
				Label detail = new Label(run.toolpaths() + " toolpath" + (run.toolpaths() == 1 ? "" : "s") + " · "
						+ JobTimeText.about(run.seconds()));
				detail.setStyle(JobProgressViews.digitsStyle(11, "rgba(0, 0, 0, 0.5)"));
				// Done runs can be run again.
				int index = i;
				Button go = MachineControlParts.button(done ? "Run Again" : "Run", () -> requestRun(index));
				go.setDisable(!canMove);
				// The next run's button wears the default tint.
				if (current == null && Objects.equals(next(runs), i))
					go.setStyle("-fx-base: -fx-default-button;");
				// Titles wrap instead of eliding; buttons keep their width.
				title.setWrapText(true);
				title.setMinHeight(Region.USE_PREF_SIZE);
				icon.setMinWidth(Region.USE_PREF_SIZE);
				go.setMinWidth(Region.USE_PREF_SIZE);
				// The text column takes the spare width.
				VBox text = new VBox(2, title, detail);
				text.setMaxWidth(Double.MAX_VALUE);
				HBox.setHgrow(text, Priority.ALWAYS);
				HBox row = new HBox(8, icon, text, go);
				row.setAlignment(Pos.TOP_LEFT);
				runsBox.getChildren().add(row);
			}
		}
		// The hand-work note is looked up only when there are runs.
		String note = runs.isEmpty() ? null : JobMachinesModel.routerRunNote(model, machine);
		LaserControlWindow.shown(postNote, note != null);
		if (note != null)
			postNote.setText("ⓘ " + note);
		// The whole-job estimate shows only before any run is ticked and while idle; it is the sum
		// of every run's seconds.
		boolean showEstimate = !runs.isEmpty() && !cnc.running() && !anyDone;
		LaserControlWindow.shown(estimate, showEstimate);
		if (showEstimate) {
			double total = 0;
			for (ExportPlanner.RouterRun r : runs)
				total += r.seconds();
			estimate.setText(JobTimeText.estimated(total));
		}
		Integer next = next(runs);
		// Between runs: name the next bit and the re-zero, or the laser
		// module's hint when the next run is a laser.
		if (next != null && next > 0 && anyDone && current == null) {
			Double f = runs.get(next).floor();
			// A laser tool gets the laser module's hint for that run number; a bit gets the fit,
			// re-zero and Run instruction, with the cleared-floor Z value when the run has a
			// floor.
			runsNote.setText(runs.get(next).tool().isLaser()
					? "🔧 " + LaserModuleOutput.nextRunHint(next + 1)
					: "🔧 Next: fit the " + runs.get(next).tool().shortName()
							+ ", re-zero Z (touch off or Probe Z"
							+ (f != null ? " on the cleared floor: set Z to -"
									+ floorLength(f, units()) + ", not 0" : "")
							+ "), then Run " + (next + 1) + ".");
			MachineControlParts.help(runsNote,  runs.get(next).tool().name);
			runsNote.setStyle("-fx-text-fill: #c93400;");
			LaserControlWindow.shown(runsNote, true);
		} else if (runs.size() > 1 && !anyDone) {
			runsNote.setText("Run these in order. Change the bit and re-zero Z between them.");
			MachineControlParts.help(runsNote, null);
			runsNote.setStyle("");
			LaserControlWindow.shown(runsNote, true);
		} else {
			LaserControlWindow.shown(runsNote, false);
		}
		GrblConnection.JobState state = cnc.jobState();
		LaserControlWindow.shown(pause, state == GrblConnection.JobState.running);
		// Resume also shows when the job is held on an error.
		LaserControlWindow.shown(resume, state == GrblConnection.JobState.paused
				|| state == GrblConnection.JobState.heldOnError);
		LaserControlWindow.shown(stopping, state == GrblConnection.JobState.stopping || cnc.card.stopping());
		stop.setDisable(!cnc.connected());
		offerCard.refresh();
		stopCard.refresh();
		travelCard.refresh();
		// A resume program can be resumed without a run list.
		resumeFrom.setDisable(cnc.running() || (runs.isEmpty() && cnc.resumeProgram() == null));
		MachineControlParts.help(stop,
				"Stop the machine" + (machine.spindle == RouterMachine.Spindle.controlled ? " and the spindle" : ""));
		runFile.setDisable(!canMove);
		// The toggle state comes from the saved machine, not from the block itself.
		cardBlock.refresh(machine.runFromCard);
		pauseCard.refresh(cnc, LaserModuleModel.combines(model));
		progressBlock.refresh(cnc);
		wholeJob.refresh(model);
	}

	/** Start run i, asking for the job's fields first when no run is done yet. */
	private void requestRun(int i) {
		// Fields are asked for only before the first run of a job, judged by no run being ticked;
		// later runs go straight to the start path.
		boolean anyDone = false;
		for (ExportPlanner.RouterRun r : ExportPlanner.routerRuns(model, machine(), false))
			if (isDone(r.stepID()))
				anyDone = true;
		if (!anyDone)
			JobFieldsModel.askingFields(model, MachineKind.router, m -> FieldAskDialog.show(stage, model, m), () -> startOrConfirm(i));
		else
			startOrConfirm(i);
	}

	private void startOrConfirm(int i) {
		confirmIfManual(() -> start(i));
	}

	/** A manual-spindle machine asks the operator to switch the router on. */
	private void confirmIfManual(Runnable go) {
		// A hand-switched spindle waits for the user to confirm the router is on; other machines
		// start at once.
		if (machine().spindle == RouterMachine.Spindle.manual)
			model.dialogs.confirm("Switch the router on",
					"This machine's spindle is switched by hand. Turn the router on and let it reach speed, then start.",
					List.of(new Dialogs.Button("Cancel", Dialogs.Button.Role.cancel),
							new Dialogs.Button("It's On — Start", Dialogs.Button.Role.normal, go)));
		else
			go.run();
	}

	private void start(int i) {
		List<ExportPlanner.RouterRun> runs = ExportPlanner.routerRuns(model, machine(), false);
		// The index comes from a button built on an earlier refresh, so it is checked against the
		// current run list and ignored when out of range.
		if (i < 0 || i >= runs.size())
			return;
		ExportPlanner.RouterRun r = runs.get(i);
		ResumeSources.RouterRunProgram p = ResumeSources.routerRunProgram(model, machine(), r.stepID());
		// No program for the run means nothing is started.
		if (p == null)
			return;
		// Only the run that completes the job advances the text counter.
		boolean advances = JobFieldsModel.routerRunCompletesJob(model, r.stepID(), machine());
		// The run's single step id is what runningIndex matches on; the text counter callback is
		// passed only for the run that completes the job.
		cnc.run(p.program(), ResumeSources.runName(model, r), List.of(r.stepID()), true, true,
				advances ? model::advanceTextCounter : null);
		// Clearing runsKey forces the run rows to rebuild with the running marker on the next
		// refresh.
		runsKey = null;  scheduleRefresh();
	}

	private void runFile() {
		CloudFilesDialog.choose(stage, model, new CloudPick("Run a G-code File", "Run",
				Set.of(CloudFileKind.gcode), null,
				() -> {
					// The local fallback opens a file chooser and runs the first file picked;
					// cancelling leaves an empty list and runs nothing.
					List<Path> urls = model.dialogs.open(List.of(LaserControlWindow.gcodeType), false, "Choose a G-code file to run");
					if (!urls.isEmpty())
						runFile(urls.get(0));
				},
				this::runFile));
	}

	private void openResume() {
		RouterMachine m = machine();
		ResumeSources.Request request = ResumeSources.cnc(model, m, cnc);
		// A null request means there is nothing to resume, and no dialog opens.
		if (request == null)
			return;
		ResumeViews.show(stage, cnc, request, units(),
				(safeZ, plunge) -> ResumeMachine.router(m, plunge, safeZ),
				(plan, program, source) -> Platform.runLater(() -> confirmIfManual(() ->
						cnc.runResumed(plan, program, source.name(), source.steps(), null))));
	}

	/** Stream a picked G-code file from the start. */
	private void runFile(Path url) {
		StreamProgram program = LaserControlWindow.readFile(url, cnc);
		// An unreadable file yields null and nothing runs.
		if (program == null)
			return;
		// No step ids, so runningIndex marks no run, and no text counter callback.
		cnc.run(program, url.getFileName().toString(), List.of(), true, true, null);
		model.cloudFiles.imported(url, CloudFileKind.gcode);
	}

	private final class MachineCell extends ListCell<RouterMachine> {
		@Override
		protected void updateItem(RouterMachine item, boolean empty) {
			super.updateItem(item, empty);
			// Empty cells and null items show no text.
			setText(empty || item == null ? null : item.name);
		}
	}
}
