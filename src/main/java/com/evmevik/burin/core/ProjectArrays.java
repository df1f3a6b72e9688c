package com.evmevik.burin.core;

import com.evmevik.burin.core.barcodes.Barcode;
import com.evmevik.burin.core.barcodes.BarcodeBlock;
import com.evmevik.burin.core.barcodes.BarcodeSymbol;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.relief.SurfaceDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

/** Operations on a project's path arrays and their generated copies. */
public final class ProjectArrays {
    private ProjectArrays() {}

    public static Set<UUID> arrayCopyGroupIDs(Project p) {
        Set<UUID> out = new HashSet<>();
        for (PathArray a : p.arrays) out.addAll(a.copyGroupIDs());
        return out;
    }

    public static Set<UUID> arrayCopyPathIDs(Project p) {
        Set<UUID> groups = arrayCopyGroupIDs(p), out = new HashSet<>();
        if (groups.isEmpty()) return out;
        for (VectorPath v : p.paths) if (v.groupID != null && groups.contains(v.groupID)) out.add(v.id);
        return out;
    }

    public static boolean isArrayCopy(Project p, VectorPath path) {
        if (path.groupID == null || p.arrays.isEmpty()) return false;
        for (PathArray a : p.arrays) if (a.copyGroupIDs().contains(path.groupID)) return true;
        return false;
    }

    private static Set<UUID> frameIDs(Project p) {
        Set<UUID> frames = new HashSet<>();
        for (PlacedImage i : p.images) frames.add(i.frameID);
        for (PlacedModel m : p.models) frames.add(m.frameID);
        return frames;
    }

    /** The current source paths of an array, in the order they appear in the project. */
    public static List<VectorPath> arraySourcePaths(Project p, PathArray a) {
        Set<UUID> copies = arrayCopyGroupIDs(p), groups = new HashSet<>(a.sourceGroupIDs),
                ids = new HashSet<>(a.sourcePathIDs), frames = frameIDs(p);
        List<VectorPath> out = new ArrayList<>();
        for (VectorPath v : p.paths) {
            // Copy paths are never sources, even if their group was listed as a source group.
            if (v.groupID != null && copies.contains(v.groupID)) continue;
            // Paths that are frames of placed images or models are left out of sources and their
            // bounds.
            if (frames.contains(v.id)) continue;
            if (ids.contains(v.id) || (v.groupID != null && groups.contains(v.groupID))) out.add(v);
        }
        return out;
    }

    /** The array whose copies or sources include the path with this id, or null. */
    public static PathArray arrayContaining(Project p, UUID id) {
        if (p.arrays.isEmpty()) return null;
        VectorPath v = null;
        for (VectorPath x : p.paths) if (x.id.equals(id)) { v = x; break; }
        if (v == null) return null;
        if (v.groupID != null) for (PathArray a : p.arrays) if (a.copyGroupIDs().contains(v.groupID)) return a;
        for (PathArray a : p.arrays)
            if (a.sourcePathIDs.contains(id) || (v.groupID != null && a.sourceGroupIDs.contains(v.groupID))) return a;
        return null;
    }

    /** As {@link #arrayContaining(Project, UUID)}, for the first of the paths in project order that belongs to an array. */
    public static PathArray arrayContaining(Project p, Set<UUID> ids) {
        if (p.arrays.isEmpty() || ids.isEmpty()) return null;
        Map<UUID, Integer> copyGroups = new HashMap<>(), sourceGroups = new HashMap<>(), sourcePaths = new HashMap<>();
        for (int i = 0; i < p.arrays.size(); i++) {
            PathArray a = p.arrays.get(i);
            for (UUID g : a.copyGroupIDs()) copyGroups.putIfAbsent(g, i);
            for (UUID g : a.sourceGroupIDs) sourceGroups.putIfAbsent(g, i);
            for (UUID id : a.sourcePathIDs) sourcePaths.putIfAbsent(id, i);
        }
        for (VectorPath v : p.paths) {
            if (!ids.contains(v.id)) continue;
            // A copy match is checked first and wins over any source match for the same path.
            Integer c = v.groupID != null ? copyGroups.get(v.groupID) : null;
            if (c != null) return p.arrays.get(c);
            Integer s = sourcePaths.get(v.id), g = v.groupID != null ? sourceGroups.get(v.groupID) : null;
            // When a path is both a listed source and in a source group of different arrays, the
            // array earlier in the project wins; MAX_VALUE marks no match.
            int i = Math.min(s != null ? s : Integer.MAX_VALUE, g != null ? g : Integer.MAX_VALUE);
            if (i != Integer.MAX_VALUE) return p.arrays.get(i);
        }
        return null;
    }

