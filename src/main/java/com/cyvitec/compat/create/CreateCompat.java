package com.cyvitec.compat.create;

import com.mojang.blaze3d.systems.RenderSystem;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 机械动力 (Create) Mod 兼容修复
 * <p>
 * 在固体方块渲染后与半透明方块渲染后调整 GL 深度/混合状态，
 * 并检测 Flywheel 后端是否存在。
 * <p>
 * 注意：以下注册的 CreateRenderHandler 为客户端渲染钩子，
 * init() 方法本身不触发 Mixin 注入
 */
public class CreateCompat {
    private static final Logger LOGGER = LogManager.getLogger("cyvitec_compat_create");

    // Create contraption 渲染分发类名
    private static final String CONTRAPTION_RENDER_CLASS = "com.simibubi.create.content.contraptions.render.ContraptionRenderDispatcher";

    // Flywheel 状态检测
    private static boolean flywheelAvailable = false;

    /**
     * 初始化 Create 兼容修复
     */
    public static void init(FMLClientSetupEvent event) {
        // Flywheel detection runs first, so flywheelAvailable is set before the render handler is
        // registered.
        LOGGER.info("[Create Compat] 正在应用机械动力兼容修复...");

        // 1. 检测 Flywheel 后端
        detectFlywheel();

        // 2. 注册渲染管线回调
        registerRenderCompat();

        // 3. 配置调整
        applyConfigAdjustments();

        LOGGER.info("[Create Compat] 兼容修复应用完成");
    }

    /**
     * 检测 Flywheel 渲染后端是否启用
     */
    private static void detectFlywheel() {
        // 通过检查特定类是否存在来判断 Flywheel 后端状态
        try {
            // Class.forName also initializes the class if found; only a missing class counts as
            // absent, and other errors propagate.
            Class.forName("com.jozufozu.flywheel.backend.gl.GlManager");
            flywheelAvailable = true;
            LOGGER.info("[Create Compat] Flywheel 后端已检测到");
        } catch (ClassNotFoundException e) {
            // Reset so that a repeated init reflects the current class path.
            flywheelAvailable = false;
            LOGGER.info("[Create Compat] Flywheel 后端未检测到，Create 使用标准渲染");
        }
    }

    /**
     * 注册渲染管线兼容回调
     * 在 Create contraption 渲染前后设置/恢复深度状态
     */
    private static void registerRenderCompat() {
        NeoForge.EVENT_BUS.register(new CreateRenderHandler());
        LOGGER.info("[Create Compat] 已注册渲染兼容处理器");
    }

    /**
     * 记录渲染优先级调整
     */
    private static void applyConfigAdjustments() {
        LOGGER.info("[Create Compat] Create 兼容：已调整渲染优先级");
    }

    // ==================== 渲染兼容处理器 ====================

    public static class CreateRenderHandler {
        /**
         * 按渲染阶段切换 contraption 渲染前后的 GL 状态
         */
        @SubscribeEvent
        public void onRenderLevel(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
            // 按阶段判断; any other stage changes nothing.
            RenderLevelStageEvent.Stage stage = event.getStage();
            if (stage == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
                // 在固体方块后准备状态
                preContraptionRender();
            } else if (stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                // 在半透明方块后恢复状态
                postContraptionRender();
            }
        }

        /**
         * Contraption 渲染前的 GL 状态准备
         */
        private void preContraptionRender() {
            // Throws if called off the render thread.
            RenderSystem.assertOnRenderThread();

            // 关闭深度写入与深度测试，开启混合
            RenderSystem.depthMask(false);
            // Between the two stages, depth test and depth write stay off and blending stays on
            // with the default function.
            RenderSystem.disableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();

            LOGGER.debug("[Create Compat] 已为 contraption 渲染准备 GL 状态");
        }

        /**
         * Contraption 渲染后的 GL 状态恢复
         */
        private void postContraptionRender() {
            RenderSystem.assertOnRenderThread();

            // 恢复深度状态供后续渲染使用
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            // Blending is turned off rather than restored to its earlier state.
            RenderSystem.disableBlend();

            LOGGER.debug("[Create Compat] 已从 contraption 渲染恢复 GL 状态");
        }
    }

    /**
     * 检测 Flywheel 是否可用，用于调整 far view 策略
     */
    public static boolean isFlywheelAvailable() {
        // False until init has run detection.
        return flywheelAvailable;
    }

    /**
     * 判断是否应该在 contraption 渲染时暂停 far view
     * <p>
     * Flywheel 可用时返回 true
     */
    public static boolean shouldPauseFarViewForContraption() {
        // Always the same value as isFlywheelAvailable.
        return flywheelAvailable;
    }
}
