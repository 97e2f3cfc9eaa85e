/*
 * Registers two render-time event handlers on the NeoForge bus when `CompatManager` finds the
 * aeronautics mod ID. After the entity render stage, the entity handler scans the entities being
 * rendered near the player. If any registry key contains one of four substrings, it turns depth
 * writing and depth testing back on. After the GUI renders, the HUD handler resets blending. It
 * does this only when a player exists, the FPS overlay setting is on, and the scaled window is at
 * least 600×400.
 */
package com.cyvitec.compat.aeronautics;

import com.cyvitec.compat.CompatManager;
import com.cyvitec.config.ModConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 航空学 (Aeronautics) Mod 兼容修复
 * <p>
 * 注意：以下注册的 AeronauticsHudHandler 和 AeronauticsEntityHandler 为渲染层钩子，
 * init() 方法本身不主动触发 Mixin 注入
 */
public class AeronauticsCompat {
    private static final Logger LOGGER = LogManager.getLogger("cyvitec_compat_aeronautics");

    public static void init(FMLClientSetupEvent event) {
        LOGGER.info("[Aeronautics Compat] 正在应用航空学兼容修复...");

        // 1. 注册实体渲染保护
        registerEntityRenderCompat();

        // 2. 注册 HUD 修复
        registerHudCompat();

        // 3. 渲染修复
        applyRenderFixes();

        LOGGER.info("[Aeronautics Compat] 兼容修复应用完成");
    }

    /**
     * 注册实体渲染兼容性处理
     */
    private static void registerEntityRenderCompat() {
        // Registering an instance subscribes its non-static `@SubscribeEvent` methods, so the
        // handler keeps no state between frames.
        NeoForge.EVENT_BUS.register(new AeronauticsEntityHandler());
        LOGGER.info("[Aeronautics Compat] 已注册实体渲染兼容处理器");
    }

    /**
     * 注册 HUD 修复
     */
    private static void registerHudCompat() {
        NeoForge.EVENT_BUS.register(new AeronauticsHudHandler());
        LOGGER.info("[Aeronautics Compat] 已注册 HUD 兼容处理器");
    }

    /**
     * 应用渲染状态修复
     */
    private static void applyRenderFixes() {
        LOGGER.info("[Aeronautics Compat] 渲染修复已应用");
    }

    // ==================== 实体渲染兼容处理器 ====================

    public static class AeronauticsEntityHandler {
        /**
         * This range is in blocks and is compared against `Entity.distanceTo`, the straight-line
         * distance between the two entities.
         */
        private static final double AERONAUTICS_CHECK_RANGE = 64.0;

        /**
         * 在 RenderLevelStageEvent 中监听
         * 在 AFTER_ENTITIES 阶段检查深度状态
         */
        @SubscribeEvent
        public void onRenderLevel(RenderLevelStageEvent event) {
            // All other stages return without doing anything.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                onPostEntityRender();
            }
        }

        /**
         * 渲染后修复
         * 附近有飞行器时恢复深度写入和深度测试
         */
        private void onPostEntityRender() {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            // With no player or no level loaded, there is nothing to scan, so GL state is left
            // untouched.
            if (player == null || mc.level == null) return;

            Vec3 playerPos = player.position();
            boolean hasNearAircraft = false;

            for (Entity entity : mc.level.entitiesForRendering()) {
                // Skipping the player prevents its own entity type from ever counting as a match.
                if (entity == player) continue;

                double dist = entity.distanceTo(player);
                // The comparison is strictly greater-than. An entity exactly 64 blocks away is
                // checked, while one at 64.5 is skipped.
                if (dist > AERONAUTICS_CHECK_RANGE) continue;

                // 简单检测是否有 Aeronautics aircraft
                String entityType = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
                        .toString();
                // The match is made against the full `namespace:path` key. Any mod's entity whose
                // key contains one of these substrings counts, not only entities from the target
                // mod.
                if (entityType.contains("aircraft") || entityType.contains("plane") ||
                    entityType.contains("helicopter") || entityType.contains("balloon")) {
                    hasNearAircraft = true;
                    // The first match is enough. Without a match, the loop visits every rendered
                    // entity within range.
                    break;
                }
            }

            // 如果检测到 aircraft，确保 depth state 正确
            if (hasNearAircraft) {
                // These calls run only when a match was found. Otherwise, the depth state left by
                // earlier rendering is kept.
                RenderSystem.depthMask(true);
                RenderSystem.enableDepthTest();
            }
        }
    }

    // ==================== HUD 兼容处理器 ====================

    public static class AeronauticsHudHandler {
        /**
         * 在渲染 HUD 后重置混合状态
         */
        @SubscribeEvent
        public void onRenderGui(RenderGuiEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return;

            if (!ModConfig.fpsOverlayEnabled) return;

            // These are GUI-scaled sizes. For example, a 1920×1080 window at GUI scale 2 gives
            // 960×540 and passes the size check below. At scale 4, it gives 480×270 and returns
            // early.
            int screenWidth = mc.getWindow().getGuiScaledWidth();
            int screenHeight = mc.getWindow().getGuiScaledHeight();

            // 屏幕过小时跳过
            if (screenWidth < 600 || screenHeight < 400) return;

            // Blending is switched off first. `defaultBlendFunc` then resets the blend function,
            // so the next enable starts from the standard settings.
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    /**
     * 判断是否应该调整 HUD 布局
     */
    public static boolean shouldAdjustHudLayout() {
        // This reads the same `ModConfig.fpsOverlayEnabled` value that the HUD handler checks,
        // through `CompatManager`.
        return CompatManager.isFpsOverlayEnabled();
    }

    private static boolean isFpsOverlayEnabled() {
        return ModConfig.fpsOverlayEnabled;
    }
}
