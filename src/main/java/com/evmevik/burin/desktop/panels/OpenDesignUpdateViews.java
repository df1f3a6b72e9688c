/*
 * Two views show when a newer revision of the open design is offered, both refreshed on every
 * model change through model listeners. Overlay shows only when a revision is pending and
 * designUpdates.cardShown() is true, and Chip only when one is pending and the card is not shown,
 * so at most one of them is visible at a time. Overlay's buttons call loadChanges() and later(),
 * and Chip's click calls showCard().
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.cloudfiles.OpenDesignUpdateCard;
import com.evmevik.burin.core.cloudfiles.RemoteRevision;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.OpenDesignUpdates;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Views offering a newer revision of the open design.
 *
 * <ul>
 *   <li>{@link Overlay} is the card with the load and later actions.
 *   <li>{@link Chip} is the calm toolbar reminder while the card isn't shown.
 * </ul>
 */
public final class OpenDesignUpdateViews {
    private OpenDesignUpdateViews() {}

    /** The card. Entirely empty when no update is offered. */
    public static final class Overlay extends StackPane {
        private final AppModel model;
        /**
         * A key for the last built state; "" stands for nothing shown.
         */
        private String shown = "";

        public Overlay(AppModel model) {
            this.model = model;
            // Clicks on empty space around the card go to the nodes beneath instead of being
            // absorbed by the pane.
            setMaxSize(400, Region.USE_PREF_SIZE);
            setPickOnBounds(false);
            setVisible(false);
            setManaged(false);
            model.addListener(this::refresh);
            refresh();
        }

        /** The card when one should show, else null. */
        public OpenDesignUpdateCard card() {
            OpenDesignUpdates u = model.designUpdates;
            RemoteRevision r = u.pending();
            // The card depends on model.dirty, so saving or editing the design can change its
            // text.
            return u.cardShown() && r != null ? OpenDesignUpdateCard.of(r, model.dirty) : null;
        }

        private void refresh() {
            // Rebuilt only when its own state changes — every model change comes through here.
            OpenDesignUpdateCard card = card();
            boolean loading = model.designUpdates.loading();
            // The key joins the card's string form with the loading flag; if either changes, the
            // card is rebuilt, and an unchanged key keeps the current nodes.
            String key = card == null ? "" : card + "|" + loading;
            if (key.equals(shown)) return;
            shown = key;
            setVisible(card != null);
            setManaged(card != null);
            // The children are cleared so no old buttons stay alive while hidden.
            if (card == null) {
                getChildren().clear();
                return;
            }
            Button load = new Button();
            VBox loadLabel = new VBox(1);
            loadLabel.setAlignment(Pos.CENTER);
            Label loadTitle = new Label(card.primary());
            loadTitle.setStyle("-fx-text-fill: white; -fx-font-weight: bold;");
            loadLabel.getChildren().add(loadTitle);
            if (card.primarySubtitle() != null) {
                Label sub = new Label(card.primarySubtitle());
                sub.setStyle("-fx-text-fill: rgba(255,255,255,0.85); -fx-font-size: 11px;");
                loadLabel.getChildren().add(sub);
            }
            load.setGraphic(loadLabel);
            load.setStyle("-fx-background-color: #007AFF; -fx-background-radius: 6; -fx-padding: 4 12 4 12;");
            load.setOnAction(e -> model.designUpdates.loadChanges());
            // Load and later are both disabled while loading, and a spinner is added beside them.
            load.setDisable(loading);

            Button later = UI.button(card.secondary(), model.designUpdates::later);
            later.setDisable(loading);
            HBox actions = new HBox(10, load, later);
            actions.setAlignment(Pos.CENTER_LEFT);

            if (loading) {
                ProgressIndicator spin = new ProgressIndicator();
                spin.setPrefSize(16, 16);
                actions.getChildren().add(spin);
            }
            actions.setStyle("-fx-padding: 4 0 0 0;");
            AdviceCard card_ = new AdviceCard(AdviceCard.Tone.tip, card.headline(), card.message(),
                    "icloud.and.arrow.down", null, actions);
            // Gives screen readers the card's full text.
            card_.setAccessibleText(card.text());

            StackPane backing = new StackPane(card_);
            backing.setStyle("-fx-background-color: white; -fx-background-radius: 10;");
            backing.setEffect(new DropShadow(10, 0, 3, Color.rgb(0, 0, 0, 0.12)));
            getChildren().setAll(backing);
        }
    }

    /** The toolbar chip: an update exists but its card isn't up. */
    public static final class Chip extends Button {
        private final AppModel model;

        public Chip(AppModel model) {
            super("Update available");
            this.model = model;
            setGraphic(Icons.node("icloud.and.arrow.down", 14));
            getStyleClass().add("small");
            setStyle("-fx-background-radius: 999; -fx-border-radius: 999; "
                    + "-fx-border-color: rgba(0,122,255,0.35); "
                    + "-fx-background-color: rgba(0,122,255,0.10); -fx-text-fill: #007AFF;");
            setOnAction(e -> model.designUpdates.showCard());
            model.addListener(this::refresh);
            refresh();
        }

        /** A newer revision exists and its card is not showing. */
        public boolean shows() {
            // The exact opposite of Overlay's card condition while a revision is pending.
            return model.designUpdates.pending() != null && !model.designUpdates.cardShown();
        }

        private void refresh() {
            boolean on = shows();
            setVisible(on);
            setManaged(on);
            RemoteRevision r = model.designUpdates.pending();
            // The tooltip is built as if the design had no unsaved changes; while the chip is
            // hidden, the previous tooltip is left in place.
            if (on && r != null) setTooltip(new Tooltip(OpenDesignUpdateCard.of(r, false).headline()));
        }
    }
}
