/*
 * Shows the job's history as a vertical stack that refresh rebuilds from the AppModel. The stack
 * holds undo and redo buttons with a key hint, clickable undo and redo stacks, restorable saved
 * versions, and the newest part of the change log. Saved versions are fetched again only when the
 * project, the dirty flag or the design load count changes. The children are rebuilt only when a
 * signature over the histories, versions, log size, last log id and file URL differs from the
 * previous one. Each action row pairs its content with a trailing button that calls back into the
 * model.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.ChangeEntry;
import com.evmevik.burin.desktop.Shortcuts;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.VersionStore;
import com.evmevik.burin.kit.Fields;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Undo/redo controls with their history, the saved versions of the job and
 * its change log.
 */
public final class HistoryPanel extends VBox {
    private final AppModel model;
    /**
     * Cached result of model.savedVersions(), reused while the cache keys below are unchanged.
     */
    private List<VersionStore.Version> versions = List.of();
    // Recorded while computing versions; -1 forces a first compute.
    private boolean versionsDirty;
    /**
     * Null until the first refresh, and refresh checks it first, so the initial call always
     * fetches versions.
     */
    private java.util.UUID versionsProject;
    private int versionsLoads = -1;
    /**
     * Starts empty, which never equals a built signature because those always contain "|"
     * separators, so the first refresh always builds the children.
     */
    private String signature = "";

