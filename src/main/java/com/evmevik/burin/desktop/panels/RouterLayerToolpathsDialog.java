package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.LayerDepthToolpaths;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.extensions.ToolpathRegistry;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.desktop.model.AppModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javafx.geometry.Insets;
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
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * Create router toolpaths from layers.
 *
 * <p>This turns one layer into one toolpath cut to the depth that layer names.
 * It is one short page, with the tick and the type visible together, and the
 * depth shown on each layer.
 *
 * <p>The single question this asks: which of these layers to cut, and which bit.
 */
public final class RouterLayerToolpathsDialog {
    private RouterLayerToolpathsDialog() {}

    /** Label for a router-from-layers toolpath kind, so every surface names it identically. */
    public static String kindLabel(ToolpathKind kind, ToolpathRegistry registry) {
        // Profile gets a fixed label here instead of its strategy's label; any other kind falls
        // back to its raw value when no strategy is registered.
        if (kind.equals(ToolpathKind.profile)) return "Profile on the line";
        ToolpathStrategy s = registry.strategy(kind);
        return s != null ? s.label() : kind.rawValue();
    }

    public static void show(Window owner, AppModel model) {
        State s = new State(model);
        Units u = model.units();

        Dialog<ButtonType> d = new Dialog<>();
        d.initOwner(owner);
        d.setTitle("Toolpaths from layers");
        ButtonType create = new ButtonType("Create", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, create);
        Button createButton = (Button) d.getDialogPane().lookupButton(create);

        VBox body = new VBox(14);
        body.setPrefWidth(480);
        // Held in a one-slot array so the bit-picker callback can clear it; it is not read
        // anywhere else in this method.
        String[] query = {""};

        // A one-slot array lets the rebuild lambda and the handlers it installs call it again,
        // since a lambda cannot refer to a local variable that is still being assigned.
        Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> {
            body.getChildren().clear();

            Label title = new Label("Toolpaths from layers");
            title.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");
            body.getChildren().addAll(title,
                UI.caption("One toolpath per layer, cut to the layer's depth."
                    + " Shallow layers are cut first."));

            // --- Layers -------------------------------------------------------
            List<Node> rows = new ArrayList<>();
            List<LayerDepthToolpaths.Row> usable = s.usable();
            if (usable.isEmpty()) {
                rows.add(new AdviceCard(AdviceCard.Tone.tip,
                    "No layer has a depth yet",
                    "Name a layer like DEPTH_1.5MM, or set its Cut depth in Layer Settings."));
            }
            for (LayerDepthToolpaths.Row r : usable) {
                CheckBox tick = new CheckBox();
                tick.setAccessibleText(r.layer().name);
                tick.setSelected(s.ticked.contains(r.id()));
                tick.setOnAction(e -> {
                    if (tick.isSelected()) s.ticked.add(r.id());
                    else s.ticked.remove(r.id());
                    // Ticking changes count() and heldBack(), so the whole page is rebuilt to
                    // refresh the warning cards and the Create button.
                    rebuild[0].run();
                });

                HBox row = new HBox(8, tick, layerLine(r, u));
                row.setAlignment(Pos.CENTER_LEFT);
                // Child 1 is the layer line, so it takes the spare width and the depth and shape
                // count stay at the right edge.
                HBox.setHgrow(row.getChildren().get(1), Priority.ALWAYS);
                rows.add(row);
            }
            for (LayerDepthToolpaths.Row r : s.others()) {
                HBox line = layerLine(r, u);
                line.setOpacity(0.5);
                line.setPadding(new Insets(0, 0, 0, 20));
                Tooltip.install(line, new Tooltip(r.unavailableReason()));
                rows.add(line);
            }
            body.getChildren().add(UI.group("Layers",
                rows.toArray(n -> new Node[n])));

            // --- Toolpath: type, bit, and the bits to choose from -------------
            // Only kinds with a registered strategy are offered.
            ComboBox<ToolpathKind> type = new ComboBox<>();
            List<ToolpathKind> kinds = new ArrayList<>();
            for (ToolpathKind k : LayerDepthToolpaths.routerLayerKinds) {
                if (model.plugins.toolpaths.strategy(k) != null) kinds.add(k);
            }
            type.getItems().setAll(DisplayOrder.sorted(
                kinds, k -> kindLabel(k, model.plugins.toolpaths)));
            type.setValue(s.kind);
            type.setConverter(new StringConverter<>() {
                @Override public String toString(ToolpathKind k) {
                    return k == null ? "" : kindLabel(k, model.plugins.toolpaths);
                }
                // The combo is not editable, so text is never turned back into a kind.
                @Override public ToolpathKind fromString(String text) { return null; }
            });
            type.setOnAction(e -> {
                // Setting the value during a rebuild fires onAction; the equality check stops that
                // from starting another rebuild.
                if (type.getValue() != null && !type.getValue().equals(s.kind)) {
                    s.setKind(type.getValue());
                    rebuild[0].run();
                }
            });

            Label bit = new Label(s.tool.shortName());
            bit.setTooltip(new Tooltip(s.tool.name));
            Label bitDetail = UI.caption(ToolSearchField.detail(s.tool, u));
            VBox bitText = new VBox(2, bit, bitDetail);
            bitText.setAlignment(Pos.CENTER_RIGHT);

            ToolSearchField search = new ToolSearchField(
                () -> routerBits(model), "Change bit: type a name, size or folder",
                u, false, t -> { s.tool = t.copy(); query[0] = ""; rebuild[0].run(); });
            search.setMaxWidth(Double.MAX_VALUE);

            body.getChildren().add(UI.group("Toolpath",
                UI.groupRow("Type", type),
                UI.groupRow("Bit", bitText),
                search));

            // --- Layers set aside because they go deeper than the material ----
            for (LayerDepthToolpaths.Row r : s.heldBack()) {
                Button anyway = new Button("Cut it anyway");
                anyway.getStyleClass().add("small");
                // Once accepted, the layer leaves heldBack(), so its card disappears on the
                // rebuild and count() rises by one.
                anyway.setOnAction(e -> { s.allowTooDeep.add(r.id()); rebuild[0].run(); });
                body.getChildren().add(new AdviceCard(AdviceCard.Tone.warning,
                    "“" + r.layer().name + "” goes deeper than the material",
                    "It is " + AppModel.depthLabel(r.depth(), u) + " deep. The material is "
                        + AppModel.depthLabel(model.project().job.thickness, u) + " thick. "
                        + "It is left out unless you choose to cut it.",
                    null, null, anyway));
            }

            createButton.setText(s.createTitle());
            // Create stays disabled when every ticked layer is unticked or held back for depth.
            createButton.setDisable(s.count() == 0);
        };

        rebuild[0].run();

        // The body is rebuilt in place on every change, so the scroll pane wraps one VBox for the
        // dialog's whole life; fitting to width keeps rows from pushing a horizontal bar.
        ScrollPane scroll = UI.dialogScroll(body);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        d.getDialogPane().setContent(scroll);

        d.showAndWait().ifPresent(b -> {
            // count() is checked again because the dialog may close with Create while nothing can
            // be made.
            if (b == create && s.count() > 0) s.create();
        });
    }

