package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.bits.BitAdvisor;
import com.evmevik.burin.core.bits.MyTools;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Toasts, the bit advisor's context and runs, applying a suggested bit, and the notice for tools
 * added to the library.
 */
public final class BitAdvice {
    public static final String associateTagKey = "links.amazonAssociateTag";

    private BitAdvice() {}

    /** A self-clearing note. */
    public record Toast(UUID id, String text, String symbol, String detail) {}

    /** How many advisor runs are in flight. */
    public static final AtomicInteger running = new AtomicInteger();

    /** How long a toast stays before it clears itself. */
    public static final double toastSeconds = 8.0;

    /** Self-clearing toast timers. */
    private static final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        // Daemon, so pending toast timers never keep the app running on exit.
        Thread t = new Thread(r, "toast-timer"); t.setDaemon(true); return t;
    });

    /**
     * Show a self-clearing toast. The timer checks the id so a replaced toast's timer never clears
     * the newer one.
     */
    public static void showToast(AppModel m, String text, String symbol, String detail) {
        Toast t = new Toast(UUID.randomUUID(), text, symbol, detail);
        m.toast = t;
        m.changed();
        // The clear runs on the UI thread, where toast is read and written.
        timers.schedule(() -> m.ui.execute(() -> {
            // Only the toast this timer was made for is cleared; a newer one stays.
            if (m.toast != null && m.toast.id().equals(t.id())) { m.toast = null; m.changed(); }
        }), (long) (toastSeconds * 1000), TimeUnit.MILLISECONDS);
    }

    /**
     * The advisor's context: copies of the user's own tools and of the grouped tools for the material.
     */
    public static BitAdvisor.Context advisorContext(AppModel m) {
        List<Tool> lib = new ArrayList<>();
        for (Tool t : MyTools.tools(m.toolLibrary.tools())) lib.add(t.copy());
        // Only grouped tools from the material list are added.
        for (Tool t : m.toolsForMaterialOrAll()) if (t.group != null) lib.add(t.copy());
        return new BitAdvisor.Context(lib);
    }

    /**
     * Ask the advisor about a cut on a background thread. The result is dropped if the cut, its paths
     * or the job settings changed since the snapshot.
     */
    public static void adviseBit(AppModel m, ToolpathSpec spec, ToolpathResult result) {
        // The project, tool context and spec are copied before the thread starts so the advisor
        // never sees later edits.
        Project snapshot = m.project().copy();
        BitAdvisor.Context context = advisorContext(m);
        ToolpathSpec s = spec.copy();
        // Counted before the thread starts; every path below decrements once, either on failure or
        // on the UI thread.
        running.incrementAndGet();
        Thread t = new Thread(() -> {
            List<BitAdvisor.Finding> findings;
            try {
                findings = BitAdvisor.advise(s, snapshot, result, context);
            } catch (RuntimeException e) {
                // A failed run is dropped quietly.
                running.decrementAndGet();
                return;
            }
            m.ui.execute(() -> {
                running.decrementAndGet();
                ToolpathSpec now = m.toolpath(s.id);
                if (now == null || !m.sameInputs(now, s)) return; // gone or changed since
                // The advised paths and the job settings (without machines) must be unchanged.
                if (!m.project().paths(s.pathIDs).equals(snapshot.paths(s.pathIDs))) return;
                if (!m.project().job.withoutMachines().equals(snapshot.job.withoutMachines())) return;
                // A fresh reading replaces the last; an empty one clears it.
                if (findings.isEmpty()) m.bitAdvice.remove(s.id);
                else m.bitAdvice.put(s.id, findings);
                m.changed();
            });
        }, "bit-advisor");
        t.setDaemon(true);
        // Low priority so advice never competes with editing.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** Set the cut with id {@code specID} to the given tool in one undoable edit, then recompute it. */
    public static void useBit(AppModel m, Tool tool, UUID specID) {
        ToolpathSpec s = m.toolpath(specID);
        if (s == null) return;
        Tool copy = tool.copy();
        // Each matching cut gets its own copy of the tool, so no two cuts share one instance.
        m.mutate("Change bit", p -> { for (ToolpathSpec x : p.toolpaths) if (x.id.equals(specID)) x.tool = copy.copy(); });
        // Recomputed after the edit so the cut reflects the new bit.
        m.compute(specID);
    }

    /**
     * Show a toast for tools added to the library, listing their names. No toast when there is no
     * notice.
     */
    public static void noticeAdded(AppModel m, List<Tool> added) {
        String notice = MyTools.addedNotice(added);
        if (notice == null) return;
        List<String> names = new ArrayList<>();
        for (Tool t : added) names.add(t.name);
        showToast(m, notice, "plus.circle", String.join("\n", names));
    }
}
