package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.EPSImporter;

import java.util.List;

/** Encapsulated PostScript as a vector importer, wrapping {@link EPSImporter}. Paths, notes, placed
 *  images and the preview image all come from the importer's result. */
public final class EPSVectorImporter implements VectorImporter {
    public String id() { return "eps"; }
    public String name() { return "EPS"; }
    public List<String> fileExtensions() { return List.of("eps", "epsf", "epsi"); }
    public ImportedVectors importVectors(byte[] data, String filename) {
        String stem = deletingPathExtension(filename);
        // The file stem names the picture, with "EPS picture" used when the stem is empty (null or
        // blank filename).
        EPSImporter.Result r = EPSImporter.importEPS(data, stem.isEmpty() ? "EPS picture" : stem);
        // EPS contributes no warnings; its messages arrive as sectioned notes, added below.
        ImportedVectors out = new ImportedVectors(r.paths, List.of(), null, List.of(), List.of(), r.previewPNG);
        out.notes.addAll(r.notes);
        out.images.addAll(r.images);
        return out;
    }
    // The file name without its final extension, after dropping trailing separators; empty for null.
    static String deletingPathExtension(String filename) {
        if (filename == null) return "";
        String trimmed = filename;
        while (trimmed.length() > 1 && trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1); // dropTrailingSeparators
        // Both indices are -1 when absent, so with no slash a dot at index 0 fails "dot > 0" and
        // ".eps" stays whole.
        int slash = trimmed.lastIndexOf('/'), dot = trimmed.lastIndexOf('.');
        // the final dot counts only if it is neither leading nor trailing in the last component.
        return (dot > slash + 1 && dot < trimmed.length() - 1) ? trimmed.substring(0, dot) : trimmed;
    }
}
