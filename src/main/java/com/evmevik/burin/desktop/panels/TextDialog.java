/*
 * Builds and runs a modal JavaFX dialog that adds a new text block or edits an existing one,
 * optionally laid along a curve. show creates one Settings object and wires each control to a
 * field of it; most handlers then rerun a shared update step that enables or disables the confirm
 * button and refreshes the curve note. When the dialog is confirmed with non-blank text, Settings
 * either writes a changed copy of the edited block back to the model, or saves the font as the new
 * default and adds a block together with its letter outlines. Helpers build the field-insert menu
 * with a live substitution preview, segmented toggle rows, and the alignment menu items for
 * already selected text.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.JobFields;
import com.evmevik.burin.core.PathSampler;
import com.evmevik.burin.core.TextBlock;
import com.evmevik.burin.core.TextFieldValues;
import com.evmevik.burin.core.TextFields;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.CurvePosition;
import com.evmevik.burin.desktop.model.LaunchHooks;
import com.evmevik.burin.desktop.model.TextAlignment;
import com.evmevik.burin.desktop.model.TextGeometry;
import com.evmevik.burin.desktop.model.TextPlacement;
import com.evmevik.burin.desktop.platform.Preferences;
import com.evmevik.burin.kit.Fields;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * The text dialog: a Text box, font/bold/italic/size/alignment, and a curve section when there
 * is a curve.
 */
public final class TextDialog {
    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private TextDialog() {
    }

    /** Headline of the note shown when editing text whose letter shapes were changed. */
    public static final String reshapedHeadline = "These letters were reshaped";

    /** Message of the note shown when editing text whose letter shapes were changed. */
    public static final String reshapedMessage = "Editing the text redraws its letters — your changes to their shapes will be replaced.";

