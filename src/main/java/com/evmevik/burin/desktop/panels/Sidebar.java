/*
 * Shows a sidebar with a segmented toggle picker over four tabs. A toggle press only records the
 * chosen tab in the model and calls changed; refresh then reads model.sidebarTab, reselects the
 * matching toggle and swaps the visible content. The design tab is placed directly as a child,
 * while the other three panels take turns inside one shared ScrollPane. The constructor calls
 * refresh once.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.SidebarTab;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public final class Sidebar extends VBox {
    private final AppModel model;
    private final DesignTab design;
    private final ToolpathsPanel toolpaths;
    private final HistoryPanel history;
    private final LibraryPanel library;
    private final ScrollPane scroll = new ScrollPane();
    private final ToggleGroup group = new ToggleGroup();
    /**
     * The tab whose content is now placed; null until the first refresh.
     */
    private SidebarTab shown;

    /**
     * The order of the picker buttons from left to right.
     */
    static final List<SidebarTab> tabs = List.of(
            SidebarTab.design, SidebarTab.toolpaths, SidebarTab.history, SidebarTab.library);

    public Sidebar(AppModel model) {
        this.model = model;
        getStyleClass().add("sidebar");
        design = new DesignTab(model, new DesignPanel(model));
        toolpaths = new ToolpathsPanel(model);
        history = new HistoryPanel(model);
        library = new LibraryPanel(model);
        VBox.setVgrow(design, Priority.ALWAYS);

        HBox picker = new HBox();
        picker.getStyleClass().add("segmented");
        picker.setPadding(new Insets(10));
        for (SidebarTab t : tabs) {
            ToggleButton b = new ToggleButton(t.rawValue);
            b.setToggleGroup(group);
            b.setUserData(t);
            b.setMaxWidth(Double.MAX_VALUE);
            b.setMinWidth(30);
            HBox.setHgrow(b, Priority.ALWAYS);
            // The button doesn't switch the view itself; the view follows only when refresh runs.
            b.setOnAction(e -> { model.sidebarTab = t; model.changed(); });
            picker.getChildren().add(b);
        }

        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        getChildren().addAll(picker, scroll);
        refresh();
    }

    public ChatPanel chat() { return design.chat(); }

    public ChatWindow chatWindow() { return design.window(); }

    public void setMainWindow(Window w) { design.setMainWindow(w); }

    public void setCanvas(Region canvas) { design.setCanvas(canvas); }

    public void refresh() {
        // Any tab not in the list falls back to the design tab.
        SidebarTab tab = tabs.contains(model.sidebarTab) ? model.sidebarTab : SidebarTab.design;
        // Reselects the right toggle every time, which also undoes a click that unselected the
        // current toggle.
        group.getToggles().forEach(t -> t.setSelected(t.getUserData() == tab));
        // Only the visible panel is refreshed; when another tab is shown, the design tab still
        // refreshes its floating chat.
        if (tab == SidebarTab.design) {
            design.refresh();
        } else {
            if (tab == SidebarTab.history) history.refresh();
            else if (tab == SidebarTab.library) library.refresh();
            else toolpaths.refresh();
            design.refreshFloatingChat();
        }
        if (tab == shown) return;
        // Children are swapped only when moving to or from the design tab. Moving between the
        // other three just replaces the scroll content. For example, a first refresh on history
        // removes design, which isn't there, and keeps the scroll pane.
        if (tab == SidebarTab.design || shown == SidebarTab.design || shown == null) {
            getChildren().remove(tab == SidebarTab.design ? scroll : design);
            if (!getChildren().contains(tab == SidebarTab.design ? design : scroll)) {
                getChildren().add(tab == SidebarTab.design ? design : scroll);
            }
        }
        shown = tab;
        if (tab != SidebarTab.design) {
            VBox content = tab == SidebarTab.history ? history : tab == SidebarTab.library ? library : toolpaths;
            // Padding is set on each switch, since these panels sit inside the scroll pane without
            // their own margin.
            content.setPadding(new Insets(12));
            scroll.setContent(content);
        }
    }
}
