package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.ToolpathButtons;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.AccessibleRole;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Popup;
import javafx.util.Duration;

/**
 * The Toolpaths toolbar, one row: a button per CNC and laser toolpath, a
 * "More" menu per machine with the remaining toolpaths and toolpaths from
 * layers, then Toolpaths (the job's list, in a popover), Recalculate, and
 * Save G-code.
 *
 * The row folds toolpath buttons into the menus by {@link ToolpathButtons#folds};
 * {@link #fit} picks the first fold that fits the room it is given, and when
 * none does the row scrolls inside its {@link ScrollPane}.
 */
public final class ToolpathsBar extends StackPane {

    public static final double height = 56;
    static final double padding = 6, gap = 4, button = 44, popoverWidth = 420,
            listMaxHeight = 460;
    /** The vertical separator's width as {@link #width} counts it: a 1px line
     *  plus its margins on both sides. */
    static final double dividerWidth = 9;
    static final Font labelFont = Font.font(Font.getDefault().getFamily(),
            FontWeight.MEDIUM, 10);

    private final AppModel model;
    private final HBox row = new HBox(gap);
    /** The row scrolls rather than clips; {@link #fit} pins the viewport. */
    private final ScrollPane scroll = new ScrollPane(row);
    private Boolean barIn;
    private FadeTransition fade;

    /** The active project's buttons in pieces, computed in {@link #refresh}
     *  and folded in {@link #rebuildIfNeeded}. */
    private ToolpathButtons.Contents contents;
    /** A key over what is in the bar — rebuild only when it changes. */
    private String contentsKey = "";
    /** The current fold, an index into {@link ToolpathButtons#folds}; -1 until
     *  the first refresh that shows the bar. Recomputed by {@link #fit}. */
    private int fold = -1;
    private String builtKey = "";

    private final List<Button> newButtons = new ArrayList<>();
    private final List<MenuItem> menuItems = new ArrayList<>();
    private Button list, recalculate, save;

    private final Popup popover = new Popup();
    private final ToolpathsPanel listPanel;
    private final VBox popoverCard = new VBox();
    private final Label popoverCount = new Label();
    private final Button cutOrder;
    private final ScrollPane listScroll;
    private final Label emptyList =
            new Label("No toolpaths yet. Select vectors, then pick a toolpath from the toolbar.");

    static final Duration sidebarSlide = Duration.millis(180);

