package com.cyvitec.input;

import com.cyvitec.config.ModConfig;
import com.cyvitec.hud.FpsOverlay;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.lwjgl.glfw.GLFW;

/**
 * 按键处理器
 * 
 * 注册伐柴模组的所有快捷键，并处理触发逻辑：
 *   - Zoom（C 键）：客户端 FOV 光学吊打瞄（滚轮调节）
 *   - FPS 切换（F+P+S）：FPS 性能监控面板开关
 * 
 * ZOOM 按键使用 KeyMapping（可映射）：
 *   - 默认绑定 C 键
 *   - 玩家可在设置 → 按键中修改绑定
 * 
 * FPS 切换键不可配置（F+P+S 组合键需要多键检测，
 * KeyMapping 不支持组合键，因此使用 GLFW 轮询方式）：
 *   - 先按下 F 和 P
 *   - 再按下 S 触发切换（两次切换至少间隔 500 毫秒）
 */
public class KeyHandler {

    public static final String CATEGORY = "key.cyvitec_engine.category";

    /** Zoom 键映射：默认 C 键，可在设置中重新绑定 */
    public static final KeyMapping ZOOM_KEY = new KeyMapping(
            "key.cyvitec_engine.zoom",
            GLFW.GLFW_KEY_C,
            CATEGORY
    );

