package com.evmevik.burin.core.step;

import java.util.function.Consumer;

/**
 * Turns one source design into STEP bytes plus a conversion report.
 */
public interface STEPDesignExporter {
  /**
   * Exports a STEP file from the source bytes. {@code log} receives progress messages.
   */
  Export exportSTEP(byte[] source, Consumer<String> log);

  /**
   * The STEP bytes of one export together with its conversion report.
   */
  record Export(byte[] step, ConversionReport report) {}
}
