package com.evmevik.burin.desktop.panels;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Labeled;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * A toolbar whose groups of text buttons step down to icon-only, one group at a time, when the
 * window gets narrow. Items that still do not fit go to the overflow chevron as usual.
 */
public final class MainToolbar extends ToolBar {
  /** Extra room required before a compact group is shown with titles again. */
  static final double expandMargin = 6;

  /** Text buttons stepped down together as soon as the first one has to. */
  private final List<List<Labeled>> groups = new ArrayList<>();

  /** How many groups are currently icon-only; zero means everything shows whole. */
  private int compactGroups;

  /** Titled and icon-only widths, remembered so stepping back up knows what to expand into. */
  private final Map<Labeled, double[]> seen = new IdentityHashMap<>();

  /** Last width and need the items were sorted for, so a steady resize does not sort them again. */
  private double sortedWidth = Double.NaN, sortedNeed = Double.NaN;

  public MainToolbar(Node... items) {
    super(items);
  }

  /**
   * Lets the toolbar step this group down to icons: groups are made icon-only in the order they
   * were added, one at a time as the width requires. The buttons should already carry their
   * tooltips, since the titles disappear.
   */
  public void addCompactGroup(List<? extends Labeled> buttons) {
    groups.add(List.copyOf(buttons));
    for (var b : buttons) seen.put(b, new double[] {Double.NaN, Double.NaN});
  }

  public int compactGroups() {
    return compactGroups;
  }

  @Override
  protected void layoutChildren() {
    fit();
    super.layoutChildren();
  }

  void fit() {
    if (groups.isEmpty() || getWidth() <= 0) return;
    var h = box() instanceof HBox b ? b.getSpacing() : 0;
    // Snap like HBox does, so rounding does not make the row look a pixel or two wider than the
    // space it actually has.
    var length = snapSizeX(snapSizeX(getWidth()) - snappedLeftInset() - snappedRightInset() + h);
    remember();
    var need = needed(h);
    var w = need;
    // need was measured with the current groups compact; adding their title widths gives w as the
    // width with every group titled.
    for (var g = 0; g < compactGroups; g++) w += titles(groups.get(g));
    // Find the fewest icon-only groups that fit; a group that is compact now needs expandMargin of
    // extra room before it gets its titles back.
    var want = groups.size();
    for (var k = 0; k <= groups.size(); k++) {
      // Each step through k takes one more group's titles off w, so the first k that fits is the
      // fewest compact groups. Only groups compact now pay expandMargin, which keeps a width near
      // the edge from toggling back and forth.
      if (w + (k < compactGroups ? expandMargin : 0) <= length) {
        want = k;
        break;
      }
      // At k == groups.size() no group is left to subtract, and want stays at groups.size() if
      // even all-compact does not fit.
      if (k < groups.size()) w -= titles(groups.get(k));
    }
    if (want != compactGroups) {
      compactGroups = want;
      for (var g = 0; g < groups.size(); g++) {
        var d = g < want ? ContentDisplay.GRAPHIC_ONLY : ContentDisplay.LEFT;
        for (var b : groups.get(g)) b.setContentDisplay(d);
      }
      // Re-measure now that the changes took.
      remember();
      need = needed(h);
    }
    // The overflow state may be stale after the buttons changed size. Sort again when it disagrees
    // with whether the items fit, and only if the width or need changed since the last sort.
    var fits = need <= length;
    // Comparing against the last sorted width and need stops a layout pass from sorting over and
    // over while nothing has changed.
    if (fits == inOverflow() && (getWidth() != sortedWidth || need != sortedNeed)) {
      sortedWidth = getWidth();
      sortedNeed = need;
      sortAgain();
    }
  }

  /** Width the items ask for on one row, plus their spacing. */
  private double needed(double spacing) {
    var x = 0.0;
    for (var n : getItems()) if (n.isManaged()) x = snapPositionX(x + snapSizeX(n.prefWidth(-1)) + spacing);
    return x;
  }

  /** Measure each button as it is now, titled or icon-only. */
  private void remember() {
    for (var e : seen.entrySet()) {
      var b = e.getKey();
      // A button without a skin has no real preferred width yet, so its slots keep NaN and titles
      // falls back to titleWidth.
      if (b.isManaged() && b.getSkin() != null) {
        e.getValue()[b.getContentDisplay() == ContentDisplay.GRAPHIC_ONLY ? 1 : 0] =
            snapSizeX(b.prefWidth(-1));
      }
    }
  }

  /** What turning a group back into titles takes: its titled widths minus its icon-only widths. */
  private double titles(List<Labeled> buttons) {
    var w = 0.0;
    for (var b : buttons) {
      if (!b.isManaged()) continue;
      var s = seen.get(b);
      // The measured difference is used only once both widths are known; until then the estimate
      // from the text stands in.
      w += s != null && !Double.isNaN(s[0]) && !Double.isNaN(s[1])
          ? s[0] - s[1]
          : titleWidth(b);
    }
    return w;
  }

  /** Width a button's title adds, from its text and font, for buttons not measured both ways yet. */
  static double titleWidth(Labeled b) {
    if (b.getText() == null || b.getText().isEmpty()) return 0;
    var t = new javafx.scene.text.Text(b.getText());
    t.setFont(b.getFont());
    // Rounding up keeps the estimate from falling short by a fraction of a pixel.
    return Math.ceil(t.getLayoutBounds().getWidth())
        + (b.getGraphic() != null ? b.getGraphicTextGap() : 0);
  }

  /** The box holding the items that fit; the others are moved into the overflow. */
  private Node box() {
    // Relies on the skin's inner box carrying the "container" style class; without it fit uses
    // zero spacing and inOverflow reports false.
    for (var n : getChildrenUnmodifiable()) if (n.getStyleClass().contains("container")) return n;
    return null;
  }

  /** Some managed item has been moved into the chevron popup. */
  public boolean inOverflow() {
    var box = box();
    if (box == null) return false;
    for (var n : getItems()) if (n.isManaged() && n.getParent() != box) return true;
    return false;
  }

  /** Sets the first spacer region back in its place, which makes the skin sort the items again. */
  private void sortAgain() {
    for (var i = 0; i < getItems().size(); i++) {
      var n = getItems().get(i);
      if (n instanceof Region && !(n instanceof javafx.scene.control.Control)) {
        // Setting an item to itself fires a list change, which is what makes the skin lay the
        // items out again.
        getItems().set(i, n);
        return;
      }
    }
  }
}
