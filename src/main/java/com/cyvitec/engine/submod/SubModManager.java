/*
 * Keeps a static registry of sub-mods keyed by id, accepting either ICyvitecSubMod implementations
 * or plain objects carrying @AutoSubMod. Plain objects have their @SubModEvent methods found by
 * reflection and are wrapped in AnnotationAdapter. Registration reads @ConflictsWith,
 * @RequiresApiVersion and @DependsOn from the real class, and adds mods that want render or tick
 * events to separate listener lists. initAll runs once: validateDependencies marks broken mods as
 * failed, then onInit runs for each enabled, unfailed mod. clientSetupAll and the render and tick
 * dispatchers then skip any id that is disabled or failed. Disabled ids live in
 * ModConfig.disabledSubMods, and failure marks are cleared only by unregister.
 */
package com.cyvitec.engine.submod;

import com.cyvitec.config.CyvitecConfig;
import com.cyvitec.config.ModConfig;
import com.cyvitec.engine.api.CyvitecEngineAPI;
import com.cyvitec.engine.api.ICyvitecSubMod;
import com.cyvitec.engine.monitor.ModLoadMonitor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 子mod注册管理器。
 *
 * 子mod注册方式：
 *   1. 实现 ICyvitecSubMod 接口
 *   2. 类上加 @AutoSubMod + 方法上加 @SubModEvent（注解驱动）
 */
public class SubModManager {

    private static final Logger LOGGER = LogManager.getLogger("CyvitecEngine/SubModManager");

    /**
     * The single source of truth for what is registered; each id maps to exactly one sub-mod, and
     * the first registration of an id wins.
     */
    private static final Map<String, ICyvitecSubMod> subMods = new ConcurrentHashMap<>();
    /**
     * Holds only mods whose wantsRenderEvents() returned true at registration time; later changes
     * to that answer are not seen. The synchronized wrapper makes each size() and get() in the
     * dispatch loop atomic.
     */
    private static final List<ICyvitecSubMod> renderListeners = Collections.synchronizedList(new ArrayList<>());
    private static final List<ICyvitecSubMod> tickListeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled only for annotation-driven ids, so getAnnotatedInstance returns null for ids
     * registered as plain ICyvitecSubMod objects.
     */
    private static final Map<String, Object> annotatedInstances = new ConcurrentHashMap<>();
    /**
     * Besides serving getAnnotationMethods, the presence of an id here makes
     * scanAndRegisterAnnotations skip that id.
     */
    private static final Map<String, Map<SubModEventType, List<Method>>> annotationMethods = new ConcurrentHashMap<>();
    /**
     * Set by the first initAll and never reset in this class, so every later initAll returns at
     * once.
     */
    private static boolean initialized = false;

    /**
     * 注册子mod
     * @return true 注册成功
     */
    public static boolean register(ICyvitecSubMod subMod) {
        if (subMod == null) return false;
        String id = subMod.getModId();
        if (id == null || id.isBlank()) return false;

        // A second object with the same id is rejected, not swapped in; call unregister first to
        // replace a sub-mod.
        if (subMods.containsKey(id)) {
            LOGGER.warn("[SubMod] 重复注册: {} (已存在)", id);
            return false;
        }

        // 注解子mod的注解在被适配的实例类上，而不是 AnnotationAdapter 上
        Class<?> annotated = annotatedClass(subMod);

        // ====== 冲突检测 ======
        ConflictsWith conflicts = annotated.getAnnotation(ConflictsWith.class);
        // Only ids already registered count here, so the outcome depends on order: if A lists B as
        // a conflict but A registers first, B is still accepted. validateDependencies checks both
        // directions again later.
        if (conflicts != null) {
            for (String cid : conflicts.value()) {
                if (subMods.containsKey(cid)) {
                    LOGGER.warn("[SubMod] {} 与 {} 冲突，跳过注册", id, cid);
                    return false;
                }
            }
        }

        // ====== API 版本检查 ======
        RequiresApiVersion apiVer = annotated.getAnnotation(RequiresApiVersion.class);
        // A version mismatch only warns; registration goes on, and the message is kept for
        // getApiVersionWarnings.
        if (apiVer != null) {
            String required = apiVer.value();
            String current = CyvitecEngineAPI.getApiVersion();
            if (!isApiVersionCompatible(current, required)) {
                LOGGER.warn("[SubMod] {} 需要 API 版本 >= {}，但当前引擎 API 版本为 {}，可能存在兼容性问题",
                    id, required, current);
                apiVersionWarnings.put(id, "需要 API v" + required + "，当前 v" + current);
            }
        }

        // ====== 依赖检测 ======
        DependsOn depends = annotated.getAnnotation(DependsOn.class);
        // A missing dependency only logs here, because it may still register later;
        // validateDependencies decides whether the mod is marked failed.
        if (depends != null) {
            for (String did : depends.value()) {
                if (!subMods.containsKey(did)) {
                    LOGGER.warn("[SubMod] {} 依赖 {} 但未找到，可能功能不完整", id, did);
                }
            }
        }

        subMods.put(id, subMod);

        // 分类注册渲染/Tick回调（优化调度）
        if (subMod.wantsRenderEvents()) {
            renderListeners.add(subMod);
        }
        if (subMod.wantsTickEvents()) {
            tickListeners.add(subMod);
        }

        LOGGER.info("[SubMod] ✓ 已加载子mod: {} v{} ({})", id, subMod.getVersion(), subMod.getName());
        return true;
    }

