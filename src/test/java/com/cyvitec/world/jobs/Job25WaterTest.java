package com.cyvitec.world.jobs;

import com.cyvitec.testkit.Game;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.level.chunk.ChunkGenerator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 25: with water enhancement on, water near the camera gets waves/specular/foam (and caustics under water) after the weather stage; dry land gets none. */
class Job25WaterTest {
    private static int waterVertices(List<String> shot) {
        return W.num(shot.stream().filter(l -> l.startsWith("stage AFTER_WEATHER ")).findFirst().orElseThrow(), "vertices=(\\d+)");
    }

    /** Whether a column within r blocks of (x, z) has water (ground below the sea level). */
    private static boolean water(int x, int z, int r) {
        for (int dx = -r; dx <= r; dx += 2) for (int dz = -r; dz <= r; dz += 2) if (ChunkGenerator.surfaceY(x + dx, z + dz) < 62) return true;
        return false;
    }

    @Test
    void waterEffectsOnlyNearWater(@TempDir Path dir) throws Exception {
        int lx = 0, dx = 0;
        while (ChunkGenerator.surfaceY(lx, 0) > 54) lx++; // a deep lake
        while (water(dx, 0, 40)) dx++;                     // land with no water within 40 blocks
        try (Game game = W.join(dir, "[water]\nwaterEnhancement = true\n")) {
            game.type("/tp " + dx + " " + (ChunkGenerator.surfaceY(dx, 0) + 1) + " 0");
            W.until(game, s -> waterVertices(s) == 0);
            Thread.sleep(500);
            if (waterVertices(game.screenshot()) != 0) throw new AssertionError("water effects on dry land");
            game.type("/tp " + lx + " 63 0");
            W.until(game, s -> waterVertices(s) > 0);
            game.type("/tp " + lx + " 58 0"); // under water: caustics too
            W.until(game, s -> waterVertices(s) > 0);
        }
    }
}
