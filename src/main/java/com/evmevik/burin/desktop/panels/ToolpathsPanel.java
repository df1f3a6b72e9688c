package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.CutNumber;
import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.ZOrigin;
import com.evmevik.burin.core.ZZeroAdvice;
import com.evmevik.burin.core.bits.BitAdvisor;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.laser.LaserFocus;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.JobTimeText;
import com.evmevik.burin.core.relief.ReliefDetail;
import com.evmevik.burin.core.toolpaths.AreaClearanceStrategy;
import com.evmevik.burin.core.toolpaths.LaserParameters;
import com.evmevik.burin.core.toolpaths.ProfileStrategy;
import com.evmevik.burin.core.toolpaths.VCarveInlayStrategy;
import com.evmevik.burin.core.toolpaths.VCarveStrategy;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.machines.JobProgressViews;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.Dialogs;
import com.evmevik.burin.desktop.model.ExportPlanner;
import com.evmevik.burin.desktop.model.TilingModel;
import com.evmevik.burin.desktop.model.ToolpathButtons;
import com.evmevik.burin.desktop.model.ToolpathSuggestion;
import com.evmevik.burin.desktop.model.ViewMode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * The Toolpaths inspector: one group per machine (CNC Router, Laser), each with its toolpath
 * buttons, plus a "Toolpaths from layers" button. Toolpath rows show status and allow deletion;
 * double-click (single-click in list mode) opens the toolpath for editing.
 */
public final class ToolpathsPanel extends VBox {

    private final AppModel model;
    private String signature = "";
    private Map<UUID, Integer> orderNumbers = Map.of();
    /** Z zero advice shown under the toolpath it concerns; null when dismissed or not needed. */
    private ZZeroAdvice zZeroAdvice;

    /** True when this panel only lists the project's toolpaths, without the add buttons. */
    private final boolean listOnly;
    /** Run before a toolpath is opened for editing from here; may be null. */
    private final Runnable beforeEdit;

    private static final List<MachineGroup> machines = List.of(
            new MachineGroup(MachineKind.router, "CNC Router", "gearshape.2"),
            new MachineGroup(MachineKind.laser, "Laser", "rays"));

    private record MachineGroup(MachineKind kind, String title, String symbol) {}

    public ToolpathsPanel(AppModel model) { this(model, false, null); }

    public ToolpathsPanel(AppModel model, boolean listOnly, Runnable beforeEdit) {
        super(10);
        this.model = model;
        this.listOnly = listOnly;
        this.beforeEdit = beforeEdit;
        getStyleClass().add("panel");
        if (listOnly) getStyleClass().add("toolpaths-list");
        refresh();
    }

    /** List mode: only the machine groups with their toolpaths. */
    private void refreshList() {
        // Spacing is set on every rebuild because list mode uses wider gaps than the inspector's
        // constructor value.
        getChildren().clear();
        setSpacing(14);
        for (MachineGroup m : machines) {
            var g = machineGroup(m);
            if (g != null) getChildren().add(g);
        }
        // Groups return null when they have no toolpaths, so an empty panel still explains what to
        // do.
        if (getChildren().isEmpty())
            getChildren().add(UI.caption("No toolpaths yet. Select vectors, then pick a toolpath from the toolbar."));
    }

    /** Open this toolpath for editing, first running beforeEdit if there is one. */
    private void edit(ToolpathSpec spec) {
        // Runs before the model switches to editing, so whatever beforeEdit does happens first.
        if (beforeEdit != null) beforeEdit.run();
        model.editToolpath(spec.id);
    }

