package com.cyvitec.world.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.testkit.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 22: a max heap under 2 GiB sets mipmaps to 0, saves the options and warns in chat once in a world. */
class Job22MemoryGuardTest {
    @Test
    void smallHeapLowersMipmaps(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir, "-Xmx1g")) {
            assertTrue(game.seen("\\[Memory\\] 内存不足"));
            assertTrue(Files.readString(dir.resolve("options.txt")).contains("mipmapLevels:0"));
            game.joinWorld();
            game.waitFor("\\[CHAT\\] .*可用内存不足（\\d+MB < 2GB）");
        }
    }
}
