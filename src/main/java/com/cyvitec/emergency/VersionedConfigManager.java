/*
 * Keeps one JSON file in the game directory's mods folder, holding a separate object of settings
 * under each version key. It gives typed read and write access to the current version's object.
 * init records the version and path, loads or rebuilds the data, adds any missing default keys,
 * and saves when keys were added or the file is absent. After loading, currentConfig is the same
 * object stored inside fullData, so setter changes and every other version's entries are all
 * written out by save. A file that does not parse is moved to a .bak sibling and replaced by
 * defaults, and notifyIfCorrupt then shows one chat warning. save does nothing until init has set
 * the path.
 */
package com.cyvitec.emergency;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 版本化配置管理器 —— 所有参数按版本号隔离存档
 *
 * <p>路径：{@code /mods/cyvitec_engine_config.json}
 * <p>结构：{@code { "版本号": { ...配置参数... } }}
 * <p>API：
 *   <ul>
 *     <li>init(String modVersion) —— 读取或创建配置</li>
 *     <li>getString/getInt/getBoolean/getDouble(key, default) —— 读取</li>
 *     <li>setString/setInt/setBoolean/setDouble(key, value) —— 写入</li>
 *     <li>save() —— 原子写入到磁盘</li>
 *   </ul>
 *
 * <p>容灾：
 *   <ul>
 *     <li>配置损坏 → 备份原文件为 .bak，重置为默认值，聊天栏提示</li>
 *     <li>参数缺失 → 填充新增每个参数的默认值</li>
 *     <li>原子写入 → 先写 .tmp 再 rename</li>
 *   </ul>
 */
public class VersionedConfigManager {

    private static final Logger LOGGER = LogManager.getLogger("Cyvitec/Emergency/VersionedCfg");
    private static final String FILE_NAME = "cyvitec_engine_config.json";
    /**
     * Pretty printing keeps the file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** 每个参数的默认值 */
    private static final Map<String, Object> DEFAULTS = new LinkedHashMap<>();
    static {
        DEFAULTS.put("force_opengl", false);
        DEFAULTS.put("use_vulkan", true);
        DEFAULTS.put("render_distance", 32);
        DEFAULTS.put("shader_pack", "");
        DEFAULTS.put("shaders_enabled", true);
        DEFAULTS.put("tps_limit", 10);
        DEFAULTS.put("max_entities", 512);
        DEFAULTS.put("dynamic_lighting", false);
        DEFAULTS.put("weather_enhancement", false);
        DEFAULTS.put("water_enhancement", false);
        DEFAULTS.put("chunk_preload_radius", 24);
        DEFAULTS.put("chunk_preload_threads", 4);
        DEFAULTS.put("compute_threads", 2);
        DEFAULTS.put("fps_limit", 240);
    }

    /** 当前版本号 */
    private static String currentVersion;
    /** 配置文件路径 */
    private static Path configFile;
    /** 完整配置（包含所有版本的 key） */
    private static JsonObject fullData;
    /** 当前版本的数据对象引用 */
    private static JsonObject currentConfig;
    /** 是否检测到损坏 */
    private static boolean corrupt = false;
    /** 是否已弹过损坏提示 */
    private static boolean notified = false;

    // ============================================================
    // 初始化
    // ============================================================

    /** 初始化配置管理器，传入版本号 */
    public static void init(String modVersion) {
        currentVersion = modVersion;

        Path modsDir = FMLLoader.getGamePath().resolve("mods");
        configFile = modsDir.resolve(FILE_NAME);

        try {
            Files.createDirectories(modsDir);
        } catch (IOException e) {
            LOGGER.error("[VersionedCfg] 无法创建 mods 目录: {}", e.getMessage());
            // The method returns before loading, so init uses in-memory defaults and writes
            // nothing.
            currentConfig = buildDefaultsObject();
            return;
        }

        loadConfig();
        // 填充缺失的默认值
        boolean filled = fillMissingDefaults();
        // After a damaged file has been moved to .bak it no longer exists, so this branch writes a
        // fresh file.
        if (filled || !Files.exists(configFile)) {
            save();
        }
    }

    // ============================================================
    // 读写核心
    // ============================================================

