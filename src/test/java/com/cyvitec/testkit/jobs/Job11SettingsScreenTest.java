/*
 * Checks the Settings screen across two launches on the same folder. The first launch finds each
 * panel widget, changes zoom, preload and render distance, opens help and returns, then reads the
 * TOML saved on Back. The second launch must show the same three values. openSettings reaches the
 * screen from the title screen through the hub.
 */
package com.cyvitec.testkit.jobs;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: the settings screen shows its panels; changes are saved to the TOML and survive a restart; "?" opens help. */
class Job11SettingsScreenTest {
    @Test
    void settingsAreShownSavedAndKept(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            openSettings(game);
            List<String> shot = game.screenshot();
            // Quoted labels must match a whole caption, including a toggle's state; bare ones
            // match part of a caption, as with the render distance slider whose number changes.
            for (String label : new String[] {"Engine Status", "FD Config", "\"Zoom: On\"", "\"FPS Overlay: Off\"",
                    "\"Frustum Culling: On\"", "\"Dynamic Lighting: Off\"", "区块预加载(B)", "启用节能保护", "Render Distance: "}) {
                assertTrue(shot.stream().anyMatch(l -> l.startsWith("widget ") && l.contains(label)), label);
            }
            game.clickWidget("\"Zoom: On\"");
            assertNotNull(game.widget("\"Zoom: Off\""));
            game.clickWidget("区块预加载(B)");
            assertTrue(game.widget("区块预加载(B)").contains("selected=true"));
            // Reads the slider's left edge, top and width from its widget line.
            Matcher m = Pattern.compile("x=(\\d+) y=(\\d+) w=(\\d+)").matcher(game.widget("Render Distance: "));
            assertTrue(m.find());
            int x = Integer.parseInt(m.group(1)), w = Integer.parseInt(m.group(3));
            // The click lands 16/28 of the way along the track, inside 4 px margins; with a
            // 28-step range starting at 4 this selects 20. For w = 150 it is x + 4 + 142 * 16 / 28
            // = x + 85 in integer maths.
            game.click(x + 4 + (w - 8) * 16 / 28, Integer.parseInt(m.group(2)) + 5); // 4 + 16 chunks
            assertNotNull(game.widget("Render Distance: 20"));
            game.clickWidget("\"?\"");
            game.waitFor("Screen: HelpScreen");
            game.key("Escape");
            game.waitFor("Screen: SettingsScreen");
            game.clickWidget("\"Back\"");
            // Back is the step that saves, so the file is read only after it.
            String toml = Files.readString(dir.resolve("config/cyvitec_engine-common.toml"));
            assertTrue(toml.contains("zoomEnabled = false") && toml.contains("enablePreload = true"), toml);
            // Closing the window ends this launch, so the second one starts from the saved files
            // alone.
            game.closeWindow();
        }
        try (Game game = Game.start(dir)) {
            openSettings(game);
            assertNotNull(game.widget("\"Zoom: Off\""));
            assertTrue(game.widget("区块预加载(B)").contains("selected=true"));
            assertNotNull(game.widget("Render Distance: 20"), "the game's render distance kept too");
        }
    }

    private static void openSettings(Game game) throws Exception {
        game.clickWidget("\"F\"");
        game.clickWidget("\"Settings\"");
        game.waitFor("Screen: SettingsScreen");
    }
}
