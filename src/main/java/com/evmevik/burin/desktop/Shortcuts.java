package com.evmevik.burin.desktop;

import java.util.List;

/** Keyboard accelerator strings. */
public final class Shortcuts {
  private Shortcuts() {}

  public static final String newJob = "Shortcut+N";
  public static final String open = "Shortcut+O";
  public static final String importVectors = "Shortcut+I";
  public static final String save = "Shortcut+S";
  public static final String saveAs = "Shortcut+Shift+S";
  public static final String undo = "Shortcut+Z";
  public static final String redo = "Shortcut+Shift+Z";
  public static final String cut = "Shortcut+X";
  public static final String copy = "Shortcut+C";
  public static final String paste = "Shortcut+V";
  public static final String duplicate = "Shortcut+D";
  public static final String selectAll = "Shortcut+A";
  public static final String group = "Shortcut+G";
  public static final String ungroup = "Shortcut+Shift+G";
  public static final String zoomIn = "Shortcut+Equals";
  public static final String zoomOut = "Shortcut+Minus";
  public static final String zoomToFit = "Shortcut+0";
  public static final String showDimensions = "Shortcut+Alt+D";
  /**
   * These strings use the JavaFX KeyCombination syntax, where Shortcut means Cmd on macOS and Ctrl
   * elsewhere.
   */
  public static final String hideSidebar = "Shortcut+Alt+Open Bracket";
  public static final String hideInspector = "Shortcut+Alt+Close Bracket";

  /** True when running on macOS. */
  public static boolean isMac() {
    return isMac(System.getProperty("os.name", ""));
  }

  static boolean isMac(String osName) {
    return osName.toLowerCase(java.util.Locale.ROOT).contains("mac");
  }

  /** The delete accelerator: Shortcut+Backspace on macOS, else the Delete key. */
  public static String delete(boolean mac) {
    return mac ? "Shortcut+Backspace" : "Delete";
  }

  /** Every accelerator string the app binds. */
  static List<String> all(boolean mac) {
    // Order has no meaning; delete and quit depend on the platform, so they are resolved per call.
    return List.of(
        newJob, open, importVectors, save, saveAs, undo, redo, cut, copy, paste, duplicate,
        selectAll, group, ungroup, zoomIn, zoomOut, zoomToFit, showDimensions, hideSidebar,
        hideInspector, delete(mac), quit(mac));
  }

  /** The quit accelerator spelled for the running platform. */
  public static String quit(boolean mac) {
    // On macOS Shortcut resolves to Cmd, giving Cmd+Q; elsewhere it is spelled as Ctrl+Q.
    return mac ? "Shortcut+Q" : "Ctrl+Q";
  }

  /** An additional accelerator for undo ({@code redo == false}) or redo. */
  public record Extra(String keys, boolean redo) {}

  /**
   * Additional undo/redo accelerators: on macOS the Ctrl forms of undo and redo
   * plus Ctrl+Y; elsewhere Ctrl+Y for redo.
   */
  public static List<Extra> extraUndoRedo(boolean mac) {
    // On macOS the main undo/redo use Cmd, so the Ctrl forms are added; elsewhere Ctrl+Z is
    // already the primary, leaving only Ctrl+Y.
    return mac
        ? List.of(
            new Extra("Ctrl+Z", false), new Extra("Ctrl+Shift+Z", true), new Extra("Ctrl+Y", true))
        : List.of(new Extra("Ctrl+Y", true));
  }
}
