package dev.pellatec.kubejsstudio.core.serializer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.core.op.AddRecipe;
import dev.pellatec.kubejsstudio.core.op.EditLoot;
import dev.pellatec.kubejsstudio.core.op.EditTag;
import dev.pellatec.kubejsstudio.core.op.KubeScript;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.PropertyField;
import dev.pellatec.kubejsstudio.core.op.RecipeJson;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;
import dev.pellatec.kubejsstudio.core.op.RemoveRecipe;
import dev.pellatec.kubejsstudio.core.op.SetProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

/**
 * Turns an operation into KubeJS statements for the body of its event callback, one statement a
 * line: recipes for {@code ServerEvents.recipes}, tags for {@code ServerEvents.tags}, loot tables
 * for {@code ServerEvents.generateData} and properties for the item and block modification events.
 * Strings are single-quoted; embedded JSON keeps its double quotes, so a result's "id" is never
 * taken for the recipe's {@code id: '…'}.
 */
public final class KubeJSSerializer {

    public static String statement(Operation op) {
        return switch (op) {
            case AddRecipe a -> crafting(a);
            // The original is removed first, so the custom recipe replaces it.
            case RecipeJson r -> (r.override() ? remove(r.id()) + "\n" : "")
                + "event.custom(" + JsonParser.parseString(r.json()) + ").id(" + q(r.id()) + ")";
            case KubeScript k -> k.script().strip();
            case RemoveRecipe r -> remove(r.id());
            case EditTag t -> tag(t);
            case EditLoot l -> {
                ResourceLocation rl = ResourceLocation.parse(l.tableId());
                yield "event.json(" + q(rl.getNamespace() + ":loot_table/" + rl.getPath()) + ", "
                    + JsonParser.parseString(l.json()) + ")";
            }
            case SetProperty p -> property(p);
            case RemoveOverride r -> throw new IllegalArgumentException("A reset has no statement");
        };
    }

    private static String remove(String id) {
        return "event.remove({ id: " + q(id) + " })";
    }

    /** event.shaped / event.shapeless from the recipe's datapack JSON, then group, category and id. */
    private static String crafting(AddRecipe a) {
        JsonObject o = JsonParser.parseString(a.json()).getAsJsonObject();
        String res = a.count() > 1 ? "Item.of(" + q(a.result()) + ", " + a.count() + ")" : q(a.result());
        StringBuilder s = new StringBuilder();
        if (a.kind() == AddRecipe.Kind.SHAPED) {
            List<String> rows = new ArrayList<>();
            o.getAsJsonArray("pattern").forEach(r -> rows.add(q(r.getAsString())));
            String key = o.getAsJsonObject("key").entrySet().stream()
                .map(e -> e.getKey() + ": " + ingredient(e.getValue())).collect(Collectors.joining(", "));
            s.append("event.shaped(").append(res).append(", [").append(String.join(", ", rows))
                .append("], { ").append(key).append(" })");
        } else {
            List<String> ings = new ArrayList<>();
            o.getAsJsonArray("ingredients").forEach(e -> ings.add(ingredient(e)));
            s.append("event.shapeless(").append(res).append(", [").append(String.join(", ", ings)).append("])");
        }
        if (!a.group().isBlank()) s.append(".group(").append(q(a.group())).append(")");
        if (!a.category().isBlank()) s.append(".category(").append(q(a.category())).append(")");
        return s.append(".id(").append(q(a.id())).append(")").toString();
    }

    /** An ingredient in KubeJS's short form: 'id', '#tag', an array of those, else the JSON. */
    private static String ingredient(JsonElement e) {
        if (e.isJsonObject() && e.getAsJsonObject().size() == 1) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("item")) return q(o.get("item").getAsString());
            if (o.has("tag")) return q("#" + o.get("tag").getAsString());
        }
        if (e.isJsonArray()) {
            List<String> parts = new ArrayList<>();
            e.getAsJsonArray().forEach(p -> parts.add(ingredient(p)));
            return "[" + String.join(", ", parts) + "]";
        }
        return e.toString();
    }

    /** removeAll (when replacing) before add, then remove; the tag id is always the first argument. */
    private static String tag(EditTag t) {
        List<String> out = new ArrayList<>();
        if (t.replace()) out.add("event.removeAll(" + q(t.tagId()) + ")");
        if (!t.adds().isEmpty()) out.add("event.add(" + q(t.tagId()) + ", " + list(t.adds()) + ")");
        if (!t.removes().isEmpty()) out.add("event.remove(" + q(t.tagId()) + ", " + list(t.removes()) + ")");
        return String.join("\n", out);
    }

    /** One event.modify statement per changed field, so each field can be replaced on its own. */
    private static String property(SetProperty p) {
        String param = p.kind() == SetProperty.Kind.BLOCK ? "block" : "item";
        List<String> out = new ArrayList<>();
        for (PropertyField f : PropertyField.values()) {
            String value = p.changes().get(f);
            if (value == null) continue;
            value = value.trim();
            String set = switch (f) {
                case FOOD -> {
                    String[] n = value.split(",");
                    yield "foodProperties = food => { food.nutrition(" + n[0].trim() + "); food.saturation("
                        + n[1].trim() + ") }";
                }
                case MAX_STACK_SIZE -> "maxStackSize = " + value;
                case MAX_DAMAGE -> "maxDamage = " + value;
                case FIRE_RESISTANT -> "fireResistant = " + value;
                case BURN_TIME -> "burnTime = " + value;
                case DESTROY_SPEED -> "destroySpeed = " + value;
                case EXPLOSION_RESISTANCE -> "explosionResistance = " + value;
                case LIGHT_EMISSION -> "lightEmission = " + value;
                case FRICTION -> "friction = " + value;
                case REQUIRES_TOOL -> "requiresTool = " + value;
                default -> throw new IllegalArgumentException(f.label + " has no KubeJS property");
            };
            out.add("event.modify(" + q(p.targetId()) + ", " + param + " => { " + param + "." + set + " })");
        }
        return String.join("\n", out);
    }

    private static String list(List<String> values) {
        return values.stream().map(KubeJSSerializer::q).collect(Collectors.joining(", ", "[", "]"));
    }

    /** A single-quoted JavaScript string. */
    private static String q(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private KubeJSSerializer() {}
}
