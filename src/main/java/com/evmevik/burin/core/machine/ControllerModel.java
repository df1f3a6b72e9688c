package com.evmevik.burin.core.machine;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The controller models known by name, with the raw values they are saved under.
 */
public enum ControllerModel {
    grbl("grbl"),
    shapeoko("shapeoko"),
    grblHAL("grblhal"),
    fluidNC("fluidnc"),
    marlin("marlin"),
    buildbotics("buildbotics");

    public final String rawValue;

    ControllerModel(String rawValue) {
        this.rawValue = rawValue;
    }

    @JsonValue
    public String rawValue() { return rawValue; }

    @JsonCreator
    public static ControllerModel fromRawValue(String raw) {
        for (ControllerModel m : values()) {
            if (m.rawValue.equals(raw)) return m;
        }
        return null;
    }

    /** The firmware this model runs. */
    public ControllerFirmware firmware() {
        return switch (this) {
            case grbl, shapeoko -> ControllerFirmware.grbl;
            case grblHAL -> ControllerFirmware.grblHAL;
            case fluidNC -> ControllerFirmware.fluidNC;
            case marlin -> ControllerFirmware.marlin;
            case buildbotics -> ControllerFirmware.buildbotics;
        };
    }

    /** The family of this model's firmware. */
    public ControllerFamily family() { return firmware().family(); }
}
