/*
 * Edits a working copy of the project's job fields in a modal dialog and writes the copy back only
 * when Done is pressed; Cancel or closing the window drops every edit. Structural changes (add,
 * delete, select, change type) call build, which throws away the form and creates it again from
 * the drafts. Value edits change a draft in place and call refreshLive instead, so the focused
 * control survives. Both paths share the drafts list, the selected id and the live list of label
 * updaters; refreshLive also disables Done while any draft name has a problem.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.JobField;
import com.evmevik.burin.core.JobFields;
import com.evmevik.burin.core.TextFieldValues;
import com.evmevik.burin.core.TextFields;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.JobFieldsModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.IntConsumer;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * The Job Fields window: one sheet for every changing field in the job.
 * Settings apply only when Done writes the choices back to the model.
 */
public final class JobFieldsDialog {

    private final AppModel model;
    /**
     * Working copies taken from the project when the dialog opens. Every edit in the form mutates
     * these objects, and the project is not touched until Done.
     */
    private final List<JobField> drafts;
    /**
     * Id of the field whose settings are shown, or null when there are no drafts. If the id
     * matches no draft, selectedField returns null and no settings appear.
     */
    private UUID selected;
    private final VBox form = new VBox(18);
    private Dialog<ButtonType> dialog;
    private ButtonType done;
    /**
     * Updaters registered by row and settings that re-read a draft into its labels. They are
     * cleared at the start of each build, so only updaters for the current nodes run.
     */
    private final List<Runnable> live = new ArrayList<>();

    private JobFieldsDialog(AppModel model) {
        this.model = model;
        this.drafts = model.project().copyJobFields();
        this.selected = drafts.isEmpty() ? null : drafts.get(0).id;
    }

    /**
     * The dialog and the Done button type must be stored before build runs, because refreshLive
     * looks the Done button up through them to set its disabled state.
     */
    public static void show(Window owner, AppModel model) {
        JobFieldsDialog sheet = new JobFieldsDialog(model);

        Dialog<ButtonType> d = new Dialog<>();
        d.initOwner(owner);
        d.setTitle("Job Fields");
        sheet.done = new ButtonType("Done", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, sheet.done);
        sheet.dialog = d;

        ScrollPane scroll = UI.dialogScroll(sheet.form);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sheet.form.setPrefWidth(460);
        scroll.setPrefHeight(560);
        d.getDialogPane().setContent(scroll);
        d.setResizable(true);
        sheet.build();

        // An empty result, as when the window is closed without a button, counts as Cancel, so the
        // drafts are discarded.
        if (d.showAndWait().orElse(ButtonType.CANCEL) != sheet.done) return;
        JobFieldsModel.applyJobFieldEdits(model, sheet.drafts);
        model.changed();
    }

    private JobField selectedField() {
        for (JobField f : drafts) if (f.id.equals(selected)) return f;
        return null;
    }

    /**
     * Each name is checked against all drafts, passing its own id so the check can tell the field
     * apart from the others. One problem anywhere is enough to block Done.
     */
    private boolean hasProblem() {
        for (JobField f : drafts)
            if (JobFields.nameProblem(f.name, drafts, f.id) != null) return true;
        return false;
    }

    /** Update live form labels and Done state after a single field edit. */
    private void refreshLive() {
        for (Runnable r : live) r.run();
        if (dialog != null) {
            Node ok = dialog.getDialogPane().lookupButton(done);
            // lookupButton can return null, in which case the Done state is left as it is.
            if (ok != null) ok.setDisable(hasProblem());
        }
    }

    /**
     * Rebuild the whole sheet — used only when *structure* changes (a row is
     * added, removed, selected, or a field's type changes). Editing a field's
     * settings never comes through here.
     */
    private void build() {
        // The new rows and settings register fresh updaters, and the old ones point at nodes that
        // are about to be discarded.
        live.clear();
        // One snapshot of the field values is shared by every row and the settings built in this
        // pass.
        TextFieldValues values = model.fieldValues();

        Label title = new Label("Job Fields");
        title.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");
        Label intro = UI.caption("Values that change from run to run: names, numbers, dates. Put them in text or a barcode with Insert field.");

        List<Node> rows = new ArrayList<>();
        if (drafts.isEmpty()) rows.add(UI.caption("No fields yet."));
        for (JobField f : drafts) rows.add(row(f, values));

        MenuButton add = new MenuButton("Add Field");
        add.setMnemonicParsing(false);
        // The Add menu lists every kind, sorted by its display label.
        for (JobField.Kind k : DisplayOrder.sorted(List.of(JobField.Kind.values()), JobField.Kind::label)) {
            MenuItem i = new MenuItem(k.label());
            i.setOnAction(ev -> add(k));
            add.getItems().add(i);
        }
        rows.add(add);

        form.getChildren().setAll(new VBox(4, title, intro), UI.group(null, rows.toArray(new Node[0])));
        JobField f = selectedField();
        if (f != null) form.getChildren().addAll(settings(f, values));
        // Runs the new updaters once and recomputes whether Done is allowed for the current
        // drafts.
        refreshLive();
        // Resize the window to the new content once layout has settled.
        if (form.getScene() != null && form.getScene().getWindow() != null)
            Platform.runLater(() -> {
                // Deferred so the window is sized after the new children have been laid out; the
                // scene is checked again because it may be gone by the time this runs.
                if (form.getScene() != null) form.getScene().getWindow().sizeToScene();
            });
    }

