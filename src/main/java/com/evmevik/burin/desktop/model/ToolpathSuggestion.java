package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.Tool;

/** A suggestion shown with a button that runs its action. */
public record ToolpathSuggestion(String message, String buttonTitle, ToolpathSuggestion.Action action) {

  /**
   * Sealed, so a switch over Clearance and Roughing is exhaustive; each action names the tool it
   * would use.
   */
  public sealed interface Action permits Clearance, Roughing {
    Tool tool();
  }

  public record Clearance(Tool tool) implements Action {}

  public record Roughing(Tool tool) implements Action {}
}
