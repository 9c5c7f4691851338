// Stand-in for Minecraft's BlockGetter: a view of blocks by position (passed along, never asked here).
package net.minecraft.world.level;

public interface BlockGetter {
}
