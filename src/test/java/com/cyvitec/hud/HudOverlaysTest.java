package com.cyvitec.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyvitec.FakeClient;
import com.cyvitec.config.ModConfig;
import java.lang.reflect.Method;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings' FPS overlay switch, and the heatmap's preload radius in chunks. */
class HudOverlaysTest {

    @Test
    void settingsSwitchShowsAndHidesTheFpsOverlay(@TempDir Path dir) throws Exception {
        FakeClient.install(dir);
        ModConfig.fpsOverlayEnabled = true; // the Settings toggle (saved and reloaded in the same field)
        assertEquals(FpsOverlay.MODE_FPS, FpsOverlay.getDisplayMode());
        FpsOverlay.setDisplayMode(FpsOverlay.MODE_FPS_STABILITY); // "/cyvitec fps %" still works
        assertEquals(FpsOverlay.MODE_FPS_STABILITY, FpsOverlay.getDisplayMode());
        ModConfig.fpsOverlayEnabled = false;
        assertEquals(FpsOverlay.MODE_OFF, FpsOverlay.getDisplayMode());
        FpsOverlay.toggle(); // the F+P+S combo
        assertEquals(FpsOverlay.MODE_FPS, FpsOverlay.getDisplayMode());
    }

    @Test
    void unloadedChunksWithinThePreloadRadiusAreYellow(@TempDir Path dir) throws Exception {
        FakeClient mc = FakeClient.install(dir); // its level has no chunk loaded
        ModConfig.chunkPreloadRadius = 24;
        Method color = ChunkHeatmapOverlay.class.getDeclaredMethod("getChunkColor", int.class, int.class, int.class, int.class, Minecraft.class);
        color.setAccessible(true);
        assertEquals(0xCCFFAA00, color.invoke(null, 4, -3, 0, 0, mc), "4 chunks away, radius 24");
        assertEquals(0xCCFF0000, color.invoke(null, 30, 0, 0, 0, mc), "30 chunks away");
    }
}
