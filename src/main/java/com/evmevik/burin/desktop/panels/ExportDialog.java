package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.CustomPost;
import com.evmevik.burin.core.LaserProfile;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.Tiling;
import com.evmevik.burin.core.ToolChangeSettings;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.bits.BitAdvisor;
import com.evmevik.burin.core.export.ToolpathReadiness;
import com.evmevik.burin.core.laser.LaserFocus;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.CNCSpeedCheck;
import com.evmevik.burin.core.machine.JobMachines;
import com.evmevik.burin.core.relief.ReliefDetail;
import com.evmevik.burin.core.toolpaths.VCarveInlayStrategy;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.machines.JobProgressViews;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.CNCSpeedModel;
import com.evmevik.burin.desktop.model.ExportFile;
import com.evmevik.burin.desktop.model.ExportPlanner;
import com.evmevik.burin.desktop.model.JobFieldsModel;
import com.evmevik.burin.desktop.model.JobMachinesModel;
import com.evmevik.burin.desktop.model.LaserModuleModel;
import com.evmevik.burin.kit.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/** The Save G-code dialog: writes the job's router and laser toolpaths to files. */
public final class ExportDialog {

	public static final String postKey = "export.post";
	public static final String spindleOnKey = "export.spindleOn";
	public static final String spindleDelayKey = "export.spindleDelay";

	public static void show(Window owner, AppModel model) {
		model.refreshFields();
		var dialog = new ExportDialog(owner, model);
		dialog.stage.showAndWait();
	}

	private final AppModel model;
	private final Stage stage = new Stage();
	private final VBox body = new VBox(14);
	private LineCounts lineCounts;
	private String lineCountKey;
	private boolean toolChangeExpanded;
	private boolean queued;
	private boolean saveWhenReady;
	private String saveWhenReadyPost;
	private static final String orange = "#c93400";
	/** A format picked for this save only, instead of the job's machines; laser profiles carry
	 * laserFormatPrefix. Null: follow the job. */
	private String otherFormatID;
	private static final String laserFormatPrefix = "laser-post:";

	private ExportDialog(Window owner, AppModel model) {
		this.model = model;
		stage.initOwner(owner);
		stage.initModality(Modality.WINDOW_MODAL);
		stage.setTitle("Save G-code");
		body.setPadding(new Insets(20));
		body.setPrefWidth(460);
		var scroll = new ScrollPane(body);
		scroll.setFitToWidth(true);
		var scene = new Scene(scroll, 480, 640);
		if (owner != null && owner.getScene() != null)
			scene.getStylesheets().setAll(owner.getScene().getStylesheets());
		stage.setScene(scene);
		// A machine request left over from before opening is cleared so it doesn't act on this
		// dialog.
		if (model.exportMachineRequest != null) model.exportMachineRequest = null;	// drop any pending request
		Runnable listener = this::scheduleRebuild;
		model.addListener(listener);
		stage.setOnHidden(e -> {
			model.removeListener(listener);
			model.showExport = false;
			// A save still waiting on this machine's fields is cancelled with the dialog.
			if (model.pendingFieldRun != null && model.pendingFieldRun.machine() == askKind()) JobFieldsModel.cancelPendingFieldRun(model);
		});
		rebuild();
	}

	public static List<PostProcessor> posts(AppModel m) {
		// Built-in posts first, then one laser post per configured laser.
		var out = new ArrayList<>(PostProcessor.all());
		for (var l : m.lasers.machines()) out.add(PostProcessor.laser(l));
		return out;
	}

	public static PostProcessor currentPost(AppModel m) {
		String id = m.defaults.string(postKey);
		// With no stored choice, or an id no longer among the posts, the file is written as
		// sharkInch.
		if (id == null) id = PostProcessor.sharkInch.id;
		var base = PostProcessor.sharkInch;
		for (var p : posts(m)) if (p.id.equals(id)) { base = p; break; }
		boolean spindleOn = m.defaults.bool(spindleOnKey, true);
		double delay = m.defaults.doubleValue(spindleDelayKey, 5);
		// Laser posts have no spindle, so only router posts take the spindle-on and delay
		// settings.
		var post = base.machine() == MachineKind.laser ? base : base.with(spindleOn, delay);
		return post.with(ExportPlanner.writesArcs(m));
	}

	private void scheduleRebuild() {
		// The queued flag coalesces a burst of model changes into one rebuild on the next FX
		// pulse; a closed stage skips it.
		if (queued) return;
		queued = true;
		javafx.application.Platform.runLater(() -> {
			queued = false;
			if (stage.isShowing()) rebuild();
		});
	}

	private static Label caption(String text) {
		return UI.caption(text);
	}

	public record Flagged(String name, List<String> warnings) {}

	/** Each toolpath's warnings, leaving out reach warnings where the bit advisor already has advice. */
	public static List<Flagged> flagged(AppModel model, List<ExportPlanner.Group> groups) {
		var out = new ArrayList<Flagged>();
		for (var g : groups) for (var item : g.items()) {
			// A reach warning is dropped only for toolpaths the advisor has findings on, since the
			// finding already covers it.
			boolean advised = model.bitAdvice.containsKey(item.spec().id);
			var w = new ArrayList<String>();
			for (String x : item.result().warnings)
				if (!(advised && ReliefDetail.isReachWarning(x))) w.add(x);
			if (!w.isEmpty()) out.add(new Flagged(item.spec().name, w));
		}
		return out;
	}

	/** The bit advisor's findings for these toolpaths, titled with each toolpath's name. */
	public static List<BitAdvisor.Finding> adviceFindings(AppModel model, List<ExportPlanner.Group> groups) {
		var out = new ArrayList<BitAdvisor.Finding>();
		for (var g : groups) for (var item : g.items()) {
			var found = model.bitAdvice.get(item.spec().id);
			if (found != null) for (var f : found) out.add(f.titled(item.spec().name));
		}
		return out;
	}

