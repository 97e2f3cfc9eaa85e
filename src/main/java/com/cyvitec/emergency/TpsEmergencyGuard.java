/*
 * Watches the game's tick rate on the client and switches into a low render distance mode when it
 * drops below the configured threshold. Static fields carry all state from one tick to the next.
 * On each client tick with a world and player present, a counter lets the check run once every 20
 * ticks, and only after 45 wall-clock seconds have passed since the first in-world tick. Entering
 * the mode saves the current render distance, lowers it, and may post a chat warning limited to
 * once per five seconds. Leaving the mode takes three checks in a row above threshold plus 5, and
 * it restores the saved distance.
 */
package com.cyvitec.emergency;

import com.cyvitec.config.ModConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TPS 紧急保护管理器 —— 客户端节电模式
 *
 * <p>要点：
 *   <ul>
 *     <li>TPS 低于配置阈值时，强制降低视距至安全下限</li>
 *     <li>冷启动保护：加入世界后 45 秒内不触发，避免启动时误判</li>
 *     <li>提示防抖：触发时 5 秒内不重复弹出提示，避免刷屏</li>
 *   </ul>
 */

@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class TpsEmergencyGuard {

    private static final Logger LOGGER = LogManager.getLogger("Cyvitec/Emergency/TPS");

    /** 检测间隔（ticks） */
    private static final int CHECK_INTERVAL = 20;
    /** TPS 恢复安全缓冲 —— 需连续稳定 3 秒才退出省电模式 */
    private static final int RECOVERY_STABLE_TICKS = 60;
    /** 省电模式目标视距 */
    private static final int EMERGENCY_DISTANCE = 4;
    /** 省电模式视距下限（硬编码最小安全阈值） */
    private static final int EMERGENCY_DISTANCE_HARD_MIN = 4;
    /** 冷启动保护——世界加入后前 45 秒不会触发省电模式 */
    private static final int COLD_START_TICKS = 900; // 45秒 * 20 ticks/s
    /** 台词弹出防抖时间——锁定 5 秒内不弹出 */
    private static final long WARNING_COOLDOWN_MS = 5000L;

    private static final Component MSG_EMERGENCY = Component.literal(
        "⚠️ 服务器逻辑过载，Cyvitec 已自动切入节能渲染模式");

    /** 当前是否处于紧急节电模式 */
    private static volatile boolean emergencyMode = false;

    /** 检测计数器 */
    private static int tickCounter = 0;
    /** 恢复稳定计数器 */
    private static int stableCounter = 0;

    /** 进入模式前的原始视距 */
    private static int savedRenderDistance = -1;

    /** 世界加入时刻（wall-clock ms） */
    private static long worldJoinTimeMs = 0L;
    /** 上次台词弹出时刻（wall-clock ms） */
    private static long lastWarningTimeMs = 0L;
    /** 台词是否已在本会话中弹出过 */
    private static boolean warningSentThisSession = false;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        // 只在游戏世界中运行
        if (mc.level == null || mc.player == null) {
            // 世界退出时重置加入计时
            worldJoinTimeMs = 0;
            return;
        }

        // 世界加入计时
        if (worldJoinTimeMs == 0) {
            worldJoinTimeMs = System.currentTimeMillis();
        }

        tickCounter++;
        // The counter is not reset when leaving a world, so the first check after rejoining may
        // come sooner than 20 ticks.
        if (tickCounter < CHECK_INTERVAL) return;
        tickCounter = 0;

        // 冷启动保护——前 45 秒不触发省电模式
        long elapsedMs = System.currentTimeMillis() - worldJoinTimeMs;
        // COLD_START_TICKS * 50 is 45000 ms; because elapsed time is wall-clock, the grace period
        // lasts 45 real seconds however slowly ticks run.
        if (elapsedMs < COLD_START_TICKS * 50) return; // 50ms per tick

        // 配置关闭时跳过
        if (!ModConfig.enableProtection) {
            return;
        }

        try {
            double tps = getCurrentTps(mc);
            double threshold = ModConfig.tpsEmergencyThreshold;

            // The mode is entered only from outside it; a tick rate at or above the threshold
            // while outside the mode changes nothing, including stableCounter.
            if (tps < threshold && !emergencyMode) {
                enterEmergency(mc);
            } else if (emergencyMode) {
                // With threshold 10, each check reading above 15 adds one, three such checks in a
                // row (about 60 ticks) exit, and any reading of 15 or less starts the count again.
                if (tps > threshold + 5) {
                    stableCounter++;
                    if (stableCounter >= 3) {
                        exitEmergency(mc);
                    }
                } else {
                    stableCounter = 0;
                }
            }
        } catch (Exception e) {
            // Only the message is logged and nothing is rethrown, so a failed check never breaks
            // the client tick.
            LOGGER.error("[TPS] 检测异常: {}", e.getMessage());
        }
    }

    /** 进入紧急节电模式 */
    private static void enterEmergency(Minecraft mc) {
        emergencyMode = true;
        // The distance is saved before it is changed so that exitEmergency can put it back.
        savedRenderDistance = mc.options.renderDistance().get();

        // 硬编码最小安全阈值——视距无论如何不能低于 4
        int targetDist = Math.max(EMERGENCY_DISTANCE_HARD_MIN, EMERGENCY_DISTANCE);
        // Both constants are 4, so the target is 4; a saved distance of 12 becomes 4, and a saved
        // 2 is still raised to 4.
        if (savedRenderDistance <= targetDist) {
            targetDist = Math.max(EMERGENCY_DISTANCE_HARD_MIN, savedRenderDistance);
        }
        mc.options.renderDistance().set(targetDist);

        LOGGER.warn("[TPS] 紧急节电模式：视距 {}→{} (下限={})",
            savedRenderDistance, targetDist, EMERGENCY_DISTANCE_HARD_MIN);

        // 台词弹出防抖——锁定5秒内不重复弹出
        long now = System.currentTimeMillis();
        // The first warning in a session always shows; after that one shows only if more than 5000
        // ms have passed since the last, which stops repeated enter and exit cycles from flooding
        // chat.
        if (!warningSentThisSession || (now - lastWarningTimeMs) > WARNING_COOLDOWN_MS) {
            if (mc.player != null) {
                mc.player.displayClientMessage(MSG_EMERGENCY, false);
            }
            lastWarningTimeMs = now;
            warningSentThisSession = true;
        }
    }

    /** 退出紧急节电模式 */
    private static void exitEmergency(Minecraft mc) {
        emergencyMode = false;
        stableCounter = 0;

        // A value of -1 means nothing was saved; the restore is clamped to at least 4, and the
        // marker is set back to -1 afterwards.
        if (savedRenderDistance > 0) {
            int before = mc.options.renderDistance().get();
            int restore = Math.max(EMERGENCY_DISTANCE_HARD_MIN, savedRenderDistance);
            mc.options.renderDistance().set(restore);
            LOGGER.info("[TPS] 节电解除：视距 {}→{}", before, restore);
            savedRenderDistance = -1;
        }
    }

    /** 重置冷启动计时器 */
    public static void resetColdStart() {
        // The next in-world tick then starts a fresh 45-second grace period, and the next warning
        // shows at once.
        worldJoinTimeMs = 0;
        warningSentThisSession = false;
    }

    /** 获取当前 TPS */
    private static double getCurrentTps(Minecraft mc) {
        // Without an integrated server there are no tick times to read, so frame rate capped at 20
        // stands in.
        MinecraftServer server = mc.getSingleplayerServer();

        if (server == null) {
            return Math.min(20, mc.getFps());
        }

        try {
            long[] tickTimes = server.getTickTimesNanos();
            if (tickTimes != null && tickTimes.length > 0) {
                long sum = 0;
                int count = 0;
                for (long t : tickTimes) {
                    // Zero entries are skipped so that empty slots do not lower the average.
                    if (t > 0) { sum += t; count++; }
                }
                if (count > 0) {
                    double meanMillis = (double) sum / count / 1_000_000.0;
                    // Mean nanoseconds become milliseconds, then TPS is 1000 / mean; 100 ms gives
                    // 10, while 40 ms gives 25, which is capped to 20.
                    return meanMillis > 0 ? Math.min(20, 1000.0 / meanMillis) : 20.0;
                }
            }
        } catch (Exception e) {
            // 读取失败静默降级
        }

        // Reached when no positive sample exists or reading fails, and it falls back to the same
        // capped frame rate.
        return Math.min(20, mc.getFps());
    }

    /** 外部查询：当前是否处于紧急节电模式 */
    public static boolean isEmergencyMode() {
        return emergencyMode;
    }

    /** 外部查询：是否应停止异步计算 */
    public static boolean shouldPauseAsyncCompute() {
        // All three queries return the same mode flag.
        return emergencyMode;
    }

    /** 外部查询：是否应降低轮询频率 */
    public static boolean shouldReducePolling() {
        return emergencyMode;
    }
}