    /**
     * 注册带注解的子mod实例（@AutoSubMod + @SubModEvent）
     * 不需要实现 ICyvitecSubMod，引擎自动通过反射适配
     * @return true 注册成功
     */
    public static boolean register(Object instance) {
        if (instance == null) return false;

        // ====== 如果实例已实现 ICyvitecSubMod，走原有流程 ======
        if (instance instanceof ICyvitecSubMod) {
            // The cast selects the ICyvitecSubMod overload. Without it, this call would resolve to
            // this same method and recurse.
            return register((ICyvitecSubMod) instance);
        }

        // ====== 检查 @AutoSubMod 注解 ======
        AutoSubMod autoSubMod = instance.getClass().getAnnotation(AutoSubMod.class);
        // Objects that neither implement the interface nor carry @AutoSubMod cannot supply an id,
        // so they are refused.
        if (autoSubMod == null) {
            LOGGER.warn("[SubMod] 实例 {} 未实现 ICyvitecSubMod 且缺少 @AutoSubMod，无法注册",
                instance.getClass().getName());
            return false;
        }

        String id = autoSubMod.id();
        if (id == null || id.isBlank()) {
            LOGGER.warn("[SubMod] @AutoSubMod.id() 不能为空，跳过注册: {}", instance.getClass().getName());
            return false;
        }

        // ====== 扫描 @SubModEvent 方法并缓存 ======
        Map<SubModEventType, List<Method>> methodMap = scanMethods(instance);

        // ====== 使用通用适配器包装为 ICyvitecSubMod ======
        ICyvitecSubMod wrapper = new AnnotationAdapter(instance, autoSubMod, methodMap);
        // Returns false for a duplicate or conflicting id, and then the first registration's
        // instance and methods stay.
        boolean result = register(wrapper);

        // The method table and instance are stored only after a successful register, so a rejected
        // duplicate leaves nothing behind under its id.
        if (result) {
            annotationMethods.put(id, methodMap);
            annotatedInstances.put(id, instance);
            // Counts the valid handlers across all event types; methods rejected by signature
            // checks are not included.
            LOGGER.info("[SubMod] ✓ 注解子mod '{}' 已注册 ({} 个事件方法)",
                id, methodMap.values().stream().mapToInt(List::size).sum());
        }

        return result;
    }

