// Stand-in for Minecraft's Item: an item kind with its default data components (and NeoForge's burn time).
package net.minecraft.world.item;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** The item of each block that has one (filled by {@link BlockItem}). */
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final Map<DataComponentType<?>, Object> components;
    private final int burnTime;

    public Item(Properties properties) {
        this.components = Collections.unmodifiableMap(new LinkedHashMap<>(properties.components));
        this.burnTime = properties.burnTime;
    }

    /** The block's item, or air. */
    public static Item byBlock(Block block) {
        Item item = BY_BLOCK.get(block);
        return item != null ? item : BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("air"));
    }

    @Override
    public Item asItem() {
        return this;
    }

    public String getDescriptionId() {
        return Util.makeDescriptionId("item", BuiltInRegistries.ITEM.getKey(this));
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    /** The default components of this item's stacks. */
    public Map<DataComponentType<?>, Object> components() {
        return components;
    }

    /** Ticks this item burns in a furnace (NeoForge's furnace fuel data); 0 if it isn't a fuel. */
    public int getBurnTime() {
        return burnTime;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        int burnTime;

        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, 64);
            components.put(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int max) {
            return component(DataComponents.MAX_STACK_SIZE, max);
        }

        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.DAMAGE, 0);
            return stacksTo(1);
        }

        public Properties fireResistant() {
            return component(DataComponents.FIRE_RESISTANT, net.minecraft.util.Unit.INSTANCE);
        }

        public Properties food(FoodProperties food) {
            return component(DataComponents.FOOD, food);
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        /** Stand-in: the furnace burn time (a data map in NeoForge). */
        public Properties burnTime(int ticks) {
            this.burnTime = ticks;
            return this;
        }
    }
}
