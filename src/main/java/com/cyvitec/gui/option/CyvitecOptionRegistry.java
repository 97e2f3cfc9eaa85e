/*
 * Keeps one global, ordered list of settings options and answers lookups by category, id or as a
 * whole. register replaces any option with the same id and marks the per-category cache stale.
 * ensureCache rebuilds that cache lazily on the next category query, grouping options in
 * registration order. registerBuiltins fills the registry with the engine's default entries, whose
 * callbacks read and write ModConfig fields, vanilla game options, or renderer state, and usually
 * persist the change straight away. The frame-rate helpers translate between the slider's "0 means
 * unlimited" scale and the game option's own value for no limit.
 */
package com.cyvitec.gui.option;

import com.cyvitec.config.ModConfig;
import com.cyvitec.emergency.RenderStateGuard;
import com.cyvitec.gui.EngineStatusScreen;
import com.cyvitec.gui.FDConfigScreen;
import com.cyvitec.gui.SubModListScreen;
import com.cyvitec.light.DynamicLightManager;
import com.cyvitec.render.FarViewRenderer;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.apache.logging.log4j.LogManager;

/**
 * 设置项注册表 — 统一管理所有繁黛引擎设置项的注册、分类和查找。
 *
 * <h3>用法</h3>
 * <pre>{@code
 * // 注册一个滑动条设置
 * CyvitecOptionRegistry.register(CyvitecOption.slider(
 *     "fps_limit", Component.literal("帧率限制"), 0, 240, 30, 0,
 *     () -> getFpsLimit(), v -> setFpsLimit((int) v),
 *     Component.literal(" fps"), "video", "cyvitec_engine.option.fps_limit.desc"
 * ));
 *
 * // 注册一个开关设置
 * CyvitecOptionRegistry.register(CyvitecOption.toggle(
 *     "zoom", Component.literal("缩放功能"), () -> ModConfig.zoomEnabled,
 *     () -> { ModConfig.zoomEnabled = !ModConfig.zoomEnabled; ModConfig.save(); },
 *     Component.literal("开"), Component.literal("关"), "general", "cyvitec_engine.option.zoom.desc"
 * ));
 *
 * // 获取某分类下所有设置
 * List<CyvitecOption> options = CyvitecOptionRegistry.getByCategory("general");
 * }</pre>
 *
 * <h3>线程安全</h3>
 * <p>设置项保存在 CopyOnWriteArrayList 中，分类缓存的重建与失效均为同步方法。</p>
 */
public final class CyvitecOptionRegistry {

    /** 所有已注册的设置项 */
    private static final CopyOnWriteArrayList<CyvitecOption> ALL_OPTIONS = new CopyOnWriteArrayList<>();

    /** 按分类缓存（可重建） */
    private static volatile Map<String, List<CyvitecOption>> categoryMap = Collections.emptyMap();

    // ================================================================
    //  注册 API
    // ================================================================

    /**
     * 注册一个设置项。同 id 的旧项会被覆盖。
     *
     * @param option 要注册的设置项
     */
    public static void register(CyvitecOption option) {
        // 移除同 id 旧项
        ALL_OPTIONS.removeIf(o -> o.id.equals(option.id));
        // The replacement is appended rather than put back in place, so re-registering an id moves
        // that option to the end of its category.
        ALL_OPTIONS.add(option);
        // Every registration drops the cache, so registering many options in a row rebuilds the
        // grouping only once, at the next query.
        invalidateCache();
    }

    /**
     * 获取某分类下所有设置项（按注册顺序）。
     *
     * @param category 分类名（如 "general", "video"）
     * @return 该分类下的设置项列表
     */
    public static List<CyvitecOption> getByCategory(String category) {
        // Rebuilds the grouping only if a registration has cleared it since the last build.
        ensureCache();
        // An unknown category yields an empty list rather than null.
        return categoryMap.getOrDefault(category, Collections.emptyList());
    }

