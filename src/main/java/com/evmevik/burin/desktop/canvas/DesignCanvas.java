package com.evmevik.burin.desktop.canvas;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.PlacedImage;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Registration;
import com.evmevik.burin.core.TextBlock;
import com.evmevik.burin.core.Tile;
import com.evmevik.burin.core.Tiling;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.BurnMap;
import com.evmevik.burin.core.relief.DetailCandidate;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.relief.SurfaceDetail;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.ArraysModel;
import com.evmevik.burin.desktop.model.CarvingImport;
import com.evmevik.burin.desktop.model.LaserJobs;
import com.evmevik.burin.desktop.model.SidebarTab;
import com.evmevik.burin.desktop.model.TilingModel;
import com.evmevik.burin.desktop.panels.TextDialog;
import com.evmevik.burin.desktop.platform.FxImages;
import com.evmevik.burin.desktop.preview.WoodTextures;
import com.evmevik.burin.kit.CanvasContext;
import com.evmevik.burin.kit.CanvasDecoration;
import com.evmevik.burin.kit.DesignHost;
import com.evmevik.burin.kit.DesignTool;
import com.evmevik.burin.kit.KeyModifiers;
import com.evmevik.burin.kit.Palette;
import com.evmevik.burin.kit.ToolEvent;
import com.evmevik.burin.kit.ToolKey;
import com.evmevik.burin.kit.ToolMenuItem;
import com.evmevik.burin.kit.VectorCommand;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * The design stage: paints the material, grid, artwork, toolpath previews and
 * rulers onto a {@link Canvas}, and forwards pointer and key gestures to the
 * active {@link DesignTool}. View y grows down; {@link ViewTransform} maps
 * between world and view coordinates.
 */
public final class DesignCanvas extends Region implements CanvasContext {

    private final AppModel model;
    private final Canvas canvas = new Canvas();

    /** The world↔view transform. */
    final ViewTransform view = new ViewTransform();
    private int lastZoomRequest;
    private boolean didInitialFit;
    /** True once the user pans/zooms — suppresses a later window re-fit. */
    private boolean viewMoved;
    /** The size the view was last auto-fit to. */
    private double fittedW, fittedH;

    // interaction state
    private Point2D panningFrom, rightClickStart;
    private boolean toolDragging;
    private Vec2 hoverWorld;
    private DesignTool activeTool;
    private String activeToolID = "";
    /** Frame-coalescer: at most one queued redraw at a time. */
    private boolean redrawQueued;
    /** The open right-click menu, kept so a new press can dismiss it. */
    private ContextMenu contextMenu;
    /** The graphics context of the in-progress {@link #render()} pass, read by
     * {@link #drawLabel}; null outside a render. */
    private GraphicsContext current;

    /** Held synthesized (touch) left-press awaiting either movement or the
     * long-press timer; a hold that stays put opens the context menu. */
    private MouseEvent heldPress;
    /** True once the held press has been delivered to the active tool as its
     * {@code mouseDown}. */
    private boolean heldDelivered;
    /** Fingers currently down (from the raw touch stream). */
    private int touchPoints;
    /** Fires the press-and-hold context menu. */
    private final PauseTransition longPress = new PauseTransition(Duration.millis(600));
    /** Hit slop for a mouse (view px) and for a touch press (wider). */
    private static final double hitSlop = 6;
    private static final double touchHitSlop = 14;
    /** ruler thickness (view px) */
    static final double rulerThickness = 22;
    /** gap between the ruler and the material (view px) */
    static final double tapeGap = 6;

    /** A flat, theme-invariant grey backdrop behind the material. */
    private static final Color canvasBackground = Color.rgb(0xc6, 0xc6, 0xc6);
    /** The plain material colour, used when no wood grain is shown. */
    private static final Color materialColor = Color.color(0.96, 0.91, 0.80);

    /** macOS: a Control-click is a secondary click. */
    private static final boolean mac =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

    /** Opacity of the wood grain pattern drawn over the white base. */
    public static final double woodOpacity = 0.88;

    /**
     * Convert a board tile's mean luminance (0..1) into the opacity of the
     * light-neutral wash drawn over the grain. Returns a value in
     * {@code [0.08, 0.30]}: darker boards get more wash.
     */
    public static double woodWash(double luminance) {
        // Mean luminance 0.4 gives (0.72 - 0.4) × 0.75 = 0.24; 0.7 gives 0.015, clamped to 0.08;
        // 0.2 gives 0.39, clamped to 0.30.
        return Math.min(0.30, Math.max(0.08, (0.72 - luminance) * 0.75));
    }

    /** How a scroll event is interpreted. */
    enum ScrollAction { pan, zoom, ignore }

    // ── Wood texture ──────────────────────────────────────────────────────
    // The tile is loaded once into a WritableImage and painted with an
    // ImagePattern.
    /** The tile currently loaded into {@link #woodImage}, to rebuild on change. */
    private WoodTextures.CanvasTile woodTileShown;
    /** The pattern source image loaded from {@link #woodTileShown} (reused). */
    private Image woodImage;

    // ── Content caches ────────────────────────────────────────────────────
    private final Map<UUID, Image> imageCache = new HashMap<>();
    private final Map<UUID, ShadedModel> modelCache = new HashMap<>();
    private final Map<UUID, Burn> burnCache = new HashMap<>();
    private record ShadedModel(double depth, int maskHash, int detail, Image image) {}
    private record Burn(String key, Image image, Rect2 rect) {}

    // ── Interaction ───────────────────────────────────────────────────────

    public DesignCanvas(AppModel model) {
        this.model = model;
        getChildren().add(canvas);

        getStyleClass().add("design-canvas");
        setFocusTraversable(true);
        setMinSize(200, 200);

        model.addListener(this::modelChanged);
        lastZoomRequest = model.zoomToFitRequest;
        installHandlers();
        syncActiveTool();

        // file drop: pictures are placed under the pointer; other files go to
        // the model's general drop handling
        setOnDragOver(e -> {
            if (e.getGestureSource() != this &&
                    (e.getDragboard().hasFiles() || e.getDragboard().hasImage())) {
                e.acceptTransferModes(TransferMode.COPY);
            }
            e.consume();
        });
        setOnDragDropped(e -> {
            Dragboard db = e.getDragboard();
            boolean accepted = false;
            Vec2 point = toWorld(new Point2D(e.getX(), e.getY()));
            if (db.hasFiles()) {
                List<Path> paths = new ArrayList<>();
                for (File f : db.getFiles()) paths.add(f.toPath());
                boolean allPictures = !paths.isEmpty()
                        && paths.stream().allMatch(LaserJobs::isImageFile);
                if (allPictures) {
                    for (Path p : paths)
                        LaserJobs.placeImage(model, p, point);
                    model.sidebarTab = SidebarTab.design;
                    model.setActiveToolID("select");
                    model.changed();
                    accepted = true;
                } else {
                    accepted = model.dropFiles(paths);
                }
            } else if (db.hasImage() && db.getImage() != null) {
                accepted = LaserJobs.pasteImage(
                        model, FxImages.png(db.getImage()), "Dropped image", point);
            }
            e.setDropCompleted(accepted);
            e.consume();
        });
    }

    // The Canvas fills the Region.
    @Override
    protected void layoutChildren() {
        double w = getWidth(), h = getHeight();
        if (canvas.getWidth() != w || canvas.getHeight() != h) {
            canvas.setWidth(w);
            canvas.setHeight(h);
        }
        fitOnFirstLayout();
        render();
    }

    /**
     * Auto-fit the view to the window once a usable size is known, and again on
     * a resize as long as the user has not panned or zoomed since the last fit.
     */
    private void fitOnFirstLayout() {
        // Widths of 10 px or less are treated as not yet laid out, and fitting happens only when
        // the size differs from the last fitted one.
        if (getWidth() > 10 && (getWidth() != fittedW || getHeight() != fittedH)) {
            // After the first fit, a resize refits only while the user has not panned or zoomed,
            // so a user's view survives window resizing.
            if (!didInitialFit || !viewMoved) {
                didInitialFit = true;
                zoomToFit(); // records fittedW/H and clears viewMoved
            }
        }
    }

    private void modelChanged() {
        // A changed counter means some caller asked for a fit; the counter is recorded first so
        // each request fits once.
        if (lastZoomRequest != model.zoomToFitRequest) {
            lastZoomRequest = model.zoomToFitRequest;
            zoomToFit();
        }
        syncActiveTool();
        requestRedraw();
    }

    /** Re-resolve the active tool when the model's chosen tool changes. */
    public void syncActiveTool() {
        // Re-activation is skipped only when the id matches and a tool already exists, so the
        // first call always activates one.
        if (model.activeToolID().equals(activeToolID) && activeTool != null) return;
        // The old tool is deactivated before the new one is fetched, so two tools are never active
        // together.
        if (activeTool != null) activeTool.deactivate(this);
        activeToolID = model.activeToolID();
        activeTool = model.activeTool();
        activeTool.activate(this);
    }

