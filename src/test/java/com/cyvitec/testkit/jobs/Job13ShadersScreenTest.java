package com.cyvitec.testkit.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13: shaderpacks/ folders and zips are listed; picks and the switch go to the JSON config; a pack off the whitelist asks for OpenGL. */
class Job13ShadersScreenTest {
    @Test
    void listsPicksAndFallsBackToOpenGl(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("shaderpacks/BSL_v8"));
        Files.writeString(dir.resolve("shaderpacks/Weird.zip"), "zip");
        try (Game game = Game.start(dir)) {
            game.clickWidget("\"F\"");
            game.clickWidget("光影 (B)");
            game.waitFor("Screen: ShadersScreen");
            boolean enabled = json(dir).get("shaders_enabled").getAsBoolean();
            game.clickWidget("光影启用");
            assertTrue(json(dir).get("shaders_enabled").getAsBoolean() != enabled, "switch saved");
            game.clickWidget("BSL_v8");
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

    private static JsonObject json(Path dir) throws Exception {
        String text = Files.readString(dir.resolve("mods/cyvitec_engine_config.json"));
        return JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("1.1.0");
    }
}
