/*
 * Holds the fixed parameters of one JSON read: the absolute file path, whether to create a missing
 * file and with what content, an optional schema with its validation switch, the lock wait, and
 * free-form string metadata. Instances come only from Builder. Its fields start with defaults, and
 * its chained setters adjust them before build copies them in.
 */
package com.cyvitec.json;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON 文件读取请求描述对象。
 * <p>
 * 封装读取一个 JSON 文件所需的所有参数，由 {@link JsonFileManager#readJson} 消费。
 * 使用 {@link Builder} 创建。
 */
public final class JsonReadRequest {

    /** JSON 文件路径 */
    private final Path filePath;

    /** 文件不存在时是否自动创建并写入默认内容 */
    private final boolean createIfMissing;

    /** 文件缺失时写入的默认内容 */
    private final JsonObject defaultContent;

    /** 可选的 Schema，用于读取后校验 + 填充缺失默认值 */
    private final JsonSchema schema;

    /** 文件锁超时（毫秒），默认 200ms */
    private final long lockTimeoutMs;

    /** 是否启用 Schema 校验，默认 false（Schema 为 null 时自动跳过） */
    private final boolean validateSchema;

    /** 请求元数据，携带自定义键值（如请求 ID、来源模块等） */
    private final Map<String, String> metadata;

    private JsonReadRequest(Builder builder) {
        this.filePath = builder.filePath;
        this.createIfMissing = builder.createIfMissing;
        this.defaultContent = builder.defaultContent;
        this.schema = builder.schema;
        this.lockTimeoutMs = builder.lockTimeoutMs;
        this.validateSchema = builder.validateSchema;
        // Metadata is copied into an unmodifiable map, so puts on the builder after build do not
        // reach this request.
        this.metadata = Collections.unmodifiableMap(new HashMap<>(builder.metadata));
    }

    // ──────────────────── Getter ────────────────────

    public Path getFilePath() { return filePath; }
    public boolean isCreateIfMissing() { return createIfMissing; }
    public JsonObject getDefaultContent() { return defaultContent; }
    public JsonSchema getSchema() { return schema; }
    public long getLockTimeoutMs() { return lockTimeoutMs; }
    public boolean isValidateSchema() { return validateSchema; }
    public Map<String, String> getMetadata() { return metadata; }

    // ──────────────────── Builder ────────────────────

    public static Builder builder(Path filePath) {
        return new Builder(filePath);
    }

    public static final class Builder {
        private final Path filePath;
        /**
         * Defaults: create a missing file as an empty object, wait 200 ms for the lock, and skip
         * schema validation.
         */
        private boolean createIfMissing = true;
        private JsonObject defaultContent = new JsonObject();
        private JsonSchema schema;
        private long lockTimeoutMs = 200;
        private boolean validateSchema = false;
        private final Map<String, String> metadata = new HashMap<>();

        private Builder(Path filePath) {
            // The path is resolved against the working directory when the builder is created; a
            // null path throws NullPointerException here.
            this.filePath = filePath.toAbsolutePath();
        }

        public Builder createIfMissing(boolean value) {
            this.createIfMissing = value;
            return this;
        }

        public Builder defaultContent(JsonObject content) {
            this.defaultContent = content;
            return this;
        }

        public Builder schema(JsonSchema schema) {
            this.schema = schema;
            // Setting a schema also sets validateSchema, so validateSchema(false) only takes
            // effect when called after schema(...). schema(null) turns validation off.
            this.validateSchema = schema != null;
            return this;
        }

        public Builder lockTimeoutMs(long ms) {
            // Timeouts below 10 ms, including zero or negative values, are raised to 10; for
            // example, lockTimeoutMs(0) waits 10 ms.
            this.lockTimeoutMs = Math.max(10, ms);
            return this;
        }

        public Builder validateSchema(boolean value) {
            this.validateSchema = value;
            return this;
        }

        public Builder metadata(String key, String value) {
            // A repeated key replaces the earlier value.
            this.metadata.put(key, value);
            return this;
        }

        public JsonReadRequest build() {
            return new JsonReadRequest(this);
        }
    }
}
