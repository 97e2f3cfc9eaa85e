/*
 * Contract a submod implements to join the engine: the three identity strings are required, while
 * every lifecycle and event callback has an empty default, so an implementer overrides only what
 * it uses. The two wants methods are the opt-in switches for render and tick callbacks, and both
 * default to false.
 */
package com.cyvitec.engine.api;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * 子mod接口：实现后通过 SubModManager.register(...) 注册到引擎。
 * id / 名称 / 版本必须实现；事件回调默认不订阅、空操作。
 */
public interface ICyvitecSubMod {

    String getModId();

    String getName();

    String getVersion();

    /** 为 true 时每个渲染阶段回调 onRenderLevelStage */
    default boolean wantsRenderEvents() {
        return false;
    }

    /** 为 true 时每个客户端 tick 回调 onClientTick */
    default boolean wantsTickEvents() {
        return false;
    }

    default void onInit() {
    }

    default void onClientSetup(FMLClientSetupEvent event) {
    }

    default void onRenderLevelStage(RenderLevelStageEvent event) {
    }

    default void onClientTick(ClientTickEvent.Post event) {
    }

    default void onShutdown() {
    }
}
