/*
 * Builds a jar in mods/ from a one-class submod source and checks the SubMod Management screen.
 * The name, the "v2.5" version and the Loaded status must appear, and clicking the On toggle must
 * turn it Off. Leaving through both Back buttons must save the submod's id in the TOML's disabled
 * list.
 */
package com.cyvitec.testkit.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: the submod list shows a submod from mods/ with version and status; its On/Off toggle is kept. */
class Job12SubModListTest {
    /**
     * Java source for the class demo.Demo; getVersion returns "2.5", which the list shows with a v
     * prefix.
     */
    static final String SUBMOD = "package demo; public class Demo implements com.cyvitec.engine.api.ICyvitecSubMod {"
            + " public String getModId() { return \"demo\"; } public String getName() { return \"Demo Addon\"; }"
            + " public String getVersion() { return \"2.5\"; } }";

    @Test
    void listsTheSubModAndKeepsItsSwitch(@TempDir Path dir) throws Exception {
        Game.writeClassJar(dir.resolve("mods/demo.jar"), "demo.Demo", SUBMOD);
        try (Game game = Game.start(dir)) {
            game.clickWidget("\"F\"");
            game.clickWidget("\"SubMod Management\"");
            game.waitFor("Screen: SubModListScreen");
            List<String> shot = game.screenshot();
            assertTrue(shot.stream().anyMatch(l -> l.contains("\"Demo Addon\"")), String.join("\n", shot));
            assertTrue(shot.stream().anyMatch(l -> l.contains("\"v2.5\"")));
            assertTrue(shot.stream().anyMatch(l -> l.contains("\"Loaded\"")));
            // The first text line ending in "On" is taken as the submod's toggle; orElseThrow
            // fails the test if none is drawn.
            String on = shot.stream().filter(l -> l.startsWith("text ") && l.endsWith("\"On\"")).findFirst().orElseThrow();
            // The greedy .* makes each regex take the last x= or y= in the line; with no match,
            // replaceAll returns the line unchanged and parseInt throws.
            int x = Integer.parseInt(on.replaceAll(".*x=(-?\\d+).*", "$1"));
            int y = Integer.parseInt(on.replaceAll(".*y=(-?\\d+).*", "$1"));
            // Clicks 3 px right of and 4 px below the text's top-left corner, so the point falls
            // on the label.
            game.click(x + 3, y + 4);
            assertTrue(game.screenshot().stream().anyMatch(l -> l.startsWith("text ") && l.endsWith("\"Off\"")));
            assertTrue(game.widget("Refresh") != null && game.widget("Panel width") != null && game.widget("Auto expand") != null);
            game.clickWidget("\"Back\"");
            // The second Back leaves the hub, and the TOML is read only after both.
            game.clickWidget("\"Back\"");
            assertTrue(Files.readString(dir.resolve("config/cyvitec_engine-common.toml")).contains("\"demo\""), "disabled list saved");
        }
    }
}
