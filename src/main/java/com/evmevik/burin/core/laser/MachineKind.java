/*
 * Tells router and laser machines apart. fromRawValue returns null for any unknown name.
 */
package com.evmevik.burin.core.laser;

public enum MachineKind {
    router, laser;
    public final String rawValue = name();

    public static MachineKind fromRawValue(String raw) {
        for (MachineKind k : values()) if (k.rawValue.equals(raw)) return k;
        return null;
    }
}