    /**
     * The dialog is in editing mode when the placement carries a text block, and in curve mode
     * when Settings.curve resolves a path. Both are computed once, so the set of controls stays
     * fixed for the dialog's lifetime.
     */
    public static void show(Window owner, AppModel model, TextPlacement placement) {
        Settings settings = new Settings(model, placement);
        boolean editing = settings.editing() != null;
        boolean onCurve = settings.curve(model) != null;

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(editing ? "Edit Text" : onCurve ? "Add Text on Curve" : "Add Text");
        // The confirm button is labelled for the mode and carries OK_DONE data; the result check
        // below compares against this exact ButtonType instance.
        ButtonType add = new ButtonType(editing ? "Update" : "Add", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, add);
        // The button node exists only after the button types are installed, so this lookup must
        // come after setAll; update needs it to toggle the disabled state.
        final Node addButton = dialog.getDialogPane().lookupButton(add);

        Label note = UI.caption("");
        note.setWrapText(true);
        // This is called from most control handlers and once more before the dialog shows, so the
        // button state and curve note never lag behind the settings. In curve mode, every call
        // runs a full curve layout through curveNote.
        Runnable update = () -> {
            addButton.setDisable(!settings.canAdd());
            if (onCurve) {
                note.setText(settings.curveNote(model));
            }
        };

        // A pending text seed prefills a new text; edits keep their own text.
        String seed = editing ? null : LaunchHooks.takeTextSeed();
        // Without a seed, a new text keeps the default "Text" from Settings.
        if (seed != null) {
            settings.text = seed;
        }

        TextArea text = new TextArea(settings.text);
        text.setPrefRowCount(2);
        text.setWrapText(true);
        // This listener mirrors every edit into settings.text; fieldInsertRow later attaches a
        // second listener to the same property for its preview.
        text.textProperty().addListener((a, b, c) -> {
            settings.text = c;
            update.run();
        });

        ComboBox<String> font = new ComboBox<>();
        // The family list is copied so that adding the current family does not touch the list
        // TextGeometry returned. A stored family missing from the system list is appended, so the
        // combo box can still show it as selected.
        List<String> fonts = new ArrayList<>(TextGeometry.fontFamilies());
        if (!fonts.contains(settings.family)) {
            fonts.add(settings.family);
        }
        font.getItems().setAll(DisplayOrder.sortedLabels(fonts));
        font.setValue(settings.family);
        font.setOnAction(e -> {
            // A null value leaves the previous family in place, but update still runs.
            if (font.getValue() != null) {
                settings.family = font.getValue();
            }
            update.run();
        });

        CheckBox bold = new CheckBox("Bold");
        bold.setSelected(settings.bold);
        bold.setOnAction(e -> {
            settings.bold = bold.isSelected();
            update.run();
        });
        CheckBox italic = new CheckBox("Italic");
        italic.setSelected(settings.italic);
        italic.setOnAction(e -> {
            settings.italic = italic.isSelected();
            update.run();
        });

        // The field reads and writes settings.height through the supplier and consumer, and is
        // given the model's units for display.
        Fields.LengthField height = new Fields.LengthField(
                "Capital height", () -> settings.height,
                v -> {
                    settings.height = v;
                    update.run();
                },
                model.units());

        // Button titles capitalise the first letter of each raw value, so a raw value of "left"
        // would show as "Left".
        HBox align = segmented(TextAlignment.values(), settings.alignment,
                a -> { settings.alignment = a; update.run(); },
                a -> a.rawValue().substring(0, 1).toUpperCase() + a.rawValue().substring(1));

        // Field tokens insert into the Text box itself.
        Node fields = fieldInsertRow(model, text);

        // The first group holds the controls shared by straight and curved text; the reshaped note
        // and the curve section or font tip are added around it below.
        VBox body = new VBox(16, UI.group(null,
                textRow(text),
                fields,
                UI.groupRow("Font", font),
                bold, italic,
                height,
                UI.groupRow("Align", align)));
        // Index 0 puts the note above every field.
        if (settings.reshaped) {
            // An informational note above the fields, not a blocking alert.
            body.getChildren().add(0, new AdviceCard(
                    AdviceCard.Tone.tip,
                    reshapedHeadline,
                    reshapedMessage,
                    "character.cursor.ibeam",
                    null, null));
        }
        // The curve section exists only when a curve resolved; otherwise the straight-text tip
        // takes its place.
        if (onCurve) {
            HBox position = segmented(CurvePosition.values(), settings.curvePosition,
                    p -> { settings.curvePosition = p; update.run(); },
                    p -> p.label());
            CheckBox reverse = new CheckBox("Reverse direction");
            reverse.setSelected(settings.reverse);
            reverse.setOnAction(e -> {
                settings.reverse = reverse.isSelected();
                update.run();
            });
            // The label beside the slider shows the spacing as a signed percentage.
            Slider spacing = new Slider(-0.1, 1.0, settings.letterSpacing);
            Label spacingValue = new Label(percent(settings.letterSpacing));
            spacingValue.setMinWidth(48);
            spacingValue.setAlignment(Pos.CENTER_RIGHT);
            spacing.valueProperty().addListener((a, b, c) -> {
                settings.letterSpacing = c.doubleValue();
                spacingValue.setText(percent(settings.letterSpacing));
                update.run();
            });
            HBox.setHgrow(spacing, Priority.ALWAYS);
            CheckBox keep = new CheckBox("Keep the curve");
            keep.setSelected(settings.keepCurve);
            // Keeping the curve affects neither canAdd nor the note, so this handler skips update.
            keep.setOnAction(e -> settings.keepCurve = keep.isSelected());
            Label spacingLabel = new Label("Letter spacing");
            HBox spacingRow = new HBox(12, UI.keepWidth(spacingLabel), spacing, spacingValue);
            spacingRow.setAlignment(Pos.CENTER_LEFT);
            note.setMinHeight(Region.USE_PREF_SIZE); // a notes-row label may claim its height
            // When editing, the keep checkbox is left out: keepCurve is read only by add, and
            // update never changes a block's curve link.
            body.getChildren().add(editing
                    ? UI.group("Along the curve",
                            UI.groupRow("Letters", position), reverse, spacingRow, note)
                    : UI.group("Along the curve",
                            UI.groupRow("Letters", position), reverse, spacingRow, keep, note));
        } else {
            // Straight text only: a tip about fonts with overlapping strokes.
            body.getChildren().add(UI.groupNote(
                    "Tip: fonts with overlapping strokes (some variable or script fonts) "
                            + "can carve oddly where strokes cross."));
        }
        body.setPrefWidth(420);
        dialog.getDialogPane().setContent(body);
        // The initial run sets the confirm button state and fills the curve note before the first
        // display.
        update.run();

        // Focus is requested once the window is shown, so typing goes straight into the Text box.
        dialog.setOnShown(e -> text.requestFocus());
        // showAndWait blocks until the dialog closes. canAdd is checked again so blank text is
        // never applied. Only new text saves its font as the default; in both modes the active
        // tool then switches to "select".
        dialog.showAndWait().ifPresent(b -> {
            if (b == add && settings.canAdd()) {
                if (editing) {
                    settings.update(model);
                } else {
                    settings.saveFont(model);
                    settings.add(model);
                }
                model.setActiveToolID("select");
            }
        });
    }

