/*
 * Shows a modal where the user checks job fields before a run. show copies each requested field
 * into a draft, builds one card per draft and, only when Continue is pressed, hands the drafts to
 * JobFieldsModel.continueFieldAsk and then notifies the model. card picks an editor by field kind,
 * and list and number fields reuse nextValue. The editors write straight into the drafts through
 * listeners, so a cancelled dialog leaves the requested fields as they were.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.JobField;
import com.evmevik.burin.core.JobFields;
import com.evmevik.burin.core.TextFieldValues;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.ArraysModel;
import com.evmevik.burin.desktop.model.JobFieldsModel;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** Asks for the fields at run time and writes them back to the job. */
public final class FieldAskDialog {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private FieldAskDialog() {}

    /** A modal that edits a copy, then commits on Continue so Cancel leaves the job untouched. */
    public static void show(Window owner, AppModel model, JobFieldsModel.AskRequest request) {
        List<JobField> drafts = new ArrayList<>();
        // The editors' listeners mutate these copies; the request's own fields change only through
        // continueFieldAsk after Continue.
        for (JobField f : request.fields()) drafts.add(f.copy());
        // Passed to every card so date values and next-value captions can be worked out.
        TextFieldValues values = model.fieldValues();

        Dialog<ButtonType> d = new Dialog<>();
        // With no owner window the dialog is shown unowned.
        if (owner != null) d.initOwner(owner);
        d.setTitle("Check the fields");
        ButtonType go = new ButtonType("Continue", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, go);

        Label title = new Label("Check the fields");
        title.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        Label sub = UI.caption("This run uses these values.");
        VBox box = new VBox(12, new VBox(4, title, sub));
        for (JobField f : drafts) box.getChildren().add(card(f, values));
        // Short-run notes for the current model
        for (String note : ArraysModel.shortRunNotes(model)) {
            Label n = new Label(note);
            n.setWrapText(true);
            n.setPadding(new Insets(10, 14, 10, 14));
            n.setStyle("-fx-background-color: rgba(230,150,30,0.10); -fx-background-radius: 10;");
            box.getChildren().add(n);
        }
        box.setPadding(new Insets(4));
        box.setPrefWidth(400);
        d.getDialogPane().setContent(box);

        // Closing the window gives an empty result, which orElse turns into Cancel; any answer
        // other than Continue returns without committing.
        if (d.showAndWait().orElse(ButtonType.CANCEL) != go) return;
        JobFieldsModel.continueFieldAsk(model, request, drafts);
        // Runs after the drafts are committed, so anything reacting to the change sees the new
        // values.
        model.changed();
    }

    private static Node card(JobField f, TextFieldValues values) {
        Label name = new Label(f.name);
        name.setStyle("-fx-font-weight: bold;");
        VBox card = new VBox(8, name);
        switch (f.kind) {
            case text -> {
                TextField t = new TextField(f.text);
                // Each keystroke goes straight into the draft's text.
                t.textProperty().addListener((o, oo, nn) -> f.text = nn);
                card.getChildren().add(t);
            }
            case choice -> {
                ComboBox<String> c = new ComboBox<>();
                c.getItems().setAll(DisplayOrder.sortedLabels(f.entries()));
                c.setValue(f.chosenOption());
                // A null value is ignored, so the draft keeps its previous choice.
                c.setOnAction(e -> { if (c.getValue() != null) f.chosen = c.getValue(); });
                card.getChildren().add(c);
            }
            // Shows no Reset button and passes a no-op callback; cursor moves still land on the
            // draft's position.
            case list, number -> card.getChildren().add(nextValue(f, values, false, () -> {}));
            case date -> {
                // Date fields are read-only here, showing the computed value and a caption for the
                // day shift.
                Label v = new Label(f.value(values));
                v.setStyle("-fx-font-size: 14px;");
                card.getChildren().addAll(v, UI.caption(JobFieldsDialog.shiftLabel(f.shiftDays)));
            }
        }
        card.setPadding(new Insets(14));
        card.setStyle("-fx-background-color: rgba(40,118,185,0.06); -fx-background-radius: 10;");
        return card;
    }

    /**
     * The "Next value" row: a list gets a picker, a number a field, Reset rewinds to the start value,
     * and the line beneath says where the next run will pick up.
     *
     * @param showReset Whether the Reset button is shown.
     * @param changed Called when the cursor moves.
     */
    static Node nextValue(JobField f, TextFieldValues values, boolean showReset, Runnable changed) {
        Label starts = UI.caption("");
        // An empty list gets a prompt instead of a start label.
        Runnable updateStarts = () -> starts.setText(f.kind == JobField.Kind.list && f.entries().isEmpty()
                ? "Add some values first." : "Starts at " + f.nextValueLabel(values));
        updateStarts.run();

        Button reset = UI.button("Reset", () -> {});
        UI.help(reset, "Start again from the first value");

        Node control;
        if (f.kind == JobField.Kind.list) {
            ComboBox<String> pick = new ComboBox<>();
            Runnable fill = () -> {
                List<String> e = f.entries();
                List<String> items = new ArrayList<>();
                // Entries are numbered from 1, so entries a and b become "1. a" and "2. b".
                for (int i = 0; i < e.size(); i++) items.add((i + 1) + ". " + e.get(i));
                // Items are replaced only when they differ, so repeated refills keep the combo
                // box's current item list.
                if (!pick.getItems().equals(items)) pick.getItems().setAll(items);
                // The position is passed through JobFields.wrap with the item count before it is
                // used as the selected index.
                if (!items.isEmpty()) pick.getSelectionModel().select(JobFields.wrap(f.position, items.size()));
            };
            fill.run();
            pick.setOnAction(e -> {
                int i = pick.getSelectionModel().getSelectedIndex();
                // Ignores an empty selection and a pick of the already-current position, so
                // reselection done by fill does not count as a cursor move; max(1, …) keeps the
                // size given to wrap at least 1 when the list is empty.
                if (i < 0 || i == JobFields.wrap(f.position, Math.max(1, f.entries().size()))) return;
                f.position = i;
                updateStarts.run();
                changed.run();
            });
            reset.setOnAction(e -> {
                // Rewinds to the first entry; fill then reselects that row.
                f.position = 0;
                fill.run();
                updateStarts.run();
                changed.run();
            });
            // Refilling when the popup opens picks up entries edited since the row was built.
            pick.setOnShowing(e -> fill.run());
            control = pick;
        } else {
            // The starting text is the value at the current position, so start 10, step 5 and
            // position 2 show 20.
            TextField t = JobFieldsDialog.intField(f.start + f.step * f.position, n -> {
                Integer p = f.positionForNumber(n);
                // A number that positionForNumber cannot place, returned as null, leaves the
                // cursor where it was.
                if (p == null) return;
                f.position = p;
                updateStarts.run();
                changed.run();
            });
            reset.setOnAction(e -> {
                f.position = 0;
                // The start value is the number for position 0.
                t.setText(Integer.toString(f.start));
                updateStarts.run();
                changed.run();
            });
            control = t;
        }

        Region gap = new Region();
        // The growing gap pushes the control and the Reset button to the right edge.
        HBox.setHgrow(gap, Priority.ALWAYS);
        Label nextLabel = new Label("Next value");
        nextLabel.getStyleClass().add("form-label");
        HBox row = new HBox(10, nextLabel, gap, control);
        // Reset's handlers are wired either way, but the button joins the row only when asked.
        if (showReset) row.getChildren().add(reset);
        row.setAlignment(Pos.CENTER_LEFT);
        return new VBox(4, row, starts);
    }
}