    /** Build a {@link ToolEvent} for a canvas-local pointer position. */
    private ToolEvent toolEvent(double x, double y, KeyModifiers modifiers, int clicks) {
        Point2D vp = new Point2D(x, y);
        Vec2 w = toWorld(vp);
        return new ToolEvent(w, snap(w), vp, modifiers, clicks);
    }

    private ToolEvent toolEvent(MouseEvent e) {
        return toolEvent(e.getX(), e.getY(), modifiers(e), e.getClickCount());
    }

    /** Translate FX mouse modifier state into the domain-free set. */
    static KeyModifiers modifiers(MouseEvent e) {
        return KeyModifiers.of(e.isShiftDown(), e.isControlDown(), e.isAltDown(), e.isMetaDown());
    }

    // ── CanvasContext ──────────────────────────────────────────────────────

    @Override
    public DesignHost host() { return model; }

    public double scale() { return view.scale; }

    public Vec2 hoverWorld() { return hoverWorld; }

    public Point2D toView(Vec2 p) { return view.toView(p); }

    public Vec2 toWorld(Point2D p) { return view.toWorld(p); }

    @Override
    public void requestRedraw() {
        // Many change notifications within one pulse collapse into a single render; the flag is
        // cleared before rendering so a request made during the render queues another frame.
        if (redrawQueued) return;
        redrawQueued = true;
        Platform.runLater(() -> { redrawQueued = false; render(); });
    }

    public void zoomToFit() {
        Rect2 r = model.project().job.materialRect();
        for (VectorPath p : model.project().paths) r = r.union(p.bounds());
        // When rulers are shown, 28 px on the left and bottom is kept clear: the 22 px band plus
        // the 6 px gap.
        double ruler = model.showDimensions() ? 28 : 0; // ruler band + margin
        // the usable region (ruler bands stay clear) is handed to the view,
        // which owns padding and centring
        view.fit(r, ruler, 0, getWidth() - ruler, getHeight() - ruler, 40);
        // An explicit fit counts as an unmoved view again, so later resizes keep refitting.
        viewMoved = false;
        fittedW = getWidth();
        fittedH = getHeight();
        requestRedraw();
    }

    public void zoomBy(double factor) { zoom(factor, getWidth() / 2, getHeight() / 2); }

    // Grid & geometry

    /** Minor grid step in world units for the current units and zoom. */
    public double gridStep() { return ViewTransform.gridStep(model.units(), view.scale); }

    /** Snap to the minor grid when snapping is on; otherwise return the point unchanged. */
    public Vec2 snap(Vec2 p) { return model.snapToGrid() ? ViewTransform.snap(p, gridStep()) : p; }

    @Override
    public UUID hitTest(Vec2 p) {
        // A finger is imprecise: while a touch press is held, widen the slop.
        double slop = (heldPress != null) ? touchHitSlop : hitSlop;
        // The slop is in view pixels, so dividing by scale keeps the pick radius constant on
        // screen at any zoom.
        return HitTest.hit(model.project(), p, slop / view.scale);
    }

    @Override
    public void addPolyline(List<Vec2> pts, boolean closed, GraphicsContext ctx) {
        if (pts.isEmpty()) return;
        Point2D f = toView(pts.get(0));
        ctx.moveTo(f.getX(), f.getY());
        for (int i = 1; i < pts.size(); i++) { Point2D v = toView(pts.get(i)); ctx.lineTo(v.getX(), v.getY()); }
        if (closed) ctx.closePath();
    }

    public void drawLabel(String text, Point2D p) {
        GraphicsContext ctx = current;
        if (ctx == null) return; // only meaningful during a render pass
        Font font = Fonts.label;
        Bounds s = measure(text, font);
        ctx.setFill(Palette.alpha(Palette.windowBackgroundColor, 0.85));
        ctx.fillRoundRect(p.getX() - 4, p.getY() - s.getHeight() - 2, s.getWidth() + 8, s.getHeight() + 4, 8, 8);
        drawText(ctx, text, p.getX(), p.getY(), font, Palette.labelColor, VPos.BOTTOM);
    }

    /** Measured pixel bounds of a string at a font (for label backgrounds). */
    static Bounds measure(String s, Font font) {
        Text t = new Text(s);
        t.setFont(font);
        return t.getLayoutBounds();
    }

    /** Draw text with the given fill, font and vertical anchor. */
    private static void drawText(GraphicsContext ctx, String s, double x, double y,
                                 Font font, Color color, VPos baseline) {
        ctx.setFont(font);
        ctx.setFill(color);
        ctx.setTextBaseline(baseline);
        ctx.fillText(s, x, y);
    }

    // ── Rendering ─────────────────────────────────────────────────────────

    private void render() {
        double W = canvas.getWidth(), H = canvas.getHeight();
        if (W <= 0 || H <= 0) return;
        GraphicsContext ctx = canvas.getGraphicsContext2D();
        // current is set only for the length of the pass and cleared in finally, so drawLabel
        // called outside a render, or after an exception, draws nothing.
        current = ctx;
        try { renderInto(ctx, W, H); } finally { current = null; }
    }

