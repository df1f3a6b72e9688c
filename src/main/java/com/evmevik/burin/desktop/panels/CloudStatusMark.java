package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.cloudfiles.CloudFileKind;
import com.evmevik.burin.core.cloudfiles.CloudFilesFormat;
import com.evmevik.burin.core.cloudfiles.CloudFilesNotice;
import com.evmevik.burin.core.cloudfiles.CloudFilesStatus;
import com.evmevik.burin.core.cloudfiles.CloudFilesUsage;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.CloudFilesModel;
import com.evmevik.burin.desktop.model.CloudFilesText;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.stage.Popup;
import javafx.util.Duration;

/**
 * The Makivo Cloud toolbar mark. A cloud outline in near-black, grey with a slash when offline.
 * A small badge in the corner carries the state, so the mark never changes size: a checkmark when
 * everything is up to date, circling arrows while files move, an orange exclamation mark when
 * something needs attention, pause bars while paused. Hidden while signed out. Clicking it opens a
 * popover with the account status, usage, advice and notices.
 */
public final class CloudStatusMark extends Button {

    private final AppModel model;
    private final CloudFilesModel cloud;
    private final Popup popover = new Popup();
    /** The last rendered state; the graphic is rebuilt only when this changes. */
    private String shownKey;

    public CloudStatusMark(AppModel model) {
        this.model = model;
        this.cloud = model.cloudFiles;
        getStyleClass().addAll("icon-button", "cloud-status-mark");
        setAccessibleText("Makivo Cloud");
        popover.setAutoHide(true);
        popover.setHideOnEscape(true);
        setOnAction(e -> toggle());
        // Follow the account and the sync. Route through the FX thread.
        Runnable follow = () -> Platform.runLater(this::refresh);
        cloud.addListener(follow);
        refresh();
        if (System.getenv("BURIN_CLOUD_POPOVER") != null) {
            PauseTransition wait = new PauseTransition(Duration.seconds(1.0));
            // The popover opens only once a second has passed and only if the mark sits in a
            // showing window and is visible; a hidden mark (signed out) never opens it.
            wait.setOnFinished(e -> { if (getScene() != null && getScene().getWindow() != null && isVisible()) toggle(); });
            wait.play();
        }
    }

    private void toggle() {
        if (popover.isShowing()) { popover.hide(); return; }
        // Cleared before refresh so the key changes and the orange attention badge drops at once.
        cloud.unseenNotices = false; // Opening the popover acknowledges unread notices.
        refresh();          // The mark may just have gone calm.
        // Content is built fresh on each opening rather than kept from the last one.
        popover.getContent().setAll(popoverContent());
        Bounds bounds = localToScreen(getBoundsInLocal());
        // localToScreen returns null when the mark is not in a shown window; then the popover is
        // not shown at all.
        if (bounds != null && getScene() != null) {
            // Anchor under the mark's right edge.
            popover.show(getScene().getWindow(), bounds.getMaxX() - 360, bounds.getMaxY() + 4);
        }
    }

    private void refresh() {
        boolean paused = cloud.paused();
        // Everything but signed-out shows the mark; paused shows it too.
        boolean visible = paused || !cloud.status().is(CloudFilesStatus.Kind.signedOut);
        setVisible(visible);
        // Unmanaged as well as invisible, so a signed-out mark takes no room in the toolbar.
        setManaged(visible);
        // Rebuild only when the rendered state changes.
        String key = cloud.status() + "|" + cloud.unseenNotices + "|" + paused;
        if (!key.equals(shownKey)) {
            shownKey = key;
            // Paused wins over status: a paused cloud always shows the grey paused glyph, whatever
            // the status kind.
            setGraphic(paused ? pausedGlyph(16) : glyph(cloud.status(), cloud.unseenNotices, 16));
        }
        String tip = CloudFilesText.tooltip(cloud);
        setTooltip(new Tooltip(tip));
        setAccessibleText("Makivo Cloud: " + tip);
        // An open popover is rebuilt on every refresh, so notices, usage and buttons follow the
        // model while it stays on screen; the graphic alone is cached by key.
        if (popover.isShowing()) popover.getContent().setAll(popoverContent());
    }

