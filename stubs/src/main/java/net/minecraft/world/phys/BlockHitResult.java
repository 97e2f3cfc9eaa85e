// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult extends HitResult {
    private final BlockPos pos;
    private final boolean miss;
    public BlockHitResult(BlockPos pos, boolean miss) { this.pos = pos; this.miss = miss; }
    public BlockPos getBlockPos() { return pos; }
    @Override public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