    /** Replaces copies in a selection with their source paths. */
    public static Set<UUID> redirectingArrayCopies(Project p, Set<UUID> ids) {
        // With no arrays the caller's set is returned itself, not a copy.
        if (p.arrays.isEmpty()) return ids;
        Map<UUID, UUID> copyGroups = new HashMap<>();
        // Maps each copy group to the first array that lists it, matching arrayContaining.
        for (PathArray a : p.arrays) for (UUID g : a.copyGroupIDs()) copyGroups.putIfAbsent(g, a.id);

        Set<UUID> out = new LinkedHashSet<>(), sources = new HashSet<>();
        for (VectorPath v : p.paths) {
            if (!ids.contains(v.id)) continue;
            UUID a = v.groupID != null ? copyGroups.get(v.groupID) : null;
            if (a != null) sources.add(a);
            else out.add(v.id);
        }
        // Sources are added in array order after the non-copy paths; the LinkedHashSet keeps that
        // order and drops duplicates.
        for (PathArray a : p.arrays)
            if (sources.contains(a.id))
                for (VectorPath v : arraySourcePaths(p, a)) out.add(v.id);
        return out;
    }

    public static List<String> arraySourceTexts(Project p, PathArray a) {
        Set<UUID> groups = new HashSet<>();
        for (VectorPath v : arraySourcePaths(p, a)) if (v.groupID != null) groups.add(v.groupID);
        List<String> out = new ArrayList<>();
        for (TextBlock b : p.textBlocks) if (groups.contains(b.id)) out.add(b.text);
        for (BarcodeBlock b : p.barcodes()) if (groups.contains(b.id)) out.add(b.settings.content);
        return out;
    }

    /** The array's list field with the fewest values left, and how many that is. */
    public record ValuesLeft(JobField field, int left) {}

    public static ValuesLeft arrayValuesLeft(Project p, PathArray a) {
        ValuesLeft best = null;
        for (JobField f : JobFields.used(arraySourceTexts(p, a), p.jobFields)) {
            if (f.kind != JobField.Kind.list) continue;
            Integer left = f.valuesLeft();
            // Fields whose valuesLeft is null place no limit; on a tie the first field found is
            // kept.
            if (left != null && (best == null || left < best.left())) best = new ValuesLeft(f, left);
        }
        return best;
    }

    /** Lays out the array from the bounds of its source paths, which leave out image and model frames. */
    public static ArrayLayout.Plan arrayPlan(Project p, PathArray a) {
        Rect2 b = Rect2.empty;
        for (VectorPath v : arraySourcePaths(p, a)) b = b.union(v.bounds());
        return ArrayLayout.plan(a.settings, b, p.job.materialRect());
    }

    public record Copies(int layout, int made) {}

    /** How many copies the layout calls for, and how many are made: limited by the values left, at least one. */
    public static Copies arrayCopies(Project p, PathArray a) {
        int n = arrayPlan(p, a).copies().size();
        ValuesLeft v = arrayValuesLeft(p, a);
        int left = v != null ? v.left() : Integer.MAX_VALUE;
        // Never below one: an exhausted list field still reports one copy made. Example: layout 6,
        // values left 2 gives made 2; values left 0 gives made 1.
        return new Copies(n, Math.max(1, Math.min(n, left)));
    }

