/*
 * Lowers the client render distance while measured FPS stays under a target, and restores the
 * user's distance after a long run of good samples. Sampling happens every INTERVAL_TICKS client
 * ticks once a player exists and a cold start window after joining has passed. It is skipped
 * entirely in TPS emergency mode or safe mode. The first shortfall records the distance in use as
 * originalDistance; later shortfalls keep cutting from the current value, and recovery sets
 * originalDistance back in one step.
 */
package com.cyvitec.emergency;

import com.cyvitec.config.ModConfig;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 动态视距调节器——帧率低于目标时自动降低渲染视距。
 *
 * <h3>工作逻辑</h3>
 * <ol>
 *   <li>每 {@link #INTERVAL_TICKS} ticks 采样一次当前 FPS（加入世界后冷启动期内不调整）</li>
 *   <li>FPS &lt; 目标帧率 → 视距按差值每 10fps 降 1（至少 1，不低于 {@link #MIN_DISTANCE}）</li>
 *   <li>记录原始视距，FPS 恢复时自动回弹</li>
 * </ol>
 */
@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class DynamicViewDistance {

    private static final Logger LOGGER = LogManager.getLogger("Cyvitec/Emergency/DVD");

    private static final int INTERVAL_TICKS = 60;       // 每3秒采样一次
    private static final int MIN_DISTANCE = 4;         // 绝对最小视距
    /**
     * At 60 ticks per sample this is 2400 ticks of good samples, about 120 seconds at the normal
     * 20 ticks per second.
     */
    private static final int RECOVERY_SAMPLES = 40;

    private static int tickCounter = 0;
    private static int originalDistance = -1;          // 用户设置视距（-1=未记录）
    private static boolean active = false;             // 动态调节是否已生效
    private static int recoveryCounter = 0;            // 恢复等待计数
    private static long worldJoinTimeMs = 0;               // 加入世界时间戳(ms)
    private static final int COLD_START_MS = 45000;          // 冷启动 45 秒内不调整

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Resetting the join time whenever there is no player makes every new world join start a
        // fresh cold start window.
        if (mc.player == null) { worldJoinTimeMs = 0; return; }
        if (worldJoinTimeMs == 0) worldJoinTimeMs = System.currentTimeMillis();
        // These returns come before the counter is advanced, so in emergency or safe mode sampling
        // pauses and the counter resumes from where it stopped.
        if (TpsEmergencyGuard.isEmergencyMode()) return;
        if (ModConfig.safeMode) return;

        tickCounter++;
        if (tickCounter < INTERVAL_TICKS) return;
        tickCounter = 0;
        // The counter is reset before this check, so samples during the cold start are thrown away
        // rather than deferred.
        if (System.currentTimeMillis() - worldJoinTimeMs < COLD_START_MS) return;
        if (!ModConfig.enableProtection) return;

        try {
            int currentFps = mc.getFps();
            int targetFps = getTargetFps();
            int miss = targetFps - currentFps;

            if (miss > 0) {
                // Example: target 60 and current 35 give a miss of 25 and a reduce of 2, so a
                // distance of 12 becomes 10. Integer division makes any miss under 20 cost one
                // step.
                int reduce = Math.max(1, miss / 10);  // miss=5→reduce=1, miss=20→reduce=2
                int currentDist = mc.options.renderDistance().get();

                // Once the current distance is at or below MIN_DISTANCE, newDist is not smaller,
                // so nothing is set, though recoveryCounter is still reset.
                int newDist = Math.max(MIN_DISTANCE, currentDist - reduce);

                if (currentDist < 2) {  // 视距异常（<2），修正为 16
                    LOGGER.warn("[DVD] 检测到异常视距 {}，先修正为 16", currentDist);
                    mc.options.renderDistance().set(16);
                    currentDist = 16;
                    newDist = Math.max(MIN_DISTANCE, 16 - reduce);
                }

                // Only the first shortfall records the distance, so repeated cuts still restore
                // the user's value rather than an intermediate one.
                if (originalDistance < 0) originalDistance = currentDist;

                if (newDist < currentDist) {
                    mc.options.renderDistance().set(newDist);
                    if (!active) {
                        active = true;
                        LOGGER.warn("[DVD] 帧率不足 ({}fps < {}fps)，视距 {}→{}",
                                currentFps, targetFps, currentDist, newDist);
                    }
                }
                recoveryCounter = 0;
            } else {
                // Counts good samples even when no reduction is active; the restore below also
                // requires active, so the count alone changes nothing.
                recoveryCounter++;
                // Restores fully in one step after RECOVERY_SAMPLES good samples in a row (a short
                // sample resets the count). It only restores if this class actually lowered it.
                if (active && recoveryCounter >= RECOVERY_SAMPLES && originalDistance > 0) {
                    int currentDist = mc.options.renderDistance().get();
                    mc.options.renderDistance().set(originalDistance);
                    LOGGER.info("[DVD] 帧率恢复 ({}fps >= {}fps)，视距 {}→{}",
                            currentFps, targetFps, currentDist, originalDistance);
                    originalDistance = -1;
                    active = false;
                }
            }
        } catch (Exception e) {
            LOGGER.error("[DVD] 动态视距异常: {}", e.getMessage());
        }
    }

    private static int getTargetFps() {
        Minecraft mc = Minecraft.getInstance();
        int limit = mc.options.framerateLimit().get();
        // A limit of 260 or more, or 0, is treated as uncapped, and the target is then 60 fps.
        return (limit > 0 && limit < 260) ? limit : 60;  // FPS_UNLIMITED=260，无上限时以 60fps 为目标
    }
}