    /**
     * 自动扫描并注册带注解的子mod实例的所有 @SubModEvent 方法
     */
    public static void scanAndRegisterAnnotations(Object instance) {
        if (instance == null) return;

        AutoSubMod autoSubMod = instance.getClass().getAnnotation(AutoSubMod.class);
        if (autoSubMod == null) {
            LOGGER.warn("[SubMod] scanAndRegisterAnnotations: {} 缺少 @AutoSubMod 注解",
                instance.getClass().getName());
            return;
        }

        String id = autoSubMod.id();
        if (id == null || id.isBlank()) return;

        // 如果该类已注册过，跳过扫描
        if (annotationMethods.containsKey(id)) {
            LOGGER.debug("[SubMod] scanAndRegisterAnnotations: {} 已扫描，跳过", id);
            return;
        }

        // The tables are cached before registering, so a failed registration has to remove them
        // again below.
        Map<SubModEventType, List<Method>> methodMap = scanMethods(instance);
        annotationMethods.put(id, methodMap);
        annotatedInstances.put(id, instance);

        // 如果调用方没有通过 register(instance) 注册，这里自动注册
        if (!subMods.containsKey(id)) {
            ICyvitecSubMod wrapper = new AnnotationAdapter(instance, autoSubMod, methodMap);
            if (!register(wrapper)) {
                // 冲突被拒：撤回上面缓存的方法表与实例
                annotationMethods.remove(id);
                annotatedInstances.remove(id);
                return;
            }
            LOGGER.info("[SubMod] scanAndRegisterAnnotations: 注解子mod '{}' 自动注册完成", id);
        }
    }

    /**
     * 扫描实例中带有 @SubModEvent 注解的方法
     */
    private static Map<SubModEventType, List<Method>> scanMethods(Object instance) {
        Map<SubModEventType, List<Method>> methodMap = new HashMap<>();
        Class<?> clazz = instance.getClass();

        // getDeclaredMethods covers private methods of this class but not inherited ones, and it
        // returns them in no particular order, so handlers of the same event type have no fixed
        // call order.
        for (Method method : clazz.getDeclaredMethods()) {
            SubModEvent annotation = method.getAnnotation(SubModEvent.class);
            if (annotation == null) continue;

            SubModEventType type = annotation.value();

            // 参数签名校验
            if (!validateMethodParameters(type, method)) {
                LOGGER.warn("[SubMod] 方法 {}.{} 的 @SubModEvent({}) 参数签名不匹配，已跳过",
                    clazz.getSimpleName(), method.getName(), type);
                continue;
            }

            // Needed so that private or package-private handlers can be called through
            // Method.invoke.
            method.setAccessible(true);
            // Keys appear only for types with at least one valid method, which is what the
            // adapter's containsKey checks rely on.
            methodMap.computeIfAbsent(type, k -> new ArrayList<>()).add(method);
        }

        return methodMap;
    }

    /**
     * 校验方法参数签名是否匹配事件类型
     */
    private static boolean validateMethodParameters(SubModEventType type, Method method) {
        // INIT and SHUTDOWN take no parameters; the other types take exactly one parameter,
        // declared as the event class or a subclass. A parameter declared as Object fails, because
        // Object is not assignable to, for example, RenderLevelStageEvent.
        Class<?>[] paramTypes = method.getParameterTypes();
        switch (type) {
            case INIT:
            case SHUTDOWN:
                return paramTypes.length == 0;
            case CLIENT_SETUP:
                return paramTypes.length == 1 && FMLClientSetupEvent.class.isAssignableFrom(paramTypes[0]);
            case RENDER_LEVEL:
                return paramTypes.length == 1 && RenderLevelStageEvent.class.isAssignableFrom(paramTypes[0]);
            case CLIENT_TICK:
                return paramTypes.length == 1 && ClientTickEvent.Post.class.isAssignableFrom(paramTypes[0]);
            // Any event type not handled above has no accepted signature, so its methods are
            // always skipped.
            default:
                return false;
        }
    }

    /**
     * 卸载子mod
     */
    public static void unregister(String modId) {
        // Removing the mod from the map first means a second unregister for the same id finds
        // nothing and does not call onShutdown again.
        ICyvitecSubMod removed = subMods.remove(modId);
        if (removed != null) {
            try {
                // A throwing onShutdown is logged and does not stop the listener and bookkeeping
                // cleanup that follows.
                removed.onShutdown();
            } catch (Throwable t) {
                LOGGER.error("[SubMod] 子mod '{}' shutdown 异常", modId, t);
            }
            renderListeners.remove(removed);
            tickListeners.remove(removed);
            LOGGER.info("[SubMod] ✗ 已卸载子mod: {}", modId);
        }
        // 清理注解实例与失败标记（同 id 的新版本重新开始）
        annotationMethods.remove(modId);
        annotatedInstances.remove(modId);
        failedSubMods.remove(modId);
        failedReasons.remove(modId);
    }

