/*
 * Shows one modal dialog per call, built around a working draft of the request's values. The form
 * is rebuilt in place whenever the draft is replaced. Defaults swaps in a fresh ParameterValues
 * and redraws the form without closing the dialog. Apply sanitizes the draft against the command's
 * parameters and passes it to the model to run.
 */
package com.evmevik.burin.desktop;

import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.panels.SectionChipHeader;
import com.evmevik.burin.desktop.panels.UI;
import com.evmevik.burin.kit.ParameterForm;
import com.evmevik.burin.kit.VectorCommand;

import java.util.Map;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** Modal dialog that edits a copy of a command's parameter values and, on Apply, runs the
 *  command with them. */
final class CommandSettingsDialog {

    private CommandSettingsDialog() {}

    static void show(Window owner, AppModel model, AppModel.CommandSettingsRequest req) {
        VectorCommand command = req.command;
        // A one-element array lets the Defaults handler replace the draft that the rebuild lambda
        // and the Apply step read later. Without it, they would keep the first copy.
        final ParameterValues[] draft = {req.values.copy()};

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(command.title());
        ButtonType apply = new ButtonType("Apply", ButtonBar.ButtonData.OK_DONE);
        ButtonType defaults = new ButtonType("Defaults", ButtonBar.ButtonData.LEFT);
        dialog.getDialogPane().getButtonTypes().setAll(defaults, ButtonType.CANCEL, apply);

        VBox body = new VBox(14);
        body.setPrefWidth(420);
        // A self-referencing holder, so the Defaults filter can rerun the same builder. Each run
        // clears the body and builds a new form for whatever draft[0] holds at that moment.
        Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> {
            body.getChildren().clear();
            // The summary label is added only when the command has a non-empty summary, so an
            // empty one leaves no blank gap above the form.
            if (!command.summary().isEmpty()) {
                Label s = new Label(command.summary());
                s.setWrapText(true);
                s.getStyleClass().add("secondary");
                s.setPadding(new Insets(0, 14, 0, 14));
                body.getChildren().add(s);
            }
            // The form is bound to the draft object current at build time. That is why replacing
            // draft[0] needs a rebuild, not just an assignment.
            body.getChildren().add(ParameterForm.build(
                    command.parameters(), draft[0], model.units(), null, Map.of(), SectionChipHeader::new));
        };
        rebuild[0].run();

        ScrollPane scroll = UI.dialogScroll(body);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        dialog.getDialogPane().setContent(scroll);

        // "Defaults" resets the form to fresh values without applying them.
        dialog.getDialogPane().lookupButton(defaults).addEventFilter(ActionEvent.ACTION, e -> {
            draft[0] = new ParameterValues();
            rebuild[0].run();
            e.consume();   // the dialog stays open
        });

        // Only the Apply result runs the command; Cancel or any other result does nothing with the
        // draft.
        dialog.showAndWait().ifPresent(b -> { if (b == apply) {
            ParameterValues v = draft[0];
            // Sanitizing happens here, just before the run, so both edited values and an untouched
            // Defaults draft pass through it.
            v.sanitize(command.parameters());
            model.run(command, v);
        }});
    }
}