    private static final DateTimeFormatter time =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault());

    public HistoryPanel(AppModel model) {
        super(8);
        this.model = model;
        getStyleClass().add("panel");
        // Builds the initial content right away, so a fresh panel is never blank.
        refresh();
    }

    public static String time(Instant d) { return time.format(d); }

    /** Saved-version size in decimal byte units. */
    public static String fileSize(long bytes) {
        if (bytes == 0) return "Zero KB";
        if (bytes == 1) return "1 byte";
        // Below 1000 bytes the count is shown as is, for example "999 bytes".
        if (bytes < 1000) return bytes + " bytes";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = bytes;
        int i = -1;
        // Divides by 1000 per unit and stops at TB, so even very large values stay in TB. For
        // example, 1234567 gives 1234.567 (KB) and then 1.234567 (MB).
        while (v >= 1000 && i < units.length - 1) { v /= 1000; i++; }
        // Decimals grow with the unit: KB shows none, MB shows one, GB and TB show two, so 1234567
        // prints as about "1.2 MB".
        int decimals = i == 0 ? 0 : (i == 1 ? 1 : 2);
        return Fields.format(v, decimals) + " " + units[i];
    }

    /** Saved-version caption separated by a spaced middle dot. */
    static String versionCaption(VersionStore.Version v) {
        return time(v.date()) + " \u00B7 " + fileSize(v.size());
    }

    /** Visible Undo/Redo hint with the platform's modifier keys. */
    static String keyHint(boolean mac) {
        return mac ? "\u2318Z / \u2303Z undo \u00B7 \u21E7\u2318Z / \u2303Y redo"
                   : "Ctrl+Z undo \u00B7 Ctrl+Y / Ctrl+Shift+Z redo";
    }

    /** Rebuilds the undo/redo controls, history lists, saved versions, and change log. */
    public void refresh() {
        // Re-fetches versions only when one of the three cache keys moves: a different project, a
        // change in the dirty flag, or a new design load.
        if (versionsProject == null || !versionsProject.equals(model.project().projectID)
                || versionsDirty != model.dirty || versionsLoads != model.designUpdates.loads()) {
            versionsProject = model.project().projectID;
            versionsDirty = model.dirty;
            versionsLoads = model.designUpdates.loads();
            versions = model.savedVersions();
        }
        List<ChangeEntry> fullLog = model.project().changeLog;
        String sig = model.undoHistory() + "|" + model.redoHistory() + "|" + versions + "|"
                + fullLog.size() + "|"
                + (fullLog.isEmpty() ? "" : fullLog.get(fullLog.size() - 1).id) + "|"
                + Objects.toString(model.fileURL);
        // When nothing shown has changed, the existing nodes are kept and nothing is rebuilt.
        if (sig.equals(signature)) return;
        signature = sig;
        getChildren().clear();

        // Undo / redo buttons, labelled with the current commands, and the key hint.
        getChildren().add(UI.sectionHeader("Undo"));
        var undo = UI.button(model.undoLabel() != null ? "Undo " + model.undoLabel() : "Undo",
                "arrow.uturn.backward", model::undo);
        // The buttons stay in place but are disabled when there is nothing to undo or redo.
        undo.setDisable(!model.canUndo());
        var redo = UI.button(model.redoLabel() != null ? "Redo " + model.redoLabel() : "Redo",
                "arrow.uturn.forward", model::redo);
        redo.setDisable(!model.canRedo());
        for (var b : List.of(undo, redo)) b.getStyleClass().add("small");
        getChildren().add(new HBox(6, undo, redo));
        var hint = UI.caption(keyHint(Shortcuts.isMac()));
        getChildren().add(hint);

        // Undo history, up to 40 entries.
        List<String> undoList = model.undoHistory();
        if (undoList.isEmpty()) {
            getChildren().add(UI.caption("No changes to undo in this session."));
        } else {
            var rows = new VBox(2);
            for (int i = 0; i < Math.min(40, undoList.size()); i++) {
                // Row i undoes i + 1 commands, so the first row acts like the Undo button and
                // lower rows step further back. The copy into steps gives the lambda an
                // effectively final value.
                int steps = i + 1;
                rows.getChildren().add(row(undoList.get(i), i == 0 ? "Undo" : "Undo to here",
                        () -> model.undo(steps)));
            }
            getChildren().add(rows);
            // Only the first 40 undo entries get rows; the rest are summarised as a count.
            if (undoList.size() > 40)
                getChildren().add(UI.caption("\u2026and " + (undoList.size() - 40) + " more"));
        }

        // Redo stack.
        List<String> redoList = model.redoHistory();
        if (!redoList.isEmpty()) {
            getChildren().add(UI.sectionHeader("Redo"));
            var rows = new VBox(2);
            // The redo stack shows at most 20 rows, each redoing i + 1 commands.
            for (int i = 0; i < Math.min(20, redoList.size()); i++) {
                int steps = i + 1;
                rows.getChildren().add(row(redoList.get(i), i == 0 ? "Redo" : "Redo to here",
                        () -> model.redo(steps)));
            }
            getChildren().add(rows);
        }

        // Saved versions, each restorable.
        getChildren().add(UI.sectionHeader("Saved versions"));
        if (versions.isEmpty()) {
            // The wording depends on whether the job has a file yet, since saving is what starts
            // keeping versions.
            getChildren().add(UI.caption(model.fileURL == null
                ? "Save the job to start keeping versions. Each save keeps a copy you can come back to."
                : "No earlier versions yet. Each save keeps a copy you can come back to."));
        } else {
            var rows = new VBox(2);
            for (var v : versions) {
                VBox text;
                // A named save shows its name, with the time and size caption beneath it; an
                // unnamed save shows the time, with only the size beneath it.
                if (v.label() != null) {
                    // Named save: the name, then the timestamp and size as a caption.
                    var name = new Label(v.label()); name.setWrapText(true);
                    text = new VBox(1, name, UI.caption(versionCaption(v)));
                } else {
                    text = new VBox(1, new Label(time(v.date())), UI.caption(fileSize(v.size())));
                }
                rows.getChildren().add(row(text, "Restore", () -> model.restoreVersion(v)));
            }
            getChildren().add(rows);
            getChildren().add(UI.caption("Restoring is undoable and keeps the change log."));
        }

        // Change log, newest first, up to 100 entries.
        getChildren().add(UI.sectionHeader("Change log"));
        if (fullLog.isEmpty()) {
            getChildren().add(UI.caption("Edits are recorded here and saved with the file."));
        } else {
            var rows = new VBox(4);
            // Walks backwards from the newest entry. For a log of 130 entries, i runs from 129
            // down to 30, which is 100 rows.
            for (int i = fullLog.size() - 1; i >= Math.max(0, fullLog.size() - 100); i--) {
                var e = fullLog.get(i);
                var l = new Label(e.label);
                l.setTextOverrun(OverrunStyle.ELLIPSIS);
                rows.getChildren().add(new VBox(0,
                    l,
                    UI.caption(time(e.date) + " \u00B7 " + e.pathCount + " vectors, "
                        + e.toolpathCount + " toolpaths")));
            }
            getChildren().add(rows);
            if (fullLog.size() > 100)
                getChildren().add(UI.caption("Showing the last 100 of " + fullLog.size() + " entries."));
        }
    }

    /** A history row with a trailing action button. */
    private Node row(String label, String button, Runnable action) {
        var l = new Label(label);
        l.setTextOverrun(OverrunStyle.ELLIPSIS);
        return row(l, button, action);
    }

    /**
     * The growing empty region pushes the button to the right edge, whatever width the content
     * has.
     */
    private Node row(Node content, String button, Runnable action) {
        var gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        var b = UI.button(button, action);
        b.getStyleClass().add("mini");
        var h = new HBox(6, content, gap, b);
        h.setAlignment(Pos.CENTER_LEFT);
        h.setPadding(new Insets(2, 6, 2, 6));
        h.setStyle("-fx-background-color: rgba(60,60,67,0.07); -fx-background-radius: 5;");
        return h;
    }
}
