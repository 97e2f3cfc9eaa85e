/*
 * Preloads chunks around the client player in two phases, starting on the first tick the player is
 * in a level and stopping on the first tick they leave it. The burst phase builds batches of chunk
 * offsets in a diamond spiral around the player's start chunk and runs them on a thread pool sized
 * from a smoothed FPS. A watchdog thread ends that pool when the loaded count stops rising, and a
 * finalizer thread waits for it, reports the result and then starts the follow phase. The follow
 * phase rescans the four axis chunks of a band of rings around the player's current chunk on one
 * scheduled thread. Both phases share one duplicate record, a Bloom filter backed by a ring buffer
 * of packed coordinate keys, and the counters read by the public query methods.
 */
package com.cyvitec.world;

import com.cyvitec.config.ModConfig;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 世界区块预加载 — 两阶段
 *
 * ★ 第一阶段 BURST：
 * ★ 线程池按批并发请求玩家周围的区块，线程数按平滑FPS决定
 * ★ Bloom Filter + 环形缓冲去重，避免重复请求
 * ★ 看门狗：长时间无新区块加载时强制结束本阶段
 *
 * ★ 第二阶段 FOLLOW：
 * ★ 按FPS决定扫描间隔，周期性扫描玩家周围各环的轴向区块
 * ★ 请求缓冲过大时只保留玩家附近的区块并重建过滤器
 */
