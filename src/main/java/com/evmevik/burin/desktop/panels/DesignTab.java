package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.AssistantModel;
import com.evmevik.burin.desktop.model.ChatComposer;

import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * The Design sidebar with the chat under it: composer only, collapsed to its
 * header, split below the design tools with a draggable divider, or floating
 * in its own window. Rebuilt only when the arrangement changes, so a slider
 * drag in the tools never kills a control under the cursor mid-gesture.
 */
public final class DesignTab extends VBox {
    private final AssistantModel assistant;
    private final DesignPanel design;
    private final ChatPanel chat;
    private final ChatWindow window;
    /** The scrolling tools panel. */
    private final ScrollPane tools = new ScrollPane();
    /** The divider between tools (top) and the chat pane (bottom). */
    private final SplitPane split = new SplitPane();
    /** The chat header and messages, below the divider. */
    private final VBox messagesPane;
    /** What was built: 0 composer only, 1 header and composer, 2 split with messages, 3 floating in the window. */
    private int arrangement = -1;
    /** Guard: only real user drags of the divider may write the fraction back. */
    private boolean placing;

    public DesignTab(AppModel model, DesignPanel design) {
        this.assistant = model.assistant;
        this.design = design;
        this.chat = new ChatPanel(model);
        this.window = new ChatWindow(model, chat, this);
        getStyleClass().add("design-tab");
        design.setPadding(new Insets(12));
        tools.setContent(design);
        tools.setFitToWidth(true);
        tools.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // Keeps the tools visible however far the divider is dragged down.
        tools.setMinHeight(DesignTab.minToolsHeight);
        VBox.setVgrow(tools, Priority.ALWAYS);

        messagesPane = new VBox();
        messagesPane.getStyleClass().add("chat-pane");
        messagesPane.setMinHeight(DesignTab.minMessagesHeight);

        // React to drags of the divider, watching each new divider after a rebuild.
        split.setOrientation(Orientation.VERTICAL);
        split.getStyleClass().add("chat-split");
        VBox.setVgrow(split, Priority.ALWAYS);
        // A rebuild replaces the dividers, so listeners are attached again whenever the list
        // changes.
        split.getDividers().addListener((ListChangeListener<Object>) c -> watchDivider());
        refresh();
    }

    ChatPanel chat() { return chat; }

    /** Tells the chat window which window is the main one. */
    void setMainWindow(Window w) { window.setMainWindow(w); }

    /** Hands the canvas to the chat window. */
    void setCanvas(Region canvas) { window.setCanvas(canvas); }

    public static final double minMessagesHeight = 120;
    public static final double minToolsHeight = 160;

    private void watchDivider() {
        for (SplitPane.Divider d : split.getDividers()) {
            d.positionProperty().addListener((o, was, now) -> {
                // Ignored while refresh places items, outside the split arrangement, or before
                // layout; the stored value is the messages' share, one minus the divider position.
                if (placing || arrangement != 2 || split.getHeight() <= 0) return;
                assistant.setMessagesFraction(1.0 - now.doubleValue());
            });
        }
    }

    public void refresh() {
        design.refresh();
        // Kept current even when floating, since the window shows this same panel.
        chat.refresh(); // runs even while the window holds the panel
        boolean floating = assistant.floating();
        // 3 floating wins over everything; without a header menu 0, otherwise 1 collapsed or 2
        // split.
        int want = floating ? 3 : !ChatComposer.headerMenuShown(chat.hasConversation()) ? 0
                : assistant.messagesCollapsed() ? 1 : 2;
        // Same arrangement: no rebuild, so a control under the cursor survives; only the floating
        // window needs syncing.
        if (want == arrangement) {
            if (floating) window.sync();
            return;
        }
        arrangement = want;
        placing = true; // our own item moves must not read as a drag
        try {
            split.getItems().clear();
            messagesPane.getChildren().clear();
            // Before the sidebar re-adds the chat's nodes, the window gives them up, since a node
            // can have only one parent.
            if (!floating) window.sync();
            switch (want) {
                case 0: // no header menu: only the composer
                    getChildren().setAll(tools, chat.composer);
                    break;
                case 1: // collapsed: the header atop the composer
                    getChildren().setAll(tools, chat.header, chat.composer);
                    break;
                case 3: // the conversation lives in its window; the sidebar shows the dock row
                    getChildren().setAll(tools, chat.dockRow);
                    break;
                default: // both bands: header and messages under the divider, composer below
                    messagesPane.getChildren().setAll(chat.header, chat.messages);
                    split.getItems().setAll(tools, messagesPane);
                    // Restores the divider from the stored messages share, e.g. 0.3 places it at
                    // 0.7.
                    split.setDividerPositions(1.0 - assistant.messagesFraction());
                    getChildren().setAll(split, chat.composer);
                    break;
            }
            // When floating, the window takes the nodes only after the sidebar has let them go.
            if (floating) window.sync();
        } finally {
            // Cleared in finally so a failed rebuild can't leave drags ignored for good.
            placing = false;
        }
    }

    /** A message ticking under the window: repaint the transcript without
     *  rebuilding the sidebar around it. */
    void refreshFloatingChat() {
        if (assistant.floating()) {
            chat.refresh();
            window.sync();
        } else if (window.isShowing() || window.holdsChat()) {
            // No longer floating but the window still shows or holds the chat:
            // the sidebar takes the panel back.
            refresh();
        }
    }

    public ChatWindow window() { return window; }
}
