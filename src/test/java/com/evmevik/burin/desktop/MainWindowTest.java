/*
 * Drives the desktop main window on a real JavaFX stage. Each test builds an AppModel whose
 * licence check sends its requests to a CloudTransport lambda, then waits until the model is
 * read-only and the licence sheet shows. It then acts through menu items, robot mouse events or
 * model calls, and checks the model along with the errors caught on the FX thread. Every read or
 * write of nodes and the model goes through fx, which runs the call on the FX thread and waits for
 * the result. A test must call open first and call close in finally.
 */
package com.evmevik.burin.desktop;

import com.evmevik.burin.core.CustomPost;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.benchmark.BenchmarkFixtures;
import com.evmevik.burin.core.catalog.CloudTransport;
import com.evmevik.burin.core.licensing.LeaseVerifier;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.ArraysModel;
import com.evmevik.burin.desktop.model.HookSwitch;
import com.evmevik.burin.desktop.model.PasswordResetFlow;
import com.evmevik.burin.desktop.model.TextPlacement;
import com.evmevik.burin.desktop.panels.LicenseStatus;
import com.evmevik.burin.desktop.panels.PostProcessorsDialog;
import com.evmevik.burin.desktop.platform.AppPaths;
import com.evmevik.burin.kit.Fields;
import com.evmevik.burin.kit.KeyStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.*;

/** The main window on a model, under the JavaFX toolkit (needs a display, e.g. xvfb-run). */
class MainWindowTest {

    /**
     * Test stand-in for the license server (not part of the program): it has no account for the
     * caller, so every request is refused as not signed in, or as an unknown token when one is
     * sent.
     */
    static final CloudTransport NO_ACCOUNT = r -> {
        // A request with an Authorization header gets invalid_token and one without gets
        // not_signed_in; both come back as HTTP 401 with a JSON error body.
        boolean token = r.headers().containsKey("Authorization");
        String code = token ? "invalid_token" : "not_signed_in";
        String body = "{\"error\":{\"code\":\"" + code + "\",\"message\":\"Sign in to go on.\"}}";
        return new CloudTransport.Response(401, Map.of("Content-Type", "application/json"),
                body.getBytes(StandardCharsets.UTF_8));
    };

    static {
        try {
            // Starts the toolkit once per JVM; a second call throws IllegalStateException, which
            // here only means the toolkit is already running.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyRunning) {
            // another test class started the toolkit
        }
        // Keeps the toolkit alive when a test hides its last window, so later tests in the same
        // JVM can still post to the FX thread.
        Platform.setImplicitExit(false);
    }

    /** Errors thrown on the JavaFX thread while a test runs. */
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    /**
     * Set by open on the FX thread and read by the helpers through fx; each test opens its own.
     */
    private Stage stage;
    private AppModel model;

    @Test
    void buildsOnTheModelAndWithoutALicenseShowsTheLicenseSheetOverAReadOnlyWorkspace(@TempDir Path dir)
            throws Exception {
        open(dir);
        try {
            Parent root = stage.getScene().getRoot();
            // Collects the top-level titles of every menu bar; containsAll allows menus besides
            // the four named.
            List<String> menus = fx(() -> {
                List<String> titles = new ArrayList<>();
                for (Node n : root.lookupAll(".menu-bar"))
                    for (Menu m : ((MenuBar) n).getMenus()) titles.add(m.getText());
                return titles;
            });
            assertTrue(menus.containsAll(List.of("File", "Edit", "View", "Help")), menus.toString());
            List<String> tabs = fx(() -> {
                List<String> titles = new ArrayList<>();
                for (Node n : root.lookupAll(".sidebar .segmented .toggle-button"))
                    titles.add(((ToggleButton) n).getText());
                return titles;
            });
            assertEquals(List.of("Design", "Toolpaths", "History", "Library"), tabs);
            assertNotNull(fx(() -> root.lookup(".design-canvas")));
            assertNotNull(fx(() -> root.lookup(".inspector")));

            // NO_ACCOUNT refuses every request, so the licence is unusable and the model stays
            // read-only.
            assertFalse(model.license.isUsable());
            assertTrue(model.readOnly);
            assertTrue(fx(() -> showing(LicenseStatus.title)), "the license sheet is open");
            assertTrue(errors.isEmpty(), errors.toString());
        } finally {
            close();
        }
    }