    /** The bits this can offer: every non-laser tool for the material. */
    static List<Tool> routerBits(AppModel model) {
        List<Tool> out = new ArrayList<>();
        for (Tool t : model.toolsForMaterialOrAll()) if (!t.isLaser()) out.add(t);
        return out;
    }

    /**
     * One layer: its colour, its name at the left, then its depth or the reason
     * it cannot be cut, and its shape count at the right.
     */
    static HBox layerLine(LayerDepthToolpaths.Row r, Units u) {
        Layer l = r.layer();
        double[] c = l.rgb();
        Circle dot = new Circle(4, Color.color(c[0], c[1], c[2]));

        Label name = new Label(l.name);
        name.setMinWidth(40);
        name.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);

        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        gap.setMinWidth(8);

        HBox line = new HBox(8, dot, name, gap);
        // A row that is available but has no depth shows neither a depth nor a reason.
        if (r.depth() != null && r.available()) {
            // Depth is shown only on a usable layer; otherwise the reason is shown.
            Label depth = new Label(AppModel.depthLabel(r.depth(), u));
            depth.setMinWidth(Region.USE_PREF_SIZE);
            if (r.tooDeep()) depth.setStyle("-fx-text-fill: #c96a00;");
            depth.setTooltip(new Tooltip(r.tooDeep() ? "Deeper than the material" : "Cut depth"));
            line.getChildren().add(depth);
        } else if (r.unavailableReason() != null) {
            Label why = new Label(r.unavailableReason());
            why.getStyleClass().add("secondary");
            why.setMinWidth(Region.USE_PREF_SIZE);
            line.getChildren().add(why);
        }

        Label shapes = new Label(r.shapeCount() + " shape" + (r.shapeCount() == 1 ? "" : "s"));
        shapes.getStyleClass().add("secondary");
        // A fixed minimum width keeps the shape counts lined up across rows.
        shapes.setMinWidth(72);
        shapes.setAlignment(Pos.CENTER_RIGHT);
        line.getChildren().add(shapes);

