package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.catalog.CloudUser;
import com.evmevik.burin.core.catalog.CloudVerificationNeeded;
import com.evmevik.burin.core.licensing.CheckoutController;
import com.evmevik.burin.core.licensing.Entitlement;
import com.evmevik.burin.core.licensing.PurchaseText;
import com.evmevik.burin.core.licensing.SiteLinks;
import com.evmevik.burin.desktop.library.Links;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.HookSwitch;
import com.evmevik.burin.desktop.model.PasswordResetFlow;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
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
 * The license window: what the license manager says about this copy (limited mode, a license on
 * its way, the days left, the account), and what it offers — sign in, create an account, confirm
 * the email, buy, sign out, delete the account. It shows the manager's state and never changes
 * the verdict itself; while editing is locked the workspace behind it stays read-only.
 * Singleton: asking again brings the open window forward.
 */
public final class LicenseStatus {

    public static final String title = "Makivo License";

    /** The open window's sheet, or null. */
    private static LicenseStatus open;

    private final AppModel model;
    private final HookSwitch license;
    private final Stage stage;
    private final VBox body = new VBox(16);
    // The credential inputs are kept across rebuilds so typing isn't wiped.
    private final TextField email = new TextField();
    private final RevealablePasswordField password = new RevealablePasswordField();
    private final TextField name = new TextField();
    private boolean creating = false;
    /** True while the account group shows the password reset in place of the sign-in form. */
    private boolean resetting = false;
    private final PasswordResetFlow reset;
    private boolean working = false;
    /** True once the account was deleted from this window; the sign-in view then says so. */
    private boolean deleted = false;
    private String note = "";
    private String signature;
    private Button go;
    private EmailVerificationCard verifyCard;
    private Stage deleting;
    /**
     * One shared instance, so removing it on hide matches the one added; listeners may fire off
     * the FX thread, and onFx hops back onto it.
     */
    private final Runnable changed = () -> onFx(this::refresh);

    /** True when the model asks for the license window. */
    public static boolean wanted(AppModel model) {
        return model.showLicense;
    }

    /** Opens the license window over {@code owner}, or brings the open one forward. */
    public static void present(Stage owner, AppModel model) {
        // The request is consumed even when a window is already open, so the model does not keep
        // asking for it.
        model.showLicense = false;
        if (open != null && open.stage.isShowing()) {
            open.stage.toFront();
            return;
        }
        open = new LicenseStatus(owner, model);
        open.stage.show();
        // A deletion that failed is shown again on its card, with the reason.
        if (model.license.deleteFailed) open.showDeleteCard();
    }

    /**
     * The toolbar caption for a license state: the email to confirm, a session that must be
     * signed in again, else the {@link LicenseReadout} read-out; {@code null} for none.
     */
    public static String caption(HookSwitch.LicenseState state, boolean checkEmail, boolean lapsed) {
        // A pending email outranks a lapsed session when both flags are set.
        if (checkEmail) return "Check Your Email";
        if (lapsed) return "Sign In Again";
        return LicenseReadout.text(state);
    }

    private LicenseStatus(Window owner, AppModel model) {
        this.model = model;
        this.license = model.license;
        email.setPromptText("Email");
        email.setId("licenseEmail");
        password.setFieldId("licensePassword");
        password.setOnAction(e -> submit());
        name.setPromptText("Shown on designs you share");
        email.textProperty().addListener((o, a, b) -> updateGo());
        password.textProperty().addListener((o, a, b) -> updateGo());
        // Reset callbacks are posted through Platform.runLater, and the flow's changes feed the
        // same refresh as license changes.
        reset = new PasswordResetFlow(license::requestPasswordReset, license::runInBackground,
                Platform::runLater, Instant::now);
        reset.onChange = changed;

        body.setPadding(new Insets(24));
        body.setPrefWidth(460);
        body.getStyleClass().add("license-sheet");
        ScrollPane scroll = new ScrollPane(body);
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("dialog-scroll");

        stage = new Stage();
        stage.setTitle(title);
        if (owner != null) stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setScene(new Scene(scroll, 480, 560));
        // Registered for the window's lifetime and removed when it hides.
        license.addListener(changed);
        stage.setOnHidden(e -> {
            license.removeListener(changed);
            if (verifyCard != null) verifyCard.dispose();
            if (deleting != null) deleting.close();
            // Only clear the singleton if it still points at this window, so a newer window is not
            // forgotten.
            if (open == this) open = null;
        });
        refresh();
    }

