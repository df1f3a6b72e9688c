/*
 * Runs the laser "Toolpaths from layers" dialog. State holds the choices: the laser, whether to
 * use depths, the mode and the pass count. After every change, show discards and rebuilds the
 * whole body from State, so the widgets are throwaway and State is the only lasting data. The
 * preview applies the current choice to a copy of the project, and only Create passes the choice
 * to the model. When depths are off, Create passes null options.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.LaserDepthOptions;
import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.LayerDepthToolpaths;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.desktop.model.AppModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * "Toolpaths from layers", the laser's version: where layers carry a cut depth, the dialog
 * picks how the laser shows depth, and the note underneath says what this pick does.
 */
public final class LaserLayerToolpathsDialog {

    /** The dialog's choices, plus the preview and note derived from them. */
    public static final class State {

        /**
         * Set from a copy() of a model laser, and copied again at create time.
         */
        public Tool laser;

        /** Off uses only layers with laser settings, as before. */
        public boolean useDepths = true;

        public LaserDepthOptions.Mode mode = LaserDepthOptions.Mode.darker;
        public int passes = 3;

        private final AppModel model;

        public State(AppModel model) {
            this.model = model;
            // Takes the first of the model's layer lasers; an empty list throws here.
            laser = model.layerLasers().get(0).copy();
            // Start from the deepest output layer's pass count when it already has more than one.
            LayerDepthToolpaths.Row deepest = null;
            // Finds the output layer with the largest depth; on a tie, the first one seen stays.
            for (var r : model.project().layerDepthRows()) {
                if (r.depth() != null && r.layer().output
                        && (deepest == null || r.depth() > deepest.depth())) deepest = r;
            }
            // Its pass count is adopted only when it is above 1; otherwise passes stays at 3.
            if (deepest != null && deepest.layer().laser != null
                    && deepest.layer().laser.passes > 1) {
                passes = deepest.layer().laser.passes;
            }
        }

        public LaserDepthOptions options() {
            return new LaserDepthOptions(mode, passes);
        }

        /** One layer of the preview: its depth and what the laser does to it. */
        public record Line(Layer layer, double depth, String result) {}

        /** Applies the choice to a copy of the project and lists the layers it set. */
        public List<Line> preview() {
            var trial = model.project().copy();
            // Runs on the trial copy and returns the IDs of the layers it set; the live project is
            // not touched.
            var set = trial.applyLayerDepthsToLaser(laser, options());
            Units u = trial.job.units;
            var out = new ArrayList<Line>();
            for (UUID id : set) {
                var l = trial.layer(id);
                // An ID the trial copy cannot resolve is skipped rather than shown.
                if (l == null) continue;
                Double d = l.effectiveDepth(u);
                int p = l.laser != null ? l.laser.passes : 1;
                String result;
                if (mode == LaserDepthOptions.Mode.darker) {
                    // Darker mode shows power as a percentage: a power of 0.42 reads "42%", and a
                    // layer without laser settings reads "0%".
                    result = Math.round((l.laser != null ? l.laser.power : 0.0) * 100) + "%";
                } else {
                    // Pluralises the count: 1 gives "1 pass", 3 gives "3 passes".
                    result = p + " pass" + (p == 1 ? "" : "es");
                }
                // A layer with no effective depth is listed at depth 0.
                out.add(new Line(l, d != null ? d : 0, result));
            }
            return out;
        }

        /** The sentence under the pick: the same trade-off, said concretely. */
        public String note() {
            if (!useDepths) return "Only layers with laser settings are used, as before.";
            return mode == LaserDepthOptions.Mode.darker
                    ? "The deepest layer burns at the laser's power. Shallower ones get less, in step with their depth."
                    : "The deepest layer gets " + passes
                            + " pass" + (passes == 1 ? "" : "es")
                            + ". Shallower ones get fewer, in step with their depth.";
        }

        /** With depths on, at least one layer has to be affected. */
        public boolean canCreate() {
            // Each call builds a full preview, which copies the project; with depths off the
            // answer is always true.
            return !useDepths || !preview().isEmpty();
        }

        public void create() {
            // Passing null options asks the model for the plain layer-settings behaviour that the
            // note describes.
            model.laserToolpathsFromLayers(laser.copy(),
                    useDepths ? options() : null);
        }
    }

    /**
     * Not instantiable; the dialog is reached only through show.
     */
    private LaserLayerToolpathsDialog() {}

