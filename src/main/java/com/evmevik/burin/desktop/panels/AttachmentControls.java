package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.extensions.ChatAttachment;
import com.evmevik.burin.core.extensions.ChatAttachmentLimits;
import com.evmevik.burin.desktop.assistant.ChatAttachmentLoader;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.AttachmentChip;
import com.evmevik.burin.desktop.model.AttachmentIssue;
import com.evmevik.burin.desktop.model.Dialogs;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/** Attachment controls for the chat composers: the paperclip opener, drag/paste/click ingestion, and the little tray
 * of chips and per-file problems shown beside or under a field. */
public final class AttachmentControls {
    private AttachmentControls() {
    }

    /** Every attachment kind. */
    static final Set<ChatAttachment.Kind> anyKind = Set.of(ChatAttachment.Kind.image, ChatAttachment.Kind.pdf, ChatAttachment.Kind.text);

    /** One attachment rendered as a chip. The thumbnail when there is one, a kind label otherwise, the name, the
     * size and, when [onRemove] is supplied, an x for taking it back off. */
    static Node chip(AttachmentChip c, Runnable onRemove, boolean onAccent) {
        Node icon;
        if (c.thumbnail() != null) {
            // Thumbnails are fitted into a 28-unit square with their aspect ratio kept, so a wide
            // image comes out 28 wide and shorter.
            ImageView v = new ImageView(new Image(new ByteArrayInputStream(c.thumbnail())));
            v.setPreserveRatio(true);
            v.setFitWidth(28);
            v.setFitHeight(28);
            icon = v;
        } else {
            // Without a thumbnail the kind is shown as a short tag; any kind that is neither pdf
            // nor image falls through to "TXT".
            Label l = new Label(c.kind() == ChatAttachment.Kind.pdf ? "PDF"
                    : c.kind() == ChatAttachment.Kind.image ? "IMG" : "TXT");
            l.setStyle("-fx-font-size: 0.75em; -fx-font-weight: bold;" + (onAccent ? " -fx-text-fill: white;" : ""));
            icon = l;
        }
        // The icon box is fixed at 28 × 28 so thumbnail chips and tag chips line up at the same
        // height.
        StackPane iconBox = new StackPane(icon);
        iconBox.setMinSize(28, 28);
        iconBox.setPrefSize(28, 28);

        Label name = new Label(c.name());
        name.setMaxWidth(130);
        name.getStyleClass().add("caption");
        Label size = new Label(ChatAttachment.sizeLabel(c.byteCount()));
        size.getStyleClass().add("caption");
        if (onAccent) {
            name.setStyle("-fx-text-fill: white;");
            size.setStyle("-fx-text-fill: rgba(255,255,255,0.8);");
        }
        HBox box = new HBox(6, iconBox, new VBox(0, name, size));
        box.setAlignment(Pos.CENTER_LEFT);
        // A null [onRemove] makes the chip read-only: no remove button is added at all.
        if (onRemove != null) {
            Button remove = new Button("✕");
            remove.getStyleClass().add("small");
            remove.setTooltip(new Tooltip("Remove " + c.name()));
            remove.setAccessibleText("Remove " + c.name());
            remove.setOnAction(e -> onRemove.run());
            box.getChildren().add(remove);
        }
        box.setPadding(new Insets(4, 6, 4, 6));
        // The chip is capped at 200 wide and the name at 130, so a long file name is clipped
        // instead of widening the tray.
        box.setMaxWidth(200);
        box.setStyle("-fx-background-radius: 6; -fx-background-color: " + (onAccent ? "rgba(255,255,255,0.18);" : "rgba(128,128,128,0.12);"));
        return box;
    }

    /** A paperclip icon drawn from an SVG path and sized. */
    static Node paperclip(double size) {
        SVGPath p = new SVGPath();
        p.setContent("M13.234 20.252 21 12.3 M16 6l-8.414 8.586a2 2 0 0 0 0 2.828 2 2 0 0 0 2.828 0l8.414-8.586a4 4 0 0 0 0-5.656 4 4 0 0 0-5.656 0l-8.415 8.585a6 6 0 1 0 8.486 8.486");
        p.getStyleClass().add("burin-icon");
        p.setStrokeWidth(2);
        p.setStrokeLineCap(StrokeLineCap.ROUND);
        p.setStrokeLineJoin(StrokeLineJoin.ROUND);
        // The path is drawn on a 24-unit grid; scale so the glyph itself matches the size the caller asked for.
        p.setScaleX(size / 24.0);
        p.setScaleY(size / 24.0);
        StackPane box = new StackPane(new Group(p));
        box.setMinSize(size, size);
        box.setPrefSize(size, size);
        box.setMaxSize(size, size);
        return box;
    }

