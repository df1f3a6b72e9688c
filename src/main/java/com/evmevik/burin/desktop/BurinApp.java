package com.evmevik.burin.desktop;

import com.evmevik.burin.core.SplashPolicy;
import com.evmevik.burin.desktop.library.Links;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.LaunchHooks;
import com.evmevik.burin.desktop.model.HookSwitch;
import com.evmevik.burin.desktop.platform.AppPaths;
import com.evmevik.burin.desktop.platform.ImageIODecoder;
import com.evmevik.burin.desktop.platform.JSerialCommProvider;
import com.evmevik.burin.desktop.platform.JmDNSDiscovery;
import com.evmevik.burin.desktop.platform.Preferences;
import com.evmevik.burin.desktop.platform.SecretStores;
import com.evmevik.burin.kit.KeyStore;
import com.evmevik.burin.plugin.vectortools.VectorToolsSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.stage.Stage;
import javafx.stage.Window;

/** JavaFX entry. Wires the platform hooks, crash logging, secret store, licensing, the splash
 *  and the workspace window, and opens a file given at launch. */
public final class BurinApp extends Application {

    private AppModel model;

    /** Installs the platform implementations: serial ports, image decoding and network discovery. */
    static void installPlatformHooks() {
        JSerialCommProvider.install();
        ImageIODecoder.install();
        JmDNSDiscovery.install();
    }

    /** Installs the platform's default secret store under the app folder for every {@link KeyStore} caller. */
    static void installSecretStore(AppPaths paths) {
        KeyStore.install(SecretStores.platformDefault(paths.root));
    }

    /** Backs the Vector Tools plugin settings with {@link Preferences}' JSON values; a null value
     *  removes the key. */
    static void installPluginSettings(Preferences prefs) {
        VectorToolsSettings.install(new VectorToolsSettings.Store() {
            public Object get(String key) { return prefs.json(key, Object.class); }
            public void set(String key, Object value) {
                // Storing null would leave a JSON null under the key, so a null value deletes the
                // key instead and a later get sees it as absent.
                if (value == null) prefs.remove(key); else prefs.setJSON(key, value);
            }
        });
    }

    @Override public void start(Stage stage) {
        installPlatformHooks();
        // Theme for every window, including dialogs built later.
        Theme.applyToEveryWindow();
        AppPaths prefetched = AppPaths.user();
        // Crash logging comes before the rest of the startup work.
        CrashLog.install(CrashLog.defaultFile(prefetched.root));
        // The default handler does not reach a thread that sets its own, so the FX thread gets the
        // same handler explicitly.
        Thread.currentThread().setUncaughtExceptionHandler(CrashLog.handler());
        // Optional stack watch on this thread, enabled by BURIN_FX_STACK_WATCH=<frames>.
        String watch = System.getenv("BURIN_FX_STACK_WATCH");
        // Only a plain run of digits enables the watch; a blank, signed or non-numeric value is
        // ignored rather than failing the parse.
        if (watch != null && watch.strip().matches("\\d+")) {
            CrashLog.watchStack(Thread.currentThread(), Integer.parseInt(watch.strip()));
        }

        // The files are prefetched while the splash comes up, before the model that reads them is
        // built.
        AppModel.prefetchFiles(prefetched);
        // The secret store must be installed before anything reads a credential.
        installSecretStore(prefetched);
        // License callbacks are posted through Platform.runLater so they land on the FX thread.
        HookSwitch license = new HookSwitch(Platform::runLater);
        license.start();
        Splash splash = Splash.start(SplashPolicy.current());
        // The workspace is built once the splash has painted; a failure there is reported
        // and the app exits.
        splash.afterPainted(() -> {
            try { openMainWindow(stage, prefetched, license, splash); }
            catch (RuntimeException | Error e) {
                // Error is caught as well as RuntimeException, so a failure such as a stack
                // overflow while building the window still ends in a clean exit rather than a lone
                // splash.
                System.err.println("Makivo couldn't open its window: " + e);
                e.printStackTrace();
                Platform.exit();
            }
        });
    }

