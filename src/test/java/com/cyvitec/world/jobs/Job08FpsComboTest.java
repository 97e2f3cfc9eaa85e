package com.cyvitec.world.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyvitec.testkit.Game;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8: F and P held, then S pressed: the FPS overlay toggles, once per press of S however long the keys are held. */
class Job08FpsComboTest {
    @Test
    void togglesOncePerPress(@TempDir Path dir) throws Exception {
        try (Game game = W.join(dir, null)) {
            game.keyDown("f");
            game.keyDown("p");
            game.hold("s", 1500);
            game.waitFor("\\[CHAT\\] FPS overlay on");
            W.until(game, s -> W.text(s, "FPS: ") != null);
            game.keyUp("p");
            game.keyUp("f");
            Thread.sleep(700);
            assertEquals(1, game.count("\\[CHAT\\] FPS overlay"), "one toggle for one press, keys held 1.5 s");
            game.keyDown("f");
            game.keyDown("p");
            game.key("s");
            game.keyUp("p");
            game.keyUp("f");
            game.waitFor("\\[CHAT\\] FPS overlay off");
            W.until(game, s -> W.text(s, "FPS: ") == null);
        }
    }
}
