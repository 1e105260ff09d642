// Stand-in for Minecraft's Text (class_2561): a literal, or a translation key resolved from the
// en_us language files of the game and of each mod on the class path.
package net.minecraft;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class class_2561 {
    private static Map<String, String> language;
    private final String text;
    private final boolean translatable;

    private class_2561(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    public static class_2561 method_43470(String text) { return new class_2561(text, false); }

    public static class_2561 method_43471(String key) { return new class_2561(key, true); }

    public String getString() { return translatable ? language().getOrDefault(text, text) : text; }

    /**
     * Only the en_us files are read, once, from the class path; unlike Minecraft, neither the
     * chosen language nor a resource reload changes the result.
     */
    private static synchronized Map<String, String> language() {
        if (language != null) return language;
        Map<String, String> map = new HashMap<>();
        ClassLoader loader = class_2561.class.getClassLoader();
        try {
            read(map, loader.getResource("assets/minecraft/lang/en_us.json"));
            for (URL mod : Collections.list(loader.getResources("fabric.mod.json"))) {
                String id = read(new HashMap<>(), mod).get("id");
                read(map, loader.getResource("assets/" + id + "/lang/en_us.json"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return language = map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> read(Map<String, String> into, URL url) throws IOException {
        if (url == null) return into;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            ((Map<String, Object>) new Gson().fromJson(reader, Map.class))
                    .forEach((key, value) -> into.put(key, String.valueOf(value)));
        }
        return into;
    }
}
