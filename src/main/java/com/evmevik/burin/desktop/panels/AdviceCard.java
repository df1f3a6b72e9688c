package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.bits.BitAdvisor;
import com.evmevik.burin.core.bits.MakivoLinks;
import com.evmevik.burin.core.bits.ToolHierarchy;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.library.Links;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.BitAdvice;

import java.net.URI;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * One piece of toolchain guidance rendered as a card: an icon in a status colour,
 * a bold headline, the supporting message, optional actions, and an optional help
 * tooltip.
 */
public final class AdviceCard extends HBox {

    /** How serious a message is - drives the colour and glyph, nothing else. */
    public enum Tone {
        warning("#FF9500", "255,149,0", "exclamationmark.triangle.fill"),
        tip("#007AFF", "0,122,255", "lightbulb.fill"),
        danger("#FF3B30", "255,59,48", "xmark.octagon.fill");

        public final String color;
        /** The colour as an {@code r,g,b} triple, for {@code rgba()} washes. */
        final String rgb;
        public final String symbol;

        Tone(String color, String rgb, String symbol) {
            this.color = color;
            this.rgb = rgb;
            this.symbol = symbol;
        }
    }

    public final Tone tone;
    public final String headline;
    public final String message;

    public AdviceCard(Tone tone, String headline, String message, String symbol,
                      String help, Node actions) {
        super(10);
        this.tone = tone;
        this.headline = headline;
        this.message = message;
        getStyleClass().add("advice-card");

        // An explicit symbol overrides the tone's glyph; the tone colour still applies.
        Node icon = Icons.node(symbol != null ? symbol : tone.symbol, 14);
        icon.setStyle("-fx-text-base-color: " + tone.color
                + "; -fx-text-background-color: " + tone.color + ";");
        StackPane iconBox = new StackPane(icon);
        iconBox.setAlignment(Pos.TOP_CENTER);
        iconBox.setPadding(new Insets(2, 0, 0, 0));

        // All wrapping text limits its own width to what the card offers it, so a
        // long sentence wraps instead of running over the window edge.
        VBox text = new VBox(6);
        Label head = new Label(headline);
        head.setWrapText(true);
        head.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");
        head.getStyleClass().add("advice-headline");
        text.getChildren().add(head);
        // A null or empty message adds no label, so the headline is not followed by a blank gap.
        if (message != null && !message.isEmpty()) {
            Label body = new Label(message);
            body.setWrapText(true);
            body.setLineSpacing(2);
            body.setStyle("-fx-font-size: 13px; -fx-text-fill: rgba(0,0,0,0.55);");
            body.getStyleClass().add("advice-message");
            text.getChildren().add(body);
        }
        if (actions != null) text.getChildren().add(actions);

        HBox.setHgrow(text, Priority.ALWAYS);
        text.setMaxWidth(Double.MAX_VALUE);
        // A zero minimum width lets the text column shrink below its preferred width, so the
        // labels wrap instead of forcing the card wider.
        text.setMinWidth(0);
        getChildren().addAll(iconBox, text);

        setAlignment(Pos.TOP_LEFT);
        setPadding(new Insets(12));
        setMaxWidth(Double.MAX_VALUE);
        // The wash and the border share the tone's r,g,b triple with different alphas (0.09 and
        // 0.22), so the card is tinted without a separate colour per tone.
        setStyle("-fx-background-color: rgba(" + tone.rgb + ",0.09);"
                + " -fx-background-radius: 10;"
                + " -fx-border-color: rgba(" + tone.rgb + ",0.22);"
                + " -fx-border-radius: 10; -fx-border-width: 1;");

        if (help != null && !help.isEmpty()) {
            Tooltip.install(this, new Tooltip(help));
        }
    }

    /** Convenience: a card with no leading glyph of its own and no actions. */
    public AdviceCard(Tone tone, String headline, String message) {
        this(tone, headline, message, null, null, null);
    }

    /** Build a card from a matched {@link BitAdvisor.Finding}. */
    public static AdviceCard finding(BitAdvisor.Finding f, Consumer<Tool> use) {
        BitAdvisor.Recommendation rec = f.recommendation;
        // Tips get the tip tone; every other finding is shown as a warning. With no recommendation
        // there is no action row.
        return new AdviceCard(f.isTip() ? Tone.tip : Tone.warning,
                f.headline, f.message, null, helpText(f),
                rec == null ? null : actions(rec, use));
    }

    /** "Recommended: Torx T30" plus the breadcrumb, for the hover tooltip. */
    static String helpText(BitAdvisor.Finding f) {
        // No tooltip without a recommended tool; the constructor skips a null help.
        if (f.recommendation == null || f.recommendation.tool == null) return null;
        Tool t = f.recommendation.tool;
        return "Recommended: " + t.name
                + "\nIn " + ToolHierarchy.breadcrumb(t.group);
    }

    /** The visible link text: "Get" for a database pick, "Find" otherwise. */
    public static String linkTitle(BitAdvisor.Recommendation rec) {
        return rec.source == BitAdvisor.Source.database ? "Get one on Amazon ▸" : "Find one on Amazon ▸";
    }

