package com.evmevik.burin.desktop.model;

import java.nio.file.Path;
import java.util.List;

/** The platform's modal dialogs, as a seam: the model holds one and the platform
 *  supplies the real implementation. {@link #none} is the headless default. */
public interface Dialogs {
    /** A savable file kind: a label and its allowed extensions ("stl"). */
    record FileType(String description, List<String> extensions) {}

    /** One button in an alert/confirmation. {@code isDefault} marks the default button. */
    record Button(String title, Button.Role role, Runnable action, boolean isDefault) {
        /**
         * The role decides how a button is treated. In particular, none runs only cancel buttons.
         */
        public enum Role { normal, cancel, destructive }

        public Button(String title, Role role, Runnable action) {
            this(title, role, action, false);
        }

        public Button(String title, Role role) {
            // No action: choosing the button only dismisses the alert.
            this(title, role, () -> {});
        }
    }

    /** Present an open panel; returns the selected file(s) — empty if cancelled. */
    List<Path> open(List<FileType> types, boolean allowsMultiple, String message);

    /** Pick a folder. Null by default. */
    default Path openFolder(String message) {
        // Null means the same as a cancelled pick, so platforms without a folder picker need not
        // override this.
        return null;
    }

    /** Present a save panel; returns the destination, or null if cancelled. */
    Path save(String suggestedName, FileType type);

    /** Present an alert/confirmation over the active window. Each button's action runs
     *  when chosen. */
    void confirm(String title, String message, List<Button> buttons);

    /** No-op dialogs: opens pick nothing, saves are cancelled, confirms run the
     *  cancel button. */
    Dialogs none = new Dialogs() {
        @Override
        public List<Path> open(List<FileType> types, boolean allowsMultiple, String message) {
            return List.of();
        }

        @Override
        public Path save(String suggestedName, FileType type) {
            // Null reads as "cancelled", so headless saves such as saveDepthMap return false.
            return null;
        }

        @Override
        public void confirm(String title, String message, List<Button> buttons) {
            // Every cancel-role button runs, in list order. Without one, nothing runs.
            for (Button b : buttons) {
                if (b.role() == Button.Role.cancel) {
                    b.action().run();
                }
            }
        }
    };
}
