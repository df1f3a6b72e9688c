package com.evmevik.burin.core.licensing;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EntitlementTest {

    @Test
    void aTrialPastItsEndIsNotValidThoughItsLeaseRunsOn() {
        Instant start = Instant.parse("2025-03-01T00:00:00Z");
        // The lease runs 30 days; the trial ends after 14.
        Entitlement trial = new Entitlement("trial", "l_1", "u_1", start.plus(Duration.ofDays(30)),
                start.plus(Duration.ofDays(14)), 1, List.of());

        assertTrue(trial.isTimeLimited());
        assertFalse(trial.isPaid());
        assertTrue(trial.isValidAt(start.plus(Duration.ofDays(13))));
        assertFalse(trial.isValidAt(start.plus(Duration.ofDays(14))));
        assertFalse(trial.isValidAt(start.plus(Duration.ofDays(20))));

        // A license without an end is valid until its lease's cutoff, and not at it.
        Entitlement bought = new Entitlement("perpetual", "l_2", "u_1", start.plus(Duration.ofDays(30)),
                null, 1, List.of());
        assertTrue(bought.isValidAt(start.plus(Duration.ofDays(20))));
        assertFalse(bought.isValidAt(start.plus(Duration.ofDays(30))));
    }
}
