/*
 * Builds a modal dialog that lets the user pick which vector clean-up passes to run, then hands
 * the chosen options to the model's optimizer. A Settings object holds the ticks, the editable
 * tolerances and the chosen bit. The checkboxes, length fields and bit combo all write into it,
 * and each change reruns one shared update action. That action shows only the rows for ticked
 * passes and enables Optimize only when Settings.canRun passes. Pressing Optimize runs the
 * optimizer without closing the dialog, shows the report and relabels Cancel as Done.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.VectorOptimizer;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.kit.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.StringConverter;

/** Vector clean-up before a job gets to the machine. The options are applied to
 * a copy of the defaults, and undo restores the original vectors. */
public final class OptimizeDialog {
    private OptimizeDialog() {}

    /**
     * State for one opening of the dialog: the length fields edit options in place, while run
     * works on a copy, and report holds the result of the latest run.
     */
    public static final class Settings {
        public final VectorOptimizer.Options options;
        public boolean simplify = true;
        public boolean join = true;
        public boolean removeSmall = true;
        public boolean fitBit = false;
        public UUID bitID;
        public VectorOptimizer.Report report;

        public Settings(AppModel model) {
            boolean inch = model.units() == Units.inches;
            // The inch defaults 0.0508, 0.127 and 0.508 equal 0.002, 0.005 and 0.02 multiplied by
            // 25.4.
            this.options = new VectorOptimizer.Options(
                inch ? 0.0508 : 0.05,
                inch ? 0.127 : 0.1,
                inch ? 0.508 : 0.5,
                0);
            // The first end mill in library order becomes the default bit; with none, bitID stays
            // null and the bit pass alone cannot enable a run.
            for (Tool tool : model.toolLibrary.tools()) {
                if (tool.type == ToolType.endMill) { bitID = tool.id; break; }
            }
        }

        /** The bits that make sense for pocketing a shape outline. */
        public static List<Tool> bits(AppModel model) {
            List<Tool> out = new ArrayList<>();
            // Draws from toolsForMaterialOrAll, while the constructor and run look bits up in the
            // whole tool library, and leaves out V-bits and lasers.
            for (Tool tool : model.toolsForMaterialOrAll()) {
                if (tool.type != ToolType.vBit && !tool.isLaser()) out.add(tool);
            }
            return out;
        }

        /** Names what the dialog is about to act on: the selection, or all vectors. */
        public static String scope(AppModel model) {
            int all = model.project().paths.size();
            int selected = model.selection().size();
            // With nothing selected and 5 paths this gives "all 5 vectors"; with 3 selected, "3
            // selected vectors"; with 1 selected, "the selected vector".
            if (selected == 0) return all == 1 ? "the 1 vector" : "all " + all + " vectors";
            return selected == 1 ? "the selected vector" : selected + " selected vectors";
        }

        public boolean canRun(AppModel model) {
            // Needs at least one path and at least one pass ticked; the bit pass counts only once
            // a bit is chosen.
            return !model.project().paths.isEmpty()
                && (simplify || join || removeSmall || (fitBit && bitID != null));
        }

        /** Zeroes the options whose tick is off, then runs the optimizer. */
        public VectorOptimizer.Report run(AppModel model) {
            // Zeroing a copy keeps the user's values in options, so re-ticking a pass brings its
            // earlier value back into its field.
            VectorOptimizer.Options o = options.copy();
            if (!simplify) o.simplifyTolerance = 0;
            if (!join) o.joinGap = 0;
            if (!removeSmall) o.minShapeSize = 0;
            // The diameter stays 0 when the bit pass is off or bitID matches no tool in the
            // library, the same zero used for the other disabled passes.
            double diameter = 0;
            if (fitBit) {
                for (Tool tool : model.toolLibrary.tools()) {
                    if (tool.id.equals(bitID)) { diameter = tool.diameter; break; }
                }
            }
            o.bitDiameter = diameter;
            report = model.optimizeVectors(o);
            return report;
        }
    }

