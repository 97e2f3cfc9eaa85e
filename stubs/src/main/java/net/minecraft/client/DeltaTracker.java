// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine, the launcher and the world call.
package net.minecraft.client;

/** Time since the last tick, in ticks (20 a second). */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The game's timer: updated by the game loop once a frame. */
    class Timer implements DeltaTracker {
        private float partialTick;

        public void update(float partialTick) { this.partialTick = partialTick; }

        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
    }
}
