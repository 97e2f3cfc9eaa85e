/*
 * Builds real jars at test time with the system Java compiler, drops them into a watched folder
 * under a temporary game directory, and checks what SubModHotReloader and SubModManager do as jars
 * appear, are replaced and are deleted. Each test submod's init sets a system property named
 * hot.<id> to its version, which is how the test sees which version ran. Waits poll with a 20 s
 * limit. The open-handle check reads /proc/self/fd, which ties the test to Linux.
 */
package com.cyvitec.engine.submod;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvitec.config.ModConfig;
import com.cyvitec.engine.api.ICyvitecSubMod;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configured hot-load folder is watched, a replaced jar's new version runs,
 * a deleted jar's submods all go; and jar submods of both kinds get the dependency check and the init failure.
 * A disabled jar submod is not initialised; an abstract base class in a jar is skipped.
 * A class whose static initializer throws is skipped; replaced and deleted jars are closed.
 */
class SubModHotReloaderTest {

    @TempDir Path game;

    static final String PKG = "package com.x.classes; "; // ".class" inside the package name
    /**
     * Template for an interface submod: %1$s is both class name and id, %2$s the version, and %3$s
     * extra code at the end of onInit. For example, formatted("hot_boom", "1", "throw ...") sets
     * its property and then fails init.
     */
    static final String IFACE = PKG + "public class %1$s implements com.cyvitec.engine.api.ICyvitecSubMod {"
            + " public String getModId() { return \"%1$s\"; } public String getName() { return \"%1$s\"; }"
            + " public String getVersion() { return \"%2$s\"; }"
            + " public void onInit() { System.setProperty(\"hot.%1$s\", \"%2$s\"); %3$s } }";
    /**
     * Abstract class in the jar; the loader has to skip it rather than instantiate it.
     */
    static final String BASE = PKG + "public abstract class hot_base implements com.cyvitec.engine.api.ICyvitecSubMod {}";
    /**
     * Loading this class fails in its static initializer; the if (true) is needed because javac
     * rejects an initializer that cannot complete normally.
     */
    static final String STATIC_THROWS = PKG + "public class hot_static { static { if (true) throw new IllegalStateException(\"static\"); } }";
    static final String ANNOTATED = PKG + "import com.cyvitec.engine.submod.*; @AutoSubMod(id = \"%1$s\", name = \"%1$s\", version = \"1\") %2$s"
            + " public class %1$s { @SubModEvent(SubModEventType.INIT) void init() { System.setProperty(\"hot.%1$s\", \"1\"); } }";

