// Stand-in for KubeJS's registry builders: what StartupEvents.registry's create(...) returns, one class per builder type.
package dev.latvian.mods.kubejs.registry;

import dev.latvian.mods.kubejs.typings.Info;

import net.minecraft.resources.ResourceLocation;

/**
 * These builders only store the values set on them, while KubeJS builders go on to create and
 * register the entry.
 */
@Info("A new registry entry being built")
public abstract class BuilderBase {
    public final ResourceLocation id;
    public String displayName;

    protected BuilderBase(ResourceLocation id) {
        this.id = id;
    }

    @Info("Set the name shown in game")
    public BuilderBase displayName(String name) {
        displayName = name;
        return this;
    }

    public static class ItemBuilder extends BuilderBase {
        public int maxStackSize = 64;

        public ItemBuilder(ResourceLocation id) {
            super(id);
        }

        @Info("Set how many fit in one slot")
        public ItemBuilder maxStackSize(int size) {
            maxStackSize = size;
            return this;
        }
    }

    public static class BlockBuilder extends BuilderBase {
        public float hardness = 1;

        public BlockBuilder(ResourceLocation id) {
            super(id);
        }

        @Info("Set how long the block takes to break")
        public BlockBuilder hardness(float h) {
            hardness = h;
            return this;
        }
    }

    public static class FluidBuilder extends BuilderBase {
        public FluidBuilder(ResourceLocation id) {
            super(id);
        }
    }
}
