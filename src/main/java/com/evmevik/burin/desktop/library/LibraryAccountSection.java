/*
 * Builds a settings panel for a library account and rebuilds it from the model's state into one of
 * three views. A signed-in user gets details plus resend, confirm, delete and sign-out buttons. A
 * pending email verification gets a verification card. Otherwise a sign-in or create-account form
 * is shown. refresh() folds the user, the pending verification and the local flags into a
 * signature string and rebuilds only when it changes. Each async action goes through run(), which
 * shows a spinner and then records the outcome text before rebuilding. Deletion opens a modal
 * window whose success switches to the sign-in view with a notice.
 */
package com.evmevik.burin.desktop.library;

import com.evmevik.burin.core.licensing.AccountDeletionError;
import com.evmevik.burin.core.catalog.CloudUser;
import com.evmevik.burin.core.catalog.CloudVerificationNeeded;
import com.evmevik.burin.desktop.model.LibraryModel;
import com.evmevik.burin.desktop.panels.DeleteAccountCard;
import com.evmevik.burin.desktop.panels.EmailVerificationCard;
import com.evmevik.burin.desktop.panels.RevealablePasswordField;
import com.evmevik.burin.desktop.panels.UI;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The <em>Library Account</em> group in settings: sign in, create account, verify your
 * email, account status, resend the verification link, delete the account, and sign out.
 */
public final class LibraryAccountSection extends VBox {

    /**
     * Source of the current account and pending verification, and the target of every account
     * action.
     */
    private final LibraryModel library;
    /**
     * Holds the rows of the current view and is replaced wholesale on each rebuild, while the
     * title and footer stay fixed.
     */
    private final VBox body = new VBox();
    // The credential inputs are kept across refreshes so typing isn't wiped when the
    // panel rebuilds.
    private final TextField email = new TextField();
    /**
     * Its text property is also handed to the verification card, so both views read the same
     * password.
     */
    private final RevealablePasswordField password = new RevealablePasswordField();
    private final TextField name = new TextField();
    /**
     * Chooses the create-account form over sign-in and is part of the signature, so flipping it
     * forces a rebuild.
     */
    private boolean creating = false;
    /**
     * True while an action started by run() is pending: shows the spinner and disables the submit
     * button.
     */
    private boolean working = false;
    /** true once this session's account has been deleted, so the confirmation notice
     *  shows on the sign-in view. Cleared by a later sign-in. */
    private boolean deleted = false;
    /**
     * Outcome text of the last action; empty shows nothing, and it is hidden while a verification
     * card is on screen.
     */
    private String message = "";
    /** "Delete Library Account" window opened from the signed-in panel, or null. */
    private Stage deleting;
    /**
     * Starts null, so the first refresh() always builds the view.
     */
    private String signature;
    /**
     * Submit button of the most recently built form; null until the sign-in view has been built
     * once.
     */
    private Button go;
    /** Self-contained verification card for the confirmation the Library requires. */
    private EmailVerificationCard verifyCard;

    public LibraryAccountSection(LibraryModel library) {
        super(4);
        this.library = library;
        name.setPromptText("Shown on designs you share");
        email.setPromptText("Email");
        // Enter in the password field submits, as the default button does elsewhere.
        password.setOnAction(e -> submit());
        // Keeps the submit button's enabled state in step with typing, without a full rebuild.
        email.textProperty().addListener((o, a, b) -> updateGo());
        password.textProperty().addListener((o, a, b) -> updateGo());
        Label footer = UI.caption("Your sign-in is kept in this computer's secret store for this server."
                + " Favorites starred while signed out move to your account's Favorites when you sign in.");
        footer.setMaxWidth(Double.MAX_VALUE);
        footer.setPadding(new Insets(2, 14, 0, 14));
        Label title = new Label("Library Account");
        title.getStyleClass().add("form-group-title");
        getChildren().addAll(title, body, footer);
        refresh();
    }

