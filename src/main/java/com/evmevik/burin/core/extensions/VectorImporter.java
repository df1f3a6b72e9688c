package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.Units;

import java.util.List;

/** A vector file format that can be imported. */
public interface VectorImporter {
    /**
     * The id, name and file extensions describe the format; nothing here checks that ids are
     * unique or that extensions carry a leading dot.
     */
    String id();
    String name();
    List<String> fileExtensions();

    /** Reads a vector file's bytes; filename is the name of the file being read. */
    ImportedVectors importVectors(byte[] data, String filename);

    /** The default ignores the units and reads the file as the two-argument form does. */
    default ImportedVectors importVectors(byte[] data, String filename, Units units) {
        return importVectors(data, filename);
    }
}
