/*
 * Runs body for every index below iterations and returns when all finish; indices may run
 * concurrently in any order, and a single one runs inline.
 */
package com.evmevik.burin.core;

import java.util.function.IntConsumer;
import java.util.stream.IntStream;

public final class Parallel {

    private Parallel() {
    }

    public static void concurrentPerform(int iterations, IntConsumer body) {
        if (iterations <= 0) {
            return;
        }
        if (iterations == 1) {
            body.accept(0);
            return;
        }
        IntStream.range(0, iterations).parallel().forEach(body);
    }
}
