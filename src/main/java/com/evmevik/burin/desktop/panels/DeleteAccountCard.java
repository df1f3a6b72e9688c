/*
 * Builds the confirmation card for deleting an account: a title, a summary, a paid-license
 * warning, bullet warnings, a password field, an error line, and Cancel and Delete buttons beside
 * a spinner. Submitting passes the typed password to the caller's deleteAccount function. When its
 * future completes, the handler runs on the FX thread, clears the working flag and shows any
 * failure, sorted by AccountDeletionError. The one working flag gates submit and drives
 * updateButtons, so only one deletion runs at a time and the controls stay disabled until it ends.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.licensing.AccountDeletionError;
import com.evmevik.burin.core.licensing.AccountDeletionText;
import com.evmevik.burin.desktop.model.LibraryModel;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Confirms deleting the account for good: what deleting ends, the password, and Cancel / Delete
 * Account. The deletion itself is the caller's; a failure comes back on the returned future and is
 * shown on the card, sorted by {@link AccountDeletionError}.
 */
public final class DeleteAccountCard extends VBox {

    private final RevealablePasswordField password = new RevealablePasswordField();
    private final Label paidWarning = new Label(AccountDeletionText.paidLicenseWarning);
    private final Label error = new Label();
    private final ProgressIndicator spinner = new ProgressIndicator();
    private final Label progress = new Label(AccountDeletionText.deletingProgress);
    private final Button cancel;
    private final Button delete;
    private final Function<String, CompletableFuture<Void>> deleteAccount;
    /**
     * True from submit until the deletion future completes; it blocks a second submit from Enter
     * or the button and disables the field and both buttons.
     */
    private boolean working = false;

    /**
     * {@code appStore} picks the refund line; {@code holdsPaidLicense} answers whether the paid
     * license warning shows; {@code deleteAccount} deletes with the typed password; {@code error},
     * when not null, is shown from the start.
     */
    public DeleteAccountCard(boolean appStore, Supplier<CompletableFuture<Boolean>> holdsPaidLicense,
                             Function<String, CompletableFuture<Void>> deleteAccount, Runnable cancel,
                             AccountDeletionError error) {
        super(12);
        this.deleteAccount = deleteAccount;
        setId("deleteAccountCard");

        Label title = new Label(AccountDeletionText.deleteConfirmTitle);
        title.setWrapText(true);
        title.setStyle("-fx-font-size: 1.35em; -fx-font-weight: bold;");
        Label summary = UI.caption(AccountDeletionText.deleteSummary);

        // The paid warning stays hidden until the account is known to hold a paid license.
        paidWarning.setWrapText(true);
        paidWarning.getStyleClass().add("warning-text");
        // Visible and managed are set together, so the hidden warning takes no room in the card;
        // the answer handler below flips both at once.
        paidWarning.setVisible(false);
        paidWarning.setManaged(false);
        VBox warnings = new VBox(4);
        for (String line : AccountDeletionText.deletionWarnings(appStore)) {
            Label l = new Label("\u2022  " + line);
            l.setWrapText(true);
            // Holding each bullet at its preferred height keeps a wrapped warning from being
            // squeezed to a single clipped line when the card is short.
            l.setMinHeight(Region.USE_PREF_SIZE);
            warnings.getChildren().add(l);
        }

        password.setPromptText(AccountDeletionText.passwordLabel);
        password.setFieldAccessibleText(AccountDeletionText.passwordLabel);
        password.setFieldId("deleteAccountPassword");
        // Enter in the field goes through the same submit as the button, so submit's own check on
        // empty text and on working is the only gate.
        password.setOnAction(e -> submit());
        // Each keystroke re-decides whether Delete is enabled, since an empty password disables
        // it.
        password.textProperty().addListener((o, was, now) -> updateButtons());

        this.error.setWrapText(true);
        this.error.getStyleClass().add("warning-text");
        this.error.setId("deleteAccountError");
        // A non-null error passed to the constructor is shown from the start; null hides the line
        // and frees its space.
        showError(error);

        spinner.setPrefSize(16, 16);
        spinner.setMaxSize(16, 16);
        progress.getStyleClass().add("secondary");
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        this.cancel = UI.button(AccountDeletionText.cancelLabel, cancel);
        this.cancel.setCancelButton(true);
        delete = UI.button(AccountDeletionText.deleteAccountButton, this::submit);
        delete.getStyleClass().add("destructive-button");
        delete.setId("confirmDeleteAccount");
        HBox buttons = new HBox(8, spinner, progress, gap, this.cancel, delete);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        getChildren().addAll(title, summary, paidWarning, warnings,
                UI.fieldRow(AccountDeletionText.passwordLabel, password), this.error, buttons);
        // This must come after cancel and delete are assigned, because it touches both; the field
        // is still empty here, so Delete starts disabled.
        updateButtons();

        // A failed or negative answer leaves the warning hidden.
        CompletableFuture<Boolean> paid = holdsPaidLicense == null ? null : holdsPaidLicense.get();
        // The future may complete on another thread, or at once if it is already done; onFx covers
        // both cases. If it fails or answers false, the warning stays hidden.
        if (paid != null) paid.whenComplete((held, t) -> onFx(() -> {
            boolean show = t == null && Boolean.TRUE.equals(held);
            paidWarning.setVisible(show);
            paidWarning.setManaged(show);
        }));
    }

    /** The button that opens the card. */
    public static Button button(Runnable open) {
        Button b = UI.button(AccountDeletionText.deleteAccountLabel, open);
        b.getStyleClass().add("destructive-button");
        b.setId("deleteAccount");
        return b;
    }

    /** The notice shown once the account has been deleted. */
    public static Node deletedNote() {
        Label done = new Label(AccountDeletionText.accountDeletedMessage);
        done.setStyle("-fx-font-weight: bold;");
        Label thanks = UI.caption(AccountDeletionText.thanksMessage + " Questions about your data: "
                + AccountDeletionText.privacyEmail);
        VBox note = new VBox(4, done, thanks);
        note.setId("accountDeletedNote");
        return note;
    }

    private void submit() {
        String typed = password.getText();
        // Nothing happens while a deletion is running or the field is empty.
        if (working || typed == null || typed.isEmpty()) return;
        working = true;
        showError(null);
        updateButtons();
        CompletableFuture<Void> f;
        // A deleteAccount that throws instead of returning a failed future is turned into one, so
        // the same completion path still clears working and shows the error.
        try {
            f = deleteAccount.apply(typed);
        } catch (RuntimeException e) {
            f = CompletableFuture.failedFuture(e);
        }
        f.whenComplete((v, t) -> onFx(() -> {
            working = false;
            // On success only working is cleared and the controls are re-enabled; what to show
            // after a deletion is left to the caller.
            if (t != null) showError(AccountDeletionError.of(LibraryModel.cause(t)));
            updateButtons();
        }));
    }

    private void showError(AccountDeletionError e) {
        error.setText(e == null ? "" : e.getMessage());
        error.setVisible(e != null);
        error.setManaged(e != null);
    }

    private void updateButtons() {
        String typed = password.getText();
        delete.setDisable(working || typed == null || typed.isEmpty());
        cancel.setDisable(working);
        password.setDisable(working);
        spinner.setVisible(working);
        progress.setVisible(working);
    }

    /**
     * Runs at once when already on the FX thread, otherwise queues with runLater, because the
     * controls must only change on that thread.
     */
    private static void onFx(Runnable r) {
        if (Platform.isFxApplicationThread()) r.run(); else Platform.runLater(r);
    }
}
