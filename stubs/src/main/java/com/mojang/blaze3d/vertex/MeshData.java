// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package com.mojang.blaze3d.vertex;

import java.util.List;
import org.joml.Vector3f;

public record MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount, List<Vector3f> positions) implements AutoCloseable {
    @Override
    public void close() { }
}