    public void refresh() {
        CloudUser user = library.account();
        // The pending verification is consulted only when nobody is signed in, so a signed-in user
        // always wins.
        CloudVerificationNeeded waiting = user == null ? library.verification() : null;
        // With no user, no verification, not creating, working, empty message and not deleted,
        // this gives "nullnullfalsetruefalse".
        String sig = Objects.toString(user) + Objects.toString(waiting) + creating + working + message
                + deleted;
        if (sig.equals(signature)) return;
        signature = sig;

        List<Node> rows = new ArrayList<>();
        if (user != null) {
            rows.add(labeled("Signed in as", user.displayName() + " (@" + user.handle() + ")"));
            if (user.email() != null) {
                HBox mail = labeled("Email", user.email());
                if (!user.emailVerified()) {
                    Label nc = new Label("not confirmed");
                    nc.getStyleClass().add("warning-text");
                    nc.setStyle("-fx-font-size: 11px;");
                    mail.getChildren().add(nc);
                }
                rows.add(mail);
            }
            // The confirmation hint and the two confirmation buttons appear only while the address
            // is unconfirmed.
            if (!user.emailVerified()) {
                rows.add(wide(UI.caption("Open the link in the email the Library sent you to confirm this"
                        + " address. Servers can require it before you share designs.")));
            }
            HBox buttons = new HBox(8);
            buttons.setAlignment(Pos.CENTER_LEFT);
            if (!user.emailVerified()) {
                buttons.getChildren().addAll(
                        UI.button("Send the Link Again",
                                () -> run(() -> library.resendVerification()
                                        .thenApply(v -> "Sent. Check your email."))),
                        UI.button("I've Confirmed It",
                                () -> run(() -> library.refreshAccount().thenApply(v -> ""))));
            }
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            // The growing spacer pushes Delete and Sign Out to the right edge.
            buttons.getChildren().addAll(spacer, DeleteAccountCard.button(this::showDeleteCard),
                    UI.button("Sign Out", () -> run(() -> library.signOut().thenApply(v -> ""))));
            rows.add(buttons);
        } else if (waiting != null) {
            // Reuse the card while the server keeps asking for the same verification; the
            // password field is shared with the sign-in form.
            if (verifyCard == null) {
                // Built once and then kept: a successful sign-in clears the deleted notice and the
                // shared password.
                verifyCard = new EmailVerificationCard(waiting, password.textProperty(),
                        library::resendVerificationEmail,
                        (address, secret) -> library.signIn(address, secret).thenApply(signedIn -> {
                            if (signedIn) { deleted = false; password.setText(""); }
                            return signedIn;
                        }),
                        // Drop the pending verification and return to the sign-in form,
                        // pre-filled with the account's email.
                        () -> {
                            CloudVerificationNeeded v = library.verification();
                            // Emptiness is checked before the email is pre-filled, so only an
                            // empty form is switched back to sign-in mode.
                            if (email.getText().isEmpty()) creating = false;
                            if (v != null && !v.email().isEmpty()) email.setText(v.email());
                            message = "";
                            library.dismissVerification();
                        },
                        null);
            } else if (verifyCard.verification() != waiting) {
                // A different verification object, compared by identity, is swapped into the
                // existing card instead of building a new one.
                verifyCard.setVerification(waiting);
            }
            rows.add(verifyCard);
        } else {
            // The notice that the account was just deleted, above the blank sign-in form.
            if (deleted) rows.add(DeleteAccountCard.deletedNote());
            // Sign-in / create-account toggle, then the matching form.
            ToggleGroup g = new ToggleGroup();
            ToggleButton in = new ToggleButton("Sign In");
            ToggleButton create = new ToggleButton("Create Account");
            in.setToggleGroup(g); create.setToggleGroup(g);
            // Selection mirrors creating, so the highlighted segment survives rebuilds.
            in.setSelected(!creating); create.setSelected(creating);
            // Changing creating changes the signature, so the refresh() here actually rebuilds.
            in.setOnAction(e -> { creating = false; refresh(); });
            create.setOnAction(e -> { creating = true; refresh(); });
            HBox picker = new HBox(in, create);
            picker.getStyleClass().add("segmented");
            picker.setAlignment(Pos.CENTER);
            rows.add(picker);
            if (creating) rows.add(labeledField("Name", name));
            // The length hint shows only when creating an account.
            password.setPromptText(creating ? "At least 10 characters" : "");
            rows.add(labeledField("Email", email));
            rows.add(labeledField("Password", password));
            // A fresh button each rebuild; as default button it fires on Enter in any field of the
            // window.
            go = UI.button(creating ? "Create Account" : "Sign In", this::submit);
            go.setDefaultButton(true);
            // Sets the new button's disabled state at once rather than waiting for the next
            // keystroke.
            updateGo();
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            HBox goRow = new HBox(spacer, go);
            goRow.setAlignment(Pos.CENTER_LEFT);
            rows.add(goRow);
        }

        // Whenever the verification view is not shown, the card is disposed and dropped, so a
        // later verification builds a new one.
        if (!rows.contains(verifyCard) && verifyCard != null) {
            verifyCard.dispose();
            verifyCard = null;
        }

        // The spinner takes precedence, so no message shows while an action runs.
        if (working) {
            ProgressIndicator p = new ProgressIndicator();
            p.setMaxSize(16, 16);
            rows.add(new HBox(p));
        } else if (!message.isEmpty() && verifyCard == null) {
            rows.add(wide(UI.caption(message)));
        }

        // All rows go into one group that replaces the previous content.
        body.getChildren().setAll(UI.group(null, rows.toArray(Node[]::new)));
    }

