// Stand-in for Minecraft's BlockState: a block in its (here only) default state.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;
    private final Block.Properties properties;

    public BlockState(Block block, Block.Properties properties) {
        this.block = block;
        this.properties = properties;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return properties.destroyTime;
    }

    public int getLightEmission() {
        return properties.lightEmission;
    }

    public boolean requiresCorrectToolForDrops() {
        return properties.requiresCorrectToolForDrops;
    }

    /** Whether the block is in the tag (as bound by the last reload). */
    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.getHolder(BuiltInRegistries.BLOCK.getKey(block))
                .map(h -> h.is(tag)).orElse(false);
    }
}
