/*
 * Builds a JavaFX sidebar for chatting through the AssistantModel held by the AppModel, and
 * redraws its controls from that model's state. The constructor assembles the header, the AI tool
 * links, the transcript, the selection banner, the options and the composer, then calls refresh
 * once. Control handlers mostly forward actions to the assistant or the app model; refresh pushes
 * model state back into every control. A shared updating flag is raised during refresh so that
 * programmatic changes to the combo box, the check boxes and the input text are not treated as
 * user actions. The transcript is rebuilt only when a signature over the chat items changes, and
 * assistant text is split into bold, italic and code runs by a small scanner.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.assistant.AssistantReply;
import com.evmevik.burin.core.extensions.ChatProvider;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.AssistantChatItem;
import com.evmevik.burin.desktop.model.AssistantModel;
import com.evmevik.burin.desktop.model.AttachmentChip;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.StringConverter;

/**
 * The design assistant sidebar: a provider picker, the conversation (user messages,
 * assistant replies with light Markdown rendering, tool steps), and the input.
 * <p>
 * The live selection is shown in the context strip above the input as a banner.
 * Attachments arrive through the attach button or drag-and-drop onto this panel
 * and render as chips above the input; each message keeps chips for its own
 * attachments so sent ones stay visible in the conversation.
 */
public final class AssistantPanel extends VBox {

    /** Label + prompt pairs for the empty state. */
    public static final List<String[]> quickActions = List.of(
            new String[]{"Draw a rectangle", "Create a 50 mm × 30 mm rectangle with rounded corners in the centre of the material"},
            new String[]{"Add text", "Add the text \"BURIN\" in large letters at the centre"},
            new String[]{"Create a pattern", "Fill a 100 mm × 100 mm area in the centre with a honeycomb pattern"},
            new String[]{"Sketch a design", "Sketch a decorative floral border around the material"}
    );

    private final AppModel model;
    /**
     * Taken from model.assistant, so the panel and the app model drive the same assistant
     * instance.
     */
    private final AssistantModel assistant;
    private final Button clear = new Button("✕");
    /**
     * Its children are replaced wholesale by refreshMessages whenever the transcript signature
     * changes.
     */
    private final VBox messages = new VBox(8);
    private final ScrollPane messageScroll = new ScrollPane(messages);
    /**
     * Shown and laid out only while refresh finds a non-empty selection with non-empty bounds.
     */
    private final HBox selectionNote = new HBox(6);
    private final Label selectionLabel = new Label();
    private final Separator selectionDivider = new Separator();
    private final ComboBox<ChatProvider> provider = new ComboBox<>();
    private final CheckBox creative = new CheckBox("Creative license");
    private final Label creativeNote = UI.caption("");
    private final CheckBox includeCanvas = new CheckBox("Send a picture of the material");
    private final Label usage = UI.caption("");
    private final Button createToolpaths = new Button();
    /**
     * Consent notice; refresh hides it and removes it from layout once the assistant reports the
     * notice as accepted.
     */
    private final VBox notice = new VBox(6);
    private final Label noticeText = UI.caption("");
    private final TextArea input = new TextArea();
    private final Button send = new Button("➤");
    private final Button stop = new Button("■");
    /**
     * Shows the assistant's pending attachments and any attachment issues; refresh repopulates it
     * on every call.
     */
    private final AttachmentControls.Tray tray = new AttachmentControls.Tray();
    /** Built in {@link #composer()}; its disabled state is rewritten by {@link #updateComposer()}. */
    private javafx.scene.control.Button attach;
    /** Fingerprint of what {@link #refreshMessages(boolean)} last rendered; unchanged
     *  fingerprint means the transcript needs no rebuild at all. */
    private String messagesSignature = "";
    /** Guards the combo and checkbox from echoing their own programmatic updates. */
    private boolean updating;

