// Stand-in of the host (NeoForge 21.1 for Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A TOML config layout: sections with comments, values with defaults, ranges and checks. Loading reads the file,
 * replaces values of the wrong type by the default, brings numbers outside their range to the nearest bound, drops
 * unknown keys and writes the corrected file back.
 */
public class ModConfigSpec implements IConfigSpec {
    private static final Logger LOGGER = LogManager.getLogger("ModConfigSpec");
    private final List<ConfigValue<?>> values;
    private final Map<String, String> sectionComments;
    private CommentedConfig config;
    private Path file;
    private String lastText;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<String, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public boolean isLoaded() { return config != null; }

    /**
     * In this stub the spec reads, corrects and writes its own file, whereas in NeoForge the spec
     * takes no path and FML's config tracker loads and corrects the file.
     */
    @Override
    public synchronized void load(Path file) throws IOException {
        this.file = file;
        CommentedConfig read = TomlFormat.newConfig();
        if (Files.exists(file)) {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            try {
                read = TomlFormat.instance().createParser().parse(new StringReader(text));
            } catch (RuntimeException e) {
                Path backup = file.resolveSibling(file.getFileName() + ".bak");
                LOGGER.warn("Config file {} could not be read ({}); backed up to {} and reset", file, e.getMessage(), backup);
                Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        CommentedConfig corrected = TomlFormat.newConfig(LinkedHashMap::new);
        for (Map.Entry<String, String> section : sectionComments.entrySet()) {
            corrected.set(section.getKey(), TomlFormat.newConfig(LinkedHashMap::new));
            if (!section.getValue().isEmpty()) corrected.setComment(section.getKey(), section.getValue());
        }
        for (ConfigValue<?> value : values) {
            Object raw = read.get(value.path);
            Object fixed = value.correct(raw);
            if (raw != null && !String.valueOf(fixed).equals(String.valueOf(raw))) {
                LOGGER.warn("Incorrect key {} was corrected from {} to {}", value.path, raw, fixed);
            }
            corrected.set(value.path, fixed);
            if (value.comment != null) corrected.setComment(value.path, value.comment);
        }
        config = corrected;
        save();
    }

    @Override
    public synchronized boolean reloadIfChanged() throws IOException {
        if (file == null || !Files.exists(file)) return false;
        String text = Files.readString(file, StandardCharsets.UTF_8);
        if (text.equals(lastText)) return false;
        load(file);
        return true;
    }

    /** Writes the current values (and comments) to the config file. */
    public synchronized void save() {
        if (config == null || file == null) return;
        try {
            String text = TomlFormat.instance().createWriter().writeToString(config);
            Files.writeString(file, text, StandardCharsets.UTF_8);
            lastText = text;
        } catch (IOException e) {
            LOGGER.error("Could not save config {}", file, e);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<String, String> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        /** The comment of the next value or section. */
        public Builder comment(String... lines) { comment = String.join("\n", lines); return this; }

        public Builder push(String section) {
            currentPath.add(section);
            sectionComments.merge(String.join(".", currentPath), comment == null ? "" : comment, (a, b) -> b.isEmpty() ? a : b);
            comment = null;
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalArgumentException("Attempted to pop off more levels than available");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <V, C extends ConfigValue<V>> C add(C value) {
            if (values.stream().anyMatch(v -> v.path.equals(value.path))) {
                throw new IllegalArgumentException("Config value " + value.path + " defined twice");
            }
            values.add(value);
            comment = null;
            return value;
        }

        private String path(String key) {
            List<String> p = new ArrayList<>(currentPath);
            p.add(key);
            return String.join(".", p);
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(path(key), defaultValue, comment));
        }

        /** A value of the default's type (String, Boolean, Integer, ...); another type in the file is reset. */
        public <T> ConfigValue<T> define(String key, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(path(key), () -> defaultValue, comment, type::isInstance));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(path(key), defaultValue, min, max, comment));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(key), defaultValue, min, max, comment));
        }

        /** A list whose elements all pass the validator; an empty list is accepted. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String key, Supplier<List<? extends T>> defaultSupplier,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            // A single invalid element resets the whole list to the default here, whereas
            // NeoForge's list values drop only the invalid elements.
            Predicate<Object> valid = o -> o instanceof List<?> list && list.stream().allMatch(elementValidator);
            return add(new ConfigValue<>(path(key), defaultSupplier, comment, valid));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(new ArrayList<>(values), new LinkedHashMap<>(sectionComments));
            values.forEach(v -> v.spec = spec);
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        final String comment;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private ModConfigSpec spec;

        ConfigValue(String path, Supplier<T> defaultSupplier, String comment, Predicate<Object> validator) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.comment = comment;
            this.validator = validator;
        }

        public List<String> getPath() { return List.of(path.split("\\.")); }

        public T getDefault() { return defaultSupplier.get(); }

        /** The value of the loaded file; the config must be loaded first, as in the game. */
        @SuppressWarnings("unchecked")
        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded.");
            synchronized (spec) {
                return convert(spec.config.get(path));
            }
        }

        /** Changes the value in memory; ModConfigSpec.save() or save() writes it to the file. */
        public void set(T value) {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot set config value before config is loaded.");
            synchronized (spec) {
                spec.config.set(path, value);
            }
        }

        public void save() { spec.save(); }

        @SuppressWarnings("unchecked")
        T convert(Object raw) { return (T) raw; }

        /** The file value if it fits, else the nearest fitting one (numbers) or the default. */
        Object correct(Object raw) { return raw != null && validator.test(raw) ? raw : getDefault(); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, String comment) {
            // Only a Boolean passes here, while NeoForge's boolean values also accept the strings
            // true and false in any letter case.
            super(path, () -> defaultValue, comment, o -> o instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(String path, int defaultValue, int min, int max, String comment) {
            super(path, () -> defaultValue, rangeComment(comment, min, max), o -> o instanceof Integer || o instanceof Long);
            this.min = min;
            this.max = max;
        }

        @Override Integer convert(Object raw) { return ((Number) raw).intValue(); }

        @Override
        Object correct(Object raw) {
            if (!(raw instanceof Integer || raw instanceof Long)) return getDefault();
            return (int) Math.max(min, Math.min(max, ((Number) raw).longValue()));
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(String path, double defaultValue, double min, double max, String comment) {
            super(path, () -> defaultValue, rangeComment(comment, min, max), o -> o instanceof Number);
            this.min = min;
            this.max = max;
        }

        @Override Double convert(Object raw) { return ((Number) raw).doubleValue(); }

        @Override
        Object correct(Object raw) {
            if (!(raw instanceof Number n) || Double.isNaN(n.doubleValue())) return getDefault();
            return Math.max(min, Math.min(max, n.doubleValue()));
        }
    }

    private static String rangeComment(String comment, Object min, Object max) {
        // This stub always writes min ~ max, while NeoForge writes "> min" for an int range whose
        // max is Integer.MAX_VALUE and "< max" for one whose min is Integer.MIN_VALUE.
        String range = "Range: " + min + " ~ " + max;
        return comment == null ? range : comment + "\n" + range;
    }
}
