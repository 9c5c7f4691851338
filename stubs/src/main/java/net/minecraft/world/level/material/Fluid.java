// Stand-in for Minecraft's Fluid: a fluid kind and the bucket that holds it.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class Fluid {
    private final ResourceLocation bucket;

    /** {@code bucket}: the bucket item's id; null for none (air). */
    public Fluid(ResourceLocation bucket) {
        this.bucket = bucket;
    }

    public Item getBucket() {
        return BuiltInRegistries.ITEM.get(bucket);
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}";
    }
}
