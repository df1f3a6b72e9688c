package com.evmevik.burin.desktop;

import java.util.function.Consumer;

import javafx.application.Application;
import javafx.application.Platform;

/** Entry point. */
public final class Main {
  private Main() {}

  public static void main(String[] args) {
    // `--self-test` / `--version` are handled before the app launches.
    if (SelfTest.handles(args)) return;
    // Force GPU rendering unless explicitly overridden.
    if (System.getProperty("prism.forceGPU") == null) {
      // Set before launch because Prism reads it when the toolkit starts.
      System.setProperty("prism.forceGPU", "true");
    }
    installOpenFileHandler();
    Application.launch(BurinApp.class, args);
  }

  // Files handed over by the OS on macOS through the AWT Desktop open-file
  // handler; they are queued until the app registers where they should go.
  private static final java.util.List<java.nio.file.Path> pendingOpen = new java.util.ArrayList<>();
  private static Consumer<java.util.List<java.nio.file.Path>> openTarget;

  // The save gate for quitting. Checked on the JavaFX thread by the quit handler.
  static volatile java.util.function.BooleanSupplier quitCheck;

  private static void installOpenFileHandler() {
    // The AWT open-file and quit handlers are installed only on macOS; setting
    // burin.openFileHandler=false skips them there as well.
    if (!System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac"))
        return;
    if ("false".equals(System.getProperty("burin.openFileHandler"))) return;
    try {
      if (!java.awt.Desktop.isDesktopSupported()) return;
      var desktop = java.awt.Desktop.getDesktop();
      if (!desktop.isSupported(java.awt.Desktop.Action.APP_OPEN_FILE)) return;
      desktop.setOpenFileHandler(event -> {
        var paths = new java.util.ArrayList<java.nio.file.Path>();
        for (java.io.File f : event.getFiles()) paths.add(f.toPath());
        openFiles(paths);
      });
      // Route the system quit through quitCheck so it can be cancelled.
      if (desktop.isSupported(java.awt.Desktop.Action.APP_QUIT_HANDLER)) {
        desktop.setQuitHandler(
            (event, response) ->
                Platform.runLater(
                    () -> {
                      var ask = quitCheck;
                      // Runs on the FX thread because quitCheck may touch UI state; with no gate
                      // registered, quit always proceeds.
                      if (ask != null && !ask.getAsBoolean()) response.cancelQuit();
                      else response.performQuit();
                    }));
      }
    } catch (RuntimeException | Error e) {
      // AWT Desktop is best effort; never let it block startup.
    }
  }

  /**
   * Queues files opened by the OS, delivering them immediately when a target is
   * already registered.
   */
  static synchronized void openFiles(java.util.List<java.nio.file.Path> paths) {
    // Called on the AWT thread; synchronized with openFilesWith so files arriving before
    // registration are queued, not lost.
    pendingOpen.addAll(paths);
    flushOpenFiles();
  }

  /** Registers the receiver and delivers anything queued. */
  static synchronized void openFilesWith(
      Consumer<java.util.List<java.nio.file.Path>> target) {
    openTarget = target;
    flushOpenFiles();
  }

  private static void flushOpenFiles() {
    if (openTarget == null || pendingOpen.isEmpty()) return;
    // Copies and clears before delivery, so each file is delivered once even if the target
    // re-enters openFiles.
    var paths = java.util.List.copyOf(pendingOpen);
    pendingOpen.clear();
    openTarget.accept(paths);
  }
}
