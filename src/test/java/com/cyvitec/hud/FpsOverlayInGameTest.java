package com.cyvitec.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyvitec.testkit.Game;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 7.10 and 7.11 (jobs 6 and 8): /cyvitec shows the engine's version; holding F+P+S toggles once. */
class FpsOverlayInGameTest {

    @Test
    void statusShowsTheVersionAndTheComboTogglesOncePerPress(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            game.joinWorld();
            game.type("/cyvitec");
            game.waitFor("\\[CHAT\\] .*=== Cyvitec Engine v1\\.1\\.0 ===");
            game.keyDown("f");
            game.keyDown("p");
            Thread.sleep(200);
            game.keyDown("s");
            Thread.sleep(1700); // held over three 500 ms cooldowns
            game.keyUp("s");
            game.keyUp("p");
            game.keyUp("f");
            game.waitFor("\\[CHAT\\] FPS overlay on");
            Thread.sleep(300);
            assertEquals(1, game.count("\\[CHAT\\] FPS overlay (on|off)"));
        }
    }
}
