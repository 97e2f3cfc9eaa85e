package com.cyvitec;

import java.lang.reflect.Field;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

/**
 * Minecraft.getInstance() for tests that call the mod's handlers directly: the host's client made without its
 * constructor (so no window), with options (read from dir), the HUD chat, a level and player, and the FPS and
 * integrated server the test sets.
 */
public class FakeClient extends Minecraft {
    public int fps = 60;
    public IntegratedServer server;

    private FakeClient() throws Exception { super(null, null); }

    @Override public int getFps() { return fps; }

    @Override public IntegratedServer getSingleplayerServer() { return server; }

    public static FakeClient install(Path dir) throws Exception {
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        FakeClient mc = (FakeClient) unsafeClass.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), FakeClient.class);
        set(mc, "options", new Options(dir));
        set(mc, "gui", new Gui(mc));
        set(null, "instance", mc);
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, "Tester");
        return mc;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = Minecraft.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** The chat lines (newest first). */
    public java.util.List<String> chat() {
        return gui.getChat().getRecentMessages().stream().map(c -> c.getString()).toList();
    }
}
