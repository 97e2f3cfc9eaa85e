// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine, the launcher and the world call.
package net.minecraft.client;

import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
 * The mouse of the game window: buttons with InputEvent.MouseButton.Pre/Post, clicks, releases and drags to the open
 * screen, the wheel to the screen or (in the world) as InputEvent.MouseScrollingEvent. In the world with no screen open
 * the cursor is grabbed as in the game (hidden, its position virtual; no mouse look); a screen releases it.
 */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public void setup(long window) {
        GLFW.glfwSetMouseButtonCallback(window, (w, button, action, mods) -> minecraft.execute(() -> onPress(button, action, mods)));
        GLFW.glfwSetCursorPosCallback(window, (w, x, y) -> minecraft.execute(() -> onMove(x, y)));
        GLFW.glfwSetScrollCallback(window, (w, dx, dy) -> minecraft.execute(() -> onScroll(dx, dy)));
    }

    public double guiX() { return xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth(); }

    public double guiY() { return ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight(); }

    public boolean isMouseGrabbed() { return mouseGrabbed; }

    /** Hides the cursor and makes its position virtual (GLFW_CURSOR_DISABLED), from the window centre. */
    public void grabMouse() {
        if (mouseGrabbed) return;
        mouseGrabbed = true;
        xpos = minecraft.getWindow().getScreenWidth() / 2.0;
        ypos = minecraft.getWindow().getScreenHeight() / 2.0;
        GLFW.glfwSetCursorPos(minecraft.getWindow().getWindow(), xpos, ypos);
        GLFW.glfwSetInputMode(minecraft.getWindow().getWindow(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
    }

    /** Shows the cursor again, at the window centre. */
    public void releaseMouse() {
        if (!mouseGrabbed) return;
        mouseGrabbed = false;
        xpos = minecraft.getWindow().getScreenWidth() / 2.0;
        ypos = minecraft.getWindow().getScreenHeight() / 2.0;
        GLFW.glfwSetInputMode(minecraft.getWindow().getWindow(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        GLFW.glfwSetCursorPos(minecraft.getWindow().getWindow(), xpos, ypos);
    }

    private void onPress(int button, int action, int mods) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action)).isCanceled()) return;
        if (minecraft.screen == null && !mouseGrabbed && action == GLFW.GLFW_PRESS) grabMouse();
        if (minecraft.screen != null) {
            if (action == GLFW.GLFW_PRESS) {
                activeButton = button;
                minecraft.screen.mouseClicked(guiX(), guiY(), button);
            } else {
                activeButton = -1;
                minecraft.screen.mouseReleased(guiX(), guiY(), button);
            }
        }
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action));
    }

    private void onMove(double x, double y) {
        double dx = (x - xpos) * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
        double dy = (y - ypos) * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
        xpos = x;
        ypos = y;
        if (minecraft.screen != null) {
            minecraft.screen.mouseMoved(guiX(), guiY());
            if (activeButton != -1) minecraft.screen.mouseDragged(guiX(), guiY(), activeButton, dx, dy);
        }
    }

    private void onScroll(double dx, double dy) {
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(guiX(), guiY(), dx, dy);
        } else if (minecraft.player != null) {
            NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(dy));
        }
    }
}
