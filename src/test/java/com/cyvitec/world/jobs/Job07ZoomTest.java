/*
 * Holds C in a world whose TOML sets zoomMin 2.0 and zoomMax 5.0, reading the camera line after
 * each step. The FOV of 70 is divided by the zoom level and the hand is hidden while zooming.
 * Wheel moves stay within the range, and releasing C restores both values.
 */
package com.cyvitec.world.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyvitec.testkit.Game;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: holding C divides the FOV by the zoom level and hides the hand; the wheel moves the level within zoomMin..zoomMax. */
class Job07ZoomTest {
    /**
     * Cuts the camera line down to its fov and hand fields, so the asserts compare only those.
     */
    private static String camera(Game game) throws Exception {
        String l = game.screenshot().stream().filter(x -> x.startsWith("camera ")).findFirst().orElseThrow();
        return l.replaceAll("camera (fov=\\S+ hand=\\S+).*", "$1");
    }

    @Test
    void zoomWithTheWheel(@TempDir Path dir) throws Exception {
        try (Game game = W.join(dir, "[zoom]\nzoomMin = 2.0\nzoomMax = 5.0\n")) {
            assertEquals("fov=70.00 hand=drawn", camera(game));
            game.keyDown("c");
            // 300 ms lets the held key reach the camera before it is read.
            Thread.sleep(300);
            assertEquals("fov=35.00 hand=hidden", camera(game), "70 / zoomMin 2");
            game.scroll(400, 240, 2);
            // Two notches raise the level from 2.0 to 3.0, 0.5 a notch, and 70 / 3 = 23.33.
            assertEquals("fov=23.33 hand=hidden", camera(game), "70 / 3.0");
            game.scroll(400, 240, 10);
            // Ten more notches would reach 8.0, so the level stops at zoomMax 5: 70 / 5 = 14.
            assertEquals("fov=14.00 hand=hidden", camera(game), "70 / zoomMax 5");
            game.scroll(400, 240, -20);
            assertEquals("fov=35.00 hand=hidden", camera(game), "back to zoomMin");
            game.keyUp("c");
            Thread.sleep(300);
            assertEquals("fov=70.00 hand=drawn", camera(game));
        }
    }
}
