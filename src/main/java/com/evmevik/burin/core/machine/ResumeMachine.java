/*
 * Carries the resume settings for a router or a laser, built from the machine's own settings by
 * the `router` and `laser` factories. A router gets its spindle delay only when its spindle is
 * controlled; otherwise the delay is 0. A laser never has a plunge rate or a delay.
 */
package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.laser.LaserMachine;

/**
 * What resuming a job needs to know about the machine.
 * 
 * The one-argument form defaults the flavor to 'grbl11'.
 */
public record ResumeMachine(ResumeMachine.Kind kind, GrblFlavor flavor, double spindleDelay,
                            Double plungeRate, Double safeZ) {

    public enum Kind { router, laser }

    public ResumeMachine(Kind kind){ this(kind, GrblFlavor.grbl11, 0, null, null); }

    public static ResumeMachine router(RouterMachine m){
        return router(m, null, null);
    }

    public static ResumeMachine router(RouterMachine m, Double plungeRate, Double safeZ){
        // A router with a controlled spindle and a 3 s delay keeps 3. Any other spindle setting
        // gives 0.
        return new ResumeMachine(Kind.router, m.controller, m.spindle == RouterMachine.Spindle.controlled ? m.spindleDelay : 0, plungeRate, safeZ);
    }

    public static ResumeMachine laser(LaserMachine m){
        return laser(m, null);
    }

    public static ResumeMachine laser(LaserMachine m, Double safeZ){
        return new ResumeMachine(Kind.laser, m.controller, 0, null, safeZ);
    }

    /**
     * Returns a copy that differs only in flavor.
     */
    public ResumeMachine withFlavor(GrblFlavor f){
        return new ResumeMachine(kind, f, spindleDelay, plungeRate, safeZ);
    }
    
}
