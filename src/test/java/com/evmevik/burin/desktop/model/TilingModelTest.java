package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.TilingSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class TilingModelTest {

    @Test
    void theTilingLaunchSettingReadsWidthByHeight(@TempDir Path dir) {
        AppModel m = AppModelProjectTest.model(dir);
        assertTrue(TilingModel.runTilingHooks(m, Map.of("BURIN_TILING", "300x250:10:pins")));
        TilingSettings t = m.project().job.tiling;
        assertTrue(t.enabled);
        assertEquals(m.project().job.units.toMM(300), t.tileWidth, 1e-9);
        assertEquals(m.project().job.units.toMM(250), t.tileHeight, 1e-9);
        assertEquals(m.project().job.units.toMM(10), t.overlap, 1e-9);
        assertNotNull(t.registration);
    }
}