    /** FPS 切换快捷键占位（F+P+S 通过 GLFW 轮询检测，此 KeyMapping 不绑定物理键） */
    public static final KeyMapping FPS_TOGGLE_KEY = new KeyMapping(
            "key.cyvitec_engine.fps_toggle",
            GLFW.GLFW_KEY_UNKNOWN,
            CATEGORY
    );

    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // Both mappings must be registered here to appear in the controls screen.
        event.register(ZOOM_KEY);
        event.register(FPS_TOGGLE_KEY);
    }

    // ======================== Zoom（光学吊打瞄）状态管理 ========================

    /** 当前缩放等级（使用时限制在配置的 ModConfig.zoomMin ~ zoomMax 之间） */
    private static float zoomLevel = 1.0f;

    /** 滚轮每刻倍率变化步长 */
    private static final float SCROLL_STEP = 0.5f;

    // ======================== FPS 切换组合键状态管理 ========================

    /** F 键是否已被按住 */
    private static boolean fHeld = false;

    /** P 键是否已被按住 */
    private static boolean pHeld = false;

    /** S 键上一 tick 是否按下（只在按下边沿触发） */
    private static boolean sWasPressed = false;

    /** 上次触发组合键的时间戳 */
    private static long lastComboTime = 0;

    /** 组合键冷却时间：两次切换之间至少间隔 500 毫秒 */
    private static final long COMBO_COOLDOWN_MS = 500;

    /**
     * 客户端 Tick 事件处理 —— 轮询 F+P+S 组合键检测
     * 
     * 逻辑：
     * 1. 记录 F 和 P 是否已按下
     * 2. 按下 S 时若 F 和 P 均已按下且已过冷却时间，则切换 FPS 面板开关
     * 3. 按下 S 后无论是否触发都重置状态
     * 
     * 仅在游戏中（未打开 GUI 屏幕）生效。
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Ignoring ticks while a screen is open keeps F, P and S typed into chat or a text field
        // from toggling the panel.
        if (mc.player == null || mc.screen != null) return;

        // 检测 Zoom 键（C 键）状态，同步缩放激活/取消
        boolean zoomDown = ZOOM_KEY.isDown();
        if (zoomDown && ModConfig.zoomEnabled) {
            // Zoom 按下时，onComputeFov 和物品渲染隐藏会在各自的事件处理中生效
        }

        long now = System.currentTimeMillis();

        // 通过 GLFW 轮询检测 F、P、S 按键状态
        boolean fPressed = GLFW.glfwGetKey(mc.getWindow().getWindow(), GLFW.GLFW_KEY_F) == GLFW.GLFW_PRESS;
        boolean pPressed = GLFW.glfwGetKey(mc.getWindow().getWindow(), GLFW.GLFW_KEY_P) == GLFW.GLFW_PRESS;
        boolean sPressed = GLFW.glfwGetKey(mc.getWindow().getWindow(), GLFW.GLFW_KEY_S) == GLFW.GLFW_PRESS;
        boolean sDown = sPressed && !sWasPressed;
        sWasPressed = sPressed;

        // 三个键均未按下时忽略组合键
        if (!sPressed && !fPressed && !pPressed) {
            // 距上次触发超过 1 秒则重置按住状态
            if (now - lastComboTime > 1000L) {
                // Releasing all three keys clears the latch, except within 1 s of the last toggle.
                fHeld = false;
                pHeld = false;
            }
            return;
        }

        // 检测 F 键按下边沿
        if (fPressed && !fHeld) {
            // The latch stays set while any of F, P or S remains held. F and P may therefore be
            // released before S, as long as one key stays down.
            fHeld = true;
        }

        // 检测 P 键按下边沿
        if (pPressed && !pHeld) {
            pHeld = true;
        }

        // 按下 S 且 F、P 均已按下，冷却已过 → 切换 FPS 面板
        if (sDown && fHeld && pHeld && now > lastComboTime + COMBO_COOLDOWN_MS) {
            // Only the tick on which S goes down fires, so holding all three keys toggles once.
            FpsOverlay.toggle();
            lastComboTime = now;
            fHeld = false;
            pHeld = false;
        }

        // 按下 S 后重置状态
        if (sPressed) {
            // An S press that does not complete the combo also clears the latch, so S must come
            // after F and P.
            fHeld = false;
            pHeld = false;
        }
    }

    // ---- Zoom（光学吊打瞄）事件处理 ----

    /**
     * 鼠标滚轮事件处理 —— 在 Zoom 激活时调节放大倍率
     * 
     * 仅在 Zoom 模式激活时生效：
     *   - 滚轮向上：增加缩放倍率（放大更多，FOV 更小）
     *   - 滚轮向下：减少缩放倍率（缩小，FOV 更大）
     *   - 倍率限制在 ModConfig.zoomMin ~ zoomMax 之间
     */
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (!ModConfig.zoomEnabled) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) return;

        // Zoom 未激活时不拦截滚轮
        if (!ZOOM_KEY.isDown()) return;

        double delta = event.getScrollDeltaY();
        if (delta > 0) {
            // Each step adds or removes 0.5 within zoomMin to zoomMax.
            zoomLevel = Math.min(ModConfig.zoomMax, zoomLevel + SCROLL_STEP);
        } else if (delta < 0) {
            zoomLevel = Math.max(ModConfig.zoomMin, zoomLevel - SCROLL_STEP);
        }
        // Cancelled so the scroll does not also change the hotbar slot while zooming.
        event.setCanceled(true);
    }

    /**
     * FOV 计算事件处理 —— 在 Zoom 按下时缩小 FOV 实现放大效果
     * 
     * 核心原理：将视野 FOV 除以缩放倍率，使得同一渲染距离下
     * 画面等比例放大（类似瞄准镜）。
     * 
     * 注意：仅修改 FOV，不修改视距和渲染距离。
     */
    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (!ModConfig.zoomEnabled || !ZOOM_KEY.isDown()) return;

        float fov = (float) event.getFOV();
        // Dividing the FOV magnifies the view: a 70° FOV at zoom 4.0 becomes 17.5°. The level
        // persists between presses, kept within zoomMin to zoomMax (so the first press magnifies).
        zoomLevel = Math.max(ModConfig.zoomMin, Math.min(ModConfig.zoomMax, zoomLevel));
        event.setFOV(fov / zoomLevel);
    }

    /**
     * 渲染手持物品事件处理 —— Zoom 按下时隐藏手持物品
     * 
     * 在 FOV 缩小后，手持物品仍会按原始尺寸渲染，会穿模或遮挡。
     * 此处取消物品渲染。
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (ModConfig.zoomEnabled && ZOOM_KEY.isDown()) {
            // Uses the same condition as onComputeFov and isZoomActive, so hiding the hand stays
            // in step with the zoom.
            event.setCanceled(true);
        }
    }

    // ---- Getter / 状态查询 ----

    /** Zoom 当前是否激活 */
    public static boolean isZoomActive() {
        return ModConfig.zoomEnabled && ZOOM_KEY.isDown();
    }

    /** 当前缩放倍率 */
    public static float getZoomLevel() {
        return zoomLevel;
    }
}
