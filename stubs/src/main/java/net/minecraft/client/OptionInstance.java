// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine, the launcher and the world call.
package net.minecraft.client;

import java.util.function.UnaryOperator;

/** One setting of options.txt; values set are brought into the setting's range. */
public class OptionInstance<T> {
    private final String key;
    private final UnaryOperator<T> validator;
    private T value;

    public OptionInstance(String key, T initialValue, UnaryOperator<T> validator) {
        this.key = key;
        this.validator = validator;
        this.value = initialValue;
    }

    public static OptionInstance<Integer> intRange(String key, int initial, int min, int max) {
        return new OptionInstance<>(key, initial, v -> Math.max(min, Math.min(max, v)));
    }

    public String getKey() { return key; }
    public T get() { return value; }

    public void set(T value) { this.value = validator.apply(value); }

    @Override
    public String toString() { return key + ":" + value; }
}