    /**
     * The action row under a recommendation: a one-click "use this bit" for a bit
     * already in the kit, and an Amazon link for one to acquire.
     */
    private static Node actions(BitAdvisor.Recommendation rec, Consumer<Tool> use) {
        VBox box = new VBox(4);
        HBox line = new HBox(10);
        line.setAlignment(Pos.CENTER_LEFT);
        line.setPadding(new Insets(2, 0, 0, 0));

        // The use button needs a bit from the user's own tools, a tool and a callback; any missing
        // part leaves only the link.
        if (rec.source == BitAdvisor.Source.myTools && rec.tool != null && use != null) {
            Tool t = rec.tool;
            // Hands a copy to the callback, so changes the receiver makes do not touch the
            // recommended tool.
            Button b = UI.button("Use " + rec.label, () -> use.accept(t.copy()));
            b.getStyleClass().add("small");
            b.setTooltip(new Tooltip(t.name));
            line.getChildren().add(b);
        }
        if (rec.url != null) {
            Hyperlink link = new Hyperlink(linkTitle(rec));
            link.setStyle("-fx-font-size: 13px; -fx-padding: 0; -fx-border-width: 0;");
            // Show where the button goes before the click, not after.
            link.setTooltip(new Tooltip(rec.url.toString()));
            URI url = rec.url;
            // Reset after opening so the link never keeps the visited style and looks the same on
            // every card.
            link.setOnAction(e -> { Links.open(url); link.setVisited(false); });
            line.getChildren().add(link);
        }
        if (!line.getChildren().isEmpty()) box.getChildren().add(line);
        // The disclosure is only shown together with the link.
        if (rec.url != null && rec.disclosure != null) {
            Label d = new Label(rec.disclosure);
            d.setWrapText(true);
            d.setStyle("-fx-font-size: 10px; -fx-text-fill: rgba(0,0,0,0.5);");
            d.getStyleClass().add("advice-disclosure");
            box.getChildren().add(d);
        }
        // Null rather than an empty box, so the card does not reserve space for an action row that
        // has nothing in it.
        return box.getChildren().isEmpty() ? null : box;
    }

    /** The Amazon link for a bit, with its disclosure. */
    static Node amazonBitLink(Supplier<Tool> tool) {
        VBox box = new VBox(2);
        Hyperlink link = new Hyperlink("Find this bit on Amazon ▸");
        link.setStyle("-fx-font-size: 13px; -fx-padding: 0; -fx-border-width: 0;");
        // The destination depends on the current tool, so the tooltip is filled in on hover.
        Tooltip tip = new Tooltip();
        link.setTooltip(tip);
        // The tooltip is filled on mouse entry, not here, because the supplier's tool can change
        // after the node is built.
        link.setOnMouseEntered(e -> tip.setText(MakivoLinks.amazonLink(tool.get()).toString()));
        link.setOnAction(e -> {
            // Calls the supplier again at click time, so the link opens the tool current then, not
            // the one shown on hover.
            Links.open(MakivoLinks.amazonLink(tool.get()));
            link.setVisited(false);
        });
        box.getChildren().add(link);
        String disclosure = MakivoLinks.disclosure();
        if (disclosure != null) {
            Label d = new Label(disclosure);
            d.setWrapText(true);
            d.setStyle("-fx-font-size: 10px; -fx-text-fill: rgba(0,0,0,0.5);");
            d.getStyleClass().add("advice-disclosure");
            box.getChildren().add(d);
        }
        return box;
    }

    /**
     * The model's current toast, as a node ready to float above the content — or
     * {@code null} when there is none.
     */
    public static Node toast(AppModel model) {
        // Reads the toast once; a null toast means no overlay node at all.
        BitAdvice.Toast t = model.toast;
        if (t == null) return null;

        Node icon = Icons.node(t.symbol(), 14);
        icon.setStyle("-fx-text-base-color: #2876B9; -fx-text-background-color: #2876B9;");

        Label text = new Label(t.text());
        text.setWrapText(true);
        text.setStyle("-fx-font-size: 13px;");
        HBox.setHgrow(text, Priority.ALWAYS);

        Button close = new Button("✕");
        close.getStyleClass().add("borderless");
        close.setStyle("-fx-font-size: 10px; -fx-background-color: transparent;");
        close.setTooltip(new Tooltip("Dismiss"));
        // Clears the toast and notifies the model; the node is expected to vanish when the view
        // rebuilds from the model.
        close.setOnAction(e -> { model.toast = null; model.changed(); });

        HBox box = new HBox(8, icon, text, close);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setPadding(new Insets(10, 14, 10, 14));
        // Caps the width at 520 so a long message wraps inside the toast rather than spanning the
        // window.
        box.setMaxWidth(520);
        // Without this the box stretches to fill the height the overlay stack offers
        // it, and the floating card turns into a tall blank panel over the content.
        box.setMaxHeight(Double.NEGATIVE_INFINITY);
        box.getStyleClass().add("toast");
        box.setStyle("-fx-background-color: rgba(250,250,250,0.97);"
                + " -fx-background-radius: 12;"
                + " -fx-border-color: rgba(0,0,0,0.12);"
                + " -fx-border-radius: 12;"
                + " -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.12), 16, 0, 0, 2);");

        // The detail, if any, shows as a tooltip on the toast.
        if (t.detail() != null && !t.detail().isEmpty()) {
            Tooltip.install(box, new Tooltip(t.detail()));
        }
        return box;
    }
}
