// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine, the launcher and the world call.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.Message;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.ComponentContents;

/**
 * A translation key with arguments. The texts come from assets/&lt;modid&gt;/lang/en_us.json of every mod found on the
 * classpath by its META-INF/neoforge.mods.toml; a missing key shows as the key itself.
 */
public record TranslatableContents(String key, Object[] args) implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static Map<String, String> language;

    public static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> map = new HashMap<>();
            ClassLoader loader = TranslatableContents.class.getClassLoader();
            try {
                for (Enumeration<URL> e = loader.getResources("META-INF/neoforge.mods.toml"); e.hasMoreElements(); ) {
                    String toml;
                    try (InputStream in = e.nextElement().openStream()) { toml = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
                    for (Matcher m = MOD_ID.matcher(toml); m.find(); ) {
                        // Only en_us is read, and only for mods named in neoforge.mods.toml; in
                        // Minecraft the texts come from the selected language through the resource
                        // manager, with vanilla keys and an en_us fallback.
                        for (Enumeration<URL> langs = loader.getResources("assets/" + m.group(1) + "/lang/en_us.json"); langs.hasMoreElements(); ) {
                            try (InputStreamReader r = new InputStreamReader(langs.nextElement().openStream(), StandardCharsets.UTF_8)) {
                                JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                                json.entrySet().forEach(en -> map.putIfAbsent(en.getKey(), en.getValue().getAsString()));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                System.err.println("Could not read language files: " + ex);
            }
            language = map;
        }
        return language;
    }

    /** The translated text with %s / %n$s replaced by the arguments; unknown keys give the key. */
    @Override
    public String text() {
        String format = language().getOrDefault(key, key);
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(format);
        int next = 0;
        int last = 0;
        while (m.find()) {
            out.append(format, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) { out.append('%'); continue; }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index >= 0 && index < args.length) {
                Object arg = args[index];
                out.append(arg instanceof Message msg ? msg.getString() : String.valueOf(arg));
            } else {
                out.append(m.group());
            }
        }
        return out.append(format.substring(last)).toString();
    }

    @Override
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
