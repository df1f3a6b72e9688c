package com.evmevik.burin.desktop.library;

import com.evmevik.burin.core.PlacedImage;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.TextBlock;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.catalog.CatalogEntry;
import com.evmevik.burin.core.catalog.CatalogError;
import com.evmevik.burin.core.catalog.LibraryDesign;
import com.evmevik.burin.core.extensions.ImportNote;
import com.evmevik.burin.core.extensions.ImporterRegistry;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.toolpaths.ImportedMoves;
import com.evmevik.burin.core.toolpaths.ImportedMovesStrategy;
import com.evmevik.burin.desktop.model.AlertMessage;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.Dialogs;
import com.evmevik.burin.desktop.model.LibraryModel;
import com.evmevik.burin.desktop.model.TextGeometry;
import com.evmevik.burin.desktop.model.ViewMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Places library designs onto the canvas, centered on the material, together with
 * the models, images, layers and toolpaths a project file carries, and manages the
 * files in My Library.
 */
public final class LibraryPlacement {
    private LibraryPlacement() {}

    // --- placement ------------------------------------------------------

    /**
     * Imports a design file, centers it on the material (scaling a plain design down
     * when it does not fit) and adds it to the project. Returns the placed paths.
     */
    public static List<VectorPath> placeDesign(AppModel m, byte[] data, String format, String title) {
        String ext = format.toLowerCase(Locale.ROOT);
        var importer = m.plugins.importers.importer(ext);
        if (importer == null) throw CatalogError.noImporter(ext);

        var r = importer.importVectors(data, title + "." + ext, m.project().job.units);

        var groupID = UUID.randomUUID();
        var idMap = new HashMap<UUID, UUID>();
        List<VectorPath> paths = new ArrayList<>();
        for (var p : r.paths) {
            var q = p.copy();
            var id = UUID.randomUUID();
            // The map goes from the file's own path IDs to fresh ones. Models, images and toolpath
            // path lists are translated through it below, so it must hold every imported path
            // before those loops run.
            idMap.put(p.id, id);
            q.id = id;
            q.groupID = groupID;
            paths.add(q);
        }
        var text = TextGeometry.importedText(r.textBlocks);
        paths.addAll(text.paths());

        var b = Rect2.empty;
        for (var p : paths) b = b.union(p.bounds());
        // Text paths count toward the bounds as well, so a file that holds only text still places.
        // A file with no usable geometry fails before anything is changed.
        if (paths.isEmpty() || b.isEmpty()) throw CatalogError.noVectors(title);

        // Adopt the file's suggested job setup only while the document is still empty.
        var s = r.suggestedJob;
        // Checked against the project as it was before this import, so placing a design into a
        // document that already has content never resets the job.
        if (s != null && m.project().paths.isEmpty() && m.project().toolpaths.isEmpty()) {
            m.mutate("Job setup from " + title, p -> {
                p.job.name = title;
                p.job.units = s.units();
                p.job.width = s.width();
                p.job.height = s.height();
                p.job.thickness = s.thickness();
                if (s.species() != null) p.job.species = s.species();
            });
        }

        // A project that is too big is placed at its real size with a note; a plain
        // design that is too big is scaled down to fit the material.
        var job = m.project().job;
        var material = job.materialRect();
        var rModels = r.models != null ? r.models : List.<PlacedModel>of();
        var rToolpaths = r.toolpaths != null ? r.toolpaths : List.<ToolpathSpec>of();
        // Any suggested job, model or toolpath marks the file as a project, which is never
        // rescaled, because its toolpaths and models depend on the drawn size.
        boolean isProject = s != null || !rModels.isEmpty() || !rToolpaths.isEmpty();
        boolean fits = b.width() <= material.width() && b.height() <= material.height();
        double scale = 1.0;
        String tooBig = null;
        if (!fits) {
            if (isProject) {
                var u = job.units;
                String msg = "“%s” is %s × %s %s and the material is %s × %s %s. It was placed ".formatted(
                        title,
                        u.format(b.width()), u.format(b.height()), u.abbreviation(),
                        u.format(material.width()), u.format(material.height()), u.abbreviation())
                    + "at its real size, because a project's toolpaths and 3D model are made for that size.";
                if (s != null) {
                    var ju = s.units();
                    msg += " To cut it as designed, set Job Setup to the file's material: %s × %s × %s %s.".formatted(
                        ju.format(s.width()), ju.format(s.height()), ju.format(s.thickness()), ju.abbreviation());
                }
                tooBig = msg;
            } else {
                // The smaller of the two ratios keeps the aspect and fits both sides. The 1e-9
                // floor avoids dividing by zero when the bounds are a line with zero width or
                // height. This branch runs only when the design does not fit, so scale is always
                // below 1 here.
                scale = Math.min(
                    material.width() / Math.max(b.width(), 1e-9),
                    material.height() / Math.max(b.height(), 1e-9));
            }
        }
        // Applied right to left: move the design's center to the origin, scale about it, then move
        // it to the material's center. With scale 0.5, a 400 × 200 design centered at (200, 100)
        // on a 300 × 300 material ends up 200 × 100, centered at (150, 150).
        var t = Transform2D.translation(material.center().x(), material.center().y())
            .concatenating(Transform2D.scale(scale, scale))
            .concatenating(Transform2D.translation(-b.center().x(), -b.center().y()));
        paths.replaceAll(p -> p.transformed(t));

        var textBlocks = new ArrayList<TextBlock>();
        for (var tb : text.blocks()) {
            var c = tb.copy();
            c.origin = t.apply(c.origin);
            // Cap height is multiplied by the same factor as the paths, so the text keeps its size
            // relative to the design.
            c.capHeight = c.capHeight * scale;
            textBlocks.add(c);
        }

        // Models re-point at the fresh frame IDs; those whose frame is missing are dropped.
        var models = new ArrayList<PlacedModel>();
        for (var pm : rModels) {
            UUID frame = idMap.get(pm.frameID);
            if (frame == null) continue;
            var c = pm.copy();
            c.id = UUID.randomUUID();
            c.frameID = frame;
            models.add(c);
        }
        // Images likewise re-point at the fresh frame IDs; those whose frame is missing are dropped.
        var images = new ArrayList<PlacedImage>();
        for (var img : r.images) {
            UUID frame = idMap.get(img.frameID);
            if (frame == null) continue;
            images.add(new PlacedImage(UUID.randomUUID(), frame, img.png, img.name));
        }

        // Imported moves are moved by the same placement transform; a spec of that kind
        // without its moves is dropped. Other toolpaths keep only the paths that were placed.
        var importedMoves = new ArrayList<ImportedMoves>();
        var sealed = new HashSet<UUID>();
        Set<UUID> inLine = r.importedMovesInLine();
        var toolpaths = new ArrayList<ToolpathSpec>();
        for (var tp : rToolpaths) {
            var c = tp.copy();
            c.id = UUID.randomUUID();
            var ids = new ArrayList<UUID>();
            // Path IDs that are not in the map are dropped quietly. A non-imported-moves spec that
            // is left with no paths is skipped below.
            for (UUID id : c.pathIDs) if (idMap.containsKey(id)) ids.add(idMap.get(id));
            c.pathIDs = ids;
            if (c.kind.equals(ImportedMovesStrategy.kindID)) {
                ImportedMoves moves = null;
                if (r.importedMoves != null) {
                    // If more than one set of moves matches a spec, the last one wins.
                    for (var im : r.importedMoves) if (im.specID.equals(tp.id)) moves = im;
                }
                if (moves == null) continue;
                var placed = moves.transformed(t);
                placed.specID = c.id;
                importedMoves.add(placed);
                // Sealing is looked up by the file's spec ID but recorded under the fresh ID. That
                // is the ID the project will hold.
                if (inLine.contains(tp.id)) sealed.add(c.id);
                toolpaths.add(c);
            } else {
                if (!c.pathIDs.isEmpty()) toolpaths.add(c);
            }
        }

        // Capture the active layer before the mutation; the design is placed on it.
        UUID active = m.activeLayerID;
        m.mutate("Add " + title + " from library", p -> {
            // Layers first: the toolpaths below must resolve their layer in the layer table.
            var layerMap = p.mergeLayers(r.layers, paths, active);
            for (var v : paths) p.paths.add(v.copy());
            for (var pm : models) p.models.add(pm.copy());
            for (var pi : images) p.images.add(pi.copy());
            p.textBlocks.addAll(textBlocks);
            for (var tp : toolpaths) {
                var c = tp.copy();
                if (c.layerID != null) c.layerID = layerMap.get(c.layerID);
                p.toolpaths.add(c);
            }
            for (var im : importedMoves) p.importedMoves.add(im.copy());
            // Runs after the moves are added, so the fresh spec IDs in the set refer to entries
            // that already exist.
            p.sealImportedMoves(sealed);
        });

        var sel = new LinkedHashSet<UUID>();
        for (var v : paths) sel.add(v.id);
        m.setSelection(sel);
        m.setActiveToolID("select");
        m.viewMode = ViewMode.design; // show the placed design
        m.zoomToFitRequest += 1;
        // Compute the placed toolpaths so they show right away.
        for (var tp : toolpaths) m.compute(tp.id);

        // Tell the user when the design was not placed as drawn, plus the importer's notes.
        List<ImportNote> notes = new ArrayList<>();
        if (tooBig != null) notes.add(ImportNote.check(tooBig));
        // The percentage is rounded, so a factor of 0.996 reports as 100%.
        if (scale < 1.0) notes.add(ImportNote.imported("“%s” was scaled to %d%% to fit the material.".formatted(title, (int) Math.round(scale * 100))));
        notes.addAll(r.allNotes());
        if (!notes.isEmpty()) {
            m.alert = AlertMessage.importCard("Added " + title, notes);
        }
        m.changed();
        return paths;
    }