    /** Rebuild only when something the panel shows changes. */
    public void refresh() {
        // The signature strings together everything a row or header renders. Any value left out
        // here would leave a stale panel when it changes, because the rebuild below is skipped.
        var sig = new StringBuilder();
        sig.append(model.selection().size()).append(model.units());
        for (var s : model.project().toolpaths)
            sig.append('|').append(s.id).append(s.name).append(s.visible).append(s.exportEnabled)
                    .append(s.cutDepth).append(s.tool.name).append(model.computing.contains(s.id))
                    .append(System.identityHashCode(model.results.get(s.id))).append(model.errors.get(s.id));
        // Plugins can add strategies later; fold the count in so their buttons appear.
        sig.append(model.plugins.toolpathStrategies().size());
        // Layer details and each toolpath's layer show in the rows, as do cutting order numbers
        // and inline suggestions: a change to any of them is a change.
        for (var l : model.project().layers) sig.append('#').append(l.id).append(l.name).append(l.color)
                .append(l.locked).append(l.visible).append(l.output);
        for (var s : model.project().toolpaths) sig.append('@').append(model.project().layerIDOfToolpath(s));
        // The numbers are kept in a field for row() and machineGroup() to read, so they must be
        // computed before the early return and before any rebuild.
        orderNumbers = ExportPlanner.cutOrderNumbers(model);
        sig.append(orderNumbers);
        // Fold the rendered advice into the signature so it can never drift from what's shown.
        sig.append(model.suggestions).append(model.bitAdvice);
        // This is stored before the comparison for the same reason: row() reads the field while
        // rebuilding.
        zZeroAdvice = model.zZeroAdviceDismissed ? null : ExportPlanner.zZeroAdvice(model);
        if (zZeroAdvice != null) sig.append('~').append(zZeroAdvice.toolpathID).append(zZeroAdvice.message());
        // A change in failed or nothing-to-cut toolpaths rebuilds the panel too.
        var readiness = ExportPlanner.toolpathReadiness(model, null);
        sig.append('!').append(readiness.failed.size()).append(readiness.allNothingToCut());
        String s = sig.toString();
        // An unchanged signature means nothing shown has changed. Returning here keeps the
        // existing nodes, and with them any open tooltip or focus.
        if (s.equals(signature)) return;
        signature = s;

        // List mode uses the same signature check but builds a different layout.
        if (listOnly) { refreshList(); return; }

        getChildren().clear();
        var status = UI.caption(model.selection().isEmpty() ? "Select vectors, then pick a toolpath." :
                model.selection().size() + " vectors selected");
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        Button tools = UI.button("Tools…", () -> { model.showToolLibrary = true; model.changed(); });
        tools.getStyleClass().add("small");
        tools.setMinWidth(Region.USE_PREF_SIZE);   // never shrink below its text
        HBox header = new HBox(6, status, gap);
        if (!model.project().toolpaths.isEmpty()) {
            Button cutOrder = UI.button("Cut Order…", this::openCutOrder);
            cutOrder.getStyleClass().add("small");
            cutOrder.setMinWidth(Region.USE_PREF_SIZE);
            UI.help(cutOrder, "The order the toolpaths are cut in: priorities, bit changes and time per toolpath");
            header.getChildren().add(cutOrder);
            // The run sheet: steps for the operator at the machine.
            Button runSheet = UI.button("Run Sheet…", () -> { model.showRunSheet = true; model.changed(); });
            runSheet.getStyleClass().add("small");
            runSheet.setMinWidth(Region.USE_PREF_SIZE);
            UI.help(runSheet, "What to do at the machine, one step per file, with your own notes and ticks");
            header.getChildren().add(runSheet);
        }
        header.getChildren().add(tools);
        header.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(header);
        // Failed toolpaths get a bar above the list, so it reads before any single row.
        var failedBar = JobProgressViews.failedToolpathsBar(model);
        if (failedBar != null) getChildren().add(failedBar);
        for (var m : machines) {
            var g = machineGroup(m);
            if (g != null) getChildren().add(g);
        }
        // A tiling seam crosses the design: say so here, with Job Setup one click away.
        {
            var seam = TilingModel.seamWarning(model);
            if (seam != null) {
                Button jobSetup = UI.button("Job Setup…", () -> { model.showJobSetup = true; model.changed(); });
                jobSetup.getStyleClass().add("small");
                var actions = new HBox(10, jobSetup);
                actions.setPadding(new Insets(2, 0, 0, 0));
                getChildren().add(new AdviceCard(AdviceCard.Tone.warning, "A seam crosses the design",
                        seam, "scissors", null, actions));
            }
        }
        // Only offered while no automatic recalculation is pending.
        if (model.hasStaleToolpaths() && !model.autoRecalcPending)
            getChildren().add(UI.button("Recalculate", "arrow.clockwise", model::computeAllStale));
        if (!model.project().toolpaths.isEmpty()) {
            Button preview = UI.button("Preview", "cube", () -> {
                model.viewMode = ViewMode.preview; model.changed(); });
            Button save = UI.button("Save G-code", "square.and.arrow.down", () -> {
                model.showExport = true; model.changed(); });
            getChildren().add(new HBox(6, preview, save));
        }
    }

