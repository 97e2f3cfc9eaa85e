/*
 * Holds a single Vulkan context record, created once by init and read by CyvitecRenderer and
 * VulkanRenderLoop through get. initialize fills in a fixed GPU name and version and sets ok;
 * cleanup clears the handles and ok but leaves the singleton in place, so calling init afterwards
 * does nothing.
 */
package com.cyvitec.render;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CyvitecVulkanRenderer — Vulkan 底层 (占位)
 *
 * 当前只提供占位的 Vulkan 上下文状态，尚未创建真实的实例/设备/队列。
 */
public class CyvitecVulkanRenderer {

    private static final Logger LOG = LogManager.getLogger("Cyvitec_Vulkan");
    private static CyvitecVulkanRenderer INSTANCE;

    // Vulkan 句柄
    private Object instance;
    private Object device;
    private Object graphicsQueue;

    // 状态
    public boolean ok = false;
    public String gpuName = "N/A";
    /**
     * Packed as major << 22 | minor << 12 | patch, the layout the log lines unpack.
     */
    public int apiVer = 0;

    // ── 单例 ──────────────────────────────────────────────────────
    public static synchronized void init() {
        // synchronized so two concurrent callers cannot both see null and build two instances.
        if (INSTANCE == null) {
            INSTANCE = new CyvitecVulkanRenderer();
            INSTANCE.initialize();
        }
    }

    public static CyvitecVulkanRenderer get() { return INSTANCE; }

    private CyvitecVulkanRenderer() {}

    // ── 初始化 ────────────────────────────────────────────────────
    private void initialize() {
        LOG.info("[Vulkan Phase 1] Initializing...");

        // 占位上下文
        gpuName = "VulkanStub";
        apiVer = 1 << 22;  // 1.0.0
        ok = true;
        LOG.info("[Vulkan Phase 1] Vulkan context stub ready!");
        LOG.info("  GPU: {} (API {}.{}.{})", gpuName,
            (apiVer >>> 22) & 0x3FF,
            (apiVer >>> 12) & 0x3FF,
            apiVer & 0xFFF);
    }

    // ── 获取器 ────────────────────────────────────────────────────
    public Object getDevice() { return device; }
    public Object getGraphicsQueue() { return graphicsQueue; }

    // ── 清理 ──────────────────────────────────────────────────────
    public void cleanup() {
        instance = null;
        device = null;
        graphicsQueue = null;
        // gpuName and apiVer keep their values; only ok tells callers the context is gone.
        ok = false;
    }
}
