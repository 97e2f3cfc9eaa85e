// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() {}
    /**
     * Each of these gets a plain Item, unlike the game, where for example the lava bucket, sword
     * and glow berries have their own item classes.
     */
    private static Item item(String id) { return BuiltInRegistries.ITEM.register(id, new Item()); }
    private static Item block(Block b) { return BuiltInRegistries.ITEM.register(BuiltInRegistries.BLOCK.getKey(b).getPath(), new BlockItem(b)); }

    /**
     * AIR is a BlockItem here, where the game gives air an item class of its own.
     */
    public static final Item AIR = block(Blocks.AIR);
    public static final Item STONE = block(Blocks.STONE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item SAND = block(Blocks.SAND);
    public static final Item SHORT_GRASS = block(Blocks.SHORT_GRASS);
    public static final Item TORCH = block(Blocks.TORCH);
    public static final Item SOUL_TORCH = block(Blocks.SOUL_TORCH);
    public static final Item REDSTONE_TORCH = block(Blocks.REDSTONE_TORCH);
    public static final Item LANTERN = block(Blocks.LANTERN);
    public static final Item SOUL_LANTERN = block(Blocks.SOUL_LANTERN);
    public static final Item GLOWSTONE = block(Blocks.GLOWSTONE);
    public static final Item SEA_LANTERN = block(Blocks.SEA_LANTERN);
    public static final Item SHROOMLIGHT = block(Blocks.SHROOMLIGHT);
    public static final Item JACK_O_LANTERN = block(Blocks.JACK_O_LANTERN);
    public static final Item END_ROD = block(Blocks.END_ROD);
    public static final Item CONDUIT = block(Blocks.CONDUIT);
    public static final Item GLOW_LICHEN = block(Blocks.GLOW_LICHEN);
    public static final Item NETHER_STAR = item("nether_star");
    public static final Item BLAZE_ROD = item("blaze_rod");
    public static final Item MAGMA_CREAM = item("magma_cream");
    public static final Item LAVA_BUCKET = item("lava_bucket");
    public static final Item GLOW_BERRIES = item("glow_berries");
    public static final Item EXPERIENCE_BOTTLE = item("experience_bottle");
    public static final Item AMETHYST_SHARD = item("amethyst_shard");
    public static final Item GOLDEN_APPLE = item("golden_apple");
    public static final Item ENCHANTED_GOLDEN_APPLE = item("enchanted_golden_apple");
    public static final Item GLOW_INK_SAC = item("glow_ink_sac");
    public static final Item GLOW_ITEM_FRAME = item("glow_item_frame");
    public static final Item DIAMOND_SWORD = item("diamond_sword");
}
