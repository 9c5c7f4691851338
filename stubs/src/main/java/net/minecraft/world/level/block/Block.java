// Stand-in for Minecraft's Block: a block kind with its physical properties.
package net.minecraft.world.level.block;

import net.minecraft.Util;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    private final Properties properties;
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        // Each block gets exactly one state here, unlike Minecraft, which builds a state for every
        // combination of the block's properties.
        this.defaultState = new BlockState(this, properties);
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    public String getDescriptionId() {
        return Util.makeDescriptionId("block", BuiltInRegistries.BLOCK.getKey(this));
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public float getExplosionResistance() {
        return properties.explosionResistance;
    }

    public float getFriction() {
        return properties.friction;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    public static class Properties {
        public float destroyTime;
        public float explosionResistance;
        public float friction = 0.6F;
        public int lightEmission;
        public boolean requiresCorrectToolForDrops;

        public static Properties of() {
            return new Properties();
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties friction(float friction) {
            this.friction = friction;
            return this;
        }

        /**
         * Takes a fixed level, whereas Minecraft's lightLevel takes a function of the block state.
         */
        public Properties lightLevel(int light) {
            this.lightEmission = light;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }
    }
}
