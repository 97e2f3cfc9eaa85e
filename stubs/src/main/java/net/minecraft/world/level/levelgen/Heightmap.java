// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {}
    public enum Types {
        /** The first block above the highest one that stops movement or holds a fluid (no leaves generate here). */
        MOTION_BLOCKING_NO_LEAVES;
        public boolean isOpaque(BlockState s) { return s.blocksMotion() || !s.getFluidState().isEmpty(); }
    }
}
