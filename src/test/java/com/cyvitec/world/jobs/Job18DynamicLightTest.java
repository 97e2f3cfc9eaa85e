package com.cyvitec.world.jobs;

import com.cyvitec.testkit.Game;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 18: holding a torch puts a client light block at the player (F3 block light 14), it moves with them, and when
 * it moves or is no longer held, what was there before (short grass) is back.
 */
class Job18DynamicLightTest {
    private static boolean shows(List<String> shot, String light, String target) {
        return shot.contains("text x=2 y=56 \"Client Light: " + light + "\"") && shot.stream().anyMatch(l -> l.endsWith("\"" + target + "\""));
    }

    @Test
    void lightFollowsTheTorch(@TempDir Path dir) throws Exception {
        int x = 0, z = 0, s; // a column of the generated world with short grass on it
        while (ChunkGenerator.blockAt(x, (s = ChunkGenerator.surfaceY(x, z)) + 1, z, s) != Blocks.SHORT_GRASS.defaultBlockState()) x++;
        try (Game game = W.join(dir, "[features]\ndynamicLighting = true\n")) {
            game.key("F3");
            game.type("/tp " + x + " " + (s + 1) + " " + z + " 0 90");
            W.until(game, shot -> shows(shot, "15 (15 sky, 0 block)", "minecraft:short_grass"));
            game.type("/give @s torch");
            // the light block (no shape) took the grass's place: the ray now ends on the ground
            W.until(game, shot -> shows(shot, "15 (15 sky, 14 block)", "minecraft:grass_block") && W.text(shot, "Light: ON") != null);
            game.type("/tp " + x + " " + (s + 5) + " " + z + " 0 90");
            W.until(game, shot -> shows(shot, "15 (15 sky, 14 block)", "minecraft:short_grass"));
            game.type("/give @s stone");
            W.until(game, shot -> shows(shot, "15 (15 sky, 0 block)", "minecraft:short_grass") && W.text(shot, "Light: OFF") != null);
            game.type("/give @s lantern");
            W.until(game, shot -> shows(shot, "15 (15 sky, 15 block)", "minecraft:short_grass"));
            game.type("/tp " + x + " " + (s + 1) + " " + z + " 0 90");
            W.until(game, shot -> shows(shot, "15 (15 sky, 15 block)", "minecraft:grass_block"));
            game.type("/give @s diamond_sword");
            W.until(game, shot -> shows(shot, "15 (15 sky, 0 block)", "minecraft:short_grass"));
        }
    }
}