    /**
     * 获取所有已注册的分类名（按注册顺序）。
     */
    public static List<String> getCategories() {
        // A LinkedHashSet drops duplicates while keeping the order in which each category first
        // appears among the options.
        Set<String> seen = new LinkedHashSet<>();
        for (CyvitecOption opt : ALL_OPTIONS) {
            seen.add(opt.category);
        }
        return new ArrayList<>(seen);
    }

    /**
     * 通过 id 查找设置项。
     */
    public static CyvitecOption getById(String id) {
        // Because register removes earlier entries with the same id, at most one match exists;
        // null means the id was never registered.
        for (CyvitecOption opt : ALL_OPTIONS) {
            if (opt.id.equals(id)) return opt;
        }
        return null;
    }

    /**
     * 获取所有设置项（扁平列表）。
     */
    public static List<CyvitecOption> getAll() {
        // A snapshot copy, so callers can modify the list without touching the registry.
        return new ArrayList<>(ALL_OPTIONS);
    }

    // ================================================================
    //  内置设置项注册
    // ================================================================

    /**
     * 注册繁黛引擎自带的所有默认设置项。
     */
    public static void registerBuiltins() {
        // ──── INFO 面板：链接 / SubMods / 配置 / 状态 ────
        register(CyvitecOption.action("bilibili",
                Component.literal("Bilibili (UID: 0000000000000000)"),
                () -> openUrl("https://creator.example/0000000000000000"), false, "info", null));

        // The panel gives this id a special label showing the sub-mod count; the label here is
        // used only by code that reads it directly.
        register(CyvitecOption.action("submods",
                Component.literal("SubMods"),
                () -> {
                    Minecraft mc = Minecraft.getInstance();
                    mc.setScreen(new SubModListScreen(mc.screen));
                }, false, "info", null));

        // Marked as navigation, so the panel draws it as a 100-wide button.
        register(CyvitecOption.action("fd_config",
                Component.translatable("cyvitec_engine.screen.fdconfig.title"),
                () -> {
                    Minecraft mc = Minecraft.getInstance();
                    mc.setScreen(new FDConfigScreen(mc.screen));
                }, true, "info", null));

        register(CyvitecOption.action("engine_status",
                Component.translatable("cyvitec_engine.screen.info.engine_status"),
                () -> {
                    Minecraft mc = Minecraft.getInstance();
                    mc.setScreen(new EngineStatusScreen(mc.screen));
                }, false, "info", null));

        // ──── GENERAL 面板：通用设置 ────
        register(CyvitecOption.toggle("zoom",
                Component.translatable("cyvitec_engine.setting.zoom_title"),
                () -> ModConfig.zoomEnabled,
                () -> { ModConfig.zoomEnabled = !ModConfig.zoomEnabled; ModConfig.save(); },
                Component.translatable("cyvitec_engine.video.on"),
                Component.translatable("cyvitec_engine.video.off"),
                "general", "cyvitec_engine.option.zoom.desc"));

        // Like the other general toggles, it flips a ModConfig flag and saves immediately, so the
        // change persists even if the screen is closed at once.
        register(CyvitecOption.toggle("fps_overlay",
                Component.translatable("cyvitec_engine.setting.fps_title"),
                () -> ModConfig.fpsOverlayEnabled,
                () -> { ModConfig.fpsOverlayEnabled = !ModConfig.fpsOverlayEnabled; ModConfig.save(); },
                Component.translatable("cyvitec_engine.video.on"),
                Component.translatable("cyvitec_engine.video.off"),
                "general", "cyvitec_engine.option.fps_overlay.desc"));

        register(CyvitecOption.toggle("frustum_culling",
                Component.translatable("cyvitec_engine.setting.frustum_title"),
                () -> ModConfig.frustumCulling,
                () -> { ModConfig.frustumCulling = !ModConfig.frustumCulling; ModConfig.save(); },
                Component.translatable("cyvitec_engine.video.on"),
                Component.translatable("cyvitec_engine.video.off"),
                "general", "cyvitec_engine.option.frustum_culling.desc"));

        // When lighting is turned off, the light manager is reset before saving; turning it on
        // does no reset.
        register(CyvitecOption.toggle("dynamic_lighting",
                Component.translatable("cyvitec_engine.setting.lighting_title"),
                () -> ModConfig.dynamicLighting,
                () -> {
                    ModConfig.dynamicLighting = !ModConfig.dynamicLighting;
                    if (!ModConfig.dynamicLighting) {
                        DynamicLightManager.forceReset();
                    }
                    ModConfig.save();
                },
                Component.translatable("cyvitec_engine.video.on"),
                Component.translatable("cyvitec_engine.video.off"),
                "general", "cyvitec_engine.option.dynamic_lighting.desc"));

        // ──── VIDEO 面板：视频设置 ────
        register(CyvitecOption.intSlider("render_distance",
                Component.translatable("cyvitec_engine.video.render_distance"),
                4, 32, 1,
                () -> {
                    // A vanilla distance below 4 is shown as 16 rather than clamped to the slider
                    // minimum.
                    int vanilla = Minecraft.getInstance().options.renderDistance().get();
                    return vanilla >= 4 ? vanilla : 16;
                },
                v -> {
                    // The same fallback applies on write. Example: v=3 is stored as 16, while any
                    // v from 4 up is kept as is.
                    int clamped = v >= 4 ? v : 16;
                    // The same value goes to the vanilla option (saved), ModConfig (saved), and the
                    // far-view LOD radius, in that order.
                    Minecraft.getInstance().options.renderDistance().set(clamped);
                    Minecraft.getInstance().options.save();
                    // ModConfig keeps its own copy of the distance alongside the vanilla option.
                    ModConfig.modRenderDistance = clamped;
                    ModConfig.save();
                    FarViewRenderer.setLodRadius(clamped);
                },
                Component.literal(" ch"), "video", "cyvitec_engine.option.render_distance.desc"));

        // 帧率限制 0-240，步长 30（0 = 不限制）
        register(CyvitecOption.slider("fps_limit",
                Component.literal("帧率限制"),
                0, 240, 30, 0,
                () -> getCurrentFpsLimit(),
                v -> applyFpsLimit((int) Math.round(v)),
                Component.literal(" fps"), "video", "cyvitec_engine.option.fps_limit.desc"));

        // Its state lives in FarViewRenderer itself; this callback writes nothing to ModConfig and
        // calls no save.
        register(CyvitecOption.toggle("far_view",
                Component.literal("远景渲染"),
                () -> FarViewRenderer.isEnabled(),
                () -> { FarViewRenderer.setEnabled(!FarViewRenderer.isEnabled()); },
                Component.translatable("cyvitec_engine.video.on"),
                Component.translatable("cyvitec_engine.video.off"),
                "video", "cyvitec_engine.option.far_view.desc"));

        // 垂直同步 — 通过 ModConfig.vsync 控制
        register(CyvitecOption.toggle("vsync",
                Component.literal("垂直同步"),
                () -> ModConfig.vsync,
                () -> {
                    // The flag is saved before RenderStateGuard.applyVsync is called.
                    ModConfig.vsync = !ModConfig.vsync;
                    ModConfig.save();
                    // 立即应用 VSync
                    RenderStateGuard.applyVsync();
                },
                Component.translatable("cyvitec_engine.video.on"),
                Component.translatable("cyvitec_engine.video.off"),
                "video", "cyvitec_engine.option.vsync.desc"));

        // ──── ADVANCED 面板：高级设置 ────
        register(CyvitecOption.intSlider("preload_radius",
                Component.translatable("cyvitec_engine.advanced.preload_radius"),
                8, 256, 8,
                () -> ModConfig.chunkPreloadRadius,
                v -> { ModConfig.chunkPreloadRadius = v; ModConfig.save(); },
                Component.literal(" ch"), "advanced", "cyvitec_engine.option.preload_radius.desc"));

        // Range 1 to 8 in steps of 1; the value is stored and saved, with nothing applied
        // immediately here.
        register(CyvitecOption.intSlider("preload_threads",
                Component.translatable("cyvitec_engine.advanced.preload_threads"),
                1, 8, 1,
                () -> ModConfig.chunkPreloadThreads,
                v -> { ModConfig.chunkPreloadThreads = v; ModConfig.save(); },
                Component.literal(""), "advanced", "cyvitec_engine.option.preload_threads.desc"));

        // ──── PRIORITY 面板：优先级 ────
        register(CyvitecOption.intSlider("process_priority",
                Component.translatable("cyvitec_engine.priority.process"),
                0, 2, 1,
                () -> ModConfig.processPriority,
                v -> { ModConfig.processPriority = v; ModConfig.save(); },
                Component.literal(""), "priority", "cyvitec_engine.option.process_priority.desc"));

        // Range 1 to 10 in steps of 1, stored in ModConfig and saved on every change.
        register(CyvitecOption.intSlider("thread_priority",
                Component.translatable("cyvitec_engine.priority.thread"),
                1, 10, 1,
                () -> ModConfig.threadPriority,
                v -> { ModConfig.threadPriority = v; ModConfig.save(); },
                Component.literal(""), "priority", "cyvitec_engine.option.thread_priority.desc"));
    }

