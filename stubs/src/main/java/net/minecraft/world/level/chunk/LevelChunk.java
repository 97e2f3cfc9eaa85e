// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A loaded 16x16 column: the generated ground (its surface per column) plus the blocks set since,
 * and the MOTION_BLOCKING_NO_LEAVES heightmap computed from those blocks. Reads are thread-safe.
 */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final ChunkPos pos;
    private final int[] surface = new int[256], heights = new int[256];
    private final Map<Integer, BlockState> edits = new ConcurrentHashMap<>();
    private volatile int topEditY = Integer.MIN_VALUE;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level; this.pos = pos;
        for (int i = 0; i < 256; i++) surface[i] = ChunkGenerator.surfaceY(pos.getMinBlockX() + (i & 15), pos.getMinBlockZ() + (i >> 4));
        for (int i = 0; i < 256; i++) updateHeight(i);
    }

    /** The client's copy of a server chunk. */
    public LevelChunk(Level level, LevelChunk from) {
        this.level = level; this.pos = from.pos;
        System.arraycopy(from.surface, 0, surface, 0, 256);
        System.arraycopy(from.heights, 0, heights, 0, 256);
        edits.putAll(from.edits); topEditY = from.topEditY;
    }

    @Override public ChunkPos getPos() { return pos; }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return heights[(x & 15) | (z & 15) << 4]; }

    private int key(int x, int y, int z) { return (y - level.getMinBuildHeight()) << 8 | (z & 15) << 4 | (x & 15); }

    public BlockState getBlockState(int x, int y, int z) {
        if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) return Blocks.AIR.defaultBlockState();
        if (!edits.isEmpty()) { BlockState e = edits.get(key(x, y, z)); if (e != null) return e; }
        return ChunkGenerator.blockAt(x, y, z, surface[(x & 15) | (z & 15) << 4]);
    }

    /** Sets the block and returns the one it replaced. */
    public BlockState setBlockState(BlockPos p, BlockState state) {
        int x = p.getX(), y = p.getY(), z = p.getZ(), col = (x & 15) | (z & 15) << 4;
        BlockState old = getBlockState(x, y, z);
        if (state == ChunkGenerator.blockAt(x, y, z, surface[col])) edits.remove(key(x, y, z));
        else { edits.put(key(x, y, z), state); topEditY = Math.max(topEditY, y); }
        updateHeight(col);
        return old;
    }

    private void updateHeight(int col) {
        int x = pos.getMinBlockX() + (col & 15), z = pos.getMinBlockZ() + (col >> 4), min = level.getMinBuildHeight();
        int y = Math.min(level.getMaxBuildHeight(), Math.max(Math.max(surface[col] + 2, ChunkGenerator.SEA_LEVEL), topEditY + 1)) - 1;
        while (y >= min && !Heightmap.Types.MOTION_BLOCKING_NO_LEAVES.isOpaque(getBlockState(x, y, z))) y--;
        heights[col] = y + 1;
    }

    /** Block light from the light sources set in this chunk, falling by one per block of distance. */
    public int getBlockLight(int x, int y, int z) {
        int best = 0;
        for (Map.Entry<Integer, BlockState> e : edits.entrySet()) {
            int k = e.getKey(), em = e.getValue().getLightEmission();
            if (em <= best) continue;
            int d = Math.abs(pos.getMinBlockX() + (k & 15) - x) + Math.abs(pos.getMinBlockZ() + (k >> 4 & 15) - z) + Math.abs((k >> 8) + level.getMinBuildHeight() - y);
            best = Math.max(best, em - d);
        }
        return best;
    }
}
