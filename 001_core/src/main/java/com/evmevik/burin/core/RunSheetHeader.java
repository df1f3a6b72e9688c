package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.List;

/// The run-sheet header block's data: project, material, zero convention, and machine details
/// printed above the step list.
public record RunSheetHeader(String jobName, String material, String zero, String machine) {
    /// Builds the header from a job and the router and laser machine names (either may be null
    /// or empty to leave it out).
    public static RunSheetHeader make(JobSetup job, String router, String laser) {
        Units u = job.units;
        // The generic species is left out, so the material line starts directly with the size.
        String species = job.species != null && job.species != WoodSpecies.generic
                ? job.species.label() + ", " : "";
        // The size is formatted in the job's own units and the unit abbreviation is printed once
        // at the end, for example "24 × 12 × 0.75 in".
        String size = u.format(job.width) + " \u00d7 " + u.format(job.height) + " \u00d7 "
                + u.format(job.thickness) + " " + u.abbreviation();
        List<String> machines = new ArrayList<>();
        if (router != null && !router.isEmpty()) machines.add(router);
        if (laser != null && !laser.isEmpty()) machines.add("Laser: " + laser);
        // An empty job name prints as "Untitled". When neither machine is given, the joined
        // machine line is an empty string, not null.
        return new RunSheetHeader(
                job.name.isEmpty() ? "Untitled" : job.name,
                species + size,
                "XY zero: " + job.xyOrigin.label() + " \u00b7 Z zero: " + job.zOrigin.label(),
                String.join(" \u00b7 ", machines));
    }
}