    private void renderInto(GraphicsContext ctx, double W, double H) {
        JobSetup job = model.project().job;
        double s = view.scale;

        // Reset dashes and alpha a previous frame may have left applied.
        ctx.setLineDashes();
        ctx.setGlobalAlpha(1);

        // Backdrop
        ctx.setFill(canvasBackground);
        ctx.fillRect(0, 0, W, H);

        // Material plane with a 1px crisp border
        double mx = view.viewX(0), my = view.viewY(job.height);
        double mw = job.width * s, mh = job.height * s;
        WoodTextures.CanvasTile tile = woodTile();
        if (tile != null) {
            drawWood(ctx, tile, mx, my, mw, mh);
        } else {
            ctx.setFill(materialColor);
            ctx.fillRect(mx, my, mw, mh);
        }

        // Grid, clipped to the material.
        double g = gridStep();
        ctx.save();
        ctx.beginPath();
        ctx.rect(mx, my, mw, mh);
        ctx.clip();
        ctx.setStroke(Color.rgb(0, 0, 0, 0.07));
        ctx.setLineWidth(1);
        ctx.beginPath();
        // The 1e-6 tolerance lets the last line land on the far edge despite floating-point
        // rounding when adding g.
        for (double x = 0; x <= job.width + 1e-6; x += g) {
            // Rounding and adding 0.5 centres a 1 px line on a pixel, so grid lines stay sharp
            // instead of blurring over two pixels.
            double vx = Math.rint(view.viewX(x)) + 0.5;
            ctx.moveTo(vx, my);
            ctx.lineTo(vx, my + mh);
        }
        for (double y = 0; y <= job.height + 1e-6; y += g) {
            double vy = Math.rint(view.viewY(y)) + 0.5;
            ctx.moveTo(mx, vy);
            ctx.lineTo(mx + mw, vy);
        }
        ctx.stroke();
        ctx.restore();
        ctx.setStroke(Color.gray(0.35));
        ctx.setLineWidth(1);
        // The border is offset by half a pixel outward and grown by one pixel, so it sits just
        // outside the material fill.
        ctx.strokeRect(mx - 0.5, my - 0.5, mw + 1, mh + 1);

        // Origin mark: red→X, green→up=+Y
        Point2D o = toView(job.originOffset());
        ctx.setLineWidth(2);
        ctx.setStroke(Palette.systemRed);
        ctx.strokeLine(o.getX(), o.getY(), o.getX() + 24, o.getY());
        ctx.setStroke(Palette.systemGreen);
        ctx.strokeLine(o.getX(), o.getY(), o.getX(), o.getY() - 24);

        // Placed images.
        for (PlacedImage img : model.project().images) {
            VectorPath frame = pathWithID(img.frameID);
            Image im = frame != null ? image(img) : null;
            if (im == null) continue;
            drawFramed(ctx, im, frame.bounds(), 0.85);
        }

        // Placed 3D models, shaded; recomputed only when the model changes.
        for (PlacedModel m : model.project().models) {
            VectorPath frame = pathWithID(m.frameID);
            Image im = frame != null ? shadedModel(m, frame.bounds()) : null;
            if (im == null) continue;
            drawFramed(ctx, im, frame.bounds(), 1.0);
        }

        // Tiling overlays + registration pins and holes.
        List<Tile> tiles = tiles(job);
        // A single tile needs no overlay, so tile outlines and registration marks appear only for
        // two or more tiles.
        if (tiles.size() > 1) {
            ctx.save();
            ctx.setStroke(Palette.alpha(Palette.systemPurple, 0.7));
            ctx.setLineWidth(1.5);
            ctx.setLineDashes(8, 4);
            for (Tile t : tiles) {
                Rect2 r = t.rect();
                double tx = view.viewX(r.minX()), ty = view.viewY(r.maxY());
                // Each outline is inset by 1 px so neighbouring tiles' dashes stay visible instead
                // of overlapping.
                ctx.strokeRect(tx + 1, ty + 1, r.width() * s - 2, r.height() * s - 2);
                drawText(ctx, "Tile " + t.number(), tx + 6, ty + 18, Fonts.tile, Palette.systemPurple, VPos.BOTTOM);
            }
            Registration.Layout layout = TilingModel.registrationLayout(model);
            if (!layout.isEmpty() && job.tiling.registration != null) {
                // The dash pattern of the tile outlines is switched off before the pins and holes
                // are drawn.
                ctx.setLineDashes((double[]) null);
                // Pins and holes are drawn at least 3 px in radius, so they stay visible at low
                // zoom.
                double r = Math.max(3, job.tiling.registration.sanitized().pinDiameter / 2 * s);
                ctx.setFill(Palette.alpha(Palette.systemPurple, 0.8));
                ctx.setStroke(Palette.alpha(Palette.systemPurple, 0.7));
                for (Vec2 pin : layout.pins) {
                    double cx = view.viewX(pin.x()), cy = view.viewY(pin.y());
                    ctx.fillOval(cx - r, cy - r, 2 * r, 2 * r);
                }
                for (Registration.Hole h : layout.holes) {
                    double cx = view.viewX(h.position().x()), cy = view.viewY(h.position().y());
                    ctx.strokeOval(cx - r, cy - r, 2 * r, 2 * r);
                }
            }
            ctx.restore();
        }

        // Toolpath overlays
        if (model.showToolpaths) {
            for (ToolpathSpec spec : model.project().toolpaths) {
                if (!model.project().isToolpathShown(spec)) continue;
                ToolpathResult r = model.results.get(spec.id);
                if (r == null) continue;
                // Laser tools get a burn image; any other tool is drawn as moves.
                if (r.tool.isLaser()) drawBurn(spec.id, r, ctx);
                else drawToolpath(r, ctx, job);
            }
        }

        // Vectors, with selection dash + open-path end markers. Hidden layers
        // are skipped; array copies are drawn faded.
        ctx.setLineJoin(StrokeLineJoin.ROUND);
        Set<UUID> sel = model.selection();
        Project project = model.project();
        Set<UUID> hidden = new HashSet<>();
        for (Layer l : project.layers) if (!l.visible) hidden.add(l.id);
        Map<UUID, Color> colors = new HashMap<>();
        Map<UUID, Color> faded = new HashMap<>();
        Color fadedBlack = Palette.black.deriveColor(0, 1, 1, 0.50);
        if (model.colorByLayer()) {
            for (Layer l : project.layers) {
                double[] c = l.rgb();
                colors.put(l.id, Color.color(c[0], c[1], c[2]));
                faded.put(l.id, Color.color(c[0], c[1], c[2], 0.50));
            }
        }
        Set<UUID> copies = model.arrayCopyPathIDs();
        ArraysModel.Preview arrayPreview = model.arrayPreview;
        // Paths the array preview replaces are hidden while it is open; the preview copies are
        // drawn after this loop.
        Set<UUID> previewHidden = arrayPreview != null ? arrayPreview.hidden() : Set.of();
        for (VectorPath path : project.paths) {
            UUID layer = project.layerID(path);
            if (hidden.contains(layer)) continue;
            if (previewHidden.contains(path.id)) continue;
            boolean selected = sel.contains(path.id);
            Color own = colors.get(layer);
            // Selection overrides everything; array copies come next, faded to half alpha in their
            // layer colour or in half-black; otherwise the layer colour when colouring by layer,
            // or black.
            Color ink = selected ? Palette.systemPink
                    : copies.contains(path.id) ? faded.getOrDefault(layer, fadedBlack)
                    : (own != null ? own : Palette.black);
            ctx.setStroke(ink);
            ctx.setLineWidth(selected ? 1.6 : 1);
            if (selected) ctx.setLineDashes(5, 3); else ctx.setLineDashes();
            ctx.beginPath();
            addOutline(path, ctx);
            ctx.stroke();

            List<Vec2> pts = path.points();
            // Open paths get orange dots at both ends; a single point gets the same dot twice.
            if (!path.closed() && !pts.isEmpty()) {
                ctx.setFill(Palette.systemOrange);
                for (Vec2 e : List.of(pts.get(0), pts.get(pts.size() - 1))) {
                    Point2D v = toView(e);
                    ctx.fillOval(v.getX() - 2.5, v.getY() - 2.5, 5, 5);
                }
            }
        }
        ctx.setLineDashes();

        // Array preview: the previewed copies, dashed in a system-blue tint.
        if (arrayPreview != null) {
            ctx.setStroke(Palette.systemBlue.deriveColor(0, 1, 1, 0.75));
            ctx.setLineWidth(1.2);
            ctx.setLineDashes(4, 3);
            for (VectorPath path : arrayPreview.paths()) {
                ctx.beginPath();
                addOutline(path, ctx);
                ctx.stroke();
            }
            ctx.setLineDashes();
        }

        // Selection bounds and dimensions.
        Rect2 b = model.selectionBounds();
        // The selection frame is drawn 4 px outside the bounds, so it does not cover the selected
        // strokes.
        if (!sel.isEmpty() && !b.isEmpty()) {
            ctx.setStroke(Palette.alpha(Palette.systemBlue, 0.6));
            ctx.setLineWidth(1);
            ctx.strokeRect(view.viewX(b.minX()) - 4, view.viewY(b.maxY()) - 4, b.width() * s + 8, b.height() * s + 8);
        }
        if (model.showDimensions() && !sel.isEmpty() && !b.isEmpty()) {
            drawSelectionDimensions(ctx, b, job.units);
        }
        // Plugin-contributed canvas decorations.
        for (CanvasDecoration d : model.plugins.canvasDecorations.all()) {
            // Each decoration runs inside its own save/restore so clips, transforms or alpha it
            // sets do not reach the next one or the tool overlay.
            ctx.save();
            d.draw(ctx, this);
            ctx.restore(); // keep implementations from leaking state/clips
        }
        // Active-tool overlay, under the rulers and readout.
        ctx.save();
        activeTool.drawOverlay(ctx, this);
        ctx.restore();
        // A restore covers the dash state too, but it is cleared again so the rulers always start
        // solid.
        ctx.setLineDashes();

        // Rulers and the readout go last, so they sit above the artwork and the tool overlay.
        if (model.showDimensions()) drawRulers(ctx, job, W, H);
        drawCursorReadout(H);
    }

    /** The wood tile to paint for the current model, or {@code null}. */
    private WoodTextures.CanvasTile woodTile() {
        return woodTile(model.showWoodGrain(), model.project().job);
    }

    /**
     * The board tile a canvas view should paint, or {@code null} when the board
     * is plain flat material (wood grain not shown).
     */
    static WoodTextures.CanvasTile woodTile(boolean showWoodGrain, JobSetup job) {
        return showWoodGrain ? WoodTextures.canvasTile(job) : null;
    }

    /** The plain board colour used when no grain texture is shown. */
    static Color plainBoardColor() {
        return materialColor;
    }

    private void drawWood(GraphicsContext ctx, WoodTextures.CanvasTile tile, double mx, double my, double mw, double mh) {
        // The pixel copy is redone only when the tile object changes, tested by identity, or has
        // not been built yet.
        if (tile != woodTileShown || woodImage == null) {
            WritableImage img = new WritableImage(tile.width(), tile.height());
            img.getPixelWriter().setPixels(0, 0, tile.width(), tile.height(),
                    PixelFormat.getIntArgbInstance(), tile.argb(), 0, tile.width());
            woodImage = img;
            woodTileShown = tile;
        }
        double s = view.scale;
        ctx.save();
        // Base white so the translucent grain composites over white.
        ctx.setFill(Color.WHITE);
        ctx.fillRect(mx, my, mw, mh);

        // Grain: a translucent ImagePattern over the material rect.
        ctx.setGlobalAlpha(woodOpacity);
        // The pattern is anchored at world origin (x = 0, y = periodY) and scaled by zoom, so the
        // grain moves with the material when panning and zooming rather than staying fixed on
        // screen.
        ctx.setFill(new ImagePattern(woodImage, view.viewX(0), view.viewY(tile.periodY()),
                tile.periodX() * s, tile.periodY() * s, false));
        ctx.fillRect(mx, my, mw, mh);

        // Light-neutral wash at the opacity derived from the tile's mean luminance.
        ctx.setGlobalAlpha(1);
        ctx.setFill(Color.gray(1, woodWash(tile.luminance())));
        ctx.fillRect(mx, my, mw, mh);
        ctx.restore();
    }

    private VectorPath pathWithID(UUID id) {
        for (VectorPath p : model.project().paths) if (p.id.equals(id)) return p;
        return null;
    }

    private static List<Tile> tiles(JobSetup job) {
        return Tiling.tiles(job, job.tiling);
    }

    // ── Content renderers ────────────────────────────────────────────────

    /** Decoded once per image and cached; undecodable images draw nothing. */
    private Image image(PlacedImage img) {
        Image c = imageCache.get(img.id);
        if (c != null) return c;
        // A failed decode is not cached, so it is attempted again on every frame.
        Image decoded = new Image(new ByteArrayInputStream(img.png));
        if (decoded.isError()) return null;
        imageCache.put(img.id, decoded);
        return decoded;
    }