    /** Menu items for selected text: left/center/right alignment, applied to the whole selection. */
    public static List<MenuItem> alignmentMenuItems(AppModel model) {
        // A shared alignment exists only when every selected block has the same raw value. With no
        // selection, the set is empty, shared stays null and no item is checked; get(0) is reached
        // only when the set has exactly one entry, so the list is non-empty there.
        List<TextBlock> blocks = model.selectedTextBlocks();
        Set<String> aligns = new HashSet<>();
        for (TextBlock b : blocks) aligns.add(b.alignment);
        String shared = (aligns.size() == 1) ? blocks.get(0).alignment : null;
        // The ids are captured when the menu is built, so an action applies to those blocks even
        // if the selection changes before it is picked.
        List<java.util.UUID> ids = new ArrayList<>();
        for (TextBlock b : blocks) ids.add(b.id);
        List<MenuItem> out = new ArrayList<>();
        for (TextAlignment a : TextAlignment.values()) {
            // Any value other than left or center gets the "Align Right" title.
            String title = (a == TextAlignment.left) ? "Align Left"
                    : (a == TextAlignment.center) ? "Align Center" : "Align Right";
            CheckMenuItem m = new CheckMenuItem(title);
            // A null shared value never equals a raw value, so mixed alignments leave all items
            // unchecked.
            m.setSelected(a.rawValue().equals(shared));
            m.setOnAction(e -> model.setTextAlignment(a, ids));
            out.add(m);
        }
        return out;
    }

