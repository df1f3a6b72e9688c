/*
 * Builds an editing form for one tool. Every field writes straight into the shared Tool and then
 * calls changed(), which redraws the bit profile view, if there is one, and runs the caller's
 * callback. The fields below the name, folder and type rows are rebuilt by buildSections(): when
 * the editor is made, when the type changes and when a footer is set. Laser tools get beam and
 * laser sections; every other type gets a geometry section, with fields picked by type, and a
 * cutting section. Any footer rows go at the end of the last section.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.kit.Fields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The tool editor's body: name, folder and type, then the geometry and cutting fields, grouped into
 * sections. Mutates the {@link Tool} in place behind an "onChange" callback, which also keeps the
 * bit profile view current. Extra rows from the caller come in via {@link #setFooter}.
 *
 * <p>The editor just shows whatever profile shape the tool carries.
 */
public final class ToolEditor extends VBox {
    /**
     * Edited in place and never replaced, so the caller sees every edit through its own reference.
     */
    private final Tool tool;
    private final Units units;
    private final Runnable onChange;
    /**
     * Holds only the rebuilt sections; the identity rows sit outside it and survive rebuilds.
     */
    private final VBox sections = new VBox(14);
    /**
     * Null while the form shows a laser tool; bitSections() sets a fresh view on each rebuild.
     */
    private ToolProfileView profile;
    /**
     * Footer rows are added again on each rebuild, so they move from the discarded section into
     * the new one.
     */
    private List<Node> footer = List.of();

    public ToolEditor(Tool tool, Units units, Runnable onChange) {
        super(14);
        this.tool = tool;
        this.units = units;
        // A null callback becomes a no-op, so changed() can run it without a check.
        this.onChange = onChange != null ? onChange : () -> {};
        getStyleClass().add("tool-editor");

        TextArea name = UI.wrappingField(tool.name, v -> {
            tool.name = v;
            changed();
        });
        TextArea folder = UI.wrappingField(tool.group != null ? tool.group : "", v -> {
            // An empty folder is stored as null, and a null group is shown as "" above, so the two
            // round-trip.
            tool.group = v.isEmpty() ? null : v;
            changed();
        });
        folder.setPromptText(tool.isLaser() ? "Laser" : "My Tools");

        List<ToolType> types = new ArrayList<>(List.of(ToolType.values()));
        // Laser is left out of the choices, so the combo can never turn a bit into a laser; laser
        // tools don't show this row at all.
        types.remove(ToolType.laser);
        ComboBox<ToolType> type = new ComboBox<>(FXCollections.observableArrayList(
                DisplayOrder.sorted(types, ToolType::label)));
        type.setCellFactory(list -> new TypeCell());
        type.setButtonCell(new TypeCell());
        type.setValue(tool.type);
        type.valueProperty().addListener((o, old, value) -> {
            // A null selection is ignored rather than clearing the tool's type.
            if (value == null) return;
            tool.type = value;
            // Rebuild before notifying, so the fields and profile view match the new type when the
            // callback runs.
            buildSections();
            changed();
        });

        Node identity;
        if (tool.isLaser()) {
            identity = UI.group(null, row("Name", name), row("Folder", folder));
        } else {
            identity = UI.group(null, row("Name", name), row("Folder", folder), row("Type", type));
        }
        getChildren().addAll(identity, sections);
        buildSections();
    }

    public Tool tool() { return tool; }

    /** Rows the caller adds, shown at the bottom of the last section. */
    public void setFooter(Node... rows) {
        // A later call replaces the earlier footer rather than adding to it.
        footer = Arrays.asList(rows);
        buildSections();
    }

    // ── stateless helpers ──

    public static String diameterTitle(ToolType t) {
        return switch (t) {
            case vBit, engraving, chamfer, taperedBallNose -> "Diameter (top)";
            case keyhole -> "Cutter diameter";
            default -> "Diameter";
        };
    }

    public static String tipRadiusTitle(ToolType t) {
        return switch (t) {
            case taperedBallNose -> "Tip radius";
            case radiusedEndMill -> "Corner radius";
            default -> "Roundover radius";
        };
    }

    public static String angleTitle(ToolType t) {
        return switch (t) {
            case taperedBallNose -> "Taper angle (included)";
            case drill -> "Point angle";
            default -> "Included angle";
        };
    }

    /** The caption shown under a form tool's geometry fields. */
    public static String formNote(Tool tool) {
        // For example, a profile holding 12 points gives "Profile with 12 points from the imported
        // tool database."
        return tool.profile.isEmpty()
            ? "No profile: this bit previews as a flat end mill. Import the vendor's tool database (Tool Library → Import…) to get its shape."
            : "Profile with " + tool.profile.size() + " points from the imported tool database.";
    }

    private void changed() {
        // The profile view is refreshed before the callback, so the caller reacts with the view
        // already current.
        if (profile != null) profile.setTool(tool);
        onChange.run();
    }

    private void buildSections() {
        sections.getChildren().clear();
        // Clearing the field stops changed() from updating a view that is no longer shown.
        profile = null;
        if (tool.isLaser()) laserSections();
        else bitSections();
    }