    @Test
    void everyMenuDialogOpensWithoutThrowing(@TempDir Path dir) throws Exception {
        // A project with toolpaths, opened as a file, so the export items are enabled.
        Path sign = dir.resolve("sign.burin");
        // The project file sits beside dir/app, which holds the app's own data.
        Files.write(sign, BenchmarkFixtures.signVCarve(0.1).project.encoded());
        open(dir.resolve("app"));
        try {
            // opens closes and counts the licence sheet too, so this empty trigger clears it away
            // before the menu items run.
            opens(() -> {}); // the license sheet, already up
            fx(() -> { model.openFile(sign); return null; });
            // The export items need calculated toolpaths, so this waits for canExportModel before
            // checking which items are enabled.
            waitFor(() -> fx(model::canExportModel), "toolpaths calculated");
            fx(() -> { model.selectAll(); return null; });

            // A LinkedHashMap keeps the listed order, so the triggers run and fail in that order.
            Map<String, Runnable> triggers = new LinkedHashMap<>();
            for (String item : List.of("Job Setup…", "Tool Library…", "Save G-code…", "Settings…",
                    "About Makivo", "Barcode…", "Image to Vectors…", "Optimize for CNC…", "Material Test…",
                    "Export 3D Model…", "CNC Control…", "Laser Control…")) {
                MenuItem m = fx(() -> menuItem(item));
                assertNotNull(m, item);
                assertFalse(fx(m::isDisable), item + " is enabled");
                // The item's fire is stored rather than called here, so opens can catch each
                // item's windows one trigger at a time.
                triggers.put(item, m::fire);
            }
            // The sheets the Text tool, the canvas's Array… item and the toolpath panel's buttons ask for.
            triggers.put("Text", () -> {
                // Setting a placement at the material's centre and calling changed is what asks
                // for the Text sheet.
                model.textPlacement = new TextPlacement(model.project().job.materialRect().center());
                model.changed();
            });
            triggers.put("Array", () -> ArraysModel.beginArray(model));
            triggers.put("Cut Order", () -> { model.showCutOrder = true; model.changed(); });
            triggers.put("Run Sheet", () -> { model.showRunSheet = true; model.changed(); });

            for (var t : triggers.entrySet()) {
                // Each trigger must open at least one window and leave no error on the FX thread.
                List<String> windows = opens(t.getValue());
                assertTrue(errors.isEmpty(), t.getKey() + ": " + errors);
                assertFalse(windows.isEmpty(), t.getKey() + " opened no window");
            }
        } finally {
            close();
        }
    }

    @Test
    void forgotPasswordOnTheLicenseSheetAsksForTheEmailThenSendsTheReset(@TempDir Path dir) throws Exception {
        List<String> sent = new CopyOnWriteArrayList<>();
        // Only password-reset requests are answered, with 204 and the body recorded; every other
        // request goes to NO_ACCOUNT.
        open(dir, r -> {
            if (!r.url().getPath().endsWith("/v1/auth/password-reset")) return NO_ACCOUNT.send(r);
            sent.add(new String(r.body(), StandardCharsets.UTF_8));
            return new CloudTransport.Response(204, Map.of(), new byte[0]);
        });
        try {
            Parent sheet = fx(() -> windowTitled(LicenseStatus.title).getScene().getRoot());
            // With the email field cleared, Send only shows the enterEmailFirst note and sends
            // nothing.
            fx(() -> {
                ((Hyperlink) sheet.lookup("#licenseForgot")).fire();
                ((TextField) sheet.lookup("#licenseEmail")).clear();
                ((Button) sheet.lookup("#licenseResetSend")).fire();
                return null;
            });
            assertEquals(PasswordResetFlow.enterEmailFirst, fx(() -> ((Label) sheet.lookup("#licenseResetNote")).getText()));
            fx(() -> {
                ((TextField) sheet.lookup("#licenseEmail")).setText("ada@example.com");
                ((Button) sheet.lookup("#licenseResetSend")).fire();
                return null;
            });
            // The sent headline appears only after the request's reply, so the test polls for it.
            waitFor(() -> fx(() -> sheet.lookupAll(".label").stream()
                    .anyMatch(n -> PasswordResetFlow.sentHeadline.equals(((Label) n).getText()))), "Check Your Email");
            // Exactly one request went out and it carries the typed address, so the empty attempt
            // sent none.
            assertTrue(sent.size() == 1 && sent.get(0).contains("ada@example.com"), sent.toString());
            assertTrue(errors.isEmpty(), errors.toString());
        } finally {
            close();
        }
    }