    public AssistantPanel(AppModel model) {
        this.model = model;
        this.assistant = model.assistant;
        getStyleClass().addAll("panel", "assistant-panel");

        Label title = new Label("✦  Design Assistant");
        title.setStyle("-fx-font-weight: bold;");
        clear.setTooltip(new Tooltip("Clear the conversation"));
        // Only clears the model; the button's own visibility follows from refresh, which shows it
        // only while there are chat items.
        clear.setOnAction(e -> assistant.clear());
        Region gap = new Region();
        // The growing gap pushes the clear button to the right edge of the header.
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox header = new HBox(6, title, gap, clear);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(10));

        messages.setPadding(new Insets(10));
        messages.setFillWidth(true);
        messageScroll.setFitToWidth(true);
        // Fit-to-width plus no horizontal bar makes wrapped labels wrap at the panel width instead
        // of scrolling sideways.
        messageScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(messageScroll, Priority.ALWAYS);

        Label square = new Label("⬚");
        square.setStyle("-fx-text-fill: -fx-accent;");
        selectionLabel.getStyleClass().add("caption");
        selectionNote.getChildren().addAll(square, selectionLabel);
        selectionNote.setAlignment(Pos.CENTER_LEFT);
        selectionNote.setPadding(new Insets(6, 10, 6, 10));
        selectionNote.setStyle("-fx-background-color: rgba(128,128,128,0.08);");

