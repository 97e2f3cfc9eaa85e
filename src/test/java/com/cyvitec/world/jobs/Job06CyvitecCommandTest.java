/*
 * Joins a world and types /cyvitec commands, checking each chat reply by pattern. It starts with
 * the status header and overlay line, then sends fps, fps low and fps %, each echoed and reflected
 * in the status overlay mode. The drawn overlay must match three numbers with a trailing percent.
 * fps off must remove it, and fps on must return the status to the mode first seen after fps.
 */
package com.cyvitec.world.jobs;

import com.cyvitec.testkit.Game;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6: /cyvitec prints the status; /cyvitec fps [on|off|low|%] changes the FPS overlay mode and says so. */
class Job06CyvitecCommandTest {
    @Test
    void statusAndOverlayModes(@TempDir Path dir) throws Exception {
        try (Game game = W.join(dir, null)) {
            game.type("/cyvitec");
            game.waitFor("\\[CHAT\\] .*=== Cyvitec Engine v1\\.1\\.0 ===");
            game.waitFor("\\[CHAT\\] .*FPS覆盖层: .*关闭");
            game.waitFor("\\[CHAT\\] .*稳定性: .*\\d+%");
            game.type("/cyvitec fps");
            game.waitFor("\\[CHAT\\] .*FPS 显示: .*开启");
            game.type("/cyvitec");
            game.waitFor("\\[CHAT\\] .*FPS覆盖层: .*仅FPS");
            game.type("/cyvitec fps low");
            game.waitFor("\\[CHAT\\] .*最低FPS显示: .*开");
            game.type("/cyvitec fps %");
            game.waitFor("\\[CHAT\\] .*稳定性显示: .*开");
            game.type("/cyvitec");
            game.waitFor("\\[CHAT\\] .*FPS覆盖层: .*\\+稳定");
            // Waits until the FPS text is drawn with all three fields, after low and % were both
            // switched on.
            W.until(game, s -> W.text(s, "FPS: ") != null && W.text(s, "FPS: ").matches("FPS: \\d+ \\| ┬: \\d+ \\| \\d+%"));
            game.type("/cyvitec fps off");
            game.waitFor("\\[CHAT\\] .*FPS 已关闭");
            // off must remove the drawn overlay, not only report it in chat.
            W.until(game, s -> W.text(s, "FPS: ") == null);
            game.type("/cyvitec fps on");
            game.waitFor("\\[CHAT\\] .*FPS 已开启");
            game.type("/cyvitec");
            // After off and on, the status shows the mode seen after the first fps, not the one
            // with the extra fields.
            game.waitFor("\\[CHAT\\] .*FPS覆盖层: .*仅FPS");
        }
    }
}
