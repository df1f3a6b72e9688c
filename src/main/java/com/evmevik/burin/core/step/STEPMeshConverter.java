package com.evmevik.burin.core.step;

import java.util.function.Consumer;

/** The STEP → mesh bridge: raw Part 21 bytes in, binary STL and a conversion report out. */
public interface STEPMeshConverter {

    /** The converted import: the STL bytes and the conversion report. */
    record Conversion(byte[] stl, ConversionReport report) {}

    /** Converts a Part 21 buffer; {@code progress} receives status messages. */
    Conversion convertSTEP(byte[] data, String fileName, Consumer<String> progress);
}
