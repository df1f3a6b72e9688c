/*
 * Bundles the ResumeMachine built for a router with whether its spindle is marked controlled.
 */
package com.evmevik.burin.core.machine;

public record HoldLift(ResumeMachine machine, boolean spindleControlled) {
    public static HoldLift router(RouterMachine m) {
        return new HoldLift(ResumeMachine.router(m), m.spindle == RouterMachine.Spindle.controlled);
    }
}
