// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.lwjgl.opengl.GL11;

/** The render state of the game thread. The stand-in keeps the state in fields; the depth clear value is real GL. */
public class RenderSystem {
    private static Thread renderThread;
    private static ShaderInstance shader;
    private static boolean blend;
    private static boolean cull = true;
    private static boolean depthTest = true;
    private static boolean depthMask = true;

    public static void initRenderThread() { renderThread = Thread.currentThread(); }

    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void defaultBlendFunc() { }
    public static void enableCull() { cull = true; }
    public static void disableCull() { cull = false; }
    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }
    public static void depthMask(boolean mask) { depthMask = mask; }

    public static void clearDepth(double depth) {
        assertOnRenderThread();
        GL11.glClearDepth(depth);
    }

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }

    /** "shader=.. blend=.. cull=.. depthTest=.. depthMask=..", for the text screenshot. */
    public static String describeState() {
        return "shader=" + (shader == null ? "none" : shader.getName()) + " blend=" + blend + " cull=" + cull + " depthTest=" + depthTest + " depthMask=" + depthMask;
    }
}
