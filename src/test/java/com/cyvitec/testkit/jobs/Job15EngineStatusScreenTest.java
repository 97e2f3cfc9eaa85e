/*
 * Opens Engine Status from Settings and checks three things. Each named row must be drawn as text,
 * and a click near the left end of the Panel width slider must set it to 200. The low-resource
 * button must also flip its label both ways.
 */
package com.cyvitec.testkit.jobs;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: the engine status screen lists live status rows, has a width slider and a low-resource switch. */
class Job15EngineStatusScreenTest {
    @Test
    void showsStatusRowsAndTheirControls(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            game.clickWidget("\"F\"");
            game.clickWidget("\"Settings\"");
            game.clickWidget("\"Engine Status\"");
            game.waitFor("Screen: EngineStatusScreen");
            List<String> shot = game.screenshot();
            for (String row : new String[] {"Version", "1.1.0", "Renderer", "Render distance", "Far view (LOD)", "Preloaded chunks",
                    "Dynamic lighting", "Water enhancement", "Weather enhancement", "Compute pool threads"}) {
                // The leading quote makes each row name match only at the start of a drawn string.
                assertTrue(shot.stream().anyMatch(l -> l.startsWith("text ") && l.contains("\"" + row)), row);
            }
            String slider = game.widget("Panel width");
            assertNotNull(slider);
            int x = Integer.parseInt(slider.replaceAll(".*x=(-?\\d+).*", "$1"));
            int y = Integer.parseInt(slider.replaceAll(".*y=(-?\\d+).*", "$1"));
            // The click lands 4 px in from the slider's left edge, near its low end, and the
            // assert expects 200.
            game.click(x + 4, y + 10);
            assertNotNull(game.widget("Panel width: 200"));
            game.clickWidget("低资源: 关");
            assertNotNull(game.widget("低资源: 开"));
            // A second click must turn the label back, so the switch works in both directions.
            game.clickWidget("低资源: 开");
            assertNotNull(game.widget("低资源: 关"));
        }
    }
}