    @Test
    void draggingWithTheRectangleToolOnTheCanvasAddsOnePath(@TempDir Path dir) throws Exception {
        open(dir);
        try {
            // The workspace opened for editing behind the refused verdict: the licence sheet closed
            // as Continue Read-Only closes it, then the model unlocked by the test's own call.
            Node canvas = fx(() -> {
                ((Stage) windowTitled(LicenseStatus.title)).close();
                model.readOnly = false;
                model.setActiveToolID("rectangle");
                return stage.getScene().getRoot().lookup(".design-canvas");
            });
            int before = fx(() -> model.project().paths.size());
            // Real mouse events at screen points over the canvas, picked by the scene as a user's are.
            Robot robot = fx(Robot::new);
            // The drag starts 30% across and 40% down the canvas, converted to the screen
            // coordinates Robot uses.
            Point2D from = fx(() -> canvas.localToScreen(canvas.getLayoutBounds().getWidth() * 0.3,
                    canvas.getLayoutBounds().getHeight() * 0.4));
            fx(() -> { robot.mouseMove(from); return null; });
            // The pauses let the scene handle the move before the press, and each step before the
            // next.
            Thread.sleep(100);
            fx(() -> { robot.mousePress(MouseButton.PRIMARY); return null; });
            for (int i = 1; i <= 10; i++) {
                Thread.sleep(30);
                // Ten steps of 12 px right and 7.2 px down end the drag 120 px right and 72 px
                // down from where it started.
                double step = i * 12;
                fx(() -> { robot.mouseMove(from.add(step, step * 0.6)); return null; });
            }
            Thread.sleep(100);
            fx(() -> { robot.mouseRelease(MouseButton.PRIMARY); return null; });
            // The path is added once the release is handled, so the count is polled rather than
            // read at once.
            waitFor(() -> fx(() -> model.project().paths.size() > before), "the rectangle");
            // Exactly one new path, however many move events the drag produced.
            assertEquals(before + 1, fx(() -> model.project().paths.size()));
            assertTrue(errors.isEmpty(), errors.toString());
        } finally {
            close();
        }
    }

    @Test
    void enterInAnUneditedInspectorFieldKeepsTheShapesUnroundedPosition(@TempDir Path dir) throws Exception {
        open(dir);
        try {
            // A rectangle whose left side has more decimals than the X field shows.
            VectorPath box = new VectorPath(List.of(new Vec2(10.123456, 20), new Vec2(40, 20),
                    new Vec2(40, 30), new Vec2(10.123456, 30)), true);
            fx(() -> {
                ((Stage) windowTitled(LicenseStatus.title)).close();
                model.readOnly = false;
                model.addPaths(List.of(box));
                return null;
            });
            waitFor(() -> fx(() -> xField() != null), "the inspector's X field");
            // An ActionEvent is what Enter fires on a TextField, and here the field's text is left
            // as the inspector filled it.
            fx(() -> { xField().fireEvent(new ActionEvent()); return null; });
            // The left edge must still match to within 1e-9.
            assertEquals(10.123456, fx(() -> model.project().paths.get(0).bounds().minX()), 1e-9);
            assertTrue(errors.isEmpty(), errors.toString());
        } finally {
            close();
        }
    }