    /**
     * Rebuilds the window from the license state. The signature joins every input that shapes
     * it, so a repeat call with nothing changed leaves focus and caret in the fields alone.
     */
    private void refresh() {
        HookSwitch.LicenseState state = license.state();
        CloudUser user = license.user;
        CloudVerificationNeeded waiting = user == null ? license.pendingEmail() : null;
        CheckoutController checkout = license.checkout();
        // Every value the view depends on must be in this key. A value left out will not trigger a
        // rebuild when it changes, and the key relies on each part's string form reflecting its
        // content.
        String sig = state + "|" + user + "|" + waiting + "|" + license.lapse() + "|" + license.message
                + "|" + license.lease + "|" + license.busy + "|" + license.fallbackUrl + "|"
                + checkout.phase() + "|" + checkout.message() + "|" + creating + "|" + working + "|"
                + deleted + "|" + note + "|" + license.deleteFailed + "|" + license.deleteError + "|"
                + resetting + "|" + reset.phase() + "|" + reset.note();
        // A full rebuild replaces every node and so loses focus and caret; skip it when nothing
        // differs.
        if (sig.equals(signature)) return;
        signature = sig;

        List<Node> rows = new ArrayList<>();
        rows.add(header(state));
        if (state instanceof HookSwitch.LapsedLicense l) rows.add(licenseGroup(l.license()));
        if (user != null) rows.add(accountGroup(user));
        else if (waiting != null) rows.add(verification(waiting));
        else rows.add(resetting ? resetGroup() : signInGroup());
        // A purchase under way is shown to its end; otherwise Buy is offered until a perpetual
        // license is held.
        if (checkout.phase() != CheckoutController.Phase.IDLE || !license.ownsPerpetual())
            rows.add(purchaseGroup(checkout));
        // This runs after the group is chosen: a card that was not placed in this rebuild is
        // disposed and dropped.
        if (!rows.contains(verifyCard) && verifyCard != null) {
            verifyCard.dispose();
            verifyCard = null;
        }
        rows.add(footer());
        body.getChildren().setAll(rows);
    }

    /** The state in a title and a line or two. */
    private Node header(HookSwitch.LicenseState state) {
        Label heading = new Label(title);
        heading.setStyle("-fx-font-size: 1.35em; -fx-font-weight: bold;");
        // Passing false for both flags keeps "Check Your Email" and "Sign In Again" out of the
        // header; a checking state has no read-out, so it gets its own line.
        String status = caption(state, false, false);
        Label line = new Label(state instanceof HookSwitch.Checking ? "Checking your license\u2026"
                : status != null ? status : "");
        line.setId("licenseState");
        line.setStyle("-fx-font-weight: bold;");
        VBox box = new VBox(6, heading, line);
        // No limited-mode warning while the check is still running.
        if (!license.isUsable() && !(state instanceof HookSwitch.Checking)) {
            line.getStyleClass().add("warning-text");
            box.getChildren().add(UI.caption("Makivo is in limited mode: you can open and look at"
                    + " designs, but changing them needs a license. Sign in, or buy Makivo."));
        }
        // The manager's own words, or the reason the license was refused.
        String why = license.message != null ? license.message
                : state instanceof HookSwitch.LimitedLicense l && l.error() != null ? l.error().message : null;
        // An empty message is treated as no message.
        if (why != null && !why.isEmpty()) {
            Label m = UI.caption(why);
            m.setId("licenseMessage");
            box.getChildren().add(m);
        }
        return box;
    }

    /** The license held: its kind, the time left and the devices it is on. */
    private Node licenseGroup(Entitlement held) {
        List<Node> rows = new ArrayList<>();
        // The perpetual kind shows the product name; any other kind is shown as it comes.
        rows.add(UI.groupRow("License", new Label(held.isTrial() ? "Trial"
                : PurchaseText.perpetualKind.equals(held.kind()) ? "Makivo" : held.kind())));
        Integer days = held.daysLeft();
        // For example, 1 shows "1 day" and 5 shows "5 days".
        if (days != null) rows.add(UI.groupRow("Time left", new Label(days + (days == 1 ? " day" : " days"))));
        HookSwitch.Lease lease = license.lease;
        if (lease != null) rows.add(UI.groupRow("Devices", new Label(lease.active() + " of " + lease.limit())));
        return UI.group("License", rows.toArray(Node[]::new));
    }

