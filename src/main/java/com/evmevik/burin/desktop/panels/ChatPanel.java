/*
 * Builds and keeps in sync the JavaFX chat panel: a header with collapse, float and menu buttons,
 * a scrolling list of message rows, a composer, and a row shown in place of the chat while it
 * floats. All lasting state lives in the AssistantModel. refresh() reads that state and pushes it
 * into the nodes, rebuilding message rows only when a signature of the items changes. Edits in the
 * text field flow back the other way, into the model's draft. The updating flag keeps refresh's
 * own writes to the field from echoing back. Assistant replies are rendered through a small inline
 * Markdown splitter, spans, that turns text into styled Text runs.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.extensions.ChatProvider;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.assistant.ReliefGeneration;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.AssistantChatItem;
import com.evmevik.burin.desktop.model.AssistantModel;
import com.evmevik.burin.desktop.model.AssistantReliefResult;
import com.evmevik.burin.desktop.model.AttachmentChip;
import com.evmevik.burin.desktop.model.ChatComposer;
import com.evmevik.burin.desktop.model.FloatingPanelCollapse;
import com.evmevik.burin.desktop.model.LayersPanelMenuItem;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * The header, messages, composer, dockRow, floatButton, menu, composerMenu and field nodes are
 * never added to a parent here; the panel exposes them as separate package-visible pieces.
 */
public final class ChatPanel {
    private final AppModel model;

    /**
     * Same object as model.assistant, read on each refresh and by every button handler.
     */
    private final AssistantModel assistant;
    final HBox header = new HBox(4);
    final ScrollPane messages;
    final VBox composer = new VBox(8);
    final HBox dockRow = new HBox(10);
    private final VBox rows = new VBox(10);
    private final Button chevron = new Button();
    final Button floatButton = new Button();
    final MenuButton menu = new MenuButton();
    final MenuButton composerMenu = new MenuButton();
    /**
     * Holds the provider notice and its Continue button; it is visible only while a provider is
     * configured and the notice is not yet accepted.
     */
    private final VBox notice = new VBox(10);
    private final Label noticeText = new Label();
    private final AttachmentControls.Tray tray = new AttachmentControls.Tray();
    private final Label selectionChip = new Label();
    /**
     * The chip is wrapped in a row so show() can hide and unmanage the whole strip when there is
     * no selection.
     */
    private final HBox selectionRow = new HBox(selectionChip);
    final TextArea field = new TextArea();
    private final Button send = new Button();
    private final Button stop = new Button();
    /**
     * Assigned in the constructor because building it needs the model and the assistant's attach
     * callback.
     */
    private final Button attach;
    private final HBox fieldRow;
    private final HBox setupRow;

    /**
     * An off-scene Text used only by fitLines to measure how tall the field's text wraps.
     */
    private final javafx.scene.text.Text measure = new javafx.scene.text.Text();

    /**
     * Every real signature starts with "true" or "false", so it never equals this empty start
     * value and the first refreshMessages always builds the rows.
     */
    private String messagesSignature = "";
    /**
     * Last value of assistant.focusRequests() that refresh has acted on; a different counter value
     * means a new focus request has arrived.
     */
    private int focusSeen;
    /**
     * A focus request that could not be served yet because the field was disabled; later refreshes
     * keep retrying until the field is enabled or the chat is unconfigured.
     */
    private boolean focusPending;
    /**
     * True for the length of refresh(), so the text listener skips writing the draft back and
     * calling updateControls while refresh itself sets the field.
     */
    private boolean updating;

    /**
     * Decoded preview images keyed by relief id, so rebuilding the rows reuses an image instead of
     * decoding the PNG bytes again.
     */
    private final java.util.Map<java.util.UUID, Image> reliefPreviews = new java.util.HashMap<>();