    public static void show(Window owner, AppModel model) {
        var s = new State(model);
        Units u = model.units();
        var d = new Dialog<ButtonType>();
        d.initOwner(owner);
        d.setTitle("Toolpaths from layers");
        var create = new ButtonType("Create", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, create);
        // Kept so each rebuild can enable or disable Create.
        Button createButton = (Button) d.getDialogPane().lookupButton(create);

        var body = new VBox(14);
        body.setPrefWidth(460);
        // The one-slot array lets the rebuild lambda refer to itself, so every handler can rebuild
        // the body from State.
        Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> {
            body.getChildren().clear();
            var title = new Label("Toolpaths from layers");
            title.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");
            body.getChildren().addAll(title,
                    UI.caption("Some layers have a cut depth. The laser can burn deeper layers"
                            + " darker, or go over them more times."));

            var laser = new ComboBox<Tool>();
            laser.getItems().setAll(DisplayOrder.sorted(model.layerLasers(), Tool::shortName));
            // Matches by ID because s.laser is a copy, not one of the combo's items.
            for (var t : laser.getItems()) if (t.id.equals(s.laser.id)) laser.setValue(t);
            laser.setConverter(new StringConverter<>() {
                @Override public String toString(Tool t) { return t == null ? "" : t.shortName(); }
                // Returns null because the box is never parsed from text while it stays
                // non-editable, which is its default.
                @Override public Tool fromString(String x) { return null; }
            });
            laser.setOnAction(e -> {
                // Only picking a different laser replaces the state copy and rebuilds, so
                // re-picking the same laser keeps the current copy.
                if (laser.getValue() != null && !laser.getValue().id.equals(s.laser.id)) {
                    s.laser = laser.getValue().copy();
                    rebuild[0].run();
                }
            });

            var use = new CheckBox("Use layer depths");
            use.setSelected(s.useDepths);
            use.setOnAction(e -> { s.useDepths = use.isSelected(); rebuild[0].run(); });

            List<Node> rows = new ArrayList<>(List.of(
                    UI.groupRow("Laser", laser), use));

            if (s.useDepths) {
                // One segmented toggle per way the laser can show depth.
                ToggleGroup g = new ToggleGroup();
                var seg = new HBox();
                seg.getStyleClass().add("segmented");
                for (LaserDepthOptions.Mode m : LaserDepthOptions.Mode.values()) {
                    var b = new ToggleButton(m.label());
                    b.setToggleGroup(g);
                    b.setSelected(s.mode == m);
                    // A rebuild follows each click, so the toggles are recreated with the
                    // selection taken from s.mode.
                    b.setOnAction(e -> { s.mode = m; rebuild[0].run(); });
                    seg.getChildren().add(b);
                }
                rows.add(UI.groupRow("Deeper layers", seg));
                // The pass count is only asked for in the more-passes mode.
                if (s.mode == LaserDepthOptions.Mode.morePasses) {
                    // The spinner allows 1 to 50 passes and starts from the state's count.
                    var passes = new Spinner<Integer>(1, 50, s.passes);
                    passes.setEditable(true);
                    passes.setPrefWidth(80);
                    passes.valueProperty().addListener((o, a, b) -> {
                        // Only a real change writes back and rebuilds; a null from editing the
                        // text is ignored.
                        if (b != null && b != s.passes) { s.passes = b; rebuild[0].run(); }
                    });
                    rows.add(UI.groupRow("Passes for the deepest layer", passes));
                }
            }
            rows.add(UI.caption(s.note()));
            body.getChildren().add(UI.group(null, rows.toArray(Node[]::new)));

            if (s.useDepths) {
                List<Node> lines = new ArrayList<>();
                for (var line : s.preview()) {
                    double[] c = line.layer().rgb();
                    var dot = new Circle(4, Color.color(c[0], c[1], c[2]));
                    var name = new Label(line.layer().name);
                    name.setMinWidth(40);
                    name.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
                    var gap = new Region();
                    HBox.setHgrow(gap, Priority.ALWAYS);
                    var depth = new Label(AppModel.depthLabel(line.depth(), u));
                    depth.getStyleClass().add("secondary");
                    depth.setMinWidth(Region.USE_PREF_SIZE);
                    var result = new Label(line.result());
                    result.setMinWidth(64);
                    result.setAlignment(Pos.CENTER_RIGHT);
                    var row = new HBox(8, dot, name, gap, depth, result);
                    row.setAlignment(Pos.CENTER_LEFT);
                    lines.add(row);
                }
                body.getChildren().add(UI.group("Shallow to deep", lines.toArray(Node[]::new)));
            }
            // Recomputed on every rebuild, so Create is off while depths are on and the preview is
            // empty.
            createButton.setDisable(!s.canCreate());
        };
        rebuild[0].run();

        var scroll = UI.dialogScroll(body);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        d.getDialogPane().setContent(scroll);
        d.showAndWait().ifPresent(b -> {
            // canCreate is checked again before creating, and only the Create button creates;
            // Cancel or closing the dialog does nothing.
            if (b == create && s.canCreate()) s.create();
        });
    }
}