    /** How many positions a field advances in one run: the size of the largest array that shows it. */
    public static int runCopies(Project p, JobField f) {
        int n = 1;
        for (PathArray a : p.arrays) {
            boolean shows = false;
            for (JobField u : JobFields.used(arraySourceTexts(p, a), List.of(f))) if (u.id.equals(f.id)) shows = true;
            // copyCount plus the source itself, so an array with 3 copies advances the field by 4.
            if (shows) n = Math.max(n, a.copyCount + 1);
        }
        return n;
    }

    /** How many positions a run uses on the counter: the size of the largest array whose text uses it. */
    public static int runCounterStep(Project p) {
        int n = 1;
        for (PathArray a : p.arrays) {
            boolean uses = false;
            for (String t : arraySourceTexts(p, a)) if (TextFields.usesCounter(t)) uses = true;
            if (uses) n = Math.max(n, a.copyCount + 1);
        }
        return n;
    }

    /** Advances each job field by the positions one run uses. */
    public static List<String> advanceJobFieldsAfterRun(Project p) {
        Map<UUID, Integer> steps = new HashMap<>();
        for (var f : p.jobFields) steps.put(f.id, runCopies(p, f));
        // Fields not in the map advance by one.
        return p.advanceJobFields(f -> steps.getOrDefault(f.id, 1));
    }

    private static BarcodeBlock barcode(List<BarcodeBlock> codes, UUID group) {
        for (BarcodeBlock b : codes) if (b.id.equals(group)) return b;
        return null;
    }

    private record Unit(UUID group, List<VectorPath> paths) {}

    /** The raw text of a group whose content changes per copy (a counter or a positional job field), or null. */
    static String arrayGroupVaries(Project p, List<BarcodeBlock> codes, UUID group) {
        TextBlock t = p.textBlock(group);
        BarcodeBlock b = t == null ? barcode(codes, group) : null;
        String c = t != null ? t.text : b != null ? b.settings.content : null;
        if (c == null) return null;
        if (TextFields.usesCounter(c)) return c;
        for (JobField f : JobFields.used(List.of(c), p.jobFields)) if (f.kind.hasPosition()) return c;
        return null;
    }

    /** What the group shows now: the text's display text or the barcode's rendered content. */
    static String arrayGroupShown(Project p, List<BarcodeBlock> codes, UUID group) {
        TextBlock t = p.textBlock(group);
        if (t != null) return t.displayText();
        BarcodeBlock b = barcode(codes, group);
        return b != null ? b.renderedContent : null;
    }

    private record Varying(String text, String shown, Transform2D placement) {}

    /** True if any array in the project makes varying copies. */
    public static boolean arrayCopiesVary(Project p) {
        if (p.arrays.isEmpty()) return false;
        List<BarcodeBlock> codes = p.barcodes();
        for (PathArray a : p.arrays) {
            Set<UUID> seen = new HashSet<>();
            for (VectorPath x : arraySourcePaths(p, a))
                if (x.groupID != null && seen.add(x.groupID) && arrayGroupVaries(p, codes, x.groupID) != null) return true;
        }
        return false;
    }

    /** The number of copy layouts with varying content, counted once per varying group. */
    public static int arrayVaryingCopyLayouts(Project p) {
        if (p.arrays.isEmpty()) return 0;
        List<BarcodeBlock> codes = p.barcodes();
        int n = 0;
        for (PathArray a : p.arrays) {
            // Arrays with no copies add nothing even if their text varies.
            if (a.copyCount <= 0) continue;
            Set<UUID> seen = new HashSet<>();
            for (VectorPath x : arraySourcePaths(p, a))
                if (x.groupID != null && seen.add(x.groupID) && arrayGroupVaries(p, codes, x.groupID) != null) n += a.copyCount;
        }
        return n;
    }

    static boolean isNearIdentity(Transform2D t) {
        // Rotation and scale use a tighter tolerance than translation, which is in layout units.
        return Math.abs(t.a() - 1) < 1e-9 && Math.abs(t.d() - 1) < 1e-9 && Math.abs(t.b()) < 1e-9
                && Math.abs(t.c()) < 1e-9 && Math.abs(t.tx()) < 1e-6 && Math.abs(t.ty()) < 1e-6;
    }

