/*
 * Static entry point that other code polls: a ready flag that markReady sets and nothing here
 * clears, the engine version reported as the API version, and a status dump handed to
 * SubModManager.
 */
package com.cyvitec.engine.api;

import com.cyvitec.FEUMain;
import com.cyvitec.engine.submod.SubModManager;

/**
 * 引擎对外 API：就绪标志、API 版本、状态输出。
 */
public class CyvitecEngineAPI {

    /** 在渲染线程每 tick 读取，因此为 volatile */
    private static volatile boolean ready = false;

    public static boolean isReady() {
        return ready;
    }

    public static void markReady() {
        ready = true;
    }

    /** API 版本即引擎版本（"major.minor.patch"） */
    public static String getApiVersion() {
        return FEUMain.MOD_VERSION;
    }

    /** 输出当前所有子mod及状态 */
    public static void printStatus() {
        SubModManager.logStatus();
    }
}
