/*
 * Shows the layers section of the sidebar: the layer list with add and undock buttons when the
 * panel is docked and shown, otherwise a single button that docks or shows it. Calls to refresh
 * rebuild the children only when a signature string changes, so repeated calls leave the existing
 * nodes alone. The constructor runs it once.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.FloatingPanelPlacement;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.SidebarTab;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class LayersPanel extends VBox {
	private final AppModel model;
	private final LayersList list;
	/**
	 * Starting empty means the first refresh always rebuilds, because every computed signature
	 * begins with "true" or "false".
	 */
	private String signature = "";

	public LayersPanel(AppModel model) {
		super(4);
		this.model = model;
		// The list here is active only while the panel is docked and
		// shown, the design tab is selected and this panel is in a scene.
		this.list = new LayersList(model, () ->
				model.layersPanel().docked
						&& model.layersPanel().shown
						&& model.sidebarTab == SidebarTab.design
						&& getScene() != null);
		refresh();
	}

	// --- Render --- //

	public void refresh() {
		FloatingPanelPlacement placement = model.layersPanel();
		boolean here = placement.docked && placement.shown;
		// For example, floating but shown gives "false/true/" and hidden gives "false/false/";
		// keeping shown separates these two cases, whose button label and help differ.
		String sig = here + "/" + placement.shown + "/"
				+ (here ? list.signature() : "");
		if (sig.equals(signature)) return;
		signature = sig;

		getChildren().clear();
		// The growing spacer pushes any header buttons to the right edge.
		Region gap = new Region();
		HBox.setHgrow(gap, Priority.ALWAYS);
		HBox header = new HBox(UI.sectionHeader("Layers"), gap);
		header.setAlignment(Pos.CENTER_LEFT);
		getChildren().add(header);

		if (here) {
			Button add = UI.iconButton("plus", "Add a layer; new vectors go on it", model::addLayer);
			add.getStyleClass().add("borderless");
			add.setAccessibleText("Add layer");
			Button undock = UI.iconButton("macwindow.on.rectangle",
					"Undock: float the Layers panel over the canvas",
					() -> model.setLayersPanelFloating(true));
			undock.getStyleClass().add("borderless");
			undock.setAccessibleText("Undock Layers panel");
			header.getChildren().addAll(add, undock);

			getChildren().addAll(list.build(), list.footer());
		} else {
			// The list is not displayed in this branch, so its popup is hidden.
			list.hidePopup();
			Button dock = UI.button(placement.shown ? "Dock Here" : "Show", () -> {
				// Rereads the model at click time instead of using the captured placement, so the
				// action fits the current state.
				if (model.layersPanel().shown) {
					model.setLayersPanelFloating(false);
				} else {
					model.setLayersPanelShown(true);
				}
			});
			dock.getStyleClass().add("small");
			dock.setMinWidth(Region.USE_PREF_SIZE);
			UI.help(dock, placement.shown
					? "The Layers panel floats over the canvas; dock it in this tab instead"
					: "Show the Layers panel");
			header.getChildren().add(dock);
		}
	}

	/** Submenu for moving {@code spec} to another layer. */
	static Menu moveToLayerMenu(AppModel model, ToolpathSpec spec) {
		return LayersList.moveToLayerMenu(model, spec);
	}

}
