package com.cyvitec.world.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.FakeClient;
import com.cyvitec.config.ModConfig;
import com.cyvitec.render.WaterRenderer;
import com.cyvitec.testkit.Game;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 25: with water enhancement on, water near the camera gets waves/specular/foam (and caustics under water) after the weather stage; dry land gets none. */
class Job25WaterTest {
    private static int waterVertices(List<String> shot) {
        return W.num(shot.stream().filter(l -> l.startsWith("stage AFTER_WEATHER ")).findFirst().orElseThrow(), "vertices=(\\d+)");
    }

    /** Whether a column within r blocks of (x, z) has water (ground below the sea level). */
    private static boolean water(int x, int z, int r) {
        for (int dx = -r; dx <= r; dx += 2) for (int dz = -r; dz <= r; dz += 2) if (ChunkGenerator.surfaceY(x + dx, z + dz) < 62) return true;
        return false;
    }

    @Test
    void waterEffectsOnlyNearWater(@TempDir Path dir) throws Exception {
        int lx = 0, dx = 0;
        while (ChunkGenerator.surfaceY(lx, 0) > 54) lx++; // a deep lake
        while (water(dx, 0, 40)) dx++;                     // land with no water within 40 blocks
        try (Game game = W.join(dir, "[water]\nwaterEnhancement = true\n")) {
            game.type("/tp " + dx + " " + (ChunkGenerator.surfaceY(dx, 0) + 1) + " 0");
            W.until(game, s -> waterVertices(s) == 0);
            Thread.sleep(500);
            if (waterVertices(game.screenshot()) != 0) throw new AssertionError("water effects on dry land");
            game.type("/tp " + lx + " 63 0");
            W.until(game, s -> waterVertices(s) > 0);
            game.type("/tp " + lx + " 58 0"); // under water: caustics too
            W.until(game, s -> waterVertices(s) > 0);
        }
    }

    /**
     * At the lowest transparency (0.3), one water block 44 blocks away (a highlight too faint to draw) or 22 blocks away
     * (a wave, foam too faint to draw): the render state is left as found, and the wave is drawn around the camera.
     */
    @Test
    void faintEffectsLeaveTheRenderState(@TempDir Path dir) throws Exception {
        FakeClient mc = FakeClient.install(dir);
        mc.fps = 60; // every frame drawn
        Field renderer = Minecraft.class.getDeclaredField("gameRenderer");
        renderer.setAccessible(true);
        renderer.set(mc, new GameRenderer(mc));
        RenderSystem.initRenderThread();
        ModConfig.waterEnhancement = true;
        ModConfig.waterTransparency = 0.3f;
        for (int[] w : new int[][] {{42, 12}, {20, 8}}) {
            BlockPos water = new BlockPos(1000 + w[0], 62, 1000 + w[1]);
            mc.level = new ClientLevel() { // stone below y 63, air above, and the water block
                @Override public BlockState getBlockState(BlockPos p) {
                    return (p.equals(water) ? Blocks.WATER : p.getY() < 63 ? Blocks.STONE : Blocks.AIR).defaultBlockState();
                }
            };
            mc.player = new LocalPlayer(mc.level, "Tester");
            mc.player.moveTo(1000.5, 63, 1000.5, 0, 0);
            mc.gameRenderer.getMainCamera().setup(mc.player);
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            BufferUploader.takeFrameCounts();
            WaterRenderer.onRenderLevel(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_WEATHER, null, null, new DeltaTracker.Timer(), null));
            assertTrue(RenderSystem.describeState().endsWith("blend=false cull=true depthTest=true depthMask=true"), RenderSystem.describeState());
            List<Vector3f> drawn = BufferUploader.getFramePositions();
            assertEquals(w[0] == 20 ? 4 : 0, drawn.size());
            assertTrue(drawn.stream().allMatch(v -> Math.abs(v.x) < 24 && Math.abs(v.z) < 24), drawn::toString);
        }
    }
}
