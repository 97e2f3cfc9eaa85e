package com.cyvitec.world.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 27: with create, aeronautics and flywheel in mods/, their compat handlers are set up; in a world Create's
 * handler turns depth off (blend on) after the solid blocks and back after the translucent ones.
 */
class Job27CompatTest {
    private static String stage(List<String> shot, String name) {
        return shot.stream().filter(l -> l.startsWith("stage " + name + " ")).findFirst().orElseThrow();
    }

    @Test
    void compatHandlersRunAtTheirStages(@TempDir Path dir) throws Exception {
        Game.writeModJar(dir.resolve("mods/others.jar"), "create", "aeronautics", "flywheel");
        try (Game game = W.join(dir, null)) {
            for (String log : List.of("\\[Create Compat\\] 兼容修复应用完成", "\\[Aeronautics Compat\\] 兼容修复应用完成", "\\[FlywheelCompat\\] 已加载")) {
                assertTrue(game.seen(log), log);
            }
            List<String> shot = game.screenshot();
            String solid = stage(shot, "AFTER_SOLID_BLOCKS"), translucent = stage(shot, "AFTER_TRANSLUCENT_BLOCKS");
            assertTrue(solid.contains("blend=true") && solid.contains("depthTest=false depthMask=false"), solid);
            assertTrue(stage(shot, "AFTER_ENTITIES").contains("depthTest=false depthMask=false"), "still off between the two");
            assertTrue(translucent.contains("blend=false") && translucent.contains("depthTest=true depthMask=true"), translucent);
        }
    }
}
