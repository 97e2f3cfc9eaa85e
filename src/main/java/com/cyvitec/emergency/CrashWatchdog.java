/*
 * Detects an unclean previous exit with a marker file in the game directory, and tells the player
 * about degraded modes once they are in a world. init checks for a marker left by the last run and
 * sets ModConfig.safeMode from it. It then writes a fresh marker and registers a shutdown hook
 * that deletes it, so only a run whose JVM shutdown hooks never ran leaves the marker behind. The
 * client tick handler shows the safe mode notice and the MemoryGuard low-memory notice once each,
 * and passes config corruption on to VersionedConfigManager.
 */
package com.cyvitec.emergency;

import com.cyvitec.config.ModConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 崩溃监视狗——退出标记 + 安全模式熔断。
 * <ul>
 *   <li>开始游戏时创建 ".cyvitec_crash_marker" 文件</li>
 *   <li>JVM 关闭时删除标记文件</li>
 *   <li>启动时检测到 marker 存在 → 进入安全模式</li>
 *   <li>安全模式下进入世界后弹出提示</li>
 * </ul>
 */
@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class CrashWatchdog {

    private static final Logger LOGGER = LogManager.getLogger("Cyvitec/Emergency/Watchdog");
    private static final String MARKER_FILE = ".cyvitec_crash_marker";

    private static final Component MSG_SAFE_MODE = Component.literal(
            "\u26A0 Cyvitec Engine 进入安全模式，请调整设置后重启恢复正常优化");

    private static Path markerPath;
    private static boolean allNoticesShown = false;
    private static boolean safeNoticeShown = false;
    private static boolean memNoticeShown = false;

    public static void init() {
        Path gameDir = FMLLoader.getGamePath();
        // The existence check below must come before the marker is written further down; in the
        // other order every start would find a marker and enter safe mode.
        markerPath = gameDir.resolve(MARKER_FILE);

        // 检测上次是否崩溃
        if (Files.exists(markerPath)) {
            ModConfig.safeMode = true;
            LOGGER.warn("[Watchdog] 检测到上次崩溃，进入安全模式");
        } else {
            ModConfig.safeMode = false;
        }

        // 创建标记文件
        try {
            // If writing fails, the error is only logged, and a crash of this run cannot put the
            // next start into safe mode because no marker exists.
            Files.writeString(markerPath,
                    "Cyvitec Engine crash marker. Auto-deleted on clean exit.");
        } catch (IOException e) {
            LOGGER.error("[Watchdog] 无法创建崩溃标记: {}", e.getMessage());
        }

        // 注册 JVM shutdown hook 删除标记文件
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Runs only on an orderly JVM shutdown; a hard kill or native crash skips it, which is
            // what leaves the marker for the next init. Delete errors are swallowed, so a marker
            // that cannot be deleted also puts the next start into safe mode.
            try {
                if (markerPath != null && Files.exists(markerPath)) {
                    Files.delete(markerPath);
                }
            } catch (IOException ignored) {
            }
        }, "Cyvitec-Watchdog-Shutdown"));
    }

    /**
     * 客户端 Tick 末尾检查安全模式、内存降级与配置损坏通知。
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // 所有通知已显示完毕，零开销短路
        if (allNoticesShown && !VersionedConfigManager.isCorrupt()) return;

        // Notices wait until a player exists, so they appear only after joining a world.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Each done flag is taken before anything is shown this tick, so allNoticesShown is set
        // one tick after the last notice. Example: in safe mode, the first tick with a player
        // shows the notice while safeDone is false; the next tick sees safeNoticeShown and all
        // flags are done.
        boolean safeDone = !ModConfig.safeMode || safeNoticeShown;
        boolean memDone = !MemoryGuard.isDowngraded() || memNoticeShown;
        boolean cfgDone = !VersionedConfigManager.isCorrupt();

        // 逐条显示各自一次
        if (!safeDone) {
            mc.player.displayClientMessage(MSG_SAFE_MODE, false);
            safeNoticeShown = true;
        }
        if (!memDone) {
            // MemoryGuard sets the cached warning in the same branch that sets the downgraded
            // flag, so it is not null when this line runs.
            mc.player.displayClientMessage(MemoryGuard.getCachedWarning(), false);
            memNoticeShown = true;
        }
        // Corruption has no shown flag of its own here; notifyIfCorrupt is called on every tick
        // while isCorrupt returns true, and the check at the top keeps this handler running for
        // that case.
        if (!cfgDone) VersionedConfigManager.notifyIfCorrupt();

        // 全部完成后短路后续检查
        if (safeDone && memDone && cfgDone) allNoticesShown = true;
    }

    /**
     * 安全模式是否激活。
     */
    public static boolean isSafeMode() {
        return ModConfig.safeMode;
    }
}