    /**
     * Rebuild all array copies so they match the current project state. An array whose inputs are
     * unchanged since its copies were made is skipped. Copy ids are derived from the array id, so
     * they stay the same across rebuilds. Returns whether anything changed.
     */
    public static boolean regenerateArrays(Project p, TextFieldValues values, ArrayRenderer render) {
        if (p.arrays.isEmpty()) return false;
        TextFieldValues v = values.withJobFields(p.jobFields);
        List<BarcodeBlock> codes = p.barcodes();
        boolean changed = false;
        for (int ai = 0; ai < p.arrays.size(); ai++) {
            PathArray a = p.arrays.get(ai);
            List<VectorPath> src = arraySourcePaths(p, a);
            // An array with no source paths left is dropped with its copies; ai is stepped back so
            // the loop does not skip the array that moves into this slot.
            if (src.isEmpty()) { removeArrayCopies(p, a); p.arrays.remove(ai); ai--; changed = true; continue; }
            List<UUID> ids = new ArrayList<>(), groups = new ArrayList<>();
            for (VectorPath x : src) { ids.add(x.id); if (x.groupID != null && !groups.contains(x.groupID)) groups.add(x.groupID); }
            // Store the sources as found now, so paths that are gone drop out of the array.
            if (!ids.equals(a.sourcePathIDs)) { a.sourcePathIDs = ids; changed = true; }
            if (!groups.equals(a.sourceGroupIDs)) { a.sourceGroupIDs = groups; changed = true; }
            // Apply the layout's snap to the sources first, then lay out again.
            ArrayLayout.Plan plan = arrayPlan(p, a);
            // Snapping moves the sources, which changes their bounds, so the sources and the plan
            // are read again before copies are laid out.
            if (plan.snap() != null && !isNearIdentity(plan.snap())) {
                p.transformVectors(new HashSet<>(ids), plan.snap());
                src = arraySourcePaths(p, a);
                plan = arrayPlan(p, a);
                changed = true;
            }
            // A list field with fewer values left limits the number of copies.
            ValuesLeft vl = arrayValuesLeft(p, a);
            // Unlike arrayCopies, this is not raised to at least one; zero or one made means no
            // copies, handled below.
            int made = Math.min(plan.copies().size(), vl != null ? vl.left() : Integer.MAX_VALUE);
            long inputs = arrayInputs(p, a, src, plan, made, v, codes);
            // Skipping also requires the copy paths now in the project to number what was made, so
            // copies deleted or added by hand force a rebuild even with unchanged inputs.
            if (a.madeFrom != null && a.madeFrom.fingerprint() == inputs && countArrayCopies(p, a) == a.madeFrom.copyPaths())
                continue;
            // Keep the old copies so equal new ones can reuse them.
            Map<UUID, VectorPath> old = new HashMap<>();
            Set<UUID> oldGroups = new HashSet<>(a.copyGroupIDs());
            if (!oldGroups.isEmpty())
                for (VectorPath x : p.paths)
                    if (x.groupID != null && oldGroups.contains(x.groupID)) old.put(x.id, x);

            // Snapshot of each toolpath's list, taken before copies are removed, so the change
            // check below compares against the state before this rebuild. Lists are replaced,
            // never edited, so these references stay valid.
            List<List<UUID>> toolpathIDs = new ArrayList<>(p.toolpaths.size());
            for (ToolpathSpec t : p.toolpaths) toolpathIDs.add(t.pathIDs);
            int hadCopies = a.copyCount;
            if (removeArrayCopies(p, a)) changed = true;
            a.copyCount = 0;
            // Counts every rebuild that passes the fingerprint check, including ones that end with
            // no copies.
            rebuilt.incrementAndGet();

            if (made <= 1) {
                // Only a change if there were copies before.
                if (!old.isEmpty() || hadCopies != 0) changed = true;
                a.madeFrom = new PathArray.MadeFrom(inputs, 0);
                continue;
            }

            Made copies = makeCopies(p, a, src, plan.copies().subList(0, made), v, render, codes);
            // Reuse equal old copies; the project only changes if a copy differs.
            boolean same = copies.paths.size() == old.size();
            for (int i = 0; i < copies.paths.size(); i++) {
                VectorPath o = old.get(copies.paths.get(i).id);
                if (o != null && o.equals(copies.paths.get(i))) copies.paths.set(i, o); else same = false;
            }
            if (!same) changed = true;
            // Insert the copies right after the last source path.
            Set<UUID> srcIDs = new HashSet<>(ids);
            int last = -1;
            for (int i = 0; i < p.paths.size(); i++) if (srcIDs.contains(p.paths.get(i).id)) last = i;
            // With no source path in the list, copies go to the end.
            int at = (last >= 0 ? last : p.paths.size() - 1) + 1;
            p.paths.addAll(Math.min(at, p.paths.size()), copies.paths);
            for (int ti = 0; ti < p.toolpaths.size(); ti++) {
                ToolpathSpec t = p.toolpaths.get(ti);
                Set<UUID> seen = new HashSet<>(t.pathIDs);
                List<UUID> original = new ArrayList<>(t.pathIDs), add = new ArrayList<>();
                // A source path may map to several copied paths per copy; add them all.
                for (Map<UUID, List<UUID>> map : copies.maps) {
                    for (UUID id : original) {
                        List<UUID> cs = map.get(id);
                        if (cs == null) continue;
                        for (UUID c : cs) if (seen.add(c)) add.add(c);
                    }
                }
                // Replace the list rather than changing it in place.
                if (!add.isEmpty()) {
                    List<UUID> next = new ArrayList<>(t.pathIDs);
                    next.addAll(add);
                    t.pathIDs = next;
                }
                // Counts as a change only if the toolpath differs from before copies were removed,
                // so removing and re-adding the same copies leaves it unchanged.
                if (!t.pathIDs.equals(toolpathIDs.get(ti))) changed = true;
            }
            // copyCount excludes the source itself: made 4 gives copyCount 3.
            if (hadCopies != made - 1) changed = true;
            a.copyCount = made - 1;
            a.madeFrom = new PathArray.MadeFrom(inputs, copies.paths.size());
        }
        return changed;
    }