    /** Shows the dialog modally over the app window. Optimize keeps the dialog
     * open and shows the report. */
    public static void show(Window owner, AppModel model) {
        // Fresh settings on each call, so choices do not carry over between openings.
        Settings s = new Settings(model);
        Units u = model.units();

        Dialog<ButtonType> d = new Dialog<>();
        d.initOwner(owner);
        d.setTitle("Optimize for CNC");
        ButtonType optimize = new ButtonType("Optimize", ButtonBar.ButtonData.OK_DONE);
        ButtonType close = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        d.getDialogPane().getButtonTypes().setAll(close, optimize);

        // The Optimize button node is kept to toggle its disabled state and to intercept its
        // action below.
        Node run = d.getDialogPane().lookupButton(optimize);
        Label scope = UI.caption("Cleans up " + Settings.scope(model) + ".");

        Label reportText = new Label();
        reportText.setWrapText(true);
        reportText.setMinHeight(Region.USE_PREF_SIZE);
        Label undoNote = UI.caption("Undo restores the original vectors.");
        // Only visibility changes here, so the note keeps its layout space inside the report box,
        // which is hidden as a whole until a run.
        undoNote.setVisible(false);

        // Each field is given a getter and setter on s.options, so edits land in the options that
        // run later copies.
        Fields.LengthField deviation = new Fields.LengthField("Allowed deviation",
            () -> s.options.simplifyTolerance, v -> s.options.simplifyTolerance = v, u);
        Fields.LengthField gap = new Fields.LengthField("Gaps up to",
            () -> s.options.joinGap, v -> s.options.joinGap = v, u);
        Fields.LengthField small = new Fields.LengthField("Smaller than",
            () -> s.options.minShapeSize, v -> s.options.minShapeSize = v, u);

        // The combo edits only this dialog's settings.
        ComboBox<Tool> bit = new ComboBox<>();
        bit.getItems().setAll(DisplayOrder.sorted(Settings.bits(model), t -> t.name));
        bit.setConverter(new StringConverter<>() {
            @Override public String toString(Tool t) {
                return t == null ? "" : t.name + " (" + u.format(t.diameter) + " " + u.abbreviation() + ")";
            }
            @Override public Tool fromString(String value) { return null; }
        });
        // Selects the default bit if it appears in the filtered list; otherwise the combo stays
        // empty while s.bitID keeps the default.
        for (Tool tool : bit.getItems()) if (tool.id.equals(s.bitID)) bit.setValue(tool);

        Label bitNote = UI.caption("Reshapes closed vectors to the area this bit can actually cut: parts "
            + "narrower than the bit are removed and outside corners round to its radius. "
            + "Useful before pocketing traced art; not needed for V-carving.");
        bitNote.setWrapText(true);
        bitNote.setMinHeight(Region.USE_PREF_SIZE);

        // The one-element array lets the checkbox lambdas capture update before it is assigned
        // below; they only call it on user action, after assignment.
        Runnable[] update = new Runnable[1];
        CheckBox simplify = check("Reduce nodes", s.simplify, v -> { s.simplify = v; update[0].run(); });
        CheckBox join = check("Join open ends", s.join, v -> { s.join = v; update[0].run(); });
        CheckBox removeSmall = check("Remove small shapes", s.removeSmall, v -> { s.removeSmall = v; update[0].run(); });
        CheckBox fitBit = check("Remove detail narrower than the bit", s.fitBit, v -> { s.fitBit = v; update[0].run(); });
        Node bitRow = UI.groupRow("Bit", bit);
        // Clearing the combo sets bitID to null, which disables Optimize when the bit pass is the
        // only one ticked.
        bit.setOnAction(e -> { s.bitID = bit.getValue() != null ? bit.getValue().id : null; update[0].run(); });

        VBox report = new VBox(4, reportText, undoNote);
        report.getStyleClass().addAll("form-group", "form-group-note");

        // Every settings change passes through here: each field follows its tick, the report box
        // appears once it has text, Optimize follows canRun, and the window resizes because rows
        // appear and vanish.
        update[0] = () -> {
            show(deviation, s.simplify);
            show(gap, s.join);
            show(small, s.removeSmall);
            show(bitRow, s.fitBit);
            show(bitNote, s.fitBit);
            show(report, !reportText.getText().isEmpty());
            run.setDisable(!s.canRun(model));
            d.getDialogPane().getScene().getWindow().sizeToScene();
        };

        VBox body = new VBox(12,
            scope,
            UI.group(null, simplify, deviation),
            UI.group(null, join, gap),
            UI.group(null, removeSmall, small),
            UI.group(null, fitBit, bitRow, bitNote),
            report);
        body.setPrefWidth(460);
        // The report box starts hidden and unmanaged so it takes no space before the first run.
        show(report, false);
        d.getDialogPane().setContent(body);
        // The first update waits until the dialog is shown, because it reaches the window through
        // the scene, which is not available before then.
        d.setOnShown(e -> update[0].run());

        // A filter consuming ACTION stops the dialog from closing with an OK result; each press
        // copies the current options again and reruns the optimizer.
        run.addEventFilter(ActionEvent.ACTION, e -> {
            e.consume();
            VectorOptimizer.Report r = s.run(model);
            reportText.setText(r.summary());
            undoNote.setVisible(true);
            show(report, true);
            ((Button) d.getDialogPane().lookupButton(close)).setText("Done");
            // Resized again so the newly shown report fits.
            d.getDialogPane().getScene().getWindow().sizeToScene();
        });

        // Blocks until the dialog closes; the button result is not used.
        d.showAndWait();
    }

    /**
     * Sets the initial tick and forwards each user toggle to the consumer.
     */
    private static CheckBox check(String title, boolean value, Consumer<Boolean> set) {
        CheckBox c = new CheckBox(title);
        c.setSelected(value);
        c.setOnAction(e -> set.accept(c.isSelected()));
        return c;
    }

    private static void show(Node n, boolean visible) {
        // Inside a form group, the separator just before a node is shown and hidden with it.
        n.setVisible(visible);
        // Unmanaged nodes take no layout space, so a hidden row leaves no gap in its group.
        n.setManaged(visible);
        if (n.getParent() instanceof Pane p && p.getStyleClass().contains("form-group")) {
            int i = p.getChildren().indexOf(n);
            // Only the directly preceding sibling is checked, and the first child has none to
            // hide.
            if (i > 0 && p.getChildren().get(i - 1) instanceof Separator line) {
                line.setVisible(visible);
                line.setManaged(visible);
            }
        }
    }
}
