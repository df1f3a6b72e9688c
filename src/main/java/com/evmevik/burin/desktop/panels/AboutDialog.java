package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.BuildInfo;
import com.evmevik.burin.core.licensing.SiteLinks;
import com.evmevik.burin.desktop.library.Links;

import java.net.URI;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * The About Makivo dialog: {@link VersionCard} plus a link row (License terms · Privacy policy
 * · Support). The same build details are one click away via
 * {@link #copyText}, formatted for pasting into a support email. Singleton: reopening focuses the live window.
 */
public final class AboutDialog {

    public static final String title = "About Makivo";

    /**
     * Holds the live window only; cleared when that window is hidden.
     */
    private static Stage open;

    private AboutDialog() {}

    /** Plain-text build details to paste into a support email. */
    public static String copyText(BuildInfo info) {
        // The OS name and version are read on each call, so the copied text reflects the machine
        // it is pasted from.
        return info.supportLine(BuildInfo.osName(), BuildInfo.osVersion());
    }

    public static void show(Window owner) {
        show(owner, BuildInfo.current());
    }

    public static void show(Window owner, BuildInfo info) {
        // Singleton rule: while a window is up, a second call brings it forward and returns,
        // ignoring any new owner or info.
        if (open != null && open.isShowing()) {
            open.toFront();
            return;
        }

        VBox content = VersionCard.content(info, true);

        // One-click copy of the build details; the label reverts after a short pause.
        Button copy = new Button("Copy version");
        copy.setId("copyVersion");
        copy.setMinWidth(130);
        copy.setTooltip(new Tooltip("Copy the version, platform and OS for a support email"));
        // Each click starts its own pause; a second click within 1.6 seconds leaves the first
        // timer running, and that timer may restore the label early.
        copy.setOnAction(e -> {
            ClipboardContent c = new ClipboardContent();
            c.putString(copyText(info));
            Clipboard.getSystemClipboard().setContent(c);
            copy.setText("Copied");
            PauseTransition back = new PauseTransition(Duration.seconds(1.6));
            back.setOnFinished(done -> copy.setText("Copy version"));
            back.play();
        });

        HBox links = new HBox(8,
                link("License terms", SiteLinks.eulaUri), dot(),
                link("Privacy policy", SiteLinks.privacyUri), dot(),
                link("Support", SiteLinks.supportUri));
        links.setAlignment(Pos.CENTER);
        links.setId("aboutLinks");

        VBox box = new VBox(18, content, copy, links);
        box.setAlignment(Pos.TOP_CENTER);
        box.setPadding(new Insets(32, 44, 32, 44));
        box.setPrefWidth(360);
        box.getStyleClass().add("about-window");

        Stage stage = new Stage();
        stage.setTitle("About Makivo");
        stage.initOwner(owner);
        stage.setResizable(false);
        stage.setScene(new Scene(box));
        // Clears the field only if it still points at this stage, so a stale window closing cannot
        // drop the reference to a newer one.
        stage.setOnHidden(e -> { if (open == stage) open = null; });
        // Recorded before show(), so a call made while the window is opening finds it and focuses
        // it.
        open = stage;
        stage.show();
    }

    private static Hyperlink link(String title, URI page) {
        Hyperlink h = new Hyperlink(title);
        h.getStyleClass().add("caption-link");
        h.setOnAction(e -> Links.open(page));
        return h;
    }

    private static Label dot() {
        Label d = new Label("·");
        d.getStyleClass().add("version-card-copyright");
        return d;
    }

    /** The open About window, or {@code null} when there isn't one. */
    public static Stage showing() {
        // A hidden stage that the handler has not yet cleared still counts as closed here.
        return open != null && open.isShowing() ? open : null;
    }
}
