/*
 * Builds one NeoForge ModConfigSpec, grouping its entries into TOML sections with paired push and
 * pop calls in the static initializer. Each entry is exposed as a public static handle. SPEC and
 * every handle are final and are assigned in that block, so all of them exist once the class is
 * initialized; register() exists only to trigger that initialization. ModConfig.reload() reads
 * each handle into a plain field, and ModConfig.save() writes them back. ConfigReloadHandler
 * compares an event's spec with SPEC by identity to pick out this config's events.
 */
package com.cyvitec.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public class CyvitecConfig {

    /**
     * Used only during static initialization. Every define call adds its entry to whichever
     * section is currently pushed, so each definition must sit between its section's push and pop.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /**
     * Assigned by BUILDER.build() as the last step of the static block, so it covers every entry
     * defined above that call.
     */
    public static final ModConfigSpec SPEC;

    // ==================== Features ====================
    public static final ModConfigSpec.BooleanValue ZOOM_ENABLED;
    public static final ModConfigSpec.BooleanValue FPS_OVERLAY_ENABLED;
    public static final ModConfigSpec.BooleanValue FRUSTUM_CULLING;
    public static final ModConfigSpec.BooleanValue DYNAMIC_LIGHTING;
    public static final ModConfigSpec.BooleanValue CHUNK_PRELOAD_ENABLED;
    /**
     * This is a separate key from CHUNK_PRELOAD_ENABLED and has its own default (false versus
     * true). The two are stored, synced and saved independently.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_PRELOAD;
    public static final ModConfigSpec.BooleanValue VSYNC;
    public static final ModConfigSpec.BooleanValue ENABLE_PROTECTION;

    // ==================== Numeric Settings ====================
    public static final ModConfigSpec.IntValue CHUNK_PRELOAD_RADIUS;
    /**
     * The thread counts are limited to 1..16 by their range definitions below.
     */
    public static final ModConfigSpec.IntValue CHUNK_PRELOAD_THREADS;
    public static final ModConfigSpec.IntValue COMPUTE_THREADS;
    public static final ModConfigSpec.IntValue MOD_RENDER_DISTANCE;
    /**
     * The two zoom factors are range-checked separately (1.0..16.0 and 1.0..32.0). No spec rule
     * ties one to the other.
     */
    public static final ModConfigSpec.DoubleValue ZOOM_MIN;
    public static final ModConfigSpec.DoubleValue ZOOM_MAX;

    // ==================== Weather Enhancement ====================
    public static final ModConfigSpec.BooleanValue WEATHER_ENHANCEMENT;
    /**
     * The fractional settings are held as doubles in the spec; ModConfig narrows most of them to
     * float fields.
     */
    public static final ModConfigSpec.DoubleValue RAIN_DENSITY;
    public static final ModConfigSpec.BooleanValue VOLUMETRIC_STORM_FOG;
    public static final ModConfigSpec.DoubleValue STORM_FOG_DENSITY;
    public static final ModConfigSpec.BooleanValue LIGHTNING_FLASH_ENHANCEMENT;
    public static final ModConfigSpec.BooleanValue RAIN_RIPPLE;

    // ==================== Water Enhancement ====================
    public static final ModConfigSpec.BooleanValue WATER_ENHANCEMENT;
    public static final ModConfigSpec.DoubleValue WATER_WAVE_INTENSITY;
    public static final ModConfigSpec.BooleanValue WATER_SPECULAR;
    public static final ModConfigSpec.BooleanValue UNDERWATER_CAUSTICS;
    public static final ModConfigSpec.BooleanValue WATER_EDGE_FOAM;
    public static final ModConfigSpec.DoubleValue WATER_TRANSPARENCY;

    // ==================== UI ====================
    public static final ModConfigSpec.IntValue ENGINE_STATUS_PANEL_WIDTH;
    public static final ModConfigSpec.IntValue SUB_MOD_LIST_PANEL_WIDTH;
    public static final ModConfigSpec.BooleanValue SUB_MOD_LIST_AUTO_EXPAND;

    // ==================== SubMod Management ====================
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DISABLED_SUBMODS;

    // ==================== Submod Hot Reload ====================
    public static final ModConfigSpec.BooleanValue SUBMOD_HOT_RELOAD;
    /**
     * Any string is accepted here; the spec checks neither the path's form nor whether it exists.
     */
    public static final ModConfigSpec.ConfigValue<String> SUBMOD_HOTLOAD_DIR;

    // ==================== Process & Thread Priority ====================
    public static final ModConfigSpec.IntValue PROCESS_PRIORITY;
    public static final ModConfigSpec.IntValue THREAD_PRIORITY;

    // ==================== Emergency Safety ====================
    public static final ModConfigSpec.BooleanValue FORCE_OPENGL;
    public static final ModConfigSpec.IntValue ENTITY_OVERLOAD_THRESHOLD;
    /**
     * The only emergency value stored as a double; ModConfig keeps it as a double too.
     */
    public static final ModConfigSpec.DoubleValue TPS_EMERGENCY_THRESHOLD;

    // ==================== Compat Warning Settings ====================
    public static final ModConfigSpec.BooleanValue SHOW_COMPAT_WARNINGS;
    public static final ModConfigSpec.BooleanValue REMEMBER_COMPAT_CHOICES;

    static {
        // Each push opens a named section and the matching pop closes it. A key's full path is the
        // section plus the key, for example features.dynamicLighting.
        BUILDER.comment("Feature Toggles").push("features");

        // define(key, default) creates a boolean entry. The comment() call just before it attaches
        // text to that one key only.
        DYNAMIC_LIGHTING = BUILDER
                .comment("Enable dynamic lighting (light block at player position)")
                .define("dynamicLighting", false);

        FRUSTUM_CULLING = BUILDER
                .comment("Enable frustum culling for FarView LOD rendering")
                .define("frustumCulling", true);

        ZOOM_ENABLED = BUILDER
                .comment("Enable zoom feature (hold C key)")
                .define("zoomEnabled", true);

        FPS_OVERLAY_ENABLED = BUILDER
                .comment("Enable FPS overlay display")
                .define("fpsOverlayEnabled", false);

        CHUNK_PRELOAD_ENABLED = BUILDER
                .comment("Enable chunk preloading on world enter")
                .define("chunkPreloadEnabled", true);

        ENABLE_PRELOAD = BUILDER
                .comment("Enable chunk preloading (checkbox '区块预加载(B)')")
                .define("enablePreload", false);

        // Closes features before render opens. Without the pop, every later section would nest
        // inside features and every later key path would change.
        BUILDER.pop();
        BUILDER.comment("Rendering Settings").push("render");

        // defineInRange(key, default, min, max): the stored value must lie in 2..4096, and it
        // defaults to 32.
        MOD_RENDER_DISTANCE = BUILDER
                .comment("Mod render distance (chunks). Hard-minimum 2, default 32.")
                .defineInRange("modRenderDistance", 32, 2, 4096);

        VSYNC = BUILDER
                .comment("Enable Vertical Sync to prevent screen tearing")
                .define("vsync", true);

        ENABLE_PROTECTION = BUILDER
                .comment("Enable protection mode (TPS emergency + dynamic view distance reduction)")
                .define("enableProtection", true);

        BUILDER.pop();
        BUILDER.comment("Zoom Settings").push("zoom");

        // The default is 1.5, inside the allowed 1.0..16.0.
        ZOOM_MIN = BUILDER
                .comment("Minimum zoom factor (1.0 = no zoom)")
                .defineInRange("zoomMin", 1.5, 1.0, 16.0);

        ZOOM_MAX = BUILDER
                .comment("Maximum zoom factor")
                .defineInRange("zoomMax", 8.0, 1.0, 32.0);

        BUILDER.pop();
        BUILDER.comment("Chunk Preloading").push("preload");

        // The file key is preloadRadius, not the Java field name. Renaming a key string means a
        // file written under the old key no longer supplies this value.
        CHUNK_PRELOAD_RADIUS = BUILDER
                .comment("Chunk preload radius around the player")
                .defineInRange("preloadRadius", 24, 8, 1024);

        // The range is 1..16 with a default of 4; ModConfig.chunkPreloadThreads repeats the 4.
        CHUNK_PRELOAD_THREADS = BUILDER
                .comment("Number of preload threads (1-16)")
                .defineInRange("preloadThreads", 4, 1, 16);

        // The range is 1..16 with a default of 2, matching ModConfig.computeThreads.
        COMPUTE_THREADS = BUILDER
                .comment("Number of compute threads for submod tasks (1-16)")
                .defineInRange("computeThreads", 2, 1, 16);

        BUILDER.pop();
        BUILDER.comment("Weather Enhancement Settings").push("weather");

        WEATHER_ENHANCEMENT = BUILDER
                .comment("Enable weather rendering enhancements")
                .define("weatherEnhancement", false);

        // Allowed from 0.0 to 3.0, so 0.0 is a valid stored value.
        RAIN_DENSITY = BUILDER
                .comment("Rain density multiplier (default 1.0, range 0.0-3.0)")
                .defineInRange("rainDensity", 1.0, 0.0, 3.0);

        VOLUMETRIC_STORM_FOG = BUILDER
                .comment("Enable volumetric fog effect during storms")
                .define("volumetricStormFog", true);

        // The range is 0.0..1.0 with a default of 0.3. ModConfig.save() writes it back as 0.3
        // rather than a widened float.
        STORM_FOG_DENSITY = BUILDER
                .comment("Storm fog density (0.0 = none, 1.0 = maximum)")
                .defineInRange("stormFogDensity", 0.3, 0.0, 1.0);

        LIGHTNING_FLASH_ENHANCEMENT = BUILDER
                .comment("Enable lightning flash ambient light boost")
                .define("lightningFlashEnhancement", true);

        RAIN_RIPPLE = BUILDER
                .comment("Enable rain ripple particles on water surfaces")
                .define("rainRipple", true);

        BUILDER.pop();
        BUILDER.comment("Water Enhancement Settings").push("water");

        WATER_ENHANCEMENT = BUILDER
                .comment("Enable water rendering enhancements")
                .define("waterEnhancement", false);

        // The range is 0.0..1.0 with a default of 0.3, the same shape as stormFogDensity.
        WATER_WAVE_INTENSITY = BUILDER
                .comment("Water wave animation intensity (default 0.3, range 0.0-1.0)")
                .defineInRange("waterWaveIntensity", 0.3, 0.0, 1.0);

        WATER_SPECULAR = BUILDER
                .comment("Enable water specular highlight reflections")
                .define("waterSpecular", true);

        UNDERWATER_CAUSTICS = BUILDER
                .comment("Enable underwater caustic light patterns")
                .define("underwaterCaustics", true);

        WATER_EDGE_FOAM = BUILDER
                .comment("Enable white foam at water edges/shorelines")
                .define("waterEdgeFoam", true);

        // Unlike the other fractions, the lower bound is 0.3, not 0.0, so a stored 0.1 is outside
        // the range.
        WATER_TRANSPARENCY = BUILDER
                .comment("Water transparency/opacity (default 0.7, range 0.3-1.0)")
                .defineInRange("waterTransparency", 0.7, 0.3, 1.0);

        BUILDER.pop();
        BUILDER.comment("UI Preferences").push("ui");

        // Both panel widths share the 200..600 range and the 360 default.
        ENGINE_STATUS_PANEL_WIDTH = BUILDER
                .comment("Engine status screen panel width (200-600)")
                .defineInRange("engineStatusPanelWidth", 360, 200, 600);

        SUB_MOD_LIST_PANEL_WIDTH = BUILDER
                .comment("SubMod list screen panel width (200-600)")
                .defineInRange("subModListPanelWidth", 360, 200, 600);

        SUB_MOD_LIST_AUTO_EXPAND = BUILDER
                .comment("Auto-expand submod list panel to fit content")
                .define("subModListAutoExpand", true);

        BUILDER.pop();
        BUILDER.comment("SubMod Management").push("submods");

        // defineListAllowEmpty accepts an empty list as valid. Its default supplier List::of gives
        // an empty list. The second supplier gives the value for a new element, and the validator
        // passes any String element.
        DISABLED_SUBMODS = BUILDER
                .comment("List of disabled submod IDs")
                .defineListAllowEmpty("disabledSubMods", List::of,
                        () -> "",
                        s -> s instanceof String);

        BUILDER.pop();
        BUILDER.comment("SubMod Hot Reload Settings").push("hotreload");

        // This flag is what ConfigReloadHandler.syncHotReloader() reads, through ModConfig, to
        // decide whether to start or stop SubModHotReloader.
        SUBMOD_HOT_RELOAD = BUILDER
                .comment("Enable hot-reloading of submods from the mods folder (real-time detection)")
                .define("subModHotReload", true);

        // Stored as a plain string with the default "mods/"; the comment text says it is taken
        // relative to the game directory.
        SUBMOD_HOTLOAD_DIR = BUILDER
                .comment("Directory to watch for new/modified .jar submod files, relative to game directory")
                .define("subModHotloadDir", "mods/");

        BUILDER.pop();
        BUILDER.comment("Process & Thread Priority Settings").push("priority");

        // The range is 0..2 with a default of 1. The meaning of each code is given only in the
        // comment text.
        PROCESS_PRIORITY = BUILDER
                .comment("Process priority: 0=NORMAL, 1=HIGH, 2=REALTIME (use with caution)")
                .defineInRange("processPriority", 1, 0, 2);

        // The range 1..10 matches Java's Thread.MIN_PRIORITY to Thread.MAX_PRIORITY, and the
        // default is 8.
        THREAD_PRIORITY = BUILDER
                .comment("Render thread priority: 1=MIN to 10=MAX (default 8)")
                .defineInRange("threadPriority", 8, 1, 10);

        BUILDER.pop();
        BUILDER.comment("Emergency & Safety Settings").push("emergency");

        // The file key is forceOpenGL, while the ModConfig field is spelled forceOpengl.
        FORCE_OPENGL = BUILDER
                .comment("Force OpenGL rendering (disable Vulkan). Enable if you have GPU/driver issues.")
                .define("forceOpenGL", false);

        // The range is 100..10000 with a default of 512.
        ENTITY_OVERLOAD_THRESHOLD = BUILDER
                .comment("Max entities in view before culling kicks in (default 512)")
                .defineInRange("entityOverloadThreshold", 512, 100, 10000);

        // The range is 5.0..18.0 with a default of 10.0.
        TPS_EMERGENCY_THRESHOLD = BUILDER
                .comment("TPS threshold for emergency power-saving mode (default 10.0)")
                .defineInRange("tpsEmergencyThreshold", 10.0, 5.0, 18.0);

        BUILDER.pop();
        BUILDER.comment("Compatibility Warning Settings").push("compat");

        // Both compat flags default to true and are plain booleans with no range.
        SHOW_COMPAT_WARNINGS = BUILDER
                .comment("Show compatibility warning screen when submods have issues")
                .define("showCompatWarnings", true);

        REMEMBER_COMPAT_CHOICES = BUILDER
                .comment("Remember user choices when dismissing compatibility warnings")
                .define("rememberCompatChoices", true);

        // The last pop closes compat, so no section is still open when build() runs.
        BUILDER.pop();
        SPEC = BUILDER.build();
    }

    public static void register() {
        // 空方法：调用它即可确保类被加载并完成静态初始化
    }
}