	/** The flagged warnings and up to three bit findings, then a count of the rest. Null when there is
	 * nothing to show. */
	static Node adviceCards(AppModel model, List<ExportPlanner.Group> groups) {
		var flagged = flagged(model, groups);
		var cards = adviceFindings(model, groups);
		if (flagged.isEmpty() && cards.isEmpty()) return null;
		var box = new VBox(8);
		if (!flagged.isEmpty()) {
			var lines = new VBox(6);
			for (var f : flagged) {
				var name = new Text(f.name());
				name.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");
				name.setFill(javafx.scene.paint.Color.rgb(0, 0, 0, 0.75));
				var rest = new Text("  " + String.join(" ", f.warnings()));
				rest.setStyle("-fx-font-size: 13px;");
				rest.setFill(javafx.scene.paint.Color.rgb(0, 0, 0, 0.55));
				var flow = new javafx.scene.text.TextFlow(name, rest);
				flow.setLineSpacing(2);
				lines.getChildren().add(flow);
			}
			box.getChildren().add(new AdviceCard(AdviceCard.Tone.warning, "Check before cutting", "", null, null, lines));
		}
		// At most three findings are shown; e.g. 5 findings show 3 cards and "2 more bit notes",
		// and 4 show "1 more bit note".
		for (int i = 0; i < Math.min(3, cards.size()); i++) box.getChildren().add(AdviceCard.finding(cards.get(i), null));
		if (cards.size() > 3)
			box.getChildren().add(caption((cards.size() - 3) + " more bit note" + (cards.size() == 4 ? "" : "s")
				+ ": see the dots in the Toolpaths list."));
		return box;
	}

	private static Label note(String text, String symbol, String color) {
		var l = new Label(text, tint(Icons.node(symbol, 15), color));
		l.setWrapText(true);
		l.setGraphicTextGap(8);
		// Lets a wrapped note take the height of all its lines.
		l.setMinHeight(Region.USE_PREF_SIZE);
		if (color != null) l.setStyle("-fx-text-fill: " + color + ";");
		return l;
	}

	private static Node tint(Node icon, String color) {
		if (color == null) return icon;
		// Stroke colour is set on every path; fill only on paths marked filled, so outline icons
		// stay hollow.
		for (var n : icon.lookupAll("SVGPath")) {
			boolean filled = n.getStyleClass().contains("burin-icon-filled");
			n.setStyle("-fx-stroke: " + color + ";" + (filled ? " -fx-fill: " + color + ";" : ""));
		}
		if (icon instanceof Label g) g.setStyle("-fx-text-fill: " + color + ";");
		return icon;
	}

	private CheckBox toggle(String title, boolean value, java.util.function.Consumer<Boolean> set) {
		var c = new CheckBox(title);
		c.setSelected(value);
		// The rebuild follows the setter so the dialog reflects the new value.
		c.setOnAction(e -> { set.accept(c.isSelected()); scheduleRebuild(); });
		return c;
	}

	/** The format picked for this file instead of Job Setup's machines. Never persisted: closing the dialog
	 * forgets it. Null: follow the job. */
	private PostProcessor otherFormat() {
		if (otherFormatID == null) return null;
		// A laser profile id is stored with laserFormatPrefix so it can't collide with a router
		// post id in the same field.
		if (otherFormatID.startsWith(laserFormatPrefix)) {
			var profile = LaserProfile.profile(otherFormatID.substring(laserFormatPrefix.length()));
			// An unknown profile id falls back to following the job, as does an unknown router id
			// below.
			if (profile == null) return null;
			// Written for the job's laser when there is one, else for a generic laser.
			var l = JobMachinesModel.jobLaser(model);
			return profile.post(l != null ? l : LaserMachine.generic()).with(ExportPlanner.writesArcs(model));
		}
		for (var p : PostProcessor.all()) if (p.id.equals(otherFormatID)) {
			boolean spindleOn = model.defaults.bool(spindleOnKey, true);
			double delay = model.defaults.doubleValue(spindleDelayKey, 5);
			return p.with(spindleOn, delay).with(ExportPlanner.writesArcs(model));
		}
		return null;
	}

	/** The posts this save writes: the picked format, or else the job's machines. */
	private List<PostProcessor> posts() {
		var other = otherFormat();
		return other != null ? List.of(other) : JobMachinesModel.savePosts(model);
	}

	private MachineKind saveKind() {
		var other = otherFormat();
		return other != null ? other.machine() : JobMachinesModel.saveKind(model);
	}

	/** The machine whose fields a save asks for: the save's own kind, or else the router unless only the
	 * laser has fields to ask. */
	private MachineKind askKind() {
		MachineKind k = saveKind();
		if (k != null) return k;
		// Asking with a no-op callback only probes whether a machine has fields to ask; the laser
		// wins only when the router has none and the laser does.
		return JobFieldsModel.fieldAskRequest(model, MachineKind.router, () -> {}) == null
			&& JobFieldsModel.fieldAskRequest(model, MachineKind.laser, () -> {}) != null
			? MachineKind.laser : MachineKind.router;
	}

	/** A picked format saves its own toolpaths; otherwise the job's machines are saved. */
	private void save() {
		var other = otherFormat();
		if (other != null) ExportPlanner.export(model, other);
		else JobMachinesModel.exportJob(model);
	}

	/** What a pending save was asked for: the picked format, or the job's own machines. */
	private String saveTarget() {
		// "job" marks a wait for the job's machines, so switching to or from a picked format
		// cancels a pending save.
		return otherFormatID != null ? otherFormatID : "job";
	}

