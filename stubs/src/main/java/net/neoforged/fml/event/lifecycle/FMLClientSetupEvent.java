// Stand-in of the host (NeoForge 21.1 for Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;

/** Posted on the mod bus once the client is set up, before the title screen. */
public class FMLClientSetupEvent extends Event {
    public FMLClientSetupEvent(ModContainer container) { }
}
