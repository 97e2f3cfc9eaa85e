/*
 * A central menu with three stacked buttons opening the sub-mod list, shaders and settings
 * screens, each created with this screen as its parent, plus a back button. The three buttons are
 * centered on the screen's vertical middle; on a 240-high screen their tops are at 82, 120 and
 * 158. The back button, Escape and onClose each call ModConfig.save before leaving, so changes
 * made in the child screens are persisted whichever way the user exits.
 */
package com.cyvitec.gui;

import com.cyvitec.FEUMain;
import com.cyvitec.config.ModConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * 大按钮布局：
 * - Mod管理
 * - 光影
 * - 设置
 * - 返回
 */
public class FDConfigScreen extends Screen {

    private final Screen parent;

    private static final int BTN_WIDTH = 200;
    private static final int BTN_HEIGHT = 30;
    private static final int GAP = 8;

    public FDConfigScreen(Screen parent) {
        super(Component.translatable("cyvitec_engine.screen.fdconfig.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The middle button's top sits exactly at the vertical center, and the others are offset
        // by one button height plus the 8-pixel gap.
        int cx = this.width / 2;
        int midY = this.height / 2;

        this.addRenderableWidget(
                Button.builder(
                        Component.translatable("cyvitec_engine.screen.fdconfig.mod_mgmt"),
                        b -> Minecraft.getInstance().setScreen(new SubModListScreen(this))
                ).bounds(cx - BTN_WIDTH / 2, midY - BTN_HEIGHT - GAP, BTN_WIDTH, BTN_HEIGHT).build()
        );

        this.addRenderableWidget(
                Button.builder(
                        Component.literal("§e光影 (B)"),
                        b -> Minecraft.getInstance().setScreen(new ShadersScreen(this))
                ).bounds(cx - BTN_WIDTH / 2, midY, BTN_WIDTH, BTN_HEIGHT).build()
        );

        this.addRenderableWidget(
                Button.builder(
                        Component.translatable("cyvitec_engine.screen.fdconfig.settings"),
                        b -> Minecraft.getInstance().setScreen(new SettingsScreen(this))
                ).bounds(cx - BTN_WIDTH / 2, midY + BTN_HEIGHT + GAP, BTN_WIDTH, BTN_HEIGHT).build()
        );

        // 返回按钮
        this.addRenderableWidget(
                Button.builder(
                        Component.translatable("cyvitec_engine.screen.settings.back"),
                        b -> {
                            // Saving comes before the screen switch, so the configuration is
                            // written even if the parent screen reads it during its own init.
                            ModConfig.save();
                            Minecraft.getInstance().setScreen(parent);
                        }
                ).bounds(cx - 50, this.height - 32, 100, 22).build()
        );
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        g.fill(0, 0, this.width, this.height, 0xCC0A0A0A);
        g.drawCenteredString(this.font, Component.translatable("cyvitec_engine.screen.fdconfig.title"), this.width / 2, 20, 0xFFFFFF);
        // The subtitle pairs a fixed version label with the renderer name and uses section-sign
        // color codes, so the base color passed next applies only where no code overrides it.
        String sub = "§7FD Engine v1.1.0  §8|§r  §b" + FEUMain.getCurrentRendererName();
        g.drawCenteredString(this.font, Component.literal(sub), this.width / 2, 34, 0xFFCCCCCC);
        super.render(g, mouseX, mouseY, pt);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape is handled here so it saves and returns to the parent screen rather than taking
        // the default close path.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            ModConfig.save();
            Minecraft.getInstance().setScreen(parent);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Covers closes that do not go through the Escape branch above; the save is then followed
        // by the default close.
        ModConfig.save();
        super.onClose();
    }
}
