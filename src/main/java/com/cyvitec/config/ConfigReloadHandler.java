/*
 * Keeps the static ModConfig fields and the submod hot-reloader in step with the Cyvitec config
 * file. Initial load and later reloads go through the same two steps. First ModConfig.reload()
 * copies spec values into the fields. Then syncHotReloader() starts, restarts or stops
 * SubModHotReloader to match subModHotReload.
 */
package com.cyvitec.config;

import com.cyvitec.engine.submod.SubModHotReloader;

import net.neoforged.fml.event.config.ModConfigEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigReloadHandler {

    private static final Logger LOGGER = LogManager.getLogger(ConfigReloadHandler.class);

    public static void onConfigLoading(ModConfigEvent.Loading event) {
        // Load events fire for every mod's configs, so the spec is compared with
        // CyvitecConfig.SPEC by identity and all other configs are ignored.
        if (event.getConfig().getSpec() != CyvitecConfig.SPEC) return;
        LOGGER.info("[Cyvitec] 配置已加载，正在同步变量...");
        ModConfig.reload();
        // This must run after ModConfig.reload(), because it reads ModConfig.subModHotReload and
        // would otherwise act on the previous value.
        syncHotReloader();
    }

    public static void onConfigReloading(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() != CyvitecConfig.SPEC) return;
        LOGGER.info("[Cyvitec] 配置已重载，正在同步变量...");
        ModConfig.reload();
        syncHotReloader();
    }

    /** 根据当前 ModConfig.subModHotReload 同步热加载状态 */
    private static void syncHotReloader() {
        if (ModConfig.subModHotReload) {
            if (!SubModHotReloader.isRunning()) {
                LOGGER.info("[Cyvitec] 热加载已启用，启动 SubModHotReloader");
                SubModHotReloader.start();
            } else {
                // running 但配置可能改变（如 hotloadDir），重启使生效
                LOGGER.info("[Cyvitec] 热加载配置可能已变更，重启 SubModHotReloader");
                SubModHotReloader.restart();
            }
        } else {
            if (SubModHotReloader.isRunning()) {
                LOGGER.info("[Cyvitec] 热加载已禁用，停止 SubModHotReloader");
                SubModHotReloader.stop();
            }
        }
    }
}