    /** Counts array rebuilds. */
    public static final AtomicLong rebuilt = new AtomicLong();

    static int countArrayCopies(Project p, PathArray a) {
        Set<UUID> groups = new HashSet<>(a.copyGroupIDs());
        if (groups.isEmpty()) return 0;
        int n = 0;
        for (VectorPath x : p.paths) if (x.groupID != null && groups.contains(x.groupID)) n++;
        return n;
    }

    /**
     * FNV-1a style step: xor in the 32 bits of x as an unsigned value, then multiply by the 64-bit
     * FNV prime. Masking with 0xffffffffL keeps a negative int from sign-extending into the high
     * word, so -1 mixes as 0x00000000ffffffff, not all ones.
     */
    private static long mix(long h, int x) { return (h ^ (x & 0xffffffffL)) * 0x100000001b3L; }

    /** A fingerprint of everything {@link #makeCopies} produces from: sources, layout, texts and barcodes,
     *  field values, and the toolpaths that list source paths. */
    static long arrayInputs(Project p, PathArray a, List<VectorPath> src, ArrayLayout.Plan plan, int made,
                            TextFieldValues v, List<BarcodeBlock> codes) {
        // Starts from the 64-bit FNV offset basis. Equal inputs in the same order always give the
        // same fingerprint, but a match is only a strong hint, so regenerateArrays also checks the
        // copy path count before skipping.
        long h = 0xcbf29ce484222325L;
        h = mix(h, a.id.hashCode());
        for (VectorPath x : src) h = mix(h, x.hashCode());
        h = mix(h, plan.hashCode());
        h = mix(h, made);
        // Clock values only count when a varying text uses the clock.
        boolean clock = false;
        Set<UUID> seen = new HashSet<>(), srcIDs = new HashSet<>();
        for (VectorPath x : src) {
            srcIDs.add(x.id);
            if (x.groupID != null && seen.add(x.groupID)) {
                TextBlock t = p.textBlock(x.groupID);
                if (t != null) {
                    h = mix(h, t.hashCode());
                    // Text on a curve also depends on the curve.
                    if (t.curveID != null) {
                        VectorPath c = null;
                        for (VectorPath y : p.paths) if (y.id.equals(t.curveID)) { c = y; break; }
                        h = mix(h, c == null ? 0 : c.hashCode());
                    }
                } else {
                    BarcodeBlock b = barcode(codes, x.groupID);
                    if (b != null) h = mix(h, b.hashCode());
                }
                String varies = arrayGroupVaries(p, codes, x.groupID);
                h = mix(h, varies == null ? 0 : varies.hashCode());
                if (varies != null && TextFields.usesClock(varies)) clock = true;
            }
        }
        // Without a clock in any varying text, the seven time values are zeroed so the fingerprint
        // stays stable as time passes and the array is not rebuilt every run.
        TextFieldValues vv = clock ? v
                : new TextFieldValues(0, 0, 0, 0, 0, 0, 0, v.file(), v.counter(), v.material(), v.job(), v.jobFields(), v.positionOffset());
        h = mix(h, vv.hashCode());
        // Toolpaths that list source paths are inputs too, since copies get added to them.
        for (ToolpathSpec t : p.toolpaths) {
            h = mix(h, t.id.hashCode());
            // Only source path ids count; copy ids in a toolpath are left out because regenerating
            // them must not change the fingerprint it is compared against.
            for (UUID id : t.pathIDs) if (srcIDs.contains(id)) h = mix(h, id.hashCode());
        }
        return h;
    }

