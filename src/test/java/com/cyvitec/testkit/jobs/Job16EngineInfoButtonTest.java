/*
 * Clicks Engine Info on the title screen and checks that Engine Status opens with the version
 * 1.1.0 and the Renderer, Render distance and Far view (LOD) labels drawn as text.
 */
package com.cyvitec.testkit.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: the title screen's Engine Info button shows the engine info (version, renderer, distance, LOD). */
class Job16EngineInfoButtonTest {
    @Test
    void engineInfoIsShown(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            game.clickWidget("Engine Info");
            game.waitFor("Screen: EngineStatusScreen");
            List<String> shot = game.screenshot();
            // Each label is quoted, so it must be a whole drawn string.
            for (String info : new String[] {"\"1.1.0\"", "\"Renderer\"", "\"Render distance\"", "\"Far view (LOD)\""}) {
                assertTrue(shot.stream().anyMatch(l -> l.startsWith("text ") && l.contains(info)), info);
            }
        }
    }
}
