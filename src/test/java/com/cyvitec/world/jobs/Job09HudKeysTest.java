package com.cyvitec.world.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cyvitec.testkit.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 9: F9 chunk heatmap (loaded green, unloaded within the preload radius yellow), F8 world-load stats, F7 HUD
 * editor (press to grab, press to place, position kept), F3 adds the engine's box.
 */
class Job09HudKeysTest {
    private static String fills(List<String> shot) {
        return shot.stream().filter(l -> l.startsWith("fills ")).findFirst().orElseThrow();
    }

    @Test
    void overlayKeys(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("options.txt"), "renderDistance:2\n");
        try (Game game = W.join(dir, null)) {
            game.key("F9");
            game.waitFor("\\[ACTION BAR\\] .*区块热力图.*已开启");
            // 9 x 9 cells: the player's (white), 24 loaded around it (render distance 2), 56 unloaded within radius 24
            String heat = fills(W.until(game, s -> fills(s).contains(" CC00CC00x24 ")));
            assertEquals(List.of("CC00CC00x24", "CCFFAA00x56", "FFFFFFFFx1"),
                    List.of(heat.split(" ")).stream().filter(f -> f.matches("(FFFFFFFF|CC00CC00|CCFFAA00|CCFF0000)x\\d+")).sorted().toList(), heat);
            game.key("F9");
            game.key("F8");
            game.waitFor("\\[ACTION BAR\\] .*世界加载统计.*已开启");
            List<String> stats = W.until(game, s -> W.text(s, "已加载区块数: 25") != null);
            assertNotNull(W.text(stats, "待加载区块数: 0"), String.join("\n", stats));
            assertNotNull(W.text(stats, "总实体数: 1"), String.join("\n", stats));
            game.key("F8");
            game.key("F7");
            game.waitFor("\\[ACTION BAR\\] .*HUD编辑.*进入编辑模式");
            assertNotNull(W.until(game, s -> s.contains("text x=84 y=14 \"roll_indicator\"")));
            game.click(65, 19);
            assertNotNull(W.until(game, s -> fills(s).contains(" CC00FF00x1")), "grabbed");
            game.click(415, 205); // the cursor is free in edit mode (the game grabs it in the world)
            game.click(300, 300); // placed and let go: a later click moves nothing
            W.until(game, s -> s.contains("text x=434 y=200 \"roll_indicator\"") && !fills(s).contains("CC00FF00"));
            game.key("F7");
            game.waitFor("\\[ACTION BAR\\] .*HUD编辑.*已退出");
            Thread.sleep(600); // the key's 10-tick cooldown
            game.key("F7");
            W.until(game, s -> s.contains("text x=434 y=200 \"roll_indicator\"") && !fills(s).contains("CC00FF00"));
            game.key("F7");
            game.key("F3");
            List<String> f3 = W.until(game, s -> W.text(s, "[Cyvitec Engine]") != null);
            assertNotNull(W.text(f3, "Renderer: "), String.join("\n", f3));
            assertNotNull(W.text(f3, "FarView: "), String.join("\n", f3));
        }
    }
}
