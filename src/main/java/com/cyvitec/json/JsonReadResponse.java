/*
 * Carries the outcome of one JSON read back to callers: a success flag with an ErrorCode, the data
 * on success, a message on failure, schema error messages, whether the file was created, and the
 * elapsed milliseconds. The package-private factories success, failure and schemaFailure are how
 * JsonFileManager builds instances. Each factory sets a consistent set of fields through the
 * internal Builder and leaves the rest at their defaults.
 */
package com.cyvitec.json;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

/**
 * JSON 文件读取响应描述对象。
 * <p>
 * 由 {@link JsonFileManager#readJson} 返回。
 * 使用 {@link Builder} 创建。
 */
public final class JsonReadResponse {

    /** 操作是否成功（文件存在且内容有效） */
    private final boolean success;

    /** 解析后的 JSON 数据（失败时为 null） */
    private final JsonObject data;

    /** 失败时的错误消息 */
    private final String error;

    /** 错误码（参见 {@link ErrorCode}） */
    private final ErrorCode errorCode;

    /** 文件是否在操作中被新创建 */
    private final boolean fileCreated;

    /** Schema 校验错误列表（校验失败时填充） */
    private final List<String> validationErrors;

    /** 操作耗时（毫秒） */
    private final long elapsedMs;

    /** 错误码枚举 */
    public enum ErrorCode {
        /** 文件不存在且 createIfMissing 为 false */
        FILE_NOT_FOUND,
        /** 文件不可读 */
        FILE_NOT_READABLE,
        /** JSON 语法解析错误 */
        JSON_PARSE_ERROR,
        /** Schema 校验不通过 */
        SCHEMA_VALIDATION_FAILED,
        /** 文件锁等待超时 */
        LOCK_TIMEOUT,
        /** IO 操作异常 */
        IO_ERROR,
        /** 文件已成功创建 */
        FILE_CREATED,
        /** 成功 */
        SUCCESS
    }

    private JsonReadResponse(Builder builder) {
        this.success = builder.success;
        this.data = builder.data;
        this.error = builder.error;
        this.errorCode = builder.errorCode;
        this.fileCreated = builder.fileCreated;
        // A null list becomes an empty list, so getValidationErrors never returns null; a non-null
        // list is wrapped as an unmodifiable view rather than copied.
        this.validationErrors = builder.validationErrors != null
                ? Collections.unmodifiableList(builder.validationErrors)
                : Collections.emptyList();
        this.elapsedMs = builder.elapsedMs;
    }

    // ──────────────────── Getter ────────────────────

    public boolean isSuccess() { return success; }
    public JsonObject getData() { return data; }
    public String getError() { return error; }
    public ErrorCode getErrorCode() { return errorCode; }
    public boolean isFileCreated() { return fileCreated; }
    public List<String> getValidationErrors() { return validationErrors; }
    public long getElapsedMs() { return elapsedMs; }

    // ──────────────────── 快捷工厂 ────────────────────

    /**
     * 创建成功响应。
     */
    static JsonReadResponse success(JsonObject data, boolean fileCreated, long elapsedMs) {
        // Successful reads always carry SUCCESS, whether the file was read or newly created;
        // fileCreated tells the two apart.
        return builder()
                .success(true)
                .errorCode(ErrorCode.SUCCESS)
                .data(data)
                .fileCreated(fileCreated)
                .elapsedMs(elapsedMs)
                .build();
    }

    /**
     * 创建失败响应。
     */
    static JsonReadResponse failure(ErrorCode code, String message, long elapsedMs) {
        // Failures leave data null and validationErrors empty.
        return builder()
                .success(false)
                .errorCode(code)
                .error(message)
                .elapsedMs(elapsedMs)
                .build();
    }

    /**
     * 创建 Schema 校验失败响应。
     */
    static JsonReadResponse schemaFailure(List<String> validationErrors, long elapsedMs) {
        // Puts the schema's messages in validationErrors beside a fixed summary in error; data
        // stays null.
        return builder()
                .success(false)
                .errorCode(ErrorCode.SCHEMA_VALIDATION_FAILED)
                .error("JSON schema validation failed")
                .validationErrors(validationErrors)
                .elapsedMs(elapsedMs)
                .build();
    }

    // ──────────────────── Builder ────────────────────

    static Builder builder() {
        return new Builder();
    }

    static final class Builder {
        /**
         * Package-private fields set by the chained setters; build hands the builder itself to the
         * private constructor.
         */
        boolean success;
        JsonObject data;
        String error;
        /**
         * Starts as SUCCESS; each factory above sets it explicitly.
         */
        ErrorCode errorCode = ErrorCode.SUCCESS;
        boolean fileCreated;
        List<String> validationErrors;
        long elapsedMs;

        Builder() {}

        Builder success(boolean v) { this.success = v; return this; }
        Builder data(JsonObject v) { this.data = v; return this; }
        Builder error(String v) { this.error = v; return this; }
        Builder errorCode(ErrorCode v) { this.errorCode = v; return this; }
        Builder fileCreated(boolean v) { this.fileCreated = v; return this; }
        Builder validationErrors(List<String> v) { this.validationErrors = v; return this; }
        Builder elapsedMs(long v) { this.elapsedMs = v; return this; }

        JsonReadResponse build() {
            return new JsonReadResponse(this);
        }
    }

    @Override
    public String toString() {
        // Leaves out data and validationErrors, and prints error only when one is set, e.g.
        // JsonReadResponse{success=true, errorCode=SUCCESS, fileCreated=false, elapsedMs=3}.
        return "JsonReadResponse{" +
                "success=" + success +
                ", errorCode=" + errorCode +
                (error != null ? ", error='" + error + "'" : "") +
                ", fileCreated=" + fileCreated +
                ", elapsedMs=" + elapsedMs +
                '}';
    }
}
