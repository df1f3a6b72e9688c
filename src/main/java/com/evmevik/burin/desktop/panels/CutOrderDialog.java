package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.CutNumber;
import com.evmevik.burin.core.CutOrder;
import com.evmevik.burin.core.CutOrderOptions;
import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.toolpaths.LaserCutStrategy;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.ExportPlanner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** The Cut Order window: every toolpath, router first, then laser, each
 *  machine's ticked toolpaths sequenced in one list under a heading naming
 *  the machine. Order is set by dragging rows within a machine's list and
 *  by the per-toolpath Priority spinner. Cancel discards all changes. */
public final class CutOrderDialog {

	/** The machines, in the order their sections are listed. */
	public static final List<MachineKind> machines =
			List.of(MachineKind.router, MachineKind.laser);

	private CutOrderDialog() {}

	// One cap for the row list's height: when it's exceeded the rows scroll
	// inside the window rather than growing it without bound.
	static final double MAX_LIST_HEIGHT = 560;

	public static void show(Window owner, AppModel model) {
		Draft draft = new Draft(model);
		Dialog<ButtonType> d = new Dialog<>();
		d.initOwner(owner);
		d.setTitle("Cut Order");
		ButtonType ok = new ButtonType("Done", ButtonBar.ButtonData.OK_DONE);
		d.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ok);

		// The sequencing lists — rebuilt in place on reorder AND on each
		// priority change (a priority value is itself the sequencing). The
		// rebuild is held in an array so the handlers declared before it
		// can call it.
		VBox lists = new VBox(12);
		// A one-slot array lets the checkbox handlers, declared first, reach the rebuild assigned
		// later, since a lambda can capture only effectively final locals.
		Runnable[] rebuild = new Runnable[1];
		CheckBox group = new CheckBox("Group by bit (routers)");
		group.setSelected(draft.groupByBit());
		group.setOnAction(e -> {
			draft.setGroupByBit(group.isSelected());
			rebuild[0].run();
		});
		UI.help(group, "Cut toolpaths that share a bit one after another within each "
				+ "priority, so there are fewer bit changes. Never moves a toolpath "
				+ "past a cut-out.");
		CheckBox optimize = new CheckBox("Shortest travel within each toolpath");
		optimize.setSelected(draft.optimizeTravel());
		optimize.setOnAction(e -> {
			draft.setOptimizeTravel(optimize.isSelected());
			rebuild[0].run();
		});
		UI.help(optimize, "Profile and Laser Cut: cut the shapes in the order that "
				+ "keeps moves short. Off: in the vectors' order.");
		Label title = new Label("Cut Order");
		title.setStyle("-fx-font-size: 1.5em; -fx-font-weight: bold;");
		Label note = UI.caption("Lower priorities cut first, then the layer order, "
			+ "then this order. Drag a row to move it (onto another layer's rows "
			+ "moves it to that layer).");
		rebuild[0] = () -> {
			lists.getChildren().clear();
			for (MachineKind kind : machines)
				if (draft.hasToolpaths(kind))
					lists.getChildren().add(machineList(draft, kind,
							() -> Platform.runLater(rebuild[0])));
			if (lists.getChildren().isEmpty())
				lists.getChildren().add(UI.caption("No toolpaths yet."));
		};
		rebuild[0].run();

		// The rows scroll inside the window once the cap is exceeded, growing
		// the window up to the cap with short content and scrolling past it.
		ScrollPane scroll = new ScrollPane(lists);
		scroll.setFitToWidth(true);
		// Initial viewport height uses the content's preferred height at width 540, capped; for
		// example 300 stays 300, while 900 becomes 560 and scrolls.
		scroll.setPrefViewportHeight(Math.min(lists.prefHeight(540), MAX_LIST_HEIGHT));
		// Grow the window with short content (as long as the cap allows),
		// shrink it back as rows resolve — the content height changes with
		// every reorder, so the size follows it live instead of only at first
		// open. Guarded so the re-apply it triggers settles instead of
		// reacting to its own size change.
		lists.heightProperty().addListener((obs, a, b) -> {
			double want = Math.min(b.doubleValue(), MAX_LIST_HEIGHT);
			// Changes under one pixel are ignored so the resize this listener triggers settles
			// instead of setting the height again in a loop.
			if (Math.abs(want - scroll.getPrefViewportHeight()) < 1) return;
			scroll.setPrefViewportHeight(want);
			// The window exists only once the dialog is shown; before that the scene or window can
			// be null and sizing is skipped.
			Window w = d.getDialogPane().getScene() == null ? null
				: d.getDialogPane().getScene().getWindow();
			if (w != null && w.isShowing()) w.sizeToScene();
		});

		// Open with the first row visible.
		d.setOnShown(e -> scroll.setVvalue(0));