    /**
     * 初始化所有子mod
     */
    public static void initAll() {
        // One-shot: sub-mods registered after the first call never get onInit from this method.
        if (initialized) return;
        initialized = true;

        // ====== 依赖图验证 ======
        validateDependencies();

        LOGGER.info("[SubMod] ====== 初始化 {} 个子mod ======", subMods.size());
        // Iteration follows ConcurrentHashMap order, not registration order or dependency order.
        for (Map.Entry<String, ICyvitecSubMod> entry : subMods.entrySet()) {
            String id = entry.getKey();
            // Disabled mods are only reported to the monitor; they are not marked failed, so
            // enabling them later lets dispatch reach them.
            if (!isEnabled(id)) {
                LOGGER.debug("[SubMod]   跳过已禁用: {}", id);
                ModLoadMonitor.onSubModDisabled(id);
                continue;
            }
            if (failedSubMods.contains(id)) {
                String reason = failedReasons.getOrDefault(id, "未知原因");
                LOGGER.warn("[SubMod]   [SKIP] {} 因依赖/冲突问题跳过初始化: {}", id, reason);
                ModLoadMonitor.onSubModSkipped(id, reason);
                continue;
            }
            // The monitor sees loading before onInit and loaded only if onInit returns normally;
            // on a throw it sees failed instead.
            try {
                ModLoadMonitor.onSubModLoading(id);
                entry.getValue().onInit();
                ModLoadMonitor.onSubModLoaded(id);
                LOGGER.debug("[SubMod]   [OK] {}", id);
            } catch (Throwable t) {
                // The failure mark makes the render and tick dispatchers and clientSetupAll skip
                // this mod from now on.
                markFailed(id, "onInit() 异常: " + t.getMessage());
                ModLoadMonitor.onSubModFailed(id, "onInit() 异常", t);
                LOGGER.error("[SubMod]   [FAIL] {}.onInit(): {}", id, t.getMessage(), t);
            }
        }
        LOGGER.info("[SubMod] ====== 子mod初始化完成 ======");
    }

    /**
     * 客户端 FML 初始化阶段回调钩子
     */
    public static void clientSetupAll(FMLClientSetupEvent event) {
        // A copy is iterated, so registrations or unregistrations made inside a callback do not
        // affect this loop.
        List<ICyvitecSubMod> snapshot = new ArrayList<>(subMods.values());
        for (ICyvitecSubMod sm : snapshot) {
            String id = sm.getModId();
            if (!isEnabled(id)) continue;
            if (failedSubMods.contains(id)) continue;
            try {
                sm.onClientSetup(event);
            } catch (Throwable t) {
                // Unlike render and tick errors, a client-setup error marks the mod failed, which
                // also stops its later render and tick callbacks.
                markFailed(id, "onClientSetup() 异常: " + t.getMessage());
                LOGGER.error("[SubMod] '{}'.onClientSetup() 失败: {}", id, t.getMessage());
            }
        }
    }

    /**
     * 分发渲染回调到有监听器的子mod
     */
    public static void dispatchRenderStage(RenderLevelStageEvent event) {
        // The index loop avoids holding an iterator across callbacks. Each size and get locks on
        // its own. Disabled and failed mods are skipped.
        for (int i = 0; i < renderListeners.size(); i++) {
            ICyvitecSubMod sm = renderListeners.get(i);
            // Both checks run on every event, so disabling or failing a mod takes effect on the
            // next frame without changing the lists.
            if (!isEnabled(sm.getModId()) || isFailed(sm.getModId())) continue;
            try {
                sm.onRenderLevelStage(event);
            } catch (Throwable t) {
                // Render errors are only logged; the mod is not marked failed and is called again
                // on the next event.
                LOGGER.warn("[SubMod] 渲染回调异常: {}", t.getMessage());
            }
        }
    }

    /**
     * 分发Tick回调到有监听器的子mod
     */
    public static void dispatchClientTick(ClientTickEvent.Post event) {
        // Same index-loop pattern as dispatchRenderStage, applied to the tick listener list.
        for (int i = 0; i < tickListeners.size(); i++) {
            ICyvitecSubMod sm = tickListeners.get(i);
            if (!isEnabled(sm.getModId()) || isFailed(sm.getModId())) continue;
            try {
                sm.onClientTick(event);
            } catch (Throwable t) {
                // As with render callbacks, a throwing tick handler keeps receiving later ticks.
                LOGGER.warn("[SubMod] Tick 回调异常: {}", t.getMessage());
            }
        }
    }

