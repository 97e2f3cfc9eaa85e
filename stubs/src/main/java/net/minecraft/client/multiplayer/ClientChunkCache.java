// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

/** The client's chunks: copies of the server's chunks within the render distance, received a few per tick, nearest first. */
public class ClientChunkCache extends ChunkSource {
    static final int RECEIVES_PER_TICK = 8;
    private final ClientLevel level;
    volatile Storage storage = new Storage(-1);

    /** The chunks of one view radius; a new storage is made when the radius changes. */
    static final class Storage {
        final int viewRange;
        final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
        volatile int chunkCount;
        Storage(int viewRange) { this.viewRange = viewRange; }
    }

    ClientChunkCache(ClientLevel level) { this.level = level; }
    @Override public LevelChunk getChunkNow(int x, int z) { return storage.chunks.get(ChunkPos.asLong(x, z)); }
    @Override public int getLoadedChunksCount() { return storage.chunkCount; }

    void tick(ChunkPos center, int r, ChunkSource server) {
        Storage s = storage;
        if (s.viewRange != r) {
            Storage n = new Storage(r);
            n.chunks.putAll(s.chunks);
            storage = s = n;
        }
        s.chunks.values().removeIf(c -> Math.max(Math.abs(c.getPos().x - center.x), Math.abs(c.getPos().z - center.z)) > r);
        int got = 0;
        for (int[] o : nearestFirst(r)) {
            if (got >= RECEIVES_PER_TICK) break;
            int x = center.x + o[0], z = center.z + o[1];
            LevelChunk from;
            if (s.chunks.containsKey(ChunkPos.asLong(x, z)) || (from = server.getChunkNow(x, z)) == null) continue;
            s.chunks.put(ChunkPos.asLong(x, z), new LevelChunk(level, from));
            got++;
        }
        s.chunkCount = s.chunks.size();
    }
}
