/*
 * Loads and unloads sub-mods at runtime from jar files in the configured hot-load directory under
 * the game path. start() loads every jar already there, then runs watchLoop on a daemon thread
 * over a WatchService. A created or modified jar first has its previously loaded IDs unloaded
 * through handleDelete, then goes through processJarFile. That method loads the jar's classes in a
 * loader of its own, registers the sub-mods with SubModManager, validates dependencies and calls
 * onInit. Static maps keyed by jar file name track each jar's IDs and loader, and listeners run
 * after each batch of changes.
 */
package com.cyvitec.engine.submod;

import com.cyvitec.config.ModConfig;
import com.cyvitec.engine.api.ICyvitecSubMod;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.neoforged.fml.loading.FMLLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// ==========================================
// 热加载管理器
// 核心逻辑：监听 mods 目录变化 -> 检测到 JAR 新增/修改 -> 重新扫描加载
// ==========================================

/**
 * 子mod热加载管理器。
 *
 * 使用 Java NIO WatchService 实时监听 mods 目录中的 JAR 文件变化。
 * 当检测到新的或修改的 JAR 文件时，自动重新扫描并加载其中的子mod。
 *
 * 支持以下操作：
 * - 启动/停止热加载监听
 * - 手动触发重新扫描
 * - 查看热加载状态
 */
public class SubModHotReloader {

    private static final Logger LOGGER = LogManager.getLogger("CyvitecEngine/HotReloader");

    private static Thread watchThread;
    /**
     * Volatile because watchLoop compares the service it captured with this field to learn that
     * stop() or restart() replaced or cleared it.
     */
    private static volatile WatchService watchService;
    /**
     * Read by the watch thread on every loop pass, so clearing it in stop() ends the loop within
     * about one poll timeout.
     */
    private static volatile boolean running = false;
    /**
     * Set by start() and used by watchLoop to resolve the bare file names that watch events carry
     * into full paths.
     */
    private static Path watchDir;

    // 防抖：避免短时间内多次触发
    private static final long COOLDOWN_MS = 2000; // 2秒冷却
    /**
     * Keyed by the lower-cased jar name, holding the time of its last handled event. Later events
     * for that name are skipped for 2000 ms. Entries older than 4000 ms are pruned after each
     * batch, and stop() clears them all.
     */
    private static final Map<String, Long> fileTimestamps = new ConcurrentHashMap<>();

    // 已加载的 JAR 及其全部 mod ID 映射
    private static final Map<String, List<String>> loadedModIds = new ConcurrentHashMap<>();

    // 已加载的 ClassLoader 列表（用于清理）
    private static final List<URLClassLoader> activeLoaders = Collections.synchronizedList(new ArrayList<>());
    // 每个 JAR 当前子mod所用的 ClassLoader（JAR 删除或替换时关闭）
    private static final Map<String, URLClassLoader> jarLoaders = new ConcurrentHashMap<>();

    // 热加载状态信息（线程安全）
    private static final AtomicReference<String> statusMessage = new AtomicReference<>("未启动");
    /**
     * Stays 0 until the first scan or batch of events that loads or unloads something.
     */
    private static final AtomicLong lastChangeTime = new AtomicLong(0);
    /**
     * Listeners run on whichever thread made the change: the thread that called start() during the
     * initial scan, or the watch thread afterwards.
     */
    private static final List<Runnable> listeners = Collections.synchronizedList(new ArrayList<>());

    /**
     * 获取当前热加载状态信息。
     */
    public static String getStatusMessage() { return statusMessage.get(); }

    /**
     * 当前是否正在运行。
     */
    public static boolean isRunning() { return running; }

    /**
     * 添加状态变化监听器。
     */
    public static void addListener(Runnable listener) {
        // Null is ignored, but duplicates are not, so a listener added twice runs twice per
        // notification.
        if (listener != null) listeners.add(listener);
    }

    /**
     * 移除监听器。
     */
    public static void removeListener(Runnable listener) {
        // List.remove removes only the first matching entry, so a listener that was added twice
        // needs two calls.
        listeners.remove(listener);
    }

