package com.evmevik.burin.core;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Cutting a job bigger than the bed in tiles, with registration pins. */
class TilingTest {

    static JobSetup longJob() {
        JobSetup job = new JobSetup();
        job.units = Units.millimeters;
        job.width = 200;
        job.height = 100;
        job.thickness = 10;
        job.safeZ = 5;
        return job;
    }

    @Test
    void aCutAcrossTheSeamIsSplitAtTheTileEdgesAndEachPartIsInItsTilesCoordinates() {
        JobSetup job = longJob();
        // Two tiles over the 200 long job: the second spans x 100 to 200, and the first cut ends
        // at 110, so 10 is shared.
        List<Tile> tiles = Tiling.tiles(job, new TilingSettings(true, 110, 100, 10));
        assertEquals(2, tiles.size());
        assertEquals(new Rect2(100, 0, 200, 100), tiles.get(1).rect());

        // A slot from x 50 to x 150 at y 50, 2 deep.
        MoveBuilder b = new MoveBuilder(job.safeZ);
        b.plunge(new Vec2(50, 50), -2);
        b.feed(new Vec3(150, 50, -2));
        b.finish();
        ToolpathResult slot = new ToolpathResult(UUID.randomUUID(), Tool.defaults.get(0), b.moves, List.of());

        ToolpathResult first = Tiling.clip(slot, tiles.get(0).rect(), job.safeZ);
        ToolpathResult second = Tiling.clip(slot, tiles.get(1).rect(), job.safeZ);
        // Each part ends at a tile-local x: 110 on the first tile, and board x 150 less 100 on the
        // second.
        assertEquals(new Vec3(110, 50, -2), lastCut(first));
        assertEquals(new Vec3(50, 50, -2), lastCut(second));
        // The second tile enters the cut at its own left edge: the 10 of overlap is cut twice.
        assertEquals(new Vec3(0, 50, -2), firstCut(second));
        // Both end retracted.
        assertEquals(job.safeZ, first.moves.get(first.moves.size() - 1).to().z(), 1e-9);
        // A tile that starts at y 60 misses the slot at y 50 entirely, and clip gives null.
        assertNull(Tiling.clip(slot, new Rect2(0, 60, 200, 100), job.safeZ));
    }

    @Test
    void onACLearedFloorTheFirstDescentIntoATileIsFed() {
        JobSetup job = longJob();
        MoveBuilder b = new MoveBuilder(job.safeZ);
        b.plunge(new Vec2(50, 50), -2);
        b.feed(new Vec3(150, 50, -2));
        ToolpathResult slot = new ToolpathResult(UUID.randomUUID(), Tool.defaults.get(0), b.moves, List.of());
        Rect2 tile = new Rect2(100, 0, 200, 100);

        ToolpathResult plain = Tiling.clip(slot, tile, job.safeZ);
        ToolpathResult floor = Tiling.clip(slot, tile, job.safeZ, true);
        // Without the floor flag the tile is entered by a rapid down, then a plunge.
        assertEquals(List.of(MoveKind.rapid, MoveKind.plunge), kindsUntilFirstCut(plain));
        // After a bit change touched off on the floor, the descent from safe Z is a feed.
        assertEquals(List.of(MoveKind.plunge, MoveKind.plunge), kindsUntilFirstCut(floor));
    }

    @Test
    void pinsAreBoredInTheSpoilboardAndEachHoleThroughTheFirstTileOverIt() {
        JobSetup job = longJob();
        TilingSettings settings = new TilingSettings(true, 110, 100, 10, 0, 0, 10, new RegistrationSettings(6.35, 12.7));
        List<Tile> tiles = Tiling.tiles(job, settings);
        Registration.Layout layout = Registration.layout(job, settings, tiles);

        // Two pins down the left edge of a tile, for the vertical seam.
        assertEquals(List.of(new Vec2(12.7, 12.7), new Vec2(12.7, 100 - 12.7)), layout.pins);
        // Tile 2's pins fall at x 112.7 on the board, past tile 1, so tile 2 drills them itself.
        assertEquals(List.of(new Registration.Hole(new Vec2(12.7, 12.7), 1), new Registration.Hole(new Vec2(12.7, 87.3), 1),
                new Registration.Hole(new Vec2(112.7, 12.7), 2), new Registration.Hole(new Vec2(112.7, 87.3), 2)),
                layout.holes.stream().map(h -> new Registration.Hole(new Vec2(Math.round(h.position().x() * 10) / 10.0,
                        Math.round(h.position().y() * 10) / 10.0), h.tile())).toList());
        // Only tile 2 drills its own pin holes rather than having them through the tile before.
        assertEquals(List.of(2), layout.lateTiles);

        Tool bit = Registration.pinBit(settings.registration, Tool.defaults);
        assertEquals("End Mill 1/4\"", bit.name);
        PostProcessor.Entry spoilboard = Registration.toolpath(0, layout, job, tiles.get(0).rect(), settings.registration, bit);
        PostProcessor.Entry second = Registration.toolpath(2, layout, job, tiles.get(1).rect(), settings.registration, bit);
        // Tile index 0 is the spoilboard: its holes stop at the hole depth.
        assertEquals(-settings.registration.holeDepth, lowest(spoilboard.result()), 1e-9);
        // Through the stock and a millimetre on, at the pins' tile-local places.
        assertEquals(-(job.thickness + 1), lowest(second.result()), 1e-9);
        for (Move m : second.result().moves)
            if (m.to().z() < -1e-9) assertTrue(m.to().xy().distance(new Vec2(12.7, 12.7)) < 1
                    || m.to().xy().distance(new Vec2(12.7, 87.3)) < 1, m.toString());
    }

    static double lowest(ToolpathResult r) {
        double z = Double.POSITIVE_INFINITY;
        for (Move m : r.moves) z = Math.min(z, m.to().z());
        return z;
    }

    static Vec3 lastCut(ToolpathResult r) {
        Vec3 last = null;
        // The last feed target, or null when there is no feed.
        for (Move m : r.moves) if (m.kind() == MoveKind.feed) last = m.to();
        return last;
    }

    static Vec3 firstCut(ToolpathResult r) {
        // The first target that is not a rapid: where the bit goes into the cut.
        for (Move m : r.moves) if (m.kind() != MoveKind.rapid) return m.to();
        return null;
    }

    /** The kinds of the moves from the travel at safe Z down to the first cut. */
    static List<MoveKind> kindsUntilFirstCut(ToolpathResult r) {
        List<MoveKind> out = new ArrayList<>();
        boolean travelled = false;
        for (Move m : r.moves) {
            if (m.kind() == MoveKind.feed) break;
            if (travelled) out.add(m.kind());
            // Moves are collected only after a rapid at the 5 safe Z of longJob, and only up to
            // the first feed.
            if (m.kind() == MoveKind.rapid && m.to().z() >= longJob().safeZ - 1e-9) travelled = true;
        }
        return out;
    }
}
