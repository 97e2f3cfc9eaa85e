/*
 * Keeps client render state in line with the mod config and tracks two frame counters. A level
 * render stage handler resets the depth buffer after the sky is drawn. The tick handler applies
 * the VSync setting once, on the first tick where the window handle can be read. submitFrame,
 * acquireRenderFrame and completeRenderFrame share frameIndex and renderFrameIndex: producers
 * advance the first, and the consumer advances the second and jumps ahead when it falls more than
 * two frames behind.
 */
package com.cyvitec.emergency;

import com.cyvitec.config.ModConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * 渲染状态守卫——VSync 对齐 + 帧索引 + 过期帧自动丢弃。
 * <ul>
 *   <li>根据配置开启/关闭 GLFW VSync</li>
 *   <li>通过帧索引标记确保渲染总是分配到最新帧</li>
 *   <li>渲染线程落后超过 2 帧时跳帧，防止积压</li>
 *   <li>每帧在 AFTER_SKY 阶段清除深度缓冲</li>
 * </ul>
 */
@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class RenderStateGuard {

    private static final Logger LOGGER = LogManager.getLogger("Cyvitec/RenderGuard");

    private static boolean vsyncApplied = false;
    private static long windowHandle = 0;

    /** 游戏帧索引：每帧提交自增 */
    private static volatile long frameIndex = 0;

    /** 渲染帧索引：渲染线程已完成染色的帧索引 */
    private static volatile long renderFrameIndex = 0;

    @SubscribeEvent
    public static void onPreRender(RenderLevelStageEvent event) {
        // 每帧在 AFTER_SKY 清除深度
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        // clearDepth sets the depth clear value to 1.0, the far plane, and the following glClear
        // resets every depth sample to it, so depth written before this stage does not hide later
        // geometry.
        RenderSystem.clearDepth(1.0);
        try {
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        } catch (Exception ignored) {}
    }

    // ---- Tick + 生命周期钩子

    /**
     * 在客户端 Tick 末尾（Post 触发），
     * 窗口就绪后应用一次 VSync 设置。
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // After the first success the setting is not reapplied on later ticks, so a change to
        // ModConfig.vsync needs a direct applyVsync call.
        if (vsyncApplied) return;

        try {
            // A handle of 0 means no window exists yet, so the flag stays false and the next tick
            // tries again.
            windowHandle = Minecraft.getInstance().getWindow().getWindow();
            if (windowHandle != 0) {
                applyVsync();
                vsyncApplied = true;
            }
        } catch (Exception ignored) {
            // 首个 Tick 时窗口可能未初始化，下次 Tick 重试
        }
    }

    // ---- VSync 控制

    /**
     * 根据 {@link ModConfig#vsync} 开启或关闭垂直同步。
     * <b>必须在渲染线程（主线程）调用。</b>
     */
    public static void applyVsync() {
        if (windowHandle == 0) {
            try {
                windowHandle = Minecraft.getInstance().getWindow().getWindow();
            } catch (Exception e) {
                return;
            }
        }
        if (windowHandle == 0) return;

        int interval = ModConfig.vsync ? 1 : 0;
        // glfwSwapInterval acts on the context that is current on the calling thread, which is why
        // this must run on the render thread.
        GLFW.glfwSwapInterval(interval);

        LOGGER.info("[RenderGuard] VSync: {} (glfwSwapInterval={})",
                ModConfig.vsync ? "ON" : "OFF", interval);
    }

    // ---- 帧索引与过期帧剔除

    /**
     * 提交一帧染色任务。每调用一次游戏帧索引 +1。
     *
     * @return 本帧索引
     */
    public static long submitFrame() {
        return ++frameIndex;
    }

    /**
     * 渲染线程获取下一帧索引。
     * 若落后超过 2 帧，跳到最新帧的前一帧。
     *
     * @return 渲染线程当前帧索引
     */
    public static long acquireRenderFrame() {
        long current = frameIndex;
        long lag = current - renderFrameIndex;
        // 帧差保护：如果渲染线程落后 2 帧以上，跳帧
        if (lag > 2) {
            renderFrameIndex = current - 1;
            LOGGER.warn("[RenderGuard] 跳帧：渲染线程落后 {} 帧", lag);
        }
        return renderFrameIndex;
    }

    /**
     * 渲染线程完成当前帧，推进渲染帧索引。
     * 与 {@link #acquireRenderFrame()} 配合使用。
     */
    public static void completeRenderFrame() {
        // Advances by exactly one; only acquireRenderFrame jumps over stale frames, so each
        // rendered frame pairs one acquire with one complete.
        renderFrameIndex++;
    }

    /**
     * 获取当前游戏帧索引。
     */
    public static long getFrameIndex() {
        return frameIndex;
    }

    /**
     * 获取当前渲染帧索引。
     */
    public static long getRenderFrameIndex() {
        return renderFrameIndex;
    }
}
