package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.desktop.Icons;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

// A password field with an eye toggle to reveal its text
public final class RevealablePasswordField extends HBox {
    // titles of the reveal toggle
    static final String showTitle = "Show password", hideTitle = "Hide password";

    static String toggleTitle(boolean revealed) {
        return revealed ? hideTitle : showTitle;
    }

    // icon name for the toggle, resolved through Icons
    static String toggleSymbol(boolean revealed) {
        return revealed ? "eye.slash" : "eye";
    }

    // the selection carried onto the swapped-in field, clamped to its
    // length so selectRange stays in bounds
    static int[] carriedSelection(int anchor, int caret, int length) {
        // Both ends are clamped into 0..length; for length 5, anchor 7 and caret -1 give {5, 0}.
        return new int[]{Math.max(0, Math.min(anchor, length)),
                         Math.max(0, Math.min(caret, length))};
    }

    private final PasswordField hidden = new PasswordField();
    private final TextField shown = new TextField();
    private final Button toggle = new Button();
    private boolean revealed = false;

    // the window the field sits in; the text is hidden again when it closes
    private Window window;
    /**
     * One handler instance is kept so followWindow can remove exactly the one it added.
     */
    private final EventHandler<WindowEvent> onHiding = e -> setRevealed(false);

    public RevealablePasswordField() {
        getStyleClass().add("revealable-password-field");
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(4); // the gap before the eye

        // the plain field mirrors the secure one, so flipping loses nothing
        shown.textProperty().bindBidirectional(hidden.textProperty());
        shown.promptTextProperty().bind(hidden.promptTextProperty());
        // Enter in the revealed field runs the same handler as in the secure field.
        shown.onActionProperty().bind(hidden.onActionProperty());
        shown.disableProperty().bind(hidden.disableProperty());
        shown.setVisible(false);
        shown.setManaged(false);

        for (TextInputControl f : new TextInputControl[] {hidden, shown}) {
            f.setMaxWidth(Double.MAX_VALUE); // fill the space before the eye
        }
        StackPane fields = new StackPane(hidden, shown);
        fields.setAlignment(Pos.CENTER_LEFT);
        fields.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(fields, Priority.ALWAYS);

        toggle.getStyleClass().addAll("borderless", "icon-button", "compact", "password-reveal");
        // Kept out of focus traversal, so Tab goes from field to field and skips the button.
        toggle.setFocusTraversable(false); // Tab moves field-to-field, not field-to-button
        toggle.setOnAction(e -> setRevealed(!revealed));
        toggle.disableProperty().bind(hidden.disableProperty());

        getChildren().addAll(fields, toggle);
        showToggle();

        // follow the window the field is placed in
        sceneProperty().addListener((o, was, now) -> followWindow(now));
    }

    public StringProperty textProperty() {
        return hidden.textProperty();
    }

    public String getText() {
        return hidden.getText();
    }

    public void setText(String text) {
        hidden.setText(text);
    }

    public void clear() {
        hidden.clear();
    }

    public void setPromptText(String text) {
        hidden.setPromptText(text);
    }

    public String getPromptText() {
        return hidden.getPromptText();
    }

    public ObjectProperty<EventHandler<ActionEvent>> onActionProperty() {
        return hidden.onActionProperty();
    }

    public void setOnAction(EventHandler<ActionEvent> handler) {
        hidden.setOnAction(handler);
    }

    // gives the visible field a matching id as well
    public void setFieldId(String id) {
        hidden.setId(id);
        shown.setId(id == null ? null : id + "Shown");
    }

    // names both fields for accessibility
    public void setFieldAccessibleText(String text) {
        hidden.setAccessibleText(text);
        shown.setAccessibleText(text);
    }

    // the field currently shown
    public TextInputControl field() {
        return revealed ? shown : hidden;
    }

    // focus goes to the field currently shown
    @Override
    public void requestFocus() {
        field().requestFocus();
    }

    // node a field label should target: the secure field
    public Node labelTarget() {
        return hidden;
    }

    public boolean isRevealed() {
        return revealed;
    }

    public void setRevealed(boolean reveal) {
        if (reveal == revealed) return;
        // Read before revealed changes, since field() and these choices depend on the old state.
        TextInputControl from = revealed ? shown : hidden;
        TextInputControl to = reveal ? shown : hidden;
        // Focus is sampled before from is hidden, because hiding a focused node can move focus
        // away.
        boolean focused = from.isFocused();
        int[] sel = carriedSelection(
                from.getAnchor(), from.getCaretPosition(), to.getLength());

        revealed = reveal;
        to.setVisible(true);
        to.setManaged(true);
        from.setVisible(false);
        from.setManaged(false);

        // The selection is set before focusing and again after, because gaining focus can reset
        // the caret or select all.
        to.selectRange(sel[0], sel[1]);
        if (focused) {
            to.requestFocus();
            to.selectRange(sel[0], sel[1]);
            // re-apply the selection once focus handling has run, if the
            // field is still the one shown
            Platform.runLater(() -> {
                // Skipped if the field was toggled back before this ran, so a stale selection
                // never lands on the hidden field.
                if (field() == to) to.selectRange(sel[0], sel[1]);
            });
        }
        showToggle();
    }

    // icon, tooltip and accessible text follow the toggle's state
    private void showToggle() {
        String title = toggleTitle(revealed);
        toggle.setGraphic(Icons.node(toggleSymbol(revealed), 14));
        toggle.setAccessibleText(title);
        toggle.setTooltip(new Tooltip(title));
    }

    private void followWindow(Scene scene) {
        // The old window's handler is removed first, so moving between scenes never leaves a
        // window still hiding this field.
        if (window != null) window.removeEventHandler(WindowEvent.WINDOW_HIDING, onHiding);
        window = null;
        if (scene == null) return;
        Window w = scene.getWindow();
        if (w != null) {
            window = w;
            w.addEventHandler(WindowEvent.WINDOW_HIDING, onHiding);
        } else {
            // not in a stage yet — pick the window up when it arrives
            scene.windowProperty().addListener((o, was, now) -> {
                // Only follows if the field is still in this scene; a listener left on an old
                // scene then does nothing.
                if (getScene() == scene) followWindow(scene);
            });
        }
    }
}
