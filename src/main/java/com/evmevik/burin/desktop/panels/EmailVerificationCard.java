/*
 * Shows a verification prompt: a message, the address, a password field only when none was
 * supplied, a back link, a note slot and the action buttons. sendAgain and trySignIn share one
 * pattern. They set working, clear the note, start the supplied future, then return to the FX
 * thread to record a note and recompute the controls. After a successful resend, a PauseTransition
 * sets resting for resendRestMillis, keeping resend disabled. updateButtons derives every enabled
 * state from working, resting, the password and the email. Password changes reach it through a
 * weak listener.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.catalog.CloudVerificationNeeded;
import com.evmevik.burin.desktop.Icons;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.AccessibleRole;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/** Asks the user to confirm their email address, with actions to resend the email and to sign in. */
public final class EmailVerificationCard extends VBox {

  /** The card's title. */
  public static final String headline = "Check Your Email";

  /** Shown the moment an email goes out. */
  public static final String sentNote = "Sent. It can take a minute.";

  /** Shown when sign-in comes back unconfirmed. */
  public static final String stillWaitingNote =
      "That address isn't confirmed yet. Open the link in the email, then choose Sign In.";

  public static final String resendTitle = "Resend Email";
  public static final String signInTitle = "Sign In";
  public static final String backTitle = "Use a Different Email";

  /** How long after a send resend stays disabled. */
  public static volatile long resendRestMillis = 60000L;

  /** The verification's own message. */
  private final Label message = new Label();

  /** The only place the address is shown. */
  private final Label emailValue = new Label();

  /** Hidden when there is no address, so it does not hold an empty gap. */
  private final HBox emailRow;

  /** Holds the note below the details. */
  private final VBox noteSlot = new VBox();

  private final ProgressIndicator spinner = new ProgressIndicator();
  private final Button resendButton = new Button(resendTitle);
  private final Button signInButton = new Button(signInTitle);

  private final Hyperlink backLink = new Hyperlink(backTitle);

  private CloudVerificationNeeded verification;
  /**
   * working is true while a resend or sign-in runs. resting is true during the post-send cooldown.
   * Both feed updateButtons.
   */
  private boolean working = false;
  private boolean resting = false;
  private Note note;
  private String noteText = "";
  private PauseTransition rest;

  /**
   * The property only holds this listener weakly, so this field is the strong reference that keeps
   * it alive as long as the card lives.
   */
  private final InvalidationListener passwordChanged = o -> updateButtons();

