package com.cyvitec.world.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cyvitec.testkit.Game;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 26: with weather enhancement on (rain density at its maximum, 3.0), rain adds drawing after the weather stage
 * and wind/ripple particles; clear weather none.
 */
class Job26WeatherTest {
    private static int weatherVertices(List<String> shot) {
        return W.num(shot.stream().filter(l -> l.startsWith("stage AFTER_WEATHER ")).findFirst().orElseThrow(), "vertices=(\\d+)");
    }

    private static int particles(List<String> shot) {
        return W.num(W.text(shot, "C: "), "P: (\\d+)");
    }

    @Test
    void rainAndThunderEffects(@TempDir Path dir) throws Exception {
        try (Game game = W.join(dir, "[weather]\nweatherEnhancement = true\nrainDensity = 3.0\n")) {
            game.key("F3");
            List<String> clear = game.screenshot();
            if (weatherVertices(clear) != 0 || particles(clear) != 0) throw new AssertionError(String.join("\n", clear));
            game.type("/weather rain");
            W.until(game, s -> weatherVertices(s) > 0);
            W.until(game, s -> particles(s) > 0);
            game.type("/weather thunder");
            W.until(game, s -> weatherVertices(s) > 0 && particles(s) > 0);
            game.type("/weather clear");
            W.until(game, s -> weatherVertices(s) == 0 && particles(s) == 0);
            assertFalse(game.seen("Exception"), "no exception while drawing the rain");
        }
    }
}
