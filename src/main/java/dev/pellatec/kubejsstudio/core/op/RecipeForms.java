package dev.pellatec.kubejsstudio.core.op;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON builders for the vanilla cooking, smithing and stonecutting forms. Slot values are in the
 * form's encoding: {@code ns:id}, {@code #ns:tag}, {@code a|#b} alternatives, or raw JSON (an
 * object or array). Blank values still build (the previews are unvalidated).
 */
public final class RecipeForms {

    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Cooking results carry no count: the form reloads only count-1 cooking recipes. */
    public static String cooking(String type, String input, String result, float xp, int time, String group,
                                 String category) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        opt(o, "category", category);
        opt(o, "group", group);
        o.add("ingredient", ingredient(input));
        JsonObject res = new JsonObject();
        res.addProperty("id", result);
        o.add("result", res);
        o.addProperty("experience", xp);
        o.addProperty("cookingtime", time);
        return GSON.toJson(o);
    }

    public static String smithing(String template, String base, String addition, String result, int count) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "minecraft:smithing_transform");
        o.add("template", ingredient(template));
        o.add("base", ingredient(base));
        o.add("addition", ingredient(addition));
        o.add("result", result(result, count));
        return GSON.toJson(o);
    }

    public static String stonecutting(String input, String result, int count, String group) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "minecraft:stonecutting");
        opt(o, "group", group);
        o.add("ingredient", ingredient(input));
        o.add("result", result(result, count));
        return GSON.toJson(o);
    }

    /** A slot value as ingredient JSON: {"item"}, {"tag"}, an array of alternatives, or the raw JSON. */
    static JsonElement ingredient(String v) {
        if (v.startsWith("{") || v.startsWith("[")) return JsonParser.parseString(v);
        if (v.contains("|")) {
            JsonArray a = new JsonArray();
            for (String p : v.split("\\|")) if (!p.isBlank()) a.add(ingredient(p.trim()));
            return a;
        }
        JsonObject o = new JsonObject();
        if (v.startsWith("#")) o.addProperty("tag", v.substring(1));
        else o.addProperty("item", v);
        return o;
    }

    static JsonObject result(String id, int count) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("count", count);
        return o;
    }

    /**
     * Adds "pattern" and "key" for a 3x3 grid: the rows are trimmed to the bounding box of the
     * filled cells, ' ' marks an empty cell, and each distinct value gets one letter from 'A'.
     */
    static void shaped(JsonObject o, String[] grid) {
        int r0 = 3, r1 = -1, c0 = 3, c1 = -1;
        for (int i = 0; i < 9; i++) {
            if (blank(grid[i])) continue;
            r0 = Math.min(r0, i / 3);
            r1 = Math.max(r1, i / 3);
            c0 = Math.min(c0, i % 3);
            c1 = Math.max(c1, i % 3);
        }
        JsonArray pattern = new JsonArray();
        JsonObject key = new JsonObject();
        Map<String, Character> symbols = new LinkedHashMap<>();
        for (int r = r0; r <= r1; r++) {
            StringBuilder row = new StringBuilder();
            for (int c = c0; c <= c1; c++) {
                String v = grid[r * 3 + c];
                if (blank(v)) { row.append(' '); continue; }
                Character ch = symbols.get(v);
                if (ch == null) {
                    ch = (char) ('A' + symbols.size());
                    symbols.put(v, ch);
                    key.add(String.valueOf(ch), ingredient(v));
                }
                row.append(ch);
            }
            pattern.add(row.toString());
        }
        o.add("pattern", pattern);
        o.add("key", key);
    }

    /** Adds the property only when the value is set ("" is the default). */
    static void opt(JsonObject o, String key, String v) {
        if (!blank(v)) o.addProperty(key, v);
    }

    static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private RecipeForms() {}
}