    /**
     * 获取最后一次文件变更时间戳（毫秒）。
     */
    public static long getLastChangeTime() { return lastChangeTime.get(); }

    // ============================================================
    // 启动/停止/重启
    // ============================================================

    /**
     * 启动热加载监听。
     * 监听 mods 目录中 JAR 文件的创建、修改和删除事件。
     */
    public static synchronized void start() {
        // Being synchronized, start() cannot run alongside stop() or restart(), and a second call
        // while running only logs.
        if (running) {
            LOGGER.debug("[HotReload] 热加载器已在运行中");
            return;
        }

        // 获取热加载目录路径
        var gameDir = FMLLoader.getGamePath();
        // The watched directory is the configured hot-load folder (ModConfig.subModHotloadDir,
        // default "mods/") under the game path, and it is created if absent.
        watchDir = gameDir.resolve(ModConfig.subModHotloadDir).normalize();

        // If the directory cannot be created, start() returns with running still false and only
        // the status message shows the error.
        if (!Files.exists(watchDir)) {
            try {
                Files.createDirectories(watchDir);
            } catch (IOException e) {
                LOGGER.error("[HotReload] 无法创建 mods 目录: {}", watchDir, e);
                statusMessage.set("错误：mods 目录不存在");
                return;
            }
        }

        // 初始全量扫描
        LOGGER.info("[HotReload] 初始扫描 mods 目录: {}", watchDir);
        // The scan runs on the calling thread before the watch service exists, so a jar change
        // made during the scan is not reported as an event.
        initialScan();

        // 启动 Watch 线程
        try {
            watchService = FileSystems.getDefault().newWatchService();
            // Registration covers only this directory, not its subdirectories, so jars in nested
            // folders are never seen.
            watchDir.register(watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE);

            // Set before the thread starts so that the loop condition in watchLoop is already true
            // on its first check.
            running = true;
            watchThread = new Thread(SubModHotReloader::watchLoop, "Cyvitec-HotReload");
            // As a daemon, the watch thread does not keep the JVM alive at exit.
            watchThread.setDaemon(true);
            watchThread.start();

            statusMessage.set("实时监听: " + watchDir.getFileName());
            LOGGER.info("[HotReload] ✓ 实时监听已启动: {}", watchDir);

        } catch (IOException e) {
            // Sub-mods loaded by the initial scan stay loaded even when the watch service fails to
            // start.
            LOGGER.error("[HotReload] 启动 WatchService 失败", e);
            statusMessage.set("错误: " + e.getMessage());
        }
    }

    /**
     * 停止热加载监听。
     */
    public static synchronized void stop() {
        if (!running) return;

        running = false;

        try {
            if (watchService != null) {
                // Closing the service makes a pending poll in watchLoop throw
                // ClosedWatchServiceException, which ends that thread. The thread is not joined.
                watchService.close();
            }
        } catch (IOException e) {
            LOGGER.warn("[HotReload] 关闭 WatchService 出错", e);
        }

        watchService = null;
        watchThread = null;
        // Cleared so that a restart does not skip the first events for recently touched jars.
        // Loaded sub-mods and their loaders are left in place here.
        fileTimestamps.clear();

        statusMessage.set("已停止");
        LOGGER.info("[HotReload] 热加载已停止");
    }

    /**
     * 重启热加载监听。
     */
    public static synchronized void restart() {
        LOGGER.info("[HotReload] 重启热加载器...");
        // start() then rescans the whole directory, so jars that are already loaded go through
        // processJarFile again.
        stop();
        start();
    }

    /**
     * 完全关闭，释放所有资源。
     */
    public static void shutdown() {
        // Not synchronized itself, but stop() takes the class lock before the loaders are closed.
        stop();

        // 关闭所有动态加载的 ClassLoader
        synchronized (activeLoaders) {
            // Closes every loader still tracked, including the per-jar ones also held in
            // jarLoaders. It does not unregister their sub-mods, and close errors are ignored.
            for (var loader : activeLoaders) {
                try {
                    loader.close();
                } catch (IOException ignored) {}
            }
            activeLoaders.clear();
        }

        LOGGER.info("[HotReload] 热加载器已完全关闭");
    }