    public ToolpathsBar(AppModel model) {
        this.model = model;

        getStyleClass().addAll("tools-rail", "toolpaths-bar");
        setPadding(new Insets(padding));
        setEffect(shadow());
        setAccessibleRole(AccessibleRole.TOOL_BAR);
        setAccessibleText("Toolpaths toolbar");
        // Unmanaged, so the parent places and sizes the bar itself using fit.
        setManaged(false);

        // The row never shrinks below its preferred width; the scroll pane
        // takes up the difference.
        row.setAlignment(Pos.CENTER_LEFT);
        // Without this the HBox would squeeze its buttons instead of letting the scroll pane pan.
        row.setMinWidth(Region.USE_PREF_SIZE);
        scroll.getStyleClass().add("toolpaths-bar-scroll");
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setFitToHeight(true);
        scroll.setPannable(true);
        scroll.setPrefViewportHeight(button);
        scroll.setMinViewportHeight(button);
        getChildren().add(scroll);

        Label title = new Label("Toolpaths");
        title.getStyleClass().add("toolpaths-popover-title");
        popoverCount.getStyleClass().add("toolpaths-popover-count");
        Region spring = new Region();
        HBox.setHgrow(spring, Priority.ALWAYS);
        cutOrder = UI.button("Cut Order…", () -> openFromPopover(() -> {
            model.showCutOrder = true;
            model.changed();
        }));
        cutOrder.getStyleClass().add("small");
        UI.help(cutOrder, "The order the toolpaths are cut in: priorities, bit changes and time per toolpath");
        HBox header = new HBox(6, title, popoverCount, spring, cutOrder);
        header.setAlignment(Pos.BASELINE_LEFT);
        header.setPadding(new Insets(12, 14, 10, 14));

        listPanel = new ToolpathsPanel(model, true, popover::hide);
        listPanel.setPadding(new Insets(14));
        listScroll = new ScrollPane(listPanel);
        listScroll.setFitToWidth(true);
        listScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        listScroll.getStyleClass().add("toolpaths-popover-scroll");
        listScroll.setMaxHeight(listMaxHeight);
        emptyList.setWrapText(true);
        emptyList.getStyleClass().add("toolpaths-popover-empty");
        emptyList.setPadding(new Insets(14));

        // A fixed-width card: the header stays pinned, only the list scrolls.
        popoverCard.getChildren().addAll(header, new Separator(), listScroll);
        popoverCard.getStyleClass().add("toolpaths-popover");
        popoverCard.setPrefWidth(popoverWidth);
        popoverCard.setMinWidth(popoverWidth);
        popoverCard.setMaxWidth(popoverWidth);
        popoverCard.setEffect(FloatingPill.shadow());
        StackPane room = new StackPane(popoverCard);
        // Popup content is not padded by itself; without this space the card's shadow would be cut
        // off.
        room.setPadding(new Insets(4, 16, 24, 16)); // room for the card's shadow
        popover.getContent().add(room);
        popover.setAutoHide(true);
        popover.setHideOnEscape(true);
        popover.setOnHidden(e -> markListOpen(false));

        refresh();
    }