    /** Compiles the sources (class name, source, ...) into a jar and moves it (atomically) to target. */
    void writeJar(Path target, String... classAndSource) throws Exception {
        // Sources and class files go in a fresh temp folder under the game directory, so each jar
        // is built apart from the others.
        Path src = Files.createTempDirectory(game, "src");
        // The compile classpath is the code locations of the engine API, the FML setup event and
        // the event bus base class, joined with the platform path separator.
        String cp = Stream.of(ICyvitecSubMod.class, net.neoforged.fml.event.lifecycle.FMLClientSetupEvent.class, net.neoforged.bus.api.Event.class)
                .map(c -> c.getProtectionDomain().getCodeSource().getLocation().getPath()).reduce((a, b) -> a + File.pathSeparator + b).get();
        Path jar = src.resolve("out.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (int i = 0; i < classAndSource.length; i += 2) {
                Path java = Files.writeString(src.resolve(classAndSource[i] + ".java"), classAndSource[i + 1]);
                // Each source is compiled on its own with the temp folder on the classpath, so a
                // later class such as hot_b can see hot_base compiled before it; the argument
                // order therefore matters.
                assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp + File.pathSeparator + src, "-d", src.toString(), java.toString()));
                String entry = "com/x/classes/" + classAndSource[i] + ".class";
                out.putNextEntry(new JarEntry(entry));
                out.write(Files.readAllBytes(src.resolve(entry)));
            }
        }
        // Building elsewhere and moving the jar in one atomic step keeps the watcher from seeing a
        // half-written jar; REPLACE_EXISTING turns a second write into a replacement.
        Files.move(jar, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    void writePack(Path target, String version) throws Exception {
        // hot_base has to come first so that hot_b, which is made from the interface template by
        // swapping its implements clause for extends hot_base, compiles.
        writeJar(target, "hot_base", BASE, "hot_a", IFACE.formatted("hot_a", version, ""), "hot_b",
                IFACE.formatted("hot_b", version, "").replace("implements com.cyvitec.engine.api.ICyvitecSubMod", "extends hot_base"));
    }

    static void await(String what, BooleanSupplier cond) throws InterruptedException {
        // Checks every 100 ms and fails after 20 s.
        for (long end = System.currentTimeMillis() + 20_000; !cond.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting: " + what);
        }
    }

    /** The deleted files under the game directory that this JVM still holds open. */
    List<String> openDeletedFiles() {
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.map(fd -> {
                try {
                    // Each descriptor is a link to its target; on Linux a deleted target ends in
                    // (deleted).
                    return Files.readSymbolicLink(fd).toString();
                } catch (Exception e) {
                    // A descriptor can close between listing and reading; it then gives an empty
                    // string, which the filter drops.
                    return "";
                }
            }).filter(f -> f.startsWith(game.toString()) && f.endsWith("(deleted)")).toList();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void configuredFolderReplacedAndDeletedJars() throws Exception {
        // Points the loader at the temporary game directory so the relative hot-load folder
        // resolves beneath it.
        FMLLoader.setup(game, Dist.CLIENT);
        ModConfig.subModHotloadDir = "addons/";
        Path dir = Files.createDirectories(game.resolve("addons"));
        Path jar = dir.resolve("pack.jar");
        writePack(jar, "1.0");
        // checks.jar mixes cases: a class whose static initializer throws, a plain annotation
        // submod, one that depends on a missing id, and one whose init throws.
        writeJar(dir.resolve("checks.jar"), "hot_static", STATIC_THROWS, "hot_ann", ANNOTATED.formatted("hot_ann", ""),
                "hot_needy", ANNOTATED.formatted("hot_needy", "@DependsOn(\"no_such_mod\")"),
                "hot_boom", IFACE.formatted("hot_boom", "1", "throw new IllegalStateException(\"boom\");"));
        // Both jars are in place before start, so they go through the initial load rather than the
        // watcher.
        SubModHotReloader.start();
        try {
            assertTrue(SubModHotReloader.isRunning(), "started past the class whose static initializer throws");
            assertEquals("1.0", System.getProperty("hot.hot_a"), "jar (with an abstract base class) in the configured folder loaded at start");
            assertTrue(SubModManager.isRegistered("hot_b"));
            assertEquals("1", System.getProperty("hot.hot_ann"), "annotation submod in a jar registered and initialised");
            assertTrue(SubModManager.isFailed("hot_needy"), "jar submod with a missing dependency failed");
            assertNull(System.getProperty("hot.hot_needy"), "failed submod not initialised");
            assertTrue(SubModManager.isFailed("hot_boom"), "jar submod with a throwing init failed");

            // Second round, through the watcher: pack.jar is replaced with version 2.0, hot_off is
            // disabled before its jar arrives, and checks.jar is replaced by one that holds
            // hot_off and a hot_boom whose init now succeeds.
            writePack(jar, "2.0");
            ModConfig.disabledSubMods.add("hot_off"); // switched Off in the SubMod list
            writeJar(dir.resolve("checks.jar"), "hot_off", IFACE.formatted("hot_off", "1", ""), "hot_boom", IFACE.formatted("hot_boom", "2", ""));
            // getVersion on the registered instance shows that the new class replaced the old one,
            // not only that a new init ran.
            await("new version of the replaced jar runs", () -> "2.0".equals(System.getProperty("hot.hot_a"))
                    && "2.0".equals(System.getProperty("hot.hot_b")) && "2.0".equals(SubModManager.get("hot_b").getVersion()));
            await("fixed new version of a failed submod runs", () -> "2".equals(System.getProperty("hot.hot_boom"))
                    && !SubModManager.isFailed("hot_boom"));
            assertNull(System.getProperty("hot.hot_off"), "disabled submod of a hot-loaded jar not initialised");

            Thread.sleep(2500); // the reloader skips a second event for the same file within 2 s
            Files.delete(jar);
            await("all submods of the deleted jar unregistered",
                    () -> !SubModManager.isRegistered("hot_a") && !SubModManager.isRegistered("hot_b"));
            // Polled because the old jars may be closed some time after their submods are
            // unregistered.
            await("no file handle left on a replaced or deleted jar", () -> openDeletedFiles().isEmpty());
        } finally {
            // Stops the watcher even when an assertion fails, so it does not outlive the test.
            SubModHotReloader.shutdown();
        }
    }
}