  public EmailVerificationCard(
      CloudVerificationNeeded verification,
      StringProperty password,
      Supplier<CompletableFuture<Void>> resend,
      BiFunction<String, String, CompletableFuture<Boolean>> signIn,
      Runnable back,
      Runnable notNow) {
    super(16);
    this.password = password;
    this.resend = resend;
    this.signIn = signIn;
    setId("emailVerificationCard");

    Node envelope = Icons.node("envelope.badge", 28);
    envelope.setStyle("-fx-text-base-color: #2876B9; -fx-text-background-color: #2876B9;");
    Label title = new Label(headline);
    title.setWrapText(true);
    title.setStyle("-fx-font-size: 1.35em; -fx-font-weight: bold;");
    title.setAccessibleRole(AccessibleRole.TEXT);
    title.setId("checkYourEmailTitle");
    message.setWrapText(true);
    message.setMaxWidth(Double.MAX_VALUE);
    message.setMinHeight(Region.USE_PREF_SIZE);
    message.setLineSpacing(2);
    message.setId("checkYourEmailMessage");
    VBox words = new VBox(8, title, message);
    words.setMinWidth(0);
    HBox.setHgrow(words, Priority.ALWAYS);
    HBox panel = new HBox(14, envelope, words);
    panel.setAlignment(Pos.TOP_LEFT);
    panel.setPadding(new Insets(16));
    panel.setStyle("-fx-background-color: rgba(40, 118, 185, 0.08); -fx-background-radius: 12;");
    panel.setId("checkYourEmail");
    getChildren().add(panel);

    emailValue.setWrapText(true);
    emailValue.setId("checkYourEmailAddress");
    emailRow = UI.groupRow("Email", emailValue);
    VBox details = new VBox(8, emailRow);
    // Shown only when no password was passed in.
    if (password.get() == null || password.get().isEmpty()) {
      // The field is bound both ways to the shared password. Pressing Enter in it runs the same
      // guarded trySignIn as the button.
      RevealablePasswordField field = new RevealablePasswordField();
      field.setPromptText("Password");
      field.setFieldAccessibleText("Password");
      field.setFieldId("checkYourEmailPassword");
      field.textProperty().bindBidirectional(password);
      field.setOnAction(e -> trySignIn());
      details.getChildren().add(field);
    }
    backLink.setOnAction(e -> back.run());
    backLink.setId("useDifferentEmail");
    backLink.setPadding(Insets.EMPTY);
    details.getChildren().add(backLink);
    getChildren().add(details);

    // The slot starts unmanaged so it takes no layout space until setNote gives it a note.
    noteSlot.setManaged(false);
    getChildren().add(noteSlot);

    spinner.setPrefSize(16, 16);
    spinner.setMaxSize(16, 16);
    spinner.setVisible(false);
    Region gap = new Region();
    HBox.setHgrow(gap, Priority.ALWAYS);
    // The growing gap keeps the spinner at the left and pushes the buttons to the right.
    HBox buttons = new HBox(12, spinner, gap);
    buttons.setAlignment(Pos.CENTER_RIGHT);
    if (notNow != null) {
      Button later = UI.button("Not Now", notNow);
      // Not Now is the cancel button and Sign In is the default button, so Escape and Enter map to
      // them.
      later.setCancelButton(true);
      buttons.getChildren().add(later);
    }
    resendButton.setId("resendEmail");
    resendButton.setOnAction(e -> sendAgain());
    signInButton.setId("verifySignIn");
    signInButton.setDefaultButton(true);
    signInButton.getStyleClass().add("primary-button");
    signInButton.setOnAction(e -> trySignIn());
    buttons.getChildren().addAll(resendButton, signInButton);
    getChildren().add(buttons);

    // The listener is attached weakly, so the password property does not keep the card reachable.
    password.addListener(new WeakInvalidationListener(passwordChanged));
    // This runs last, after every control exists, because it ends in updateButtons.
    setVerification(verification);
  }

  /** Shows a new verification on the same card. */
  public void setVerification(CloudVerificationNeeded verification) {
    this.verification = verification;
    message.setText(verification.message());
    emailValue.setText(verification.email());
    // An empty address hides the row and removes it from layout. updateButtons then disables both
    // resend and sign-in.
    emailRow.setVisible(!verification.email().isEmpty());
    emailRow.setManaged(!verification.email().isEmpty());
    updateButtons();
  }

  /** The verification currently on screen. */
  public CloudVerificationNeeded verification() {
    return verification;
  }

  public void dispose() {
    if (rest != null) rest.stop();
  }

  private final StringProperty password;
  private final Supplier<CompletableFuture<Void>> resend;
  private final BiFunction<String, String, CompletableFuture<Boolean>> signIn;

  private void updateButtons() {
    String p = password.get();
    boolean noEmail = verification == null || verification.email().isEmpty();
    resendButton.setDisable(working || resting || noEmail);
    // Sign-in needs a non-empty password and an address. Resend needs an address and no cooldown.
    // Neither is enabled while a request runs.
    signInButton.setDisable(working || p == null || p.isEmpty() || noEmail);
    backLink.setDisable(working);
    spinner.setVisible(working);
  }

  private void setNote(Note n, String text) {
    note = n;
    // Passing a null note clears the text to "" and hides the slot, whatever text was given.
    noteText = n == null ? "" : text;
    noteSlot.getChildren().clear();
    noteSlot.setManaged(n != null);
    if (n == null) return;
    // The switch covers all three Note constants.
    String symbol =
        switch (n) {
          case sent -> "paperplane";
          case stillWaiting -> "clock";
          case problem -> "exclamationmark.circle";
        };
    Node icon = Icons.node(symbol, 16);
    Label line = new Label(text);
    line.setWrapText(true);
    line.setMaxWidth(Double.MAX_VALUE);
    line.setMinHeight(Region.USE_PREF_SIZE);
    line.setId("checkYourEmailNote");
    // Only a problem goes orange; the other notes are shown quietly.
    if (n == Note.problem) {
      icon.setStyle("-fx-text-base-color: #c96a00; -fx-text-background-color: #c96a00;");
    } else {
      line.getStyleClass().add("secondary");
      icon.setStyle("-fx-text-base-color: #8e8e93; -fx-text-background-color: #8e8e93;");
    }
    HBox.setHgrow(line, Priority.ALWAYS);
    HBox row = new HBox(8, icon, line);
    row.setAlignment(Pos.TOP_LEFT);
    noteSlot.getChildren().add(row);
  }

