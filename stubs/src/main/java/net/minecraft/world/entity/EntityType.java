// Stand-in for Minecraft's EntityType: a kind of entity, named by its registry id.
package net.minecraft.world.entity;

import net.minecraft.Util;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public class EntityType<T> {

    public String getDescriptionId() {
        return Util.makeDescriptionId("entity", BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }
}
