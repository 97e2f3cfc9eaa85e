// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine, the launcher and the world call.
package net.minecraft.client;

/** Time since the last tick, in ticks (20 a second). */
public interface DeltaTracker {
    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    /** The game's timer: updated by the game loop once a frame. */
    class Timer implements DeltaTracker {
        private float deltaTicks;
        private float partialTick;

        public void update(float deltaTicks, float partialTick) {
            this.deltaTicks = deltaTicks;
            this.partialTick = partialTick;
        }

        @Override public float getGameTimeDeltaTicks() { return deltaTicks; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
        @Override public float getRealtimeDeltaTicks() { return deltaTicks; }
    }
}