    /**
     * The "Insert field" menu with a preview of what the text shows once its field tokens are
     * substituted. Picking an item appends its token to the text.
     */
    static Node fieldInsertRow(AppModel model, TextInputControl text) {
        MenuButton menu = new MenuButton("Insert field");
        // fill rebuilds the whole menu from the model's current field values. It runs once now and
        // again each time the menu opens, so the listed job fields and previewed values stay
        // current.
        Runnable fill = () -> {
            TextFieldValues values = model.fieldValues();
            menu.getItems().clear();
            List<JobFields.MenuItem> mine = JobFields.menuItems(model.project().jobFields, values);
            // Section headings appear only when the project has job fields; otherwise the built-in
            // items are listed without headings.
            if (!mine.isEmpty()) {
                menu.getItems().add(sectionItem("Job fields"));
                for (JobFields.MenuItem f : DisplayOrder.sorted(mine, JobFields.MenuItem::title)) {
                    MenuItem item = new MenuItem(f.title());
                    item.setMnemonicParsing(false);
                    // The token is appended at the end of the text, not at the caret.
                    item.setOnAction(e -> text.appendText(f.token()));
                    menu.getItems().add(item);
                }
                menu.getItems().add(sectionItem("Built in"));
            }
            for (TextFields.MenuItem f : DisplayOrder.sorted(TextFields.menu, TextFields.MenuItem::title)) {
                // Each built-in title shows the token's current substituted value after the colon.
                MenuItem item = new MenuItem(f.title() + ": " + TextFields.substitute(f.token(), values));
                item.setMnemonicParsing(false);   // mnemonics would consume the underscore
                item.setOnAction(e -> text.appendText(f.token()));
                menu.getItems().add(item);
            }
            menu.getItems().add(new SeparatorMenuItem());
            MenuItem edit = new MenuItem("Edit Fields\u2026");
            edit.setMnemonicParsing(false);
            edit.setOnAction(e -> {
                // The menu's window is used as the owner when the menu is in a scene; otherwise
                // null is passed.
                JobFieldsDialog.show(menu.getScene() != null ? menu.getScene().getWindow() : null, model);
                // Nudge the text so the preview refreshes against any field edits.
                text.setText(text.getText());
            });
            menu.getItems().add(edit);
        };
        fill.run();
        menu.setOnShowing(e -> fill.run());
        // Test hook: BURIN_FIELD_MENU=open pops the menu on its own. Retries briefly if the
        // window isn't showing yet.
        if ("open".equals(System.getenv("BURIN_FIELD_MENU"))) {
            PauseTransition wait = new PauseTransition(Duration.millis(800));
            // A one-element array serves as a counter the lambda can change. The check runs at
            // most 10 times, 800 ms apart, so the hook gives up after about eight seconds.
            int[] tries = {0};
            wait.setOnFinished(e -> {
                if (menu.getScene() != null && menu.getScene().getWindow() != null
                        && menu.getScene().getWindow().isShowing()) {
                    menu.show();
                } else if (++tries[0] < 10) {
                    wait.playFromStart();
                }
            });
            wait.play();
        }
        menu.setMinWidth(Region.USE_PREF_SIZE);   // the button can't squeeze into an ellipsis
        UI.help(menu, "Your job fields, the date, time, file or job name, material, "
                + "or a counter that goes up by one each time the job is saved as G-code "
                + "or sent to the laser");
        // The preview stays empty and hidden unless the text contains tokens recognised against
        // the current field values.
        Label preview = UI.caption("");
        preview.setWrapText(true);
        Runnable updatePreview = () -> {
            boolean has = TextFields.containsFields(text.getText(), model.fieldValues());
            preview.setText(has ? "Shows: " + TextFields.substitute(text.getText(), model.fieldValues()) : "");
            preview.setVisible(has);
        };
        // The preview is recomputed on every edit of the text box.
        text.textProperty().addListener((a, b, c) -> updatePreview.run());
        updatePreview.run();
        HBox row = new HBox(12, menu, preview);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * A disabled item serves as a section heading that cannot be picked.
     */
    private static MenuItem sectionItem(String title) {
        MenuItem h = new MenuItem(title);
        h.setDisable(true);
        return h;
    }

    /** A signed percentage of one letter-width: {@code percent(0.35)} → "+35%", {@code percent(0)} → "+0%". */
    static String percent(double v) {
        // Rounds half away from zero: 0.35 gives 35.5, floored to 35, giving "+35%"; -0.05 gives
        // 5.5, floored to 5, with sign -1 giving "-5%". A tiny negative such as -0.001 rounds to 0
        // and, since v < 0, shows "0%" with no sign.
        long p = (long) (Math.signum(v) * Math.floor(Math.abs(v * 100) + 0.5));
        return (v >= 0) ? "+" + p + "%" : p + "%";
    }

    /**
     * The label's 4-pixel top padding lines it up with the first text line, since the row is
     * top-aligned; the text area takes all remaining width.
     */
    static HBox textRow(TextArea text) {
        Label l = new Label("Text");
        l.setPadding(new Insets(4, 0, 0, 0));
        HBox.setHgrow(text, Priority.ALWAYS);
        text.setMaxWidth(Double.MAX_VALUE);
        text.setPrefHeight(52);
        HBox h = new HBox(12, UI.keepWidth(l), text);
        h.setStyle("-fx-alignment: top-left;");
        return h;
    }

    /**
     * One ToggleButton is created per value, in array order, each growing to share the width. The
     * initial selection uses identity comparison; if no value matches, none starts selected.
     */
    static <T> HBox segmented(T[] values, T selected, Consumer<T> onChange,
                              Function<T, String> title) {
        ToggleGroup group = new ToggleGroup();
        HBox box = new HBox();
        box.getStyleClass().add("segmented");
        for (T v : values) {
            ToggleButton b = new ToggleButton(title.apply(v));
            b.setToggleGroup(group);
            b.setSelected(v == selected);
            b.setOnAction(e -> {
                // A ToggleGroup lets the user click the selected button off; re-selecting keeps
                // exactly one segment on after any click, and onChange still fires.
                if (!b.isSelected()) {
                    b.setSelected(true);
                }
                onChange.accept(v);
            });
            b.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(b, Priority.ALWAYS);
            box.getChildren().add(b);
        }
        return box;
    }

    /** Mutable settings tied to the model's font defaults and an optional text block being edited. */
    public static final class Settings {
        public String family = "Helvetica";
        public boolean bold = false;
        public boolean italic = false;
        public String text = "Text";
        /**
         * Both the height and the alignment defaults here are replaced in the constructor for new
         * text.
         */
        public double height = 25.4;
        public TextAlignment alignment = TextAlignment.center;
        public CurvePosition curvePosition = CurvePosition.above;
        public boolean reverse = false;
        public double letterSpacing = 0;
        public boolean keepCurve = true;
        /** Editing this text redraws letters whose shapes were changed. */
        public boolean reshaped = false;
        /** Scale of the drawn text relative to its stored cap height; 1 for new text. */
        public double drawnScale = 1;

        public final TextPlacement placement;
        private final AppModel model;

        /**
         * placement and model are assigned first because curve(model), called in the new-text
         * branch, reads placement. An edited block loads its own values, while new text takes the
         * saved font defaults.
         */
        public Settings(AppModel model, TextPlacement placement) {
            this.placement = placement;
            this.model = model;
            TextBlock b = placement.editing();
            if (b != null) {
                // The dialog shows the height the text is drawn at.
                drawnScale = model.textDrawnScale(b.id);
                reshaped = model.textEditRedrawsShapes(b.id);
                text = b.text; family = b.family; bold = b.bold; italic = b.italic;
                // The stored cap height is scaled to the drawn size: capHeight 10 with drawnScale
                // 2 shows 20, and update divides by 2 again to store 10.
                height = b.capHeight * drawnScale;
                TextAlignment a = TextAlignment.fromRawValue(b.alignment);
                // An unrecognised alignment falls back to left, and a missing or unrecognised
                // curve position falls back to above.
                alignment = (a != null) ? a : TextAlignment.left;
                CurvePosition pos = CurvePosition.fromRawValue(b.curvePosition != null ? b.curvePosition : "above");
                curvePosition = (pos != null) ? pos : CurvePosition.above;
                reverse = b.reverse;
                letterSpacing = b.letterSpacing;
            } else {
                Preferences d = model.defaults;
                String f = d.string("text.family");
                if (f != null) {
                    family = f;
                }
                bold = d.bool("text.bold", false);
                italic = d.bool("text.italic", false);
                // The default height depends only on whether the model's units are inches.
                height = (model.units() == Units.inches) ? 25.4 : 25.0;
                // New straight text starts left-aligned; new text on a curve keeps the center
                // default.
                if (curve(model) == null) {
                    alignment = TextAlignment.left;
                }
            }
        }

        public void saveFont(AppModel model) {
            model.defaults.set("text.family", family);
            model.defaults.set("text.bold", bold);
            model.defaults.set("text.italic", italic);
        }

        public TextBlock editing() {
            return placement.editing();
        }

        /** The curve to follow: an existing path, an inline curve, or nothing (straight text). */
        public VectorPath curve(AppModel model) {
            TextBlock b = placement.editing();
            if (b != null) {
                if (b.curveID != null) {
                    for (VectorPath p : model.project().paths) {
                        if (p.id.equals(b.curveID)) {
                            return p;
                        }
                    }
                }
                return (b.curvePoints != null) ? new VectorPath(b.curvePoints, b.curveClosed) : null;
            }
            java.util.UUID id = placement.curveID();
            if (id == null) {
                return null;
            }
            for (VectorPath p : model.project().paths) {
                if (p.id.equals(id)) {
                    return p;
                }
            }
            return null;
        }

        /** Only non-blank text can be added. */
        public boolean canAdd() {
            // strip removes surrounding whitespace, so text made only of spaces or newlines counts
            // as blank.
            return !text.strip().isEmpty();
        }

        /** The curve section's explanation: anchor and direction, and any overflow. */
        public String curveNote(AppModel model) {
            StringBuilder s = new StringBuilder("The text is placed at the point you clicked, ");
            switch (alignment) {
                case left -> s.append("starting there");
                case center -> s.append("centered there");
                default -> s.append("ending there");
            }
            s.append(", reading left to right. Use Reverse to run it the other way. ");
            s.append("Only one line is used.");
            VectorPath c = curve(model);
            if (c != null) {
                TextGeometry.OnCurve r = layout(c);
                if (r != null && r.overflow()) {
                    s.append(" This text is longer than the line; make it shorter or smaller to fit.");
                }
            }
            return s.toString();
        }

        /**
         * Samples the curve, orients it at the clicked point and lays out one line of text along
         * it. Null for degenerate curves.
         */
        public TextGeometry.OnCurve layout(VectorPath c) {
            // A curve of length up to 1e-6 is treated as degenerate and yields null rather than a
            // layout.
            PathSampler raw = new PathSampler(c);
            if (raw.length() <= 1e-6) {
                return null;
            }
            // The clicked origin is converted to an arc position on the sampled curve, and the
            // curve is oriented there, reversed if requested, before the text is laid out along
            // it.
            TextGeometry.Oriented o = TextGeometry.orient(raw, raw.arc(placement.origin()), reverse);
            // Dividing by drawnScale turns the displayed height back into a stored cap height,
            // with a floor of 0.5; for example, a height of 0.2 at scale 1 is laid out at 0.5.
            return TextGeometry.outlinesOnCurve(shown(), family, bold, italic, Math.max(0.5, height / drawnScale),
                    alignment, o.curve(), o.anchorArc(),
                    curvePosition, letterSpacing);
        }

        /** The text actually laid out and carved: field tokens expanded. */
        public String shown() {
            return TextFields.substitute(text, model.fieldValues());
        }

        /**
         * Does nothing for new text. The block is copied and the copy is passed to updateText.
         * Curve position, direction and spacing are written only when a curve still resolves.
         */
        public void update(AppModel model) {
            TextBlock e = placement.editing();
            if (e == null) {
                return;
            }
            TextBlock b = e.copy();
            b.text = text;
            // Text with fields keeps what it currently shows in renderedText; plain text clears it.
            b.renderedText = TextFields.containsFields(text, model.fieldValues()) ? shown() : null;
            b.family = family;
            b.bold = bold;
            b.italic = italic;
            // The same floor of 0.5 and drawnScale division as layout, so the stored size matches
            // what was laid out.
            b.capHeight = Math.max(0.5, height / drawnScale);
            b.alignment = alignment.rawValue();
            if (curve(model) != null) {
                b.curvePosition = curvePosition.rawValue();
                b.reverse = reverse;
                b.letterSpacing = letterSpacing;
            }
            model.updateText(b);
        }

        /**
         * One random id serves as both the block's id and the group id passed to letterPaths, so
         * the block and its letter paths share it. The height is not divided by drawnScale, which
         * is 1 for new text.
         */
        public void add(AppModel model) {
            UUID g = UUID.randomUUID();
            TextBlock block = new TextBlock(
                    g, text, family, bold, italic, Math.max(0.5, height),
                    alignment.rawValue(), placement.origin());
            // renderedText is set only when the text contains field tokens, and holds their
            // current substituted form.
            if (TextFields.containsFields(text, model.fieldValues())) {
                block.renderedText = shown();
            }

            VectorPath c = curve(model);
            if (c != null) {
                TextGeometry.OnCurve r = layout(c);
                // A degenerate curve or a layout with no letter paths returns without adding
                // anything, even though the dialog has already closed.
                if (r == null) {
                    return;
                }
                List<VectorPath> letters = TextGeometry.letterPaths(r.loops(), g);
                if (letters.isEmpty()) {
                    return;
                }
                // The inline points and closed flag are always copied, so the block keeps the
                // curve's shape. keepCurve only decides whether the block also links to the path
                // by id, or whether that id is passed to addText instead.
                block.curveID = keepCurve ? c.id : null;
                block.curvePoints = new ArrayList<>(c.points());
                block.curveClosed = c.closed();
                block.curvePosition = curvePosition.rawValue();
                block.reverse = reverse;
                block.letterSpacing = letterSpacing;
                model.addText(block, letters, keepCurve ? null : c.id, "Text on curve");
            } else {
                // Straight text is outlined at the clicked origin with the chosen alignment, using
                // the same 0.5 height floor as the block.
                List<PathCurve> loops = TextGeometry.outlines(
                        shown(), family, bold, italic,
                        Math.max(0.5, height), alignment, placement.origin());
                model.addText(block, TextGeometry.letterPaths(loops, g), "Add text");
            }
        }
    }
}
