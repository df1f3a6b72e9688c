/*
 * Builds and shows a single settings stage that holds one scrollable tab per settings pane. A
 * static field remembers the open stage, so a second call to show selects the requested tab there
 * and raises it instead of building another. tabIndex turns loose tab names into indexes into
 * tabs, both when the stage is first built and when it is reused. The show method fills the
 * content list in the same order as tabs and symbols, because the tab-building loop pairs all
 * three by index. The drawing pane's controls read and write the smoothing settings directly
 * through listeners, with no apply step.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.library.LibrarySettingsPane;
import com.evmevik.burin.desktop.machines.MachinesSettingsPane;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.ProviderAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * The settings window: one window with a tab per pane. Only one is open at a
 * time; showing it again brings the open one to the front.
 *
 * <p>Every pane scrolls on its own.
 */
public final class SettingsWindow {

    /** Tab titles, in order; {@link #tabIndex} maps names onto them. */
    public static final List<String> tabs = List.of(
            "Drawing", "AI Images", "AI Assistant",
            "Library", "Machines", "Post Processors");

    /** Icon names, one per pane. */
    private static final List<String> symbols = List.of(
            "pencil.and.scribble", "sparkles", "bubble.left.and.text.bubble.right",
            "books.vertical", "gearshape.2", "doc");

    private SettingsWindow() { }

    /**
     * The stage now on screen, or null before the first show and after it is hidden; the hidden
     * handler in show is what clears it.
     */
    private static Stage open;