    /** The cloud outline with the state badged bottom-right, and a slash across it when offline. */
    public static Node glyph(CloudFilesStatus status, boolean attention, double size) {
        boolean offline = status.is(CloudFilesStatus.Kind.offline);
        Color ink = offline ? Color.web("#8e8e93") : Color.web("#1d1d1f"); // neutral dark
        double width = size * 1.55, height = size * 1.25;
        // The cloud path is drawn in a 20-unit box. At size 16 the scale is 16 × 1.30 / 20 = 1.04,
        // so the cloud spans about 20.8pt inside a 24.8 × 20 box.
        double scale = size * 1.30 / 20.0; // the 20pt cloud path → the requested glyph size
        // One outlined cloud — the badge is what carries state.
        SVGPath cloudShape = stroked("M17.5 19H9a7 7 0 1 1 6.71-9h1.79a4.5 4.5 0 1 1 0 9Z", ink, scale, Math.max(1.2, size / 11));
        StackPane cloudBox = new StackPane(new Group(cloudShape));
        cloudBox.setPrefSize(width, height);
        StackPane box = new StackPane(cloudBox);
        box.setMinSize(width, height); box.setPrefSize(width, height); box.setMaxSize(width, height);
        // badge the state onto the box
        boolean problem = status.is(CloudFilesStatus.Kind.problem) || status.is(CloudFilesStatus.Kind.overQuota);
        // At size 16 the badge is 9.92pt across, with the "!" at about 7.9px; the font never drops
        // below 7px.
        double dotSize = size * 0.62;
        Node badge = null;
        // Attention or a problem outranks the synced and syncing badges; any other status kind
        // gets no badge.
        if (attention || problem) {
            Circle dot = new Circle(dotSize / 2, Color.web("#FF9500"));           // system orange !
            Label bang = new Label("!");
            bang.setStyle("-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: " + Math.max(7, dotSize * 0.8) + "px; -fx-padding: 0;");
            badge = new StackPane(dot, bang);
        } else if (status.is(CloudFilesStatus.Kind.synced)) {
            badge = new StackPane(new Circle(dotSize / 2, Color.WHITE), // a checkmark on a white disc so it reads on the cloud
                    new Group(stroked("M20 6 9 17l-5-5", Color.web("#6e6e73"), dotSize * 0.6 / 16, Math.max(1.1, size / 12))));
        } else if (status.is(CloudFilesStatus.Kind.syncing)) {
            badge = new StackPane(new Circle(dotSize / 2, Color.WHITE),
                    new Group(stroked("M3 12a9 9 0 0 1 9-9 9.75 9.75 0 0 1 6.74 2.74L21 8 M21 3v5h-5 M21 12a9 9 0 0 1-9 9 9.75 9.75 0 0 1-6.74-2.74L3 16 M8 16H3v5", Color.web("#007AFF"), dotSize * 0.7 / 18, Math.max(1.1, size / 12))));
        }
        if (badge != null) {
            ((Region) badge).setMaxSize(dotSize, dotSize);
            StackPane.setAlignment(badge, Pos.BOTTOM_RIGHT);
            box.getChildren().add(badge);
        }
        // offline = the cloud with a diagonal slash, drawn over the paths
        if (offline) {
            // The slash is added after the badge, so it is drawn over both cloud and badge.
            Line slash = new Line(0, 0, size * 0.95, size * 0.95);
            slash.setStroke(ink);
            slash.setStrokeWidth(Math.max(1.2, size / 11));
            slash.setStrokeLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
            box.getChildren().add(slash);
        }
        // The glyph ignores the mouse, so clicks fall through to the button beneath it.
        box.setMouseTransparent(true);
        return box;
    }

