/*
 * Shows the run-from-card option and each stage of a job sent to a machine's card, as one block of
 * stacked sections. The constructor builds every section up front and adds them all in display
 * order. `refresh(runFromCard)` reads the controller's card model and connection state, then shows
 * the section or sections that match the current phase, availability and error, and hides the
 * whole block when none is managed. Toggle clicks go to the caller's save callback, except when
 * `refresh` sets the toggle itself. `toggleShown()` and `shownText()` report what the last refresh
 * left managed.
 */
package com.evmevik.burin.desktop.machines;

import com.evmevik.burin.core.machine.CardJob;
import com.evmevik.burin.core.machine.GrblConnection;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.CardMode;
import com.evmevik.burin.desktop.model.LaserController;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/// The card's surface: the run-from-card toggle and the job's stages in the window's status slot.
public final class CardModeViews {
    /**
     * Only a holder for the nested block; it is never instantiated.
     */
    private CardModeViews() {}

    /// The card-mode toggle and the job's stage cards in one widget, built from the model's state.
    public static final class CardBlock extends VBox {
        private final LaserController controller;
        /**
         * Receives the toggle's new state, but only for changes a user makes.
         */
        private final Consumer<Boolean> saveChoice;

        private final CheckBox toggle = new CheckBox();
        private final Label caption = small("Makivo uploads the whole job first. After it starts you can close Makivo or switch Wi-Fi.");
        private final VBox toggleBox = new VBox(3, toggle, caption);
        private final Label noCard = small("");
        private final Button lookAgain;
        private final HBox noCardRow;
        private final Label uploading = text();
        private final ProgressBar uploadBar = bar();
        private final Button cancel;
        private final VBox uploadBox;
        private final Label verifying = text();
        private final VBox verifyBox;
        private final Label sentTitle = new Label();
        private final Label sentText = text();
        private final Label sentProgress = text();
        private final ProgressBar sentBar = bar();
        private final VBox sentCard;
        private final Label foundText = text();
        private final ProgressBar foundBar = bar();
        private final VBox foundBox;
        private final Label errorText = text();
        private final Button tryAgain;
        private final Button streamInstead;
        private final HBox errorCard;

        /**
         * True only while `refresh` sets the toggle, so the listener can tell a model update from
         * a click.
         */
        private boolean updating;

