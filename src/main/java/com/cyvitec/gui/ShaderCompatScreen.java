/*
 * Warns that the shader named in the constructor is not adapted to the Vulkan engine and asks
 * whether to fall back to OpenGL. render centres a fixed 320x160 panel, and init places two
 * buttons along its bottom edge with the same centring; confirming triggers the fallback and
 * closes all screens, while cancelling or Escape returns to the parent.
 */
package com.cyvitec.gui;

import com.cyvitec.emergency.ShaderWhitelist;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class ShaderCompatScreen extends Screen {

    private final Screen parent;
    private final String shaderName;

    private static final int PANEL_W = 320;
    private static final int PANEL_H = 160;

    public ShaderCompatScreen(Screen parent, String shaderName) {
        super(Component.literal("Shader Compatibility"));
        this.parent = parent;
        this.shaderName = shaderName;
    }

    @Override
    protected void init() {
        int cx = width / 2;
        // This value centres the 320x160 panel: 80 is half of PANEL_H. render() uses the same
        // number, so both must change together.
        int panelTop = height / 2 - 80;

        // Both buttons sit 30 px above the panel's bottom, 100 px wide and 10 px apart around the
        // centre: cx-105 to cx-5 and cx+5 to cx+105.
        addRenderableWidget(Button.builder(
            Component.translatable("cyvitec_engine.shader.confirm"),
            b -> {
                ShaderWhitelist.triggerOpenGLFallback();
                // A null screen closes every screen instead of returning to the parent.
                if (minecraft != null) minecraft.setScreen(null);
            }
        ).bounds(cx - 105, panelTop + PANEL_H - 30, 100, 22).build());

        addRenderableWidget(Button.builder(
            Component.translatable("cyvitec_engine.shader.cancel"),
            b -> { if (minecraft != null) minecraft.setScreen(parent); }
        ).bounds(cx + 5, panelTop + PANEL_H - 30, 100, 22).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        g.fill(0, 0, width, height, 0xAA000000);

        int cx = width / 2;
        int panelTop = height / 2 - 80;
        // 160 is half of PANEL_W, matching the vertical centring above.
        int panelLeft = cx - 160;

        g.fill(panelLeft, panelTop, panelLeft + PANEL_W, panelTop + PANEL_H, 0xDD222222);

        g.drawCenteredString(font, Component.literal("\u26A0 光影兼容性警告"), cx, panelTop + 10, 0xFFFF5555);

        String desc = "当前光影 '" + shaderName + "' 暂未适配 Cyvitec Vulkan 渲染引擎。";
        g.drawCenteredString(font, Component.literal(desc), cx, panelTop + 30, 0xFFCCCCCC);

        g.drawCenteredString(font, Component.literal("启用此光影需降级为 OpenGL 模式，需要重启游戏。"),
            cx, panelTop + 46, 0xFFCCCCCC);

        g.drawCenteredString(font, Component.literal("是否确认？"), cx, panelTop + 62, 0xFFFFFFAA);

        g.drawCenteredString(font, Component.literal("白名单光影: BSL / SEUS PTGI / Complementary / Sildur's / AstraLex"),
            cx, panelTop + 90, 0xFF777777);

        // Called last so the buttons draw over the panel.
        super.render(g, mouseX, mouseY, pt);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (minecraft != null) minecraft.setScreen(parent);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
