package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.PlacedImage;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.AccessibleRole;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

/// The Inspector's collapsed face: a right-aligned card with a chevron that
/// reopens the inspector and a column of chips summarizing the selection
/// (see `ContextChips`). Hovering a chip shows a detail card beside it;
/// clicking a chip opens the inspector at that chip's section.
public final class ContextStrip extends HBox {

    /// The strip's nominal width.
    public static final double width = 44.0;

    /// The hover dwell before a chip's detail card opens.
    static final Duration hoverDelay = Duration.millis(350.0);

    /// The gap between the detail card and its chip.
    static final double hoverGap = 8;

    private final AppModel model;
    private final VBox card = new VBox(8);
    private final Button chevron;
    private final VBox chips = new VBox(8);
    private final StackPane hoverSlot = new StackPane();

    /**
     * An empty signature never matches a built one, so the first refresh always rebuilds.
     */
    private String signature = "";
    private ContextChips.Summary summary = ContextChips.Summary.none;
    private final PauseTransition hoverWait = new PauseTransition(hoverDelay);
    /// The chip named by `AppModel.stripHoverHook`, whose card stays open.
    private Button hookChip;
    private Node hoveredChip;

    // The last model thumbnail and its key, so an unchanged model isn't
    // re-rendered on every rebuild.
    private String modelThumbKey;
    private Image modelThumb;