        public CardBlock(final LaserController controller, final Consumer<Boolean> saveChoice) {
            super(8);
            this.controller = controller;
            this.saveChoice = saveChoice;
            getStyleClass().add("card-mode");

            toggle.setText(CardJob.toggle(controller.noun));
            toggle.setWrapText(true);
            toggle.setMnemonicParsing(false);
            toggle.getStyleClass().add("run-from-card");
            toggle.selectedProperty().addListener((observable, wasSelected, selected) -> {
                if (!updating) {saveChoice.accept(selected);}
            });
            // Indents the caption 24 px so it starts to the right of the checkbox box.
            caption.setPadding(new Insets(0, 0, 0, 24));

            lookAgain = MachineControlParts.button("Look Again", controller.card::lookAgain);
            lookAgain.getStyleClass().add("small");
            // Keeps the button at its preferred width while the wrapping label beside it takes the
            // rest.
            lookAgain.setMinWidth(Region.USE_PREF_SIZE);
            HBox.setHgrow(noCard, Priority.ALWAYS);
            noCard.setMaxWidth(Double.MAX_VALUE);
            noCardRow = new HBox(10, noCard, lookAgain);
            noCardRow.setAlignment(Pos.CENTER_LEFT);

            cancel = MachineControlParts.button("Cancel", controller.card::cancel);
            cancel.setMinWidth(Region.USE_PREF_SIZE);
            HBox.setHgrow(uploadBar, Priority.ALWAYS);
            final var barRow = new HBox(10, uploadBar, cancel);
            barRow.setAlignment(Pos.CENTER_LEFT);
            uploadBox = new VBox(5, uploading, barRow);
            uploadBox.getStyleClass().add("card-uploading");

            verifying.setText("Checking the upload…");
            final var spinner = bar();
            // A progress of -1 makes the bar indeterminate, so it serves as a spinner while the
            // upload is checked.
            spinner.setProgress(-1);
            verifyBox = new VBox(5, verifying, spinner);

            sentTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");
            sentTitle.setWrapText(true);
            // Appends a text color to the style set by `text()`, so its font settings are kept.
            sentText.setStyle(sentText.getStyle() + " -fx-text-fill: rgba(0,0,0,0.6);");
            final var sentBody = new VBox(6, sentTitle, sentText, sentProgress, sentBar);
            HBox.setHgrow(sentBody, Priority.ALWAYS);
            sentCard = card(icon("checkmark.circle.fill", "#34C759"), sentBody, "rgba(52, 199, 89, 0.09)");
            sentCard.getStyleClass().add("card-sent");

            // A job found running on the card.
            foundBox = new VBox(5, foundText, foundBar);
            foundBox.getStyleClass().add("card-running");

            tryAgain = MachineControlParts.button("Try Again", controller.card::tryAgain);
            streamInstead = MachineControlParts.button("Stream Instead", controller.card::streamInstead);
            final var buttons = new HBox(8, tryAgain, streamInstead);
            buttons.setAlignment(Pos.CENTER_LEFT);
            final var errorBody = new VBox(8, errorText, buttons);
            HBox.setHgrow(errorBody, Priority.ALWAYS);
            errorCard = new HBox(10, icon("info.circle", "#8e8e93"), errorBody);
            errorCard.setPadding(new Insets(10, 12, 10, 12));
            errorCard.setStyle("-fx-background-color: rgba(0, 0, 0, 0.045); -fx-background-radius: 10;");
            errorCard.getStyleClass().add("card-error");

            // Every section stays a child for the block's whole life; `refresh` only decides which
            // ones are shown.
            getChildren().setAll(toggleBox, noCardRow, uploadBox, verifyBox, sentCard, foundBox, errorCard);
            // The block starts with the toggle selected until the caller refreshes it with the
            // saved choice.
            refresh(true);
        }

        private static Label text() {
            final var l = new Label();
            l.setWrapText(true);
            l.setMinHeight(Region.USE_PREF_SIZE);
            l.setStyle(JobProgressViews.digitsStyle(13, "rgba(0, 0, 0, 0.75)"));
            return l;
        }

        private static Label small(final String s) {
            final var l = new Label(s);
            l.setWrapText(true);
            l.setMinHeight(Region.USE_PREF_SIZE);
            l.setStyle(JobProgressViews.digitsStyle(11, "rgba(0, 0, 0, 0.5)"));
            return l;
        }

        private static ProgressBar bar() {
            final var b = new ProgressBar(0);
            b.setMaxWidth(Double.MAX_VALUE);
            return b;
        }

        /**
         * The icon is pinned to the top of its row, 1 px down, instead of being centered on the
         * full height of a wrapped text column.
         */
        private static Node icon(final String symbol, final String color) {
            final Node n = Icons.node(symbol, 15);
            n.setStyle("-fx-text-base-color: " + color + "; -fx-text-background-color: " + color + ";");
            final var box = new StackPane(n);
            box.setAlignment(Pos.TOP_CENTER);
            box.setPadding(new Insets(1, 0, 0, 0));
            return box;
        }

        /// A colored card: leading icon, text column filling the width.
        private static VBox card(final Node icon, final VBox body, final String background) {
            final var row = new HBox(10, icon, body);
            final var v = new VBox(row);
            v.setPadding(new Insets(10, 12, 10, 12));
            v.setStyle("-fx-background-color: " + background + "; -fx-background-radius: 10;");
            return v;
        }

