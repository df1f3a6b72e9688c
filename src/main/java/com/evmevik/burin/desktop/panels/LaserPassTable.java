/*
 * Edits a list of laser passes stored as text under the passList key of a ParameterValues, parsed
 * and written through LaserParameters. Each read goes back to that text through rows(), so fields
 * reflect the stored value rather than rows captured when they were built. Changing a number goes
 * through set, which stores the row and notifies without rebuilding. Adding or removing a pass
 * goes through write, which also rebuilds the rows before notifying. The preset power and speed
 * seed the first rows and stand in for a speed of zero or less.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.toolpaths.LaserParameters;
import com.evmevik.burin.kit.Fields;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** Several laser passes, each burning at its own power and speed, in order from the top. Rows can be
 *  added and removed; the last one stays. */
final class LaserPassTable {

    /** The most passes the table lets you add. */
    private static final int MAX_PASSES = 20;

    private final ParameterValues parameters;
    private final double presetPower;
    private final double presetSpeed;
    private final Units units;
    private final Runnable onChange;

    private final VBox rowsBox = new VBox(6.0);
    private final Button add;
    private final VBox root;

    LaserPassTable(ParameterValues parameters, double presetPower, double presetSpeed,
                   Units units, Runnable onChange) {
        this.parameters = parameters;
        this.presetPower = presetPower;
        this.presetSpeed = presetSpeed;
        this.units = units;
        // A null callback becomes a no-op so set and write can call it unconditionally.
        this.onChange = onChange == null ? () -> {} : onChange;
        // An empty list starts out from the pass count with the preset's power and speed.
        if (rows().isEmpty()) {
            parameters.set("passList", LaserParameters.passListText(
                    LaserParameters.startingRows(parameters.integer(LaserParameters.passes),
                            presetPower, presetSpeed)));
        }
        this.add = UI.button("Add pass", () -> {
            var all = new ArrayList<>(rows());
            // A new pass copies the last one, or uses the preset when there are none.
            all.add(all.isEmpty() ? new LaserParameters.Pass(presetPower, presetSpeed) : all.get(all.size() - 1));
            write(all);
        });
        this.root = new VBox(6.0, rowsBox, add, UI.caption("Each pass burns at its own power and speed, in order from the top."));
        rebuild();
    }

    Node node() { return root; }

    private List<LaserParameters.Pass> rows() {
        return LaserParameters.passRows(parameters.string("passList", ""));
    }

    private void write(List<LaserParameters.Pass> rows) {
        parameters.set("passList", LaserParameters.passListText(rows));
        rebuild();
        onChange.run();
    }

    private void set(int i, LaserParameters.Pass row) {
        var all = new ArrayList<>(rows());
        // An index past the end, left behind when a row was removed, is ignored.
        if (i >= all.size()) return;
        all.set(i, row);
        parameters.set("passList", LaserParameters.passListText(all));
        // No rebuild here, so the field being typed into stays in place.
        onChange.run();
    }

    private void rebuild() {
        var rows = rows();
        var nodes = new ArrayList<Node>();
        for (int k = 0; k < rows.size(); k++) {
            final int i = k;
            // Power is stored as a fraction and edited as a percent clamped to 0–100, so typing
            // 150 stores 1.0 and -5 stores 0.0; the getter shows the preset if the row is gone.
            var power = new Fields.NumberField("Pass " + (i + 1),
                    () -> i < rows().size() ? rows().get(i).power() * 100.0 : presetPower * 100.0,
                    value -> set(i, new LaserParameters.Pass(
                            Math.min(100.0, Math.max(0.0, value)) / 100.0, rows().get(i).speed())),
                    1, "%", 14.0);
            var speedMMPerSec = new Fields.NumberField("",
                    () -> {
                        // A stored speed of zero or less shows the preset speed; speeds are kept
                        // in millimetres, converted to and from the display units, and negative
                        // input is stored as 0.
                        double s = i < rows().size() ? rows().get(i).speed() : 0.0;
                        return units.fromMM(s > 0 ? s : presetSpeed);
                    },
                    value -> set(i, new LaserParameters.Pass(rows().get(i).power(), Math.max(0.0, units.toMM(value)))),
                    1, units.feedAbbreviation(), 52.0);
            HBox.setHgrow(power, javafx.scene.layout.Priority.ALWAYS);
            var delete = UI.iconButton("trash", "Remove this pass", () -> {
                var all = new ArrayList<>(rows());
                // Rechecks the index and count at click time, since rows may have changed after
                // these buttons were built.
                if (i < all.size() && all.size() > 1) { all.remove(i); write(all); }
            });
            // The last pass can't be removed.
            delete.setDisable(rows.size() <= 1);
            var gap = new javafx.scene.layout.Region();
            gap.setMinWidth(4);
            var row = new HBox(8.0, power, speedMMPerSec, gap, delete);
            row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            nodes.add(row);
        }
        rowsBox.getChildren().setAll(nodes);
        // Adding stops at MAX_PASSES rows.
        add.setDisable(rows.size() >= MAX_PASSES);
    }
}
