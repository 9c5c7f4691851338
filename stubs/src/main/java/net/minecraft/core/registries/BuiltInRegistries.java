// Stand-in for Minecraft's BuiltInRegistries: the static registries, filled at first use from the stand-in's
// registry file (standin/world/registry.json) and the vanilla recipe formats.
package net.minecraft.core.registries;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.DataRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    private static final MappedRegistry<Registry<?>> ROOT = new MappedRegistry<>(Registries.ROOT_REGISTRY, null);
    public static final Registry<Registry<?>> REGISTRY = ROOT;

    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE, null);
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, null);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, "pig");
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = create(Registries.ITEM, "air");
    public static final Registry<Fluid> FLUID = create(Registries.FLUID, "empty");
    public static final Registry<RecipeType<?>> RECIPE_TYPE = create(Registries.RECIPE_TYPE, null);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = create(Registries.RECIPE_SERIALIZER, null);

    static {
        // This runs when the class first loads, while Minecraft fills its built-in registries from
        // code during game bootstrap and then freezes them, which never happens in this stub.
        bootstrap();
    }

    private BuiltInRegistries() {}

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key, String defaultKey) {
        MappedRegistry<T> r = new MappedRegistry<>(key, defaultKey == null ? null : ResourceLocation.withDefaultNamespace(defaultKey));
        ROOT.register(key.location(), r);
        return r;
    }

    private static <T> void register(Registry<T> registry, String id, T value) {
        ((MappedRegistry<T>) registry).register(ResourceLocation.parse(id), value);
    }

    private static void bootstrap() {
        // Minecraft registers many more component types, but only these eight exist here, so any
        // other component id finds nothing.
        register(DATA_COMPONENT_TYPE, "max_stack_size", DataComponents.MAX_STACK_SIZE);
        register(DATA_COMPONENT_TYPE, "max_damage", DataComponents.MAX_DAMAGE);
        register(DATA_COMPONENT_TYPE, "damage", DataComponents.DAMAGE);
        register(DATA_COMPONENT_TYPE, "fire_resistant", DataComponents.FIRE_RESISTANT);
        register(DATA_COMPONENT_TYPE, "custom_name", DataComponents.CUSTOM_NAME);
        register(DATA_COMPONENT_TYPE, "food", DataComponents.FOOD);
        register(DATA_COMPONENT_TYPE, "attribute_modifiers", DataComponents.ATTRIBUTE_MODIFIERS);
        register(DATA_COMPONENT_TYPE, "custom_data", DataComponents.CUSTOM_DATA);

        RecipeType<?> crafting = recipeType("crafting");
        // Minecraft has more serializers, such as smithing_trim and further special crafting ones,
        // each tied to its own recipe class, while here these ids share one data-driven serializer
        // told apart by shape.
        serializer("crafting_shaped", crafting, DataRecipe.Shape.SHAPED);
        serializer("crafting_shapeless", crafting, DataRecipe.Shape.SHAPELESS);
        for (String special : new String[]{"crafting_special_firework_rocket", "crafting_special_repairitem",
                "crafting_special_mapcloning", "crafting_decorated_pot"}) {
            serializer(special, crafting, DataRecipe.Shape.SPECIAL);
        }
        for (String cooking : new String[]{"smelting", "blasting", "smoking", "campfire_cooking", "stonecutting"}) {
            serializer(cooking, recipeType(cooking), DataRecipe.Shape.SINGLE);
        }
        serializer("smithing_transform", recipeType("smithing"), DataRecipe.Shape.SMITHING);

        JsonObject data;
        try (InputStream in = BuiltInRegistries.class.getClassLoader().getResourceAsStream("standin/world/registry.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in registry file standin/world/registry.json unreadable", e);
        }
        // These attributes, sounds and entity types carry no settings here, unlike Minecraft's,
        // which hold values such as an attribute's default or a sound's location.
        data.getAsJsonArray("attributes").forEach(a -> register(ATTRIBUTE, a.getAsString(), new Attribute()));
        data.getAsJsonArray("sounds").forEach(s -> register(SOUND_EVENT, s.getAsString(), new SoundEvent()));
        data.getAsJsonArray("entities").forEach(s -> register(ENTITY_TYPE, s.getAsString(), new EntityType<>()));
        for (var e : data.getAsJsonObject("blocks").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            Block.Properties p = Block.Properties.of();
            if (o.has("strength")) p.strength(o.getAsJsonArray("strength").get(0).getAsFloat(), o.getAsJsonArray("strength").get(1).getAsFloat());
            if (o.has("friction")) p.friction(o.get("friction").getAsFloat());
            if (o.has("light")) p.lightLevel(o.get("light").getAsInt());
            if (o.has("tool")) p.requiresCorrectToolForDrops();
            Block block = new Block(p);
            register(BLOCK, e.getKey(), block);
            JsonElement item = o.has("item") ? o.get("item") : new JsonObject();
            if (item.isJsonObject()) register(ITEM, e.getKey(), new BlockItem(block, itemProperties(item.getAsJsonObject())));
        }
        for (var e : data.getAsJsonObject("items").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            Item.Properties p = itemProperties(o);
            register(ITEM, e.getKey(), o.has("spawn_egg")
                    ? new SpawnEggItem(ENTITY_TYPE.get(ResourceLocation.parse(o.get("spawn_egg").getAsString())), p)
                    : new Item(p));
        }
        for (var e : data.getAsJsonObject("fluids").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            register(FLUID, e.getKey(), new Fluid(o.has("bucket") ? ResourceLocation.parse(o.get("bucket").getAsString()) : null));
        }
    }

    /** Item properties from the registry file: stack, durability, fire_resistant, food, burn, attributes. */
    private static Item.Properties itemProperties(JsonObject o) {
        Item.Properties p = new Item.Properties();
        if (o.has("stack")) p.stacksTo(o.get("stack").getAsInt());
        if (o.has("durability")) p.durability(o.get("durability").getAsInt());
        if (o.has("fire_resistant")) p.fireResistant();
        if (o.has("food")) p.food(FoodProperties.CODEC.parseJson(o.get("food")).getOrThrow());
        // Vanilla Item.Properties has no burn time because Minecraft keeps fuel times apart from
        // items, so this setter exists only in the stub.
        if (o.has("burn")) p.burnTime(o.get("burn").getAsInt());
        if (o.has("attributes")) p.attributes(ItemAttributeModifiers.CODEC.parseJson(o.get("attributes")).getOrThrow());
        return p;
    }

    private static RecipeType<?> recipeType(String id) {
        RecipeType<?> t = RecipeType.simple(id);
        register(RECIPE_TYPE, id, t);
        return t;
    }

    private static void serializer(String id, RecipeType<?> type, DataRecipe.Shape shape) {
        register(RECIPE_SERIALIZER, id, new DataRecipe.Serializer(type, shape));
    }

}
