// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The one world's terrain, a pure function of the position: rolling hills of stone, dirt and grass
 * from three octaves of value noise, and lakes where the ground dips under the sea level (water
 * up to y = 62, sand around and under it). Some grass carries short grass.
 */
public final class ChunkGenerator {
    public static final int SEA_LEVEL = 63, MIN_Y = -64;
    private static final long SEED = 0x5EEDL;
    private static final BlockState AIR = Blocks.AIR.defaultBlockState(), WATER = Blocks.WATER.defaultBlockState(),
        STONE = Blocks.STONE.defaultBlockState(), DIRT = Blocks.DIRT.defaultBlockState(), GRASS = Blocks.GRASS_BLOCK.defaultBlockState(),
        SAND = Blocks.SAND.defaultBlockState(), BEDROCK = Blocks.BEDROCK.defaultBlockState(), SHORT_GRASS = Blocks.SHORT_GRASS.defaultBlockState();
    private ChunkGenerator() {}

    /** A value in [0, 1) from the lattice point and salt. */
    private static double hash(int x, int z, int salt) {
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ (salt + SEED) * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 29)) * 0x94D049BB133111EBL;
        return ((h ^ (h >>> 32)) >>> 11) * 0x1.0p-53;
    }

    private static double noise(double x, double z, int salt) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double fx = x - ix, fz = z - iz, u = fx * fx * (3 - 2 * fx), v = fz * fz * (3 - 2 * fz);
        double a = hash(ix, iz, salt), b = hash(ix + 1, iz, salt), c = hash(ix, iz + 1, salt), d = hash(ix + 1, iz + 1, salt);
        return 2 * (a + (b - a) * u + (c - a) * v + (a - b - c + d) * u * v) - 1;
    }

    /** The y of the top block of the ground at column (x, z). */
    public static int surfaceY(int x, int z) {
        return (int) Math.floor(72 + 18 * noise(x / 96.0, z / 96.0, 1) + 7 * noise(x / 31.0, z / 31.0, 2) + 2 * noise(x / 9.0, z / 9.0, 3));
    }

    public static BlockState blockAt(int x, int y, int z, int surface) {
        if (y <= MIN_Y) return BEDROCK;
        if (y < surface - 3) return STONE;
        boolean shore = surface <= SEA_LEVEL;
        if (y <= surface) return shore ? SAND : y == surface ? GRASS : DIRT;
        if (y < SEA_LEVEL) return WATER;
        return y == surface + 1 && !shore && hash(x, z, 4) < 0.12 ? SHORT_GRASS : AIR;
    }
}