    public ChatPanel(AppModel model) {
        this.model = model;
        this.assistant = model.assistant;
        // Starting from the current count means focus requests made before this panel existed do
        // not pull focus on the first refresh.
        this.focusSeen = assistant.focusRequests();

        Label title = new Label("Chat");
        title.getStyleClass().add("chat-header-title");
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        chevron.getStyleClass().addAll("chat-icon-button");
        chevron.setGraphic(Icons.node("chevron.down", 13));
        chevron.setFocusTraversable(false);
        // While floating, the chevron collapses the floating panel; when docked, it toggles only
        // the message list's collapsed state.
        chevron.setOnAction(e -> { if (assistant.floating()) assistant.setFloatingCollapsed(true); else assistant.setMessagesCollapsed(!assistant.messagesCollapsed()); });
        floatButton.getStyleClass().addAll("chat-icon-button");
        floatButton.setFocusTraversable(false);
        floatButton.setOnAction(e -> assistant.setFloating(!assistant.floating()));
        configureMenu(menu, 15);
        header.getChildren().addAll(title, gap, floatButton, chevron, menu);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("chat-header");
        header.setPadding(new Insets(4, 8, 2, 12));

        // Messages, newest at the bottom.
        rows.setPadding(new Insets(6, 12, 12, 12));
        rows.setFillWidth(true);
        messages = new ScrollPane(rows);
        messages.setFitToWidth(true);
        messages.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        messages.getStyleClass().add("chat-messages");
        VBox.setVgrow(messages, Priority.ALWAYS);

        // Composer region.
        noticeText.setWrapText(true);
        noticeText.setLineSpacing(2);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the wrapped notice keeps its full
        // height rather than shrinking to one clipped line.
        noticeText.setMinHeight(Double.NEGATIVE_INFINITY);
        noticeText.getStyleClass().add("chat-notice-text");
        Button accept = new Button("Continue");
        accept.setDefaultButton(false);
        accept.getStyleClass().add("chat-notice-button");
        accept.setOnAction(e -> {
            assistant.setNoticeAccepted(true);
            // The user just acknowledged the notice; take them to the field.
            Platform.runLater(field::requestFocus);
        });
        HBox acceptRow = new HBox(accept);
        acceptRow.setAlignment(Pos.CENTER_RIGHT);
        notice.getChildren().addAll(noticeText, acceptRow);
        notice.getStyleClass().add("chat-notice");

        selectionChip.getStyleClass().add("chat-selection-chip");
        selectionChip.setMnemonicParsing(false);
        selectionRow.setAlignment(Pos.CENTER_LEFT);

        field.setWrapText(true);
        // Starts at one line; fitLines grows it with the content.
        field.setPrefRowCount(1);
        field.getStyleClass().add("chat-field");
        // A filter runs before the TextArea's own key handling, so consuming here stops the
        // default Enter behaviour; keys classified as neither send nor newline fall through
        // untouched.
        field.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // Classification lives in ChatComposer.key.
            ChatComposer.Key k = ChatComposer.key(e.getCode() == KeyCode.ENTER,
                e.isShiftDown(), e.isAltDown(), e.isMetaDown() || e.isControlDown());
            if (k == ChatComposer.Key.send) {
                e.consume();
                submit();
            } else if (k == ChatComposer.Key.newline) {
                // A consumed newline key must also insert the break itself.
                e.consume();
                // replaceSelection inserts at the caret and overwrites any selected text, which
                // matches what the default key would have done.
                field.replaceSelection("\n");
            }
        });
        // Line fitting needs the wrap width, which is zero until the field is
        // laid out; fitting before that would settle every draft in one line.
        field.textProperty().addListener((o, a, b) -> {
            fitLines();
            if (updating) return;
            assistant.setDraft(b);
            updateControls();
        });
        // Refits once the field gets a real width, and again on each resize, since the wrap width
        // changes the line count.
        field.widthProperty().addListener((o, a, b) -> fitLines());
        HBox.setHgrow(field, Priority.ALWAYS);
        field.setMaxWidth(Double.MAX_VALUE);

        // The attach button receives assistant::attach as the callback for files the user picks.
        attach = AttachmentControls.attachButton(model, false, assistant::attach);
        attach.getStyleClass().add("chat-icon-button");
        attach.setFocusTraversable(false);

        // Second copy of the chat menu, inside the composer.
        configureMenu(composerMenu, 14);
        composerMenu.getStyleClass().add("chat-composer-menu");

        send.setGraphic(Icons.node("arrow.up", 15));
        send.getStyleClass().add("chat-send");
        send.setTooltip(new Tooltip("Send"));
        send.setAccessibleText("Send");
        send.setOnAction(e -> submit());
        stop.setGraphic(Icons.node("stop.fill", 11));
        stop.getStyleClass().addAll("chat-send", "chat-stop");
        stop.setTooltip(new Tooltip("Stop"));
        stop.setAccessibleText("Stop");
        stop.setOnAction(e -> assistant.cancel());

        // Send and stop both sit in the row; updateControls shows exactly one of them, depending
        // on whether a run is active.
        fieldRow = new HBox(6, attach, composerMenu, field, send, stop);
        fieldRow.setAlignment(Pos.BOTTOM_LEFT);

        // No provider yet: replace the field entirely with one plain sentence
        // and the action that fixes it.
        Label needs = new Label("Chat needs an AI provider.");
        needs.getStyleClass().add("chat-setup-text");
        Region setupGap = new Region();
        HBox.setHgrow(setupGap, Priority.ALWAYS);
        Button setUp = new Button("Set Up…");
        setUp.setOnAction(e -> assistant.openSettings());
        setupRow = new HBox(8, needs, setupGap, setUp);
        setupRow.setAlignment(Pos.CENTER_LEFT);
        setupRow.getStyleClass().add("chat-setup");

        // Top-to-bottom order of the composer: notice, attachment tray, selection chip, then
        // either the field row or the setup row.
        composer.getChildren().addAll(notice, tray, selectionRow, fieldRow, setupRow);
        composer.getStyleClass().add("chat-composer");
        composer.setPadding(new Insets(10, 12, 12, 12));

        // Attachments are taken over the whole composer, not just the field,
        // once the notice is accepted and nothing is running.
        AttachmentControls.install(composer, field,
            () -> assistant.noticeAccepted() && !assistant.isRunning(), assistant::attach);

        // When detached, the panel body says so.
        Label floatingIcon = new Label();
        floatingIcon.setGraphic(Icons.node("macwindow.on.rectangle", 15));
        floatingIcon.getStyleClass().add("chat-dock-icon");
        Label floatingText = new Label("Chat is floating.");
        floatingText.getStyleClass().add("chat-dock-text");
        Region dockGap = new Region();
        HBox.setHgrow(dockGap, Priority.ALWAYS);
        Button dock = new Button("Dock");
        dock.setMnemonicParsing(false);
        dock.setTooltip(new Tooltip("Put the chat back under the design tools"));
        dock.setAccessibleText("Dock Chat");
        dock.setOnAction(e -> assistant.setFloating(false));
        dockRow.getChildren().addAll(floatingIcon, floatingText, dockGap, dock);
        dockRow.setAlignment(Pos.CENTER_LEFT);
        dockRow.getStyleClass().add("chat-dock-row");
        dockRow.setPadding(new Insets(10, 12, 10, 12));

        // Runs once so the first display already matches the model's state: draft, collapse,
        // floating and provider.
        refresh();
    }

    /// Pop the panel's own menu open under its trigger.
    public void showMenu() {
        MenuButton shown = composerMenu.isVisible() ? composerMenu : menu;
        if (shown.getScene() == null || !shown.isVisible()) return;
        javafx.scene.control.ContextMenu copy = new javafx.scene.control.ContextMenu();
        copy.getItems().setAll(menuItems(assistant.chatMenu()));
        copy.setAutoHide(false);
        copy.show(shown, javafx.geometry.Side.BOTTOM, 0, 2);
    }

    /**
     * Shared setup for both chat menu buttons; iconSize is the only difference between them (15 in
     * the header, 14 in the composer).
     */
    private void configureMenu(MenuButton m, double iconSize) {
        m.setGraphic(Icons.node("ellipsis", iconSize));
        m.getStyleClass().add("chat-menu");
        m.setFocusTraversable(false);
        m.setTooltip(new Tooltip("Chat Options"));
        m.setAccessibleText("Chat Options");
        // Items rebuilt at open time: the view can change underneath them.
        m.setOnShowing(e -> m.getItems().setAll(menuItems(assistant.chatMenu())));
        // Hover help once the items are live on a scene.
        m.setOnShown(e -> installHelp(m.getItems()));
        // And seeded now, not only on first show.
        m.getItems().setAll(menuItems(assistant.chatMenu()));
    }

    /// True once the chat has any items.
    boolean hasConversation() {
        // Used by refresh to decide, through ChatComposer.composerMenuShown, whether the
        // composer's menu copy appears.
        return !assistant.items().isEmpty();
    }

    /**
     * ChatComposer.canSend decides from the text, the count of pending attachments, notice
     * acceptance and the running state. When it refuses, the field is left untouched. Otherwise
     * the field and draft are cleared before sending the stripped text, so the captured text
     * survives the clear.
     */
    private void submit() {
        String text = field.getText();
        if (!ChatComposer.canSend(text, assistant.pendingAttachments().size(),
            assistant.noticeAccepted(), assistant.isRunning())) return;
        field.clear();
        assistant.setDraft("");
        assistant.send(text.strip());
        field.requestFocus();
    }

    public void refresh() {
        // Set inside a try/finally so the flag is reset even if a step throws, leaving the field
        // listener working.
        updating = true;
        try {
        boolean running = assistant.isRunning();
        boolean configured = assistant.isConfigured();

        // Messages are synced first; the controls below do not depend on them.
        refreshMessages(running);

        boolean collapsed = assistant.messagesCollapsed();
        boolean floating = assistant.floating();
        // The icon points up (rotated 180 degrees) whenever the messages are not showing in place:
        // either collapsed or moved to the floating panel.
        chevron.getGraphic().setRotate((floating || collapsed) ? 180 : 0);
        String chevronHelp = floating ? FloatingPanelCollapse.chevronHelp("Chat", false)
            : collapsed ? "Show Messages" : "Hide Messages";
        // The tooltip is replaced only when the help text changes, so repeated refreshes do not
        // create a new Tooltip each time.
        if (!chevronHelp.equals(chevron.getAccessibleText())) {
            chevron.setTooltip(new Tooltip(chevronHelp));
            chevron.setAccessibleText(chevronHelp);
        }
        // The button names its own target.
        String floatHelp = floating ? "Put the chat back under the design tools"
            : "Open the chat in its own floating panel";
        if (!floatHelp.equals(floatButton.getAccessibleText())) {
            floatButton.setGraphic(Icons.node(floating ? "dock.rectangle" : "macwindow.on.rectangle",
                14));
            floatButton.setTooltip(new Tooltip(floatHelp));
            floatButton.setAccessibleText(floatHelp);
        }

        // Draft lives in the model so collapsing keeps it; only resync the
        // field when they actually differ, or typing fights itself.
        String draft = assistant.draft();
        // A null field text counts as empty. Setting the text here happens while updating is true,
        // so the listener does not write the same draft back.
        if (!draft.equals(field.getText() == null ? "" : field.getText())) {
            field.setText(draft);
            field.positionCaret(draft.length());
        }

        // Chip describing the current selection, if any.
        Rect2 b = model.selectionBounds();
        // selectionChip returns null when there is nothing to describe; the old chip text is then
        // left as is and the row is hidden.
        String chip = ChatComposer.selectionChip(b, !model.selection().isEmpty(), model.units());
        if (chip != null) selectionChip.setText(chip);
        show(selectionRow, configured && chip != null);

        ChatProvider current = assistant.provider();
        noticeText.setText(ChatComposer.notice(current != null ? current.name() : null));
        // The notice is shown only after a provider exists and until the user presses Continue.
        show(notice, configured && !assistant.noticeAccepted());
        tray.show(assistant.pendingAttachments(), assistant.attachmentIssues(),
            assistant::removeAttachment);
        // tray.show may make the tray visible, so hiding it for an unconfigured chat must come
        // after that call.
        if (!configured) show(tray, false);

        show(fieldRow, configured);
        show(composerMenu, ChatComposer.composerMenuShown(configured, hasConversation(), floating));
        show(setupRow, !configured);
        // The placeholder depends on whether a selection chip exists; a change triggers a refit,
        // because an empty field is measured by its prompt.
        String prompt = ChatComposer.placeholder(chip != null);
        if (!prompt.equals(field.getPromptText())) {
            field.setPromptText(prompt);
            fitLines();
        }
        // A prefill is consumed while updating is still true, so its field write does not loop
        // through the text listener.
        takePrefillIfAsked();
        updateControls();

        // A changed counter arms focusPending. Several requests between refreshes collapse into
        // one focus.
        if (assistant.focusRequests() != focusSeen) {
            focusSeen = assistant.focusRequests();
            focusPending = true;
        }
        // Without a provider the field row is hidden, so a pending request is dropped rather than
        // kept.
        if (focusPending && !configured) focusPending = false;
        // While the field is disabled, for example before the notice is accepted or during a run,
        // the request stays pending for a later refresh.
        if (focusPending && !field.isDisabled()) {
            focusPending = false;
            // Focus once the current event has been handled.
            Platform.runLater(field::requestFocus);
        }
        } finally {
            updating = false;
        }
    }

    /**
     * Clearing managed as well as visible means a hidden node takes no layout space in its row or
     * box.
     */
    private static void show(Node n, boolean on) {
        n.setVisible(on);
        n.setManaged(on);
    }

    /**
     * The prefill is cleared from the model before use so it is taken only once. For example,
     * draft "Hi" with prefill "X" becomes "Hi\nX", while a draft that is blank after stripping,
     * such as " ", is replaced by "X".
     */
    private void takePrefillIfAsked() {
        // A pending prefill is taken once and appended to the stored draft.
        String text = model.chatPrefill;
        if (text == null) return;
        model.chatPrefill = null;
        String draft = assistant.draft();
        assistant.setDraft(draft.strip().isEmpty() ? text : draft + "\n" + text);
        field.setText(assistant.draft());
        field.positionCaret(field.getText().length());
        fitLines();
    }

    /// True while a focus request is waiting for the field.
    boolean focusPending() {
        return focusPending;
    }

    /**
     * The field is enabled according to ChatComposer.fieldEnabled. Send and stop swap on the
     * running flag. Send is disabled unless canSend passes. Attach is disabled during a run or
     * before the notice is accepted.
     */
    private void updateControls() {
        boolean running = assistant.isRunning();
        boolean accepted = assistant.noticeAccepted();
        field.setDisable(!ChatComposer.fieldEnabled(accepted, running));
        show(send, !running);
        show(stop, running);
        send.setDisable(!ChatComposer.canSend(field.getText(),
            assistant.pendingAttachments().size(), accepted, running));
        attach.setDisable(running || !accepted);
    }

    /// There is no clean way to ask a TextArea how many lines its text
    /// occupies, so the question is asked of a Text instead: laid out at the
    /// field's own inset width, its height divided by one line is the count.
    private void fitLines() {
        // Before layout the width is 0, giving -26, so the early return leaves the field at its
        // default until the width listener fires.
        double w = field.getWidth() - 26; // textarea content inset, both sides
        if (w <= 20) return;
        measure.setFont(field.getFont());
        // A wrapping width of 0 turns wrapping off, so the height of "X" is exactly one line.
        measure.setWrappingWidth(0);
        measure.setText("X");
        double line = measure.getLayoutBounds().getHeight();
        String t = field.getText();
        // A trailing newline opens an empty line, so a character is measured
        // on it; an empty field measures its prompt.
        String shown = (t == null || t.isEmpty()) ? field.getPromptText()
            : (t.endsWith("\n") ? t + "X" : t);
        measure.setWrappingWidth(w);
        measure.setText(shown == null || shown.isEmpty() ? "X" : shown);
        double h = measure.getLayoutBounds().getHeight();
        // For example, a measured height of 54 with a line height of 18 rounds to 3 lines.
        // ChatComposer.visibleLines then decides the shown count, and the height becomes
        // ceil(3*18+20) = 74.
        int lines = ChatComposer.visibleLines((int) Math.round(h / Math.max(1, line)));
        double height = Math.ceil(lines * line + 20);
        // The style class is toggled only when the state differs, so "fits" is never added twice
        // or removed when absent.
        if ((lines < 5) != field.getStyleClass().contains("fits")) {
            if (lines < 5) field.getStyleClass().add("fits");
            else field.getStyleClass().remove("fits");
        }
        // Min, pref and max are pinned to the same value so the field holds exactly the fitted
        // height. The check skips the writes, and the relayout they would cause, when nothing
        // changed.
        if (field.getPrefHeight() != height) {
            field.setPrefRowCount(lines);
            field.setMinHeight(height);
            field.setPrefHeight(height);
            field.setMaxHeight(height);
        }
    }

    /// Rows are rebuilt only when this signature of the items changes.
    private void refreshMessages(boolean running) {
        // The signature includes the running flag, so rows are rebuilt when a run starts or ends
        // and the disabled state of inline buttons changes. Text length plus hash catches streamed
        // text growing. Relief id and preparing flag catch cards appearing or finishing; slider
        // smoothing is not part of it, so dragging does not rebuild the rows.
        StringBuilder sig = new StringBuilder().append(running);
        for (AssistantChatItem i : assistant.items()) {
            sig.append('|').append(i.id)
                .append(i.kind).append(i.streaming)
                .append(i.text.length()).append(i.text.hashCode())
                .append(i.attachments.size())
                .append(assistant.hasIntents(i));
            for (AssistantReliefResult r : i.reliefs)
                sig.append('~').append(r.id).append(r.preparing);
        }
        String signature = sig.toString();
        if (signature.equals(messagesSignature)) return;
        messagesSignature = signature;
        List<Node> out = new ArrayList<>();
        for (AssistantChatItem item : assistant.items())
            out.add(row(item, running));
        // All rows are replaced at once; each node is rebuilt from scratch, not patched.
        rows.getChildren().setAll(out);
        // Scroll to the newest message after layout.
        Platform.runLater(() -> {
            rows.layout();
            messages.layout();
            messages.setVvalue(1.0);
        });
    }

    /**
     * Chooses a layout by item kind. User bubbles are right-aligned at up to 82% of the list
     * width, assistant bubbles left-aligned at 88%. Notes get an info mark, and any other kind
     * shows a spinner with a caption.
     */
    private Node row(AssistantChatItem item, boolean running) {
        switch (item.kind) {
            case user -> {
                VBox bubble = new VBox(6);
                bubble.setAlignment(Pos.TOP_RIGHT);
                for (AttachmentChip c : item.attachments)
                    bubble.getChildren().add(AttachmentControls.chip(c, null, true));
                if (!item.text.isEmpty()) {
                    Label text = new Label(item.text);
                    text.setWrapText(true);
                    // Show underscores literally.
                    text.setMnemonicParsing(false);
                    text.getStyleClass().add("chat-user-text");
                    bubble.getChildren().add(text);
                }
                bubble.getStyleClass().add("chat-bubble-user");
                // Binding to the list's width lets the bubble rewrap as the panel resizes.
                bubble.maxWidthProperty().bind(rows.widthProperty().multiply(0.82));
                Region gap = new Region();
                HBox.setHgrow(gap, Priority.ALWAYS);
                HBox row = new HBox(gap, bubble);
                row.setAlignment(Pos.CENTER_RIGHT);
                return row;
            }
            case assistant -> {
                Node content;
                // A streaming reply with no text yet shows a small spinner in place of an empty
                // bubble.
                if (item.text.isEmpty() && item.streaming) {
                    ProgressIndicator p = new ProgressIndicator();
                    p.setPrefSize(14, 14);
                    content = p;
                } else {
                    content = markdown(item.text);
                }
                VBox bubble = new VBox(4, content);
                bubble.getStyleClass().add("chat-bubble-assistant");
                bubble.maxWidthProperty().bind(rows.widthProperty().multiply(0.88));
                Region gap = new Region();
                HBox.setHgrow(gap, Priority.ALWAYS);
                HBox line = new HBox(bubble, gap);
                line.setAlignment(Pos.CENTER_LEFT);
                // Relief cards and the toolpath button are added only when the assistant reports
                // actions for this item.
                if (!assistant.hasActions(item)) return line;
                VBox box = new VBox(6, line);
                box.setAlignment(Pos.TOP_LEFT);
                for (AssistantReliefResult r : item.reliefs)
                    box.getChildren().add(reliefCard(r, running));
                if (assistant.hasIntents(item)) {
                    Button make = new Button("Make Toolpaths for These");
                    make.setMnemonicParsing(false);
                    make.getStyleClass().add("chat-inline-action");
                    make.setTooltip(new Tooltip("Drafts a toolpath for each kind of cut this reply drew; you review each one in the editor"));
                    // Disabled while a run is active; the signature includes running, so the row
                    // is rebuilt when the run ends.
                    make.setDisable(running);
                    make.setOnAction(e -> assistant.createToolpathsFromIntents(item));
                    box.getChildren().add(make);
                }
                return box;
            }
            case note -> {
                Label icon = new Label("ⓘ");
                icon.getStyleClass().add("caption");
                Label text = UI.caption(item.text);
                text.setMnemonicParsing(false);
                HBox.setHgrow(text, Priority.ALWAYS);
                HBox row = new HBox(6, icon, text);
                row.setAlignment(Pos.TOP_LEFT);
                row.setPadding(new Insets(0, 4, 0, 4));
                return row;
            }
            // Any kind other than user, assistant or note shows a spinner next to its text as a
            // caption.
            default -> {
                ProgressIndicator p = new ProgressIndicator();
                p.setPrefSize(13, 13);
                Label text = UI.caption(item.text);
                HBox row = new HBox(6, p, text);
                row.setAlignment(Pos.CENTER_LEFT);
                row.setPadding(new Insets(0, 4, 0, 4));
                return row;
            }
        }
    }

    private Node reliefCard(AssistantReliefResult r, boolean running) {
        VBox card = new VBox(8);
        card.getStyleClass().add("chat-relief-card");
        card.setPadding(new Insets(10));
        // Capped at 300, wide enough for the 220-pixel preview plus the 10-pixel padding.
        card.setMaxWidth(300);

        // Previews are decoded once per relief.
        Image preview = reliefPreviews.computeIfAbsent(r.id,
            key -> new Image(new java.io.ByteArrayInputStream(r.png)));
        ImageView v = new ImageView(preview);
        v.setPreserveRatio(true);
        v.setFitWidth(220);
        v.setFitHeight(220);
        v.setAccessibleText("Depth map (white is high)");
        card.getChildren().add(v);
        card.getChildren().add(UI.caption("Depth map (white is high)"));

        // Note on the depth range of the map, if it has one.
        ReliefGeneration.RangeNote note = ReliefGeneration.rangeNote(r.range);
        if (note != null) {
            Label n = UI.caption((note.warning() ? "⚠  " : "ⓘ  ") + note.text());
            n.setWrapText(true);
            if (note.warning()) n.setStyle("-fx-text-fill: #c96a00;");
            card.getChildren().add(n);
        }

        // Smoothing is passed on as the slider moves.
        Label smoothLabel = UI.caption("Smooth the surface");
        smoothLabel.setMinWidth(Region.USE_PREF_SIZE);
        // The range is 0 to 4, starting at the relief's stored smoothing, so a rebuilt card shows
        // the last value set.
        Slider smoothing = new Slider(0, 4, r.smoothing);
        smoothing.setMaxWidth(160);
        smoothing.setAccessibleText("Smooth the surface");
        // Each value change while dragging is sent to the model with the relief id.
        smoothing.valueProperty().addListener((o, a, b) ->
            assistant.setReliefSmoothing(r.id, b.doubleValue()));
        HBox smooth = new HBox(8, smoothLabel, smoothing);
        smooth.setAlignment(Pos.CENTER_LEFT);
        card.getChildren().add(smooth);

        // While a relief is preparing, the button says so and is disabled, as it is during a run.
        Button use = new Button(r.preparing ? "Preparing…" : "Use this relief…");
        use.setMnemonicParsing(false);
        use.getStyleClass().addAll("chat-inline-action", "primary-button");
        use.setTooltip(new Tooltip("Choose the relief's size and depth"));
        use.setDisable(r.preparing || running);
        use.setOnAction(e -> assistant.useRelief(r.id));
        card.getChildren().add(use);

        Label caution = UI.caption(
            "AI depth maps are artistic guesses, not measured heights: shading can turn into bumps and dips. Check the 3D Preview before cutting. For exact repeating patterns such as basket weave, use the Texture toolpath.");
        caution.setWrapText(true);
        card.getChildren().add(caution);
        return card;
    }

    /**
     * Help texts are matched to built items by position, so LayersList.menuItems must return one
     * item per input, in the same order.
     */
    private static List<MenuItem> menuItems(List<LayersPanelMenuItem> items) {
        // Items are built by LayersList; the help travels as userData so
        // installHelp can attach it once the items have styleable nodes.
        List<MenuItem> out = LayersList.menuItems(items);
        for (int i = 0; i < items.size(); i++) out.get(i).setUserData(items.get(i).help());
        return out;
    }

    /**
     * A MenuItem has a styleable node only once its menu is shown, which is why this runs from
     * onShown. Items without a non-empty String in userData are skipped.
     */
    private static void installHelp(List<MenuItem> items) {
        for (MenuItem m : items)
            if (m.getUserData() instanceof String help && !help.isEmpty() && m.getStyleableNode() != null)
                Tooltip.install(m.getStyleableNode(), new Tooltip(help));
    }

    /// Minimal inline Markdown (`` `code` ``, `**bold**`, `*italic*` or
    /// `_italic_`) rendered into a TextFlow.
    static TextFlow markdown(String s) {
        // Each span becomes one Text. Code spans get a monospaced font; bold and italic styles are
        // concatenated, though spans() sets at most one of the three flags per span.
        TextFlow flow = new TextFlow();
        for (Span sp : spans(s)) {
            javafx.scene.text.Text t = new javafx.scene.text.Text(sp.text());
            if (sp.code()) {
                t.setStyle("-fx-font-family: \"Monospaced\";");
            } else if (sp.bold() || sp.italic()) {
                t.setStyle((sp.bold() ? "-fx-font-weight: bold;" : "")
                    + (sp.italic() ? " -fx-font-style: italic;" : ""));
            }
            t.getStyleClass().add("assistant-text");
            flow.getChildren().add(t);
        }
        flow.setLineSpacing(2);
        return flow;
    }

    /// The span-level view of [#markdown].
    static List<Span> spans(String s) {
        // Scans left to right with a buffer of plain text, which is flushed as its own span before
        // each styled span and once at the end.
        List<Span> out = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Marker precedence is backtick, then "**", then a single "*" or "_". A run of two
            // stars is therefore tried as bold before italic.
            String marker = c == '`' ? "`" : s.startsWith("**", i) ? "**" : (c == '*' || c == '_') ? String.valueOf(c) : null;
            if (marker != null) {
                int end = s.indexOf(marker, i + marker.length());
                // Only "_" can be intraword: it counts as intraword if a letter or digit is right
                // before the opener, or right after the found closer. For example, in "snake_case"
                // the "_" follows "e", so it stays literal.
                boolean intraword = marker.equals("_") && (i > 0 && Character.isLetterOrDigit(s.charAt(i - 1))
                    || end >= 0 && end + 1 < s.length() && Character.isLetterOrDigit(s.charAt(end + 1)));
                // The closer must be found with at least one character between the markers. For
                // example, "**a*" has no "**" closer, so the first "*" goes to plain text and the
                // next "*" pairs up, giving a plain "*" then italic "a".
                if (end > i + marker.length() && !intraword) {
                    if (plain.length() > 0) { out.add(new Span(plain.toString(), false, false, false)); plain.setLength(0); }
                    String inner = s.substring(i + marker.length(), end);
                    out.add(new Span(inner, marker.equals("**"), marker.equals("*") || marker.equals("_"), marker.equals("`")));
                    i = end + marker.length();
                    continue;
                }
            }
            // Any character that does not open a matched span, including an unmatched marker, is
            // kept as plain text.
            plain.append(c); i++;
        }
        if (plain.length() > 0) out.add(new Span(plain.toString(), false, false, false));
        return out;
    }

    /**
     * One run of text with its style flags; spans() produces at most one flag set per span.
     */
    record Span(String text, boolean bold, boolean italic, boolean code) { }
}