    /** Open the cut-order dialog. */
    private void openCutOrder() {
        model.showCutOrder = true;
        model.changed();
    }

    /**
     * Whether the listed order and the effective cut order disagree: only then does the panel
     * explain its numbers. Linear in the rows: the run is read through the precomputed numbers.
     */
    static boolean runOrderDiffers(List<ToolpathSpec> specs, Map<UUID, Integer> numbers) {
        // Starts below every possible number so the first numbered row never counts as out of
        // order.
        int last = Integer.MIN_VALUE;
        for (var s : specs) {
            Integer n = numbers.get(s.id);
            // Rows without a number are not saved with the G-code, so they are skipped rather than
            // breaking the run. For example, numbers 1, (none), 2, 3 read as in order, while 1, 3,
            // 2 differ at the 2.
            if (n == null) continue;
            // Only a strict drop counts, so two rows sharing a number still read as in order.
            if (n < last) return true;
            last = n;
        }
        return false;
    }

    /** A machine's section: its add buttons (inspector) and its toolpaths (both). Null when there's
     * nothing to show, so the list doesn't carry empty captions. */
    private Node machineGroup(MachineGroup m) {
        var strategies = ToolpathButtons.strategies(model, m.kind);
        var specs = new ArrayList<ToolpathSpec>();
        for (var s : model.project().toolpaths)
            if (model.machine(s) == m.kind) specs.add(s);
        // The list hides a machine with no toolpaths. The inspector keeps it while it still has
        // add buttons to offer.
        if (listOnly ? specs.isEmpty() : strategies.isEmpty() && specs.isEmpty()) return null;

        var content = new ArrayList<Node>();
        if (!listOnly) {
            var grid = new GridPane(6, 6);
            for (int i = 0; i < strategies.size(); i++) {
                var item = ToolpathButtons.item(model, strategies.get(i));
                Button b = UI.button(item.label(), item.symbol(), item.action());
                b.setMaxWidth(Double.MAX_VALUE);
                // The buttons depend only on the selection count, which is part of the signature,
                // so a rebuild on selection change keeps them current.
                b.setDisable(ToolpathButtons.disabledReason(model.selection().size()) != null);
                UI.help(b, item.summary().isEmpty() ? item.label() : item.summary());
                GridPane.setHgrow(b, Priority.ALWAYS);
                // Two buttons per row: index 0 goes to column 0 row 0, index 3 to column 1 row 1,
                // and index 4 to column 0 row 2.
                grid.add(b, i % 2, i / 2);
            }
            content.add(grid);
            Button fromLayers = UI.button("Toolpaths from layers", "square.3.layers.3d",
                    ToolpathButtons.fromLayersAction(model, m.kind));
            fromLayers.setMaxWidth(Double.MAX_VALUE);
            content.add(UI.help(fromLayers, ToolpathButtons.fromLayersHelp(m.kind)));
        }
        if (!specs.isEmpty()) {
            if (!listOnly) content.add(new Separator());
            // Explain the numbers only when the run order differs from the listed order, with the
            // way to change it one click away.
            if (runOrderDiffers(specs, orderNumbers)) {
                Hyperlink link = new Hyperlink("Cut Order…");
                link.setOnAction(e -> openCutOrder());
                link.getStyleClass().add("caption-link");
                UI.help(link, "Open Cut Order to change the order");
                var caption = new TextFlow(
                        captionText("Numbers show cutting order. "), link, captionText(" to change it."));
                content.add(caption);
            }
            double total = 0;
            for (var spec : specs) {
                content.add(row(spec));
                ToolpathResult r = model.results.get(spec.id);
                // Only calculated toolpaths add time, so the total can leave out rows still
                // waiting. A zero total shows no caption at all.
                if (r != null) total += model.estimatedSeconds(r);
            }
            if (total > 0)
                content.add(UI.caption((m.kind == MachineKind.laser ? "Estimated laser time" : "Estimated cutting time")
                        + ": " + UI.formatDuration(total)));
        } else {
            content.add(UI.caption("No " + m.title.toLowerCase() + " toolpaths yet."));
        }
        if (listOnly) {
            var head = new Label(m.title.toUpperCase(Locale.ROOT), Icons.node(m.symbol, 11));
            head.setGraphicTextGap(4);
            head.getStyleClass().add("toolpaths-list-heading");
            var group = new VBox(6, head);
            group.getChildren().addAll(content);
            return group;
        }
        return UI.fieldset(m.title, m.symbol, content.toArray(Node[]::new));
    }

