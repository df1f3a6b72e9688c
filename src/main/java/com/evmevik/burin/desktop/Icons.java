package com.evmevik.burin.desktop;

import static java.util.Map.entry;

import java.util.Map;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/// Resolves an icon by an SF-Symbol-style name to a scalable JavaFX node. Icons are supplied as scalable Lucide
/// vector paths so tool glyphs scale cleanly and stay crisp; names without vector artwork fall back to a text
/// glyph from `glyphs`, with a bullet as the last resort for an unknown name.
public final class Icons {
    private Icons() {}

    /// Text-glyph fallbacks for symbols that do not have scalable artwork. Tool icons resolve
    /// through LucidePaths below instead.
    private static final Map<String, String> glyphs = Map.ofEntries(
        entry("cursorarrow", "\u2196"),
        entry("rectangle", "\u25AD"),
        entry("rectangle.dashed", "\u2B1A"), entry("circle", "\u25CB"), entry("circle.dashed", "\u25CC"), entry("oval", "\u2B2D"), entry("hexagon",
            "\u2B21"), entry("scribble", "\u3030"), entry("star", "\u2606"), entry("textformat", "T"), entry("trash", "\u2715"), entry("eye",
                "\u25C9"), entry("eye.slash", "\u25CE"), entry("arrow.uturn.backward", "\u21B6"), entry("arrow.uturn.forward", "\u21B7"),
        entry("arrow.clockwise", "\u21BB"), entry("grid", "#"), entry("ruler", "\u22A2"), entry("gearshape.2", "\u2699"),
        entry("cube", "\u29C9"), entry("rays", "\u2733"));

    public static Node node(String symbol, double size) {
        // A null symbol and an unknown name both go down the text-glyph path.
        LucidePaths.Icon icon = symbol == null ? null : LucidePaths.ICONS.get(symbol);
        if (icon == null) {
            Label l = new Label(glyph(symbol));
            l.getStyleClass().add("burin-icon-glyph");
            return l;
        }
        SVGPath path = new SVGPath();
        path.setContent(icon.path());
        path.getStyleClass().add(icon.filled() ? "burin-icon-filled" : "burin-icon");
        path.setStrokeWidth(2);
        path.setStrokeLineCap(StrokeLineCap.ROUND);
        path.setStrokeLineJoin(StrokeLineJoin.ROUND);
        // The vector paths are drawn in a 24-unit box, so a size of 36 scales them by 1.5.
        double k = size / 24.0;
        path.setScaleX(k);
        path.setScaleY(k);
        // StackPane positions + fits a child; the scaled SVGPath is wrapped in a Group so its (scaled) bounds
        // drive the stack's sizing — a bare scaled SVGPath reports an unscaled path geometry and gets cropped.
        StackPane box = new StackPane(new Group(path));
        // Min, preferred and max are all pinned, so layouts can neither stretch nor shrink the
        // icon frame.
        box.setMinSize(size, size);
        box.setPrefSize(size, size);
        box.setMaxSize(size, size);
        box.getStyleClass().add("burin-icon-box");
        return box;
    }

    /// True when `symbol` has scalable artwork (so callers can size a frame around it).
    public static boolean has(String symbol) { return symbol != null && LucidePaths.ICONS.containsKey(symbol); }

    /// The Unicode glyph for `symbol`, falling back to a bullet for an unknown name — for text contexts.
    public static String glyph(String symbol) {
        String g = symbol == null ? null : glyphs.get(symbol);
        // Unknown names and null both get the bullet, so this never returns null.
        return g != null ? g : "•";
    }
}
