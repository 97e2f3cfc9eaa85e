// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    private Blocks() {}
    /**
     * Blocks made here have a single state and no properties, where the game's water, lanterns,
     * end rods, redstone torches and grass blocks carry properties such as level, hanging, facing,
     * lit or snowy.
     */
    private static Block reg(String id, boolean solid, boolean replaceable, int light, Fluid fluid) {
        return BuiltInRegistries.BLOCK.register(id, new Block(solid, replaceable, light, fluid, null, 0));
    }
    private static Block solid(String id, int light) { return reg(id, true, false, light, Fluids.EMPTY); }
    private static Block small(String id, int light) { return reg(id, false, false, light, Fluids.EMPTY); }

    public static final Block AIR = reg("air", false, true, 0, Fluids.EMPTY);
    public static final Block WATER = reg("water", false, true, 0, Fluids.WATER);
    public static final Block LIGHT = BuiltInRegistries.BLOCK.register("light", new LightBlock());
    public static final Block BEDROCK = solid("bedrock", 0);
    public static final Block STONE = solid("stone", 0);
    public static final Block DIRT = solid("dirt", 0);
    public static final Block GRASS_BLOCK = solid("grass_block", 0);
    public static final Block SAND = solid("sand", 0);
    public static final Block SHORT_GRASS = reg("short_grass", false, true, 0, Fluids.EMPTY);
    public static final Block GLOW_LICHEN = reg("glow_lichen", false, true, 7, Fluids.EMPTY);
    public static final Block TORCH = small("torch", 14);
    public static final Block SOUL_TORCH = small("soul_torch", 10);
    public static final Block REDSTONE_TORCH = small("redstone_torch", 7);
    public static final Block LANTERN = small("lantern", 15);
    public static final Block SOUL_LANTERN = small("soul_lantern", 10);
    public static final Block END_ROD = small("end_rod", 14);
    public static final Block CONDUIT = small("conduit", 15);
    public static final Block GLOWSTONE = solid("glowstone", 15);
    public static final Block SEA_LANTERN = solid("sea_lantern", 15);
    public static final Block SHROOMLIGHT = solid("shroomlight", 15);
    public static final Block JACK_O_LANTERN = solid("jack_o_lantern", 15);
}
