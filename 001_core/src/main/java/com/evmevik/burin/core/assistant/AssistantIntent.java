/*
 * Maps each assistant intent to the string used on the wire. Jackson writes rawValue and reads it
 * back through decode, which throws for a string that matches no constant; label gives the text
 * shown to users.
 */
package com.evmevik.burin.core.assistant;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** Assistant intent with its on-the-wire value. */
public enum AssistantIntent {
  cutThrough("cut_through"),
  vcarve("vcarve"),
  pocket("pocket"),
  onLine("on_line"),
  texture("texture"),
  none("none");
  public final String rawValue;

  AssistantIntent(String rawValue) {
    this.rawValue = rawValue;
  }

  @JsonValue
  public String rawValue() {
    return rawValue;
  }

  /**
   * Scans the constants in order and returns null when none matches; a null raw also gives null,
   * because String.equals(null) is false.
   */
  public static AssistantIntent fromRawValue(String raw) {
    for (AssistantIntent i : values()) {
      if (i.rawValue.equals(raw)) {
        return i;
      }
    }
    return null;
  }

  @JsonCreator
  public static AssistantIntent decode(String raw) {
    AssistantIntent i = fromRawValue(raw);
    if (i == null) {
      throw new IllegalArgumentException("Unknown AssistantIntent \"" + raw + "\"");
    }
    return i;
  }

  public String label() {
    return switch (this) {
      case cutThrough -> "Cut through";
      case vcarve -> "V-carve";
      case pocket -> "Pocket";
      case onLine -> "On the line";
      case texture -> "Texture";
      case none -> "None";
    };
  }
}
