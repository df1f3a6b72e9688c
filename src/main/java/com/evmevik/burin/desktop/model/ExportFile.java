package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolChange;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.List;

/** One exported file: its job, post-processor entries and notes. */
public final class ExportFile {
    public String title;
    public String suffix;
    public JobSetup job;
    public List<PostProcessor.Entry> items;
    public List<String> notes;
    public ToolChange toolChange;
    public Vec2 tileCorner = Vec2.zero;
    public Double clearedFloor;
    public Integer tile;
    public String board;
    public String stepID = "";
    public int toolNumber = 1;
    public LaserModuleModel.Part laserPart;
    /** The G-code parts of a multi-bit file, each starting at an item index; empty
     *  for a single-bit file. */
    public List<BitPart> bitParts = new ArrayList<>();

    /** One G-code part of a multi-bit file. */
    public record BitPart(int start, int toolNumber, Double clearedFloor, ToolChange toolChange) {}

    /** The export split into its G-code parts, in file order; the last part takes the
     *  file's {@link #toolChange}. Empty when the file carries no {@link #bitParts}. */
    public List<PostProcessor.BitSection> sections() {
        List<PostProcessor.BitSection> out = new ArrayList<>(bitParts.size());
        for (int k = 0; k < bitParts.size(); k++) {
            BitPart p = bitParts.get(k);
            // Each part runs to the next part's start, and the last to the end of items. For
            // example, with 10 items and starts 0 and 4, the parts are [0,4) and [4,10).
            int end = k + 1 < bitParts.size() ? bitParts.get(k + 1).start() : items.size();
            // The sections are subList views backed by items, not copies.
            out.add(new PostProcessor.BitSection(p.toolNumber(), items.subList(p.start(), end), p.clearedFloor(),
                    k + 1 < bitParts.size() ? p.toolChange() : toolChange));
        }
        return out;
    }

    /** The bits the file uses, one per G-code part; the first item's bit when there
     *  are no parts. */
    public List<Tool> tools() {
        List<Tool> out = new ArrayList<>();
        if (bitParts.isEmpty()) {
            // With no bit parts, items must be non-empty, or get(0) throws.
            out.add(items.get(0).spec().tool);
        } else {
            for (BitPart p : bitParts) { out.add(items.get(p.start()).spec().tool); }
        }
        return out;
    }

    public ExportFile(String title, String suffix, JobSetup job, List<PostProcessor.Entry> items, List<String> notes) {
        this.title = title;
        this.suffix = suffix;
        this.job = job;
        // Copied so that later edits here don't change the caller's lists.
        this.items = new ArrayList<>(items);
        this.notes = new ArrayList<>(notes);
    }
}