	private void rebuild() {
		var rows = new ArrayList<Node>();
		var posts = posts();
		var other = otherFormat();
		var routerPost = (PostProcessor) null;
		var laserPost = (PostProcessor) null;
		for (var p : posts) {
			// Only the first post of each machine kind is used for grouping and notes.
			if (p.machine() == MachineKind.router && routerPost == null) routerPost = p;
			if (p.machine() == MachineKind.laser && laserPost == null) laserPost = p;
		}
		// True only for a laser-only save; it changes file titles and the tiling note.
		boolean laser = routerPost == null && laserPost != null;
		var routerGroups = routerPost != null ? ExportPlanner.exportGroups(model, routerPost) : List.<ExportPlanner.Group>of();
		var laserGroups = laserPost != null ? ExportPlanner.exportGroups(model, laserPost) : List.<ExportPlanner.Group>of();
		var groups = new ArrayList<>(routerGroups);
		groups.addAll(laserGroups);
		var saveKind = saveKind();
		var readiness = ExportPlanner.toolpathReadiness(model, saveKind);
		// A save that had to wait fires once every toolpath is ready. It is dropped when the target changed
		// or a toolpath failed; anything still unsettled keeps it waiting.
		if (saveWhenReady) {
			// A pending save is tied to the target it was asked for; a changed target drops it
			// rather than saving elsewhere.
			if (!saveTarget().equals(saveWhenReadyPost)) saveWhenReady = false;
			else switch (pendingSaveStep(readiness)) {
				case save -> {
					saveWhenReady = false;
					// Cleared first, so the save runs once.
					javafx.application.Platform.runLater(() -> { if (stage.isShowing()) save(); });
				}
				case drop -> saveWhenReady = false;
				case waiting -> {}
			}
		}
		// Missing-machine messages apply only when following the job.
		var missing = other == null ? JobMachinesModel.missingMachineMessages(model) : List.<String>of();
		// A picked format writes only its own machine's output toolpaths; the others are listed as left out.
		var leftOut = new ArrayList<ToolpathSpec>();
		if (other != null) for (var s : model.project().toolpaths)
			if (model.project().isToolpathOutput(s) && model.machine(s) != other.machine()) leftOut.add(s);

		var title = new Label("Save G-code");
		title.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");
		rows.add(title);

		// The machines or format this save is for, then the spindle and arc settings.
		var machineRows = new ArrayList<Node>(machinesBox(other, routerPost != null));
		if (laserPost != null)
			machineRows.add(caption("Speed and power come from each laser toolpath's settings. Travel moves switch the beam off."));
		if (routerPost != null) {
			if (other == null && JobMachinesModel.jobRouterPostIsProfile(model)) {
				// The job's machine profile decides the spindle codes; only describe them.
				if (JobMachinesModel.jobRouter(model) != null)
					machineRows.add(caption(JobMachines.spindleCaption(JobMachinesModel.jobRouter(model))));
			} else {
				boolean spindleOn = model.defaults.bool(spindleOnKey, true);
				machineRows.add(toggle("Start the spindle automatically", spindleOn,
					v -> model.defaults.set(spindleOnKey, v)));
				if (spindleOn) {
					var delay = new Fields.NumberField("Wait for spin-up",
						() -> model.defaults.doubleValue(spindleDelayKey, 5),
						v -> { model.defaults.set(spindleDelayKey, Math.max(0, Math.min(60, v))); scheduleRebuild(); },
						1, "seconds before cutting", Double.NEGATIVE_INFINITY);
					machineRows.add(delay);
					machineRows.add(caption("The file turns the spindle on at each bit's speed with the bit raised, "
						+ "waits, then starts cutting, and turns it off at the end."));
				} else {
					var l = caption("The file won't switch the spindle. Turn the router on yourself before starting.");
					l.setStyle("-fx-text-fill: " + orange + ";");
					machineRows.add(l);
				}
			}
		}
		// Arcs are offered only when every post can write them.
		boolean allArcs = !posts.isEmpty();
		for (var p : posts) if (!p.supportsArcs()) allArcs = false;
		if (allArcs) {
			boolean arcs = ExportPlanner.writesArcs(model);
			machineRows.add(toggle("Write curves as arcs (G2/G3)", arcs,
				v -> model.defaults.set("export.arcs", v)));
			var arcNote = caption(arcs
				? (routerPost != null && routerPost.supportsPlaneArcs()
					? "Curves, circles and the rise and fall of 3D carving rows become a few arc moves instead of hundreds of short lines: smaller files and smoother motion. They stay within 0.02 mm (0.0008\") of the cut and never go deeper than it."
					: "Curves and circles become a few arc moves instead of hundreds of short lines: smaller files and smoother motion. They stay within 0.02 mm (0.0008\") of the cut.")
				: "Every curve is written as short straight moves.");
			// Starts or reuses a background count; lineCounts stays null until it finishes, and
			// the finish triggers another rebuild.
			countLines();
			var c = lineCounts;
			// The saving line shows only when arcs actually shorten the job.
			if (c != null && c.lines() > c.arcs()) {
				var l = new Label(arcs
					? ("This job: " + grouped(c.arcs()) + " lines instead of " + grouped(c.lines()) + ".")
					: ("With arcs this job would be " + grouped(c.arcs()) + " lines instead of " + grouped(c.lines()) + "."));
				l.setWrapText(true);
				l.getStyleClass().add("caption");
				l.setStyle("-fx-font-weight: bold;" + (arcs ? " -fx-text-fill: #248a3d;" : ""));
				machineRows.add(new VBox(4, arcNote, l));
			} else machineRows.add(arcNote);
		}
		rows.add(UI.group(null, machineRows.toArray(Node[]::new)));

		// Readiness notices while the toolpaths can't be saved yet.
		boolean waitingForFields = model.pendingFieldRun != null && model.pendingFieldRun.machine() == askKind();
		// Shown when nothing can run yet, unless the only reason is a missing machine with no
		// posts.
		if ((groups.isEmpty() || !readiness.canRun()) && (!posts.isEmpty() || missing.isEmpty())) {
			var notices = new JobProgressViews.ToolpathReadinessNotices(
				model, ToolpathReadiness.Place.save, false);
			notices.refresh(readiness);
			var panel = new VBox(notices);
			panel.getStyleClass().addAll("form-group", "form-group-note");
			if (saveWhenReady || waitingForFields) {
				var waiting = note("The save dialog opens as soon as they're ready.", "square.and.arrow.down", null);
				waiting.getStyleClass().add("secondary");
				panel.getChildren().add(waiting);
			}
			rows.add(panel);
		}

		// What each post processor writes, planned only from up-to-date toolpaths.
		var plans = new ArrayList<JobMachinesModel.SavePlan>();
		// Plans are built only from up-to-date toolpaths, so stale results never list files.
		if (readiness.isUpToDate()) for (var p : posts) plans.add(new JobMachinesModel.SavePlan(p, ExportPlanner.exportPlan(model, p)));
		var plan = new ArrayList<ExportFile>();
		var routerPlan = new ArrayList<ExportFile>();
		var laserPlan = new ArrayList<ExportFile>();
		var filePosts = new ArrayList<PostProcessor>();	// one per file
		for (var p : plans) {
			plan.addAll(p.plan());
			// filePosts stays index-aligned with plan, one post per file, for titles and the
			// step-note comparison.
			for (int i = 0; i < p.plan().size(); i++) filePosts.add(p.post());
			(p.post().machine() == MachineKind.laser ? laserPlan : routerPlan).addAll(p.plan());
		}
		// More than one plan means router and laser files are shown together.
		boolean mixed = plans.size() > 1;	// router and laser files together
		var job = model.project().job;
		int tiles = Tiling.tiles(job, job.tiling).size();
		var fileRows = new ArrayList<Node>();
		for (int i = 0; i < plan.size(); i++) {
			var f = plan.get(i);
			var t = new Label(fileTitle(f, filePosts.get(i), i, plan.size(), laser, mixed));
			t.setStyle("-fx-font-weight: bold;");
			t.setWrapText(true); t.setMaxWidth(Double.MAX_VALUE);
			var names = new ArrayList<String>();
			for (var e : f.items) names.add(e.spec().name);
			var file = new VBox(2, t, caption(String.join(", ", names)));
			// With tiling, a file's step note shows only where the tile or the machine changes from the
			// file before.
			String stepNote = null;
			// The shared router-then-laser note is skipped in favour of a file-specific note; it
			// is used only when a file has nothing else.
			for (var n : f.notes) if (!n.equals("Router files first. Then switch from the spindle to the laser: stop the spindle, fit the laser and keep the same X and Y zero.")) { stepNote = n; break; }
			if (stepNote == null && !f.notes.isEmpty()) stepNote = f.notes.get(0);
			// E.g. with 2 tiles and files A1, A2, B1, the note shows on A1 and B1 only; a machine
			// switch within a tile also shows it.
			if (tiles > 1 && stepNote != null && (i == 0
				|| !java.util.Objects.equals(plan.get(i - 1).tile, f.tile)
				|| filePosts.get(i - 1).machine() != filePosts.get(i).machine())) {
				var step = new Label(stepNote);
				step.setWrapText(true);
				step.getStyleClass().add("caption");
				step.setStyle("-fx-text-fill: -fx-text-base-color;");
				file.getChildren().add(step);
			}
			file.setPadding(new Insets(4, 0, 4, 0));
			fileRows.add(file);
		}
		if (!fileRows.isEmpty()) {
			var files = UI.group(null, fileRows.toArray(Node[]::new));
			// Many files scroll instead of pushing the notes below out of view.
			if (plan.size() > 4) {
				var s = new ScrollPane(files);
				s.setFitToWidth(true);
				s.setPrefViewportHeight(220);
				s.setStyle("-fx-background-color: transparent; -fx-background-insets: 0; -fx-padding: 0;");
				rows.add(titled("Files", s));
			} else rows.add(titled("Files", files));
			var edit = UI.button("Edit run sheet…", () -> RunSheetDialog.show(stage, model));
			edit.getStyleClass().add("small");
			UI.help(edit, "What to do at the machine, one step per file; your notes go into each file's header");
			var editRow = new HBox(edit);
			editRow.setPadding(new Insets(0, 14, 0, 14));
			rows.add(editRow);
		}

		// Everything else worth telling the user, as one group.
		var notes = new ArrayList<Node>();
		if (tiles > 1)
			notes.add(note("Tiling is on (Job Setup): " + tiles + " tiles, one set of files each. "
				+ (job.tiling.registration != null && !laser
					? "Cut the spoilboard pin holes first, then the tiles in order; each file says when to slide the board onto the dowels."
					: "Each file starts with where to slide the material."),
				"square.grid.3x1.below.line.grid.1x2", null));
		boolean separate = false;
		for (var g : groups) if (g.file() != null) separate = true;
		if (separate)
			notes.add(note("Inlay plugs are cut from a separate board, so they get their own file.",
				"square.on.square.intersection.dashed", null));
		// Test cuts and the finishing advice both show only when an inlay is in the list.
		var inlays = new ArrayList<ToolpathSpec>();
		for (var g : groups) for (var item : g.items())
			if (item.spec().kind.equals(VCarveInlayStrategy.kindID)) inlays.add(item.spec());
		if (inlays.stream().anyMatch(VCarveInlayStrategy::isTest))
			notes.add(note("Test cut files are shrunk copies of the inlay. Cut them in offcuts and check the fit "
				+ "before the real piece.", "ruler", null));
		if (!inlays.isEmpty()) {
			var head = new Label("Finishing the inlay");
			head.getStyleClass().add("form-group-title");
			notes.add(head);
			for (var n : VCarveInlayStrategy.afterCutNotes)
				notes.add(note(n, "checkmark.circle", null));
		}
		if (laserPost != null && ExportPlanner.burnsOnAModel(laserPlan))
			notes.add(new AdviceCard(AdviceCard.Tone.tip, "Carve first, then burn",
				(routerPost != null
					? "Some of these shapes sit on a 3D model. Run the router files first, then the laser file with the same XY zero and "
					: "Some of these shapes sit on a 3D model. Run the router files first, then this one with the same XY zero and ")
				+ LaserFocus.zZero(job) + ".", "flame", null, null));
		var bits = new java.util.HashSet<UUID>();
		for (var g : routerGroups) bits.add(g.tool().id);
		// Distinct tool ids across router groups; one bit means no bit changes and no parking
		// section.
		boolean bitChanges = routerPost != null && bits.size() > 1;
		if (bitChanges) {
			int n = bits.size();
			if (routerPost.writesBitChanges()) {
				// routerPost is reassigned above, so it can't be captured directly.
				var post = routerPost;	// effectively final copy for the lambda
				boolean oneFile = ExportPlanner.oneFileBitChanges(model, post);
				notes.add(UI.switchRow("One file with bit changes", oneFile, on -> {
					ExportPlanner.setOneFileBitChanges(model, on, post); scheduleRebuild(); }));
				notes.add(caption(oneFile
					? "These toolpaths use " + n + " bits, all in one file: the controller stops at each bit change for you to fit the next bit and set its Z zero."
					: "These toolpaths use " + n + " bits, one file each: run them in order and re-zero Z after each bit change."));
				// LinuxCNC needs every T number in its tool table.
				if (oneFile && post.custom != null && post.custom.basedOn == CustomPost.Origin.linuxcnc)
					notes.add(new AdviceCard(AdviceCard.Tone.tip,
						"Tools 1 to " + n + " in LinuxCNC's tool table",
						"LinuxCNC rejects a file whose T number isn't in its tool table. Add tools 1 to " + n
							+ " there, or save one file per bit.", "list.bullet.rectangle", null, null));
			} else notes.add(note("These toolpaths use " + n
				+ " different bits, so one file per bit is saved: run them in order and re-zero Z after each bit change.",
				"info.circle", null));
			String floorNote = ExportPlanner.clearedFloorNote(routerPlan, job);
			if (floorNote != null) notes.add(new AdviceCard(AdviceCard.Tone.warning,
				"Zero the next bit on the cleared floor", floorNote, "arrow.down.to.line", null, null));
		}
		// The seam test only applies with more than one tile.
		if (tiles > 1 && model.project().toolpaths.stream().anyMatch(s -> Tiling.seamTestSpecID.equals(s.id)))
			notes.add(new AdviceCard(AdviceCard.Tone.tip, "Seam test",
				"Seam test: the line and the circle must meet at the seam with no step. "
				+ "If they don't, the slide between tiles is off by that much.", "ruler", null, null));
		// Feeds above the job CNC's limits: warn and offer to lower them. The file still saves.
		var speedCNC = routerPost != null && other == null ? JobMachinesModel.jobRouter(model) : null;
		// Speed limits are checked only against the job's own CNC, never a picked format.
		if (speedCNC != null) {
	var over = CNCSpeedModel.excesses(model);
			if (!over.isEmpty()) {
	var ids = new ArrayList<UUID>();
				for (var item : over) ids.add(item.id());
				var halfAll = UI.button("Set all to half the machine's limit",
					() -> { CNCSpeedModel.halveFeedsToJobCNC(model, ids); scheduleRebuild(); });
				halfAll.getStyleClass().add("small");
	double half = CNCSpeedCheck.recommended(over, model.units());
				var typed = new SpeedApplyRow(half, model.units(), "Apply to all",
					v -> {
						CNCSpeedModel.applyFeedsToJobCNC(model, ids, v);
						scheduleRebuild();
					});
	var row = new HBox(8, halfAll, typed);
				row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
				notes.add(new AdviceCard(AdviceCard.Tone.warning, CNCSpeedCheck.headline(speedCNC.name),
					CNCSpeedCheck.summary(over, speedCNC.name, model.units()), null, null, row));
			}
		}
		if (!notes.isEmpty()) rows.add(UI.group(null, notes.toArray(Node[]::new)));

		// Where the machine parks for bit changes, only when there are bit changes.
		if (bitChanges)
			rows.add(toolChangeSection(routerPost));

		// What this save leaves out.
		var checks = new ArrayList<Node>();
		for (var message : missing) { var l = note(message, "info.circle", null); l.getStyleClass().add("secondary"); checks.add(l); }
		if (other != null && !leftOut.isEmpty()) {
			var names = new ArrayList<String>();
			for (var s : leftOut) names.add(s.name);
			var l = note((other.machine() == MachineKind.laser
				? "Router toolpaths aren't written in this format: " : "Laser toolpaths aren't written in this format: ")
				+ String.join(", ", names) + ".", "info.circle", null);
			l.getStyleClass().add("secondary");
			checks.add(l);
		}
		if (!checks.isEmpty()) rows.add(UI.group(null, checks.toArray(Node[]::new)));
		var cards = adviceCards(model, groups);	// warnings and bit advice for these toolpaths
		if (cards != null) rows.add(cards);
		// nextWave files are run from a USB stick at the pendant.
		if (routerPost != null && routerPost.dialect == PostProcessor.Dialect.nextWave) {
			var l = caption("Copy the .tap file to a USB stick, plug it into the pendant, and run it from there.");
			l.setPadding(new Insets(0, 14, 0, 14));
			rows.add(l);
		}
		// A note for controllers that only take files and have no live connection.
		if ((routerPost != null && routerPost.controllerProfile() != null
					&& routerPost.controllerProfile().fileOnly
					&& routerPost.controllerProfile().liveFamily() == null)
				|| (laserPost != null && laserPost.laserProfile() != null
					&& laserPost.laserProfile().fileOnly
					&& laserPost.laserProfile().liveFamily() == null)) {
			Node l = PostNote.fileOnlyLine();
			((Region) l).setPadding(new Insets(0, 14, 0, 14));
			rows.add(l);
		}
		// Warn before saving when the largest file goes over the controller's size limit.
		if (routerPost != null && routerPost.controllerProfile() != null) {
			// The measure runs once per key; a later rebuild picks up the result.
			measureFileSize(routerPost, readiness);
			var w = largestFileBytes != null
				? routerPost.controllerProfile().sizeWarning(largestFileBytes) : null;
			if (w != null)
				rows.add(new AdviceCard(AdviceCard.Tone.warning, w.headline(), w.message(),
					"doc", null, null));
		}

		var gap = new Region();
		HBox.setHgrow(gap, javafx.scene.layout.Priority.ALWAYS);
		var buttons = new HBox(8, gap);
		var cancel = UI.button("Cancel", stage::close);
		cancel.setCancelButton(true);
		buttons.getChildren().add(cancel);
		// Send to CNC for GRBL posts, or for the job's own CNC.
		var jobRouter = JobMachinesModel.jobRouter(model);
		if (routerPost != null && (routerPost.dialect == PostProcessor.Dialect.grbl
				|| (other == null && jobRouter != null))) {
			var send = UI.button("Send to CNC…", () -> {
				// The job CNC is selected only when nothing is connected, so a live connection
				// isn't switched away.
				if (other == null && jobRouter != null && !model.cncController.connected())
					model.routers.setSelectedID(jobRouter.id);
				stage.close();
				model.cncWindowRequest++;
				model.changed();
			});
			send.setDisable(routerGroups.isEmpty());
			UI.help(send, "Run these toolpaths on the machine from CNC Control");
			buttons.getChildren().add(send);
		}
		if (laserPost != null && laserPost.laser != null) {
			var machine = laserPost.laser;
			var send = UI.button("Send to Laser…", () -> {
				model.lasers.setSelectedID(machine.id);
				stage.close();
				model.laserWindowRequest++;
				model.changed();
			});
			send.setDisable(laserGroups.isEmpty());
			buttons.getChildren().add(send);
		}
		// Save asks for the machine's fields first, then saves now or waits until the toolpaths are ready.
		var askKind = askKind();
		var save = UI.button(!saveWhenReady && !waitingForFields ? "Save…" : "Saving when ready…",
			() -> JobFieldsModel.askingFields(model, askKind, r -> FieldAskDialog.show(stage, model, r), () -> {
				// Readiness is read again at click time, after the field ask, since it may have
				// changed since this rebuild.
				if (ExportPlanner.toolpathReadiness(model, saveKind()).canRun()) save();
				else { saveWhenReady = true; saveWhenReadyPost = saveTarget(); scheduleRebuild(); }
			}));
		save.setDefaultButton(true);
		// Disabled while waiting, or when nothing can be saved now or waited for.
		save.setDisable(saveWhenReady || waitingForFields
			|| (!readiness.canRun() || groups.isEmpty()) && (posts.isEmpty() || !ExportDialog.canWait(readiness)));
		buttons.getChildren().add(save);
		buttons.setPadding(new Insets(4, 0, 0, 0));
		rows.add(buttons);

		body.getChildren().setAll(rows);
		// The export was dismissed elsewhere.
		if (!model.showExport && stage.isShowing()) stage.close();
	}

