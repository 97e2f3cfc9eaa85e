/*
 * Exercises small static helpers in isolation: FEUMain's choice of render distance,
 * RenderLockManager's timed locking and two-buffer frame handoff, ShaderCompileGuard's result for
 * a working and a throwing task, and RenderStateGuard's frame skipping. The frame numbers in the
 * last test assume the guard's counter starts fresh.
 */
package com.cyvitec.emergency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.FEUMain;
import com.cyvitec.FakeClient;
import com.cyvitec.config.ModConfig;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 34: FEUMain's render distance query and the emergency helpers other code calls. */
class EmergencyApiTest {

    @Test
    void renderDistanceComesFromTheModOrElseTheGame(@TempDir Path dir) throws Exception {
        FakeClient mc = FakeClient.install(dir);
        mc.options.renderDistance().set(12);
        // A positive mod setting wins over the game option; 0 falls back to the game's value of
        // 12.
        ModConfig.modRenderDistance = 20;
        assertEquals(20, FEUMain.getRenderDistance());
        ModConfig.modRenderDistance = 0;
        assertEquals(12, FEUMain.getRenderDistance());
    }

    @Test
    void lockTimesOutWhileAnotherThreadHoldsIt() throws Exception {
        ReentrantLock lock = new ReentrantLock();
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        // A second thread takes the lock and holds it until release fires, so the lock belongs to
        // another thread during the checks that follow.
        Thread other = new Thread(() -> { lock.lock(); held.countDown(); try { release.await(); } catch (InterruptedException e) { } lock.unlock(); });
        other.start();
        held.await();
        // With the lock held elsewhere, a 20 ms wait gives up and returns false instead of
        // blocking.
        assertFalse(RenderLockManager.tryLock(lock, 20));
        RenderLockManager.unlock(lock); // not ours: ignored, no exception
        assertTrue(lock.isLocked());
        release.countDown();
        other.join();
        // Once the other thread has unlocked and ended, the overload without a timeout gets the
        // lock.
        assertTrue(RenderLockManager.tryLock(lock));
        RenderLockManager.unlock(lock);
        assertFalse(lock.isLocked());
    }

    @Test
    void writtenBufferBecomesTheReadBuffer() {
        // Beginning a write flags new data, and endWriteFrame swaps the written buffer in as the
        // read buffer. With two buffers the next write goes to index 1 - first, and a second end
        // with no write in between leaves the read index unchanged.
        int first = RenderLockManager.beginWriteFrame();
        assertTrue(RenderLockManager.hasNewFrameData());
        RenderLockManager.endWriteFrame();
        assertEquals(first, RenderLockManager.getReadBufferIndex());
        assertFalse(RenderLockManager.hasNewFrameData());
        assertEquals(1 - first, RenderLockManager.beginWriteFrame());
        RenderLockManager.endWriteFrame();
        RenderLockManager.endWriteFrame(); // nothing written: no swap
        assertEquals(1 - first, RenderLockManager.getReadBufferIndex());
    }

    @Test
    void shaderCompileReportsSuccessAndFailure() {
        AtomicBoolean ran = new AtomicBoolean();
        // The guard runs the task and returns true; a task that throws gives false instead of
        // passing on the exception.
        assertTrue(ShaderCompileGuard.compileWithTimeout(() -> ran.set(true), "ok"));
        assertTrue(ran.get());
        assertFalse(ShaderCompileGuard.compileWithTimeout(() -> { throw new IllegalStateException("bad"); }, "broken"));
    }

    @Test
    void renderFrameSkipsAheadOnlyWhenMoreThanTwoBehind() {
        // Five submits leave the reader five frames behind, so acquiring jumps to frame 4, the one
        // before the newest. Two more submits add frames 6 and 7, which is not more than two ahead
        // of 5, so the next acquire takes 5, the frame right after 4.
        for (int i = 0; i < 5; i++) RenderStateGuard.submitFrame();
        assertEquals(4, RenderStateGuard.acquireRenderFrame(), "5 behind: jumps to the frame before the newest");
        RenderStateGuard.completeRenderFrame();
        RenderStateGuard.submitFrame();
        RenderStateGuard.submitFrame();
        assertEquals(5, RenderStateGuard.acquireRenderFrame(), "2 behind: no skip");
    }
}
