/*
 * Builds the rows of the STEP export page from the model's cut list. The rows show the toolpaths
 * that go in, the ones skipped with their reasons, any router toolpaths not yet calculated, the
 * parts-only toggle, the cloud notice and the export buttons. Two choices live in this object and
 * are read again on each call to rows: the parts-only override and whether the notice was
 * accepted. Each control that changes one of them runs the rebuild callback afterwards.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.export.CutList;
import com.evmevik.burin.core.toolpaths.ProfileStrategy;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.ModelExport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The STEP page of the export dialog: what the export includes and what it
 * skips, the notice that the cut list is sent to the cloud, and the export
 * buttons.
 */
final class STEPExportSection {

    static final String skipTip = "For V-carves, 3D and laser work, export 3MF or OBJ instead.";

    private final AppModel model;
    /**
     * Stays null until the user ticks or unticks the box. After that it overrides the cut list's
     * default on every later call to rows.
     */
    private Boolean partsOnly;          // null: the cut list's default
    private boolean noticeAccepted;

    STEPExportSection(AppModel model) {
        this.model = model;
        // Seeded from the model, so a notice that was accepted before is not shown again.
        this.noticeAccepted = model.stepCloudNoticeAccepted();
    }

    List<Node> rows(Runnable close, Runnable rebuild) {
        List<Node> rows = new ArrayList<>();
        CutList auto = model.stepCutList();
        // An explicit user choice wins; otherwise the automatic list's default decides. For
        // example, with partsOnly null and a default of partsOnly, the result is partsOnly. With
        // partsOnly false, the result is all, whatever the default.
        CutList.Parts parts = (partsOnly != null
                ? partsOnly.booleanValue()
                : auto.defaultParts() == CutList.Parts.partsOnly)
                ? CutList.Parts.partsOnly : CutList.Parts.all;
        // The automatic list is consulted only for its default. Everything shown below comes from
        // this list, built for the chosen parts mode.
        CutList list = model.stepCutList(parts);
        // Toolpaths by id; the first one with an id wins.
        Map<UUID, ToolpathSpec> names = new HashMap<>();
        for (ToolpathSpec s : model.project().toolpaths) names.putIfAbsent(s.id, s);
        String reason = model.stepExportUnavailableReason();
        String busy = model.stepExportBusy;
        List<ToolpathSpec> missing =
                ModelExport.uncalculatedRouterToolpaths(model);
        // Decides whether the parts-only box can be used, since dropping waste needs at least one
        // through-cut.
        boolean hasThrough = list.cuts.stream().anyMatch(list::isThrough);

        rows.add(UI.caption("The exact part: the material minus what the "
                + "Profile, Pocket, Drill, Helical Bore and Area Clearance "
                + "toolpaths remove, with true lines and arcs. Opens as a solid "
                + "in Fusion 360, SolidWorks, Onshape and FreeCAD."));

        // What will be sent, toolpath by toolpath.
        VBox included = new VBox(4);
        Label inTitle = new Label("Included (" + list.included.size() + ")");
        inTitle.setStyle("-fx-font-weight: bold;");
        included.getChildren().add(inTitle);
        if (list.included.isEmpty()) {
            Label none = new Label("No enabled, calculated toolpath that STEP "
                    + "can show.");
            none.getStyleClass().add("secondary");
            included.getChildren().add(none);
        }
        for (UUID id : list.included) {
            ToolpathSpec spec = names.get(id);
            // An id with no matching toolpath gets no row, although it still counts in the
            // "Included" title above.
            if (spec == null) continue;
            Label check = new Label("✔");
            check.setStyle("-fx-text-fill: #28a745;");
            // Toolpaths that cut the full material thickness get a "through"
            // badge.
            HBox row = new HBox(6, check, new Label(spec.name),
                    UI.caption(spec.kind.label()));
            row.setAlignment(Pos.CENTER_LEFT);
            // The 1e-9 slack lets a depth that equals the thickness up to floating-point rounding
            // count as through. With a thickness of 12 and a depth of 11.9999999999, the badge is
            // shown.
            if (ProfileStrategy.effectiveCutDepth(spec)
                    >= model.project().job.thickness - 1e-9) {
                Label through = new Label("through");
                through.setStyle("-fx-font-size: 0.8em; "
                        + "-fx-padding: 1 5 1 5; "
                        + "-fx-background-color: #e4e4e4; "
                        + "-fx-background-radius: 8;");
                row.getChildren().add(through);
            }
            included.getChildren().add(row);
        }
        rows.add(included);
        if (!list.skipped.isEmpty()) {
            VBox skipped = new VBox(4);
            Label title = new Label("Skipped (" + list.skipped.size() + ")");
            title.setStyle("-fx-font-weight: bold;");
            skipped.getChildren().add(title);
            for (CutList.Skipped s : list.skipped) {
                Label minus = new Label("⊖");
                minus.getStyleClass().add("secondary");
                HBox row = new HBox(6, minus, new Label(s.name()),
                        UI.caption(s.reason()));
                row.setAlignment(Pos.BASELINE_LEFT);
                skipped.getChildren().add(row);
            }
            skipped.getChildren().add(UI.caption("For V-carves, 3D and laser "
                    + "work, export 3MF or OBJ instead."));
            rows.add(skipped);
        }
        if (!missing.isEmpty()) {
            List<String> n = new ArrayList<>();
            for (ToolpathSpec s : missing) n.add(s.name);
            Label l = new Label("⚠  Not calculated yet: " + String.join(", ", n));
            l.setStyle("-fx-text-fill: #c93400;");
            l.setWrapText(true);
            Region gap = new Region();
            HBox.setHgrow(gap, Priority.ALWAYS);
            HBox row = new HBox(8, l, gap,
                    UI.button("Calculate", model::computeAllStale));
            row.setAlignment(Pos.CENTER_LEFT);
            rows.add(row);
        }

        // Always shown, but enabled only when some cut goes through.
        CheckBox partsOnlyBox =
                new CheckBox("Parts only (drop the waste around through-cuts)");
        partsOnlyBox.setSelected(parts == CutList.Parts.partsOnly);
        // Also locked while an export runs, so the parts mode cannot change under a job in
        // progress.
        partsOnlyBox.setDisable(!hasThrough || busy != null);
        // The new choice is stored before rebuilding, so the next rows call builds the cut list in
        // the new mode.
        partsOnlyBox.setOnAction(e -> { partsOnly = partsOnlyBox.isSelected(); rebuild.run(); });
        rows.add(partsOnlyBox);
        if (list.partsOnlyDropsTabs())
            rows.add(UI.caption("ⓘ  Tabs are left off: a tabbed part would "
                    + "still be joined to its waste."));

        // An unavailability reason takes precedence: the cloud notice is shown only when an export
        // could actually proceed.
        if (reason != null) {
            Label l = new Label("⚠  " + reason + " Or export 3MF or OBJ instead.");
            l.setStyle("-fx-text-fill: #c93400;");
            l.setWrapText(true);
            rows.add(l);
        } else if (!noticeAccepted) {
            Label text = new Label("☁  The cut list (shapes and depths, no "
                    + "G-code) is sent to Burin Cloud, built into a STEP file, "
                    + "and deleted within an hour. Nothing else is sent.");
            text.setWrapText(true);
            // Acceptance is saved both in the model, so it persists, and in the field, so the
            // rebuild hides the notice at once.
            Button cont = UI.button("Continue", () -> {
                model.setStepCloudNoticeAccepted(true);
                noticeAccepted = true;
                rebuild.run();
            });
            VBox notice = new VBox(8, text, cont);
            notice.setPadding(new Insets(10));
            notice.setMaxWidth(Double.MAX_VALUE);
            notice.setStyle("-fx-background-color: rgba(255,215,0,0.18); "
                    + "-fx-background-radius: 8;");
            rows.add(notice);
        }

        HBox buttons = new HBox(8);
        buttons.setAlignment(Pos.CENTER_LEFT);
        // A non-null busy text means an export is running. It adds a spinner, the status text and
        // a Stop action ahead of the other buttons.
        if (busy != null) {
            ProgressIndicator p = new ProgressIndicator();
            p.setPrefSize(16, 16);
            buttons.getChildren().addAll(p, UI.caption(busy),
                    UI.button("Stop", model::stopSTEPExport));
        }
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        // Cancel stops any running export before closing the dialog.
        Button cancel = UI.button("Cancel", () -> { model.stopSTEPExport(); close.run(); });
        cancel.setCancelButton(true);
        Button export = UI.button("Export…",
                () -> model.startSTEPExport(parts));
        export.setDefaultButton(true);
        // Export needs at least one cut, no unavailability reason, an accepted notice and no
        // export already running. If any of these fails, the button stays disabled.
        export.setDisable(list.cuts.isEmpty() || reason != null
                || !noticeAccepted || busy != null);
        buttons.getChildren().addAll(gap, cancel, export);
        buttons.setPadding(new Insets(4, 0, 0, 0));
        rows.add(buttons);
        return rows;
    }
}
