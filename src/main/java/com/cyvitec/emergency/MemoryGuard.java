/*
 * Checks the JVM's maximum heap once and, when it is below 2 GiB, sets mipmap levels to zero,
 * saves the options and keeps a warning message for CrashWatchdog to show in game. Only check sets
 * the downgraded flag and the cached warning, so both stay at their defaults until it has run.
 */
package com.cyvitec.emergency;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 内存监控卫士——启动时检测最大堆内存是否低于安全阈值。
 * <p>
 * 内存不足时强制降低纹理质量（关闭 mipmap），防止游戏崩溃。
 */
public class MemoryGuard {
    private static final Logger LOGGER = LogManager.getLogger("Cyvitec/Emergency/Memory");
    private static final long MIN_RECOMMENDED_MEMORY = 2L * 1024 * 1024 * 1024; // 2GB
    private static boolean checked = false;
    private static boolean downgraded = false;
    /** 缓存通知消息，避免每次游戏循环都 new Component */
    private static Component cachedWarning = null;

    /**
     * 检查内存大小，不足时降级纹理质量。
     * 幂等设计：启动后仅执行一次。
     */
    public static void check() {
        if (checked) {
            return;
        }
        // Set before the work, so a failure below still stops later calls from retrying.
        checked = true;

        long maxMemory = Runtime.getRuntime().maxMemory();
        LOGGER.info("[Memory] 最大堆内存: {} MB", maxMemory / (1024 * 1024));

        // Example: a heap limit of 1536 MB is under the 2048 MB threshold and triggers the
        // downgrade. When the JVM has no heap limit, maxMemory reports Long.MAX_VALUE and no
        // downgrade happens.
        if (maxMemory < MIN_RECOMMENDED_MEMORY) {
            downgraded = true;
            // 缓存初始化一次
            cachedWarning = Component.literal(
                "\u26a0 可用内存不足（" + (maxMemory / (1024 * 1024)) + "MB < 2GB），已自动降低纹理质量以防崩溃");
            LOGGER.warn("[Memory] 内存不足，强制降低纹理质量");
            try {
                Minecraft mc = Minecraft.getInstance();
                if (mc.options != null) {
                    mc.options.mipmapLevels().set(0);
                    // Saving writes the zero mipmap setting to the options file, so it persists
                    // into later sessions.
                    mc.options.save();
                }
            } catch (Exception e) {
                LOGGER.error("[Memory] 降低纹理质量失败: {}", e.getMessage());
            }
        }
    }

    /**
     * 获取缓存的警告消息（避免重复创建 Component）。
     */
    public static Component getCachedWarning() {
        return cachedWarning;
    }

    /**
     * 是否发生了内存降级。
     */
    public static boolean isDowngraded() {
        return downgraded;
    }
}