    private Node row(JobField f, TextFieldValues values) {
        Label name = new Label();
        name.setStyle("-fx-font-weight: bold;");
        Label detail = UI.caption("");
        // Reads the draft each time it runs, so the name and the next-value summary follow edits
        // without rebuilding the row.
        Runnable update = () -> {
            name.setText(f.name.isEmpty() ? "Untitled" : f.name);
            detail.setText(f.kind.label() + " · " + f.nextValueLabel(values));
        };
        update.run();
        live.add(update); // labels track edits live — no rebuild, no lost focus

        VBox text = new VBox(2, name, detail);
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox h = new HBox(10, text, gap);
        if (f.askBeforeRunning) h.getChildren().add(UI.caption("Asked"));
        if (f.id.equals(selected)) h.getChildren().add(new Label("✓"));
        h.setAlignment(Pos.CENTER_LEFT);
        h.setStyle("-fx-cursor: hand;");
        // Selecting a row needs a full rebuild because the settings below, and the check mark,
        // depend on which field is selected.
        h.setOnMouseClicked(ev -> {
            selected = f.id;
            build();
        });
        return h;
    }

    private void add(JobField.Kind kind) {
        // Base names for new fields; the switch covers each of the five kinds.
        String base = switch (kind) {
            case text -> "Message";
            case number -> "Number";
            case date -> "Due date";
            case list -> "Names";
            case choice -> "Choice";
        };
        // The existing drafts are passed along with the base name, so the new name is chosen
        // against the fields in this dialog, not against the saved project.
        JobField f = new JobField(JobFields.freshName(base, drafts), kind);
        // New number fields begin with 3 digits instead of the JobField default.
        if (kind == JobField.Kind.number) f.digits = 3;
        drafts.add(f);
        // Selecting the new field makes the rebuild open its settings at once.
        selected = f.id;
        build();
    }

