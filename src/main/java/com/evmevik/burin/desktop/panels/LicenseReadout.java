package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.licensing.Entitlement;
import com.evmevik.burin.desktop.model.HookSwitch;

/**
 * The one-line license read-out the toolbar shows: limited mode, a license still being fetched,
 * the days left on a time-limited license, or the account. No read-out before the license check
 * has reached a state worth showing.
 */
public final class LicenseReadout {
    private LicenseReadout() {}

    /** The read-out for a license state, or {@code null} when there is nothing to show. */
    public static String text(HookSwitch.LicenseState state) {
        // A pattern switch with no default must cover every state, so a new license state will not
        // compile until it gets a case here.
        return switch (state) {
            // Nothing is known yet: no check has begun, or the launch check is still running.
            case HookSwitch.Unchecked u -> null;
            case HookSwitch.Checking c -> null;
            case HookSwitch.EmailPendingLicense e -> "Limited Mode";
            case HookSwitch.LimitedLicense l -> "Limited Mode";
            // Signed in; the license itself is still on its way.
            case HookSwitch.TrialLicense t -> "Getting Your License\u2026";
            case HookSwitch.LapsedLicense l -> held(l.license());
        };
    }

    /** A held license: the days left when it runs out, else the account. */
    private static String held(Entitlement license) {
        Integer days = license.daysLeft();
        // No day count means the license does not run out, so the account is shown instead.
        if (days == null) return "Account";
        // For example, 1 gives "1 day left", and 3 on a trial gives "Trial · 3 days left".
        String left = days + (days == 1 ? " day left" : " days left");
        return license.isTrial() ? "Trial \u00B7 " + left : left;
    }
}
