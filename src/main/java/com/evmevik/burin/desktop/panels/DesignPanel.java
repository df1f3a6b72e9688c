/*
 * Builds the Design sidebar's contents from the app model: job size and origin, a toggle palette
 * of the registered design tools, the active tool's options and hint, and the file, relief and
 * vector actions. Each refresh first updates the layer list. It then builds a signature string
 * from the job's formatted size, its origins, the active tool ID, the path and closed-path counts
 * and the list of tool IDs. Only when that string differs from the last one does it clear and
 * rebuild every other child. Buttons mostly set a show flag or tab on the model and call changed.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.SidebarTab;
import com.evmevik.burin.kit.DesignTool;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

/**
 * The Design sidebar: job size, the tool palette, files, 3D relief and
 * vectors (top to bottom). Rebuilt only when its signature changes, so a
 * slider drag doesn't discard a control underneath the cursor mid-gesture.
 */
public final class DesignPanel extends VBox {
    private final AppModel model;
    /**
     * Starts empty, while a computed signature is never empty, so the constructor's refresh always
     * builds.
     */
    private String signature = "";
    private final LayersPanel layers;

    public DesignPanel(AppModel model) {
        super(10);
        this.model = model;
        this.layers = new LayersPanel(model);
        getStyleClass().add("panel");
        refresh();
    }

    /** Refreshes the layer list, and rebuilds the rest only when its signature changed. */
    public void refresh() {
        // Runs before the signature test, so the layer list stays current even when the rest is
        // left alone.
        layers.refresh();
        JobSetup job = model.project().job;
        Units u = job.units;
        int closed = 0;
        // The closed count is used both in the signature and in the Vectors caption, so that
        // caption is rebuilt whenever the count changes.
        for (VectorPath p : model.project().paths) if (p.closed()) closed++;
        // Sizes enter as formatted text, so a change too small to show in the current units leaves
        // the signature, and the controls, as they were.
        StringBuilder sig = new StringBuilder()
                .append(u.format(job.width)).append(u.format(job.height)).append(u.format(job.thickness))
                .append(job.xyOrigin).append(job.zOrigin)
                .append(model.activeToolID())
                .append(model.project().paths.size()).append('/').append(closed);
        for (DesignTool t : model.designTools().tools()) sig.append('|').append(t.id()); // a tool added later changes the list
        if (sig.toString().equals(signature)) return;
        signature = sig.toString();
        // Everything below is rebuilt from scratch, so state that lives only in these controls
        // does not carry over from one rebuild to the next.
        getChildren().clear();

        getChildren().add(UI.sectionHeader("Job"));
        Label size = new Label(u.format(job.width) + " × " + u.format(job.height) + " × " + u.format(job.thickness) + " " + u.abbreviation());
        // Shared by the size label's click and the Job Setup button, so both open the same sheet
        // the same way.
        Runnable jobSetup = () -> { model.showJobSetup = true; model.changed(); };
        size.setCursor(Cursor.HAND);
        size.setOnMouseClicked(e -> jobSetup.run()); // the size is a link to Job Setup
        Tooltip.install(size, new Tooltip("Job Setup…"));
        getChildren().addAll(
                size,
                UI.caption("Zero: " + job.xyOrigin.label() + ", " + job.zOrigin.label()),
                UI.button("Job Setup…", jobSetup));

        getChildren().add(UI.sectionHeader("Draw"));
        FlowPane palette = new FlowPane(6, 6);
        DesignTool active = model.activeTool();
        for (DesignTool tool : model.designTools().tools()) {
            ToggleButton b = new ToggleButton(tool.label(), Icons.node(tool.symbol(), 22));
            b.setContentDisplay(ContentDisplay.TOP);
            b.setGraphicTextGap(4);
            b.setMnemonicParsing(false); // a label may contain "_", never a mnemonic here
            b.getStyleClass().add("tool-button");
            // Compares by ID, so only the active tool's button is pressed; clicking another sets a
            // new active ID, which changes the signature and rebuilds the palette.
            b.setSelected(tool.id().equals(active.id()));
            b.setOnAction(e -> model.setActiveToolID(tool.id()));
            b.setAlignment(Pos.CENTER);
            UI.help(b, tool.label());
            palette.getChildren().add(b);
        }
        getChildren().add(palette);

        Button barcode = UI.button("Barcode…",
                () -> { model.showBarcode = true; model.changed(); });
        barcode.setMaxWidth(Double.MAX_VALUE);
        getChildren().add(UI.help(barcode,
                "A QR Code, Code 128 or Code 39 as vectors; its content can use fields"
                + " like {serial:4} or {date}"));

        // The active tool's own options, if it has any.
        Node options = active.optionsView();
        // A tool without options adds nothing here, and the layer list follows directly.
        if (options != null) getChildren().add(options);

        // The same LayersPanel instance is added back after each clear, so it keeps its own state
        // across rebuilds.
        getChildren().add(layers);

        getChildren().add(UI.caption(active.hint()));

        getChildren().add(UI.sectionHeader("Files"));
        Button importButton = UI.button("Import SVG, DXF, EPS, CRV…", model::importVectors);
        importButton.setMaxWidth(Double.MAX_VALUE);
        getChildren().add(importButton);

        Button trace = UI.button("Image to Vectors…",
                () -> { model.showImageTrace = true; model.changed(); });
        trace.setMaxWidth(Double.MAX_VALUE);
        getChildren().add(UI.help(trace, "Generate art with AI or open an image, and trace it into vectors"));

        // Opens the Library sidebar tab.
        Button libraryButton = UI.button("Design Library",
                () -> { model.sidebarTab = SidebarTab.library; model.changed(); });
        libraryButton.setMaxWidth(Double.MAX_VALUE);
        getChildren().add(UI.help(libraryButton, "Ready-made designs from the catalog and your own library"));

        // 3D relief: import a model to carve, or make one with AI.
        getChildren().add(UI.sectionHeader("3D Relief"));
        Button importModel = UI.button("Import 3D Model…", model::importModel);
        importModel.setMaxWidth(Double.MAX_VALUE);
        getChildren().add(UI.help(importModel,
                "An STL, OBJ or 3MF model, or a grayscale depth map, placed on the material for 3D Roughing and Finishing"));
        Button relief = UI.button("Generate 3D Relief with AI…", model::startReliefChat);
        relief.setMaxWidth(Double.MAX_VALUE);
        getChildren().add(UI.help(relief, "Describe a relief in the chat; the AI makes a depth map that becomes a carvable 3D model"));

        getChildren().add(UI.sectionHeader("Vectors"));
        getChildren().add(UI.caption(model.project().paths.size() + " vectors, " + closed + " closed"));
        Button opt = UI.button("Optimize for CNC…",
                () -> { model.showOptimize = true; model.changed(); });
        opt.setMaxWidth(Double.MAX_VALUE);
        // The path count is in the signature, so this is re-evaluated when the project goes from
        // no paths to some, or back.
        opt.setDisable(model.project().paths.isEmpty());
        getChildren().add(opt);
    }
}
