// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

public class Fluid {
    final Set<TagKey<Fluid>> tags;
    private final FluidState state = new FluidState(this);
    Fluid(Set<TagKey<Fluid>> tags) { this.tags = tags; }
    public FluidState defaultFluidState() { return state; }
}
