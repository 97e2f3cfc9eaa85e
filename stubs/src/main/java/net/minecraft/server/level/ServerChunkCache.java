// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

/** The server's loaded chunks: those within the view distance of the player, generated a few per tick, nearest first. */
public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    ServerChunkCache(ServerLevel level) { this.level = level; }
    @Override public LevelChunk getChunkNow(int x, int z) { return chunks.get(ChunkPos.asLong(x, z)); }
    @Override public int getLoadedChunksCount() { return chunks.size(); }

    /** Unloads chunks beyond r of center, then loads up to maxLoads missing ones, nearest first. */
    void tick(ChunkPos center, int r, int maxLoads) {
        chunks.values().removeIf(c -> Math.max(Math.abs(c.getPos().x - center.x), Math.abs(c.getPos().z - center.z)) > r);
        int loads = 0;
        for (int[] o : nearestFirst(r)) {
            if (loads >= maxLoads) break;
            int x = center.x + o[0], z = center.z + o[1];
            if (chunks.containsKey(ChunkPos.asLong(x, z))) continue;
            chunks.put(ChunkPos.asLong(x, z), new LevelChunk(level, new ChunkPos(x, z)));
            loads++;
        }
    }
    public void unloadAll() { chunks.clear(); }
}
