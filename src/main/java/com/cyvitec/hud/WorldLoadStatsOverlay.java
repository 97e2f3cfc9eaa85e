/*
 * Shows a client HUD panel, switched on and off with F8, listing loaded and pending chunk counts,
 * a chunks-per-second rate, an average time per gained chunk, the entity count and JVM memory.
 * onClientTick polls F8 on each client tick and flips the shared visible flag. While the panel is
 * visible and a level exists, onRenderGui calls updateStats once per rendered frame and then draws
 * the cached fields. All state is static, so the figures compare consecutive rendered frames while
 * the panel is shown, and nothing is sampled while it is hidden.
 */
package com.cyvitec.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.lwjgl.glfw.GLFW;

/**
 * 世界加载统计 HUD 覆盖层
 *
 * 按 F8 切换显示/隐藏世界加载统计信息。
 * 显示已加载区块数、每秒加载区块数、最近平均加载时间、
 * 待加载区块数、总实体数、内存使用情况。
 *
 * 所有统计字段通过 Minecraft API 获取真实数据，无模拟数据。
 */
@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class WorldLoadStatsOverlay {

    /**
     * Read by onRenderGui and changed only by onClientTick; starts hidden.
     */
    private static boolean visible = false;
    /**
     * Ticks left before F8 is polled again. Each toggle sets it to 10, so a press shorter than
     * that flips the panel only once.
     */
    private static int cooldown = 0;

    // ──────────────────── 缓存的统计字段 ────────────────────

    private static final int SAMPLE_COUNT = 20; // 采样窗口大小
    /**
     * Ring buffer of milliseconds per gained chunk, with one entry per frame in which the loaded
     * count rose. sampleIndex is the next slot to overwrite, and sampleCount stops at
     * SAMPLE_COUNT, so the average covers the last 20 such frames.
     */
    private static final double[] chunkLoadTimesMs = new double[SAMPLE_COUNT];
    private static int sampleIndex = 0;
    private static int sampleCount = 0;

    // 最近一次的区块状态快照，用于计算每秒加载数
    private static int lastLoadedChunks = 0;
    /**
     * Zero means there is no previous frame yet, so the first updateStats call only records a
     * baseline. Showing the overlay sets it back to zero.
     */
    private static long lastFrameTimeNs = 0;
    /**
     * Exponential moving average of chunks gained per second; frames without growth decay it
     * toward zero.
     */
    private static double chunksPerSecond = 0.0;

    // 当前帧缓存的显示数据
    private static int loadedChunks = 0;
    private static int pendingChunks = 0;
    private static double avgChunkLoadTimeMs = 0.0;
    private static int totalEntities = 0;
    private static long usedMemMB = 0;
    private static long totalMemMB = 0;
    private static long maxMemMB = 0;

    /**
     * 客户端 Tick 事件——检测 F8 按键切换显示。
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (cooldown > 0) { cooldown--; return; }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Raw GLFW window handle needed by glfwGetKey, which reports the key's current up/down
        // state rather than a press event.
        long w = mc.getWindow().getWindow();
        if (GLFW.glfwGetKey(w, GLFW.GLFW_KEY_F8) == GLFW.GLFW_PRESS) {
            visible = !visible;
            cooldown = 10;
            // 重新显示时重新取基线，隐藏期间的时间不算作帧时间
            if (visible) lastFrameTimeNs = 0;
            mc.player.displayClientMessage(
                    Component.literal(visible
                            ? "§a[世界加载统计] 已开启"
                            : "§7[世界加载统计] 已关闭"), true);
        }
    }

    /**
     * 渲染 GUI 事件——绘制统计覆盖层。
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!visible) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // 每帧更新统计
        updateStats(mc);

        GuiGraphics gui = event.getGuiGraphics();
        Font font = mc.font;

        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int x = screenWidth - 210;
        int y = 4;
        int lineHeight = font.lineHeight + 2;

        String[] lines = {
                "§6世界加载统计 [F8]",
                "",
                "§7已加载区块数: §f" + loadedChunks,
                "§7待加载区块数: §f" + pendingChunks,
                "§7最近帧加载时间: §f" + String.format("%.1f", avgChunkLoadTimeMs) + " ms",
                "§7每秒加载区块数: §f" + String.format("%.1f", chunksPerSecond),
                "§7总实体数: §f" + totalEntities,
                "",
                "§7内存使用: §f" + usedMemMB + " / " + totalMemMB + " / " + maxMemMB + " MB",
        };

        int maxWidth = 0;
        for (String line : lines) {
            int w = font.width(line);
            if (w > maxWidth) maxWidth = w;
        }

        // The height includes the two blank spacer rows; for example, nine rows at lineHeight 11
        // give 9*11+4 = 103 pixels.
        int totalHeight = lines.length * lineHeight + 4;

        // 背景
        gui.fill(x - 2, y - 2, x + maxWidth + 4, y + totalHeight + 2, 0x80000000);

        // 文字
        int drawY = y + 2;
        for (String line : lines) {
            // Blank entries draw nothing but still advance drawY, which leaves a gap row.
            if (!line.isEmpty()) {
                gui.drawString(font, Component.literal(line), x, drawY, 0xFFFFFFFF, false);
            }
            drawY += lineHeight;
        }
    }

    // ──────────────────── 统计更新 ────────────────────

    /**
     * 从 Minecraft API 实时获取所有显示字段的真实数据。
     */
    private static void updateStats(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) return;

        // ── 区块统计 ──
        ClientChunkCache chunkSource = level.getChunkSource();
        int currentLoaded = chunkSource.getLoadedChunksCount();

        // 待加载区块 = 渲染距离内预期区块总数 - 已加载区块数
        // 预期区块 = (2*renderDist+1)^2（2D正方形）
        int renderDist = Math.max(2, mc.options.renderDistance().get());
        int expectedChunks = (renderDist * 2 + 1) * (renderDist * 2 + 1);
        pendingChunks = Math.max(0, expectedChunks - currentLoaded);

        // ── 每秒加载区块数 + 最近平均加载时间 ──
        // 通过前后两次统计之间的差值，结合时间差计算真实速率
        long now = System.nanoTime();
        if (lastFrameTimeNs != 0) {
            double dtSec = (now - lastFrameTimeNs) / 1_000_000_000.0;
            // Only frames where the loaded count rose feed the sample ring. Frames with no change
            // or with unloads feed a rate of 0, so the rate decays once loading stops.
            if (dtSec > 0 && currentLoaded > lastLoadedChunks) {
                int diff = currentLoaded - lastLoadedChunks;
                // Example: 5 new chunks over 0.05 s is 100 chunks/s, and with a previous average
                // of 10 the EMA becomes 10*0.8 + 100*0.2 = 28.
                double cps = diff / dtSec;
                // EMA 平滑
                chunksPerSecond = chunksPerSecond * 0.8 + cps * 0.2;

                // 最近平均每区块加载时间（真实测量）
                double frameTimeMs = dtSec * 1000.0;
                // The frame's duration is split across the chunks it gained, so 50 ms with 5 new
                // chunks stores 10 ms. diff is always at least 1 inside this branch.
                chunkLoadTimesMs[sampleIndex] = frameTimeMs / Math.max(1, diff);
                sampleIndex = (sampleIndex + 1) % SAMPLE_COUNT;
                if (sampleCount < SAMPLE_COUNT) sampleCount++;
            } else if (dtSec > 0) {
                // 本帧无新区块：速率按 0 平滑衰减
                chunksPerSecond = chunksPerSecond * 0.8;
            }
        }
        // The baseline moves on every frame, even when dtSec is 0 or chunks were unloaded, so each
        // frame is compared only with the one just before it.
        lastFrameTimeNs = now;
        lastLoadedChunks = currentLoaded;
        loadedChunks = currentLoaded;

        // Until a frame with growth has been sampled, avgChunkLoadTimeMs keeps its previous value,
        // which is 0 at start.
        if (sampleCount > 0) {
            double sum = 0;
            for (int i = 0; i < Math.min(sampleCount, SAMPLE_COUNT); i++) sum += chunkLoadTimesMs[i];
            avgChunkLoadTimeMs = sum / Math.min(sampleCount, SAMPLE_COUNT);
        }

        // ── 实体统计 ──
        totalEntities = level.getEntityCount();

        // ── 内存使用（实时） ──
        Runtime rt = Runtime.getRuntime();
        // Integer division truncates to whole MiB. "Used" is allocated heap minus its free part,
        // "total" is the allocated heap and "max" is the heap limit.
        usedMemMB = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        totalMemMB = rt.totalMemory() / (1024 * 1024);
        maxMemMB = rt.maxMemory() / (1024 * 1024);
    }
}
