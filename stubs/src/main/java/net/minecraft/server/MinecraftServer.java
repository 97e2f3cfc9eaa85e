// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.server;

import java.util.List;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;

public abstract class MinecraftServer {
    /** How long each of the last 100 ticks took, in nanoseconds (slot = tick count % 100). */
    private final long[] tickTimesNanos = new long[100];
    private int tickCount;
    protected final ServerLevel overworld = new ServerLevel();
    protected Commands commands;

    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public ServerLevel overworld() { return overworld; }
    public long[] getTickTimesNanos() { return tickTimesNanos; }

    /** One server tick, timed. */
    protected void tickServer() {
        long start = System.nanoTime();
        tickCount++;
        tickChildren();
        tickTimesNanos[tickCount % 100] = System.nanoTime() - start;
    }
    protected abstract void tickChildren();
}