    /** Caption-styled text for {@link javafx.scene.text.TextFlow} runs (a Label can't mix styles
     * mid-sentence). */
    private static Text captionText(String s) {
        var t = new Text(s);
        t.getStyleClass().add("caption-text");
        return t;
    }

    /**
     * Keeps each " · "-separated part of a caption together when the label wraps, so it breaks
     * only between parts.
     */
    static String wrapBetweenParts(String s) {
        // A limit of -1 keeps trailing empty parts, so joining them again gives back the same
        // number of separators.
        var parts = s.split(" · ", -1);
        for (int i = 0; i < parts.length; i++)
            // Non-breaking spaces inside a part, and a word joiner after each slash so no line
            // break falls right after it.
            parts[i] = parts[i].replace(' ', '\u00A0')
                .replace("/", "/\u2060");
        // The separators themselves keep ordinary spaces, which are the only places a line can
        // break.
        return String.join(" · ", parts);
    }

    private Node row(ToolpathSpec spec) {
        VBox box = new VBox(3);
        CheckBox export = new CheckBox();
        export.setSelected(spec.exportEnabled);
        export.setOnAction(e -> model.setToolpathFlag(spec.id, null, export.isSelected()));
        UI.help(export, "Include when saving G-code");
        Integer n = orderNumbers.get(spec.id);
        // With its layer's output off, the toolpath is not saved even when ticked, so the number's
        // note has to say why it is missing.
        Layer onLayer = model.project().layerForToolpath(spec);
        // A toolpath with no layer counts as having its output on.
        boolean layerOutputOff = onLayer != null && !onLayer.output;
        // Laser toolpaths get their own number text. An empty label keeps the column width when
        // there is no number.
        Label number = new Label(n != null ? CutNumber.text(n, model.machine(spec) == MachineKind.laser) : "");
        number.getStyleClass().add("order-number");
        number.setMinWidth(18);
        number.setAlignment(Pos.CENTER_RIGHT);
        // The tooltip explains a missing number: the layer's output being off takes precedence
        // over the box being unticked.
        UI.help(number, n != null ? CutNumber.help(n, model.machine(spec) == MachineKind.laser)
                        + " — see Cut Order…"
                : layerOutputOff ? "Not saved with the G-code: its layer's output is off"
                : "Not saved with the G-code (unticked)");
        Label nameLabel = new Label(spec.name);
        // Name and its badges flow together and wrap as one.
        var name = new FlowPane(4, 2, nameLabel);
        name.setAlignment(Pos.CENTER_LEFT);
        name.setPrefWrapLength(120);
        // Orange capsule beside the name: this toolpath will not be output.
        if (spec.exportEnabled && layerOutputOff) {
            var off = new Label("Output off", Icons.node("nosign", 10));
            off.getStyleClass().add("output-off-capsule");
            off.setStyle("-fx-text-fill: #994D00; -fx-font-size: 10.5; -fx-font-weight: bold;"
                    + " -fx-background-color: rgba(255,149,0,0.22); -fx-background-radius: 8;"
                    + " -fx-padding: 0 4 0 4;");
            off.setMinWidth(Region.USE_PREF_SIZE);
            off.setGraphicTextGap(2);
            UI.help(off, "Its layer's output is off: not saved with the G-code, sent or simulated."
                    + " Turn the layer's output on in the Layers panel.");
            name.getChildren().add(off);
        }
        var dot = adviceDot(spec);
        // Right after the name, before the output-off capsule.
        if (dot != null) name.getChildren().add(1, dot);
        // The tool's short name in the row; its full name is in the tooltip.
        String detailText = spec.tool.shortName() + " · " + depthText(spec);
        // Laser rows wrap between parts; the others ellipsize.
        boolean wraps = spec.tool.isLaser();
        // The tooltip below always uses the unaltered text, so it reads normally whatever the
        // label does.
        Label detail = new Label(wraps ? wrapBetweenParts(detailText) : detailText);
        detail.getStyleClass().add("caption");
        detail.setWrapText(wraps);
        // A label's default min width is its whole text; ellipsize instead, so a long detail never
        // forces the panel wide.
        if (!wraps) {
            detail.setTextOverrun(OverrunStyle.ELLIPSIS);
            detail.setMinWidth(0);
        }
        UI.help(detail, spec.tool.name + " · " + depthText(spec));
        // With several layers, show which layer the toolpath is on.
        VBox text = new VBox(1, name);
        // With a single layer, the layer line would add nothing, so it is left out.
        if (model.project().layers.size() > 1 && onLayer != null) {
            double[] c = onLayer.rgb();
            var swatch = new Rectangle(8, 8, Color.color(c[0], c[1], c[2]));
            swatch.setArcWidth(3);
            swatch.setArcHeight(3);
            var layerName = new Label(onLayer.name);
            layerName.getStyleClass().add("caption");
            var layerLine = new HBox(3, swatch, layerName);
            layerLine.setAlignment(Pos.CENTER_LEFT);
            if (onLayer.locked) layerLine.getChildren().add(Icons.node("lock.fill", 9));
            if (!onLayer.visible) layerLine.getChildren().add(Icons.node("eye.slash", 9));
            layerLine.getStyleClass().add("toolpath-layer");
            Tooltip.install(layerLine, new Tooltip("On layer " + onLayer.name));
            text.getChildren().add(layerLine);
        }
        text.getChildren().add(detail);
        HBox.setHgrow(text, Priority.ALWAYS);
        text.setMaxWidth(Double.MAX_VALUE);
        Region gap = new Region();
        Button eye = UI.iconButton(spec.visible ? "eye" : "eye.slash", "Show in views",
                () -> model.setToolpathFlag(spec.id, !spec.visible, null));
        eye.getStyleClass().add("borderless");
        UI.help(eye, "Show in views");
        Button delete = UI.iconButton("trash", "Delete toolpath", () -> confirmDelete(spec));
        delete.getStyleClass().add("borderless");
        UI.help(delete, "Delete toolpath");
        HBox row = new HBox(6, export, number, text, gap, status(spec), eye, delete);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("toolpath-row");
        // Faded while its layer's output is off.
        if (layerOutputOff) row.setOpacity(0.7);
        // Single-click edits in the list, double-click in the inspector; clicks on the row's own
        // buttons don't count.
        row.setOnMouseClicked(e -> {
            // Only primary clicks count, and clicks that land on a button in the row are ignored,
            // so a delete or eye click never also opens the editor.
            if (e.getButton() != MouseButton.PRIMARY || onControl(e.getTarget(), row)) return;
            if (listOnly ? e.getClickCount() == 1 : e.getClickCount() == 2) edit(spec);
        });
        if (listOnly) row.setCursor(Cursor.HAND);
        ToolpathResult result = model.results.get(spec.id);
        Tooltip.install(row, new Tooltip(rowHelp(listOnly,
                result != null ? JobTimeText.about(model.estimatedSeconds(result)) : null,
                result != null ? result.warnings : List.of(),
                model.errors.get(spec.id))));
        // The menu is built fresh on each request, so its items reflect the toolpath's position
        // and lock state at that moment.
        row.setOnContextMenuRequested(e -> {
            contextMenu(spec).show(row, e.getScreenX(), e.getScreenY());
            e.consume();
        });
        box.getChildren().add(row);
        // An error wins over warnings: a failed toolpath shows only its error line.
        String err = model.errors.get(spec.id);
        ToolpathResult r = model.results.get(spec.id);
        if (err != null) {
            var l = UI.caption(err);
            l.getStyleClass().add("error-text");
            box.getChildren().add(l);
        } else if (r != null && !shownWarnings(spec, r).isEmpty()) {
            // A laser's out-of-focus warning gets its own advice card instead of joining the
            // warning line; only the first one is shown.
            var plain = new ArrayList<String>();
            String focus = null;
            // Reach warnings may already be filtered out here by shownWarnings. Several focus
            // warnings collapse into the first one.
            for (String w : shownWarnings(spec, r)) {
                if (LaserFocus.isFocusWarning(w)) {
                    if (focus == null) focus = w;
                } else {
                    plain.add(w);
                }
            }
            if (!plain.isEmpty()) {
                var l = UI.caption(String.join(" ", plain));
                l.getStyleClass().add("warning-text");
                box.getChildren().add(l);
            }
            if (focus != null) {
                box.getChildren().add(new AdviceCard(AdviceCard.Tone.warning,
                        "Out of focus on the model", focus, "scope", null, null));
            }
        }
        // The list shows the rows only: no suggestions or Z zero card.
        if (listOnly) return box;
        var suggestion = model.suggestions.get(spec.id);
        if (suggestion != null) box.getChildren().add(suggestion(spec, suggestion));
        // The Z zero card appears only under the toolpath the advice names, at most once in the
        // panel.
        if (zZeroAdvice != null && zZeroAdvice.toolpathID.equals(spec.id)) {
            // Same card as the Job Setup one: one concept, one treatment wherever it appears.
            box.getChildren().add(JobSetupDialog.zZeroCard(zZeroAdvice,
                    () -> model.mutate("Z zero", p -> p.job.zOrigin = ZOrigin.machineBed),
                    () -> { model.zZeroAdviceDismissed = true; model.changed(); }));
        }
        return box;
    }

