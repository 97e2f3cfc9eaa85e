// Stand-in of the host (brigadier, as shipped with Minecraft 1.21.1): only what Cyvitec Engine, the launcher and the world call.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
