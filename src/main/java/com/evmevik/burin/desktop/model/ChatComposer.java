package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Units;

/**
 * The chat panel's pure decisions: which key sends, what the field says and holds, when
 * sending is allowed, what the consent notice says. The window keeps the widgets; the
 * rules live here. No JavaFX.
 */
public final class ChatComposer {

  private ChatComposer() {}

  /** What a key press means for the composer. */
  public enum Key {
    send,
    newline,
    none
  }

  /** Enter sends; Shift/Alt-Enter inserts a newline; ⌘/Ctrl-Enter sends. Anything that is
   * not Enter does nothing here. */
  public static Key key(boolean enter, boolean shift, boolean alt, boolean commandOrControl) {
    if (!enter) {
      return Key.none;
    }
    // Command or Control sends even with Shift or Alt held.
    if (commandOrControl) {
      return Key.send;
    }
    // Enter alone sends; Shift or Alt turns it into a newline.
    return shift || alt ? Key.newline : Key.send;
  }

  /** The field's hint — naming the selection when there is one. */
  public static final String placeholder = "Ask Makivo to draw or change something…";

  public static String placeholder(boolean hasSelection) {
    return hasSelection ? selectionPlaceholder : placeholder;
  }

  public static final String selectionPlaceholder = "Ask about the selection…";

  /** The chip that names the selection's size; null when there is no selection. */
  public static String selectionChip(
      Rect2 bounds, boolean hasSelection, Units units) {
    // An empty bounding box gives no chip, even with a selection.
    if (!hasSelection || bounds == null || bounds.isEmpty()) {
      return null;
    }
    return "Selection · "
        + units.format(bounds.width())
        + " × "
        + units.format(bounds.height())
        + " "
        + units.abbreviation();
  }

  /** First-run: the empty panel's call to action that opens the setup sheet. */
  public static final String needsSetup = "Chat needs an AI provider.";

  public static final String setUp = "Set Up…";
  public static final String continueTitle = "Continue";

  /** The field is locked out while a reply is being made. */
  public static boolean fieldEnabled(boolean noticeAccepted, boolean running) {
    return noticeAccepted && !running;
  }

  /** Send needs an accepted notice, an idle request, and something to send. */
  public static boolean canSend(String text, int attachments, boolean noticeAccepted,
      boolean running) {
    // Whitespace alone does not count as text; one attachment is enough to send.
    return noticeAccepted
        && !running
        && ((text != null && !text.strip().isEmpty()) || attachments > 0);
  }

  /** The disclosure, naming the provider the request will go to. */
  public static String notice(String providerName) {
    return "Your requests, the files you attach, a summary of the design and (if you choose)"
        + " a picture of the material are sent to "
        + (providerName != null ? providerName : "the provider you pick")
        + ", using your own account. Nothing is sent until you send a message.";
  }

  /** The composer's menu: shown once configured, before a first message, and only while
   * docked. */
  public static boolean composerMenuShown(boolean configured, boolean hasMessages) {
    // Without a floating flag the panel counts as docked.
    return composerMenuShown(configured, hasMessages, false);
  }

  public static boolean composerMenuShown(boolean configured, boolean hasMessages,
      boolean floating) {
    // Hidden while floating, whatever the rest.
    return configured && !hasMessages && !floating;
  }

  /** The chat header's menu, when docked: shown only when there are messages. */
  public static boolean headerMenuShown(boolean hasMessages) {
    // Without a floating flag the panel counts as docked, so messages alone decide.
    return headerMenuShown(hasMessages, false);
  }

  /** The header's name and menu labels. */
  public static final String header = "Chat";
  public static final String makeToolpaths = "Make Toolpaths for These";
  public static final String makeToolpathsHelp =
      "Drafts a toolpath for each kind of cut this reply drew; "
          + "you review each one in the editor";
  public static final String hideMessages = "Hide Messages";
  public static final String showMessages = "Show Messages";
  public static final String options = "Chat Options";

  /** The header's menu: always while floating, otherwise only when there are messages. */
  public static boolean headerMenuShown(boolean hasMessages, boolean floating) {
    return floating || hasMessages;
  }

  /** The send control's names: Send, and Stop while a reply is being made. */
  public static final String send = "Send";
  public static final String stop = "Stop";

  // Float/Dock: each control names what it will do.
  public static final String floatTitle = "Float";
  public static final String floatHelp = "Open the chat in its own floating panel";
  public static final String dock = "Dock";
  public static final String dockHelp = "Put the chat back under the design tools";
  /** The menu items and the floating panel's labels. */
  public static final String floatChat = "Float Chat";
  public static final String dockChat = "Dock Chat";
  public static final String floatingRow = "Chat is floating.";
  public static final String floatingTitle = "Chat";

  /** The 3D relief wording. */
  public static final String reliefPrefill = "Make a 3D relief of ";
  public static final String depthMap = "Depth map (white is high)";
  public static final String smoothSurface = "Smooth the surface";
  public static final String useRelief = "Use this relief…";
  public static final String preparingRelief = "Preparing…";
  public static final String useReliefHelp = "Choose the relief's size and depth";
  /** The caution shown with AI-made depth maps. */
  public static final String reliefCaution =
      "AI depth maps are artistic guesses, not measured heights: shading can turn into bumps and dips. Check the 3D Preview before cutting. For exact repeating patterns such as basket weave, use the Texture toolpath.";

  /** The field's height in lines, between one and five. */
  public static int visibleLines(int lines) {
    // For example 0 gives 1 and 8 gives 5.
    return Math.max(1, Math.min(5, lines));
  }
}
