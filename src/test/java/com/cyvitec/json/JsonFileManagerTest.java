/*
 * Reads JSON files through JsonFileManager.readJson against a "creature" schema. The schema has a
 * required string with no default, a required int with default 20 and an optional boolean with
 * default false, and it rejects extra fields. The tests cover four things. A missing file is
 * either reported or created with the defaults. Defaults are filled into an existing file and
 * written back. Bad fields give one validation message each, in order. Text that does not parse,
 * or whose root is not an object, is rejected.
 */
package com.cyvitec.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitec.json.JsonReadResponse.ErrorCode;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 33: JsonFileManager.readJson with schema defaults and validation. */
class JsonFileManagerTest {

    /**
     * Each field call takes a name, whether the field is required, and a default. The tests rely
     * on entity_type having no default, on maxHealth falling back to 20, and on merchant falling
     * back to false.
     */
    private static final JsonSchema SCHEMA = JsonSchema.builder("creature")
            .stringField("entity_type", true, null)
            .intField("maxHealth", true, 20)
            .boolField("merchant", false, false)
            .allowExtraFields(false)
            .build();

    /**
     * Every test except the first read goes through this helper, so those reads use the schema and
     * the builder's other defaults.
     */
    private static JsonReadResponse read(Path file) {
        return JsonFileManager.readJson(JsonReadRequest.builder(file).schema(SCHEMA).build());
    }

    @Test
    void missingFileIsCreatedWithDefaultsOrReported(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("sub/creature.json");
        // This request has no schema and turns off creation, so the result is FILE_NOT_FOUND and
        // the file is not written.
        JsonReadResponse absent = JsonFileManager.readJson(JsonReadRequest.builder(file).createIfMissing(false).build());
        assertEquals(ErrorCode.FILE_NOT_FOUND, absent.getErrorCode());
        assertFalse(Files.exists(file));

        // With the builder's default settings the file is created, even though its parent
        // directory "sub" did not exist.
        JsonReadResponse created = read(file);
        assertTrue(created.isSuccess() && created.isFileCreated());
        assertEquals(20, created.getData().get("maxHealth").getAsInt());
        // The parsed file contents must equal the returned data, so what is written is exactly
        // what was returned.
        assertEquals(created.getData(), JsonParser.parseString(Files.readString(file)), "the defaults are on disk");
    }

    @Test
    void existingFileGetsDefaultsFilledAndIsValidated(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("creature.json");
        // Only entity_type is present, so maxHealth and merchant must come from their defaults.
        Files.writeString(file, "{\"entity_type\": \"cow\"}");
        JsonReadResponse ok = read(file);
        assertTrue(ok.isSuccess());
        assertFalse(ok.isFileCreated());
        assertEquals("cow", ok.getData().get("entity_type").getAsString());
        assertFalse(ok.getData().get("merchant").getAsBoolean());
        // The file is read again to check that the filled-in maxHealth of 20 was written back.
        assertEquals(20, JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("maxHealth").getAsInt(),
                "filled defaults are written back");

        // This content breaks three rules at once. entity_type is missing, maxHealth is a string,
        // and colour is an extra field.
        Files.writeString(file, "{\"maxHealth\": \"lots\", \"colour\": 1}");
        JsonReadResponse bad = read(file);
        assertEquals(ErrorCode.SCHEMA_VALIDATION_FAILED, bad.getErrorCode());
        // A failed validation returns no data at all.
        assertNull(bad.getData());
        // The errors are listed in the schema's field order, and the extra field comes last.
        assertEquals(List.of("Missing required field: 'entity_type'", "Field 'maxHealth': expected NUMBER but got string",
                "Unexpected field: 'colour'"), bad.getValidationErrors());
    }

    @Test
    void unparsableFilesAreRejected(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("broken.json");
        // The file stops after a key, so it cannot be parsed.
        Files.writeString(file, "{\"entity_type\": ");
        assertEquals(ErrorCode.JSON_PARSE_ERROR, read(file).getErrorCode());
        // "[1, 2]" is valid JSON, but it is rejected with the same parse error because its root is
        // an array.
        Files.writeString(file, "[1, 2]");
        assertEquals(ErrorCode.JSON_PARSE_ERROR, read(file).getErrorCode(), "the root must be an object");
    }
}