    // ============================================================
    // 内部扫描与加载逻辑
    // ============================================================

    /**
     * 首次扫描：处理 mods 目录中所有 JAR 文件。
     */
    private static void initialScan() {
        // The filter matches the extension case-insensitively. listFiles returns null when the
        // path is not a readable directory, which is treated as empty.
        File[] files = watchDir.toFile().listFiles(
                (dir, name) -> name.toLowerCase().endsWith(".jar")
        );
        if (files == null || files.length == 0) {
            LOGGER.info("[HotReload] mods 目录中没有 JAR 文件");
            return;
        }

        int loaded = 0;
        for (File file : files) {
            try {
                // Each jar is handled on its own, so one jar that throws is logged and the rest
                // still load.
                List<String> modIds = processJarFile(file.toPath());
                if (modIds != null) {
                    // Keyed by the plain file name, which matches the event names watchLoop later
                    // passes to handleDelete.
                    loadedModIds.put(file.getName(), modIds);
                    loaded++;
                }
            } catch (Exception e) {
                LOGGER.error("[HotReload] 初始扫描失败: {}", file.getName(), e);
            }
        }

        LOGGER.info("[HotReload] 初始扫描完成，共加载 {} 个子mod", loaded);
        // Here loaded counts jars that yielded at least one sub-mod, and listeners hear of the
        // scan only when it is greater than zero.
        if (loaded > 0) {
            lastChangeTime.set(System.currentTimeMillis());
            notifyListeners();
        }
    }

