/*
 * Builds one fixed-width card for the design grid. It holds a 96 px square frame showing the
 * thumbnail, or a spinner when there are no image bytes, an optional favourite star overlay, a
 * wrapping title and an optional subtitle. Selection thickens the frame's accent border and tints
 * the card background. Thumbnails pass through a static cache shared by all cards.
 */
package com.evmevik.burin.desktop.library;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/** A single design in the card grid. */
public final class DesignCard extends VBox {
    public static final double width = 104;

    // Decode each thumbnail once, so grid rebuilds don't re-decode the PNGs.
    // Weak keys let an entry go once its byte array is no longer referenced.
    private static final Map<byte[], Image> images =
            new WeakHashMap<>();
    /**
     * Returns null for null input; the constructor shows a spinner in that case.
     */
    public static Image image(byte[] png) {
        if (png == null) return null;
        return images.computeIfAbsent(png, p -> new Image(new ByteArrayInputStream(p)));
    }

    /**
     * thumb may be null; subtitle must not be null because its isEmpty is called.
     */
    public DesignCard(String title, String subtitle, byte[] thumb, boolean selected, boolean favorite) {
        super(3);
        setPadding(new Insets(4));
        setAlignment(Pos.TOP_CENTER);
        setPrefWidth(width);
        setMaxWidth(width);

        double side = 96;
        StackPane box = new StackPane();
        box.setPrefSize(side, side);
        box.setMinSize(side, side);
        box.setMaxSize(side, side);
        box.setStyle("-fx-background-color: rgba(255,255,255,0.92); -fx-background-radius: 6; -fx-border-radius: 6; "
                + (selected ? "-fx-border-color: -fx-accent; -fx-border-width: 2;"
                : "-fx-border-color: rgba(128,128,128,0.25); -fx-border-width: 1;"));
        Image img = image(thumb);
        if (img != null) {
            ImageView v = new ImageView(img);
            v.setPreserveRatio(true);
            v.setSmooth(true);
            // Fitting to 86 px inside the 96 px frame leaves a 5 px inset on each side, with the
            // aspect ratio kept.
            v.setFitWidth(side - 10);
            v.setFitHeight(side - 10);
            box.getChildren().add(v);
        } else {
            ProgressIndicator p = new ProgressIndicator();
            p.setMaxSize(18, 18);
            box.getChildren().add(p);
        }
        if (favorite) {
            Label star = new Label("★");
            star.setStyle("-fx-text-fill: #ffcc00; -fx-font-size: 10px;");
            StackPane.setAlignment(star, Pos.TOP_RIGHT);
            StackPane.setMargin(star, new Insets(4));
            box.getChildren().add(star);
        }

        Label t = new Label(title);
        t.setWrapText(true);
        t.setTextAlignment(TextAlignment.CENTER);
        t.setMaxWidth(side);
        // Caps the wrapped title at 32 px tall so long titles can't stretch the card.
        t.setMaxHeight(32);
        t.setStyle("-fx-font-size: 11px;");

        getChildren().addAll(box, t);
        if (!subtitle.isEmpty()) {
            Label s = new Label(subtitle);
            s.getStyleClass().add("caption");
            s.setStyle("-fx-font-size: 10px;");
            getChildren().add(s);
        }

        if (selected) setStyle("-fx-background-color: rgba(0,122,255,0.14); -fx-background-radius: 8;");
    }
}
