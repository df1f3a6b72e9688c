package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolMaterial;
import com.evmevik.burin.core.WoodSpecies;
import com.evmevik.burin.desktop.model.Dialogs;
import com.evmevik.burin.desktop.model.ToolLibrary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The material-tags editor for a selected bit.
 *
 * <p>It writes per-bit explicit tags ({@link com.evmevik.burin.core.Tool#materials})
 * in several scopes:
 * <ul>
 *   <li><b>This bit</b> -- one check item per material, every wood at once, or
 *       back to going by its folder name. The status line shows what the bit is
 *       marked for and where that comes from.</li>
 *   <li><b>Every bit in this folder</b> -- write tags to the whole current
 *       folder.</li>
 *   <li><b>Every bit in the collection</b> -- the same, across the top-level
 *       folder.</li>
 *   <li><b>Whole collection</b> -- one checkbox per material family; ticking
 *       adds the family to every bit in the collection, unticking takes it
 *       off.</li>
 * </ul>
 * A family change that would override bits already sorted by their folder
 * names asks first.
 */
public final class ToolMaterialsRow extends VBox {

    private final ToolLibrary library;
    private final UUID toolID;
    private final Dialogs dialogs;
    private final Runnable onChange;
    static final String everyWood = "Every wood (softwood, hardwood, MDF, plywood)";

    public ToolMaterialsRow(ToolLibrary library, UUID toolID, WoodSpecies jobMaterial,
                            Dialogs dialogs, Runnable onChange) {
        super(6);
        this.library = library;
        this.toolID = toolID;
        this.dialogs = dialogs;
        this.onChange = onChange;

        var tools = library.tools();
        int index = indexOf(tools, toolID);
        if (index < 0) return;
        var tool = tools.get(index);

        var marks = tool.materialSet();
        var folderIndices = folder(tools, index);
        String wholeName = topFolder(tool);
        var collectionIndices = whole(tools, index);

        // ---- header: title, and the one Mark... menu on the right ----------
        var title = new Label("Materials");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");

        var mark = new MenuButton(marks.isEmpty() ? "Mark…" : "Change…");
        mark.getItems().add(sectionTitle("This bit"));
        for (var m : DisplayOrder.sorted(List.of(ToolMaterial.values()), ToolMaterial::label)) {
            var item = new CheckMenuItem(m.label());
            item.setSelected(marks.contains(m));
            item.setOnAction(e -> {
                // Built from the marks read when the menu opened, not from the live library. Each
                // click replaces the bit's explicit tags with that snapshot plus or minus one
                // material.
                EnumSet<ToolMaterial> next = EnumSet.noneOf(ToolMaterial.class);
                next.addAll(marks);
                if (item.isSelected()) next.add(m); else next.remove(m);
                mark(library, next, List.of(index));
                onChange.run();
            });
            mark.getItems().add(item);
        }
        var wood = new MenuItem("Every wood (softwood, hardwood, MDF, plywood)");
        wood.setOnAction(e -> {
            EnumSet<ToolMaterial> next = EnumSet.noneOf(ToolMaterial.class);
            next.addAll(marks);
            next.addAll(ToolMaterial.woods);
            mark(library, next, List.of(index));
            onChange.run();
        });
        mark.getItems().add(wood);
        // A null materials list means the bit goes by its folder name. The reset item only appears
        // once explicit tags exist, even if that list is empty.
        if (tool.materials != null) {
            var reset = new MenuItem("Go by its folder name again");
            reset.setOnAction(e -> { unmark(library, List.of(index)); onChange.run(); });
            mark.getItems().add(reset);
        }
        if (folderIndices.size() > 1) {
            mark.getItems().add(new SeparatorMenuItem());
            mark.getItems().add(scopeMenu("Every bit in this folder (" + folderIndices.size() + ")",
                    folderIndices));
        }
        // Shown only when the collection holds bits beyond this folder. Otherwise the collection
        // entry would repeat the folder entry.
        if (wholeName != null && collectionIndices.size() > folderIndices.size()) {
            // Adds the separator here only when the folder entry didn't already add one.
            if (folderIndices.size() <= 1) mark.getItems().add(new SeparatorMenuItem());
            mark.getItems().add(scopeMenu("Every bit in “" + wholeName + "” ("
                    + collectionIndices.size() + ")", collectionIndices));
        }

        var spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        var header = new HBox(8, title, spacer, mark);
        header.setAlignment(Pos.BASELINE_LEFT);
        getChildren().add(header);

        // ---- the reading, in words ----------------------------------------
        var status = new Label(statusText(tool));
        status.setWrapText(true);
        status.setMaxWidth(Double.MAX_VALUE);
        if (marks.isEmpty()) status.getStyleClass().add("warning-text");
        getChildren().add(status);

        if (!tool.isLaser()) {
            getChildren().add(UI.caption(offeredText(tool, jobMaterial)));
        }

        // ---- whole-collection family checkboxes ---------------------------
        if (wholeName == null || collectionIndices.size() <= 1 || tool.isLaser()) return;

        getChildren().add(new Separator());
        var label = new Label("Whole collection: “" + wholeName + "” (" + collectionIndices.size()
                + " bits)");
        label.setStyle("-fx-font-weight: bold;");
        getChildren().add(label);

        var checks = new HBox(14);
        for (var family : ToolMaterial.Family.values()) {
            var cb = new CheckBox(family.label());
            // Ticked when every bit in the collection has the whole family.
            cb.setSelected(familyOn(tools, family, collectionIndices));
            cb.setOnAction(e -> {
                // By the time the action fires, JavaFX has already flipped the box, so the new
                // state is the one to apply.
                boolean wasOn = cb.isSelected();
                // Reverting the tick means the box keeps showing the stored state if the confirm
                // dialog is cancelled. When no confirmation is needed, onChange is relied on to
                // rebuild the row with the new state.
                cb.setSelected(!wasOn);        // hold the previous state until the change is applied
                setFamily(family, wasOn, collectionIndices);
            });
            checks.getChildren().add(cb);
        }
        getChildren().add(checks);
        var explain = UI.caption("Ticks add that material to every bit in the collection; unticking"
                + " takes it off. Metal is aluminum, brass/copper and steel.");
        explain.setWrapText(true);
        explain.setMaxWidth(Double.MAX_VALUE);
        getChildren().add(explain);
    }

    /** A greyed section header inside the Mark… menu. */
    private static MenuItem sectionTitle(String text) {
        var item = new MenuItem(text);
        item.setDisable(true);
        return item;
    }

    // ============ pure rules ==============================================

    static int indexOf(List<Tool> tools, UUID id) {
        for (int i = 0; i < tools.size(); i++) if (tools.get(i).id.equals(id)) return i;
        return -1;
    }

    /** Indices of bits in the same (exact) folder; a bit with no real folder
     *  stands alone rather than swallowing every other folder-less bit. */
    static List<Integer> folder(List<Tool> tools, int index) {
        String g = tools.get(index).group;
        // With a null group, every folder-less bit would match each other, so the bit is kept on
        // its own.
        if (g == null) return List.of(index);
        var out = new ArrayList<Integer>();
        for (int i = 0; i < tools.size(); i++) {
            if (g.equals(tools.get(i).group)) out.add(i);
        }
        return out;
    }

    /** "Surfacing" for "Surfacing / Surfacing Bits / Profiles"; null when the
     *  bit has no folder. */
    static String topFolder(Tool tool) {
        // The -1 limit keeps trailing empty segments. Element 0 is always the text before the
        // first " / ", or the whole group if there is none.
        return tool.group == null ? null : tool.group.split(" / ", -1)[0];
    }

    /** Every bit anywhere under the bit's top-level folder. */
    static List<Integer> whole(List<Tool> tools, int index) {
        String top = topFolder(tools.get(index));
        if (top == null) return List.of(index);
        var out = new ArrayList<Integer>();
        for (int i = 0; i < tools.size(); i++) {
            String g = tools.get(i).group;
            // The " / " suffix stops "Surf" from matching a folder named "Surfacing". Only the
            // exact top name or its true descendants count.
            if (g != null && (g.equals(top) || g.startsWith(top + " / "))) out.add(i);
        }
        return out;
    }

    /** The bit's materials in words, and whether they come from its folder
     *  name or were marked explicitly. */
    static String statusText(Tool tool) {
        var marks = tool.materialSet();
        if (marks.isEmpty()) {
            return "Not marked for any material, so bit pickers don't offer it. "
                    + "Use Mark… to mark this bit, its folder, or its whole library at once.";
        }
        var names = new ArrayList<String>();
        for (var m : ToolMaterial.ordered(marks)) names.add(m.label());
        return String.join(", ", names)
                + (tool.materials == null ? " (from its folder name)" : " (marked by you)");
    }

    /** Whether the bit is offered for the job's material, naming that material. */
    static String offeredText(Tool tool, WoodSpecies jobMaterial) {
        return tool.suits(jobMaterial)
                ? "Offered for this job (" + jobMaterial.shortLabel() + ")."
                : "Not offered for this job (" + jobMaterial.shortLabel() + ").";
    }

    /** Every given bit has every material in the family. */
    static boolean familyOn(List<Tool> tools, ToolMaterial.Family family, List<Integer> indices) {
        for (int i : indices) {
            // If any bit lacks any member of the family, the box is unticked. An empty index list
            // counts as ticked.
            if (!tools.get(i).materialSet().containsAll(family.materials())) return false;
        }
        return true;
    }

    /** Write exactly this set as the explicit tags of the given bits. */
    static void mark(ToolLibrary library, Collection<ToolMaterial> set, List<Integer> indices) {
        var explicit = ToolMaterial.ordered(set);
        // Every write copies the whole library and hands it to setTools in one go. The indices
        // must still match library.tools() at click time, because they were computed when the row
        // was built.
        var next = copies(library);
        // Each bit gets its own list copy, so later edits to one bit's tags never reach another's.
        for (int i : indices) next.get(i).materials = new ArrayList<>(explicit);
        library.setTools(next);
    }

    /** Hand the bits back to their folder names -- undo for {@link #mark}. */
    static void unmark(ToolLibrary library, List<Integer> indices) {
        var next = copies(library);
        for (int i : indices) next.get(i).materials = null;
        library.setTools(next);
    }

    /** Add or remove one whole collection family on every bit given. */
    static void applyFamily(ToolLibrary library, ToolMaterial.Family family, boolean on,
                            List<Integer> indices) {
        var next = copies(library);
        for (int i : indices) {
            var marks = next.get(i).materialSet();
            if (on) marks.addAll(family.materials());
            else marks.removeAll(family.materials());
            // Setting the list makes the tags explicit even if it ends up empty. After that, the
            // bit no longer falls back to its folder name.
            next.get(i).materials = ToolMaterial.ordered(marks);
        }
        library.setTools(next);
    }

    /** How many of these bits are sorted by their folder names (no explicit
     *  tags, but some material) -- the ones a family change would override. */
    static int folderSorted(List<Tool> tools, List<Integer> indices) {
        int n = 0;
        for (int i : indices) {
            // Counts only bits with no explicit tags that still get materials from their folder
            // name. Folder-less bits with no material are not counted, because nothing of theirs
            // would be overridden.
            if (tools.get(i).materials == null && !tools.get(i).materialSet().isEmpty()) n++;
        }
        return n;
    }

    private static List<Tool> copies(ToolLibrary library) {
        var out = new ArrayList<Tool>();
        for (var t : library.tools()) out.add(t.copy());
        return out;
    }

    // ============ the handlers, with the confirmations ====================
    //
    // A family change that would override bits sorted by their folder names
    // asks first; everything else applies on the click.

    private void setFamily(ToolMaterial.Family family, boolean on, List<Integer> indices) {
        var tools = library.tools();
        // Asks only when at least one bit would lose its folder-derived materials. Otherwise the
        // change is applied at once.
        boolean over = folderSorted(tools, indices) > 0;
        if (!over) {
            applyFamily(library, family, on, indices);
            onChange.run();
            return;
        }
        int index = indexOf(tools, toolID);
        // Falls back to generic wording if this bit has vanished or lost its folder since the row
        // was built.
        String top = index >= 0 && topFolder(tools.get(index)) != null
                ? topFolder(tools.get(index)) : "this collection";
        String family1 = family.label().toLowerCase(Locale.ROOT);
        dialogs.confirm(
                on ? "Mark all " + indices.size() + " bits in “" + top + "” for " + family1 + "?"
                   : "Take " + family1 + " off all " + indices.size() + " bits in “" + top + "”?",
                folderSorted(tools, indices)
                        + " of them are already sorted by material in their folders (an aluminum"
                        + " bit, say, is only offered for aluminum). This changes every bit in the"
                        + " collection, and the Tool Library can't undo it.",
                List.of(
                        new Dialogs.Button(on ? "Mark All" : "Take Off All", Dialogs.Button.Role.destructive, () -> {
                            applyFamily(library, family, on, indices);
                            onChange.run();
                        }),
                        new Dialogs.Button("Cancel", Dialogs.Button.Role.cancel)));
    }

    private Menu scopeMenu(String title, List<Integer> indices) {
        var menu = new Menu(title);

        var woods = new MenuItem("Every wood (softwood, hardwood, MDF, plywood)");
        // Replaces the tags with exactly the wood set, so any non-wood tags on those bits are
        // dropped.
        woods.setOnAction(e -> { mark(library, ToolMaterial.woods, indices); onChange.run(); });
        menu.getItems().addAll(woods, new SeparatorMenuItem());

        for (var m : DisplayOrder.sorted(List.of(ToolMaterial.values()), ToolMaterial::label)) {
            var item = new MenuItem(m.label());
            item.setOnAction(e -> {
                // Replaces each bit's tags with just this one material rather than adding it.
                mark(library, EnumSet.of(m), indices);
                onChange.run();
            });
            menu.getItems().add(item);
        }

        var reset = new MenuItem("Go by their folder names again");
        reset.setOnAction(e -> { unmark(library, indices); onChange.run(); });
        menu.getItems().addAll(new SeparatorMenuItem(), reset);
        return menu;
    }
}
