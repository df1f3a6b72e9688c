package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.DXFImporter;

import java.util.ArrayList;
import java.util.List;

/** DXF as a vector importer, wrapping {@link DXFImporter}. */
public final class DXFVectorImporter implements VectorImporter {
    public String id() { return "dxf"; }
    public String name() { return "DXF"; }
    public List<String> fileExtensions() { return List.of("dxf"); }
    public ImportedVectors importVectors(byte[] data, String filename) {
        // Converts the whole file in one call; the filename is not used for DXF.
        DXFImporter.Result r = DXFImporter.importDXF(data);
        // Layers come straight from the DXF result; no suggested job, toolpaths, models, preview
        // or imported moves.
        ImportedVectors out = new ImportedVectors(r.paths, r.warnings, null, List.of(), List.of(), null, List.of(), r.layers);
        out.textBlocks = new ArrayList<>(r.texts);   // text found in the drawing, carried beside the paths
        return out;
    }
}
