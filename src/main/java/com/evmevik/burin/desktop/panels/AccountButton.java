package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.HookSwitch;

import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;

/** The toolbar's account button: shows the license read-out and opens the account view.
 *  It is hidden whenever the license state has no read-out. */
public final class AccountButton extends Button {
    private final AppModel model;

    public AccountButton(AppModel model) {
        this.model = model;
        setMnemonicParsing(false);
        setTooltip(new Tooltip("Your Makivo account and license"));
        setOnAction(e -> { model.showLicense = true; model.changed(); });
        // Runs on every model change, so refresh skips setting text or graphic when nothing
        // changed.
        model.addListener(this::refresh);
        refresh();
    }

    /** Keeps the button's text, glyph and look in step with the license state, and shows it
     *  only when the state has a read-out. */
    public void refresh() {
        HookSwitch.LicenseState p = model.license.state();
        String text = LicenseReadout.text(p);
        // Not managed while hidden, so the toolbar closes up the gap.
        setVisible(text != null);
        setManaged(text != null);
        // Unlicensed and error states show as limited mode.
        boolean limited = p instanceof HookSwitch.EmailPendingLicense
                || p instanceof HookSwitch.LimitedLicense;
        if (text != null) {
                // Limited mode reads as a lock, a lapsed license as an hourglass, a time-limited
                // license as a clock, and any other account as a person.
                String symbol = limited ? "lock"
                        : p instanceof HookSwitch.TrialLicense ? "hourglass"
                        : p instanceof HookSwitch.LapsedLicense l && l.license().isTimeLimited() ? "clock"
                        : "person.crop.circle";
                // The glyph stands in for a one-character marker followed by two spaces at the
                // start of the read-out, so that prefix is dropped.
                String label = text.length() > 3 && text.charAt(1) == ' ' && text.charAt(2) == ' '
                        ? text.substring(3) : text;
                if (!label.equals(getText())) {
                    setText(label);
                }
                // The glyph's name is kept in user data so a new icon node is built only when the
                // symbol changes.
                if (!symbol.equals(getUserData())) {
                    setUserData(symbol);   // the read-out refreshes on every model change
                    setGraphic(Icons.node(symbol, 16));
                }
        }
        // Limited styling is applied even when the button is hidden, and is added only once so the
        // class list does not grow on each refresh.
        if (limited) {
            if (!getStyleClass().contains("limited-mode")) {
                getStyleClass().add("limited-mode");
            }
            setStyle("-fx-text-fill: #c96a00;");
        } else {
            getStyleClass().remove("limited-mode");
            setStyle(null);
        }
    }
}
