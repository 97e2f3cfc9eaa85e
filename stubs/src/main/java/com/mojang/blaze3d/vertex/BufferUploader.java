// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;
import org.joml.Vector3f;

/** Draws meshes with the current shader; the stand-in counts the draws and vertices of each frame and keeps their positions. */
public class BufferUploader {
    private static int draws;
    private static int vertices;
    private static final List<Vector3f> positions = new ArrayList<>();

    public static void drawWithShader(MeshData mesh) {
        RenderSystem.assertOnRenderThread();
        draws++;
        vertices += mesh.vertexCount();
        positions.addAll(mesh.positions());
        mesh.close();
    }

    /** Returns {draws, vertices} since the last call and starts counting again (called once a frame). */
    public static int[] takeFrameCounts() {
        int[] counts = { draws, vertices };
        draws = 0;
        vertices = 0;
        positions.clear();
        return counts;
    }

    /** The positions of the vertices drawn since the last takeFrameCounts, as handed to the shader. */
    public static List<Vector3f> getFramePositions() { return positions; }
}
