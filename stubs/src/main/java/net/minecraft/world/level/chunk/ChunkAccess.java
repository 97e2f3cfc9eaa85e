// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess {
    public abstract ChunkPos getPos();
    /** The heightmap value at local column (x, z), 0..15: one above the top block of that kind. */
    public abstract int getHeight(Heightmap.Types type, int x, int z);
    public abstract int getMinBuildHeight();
}
