/*
 * Chooses at client start-up between the Vulkan path and OpenGL, records the outcome in one static
 * flag, and releases Vulkan when the game shuts down. init runs once and calls initialize, which
 * brings up CyvitecVulkanRenderer and then VulkanRenderLoop unless config forces OpenGL or safe
 * mode, and sets vulkanReady only if the context reports ok. onShutdown and the instance cleanup
 * both read and clear that same flag, so whichever runs first releases the context and the other
 * returns without work.
 */
package com.cyvitec.render;

import com.cyvitec.config.ModConfig;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cyvitec 渲染引擎
 *
 * 本类负责：
 *  1. 拉起 Vulkan 底层模块（不可用时回退 OpenGL）
 *  2. 监听游戏关闭事件并清理 Vulkan
 *  3. 提供当前渲染器状态查询
 */
@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class CyvitecRenderer {

    private static final Logger LOGGER = LogManager.getLogger(CyvitecRenderer.class);
    private static CyvitecRenderer INSTANCE;
    /**
     * Static, so the instance methods isVulkanReady and cleanup see the same value as the static
     * onShutdown and getCurrentRendererName; false means OpenGL.
     */
    private static boolean vulkanReady = false;

    // ── 初始化 ─────────────────────────────────────────────────────────
    public static void init() {
        // A second call returns here, so the Vulkan setup and banner logs run only once per
        // process.
        if (INSTANCE != null) return;
        INSTANCE = new CyvitecRenderer();
        initialize();
    }

    /**
     * Returns null until init has run.
     */
    public static CyvitecRenderer getInstance() {
        return INSTANCE;
    }

    private CyvitecRenderer() {}

    // ── 内部初始化 ─────────────────────────────────────────────────────
    private static void initialize() {
        LOGGER.info("===========================================");
        LOGGER.info("  Cyvitec Engine Vulkan Renderer Init");
        LOGGER.info("===========================================");

        // 优先尝试 Vulkan
        if (!ModConfig.forceOpengl && !ModConfig.safeMode) {
            try {
                // 1. 拉起 Vulkan 上下文
                CyvitecVulkanRenderer.init();
                CyvitecVulkanRenderer vk = CyvitecVulkanRenderer.get();

                // get returns null if CyvitecVulkanRenderer.init never created an instance; ok is
                // set at the end of its initialize.
                if (vk != null && vk.ok) {
                    vulkanReady = true;
                    LOGGER.info("✅ Vulkan ready! GPU: {}", vk.gpuName);
                    // Unpacks the version word: major from bit 22 up, minor from bits 12 to 21,
                    // patch from the low 12 bits; for apiVer = 1 << 22 = 4194304 this logs 1.0.0.
                    LOGGER.info("   API: {}.{}.{}",
                            (vk.apiVer >>> 22) & 0x3FF,
                            (vk.apiVer >>> 12) & 0x3FF,
                            vk.apiVer & 0xFFF);

                    // 2. 初始化 Vulkan 帧循环
                    VulkanRenderLoop.init();

                } else {
                    LOGGER.warn("❌ Vulkan not available, using OpenGL");
                }

            } catch (Throwable t) {
                LOGGER.error("Vulkan init failed gracefully", t);
                // Also undoes the true set above if VulkanRenderLoop.init throws, so a throw
                // anywhere in the try leaves the flag false.
                vulkanReady = false;
            }

            LOGGER.info("  Renderer: {} | FrustumCull:{}",
                    vulkanReady ? "Vulkan" : "OpenGL",
                    ModConfig.frustumCulling ? "ON" : "OFF");
            LOGGER.info("===========================================");

        } else {
            // 强制 OpenGL 模式
            LOGGER.warn("⚠ force_opengl=true 或安全模式，跳过 Vulkan，使用 OpenGL");
            vulkanReady = false;
            LOGGER.info("  Renderer: OpenGL (forced)");
            LOGGER.info("===========================================");
        }
    }

    // ── 事件：关闭 ─────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onShutdown(GameShuttingDownEvent event) {
        // Nothing to release when OpenGL was chosen or cleanup already ran.
        if (!vulkanReady) return;

        LOGGER.info("Vulkan shutdown...");

        // 释放 Vulkan 上下文
        CyvitecVulkanRenderer vk = CyvitecVulkanRenderer.get();
        if (vk != null) {
            vk.cleanup();
        }

        vulkanReady = false;
    }

    // ── 状态查询 ───────────────────────────────────────────────────────
    public boolean isVulkanReady() {
        return vulkanReady;
    }

    /**
     * Static counterpart of isVulkanReady, usable without an instance.
     */
    public static String getCurrentRendererName() {
        return vulkanReady ? "Vulkan" : "OpenGL";
    }

    // ── 清理 ───────────────────────────────────────────────────────────
    public void cleanup() {
        if (vulkanReady) {
            CyvitecVulkanRenderer vk = CyvitecVulkanRenderer.get();
            if (vk != null) {
                vk.cleanup();
            }
            // Clearing the flag makes a later onShutdown return at its first check, so the context
            // is cleaned once.
            vulkanReady = false;
        }
    }
}