    private static DropShadow shadow() {
        return new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.15), 12, 0, 0, 2);
    }

    /** The measured natural width of {@code label} at the bar's font. */
    static double textWidth(String label) {
        Text t = new Text(label);
        t.setFont(labelFont);
        // Rounded up so the pinned width is never a fraction of a pixel short of the label.
        return Math.ceil(t.getLayoutBounds().getWidth());
    }

    /** A button's width for its label, with room for a chevron on menus. */
    static double faceWidth(String label, boolean menu) {
        // Never below the button size: a label shorter than its icon should
        // not make the button narrower than every other button.
        return Math.max(button, 2 * padding
                + Math.max(20, textWidth(label) + (menu ? 9 : 0)));
    }

    /**
     * A face: icon over a centred label, with a chevron after the label for
     * menus. The icon is its own StackPane with a fixed height, so a badge
     * above it cannot move the label.
     */
    private static VBox face(String label, String symbol, boolean menu, int badge) {
        StackPane icon = new StackPane(Icons.node(symbol, 17));
        icon.setMinHeight(20);
        icon.setPrefHeight(20);
        icon.setMaxHeight(20);
        if (badge > 0) {
            Label b = new Label(Integer.toString(badge));
            b.getStyleClass().add("bar-badge");
            b.setMinWidth(15);
            b.setMinHeight(15);
            b.setAlignment(Pos.CENTER);
            b.setTranslateX(10);
            b.setTranslateY(-6);
            b.setMouseTransparent(true);
            icon.getChildren().add(b);
        }
        Label text = new Label(label);
        text.setFont(labelFont);
        // A label must never be clipped.
        text.getStyleClass().add("bar-label");
        text.setMinWidth(Region.USE_PREF_SIZE);
        HBox line = new HBox(2.0, text);
        line.setAlignment(Pos.CENTER);
        if (menu) {
            Node chevron = Icons.node("chevron.down", 7);
            chevron.getStyleClass().add("bar-chevron");
            chevron.setOpacity(0.7);
            line.getChildren().add(chevron);
        }
        VBox v = new VBox(gap - 1.0, icon, line);
        v.setAlignment(Pos.CENTER);
        return v;
    }

    /** Pin a button to its measured face width. */
    private static void sized(ButtonBase b, String label, boolean menu) {
        double w = faceWidth(label, menu);
        b.setMinWidth(w);
        b.setPrefWidth(w);
        b.setMaxWidth(w);
    }

    /** A labelled bar button; its user data is the label, which
     *  {@link #button} looks up. */
    private static Button barButton(String label, String symbol, boolean menu,
            int badge, Runnable action) {
        Button b = new Button();
        b.setGraphic(face(label, symbol, menu, badge));
        b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        b.getStyleClass().add("bar-button");
        b.setFocusTraversable(false);
        b.setAccessibleText(label);
        b.setUserData(label);
        b.setOnAction(e -> action.run());
        sized(b, label, menu);
        return b;
    }

    /** Wrap an item in a slot, which carries the tooltip — a disabled button
     *  does not show one. */
    private static StackPane slot(Node n, String help) {
        StackPane s = new StackPane(n);
        s.getStyleClass().add("bar-slot");
        s.setMinWidth(Region.USE_PREF_SIZE);
        s.setMaxWidth(Region.USE_PREF_SIZE);
        setHelp(s, help);
        return s;
    }

    private static void setHelp(Node slot, String text) {
        // The tooltip is kept in the node's properties so later updates change its text instead of
        // installing a second one.
        if (slot.getProperties().get("bar-help") instanceof Tooltip tip) {
            if (!tip.getText().equals(text)) tip.setText(text);
            return;
        }
        Tooltip created = new Tooltip(text);
        created.setWrapText(true);
        created.setMaxWidth(360);
        Tooltip.install(slot, created);
        slot.getProperties().put("bar-help", created);
    }

    /** The vertical separator between groups: a 1px line with margins. */
    private static Region divider() {
        Region d = new Region();
        d.getStyleClass().add("rail-divider");
        d.setMinSize(1, 30);
        d.setPrefSize(1, 30);
        d.setMaxSize(1, 30);
        HBox.setMargin(d, new Insets(0, gap, 0, gap));
        return d;
    }

    public void refresh() {
        boolean shown = model.toolsRailShown();

        swap(shown);
        if (!shown) {
            // A hidden bar leaves no popover hanging from it.
            if (popover.isShowing()) popover.hide();
            return;
        }

        contents = ToolpathButtons.contents(model);
        StringBuilder key = new StringBuilder()
                .append(contents.showsRouter()).append('/').append(contents.showsLaser());
        for (ToolpathButtons.Item i : contents.allItems()) {
            key.append('|').append(i.id()).append(i.label()).append(i.symbol());
        }
        // The toolpath count is part of the key, so the list button's badge
        // follows it.
        key.append('#').append(model.project().toolpaths.size());

        contentsKey = key.toString();
        // The first shown refresh starts at fold 0; fit moves it once it knows the room.
        if (fold < 0) fold = 0;
        rebuildIfNeeded();
        updateStates();
        refreshPopover();
        // The hook is cleared before the delay, so later refreshes do not open the popover again.
        if (model.toolpathBarPopoverHook) {
            model.toolpathBarPopoverHook = false;
            // The 1200ms delay lets the bar fade in and lay out before the popover is placed under
            // the list button.
            PauseTransition wait = new PauseTransition(Duration.millis(1200));
            wait.setOnFinished(e -> showPopover(false));
            wait.play();
        }
    }

    /** Rebuild the row only when the contents or the fold changed. */
    private void rebuildIfNeeded() {
        String k = contentsKey + "@" + fold;
        // The list != null check forces the first build even when the key happens to match the
        // empty initial builtKey.
        if (k.equals(builtKey) && list != null) return;
        builtKey = k;
        build(contents.folded(ToolpathButtons.folds[fold][0], ToolpathButtons.folds[fold][1]));
    }

    private void build(ToolpathButtons.Contents c) {
        newButtons.clear();
        menuItems.clear();
        row.getChildren().clear();

        if (c.showsRouter()) {
            for (ToolpathButtons.Item i : c.router()) row.getChildren().add(newButton(i));
            row.getChildren().add(menu(c.routerMenuLabel(), c.routerMenuSymbol(),
                    "More CNC toolpaths, and toolpaths from layers",
                    c.routerMore(), MachineKind.router));
        }
        if (c.showsLaser()) {
            if (c.showsRouter()) row.getChildren().add(divider());
            for (ToolpathButtons.Item i : c.laser()) row.getChildren().add(newButton(i));
            row.getChildren().add(menu(c.laserMenuLabel(), c.laserMenuSymbol(),
                    "More laser toolpaths, and toolpaths from layers",
                    c.laserMore(), MachineKind.laser));
        }
        if (c.showsRouter() || c.showsLaser()) row.getChildren().add(divider());

        list = barButton("Toolpaths", "list.bullet.rectangle", true,
                model.project().toolpaths.size(), this::togglePopover);
        list.setAccessibleText("Toolpaths, " + model.project().toolpaths.size());
        // The list button is new on each build, so the active highlight is carried over from the
        // open popover.
        if (popover.isShowing()) list.getStyleClass().add("active");

        recalculate = barButton("Recalculate", "arrow.clockwise", false, 0,
                model::recalculateToolpaths);
        save = barButton("Save G-code", "square.and.arrow.down", false, 0,
                () -> ToolpathButtons.save(model));

        row.getChildren().addAll(
                slot(list, "The job's toolpaths: tick, show, edit, and the time they take"),
                slot(recalculate, "Toolpaths recalculate by themselves after a change. Press to calculate them all again now."),
                slot(save, "Save toolpaths as G-code"));

        updateStates();
        requestLayout();
    }

    /** Enables, help texts and styles, which follow the selection and the
     *  project's toolpaths. */
    private void updateStates() {
        if (list == null) return;
        int selected = model.selection().size();
        boolean enabled = ToolpathButtons.disabledReason(selected) == null;

        for (Button b : newButtons) {
            ToolpathButtons.Item i = (ToolpathButtons.Item) b.getProperties().get("bar-item");
            b.setDisable(!enabled);
            // The tooltip lives on the slot, the button's parent, since a disabled button shows
            // none.
            setHelp(b.getParent(), ToolpathButtons.help(i, selected));
        }
        for (MenuItem m : menuItems) {
            m.setDisable(!enabled);
            // Menu items store the text only; installMenuHelp turns it into a tooltip when the
            // menu is shown.
            m.getProperties().put("bar-help",
                    ToolpathButtons.help((ToolpathButtons.Item) m.getProperties().get("bar-item"), selected));
        }

        boolean any = !model.project().toolpaths.isEmpty();
        recalculate.setDisable(!any);
        save.setDisable(!any);
        setHelp(recalculate.getParent(), any
                ? "Toolpaths recalculate by themselves after a change. Press to calculate them all again now."
                : "Make a toolpath first");
        setHelp(save.getParent(), any ? "Save " + "toolpaths as G-code" : "Make a toolpath first");

        styled(recalculate, "stale", model.hasStaleToolpaths());
        styled(save, "accent", any);
    }

    private static void styled(Node n, String cls, boolean on) {
        // Only a real change touches the style class list, so unchanged states trigger no restyle.
        if (on == n.getStyleClass().contains(cls)) return;
        if (on) n.getStyleClass().add(cls); else n.getStyleClass().remove(cls);
    }

    private Node newButton(ToolpathButtons.Item i) {
        Button b = barButton(i.label(), i.symbol(), false, 0, i.action());
        // This overrides the label that barButton stored, so button() finds new-toolpath buttons
        // by id and others by label.
        b.setUserData(i.id()); // looked up by id; the accessible text still matches the label
        b.getProperties().put("bar-item", i);
        newButtons.add(b);
        return slot(b, ToolpathButtons.help(i, model.selection().size()));
    }

    private Node menu(String label, String symbol, String help,
            List<ToolpathButtons.Item> items, MachineKind kind) {
        MenuButton m = new MenuButton();
        m.setGraphic(face(label, symbol, true, 0)); // the chevron, so it reads as a menu
        m.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        m.getStyleClass().addAll("bar-button", "bar-menu");
        m.setFocusTraversable(false);
        // A menu labelled just "More" reads its help text aloud instead, so the two machine menus
        // are told apart.
        m.setAccessibleText(label.equals("More") ? help : label);
        m.setUserData(label);
        sized(m, label, true);

        for (ToolpathButtons.Item i :
                DisplayOrder.sorted(items, ToolpathButtons.Item::label)) {
            MenuItem mi = new MenuItem(i.label(), Icons.node(i.symbol(), 14));
            mi.setMnemonicParsing(false);
            mi.setUserData(i.id());
            mi.getProperties().put("bar-item", i);
            mi.getProperties().put("bar-help",
                    ToolpathButtons.help(i, model.selection().size()));
            menuItems.add(mi);
            mi.setOnAction(e -> i.action().run());
            m.getItems().add(mi);
        }
        // The separator is added only when there are items above the layers entry.
        if (!items.isEmpty()) m.getItems().add(new SeparatorMenuItem());
        MenuItem layers = new MenuItem("Toolpaths from layers",
                Icons.node("square.3.layers.3d", 14));
        layers.setMnemonicParsing(false);
        layers.setOnAction(e -> ToolpathButtons.fromLayersAction(model, kind).run());
        m.getItems().add(layers);
        // Menu items have a styleable node only once the popup is shown, so
        // their tooltips are installed then.
        m.setOnShown(e -> installMenuHelp(m));
        return slot(m, help);
    }

    private static void installMenuHelp(MenuButton m) {
        for (MenuItem mi : m.getItems()) {
            Node n = mi.getStyleableNode();
            // Items with no help text, such as the layers entry or separators, and items not yet
            // shown are skipped.
            if (!(mi.getProperties().get("bar-help") instanceof String text) || n == null) continue;
            // Reopening the menu reuses the installed tooltip and only updates its text.
            if (n.getProperties().get("bar-help") instanceof Tooltip tip) {
                if (!tip.getText().equals(text)) tip.setText(text);
                continue;
            }
            Tooltip created = new Tooltip(text);
            created.setWrapText(true);
            created.setMaxWidth(360);
            Tooltip.install(n, created);
            n.getProperties().put("bar-help", created);
        }
    }

    /** The help text a menu item's tooltip shows, by the item's id. */
    public String menuItemHelp(String id) {
        for (MenuItem mi : menuItems) {
            if (id.equals(mi.getUserData())) return (String) mi.getProperties().get("bar-help");
        }
        return null;
    }

    static double width(ToolpathButtons.Contents c, int toolpaths) {
        List<Double> parts = new ArrayList<>();
        if (c.showsRouter()) {
            for (ToolpathButtons.Item i : c.router()) parts.add(faceWidth(i.label(), false));
            parts.add(faceWidth(c.routerMenuLabel(), true));
        }
        if (c.showsLaser()) {
            // These widths must match what build adds, part for part, or fit will pick a fold that
            // overflows or leaves room unused.
            if (c.showsRouter()) parts.add(dividerWidth);
            for (ToolpathButtons.Item i : c.laser()) parts.add(faceWidth(i.label(), false));
            parts.add(faceWidth(c.laserMenuLabel(), true));
        }
        if (c.showsRouter() || c.showsLaser()) parts.add(dividerWidth);
        parts.add(faceWidth("Toolpaths", true));
        parts.add(faceWidth("Recalculate", false));
        parts.add(faceWidth("Save G-code", false));
        double w = 0;
        for (double p : parts) w += p;
        // Gaps sit only between parts, so n parts add n - 1 gaps; padding counts on both sides.
        // For example, three 44px parts give 132 + 8 + 12 = 152.
        return w + gap * (parts.size() - 1) + 2 * padding;
    }

    /** The first fold whose row fits the room, or -1 when none does. */
    static int choose(ToolpathButtons.Contents c, int toolpaths, double room) {
        for (int i = 0; i < ToolpathButtons.folds.length; i++) {
            if (width(c.folded(ToolpathButtons.folds[i][0], ToolpathButtons.folds[i][1]), toolpaths)
                    <= room + 0.5) return i;
        }
        return -1;
    }

    /** Picks the fold for the room, rebuilds the row if it changed and pins
     *  the scroll viewport; returns the bar's width. When no fold fits, the
     *  last fold is used and the row scrolls within the whole room. */
    public double fit(double room) {
        if (contents == null) return 0;
        int n = model.project().toolpaths.size();
        int chosen = choose(contents, n, room);
        // When nothing fits, the last fold is used, which leaves the most in the menus and gives
        // the narrowest row.
        int f = chosen < 0 ? ToolpathButtons.folds.length - 1 : chosen;
        if (f != fold) {
            fold = f;
            rebuildIfNeeded();
        }
        double natural = width(contents.folded(ToolpathButtons.folds[f][0], ToolpathButtons.folds[f][1]), n);
        // With no fold fitting, the bar takes the whole room but never less than one button plus
        // padding; the row then scrolls inside it.
        double w = chosen < 0 ? Math.max(2 * padding + button, room) : natural;
        // The viewport excludes the bar's own padding on both sides, so it is the bar width minus
        // 2 * padding (a 300px bar leaves a 288px viewport).
        scroll.setPrefViewportWidth(w - 2 * padding);
        scroll.setMinViewportWidth(w - 2 * padding);
        scroll.setMaxWidth(w - 2 * padding);
        return w;
    }

    private void togglePopover() {
        if (popover.isShowing()) popover.hide(); else showPopover(true);
    }

    /** Updates the popover's count and body, and refits the list while it
     *  is showing. */
    private void refreshPopover() {
        int n = model.project().toolpaths.size();
        popoverCount.setText(n > 0 ? Integer.toString(n) : "");
        cutOrder.setVisible(n > 0);
        cutOrder.setManaged(n > 0);

        // An empty project shows a hint instead of the list.
        Node body = n == 0 ? emptyList : listScroll;
        // Index 2 is the body slot after the header and the separator; the swap is skipped when
        // the right body is already there, so the list is not re-parented on every refresh.
        if (popoverCard.getChildren().get(2) != body) popoverCard.getChildren().set(2, body);
        if (popover.isShowing()) {
            listPanel.refresh();
            fitList();
        }
    }

    /** Fit the list viewport to its rows, up to {@link #listMaxHeight}. */
    private void fitList() {
        // CSS must be applied before prefHeight, or the rows measure without their styled sizes.
        listPanel.applyCss();
        Insets in = listScroll.getInsets();
        double h = listPanel.prefHeight(popoverWidth - in.getLeft() - in.getRight());
        // The cap is on the viewport, so the scroll pane's own insets are taken off the maximum
        // first.
        double want = Math.min(listMaxHeight - in.getTop() - in.getBottom(), Math.ceil(h));
        // Set only on change, to avoid a relayout on every refresh.
        if (listScroll.getPrefViewportHeight() != want) listScroll.setPrefViewportHeight(want);
    }

    /**
     * Show the list below the list button. A no-op while the bar has no
     * scene, is hidden, or has not been built.
     */
    void showPopover(boolean autoHide) {
        if (getScene() == null || !isVisible() || list == null) return;
        refreshPopover();
        listPanel.refresh();
        popover.setAutoHide(autoHide);
        // localToScreen gives null when the button is not on a shown window; the popover is then
        // not opened.
        Bounds b = list.localToScreen(list.getBoundsInLocal());
        if (b == null) return;
        markListOpen(true);
        // Shifted 16px left and 4px down to offset the padding that room leaves around the card
        // for its shadow.
        popover.show(list, b.getMinX() - 16, b.getMaxY() + 4);
        fitList();
    }

    /** Set the list button's highlight by the popover's state. */
    private void markListOpen(boolean open) {
        if (list == null) return;
        if (open && !list.getStyleClass().contains("active")) list.getStyleClass().add("active");
        if (!open) list.getStyleClass().remove("active");
    }

    /** Hides the popover, then runs the action on a later pulse. */
    private void openFromPopover(Runnable action) {
        popover.hide();
        // The action runs after the popover has hidden, so anything it opens is not closed by the
        // popover's auto-hide.
        Platform.runLater(action);
    }

    public boolean popoverShowing() { return popover.isShowing(); }

    private void swap(boolean shown) {
        // barIn is null before the first call, so the first call always sets visibility, even to
        // hidden.
        if (barIn != null && barIn == shown) return;
        boolean first = barIn == null;
        barIn = shown;
        // A running fade is stopped first so its finish handler cannot hide a bar that is now
        // shown.
        if (fade != null) fade.stop();
        fade = null;
        // With no scene, or on the first call, there is nothing to animate; visibility is set at
        // once at full opacity.
        if (first || getScene() == null) {
            setOpacity(1);
            setVisible(shown);
            return;
        }
        FadeTransition f = new FadeTransition(shown ? ToolsRail.fadeIn : ToolsRail.fadeOut, this);
        if (shown) {
            setOpacity(0);
            setVisible(true);
            // The fade-in waits for the sidebar slide, so the bar appears after the slide ends.
            f.setDelay(sidebarSlide);
            f.setToValue(1.0);
        } else {
            f.setToValue(0.0);
            f.setOnFinished(e -> {
                setVisible(false);
                // Opacity is restored after hiding, so a later show without a fade starts visible.
                setOpacity(1);
            });
        }
        fade = f;
        f.play();
    }

    // ---- Inspection -------------------------------------------------------

    public List<String> labels() {
        List<String> out = new ArrayList<>();
        for (Node c : row.getChildren()) {
            if (!(c instanceof StackPane s) || s.getChildren().isEmpty()) continue;
            // Only slots whose control carries a string user data count; dividers are skipped, as
            // they are not StackPanes.
            if (!(s.getChildren().get(0).getUserData() instanceof String)) continue;
            ButtonBase b = (ButtonBase) s.getChildren().get(0);
            // A menu reports its label; a button its accessible text up to
            // the first comma.
            out.add(b instanceof MenuButton ? (String) b.getUserData()
                    : b.getAccessibleText().split(",")[0]);
        }
        return out;
    }

    public String layoutKey() { return contentsKey; }
    public int fold() { return fold; }

    /** The bar button for a label or an id, enabled or not. */
    public ButtonBase button(String idOrLabel) {
        for (Node c : row.getChildren()) {
            if (c instanceof StackPane s && !s.getChildren().isEmpty()
                    && s.getChildren().get(0) instanceof ButtonBase b
                    && (idOrLabel.equals(b.getUserData()) || idOrLabel.equals(b.getAccessibleText()))) {
                return b;
            }
        }
        // Fallback for when these buttons are not yet in the row.
        if (idOrLabel.equals("Recalculate")) return recalculate;
        if (idOrLabel.equals("Save G-code")) return save;
        return null;
    }

    public Tooltip tooltip(String idOrLabel) {
        ButtonBase b = button(idOrLabel);
        return b != null && b.getParent() != null
                && b.getParent().getProperties().get("bar-help") instanceof Tooltip t ? t : null;
    }

    /** The button's tooltip as text. */
    public String help(String idOrLabel) {
        ButtonBase b = button(idOrLabel);
        return b != null && b.getParent() != null
                && b.getParent().getProperties().get("bar-help") instanceof Tooltip t
                ? t.getText() : null;
    }
}
