// Stand-in of the host (NeoForge 21.1 for Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;
import net.neoforged.api.distmarker.Dist;

public class FMLLoader {
    private static Path gamePath = Paths.get(".").toAbsolutePath().normalize();
    private static Dist dist = Dist.CLIENT;

    /** The game directory (--gameDir of the launcher). */
    public static Path getGamePath() { return gamePath; }

    public static Dist getDist() { return dist; }

    /** Set by the launcher at start. */
    public static void setup(Path gameDir, Dist side) {
        gamePath = gameDir.toAbsolutePath().normalize();
        dist = side;
    }
}
