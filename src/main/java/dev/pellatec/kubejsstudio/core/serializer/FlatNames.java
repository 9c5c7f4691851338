package dev.pellatec.kubejsstudio.core.serializer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Rewrites item-stack JSON, in place, to the names 1.21.1's {@code ItemStack.CODEC} reads: the
 * older "item" and "Count" keys become "id" and "count", and flat component names get their
 * namespace ({@code custom_name} becomes {@code minecraft:custom_name}, {@code !damage} becomes
 * {@code !minecraft:damage}).
 */
public final class FlatNames {

    private static final Map<String, String> KEYS = Map.of("item", "id", "Item", "id", "Count", "count");

    public static void normalize(JsonElement json) {
        if (!json.isJsonObject()) return;
        JsonObject o = json.getAsJsonObject();
        KEYS.forEach((old, now) -> {
            if (o.has(old) && !o.has(now)) o.add(now, o.remove(old));
        });
        if (!(o.get("components") instanceof JsonObject c)) return;
        for (String k : List.copyOf(c.keySet())) {
            String name = k.startsWith("!") ? k.substring(1) : k;
            if (!name.contains(":")) c.add(k.substring(0, k.length() - name.length()) + "minecraft:" + name, c.remove(k));
        }
    }

    private FlatNames() {}
}
