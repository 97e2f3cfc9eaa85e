/*
 * Describes the fields a JSON object should carry and checks Gson objects against them. A Builder
 * collects named field definitions in insertion order, each with a FieldType, a required flag and
 * an optional default element, and build() freezes a copy of them into an immutable schema.
 * validate reports every problem as a readable message and leaves the object unchanged, while
 * fillDefaults writes missing defaults into the object. Calling fillDefaults before validate lets
 * a default satisfy a required field.
 */
package com.cyvitec.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 结构化 JSON 输出校验 Schema。
 * 定义 JSON 输出必须包含的字段和类型约束。
 *
 * <pre>
 *   JsonSchema schema = JsonSchema.builder("creature_config")
 *       .stringField("entity_type", true, null)
 *       .intField("maxHealth", true, 20)
 *       .boolField("merchant", false, false)
 *       .build();
 *
 *   List<String> errors = schema.validate(jsonObject);
 *   if (!errors.isEmpty()) { ... }
 * </pre>
 */
public final class JsonSchema {

    /** 字段类型定义 */
    public enum FieldType {
        STRING {
            @Override boolean matches(JsonElement el) { return el.isJsonPrimitive() && el.getAsJsonPrimitive().isString(); }
        },
        /**
         * Accepts any numeric primitive, so integers and decimals both pass; intField uses this
         * type and therefore does not reject a value like 2.5.
         */
        NUMBER {
            @Override boolean matches(JsonElement el) { return el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber(); }
        },
        BOOLEAN {
            @Override boolean matches(JsonElement el) { return el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean(); }
        },
        OBJECT {
            @Override boolean matches(JsonElement el) { return el.isJsonObject(); }
        },
        ARRAY {
            @Override boolean matches(JsonElement el) { return el.isJsonArray(); }
        },
        ANY {
            @Override boolean matches(JsonElement el) { return true; }
        };

        /**
         * Each constant overrides this test; ANY accepts every element, a JSON null value
         * included.
         */
        abstract boolean matches(JsonElement el);
    }

    /** 单个字段的 Schema 定义 */
    public static final class FieldDef {
        final FieldType type;
        final boolean required;
        /**
         * Null means the field has no default, so fillDefaults leaves the key absent.
         */
        final JsonElement defaultValue;

        FieldDef(FieldType type, boolean required, JsonElement defaultValue) {
            this.type = type;
            this.required = required;
            this.defaultValue = defaultValue;
        }
    }

    private final String schemaName;
    private final Map<String, FieldDef> fields;
    private final boolean allowExtraFields;

    private JsonSchema(Builder builder) {
        this.schemaName = builder.schemaName;
        // Copying the builder's map means fields added to the builder after build() never reach
        // this schema, and the unmodifiable wrapper keeps callers of getFields() from changing it.
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(builder.fields));
        this.allowExtraFields = builder.allowExtraFields;
    }

    public String getSchemaName() { return schemaName; }
    public Map<String, FieldDef> getFields() { return fields; }
    public boolean isAllowExtraFields() { return allowExtraFields; }

    /**
     * 校验一个 JsonObject 是否符合此 Schema。
     * @return 错误列表，空列表表示校验通过
     */
    public List<String> validate(JsonObject obj) {
        List<String> errors = new ArrayList<>();
        // Fields are checked in the order they were added to the builder, so the error messages
        // follow that order.
        for (var entry : fields.entrySet()) {
            String key = entry.getKey();
            FieldDef def = entry.getValue();

            // A missing required field yields one message and moves straight on to the next field.
            if (def.required && !obj.has(key)) {
                errors.add("Missing required field: '" + key + "'");
                continue;
            }

            // An absent optional field is not an error and gets no type check.
            if (!obj.has(key)) continue;

            JsonElement el = obj.get(key);
            // A key that is present with a JSON null value still goes through this test, so it
            // fails every type except ANY.
            if (!def.type.matches(el)) {
                errors.add("Field '" + key + "': expected " + def.type.name()
                    + " but got " + typeName(el));
            }
        }

        // The builder allows extra keys unless allowExtraFields(false) was called; for example,
        // with fields {a} and input {a, b}, this adds "Unexpected field: 'b'".
        if (!allowExtraFields) {
            for (String key : obj.keySet()) {
                if (!fields.containsKey(key)) {
                    errors.add("Unexpected field: '" + key + "'");
                }
            }
        }

        return errors;
    }

    /**
     * 填充缺失字段的默认值（如果有的话）。
     * 修改传入的 JsonObject，返回是否有字段被填充。
     */
    public boolean fillDefaults(JsonObject obj) {
        boolean changed = false;
        for (var entry : fields.entrySet()) {
            String key = entry.getKey();
            FieldDef def = entry.getValue();
            // Only absent keys get a default; a present key that holds a wrong type or a JSON null
            // is left as it is, and the default itself is not type-checked here.
            if (!obj.has(key) && def.defaultValue != null) {
                obj.add(key, def.defaultValue);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Produces the lower-case names used in mismatch messages; a JSON null value is neither
     * object, array nor primitive, so it falls through to "unknown".
     */
    private static String typeName(JsonElement el) {
        if (el == null) return "null";
        if (el.isJsonObject()) return "object";
        if (el.isJsonArray()) return "array";
        if (el.isJsonPrimitive()) {
            JsonPrimitive p = el.getAsJsonPrimitive();
            if (p.isBoolean()) return "boolean";
            if (p.isNumber()) return "number";
            if (p.isString()) return "string";
        }
        return "unknown";
    }

    // ── Builder ──

    public static Builder builder(String schemaName) {
        return new Builder(schemaName);
    }

    public static final class Builder {
        private final String schemaName;
        /**
         * LinkedHashMap keeps definition order; adding the same name again replaces its definition
         * but keeps its original position.
         */
        private final Map<String, FieldDef> fields = new LinkedHashMap<>();
        /**
         * Extra keys pass validation unless allowExtraFields(false) is called.
         */
        private boolean allowExtraFields = true;

        private Builder(String schemaName) {
            this.schemaName = schemaName;
        }

        /**
         * Shorthand for a field that has no default.
         */
        public Builder field(String name, FieldType type, boolean required) {
            return field(name, type, required, null);
        }

        public Builder field(String name, FieldType type, boolean required, JsonElement defaultValue) {
            fields.put(name, new FieldDef(type, required, defaultValue));
            return this;
        }

        /** 便捷方法：添加 String 字段 */
        public Builder stringField(String name, boolean required, String defaultValue) {
            // A null default means no default at all, not a JSON null element.
            return field(name, FieldType.STRING, required, defaultValue != null ? new JsonPrimitive(defaultValue) : null);
        }

        /** 便捷方法：添加 Number 字段 */
        public Builder intField(String name, boolean required, Integer defaultValue) {
            return field(name, FieldType.NUMBER, required, defaultValue != null ? new JsonPrimitive(defaultValue) : null);
        }

        /** 便捷方法：添加 Boolean 字段 */
        public Builder boolField(String name, boolean required, Boolean defaultValue) {
            return field(name, FieldType.BOOLEAN, required, defaultValue != null ? new JsonPrimitive(defaultValue) : null);
        }

        public Builder allowExtraFields(boolean allow) {
            this.allowExtraFields = allow;
            return this;
        }

        public JsonSchema build() {
            return new JsonSchema(this);
        }
    }
}