    private record Made(List<VectorPath> paths, List<Map<UUID, List<UUID>>> maps) {}

    private static Made makeCopies(Project p, PathArray a, List<VectorPath> src, List<Transform2D> transforms,
                                   TextFieldValues v, ArrayRenderer render, List<BarcodeBlock> codes) {
        List<Unit> units = new ArrayList<>();
        Map<UUID, Integer> index = new HashMap<>();
        for (VectorPath x : src) {
            if (x.groupID != null) {
                Integer u = index.get(x.groupID);
                if (u != null) { units.get(u).paths.add(x); continue; }
                index.put(x.groupID, units.size());
                List<VectorPath> l = new ArrayList<>(); l.add(x); units.add(new Unit(x.groupID, l));
            } else { List<VectorPath> l = new ArrayList<>(); l.add(x); units.add(new Unit(null, l)); }
        }
        // For each varying group, find where its rendering of the current content sits on the source paths.
        Map<UUID, Varying> varying = new HashMap<>();
        if (render != null) {
            for (Unit u : units) {
                if (u.group == null) continue;
                String text = arrayGroupVaries(p, codes, u.group);
                String shown = arrayGroupShown(p, codes, u.group);
                if (text == null || shown == null) continue;
                // The current content is rendered once to find the transform that maps a fresh
                // rendering onto the source paths; later copies reuse it.
                List<VectorPath> base = render.render(u.group, shown);
                if (base == null || base.isEmpty()) continue;
                // Text on a curve gets no bounds fallback.
                TextBlock block = p.textBlock(u.group);
                boolean onCurve = block != null && (block.curveID != null || block.curvePoints != null);
                Transform2D t = TextRelayout.placement(base, u.paths,
                        onCurve ? TextRelayout.Fallback.none : TextRelayout.Fallback.bounds).transform();
                varying.put(u.group, new Varying(text, shown, t));
            }
        }
        List<VectorPath> out = new ArrayList<>();
        List<Map<UUID, List<UUID>>> maps = new ArrayList<>();
        // Index 0 is the source's own position and is not copied; with one transform or none the
        // loop makes nothing.
        for (int i = 1; i < Math.max(1, transforms.size()); i++) {
            Transform2D t = transforms.get(i);
            // A mirroring transform reverses path direction.
            boolean flips = t.determinant() < 0;
            UUID group = ArrayIDs.copyGroup(a.id, i);
            // Counter in an array so the lambda can advance it; it gives each path of copy i a
            // sequential index for its derived id.
            int[] k = {0};
            Map<UUID, List<UUID>> map = new HashMap<>();
            // Effectively final copy of i for use inside the lambda.
            int copy = i;
            // Adds one path placed for this copy, with the copy's ids, and returns its id.
            BiFunction<VectorPath, UUID, UUID> add = (path, layerID) -> {
                // A mirroring transform is undone in path direction by reversing, so all copies
                // keep the source's winding.
                VectorPath copied = path.transformed(t); if (flips) copied = copied.reversed();
                copied.id = ArrayIDs.copyPath(a.id, copy, k[0]++); copied.groupID = group; copied.layerID = layerID;
                out.add(copied); return copied.id;
            };
            for (Unit u : units) {
                Varying vary = u.group != null ? varying.get(u.group) : null;
                if (vary != null && render != null) {
                    // Substitute this copy's values and place the rendering like the source.
                    String content = TextFields.substitute(vary.text, v.forCopy(i));
                    // Unchanged content is copied from the source paths.
                    if (!content.equals(vary.shown)) {
                        List<VectorPath> fresh = render.render(u.group, content);
                        // A renderer that returns null or nothing, such as the barcode renderer on
                        // unencodable content, falls through to copying the source paths.
                        if (fresh != null && !fresh.isEmpty()) {
                            boolean flipsLayout = vary.placement.determinant() < 0;
                            UUID layer = u.paths.get(0).layerID;
                            List<UUID> ids = new ArrayList<>();
                            for (VectorPath f : fresh) {
                                VectorPath q = f.transformed(vary.placement);
                                // Reversed once for the placement's mirroring here, and again
                                // inside add if the copy transform mirrors.
                                if (flipsLayout) q = q.reversed();
                                ids.add(add.apply(q, layer));
                            }
                            // Every source path of the group maps to all rendered paths, so a
                            // toolpath naming any one of them gets the whole new rendering.
                            for (VectorPath x : u.paths) map.put(x.id, ids);
                            continue;
                        }
                    }
                }
                for (VectorPath x : u.paths) map.put(x.id, List.of(add.apply(x, x.layerID)));
            }
            maps.add(map);
        }
        return new Made(out, maps);
    }