    /**
     * Downloads one catalog design and adds it to the canvas, showing a busy message
     * meanwhile and an alert if it fails.
     */
    public static CompletableFuture<Void> place(AppModel m, CatalogEntry entry) {
        var library = m.library;
        library.busy = "Adding " + entry.title + "…";
        m.changed();

        // handle runs on success or failure alike, so the busy message is always cleared. A throw
        // from placeDesign is caught inside the handler, so the future never completes with an
        // exception.
        return library.fileAsync(entry).handle((data, error) -> {
            library.busy = null;
            if (error != null) {
                m.alert = new AlertMessage("Couldn't add " + entry.title,
                    message(LibraryModel.cause(error)));
            } else {
                try {
                    placeDesign(m, data, entry.format, entry.title);
                } catch (RuntimeException e) {
                    m.alert = new AlertMessage("Couldn't add " + entry.title, message(e));
                }
            }
            m.changed();
            return null;
        });
    }

    /** Places one of your own saved designs onto the canvas — by file, no network. */
    public static void place(AppModel m, LibraryDesign item) {
        try {
            byte[] bytes = Files.readAllBytes(m.library.store.fileURL(item));
            placeDesign(m, bytes, item.format, item.title);
        } catch (IOException | RuntimeException e) {
            m.alert = new AlertMessage("Couldn't add " + item.title, message(e));
            m.changed();
        }
    }