    @Test
    void aPostEditedAfterASaveCanBeSavedAgain(@TempDir Path dir) throws Exception {
        open(dir);
        try {
            // Adds a post made from the first template; its postID opens the dialog and its id
            // reads the post back from the model.
            CustomPost post = fx(() -> model.customPosts.add(CustomPost.fromTemplate(CustomPost.templates.get(0))));
            // Posted without waiting for show to return; the window is then polled for by title.
            Platform.runLater(() -> PostProcessorsDialog.show(null, model, post.postID()));
            waitFor(() -> fx(() -> showing("Post Processors")), "the post processors window");
            String stored = fx(() -> {
                Parent root = windowTitled("Post Processors").getScene().getRoot();
                Button save = (Button) root.lookupAll(".button").stream()
                        .filter(n -> "Save".equals(((Button) n).getText())).findFirst().orElseThrow();
                ((TextArea) root.lookup(".wrapping-field")).setText("Mine A");
                save.fire();
                // The name field is looked up again, in the editor the window shows now.
                root.applyCss();
                ((TextArea) root.lookup(".wrapping-field")).setText("Mine B");
                save.fire();
                // Read back from the model by the post's id; Mine B shows the second save took.
                return model.customPosts.post(post.id).name;
            });
            assertEquals("Mine B", stored);
            assertTrue(errors.isEmpty(), errors.toString());
        } finally {
            close();
        }
    }

    @Test
    void aModelMadeDeeperThanTheMaterialGetsTheInspectorsWarning(@TempDir Path dir) throws Exception {
        Path relief = dir.resolve("relief.burin");
        Files.write(relief, BenchmarkFixtures.relief3DFinish(0.1).project.encoded());
        open(dir.resolve("app"));
        try {
            fx(() -> {
                ((Stage) windowTitled(LicenseStatus.title)).close();
                model.readOnly = false;
                model.openFile(relief);
                return null;
            });
            waitFor(() -> fx(() -> model.project().models.size() == 1), "the relief");
            fx(() -> { model.selectAll(); return null; });
            // The Depth label appears only once the selection reaches the inspector.
            waitFor(() -> fx(() -> inspectorShows("Depth")), "the model's depth field");
            // Sets the depth 5 beyond the job's thickness, so a 12 mm sheet gets 17.
            fx(() -> { model.setModelDepth(model.selectedModel().id, model.project().job.thickness + 5); return null; });
            assertTrue(fx(() -> inspectorShows("Deeper than the material")));
            assertTrue(errors.isEmpty(), errors.toString());
        } finally {
            close();
        }
    }

    /**
     * True if any inspector label's text begins with start; labels with null text are skipped.
     */
    private boolean inspectorShows(String start) {
        for (Node n : stage.getScene().getRoot().lookupAll(".inspector .label"))
            if (((Label) n).getText() != null && ((Label) n).getText().startsWith(start)) return true;
        return false;
    }

    /** The inspector's X field, once the panel shows the selection. */
    private TextField xField() {
        // Finds the label reading X and returns the text field of the NumberField that holds it;
        // null until the inspector shows a selection.
        for (Node n : stage.getScene().getRoot().lookupAll(".inspector .form-label"))
            if ("X".equals(((Label) n).getText())) return ((Fields.NumberField) n.getParent()).field();
        return null;
    }

    private void open(Path dir) throws Exception {
        open(dir, NO_ACCOUNT);
    }

