/*
 * Adds a small button to the bottom-right corner of the title screen, labeled "F", and of the
 * pause screen, labeled "FD"; both open the FD configuration screen with the current screen as its
 * parent. On the first title-screen init where compatibility warnings are enabled, it also re-runs
 * the compatibility check and, if it finds issues, replaces the title screen with the
 * compatibility screen. A static flag limits that check to once per game session.
 */
package com.cyvitec.gui;

import com.cyvitec.compat.ModCompatChecker;
import com.cyvitec.config.ModConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * 主界面和暂停界面按钮注入 + 兼容性检测
 * 暂停界面右下角添加"FD"按钮
 */
public class MainMenuInfoButton {

    /**
     * Set before the check runs, so the check happens at most once per session whether or not
     * issues are found.
     */
    private static boolean compatWarningShown = false;

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();

        // ── 主界面 ──
        if (screen instanceof TitleScreen) {
            addButton(event, screen, "F");

            // If warnings are disabled, the flag stays false, so enabling them later still allows
            // one check on a later title-screen init.
            if (!compatWarningShown && ModConfig.showCompatWarnings) {
                compatWarningShown = true;
                // 重新检测：构造时缓存的结果不含之后热加载的子mod
                ModCompatChecker.clearCache();
                if (ModCompatChecker.hasIssues()) {
                    // The title screen is passed as the parent, so leaving the compatibility
                    // screen returns to it.
                    Minecraft.getInstance().setScreen(new ModCompatScreen(screen));
                }
            }
            return;
        }

        // ── 暂停界面 ──
        if (screen instanceof PauseScreen) {
            addButton(event, screen, "FD");
        }
    }

    private static void addButton(ScreenEvent.Init.Post event, Screen parent, String label) {
        Minecraft mc = Minecraft.getInstance();
        // GUI-scaled sizes are used because widget bounds are in scaled units; on a 427x240 scaled
        // window, the 20x20 button sits at (403, 216), 4 pixels in from the corner.
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();

        Button btn = Button.builder(
                Component.literal(label),
                b -> mc.setScreen(new FDConfigScreen(parent))
        ).bounds(sw - 24, sh - 24, 20, 20).build();

        // Added through the event so the button joins the screen's widgets after its own init has
        // run.
        event.addListener(btn);
    }
}
