// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

/** The game window: a real GLFW window with an OpenGL context, GUI scale 1 (GUI units are pixels), resizable. */
public class Window {
    private final long window;
    private int width;
    private int height;
    private final double guiScale = 1.0;

    public Window(int width, int height, String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not be initialised (no display?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (window == 0L) throw new IllegalStateException("Failed to create the GLFW window");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        GLFW.glfwShowWindow(window);
        this.width = width;
        this.height = height;
    }

    /** The window was resized (its framebuffer size callback). */
    public void onResize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The GLFW window handle. */
    public long getWindow() { return window; }

    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