    /** The signed-in account: who, then Delete Account and Sign Out. */
    private Node accountGroup(CloudUser user) {
        List<Node> rows = new ArrayList<>();
        rows.add(UI.groupRow("Signed in as", new Label(user.displayName())));
        if (user.email() != null) rows.add(UI.groupRow("Email", new Label(user.email())));
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        Button signOut = UI.button("Sign Out", () -> run(() -> license.runInBackground(license::signOut)));
        signOut.setId("licenseSignOut");
        HBox buttons = new HBox(8, DeleteAccountCard.button(this::showDeleteCard), gap, signOut);
        buttons.setAlignment(Pos.CENTER_LEFT);
        rows.add(buttons);
        if (!note.isEmpty()) rows.add(wide(UI.caption(note)));
        return UI.group("Account", rows.toArray(Node[]::new));
    }

    /** The confirmation the account owes, kept on one card while the server asks for it. */
    private Node verification(CloudVerificationNeeded waiting) {
        // The card is kept across rebuilds so its own state survives; only a different
        // verification object, compared by identity, is swapped in.
        if (verifyCard == null) {
            verifyCard = new EmailVerificationCard(waiting, password.textProperty(),
                    () -> license.runInBackground(license::resendVerification),
                    (address, secret) -> license.supplyInBackground(() -> license.signIn(address, secret)),
                    () -> {
                        // Leaving verification pre-fills the sign-in email with the pending
                        // address, then clears the pending state.
                        if (!waiting.email().isEmpty()) email.setText(waiting.email());
                        license.clearPendingVerification();
                    },
                    stage::close);
        } else if (verifyCard.verification() != waiting) {
            verifyCard.setVerification(waiting);
        }
        return verifyCard;
    }

    /** Sign in, or create an account. */
    private Node signInGroup() {
        List<Node> rows = new ArrayList<>();
        if (deleted) rows.add(DeleteAccountCard.deletedNote());
        HookSwitch.AccountSnapshot gone = license.lapse();
        if (gone != null) {
            rows.add(wide(UI.caption("The sign-in for " + Objects.requireNonNullElse(gone.email(),
                    gone.displayName() != null ? gone.displayName() : "your account")
                    + " has ended. Sign in again to go on.")));
            // Pre-fill only into an empty field, so an address already typed is kept.
            if (email.getText().isEmpty() && gone.email() != null) email.setText(gone.email());
        }
        ToggleGroup g = new ToggleGroup();
        ToggleButton in = new ToggleButton("Sign In");
        ToggleButton create = new ToggleButton("Create Account");
        in.setToggleGroup(g);
        create.setToggleGroup(g);
        in.setSelected(!creating);
        create.setSelected(creating);
        in.setOnAction(e -> { creating = false; note = ""; refresh(); });
        create.setOnAction(e -> { creating = true; note = ""; refresh(); });
        HBox picker = new HBox(in, create);
        picker.getStyleClass().add("segmented");
        picker.setAlignment(Pos.CENTER);
        rows.add(picker);
        if (creating) rows.add(UI.fieldRow("Name", name));
        // The length is only a hint here; nothing in this window enforces it.
        password.setPromptText(creating ? "At least 10 characters" : "");
        rows.add(UI.fieldRow("Email", email));
        rows.add(UI.fieldRow("Password", password));
        go = UI.button(creating ? "Create Account" : "Sign In", this::submit);
        go.setId("licenseSignIn");
        go.setDefaultButton(true);
        go.getStyleClass().add("primary-button");
        // The previous button was discarded with the old rows, so the new one needs its disabled
        // state set.
        updateGo();
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox goRow = new HBox(gap, go);
        goRow.setAlignment(Pos.CENTER_LEFT);
        if (!creating) {
            Hyperlink forgot = new Hyperlink("Forgot password?");
            forgot.setId("licenseForgot");
            forgot.setOnAction(e -> { resetting = true; note = ""; refresh(); });
            goRow.getChildren().add(0, forgot);
        }
        rows.add(goRow);
        if (!note.isEmpty()) rows.add(wide(UI.caption(note)));
        return UI.group("Makivo Account", rows.toArray(Node[]::new));
    }

