/*
 * Puts a jar declaring the mod id "sodium" in mods/ and checks the log lines showing that the mod
 * was found and the conflict detected. It also checks that the compute pool log line is missing
 * and that the title screen still appears.
 */
package com.cyvitec.testkit.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: a render mod (sodium) in mods/ suspends the engine's core systems, as the log says. */
class Job03RenderConflictTest {
    @Test
    void renderModInModsSuspendsTheEngine(@TempDir Path dir) throws Exception {
        // The jar holds only a mods.toml declaring "sodium", so detection works from the declared
        // id and path.
        Game.writeModJar(dir.resolve("mods/sodium-0.6.jar"), "sodium");
        try (Game game = Game.start(dir)) {
            assertTrue(game.seen("Found mod sodium in mods/sodium-0.6.jar"));
            assertTrue(game.seen("检测到渲染冲突 Mod: sodium"));
            assertTrue(game.seen("静默挂起"));
            assertFalse(game.seen("计算线程池已启动"), "core systems skipped");
            assertTrue(game.widget("Singleplayer") != null, "the game still runs");
        }
    }
}
