package com.evmevik.burin.desktop.library;

import com.evmevik.burin.desktop.Icons;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * A rounded search box drawn in code: a magnifying glass, the text field and a
 * clear button that shows while there is text.
 */
public final class LibrarySearchField extends HBox {
    public final TextField field = new TextField();
    private final Button clear = new Button("✕");
    /**
     * True while set() is writing the field, so the listener can tell a programmatic change from a
     * user edit.
     */
    private boolean setting;

    public LibrarySearchField(Consumer<String> onChange) {
        super(6);
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(4, 7, 4, 7));
        setStyle(
            "-fx-background-color: -fx-control-inner-background; "
            + "-fx-background-radius: 6; -fx-border-radius: 6; "
            + "-fx-border-color: rgba(128,128,128,0.3);");

        var glass = new Label("", Icons.node("magnifyingglass", 14));
        glass.getStyleClass().add("secondary");

        field.setStyle("-fx-background-color: transparent; -fx-padding: 1 0 1 0;");
        HBox.setHgrow(field, Priority.ALWAYS);

        clear.getStyleClass().add("borderless");
        clear.setTooltip(new Tooltip("Clear"));
        clear.setOnAction(e -> field.setText(""));

        field.textProperty().addListener((obs, o, text) -> {
            clear.setVisible(!text.isEmpty());
            if (!setting) onChange.accept(text); // not a user edit — don't echo it back
        });
        // Starts hidden, because the field starts empty and the listener only fires on a change.
        clear.setVisible(false);

        getChildren().addAll(glass, field, clear);
    }

    /** Sets the text and placeholder from outside without reporting the change back. */
    public void set(String text, String placeholder) {
        field.setPromptText(placeholder);
        // Skipped when the text is unchanged, so the caret and selection are not disturbed. When
        // it does change, the listener sees setting as true, so it updates the clear button but
        // does not call onChange. The line after it repeats that visibility update.
        if (!field.getText().equals(text)) {
            setting = true;
            field.setText(text);
            setting = false;
            clear.setVisible(!text.isEmpty());
        }
    }
}
