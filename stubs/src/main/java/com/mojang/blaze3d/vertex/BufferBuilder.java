// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;
import org.joml.Vector3f;

/** Collects vertices until build(); the stand-in keeps only their positions. */
public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<Vector3f> positions = new ArrayList<>();
    private boolean building = true;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building!");
        positions.add(new Vector3f(x, y, z));
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (!building) throw new IllegalStateException("Not building!");
        return this;
    }

    /** The mesh, or null when no vertex was added; ends building. */
    public MeshData build() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return positions.isEmpty() ? null : new MeshData(mode, format, positions.size(), positions);
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
