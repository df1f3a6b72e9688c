/*
 * Builds and updates a side panel for editing the current selection. `refresh` turns the
 * selection, units, group abilities, plugin command count, open-line count, detail candidate, the
 * selected model's details and a few flags into a signature string. If the signature is unchanged,
 * the registered number fields only re-read their values. Otherwise the panel is cleared and
 * rebuilt, either as an empty-selection prompt or through `selectionEditor`. Every number field
 * made during a rebuild must go into `fields`, or in-place refreshes will skip it.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.relief.SurfaceDetail;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.ArraysModel;
import com.evmevik.burin.desktop.model.CarvingImport;
import com.evmevik.burin.kit.Fields.LengthField;
import com.evmevik.burin.kit.Fields.NumberField;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Inspector: edit the selected model/image (position, size, depth, proportion lock, and
 * aspect lock), emboss/engrave a detail shape, and a panel for selections of vectors.
 */
public final class Inspector extends VBox {
    private final AppModel model;
    /**
     * Aspect lock for width and height edits when no placed model is selected; it lives only in
     * this panel and survives rebuilds.
     */
    private boolean lockAspect = true;
    /**
     * Signature of the structure last built; `refresh` compares against it to choose between an
     * in-place update and a full rebuild.
     */
    private String signature = "";
    /**
     * Number fields of the current layout; cleared on each rebuild so fields from an old layout
     * are never refreshed.
     */
    private final List<NumberField> fields = new ArrayList<NumberField>();

    /** Warning shown when the selection holds open lines, which can only be cut along the line. */
    static String openLineWarning(int open) {
        // The tail is appended in both cases: open 1 gives "One of these shapes is an open line."
        // plus the tail, and open 3 gives "3 of these shapes are open lines." plus the tail.
        String tail = " A line has no inside or outside, so it can only be cut along the"
                + " line. Set Side to On, or join its ends to close it.";
        return (open == 1 ? "One of these shapes is an open line." : open + " of these shapes are open lines.")
                + tail;
    }

    /** Open (unclosed) paths in the selection. */
    private int openCount() {
        // Counts selected paths whose `closed()` is false; the result feeds both the signature and
        // the warning at the end of the editor.
        int n = 0;
        for (VectorPath p : model.selectedPaths()) if (!p.closed()) n++;
        return n;
    }

    public Inspector(AppModel model) {
        // 10 is the vertical spacing between the panel's children.
        super(10);
        this.model = model;
        getStyleClass().add("panel");
        // The first refresh builds the initial content.
        refresh();
    }

    /** Refresh the editable number fields in place; rebuild the panel only when the
     * structure (selection, units, open lines, commands, detail candidate) changes. */
    public void refresh() {
        var cand = model.detailCandidate();
        // The selected model enters the signature with its id, its details and whether its depth
        // exceeds the material thickness by more than 1e-6. Crossing the thickness therefore
        // rebuilds the panel and adds or drops the red warning.
        var m0 = model.selectedModel();
        // The detail candidate and the selected model's details are part of the signature,
        // so changing them rebuilds the panel.
        String sig = model.selection().size() + ":" + model.selection().hashCode() + "|"
                + model.units() + "|" + model.project().paths.isEmpty() + "|"
                + model.canGroupSelection() + model.canUngroupSelection() + "|"
                + model.plugins.vectorCommandList().size()
                + "|" + openCount()
                + "|" + (cand == null ? "-" : cand.model().id + ":" + cand.members() + ":"
                        + cand.detail() + ":" + cand.inferred())
                + "|" + (m0 == null ? "-" : m0.id + ":" + m0.details + ":"
                        + (m0.depth > model.project().job.thickness + 1e-6)) + "|"
                + model.pendingDetailTip + "|" + model.selectionIsText();
        // Same structure: only the values can have changed, so each field re-reads its getter and
        // no nodes are replaced.
        if (sig.equals(signature)) {
            for (NumberField f : fields) f.refresh();
            return;
        }
        // The new signature is stored before rebuilding, so the next call with the same state
        // takes the cheap path.
        signature = sig;
        fields.clear();
        getChildren().clear();
        if (model.selection().isEmpty()) {
            getChildren().add(UI.sectionHeader("Selection"));
            Label none = new Label("Nothing selected.");
            none.getStyleClass().add("secondary");
            Button all = UI.button("Select All", model::selectAll);
            all.setDisable(model.project().paths.isEmpty()); // no vectors: nothing to select
            getChildren().addAll(none, all);
        } else selectionEditor();
    }

