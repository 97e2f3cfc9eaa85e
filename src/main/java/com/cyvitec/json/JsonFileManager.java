/*
 * Reads a JSON object file for a JsonReadRequest and reports the outcome as a JsonReadResponse
 * instead of throwing. readJson serializes access per absolute path with a ReentrantLock taken
 * from a shared map. doReadJson then runs while that lock is held: it parses the file and applies
 * optional schema default-filling and validation, or it hands off to createAndRead when the file
 * is absent and creation is allowed. Every branch measures elapsed time from the start stamp t0
 * taken in readJson. Locks stay in the map until releaseLock removes them.
 */
package com.cyvitec.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 公共 JSON 文件读取管理器
 * <p>
 * 支持文件锁定、自动创建缺失文件、Schema 校验与默认值回填等功能。
 * 无需手动干预，填入必要的变量即可使用。
 */
public final class JsonFileManager {

    private static final Logger LOGGER = LogManager.getLogger("Cyvitec/JsonFileMgr");
    /**
     * Pretty-printing writer, used both for newly created files and for rewriting files after
     * defaults are filled in.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** 文件绝对路径到重入锁的映射，每个文件一把锁 */
    private static final ConcurrentHashMap<String, ReentrantLock> LOCK_MAP = new ConcurrentHashMap<>();

    private JsonFileManager() {}

    // ======================== 公共 API ========================

