/*
 * Builds the fixed-height pill that stands in for a collapsed floating panel. The pill holds an
 * icon, the title, a separator and a status label, an optional unread dot, and a chevron whose
 * glyph depends on whether the panel is anchored to the bottom. The status, unread and anchor
 * setters do nothing when the value is unchanged. Otherwise they update the view and rebuild the
 * accessible text, so assistive technology hears the name, status, unread state and "collapsed".
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.FloatingPanelCollapse;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.AccessibleRole;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/** Collapsed floating panel pill: icon, title, status, unread dot and chevron. */
public final class FloatingPill extends HBox {
    /**
     * Used as min, pref and max height below, so the pill never grows or shrinks vertically.
     */
    public static final double height = 34;

    private final String titleText;
    private final Label status = new Label();
    private final Circle dot = new Circle(3.5, Color.web("#2876B9"));
    private final StackPane chevron = new StackPane();
    /**
     * Boxed so that null means no anchor has been applied yet, which lets the constructor's first
     * setPinnedToBottom call get past the unchanged-value guard.
     */
    private Boolean pinnedToBottom;
    private String accessibleName;

    public FloatingPill(String symbol, String titleText) {
        super(8);
        this.titleText = titleText;

        var icon = new StackPane(Icons.node(symbol, 13));
        icon.getStyleClass().add("floating-pill-icon");
        var title = new Label(titleText);
        title.getStyleClass().add("floating-pill-title");
        title.setMinWidth(Region.USE_PREF_SIZE);
        var sep = new Label("·");
        sep.getStyleClass().add("floating-pill-status");
        status.getStyleClass().add("floating-pill-status");
        status.setMinWidth(Region.USE_PREF_SIZE);
        var text = new HBox(5, title, sep, status);
        text.setAlignment(Pos.CENTER_LEFT);

        dot.getStyleClass().add("floating-pill-dot");
        // Hidden and unmanaged together, so the dot takes no layout space until setUnread(true).
        dot.setVisible(false);
        dot.setManaged(false);
        chevron.getStyleClass().add("floating-pill-chevron");

        getChildren().addAll(icon, text, dot, chevron);
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(0, 14, 0, 14));
        setMinHeight(height);
        setPrefHeight(height);
        setMaxHeight(height);
        // Min and max width are tied to the preferred width, so the pill always hugs its content.
        setMinWidth(Region.USE_PREF_SIZE);
        setMaxWidth(Region.USE_PREF_SIZE);
        getStyleClass().add("floating-pill");
        setEffect(shadow());
        setCursor(Cursor.HAND);
        setAccessibleRole(AccessibleRole.BUTTON);
        // Builds the first chevron glyph and the initial accessible text.
        setPinnedToBottom(true);
    }

    /**
     * Chains two shadows: the soft, close one (radius 4, offset 1, 10% black) is the input of the
     * wide one (radius 26, offset 8, 13% black), so returning the wide one renders both.
     */
    static DropShadow shadow() {
        var near = new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.10), 4, 0, 0, 1);
        var far = new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.13), 26, 0, 0, 8);
        far.setInput(near);
        return far;
    }

    public void setPinnedToBottom(boolean bottom) {
        if (pinnedToBottom != null && pinnedToBottom == bottom) return;
        pinnedToBottom = bottom;
        var n = Icons.node(
                FloatingPanelCollapse.chevronSymbol(true, bottom), 10);
        chevron.getChildren().setAll(n);
        updateAccessibleText();
    }

    public void setStatus(String text) {
        // The text must not be null, because equals is called on it.
        if (text.equals(status.getText())) return;
        status.setText(text);
        updateAccessibleText();
    }

    public String status() { return status.getText(); }

    public void setUnread(boolean on) {
        // Visible and managed always change together, and unread() reads visibility back as the
        // state.
        if (dot.isVisible() == on) return;
        dot.setVisible(on);
        dot.setManaged(on);
        updateAccessibleText();
    }

    public boolean unread() { return dot.isVisible(); }

    /** The pill's title text. */
    public String title() { return titleText; }

    /** The chevron symbol for the current anchor position. */
    public String chevronSymbol() {
        // An unset anchor counts as bottom, which matches the constructor's default.
        return FloatingPanelCollapse.chevronSymbol(true,
                pinnedToBottom == null || pinnedToBottom);
    }

    /** Replaces the title in the accessible text. */
    public void setAccessibleName(String name) {
        accessibleName = name;
        updateAccessibleText();
    }

    private void updateAccessibleText() {
        // For example, title "Layers", status "3 open" and unread on give "Layers, 3 open, new
        // reply, collapsed"; a non-null accessibleName replaces only the title part.
        String name = accessibleName != null ? accessibleName : titleText;
        setAccessibleText(name + ", " + status.getText()
                + (dot.isVisible() ? ", new reply" : "") + ", collapsed");
    }
}
