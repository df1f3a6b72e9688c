/*
 * Opens a non-modal editor for an array draft whose settings object is changed in place as each
 * control fires. Every control writes its value into the settings and then calls one shared
 * refresh. That refresh shows only the group for the chosen layout and reloads every number field.
 * It then builds one preview project, which feeds both the summary card and the canvas preview.
 * The circle centre fields show coordinates shifted by the job's origin, while the settings keep
 * them unshifted. Closing the dialog commits the draft only when the Create/Done button closed it;
 * every other close cancels.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.ArrayCorner;
import com.evmevik.burin.core.ArrayLayoutKind;
import com.evmevik.burin.core.ArraySettings;
import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.PathArray;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.ArraysModel;
import com.evmevik.burin.kit.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.StringConverter;

/** The Array command's settings dialog: grid, circle or fill, with a live
 *  preview and a summary of what the settings produce. */
public final class ArrayDialog {
    private ArrayDialog() {
    }

    /**
     * Returns as soon as the dialog is shown, because the dialog is not modal. Settings change
     * live while the user edits, so the close handler alone decides whether the draft is kept.
     */
    public static void show(Window owner, AppModel model, ArraysModel.Draft draft) {
        Units units = model.units();
        ArraySettings s = draft.settings;
        Dialog<ButtonType> dialog = new Dialog<>();
        if (owner != null) dialog.initOwner(owner);
        dialog.initModality(Modality.NONE);
        String heading = draft.isNew ? "Array" : "Edit Array";
        dialog.setTitle(heading);
        ButtonType create = new ButtonType(draft.isNew ? "Create" : "Done", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, create);

        var numbers = new ArrayList<Fields.NumberField>();
        // A one-element holder lets the control lambdas below call the refresh before its body
        // exists. It is filled in further down, before the first run and before the dialog can
        // fire any control.
        Runnable[] update = new Runnable[1];
        Runnable changed = () -> update[0].run();
        // The origin is read once, when the dialog opens, and both centre fields convert through
        // this snapshot.
        Vec2 origin = model.project().job.originOffset();

        // Grid.
        var rows = count("Rows", () -> s.rows, v -> { s.rows = v; changed.run(); });
        // Both counts pass through count(), so they land as whole numbers from 1 to 10000.
        var columns = count("Columns", () -> s.columns, v -> { s.columns = v; changed.run(); });
        // The two segments map false to "Gap between" and true to "Center to center".
        Node spacing = UI.groupRow("Spacing", TextDialog.segmented(
                new Boolean[]{false, true}, s.centreSpacing, v -> { s.centreSpacing = v; changed.run(); },
                v -> v ? "Center to center" : "Gap between"));
        var gapX = new Fields.LengthField("Across", () -> s.gapX, v -> { s.gapX = v; changed.run(); }, units);
        var gapY = new Fields.LengthField("Down", () -> s.gapY, v -> { s.gapY = v; changed.run(); }, units);
        ComboBox<ArrayCorner> corner = new ComboBox<>();
        corner.getItems().setAll(DisplayOrder.sorted(List.of(ArrayCorner.values()), ArrayCorner::label));
        corner.setValue(s.startCorner);
        corner.setConverter(new StringConverter<>() {
            @Override public String toString(ArrayCorner c) { return c == null ? "" : c.label(); }
            // Text is never parsed back into a corner, so the converter only turns corners into
            // labels.
            @Override public ArrayCorner fromString(String x) { return null; }
        });
        // A null selection leaves the start corner unchanged and skips the refresh.
        corner.setOnAction(e -> { if (corner.getValue() != null) { s.startCorner = corner.getValue(); changed.run(); } });
        VBox grid = UI.group(null, rows, columns, spacing, gapX, gapY, UI.groupRow("Start corner", corner));

        // Circle. The centre is shown and entered relative to the job's origin.
        var copies = count("Copies", () -> s.count, v -> { s.count = v; changed.run(); });
        var radius = new Fields.LengthField("Radius", () -> s.radius, v -> {
            // A negative radius is stored as 0; the refresh then reloads the field so it shows the
            // clamped value.
            s.radius = Math.max(0, v);
            changed.run();
        }, units);
        // Display value = centre minus origin; input + origin is stored, and the other axis is
        // kept. With origin x = 10 and stored centre x = 60, the field shows 50, and typing 70
        // stores 80.
        var centreX = new Fields.LengthField("Center X", () -> center(model, draft).x() - origin.x(),
                v -> { var c = center(model, draft); s.setCircleCentre(new Vec2(v + origin.x(), c.y()),
                        sourceCenter(model, draft)); changed.run(); }, units);
        var centreY = new Fields.LengthField("Center Y", () -> center(model, draft).y() - origin.y(),
                v -> { var c = center(model, draft); s.setCircleCentre(new Vec2(c.x(), v + origin.y()),
                        sourceCenter(model, draft)); changed.run(); }, units);
        Button atMaterial = UI.help(UI.button("Center on the material", () -> {
            // The material's centre is already in job coordinates, so no origin shift is applied
            // here.
            s.setCircleCentre(model.project().job.materialRect().center(), sourceCenter(model, draft));
            changed.run();
        }), "Put the circle's center in the middle of the material");
        atMaterial.getStyleClass().add("small");
        var angle = new Fields.NumberField("Start angle", () -> s.startAngle, v -> { s.startAngle = v; changed.run(); }, 2, "\u00B0", 24);
        CheckBox face = new CheckBox("Turn copies to face the center");
        face.setSelected(s.faceCentre);
        face.setOnAction(e -> { s.faceCentre = face.isSelected(); changed.run(); });
        VBox circle = UI.group(null, copies, radius, centreX, centreY, UI.groupRow("", atMaterial), angle, face);

        // Fill.
        var gap = new Fields.LengthField("Gap", () -> s.fillGap, v -> { s.fillGap = Math.max(0, v); changed.run(); }, units);
        var margin = new Fields.LengthField("Margin", () -> s.margin, v -> { s.margin = Math.max(0, v); changed.run(); }, units);
        CheckBox allowTurns = new CheckBox("Allow 90\u00B0 turns");
        allowTurns.setSelected(s.allowTurns);
        allowTurns.setOnAction(e -> { s.allowTurns = allowTurns.isSelected(); changed.run(); });
        // Remembers the chosen cap while the checkbox is off. maxCopies of 0 or less means no cap,
        // and in that case the remembered value starts at 10.
        int[] stopAt = {s.maxCopies > 0 ? s.maxCopies : 10};
        CheckBox stop = new CheckBox("Stop at a number of copies");
        stop.setSelected(s.maxCopies > 0);
        var stopCount = count("Stop at", () -> stopAt[0], v -> {
            stopAt[0] = v;
            // Only an active cap is written through. Otherwise the value is just remembered for
            // when the box is ticked.
            if (s.maxCopies > 0) s.maxCopies = v;
            changed.run();
        });
        // Ticking the box restores the remembered cap; unticking it stores 0, which means no cap.
        stop.setOnAction(e -> { s.maxCopies = stop.isSelected() ? stopAt[0] : 0; changed.run(); });
        VBox fill = UI.group(null, gap, margin, allowTurns, stop, stopCount);
        UI.help(allowTurns, "Turn rows a quarter when that fits more copies across");

        // Every listed field is reloaded on each refresh. Clamped inputs and the derived centre
        // values therefore redisplay what was actually stored.
        numbers.addAll(List.of(rows, columns, gapX, gapY, copies, radius, centreX, centreY,
                angle, gap, margin, stopCount));

        Node kind = UI.groupRow("Layout", TextDialog.segmented(ArrayLayoutKind.values(),
                s.layout, v -> { s.layout = v; changed.run(); }, ArrayLayoutKind::label));

        Label headline = new Label();
        headline.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        Label split = UI.caption("");
        Label shortRun = UI.caption("");
        shortRun.setStyle("-fx-text-fill: #b86e00;");
        Label skipped = UI.caption(draft.skippedNote != null ? draft.skippedNote : "");
        VBox card = new VBox(6, headline, split, shortRun, skipped);
        card.setPadding(new Insets(14));
        card.setStyle("-fx-background-color: rgba(40,118,185,0.06); -fx-background-radius: 10;");

        // The button can be looked up only after the button types are set on the pane. The refresh
        // disables it when nothing can be arrayed.
        Node createButton = dialog.getDialogPane().lookupButton(create);
        update[0] = () -> {
            boolean isGrid = s.layout == ArrayLayoutKind.grid;
            boolean isCircle = s.layout == ArrayLayoutKind.circle;
            boolean isFill = s.layout == ArrayLayoutKind.fill;
            show(grid, isGrid);
            show(circle, isCircle);
            show(fill, isFill);
            // The stop count is shown only while a cap is active.
            show(stopCount, s.maxCopies > 0);
            show(skipped, draft.skippedNote != null);
            for (var n : numbers) n.refresh();
            // One preview project feeds both the summary and the canvas preview.
            Project preview = ArraysModel.previewProject(model, draft);
            ArraysModel.Summary summary = ArraysModel.summary(preview, draft);
            headline.setText(summary != null ? summary.headline() : "Nothing here can be arrayed.");
            split.setText(summary == null || summary.split() == null ? "" : summary.split());
            show(split, summary != null && summary.split() != null);
            shortRun.setText(summary == null || summary.shortRun() == null ? "" : summary.shortRun());
            show(shortRun, summary != null && summary.shortRun() != null);
            // A null summary means nothing can be arrayed, so Create stays disabled.
            createButton.setDisable(summary == null);
            ArraysModel.previewArray(model, draft, preview);
            // The first run happens before the dialog has a window, so resizing is skipped then.
            // Later runs shrink or grow the window as groups are hidden or shown.
            if (dialog.getDialogPane().getScene() != null
                    && dialog.getDialogPane().getScene().getWindow() != null)
                dialog.getDialogPane().getScene().getWindow().sizeToScene();
        };

        Label title = new Label(heading);
        title.setStyle("-fx-font-size: 1.5em; -fx-font-weight: bold;");
        VBox body = new VBox(14, title, UI.group(null, kind), grid, circle, fill, card);
        body.setPrefWidth(400);
        dialog.getDialogPane().setContent(body);
        // Runs once up front to set group visibility, field values, the summary and the preview
        // before the dialog appears.
        update[0].run();
        // Any close other than the create button, including Cancel or closing the window, cancels
        // the array.
        dialog.setOnHidden(e -> {
            if (dialog.getResult() == create) ArraysModel.commitArray(model, draft);
            else ArraysModel.cancelArray(model);
        });
        dialog.show();
    }

