/*
 * Bootstraps the mod when NeoForge constructs it: crash protection and the versioned JSON config
 * come first, then the common config spec and its reload listeners, then the runtime ModConfig,
 * the option registry and the JSON overrides. A render-conflict check can end construction early,
 * leaving only the config wiring in place. Otherwise it starts the compute workers, game-bus
 * listeners, submods, hot reload and the API in that order, then adds a shutdown hook. The
 * client-setup listener registered here later brings up the renderer once the client is ready,
 * checking suspension again first.
 */
package com.cyvitec;

import com.cyvitec.command.CyvitecCommands;
import com.cyvitec.compat.CompatManager;
import com.cyvitec.compat.ModCompatChecker;
import com.cyvitec.config.ConfigReloadHandler;
import com.cyvitec.config.CyvitecConfig;
import com.cyvitec.emergency.CrashWatchdog;
import com.cyvitec.emergency.MemoryGuard;
import com.cyvitec.emergency.ShaderWhitelist;
import com.cyvitec.emergency.VersionedConfigManager;
import com.cyvitec.engine.api.CyvitecEngineAPI;
import com.cyvitec.engine.compute.ComputeManager;
import com.cyvitec.engine.monitor.ModLoadMonitor;
import com.cyvitec.engine.submod.SubModEventHandler;
import com.cyvitec.engine.submod.SubModHotReloader;
import com.cyvitec.engine.submod.SubModManager;
import com.cyvitec.gui.MainMenuInfoButton;
import com.cyvitec.gui.option.CyvitecOptionRegistry;
import com.cyvitec.input.KeyHandler;
import com.cyvitec.light.DynamicLightManager;
import com.cyvitec.render.CyvitecRenderer;
import com.cyvitec.render.FarViewRenderer;
import com.cyvitec.render.WaterRenderer;
import com.cyvitec.render.WeatherRenderer;
import com.cyvitec.util.IMESupport;
import com.cyvitec.world.ChunkPreloader;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(CyvitecEngineMod.MOD_ID)
public class CyvitecEngineMod {
    /**
     * Must stay equal to the modid literal in CyvitecCommands and to FEUMain.MOD_ID, which repeat
     * the same string.
     */
    public static final String MOD_ID = "cyvitec_engine";
    private static final Logger LOGGER = LogManager.getLogger(CyvitecEngineMod.class);

