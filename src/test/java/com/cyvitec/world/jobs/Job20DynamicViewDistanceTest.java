package com.cyvitec.world.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 20: with the frame rate under the limit (10) the render distance is lowered after the cold start; once frames
 * are back at the limit it is restored, but only after RECOVERY_SAMPLES good samples, not on the first one.
 */
class Job20DynamicViewDistanceTest {
    @Test
    void lowFpsLowersTheDistanceUntilRecovered(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("options.txt"), "maxFps:10\n");
        try (Game game = W.join(dir, "[emergency]\ntpsEmergencyThreshold = 5.0\n")) {
            game.key("F3");
            for (int i = 0; i < 4000; i++) game.type("/summon pig ~4 ~ ~4"); // the crowd slows every frame
            String low = W.waitLong(game, "\\[DVD\\] 帧率不足 \\(\\d+fps < 10fps\\)，视距 12→\\d+", 90);
            int lowered = W.num(low, "→(\\d+)");
            assertTrue(lowered < 12, low);
            W.until(game, s -> W.text(s, "Render distance: ") != null && W.num(W.text(s, "Render distance: "), "(\\d+)") <= lowered);
            game.type("/tp 3000 120 3000"); // the crowd is left behind (unloaded): frames are back at 10
            Thread.sleep(20_000);
            assertFalse(game.seen("\\[DVD\\] 帧率恢复"), "restored on the first good samples");
            W.waitLong(game, "\\[DVD\\] 帧率恢复 \\(10fps >= 10fps\\)，视距 \\d+→12", 150);
            W.until(game, s -> W.text(s, "Render distance: 12") != null);
        }
    }
}