    /**
     * 启用/禁用子mod（持久化到配置文件）
     */
    public static void setEnabled(String modId, boolean enabled) {
        // Only the filter set changes; neither onInit nor onShutdown is called, so a mod enabled
        // after initAll never gets its init from here.
        if (enabled) {
            ModConfig.disabledSubMods.remove(modId);
        } else {
            ModConfig.disabledSubMods.add(modId);
        }
        // 持久化到 CyvitecConfig
        saveDisabledToConfig();
        LOGGER.info("[SubMod] 子mod '{}' 已{}", modId, enabled ? "启用" : "禁用");
    }

    /**
     * Any id missing from the disabled set counts as enabled, including ids that were never
     * registered.
     */
    public static boolean isEnabled(String modId) {
        return !ModConfig.disabledSubMods.contains(modId);
    }

    /**
     * 将禁用列表保存到 CyvitecConfig（配置文件持久化）
     */
    private static void saveDisabledToConfig() {
        // Always calls with sync=false, so the value is written into the config entry but
        // Minecraft's options are not saved here.
        saveDisabledToConfig(false);
    }

    private static void saveDisabledToConfig(boolean sync) {
        try {
            // Copies the set into a list for the config entry, so later changes to the set do not
            // reach the stored value.
            List<String> list = new ArrayList<>(ModConfig.disabledSubMods);
            CyvitecConfig.DISABLED_SUBMODS.set(list);
            if (sync) {
                Minecraft.getInstance().options.save();
            }
        } catch (Exception e) {
            // Save errors are logged and swallowed, so the in-memory disabled set stays changed
            // even if persisting fails.
            LOGGER.warn("[SubMod] 保存禁用列表到配置失败: {}", e.getMessage());
        }
    }

    /** 获取所有已注册的mod ID */
    public static Set<String> getRegisteredIds() {
        // A read-only view, not a copy: it reflects later registrations and unregistrations.
        return Collections.unmodifiableSet(subMods.keySet());
    }

    /** 检查mod是否已注册 */
    public static boolean isRegistered(String modId) {
        return subMods.containsKey(modId);
    }

    /** 获取已注册mod数量 */
    public static int getCount() {
        return subMods.size();
    }

    /** 获取已启用mod数量 */
    public static int getEnabledCount() {
        int count = 0;
        // Counts registered ids that are not disabled; a failed mod still counts as enabled here.
        for (String id : subMods.keySet()) {
            if (isEnabled(id)) count++;
        }
        return count;
    }

    /** 获取子mod实例 */
    public static ICyvitecSubMod get(String modId) {
        return subMods.get(modId);
    }

    /**
     * 获取带注解的实例
     * @return 注解实例，如果该modId不是注解驱动则返回null
     */
    public static Object getAnnotatedInstance(String modId) {
        return annotatedInstances.get(modId);
    }

    /**
     * 获取注解子mod按事件类型分组的方法表
     */
    public static Map<SubModEventType, List<Method>> getAnnotationMethods(String modId) {
        Map<SubModEventType, List<Method>> methods = annotationMethods.get(modId);
        // Unknown or non-annotated ids get an empty map rather than null.
        return methods != null ? Collections.unmodifiableMap(methods) : Collections.emptyMap();
    }

    /** 检查是否已初始化 */
    public static boolean isInitialized() {
        return initialized;
    }

    // ==================== 依赖图验证 ====================

    /** 被标记为失败的子mod集合（依赖/冲突问题或回调异常） */
    private static final java.util.Set<String> failedSubMods = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** 失败的子mod及其原因 */
    private static final Map<String, String> failedReasons = new ConcurrentHashMap<>();

    /** API 版本兼容性警告 */
    private static final Map<String, String> apiVersionWarnings = new ConcurrentHashMap<>();