	/** A file's title: laser files are marked when router and laser files are mixed, and several files are
	 * numbered. A single laser-only file is "One file". */
	static String fileTitle(ExportFile f, PostProcessor post, int i, int count,
			boolean laserOnly, boolean mixed) {
		String title = f.title;
		if (mixed && post.machine() == MachineKind.laser)
			title = title.isEmpty() ? "Laser" : "Laser · " + title;
		// E.g. three files titled "Top" give "File 2: Top"; one laser-only file gives "One file".
		return count > 1 ? "File " + (i + 1) + ": " + title :
			(laserOnly ? "One file" : title);
	}

	/** The machines this save is for, or the picked format with a way back to the job's machines, followed by
	 * the Other format menu. */
	private List<Node> machinesBox(PostProcessor other, boolean hasRouter) {
		var out = new ArrayList<Node>();
		if (other != null) {
			var formatLabel = new Label("Format");
			formatLabel.getStyleClass().add("form-label");
			var format = new Label(other.name);
			format.setStyle("-fx-font-weight: bold;");
			format.setWrapText(true);
			var g = new Region();
			javafx.scene.layout.HBox.setHgrow(g, javafx.scene.layout.Priority.ALWAYS);
			var back = UI.help(UI.button("Use the Job's Machines", () -> {
				otherFormatID = null;
				saveWhenReady = false;
				scheduleRebuild();
			}), "Save for the CNC and laser chosen in Job Setup");
			back.getStyleClass().add("small");
			var row = new HBox(10, formatLabel, format, g, back);
			row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
			out.add(row);
			out.add(caption("For a machine that isn't set up. This file only: the job keeps its machines."));
		} else {
			var names = new VBox(2, machineLine("CNC: ", routerLine()));
			var jobPost = JobMachinesModel.jobRouterPost(model);
			if (jobPost != null) names.getChildren().add(machineLine("Post processor: ", jobPost.name));
			names.getChildren().add(machineLine("Laser: ", laserLine()));
			var laserPostLine = laserPostLine();
			if (laserPostLine != null) names.getChildren().add(machineLine("Laser post processor: ", laserPostLine));
			var g = new Region();
			javafx.scene.layout.HBox.setHgrow(g, javafx.scene.layout.Priority.ALWAYS);
			var change = UI.help(UI.button("Change…", () -> { JobSetupDialog.show(stage, model); scheduleRebuild(); }),
				"Choose this job's CNC, post processor and laser in Job Setup");
			change.getStyleClass().add("small");
			var row = new HBox(10, names, g, change);
			row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
			out.add(row);
			var legacy = hasRouter ? legacyFormatNote() : null;
			if (legacy != null) out.add(caption(legacy));
			for (var n : JobMachinesModel.notes(model))
				out.add(new AdviceCard(AdviceCard.Tone.tip, "A machine from another computer", n, "questionmark.circle",
					null, null));
		}
		// Formats for a machine that isn't set up; the job keeps its machines.
		var formats = new MenuButton("Other format…");
		formats.getItems().addAll(PostPickers.menuItems(
			JobMachines.postGroups(PostProcessor.all()),
			p -> { otherFormatID = p.id; saveWhenReady = false; scheduleRebuild(); }));
		// Laser profiles, marked with laserFormatPrefix.
		var laserFormats = new Menu("Laser");
		laserFormats.getItems().addAll(PostPickers.laserMenuItems(
			JobMachines.laserPostGroups(),
			p -> { otherFormatID = laserFormatPrefix + p.id; saveWhenReady = false; scheduleRebuild(); }));
		formats.getItems().add(laserFormats);
		var editPosts = new MenuItem("Edit Post Processors…");
		editPosts.setOnAction(e -> { PostProcessorsDialog.show(stage, model, null); scheduleRebuild(); });
		formats.getItems().addAll(new SeparatorMenuItem(), editPosts);
		formats.setTooltip(new Tooltip("Write a file for a machine that isn't set up. The job keeps its machines."));
		formats.getStyleClass().add("small");
		out.add(new HBox(formats));
		return out;
	}