    /**
     * The row's tooltip: how to edit it, its time, its warnings and its error, one per line.
     */
    static String rowHelp(boolean oneClickEdits, String timeSummary, List<String> warnings, String error) {
        var parts = new ArrayList<String>();
        parts.add(oneClickEdits ? "Click to edit." : "Double-click to edit.");
        if (timeSummary != null) parts.add("Time: " + timeSummary);
        parts.addAll(warnings);
        if (error != null) parts.add(error);
        return String.join("\n", parts);
    }

    /** True when the click came from a button inside the row (the export box, eye or delete
     * button) rather than the row itself: those must not also open the editor. */
    private static boolean onControl(Object target, Node stop) {
        // A target that isn't a Node starts the walk at null, so it counts as a click on the row.
        // The walk stops at the row itself.
        for (Node n = target instanceof Node t ? t : null; n != null && n != stop; n = n.getParent())
            if (n instanceof ButtonBase) return true;
        return false;
    }

    /**
     * The warnings to show under a row: reach warnings are left out when the bit advice already
     * says the bit is too big.
     */
    List<String> shownWarnings(ToolpathSpec spec, ToolpathResult r) {
        var found = model.bitAdvice.get(spec.id);
        boolean tooBig = found != null && found.stream().anyMatch(f -> f.kind == BitAdvisor.Kind.tooBig);
        // Without a too-big finding, the result's own list is returned as it is, not a copy.
        if (!tooBig) return r.warnings;
        var out = new ArrayList<String>();
        for (String w : r.warnings) if (!ReliefDetail.isReachWarning(w)) out.add(w);
        return out;
    }

