// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public abstract class Level {
    protected long gameTime, dayTime;
    protected float oRainLevel, rainLevel, oThunderLevel, thunderLevel;

    public abstract ChunkSource getChunkSource();

    public int getMinBuildHeight() { return ChunkGenerator.MIN_Y; }
    public int getMaxBuildHeight() { return ChunkGenerator.MIN_Y + 384; }

    /** The block at the position; air where no chunk is loaded or outside the build height. */
    public BlockState getBlockState(BlockPos p) {
        LevelChunk c = getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4);
        return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(p.getX(), p.getY(), p.getZ());
    }
    public FluidState getFluidState(BlockPos p) { return getBlockState(p).getFluidState(); }
    /** Sets the block if its chunk is loaded and the position is inside the build height. */
    public boolean setBlock(BlockPos p, BlockState state, int flags) {
        LevelChunk c = getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4);
        if (c == null || p.getY() < getMinBuildHeight() || p.getY() >= getMaxBuildHeight()) return false;
        c.setBlockState(p, state);
        return true;
    }
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk c = getChunkSource().getChunkNow(x >> 4, z >> 4);
        return c == null ? getMinBuildHeight() : c.getHeight(type, x, z);
    }
    /** Sky light: 15 at and above the heightmap, 0 under it; block light: the nearest light sources, one less per block. */
    public int getBrightness(LightLayer layer, BlockPos p) {
        if (layer == LightLayer.SKY) return p.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getX(), p.getZ()) ? 15 : 0;
        int best = 0;
        for (int cx = (p.getX() - 15) >> 4; cx <= (p.getX() + 15) >> 4; cx++)
            for (int cz = (p.getZ() - 15) >> 4; cz <= (p.getZ() + 15) >> 4; cz++) {
                LevelChunk c = getChunkSource().getChunkNow(cx, cz);
                if (c != null) best = Math.max(best, c.getBlockLight(p.getX(), p.getY(), p.getZ()));
            }
        return best;
    }

    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public float getRainLevel(float partialTick) { return Mth.lerp(partialTick, oRainLevel, rainLevel); }
    public float getThunderLevel(float partialTick) { return Mth.lerp(partialTick, oThunderLevel, thunderLevel) * getRainLevel(partialTick); }

    /** What the client receives from the server each tick: time and weather. */
    protected void syncTimeAndWeather(Level from) {
        gameTime = from.gameTime; dayTime = from.dayTime;
        oRainLevel = rainLevel; rainLevel = from.rainLevel;
        oThunderLevel = thunderLevel; thunderLevel = from.thunderLevel;
    }

    public void addParticle(ParticleOptions type, double x, double y, double z, double vx, double vy, double vz) {}
}