	/** A dimmed description followed by a name, as one line. */
	private static Node machineLine(String what, String name) {
		var a = new Text(what); a.setFill(javafx.scene.paint.Color.rgb(0, 0, 0, 0.55));
		var b = new Text(name); a.setStyle("-fx-font-size: 13px;"); b.setStyle("-fx-font-size: 13px;");
		return new TextFlow(a, b);
	}

	/** The CNC line: the chosen machine's name, or the legacy post's name when no machine is chosen. */
	private String routerLine() {
		var r = JobMachinesModel.routerChoice(model);
		if (r.none()) return "None";
		return r.machine() != null ? r.machine().name : JobMachinesModel.legacyRouterPost(model).name;
	}

	/** The laser line: the chosen laser by name, the CNC's laser module, or "None set up" for a laser that
	 * isn't set up here. */
	private String laserLine() {
		var l = JobMachinesModel.laserChoice(model);
		if (l.none()) return "None";
		if (l.cncModule()) {
			var r = JobMachinesModel.jobRouter(model);
			return (r != null ? r.name : "CNC") + "'s laser module";
		}
		return l.machine() != null ? l.machine().name : "None set up";
	}

	/** The laser profile the job's laser is written with; null for no laser or a CNC laser module. */
	private String laserPostLine() {
		var l = JobMachinesModel.laserChoice(model);
		if (l.none() || l.cncModule() || l.machine() == null) return null;
		var stored = JobMachines.storedLaserProfile(model.project().job);
		return (stored != null ? stored : JobMachines.defaultLaserProfile(l.machine())).name;
	}