    /** Password reset: the email to send a link to, then the flow's Check Your Email page. */
    private Node resetGroup() {
        List<Node> rows = new ArrayList<>();
        Button send;
        if (reset.showingSent()) {
            rows.add(titled(PasswordResetFlow.sentHeadline, reset.sentMessage()));
            // Within the cooldown a second send only says when it can go again.
            send = UI.button("Send Again", () -> {
                // Whether another send is allowed is read at click time, before sendAgain runs.
                note = reset.canSendAgain() ? "" : PasswordResetFlow.resendSoon;
                reset.sendAgain();
                refresh();
            });
        } else {
            rows.add(wide(UI.caption("Enter your account's email, and Makivo sends it a link to choose a new password.")));
            rows.add(UI.fieldRow("Email", email));
            send = UI.button("Send Link", () -> reset.request(email.getText()));
            send.setDefaultButton(true);
            send.getStyleClass().add("primary-button");
        }
        send.setId("licenseResetSend");
        // Disabled while a reset request is in flight, so it cannot be sent twice.
        send.setDisable(reset.sending());
        Hyperlink back = new Hyperlink("Back to Sign In");
        back.setOnAction(e -> { resetting = false; note = ""; reset.back(); });
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox row = new HBox(back, gap, send);
        row.setAlignment(Pos.CENTER_LEFT);
        rows.add(row);
        // The reset flow's own note takes precedence over the window's.
        String why = reset.note() != null ? reset.note() : note;
        if (!why.isEmpty()) {
            Label m = wide(UI.caption(why));
            m.setId("licenseResetNote");
            rows.add(m);
        }
        return UI.group("Reset Password", rows.toArray(Node[]::new));
    }

    /** Buy, and the checkout's progress once it has begun. */
    private Node purchaseGroup(CheckoutController checkout) {
        List<Node> rows = new ArrayList<>();
        switch (checkout.phase()) {
            case IDLE -> {
                Button buy = UI.button(PurchaseText.buyButtonTitle(PurchaseText.price),
                        () -> checkout.start(PurchaseText.perpetualKind));
                buy.setId("licenseBuy");
                rows.add(buy);
                Hyperlink terms = new Hyperlink(SiteLinks.licenseTermsLabel);
                terms.getStyleClass().add("caption-link");
                terms.setOnAction(e -> Links.open(SiteLinks.eulaUri));
                HBox agree = new HBox(0, UI.caption(SiteLinks.agreePrefix), terms, UI.caption(SiteLinks.agreeSuffix));
                agree.setAlignment(Pos.CENTER_LEFT);
                rows.add(agree);
            }
            case WAITING -> {
                rows.add(titled(PurchaseText.waitingTitle, PurchaseText.waitingText));
                ProgressIndicator p = new ProgressIndicator();
                p.setPrefSize(20, 20);
                p.setMaxSize(20, 20);
                rows.add(p);
            }
            case TIMED_OUT -> {
                rows.add(titled(PurchaseText.stillWaitingTitle, PurchaseText.stillWaitingText));
                rows.add(UI.button("Check Again", checkout::checkAgain));
            }
            case CLEARING -> rows.add(titled(PurchaseText.processingTitle, PurchaseText.processingText));
            case PENDING -> rows.add(titled(PurchaseText.approvalTitle, PurchaseText.approvalText));
            case THANKS -> rows.add(titled(PurchaseText.thankYouTitle, PurchaseText.unlockedMessage));
            case UNAVAILABLE -> rows.add(wide(UI.caption(PurchaseText.purchaseUnavailable)));
        }
        if (checkout.message() != null) {
            Label m = wide(UI.caption(checkout.message()));
            m.setId("checkoutMessage");
            rows.add(m);
        }
        // The browser didn't open: the checkout page is one click away.
        if (license.fallbackUrl != null) {
            Hyperlink page = new Hyperlink("Open the checkout page");
            // The URL is read when the link is clicked, not when the row is built.
            page.setOnAction(e -> Links.open(license.fallbackUrl));
            rows.add(page);
        }
        return UI.group("Buy Makivo", rows.toArray(Node[]::new));
    }

