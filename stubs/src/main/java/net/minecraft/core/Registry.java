// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** A registry of named game objects (items, blocks, entity types). */
public class Registry<T> {
    private final Map<ResourceLocation, T> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keys = new LinkedHashMap<>();
    public <V extends T> V register(String path, V value) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        byKey.put(id, value); keys.put(value, id);
        return value;
    }
    public ResourceLocation getKey(T value) { return keys.get(value); }
    public T get(ResourceLocation id) { return byKey.get(id); }
}
