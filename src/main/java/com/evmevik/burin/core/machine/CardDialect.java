package com.evmevik.burin.core.machine;

/**
 * The differences between firmware families' memory cards: the path a card file
 * is read under, and whether a card file is run over the serial stream.
 */
public enum CardDialect {
    mks, fluidNC, grblHAL;

    /**
     * The dialect for one firmware.
     *
     * @param firmware the controller's firmware; anything else maps to MKS
     */
    public static CardDialect of(ControllerFirmware firmware) {
        // Every other firmware, including null, falls through to MKS.
        if (firmware == ControllerFirmware.fluidNC) {
            return CardDialect.fluidNC;
        }
        if (firmware == ControllerFirmware.grblHAL) {
            return CardDialect.grblHAL;
        }
        return CardDialect.mks;
    }

    /**
     * Where a job's file reads on the card: {@code /SD} on MKS, {@code /sd} on the others.
     */
    public String readPath(String name) {
        // Only MKS uses the upper-case mount name; the others read under lower case.
        return (this == mks ? "/SD" : "/sd") + "/" + name;
    }

    /** Whether this card runs files over the serial stream. */
    public boolean runsOverStream() {
        return this == grblHAL;
    }

    /** The stream command that runs one card file. */
    public String streamRunCommand(String name) {
        // Not tied to the dialect; callers use it only where runsOverStream is true.
        return "$F=/" + name;
    }

    /** Whether the firmware answers the run command only once the run ends. */
    public boolean runReplyComesAtEnd() {
        return this == fluidNC;
    }
}
