/*
 * Builds the library settings pane: a catalog address field, a status line with reload and cache
 * controls, an account section and a folder and library summary. Edits to the address reach
 * `apply()` on Enter, on losing focus, after 900 ms without typing, or when the pane leaves its
 * scene; `apply()` reloads only when the stripped text differs from the stored address.
 * `refresh()` redraws every derived text from the model and is registered as a library listener
 * only while the pane sits in a scene. The account section exists only while the library uses a
 * server.
 */
package com.evmevik.burin.desktop.library;

import com.evmevik.burin.core.catalog.CatalogClient;
import com.evmevik.burin.desktop.model.LibraryModel;
import com.evmevik.burin.desktop.panels.HistoryPanel;
import com.evmevik.burin.desktop.panels.UI;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import javafx.animation.PauseTransition;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/// Settings that belong to the library: the catalog address, the catalog cache, the disk folder and what the library stores.
public final class LibrarySettingsPane extends VBox {
    private final LibraryModel library;
    private final LibrarySettings settings;

    private final TextField address = new TextField();
    private final Label status = UI.caption("");
    private final Label cacheText = UI.caption("");
    private final Button clear;
    private final VBox accountBox = new VBox();
    private final Label libraryText = UI.caption("");
    /// Reloads the catalog after you stop typing, so the status updates without losing focus or pressing Enter.
    private final PauseTransition typing = new PauseTransition(Duration.millis(900));

    /// The *Account* section, created on first use: it needs the server library's session, and a settings pane over a folder catalog never asks for one.
    private LibraryAccountSection account;

    /**
     * Lays out three stacked groups, 18 px apart: the catalog controls, the account box and the
     * library summary.
     */
    public LibrarySettingsPane(final LibraryModel library) {
        super(18);
        this.library = library;
        this.settings = library.settings;
        setPadding(new Insets(20));
        setPrefWidth(520);

        address.setPromptText("https://catalog.example/");
        address.setText(settings.catalogAddress());
        // An overridden address cannot be edited, so no typing, focus change or Enter reaches
        // `apply()` with a new value from here.
        address.setDisable(settings.overridden);
        address.setOnAction(e -> apply());
        // Each keystroke restarts the 900 ms pause, so the reload fires once, after typing stops.
        address.textProperty().addListener((observable, oldText, newText) -> typing.playFromStart());
        address.focusedProperty().addListener((observable, wasFocused, focused) -> {
            if (!focused) {apply();}
        });
        typing.setOnFinished(e -> apply());

        final var help = UI.caption(helpText(settings.overridden));
        // `refresh` runs once the reload completes, so the status shows the new result rather than
        // "Loading…".
        final Button reloadButton = UI.button("Reload Catalog", () -> library.reload(true).thenRun(this::refresh));
        // A failed cache clear is swallowed. The first `refresh()` shows the new cache size at
        // once; the reload then fetches again, and the second refresh shows its outcome.
        clear = UI.button("Clear", () -> {
            try {library.clearCache();} catch (final RuntimeException ignored) {}
            refresh();
            library.reload(true).thenRun(this::refresh);
        });
        final var spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        final var cacheRow = new HBox(8, reloadButton, spacer, cacheText, clear);
        cacheRow.setAlignment(Pos.CENTER_LEFT);

        help.setMaxWidth(Double.MAX_VALUE);
        status.setMaxWidth(Double.MAX_VALUE);
        final var notes = new VBox(4, help, status);
        final var catalog = UI.group("Catalog", fieldRow("Catalog address", address), notes, cacheRow);

        final var folder = new Label(library.store.root.toString());
        folder.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        folder.setStyle("-fx-font-size: 11px;");
        folder.getStyleClass().add("secondary");
        folder.setMinWidth(0);
        folder.setMaxWidth(Double.MAX_VALUE);
        folder.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(folder, Priority.ALWAYS);
        final Button show = UI.button("Show Folder", () -> {
            // The folder is created first so there is something to open; if that fails, opening is
            // still attempted.
            try {Files.createDirectories(library.store.root);} catch (final IOException ignored) {}
            Links.open(library.store.root.toUri());
        });
        final Label folderLabel = new Label("Folder");
        folderLabel.getStyleClass().add("form-label");
        // `Double.NEGATIVE_INFINITY` is `Region.USE_PREF_SIZE`, so the label keeps its full width;
        // the path label, with a minimum width of 0, shrinks instead and elides its middle.
        folderLabel.setMinWidth(Double.NEGATIVE_INFINITY);
        final var folderRow = new HBox(12, folderLabel, folder, show);
        folderRow.setAlignment(Pos.CENTER_LEFT);
        libraryText.setMaxWidth(Double.MAX_VALUE);
        final var mine = UI.group("My Library", folderRow, libraryText);

        // The account box takes layout space only while it holds the section, so no 18 px gap
        // appears for a static catalog.
        accountBox.managedProperty().bind(Bindings.isNotEmpty(accountBox.getChildren()));
        getChildren().addAll(catalog, accountBox, mine);

        final Runnable listener = this::refresh;
        sceneProperty().addListener((observable, oldScene, scene) -> {
            // Leaving the scene, for example when the window closes within the 900 ms pause,
            // commits pending text through `apply()`. It also stops refreshes of a pane nobody
            // sees.
            if (scene != null) {library.addListener(listener);} else {library.removeListener(listener); apply();}
        });
        refresh();
    }