    /** The button that opens a file chooser. Images only when [imagesOnly]. */
    static Button attachButton(AppModel model, boolean imagesOnly, Consumer<List<ChatAttachmentLoader.Outcome>> perform) {
        Button b = new Button();
        b.setGraphic(paperclip(14));
        b.setTooltip(new Tooltip(imagesOnly ? "Attach reference images (or drop or paste them)" : "Attach files (or drop or paste them)"));
        b.setAccessibleText("Attach files");
        b.setOnAction(e -> {
            // The image extensions are copied into the "Images" filter before pdf and text are
            // appended, so that filter keeps images only.
            List<String> exts = new ArrayList<>(List.of("png", "jpg", "jpeg", "gif", "webp", "heic", "heif", "bmp", "tif", "tiff"));
            List<Dialogs.FileType> types = new ArrayList<>();
            types.add(new Dialogs.FileType("Images", List.copyOf(exts)));
            if (!imagesOnly) {
                exts.add("pdf");
                // Going through a TreeSet lists the text extensions in sorted order, whatever
                // order the limits set holds them in.
                exts.addAll(new TreeSet<>(ChatAttachmentLimits.textExtensions));
                // Inserted at index 0 so the combined filter is the chooser's first choice when
                // everything is allowed.
                types.add(0, new Dialogs.FileType("Images, PDFs and text files", exts));
            }
            List<Path> files = model.dialogs.open(types, true, imagesOnly ? "Choose reference images" : "Choose files to attach");
            // A cancelled chooser returns no files, and then [perform] is never called.
            if (files.isEmpty()) {
                return;
            }
            List<ChatAttachmentLoader.Outcome> out = new ArrayList<>();
            // Each file is loaded on its own, so one unreadable file yields its own outcome and
            // does not stop the rest.
            for (Path p : files) {
                out.add(ChatAttachmentLoader.load(p));
            }
            perform.accept(out);
        });
        return b;
    }

