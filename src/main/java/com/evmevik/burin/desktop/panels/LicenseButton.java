package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.HookSwitch;

import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;

/**
 * The license pill: a small button showing the current license caption with a matching glyph,
 * tinted amber in limited mode, and hidden when there is no caption to show. Clicking asks the
 * shell to open the license window.
 */
public final class LicenseButton extends Button {
    private final AppModel model;

    public LicenseButton(AppModel model) {
        this.model = model;
        setMnemonicParsing(false);
        setTooltip(new Tooltip("Your Tessaro account and license"));
        // The click only sets a flag on the model and notifies; opening the window is left to the
        // model's listeners.
        setOnAction(e -> { model.showLicense = true; model.changed(); });
        // The pill refreshes on every model change; refresh is written to be cheap when nothing
        // differs.
        model.addListener(this::refresh);
        refresh();
    }

    public void refresh() {
        HookSwitch.LicenseState p = model.license.state();
        // The email-pending state counts as "check email" only when a pending address is known;
        // otherwise it is treated as limited.
        boolean checkEmail = p instanceof HookSwitch.EmailPendingLicense && model.license.pendingEmail() != null;
        // Likewise, the lapsed state gets its own treatment only when lapse details exist.
        boolean lapsed = p instanceof HookSwitch.LapsedLicense && model.license.lapse() != null;
        String text = LicenseStatus.caption(p, checkEmail, lapsed);
        // No caption hides the whole pill.
        setVisible(text != null);
        setManaged(text != null);
        // checkEmail wins over limited, so a known pending address shows the envelope and no amber
        // tint.
        boolean limited = !checkEmail && (p instanceof HookSwitch.EmailPendingLicense
                || p instanceof HookSwitch.LimitedLicense);
        if (text != null) {
            // A glyph per state, so colour is never the only signal.
            String symbol = checkEmail ? "envelope"
                : limited ? "lock"
                : lapsed ? "person.crop.circle"
                : p instanceof HookSwitch.TrialLicense ? "hourglass"
                : p instanceof HookSwitch.LapsedLicense lp && lp.license().isTimeLimited() ? "clock"
                : "person.crop.circle";
            // Drop a one-character status prefix followed by two spaces; the glyph carries it.
            String label = text.length() > 3 && text.charAt(1) == ' ' && text.charAt(2) == ' '
                ? text.substring(3) : text;
            // Text and graphic are replaced only on change; the symbol is cached in user data so
            // the icon node is not rebuilt on every refresh.
            if (!label.equals(getText())) setText(label);
            if (!symbol.equals(getUserData())) { setUserData(symbol); setGraphic(Icons.node(symbol, 16)); }
        }
        // Stable style class for CSS, plus an inline amber text colour while limited.
        if (limited) {
            if (!getStyleClass().contains("limited-mode")) getStyleClass().add("limited-mode");
            setStyle("-fx-text-fill: #c96a00;");
        } else {
            getStyleClass().remove("limited-mode");
            setStyle(null);
        }
    }
}
