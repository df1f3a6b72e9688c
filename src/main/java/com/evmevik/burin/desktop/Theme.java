package com.evmevik.burin.desktop;

import java.net.URL;

import javafx.collections.ListChangeListener;
import javafx.scene.Scene;
import javafx.stage.Window;

/**
 * Applies the application stylesheet to scenes and windows.
 */
public final class Theme {

    private Theme() {}

    /** Adds the application stylesheet to a scene. Idempotent. */
    public static void apply(Scene scene) {
        URL sheet = Theme.class.getResource("burin.css");
        // A missing stylesheet resource, or a window with no scene yet, is skipped silently.
        if (scene == null || sheet == null) return;
        String css = sheet.toExternalForm();
        // The contains check keeps repeated calls from adding the same stylesheet twice.
        if (!scene.getStylesheets().contains(css)) scene.getStylesheets().add(css);
    }

    /**
     * Styles every window opened from now on, including any scene it is given
     * later.
     */
    public static void applyToEveryWindow() {
        // Only windows added after this call are styled; windows already open are not touched.
        Window.getWindows().addListener((ListChangeListener<Window>) c -> {
            while (c.next()) {
                for (Window w : c.getAddedSubList()) {
                    apply(w.getScene());
                    // Covers a scene set or replaced after the window was added; a null scene is
                    // ignored by apply.
                    w.sceneProperty().addListener((obs, old, now) -> apply(now));
                }
            }
        });
    }
}