    /** The grey cloud mark with white pause bars in its badge. Same cloud, same size and place
     *  as {@link #glyph}. */
    public static Node pausedGlyph(double size) {
        Color ink = Color.web("#8e8e93"); // the quiet-state grey
        double width = size * 1.55, height = size * 1.25;
        double scale = size * 1.30 / 20.0;
        // Same path, scale and box sizes as in glyph, so switching between paused and other states
        // never moves or resizes the mark.
        SVGPath cloudShape = stroked("M17.5 19H9a7 7 0 1 1 6.71-9h1.79a4.5 4.5 0 1 1 0 9Z", ink, scale, Math.max(1.2, size / 11));
        StackPane cloudBox = new StackPane(new Group(cloudShape));
        cloudBox.setPrefSize(width, height);
        StackPane box = new StackPane(cloudBox);
        box.setMinSize(width, height); box.setPrefSize(width, height); box.setMaxSize(width, height);

        double dotSize = size * 0.62;
        // At size 16: dot 9.92, bars about 1.59 × 4.76 with a 1.39 gap; the bar width never drops
        // below 1.2.
        double barW = Math.max(1.2, dotSize * 0.16);
        double barH = dotSize * 0.48;
        double gap = dotSize * 0.14;
        Rectangle left = new Rectangle(barW, barH, Color.WHITE);
        Rectangle right = new Rectangle(barW, barH, Color.WHITE);
        // Arc equal to the bar width rounds the ends of each bar fully.
        left.setArcWidth(barW); left.setArcHeight(barW);
        right.setArcWidth(barW); right.setArcHeight(barW);
        HBox bars = new HBox(gap, left, right);
        bars.setAlignment(Pos.CENTER);
        StackPane badge = new StackPane(new Circle(dotSize / 2, ink), bars);
        badge.setMaxSize(dotSize, dotSize);
        StackPane.setAlignment(badge, Pos.BOTTOM_RIGHT);
        box.getChildren().add(badge);
        box.setMouseTransparent(true);
        return box;
    }

    private static SVGPath stroked(String path, Color color, double scale, double width) {
        SVGPath p = new SVGPath();
        p.setContent(path);
        p.setFill(Color.TRANSPARENT);
        p.setStroke(color);
        // The node scale multiplies the stroke too, so the width is divided by it first; 1.45 /
        // 1.04 ≈ 1.39 path units comes out at 1.45pt.
        p.setStrokeWidth(width / scale); // compensate the scale so width stays in points
        p.setStrokeLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
        p.setStrokeLineJoin(javafx.scene.shape.StrokeLineJoin.ROUND);
        p.setScaleX(scale);
        p.setScaleY(scale);
        return p;
    }

    // The wording lives in CloudFilesText.
    public static String statusText(CloudFilesModel c) {
        return CloudFilesText.status(c);
    }

