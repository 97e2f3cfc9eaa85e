// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine, the launcher and the world call.
package net.minecraft.network.chat;

/** What a component shows before its siblings: plain text or a translation. */
public interface ComponentContents {
    String text();
}