    /** Builds the window on a model with the license check running, and waits for its verdict. */
    private void open(Path dir, CloudTransport transport) throws Exception {
        fx(() -> {
            // Set on the FX thread itself, so exceptions thrown there land in errors, which every
            // test asserts empty.
            Thread.currentThread().setUncaughtExceptionHandler((th, e) -> errors.add(e));
            // Background licence work runs on daemon threads, which can't keep the JVM from
            // exiting.
            HookSwitch license = new HookSwitch(URI.create("http://127.0.0.1:9/"), KeyStore.inMemory(),
                    transport, Platform::runLater, Executors.newCachedThreadPool(r -> {
                        Thread th = new Thread(r, "test-license");
                        th.setDaemon(true);
                        return th;
                    }), Instant::now, LeaseVerifier.KEYS);
            license.start();
            model = new AppModel(null, new AppPaths(dir), Platform::runLater, license);
            stage = new Stage();
            new MainWindow(stage, model);
            model.startLicensing();
            stage.show();
            return null;
        });
        // Returns only once the refused verdict has made the model read-only and brought up the
        // licence sheet.
        waitFor(() -> fx(() -> model.readOnly && showing(LicenseStatus.title)), "the license verdict");
    }

    private void close() throws Exception {
        fx(() -> {
            // Stops the licence timer, then hides windows from a copy of the list, since hiding a
            // window changes Window.getWindows().
            model.license.stopTimer();
            for (Window w : List.copyOf(Window.getWindows())) w.hide();
            return null;
        });
    }

    /** Runs the trigger on the JavaFX thread, then closes every window it opened; their titles. */
    private List<String> opens(Runnable trigger) throws Exception {
        // Windows already up are left alone, except the licence sheet: it is taken out of before,
        // so opens closes and counts it like a new window.
        Set<Window> before = fx(() -> new HashSet<>(Window.getWindows()));
        before.remove(fx(() -> windowTitled(LicenseStatus.title)));
        // Posted, not waited on: a dialog's own event loop keeps the trigger from returning.
        Platform.runLater(trigger);
        List<String> titles = new ArrayList<>();
        // quiet marks when a window last closed; end caps the whole wait at 20 seconds.
        long quiet = System.nanoTime(), end = quiet + TimeUnit.SECONDS.toNanos(20);
        while (System.nanoTime() < end) {
            Thread.sleep(50);
            List<String> closed = fx(() -> {
                List<String> out = new ArrayList<>();
                for (Window w : List.copyOf(Window.getWindows())) {
                    // Only Stages that are showing and weren't up before are counted and hidden.
                    if (before.contains(w) || !(w instanceof Stage s) || !s.isShowing()) continue;
                    out.add(String.valueOf(s.getTitle()));
                    s.hide();
                }
                return out;
            });
            if (!closed.isEmpty()) {
                titles.addAll(closed);
                quiet = System.nanoTime();
            } else if (!titles.isEmpty() && System.nanoTime() - quiet > TimeUnit.MILLISECONDS.toNanos(150)) {
                break;
            }
        }
        return titles;
    }

    private MenuItem menuItem(String title) {
        for (Node n : stage.getScene().getRoot().lookupAll(".menu-bar"))
            for (Menu m : ((MenuBar) n).getMenus()) {
                MenuItem found = find(m, title);
                if (found != null) return found;
            }
        return null;
    }

    private static MenuItem find(Menu menu, String title) {
        for (MenuItem i : menu.getItems()) {
            if (title.equals(i.getText())) return i;
            // Searches submenus depth-first, returning the first item whose text matches.
            if (i instanceof Menu sub && find(sub, title) != null) return find(sub, title);
        }
        return null;
    }

    private static Window windowTitled(String title) {
        for (Window w : Window.getWindows())
            if (w instanceof Stage s && s.isShowing() && title.equals(s.getTitle())) return w;
        return null;
    }

    private static boolean showing(String title) {
        return windowTitled(title) != null;
    }

    /**
     * Polls every 50 ms and fails after 20 seconds; the condition runs on the calling thread, so
     * conditions wrap their reads in fx.
     */
    private static void waitFor(Callable<Boolean> condition, String what) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.call()) {
            assertTrue(System.nanoTime() < end, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /**
     * Blocks for the result; an exception on the FX thread comes back wrapped in an
     * ExecutionException. Called from the FX thread, it would wait on itself until the 20-second
     * timeout.
     */
    private static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(call.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(20, TimeUnit.SECONDS);
    }
}
