// Stand-in of the host (NeoForge 21.1 for Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }
}