    /** Shaded relief image of a placed model, cached on its depth, mask and
     * detail signature. Uncovered cells are transparent. */
    private Image shadedModel(PlacedModel m, Rect2 frame) {
        // Caching keys on the mask's content hash, so an edited mask array invalidates the image
        // even when the model id stays the same.
        int maskHash = Arrays.hashCode(m.mask);
        int detail = model.project().detailSignature(m);
        ShadedModel c = modelCache.get(m.id);
        if (c != null && c.depth == m.depth && c.maskHash == maskHash && c.detail == detail)
            return c.image;
        HeightMap map;
        double depth;
        try {
            PlacedModel.Detailed d = m.detailedHeightMap(model.project());
            map = d.map();
            depth = d.depth();
        } catch (RuntimeException e) { return null; }
        double cell = frame.width() / map.width;
        // Depth is divided by the world width of a cell to give the slope scale for shading; the
        // 1e-6 floor prevents a division by zero for a zero-width frame.
        GrayImage g = map.shaded(depth / Math.max(cell, 1e-6));
        WritableImage out = new WritableImage(g.width, g.height);
        PixelWriter w = out.getPixelWriter();
        for (int y = 0; y < g.height; y++) {
            for (int x = 0; x < g.width; x++) {
                if (!map.isCovered(x, y)) { w.setArgb(x, y, 0); continue; }
                // Shade values are clamped to 0..1 before scaling to 0..255, so out-of-range
                // shading cannot overflow into other colour channels.
                int v = Math.round(Math.min(1.0f, Math.max(0.0f, g.get(x, y))) * 255.0f);
                w.setArgb(x, y, 0xFF000000 | v << 16 | v << 8 | v);
            }
        }
        modelCache.put(m.id, new ShadedModel(m.depth, maskHash, detail, out));
        return out;
    }

    private void drawFramed(GraphicsContext ctx, Image img, Rect2 b, double alpha) {
        ctx.save();
        ctx.setGlobalAlpha(alpha);
        ctx.setImageSmoothing(true);
        // Images are placed from the frame's top-left, world (minX, maxY), and stretched to the
        // frame's size at the current zoom.
        ctx.drawImage(img, view.viewX(b.minX()), view.viewY(b.maxY()),
                b.width() * view.scale, b.height() * view.scale);
        ctx.restore();
    }

    /** The laser burn preview of a toolpath, cached under a key built from the
     * move list's size, last point and content hash and the tool's power and diameter. */
    private void drawBurn(UUID id, ToolpathResult r, GraphicsContext ctx) {
        // An empty move list falls back to the origin, so the key stays well formed; BurnMap.of
        // then decides whether anything is drawn.
        Vec3 last = r.moves.isEmpty() ? new Vec3(0, 0, 0) : r.moves.get(r.moves.size() - 1).to();
        // The cache key takes the move count, the last move's x and y, the move list's hash, and
        // the tool's power and diameter; a rebuild happens only when one of these changes, so two
        // move lists that agree on all of them reuse the same cached image.
        String key = r.moves.size() + "|" + last.x() + "|" + last.y() + "|" + r.moves.hashCode()
                + "|" + r.tool.laserPower + "|" + r.tool.diameter;
        Burn cached = burnCache.get(id);
        if (cached == null || !cached.key().equals(key)) {
            BurnMap b = BurnMap.of(List.of(r));
            // When no burn map is produced, the stale entry is dropped so a later non-null map is
            // never compared against an old key.
            if (b == null) { burnCache.remove(id); return; }
            WritableImage out = new WritableImage(b.width, b.height);
            PixelWriter w = out.getPixelWriter();
            for (int y = 0; y < b.height; y++) {
                // BurnMap cells are stored with y growing up, so image row y reads cell row
                // height-1-y; without the flip the burn preview would appear mirrored top to
                // bottom inside its frame.
                int src = (b.height - 1 - y) * b.width; // y-up cells → y-down image
                for (int x = 0; x < b.width; x++) {
                    double a = (b.cells[src + x] & 0xff) / 255.0;
                    // The negated test also sends a NaN intensity to the transparent branch; only
                    // cells with a positive value are painted.
                    if (!(a > 0)) { w.setArgb(x, y, 0); continue; }
                    // Alpha runs from 0.25 at the faintest burn to 0.95 at full intensity, and the
                    // brown darkens towards black as intensity rises: a = 1 gives rgb(0,0,0) at
                    // alpha 0.95, a = 0.5 gives rgb(45,27,12) at alpha 0.60.
                    double alpha = 0.25 + 0.7 * a;
                    int rr = (int) (90 * (1 - a)), gg = (int) (55 * (1 - a)), bb = (int) (25 * (1 - a));
                    w.setArgb(x, y, ((int) (alpha * 255)) << 24 | rr << 16 | gg << 8 | bb);
                }
            }
            cached = new Burn(key, out, b.rect);
            burnCache.put(id, cached);
        }
        drawFramed(ctx, cached.image(), cached.rect(), 1.0);
    }

    // ── Rulers ───────────────────────────────────────────────────────────
    //
    // A tape band along each axis of the material, regenerated every frame so
    // it tracks pan/zoom and the units. Values are measured from the job origin.

    /** Draw the ruler bands: tick marks, labels, cursor marks and the units token. */
    private void drawRulers(GraphicsContext ctx, JobSetup job, double W, double H) {
        double t = rulerThickness;
        Units u = job.units;
        Vec2 o = job.originOffset();
        double g = gridStep();   // minor step in world units (same cadence the grid uses)
        int every = labelEvery(g, view.scale);

        Point2D m0 = toView(Vec2.zero);
        Point2D m1 = toView(new Vec2(job.width, job.height));
        // The x tape sits just below the material's bottom edge (6 px), clamped so it stays on
        // screen between the top and H - t.
        double xTapeTop = Math.min(Math.max(m0.getY() + tapeGap, 0), H - t);
        // The y tape's right edge sits 6 px left of the material, but never closer to the window's
        // left edge than one ruler thickness, so the band always fits.
        double yTapeRight = Math.min(Math.max(m0.getX() - tapeGap, t), W);

        // Each tape spans the visible part of the material along its axis.
        double xx0 = Math.max(m0.getX(), yTapeRight);
        double xx1 = Math.min(m1.getX(), W);
        double[] xTape = {xx0, xTapeTop, Math.max(0, xx1 - xx0), t};
        // The y tape ends at the x tape's top when the two would overlap, leaving the shared
        // corner for the units token.
        double yy0 = Math.max(m1.getY(), 0), yy1 = Math.min(m0.getY(), xTapeTop);
        double[] yTape = {yTapeRight - t, yy0, t, Math.max(0, yy1 - yy0)};

        Color band = Palette.alpha(Palette.windowBackgroundColor, 0.92);
        Color ink = Palette.secondaryLabelColor;
        ctx.save();
        ctx.setFill(band);
        ctx.fillRect(xTape[0], xTape[1], xTape[2], xTape[3]);
        ctx.fillRect(yTape[0], yTape[1], yTape[2], yTape[3]);
        ctx.setStroke(Palette.separatorColor);
        ctx.setLineWidth(1);
        if (xTape[2] > 1) ctx.strokeRect(xTape[0] + 0.5, xTape[1] + 0.5, xTape[2] - 1, xTape[3] - 1);
        if (yTape[3] > 1) ctx.strokeRect(yTape[0] + 0.5, yTape[1] + 0.5, yTape[2] - 1, yTape[3] - 1);

        // X axis: vertical ticks hanging from the band's top edge, labels at
        // its bottom. Clipped to the band.
        ctx.save();
        ctx.beginPath();
        ctx.rect(xTape[0], xTape[1], xTape[2], xTape[3]);
        ctx.clip();
        ticks(xTape[0], xTape[0] + xTape[2], o.x(), g, view::viewX, (vx, k, value) -> {
            double x = Math.rint(vx) + 0.5;
            ctx.setStroke(k == 0 ? Palette.systemRed : ink);
            ctx.strokeLine(x, xTape[1], x, xTape[1] + tickLength(k, every, t));
            if (k % every != 0) return;
            String s = rulerLabel(value, u);
            double w = measure(s, Fonts.ruler).getWidth();
            // A label is drawn only when it fits wholly inside the band, so partly clipped numbers
            // never appear at the band ends.
            if (x + 3 >= xTape[0] && x + 3 + w <= xTape[0] + xTape[2]) {
                drawText(ctx, s, x + 3, xTape[1] + xTape[3] - 1, Fonts.ruler,
                        k == 0 ? Palette.systemRed : Palette.labelColor, VPos.BOTTOM);
            }
        });
        ctx.restore();

        // Y axis: horizontal ticks from the band's right edge, labels
        // rotated 90° so they read bottom-to-top.
        ctx.save();
        ctx.beginPath();
        ctx.rect(yTape[0], yTape[1], yTape[2], yTape[3]);
        ctx.clip();
        ticks(yTape[1], yTape[1] + yTape[3], o.y(), g, view::viewY, (vy, k, value) -> {
            double y = Math.rint(vy) + 0.5;
            ctx.setStroke(k == 0 ? Palette.systemRed : ink);
            ctx.strokeLine(yTape[0] + yTape[2], y, yTape[0] + yTape[2] - tickLength(k, every, t), y);
            if (k % every != 0) return;
            String s = rulerLabel(value, u);
            double w = measure(s, Fonts.ruler).getWidth();
            // Rotated labels run upward from y - 3, so the text needs w pixels above that point
            // inside the band.
            if (y - 3 <= yTape[1] + yTape[3] && y - 3 - w >= yTape[1]) {
                ctx.save();
                ctx.translate(yTape[0] + 1, y - 3);
                // Rotating -90° turns the text to read bottom to top; the translate happens first
                // so the rotation pivots on the tick.
                ctx.rotate(-90);
                drawText(ctx, s, 0, 0, Fonts.ruler,
                        k == 0 ? Palette.systemRed : Palette.labelColor, VPos.TOP);
                ctx.restore();
            }
        });
        ctx.restore();

        // Cursor position marks on each ruler band.
        if (hoverWorld != null) {
            Point2D p = toView(hoverWorld);
            ctx.setStroke(Palette.controlAccentColor);
            ctx.setLineWidth(1.5);
            if (p.getX() >= xTape[0] && p.getX() <= xTape[0] + xTape[2]) {
                ctx.strokeLine(p.getX(), xTape[1], p.getX(), xTape[1] + xTape[3]);
            }
            if (p.getY() >= yTape[1] && p.getY() <= yTape[1] + yTape[3]) {
                ctx.strokeLine(yTape[0], p.getY(), yTape[0] + yTape[2], p.getY());
            }
        }

        // Units token, set into the corner the two rulers share.
        Bounds ub = measure(u.abbreviation(), Fonts.ruler);
        // The token is centred in the t × t square formed by the y tape's x and the x tape's y.
        drawText(ctx, u.abbreviation(), yTape[0] + (t - ub.getWidth()) / 2,
                xTape[1] + (t - ub.getHeight()) / 2, Fonts.ruler, Palette.secondaryLabelColor, VPos.TOP);
        ctx.restore();
    }

