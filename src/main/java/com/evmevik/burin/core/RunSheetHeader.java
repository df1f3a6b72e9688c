/*
 * Builds the display strings for the top of a run sheet from a JobSetup and the machine names. The
 * four-argument constructor sets fields to an empty string.
 */
package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The header lines of a run sheet: job name, material and size, zero points
 * and machines.
 */
public record RunSheetHeader(String jobName, String material, String zero, String machine, String fields) {
    public RunSheetHeader(String jobName, String material, String zero, String machine) {
        this(jobName, material, zero, machine, "");
    }

    public static RunSheetHeader make(final JobSetup job, final String router, final String laser) {
        return make(job, router, laser, "");
    }

    /**
     * The species is left out of the material line when it is null or generic. Router and laser
     * names that are null or empty are skipped, and the rest are joined with " · ". When the job
     * splits into more than one tile, the header reports the bottom-left XY zero whatever
     * job.xyOrigin says. An empty job name is shown as "Untitled".
     */
    public static RunSheetHeader make(final JobSetup job, final String router, final String laser, final String fields) {
        final var u = job.units;
        final var species = job.species != null && job.species != WoodSpecies.generic ? job.species.label() + ", " : "";
        final var size = u.format(job.width) + " × " + u.format(job.height) + " × " + u.format(job.thickness) + " " + u.abbreviation();
        final var machines = new ArrayList<String>();
        if (router != null && !router.isEmpty()) machines.add(router);
        if (laser != null && !laser.isEmpty()) machines.add("Laser: " + laser);
        final var xy = Tiling.tiles(job, job.tiling).size() > 1 ? XYOrigin.bottomLeft.label() + " (tiled jobs use the bottom-left corner)" : job.xyOrigin.label();
        return new RunSheetHeader(job.name.isEmpty() ? "Untitled" : job.name,
            species + size,
            "XY zero: " + xy + " · Z zero: " + job.zOrigin.label(),
            String.join(" · ", machines), fields);
    }
}