    // --- file management ------------------------------------------------

    public static void saveSelectionToLibrary(AppModel m, String title) {
        // Whatever is selected, or the whole job if nothing is — so the common case
        // ("save my design") needs no selection at all.
        var paths = m.selection().isEmpty() ? m.project().paths : m.selectedPaths();
        // A document with nothing in it saves nothing and shows no message.
        if (paths.isEmpty()) return;
        try {
            var item = m.library.saveDesign(paths, title.isEmpty() ? "Untitled design" : title);
            m.library.source = LibraryModel.Source.mine;
            m.library.selectedItemID = item.id;
        } catch (RuntimeException e) {
            m.alert = new AlertMessage("Couldn't save to My Library", message(e));
        }
        m.changed();
    }

    public static void addFilesToLibrary(AppModel m) {
        // The dialog title lists every importer by name.
        List<String> names = new ArrayList<>();
        for (var i : m.plugins.importers.all()) names.add(i.name());
        var picked = m.dialogs.open(
            List.of(new Dialogs.FileType("Designs", m.plugins.importers.fileExtensions())),
            true,
            "Add designs to My Library (" + String.join(", ", names) + ")");
        if (!picked.isEmpty()) addToLibrary(m, picked);
    }

    public static void addFolderToLibrary(AppModel m) {
        Path folder = m.dialogs.openFolder("Add a folder of designs to My Library");
        if (folder != null) addToLibrary(m, List.of(folder));
    }

