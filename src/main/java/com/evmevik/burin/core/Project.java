package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.core.type.TypeReference;
import com.evmevik.burin.core.barcodes.BarcodeBlock;
import com.evmevik.burin.core.curves.CurveFitter;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ToolpathRegistry;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.relief.DetailCandidate;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.core.relief.ModelFootprint;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.relief.ReliefTrace;
import com.evmevik.burin.core.relief.SurfaceDetail;
import com.evmevik.burin.core.toolpaths.ImportedMoves;
import com.evmevik.burin.core.toolpaths.ImportedMovesStrategy;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * A whole job file: the unit of persistence.
 * Plugin-owned data travels opaquely in {@link #pluginData}.
 */
public final class Project {
    public static final int currentFormatVersion = 16;
    public static final int maxChangeLogEntries = 500;

    @JsonProperty("formatVersion")
    public int formatVersion;

    @JsonProperty("projectID")
    @JsonSetter(nulls = Nulls.SKIP)
    public UUID projectID;

    @JsonProperty("job")
    public JobSetup job;

    @JsonProperty("paths")
    public List<VectorPath> paths;

    @JsonProperty("toolpaths")
    public List<ToolpathSpec> toolpaths;

    @JsonProperty("changeLog")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public List<ChangeEntry> changeLog;

    @JsonProperty("textBlocks")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public List<TextBlock> textBlocks;

    @JsonProperty("annotations")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public List<GroupAnnotation> annotations;

    @JsonProperty("images")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public List<PlacedImage> images;

    @JsonProperty("models")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public List<PlacedModel> models;

    /** Plugin-namespaced JSON blobs. */
    @JsonProperty("pluginData")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public Map<String, byte[]> pluginData;

    // Moves of toolpaths imported from VCarve

    @JsonProperty("importedMoves")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public List<ImportedMoves> importedMoves;

    @JsonProperty("layers")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public List<Layer> layers;

    /** Cut-order reordering options. */
    @JsonProperty("cutOrderOptions")
    public CutOrderOptions cutOrderOptions;

    /** Arrays of copies made from source paths (see {@link ProjectArrays}). */
    @JsonProperty("arrays")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public List<PathArray> arrays;

    /** The job's own fields, shown in text as {name} tokens. */
    @JsonProperty("jobFields")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public List<JobField> jobFields;

    /** The run sheet; written only when it holds something. */
    public RunSheet runSheet = new RunSheet();

    @JsonGetter("formatVersion")
    public int formatVersionToSave() { return Math.max(formatVersion, currentFormatVersion); }

    /** True for a job saved with a newer format version than this one. */
    public boolean isFromNewerVersion() { return formatVersion > currentFormatVersion; }

    /** Null when nothing is recorded, so everyday saves carry no empty noise. */
    @JsonGetter("runSheet") RunSheet runSheetJson() { return runSheet.isEmpty() ? null : runSheet; }

    /**
     * A missing or null run sheet becomes an empty one, so the field is never null after reading.
     */
    @JsonSetter("runSheet") void setRunSheetJson(RunSheet r) { runSheet = r != null ? r : new RunSheet(); }

    /** Which build wrote the file at this save. */
    public static String savedByStamp() { return BuildInfo.current().nameAndDisplay() + " java"; }

    @JsonGetter("savedBy") String savedByJson() { return savedByStamp(); }

    /** Ignored whatever it holds: the stamp always names the build that saves. */
    @JsonSetter("savedBy") void setSavedByJson(String ignored) {}

    public Project() {
        this(new JobSetup(), List.of(), List.of());
    }

    public Project(JobSetup job, List<VectorPath> paths, List<ToolpathSpec> toolpaths) {
        this.formatVersion = currentFormatVersion;
        this.projectID = UUID.randomUUID();
        // Job, paths and toolpaths are copied so the new project shares no mutable objects with
        // the caller's lists.
        this.job = job.copy();
        this.paths = new ArrayList<>(paths.size());
        for (VectorPath p : paths) this.paths.add(p.copy());
        this.toolpaths = new ArrayList<>(toolpaths.size());
        for (ToolpathSpec t : toolpaths) this.toolpaths.add(t.copy());
        this.changeLog = new ArrayList<>();
        this.textBlocks = new ArrayList<>();
        this.annotations = new ArrayList<>();
        this.images = new ArrayList<>();
        this.models = new ArrayList<>();
        this.pluginData = new LinkedHashMap<>();
        this.importedMoves = new ArrayList<>();
        // A new project always starts with one layer; the rest of the class treats the first layer
        // as the home of unassigned vectors and toolpaths.
        this.layers = new ArrayList<>(List.of(new Layer("Layer 1")));
        this.arrays = new ArrayList<>();
        this.jobFields = new ArrayList<>();
    }

    public Project(JobSetup job) {
        this(job, List.of(), List.of());
    }

    private Project(Project o) {
        this.formatVersion = o.formatVersion;
        this.projectID = o.projectID;
        this.job = o.job.copy();
        this.paths = new ArrayList<>(o.paths.size());
        for (VectorPath p : o.paths) this.paths.add(p.copy());
        this.toolpaths = new ArrayList<>(o.toolpaths.size());
        for (ToolpathSpec t : o.toolpaths) this.toolpaths.add(t.copy());
        this.changeLog = new ArrayList<>(o.changeLog.size());
        for (ChangeEntry c : o.changeLog) this.changeLog.add(c.copy());
        this.textBlocks = new ArrayList<>(o.textBlocks.size());
        for (TextBlock t : o.textBlocks) this.textBlocks.add(t.copy());
        this.annotations = new ArrayList<>(o.annotations.size());
        for (GroupAnnotation a : o.annotations) this.annotations.add(a.copy());
        this.images = new ArrayList<>(o.images.size());
        for (PlacedImage i : o.images) this.images.add(i.copy());
        this.models = new ArrayList<>(o.models.size());
        for (PlacedModel m : o.models) this.models.add(m.copy());
        // The map is new but the byte arrays are shared; they are treated as whole values and
        // replaced, never edited, by setPluginValue.
        this.pluginData = new LinkedHashMap<>(o.pluginData);
        this.importedMoves = new ArrayList<>(o.importedMoves.size());
        for (ImportedMoves m : o.importedMoves) {
            // Imported moves are rebuilt field by field rather than copied, so later fingerprint
            // updates on the copy do not touch the original.
            this.importedMoves.add(new ImportedMoves(m.specID, m.packed, m.vectorsFingerprint, m.placement));
        }
        this.layers = new ArrayList<>(o.layers.size());
        for (Layer l : o.layers) this.layers.add(l.copy());
        this.cutOrderOptions = o.cutOrderOptions == null ? null : o.cutOrderOptions.copy();
        this.runSheet = o.runSheet.copy();
        this.arrays = ProjectArrays.copyArrays(o.arrays);
        this.jobFields = o.copyJobFields();
    }

    public Project copy() {
        return new Project(this);
    }

    // Plugin-namespaced data (values stored as JSON blobs). ─────────────────────

    /** Stored values decode as this type; null absent or undecodable. */
    public <T> T pluginValue(Class<T> type, String key) {
        byte[] d = pluginData.get(key);
        if (d == null) return null;
        try {
            // Any read failure, including a type mismatch, is turned into null, so callers cannot
            // tell a missing key from a bad value.
            return BurinJson.mapper().readValue(d, type);
        } catch (Exception e) {
            return null;
        }
    }

    /** Overload for generic types. */
    public <T> T pluginValue(TypeReference<T> type, String key) {
        byte[] d = pluginData.get(key);
        if (d == null) return null;
        try {
            return BurinJson.mapper().readValue(d, type);
        } catch (Exception e) {
            return null;
        }
    }

    /** A null (or unencodable) value removes the key. */
    public void setPluginValue(Object value, String key) {
        if (value == null) {
            pluginData.remove(key);
            return;
        }
        try {
            // A value that fails to serialise removes the key instead of leaving the old value
            // behind.
            pluginData.put(key, BurinJson.mapper().writeValueAsBytes(value));
        } catch (Exception e) {
            pluginData.remove(key);
        }
    }

    /** The imported moves behind a spec, when present. */
    public ImportedMoves importedMoves(UUID specID) {
        for (ImportedMoves m : importedMoves) if (Objects.equals(m.specID, specID)) return m;
        return null;
    }

    /**
     * Transform a set of vectors together. Imported moves with every
     * vector moved ride along via {@link #carryImportedMoves}.
     *
     * @param reversing reverse each transformed path's direction as well
     */
    public void transformVectors(Set<UUID> ids, Transform2D t, boolean reversing) {
        if (ids.isEmpty()) return;
        // Captured BEFORE any path moves.
        Set<UUID> inLine = importedMovesInLine(ids);
        for (int i = 0; i < paths.size(); i++) {
            VectorPath p = paths.get(i);
            if (ids.contains(p.id)) {
                paths.set(i, reversing
                        ? p.transformed(t).reversed()
                        : p.transformed(t));
            }
        }
        // A uniform resize scales everything physical on the frame at once.
        double s = t.approximateScale();
        // Only a real resize moves depths: a scale that is not finite, collapses to zero or is
        // within 1e-12 of 1 leaves models, details and toolpaths as they are, so pure moves, turns
        // and mirrors never touch Z.
        if (Double.isFinite(s) && s > 1e-9 && Math.abs(s - 1) > 1e-12) {
            for (PlacedModel m : models) {
                if (m.lockProportions && ids.contains(m.frameID)) {
                    m.depth *= s;
                    // Details live IN the surface: a bigger relief draws them bigger
                    for (SurfaceDetail d : m.details) {
                        d.height *= s;
                        d.lineWidth *= s;
                    }
                }
            }
            // Toolpaths cutting only moved vectors scale their depths too; a through-cut
            // already reaching the stock thickness is left as it is.
            for (ToolpathSpec tp : toolpaths) {
                // A toolpath counts only when every one of its vectors is in the moved set; a spec
                // with no vectors never scales. The through-cut test uses a 1e-6 margin so a cut
                // stored a hair short of the stock thickness still counts as through.
                if (!tp.pathIDs.isEmpty() && ids.containsAll(tp.pathIDs)
                        && tp.cutDepth >= job.thickness - 1e-6) {
                    continue;
                }
                if (!tp.pathIDs.isEmpty() && ids.containsAll(tp.pathIDs)) {
                    tp.startDepth *= s;
                    tp.cutDepth *= s;
                }
            }
        }
        // Runs after the paths are replaced so the re-sealed fingerprint describes the moved
        // vectors, not the old ones.
        carryImportedMoves(ids, t, inLine);
    }

    /** Set a model's depth (at least 0.1). A proportion-locked model with a plausible
     *  depth scales its frame group by the same factor, pivoted on the frame's min corner. */
    public void setModelDepth(UUID id, double depth) {
        PlacedModel m = null;
        for (PlacedModel x : models) if (x.id.equals(id)) { m = x; break; }
        if (m == null) return;
        double d = Math.max(0.1, depth);
        VectorPath frame = null;
        for (VectorPath p : paths) if (p.id.equals(m.frameID)) { frame = p; break; }
        // The frame group is scaled only when the current depth is a usable base for the ratio s =
        // d / m.depth; an implausible or near-zero depth would give a huge or infinite factor. For
        // example, depth 4 set to 6 scales the group by 1.5 about the frame's min corner.
        if (m.lockProportions && m.depth > 1e-9 && isPlausibleModelDepth(m.depth, job.thickness)
                && frame != null) {
            Rect2 b = frame.bounds();
            double s = d / m.depth;
            // Only the frame and its own group ride along.
            java.util.Set<UUID> ids = new java.util.HashSet<>();
            ids.add(frame.id);
            if (frame.groupID != null) {
                for (VectorPath p : paths) if (frame.groupID.equals(p.groupID)) ids.add(p.id);
            }
            // transformVectors scales the locked model's depth by s as well; the assignment below
            // then overwrites it with d, so the result is d exactly, not d scaled again.
            transformVectors(ids,
                    Transform2D.translation(b.minX(), b.minY())
                            .concatenating(Transform2D.scale(s, s))
                            .concatenating(Transform2D.translation(-b.minX(), -b.minY())));
        }
        m.depth = d;
    }

    /** Scale every depth in the job by a factor: models and their details, imported
     *  moves and toolpaths. */
    public void scaleDepths(double factor) {
        // A factor that is not positive (NaN included) or is within 1e-12 of 1 changes nothing.
        // Model depths never fall below 0.1, but detail heights and toolpath depths have no floor.
        if (!(factor > 0) || Math.abs(factor - 1) <= 1e-12) return;
        for (PlacedModel m : models) {
            m.depth = Math.max(0.1, m.depth * factor);
            for (SurfaceDetail d : m.details) d.height *= factor;
        }
        for (int i = 0; i < importedMoves.size(); i++) {
            importedMoves.set(i, importedMoves.get(i).depthsScaled(factor));
        }
        for (ToolpathSpec t : toolpaths) {
            t.startDepth *= factor;
            t.cutDepth *= factor;
        }
    }

    /** Toggle a model's proportion lock. Locking forgets the remembered depth-per-width;
     *  unlocking records it so {@link #modelProportionNote} can measure later departures. */
    public void setModelProportionsLocked(UUID id, boolean locked) {
        for (PlacedModel m : models) {
            if (!m.id.equals(id)) continue;
            m.lockProportions = locked;
            if (locked) {
                m.lockedDepthPerWidth = null;
            } else {
                for (VectorPath p : paths) {
                    if (p.id.equals(m.frameID) && p.bounds().width() > 1e-9) {
                        m.lockedDepthPerWidth = m.depth / p.bounds().width();
                    }
                }
            }
            return;
        }
    }

    /** Set the depth a model is carved to, from a carving toolpath; null changes nothing. The
     *  frame keeps its size: a proportion-locked model is unlocked first, remembering its
     *  depth-per-width, so {@link #modelProportionNote} reports the change. */
    public void setModelCarveDepth(UUID id, Double depth) {
        if (depth == null) return;
        for (PlacedModel m : models) {
            if (!m.id.equals(id)) continue;
            double d = Math.max(0.1, depth);
            if (Math.abs(d - m.depth) <= 1e-9) return;
            if (m.lockProportions) setModelProportionsLocked(id, false);
            m.depth = d;
            return;
        }
    }

    /** The note for an unlocked model whose depth-per-width departs from the remembered one.
     *  Null for a locked model, one with nothing remembered, or one at its modelled proportions. */
    public String modelProportionNote(PlacedModel m) {
        // The !(x > 1e-12) form also rejects NaN, so a remembered value of zero or NaN never
        // divides below.
        if (m.lockProportions || m.lockedDepthPerWidth == null || !(m.lockedDepthPerWidth > 1e-12)) {
            return null;
        }
        VectorPath frame = null;
        for (VectorPath p : paths) {
            if (p.id.equals(m.frameID)) {
                frame = p;
                break;
            }
        }
        if (frame == null || !(frame.bounds().width() > 1e-9)) {
            return null;
        }

        // The ratio compares the current depth-per-width with the one remembered at unlock. For
        // example, remembered 0.1, frame now 50 wide and depth 4 gives 0.08 / 0.1 = 0.8, reported
        // as 80% and "flatter".
        final double ratio = (m.depth / frame.bounds().width()) / m.lockedDepthPerWidth;

        // Within 0.5% counts as unchanged.
        if (Math.abs(ratio - 1) <= 0.005) {
            return null;
        }
        return "Proportions unlocked: the depth is " + Math.round(ratio * 100)
                + "% of the model's own, so the relief carves "
                + (ratio < 1 ? "flatter" : "steeper") + " than it was modelled (X and Y unchanged).";
    }

    public void transformVectors(Set<UUID> ids, Transform2D t) {
        transformVectors(ids, t, false);
    }

    /**
     * Carry imported moves along with a transform of all of their vectors.
     *
     * @param inLine the specs that were in line before the move (see {@link #importedMovesInLine(Set)})
     */
    public void carryImportedMoves(Set<UUID> ids, Transform2D t, Set<UUID> inLine) {
        if (ids.isEmpty() || importedMoves.isEmpty()) return;

        Map<UUID, ToolpathSpec> following = new HashMap<>();
        for (ToolpathSpec spec : toolpaths) {
            // Only specs whose whole vector set moved are carried; a partly moved spec keeps its
            // moves and will then fail its fingerprint check. putIfAbsent keeps the first spec
            // when ids repeat.
            if (!spec.pathIDs.isEmpty() && ids.containsAll(spec.pathIDs)) {
                following.putIfAbsent(spec.id, spec);
            }
        }
        if (following.isEmpty()) return;
        for (int i = 0; i < importedMoves.size(); i++) {
            ToolpathSpec spec = following.get(importedMoves.get(i).specID);
            if (spec != null) {
                ImportedMoves moved = importedMoves.get(i).transformed(t);
                // Re-seal only a cut that was in line before the move.
                if (inLine.contains(spec.id)) moved.vectorsFingerprint = importedMovesFingerprint(spec);
                importedMoves.set(i, moved);
            }
        }
    }

    /**
     * Ids of imported-move specs still in line with their vectors, limited to specs touching
     * {@code ids} (all specs when null).
     */
    public Set<UUID> importedMovesInLine(Set<UUID> ids) {
        Set<UUID> out = new HashSet<>();
        if (importedMoves.isEmpty()) return out;
        for (ToolpathSpec spec : toolpaths) {
            if (!ImportedMovesStrategy.kindID.equals(spec.kind)) continue;
            // Only a spec the move actually touches needs checking
            if (ids != null && spec.pathIDs.stream().noneMatch(ids::contains)) continue;
            if (importedMovesProblem(spec) == null) out.add(spec.id);
        }
        return out;
    }

    /** Every imported-move spec in line as it stands. */
    public Set<UUID> importedMovesInLine() {
        return importedMovesInLine(null);
    }

    /** The fingerprint of what a spec's vectors are right now; "" for a path-less spec. */
    public String importedMovesFingerprint(ToolpathSpec spec) {
        // A spec with no vectors fingerprints as ""; its stored fingerprint then matches only when
        // it was sealed the same way.
        if (spec.pathIDs.isEmpty()) return "";
        Set<UUID> wanted = new HashSet<>(spec.pathIDs);
        Map<UUID, VectorPath> byID = new HashMap<>();
        for (VectorPath p : paths) if (wanted.contains(p.id)) byID.put(p.id, p);
        List<VectorPath> list = new ArrayList<>(spec.pathIDs.size());
        // Order follows spec.pathIDs, not document order, and a missing vector passes null in its
        // place, so the fingerprint changes when a vector is deleted or the list is reordered.
        for (UUID id : spec.pathIDs) list.add(byID.get(id));
        return ImportedMoves.fingerprint(list);
    }

    /** Re-seal the fingerprints of the given specs' imported moves to their current vectors. */
    public void sealImportedMoves(Set<UUID> specIDs) {
        for (ImportedMoves m : importedMoves) {
            if (!specIDs.contains(m.specID)) continue;

            for (ToolpathSpec spec : toolpaths) {
                if (spec.id.equals(m.specID)) {
                    m.vectorsFingerprint = importedMovesFingerprint(spec);
                    break;
                }
            }
        }
    }

    /**
     * Why an imported-move toolpath can't run, or null when it can. A stored fingerprint
     * must match the current vectors; without one, every non-rapid move must stay within
     * the vectors' bounds grown by the tool radius plus one.
     */
    public String importedMovesProblem(ToolpathSpec spec) {
        ImportedMoves stored = importedMoves(spec.id);
        if (stored == null) {
            return "This toolpath's imported moves are missing. Import it from the VCarve project again.";
        }
        final String cantFollow =
                "This toolpath was imported from VCarve and can't follow this edit; undo or re-import. "
                + "Its moves are fixed: they only follow moving, scaling, turning or mirroring all of its vectors together.";

        // A stored fingerprint decides alone; the bounds test below applies only to moves that
        // were never sealed.
        if (stored.vectorsFingerprint != null) {
            return stored.vectorsFingerprint.equals(importedMovesFingerprint(spec)) ? null : cantFollow;
        }
        if (spec.pathIDs.isEmpty()) return null;
        List<VectorPath> vectors = paths(spec.pathIDs);
        // paths() returns each existing path once, so fewer results than distinct ids means a
        // referenced vector no longer exists.
        if (vectors.size() != new HashSet<>(spec.pathIDs).size()) {
            // A referenced vector is gone.
            return cantFollow;
        }
        Rect2 area = Rect2.empty;
        for (VectorPath v : vectors) area = area.union(v.bounds());
        // Moves are allowed the tool radius plus 1.0 outside the union of the vectors' bounds;
        // rapids are skipped because they may travel anywhere.
        area = area.expanded(spec.tool.radius() + 1.0);
        for (Move m : stored.moves()) {
            if (m.kind() == MoveKind.rapid) continue;
            if (!area.contains(m.to().xy())) return cantFollow;
        }
        return null;
    }

    // Model lookups ────────────────────────────────────────────────────────────

    public PlacedModel model(UUID framedBy) {
        for (PlacedModel m : models) if (Objects.equals(m.frameID, framedBy)) return m;
        return null;
    }

    public PlacedImage image(UUID framedBy) {
        for (PlacedImage i : images) if (Objects.equals(i.frameID, framedBy)) return i;
        return null;
    }

    public GroupAnnotation annotation(UUID forGroup) {
        if (forGroup == null) return null;
        for (GroupAnnotation a : annotations) if (forGroup.equals(a.id)) return a;
        return null;
    }

    public TextBlock textBlock(UUID forGroup) {
        if (forGroup == null) return null;
        for (TextBlock t : textBlocks) if (forGroup.equals(t.id)) return t;
        return null;
    }

    /** Every outline the group currently owns, in path order. */
    public List<VectorPath> groupPaths(UUID groupID) {
        return TextRelayout.groupPaths(this, groupID);
    }

    /** Whether the group's outlines are an exact fit of the given layout. */
    public boolean groupMatchesLayout(UUID groupID, List<VectorPath> layout) {
        return TextRelayout.groupMatchesLayout(this, groupID, layout);
    }

    /** Replace a group's outlines with a new layout placed where the old layout sits now;
     *  see {@link TextRelayout#replaceGroupOutlines}. */
    public Boolean replaceGroupOutlines(UUID groupID, List<VectorPath> previous, List<VectorPath> later,
                                        TextRelayout.Fallback fallback) {
        return TextRelayout.replaceGroupOutlines(this, groupID, previous, later, fallback);
    }

    public void pruneTextBlocks() {
        // Images and models whose frame path is gone are dropped first, then details whose paths
        // are all gone, then text blocks and annotations whose group no longer has any path.
        if (!images.isEmpty() || !models.isEmpty()) {
            Set<UUID> ids = new HashSet<>();
            for (VectorPath p : paths) ids.add(p.id);
            images.removeIf(i -> !ids.contains(i.frameID));
            models.removeIf(m -> !ids.contains(m.frameID));
            pruneDetails();
        }
        if (textBlocks.isEmpty() && annotations.isEmpty()) return;
        Set<UUID> groups = new HashSet<>();
        for (VectorPath p : paths) if (p.groupID != null) groups.add(p.groupID);
        textBlocks.removeIf(t -> !groups.contains(t.id));
        annotations.removeIf(a -> !groups.contains(a.id));
    }

    // Surface detail ───────────────────────────────────────────────────────────

    /** Frame path ids for every placed model: the frame vector, and the parts of its group. */
    public Set<UUID> modelFramePathIDs() {
        Set<UUID> ids = new HashSet<>();
        for (PlacedModel m : models) ids.add(m.frameID);
        // With no models there is nothing to own, and the group scan below is skipped.
        if (ids.isEmpty()) return ids;
        // A model's group's other parts belong to the model, not to detail vectors.
        Set<UUID> groups = new HashSet<>();
        for (VectorPath p : paths) {
            if (ids.contains(p.id) && p.groupID != null) groups.add(p.groupID);
        }

        if (!groups.isEmpty()) {
            for (VectorPath p : paths) {
                if (p.groupID != null && groups.contains(p.groupID)) ids.add(p.id);
            }
        }

        return ids;
    }

    /**
     * Frames of the models whose bounds wholly contain at least one of the given vectors
     * (model-owned vectors and ones with fewer than two points don't count).
     */
    public List<UUID> modelFrameIDs(List<UUID> pathIDs) {
        Set<UUID> own = modelFramePathIDs();
        Set<UUID> wanted = new HashSet<>(pathIDs);
        List<VectorPath> vectors = new ArrayList<>();
        for (VectorPath p : paths) {
            // Vectors with fewer than two points are skipped; a single point would fall inside
            // almost any frame.
            if (wanted.contains(p.id) && !own.contains(p.id) && p.points().size() >= 2) vectors.add(p);
        }
        List<UUID> out = new ArrayList<>();
        if (vectors.isEmpty()) return out;
        for (PlacedModel m : models) {
            VectorPath frame = null;
            for (VectorPath p : paths) if (p.id.equals(m.frameID)) { frame = p; break; }
            if (frame == null) continue;
            Rect2 b = frame.bounds();
            boolean under = false;
            for (VectorPath v : vectors) {
                boolean all = true;
                for (Vec2 q : v.points()) {
                    // A vector counts only when all of its points lie inside the frame's bounding
                    // box; one point outside rules that vector out for this model.
                    if (!b.contains(q)) {
                        all = false;
                        break;
                    }
                }

                if (all) {
                    under = true;
                    break;
                }
            }

            if (under) out.add(m.frameID);
        }

        return out;
    }

    /** A detail's members: its explicit paths, plus every path of its group.
     *  Model-owned vectors never count. */
    public List<VectorPath> detailPaths(SurfaceDetail detail) {
        Set<UUID> ids = new HashSet<>(detail.pathIDs);
        Set<UUID> frames = modelFramePathIDs();
        List<VectorPath> out = new ArrayList<>();
        for (VectorPath p : paths) {
            // Model frame-group paths are skipped even when a detail lists them, so a detail can
            // never claim its own model's outline.
            if (frames.contains(p.id)) continue;
            if (ids.contains(p.id) || (detail.groupID != null && detail.groupID.equals(p.groupID))) {
                out.add(p);
            }
        }
        return out;
    }

    /** The details of the model a frame carries; empty when there is none. */
    public List<SurfaceDetail> details(UUID frameID) {
        PlacedModel m = model(frameID);
        return m != null ? m.details : List.of();
    }

    /** A detail together with the model it sits on. */
    public record DetailOwner(PlacedModel model, SurfaceDetail detail) {}

    /** The detail a path belongs to, by id or through its group, or null. */
    public DetailOwner detail(UUID pathID) {
        VectorPath path = null;
        for (VectorPath p : paths) if (p.id.equals(pathID)) { path = p; break; }
        for (PlacedModel m : models) {
            for (SurfaceDetail d : m.details) {
                // The first match across all models wins; a path in two details reports only the
                // earlier one.
                if (d.pathIDs.contains(pathID)
                        || (d.groupID != null && path != null && d.groupID.equals(path.groupID))) {
                    return new DetailOwner(m, d);
                }
            }
        }
        return null;
    }

    public boolean isDetailMember(UUID pathID) {
        return detail(pathID) != null;
    }

    /** Every path that belongs to some detail. */
    public Set<UUID> detailMemberIDs() {
        Set<UUID> out = new HashSet<>();
        for (PlacedModel m : models) {
            if (m.details.isEmpty()) continue;
            for (SurfaceDetail d : m.details) {
                for (VectorPath p : detailPaths(d)) out.add(p.id);
            }
        }
        return out;
    }

    public SurfaceDetail addDetail(List<UUID> members, UUID modelID) {
        return addDetail(members, modelID, SurfaceDetail.Carve.emboss, 0.5, 0.5, SurfaceDetail.Wall.straight, 45.0);
    }

    public SurfaceDetail addDetail(List<UUID> members, UUID modelID, SurfaceDetail.Carve carve) {
        return addDetail(members, modelID, carve, 0.5, 0.5, SurfaceDetail.Wall.straight, 45.0);
    }

    /** Make the given existing, non-model vectors one detail of a model, taking them off any
     *  detail they were on. A whole group is stored by its group id. Null when nothing qualifies. */
    public SurfaceDetail addDetail(List<UUID> members, UUID modelID, SurfaceDetail.Carve carve, double height,
                                   double lineWidth, SurfaceDetail.Wall wall, double wallAngle) {
        PlacedModel model = null;
        for (PlacedModel m : models) if (m.id.equals(modelID)) { model = m; break; }
        if (model == null) return null;
        Set<UUID> frames = modelFramePathIDs();
        List<UUID> ids = new ArrayList<>();
        for (UUID id : members) {
            // Frame-group paths and ids that match no path are dropped silently; null comes back
            // only when nothing is left.
            if (frames.contains(id)) continue;
            boolean exists = false;
            for (VectorPath p : paths) if (p.id.equals(id)) { exists = true; break; }
            if (exists) ids.add(id);
        }
        if (ids.isEmpty()) return null;
        // The members leave any detail they were on before the new one is built, so a path never
        // sits in two details of this call's making.
        removeDetail(ids);
        Set<UUID> idSet = new HashSet<>(ids);
        Set<Optional<UUID>> groups = new HashSet<>();
        // Optional wraps the group id so an ungrouped path (null) still counts as one distinct
        // group: a mix of grouped and ungrouped paths gives two entries and stores explicit ids.
        for (VectorPath p : paths) if (idSet.contains(p.id)) groups.add(Optional.ofNullable(p.groupID));
        SurfaceDetail d = new SurfaceDetail(carve, height, lineWidth, wall, wallAngle).sanitized();
        // A group id is stored only when every member shares it and the group has no path outside
        // the selection; otherwise the ids are listed, so later paths added to that group do not
        // join the detail.
        UUID g = groups.size() == 1 ? groups.iterator().next().orElse(null) : null;
        boolean whole = false;
        if (g != null) {
            whole = true;
            for (VectorPath p : paths) {
                if (g.equals(p.groupID) && !idSet.contains(p.id)) {
                    whole = false;
                    break;
                }
            }
        }
        if (whole) {
            d.groupID = g;
        } else {
            d.pathIDs = new ArrayList<>(ids);
        }
        model.details.add(d);
        return d;
    }

    /** Replace the detail with the same id, sanitized. */
    public void setDetail(SurfaceDetail detail) {
        for (PlacedModel m : models) {
            for (int i = 0; i < m.details.size(); i++) {
                if (m.details.get(i).id.equals(detail.id)) {
                    m.details.set(i, detail.sanitized());
                    return;
                }
            }
        }
    }

    /** Take the given paths out of every detail. A group detail losing a part turns into its
     *  remaining paths; a detail left with no paths is dropped. */
    public void removeDetail(List<UUID> members) {
        Set<UUID> gone = new HashSet<>(members);
        if (gone.isEmpty()) return;
        for (PlacedModel m : models) {
            if (m.details.isEmpty()) continue;
            List<SurfaceDetail> kept = new ArrayList<>();
            for (SurfaceDetail d : m.details) {
                UUID g = d.groupID;
                // A group detail losing any part is turned into an explicit list of its remaining
                // group paths plus any ids it already listed, so the removed part stays out even
                // though it keeps its group id.
                if (g != null) {
                    boolean partGoes = false;
                    for (VectorPath p : paths) {
                        if (g.equals(p.groupID) && gone.contains(p.id)) {
                            partGoes = true;
                            break;
                        }
                    }
                    if (partGoes) {
                        List<UUID> rest = new ArrayList<>();
                        for (VectorPath p : paths) {
                            if (g.equals(p.groupID) && !gone.contains(p.id)) rest.add(p.id);
                        }
                        rest.addAll(d.pathIDs);
                        d.pathIDs = rest;
                        d.groupID = null;
                    }
                }
                d.pathIDs.removeIf(gone::contains);
                // detailPaths ignores ids that match no path, so a detail whose listed paths are
                // all deleted is dropped here too.
                if (!detailPaths(d).isEmpty()) kept.add(d);
            }
            m.details = kept;
        }
    }

    /** Drop details with no paths left. */
    public void pruneDetails() {
        for (PlacedModel m : models) {
            if (m.details.isEmpty()) continue;
            List<SurfaceDetail> kept = new ArrayList<>();
            for (SurfaceDetail d : m.details) {
                if (!detailPaths(d).isEmpty()) kept.add(d);
            }
            m.details = kept;
        }
    }

    /** Curve-fitted vectors traced from a model's relief (ridges, valleys and shapes), all in
     *  one new group; empty when the model or its frame is missing or degenerate. */
    public List<VectorPath> tracedDetailPaths(UUID modelID, ReliefTrace.Options options) {
        PlacedModel m = null;
        for (PlacedModel pm : models) if (pm.id.equals(modelID)) { m = pm; break; }
        if (m == null) return List.of();
        VectorPath frame = null;
        for (VectorPath p : paths) if (p.id.equals(m.frameID)) { frame = p; break; }
        if (frame == null) return List.of();
        HeightMap map = m.heightMap();
        Rect2 rect = frame.bounds();
        // A zero-size frame or empty height map would give a zero or infinite cell size below.
        if (!(rect.width() > 0 && rect.height() > 0 && map.width > 0 && map.height > 0)) return List.of();

        ReliefTrace.Result r = ReliefTrace.trace(map, rect, m.depth, options);
        // The fitting tolerance is half a cell, using the smaller of the two axis cell sizes. For
        // example, a 100 by 50 frame over a 200 by 200 map gives cells of 0.5 and 0.25, so the
        // tolerance is 0.125.
        double cell = Math.min(rect.width() / map.width, rect.height() / map.height);
        // All traced vectors share this fresh group id, so one traced pass can later be taken as
        // one group detail.
        UUID g = UUID.randomUUID();
        List<VectorPath> out = new ArrayList<>();
        List<List<Vec2>> lines = new ArrayList<>(r.ridges);
        lines.addAll(r.valleys);
        for (List<Vec2> line : lines) {
            List<Vec2> pts = new ArrayList<>(line);
            boolean closed = false;
            // A line ending where it started is a closed loop.
            if (pts.size() >= 4 && pts.get(0).distance(pts.get(pts.size() - 1)) <= 1e-9) {
                pts.remove(pts.size() - 1);
                closed = true;
            }
            if (pts.size() < 2) continue;
            out.add(CurveFitter.fitted(new VectorPath(pts, closed, g), 0.5 * cell));
        }
        for (List<Vec2> loop : r.shapes) {
            if (loop.size() < 3) continue;
            out.add(CurveFitter.fitted(new VectorPath(loop, true, g), 0.5 * cell));
        }
        return out;
    }

    /** Trace a model's relief into new vectors and return their ids. */
    public List<UUID> traceModelDetail(UUID modelID, ReliefTrace.Options options) {
        List<VectorPath> added = tracedDetailPaths(modelID, options);
        paths.addAll(added);
        List<UUID> ids = new ArrayList<>();
        for (VectorPath p : added) ids.add(p.id);
        return ids;
    }

    /** Curve-fitted closed vectors around the part of a model's relief above (or below) a
     *  height, all in one new group; empty when the model or its frame is missing or degenerate. */
    public List<VectorPath> tracedLevelPaths(UUID modelID, ReliefTrace.LevelOptions options) {
        PlacedModel m = null;
        for (PlacedModel pm : models) if (pm.id.equals(modelID)) { m = pm; break; }
        if (m == null) return List.of();
        VectorPath frame = pathWithID(m.frameID);
        if (frame == null) return List.of();
        HeightMap map = m.heightMap();
        Rect2 rect = frame.bounds();
        if (!(rect.width() > 0 && rect.height() > 0 && map.width > 0 && map.height > 0)) return List.of();
        // Fitted to half a cell, as traced details are.
        double cell = Math.min(rect.width() / map.width, rect.height() / map.height);
        UUID g = UUID.randomUUID();
        List<VectorPath> out = new ArrayList<>();
        for (List<Vec2> loop : ReliefTrace.contours(map, m.depth, options, rect)) {
            if (loop.size() < 3) continue;
            out.add(CurveFitter.fitted(new VectorPath(loop, true, g), 0.5 * cell));
        }
        return out;
    }

    /** The one model whose frame is selected, when the selection holds nothing but that
     *  model's frame group and detail paths; else null. */
    public PlacedModel selectedModel(Set<UUID> selection) {
        PlacedModel m = null;
        int count = 0;
        for (PlacedModel x : models) {
            if (selection.contains(x.frameID)) {
                m = x;
                count++;
            }
        }
        // Exactly one selected model frame is needed; two frames in the selection give null.
        if (count != 1 || m == null) return null;
        Set<UUID> own = new HashSet<>();
        own.add(m.frameID);
        UUID g = null;
        for (VectorPath p : paths) if (p.id.equals(m.frameID)) { g = p.groupID; break; }
        if (g != null) {
            for (VectorPath p : paths) if (g.equals(p.groupID)) own.add(p.id);
        }
        for (SurfaceDetail d : m.details) {
            for (VectorPath p : detailPaths(d)) own.add(p.id);
        }
        // Any selected path outside that model's frame group and detail paths gives null.
        return own.containsAll(selection) ? m : null;
    }

    /**
     * What the selection could become as a detail: the model it goes on (a selected frame,
     * the one model all its vectors already belong to, or the only frame containing them),
     * its vectors, and the detail they already share. Null when there is no such model.
     */
    public DetailCandidate detailCandidate(Set<UUID> selection) {
        Set<UUID> frameIDs = new HashSet<>();
        for (PlacedModel m : models) frameIDs.add(m.frameID);
        Set<UUID> modelOwned = modelFramePathIDs();
        List<VectorPath> vectors = new ArrayList<>();
        for (VectorPath p : paths) {
            // Model-owned paths and picture frames (paths that frame an image) are never
            // candidates.
            if (selection.contains(p.id) && !modelOwned.contains(p.id) && image(p.id) == null) vectors.add(p);
        }
        if (vectors.isEmpty()) return null;
        Set<UUID> selectedFrames = new HashSet<>(selection);
        selectedFrames.retainAll(frameIDs);
        PlacedModel model = null;
        boolean inferred = false;
        // Two or more selected frames leave model null, so the result is null.
        if (selectedFrames.size() == 1) {
            model = model(selectedFrames.iterator().next());
        } else if (selectedFrames.isEmpty()) {
            Set<UUID> owners = new HashSet<>();
            boolean allOwned = true;
            for (VectorPath v : vectors) {
                DetailOwner o = detail(v.id);
                if (o == null) {
                    allOwned = false;
                    continue;
                }
                owners.add(o.model().id);
            }
            // Every vector must already be a detail member and all on the same model; otherwise
            // the model is inferred from frames.
            if (owners.size() == 1 && allOwned) {
                UUID id = owners.iterator().next();
                for (PlacedModel m : models) if (m.id.equals(id)) { model = m; break; }
            } else {
                Rect2 b = Rect2.empty;
                for (VectorPath v : vectors) b = b.union(v.bounds());
                List<PlacedModel> under = new ArrayList<>();
                for (PlacedModel m : models) {
                    VectorPath frame = null;
                    for (VectorPath p : paths) if (p.id.equals(m.frameID)) { frame = p; break; }
                    // The union of all selected vectors' bounds must lie inside the frame's
                    // bounds; exactly one such frame is needed.
                    if (frame != null && frame.bounds().contains(b)) under.add(m);
                }
                if (under.size() == 1) {
                    model = under.get(0);
                    inferred = true;
                }
            }
        }
        if (model == null) return null;
        SurfaceDetail shared = null;
        DetailOwner first = detail(vectors.get(0).id);
        if (first != null) {
            boolean same = true;
            for (VectorPath v : vectors) {
                DetailOwner o = detail(v.id);
                // A shared detail is reported only when every vector belongs to the same detail on
                // the chosen model.
                if (o == null || !o.detail().id.equals(first.detail().id) || !o.model().id.equals(model.id)) {
                    same = false;
                    break;
                }
            }
            if (same) shared = first.detail();
        }
        List<UUID> members = new ArrayList<>();
        for (VectorPath v : vectors) members.add(v.id);
        return new DetailCandidate(model, members, shared, inferred);
    }

    /** A hash of a model's details and their member geometry; 0 when it has none. */
    public int detailSignature(PlacedModel model) {
        if (model.details.isEmpty()) return 0;
        // The details' own hashCode covers their settings; member ids and points are mixed in so
        // editing a member vector changes the signature.
        int h = model.details.hashCode();
        for (SurfaceDetail d : model.details) {
            for (VectorPath p : detailPaths(d)) h = 31 * h + Objects.hash(p.id, p.points());
        }
        return h;
    }

    // Change log ───────────────────────────────────────────────────────────────

    /** Record a change, keeping at most {@link #maxChangeLogEntries} entries. */
    public void appendChange(String label, Instant date) {
        changeLog.add(new ChangeEntry(UUID.randomUUID(), date, label, paths.size(), toolpaths.size()));
        if (changeLog.size() > maxChangeLogEntries) {
            // The oldest entries are dropped. For example, 502 entries clear positions 0 and 1,
            // leaving the newest 500.
            changeLog.subList(0, changeLog.size() - maxChangeLogEntries).clear();
        }
    }

    public void appendChange(String label) {
        appendChange(label, Instant.now());
    }

    public Project withoutChangeLog() {
        Project p = copy();
        p.changeLog = new ArrayList<>();
        return p;
    }

    public List<VectorPath> paths(Collection<UUID> withIDs) {
        Set<UUID> set = new HashSet<>(withIDs);
        List<VectorPath> out = new ArrayList<>();
        for (VectorPath p : paths) if (set.contains(p.id)) out.add(p);
        return out;
    }

    // Encoding ─────────────────────────────────────────────────────────────────

    public byte[] encoded() {
        return BurinJson.encodePretty(this);
    }

    public static Project decode(byte[] data) {
        Project p = BurinJson.decode(data, Project.class);
        // Layers are ensured first: files without layers read as empty and get "Layer 1" before
        // anything relies on the first layer.
        p.ensureLayers();
        // Depths are repaired after decoding so toolpath depths tied to a model are fixed before
        // the project is used.
        p.repairModelDepths();
        return p;
    }

    /** Finite, positive and no more than 100 times the stock thickness (or 1000). */
    public static boolean isPlausibleModelDepth(double depth, double thickness) {
        // The limit is the larger of 100 times the thickness and 1000. For example, 18 thick gives
        // 1800, 5 thick gives 1000.
        return Double.isFinite(depth) && depth > 0 && depth <= Math.max(100 * thickness, 1000);
    }

    /**
     * Replace implausible model depths: from the remembered depth-per-width when that gives a
     * plausible one, else half the stock thickness capped at 6. Toolpaths cutting only that
     * model's frame group past the stock take the new depth. Returns the repaired model ids.
     */
    public List<UUID> repairModelDepths() {
        List<UUID> fixed = new ArrayList<>();
        for (PlacedModel m : models) {
            if (isPlausibleModelDepth(m.depth, job.thickness)) continue;
            VectorPath framePath = pathWithID(m.frameID);
            double width = framePath != null ? framePath.bounds().width() : 0;
            Double ref = m.lockedDepthPerWidth;
            if (ref != null && Double.isFinite(ref) && ref > 0 && width > 0
                    && isPlausibleModelDepth(ref * width, job.thickness)) {
                m.depth = Math.max(0.1, ref * width);
            } else {
                // Fallback: half the thickness, capped at 6 and at least 0.1. For example, 18
                // thick gives 6, 5 thick gives 2.5.
                m.depth = Math.max(0.1, Math.min(6.0, job.thickness / 2));
            }
            fixed.add(m.id);
            UUID frame = m.frameID;
            UUID group = framePath != null ? framePath.groupID : null;
            for (ToolpathSpec t : toolpaths) {
                // Only toolpaths that include the frame and cut deeper than the stock (by more
                // than 1e-6) are reset.
                if (!t.pathIDs.contains(frame) || !(t.cutDepth > job.thickness + 1e-6)) continue;
                boolean own = true;
                for (UUID id : t.pathIDs) {
                    if (id.equals(frame)) continue;
                    // With no frame group, any vector besides the frame makes the toolpath not the
                    // model's own.
                    VectorPath q = group != null ? pathWithID(id) : null;
                    if (q == null || !group.equals(q.groupID)) {
                        own = false;
                        break;
                    }
                }
                if (own) {
                    // The whole cut is reset to run from the surface to the new model depth.
                    t.startDepth = 0;
                    t.cutDepth = m.depth;
                }
            }
        }
        return fixed;
    }

    private VectorPath pathWithID(UUID id) {
        for (VectorPath p : paths) if (p.id.equals(id)) return p;
        return null;
    }

    private int pathIndex(UUID id) {
        for (int i = 0; i < paths.size(); i++) if (paths.get(i).id.equals(id)) return i;
        return -1;
    }

    /** Closed paths of a frame's group that start inside the frame. */
    private List<VectorPath> footprintHoles(UUID frameID) {
        VectorPath frame = pathWithID(frameID);
        List<VectorPath> out = new ArrayList<>();
        if (frame == null || frame.groupID == null) return out;
        for (VectorPath p : paths) {
            if (frame.groupID.equals(p.groupID) && !p.id.equals(frameID) && p.closed() && p.points().size() >= 3
                    && Geometry.contains(frame.points(), p.points().get(0))) {
                out.add(p);
            }
        }
        return out;
    }

    private record FootprintRegion(List<Vec2> outer, List<List<Vec2>> holes) {}

    private FootprintRegion footprintRegion(UUID frameID) {
        VectorPath frame = pathWithID(frameID);
        if (frame == null || !frame.closed() || frame.points().size() < 3) return null;
        List<List<Vec2>> holes = new ArrayList<>();
        for (VectorPath h : footprintHoles(frameID)) holes.add(h.points());
        return new FootprintRegion(frame.points(), holes);
    }

    private static HeightMap heightMapOrNull(PlacedModel m) {
        try {
            return m.heightMap();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Trim each model to its frame as edited since {@code before}: cells that were inside the
     * old footprint and are outside the new one are cut away. A pure shift of the frame
     * group leaves the model as it is. Returns the changed model ids.
     */
    public List<UUID> trimModels(Project before) {
        List<UUID> changed = new ArrayList<>();
        // Iterates a copy so a refit that edits models does not disturb the loop.
        for (PlacedModel m : new ArrayList<>(models)) {
            VectorPath oldFrame = before.pathWithID(m.frameID);
            if (oldFrame == null || pathWithID(m.frameID) == null) continue;
            UUID group = oldFrame.groupID;
            List<VectorPath> was = members(before, m.frameID, group);
            List<VectorPath> now = members(this, m.frameID, group);
            // The member lists compare by value; an unchanged frame group leaves the model alone.
            if (was.equals(now)) continue;
            if (was.size() == now.size()) {
                Vec2 shift = commonShift(was, now);
                // A non-zero common shift means the group was only moved. A zero shift falls
                // through, because equal members were already skipped above.
                if (shift != null && shift.length() > 1e-9) continue;
            }
            FootprintRegion oldRegion = before.footprintRegion(m.frameID);
            FootprintRegion newRegion = footprintRegion(m.frameID);
            HeightMap map = heightMapOrNull(m);
            if (oldRegion == null || newRegion == null || map == null) continue;
            Rect2 rect = oldFrame.bounds();
            // The old frame's bounds are the grid the cells are measured on, since the height map
            // still spans the old frame.
            if (!(rect.width() > 0 && rect.height() > 0)) continue;
            List<List<Vec2>> oldLoops = new ArrayList<>();
            oldLoops.add(oldRegion.outer());
            oldLoops.addAll(oldRegion.holes());
            List<List<Vec2>> newLoops = new ArrayList<>();
            newLoops.add(newRegion.outer());
            newLoops.addAll(newRegion.holes());
            boolean[] wasIn = cellsInside(oldLoops, rect, map.width, map.height);
            boolean[] nowIn = cellsInside(newLoops, rect, map.width, map.height);
            int w = map.width;
            HeightMap trimmed = map.trimmed((x, y) -> {
                int i = y * w + x;
                // A cell is kept when it was outside the old footprint or is inside the new one;
                // only cells the edit took away are cut.
                return !wasIn[i] || nowIn[i];
            });
            if (refitModel(m.id, trimmed, rect)) changed.add(m.id);
        }
        return changed;
    }

    /** The frame and the paths of its group, in path order. */
    private static List<VectorPath> members(Project p, UUID frameID, UUID group) {
        List<VectorPath> out = new ArrayList<>();
        for (VectorPath q : p.paths) {
            if (q.id.equals(frameID) || (group != null && group.equals(q.groupID))) out.add(q);
        }
        return out;
    }

    /** Cut away the covered cells of every model inside a closed loop. Returns the changed
     *  model ids. */
    public List<UUID> trimModels(List<Vec2> loop) {
        List<UUID> changed = new ArrayList<>();
        if (loop.size() < 3) return changed;
        Rect2 lb = Geometry.bounds(loop);
        for (PlacedModel m : new ArrayList<>(models)) {
            VectorPath frame = pathWithID(m.frameID);
            if (frame == null) continue;
            Rect2 rect = frame.bounds();
            if (!(rect.width() > 0 && rect.height() > 0 && rect.intersects(lb))) continue;
            HeightMap map = heightMapOrNull(m);
            if (map == null) continue;
            boolean[] inside = cellsInside(List.of(loop), rect, map.width, map.height);
            boolean hits = false;
            // Trimming only happens when the loop covers at least one covered cell, so a loop over
            // empty parts of the map leaves the model untouched.
            for (int y = 0; y < map.height && !hits; y++) {
                for (int x = 0; x < map.width; x++) {
                    if (inside[y * map.width + x] && map.isCovered(x, y)) {
                        hits = true;
                        break;
                    }
                }
            }
            if (!hits) continue;
            int w = map.width;
            HeightMap trimmed = map.trimmed((x, y) -> !inside[y * w + x]);
            if (refitModel(m.id, trimmed, rect)) changed.add(m.id);
        }
        return changed;
    }

    /**
     * Open a model's footprint by {@code width} to clear thin edges. Returns the fraction of
     * the covered area removed (0 when nothing changed), or null when the model can't be cleaned.
     */
    public Double cleanModelEdges(UUID id, double width) {
        PlacedModel m = null;
        for (PlacedModel x : models) if (x.id.equals(id)) { m = x; break; }
        if (m == null) return null;
        VectorPath frame = pathWithID(m.frameID);
        if (frame == null) return null;
        HeightMap map = heightMapOrNull(m);
        if (map == null) return null;
        Rect2 rect = frame.bounds();
        if (!(rect.width() > 0 && rect.height() > 0)) return null;
        double cell = Math.min(rect.width() / map.width, rect.height() / map.height);
        // The radius is half the width in cells, at least 1. For example, width 1 with cells 0.25
        // gives radius 2.
        int radius = Math.max(1, (int) CFormat.rounded(width / 2 / cell));
        double before = map.coveredFraction();
        // The second argument is the width squared in cell areas. For example, width 1 with cells
        // 0.25 gives 16.
        HeightMap opened = map.openedFootprint(radius, (int) CFormat.rounded(width * width / (cell * cell)));
        // An unchanged mask returns 0 with no refit. A null mask never takes this shortcut and
        // always goes on to the refit.
        if (Arrays.equals(opened.mask, map.mask) && map.mask != null) return 0.0;
        if (!refitModel(id, opened, rect)) return null;
        // Both fractions are measured after removing specks. The denominator is kept at 1e-12 or
        // more, so an empty map cannot divide by zero.
        return Math.max(0.0, 1.0 - opened.withoutSpecks().coveredFraction() / Math.max(before, 1e-12));
    }

    /**
     * Store a new height map for a model, cropped to its covered cells, and rebuild its frame
     * (and hole paths) around what is left. Toolpaths that cut the old holes cut the new ones.
     * False when the model, its frame or any covered cell is missing.
     */
    public boolean refitModel(UUID id, HeightMap map, Rect2 rect) {
        PlacedModel model = null;
        for (PlacedModel x : models) if (x.id.equals(id)) { model = x; break; }
        if (model == null) return false;
        int fi = pathIndex(model.frameID);
        if (fi < 0) return false;
        // Specks are dropped before cropping, so isolated cells cannot widen the bounds.
        HeightMap cleaned = map.withoutSpecks();
        HeightMap.CellBounds b = cleaned.coveredBounds();
        if (b == null) return false;
        HeightMap cropped = cleaned.cropped(b.x0(), b.y0(), b.x1(), b.y1());
        // A mask that covers every cell is no mask.
        if (cropped.mask != null) {
            boolean anyOut = false;
            for (boolean v : cropped.mask) {
                if (!v) {
                    anyOut = true;
                    break;
                }
            }
            if (!anyOut) cropped.mask = null;
        }
        byte[] png = cropped.pngData();
        if (png == null) return false;
        // Cell sizes come from the map the caller passed, in cells over rect; b is in that map's
        // cell indexes. The new size is derived from this map, not from the cropped one.
        double cw = rect.width() / map.width;
        double ch = rect.height() / map.height;
        // Row 0 is the top of the frame.
        Rect2 newRect = new Rect2(rect.minX() + b.x0() * cw, rect.maxY() - (b.y1() + 1) * ch,
                rect.minX() + (b.x1() + 1) * cw, rect.maxY() - b.y0() * ch);
        VectorPath oldFrame = paths.get(fi);
        List<VectorPath> oldHoles = footprintHoles(oldFrame.id);
        ModelFootprint.Outline outline = cropped.mask == null ? null
                : ModelFootprint.outline(cropped.mask, cropped.width, cropped.height, newRect);
        UUID group = oldFrame.groupID != null ? oldFrame.groupID
                : outline != null && !outline.holes().isEmpty() ? UUID.randomUUID() : null;
        List<VectorPath> holes = new ArrayList<>();
        VectorPath frame;
        if (outline != null) {
            // The frame keeps its id, so toolpaths, models and details that reference it still
            // find it.
            frame = new VectorPath(oldFrame.id, outline.outer(), true, group);
            for (List<Vec2> h : outline.holes()) holes.add(new VectorPath(h, true, group));
        } else {
            Rect2 r = newRect;
            frame = new VectorPath(oldFrame.id,
                    List.of(new Vec2(r.minX(), r.minY()), new Vec2(r.maxX(), r.minY()),
                            new Vec2(r.maxX(), r.maxY()), new Vec2(r.minX(), r.maxY())),
                    true, oldFrame.groupID);
        }
        frame.layerID = oldFrame.layerID;
        for (VectorPath h : holes) h.layerID = oldFrame.layerID;
        Set<UUID> oldHoleIDs = new HashSet<>();
        for (VectorPath h : oldHoles) oldHoleIDs.add(h.id);
        paths.set(fi, frame);
        paths.removeIf(p -> oldHoleIDs.contains(p.id));
        // The frame's index is looked up again because removing the old holes can shift it; the
        // new holes go straight after it.
        int at = pathIndex(frame.id);
        if (at >= 0) paths.addAll(at + 1, holes);
        if (!oldHoleIDs.isEmpty()) {
            for (ToolpathSpec t : toolpaths) {
                if (t.pathIDs.stream().noneMatch(oldHoleIDs::contains)) continue;
                List<UUID> ids = new ArrayList<>();
                for (UUID x : t.pathIDs) if (!oldHoleIDs.contains(x)) ids.add(x);
                for (VectorPath h : holes) ids.add(h.id);
                // Toolpaths that cut any old hole now cut all the new holes in its place, appended
                // after their other vectors.
                t.pathIDs = ids;
            }
        }
        if (model.lockedDepthPerWidth != null && newRect.width() > 1e-9) {
            // Depth-per-width is kept on the same basis as before the frame got narrower. For
            // example, 0.1 over a width of 100 now 80 becomes 0.125.
            model.lockedDepthPerWidth = model.lockedDepthPerWidth * rect.width() / newRect.width();
        }
        model.heights = png;
        model.mask = cropped.maskPNGData();
        return true;
    }

    /** Which cell centres of a width-by-height grid over {@code rect} lie inside the loops
     *  (even-odd rule, scanline by scanline; row 0 is the top). */
    private static boolean[] cellsInside(List<List<Vec2>> loops, Rect2 rect, int width, int height) {
        boolean[] out = new boolean[width * height];
        double cw = rect.width() / width;
        double ch = rect.height() / height;
        double[] xs = new double[16];
        for (int y = 0; y < height; y++) {
            // Each row is sampled at its centre, with row 0 at the top.
            double py = rect.maxY() - (y + 0.5) * ch;
            int n = 0;
            for (List<Vec2> loop : loops) {
                if (loop.size() < 3) continue;
                int j = loop.size() - 1;
                for (int i = 0; i < loop.size(); i++) {
                    Vec2 a = loop.get(i);
                    Vec2 b = loop.get(j);
                    // The half-open test counts a vertex on the scanline once, not twice, and
                    // skips horizontal edges, so the division below never divides by zero.
                    if ((a.y() > py) != (b.y() > py)) {
                        if (n == xs.length) xs = Arrays.copyOf(xs, n * 2);
                        xs[n++] = a.x() + (py - a.y()) * (b.x() - a.x()) / (b.y() - a.y());
                    }
                    j = i;
                }
            }
            // Crossings from every loop are sorted together, so holes cancel by the even-odd rule
            // without checking which loop each came from.
            Arrays.sort(xs, 0, n);
            for (int k = 0; k + 1 < n; k += 2) {
                // A cell is filled only when its centre lies at or after the first crossing and
                // before the second. For example, cw 1 with crossings at 2.3 and 5.7 fills cells 2
                // to 4, whose centres are 2.5, 3.5 and 4.5.
                int lo = Math.max(0, (int) Math.ceil((xs[k] - rect.minX()) / cw - 0.5));
                int hi = Math.min(width - 1, (int) Math.ceil((xs[k + 1] - rect.minX()) / cw - 0.5) - 1);
                for (int x = lo; x <= hi; x++) out[y * width + x] = true;
            }
        }
        return out;
    }

    /** The single offset that moves every point of {@code a} onto {@code b}, or null. */
    private static Vec2 commonShift(List<VectorPath> a, List<VectorPath> b) {
        Vec2 shift = null;
        for (int k = 0; k < Math.min(a.size(), b.size()); k++) {
            VectorPath p = a.get(k);
            VectorPath q = b.get(k);
            // Paths must match by id and point count, in the same order; empty paths give null.
            if (!p.id.equals(q.id) || p.points().size() != q.points().size() || p.points().isEmpty()) return null;
            Vec2 d = q.points().get(0).minus(p.points().get(0));
            if (shift == null) shift = d;
            for (int i = 0; i < p.points().size(); i++) {
                if (q.points().get(i).minus(p.points().get(i)).minus(shift).length() > 1e-6) return null;
            }
        }
        return shift;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Project p)) return false;
        if (!(formatVersion == p.formatVersion && Objects.equals(projectID, p.projectID) && Objects.equals(job, p.job)
                && Objects.equals(paths, p.paths) && Objects.equals(toolpaths, p.toolpaths)
                && Objects.equals(changeLog, p.changeLog) && Objects.equals(textBlocks, p.textBlocks)
                && Objects.equals(annotations, p.annotations) && Objects.equals(images, p.images)
                && Objects.equals(models, p.models) && Objects.equals(importedMoves, p.importedMoves)
                && Objects.equals(layers, p.layers) && Objects.equals(cutOrderOptions, p.cutOrderOptions)
                && Objects.equals(runSheet, p.runSheet) && Objects.equals(arrays, p.arrays)
                && Objects.equals(jobFields, p.jobFields))) {
            return false;
        }
        // Byte arrays compare by content.
        if (pluginData.size() != p.pluginData.size()) return false;
        for (Map.Entry<String, byte[]> e : pluginData.entrySet()) {
            if (!p.pluginData.containsKey(e.getKey()) || !Arrays.equals(e.getValue(), p.pluginData.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = Objects.hash(formatVersion, projectID, job, paths, toolpaths, changeLog, textBlocks, annotations,
                images, models, importedMoves, layers, cutOrderOptions, runSheet, arrays, jobFields);
        for (Map.Entry<String, byte[]> e : pluginData.entrySet()) {
            // Entries are summed so the hash does not depend on map order, and Arrays.hashCode
            // matches the content comparison in equals.
            h += e.getKey().hashCode() ^ Arrays.hashCode(e.getValue());
        }
        return h;
    }

    // ── Plugin helpers ──────────────────────────────────────────────────────

    /** Text Block auto-increment counter, kept in the plugin data. */
    public long textCounter() {
        Long v = pluginValue(Long.class, "burin.textCounter");
        // An absent or unreadable counter starts at 1.
        return v != null ? v : 1L;
    }

    public void setTextCounter(long value) {
        setPluginValue(value, "burin.textCounter");
    }

    /** Whether any Text Block or barcode asks for the sequential number. */
    public boolean usesTextCounter() {
        for (TextBlock b : textBlocks) if (TextFields.usesCounter(b.text)) return true;
        for (BarcodeBlock b : barcodes()) if (TextFields.usesCounter(b.settings.content)) return true;
        return false;
    }

    /** The Barcode Blocks, kept in the plugin data; an empty list removes the key. */
    public List<BarcodeBlock> barcodes() {
        List<BarcodeBlock> v = pluginValue(new TypeReference<List<BarcodeBlock>>() {}, "burin.barcodes");
        return v != null ? new ArrayList<>(v) : new ArrayList<>();
    }

    public void setBarcodes(List<BarcodeBlock> value) {
        setPluginValue(value.isEmpty() ? null : value, "burin.barcodes");
    }

    // Arrays (see ProjectArrays) ───────────────────────────────────────────────

    public PathArray arrayContaining(Set<UUID> ids) { return ProjectArrays.arrayContaining(this, ids); }

    public ProjectArrays.Copies arrayCopies(PathArray a) { return ProjectArrays.arrayCopies(this, a); }

    public List<VectorPath> arraySourcePaths(PathArray a) { return ProjectArrays.arraySourcePaths(this, a); }

    public ProjectArrays.ValuesLeft arrayValuesLeft(PathArray a) { return ProjectArrays.arrayValuesLeft(this, a); }

    public int arrayVaryingCopyLayouts() { return ProjectArrays.arrayVaryingCopyLayouts(this); }

    public List<PathArray> arraysWholly(Set<UUID> ids) { return ProjectArrays.arraysWholly(this, ids); }

    public UUID addArray(Set<UUID> ids, ArraySettings settings, UUID id, TextFieldValues values, ArrayRenderer render) {
        return ProjectArrays.addArray(this, ids, settings, id, values, render);
    }

    public void setArraySettings(UUID id, ArraySettings settings, TextFieldValues values, ArrayRenderer render) {
        ProjectArrays.setArraySettings(this, id, settings, values, render);
    }

    public void breakApartArray(UUID id) { ProjectArrays.breakApartArray(this, id); }

    public boolean regenerateArrays(TextFieldValues values, ArrayRenderer render) {
        return ProjectArrays.regenerateArrays(this, values, render);
    }

    public Set<UUID> redirectingArrayCopies(Set<UUID> ids) { return ProjectArrays.redirectingArrayCopies(this, ids); }

    public Set<UUID> arrayCopyPathIDs() { return ProjectArrays.arrayCopyPathIDs(this); }

    public boolean arrayCopiesVary() { return ProjectArrays.arrayCopiesVary(this); }

    public int runCopies(JobField f) { return ProjectArrays.runCopies(this, f); }

    public int runCounterStep() { return ProjectArrays.runCounterStep(this); }

    public List<String> advanceJobFieldsAfterRun() { return ProjectArrays.advanceJobFieldsAfterRun(this); }

    // Job fields ───────────────────────────────────────────────────────────────

    /** Independent copies of the job fields, in order. */
    public List<JobField> copyJobFields() {
        List<JobField> out = new ArrayList<>(jobFields.size());
        for (JobField f : jobFields) out.add(f.copy());
        return out;
    }

    /** Take edited field definitions. A renamed field takes its tokens in text blocks and
     *  barcodes along; tokens of a deleted field stay as typed. */
    public void setJobFields(List<JobField> edited) {
        List<BarcodeBlock> codes = barcodes();
        boolean codesChanged = false;
        for (JobField f : edited) {
            for (JobField old : jobFields) {
                if (!old.id.equals(f.id) || old.name.equals(f.name)) continue;
                for (TextBlock b : textBlocks) b.text = JobFields.renameToken(b.text, old.name, f.name);
                for (BarcodeBlock b : codes) {
                    String c = JobFields.renameToken(b.settings.content, old.name, f.name);
                    if (!c.equals(b.settings.content)) { b.settings.content = c; codesChanged = true; }
                }
            }
        }
        if (codesChanged) setBarcodes(codes);
        List<JobField> out = new ArrayList<>(edited.size());
        for (JobField f : edited) out.add(f.copy());
        jobFields = out;
    }

    /** The texts of every text block and barcode. */
    private List<String> fieldTexts() {
        List<String> out = new ArrayList<>();
        for (TextBlock b : textBlocks) out.add(b.text);
        for (BarcodeBlock b : barcodes()) out.add(b.settings.content);
        return out;
    }

    /** The job fields some text block or barcode shows, in field order. */
    public List<JobField> usedJobFields() {
        return JobFields.used(fieldTexts(), jobFields);
    }

    /** How many text blocks and barcodes show the field. */
    public int jobFieldUseCount(JobField f) {
        int n = 0;
        for (String t : fieldTexts()) if (TextFields.jobFieldNames(t, List.of(f)).contains(f.name)) n++;
        return n;
    }

    /** The job fields shown by the texts and barcodes the given paths belong to; an array
     *  copy counts as its sources. */
    public List<JobField> jobFieldsUsedByPaths(Set<UUID> ids) {
        if (jobFields.isEmpty()) return new ArrayList<>();
        Set<UUID> wanted = redirectingArrayCopies(ids);
        Set<UUID> groups = new HashSet<>();
        for (VectorPath p : paths) if (p.groupID != null && wanted.contains(p.id)) groups.add(p.groupID);
        List<String> texts = new ArrayList<>();
        for (TextBlock b : textBlocks) if (groups.contains(b.id)) texts.add(b.text);
        for (BarcodeBlock b : barcodes()) if (groups.contains(b.id)) texts.add(b.settings.content);
        return JobFields.used(texts, jobFields);
    }

    /** Whether anything shown depends on the time: a date or time token, or a date field. */
    public boolean showsClock() {
        List<String> texts = fieldTexts();
        for (String t : texts) if (TextFields.usesClock(t)) return true;
        for (JobField f : JobFields.used(texts, jobFields)) if (f.kind == JobField.Kind.date) return true;
        return false;
    }

    /** Move every shown field that has a position on by {@code runs} runs. Returns a note for
     *  each list that used up its values and starts from the first again. */
    public List<String> advanceJobFields(int runs) {
        return advanceJobFields(f -> runs);
    }

    /** Move every shown field that has a position on by its own number of positions. */
    public List<String> advanceJobFields(java.util.function.ToIntFunction<JobField> steps) {
        List<String> notes = new ArrayList<>();
        Set<UUID> used = new HashSet<>();
        for (JobField f : usedJobFields()) used.add(f.id);
        for (JobField f : jobFields) {
            if (!f.kind.hasPosition() || !used.contains(f.id)) continue;
            int k = steps.applyAsInt(f);
            if (f.kind == JobField.Kind.list) {
                int n = f.entries().size();
                if (n == 0) continue;
                int at = JobFields.wrap(f.position, n);
                // Reaching the end of the list means every value is used.
                if (at + k >= n) notes.add(JobFields.wrapNote(f));
                f.position = JobFields.wrap(at + k, n);
            } else {
                f.position += k;
            }
        }
        return notes;
    }

    /** Take the positions of {@code current}'s fields onto the same fields here, so an undo
     *  does not rewind them. Returns whether any position changed. */
    public boolean keepJobFieldPositions(Project current) {
        boolean moved = false;
        for (JobField f : jobFields) {
            for (JobField c : current.jobFields) {
                if (c.id.equals(f.id) && c.position != f.position) {
                    f.position = c.position;
                    moved = true;
                }
            }
        }
        return moved;
    }

    // Layers ──────────────────────────────────────────────
    // A vector with no valid layerID belongs to the first layer, so every vector is
    // always on exactly one layer.

    /** The layer unassigned vectors sit on. */
    public UUID firstLayerID() {
        // With no layers a random id is returned; it matches no layer, so layer() gives null for
        // it.
        return layers.isEmpty() ? UUID.randomUUID() : layers.get(0).id;
    }

    public Layer layer(UUID id) {
        for (Layer l : layers) if (l.id.equals(id)) return l;
        return null;
    }

    private int layerIndex(UUID id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).id.equals(id)) return i;
        return -1;
    }

    /** The layer a vector sits on — its own, when that layer actually exists. */
    public UUID layerID(VectorPath path) {
        if (path.layerID != null && layer(path.layerID) != null) return path.layerID;
        return firstLayerID();
    }

    public Layer layerOf(VectorPath path) {
        return layer(layerID(path));
    }

    public List<UUID> pathIDsOnLayer(UUID id) {
        List<UUID> out = new ArrayList<>();
        for (VectorPath p : paths) if (layerID(p).equals(id)) out.add(p.id);
        return out;
    }

    /** Vectors that must not be picked: on a hidden or locked layer. */
    public Set<UUID> unselectablePathIDs() {
        // Collect the blocked layer ids once so the per-path test is a set lookup.
        Set<UUID> blocked = new HashSet<>();
        // A layer that is hidden or locked blocks selection.
        for (Layer l : layers) if (l.locked || !l.visible) blocked.add(l.id);
        Set<UUID> out = new HashSet<>();

        if (blocked.isEmpty()) return out;

        for (VectorPath p : paths) {
            if (blocked.contains(layerID(p))) out.add(p.id);
        }

        return out;
    }

    public boolean isSelectable(VectorPath path) {
        Layer l = layerOf(path);
        return l == null || (l.visible && !l.locked);
    }

    public boolean isVisible(VectorPath path) {
        Layer l = layerOf(path);
        return l == null || l.visible;
    }

    /** The single layer all of ids sit on, or null when they span several. */
    public Layer commonLayer(Collection<UUID> ids) {
        Set<UUID> wanted = new HashSet<>(ids);
        UUID found = null;
        for (VectorPath p : paths) {
            if (!wanted.contains(p.id)) continue;
            UUID l = layerID(p);
            // Ids that match no path are ignored; if none match, the result is null.
            if (found != null && !found.equals(l)) return null;
            found = l;
        }

        return found == null ? null : layer(found);
    }

    /** The layer a toolpath belongs to (see {@link #layerIDOfToolpath}). */
    public Layer layerForToolpath(ToolpathSpec spec) {
        return layer(layerIDOfToolpath(spec));
    }

    /** A toolpath name not already in use (ignoring case): "name", then "name 2", "name 3", ... */
    public String uniqueToolpathName(String base) {
        Set<String> names = new HashSet<>();
        for (ToolpathSpec t : toolpaths) names.add(t.name.toLowerCase(Locale.ROOT));

        if (!names.contains(base.toLowerCase(Locale.ROOT))) return base;

        // Numbering starts at 2, so the first duplicate of "Cut" is "Cut 2".
        int n = 2;
        while (names.contains((base + " " + n).toLowerCase(Locale.ROOT))) n++;

        return base + " " + n;
    }

    /** A note for editing a spec made from a laser layer, or null. */
    public String layerNoteEditing(ToolpathSpec spec) {
        if (!spec.fromLayer || spec.layerID == null) return null;
        Layer l = layer(spec.layerID);
        if (l == null || l.laser == null) return null;
        return "Made by Toolpaths from layers for “" + l.name
                + "”: running it again updates its vectors, power, speed, passes and Z step from the layer.";
    }

    /** "Layer N" for the smallest N from the layer count + 1 not already in use. */
    public String nextLayerName() {
        Set<String> names = new HashSet<>();
        for (Layer l : layers) names.add(l.name.toLowerCase(Locale.ROOT));

        // Starts at the layer count plus 1, so deleting a middle layer never reuses a lower
        // number.
        int n = layers.size() + 1;

        while (names.contains("layer " + n)) n++;

        return "Layer " + n;
    }

    /** A new top layer with the next colour, returning its id. */
    public UUID addLayer() { return addLayer(null, null); }

    /** A new top layer with the given name and colour. Null name → "Layer N"; null colour →
     *  the first unused palette colour, else one by position. */
    public UUID addLayer(String name, String color) {
        Set<String> used = new HashSet<>();
        for (Layer l : layers) used.add(l.color);
        String colour = color == null ? null : Layer.normalizedColor(color);

        if (colour == null) {
            for (String c : Layer.palette) if (!used.contains(c)) { colour = c; break; }
        }
        // When the palette is used up, colours repeat by position.
        if (colour == null) colour = Layer.palette.get(layers.size() % Layer.palette.size());

        Layer l = new Layer(name != null ? name : nextLayerName(), colour);
        layers.add(l);
        return l.id;
    }

    /**
     * Delete a layer (keeping at least one). Its vectors fall back to the first layer and its
     * toolpaths are moved to the first layer. Deleting any layer but the first stamps the
     * first layer onto what inherits it beforehand.
     */
    public void deleteLayer(UUID id) {
        int i = layerIndex(id);
        if (layers.size() <= 1 || i < 0) return;

        // Deleting layer 0 does not stamp, so its inheriting members move on to the new first
        // layer; deleting another layer stamps first so removal cannot shift them.
        if (i != 0) stampFirstLayer();

        layers.remove(i);
        for (VectorPath p : paths) {
            // A cleared layerID falls back to whatever is first at the time it is read.
            if (id.equals(p.layerID)) p.layerID = null;
        }

        for (ToolpathSpec t : toolpaths) {
            if (id.equals(t.layerID)) {
                t.layerID = firstLayerID();
                t.fromLayer = false;
            }
        }
    }

    /** Move a layer to a new position (for drag reordering). */
    public void moveLayer(int from, int to) {
        // A target outside the list is clamped to the ends.
        if (from < 0 || from >= layers.size() || from == to) return;
        int dest = Math.min(Math.max(0, to), layers.size() - 1);
        if (dest == from) return;

        // The first slot is the home of vectors AND toolpaths with no other assignment.
        // Stamp that layer while it is still there; otherwise changing it would
        // reassign every unassigned member by position.
        if (from == 0 || dest == 0) stampFirstLayer();

        Layer l = layers.remove(from);
        layers.add(dest, l);
    }

    public void moveVectors(Set<UUID> ids, UUID layerID) {
        if (layer(layerID) == null) return;
        for (VectorPath p : paths) if (ids.contains(p.id)) p.layerID = layerID;
    }

    /**
     * Stamp the current first layer onto everything inheriting it, so moving or deleting
     * layers doesn't reassign them.
     */
    void stampFirstLayer() {
        UUID first = firstLayerID();

        for (ToolpathSpec t : toolpaths) {
            // A toolpath whose vectors all sit on one layer is left unstamped; it keeps following
            // that layer.
            if ((t.layerID != null && layer(t.layerID) != null) || commonLayer(t.pathIDs) != null) continue;
            t.layerID = first;
        }
        for (VectorPath p : paths) {
            if (p.layerID == null || layer(p.layerID) == null) p.layerID = first;
        }
    }

    /** Migration for files written before layers: one layer holding everything. */
    public void ensureLayers() {
        if (layers == null) layers = new ArrayList<>();
        if (layers.isEmpty()) layers.add(new Layer("Layer 1"));
    }

    /**
     * Fold imported layers into this document and return the old→new id map. A layer of the
     * same name (ignoring case) folds into the document's own; a new one is added on top
     * with a fresh id. Imported vectors follow: their own mapped layer, else {@code defaultLayer}.
     */
    public Map<UUID, UUID> mergeLayers(List<Layer> incoming, List<VectorPath> imported, UUID defaultLayer) {
        Map<UUID, UUID> map = new HashMap<>();
        for (Layer l : incoming) {
            Layer same = null;
            // Names match ignoring case, and the first match wins.
            for (Layer x : layers) if (x.name.equalsIgnoreCase(l.name)) { same = x; break; }
            if (same != null) {
                map.put(l.id, same.id);
            } else {
                Layer n = l.copy();
                n.id = UUID.randomUUID();
                layers.add(n);
                map.put(l.id, n.id);
            }
        }

        UUID fallback = defaultLayer != null && layer(defaultLayer) != null ? defaultLayer : null;
        for (VectorPath p : imported) {
            UUID to = p.layerID == null ? null : map.get(p.layerID);
            // A vector with no mapped layer gets defaultLayer only when that layer exists;
            // otherwise null, so it falls to the first layer.
            p.layerID = to != null ? to : fallback;
        }

        return map;
    }

    /** Topmost selectable path whose outline is within {@code tol} of a point, else the
     *  smallest closed one containing it, or null. */
    public UUID hitTestPath(Vec2 p, double tol) {
        Set<UUID> blocked = unselectablePathIDs();
        UUID best = null;
        double bestD = 0;
        // Scanning from the end tests topmost paths first; a nearer outline anywhere still wins,
        // and on equal distance the topmost is kept.
        for (int k = paths.size() - 1; k >= 0; k--) {
            VectorPath path = paths.get(k);
            if (blocked.contains(path.id)) continue;
            if (!path.bounds().expanded(tol).contains(p)) continue;
            List<Vec2> pts = path.points();
            // An open path has one fewer segment; the modulo closes a closed path's last segment.
            int n = path.closed() ? pts.size() : pts.size() - 1;
            for (int i = 0; i < n; i++) {
                double d = Math.sqrt(Geometry.distanceSquared(p, pts.get(i), pts.get((i + 1) % pts.size())));
                if (d <= tol && (best == null || d < bestD)) {
                    best = path.id;
                    bestD = d;
                }
            }
        }

        if (best != null) return best;

        // Fill: pick the SMALLEST closed path containing the point.
        UUID inside = null;
        double area = 0;
        for (VectorPath path : paths) {
            if (blocked.contains(path.id)) continue;
            if (!path.closed() || !path.bounds().contains(p)) continue;
            if (Geometry.contains(path.points(), p)) {
                double a = Math.abs(Geometry.signedArea(path.points()));
                if (inside == null || a < area) {
                    inside = path.id;
                    area = a;
                }
            }
        }

        return inside;
    }

    public List<UUID> pathIDsEnclosedBy(Rect2 r) {
        Set<UUID> blocked = unselectablePathIDs();
        List<UUID> out = new ArrayList<>();
        for (VectorPath p : paths) {
            if (blocked.contains(p.id)) continue;
            if (r.contains(p.bounds())) out.add(p.id);
        }

        return out;
    }

    // Layer → toolpath ─────────────────────────────────────────────────────────

    /**
     * Apply a laser layer's settings to a spec when both {@code isLaser} and the spec's tool
     * say laser. Returns a note for the UI, or null.
     */
    public String applyLayerDefaults(ToolpathSpec spec, boolean isLaser,
                                     List<ParameterDescriptor> declared) {
        if (!isLaser || !spec.tool.isLaser()) return null;

        Layer l = layerForToolpath(spec);
        if (l == null || l.laser == null) return null;
        // This edits the given spec in place.
        l.laser.apply(spec, declared);
        return "Power, speed and passes from layer “" + l.name + "”.";
    }

    /** Position of the spec of this kind a layer would update: the one made from the layer,
     *  else the one named for it, else -1. */
    int layerPresetIndex(Layer l, ToolpathKind kind) {
        for (int k = 0; k < toolpaths.size(); k++) {
            ToolpathSpec t = toolpaths.get(k);
            // A spec made from the layer takes precedence over one merely named after it.
            if (l.id.equals(t.layerID) && t.kind.equals(kind) && t.fromLayer) return k;
        }

        for (int k = 0; k < toolpaths.size(); k++) {
            ToolpathSpec t = toolpaths.get(k);
            if (l.id.equals(t.layerID) && t.kind.equals(kind) && t.name.equalsIgnoreCase(l.name)) return k;
        }

        return -1;
    }

    /**
     * Push an unlocked, output laser layer's settings into its existing spec, creating
     * nothing. Returns the updated spec id, or null when there is no such spec or nothing
     * actually differs.
     */
    public UUID applyLayerLaserSettings(UUID layerID, ToolpathRegistry registry) {
        Layer l = layer(layerID);
        if (l == null || l.laser == null || !l.output || l.locked) return null;
        LayerLaserSettings s = l.laser;
        ToolpathStrategy strategy = registry.strategy(s.mode.kind());
        if (strategy == null) return null;
        int i = layerPresetIndex(l, strategy.kind());
        if (i < 0) return null;

        final ToolpathSpec old = toolpaths.get(i);
        ToolpathSpec spec = old.copy();
        s.apply(spec, strategy.parameters());
        // An edit that changes nothing gives null, so no update is reported.
        if (spec.equals(old)) return null;

        toolpaths.set(i, spec);
        return spec.id;
    }

    /** Whether any output layer has a depth. */
    public boolean hasLayerDepths() { return LayerDepthToolpaths.hasDepths(this); }

    /** What each layer does when toolpaths are made from layer depths. */
    public List<LayerDepthToolpaths.Row> layerDepthRows() { return LayerDepthToolpaths.rows(this); }

    /** Re-point the router toolpaths a layer made at its current depth; returns those changed. */
    public List<UUID> applyLayerDepthToToolpathsOfLayer(UUID layerID) {
        return LayerDepthToolpaths.applyLayerDepth(this, layerID);
    }

    /** Give the output layers laser settings that follow their depths; returns the layers set. */
    public List<UUID> applyLayerDepthsToLaser(Tool tool, LaserDepthOptions options) {
        return LayerDepthToolpaths.applyLayerDepthsToLaser(this, tool, options);
    }

    /** Router toolpaths of one kind from the chosen layers' depths, shallow to deep. */
    public LayerToolpathsReport routerToolpathsFromLayers(ToolpathKind kind, Tool tool, Set<UUID> layerIDs,
                                                          Set<UUID> allowTooDeep, ToolpathRegistry registry) {
        return LayerDepthToolpaths.router(this, kind, tool, layerIDs, allowTooDeep, registry);
    }

    /** Laser toolpaths from layers; with depth options the settings follow the layer depths. */
    public LayerToolpathsReport toolpathsFromLayers(Tool tool, LaserDepthOptions depths, ToolpathRegistry registry) {
        return LayerDepthToolpaths.laser(this, tool, depths, registry);
    }

    /**
     * Make or update one toolpath per output laser layer. A re-run updates the spec a layer
     * already has instead of adding a duplicate; the report lists what was created, what was
     * updated and why layers were skipped.
     */
    public LayerToolpathsReport toolpathsFromLayers(Tool tool) {
        return toolpathsFromLayers(tool, ToolpathRegistry.shared);
    }

    public LayerToolpathsReport toolpathsFromLayers(Tool tool, ToolpathRegistry registry) {
        LayerToolpathsReport report = new LayerToolpathsReport();
        for (Layer l : layers) {
            LayerLaserSettings s = l.laser;
            if (s == null || !l.output) continue;

            List<UUID> ids = pathIDsOnLayer(l.id);
            if (s.mode == LayerLaserSettings.Mode.image) {
                // Image mode cuts only paths that frame an image.
                ids.removeIf(id -> image(id) == null);
            }

            if (ids.isEmpty()) {
                report.notes.add("“" + l.name + "” has no "
                        + (s.mode == LayerLaserSettings.Mode.image ? "picture frames" : "vectors")
                        + ".");

                continue;
            }
            ToolpathStrategy strategy = registry.strategy(s.mode.kind());
            if (strategy == null) {
                report.notes.add("“" + l.name + "”: no " + s.mode.label()
                        + " toolpath is installed.");
                continue;
            }

            int i = layerPresetIndex(l, strategy.kind());
            if (i >= 0) {
                if (l.locked) {
                    report.notes.add("“" + l.name + "” is locked: its toolpath wasn't updated.");
                    continue;
                }

                ToolpathSpec old = toolpaths.get(i);
                ToolpathSpec spec = old.copy();
                // Follow a layer rename too, unless another toolpath already has that name
                if (!spec.name.equals(l.name)) {
                    boolean taken = false;
                    for (ToolpathSpec t : toolpaths) {
                        if (!t.id.equals(spec.id) && t.name.equalsIgnoreCase(l.name)) {
                            taken = true;
                            break;
                        }
                    }
                    if (!taken) spec.name = l.name;
                }

                // Its vectors are replaced with the layer's current ones on each re-run.
                spec.pathIDs = new ArrayList<>(ids);
                spec.fromLayer = true;
                s.apply(spec, strategy.parameters());
                if (!spec.equals(old)) {
                    toolpaths.set(i, spec);
                    report.updated.add(spec.id);
                }
            } else {
                if (l.locked) {
                    report.notes.add("“" + l.name + "” is locked: no toolpath was made.");
                    continue;
                }
                ToolpathSpec spec = strategy.defaultSpec(uniqueToolpathName(l.name), tool, ids, job);
                spec.layerID = l.id;
                spec.fromLayer = true;
                s.apply(spec, strategy.parameters());
                // A layer whose mode changed keeps its old spec of the other kind: say so
                for (ToolpathSpec old : toolpaths) {
                    if (l.id.equals(old.layerID) && old.fromLayer && !old.kind.equals(strategy.kind())) {
                        report.notes.add("“" + l.name + "” is now " + s.mode.label()
                                + ": made a new toolpath for it. “" + old.name
                                + "” keeps its type; delete it if you no longer need it.");
                        break;
                    }
                }
                toolpaths.add(spec);
                report.created.add(spec.id);
            }
        }

        return report;
    }

    // Toolpath → layer ─────────────────────────────────────────────────────────

    /** The layer a toolpath belongs to: its own {@code layerID} when that layer exists;
     *  else the one layer all its vectors sit on; else the first layer. */
    public UUID layerIDOfToolpath(ToolpathSpec spec) {
        if (spec.layerID != null && layer(spec.layerID) != null) return spec.layerID;

        Layer common = commonLayer(spec.pathIDs);
        return common != null ? common.id : firstLayerID();
    }

    public int layerIndexOfToolpath(ToolpathSpec spec) {
        int i = layerIndex(layerIDOfToolpath(spec));
        // A layer id that matches no layer counts as position 0.
        return Math.max(i, 0);
    }

    /** Whether the toolpath is output: export enabled and on an output layer. */
    public boolean isToolpathOutput(ToolpathSpec spec) {
        if (!spec.exportEnabled) return false;

        Layer l = layerForToolpath(spec);
        // A toolpath with no layer counts as output.
        return l == null || l.output;
    }

    /** Whether the toolpath is shown: visible and on a visible layer. */
    public boolean isToolpathShown(ToolpathSpec spec) {
        if (!spec.visible) return false;

        Layer l = layerForToolpath(spec);
        return l == null || l.visible;
    }

    public boolean isToolpathLocked(ToolpathSpec spec) {
        Layer l = layerForToolpath(spec);
        return l != null && l.locked;
    }

    /** Whether the toolpath exists and is not on a locked layer. */
    public boolean canEditToolpath(UUID id) {
        ToolpathSpec s = toolpathByID(id);
        return s != null && !isToolpathLocked(s);
    }

    /**
     * Where a new toolpath should be made: the unlocked layer all the given vectors sit on;
     * else the active layer if unlocked; else the first unlocked layer; else the first layer.
     */
    public UUID layerForNewToolpath(List<UUID> ids, UUID active) {
        Layer common = commonLayer(ids);
        if (common != null && !common.locked) return common.id;

        if (active != null) {
            Layer a = layer(active);
            if (a != null && !a.locked) return active;
        }

        for (Layer l : layers) if (!l.locked) return l.id;

        return firstLayerID();
    }

    /** The path ids a new toolpath cuts: the selected paths on the layer, else the whole layer. */
    public List<UUID> pathIDsForNewToolpath(UUID layerID, Set<UUID> selection) {
        List<UUID> all = pathIDsOnLayer(layerID);
        List<UUID> chosen = new ArrayList<>();
        for (UUID id : all) if (selection.contains(id)) chosen.add(id);
        // A selection that touches nothing on the layer means the whole layer.
        return chosen.isEmpty() ? all : chosen;
    }

    /** The toolpaths on a layer, in cut order. */
    public List<ToolpathSpec> toolpathsOnLayer(UUID id) {
        List<ToolpathSpec> on = new ArrayList<>();
        for (ToolpathSpec t : toolpaths) if (layerIDOfToolpath(t).equals(id)) on.add(t);
        return cutOrder(on);
    }

    /**
     * Move a toolpath onto a layer, before {@code before} (or last when null). Its priority
     * is clamped between its new neighbours' so the cut order shows it where it was dropped.
     * Returns whether anything changed; locked toolpaths and layers refuse.
     */
    public boolean moveToolpath(UUID id, UUID target, UUID before) {
        int i = -1;
        for (int k = 0; k < toolpaths.size(); k++) {
            if (toolpaths.get(k).id.equals(id)) {
                i = k;
                break;
            }
        }
        Layer t = layer(target);
        if (i < 0 || t == null || t.locked || isToolpathLocked(toolpaths.get(i))) return false;

        List<ToolpathSpec> old = new ArrayList<>(toolpaths.size());
        for (ToolpathSpec x : toolpaths) old.add(x.copy());
        ToolpathSpec spec = toolpaths.get(i);
        if (!layerIDOfToolpath(spec).equals(target)) {
            spec.layerID = target;
            spec.fromLayer = false;
        }
        List<ToolpathSpec> seq = new ArrayList<>();
        for (ToolpathSpec x : toolpathsOnLayer(target)) if (!x.id.equals(id)) seq.add(x);
        int pos = seq.size();
        if (before != null) {
            for (int k = 0; k < seq.size(); k++) {
                if (seq.get(k).id.equals(before)) {
                    pos = k;
                    break;
                }
            }
        }
        ToolpathSpec prev = pos > 0 ? seq.get(pos - 1) : null;
        ToolpathSpec next = pos < seq.size() ? seq.get(pos) : null;
        int p = priority(spec);
        // The priority is clamped between the neighbours' and is stored only when it changes, so
        // an inherited priority stays unset.
        if (prev != null && p < priority(prev)) p = priority(prev);
        if (next != null && p > priority(next)) p = priority(next);
        if (p != priority(spec)) spec.priority = p;

        // Place it in the list next to a neighbour of the same priority, else where it was.
        toolpaths.remove(i);
        int at = next != null && priority(next) == p ? toolpaths.indexOf(next) : -1;
        if (at >= 0) {
            toolpaths.add(at, spec);
        } else {
            int after = prev != null && priority(prev) == p ? toolpaths.indexOf(prev) : -1;
            if (after >= 0) {
                toolpaths.add(after + 1, spec);
            } else {
                // With no neighbour of equal priority the spec goes back to its old index, capped
                // at the list's end after removal.
                toolpaths.add(Math.min(i, toolpaths.size()), spec);
            }
        }
        // The result compares with a snapshot taken before any edit, so a drop that changes
        // nothing reports false.
        return !toolpaths.equals(old);
    }

    public boolean moveToolpath(UUID id, UUID target) {
        return moveToolpath(id, target, null);
    }

    /** Move a layer and clamp its priority between its new neighbours'. */
    public void reorderLayer(int from, int to) {
        if (from < 0 || from >= layers.size()) return;
        int dest = Math.min(Math.max(0, to), layers.size() - 1);
        if (dest == from) return;

        moveLayer(from, dest);
        int p = layers.get(dest).priority;
        // The clamp uses the layer's neighbours at its new position.
        if (dest > 0 && p < layers.get(dest - 1).priority) p = layers.get(dest - 1).priority;
        if (dest + 1 < layers.size() && p > layers.get(dest + 1).priority) p = layers.get(dest + 1).priority;
        layers.get(dest).priority = p;
    }

    // Toolpath ordering ────────────────────────────────────────────────────────

    /** A toolpath's own priority, or its layer's when unset. */
    public int priority(ToolpathSpec spec) {
        if (spec.priority != null) return spec.priority;

        Layer l = layerForToolpath(spec);
        return l != null ? l.priority : 0;
    }

    public CutKey cutKey(ToolpathSpec spec) {
        return new CutKey(priority(spec), layerIndexOfToolpath(spec));
    }

    /** Whether same-bit toolpaths are grouped in the router cut order. */
    public boolean groupsByBit() { return cutOrderOptions != null && cutOrderOptions.groupByBit; }

    /**
     * The run order: by cut key (priority, then layer), then by list position. The
     * tie-breaker keeps equal toolpaths in the order they were listed.
     */
    public List<ToolpathSpec> cutOrder(List<ToolpathSpec> specs) {
        CutKey[] keys = new CutKey[specs.size()];
        for (int i = 0; i < keys.length; i++) keys[i] = cutKey(specs.get(i));
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) idx.add(i);

        // Equal keys keep the given order, so list position breaks ties.
        idx.sort((a, b) -> {
            if (!keys[a].equals(keys[b])) return keys[a].compareTo(keys[b]);
            return Integer.compare(a, b);
        });

        List<ToolpathSpec> out = new ArrayList<>(specs.size());
        for (int i : idx) out.add(specs.get(i));
        return out;
    }

    public List<ToolpathSpec> cutOrder() { return cutOrder(toolpaths); }

    /**
     * The cut order for the router, grouped by bit within the run classes when
     * {@link #groupsByBit()} is on.
     */
    public List<ToolpathSpec> routerCutOrder(List<ToolpathSpec> specs) {
        List<ToolpathSpec> ordered = cutOrder(specs);
        if (!groupsByBit()) return ordered;

        List<Integer> runs = new ArrayList<>(ordered.size());
        for (ToolpathSpec s : ordered) {
            CutKey k = cutKey(s);
            // Packs priority and layer into one run number, which assumes fewer than 4096 layers.
            runs.add(k.priority() * 4096 + k.layer());
        }
        return CutOrder.groupedByBit(ordered, runs, job);
    }

    /** A new empty job named "Untitled" with default cut-order options. */
    public static Project newJob() {
        JobSetup job = new JobSetup();
        job.name = "Untitled";
        Project p = new Project(job);
        p.cutOrderOptions = new CutOrderOptions();
        return p;
    }

    /**
     * Apply a drag in the cut-order list: the rows at {@code from} land at row {@code to}.
     * Each moved spec takes a cut key between its new neighbours', changing its priority and,
     * when needed, its layer. If that would need a locked layer or toolpath, nothing changes.
     */
    public void moveInCutOrder(List<UUID> sequence, Collection<Integer> from, int to) {
        // A TreeSet puts moved rows in ascending order, so they keep their relative order.
        Set<Integer> fromSet = new TreeSet<>(from);
        Set<UUID> moved = new HashSet<>();
        for (int i : fromSet) moved.add(sequence.get(i));

        // The new sequence: rows above `to`, then the moved rows, then the rest.
        List<UUID> seq = new ArrayList<>();
        for (int i = 0; i < sequence.size(); i++) {
            // `to` is an index into the old sequence, not into the new one.
            if (i < to && !fromSet.contains(i)) seq.add(sequence.get(i));
        }
        for (int i : fromSet) seq.add(sequence.get(i));
        for (int i = 0; i < sequence.size(); i++) {
            if (i >= to && !fromSet.contains(i)) seq.add(sequence.get(i));
        }
        List<ToolpathSpec> original = new ArrayList<>(toolpaths.size());
        for (ToolpathSpec t : toolpaths) original.add(t.copy());

        // Each moved row takes a key at least its predecessor's and at most the next
        // non-moved row's.
        CutKey[] keys = new CutKey[seq.size()];
        for (int k = 0; k < seq.size(); k++) {
            ToolpathSpec s = toolpathByID(seq.get(k));
            keys[k] = s != null ? cutKey(s) : new CutKey(0, 0);
        }

        boolean stuck = false;
        for (int k = 0; k < seq.size(); k++) {
            if (!moved.contains(seq.get(k))) continue;

            ToolpathSpec s = toolpathByID(seq.get(k));
            if (s == null) continue;

            CutKey want = keys[k];
            // The key is raised to at least the row before it, then lowered to at most the next
            // row that was not moved, so the new order stays sorted by key.
            if (k > 0 && want.compareTo(keys[k - 1]) < 0) want = keys[k - 1];

            int n = k + 1;

            while (n < seq.size()) {
                if (moved.contains(seq.get(n))) {
                    n++;
                    continue;
                }

                if (keys[n].compareTo(want) < 0) want = keys[n];
                break;
            }

            if (want.equals(keys[k])) continue;

            // A key on another layer moves the spec to that layer. An out-of-range or locked
            // layer, or a locked toolpath, stops the whole drag.
            if (want.layer() != keys[k].layer()) {
                if (isToolpathLocked(s) || want.layer() < 0
                        || want.layer() >= layers.size() || layers.get(want.layer()).locked) {
                    stuck = true;
                    break;
                }
                s.layerID = layers.get(want.layer()).id;
                s.fromLayer = false;
            }

            if (priority(s) != want.priority()) s.priority = want.priority();
            keys[k] = want;
        }

        if (stuck) {
            // Put the whole attempt back (including any keys changed before it gave up)
            toolpaths.clear();
            toolpaths.addAll(original);
            return;
        }

        // Rewrite the list slots held by the sequence's specs in the new order
        Set<UUID> inSeq = new HashSet<>(sequence);
        List<Integer> slots = new ArrayList<>();

        for (int i = 0; i < toolpaths.size(); i++) {
            if (inSeq.contains(toolpaths.get(i).id)) slots.add(i);
        }

        List<ToolpathSpec> specs = new ArrayList<>();
        for (UUID id : seq) {
            ToolpathSpec s = toolpathByID(id);
            if (s != null) specs.add(s);
        }

        // If some ids in the sequence match no toolpath, the key changes stay but list positions
        // are left as they were.
        if (specs.size() != slots.size()) return;

        // Only the slots the sequence's toolpaths held are rewritten, so toolpaths outside the
        // sequence keep their places.
        for (int k = 0; k < slots.size(); k++) toolpaths.set(slots.get(k), specs.get(k));
    }

    private ToolpathSpec toolpathByID(UUID id) {
        for (ToolpathSpec s : toolpaths) if (s.id.equals(id)) return s;
        return null;
    }
}
