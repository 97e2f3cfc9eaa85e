// Stand-in of the host (brigadier, as shipped with Minecraft 1.21.1): only what Cyvitec Engine, the launcher and the world call.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String string;
    public LiteralMessage(String string) { this.string = string; }
    @Override public String getString() { return string; }
    @Override public String toString() { return string; }
}
