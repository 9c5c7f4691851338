package dev.pellatec.kubejsstudio.client.ui.kit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * NeoForge's {@code neoforge:components} ingredient, held in a slot as its JSON text:
 * {@code {"type":"neoforge:components","items":...,"components":{...}[,"strict":true]}}.
 * The data is the components patch as JSON.
 */
public final class DataIngredient {

    private DataIngredient() {}

    /** The wrapper when {@code value} is one; null for plain ids, tags, alternatives and other JSON. */
    public static JsonObject as(String value) {
        if (value == null || !value.startsWith("{")) return null;
        try {
            JsonObject o = JsonParser.parseString(value).getAsJsonObject();
            return o.has("type") && "neoforge:components".equals(o.get("type").getAsString()) ? o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The wrapped ingredient (an id, a #tag or a list of them). */
    public static JsonElement base(JsonObject comp) {
        return comp.get("items");
    }

    /** The components patch as JSON text, {@code {}} when there is none. */
    public static String data(JsonObject comp) {
        return comp.has("components") ? comp.get("components").toString() : "{}";
    }

    public static boolean strict(JsonObject comp) {
        return comp.has("strict") && comp.get("strict").getAsBoolean();
    }

    /** A plain item, tag or alternatives value can carry components; raw JSON can't. */
    public static boolean canAttach(String base) {
        return base != null && !base.isBlank() && !base.startsWith("{") && !base.startsWith("[");
    }

    /** Blank text, or JSON that is no object with entries: the slot goes back to its plain base. */
    public static boolean isEmpty(String data) {
        if (data == null || data.isBlank()) return true;
        try {
            JsonElement e = JsonParser.parseString(data);
            return !e.isJsonObject() || e.getAsJsonObject().size() == 0;
        } catch (RuntimeException e) {
            return false; // invalid is not empty
        }
    }

    /** The wrapper for {@code base} with the {@code data} patch; null when the data is no JSON object. */
    public static JsonObject build(String base, String data, boolean strict) {
        JsonElement comps;
        try {
            comps = JsonParser.parseString(data);
        } catch (RuntimeException e) {
            return null;
        }
        if (!comps.isJsonObject()) return null;
        JsonObject o = new JsonObject();
        o.addProperty("type", "neoforge:components");
        o.add("items", items(base));
        o.add("components", comps);
        if (strict) o.addProperty("strict", true);
        return o;
    }

    /** "a|b" becomes ["a","b"] (blank parts dropped); a single value stays a string. */
    private static JsonElement items(String base) {
        if (!base.contains("|")) return new JsonPrimitive(base);
        JsonArray a = new JsonArray();
        for (String p : base.split("\\|")) if (!p.isBlank()) a.add(p);
        return a;
    }
}