    /**
     * 验证所有已注册子mod的依赖关系。
     * 在 initAll() 前及热加载 JAR 注册后调用，标记依赖失败的子mod为不可用。
     */
    static void validateDependencies() {
        // Marks are only ever added here, never cleared. For example, if A depends on B and B is
        // missing, A stays failed even after B registers, until A is unregistered.
        for (var entry : subMods.entrySet()) {
            String id = entry.getKey();
            ICyvitecSubMod sm = entry.getValue();

            // Disabled mods are not checked, so their missing dependencies and conflicts are not
            // recorded.
            if (!isEnabled(id)) continue;

            // 检查 @DependsOn
            DependsOn depends = annotatedClass(sm).getAnnotation(DependsOn.class);
            if (depends != null) {
                for (String depId : depends.value()) {
                    // The break records only the first dependency problem; a missing dependency is
                    // reported as not registered before any disabled one is.
                    if (!subMods.containsKey(depId)) {
                        markFailed(id, "缺少依赖子mod: " + depId + "（未注册）");
                        break;
                    }
                    if (!isEnabled(depId)) {
                        markFailed(id, "依赖的子mod已禁用: " + depId);
                        break;
                    }
                }
            }

            // 重新检查 @ConflictsWith（模组加载后可能有新冲突）
            ConflictsWith conflicts = annotatedClass(sm).getAnnotation(ConflictsWith.class);
            // Only the side that declares the conflict is marked. If A lists B and B is enabled, A
            // fails and B still initializes; if both list each other, both fail.
            if (conflicts != null) {
                for (String cid : conflicts.value()) {
                    if (subMods.containsKey(cid) && isEnabled(cid)) {
                        markFailed(id, "与已启用的子mod冲突: " + cid);
                        break;
                    }
                }
            }
        }
    }

    /** 带注解的类：注解子mod为被适配的实例类，其余为子mod自身的类 */
    private static Class<?> annotatedClass(ICyvitecSubMod sm) {
        // Annotation-driven mods are read through the wrapped instance's class, because the
        // adapter class itself carries none of the sub-mod annotations.
        return sm instanceof AnnotationAdapter a ? a.instance.getClass() : sm.getClass();
    }

    /**
     * A second mark for the same id replaces its reason, so getFailedReason reports the latest
     * failure.
     */
    static void markFailed(String modId, String reason) {
        failedSubMods.add(modId);
        failedReasons.put(modId, reason);
        LOGGER.warn("[SubMod] [FAIL] {} 标记为失败: {}", modId, reason);
    }

    /** 检查子mod是否已被标记为失败 */
    public static boolean isFailed(String modId) {
        return failedSubMods.contains(modId);
    }

    /** 获取失败子mod的原因 */
    public static String getFailedReason(String modId) {
        return failedReasons.get(modId);
    }

    /** 获取所有失败子mod及其原因 */
    public static Map<String, String> getFailedSubMods() {
        // Returns a read-only snapshot copy, so later marks do not show up in an earlier result.
        return Collections.unmodifiableMap(new HashMap<>(failedReasons));
    }

    /** 获取 API 版本兼容性警告 */
    public static Map<String, String> getApiVersionWarnings() {
        return Collections.unmodifiableMap(new HashMap<>(apiVersionWarnings));
    }

    /**
     * 语义化版本比较：检查当前 API 版本是否 >= 所需版本。
     * 格式为 "major.minor.patch"（如 "1.0.3"）
     */
    private static boolean isApiVersionCompatible(String current, String required) {
        // Compares the versions number by number, with missing parts read as 0. For current "1.2"
        // and required "1.10": 1 equals 1, then 2 is less than 10, so the result is false. "1.0"
        // against "1.0.0" is equal and gives true, and "1.0-beta" fails to parse and also gives
        // true.
        try {
            String[] curParts = current.split("\\.");
            String[] reqParts = required.split("\\.");
            for (int i = 0; i < Math.max(curParts.length, reqParts.length); i++) {
                int cur = i < curParts.length ? Integer.parseInt(curParts[i]) : 0;
                int req = i < reqParts.length ? Integer.parseInt(reqParts[i]) : 0;
                if (cur > req) return true;
                if (cur < req) return false;
            }
            return true;
        } catch (NumberFormatException e) {
            // 版本格式异常，当作兼容（宽容模式）
            return true;
        }
    }

