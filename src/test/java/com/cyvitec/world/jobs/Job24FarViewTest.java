package com.cyvitec.world.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.FakeClient;
import com.cyvitec.render.FarViewRenderer;
import com.cyvitec.testkit.Game;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 24: beyond the vanilla render distance the far view draws one quad per sampled loaded chunk (at AFTER_SKY), counted in F3. */
class Job24FarViewTest {
    @Test
    void quadsBeyondTheRenderDistance(@TempDir Path dir) throws Exception {
        try (Game game = W.join(dir, null)) {
            game.key("F3");
            List<String> shot = W.until(game, s -> s.contains("text x=2 y=65 \"C: 625 E: 1 P: 0\"") && W.num(W.text(s, "FarView: "), "(\\d+)ch") > 0);
            int quads = W.num(W.text(shot, "FarView: "), "(\\d+)ch");
            String sky = shot.stream().filter(l -> l.startsWith("stage AFTER_SKY ")).findFirst().orElseThrow();
            assertEquals(4 * quads, W.num(sky, "vertices=(\\d+)"), sky);
            assertTrue(W.text(shot, "LOD: ON").startsWith("LOD: ON (r="), W.text(shot, "LOD: "));
        }
    }

    /**
     * Far view at its largest radius (4096), chunks loaded 18 to 30 chunks ahead: they are scanned (each frame goes on
     * where the last one's time ran out), kept by the culling facing north, and drawn in front of the camera (turned by
     * its rotation, not by the projection) facing north and east.
     */
    @Test
    void chunksAheadAreDrawnInFront(@TempDir Path dir) throws Exception {
        FakeClient mc = FakeClient.install(dir);
        mc.fps = 10; // the least scan time per frame
        RenderSystem.initRenderThread();
        FarViewRenderer.setLodRadius(4096);
        ServerLevel server = new ServerLevel();
        Player ahead = new Player(mc.level, "Ahead");
        Camera camera = new Camera();
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(70), 854f / 480, 0.05f, 768);
        for (int[] c : new int[][] {{0, -24, 180}, {24, 8, -90}}) { // centre chunk x, z of the loaded chunks; yaw
            ahead.moveTo(c[0] * 16 + 8, 100, c[1] * 16 + 8, 0, 0);
            server.prepareSpawnArea(ahead.chunkPosition(), 6);
            for (int t = 0; t < 30; t++) mc.level.tick(ahead, 6, server);
            mc.player.moveTo(8, 100, 8, c[2], 0);
            camera.setup(mc.player);
            Matrix4f modelView = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
            BufferUploader.takeFrameCounts();
            List<Vector3f> drawn = BufferUploader.getFramePositions();
            for (int frame = 0; frame < 100 && drawn.isEmpty(); frame++) {
                FarViewRenderer.onRenderLevel(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, modelView, projection, null, camera));
            }
            assertFalse(drawn.isEmpty(), "yaw " + c[2]);
            assertTrue(drawn.stream().allMatch(v -> v.z < 0), "yaw " + c[2]);
        }
    }
}
