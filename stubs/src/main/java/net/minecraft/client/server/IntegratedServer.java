// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.client.server;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The singleplayer server. There is one generated world, kept in memory: leaving it and coming
 * back finds it (time, weather, entities, the player's place and hands) as it was.
 */
public class IntegratedServer extends MinecraftServer {
    private static final Logger LOGGER = LogManager.getLogger();
    private static IntegratedServer instance;
    private LocalPlayer player;
    private int viewDistance = 2;
    private double[] savedPos;
    private float[] savedRot = {0, 0};
    private ItemStack[] savedHands = {ItemStack.EMPTY, ItemStack.EMPTY};

    private IntegratedServer() {
        int x = 0, z = 0; // spawn: the land column nearest the origin along +x
        while (ChunkGenerator.surfaceY(x, z) <= ChunkGenerator.SEA_LEVEL) x++;
        savedPos = new double[] {x + 0.5, ChunkGenerator.surfaceY(x, z) + 1, z + 0.5};
    }

    /** Creates the world the first time, or loads it, and joins it with the player. */
    public static IntegratedServer startSingleplayer(Minecraft mc) {
        if (instance == null) instance = new IntegratedServer();
        instance.join(mc);
        return instance;
    }

    private void join(Minecraft mc) {
        LOGGER.info("Starting integrated minecraft server");
        commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        ClientLevel level = new ClientLevel();
        player = new LocalPlayer(level, mc.getUser());
        player.moveTo(savedPos[0], savedPos[1], savedPos[2], savedRot[0], savedRot[1]);
        player.setMainHandItem(savedHands[0]);
        player.setOffhandItem(savedHands[1]);
        mc.level = level;
        mc.player = player;
        viewDistance = mc.options.renderDistance().get();
        LOGGER.info("Preparing spawn area");
        overworld.prepareSpawnArea(player.chunkPosition(), viewDistance);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        LOGGER.info("{} joined the game", player.getScoreboardName());
    }

    /** One client tick in the world: a timed server tick, then the client level's. */
    public void tickWorld(Minecraft mc) {
        if (player == null || mc.level == null) return;
        viewDistance = mc.options.renderDistance().get();
        tickServer();
        mc.level.tick(player, viewDistance, overworld);
    }

    @Override protected void tickChildren() { overworld.tick(player.chunkPosition(), viewDistance); }

    /** Leaves the world (it stays in memory for the next visit). */
    public void stop(Minecraft mc) {
        if (player != null) {
            savedPos = new double[] {player.getX(), player.getY(), player.getZ()};
            savedRot = new float[] {player.getYRot(), player.getXRot()};
            savedHands = new ItemStack[] {player.getMainHandItem(), player.getOffhandItem()};
            LOGGER.info("{} left the game", player.getScoreboardName());
        }
        overworld.getChunkSource().unloadAll();
        player = null;
        mc.level = null;
        mc.player = null;
        LOGGER.info("Stopping server");
    }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, player, 4); }

    /** Runs a command typed in chat, without its slash; errors go back to chat. */
    public int runCommand(String command) {
        if (player == null) return 0;
        return commands.performCommand(createCommandSourceStack(), command);
    }
}
