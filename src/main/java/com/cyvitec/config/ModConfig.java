/*
 * Mirrors the CyvitecConfig values in plain static fields, so other code reads settings without
 * going through the spec. reload() copies the spec's values into the fields, narrowing doubles to
 * float where the field is a float, and ConfigReloadHandler calls it on both load and reload.
 * save() copies the fields back and writes the file, but does nothing until the spec is loaded.
 * load() only forces CyvitecConfig's initialization. safeMode, engineSuspended and hudPositions
 * are never touched by reload() or save().
 */
package com.cyvitec.config;

import com.cyvitec.hud.HudEditor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain static copies of CyvitecConfig values. The initializers repeat the spec defaults, so code
 * that reads them before the first reload() sees the same values.
 */
public class ModConfig {

    // ==================== Features ====================
    public static boolean zoomEnabled = true;
    public static boolean fpsOverlayEnabled = false;
    public static boolean frustumCulling = true;
    public static boolean dynamicLighting = false;
    public static boolean chunkPreloadEnabled = true;
    public static boolean enablePreload = false;
    public static boolean vsync = true;
    public static boolean enableProtection = true;

    // ==================== Weather / Water Enhancement ====================
    public static boolean weatherEnhancement = false;
    public static float rainDensity = 1.0F;
    public static boolean volumetricStormFog = true;
    public static float stormFogDensity = 0.3F;
    public static boolean lightningFlashEnhancement = true;
    public static boolean rainRipple = true;

    public static boolean waterEnhancement = false;
    public static float waterWaveIntensity = 0.3F;
    public static boolean waterSpecular = true;
    public static boolean underwaterCaustics = true;
    public static boolean waterEdgeFoam = true;
    public static float waterTransparency = 0.7F;

    // ==================== Numeric ====================
    public static float zoomMin = 1.5F;
    public static float zoomMax = 8.0F;
    public static int chunkPreloadRadius = 24;
    public static int chunkPreloadThreads = 4;
    /**
     * Read as an int from a spec range of 2..4096, so it always fits.
     */
    public static int modRenderDistance = 32;
    public static int computeThreads = 2;
    // ==================== UI Preferences ====================
    public static int engineStatusPanelWidth = 360;
    public static int subModListPanelWidth = 360;
    public static boolean subModListAutoExpand = true;

    // ==================== SubMod Management ====================
    public static Set<String> disabledSubMods = ConcurrentHashMap.newKeySet();

    // ==================== SubMod Hot Reload ====================
    public static boolean subModHotReload = true;
    /**
     * reload() replaces it with the spec string as it is; no trailing slash or other form is
     * enforced.
     */
    public static String subModHotloadDir = "mods/";

    // ==================== Process & Thread Priority ====================
    public static int processPriority = 1;
    public static int threadPriority = 8;

    // ==================== Compat Warning Settings ====================
    public static boolean showCompatWarnings = true;
    public static boolean rememberCompatChoices = true;

    // ==================== Emergency Safety ====================
    public static boolean forceOpengl = false;
    /**
     * These two are filled by reload() and written back by save() like the others, despite sitting
     * after the compat block.
     */
    public static int entityOverloadThreshold = 512;
    public static double tpsEmergencyThreshold = 10.0;

    // ==================== Runtime State ====================
    public static volatile boolean safeMode = false;
    /**
     * Like safeMode, this is a runtime flag outside the config file. It is volatile, so a write on
     * one thread becomes visible to reads on others.
     */
    public static volatile boolean engineSuspended = false;

    // ==================== HUD Positions ====================
    public static Map<String, HudEditor.HudPos> hudPositions = new HashMap<>();

    /** 确保 CyvitecConfig 已初始化 */
    public static void load() {
        // Only forces the static block of CyvitecConfig to run; no value is read here.
        CyvitecConfig.register();
        // 配置值由 ConfigReloadHandler 在 ModConfigEvent.Loading 事件中调用 reload() 同步
    }

