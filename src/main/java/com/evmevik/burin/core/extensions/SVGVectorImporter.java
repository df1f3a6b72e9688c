/*
 * Adapts the SVG importer to the vector-importer interface under the id "svg", claiming .svg
 * files. Only the paths, warnings and layers are carried over; the remaining result slots are null
 * or empty.
 */
package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.SVGImporter;

import java.util.List;

/** Built-in vector importer: delegates to {@link SVGImporter}. */
public final class SVGVectorImporter implements VectorImporter {
    @Override public String id() { return "svg"; }
    @Override public String name() { return "SVG"; }
    @Override public List<String> fileExtensions() { return List.of("svg"); }
    @Override public ImportedVectors importVectors(byte[] data, String filename) {
        var r = SVGImporter.importSVG(data);
        return new ImportedVectors(r.paths, r.warnings, null, List.of(), List.of(), null, List.of(), r.layers);
    }
}
