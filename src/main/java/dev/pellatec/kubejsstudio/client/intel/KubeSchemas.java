package dev.pellatec.kubejsstudio.client.intel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The recipe schemas of the running KubeJS (what {@code event.recipes.<ns>.<path>(...)} takes), read
 * by reflection on first use and again on {@link IntelStore#rebuild}. Empty without KubeJS.
 */
public final class KubeSchemas {

    /**
     * {@code signature} is {@code path(key: Type, key?: Type, ...)}, optional keys marked '?';
     * {@code argCounts} holds every positional argument count a call may have.
     */
    public record Schema(String id, String path, String signature, List<Key> keys, Set<Integer> argCounts) {}

    /** {@code items} is the kind of each element when the key takes an array, else null. */
    public record Key(String name, ArgKind type, ArgKind items, boolean optional) {}

    private static Map<String, Schema> all;

    private KubeSchemas() {}

    /** Every schema by recipe type id ("ns:path"), sorted by id. */
    public static Map<String, Schema> all() {
        if (all == null) all = read();
        return all;
    }

    /** The namespaces that have schemas, sorted. */
    public static List<String> namespaces() {
        Set<String> out = new TreeSet<>();
        for (String id : all().keySet()) out.add(id.substring(0, id.indexOf(':')));
        return new ArrayList<>(out);
    }

    /** The schemas of one namespace, by path; empty when it has none. */
    public static List<Schema> inNamespace(String ns) {
        List<Schema> out = new ArrayList<>();
        for (Schema s : all().values()) {
            if (s.id().startsWith(ns + ":")) out.add(s);
        }
        return out;
    }

    static void reload() {
        all = null;
    }

    private static Map<String, Schema> read() {
        Map<String, Schema> out = new TreeMap<>();
        try {
            Map<?, ?> schemas = (Map<?, ?>) Class.forName("dev.latvian.mods.kubejs.recipe.schema.RecipeSchema")
                    .getField("ALL").get(null);
            for (Map.Entry<?, ?> e : schemas.entrySet()) {
                String id = e.getKey().toString();
                int colon = id.indexOf(':');
                if (colon <= 0) continue;
                String path = id.substring(colon + 1);
                List<Key> keys = new ArrayList<>();
                StringBuilder sig = new StringBuilder(path).append('(');
                int needed = 0;
                for (Object k : (List<?>) IntelStore.prop(e.getValue(), "keys")) {
                    String name = (String) IntelStore.prop(k, "name");
                    Class<?> type = (Class<?>) IntelStore.prop(k, "type");
                    boolean optional = (Boolean) IntelStore.prop(k, "optional");
                    boolean output = (Boolean) IntelStore.prop(k, "output");
                    keys.add(new Key(name, kind(type, output), type.isArray() ? kind(type.getComponentType(), output) : null,
                            optional));
                    if (!optional) needed = keys.size();
                    sig.append(keys.size() > 1 ? ", " : "").append(name).append(optional ? "?: " : ": ")
                            .append(IntelStore.typeName(type));
                }
                // Trailing keys may be left out once every required key is given.
                Set<Integer> counts = new TreeSet<>();
                for (int n = needed; n <= keys.size(); n++) counts.add(n);
                out.put(id, new Schema(id, path, sig.append(')').toString(), keys, counts));
            }
        } catch (Throwable e) {
            out.clear();
        }
        return out;
    }

    /** The argument kind for a component's value type; {@code output} tells results from ingredients. */
    private static ArgKind kind(Class<?> type, boolean output) {
        if (type.isArray() || List.class.isAssignableFrom(type) || Set.class.isAssignableFrom(type)) return ArgKind.LIST;
        if (Map.class.isAssignableFrom(type)) return ArgKind.OBJECT;
        if (type == boolean.class || type == Boolean.class) return ArgKind.BOOLEAN;
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) return ArgKind.NUMBER;
        return switch (type.getSimpleName()) {
            case "ItemStack", "Item", "Ingredient", "SizedIngredient" -> output ? ArgKind.ITEM_OUT : ArgKind.ITEM_IN;
            case "Block", "BlockState" -> ArgKind.BLOCK;
            case "Fluid", "FluidStack", "FluidIngredient", "SizedFluidIngredient" -> output ? ArgKind.FLUID_OUT : ArgKind.FLUID_IN;
            case "DataComponentType" -> ArgKind.COMPONENT;
            default -> ArgKind.STRING;
        };
    }
}
