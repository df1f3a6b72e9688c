/*
 * Provides JavaFX file pickers, confirmation and information alerts, and an import report card for
 * the desktop app. The open, openFolder and save pickers share `lastFolder`: each starts in it
 * when it is still a directory, and each updates it after a successful pick. Every alert builds a
 * `VBox` body, either from `messageContent` or from `importCardContent`, and passes it to
 * `styleContent`. That method wraps the body in a height-capped scroll pane and applies the shared
 * card styling. The alerts block through `showAndWait`, so they run on the JavaFX application
 * thread.
 */
package com.evmevik.burin.desktop;

import com.evmevik.burin.core.extensions.ImportNote;
import com.evmevik.burin.desktop.model.Dialogs;
import com.evmevik.burin.desktop.panels.UI;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/// The [Dialogs] contract backed by JavaFX dialogs.
public final class FxDialogs implements Dialogs {

    private final Window owner;
    /**
     * Starting directory shared by the pickers. It is null until the first successful pick and is
     * skipped whenever it no longer names an existing directory.
     */
    private File lastFolder;

    public FxDialogs(Window owner) {
        this.owner = owner;
    }

    // MARK: - File panels

    private static List<FileChooser.ExtensionFilter> filters(List<FileType> types) {
        // Each type with at least one extension becomes one filter, with each extension turned
        // into a glob; for example, extensions png and jpg give `*.png` and `*.jpg`. Types with no
        // extensions are skipped.
        List<FileChooser.ExtensionFilter> out = new ArrayList<>();
        for (FileType t : types) {
            List<String> patterns = new ArrayList<>();
            for (String e : t.extensions()) {
                patterns.add("*." + e);
            }
            if (!patterns.isEmpty()) {
                out.add(new FileChooser.ExtensionFilter(t.description(), patterns));
            }
        }
        // The catch-all filter is always appended last, so the list is never empty, even when no
        // types are passed.
        out.add(new FileChooser.ExtensionFilter("All files", "*.*"));
        return out;
    }

    @Override
    public List<Path> open(List<FileType> types, boolean multiple, String message) {
        FileChooser fc = new FileChooser();
        // A null or empty message falls back to the default title.
        fc.setTitle(message != null && !message.isEmpty() ? message : "Open");
        fc.getExtensionFilters().setAll(filters(types));
        if (lastFolder != null && lastFolder.isDirectory()) {
            fc.setInitialDirectory(lastFolder);
        }
        List<Path> out = new ArrayList<>();
        if (multiple) {
            // Returns null when the user cancels, which leaves `out` empty.
            List<File> files = fc.showOpenMultipleDialog(owner);
            if (files != null) {
                for (File f : files) {
                    out.add(f.toPath());
                }
            }
        } else {
            File f = fc.showOpenDialog(owner);
            if (f != null) {
                out.add(f.toPath());
            }
        }
        // Only the folder of the first selected file is remembered.
        if (!out.isEmpty()) {
            lastFolder = out.get(0).toFile().getParentFile();
        }
        // A cancelled picker yields an empty list, never null.
        return out;
    }

    @Override
    public Path openFolder(String message) {
        DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle(message != null && !message.isEmpty() ? message : "Choose a Folder");
        if (lastFolder != null && lastFolder.isDirectory()) {
            dc.setInitialDirectory(lastFolder);
        }
        File f = dc.showDialog(owner);
        if (f == null) {
            // Cancelling returns null here, unlike `open`, which returns an empty list.
            return null;
        }
        // Stores the parent of the chosen folder, so the next picker opens beside it. For a root
        // folder the parent is null, and the next picker then skips it.
        lastFolder = f.getParentFile();
        return f.toPath();
    }

    @Override
    public Path save(String suggestedName, FileType type) {
        FileChooser fc = new FileChooser();
        fc.setTitle("Save");
        fc.setInitialFileName(suggestedName);
        // Offers just this one type plus the catch-all filter.
        fc.getExtensionFilters().setAll(filters(List.of(type)));
        if (lastFolder != null && lastFolder.isDirectory()) {
            fc.setInitialDirectory(lastFolder);
        }
        File f = fc.showSaveDialog(owner);
        if (f == null) {
            return null;
        }
        lastFolder = f.getParentFile();
        return f.toPath();
    }

    // MARK: - Messages

