// Stand-in of the host (NeoForge 21.1 for Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds, lists and loads the mods. Mods on the classpath (found by their META-INF/neoforge.mods.toml) are loaded:
 * their @Mod class is constructed with its own mod bus and container, then their @EventBusSubscriber classes for the
 * client are registered. Jars in &lt;gameDir&gt;/mods are only listed by the mod ids of their mods.toml.
 */
public final class ModLoader {
    private static final Logger LOGGER = LogManager.getLogger("ModLoader");
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final List<ModContainer> LOADED = new ArrayList<>();

    public static void gatherAndConstruct(Path gameDir) throws Exception {
        ClassLoader loader = ModLoader.class.getClassLoader();
        record Found(String modId, List<String> classes) { }
        List<Found> found = new ArrayList<>();
        for (Enumeration<URL> e = loader.getResources(MODS_TOML); e.hasMoreElements(); ) {
            URL url = e.nextElement();
            List<String> ids;
            try (InputStream in = url.openStream()) { ids = modIds(in); }
            List<String> classes = classNames(url);
            for (String id : ids) {
                found.add(new Found(id, classes));
                ModList.get().add(id, null);
                LOGGER.info("Found mod {} on the classpath ({})", id, url);
            }
        }
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> jars = Files.list(modsDir)) {
                for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    try (ZipFile zip = new ZipFile(jar.toFile())) {
                        ZipEntry entry = zip.getEntry(MODS_TOML);
                        if (entry == null) continue;
                        for (String id : modIds(zip.getInputStream(entry))) {
                            ModList.get().add(id, null);
                            LOGGER.info("Found mod {} in mods/{} (listed, not loaded)", id, jar.getFileName());
                        }
                    } catch (IOException ex) {
                        LOGGER.warn("Skipping unreadable mod file {}: {}", jar, ex.toString());
                    }
                }
            }
        }
        ModList.get().add("minecraft", null);
        ModList.get().add("neoforge", null);
        LOGGER.info("Mod list: {}", ModList.get().getModIds());

        for (Found mod : found) {
            List<Class<?>> classes = new ArrayList<>();
            for (String name : mod.classes()) {
                try {
                    classes.add(Class.forName(name, false, loader));
                } catch (LinkageError | ClassNotFoundException ex) {
                    LOGGER.debug("Skipping class {}: {}", name, ex.toString());
                }
            }
            IEventBus modBus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(mod.modId(), modBus);
            ModList.get().replace(mod.modId(), container);
            LOADED.add(container);
            for (Class<?> c : classes) {
                Mod annotation = c.getAnnotation(Mod.class);
                if (annotation != null && annotation.value().equals(mod.modId())) construct(c, container);
            }
            for (Class<?> c : classes) {
                EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
                // Only subscribers whose value lists CLIENT are registered, whatever side
                // FMLLoader reports, whereas NeoForge matches the annotation's dists against the
                // side the game runs on.
                if (sub == null || !List.of(sub.value()).contains(Dist.CLIENT)) continue;
                if (!sub.modid().isEmpty() && !sub.modid().equals(mod.modId())) continue;
                IEventBus bus = sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS;
                LOGGER.info("Registering @EventBusSubscriber {} on the {} bus", c.getName(), sub.bus());
                bus.register(c);
            }
        }
    }

    private static void construct(Class<?> modClass, ModContainer container) throws Exception {
        LOGGER.info("Constructing mod {} ({})", container.getModId(), modClass.getName());
        for (Constructor<?> ctor : modClass.getConstructors()) {
            Class<?>[] types = ctor.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean ok = true;
            for (int i = 0; i < types.length; i++) {
                // Every Dist parameter gets Dist.CLIENT here, even when FMLLoader.setup was given
                // DEDICATED_SERVER, whereas NeoForge passes the side the game actually runs on. A
                // constructor that has any other parameter type is passed over.
                if (types[i] == IEventBus.class) args[i] = container.getEventBus();
                else if (types[i] == ModContainer.class) args[i] = container;
                else if (types[i] == Dist.class) args[i] = Dist.CLIENT;
                else ok = false;
            }
            if (ok) {
                ctor.newInstance(args);
                return;
            }
        }
        throw new IllegalStateException("No usable public constructor in " + modClass);
    }

    /** Loads the configs of the type and posts ModConfigEvent.Loading; file changes later post Reloading. */
    public static void loadConfigs(ModConfig.Type type, Path gameDir, Consumer<Runnable> gameThread) throws IOException {
        ConfigTracker.INSTANCE.loadConfigs(type, gameDir.resolve("config"), gameThread);
    }

    /** Posts an event, made for each loaded mod, on that mod's bus. */
    public static void postModEvent(Function<ModContainer, Event> event) {
        for (ModContainer container : LOADED) container.getEventBus().post(event.apply(container));
    }

    private static List<String> modIds(InputStream in) {
        Config toml = TomlFormat.instance().createParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        List<String> ids = new ArrayList<>();
        List<Config> mods = toml.getOrElse("mods", List.of());
        for (Config mod : mods) {
            if (mod.get("modId") != null) ids.add(mod.get("modId"));
        }
        return ids;
    }

    /** The class names in the classpath folder or jar that holds the mods.toml at the URL. */
    private static List<String> classNames(URL tomlUrl) throws Exception {
        List<String> names = new ArrayList<>();
        if (tomlUrl.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) tomlUrl.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                jar.stream().map(ZipEntry::getName).filter(n -> n.endsWith(".class") && !n.startsWith("META-INF/") && !n.contains("-")).forEach(n -> names.add(toClassName(n)));
            }
        } else {
            Path root = Paths.get(tomlUrl.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(".class") && !p.getFileName().toString().contains("-")).forEach(p -> names.add(toClassName(root.relativize(p).toString())));
            }
        }
        return names;
    }

    private static String toClassName(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.').replace('\\', '.');
    }
}