    /** 从 ModConfigSpec 同步当前值到内部变量。供配置事件回调调用。 */
    public static void reload() {
        // The calls read the spec's current values in a fixed order. None of them depends on
        // another, so the order is free apart from the disabledSubMods step.
        dynamicLighting = CyvitecConfig.DYNAMIC_LIGHTING.get();
        frustumCulling = CyvitecConfig.FRUSTUM_CULLING.get();
        zoomEnabled = CyvitecConfig.ZOOM_ENABLED.get();
        fpsOverlayEnabled = CyvitecConfig.FPS_OVERLAY_ENABLED.get();
        // floatValue narrows the double. For example, 1.5 becomes exactly 1.5F, while 0.3 becomes
        // the nearest float, which save() then writes back as 0.3.
        zoomMin = CyvitecConfig.ZOOM_MIN.get().floatValue();
        zoomMax = CyvitecConfig.ZOOM_MAX.get().floatValue();
        chunkPreloadEnabled = CyvitecConfig.CHUNK_PRELOAD_ENABLED.get();
        enablePreload = CyvitecConfig.ENABLE_PRELOAD.get();
        vsync = CyvitecConfig.VSYNC.get();
        enableProtection = CyvitecConfig.ENABLE_PROTECTION.get();
        chunkPreloadRadius = CyvitecConfig.CHUNK_PRELOAD_RADIUS.get();
        chunkPreloadThreads = CyvitecConfig.CHUNK_PRELOAD_THREADS.get();
        modRenderDistance = CyvitecConfig.MOD_RENDER_DISTANCE.get();
        computeThreads = CyvitecConfig.COMPUTE_THREADS.get();

        weatherEnhancement = CyvitecConfig.WEATHER_ENHANCEMENT.get();
        rainDensity = CyvitecConfig.RAIN_DENSITY.get().floatValue();
        volumetricStormFog = CyvitecConfig.VOLUMETRIC_STORM_FOG.get();
        stormFogDensity = CyvitecConfig.STORM_FOG_DENSITY.get().floatValue();
        lightningFlashEnhancement = CyvitecConfig.LIGHTNING_FLASH_ENHANCEMENT.get();
        rainRipple = CyvitecConfig.RAIN_RIPPLE.get();

        waterEnhancement = CyvitecConfig.WATER_ENHANCEMENT.get();
        waterWaveIntensity = CyvitecConfig.WATER_WAVE_INTENSITY.get().floatValue();
        waterSpecular = CyvitecConfig.WATER_SPECULAR.get();
        underwaterCaustics = CyvitecConfig.UNDERWATER_CAUSTICS.get();
        waterEdgeFoam = CyvitecConfig.WATER_EDGE_FOAM.get();
        waterTransparency = CyvitecConfig.WATER_TRANSPARENCY.get().floatValue();

        engineStatusPanelWidth = CyvitecConfig.ENGINE_STATUS_PANEL_WIDTH.get();
        subModListPanelWidth = CyvitecConfig.SUB_MOD_LIST_PANEL_WIDTH.get();
        subModListAutoExpand = CyvitecConfig.SUB_MOD_LIST_AUTO_EXPAND.get();

        // The same set object is cleared and refilled, so code holding a reference to it sees the
        // new IDs. Clearing first drops IDs that were removed from the file: a set of {a, c} with
        // a file list of [a, b] ends as {a, b}.
        disabledSubMods.clear();
        List<? extends String> disabledList = CyvitecConfig.DISABLED_SUBMODS.get();
        // The null check lets a missing list leave the set empty instead of failing in addAll.
        if (disabledList != null) {
            disabledSubMods.addAll(disabledList);
        }

        // ConfigReloadHandler reads these two values right after this method returns, to start,
        // restart or stop the hot reloader.
        subModHotReload = CyvitecConfig.SUBMOD_HOT_RELOAD.get();
        subModHotloadDir = CyvitecConfig.SUBMOD_HOTLOAD_DIR.get();

        processPriority = CyvitecConfig.PROCESS_PRIORITY.get();
        threadPriority = CyvitecConfig.THREAD_PRIORITY.get();

        showCompatWarnings = CyvitecConfig.SHOW_COMPAT_WARNINGS.get();
        rememberCompatChoices = CyvitecConfig.REMEMBER_COMPAT_CHOICES.get();

        forceOpengl = CyvitecConfig.FORCE_OPENGL.get();
        entityOverloadThreshold = CyvitecConfig.ENTITY_OVERLOAD_THRESHOLD.get();
        tpsEmergencyThreshold = CyvitecConfig.TPS_EMERGENCY_THRESHOLD.get();
    }