	/** A note when router files use the last-used format instead of the job CNC's own post; null otherwise. */
	private String legacyFormatNote() {
		var post = JobMachinesModel.jobRouterPost(model);
		var r = JobMachinesModel.jobRouter(model);
		if (JobMachinesModel.jobRouterPostIsProfile(model)) return null;
		if (model.project().job.routerPostID != null) return null;
		// No note when the last-used post already matches the CNC's own post for the job's units.
		if (post == null || r == null || post.id.equals(r.post(model.project().job.units).id)) return null;
		return "Router files are written as " + post.name
			+ ", the format Save G-code used last. Choose the CNC in Job Setup to write the "
			+ r.name + "'s own.";
	}

	/** True when nothing failed and some toolpath is still computing or stale. */
	public static boolean canWait(ToolpathReadiness r) {
		// A failed toolpath makes waiting pointless; waiting needs something still computing or
		// stale.
		return r.failed.isEmpty() && (!r.computing.isEmpty() || !r.stale.isEmpty());
	}

	/** What a waiting save does now: save when ready, keep waiting, or drop when it can't become ready. */
	public static PendingSave pendingSaveStep(ToolpathReadiness now) {
		if (now.canRun()) return PendingSave.save;
		return canWait(now) ? PendingSave.waiting : PendingSave.drop;
	}

