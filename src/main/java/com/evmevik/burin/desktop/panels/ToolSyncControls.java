/*
 * Builds the cloud tool sync panel from a status area above a card for held deletes, and rebuilds
 * both from ToolSyncModel on each refresh. Refresh runs at construction, on every model
 * notification (posted to the JavaFX thread), and every 30 seconds while the panel sits in a
 * scene. Attaching to a scene registers the listener and starts the clock; detaching removes the
 * listener and stops the clock. statusNode picks one of four states in a fixed order, and the
 * right-click menu starts a sync only while sync is enabled.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.CloudFilesText;
import com.evmevik.burin.desktop.model.Dialogs;
import com.evmevik.burin.desktop.model.ToolSyncModel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Cloud tool sync panel: status line, every-30-seconds refresh, right-click Sync Now, paused
 * message with Sign In, and the held-deletes recovery card. The panel unhooks from
 * {@link ToolSyncModel} and stops its clock when it leaves its scene.
 */
public final class ToolSyncControls extends VBox {

    private final ToolSyncModel sync;
    private final Dialogs dialogs;
    private final Runnable showAccount;
    private final VBox status = new VBox();
    private final VBox held = new VBox();
    private final MenuItem syncNow = new MenuItem("Sync Now");
    /**
     * Model notifications may arrive off the JavaFX thread, so the listener posts refresh with
     * runLater instead of touching nodes directly.
     */
    private final Runnable listener = () -> Platform.runLater(this::refresh);
    /**
     * Re-renders the panel every 30 seconds so relative times such as "just now" advance with no
     * model change.
     */
    private final Timeline clock =
            new Timeline(new KeyFrame(Duration.seconds(30), e -> refresh()));

    public ToolSyncControls(ToolSyncModel sync, Dialogs dialogs, Runnable showAccount) {
        super(8);
        this.sync = sync;
        this.dialogs = dialogs;
        this.showAccount = showAccount;
        getStyleClass().add("tool-sync-controls");

        syncNow.setOnAction(e -> sync.syncNowAsync());
        ContextMenu menu = new ContextMenu(syncNow);
        // A disabled sync returns without consuming the event, so the request can still reach
        // other handlers. Sync Now is greyed out while a sync is running.
        setOnContextMenuRequested(e -> {
            if (!sync.enabled()) {
                return;
            }
            syncNow.setDisable(sync.syncing());
            menu.show(this, e.getScreenX(), e.getScreenY());
            e.consume();
        });
        getChildren().addAll(status, held);

        clock.setCycleCount(Timeline.INDEFINITE);
        sceneProperty().addListener((obs, was, now) -> {
            if (now != null) {
                sync.addListener(listener);
                clock.play();
                refresh();
            } else {
                sync.removeListener(listener);
                clock.stop();
            }
        });
        // Renders once before the panel is in a scene, so it shows content before the first model
        // notification.
        refresh();
    }

    private void refresh() {
        status.getChildren().setAll(statusNode());
        int missing = sync.heldDeletes().size();
        // The held box is cleared and, when empty, made both invisible and unmanaged, so it takes
        // no layout space. It gets exactly one card when any deletes are held.
        held.getChildren().clear();
        held.setVisible(missing > 0);
        held.setManaged(missing > 0);
        if (missing > 0) {
            held.getChildren().add(heldCard(missing));
        }
    }

