/*
 * Starts with vsync = false in the TOML and waits for the log line showing a swap interval of 0.
 * It then joins a world and reads the depth value after the sky from the camera line.
 */
package com.cyvitec.testkit.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 23: vsync is applied from the config; the depth buffer is cleared after the sky. */
class Job23RenderStateGuardTest {
    @Test
    void vsyncFromConfigAndDepthClearedAfterSky(@TempDir Path dir) throws Exception {
        Path toml = dir.resolve("config/cyvitec_engine-common.toml");
        Files.createDirectories(toml.getParent());
        Files.writeString(toml, "[render]\nvsync = false\n");
        try (Game game = Game.start(dir)) {
            // The parentheses are escaped because waitFor takes a regex.
            game.waitFor("VSync: OFF \\(glfwSwapInterval=0\\)");
            game.joinWorld();
            Thread.sleep(500);
            String camera = game.screenshot().stream().filter(l -> l.startsWith("camera ")).findFirst().orElseThrow();
            // 1.000 is OpenGL's depth clear value, so a reading of 1.000 shows the buffer was
            // cleared after the sky was drawn.
            assertTrue(camera.contains("depthAfterSky=1.000"), camera);
        }
    }
}