    public CyvitecEngineMod(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("Cyvitec Engine v1.1.0 - Starting");

        // ══════════════════════════════════════
        // Phase 0: 崩溃防护
        // ══════════════════════════════════════

        // 0.1 崩溃检测 + 紧急配置
        CrashWatchdog.init();

        // 0.2 版本化配置迁移
        VersionedConfigManager.init("1.1.0");

        // ══════════════════════════════════════
        // Phase 1: 钩子注册
        // ══════════════════════════════════════

        modContainer.registerConfig(ModConfig.Type.COMMON, CyvitecConfig.SPEC);
        modEventBus.addListener(ConfigReloadHandler::onConfigLoading);
        modEventBus.addListener(ConfigReloadHandler::onConfigReloading);

        // ══════════════════════════════════════
        // Phase 2: 配置加载
        // ══════════════════════════════════════

        com.cyvitec.config.ModConfig.load();

        // 注册所有配置项到扩展注册表
        CyvitecOptionRegistry.registerBuiltins();

        // 注入 JSON 版本化配置中的设置到运行时
        int jsonRenderDist = VersionedConfigManager.getInt("render_distance", 32);
        // 安全校验：JSON 渲染距离不能低于 4
        if (jsonRenderDist < 4) {
            // Any stored value below 4 is replaced by 16 and written back to the JSON file, so 2
            // becomes 16 on disk; a value of 4 or more, or the 32 passed as default, is kept as
            // is.
            LOGGER.warn("[Cyvitec] JSON 配置 render_distance={} 异常(<4)，强制修正为 16", jsonRenderDist);
            jsonRenderDist = 16;
            VersionedConfigManager.setInt("render_distance", 16);
            VersionedConfigManager.save();
        }
        // After the correction above the value is at least 4, so this branch always copies it into
        // the runtime config, overriding what ModConfig.load read.
        if (jsonRenderDist > 0) {
            com.cyvitec.config.ModConfig.modRenderDistance = jsonRenderDist;
        }
        // The JSON flag can only switch forceOpengl on; a false or absent value leaves the loaded
        // setting alone, and a switch to true is saved to the runtime config.
        if (VersionedConfigManager.getBoolean("force_opengl", false)) {
            com.cyvitec.config.ModConfig.forceOpengl = true;
            com.cyvitec.config.ModConfig.save();
        }

        // 渲染冲突检测 → 全局挂起引擎
        CompatManager.checkRenderConflicts();

        // 如果引擎挂起，跳过核心系统初始化（只保留基础设施注册）
        if (com.cyvitec.config.ModConfig.engineSuspended) {
            // Returning here skips compute, every game-bus registration, the client-setup
            // listener, submods, the API and the shutdown hook; only the config spec and its
            // reload listeners stay registered.
            LOGGER.warn("[Cyvitec] 引擎处于静默挂起状态（检测到渲染冲突 Mod），跳过核心系统初始化");
            return;
        }

        // ══════════════════════════════════════
        // Phase 3: 核心初始化（受安全模式控制）
        // ══════════════════════════════════════
        if (com.cyvitec.config.ModConfig.safeMode) {
            LOGGER.warn("[Cyvitec] 安全模式：多线程和 GPU 加速已禁用");
        } else {
            ComputeManager.start();
        }

        // ══════════════════════════════════════
        // Phase 4: 事件总线注册
        // ══════════════════════════════════════
        modEventBus.addListener(this::onClientSetup);
        modEventBus.addListener(KeyHandler::onRegisterKeys);
        NeoForge.EVENT_BUS.register(MainMenuInfoButton.class);
        NeoForge.EVENT_BUS.register(KeyHandler.class);
        NeoForge.EVENT_BUS.register(CyvitecCommands.class);
        NeoForge.EVENT_BUS.register(ChunkPreloader.class);
        NeoForge.EVENT_BUS.register(IMESupport.class);

        // These flags are read once at construction, so changing them later does not add or remove
        // the matching renderer on the bus.
        if (com.cyvitec.config.ModConfig.dynamicLighting) {
            NeoForge.EVENT_BUS.register(DynamicLightManager.class);
        }
        if (com.cyvitec.config.ModConfig.weatherEnhancement) {
            NeoForge.EVENT_BUS.register(WeatherRenderer.class);
        }
        if (com.cyvitec.config.ModConfig.waterEnhancement) {
            NeoForge.EVENT_BUS.register(WaterRenderer.class);
        }
        NeoForge.EVENT_BUS.register(FarViewRenderer.class);

        // 启动 Mod 加载耗时监控
        ModLoadMonitor.init();

        // SubMod 生命周期
        SubModEventHandler.ensureRegistered();
        // The submod event handler is registered before any submod is initialised.
        SubModManager.initAll();

        // 兼容性检测
        ModCompatChecker.check();

        // SubMod 热重载
        SubModHotReloader.start();

        // 启动 API + 状态面板
        CyvitecEngineAPI.markReady();
        // Printed only after markReady, and the monitor report that follows covers the steps since
        // ModLoadMonitor.init.
        CyvitecEngineAPI.printStatus();
        ModLoadMonitor.printReport();

        LOGGER.info("Cyvitec Engine v1.1.0 initialization complete!");

        // The JVM runs this hook on its own thread at exit to stop the compute workers and the
        // submod hot reloader.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            ComputeManager.shutdown();
            SubModHotReloader.shutdown();
        }, "Cyvitec-Shutdown"));
    }

    /**
     * Only registered when construction got past the suspension check; the flag is read again
     * after MemoryGuard.check, and submods get their client setup last, after the renderer, IME
     * support and the compat layer.
     */
    private void onClientSetup(FMLClientSetupEvent event) {
        LOGGER.info("Client setup - preparing Cyvitec renderer...");

        // 显存检测
        MemoryGuard.check();

        // 如果引擎挂起，跳过所有渲染相关初始化
        if (com.cyvitec.config.ModConfig.engineSuspended) {
            LOGGER.info("[Cyvitec] 挂起状态，跳过渲染初始化");
            return;
        }

        // 光影白名单检查（如果未强制 OpenGL）
        if (!com.cyvitec.config.ModConfig.forceOpengl) {
            // The whitelist check runs before CyvitecRenderer.init, so any OpenGL fallback is
            // already triggered when the backend initializes.
            if (!ShaderWhitelist.checkCurrentShader()) {
                LOGGER.warn("[Cyvitec] 非白名单光影包，跳过 Vulkan，降级 OpenGL");
                ShaderWhitelist.triggerOpenGLFallback();
            }
        }

        // 渲染后端初始化
        CyvitecRenderer.init();

        IMESupport.init();

        // 兼容性初始化
        CompatManager.init(event);

        SubModManager.clientSetupAll(event);
    }
}
