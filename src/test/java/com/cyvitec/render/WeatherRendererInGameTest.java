package com.cyvitec.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 7.7 (job 26): extra rain at the highest density (3.0) draws its 512 columns without throwing. */
class WeatherRendererInGameTest {

    @Test
    void extraRainAtDensityThreeDraws(@TempDir Path dir) throws Exception {
        Path toml = dir.resolve("config/cyvitec_engine-common.toml");
        Files.createDirectories(toml.getParent());
        Files.writeString(toml, "[weather]\nweatherEnhancement = true\nrainDensity = 3.0\n");
        try (Game game = Game.start(dir)) {
            game.joinWorld();
            game.type("/weather rain");
            Thread.sleep(6000); // the rain fades in fully
            String weather = game.screenshot().stream().filter(l -> l.startsWith("stage AFTER_WEATHER")).findFirst().orElse("");
            Matcher m = Pattern.compile("vertices=(\\d+)").matcher(weather);
            // more than 256 columns of 4 vertices (the columns inside the rain's circle of the 512), plus the fog ring
            assertTrue(m.find() && Integer.parseInt(m.group(1)) > 256 * 4 + 64, weather);
            assertFalse(game.seen("ArrayIndexOutOfBounds"));
        }
    }
}
