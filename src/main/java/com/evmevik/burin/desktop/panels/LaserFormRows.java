package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.toolpaths.LaserParameters;
import com.evmevik.burin.core.toolpaths.LaserSwitch;
import com.evmevik.burin.kit.Fields;
import com.evmevik.burin.kit.ParameterForm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Renders the laser-only parameter groups (cut style, engrave, fill, scanning,
 * outline, image) around the shared {@link ParameterForm} sections, and the
 * on/off switches with their remembered-value behaviour.
 */
final class LaserFormRows {

    /** Display order for the laser parameter groups. */
    static final List<String> order =
            List.of("Cut style", "Engrave", "Fill", "Scanning", "Outline", "Image");

    private LaserFormRows() {}

    /**
     * True for laser parameters outside the Laser and Cut order sections.
     */
    static boolean owns(ParameterDescriptor d, ToolpathSpec spec) {
        // Laser and Cut order sections are left to the shared form; only a laser tool's other
        // groups come here.
        return spec.tool.isLaser() && !"Laser".equals(d.section()) && !"Cut order".equals(d.section());
    }

    /** Sections for the parameter card, sorted into the laser display order. */
    static List<ParameterForm.Section> grouped(List<ParameterDescriptor> descriptors) {
        List<ParameterForm.Section> out = new ArrayList<>(ParameterForm.sections(descriptors));
        out.sort(Comparator.comparingInt(s -> {
            // A section with no title is treated like an unknown group.
            int i = s.title() != null ? order.indexOf(s.title()) : -1;
            // The sort is stable, so unknown groups keep their relative order after the known
            // ones.
            return i >= 0 ? i : order.size(); // unknown groups sort last
        }));
        return out;
    }

    /**
     * Switch rows: a checkbox, the values it enables when on, and the
     * other params it reveals while on whose keys are in {@code visibleKeys}.
     * Turning a switch off stashes its values in {@code memory}
     * so they come back when it is turned on again.
     */
    static List<Node> switchRows(LaserSwitch sw, Set<String> visibleKeys, ToolpathSpec spec,
                                 Units units, Map<String, Double> memory,
                                 Runnable toggled, Runnable changed) {
        ParameterValues p = spec.parameters;
        boolean on = sw.isOn(p);
        List<Node> out = new ArrayList<>();
        CheckBox c = new CheckBox();
        c.getStyleClass().add("switch");
        c.setAccessibleText(sw.label());
        c.setSelected(on);
        c.selectedProperty().addListener((o, a, v) -> {
            // Values are saved before sw.set, which may clear them; afterwards p no longer holds
            // what the user had.
            if (!v) // turning off: remember each value
                for (ParameterDescriptor d : sw.values()) memory.put(d.key(), p.doubleValue(d));
            // memory goes along so turning on can restore what an earlier switch-off saved.
            sw.set(v, spec, memory);
            // toggled is expected to rebuild the rows, since on/off changes which value rows
            // exist.
            if (toggled != null) toggled.run();
        });
        // Wrapping label with the switch at the far right; clicking the label flips the switch.
        Label l = new Label(sw.label());
        l.getStyleClass().add("form-label");
        l.setWrapText(true);
        l.setMaxWidth(Double.MAX_VALUE);
        l.setMinWidth(0);
        l.setOnMouseClicked(e -> {
            // A disabled switch ignores label clicks too; fire() goes through the same listener as
            // a direct click.
            if (!c.isDisabled()) c.fire();
        });
        HBox.setHgrow(l, Priority.ALWAYS);
        HBox h = new HBox(12, l, c);
        h.setAlignment(Pos.CENTER_LEFT);
        // Info comes from the first switched value's detail.
        String detail = sw.values().isEmpty() ? null : sw.values().get(0).detail();
        Node row = ParameterForm.withInfo(h, detail);
        out.add(sw.help() != null ? new VBox(3, row, UI.caption(sw.help())) : row);
        if (on) {
            for (ParameterDescriptor d : sw.values()) out.add(valueRow(d, p, units, changed));
            for (ParameterDescriptor d : sw.alsoShown())
                if (visibleKeys.contains(d.key())) out.add(ParameterForm.row(d, p, units, changed));
        }
        return out;
    }

    /** A switch-controlled value, with an editor chosen by its kind. */
    private static Node valueRow(ParameterDescriptor d, ParameterValues values,
                                 Units units, Runnable changed) {
        // Editors get a no-op so they can always call it; the fallback row is handed the original,
        // which may be null.
        Runnable onChange = changed != null ? changed : () -> {};
        // Plain copy of the descriptor for the fallback row.
        ParameterDescriptor bare = new ParameterDescriptor(d.key(), d.label(), d.kind(),
                d.defaultValue(), d.range(), null, d.section(), null, d.zero());
        return switch (d.kind().type()) {
            case length -> new Fields.LengthField(d.label(),
                    () -> values.doubleValue(d),
                    v -> { values.set(d.key(), v); onChange.run(); }, units);
            case feed -> new Fields.FeedField(d.label(),
                    () -> values.doubleValue(d),
                    v -> { values.set(d.key(), v); onChange.run(); }, units);
            case percent -> new Fields.NumberField(d.label(),
                    () -> values.doubleValue(d) * 100.0,
                    v -> { values.set(d.key(), v / 100.0); onChange.run(); }, 1, "%", 14.0);
            case number -> new Fields.NumberField(d.label(),
                    () -> values.doubleValue(d),
                    v -> { values.set(d.key(), v); onChange.run(); }, 3, d.kind().unit(), 14.0);
            default -> ParameterForm.row(bare, values, units, changed);
        };
    }

    /** Shows the z step as a lowering distance. */
    static Node loweringRow(ParameterDescriptor d, ParameterValues values,
                            Units units, Runnable changed) {
        Fields.LengthField field = new Fields.LengthField(d.label(),
                () -> LaserParameters.lowering(values.doubleValue(d)),
                v -> {
                    values.set(d.key(), LaserParameters.zStepForLowering(v));
                    if (changed != null) changed.run();
                }, units);
        Node row = ParameterForm.withInfo(field, d.detail());
        return d.help() != null ? new VBox(3, row, UI.caption(d.help())) : row;
    }
}