    private void laserSections() {
        sections.getChildren().add(section("Beam",
            new Fields.LengthField("Beam width", () -> tool.diameter, v -> { tool.diameter = v; changed(); }, units),
            UI.caption("Width of the burned line (kerf). Inside and outside laser cuts are offset by half of it.")));
        sections.getChildren().add(section("Laser",
            new Fields.FeedField("Speed", () -> tool.feedRate, v -> { tool.feedRate = v; changed(); }, units),
            new Fields.NumberField("Power", () -> tool.laserPower * 100.0,
                v -> { tool.laserPower = Math.min(100, Math.max(0, v)) / 100.0; changed(); }, 1, "%", 14.0),
            UI.caption("Power is a share of the laser's full power (its S maximum, set per laser in Laser "
                + "Control). Test on scrap: the right speed and power depend on the module and the material."),
            footer));
    }

    private void bitSections() {
        List<Node> geometry = new ArrayList<>();
        // Made first so it heads the geometry section and is already set when the fields call
        // changed().
        profile = new ToolProfileView(tool);
        profile.setMaxWidth(Double.MAX_VALUE);
        geometry.add(profile);
        geometry.add(new Fields.LengthField(diameterTitle(tool.type), () -> tool.diameter, v -> {
            tool.diameter = v; changed(); }, units));
        Fields.LengthField flute = new Fields.LengthField("Flute length", () -> tool.fluteLength, v -> {
            tool.fluteLength = v; changed(); }, units);
        Tooltip.install(flute, new Tooltip("How deep the bit can cut before its shank rubs. Leave 0 if you "
            + "don't know; 3D toolpaths deeper than this are refused."));
        geometry.add(flute);
        // A null shank shows as 0, and any value of 0 or less is stored as null, meaning unknown.
        Fields.LengthField shank = new Fields.LengthField("Shank", () -> tool.shank != null ? tool.shank : 0.0, v -> {
            tool.shank = v > 0 ? v : null; changed(); }, units);
        Tooltip.install(shank, new Tooltip("The shank's diameter, for the Tool Library's shank filter. "
            + "Leave 0 if you don't know."));
        geometry.add(shank);
        // The fields from here on depend on the current type, which is why a type change rebuilds
        // the form.
        if (tool.type == ToolType.keyhole) {
            geometry.add(new Fields.LengthField("Neck diameter", () -> tool.neckDiameter,
                v -> { tool.neckDiameter = v; changed(); }, units));
        }
        if (tool.type.hasTipRadius()) {
            geometry.add(new Fields.LengthField(tipRadiusTitle(tool.type), () -> tool.tipRadius,
                v -> { tool.tipRadius = v; changed(); }, units));
        }
        if (tool.type.hasFlatDiameter()) {
            geometry.add(new Fields.LengthField("Flat tip diameter", () -> tool.flatDiameter,
                v -> { tool.flatDiameter = v; changed(); }, units));
        }
        if (tool.type.hasAngle()) {
            geometry.add(new Fields.NumberField(angleTitle(tool.type), () -> tool.angle,
                v -> { tool.angle = v; changed(); }, 2, "°", 14.0));
        }
        if (tool.type == ToolType.form) {
            geometry.add(UI.caption(formNote(tool)));
        }
        sections.getChildren().add(section("Geometry", geometry.toArray(new Node[0])));

        sections.getChildren().add(section("Cutting",
            new Fields.LengthField("Pass depth", () -> tool.stepdown, v -> { tool.stepdown = v; changed(); }, units),
            new Fields.NumberField("Stepover", () -> tool.stepover * 100.0,
                v -> { tool.stepover = Math.min(95, Math.max(1, v)) / 100.0; changed(); }, 1, "%", 14.0),
            new Fields.FeedField("Feed rate", () -> tool.feedRate, v -> { tool.feedRate = v; changed(); }, units),
            new Fields.FeedField("Plunge rate", () -> tool.plungeRate, v -> { tool.plungeRate = v; changed(); }, units),
            new Fields.NumberField("Spindle speed", () -> (double) tool.spindleRPM,
                v -> { tool.spindleRPM = (int) Math.max(0, Math.min(Integer.MAX_VALUE, Math.round(v))); changed(); }, 0, "rpm", 24.0),
            footer));
    }

    /** A titled section; rows may be nodes or lists of nodes, which are flattened in order. */
    static VBox section(String title, Object... rows) {
        // Only one level is flattened; list items that are not Nodes, and arguments that are
        // neither Node nor List, are skipped.
        List<Node> flat = new ArrayList<>();
        for (Object r : rows) {
            if (r instanceof Node n) {
                flat.add(n);
            } else if (r instanceof List<?> l) {
                for (Object o : l) {
                    if (o instanceof Node n1) {
                        flat.add(n1);
                    }
                }
            }
        }
        return UI.chipGroup(title, flat.toArray(new Node[0]));
    }

    /** One labelled field row. */
    static HBox row(String title, Node control) {
        return UI.fieldRow(title, control);
    }

    private static final class TypeCell extends ListCell<ToolType> {
        @Override
        protected void updateItem(ToolType item, boolean empty) {
            super.updateItem(item, empty);
            // Empty or null items clear the text, so a reused cell doesn't keep a label from an
            // earlier item.
            setText(empty || item == null ? null : item.label());
        }
    }
}
