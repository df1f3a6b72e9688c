/*
 * Builds a display-only panel that lists recommended bits, one row per bit in list order, marking
 * each with a glyph for how it matches the user's tools. The static row method reduces a bit and
 * its match to a plain Row value, and the constructor turns each Row into a glyph beside a stack
 * of labels and an optional buy link. A disclosure caption goes after all rows when one is
 * available.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.bits.MakivoLinks;
import com.evmevik.burin.core.catalog.CatalogBit;
import com.evmevik.burin.desktop.library.Links;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Recommended bits. Per bit: "Have" (in your tools), "Similar" (a close match), or "Missing"
 * (offer Amazon). Display-only. Shows the link disclosure when there is one.
 */
public final class RecommendedBits extends VBox {

    /** One row: glyph marks the match state, the rest names the bit and the matching tool. */
    public record Row(String icon, String iconStyle, String title, String note,
                      String detail, boolean buy) { }

    /**
     * Only a Have match sets buy to false, so bits that are similar or missing both get a buy
     * link.
     */
    public static Row row(CatalogBit bit, CatalogBit.Match match) {
        String title = new ToolpathKind(bit.toolpath()).label() + ": " + bit.displayName();
        // An empty note is treated like a null note, so the constructor adds no blank caption for
        // it.
        String note = bit.note() != null && !bit.note().isEmpty() ? bit.note() : null;
        return switch (match) {
            case CatalogBit.Match.Have h ->
                new Row("●", "ok-text", title, note, "In your tools: " + h.tool().name, false);
            case CatalogBit.Match.Similar s ->
                new Row("◐", "warning-text", title, note,
                    "Close match in your tools: " + s.tool().name, true);
            // Missing has a null detail, which makes the constructor skip the detail caption for
            // that row.
            case CatalogBit.Match.Missing ignored ->
                new Row("◌", "secondary", title, note, null, true);
        };
    }

    public RecommendedBits(List<CatalogBit> bits, List<Tool> tools) {
        super(6);
        setPadding(new Insets(4, 0, 4, 0));

        Label header = new Label("RECOMMENDED BITS");
        header.getStyleClass().add("caption");
        header.setStyle("-fx-font-size: 10px; -fx-font-weight: bold;");
        getChildren().add(header);

        for (var bit : bits) {
            // The match is worked out again for each bit against the whole tools list.
            var r = row(bit, bit.match(tools));
            Label icon = new Label(r.icon());
            icon.getStyleClass().add(r.iconStyle());

            VBox text = new VBox(2);
            Label t = new Label(r.title());
            t.setWrapText(true);
            t.setStyle("-fx-font-size: 11px;");
            text.getChildren().add(t);
            if (r.note() != null) {
                text.getChildren().add(UI.caption(r.note()));
            }
            if (r.detail() != null) {
                text.getChildren().add(UI.caption(r.detail()));
            }
            if (r.buy()) {
                var buy = new Hyperlink("Buy on Amazon");
                buy.setStyle("-fx-font-size: 10px; -fx-padding: 0;");
                // The tooltip shows the same URL that a click opens through Links.
                buy.setTooltip(new Tooltip(bit.buyURL().toString()));
                buy.setOnAction(e -> Links.open(bit.buyURL()));
                text.getChildren().add(buy);
            }

            HBox h = new HBox(6, icon, text);
            h.setAlignment(Pos.TOP_LEFT);
            getChildren().add(h);
        }

        // The disclosure is added once, below every row, and is left out when it is null.
        String disclosure = MakivoLinks.disclosure();
        if (disclosure != null) {
            getChildren().add(UI.caption(disclosure));
        }
    }
}
