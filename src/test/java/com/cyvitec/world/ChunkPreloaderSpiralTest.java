package com.cyvitec.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Issue 7.1: the burst walks every chunk of the diamond |dx|+|dz| <= r once, ring by ring. */
class ChunkPreloaderSpiralTest {

    @Test
    void spiralCoversTheDiamondOnceRingByRing() throws Exception {
        Method toCoord = ChunkPreloader.class.getDeclaredMethod("spiralToCoord", int.class, int[].class);
        Method total = ChunkPreloader.class.getDeclaredMethod("spiralTotal", int.class);
        toCoord.setAccessible(true);
        total.setAccessible(true);
        int r = 24;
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
            seen.add(((long) c[0] << 32) | (c[1] & 0xFFFFFFFFL));
        }
        assertEquals(n, seen.size(), "distinct chunks");
        assertEquals(r, lastRing);
    }
}