    private List<Node> settings(JobField f, TextFieldValues values) {
        List<Node> out = new ArrayList<>();

        TextArea name = UI.wrappingField(f.name, v -> f.name = v);
        name.setPrefColumnCount(16);
        Label problem = UI.caption("");
        // Shows the name problem in orange when there is one; otherwise it shows the token to type
        // in text for this field.
        Runnable checkName = () -> {
            String p = JobFields.nameProblem(f.name, drafts, f.id);
            problem.setText(p != null ? p : "In text: " + f.token());
            problem.setStyle(p != null ? "-fx-text-fill: #FF9500;" : "");
        };
        checkName.run();
        live.add(checkName); // name edits change labels live, without a rebuild

        // Editing the name must keep focus in the field, so we update the draft
        // and refresh the live labels only — never rebuild the whole form.
        name.textProperty().addListener((o, a, v) -> {
            f.name = v;
            refreshLive();
        });
        ToggleGroup types = new ToggleGroup();
        HBox typeRow = new HBox(0);
        for (JobField.Kind k : JobField.Kind.values()) {
            ToggleButton t = new ToggleButton(k.label());
            t.setToggleGroup(types);
            t.setSelected(k == f.kind);
            // Changing the type rebuilds the form because each kind has its own settings rows. The
            // draft's other settings are kept on the object.
            t.setOnAction(ev -> {
                f.kind = k;
                build();
            });
            typeRow.getChildren().add(t);
        }
        out.add(UI.group(null, UI.groupRow("Name", name), problem, UI.groupRow("Type", typeRow)));

        List<Node> rows = new ArrayList<>();
        switch (f.kind) {
            case text -> {
                TextField t = new TextField(f.text);
                t.setPromptText("Happy birthday");
                t.textProperty().addListener((o, a, v) -> {
                    f.text = v;
                    refreshLive();
                });
                rows.add(UI.groupRow("Text", t));
            }
            case list -> {
                TextArea v = new TextArea(f.values);
                v.setPromptText("Ann, Bob, Cara");
                v.setWrapText(true);
                v.setPrefRowCount(3);
                Label valuesLabel = new Label("Values");
                valuesLabel.getStyleClass().add("form-label");
                rows.add(new VBox(6, valuesLabel, v));
                rows.add(UI.caption("Separate with commas. Quotes keep a comma in a value: \"Smith, Ann\"."));
                // This row calls refreshLive when the draft's position changes, so the list labels
                // and the preview stay in step.
                rows.add(FieldAskDialog.nextValue(f, values, true, this::refreshLive));
                v.textProperty().addListener((o, a, nv) -> {
                    f.values = nv;
                    refreshLive();
                });
            }
            case number -> {
                rows.add(UI.groupRow("Start", intField(f.start, n -> {
                    f.start = n;
                    refreshLive();
                })));
                rows.add(UI.groupRow("Step", intField(f.step, n -> {
                    f.step = n;
                    refreshLive();
                })));
                // Digits is limited to 0 through 12.
                Spinner<Integer> digits = new Spinner<>(0, 12, f.digits);
                digits.setPrefWidth(90);
                digits.valueProperty().addListener((o, a, n) -> {
                    f.digits = n;
                    refreshLive();
                });
                rows.add(UI.groupRow("Digits (0 = as needed)", digits));
                rows.add(FieldAskDialog.nextValue(f, values, true, this::refreshLive));
            }
            case choice -> {
                // Show the option names themselves, comma-separated and live.
                TextArea v = UI.wrappingField(f.values, b -> {});
                v.setPromptText("Oak, Walnut, Cherry");

                ComboBox<String> chosen = new ComboBox<>();
                // Items are replaced only when the sorted option list differs, so typing that
                // leaves the options unchanged does not reset the box. The selection is then set
                // from the draft's chosen option.
                Runnable fillChoices = () -> {
                    List<String> e = DisplayOrder.sortedLabels(f.entries());
                    if (!chosen.getItems().equals(e)) chosen.getItems().setAll(e);
                    chosen.setValue(f.chosenOption());
                };
                fillChoices.run();
                chosen.setOnAction(ev -> {
                    // A null value, which can appear while the items are being replaced, is
                    // ignored so it does not clear the draft's choice.
                    if (chosen.getValue() != null) {
                        f.chosen = chosen.getValue();
                        refreshLive();
                    }
                });
                v.textProperty().addListener((o, a, nv) -> {
                    f.values = nv;
                    fillChoices.run();
                    refreshLive();
                });
                rows.add(UI.fieldRow("Options", v));
                rows.add(UI.groupRow("Chosen", chosen));
            }
            case date -> {
                // Each date pattern is listed the way it would print with the current values.
                ComboBox<String> pattern = new ComboBox<>();
                // Patterns are sorted by how they print with the current values, not by the raw
                // pattern text.
                pattern.getItems().setAll(DisplayOrder.sorted(JobFields.datePatterns,
                        p -> TextFields.format(values, p)));
                pattern.setCellFactory(lv -> new ListCell<>() {
                    @Override protected void updateItem(String p, boolean empty) {
                        super.updateItem(p, empty);
                        setText(empty || p == null ? null : TextFields.format(values, p));
                    }
                });
                // The button cell comes from the same factory, so the closed box also shows the
                // formatted date instead of the raw pattern.
                pattern.setButtonCell(pattern.getCellFactory().call(null));
                // A stored pattern that is not in the list is shown as the first pattern;
                // f.datePattern only changes when the user picks one.
                pattern.setValue(JobFields.datePatterns.contains(f.datePattern)
                        ? f.datePattern : JobFields.datePatterns.get(0));
                pattern.setOnAction(ev -> {
                    f.datePattern = pattern.getValue();
                    refreshLive();
                });
                // The offset ranges from -3650 to 3650 days.
                Spinner<Integer> shift = new Spinner<>(-3650, 3650, f.shiftDays);
                shift.setEditable(true);
                shift.setPrefWidth(100);
                Label shiftLabel = new Label(shiftLabel(f.shiftDays));
                shift.valueProperty().addListener((o, a, n) -> {
                    f.shiftDays = n;
                    shiftLabel.setText(shiftLabel(n));
                    refreshLive();
                });
                rows.add(UI.groupRow("Format", pattern));
                HBox shiftRow = new HBox(10, shiftLabel, shift);
                shiftRow.setAlignment(Pos.CENTER_RIGHT);
                rows.add(UI.groupRow("Days from today", shiftRow));
            }
        }
        out.add(UI.group(null, rows.toArray(new Node[0])));

        CheckBox ask = new CheckBox("Ask before running");
        ask.setSelected(f.askBeforeRunning);
        ask.setOnAction(ev -> {
            f.askBeforeRunning = ask.isSelected();
            refreshLive();
        });
        Label askNote = UI.caption("Shows a short card before Save G-code, Send and Start, "
                + "to check or change it.");

        Label preview = new Label();
        preview.setWrapText(true);
        preview.getStyleClass().add("caption");
        Runnable updatePreview = () -> {
            // Asks the draft for up to three values using the model's current field values.
            // Because the values are fetched on each run, the preview reflects the latest state.
            List<String> next = f.preview(3, model.fieldValues());
            // For example, a kind with a position that returns three values shows "a · b · c …" to
            // signal more to come, and no values shows "—".
            preview.setText(next.isEmpty() ? "—" :
                    String.join(" · ", next) + (f.kind.hasPosition() && next.size() == 3 ? " …" : ""));
        };
        updatePreview.run();
        live.add(updatePreview);

        Button delete = UI.button("Delete Field", () -> confirmDelete(f));
        delete.getStyleClass().add("destructive");

        out.add(UI.group(null, ask, askNote,
                UI.groupRow(f.kind.hasPosition() ? "Next" : "Shows", preview),
                delete));
        return out;
    }

