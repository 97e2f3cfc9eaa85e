// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** The server's overworld: time, weather, its chunks around the player and the entities in them. */
public class ServerLevel extends Level {
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<Entity> entities = new ArrayList<>();
    private boolean raining, thundering;

    @Override public ServerChunkCache getChunkSource() { return chunkSource; }
    public List<Entity> getAllEntities() { return entities; }
    public boolean addFreshEntity(Entity e) { return entities.add(e); }
    public void setDayTime(long t) { dayTime = t; }
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.raining = raining; this.thundering = thundering;
    }

    /** Before the player joins: all chunks within r of the spawn place are loaded. */
    public void prepareSpawnArea(ChunkPos center, int r) { chunkSource.tick(center, r, Integer.MAX_VALUE); }

    /** One server tick of the level around the player at chunk {@code center} with view distance {@code r}. */
    public void tick(ChunkPos center, int r) {
        gameTime++; dayTime++;
        oRainLevel = rainLevel; oThunderLevel = thunderLevel;
        rainLevel = Math.max(0, Math.min(1, rainLevel + (raining ? 0.01f : -0.01f)));
        thunderLevel = Math.max(0, Math.min(1, thunderLevel + (thundering ? 0.01f : -0.01f)));
        chunkSource.tick(center, r, 12);
        tickEntities();
    }

    /** Entities in loaded chunks move, and each pushes apart from every other ticking entity whose box it overlaps. */
    private void tickEntities() {
        List<Entity> ticking = new ArrayList<>();
        for (Entity e : entities) {
            ChunkPos p = e.chunkPosition();
            if (chunkSource.hasChunk(p.x, p.z)) ticking.add(e);
        }
        for (Entity e : ticking) {
            e.tick();
            for (Entity o : ticking) if (o != e) pushApart(e, o);
        }
    }

    private static void pushApart(Entity e, Entity o) {
        double dx = o.getX() - e.getX(), dz = o.getZ() - e.getZ(), w = (e.getBbWidth() + o.getBbWidth()) / 2;
        if (Math.abs(dx) >= w || Math.abs(dz) >= w || Math.abs(o.getY() - e.getY()) >= Math.max(e.getBbHeight(), o.getBbHeight())) return;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d < 1e-4) { // same spot: a direction fixed by the pair of ids
            double a = (Math.min(e.getId(), o.getId()) * 31 + Math.max(e.getId(), o.getId())) * 0.618, s = e.getId() < o.getId() ? 1 : -1;
            dx = s * Math.cos(a); dz = s * Math.sin(a); d = 1;
        }
        e.push(-dx / d * 0.02, 0, -dz / d * 0.02);
    }
}