    /**
     * 执行 JSON 读取请求。
     * <p>
     * 此方法会：
     * <ol>
     *   <li>获取文件路径的排他锁（可配置超时）</li>
     *   <li>检查文件是否存在（可选创建）</li>
     *   <li>读取 JSON 内容</li>
     *   <li>可选进行 Schema 校验 + 默认值回填</li>
     *   <li>返回包含结果的响应对象</li>
     * </ol>
     *
     * @param request 读取请求（不可为 null）
     * @return 响应对象（不为 null）
     * @throws NullPointerException 如果 request 为 null
     */
    public static JsonReadResponse readJson(JsonReadRequest request) {
        long t0 = System.currentTimeMillis();
        Path path = request.getFilePath();
        // The key is the absolute path string, so a relative path and its absolute form map to one
        // lock.
        String lockKey = path.toAbsolutePath().toString();

        // 1. 获取文件锁
        ReentrantLock lock = LOCK_MAP.computeIfAbsent(lockKey, k -> new ReentrantLock());
        boolean locked;
        try {
            // computeIfAbsent is atomic on the ConcurrentHashMap, so concurrent first calls for
            // one path share a lock instance. tryLock waits at most the request's timeout, which
            // the builder keeps at 10 ms or more. Because the lock is reentrant, a thread already
            // holding it for this path gets it again at once.
            locked = lock.tryLock(request.getLockTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that tryLock cleared, so callers can still see it; the
            // interruption is reported under the LOCK_TIMEOUT code.
            Thread.currentThread().interrupt();
            long elapsed = System.currentTimeMillis() - t0;
            LOGGER.warn("[JsonFileMgr] Lock interrupted for: {}", path);
            return JsonReadResponse.failure(
                    JsonReadResponse.ErrorCode.LOCK_TIMEOUT,
                    "Lock acquisition interrupted: " + path,
                    elapsed);
        }

        if (!locked) {
            long elapsed = System.currentTimeMillis() - t0;
            LOGGER.warn("[JsonFileMgr] Lock timeout ({}ms) for: {}", request.getLockTimeoutMs(), path);
            return JsonReadResponse.failure(
                    JsonReadResponse.ErrorCode.LOCK_TIMEOUT,
                    "Lock timeout after " + request.getLockTimeoutMs() + "ms: " + path,
                    elapsed);
        }

        // Unlocking in finally releases the lock on every return and on any unchecked exception
        // thrown from doReadJson or the schema.
        try {
            return doReadJson(request, path, t0);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 在持有文件锁的情况下执行实际的读取逻辑。
     */
    private static JsonReadResponse doReadJson(JsonReadRequest request, Path path, long t0) {
        // 2. 检查文件是否存在
        if (!Files.exists(path)) {
            // The missing file is written and returned by createAndRead under the same lock, so no
            // other readJson call for this path runs meanwhile.
            if (request.isCreateIfMissing()) {
                return createAndRead(request, path, t0);
            }
            long elapsed = System.currentTimeMillis() - t0;
            LOGGER.warn("[JsonFileMgr] File not found (createIfMissing=false): {}", path);
            return JsonReadResponse.failure(
                    JsonReadResponse.ErrorCode.FILE_NOT_FOUND,
                    "File not found: " + path,
                    elapsed);
        }

        // 检查文件可读性
        if (!Files.isReadable(path)) {
            long elapsed = System.currentTimeMillis() - t0;
            LOGGER.error("[JsonFileMgr] File not readable: {}", path);
            return JsonReadResponse.failure(
                    JsonReadResponse.ErrorCode.FILE_NOT_READABLE,
                    "File not readable: " + path,
                    elapsed);
        }

        // 3. 读取并解析 JSON
        try {
            // The whole file is decoded as UTF-8; a malformed byte sequence raises an IOException
            // that lands in the IO_ERROR branch.
            String raw = Files.readString(path, StandardCharsets.UTF_8);
            LOGGER.info("[JsonFileMgr] Read file: {} ({} bytes)", path.getFileName(), raw.length());

            JsonElement parsed = JsonParser.parseString(raw);
            // Arrays, primitives and null at the root are rejected with JSON_PARSE_ERROR even
            // though they parse.
            if (!parsed.isJsonObject()) {
                long elapsed = System.currentTimeMillis() - t0;
                LOGGER.error("[JsonFileMgr] Root element is not a JSON object: {}", path);
                return JsonReadResponse.failure(
                        JsonReadResponse.ErrorCode.JSON_PARSE_ERROR,
                        "Root element is not a JSON object",
                        elapsed);
            }

            JsonObject data = parsed.getAsJsonObject();

            // 4. Schema 校验 + 默认值回填
            if (request.isValidateSchema() && request.getSchema() != null) {
                // Defaults are filled first, so validation below sees the object after filling,
                // and that filled object is what a success returns.
                boolean filled = request.getSchema().fillDefaults(data);
                if (filled) {
                    LOGGER.info("[JsonFileMgr] Filled missing defaults in: {}", path.getFileName());
                    // 将回填后的数据写回文件
                    try {
                        // A failed rewrite is only logged. The read continues and may still
                        // succeed with the filled data, while the file on disk stays without those
                        // defaults.
                        Files.writeString(path, GSON.toJson(data), StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        LOGGER.warn("[JsonFileMgr] Failed to rewrite defaults: {}", e.getMessage());
                    }
                }

                List<String> errors = request.getSchema().validate(data);
                if (!errors.isEmpty()) {
                    long elapsed = System.currentTimeMillis() - t0;
                    LOGGER.warn("[JsonFileMgr] Schema validation failed for {}: {} errors",
                            path.getFileName(), errors.size());
                    for (String e : errors) {
                        LOGGER.warn("  - {}", e);
                    }
                    // Schema failures return the error list and no data.
                    return JsonReadResponse.schemaFailure(errors, elapsed);
                }
            }

            long elapsed = System.currentTimeMillis() - t0;
            // fileCreated is false here because the file already existed.
            return JsonReadResponse.success(data, false, elapsed);

        } catch (JsonParseException e) {
            long elapsed = System.currentTimeMillis() - t0;
            LOGGER.error("[JsonFileMgr] JSON parse error in {}: {}", path.getFileName(), e.getMessage());
            return JsonReadResponse.failure(
                    JsonReadResponse.ErrorCode.JSON_PARSE_ERROR,
                    "JSON parse error: " + e.getMessage(),
                    elapsed);
        } catch (IOException e) {
            long elapsed = System.currentTimeMillis() - t0;
            LOGGER.error("[JsonFileMgr] I/O error reading {}: {}", path, e.getMessage());
            return JsonReadResponse.failure(
                    JsonReadResponse.ErrorCode.IO_ERROR,
                    "I/O error: " + e.getMessage(),
                    elapsed);
        }
    }

    /**
     * 创建文件并写入默认内容，然后返回包含默认内容的响应。
     */
    private static JsonReadResponse createAndRead(JsonReadRequest request, Path path, long t0) {
        try {
            // 确保父目录存在
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }

            // 写入默认内容
            JsonObject content = request.getDefaultContent();
            // A null or empty default is replaced with a fresh empty object before any schema
            // filling.
            if (content == null || content.size() == 0) {
                content = new JsonObject();
            }

            // 如果有 Schema，填充默认值
            if (request.getSchema() != null) {
                request.getSchema().fillDefaults(content);
            }

            String json = GSON.toJson(content);
            // writeString creates the file, or truncates one that appeared meanwhile through means
            // other than this class.
            Files.writeString(path, json, StandardCharsets.UTF_8);
            LOGGER.info("[JsonFileMgr] Created file: {} ({} bytes)", path.getFileName(), json.length());

            long elapsed = System.currentTimeMillis() - t0;
            // fileCreated true tells callers that the returned object came from defaults, not from
            // disk.
            return JsonReadResponse.success(content, true, elapsed);

        } catch (IOException e) {
            long elapsed = System.currentTimeMillis() - t0;
            LOGGER.error("[JsonFileMgr] Failed to create file {}: {}", path, e.getMessage());
            return JsonReadResponse.failure(
                    JsonReadResponse.ErrorCode.IO_ERROR,
                    "Failed to create file: " + e.getMessage(),
                    elapsed);
        }
    }

    // ──────────────────── 锁管理 ────────────────────

    /**
     * 从映射中移除指定文件的锁（文件操作完成后调用，防止锁堆积）。
     * <p>
     * 此方法不会对锁执行 unlock()，仅移除映射条目；应仅在确认该锁当前未被持有时调用。
     *
     * @param path 文件路径
     */
    public static void releaseLock(Path path) {
        String lockKey = path.toAbsolutePath().toString();
        LOCK_MAP.remove(lockKey);
    }

    /**
     * 获取当前锁映射的大小（用于调试/测试）。
     */
    public static int getLockCount() {
        // Counts paths read and not yet released; each first read of a new path adds an entry.
        return LOCK_MAP.size();
    }
}
