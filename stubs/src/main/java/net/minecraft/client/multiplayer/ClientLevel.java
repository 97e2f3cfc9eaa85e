// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The client's level: what it received from the integrated server, its own block changes, and counted particles. */
public class ClientLevel extends Level {
    private static final int PARTICLE_LIFE = 20, MAX_PARTICLES = 16384;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private volatile List<Entity> entities = List.of();
    private final int[] particlesByTick = new int[PARTICLE_LIFE];
    private int particleSlot, particles;

    @Override public ClientChunkCache getChunkSource() { return chunkSource; }
    public Iterable<Entity> entitiesForRendering() { return entities; }
    public int getEntityCount() { return entities.size(); }
    /** Live particles: each lives {@value #PARTICLE_LIFE} ticks. */
    public int countParticles() { return particles; }

    @Override public synchronized void addParticle(ParticleOptions type, double x, double y, double z, double vx, double vy, double vz) {
        if (particles < MAX_PARTICLES) { particles++; particlesByTick[particleSlot]++; }
    }

    /** The sky: blue by day, dark at night, greyer in rain, darker in thunder. */
    public Vec3 getSkyColor(Vec3 pos, float partialTick) {
        double angle = ((getDayTime() % 24000) / 24000.0 - 0.25) * 2 * Math.PI;
        double light = Math.max(0, Math.min(1, Math.cos(angle) * 2 + 0.5));
        double r = 0x78 / 255.0 * light, g = 0xA7 / 255.0 * light, b = 1.0 * light, grey = (r * 0.3 + g * 0.59 + b * 0.11) * 0.6;
        double rain = getRainLevel(partialTick) * 0.75, thunder = getThunderLevel(partialTick) * 0.75;
        r = r + (grey - r) * rain; g = g + (grey - g) * rain; b = b + (grey - b) * rain;
        double f = 1 - thunder * 0.8;
        return new Vec3(r * f, g * f, b * f);
    }

    /** One client tick: time and weather as the server has them, chunks received, entities in loaded chunks, particles aged. */
    public void tick(Player player, int renderDistance, ServerLevel server) {
        syncTimeAndWeather(server);
        chunkSource.tick(player.chunkPosition(), renderDistance, server.getChunkSource());
        List<Entity> list = new ArrayList<>();
        list.add(player);
        for (Entity e : server.getAllEntities()) {
            ChunkPos p = e.chunkPosition();
            if (chunkSource.hasChunk(p.x, p.z)) list.add(e);
        }
        entities = list;
        synchronized (this) {
            particleSlot = (particleSlot + 1) % PARTICLE_LIFE;
            particles -= particlesByTick[particleSlot];
            particlesByTick[particleSlot] = 0;
        }
    }
}
