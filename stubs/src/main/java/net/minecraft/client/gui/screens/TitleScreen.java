// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The main menu: Singleplayer (the one generated world) and Quit Game. */
public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Title Screen")); }

    @Override
    protected void init() {
        int y = height / 4 + 48;
        // The game's button opens the world list; this stub starts the world directly.
        addRenderableWidget(Button.builder(Component.literal("Singleplayer"), b -> minecraft.startSingleplayer())
                .bounds(width / 2 - 100, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Quit Game"), b -> minecraft.stop())
                .bounds(width / 2 - 100, y + 72 + 12, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, "MINECRAFT", width / 2, 30, 0xFFFFFF);
        g.drawString(font, "Minecraft 1.21.1 / NeoForge 21.1 (stand-in host)", 2, height - 10, 0xFFFFFF);
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public boolean isPauseScreen() { return false; }
}
