/*
 * Holds the user-facing text for account deletion: the labels, the confirmation title, the
 * warnings, the progress and after-deletion messages, and a contact address. deletionWarnings
 * assembles the warning list in display order and picks one of two refund lines. isSameSite
 * compares two URIs after lowercasing each one and stripping its trailing slashes.
 */
package com.evmevik.burin.core.licensing;

import java.util.List;

/**
 * The self-serve account-deletion copy.
 */
public final class AccountDeletionText {

    public static final String deleteAccountLabel = "Delete Account\u2026";
    public static final String deleteConfirmTitle = "Delete your Makivo account?";

    public static final String paidLicenseWarning =
            "You have a paid license. Deleting your account ends it, "
                    + "and it can't be brought back.";
    public static final String licenseEndsWarning =
            "Your license or trial ends on every device.";
    public static final String publishedDesignsWarning =
            "Designs you published leave the Makivo Library.";
    public static final String toolLibraryWarning =
            "Your synced tool library is erased from our servers. "
                    + "Tools on this device stay.";
    public static final String localFilesNote =
            "Projects and files on your devices aren't touched.";
    public static final String noRefundNote =
            "Deleting doesn't refund a purchase.";
    public static final String noRefundAppStoreNote =
            "Deleting doesn't refund a purchase. An App Store purchase "
                    + "can be restored to a new account with Restore "
                    + "Purchases.";

    /** The deletion warnings; {@code appStore} picks the refund line. */
    public static List<String> deletionWarnings(boolean appStore) {
        // When appStore is true, the longer refund line that mentions Restore Purchases is used;
        // otherwise the short one is used.
        String purchaseLine = appStore
                ? "Deleting doesn't refund a purchase. An App Store purchase "
                        + "can be restored to a new account with Restore "
                        + "Purchases."
                : "Deleting doesn't refund a purchase.";
        // List.of returns an unmodifiable list, and this order is the order the lines are returned
        // in.
        return List.of(
                licenseEndsWarning,
                "Designs you published leave the Makivo Library.",
                "Your synced tool library is erased from our servers. "
                        + "Tools on this device stay.",
                "Projects and files on your devices aren't touched.",
                purchaseLine);
    }

    public static final String passwordLabel = "Password";
    public static final String cancelLabel = "Cancel";
    public static final String deleteAccountButton = "Delete Account";
    public static final String deletingProgress = "Deleting your account\u2026";
    public static final String deleteSummary =
            "Deletes your Makivo account for good.";
    public static final String accountDeletedMessage = "Your account was deleted.";
    public static final String thanksMessage = "Thanks for trying Makivo.";
    public static final String privacyEmail = "privacy@vendor.example";

    /** True when both URIs are present and match after normalizing. */
    public static boolean isSameSite(java.net.URI first, java.net.URI second) {
        // A null on either side returns false before normalize runs, so normalize never receives
        // null.
        return first != null && second != null
                && normalize(first).equals(normalize(second));
    }

    private static String normalize(java.net.URI uri) {
        // Lowercases the whole URI and drops trailing slashes.
        String s = uri.toString().toLowerCase(java.util.Locale.ROOT);
        // The loop removes every trailing slash, so a URI ending in two slashes matches the same
        // URI with none. Because the whole string is lowercased, paths that differ only in case
        // also match.
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * The private constructor keeps this holder of static members from being instantiated.
     */
    private AccountDeletionText() {
    }
}
