package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.extensions.ImportNote;

import java.util.List;
import java.util.UUID;

/**
 * An alert with a title and a message. When {@code notes} is non-empty it is an import card, whose
 * message is the notes' plain text.
 */
public record AlertMessage(UUID id, String title, String message, List<ImportNote> notes) {
    /**
     * A plain alert always gets an empty notes list, so isImportCard is false for it.
     */
    public AlertMessage(String title, String message) {
        this(UUID.randomUUID(), title, message, List.of());
    }

    public static AlertMessage importCard(String title, List<ImportNote> notes) {
        // The notes are copied so later changes to the caller's list can't turn the card's text
        // and notes out of step.
        return new AlertMessage(UUID.randomUUID(), title, ImportNote.plainText(notes), List.copyOf(notes));
    }

    /** True when this alert carries import notes and renders as the card. */
    public boolean isImportCard() {
        // The null check covers alerts built through the canonical constructor with null notes.
        return notes != null && !notes.isEmpty();
    }
}
