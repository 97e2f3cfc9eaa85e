// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine, the launcher and the world call.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A named key binding; the game sets it down/up from the window's key events (while no screen is open). */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private static final Map<Integer, List<KeyMapping>> MAP = new HashMap<>();
    private final String name;
    private int key;
    private boolean isDown;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = keyCode;
        ALL.add(this);
        resetMapping();
    }

    public String getName() { return name; }
    public int getKeyCode() { return key; }

    public void setKey(int key) {
        this.key = key;
        resetMapping();
    }

    public boolean isDown() { return isDown; }

    public void setDown(boolean down) { isDown = down; }

    public static void set(int key, boolean down) {
        for (KeyMapping k : MAP.getOrDefault(key, List.of())) k.setDown(down);
    }

    public static void releaseAll() {
        for (KeyMapping k : ALL) k.setDown(false);
    }

    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping k : ALL) {
            if (k.key >= 0) MAP.computeIfAbsent(k.key, c -> new ArrayList<>()).add(k);
        }
    }
}
