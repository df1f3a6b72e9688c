package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.BuildInfo;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

/** The version plate for About and the launch splash, drawn in one place for both. */
public final class VersionCard {
    private VersionCard() {}

    /** The copyright line shown in About. */
    public static final String copyright = "© 2026 Acme Labs. All rights reserved.";

    /** The card's corner radius. */
    public static final double cornerRadius = 16;

    /** {@code about} adds the run label and the copyright line; the splash shows only the mark,
     *  the name, the display version and the company. */
    public static VBox content(BuildInfo info, boolean about) {
        VBox v = new VBox(10);
        v.setAlignment(Pos.TOP_CENTER);
        // The app's own mark, set large.
        Node mark = MakivoMark.node(112);
        VBox.setMargin(mark, new Insets(0, 0, 6, 0));
        Label name = new Label("Makivo");
        name.getStyleClass().add("version-card-name");
        Label version = new Label(info.display());
        version.getStyleClass().add("version-card-version");
        // A long version string wraps and centres rather than hanging over the card's edges.
        version.setWrapText(true);
        version.setTextAlignment(TextAlignment.CENTER);
        // Lets the version label be found by id.
        version.setId("version");
        v.getChildren().addAll(mark, name, version);
        String run = info.runLabel();   // may be null
        // A build with no run label shows none, even in About.
        if (about && run != null) {
            Label r = new Label(run);
            r.getStyleClass().add("version-card-run");
            v.getChildren().add(r);
        }
        Label company = new Label("Acme Labs");
        company.getStyleClass().add("version-card-company");
        if (!about) {
            VBox.setMargin(company, new Insets(2, 0, 0, 0));
        }
        v.getChildren().add(company);
        if (about) {
            Label c = new Label(copyright);
            c.getStyleClass().add("version-card-copyright");
            VBox.setMargin(c, new Insets(4, 0, 0, 0));
            v.getChildren().add(c);
        }
        return v;
    }

    /** Wraps the content in the card: styled by {@code .version-card}, with a soft shadow. */
    public static StackPane card(Node content, double width, Insets padding) {
        StackPane card = new StackPane(content);
        card.getStyleClass().add("version-card");
        card.setPadding(padding);
        card.setPrefWidth(width);
        card.setMaxWidth(width);
        // A two-layer lift: a tight faint rim and a wide soft shadow.
        DropShadow near = new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.08), 3, 0, 0, 1);
        DropShadow far = new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.16), 36, 0, 0, 10);
        far.setInput(near);
        card.setEffect(far);
        return card;
    }

    /** The launch splash: the plate at window scale. */
    public static StackPane splash(BuildInfo info) {
        // Fixed at 340 wide with 36 and 44 padding; card caps its width at the same value.
        return card(content(info, false), 340, new Insets(36, 44, 36, 44));
    }
}
