// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine, the launcher and the world call.
package net.minecraft.client;

import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/** Keys of the game window: F2 text screenshot, F3 debug screen, the open screen, Escape, key mappings, InputEvent.Key. */
public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public void setup(long window) {
        GLFW.glfwSetKeyCallback(window, (w, key, scanCode, action, modifiers) -> minecraft.execute(() -> keyPress(key, scanCode, action, modifiers)));
        GLFW.glfwSetCharModsCallback(window, (w, codePoint, modifiers) -> minecraft.execute(() -> charTyped(codePoint, modifiers)));
    }

    public void keyPress(int key, int scanCode, int action, int modifiers) {
        // F2 prints a text description of the last frame here, where the game saves a screenshot
        // image.
        if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_F2) minecraft.printTextScreenshot();
        if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_F3) minecraft.getDebugOverlay().toggleOverlay();
        if (minecraft.screen != null) {
            if (action != GLFW.GLFW_RELEASE) minecraft.screen.keyPressed(key, scanCode, modifiers);
        } else if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_ESCAPE) {
            minecraft.pauseGame();
        }
        if (action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(key, false);
        } else if (minecraft.screen == null && action == GLFW.GLFW_PRESS) {
            KeyMapping.set(key, true);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, action));
    }

    private void charTyped(int codePoint, int modifiers) {
        if (minecraft.screen != null && Character.isBmpCodePoint(codePoint)) minecraft.screen.charTyped((char) codePoint, modifiers);
    }
}
