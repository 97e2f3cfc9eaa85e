package com.cyvitec.world.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 24: beyond the vanilla render distance the far view draws one quad per sampled loaded chunk (at AFTER_SKY), counted in F3. */
class Job24FarViewTest {
    @Test
    void quadsBeyondTheRenderDistance(@TempDir Path dir) throws Exception {
        try (Game game = W.join(dir, null)) {
            game.key("F3");
            List<String> shot = W.until(game, s -> s.contains("text x=2 y=65 \"C: 625 E: 1 P: 0\"") && W.num(W.text(s, "FarView: "), "(\\d+)ch") > 0);
            int quads = W.num(W.text(shot, "FarView: "), "(\\d+)ch");
            String sky = shot.stream().filter(l -> l.startsWith("stage AFTER_SKY ")).findFirst().orElseThrow();
            assertEquals(4 * quads, W.num(sky, "vertices=(\\d+)"), sky);
            assertTrue(W.text(shot, "LOD: ON").startsWith("LOD: ON (r="), W.text(shot, "LOD: "));
        }
    }
}
