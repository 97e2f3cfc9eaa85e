/*
 * Seeds shaderpacks/ and checks the Shaders screen, reading the JSON config after each click
 * through json, which returns its "1.1.0" section. The first test flips the switch and picks a
 * folder pack. It then picks a zip that opens the compat screen, whose Use OpenGL button sets
 * force_opengl in the JSON and forceOpenGL in the TOML. The second test shrinks the window to 300
 * px high and scrolls to show that the last of 15 packs sits above the Done button.
 */
package com.cyvitec.testkit.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13: shaderpacks/ folders and zips are listed; picks and the switch go to the JSON config; a pack off the whitelist asks for OpenGL. */
class Job13ShadersScreenTest {
    @Test
    void listsPicksAndFallsBackToOpenGl(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("shaderpacks/BSL_v8"));
        // The pack counts by its .zip name; its contents are not an archive.
        Files.writeString(dir.resolve("shaderpacks/Weird.zip"), "zip");
        try (Game game = Game.start(dir)) {
            game.clickWidget("\"F\"");
            game.clickWidget("光影 (B)");
            game.waitFor("Screen: ShadersScreen");
            // The switch is read first, so the test holds for either starting state.
            boolean enabled = json(dir).get("shaders_enabled").getAsBoolean();
            game.clickWidget("光影启用");
            assertTrue(json(dir).get("shaders_enabled").getAsBoolean() != enabled, "switch saved");
            game.clickWidget("BSL_v8");
            // The chosen pack is drawn with a leading ▶.
            assertTrue(game.widget("▶ BSL_v8") != null);
            assertTrue(json(dir).get("shader_pack").getAsString().equals("BSL_v8"));
            game.clickWidget("Weird.zip");
            game.waitFor("Screen: ShaderCompatScreen");
            game.clickWidget("\"Use OpenGL\"");
            game.waitFor("force_opengl=true");
            assertTrue(json(dir).get("force_opengl").getAsBoolean());
            assertTrue(Files.readString(dir.resolve("config/cyvitec_engine-common.toml")).contains("forceOpenGL = true"));
        }
    }

    @Test
    void everyPackReachableInALowWindow(@TempDir Path dir) throws Exception {
        // i + 10 gives P11 to P25, all two digits, so looking up "P25" matches no other pack.
        for (int i = 1; i <= 15; i++) Files.createDirectories(dir.resolve("shaderpacks/P" + (i + 10)));
        try (Game game = Game.start(dir)) {
            game.clickWidget("\"F\"");
            game.clickWidget("光影 (B)");
            game.waitFor("Screen: ShadersScreen");
            // The window id is read from launcher.log so that xdotool can resize the real X11
            // window.
            Matcher id = Pattern.compile("X11 window id (\\d+)").matcher(Files.readString(dir.resolve("launcher.log")));
            assertTrue(id.find());
            assertEquals(0, new ProcessBuilder("xdotool", "windowsize", id.group(1), "854", "300").start().waitFor());
            String done = null;
            // Polls up to 50 times at 200 ms, about 10 s, until Done is laid out at y=272 for the
            // new height.
            for (int i = 0; i < 50 && !(done = game.widget("完成")).contains(" y=272 "); i++) Thread.sleep(200);
            assertTrue(done.contains(" y=272 "), "Done at the foot of the 300 px window: " + done);
            // Scrolls 20 notches down at 427,150, the centre of the 854 by 300 window, to reach
            // the end of the list.
            game.scroll(427, 150, -20);
            String last = game.widget("P25");
            // String.valueOf turns a missing widget into "null", so find fails and the assert
            // reports it instead of throwing.
            Matcher y = Pattern.compile(" y=(-?\\d+) ").matcher(String.valueOf(last));
            // The last row's top plus 26 must not pass Done's top at 272.
            assertTrue(y.find() && Integer.parseInt(y.group(1)) + 26 <= 272, "last pack above Done: " + last);
        }
    }

    private static JsonObject json(Path dir) throws Exception {
        String text = Files.readString(dir.resolve("mods/cyvitec_engine_config.json"));
        return JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("1.1.0");
    }
}
