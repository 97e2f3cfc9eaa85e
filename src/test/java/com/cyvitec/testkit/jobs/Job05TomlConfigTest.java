/*
 * Drives the TOML config in both directions. A value written before start shows on the Settings
 * screen, and edits made while the game runs are picked up: they change the Zoom label and make
 * the log report the hot reloader stopping and starting.
 */
package com.cyvitec.testkit.jobs;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cyvitec.testkit.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: TOML values reach the mod; editing the file while running reloads them and starts/stops the hot reloader. */
class Job05TomlConfigTest {
    @Test
    void fileValuesAndLiveEditsReachTheMod(@TempDir Path dir) throws Exception {
        Path toml = dir.resolve("config/cyvitec_engine-common.toml");
        Files.createDirectories(toml.getParent());
        Files.writeString(toml, "[features]\nzoomEnabled = false\n");
        try (Game game = Game.start(dir)) {
            game.clickWidget("\"F\"");
            game.clickWidget("\"Settings\"");
            assertNotNull(game.widget("\"Zoom: Off\""), "value from the file");

            game.skipOutput();
            edit(toml, "zoomEnabled = false", "zoomEnabled = true");
            // The seeded file holds only zoomEnabled, so this replace finds its text only if the
            // mod has written the full file with subModHotReload = true; otherwise the file stays
            // as it was and the next wait fails.
            edit(toml, "subModHotReload = true", "subModHotReload = false");
            game.waitFor("热加载已禁用，停止 SubModHotReloader");
            // Leaving Settings and opening it again builds the screen anew, so its label shows the
            // reloaded value.
            game.key("Escape");
            game.clickWidget("\"Settings\"");
            assertNotNull(game.widget("\"Zoom: On\""), "value re-synced after the edit");

            edit(toml, "subModHotReload = false", "subModHotReload = true");
            game.waitFor("热加载已启用，启动 SubModHotReloader");
        }
    }

    private static void edit(Path file, String from, String to) throws Exception {
        // replace changes every occurrence of from; when from is absent, the same text is written
        // back unchanged.
        Files.writeString(file, Files.readString(file).replace(from, to));
        // Each edit is followed by a 300 ms pause before the caller goes on.
        Thread.sleep(300);
    }
}
