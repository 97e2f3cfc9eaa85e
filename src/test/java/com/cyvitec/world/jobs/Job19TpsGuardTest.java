package com.cyvitec.world.jobs;

import com.cyvitec.testkit.Game;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 19: a crowd of mobs makes the integrated server's ticks slow (its tickTimesNanos): after the 45 s cold start the
 * guard drops the render distance to 4 and warns; once the crowd is left behind (unloaded) the distance comes back.
 */
class Job19TpsGuardTest {
    @Test
    void slowServerTicksLowerTheDistance(@TempDir Path dir) throws Exception {
        try (Game game = W.join(dir, null)) {
            for (int i = 0; i < 7000; i++) game.type("/summon pig ~4 ~ ~4");
            String in = W.waitLong(game, "\\[TPS\\] 紧急节电模式：视距 \\d+→4", 90);
            game.waitFor("\\[CHAT\\] .*服务器逻辑过载");
            game.type("/tp 3000 120 3000");
            String out = W.waitLong(game, "\\[TPS\\] 节电解除：视距 4→\\d+", 60);
            // back to the distance saved on entry (the view-distance guard, also active under load, may move it later)
            if (W.num(out, "→(\\d+)") != W.num(in, "视距 (\\d+)→")) throw new AssertionError(in + " / " + out);
        }
    }
}