    /**
     * Rounds and clamps the typed number to 1 through 10000. For example, 0 becomes 1, 2.6 becomes
     * 3, and 20000 becomes 10000.
     */
    private static Fields.NumberField count(String title, IntSupplier get,
                                            IntConsumer set) {
        return new Fields.NumberField(title, () -> get.getAsInt(),
                v -> set.accept((int) Math.max(1, Math.min(10000, Math.round(v)))), 0, null, 0);
    }

    /** The centre of the source paths' bounds, or of the material when they
     *  have none. */
    static Vec2 sourceCenter(AppModel model, ArraysModel.Draft draft) {
        // Starts from the empty rectangle and unions in each source path's bounds.
        Rect2 bounds = Rect2.empty;
        PathArray existing = null;
        // When the draft edits an existing array, that array's source paths are used. Otherwise
        // the draft's source IDs are used. If IDs repeat, the last match wins.
        for (var a : model.project().arrays)
            if (a.id.equals(draft.arrayID)) existing = a;
        List<VectorPath> sourcePaths = existing != null
                ? model.project().arraySourcePaths(existing) : model.project().paths(draft.sourceIDs);
        for (var path : sourcePaths) bounds = bounds.union(path.bounds());
        return bounds.isEmpty() ? model.project().job.materialRect().center() : bounds.center();
    }

    static Vec2 center(AppModel model, ArraysModel.Draft draft) {
        // The circle centre is derived by the settings from the current source centre, so it
        // follows the sources' bounds.
        return draft.settings.circleCentre(sourceCenter(model, draft));
    }

    /**
     * Clearing managed as well as visible removes the node from layout. Hidden groups then take no
     * space and sizeToScene can shrink the window.
     */
    private static void show(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }
}
