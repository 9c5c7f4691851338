package dev.pellatec.kubejsstudio.core.introspect;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import dev.pellatec.kubejsstudio.Platform;
import dev.pellatec.kubejsstudio.client.intel.ArgKind;
import dev.pellatec.kubejsstudio.core.op.AttributeMod;
import dev.pellatec.kubejsstudio.core.op.PropertyField;
import dev.pellatec.kubejsstudio.core.op.SetProperty;
import dev.pellatec.kubejsstudio.core.serializer.FlatNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Read-only views of the running game: registry elements and tags, recipes,
 * loot tables, language keys and item/block properties.
 *
 * <p>Reads come from {@code BuiltInRegistries}, falling back to the client
 * connection's synced registries for registries that aren't built in.
 * Recipes and loot tables need the integrated server ({@link #server()}) and
 * are empty/null without it.
 *
 * <p>Several listings are cached; {@link #invalidate} drops the caches that
 * can change on a reload.
 */
public final class GameState {

    /** Max number of icons shown for a tag. */
    private static final int ICON_CYCLE = 8;
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** The integrated server, or null when none is running (title screen, multiplayer). */
    public static MinecraftServer server() {
        return Minecraft.getInstance().getSingleplayerServer();
    }

    private static List<String> itemIds;
    private static List<String> itemTagIds;
    private static List<String> recipeTypeIds;
    private static List<String> recipeSerializerIds;
    private static Set<String> recipeSchemaIds;
    private static List<String> recipeIds;

    // Per-registry element and tag id lists, keyed by registry path (the part
    // after "minecraft:"), lazily filled and cleared on invalidate().
    private static final Map<String, List<String>> regElementIds = new HashMap<>();
    private static final Map<String, List<String>> regTagIds = new HashMap<>();
    // Builder registries (registry path -> KubeJS info object), read via
    // reflection from KubeJS's BuilderTypeRegistryHandler. Registries with no
    // builder types are dropped; empty if KubeJS is absent or its internals
    // don't match.
    private static Map<String, Object> builderInfos;

    private static Set<String> allTagIds;
    private static List<String> modIds;
    private static List<String> langKeys;
    /**
     * Holds the Language instance langKeys was read from, compared by reference in langKeys.
     */
    private static Language langSource; // invalidate langKeys when the language itself reloads

    private GameState() {}

    /**
     * Item, recipe type, recipe serializer, schema and mod id lists are not cleared here and stay
     * cached.
     */
    public static void invalidate() {
        recipeIds = null;
        itemTagIds = null;
        regElementIds.clear();
        regTagIds.clear();
        builderInfos = null;
        allTagIds = null; // tags may change on reload
        langKeys = null; // the active language may have reloaded (langSource check catches lang switches)
    }

    /** Every registered id of a registry by its path (e.g. "block"), sorted; {@code []} if unknown. Cached until {@link #invalidate}. */
    public static List<String> elementIds(String reg) {
        // An unknown registry caches List.of() as well, so it stays empty until invalidate even if
        // a connection later supplies it.
        return regElementIds.computeIfAbsent(reg, GameState::collectElementIds);
    }

    /** Every tag id of a registry by its path, sorted ({@code kubejs:paxels}-style, no '#'); {@code []} if unknown. Cached until {@link #invalidate}. */
    public static List<String> tagIds(String reg) {
        return regTagIds.computeIfAbsent(reg, GameState::collectTagIds);
    }

    /** Whether any registry has a tag with this id (leading '#' optional). Cached until {@link #invalidate}. */
    public static boolean anyTagExists(String id) {
        // Built once and kept until invalidate; if first built before a connection exists, only
        // built-in registry tags are in the set.
        if (allTagIds == null) {
            // Tag names of every built-in registry plus the connection's synced registries.
            Set<String> tagIds = new HashSet<>();
            for (Registry<?> r : BuiltInRegistries.REGISTRY) {
                r.getTagNames().forEach(t -> tagIds.add(t.location().toString()));
            }
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            if (conn != null) {
                conn.registryAccess().registries()
                    .forEach(e -> e.value().getTagNames().forEach(t -> tagIds.add(t.location().toString())));
            }
            allTagIds = tagIds;
        }
        // Ids are stored as full "ns:path" strings, so a tag id given without a namespace, e.g.
        // "logs", never matches "minecraft:logs".
        return allTagIds.contains(id.startsWith("#") ? id.substring(1) : id);
    }

    /**
     * A short description of what an id names, as {@code {label, id}}: a tag
     * (for {@code #}-prefixed ids), else the first of item, block, entity,
     * fluid, sound or tag that knows the id. {@code null} when nothing does.
     */
    public static String[] describeId(String id) {
        String bare = id.startsWith("#") ? id.substring(1) : id;
        if (id.startsWith("#")) {
            return anyTagExists(bare) ? new String[]{"Tag", id} : null;
        }
        ResourceLocation rl = ResourceLocation.tryParse(bare);
        if (rl == null) return null;
        // Items are tried before blocks, so a block that has an item is labelled as an Item.
        if (BuiltInRegistries.ITEM.containsKey(rl))
            return new String[]{"Item: " + new ItemStack(BuiltInRegistries.ITEM.get(rl)).getHoverName().getString(), bare};
        if (BuiltInRegistries.BLOCK.containsKey(rl))
            return new String[]{"Block: " + BuiltInRegistries.BLOCK.get(rl).getName().getString(), bare};
        if (BuiltInRegistries.ENTITY_TYPE.containsKey(rl))
            return new String[]{"Entity: " + BuiltInRegistries.ENTITY_TYPE.get(rl).getDescription().getString(), bare};
        if (BuiltInRegistries.FLUID.containsKey(rl)) return new String[]{"Fluid", bare};
        if (BuiltInRegistries.SOUND_EVENT.containsKey(rl)) return new String[]{"Sound", bare};
        // tryParse gives an unqualified id the minecraft namespace for the registries above, but
        // this tag check compares strings, so such an id needs its namespace to match.
        if (anyTagExists(bare)) return new String[]{"Tag", bare}; // bare ids can be item/block tags too
        return null;
    }

    /**
     * False for an unparsable id or an unknown registry.
     */
    public static boolean idInRegistry(String reg, String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return false;
        Registry<?> r = registryByPath(reg);
        return r != null && r.containsKey(rl);
    }

    /**
     * Checks a literal id string against the live registries and returns a
     * warning message when it is unknown, or {@code null} when it is known or
     * can't be checked. {@code #}-prefixed ids are checked against every
     * registry's tags. The registry comes from {@code kind} when given, else
     * from the object key or call name ({@link #expectedRegistry}); ids that
     * fail the registry lookup still pass if they name an existing tag.
     */
    public static String classifyId(String id, String key, String call) {
        return classifyId(id, key, call, null);
    }

    public static String classifyId(String id, String key, String call, ArgKind kind) {
        // Strings passed to these methods are not registry ids.
        String method = call == null ? null : call.substring(call.lastIndexOf('.') + 1);
        if (method != null && (method.equals("id") || method.equals("json")
                || method.equals("group") || method.equals("create")
                || method.equals("stage") || method.equals("generateData"))) {
            return null;
        }
        // '#' ids are checked against the tags of every registry, whatever the key or kind.
        if (id.startsWith("#")) {
            return anyTagExists(id) ? null : "Unknown tag: " + id;
        }
        // Component ids are checked against the data_component_type registry when it exists.
        if (kind == ArgKind.COMPONENT) {
            // When the component registry is absent, component ids pass unchecked.
            if (registryByPath("data_component_type") != null
                    && !idInRegistry("data_component_type", id)) {
                return "Unknown component id: " + id;
            }
            return null;
        }
        // A typed argument carries its target registry directly; otherwise the
        // key/call mapping names it (null: no registry, stay silent).
        String reg = switch (kind) {
            case null -> null;
            case ITEM_IN, ITEM_OUT -> "item";
            case BLOCK -> "block";
            case FLUID_IN, FLUID_OUT -> "fluid";
            default -> null;
        };
        if (reg == null) reg = expectedRegistry(key, call);
        if (reg == null) return null;
        // A tag id written without '#' also passes here, so "minecraft:logs" under the key "item"
        // gets no warning.
        return (idInRegistry(reg, id) || anyTagExists(id)) ? null
            : "Unknown " + regLabel(reg) + " id: " + id;
    }

    /**
     * Registry path (no "minecraft:") expected for a value under an object
     * key, or passed to a known call, or null when there is no mapping.
     */
    private static String expectedRegistry(String key, String call) {
        if (key != null) switch (key) {
            case "item", "ingredient", "base", "addition", "template" -> { return "item"; }
            case "block" -> { return "block"; }
            case "entity", "entity_type" -> { return "entity_type"; }
            case "fluid" -> { return "fluid"; }
            case "sound" -> { return "sound_event"; }
            default -> {}
        }
        if (call != null) switch (call) {
            // Unlike the method check above, call names here must match in full, so "Item.of"
            // matches but "x.Item.of" does not.
            case "Item.of", "Ingredient.of" -> { return "item"; }
            case "playSound", "startSound" -> { return "sound_event"; }
            default -> {}
        }
        return null;
    }

    /**
     * Builder registries mapped by path → info, read from KubeJS's
     * {@code BuilderTypeRegistryHandler} via reflection; registries without
     * builder types are skipped. Each info carries its {@code types()}. Empty
     * if KubeJS is absent or its shape changed. Used by
     * {@link #builderRegistries}/{@link #builderTypes}/{@link #builderClass}.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<String, Object> builderInfos() {
        // The result is cached even when empty, so a missing KubeJS is not looked up again until
        // invalidate.
        if (builderInfos != null) return builderInfos;
        // A TreeMap keeps keys sorted, which makes builderRegistries come out sorted.
        Map<String, Object> out = new TreeMap<>();
        try {
            Class<?> h = Class.forName("dev.latvian.mods.kubejs.registry.BuilderTypeRegistryHandler");
            Object lazy = h.getField("INFO").get(null);
            Map<?, ?> map = (Map<?, ?>) lazy.getClass().getMethod("get").invoke(lazy);
            for (var e : map.entrySet()) {
                ResourceKey<?> key = (ResourceKey<?>) e.getKey();
                List<?> types = (List<?>) e.getValue().getClass().getMethod("types")
                    .invoke(e.getValue());
                // Keyed by path only, so two registries with the same path in different namespaces
                // share one slot and the later one wins.
                if (!types.isEmpty()) out.put(key.location().getPath(), e.getValue());
            }
        } catch (Throwable ignored) {
        }
        return builderInfos = out;
    }

    /** Only the registries that have builder types — the ones whose builders you {@code .create()}. */
    public static List<String> builderRegistries() {
        return new ArrayList<>(builderInfos().keySet());
    }

    /**
     * The {@code type} ids registered for a builder registry, sorted — what
     * {@code event.create(id, "<type>")} accepts. Empty for an unknown
     * registry. {@code kubejs:}-namespaced types show as the bare path.
     */
    public static List<String> builderTypes(String registry) {
        // strip lets "minecraft:item" and "item" both find the entry.
        Object info = builderInfos().get(strip(registry));
        if (info == null) return List.of();
        List<String> out = new ArrayList<>();
        try {
            for (Object t : (List<?>) info.getClass().getMethod("types").invoke(info)) {
                out.add(typeId((ResourceLocation) t.getClass().getMethod("type").invoke(t)));
            }
        } catch (Throwable ignored) { /* leave partial */ }
        Collections.sort(out);
        return out;
    }

    /**
     * The builder class name KubeJS uses for a (registry, type): the exact id
     * match, else a type with the same path in another namespace.
     * {@code typeId} null → the default type. null if unresolvable.
     */
    public static String builderClass(String registry, String typeId) {
        Object info = builderInfos().get(strip(registry));
        if (info == null) return null;
        try {
            if (typeId == null) {
                Object def = info.getClass().getMethod("defaultType").invoke(info);
                return def == null ? null : ((Class<?>) def.getClass().getMethod("builderClass").invoke(def)).getName();
            }
            // An unqualified type defaults to the kubejs namespace, matching how typeId shows it;
            // parse throws on a malformed id, and the catch below turns that into null.
            ResourceLocation want = ResourceLocation.parse(typeId.contains(":") ? typeId : "kubejs:" + typeId);
            Object byPath = null;
            for (Object t : (List<?>) info.getClass().getMethod("types").invoke(info)) {
                ResourceLocation id = (ResourceLocation) t.getClass().getMethod("type").invoke(t);
                if (id.equals(want)) {
                    return ((Class<?>) t.getClass().getMethod("builderClass").invoke(t)).getName();
                }
                // An exact match anywhere in the list wins; otherwise the first type with the same
                // path, in list order, is used.
                if (byPath == null && id.getPath().equals(want.getPath())) byPath = t;
            }
            if (byPath != null) {
                return ((Class<?>) byPath.getClass().getMethod("builderClass").invoke(byPath)).getName();
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Bare display id: the "kubejs" namespace collapses to the path. */
    private static String typeId(ResourceLocation rl) {
        return rl.getNamespace().equals("kubejs") ? rl.getPath() : rl.toString();
    }

    /** "minecraft:item" → "item". */
    private static String strip(String registry) {
        // 10 is the length of "minecraft:"; other namespaces are left as given and so never match
        // a path key.
        return registry.startsWith("minecraft:") ? registry.substring(10) : registry;
    }

    private static String regLabel(String reg) {
        return switch (reg) {
            case "sound_event" -> "sound";
            case "entity_type" -> "entity";
            default -> reg;
        };
    }

    /** Registry lookup by path: the built-in registries first, then the connection's synced ones. Null if unknown. */
    private static Registry<?> registryByPath(String path) {
        // Only minecraft-namespaced built-in registries are found by path; the synced fallback
        // matches the path in any namespace and takes the first hit.
        Registry<?> r = BuiltInRegistries.REGISTRY.get(ResourceLocation.withDefaultNamespace(path));
        if (r != null) return r;
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn != null) {
            return conn.registryAccess().registries()
                .filter(e -> e.key().location().getPath().equals(path))
                .map(e -> e.value()).findFirst().orElse(null);
        }
        return null;
    }

    private static List<String> collectElementIds(String reg) {
        Registry<?> r = registryByPath(reg);
        if (r == null) return List.of();
        List<String> out = new ArrayList<>();
        for (Object e : r) {
            // The raw cast lets getKey accept an element of unknown type.
            var id = ((Registry<Object>) r).getKey(e);
            // minecraft:air is left out of every registry listing, unlike itemIds, which keeps it.
            if (id != null && !id.toString().equals("minecraft:air")) out.add(id.toString());
        }
        out.sort(Comparator.naturalOrder());
        return out;
    }

    private static List<String> collectTagIds(String reg) {
        Registry<?> r = registryByPath(reg);
        if (r == null) return List.of();
        List<String> out = new ArrayList<>();
        r.getTagNames().forEach(t -> out.add(t.location().toString()));
        out.sort(Comparator.naturalOrder());
        return out;
    }

    // ---- Item, tag and registry element listings --------------------------------

    public static List<String> itemIds() {
        // Never cleared by invalidate; the list stays for the whole session.
        if (itemIds == null) {
            itemIds = BuiltInRegistries.ITEM.keySet().stream()
                .map(ResourceLocation::toString).sorted().toList();
        }
        return itemIds;
    }

    /**
     * One tag offer for a picker: the {@code #ns:path} id plus up to
     * {@link #ICON_CYCLE} member icons.
     */
    public record ItemTagOption(String id, List<ItemStack> icons) {
        /** The first member icon, or empty for a tag without one. */
        public ItemStack icon() { return icons.isEmpty() ? ItemStack.EMPTY : icons.get(0); }
    }

    /**
     * One registry member as a pick offer: the element id plus the stack that
     * stands for it (a block/fluid shows as its item, an entity as its spawn
     * egg); empty when there is none.
     */
    public record Entry(String id, ItemStack icon) {}

    public static List<String> itemTagIds() {
        if (itemTagIds == null) {
            itemTagIds = BuiltInRegistries.ITEM.getTagNames()
                .map(t -> t.location().toString())
                .sorted().toList();
        }
        return itemTagIds;
    }

    /** Paths of every registry (built-in or synced) that has at least one tag, sorted. */
    public static List<String> tagRegistries() {
        Set<String> set = new TreeSet<>();
        for (var r : BuiltInRegistries.REGISTRY) {
            if (r.getTagNames().findAny().isPresent()) set.add(r.key().location().getPath());
        }
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn != null) {
            conn.registryAccess().registries().forEach(e -> {
                if (e.value().getTagNames().findAny().isPresent()) set.add(e.key().location().getPath());
            });
        }
        return new ArrayList<>(set);
    }

    /**
     * Every element of a registry by path ({@code item}/{@code block}/{@code
     * entity_type}/…) with its icon, sorted by id; empty for an unknown registry.
     */
    public static List<Entry> entries(String reg) {
        Registry<?> r = registryByPath(reg);
        return r == null ? List.of() : entriesOf(r, reg);
    }

    /** Every tag of a registry with up to {@link #ICON_CYCLE} member icons, sorted by id. */
    public static List<ItemTagOption> tagOptions(String reg) {
        Registry<?> r = registryByPath(reg);
        return r == null ? List.of() : tagOptionsOf(r, reg);
    }

    /** A tag's member ids ({@code ns:path}, sorted). */
    public static List<String> tagMemberIds(String reg, String tagId) {
        Registry<?> r = registryByPath(reg);
        return r == null ? List.of() : memberIdsOf(r, tagId);
    }

    /** A tag's member icon stacks (uncapped). */
    public static List<ItemStack> tagStacks(String reg, String tagId) {
        Registry<?> r = registryByPath(reg);
        return r == null ? List.of() : memberIconsOf(r, reg, tagId);
    }

    /** {@code true} iff the tag is present (even empty). */
    public static boolean tagExists(String reg, String tagId) {
        Registry<?> r = registryByPath(reg);
        return r != null && tagPresent(r, tagId);
    }

    /** The element's icon stack (empty when there isn't one). */
    public static ItemStack iconFor(String reg, String id) {
        Registry<?> r = registryByPath(reg);
        return r == null ? ItemStack.EMPTY : elementIcon(r, reg, id);
    }

    /**
     * Up to 6 tags of an item id ({@code #ns:path}, sorted); empty for an
     * unparsable or unknown item id.
     */
    public static List<String> tagsOfItem(String id) {
        var rl = ResourceLocation.tryParse(id);
        if (rl == null) return List.of();
        // Tags are sorted before the cap, so the six shown are the alphabetically first, each
        // prefixed with '#'.
        return BuiltInRegistries.ITEM.getHolder(rl)
            .map(h -> h.tags()
                .map(t -> "#" + t.location())
                .sorted()
                .limit(6)
                .toList())
            .orElse(List.of());
    }

    /** Every item tag id containing an item (no '#', sorted, uncapped); empty for an unknown item. */
    public static List<String> tagsContaining(String id) {
        var rl = ResourceLocation.tryParse(id);
        if (rl == null) return List.of();
        return BuiltInRegistries.ITEM.getHolder(rl)
            .map(h -> h.tags().map(t -> t.location().toString()).sorted().toList())
            .orElse(List.of());
    }

    /**
     * Icons for an id: the element's own icon when an item, block, entity or
     * fluid has it, else up to {@link #ICON_CYCLE} members of the item (or
     * block) tag it names.
     */
    public static List<ItemStack> stacksForId(String id) {
        String bare = id.startsWith("#") ? id.substring(1) : id;
        if (!id.startsWith("#")) {
            // The first registry that yields a non-empty icon wins, so an id naming both an item
            // and a block shows the item.
            for (String reg : new String[]{"item", "block", "entity_type", "fluid"}) {
                ItemStack s = iconFor(reg, bare);
                if (!s.isEmpty()) return List.of(s);
            }
        }
        // Block tags are tried only when the item tag gives no icons, whether it is absent or has
        // no members with icons.
        List<ItemStack> l = tagStacks("item", bare);
        if (l.isEmpty()) l = tagStacks("block", bare);
        // For example, 20 member icons become the first 8; copyOf detaches the result from the
        // larger list.
        return l.size() > ICON_CYCLE ? List.copyOf(l.subList(0, ICON_CYCLE)) : l;
    }

    private static <T> List<Entry> entriesOf(Registry<T> r, String reg) {
        List<Entry> out = new ArrayList<>();
        for (T e : r) {
            ResourceLocation id = r.getKey(e);
            if (id != null && !id.toString().equals("minecraft:air")) out.add(new Entry(id.toString(), iconOf(reg, e)));
        }
        out.sort(Comparator.comparing(Entry::id));
        return out;
    }

    private static <T> List<ItemTagOption> tagOptionsOf(Registry<T> r, String reg) {
        List<ItemTagOption> list = new ArrayList<>();
        r.getTagNames().forEach(key -> {
            // Members without an icon are dropped before the cap, so up to eight non-empty icons
            // are kept; an empty tag gives [].
            List<ItemStack> icons = r.getTag(key)
                .map(set -> set.stream()
                    .map(h -> iconOf(reg, h.value()))
                    .filter(s -> !s.isEmpty())
                    .limit(ICON_CYCLE)
                    .toList())
                .orElse(List.of());
            // Tag options carry a '#' prefix, while tagIds lists do not.
            list.add(new ItemTagOption("#" + key.location(), icons));
        });
        list.sort(Comparator.comparing(ItemTagOption::id));
        return list;
    }

    private static <T> List<String> memberIdsOf(Registry<T> r, String tagId) {
        TagKey<T> key = tagKey(r, tagId);
        if (key == null) return List.of();
        return r.getTag(key)
            .map(set -> set.stream().map(h -> r.getKey(h.value()).toString()).distinct().sorted().toList())
            .orElse(List.of());
    }

    private static <T> List<ItemStack> memberIconsOf(Registry<T> r, String reg, String tagId) {
        TagKey<T> key = tagKey(r, tagId);
        if (key == null) return List.of();
        return r.getTag(key)
            .map(set -> set.stream().map(h -> iconOf(reg, h.value())).filter(s -> !s.isEmpty()).toList())
            .orElse(List.of());
    }

    private static <T> boolean tagPresent(Registry<T> r, String tagId) {
        TagKey<T> key = tagKey(r, tagId);
        // A tag that exists with no members still counts as present.
        return key != null && r.getTag(key).isPresent();
    }

    /** The tag key for an id (leading '#' optional), or null when it doesn't parse. */
    private static <T> TagKey<T> tagKey(Registry<T> r, String tagId) {
        String path = tagId.startsWith("#") ? tagId.substring(1) : tagId;
        ResourceLocation rl = ResourceLocation.tryParse(path);
        return rl == null ? null : TagKey.create(r.key(), rl);
    }

    private static <T> ItemStack elementIcon(Registry<T> r, String reg, String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl != null && r.containsKey(rl)) return iconOf(reg, r.get(rl));
        return ItemStack.EMPTY;
    }

    /** The stack standing for a registry element: the item, a block's item, a fluid's bucket or an entity's spawn egg. */
    private static ItemStack iconOf(String reg, Object e) {
        return switch (reg) {
            case "item" -> new ItemStack((Item) e);
            case "block" -> new ItemStack(((Block) e).asItem());
            case "fluid" -> new ItemStack(((Fluid) e).getBucket());
            case "entity_type" -> {
                // Entity types without a spawn egg get no icon.
                SpawnEggItem egg = SpawnEggItem.byId((EntityType<?>) e);
                yield egg == null ? ItemStack.EMPTY : new ItemStack(egg);
            }
            // Registries other than these four never have icons.
            default -> ItemStack.EMPTY;
        };
    }

    public static List<String> recipeTypeIds() {
        if (recipeTypeIds == null) {
            recipeTypeIds = BuiltInRegistries.RECIPE_TYPE.keySet().stream()
                .map(ResourceLocation::toString).sorted().toList();
        }
        return recipeTypeIds;
    }

    public static List<String> recipeSerializerIds() {
        if (recipeSerializerIds == null) {
            recipeSerializerIds = BuiltInRegistries.RECIPE_SERIALIZER.keySet().stream()
                .map(ResourceLocation::toString).sorted().toList();
        }
        return recipeSerializerIds;
    }

    /**
     * The JSON of the first loaded recipe whose serializer has this id, as a
     * sample of that recipe type; null without a server or when none matches.
     */
    public static String sampleRecipeJsonOfType(String typeId) {
        MinecraftServer s = server();
        ResourceLocation rl = ResourceLocation.tryParse(typeId);
        if (s == null || rl == null) return null;
        var ser = BuiltInRegistries.RECIPE_SERIALIZER.get(rl);
        if (ser == null) return null;
        for (var h : s.getRecipeManager().getRecipes()) {
            // Serializers are registry singletons, so identity comparison is enough; the first
            // match in the recipe manager's iteration order is returned.
            if (h.value().getSerializer() == ser) return recipeToJson(h);
        }
        return null;
    }

    /** Every recipe serializer and recipe type id, folded into one set. Cached. */
    public static Set<String> recipeSchemaIds() {
        // An id that is both a serializer and a recipe type appears once in the set.
        if (recipeSchemaIds == null) {
            Set<String> s = new HashSet<>();
            BuiltInRegistries.RECIPE_SERIALIZER.keySet().forEach(k -> s.add(k.toString()));
            BuiltInRegistries.RECIPE_TYPE.keySet().forEach(k -> s.add(k.toString()));
            recipeSchemaIds = s;
        }
        return recipeSchemaIds;
    }

    /**
     * Every loaded recipe's id string, sorted ({@code []} without a server).
     * Cached until {@link #invalidate}.
     */
    public static List<String> recipeIds() {
        MinecraftServer s = server();
        // Without a server, [] is returned and the cache is left untouched; a list built under one
        // server remains until invalidate.
        if (s == null) return List.of();
        if (recipeIds == null) {
            recipeIds = s.getRecipeManager().getRecipes().stream()
                .map(h -> h.id().toString())
                .sorted()
                .toList();
        }
        return recipeIds;
    }

    public static String recipeToJson(RecipeHolder<?> holder) {
        JsonElement e = recipeJsonOf(holder);
        return e == null ? null : PRETTY.toJson(e);
    }

    /**
     * The recipe's JSON tree: the raw JSON from {@link RawDataStore} when it
     * has one, else the recipe encoded through {@code Recipe.CODEC}
     * (null if encoding fails).
     */
    private static JsonElement recipeJsonOf(RecipeHolder<?> holder) {
        // Raw JSON comes first, so a recipe shows as it was written; the codec encoding is only
        // used when none was stored.
        JsonElement raw = RawDataStore.recipe(holder.id());
        if (raw != null) return raw;
        return Recipe.CODEC.encodeStart(JsonOps.INSTANCE, holder.value())
            .result().orElse(null);
    }

    /** A loaded recipe's JSON by id, as a tree — for in-place field edits (null if none). */
    public static JsonElement recipeJsonElement(String id) {
        MinecraftServer s = server();
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (s == null || rl == null) return null;
        return s.getRecipeManager().byKey(rl).map(GameState::recipeJsonOf).orElse(null);
    }

    /** A loaded recipe's pretty-printed JSON by id (null if none). */
    public static String recipeJsonById(String id) {
        JsonElement e = recipeJsonElement(id);
        return e == null ? null : PRETTY.toJson(e);
    }

    /** Every loaded recipe, sorted by id; empty without a server. */
    public static List<RecipeHolder<?>> recipes() {
        MinecraftServer s = server();
        if (s == null) return List.of();
        List<RecipeHolder<?>> list = new ArrayList<>(s.getRecipeManager().getRecipes());
        list.sort(Comparator.comparing(h -> h.id().toString()));
        return list;
    }

    public static List<String> lootTableIds() {
        // Read from the server's reloadable registries on every call, so each id
        // resolves through lootTableJsonElement (same source).
        MinecraftServer s = server();
        if (s == null) return List.of();
        // Not cached, so the list always matches what lootTableJsonElement can resolve.
        return s.reloadableRegistries().getKeys(Registries.LOOT_TABLE).stream()
            .map(ResourceLocation::toString).sorted().toList();
    }

    public static List<String> modIds() {
        if (modIds == null) modIds = Platform.modIds();
        return modIds;
    }

    /** Language keys of the active language (cached; recomputed when the language instance changes). */
    public static List<String> langKeys() {
        Language lang = Language.getInstance();
        // Compared by reference, so a new Language instance after a language switch forces a
        // rebuild.
        if (langKeys == null || langSource != lang) {
            langSource = lang;
            langKeys = lang.getLanguageData().keySet().stream().sorted().toList();
        }
        return langKeys;
    }

    /** The display string for a lang key, or null when the active language has no such key. */
    public static String translate(String key) {
        Language l = Language.getInstance();
        // The has check matters because getOrDefault returns the key itself for a missing entry.
        return l.has(key) ? l.getOrDefault(key) : null;
    }

    /**
     * The vanilla translation key for a (registry, id): items and blocks ask
     * the object, entities, effects and enchantments use
     * {@code Util.makeDescriptionId}, attributes {@code attribute.name.<path>}.
     * null for an unparsable id or another registry.
     */
    public static String descriptionId(String reg, String id) {
        var rl = ResourceLocation.tryParse(id);
        if (rl == null) return null;
        return switch (reg) {
            // parse throws on a malformed id, but tryParse above has already rejected those; an
            // unknown item or block resolves to the registry's default element.
            case "item" -> itemOf(id).getDescriptionId();
            case "block" -> blockOf(id).getDescriptionId();
            case "entity_type" -> Util.makeDescriptionId("entity", rl);
            case "mob_effect" -> Util.makeDescriptionId("effect", rl);
            case "enchantment" -> Util.makeDescriptionId("enchantment", rl);
            // The namespace is dropped, e.g. "minecraft:generic.armor" gives
            // "attribute.name.generic.armor".
            case "attribute" -> "attribute.name." + rl.getPath();
            default -> null;
        };
    }

    /**
     * A loot table's JSON as a tree, encoded with the server registries'
     * serialization context so registry-backed fields resolve; null without a
     * server, for an unknown table or when encoding fails.
     */
    public static JsonElement lootTableJsonElement(String id) {
        MinecraftServer s = server();
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (s == null || rl == null) return null;

        var holder = s.reloadableRegistries();
        var t = holder.getLootTable(ResourceKey.create(Registries.LOOT_TABLE, rl));
        // getLootTable hands back the shared EMPTY instance for an unknown key, so an identity
        // check tells absent tables apart.
        if (t == LootTable.EMPTY) return null; // absent: the EMPTY sentinel
        // Registry-backed fields such as enchantments need the reloadable registries' context to
        // encode.
        var ops = holder.get().createSerializationContext(JsonOps.INSTANCE);
        return LootTable.DIRECT_CODEC.encodeStart(ops, t).result().orElse(null);
    }

    /** A loot table's pretty-printed JSON, or null. */
    public static String lootTableJson(String id) {
        JsonElement e = lootTableJsonElement(id);
        return e == null ? null : PRETTY.toJson(e);
    }

    /** The item id of a stack, e.g. {@code minecraft:stone}. */
    public static String idOf(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** True iff {@code id} parses and is a registered item. */
    public static boolean itemExists(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl);
    }

    /** True iff the item tag {@code id} (no '#') is present, even if empty. */
    public static boolean tagExists(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null
            && BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, rl)).isPresent();
    }

    /**
     * A stack parsed from JSON through the {@code ItemStack} codec with the
     * server's registry context. Empty without a server, for null JSON or when
     * it doesn't parse.
     */
    public static ItemStack stackFromJson(JsonElement json) {
        MinecraftServer s = server();
        if (s == null || json == null) return ItemStack.EMPTY;
        try {
            // Normalize field names before parsing.
            FlatNames.normalize(json);
            RegistryOps<JsonElement> ops =
                s.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            return ItemStack.CODEC.parse(ops, json).result().orElse(ItemStack.EMPTY);
        } catch (RuntimeException e) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Whether an ingredient string resolves: {@code #tag} → the item tag
     * exists, an id → the item exists, {@code a|b} → every non-blank part
     * resolves. JSON objects/arrays are not checked and count as resolving.
     *
     * @param s the ingredient: a JSON object/array, {@code "#ns:path"}, an item id, or {@code |}-separated alternatives
     */
    public static boolean ingredientResolves(String s) {
        // JSON ingredients aren't checked.
        if (s.startsWith("{") || s.startsWith("[")) return true;
        if (s.contains("|")) {
            // Alternatives resolve iff every member does.
            for (String part : s.split("\\|")) {
                if (!part.isBlank() && !ingredientResolves(part)) return false;
            }
            return true;
        }
        // '#' ids check item tags only; plain ids check items only.
        return s.startsWith("#") ? tagExists(s.substring(1)) : itemExists(s);
    }

    /** The vanilla translation key for an item/block id. */
    public static String translationKey(SetProperty.Kind kind, String id) {
        // Any kind other than BLOCK is read as an item.
        return kind == SetProperty.Kind.BLOCK
            ? blockOf(id).getDescriptionId() : itemOf(id).getDescriptionId();
    }

    // ---- Attribute modifiers (item) -------------------------------------------

    /** Attribute modifier operation names. */
    public static final List<String> ATTRIBUTE_OPERATIONS =
        List.of("add_value", "add_multiplied_base", "add_multiplied_total");

    /** Equipment-slot names for the attribute table. */
    public static final List<String> ATTRIBUTE_SLOTS =
        List.of("any", "mainhand", "offhand", "hand", "head", "chest", "legs", "feet", "armor", "body");

    /** Why an item's attribute modifiers can't be edited; always "" (they always can). */
    public static String attributesUnsupported(String id) {
        return "";
    }

    /**
     * The attribute modifiers of {@code id}'s default stack as table rows;
     * modifiers whose attribute has no registry key are skipped.
     */
    public static List<AttributeMod> readAttributes(String id) {
        List<AttributeMod> out = new ArrayList<>();
        for (var e : new ItemStack(itemOf(id)).getAttributeModifiers().modifiers()) {
            String attribute = e.attribute().unwrapKey()
                .map(k -> k.location().toString()).orElse("");
            // An attribute with no registry key has no id to write, so its row is dropped.
            if (attribute.isEmpty()) continue; // an inline (non-registry) attribute — out of scope
            out.add(new AttributeMod(attribute,
                e.modifier().id().toString(),
                fmt((float) e.modifier().amount()),
                e.modifier().operation().getSerializedName(),
                e.slot().getSerializedName()));
        }
        return out;
    }

    /**
     * A fresh {@code kubejsstudio:<path>} modifier id (the attribute's path)
     * that collides with no existing row; a {@code _<n>} suffix (from 2) is
     * added when the bare one is taken.
     */
    public static String newModifierId(String id, String attribute, List<AttributeMod> existing) {
        // For "minecraft:generic.armor" the base is "kubejsstudio:generic.armor"; an id without
        // ':' is used whole because indexOf gives -1.
        String base = "kubejsstudio:" + attribute.substring(attribute.indexOf(':') + 1);
        String next = base;
        int n = 2;
        // Suffixes count up from 2: base, base_2, base_3, until one is free.
        while (taken(existing, next)) { next = base + "_" + n; n++; }
        return next;
    }

    private static boolean taken(List<AttributeMod> existing, String id) {
        for (AttributeMod a : existing) if (id.equals(a.id())) return true;
        return false;
    }

    /**
     * A property's current value as display text, read off the item's default
     * stack or the block's default state. Blank for properties not read here.
     */
    public static String readProperty(SetProperty.Kind kind, String id, PropertyField f) {
        if (kind == SetProperty.Kind.ITEM) {
            ItemStack s = new ItemStack(itemOf(id));
            return switch (f) {
                case MAX_STACK_SIZE -> Integer.toString(s.getMaxStackSize());
                case MAX_DAMAGE -> Integer.toString(s.getMaxDamage());
                case FIRE_RESISTANT -> Boolean.toString(s.has(DataComponents.FIRE_RESISTANT));
                // A negative burn time shows as 0; a null recipe type asks for the general burn
                // time.
                case BURN_TIME -> Integer.toString(Math.max(0, s.getBurnTime(null)));
                // Blank when there is no FOOD component.
                case FOOD -> {
                    FoodProperties fp = s.get(DataComponents.FOOD);
                    // For example, nutrition 4 and saturation 2.4 give "4,2.4".
                    yield fp == null ? "" : fp.nutrition() + "," + fp.saturation();
                }
                case DISPLAY_NAME -> s.getHoverName().getString();
                default -> "";
            };
        }
        // Any kind other than ITEM is read as a block.
        Block b = blockOf(id);
        BlockState st = b.defaultBlockState();
        return switch (f) {
            // An empty getter at the origin lets the default state's destroy speed be read without
            // a world.
            case DESTROY_SPEED -> fmt(st.getDestroySpeed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO));
            case EXPLOSION_RESISTANCE -> fmt(b.getExplosionResistance());
            case LIGHT_EMISSION -> Integer.toString(st.getLightEmission());
            case FRICTION -> fmt(b.getFriction());
            case REQUIRES_TOOL -> Boolean.toString(st.requiresCorrectToolForDrops());
            // The tag lists are sorted, so a block in several tier or mineable tags reports the
            // alphabetically first.
            case MINING_TIER -> firstTag(st, miningTierTags());
            case MINEABLE_WITH -> firstTag(st, mineableTags());
            case BLOCK_DISPLAY_NAME -> b.getName().getString();
            default -> "";
        };
    }

    private static TagKey<Block> blockTag(String id) {
        // parse throws on a malformed id; the ids passed in come from registered tag names.
        return TagKey.create(Registries.BLOCK, ResourceLocation.parse(id));
    }

    /** Every {@code mineable/*} block tag, sorted. */
    public static List<String> mineableTags() {
        return blockTags(p -> p.startsWith("mineable/"));
    }

    /** Every {@code needs_<tier>_tool} block tag, sorted. */
    public static List<String> miningTierTags() {
        // Matches paths such as "needs_iron_tool".
        return blockTags(p -> p.startsWith("needs_") && p.endsWith("_tool"));
    }

    private static List<String> blockTags(Predicate<String> path) {
        List<String> out = new ArrayList<>();
        BuiltInRegistries.BLOCK.getTagNames().forEach(t -> {
            if (path.test(t.location().getPath())) out.add(t.location().toString());
        });
        out.sort(Comparator.naturalOrder());
        return out;
    }

    /** The first of {@code tagIds} the state is a member of, else "". */
    private static String firstTag(BlockState st, List<String> tagIds) {
        for (String id : tagIds) if (st.is(blockTag(id))) return id;
        return "";
    }

    static Item itemOf(String id) {
        // parse throws on a malformed id; an unknown but valid id gives the registry's default
        // element.
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    static Block blockOf(String id) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
    }

    private static String fmt(float v) {
        // Whole values print without a decimal part, e.g. 3.0 gives "3" and 1.5 gives "1.5".
        return v == Math.floor(v) ? Integer.toString((int) v) : Float.toString(v);
    }
}