    /** 运行时日志：当前所有子mod及状态 */
    public static void logStatus() {
        LOGGER.info("[SubMod] Cyvitec Engine {} — 当前加载 {} 个子mod:", CyvitecEngineAPI.getApiVersion(), subMods.size());
        if (subMods.isEmpty()) {
            LOGGER.info("[SubMod]   （无子mod — 引擎独立运行）");
        }
        for (Map.Entry<String, ICyvitecSubMod> e : subMods.entrySet()) {
            ICyvitecSubMod s = e.getValue();
            String status = isEnabled(e.getKey()) ? "启用" : "禁用";
            // Marks ids registered through the annotation path, judged by presence in
            // annotatedInstances.
            boolean isAnnotated = annotatedInstances.containsKey(e.getKey());
            LOGGER.info("[SubMod]   • {} v{} — {} [{}] [render:{} tick:{}]{}",
                e.getKey(), s.getVersion(), s.getName(), status,
                s.wantsRenderEvents(), s.wantsTickEvents(),
                isAnnotated ? " [注解驱动]" : "");
        }
    }

    // ==================== 通用注解适配器 ====================

    /**
     * 通用适配器：将注解驱动的子mod实例适配为 ICyvitecSubMod 接口。
     * 根据 @SubModEvent 的事件类型登记需要回调的生命周期方法。
     */
    private static class AnnotationAdapter implements ICyvitecSubMod {
        /**
         * Also read by annotatedClass, so the annotation checks look at this object's class.
         */
        private final Object instance;
        private final AutoSubMod annotation;
        private final Map<SubModEventType, List<Method>> methods;

        AnnotationAdapter(Object instance, AutoSubMod annotation,
                          Map<SubModEventType, List<Method>> methods) {
            this.instance = instance;
            this.annotation = annotation;
            // A null table becomes an empty map, so both wants methods return false and every
            // invokeMethods call does nothing.
            this.methods = methods != null ? methods : new HashMap<>();
        }

        @Override
        public String getModId() {
            return annotation.id();
        }

        @Override
        public String getVersion() {
            return annotation.version();
        }

        @Override
        public String getName() {
            return annotation.name();
        }

        @Override
        public boolean wantsRenderEvents() {
            // True only when at least one RENDER_LEVEL method passed the signature check, because
            // scanMethods adds a key only together with its first method.
            return methods.containsKey(SubModEventType.RENDER_LEVEL);
        }

        @Override
        public boolean wantsTickEvents() {
            return methods.containsKey(SubModEventType.CLIENT_TICK);
        }

        @Override
        public void onInit() {
            invokeMethods(SubModEventType.INIT);
        }

        @Override
        public void onClientSetup(FMLClientSetupEvent event) {
            invokeMethods(SubModEventType.CLIENT_SETUP, event);
        }

        @Override
        public void onRenderLevelStage(RenderLevelStageEvent event) {
            invokeMethods(SubModEventType.RENDER_LEVEL, event);
        }

        @Override
        public void onClientTick(ClientTickEvent.Post event) {
            invokeMethods(SubModEventType.CLIENT_TICK, event);
        }

        @Override
        public void onShutdown() {
            invokeMethods(SubModEventType.SHUTDOWN);
        }

        /**
         * The varargs array is empty for INIT and SHUTDOWN and holds the single event for the
         * other types.
         */
        private void invokeMethods(SubModEventType type, Object... args) {
            List<Method> methodList = methods.get(type);
            if (methodList == null || methodList.isEmpty()) return;

            for (Method method : methodList) {
                try {
                    // INIT and SHUTDOWN pass no arguments, matching their zero-parameter methods.
                    // Exceptions from a handler arrive wrapped in InvocationTargetException. They
                    // are logged and thrown on to the caller's catch, as a throwing ICyvitecSubMod
                    // does, so the remaining handlers of that event do not run.
                    method.invoke(instance, args);
                } catch (Exception e) {
                    // InvocationTargetException carries the handler's own exception as its cause;
                    // exceptions with no cause are logged as they are.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    LOGGER.error("[SubMod] '{}'.{}() 执行异常: {}",
                        annotation.id(), method.getName(), cause.getMessage());
                    // Wrapping the exception lets the manager's catch blocks treat it like a
                    // failure in an ordinary sub-mod, for example marking failed in initAll.
                    throw new RuntimeException(cause);
                }
            }
        }
    }
}