    private static HBox fieldRow(final String label, final Node field) {return UI.fieldRow(label, field);}

    /// What the *Catalog address* field should say: no text reads as the built-in catalog, a fixed `BURIN_CATALOG` says so instead.
    static String helpText(final boolean overridden) {
        return overridden
            ? "Set by BURIN_CATALOG for this launch."
            : "Leave empty for the starter catalog built into Makivo. Enter a Makivo Library server's address (for example http://localhost:8080) to search it, sign in and share designs. A static catalog is a folder with an index.json served by any web host; build one from a folder of SVG, DXF or EPS files with the burin-catalog tool (see docs/CATALOG.md).";
    }

    /// The catalog's status line. Nothing loaded and nothing loading means an empty status, which hides the row.
    public static String status(final LibraryModel library) {
        if (library.loading()) {return "Loading…";}
        if (library.loadError() != null) {return library.loadError();}
        if (library.usesServer() && library.server() != null) {return "Connected to the Library server at " + library.server().baseURL;}
        final var l = library.loaded();
        if (l != null) {return l.index().name + ": " + l.index().entries.size() + " designs" + (l.fromCache() ? " (from the last download)" : "");}
        return "";
    }

    private void apply() {
        typing.stop(); // manual or pending, whichever fires first does the one reload
        final String newAddress = address.getText().strip();
        // Whichever trigger fires second finds the address already saved and returns, so each
        // change reloads only once.
        if (newAddress.equals(settings.catalogAddress())) {return;}
        settings.setCatalogAddress(newAddress);
        library.reload(true).thenRun(this::refresh);
    }

    /// What this device calls itself in the library's text.
    private static String deviceName() {
        // An `os.name` containing "mac" in any case gives "Mac"; anything else, including a
        // missing property, gives "computer".
        final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("mac") ? "Mac" : "computer";
    }

    public void refresh() {
        final String s = status(library);
        status.setText(s);
        status.setVisible(!s.isEmpty());
        // An empty status is also unmanaged, so its row takes no space in the notes box.
        status.setManaged(!s.isEmpty());
        final long bytes = library.cacheSize();
        cacheText.setText("Downloaded files: " + HistoryPanel.fileSize(bytes));
        // With nothing downloaded there is nothing to clear.
        clear.setDisable(bytes == 0);
        libraryText.setText(library.items().size() + " designs and " + library.favorites().size()
                + " favorites, saved on this " + deviceName()
                + ". Each item has an id and a modification date, so a future account sync can merge libraries.");
        if (!library.usesServer()) {
            // A static catalog has nothing to sign in to: the section and its sessions should not exist at all.
            if (account != null) {
                account = null;
                accountBox.getChildren().clear();
            }
            return;
        }
        // The section is built once and reused; every refresh then updates it.
        if (account == null) {
            account = new LibraryAccountSection(library);
            accountBox.getChildren().setAll(account);
        }
        account.refresh();
    }
}