		VBox heading = new VBox(2, title, note);
		VBox body = new VBox(10, heading, group, optimize, scroll);
		body.setPrefWidth(560);
		d.getDialogPane().setContent(body);
		// Only Done applies the draft; Cancel or closing the window leaves the live model
		// untouched because all edits went to the copy.
		d.showAndWait().filter(b -> b == ok).ifPresent(b -> draft.apply());
	}

	/** One machine's "≡ # Name tool … Priority" list, headed by the machine.
	 *  Rows are drag sources/targets for reordering within this machine. */
	private static Node machineList(Draft draft, MachineKind kind, Runnable rebuild) {
		List<ToolpathSpec> seq = draft.sequence(kind);
		List<Node> rows = new ArrayList<>();
		double total = 0;                                     // seconds
		for (int i = 0; i < seq.size(); i++) {
			ToolpathSpec s = seq.get(i);
			Double est = draft.estimate(s);
			// Toolpaths with no computed plan add nothing, so the total covers only estimated
			// rows.
			if (est != null) total += est;
			rows.add(row(draft, kind, seq, i, rebuild));
		}
		// Unticked toolpaths stay listed but greyed below the sequence; they
		// are not drag targets.
		for (ToolpathSpec s : draft.unticked(kind))
			rows.add(untickedRow(draft.project, s, kind == MachineKind.laser));
		String footer = "Total: " + UI.formatDuration(total);
		if (kind == MachineKind.router) {
			// Counted on the sequence as currently grouped, so this follows the Group by bit
			// checkbox.
			int n = draft.bitChanges(kind);
			footer += " · " + n + (n == 1 ? " bit change" : " bit changes");
		}
		rows.add(UI.caption(footer));
		return (kind == MachineKind.router
			? UI.fieldset("CNC Router", "gearshape.2", rows.toArray(Node[]::new))
			: UI.fieldset("Laser", "rays", rows.toArray(Node[]::new)));
	}

	private static Node row(Draft draft, MachineKind kind, List<ToolpathSpec> seq,
			int i, Runnable rebuild) {
		ToolpathSpec s = seq.get(i);

		Label handle = new Label("≡");
		handle.getStyleClass().add("caption");

		boolean laser = kind == MachineKind.laser;
		// Cut numbers are one-based: index 0 shows as cut 1.
		Label number = new Label(CutNumber.text(i + 1, laser));
		number.setMinWidth(28);
		UI.help(number, CutNumber.help(i + 1, laser));

		Label name = new Label(s.name);
		String board = draft.board(s);
		// The layer name is shown only when the project has more than one layer; with one layer it
		// would repeat on every row.
		Layer layer = draft.project.layers.size() > 1
			? draft.project.layerForToolpath(s) : null;
		Label detail = UI.caption(s.tool.name
			+ (board != null ? " · " + board : "")
			+ (layer != null ? " · " + layer.name : ""));

		// One quiet detail line: the tool (and board, and layer), then a
		// bit-change badge when this row starts one.
		HBox detailLine = new HBox(5, detail);
		detailLine.setAlignment(Pos.CENTER_LEFT);
		// Badges are only for routers; row 0 never gets one because loading the first bit is not a
		// change.
		if (kind == MachineKind.router && Draft.bitChangeBefore(seq, i)) {
			// The change this row starts — computed on the current sequence, so
			// it relabels live as rows move.
			Label badge = new Label("Bit change");
			badge.setMinWidth(Region.USE_PREF_SIZE);
			badge.setStyle("-fx-background-color: rgba(255,149,0,0.22); "
				+ "-fx-background-radius: 8; -fx-padding: 0 6 0 6; "
				+ "-fx-font-size: 11;");
			UI.help(badge, "Change the bit to " + s.tool.name + " before this toolpath");
			detailLine.getChildren().add(badge);
		}
		VBox text = new VBox(1, name, detailLine);
		HBox.setHgrow(text, Priority.ALWAYS);

		HBox row = new HBox(8, handle, number, text);

		// Editable Priority spinner — lower cuts first.
		Spinner<Integer> priority = new Spinner<>(-1000, 1000, draft.project.priority(s));
		priority.setEditable(true);
		priority.setPrefWidth(80);
		priority.setMinWidth(80);
		UI.help(priority, "Priority: lower numbers are cut first");
		// Spinner range is -1000 to 1000. A null value, possible while the field is edited, is
		// ignored rather than written as a priority.
		priority.valueProperty().addListener((obs, a, b) -> {
			if (b == null) return;
			// A priority change can move this row, so the whole list is rebuilt to renumber rows
			// and refresh bit-change badges.
			draft.setPriority(s.id, b);       // lists rebuild below
			rebuild.run();
		});

		Double est = draft.estimate(s);
		Label time = UI.caption(est != null ? UI.formatDuration(est) : "—");
		time.setMinWidth(50);
		time.setAlignment(Pos.CENTER_RIGHT);
		Label priorityLabel = UI.caption("Priority");
		priorityLabel.setMinWidth(Region.USE_PREF_SIZE);
		row.getChildren().addAll(time, priorityLabel, priority);

		row.setAlignment(Pos.CENTER_LEFT);
		row.setPadding(new Insets(4, 6, 4, 6));
		row.getStyleClass().add("toolpath-row");

		row.setOnDragDetected(e -> {
			Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
			ClipboardContent c = new ClipboardContent();
			c.putString(kind.name() + ":" + i);
			db.setContent(c);
			e.consume();
		});
		row.setOnDragOver(e -> {
			if (e.getDragboard().hasString()
					&& e.getDragboard().getString().startsWith(kind.name() + ":"))
				e.acceptTransferModes(TransferMode.MOVE);
			e.consume();
		});
		row.setOnDragDropped(e -> {
			String str = e.getDragboard().getString();
			// The payload is "<kind>:<index>" from this machine's current sequence; drag-over
			// accepts only the same machine prefix, so the index always refers to this list.
			int from = Integer.parseInt(str.substring(str.indexOf(':') + 1));
			// Dropping on the lower half of a row inserts after it, the upper half before it.
			// Example: a drop low on row 3 gives to = 4.
			int to = e.getY() > row.getHeight() / 2 ? i + 1 : i;   // nearest half
			// from == to and from + 1 == to both leave the row where it is (dropped just above
			// itself or just below), so no move and no rebuild happen.
			if (from != to && from + 1 != to) {
				draft.move(kind, from, to);
				rebuild.run();
			}
			e.setDropCompleted(true);
			e.consume();
		});
		return row;
	}

	/** One unticked toolpath, greyed and inert; it names the layer it sits on
	 *  and, when its layer's output is off, says so. */
	private static Node untickedRow(Project project, ToolpathSpec s, boolean laser) {
		Label name = new Label(s.name);
		Layer layer = project.layerForToolpath(s);
		String layerName = project.layers.size() > 1 && layer != null
			? " · " + layer.name : "";
		Label detail = UI.caption(s.tool.name + layerName);
		HBox detailLine = new HBox(5, detail);
		detailLine.setAlignment(Pos.CENTER_LEFT);
		// The "output off" tag appears only when the toolpath itself is enabled but its layer is
		// off; every other unticked row is marked "not saved" instead.
		if (s.exportEnabled && layer != null && !layer.output) {
			Label off = new Label("Layer output off", Icons.node("nosign", 10));
			off.setStyle("-fx-text-fill: #994D00; -fx-font-size: 11;");
			off.setMinWidth(Region.USE_PREF_SIZE);
			UI.help(off, "Its layer's output is off: not saved, sent or simulated");
			detailLine.getChildren().add(off);
		} else {
			detail.setText(detail.getText() + " · not saved");
		}
		VBox text = new VBox(1, name, detailLine);
		// The drag-handle column's width, left empty so the row aligns with
		// the ticked rows' content.
		Region pad = new Region();
		// 32 matches the handle column's width, so greyed rows line up with ticked rows.
		pad.setMinWidth(32);
		HBox row = new HBox(8, pad, text);
		row.setOpacity(0.5);
		row.setPadding(new Insets(4, 6, 4, 6));
		return row;
	}

	// ---- model -------------------------------------------------------------

	/** The dialog's working copy: reorders happen in {@link #project}, and
	 *  Done transfers it back to the live model as one undoable step, while
	 *  Cancel simply discards the copy. */
	public static final class Draft {
		private final AppModel model;
		public final Project project;

		public Draft(AppModel model) {
			this.model = model;
			// Every edit in the dialog goes to this copy, which is why Cancel needs no undo.
			this.project = model.project().copy();
		}

		/** Whether routers cut bit-by-bit (groups within each priority). */
		public boolean groupByBit() { return project.groupsByBit(); }
		public void setGroupByBit(boolean on) {
			// The options object may be absent; it is created on first set so the choice is stored
			// either way.
			if (project.cutOrderOptions == null)
				project.cutOrderOptions = new CutOrderOptions(on);
			else
				project.cutOrderOptions.groupByBit = on;
		}

		/** Toolpaths ordering their own shapes (profile and laser cut). */
		public static boolean ordersShapes(ToolpathSpec s) {
			return s.kind.equals(ToolpathKind.profile)
				|| s.kind.equals(LaserCutStrategy.kindID);
		}

		/** The shared shape-ordering flag: true when every shape-ordering
		 *  toolpath has it on; with none, it reads as on. */
		public boolean optimizeTravel() {
			// The flag reads off as soon as any shape-ordering toolpath has it off; with no such
			// toolpath the loop finds nothing and it reads on.
			for (ToolpathSpec s : project.toolpaths)
				if (ordersShapes(s)
						&& !s.parameters.bool(CutOrder.optimiseTravel)) return false;
			return true;
		}

		/** Write the flag to every shape-ordering toolpath. */
		public void setOptimizeTravel(boolean on) {
			// Toolpaths of other kinds are left untouched.
			for (ToolpathSpec s : project.toolpaths)
				if (ordersShapes(s))
					s.parameters.set(CutOrder.optimiseTravel.key(), on);
		}

		/** The ticked toolpaths assigned to the machine, in the current cut
		 *  order. */
		public List<ToolpathSpec> sequence(MachineKind kind) {
			return ExportPlanner.cutSequence(model, kind, project);
		}

		/** The toolpaths assigned to the machine but not output: listed for
		 *  context, never sequenced. */
		public List<ToolpathSpec> unticked(MachineKind kind) {
			List<ToolpathSpec> out = new ArrayList<>();
			for (ToolpathSpec s : project.toolpaths)
				if (!project.isToolpathOutput(s) && model.machine(s) == kind)
					out.add(s);
			return out;
		}

		/** Whether any toolpath is assigned to the machine — a machine section
		 *  exists only while work exists for it. */
		public boolean hasToolpaths(MachineKind kind) {
			for (ToolpathSpec s : project.toolpaths)
				if (model.machine(s) == kind) return true;
			return false;
		}

		/** Change one toolpath's priority. */
		public void setPriority(UUID id, int priority) {
			for (ToolpathSpec s : project.toolpaths)
				if (s.id.equals(id)) s.priority = priority;
		}

		/** Reorder one machine's sequence by a drop: the dragged row lands at
		 *  index {@code to} of the current sequence (indices from before the
		 *  move). */
		public void move(MachineKind kind, int from, int to) {
			// The move is given as ids of the current sequence, so from and to are indices into
			// that list before the move.
			java.util.List<java.util.UUID> ids = new java.util.ArrayList<>();
			for (ToolpathSpec s : sequence(kind)) ids.add(s.id);
			project.moveInCutOrder(ids, java.util.List.of(from), to);
		}

		/** Whether row {@code i} of a sequence uses a different bit than
		 *  row {@code i − 1}: a different tool id or different tool values. */
		public static boolean bitChangeBefore(List<ToolpathSpec> seq, int i) {
			if (i == 0) return false;
			Tool previous = seq.get(i - 1).tool;
			Tool current = seq.get(i).tool;
			// Same id with changed tool values also counts as a change, as do different ids.
			return !previous.id.equals(current.id) || !previous.equals(current);
		}

		/** The number of bit changes the cut (with the current Group by bit)
		 *  meets on the machine — one at the break between two toolpaths on
		 *  different bits; the first toolpath's load isn't a change. */
		public int bitChanges(MachineKind kind) {
			if (kind != MachineKind.router) return 0;
			List<ToolpathSpec> seq = sequence(kind);
			int n = 0;
			for (int i = 1; i < seq.size(); i++) if (bitChangeBefore(seq, i)) n++;
			return n;
		}

		/** The toolpath's board name — null when its type has no strategy. */
		public String board(ToolpathSpec s) {
			ToolpathStrategy st = model.plugins.toolpaths.strategy(s.kind);
			// A strategy may be missing for a kind, in which case no board is shown.
			return st != null ? st.exportFile(s) : null;
		}

		/** The toolpath's estimated machine time from its plan — null when it
		 *  hasn't been computed (which is why a row gets a "—"). */
		public Double estimate(ToolpathSpec s) {
			ToolpathResult r = model.results.get(s.id);
			// Missing result gives null, shown as "—" in the row.
			return r != null ? model.estimatedSeconds(r) : null;
		}

		/** Apply the sequence to the live model as one undoable step: the
		 *  working project's toolpaths back into the live project — each by
		 *  copy, so the two models never alias — then recompute what's
		 *  stale. */
		public void apply() {
			model.mutate("Cut order", p -> {
				// The live toolpath list is replaced whole with copies, so later edits in either
				// project never reach the other.
				p.toolpaths = new ArrayList<>();
				for (ToolpathSpec s : project.toolpaths) p.toolpaths.add(s.copy());
				// Options are copied too, or cleared when the draft has none.
				p.cutOrderOptions = project.cutOrderOptions == null ? null
						: project.cutOrderOptions.copy();
			});
			// Recomputing runs after the mutation so plans reflect the new order and settings.
			model.computeAllStale();
		}
	}
}
