// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final String name;
    public Player(Level level, String name) { super(EntityType.PLAYER, level); this.name = name; }
    public String getScoreboardName() { return name; }
    /** A message shown to this player, in chat or on the action bar (the local player shows it on its HUD). */
    public void displayClientMessage(Component message, boolean actionBar) {}
    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }
}
