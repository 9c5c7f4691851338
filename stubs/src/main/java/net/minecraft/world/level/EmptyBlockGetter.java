// Stand-in for Minecraft's EmptyBlockGetter: a world with nothing but air.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE;

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace("air")).defaultBlockState();
    }
}