    /** Builds the model and the main window, starts the background services and runs the
     *  launch steps once licensed. */
    private void openMainWindow(Stage stage, AppPaths prefetched, HookSwitch license,
                                Splash splash) {
        LaunchHooks.applyBudget(System.getenv());
        // The model is created on the FX thread, and its callbacks are posted back to it through
        // Platform.runLater.
        model = new AppModel(null, prefetched, Platform::runLater, license);
        model.pasteboard = new FxPasteboard();
        installPluginSettings(model.defaults);
        // Page opens go through the host services.
        Links.opener = uri -> getHostServices().showDocument(uri.toString());

        MainWindow window = new MainWindow(stage, model);
        model.startLicensing();
        // The splash is told the main window is ready only after the stage is showing.
        stage.show();
        splash.mainWindowReady();

        // Window focus drives the foreground/background hooks of the synced services.
        watchFocus(() -> { model.license.refresh(); model.syncedPrefs.cameToForeground();
                           model.toolSync.cameToForeground();
                           model.cloudFiles.cameToForeground(); },
                   () -> { model.syncedPrefs.wentToBackground();
                           model.toolSync.wentToBackground();
                           model.cloudFiles.wentToBackground(); });
        // Registered before the services start so the initial state lands first.
        watchVisibility(model.cloudFiles::setAllWindowsHidden);

        // The services start only after the focus and visibility watches are in place, so none
        // misses its first state.
        model.toolSync.start();
        model.cloudFiles.start();
        model.customPosts.start();
        model.syncedPrefs.start();
        model.liveEvents.start();
        // Account changes are passed on to the account-bound services.
        model.license.addAccountListener(() -> {
            model.syncedPrefs.accountChanged(model.license.user);
            model.toolSync.accountChanged();
            model.cloudFiles.accountChanged();
            model.liveEvents.accountChanged();
        });

        // No environment fallback is passed, so only a launch argument can name a file to open.
        String open = openAtLaunch(getParameters().getUnnamed(), null);
        // The launch steps run only once licensed.
        model.license.whenLicensed(() -> Platform.runLater(() -> {
            model.launchSteps(open != null ? Path.of(open) : null, System.getenv());
            LaunchUI.run(window, model, System.getenv());
        }));
    }

    /** Watches the focus of every window, including ones added later: a window gaining focus
     *  runs {@code cameToForeground}, one losing it runs {@code wentToBackground}. Removed
     *  windows lose the listener. */
    static void watchFocus(Runnable cameToForeground, Runnable wentToBackground) {
        ChangeListener<Boolean> focus = (obs, was, now) -> {
            // Every window's focus change fires this, so moving focus between two app windows runs
            // wentToBackground and then cameToForeground.
            if (now) cameToForeground.run(); else wentToBackground.run();
        };
        // Windows that exist already get the listener here; the list listener only covers later
        // ones.
        for (javafx.stage.Window w : javafx.stage.Window.getWindows()) w.focusedProperty().addListener(focus);
        Window.getWindows().addListener((ListChangeListener.Change<? extends Window> c) -> {
            while (c.next()) {
                c.getAddedSubList().forEach(w -> w.focusedProperty().addListener(focus));
                c.getRemoved().forEach(w -> w.focusedProperty().removeListener(focus));
            }
        });
    }

    /** Reports {@code allHidden.accept(true)} when no stage is showing and un-iconified, and
     *  {@code false} otherwise. Re-evaluated whenever a stage's showing or iconified flag changes
     *  and whenever windows are added or removed. */
    static void watchVisibility(Consumer<Boolean> allHidden) {
        Runnable report = () -> {
            boolean any = false;
            for (Window w : Window.getWindows())
                if (w instanceof Stage s && s.isShowing() && !s.isIconified()) { any = true; break; }
            allHidden.accept(!any);
        };
        InvalidationListener changed = o -> report.run();
        Consumer<Window> follow = w -> {
            if (!(w instanceof Stage s)) return;
            s.showingProperty().addListener(changed);
            s.iconifiedProperty().addListener(changed);
        };
        for (Window w : Window.getWindows()) follow.accept(w);
        Window.getWindows().addListener((ListChangeListener.Change<? extends Window> c) -> {
            while (c.next()) {
                c.getAddedSubList().forEach(follow);
                for (Window w : c.getRemoved()) if (w instanceof Stage s) {
                    // A removed stage is no longer watched.
                    s.showingProperty().removeListener(changed);
                    s.iconifiedProperty().removeListener(changed);
                }
            }
            // Runs once per list change, after every added and removed window has been handled.
            report.run();
        });
        // Reports the current state at once, before any window changes.
        report.run();
    }

    /** First launch argument that doesn't start with "-" and names an existing file; otherwise
     *  {@code env} when it is non-empty, else null. */
    static String openAtLaunch(List<String> args, String env) {
        // Arguments starting with "-" are treated as options; a path that does not exist is
        // skipped and the next one tried.
        for (String a : args) if (!a.startsWith("-") && Files.exists(Path.of(a))) return a;
        // An empty env string counts as unset.
        return (env != null && !env.isEmpty()) ? env : null;
    }

    public static void main(String[] args) {
        launch(args);
    }
}
