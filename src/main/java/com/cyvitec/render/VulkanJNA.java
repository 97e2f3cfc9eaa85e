/*
 * Loads the Vulkan loader library through JNA and exposes a subset of its entry points as VkLib,
 * whose methods JNA binds to native symbols of the same name. init performs the load once and
 * records success in loaded; get returns null until then. The create helpers build zero-filled
 * VkApplicationInfo and VkInstanceCreateInfo blocks in malloc'd native memory, the second pointing
 * at the first, for passing to vkCreateInstance; freeStruct releases one block.
 */
package com.cyvitec.render;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * VulkanJNA — Vulkan 核心 JNA 绑定（最小可用子集）
 *
 * 通过 JNA 直接加载 vulkan-1 原生库。
 */
public class VulkanJNA {

    private static final Logger LOG = LogManager.getLogger("Cyvitec_VulkanJNA");

    // ── JNA Library 接口（vulkan-1）─────────────────────────────
    public interface VkLib extends Library {
        // 实例创建
        int vkCreateInstance(Pointer pCreateInfo, Pointer allocator, Pointer[] pInstance);
        /**
         * The int results are VkResult codes; each Pointer[] argument is an out parameter whose
         * element 0 receives the handle, and each int[] count is passed through element 0.
         */
        void vkDestroyInstance(Pointer instance, Pointer allocator);

        // 物理设备枚举
        int vkEnumeratePhysicalDevices(Pointer instance, int[] pCount, Pointer[] pDevices);
        void vkGetPhysicalDeviceProperties(Pointer device, Pointer pProperties);
        void vkGetPhysicalDeviceQueueFamilyProperties(Pointer device, int[] pCount, Pointer pQueueFamilyProperties);
        void vkGetPhysicalDeviceMemoryProperties(Pointer device, Pointer pProperties);

        // 逻辑设备
        int vkCreateDevice(Pointer physicalDevice, Pointer pCreateInfo, Pointer allocator, Pointer[] pDevice);
        void vkDestroyDevice(Pointer device, Pointer allocator);
        void vkGetDeviceQueue(Pointer device, int queueFamilyIndex, int queueIndex, Pointer[] pQueue);

        // Command Pool / Buffer
        int vkCreateCommandPool(Pointer device, Pointer pCreateInfo, Pointer allocator, Pointer[] pPool);
        void vkDestroyCommandPool(Pointer device, Pointer commandPool, Pointer allocator);
        int vkAllocateCommandBuffers(Pointer device, Pointer pAllocInfo, Pointer[] pBuffers);
        void vkFreeCommandBuffers(Pointer device, Pointer commandPool, int count, Pointer[] pBuffers);

        // Fence
        int vkCreateFence(Pointer device, Pointer pCreateInfo, Pointer allocator, Pointer[] pFence);
        void vkDestroyFence(Pointer device, Pointer fence, Pointer allocator);
        int vkResetFences(Pointer device, int count, Pointer[] pFences);
        /**
         * waitAll is a VkBool32 (0 or 1); timeout is an unsigned 64-bit nanosecond count carried
         * in a Java long, so -1L means the largest value.
         */
        int vkWaitForFences(Pointer device, int count, Pointer[] pFences, int waitAll, long timeout);

        // Queue Submit
        int vkQueueSubmit(Pointer queue, int count, Pointer pSubmitInfos, Pointer fence);

        // Queue Wait Idle
        int vkQueueWaitIdle(Pointer queue);

        // Begin / End
        int vkBeginCommandBuffer(Pointer cmdBuffer, Pointer pBeginInfo);
        int vkEndCommandBuffer(Pointer cmdBuffer);
        int vkResetCommandBuffer(Pointer cmdBuffer, int flags);

        // Device Wait Idle
        int vkDeviceWaitIdle(Pointer device);
    }

    // ── 状态 ───────────────────────────────────────────────────
    private static VkLib vk;
    /**
     * Becomes true only after a successful load; failure leaves it false, so a later init tries
     * again.
     */
    public static boolean loaded = false;

    // ── 初始化 ────────────────────────────────────────────────
    public static boolean init() {
        if (loaded) return true;
        try {
            vk = Native.load("vulkan-1", VkLib.class);
            loaded = (vk != null);
            LOG.info("VulkanJNA: {} functions ready", loaded ? "✅" : "❌");
            return loaded;
        } catch (UnsatisfiedLinkError e) {
            // Raised when the library cannot be found or linked; returning false keeps the failure
            // out of callers' stacks.
            LOG.warn("vulkan-1.dll not found: {}", e.getMessage());
            return false;
        } catch (Throwable t) {
            LOG.error("VulkanJNA init failed", t);
            return false;
        }
    }

    // ── 结构体构建辅助（VK_xxx structures）─────────────────────

    /** VkApplicationInfo */
    public static Pointer createAppInfo(String appName, String engineName) {
        // VkApplicationInfo structure (48 bytes)
        // sType: 0
        // pApplicationName: offset 16
        // applicationVersion: offset 24 (uint32)
        // pEngineName: offset 32 (8-byte aligned)
        // engineVersion: offset 40 (uint32)
        // apiVersion: offset 44 (uint32) = 0x00402000 (1.2.0)
        int SIZEOF = 48;
        Pointer p = new Pointer(Native.malloc(SIZEOF));
        // Zeroing leaves sType, pNext and padding at 0; only the fields written below are
        // non-zero.
        p.setMemory(0, SIZEOF, (byte)0);
        // pApplicationName（按编码后字节数分配，含结尾 NUL）
        Pointer appNamePtr = new Pointer(Native.malloc(Native.toByteArray(appName).length));
        // setString writes JNA's default encoding plus a NUL, the same encoding toByteArray used
        // to size the buffer, so the write fits.
        appNamePtr.setString(0, appName);
        p.setPointer(16, appNamePtr);
        // applicationVersion
        p.setInt(24, 1);
        // pEngineName
        Pointer engNamePtr = new Pointer(Native.malloc(Native.toByteArray(engineName).length));
        engNamePtr.setString(0, engineName);
        p.setPointer(32, engNamePtr);
        // engineVersion
        p.setInt(40, 1);
        // apiVersion → (1 << 22) | (2 << 12) | 0
        p.setInt(44, 0x00402000);
        // The caller owns this block and both name buffers; freeStruct(p) releases only the
        // 48-byte block, so the buffers at offsets 16 and 32 need freeing through their own
        // pointers.
        return p;
    }

    /** VkInstanceCreateInfo */
    public static Pointer createInstanceCreateInfo(Pointer appInfo) {
        // sType: 0 (64 bytes; pNext 8, flags 16, layer and extension fields 32..63 left 0)
        // pApplicationInfo: offset 24
        int SIZEOF = 64;
        Pointer p = new Pointer(Native.malloc(SIZEOF));
        p.setMemory(0, SIZEOF, (byte)0);
        p.setInt(0, 1); // sType = VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO
        // Only the address is stored, so appInfo must stay allocated while vkCreateInstance reads
        // this struct.
        p.setPointer(24, appInfo);
        return p;
    }

    /** 释放由 malloc 分配的 Pointer */
    public static void freeStruct(Pointer p) {
        // A null Pointer or address 0 is ignored; anything else goes to Native.free, so p must
        // come from Native.malloc.
        if (p != null && Pointer.nativeValue(p) != 0) {
            Native.free(Pointer.nativeValue(p));
        }
    }

    // ── 对外接口 ────────────────────────────────────────────────
    public static VkLib get() { return vk; }
}
