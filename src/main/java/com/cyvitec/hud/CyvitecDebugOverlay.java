/*
 * While the F3 debug screen is open, gathers status strings from the renderer, far-view, light and
 * preloader classes on each GUI render and draws them in a box in the top-right corner sized to
 * the widest line.
 */
package com.cyvitec.hud;

import com.cyvitec.light.DynamicLightManager;
import com.cyvitec.render.CyvitecRenderer;
import com.cyvitec.render.FarViewRenderer;
import com.cyvitec.world.ChunkPreloader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * F3 调试信息 — 追加 Cyvitec Engine 状态行
 */
@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class CyvitecDebugOverlay {

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.getDebugOverlay().showDebugScreen()) return;
        GuiGraphics gui = event.getGuiGraphics();
        int sw = mc.getWindow().getGuiScaledWidth();
        int fontH = mc.font.lineHeight;

        String renderer = "Renderer: " + CyvitecRenderer.getCurrentRendererName();
        String lod = "LOD: " + (FarViewRenderer.isEnabled() ? "ON (r=" + FarViewRenderer.getLodRadius() + ")" : "OFF");
        String farView = "FarView: " + FarViewRenderer.getLastDrawnPoints() + "ch " + FarViewRenderer.getLastRenderTimeMs() + "ms";
        int adp = FarViewRenderer.getAdaptiveLevel();
        // Any adaptive level other than 0 or 1 is shown as Minimal.
        String adapt = "Quality: " + (adp == 0 ? "§aFull" : adp == 1 ? "§eReduced" : "§cMinimal");
        String light = "Light: " + (DynamicLightManager.getCurrentLightLevel() > 0 ? "ON" : "OFF");
        String preload = "Preload: " + (ChunkPreloader.isRunning() ? ChunkPreloader.getProgressPercent() + "%" : "IDLE");

        String[] lines = {
            "§6[Cyvitec Engine]",
            "§7" + renderer,
            "§7" + lod,
            "§7" + farView,
            "§7" + adapt,
            "§7" + light,
            "§7" + preload,
        };

        // 计算最大宽度
        int maxW = 0;
        for (String l : lines) maxW = Math.max(maxW, mc.font.width(l));
        // The box is anchored to the right edge, its right side at sw - 4 with 4 px padding around
        // the text: with sw 480 and maxW 100 it spans x 368 to 476.
        int boxX = sw - maxW - 12;
        int boxW = maxW + 8;
        int boxH = lines.length * fontH + 4;

        // 半透明背景
        gui.fill(boxX, 4, boxX + boxW, 4 + boxH, 0x90000000);
        gui.fill(boxX, 4, boxX + boxW, 4 + 1, 0xFF4CAF50); // 顶部高亮线

        // 绘制
        for (int i = 0; i < lines.length; i++) {
            // Lines start 2 px below the box top at y 4, one line height apart, without shadow;
            // seven lines at a 9 px line height fill the 67 px box.
            gui.drawString(mc.font, lines[i], boxX + 4, 6 + i * fontH, 0xFFFFFFFF, false);
        }
    }
}