    /** 读取配置文件，自动容灾 */
    private static void loadConfig() {
        if (!Files.exists(configFile)) {
            LOGGER.info("[VersionedCfg] 配置文件不存在，创建默认配置");
            fullData = new JsonObject();
            currentConfig = buildDefaultsObject();
            fullData.add(currentVersion, currentConfig);
            return;
        }

        try {
            String raw = Files.readString(configFile);
            com.google.gson.JsonElement parsed = JsonParser.parseString(raw);
            // Valid JSON whose root is not an object, such as an array or a number, is thrown into
            // the same catch and handled as a damaged file.
            if (!parsed.isJsonObject()) {
                throw new JsonParseException("根元素不是 JSON 对象");
            }
            fullData = parsed.getAsJsonObject();

            // Entries under other version keys are left untouched in fullData and written back on
            // every save.
            if (fullData.has(currentVersion)) {
                com.google.gson.JsonElement verEl = fullData.get(currentVersion);
                if (verEl.isJsonObject()) {
                    currentConfig = verEl.getAsJsonObject();
                    LOGGER.info("[VersionedCfg] 已加载版本 {} ({} 项)", currentVersion, currentConfig.size());
                } else {
                    // 版本key指向非JSON对象 → 重置
                    LOGGER.warn("[VersionedCfg] 版本 {} 数据格式错误，重建", currentVersion);
                    // A non-object value under the version key is replaced with defaults, but the
                    // file is not marked corrupt and no backup is made.
                    currentConfig = buildDefaultsObject();
                    fullData.add(currentVersion, currentConfig);
                }
            } else {
                // 该版本无配置 → 创建新节点
                LOGGER.info("[VersionedCfg] 版本 {} 无现有配置，初始化默认值", currentVersion);
                currentConfig = buildDefaultsObject();
                fullData.add(currentVersion, currentConfig);
            }
        } catch (JsonParseException e) {
            // 文件损坏
            corrupt = true;
            LOGGER.error("[VersionedCfg] 配置文件损坏: {}", e.getMessage());
            // 备份原文件
            try {
                Path backup = configFile.resolveSibling(FILE_NAME + ".bak");
                // REPLACE_EXISTING overwrites any older backup. If the move fails, the damaged
                // file stays in place; init then skips saving, because the defaults leave nothing
                // to fill and the file still exists, so the file is overwritten only by a later
                // save.
                Files.move(configFile, backup, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.warn("[VersionedCfg] 已备份损坏文件为: {}", backup.getFileName());
            } catch (IOException ioErr) {
                LOGGER.error("[VersionedCfg] 备份失败: {}", ioErr.getMessage());
            }
            // 重置为默认
            fullData = new JsonObject();
            currentConfig = buildDefaultsObject();
            fullData.add(currentVersion, currentConfig);
        } catch (IOException e) {
            // A read failure falls back to defaults without setting the corrupt flag or making a
            // backup.
            LOGGER.error("[VersionedCfg] 读取失败: {}", e.getMessage());
            fullData = new JsonObject();
            currentConfig = buildDefaultsObject();
            fullData.add(currentVersion, currentConfig);
        }
    }

    /** 构建默认值 JsonObject */
    private static JsonObject buildDefaultsObject() {
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, Object> e : DEFAULTS.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Boolean) obj.addProperty(e.getKey(), (Boolean) v);
            else if (v instanceof Number) {
                // Integers stay integral in JSON, Doubles stay doubles, and any other Number is
                // stored as a double; values of other types are skipped.
                if (v instanceof Integer) obj.addProperty(e.getKey(), (Integer) v);
                else if (v instanceof Double) obj.addProperty(e.getKey(), (Double) v);
                else obj.addProperty(e.getKey(), ((Number) v).doubleValue());
            }
            else if (v instanceof String) obj.addProperty(e.getKey(), (String) v);
        }
        return obj;
    }

    /** 填充当前版本缺失的字段默认值，返回是否有修改 */
    private static boolean fillMissingDefaults() {
        // Only absent keys are added, while present keys with a different type and unknown extra
        // keys are kept. For example, a version object with 12 of the 14 keys gets 2 added and
        // returns true, which makes init save.
        if (currentConfig == null) {
            currentConfig = buildDefaultsObject();
            return true;
        }
        // The count is taken before the loop, because afterwards every key would be present.
        int missing = countMissing();
        boolean changed = false;
        for (Map.Entry<String, Object> e : DEFAULTS.entrySet()) {
            if (!currentConfig.has(e.getKey())) {
                // 缺失 → 填入默认值
                Object v = e.getValue();
                if (v instanceof Boolean) currentConfig.addProperty(e.getKey(), (Boolean) v);
                else if (v instanceof Integer) currentConfig.addProperty(e.getKey(), (Integer) v);
                else if (v instanceof Double) currentConfig.addProperty(e.getKey(), (Double) v);
                else if (v instanceof String) currentConfig.addProperty(e.getKey(), (String) v);
                changed = true;
            }
        }
        if (changed) {
            LOGGER.info("[VersionedCfg] 已填充 {} 个缺失字段的默认值", missing);
        }
        return changed;
    }

    private static int countMissing() {
        int c = 0;
        for (String key : DEFAULTS.keySet()) {
            if (!currentConfig.has(key)) c++;
        }
        return c;
    }

    // ============================================================
    // 读取 API
    // ============================================================

    public static String getString(String key, String defaultValue) {
        // Any primitive is returned as text, so a stored 32 reads as "32"; a missing key, null or
        // object value gives the default.
        if (currentConfig == null) return defaultValue;
        com.google.gson.JsonElement el = currentConfig.get(key);
        return (el != null && el.isJsonPrimitive()) ? el.getAsString() : defaultValue;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        // A missing key, or one holding an object, array or null, gives the default.
        if (currentConfig == null) return defaultValue;
        com.google.gson.JsonElement el = currentConfig.get(key);
        return (el != null && el.isJsonPrimitive()) ? el.getAsBoolean() : defaultValue;
    }

    public static int getInt(String key, int defaultValue) {
        if (currentConfig == null) return defaultValue;
        com.google.gson.JsonElement el = currentConfig.get(key);
        // A missing or non-primitive entry, or text that is not a number, returns the default.
        try {
            return (el != null && el.isJsonPrimitive()) ? el.getAsInt() : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double getDouble(String key, double defaultValue) {
        if (currentConfig == null) return defaultValue;
        com.google.gson.JsonElement el = currentConfig.get(key);
        // This uses the same default rules as getInt.
        try {
            return (el != null && el.isJsonPrimitive()) ? el.getAsDouble() : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // ============================================================
    // 写入 API
    // ============================================================

    public static void setString(String key, String value) {
        // If no config exists, it starts from defaults. addProperty replaces an existing value
        // under the key, and the change stays in memory until save.
        if (currentConfig == null) currentConfig = buildDefaultsObject();
        currentConfig.addProperty(key, value);
    }

    public static void setBoolean(String key, boolean value) {
        if (currentConfig == null) currentConfig = buildDefaultsObject();
        currentConfig.addProperty(key, value);
    }

    public static void setInt(String key, int value) {
        if (currentConfig == null) currentConfig = buildDefaultsObject();
        currentConfig.addProperty(key, value);
    }

    public static void setDouble(String key, double value) {
        if (currentConfig == null) currentConfig = buildDefaultsObject();
        currentConfig.addProperty(key, value);
    }

    // ============================================================
    // 保存
    // ============================================================

    /** 原子写入：先写 .tmp 再 rename */
    public static void save() {
        // configFile is null before init, so nothing is written.
        if (configFile == null) return;
        // 防呆拦截：检测空对象禁止覆盖
        if (currentConfig == null || currentConfig.size() == 0) {
            // An empty or missing current object is rebuilt and reattached under the version key,
            // so the file is never written with an empty section for this version.
            LOGGER.warn("[VersionedCfg] 检测到空配置对象，强制重建默认值");
            currentConfig = buildDefaultsObject();
            fullData.add(currentVersion, currentConfig);
        }
        String json = GSON.toJson(fullData);
        // The temporary file sits next to the target, so the move stays in one directory, as an
        // atomic rename needs.
        Path tmpFile = configFile.resolveSibling(configFile.getFileName() + ".tmp");
        try {
            Files.writeString(tmpFile, json);
            // If the file system cannot move atomically, the IOException thrown leads to the
            // direct write below.
            Files.move(tmpFile, configFile,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.error("[VersionedCfg] 原子写入失败: {}", e.getMessage());
            // 降级直接写入
            try {
                Files.writeString(configFile, json);
            } catch (IOException e2) {
                LOGGER.error("[VersionedCfg] 降级写入也失败: {}", e2.getMessage());
            }
        }
    }

    // ============================================================
    // 损坏提示
    // ============================================================

    /** 第一次检测到损坏时在聊天栏提醒 */
    public static void notifyIfCorrupt() {
        // The warning appears at most once per run, and only after a load found the file damaged.
        if (corrupt && !notified) {
            notified = true;
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.displayClientMessage(
                    Component.literal("⚠ 配置存档损坏，已生成备份并重置为默认配置，请重新调整设置"),
                    false);
            }
        }
    }

    /** 是否检测到损坏 */
    public static boolean isCorrupt() { return corrupt; }

    /** 获取当前版本号 */
    public static String getCurrentVersion() { return currentVersion; }
}
