package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.cloudfiles.CloudFilesStatus;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/// The sentences the cloud file panel shows, built from the model's state so the pluralization stays out of layout
/// code.
public final class CloudFilesText {

    private CloudFilesText() {}

    /// The short status line. While paused it shows the paused note instead.
    public static String status(CloudFilesModel cloud) {
        int n = cloud.waiting();
        String files = n + " file" + (n == 1 ? "" : "s");

        if (cloud.paused()) {
            // Paused wins over every status kind.
            return pausedStatus(n, cloud.pausedForEmail());
        }

        CloudFilesStatus s = cloud.status();
        return switch (s.kind()) {
            case synced -> {
                Instant last = cloud.lastSynced();
                // A sync under a minute old shows plain "Up to date"; older ones add a lowercased
                // age such as "up to date · 5 min. ago".
                yield last != null && Duration.between(last, Instant.now()).getSeconds() >= 60
                        ? "Up to date \u00B7 " + shortDate(last, Instant.now()).toLowerCase(Locale.ROOT)
                        : "Up to date";
            }
            case syncing -> n > 0 ? "Saving " + files + "\u2026" : "Checking for changes\u2026";
            case offline -> n > 0 ? "Offline \u00B7 " + files + " waiting" : "Offline";
            case overQuota -> "Harlune Cloud is full";
            case problem -> "Needs a look";
            case signedOut -> "Signed out";
        };
    }

    /// How the model is watching for changes, or null while paused.
    public static String live(CloudFilesModel cloud) {
        if (cloud.paused()) {
            return null;
        }
        return cloud.liveMode().statusText();
    }

    /// The [status] line, followed by [live] when there is one.
    public static String tooltip(CloudFilesModel cloud) {
        String live = live(cloud);
        return live == null ? status(cloud) : status(cloud) + " \u00B7 " + live;
    }

    /// The short paused line: how many files are waiting, or what to do to resume.
    public static String pausedStatus(int n, boolean emailUnverified) {
        if (n > 0) {
            return "Paused \u00B7 " + n + " file" + (n == 1 ? "" : "s") + " waiting";
        }
        return emailUnverified ? "Paused \u00B7 confirm your email" : "Paused \u00B7 sign in again";
    }

    /// The longer explanation while paused. The two causes read differently because they have different cures:
    /// confirming an email address versus signing back in.
    public static String pausedSummary(int n, boolean emailUnverified) {
        String noun = "computer";
        // The verb agrees with the count: "1 file is", "3 files are".
        String files = n + " file" + (n == 1 ? " is" : "s are");
        if (emailUnverified) {
            return "Harlune Cloud is paused until you confirm your email address. Open the link we sent, then sign in."
                    + (n > 0 ? " " + files + " safe here and will go up after that." : "");
        }
        return "Harlune Cloud is paused because this " + noun + "'s sign-in ended." +
                (n > 0
                        ? " " + files + " safe here and will go up when you sign in again."
                        : " Sign in again to keep your designs on all your devices.");
    }

    /// One line for the panel saying whether the work is safe and on the person's other devices.
    public static String summary(CloudFilesModel cloud) {
        String noun = "computer";
        int w = cloud.waiting();
        if (cloud.paused()) {
            return pausedSummary(w, cloud.pausedForEmail());
        }
        return switch (cloud.status().kind()) {
            case synced -> "Your designs and imported files are saved to your Harlune account and show on all your devices.";
            case syncing -> w > 0
                    ? "Saving " + w + " file" + (w == 1 ? "" : "s") + " to your Harlune account\u2026"
                    : "Checking your Harlune account for changes\u2026";
            case offline, overQuota, problem -> "Your work is safe on this " + noun + ".";
            case signedOut -> "Sign in to keep your designs and imported files on all your devices.";
        };
    }

    /// "Just now" under a minute, then the relative phrasing, then the date from six days on.
    public static String shortDate(Instant d, Instant now) {
        long age = Duration.between(d, now).getSeconds();
        if (age < 60) {
            return "Just now";
        }
        // Under six days uses relative wording, e.g. "2 days ago"; from six days on the date is
        // shown in the system time zone.
        if (age < 6 * 86_400) {
            return relative(d, now);
        }
        return DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
                .withZone(ZoneId.systemDefault())
                .format(d);
    }

    public static String relative(Instant date, Instant now) {
        // An instant in the future clamps to 0 and reads "0 sec. ago".
        long s = Math.max(0, Duration.between(date, now).getSeconds());
        if (s < 60) {
            return s + " sec. ago";
        } else if (s < 3_600) {
            return (s / 60) + " min. ago";
        } else if (s < 86_400) {
            return (s / 3_600) + " hr. ago";
        }

        long days = s / 86_400;
        if (days < 7) return days + (days == 1 ? " day ago" : " days ago");
        if (days < 30) {
            // Whole units truncate: 29 days gives "4 wk. ago", 364 days "12 mo. ago", 400 days "1
            // yr. ago".
            long weeks = Math.max(1, days / 7);
            return weeks + " wk. ago";
        }
        if (days < 365) {
            long months = Math.max(1, days / 30);
            return months + " mo. ago";
        }

        return (days / 365) + " yr. ago";
    }

}
