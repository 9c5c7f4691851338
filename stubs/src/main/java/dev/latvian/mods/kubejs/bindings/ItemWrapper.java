// Stand-in for KubeJS's "Item" global: item stacks by id.
package dev.latvian.mods.kubejs.bindings;

import dev.latvian.mods.kubejs.typings.Info;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@Info("Item helpers: stacks by id")
public final class ItemWrapper {
    private ItemWrapper() {}

    @Info("A stack of the item with this id (empty when unknown)")
    public static ItemStack of(String id) {
        // Only a bare id is read here; KubeJS also reads forms like "2x minecraft:stone".
        return exists(id) ? new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id))) : ItemStack.EMPTY;
    }

    @Info("Whether an item with this id exists")
    public static boolean exists(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl);
    }
}