        /// Draws the block from the model; `runFromCard` is the toggle's current choice.
        public void refresh(final boolean runFromCard) {
            final CardMode m = controller.card;
            final CardJob.Phase phase = m.phase();
            final boolean wifi = m.wifi();
            final boolean present = m.availability() == CardMode.Availability.present;
            // A job counts as settled when there is no phase or when it has failed, so the toggle
            // can reappear after an error.
            final boolean settled = phase == CardJob.Phase.none || m.errorText() != null;
            // While the connection runs a streamed job, the toggle stays visible but is disabled.
            final boolean streaming = controller.jobState() != GrblConnection.JobState.none;
            // Setting the toggle from the model must not save it back as a choice.
            updating = true;
            // The toggle is set only when it differs, and the flag is cleared at once, so later
            // clicks are saved again.
            if (toggle.isSelected() != runFromCard) {toggle.setSelected(runFromCard);}
            updating = false;
            LaserControlWindow.shown(toggleBox, wifi && present && settled);
            toggle.setDisable(streaming);

            noCard.setText(CardJob.noCard("computer"));
            // The no-card row needs Wi-Fi, a card reported absent and no job in any phase.
            LaserControlWindow.shown(noCardRow, wifi && m.availability() == CardMode.Availability.absent && phase == CardJob.Phase.none);
            lookAgain.setDisable(m.previewing());

            final boolean up = phase == CardJob.Phase.uploading;
            LaserControlWindow.shown(uploadBox, up);
            // Texts and bars are updated only while their section is shown, so hidden sections
            // keep stale values.
            if (up) {
                uploading.setText(m.uploadingText());
                uploadBar.setProgress(m.uploadFraction());
            }

            LaserControlWindow.shown(verifyBox, phase == CardJob.Phase.verifying);

            final boolean sent = phase == CardJob.Phase.sent;
            LaserControlWindow.shown(sentCard, sent);
            if (sent) {
                // A job without a name is called "Job" in the sent text.
                final String job = m.jobName() != null ? m.jobName() : "Job";
                sentTitle.setText(CardJob.sentTitle(controller.noun));
                sentText.setText(CardJob.sentText(controller.noun, job));
                // Live progress appears only while the card is previewed or the machine is
                // connected; otherwise the card shows just its title and text.
                final boolean live = m.previewing() || controller.connected();
                LaserControlWindow.shown(sentProgress, live);
                LaserControlWindow.shown(sentBar, live);
                if (live) {
                    sentProgress.setText(m.runningText());
                    // The fraction is clamped to 0..1, so 1.2 draws a full bar and -0.1 an empty
                    // one.
                    sentBar.setProgress(Math.min(1, Math.max(0, m.fraction())));
                }
            }

            final boolean found = phase == CardJob.Phase.running;
            LaserControlWindow.shown(foundBox, found);
            if (found) {
                foundText.setText(m.runningText());
                foundBar.setProgress(Math.min(1, Math.max(0, m.fraction())));
            }

            final String error = m.errorText();
            LaserControlWindow.shown(errorCard, error != null);
            if (error != null) {
                errorText.setText(error);
                // Try Again is hidden when the model refuses a retry, while Stream Instead stays
                // shown with every error.
                LaserControlWindow.shown(tryAgain, m.canTryAgain());
            }
            // This runs last because it depends on the visibility set above: the block disappears
            // when no section is managed.
            LaserControlWindow.shown(this, getChildren().stream().anyMatch(Node::isManaged));
        }

        /// Whether the toggle and its caption are shown.
        public boolean toggleShown() {
            // Reflects the most recent `refresh`, not the model's current state.
            return toggleBox.isManaged();
        }

        /// The run-from-card toggle.
        public CheckBox toggle() {return toggle;}

        /// The text of every shown label, one per line.
        public String shownText() {
            final var s = new StringBuilder();
            // Labels are checked in display order, so the text reads top to bottom.
            for (Label l : new Label[] {noCard, uploading, verifying, sentTitle, sentText, sentProgress, foundText, errorText}) {
                var visible = true;
                // A label counts only if it and every ancestor below this block are managed. For
                // example, `sentProgress` is skipped when `sentCard` is hidden, even if its own
                // flag is still set.
                for (Node top = l; top != null && top != this; top = top.getParent()) {if (!top.isManaged()) {visible = false;}}
                // Labels with no text, such as an unset `sentTitle`, add no empty lines.
                if (visible && l.getText() != null && !l.getText().isEmpty()) {s.append(l.getText()).append('\n');}
            }
            // The toggle's text and caption come last, after the stage texts, even though the
            // toggle is drawn first.
            if (toggleBox.isManaged()) {s.append(toggle.getText()).append('\n').append(caption.getText()).append('\n');}
            return s.toString();
        }
    }
}
