// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
    private final String name;
    SimpleParticleType(String name) { this.name = name; }
    @Override public String toString() { return "minecraft:" + name; }
}
