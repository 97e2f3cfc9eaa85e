// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
    /** The chunk if it is loaded, else null (never loads it). */
    public abstract LevelChunk getChunkNow(int x, int z);
    public boolean hasChunk(int x, int z) { return getChunkNow(x, z) != null; }
    public abstract int getLoadedChunksCount();

    private static int cachedRadius = -1;
    private static int[][] cachedOffsets;
    /** The (dx, dz) offsets of the square of radius r, nearest first: the order chunks load in. */
    protected static synchronized int[][] nearestFirst(int r) {
        if (r != cachedRadius) {
            int n = 2 * r + 1, i = 0;
            int[][] o = new int[n * n][];
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) o[i++] = new int[] {dx, dz};
            java.util.Arrays.sort(o, (a, b) -> a[0] * a[0] + a[1] * a[1] - b[0] * b[0] - b[1] * b[1]);
            cachedOffsets = o; cachedRadius = r;
        }
        return cachedOffsets;
    }
}
