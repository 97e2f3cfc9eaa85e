// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

/** Draws meshes with the current shader; the stand-in counts the draws and vertices of each frame. */
public class BufferUploader {
    private static int draws;
    private static int vertices;

    public static void drawWithShader(MeshData mesh) {
        RenderSystem.assertOnRenderThread();
        draws++;
        vertices += mesh.vertexCount();
        mesh.close();
    }

    /** Returns {draws, vertices} since the last call and starts counting again (called once a frame). */
    public static int[] takeFrameCounts() {
        int[] counts = { draws, vertices };
        draws = 0;
        vertices = 0;
        return counts;
    }
}