    private static Label wide(Label l) {
        l.setMaxWidth(Double.MAX_VALUE);
        return l;
    }

    private void updateGo() {
        // Only email and password are required; the name field is not checked.
        if (go != null) go.setDisable(working || email.getText().isEmpty() || password.getText().isEmpty());
    }

    private static HBox labeled(String label, String value) {
        return UI.groupRow(label, new Label(value));
    }

    // ─── Delete Library Account ───────────────────────────────────────────────────────

    /** Show the "Delete Library Account" window. */
    private void showDeleteCard() {
        // Only one delete window can be open at a time.
        if (deleting != null) return;
        Stage stage = new Stage();
        // With no scene yet the window has no owner.
        Window owner = getScene() == null ? null : getScene().getWindow();
        if (owner != null) stage.initOwner(owner);
        // Window-modal blocks input to the owner window while the card is open.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("Library Account");
        DeleteAccountCard card = new DeleteAccountCard(false, library::holdsPaidLicense,
                this::deleteAccount, this::closeDeleteCard, null);
        card.setPadding(new Insets(24));
        card.setPrefWidth(440);
        card.setMaxWidth(440);
        Scene scene = new Scene(card);
        // Copies the panel's stylesheets so the card is styled like the settings window.
        if (getScene() != null) scene.getStylesheets().addAll(getScene().getStylesheets());
        stage.setScene(scene);
        // Closing the window by any means clears the reference, so the button can open it again.
        stage.setOnHidden(e -> deleting = null);
        deleting = stage;
        stage.show();
    }

    private void closeDeleteCard() {
        // Closing also fires the hidden handler above; clearing the field again here is harmless.
        if (deleting != null) deleting.close();
        deleting = null;
    }

    /** Delete this session's account server-side; on success the panel rebuilds to the
     *  sign-in form with the deleted notice. */
    private CompletableFuture<Void> deleteAccount(String typed) {
        // Maps the outcome: success and not-signed-in are absorbed here, while any other failure
        // propagates to the card.
        return library.deleteAccount(typed).handle((v, failure) -> {
            if (failure == null) {
                closeDeleteCard();
                // Shows the deleted notice above the sign-in form; the signature change makes
                // refresh() rebuild.
                deleted = true;
                message = "";
                refresh();
                return null;
            }
            // The completion wrapper is unwrapped before the error is classified.
            AccountDeletionError f = AccountDeletionError.of(LibraryModel.cause(failure));
            // Failures of this kind close the window and show their message in the panel.
            if (f.kind == AccountDeletionError.Kind.NOT_SIGNED_IN) {
                closeDeleteCard();
                message = f.getMessage();
                refresh();
                return null;
            }
            // Every other failure is passed back to the card.
            throw new CompletionException(f);
        });
    }

    private static HBox labeledField(String label, Node field) { return UI.fieldRow(label, field); }

    private void submit() {
        // Same checks as the button state, so Enter in the password field cannot start a second
        // action while one runs.
        if (working || email.getText().isEmpty() || password.getText().isEmpty()) return;
        // The email is stripped but the password is used exactly as typed.
        String e = email.getText().strip();
        String p = password.getText();
        // The name is read every time but passed on only when creating an account.
        String n = name.getText().strip();
        run(() -> (creating ? library.createAccount(e, p, n) : library.signIn(e, p))
                .thenApply(signedIn -> {
                    // The deleted notice is cleared on any completion. The password is kept when
                    // the result is false, so the verification card can reuse it.
                    deleted = false;
                    if (signedIn) password.setText("");
                    return "";
                }));
    }

    /** Run an async account action, showing progress and the outcome. */
    private void run(Supplier<CompletableFuture<String>> work) {
        // Flags are set and the view rebuilt before starting the work, so the spinner appears
        // first.
        working = true;
        message = "";
        refresh();
        CompletableFuture<String> f;
        try {
            // A synchronous throw becomes a failed future, so working is still cleared and the
            // error is shown.
            f = work.get();
        } catch (RuntimeException e) {
            f = CompletableFuture.failedFuture(e);
        }
        // If the future has already completed, this runs at once on the calling thread.
        f.whenComplete((text, err) -> {
            working = false;
            // A failure's unwrapped cause supplies the message; otherwise the success text, often
            // empty, is used.
            message = err != null ? messageOf(LibraryModel.cause(err)) : text;
            refresh();
        });
    }

    private static String messageOf(Throwable e) {
        String m = e.getMessage();
        // Falls back to the exception's simple class name; an IOException with no message shows
        // "IOException".
        return m != null && !m.isEmpty() ? m : e.getClass().getSimpleName();
    }
}