    /** Wires paste-to-attach on the field and drag-and-drop on the target, both only while [enabled]. */
    static void install(Node target, TextInputControl field, BooleanSupplier enabled, Consumer<List<ChatAttachmentLoader.Outcome>> perform) {
        // A filter sees the shortcut-V chord before the field's own handler, so an attachment paste can be claimed
        // without the field also inserting text.
        field.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // Only plain shortcut-V counts; with Alt or Shift held, or while disabled, the key
            // goes to the field untouched.
            if (e.getCode() != KeyCode.V || !e.isShortcutDown() || e.isAltDown() || e.isShiftDown() || !enabled.getAsBoolean()) {
                return;
            }
            List<ChatAttachmentLoader.Outcome> pasted = ChatAttachmentLoader.pasted(Clipboard.getSystemClipboard());
            // A null result means the clipboard holds nothing to attach, which is different from
            // an empty list.
            if (pasted == null) {
                return; // Not an attachment paste: let the key insert text as usual.
            }
            // Consumed only once an attachment paste is claimed, so the field does not also paste
            // the clipboard as text.
            e.consume();
            perform.accept(pasted);
        });
        target.addEventFilter(DragEvent.DRAG_OVER, e -> {
            // Accept files or raw pixels.
            if (enabled.getAsBoolean() && (e.getDragboard().hasFiles() || e.getDragboard().hasImage())) {
                // Without accepting a transfer mode in DRAG_OVER the target never receives
                // DRAG_DROPPED.
                e.acceptTransferModes(TransferMode.COPY);
                e.consume();
            }
        });
        target.addEventFilter(DragEvent.DRAG_DROPPED, e -> {
            // Left unconsumed while disabled, so other handlers can still take the drop.
            if (!enabled.getAsBoolean()) {
                return;
            }
            List<ChatAttachmentLoader.Outcome> dropped = ChatAttachmentLoader.dropped(e.getDragboard());
            if (dropped == null) {
                return; // Nothing here we can read; leave the event unconsumed.
            }
            perform.accept(dropped);
            // Marks the drop as completed so the drag source learns the copy was taken.
            e.setDropCompleted(true);
            e.consume();
        });
    }

    /** The little tray of chips and problems under a composer. It shows nothing when there is nothing to show. */
    static final class Tray extends VBox {
        private final FlowPane chips = new FlowPane(6, 6);
        private final VBox issues = new VBox(4);

        Tray() {
            super(4);
            getChildren().addAll(chips, issues);
            // Showing empty lists at construction hides the tray until there is something in it.
            show(List.of(), List.of(), id -> {
            });
        }

        void show(List<ChatAttachment> attachments, List<AttachmentIssue> problems, Consumer<UUID> onRemove) {
            List<Node> c = new ArrayList<>();
            for (ChatAttachment a : attachments) {
                c.add(AttachmentControls.chip(AttachmentChip.of(a), () -> onRemove.accept(a.id()), false));
            }
            // setAll replaces the previous chips, so each call redraws the whole set from the
            // lists it is given.
            chips.getChildren().setAll(c);

            List<Node> rows = new ArrayList<>();
            for (AttachmentIssue i : problems) {
                Label mark = new Label("⚠");
                mark.setStyle("-fx-text-fill: #d70015;");
                Label text = UI.caption(i.message());
                text.setWrapText(true);
                HBox.setHgrow(text, Priority.ALWAYS);
                text.setMaxWidth(Double.MAX_VALUE);
                Button dismiss = new Button("✕");
                dismiss.getStyleClass().add("small");
                dismiss.setTooltip(new Tooltip("Dismiss"));
                // Dismissing a problem uses the same id callback as removing a chip; the callback
                // must handle both kinds of id.
                dismiss.setOnAction(e -> onRemove.accept(i.id()));
                HBox row = new HBox(6, mark, text, dismiss);
                row.setAlignment(Pos.TOP_LEFT);
                row.setPadding(new Insets(6));
                row.setStyle("-fx-background-color: rgba(215,0,21,0.1); -fx-background-radius: 6;");
                rows.add(row);
            }
            issues.getChildren().setAll(rows);

            // With nothing to show the tray is both hidden and unmanaged, so it takes no layout
            // space.
            boolean any = !attachments.isEmpty() || !problems.isEmpty();
            setVisible(any);
            setManaged(any);
            // The chip row is collapsed on its own when only problems are listed, so no empty gap
            // sits above them.
            chips.setVisible(!attachments.isEmpty());
            chips.setManaged(!attachments.isEmpty());
        }
    }

    /** The reference-image tray: the same attach/drop/paste intake as the assistant, with images as the only
     * accepted kind. The stores are the lists the caller passes in. */
    static final class ReferenceImages extends VBox {
        final List<ChatAttachment> images;
        final List<AttachmentIssue> issues;
        private final Tray tray = new Tray();
        private final Label caption = UI.caption("");
        private final Button attach;

        ReferenceImages(AppModel model, TextInputControl prompt, BooleanSupplier supported, List<ChatAttachment> images, List<AttachmentIssue> issues) {
            super(6);
            this.images = images;
            this.issues = issues;
            // This button is always built images-only, which matches the image-only merge in
            // [add].
            attach = AttachmentControls.attachButton(model, true, this::add);
            caption.setWrapText(true);
            HBox row = new HBox(6, attach, caption);
            row.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(caption, Priority.ALWAYS);
            getChildren().addAll(tray, row);
            // Drops anywhere under this view and pastes into the prompt are taken only while supported.
            AttachmentControls.install(this, prompt, supported, this::add);
            setPadding(new Insets(0, 0, 6, 0));
            // The first draw follows the current provider; afterwards [add] and removals redraw as
            // supported.
            refresh(supported.getAsBoolean());
        }

        private void add(List<ChatAttachmentLoader.Outcome> outcomes) {
            // Only images are accepted here; other kinds that reach merge are left to it to reject
            // or report.
            ChatAttachmentLoader.merge(outcomes, images, issues, Set.of(ChatAttachment.Kind.image));
            // Redraws as supported since intake only happens while supported is true.
            refresh(true);
        }

        /** Redraw for the present provider. When it takes no references the stored set is hidden and the attach
         * button removed, and the caption says which provider supports them. */
        void refresh(boolean supported) {
            tray.show(supported ? images : List.of(), supported ? issues : List.of(), id -> {
                // An id is removed from both lists because the callback does not say whether it
                // was an image or a problem.
                images.removeIf(a -> a.id().equals(id));
                issues.removeIf(i -> i.id().equals(id));
                refresh(true);
            });
            attach.setVisible(supported);
            attach.setManaged(supported);
            // The stored lists are kept while unsupported, only hidden, so switching back to a
            // supporting provider shows them again.
            caption.setText(!supported
                    ? "Reference images work with Google Gemini (Settings › AI Images)."
                    : images.isEmpty()
                    ? "Reference images (optional): attach, drop or paste pictures to work from."
                    : (images.size() == 1 ? "1 reference image" : images.size() + " reference images"));
        }

        /** The references a request should carry under [supported]. Empty when the provider takes none. */
        List<ChatAttachment> forGenerator(boolean supported) {
            // A copy, so later edits to the tray do not change a request already built.
            return supported ? List.copyOf(images) : List.of();
        }
    }
}
