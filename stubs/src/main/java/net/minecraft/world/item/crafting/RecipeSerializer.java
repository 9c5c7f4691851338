// Stand-in for Minecraft's RecipeSerializer: reads and writes one recipe format.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;

public interface RecipeSerializer<T extends Recipe<?>> {

    Codec<T> codec();
}
