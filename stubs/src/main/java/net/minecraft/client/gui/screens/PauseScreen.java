// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The game menu opened by Escape in a world: Back to Game, Save and Quit to Title. */
public class PauseScreen extends Screen {
    public PauseScreen() { super(Component.literal("Game Menu")); }

    @Override
    protected void init() {
        int y = height / 4 + 8;
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), b -> minecraft.setScreen(null))
                .bounds(width / 2 - 102, y, 204, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Save and Quit to Title"), b -> minecraft.disconnect())
                .bounds(width / 2 - 102, y + 96, 204, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 40, 0xFFFFFF);
    }
}