    /**
     * Brings designs into the library from files and folders, quietly and in bulk.
     * Selects the result, and says what did not take and why.
     */
    public static void addToLibrary(AppModel m, List<Path> urls) {
        var library = m.library;
        var exts = new HashSet<String>();
        for (var e : m.plugins.importers.fileExtensions()) exts.add(e.toLowerCase(Locale.ROOT));
        List<Path> files = new ArrayList<>();
        for (var url : urls) {
            if (java.nio.file.Files.isDirectory(url)) {
                files.addAll(LibraryModel.designFiles(url, exts));
            } else {
                files.add(url);
            }
        }

        var before = new HashSet<UUID>();
        for (var d : library.items()) before.add(d.id);
        List<String> failures = new ArrayList<>();
        List<LibraryDesign> added = new ArrayList<>();
        int already = 0;
        for (var url : files) {
            try {
                var item = library.addFile(url);
                // addFile can return an item that is already in the library. An item counts as new
                // only if it was neither present before nor added earlier in this same batch, so
                // duplicates within one batch count as "already".
                if (before.contains(item.id)
                        || added.stream().anyMatch(d -> d.id.equals(item.id))) {
                    already++;
                } else {
                    added.add(item);
                }
            } catch (RuntimeException e) {
                failures.add(url.getFileName() + ": " + message(e));
            }
        }
        if (!added.isEmpty()) {
            library.source = LibraryModel.Source.mine;
            library.selectedItemID = added.get(added.size() - 1).id;
        }

        List<String> lines = new ArrayList<>();
        if (files.isEmpty()) lines.add("No design files Makivo can read were found.");
        if (already > 0) lines.add(already + (already == 1 ? " file was" : " files were") + " already in My Library.");
        if (!failures.isEmpty()) lines.add("Not added:\n" + String.join("\n", failures));
        // A batch of several files always gets a summary. A single clean file stays quiet.
        if (!lines.isEmpty() || files.size() > 1) {
            m.alert = new AlertMessage(
                added.isEmpty() ? "Nothing added"
                    : "Added " + added.size() + " design" + (added.size() == 1 ? "" : "s") + " to My Library",
                String.join("\n\n", lines));
        }
        library.changed();
        m.changed();
    }

    /**
     * Saves those imported files whose format the library keeps into My Library, and
     * returns a note naming the newly saved designs, or null when none were saved.
     * Files that fail to save are skipped silently.
     */
    public static String keepImportedProjects(AppModel m, List<Path> urls) {
        var library = m.library;
        var savedBefore = new HashSet<UUID>();
        for (var d : library.items()) savedBefore.add(d.id);
        List<String> saved = new ArrayList<>();
        for (var url : urls) {
            // A file is skipped when its extension has no format tags, meaning the library does
            // not keep that format.
            if (LibraryModel.formatTags(ImporterRegistry.pathExtension(url)).isEmpty()) continue;
            try {
                var design = library.addFile(url);
                if (!savedBefore.contains(design.id)) saved.add(design.title);
            } catch (RuntimeException ignored) {
            }
        }
        return saved.isEmpty() ? null : "Saved to My Library as " + String.join(", ", saved);
    }

    /** The exception's message, or its class name when it has none. */
    static String message(Throwable e) {
        String s = e.getMessage();
        return s != null && !s.isEmpty() ? s : e.getClass().getSimpleName();
    }
}
