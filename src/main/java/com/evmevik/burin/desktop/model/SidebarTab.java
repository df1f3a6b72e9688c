package com.evmevik.burin.desktop.model;

import java.util.Locale;

/** The tabs of the sidebar. */
public enum SidebarTab {
  design("Design"),
  toolpaths("Toolpaths"),
  history("History"),
  library("Library");

  public final String rawValue;

  SidebarTab(String rawValue) { this.rawValue = rawValue; }

  /** Looks a tab up by name or raw value, case-insensitively; the labels "ai", "assistant" and
   *  "chat" map to {@link #design}. {@code null} for anything else. */
  public static SidebarTab fromRawValue(String name) {
    if (name == null) return null;
    String n = name.strip();
    for (SidebarTab t : values()) {
      if (t.name().equalsIgnoreCase(n) || t.rawValue.equalsIgnoreCase(n)) return t;
    }
    // Checked only after no tab matched, so these aliases never shadow a real tab name.
    return switch (n.toLowerCase(Locale.ROOT)) {
      case "ai", "chat", "assistant" -> design;
      default -> null;
    };
  }
}
