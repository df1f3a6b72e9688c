/*
 * Shows a modal form that builds a barcode from saved defaults, with text handed over at launch
 * replacing the content. Each control writes into a Form and reruns a shared update. The update
 * resolves the settings and substitutes field values to get a Preview. It then shows either the
 * QR-only rows or the bar-code-only rows, shows the summary or error, and disables Add while the
 * preview has an error. Pressing Add goes through an event filter that tries to add the barcode.
 * An error keeps the dialog open with the message, and success saves the form as the next defaults
 * and switches to the select tool.
 */
package com.evmevik.burin.desktop.panels;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.TextFieldValues;
import com.evmevik.burin.core.TextFields;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.barcodes.Barcode;
import com.evmevik.burin.core.barcodes.BarcodeException;
import com.evmevik.burin.core.barcodes.BarcodeKind;
import com.evmevik.burin.core.barcodes.BarcodeSettings;
import com.evmevik.burin.core.barcodes.BarcodeSymbol;
import com.evmevik.burin.core.barcodes.QRCode;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.LaunchHooks;
import com.evmevik.burin.kit.Fields;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.StringConverter;

/** The Add Barcode command's small form: what the code holds and how large
 *  it is. */
public final class BarcodeDialog {
    private BarcodeDialog() {
    }

    /**
     * Blocks until the dialog closes, because it uses showAndWait.
     */
    public static void show(Window owner, AppModel model) {
        Form form = Form.load(model);
        Units units = model.units();
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("Add Barcode");
        ButtonType add = new ButtonType("Add", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, add);
        Node addButton = dialog.getDialogPane().lookupButton(add);

        Label summary = UI.caption("");
        summary.setWrapText(true);
        summary.setMinHeight(Region.USE_PREF_SIZE);
        String[] problem = {null};
        Runnable[] update = new Runnable[1];

        // Text handed over at launch, if any, becomes the starting content.
        String seed = LaunchHooks.takeTextSeed();
        // A non-null launch seed replaces the loaded content for this session. Once Add succeeds,
        // the seed is saved with the other defaults.
        if (seed != null) form.settings.content = seed;
        TextArea content = new TextArea(form.settings.content);
        content.setPrefRowCount(2);
        content.setWrapText(true);
        content.setPrefHeight(52);
        // Every edit to the text stores the new content and recomputes the preview, so the summary
        // tracks each keystroke.
        content.textProperty().addListener((p, o, n) -> { form.settings.content = n; update[0].run(); });
        Node fields = TextDialog.fieldInsertRow(model, content);

        ComboBox<QRCode.ECC> ecc = new ComboBox<>();
        ecc.getItems().setAll(DisplayOrder.sorted(List.of(QRCode.ECC.values()), Form::eccLabel));
        ecc.setValue(form.settings.ecc);
        ecc.setConverter(new StringConverter<>() {
            @Override public String toString(QRCode.ECC e) { return e == null ? "" : Form.eccLabel(e); }
            @Override public QRCode.ECC fromString(String s) { return null; }
        });
        // The update runs even when the selection is null, in which case the previous level is
        // kept.
        ecc.setOnAction(e -> { if (ecc.getValue() != null) form.settings.ecc = ecc.getValue(); update[0].run(); });
        Node eccRow = UI.groupRow("Error correction", ecc);

        var module = new Fields.LengthField("Module size", () -> form.settings.moduleSize,
                v -> { form.settings.moduleSize = v; update[0].run(); }, units);
        var width = new Fields.LengthField("Overall width", () -> form.width,
                v -> { form.width = v; update[0].run(); }, units);
        var barHeight = new Fields.LengthField("Bar height", () -> form.settings.barHeight,
                v -> { form.settings.barHeight = v; update[0].run(); }, units);
        // False sizes by module and true sizes by overall width. The update shows only the
        // matching size field.
        Node sizeBy = UI.groupRow("Size by", TextDialog.segmented(new Boolean[]{false, true}, form.sizeByWidth,
                v -> { form.sizeByWidth = v; update[0].run(); }, v -> v ? "Overall width" : "Module size"));
        CheckBox human = check("Human-readable text", form.settings.humanReadable,
                v -> { form.settings.humanReadable = v; update[0].run(); });
        CheckBox quiet = check("Quiet zone", form.settings.quietZone,
                v -> { form.settings.quietZone = v; update[0].run(); });
        UI.help(quiet, "Blank margin scanners need around the code: 4 modules for QR, 10 each side for bar codes");
        CheckBox invert = check("Invert (light on dark)", form.settings.invert,
                v -> { form.settings.invert = v; update[0].run(); });
        UI.help(invert, "Burn the background and leave the code unburned, for dark materials that lighten when burned");

        Node type = UI.groupRow("Type", TextDialog.segmented(BarcodeKind.values(), form.settings.kind,
                v -> { form.settings.kind = v; update[0].run(); }, BarcodeKind::label));

        // Recomputes from scratch on every change, and each call encodes the content again.
        update[0] = () -> {
            problem[0] = null;
            var preview = form.preview(model.fieldValues());
            boolean qr = form.settings.kind == BarcodeKind.qr;
            show(eccRow, qr);
            // The module-size and overall-width fields are shown one at a time, following the
            // size-by choice.
            show(module, !form.sizeByWidth);
            show(width, form.sizeByWidth);
            // Bar height and human-readable text apply only to kinds other than QR.
            show(barHeight, !qr);
            show(human, !qr);
            summary.setText(preview.summary(units));
            summary.setStyle(preview.error() != null ? "-fx-text-fill: #d33;" : "");
            // Any preview error, including empty content, disables Add.
            addButton.setDisable(preview.error() != null);
            // There is no window on the first run before showing, so resizing is skipped then.
            if (dialog.getDialogPane().getScene() != null && dialog.getDialogPane().getScene().getWindow() != null)
                dialog.getDialogPane().getScene().getWindow().sizeToScene();
        };

        Label title = new Label("Add Barcode");
        title.setStyle("-fx-font-size: 1.5em; -fx-font-weight: bold;");
        VBox body = new VBox(16, title, UI.group(null, type, UI.groupRow("Content", content), fields,
                eccRow, sizeBy, module, width, barHeight, human, quiet, invert), summary);
        body.setPrefWidth(440);
        dialog.getDialogPane().setContent(body);
        update[0].run();
        dialog.setOnShown(e -> content.requestFocus());

        // A successful add saves the settings as the next defaults; a failed
        // one keeps the dialog open and shows the error.
        addButton.addEventFilter(ActionEvent.ACTION, e -> {
            // Adds the resolved settings using the current field values. A non-null return is an
            // error message.
            String err = model.addBarcode(form.resolved(model.fieldValues()));
            if (err != null) {
                // Consuming the action stops the dialog from closing, so the user can correct the
                // input.
                e.consume();
                problem[0] = err;
                summary.setText(err);
                summary.setStyle("-fx-text-fill: #d33;");
                return;
            }
            // Only a successful add reaches this line, so failed settings never become the saved
            // defaults.
            form.save(model);
            model.setActiveToolID("select");
        });
        dialog.showAndWait();
    }