    /** Walk a ruler axis, handing each tick's view position, minor index and
     * world value (index × step) to {@code draw}. */
    private void ticks(double lo, double hi, double zero, double g, DoubleUnaryOperator axis, TickDraw draw) {
        for (double[] t : rulerTicks(lo, hi, zero, g, axis)) {
            // The minor index comes back as a double and is cast here; k == 0 is the job origin,
            // which the callers draw in red.
            draw.draw(t[0], (int) t[1], t[1] * g);
        }
    }

    /** Tick length: longest on labelled ticks, medium on half intervals. */
    private static double tickLength(int k, int labelEvery, double t) {
        // With labelEvery 10, ticks 0, 10, 20… are 0.55 of the band, ticks 5, 15… are 0.35, and
        // the rest 0.2. When labelEvery is 1, the max(1, …) keeps the modulus from being zero, and
        // every tick is a labelled one.
        return k % labelEvery == 0 ? t * 0.55 : k % Math.max(1, labelEvery / 2) == 0 ? t * 0.35 : t * 0.2;
    }

    /** How many minor ticks between labels, so labels are at least 56 px apart. */
    static int labelEvery(double g, double scale) {
        // The first multiple that puts labels at least 56 px apart wins. For example, with a 1 mm
        // step at 8 px/mm, n = 10 gives 80 px; n = 5 gives only 40 px. Beyond 100 the result stays
        // at 100 even if labels then crowd together.
        for (int n : new int[] { 1, 2, 4, 5, 10, 20, 50, 100 })
            if (n * g * scale >= 56) return n;
        return 100;
    }

    /**
     * The ticks of a ruler axis between view coordinates {@code lo} and
     * {@code hi}: each entry is {view position, minor index from {@code zero}}.
     * Empty for a degenerate range or too many ticks.
     */
    static List<double[]> rulerTicks(double lo, double hi, double zero, double g,
                                     DoubleUnaryOperator axis) {
        List<double[]> out = new ArrayList<>();
        // The negated comparisons also reject NaN bounds or steps, so no loop runs over an
        // undefined range.
        if (!(hi > lo) || !(g > 0)) return out;
        double z = axis.applyAsDouble(zero);
        // The step is measured through the axis mapping itself, so it is negative for the y axis,
        // where view y grows down; the min/max below keeps the loop ascending either way.
        double step = axis.applyAsDouble(zero + g) - z;          // view px per minor tick
        if (!(Math.abs(step) > 0)) return out;
        double a = (lo - z) / step, b = (hi - z) / step;
        // Ranges of 4000 or more minor ticks, or a NaN span, return no ticks at all. This bounds
        // the work per frame when the zoom makes the minor step tiny relative to the band.
        if (!(Math.abs(b - a) < 4000)) return out;
        // The index runs from the floor of the lower bound to the ceiling of the upper, so a tick
        // can fall just outside [lo, hi]; the callers clip to the band. For example, with lo - z =
        // 5 px, hi - z = 47 px and 10 px per tick, k runs from 0 to 5.
        for (int k = (int) Math.floor(Math.min(a, b)); k <= (int) Math.ceil(Math.max(a, b)); k++) {
            // Positions are recomputed from zero + k·g rather than by adding step repeatedly, so
            // rounding error does not build up along the ruler.
            out.add(new double[] { axis.applyAsDouble(zero + k * g), k });
        }
        return out;
    }

    @FunctionalInterface
    private interface TickDraw {
        void draw(double deviceCoord, int minorIndex, double worldValue);
    }

    static String rulerLabel(double mm, Units u) {
        // 3-dp readout, then trim trailing zeros and a trailing point.
        String s = CFormat.fixed(u.fromMM(mm), 3);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        // A small negative value that rounds to zero would otherwise read "-0" after trimming.
        return s.equals("-0") ? "0" : s;
    }

    /**
     * Width and height dimension lines around the selection bounds, with
     * arrowheads at the ends and a value pill on each.
     */
    private void drawSelectionDimensions(GraphicsContext ctx, Rect2 b, Units u) {
        double x0 = view.viewX(b.minX()) - 4, x1 = view.viewX(b.maxX()) + 4;
        double top = view.viewY(b.maxY()) - 4, bottom = view.viewY(b.minY()) + 4;
        Color blue = Palette.systemBlue;
        ctx.save();
        ctx.setStroke(blue);
        ctx.setFill(blue);
        ctx.setLineWidth(1);
        double gap = 2.0, tickHalf = 5.0;

        // Width: two extension lines rise above the selection's top corners,
        // joined by a horizontal arm carrying the pill.
        {
            double wy = top - (2 * tickHalf + 36.0); // the width arm
            double cy = wy - tickHalf; // top of the two extension lines
            ctx.strokeLine(x0, top - gap, x0, cy); // left extension
            ctx.strokeLine(x1, top - gap, x1, cy); // right extension
            ctx.strokeLine(x0, wy, x1, wy); // width arm
            arrow(ctx, x0, wy, -1, 0, blue);
            arrow(ctx, x1, wy, 1, 0, blue);
            String wt = u.format(b.width()) + " " + u.abbreviation();
            pill(ctx, wt, (x0 + x1) / 2, wy, blue);
        }

        // Height: extension lines out from the right edge, joined by a
        // vertical arm; the pill sits to the right of the arm's middle.
        double hx = x1 + 16;
        ctx.strokeLine(x1 + gap, bottom, hx + tickHalf, bottom);
        ctx.strokeLine(x1 + gap, top, hx + tickHalf, top);
        ctx.strokeLine(hx, bottom, hx, top);
        arrow(ctx, hx, bottom, 0, 1, blue);
        arrow(ctx, hx, top, 0, -1, blue);
        String ht = u.format(b.height()) + " " + u.abbreviation();
        pill(ctx, ht, hx, (top + bottom) / 2, blue, hx + 6);
        ctx.restore();
    }

    /** A small filled arrowhead at ({@code px},{@code py}) pointing in unit dir
     * ({@code dx},{@code dy}). */
    private static void arrow(GraphicsContext ctx, double px, double py,
                              double dx, double dy, Color color) {
        double len = 7, half = 3, nx = -dy, ny = dx; // perpendicular
        ctx.setFill(color);
        ctx.fillPolygon(
                new double[] { px, px - dx * len + nx * half, px - dx * len - nx * half },
                new double[] { py, py - dy * len + ny * half, py - dy * len - ny * half }, 3);
    }

    private void pill(GraphicsContext ctx, String s, double cx, double cy, Color color) {
        pill(ctx, s, cx, cy, color, Double.NaN);
    }

