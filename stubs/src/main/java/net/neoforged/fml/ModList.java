// Stand-in of the host (NeoForge 21.1 for Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The mods the loader found: the ids it lists, with a container for the mods it loaded. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public List<String> getModIds() { return new ArrayList<>(mods.keySet()); }

    public int size() { return mods.size(); }

    /** Used by the launcher; the container may be null for mods that are listed but not loaded. */
    public void add(String modId, ModContainer container) { mods.putIfAbsent(modId, container); }

    public void replace(String modId, ModContainer container) { mods.put(modId, container); }
}