    // ================================================================
    //  工具方法
    // ================================================================

    private static void openUrl(String url) {
        // If the desktop cannot browse, the click silently does nothing; URI or browser errors are
        // logged, not thrown.
        try {
            if (Desktop.isDesktopSupported() && 
                Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Exception ex) {
            LogManager.getLogger("Cyvitec_OptionRegistry")
                    .error("Failed to open URL: {}", url, ex);
        }
    }

    /* ---- 帧率限制 ---- */

    private static int currentFpsLimitCached = 0;

    /**
     * Maps the game option to the slider scale. Example: 260 or more reads as 0, while 120 reads
     * as 120. If reading fails, the last cached value is returned.
     */
    private static int getCurrentFpsLimit() {
        try {
            int limit = Minecraft.getInstance().options.framerateLimit().get();
            // 260 及以上视为不限制，显示为 0
            currentFpsLimitCached = limit >= 260 ? 0 : limit;
        } catch (Exception ignored) {}
        return currentFpsLimitCached;
    }

    /**
     * The reverse mapping: a slider value of 0 writes 260, and 90 writes 90. The cache keeps the
     * slider-scale value, so 0 stays 0.
     */
    private static void applyFpsLimit(int value) {
        Minecraft mc = Minecraft.getInstance();
        // 0 → 解除限制（260），其余正常设置
        mc.options.framerateLimit().set(value > 0 ? value : 260);
        mc.options.save();
        currentFpsLimitCached = value;
    }

    /**
     * Setting the map to null is the staleness marker that ensureCache checks; it starts as an
     * empty map, so a query before any registration builds nothing.
     */
    private static synchronized void invalidateCache() {
        categoryMap = null;
    }

    /**
     * Both cache methods synchronise on the class, so a rebuild and an invalidation never
     * interleave.
     */
    private static synchronized void ensureCache() {
        if (categoryMap != null) return;
        Map<String, List<CyvitecOption>> map = new LinkedHashMap<>();
        for (CyvitecOption opt : ALL_OPTIONS) {
            // Grouping keeps registration order inside each category, and the LinkedHashMap keeps
            // categories in first-seen order.
            map.computeIfAbsent(opt.category, k -> new ArrayList<>()).add(opt);
        }
        categoryMap = Collections.unmodifiableMap(map);
    }
}