    /**
     * The advice dot's tooltip: each finding's summary, then where to find the bit to use.
     */
    public static String adviceDotHelp(List<BitAdvisor.Finding> found) {
        var parts = new ArrayList<String>();
        for (var f : found) parts.add(f.summary());
        // The closing line is added even when there are no findings. adviceDot never calls this
        // with an empty list.
        return String.join("\n\n", parts) + "\n\nOpen the toolpath to see the bit to use.";
    }

    /** A small dot beside the name when the bit advisor has findings for this toolpath. */
    private Node adviceDot(ToolpathSpec spec) {
        var found = model.bitAdvice.get(spec.id);
        // No dot is shown when there are no findings, so the name's children keep just the label
        // and the capsule.
        if (found == null || found.isEmpty()) return null;
        // Blue when every finding is only a tip, orange otherwise.
        boolean tip = found.stream().allMatch(BitAdvisor.Finding::isTip);
        var c = new Circle(3.5,
                Color.web(tip ? "#007AFF" : "#FF9500"));
        var box = new StackPane(c);
        box.setPadding(new Insets(0, 2, 0, 2));
        box.getStyleClass().add("advice-dot");
        var t = new Tooltip(adviceDotHelp(found));
        t.setWrapText(true);
        t.setMaxWidth(420);
        Tooltip.install(box, t);
        box.setAccessibleText(String.join(". ", found.stream().map(f -> f.headline).toList()));
        return box;
    }

    private Node suggestion(ToolpathSpec spec, ToolpathSuggestion s) {
        Label bulb = new Label("💡");
        var text = UI.caption(s.message());
        Button apply = UI.button(s.buttonTitle(), () -> model.applySuggestion(spec.id));
        apply.getStyleClass().add("small");
        Button later = UI.button("Not now", () -> model.dismissSuggestion(spec.id));
        later.getStyleClass().addAll("small", "borderless");
        var body = new VBox(4, text, new HBox(6, apply, later));
        HBox.setHgrow(body, Priority.ALWAYS);
        var h = new HBox(6, bulb, body);
        h.setAlignment(Pos.TOP_LEFT);
        h.setPadding(new Insets(8));
        h.setStyle("-fx-background-color: rgba(0,122,255,0.08); -fx-background-radius: 6;");
        return h;
    }

