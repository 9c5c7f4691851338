// Stand-in for Minecraft's ItemStack: an item, a count and the data components changed from the item's defaults.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    private static final ResourceLocation AIR = ResourceLocation.withDefaultNamespace("air");

    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);

    /** {"id", "count", "components": {"ns:type": value, "!ns:type": {} for a removed default}}; no empty stacks. */
    public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::encode, ItemStack::decode);

    private final Item item;
    private int count;
    /** Components set (a value) or removed (null) relative to the item's defaults. */
    private final Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0 || item == BuiltInRegistries.ITEM.get(AIR);
    }

    public Item getItem() {
        return isEmpty() ? BuiltInRegistries.ITEM.get(AIR) : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.patch.putAll(patch);
        return c;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        if (isEmpty()) return null;
        return (T) (patch.containsKey(type) ? patch.get(type) : item.components().get(type));
    }

    public <T> T getOrDefault(DataComponentType<T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** The custom name if one is set, else the item's name. */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName();
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    /** NeoForge: ticks this stack burns for (the recipe type may be null). */
    public int getBurnTime(RecipeType<?> recipeType) {
        // Ignores the recipe type and fires no event, unlike NeoForge, which passes the type to
        // its furnace fuel burn time event.
        return isEmpty() ? 0 : item.getBurnTime();
    }

    /** NeoForge: the stack's attribute modifiers. */
    public ItemAttributeModifiers getAttributeModifiers() {
        // NeoForge fires its item attribute modifier event on these modifiers; this stub returns
        // the component as stored.
        return getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
    }

    public Stream<TagKey<Item>> getTags() {
        return BuiltInRegistries.ITEM.getHolder(BuiltInRegistries.ITEM.getKey(getItem()))
                .map(h -> h.tags()).orElse(Stream.empty());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static DataResult<JsonElement> encode(ItemStack s) {
        if (s.isEmpty()) return DataResult.error(() -> "Empty ItemStack not allowed");
        JsonObject o = new JsonObject();
        o.addProperty("id", BuiltInRegistries.ITEM.getKey(s.item).toString());
        o.addProperty("count", s.count);
        JsonObject comps = new JsonObject();
        for (var e : s.patch.entrySet()) {
            String key = String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()));
            if (e.getValue() == null) {
                comps.add("!" + key, new JsonObject());
                continue;
            }
            DataResult<JsonElement> v = ((Codec) e.getKey().codec()).encodeJson(e.getValue());
            if (!v.isSuccess()) return v;
            comps.add(key, v.getOrThrow());
        }
        if (!comps.isEmpty()) o.add("components", comps);
        return DataResult.success(o);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static DataResult<ItemStack> decode(JsonElement j) {
        // Unlike the game's codec, which reads only objects and limits count to 1 through 99, this
        // stub also takes a bare id string and keeps any count.
        JsonObject o = j.isJsonPrimitive() ? new JsonObject() : j.getAsJsonObject();
        String idText = j.isJsonPrimitive() ? j.getAsString() : o.has("id") ? o.get("id").getAsString() : null;
        ResourceLocation id = idText == null ? null : ResourceLocation.tryParse(idText);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || id.equals(AIR)) {
            return DataResult.error(() -> "Unknown item: " + idText);
        }
        ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(id), o.has("count") ? o.get("count").getAsInt() : 1);
        if (o.has("components")) {
            for (var e : o.getAsJsonObject("components").entrySet()) {
                boolean removed = e.getKey().startsWith("!");
                ResourceLocation key = ResourceLocation.tryParse(removed ? e.getKey().substring(1) : e.getKey());
                DataComponentType type = key == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(key);
                if (type == null) return DataResult.error(() -> "Unknown component: " + e.getKey());
                if (removed) {
                    s.patch.put(type, null);
                    continue;
                }
                DataResult<?> v = type.codec().parseJson(e.getValue());
                if (!v.isSuccess()) return DataResult.error(() -> v.errorMessage().orElse(""));
                s.patch.put(type, v.getOrThrow());
            }
        }
        return DataResult.success(s);
    }

    @Override
    public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }
}