  void sendAgain() {
    // Clicks during a request or the cooldown are ignored.
    if (working || resting) return;
    working = true;
    setNote(null, null);
    updateButtons();
    // The completion may arrive on any thread, so the UI changes go through onFx.
    future(resend)
        .whenComplete(
            (v, t) ->
                onFx(
                    () -> {
                      working = false;
                      if (t != null) {
                        setNote(Note.problem, messageOf(t));
                      } else {
                        setNote(Note.sent, sentNote);
                        // The cooldown starts only after a successful send; a failure leaves
                        // resend enabled.
                        resting = true;
                        rest = new PauseTransition(Duration.millis(resendRestMillis));
                        rest.setOnFinished(
                            e -> {
                              resting = false;
                              updateButtons();
                            });
                        rest.play();
                      }
                      updateButtons();
                    }));
  }

  void trySignIn() {
    String typed = password.get();
    // This repeats the enablement rules of updateButtons, so Enter in the password field cannot
    // bypass a disabled button.
    if (working || typed == null || typed.isEmpty() || verification.email().isEmpty()) return;
    working = true;
    setNote(null, null);
    updateButtons();
    // The address and password are captured now, so later edits do not change the request in
    // flight.
    String email = verification.email();
    future(() -> signIn.apply(email, typed))
        .whenComplete(
            (signedIn, t) ->
                onFx(
                    () -> {
                      working = false;
                      if (t != null) {
                        setNote(Note.problem, messageOf(t));
                      } else if (!Boolean.TRUE.equals(signedIn)) {
                        setNote(Note.stillWaiting, stillWaitingNote);
                      }
                      updateButtons();
                    }));
  }

  /**
   * A null future counts as success with a null value. A thrown RuntimeException becomes a failed
   * future, so it takes the same path as an asynchronous failure.
   */
  private static <T> CompletableFuture<T> future(Supplier<CompletableFuture<T>> make) {
    try {
      CompletableFuture<T> result = make.get();
      return result != null ? result : CompletableFuture.completedFuture(null);
    } catch (RuntimeException e) {
      return CompletableFuture.failedFuture(e);
    }
  }

  private static void onFx(Runnable r) {
    // Calls already on the FX thread run at once instead of being queued.
    if (Platform.isFxApplicationThread()) {
      r.run();
    } else {
      Platform.runLater(r);
    }
  }

  /**
   * Wrapper exceptions are unwrapped to their innermost non-wrapper cause. For example, a
   * CompletionException wrapping an IOException with message "timeout" yields "timeout". A cause
   * with a null or empty message falls back to its toString().
   */
  static String messageOf(Throwable t) {
    Throwable cause = t;
    while ((cause instanceof CompletionException || cause instanceof ExecutionException)
        && cause.getCause() != null) {
      cause = cause.getCause();
    }
    String m = cause.getMessage();
    return m == null || m.isEmpty() ? cause.toString() : m;
  }

  /** What the card is showing under its details. */
  enum Note {
    /** The email was sent. */
    sent,
    /** Sign-in came back unconfirmed. */
    stillWaiting,
    /** The request failed. */
    problem
  }

  /**
   * These package-private accessors expose the card's state and controls.
   */
  Button resendButton() {
    return resendButton;
  }

  Button signInButton() {
    return signInButton;
  }

  Hyperlink backLink() {
    return backLink;
  }

  Note note() {
    return note;
  }

  String noteText() {
    return noteText;
  }

  String messageText() {
    return message.getText();
  }

  /** Whether there is a field to type a password into. */
  boolean asksForPassword() {
    // This is true only when the constructor added the field with this id, which happens when the
    // password was null or empty at construction.
    return lookup("#checkYourEmailPassword") != null;
  }
}
