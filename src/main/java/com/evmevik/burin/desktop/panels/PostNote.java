/*
 * Builds small caption nodes describing the controller behind a post processor or laser profile.
 * Each holds the profile's note, then either a live-connection line with a paper-plane icon or a
 * file-only line with a drive icon.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.ControllerProfile;
import com.evmevik.burin.core.LaserProfile;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.machine.ControllerFamily;
import com.evmevik.burin.desktop.Icons;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/** Notes shown under a post or machine picker. */
public final class PostNote {
    private PostNote() {}

    public static Node of(PostProcessor post) {
        var profile = post != null ? post.controllerProfile() : null;
        // Returns null for a null post or a post without a controller profile, so callers must
        // allow for no node.
        if (profile == null) return null;
        VBox box = new VBox(4, UI.caption(profile.note));
        // A live family takes precedence over fileOnly; with neither, the box holds only the note.
        if (profile.liveFamily() != null) box.getChildren().add(liveLine(profile.liveFamily()));
        else if (profile.fileOnly) box.getChildren().add(fileOnlyLine());
        return box;
    }

    public static Node ofLaser(LaserProfile profile) {
        // profile must not be null, since its note is read directly.
        VBox box = new VBox(4, UI.caption(profile.note));
        if (profile.liveFamily() != null) box.getChildren().add(liveLine(profile.liveFamily()));
        else if (profile.fileOnly) box.getChildren().add(fileOnlyLine());
        return box;
    }

    public static Node liveLine(ControllerFamily family) {
        Label text = UI.caption(ControllerProfile.liveLine(family));
        HBox row = new HBox(6, Icons.node("paperplane", 12), text);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    public static Node fileOnlyLine() {
        Label text = UI.caption("File only: save the file and load it on the controller.");
        HBox row = new HBox(6, Icons.node("externaldrive", 12), text);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }
}