    /**
     * The index of a tab by name: a title, or one of the looser names such as
     * {@code "drawing"}, {@code "images"}, {@code "ai"}, {@code "machines"},
     * {@code "library"}, {@code "post"}. A null or unknown name gives the first.
     */
    public static int tabIndex(String name) {
        if (name == null) return 0;
        // Lower-casing and turning '-' and '_' into spaces lets "Post-Processors" become "post
        // processors", which matches the lower-cased title at index 5 in the loop below, and
        // "AI_Images" match index 1.
        String n = name.strip().toLowerCase(Locale.ROOT).replace('-', ' ').replace('_', ' ');
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).toLowerCase(Locale.ROOT).equals(n)) return i;
        }
        // Fallback aliases for names that match no title; any name not listed lands on the first
        // tab, the same as null.
        return switch (n) {
            case "drawing", "smoothing"            -> 0;
            case "images", "ai", "ai image", "image" -> 1;
            case "assistant", "chat", "ai chat"    -> 2;
            case "library"                         -> 3;
            case "machines", "machine", "laser", "cnc" -> 4;
            case "posts", "post", "post processors" -> 5;
            default                                -> 0;
        };
    }

    /**
     * Builds the stage only when none is showing. A null tab leaves an open stage on its current
     * tab, while a new stage opens on the first tab through tabIndex(null).
     */
    public static void show(Window owner, AppModel model, String tab) {
        if (open != null && open.isShowing()) {
            if (tab != null) {
                // The cast holds because a newly built stage always gets the TabPane as its scene
                // root.
                TabPane pane = (TabPane) open.getScene().getRoot();
                pane.getSelectionModel().select(tabIndex(tab));
            }
            open.toFront();
            open.requestFocus();
            return;
        }

        TabPane pane = new TabPane();
        // Tabs can't be closed, so the indexes from tabIndex always point at the same pane.
        pane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // Must receive exactly one node per entry in tabs, in the same order, or content.get(i) in
        // the loop throws IndexOutOfBoundsException.
        List<Node> content = new ArrayList<>();
        content.add(drawing());
        // Both provider forms edit model.ai; they differ only in the provider list and in the
        // getter and setter for the chosen provider id.
        content.add(new ProviderAccountForm(model.ai,
                model.plugins.imageGeneratorList().stream().map(ProviderAccount::of).toList(),
                model.ai::providerID, model.ai::setProviderID, "Image to Vectors",
                "Makivo sends your prompt to Google and pays nothing on your behalf: "
                        + "usage is billed to your own account. The Gemini key is shared "
                        + "with the Design Assistant and stored in your system's secret store."));
        content.add(new ProviderAccountForm(model.ai,
                model.plugins.chatProviderList().stream().map(ProviderAccount::of).toList(),
                model.ai::chatProviderID, model.ai::setChatProviderID, "Design Assistant",
                "The Design Assistant sends your request, a short summary of the design "
                        + "and, if you turn it on, a picture of the material to the "
                        + "provider you choose, billed to your own account. Keys are "
                        + "stored in your system's secret store."));
        // These three panes are padded here by padded, while the drawing pane pads its own box.
        content.add(padded(new LibrarySettingsPane(model.library)));
        content.add(padded(new MachinesSettingsPane(model)));
        content.add(padded(PostProcessorsDialog.settingsPane(model)));

        for (int i = 0; i < tabs.size(); i++) {
            // Fitting to width with the horizontal bar off means each pane wraps to the window
            // width and scrolls only vertically.
            ScrollPane scroll = new ScrollPane(content.get(i));
            scroll.setFitToWidth(true);
            scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            Tab t = new Tab(tabs.get(i), scroll);
            t.setGraphic(Icons.node(symbols.get(i), 14));
            pane.getTabs().add(t);
        }
        pane.getSelectionModel().select(tabIndex(tab));

        Stage stage = new Stage();
        if (owner != null) stage.initOwner(owner);
        stage.setTitle("Settings");
        Scene scene = new Scene(pane, 560, 620);
        // Copies the owner's stylesheet list once at creation so the settings window matches the
        // main window's look.
        if (owner != null && owner.getScene() != null) {
            scene.getStylesheets().addAll(owner.getScene().getStylesheets());
        }
        stage.setScene(scene);
        // Clears the field only if it still refers to this stage, so an old stage closing can't
        // wipe out a newer one.
        stage.setOnHidden(e -> { if (open == stage) open = null; });
        // Set before show, so a call to show made while this stage is displayed finds it and
        // reuses it.
        open = stage;
        stage.show();
    }

    private static Node drawing() {
        CheckBox auto = new CheckBox("Smooth freehand drawing automatically");
        auto.setSelected(com.evmevik.burin.plugin.vectortools.SmoothingSettings.automatic());

        // The values 1 to 3 are placed in the order DisplayOrder.sorted gives their labels, and
        // the converter below shows them with the same labels; any value other than 1 or 2 reads
        // as "Strong".
        ComboBox<Integer> strength = new ComboBox<>(FXCollections.observableArrayList(
                DisplayOrder.sorted(List.of(1, 2, 3),
                        i -> switch (i) { case 1 -> "Light"; case 2 -> "Medium"; default -> "Strong"; })));
        strength.setConverter(new StringConverter<>() {
            @Override public String toString(Integer i) {
                if (i == null) return "";
                return switch (i) { case 1 -> "Light"; case 2 -> "Medium"; default -> "Strong"; };
            }
            // Not used for typed input: the combo box is never made editable, so values come only
            // from its item list.
            @Override public Integer fromString(String s) { return null; }
        });
        strength.setValue(com.evmevik.burin.plugin.vectortools.SmoothingSettings.strength());
        // Starts disabled when automatic smoothing is off, matching what the checkbox listener
        // does later.
        strength.setDisable(!auto.isSelected());

        Label help = UI.caption("");
        help.setMaxWidth(Double.MAX_VALUE);
        Runnable updateHelp = () -> help.setText(auto.isSelected()
                ? "Strokes are smoothed when you finish them; right-click one and "
                  + "choose Remove Smoothing to get the stroke as drawn."
                : "Strokes stay as drawn; right-click a vector and choose Smooth "
                  + "to clean it up.");
        // Run once here so the caption has text before the checkbox is first toggled.
        updateHelp.run();

        // Each toggle is saved to the settings at once, then re-enables or disables the strength
        // combo and swaps the help text.
        auto.selectedProperty().addListener((obs, was, now) -> {
            com.evmevik.burin.plugin.vectortools.SmoothingSettings.setAutomatic(now);
            strength.setDisable(!now);
            updateHelp.run();
        });
        // The value can become null, so only real values are written to the settings.
        strength.valueProperty().addListener((obs, was, now) -> {
            if (now != null) com.evmevik.burin.plugin.vectortools.SmoothingSettings.setStrength(now);
        });

        // Strength only applies with automatic smoothing on, so its label
        // greys out together with the combo box.
        var strengthRow = UI.groupRow("Strength", strength);
        strengthRow.getChildren().get(0).disableProperty().bind(strength.disableProperty());

        VBox box = new VBox(UI.group("Drawing", auto, strengthRow, help));
        box.setPadding(new Insets(20));
        return box;
    }

    /**
     * Sets padding on the given box in place and returns that same box.
     */
    private static Node padded(VBox v) {
        v.setPadding(new Insets(20));
        return v;
    }
}
