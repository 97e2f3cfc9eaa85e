/*
 * Two tests check weather effects. The first runs the game with weather enhancement and density
 * 3.0, then switches the weather by command and polls F3 screenshots for AFTER_WEATHER vertices
 * and the particle count. The second builds a client with FakeClient, ticks a raining, thundering
 * server and client level, steps WeatherRenderer until a lightning flash is full, and renders one
 * AFTER_WEATHER frame. It checks the draw count and that vertices lie near the camera.
 */
package com.cyvitec.world.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.FakeClient;
import com.cyvitec.config.ModConfig;
import com.cyvitec.render.WeatherRenderer;
import com.cyvitec.testkit.Game;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 26: with weather enhancement on (rain density at its maximum, 3.0), rain adds drawing after the weather stage
 * and wind/ripple particles; clear weather none.
 */
class Job26WeatherTest {
    /**
     * Takes the first screenshot line for the AFTER_WEATHER stage and reads its vertex count;
     * orElseThrow fails if no such stage line exists.
     */
    private static int weatherVertices(List<String> shot) {
        return W.num(shot.stream().filter(l -> l.startsWith("stage AFTER_WEATHER ")).findFirst().orElseThrow(), "vertices=(\\d+)");
    }

    /**
     * Reads the P: figure from the F3 line starting "C: ", so the F3 overlay must be shown first.
     */
    private static int particles(List<String> shot) {
        return W.num(W.text(shot, "C: "), "P: (\\d+)");
    }

    @Test
    void rainAndThunderEffects(@TempDir Path dir) throws Exception {
        try (Game game = W.join(dir, "[weather]\nweatherEnhancement = true\nrainDensity = 3.0\n")) {
            game.key("F3");
            List<String> clear = game.screenshot();
            // Taken right after joining, with clear weather: any vertices or particles here mean
            // effects without rain.
            if (weatherVertices(clear) != 0 || particles(clear) != 0) throw new AssertionError(String.join("\n", clear));
            game.type("/weather rain");
            W.until(game, s -> weatherVertices(s) > 0);
            W.until(game, s -> particles(s) > 0);
            game.type("/weather thunder");
            W.until(game, s -> weatherVertices(s) > 0 && particles(s) > 0);
            game.type("/weather clear");
            // Both counts must return to 0 once the weather clears; each W.until polls every 250
            // ms for up to 30 s.
            W.until(game, s -> weatherVertices(s) == 0 && particles(s) == 0);
            assertFalse(game.seen("Exception"), "no exception while drawing the rain");
        }
    }

    /** Far from the world origin, the rain, the storm fog and a lightning flash are drawn around the camera: the level pass is camera-relative. */
    @Test
    void thunderEffectsAroundTheCamera(@TempDir Path dir) throws Exception {
        FakeClient mc = FakeClient.install(dir);
        Field renderer = Minecraft.class.getDeclaredField("gameRenderer"), timer = Minecraft.class.getDeclaredField("timer");
        renderer.setAccessible(true);
        timer.setAccessible(true);
        // Gives the client a game renderer, whose main camera is set up below, and a timer.
        renderer.set(mc, new GameRenderer(mc));
        timer.set(mc, new DeltaTracker.Timer());
        // BufferUploader.drawWithShader asserts it runs on the render thread, so this thread must
        // be registered first.
        RenderSystem.initRenderThread();
        ModConfig.weatherEnhancement = true;
        ModConfig.rainDensity = 3.0f;
        ServerLevel server = new ServerLevel();
        mc.player.moveTo(5000.5, 100, -3000.5, 0, 0);
        server.prepareSpawnArea(mc.player.chunkPosition(), 5);
        server.setWeatherParameters(0, 6000, true, true);
        for (int t = 0; t < 100; t++) { // full rain and thunder
            server.tick(mc.player.chunkPosition(), 5);
            mc.level.tick(mc.player, 5, server);
        }
        // At most 5000 client ticks, so the loop ends even if the flash alpha never reaches 1.
        for (int t = 0; t < 5000 && WeatherRenderer.getLightningFlashAlpha() < 1; t++) WeatherRenderer.onClientTick(new ClientTickEvent.Post());
        mc.gameRenderer.getMainCamera().setup(mc.player);
        // Resets the draw and vertex counters and clears the stored positions, so only the
        // following render is measured.
        BufferUploader.takeFrameCounts();
        WeatherRenderer.onRenderLevel(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_WEATHER, null, null, null, null));
        // Copied because the next takeFrameCounts clears the shared list that getFramePositions
        // returns.
        List<Vector3f> drawn = List.copyOf(BufferUploader.getFramePositions());
        // Index 0 is the draw count: one draw each for rain, fog and flash.
        assertEquals(3, BufferUploader.takeFrameCounts()[0], "rain, fog and flash drawn");
        // The player stands near x 5000, z -3000, so world-space vertices would fail this
        // 260-block bound around the origin.
        assertTrue(drawn.stream().allMatch(v -> Math.abs(v.x) <= 260 && Math.abs(v.z) <= 260), () -> drawn.toString().substring(0, 200));
    }
}
