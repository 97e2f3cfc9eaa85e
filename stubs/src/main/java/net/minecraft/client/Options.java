// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine, the launcher and the world call.
package net.minecraft.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The game settings, kept in &lt;gameDir&gt;/options.txt as key:value lines. */
public class Options {
    private static final Logger LOGGER = LogManager.getLogger("Options");
    private final Path file;
    /**
     * The range is fixed at 2..32 in this stub, whereas Minecraft lowers the top of the render
     * distance range to 16 when the JVM is 32-bit or has little memory.
     */
    private final OptionInstance<Integer> renderDistance = OptionInstance.intRange("renderDistance", 12, 2, 32);
    private final OptionInstance<Integer> framerateLimit = OptionInstance.intRange("maxFps", 120, 10, 260);
    private final OptionInstance<Integer> mipmapLevels = OptionInstance.intRange("mipmapLevels", 4, 0, 4);
    private final OptionInstance<Integer> fov = OptionInstance.intRange("fov", 70, 30, 110);
    private final List<OptionInstance<Integer>> all = List.of(renderDistance, framerateLimit, mipmapLevels, fov);
    /** The registered key mappings (vanilla has none in this stand-in; mods add theirs). */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    private final Map<String, String> unknown = new LinkedHashMap<>();

    public Options(Path gameDirectory) {
        this.file = gameDirectory.resolve("options.txt");
        load();
    }

    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    public OptionInstance<Integer> mipmapLevels() { return mipmapLevels; }
    public OptionInstance<Integer> fov() { return fov; }

    /** Reads options.txt; key bindings ("key_&lt;name&gt;:&lt;glfw code&gt;") apply to mappings registered later too. */
    public void load() {
        if (!Files.exists(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon <= 0) continue;
                String key = line.substring(0, colon);
                String value = line.substring(colon + 1);
                OptionInstance<Integer> option = all.stream().filter(o -> o.getKey().equals(key)).findFirst().orElse(null);
                try {
                    if (option != null) option.set(Integer.parseInt(value.trim()));
                    else unknown.put(key, value);
                } catch (NumberFormatException e) {
                    LOGGER.warn("Skipping bad option: {}", line);
                }
            }
        } catch (IOException e) {
            LOGGER.error("Failed to load options", e);
        }
        applyKeys();
    }

    /** Gives registered key mappings the keys saved for them. */
    public void applyKeys() {
        for (KeyMapping k : keyMappings) {
            String saved = unknown.get("key_" + k.getName());
            if (saved != null) {
                try { k.setKey(Integer.parseInt(saved.trim())); } catch (NumberFormatException ignored) { }
            }
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        for (OptionInstance<Integer> option : all) lines.add(option.getKey() + ":" + option.get());
        // In this stub, key bindings are written as GLFW key codes; Minecraft writes them as key
        // names such as key.keyboard.w.
        for (KeyMapping k : keyMappings) unknown.put("key_" + k.getName(), String.valueOf(k.getKeyCode()));
        unknown.forEach((k, v) -> lines.add(k + ":" + v));
        try {
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Failed to save options", e);
        }
    }
}