    private static CheckBox check(String title, boolean value, Consumer<Boolean> set) {
        CheckBox box = new CheckBox(title);
        box.setSelected(value);
        box.setOnAction(e -> set.accept(box.isSelected()));
        return box;
    }

    private static void show(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    /** The form's values and what they come to. */
    public static final class Form {
        public static final String defaultsKey = "barcode.settings";

        @JsonProperty("settings") public BarcodeSettings settings = new BarcodeSettings(
                BarcodeKind.qr, "https://maker.example", QRCode.ECC.medium, 0.5, 15, true, true, false);
        @JsonProperty("sizeByWidth") public boolean sizeByWidth = false;
        @JsonProperty("width") public double width = 25;

        public static Form load(AppModel model) {
            // A saved form missing its settings, kind or error-correction level is replaced by a
            // fresh Form with the built-in values.
            Form f = model.defaults.json(defaultsKey, Form.class);
            return f != null && f.settings != null && f.settings.kind != null && f.settings.ecc != null
                    ? f : new Form();
        }

        public void save(AppModel model) {
            model.defaults.setJSON(defaultsKey, this);
        }

        public static String eccLabel(QRCode.ECC ecc) {
            // The default branch covers the high level and any other value.
            return switch (ecc) {
                case low -> "Low (7%)";
                case medium -> "Medium (15%)";
                case quartile -> "Quartile (25%)";
                default -> "High (30%)";
            };
        }

        /** The settings with the size field's numbers made good: when sized by
         *  overall width the module size is whatever that works out to. */
        public BarcodeSettings resolved(TextFieldValues values) {
            // The work is done on a copy, so the clamps never change what the form holds. The
            // module size is held to 0.05 through 50 and the bar height to 1 through 500. For
            // example, a module size of 0 becomes 0.05.
            BarcodeSettings s = settings.copy();
            s.moduleSize = Math.min(Math.max(0.05, s.moduleSize), 50);
            s.barHeight = Math.min(Math.max(1, s.barHeight), 500);
            if (sizeByWidth) {
                try {
                    // The substituted content is encoded to learn the symbol's module count. The
                    // module size is then derived from the width, with the width floored at 1 and
                    // the result floored at 0.01.
                    BarcodeSymbol symbol = BarcodeSymbol.encode(s.kind, TextFields.substitute(s.content, values), s.ecc);
                    s.moduleSize = Math.max(0.01, Barcode.moduleSize(Math.max(1, width), symbol, s));
                } catch (BarcodeException ignored) {
                    // Content that does not encode keeps the module size as it was.
                }
            }
            return s;
        }

        /**
         * When error is set, the numbers are zero and size is null, so summary returns early on
         * error.
         */
        public record Preview(String error, int columns, int rows, int version, Barcode.Size size, double moduleSize) {
            public String summary(Units units) {
                if (error != null) return error;
                String dims = units.format(size.width()) + " \u00D7 " + units.format(size.height()) + " "
                        + units.abbreviation();
                String module = "module " + units.format(moduleSize) + " " + units.abbreviation();
                // Only QR previews carry a positive version.
                if (version > 0)
                    return "Version " + version + ", " + columns + " \u00D7 " + rows + " modules, " + dims + ", " + module + ".";
                return columns + " modules wide, " + dims + ", " + module + ".";
            }
        }

        /** What the current settings produce, or why they produce nothing. */
        public Preview preview(TextFieldValues values) {
            BarcodeSettings s = resolved(values);
            String content = TextFields.substitute(s.content, values);
            // The content is checked after substitution, so fields that resolve to nothing also
            // count as empty.
            if (content.isEmpty()) return new Preview("Type what the code should hold.", 0, 0, 0, null, 0);
            try {
                BarcodeSymbol symbol = BarcodeSymbol.encode(s.kind, content, s.ecc);
                // QR version = (columns − 17) / 4. For example, 21 columns gives version 1 and 25
                // columns gives version 2.
                int version = s.kind == BarcodeKind.qr ? (symbol.columns() - 17) / 4 : 0;
                return new Preview(null, symbol.columns(), symbol.rows(), version,
                        Barcode.size(symbol, s), s.moduleSize);
            } catch (BarcodeException e) {
                return new Preview(e.getMessage(), 0, 0, 0, null, 0);
            }
        }

        @Override public boolean equals(Object o) {
            if (!(o instanceof Form f)) return false;
            // The width is compared with ==, so 0.0 and -0.0 are equal and NaN never equals
            // itself.
            return Objects.equals(settings, f.settings) && sizeByWidth == f.sizeByWidth && width == f.width;
        }

        @Override public int hashCode() {
            // Adding 0.0 turns -0.0 into 0.0, so equal widths hash alike, in line with equals.
            return Objects.hash(settings, sizeByWidth, width + 0.0);
        }
    }
}
