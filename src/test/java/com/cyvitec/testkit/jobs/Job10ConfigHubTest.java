/*
 * Walks the config hub's navigation, checking each move by the screen name the game logs. From the
 * title screen's "F" it enters the hub, visits each sub-screen and returns by Escape or Back, then
 * leaves to the title screen. In a world it repeats the entry from the pause menu's "FD" and
 * returns there with Escape.
 */
package com.cyvitec.testkit.jobs;

import com.cyvitec.testkit.Game;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: "F" (title) and "FD" (pause) open the FD config hub; its buttons open the sub-screens; Back/Esc return. */
class Job10ConfigHubTest {
    @Test
    void hubOpensItsScreensAndReturns(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            game.clickWidget("\"F\"");
            game.waitFor("Screen: FDConfigScreen");
            game.clickWidget("\"SubMod Management\"");
            game.waitFor("Screen: SubModListScreen");
            game.key("Escape");
            game.waitFor("Screen: FDConfigScreen");
            game.clickWidget("光影 (B)");
            game.waitFor("Screen: ShadersScreen");
            game.key("Escape");
            game.waitFor("Screen: FDConfigScreen");
            game.clickWidget("\"Settings\"");
            game.waitFor("Screen: SettingsScreen");
            game.clickWidget("\"Back\"");
            game.waitFor("Screen: FDConfigScreen");
            game.clickWidget("\"Back\"");
            game.waitFor("Screen: TitleScreen");

            // A world is needed so that Escape opens the pause menu, which holds the "FD" button.
            game.joinWorld();
            game.key("Escape");
            game.waitFor("Screen: PauseScreen");
            game.clickWidget("\"FD\"");
            game.waitFor("Screen: FDConfigScreen");
            game.key("Escape");
            game.waitFor("Screen: PauseScreen");
        }
    }
}
