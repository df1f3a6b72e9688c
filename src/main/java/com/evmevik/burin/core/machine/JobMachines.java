package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.ControllerProfile;
import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.JobLaser;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.LaserProfile;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.catalog.CatalogEntry;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.laser.MachineKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Reconciles a job with the machines on this computer.
 *
 * <p>A job records which machines it was set up for, but it can be opened on a computer set up
 * differently, or where one of those machines isn't here. The working machine is worked out from
 * the job's record first and the current selection second: a match uses the exact machine the job
 * was set up for, and anything that can't be matched comes back with a note for the Job Setup sidebar.
 *
 * <p>{@link #router} resolves the CNC job's machine and {@link #laser} the laser job's.
 *
 * <p>Everything here is a pure function of the job, the machine list and the current selection.
 */
public final class JobMachines
{
    public static final String noLaserMessage = "This job has laser toolpaths but no laser. Choose one in Job Setup.";
    public static final String noRouterMessage = "This job has router toolpaths but no CNC. Choose one in Job Setup.";
    public static final String noLaserSimulate = "This job has laser toolpaths but no laser: choose one in Job Setup.";
    public static final String noRouterSimulate = "This job has router toolpaths but no CNC: choose one in Job Setup.";

    private JobMachines()
    {
    }

    // ===== The CNC job's machine =====

    /**
     * The outcome of resolving the <b>CNC</b> job's machine against the job's record. [note] is a ready
     * caption for the Job Setup sidebar when the recorded machine isn't on this computer, else null.
     * [chosen] is whether the job's own record already decides the machine.
     */
    public record Router(RouterMachine machine, boolean none, boolean missing, boolean chosen,
                         String note) {}

    public static Router router(JobSetup job, List<RouterMachine> machines, RouterMachine selected)
    {
        // An explicit "no router" in the job overrides any selection, and counts as decided by the
        // record.
        if (job.noRouter)
            return new Router(null, true, false, true, null);
        // The job recorded no router, so the current selection is used and the record decides
        // nothing.
        if (job.routerID == null)
            return new Router(selected, false, false, false, null);
        for (RouterMachine m : machines)
            if (m.id.equals(job.routerID))
                return new Router(m, false, false, true, null);
        // The recorded router isn't among the machines here. The selection is used, which may be
        // null, and a note names both where known.
        return new Router(selected, false, true, false,
                missingNote(job.routerName, "CNC", selected != null ? selected.name : null));
    }

    // ===== The laser job's machine =====

    /**
     * The laser job's machine, worked out separately from the CNC job's: a CNC laser module comes from
     * the job's router, other lasers resolve by ID. [cncModule] says the laser is a CNC's module;
     * [moduleRefused] says the job wanted a module the router doesn't have; [note] explains any fallback.
     */
    public record Laser(LaserMachine machine, boolean cncModule, boolean none, boolean missing,
                        boolean moduleRefused, String note) {}

    public static Laser laser(JobSetup job, List<LaserMachine> lasers, LaserMachine selected,
                              RouterMachine router)
    {
        JobLaser l = job.laser;
        // An older or unset job laser record falls back to the current selection without a note.
        if (l == null)
            return new Laser(selected, false, false, false, false, null);
        switch (l.kind)
        {
            case none:
                return new Laser(null, false, true, false, false, null);
            case cncModule:
                // A module laser is only taken from the router resolved for this job. A null
                // router or one without a module is refused, and the selection is used with a
                // note.
                if (router != null && router.hasLaserModule())
                    return new Laser(router.moduleLaser(), true, false, false, false, null);
                // Prefer the resolved router's name, then the name recorded in the job, then a
                // generic phrase.
                String cnc = router != null ? router.name : job.routerName;
                String what = cnc != null ? cnc + "'s laser module" : "a CNC's laser module";
                return new Laser(selected, false, false, false, true, "This job was set up for "
                        + what + ", which isn't fitted on this computer's CNC. "
                        + (selected != null ? "Using " + selected.name + "." : "Choose a laser in Job Setup."));
            default:
                // Other kinds match by ID. If there is no match, the selection is used and marked
                // missing.
                for (LaserMachine m : lasers)
                    if (m.id.equals(l.id))
                        return new Laser(m, false, false, false, false, null);
                return new Laser(selected, false, false, true, false,
                        missingNote(job.laserName, "laser", selected != null ? selected.name : null));
        }
    }

    // ===== Post-processor bookkeeping (CNC job) =====

    // The router post processors from a list, in the list's order.
    public static List<PostProcessor> routerPosts(List<PostProcessor> all)
    {
        List<PostProcessor> out = new ArrayList<>();
        for (PostProcessor p : all)
            if (p.machine() == MachineKind.router)
                out.add(p);
        return out;
    }

    public static List<PostProcessor> routerPosts()
    {
        return routerPosts(PostProcessor.all());
    }

    // ===== The CNC job's post-processor picker =====

    /** One heading of the router post picker. */
    public record PostGroup(String title, List<PostProcessor> posts) {}

    /**
     * The post processors as the picker lists them: under the controller group of each one's
     * controller profile, the user's own posts under "Yours", and posts with no controller profile
     * under "Other". Groups and their posts are in display order.
     */
    public static List<PostGroup> postGroups(List<PostProcessor> posts)
    {
        List<PostGroup> out = new ArrayList<>();
        // Groups are visited in enum order, but the final sort by title decides the shown order. A
        // post whose profile's group has no posts here produces no heading.
        for (ControllerProfile.Group g : ControllerProfile.Group.values())
        {
            List<PostProcessor> mine = new ArrayList<>();
            for (PostProcessor p : posts)
                if (p.controllerProfile() != null && p.controllerProfile().group() == g)
                    mine.add(p);
            if (!mine.isEmpty())
                out.add(new PostGroup(g.title, DisplayOrder.sorted(mine, p -> p.name)));
        }
        List<PostProcessor> yours = new ArrayList<>();
        List<PostProcessor> other = new ArrayList<>();
        for (PostProcessor p : posts)
        {
            // A user post goes under "Yours" even if it has a controller profile, so it may also
            // appear under that group above.
            if (p.isUserPost())
                yours.add(p);
            else if (p.controllerProfile() == null)
                other.add(p);
        }
        if (!yours.isEmpty())
            out.add(new PostGroup("Yours", DisplayOrder.sorted(yours, p -> p.name)));
        if (!other.isEmpty())
            out.add(new PostGroup("Other", DisplayOrder.sorted(other, p -> p.name)));
        // "Yours" and "Other" are sorted in with the controller groups by title, not pinned to the
        // end.
        return DisplayOrder.sorted(out, PostGroup::title);
    }

    // The router post processor the job recorded, looked up by ID among [posts]; null when the job
    // recorded none or it isn't on this computer.
    public static PostProcessor storedRouterPost(JobSetup job, List<PostProcessor> posts)
    {
        if (job.routerPostID == null)
            return null;
        // Only router posts count, so a laser post with the same ID is never returned as the
        // router post.
        for (PostProcessor p : routerPosts(posts))
            if (p.id.equals(job.routerPostID))
                return p;
        return null;
    }

    public static PostProcessor storedRouterPost(JobSetup job)
    {
        return storedRouterPost(job, PostProcessor.all());
    }

    // The post to write with: the stored post if there is one, else [base] — with [base]'s spindle
    // codes, spindle delay and arc tolerance carried across.
    public static PostProcessor routerPost(PostProcessor base, PostProcessor stored)
    {
        if (stored == null)
            return base;                                                  // nothing stored: fall back
        // The stored post takes base's spindle codes and delay, so machine settings win over what
        // was saved with the job.
        PostProcessor p = stored.with(base.spindleCodes, base.spindleDelay);
        p.arcTolerance = base.arcTolerance;                               // the engine's session setting
        return p;
    }

    /**
     * The post to <b>send</b> with: on a GRBL-family router the stored post (with custom code made
     * ready for streaming) when it suits the router's controller, else {@code own}.
     */
    public static PostProcessor runPost(PostProcessor own, PostProcessor stored, RouterMachine router)
    {
        if (stored == null)
            return own;
        // Non-GRBL controllers are sent in their own format.
        if (router.family() != ControllerFamily.grbl)
            return own;
        if (stored.custom == null)
            return routerPost(own, stored);
        // Custom code written for another controller isn't streamed; the router's own post is used.
        if (!stored.custom.streamsTo(router.controller))
            return own;
        // A copy is made so that setting a streaming form of the custom code doesn't alter the
        // stored post.
        PostProcessor p = stored.copy();
        p.custom = stored.custom.forStreaming();
        return routerPost(own, p);
    }

    /**
     * What Job Setup explains about the post that {@link #runPost} will send: null when it sends the
     * stored post (or none is stored), else a note that the controller's own format is sent instead.
     */
    public static String runNote(PostProcessor stored, RouterMachine router)
    {
        // A non-GRBL controller is sent its own format (see [runPost]): say so.
        if (router.family() != ControllerFamily.grbl)
        {
            // Any non-GRBL family other than Marlin is treated as the Onefinity profile here.
            ControllerProfile own = router.family() == ControllerFamily.marlin
                    ? ControllerProfile.marlin : ControllerProfile.onefinity;
            if (stored == null)
                return null;                                  // no stored post, nothing to explain
            // A stored post that belongs to this controller's own profile is what gets written
            // anyway, so there is nothing to explain.
            for (PostProcessor p : own.posts())
                if (p.id.equals(stored.id))
                    return null;
            return "Sending in " + own.shortName + "'s own format — “" + stored.name
                    + "” is made for another controller. Save G-code still writes it.";
        }

        // This mirrors runPost's GRBL branch: a note appears only when stored custom code doesn't
        // stream to this controller.
        if (stored == null || stored.custom == null || stored.custom.streamsTo(router.controller))
            return null;
        String own = router.controller == GrblFlavor.nextWave ? "the Shark's" : "GRBL's";
        return "Sending in " + own + " own format — “" + stored.custom.name
                + "” is made for another controller. Save G-code still writes it.";
    }

    /**
     * A note for the Job Setup sidebar when the recorded post processor isn't on this computer and
     * the export falls back to {@code using}. Null when there is nothing to explain.
     */
    public static String missingPostNote(JobSetup job, List<PostProcessor> posts, String using)
    {
        // A job with no router, or no recorded post, has no missing post to report.
        if (job.noRouter || job.routerPostID == null)
            return null;                      // no router, or no recorded post
        if (storedRouterPost(job, posts) != null)
            return null;                      // present on this computer — use it as recorded
        String what = job.routerPostName != null ? "“" + job.routerPostName + "”" : "a post processor";
        return "This job was set up to write " + what + ", which isn't on this computer. "
                + (using != null ? "Using " + using + "." : "Choose a post processor in Job Setup.");
    }

    public static String missingPostNote(JobSetup job, String using)
    {
        return missingPostNote(job, PostProcessor.all(), using);
    }

    /**
     * Whether [post]'s stream family fits [router]'s controller. The user's own posts and posts with
     * no stream family fit everywhere; otherwise only a GRBL-family router with the same flavour fits.
     */
    public static boolean postSuits(PostProcessor post, RouterMachine router)
    {
        if (post.isUserPost())
            return true;
        // A post with no stream family fits every router; one with a family fits only a
        // GRBL-family router of the same flavour.
        GrblFlavor family = post.streamFamily();
        if (family == null)
            return true;
        if (router.family() != ControllerFamily.grbl)
            return false;
        return family == router.controller;
    }

    /** A warning's headline and message. */
    public record PostMismatch(String headline, String message) {}

    // The warning to show when [post] doesn't suit [router]; null when it does (see postSuits).
    public static PostMismatch postMismatch(PostProcessor post, RouterMachine router)
    {
        if (postSuits(post, router))
            return null;
        String family = post.streamFamily() == GrblFlavor.nextWave
                ? "Next Wave (Shark) controllers" : "GRBL controllers";
        String has = router.family() == ControllerFamily.marlin ? "a Marlin controller"
                : router.family() == ControllerFamily.buildbotics ? "an Onefinity / Buildbotics controller"
                : router.controller == GrblFlavor.nextWave ? "a Next Wave controller" : "a GRBL controller";
        return new PostMismatch("Check the post processor",
                post.name + " is made for " + family + ", and the " + router.name + " has " + has
                        + ". Fine if you know it reads this format; otherwise choose one for its controller.");
    }

    // ===== The laser job's post =====

    /**
     * The laser profile the job recorded, looked up by ID; {@code null} when nothing is recorded
     * (or when the lookup finds nothing).
     */
    public static LaserProfile storedLaserProfile(JobSetup job)
    {
        // The lookup may return null; storedLaserProfile and missingLaserPostNote then treat the
        // post as missing.
        return job.laserPostID == null ? null : LaserProfile.profile(job.laserPostID);
    }

    /** The laser profile matching the machine's controller. */
    public static LaserProfile defaultLaserProfile(LaserMachine machine)
    {
        if (machine.family() == ControllerFamily.marlin)
            return LaserProfile.marlin;
        return machine.controller == GrblFlavor.nextWave ? LaserProfile.nextWave : LaserProfile.grbl;
    }

    /** The post for [machine]: the stored profile's, else the machine's own streamed laser post. */
    public static PostProcessor laserPost(LaserMachine machine, LaserProfile stored)
    {
        return stored != null ? stored.post(machine) : PostProcessor.streamedLaser(machine);
    }

    /** One heading of the laser post picker: the profiles of one controller group, in display order. */
    public record LaserPostGroup(String title, List<LaserProfile> profiles) {}

    public static List<LaserPostGroup> laserPostGroups(List<LaserProfile> profiles)
    {
        List<LaserPostGroup> out = new ArrayList<>();
        for (ControllerProfile.Group g : ControllerProfile.Group.values())
        {
            List<LaserProfile> mine = new ArrayList<>();
            for (LaserProfile p : profiles)
                if (p.group() == g)
                    mine.add(p);
            if (!mine.isEmpty())
                out.add(new LaserPostGroup(g.title, DisplayOrder.sorted(mine, p -> p.name)));
        }
        return DisplayOrder.sorted(out, LaserPostGroup::title);
    }

    public static List<LaserPostGroup> laserPostGroups()
    {
        return laserPostGroups(LaserProfile.all);
    }

    /** Whether [profile]'s stream fits [laser]'s controller (a null stream fits any machine). */
    public static boolean laserPostSuits(LaserProfile profile, LaserMachine laser)
    {
        // A profile with no stream family fits any laser, including Marlin ones.
        if (profile.streamFamily == null)
            return true;
        if (laser.family() != ControllerFamily.grbl)
            return false;
        return profile.streamFamily == laser.controller;
    }

    public static PostMismatch laserPostMismatch(LaserProfile profile, LaserMachine laser)
    {
        if (laserPostSuits(profile, laser))
            return null;
        String family = profile.streamFamily == GrblFlavor.nextWave
                ? "a Next Wave Shark's laser module" : "GRBL lasers";
        String has = laser.family() == ControllerFamily.marlin ? "has a Marlin controller"
                : laser.controller == GrblFlavor.nextWave ? "is on a Next Wave controller"
                : "has a GRBL controller";
        return new PostMismatch("Check the laser post processor",
                profile.name + " is made for " + family + ", and the " + laser.name + " "
                        + has + ". Fine if you know it reads this format; otherwise choose one for its controller.");
    }

    /**
     * A note for the Job Setup sidebar when the recorded laser post isn't on this computer and the
     * export falls back to {@code using}. Null for a job set up with no laser.
     */
    public static String missingLaserPostNote(JobSetup job, String using)
    {
        // A job set up with no laser gets no post note, even if a laser post ID was recorded.
        if (job.laser != null && job.laser.kind == com.evmevik.burin.core.JobLaser.Kind.none)
            return null;                      // no laser, not a post to name
        if (job.laserPostID == null || storedLaserProfile(job) != null)
            return null;                      // no recorded post, or still available
        String what = job.laserPostName != null ? "“" + job.laserPostName + "”" : "a laser post processor";
        return "This job was set up to write " + what + ", which isn't on this computer. "
                + (using != null ? "Using " + using + "." : "Choose a laser post processor in Job Setup.");
    }

    /**
     * A note for Job Setup when "Send to machine" won't send [stored]'s format to [laser]: Marlin is
     * sent its own format unless the Marlin profile is stored; GRBL-family lasers are sent their own
     * format when [stored] is file-only or for another controller. Null otherwise.
     */
    public static String laserRunNote(LaserProfile stored, LaserMachine laser)
    {
        if (laser.family() == ControllerFamily.marlin)
        {
            // Marlin is always sent in Marlin's own format, so only a stored non-Marlin profile
            // needs a note.
            if (stored != null && !stored.id.equals(LaserProfile.marlin.id))
                return "Sending Marlin's own laser format — “" + stored.name
                        + "” files are for their controller. Save G-code still writes them.";
            return null;
        }
        // A file-only profile, or one streaming a different flavour, is written by Save G-code but
        // not sent.
        if (stored != null && (stored.fileOnly || stored.streamFamily != laser.controller))
        {
            String own = laser.controller == GrblFlavor.nextWave
                    ? "the Shark's own laser format" : "GRBL's own laser format";
            return "Sending " + own + " — “" + stored.name
                    + "” files are for their controller. Save G-code still writes them.";
        }
        return null;
    }

    static String missingNote(String name, String kind, String using)
    {
        String what = name != null ? "“" + name + "”" : "a " + kind;
        return "This job was set up for " + what + ", which isn't on this computer. "
                + (using != null ? "Using " + using + "." : "Choose a " + kind + " in Job Setup.");
    }

    // ===== The Job Setup sidebar and the simulator window =====

    /** The sidebar's row title: the machine's name, plus its bed size when known. */
    public static String label(String name, double width, double height, Units units)
    {
        String size = CatalogEntry.sizeText(width, height, units);
        // When sizeText returns an empty string, only the name is shown.
        return size.isEmpty() ? name : name + " · " + size;
    }

    /** The simulator window's title: which machines run the job. */
    public static String simulateTitle(String router, String laser)
    {
        if (router != null && laser != null)
            return router + ", then " + laser;
        if (router != null)
            return router;
        if (laser != null)
            return laser;
        return "No machine";
    }

    /**
     * What the Job Setup sidebar shows under the CNC row about its spindle: whether the controller
     * starts it, and how long it waits for it to reach speed.
     */
    public static String spindleCaption(RouterMachine r)
    {
        if (r.spindle != RouterMachine.Spindle.controlled)
            return "The " + r.name + " is switched by hand (CNC Control): turn the router on yourself before starting.";
        // The negated test also catches a NaN delay, which is treated as no wait.
        if (!(r.spindleDelay > 0))
            return "The controller starts the spindle, as set up for the " + r.name + " in CNC Control.";
        // Whole seconds print without a decimal. Example: 5.0 gives "5", while 2.5 gives "2.5".
        String s = r.spindleDelay == Math.rint(r.spindleDelay)
                ? String.valueOf((long) r.spindleDelay) : CFormat.fixed(r.spindleDelay, 1);
        return "The controller starts the spindle and waits " + s + " s for it to reach speed, as set up for the "
                + r.name + " in CNC Control.";
    }

    /**
     * Whether two job setups name the same machines: the same [routerID], [noRouter] and [laser].
     */
    public static boolean sameMachines(JobSetup a, JobSetup b)
    {
        // The post processors are not compared; only the machine choices count.
        return Objects.equals(a.routerID, b.routerID) && a.noRouter == b.noRouter
                && Objects.equals(a.laser, b.laser);
    }
}