    private ContextMenu contextMenu(ToolpathSpec spec) {
        var menu = new ContextMenu();
        // The index is captured when the menu is built. The move actions act on this position, not
        // on wherever the toolpath is later.
        int i = model.project().toolpaths.indexOf(spec);
        var edit = new MenuItem("Edit…");
        edit.setOnAction(e -> edit(spec));
        edit.setDisable(model.project().isToolpathLocked(spec));
        var select = new MenuItem("Select Vectors");
        select.setOnAction(e -> model.setSelection(new LinkedHashSet<>(spec.pathIDs)));
        var dup = new MenuItem("Duplicate");
        dup.setOnAction(e -> model.duplicateToolpath(spec.id));
        var recalc = new MenuItem("Recalculate");
        recalc.setOnAction(e -> model.compute(spec.id));
        var up = new MenuItem("Move Up");
        // The first row can't move up, and -1 (not found) disables it too.
        up.setDisable(i <= 0);
        up.setOnAction(e -> model.moveToolpath(i, i - 1));
        var down = new MenuItem("Move Down");
        // The last row can't move down, and neither can a toolpath that wasn't found.
        down.setDisable(i < 0 || i == model.project().toolpaths.size() - 1);
        down.setOnAction(e -> model.moveToolpath(i, i + 2));
        var del = new MenuItem("Delete…");
        del.setOnAction(e -> confirmDelete(spec));
        menu.getItems().addAll(edit, select, LayersPanel.moveToLayerMenu(model, spec), dup);
        // A test cut is offered only for an inlay that is not itself a test, so test cuts aren't
        // made from test cuts.
        if (spec.kind.equals(VCarveInlayStrategy.kindID) && !VCarveInlayStrategy.isTest(spec)) {
            var test = new MenuItem("Make Test Cut");
            test.setOnAction(e -> model.makeInlayTestCut(spec.id));
            menu.getItems().add(test);
        }
        menu.getItems().addAll(recalc, new SeparatorMenuItem(), up, down, new SeparatorMenuItem(), del);
        return menu;
    }

    /** Delete after confirming, naming the clearance toolpath that is deleted with it. */
    private void confirmDelete(ToolpathSpec spec) {
        var clearance = AreaClearanceStrategy.companion(spec.id, model.project());
        String message = clearance != null
                ? "Its clearance toolpath \"" + clearance.name + "\" is deleted too. You can undo this."
                : "You can undo this.";
        model.dialogs.confirm("Delete \"" + spec.name + "\"?", message, List.of(
                new Dialogs.Button("Delete", Dialogs.Button.Role.destructive,
                        () -> model.deleteToolpath(spec.id)),
                new Dialogs.Button("Cancel", Dialogs.Button.Role.cancel)));
    }

    private Node status(ToolpathSpec spec) {
        // A running calculation shows a spinner ahead of any older error or result.
        if (model.computing.contains(spec.id)) {
            var p = new ProgressIndicator();
            p.setPrefSize(16, 16);
            return p;
        }
        String e = model.errors.get(spec.id);
        ToolpathResult r = model.results.get(spec.id);
        Label l;
        if (e != null) {
            l = new Label("✕");
            l.getStyleClass().add("error-text");
            UI.help(l, e);
        } else if (r != null) {
            if (r.warnings.isEmpty()) {
                l = new Label();
                l.setGraphic(doneBadge());
                // A result with no warnings shows the tick, with its estimated time in the
                // tooltip.
                UI.help(l, "Time: " + JobTimeText.about(model.estimatedSeconds(r)));
            } else {
                l = new Label("⚠");
                l.getStyleClass().add("warning-text");
                UI.help(l, String.join("\n", r.warnings));
            }
        } else {
            // No error and no result means the toolpath still needs calculating. The tooltip says
            // whether an automatic run is already pending.
            l = new Label("↻");
            l.getStyleClass().add("caption");
            UI.help(l, model.autoRecalcPending ? "Recalculating in a moment" : "Needs recalculating");
        }
        l.setMinWidth(Region.USE_PREF_SIZE);
        return l;
    }