    /** The working spinner and the button that closes the window. */
    private Node footer() {
        ProgressIndicator p = new ProgressIndicator();
        p.setMaxSize(16, 16);
        // Hidden rather than removed, so the footer does not shift when work starts or stops.
        p.setVisible(working || license.busy || reset.sending());
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        // Closing leaves the license as it is: a locked workspace stays read-only.
        Button close = UI.button(license.isUsable() ? "Done" : "Continue Read-Only", stage::close);
        close.setId("licenseClose");
        // Escape closes the window.
        close.setCancelButton(true);
        HBox row = new HBox(8, p, gap, close);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private static VBox titled(String heading, String text) {
        Label h = new Label(heading);
        h.setStyle("-fx-font-weight: bold;");
        return new VBox(4, h, wide(UI.caption(text)));
    }

    private static Label wide(Label l) {
        l.setMaxWidth(Double.MAX_VALUE);
        return l;
    }

    private void updateGo() {
        // Name is optional even when creating an account; only email and password gate the button.
        if (go != null) go.setDisable(working || email.getText().isEmpty() || password.getText().isEmpty());
    }

    private void submit() {
        // Pressing Enter in the password field calls submit directly, bypassing the disabled
        // button, so the same checks are repeated here.
        if (working || email.getText().isEmpty() || password.getText().isEmpty()) return;
        String e = email.getText().strip();
        String p = password.getText();
        String n = name.getText().strip();
        // The mode is captured now, so switching tabs during the request does not change which
        // call runs.
        boolean signUp = creating;
        run(() -> license.supplyInBackground(() -> signUp ? license.signUp(e, p, n) : license.signIn(e, p))
                .thenApply(signedIn -> {
                    // A finished attempt clears the deleted notice; the password is kept for the
                    // email confirmation when the server asks for one.
                    deleted = false;
                    // The password is cleared only after a successful sign-in.
                    if (signedIn) onFx(() -> password.setText(""));
                    return null;
                }));
    }

    /** Runs an account action in the background, with the spinner, and shows a failure. */
    private void run(Supplier<CompletableFuture<?>> work) {
        // Refresh first so the spinner shows and Sign In is disabled before the work starts.
        working = true;
        note = "";
        refresh();
        CompletableFuture<?> f;
        try {
            f = work.get();
        } catch (RuntimeException e) {
            // A synchronous throw becomes a failed future, so working is always reset below.
            f = CompletableFuture.failedFuture(e);
        }
        f.whenComplete((v, t) -> onFx(() -> {
            working = false;
            // A failure's message becomes the note; success clears it.
            note = t != null ? EmailVerificationCard.messageOf(t) : "";
            updateGo();
            refresh();
        }));
    }

    // ─── Delete Account ───────────────────────────────────────────────────────────────────

    private void showDeleteCard() {
        // Only one delete card at a time; the hide handler below clears this.
        if (deleting != null) return;
        Stage s = new Stage();
        s.initOwner(stage);
        s.initModality(Modality.WINDOW_MODAL);
        s.setTitle("Makivo Account");
        DeleteAccountCard card = new DeleteAccountCard(false, license::myLicensesAsync,
                this::deleteAccount, () -> s.close(),
                license.deleteFailed ? license.deleteError : null);
        card.setPadding(new Insets(24));
        card.setPrefWidth(440);
        card.setMaxWidth(440);
        s.setScene(new Scene(card));
        s.setOnHidden(e -> deleting = null);
        deleting = s;
        s.show();
    }

    /** Deletes the account in the background; on success the card closes and the sign-in view
     *  says the account is gone. A failure goes back to the card. */
    private CompletableFuture<Void> deleteAccount(String typed) {
        // thenRun runs only on success; a failure travels back through the returned future to the
        // card.
        return license.runInBackground(() -> license.deleteAccount(typed)).thenRun(() -> onFx(() -> {
            if (deleting != null) deleting.close();
            deleted = true;
            refresh();
        }));
    }

    private static void onFx(Runnable r) {
        // Runs inline on the FX thread, otherwise queues, so callers may be on either thread.
        if (Platform.isFxApplicationThread()) r.run(); else Platform.runLater(r);
    }
}
