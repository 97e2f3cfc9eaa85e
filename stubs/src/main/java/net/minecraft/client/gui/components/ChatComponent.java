// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/** The chat (messages may come from other threads): each message is printed as one "[CHAT] ..." line on standard output and kept for the HUD. */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();
    private final List<Integer> ages = new ArrayList<>();

    public synchronized void addMessage(Component message) {
        System.out.println("[CHAT] " + message.getString().replace("\r", "\\r").replace("\n", "\\n"));
        messages.add(0, message);
        ages.add(0, 0);
        if (messages.size() > 100) {
            messages.remove(100);
            ages.remove(100);
        }
    }

    public synchronized void tick() { ages.replaceAll(a -> a + 1); }

    /** Messages younger than 200 ticks (10 s), newest first, as the HUD shows them. */
    public synchronized List<Component> getRecentMessages() {
        List<Component> recent = new ArrayList<>();
        for (int i = 0; i < messages.size() && i < 10; i++) if (ages.get(i) < 200) recent.add(messages.get(i));
        return recent;
    }

    public synchronized void clearMessages() {
        messages.clear();
        ages.clear();
    }
}
