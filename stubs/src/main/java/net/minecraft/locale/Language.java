// Stand-in for Minecraft's Language: the active language's translations (English: the stand-in world's
// assets/minecraft/lang/en_us.json plus every assets/<ns>/lang/en_us.json on the class path).
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.packs.resources.MultiPackResourceManager;

public abstract class Language {
    private static volatile Language instance;

    public static Language getInstance() {
        // Loads on the first call, unlike Minecraft, which loads its default language when the
        // class is initialized.
        if (instance == null) instance = loadDefault();
        return instance;
    }

    public abstract Map<String, String> getLanguageData();

    public boolean has(String key) {
        return getLanguageData().containsKey(key);
    }

    /** The translation, or the key itself when there is none. */
    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return getLanguageData().getOrDefault(key, fallback);
    }

    /** A language over a fixed map. */
    public static Language of(Map<String, String> data) {
        Map<String, String> copy = Map.copyOf(data);
        return new Language() {
            @Override
            public Map<String, String> getLanguageData() {
                return copy;
            }
        };
    }

    private static Language loadDefault() {
        Map<String, String> data = new HashMap<>();
        for (String root : List.of("standin/world/assets", "assets")) {
            for (Path assets : MultiPackResourceManager.classpathDirs(root)) {
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path ns : namespaces.toList()) {
                        Path file = ns.resolve("lang/en_us.json");
                        if (!Files.isRegularFile(file)) continue;
                        try (Reader r = Files.newBufferedReader(file)) {
                            // Values are kept exactly as written, unlike Minecraft, which turns %d
                            // and %f format specifiers into %s when loading.
                            JsonParser.parseReader(r).getAsJsonObject().entrySet()
                                    .forEach(e -> data.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                } catch (Exception e) {
                    System.err.println("[Language] Couldn't read " + assets + ": " + e);
                }
            }
        }
        return of(data);
    }
}
