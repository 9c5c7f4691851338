// Stand-in for Minecraft's EmptyBlockGetter: a world with nothing but air.
package net.minecraft.world.level;

public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE
}
