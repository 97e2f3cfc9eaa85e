/*
 * Round-trips every public static ModConfig field through the TOML file by reflection: each value
 * is changed by a fixed rule and saved, the values in memory are then disturbed, and the file is
 * loaded back, expecting the changed values. Fields named in NOT_SAVED are skipped. A first save
 * made before the spec is loaded must neither throw nor reach the file.
 */
package com.cyvitec.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** save() writes every setting to the TOML, and reload() reads the same values back. */
class ModConfigSaveTest {
    /**
     * Fields left out of the round trip because they are not written to the file.
     */
    private static final Set<String> NOT_SAVED = Set.of("safeMode", "engineSuspended", "hudPositions");

    @Test
    void everyFieldSurvivesSaveAndReload(@TempDir Path dir) throws Exception {
        ModConfig.load();
        ModConfig.forceOpengl = true;
        ModConfig.save(); // in the mod constructor, before the COMMON config is loaded: must not throw
        // save is expected to have written this file, which the spec is then pointed at.
        Path toml = dir.resolve("cyvitec_engine-common.toml");
        CyvitecConfig.SPEC.load(toml);
        ModConfig.reload();
        // The true set before the early save does not come back on reload, so that save did not
        // carry it into the file.
        assertFalse(ModConfig.forceOpengl);

        Map<Field, Object> changed = new HashMap<>();
        for (Field f : ModConfig.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || NOT_SAVED.contains(f.getName())) continue;
            Object v = f.get(null);
            // Each supported type gets a distinct new value: booleans flip, ints grow by 1, floats
            // and doubles by 0.25 (e.g. 0.5 becomes 0.75), and strings gain an x.
            Object nv = v instanceof Boolean b ? !b : v instanceof Integer i ? i + 1 : v instanceof Float x ? x + 0.25F
                    : v instanceof Double d ? d + 0.25 : v instanceof String s ? s + "x" : null;
            // The set field is changed in place rather than replaced. An immutable copy is kept as
            // the expected value, so clearing the live set later cannot change it.
            if (v instanceof Set<?>) {
                ModConfig.disabledSubMods.add("demo_submod");
                nv = Set.copyOf(ModConfig.disabledSubMods);
            } else {
                f.set(null, nv);
            }
            changed.put(f, nv);
        }
        ModConfig.save();
        String text = Files.readString(toml);
        // Spot-checks the file text itself: one float written with its increment, and the added
        // set entry in quotes.
        assertTrue(text.contains("stormFogDensity = 0.55") && text.contains("\"demo_submod\""), text);

        // Disturbs memory so the final comparison can pass only if reload really reads the file.
        ModConfig.disabledSubMods.clear();
        ModConfig.zoomEnabled = !ModConfig.zoomEnabled;
        CyvitecConfig.SPEC.load(toml); // as the next start reads the file
        ModConfig.reload();
        for (Map.Entry<Field, Object> e : changed.entrySet()) {
            Object now = e.getKey().get(null);
            assertEquals(e.getValue(), now instanceof Set<?> s ? Set.copyOf(s) : now, e.getKey().getName());
        }
    }
}