    /** @param leftAt if not NaN, anchor the pill's left edge here instead of
     *  centring on cx (keeps vertical pills clear of their arrowhead). */
    private void pill(GraphicsContext ctx, String text, double cx, double cy,
                      Color color, double leftAt) {
        Font font = Fonts.pill;
        Bounds s = measure(text, font);
        double bx = Double.isNaN(leftAt) ? cx - s.getWidth() / 2 - 5 : leftAt;
        double by = cy - s.getHeight() / 2 - 2;
        // A left-anchored pill that would run past the right edge moves to the
        // mirrored position on the other side of cx.
        if (!Double.isNaN(leftAt) && bx + s.getWidth() + 10 > getWidth() - 2) {
            bx = cx - (leftAt - cx) - s.getWidth() - 10;
        }
        ctx.setFill(color);
        ctx.fillRoundRect(bx, by, s.getWidth() + 10, s.getHeight() + 4, 8, 8);
        drawText(ctx, text, bx + 5, by + 2, font, Color.WHITE, VPos.TOP);
    }

    /** Draw a milling toolpath: dashed red rapids, cuts shaded blue by depth. */
    private void drawToolpath(ToolpathResult r, GraphicsContext ctx, JobSetup job) {
        List<Move> moves = r.moves;
        if (moves.isEmpty()) return;
        // The first segment starts at safe Z above the first target, so the initial plunge is
        // shaded like any cut from there.
        Vec3 prev = new Vec3(moves.get(0).to().xy(), job.safeZ);
        double minZ = 0;
        boolean any = false;
        for (Move m : moves) {
            if (!any || m.to().z() < minZ) minZ = m.to().z();
            any = true;
        }
        // The deepest Z sets the colour scale; the 0.1 floor keeps the division sane for jobs that
        // never go below zero.
        double maxDepth = Math.max(0.1, -minZ);
        ctx.setLineWidth(1);
        ctx.setLineCap(StrokeLineCap.ROUND);
        ctx.setLineDashes();
        Color batch = null;
        boolean open = false;
        for (Move m : moves) {
            Point2D a = toView(prev.xy());
            Point2D b = toView(m.to().xy());
            if (m.kind() == MoveKind.rapid) {
                // Rapids shorter than half a view pixel are skipped, so vertical retracts and
                // plunges add no clutter.
                if (DetMath.hypot(a.getX() - b.getX(), a.getY() - b.getY()) > 0.5) {
                    // The open cut path is flushed before the rapid, because the rapid changes the
                    // stroke and dashes.
                    if (open) { ctx.stroke(); open = false; }
                    ctx.setStroke(Palette.alpha(Palette.systemRed, 0.35));
                    ctx.setLineDashes(3, 3);
                    ctx.strokeLine(a.getX(), a.getY(), b.getX(), b.getY());
                    ctx.setLineDashes();
                    // Clearing the batch colour forces the next cut to begin a new path after a
                    // rapid.
                    batch = null;
                }
            } else {
                // Depth uses the deeper of the segment's two ends, so t runs 0 at the surface to 1
                // at the deepest cut, with darker, more saturated blue further down.
                double t = Math.min(1, Math.max(0, -Math.min(prev.z(), m.to().z()) / maxDepth));
                Color color = Color.hsb(216, 0.35 + 0.55 * t, 0.95 - 0.45 * t, 0.9);
                // Consecutive cuts of the same colour share one path and one stroke call, so long
                // toolpaths draw with few strokes.
                if (batch == null || !batch.equals(color)) {
                    if (open) ctx.stroke();
                    ctx.setStroke(color);
                    batch = color;
                    ctx.beginPath();
                    ctx.moveTo(a.getX(), a.getY());
                    open = true;
                }
                ctx.lineTo(b.getX(), b.getY());
            }
            prev = m.to();
        }
        if (open) ctx.stroke();
    }

    private void drawCursorReadout(double H) {
        Vec2 h = hoverWorld;
        if (h == null) return;
        Units u = model.units();
        Vec2 o = model.project().job.originOffset();
        // The readout shows the position relative to the job origin, in the model's units.
        drawLabel("X " + u.format(h.x() - o.x()) + "  Y " + u.format(h.y() - o.y()) + " " + u.abbreviation(),
                new Point2D(10, H - 8));
    }

    // ── Navigation & touch ───────────────────────────────────────────────

    private void zoom(double factor, double vx, double vy) {
        view.zoom(factor, vx, vy);
        viewMoved = true;
        requestRedraw();
    }

    private void pan(double dx, double dy) {
        view.pan(dx, dy);
        viewMoved = true;
        requestRedraw();
    }

    /** Classify a scroll: direct single-touch scrolls are ignored, shortcut
     * scrolls zoom, whole-line wheel steps zoom, anything else pans. */
    static ScrollAction classify(boolean direct, int touchCount, boolean inertia, boolean shortcutDown,
                                 double textDeltaX, double textDeltaY, boolean lineUnits) {
        // Only a direct single-finger scroll with no inertia counts as a non-trackpad event; it is
        // ignored because a held touch press is already handled through the synthesized mouse
        // events.
        boolean trackpad = !(direct && touchCount < 2 && !inertia);
        if (!trackpad) return ScrollAction.ignore;
        if (shortcutDown) return ScrollAction.zoom;
        // A wheel reports whole line steps; fractional text deltas, touch counts or inertia mark a
        // trackpad gesture, which pans instead of zooming.
        boolean whole = lineUnits
                && Math.abs(textDeltaX - Math.rint(textDeltaX)) < 1e-9
                && Math.abs(textDeltaY - Math.rint(textDeltaY)) < 1e-9;
        boolean gesture = touchCount > 0 || inertia || !whole;
        return gesture ? ScrollAction.pan : ScrollAction.zoom;
    }

    // ── Mouse interaction ────────────────────────────────────────────────
    //
    // Pointer gestures become ToolEvents for the active DesignTool; panning
    // and the context menu stay here.

    private void installHandlers() {
        addEventHandler(MouseEvent.MOUSE_PRESSED, e -> mousePressed(e));
        addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> mouseDragged(e));
        addEventHandler(MouseEvent.MOUSE_RELEASED, e -> mouseReleased(e));

        addEventHandler(MouseEvent.MOUSE_MOVED, e -> {
            ToolEvent te = toolEvent(e.getX(), e.getY(), modifiers(e), 0);
            hoverWorld = te.snapped();
            activeTool.mouseMoved(te, this);
            requestRedraw();
        });
        addEventHandler(MouseEvent.MOUSE_EXITED, e -> { hoverWorld = null; requestRedraw(); });

        addEventHandler(ScrollEvent.SCROLL, e -> {
            ScrollAction a = classify(e.isDirect(), e.getTouchCount(), e.isInertia(), e.isShortcutDown(),
                    e.getTextDeltaX(), e.getTextDeltaY(),
                    e.getTextDeltaYUnits() == ScrollEvent.VerticalTextScrollUnits.LINES);
            if (a == ScrollAction.pan) {
                pan(e.getDeltaX(), e.getDeltaY());
            } else if (a == ScrollAction.zoom) {
                // Shift without the shortcut key pans horizontally, reading
                // whichever delta is set.
                if (e.isShiftDown() && !e.isShortcutDown()) {
                    pan(e.getDeltaX() != 0 ? e.getDeltaX() : e.getDeltaY(), 0);
                } else {
                    double d = e.getDeltaY() != 0 ? e.getDeltaY() : e.getDeltaX();
                    // Zoom is exponential in the delta: a delta of +40 gives a factor of 1.0015^40
                    // ≈ 1.062, and -40 gives its inverse, so equal scrolls in and out cancel.
                    zoom(DetMath.pow(1.0015, d), e.getX(), e.getY());
                }
            }
            e.consume();
        });
        addEventHandler(ZoomEvent.ZOOM, e -> {
            // Zero, negative or non-finite factors are dropped rather than passed on, so the view
            // scale stays positive and finite.
            if (Double.isFinite(e.getZoomFactor()) && e.getZoomFactor() > 0) {
                zoom(e.getZoomFactor(), e.getX(), e.getY());
            }
            e.consume();
        });

        // Raw finger count from the touch stream, counted in a filter so it
        // is seen before any handler consumes the events.
        addEventFilter(TouchEvent.ANY, e -> {
            // A release that leaves one or no finger resets the count to zero; otherwise the
            // stream's own count is taken as it stands.
            if (e.getEventType() == TouchEvent.TOUCH_RELEASED && e.getTouchCount() <= 1) {
                touchPoints = 0;
            } else {
                touchPoints = e.getTouchCount();
            }
            // A second finger aborts a pending press-and-hold.
            if (touchPoints > 1 && heldPress != null && !heldDelivered) {
                heldPress = null;
                longPress.stop();
            }
        });

        addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            // Shortcut chords are left unconsumed so menu accelerators still receive them.
            if (e.isShortcutDown()) return; // shortcut chords belong to the menus
            if (handleKey(toolKey(e))) e.consume();
        });

        // keyboard-invoked context menu — opened at the centre of the stage
        setOnContextMenuRequested(e -> {
            if (e.isKeyboardTrigger()) {
                // A keyboard-opened menu has no pointer, so it opens at the centre of the canvas.
                Point2D local = new Point2D(getWidth() / 2, getHeight() / 2);
                Point2D screen = localToScreen(local);
                showContextMenu(local, screen.getX(), screen.getY(), false);
            }
            e.consume();
        });
    }

    /** Secondary button, or on macOS a Control-held primary click. */
    private boolean isSecondary(MouseEvent e) {
        return e.getButton() == MouseButton.SECONDARY
                || (mac && e.getButton() == MouseButton.PRIMARY && e.isControlDown());
    }

    private void mousePressed(MouseEvent e) {
        requestFocus();
        // Any press closes an open menu first, so a press does not leave the old menu hanging
        // beside the new gesture.
        if (contextMenu != null) contextMenu.hide(); // any click dismisses an open context menu
        Point2D vp = new Point2D(e.getX(), e.getY());
        if (e.isSynthesized() && e.getButton() == MouseButton.PRIMARY) {
            // Touch press: hold it back from the active tool until it moves or
            // is released; a hold that stays put opens the context menu.
            if (touchPoints > 1) return;
            heldPress = e;
            heldDelivered = false;
            // The long-press handler reads heldPress when it fires, not when it is set. A press
            // that moved, was released or was cancelled in the meantime has already cleared or
            // delivered it, so no menu opens.
            longPress.setOnFinished(finished -> {
                if (heldPress != null && !heldDelivered) {
                    Point2D p = new Point2D(heldPress.getX(), heldPress.getY());
                    double sx = heldPress.getScreenX(), sy = heldPress.getScreenY();
                    // Clearing the press before showing the menu means the following release is
                    // not treated as a tool gesture.
                    heldPress = null; // the menu replaces the press
                    showContextMenu(p, sx, sy, false);
                }
            });
            longPress.playFromStart();
            return;
        }
        if (isSecondary(e)) {
            // Both fields are set; the release uses rightClickStart to tell a click from a pan.
            // Middle and alt drags set only panningFrom, so they never open a menu.
            panningFrom = vp; // right-drag pans
            rightClickStart = vp;
            return;
        }
        // The && binds tighter than ||, so this reads: middle button, or primary with Alt.
        if (e.getButton() == MouseButton.MIDDLE || e.getButton() == MouseButton.PRIMARY && e.isAltDown()) {
            panningFrom = vp; // middle- and alt-drag pan too
            return;
        }
        if (e.getButton() != MouseButton.PRIMARY) return;

        toolDragging = true;
        activeTool.mouseDown(toolEvent(e), this);
        requestRedraw();
    }

    /** Hand the held touch press to the active tool as its {@code mouseDown}. */
    private void deliverHeld() {
        MouseEvent p = heldPress;
        heldDelivered = true;
        longPress.stop();
        toolDragging = true;
        activeTool.mouseDown(toolEvent(p.getX(), p.getY(), modifiers(p), p.getClickCount()), this);
        requestRedraw();
    }

    private void mouseDragged(MouseEvent e) {
        Point2D vp = new Point2D(e.getX(), e.getY());
        hoverWorld = toWorld(vp);
        if (heldPress != null && !heldDelivered) {
            // Movement within the slop of the original press point keeps the
            // hold pending; beyond it the press goes to the tool.
            if (DetMath.hypot(vp.getX() - heldPress.getX(), vp.getY() - heldPress.getY()) <= hitSlop) return;
            deliverHeld();
        }
        // The pan origin advances on every drag event, so each pan applies only the movement since
        // the last event.
        if (panningFrom != null) { pan(vp.getX() - panningFrom.getX(), vp.getY() - panningFrom.getY()); panningFrom = vp; }
        else if (toolDragging) activeTool.mouseDragged(toolEvent(e), this);
        requestRedraw();
    }

    private void mouseReleased(MouseEvent e) {
        Point2D vp = new Point2D(e.getX(), e.getY());
        if (heldPress != null) {
            // A quick tap that never moved or timed out is still delivered as mouseDown here, so
            // the tool always sees a matching down and up.
            if (!heldDelivered) deliverHeld();
            heldPress = null;
            activeTool.mouseUp(toolEvent(e), this);
            toolDragging = false;
            // A finger has no hover, so the readout and ruler marks are cleared once it lifts.
            hoverWorld = null;
        } else if (panningFrom != null) {
            panningFrom = null;
            Point2D start = rightClickStart;
            rightClickStart = null;
            // A short right-click (no real drag) brings up the context menu,
            // judged by the distance from the press position.
            if (start != null && DetMath.hypot(vp.getX() - start.getX(), vp.getY() - start.getY()) < 4) {
                showContextMenu(vp, e.getScreenX(), e.getScreenY(), e.isShiftDown());
            }
        } else if (toolDragging) {
            toolDragging = false;
            activeTool.mouseUp(toolEvent(e), this);
        }
        requestRedraw();
    }

    // ── Keys ─────────────────────────────────────────────────────────────

    /** Normalise an FX key press into the tool key vocabulary; the typed text
     * is lower-cased. */
    static ToolKey toolKey(KeyEvent e) {
        ToolKey.Special special = switch (e.getCode()) {
            case ENTER -> ToolKey.Special.enter;
            case ESCAPE -> ToolKey.Special.escape;
            case BACK_SPACE -> ToolKey.Special.delete;
            case DELETE -> ToolKey.Special.forwardDelete;
            case LEFT, KP_LEFT -> ToolKey.Special.left;
            case RIGHT, KP_RIGHT -> ToolKey.Special.right;
            case UP, KP_UP -> ToolKey.Special.up;
            case DOWN, KP_DOWN -> ToolKey.Special.down;
            default -> null;
        };
        String text = e.getText() == null ? "" : e.getText().toLowerCase(Locale.ROOT);
        return new ToolKey(special, text,
                KeyModifiers.of(e.isShiftDown(), e.isControlDown(), e.isAltDown(), e.isMetaDown()));
    }

    /**
     * Offer a key to the active tool first, then handle the edit keys (arrow
     * nudge, delete, escape). Returns {@code true} when the key was handled.
     */
    boolean handleKey(ToolKey key) {
        // The finally clause redraws whether or not the key was handled, and on every return path.
        try {
            if (activeTool.keyDown(key, this)) return true;
            if (key.special() == null) return false;
            switch (key.special()) {
                case left, right, down, up -> {
                    // arrow nudge: a quarter grid step, Shift a full grid step
                    double step = key.modifiers().contains(KeyModifiers.shift) ? gridStep() : gridStep() / 4;
                    Vec2 d = switch (key.special()) {
                        case left -> new Vec2(-step, 0);
                        case right -> new Vec2(step, 0);
                        // Down subtracts y because world y grows up.
                        case down -> new Vec2(0, -step);
                        default -> new Vec2(0, step);
                    };
                    model.transformSelection(Transform2D.translation(d.x(), d.y()), "Nudge");
                }
                case delete, forwardDelete -> model.deleteSelection();
                case escape -> {
                    model.setSelection(Set.of());
                    model.setActiveToolID("select");
                }
                default -> { return false; }
            }
            return true;
        } finally {
            requestRedraw();
        }
    }

    // ── Context menu ──────────────────────────────────────────────────────

    /**
     * Right-click selection: a point on an unselected path selects its whole
     * group; a point on empty canvas or inside the selection keeps it as-is.
     *
     * @param extend when true, add the hit group to the current selection
     * rather than replacing it.
     */
    private void selectForContextMenu(Point2D vp, boolean extend) {
        UUID hit = hitTest(toWorld(vp));
        // Right-clicking inside the current selection keeps it, so the menu acts on all of it
        // rather than on a single path.
        if (hit != null && !model.selection().contains(hit)) {
            Set<UUID> group = model.expandGroups(Set.of(hit));
            if (extend) {
                Set<UUID> s = new LinkedHashSet<>(model.selection());
                s.addAll(group);
                model.setSelection(s);
            } else {
                model.setSelection(group);
            }
        }
    }

    /** Show the context menu at a canvas-local point. {@code fromMouse} is
     * passed on as {@link #selectForContextMenu}'s {@code extend}. */
    private void showContextMenu(Point2D vp, double screenX, double screenY,
                                 boolean fromMouse) {
        // Selection is updated before the menu is built, so the items reflect what the click
        // selected.
        selectForContextMenu(vp, fromMouse);
        // Any open menu is hidden before a new one replaces it, so only one is ever showing.
        if (contextMenu != null) contextMenu.hide();
        contextMenu = new ContextMenu();
        contextMenu.getItems().setAll(contextMenuItems(toWorld(vp)));
        contextMenu.show(this, screenX, screenY);
    }

    private static MenuItem item(String title, boolean enabled, Runnable action) {
        MenuItem m = new MenuItem(title);
        m.setDisable(!enabled);
        m.setOnAction(e -> action.run());
        return m;
    }

    /**
     * The context-menu entries: the active tool's own items, then selection
     * actions, then clipboard and view. {@code w} is the right-click world
     * point, used for hit testing and paste.
     */
    private List<MenuItem> contextMenuItems(Vec2 w) {
        List<MenuItem> menu = new ArrayList<>();

        // 1. The active tool's items, closed by a separator.
        List<ToolMenuItem> toolItems = activeTool == null ? List.of() : activeTool.contextMenuItems(w, this);
        // Each tool item's enabled flag is read when the menu is built.
        for (ToolMenuItem t : toolItems) menu.add(item(t.title(), t.enabled(), t.run()));
        if (!toolItems.isEmpty()) menu.add(new SeparatorMenuItem());

        // 2. Selection actions.
        List<VectorPath> selected = model.selectedPaths();
        boolean hasSelection = !selected.isEmpty();
        boolean isText = model.selectionIsText();

        // "Edit Text…" — the text block under the pointer, or the selection's.
        UUID underPointer = hitTest(w);
        boolean pointerOnText = false;
        // The labelled break ends the search at the first path with the hit id.
        outer:
        if (underPointer != null) {
            for (VectorPath x : model.project().paths) {
                if (x.id.equals(underPointer)) {
                    pointerOnText = model.project().textBlock(x.groupID) != null;
                    break outer;
                }
            }
        }
        TextBlock edit = (pointerOnText || isText)
                ? model.editableTextBlock(pointerOnText ? underPointer : null) : null;
        if (edit != null) {
            menu.add(item("Edit Text…", true, () -> model.beginEditText(edit)));
            // When the selection is text, the alignment items follow directly with their own
            // separator.
            if (!isText) menu.add(new SeparatorMenuItem());
        }

        // Text alignment items appear when the selection is text.
        if (isText) {
            menu.addAll(TextDialog.alignmentMenuItems(model));
            menu.add(new SeparatorMenuItem());
        }

        if (hasSelection) {
            menu.add(item("Center on Material", true, model::centerSelectionOnMaterial));
            menu.add(item("Rotate 90°", true, () -> model.rotateSelection(90)));
            menu.add(item("Flip Horizontal", true, () -> model.mirrorSelection(true)));
            menu.add(item("Flip Vertical", true, () -> model.mirrorSelection(false)));
            // Placed 3D models among the selection.
            List<PlacedModel> models = new ArrayList<>();
            for (UUID id : model.selection()) {
                PlacedModel pm = model.project().model(id);
                if (pm != null) models.add(pm);
            }
            String nodesTool = "com.burin.vector.nodes";
            if (!models.isEmpty()) {
                double saved = model.defaults.doubleValue("modelCleanWidth", 0);
                // A saved width of zero or less falls back to 3.0 world units.
                double width = saved > 0 ? saved : 3.0;
                Units u = model.units();
                menu.add(item("Clean Up Edges (" + u.format(width) + " " + u.abbreviation() + ")",
                        true, () -> { for (PlacedModel pm : models) CarvingImport.cleanModelEdges(model, pm.id, width); }));
                // Trace and depth-map export only for a single selected model.
                if (models.size() == 1) {
                    PlacedModel only = models.get(0);
                    menu.add(item("Trace Model Detail…", true, () -> {
                        // The trace panel reads these model fields after the change notification.
                        model.traceDetailModelID = only.id;
                        model.showTraceDetail = true;
                        model.changed();
                    }));
                    menu.add(item("Trace as an Image…", true,
                            () -> model.traceDepthMapAsImage(only.id, false)));
                    menu.add(item("Save Depth Map…", true,
                            () -> model.openDepthMapExport(only.id)));
                }
                String trimTool = "com.burin.vector.trim-model";
                if (model.designTools().tool(trimTool) != null) {
                    menu.add(item("Trim Edges", true, () -> model.setActiveToolID(trimTool)));
                }
                if (model.designTools().tool(nodesTool) != null) {
                    menu.add(item("Edit Outline Points", true, () -> {
                        // The first selected model's frame becomes the only selection, so the node
                        // tool edits that outline.
                        model.setSelection(Set.of(models.get(0).frameID));
                        model.setActiveToolID(nodesTool);
                    }));
                }
            }
            // Plain vectors: a shortcut to the node tool when it isn't active.
            if (models.isEmpty()
                    && !nodesTool.equals(model.activeToolID())
                    && model.designTools().tool(nodesTool) != null) {
                menu.add(item("Edit Nodes", true, () -> model.setActiveToolID(nodesTool)));
            }
            DetailCandidate dc = model.detailCandidate();
            if (dc != null) {
                // Surface-detail verbs: make the selection a detail on a model,
                // skipping the carve it already has.
                menu.add(new SeparatorMenuItem());
                // Each carve type already applied to the detail is left out of the menu.
                SurfaceDetail.Carve have = dc.detail() != null ? dc.detail().carve : null;
                if (have != SurfaceDetail.Carve.emboss) {
                    menu.add(item("Add to Model as Emboss", true,
                            () -> model.addDetail(SurfaceDetail.Carve.emboss)));
                }
                if (have != SurfaceDetail.Carve.engrave) {
                    menu.add(item("Add to Model as Engrave", true,
                            () -> model.addDetail(SurfaceDetail.Carve.engrave)));
                }
                menu.add(item("Burn with Laser: Line", true,
                        () -> model.addLaserDetail(SurfaceDetail.Laser.line)));
                menu.add(item("Burn with Laser: Fill", true,
                        () -> model.addLaserDetail(SurfaceDetail.Laser.fill)));
                if (dc.detail() != null) {
                    menu.add(item("Remove from Model", true, model::removeDetail));
                }
            }
            menu.add(new SeparatorMenuItem());
            // Group / Ungroup
            if (model.canGroupSelection()) {
                menu.add(item("Group", true, model::groupSelection));
            }
            if (model.canUngroupSelection()) {
                menu.add(item(isText ? "Ungroup (text becomes plain vectors)" : "Ungroup",
                        true, model::ungroupSelection));
            }
            if (model.canGroupSelection() || model.canUngroupSelection()) {
                menu.add(new SeparatorMenuItem());
            }
            boolean isArray = ArraysModel.selectedArray(model) != null;
            if (isArray || ArraysModel.canArraySelection(model)) {
                menu.add(item(isArray ? "Edit Array…" : "Array…", true,
                        () -> ArraysModel.beginArray(model)));
                if (isArray) {
                    menu.add(item("Break Apart", true, () -> ArraysModel.breakApartSelectedArray(model)));
                }
                menu.add(new SeparatorMenuItem());
            }
            // New toolpath of each non-companion strategy.
            Menu toolpaths = new Menu("New Toolpath");
            for (ToolpathStrategy s : model.plugins.toolpathStrategies()) {
                // Companion strategies are left out of the menu.
                if (!s.isCompanion()) {
                    toolpaths.getItems().add(item(s.label(), true,
                            () -> model.newToolpath(s.kind())));
                }
            }
            menu.add(toolpaths);
            // Vector commands that opt into the context menu for this
            // selection get a top-level item run with their saved values.
            for (VectorCommand c : model.plugins.vectorCommandList()) {
                if (c.showsInContextMenu(selected, model.project())) {
                    menu.add(item(c.title(), c.isEnabled(selected, model.project()),
                            () -> model.run(c, model.savedValues(c))));
                }
            }
            if (!model.plugins.vectorCommandList().isEmpty()) {
                Menu commands = new Menu("Commands");
                for (VectorCommand c : model.plugins.vectorCommandList()) {
                    commands.getItems().add(item(
                            c.parameters().isEmpty() ? c.title() : c.title() + "…",
                            c.isEnabled(selected, model.project()),
                            () -> model.run(c)));
                }
                menu.add(commands);
            }
            menu.add(new SeparatorMenuItem());
        }

        // 3. Clipboard + view
        menu.add(item("Cut", hasSelection, model::cutSelection));
        menu.add(item("Copy", hasSelection, model::copySelection));
        menu.add(item("Paste", model.canPaste(), () -> model.paste(w)));
        menu.add(item("Duplicate", hasSelection, model::duplicateSelection));
        menu.add(new SeparatorMenuItem());
        menu.add(item("Delete", hasSelection, model::deleteSelection));
        menu.add(new SeparatorMenuItem());
        menu.add(item("Select All", !model.project().paths.isEmpty(), model::selectAll));
        menu.add(item("Deselect", hasSelection, () -> model.setSelection(Set.of())));
        // Zoom to Fit goes through the model's request counter, so every canvas listening to the
        // model refits via modelChanged.
        menu.add(item("Zoom to Fit", true, () -> { model.zoomToFitRequest++; model.changed(); }));
        return menu;
    }

    /** UI fonts, built once on first use and reused every frame. */
    private static final class Fonts {
        static final Font label = Font.font(Font.getDefault().getFamily(), 11);
        static final Font ruler = Font.font(Font.getDefault().getFamily(), 9.5);
        static final Font pill = Font.font(Font.getDefault().getFamily(), FontWeight.MEDIUM, 11);
        static final Font tile = Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, 11);
    }
}