    private void selectionEditor() {
        Units u = model.units();
        int count = model.selection().size();
        getChildren().add(UI.sectionHeader("Selection"));
        // A count of 1 reads "1 vector" and a count of 3 reads "3 vectors".
        Label countLabel = new Label(count + " vector" + (count == 1 ? "" : "s"));
        countLabel.getStyleClass().add("secondary");
        getChildren().add(countLabel);
        // A selected text block can be edited again; its toolpaths follow the new letters.
        if (model.selectionIsText() && model.editableTextBlock() != null) {
            // The text block is looked up again when clicked, not captured at build time, and the
            // edit starts only if one still exists.
            Button editText = UI.help(UI.button("Edit Text…", "character.cursor.ibeam", () -> {
                var b = model.editableTextBlock();
                if (b != null) model.beginEditText(b);
            }), "Change the words, font or size; toolpaths follow the new letters");
            editText.getStyleClass().add("small");
            getChildren().add(editText);
        }
        // X and Y are shown relative to the job origin offset. With bounds minX 50 and origin x 10
        // the field shows 40, and typing 40 writes 40 + 10 = 50. Only the edited coordinate is
        // passed; the other arguments are null and the lock flag is false.
        LengthField x = new LengthField("X", () -> bounds().minX() - origin().x(),
                v -> model.setSelectionBounds(v + origin().x(), null, null, null, false), u);
        LengthField y = new LengthField("Y", () -> bounds().minY() - origin().y(),
                v -> model.setSelectionBounds(null, v + origin().y(), null, null, false), u);
        // The placed model is captured at build time. Width and height edits read its
        // `lockProportions` when the edit happens; without a model they use this panel's
        // `lockAspect`.
        var placed = model.selectedModel();
        LengthField w = new LengthField("Width", () -> bounds().width(),
                v -> model.setSelectionBounds(null, null, v, null,
                        placed != null ? placed.lockProportions : lockAspect), u);
        LengthField h = new LengthField("Height", () -> bounds().height(),
                v -> model.setSelectionBounds(null, null, null, v,
                        placed != null ? placed.lockProportions : lockAspect), u);
        fields.addAll(List.of(x, y, w, h));
        getChildren().addAll(x, y, w, h);
        if (placed != null) {
            // Depth exists only for a placed model and is registered so in-place refreshes update
            // it.
            LengthField depth = new LengthField("Depth", () -> placed.depth,
                    v -> model.setModelDepth(placed.id, v), u);
            fields.add(depth);
            CheckBox lock = new CheckBox("Lock proportions (X/Y/Z)");
            lock.setSelected(placed.lockProportions);
            // For a model, the lock is stored on the model by id rather than in this panel.
            lock.setOnAction(e -> model.setModelProportionsLocked(placed.id, lock.isSelected()));
            getChildren().addAll(depth, lock);
        } else {
            CheckBox lock = new CheckBox("Lock aspect ratio");
            lock.setSelected(lockAspect);
            // Without a model, the checkbox only changes the panel's own flag, which later width
            // and height edits read.
            lock.setOnAction(e -> lockAspect = lock.isSelected());
            getChildren().add(lock);
        }
        getChildren().add(UI.sectionHeader("Arrange"));
        GridPane grid = new GridPane(6, 6);
        Button center = UI.button("Center", model::centerSelectionOnMaterial);
        Button flipH = UI.button("Flip H", () -> model.mirrorSelection(true));
        Button flipV = UI.button("Flip V", () -> model.mirrorSelection(false));
        Button group = UI.button("Group", model::groupSelection);
        // Grouping needs at least two selected vectors.
        group.setDisable(count < 2);
        Button ungroup = UI.button("Ungroup", model::ungroupSelection);
        for (Button b : List.of(center, flipH, flipV, group, ungroup)) {
            b.setMaxWidth(Double.MAX_VALUE);
            b.getStyleClass().add("small");
            GridPane.setHgrow(b, Priority.ALWAYS);
        }
        // Center takes row 0, the two flips share row 1, and Group and Ungroup share row 2; each
        // button grows to fill its column.
        grid.add(center, 0, 0);
        grid.add(flipH, 0, 1);
        grid.add(flipV, 1, 1);
        grid.add(group, 0, 2);
        grid.add(ungroup, 1, 2);
        getChildren().add(grid);
        // A selected array group can be edited directly — re-shape it, or dissolve it into
        // editable vectors — and a fresh selection of vectors can become an array.
        var arr = ArraysModel.selectedArray(model);
        // An existing array offers Edit and Break Apart. Otherwise a selection that can become an
        // array gets a single Array button. Both Edit and Array open the same `beginArray` flow.
        if (arr != null) {
            getChildren().add(UI.sectionHeader("Array"));
            getChildren().add(UI.caption(ArraysModel.inspectorLine(arr)));
            Button edit = UI.help(UI.button("Edit Array…", "square.grid.3x3",
                    () -> ArraysModel.beginArray(model)), "Change the layout or the number of copies");
            Button breakApart = UI.help(UI.button("Break Apart",
                    () -> ArraysModel.breakApartSelectedArray(model)),
                    "Make the copies ordinary vectors you can edit one by one");
            for (Button b : List.of(edit, breakApart)) {
                b.setMaxWidth(Double.MAX_VALUE);
                b.getStyleClass().add("small");
            }
            getChildren().addAll(edit, breakApart);
        } else if (ArraysModel.canArraySelection(model)) {
            Button arrayButton = UI.help(UI.button("Array…", "square.grid.3x3",
                    () -> ArraysModel.beginArray(model)),
                    "Linked copies in a grid, round a circle, or filling the material");
            arrayButton.setMaxWidth(Double.MAX_VALUE);
            arrayButton.getStyleClass().add("small");
            getChildren().add(arrayButton);
        }
        Button delete = UI.button("Delete", "trash", model::deleteSelection);
        delete.getStyleClass().add("destructive");
        getChildren().add(delete);
        // Plugin vector commands, each enabled only when it applies to the selection.
        var cmds = model.plugins.vectorCommandList();
        if (!cmds.isEmpty()) {
            getChildren().add(UI.sectionHeader("Commands"));
            for (var c : cmds) {
                // A command with parameters gets a trailing "…" on its title.
                Button b = UI.button(c.parameters().isEmpty() ? c.title() : c.title() + "…",
                        c.symbol(), () -> model.run(c));
                UI.help(b, c.summary());
                // Enabled state is computed against the selected paths and project when the panel
                // is built.
                b.setDisable(!c.isEnabled(model.selectedPaths(), model.project()));
                b.getStyleClass().add("small");
                b.setMaxWidth(Double.MAX_VALUE);
                getChildren().add(b);
            }
        }
        var m = placed;
        // A picture is looked up only when exactly one item is selected, using that item's id.
        var img = count == 1 ? model.project().image(model.selection().iterator().next()) : null;
        if (m != null) {
            // A model deeper than the material stops its 3D toolpaths calculating, so that
            // gets a warning.
            getChildren().add(UI.sectionHeader("3D model"));
            getChildren().add(new Label(m.name));
            double thickness = model.project().job.thickness;
            // The tallest surface-shaping emboss among the model's details, if any.
            Double emboss = null;
            // Keeps the largest height among emboss details that shape the surface. Heights 0.5
            // and 1.2 leave 1.2; with no such detail, `emboss` stays null and no caption is shown.
            for (var d : m.details) {
                if (d.carve == SurfaceDetail.Carve.emboss
                        && d.shapesSurface()) {
                    emboss = emboss == null ? d.height : Math.max(emboss, d.height);
                }
            }
            if (emboss != null) {
                getChildren().add(UI.caption("Plus " + u.format(emboss) + " " + u.abbreviation()
                        + " for the emboss: the model sits that much lower so its raised"
                        + " detail tops out at the surface."));
            }
            if (m.lockProportions) {
                getChildren().add(UI.caption("Proportions locked: resizing the frame scales the"
                        + " depth with it, and a new depth resizes the frame, so the carving"
                        + " keeps its shape."));
            } else {
                // A note from the project is preferred; the generic orange caption is used when it
                // returns null.
                String note = model.project().modelProportionNote(m);
                Label l = UI.caption(note != null ? note : "Proportions unlocked: the depth changes"
                        + " on its own, so the relief will carve flatter or steeper than it was modeled.");
                l.setStyle(l.getStyle() + "; -fx-text-fill: #e67800;");
                getChildren().add(l);
            }
            // The same 1e-6 tolerance as the signature, so a depth exactly equal to the thickness
            // gets no warning.
            if (m.depth > thickness + 1e-6) {
                Label l = UI.caption("Deeper than the material (" + u.format(thickness) + " "
                        + u.abbreviation() + "): its toolpaths won't calculate until it is shallower.");
                l.setStyle(l.getStyle() + "; -fx-text-fill: #d0021b;");
                getChildren().add(l);
            }
            getChildren().add(UI.caption("Select it and add 3D Roughing and 3D Finishing toolpaths."));
            getChildren().add(UI.sectionHeader("Detail in the model"));
            getChildren().add(UI.caption("Lettering, panel lines and small shapes already modeled in can be traced into vectors, then embossed, engraved or burned with the laser, and re-cut crisply with a Detail Finishing toolpath."));
            Button trace = UI.button("Trace Model Detail…", "scribble.variable", model::openTraceDetail);
            trace.getStyleClass().add("small");
            getChildren().add(trace);
            // The id is copied into a local so the export action refers to this model.
            UUID depthModelID = m.id;
            Button depth = UI.help(UI.button("Save Depth Map…", "photo",
                    () -> model.openDepthMapExport(depthModelID)),
                    "Save the model as a grayscale picture: white is high, black is low.");
            depth.getStyleClass().add("small");
            getChildren().add(depth);
            // Shave bumps and spurs narrower than the chosen width off the model's outline.
            getChildren().add(UI.sectionHeader("Clean up edges"));
            getChildren().add(UI.caption("Remove bumps and spurs hanging off the model. For a single bump, use the Nodes tool on the outline and delete its points; the model is trimmed to match."));
            // The clean-up width is read from and written through `CarvingImport`, and it is
            // registered so in-place refreshes update it.
            LengthField cleanWidth = new LengthField("Remove bumps narrower than",
                    () -> CarvingImport.modelCleanWidth(model),
                    v -> CarvingImport.setModelCleanWidth(model, v), u);
            fields.add(cleanWidth);
            UUID modelID = m.id;
            // The click reads the current clean width, so a value typed after the build is the one
            // used.
            Button clean = UI.button("Clean Up Edges", "scissors",
                    () -> CarvingImport.cleanModelEdges(model, modelID,
                            CarvingImport.modelCleanWidth(model)));
            clean.getStyleClass().add("small");
            getChildren().addAll(cleanWidth,
                    UI.caption("Anything on the model's edge thinner than this is shaved off; the model's size doesn't change."),
                    clean);
        } else if (img != null) {
            getChildren().add(UI.sectionHeader("Picture"));
            getChildren().add(new Label(img.name));
            getChildren().add(UI.caption("Engrave it with a Laser Image toolpath."));
        }
        // A detail candidate on a placed model can be embossed or engraved.
        var candidate = model.detailCandidate();
        // The detail section's own number fields join `fields` so in-place refreshes reach them.
        if (candidate != null) {
            getChildren().add(UI.sectionHeader("Emboss & Engrave"));
            var section = new DetailSection(model, candidate);
            fields.addAll(section.fields);
            getChildren().add(section);
        }
        int open = openCount();
        // The open-line warning is added last, below all other sections.
        if (open > 0) {
            Label warn = UI.caption(openLineWarning(open));
            warn.getStyleClass().add("warning-text");
            getChildren().add(warn);
        }
    }

    /**
     * Bounds and origin are read fresh on each call, so field getters always show the current
     * selection and job origin.
     */
    private Rect2 bounds() { return model.selectionBounds(); }
    private Vec2 origin() { return model.project().job.originOffset(); }
}
