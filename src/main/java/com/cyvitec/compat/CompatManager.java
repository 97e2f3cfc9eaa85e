/*
 * Detects installed mods during client setup and starts the matching compat code. `init` runs
 * three steps in a fixed order. First, `detectMods` asks the loader's mod list for three target
 * mod IDs and records each one found in `detectedMods` and its flag. Next, `checkRenderConflicts`
 * sets `ModConfig.engineSuspended` from the conflict list. Last, `applyCompatFixes` calls the
 * `init` of each flagged compat class with the same setup event. The flags are static, and only
 * `detectMods` sets them to true, so the query methods return false until `init` has run.
 */
package com.cyvitec.compat;

import com.cyvitec.compat.aeronautics.AeronauticsCompat;
import com.cyvitec.compat.create.CreateCompat;
import com.cyvitec.compat.flywheel.FlywheelCompat;
import com.cyvitec.config.ModConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mod 兼容管理器
 * 负责检测其他 Mod 的存在并应用相应的兼容性处理
 * <p>
 * 包含渲染冲突检测：检测到 Sodium/OptiFine 等时，引擎进入静默挂起状态
 */
public class CompatManager {
    private static final Logger LOGGER = LogManager.getLogger("cyvitec_compat");

    /** 渲染冲突 Mod 黑名单 */
    private static final List<String> RENDER_CONFLICT_MODS = List.of(
            "sodium", "embeddium", "optifine", "rubidium", "oculus"
    );

    // 目标 Mod ID
    public static final String MODID_CREATE = "create";
    public static final String MODID_AERONAUTICS = "aeronautics";
    public static final String MODID_FLYWHEEL = "flywheel";

    // 检测到的 Mod 集合
    private static final Set<String> detectedMods = new HashSet<>();

    // 兼容状态
    private static boolean createCompatEnabled = false;
    private static boolean aeronauticsCompatEnabled = false;
    private static boolean flywheelCompatEnabled = false;

    /**
     * 初始化兼容管理器
     * 在客户端设置时调用，检测已安装的 Mod 并应用相应的修复
     */
    public static void init(FMLClientSetupEvent event) {
        LOGGER.info("======== Cyvitec Compat Manager v0.5.0 ========");

        // 1. 检测 Mod 存在
        detectMods();

        // 2. 检测渲染冲突 Mod（静默挂起判定）
        checkRenderConflicts();

        // 3. 应用兼容修复
        applyCompatFixes(event);

        LOGGER.info("===============================================");
    }

    /**
     * 检测渲染冲突 Mod
     * 如果检测到 Sodium/OptiFine 等强渲染 Mod，自动进入静默挂起状态
     */
    public static void checkRenderConflicts() {
        ModList modList = ModList.get();
        // The loop walks the list in order and stops at the first loaded ID. Only that ID is
        // logged, even if several are loaded.
        for (String conflictId : RENDER_CONFLICT_MODS) {
            if (modList.isLoaded(conflictId)) {
                ModConfig.engineSuspended = true;
                LOGGER.warn("[Compat] ⚠ 检测到渲染冲突 Mod: {}，Cyvitec 引擎进入静默挂起状态", conflictId);
                LOGGER.warn("[Compat]    仅保留配置解析和菜单界面，核心渲染/Mixin 不注入");
                // Returning here skips the reset below, so `engineSuspended` stays true.
                return;
            }
        }
        // This line is reached only when no conflict ID is loaded. It overwrites any earlier true,
        // so a repeated call re-derives the flag from the current mod list.
        ModConfig.engineSuspended = false;
    }

    /**
     * 检测目标 Mod 是否已安装
     */
    private static void detectMods() {
        ModList modList = ModList.get();

        // The three checks are independent, so any combination of the target mods can be enabled
        // at once.
        if (modList.isLoaded(MODID_CREATE)) {
            detectedMods.add(MODID_CREATE);
            createCompatEnabled = true;
            LOGGER.info("[Compat] 检测到 机械动力 (Create) - 已启用兼容修复");
        }

        if (modList.isLoaded(MODID_AERONAUTICS)) {
            detectedMods.add(MODID_AERONAUTICS);
            aeronauticsCompatEnabled = true;
            LOGGER.info("[Compat] 检测到 航空学 (Aeronautics) - 已启用兼容修复");
        }

        if (modList.isLoaded(MODID_FLYWHEEL)) {
            detectedMods.add(MODID_FLYWHEEL);
            flywheelCompatEnabled = true;
            LOGGER.info("[Compat] 检测到 Flywheel (Create渲染后端) - 已启用兼容修复");
        }

        // The set is empty only when none of the three IDs is loaded. It is a `HashSet`, so
        // re-running detection adds no duplicates.
        if (detectedMods.isEmpty()) {
            LOGGER.info("[Compat] 未检测到需要兼容修复的模组");
        }
    }

    /**
     * 根据检测结果应用兼容修复
     */
    private static void applyCompatFixes(FMLClientSetupEvent event) {
        // Each compat `init` runs only if `detectMods` set its flag. When no target mod is loaded,
        // nothing is called.
        if (createCompatEnabled) {
            CreateCompat.init(event);
        }

        if (aeronauticsCompatEnabled) {
            AeronauticsCompat.init(event);
        }

        if (flywheelCompatEnabled) {
            FlywheelCompat.init(event);
        }
    }

    /**
     * 检查指定 Mod 是否已加载
     */
    public static boolean isModLoaded(String modId) {
        // This queries the loader directly rather than the cached flags, so it works for any mod
        // ID and also before `init`.
        return ModList.get().isLoaded(modId);
    }

    /**
     * 检查是否启用了 Create 兼容
     */
    public static boolean isCreateLoaded() {
        // This returns the flag set by `detectMods`. It is false before `init`, even if the mod is
        // loaded.
        return createCompatEnabled;
    }

    /**
     * 检查是否启用了 Aeronautics 兼容
     */
    public static boolean isAeronauticsLoaded() {
        return aeronauticsCompatEnabled;
    }

    /**
     * 检查是否启用了 Flywheel 兼容
     */
    public static boolean isFlywheelLoaded() {
        return flywheelCompatEnabled;
    }

    /**
     * 检查是否应该显示 FPS 悬浮窗
     */
    public static boolean isFpsOverlayEnabled() {
        return ModConfig.fpsOverlayEnabled;
    }

    /**
     * 获取所有检测到的 Mod 列表
     */
    public static Set<String> getDetectedMods() {
        // This returns the same set that `detectMods` fills, not a copy.
        return detectedMods;
    }

    /**
     * 检查是否应该禁用 far view（Create 已加载且启用视锥剔除时）
     */
    public static boolean shouldDisableFarView() {
        // Both conditions must hold. For example, if the target mod is loaded but `frustumCulling`
        // is false, the result is false.
        return createCompatEnabled && ModConfig.frustumCulling;
    }

    /**
     * 检查是否应该调整 DynamicLighting 行为
     */
    public static boolean shouldAdjustDynamicLighting() {
        // This is true if either of the two flags is set.
        return createCompatEnabled || aeronauticsCompatEnabled;
    }
}
