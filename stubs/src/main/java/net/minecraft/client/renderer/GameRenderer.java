// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;

/** Draws the level each frame: camera, field of view, the level stages, the hand. */
public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private double lastFov;
    private boolean handDrawn;
    private float depthAfterSky;
    private final List<String> stages = new ArrayList<>();

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }

    public Camera getMainCamera() { return mainCamera; }

    /** The field of view of the last level frame, after ViewportEvent.ComputeFov. */
    public double getLastFov() { return lastFov; }

    public boolean wasHandDrawn() { return handDrawn; }

    /** One line per level stage of the last frame: draws and vertices uploaded by its handlers, render state after them. */
    public List<String> getStageLines() { return stages; }

    /** The depth buffer value at the window centre after the AFTER_SKY stage (1.0: cleared to the far plane). */
    public float getDepthAfterSky() { return depthAfterSky; }

    public void renderLevel(DeltaTracker deltaTracker) {
        mainCamera.setup(minecraft.player);
        stages.clear();
        ViewportEvent.ComputeFov fovEvent = NeoForge.EVENT_BUS.post(
                new ViewportEvent.ComputeFov(minecraft.options.fov().get()));
        lastFov = fovEvent.getFOV();
        float aspect = (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight();
        float far = Math.max(minecraft.options.renderDistance().get() * 16 * 4, 32);
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(lastFov), aspect, 0.05f, far);
        Matrix4f modelView = new Matrix4f().rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
                // the sky pass leaves depth behind (written at the near plane here)
                GL11.glClearDepth(0.0);
                GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
                GL11.glClearDepth(1.0);
            }
            BufferUploader.takeFrameCounts();
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, modelView, projection, deltaTracker, mainCamera));
            int[] counts = BufferUploader.takeFrameCounts();
            stages.add("stage " + stage + " draws=" + counts[0] + " vertices=" + counts[1] + " " + RenderSystem.describeState());
            if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
                float[] depth = new float[1];
                GL11.glReadPixels(minecraft.getWindow().getWidth() / 2, minecraft.getWindow().getHeight() / 2, 1, 1,
                        GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depth);
                depthAfterSky = depth[0];
            }
        }
        handDrawn = !NeoForge.EVENT_BUS.post(new RenderHandEvent()).isCanceled();
    }
}