    /**
     * The checks run in a fixed order, so a paused model shows the paused line even when it also
     * reports an error or is disabled. An error replaces the status line only when no sync is
     * running.
     */
    private Node statusNode() {
        String noun = "computer";
        String error = sync.error();
        if (sync.paused()) {
            Node icon = Icons.node("person.crop.circle", 12);
            icon.getStyleClass().add("secondary");
            var text = UI.caption(
                    pausedLine(sync.pausedForEmail()));
            text.setWrapText(true);
            text.setId("toolSyncPaused");
            HBox.setHgrow(text, Priority.ALWAYS);
            var row = new HBox(6, icon, text);
            row.setAlignment(Pos.TOP_LEFT);
            if (showAccount != null) {
                row.getChildren().add(signInButton(true));
            }
            return row;
        }
        if (!sync.enabled() && error == null) {
            Node icon = Icons.node("person.crop.circle", 12);
            icon.getStyleClass().add("secondary");
            var text = UI.caption(
                    "Your tools are kept on this " + noun
                            + ". Sign in to your Tessaly account to have them on all your devices.");
            text.setWrapText(true);
            HBox.setHgrow(text, Priority.ALWAYS);
            var row = new HBox(6, icon, text);
            row.setAlignment(Pos.TOP_LEFT);
            if (showAccount != null) {
                row.getChildren().add(signInButton(true));
            }
            return row;
        }
        if (error != null && !sync.syncing()) {
            boolean offline = sync.offline();
            // The card offers Sign In only when there is no account and the panel was given an
            // account action.
            Node actions = (sync.account() == null && showAccount != null)
                    ? signInButton(false) : null;
            // Offline errors use the tip tone and an offline icon; any other error uses the
            // warning tone with no icon.
            return new AdviceCard(offline ? AdviceCard.Tone.tip : AdviceCard.Tone.warning,
                    offline ? "Offline" : "Tool sync needs a look", error,
                    offline ? "wifi.slash" : null, null, actions);
        }
        var row = new HBox(6);
        row.setAlignment(Pos.CENTER_LEFT);
        if (sync.syncing()) {
            ProgressIndicator spinner = new ProgressIndicator();
            spinner.setPrefSize(12, 12);
            spinner.setMaxSize(12, 12);
            row.getChildren().addAll(spinner, UI.caption("Syncing your tools\u2026"));
        } else {
            Node icon = Icons.node("checkmark.circle", 12);
            icon.getStyleClass().add("secondary");
            var line = UI.caption(syncedLine(sync.lastSynced(), Instant.now()));
            line.setWrapText(true);
            row.getChildren().addAll(icon, line);
        }
        // Only the syncing or synced row gets a tooltip, and it is skipped when there is neither
        // an account nor a last result.
        String help = helpText();
        if (!help.isEmpty()) {
            Tooltip.install(row, new Tooltip(help));
        }
        return row;
    }

    /** Plain-language sentence for the paused state, depending on whether the email is unconfirmed. */
    public static String pausedLine(boolean emailUnverified) {
        String noun = "computer";
        return emailUnverified
                ? "Tool sync is paused until you confirm your email address. "
                        + "Your tools are safe on this " + noun + "."
                : "Tool sync is paused until you sign in again. "
                        + "Your tools are safe on this " + noun + ".";
    }

    /**
     * The showAccount action is run on click, so callers create this button only when showAccount
     * is non-null.
     */
    private Button signInButton(boolean link) {
        Button signIn = new Button("Sign In\u2026");
        signIn.getStyleClass().add(link ? "borderless" : "small");
        signIn.setOnAction(e -> showAccount.run());
        return signIn;
    }

    /** Status line once synced: "just now" within the first minute, else a relative time. */
    public static String syncedLine(Instant last, Instant now) {
        // With no sync time yet, the line says it is syncing rather than showing a time.
        if (last == null) {
            return "Syncing with your Tessaly account";
        }
        // Fewer than 60 seconds shows "just now". For example, 45 seconds gives "just now" and 90
        // seconds uses the Cloud Files relative wording. A last time later than now also counts as
        // "just now".
        String ago = java.time.Duration.between(last, now).getSeconds() < 60
                ? "just now" : relative(last, now);
        return "Synced with your Tessaly account \u00b7 " + ago;
    }

    private String helpText() {
        List<String> parts = new ArrayList<>();
        var who = sync.account();
        if (who != null) {
            // The email is shown when present; otherwise the display name is used.
            parts.add(who.email() != null ? who.email() : who.displayName());
        }
        if (sync.lastResult() != null) {
            parts.add("Last sync: " + sync.lastResult());
        }
        return String.join("\n", parts);
    }

    /** Uses the Cloud Files wording so both phrase time the same way. */
    public static String relative(Instant date, Instant now) {
        return CloudFilesText.relative(date, now);
    }

    private Node heldCard(int n) {
        Button putBack = new Button("Put Them Back");
        putBack.setOnAction(e -> sync.putBack());
        Button delete = new Button("Delete Everywhere\u2026");
        // The delete runs only from the destructive button of the confirmation. Cancel has no
        // action.
        delete.setOnAction(e -> dialogs.confirm(
                "Delete " + n + (n == 1 ? " tool" : " tools")
                        + " from your Tessaly account and your other devices?",
                "A backup with these tools is saved next to your tool library first.",
                List.of(new Dialogs.Button("Delete Everywhere", Dialogs.Button.Role.destructive,
                                sync::deleteEverywhereAsync),
                        new Dialogs.Button("Cancel", Dialogs.Button.Role.cancel))));
        var buttons = new HBox(8, putBack, delete);
        // Wording follows n. For example, 1 gives "1 tool is missing from this computer" and 3
        // gives "3 tools are missing from this computer".
        return new AdviceCard(AdviceCard.Tone.warning,
                n + (n == 1 ? " tool is" : " tools are") + " missing from this computer",
                (n == 1 ? "It wasn't" : "They weren't") + " deleted in Tessaly, so "
                        + (n == 1 ? "it is" : "they are") + " still in your Tessaly account.",
                "folder", null, buttons);
    }
}
