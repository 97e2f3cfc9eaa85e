package com.cyvitec.util;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

/**
 * IME Support — Moves the Windows IME composition window near the focused EditBox
 * of the current Screen.
 *
 * Initialization happens lazily on the first screen-open, mouse-button or GUI-render event.
 * The position itself is updated on each client tick while an EditBox is focused.
 */
@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class IMESupport {
    private static final Logger LOG = LogManager.getLogger("Cyvitec_IME");

    private static boolean initialized = false;
    private static boolean windowsDetected = false;
    private static long hwnd = 0;
    private static EditBox lastFocusedEditBox = null;
    /**
     * -1 means nothing has been sent yet. setIMEPosition rejects negative coordinates, so a real
     * anchor never equals this value and the next valid position is always sent.
     */
    private static int lastImeX = -1;
    private static int lastImeY = -1;

    private static long lastImeUpdateTime = 0;
    private static final long IME_UPDATE_INTERVAL_MS = 50;

    /** Force one-time init — called lazily from the event handlers */
    public static void init() {
        if (initialized) return;
        // This is set before any work, so a non-Windows or failed init is never retried. An hwnd
        // of 0 then keeps position control off for the rest of the session.
        initialized = true;
        String os = System.getProperty("os.name").toLowerCase();
        windowsDetected = os.contains("win");
        if (!windowsDetected) {
            LOG.info("IME support: non-Windows OS ({}), IME position hint disabled", os);
            return;
        }

        LOG.info("IME support: Windows detected, initializing...");

        // Get HWND once to decide whether position control is possible
        try {
            // GLFWNativeWin32 is resolved by name, so if it is missing, an exception lands in the
            // catch and leaves hwnd at 0.
            long window = Minecraft.getInstance().getWindow().getWindow();
            Class<?> nativeWin32 = Class.forName("org.lwjgl.glfw.GLFWNativeWin32");
            Method glfwGetWin32Window = nativeWin32.getMethod("glfwGetWin32Window", long.class);
            hwnd = (Long) glfwGetWin32Window.invoke(null, window);
            LOG.info("  HWND: 0x{} \u2014 IME position control enabled", Long.toHexString(hwnd));
        } catch (Exception e) {
            LOG.warn("  Failed to get HWND: {} \u2014 IME will use default position", e.getMessage());
            hwnd = 0;
        }
    }

    /** Find the focused EditBox in the current Screen */
    public static EditBox findFocusedEditBox() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen == null) return null;
        return findFocusedEditBoxRecursive(mc.screen);
    }

    /**
     * This walks the tree depth-first and returns the first EditBox that is focused, active and
     * visible. Any exception during the walk counts as no focused box.
     */
    private static EditBox findFocusedEditBoxRecursive(Screen screen) {
        if (screen == null) return null;
        try {
            for (GuiEventListener child : screen.children()) {
                if (child instanceof EditBox editBox) {
                    if (editBox.isFocused() && editBox.isActive() && editBox.isVisible()) {
                        return editBox;
                    }
                }
                if (child instanceof AbstractContainerWidget container) {
                    EditBox found = findFocusedInContainer(container);
                    if (found != null) return found;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * Same rule as the screen walk, recursing into nested containers. An exception stops this
     * container's search and yields null.
     */
    private static EditBox findFocusedInContainer(AbstractContainerWidget container) {
        try {
            for (GuiEventListener child : container.children()) {
                if (child instanceof EditBox editBox) {
                    if (editBox.isFocused() && editBox.isActive() && editBox.isVisible()) {
                        return editBox;
                    }
                }
                if (child instanceof AbstractContainerWidget subContainer) {
                    EditBox found = findFocusedInContainer(subContainer);
                    if (found != null) return found;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /** Approximate IME anchor of an EditBox: left edge plus padding, vertical center (in GUI coordinates) */
    public static int[] getEditBoxCursorScreenPos(EditBox editBox) {
        if (editBox == null) return null;
        // Example: a box at (10, 20) with height 20 gives an anchor of (14, 30) in GUI units.
        // Scaling to window pixels happens later.
        int screenX = editBox.getX() + 4; // EditBox internal padding
        int screenY = editBox.getY() + (editBox.getHeight() / 2);
        return new int[]{screenX, screenY};
    }

    /** Update the IME composition window position */
    private static void setIMEPosition(int x, int y) {
        // Skip if no HWND or invalid coords
        if (!windowsDetected || hwnd == 0 || x < 0 || y < 0) return;

        // Throttle: max 20Hz
        long now = System.currentTimeMillis();
        // Client ticks are about 50 ms apart, so a tick that arrives slightly early is dropped
        // here and its position goes out on a later tick.
        if (now - lastImeUpdateTime < IME_UPDATE_INTERVAL_MS) return;

        // Only update on position change
        if (x == lastImeX && y == lastImeY) return;

        // These are written only after both checks pass, so a dropped update is never recorded as
        // sent.
        lastImeX = x;
        lastImeY = y;
        lastImeUpdateTime = now;

        // Apply via ImmJnaBridge, looked up reflectively
        trySetIMEPositionWin32(x, y);
    }

    private static void trySetIMEPositionWin32(int x, int y) {
        try {
            long window = Minecraft.getInstance().getWindow().getWindow();
            int scaleFactor = (int) Minecraft.getInstance().getWindow().getGuiScale();
            // This converts GUI units to window pixels. At GUI scale 2, (14, 30) becomes (28, 60).
            int realX = x * scaleFactor;
            int realY = y * scaleFactor;

            Class<?> nativeWin32 = Class.forName("org.lwjgl.glfw.GLFWNativeWin32");
            Method glfwGetWin32Window = nativeWin32.getMethod("glfwGetWin32Window", long.class);
            long hWnd = (Long) glfwGetWin32Window.invoke(null, window);
            if (hWnd == 0) return;

            // Try to use JNA bridge if available
            Class<?> immJna = Class.forName("com.cyvitec.util.ImmJnaBridge");
            Method setPos = immJna.getMethod("setIMECompositionWindow", long.class, int.class, int.class);
            // The bridge is called reflectively, so this class loads and runs even when it is
            // absent. The bridge catches its own errors.
            setPos.invoke(null, hWnd, realX, realY);
            LOG.debug("IME position set: ({}, {}) -> real ({}, {})", x, y, realX, realY);

        } catch (ClassNotFoundException e) {
            // Required class missing — IME position is left to the OS
            LOG.debug("ImmJnaBridge not available, IME position control disabled");
        } catch (Exception e) {
            LOG.debug("Set IME position failed: {}", e.getMessage());
        }
    }

    private static void setIMEPositionFallback(int x, int y) {
        try {
            Minecraft mc = Minecraft.getInstance();
            long window = mc.getWindow().getWindow();
            int scaleFactor = (int) mc.getWindow().getGuiScale();
            GLFW.glfwSetCursorPos(window, x * scaleFactor, y * scaleFactor);
        } catch (Exception e) {
            // Silently ignore
        }
    }

    // ==================== NeoForge Events ====================

    /** Screen was opened — init and clear state */
    @SubscribeEvent
    public static void onScreenOpen(ScreenEvent.Opening event) {
        if (!initialized) init();
        // Clearing this makes the next box found count as new in onClientTick. That resets the
        // last coordinates and forces a resend.
        lastFocusedEditBox = null;
    }

    /** Screen was closed — clear state */
    @SubscribeEvent
    public static void onScreenClose(ScreenEvent.Closing event) {
        lastFocusedEditBox = null;
        // This is reset so the first position after reopening is sent, even if it matches the old
        // one.
        lastImeX = -1;
        lastImeY = -1;
    }

    /** Every client tick — update IME position for the focused EditBox */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Ticks before the first screen-open, click or render event do nothing, because init is
        // left to those handlers.
        if (!initialized) return;
        // All guards are fast field reads — skip the function entry early
        if (!windowsDetected) return;
        Minecraft mc = Minecraft.getInstance();
        // With no screen open, the box is forgotten so the next one found counts as new.
        if (mc.screen == null) { lastFocusedEditBox = null; return; }
        if (hwnd == 0) return;

        // From here, we have a screen with a valid HWND — do the work
        EditBox focused = findFocusedEditBox();
        if (focused != null) {
            // A different box, compared by identity, resets the last coordinates. Its anchor is
            // then sent even when it equals the previous box's anchor.
            if (focused != lastFocusedEditBox) {
                lastFocusedEditBox = focused;
                lastImeX = -1;
                lastImeY = -1;
            }
            int[] pos = getEditBoxCursorScreenPos(focused);
            if (pos != null) setIMEPosition(pos[0], pos[1]);
        } else {
            // Losing focus forgets the box. Refocusing it later goes through the identity check
            // again and resends its anchor.
            lastFocusedEditBox = null;
        }
    }

    /** Mouse click — ensure init has run */
    @SubscribeEvent
    public static void onInput(InputEvent.MouseButton.Pre event) {
        if (!initialized) init();
    }

    /** Pre-render — ensure init has run */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        if (!initialized) init();
    }
}