    /** The window status line, cloud column: a spinner while files move, otherwise the cloud
     *  mark, beside the status caption. */
    public static Node statusLine(CloudFilesModel c) {
        Node mark;
        // A spinner replaces the cloud only while syncing, even when paused; otherwise paused
        // shows the paused glyph.
        if (c.status().is(CloudFilesStatus.Kind.syncing)) {
            ProgressIndicator spinner = new ProgressIndicator();
            spinner.setPrefSize(12, 12); spinner.setMaxSize(12, 12);
            mark = spinner;
        } else {
            mark = c.paused() ? pausedGlyph(11) : glyph(c.status(), false, 11);
        }
        HBox row = new HBox(6, mark, UI.caption(statusText(c)));
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    public static String shortDate(Instant date, Instant now) {
        return CloudFilesText.shortDate(date, now);
    }

    // ─── Model of the popover ────────────────────────────────────────────────────────────────────

    /** The advice card for the account-wide trouble, or null when everything is fine. */
    public static AdviceCard statusCard(CloudFilesModel cloud) {
        int waiting = cloud.waiting();
        CloudFilesStatus s = cloud.status();
        CloudFilesUsage u = cloud.usage();
        String noun = "computer";
        return switch (s.kind()) {
            case offline -> new AdviceCard(AdviceCard.Tone.tip, "Offline",
                    waiting > 0 ? waiting + " file" + (waiting == 1 ? " is" : "s are")
                            + " safe on this " + noun + " and will go up to your Makivo account when Makivo can reach the internet again."
                            : "The list shows what was there last time. Files open once Makivo can reach the internet again.", "wifi.slash", null, null);
            case problem -> new AdviceCard(AdviceCard.Tone.warning, "Makivo Cloud needs a look", s.message());
            case overQuota -> {
                // Without usage figures the text falls back to the quoted size.
                String quota = u != null ? CloudFilesFormat.size(u.quotaBytes) : "5 GB";
                yield new AdviceCard(AdviceCard.Tone.warning, "Your Makivo Cloud is full",
                        "All " + quota + " are in use, so new files wait on this " + noun + ". Nothing is deleted. Delete files you no longer need here to make room.",
                        "externaldrive", null, null);
            }
            // Synced, syncing and any other kind show advice only when usage is known and nearly
            // full; otherwise no card.
            default -> {
                if (u != null && u.nearlyFull()) {
                    // The trash sentence is added only when there is something in it to free.
                    String trash = u.trashBytes > 0 ? " Recently deleted holds " + CloudFilesFormat.size(u.trashBytes)
                            + "; deleting it there frees that space now." : "";
                    yield new AdviceCard(AdviceCard.Tone.tip, "Makivo Cloud is almost full",
                            CloudFilesFormat.size(u.freeBytes()) + " left of " + CloudFilesFormat.size(u.quotaBytes)
                                    + ". Delete files you no longer need to make room." + trash, "externaldrive", null, null);
                }
                yield null;
            }
        };
    }

    /** The card for one notice, with an OK button that dismisses it. */
    public static AdviceCard noticeCard(CloudFilesNotice notice, Runnable dismiss) {
        boolean conflict = notice instanceof CloudFilesNotice.Conflict;
        Button ok = new Button("OK");
        ok.setOnAction(e -> dismiss.run());
        // Conflicts are tips with an icon; every other notice is a warning without one.
        return new AdviceCard(conflict ? AdviceCard.Tone.tip : AdviceCard.Tone.warning,
                notice.headline(), notice.message(),
                // Only conflicts carry an icon.
                conflict ? "doc.on.doc" : null, null, ok);
    }

    // ─── Popover body (FX) ───────────────────────────────────────────────────────────────────────

    private Node popoverContent() {
        VBox box = new VBox(14);
        box.setPadding(new Insets(16));
        box.setPrefWidth(360);
        box.setMaxWidth(360);
        box.setStyle("-fx-background-color: white; -fx-background-radius: 10; -fx-border-color: rgba(0,0,0,0.12); -fx-border-radius: 10; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 18, 0, 0, 3);");

        Label title = new Label("Makivo Cloud");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        HBox head = new HBox(8, cloud.paused() ? pausedGlyph(20) : glyph(cloud.status(), false, 20), title);
        head.setAlignment(Pos.CENTER_LEFT);

        // Account status, and the live detail line when there is one.
        Label summary = new Label(summary(cloud));
        summary.setWrapText(true);
        summary.getStyleClass().add("secondary");
        box.getChildren().addAll(head, summary);
        String live = CloudFilesText.live(cloud);
        if (live != null) {
            Label liveLine = new Label(live);
            liveLine.setWrapText(true);
            liveLine.getStyleClass().add("secondary");
            box.getChildren().add(liveLine);
        }

        // How full the cloud is.
        CloudFilesUsage u = cloud.usage();
        if (u != null) {
            Label used = new Label("Space used");
            used.getStyleClass().add("secondary");
            Region grow = new Region();
            HBox.setHgrow(grow, Priority.ALWAYS);
            HBox row = new HBox(8, used, grow, new Label(CloudFilesFormat.size(u.usedBytes) + " of " + CloudFilesFormat.size(u.quotaBytes)));
            // Clamped to 1.0, because usage past the quota would give a fraction above one.
            ProgressBar bar = new ProgressBar(Math.min(1.0, u.fraction()));
            bar.setMaxWidth(Double.MAX_VALUE);
            if (u.nearlyFull()) bar.setStyle("-fx-accent: #FF9500;");
            box.getChildren().add(new VBox(6, row, bar));
        }

        // Advice, then the notice cards. A paused cloud gets no advice card.
        AdviceCard card = cloud.paused() ? null : statusCard(cloud);
        if (card != null) box.getChildren().add(card);
        for (CloudFilesNotice n : cloud.notices()) {
            // Each card dismisses its own notice; the list is rebuilt on the next refresh.
            box.getChildren().add(noticeCard(n, () -> cloud.dismiss(n)));
        }

        Button browse = new Button("Browse Files…");
        browse.setOnAction(e -> {
            popover.hide();
            // Let the hide finish before the browser opens.
            PauseTransition wait = new PauseTransition(Duration.seconds(0.3));
            // Browsing waits 0.3s, letting the popover's hide complete first.
            wait.setOnFinished(e2 -> model.browseCloud());
            wait.play();
        });
        Region grow2 = new Region();
        HBox.setHgrow(grow2, Priority.ALWAYS);
        HBox buttons;
        if (cloud.paused()) {
            // "Check Your Email…" while a verification click is still owed.
            Button signIn = new Button(cloud.pausedForEmail() ? "Check Your Email…" : "Sign In Again…");
            signIn.setDefaultButton(true);
            signIn.getStyleClass().add("primary-button");
            signIn.setId("cloudSignInAgain");
            // Hides the popover, then raises the license flag and notifies the model so the
            // sign-in view can react.
            signIn.setOnAction(e -> {
                popover.hide();
                model.showLicense = true;
                model.changed();
            });
            buttons = new HBox(8, browse, grow2, signIn);
        } else {
            Button syncNow = new Button("Sync Now");
            syncNow.getStyleClass().addAll("borderless", "secondary");
            // Disabled while syncing; the state updates only when the popover is rebuilt on the
            // next refresh.
            syncNow.setDisable(cloud.status().is(CloudFilesStatus.Kind.syncing));
            syncNow.setOnAction(e -> cloud.syncNowAsync());
            buttons = new HBox(8, browse, grow2, syncNow);
        }
        buttons.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().add(buttons);
        return box;
    }

    /** One sentence of account status. Notices get their own cards below it. */
    public static String summary(CloudFilesModel c) {
        return CloudFilesText.summary(c);
    }

    /** Popover children, for test probing. */
    List<Node> popoverNodes() {
        List<Node> out = new ArrayList<>();
        // Empty unless the popover is showing; the list is a copy, so changing it leaves the
        // popover alone.
        if (popover.isShowing()) {
            out.addAll(popover.getContent());
        }
        return out;
    }

    /** The SF Symbol behind a file kind. */
    public static String symbol(CloudFileKind kind) {
        return switch (kind) {
            case design -> "doc";
            case picture -> "photo";
            case vector -> "point.topleft.down.to.point.bottomright.curvepath";
            case crv -> "square.3.layers.3d";
            case model -> "cube";
            case gcode -> "chevron.left.forwardslash.chevron.right";
            case other -> "doc";
        };
    }

    static Node secondaryIcon(String symbol, double size) {
        Node icon = Icons.node(symbol, size);
        icon.getStyleClass().add("secondary");
        icon.setStyle("-fx-text-base-color: #8e8e93; -fx-text-background-color: #8e8e93;");
        return icon;
    }
}
