// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine, the launcher and the world call.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/** The game client: window, mods, screens, the integrated server, and the game loop (20 ticks a second, frames). */
public class Minecraft {
    private static final Logger LOGGER = LogManager.getLogger("Minecraft");
    private static Minecraft instance;
    public final Path gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private final String username;
    private final Window window;
    private final DebugScreenOverlay debugOverlay;
    private final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private IntegratedServer singleplayerServer;
    private GuiGraphics lastFrame;
    private boolean lastFrameInLevel;
    private int fps;
    private long frames;

    /** Start-up, in the game's order: options, window, mods, COMMON configs, key mappings, client setup, title screen. */
    public Minecraft(Path gameDirectory, String username) throws Exception {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.username = username;
        Files.createDirectories(gameDirectory);
        FMLLoader.setup(gameDirectory, Dist.CLIENT);
        options = new Options(gameDirectory);
        window = new Window(854, 480, "Minecraft* 1.21.1 (stand-in host)");
        RenderSystem.initRenderThread();
        gui = new Gui(this);
        gameRenderer = new GameRenderer(this);
        debugOverlay = new DebugScreenOverlay(this);
        keyboardHandler = new KeyboardHandler(this);
        mouseHandler = new MouseHandler(this);
        keyboardHandler.setup(window.getWindow());
        mouseHandler.setup(window.getWindow());
        GLFW.glfwSetFramebufferSizeCallback(window.getWindow(), (w, width, height) -> execute(() -> resizeDisplay(width, height)));
        LOGGER.info("Window {}x{} ready (GLFW {}, X11 window id {})", window.getWidth(), window.getHeight(),
                GLFW.glfwGetVersionString(), x11Id());

        ModLoader.gatherAndConstruct(gameDirectory);
        ModLoader.loadConfigs(ModConfig.Type.COMMON, gameDirectory, this::execute);
        List<KeyMapping> registered = new ArrayList<>();
        ModLoader.postModEvent(c -> new RegisterKeyMappingsEvent(registered));
        options.keyMappings.addAll(registered);
        options.applyKeys();
        ModLoader.postModEvent(FMLClientSetupEvent::new);
        setScreen(new TitleScreen());
        LOGGER.info("Game started");
    }

    private long x11Id() {
        try {
            return org.lwjgl.glfw.GLFWNativeX11.glfwGetX11Window(window.getWindow());
        } catch (Throwable t) {
            return 0;
        }
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }

    /** Frames drawn in the last full second. */
    public int getFps() { return fps; }

    public DeltaTracker getTimer() { return timer; }

    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public String getUser() { return username; }

    /** Runs the task on the game thread (at the next turn of the loop). */
    public void execute(Runnable task) { tasks.add(task); }