	public enum PendingSave { save, waiting, drop }


	private static VBox titled(String title, Node panel) {
		var h = new Label(title);
		h.getStyleClass().add("form-group-title");
		return new VBox(h, panel);
	}

	private static String grouped(int n) {
		return String.format(java.util.Locale.US, "%,d", n);
	}

	/** Line counts of the job's files with and without arcs. */
	public record LineCounts(int arcs, int lines) {}

	private String lineCountKey() {
		int moves = 0;
		for (var s : model.project().toolpaths) {
			var r = model.results.get(s.id);
	if (r != null) moves += r.moves.size();
		}
		var ids = new StringBuilder();
		for (var p : posts()) ids.append(p.id).append(',');
		// Post ids, total move count and toolpath count; a change in any re-runs the count. Edits
		// that keep all three equal don't.
		return ids + "|" + moves + "|" + model.project().toolpaths.size();
	}

	/** Bytes of the largest single file this save would write, or null until measured. */
	private Integer largestFileBytes;
	private String fileSizeKey;

	private void measureFileSize(PostProcessor post, ToolpathReadiness readiness) {
		// The key includes whether bit changes go into one file.
		String key = lineCountKey() + "|" + post.id + "=" + ExportPlanner.oneFileBitChanges(model, post);
		if (key.equals(fileSizeKey)) return;
		fileSizeKey = key;
		largestFileBytes = null;
		// The key is stored before this early return so the same state isn't re-checked on every
		// rebuild.
		if (post.controllerProfile() == null || post.controllerProfile().maxFileBytes == null
				|| !readiness.isUpToDate()) return;
		var plans = ExportPlanner.exportPlan(model, post);
		if (plans.isEmpty()) return;
		// Renders the files off the FX thread.
		var t = new Thread(() -> {
			int big = 0;
			for (var f : plans)
				big = Math.max(big, LaserModuleModel.text(f, post)
					.getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
			int bytes = big;
			javafx.application.Platform.runLater(() -> {
				// A newer key means the state changed while measuring, so this stale size is
				// discarded.
				if (!key.equals(fileSizeKey)) return;	// superseded mid-measure
				largestFileBytes = bytes;
				if (stage.isShowing()) rebuild();
			});
		}, "export file size");
		// Daemon so an unfinished measure doesn't keep the app from exiting.
		t.setDaemon(true);
		// Background bookkeeping at low priority.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/** Counts the lines of the planned files with and without arcs, for posts that can write arcs, off the FX
	 * thread. */
	private void countLines() {
		String key = lineCountKey();
		if (key.equals(lineCountKey)) return;
		lineCountKey = key;
		lineCounts = null;
		var plans = new ArrayList<List<ExportFile>>();
		var bases = new ArrayList<PostProcessor>();
		for (var p : posts()) {
			if (!p.supportsArcs()) continue;	// no arcs to count
			var files = ExportPlanner.exportPlan(model, p);
			if (files.isEmpty()) continue;
			bases.add(p);
			plans.add(files);
		}
		if (bases.isEmpty()) return;
		var t = new Thread(() -> {
			int arcs = 0;
			int lines = 0;
			for (int i = 0; i < bases.size(); i++) {
				// Each post is rendered twice, with arcs on and off, to compare totals.
				arcs += lines(bases.get(i).with(true), plans.get(i));
				lines += lines(bases.get(i).with(false), plans.get(i));
			}
			var c = new LineCounts(arcs, lines);
			javafx.application.Platform.runLater(() -> {
				if (!key.equals(lineCountKey)) return;	// the model moved while counting
				lineCounts = c;
				if (stage.isShowing()) rebuild();
			});
		}, "export line count");
		t.setDaemon(true);
		// Same bookkeeping as the size measure above.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	static int lines(PostProcessor p, List<ExportFile> files) {
		int n = 0;
		for (var f : files) {
			var text = p.render(f.job, f.items);
			// Counts newline characters, so a final line without one isn't counted.
			for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') n++;
		}
		return n;
	}

	/** Bit change position: where the machine parks when a file asks for a bit change. A header that
	 * expands and collapses; collapsed at first. */
	private Node toolChangeSection(PostProcessor post) {
		var u = model.units();
		var job = model.project().job;
		double travel = ExportPlanner.toolChangeTravelZ(model, post);
		var selected = JobMachinesModel.jobRouter(model);
		String machine = selected != null ? "the " + selected.name
			: post.dialect == PostProcessor.Dialect.nextWave ? "the Shark preset" : "a typical GRBL machine";
		var s = model.toolChangeSettings;

		var chevron = Icons.node("chevron.down", 13);
		// Collapsed shows the chevron rotated to point right.
		if (!toolChangeExpanded) chevron.setRotate(-90);
		var head = new Label("Bit change position", chevron);
		head.setGraphicTextGap(6);
		head.getStyleClass().add("form-group-title");
		head.setCursor(javafx.scene.Cursor.HAND);
		head.setAccessibleRole(javafx.scene.AccessibleRole.BUTTON);
		head.setOnMouseClicked(e -> { toolChangeExpanded = !toolChangeExpanded; scheduleRebuild(); });

		if (!toolChangeExpanded) return head;
		var rows = new ArrayList<Node>();
		rows.add(toggle("Park the bit where it's easy to change", s.enabled, v -> {
			// Settings are copied before changing so the model only sees a complete new value via
			// setToolChangeSettings.
			var c = model.toolChangeSettings.copy();
			c.enabled = v;
			ExportPlanner.setToolChangeSettings(model, c);
		}));
		if (s.enabled) {
			rows.add(toolChangeField("Across from the left edge", () -> model.toolChangeSettings.x,
				v -> set(c -> c.x = v), job.width / 2, u));
			rows.add(toolChangeField("In from the front edge", () -> model.toolChangeSettings.y,
				v -> set(c -> c.y = v), 0, u));
			// A typed height is kept at least 1 mm above the material.
			rows.add(toolChangeField("Height above the material", () -> model.toolChangeSettings.z,
				v -> set(c -> c.z = v), ToolChangeSettings.automaticHeight(job, travel), u, 1.0));
			// Warn when the park position is outside the job CNC's travel.
			var router = JobMachinesModel.jobRouter(model);
			var beyond = router == null ? null : s.travelWarning(job, router.width, router.height);
			if (beyond != null) rows.add(new AdviceCard(AdviceCard.Tone.warning,
				"Beyond the machine's travel", beyond, "arrow.up.left.and.arrow.down.right", null, null));
			rows.add(caption("Auto parks centered across the material, at its front edge, halfway between the material "
				+ "top and the top of the Z travel (" + u.format(travel) + " " + u.abbreviation() + ", from "
				+ machine + "). The file can't see the machine's limits, so check the height on your "
				+ "machine once. The height stays at least " + u.format(1) + " " + u.abbreviation()
				+ " above the material."));
		} else rows.add(caption("Each file ends back at X0 Y0."));

		return new VBox(head, UI.group(null, rows.toArray(Node[]::new)));
	}

	private void set(java.util.function.Consumer<ToolChangeSettings> change) {
		var c = model.toolChangeSettings.copy();
		change.accept(c);
		ExportPlanner.setToolChangeSettings(model, c);
	}

	/** A bit change position field with its own Auto toggle. A null value means automatic, shown greyed. */
	private Node toolChangeField(String title, NullableDouble value, java.util.function.Consumer<Double> set,
			double automatic, Units u) {
		return toolChangeField(title, value, set, automatic, u, null);
	}

	/** As above, keeping a typed value at least [minMM]. */
	private Node toolChangeField(String title, NullableDouble value, java.util.function.Consumer<Double> set,
			double automatic, Units u, Double minMM) {
		var auto = new javafx.scene.control.ToggleButton("Auto");
		auto.setSelected(value.get() == null);
		// Turning Auto off seeds the field with the automatic value in mm; on stores null.
		auto.setOnAction(e -> set.accept(auto.isSelected() ? null : automatic));
		var get = (java.util.function.DoubleSupplier) () ->
			u.fromMM(value.get() != null ? value.get() : automatic);
		var put = (java.util.function.DoubleConsumer) v -> {
			double mm = u.toMM(v);
			// The typed value is converted to mm before the minimum applies; e.g. 0.02 in is 0.508
			// mm, stored as 1 mm.
			set.accept(minMM != null ? Math.max(minMM, mm) : mm);
		};
		var field = new Fields.NumberField(title, get, put, u.displayDecimals(), u.abbreviation(), 24);
		if (value.get() == null) field.field().setStyle("-fx-text-fill: #8e8e93;");
		auto.setStyle("-fx-font-size: 11px; -fx-padding: 2 8 2 8;");
		// The Auto toggle is inserted just before the text field, wherever the field sits among
		// the children.
		field.getChildren().add(field.getChildren().indexOf(field.field()), auto);
		return field;
	}

	private interface NullableDouble { Double get(); }
}
