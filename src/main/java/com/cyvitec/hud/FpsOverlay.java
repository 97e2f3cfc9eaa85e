/*
 * Draws an FPS line in the top-left HUD whose detail depends on a display mode from 0 to 4, and
 * tracks a per-login minimum FPS and a stability score. The render handler refreshes at most every
 * 100 ms: it reads the FPS, updates the minimum and a 60-slot ring buffer, and rebuilds the cached
 * text through buildText and calcStability. Between refreshes the cached text is redrawn. The mode
 * follows ModConfig.fpsOverlayEnabled whenever that switch changes, and the login handler clears
 * the minimum and samples via resetSession. No samples are gathered while the mode is off.
 */
package com.cyvitec.hud;

import com.cyvitec.config.ModConfig;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class FpsOverlay {

    // 显示模式常量
    public static final int MODE_OFF = 0;      // 不显示
    public static final int MODE_FPS = 1;      // 当前FPS
    public static final int MODE_FPS_LOW = 2;  // 当前FPS + 最低FPS(本次登入后)
    public static final int MODE_FPS_STABILITY = 3; // 当前FPS + 最低FPS + 稳定度
    public static final int MODE_FULL = 4;     // 全部信息

    private static int displayMode = MODE_OFF; // 默认关闭
    private static boolean configEnabled = false; // 上次看到的设置界面开关 ModConfig.fpsOverlayEnabled
    private static long lastUpdateTime = 0;
    private static final long UPDATE_INTERVAL_MS = 100;
    private static String cachedText = "";

    // 最低FPS追踪（在登入游戏后才开始记录）
    private static int minFps = Integer.MAX_VALUE;
    /**
     * Stays false until the first login event, so FPS values seen before joining are not counted
     * toward the minimum.
     */
    private static boolean sessionActive = false;

    // 稳定度计算
    private static final int SAMPLE_WINDOW = 60;
    /**
     * Ring buffer of refreshed FPS values; because refreshes are at least 100 ms apart, a full
     * window of 60 spans at least six seconds.
     */
    private static long[] fpsSamples = new long[SAMPLE_WINDOW];
    private static int sampleIndex = 0;
    private static boolean sampleFilled = false;

    /**
     * 在关闭与仅显示FPS之间切换
     */
    public static void toggle() {
        // Goes through getDisplayMode so a pending change of the config switch is applied before
        // deciding; any mode above off toggles back to off.
        if (getDisplayMode() == MODE_OFF) {
            setDisplayMode(MODE_FPS);
        } else {
            setDisplayMode(MODE_OFF);
        }
    }

    /**
     * 设置显示模式（0-4）
     */
    public static void setDisplayMode(int mode) {
        // Out-of-range values are clamped, e.g. 7 becomes 4 and -2 becomes 0; the chat message is
        // skipped when no player exists.
        displayMode = Math.max(MODE_OFF, Math.min(MODE_FULL, mode));
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            String key = displayMode == MODE_OFF
                ? "cyvitec_engine.message.fps_off"
                : "cyvitec_engine.message.fps_on";
            mc.player.displayClientMessage(
                Component.translatable(key),
                false
            );
        }
    }

    /**
     * 获取当前显示模式
     */
    public static int getDisplayMode() {
        // 设置界面开关变化时跟随它；命令和组合键之后仍可改模式
        if (ModConfig.fpsOverlayEnabled != configEnabled) {
            // Only a change of the switch resets the mode, so modes set later by commands last
            // until the next flip. Turning on raises off to MODE_FPS but keeps a higher mode;
            // since configEnabled starts false, a switch already on applies at the first call.
            configEnabled = ModConfig.fpsOverlayEnabled;
            displayMode = configEnabled ? Math.max(displayMode, MODE_FPS) : MODE_OFF;
        }
        return displayMode;
    }

    /**
     * 获取本次登入后的最低FPS（-1表示尚未记录）
     */
    public static int getMinFps() {
        return minFps == Integer.MAX_VALUE ? -1 : minFps;
    }

    /**
     * 获取FPS稳定度（0-100%，数据不足时为100）
     */
    public static float getStabilityPercent() {
        return calcStability();
    }

    /**
     * 重置会话（登入游戏时调用）
     */
    public static void resetSession() {
        minFps = Integer.MAX_VALUE;
        sessionActive = true;
        Arrays.fill(fpsSamples, 0);
        sampleIndex = 0;
        sampleFilled = false;
    }

    // 客户端线程上的登入事件，单人与多人服务器都会触发
    @SubscribeEvent
    public static void onPlayerJoin(ClientPlayerNetworkEvent.LoggingIn event) {
        resetSession();
    }

    // ══ 渲染 ══

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (getDisplayMode() == MODE_OFF) return;

        long now = System.currentTimeMillis();
        if (now - lastUpdateTime >= UPDATE_INTERVAL_MS) {
            lastUpdateTime = now;

            int fps = Minecraft.getInstance().getFps();

            // 更新最低FPS（仅在会话活跃时）
            if (sessionActive && fps < minFps) {
                minFps = fps;
            }

            // 采集FPS样本用于稳定度
            fpsSamples[sampleIndex] = fps;
            // Wraps to 0 after slot 59; the first wrap marks the buffer full, so calcStability
            // uses all 60 slots from then on.
            sampleIndex = (sampleIndex + 1) % SAMPLE_WINDOW;
            if (sampleIndex == 0) sampleFilled = true;

            // 构建显示文本
            cachedText = buildText(fps);
        }

        GuiGraphics guiGraphics = event.getGuiGraphics();
        int x = 4, y = 4;
        Font font = Minecraft.getInstance().font;
        int textWidth = font.width(cachedText);
        int textHeight = font.lineHeight;

        // 半透明背景
        guiGraphics.fill(x - 1, y - 1, x + textWidth + 2, y + textHeight + 1, 0x80000000);
        guiGraphics.drawString(font, cachedText, x, y, 0xFFFFFFFF, false);
    }

    /**
     * 根据显示模式构建文本
     */
    private static String buildText(int currentFps) {
        StringBuilder sb = new StringBuilder();
        sb.append("FPS: ").append(currentFps);

        // The minimum is appended only once one has been recorded, so before the first login it is
        // left out in every mode.
        if (displayMode >= MODE_FPS_LOW && minFps != Integer.MAX_VALUE) {
            sb.append(" | ┬: ").append(minFps);
        }

        if (displayMode >= MODE_FPS_STABILITY) {
            float stab = calcStability();
            sb.append(" | ").append(String.format("%.0f%%", stab));
        }

        return sb.toString();
    }

    /**
     * 计算FPS稳定度（0-100%）
     * 使用变异系数 (Coefficient of Variation)：
     *   stability = max(0, 100 - CV * 100)
     * 其中 CV = 标准差 / 平均值
     */
    private static float calcStability() {
        // Before the buffer first wraps, only the first sampleIndex slots hold data.
        int count = sampleFilled ? SAMPLE_WINDOW : sampleIndex;
        if (count < 5) return 100f; // 数据不足

        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += fpsSamples[i];
        }
        double mean = sum / count;
        if (mean < 0.001) return 100f;

        double variance = 0;
        for (int i = 0; i < count; i++) {
            double d = fpsSamples[i] - mean;
            variance += d * d;
        }
        variance /= count;

        double stdDev = Math.sqrt(variance);
        // Example: samples alternating 50 and 70 give mean 60, variance 100 and standard deviation
        // 10, so CV ≈ 0.167 and stability ≈ 83.3, shown as 83%.
        double cv = stdDev / mean;
        float stability = (float) Math.max(0, 100 - cv * 100);
        return Math.max(0, Math.min(100, stability));
    }
}