    /** 将内部变量写回 ModConfigSpec 并保存到配置文件（reload() 的镜像）。COMMON 配置加载前跳过。 */
    public static void save() {
        // Until the spec is loaded, the method returns before any set() call, so nothing is
        // written to the file.
        if (!CyvitecConfig.SPEC.isLoaded()) return;
        CyvitecConfig.DYNAMIC_LIGHTING.set(dynamicLighting);
        CyvitecConfig.FRUSTUM_CULLING.set(frustumCulling);
        CyvitecConfig.ZOOM_ENABLED.set(zoomEnabled);
        CyvitecConfig.FPS_OVERLAY_ENABLED.set(fpsOverlayEnabled);
        CyvitecConfig.ZOOM_MIN.set(toDouble(zoomMin));
        CyvitecConfig.ZOOM_MAX.set(toDouble(zoomMax));
        CyvitecConfig.CHUNK_PRELOAD_ENABLED.set(chunkPreloadEnabled);
        CyvitecConfig.ENABLE_PRELOAD.set(enablePreload);
        CyvitecConfig.VSYNC.set(vsync);
        CyvitecConfig.ENABLE_PROTECTION.set(enableProtection);
        CyvitecConfig.CHUNK_PRELOAD_RADIUS.set(chunkPreloadRadius);
        CyvitecConfig.CHUNK_PRELOAD_THREADS.set(chunkPreloadThreads);
        CyvitecConfig.MOD_RENDER_DISTANCE.set(modRenderDistance);
        CyvitecConfig.COMPUTE_THREADS.set(computeThreads);

        CyvitecConfig.WEATHER_ENHANCEMENT.set(weatherEnhancement);
        CyvitecConfig.RAIN_DENSITY.set(toDouble(rainDensity));
        CyvitecConfig.VOLUMETRIC_STORM_FOG.set(volumetricStormFog);
        CyvitecConfig.STORM_FOG_DENSITY.set(toDouble(stormFogDensity));
        CyvitecConfig.LIGHTNING_FLASH_ENHANCEMENT.set(lightningFlashEnhancement);
        CyvitecConfig.RAIN_RIPPLE.set(rainRipple);

        CyvitecConfig.WATER_ENHANCEMENT.set(waterEnhancement);
        CyvitecConfig.WATER_WAVE_INTENSITY.set(toDouble(waterWaveIntensity));
        CyvitecConfig.WATER_SPECULAR.set(waterSpecular);
        CyvitecConfig.UNDERWATER_CAUSTICS.set(underwaterCaustics);
        CyvitecConfig.WATER_EDGE_FOAM.set(waterEdgeFoam);
        CyvitecConfig.WATER_TRANSPARENCY.set(toDouble(waterTransparency));

        CyvitecConfig.ENGINE_STATUS_PANEL_WIDTH.set(engineStatusPanelWidth);
        CyvitecConfig.SUB_MOD_LIST_PANEL_WIDTH.set(subModListPanelWidth);
        CyvitecConfig.SUB_MOD_LIST_AUTO_EXPAND.set(subModListAutoExpand);

        // List.copyOf takes a snapshot of the set. The set's iteration order is not defined, so
        // the IDs may be written in a different order from one save to the next.
        CyvitecConfig.DISABLED_SUBMODS.set(List.copyOf(disabledSubMods));

        CyvitecConfig.SUBMOD_HOT_RELOAD.set(subModHotReload);
        CyvitecConfig.SUBMOD_HOTLOAD_DIR.set(subModHotloadDir);

        CyvitecConfig.PROCESS_PRIORITY.set(processPriority);
        CyvitecConfig.THREAD_PRIORITY.set(threadPriority);

        CyvitecConfig.SHOW_COMPAT_WARNINGS.set(showCompatWarnings);
        CyvitecConfig.REMEMBER_COMPAT_CHOICES.set(rememberCompatChoices);

        CyvitecConfig.FORCE_OPENGL.set(forceOpengl);
        CyvitecConfig.ENTITY_OVERLOAD_THRESHOLD.set(entityOverloadThreshold);
        CyvitecConfig.TPS_EMERGENCY_THRESHOLD.set(tpsEmergencyThreshold);
        // The set() calls change only the in-memory config; this call writes the result to the
        // file.
        CyvitecConfig.SPEC.save();
    }

    /** float 按其十进制写回（0.3F 写成 0.3，而非 0.30000001192092896） */
    private static double toDouble(float f) {
        // Float.toString gives as many digits as are needed to tell the value apart from
        // neighbouring floats. For example, 1.5F gives "1.5", which parses to 1.5, and 0.7F gives
        // "0.7", which parses to 0.7.
        return Double.parseDouble(Float.toString(f));
    }
}
