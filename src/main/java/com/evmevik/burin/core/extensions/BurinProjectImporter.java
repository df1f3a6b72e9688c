package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.ImportException;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Project;

import java.util.List;

/** The program's own project files as an importer: a saved project's paths, layers, toolpaths,
 *  models, pictures and recorded moves brought into another project, with its job as the
 *  suggested setup. */
public final class BurinProjectImporter implements VectorImporter {
    static final String domain = "Burin.Project";

    @Override public String id() { return "burin"; }
    @Override public String name() { return "Makivo project"; }
    @Override public List<String> fileExtensions() { return List.of("burin"); }

    @Override public ImportedVectors importVectors(byte[] data, String filename) {
        if (data == null || data.length == 0) throw new ImportException(domain, 1, "The project file is empty.");
        Project p;
        try {
            p = Project.decode(data);
        } catch (RuntimeException e) {
            String why = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            throw new ImportException(domain, 2, "The project file couldn't be read: " + why, e);
        }
        JobSetup job = p.job;
        ImportedVectors.SuggestedJob suggested = job == null ? null
                : new ImportedVectors.SuggestedJob(job.units, job.width, job.height, job.thickness, job.species);
        ImportedVectors out = new ImportedVectors(p.paths, List.of(), suggested, orEmpty(p.toolpaths), orEmpty(p.models),
                null, orEmpty(p.importedMoves), orEmpty(p.layers));
        out.images.addAll(orEmpty(p.images));
        return out;
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list != null ? list : List.of();
    }
}
