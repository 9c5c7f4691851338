package dev.pellatec.kubejsstudio.client.ui.kit;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.TagParser;

/**
 * SNBT (stringified NBT) checks, with {@link TagParser} as the parser.
 */
public final class Snbt {

    private Snbt() {}

    /** The parser's error text, for a hover line; {@code null} when it parses. */
    public static String error(String text) {
        try {
            // Blank text is checked as "{}", so it always counts as valid.
            TagParser.parseTag(text == null || text.isBlank() ? "{}" : text);
            return null;
        } catch (CommandSyntaxException e) {
            return e.getMessage();
        }
    }

    public static boolean valid(String text) {
        return error(text) == null;
    }

    /** Blank, or valid and carrying no entries. */
    public static boolean isEmpty(String text) {
        if (text == null || text.isBlank()) return true;
        try {
            // "{}" is empty, "{a:1b}" is not.
            return TagParser.parseTag(text).isEmpty();
        } catch (CommandSyntaxException e) {
            return false; // invalid is not empty
        }
    }

    /** Unwraps SNBT stored as a JSON string; any other input is returned as is, blank as {@code "{}"}. */
    public static String textOf(String json) {
        if (json == null || json.isBlank()) return "{}";
        JsonElement el = element(json);
        // A JSON string such as "\"{a:1b}\"" yields {a:1b}. Objects and unparseable text come back
        // unchanged.
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()
                ? el.getAsString() : json;
    }

    private static JsonElement element(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