    /**
     * Calculated: a white tick on a green disc, in a 16-pixel slot.
     */
    static Node doneBadge() {
        final double size = 16;
        var disc = new Circle(7, Color.web("#34c759"));
        var tick = new SVGPath();
        tick.setContent("M16 9l-5.5 5.5L8 12");
        tick.setFill(null);
        tick.setStroke(Color.WHITE);
        tick.setStrokeWidth(2.6);
        tick.setStrokeLineCap(StrokeLineCap.ROUND);
        tick.setStrokeLineJoin(StrokeLineJoin.ROUND);
        // Inside a Group, so the StackPane centres the scaled tick instead of resizing it.
        tick.setScaleX(0.5833333333333334);
        tick.setScaleY(0.5833333333333334);
        // The tick is wrapped in a Group, so the scaled tick is centred rather than resized.
        var badge = new StackPane(disc, new Group(tick));
        // Minimum, preferred and maximum sizes are all pinned, so the slot stays exactly 16 by 16
        // in any row layout.
        badge.setMinSize(size, size);
        badge.setPrefSize(size, size);
        badge.setMaxSize(size, size);
        badge.getStyleClass().add("toolpath-done");
        return badge;
    }

    String depthText(ToolpathSpec spec) {
        var u = model.units();
        // A clearance companion describes itself through its parent instead of a depth.
        ToolpathSpec parent = AppModel.clearanceParent(spec, model.project());
        if (parent != null)
            return "clears the bulk for " + parent.name;
        if (spec.tool.isLaser())
            return LaserParameters.rowSummary(spec, u);
        if (spec.kind.equals(VCarveInlayStrategy.kindID)) {
            // A plug reports its start depth plus the inlay depth. For example, a start of 1 plus
            // a depth of 3 reads as 4 deep. The inlay itself reports the depth alone.
            double p = spec.parameters.doubleValue(VCarveInlayStrategy.depth);
            if (VCarveInlayStrategy.part(spec) == VCarveInlayStrategy.Part.plug)
                return u.format(VCarveInlayStrategy.startDepth(spec) + p) + " " + u.abbreviation() + " deep (plug)";
            return "inlay " + u.format(p) + " " + u.abbreviation() + " deep";
        }
        // The strategy's declared features decide which depth line fits; without a strategy,
        // assume a plain cut depth.
        var strategy = model.plugins.toolpaths.strategy(spec.kind);
        // An unknown kind is treated as a plain cut depth, so its row still shows a number.
        SpecFeatures features = strategy != null ? strategy.features() : SpecFeatures.cutDepth;
        if (spec.tool.isLaser() || features.contains(SpecFeatures.cutDepth)
                || features.contains(SpecFeatures.flatDepth)) {
            if (features.contains(SpecFeatures.flatDepth)) {
                // A flat depth of zero or less falls back to the bit's full depth for this job.
                double depth = spec.cutDepth > 0 ? spec.cutDepth
                        : VCarveStrategy.fullDepth(spec.tool, model.project().job);
                return "max " + u.format(depth) + " " + u.abbreviation() + " deep";
            }
            // With a bottom skin, the row gives both numbers.
            Double skin = ProfileStrategy.bottomSkin(spec);
            if (skin != null)
                return u.format(Math.max(0, ProfileStrategy
                        .effectiveCutDepth(spec))) + " " + u.abbreviation() + " deep, "
                        + u.format(skin) + " " + u.abbreviation() + " skin";
            return u.format(spec.cutDepth) + " " + u.abbreviation() + " deep";
        }
        // No depth parameter: read the deepest point from the calculated moves, if there are any.
        var r = model.results.get(spec.id);
        if (r == null || r.moves.isEmpty()) return "not calculated yet";
        // Starting at positive infinity means any move lowers it. If no move goes below zero, the
        // result counts as not calculated.
        double deepest = Double.POSITIVE_INFINITY;
        for (var mv : r.moves) deepest = Math.min(deepest, mv.to().z());
        if (!(deepest < 0)) return "not calculated yet";
        // Z is negative below the surface, so it is negated for display. For example, a deepest z
        // of -2.5 reads as "up to 2.5 deep".
        return "up to " + u.format(-deepest) + " " + u.abbreviation() + " deep";
    }
}
