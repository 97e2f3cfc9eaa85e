/*
 * Wraps ReentrantLock acquisition with a timeout that logs and returns false instead of blocking,
 * and keeps a pair of buffer indices that are swapped under its own lock. A writer calls
 * beginWriteFrame to get the write index and mark data pending, then endWriteFrame to swap write
 * and read. Readers use getReadBufferIndex and hasNewFrameData without taking the lock. All index
 * state is static, so every caller shares one double buffer.
 */
package com.cyvitec.emergency;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 渲染锁超时保护 + 双缓冲索引管理。
 * <ul>
 *   <li>使用 {@link ReentrantLock#tryLock(long, TimeUnit)} 实现超时锁获取（默认 100ms）</li>
 *   <li>超时返回 false，由调用方降级为同步渲染</li>
 *   <li>维护读/写两个缓冲区索引，写入完成后交换</li>
 * </ul>
 */
public class RenderLockManager {

    private static final Logger LOGGER = LogManager.getLogger("Cyvitec/Emergency/Lock");


    /** 默认锁超时时间(ms) */
    private static final long DEFAULT_TIMEOUT_MS = 100;

    /** 双缓冲数量 */
    private static final int BUFFER_SIZE = 2;

    /** 缓冲区交换锁 */
    private static final ReentrantLock bufferLock = new ReentrantLock();

    /** 当前写入缓冲区索引 */
    private static volatile int writeBufferIndex = 0;

    /** 当前读取缓冲区索引 */
    private static volatile int readBufferIndex = 1;

    /** 是否需要切换缓存缓冲区 */
    private static volatile boolean bufferDirty = false;

    // -- 公共API ---------------------------------------------------------------------

    /**
     * 尝试完成一帧渲染前的锁获取（带超时保护）。
     * <p>
     * 典型用法：
     * <pre>
     *   if (RenderLockManager.tryLock(heavyRenderLock)) {
     *       try { ... } finally { RenderLockManager.unlock(heavyRenderLock); }
     *   } else {
     *       // 对应死锁风险，降级为同步渲染
     *       fallbackToSynchronousRender();
     *   }
     * </pre>
     *
     * @param lock 待获取的锁
     * @return 是否正常获取锁
     */
    public static boolean tryLock(ReentrantLock lock) {
        // Waits at most 100 ms.
        return tryLock(lock, DEFAULT_TIMEOUT_MS);
    }

    /**
     * 携带超时保护获取锁。
     *
     * @param lock    待获取的锁
     * @param timeoutMs 超时时间(毫秒)
     * @return 是否获得锁
     */
    public static boolean tryLock(ReentrantLock lock, long timeoutMs) {
        try {
            // A timeout or an interrupt returns false; in that case the caller must neither enter
            // the guarded section nor rely on holding the lock.
            if (lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
                return true;
            }
            LOGGER.warn("[Lock] 锁获取超时 ({}ms)，降级同步渲染", timeoutMs);
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt status that tryLock cleared when it threw, so the caller's
            // thread still sees the interrupt.
            Thread.currentThread().interrupt();
            LOGGER.warn("[Lock] 锁获取被中断，降级同步渲染");
            return false;
        }
    }

    /**
     * 安全的解锁操作。
     *
     * @param lock 持有的锁
     */
    public static void unlock(ReentrantLock lock) {
        try {
            // Unlocking only when the current thread holds the lock makes a call after a failed
            // tryLock a no-op instead of an IllegalMonitorStateException.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        } catch (Exception e) {
            LOGGER.error("[Lock] 释放锁异常: {}", e.getMessage());
        }
    }

    /**
     * 开始一帧渲染写入，标记缓冲区待交换。
     * <p>
     * 调用后，写入操作应向返回的索引对应缓冲区写入数据。
     * 渲染线程稍后通过 {@link #getReadBufferIndex()} 获取最新数据。
     *
     * @return 写入缓冲区索引(0 或 1)
     */
    public static int beginWriteFrame() {
        if (tryLock(bufferLock)) {
            try {
                bufferDirty = true;
                return writeBufferIndex;
            } finally {
                unlock(bufferLock);
            }
        }
        // 超时：仍然返回当前写入缓冲区,避免彻底卡死
        return writeBufferIndex;
    }

    /**
     * 完成当前帧的缓冲区交换，供消费者线程读取。
     */
    public static void endWriteFrame() {
        if (tryLock(bufferLock)) {
            try {
                // The swap keeps the indices a permutation of 0 and 1. Example: write 0 and read 1
                // become write 1 and read 0, and the next completed frame swaps them back.
                if (bufferDirty) {
                    int tmp = writeBufferIndex;
                    writeBufferIndex = readBufferIndex;
                    readBufferIndex = tmp;
                    bufferDirty = false;
                }
            } finally {
                unlock(bufferLock);
            }
        }
        // 超时：下一帧再交换,不阻塞渲染
    }

    /**
     * 获取渲染线程可安全读取的最新缓冲区索引。
     */
    public static int getReadBufferIndex() {
        return readBufferIndex;
    }

    /**
     * 当前缓冲区是否已更新(需要渲染线程拉取新数据)。
     */
    public static boolean hasNewFrameData() {
        // Read without the lock. It is true between a beginWriteFrame and the endWriteFrame that
        // swaps, and false after the swap.
        return bufferDirty;
    }
}
