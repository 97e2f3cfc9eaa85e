// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluids;

/** The invisible light block: its LEVEL (0..15, default 15) is its light emission. */
public class LightBlock extends Block {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);
    public LightBlock() { super(false, true, 0, Fluids.EMPTY, LEVEL, 15); }
}