        VBox options = options();
        VBox composer = composer();
        getChildren().addAll(header, new Separator(), aiTools(), new Separator(),
                messageScroll, new Separator(), selectionNote, selectionDivider,
                options, new Separator(), composer);
        // Runs after options() and composer(), so the attach field is already set and every
        // control starts in step with the model.
        refresh();
    }

    /** Entry points into the AI tools that live outside the chat. */
    private VBox aiTools() {
        // AI buttons read as quiet text links, not chunky filled controls.
        Button imageToVectors = new Button("Image to Vectors…");
        imageToVectors.setTooltip(new Tooltip(
                "Generate art with AI or open an image, and trace it into vectors"));
        // Sets a flag on the app model and calls changed(); opening the image trace view is left
        // to whatever observes the model.
        imageToVectors.setOnAction(e -> {
            this.model.showImageTrace = true;
            this.model.changed();
        });
        Button reliefGenerator = new Button("Generate 3D Relief with AI…");
        reliefGenerator.setTooltip(new Tooltip(
                "Describe a relief; the AI makes a depth map that becomes a carvable 3D model"));
        reliefGenerator.setOnAction(e -> {
            this.model.showReliefGenerator = true;
            this.model.changed();
        });
        for (Button b : List.of(imageToVectors, reliefGenerator)) {
            b.getStyleClass().add("borderless");
            // Kept out of keyboard focus traversal, so Tab moves past these links.
            b.setFocusTraversable(false);
        }
        VBox box = new VBox(4, imageToVectors, reliefGenerator);
        box.setPadding(new Insets(8, 10, 8, 10));
        box.setFillWidth(true);
        return box;
    }

    private VBox options() {
        provider.setMaxWidth(Double.MAX_VALUE);
        // Shows the provider name, or an empty string for null; the combo is not made editable
        // here, so typed text is never parsed back and fromString can return null.
        provider.setConverter(new StringConverter<>() {
            public String toString(ChatProvider p) { return p == null ? "" : p.name(); }
            public ChatProvider fromString(String s) { return null; }
        });
        // refresh calls setValue, which fires this action; the updating guard stops that from
        // writing the provider ID back into the model. A null value writes nothing.
        provider.setOnAction(e -> {
            if (updating) return;
            ChatProvider p = provider.getValue();
            if (p != null) {
                model.ai.setChatProviderID(p.id());
                model.changed();
            }
        });
        Label providerLabel = UI.caption("Provider");
        HBox providerRow = new HBox(6, providerLabel, provider);
        providerRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(provider, Priority.ALWAYS);

        // Same guard as the provider combo: setSelected inside refresh must not be echoed back to
        // the assistant.
        creative.setOnAction(e -> {
            if (!updating) assistant.setCreativeLicense(creative.isSelected());
        });
        includeCanvas.setOnAction(e -> {
            if (!updating) assistant.setIncludeCanvas(includeCanvas.isSelected());
        });
        // Turns off mnemonic parsing so the label text, including the intent count, is shown
        // literally.
        createToolpaths.setMnemonicParsing(false);
        createToolpaths.setTooltip(new Tooltip(
                "Drafts a Profile, V-Carve or Pocket toolpath for each machining "
                        + "intent the assistant recorded; you review each in the editor"));
        createToolpaths.setOnAction(e -> assistant.createToolpathsFromIntents());
        VBox box = new VBox(6, providerRow, creative, creativeNote,
                includeCanvas, usage, createToolpaths);
        box.setPadding(new Insets(10));
        return box;
    }

    private VBox composer() {
        Button accept = new Button("Continue");
        // Accepting only updates the assistant; the notice hides on the next refresh, and input
        // and send become usable through updateComposer.
        accept.setOnAction(e -> assistant.setNoticeAccepted(true));
        notice.getChildren().addAll(noticeText, accept);
        notice.setPadding(new Insets(8));
        notice.setStyle("-fx-background-color: rgba(255,204,0,0.15); -fx-background-radius: 6;");

        input.setWrapText(true);
        input.setPrefRowCount(2);
        input.setMinHeight(44);
        input.setPrefHeight(52);
        // Plain Enter sends; Shift+Enter adds a line.
        input.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ENTER && !e.isShiftDown()) {
                e.consume();
                submit(input.getText());
            }
        });
        // Keeps the send button's enabled state current while typing; skipped during refresh,
        // which calls updateComposer itself at the end.
        input.textProperty().addListener((o, a, b) -> { if (!updating) updateComposer(); });
        HBox.setHgrow(input, Priority.ALWAYS);

        send.setTooltip(new Tooltip("Send"));
        send.setOnAction(e -> submit(input.getText()));
        stop.setTooltip(new Tooltip("Cancel"));
        stop.setOnAction(e -> assistant.cancel());

        // Stored in a field so updateComposer can disable it while running or before the notice is
        // accepted.
        attach = AttachmentControls.attachButton(model, false, assistant::attach);

        HBox row = new HBox(6, attach, input, send, stop);
        row.setAlignment(Pos.BOTTOM_LEFT);

        VBox box = new VBox(6, notice, tray, row);
        box.setPadding(new Insets(10));
        // Dropping files onto the chat attaches them, same as the attach button.
        AttachmentControls.install(box, input,
                () -> assistant.noticeAccepted() && !assistant.isRunning(),
                assistant::attach);
        return box;
    }

    private void submit(String text) {
        // Also reached from the quick-action buttons, so they obey the same notice and running
        // checks as typed messages.
        if (!assistant.noticeAccepted() || assistant.isRunning()) return;
        // Example: "   " with no pending attachments strips to empty and returns; with one
        // attachment it sends an empty string.
        String t = text.strip();
        // Attachment-only sends are allowed, so empty text is fine only when
        // something is attached.
        if (t.isEmpty() && assistant.pendingAttachments().isEmpty()) return;
        // The input is cleared before sending, so a failing send still leaves the field empty.
        input.clear();
        assistant.send(t);
        input.requestFocus();
    }

    /** Re-renders everything that can change. */
    public void refresh() {
        // Raised for the whole refresh and lowered in finally, so an exception cannot leave
        // listeners permanently muted.
        updating = true;
        try {
            boolean running = assistant.isRunning();
            clear.setVisible(!assistant.items().isEmpty());

            refreshMessages(running);

            Rect2 b = model.selectionBounds();
            // Requires a non-empty selection, non-null bounds and non-empty bounds all at once.
            boolean hasSelection = !model.selection().isEmpty() && b != null && !b.isEmpty();
            Units u = model.units();
            if (hasSelection) {
                // Only rewritten when there is a selection; otherwise the old text remains but the
                // banner is hidden.
                selectionLabel.setText("Selection: "
                        + u.format(b.width()) + " × " + u.format(b.height()) + " " + u.abbreviation());
            }
            selectionNote.setVisible(hasSelection);
            // setManaged(false) removes the banner from layout, so no blank strip is left when it
            // is hidden.
            selectionNote.setManaged(hasSelection);
            selectionDivider.setVisible(hasSelection);
            selectionDivider.setManaged(hasSelection);

            List<ChatProvider> providers = model.plugins.chatProviderList();
            // Items are replaced only when the provider list differs, avoiding a needless reset on
            // every refresh.
            if (!provider.getItems().equals(providers)) provider.getItems().setAll(providers);
            ChatProvider current = assistant.provider();
            // Compared by identity; the value is set only when the model's provider object
            // differs.
            if (provider.getValue() != current) provider.setValue(current);
            provider.setDisable(running);

            creative.setSelected(assistant.creativeLicense());
            creative.setDisable(running);
            creativeNote.setText(assistant.creativeLicense()
                    ? "The assistant may add borders, patterns, text and decorative elements to finish the design."
                    : "The assistant adds only what you ask for — no extra borders, text or decoration.");

            includeCanvas.setSelected(assistant.includeCanvas());
            // Disabled when no provider is chosen or it does not accept images, while its checked
            // state still mirrors the model.
            includeCanvas.setDisable(current == null || !current.supportsImages());

            AssistantReply.Usage last = assistant.lastUsage();
            // Example: input 1200 and output 340 gives "Last turn: 1200 tokens in, 340 out"; with
            // no usage the label is hidden and unmanaged.
            usage.setText(last != null
                    ? "Last turn: " + last.input() + " tokens in, " + last.output() + " out"
                    : "");
            usage.setVisible(last != null);
            usage.setManaged(last != null);

            int intents = assistant.intentGroups().size();
            // Example: three intent groups gives a label ending "(3)"; with zero the count is left
            // off and the button is disabled.
            createToolpaths.setText(intents == 0 ? "Create toolpaths from AI intents"
                    : "Create toolpaths from AI intents (" + intents + ")");
            createToolpaths.setDisable(intents == 0 || running);

            // Names the current provider, or a generic phrase when none is selected.
            noticeText.setText("Your requests, the files you attach, a summary of the design and "
                    + "(if you choose) a picture of the material are sent to "
                    + (current != null ? current.name() : "the provider you pick")
                    + ", using your own account. Nothing is sent until you send a message.");
            notice.setVisible(!assistant.noticeAccepted());
            notice.setManaged(!assistant.noticeAccepted());

            tray.show(assistant.pendingAttachments(), assistant.attachmentIssues(),
                    assistant::removeAttachment);

            input.setPromptText(hasSelection
                    ? "Describe what to do with the selection…"
                    : "Describe what to create…");
            // Runs last so composer state reflects the notice and running values read above.
            updateComposer();
        } finally {
            updating = false;
        }
    }

    private void updateComposer() {
        boolean running = assistant.isRunning();
        // Input is locked during a run and until the notice is accepted.
        input.setDisable(running || !assistant.noticeAccepted());
        // Send and stop swap places: only one is visible and managed at a time.
        send.setVisible(!running);
        send.setManaged(!running);
        stop.setVisible(running);
        stop.setManaged(running);
        // Reads as (no text and no attachments) or notice not accepted. Example: empty text, one
        // attachment, notice accepted gives an enabled send button.
        send.setDisable(input.getText().strip().isEmpty()
                && assistant.pendingAttachments().isEmpty() || !assistant.noticeAccepted());
        // attach is null only before composer() has run.
        if (attach != null) attach.setDisable(running || !assistant.noticeAccepted());
    }

    /**
     * Rebuilds the transcript only when its content actually changed: the visible
     * state is fingerprinted and no-op rebuilds are skipped.
     */
    private void refreshMessages(boolean running) {
        // The running flag leads the signature so the quick-action buttons are rebuilt with the
        // right disabled state when a run starts or ends, even with unchanged items.
        StringBuilder sig = new StringBuilder().append(running);
        for (AssistantChatItem i : assistant.items()) {
            // Per item: id, kind, streaming flag, text length and hash, and attachment count.
            // Example: a streaming reply growing from "Hel" to "Hello" changes the length from 3
            // to 5 and forces a rebuild.
            sig.append('|').append(i.id).append(i.kind).append(i.streaming)
               .append(i.text.length()).append(i.text.hashCode())
               .append(i.attachments.size());
        }
        String signature = sig.toString();
        if (signature.equals(messagesSignature)) return;
        messagesSignature = signature;

        List<Node> rows = new ArrayList<>();
        // Empty transcript: an intro caption plus one button per quick action, each submitting its
        // full prompt rather than its label.
        if (assistant.items().isEmpty()) {
            rows.add(UI.caption("Ask for shapes, text, patterns or artwork and I'll draw "
                    + "them as carvable vectors on the material. Select something and I can "
                    + "change it."));
            Label tryThese = UI.caption("Try these:");
            tryThese.setPadding(new Insets(4, 0, 0, 0));
            rows.add(tryThese);
            for (String[] a : quickActions) {
                Button b = new Button(a[0]);
                b.getStyleClass().add("small");
                b.setDisable(running);
                b.setOnAction(e -> submit(a[1]));
                rows.add(b);
            }
        }
        for (AssistantChatItem item : assistant.items()) rows.add(bubble(item));
        // setAll swaps the whole child list in one call rather than patching individual rows.
        messages.getChildren().setAll(rows);
        // Scroll after layout, or the height isn't known yet.
        Platform.runLater(() -> {
            messages.layout();
            messageScroll.setVvalue(1.0);
        });
    }

    private Node bubble(AssistantChatItem item) {
        // Chooses the row layout by item kind; any kind other than user, assistant or note becomes
        // a small spinner beside caption text.
        switch (item.kind) {
            case user -> {
                Label text = new Label(item.text);
                text.setWrapText(true);
                text.setStyle("-fx-text-fill: white;");
                VBox bubble = new VBox(6);
                bubble.setAlignment(Pos.TOP_RIGHT);
                // Attachment chips go above the message text, right-aligned inside the accent
                // bubble.
                for (AttachmentChip c : item.attachments) {
                    bubble.getChildren().add(AttachmentControls.chip(c, null, true));
                }
                bubble.getChildren().add(text);
                bubble.setPadding(new Insets(8));
                bubble.setStyle("-fx-background-color: -fx-accent; -fx-background-radius: 8;");
                Region gap = new Region();
                // A gap of at least 30 px keeps the bubble from spanning the full row width.
                gap.setMinWidth(30);
                HBox.setHgrow(gap, Priority.ALWAYS);
                HBox row = new HBox(gap, bubble);
                row.setAlignment(Pos.CENTER_RIGHT);
                return row;
            }
            case assistant -> {
                // A streaming reply with no text yet shows a quiet progress mark
                // rather than an empty bubble.
                javafx.scene.Node content;
                // Only an empty reply that is still streaming gets the spinner; an empty finished
                // reply renders as an empty text flow.
                if (item.text.isEmpty() && item.streaming) {
                    ProgressIndicator p = new ProgressIndicator();
                    p.setPrefSize(16, 16);
                    content = p;
                } else {
                    content = markdown(item.text);
                }
                VBox b = new VBox(4, content);
                b.setPadding(new Insets(8));
                b.setStyle("-fx-background-color: rgba(128,128,128,0.12); -fx-background-radius: 8;");
                Region gap = new Region();
                gap.setMinWidth(30);
                // SOMETIMES lets the reply bubble widen for wrapping while the trailing gap keeps
                // its 30 px minimum.
                HBox.setHgrow(b, Priority.SOMETIMES);
                HBox row = new HBox(b, gap);
                row.setAlignment(Pos.CENTER_LEFT);
                return row;
            }
            case note -> {
                Label icon = new Label("ⓘ");
                icon.getStyleClass().add("caption");
                Label text = UI.caption(item.text);
                HBox.setHgrow(text, Priority.ALWAYS);
                HBox row = new HBox(6, icon, text);
                row.setAlignment(Pos.TOP_LEFT);
                return row;
            }
            default -> {
                ProgressIndicator p = new ProgressIndicator();
                p.setPrefSize(14, 14);
                Label text = UI.caption(item.text);
                HBox row = new HBox(6, p, text);
                row.setAlignment(Pos.CENTER_LEFT);
                return row;
            }
        }
    }

    // MARK: - Light Markdown

    /**
     * Renders the subset of Markdown the models use for chat: **bold**, *italic* /
     * _italic_, `code`. Always returns a {@link TextFlow} so rows align and wrap.
     */
    static TextFlow markdown(String s) {
        // Each span becomes one Text node: code uses a monospaced font at the default size, bold
        // or italic keeps the default family, and plain runs keep the default font.
        TextFlow flow = new TextFlow();
        for (Span sp : spans(s)) {
            Text t = new Text(sp.text());
            Font base = Font.getDefault();
            if (sp.code()) {
                t.setFont(Font.font("Monospaced", base.getSize()));
            } else if (sp.bold() || sp.italic()) {
                t.setFont(Font.font(base.getFamily(),
                        sp.bold() ? FontWeight.BOLD : FontWeight.NORMAL,
                        sp.italic() ? FontPosture.ITALIC : FontPosture.REGULAR,
                        base.getSize()));
            }
            // Style class for the themed text colour, so every run stays legible
            // on the panel background.
            t.getStyleClass().add("assistant-text");
            flow.getChildren().add(t);
        }
        return flow;
    }

    /** One run of styled text. */
    record Span(String text, boolean bold, boolean italic, boolean code) {}

    /**
     * Scans left to right, checking markers in order: backtick, then "**", then a single * or _.
     * Because "**" is tested before "*", "**b**" becomes bold rather than two italics. A span is
     * taken only when the same marker closes it with non-empty text between; inner text is not
     * scanned again, so markers inside a span stay literal. Example: "a **b** c" gives plain "a ",
     * bold "b", plain " c".
     */
    static List<Span> spans(String s) {
        List<Span> out = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            String marker = c == '`' ? "`"
                    : s.startsWith("**", i) ? "**"
                    : (c == '*' || c == '_') ? String.valueOf(c) : null;
            if (marker != null) {
                // The closer is the next occurrence of the same marker after the opener; -1 when
                // there is none.
                int end = s.indexOf(marker, i + marker.length());
                // Never open a marker mid-word (snake_case identifiers would
                // otherwise swallow whole sentences as italics).
                boolean intraword = marker.equals("_") && (
                        (i > 0 && Character.isLetterOrDigit(s.charAt(i - 1)))
                                || (end >= 0 && end + 1 < s.length()
                                && Character.isLetterOrDigit(s.charAt(end + 1))));
                // Rejects a missing closer and an empty span: for "__" the closer sits right after
                // the opener, so end equals i + 1 and the '_' is kept as text.
                if (end > i + marker.length() && !intraword) {
                    // Pending plain text is flushed first so runs stay in source order.
                    if (plain.length() > 0) {
                        out.add(new Span(plain.toString(), false, false, false));
                        plain.setLength(0);
                    }
                    String inner = s.substring(i + marker.length(), end);
                    out.add(new Span(inner, marker.equals("**"),
                            marker.equals("*") || marker.equals("_"), marker.equals("`")));
                    // Resumes right after the closing marker, which is dropped from the output.
                    i = end + marker.length();
                    continue;
                }
            }
            // Reached for ordinary characters and for markers that could not open a span; only one
            // character is consumed, so a later marker can still match.
            plain.append(c);
            i++;
        }
        // Flushes trailing plain text; an empty input string yields an empty list.
        if (plain.length() > 0) out.add(new Span(plain.toString(), false, false, false));
        return out;
    }
}
