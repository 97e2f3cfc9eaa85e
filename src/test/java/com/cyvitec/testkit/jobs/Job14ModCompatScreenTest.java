/*
 * Puts a submod in mods/ whose class requires API 99.0.0 and checks the compat warning. On the
 * first launch the screen names the submod and offers CurseForge. Ticking Don't warn again,
 * cancelling and confirming returns to the title screen and saves showCompatWarnings = false. A
 * second launch on the same folder must not show the screen.
 */
package com.cyvitec.testkit.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 14: a submod wanting a newer API brings up the compat screen; "remember" + cancel + confirm stops the warning. */
class Job14ModCompatScreenTest {
    /**
     * RequiresApiVersion asks for 99.0.0, above the 1.1.0 the engine reports, so loading this
     * class raises the warning.
     */
    static final String SUBMOD = "package demo; @com.cyvitec.engine.submod.RequiresApiVersion(\"99.0.0\")"
            + " public class Future implements com.cyvitec.engine.api.ICyvitecSubMod {"
            + " public String getModId() { return \"future\"; } public String getName() { return \"Future Addon\"; }"
            + " public String getVersion() { return \"1.0\"; } }";

    @Test
    void warnsAndRemembersTheChoice(@TempDir Path dir) throws Exception {
        Game.writeClassJar(dir.resolve("mods/future.jar"), "demo.Future", SUBMOD);
        try (Game game = Game.start(dir)) {
            assertTrue(game.seen("Screen: ModCompatScreen"));
            var shot = game.screenshot();
            assertTrue(shot.stream().anyMatch(l -> l.contains("\"Future Addon\"")), String.join("\n", shot));
            assertTrue(shot.stream().anyMatch(l -> l.contains("\"CurseForge\"")));
            // This tick is the choice the second launch checks; Cancel alone would not stop the
            // warning.
            game.clickWidget("Don't warn again");
            game.clickWidget("\"Cancel\"");
            game.waitFor("Screen: ConfirmScreen");
            game.clickWidget("\"Yes\"");
            game.waitFor("Screen: TitleScreen");
            assertTrue(Files.readString(dir.resolve("config/cyvitec_engine-common.toml")).contains("showCompatWarnings = false"));
            game.closeWindow();
        }
        try (Game game = Game.start(dir)) {
            // One second gives the screen time to appear if the choice had been lost; seen must
            // then still be false.
            Thread.sleep(1000);
            assertFalse(game.seen("Screen: ModCompatScreen"));
        }
    }
}
