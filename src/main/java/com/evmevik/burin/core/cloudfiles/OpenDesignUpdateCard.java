package com.evmevik.burin.core.cloudfiles;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Locale;

/** The inline update card's words; the primary gets a subtitle only while there's a draft to keep. */
public record OpenDesignUpdateCard(
        String headline, String message, String primary, String primarySubtitle, String secondary) {

    public static OpenDesignUpdateCard of(RemoteRevision update, boolean unsaved,
            Instant now, ZoneId zone, Locale locale) {
        return new OpenDesignUpdateCard(
                OpenDesignUpdateText.headline(update.device(), OpenDesignUpdateText.time(update.at(), now, zone, locale)),
                unsaved ? OpenDesignUpdateText.unsavedToo : "",
                OpenDesignUpdateText.load,
                unsaved ? OpenDesignUpdateText.loadSubtitle : null,
                unsaved ? OpenDesignUpdateText.keepEditing : OpenDesignUpdateText.notNow);
    }

    public static OpenDesignUpdateCard of(RemoteRevision update, boolean unsaved) {
        // This uses the system clock, zone and format locale. Pass them in to get a fixed result
        // in tests.
        return of(update, unsaved, Instant.now(), ZoneId.systemDefault(), Locale.getDefault(Locale.Category.FORMAT));
    }

    /** The card as one string (headline, then message). */
    public String text() { return message.isEmpty() ? headline : headline + ". " + message; }
}