    @Override
    public void confirm(String title, String message, List<Button> buttons) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(owner);
        alert.setTitle("Makivo");
        styleMessage(alert, title, message);
        List<ButtonType> types = new ArrayList<>();
        for (Button b : buttons) {
            // Maps each role to a button-bar slot. A normal button gets OK_DONE only when it is
            // the very first button; for example, [normal, normal] gives OK_DONE then OTHER, while
            // [cancel, normal] gives CANCEL_CLOSE then OTHER.
            ButtonBar.ButtonData data = switch (b.role()) {
                case cancel -> ButtonBar.ButtonData.CANCEL_CLOSE;
                case destructive -> ButtonBar.ButtonData.NO;
                case normal -> types.isEmpty() ? ButtonBar.ButtonData.OK_DONE : ButtonBar.ButtonData.OTHER;
            };
            types.add(new ButtonType(b.title(), data));
        }
        // `types` and `buttons` share indexes, and the default lookup and `indexOf` below depend
        // on that.
        alert.getButtonTypes().setAll(types);
        boolean anyDefault = buttons.stream().anyMatch(Button::isDefault);
        // When no button is flagged as default, the defaults JavaFX derives from the button data
        // are left alone.
        if (anyDefault) {
            for (int i = 0; i < buttons.size(); i++) {
                if (alert.getDialogPane().lookupButton(types.get(i)) instanceof javafx.scene.control.Button fx) {
                    fx.setDefaultButton(buttons.get(i).isDefault());
                    if (buttons.get(i).isDefault()) {
                        // The focus request is deferred until the dialog is actually showing.
                        javafx.application.Platform.runLater(fx::requestFocus);
                    }
                }
            }
        }
        Optional<ButtonType> chosen = alert.showAndWait();
        // The dialog closed without a choice, so the action of every cancel-role button runs. If
        // there is no cancel button, nothing runs.
        if (chosen.isEmpty()) {
            for (Button b : buttons) {
                if (b.role() == Button.Role.cancel) {
                    b.action().run();
                }
            }
            return;
        }
        // The chosen type is mapped back by position to the caller's button.
        int i = types.indexOf(chosen.get());
        if (i >= 0) {
            buttons.get(i).action().run();
        }
    }

    /**
     * Shows a blocking information card that has no actions.
     */
    void show(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(owner);
        alert.setTitle("Makivo");
        styleMessage(alert, title, message);
        alert.showAndWait();
    }

    /// Fills the alert with the styled title-and-message body.
    static void styleMessage(Alert alert, String title, String message) {
        styleContent(alert, messageContent(title, message));
    }

    // MARK: - Import card

    void showImportCard(String title, List<ImportNote> notes) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(owner);
        alert.setTitle("Makivo");
        styleContent(alert, importCardContent(title, notes));
        // Adds the import card's own style class on top of the `message-box` class that
        // `styleContent` adds.
        alert.getDialogPane().getStyleClass().add("import-card-box");
        alert.showAndWait();
    }

    /// The import report: an optional title, then for each section its
    /// heading over a panel of rows. The `check` section instead carries
    /// its heading inside its own tinted panel.
    static VBox importCardContent(String title, List<ImportNote> notes) {
        VBox body = new VBox(18);
        body.getStyleClass().addAll("message-body", "import-card");
        if (title != null && !title.isBlank()) {
            Label h = new Label(title);
            h.getStyleClass().add("message-title");
            h.setWrapText(true);
            body.getChildren().add(h);
        }
        // Sections appear in the order `ImportNote.groups` returns them, one block each.
        for (ImportNote.Group g : ImportNote.groups(notes)) {
            Label heading = new Label(g.section().heading);
            heading.getStyleClass().add("import-card-section-title");
            VBox panel = new VBox(8);
            panel.getStyleClass().add("import-card-panel");
            if (g.section() == ImportNote.Section.check) {
                panel.getStyleClass().add("import-card-check");
            }
            // The check section puts its heading inside the panel.
            boolean check = g.section() == ImportNote.Section.check;
            if (check) {
                heading.getStyleClass().add("import-card-check-title");
                panel.getChildren().add(heading);
            }
            for (String line : g.lines()) {
                panel.getChildren().add(importCardLine(g.section(), line));
            }
            // A check section is just its tinted panel, since the heading is already inside. Other
            // sections stack the heading above the panel with a gap of 6.
            VBox section = check ? new VBox(panel) : new VBox(6, heading, panel);
            section.getStyleClass().add("import-card-section");
            body.getChildren().add(section);
        }
        return body;
    }

    /// The symbol name and accent color for a report section.
    static String[] sectionSymbol(ImportNote.Section s) {
        // Returns a pair: the symbol name at index 0 and the accent hex color at index 1. The
        // switch covers each section constant.
        return switch (s) {
            case check -> new String[] { "exclamationmark.triangle.fill", "#FF9500" };
            case imported -> new String[] { "checkmark.circle.fill", "#34C759" };
            case notes -> new String[] { "info.circle", "#007AFF" };
            case notImported -> new String[] { "minus.circle", "#8E8E93" };
        };
    }

    private static Node importCardLine(ImportNote.Section section, String line) {
        String[] symbol = sectionSymbol(section);
        Node icon = Icons.node(symbol[0], 14);
        // Sets both text color lookups to the section's accent color so the icon is tinted.
        icon.setStyle("-fx-text-base-color: " + symbol[1] + "; -fx-text-background-color: " + symbol[1] + ";");
        StackPane iconBox = new StackPane(icon);
        iconBox.setAlignment(Pos.TOP_CENTER);
        // Nudge the symbol down to line up with the first text line.
        iconBox.setPadding(new Insets(2, 0, 0, 0));
        Label text = messageText(line, "import-card-line");
        // The text takes the remaining row width, so long lines wrap beside the icon.
        HBox.setHgrow(text, Priority.ALWAYS);
        HBox row = new HBox(9, iconBox, text);
        row.setAlignment(Pos.TOP_LEFT);
        row.getStyleClass().add("import-card-row");
        return row;
    }

    /// Shared dialog surface for message cards: a scroll pane holding the
    /// [body], capped at 460px and shrinking to shorter content, with the
    /// stylesheet's `.message-box` chrome.
    private static void styleContent(Alert alert, VBox body) {
        // Clears the standard header and icon so that only the custom body shows.
        alert.setHeaderText(null);
        alert.setGraphic(null);
        ScrollPane scroll = new ScrollPane(body);
        // Fitting to width without a horizontal bar makes labels wrap instead of scrolling
        // sideways.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("message-scroll");
        scroll.setMaxHeight(460);
        // Deferred so that the body can be measured once it is in the scene. The body's height is
        // taken at width 500 and capped at 460. For example, a body preferring 300 gets a 300
        // viewport, while one preferring 900 gets 460 and scrolls.
        javafx.application.Platform.runLater(() -> scroll.setPrefViewportHeight(
                Math.min(460, body.prefHeight(500))));
        alert.getDialogPane().setContent(scroll);
        alert.getDialogPane().getStyleClass().add("message-box");
        // Card surfaces are wider and resizable.
        alert.getDialogPane().setPrefWidth(540);
        alert.setResizable(true);
    }

    /// The message body: an optional title, the first non-blank line as
    /// text and any further lines as notes in a group.
    static VBox messageContent(String title, String message) {
        VBox body = new VBox(12);
        body.getStyleClass().add("message-body");
        if (title != null && !title.isBlank()) {
            Label h = new Label(title);
            h.getStyleClass().add("message-title");
            h.setWrapText(true);
            body.getChildren().add(h);
        }
        List<String> lines = new ArrayList<>();
        // Splits on any line break, drops blank lines and strips the rest. For example,
        // "Saved.\n\n  Two skipped\nSee log" gives the text "Saved." and the notes "Two skipped"
        // and "See log". A null message adds nothing beyond the title.
        for (String l : (message == null ? "" : message).split("\\R")) {
            if (!l.isBlank()) {
                lines.add(l.strip());
            }
        }
        if (!lines.isEmpty()) {
            body.getChildren().add(messageText(lines.get(0), "message-text"));
        }
        if (lines.size() > 1) {
            // Every line after the first goes into one group as a note row.
            Node[] rows = new Node[lines.size() - 1];
            for (int i = 1; i < lines.size(); i++) {
                rows[i - 1] = messageText(lines.get(i), "message-note");
            }
            body.getChildren().add(UI.group(null, rows));
        }
        return body;
    }

    private static Label messageText(String text, String style) {
        Label l = new Label(text);
        l.setWrapText(true);
        l.setMaxWidth(Double.MAX_VALUE);
        // Keeps a wrapped label from being squeezed shorter than its text inside the `VBox`.
        l.setMinHeight(Region.USE_PREF_SIZE);
        l.getStyleClass().add(style);
        return l;
    }
}
