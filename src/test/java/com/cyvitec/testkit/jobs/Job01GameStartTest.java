/*
 * Starts the game in a fresh directory and checks the files and log lines that startup must
 * produce, and that the title screen shows Singleplayer. It then closes the window as a user would
 * and checks that the crash marker is deleted on that clean exit.
 */
package com.cyvitec.testkit.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the host constructs the mod, loads its config, sets up the client and shows the title screen. */
class Job01GameStartTest {
    @Test
    void startConstructsTheModAndSetsUpTheClient(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            // The marker exists while the game runs and is checked again after the exit.
            assertTrue(Files.exists(dir.resolve(".cyvitec_crash_marker")), "crash marker");
            assertTrue(Files.exists(dir.resolve("mods/cyvitec_engine_config.json")), "JSON config");
            assertTrue(Files.readString(dir.resolve("config/cyvitec_engine-common.toml")).contains("modRenderDistance = 32"));
            // Each step is a regular expression matched against all output so far, so "Renderer:
            // (Vulkan|OpenGL)" accepts either renderer.
            for (String step : new String[] {"Constructing mod cyvitec_engine", "计算线程池已启动", "实时监听已启动",
                    "子mod加载报告", "配置已加载", "Client setup", "最大堆内存", "Renderer: (Vulkan|OpenGL)", "Compat Manager"}) {
                assertTrue(game.seen(step), step);
            }
            assertTrue(game.widget("Singleplayer") != null);
            // The window is closed through WM_DELETE_WINDOW, and the process must exit with code
            // 0.
            assertTrue(game.closeWindow() == 0);
            assertTrue(Files.notExists(dir.resolve(".cyvitec_crash_marker")), "marker removed on a clean exit");
        }
    }
}