    /**
     * Examples: 0 gives "Today", -1 gives "Yesterday", 5 gives "Today + 5 days", and -4 gives
     * "Today − 4 days".
     */
    static String shiftLabel(int d) {
        if (d == 0) return "Today";
        if (d == 1) return "Tomorrow";
        if (d == -1) return "Yesterday";
        return d > 0 ? "Today + " + d + " days" : "Today − " + (-d) + " days";
    }

    /**
     * Parses the trimmed text on each change. Text that does not parse, such as "", "-" or a
     * number past the int range, throws NumberFormatException; it is skipped, so the draft keeps
     * its last valid value.
     */
    static TextField intField(int value, IntConsumer changed) {
        TextField t = new TextField(Integer.toString(value));
        t.setPrefColumnCount(7);
        t.setAlignment(Pos.CENTER_RIGHT);
        t.textProperty().addListener((o, a, v) -> {
            try {
                changed.accept(Integer.parseInt(v.trim()));
            } catch (NumberFormatException e) {
                // Text fields ignore partial input until it is valid.
            }
        });
        return t;
    }

    /** Deleting strands every placeholder using the name. Ask first. */
    private void confirmDelete(JobField f) {
        // How many text objects and barcodes reference this field, so the warning is concrete.
        // Counts come from the saved project, not from the drafts.
        JobField saved = null;
        // Matches by id against the saved project. A field added in this dialog has no saved copy,
        // so its count is 0 and it is deleted without asking.
        for (JobField s : model.project().jobFields) if (s.id.equals(f.id)) saved = s;
        int n = saved == null ? 0 : model.project().jobFieldUseCount(saved);

        if (n > 0) {
            Alert a = new Alert(Alert.AlertType.CONFIRMATION);
            a.initOwner(dialog.getDialogPane().getScene().getWindow());
            a.setTitle("Delete Field");
            a.setHeaderText("Delete “" + f.name + "”?");
            // With n = 1 this reads "1 text or barcode", and with n = 2 it reads "2 texts or
            // barcodes". saved is non-null here because n > 0, and its saved name is used because
            // that is the name the placeholders contain.
            a.setContentText("It's in " + n + " text" + (n == 1 ? "" : "s")
                    + " or barcode" + (n == 1 ? "" : "s")
                    + ". They'll show {" + saved.name + "} as typed.");
            ButtonType del = new ButtonType("Delete", ButtonBar.ButtonData.OK_DONE);
            a.getButtonTypes().setAll(ButtonType.CANCEL, del);
            // Anything but the Delete button, including closing the alert, leaves the field in
            // place.
            if (a.showAndWait().orElse(ButtonType.CANCEL) != del) return;
        }
        // Removes the field by id from the drafts only; the project loses it when Done applies the
        // drafts.
        drafts.removeIf((JobField x) -> x.id.equals(f.id));
        // If the deleted field was selected, the first remaining draft is selected, or none when
        // the list is empty.
        if (f.id.equals(selected)) selected = drafts.isEmpty() ? null : drafts.get(0).id;
        build();
    }

}
