package com.cyvitec.world.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 17: joining with both preload switches on starts the preloader (diamond of radius 24 = 1201 chunks, nearly all
 * requested) around the player's chunk (floored: x = -5 is chunk -1); the burst ends done with the server's chunk count.
 */
class Job17ChunkPreloaderTest {
    @Test
    void preloadOnJoin(@TempDir Path dir) throws Exception {
        try (Game game = W.join(dir, "[features]\nenablePreload = true\nchunkPreloadEnabled = true\n")) {
            game.waitFor("\\[CHAT\\] .*区块预加载开始 \\(1201 chunks\\)");
            String log = game.waitFor("\\[Preload\\] .*total=1201");
            assertFalse(log.contains("超时"), log);
            assertTrue(game.seen("Burst 90% \\(1\\d{3}/1201\\)"), "over 1080 distinct chunks of the diamond requested");
            // render distance 12: the integrated server holds the 25 x 25 chunks around the player
            String done = game.waitFor("\\[CHAT\\] .*区块预加载完成");
            assertEquals(625, W.num(done, "\\((\\d+)/1201 chunks"), done);
            game.type("/tp -5 70 -5");
            game.waitFor("Teleported");
            game.key("Escape");
            game.clickWidget("Save and Quit");
            game.waitFor("Screen: TitleScreen");
            game.joinWorld();
            game.waitFor("Preload START \\(-1,-1\\) r=24 total=1201");
        }
    }
}
