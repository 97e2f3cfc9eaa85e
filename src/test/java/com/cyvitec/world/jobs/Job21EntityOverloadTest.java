package com.cyvitec.world.jobs;

import com.cyvitec.testkit.Game;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 21: more entities in view than the threshold switch overload mode on; with few left (the crowd unloaded) it is off. */
class Job21EntityOverloadTest {
    @Test
    void overloadModeOnAndBack(@TempDir Path dir) throws Exception {
        try (Game game = W.join(dir, "[emergency]\nentityOverloadThreshold = 100\n")) {
            game.key("F3");
            for (int i = 0; i < 120; i++) game.type("/summon zombie ~2 ~ ~2");
            game.waitFor("\\[Entity\\] 密集消隐启动 \\(121 > 100\\)");
            W.until(game, s -> W.text(s, "C: ") != null && W.text(s, "C: ").contains(" E: 121 "));
            game.type("/tp 3000 120 3000");
            game.waitFor("\\[Entity\\] 密集消隐恢复 \\(1 <= 300\\)");
        }
    }
}
