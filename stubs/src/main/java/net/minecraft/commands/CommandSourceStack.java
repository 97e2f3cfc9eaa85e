// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: here the singleplayer player, with cheats (permission level 4). */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final Player player;
    private final int permission;

    public CommandSourceStack(MinecraftServer server, Player player, int permission) {
        this.server = server; this.player = player; this.permission = permission;
    }
    public boolean hasPermission(int level) { return permission >= level; }
    public ServerLevel getLevel() { return server.overworld(); }
    public Entity getEntity() { return player; }
    public Player getPlayer() { return player; }
    public Vec3 getPosition() { return player.position(); }
    public String getTextName() { return player.getScoreboardName(); }
    /**
     * allowLogging is ignored in this stub, which only messages the player; in Minecraft a true
     * value also broadcasts the message to other operators and the server log.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) { player.sendSystemMessage(message.get()); }
    public void sendFailure(Component message) { player.sendSystemMessage(message); }
}
