// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/** The in-game HUD: hotbar, action bar text, recent chat, the F3 screen. */
public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;
    private int overlayTime;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public ChatComponent getChat() { return chat; }

    /** Shows a text above the hotbar for 3 s and prints it as one "[ACTION BAR] ..." line. */
    public void setOverlayMessage(Component message, boolean animateColor) {
        System.out.println("[ACTION BAR] " + message.getString().replace("\n", "\\n"));
        overlayMessage = message;
        overlayTime = 60;
    }

    public void tick() {
        chat.tick();
        if (overlayTime > 0) overlayTime--;
    }

    public void render(GuiGraphics g, DeltaTracker deltaTracker) {
        Font font = minecraft.font;
        int w = g.guiWidth();
        int h = g.guiHeight();
        g.fill(w / 2 - 91, h - 22, w / 2 + 91, h, 0x80000000);
        if (overlayTime > 0 && overlayMessage != null) g.drawCenteredString(font, overlayMessage, w / 2, h - 68, 0xFFFFFF);
        List<Component> recent = chat.getRecentMessages();
        for (int i = 0; i < recent.size(); i++) g.drawString(font, recent.get(i), 2, h - 48 - i * 9, 0xFFFFFF);
        if (minecraft.getDebugOverlay().showDebugScreen()) minecraft.getDebugOverlay().render(g);
    }
}
