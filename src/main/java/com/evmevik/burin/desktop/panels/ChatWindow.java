package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.FloatingPanelPlacement;
import com.evmevik.burin.core.PanelMargins;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.AssistantModel;
import com.evmevik.burin.desktop.model.FloatingPanelCollapse;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public final class ChatWindow {

    public static final double minWidth = 300.0;
    public static final double minHeight = 360.0;
    public static final double defaultWidth = 360.0;
    public static final double defaultHeight = 560.0;
    public static final double rowHeight = 50.0;

    private final AssistantModel assistant;
    private final ChatPanel chat;
    private final Region dockedIn;
    private final VBox content = new VBox();

    private Stage stage;
    private boolean placing;
    private Window mainWindow;

    private final StackPane pillRow = new StackPane();
    private final FloatingPill pill = new FloatingPill("bubble.left.and.text.bubble.right", "Chat");

    /** The state put into the frame; lets a sync that only changed a field,
     *  while rolled up, return without touching the frame. */
    private Boolean shaded;

    /** Height of the last placed frame, used as the open height when no frame is saved. */
    private double placedHeight;

    /** Last focus request count seen by {@link #sync()}. */
    private int focusSeen;

    /** True while a sync runs, so a reentrant call is deferred instead of
     *  nesting. */
    private boolean syncing;

    /** Set when a reentrant call was deferred, so only one later sync is
     *  queued. */
    private boolean syncAgain;

    private boolean focusQueued;
    private static int reentered;

    public static int reentered() { return reentered; }

    private Region canvas;
    private final AppModel model;

    ChatWindow(AppModel model, ChatPanel chat, Region dockedIn) {
        this.model = model;
        this.assistant = model.assistant;
        this.chat = chat;
        this.dockedIn = dockedIn;
        // Starts level with the model, so focus requests made before this window existed do not
        // count as new on the first sync.
        this.focusSeen = assistant.focusRequests();

        content.getStyleClass().add("chat-window");
        content.setMinSize(minWidth, minHeight);

        pill.setPinnedToBottom(false);
        pill.getStyleClass().add("chat-pill");
        // Clicking the pill with the primary button rolls the window back down.
        Tooltip.install(pill, new Tooltip(FloatingPanelCollapse.chevronHelp("Chat", true)));
        pill.setOnMouseClicked(e -> {
            // Only the primary button rolls the window down; other buttons are ignored.
            if (e.getButton() == MouseButton.PRIMARY) assistant.setFloatingCollapsed(false);
        });

        pillRow.getChildren().add(pill);
        pillRow.getStyleClass().add("chat-pill-row");
        pillRow.setMinHeight(rowHeight);
        pillRow.setPrefHeight(rowHeight);
        pillRow.setMaxHeight(rowHeight);
    }

    /** Fallback owner when the docked region has no window. */
    void setMainWindow(Window w) { this.mainWindow = w; }

    /** The region the window may be placed over when there is no room beside the owner. */
    void setCanvas(Region r) { this.canvas = r; }

    public Stage stage() { return stage; }
    public boolean isShowing() { return stage != null && stage.isShowing(); }
    public boolean rolledUp() {
        // A window that is hidden never counts as rolled up, even though the pill row may still be
        // in the content.
        return isShowing() && content.getChildren().contains(pillRow);
    }

    void sync() {
        if (syncing) {
            // Counts every deferred reentrant call, including ones folded into an already queued
            // sync; read through reentered().
            reentered++;
            if (!syncAgain) {
                syncAgain = true;
                // The flag is cleared before the deferred sync runs, so a reentrant call inside
                // that later sync can queue one more.
                Platform.runLater(() -> { syncAgain = false; sync(); });
            }
            return;
        }
        syncing = true;
        try { syncNow(); } finally { syncing = false; }
    }

    private void syncNow() {
        // Read before the floating check, so a request made while the window is hidden is used up
        // and does not pull focus on a later show.
        boolean asked = assistant.focusRequests() != focusSeen;
        focusSeen = assistant.focusRequests();

        if (!assistant.floating()) { hide(); return; }

        boolean collapsed = assistant.floatingCollapsed();
        pill.setStatus(assistant.pillStatus());
        pill.setUnread(assistant.unread());

        // Read before show changes the children, so it tells whether this sync is the roll-down.
        boolean wasRolledUp = rolledUp();
        show(collapsed);

        // Focus the window and its input field when focus was asked for or the
        // window was just rolled down; only one such request is queued at a time.
        if (!collapsed && (asked || wasRolledUp) && !focusQueued) {
            focusQueued = true;
            Platform.runLater(() -> {
                focusQueued = false;
                // The state may have changed by the time this runs, so it is checked again before
                // taking focus.
                if (stage == null || !stage.isShowing() || assistant.floatingCollapsed()) return;
                if (!stage.isFocused()) {
                    stage.toFront();
                    stage.requestFocus();
                }
                if (!chat.field.isDisabled() && chat.field.isVisible()
                        && !chat.field.isFocused()) {
                    chat.field.requestFocus();
                }
            });
        }
    }

    private void show(boolean collapsed) {
        if (stage == null) stage = make();

        // The chat panel's nodes are shared with the docked pane, so they are
        // put into this window before it shows.
        if (collapsed) {
            // setAll removes the chat nodes from this window, which leaves the docked pane free to
            // take them back.
            if (!content.getChildren().contains(pillRow)) content.getChildren().setAll(pillRow);
        } else {
            // Let the message list take the spare height.
            if (!content.getChildren().contains(chat.header)) {
                VBox.setVgrow(chat.messages, Priority.ALWAYS);
                content.getChildren().setAll(chat.header, chat.messages, chat.composer);
            }
        }

        if (!stage.isShowing()) {
            // Placement happens before the first show and after each hide, while placing blocks
            // remember, so the stored frame is not overwritten halfway through the moves.
            place();
            stage.show();
        }
        shade(collapsed);
    }

    /** Resizes the frame to the rolled-up or open state, but only when the
     *  state changed. */
    private void shade(boolean collapsed) {
        // A null state never matches, so the first shade after creation or after hide always
        // resizes the frame.
        if (shaded != null && shaded == collapsed) return;
        shaded = collapsed;

        placing = true;
        try {
            // Height taken by the window decorations.
            double chrome = Math.max(0.0,
                    stage.getHeight() - (stage.getScene() != null
                            ? stage.getScene().getHeight() : stage.getHeight()));
            if (Double.isNaN(chrome)) chrome = 0.0;
            if (collapsed) {
                // Rolled up, the window is the pill row plus its decorations.
                double row = Math.ceil(rowHeight + chrome);
                content.setMinSize(minWidth, rowHeight);
                if (stage.getMinHeight() != row) stage.setMinHeight(row);
                if (stage.getMaxHeight() != row) stage.setMaxHeight(row);
                if (stage.getHeight() != row) stage.setHeight(row);
            } else {
                content.setMinSize(minWidth, minHeight);
                // An earlier shade may have left this pinned, and it outranks
                // both of the assignments below.
                if (stage.getMaxHeight() != Double.MAX_VALUE) stage.setMaxHeight(Double.MAX_VALUE);
                if (stage.getMinHeight() != minHeight) stage.setMinHeight(minHeight);
                // Height here, never width: that one is the user's.
                double h = Math.ceil(Math.max(minHeight, openHeight()));
                if (stage.getHeight() != h) stage.setHeight(h);
            }
        } finally {
            placing = false;
        }
    }

    private void hide() {
        if (stage == null) return;
        if (stage.isShowing()) stage.hide();
        // Release the chat nodes so the docked pane can take them back.
        content.getChildren().clear();
        // Forget the shade state so the next show resizes the frame again.
        shaded = null;
    }

    /** The docked region's window, or the main window when it has none. */
    private Window owner() {
        Window w = dockedIn.getScene() != null ? dockedIn.getScene().getWindow() : null;
        return w != null ? w : mainWindow;
    }

    FloatingPill pill() { return pill; }

    private Stage make() {
        // The window stays on top and, when there is an owner, is tied to it.
        Stage s = new Stage(StageStyle.UTILITY);
        s.setTitle("Chat");
        s.setAlwaysOnTop(true);
        s.setMinWidth(minWidth);
        s.setMinHeight(minHeight);

        Window owner = owner();
        if (owner != null) s.initOwner(owner);

        Scene scene = new Scene(content);
        if (owner != null && owner.getScene() != null) {
            // The stylesheets are copied once, when the stage is made; later changes to the
            // owner's list are not followed.
            scene.getStylesheets().setAll(owner.getScene().getStylesheets());
        }
        s.setScene(scene);
        // Closing only turns floating off in the model; the window is then hidden by the next
        // sync.
        s.setOnCloseRequest(e -> { e.consume(); assistant.setFloating(false); });

        // Store the frame whenever the window moves or resizes.
        ChangeListener<Number> moved = (a, b, c) -> remember();
        s.xProperty().addListener(moved);
        s.yProperty().addListener(moved);
        s.widthProperty().addListener(moved);
        s.heightProperty().addListener(moved);
        return s;
    }

    /** Positions and sizes the stage from the saved frame, or picks a new one
     *  when none fits on a screen. */
    private void place() {
        placing = true;
        try {
            AssistantModel.FloatingFrame f = assistant.floatingFrame();
            Window owner = stage.getOwner();
            if (f == null || !onAScreen(f)) {
                // Start from the docked pane's size.
                double w = dockedIn.getWidth() > 0 ? Math.max(minWidth, dockedIn.getWidth()) : defaultWidth;
                double h = dockedIn.getHeight() > 0 ? Math.max(minHeight, dockedIn.getHeight()) : defaultHeight;
                // Left of the owner first, then over the canvas, then a fixed spot.
                f = firstFrame(owner, w, h);
                if (f == null) f = overCanvas(w, h);
                if (f == null) f = new AssistantModel.FloatingFrame(100, 100, w, h);
            }
            stage.setX(f.x());
            stage.setY(f.y());
            stage.setWidth(f.width());
            stage.setHeight(f.height());
            placedHeight = f.height();
        } finally {
            placing = false;
        }
    }

    /** The height the window opens to, also while it is rolled up. */
    private double openHeight() {
        AssistantModel.FloatingFrame f = assistant.floatingFrame();
        if (f != null) return f.height();
        if (placedHeight > 0) return placedHeight;
        // With no saved frame and no earlier placement, this uses the docked pane's height, even
        // when it is below minHeight; shade raises it.
        return dockedIn.getHeight() > 0 ? dockedIn.getHeight() : defaultHeight;
    }

    /** A frame left of the owner window on its screen, or null when there is no room. */
    static AssistantModel.FloatingFrame firstFrame(Window owner, double w, double h) {
        if (owner == null || Double.isNaN(owner.getX())) return null;
        Rectangle2D screen = Screen.getScreensForRectangle(
                owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight())
                .stream().findFirst().map(Screen::getVisualBounds)
                .orElse(Screen.getPrimary().getVisualBounds());
        // Leaves an 8 px gap. For example, an owner at x 1000 and w 360 give x 632; anything left
        // of the screen's visible edge gives null.
        double x = owner.getX() - w - 8;
        if (x < screen.getMinX()) return null;
        // Starts 60 px below the owner's top and is kept inside the visible bounds. If h is taller
        // than the screen, max wins and y is the screen top.
        double y = Math.max(screen.getMinY(), Math.min(owner.getY() + 60, screen.getMaxY() - h));
        // The size is cut down to the screen; the clamp on y above used the uncut h.
        return new AssistantModel.FloatingFrame(x, y, Math.min(w, screen.getWidth()), Math.min(h, screen.getHeight()));
    }

    /** A frame over the canvas, or null when the canvas is not laid out on screen. */
    private AssistantModel.FloatingFrame overCanvas(double w, double h) {
        if (canvas == null || canvas.getScene() == null) return null;
        Bounds b = canvas.localToScreen(canvas.getLayoutBounds());
        if (b == null || b.getWidth() <= 0 || b.getHeight() <= 0) return null;
        return overCanvas(
                new Rectangle2D(b.getMinX(), b.getMinY(), b.getWidth(), b.getHeight()),
                model, w, h);
    }

    /** Places the frame inside the canvas, clear of the layers panel margins. */
    static AssistantModel.FloatingFrame overCanvas(Rectangle2D canvas,
            AppModel model, double w, double h) {
        FloatingPanelPlacement corner = new FloatingPanelPlacement();

        Vec2 area =
                new Vec2(canvas.getWidth(), canvas.getHeight());
        PanelMargins base = model.layersPanelMargins();
        // The room is the canvas less the panel margins and a 16 px inset on each side. For
        // example, width 1200 with margins 200 and 0 leaves 968.
        double inset = 16, roomW = area.x() - base.left() - base.right() - 2 * inset;
        double roomH = area.y() - base.top() - base.bottom() - 2 * inset;
        // The minimum wins over the room, so on a small canvas the frame can stick out past the
        // margins.
        Vec2 size = new Vec2(
                Math.max(minWidth, Math.min(w, roomW)),
                Math.max(minHeight, Math.min(h, roomH)));
        PanelMargins shown = model.chatPanelMargins(base, corner, size);
        Vec2 o = corner.origin(size, area, shown);
        // The origin is relative to the canvas, so the canvas's screen position is added.
        return new AssistantModel.FloatingFrame(canvas.getMinX() + o.x(),
                canvas.getMinY() + o.y(), size.x(), size.y());
    }

    /** True if the frame meets the minimum size and overlaps a screen. */
    static boolean onAScreen(AssistantModel.FloatingFrame f) {
        // A saved frame below the minimum size, or on no screen, is treated as absent and a new
        // one is picked.
        return f.width() >= minWidth && f.height() >= minHeight
                && !Screen.getScreensForRectangle(f.x(), f.y(), f.width(), f.height()).isEmpty();
    }

    private void remember() {
        // Moving or sizing the stage in place or shade fires the listeners from make, so those
        // writes are skipped here. So are any made during a sync and before the stage has a
        // position (X is NaN), which would otherwise store an unplaced frame.
        if (placing || syncing || stage == null || !stage.isShowing() || Double.isNaN(stage.getX())) return;
        // While rolled up, keep the open height rather than the bar's.
        double h = Boolean.TRUE.equals(shaded) ? openHeight() : stage.getHeight();
        assistant.setFloatingFrame(new AssistantModel.FloatingFrame(
                stage.getX(), stage.getY(), stage.getWidth(), h));
    }

    boolean holdsChat() { return content.getChildren().contains(chat.header); }
}