@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class ChunkPreloader {

    private static final Logger LOGGER = LogManager.getLogger("Cyvitec_Preloader");

    // ★ 全局开关 — 可由外部禁用
    public static boolean enabled = true;

    // ★ 配置 — 外部可调整
    public static int preloadRadius = 96;     // 预加载半径(区块)
    /**
     * Overwritten at each start with the configured value clamped to 1..MAX_THREADS; the burst
     * pool size itself comes from computeThreadCount.
     */
    public static int preloadThreads = 4;           // 突发线程数配置（实际线程数由computeThreadCount决定）
    /**
     * Used as the chunk count per burst task and per follow flush; getRecentLoadRate also
     * multiplies each timed batch by this size to turn batch times into chunks per second.
     */
    private static final int BATCH_SIZE = 8;        // 每批8区块
    // ★ Bloom Filter 构成 — 2²⁰ 位 = 128KB BitSet
    //   每个区块请求 2 个哈希位置 → 空间效率远优于 HashSet
    private static final int BUFFER_CAPACITY = 1 << 18;  // 环形缓冲 262144 条目
    /**
     * Must stay a power of two, because both hash functions mask with BLOOM_BITS - 1 to get a bit
     * index.
     */
    private static final int BLOOM_BITS = 1 << 20;       // ★ 128KB Bloom Filter (1048576位)
    /**
     * bloomHash1 and bloomHash2 apply these two multipliers in opposite order, with different
     * shifts, so a key maps to two different bit positions.
     */
    private static final long BLOOM_SEED_A = 1540483477L;  // ★ 哈希种子A
    private static final long BLOOM_SEED_B = 3782874213L;  // ★ 哈希种子B
    /**
     * Must stay a power of two, because the timing index is masked with RECENT_LOAD_WINDOW - 1.
     */
    private static final int RECENT_LOAD_WINDOW = 64;    // 跟踪最近64批加载耗时
    private static final int MAX_THREADS = 8;             // ★ 最大线程
    private static final int MIN_THREADS = 2;             // ★ 卡顿时的线程数
    private static final int FPS_SAMPLE_MS = 2000;       // FPS采样间隔(2秒)
    /**
     * The watchdog checks every 3 s and stops once more than 10 s have passed since the last rise,
     * so with no loads at all the check at 12 s is the first to end the burst.
     */
    private static final int BURST_TIMEOUT_SEC = 10;     // ★ 看门狗：无新加载10秒→强制结束
    private static final int WATCHDOG_INTERVAL_MS = 3000; // ★ 看门狗检查间隔

    // ★ 状态
    private static volatile boolean running = false;
    /**
     * Holds the previous tick's in-level state, so start and stop fire only on the tick where the
     * state changes.
     */
    private static volatile boolean wasInLevel = false;
    /**
     * Set by the burst finalizer to the value of running when the pool ends, so it stays false
     * when a stop came first.
     */
    private static volatile boolean burstDone = false;

    private static ExecutorService burstExecutor;
    private static ScheduledExecutorService followExecutor;
    /**
     * Volatile because the follow thread replaces it when it reschedules, while stopPreload reads
     * and cancels it on the client thread.
     */
    private static volatile ScheduledFuture<?> followFuture;

    // ★ 环形缓冲区 + BitSet布隆过滤
    private static final long[] requestBuffer = new long[BUFFER_CAPACITY]; // 环形缓冲
    /**
     * Counts writes without wrapping; each use masks it with BUFFER_CAPACITY - 1, and cleanupCache
     * resets it to the number of keys it keeps.
     */
    private static final AtomicInteger bufferHead = new AtomicInteger(0); // 缓冲区写指针
    private static final BitSet bloomFilter = new BitSet(BLOOM_BITS); // ★ 128KB布隆过滤器
    // ★ 进度追踪
    private static final AtomicInteger loadedCount = new AtomicInteger(0);       // 实际成功加载数（仅限getChunkNow确认存在）
    /**
     * Counts keys that trackRequest accepted as new in either phase; progress percent and ETA are
     * based on this, not on loadedCount.
     */
    private static final AtomicInteger requestedCount = new AtomicInteger(0);    // 原始扫描任务数
    /**
     * Set to spiralTotal(currentRadius) at start; the progress methods return 0 while it is 0.
     */
    private static volatile int totalChunks = 0;
    private static volatile int lastReportedTenPercent = -1;
    /**
     * Read by the finalizer messages and by getEstimatedProgressPercent for the elapsed time.
     */
    private static long startTime = 0;

    // ★ 跟踪状态
    private static volatile int lastCX = Integer.MIN_VALUE, lastCZ = Integer.MIN_VALUE;
    /**
     * Never below 8, since startPreload takes the larger of 8 and the configured radius.
     */
    private static volatile int currentRadius = 96;       // 当前半径
    private static volatile double playerVX = 0, playerVZ = 0;  // ★ 玩家移动速度(每次跟进扫描的区块位移)
    /**
     * Chunk position at the previous follow scan; the difference to the current chunk gives
     * playerVX and playerVZ.
     */
    private static volatile int lastTickPCX = Integer.MIN_VALUE;
    private static volatile int lastTickPCZ = Integer.MIN_VALUE;
    // ★ 环形加载时间统计
    private static final long[] recentLoadTimes = new long[RECENT_LOAD_WINDOW];
    /**
     * Grows without wrapping and is masked into the 64-slot recentLoadTimes ring; loadTimeCount
     * stops at 64, so getRecentLoadRate reads only slots already written.
     */
    private static volatile int loadTimeIndex = 0;
    private static volatile int loadTimeCount = 0;
    // ★ FPS自适应
    private static long lastFpsSampleTime = 0;
    /**
     * Reset to 60 at each start, so the burst pool size and the first follow interval use that
     * value until a sample pulls it down.
     */
    private static volatile int smoothedFps = 60;       // EMA平滑FPS
    private static volatile long lastProgressTimeMs = 0; // ★ 上一次有新加载的时间
    private static volatile int lastProgressCount = 0;   // ★ 上一次已加载数
    /**
     * Set only by the watchdog; it ends the watchdog loop and picks the warning log in the
     * finalizer.
     */
    private static volatile boolean burstTimedOut = false; // ★ 第一阶段是否因超时结束

    // ============================================================
    // 布隆过滤器(Bloom Filter) — 双哈希检测
    // ============================================================

    /** ★ 双哈希 — 第一哈希 */
    private static int bloomHash1(long key) {
        // Multiplies, folds the high half into the low bits, multiplies again, then keeps the low
        // 20 bits, giving an index in 0..1048575.
        long h = key * BLOOM_SEED_A;
        h ^= h >>> 33;
        h *= BLOOM_SEED_B;
        return (int)(h & (BLOOM_BITS - 1)); // 2²⁰ 掩码 = 0xFFFFF
    }

    /** ★ 双哈希 — 第二哈希 */
    private static int bloomHash2(long key) {
        // Same steps as bloomHash1 with the multipliers swapped and a 27-bit shift, so the two
        // positions of a key are set apart.
        long h = key * BLOOM_SEED_B;
        h ^= h >>> 27;
        h *= BLOOM_SEED_A;
        return (int)(h & (BLOOM_BITS - 1));
    }

    /** ★ 检查key是否可能在布隆过滤器中 (两个哈希位置都命中=可能存在, 任一未命中=肯定不在) */
    private static synchronized boolean bloomProbablyContains(long key) {
        // Both bits set means the key may have been added; either bit clear means it was not added
        // since the last clear.
        return bloomFilter.get(bloomHash1(key)) && bloomFilter.get(bloomHash2(key));
    }

    /** ★ 将key加入布隆过滤器 (设位) */
    private static synchronized void bloomPut(long key) {
        // These methods are static synchronized, so they share the class lock with startPreload
        // and stopPreload.
        bloomFilter.set(bloomHash1(key));
        bloomFilter.set(bloomHash2(key));
    }

    /** ★ 清空布隆过滤器 */
    private static synchronized void bloomClearAll() {
        bloomFilter.clear();
    }

    // ============================================================
    // ★ 去重检查 — 环形缓冲 + 布隆过滤器
    // ============================================================

    /**
     * 检查区块请求是否应该执行（去重 + 记录）
     * @return true=新区块，应执行请求; false=重复，跳过
     */
    private static boolean trackRequest(long key) {
        // 布隆过滤器快速检查 (O(1)常数时间)
        if (!bloomProbablyContains(key)) {
            // A filter miss is certain, so the key is recorded without scanning the buffer.
            bloomPut(key);
            // getAndIncrement gives each caller its own slot; after 262144 writes the mask wraps
            // and the oldest keys are overwritten.
            int idx = bufferHead.getAndIncrement() & (BUFFER_CAPACITY - 1);
            requestBuffer[idx] = key;
            return true;
        }
        // 布隆可能误判 → 精确检查环形缓冲中的全部记录
        int head = bufferHead.get();
        // Every recorded key is checked, so only a true Bloom false positive is accepted as new.
        for (int i = 0; i < Math.min(head, BUFFER_CAPACITY); i++) {
            // Walks from the newest slot back to the oldest; with head 3 it checks slots 2, 1 and
            // 0, and at most 262144 slots once the ring has wrapped.
            int idx = (head - 1 - i) & (BUFFER_CAPACITY - 1);
            if (requestBuffer[idx] == key) {
                return false; // 确实是重复
            }
        }
        // 最近记录中未找到 → 视为新区块
        bloomPut(key);
        int idx = bufferHead.getAndIncrement() & (BUFFER_CAPACITY - 1);
        requestBuffer[idx] = key;
        return true;
    }

    // ============================================================
    // FPS自适应
    // ============================================================

    /** ★ 采样FPS并更新 EMA 平滑值 (每tick调用，仅在采样间隔时计算) */
    private static void sampleFps() {
        long now = System.currentTimeMillis();
        // Recomputes only once 2000 ms have passed since the last sample; on other ticks
        // smoothedFps is left as it is.
        if (now - lastFpsSampleTime >= FPS_SAMPLE_MS) {
            // Called once per tick, so the call count is not a frame count: the game's own frame
            // rate is sampled. The EMA below uses integer division, so smoothed 60 with a sample of
            // 20 becomes (180+20)/4 = 50.
            int fps = Minecraft.getInstance().getFps();
            // EMA: 新样本权重0.25，旧值权重0.75
            smoothedFps = (smoothedFps == 0) ? fps : (smoothedFps * 3 + fps) / 4;
            lastFpsSampleTime = now;
        }
    }

    /** ★ 根据平滑FPS计算线程数 (至少1个线程) */
    private static int computeThreadCount() {
        // Bands: below 15 gives 1 thread, 15 to 24 gives 2, 25 to 39 gives 3, and higher gives
        // cores minus one clamped to 1..8. startPreload resets smoothedFps to 60 just before
        // calling this, so on a 4-core machine the burst pool gets 3 threads and on a 12-core one
        // it gets 8.
        int fps = smoothedFps;
        if (fps < 15) {
            // ★ 严重卡顿也保留1个线程
            return 1;
        } else if (fps < 25) {
            return MIN_THREADS; // 2线程
        } else if (fps < 40) {
            return 3;
        }
        // 正常运行：可用核心数-1（留一个给主线程）
        return Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, MAX_THREADS));
    }

    // ============================================================
    // 主循环 — 客户端tick事件
    // ============================================================

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Counts as in a level only when both level and player exist, so loading screens with a
        // level but no player don't start a preload.
        boolean inLevel = mc.level != null && mc.player != null;

        // ★ 每tick FPS采样（仅在窗口到达时计算）
        sampleFps();

        // The preload starts only on the transition into a level. enabled and both preload switches
        // are checked only at that moment.
        if (inLevel && !wasInLevel && enabled && ModConfig.chunkPreloadEnabled && ModConfig.enablePreload) {
            startPreload(mc);
        }
        // Leaving the level stops both phases whatever the switches say, so a preload already
        // running always ends.
        if (!inLevel && wasInLevel) {
            stopPreload();
        }
        // Must come after both checks, or the edge test would compare the new state with itself.
        wasInLevel = inLevel;
    }

    // ============================================================
    // 螺旋坐标编码
    // ============================================================

    /** ★ 区块总数公式: total = 1 + 2*r*(r+1) */
    private static int spiralTotal(int radius) {
        // Ring d of the diamond has 4d chunks, so the total is 1 + 4(1+…+r) = 1 + 2r(r+1); for r =
        // 96 that is 18625. The math is done in long and capped at Integer.MAX_VALUE.
        long t = 1L + 2L * radius * (radius + 1);
        return (int) Math.min(t, Integer.MAX_VALUE);
    }

    // ============================================================
    // 第一阶段：突发加载（多线程并发）
    // ============================================================

    private static synchronized void startPreload(Minecraft mc) {
        // The running guard plus the class lock make a second start a no-op until stopPreload
        // clears running.
        if (running) return;
        running = true;
        burstDone = false;

        // Floored like the game's chunk coordinates: x = -5.0 gives chunk -1.
        int cx = (int) Math.floor(mc.player.getX() / 16.0);
        int cz = (int) Math.floor(mc.player.getZ() / 16.0);
        // All four positions start at the burst center, so the first follow scan measures movement
        // and its ring band from where the burst began.
        lastCX = cx;
        lastCZ = cz;
        lastTickPCX = cx;
        lastTickPCZ = cz;
        // 每次开始时读取玩家设置的半径和线程数; the radius is at least 8 whatever it is set to.
        preloadRadius = ModConfig.chunkPreloadRadius;
        preloadThreads = Math.max(1, Math.min(ModConfig.chunkPreloadThreads, MAX_THREADS));
        currentRadius = Math.max(8, preloadRadius);

        Level level = mc.level;
        // For the minimum radius of 8 this is 145 chunks.
        totalChunks = spiralTotal(currentRadius);

        // ★ 重置状态
        loadedCount.set(0);
        requestedCount.set(0);
        // The ring and the filter are reset together, so duplicate checks start empty for this
        // session.
        bufferHead.set(0);
        Arrays.fill(requestBuffer, 0L);
        bloomFilter.clear();
        loadTimeCount = 0;
        loadTimeIndex = 0;
        Arrays.fill(recentLoadTimes, 0L);
        lastReportedTenPercent = -1;
        startTime = System.currentTimeMillis();
        // Also feeds computeThreadCount below, so the pool size does not depend on frame rates
        // sampled before the level was entered.
        smoothedFps = 60; // 乐观默认值
        playerVX = 0; playerVZ = 0;

        LOGGER.info("Preload START ({},{}) r={} total={}", cx, cz, currentRadius, totalChunks);
        // Sent directly because startPreload runs from the tick handler on the client thread,
        // unlike the finalizer's message.
        mc.player.sendSystemMessage(Component.literal(
            "\u00a77[Cyvitec] \u533a\u5757\u9884\u52a0\u8f7d\u5f00\u59cb (" + totalChunks + " chunks)"));

        // ★ 构建优先级分组
        int threads = computeThreadCount();
        ChunkBatch[] batches = buildPriorityBatches(cx, cz, currentRadius, BATCH_SIZE);

        // Daemon threads don't keep the JVM alive, and the priority sits one step below normal.
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, "Cyvitec-Burst");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        };

        burstExecutor = Executors.newFixedThreadPool(threads, factory);
        ExecutorService pool = burstExecutor; // stopPreload 可能把字段置 null
        // Reset before the watchdog and finalizer start, because both read it.
        burstTimedOut = false;
        for (ChunkBatch batch : batches) {
            // One task per batch; at radius 96 the 18625 chunks make 2329 tasks queued at once.
            pool.submit(new BurstTask(level, cx, cz, batch));
        }

        // ★ 看门狗 — 超过10秒无新加载自动结束第一阶段
        lastProgressTimeMs = System.currentTimeMillis();
        lastProgressCount = 0;
        // Runs until it times out or the pool terminates, waking every 3 s; an interrupt ends it.
        Thread watchdog = new Thread(() -> {
            while (!burstTimedOut && !pool.isTerminated()) {
                try { Thread.sleep(WATCHDOG_INTERVAL_MS); } catch (InterruptedException e) { return; }
                int current = loadedCount.get();
                // Compares against loadedCount, which grows only when getChunkNow finds a chunk,
                // so many skipped requests still count as no progress.
                if (current > lastProgressCount) {
                    lastProgressCount = current;
                    lastProgressTimeMs = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - lastProgressTimeMs > BURST_TIMEOUT_SEC * 1000L) {
                    LOGGER.error("[Preload] \u8d85\u65f6\uff01{} \u79d2\u65e0\u65b0\u533a\u5757\u52a0\u8f7d (loaded={})\uff0c\u5f3a\u5236\u7ed3\u675f\u9884\u52a0\u8f7d",
                        BURST_TIMEOUT_SEC, current);
                    burstTimedOut = true;
                    // shutdownNow interrupts running tasks and drops queued ones; BurstTask checks
                    // the interrupt flag before every chunk.
                    pool.shutdownNow();
                    break;
                }
            }
        }, "Cyvitec-Watchdog");
        watchdog.setDaemon(true);
        watchdog.start();

        // shutdown() blocks new submissions, but batches already queued still run. The finalizer
        // waits on its own thread, outside the pool. The wait is capped at 300 seconds.
        pool.shutdown();
        Thread finalizer = new Thread(() -> {
            try {
                // Returns on termination, after 300 s, or on interrupt; the code after it runs in
                // every case.
                pool.awaitTermination(300, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // 已被 stopPreload 停止（离开世界）则不标记完成
            burstDone = running;
            // ★ 关键：验证真实区块加载数，取不到时用跟踪数
            int realLoaded = getRealLoadedChunkCount(mc);
            int trackedLoaded = loadedCount.get();
            // A result of 0 or -1 means neither the server count nor the reflected count was
            // usable, so the tracked count is used.
            if (realLoaded <= 0) {
                realLoaded = trackedLoaded;
            }
            String status = burstTimedOut ? "\u8d85\u65f6\u7ed3\u675f" : "Burst DONE";
            if (burstTimedOut) {
                LOGGER.warn("[Preload] {}\uff1atracked={} real={} total={} elapsed={}s",
                    status, trackedLoaded, realLoaded, totalChunks,
                    (System.currentTimeMillis() - startTime) / 1000.0);
            } else {
                LOGGER.info("[Preload] {}\uff1atracked={} real={} total={} elapsed={}s",
                    status, trackedLoaded, realLoaded, totalChunks,
                    (System.currentTimeMillis() - startTime) / 1000.0);
            }
            try {
                // The instance and its player are fetched again because the player may have left
                // during the wait; the executed lambda checks the player once more before sending.
                Minecraft mc2 = Minecraft.getInstance();
                if (mc2.player != null) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    String msg;
                    // Both counts at zero pick the first message; otherwise the message carries
                    // the chosen loaded count, the total and the elapsed seconds.
                    if (realLoaded == 0 && trackedLoaded == 0) {
                        msg = "\u00a7c[Cyvitec] \u533a\u5757\u9884\u52a0\u8f7d\u5f02\u5e38 \u00a77(0 chunks, \u53ef\u80fd\u88ab\u670d\u52a1\u5668\u9650\u901f)";
                    } else {
                        msg = "\u00a7a[Cyvitec] \u533a\u5757\u9884\u52a0\u8f7d\u5b8c\u6210 \u00a77(" + realLoaded + "/"
                            + totalChunks + " chunks, " + String.format("%.1f", elapsed / 1000.0) + "s)";
                    }
                    // 聊天只在客户端线程上改动
                    mc2.execute(() -> {
                        if (mc2.player != null) mc2.player.sendSystemMessage(Component.literal(msg));
                    });
                }
            } catch (Exception ignored) {}
            // Called after a timeout as well; startFollowMode returns at once if stopPreload has
            // cleared running.
            startFollowMode();
        }, "Cyvitec-BurstDone");
        finalizer.setDaemon(true);
        finalizer.start();
    }

    // ============================================================
    // ★ 方向优先级排序
    // ============================================================

    /**
     * 将区块按移动方向优先级分组。
     * 前进方向上的区块排在前面，后退方向排在后面。
     */
    private static ChunkBatch[] buildPriorityBatches(int cx, int cz, int radius, int batchSize) {
        int total = spiralTotal(radius);
        // Flat pairs: entry 2i holds dx and 2i+1 holds dz of spiral index i.
        int[] offsets = new int[total * 2];
        int[] coords = new int[2];

        // ★ 先计算所有坐标偏移
        for (int i = 0; i < total; i++) {
            spiralToCoord(i, coords);
            offsets[i * 2] = coords[0];
            offsets[i * 2 + 1] = coords[1];
        }

        // ★ 如果玩家在移动，计算移动方向并排序
        double vx = playerVX, vz = playerVZ;
        double speed = Math.sqrt(vx * vx + vz * vz);
        // Below a speed of 0.01 chunks per scan the order stays the plain spiral, nearest rings
        // first.
        if (speed > 0.01) {
            // 归一化方向
            double nvx = vx / speed, nvz = vz / speed;

            // ★ 按与移动方向的点积和距离排序偏移
            Integer[] indices = new Integer[total];
            for (int i = 0; i < total; i++) indices[i] = i;
            // The score is 0.7·dot/maxDist − 0.3·dist/maxDist. With radius 10 (maxDist 15) and
            // movement along +x, offset (5,0) scores 0.233 − 0.1 = 0.133 and (−5,0) scores −0.233
            // − 0.1 = −0.333, so forward chunks come first. Arrays.sort on objects is stable, so
            // equal scores keep spiral order.
            Arrays.sort(indices, (a, b) -> {
                int dx_a = offsets[a * 2], dz_a = offsets[a * 2 + 1];
                int dx_b = offsets[b * 2], dz_b = offsets[b * 2 + 1];
                // 位移向量与归一化移动方向的点积
                double dotA = dx_a * nvx + dz_a * nvz;
                double dotB = dx_b * nvx + dz_b * nvz;
                // 前进方向(dot>0)优先 + 近距离优先
                double distA = Math.sqrt(dx_a * dx_a + dz_a * dz_a);
                double distB = Math.sqrt(dx_b * dx_b + dz_b * dz_b);
                // 综合评分：方向优先(0.7) + 距离优先(0.3)
                double maxDist = radius * 1.5;
                double scoreA = (dotA / maxDist) * 0.7 - (distA / maxDist) * 0.3;
                double scoreB = (dotB / maxDist) * 0.7 - (distB / maxDist) * 0.3;
                return Double.compare(scoreB, scoreA); // 高分优先
            });

            // 重新打包为按优先级排序的批次
            int[] sortedOffsets = new int[total * 2];
            for (int i = 0; i < total; i++) {
                int src = indices[i];
                sortedOffsets[i * 2] = offsets[src * 2];
                sortedOffsets[i * 2 + 1] = offsets[src * 2 + 1];
            }

            // Ceiling division: 145 chunks in batches of 8 give 19 batches, the last with 1 chunk.
            int batchCount = (total + batchSize - 1) / batchSize;
            ChunkBatch[] batches = new ChunkBatch[batchCount];
            for (int i = 0; i < batchCount; i++) {
                int from = i * batchSize;
                int to = Math.min(from + batchSize, total);
                int count = to - from;
                int[] batchOffsets = new int[count * 2];
                System.arraycopy(sortedOffsets, from * 2, batchOffsets, 0, count * 2);
                batches[i] = new ChunkBatch(batchOffsets, count);
            }
            return batches;
        }

        // 无移动方向 → 螺旋顺序
        int batchCount = (total + batchSize - 1) / batchSize;
        ChunkBatch[] batches = new ChunkBatch[batchCount];
        for (int i = 0; i < batchCount; i++) {
            int from = i * batchSize;
            int to = Math.min(from + batchSize, total);
            int count = to - from;
            int[] batchOffsets = new int[count * 2];
            System.arraycopy(offsets, from * 2, batchOffsets, 0, count * 2);
            batches[i] = new ChunkBatch(batchOffsets, count);
        }
        return batches;
    }

    // ============================================================
    // 第二阶段：跟进扫描
    // ============================================================

    private static void startFollowMode() {
        if (!running) return;

        LOGGER.info("Follow mode started (adaptive interval)");

        // One daemon thread at minimum priority runs every follow scan, so scans never overlap.
        followExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Cyvitec-Follow");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });

        // ★ 首轮扫描后按当前FPS确定间隔，取消首个任务并以该间隔重新调度
        followFuture = followExecutor.scheduleWithFixedDelay(() -> {
            try {
                followScan();
                long interval = computeFollowInterval();
                if (followFuture != null) {
                    // cancel(false) doesn't interrupt, so the run doing the cancelling finishes
                    // normally.
                    followFuture.cancel(false);
                    followFuture = followExecutor.scheduleWithFixedDelay(() -> {
                        // The catch keeps the schedule alive, since an exception thrown out of a
                        // fixed-delay task ends its later runs.
                        try { followScan(); } catch (Exception ignored) {}
                    }, interval, interval, TimeUnit.MILLISECONDS);
                }
            } catch (Exception ignored) {}
        }, 200, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * ★ FPS自适应跟进间隔
     * 流畅(60+): 100ms
     * 卡顿(15-): 1000ms
     */
    private static long computeFollowInterval() {
        // A smoothed FPS of 50 gives 200 ms, 30 gives 300 ms.
        int fps = smoothedFps;
        if (fps < 15) return 1000; // ★ 严重卡顿：1秒/轮
        if (fps < 25) return 500;  // 卡顿：500ms/轮，降频
        if (fps < 40) return 300;  // 偏慢：300ms/轮，适度降频
        if (fps < 60) return 200;  // 正常：200ms/轮
        return 100;                 // 流畅：100ms/轮
    }

    /**
     * 跟进扫描 — 逐环扫描玩家周围四个轴向上的区块
     *
     * ★ 玩家移动时按移动方向排序每环的四个方向
     * ★ 跳过身后且距离过远的陈旧请求
     */
    private static void followScan() {
        if (!running) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        int pcx = (int) Math.floor(mc.player.getX() / 16.0);
        int pcz = (int) Math.floor(mc.player.getZ() / 16.0);

        // ★ 计算玩家移动速度 (两次扫描间的区块位移)
        playerVX = pcx - lastTickPCX;
        playerVZ = pcz - lastTickPCZ;
        lastTickPCX = pcx;
        lastTickPCZ = pcz;

        // ★ 定期清理陈旧缓存（约每5秒一次）
        if (System.currentTimeMillis() % 5000 < 100) {
            cleanupCache(pcx, pcz);
        }

        int r = currentRadius;
        // The band starts 4 rings inside the distance moved since the last scan and spans 17
        // rings: standing still gives rings 1..17, a 10-chunk move gives 6..22. If lastCX still
        // holds Integer.MIN_VALUE, distanceChunk returns 9999 and no ring falls inside the radius.
        int scanRingStart = Math.max(1, distanceChunk(pcx, pcz, lastCX, lastCZ) - 4);
        int scanRingEnd = Math.min(r, scanRingStart + 16);

        // Reused for every flush; only the first batchCount entries are valid.
        long[] batch = new long[BATCH_SIZE];
        int batchCount = 0;
        int loaded = 0;

        for (int d = scanRingStart; d <= scanRingEnd && d <= r; d++) {
            // ★ 方向优先：每环按移动方向排序
            int[][] dirs = new int[][]{{d, 0}, {-d, 0}, {0, d}, {0, -d}};
            if (Math.abs(playerVX) > 0.01 || Math.abs(playerVZ) > 0.01) {
                sortDirsByPriority(dirs, playerVX, playerVZ);
            }

            for (int[] dir : dirs) {
                int cx = pcx + dir[0];
                int cz = pcz + dir[1];
                // cx goes in the high 32 bits and cz in the low 32 bits; the mask stops a negative
                // cz from filling the high bits, so (1, −1) packs to 0x00000001FFFFFFFF.
                long key = ((long) cx << 32) | (cz & 0xFFFFFFFFL);

                // ★ 陈旧请求检测：区块在运动反方向且超出半径一半时跳过
                if (isStaleRequest(pcx, pcz, cx, cz)) continue;

                if (trackRequest(key)) {
                    requestedCount.incrementAndGet();
                    batch[batchCount++] = key;
                    if (batchCount >= BATCH_SIZE) {
                        // A full batch is flushed at once; the rest is flushed after the loop.
                        loaded += processBatch(mc.level, batch, batchCount);
                        batchCount = 0;
                    }
                }
            }
        }

        if (batchCount > 0) {
            loaded += processBatch(mc.level, batch, batchCount);
        }

        if (loaded > 0) loadedCount.addAndGet(loaded);
        // Stored after the scan, so the next ring band is based on the move since this one.
        lastCX = pcx;
        lastCZ = pcz;
    }

    /** ★ 根据速度方向对偏移量排序 */
    private static void sortDirsByPriority(int[][] dirs, double vx, double vz) {
        // With no movement the order is left unchanged.
        double speed = Math.sqrt(vx * vx + vz * vz);
        if (speed < 0.01) return;
        double nvx = vx / speed, nvz = vz / speed;
        // Each element swaps at most once with the first earlier element of lower dot, so this is
        // not a full sort. Moving along +x, (d,0),(−d,0),(0,d),(0,−d) becomes
        // (d,0),(0,d),(0,−d),(−d,0): forward first, backward last.
        for (int i = 1; i < dirs.length; i++) {
            double dotI = dirs[i][0] * nvx + dirs[i][1] * nvz;
            for (int j = 0; j < i; j++) {
                double dotJ = dirs[j][0] * nvx + dirs[j][1] * nvz;
                if (dotI > dotJ) {
                    int[] tmp = dirs[i]; dirs[i] = dirs[j]; dirs[j] = tmp;
                    break;
                }
            }
        }
    }

    /** ★ 判断请求是否「陈旧」（玩家已走远） */
    private static boolean isStaleRequest(int pcx, int pcz, int cx, int cz) {
        // Manhattan distance, matching the diamond rings of the spiral.
        int dist = Math.abs(cx - pcx) + Math.abs(cz - pcz);
        double vx = playerVX, vz = playerVZ;
        double speed = Math.sqrt(vx * vx + vz * vz);
        if (speed > 0.1) {
            // 区块在运动方向的反侧且距离超过半径一半 → 陈旧
            double dot = (cx - pcx) * vx + (cz - pcz) * vz;
            // Integer division: radius 96 gives 48, so a chunk behind the player at Manhattan
            // distance 49 or more is skipped. With zero velocity nothing is stale.
            if (dot < 0 && dist > currentRadius / 2) return true; // 身后且太远
        }
        return false;
    }

    /** 执行批量区块加载，返回实际加载成功的数量 */
    private static int processBatch(Level level, long[] batch, int count) {
        final long batchStart = System.currentTimeMillis();
        int loaded = 0;
        for (int i = 0; i < count; i++) {
            // The arithmetic shift recovers the signed cx from the high half, and the int cast
            // keeps the low 32 bits as cz.
            int cx = (int)(batch[i] >> 32);
            int cz = (int)batch[i];
            try {
                ChunkAccess ca = level.getChunkSource().getChunkNow(cx, cz);
                if (ca == null) {
                    // When the chunk is not yet present, a block-state read at its center, y 80,
                    // is made before looking again.
                    level.getBlockState(new BlockPos(cx * 16 + 8, 80, cz * 16 + 8));
                }
                // A chunk counts as loaded only if this second lookup finds it.
                ca = level.getChunkSource().getChunkNow(cx, cz);
                if (ca != null) loaded++;
            } catch (Exception ignored) {
            }
        }
        long elapsed = System.currentTimeMillis() - batchStart;
        // The mask wraps the ever-growing index into the 64 timing slots.
        int idx = (loadTimeIndex++) & (RECENT_LOAD_WINDOW - 1);
        recentLoadTimes[idx] = elapsed;
        if (loadTimeCount < RECENT_LOAD_WINDOW) loadTimeCount++;
        return loaded;
    }

    /** 两个区块坐标之间的欧氏距离 */
    private static int distanceChunk(int x1, int z1, int x2, int z2) {
        // The Integer.MIN_VALUE sentinel from a reset gives a large distance instead of a computed
        // one.
        if (x2 == Integer.MIN_VALUE) return 9999;
        // Squares are taken in double so large coordinate differences don't overflow int; the
        // result is truncated, so (0,0) to (3,4) gives 5 and (0,0) to (1,1) gives 1.
        return (int) Math.sqrt((double)(x1 - x2) * (x1 - x2) + (double)(z1 - z2) * (z1 - z2));
    }

    /**
     * ★ 清理陈旧缓存 — 写指针达到50000后触发
     * 注意：布隆过滤器无法选择性清除，只能全部清除重建
     */
    private static void cleanupCache(int pcx, int pcz) {
        int head = bufferHead.get();
        // Runs only once 50000 keys have been recorded since the last reset or cleanup.
        if (head < 50000) return;
        // 重建布隆：只保留玩家附近的区块key
        int keep = currentRadius + 32;
        int newHead = 0;
        // Kept keys are moved to the front in slot order; newHead never passes i, so a write never
        // overwrites a slot still to be read.
        for (int i = 0; i < Math.min(head, BUFFER_CAPACITY); i++) {
            long key = requestBuffer[i];
            int cx = (int)(key >> 32), cz = (int)(key);
            if (Math.abs(cx - pcx) <= keep && Math.abs(cz - pcz) <= keep) {
                requestBuffer[(newHead++) & (BUFFER_CAPACITY - 1)] = key;
            }
        }
        // 清空重建
        bloomFilter.clear();
        for (int i = 0; i < Math.min(newHead, BUFFER_CAPACITY); i++) {
            bloomPut(requestBuffer[i]);
        }
        // Later writes continue right after the kept keys.
        bufferHead.set(newHead);
    }

    // ============================================================
    // 停止
    // ============================================================

    private static synchronized void stopPreload() {
        // Cleared first, so burst tasks and follow scans stop at their next check of running.
        running = false;
        burstDone = false;
        if (followFuture != null) {
            followFuture.cancel(false);
            followFuture = null;
        }
        if (followExecutor != null) {
            // shutdownNow on both executors interrupts running work and drops queued tasks.
            followExecutor.shutdownNow();
            followExecutor = null;
        }
        if (burstExecutor != null) {
            burstExecutor.shutdownNow();
            burstExecutor = null;
        }
        // Loaded and requested counts and totalChunks are not reset here, so the getters keep the
        // last session's values until the next start.
        bufferHead.set(0);
        Arrays.fill(requestBuffer, 0);
        bloomFilter.clear();
        lastCX = Integer.MIN_VALUE;
        lastCZ = Integer.MIN_VALUE;
        playerVX = 0; playerVZ = 0;
        loadTimeCount = 0;
        loadTimeIndex = 0;
    }

    // ============================================================
    // 工具方法
    // ============================================================

    /** ★ 螺旋序号转换为坐标偏移 */
    private static void spiralToCoord(int index, int[] out) {
        // Index 0 is the center chunk.
        if (index == 0) { out[0] = 0; out[1] = 0; return; }
        // spiralTotal(r) is about 2r², so sqrt(index/2) estimates the ring; the two loops correct
        // it to the smallest r with spiralTotal(r) > index.
        int r = (int) Math.sqrt(index * 0.5);
        if (r < 1) r = 1;
        while (spiralTotal(r) <= index) r++;
        while (r > 1 && spiralTotal(r - 1) > index) r--;
        // p is the position within ring r, from 0 to 4r−1, with r chunks on each of the four
        // sides.
        int layerStart = spiralTotal(r - 1);
        int p = index - layerStart;
        int sideLen = r;
        int dx, dz;
        // 沿菱形 |dx|+|dz| = r 走一圈: (r,0) → (0,r) → (-r,0) → (0,-r)
        if (p < sideLen) { dx = r - p; dz = p; }
        else if (p < 2 * sideLen) { dx = -(p - sideLen); dz = r - (p - sideLen); }
        else if (p < 3 * sideLen) { dx = -r + (p - 2 * sideLen); dz = -(p - 2 * sideLen); }
        else { dx = p - 3 * sideLen; dz = -r + (p - 3 * sideLen); }
        // Index 1 gives ring 1, p 0, offset (1,0); index 5 gives ring 2, p 0, offset (2,0); index
        // 7 gives ring 2, p 2, offset (0,2).
        out[0] = dx;
        out[1] = dz;
    }

    // ============================================================
    // BurstTask — 突发加载线程
    // ============================================================

    private static class BurstTask implements Runnable {
        /**
         * Level and center are captured at start; batch offsets are relative to that center, not
         * to the player's later position.
         */
        private final Level level;
        private final int centerX, centerZ;
        private final ChunkBatch batch;

        BurstTask(Level level, int cx, int cz, ChunkBatch batch) {
            this.level = level;
            this.centerX = cx;
            this.centerZ = cz;
            this.batch = batch;
        }

        @Override
        public void run() {
            // Returns at once if the preload stopped or the pool was shut down while this task
            // waited in the queue.
            if (!running || Thread.currentThread().isInterrupted()) return;

            long batchStart = System.currentTimeMillis();
            int localLoaded = 0;

            for (int i = 0; i < batch.count && running && !Thread.currentThread().isInterrupted(); i++) {
                int cx = centerX + batch.offsets[i * 2];
                int cz = centerZ + batch.offsets[i * 2 + 1];
                long key = ((long) cx << 32) | (cz & 0xFFFFFFFFL);

                // The center stands in for the player position, so this uses the burst's start
                // chunk with the current playerVX and playerVZ.
                if (isStaleRequest(centerX, centerZ, cx, cz)) continue;
                if (trackRequest(key)) {
                    requestedCount.incrementAndGet();
                    try {
                        // Unlike processBatch, the second lookup is made only when the first one
                        // found nothing.
                        ChunkAccess ca = level.getChunkSource().getChunkNow(cx, cz);
                        if (ca == null) {
                            level.getBlockState(new BlockPos(cx * 16 + 8, 80, cz * 16 + 8));
                            ca = level.getChunkSource().getChunkNow(cx, cz);
                        }
                        if (ca != null) localLoaded++;
                    } catch (Exception ignored) {
                    }
                }
            }

            // Time is recorded even when every chunk was skipped as stale or duplicate.
            long elapsed = System.currentTimeMillis() - batchStart;
            int idx = (loadTimeIndex++) & (RECENT_LOAD_WINDOW - 1);
            recentLoadTimes[idx] = elapsed;
            if (loadTimeCount < RECENT_LOAD_WINDOW) loadTimeCount++;

            if (localLoaded > 0) {
                loadedCount.addAndGet(localLoaded);
            }

            // Called after each task, so progress lines follow requestedCount as batches finish.
            reportProgressIfNeeded();
        }
    }

    // ============================================================
    // ChunkBatch — 批次数据容器
    // ============================================================

    private static class ChunkBatch {
        /**
         * Flat pairs of dx and dz; count is the number of pairs, not the array length.
         */
        final int[] offsets;
        final int count;
        ChunkBatch(int[] offsets, int count) {
            this.offsets = offsets;
            this.count = count;
        }
    }

    // ============================================================
    // 进度报告
    // ============================================================

    private static void reportProgressIfNeeded() {
        // Based on requests accepted, not chunks found loaded.
        int done = requestedCount.get();
        int total = totalChunks;
        if (total <= 0) return;

        // Whole tenths: 4000 of 18625 gives 40000 / 18625 = 2, logged as 20%.
        int tenPct = done * 10 / total;
        if (tenPct > lastReportedTenPercent) {
            lastReportedTenPercent = tenPct;
            double rate = getRecentLoadRate();
            // ETA divides the remaining requests by the recent rate, and is 0 when no rate is
            // known yet.
            double eta = rate > 0 ? (total - done) / rate : 0;
            LOGGER.info("Burst {}% ({}/{}) rate={} chunks/s eta={}s",
                tenPct * 10, done, total, String.format("%.1f", rate), String.format("%.1f", eta));
        }
    }

    private static double getRecentLoadRate() {
        // Zero until some batch time has been recorded since the last reset.
        if (loadTimeCount == 0) return 0.0;
        long totalTime = 0;
        int batchesProcessed = 0;
        for (int i = 0; i < loadTimeCount; i++) {
            // Zero-millisecond batches are left out, since they add no time to the sum.
            if (recentLoadTimes[i] > 0) {
                totalTime += recentLoadTimes[i];
                batchesProcessed++;
            }
        }
        if (totalTime == 0 || batchesProcessed == 0) return 0.0;
        // Ten batches totalling 500 ms give 10 × 8 × 1000 / 500 = 160 chunks per second, counting
        // each timed batch as full.
        return batchesProcessed * BATCH_SIZE * 1000.0 / totalTime;
    }

    // ============================================================
    // 公开查询
    // ============================================================

    public static boolean isRunning() { return running || burstDone; }
    /**
     * Integer percent of requests over the total, capped at 100: 9313 of 18625 gives 50.
     */
    public static int getProgressPercent() {
        int t = totalChunks;
        return t > 0 ? Math.min(100, requestedCount.get() * 100 / t) : 0;
    }

    /** ★ 预估进度 — 结合实测加载速率与已用时间 */
    public static double getEstimatedProgressPercent() {
        int t = totalChunks;
        if (t <= 0) return 0.0;
        double rate = getRecentLoadRate(); // chunks/s
        // With no measured rate it returns the scanned percentage.
        if (rate <= 0) return getProgressPercent(); // 无历史数据，用已扫描数
        // 预估已完成数 = 已用秒数 × 速率
        double elapsed = (System.currentTimeMillis() - startTime) / 1000.0;
        // Elapsed seconds times the rate; 30 s at 160 chunks per second gives 4800, about 25.8% of
        // 18625.
        double estimated = elapsed * rate;
        // 取实际进度和预估进度中较大的
        double estimatedPct = Math.min(100.0, estimated / t * 100.0);
        // Takes whichever is higher, so the shown progress never falls below the scanned
        // percentage.
        return Math.max(estimatedPct, getProgressPercent());
    }

    /** ★ 预估剩余时间(秒) */
    public static double getEstimatedTimeRemaining() {
        int t = totalChunks;
        int done = requestedCount.get();
        double rate = getRecentLoadRate();
        // Returns 0 when no rate is known or all requests are already made.
        if (rate <= 0 || done >= t) return 0;
        return (t - done) / rate;
    }

    public static int getLoadedCount() { return loadedCount.get(); }
    public static int getTotalCount() { return totalChunks; }
    public static int getRequestedCount() { return requestedCount.get(); }
    public static boolean isBurstDone() { return burstDone; }
    public static int getCurrentFps() { return smoothedFps; }
    /**
     * Speed in chunks per follow scan, not per second.
     */
    public static double getPlayerSpeed() { return Math.sqrt(playerVX * playerVX + playerVZ * playerVZ); }

    // ★ 反射字段缓存
    private static Field storageField = null;
    /**
     * Found once and cached for later calls.
     */
    private static Field chunkCountField = null;
    /**
     * Once set, the reflection path is skipped for the rest of the run.
     */
    private static boolean chunkCountReflectionFailed = false;

    /**
     * ★ 获取真实已加载区块数 — 优先通过集成服务器，否则反射访问ClientChunkCache.Storage.chunkCount
     * @return 真实加载的区块数，失败返回-1
     */
    private static int getRealLoadedChunkCount(Minecraft mc) {
        // The integrated server's count is summed over all its levels and used only when above 0;
        // any exception falls through to the reflection path.
        try {
            // ★ 方案1：通过集成服务器直接获取（不依赖反射）
            MinecraftServer server = mc.getSingleplayerServer();
            if (server != null) {
                int total = 0;
                for (ServerLevel sl : server.getAllLevels()) {
                    total += sl.getChunkSource().getLoadedChunksCount();
                }
                if (total > 0) return total;
            }
        } catch (Exception ignored) {}

        // ★ 方案2：反射 ClientChunkCache.Storage.chunkCount（失败后不再尝试）
        if (!chunkCountReflectionFailed) {
            try {
                if (storageField == null) {
                    // Fields are looked up once by name and cached; any exception here sets the
                    // failure flag and returns -1.
                    storageField = ClientChunkCache.class
                        .getDeclaredField("storage");
                    storageField.setAccessible(true);
                }
                Object storage = storageField.get(mc.level.getChunkSource());
                // A null storage returns -1 without setting the failure flag, so the next call
                // tries again.
                if (storage == null) return -1;
                if (chunkCountField == null) {
                    chunkCountField = storage.getClass().getDeclaredField("chunkCount");
                    chunkCountField.setAccessible(true);
                }
                return chunkCountField.getInt(storage);
            } catch (Exception e) {
                chunkCountReflectionFailed = true;
                return -1;
            }
        }
        return -1;
    }
}