    /**
     * Opens a screen (null: back to the game, or the title screen outside a world): ScreenEvent.Opening, the old
     * screen's Closing/removed, then the new screen's init with ScreenEvent.Init.Pre/Post; a screen releases the
     * mouse, back in the game it is grabbed.
     */
    public void setScreen(Screen newScreen) {
        if (newScreen == null && level == null) newScreen = new TitleScreen();
        Screen old = screen;
        if (newScreen != null) {
            if (NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(newScreen)).isCanceled()) return;
        }
        if (old != null && newScreen != old) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.removed();
        }
        screen = newScreen;
        LOGGER.info("Screen: {}", newScreen == null ? "none (in game)" : newScreen.getClass().getSimpleName());
        if (newScreen != null) {
            mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else {
            mouseHandler.grabMouse();
        }
    }

    /** The window was resized: the open screen is built again at the new size. */
    private void resizeDisplay(int width, int height) {
        window.onResize(width, height);
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Creates or loads the one world, joins it (the client's player logs in) and closes the screen. */
    public void startSingleplayer() {
        LOGGER.info("Starting the integrated server");
        singleplayerServer = IntegratedServer.startSingleplayer(this);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
        setScreen(null);
    }

    /** Saves and leaves the world, back to the title screen. */
    public void disconnect() {
        if (singleplayerServer != null) {
            singleplayerServer.stop(this);
            singleplayerServer = null;
        }
        level = null;
        player = null;
        gui.getChat().clearMessages();
        setScreen(new TitleScreen());
    }

    public void pauseGame() {
        if (screen == null && level != null) setScreen(new PauseScreen());
    }

    /** Ends the game loop (as closing the window does). */
    public void stop() { GLFW.glfwSetWindowShouldClose(window.getWindow(), true); }

    /** A line typed in chat: "/..." runs as a command, other text is said in chat. */
    public void handleChatLine(String line) {
        if (line.isBlank()) return;
        if (singleplayerServer == null || player == null) {
            System.out.println("[launcher] not in a world, chat line ignored: " + line);
        } else if (line.startsWith("/")) {
            singleplayerServer.runCommand(line.substring(1));
        } else {
            // Plain text goes straight into the local chat log under the username, while the game
            // sends it to the server, which broadcasts it back.
            gui.getChat().addMessage(Component.literal("<" + username + "> " + line));
        }
    }

    /** The game loop: events, queued tasks, ticks at 20 a second, a frame, the framerate limit; then shutdown. */
    public void run() {
        long tickNanos = 50_000_000L;
        long nextTick = System.nanoTime();
        long fpsWindowStart = System.nanoTime();
        int fpsFrames = 0;
        long nextFrame = System.nanoTime();
        while (!GLFW.glfwWindowShouldClose(window.getWindow())) {
            GLFW.glfwPollEvents();
            // Each execute call queues its task, even on the game thread, and the queue drains
            // here once per loop turn; the game runs such a call at once when it is made on its
            // own thread outside a running task.
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
            int ticks = 0;
            while (System.nanoTime() >= nextTick && ticks++ < 10) {
                tick();
                nextTick += tickNanos;
            }
            if (System.nanoTime() - nextTick > 1_000_000_000L) nextTick = System.nanoTime();
            float partial = Math.max(0f, Math.min(1f, 1f - (nextTick - System.nanoTime()) / (float) tickNanos));
            timer.update(partial);
            renderFrame();
            GLFW.glfwSwapBuffers(window.getWindow());
            frames++;
            int limit = level == null && screen != null ? Math.min(60, options.framerateLimit().get()) : options.framerateLimit().get();
            if (limit < 260) {
                long frameNanos = 1_000_000_000L / limit;
                nextFrame = System.nanoTime() - nextFrame > frameNanos ? System.nanoTime() : nextFrame + frameNanos;
                while (System.nanoTime() < nextFrame) LockSupport.parkNanos(nextFrame - System.nanoTime());
            }
            fpsFrames++; // counted after the limiter wait, so a capped frame rate reads steady
            if (System.nanoTime() - fpsWindowStart >= 1_000_000_000L) {
                fps = fpsFrames;
                fpsFrames = 0;
                fpsWindowStart = Math.max(fpsWindowStart + 1_000_000_000L, System.nanoTime() - 1_000_000_000L);
            }
        }
        shutdown();
    }

    private void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        boolean paused = screen != null && screen.isPauseScreen();
        // The integrated server ticks its world here, inside the client tick on the game thread,
        // while the game runs it on a separate server thread.
        if (singleplayerServer != null && level != null && !paused) singleplayerServer.tickWorld(this);
        gui.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void renderFrame() {
        // The clear colour is fixed, light blue in a world and dark grey elsewhere, while the game
        // derives it from the level's fog and sky.
        GL11.glClearColor(level != null ? 0.5f : 0.1f, level != null ? 0.7f : 0.1f, level != null ? 1f : 0.1f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GuiGraphics g = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        boolean inLevel = level != null && player != null;
        if (inLevel) {
            gameRenderer.renderLevel(timer);
            if (!NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(g)).isCanceled()) {
                gui.render(g, timer);
                NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
            }
        }
        if (screen != null) screen.render(g, (int) mouseHandler.guiX(), (int) mouseHandler.guiY(), timer.getGameTimeDeltaPartialTick(true));
        lastFrame = g;
        lastFrameInLevel = inLevel;
    }

    /** F2: prints the last frame as text, each line starting with "[F2]", ending with "[F2] end". */
    public void printTextScreenshot() {
        StringBuilder sb = new StringBuilder();
        sb.append("[F2] screenshot frame=").append(frames).append(" fps=").append(fps).append(" screen=")
                .append(screen == null ? "none" : screen.getClass().getSimpleName());
        if (screen != null) sb.append(" title=\"").append(screen.getTitle().getString()).append('"');
        sb.append('\n');
        if (lastFrameInLevel) {
            sb.append(String.format(java.util.Locale.ROOT, "[F2] camera fov=%.2f hand=%s depthAfterSky=%.3f%n", gameRenderer.getLastFov(),
                    gameRenderer.wasHandDrawn() ? "drawn" : "hidden", gameRenderer.getDepthAfterSky()));
            for (String stage : gameRenderer.getStageLines()) sb.append("[F2] ").append(stage).append('\n');
        } else {
            sb.append("[F2] camera none (not in a world)\n");
        }
        if (lastFrame != null) for (String line : lastFrame.describe()) sb.append("[F2] ").append(line).append('\n');
        sb.append("[F2] end");
        System.out.println(sb);
    }

    /** Closing: leaves the world, GameShuttingDownEvent, then the JVM exits (shutdown hooks run). */
    private void shutdown() {
        LOGGER.info("Stopping!");
        if (singleplayerServer != null) singleplayerServer.stop(this);
        NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
        GLFW.glfwDestroyWindow(window.getWindow());
        GLFW.glfwTerminate();
        System.exit(0);
    }
}
