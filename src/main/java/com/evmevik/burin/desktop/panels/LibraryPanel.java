/*
 * Builds the design library side panel: a segmented picker for the library source, a search field,
 * and a content box that is rebuilt from the state of the shared LibraryModel. The controls only
 * write into library fields and then call library.changed(); refresh reads that state back. Each
 * refresh first starts any background work whose inputs changed (catalog load, server search,
 * favorites), each tracked by a last-seen key. It then builds a signature string of everything the
 * content shows and rebuilds the content only when that string differs. The catalog and favorites
 * sources share one section builder and the personal library has its own.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.catalog.CatalogCategory;
import com.evmevik.burin.core.catalog.CatalogClient;
import com.evmevik.burin.core.catalog.CatalogEntry;
import com.evmevik.burin.core.catalog.CatalogIndex;
import com.evmevik.burin.core.catalog.CatalogLicense;
import com.evmevik.burin.core.catalog.CloudDesign;
import com.evmevik.burin.core.catalog.LibraryDesign;
import com.evmevik.burin.desktop.library.DesignCard;
import com.evmevik.burin.desktop.library.LibraryItemDetail;
import com.evmevik.burin.desktop.library.LibraryPlacement;
import com.evmevik.burin.desktop.library.LibrarySearchField;
import com.evmevik.burin.desktop.model.AlertMessage;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.Dialogs;
import com.evmevik.burin.desktop.model.LibraryModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/// Adds catalog and library designs to the workspace.
public final class LibraryPanel extends VBox {
    /**
     * Shared app state; also the target of place, alert and changed calls made by the panel's
     * buttons.
     */
    private final AppModel model;
    private final LibraryModel library;

    /**
     * One toggle per LibraryModel.Source, each carrying its Source as user data, so refresh can
     * reselect the toggle by identity.
     */
    private final ToggleGroup sourceGroup = new ToggleGroup();
    private final LibrarySearchField search;
    /**
     * The only child that is cleared and refilled on a rebuild; the picker and search field stay
     * in place.
     */
    private final VBox content = new VBox(10);

    /// Inputs captured by the last rebuild; a matching signature skips the
    /// rebuild.
    private String signature = "";

    /// Keys we've already kicked off work for, so each refresh doesn't
    /// restart it.
    private String loadKey;
    /**
     * Start empty rather than null, so the first refresh starts a server search or favorites load
     * only when the model's key is non-empty. loadKey starts null, so a null catalog address on
     * the first refresh starts no load.
     */
    private String searchKey = "";
    private String favoritesKey = "";

    public LibraryPanel(AppModel model) {
        super(10);
        this.model = model;
        this.library = model.library;
        getStyleClass().add("panel");

        HBox picker = new HBox();
        picker.getStyleClass().add("segmented");
        // The segments follow the declaration order of Source.values().
        for (LibraryModel.Source s : LibraryModel.Source.values()) {
            var b = new ToggleButton(s.rawValue);
            b.setToggleGroup(sourceGroup);
            b.setUserData(s);
            b.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(b, Priority.ALWAYS);
            // The toggle does not rebuild anything itself; the new source reaches the content
            // through library.changed().
            b.setOnAction(e -> {
                library.source = s;
                library.changed();
            });
            picker.getChildren().add(b);
        }

        // Every text change from the search field is stored as the query and announced the same
        // way as a source change.
        search = new LibrarySearchField(text -> {
            library.query = text;
            library.changed();
        });

        getChildren().addAll(UI.sectionHeader("Design Library"), picker, search, content);
        // Runs once so the toggles, search text and first section match the model before the panel
        // is shown.
        refresh();
    }

    /**
     * Syncs the picker and search field on every call, even when the content is not rebuilt. The
     * placeholder text depends on the source.
     */
    public void refresh() {
        sourceGroup.getToggles().forEach(t -> t.setSelected(t.getUserData() == library.source));
        search.set(library.query, library.source == LibraryModel.Source.mine
                ? "Search My Library" : "Search designs");

        // Runs before the signature check, so background work still starts when nothing visible
        // has changed.
        runTasks();

        var sig = signature();
        // A matching signature means the current nodes already show this state. Skipping the
        // rebuild keeps scroll position and focus from being reset.
        if (sig.equals(signature)) return;
        signature = sig;

        content.getChildren().clear();
        switch (library.source) {
            case catalog -> catalogSection(library.entries(), false);
            case favorites -> catalogSection(library.favoriteEntries(), true);
            case mine -> mineSection();
        }
    }

    // Tasks

    private void runTasks() {
        // A catalog load starts only when the address differs from the last one seen. Changing the
        // address in settings therefore triggers one new load, while repeated refreshes do not.
        var address = library.settings.catalogAddress();
        if (!Objects.equals(address, loadKey)) {
            loadKey = address;
            // After loading, a pending placeOnLoad id is looked up. It is cleared only when the
            // lookup finds an entry, so an unknown id stays pending.
            library.loadIfNeeded().thenRun(() -> {
                var id = library.placeOnLoad;
                if (id == null) return;
                library.lookUp(id).thenAccept(entry -> {
                    if (entry == null) return;
                    library.placeOnLoad = null;
                    library.selectedEntryID = id;
                    model.place(entry);
                });
            });
        }

        // The key is recorded even when no server is used. Switching to a server later with the
        // same key does not search until the key changes.
        String key = library.serverSearchKey();
        if (!key.equals(searchKey)) {
            searchKey = key;
            if (library.usesServer()) library.searchServer();
        }

        // Outside the favorites source, or without a server, the key collapses to an empty string.
        // Leaving favorites and coming back therefore makes the key change again and reloads
        // favorites.
        var fav = library.usesServer() && library.source == LibraryModel.Source.favorites
                ? library.serverSearchKey() : "";
        if (!fav.equals(favoritesKey)) {
            favoritesKey = fav;
            if (!fav.isEmpty()) library.loadFavorites();
        }
    }

    /**
     * Joins every input the visible content depends on with "|". Lists are mostly represented by
     * size or toString. identityHashCode makes a freshly loaded catalog count as different even
     * when its name and entry count match the old one. The thumbnail count lets a newly arrived
     * preview trigger a rebuild: if 3 of 10 cards had images and a fourth arrives, the count goes
     * from 3 to 4 and the signature changes.
     */
    private String signature() {
        var l = library.loaded();
        return String.join("|", Arrays.asList(
                library.source.name(), library.query,
                String.valueOf(library.category), String.valueOf(library.commercialOnly),
                String.valueOf(library.selectedEntryID), String.valueOf(library.selectedItemID),
                likeState(),

                String.valueOf(library.busy), String.valueOf(library.loading()),
                String.valueOf(library.loadError()),

                l == null ? "-" : l.index().name + l.index().entries.size() + l.fromCache() + l.warning()
                        + System.identityHashCode(l),

                String.valueOf(library.results().size()), String.valueOf(library.nextCursor()),
                String.valueOf(library.searching()),
                String.valueOf(library.account()), String.valueOf(library.remoteFavorites().size()),

                String.valueOf(library.items()), String.valueOf(library.favorites().size()),
                String.valueOf(thumbCount()),

                model.units().name(), String.valueOf(model.selection().isEmpty()),
                String.valueOf(model.project().paths.isEmpty()),

                // Recommended bits depend on the tool list.
                String.valueOf(model.toolLibrary.tools().size())));
    }

    /**
     * Liked state and like count of the selected entry's server design, as shown by its detail.
     */
    private String likeState() {
        // Returns "-" when nothing is selected or the server has no record of the design,
        // otherwise liked and count, for example "true:12".
        CatalogEntry e = library.selectedEntry();
        CloudDesign c = e == null ? null : library.cloudDesign(e);
        return c == null ? "-" : c.liked + ":" + c.likes;
    }

    /**
     * Counts previews already available for the list the current source shows; for example,
     * favorites counts over favoriteEntries, not over the whole catalog.
     */
    private int thumbCount() {
        int n = 0;
        if (library.source == LibraryModel.Source.mine) {
            for (var d : library.libraryItems()) {
                if (library.thumbnail(d) != null) n++;
            }
        } else {
            for (var e : library.source == LibraryModel.Source.catalog ? library.entries() : library.favoriteEntries()) {
                if (library.thumbnail(e) != null) n++;
            }
        }
        return n;
    }

    // Pieces

    private void add(Node... nodes) {
        content.getChildren().addAll(nodes);
    }

    /**
     * Reacts only to exceptional completion. The unwrapped cause becomes the model's alert, and
     * model.changed() lets the app show it.
     */
    private void alertOnFailure(CompletableFuture<?> f, String title) {
        f.whenComplete((v, e) -> {
            if (e != null) {
                model.alert = new AlertMessage(title, message(LibraryModel.cause(e)));
                model.changed();
            }
        });
    }

    /**
     * Falls back to the exception's simple class name, such as "IOException", when the message is
     * null or empty.
     */
    static String message(Throwable e) {
        String s = e.getMessage();
        return s != null && !s.isEmpty() ? s : e.getClass().getSimpleName();
    }

    private void openSettings() {
        library.openSettings.run();
    }

    // Catalogs

    private void catalogSection(List<CatalogEntry> entries, boolean favorites) {
        // The status row is added first, even when no index has loaded yet. In that case only the
        // status row is shown.
        statusRow();
        CatalogIndex index = library.index();
        if (index == null) return;

        var categories = new MenuButton("⏷  " + (library.category == null
                ? "All Categories" : index.categoryName(library.category)));
        categories.getStyleClass().add("borderless");
        var all = new MenuItem("All Categories");
        all.setOnAction(e -> {
            library.category = null;
            library.changed();
        });
        categories.getItems().addAll(all, new SeparatorMenuItem());
        // Category items are listed in DisplayOrder by name after a fixed "All Categories" item
        // that clears the filter.
        for (var c : DisplayOrder.sorted(index.allCategories(), CatalogCategory::name)) {
            var i = new MenuItem(c.name());
            i.setOnAction(e -> {
                library.category = c.id();
                library.changed();
            });
            categories.getItems().add(i);
        }
        var forSale = new CheckBox("For sale");
        forSale.setSelected(library.commercialOnly);
        forSale.setTooltip(new Tooltip("Only designs whose license allows selling what you make"));
        forSale.setOnAction(e -> {
            library.commercialOnly = forSale.isSelected();
            library.changed();
        });
        add(row(categories, spacer(), forSale));

        CatalogEntry sel = library.selectedEntry();
        // The detail appears only when the selected entry is also in the list being shown, so a
        // selection filtered out by the query or category hides its detail.
        if (sel != null && entries.stream().anyMatch(e -> e.id.equals(sel.id))) {
            add(entryDetail(sel), new Separator());
        }

        // Favorites tells an empty favorites list (no query, no category) apart from filters
        // matching nothing. A spinner is added while a search is still running.
        if (entries.isEmpty()) {
            add(UI.caption(favorites
                    ? (library.query.isEmpty() && library.category == null
                    ? "No favorites yet. Click the star on a design to keep it here."
                    : "No favorites match.")
                    : "No designs match."));
            if (library.searching()) add(spinner());
            return;
        }

        // Only server-backed catalog lists page; favorites never show "+" or the more button. For
        // example, 20 entries with a cursor give "20+ designs", 1 entry without a cursor gives "1
        // design", and 1 with a cursor gives "1+ designs".
        boolean more = !favorites && library.nextCursor() != null;
        add(UI.caption(entries.size() + (more ? "+" : "") + " design"
                + (entries.size() == 1 && !more ? "" : "s")));

        var grid = grid();
        for (var e : entries) {
            // Asked for on every rebuild. The card gets whatever thumbnail exists now, possibly
            // null; a later arrival changes thumbCount and so the signature.
            library.requestThumbnail(e);
            var card = new DesignCard(e.title, e.sizeText(model.units()),
                    library.thumbnail(e), e.id.equals(library.selectedEntryID),
                    library.isFavorite(e));
            Tooltip.install(card, new Tooltip(e.summary.isEmpty() ? e.title : e.summary));
            // Only the primary button selects. A double click also places the entry, and both
            // clicks pass through the selection before library.changed().
            card.setOnMouseClicked(ev -> {
                if (ev.getButton() != MouseButton.PRIMARY) return;
                library.selectedEntryID = e.id;
                if (ev.getClickCount() == 2) model.place(e);
                library.changed();
            });
            grid.getChildren().add(card);
        }
        add(grid);

        if (more) {
            var next = UI.button("Show More Designs", () -> library.loadMore());
            next.getStyleClass().add("small");
            // Disabled while a search runs, so the next page is not requested twice.
            next.setDisable(library.searching());
            add(next);
        }
    }

    private void statusRow() {
        // The branches are checked in priority order: loading, then load error, then a
        // server-backed catalog, then a plain catalog index. When none applies, nothing is added.
        CatalogClient.Loaded loaded = library.loaded();
        if (library.loading()) {
            add(row(spinner(), UI.caption("Loading catalog…")));
        } else if (library.loadError() != null) {
            var err = new Label("⚠  " + library.loadError());
            err.setWrapText(true);
            err.getStyleClass().add("error-text");
            err.setStyle("-fx-font-size: 11px;");
            var again = small("Try Again", () -> library.reload(true));
            var settings = small("Settings…", this::openSettings);
            add(err, row(again, settings));
        } else if (loaded != null && library.usesServer()) {
            // The subtitle shows the signed-in account, otherwise the server's display name with a
            // not-signed-in note, otherwise nothing.
            String sub = library.account() != null
                    ? "Signed in as " + library.account().displayName()
                    : library.server() != null
                    ? LibraryPanel.serverName(library.server().baseURL) + " · not signed in" : "";
            var r = row(titleBlock(loaded.index().name, sub), spacer());
            if (library.searching()) r.getChildren().add(spinner());
            if (library.account() == null) r.getChildren().add(small("Sign In…", this::openSettings));
            r.getChildren().addAll(
                    icon("↻", "Check for new designs", () -> library.reload(true)),
                    icon("⚙", "Library server and account (Settings → Library)", this::openSettings));
            add(r);
        } else if (loaded != null) {
            int n = loaded.index().entries.size();
            // For a plain index, the subtitle shows the entry count, plus the update value when
            // the index has one.
            String sub = library.settings.usesBuiltIn()
                    ? "Built into Makivo · " + n + " designs"
                    : n + " designs"
                    + (loaded.index().updated != null ? " · updated " + loaded.index().updated : "");
            var r = row(titleBlock(loaded.index().name, sub), spacer());
            if (!library.settings.usesBuiltIn()) {
                // No refresh button for the built-in index.
                r.getChildren().add(icon("↻", "Check for new designs", () -> library.reload(true)));
            }
            r.getChildren().add(icon("⚙", "Catalog address (Settings → Library)", this::openSettings));
            add(r);
            // A loaded catalog carrying a warning is shown with a note that it is the last
            // downloaded copy.
            if (loaded.warning() != null) {
                var w = new Label("Showing the last downloaded copy: " + loaded.warning());
                w.setWrapText(true);
                w.getStyleClass().add("warning-text");
                w.setStyle("-fx-font-size: 10px;");
                add(w);
            }
        }
    }

    /// Lines describing a design: who made it and its license, then its
    /// size, format and whether it carries toolpaths.
    public static List<String> entryFacts(CatalogEntry e, CloudDesign cloud, Units units) {
        // Always returns exactly two lines. The first is the credit and license, for example "by
        // <creator> (@<handle>) · <license name>"; the handle part needs a server record with a
        // non-empty handle. The second line joins the size, the format in upper case and an
        // optional toolpaths note, skipping null or empty parts. It can be an empty string when
        // all three are missing.
        List<String> out = new ArrayList<>();
        List<String> who = new ArrayList<>();
        if (!e.creator.isEmpty()) {
            // The creator's handle is added when the server knows the design.
            who.add("by " + e.creator
                    + (cloud != null && !cloud.creatorHandle.isEmpty()
                    ? " (@" + cloud.creatorHandle + ")" : ""));
        }
        who.add(CatalogLicense.name(e.license));
        out.add(String.join(" · ", who));

        List<String> what = new ArrayList<>();
        for (String s : Arrays.asList(e.sizeText(units), e.format.toUpperCase(Locale.ROOT),
                e.hasToolpaths ? "with toolpaths" : null)) {
            if (s != null && !s.isEmpty()) what.add(s);
        }
        out.add(String.join(" · ", what));
        return out;
    }

    private VBox entryDetail(CatalogEntry e) {
        var box = new VBox(4);
        var title = new Label(e.title);
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");
        title.setWrapText(true);
        box.getChildren().add(title);

        CloudDesign cloud = library.cloudDesign(e);
        for (String s : entryFacts(e, cloud, model.units())) {
            box.getChildren().add(UI.caption(s));
        }

        if (!e.summary.isEmpty()) {
            var sum = new Label(e.summary);
            sum.setWrapText(true);
            sum.setStyle("-fx-font-size: 11px;");
            box.getChildren().add(sum);
        }
        if (!e.tags.isEmpty()) {
            box.getChildren().add(UI.caption(String.join(" ",
                    e.tags.stream().map(t -> "#" + t).toList())));
        }
        if (!e.bits.isEmpty()) {
            box.getChildren().add(new RecommendedBits(e.bits, model.toolLibrary.tools()));
        }
        // The checks are exclusive: a license without commercial use shows only the personal-use
        // warning, even if it also requires attribution.
        if (!CatalogLicense.allowsCommercialUse(e.license)) {
            box.getChildren().add(warning(
                    "⚠  Licensed for personal use; not for items you sell."));
        } else if (CatalogLicense.requiresAttribution(e.license)) {
            box.getChildren().add(UI.caption("Credit "
                    + (e.creator.isEmpty() ? "the creator" : e.creator)
                    + " when you share what you make."));
        }
        if (!library.canOpen(e)) {
            box.getChildren().add(warning("Needs a plugin for ." + e.format + " files."));
        }

        var add = small("⊕  Add to Design", () -> model.place(e));
        add.setDefaultButton(true);
        // Adding is blocked while the library reports a busy task or when no reader exists for the
        // entry's format. The keep button below uses the same rule.
        add.setDisable(library.busy != null || !library.canOpen(e));
        boolean fav = library.isFavorite(e);
        var star = small(fav ? "★" : "☆",
                () -> alertOnFailure(library.toggleFavorite(e), "Couldn't change favorites"));
        star.setTooltip(new Tooltip(fav ? "Remove from favorites" : "Add to favorites"));
        var buttons = row(add, star);
        // The like button exists only when the server has a record of the design. Its tooltip asks
        // the user to sign in when there is no account.
        if (cloud != null) {
            var like = small((cloud.liked ? "♥ " : "♡ ") + cloud.likes,
                    () -> alertOnFailure(library.toggleLike(e), "Couldn't like " + e.title));
            like.setTooltip(new Tooltip(library.account() == null ? "Sign in to like designs"
                    : cloud.liked ? "Unlike" : "Like"));
            buttons.getChildren().add(like);
        }
        boolean saved = library.savedItem(e) != null;
        var keep = small(saved ? "✓" : "⤓",
                () -> alertOnFailure(library.saveToLibrary(e), "Couldn't save " + e.title));
        keep.setTooltip(new Tooltip(saved
                ? "Saved in My Library" : "Keep a copy in My Library (works offline)"));
        keep.setDisable(library.busy != null || !library.canOpen(e));
        buttons.getChildren().add(keep);
        box.getChildren().add(buttons);
        // The busy value doubles as the status text shown next to the spinner.
        if (library.busy != null) box.getChildren().add(row(spinner(), UI.caption(library.busy)));
        return box;
    }

    /// What to call a library in the UI: the host and port, plus the path
    /// when it is more than the root.
    public static String serverName(URI url) {
        // For example, a URI with host "host", port 8443 and path "/lib" gives "host:8443/lib". A
        // path of "/" is dropped because its length is 1, and a missing port (-1) adds nothing. A
        // URI without a host falls back to its full string.
        String host = url.getHost() != null ? url.getHost() : url.toString();
        String path = url.getPath() == null ? "" : url.getPath();
        return host + (url.getPort() >= 0 ? ":" + url.getPort() : "")
                + (path.length() > 1 ? path : "");
    }

    // My library

    private void mineSection() {
        var addFiles = new MenuButton("＋  Add Files or Folder…");
        addFiles.getStyleClass().add("small");
        addFiles.setTooltip(new Tooltip("Copy SVG, DXF, EPS or project files into My Library"));
        var files = new MenuItem("Add Files…");
        files.setOnAction(ev -> model.addFilesToLibrary());
        var folder = new MenuItem("Add Folder…");
        folder.setOnAction(ev -> LibraryPlacement.addFolderToLibrary(model));
        addFiles.getItems().addAll(files, folder);

        // The label and the confirmation text in askSaveTitle both follow whether anything is
        // selected. The button is disabled when the project has no paths at all.
        var save = small(model.selection().isEmpty() ? "⤓  Save Job…" : "⤓  Save Selection…",
                this::askSaveTitle);
        save.setDisable(model.project().paths.isEmpty());
        save.setTooltip(new Tooltip(
                "Keep the selected vectors (or the whole job) as a design you can add again"));
        add(row(addFiles, save));

        List<LibraryDesign> items = library.libraryItems();
        LibraryDesign it = library.selectedItem();
        // As in the catalog, the detail shows only when the selected item is in the filtered list.
        // Sharing passes a null owner window when the panel is not in a scene.
        if (it != null && items.stream().anyMatch(other -> other.id.equals(it.id))) {
            add(new LibraryItemDetail(model, it, () -> confirmRemove(it),
                    () -> ShareDesignDialog.show(getScene() == null ? null : getScene().getWindow(),
                            library, it)),
                    new Separator());
        }

        if (items.isEmpty()) {
            // libraryItems() is the list shown; items() decides whether the library is truly empty
            // (intro text) or only the filter matched nothing.
            add(UI.caption(library.items().isEmpty()
                    ? "Your own designs live here: files you add, selections you save, "
                    + "and copies of catalog designs. They stay on this computer."
                    : "No designs match."));
            return;
        }
        add(UI.caption(items.size() + " design" + (items.size() == 1 ? "" : "s")));

        var grid = grid();
        for (var d : items) {
            library.requestThumbnail(d);
            var card = new DesignCard(d.title, d.sizeText(model.units()),
                    library.thumbnail(d), d.id.equals(library.selectedItemID), false);
            card.setOnMouseClicked(ev -> {
                if (ev.getButton() != MouseButton.PRIMARY) return;
                library.selectedItemID = d.id;
                if (ev.getClickCount() == 2) model.place(d);
                library.changed();
            });
            var place = new MenuItem("Add to Design");
            place.setOnAction(e -> model.place(d));
            var remove = new MenuItem("Remove…");
            remove.setOnAction(e -> confirmRemove(d));
            var menu = new ContextMenu(place, new SeparatorMenuItem(), remove);
            // Each card gets its own context menu with the same place and remove actions that the
            // click and the detail view offer.
            card.setOnContextMenuRequested(
                    ev -> menu.show(card, ev.getScreenX(), ev.getScreenY()));
            grid.getChildren().add(card);
        }
        add(grid);
    }

    private void askSaveTitle() {
        // Prefills the job's name unless it is "Untitled", in which case the field starts empty.
        // Cancelling the modal dialog saves nothing, and the entered title is passed as typed.
        var d = new TextInputDialog(
                "Untitled".equals(model.project().job.name) ? "" : model.project().job.name);
        d.setTitle("Save to My Library");
        d.setHeaderText(model.selection().isEmpty()
                ? "All vectors in the job will be saved as one design."
                : "The selected vectors will be saved as one design.");
        d.setContentText("Title");
        if (getScene() != null) d.initOwner(getScene().getWindow());
        d.showAndWait().ifPresent(model::saveSelectionToLibrary);
    }

    private void confirmRemove(LibraryDesign it) {
        // Removal happens only from the destructive button. Cancel carries no action, and the
        // confirmation explains that placed copies stay.
        model.dialogs.confirm("Remove “" + it.title + "” from My Library?",
                "The saved copy and its preview are deleted. Designs already placed "
                        + "in jobs are not affected.", List.of(
                        new Dialogs.Button("Remove", Dialogs.Button.Role.destructive, () -> {
                            try {
                                library.remove(it);
                            } catch (RuntimeException ignored) {
                                // A failed removal is ignored here.
                            }
                        }),
                        new Dialogs.Button("Cancel", Dialogs.Button.Role.cancel)));
    }

    // Layout helpers

    /// A tile grid with a fixed wrap width.
    private static FlowPane grid() {
        // Cards flow into rows with 8-pixel gaps, wrapping at a preferred width of 216.
        var g = new FlowPane(8, 8);
        g.setPrefWrapLength(216);
        return g;
    }

    private static HBox row(Node... nodes) {
        // Every row built by the panel uses 6-pixel spacing with its children centered vertically
        // on the left.
        var h = new HBox(6, nodes);
        h.setAlignment(Pos.CENTER_LEFT);
        return h;
    }

    private static Region spacer() {
        // Fills the free width of an HBox, pushing later children to the right edge.
        var r = new Region();
        HBox.setHgrow(r, Priority.ALWAYS);
        return r;
    }

    private static ProgressIndicator spinner() {
        var p = new ProgressIndicator();
        // Capped at 16 by 16 so a spinner fits inside a text row.
        p.setMaxSize(16, 16);
        return p;
    }

    // Small buttons show their titles literally, without mnemonic parsing.
    private static Button small(String title, Runnable action) {
        var b = UI.button(title, action);
        b.setMnemonicParsing(false);
        b.getStyleClass().add("small");
        return b;
    }

    private static Button icon(String glyph, String help, Runnable action) {
        // Glyph-only buttons rely on their tooltip to say what they do.
        var b = UI.button(glyph, action);
        b.getStyleClass().add("borderless");
        b.setTooltip(new Tooltip(help));
        return b;
    }

    /**
     * Used for the catalog name with its account or count line in the status row.
     */
    private static VBox titleBlock(String title, String subtitle) {
        var t = new Label(title);
        t.setStyle("-fx-font-size: 12px;");
        var s = new Label(subtitle);
        s.getStyleClass().add("caption");
        s.setStyle("-fx-font-size: 10px;");
        return new VBox(1, t, s);
    }

    private static Label warning(String text) {
        // Same warning style as the stale-copy note but at 11px, used for license and plugin
        // warnings in the detail.
        var l = new Label(text);
        l.setWrapText(true);
        l.getStyleClass().add("warning-text");
        l.setStyle("-fx-font-size: 11px;");
        return l;
    }
}
