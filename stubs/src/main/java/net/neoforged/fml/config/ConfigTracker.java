// Stand-in of the host (NeoForge 21.1 for Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.neoforged.fml.config;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.neoforged.fml.event.config.ModConfigEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Loads the registered configs from the config folder, posts the config events and watches the files. */
public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private static final Logger LOGGER = LogManager.getLogger("ConfigTracker");
    private final List<ModConfig> configs = new ArrayList<>();

    public void trackConfig(ModConfig config) { configs.add(config); }

    public List<ModConfig> getConfigs() { return configs; }

    /**
     * Loads every config of the type from configDir and posts ModConfigEvent.Loading on its mod bus; later changes
     * of a file post ModConfigEvent.Reloading through the executor given (the game thread).
     */
    public void loadConfigs(ModConfig.Type type, Path configDir, Consumer<Runnable> executor) throws IOException {
        Files.createDirectories(configDir);
        List<ModConfig> loaded = new ArrayList<>();
        for (ModConfig config : new ArrayList<>(configs)) {
            if (config.getType() != type) continue;
            Path file = configDir.resolve(config.getFileName());
            LOGGER.info("Loading config file type {} at {} for {}", type, file, config.getModId());
            config.getSpec().load(file);
            loaded.add(config);
            config.getContainer().getEventBus().post(new ModConfigEvent.Loading(config));
        }
        if (loaded.isEmpty()) return;
        WatchService watcher = FileSystems.getDefault().newWatchService();
        configDir.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
        Thread thread = new Thread(() -> watch(watcher, loaded, executor), "Config watcher");
        thread.setDaemon(true);
        thread.start();
    }

    private void watch(WatchService watcher, List<ModConfig> loaded, Consumer<Runnable> executor) {
        while (true) {
            WatchKey key;
            try { key = watcher.take(); } catch (InterruptedException e) { return; }
            List<String> changed = new ArrayList<>();
            for (WatchEvent<?> event : key.pollEvents()) changed.add(String.valueOf(event.context()));
            key.reset();
            for (ModConfig config : loaded) {
                // The watch service reports only names directly inside configDir, so a config
                // registered with a file name in a subfolder never matches here and never posts
                // Reloading, whereas NeoForge watches such files too.
                if (!changed.contains(config.getFileName())) continue;
                executor.accept(() -> {
                    try {
                        if (config.getSpec().reloadIfChanged()) {
                            LOGGER.info("Config file {} changed, sending notifies", config.getFileName());
                            config.getContainer().getEventBus().post(new ModConfigEvent.Reloading(config));
                        }
                    } catch (IOException e) {
                        LOGGER.error("Failed to reload config {}", config.getFileName(), e);
                    }
                });
            }
        }
    }
}