    public ContextStrip(AppModel model) {
        super(hoverGap);
        this.model = model;
        setAlignment(Pos.TOP_RIGHT);
        setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        setPickOnBounds(false);
        hoverSlot.setPickOnBounds(false);
        hoverSlot.setAlignment(Pos.TOP_LEFT);

        // The card: sized to its content, with a soft shadow.
        card.getStyleClass().add("context-strip");
        card.setPadding(new Insets(6));
        card.setAlignment(Pos.TOP_CENTER);
        card.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        card.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        card.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.15), 12, 0, 0, 2));
        card.setAccessibleRole(AccessibleRole.PARENT);
        card.setAccessibleText("Context strip");

        // The button that reopens the inspector.
        chevron = new Button();
        chevron.setGraphic(Icons.node("sidebar.right", 17));
        chevron.getStyleClass().addAll("rail-button", "context-chip");
        chevron.setTooltip(new Tooltip("Show Inspector"));
        chevron.setAccessibleText("Show Inspector");
        chevron.setOnAction(_ -> model.setInspectorCollapsed(false));

        chips.setAlignment(Pos.TOP_CENTER);
        card.getChildren().addAll(chevron, chips);

        // The hover slot sits left of the card.
        getChildren().addAll(hoverSlot, card);
        refresh();
    }

    /// Show the strip only while the inspector is collapsed, and rebuild the
    /// chips when anything they read has changed.
    public void refresh() {
        boolean shown = model.inspectorCollapsed();
        setVisible(shown);
        setManaged(shown);
        // When hidden, the hook and card are dropped so nothing floats beside the closed strip.
        if (!shown) {
            hookChip = null;
            hideHover();
            // Force a rebuild on the next show.
            signature = "";
            return;
        }

        // Signature of everything the chips read; unchanged means no rebuild.
        Rect2 b = model.selectionBounds();
        // The signature holds hash codes and values, not the objects themselves. A change that
        // keeps all of them equal does not rebuild the chips.
        String sig = model.selection().hashCode() + "|" + model.units() + "|" + b.minX() + ","
                + b.minY() + "," + b.maxX() + "," + b.maxY() + "|" + model.project().layers.hashCode()
                + "|" + String.valueOf(model.project().job.originOffset());
        for (UUID id : model.selection()) {
            PlacedModel m = model.project().model(id);
            if (m != null)
                sig += "|" + m.depth + "|" + Arrays.hashCode(m.mask)
                        + "|" + model.project().detailSignature(m);
        }
        // Surface details of every model take part too.
        for (PlacedModel m : model.project().models)
            if (!m.details.isEmpty())
                sig += "|" + m.id + ":" + model.project().detailSignature(m);
        if (sig.equals(signature))
            return;
        signature = sig;

        // Drop any open card or pending hover before rebuilding.
        hookChip = null;
        hideHover();
        summary = ContextChips.of(model.project(), model.selection());
        chips.getChildren().clear();
        for (ContextChips.Chip c : summary.chips()) {
            Button chip = chipNode(c);
            chips.getChildren().add(chip);
            // The hook is matched against the chip label, ignoring case. Only the last matching
            // chip keeps its card open.
            if (model.stripHoverHook != null && c.label().equalsIgnoreCase(model.stripHoverHook))
                hookChip = chip;
        }

        boolean hasChips = !summary.chips().isEmpty();
        chips.setVisible(hasChips);
        chips.setManaged(hasChips);

        requestLayout();
        // This runs after requestLayout; alignHoverCard runs again from layoutChildren once the
        // new chips have positions.
        if (hookChip != null)
            showHover(hookChip);
    }

    /// The current summary.
    public ContextChips.Summary summary() {
        return summary;
    }

    /// Build one chip: its graphic, a tooltip and accessible text, the
    /// delayed hover card, and a click that opens the chip's inspector section.
    private Button chipNode(ContextChips.Chip c) {
        Button b = new Button();
        b.getStyleClass().addAll("rail-button", "context-chip");
        b.setGraphic(chipGraphic(c));
        b.setTooltip(new Tooltip(c.help()));
        b.setAccessibleText(c.help());
        b.setOnAction(_ -> {
            // The card is closed before the inspector opens, so it does not linger over the
            // expanded panel.
            hideHover();
            model.showInspectorSection(c.section());
        });
        b.setOnMouseEntered(_ -> {
            // One shared timer serves all chips. Entering a new chip resets its target and
            // restarts the delay, so only the last chip entered opens a card.
            hoverWait.setOnFinished(_ -> showHover(b));
            hoverWait.playFromStart();
        });
        // Leaving a chip also stops a pending timer, so a pass across the chips never opens a
        // card.
        b.setOnMouseExited(_ -> hideHover());
        return b;
    }

    /// A chip's face by kind.
    private Node chipGraphic(ContextChips.Chip c) {
        switch (c.kind()) {
            // A dot in the layer's color; gray when there is no layer.
            case swatch -> {
                Layer l = summary.layer();
                double[] rgb = l != null ? l.rgb() : new double[] { 0.5, 0.5, 0.5 };
                Circle dot = new Circle(9, Color.color(rgb[0], rgb[1], rgb[2]));
                dot.setStroke(Color.gray(0, 0.15));
                dot.setStrokeWidth(1);
                return dot;
            }
            // Two-line readout: the number(s) over the second line.
            case size, depth -> {
                Label t = new Label(c.line1() + "\n" + c.line2());
                t.getStyleClass().add("context-chip-text");
                t.setTextAlignment(TextAlignment.CENTER);
                t.setAlignment(Pos.CENTER);
                return t;
            }
            case outline -> {
                return outline(summary.paths(), summary.bounds());
            }
            // The model's shaded height map or the picture; an icon when
            // neither can be produced.
            case thumbnail -> {
                // The thumbnail chip draws from the summary current when the chip is built, so the
                // chips must be built after `summary` is assigned.
                Image img = summary.model() != null ? modelThumbnail(summary.model(), summary.bounds())
                        : pictureThumbnail(summary.picture());
                if (img == null)
                    return Icons.node(summary.model() != null ? "cube" : "photo", 17);
                ImageView v = new ImageView(img);
                v.setFitWidth(26);
                v.setFitHeight(26);
                v.setPreserveRatio(true);
                v.setSmooth(true);
                StackPane box = new StackPane(v); // a fixed-size box in the chip column
                box.setMinSize(26, 26);
                box.setMaxSize(26, 26);
                return box;
            }
            // Arrow down for engrave, up otherwise.
            case detail -> {
                return Icons.node("engrave".equals(c.line1()) ? "arrow.down.to.line.compact"
                        : "arrow.up.to.line.compact", 15);
            }
        }
        return new Region();
    }

    /// The selection's paths scaled into a 26px canvas, aspect kept and
    /// centered, stroked in a thin dark line.
    private static Node outline(List<VectorPath> paths, Rect2 b) {
        final double size = 26;
        final double inset = 2;
        Canvas canvas = new Canvas(size, size);
        GraphicsContext g = canvas.getGraphicsContext2D();
        g.setStroke(Color.rgb(28, 28, 30));
        g.setLineWidth(1.2);
        g.setLineCap(StrokeLineCap.ROUND);
        g.setLineJoin(StrokeLineJoin.ROUND);
        if (!b.isEmpty()) {
            // The longer side is scaled to fill 22 px. The floor of 1e-6 avoids dividing by zero
            // for a point-sized selection. For a 100 × 50 selection, k is 0.22 and the drawing is
            // 22 × 11, centered with oy set to 7.5.
            double k = (size - 2 * inset) / Math.max(Math.max(b.width(), b.height()), 1e-6);
            double ox = inset + (size - 2 * inset - b.width() * k) / 2;
            double oy = inset + (size - 2 * inset - b.height() * k) / 2;
            for (VectorPath p : paths) {
                List<Vec2> pts = p.points();
                if (pts.isEmpty())
                    continue;
                g.beginPath();
                for (int i = 0; i < pts.size(); i++) {
                    double x = ox + (pts.get(i).x() - b.minX()) * k;
                    double y = size - (oy + (pts.get(i).y() - b.minY()) * k); // flip to the canvas's y-down
                    if (i == 0)
                        g.moveTo(x, y);
                    else
                        g.lineTo(x, y);
                }
                if (p.closed())
                    g.closePath();
                g.stroke();
            }
        }
        return canvas;
    }

    /// The model's shaded height map as an image, transparent outside the
    /// model, cached by key; null when the height map can't be built.
    private Image modelThumbnail(PlacedModel m, Rect2 frame) {
        // The key includes the frame width because the shading slope depends on the cell size.
        String key = m.id + "|" + m.depth + "|" + Arrays.hashCode(m.mask)
                + "|" + frame.width() + "|" + model.project().detailSignature(m);
        if (key.equals(modelThumbKey))
            return modelThumb;
        HeightMap map;
        double depth;
        try {
            PlacedModel.Detailed d = m.detailedHeightMap(model.project());
            map = d.map();
            depth = d.depth();
        } catch (RuntimeException e) {
            return null;
        }
        // Cell is the world size of one height-map pixel; depth divided by cell sets the shading's
        // vertical scale.
        double cell = frame.width() / Math.max(map.width, 1);
        GrayImage g = map.shaded(depth / Math.max(cell, 1e-6));
        WritableImage out = new WritableImage(g.width, g.height);
        PixelWriter w = out.getPixelWriter();
        for (int y = 0; y < g.height; y++)
            for (int x = 0; x < g.width; x++) {
                if (!map.isCovered(x, y))
                    w.setArgb(x, y, 0); // outside the model: transparent
                else {
                    // Shade values are clamped to the range 0 to 1 before conversion, so
                    // out-of-range results cannot overflow the 8-bit channel.
                    int v = Math.round(Math.min(1, Math.max(0, g.get(x, y))) * 255);
                    w.setArgb(x, y, 0xFF000000 | (v << 16) | (v << 8) | v);
                }
            }
        modelThumbKey = key;
        modelThumb = out;
        return out;
    }

    /// The picture's stored PNG decoded at thumbnail size; null when missing
    /// or undecodable.
    private static Image pictureThumbnail(PlacedImage img) {
        if (img == null || img.png == null)
            return null;
        // The image is decoded at 52 px, twice the 26 px view, so it stays sharp on high-density
        // screens.
        Image decoded = new Image(new ByteArrayInputStream(img.png), 52, 52, true, true);
        return decoded.isError() ? null : decoded;
    }

    /// Show the detail card for `chip`: the summary's headline over its
    /// detail rows, beside the chip.
    private void showHover(Node chip) {
        if (summary.subject() == ContextChips.Subject.none)
            return;

        Label head = new Label(summary.headline());
        head.getStyleClass().add("hover-card-headline");

        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(4);
        int row = 0;
        for (ContextChips.Detail d : summary.details()) {
            Label k = new Label(d.label());
            k.getStyleClass().add("hover-card-label");
            Label v = new Label(d.value());
            v.getStyleClass().add("hover-card-value");
            GridPane.setHalignment(v, HPos.RIGHT);
            grid.add(k, 0, row);
            grid.add(v, 1, row);
            row++;
        }

        VBox hoverCard = new VBox(8, head, grid);
        hoverCard.getStyleClass().add("hover-card");
        hoverCard.setPadding(new Insets(12, 14, 12, 14));
        hoverCard.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        hoverCard.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        hoverCard.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.16), 16, 0, 0, 4));
        // The card never takes input, so it can't hold the pointer.
        hoverCard.setMouseTransparent(true);

        hoveredChip = chip;
        hoverSlot.getChildren().setAll(hoverCard);
        hoverSlot.setVisible(true);
        hoverSlot.setManaged(true);
        alignHoverCard();
        // Align again once layout has placed the chip.
        Platform.runLater(this::alignHoverCard);
        requestLayout();
    }

    /// Move the hover card down to the hovered chip's top.
    private void alignHoverCard() {
        if (hoveredChip != null && !hoverSlot.getChildren().isEmpty()) {
            double top = 0.0;
            // This adds up layout offsets up to the strip to get the chip's top in strip
            // coordinates. The loop ignores translate and scale.
            for (Node n = hoveredChip; n != null && n != this; n = n.getParent())
                top += n.getLayoutY();
            // The value is clamped at zero so the card never rises above the strip's top.
            hoverSlot.getChildren().get(0).setTranslateY(Math.max(0.0, top));
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        alignHoverCard();
    }

    /// Hide the detail card; the hook chip's card, if any, comes straight back.
    private void hideHover() {
        hoverWait.stop();
        hoveredChip = null;
        hoverSlot.getChildren().clear();
        hoverSlot.setVisible(false);
        hoverSlot.setManaged(false);
        // The contains check keeps a hook chip removed by a rebuild from reopening its card.
        if (hookChip != null && chips.getChildren().contains(hookChip))
            showHover(hookChip);
    }

    /// The open hover card, or null.
    public Node hoverCard() {
        return hoverSlot.getChildren().isEmpty() ? null : hoverSlot.getChildren().get(0);
    }
}
