/*
 * Owns one fixed-size pool of daemon threads for submod computation. start and shutdown are
 * synchronized and idempotent, and the pool field is volatile so the two getters can read it
 * without locking. Each reader copies the field to a local first, so a concurrent shutdown cannot
 * null it between the null check and the use.
 */
package com.cyvitec.engine.compute;

import com.cyvitec.config.ModConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 子mod计算线程池（线程数 = ModConfig.computeThreads，守护线程）。
 */
public class ComputeManager {

    private static final Logger LOGGER = LogManager.getLogger("CyvitecEngine/ComputeManager");
    private static volatile ThreadPoolExecutor pool;

    public static synchronized void start() {
        // A second start is a no-op, so the thread count is fixed until shutdown.
        if (pool != null) return;
        // Zero or negative config values still give a working pool, e.g. 0 becomes 1 thread.
        int threads = Math.max(1, ModConfig.computeThreads);
        AtomicInteger counter = new AtomicInteger();
        pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "Cyvitec-Compute-" + counter.incrementAndGet());
            // Daemon threads do not keep the JVM running if shutdown is never called.
            t.setDaemon(true);
            return t;
        });
        LOGGER.info("[Cyvitec] 计算线程池已启动: {} 线程", threads);
    }

    /** 可重复调用；安全模式下从未启动时为空操作 */
    public static synchronized void shutdown() {
        ExecutorService p = pool;
        if (p == null) return;
        pool = null;
        p.shutdownNow();
        LOGGER.info("[Cyvitec] 计算线程池已关闭");
    }

    public static int getPoolSize() {
        ThreadPoolExecutor p = pool;
        return p == null ? 0 : p.getCorePoolSize();
    }

    public static int getPendingTaskCount() {
        ThreadPoolExecutor p = pool;
        return p == null ? 0 : p.getQueue().size();
    }
}
