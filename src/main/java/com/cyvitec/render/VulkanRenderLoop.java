/*
 * Marks the Vulkan frame loop as initialized once CyvitecVulkanRenderer reports a usable context,
 * and logs the GPU name and unpacked API version; isInitialized reports that flag.
 */
package com.cyvitec.render;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * VulkanRenderLoop — Vulkan 帧循环（占位）
 *
 * 确认 Vulkan 上下文可用并记录状态。
 */
public class VulkanRenderLoop {

    private static final Logger LOG = LogManager.getLogger("Cyvitec_VulkanLoop");
    private static boolean initialized = false;

    public static void init() {
        CyvitecVulkanRenderer vk = CyvitecVulkanRenderer.get();
        // With no context or ok false, init returns without logging and the flag keeps its
        // previous value.
        if (vk == null || !vk.ok) return;

        initialized = true;
        LOG.info("[Vulkan Phase 1] Vulkan context initialized successfully!");
        LOG.info("  GPU: {} (API {}.{}.{})",
                vk.gpuName,
                (vk.apiVer >>> 22) & 0x3FF,
                (vk.apiVer >>> 12) & 0x3FF,
                vk.apiVer & 0xFFF);
    }

    public static boolean isInitialized() {
        // Nothing resets the flag, so it stays true after CyvitecVulkanRenderer.cleanup().
        return initialized;
    }
}