    /**
     * 监听线程主循环。
     */
    private static void watchLoop() {
        // 本线程只服务启动它的 WatchService：restart() 换了新服务后旧线程退出，不与新线程重复处理事件
        WatchService service = watchService;
        // The loop exits once stop() clears running, or once the shared field points to a service
        // other than the one this thread captured.
        while (running && service == watchService) {
            try {
                // A one-second timeout instead of take() lets the loop recheck running and the
                // service even while no events arrive.
                WatchKey key = service.poll(1, TimeUnit.SECONDS);
                if (key == null) continue;

                boolean hasChange = false;

                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();

                    // OVERFLOW means events were lost. It carries no file name and triggers no
                    // rescan, so changes lost this way stay unhandled.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }

                    @SuppressWarnings("unchecked")
                    Path filename = ((WatchEvent<Path>) event).context();
                    // Lower-cased only for the extension test and the debounce key. The maps use
                    // the name with its case unchanged.
                    String fname = filename.toString().toLowerCase();

                    // 只关注 JAR 文件
                    if (!fname.endsWith(".jar")) continue;

                    Path fullPath = watchDir.resolve(filename);

                    // 防抖检查
                    long now = System.currentTimeMillis();
                    Long last = fileTimestamps.get(fname);
                    // For example, copying in a jar may give CREATE at 0 ms and MODIFY at 300 ms.
                    // The MODIFY is dropped because 300 < 2000. The window is shared across event
                    // kinds, so a delete within 2 s of a create is dropped too.
                    if (last != null && (now - last) < COOLDOWN_MS) {
                        continue;
                    }
                    // The time is stored before the file is handled, so a failed load also blocks
                    // retries for this name for 2 s.
                    fileTimestamps.put(fname, now);

                    // 处理删除事件（卸载子mod）
                    if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                        // Uses the unchanged name, because loadedModIds and jarLoaders are keyed
                        // by it.
                        handleDelete(filename.toString());
                        hasChange = true;
                        continue;
                    }

                    // 处理创建/修改事件
                    if (!Files.exists(fullPath)) continue;

                    LOGGER.info("[HotReload] 检测到文件变更: {}", filename);
                    statusMessage.set("检测到: " + filename);

                    // 等待文件写入完成（有些 IDE/压缩需要时间）
                    Thread.sleep(500);

                    try {
                        // 替换的 JAR：先卸载其旧版本的子mod，新版本才能以同一 ID 注册
                        handleDelete(filename.toString());
                        // Loading, registration and onInit all run on this watch thread, not the
                        // game thread. If the new jar yields nothing, the old version stays
                        // unloaded.
                        List<String> modIds = processJarFile(fullPath);
                        if (modIds != null) {
                            loadedModIds.put(filename.toString(), modIds);
                            hasChange = true;
                        }
                    } catch (Exception e) {
                        LOGGER.error("[HotReload] 处理文件失败: {}", filename, e);
                    }
                }

                // 通知监听器
                if (hasChange) {
                    // Listeners hear of a batch only when a delete happened or a jar yielded
                    // sub-mods.
                    lastChangeTime.set(System.currentTimeMillis());
                    notifyListeners();
                }

                // 清除过期时间戳
                fileTimestamps.entrySet().removeIf(e ->
                        System.currentTimeMillis() - e.getValue() > COOLDOWN_MS * 2);

                // 重置 key
                // 服务已被 stop()/restart() 关闭时 key 同样失效，此时不自行重启
                if (!key.reset() && running && service == watchService) {
                    // key 失效——可能是目录被删除
                    LOGGER.warn("[HotReload] WatchKey 失效，尝试重新注册");
                    // start() makes a new service and a new thread and rescans every jar, so this
                    // thread breaks out rather than keep polling the old service.
                    stop();
                    start();
                    break;
                }

            } catch (InterruptedException e) {
                // Restores the interrupt flag for the thread's owner before the loop exits.
                Thread.currentThread().interrupt();
                break;
            } catch (ClosedWatchServiceException e) {
                // This is the normal exit after stop() closes the service during a poll.
                break;
            } catch (Exception e) {
                // Any other failure is logged and the loop goes on, so one bad batch does not stop
                // watching.
                LOGGER.error("[HotReload] 监听循环异常", e);
            }
        }
    }

    /**
     * 处理文件删除事件：卸载对应的子mod。
     */
    private static void handleDelete(String fileName) {
        // Also called before every reload, and for a name with no loaded IDs the lookup gives null
        // and nothing is unregistered. The status message ends up showing the last ID unloaded.
        List<String> modIds = loadedModIds.remove(fileName);
        if (modIds != null) {
            for (String modId : modIds) {
                SubModManager.unregister(modId);
                LOGGER.info("[HotReload] ✗ 文件已删除，卸载子mod: {} ({})", modId, fileName);
                statusMessage.set("已卸载: " + modId);
            }
        }
        // 子mod卸载后关闭该 JAR 的 ClassLoader，释放文件句柄
        URLClassLoader loader = jarLoaders.remove(fileName);
        // Runs after the jar's IDs are unregistered. Removing the loader from activeLoaders as
        // well keeps shutdown() from closing it again.
        if (loader != null) {
            activeLoaders.remove(loader);
            try {
                loader.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * 处理 JAR 文件的加载。
     * Core逻辑：从 JAR 解析所有类 -> 找到 ICyvitecSubMod 实现或 @AutoSubMod 类 -> 注册到引擎 -> 检查依赖并初始化
     *
     * @return 注册的全部 mod ID，如果没有注册任何子mod则返回 null
     */
    private static List<String> processJarFile(Path jarPath) throws Exception {
        // 创建独立的 ClassLoader
        URL jarUrl = jarPath.toUri().toURL();
        // Using the interface's loader as parent shares one ICyvitecSubMod type, so the
        // isAssignableFrom check matches across loaders.
        URLClassLoader loader = new URLClassLoader(
                new URL[]{jarUrl},
                ICyvitecSubMod.class.getClassLoader()
        );
        // Tracked at once, and the finally block below removes and closes the loader whenever
        // nothing registered, including when the jar cannot be opened.
        activeLoaders.add(loader);

        List<String> jarModIds = new ArrayList<>();
        int loaded = 0;

        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!name.endsWith(".class")) continue;

                // 将路径转换为类名
                String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                // Entry paths become class names, for example com/example/MyAddon.class becomes
                // com.example.MyAddon. Names with a dollar sign are skipped, so a sub-mod declared
                // as a nested class is never found.
                if (className.contains("$")) continue; // 跳过内部类

                try {
                    // With initialize set to true, static initializers run for every top-level
                    // class in the jar, not only sub-mods. A URLClassLoader asks its parent first,
                    // so a class name the parent already knows resolves to the parent's class.
                    Class<?> clazz = Class.forName(className, true, loader);

                    // 检查是否实现了 ICyvitecSubMod，或带 @AutoSubMod（注解驱动）
                    if ((ICyvitecSubMod.class.isAssignableFrom(clazz) || clazz.isAnnotationPresent(AutoSubMod.class))
                            && !clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers())) {
                        // Only a missing no-arg constructor is caught below. Other reflective
                        // failures, such as a constructor that throws, leave processJarFile and
                        // stop the rest of the jar.
                        Object created = clazz.getDeclaredConstructor().newInstance();

                        // When register returns false, the instance is dropped and does not count
                        // as loaded.
                        if (SubModManager.register(created)) {
                            // A class that has only @AutoSubMod is not itself an ICyvitecSubMod,
                            // so the instance is looked up by its annotation id from the manager.
                            ICyvitecSubMod instance = created instanceof ICyvitecSubMod sm ? sm
                                    : SubModManager.get(clazz.getAnnotation(AutoSubMod.class).id());
                            loaded++;
                            // Every ID is returned, so deleting the jar unregisters all of them.
                            jarModIds.add(instance.getModId());
                            LOGGER.info("[HotReload] ✓ 从 {} 加载子mod: {} v{}",
                                    jarPath.getFileName(), instance.getModId(), instance.getVersion());
                        }
                    }
                } catch (ClassNotFoundException | LinkageError e) {
                    // 跳过无法加载、链接失败或静态初始化抛错的类（可能是依赖库的类）
                } catch (NoSuchMethodException e) {
                    // 类实现了接口但没有无参构造函数——跳过
                    LOGGER.debug("[HotReload] {} 缺少无参构造函数，跳过", className);
                }
            }
        } finally {
            // 没有注册任何子mod的 JAR（普通 mod、全部被拒、重启时的重复扫描）用不到这个 ClassLoader，立即关闭
            if (jarModIds.isEmpty()) {
                // With no registrations the loader is no longer needed, so it is removed from
                // tracking and closed before returning.
                activeLoaders.remove(loader);
                loader.close();
            }
        }
        if (!jarModIds.isEmpty()) {
            // Stored under the jar file name, the same key handleDelete uses to close the loader
            // when the jar is deleted or replaced.
            jarLoaders.put(jarPath.getFileName().toString(), loader);
        }

        // 触发初始化：整个 JAR 注册后，与 initAll 一样先查依赖/冲突，禁用或失败的跳过，初始化异常标记失败
        SubModManager.validateDependencies();
        for (String id : jarModIds) {
            // Sub-mods that validation disabled or that are already marked failed are skipped, and
            // their onInit is never called.
            if (!SubModManager.isEnabled(id) || SubModManager.isFailed(id)) continue;
            try {
                // Catching Throwable means an Error in one sub-mod's onInit marks only that ID
                // failed and the loop goes on.
                SubModManager.get(id).onInit();
                LOGGER.info("[HotReload] 已初始化: {}", id);
            } catch (Throwable t) {
                SubModManager.markFailed(id, "onInit() 异常: " + t.getMessage());
                LOGGER.error("[HotReload] 初始化失败 '{}': {}", id, t.getMessage());
            }
        }

        if (loaded > 0) {
            statusMessage.set("已加载 " + loaded + " 个子mod");
        }

        // Returns null instead of an empty list, and callers test for null before recording the
        // jar in loadedModIds.
        return jarModIds.isEmpty() ? null : jarModIds;
    }

    /**
     * 通知所有监听器。
     */
    private static void notifyListeners() {
        // Iterating over a copy lets a listener add or remove listeners while it runs. An
        // exception from one listener is logged and the rest still run.
        List<Runnable> copy = new ArrayList<>(listeners);
        for (Runnable r : copy) {
            try {
                r.run();
            } catch (Exception e) {
                LOGGER.warn("[HotReload] 通知监听器异常", e);
            }
        }
    }
}
