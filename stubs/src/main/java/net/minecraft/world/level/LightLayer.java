// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
