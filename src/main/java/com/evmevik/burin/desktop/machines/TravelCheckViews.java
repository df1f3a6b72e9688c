/*
 * Two polled cards show the controller's travel prompt and machine-stopped alert as warning advice
 * cards, and hide when the controller returns null. Each refresh compares the returned object by
 * reference with the one last shown and rebuilds only on a new object. Dismissing goes back
 * through the controller, whose next refresh clears the card.
 */
package com.evmevik.burin.desktop.machines;

import com.evmevik.burin.desktop.model.LaserController;
import com.evmevik.burin.desktop.panels.AdviceCard;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/** Cards of the travel check flow: the travel prompt and the machine-stopped alert.
 * Each card skips relayout unless its state object changed. */
public final class TravelCheckViews {

    private TravelCheckViews() {}

    /** Travel warning with an optional "Start Anyway" and an "OK" to dismiss it. */
    public static final class TravelPromptCard extends VBox {
        private final LaserController controller;
        /**
         * The prompt last rendered. It is compared by reference, so an equal but new object still
         * rebuilds the card.
         */
        private LaserController.TravelPrompt shownPrompt;

        public TravelPromptCard(LaserController controller) {
            this.controller = controller;
            // The id lets the node be found by lookup or styled.
            setId("travelPrompt");
            LaserControlWindow.shown(this, false);
        }

        public void refresh() {
            LaserController.TravelPrompt p = controller.travelPrompt();
            // Identity, not content: a new prompt object always rebuilds the card.
            if (p == shownPrompt) return;
            shownPrompt = p;
            if (p == null) {
                getChildren().clear();
                LaserControlWindow.shown(this, false);
                return;
            }
            HBox row = new HBox(10);
            row.setAlignment(Pos.CENTER_LEFT);
            // Start Anyway appears only when the prompt carries a proceed action. OK is always
            // present.
            if (p.proceed() != null) {
                row.getChildren().add(
                        MachineControlParts.button("Start Anyway", p.proceed()));
            }
            // OK only tells the controller to dismiss. The card hides on a later refresh, once
            // travelPrompt returns null.
            Button ok = MachineControlParts.button("OK", controller::dismissTravelPrompt);
            row.getChildren().add(ok);
            getChildren().setAll(new AdviceCard(AdviceCard.Tone.warning,
                    p.title(), p.message(), null, null, row));
            LaserControlWindow.shown(this, true);
        }
    }

    /** Alert shown when the machine has stopped, dismissed with "OK". */
    public static final class MachineStopCard extends VBox {
        private final LaserController controller;
        private LaserController.MachineStopAlert shownAlert;

        public MachineStopCard(LaserController controller) {
            this.controller = controller;
            // The id lets the node be found by lookup or styled.
            setId("machineStopped");
            LaserControlWindow.shown(this, false);
        }

        public void refresh() {
            LaserController.MachineStopAlert a = controller.stopAlert();
            // The same reference comparison as the prompt card, so a null alert hides the card
            // once and later null polls do nothing.
            if (a == shownAlert) return;
            shownAlert = a;
            if (a == null) {
                getChildren().clear();
                LaserControlWindow.shown(this, false);
                return;
            }
            HBox row = new HBox(10, MachineControlParts.button("OK", controller::dismissStopAlert));
            row.setAlignment(Pos.CENTER_LEFT);
            getChildren().setAll(new AdviceCard(AdviceCard.Tone.warning,
                    a.title(), a.message(),
                    "xmark.octagon.fill", null, row));
            LaserControlWindow.shown(this, true);
        }
    }

}
