/*
 * Runs the emergency guards against a FakeClient. TpsEmergencyGuard's private TPS reading is
 * reached by reflection, and DynamicViewDistance is fed synthetic client ticks at a chosen FPS.
 * Each test installs a fresh client and pushes the join time into the past so the view distance
 * guard acts at once.
 */
package com.cyvitec.emergency;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyvitec.FakeClient;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TPS guard reads the server's tick times; the view distance comes back after recovery.
 * With the frame rate cap at unlimited, normal frame rates are no miss.
 */
class EmergencyGuardsTest {

    @Test
    void tpsComesFromTheIntegratedServersTickTimes(@TempDir Path dir) throws Exception {
        FakeClient mc = FakeClient.install(dir);
        mc.server = IntegratedServer.startSingleplayer(mc);
        // With every tick taking 100 ms, 1000 / 100 = 10 ticks per second.
        Arrays.fill(mc.server.getTickTimesNanos(), 100_000_000L); // 100 ms a tick
        mc.fps = 60;
        Method tps = TpsEmergencyGuard.class.getDeclaredMethod("getCurrentTps", Minecraft.class);
        tps.setAccessible(true);
        assertEquals(10.0, (double) tps.invoke(null, mc), 0.01);
    }

    @Test
    void viewDistanceIsRestoredOnlyAfterTheRecoveryTime(@TempDir Path dir) throws Exception {
        FakeClient mc = FakeClient.install(dir);
        mc.options.renderDistance().set(12);
        // The frame rate cap is the target that the measured FPS is compared against.
        mc.options.framerateLimit().set(60);
        joinedLongAgo();
        mc.fps = 30;
        samples(1);
        assertEquals(9, mc.options.renderDistance().get(), "30 fps short of 60: lowered by 3");
        mc.fps = 60;
        samples(1);
        assertEquals(9, mc.options.renderDistance().get(), "one good sample does not restore it");
        // 1 + 39 makes 40 good samples in a row, by which point 9 has gone back to 12.
        samples(39);
        assertEquals(12, mc.options.renderDistance().get(), "restored after RECOVERY_SAMPLES good samples");
    }

    @Test
    void unlimitedFrameRateKeepsTheDistanceAtNormalRates(@TempDir Path dir) throws Exception {
        FakeClient mc = FakeClient.install(dir);
        mc.options.renderDistance().set(12);
        // So 120 fps must not be read as a miss against a target of 260.
        mc.options.framerateLimit().set(260); // "Unlimited"
        joinedLongAgo();
        mc.fps = 120;
        samples(1);
        assertEquals(12, mc.options.renderDistance().get(), "120 fps with no cap is not short of a target");
    }

    private static void joinedLongAgo() throws Exception {
        Field join = DynamicViewDistance.class.getDeclaredField("worldJoinTimeMs");
        join.setAccessible(true);
        // 1 ms after the epoch lies far outside the 45 s cold-start window.
        join.setLong(null, 1L); // joined long ago: the 45 s cold start is over
    }

    private static void samples(int n) {
        // Each sample takes 60 client ticks here, so n samples need n * 60 ticks.
        for (int i = 0; i < n * 60; i++) DynamicViewDistance.onClientTick(new ClientTickEvent.Post());
    }
}
