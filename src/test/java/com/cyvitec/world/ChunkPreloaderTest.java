/*
 * Tests ChunkPreloader's static state directly, reaching its private members by reflection. The
 * first test walks spiralToCoord over every index that spiralTotal gives. The second runs a
 * preload on a FakeClient with a local server, capturing System.out and the game thread's task
 * queue to check the log, the chat message and the follow scans. The third feeds ticks with no
 * player to check the FPS sampling.
 */
package com.cyvitec.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.FakeClient;
import com.cyvitec.config.ModConfig;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The preload's diamond, its chunk, its end, and the radius the player set.
 * The smoothed FPS is the frame rate; standing still, follow scans request nothing new;
 * the finish message reaches the chat on the game thread.
 */
class ChunkPreloaderTest {

    @Test
    void spiralCoversTheDiamondOnceRingByRing() throws Exception {
        Method toCoord = ChunkPreloader.class.getDeclaredMethod("spiralToCoord", int.class, int[].class);
        Method total = ChunkPreloader.class.getDeclaredMethod("spiralTotal", int.class);
        toCoord.setAccessible(true);
        total.setAccessible(true);
        int r = 24;
        // A diamond of radius r holds 2r(r+1)+1 chunks: 2 * 24 * 25 + 1 = 1201.
        int n = (int) total.invoke(null, r);
        assertEquals(1201, n);
        Set<Long> seen = new HashSet<>();
        int[] c = new int[2];
        int lastRing = 0;
        for (int i = 0; i < n; i++) {
            toCoord.invoke(null, i, c);
            int ring = Math.abs(c[0]) + Math.abs(c[1]);
            // rings come in order 0, 1, 1, 1, 1, 2, ... and never leave the diamond
            assertTrue(ring == lastRing || ring == lastRing + 1, "index " + i + " -> (" + c[0] + "," + c[1] + ")");
            assertTrue(ring <= r);
            lastRing = ring;
            // Packs x into the high 32 bits and y into the low 32 bits. Without the mask, a
            // negative y widens to all ones and wipes out x, so (3,-1) and (5,-1) would both give
            // -1.
            seen.add(((long) c[0] << 32) | (c[1] & 0xFFFFFFFFL));
        }
        assertEquals(n, seen.size(), "distinct chunks");
        // With n distinct cells, none past r and the last on ring r, the walk covers the whole
        // diamond exactly once.
        assertEquals(r, lastRing);
    }

    @Test
    void preloadUsesTheSetRadiusFloorsTheChunkAndReportsDone(@TempDir Path dir) throws Exception {
        FakeClient mc = FakeClient.install(dir);
        mc.server = IntegratedServer.startSingleplayer(mc);
        // Chunk coordinates floor: -5.5 / 16 = -0.34 floors to -1, whereas truncating would give
        // 0.
        mc.player.moveTo(-5.5, 100, -5.5, 0, 0); // chunk (-1,-1)
        // Ticks the local server 40 times before the preload starts.
        for (int i = 0; i < 40; i++) mc.server.tickWorld(mc);
        ModConfig.enablePreload = true;   // the "区块预加载(B)" checkbox
        ModConfig.chunkPreloadRadius = 20; // the preload radius slider
        Queue<Runnable> gameThread = new ConcurrentLinkedQueue<>(); // Minecraft.execute's queue
        // Swapping in this queue holds every task sent to the game thread until the test drains
        // it, so the test can show that the finish message waits for the game loop.
        Field tasks = Minecraft.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        tasks.set(mc, gameThread);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is captured to read the preloader's log lines; the finally block puts it back
        // even if an assert fails.
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            ChunkPreloader.onClientTick(new ClientTickEvent.Post());
            // Deadline for the loop below, which polls every 20 ms for Burst DONE and gives up
            // after 6 s.
            long end = System.currentTimeMillis() + 6000; // the watchdog would end a stuck burst after 10 s
            while (!log.toString(StandardCharsets.UTF_8).contains("Burst DONE") && System.currentTimeMillis() < end) Thread.sleep(20);
            // 200 ms more lets any chat line sent off the game thread arrive, which the next
            // assert would then catch.
            Thread.sleep(200);
            assertTrue(mc.chat().stream().noneMatch(l -> l.contains("区块预加载完成")), "finish message left to the game thread");
            // Draining the queue runs the held tasks on the test thread, and these must post the
            // finish message.
            for (Runnable r; (r = gameThread.poll()) != null; ) r.run(); // the game loop's turn
            Thread.sleep(700); // follow scans run every 200 ms
            // The count taken after follow scans have run is compared with the count a second
            // later, while the player has not moved.
            int requested = ChunkPreloader.getRequestedCount();
            Thread.sleep(1000);
            assertEquals(requested, ChunkPreloader.getRequestedCount(), "standing still, follow scans request nothing new");
        } finally {
            System.setOut(out);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        // r=20 gives 2 * 20 * 21 + 1 = 841, and (-1,-1) is the floored chunk.
        assertTrue(text.contains("Preload START (-1,-1) r=20 total=841") && text.contains("Burst DONE"), text);
        assertTrue(mc.chat().stream().anyMatch(l -> l.contains("区块预加载完成") && l.contains("/841 chunks")), mc.chat().toString());
        Field lastCX = ChunkPreloader.class.getDeclaredField("lastCX");
        lastCX.setAccessible(true);
        assertEquals(-1, lastCX.getInt(null), "follow scan chunk");
    }

    @Test
    void smoothedFpsIsTheFrameRateNotTheTickRate(@TempDir Path dir) throws Exception {
        FakeClient mc = FakeClient.install(dir);
        mc.player = null; // on the title screen: no preload, only the sampling
        mc.fps = 120;
        for (int i = 0; i < 41; i++) { // 2 s of ticks, 20 a second
            ChunkPreloader.onClientTick(new ClientTickEvent.Post());
            Thread.sleep(50);
        }
        // The threshold of 60 lies between 20 ticks a second and 120 frames a second, so an
        // average of the tick rate would fail.
        assertTrue(ChunkPreloader.getCurrentFps() > 60, "smoothed fps at 120 frames a second: " + ChunkPreloader.getCurrentFps());
    }
}
