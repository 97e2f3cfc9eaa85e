/*
 * Kills a first session, then starts again in the same directory. The second start must log the
 * safe-mode line, skip the compute pool log line, use OpenGL, and post the safe-mode chat message
 * exactly once after the player joins a world.
 */
package com.cyvitec.testkit.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: a session killed with -9 leaves the crash marker; the next start runs in safe mode and says so once. */
class Job02SafeModeTest {
    @Test
    void killedSessionMakesTheNextStartSafe(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            // A forced kill runs no shutdown hooks, so the crash marker stays on disk.
            game.kill();
        }
        assertTrue(Files.exists(dir.resolve(".cyvitec_crash_marker")));
        try (Game game = Game.start(dir)) {
            assertTrue(game.seen("进入安全模式"));
            assertFalse(game.seen("计算线程池已启动"), "no compute pool in safe mode");
            assertTrue(game.seen("Renderer: OpenGL"));
            game.joinWorld();
            game.waitFor("\\[CHAT\\].*安全模式");
            // The pause gives time for a duplicate message to appear before the count is checked.
            Thread.sleep(1500);
            assertEquals(1, game.count("\\[CHAT\\].*安全模式"));
        }
    }
}
