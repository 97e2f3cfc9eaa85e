// Stand-in of the host (NeoForge 21.1 for Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Camera set-up events of each frame in a world. */
public abstract class ViewportEvent extends Event {
    /** The field of view (degrees) used for this frame's projection. */
    public static class ComputeFov extends ViewportEvent {
        private double fov;

        public ComputeFov(double fov) { this.fov = fov; }

        public double getFOV() { return fov; }
        public void setFOV(double fov) { this.fov = fov; }
    }
}
