/*
 * Relays NeoForge client render-stage and post-tick events to SubModManager, but drops them until
 * the engine API reports ready. ensureRegistered subscribes the static handlers to the event bus
 * once, and later calls do nothing.
 */
package com.cyvitec.engine.submod;

import com.cyvitec.engine.api.CyvitecEngineAPI;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * 子mod专用的 NeoForge 事件中继层。
 *
 * 这个类注册到 NeoForge EVENT_BUS，
 * 将 NeoForge 事件转交给 SubModManager 分发。
 */
public class SubModEventHandler {

    /**
     * Set after the first registration so that repeat calls of ensureRegistered return early
     * instead of subscribing the handlers twice.
     */
    private static boolean registered = false;

    /**
     * 确保事件中继已注册。可安全重复调用。
     */
    public static void ensureRegistered() {
        if (registered) return;
        // Registering the class object, not an instance, subscribes its static @SubscribeEvent
        // methods.
        NeoForge.EVENT_BUS.register(SubModEventHandler.class);
        registered = true;
    }

    /**
     * 客户端世界渲染事件中继（各渲染阶段）。
     * 引擎未就绪时忽略。
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Events that arrive before the engine is ready are discarded, not queued for later.
        if (!CyvitecEngineAPI.isReady()) return;
        SubModManager.dispatchRenderStage(event);
    }

    /**
     * 客户端 Tick 事件中继。
     * 使用 ClientTickEvent.Post（每tick仅调用一次）。
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The same readiness gate applies to ticks, so sub-mods see no ticks before the engine API
        // is ready.
        if (!CyvitecEngineAPI.isReady()) return;
        SubModManager.dispatchClientTick(event);
    }
}