        line.setAlignment(Pos.CENTER_LEFT);
        return line;
    }

    /** Everything one pass of this dialog has to decide, apart from the window. */
    public static final class State {
        private final AppModel model;
        /**
         * Ordered so that create() passes ids in shallowest-first order.
         */
        public final Set<UUID> ticked = new LinkedHashSet<>();
        /** Layers the user has accepted to cut deeper than the material anyway. */
        public final Set<UUID> allowTooDeep = new HashSet<>();

        public ToolpathKind kind = ToolpathKind.pocket;
        public Tool tool;

        public State(AppModel model) {
            this.model = model;
            // Every usable layer starts ticked.
            for (LayerDepthToolpaths.Row r : usable()) ticked.add(r.id());
            // Reuse the kind and bit of the last router toolpath made from a layer;
            // otherwise fall back to the default layer toolpath bit.
            ToolpathSpec last = null;
            // The loop does not stop early, so the last matching toolpath in the list wins.
            for (ToolpathSpec t : model.project().toolpaths) {
                if (t.fromLayer && !t.tool.isLaser()
                    && LayerDepthToolpaths.routerLayerKinds.contains(t.kind)) last = t;
            }
            // Copied so that editing the bit here never changes the existing toolpath's tool.
            if (last != null) { kind = last.kind; tool = last.tool.copy(); }
            else tool = model.defaultLayerToolpathBit(kind).copy();
        }

        /** Usable layers, shallowest first. */
        public List<LayerDepthToolpaths.Row> usable() {
            List<LayerDepthToolpaths.Row> out = new ArrayList<>();
            for (LayerDepthToolpaths.Row r : model.project().layerDepthRows()) {
                if (r.available()) out.add(r);
            }
            // Sorting by depth is what makes shallow layers get cut first; usable() only keeps
            // available rows, so each is expected to have a depth to compare.
            out.sort(Comparator.comparingDouble(LayerDepthToolpaths.Row::depth));
            return out;
        }

        /** Layers we cannot usefully cut, shown as text rather than a control. */
        public List<LayerDepthToolpaths.Row> others() {
            List<LayerDepthToolpaths.Row> out = new ArrayList<>();
            for (LayerDepthToolpaths.Row r : model.project().layerDepthRows()) {
                if (!r.available()) out.add(r);
            }
            return out;
        }

        public List<LayerDepthToolpaths.Row> chosen() {
            List<LayerDepthToolpaths.Row> out = new ArrayList<>();
            // Going through usable() drops ticked ids whose layer is no longer usable, and keeps
            // the order shallowest first.
            for (LayerDepthToolpaths.Row r : usable()) if (ticked.contains(r.id())) out.add(r);
            return out;
        }

        /** Ticked layers that go deeper than the material and have not been accepted. */
        public List<LayerDepthToolpaths.Row> heldBack() {
            List<LayerDepthToolpaths.Row> out = new ArrayList<>();
            for (LayerDepthToolpaths.Row r : chosen()) {
                if (r.tooDeep() && !allowTooDeep.contains(r.id())) out.add(r);
            }
            return out;
        }

        /** What this dialog can create right now, given the layers set aside. */
        public int count() {
            // heldBack() is a subset of chosen(), so this is never negative. For example, 5 ticked
            // with 2 too deep and not accepted gives 3.
            return chosen().size() - heldBack().size();
        }

        public String createTitle() {
            int n = count();
            return n == 1 ? "Create 1 toolpath" : "Create " + n + " toolpaths";
        }

        /** Switching type swaps the bit only when its type is not the one the strategy wants. */
        public void setKind(ToolpathKind k) {
            kind = k;
            ToolpathStrategy s =
                model.plugins.toolpaths.strategy(k);
            // When the strategy names no preferred type, an end mill is assumed.
            ToolType wanted =
                (s != null && s.preferredToolType() != null) ? s.preferredToolType()
                    : ToolType.endMill;
            // A bit of the right type is kept even if it was picked by hand; only a mismatch swaps
            // in the kind's default bit.
            if (tool.type != wanted) tool = model.defaultLayerToolpathBit(k).copy();
        }

        public void create() {
            Set<UUID> ids = new LinkedHashSet<>();
            for (LayerDepthToolpaths.Row r : chosen()) ids.add(r.id());
            // Held-back layers are still passed in ids; the accepted set goes along with them so
            // the model can tell them apart. Both arguments are copies, so the dialog's later
            // state cannot change what was passed.
            model.routerToolpathsFromLayers(kind, tool.copy(), ids, new HashSet<>(allowTooDeep));
        }
    }
}
