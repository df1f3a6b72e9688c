/*
 * Builds combo boxes and menu item lists that present post processors or laser profiles grouped
 * under section titles. Each public method turns its groups into Sections and passes them to one
 * generic builder, which sorts sections by title and items by name through DisplayOrder. The combo
 * holds plain string ids with headings encoded as prefixed entries, and maps ids back to their
 * objects and display names. A value listener rejects headings and forwards real picks to the
 * consumer.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.LaserProfile;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.machine.JobMachines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;

/** Post and laser-profile pickers, grouped into titled sections with a bold
 * caption over each section. */
public final class PostPickers {
    private PostPickers() {}

    /**
     * Marks heading entries in the combo's string list; any id beginning with this text would be
     * treated as a heading.
     */
    private static final String headingPrefix = "group:";

    private record Section<T>(String title, List<T> items) {}

    public static ComboBox<String> combo(List<JobMachines.PostGroup> groups, String valueID,
                                         Consumer<PostProcessor> set) {
        List<Section<PostProcessor>> sections = new ArrayList<>();
        for (JobMachines.PostGroup g : groups) sections.add(new Section<>(g.title(), g.posts()));
        return combo(sections, p -> p.id, p -> p.name, valueID, set);
    }

    public static ComboBox<String> laserCombo(List<JobMachines.LaserPostGroup> groups, String valueID,
                                              Consumer<LaserProfile> set) {
        List<Section<LaserProfile>> sections = new ArrayList<>();
        for (JobMachines.LaserPostGroup g : groups) sections.add(new Section<>(g.title(), g.profiles()));
        return combo(sections, p -> p.id, p -> p.name, valueID, set);
    }

    private static <T> ComboBox<String> combo(List<Section<T>> groups, Function<T, String> idOf,
                                              Function<T, String> nameOf, String valueID, Consumer<T> set) {
        // Keyed by id, so if two items share an id, both stay in the list but the later one wins
        // in these maps.
        Map<String, T> byID = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        List<String> items = new ArrayList<>();
        for (Section<T> g : DisplayOrder.sorted(groups, Section::title)) {
            items.add(headingPrefix + g.title());
            for (T p : DisplayOrder.sorted(g.items(), nameOf)) {
                items.add(idOf.apply(p));
                byID.put(idOf.apply(p), p);
                names.put(idOf.apply(p), nameOf.apply(p));
            }
        }
        ComboBox<String> c = new ComboBox<>(FXCollections.observableArrayList(items));
        c.setCellFactory(v -> new Cell(names));
        c.setButtonCell(new Cell(names));
        // Set before the listener is added, so the initial value does not call set; an id missing
        // from the list still shows, as its raw text.
        c.setValue(valueID);
        // A mutable flag in a one-element array lets the lambda mark its own revert, since
        // setValue(a) below fires this listener again.
        final boolean[] reverting = {false};
        c.valueProperty().addListener((o, a, b) -> {
            if (reverting[0]) return;
            if (b == null || b.equals(a)) return;
            // Choosing "group:Title" puts the previous id back, so the combo never holds a heading
            // as its value.
            if (b.startsWith(headingPrefix)) { // a heading is a caption, not a target
                reverting[0] = true;
                c.setValue(a);
                reverting[0] = false;
                return;
            }
            T p = byID.get(b);
            // Ids with no mapped object are ignored rather than passed on.
            if (p != null) set.accept(p);
        });
        return c;
    }

    /** The same grouping for menu-style pickers. */
    public static List<MenuItem> menuItems(List<JobMachines.PostGroup> groups, Consumer<PostProcessor> pick) {
        List<Section<PostProcessor>> sections = new ArrayList<>();
        for (JobMachines.PostGroup g : groups) sections.add(new Section<>(g.title(), g.posts()));
        // Menus need no ids: each item carries its object through its own action.
        return menuItems(sections, p -> p.name, pick);
    }

    public static List<MenuItem> laserMenuItems(List<JobMachines.LaserPostGroup> groups, Consumer<LaserProfile> pick) {
        List<Section<LaserProfile>> sections = new ArrayList<>();
        for (JobMachines.LaserPostGroup g : groups) sections.add(new Section<>(g.title(), g.profiles()));
        return menuItems(sections, p -> p.name, pick);
    }

    private static <T> List<MenuItem> menuItems(List<Section<T>> groups, Function<T, String> nameOf, Consumer<T> pick) {
        List<MenuItem> out = new ArrayList<>();
        for (Section<T> g : DisplayOrder.sorted(groups, Section::title)) {
            Label heading = new Label(g.title());
            heading.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: -fx-mid-text-color;");
            // The heading item is disabled and does not hide the menu when clicked, so it cannot
            // be picked.
            CustomMenuItem h = new CustomMenuItem(heading, false);
            h.setDisable(true);
            out.add(h);
            for (T p : DisplayOrder.sorted(g.items(), nameOf)) {
                MenuItem item = new MenuItem(nameOf.apply(p));
                // Each action captures its own item, so picking calls the consumer with that exact
                // post or profile.
                item.setOnAction(e -> pick.accept(p));
                out.add(item);
            }
        }
        return out;
    }

    /** Section headings are bold and unselectable in the open dropdown. */
    private static final class Cell extends ListCell<String> {
        private final Map<String, String> names;
        Cell(Map<String, String> names) { this.names = names; }

        @Override protected void updateItem(String id, boolean empty) {
            super.updateItem(id, empty);
            // Cells are reused across rows, so disable and style are reset first; otherwise a cell
            // that last showed a heading would stay greyed on a normal row.
            setDisable(false);
            setStyle(null);
            if (empty || id == null) { setText(null); return; }
            if (id.startsWith(headingPrefix)) {
                // Strips the marker, so "group:Title" shows as "Title".
                setText(id.substring(headingPrefix.length()));
                setDisable(true); // greyed headings cannot be picked
                setStyle("-fx-font-size: 11px; -fx-font-weight: bold; "
                    + "-fx-opacity: 1; -fx-text-fill: -fx-mid-text-color;");
                return;
            }
            // Falls back to the raw id when no name is known for it.
            setText(names.getOrDefault(id, id));
        }
    }
}