    static boolean removeArrayCopies(Project p, PathArray a) {
        Set<UUID> groups = new HashSet<>(a.copyGroupIDs());
        if (groups.isEmpty()) return false;
        Set<UUID> gone = new HashSet<>();
        for (VectorPath v : p.paths) if (v.groupID != null && groups.contains(v.groupID)) gone.add(v.id);
        if (gone.isEmpty()) return false;
        p.paths.removeIf(v -> gone.contains(v.id));
        for (ToolpathSpec t : p.toolpaths)
            if (t.pathIDs.stream().anyMatch(gone::contains)) {
                List<UUID> next = new ArrayList<>(t.pathIDs);
                next.removeIf(gone::contains); t.pathIDs = next;
            }
        // Surface details that referenced removed copies drop them.
        boolean details = false;
        // Returns true only when a surface detail changed, or false when nothing was removed;
        // removals from paths and toolpaths alone do not set it, and callers mark those
        // separately.
        for (PlacedModel m : p.models)
            for (SurfaceDetail d : m.details)
                if (d.pathIDs.stream().anyMatch(gone::contains)) {
                    List<UUID> next = new ArrayList<>(d.pathIDs);
                    next.removeIf(gone::contains); d.pathIDs = next; details = true;
                }
        return details;
    }

    // ========================================================================================
    // Public operations. Ids come from the caller.
    // ========================================================================================

