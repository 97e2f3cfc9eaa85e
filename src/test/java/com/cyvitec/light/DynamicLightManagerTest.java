/*
 * Checks the dynamic light in two ways, using a stub level in which unset blocks are stone below y
 * 64 and air at or above it. The first test calls the private placeLight and removeLight methods
 * through reflection. It checks that the block replaced by the light comes back when the light is
 * removed or moved, but only while the light is still there. The second test calls onClientTick
 * for 64 ticks at each of three FPS values and counts the light placements.
 */
package com.cyvitec.light;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyvitec.FakeClient;
import com.cyvitec.config.ModConfig;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The light leaves what was there before, and low FPS updates it least often. */
class DynamicLightManagerTest {
    /** Stone below y 64, air above, with the blocks the test sets; counts light placements. */
    static class TestLevel extends ClientLevel {
        /**
         * Blocks set by the test or by setBlock; these override the stone and air default.
         */
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        /**
         * Counts only placements of LIGHT states, so restoring water or setting dirt does not
         * change it.
         */
        int lightsPlaced;

        @Override public BlockState getBlockState(BlockPos p) {
            return blocks.getOrDefault(p, (p.getY() < 64 ? Blocks.STONE : Blocks.AIR).defaultBlockState());
        }

        @Override public boolean setBlock(BlockPos p, BlockState s, int flags) {
            // The count is taken before the map is updated, and each call with a light state
            // counts once, even at the same position.
            if (s.is(Blocks.LIGHT)) lightsPlaced++;
            blocks.put(p, s);
            return true;
        }

        /**
         * Returns the Block, so tests can compare against Blocks constants whatever state
         * properties are set.
         */
        Object block(int x, int y, int z) { return getBlockState(new BlockPos(x, y, z)).getBlock(); }
    }

    /**
     * placeLight is private and static, so it is reached through reflection and invoked with a
     * null receiver, passing 14 for its int parameter.
     */
    private static void place(Player p, Level level) throws Exception {
        Method m = DynamicLightManager.class.getDeclaredMethod("placeLight", Player.class, Level.class, int.class);
        m.setAccessible(true);
        m.invoke(null, p, level, 14);
    }

    @Test
    void lightRestoresWhatWasThereOnRemovalAndOnMove() throws Exception {
        TestLevel level = new TestLevel();
        // Water at the feet block and the block above it makes the player stand in water.
        level.blocks.put(new BlockPos(0, 64, 0), Blocks.WATER.defaultBlockState());
        level.blocks.put(new BlockPos(0, 65, 0), Blocks.WATER.defaultBlockState());
        Player p = new Player(level, "Tester");
        p.moveTo(0.5, 64, 0.5, 0, 0); // standing in water
        place(p, level);
        // The light takes the player's feet block at (0, 64, 0), replacing the water.
        assertEquals(Blocks.LIGHT, level.block(0, 64, 0));
        Method remove = DynamicLightManager.class.getDeclaredMethod("removeLight", Level.class);
        remove.setAccessible(true);
        // removeLight takes only the level, so the manager itself must remember where the light is
        // and what it replaced.
        remove.invoke(null, level);
        assertEquals(Blocks.WATER, level.block(0, 64, 0), "removal");

        place(p, level);
        p.moveTo(3.5, 64, 0.5, 0, 0);
        // Placing the light again after a move puts back the water at the old spot before lighting
        // (3, 64, 0).
        place(p, level);
        assertEquals(Blocks.WATER, level.block(0, 64, 0), "move out of the water");
        assertEquals(Blocks.LIGHT, level.block(3, 64, 0));
        // Overwriting the light with dirt mimics a player building on that spot.
        level.setBlock(new BlockPos(3, 64, 0), Blocks.DIRT.defaultBlockState(), 2); // the player builds there
        p.moveTo(6.5, 64, 0.5, 0, 0);
        place(p, level);
        // Since (3, 64, 0) no longer holds a light, moving on leaves the dirt instead of putting
        // back the earlier air.
        assertEquals(Blocks.DIRT, level.block(3, 64, 0), "a block placed since is kept");
    }

    @Test
    void lowFpsChecksLeastOften(@TempDir Path dir) throws Exception {
        // The fake client gets the stub level and a player holding a torch, and dynamic lighting
        // is switched on, so each check can place a light.
        FakeClient mc = FakeClient.install(dir);
        TestLevel level = new TestLevel();
        mc.level = level;
        mc.player = new LocalPlayer(level, "Tester");
        mc.player.setMainHandItem(new ItemStack(Items.TORCH));
        ModConfig.dynamicLighting = true;
        int[] placements = new int[3];
        int[] fps = {10, 25, 60};
        for (int i = 0; i < 3; i++) {
            mc.fps = fps[i];
            // The counter is reset so that each FPS value is counted on its own.
            level.lightsPlaced = 0;
            // Over 64 ticks, checking every 8, 4 or 2 ticks gives 8, 16 or 32 placements.
            for (int t = 0; t < 64; t++) { // one block further each tick, so every check moves the light
                // Adding i * 100 to x starts each run far from where the previous run left the
                // light.
                mc.player.moveTo(i * 100 + t + 0.5, 64, 0.5, 0, 0);
                DynamicLightManager.onClientTick(new ClientTickEvent.Post());
            }
            placements[i] = level.lightsPlaced;
        }
        assertEquals(8, placements[0], "under 20 fps: every 8 ticks");
        assertEquals(16, placements[1], "20-29 fps: every 4 ticks");
        assertEquals(32, placements[2], "otherwise every 2 ticks");
    }
}
