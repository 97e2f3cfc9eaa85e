// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType SPLASH = new SimpleParticleType("splash");
    public static final SimpleParticleType RAIN = new SimpleParticleType("rain");
    public static final SimpleParticleType BUBBLE_POP = new SimpleParticleType("bubble_pop");
    private ParticleTypes() {}
}