    public static UUID addArray(Project p, Set<UUID> ids, ArraySettings settings, UUID id,
                                TextFieldValues values, ArrayRenderer render) {
        Set<UUID> frames = frameIDs(p), copies = arrayCopyGroupIDs(p);
        List<UUID> src = new ArrayList<>(), groups = new ArrayList<>();
        for (VectorPath v : p.paths) {
            // Frames and existing copy paths cannot become sources of a new array.
            if (!ids.contains(v.id) || frames.contains(v.id)) continue;
            if (v.groupID != null && copies.contains(v.groupID)) continue;
            src.add(v.id);
            if (v.groupID != null && !groups.contains(v.groupID)) groups.add(v.groupID);
        }
        if (src.isEmpty()) return null;
        // Store the paths actually found, not the caller's ids.
        p.arrays.add(new PathArray(id, groups, src, settings, 0));
        // All arrays are rebuilt, not just the new one. The id is returned even if regeneration
        // then drops the array.
        regenerateArrays(p, values, render);
        return id;
    }

    public static void setArraySettings(Project p, UUID id, ArraySettings s,
                                        TextFieldValues values, ArrayRenderer render) {
        // Only the first array with the id is updated; an unknown id changes nothing and does not
        // regenerate.
        for (PathArray a : p.arrays) if (a.id.equals(id)) { a.settings = s.copy(); regenerateArrays(p, values, render); return; }
    }

    /** Remove the array definition but keep the copies as ordinary editable paths. */
    public static void breakApartArray(Project p, UUID id) { p.arrays.removeIf(a -> a.id.equals(id)); }

    /** Remove both the array's copies and the definition. */
    public static void removeArray(Project p, UUID id) {
        // Copies are removed before the definition, since their groups are found through the
        // array.
        for (PathArray a : p.arrays) if (a.id.equals(id)) { removeArrayCopies(p, a); break; }
        p.arrays.removeIf(a -> a.id.equals(id));
    }

    /** Arrays whose source paths are all inside {@code ids}. */
    public static List<PathArray> arraysWholly(Project p, Set<UUID> ids) {
        List<PathArray> out = new ArrayList<>();
        for (PathArray a : p.arrays) {
            List<VectorPath> src = arraySourcePaths(p, a);
            // Arrays with no current sources are never reported.
            if (src.isEmpty()) continue;
            boolean all = true; for (VectorPath v : src) if (!ids.contains(v.id)) all = false;
            if (all) out.add(a);
        }
        return out;
    }

    // ========================================================================================
    // Preview of draft array settings on a copy of the project.
    // ========================================================================================

    /** Return a copy of {@code p} with {@code draft}'s settings applied (or {@code draft} added) and arrays regenerated. */
    public static Project previewArray(Project p, PathArray draft, TextFieldValues values, ArrayRenderer render) {
        // Changes go to the copy only; p is left as it was.
        Project q = p.copy();
        PathArray found = null;
        for (PathArray a : q.arrays) if (a.id.equals(draft.id)) found = a;
        // An existing array takes only the draft's settings; its sources stay as stored.
        if (found != null) found.settings = draft.settings.copy();
        else q.arrays.add(draft.copy());
        regenerateArrays(q, values, render);
        return q;
    }

    // ========================================================================================
    // ArrayRenderer for barcodes.
    // ========================================================================================

    /**
     * Renderer for barcode arrays: re-encodes the block's symbol with the given content at the block's center.
     */
    public static ArrayRenderer barcodeArrayRenderer(Project p) {
        List<BarcodeBlock> codes = p.barcodes();
        return (group, content) -> {
            BarcodeBlock b = barcode(codes, group);
            if (b == null) return null;
            try {
                BarcodeSymbol symbol = BarcodeSymbol.encode(b.settings.kind, content, b.settings.ecc);
                return Barcode.paths(symbol, b.settings, b.center, group);
            } catch (Exception e) { return null; }  // unencodable content: the source paths are copied instead
        };
    }

    /** Deep-copy a list of arrays. */
    static List<PathArray> copyArrays(List<PathArray> arrays) {
        List<PathArray> out = new ArrayList<>(arrays.size());
        for (PathArray a : arrays) out.add(a.copy());
        return out;
    }
}
