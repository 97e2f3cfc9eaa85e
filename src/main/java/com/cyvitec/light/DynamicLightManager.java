/*
 * Lights the area around the local player while a light-emitting item is held in either hand, by
 * placing a light block in the client level and taking it away afterwards. onClientTick runs each
 * client tick, thins out the checks by tick count and frame rate, and asks getItemLight for the
 * brighter of the two hands. placeLight and removeLight share a static record of the placed cell,
 * its level and the block it replaced, so a new light goes in only after the old one has been
 * restored. findPlacePos chooses the cell, and registerCustomItem, clearCache and forceReset let
 * other code change the item table or drop the state.
 */
package com.cyvitec.light;

import com.cyvitec.config.ModConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * 动态光源管理器 — 手持发光物品时自动放置/清除光源。
 *
 * <h3>支持的物品</h3>
 * <ul>
 *   <li>原版发光物品 — 火把(14)、灵魂火把(10)、灯笼(15) 等</li>
 *   <li>发光方块物品 — 取方块默认状态的发光等级</li>
 *   <li>自定义注册 — 通过 {@link #registerCustomItem} 注册任意物品的发光等级</li>
 * </ul>
 *
 * <h3>优化</h3>
 * <ul>
 *   <li>隔 tick 检查（根据 FPS 动态调整频率）</li>
 *   <li>缓存 BlockItem 的发光等级查询</li>
 *   <li>低 FPS 时进一步降低心跳频率</li>
 * </ul>
 */
@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class DynamicLightManager {

    /** 原版发光物品 → 固定发光等级 */
    private static final Map<Item, Integer> LIGHT_ITEMS = new HashMap<>();

    /** BlockItem 的光源缓存 */
    private static final Map<Item, Integer> BLOCK_LIGHT_CACHE = new ConcurrentHashMap<>();

    /**
     * Cell that holds the placed light block, or null when no light is placed.
     */
    private static BlockPos currentLightPos = null;
    /** 放置光源前该位置原有的方块，移除时还原 */
    private static BlockState replacedState = null;
    /**
     * Level of the placed light, or 0 when none is placed; getCurrentLightLevel reports this
     * value.
     */
    private static int currentLightLevel = 0;
    /**
     * Set after a check that found a light-emitting item, so the first check without one removes
     * the light once.
     */
    private static boolean wasHolding = false;
    /**
     * Counts client ticks; its low bits drive the check-rate throttle below.
     */
    private static int tickCounter = 0;

    static {
        // 原版发光物品 → 等级
        LIGHT_ITEMS.put(Items.TORCH, 14);
        LIGHT_ITEMS.put(Items.LANTERN, 15);
        LIGHT_ITEMS.put(Items.SOUL_TORCH, 10);
        LIGHT_ITEMS.put(Items.SOUL_LANTERN, 10);
        LIGHT_ITEMS.put(Items.GLOWSTONE, 15);
        LIGHT_ITEMS.put(Items.SEA_LANTERN, 15);
        LIGHT_ITEMS.put(Items.SHROOMLIGHT, 15);
        LIGHT_ITEMS.put(Items.NETHER_STAR, 15);
        LIGHT_ITEMS.put(Items.END_ROD, 14);
        LIGHT_ITEMS.put(Items.CONDUIT, 15);

        // 此外添加一些常见的发光相关物品
        LIGHT_ITEMS.put(Items.BLAZE_ROD, 10);
        LIGHT_ITEMS.put(Items.MAGMA_CREAM, 8);
        LIGHT_ITEMS.put(Items.LAVA_BUCKET, 15);
        LIGHT_ITEMS.put(Items.GLOW_BERRIES, 6);
        LIGHT_ITEMS.put(Items.EXPERIENCE_BOTTLE, 5);
        LIGHT_ITEMS.put(Items.AMETHYST_SHARD, 6);
        LIGHT_ITEMS.put(Items.GOLDEN_APPLE, 8);
        LIGHT_ITEMS.put(Items.ENCHANTED_GOLDEN_APPLE, 10);
        LIGHT_ITEMS.put(Items.GLOW_INK_SAC, 10);
        LIGHT_ITEMS.put(Items.GLOW_LICHEN, 7);
        LIGHT_ITEMS.put(Items.GLOW_ITEM_FRAME, 10);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        tickCounter++;

        // 默认每 2 tick 检查一次
        if ((tickCounter & 1) != 0) return;

        // 根据 FPS 动态调整心跳频率
        // 低 FPS → 降低频率，减少放置/清除操作
        int fps = net.minecraft.client.Minecraft.getInstance().getFps();
        // Under 20 FPS only counts whose low three bits are 110 pass, which is every eighth tick
        // such as 6, 14 and 22; from 20 to 29 FPS only multiples of 4 pass, and otherwise every
        // even tick passes.
        if (fps < 20) {
            if ((tickCounter & 6) != 6) return; // 每 8 tick
        } else if (fps < 30 && (tickCounter & 3) != 0) {
            return; // 每 4 tick
        }

        Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // When dynamic lighting is off, or there is no player or level, a light placed earlier is
        // taken down; with a null level, removeLight only clears the record.
        if (!ModConfig.dynamicLighting || mc.player == null || mc.level == null) {
            if (wasHolding) removeLight(mc.level);
            return;
        }

        Item mainHand = mc.player.getMainHandItem().getItem();
        Item offHand = mc.player.getOffhandItem().getItem();

        // The brighter hand wins; for example, a torch (14) in the main hand and a soul torch (10)
        // in the off hand give 14.
        int lightLevel = Math.max(getItemLight(mainHand), getItemLight(offHand));

        if (lightLevel > 0) {
            placeLight(mc.player, mc.level, lightLevel);
            wasHolding = true;
        } else if (wasHolding) {
            removeLight(mc.level);
            wasHolding = false;
        }
    }

    private static void placeLight(Player player, Level level, int lightLevel) {
        BlockPos pos = player.blockPosition();

        // Nothing is redone while the player's feet cell equals the stored cell and the level is
        // unchanged.
        if (currentLightPos != null && pos.equals(currentLightPos) && lightLevel == currentLightLevel) {
            return;
        }

        // The old light is restored first, so only one light block exists at a time and
        // replacedState is overwritten only after the previous cell has been put back.
        if (currentLightPos != null) {
            removeLight(level);
        }

        BlockPos placeAt = findPlacePos(level, pos, player);
        // When every candidate cell is solid, no light is placed and the record is cleared.
        if (placeAt == null) {
            currentLightPos = null;
            currentLightLevel = 0;
            return;
        }

        BlockState lightBlock = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, lightLevel);
        // The existing block is saved before it is overwritten so that removeLight can put it
        // back.
        replacedState = level.getBlockState(placeAt);
        // Flag 2 sends the change to clients and flag 16 suppresses neighbour shape updates.
        level.setBlock(placeAt, lightBlock, 2 | 16);

        currentLightPos = placeAt;
        currentLightLevel = lightLevel;
    }

    private static BlockPos findPlacePos(Level level, BlockPos feetPos, Player player) {
        // Candidates are tried in this order: feet, head, two above, then the cell below the feet.
        BlockPos[] candidates = {
            feetPos,
            feetPos.above(1),
            feetPos.above(2),
            feetPos.below(1)
        };

        // The first pass takes only air or blocks that can be replaced.
        for (BlockPos p : candidates) {
            BlockState state = level.getBlockState(p);
            if (state.isAir() || state.canBeReplaced()) {
                return p;
            }
        }

        // This fallback accepts any non-solid block; removeLight puts it back afterwards.
        for (BlockPos p : candidates) {
            BlockState state = level.getBlockState(p);
            if (!state.isSolid()) return p;
        }

        // Null only when all four candidate cells are solid.
        return null;
    }

    private static void removeLight(Level level) {
        if (currentLightPos != null) {
            // 世界已卸载时只清除记录
            if (level != null) {
                BlockState current = level.getBlockState(currentLightPos);
                // The cell is restored only if it still holds a light block, so a block placed
                // there since is not erased.
                if (current.is(Blocks.LIGHT)) {
                    // replacedState still holds the block that the last placeLight saved; it is
                    // not cleared here.
                    level.setBlock(currentLightPos, replacedState, 2);
                }
            }
            // The record is cleared even when the level is gone, so the next placement starts
            // fresh.
            currentLightPos = null;
            currentLightLevel = 0;
        }
    }

    /**
     * 获取物品的发光等级（带缓存，BlockItem 只需解析一次）。
     */
    public static int getItemLight(Item item) {
        if (item == null) return 0;

        // 快速路径：原版发光物品
        Integer val = LIGHT_ITEMS.get(item);
        // Entries in LIGHT_ITEMS, custom registrations included, win over a block's own emission.
        if (val != null) return val;

        // 慢速路径：BlockItem 查方块发光等级（带缓存）
        if (item instanceof BlockItem blockItem) {
            // The default-state emission of the block is computed once per item and stored,
            // including 0 for blocks that emit no light or whose lookup throws.
            return BLOCK_LIGHT_CACHE.computeIfAbsent(item, k -> {
                try {
                    return blockItem.getBlock().defaultBlockState().getLightEmission();
                } catch (Exception e) {
                    return 0;
                }
            });
        }

        // Non-block items that are not in the table give 0 and are not cached.
        return 0;
    }

    public static int getCurrentLightLevel() {
        return currentLightLevel;
    }

    public static void registerCustomItem(Item item, int lightLevel) {
        // Levels of 0 or below are ignored, and values above 15, the light block's highest level,
        // are stored as 15; registering an existing item overwrites its entry, so TORCH registered
        // with 20 stores 15.
        if (item != null && lightLevel > 0) {
            LIGHT_ITEMS.put(item, Math.min(lightLevel, 15));
        }
    }

    public static void unregisterCustomItem(Item item) {
        if (item != null) {
            // Built-in entries can be removed too; a BlockItem then falls back to its block's
            // emission.
            LIGHT_ITEMS.remove(item);
        }
    }

    /** 清除 BlockItem 缓存 */
    public static void clearCache() {
        // Cached levels are computed again from the block on the next lookup.
        BLOCK_LIGHT_CACHE.clear();
    }

    public static void forceReset() {
        Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Without a level the placed cell cannot be restored, so only the record is dropped.
        if (mc.level != null) {
            removeLight(mc.level);
        }
        // Clearing wasHolding keeps the next check that finds no light item from calling
        // removeLight again.
        wasHolding = false;
        currentLightPos = null;
        currentLightLevel = 0;
    }
}
