/*
 * Starts the game on a temporary folder seeded with the JSON config and checks what the mod does
 * with that file at launch. Unreadable text is copied to a .bak beside it and replaced by a fresh
 * object with a "1.1.0" section, and after joining a world one chat warning is shown. A
 * render_distance below 4 comes back as 16. Each test writes the file before Game.start, so the
 * mod meets it on its first read.
 */
package com.cyvitec.testkit.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: the versioned JSON config: a corrupt file is backed up, reset and reported; render_distance < 4 becomes 16. */
class Job04VersionedJsonConfigTest {
    @Test
    void corruptFileIsBackedUpResetAndReported(@TempDir Path dir) throws Exception {
        Path json = dir.resolve("mods/cyvitec_engine_config.json");
        Files.createDirectories(json.getParent());
        Files.writeString(json, "{ this is not json");
        try (Game game = Game.start(dir)) {
            // The backup must hold the corrupt text byte for byte, and the reset file must parse,
            // or getAsJsonObject throws before has is checked.
            assertEquals("{ this is not json", Files.readString(dir.resolve("mods/cyvitec_engine_config.json.bak")));
            assertTrue(JsonParser.parseString(Files.readString(json)).getAsJsonObject().has("1.1.0"));
            game.joinWorld();
            game.waitFor("\\[CHAT\\].*配置存档损坏");
            // Waiting 1.5 s after the first warning gives a repeat time to appear, so the count of
            // 1 proves the corruption is reported once.
            Thread.sleep(1500);
            assertEquals(1, game.count("\\[CHAT\\].*配置存档损坏"));
        }
    }

    @Test
    void renderDistanceBelowFourIsWrittenBackAsSixteen(@TempDir Path dir) throws Exception {
        Path json = dir.resolve("mods/cyvitec_engine_config.json");
        Files.createDirectories(json.getParent());
        // 2 is below the floor of 4, so the mod must rewrite this value during startup.
        Files.writeString(json, "{\"1.1.0\": {\"render_distance\": 2}}");
        try (Game game = Game.start(dir)) {
            var config = JsonParser.parseString(Files.readString(json)).getAsJsonObject().getAsJsonObject("1.1.0");
            assertEquals(16, config.get("render_distance").getAsInt());
        }
    }
}
