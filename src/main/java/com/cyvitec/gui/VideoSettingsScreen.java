/*
 * Builds the video settings page from CyvitecOptionPanel's "video" widgets, centred vertically,
 * with a back button below the lowest widget. The first time it opens, it copies the game's render
 * distance into ModConfig. When dynamic lighting is on, each frame also shows
 * DynamicLightManager's current light level or a standby message.
 */
package com.cyvitec.gui;

import com.cyvitec.config.ModConfig;
import com.cyvitec.gui.option.CyvitecOptionPanel;
import com.cyvitec.light.DynamicLightManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class VideoSettingsScreen extends Screen {

    private final Screen parent;

    public VideoSettingsScreen(Screen parent) {
        super(Component.translatable("cyvitec_engine.screen.video.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // A negative value means unset. In that case the game's current render distance is copied
        // in and saved once.
        if (ModConfig.modRenderDistance < 0) {
            ModConfig.modRenderDistance = Minecraft.getInstance().options.renderDistance().get();
            ModConfig.save();
        }

        int cx = width / 2;
        CyvitecOptionPanel panel = new CyvitecOptionPanel("video");
        int totalHeight = CyvitecOptionPanel.estimateHeight("video") + 50;
        // Centres the estimated block, but never starts above y = 48, so the title stays clear.
        // For example, a 480-high screen with a 300 estimate gives (480 - 350) / 2 = 65.
        int startY = Math.max(48, (height - totalHeight) / 2);

        List<AbstractWidget> widgets = panel.buildWidgets(cx, startY);
        for (AbstractWidget w : widgets) {
            addRenderableWidget(w);
        }

        // The back button goes under the lowest actual widget bottom, not under the estimate.
        int endY = startY;
        for (AbstractWidget w : widgets) {
            endY = Math.max(endY, w.getY() + w.getHeight());
        }
        addRenderableWidget(CyvitecOptionPanel.createBackButton(cx, endY + 10, parent));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float pt) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xCC0A0A0A);
        g.drawCenteredString(font, Component.translatable("cyvitec_engine.screen.video.title"), width / 2, 16, 0xFFFFFF);

        if (ModConfig.dynamicLighting) {
            int lvl = DynamicLightManager.getCurrentLightLevel();
            // A level above zero is shown with its number. Zero or less shows the standby text
            // instead.
            String infoKey = lvl > 0 ? "cyvitec_engine.video.light_level" : "cyvitec_engine.video.light_standby";
            String displayText = lvl > 0 ? Component.translatable(infoKey, lvl).getString() : Component.translatable(infoKey).getString();
            g.drawCenteredString(font, Component.literal(displayText), width / 2, height - 30, 0x55FF55);
        }

        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape returns straight to the parent.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            Minecraft.getInstance().setScreen(parent);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
