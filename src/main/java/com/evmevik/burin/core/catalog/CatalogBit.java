/*
 * A recommended bit for one toolpath kind. It can produce a display name, classify a user's tool
 * list as holding the bit, a close substitute or neither, and build a purchase link that goes
 * either to a catalog URL on an Amazon host or to an Amazon search. It can also be built from the
 * toolpaths of a loaded file. Jackson reads and writes it through the nested Deser and Ser
 * classes, which delegate to fromJson and toJson.
 */
package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.bits.MakivoLinks;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** A catalog bit recommended for a toolpath kind. */
@JsonDeserialize(using = CatalogBit.Deser.class)
@JsonSerialize(using = CatalogBit.Ser.class)
public record CatalogBit(
    /** Raw value of a {@code ToolpathKind}. */
    String toolpath,
    String type,
    double diameter,
    Double angle,
    /** Optional display name. */
    String name,
    /** Why this bit fits this toolpath. */
    String note,
    /** Purchase URL; followed only when it points at an Amazon store. */
    String buy) {

  public CatalogBit(String toolpath, String type, double diameter) {
    this(toolpath, type, diameter, null, null, null, null);
  }

  /**
   * The angle is kept only for V-bits, so two non-V bits of the same kind, type and diameter are
   * equal records whatever their stored angles. recommendations relies on this to deduplicate.
   */
  public CatalogBit(ToolpathKind toolpath, Tool tool) {
    this(
        toolpath.rawValue(),
        tool.type.name(),
        tool.diameter,
        tool.type == ToolType.vBit ? tool.angle : null,
        null,
        null,
        null);
  }

  /**
   * Compares by exact, case-sensitive enum constant name; an unknown or null type string gives
   * null.
   */
  public ToolType toolType() {
    for (ToolType t : ToolType.values()) {
      if (t.name().equals(type)) {
        return t;
      }
    }
    return null;
  }

  /** Display name: the curated name when present, else a size + type fallback. */
  public String displayName() {
    if (name != null) {
      String n = ServicesText.trimSpaces(name);
      if (!n.isEmpty()) {
        return n;
      }
    }
    // Fallback example: diameter 6.35, type vBit, angle 60 gives 1/4" 60° followed by the type's
    // label.
    String size = sizeText(diameter);
    ToolType tt = toolType();
    String kind = tt != null ? tt.label() : type;
    if (angle != null && tt == ToolType.vBit) {
      return size + " " + trim(angle) + "\u00b0 " + kind;
    }
    return size + " " + kind;
  }

  /** Diameter as an inch fraction where close, e.g. {@code 3.175 -> 1/8"}, else mm. */
  static String sizeText(double mm) {
    // 6.35 mm is 16 sixty-fourths, which reduces to 1/4; 25.4 mm reduces to 1/1 and prints as 1".
    // Sizes above an inch stay improper, so 31.75 mm gives 5/4". The tolerance is 0.05 of a
    // sixty-fourth.
    double sixtyFourths = CFormat.rounded(mm / 25.4 * 64.0);
    if (sixtyFourths > 0 && Math.abs(mm / 25.4 * 64.0 - sixtyFourths) < 0.05) {
      int n = (int) sixtyFourths, d = 64;
      while (n % 2 == 0 && d > 1) {
        n /= 2;
        d /= 2;
      }
      return d == 1 ? n + "\"" : n + "/" + d + "\"";
    }
    return trim(mm) + " mm";
  }

  static String trim(double v) {
    // Whole values print with no decimals, e.g. 60; any other value prints with one decimal place.
    return v == CFormat.rounded(v) ? String.valueOf((long) v) : CFormat.fixed(v, 1);
  }

  // MARK: Matching

  public sealed interface Match permits Match.Have, Match.Similar, Match.Missing {
    record Have(Tool tool) implements Match {}

    record Similar(Tool tool) implements Match {}

    record Missing() implements Match {}
  }

  /** Whether the given tools hold this bit, a close substitute, or neither. */
  public Match match(List<Tool> tools) {
    ToolType t = toolType();
    if (t == null) {
      return new Match.Missing();
    }
    List<Tool> sameType = new ArrayList<>();
    for (Tool tool : tools) {
      if (tool.type == t) {
        sameType.add(tool);
      }
    }

    // First pass looks for an exact holding. The diameter tolerance is the larger of 0.05 mm and
    // 1%, so 6.35 gets ±0.0635. The first qualifying tool in list order wins.
    for (Tool tool : sameType) {
      if (Math.abs(tool.diameter - diameter) <= Math.max(0.05, diameter * 0.01)
          && angleOff(t, tool) <= 0.5) {
        return new Match.Have(tool);
      }
    }

    // Second pass allows a relative size error up to 25% and up to 5° of angle. Cost is the
    // relative size error plus the angle error over 90: a 6.0 tool for a 6.35 target costs about
    // 0.055. Ties keep the earlier tool.
    Tool best = null;
    double bestCost = Double.POSITIVE_INFINITY;
    for (Tool tool : sameType) {
      if (sizeOff(tool) <= 0.25 && angleOff(t, tool) <= 5.0) {
        double cost = sizeOff(tool) + angleOff(t, tool) / 90.0;
        if (cost < bestCost) {
          best = tool;
          bestCost = cost;
        }
      }
    }
    return best != null ? new Match.Similar(best) : new Match.Missing();
  }

  /** Angle mismatch only matters for V-bits. */
  private double angleOff(ToolType t, Tool tool) {
    // With no catalog angle the tool is compared with itself, giving zero.
    return t == ToolType.vBit ? Math.abs(tool.angle - (angle != null ? angle : tool.angle)) : 0.0;
  }

  private double sizeOff(Tool tool) {
    // The 0.1 floor keeps a zero catalog diameter from dividing by zero.
    return Math.abs(tool.diameter - diameter) / Math.max(diameter, 0.1);
  }

  // MARK: Buy — always an Amazon link

  /** Purchase link using the active store tag. */
  public URI buyURL() {
    return buyURL(MakivoLinks.activeTag());
  }

  public URI buyURL(String tag) {
    // The catalog URL is used only when it points at Amazon; otherwise search
    if (buy != null) {
      // A buy value that is blank, unparseable or off Amazon falls through to a search link.
      URI url = URLText.url(ServicesText.trimSpaces(buy));
      if (url != null && isAmazon(url)) {
        return MakivoLinks.tagged(url, tag);
      }
    }
    return MakivoLinks.amazonSearch(searchTerms(), tag);
  }

  String searchTerms() {
    // A curated name of 1/4" V-bit becomes CNC router 1/4 inch V-bit bit: "bit" is matched
    // case-insensitively, so the lowercase "bit" inside "V-bit" is not found.
    String q = displayName().replace("\"", " inch");
    if (!q.toLowerCase(Locale.ROOT).contains("bit")) {
      q += " bit";
    }
    if (!q.toLowerCase(Locale.ROOT).contains("router")
        && !q.toLowerCase(Locale.ROOT).contains("cnc")) {
      q = "CNC router " + q;
    }
    return q;
  }

  static final Set<String> amazonDomains =
      Set.of(
          "amazon.com",
          "amazon.ca",
          "amazon.com.mx",
          "amazon.com.br",
          "amazon.co.uk",
          "amazon.de",
          "amazon.fr",
          "amazon.it",
          "amazon.es",
          "amazon.nl",
          "amazon.se",
          "amazon.pl",
          "amazon.com.be",
          "amazon.ie",
          "amazon.com.tr",
          "amazon.ae",
          "amazon.sa",
          "amazon.eg",
          "amazon.in",
          "amazon.co.jp",
          "amazon.sg",
          "amazon.com.au",
          "amzn.to",
          "a.co");

  /** Whether the URL is an https link to an Amazon storefront or shortener. */
  public static boolean isAmazon(URI url) {
    // Only https passes; the scheme check ignores case.
    if (url.getScheme() == null || !url.getScheme().toLowerCase(Locale.ROOT).equals("https")) {
      return false;
    }
    if (url.getRawUserInfo() != null) {
      return false; // userinfo can disguise the real destination
    }
    if (url.getHost() == null) {
      return false;
    }
    String host = url.getHost().toLowerCase(Locale.ROOT);
    for (String prefix : List.of("www.", "smile.")) {
      if (host.startsWith(prefix)) {
        host = host.substring(prefix.length());
      }
    }
    return amazonDomains.contains(host);
  }

  // MARK: Recommendations for a loaded file

  /** Recommendations for the loadout, deduplicated, in loadout order. */
  public static List<CatalogBit> recommendations(List<ToolpathSpec> toolpaths) {
    // Duplicates are detected by record equality; the first occurrence keeps its position and
    // lasers are skipped.
    Set<CatalogBit> seen = new LinkedHashSet<>();
    for (ToolpathSpec s : toolpaths) {
      if (!s.tool.isLaser()) {
        seen.add(new CatalogBit(s.kind, s.tool));
      }
    }
    return new ArrayList<>(seen);
  }

  public static CatalogBit fromJson(JsonNode c) {
    return new CatalogBit(
        CatalogJson.string(c, "toolpath"),
        CatalogJson.string(c, "type"),
        CatalogJson.number(c, "diameter"),
        CatalogJson.optNumber(c, "angle"),
        CatalogJson.optString(c, "name"),
        CatalogJson.optString(c, "note"),
        CatalogJson.optString(c, "buy"));
  }

  public ObjectNode toJson() {
    // Optional fields are written only when non-null, so absent values are omitted rather than
    // written as null.
    ObjectNode o = CatalogJson.object();
    o.put("toolpath", toolpath);
    o.put("type", type);
    o.set("diameter", CatalogJson.num(diameter));
    if (angle != null) {
      o.set("angle", CatalogJson.num(angle));
    }
    if (name != null) {
      o.put("name", name);
    }
    if (note != null) {
      o.put("note", note);
    }
    if (buy != null) {
      o.put("buy", buy);
    }
    return o;
  }

  /**
   * Bound through the class's JsonDeserialize annotation so Jackson reads catalog entries with
   * fromJson.
   */
  static final class Deser extends CatalogJson.NodeDeserializer<CatalogBit> {
    Deser() {
      super(CatalogBit.class, CatalogBit::fromJson);
    }
  }

  static final class Ser extends CatalogJson.NodeSerializer<CatalogBit> {
    Ser() {
      super(CatalogBit.class, CatalogBit::toJson);
    }
  }
}
