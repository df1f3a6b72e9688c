package com.evmevik.burin.core.machine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** What a session said in a test: its events and console lines, with waits for the one expected. */
final class Heard implements Consumer<GrblConnection.Event> {
    /**
     * Copy-on-write lists let await iterate while the session's thread appends.
     */
    final List<GrblConnection.Event> events = new CopyOnWriteArrayList<>();
    final List<ConsoleEntry> console = new CopyOnWriteArrayList<>();

    static Heard on(MachineSession session) {
        Heard h = new Heard();
        session.onEvent(h);
        session.addConsoleListener(h.console::add);
        return h;
    }

    @Override
    public void accept(GrblConnection.Event e) { events.add(e); }

    <T extends GrblConnection.Event> T await(Class<T> type) {
        return await(type, e -> true);
    }

    /** The first event of the type that passes the test, waiting up to three seconds for it. */
    <T extends GrblConnection.Event> T await(Class<T> type, Predicate<T> test) {
        // An event heard before the call also counts; clear events to wait for a later one.
        long end = System.nanoTime() + 3_000_000_000L;
        do {
            for (GrblConnection.Event e : events) {
                if (type.isInstance(e) && test.test(type.cast(e))) return type.cast(e);
            }
            // An interrupt is restored, but the wait still runs to its deadline.
            try { Thread.sleep(2); } catch (InterruptedException x) { Thread.currentThread().interrupt(); }
        } while (System.nanoTime() < end);
        // The last 20 events are listed to show what came instead.
        throw new AssertionError("No " + type.getSimpleName() + " came; heard "
                + events.subList(Math.max(0, events.size() - 20), events.size()));
    }

    <T extends GrblConnection.Event> List<T> all(Class<T> type) {
        return events.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** Waits until the condition holds, up to three seconds. */
    static void until(String what, java.util.function.BooleanSupplier condition) {
        long end = System.nanoTime() + 3_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("Timed out waiting for " + what);
            try { Thread.sleep(2); } catch (InterruptedException x) { Thread.currentThread().interrupt(); }
        }
    }
}
